/*
 * Draws one square writing cell onto its own Canvas when it is constructed: solid 1 px borders on
 * the chosen sides, then faded dashed guide lines whose pattern depends on the grid type. Each
 * side has its own flag, so cells placed next to each other can leave a shared edge to just one of
 * them.
 */
package com.example.workbookgenerator.render;

import com.example.workbookgenerator.view.config.ChineseConfig;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

public class ChineseGridCanvas extends Canvas {

    public ChineseGridCanvas(double size,
                             ChineseConfig.GridType gridType,
                             Color color,
                             boolean drawTop,
                             boolean drawLeft,
                             boolean drawRight,
                             boolean drawBottom) {
        super(size, size);
        draw(size, gridType, color, drawTop, drawLeft, drawRight, drawBottom);
    }

    private void draw(double size,
                      ChineseConfig.GridType gridType,
                      Color color,
                      boolean drawTop,
                      boolean drawLeft,
                      boolean drawRight,
                      boolean drawBottom) {
        GraphicsContext g = getGraphicsContext2D();
        g.clearRect(0, 0, size, size);

        // 0.5px 偏移让 1px 线条更清晰（避免模糊）
        double x0 = 0.5;
        double y0 = 0.5;
        double x1 = size - 0.5;
        double y1 = size - 0.5;

        g.setStroke(color);
        g.setLineWidth(1.0);
        g.setLineDashes(null);

        // 外框：按需画哪几边
        if (drawTop) g.strokeLine(x0, y0, x1, y0);
        if (drawLeft) g.strokeLine(x0, y0, x0, y1);
        if (drawRight) g.strokeLine(x1, y0, x1, y1);
        if (drawBottom) g.strokeLine(x0, y1, x1, y1);

        // A null or BLANK type stops after the border.
        if (gridType == null || gridType == ChineseConfig.GridType.BLANK) return;

        // 内部辅助线：半透明虚线（空白格不画）
        g.setStroke(color.deriveColor(0, 1, 1, 0.55));
        g.setLineWidth(1.0);
        g.setLineDashes(3, 3);

        // Rounding before adding 0.5 puts the centre guides on a pixel centre: size 50 gives 25.5,
        // and size 44 gives 22.5.
        double cx = Math.round(size / 2.0) + 0.5;
        double cy = Math.round(size / 2.0) + 0.5;

        // 田字/米字：竖横
        if (gridType == ChineseConfig.GridType.CROSS_DASH || gridType == ChineseConfig.GridType.MI_DASH) {
            g.strokeLine(cx, y0, cx, y1);
            g.strokeLine(x0, cy, x1, cy);
        }

        // 米字/斜线格：对角线
        if (gridType == ChineseConfig.GridType.X_DASH || gridType == ChineseConfig.GridType.MI_DASH) {
            g.strokeLine(x0, y0, x1, y1);
            g.strokeLine(x0, y1, x1, y0);
        }

        // Resets dashes so later strokes on this context are solid.
        g.setLineDashes(null);
    }
}
