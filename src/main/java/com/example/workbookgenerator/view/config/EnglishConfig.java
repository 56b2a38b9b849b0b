/*
 * Holds the settings for the English sheet as JavaFX properties. Each setting has a property
 * accessor plus a plain getter and setter, except the student-info toggles, which can be reached
 * only through their properties. Values are stored as given with no validation, and nothing here
 * keeps one setting consistent with another. There is no copy method, so sharing an instance
 * shares every later change.
 */
package com.example.workbookgenerator.view.config;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class EnglishConfig {
    /**
     * These enums are distinct types from the like-named ones in BlankWorkbookConfig; GridStyle
     * and LineColor share constant names with them, so values convert by name, e.g.
     * LineColor.valueOf(other.name()).
     */
    public enum GridStyle { FOUR_LINES, THREE_LINES_WITH_DOT, SINGLE_LINE }
    public enum LineColor { RED, GREEN, BLUE, BLACK }
    public enum TraceMode { FULL, HALF, NONE }
    public enum FontStyle { FONT1, FONT2, FONT3, FONT4 }
    public enum ArticlePracticeType { TRACE, COPY }

    private final ObjectProperty<GridStyle> gridStyle = new SimpleObjectProperty<>(GridStyle.FOUR_LINES);
    /**
     * This defaults to GREEN, whereas BlankWorkbookConfig starts its line colour at RED.
     */
    private final ObjectProperty<LineColor> lineColor = new SimpleObjectProperty<>(LineColor.GREEN);
    /**
     * This defaults to NONE, and traceCount below starts at zero.
     */
    private final ObjectProperty<TraceMode> traceMode = new SimpleObjectProperty<>(TraceMode.NONE);

    private final BooleanProperty showClass = new SimpleBooleanProperty(false);
    private final BooleanProperty showName = new SimpleBooleanProperty(true);
    private final BooleanProperty showStudentId = new SimpleBooleanProperty(false);
    private final BooleanProperty showDate = new SimpleBooleanProperty(true);
    private final BooleanProperty showScore = new SimpleBooleanProperty(true);

    /**
     * content and articleContent are independent strings. Both start empty rather than null, so
     * string methods can be called on them until someone sets null.
     */
    private final StringProperty content = new SimpleStringProperty("");
    private final StringProperty articleContent = new SimpleStringProperty("");
    /**
     * These ints accept any value, including negatives; traceOpacity starts at 40 and the two
     * counts start at zero.
     */
    private final IntegerProperty emptyLines = new SimpleIntegerProperty(0);
    private final IntegerProperty traceOpacity = new SimpleIntegerProperty(40);
    private final IntegerProperty traceCount = new SimpleIntegerProperty(0);
    private final ObjectProperty<FontStyle> fontStyle = new SimpleObjectProperty<>(FontStyle.FONT1);
    /**
     * This defaults to TRACE; it sits beside traceMode, and nothing here relates the two.
     */
    private final ObjectProperty<ArticlePracticeType> articlePracticeType = new SimpleObjectProperty<>(ArticlePracticeType.TRACE);

    public ObjectProperty<GridStyle> gridStyleProperty() { return gridStyle; }
    public GridStyle getGridStyle() { return gridStyle.get(); }
    public void setGridStyle(GridStyle v) { gridStyle.set(v); }

    public ObjectProperty<LineColor> lineColorProperty() { return lineColor; }
    public LineColor getLineColor() { return lineColor.get(); }
    public void setLineColor(LineColor v) { lineColor.set(v); }

    public ObjectProperty<TraceMode> traceModeProperty() { return traceMode; }
    public TraceMode getTraceMode() { return traceMode.get(); }
    public void setTraceMode(TraceMode v) { traceMode.set(v); }

    public BooleanProperty showClassProperty() { return showClass; }
    public BooleanProperty showNameProperty() { return showName; }
    public BooleanProperty showStudentIdProperty() { return showStudentId; }
    public BooleanProperty showDateProperty() { return showDate; }
    public BooleanProperty showScoreProperty() { return showScore; }

    public StringProperty contentProperty() { return content; }
    public String getContent() { return content.get(); }
    public void setContent(String v) { content.set(v); }

    public StringProperty articleContentProperty() { return articleContent; }
    public String getArticleContent() { return articleContent.get(); }
    public void setArticleContent(String v) { articleContent.set(v); }

    public IntegerProperty emptyLinesProperty() { return emptyLines; }
    public int getEmptyLines() { return emptyLines.get(); }
    /**
     * Each setter only forwards to its property, so a call through the setter notifies the same
     * listeners and bindings as property().set(...).
     */
    public void setEmptyLines(int v) { emptyLines.set(v); }

    public IntegerProperty traceOpacityProperty() { return traceOpacity; }
    public int getTraceOpacity() { return traceOpacity.get(); }
    public void setTraceOpacity(int v) { traceOpacity.set(v); }

    public IntegerProperty traceCountProperty() { return traceCount; }
    public int getTraceCount() { return traceCount.get(); }
    public void setTraceCount(int v) { traceCount.set(v); }

    public ObjectProperty<FontStyle> fontStyleProperty() { return fontStyle; }
    public FontStyle getFontStyle() { return fontStyle.get(); }
    public void setFontStyle(FontStyle v) { fontStyle.set(v); }

    public ObjectProperty<ArticlePracticeType> articlePracticeTypeProperty() { return articlePracticeType; }
    public ArticlePracticeType getArticlePracticeType() { return articlePracticeType.get(); }
    public void setArticlePracticeType(ArticlePracticeType v) { articlePracticeType.set(v); }
}
