/*
 * Turns an English workbook configuration into fixed-size A4 preview pages built from JavaFX
 * nodes. renderPages picks the text by template name and expands it into one flat list of row
 * strings. A row is a plain token, an encoded word row carrying a sample flag and a trace count,
 * or an encoded article row carrying an indent flag. It then slices that list into pages whose row
 * capacity comes from the same height constants used to anchor the header, practice area and
 * footer. Each row becomes a guideline canvas with an optional text canvas on top, and the overlay
 * decodes the row string again to decide what to draw. The width estimate in
 * splitTraceCountByRowCapacity mirrors the one in buildTokenOverlayCanvas, so rows are split the
 * same way they are later drawn.
 */
package com.example.workbookgenerator.render;

import com.example.workbookgenerator.view.config.EnglishConfig;

import java.util.ArrayList;
import java.util.Arrays;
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
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * Has no instance fields, so one instance can render any number of configurations; every size
 * below is in the same pixel unit as the fixed 595 by 842 page.
 */
public class EnglishPreviewRenderer {
    /**
     * 595 by 842 is A4 measured in points; createA4Paper and createA4LayoutRoot pin both
     * containers to exactly this size.
     */
    private static final int A4_WIDTH = 595;
    private static final int A4_HEIGHT = 842;

    // 版面尺寸（单位：px）
    private static final double INFO_LINE_H = 16.0;              // .info-line { height: 16px; }
    private static final double PAGE_CHILD_SPACING_FIRST = 5.0; // #paper 第一页 gap=5
    private static final double PAGE_CHILD_SPACING_NEXT = 5.0;  // 接下来所有页面 5px

    private static final double TITLE_BLOCK_H = 40.0;             // .title: padding:18px 0 0; font-size:22px => 总高≈18+23.2+2 ≈ 40
    private static final double PERSONAL_INFO_BLOCK_H = 39.0;    // .personal-info: height 39 (含 bottom padding 5)
    private static final double FOOTER_BLOCK_H = 29.0;           // .footer: padding 6px => 16 + 6*2 = 28，给 29 更接近

    // .practice-area padding:
    // - 页1: padding-top: 20px; padding-bottom: 20px
    // - 页2+: padding-top: 50px; padding-bottom: 20px
    // - left/right: 20px
    private static final double PRACTICE_PADDING_TOP_FIRST = 20.0;   // 首页练习区 padding-top:20
    private static final double PRACTICE_PADDING_BOTTOM_FIRST = 20.0;// 首页练习区 padding-bottom:20
    private static final double PRACTICE_PADDING_TOP_NEXT = 50.0;    // .practice-area { padding: 50px 20px 20px }
    private static final double PRACTICE_PADDING_BOTTOM_NEXT = 20.0;
    private static final double PRACTICE_PADDING_LEFT_RIGHT = 20.0;

    // .guideline line 间距 gap: 10px
    private static final double GRID_LINE_GAP = 10.0;
    // .guideline-row { gap: 18px; }
    private static final double ROW_GAP = 18.0;
    // .guideline-row { height: 30px; }
    private static final double GRID_ROW_HEIGHT = 30.0;

    // 默认字体大小
    private static final double TOKEN_FONT_SIZE = 24.0;
    /**
     * With guidelines centred at 0.5, 10.5, 20.5 and 30.5, a baseline at 22 sits 1.5px below the
     * third line.
     */
    private static final double TOKEN_BASELINE_Y = 22.0; // ~= 行内垂直居中
    private static final double TOKEN_LEFT_MARGIN = 6.0;
    /**
     * Each repeated copy of a token advances x by its estimated width plus this gap.
     */
    private static final double TOKEN_REPEAT_GAP = 15.0;

    // 英语文章内部：用分隔符把“是否缩进”一起编码进 row 字符串
    private static final String ARTICLE_ROW_SEP = "|||";

    // 段落首行缩进（每段约两个字符；按约 25px/字 估算）
    private static final double ARTICLE_INDENT_PX = 50.0;

    /**
     * Falls back to FONT1, the DEFAULT font, when config or its style is null. The family is
     * looked up through EnglishFontManager on every call, and the size is always 24.
     */
    private Font resolveTokenFont(EnglishConfig config) {
        // 未选择时使用默认字体
        EnglishConfig.FontStyle style = config == null ? null : config.getFontStyle();
        String family = switch (style == null ? EnglishConfig.FontStyle.FONT1 : style) {
            case FONT1 -> EnglishFontManager.loadAndGetFamily(EnglishFontManager.EnglishFont.DEFAULT);
            case FONT2 -> EnglishFontManager.loadAndGetFamily(EnglishFontManager.EnglishFont.BRAWLER);
            case FONT3 -> EnglishFontManager.loadAndGetFamily(EnglishFontManager.EnglishFont.INVOLVE);
            case FONT4 -> EnglishFontManager.loadAndGetFamily(EnglishFontManager.EnglishFont.WINKY_SANS);
        };
        return Font.font(family, TOKEN_FONT_SIZE);
    }

