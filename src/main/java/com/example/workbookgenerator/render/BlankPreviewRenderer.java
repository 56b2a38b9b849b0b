/*
 * Builds JavaFX node trees that preview a blank practice worksheet on a fixed 595 × 842 page.
 * renderPages picks a page builder by template name. The English builder pins a fixed 84 px
 * header, a ruled practice area and a footer inside an AnchorPane. The other builder lets a VBox
 * stack the title, the info row, a growing grid area and the footer. Both use createA4Paper,
 * buildPersonalInfoRow and buildPracticeArea, which branches on the name again to choose
 * Canvas-drawn four-line rows or a Chinese character grid sized from BlankWorkbookConfig. No state
 * is kept between calls.
 */
package com.example.workbookgenerator.render;

import com.example.workbookgenerator.view.config.BlankWorkbookConfig;
import com.example.workbookgenerator.view.config.ChineseConfig;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

public class BlankPreviewRenderer {

    /**
     * Page size in px; page nodes are pinned to exactly this size through min, pref and max, so
     * the preview does not stretch with its parent.
     */
    private static final int A4_WIDTH = 595;
    private static final int A4_HEIGHT = 842;

    /**
     * Length of the blank underline after each info label, and the height of the box it sits at
     * the bottom of.
     */
    private static final double INFO_LINE_W = 48; // px
    private static final double INFO_LINE_H = 16; // px

    // English blank preview layout: header 84, gap 5, bottom reserved 34.
    private static final double ENG_PAGE_CHILD_SPACING_FIRST = 5.0; // spacing between Title and Info rows
    /**
     * Block heights in px for the English page; renderEnglishPage, buildEnglishHeader and
     * englishRowsForFirstPage hard-code the resulting 84 header and 34 bottom reserve, so these
     * constants and those literals must agree.
     */
    private static final double ENG_TITLE_BLOCK_H = 40.0;
    private static final double ENG_PERSONAL_INFO_BLOCK_H = 39.0; // includes 18/5 padding in row
    private static final double ENG_FOOTER_BLOCK_H = 29.0;
    private static final double ENG_PRACTICE_PADDING_TOP_FIRST = 20.0;
    private static final double ENG_PRACTICE_PADDING_BOTTOM_FIRST = 20.0;
    private static final double ENG_PRACTICE_PADDING_LEFT_RIGHT = 20.0;
    private static final double ENG_GRID_LINE_GAP = 10.0;           // pitch between the 4 grid lines
    private static final double ENG_ROW_GAP = 18.0;
    private static final double ENG_GRID_ROW_HEIGHT = ENG_GRID_LINE_GAP * 3.0; // 4 lines -> height 30

    /**
     * Returns a list with exactly one page, numbered 1; any name other than the English one,
     * including null, goes to the Chinese-style builder.
     */
    public List<VBox> renderPages(String templateName, BlankWorkbookConfig cfg) {
        List<VBox> pages = new ArrayList<>();

        // Keep it simple and stable for UI preview:
        // 1 sheet => 1 page.
        if ("英语作业纸".equals(templateName)) {
            pages.add(renderEnglishPage(templateName, cfg, 1));
        } else {
            pages.add(renderChineseLikePage(templateName, cfg, 1));
        }
        return pages;
    }

    private VBox renderChineseLikePage(String templateName, BlankWorkbookConfig cfg, int pageNo) {
        VBox paper = createA4Paper();
        paper.setSpacing(5);
        paper.setAlignment(Pos.TOP_CENTER);
        // A pageNo of 1 or below counts as the first page and gets the title and info row; other
        // pages start directly with the grid.
        boolean firstPage = pageNo <= 1;

        if (firstPage) {
            Label title = new Label(templateName == null ? "" : templateName);
            // 18px top padding, then 5px spacing before the info row.
            title.setStyle("-fx-font-size: 22px; -fx-font-weight: bold; -fx-padding: 18 0 0 0;");
            title.setMaxWidth(Double.MAX_VALUE);
            title.setAlignment(Pos.TOP_CENTER);
            paper.getChildren().add(title);

            Node personalInfo = buildPersonalInfoRow(cfg);
            paper.getChildren().add(personalInfo);
        }

        Region practiceArea = buildPracticeArea(templateName, cfg, firstPage);
        // The practice area takes all vertical space the fixed-height paper has left after title,
        // info row and footer, which pushes the footer to the page bottom.
        VBox.setVgrow(practiceArea, Priority.ALWAYS);
        paper.getChildren().add(practiceArea);

        Label footer = new Label("第" + pageNo + "页");
        footer.setStyle("-fx-font-size: 10px; -fx-text-fill: #999999;");
        footer.setMaxWidth(Double.MAX_VALUE);
        footer.setAlignment(Pos.BOTTOM_CENTER);
        footer.setPadding(new Insets(10, 0, 6, 0));
        paper.getChildren().add(footer);

        return paper;
    }

