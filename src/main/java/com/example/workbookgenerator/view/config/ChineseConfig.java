/*
 * Collects the options for one sheet as observable JavaFX properties: grid type and size, colour,
 * stroke mode, practice text, student-info toggles, font and per-key pinyin overrides. Callers
 * read and write only through the property accessors, because no plain getters or setters exist.
 * copy() builds an independent snapshot by creating a fresh instance and transferring each current
 * value across.
 */
package com.example.workbookgenerator.view.config;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.MapProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleMapProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;

public class ChineseConfig {
    public enum GridType { CROSS_DASH, MI_DASH, X_DASH, BLANK }
    public enum StrokeMode { FULL, HALF, NONE }
    public enum ColorOption { RED, GREEN, BLUE, BLACK }
    public enum FontFace { YING_KAI, YING_XING, FANG_ZHENG_KAI, WEN_DING_ZHONG_KAI }

    private final ObjectProperty<GridType> gridType = new SimpleObjectProperty<>(GridType.CROSS_DASH);
    /**
     * The width is a size string with its unit, stored unparsed, so an empty or malformed value is
     * accepted.
     */
    private final StringProperty width = new SimpleStringProperty("1.5cm");
    private final ObjectProperty<ColorOption> color = new SimpleObjectProperty<>(ColorOption.RED);
    private final ObjectProperty<StrokeMode> strokeMode = new SimpleObjectProperty<>(StrokeMode.FULL);
    private final StringProperty content = new SimpleStringProperty("");

    // Student info toggles
    private final BooleanProperty showClass = new SimpleBooleanProperty(false);
    private final BooleanProperty showName = new SimpleBooleanProperty(true);
    private final BooleanProperty showStudentId = new SimpleBooleanProperty(false);
    private final BooleanProperty showDate = new SimpleBooleanProperty(true);
    private final BooleanProperty showScore = new SimpleBooleanProperty(true);

    // Grid content
    private final IntegerProperty blankLines = new SimpleIntegerProperty(0);
    /**
     * These are plain ints with no bounds check; they default to 3 and 40, and any int, including
     * a negative one, can be set.
     */
    private final IntegerProperty fontSizeLevel = new SimpleIntegerProperty(3);
    private final IntegerProperty strokeOpacity = new SimpleIntegerProperty(40);
    private final ObjectProperty<FontFace> fontFace = new SimpleObjectProperty<>(FontFace.FANG_ZHENG_KAI);
    /**
     * Each instance owns a separate observable hash map, so listeners on it see single-entry puts
     * and removals, and copy() fills the new instance's map instead of sharing this one.
     */
    private final MapProperty<Integer, String> pinyinOverrides = new SimpleMapProperty<>(FXCollections.observableHashMap());

    // 递进训练
    private final BooleanProperty progressiveTraining = new SimpleBooleanProperty(false);

    public ObjectProperty<GridType> gridTypeProperty() { return gridType; }
    public ObjectProperty<StrokeMode> strokeModeProperty() { return strokeMode; }
    public ObjectProperty<ColorOption> colorProperty() { return color; }
    public StringProperty widthProperty() { return width; }
    public StringProperty contentProperty() { return content; }
    public BooleanProperty showClassProperty() { return showClass; }
    public BooleanProperty showNameProperty() { return showName; }
    public BooleanProperty showStudentIdProperty() { return showStudentId; }
    public BooleanProperty showDateProperty() { return showDate; }
    public BooleanProperty showScoreProperty() { return showScore; }
    public IntegerProperty blankLinesProperty() { return blankLines; }
    public IntegerProperty fontSizeLevelProperty() { return fontSizeLevel; }
    public IntegerProperty strokeOpacityProperty() { return strokeOpacity; }
    public ObjectProperty<FontFace> fontFaceProperty() { return fontFace; }
    public MapProperty<Integer, String> pinyinOverridesProperty() { return pinyinOverrides; }
    public BooleanProperty progressiveTrainingProperty() { return progressiveTraining; }

    /**
     * Sets the new instance's properties from this one's current values, so listeners and bindings
     * on the original are not carried over. Scalar values are shared as they are, since they are
     * enums, strings, ints and booleans. The override entries go into the copy's own map, so later
     * puts on either map leave the other untouched. Any property added to the class must also be
     * set here, or copies keep its constructor default.
     */
    public ChineseConfig copy() {
        ChineseConfig c = new ChineseConfig();
        c.gridType.set(this.gridType.get());
        c.width.set(this.width.get());
        c.color.set(this.color.get());
        c.strokeMode.set(this.strokeMode.get());
        c.content.set(this.content.get());
        c.showClass.set(this.showClass.get());
        c.showName.set(this.showName.get());
        c.showStudentId.set(this.showStudentId.get());
        c.showDate.set(this.showDate.get());
        c.showScore.set(this.showScore.get());
        c.blankLines.set(this.blankLines.get());
        c.fontSizeLevel.set(this.fontSizeLevel.get());
        c.strokeOpacity.set(this.strokeOpacity.get());
        c.fontFace.set(this.fontFace.get());
        c.pinyinOverrides.putAll(this.pinyinOverrides.get());
        c.progressiveTraining.set(this.progressiveTraining.get());
        return c;
    }
}