    /**
     * config is dereferenced directly here, so it must not be null; templateName may be null, in
     * which case no template-specific branch is taken.
     */
    public List<VBox> renderPages(String templateName, EnglishConfig config) {
        // Article templates read the article field and every other template reads the general
        // content field; the template is matched by substring.
        String input = (templateName != null && templateName.contains("英语文章")) ? config.getArticleContent() : config.getContent();
        boolean isArticleWorkbook = (templateName != null && templateName.contains("英语文章"));
        List<String> tokens = parseTokens(templateName, input);
        // Negative empty-line settings are clamped to 0, so the spacer loops below simply do not
        // run.
        int emptyLines = Math.max(0, config.getEmptyLines());

        boolean isWordWorkbook = templateName != null && templateName.contains("英语单词");
        boolean isPhoneticWorkbook = templateName != null && templateName.contains("音标");
        boolean useRepeatMode = isWordWorkbook || isPhoneticWorkbook; // 英语单词/音标工作本：按“重复描红次数”布局
        int traceCount = Math.max(0, config.getTraceCount());

        // 每页可放置的 row 槽位数固定，先按槽位生成全部内容行，再分页
        int rowsFirstCapacity = rowsForFirstPage();
        int rowsNextCapacity = rowsForNextPages();

        // 统一生成“内容行序列”
        List<String> rowsToRender = new ArrayList<>();
        if (isArticleWorkbook) {
            // 英语文章：empty-lines=文章行与行之间插入空行；仍应像正常工作本一样“铺满至少一页”
            List<String> articleRows = layoutArticle(config, input);
            // If rowsToRender stayed empty, the paging loop would never run and no page would be
            // returned; these blank rows guarantee exactly one blank page, since fillPracticeRows
            // pads every page to capacity anyway.
            if (articleRows.isEmpty()) {
                // 空文章也要渲染空白可描红行，直到填满一页
                for (int i = 0; i < rowsFirstCapacity; i++) {
                    rowsToRender.add("");
                }
            } else {
                for (int i = 0; i < articleRows.size(); i++) {
                    rowsToRender.add(articleRows.get(i));
                    // In article mode, blank spacer rows go only between rows, never after the
                    // last one. The token branches below add spacers after every token, including
                    // the last.
                    boolean isLast = (i == articleRows.size() - 1);
                    if (!isLast) {
                        for (int j = 0; j < emptyLines; j++) rowsToRender.add("");
                    }
                }
            }
        } else if (!tokens.isEmpty()) {
            // With a trace count of 0, word and phonetic tokens fall through to the plain branch.
            // decodeTokenRow later reads such unencoded rows as showSample=true with count 0, so
            // only the sample is drawn.
            if (useRepeatMode && traceCount > 0) {
                // row = token + sampleFlag + traceCount
                for (String t : tokens) {
                    // Example: token "cat" with traceCount 25 gives parts [9, 10, 6], so three
                    // rows are added and only the first shows the sample.
                    List<Integer> traceParts = splitTraceCountByRowCapacity(templateName, config, t, traceCount);
                    for (int i = 0; i < traceParts.size(); i++) {
                        boolean showSample = (i == 0);
                        rowsToRender.add(encodeTokenRow(t, showSample, traceParts.get(i)));
                    }
                    for (int i = 0; i < emptyLines; i++) rowsToRender.add("");
                }
            } else {
                for (String t : tokens) {
                    rowsToRender.add(t);
                    for (int i = 0; i < emptyLines; i++) rowsToRender.add("");
                }
            }
        } else {
            // 空占位：没有内容也要先按槽位填满一页
            for (int i = 0; i < rowsFirstCapacity; i++) {
                rowsToRender.add("");
            }
        }

        // 分页铺满：每页按照“满页高度”填充 guideline-row
        List<VBox> pages = new ArrayList<>();
        int idx = 0;
        int pageNo = 1;
        // Example: 20 rows fill page 1 with 14 rows; page 2 takes the remaining 6, and
        // fillPracticeRows pads it with 9 blank rows up to its capacity of 15.
        while (idx < rowsToRender.size()) {
            boolean first = pageNo == 1;
            int capacity = first ? rowsFirstCapacity : rowsNextCapacity;
            // rowsForFirstPage and rowsForNextPages already return at least 1, so this guard only
            // matters if those change; a capacity of 0 would never advance idx.
            if (capacity <= 0) capacity = 1; // 防止极端情况下无限循环

            int take = Math.min(capacity, rowsToRender.size() - idx);
            // subList is a view of rowsToRender; the page is built from it immediately, and
            // rowsToRender is not modified afterwards.
            List<String> pageContentRows = rowsToRender.subList(idx, idx + take);

            VBox page = first
                    ? buildFirstPage(templateName, config, pageNo, pageContentRows, capacity)
                    : buildNextPage(templateName, config, pageNo, pageContentRows, capacity);

            pages.add(page);

            idx += take;
            pageNo++;
        }

        return pages;
    }

    /**
     * Stacks the header (84px) at the top, the practice area from 89px down to 34px above the
     * bottom, and the 29px footer at the bottom. That leaves the practice area 719px tall, the
     * same value drawableHeightFirstPage uses to compute capacity.
     */
    private VBox buildFirstPage(String templateName, EnglishConfig config, int pageNo, List<String> pageContentRows, int capacity) {
        VBox page = createA4Paper();
        AnchorPane layout = createA4LayoutRoot();

        // 第一页：header 固定高度（titleHeight + personalInfoHeight + 间距），footer 固定高度 29
        VBox header = buildHeader(templateName, config);
        Label footer = buildFooter(pageNo);
        VBox practice = buildPracticeArea(true);
        fillPracticeRows(practice, templateName, config, pageContentRows, capacity);

        // 用 AnchorPane 做“不重叠垂直拼接”
        AnchorPane.setTopAnchor(header, 0.0);
        AnchorPane.setLeftAnchor(header, 0.0);
        AnchorPane.setRightAnchor(header, 0.0);

        AnchorPane.setBottomAnchor(footer, 0.0);
        AnchorPane.setLeftAnchor(footer, 0.0);
        AnchorPane.setRightAnchor(footer, 0.0);

        double headerHeight = TITLE_BLOCK_H + PERSONAL_INFO_BLOCK_H + PAGE_CHILD_SPACING_FIRST;
        // 84 + 5 = 89px from the top, leaving a 5px gap under the fixed-height header.
        AnchorPane.setTopAnchor(practice, headerHeight + PAGE_CHILD_SPACING_FIRST);
        // 29 + 5 = 34px from the bottom, leaving a 5px gap above the footer.
        AnchorPane.setBottomAnchor(practice, FOOTER_BLOCK_H + PAGE_CHILD_SPACING_NEXT);
        AnchorPane.setLeftAnchor(practice, 0.0);
        AnchorPane.setRightAnchor(practice, 0.0);

        layout.getChildren().addAll(header, practice, footer);
        page.getChildren().add(layout);
        return page;
    }