    private VBox renderEnglishPage(String templateName, BlankWorkbookConfig cfg, int pageNo) {
        VBox paper = createA4Paper();

        AnchorPane layout = new AnchorPane();
        layout.setMinSize(A4_WIDTH, A4_HEIGHT);
        layout.setPrefSize(A4_WIDTH, A4_HEIGHT);
        layout.setMaxSize(A4_WIDTH, A4_HEIGHT);

        VBox header = buildEnglishHeader(templateName, cfg);
        Label footer = buildEnglishFooter(pageNo);

        Region practice = buildPracticeArea(templateName, cfg, true);

        AnchorPane.setTopAnchor(header, 0.0);
        AnchorPane.setLeftAnchor(header, 0.0);
        AnchorPane.setRightAnchor(header, 0.0);

        AnchorPane.setBottomAnchor(footer, 0.0);
        AnchorPane.setLeftAnchor(footer, 0.0);
        AnchorPane.setRightAnchor(footer, 0.0);

        // headerH=84, then draw starts after the header gap; bottomReserved=34
        double headerToGridGap = ENG_PAGE_CHILD_SPACING_FIRST;
        double headerH = 84.0;
        double bottomReserved = 34;
        // Top 84 + 5 = 89 and bottom 34 leave 842 − 89 − 34 = 719 px for the practice area, the
        // same drawable height englishRowsForFirstPage divides into rows.
        AnchorPane.setTopAnchor(practice, headerH + headerToGridGap);
        AnchorPane.setBottomAnchor(practice, bottomReserved);
        AnchorPane.setLeftAnchor(practice, 0.0);
        AnchorPane.setRightAnchor(practice, 0.0);

        // Add order sets drawing order, so the footer paints over the practice area wherever they
        // overlap.
        layout.getChildren().addAll(header, practice, footer);
        paper.getChildren().add(layout);

        return paper;
    }

    private VBox buildEnglishHeader(String templateName, BlankWorkbookConfig cfg) {
        Label title = new Label(templateName == null ? "" : templateName);
        // padding top for the title spacing inside the title block
        title.setStyle("-fx-font-size: 22px; -fx-font-weight: bold; -fx-padding: 18 0 0 0;");
        title.setMaxWidth(Double.MAX_VALUE);
        title.setAlignment(Pos.TOP_CENTER);

        Node personalInfo = buildPersonalInfoRow(cfg);

        // The header height is fixed by min/pref/maxHeight below.
        VBox header = new VBox(5, title, personalInfo);
        header.setAlignment(Pos.TOP_CENTER);
        // 84 = 40 title block + 5 spacing + 39 info row, matching the ENG_ constants.
        header.setMinHeight(84.0);
        header.setPrefHeight(84.0);
        header.setMaxHeight(84.0);
        header.setMaxWidth(Double.MAX_VALUE);
        return header;
    }

    private Label buildEnglishFooter(int pageNo) {
        Label footer = new Label("第" + pageNo + "页");
        footer.setStyle("-fx-font-size: 10px; -fx-text-fill: #999999;");
        footer.setMaxWidth(Double.MAX_VALUE);
        footer.setAlignment(Pos.CENTER);
        footer.setPadding(new Insets(6, 0, 6, 0));

        // Fixed at 29 px, so the practice area's bottom anchor of 34 leaves a 5 px gap above the
        // footer.
        footer.setMinHeight(ENG_FOOTER_BLOCK_H);
        footer.setPrefHeight(ENG_FOOTER_BLOCK_H);
        footer.setMaxHeight(ENG_FOOTER_BLOCK_H);
        return footer;
    }

