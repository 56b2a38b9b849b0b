/*
 * Draws a practice-page grid of square character cells onto the canvas once, at construction. Each
 * constructor clears the canvas, works out a row pitch (the distance from one row's top to the
 * next) and hands it with the pinyin band height to drawGrid. drawGrid makes two passes. The first
 * strokes each row's solid outline and column dividers, plus, when enabled, a pinyin band holding
 * two faded dashed lines. The second overlays faded dashed guides inside the character part of
 * every cell, chosen by grid type.
 */
package com.example.workbookgenerator.render;

import com.example.workbookgenerator.view.config.ChineseConfig;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

/**
 * 练习册/语文作文本版面格点页绘制画布。
 *
 * <p>用于汉字书写练习，支持十字虚线格、斜线虚线格、米字格与空白格，以及配套的拼音格。画布仅负责确定性的网格绘制。</p>
 */
public class ChineseGridPageCanvas extends Canvas {
    public ChineseGridPageCanvas(double w, double h, int rows, int cols, double grid, double rowGap, double topBandH, ChineseConfig.GridType gridType, Color color, boolean showPinyin) {
        super(w, h);
        drawDefault(w, h, rows, cols, grid, rowGap, topBandH, gridType, color, showPinyin);
    }

    /**
     * 自定义布局绘制入口。
     *
     * @param w        画布宽度
     * @param h        画布高度
     * @param rows     行数
     * @param cols     列数
     * @param grid     单个汉字格子边长
     * @param topMargin 顶部页边距（第一行距离顶部的空间）
     * @param pinyinH  拼音栏高度
     * @param rowGap   行间距
     * @param gridType 生字格类型
     * @param color    格线颜色
     * @param hasPinyin 是否含拼音栏
     */
    public ChineseGridPageCanvas(double w, double h, int rows, int cols, double grid, double topMargin, double pinyinH, double rowGap, ChineseConfig.GridType gridType, Color color, boolean hasPinyin) {
        super(w, h);
        drawCustom(w, h, rows, cols, grid, topMargin, pinyinH, rowGap, gridType, color, hasPinyin);
    }

    private void drawDefault(double w, double h, int rows, int cols, double grid, double rowGap, double topBandH, ChineseConfig.GridType gridType, Color color, boolean showPinyin) {
        GraphicsContext g = getGraphicsContext2D();
        g.clearRect(0, 0, w, h);
        // The half-pixel origin puts one-pixel lines on pixel centres, so they render sharp
        // instead of smeared across two pixels.
        double left = 0.5;
        double top = 0.5;

        // The band is 38% of the cell, rounded: a 50-unit cell gives round(19.0) = 19, so each row
        // spans 50 + 19 + rowGap.
        double pinyinH = showPinyin ? Math.round(grid * 0.38) : 0;
        double rowTotalHeight = grid + rowGap + (showPinyin ? pinyinH : 0);
        drawGrid(g, rows, cols, grid, left, top, rowTotalHeight, pinyinH, gridType, color, showPinyin);
    }

    private void drawCustom(double w, double h, int rows, int cols, double grid, double topMargin, double pinyinH, double rowGap, ChineseConfig.GridType gridType, Color color, boolean showPinyin) {
        GraphicsContext g = getGraphicsContext2D();
        g.clearRect(0, 0, w, h);
        double left = 0.5;
        // Negative margins and gaps are clamped to zero here, so rows never start above the top
        // edge or overlap each other; topMargin 20 puts the first row at 20.5.
        double top = 0.5 + Math.max(0, topMargin);

        double rowTotalHeight = (showPinyin ? pinyinH : 0) + grid + Math.max(0, rowGap);
        drawGrid(g, rows, cols, grid, left, top, rowTotalHeight, pinyinH, gridType, color, showPinyin);
    }