    /**
     * Later pages have no header, so the practice area starts at y=0 and its 50px top padding
     * supplies the top margin; its height is 842 - 34 = 808px, matching drawableHeightNextPages.
     */
    private VBox buildNextPage(String templateName, EnglishConfig config, int pageNo, List<String> pageContentRows, int capacity) {
        VBox page = createA4Paper();
        AnchorPane layout = createA4LayoutRoot();

        Label footer = buildFooter(pageNo);
        VBox practice = buildPracticeArea(false);
        fillPracticeRows(practice, templateName, config, pageContentRows, capacity);

        AnchorPane.setBottomAnchor(footer, 0.0);
        AnchorPane.setLeftAnchor(footer, 0.0);
        AnchorPane.setRightAnchor(footer, 0.0);
        
        AnchorPane.setTopAnchor(practice, 0.0);
        AnchorPane.setBottomAnchor(practice, FOOTER_BLOCK_H + PAGE_CHILD_SPACING_NEXT);
        AnchorPane.setLeftAnchor(practice, 0.0);
        AnchorPane.setRightAnchor(practice, 0.0);

        layout.getChildren().addAll(practice, footer);
        page.getChildren().add(layout);
        return page;
    }

    /**
     * header 内部垂直排列：
     * - .title：标题（h-align center）
     * - .personal-info：个人信息行
     *
     * header 的固定高度(px)：
     *   titleHeight = TITLE_BLOCK_H
     *   personalInfoHeight = PERSONAL_INFO_BLOCK_H
     */
    private VBox buildHeader(String templateName, EnglishConfig config) {
        // The title shows the template name itself, or nothing when it is null.
        Label title = new Label(templateName == null ? "" : templateName);
        // header 内部 .title { font-size:22px; font-weight:bold; padding:18px 0 0 0; }
        title.setStyle("-fx-font-size: 22px; -fx-font-weight: bold; -fx-padding: 18 0 0 0;");
        title.setMaxWidth(Double.MAX_VALUE);
        title.setAlignment(Pos.TOP_CENTER);

        Node personalInfo = buildPersonalInfoRow(config);

        // flex column gap: 5
        VBox header = new VBox(PAGE_CHILD_SPACING_FIRST, title, personalInfo);
        header.setAlignment(Pos.TOP_CENTER);
        // Pinning min, pref and max to 84 keeps the header from growing with its content; a taller
        // header would overlap the practice area, which is anchored at a fixed 89px.
        double headerH = TITLE_BLOCK_H + PERSONAL_INFO_BLOCK_H + PAGE_CHILD_SPACING_FIRST;
        header.setMinHeight(headerH);
        header.setPrefHeight(headerH);
        header.setMaxHeight(headerH);
        header.setMaxWidth(Double.MAX_VALUE);
        return header;
    }

    /**
     * The AnchorPane is pinned to 595x842 so the anchors in buildFirstPage and buildNextPage
     * resolve against a known height.
     */
    private AnchorPane createA4LayoutRoot() {
        AnchorPane ap = new AnchorPane();
        // 保持 A4 的固定容器尺寸（便于预览缩放 & 打印栅格化）。
        ap.setMinSize(A4_WIDTH, A4_HEIGHT);
        ap.setPrefSize(A4_WIDTH, A4_HEIGHT);
        ap.setMaxSize(A4_WIDTH, A4_HEIGHT);
        return ap;
    }

    private Label buildFooter(int pageNo) {
        // The footer shows the page number; pages are numbered from 1 in renderPages.
        Label footer = new Label("第" + pageNo + "页");
        footer.setId("footer");
        // .footer { padding: 6px; text-align:center; color:#999; font-size:10px; }
        footer.setStyle("-fx-font-size: 10px; -fx-text-fill: #999999;");
        footer.setMaxWidth(Double.MAX_VALUE);
        footer.setAlignment(Pos.CENTER);
        footer.setPadding(new Insets(6, 0, 6, 0));
        // 固定 FOOTER_BLOCK_H，这样 practice 的 bottom anchor 才能对齐 footerTop。
        footer.setMinHeight(FOOTER_BLOCK_H);
        footer.setPrefHeight(FOOTER_BLOCK_H);
        footer.setMaxHeight(FOOTER_BLOCK_H);
        return footer;
    }

    /**
     * .practice-area:
     * - 垂直排列
     * - padding: 首页 20px 20px 20px，其余页 50px 20px 20px
     * - gap: 18px
     */
    private VBox buildPracticeArea(boolean firstPage) {
        // The 18px spacing must match the ROW_GAP used by rowsForContentHeight, or the rows would
        // no longer fit the computed capacity.
        VBox vbox = new VBox(ROW_GAP);
        vbox.setId("practice-area");
        double top = firstPage ? PRACTICE_PADDING_TOP_FIRST : PRACTICE_PADDING_TOP_NEXT;
        double bottom = firstPage ? PRACTICE_PADDING_BOTTOM_FIRST : PRACTICE_PADDING_BOTTOM_NEXT;
        vbox.setPadding(new Insets(top, PRACTICE_PADDING_LEFT_RIGHT, bottom, PRACTICE_PADDING_LEFT_RIGHT));
        return vbox;
    }