    private VBox createA4Paper() {
        VBox paper = new VBox();
        paper.getStyleClass().add("a4-paper");
        paper.setMinWidth(A4_WIDTH);
        paper.setPrefWidth(A4_WIDTH);
        paper.setMaxWidth(A4_WIDTH);
        paper.setMinHeight(A4_HEIGHT);
        paper.setPrefHeight(A4_HEIGHT);
        paper.setMaxHeight(A4_HEIGHT);
        return paper;
    }

    private Node buildPersonalInfoRow(BlankWorkbookConfig cfg) {
        HBox row = new HBox(18);
        row.setPadding(new Insets(18, 18, 5, 18));
        row.setAlignment(Pos.CENTER);
        row.setMaxWidth(Double.MAX_VALUE);

        // Enabled fields are counted first because each item's width depends on how many share the
        // row; with none enabled, an empty padded row is returned.
        int count = 0;
        if (cfg.showClassProperty().get()) count++;
        if (cfg.showNameProperty().get()) count++;
        if (cfg.showStudentIdProperty().get()) count++;
        if (cfg.showDateProperty().get()) count++;
        if (cfg.showScoreProperty().get()) count++;
        if (count == 0) return row;

        double paperInnerW = 529.0;
        // Splits a fixed 529 px between the items after the 18 px gaps, e.g. all five enabled:
        // (529 − 4 × 18) / 5 = 91.4 px each; the checks below must keep the same order and
        // conditions as the count.
        double itemW = (paperInnerW - (count - 1) * 18) / count;

        if (cfg.showClassProperty().get())   row.getChildren().add(styledInfoNode("班级:", itemW));
        if (cfg.showNameProperty().get())    row.getChildren().add(styledInfoNode("姓名:", itemW));
        if (cfg.showStudentIdProperty().get()) row.getChildren().add(styledInfoNode("学号:", itemW));
        if (cfg.showDateProperty().get())    row.getChildren().add(styledInfoNode("日期:", itemW));
        if (cfg.showScoreProperty().get())   row.getChildren().add(styledInfoNode("得分:", itemW));

        return row;
    }

    private Node styledInfoNode(String prefix, double itemW) {
        HBox h = new HBox(6);
        h.setAlignment(Pos.CENTER_LEFT);
        // Width is pinned so every item gets the same size whatever the length of its label.
        h.setMinWidth(itemW);
        h.setPrefWidth(itemW);
        h.setMaxWidth(itemW);

        Label l = new Label(prefix);
        l.setStyle("-fx-text-fill: #333333; -fx-font-size: 13px;");

        Line line = new Line(0, 0, INFO_LINE_W, 0);
        line.setStroke(Color.web("#333333"));
        line.setStrokeWidth(1.0);

        // Bottom-left alignment in the 16 px pane puts the 48 px line at the pane's bottom edge,
        // so it reads as an underline beside the label.
        StackPane linePane = new StackPane(line);
        linePane.setPrefHeight(INFO_LINE_H);
        linePane.setMinWidth(INFO_LINE_W);
        linePane.setPrefWidth(INFO_LINE_W);
        linePane.setMaxWidth(INFO_LINE_W);
        linePane.setAlignment(Pos.BOTTOM_LEFT);

        h.getChildren().addAll(l, linePane);
        return h;
    }

    /**
     * The remaining names map to a grid type and a pinyin flag: the CROSS_DASH and MI_DASH names
     * each have a pinyin variant, and any unmatched name, including null, gets a BLANK grid with
     * no pinyin header.
     */
    private Region buildPracticeArea(String templateName, BlankWorkbookConfig cfg, boolean firstPage) {
        if ("英语作业纸".equals(templateName)) {
            return buildEnglishPracticeArea(cfg, firstPage);
        }

        boolean pinyinHeader = "田字格拼音作业纸".equals(templateName) || "米字格拼音作业纸".equals(templateName);
        ChineseConfig.GridType gridType;
        if ("田字格作业纸".equals(templateName) || "田字格拼音作业纸".equals(templateName)) {
            gridType = ChineseConfig.GridType.CROSS_DASH;
        } else if ("米字格作业纸".equals(templateName) || "米字格拼音作业纸".equals(templateName)) {
            gridType = ChineseConfig.GridType.MI_DASH;
        } else {
            gridType = ChineseConfig.GridType.BLANK;
        }

        return buildChineseLikePracticeArea(cfg, firstPage, gridType, pinyinHeader);
    }

