/*
 * Holds the settings for a blank workbook page as JavaFX properties, so controls can bind to them
 * and listeners see each change. Each setting starts from its own default at construction, and the
 * class does no validation and links no setting to another.
 */
package com.example.workbookgenerator.view.config;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class BlankWorkbookConfig {
    private final StringProperty title = new SimpleStringProperty("空白字帖");
    /**
     * The student-info toggles have no setters, so callers change them through the returned
     * property, e.g. showClassProperty().set(false).
     */
    private final BooleanProperty showClass = new SimpleBooleanProperty(true);
    private final BooleanProperty showName = new SimpleBooleanProperty(true);
    private final BooleanProperty showStudentId = new SimpleBooleanProperty(false);
    private final BooleanProperty showDate = new SimpleBooleanProperty(true);
    private final BooleanProperty showScore = new SimpleBooleanProperty(true);

    public enum EnglishGridStyle { FOUR_LINES, THREE_LINES_WITH_DOT, SINGLE_LINE }
    /**
     * This enum is a separate type from EnglishConfig.GridStyle even though the constants share
     * names, so moving a value across needs a conversion such as
     * EnglishConfig.GridStyle.valueOf(style.name()).
     */
    private final ObjectProperty<EnglishGridStyle> englishGridStyle = new SimpleObjectProperty<>(EnglishGridStyle.FOUR_LINES);

    /**
     * The width is a free-form size string with its unit, and nothing here parses or checks it, so
     * a value like "2" or "abc" is stored as given.
     */
    private final StringProperty gridWidth = new SimpleStringProperty("1.5cm");

    public enum LineColor { RED, GREEN, BLUE, BLACK }
    /**
     * This enum is also separate from EnglishConfig.LineColor, which defaults to GREEN where this
     * one defaults to RED.
     */
    private final ObjectProperty<LineColor> lineColor = new SimpleObjectProperty<>(LineColor.RED);

    public String getTitle() { return title.get(); }
    public StringProperty titleProperty() { return title; }
    public void setTitle(String title) { this.title.set(title); }

    public boolean isShowClass() { return showClass.get(); }
    public BooleanProperty showClassProperty() { return showClass; }

    public boolean isShowName() { return showName.get(); }
    public BooleanProperty showNameProperty() { return showName; }

    public boolean isShowStudentId() { return showStudentId.get(); }
    public BooleanProperty showStudentIdProperty() { return showStudentId; }

    public boolean isShowDate() { return showDate.get(); }
    public BooleanProperty showDateProperty() { return showDate; }

    public boolean isShowScore() { return showScore.get(); }
    public BooleanProperty showScoreProperty() { return showScore; }

    public EnglishGridStyle getEnglishGridStyle() { return englishGridStyle.get(); }
    public ObjectProperty<EnglishGridStyle> englishGridStyleProperty() { return englishGridStyle; }
    public void setEnglishGridStyle(EnglishGridStyle englishGridStyle) { this.englishGridStyle.set(englishGridStyle); }

    public String getGridWidth() { return gridWidth.get(); }
    public StringProperty gridWidthProperty() { return gridWidth; }
    public void setGridWidth(String gridWidth) { this.gridWidth.set(gridWidth); }

    public LineColor getLineColor() { return lineColor.get(); }
    public ObjectProperty<LineColor> lineColorProperty() { return lineColor; }
    public void setLineColor(LineColor lineColor) { this.lineColor.set(lineColor); }
}