    /**
     * Always adds exactly capacity rows, whatever the content size. Rows past the end of
     * contentRows are blank, so every page shows a full grid.
     */
    private void fillPracticeRows(VBox practiceArea, String templateName, EnglishConfig config, List<String> contentRows, int capacity) {
        practiceArea.getChildren().clear();

        // practice-area 可用宽度（像素）：A4 宽 595 - padding-left/right 20*2
        double fullW = A4_WIDTH - PRACTICE_PADDING_LEFT_RIGHT * 2;

        // capacity 表示该页可放置的 row 槽位总数；不足部分用空行补齐。
        for (int i = 0; i < capacity; i++) {
            // A blank string produces a grid-only row, because buildGuidelineRow skips the overlay
            // for blank tokens.
            String token = (i < contentRows.size()) ? contentRows.get(i) : "";
            practiceArea.getChildren().add(buildGuidelineRow(templateName, config, fullW, token));
        }
    }

    /**
     * 计算首页可用于练习区（.practice-area）的高度。
     * 可用高度=（页面固定高度）-（header高度+5）-（footer高度29+5）
     */
    private double drawableHeightFirstPage() {
        // Header 40 + 39 + 5 = 84; add the 5px gap to get 89; the footer reserves 29 + 5 = 34; so
        // 842 - 89 - 34 = 719.
        double headerH = TITLE_BLOCK_H + PERSONAL_INFO_BLOCK_H + PAGE_CHILD_SPACING_FIRST;
        double topReserved = headerH + PAGE_CHILD_SPACING_FIRST;
        double bottomReserved = FOOTER_BLOCK_H + PAGE_CHILD_SPACING_NEXT;
        return A4_HEIGHT - topReserved - bottomReserved;
    }

    private double drawableHeightNextPages() {
        double bottomReserved = FOOTER_BLOCK_H + PAGE_CHILD_SPACING_NEXT;
        // 842 - 34 = 808. There is no header here; the top margin comes from the practice padding
        // instead.
        return A4_HEIGHT - bottomReserved;
    }

    private int rowsForFirstPage() {
        // 719 - 20 - 20 = 679px of row space, which rowsForContentHeight turns into 14 rows.
        double contentH = drawableHeightFirstPage() - PRACTICE_PADDING_TOP_FIRST - PRACTICE_PADDING_BOTTOM_FIRST;
        return Math.max(1, rowsForContentHeight(contentH));
    }

    private int rowsForNextPages() {
        // 808 - 50 - 20 = 738px of row space, which gives 15 rows.
        double contentH = drawableHeightNextPages() - PRACTICE_PADDING_TOP_NEXT - PRACTICE_PADDING_BOTTOM_NEXT;
        return Math.max(1, rowsForContentHeight(contentH));
    }

    /**
     * n rows need n*30 + (n-1)*18 pixels, so n = floor((h + 18) / 48). Example: h = 679 gives
     * 697/48 = 14.52, so 14, and 14*30 + 13*18 = 654 fits.
     */
    private int rowsForContentHeight(double contentH) {
        // Less than one row height returns 0; both callers raise that to 1.
        if (contentH < GRID_ROW_HEIGHT) return 0;
        int rows = (int) Math.floor((contentH + ROW_GAP) / (GRID_ROW_HEIGHT + ROW_GAP));
        // 防御：少数情况下浮点误差可能导致溢出1行
        while (rows > 0 && rows * GRID_ROW_HEIGHT + (rows - 1) * ROW_GAP > contentH) rows--;
        return rows;
    }

    /**
     * Builds one centred row of label-plus-underline fields for each enabled flag, in a fixed
     * order.
     */
    private Node buildPersonalInfoRow(EnglishConfig config) {
        // .personal-info { display:flex; justify-content:center; gap:18px; }
        HBox row = new HBox(18);
        row.setPadding(new Insets(18, 18, 5, 18));
        row.setAlignment(Pos.CENTER);
        row.setMaxWidth(Double.MAX_VALUE);

        // 子项宽度按显示项数均分
        int count = 0;
        if (config.showClassProperty().get()) count++;
        if (config.showNameProperty().get()) count++;
        if (config.showStudentIdProperty().get()) count++;
        if (config.showDateProperty().get()) count++;
        if (config.showScoreProperty().get()) count++;
        // With no fields enabled, the empty row is still returned with its 18px top and 5px bottom
        // padding.
        if (count == 0) return row;

        // itemW splits 529px evenly after the 18px gaps. Example: 5 fields give (529 - 72) / 5 =
        // 91.4px each; 1 field gets all 529px.
        double paperInnerW = 529.0;
        double itemW = (paperInnerW - 18 * (count - 1)) / count;

        // 顺序：班级 / 姓名 / 学号 / 日期 / 得分
        if (config.showClassProperty().get()) row.getChildren().add(styledInfoNode("班级:", itemW));
        if (config.showNameProperty().get()) row.getChildren().add(styledInfoNode("姓名:", itemW));
        if (config.showStudentIdProperty().get()) row.getChildren().add(styledInfoNode("学号:", itemW));
        if (config.showDateProperty().get()) row.getChildren().add(styledInfoNode("日期:", itemW));
        if (config.showScoreProperty().get()) row.getChildren().add(styledInfoNode("得分:", itemW));
        return row;
    }