    private Region buildEnglishPracticeArea(BlankWorkbookConfig cfg, boolean firstPage) {
        // English sheet: only grid model region on the full page.
        VBox vbox = new VBox(ENG_ROW_GAP);
        double top = firstPage ? ENG_PRACTICE_PADDING_TOP_FIRST : 20.0;
        double bottom = firstPage ? ENG_PRACTICE_PADDING_BOTTOM_FIRST : 20.0;
        vbox.setPadding(new Insets(top, ENG_PRACTICE_PADDING_LEFT_RIGHT, bottom, ENG_PRACTICE_PADDING_LEFT_RIGHT));

        // Rows span the page width less 20 px on each side: 595 − 40 = 555 px.
        double fullW = A4_WIDTH - (ENG_PRACTICE_PADDING_LEFT_RIGHT * 2.0);
        // Fill as many grid rows as fit on the page.
        int capacity = englishRowsForFirstPage();
        for (int i = 0; i < capacity; i++) {
            vbox.getChildren().add(buildEnglishGuidelineRow(cfg, fullW));
        }

        return vbox;
    }

    /** First page: content height = drawable body height minus padding; at least one row. */
    private int englishRowsForFirstPage() {
        double headerH = 84.0;
        double topReserved = headerH + ENG_PAGE_CHILD_SPACING_FIRST;  // 84 + 5 = 89
        double bottomReserved = 34;
        double drawable = A4_HEIGHT - topReserved - bottomReserved;  // 842 - 89 - 34 = 719
        double contentH = drawable - ENG_PRACTICE_PADDING_TOP_FIRST - ENG_PRACTICE_PADDING_BOTTOM_FIRST;
        // contentH = 719 − 20 − 20 = 679, which gives 14 rows.
        return Math.max(1, englishRowsForContentHeight(contentH));
    }

    /** Largest n such that n*30 + (n-1)*18 <= contentH; rows spaced 48 top-to-top. */
    private int englishRowsForContentHeight(double contentH) {
        // An area shorter than one 30 px row gives 0; englishRowsForFirstPage raises that to 1.
        if (contentH < ENG_GRID_ROW_HEIGHT) return 0;
        int pitch = (int) (ENG_GRID_ROW_HEIGHT + ENG_ROW_GAP);  // 48 per row (with gap)
        // First estimate: adding one gap to the height lets every row count a full 48; contentH
        // 679 gives floor(697 / 48) = 14.
        int rows = (int) Math.floor((contentH + ENG_ROW_GAP) / pitch);
        // Steps down until the exact height fits; for 14 rows, 14 × 30 + 13 × 18 = 654 ≤ 679, so
        // no step is taken.
        while (rows > 0) {
            double h = rows * ENG_GRID_ROW_HEIGHT + (rows - 1) * ENG_ROW_GAP;
            if (h <= contentH) break;
            rows--;
        }
        return rows;
    }

    private Node buildEnglishGuidelineRow(BlankWorkbookConfig cfg, double fullW) {
        Pane rowPane = new Pane();
        // The pane is pinned to 30 px so the VBox gap alone sets the 48 px row pitch; the 31 px
        // canvas reaches 1 px past it.
        rowPane.setMinHeight(ENG_GRID_ROW_HEIGHT);
        rowPane.setPrefHeight(ENG_GRID_ROW_HEIGHT);
        rowPane.setMaxHeight(ENG_GRID_ROW_HEIGHT);

        // +1 to avoid clipping the bottom 1px line at canvas edge (centered stroke)
        Canvas gridCanvas = new Canvas(fullW, ENG_GRID_ROW_HEIGHT + 1.0);
        drawEnglishGridLines(gridCanvas.getGraphicsContext2D(), cfg, fullW);
        rowPane.getChildren().add(gridCanvas);

        return rowPane;
    }

