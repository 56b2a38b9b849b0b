/*
 * Holds the options for the arithmetic sheet as JavaFX properties: the operation, the number
 * range, the layout, the answer display and the student-info toggles. Every option except the five
 * student-info toggles also has a plain getter and setter. Nothing is validated or derived here,
 * so any consistency between settings such as question count and columns is left to the code that
 * reads these values.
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

public class ExerciseConfig {
    public enum Operation { ADD, SUBTRACT, MULTIPLY, DIVIDE, MIXED }
    public enum Mode { CALCULATION, BLANK }
    public enum AnswerBoxStyle { UNDERLINE, PAREN, GRID, NONE }

    private final ObjectProperty<Operation> operation = new SimpleObjectProperty<>(Operation.ADD);
    /**
     * The range is a free-text label, not numeric bounds. This class never parses it, so any
     * string is kept, including one with no digits.
     */
    private final StringProperty numberRange = new SimpleStringProperty("10以内");
    private final BooleanProperty showClass = new SimpleBooleanProperty(false);
    private final BooleanProperty showName = new SimpleBooleanProperty(true);
    private final BooleanProperty showStudentId = new SimpleBooleanProperty(false);
    private final BooleanProperty showDate = new SimpleBooleanProperty(true);
    private final BooleanProperty showScore = new SimpleBooleanProperty(true);

    /**
     * The mode defaults to CALCULATION, with answers hidden.
     */
    private final ObjectProperty<Mode> mode = new SimpleObjectProperty<>(Mode.CALCULATION);
    private final BooleanProperty showAnswers = new SimpleBooleanProperty(false);
    /**
     * These ints are unchecked: 40 / 4 = 10 with no remainder, but nothing stops a count such as
     * 42, where 42 % 4 = 2, or a columns value of zero.
     */
    private final IntegerProperty questionCount = new SimpleIntegerProperty(40);
    private final IntegerProperty columns = new SimpleIntegerProperty(4);
    private final BooleanProperty showBorder = new SimpleBooleanProperty(false);
    private final BooleanProperty showQuestionNumber = new SimpleBooleanProperty(false);
    /**
     * This defaults to UNDERLINE. NONE is one of the four constants, so choosing no box still
     * leaves the property non-null unless a caller sets null.
     */
    private final ObjectProperty<AnswerBoxStyle> answerBoxStyle = new SimpleObjectProperty<>(AnswerBoxStyle.UNDERLINE);

    public ObjectProperty<Operation> operationProperty() { return operation; }
    public Operation getOperation() { return operation.get(); }
    public void setOperation(Operation op) { operation.set(op); }

    public StringProperty numberRangeProperty() { return numberRange; }
    public String getNumberRange() { return numberRange.get(); }
    public void setNumberRange(String v) { numberRange.set(v); }

    public BooleanProperty showClassProperty() { return showClass; }
    public BooleanProperty showNameProperty() { return showName; }
    public BooleanProperty showStudentIdProperty() { return showStudentId; }
    public BooleanProperty showDateProperty() { return showDate; }
    public BooleanProperty showScoreProperty() { return showScore; }

    public ObjectProperty<Mode> modeProperty() { return mode; }
    public Mode getMode() { return mode.get(); }
    public void setMode(Mode m) { mode.set(m); }

    public BooleanProperty showAnswersProperty() { return showAnswers; }
    public boolean isShowAnswers() { return showAnswers.get(); }
    /**
     * As with the other setters, this forwards to the property, so it reaches the same listeners
     * and bindings as property().set(...).
     */
    public void setShowAnswers(boolean v) { showAnswers.set(v); }

    public IntegerProperty questionCountProperty() { return questionCount; }
    public int getQuestionCount() { return questionCount.get(); }
    public void setQuestionCount(int v) { questionCount.set(v); }

    public IntegerProperty columnsProperty() { return columns; }
    public int getColumns() { return columns.get(); }
    public void setColumns(int v) { columns.set(v); }

    public BooleanProperty showBorderProperty() { return showBorder; }
    public boolean isShowBorder() { return showBorder.get(); }
    public void setShowBorder(boolean v) { showBorder.set(v); }

    public BooleanProperty showQuestionNumberProperty() { return showQuestionNumber; }
    public boolean isShowQuestionNumber() { return showQuestionNumber.get(); }
    public void setShowQuestionNumber(boolean v) { showQuestionNumber.set(v); }

    public ObjectProperty<AnswerBoxStyle> answerBoxStyleProperty() { return answerBoxStyle; }
    public AnswerBoxStyle getAnswerBoxStyle() { return answerBoxStyle.get(); }
    public void setAnswerBoxStyle(AnswerBoxStyle v) { answerBoxStyle.set(v); }
}