    /**
     * Each item is a label followed by a 50x16px box whose line is pushed to the bottom edge,
     * forming a fill-in underline.
     */
    private Node styledInfoNode(String prefix, double itemW) {
        // .info-item { gap:6px; font-size:13px; color:#333; }
        // .info-line { height:16px; border-bottom:1px solid #333; }
        HBox h = new HBox(6);
        h.setAlignment(Pos.CENTER_LEFT);
        h.setMinWidth(itemW);
        h.setPrefWidth(itemW);
        h.setMaxWidth(itemW);

        Label l = new Label(prefix);
        l.setStyle("-fx-text-fill: #333333; -fx-font-size: 13px;");

        // info-line: 固定高度 16，底边线 1px #333
        Line line = new Line(0, 0, 50, 0);
        line.setStroke(Color.web("#333333"));
        line.setStrokeWidth(1);
        StackPane linePane = new StackPane(line);
        linePane.setPrefHeight(INFO_LINE_H);
        linePane.setMinHeight(INFO_LINE_H);
        linePane.setMaxHeight(INFO_LINE_H);
        linePane.setMinWidth(50);
        linePane.setPrefWidth(50);
        linePane.setMaxWidth(50);
        // 把下划线压到块底部
        linePane.setAlignment(Pos.BOTTOM_LEFT);

        h.getChildren().addAll(l, linePane);
        return h;
    }

    /**
     * .guideline-row 固定 30 高；
     * 底层画四条横线，有内容时叠加一层文字画布。
     * 简易模式只画第三条线。
     */
    private Pane buildGuidelineRow(String templateName, EnglishConfig config, double fullW, String token) {
        // Rows are fixed at 30px so the VBox spacing and rowsForContentHeight stay in agreement.
        Pane rowPane = new Pane();
        rowPane.setMinHeight(GRID_ROW_HEIGHT);
        rowPane.setPrefHeight(GRID_ROW_HEIGHT);
        rowPane.setMaxHeight(GRID_ROW_HEIGHT);

        // Draw underlying grid lines
        // 画布比行高多 1px，容纳 y=30.5 的最后一条线
        Canvas gridCanvas = new Canvas(fullW, GRID_ROW_HEIGHT + 1);
        // The grid is painted once when the row is created; changing config later does not repaint
        // it, so a new renderPages call is needed.
        drawGridLines(gridCanvas.getGraphicsContext2D(), config, fullW);
        rowPane.getChildren().add(gridCanvas);

        // row overlay (keep canvas crisp)
        if (token != null && !token.isBlank()) {
            Canvas overlay = buildTokenOverlayCanvas(templateName, config, token, fullW);
            // Mouse-transparent so pointer events pass through the text layer to the row below.
            overlay.setMouseTransparent(true);
            rowPane.getChildren().add(overlay);
        }
        return rowPane;
    }

    /**
     * 绘制四道实线横线：
     * 行顶 y=0；四线中心：0.5、10.5、20.5、30.5。
     * 第二条线为主色的半透明版本；第三条线为对比色。
     * 简易模式（SINGLE_LINE）仅画第三条线；THREE_LINES_WITH_DOT 不画第二条线。
     */
    private void drawGridLines(GraphicsContext gc, EnglishConfig config, double fullW) {
        if (gc == null) return;
        gc.clearRect(0, 0, fullW, GRID_ROW_HEIGHT);
        gc.setLineWidth(1);

        final double h = GRID_ROW_HEIGHT; // 本行在 [0, h]
        final double pad = 0.5;             // 落在整像素中心，防模糊
        // q = 10 puts the line centres at 0.5, 10.5, 20.5 and 30.5.
        final double q = h / 3.0;           // 行高 30 时 q=10

        Color main;
        Color third;

        if (config.getLineColor() == EnglishConfig.LineColor.GREEN) {
            // 绿色模式: 一二四绿, 三红
            main = Color.web("#22B14C");
            third = Color.web("#ED1C24");
        } else if (config.getLineColor() == EnglishConfig.LineColor.RED) {
            // 红色模式: 一二四红, 三绿
            main = Color.web("#ED1C24");
            third = Color.web("#22B14C");
        } else {
            // 其他颜色: 一二四按选择, 三固定红
            main = getSingleLineColor(config);
            third = Color.web("#ED1C24");
        }

        Color line1 = main;
        // deriveColor multiplies opacity by 0.55, so the second line is drawn at 55% of the main
        // colour's opacity.
        Color line2 = main.deriveColor(0, 1, 1, 0.55);
        Color line3 = third;
        Color line4 = main;

        boolean show1 = true;
        boolean show2 = true;
        boolean show3 = true;
        boolean show4 = true;

        EnglishConfig.GridStyle style = config.getGridStyle();
        
        if (style == EnglishConfig.GridStyle.SINGLE_LINE) {
            show1 = false;
            show2 = false;
            show4 = false;
            // 简易模式仅第三条线，使用所选颜色
            line3 = getSingleLineColor(config);
        } else if (style == EnglishConfig.GridStyle.THREE_LINES_WITH_DOT) {
            // 三线模式不显示第二条线
            show2 = false;
        }

        if (show1) {
            gc.setStroke(line1);
            gc.strokeLine(0, 0 + pad, fullW, 0 + pad);
        }
        if (show2) {
            gc.setStroke(line2);
            gc.strokeLine(0, q + pad, fullW, q + pad);
        }
        if (show3) {
            gc.setStroke(line3);
            gc.strokeLine(0, 2.0 * q + pad, fullW, 2.0 * q + pad);
        }
        if (show4) {
            gc.setStroke(line4);
            gc.strokeLine(0, h + pad, fullW, h + pad);
        }
    }
    