    private void drawEnglishGridLines(GraphicsContext gc, BlankWorkbookConfig cfg, double fullW) {
        if (gc == null) return;
        gc.clearRect(0, 0, fullW, ENG_GRID_ROW_HEIGHT);

        gc.setLineWidth(1.0);

        // GREEN and RED swap colors as main and contrast; BLUE and BLACK use their single-line
        // color as main with red as contrast, and null ends up the same as GREEN.
        Color main;
        Color third;
        if (cfg.getLineColor() == BlankWorkbookConfig.LineColor.GREEN) {
            main = Color.web("#22B14C");
            third = Color.web("#ED1C24");
        } else if (cfg.getLineColor() == BlankWorkbookConfig.LineColor.RED) {
            main = Color.web("#ED1C24");
            third = Color.web("#22B14C");
        } else {
            main = toEnglishSingleLineColor(cfg.getLineColor());
            third = Color.web("#ED1C24");
        }

        // Second line uses the main color at reduced opacity; third line uses the contrast color.
        Color line1 = main;
        Color line2 = main.deriveColor(0, 1, 1, 0.55);
        Color line3 = third;
        // Unify the last line with the main color for consistency.
        Color line4 = main;

        boolean show1 = true, show2 = true, show3 = true, show4 = true;
        switch (cfg.getEnglishGridStyle()) {
            // Keeps only the third line and recolors it with the configured color, so RED draws it
            // red instead of in the green contrast color.
            case SINGLE_LINE -> {
                show1 = false; show2 = false; show4 = false;
                line3 = toEnglishSingleLineColor(cfg.getLineColor());
            }
            // This style drops only the faded second line.
            case THREE_LINES_WITH_DOT -> show2 = false;
            default -> { }  // all four lines
        }

        // +0.5 keeps stroke within pixel grid (avoids top-line vanishing)
        if (show1) { gc.setStroke(line1); gc.strokeLine(0, 0.5, fullW, 0.5); }
        if (show2) { gc.setStroke(line2); gc.strokeLine(0, 10.5, fullW, 10.5); }
        if (show3) { gc.setStroke(line3); gc.strokeLine(0, 20.5, fullW, 20.5); }
        if (show4) { gc.setStroke(line4); gc.strokeLine(0, 30.5, fullW, 30.5); }
    }

    private Color toEnglishSingleLineColor(BlankWorkbookConfig.LineColor c) {
        if (c == null) return Color.web("#22B14C");
        // With no default, this switch expression compiles only while GREEN, RED, BLUE and BLACK
        // are all of LineColor's constants, so a new constant needs a case here and in
        // toChineseColor.
        return switch (c) {
            case GREEN -> Color.web("#22B14C");
            case RED   -> Color.web("#ED1C24");
            case BLUE  -> Color.web("#00A2E8");
            case BLACK -> Color.web("#333333");
        };
    }

