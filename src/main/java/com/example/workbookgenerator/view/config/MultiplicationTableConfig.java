/*
 * Stores three display choices as label strings, and offers two enums whose labels supply the
 * defaults.
 */
package com.example.workbookgenerator.view.config;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class MultiplicationTableConfig {
    public enum BorderStyle {
        SOLID("实线"),
        DASHED("虚线"),
        DOTTED("点线"),
        NONE("无");

        private final String label;

        BorderStyle(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Returning the label makes controls that show an enum through toString display the label
         * instead of the constant name.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    public enum BackgroundStyle {
        HORIZONTAL("横向交错"),
        VERTICAL("纵向交错"),
        CHECKER("棋盘交错"),
        NONE("无");

        private final String label;

        BackgroundStyle(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * The colour is a plain label, and this class has no matching enum for it.
     */
    private final StringProperty color = new SimpleStringProperty("粉");
    /**
     * The border and background hold the label text, not the enum constant, so a reader must find
     * the constant by comparing getLabel() with the stored string.
     */
    private final StringProperty border = new SimpleStringProperty(BorderStyle.SOLID.getLabel());
    private final StringProperty background = new SimpleStringProperty(BackgroundStyle.HORIZONTAL.getLabel());

    public StringProperty colorProperty() {
        return color;
    }

    public StringProperty borderProperty() {
        return border;
    }

    public StringProperty backgroundProperty() {
        return background;
    }
}