    // 获取单一线条颜色
    private Color getSingleLineColor(EnglishConfig config) {
        // The switch expression has a case for each LineColor value, so every enum value maps to a
        // colour.
        return switch (config.getLineColor()) {
            case GREEN -> Color.web("#22B14C");
            case RED -> Color.web("#ED1C24");
            case BLUE -> Color.web("#00A2E8");
            case BLACK -> Color.web("#333333");
        };
    }

    /**
     * The overlay is 40px tall, 10px more than the row, so glyphs below the baseline can extend
     * into the 18px gap; JavaFX Pane does not clip its children by default.
     */
    private Canvas buildTokenOverlayCanvas(String templateName, EnglishConfig config, String token, double fullW) {
        double h = GRID_ROW_HEIGHT + 10; 
        Canvas canvas = new Canvas(fullW, h);
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.setFont(resolveTokenFont(config));

        // Article rows are drawn as a single copy of the text, never repeated, and are decoded
        // with the article format rather than the token format.
        if (templateName != null && templateName.contains("英语文章")) {
            ArticleRow ar = decodeArticleRow(token);
            // x is 6px, or 56px for the first visual line of a paragraph.
            double x = TOKEN_LEFT_MARGIN + (ar.indent() ? ARTICLE_INDENT_PX : 0.0);
            
            // 英语文章：描摹模式用半透明文字，否则用不透明文字
            boolean isTrace = config.getArticlePracticeType() == EnglishConfig.ArticlePracticeType.TRACE;
            if (isTrace) {
                // Opacity is a percentage clamped to [0, 1]. Example: 30 gives 0.3 and 150 gives
                // 1.0.
                double traceAlpha = Math.max(0.0, Math.min(1.0, config.getTraceOpacity() / 100.0));
                gc.setGlobalAlpha(traceAlpha);
                gc.setFill(Color.BLACK);
                gc.fillText(ar.text(), x, TOKEN_BASELINE_Y); // 描摹模式
            } else {
                gc.setGlobalAlpha(1.0);
                gc.setFill(Color.BLACK);
                gc.fillText(ar.text(), x, TOKEN_BASELINE_Y); // 常规
            }
            // Resets alpha so later drawing on this context starts opaque.
            gc.setGlobalAlpha(1.0);
            return canvas;
        }

        EncodedTokenRow decoded = decodeTokenRow(token);
        // Width is estimated, not measured: 13.2px per character with an 18px minimum. Example:
        // "cat" is 39.6px and "a" is 18px.
        double approxTokenW = Math.max(18, decoded.token.length() * (TOKEN_FONT_SIZE * 0.55));

        boolean isWordWorkbook = (templateName != null && templateName.contains("英语单词"));
        boolean isPhoneticWorkbook = (templateName != null && templateName.contains("音标"));
        boolean useRepeatMode = isWordWorkbook || isPhoneticWorkbook;
        boolean isArticleWorkbook = (templateName != null && templateName.contains("英语文章"));

        // Trace is on unless the mode is NONE; the article check below is unreachable in practice,
        // because article templates already returned above.
        boolean drawTrace = (config.getTraceMode() != EnglishConfig.TraceMode.NONE);
        if (isArticleWorkbook) {
            if (config.getArticlePracticeType() == EnglishConfig.ArticlePracticeType.COPY) drawTrace = false;
        }

        double traceAlpha = Math.max(0.0, Math.min(1.0, config.getTraceOpacity() / 100.0));
        double x = TOKEN_LEFT_MARGIN;

        // 示范字（续行不显示）
        if (decoded.showSample) {
            gc.setGlobalAlpha(1.0);
            gc.setFill(Color.BLACK);
            gc.fillText(decoded.token, x, TOKEN_BASELINE_Y);
            // For "cat", the first trace copy then starts at 6 + 39.6 + 15 = 60.6.
            x += approxTokenW + TOKEN_REPEAT_GAP;
        }

        // With tracing off, only the sample is drawn; for word and phonetic templates a diagnostic
        // line is written to standard output first.
        if (!drawTrace) {
            if (isWordWorkbook || isPhoneticWorkbook) {
                System.out.println("[TRACE DBG] template=" + templateName + " token='" + decoded.token
                        + "' drawTrace=false traceMode=" + config.getTraceMode() + " traceOpacity="
                        + config.getTraceOpacity() + " traceCount=" + config.getTraceCount());
            }
            gc.setGlobalAlpha(1.0);
            return canvas;
        }

        // Counts the copies whose estimated right edge stays left of 555px. For "cat" starting at
        // 60.6, that is 9 (the ninth ends at 537, a tenth would end at 591.6).
        int maxTracePerRow = 0;
        double tmpX = x;
        while (tmpX + approxTokenW < fullW) {
            maxTracePerRow++;
            tmpX += approxTokenW + TOKEN_REPEAT_GAP;
        }

        gc.setGlobalAlpha(traceAlpha);
        gc.setFill(Color.BLACK);

        int traceToDraw;
        // Repeat mode draws the row's own count, capped at what fits; splitTraceCountByRowCapacity
        // produces counts within the same limit.
        if (useRepeatMode) {
            traceToDraw = Math.max(0, decoded.traceCount);
            traceToDraw = Math.min(traceToDraw, maxTracePerRow);
        } else {
            // Other templates fill the row; HALF uses integer division, so 9 slots give 4 copies.
            boolean half = config.getTraceMode() == EnglishConfig.TraceMode.HALF;
            traceToDraw = half ? (maxTracePerRow / 2) : maxTracePerRow;
        }

        if (isWordWorkbook || isPhoneticWorkbook) {
            System.out.println("[TRACE DBG] template=" + templateName + " token='" + decoded.token + "' showSample="
                    + decoded.showSample + " rowTraceCount=" + decoded.traceCount + " traceMode="
                    + config.getTraceMode() + " traceOpacity=" + config.getTraceOpacity() + " computedAlpha="
                    + traceAlpha + " maxTracePerRow=" + maxTracePerRow + " traceToDraw=" + traceToDraw);
        }

        // Every copy uses the alpha set above, so the copies are drawn fainter than the opaque
        // sample whenever opacity is below 100.
        for (int i = 0; i < traceToDraw; i++) {
            gc.fillText(decoded.token, x, TOKEN_BASELINE_Y);
            x += approxTokenW + TOKEN_REPEAT_GAP;
        }

        gc.setGlobalAlpha(1.0);
        return canvas;
    }