    private Region buildChineseLikePracticeArea(BlankWorkbookConfig cfg, boolean firstPage,
                                              ChineseConfig.GridType gridType, boolean pinyinHeader) {
        // The 20 px sides give the 555 px areaW used for columns; the 10 px top and bottom count
        // into extraH.
        Insets pad = new Insets(10, 20, 10, 20);

        // 1) User-selected grid size (cm -> px)
        double requestedCell = chineseCellPx(cfg.getGridWidth());

        // 2) Fixed heights (approximate, for preview stability)
        double areaW = A4_WIDTH - pad.getLeft() - pad.getRight();
        double fixedTitleH = firstPage ? 46 : 0;     // 18 top padding + ~28 font
        double fixedInfoH = firstPage ? 42 : 0;      // info row height
        double fixedFooterH = 16;                     // footer block height
        double fixedSpacings = 36;                   // spacings added; keep loose to avoid jitter
        double fixedTotalH = fixedTitleH + fixedInfoH + fixedFooterH + fixedSpacings;
        // On a first page fixedTotalH = 46 + 42 + 16 + 36 = 140, so availableH = 702; later pages
        // drop the title and info row and get 790.
        double availableH = A4_HEIGHT - fixedTotalH;

        // 3) Column count keeps selected pattern cell size
        double rowGap = 12;
        // At least 2 columns; the default 50 px cell gives floor(555 / 50) = 11.
        int cols = Math.max(2, (int) Math.floor(areaW / requestedCell));

        // 4) Decide practice area height (body) based on availableH
        double pinyinRatio = pinyinHeader ? 0.38 : 0.0;

        // Adjust available height for grid region.
        // Practice padding and internal spacings reduce usable draw area.
        double extraH = pad.getTop() + pad.getBottom() + 1; // includes canvas stroke allowance
        // For a first page practiceH = 702 − 21 = 681; the floor of 1 keeps the divisions below
        // positive.
        double practiceH = Math.max(1, availableH - extraH);

        // Estimate rows at current cell size; then shrink cell to fit all rows.
        double topSpacing = 0;
        // Pages after the first reserve 40 px above the first row, and this offset is passed to
        // the canvas and counted into gridH.
        if (!firstPage) topSpacing += 40;

        double headerH = pinyinHeader ? Math.round(requestedCell * pinyinRatio) : 0;
        double singleRowHeight = requestedCell + headerH + rowGap;
        // Without pinyin a row needs 50 + 12 = 62 px, so rows = floor(681 / 62) = 10; with pinyin
        // the 19 px header (round(50 × 0.38)) makes it 81 px and gives 8 rows.
        int rows = Math.max(1, (int) Math.floor((practiceH - topSpacing) / singleRowHeight));

        // Now shrink cell size so all rows fit into practiceH
        double cellW = areaW / cols;
        double cellH = (practiceH - topSpacing - (rows - 1) * rowGap) / rows;
        // The cell is the smaller of the column width and the height left for each row: 555 / 11 ≈
        // 50.45 against (681 − 9 × 12) / 10 = 57.3 picks 50.45, so the grid fills the width
        // exactly.
        double cell = Math.min(cellW, cellH);

        // Recompute pinyin header height with final cell size
        headerH = pinyinHeader ? Math.round(cell * pinyinRatio) : 0;
        double gridW = cols * cell;
        // For the 10-row example gridW = 11 × 50.45 = 555 and gridH = 10 × 50.45 + 9 × 12 ≈ 612.5.
        double gridH = rows * (cell + headerH) + (rows - 1) * rowGap + topSpacing;

        Color color = toChineseColor(cfg.getLineColor());
        // The canvas is one pixel larger than the grid in each direction, matching the +1
        // allowance in extraH.
        ChineseGridPageCanvas gridCanvas = new ChineseGridPageCanvas(gridW + 1, gridH + 1,
                rows, cols, cell, topSpacing, headerH, rowGap, gridType, color, pinyinHeader);

        StackPane area = new StackPane(gridCanvas);
        area.setPadding(pad);
        // Draw at (0.5, 0.5) so 1px lines align to pixel centers
        gridCanvas.setTranslateX(0.5);
        gridCanvas.setTranslateY(0.5);
        StackPane.setAlignment(gridCanvas, Pos.TOP_CENTER);
        StackPane wrapper = new StackPane(area);
        wrapper.setAlignment(Pos.TOP_CENTER);

        return wrapper;
    }

    /**
     * Only the exact strings 1.3cm and 2.0cm change the cell size; null and any other value give
     * 50 px.
     */
    private double chineseCellPx(String width) {
        if (width == null) return 50;
        return switch (width) {
            case "1.3cm" -> 44;
            case "2.0cm" -> 68;
            default -> 50;
        };
    }

    private Color toChineseColor(BlankWorkbookConfig.LineColor c) {
        // Chinese grids use a palette separate from the English lines; null falls back to the
        // green entry.
        if (c == null) return Color.web("#43A047");
        return switch (c) {
            case GREEN -> Color.web("#43A047");
            case RED   -> Color.web("#E53935");
            case BLUE  -> Color.web("#1E88E5");
            case BLACK -> Color.web("#212121");
        };
    }
}
