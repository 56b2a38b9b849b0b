/*
 * Estimates how many exercise rows fit on one A4-high page by building an off-screen mock page and
 * measuring it. A fixed-height VBox stacks a title, a caller-supplied info row, one grid row of
 * sample cells and a page-number footer. CSS and layout are then applied so the node heights are
 * real. The heights of the fixed parts plus allowances are subtracted from the page height, the
 * rest is divided by the row height, and the count is clamped to 6–24.
 */
package com.example.workbookgenerator.render;

import com.example.workbookgenerator.exercise.ExerciseProblem;
import com.example.workbookgenerator.view.config.ExerciseConfig;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * 分页计算器：根据单行题目 JavaFX 节点高度动态推算每页行数。
 * 假设纸张底部留下“第X页”页码区。
 */
public class PaginationCalculator {
    
    // A4 纸高度（pt）
    public static final int A4_HEIGHT = 842;

    /**
     * Supplies the info row shown under the title; its laid-out height is reserved out of the
     * page.
     */
    public interface InfoRowFactory {
        Node createInfoRow(ExerciseConfig cfg);
    }

    /**
     * Builds one cell node per column; the GridPane sizes the row to its tallest cell, which
     * becomes the measured row height.
     */
    public interface CellFactory {
        Node createCell(ExerciseProblem problem, ExerciseConfig cfg);
    }

    public int measureRowsPerPage(int cols, String templateName, ExerciseConfig cfg,
                                  List<ExerciseProblem> sampleProblems,
                                  InfoRowFactory infoRowFactory,
                                  CellFactory cellFactory) {
        return measureRowsPerPage(cols, templateName, cfg, sampleProblems, infoRowFactory, cellFactory, 10);
    }

    public int measureRowsPerPage(int cols, String templateName, ExerciseConfig cfg,
                                  List<ExerciseProblem> sampleProblems,
                                  InfoRowFactory infoRowFactory,
                                  CellFactory cellFactory,
                                  int targetRows) {
        // Clamping to at least one column keeps percentWidth finite and gives the row a cell to
        // measure.
        cols = Math.max(1, cols);

        VBox paper = new VBox();
        paper.setSpacing(10);
        paper.setMinHeight(A4_HEIGHT);
        paper.setPrefHeight(A4_HEIGHT);
        paper.setMaxHeight(A4_HEIGHT);
        paper.setPadding(new Insets(0, 24, 0, 24));

        Label title = new Label(templateName == null ? "" : templateName);
        title.setStyle("-fx-font-size: 22px; -fx-font-weight: bold; -fx-padding: 18 0 0 0;");
        title.setMaxWidth(Double.MAX_VALUE);
        title.setAlignment(Pos.TOP_CENTER);

        Node info = infoRowFactory.createInfoRow(cfg);

        Label footer = new Label("第1页");
        footer.setStyle("-fx-text-fill: #999999; -fx-font-size: 12px;");
        footer.setMaxWidth(Double.MAX_VALUE);
        footer.setAlignment(Pos.CENTER);

        GridPane oneRowGrid = new GridPane();
        oneRowGrid.setPadding(new Insets(12, 0, 0, 0));
        oneRowGrid.setHgap(26);
        oneRowGrid.setVgap(16);
        for (int c = 0; c < cols; c++) {
            ColumnConstraints cc = new ColumnConstraints();
            cc.setPercentWidth(100.0 / cols);
            oneRowGrid.getColumnConstraints().add(cc);
        }

        // A null or empty sample falls back to one built-in problem, so the measured row is never
        // empty.
        List<ExerciseProblem> sample = (sampleProblems != null && !sampleProblems.isEmpty()) ? sampleProblems
                : List.of(new ExerciseProblem(1, 1, 1, "+", 2, true));
        for (int c = 0; c < cols; c++) {
            // Columns beyond the sample reuse the last problem: 2 samples across 4 columns use
            // indices 0, 1, 1, 1.
            ExerciseProblem p = sample.get(Math.min(c, sample.size() - 1));
            oneRowGrid.add(cellFactory.createCell(p, cfg), c, 0);
        }

        paper.getChildren().addAll(title, info, oneRowGrid, footer);

        // The nodes sit in no shown scene, so CSS and layout must be run explicitly before bounds
        // are read. CSS goes first so styled font sizes and padding feed into the layout.
        paper.applyCss();
        paper.layout();

        double titleH = title.getBoundsInParent().getHeight();
        double infoH = info.getBoundsInParent().getHeight();
        double footerH = footer.getBoundsInParent().getHeight();

        // This height includes the grid's 12-unit top padding.
        double rowH = oneRowGrid.getBoundsInParent().getHeight();
        if (rowH <= 0) {
            rowH = 42 + 3; // 兜底行高
        }

        // Worked example: title 45, info 30 and footer 17 give reserved = 45 + 30 + 17 + 30 + 12 =
        // 134 and usable = 708. A 60-unit row then yields floor(11.8) = 11 rows.
        double reserved = titleH + infoH + footerH + (24 + 6) + 12;  // 间距余量 + 顶部 grid 内边距
        double usable = A4_HEIGHT - reserved;
        int rows = (int) Math.floor(usable / rowH);
        // A measured 30 rows is cut to 24 and 3 rows is raised to 6, so very tall rows still
        // report six per page.
        return Math.max(6, Math.min(rows, 24));         // 最少 6 行，最多 24 行
    }
}