    /**
     * Returns encoded article rows, one per wrapped visual line, plus "" for each blank source
     * line; null or empty input yields no rows.
     */
    private List<String> layoutArticle(EnglishConfig config, String input) {
        if (input == null) return List.of();
        
        // CRLF and lone CR both become LF before splitting, so mixed line endings give the same
        // paragraphs.
        String normalized = input.replace("\r\n", "\n").replace('\r', '\n');
        if (normalized.isEmpty()) return List.of();

        // A4 宽度：595；行可用宽度：与 guideline-row 相同（px）
        double fullW = A4_WIDTH - PRACTICE_PADDING_LEFT_RIGHT * 2;
        // 555 - 2*6 = 543px usable per line.
        double availableW = Math.max(0, fullW - TOKEN_LEFT_MARGIN * 2);

        // 使用当前字体测量真实渲染宽度，确保行宽与“实际绘制不超出 A4”保持一致
        Font font = resolveTokenFont(config);

        List<String> out = new ArrayList<>();
        // 文章中包含的空白行也要保留（split limit -1 保留空行）
        String[] paragraphs = normalized.split("\\n", -1);
        for (String rawLine : paragraphs) {
            if (rawLine.isEmpty()) {
                out.add("");
                continue;
            }

            // 对段落行做换行与空白压缩；段首首行缩进
            String line = rawLine.stripTrailing();
            // Whitespace-only lines are blank here and become empty after the trim below, so every
            // line that reaches wrapping has applyIndent true.
            boolean applyIndent = !line.isBlank();
            // Runs of any whitespace, including tabs, collapse to one space, so wrapLineByWidth
            // can split on single spaces.
            line = line.replaceAll("\\s+", " ").trim();
            if (line.isEmpty()) {
                out.add("");
                continue;
            }

            // 段落首行应用缩进时，缩进也占用可用宽度
            double lineMaxW = applyIndent ? Math.max(0, availableW - ARTICLE_INDENT_PX) : availableW;
            List<String> wrapped = wrapLineByWidth(line, lineMaxW, font);
            for (int i = 0; i < wrapped.size(); i++) {
                boolean isFirstVisualLine = (i == 0);
                // Only the first visual line of a paragraph carries the indent flag, so
                // continuation lines start at the plain 6px margin.
                out.add(encodeArticleRow(wrapped.get(i), applyIndent && isFirstVisualLine));
            }
        }

        return out;
    }

    /**
     * 按可用宽度对一行进行换行：
     * - 词间用单个空格拼接
     * - 换行点处的分隔空格不会带进下一行行首
     */
    private List<String> wrapLineByWidth(String text, double maxWidthPx, Font font) {
        // Greedy wrapping: words are added while the joined candidate fits, and the line is
        // flushed when the next word would overflow.
        if (text == null) return List.of();
        String s = text.trim();
        if (s.isEmpty()) return List.of("");

        List<String> lines = new ArrayList<>();
        String[] words = s.split(" ");
        StringBuilder current = new StringBuilder();

        for (String w : words) {
            if (w == null || w.isEmpty()) continue;
            String candidate = current.isEmpty() ? w : (current + " " + w);
            // The first word on a line is always accepted, so a single word wider than maxWidthPx
            // sits alone on its line and is not broken.
            if (current.isEmpty()) {
                current.append(w);
                continue;
            }
            if (textWidth(candidate, font) <= maxWidthPx) {
                current.append(' ').append(w);
            } else {
                lines.add(current.toString());
                current.setLength(0);
                current.append(w);
            }
        }
        // Flushes the last partial line; when no words were added, the result is empty.
        if (!current.isEmpty()) lines.add(current.toString());
        return lines;
    }

    /**
     * Measures by laying out a throwaway Text node in the given font; a null font leaves the Text
     * default font.
     */
    private double textWidth(String text, Font font) {
        if (text == null || text.isEmpty()) return 0;
        Text t = new Text(text);
        if (font != null) t.setFont(font);
        return t.getLayoutBounds().getWidth();
    }

    private List<String> parseTokens(String templateName, String content) {
        if (content == null) return List.of();
        String trimmed = content.trim();
        if (trimmed.isEmpty()) return List.of();

        boolean isWordWorkbook = templateName != null && templateName.contains("英语单词");
        boolean isArticleWorkbook = templateName != null && templateName.contains("英语文章");
        if (isArticleWorkbook) {
            // 英语文章：统一换行符后整篇作为一个 token
            String normalized = content.replace("\r\n", "\n").replace('\r', '\n');
            // Article content comes back as a single untrimmed token with normalised newlines.
            return List.of(normalized);
        }

        if (isWordWorkbook) {
            // 英语单词：用 ，或 , 切分；每个 token=一个英语单词（可能包含多个由空格隔开的词）
            String normalized = trimmed.replace('\r', ' ').replace('\n', ' ');
            return Arrays.stream(normalized.split("[，,]+"))
                    .map(String::trim)
                    .filter(s -> !s.isBlank())
                    .toList();
        }

        // Any other template splits on whitespace, so each word is its own token.
        return Arrays.stream(trimmed.split("\\s+"))
                .map(String::trim)
                .filter(s -> !s.isBlank())
                .toList();
    }