    /**
     * 绘制核心网格（外框、拼音栏、格内辅助线）。
     * 每行的总高度包含：[拼音栏高度] + 生字格高度 + rowGap。
     */
    private void drawGrid(GraphicsContext g, int rows, int cols, double grid, double left, double top,
                          double rowTotalHeight, double pinyinH, ChineseConfig.GridType gridType, Color color, boolean showPinyin) {
        double right = left + cols * grid;

        g.setStroke(color);
        g.setLineWidth(1);
        g.setLineDashes(null);

        for (int r = 0; r < rows; r++) {
            // Rows advance by the full pitch: top 0.5 with pitch 79 puts row 2 at 158.5. The gap
            // is part of the pitch but is never stroked, so it leaves blank space below each box.
            double ry = top + r * rowTotalHeight;
            double boxTop = ry;

            // 当前行单元格总高度
            double boxHeight = showPinyin ? (pinyinH + grid) : grid;
            double cellBottom = boxTop + boxHeight;

            // 画生字格外框（含拼音栏）
            g.strokeLine(left, boxTop, right, boxTop);
            g.strokeLine(left, cellBottom, right, cellBottom);
            g.strokeLine(left, boxTop, left, cellBottom);
            g.strokeLine(right, boxTop, right, cellBottom);

            // 相邻格子之间的垂直线
            for (int c = 1; c < cols; c++) {
                double x = left + c * grid;
                g.strokeLine(x, boxTop, x, cellBottom);
            }

            if (showPinyin) {
                // 拼音栏与生字格的分割实线
                double pinyinBottomY = Math.round(boxTop + pinyinH) + 0.5;
                g.strokeLine(left, pinyinBottomY, right, pinyinBottomY);

                // 拼音栏内部的两条虚线
                g.setStroke(color.deriveColor(0, 1, 1, 0.55));
                g.setLineWidth(1);
                g.setLineDashes(new double[]{3, 3});
                // With a 19-unit band at boxTop 0.5, the thirds fall at round(6.83) + .5 = 7.5 and
                // round(13.17) + .5 = 13.5.
                double y1 = Math.round(boxTop + pinyinH / 3.0) + .5; // 三等分线
                double y2 = Math.round(boxTop + pinyinH * 2 / 3.0) + .5;
                for (int c = 0; c < cols; c++) {
                    double cellLeft = left + c * grid;
                    double cellRight = cellLeft + grid;

                    // 在每个col都画同样的两条水平虚线，长度只有当前格宽
                    g.strokeLine(cellLeft, y1, cellRight, y1);
                    g.strokeLine(cellLeft, y2, cellRight, y2);
                }
                // The solid, full-opacity stroke is restored before the loop moves on, because the
                // next row's outline is drawn with whatever settings are current.
                g.setLineDashes(null);
                g.setStroke(color);
            }
        }

        // 格内辅助线（十字、斜线、米字）
        if (gridType != null && gridType != ChineseConfig.GridType.BLANK) {
            g.setStroke(color.deriveColor(0, 1, 1, 0.55));
            g.setLineWidth(1);
            g.setLineDashes(new double[]{3, 3});
            for (int r = 0; r < rows; r++) {
                double ry = top + r * rowTotalHeight;
                // 辅助线绘制在生字格区域
                double cellTop = ry + (showPinyin ? pinyinH : 0);
                double cellBottom = cellTop + grid;

                for (int c = 0; c < cols; c++) {
                    double cellLeft = left + c * grid;
                    double cellRight = cellLeft + grid;
                    // For a cell at left 0.5 with grid 50, cx = round(25.5) + .5 = 26.5.
                    double cx = Math.round(cellLeft + grid / 2.0) + .5;
                    double cy = Math.round(cellTop + grid / 2.0) + .5;
                    // MI_DASH passes both tests and so gets the cross and both diagonals, four
                    // lines per cell, while CROSS_DASH and X_DASH each get two.
                    if (gridType == ChineseConfig.GridType.CROSS_DASH || gridType == ChineseConfig.GridType.MI_DASH) {
                        g.strokeLine(cx, cellTop, cx, cellBottom);
                        g.strokeLine(cellLeft, cy, cellRight, cy);
                    }
                    if (gridType == ChineseConfig.GridType.X_DASH || gridType == ChineseConfig.GridType.MI_DASH) {
                        g.strokeLine(cellLeft, cellTop, cellRight, cellBottom);
                        g.strokeLine(cellLeft, cellBottom, cellRight, cellTop);
                    }
                }
            }
            g.setLineDashes(null);
        }
    }
}