    private record ArticleRow(String text, boolean indent) {}

    /**
     * 编码英语文章内部 row：ARTICLE + 缩进标记 + 文本
     * - 段落首行传 indent=true
     */
    private String encodeArticleRow(String text, boolean indent) {
        // Produces "ARTICLE|||1|||text" for an indented line and "ARTICLE|||0|||text" otherwise;
        // null text is encoded as empty.
        return "ARTICLE" + ARTICLE_ROW_SEP + (indent ? "1" : "0") + ARTICLE_ROW_SEP + (text == null ? "" : text);
    }

    private ArticleRow decodeArticleRow(String encoded) {
        if (encoded == null || encoded.isEmpty()) return new ArticleRow("", false);
        // Strings without the prefix are treated as plain, unindented text.
        if (!encoded.startsWith("ARTICLE" + ARTICLE_ROW_SEP)) return new ArticleRow(encoded, false);

        // The limit of 3 keeps any "|||" inside the text as part of parts[2].
        String[] parts = encoded.split("\\Q" + ARTICLE_ROW_SEP + "\\E", 3);
        if (parts.length == 3) {
            boolean indent = "1".equals(parts[1]);
            return new ArticleRow(parts[2], indent);
        }
        return new ArticleRow(encoded, false);
    }

    // ===== 英语单词/音标：row 编码（token + sampleFlag + traceCount） =====
    private record EncodedTokenRow(String token, boolean showSample, int traceCount) {}

    private String encodeTokenRow(String token, boolean showSample, int traceCount) {
        // Produces, for example, "cat|||1|||9"; decodeTokenRow reverses it, and any string without
        // exactly three parts falls back to showing the sample.
        return token + "|||" + (showSample ? "1" : "0") + "|||" + traceCount;
    }

    private EncodedTokenRow decodeTokenRow(String encoded) {
        if (encoded == null || encoded.isEmpty()) return new EncodedTokenRow("", false, 0);
        String[] parts = encoded.split("\\|\\|\\|");
        if (parts.length == 3) {
            String token = parts[0];
            boolean showSample = "1".equals(parts[1]);
            int traceCount = 0;
            try {
                traceCount = Integer.parseInt(parts[2]);
            } catch (NumberFormatException ignored) {
                traceCount = 0;
            }
            return new EncodedTokenRow(token, showSample, traceCount);
        }
        // 兜底：非编码格式按“显示示范字”处理
        return new EncodedTokenRow(encoded, true, 0);
    }

    /**
     * Splits a token's total trace count into per-row counts. The first row leaves room for the
     * sample, and later rows use the full width with the same estimate as buildTokenOverlayCanvas.
     */
    private List<Integer> splitTraceCountByRowCapacity(String templateName, EnglishConfig config, String token, int totalTraceCount) {
        List<Integer> parts = new ArrayList<>();
        // A non-positive total still yields one row, which carries the sample.
        if (totalTraceCount <= 0) {
            parts.add(0);
            return parts;
        }

        // 与 buildTokenOverlayCanvas 的布局逻辑保持一致
        double fullW = A4_WIDTH - PRACTICE_PADDING_LEFT_RIGHT * 2;
        double approxTokenW = Math.max(18, token.length() * (TOKEN_FONT_SIZE * 0.55));

        // For "cat": 6 + 39.6 + 15 = 60.6px, where the first trace copy starts.
        double xWithSample = TOKEN_LEFT_MARGIN + approxTokenW + TOKEN_REPEAT_GAP;
        int firstRowCapacity = 0;
        double tmpX = xWithSample;
        // For "cat" this gives 9, the same as maxTracePerRow in the overlay.
        while (tmpX + approxTokenW < fullW) {
            firstRowCapacity++;
            tmpX += approxTokenW + TOKEN_REPEAT_GAP;
        }

        int nextRowCapacity = 0;
        tmpX = TOKEN_LEFT_MARGIN;
        // Continuation rows start at 6px; for "cat" they fit 10 copies.
        while (tmpX + approxTokenW < fullW) {
            nextRowCapacity++;
            tmpX += approxTokenW + TOKEN_REPEAT_GAP;
        }

        int remaining = totalTraceCount;
        int take = Math.min(remaining, firstRowCapacity);
        parts.add(take);
        remaining -= take;

        // Example: a total of 25 for "cat" gives 9 + 10 + 6.
        if (nextRowCapacity > 0) {
            while (remaining > 0) {
                take = Math.min(remaining, nextRowCapacity);
                parts.add(take);
                remaining -= take;
            }
        } else if (remaining > 0) {
            // 续行容量为 0 时只补一个空占位行，避免死循环
            while (remaining > 0) {
                parts.add(0);
                remaining = 0;
            }
        }
        
        // Every path above has already added at least one entry, so the list is never empty on
        // return.
        if (parts.isEmpty()) parts.add(0);
        return parts;
    }

    /**
     * The outer paper node is pinned to 595x842 and carries the "a4-paper" style class; each page
     * holds exactly one layout root.
     */
    private VBox createA4Paper() {
        VBox paper = new VBox();
        paper.getStyleClass().add("a4-paper");
        // 固定为 A4 尺寸（像素）
        paper.setMinWidth(A4_WIDTH);
        paper.setPrefWidth(A4_WIDTH);
        paper.setMaxWidth(A4_WIDTH);
        
        paper.setMinHeight(A4_HEIGHT);
        paper.setPrefHeight(A4_HEIGHT);
        paper.setMaxHeight(A4_HEIGHT);
        return paper;
    }
}
