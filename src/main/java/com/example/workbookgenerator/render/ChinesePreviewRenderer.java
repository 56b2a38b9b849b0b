/*
 * Builds fixed-size A4 JavaFX pages of Chinese character practice grids from a ChineseTemplate and
 * a ChineseConfig. renderPages stores the template and config in fields and measures how many grid
 * rows fit on a first page and on later pages. It measures by building an empty practice area and
 * reading the row count that area leaves in its userData. It then cuts the content into page
 * slices in one of three ways: one row per stroke-order token, one row per character-and-round
 * token in progressive mode, or whole characters plus blank rows otherwise. Each page stacks an
 * optional title and info row, a practice area (a grid canvas under layered glyph, pinyin and hint
 * panes) and a footer. Glyphs come from per-character SVG stroke files on the classpath, cached
 * statically, and pinyin comes from pinyin4j unless the config holds an override for that content
 * position.
 */
package com.example.workbookgenerator.render;

import com.example.workbookgenerator.view.config.ChineseConfig;
import com.example.workbookgenerator.view.config.ChineseTemplate;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.FillRule;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * renderPages writes currentTemplate, chineseConfig and pageContentOffset, and the page and glyph
 * builders read them back, so renders on one instance must not interleave. Pinyin menu clicks on
 * already shown pages read the chineseConfig field when clicked, so they write into the config of
 * the latest renderPages call.
 */
public class ChinesePreviewRenderer {

    /**
     * Every call prints to standard output with a class prefix; stroke loading and glyph placement
     * call it per character, so one render prints many lines.
     */
    private static void dbg(String msg) {
        System.out.println("[ChinesePreviewRenderer] " + msg);
    }

    /**
     * A4 page size in points at 72 per inch. Subtracting the 20-point left and right padding gives
     * the 555-point grid width that every column count below divides by the cell size.
     */
    private static final int A4_WIDTH = 595;
    private static final int A4_HEIGHT = 842;
    /**
     * Length of the blank fill-in line after each personal-info label, and the height of the pane
     * holding it; the line is bottom-aligned in that pane so it sits level with the label's lower
     * edge.
     */
    private static final double INFO_LINE_W = 48;
    private static final double INFO_LINE_H = 16;

    // === 笔顺字典（本地 hanzi-writer-data 资源）===
    private static final String HANZI_DATA_BASE = "/hanzi-writer-data-master/data/";
    /**
     * Side of the square coordinate box the stroke paths are drawn in; drawStrokes divides the
     * padded cell by it to get the path scale.
     */
    private static final double HANZI_VIEWBOX_SIZE = 1024.0;
    /**
     * Stroke paths per character, shared by all instances and threads. A character whose file is
     * missing or unreadable is stored as an empty list, so its lookup is not retried.
     */
    private static final ConcurrentHashMap<String, List<String>> STROKE_CACHE = new ConcurrentHashMap<>();

    private static final double GRID_SAFE_PAD = 0.5;

    private final PaginationCalculator paginationCalculator;

    /**
     * Config and template of the current renderPages call. Glyph builders read font face and size
     * level from this config rather than from the per-page copies, and pinyin lookups and menu
     * choices use its override map, keyed by position in the whole content.
     */
    private ChineseConfig chineseConfig;
    private ChineseTemplate currentTemplate;
    /** Position in the whole content of the first character on the page being built. */
    private int pageContentOffset;

    /**
     * One output format shared by toPinyin and allPinyins, so the label text and the menu entries
     * for a reading are spelled the same way.
     */
    private static final HanyuPinyinOutputFormat PINYIN_FMT;

    static {
        // Lowercase readings with tone marks on the vowel and ü as its own Unicode letter;
        // pinyin4j only accepts tone marks together with the Unicode ü setting, so these two lines
        // go together.
        HanyuPinyinOutputFormat f = new HanyuPinyinOutputFormat();
        f.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        f.setToneType(HanyuPinyinToneType.WITH_TONE_MARK);
        f.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
        PINYIN_FMT = f;
    }

    public ChinesePreviewRenderer(PaginationCalculator paginationCalculator) {
        this.paginationCalculator = paginationCalculator;
    }

    /**
     * Returns one VBox per page, never an empty list. The fields are set first because every
     * builder below reads them, and pageContentOffset is reset so pinyin override keys start at
     * the first character. Progressive and stroke-order templates branch off to their own token
     * slicers; all other cases slice whole characters with blank rows between them.
     */
    public List<VBox> renderPages(ChineseTemplate template, ChineseConfig config) {
        this.currentTemplate = template;
        this.chineseConfig = config;
        this.pageContentOffset = 0;
        // Content may be null at either level; normalizeContent turns null into an empty string,
        // so null, empty and whitespace-only content all lead to the single blank-grid page below.
        String content = config == null || config.contentProperty() == null ? null : config.contentProperty().get();
        dbg("renderPages: template=" + (template == null ? "null" : template.name())
                + ", fontFace=" + (config == null || config.fontFaceProperty() == null || config.fontFaceProperty().get() == null ? "null" : config.fontFaceProperty().get().name())
                + ", contentLen=" + (content == null ? 0 : content.length())
                + ", contentPreview='" + (content == null ? "" : (content.length() <= 20 ? content : content.substring(0, 20))) + "'");

        // Trimmed content split into one entry per non-whitespace char; positions in this list are
        // the content indexes used as pinyin override keys throughout the class.
        List<String> chars = splitToChars(normalizeContent(content));
        if (config == null) {
            // Without a config a single page is built from a default ChineseConfig; chineseConfig
            // stays null, so the glyph builders fall back to the stroke-data face at size level 3.
            return List.of(buildSinglePage(template, new ChineseConfig(), 1, 1, 0));
        }

        // Capacity differs by page: the first page loses height to the title and info row, later
        // pages add 40 points of top spacing. Both counts come from an actual empty practice area,
        // so pagination agrees with what buildPracticeArea will draw.
        int rowsFirstPage = measureRowsPerPageFromRenderedGrid(template, config, true);
        int rowsNextPage = measureRowsPerPageFromRenderedGrid(template, config, false);

        // Guards the slicers against a zero capacity, which would let a page take no content and
        // stop the loops from advancing.
        final int rowsFirst = rowsFirstPage <= 0 ? 1 : rowsFirstPage;
        final int rowsNext = rowsNextPage <= 0 ? 1 : rowsNextPage;

        List<VBox> pages = new ArrayList<>();

        // No characters still produces one page with the title, info row and a full empty grid.
        if (chars.isEmpty()) {
            pages.add(buildSinglePage(template, config, 1, 1, 0));
            return pages;
        }

        // Blank rows inserted after each character except the last; a negative setting counts as
        // zero.
        int blankLines = config.blankLinesProperty() == null ? 0 : Math.max(0, config.blankLinesProperty().get());

        // 检查是否启用渐进式多轮
        boolean progressive = config.progressiveTrainingProperty() != null 
                && config.progressiveTrainingProperty().get();
        
        // Progressive mode builds its own four-round tokens, one row each, and does not use
        // blankLines.
        if (progressive && template != ChineseTemplate.STROKE_ORDER) {
            // 渐进式多轮只适用于汉字，不适用于笔顺
            return renderProgressivePages(template, config, chars, rowsFirst, rowsNext);
        }

        // === 笔顺：每个字按步骤切成若干行 token 再分页 ===
        if (template == ChineseTemplate.STROKE_ORDER) {
            // Column count mirrors buildPracticeArea: 555 points divided by the requested cell,
            // rounded down, at least two. Column 0 holds the model character, so each row carries
            // cols - 1 stroke steps. Example: the default 50-point cell gives 11 columns and 10
            // steps per row; the 68-point cell gives 8 columns and 7 steps.
            double requestedCell = cellPx(config.widthProperty().get());
            double areaW = A4_WIDTH - 20 - 20;
            int cols = Math.max(2, (int) Math.floor(areaW / requestedCell));
            int perRow = Math.max(1, cols - 1);

            // tokens：每个字展开为“格子=步骤滑窗”
            List<StrokeToken> tokens = new ArrayList<>();
            // Each token is one grid row. A 23-stroke character at 10 steps per row becomes three
            // tokens starting at steps 0, 10 and 20, with counts 10, 10 and 3.
            for (int ci = 0; ci < chars.size(); ci++) {
                String ch = chars.get(ci);
                if (ch == null || ch.isEmpty()) continue;

                List<String> strokes = loadStrokes(ch);
                int steps = strokes == null ? 0 : strokes.size();
                // Math.max(1, steps) makes a character without stroke data still yield one token,
                // so it keeps a row; the break ends the loop after that single pass.
                for (int stepStart = 0; stepStart < Math.max(1, steps); stepStart += perRow) {
                    int count = Math.min(perRow, Math.max(1, steps) - stepStart);
                    tokens.add(new StrokeToken(ch, stepStart, count));
                    if (steps <= 0) break;
                }

                // 字间空格：插入空 token
                if (ci != chars.size() - 1) {
                    // Blank tokens go only between characters, never after the last one, so the
                    // last page does not end with padding rows.
                    for (int b = 0; b < blankLines; b++) {
                        tokens.add(new StrokeToken("", 0, 0));
                    }
                }
            }

            // 用 rowsFirst/rowsNext 切分 tokens
            List<StrokePageSlice> slices = new ArrayList<>();
            // Greedy fill: each page takes up to its row capacity in tokens, blank tokens
            // included, with the first page using the first-page capacity. Example: 25 tokens with
            // capacities 10 and 11 give slices 0–10, 10–21 and 21–25.
            int ti = 0;
            int pageNoSim = 1;
            int leadingBlankRows = 0;
            while (ti < tokens.size()) {
                int rowsCap = (pageNoSim == 1) ? rowsFirst : rowsNext;
                rowsCap = Math.max(1, rowsCap);
                int thisPageLeading = leadingBlankRows;
                int rowsLeft = rowsCap - thisPageLeading;
                if (rowsLeft < 0) {
                    leadingBlankRows = -rowsLeft;
                    pageNoSim++;
                    continue;
                }

                int startToken = ti;
                int take = Math.min(rowsLeft, tokens.size() - ti);
                ti += take;
                int endToken = ti;
                slices.add(new StrokePageSlice(startToken, endToken, thisPageLeading));
                leadingBlankRows = 0;
                pageNoSim++;
            }

            int totalPages = Math.max(1, slices.size());
            for (int p = 0; p < slices.size(); p++) {
                StrokePageSlice s = slices.get(p);
                List<StrokeToken> pageTokens = tokens.subList(s.startToken, s.endToken);
                // Each slice passes a subList view of the shared token list; the page builder
                // draws its tokens one per row after the slice's leading blank rows.
                pages.add(buildStrokePage(config, pageTokens, p + 1, totalPages, s.leadingBlankRows, perRow));
            }

            if (pages.isEmpty()) {
                pages.add(buildSinglePage(template, config, 1, 1, 0));
            }
            return pages;
        }

        // Regular slicing counts rows per character: rowsPerChar (one here, because stroke order
        // returned above) plus blankLines after it, except after the last character.
        List<PageSlice> slices = new ArrayList<>();
        int i = 0;
        int pageNoSim = 1;
        int leadingBlankRows = 0;
        while (i < chars.size()) {
            int rowsCap = (pageNoSim == 1) ? rowsFirst : rowsNext;
            rowsCap = Math.max(1, rowsCap);
            int thisPageLeading = leadingBlankRows;
            int rowsLeft = rowsCap - thisPageLeading;
            // When the carried blank rows exceed a whole page, no slice is made for that simulated
            // page; those rows are dropped and only the excess carries on, counted against the
            // next page's capacity.
            if (rowsLeft < 0) {
                // 上一页末尾的空行溢到这一页
                leadingBlankRows = -rowsLeft;
                pageNoSim++;
                continue;
            }

            int start = i;
            // Example with 10 rows and 2 blank lines: three characters take 3 rows each, leaving
            // 1; the fourth needs 3, so only the character itself fits, and its 2 blank rows carry
            // to the next page as leading rows.
            while (i < chars.size()) {
                String ch = chars.get(i);
                int rowsPerChar = rowsPerChar(template, config, ch);
                rowsPerChar = Math.max(1, rowsPerChar);
                int afterBlank = (i == chars.size() - 1) ? 0 : blankLines;
                int need = rowsPerChar + afterBlank;

                if (rowsLeft >= need) {
                    rowsLeft -= rowsPerChar;
                    i++;
                    if (afterBlank > 0) {
                        rowsLeft -= afterBlank;
                    }
                    leadingBlankRows = 0;
                    continue;
                }

                // 放不下完整“字+空格”，尝试只放字本身（让空格作为下一页开头空行）
                if (rowsLeft >= rowsPerChar) {
                    rowsLeft -= rowsPerChar;
                    i++;
                    // Rows still free on this page after the character count toward its blank gap,
                    // and only the shortfall moves on. Because the full need did not fit, the
                    // shortfall is at least one row.
                    int remainBlank = Math.max(0, afterBlank - rowsLeft);
                    leadingBlankRows = remainBlank;
                    rowsLeft = 0;
                }
                break;
            }

            int end = i;
            // Takes one character even when none fit, so slicing always advances; the blank rows
            // carried for it are cleared.
            if (end == start) {
                end = Math.min(chars.size(), start + 1);
                i = end;
                leadingBlankRows = 0;
            }

            slices.add(new PageSlice(start, end, thisPageLeading));
            pageNoSim++;
        }

        int totalPages = Math.max(1, slices.size());
        for (int p = 0; p < slices.size(); p++) {
            PageSlice s = slices.get(p);
            List<String> pageChars = chars.subList(s.start, s.end);

            // Each page renders from a config copy holding only its own characters, while
            // pageContentOffset records where they start in the full list. buildPracticeArea adds
            // its local position to this offset for pinyin override keys, so the offset has to be
            // set before each build.
            ChineseConfig pageConfig = config.copy();
            pageConfig.contentProperty().set(String.join("", pageChars));
            pageContentOffset = s.start;

            pages.add(buildSinglePage(template, pageConfig, p + 1, totalPages, s.leadingBlankRows));
        }

        if (pages.isEmpty()) {
            pages.add(buildSinglePage(template, config, 1, 1, 0));
        }
        return pages;
    }

    /**
     * 渐进式多轮：每个汉字按顺序四轮完成（每行首格均为完整范字）
     * 第一轮：全灰描红
     * 第二轮：半透明描红
     * 第三轮：前两笔描红
     * 第四轮：描红格完全空白
     */
    private List<VBox> renderProgressivePages(ChineseTemplate template, ChineseConfig config, List<String> chars, int rowsFirst, int rowsNext) {
        // rowsFirst and rowsNext were measured for this template in renderPages; each token here
        // fills exactly one of those rows.
        List<VBox> pages = new ArrayList<>();

        if (chars.isEmpty()) {
            pages.add(buildSinglePage(template, config, 1, 1, 0));
            return pages;
        }

        // 构建 tokens：按轮次组织
        // 每轮包含所有字符，一轮结束后再开始下一轮
        List<ProgressiveCharToken> tokens = new ArrayList<>();
        // 第一轮：所有字符全灰描红
        for (int ci = 0; ci < chars.size(); ci++) {
            String ch = chars.get(ci);
            if (ch == null || ch.isEmpty()) continue;
            // ci is the character's position in the full list; it is kept as contentIndex so all
            // four rounds of a character read and write the same pinyin override.
            tokens.add(new ProgressiveCharToken(ch, 0, ci));
        }
        // 第二轮：所有字符半透明描红
        for (int ci = 0; ci < chars.size(); ci++) {
            String ch = chars.get(ci);
            if (ch == null || ch.isEmpty()) continue;
            tokens.add(new ProgressiveCharToken(ch, 1, ci));
        }
        // 第三轮：所有字符前两笔描红
        for (int ci = 0; ci < chars.size(); ci++) {
            String ch = chars.get(ci);
            if (ch == null || ch.isEmpty()) continue;
            tokens.add(new ProgressiveCharToken(ch, 2, ci));
        }
        // 第四轮：所有字符的描红格完全空白
        for (int ci = 0; ci < chars.size(); ci++) {
            String ch = chars.get(ci);
            if (ch == null || ch.isEmpty()) continue;
            tokens.add(new ProgressiveCharToken(ch, 3, ci));
        }

        // 切分 tokens 到页面
        List<ProgressivePageSlice> slices = new ArrayList<>();
        // Tokens are round-major, so pages follow the rounds. Example: 3 characters give 12
        // tokens; with 9 first-page rows, page one holds tokens 0–8 (rounds one to three) and page
        // two tokens 9–11 (round four).
        int ti = 0;
        int pageNoSim = 1;
        int leadingBlankRows = 0;

        while (ti < tokens.size()) {
            int rowsCap = (pageNoSim == 1) ? rowsFirst : rowsNext;
            rowsCap = Math.max(1, rowsCap);
            int thisPageLeading = leadingBlankRows;
            int rowsLeft = rowsCap - thisPageLeading;
            if (rowsLeft < 0) {
                leadingBlankRows = -rowsLeft;
                pageNoSim++;
                continue;
            }

            int startToken = ti;
            int take = Math.min(rowsLeft, tokens.size() - ti);
            ti += take;
            int endToken = ti;
            slices.add(new ProgressivePageSlice(startToken, endToken, thisPageLeading));
            leadingBlankRows = 0;
            pageNoSim++;
        }

        // 构建页面
        int totalPages = Math.max(1, slices.size());
        for (int p = 0; p < slices.size(); p++) {
            ProgressivePageSlice s = slices.get(p);
            List<ProgressiveCharToken> pageTokens = tokens.subList(s.startToken, s.endToken);
            pages.add(buildProgressivePage(template, config, pageTokens, p + 1, totalPages, s.leadingBlankRows));
        }

        if (pages.isEmpty()) {
            pages.add(buildSinglePage(template, config, 1, 1, 0));
        }
        return pages;
    }

    /**
     * 构建渐进式多轮页面
     */
    private VBox buildProgressivePage(ChineseTemplate template, ChineseConfig config, List<ProgressiveCharToken> pageTokens, int pageNo, int totalPages, int leadingBlankRows) {
        // Same frame as buildSinglePage: title and info row on the first page only, a practice
        // area that grows to fill the height, and a footer.
        VBox paper = createA4Paper();
        paper.setSpacing(5);
        paper.setAlignment(Pos.TOP_CENTER);

        boolean firstPage = pageNo <= 1;

        if (firstPage) {
            // The first-page title adds a progressive-training suffix to the template name.
            Label title = new Label(template.displayName() + " - 渐进训练");
            title.setStyle("-fx-font-size: 22px; -fx-font-weight: bold; -fx-padding: 18 0 0 0;");
            title.setMaxWidth(Double.MAX_VALUE);
            title.setAlignment(Pos.TOP_CENTER);
            paper.getChildren().add(title);

            Node personalInfo = buildPersonalInfoRow(config);
            paper.getChildren().add(personalInfo);
        }

        // 创建空白练习区域（先不添加内容）
        ChineseConfig pageConfig = config.copy();
        // The grid is built from a copy with progressive mode off and no content, so
        // buildPracticeArea draws only empty cells and layers; the tokens are then placed onto
        // those layers, which needs the practice area to exist first.
        pageConfig.progressiveTrainingProperty().set(false);
        pageConfig.contentProperty().set(""); // 清空内容，我们手动渲染
        StackPane practiceArea = buildPracticeArea(template, pageConfig, firstPage, leadingBlankRows);
        VBox.setVgrow(practiceArea, Priority.ALWAYS);
        paper.getChildren().add(practiceArea);

        // 在练习区域上手动渲染渐进式内容
        renderProgressiveCharsToOverlay(practiceArea, pageTokens, config, template, firstPage, leadingBlankRows);

        // 页码
        Label footer = new Label("第" + pageNo + "页 / 共" + totalPages + "页");
        // Unlike the other page builders, this footer shows the total page count as well as the
        // page number.
        footer.setStyle("-fx-font-size: 10px; -fx-text-fill: #999999;");
        footer.setMaxWidth(Double.MAX_VALUE);
        footer.setAlignment(Pos.BOTTOM_CENTER);
        footer.setPadding(new Insets(10, 0, 6, 0));
        paper.getChildren().add(footer);

        return paper;
    }
    
    /**
     * 在练习区域上渲染渐进式汉字内容
     */
    private void renderProgressiveCharsToOverlay(StackPane practiceArea, List<ProgressiveCharToken> pageTokens, 
            ChineseConfig config, ChineseTemplate template, boolean firstPage, int leadingBlankRows) {
        
        // 获取计算好的行数
        Object userData = practiceArea.getUserData();
        int rows = userData instanceof Integer rowCount ? Math.max(1, rowCount) : 1;
        
        // 找到 overlay
        StackPane area = null;
        // Finds the overlay through the structure buildPracticeArea returns: the wrapper, its
        // first child StackPane, then that pane's first Pane child. If any step is missing,
        // nothing is drawn.
        if (!practiceArea.getChildren().isEmpty() && practiceArea.getChildren().getFirst() instanceof StackPane st) {
            area = st;
        }
        if (area == null) return;
        
        Pane overlay = null;
        for (Node n : area.getChildren()) {
            if (n instanceof Pane p) {
                overlay = p;
                break;
            }
        }
        if (overlay == null) return;
        
        // 找到各个层
        Pane characterLayer = null;
        Pane pinyinLayer = null;
        Pane strokeHintLayer = null;
        
        // Layers are told apart only by order, matching the order buildPracticeArea adds them:
        // characters, pinyin, then stroke hints for the text templates. Changing that order there
        // would put glyphs into the wrong layer here.
        for (Node n : overlay.getChildren()) {
            if (n instanceof Pane p) {
                if (characterLayer == null) characterLayer = p;
                else if (pinyinLayer == null) pinyinLayer = p;
                else if (strokeHintLayer == null) strokeHintLayer = p;
            }
        }
        
        // 计算网格参数（复制自 buildPracticeArea 的逻辑）
        Insets pad = new Insets(10, 20, 10, 20);
        // The geometry below repeats buildPracticeArea's formulas so glyphs land on the cells it
        // drew; a change to one side has to be made on the other too.
        double requestedCell = cellPx(config.widthProperty().get());
        double areaW = A4_WIDTH - pad.getLeft() - pad.getRight();
        int cols = Math.max(2, (int) Math.floor(areaW / requestedCell));
        
        // 固定部分高度
        double fixedTitleH = firstPage ? (22 + 24) : 0;
        double fixedInfoH = firstPage ? 42 : 0;
        double fixedFooterH = 16;
        double fixedSpacings = 36;
        double fixedTotalH = fixedTitleH + fixedInfoH + fixedFooterH + fixedSpacings;
        // Example, first page: the fixed parts take 46 + 42 + 16 + 36 = 140 points, leaving 702 of
        // the 842-point page.
        double availableH = A4_HEIGHT - fixedTotalH;

        double rowGap = 12;
        boolean isTextTemplate = template == ChineseTemplate.TEXT || template == ChineseTemplate.PINYIN_STROKE_ORDER;
        double topBandH = 0;

        // TEXT and PINYIN_STROKE_ORDER use a 36-point row gap, a 15-point pinyin band and a
        // 20-point top pad, the same values buildPracticeArea uses.
        if (isTextTemplate) {
            rowGap = 36;
            topBandH = 15;
            pad = new Insets(20, 20, 10, 20);
        }

        boolean showPinyinHeader = (template == ChineseTemplate.PINYIN);
        double headerRatio = showPinyinHeader ? 0.38 : 0.0;

        double extraH = pad.getTop() + pad.getBottom() + 1;
        double practiceH = Math.max(1, availableH - extraH);

        double topSpacing = 0;
        if (isTextTemplate) {
            topSpacing = 25;
        }
        if (!firstPage) {
            topSpacing += 40;
        }

        // Rows are counted with the requested cell, then the drawn cell is shrunk to fit. Example,
        // first page, 50-point cell, no header: practice height 681, pitch 62, so 10 rows; cell =
        // min(555 / 11, (681 - 9 × 12) / 10) = min(50.45, 57.3) = 50.45.
        double headerH = showPinyinHeader ? Math.round(requestedCell * headerRatio) : 0;
        double singleRowHeight = requestedCell + headerH + rowGap;
        int actualRows = Math.max(1, (int) Math.floor((practiceH - topSpacing) / singleRowHeight));
        
        if (actualRows == 0) {
            actualRows = 1;
        }
        
        // 计算格子尺寸
        double cellW = areaW / cols;
        double cellH = (practiceH - topSpacing - (actualRows - 1) * rowGap) / actualRows;
        double cell = Math.min(cellW, cellH);
        
        // 重新计算 headerH
        headerH = showPinyinHeader ? Math.round(cell * headerRatio) : 0;
        
        // 渲染渐进式内容
        int r = leadingBlankRows; // 从顶部空行开始
        int c = 0;
        
        // Tokens start below the leading blank rows, one row each; tokens that would start past
        // the last row are not drawn.
        for (ProgressiveCharToken token : pageTokens) {
            if (r >= actualRows) break;
            
            String ch = token.ch;
            int round = token.round;
            // Every round of a character shares its reading, stored under its place in the content.
            int globalContentIndex = token.contentIndex;
            
            List<String> strokes = loadStrokes(ch);
            // A character without stroke data leaves its row empty but still advances the row.
            if (strokes.isEmpty()) {
                c = 0;
                r++;
                continue;
            }
            
            // Row top is r times the pitch (cell + header + gap) plus the top spacing; the glyph
            // sits below the pinyin header strip, if there is one.
            double rowOffset = r * (cell + headerH + rowGap) + topSpacing;
            double baseY = rowOffset + headerH;
            
            // 首格：完整范字
            Node head = buildHanziFullGlyphNode(ch, cell, Color.web("#111111"), 1.0);
            
            double headX = c * cell;
            double headY = baseY;
            head.setLayoutX(headX);
            head.setLayoutY(headY);
            if (characterLayer != null) {
                characterLayer.getChildren().add(head);
            }
            
            if (showPinyinHeader && characterLayer != null) {
                addPinyinLabel(pinyinLayer, ch, c, r, cell, headerH, rowGap, topSpacing, false, globalContentIndex);
            }
            
            // Text templates put the reading in the band above the model cell; only round one also
            // shows the step-by-step stroke hints, starting just right of the model cell.
            if (isTextTemplate && pinyinLayer != null) {
                double bandTop = baseY - topBandH;
                addPinyinInTopBand(pinyinLayer, ch, c, bandTop, cell, topBandH, globalContentIndex);
                
                if (round == 0 && strokeHintLayer != null) {
                    double hintGap = 2;
                    // Hint size is round(15 × 1.1) = 17, raised to the 20-point minimum; hints
                    // stop before they would pass the grid width, so characters with many strokes
                    // lose their last hints.
                    double hintSize = Math.round(topBandH * 1.1);
                    hintSize = Math.max(20, hintSize);
                    double hintX = (c + 1) * cell + 5;
                    double hintY = bandTop - 6;
                    if (hintY < bandTop - 8) {
                        hintY = bandTop - 8;
                    }
                    int maxStrokes = strokes.size();
                    for (int si = 0; si < maxStrokes; si++) {
                        if (hintX + hintSize > areaW) {
                            break;
                        }
                        Node hint = buildHanziStepHintNode(ch, si, hintSize, 1.0);
                        hint.setLayoutX(hintX);
                        hint.setLayoutY(hintY);
                        strokeHintLayer.getChildren().add(hint);
                        hintX += hintSize + hintGap;
                    }
                }
            }
            
            c++;
            
            // 渲染余下格子
            int traceCount = Math.max(0, cols - 1);
            // With c at 1 after the model cell, the cols - 1 practice cells run through columns 1
            // to cols - 1, completing the one row this token was counted as.
            for (int i = 0; i < traceCount; i++) {
                if (c >= cols) {
                    r++;
                    c = 0;
                    if (r >= actualRows) break;
                    rowOffset = r * (cell + headerH + rowGap) + topSpacing;
                    baseY = rowOffset + headerH;
                }
                
                if (showPinyinHeader && characterLayer != null) {
                    addPinyinLabel(pinyinLayer, ch, c, r, cell, headerH, rowGap, topSpacing, false, globalContentIndex);
                }
                
                // 根据轮次决定余下格子的样式；第四轮不添加描红，保持空白
                if (round == 0) {
                    // 第一轮：全灰描红
                    Node traceNode = buildHanziFullGlyphNode(ch, cell, Color.web("#5A5A5A"), 1.0);
                    traceNode.setLayoutX(c * cell);
                    traceNode.setLayoutY(baseY);
                    if (characterLayer != null) {
                        characterLayer.getChildren().add(traceNode);
                    }
                } else if (round == 1) {
                    // 第二轮：低透明度描红
                    Node traceNode = buildHanziFullGlyphNode(ch, cell, Color.web("#5A5A5A"), 0.35);
                    traceNode.setLayoutX(c * cell);
                    traceNode.setLayoutY(baseY);
                    if (characterLayer != null) {
                        characterLayer.getChildren().add(traceNode);
                    }
                } else if (round == 2) {
                    // 第三轮：只描前两笔
                    Node traceNode = buildHanziPartialStrokesNode(ch, cell, Math.min(2, strokes.size()));
                    traceNode.setLayoutX(c * cell);
                    traceNode.setLayoutY(baseY);
                    if (characterLayer != null) {
                        characterLayer.getChildren().add(traceNode);
                    }
                }
                
                c++;
            }
            
            // Moves to the next row after each token, whatever column the loop stopped at.
            r++;
            c = 0;
        }
    }
    
    /**
     * 构建部分笔画的节点（用于第三轮描红）
     */
    private Node buildHanziPartialStrokesNode(String ch, double cell, int strokeCount) {
        if (ch == null || ch.isEmpty()) {
            return new Pane();
        }
        List<String> strokes = loadStrokes(ch);
        if (strokes.isEmpty() || strokeCount <= 0) {
            return new Pane();
        }
        // A strokeCount larger than the character's stroke count is capped to all strokes.
        int count = Math.min(strokeCount, strokes.size());
        
        // Fixed opacity; the config's stroke opacity setting is not applied to this node.
        double opacity = 0.45;
        
        // 使用 2 倍精度渲染，缩放避免像素化
        double renderScale = 2.0;
        // Drawing happens on a canvas twice the cell size that is then scaled by one half. JavaFX
        // scales around the node's centre and the fixed-size wrapper centres the canvas, so the
        // visible result covers exactly the cell.
        double renderCell = cell * renderScale;
        Canvas canvas = new Canvas(renderCell, renderCell);
        canvas.setMouseTransparent(true);
        canvas.setOpacity(opacity);
        canvas.setScaleX(1.0 / renderScale);
        canvas.setScaleY(1.0 / renderScale);
        
        // The strokes fill the whole cell minus drawStrokes' own padding, without the size-level
        // shrink that buildHanziFullGlyphNode applies.
        GraphicsContext g = canvas.getGraphicsContext2D();
        g.clearRect(0, 0, renderCell, renderCell);
        
        // 绘制前 count 笔（灰色）
        drawStrokes(g, strokes.subList(0, count), renderCell, Color.web("#5A5A5A"));
        
        StackPane wrapper = new StackPane(canvas);
        wrapper.setMinSize(cell, cell);
        wrapper.setPrefSize(cell, cell);
        wrapper.setMaxSize(cell, cell);
        StackPane.setAlignment(canvas, Pos.CENTER);
        return wrapper;
    }

    /**
     * Token range [startToken, endToken) for one stroke-order page, plus blank rows left at its
     * top.
     */
    private static final class StrokePageSlice {
        final int startToken;
        final int endToken;
        final int leadingBlankRows;

        private StrokePageSlice(int startToken, int endToken, int leadingBlankRows) {
            this.startToken = startToken;
            this.endToken = endToken;
            this.leadingBlankRows = leadingBlankRows;
        }
    }

    /**
     * Draws stroke-order tokens onto an empty grid built for this page, one token per row. Its
     * footer shows only the page number.
     */
    private VBox buildStrokePage(ChineseConfig config, List<StrokeToken> pageTokens, int pageNo, int totalPages, int leadingBlankRows, int perRow) {
        VBox paper = createA4Paper();
        paper.setSpacing(5);
        paper.setAlignment(Pos.TOP_CENTER);

        boolean firstPage = pageNo <= 1;

        if (firstPage) {
            Label title = new Label(ChineseTemplate.STROKE_ORDER.displayName());
            title.setStyle("-fx-font-size: 22px; -fx-font-weight: bold; -fx-padding: 18 0 0 0;");
            title.setMaxWidth(Double.MAX_VALUE);
            title.setAlignment(Pos.TOP_CENTER);
            paper.getChildren().add(title);

            Node personalInfo = buildPersonalInfoRow(config);
            paper.getChildren().add(personalInfo);
        }

        // Content is cleared so buildPracticeArea draws only the empty grid and layers; the row
        // count is then read back from the userData it sets.
        ChineseConfig pageConfig = config.copy();
        pageConfig.contentProperty().set("");
        StackPane practiceArea = buildPracticeArea(ChineseTemplate.STROKE_ORDER, pageConfig, firstPage, leadingBlankRows);
        VBox.setVgrow(practiceArea, Priority.ALWAYS);
        paper.getChildren().add(practiceArea);

        Object userData = practiceArea.getUserData();
        int rows = userData instanceof Integer rowCount ? Math.max(1, rowCount) : 1;

        StackPane area = null;
        // Same structural lookup as renderProgressiveCharsToOverlay: wrapper, first child
        // StackPane, then its first Pane child as the overlay.
        if (!practiceArea.getChildren().isEmpty() && practiceArea.getChildren().getFirst() instanceof StackPane st) {
            area = st;
        }

        if (area != null) {
            Pane overlay = null;
            for (Node n : area.getChildren()) {
                if (n instanceof Pane p) {
                    overlay = p;
                    break;
                }
            }

            if (overlay != null) {
                Pane characterLayer = null;
                Pane pinyinLayer = null;
                // STROKE_ORDER is not a text template, so its overlay holds the character and
                // pinyin layers in that order and no hint layer.
                for (Node n : overlay.getChildren()) {
                    if (n instanceof Pane p) {
                        if (characterLayer == null) {
                            characterLayer = p;
                        } else if (pinyinLayer == null) {
                            pinyinLayer = p;
                        }
                    }
                }

                // These lines repeat buildPracticeArea's geometry for a non-text template with no
                // pinyin header; both places have to change together or the glyphs drift off the
                // grid.
                Insets pad = new Insets(10, 20, 10, 20);
                double requestedCell = cellPx(config.widthProperty().get());
                double areaW = A4_WIDTH - pad.getLeft() - pad.getRight();
                int cols = Math.max(2, (int) Math.floor(areaW / requestedCell));

                double fixedTitleH = firstPage ? (22 + 24) : 0;
                double fixedInfoH = firstPage ? 42 : 0;
                double fixedFooterH = 16;
                double fixedSpacings = 36;
                double fixedTotalH = fixedTitleH + fixedInfoH + fixedFooterH + fixedSpacings;
                double availableH = A4_HEIGHT - fixedTotalH;

                double rowGap = 12;
                double extraH = pad.getTop() + pad.getBottom() + 1;
                double practiceH = Math.max(1, availableH - extraH);

                double topSpacing = 0;
                if (!firstPage) {
                    topSpacing += 40;
                }

                double headerH = 0;
                double cellW = areaW / cols;
                // Uses the grid's own row count from userData, so the cell size matches the cells
                // that were drawn.
                double cellH = (practiceH - topSpacing - (rows - 1) * rowGap) / rows;
                double cell = Math.min(cellW, cellH);

                // Leading blank rows come first, and each blank token skips one further row.
                int row = Math.max(0, leadingBlankRows);
                if (characterLayer != null) {
                    for (StrokeToken t : pageTokens) {
                        if (row >= rows) break;
                        if (t.ch == null || t.ch.isEmpty()) {
                            row++;
                            continue;
                        }

                        double y = row * (cell + headerH + rowGap) + topSpacing + headerH;

                        // Only a character's first token shows the model glyph in column 0 with
                        // steps from column 1; later tokens start their steps in column 0. Example
                        // with 10 steps per row and 23 strokes: row one has the model plus steps
                        // 1–10, row two steps 11–20 in columns 0–9, row three steps 21–23.
                        if (t.stepStart == 0) {
                            Node head = buildHanziFullGlyphNode(t.ch, cell, Color.web("#111111"), 1.0);
                            head.setLayoutX(0);
                            head.setLayoutY(y);
                            characterLayer.getChildren().add(head);
                        }

                        List<String> strokes = loadStrokes(t.ch);
                        // The slider percent is clamped to 0–100 and square-rooted so low settings
                        // stay visible: 25 gives 0.5, 64 gives 0.8.
                        double rawOpacity = Math.max(0, Math.min(100, config.strokeOpacityProperty().get())) / 100.0;
                        double opacity = Math.sqrt(rawOpacity);

                        // stepCount 为本行要放的步骤格数
                        int start = Math.max(0, t.stepStart);
                        // The range is bounded by both the token's count and the stroke list; a
                        // character without stroke data gets an empty range, so its row stays
                        // empty but is still used.
                        int end = Math.min(strokes.size(), start + Math.max(0, t.stepCount));
                        for (int si = start; si < end; si++) {
                            int localIdx = si - start;
                            int cc = (t.stepStart == 0) ? (1 + localIdx) : localIdx;
                            if (cc >= cols) break;
                            Node stepNode = buildHanziStepNode(t.ch, si, cell, opacity);
                            stepNode.setLayoutX(cc * cell);
                            stepNode.setLayoutY(y);
                            characterLayer.getChildren().add(stepNode);
                        }

                        row++;
                    }
                }
            }
        }

        // Footer shows the page number only.
        Label footer = new Label("第" + pageNo + "页");
        footer.setStyle("-fx-font-size: 10px; -fx-text-fill: #999999;");
        footer.setMaxWidth(Double.MAX_VALUE);
        footer.setAlignment(Pos.BOTTOM_CENTER);
        footer.setPadding(new Insets(10, 0, 6, 0));
        paper.getChildren().add(footer);

        return paper;
    }

    /**
     * One grid row of a stroke-order page; an empty ch marks a blank row between characters.
     */
    private static final class StrokeToken {
        final String ch;
        // 在该字的“笔画序列”中的起始索引（0-based），例如 5 => 从“第6笔”开始
        final int stepStart;
        // 该字在当前切分中继续显示的格子数（可小于该字总笔画数）
        final int stepCount;

        private StrokeToken(String ch, int stepStart, int stepCount) {
            this.ch = ch;
            this.stepStart = stepStart;
            this.stepCount = stepCount;
        }
    }

    /**
     * Rows one character needs. Stroke order takes ceil(strokes / steps per row), at least one: 23
     * strokes at 10 per row need 3. Every other template takes one row. renderPages returns before
     * its character loop for stroke order, so there it always gets 1; buildPracticeArea uses the
     * stroke-order count to move past such a character.
     */
    private int rowsPerChar(ChineseTemplate template, ChineseConfig config, String ch) {
        // STROKE_ORDER 必须按“笔顺步骤”占用行数，而不是 1 行
        if (template == ChineseTemplate.STROKE_ORDER) {
            double requestedCell = cellPx(config.widthProperty().get());
            double areaW = A4_WIDTH - 20 - 20;
            int cols = Math.max(2, (int) Math.floor(areaW / requestedCell));
            int perRow = Math.max(1, cols - 1);

            List<String> strokes = loadStrokes(ch);
            int steps = strokes == null ? 0 : strokes.size();
            return Math.max(1, (int) Math.ceil(steps / (double) perRow));
        }
        return 1;
    }

    private VBox buildSinglePage(ChineseTemplate template, ChineseConfig config) {
        return buildSinglePage(template, config, 1, 1, 0);
    }

    private VBox buildSinglePage(ChineseTemplate template, ChineseConfig config, int pageNo, int totalPages) {
        return buildSinglePage(template, config, pageNo, totalPages, 0);
    }

    /**
     * Standard page: title and personal-info row on the first page only, the practice area drawing
     * the config's content, and a footer with the page number. The practice area reads
     * pageContentOffset, so callers set it before calling.
     */
    private VBox buildSinglePage(ChineseTemplate template, ChineseConfig config, int pageNo, int totalPages, int leadingBlankRows) {
        VBox paper = createA4Paper();
        paper.setSpacing(5);
        paper.setAlignment(Pos.TOP_CENTER);

        // Any page number of 1 or less is treated as the first page, with title, info row and
        // first-page geometry.
        boolean firstPage = pageNo <= 1;

        if (firstPage) {
            // 标题（非第一页隐藏）
            Label title = new Label(template.displayName());
            title.setStyle("-fx-font-size: 22px; -fx-font-weight: bold; -fx-padding: 18 0 0 0;");
            // 居中：让标题占满父级宽度，并在 A4 内居中
            title.setMaxWidth(Double.MAX_VALUE);
            title.setAlignment(Pos.TOP_CENTER);
            paper.getChildren().add(title);

            // 个人信息行（非第一页隐藏）
            Node personalInfo = buildPersonalInfoRow(config);
            paper.getChildren().add(personalInfo);
        }

        // 练习区域（自行填满剩余高度并居中）
        StackPane practiceArea = buildPracticeArea(template, config, firstPage, leadingBlankRows);
        VBox.setVgrow(practiceArea, Priority.ALWAYS);
        paper.getChildren().add(practiceArea);

        // 页码（底部居中，灰色小字）
        Label footer = new Label("第" + pageNo + "页");
        footer.setStyle("-fx-font-size: 10px; -fx-text-fill: #999999;");
        footer.setMaxWidth(Double.MAX_VALUE);
        footer.setAlignment(Pos.BOTTOM_CENTER);
        footer.setPadding(new Insets(10, 0, 6, 0));
        paper.getChildren().add(footer);

        return paper;
    }

    /**
     * 以“实际渲染出来的田字格行数”为准来计算分页。
     */
    private int measureRowsPerPageFromRenderedGrid(ChineseTemplate template, ChineseConfig config, boolean firstPage) {
        // Never returns less than 1, so callers get a usable capacity even without a template or
        // config.
        if (template == null || config == null) return 1;
        // 构建一个不包含任何字符的空白练习区域，然后读取它计算出的 rows；复用 buildPracticeArea 逻辑避免不一致。
        ChineseConfig pageConfig = config.copy();
        // 不放内容：只计算格子容量
        pageConfig.contentProperty().set("");
        // Builds a complete practice area from an empty-content copy and discards it; the
        // measurement is the row count that build stores in userData, so it follows any change to
        // the grid geometry automatically.
        StackPane practiceArea = buildPracticeArea(template, pageConfig, firstPage, 0);
        Object userData = practiceArea.getUserData();
        if (userData instanceof Integer rowCount) {
            return Math.max(1, rowCount);
        }
        return 1;
    }

    /**
     * Min, preferred and max sizes are all pinned to A4, so the page neither grows nor shrinks
     * with its contents; the a4-paper style class lets stylesheets style the sheet.
     */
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

    /**
     * Builds the personal-info row from the five show flags; with none set it returns an empty row
     * that still keeps its padding.
     */
    private HBox buildPersonalInfoRow(ChineseConfig config) {
        HBox row = new HBox(18);
        row.setPadding(new Insets(18, 18, 5, 18));
        row.setAlignment(Pos.CENTER);

        int count = 0;
        if (config.showClassProperty().get()) count++;
        if (config.showNameProperty().get()) count++;
        if (config.showStudentIdProperty().get()) count++;
        if (config.showDateProperty().get()) count++;
        if (config.showScoreProperty().get()) count++;

        if (count == 0) return row;

        // A fixed 529-point width is shared evenly among the shown fields after the 18-point gaps:
        // five fields get (529 - 4 × 18) / 5 = 91.4 points each, one field gets all 529.
        double paperInnerW = 529;
        double itemW = (paperInnerW - (count - 1) * 18) / count;

        // Field order is fixed: class, name, student ID, date, score.
        if (config.showClassProperty().get()) {
            row.getChildren().add(styledInfoNode("班级:", itemW));
        }
        if (config.showNameProperty().get()) {
            row.getChildren().add(styledInfoNode("姓名:", itemW));
        }
        if (config.showStudentIdProperty().get()) {
            row.getChildren().add(styledInfoNode("学号:", itemW));
        }
        if (config.showDateProperty().get()) {
            row.getChildren().add(styledInfoNode("日期:", itemW));
        }
        if (config.showScoreProperty().get()) {
            row.getChildren().add(styledInfoNode("得分:", itemW));
        }

        return row;
    }

    /**
     * 样式：冒号靠左紧挨 + 右侧填空线
     */
    private Node styledInfoNode(String prefix, double itemW) {
        // Each field is a fixed-width HBox of label, 6-point gap and line pane; pinning the width
        // keeps all fields the same size within the row.
        HBox h = new HBox(6);
        h.setAlignment(Pos.CENTER_LEFT);
        h.setMinWidth(itemW);
        h.setPrefWidth(itemW);
        h.setMaxWidth(itemW);

        Label l = new Label(prefix);
        l.setStyle("-fx-text-fill: #333333; -fx-font-size: 13px;");

        // 填空线
        Line line = new Line(0, 0, INFO_LINE_W, 0);
        line.setStroke(Color.web("#333333"));
        line.setStrokeWidth(1.0);
        StackPane linePane = new StackPane(line);
        linePane.setPrefHeight(INFO_LINE_H);
        linePane.setAlignment(Pos.BOTTOM_LEFT);

        h.getChildren().addAll(l, linePane);
        return h;
    }

    /**
     * Builds one page's practice area and returns a wrapper whose userData is the grid's row
     * count, which pagination and the token overlay builders read back. Inside, a padded StackPane
     * holds the grid canvas and, above it, an overlay of layers clipped to the grid; glyphs for
     * the config's content are placed row by row, starting below leadingBlankRows.
     */
    private StackPane buildPracticeArea(ChineseTemplate template, ChineseConfig config, boolean firstPage, int leadingBlankRows) {
        Insets pad = new Insets(10, 20, 10, 20);
        dbg("buildPracticeArea: width=" + config.widthProperty().get()
                + ", gridType=" + config.gridTypeProperty().get()
                + ", color=" + config.colorProperty().get()
                + ", strokeMode=" + config.strokeModeProperty().get()
                + ", content='" + normalizeContent(config.contentProperty().get()) + "'");

        // 1. 定义基础尺寸 (PT 单位)
        double requestedCell = cellPx(config.widthProperty().get());
        double areaW = A4_WIDTH - pad.getLeft() - pad.getRight();
        // Heights reserved outside the grid: title and info row on the first page only, footer and
        // spacing on every page.
        double fixedTitleH = firstPage ? (22 + 24) : 0;
        double fixedInfoH = firstPage ? 42 : 0;
        double fixedFooterH = 16;
        double fixedSpacings = 36;
        double fixedTotalH = fixedTitleH + fixedInfoH + fixedFooterH + fixedSpacings;
        double availableH = A4_HEIGHT - fixedTotalH;
        final double psoRowGapMultiplier = 3.0;
        final double psoTopBandRatio = 100.0;
        final double psoHintScale = 1.5;
        final double psoHintGapRatio = 0.04;
        final double psoHintStartXRatio = 0.10;
        double rowGap = 12;
        // TEXT and PINYIN_STROKE_ORDER get a taller row gap, a pinyin band above each row and a
        // larger top pad.
        boolean isTextTemplate = template == ChineseTemplate.TEXT || template == ChineseTemplate.PINYIN_STROKE_ORDER;
        double topBandH = 0;

        if (isTextTemplate) {
            rowGap = 36;
            topBandH = 15; // 拼音预留带高度（非画面像素高度，足够展示拼音）
            pad = new Insets(20, 20, 10, 20);
        }

        // At least two columns, so there is always a model cell and one practice cell.
        int cols = Math.max(2, (int) Math.floor(areaW / requestedCell));
        boolean isStrokeOrderTpl = template == ChineseTemplate.STROKE_ORDER;
        boolean isPinyinStrokeOrderTpl = false;

        // Only PINYIN draws a header strip above each row of cells, sized at 38% of the cell.
        boolean showPinyinHeader = (template == ChineseTemplate.PINYIN);
        double headerRatio = (showPinyinHeader ? 0.38 : 0.0);

        // 2. 计算页面中央可供练习的绝对高度（扣除 padding 和所有杂项）
        double extraH = pad.getTop() + pad.getBottom() + 1;
        // Height left for the grid after the padding and one extra point, never below 1.
        double practiceH = Math.max(1, availableH - extraH);

        // 特殊处理：拼音笔顺模板
        if (isPinyinStrokeOrderTpl) {
            final double baseGap = rowGap;
            final double psoRowGap = Math.max(0, baseGap * psoRowGapMultiplier);
            final double topGap = psoRowGap;
            double cellByWidth = areaW / cols;
            double cell = Math.min(cellByWidth, requestedCell);
            topBandH = Math.max(12, Math.round(cell * psoTopBandRatio));
            double singleRowFullHeight = topBandH + cell + psoRowGap;
            int rows = Math.max(1, (int) Math.floor((practiceH - topGap) / singleRowFullHeight));

            double gridW = cols * cell;
            double gridH = topGap + rows * (topBandH + cell) + (rows - 1) * psoRowGap;

            Color color = colorOf(config);
            ChineseConfig.GridType gridType = config.gridTypeProperty().get();

            ChineseGridPageCanvas gridCanvas = new ChineseGridPageCanvas(
                    gridW + 1, gridH + 1, rows, cols, cell,
                    topGap + topBandH, 0, psoRowGap, gridType, color, false
            );

            Pane overlay = new Pane();
            overlay.setPickOnBounds(false);
            overlay.setMouseTransparent(false);
            overlay.setMinSize(gridW, gridH);
            overlay.setPrefSize(gridW, gridH);
            overlay.setMaxSize(gridW, gridH);

            Pane characterLayer = new Pane(); characterLayer.setPickOnBounds(false); characterLayer.setMouseTransparent(true);
            characterLayer.setMinSize(gridW, gridH); characterLayer.setPrefSize(gridW, gridH); characterLayer.setMaxSize(gridW, gridH);

            Pane pinyinLayer = new Pane(); pinyinLayer.setPickOnBounds(false); pinyinLayer.setMouseTransparent(false);
            pinyinLayer.setMinSize(gridW, gridH); pinyinLayer.setPrefSize(gridW, gridH); pinyinLayer.setMaxSize(gridW, gridH);

            Pane strokeHintLayer = new Pane(); strokeHintLayer.setPickOnBounds(false); strokeHintLayer.setMouseTransparent(true);
            strokeHintLayer.setMinSize(gridW, gridH); strokeHintLayer.setPrefSize(gridW, gridH); strokeHintLayer.setMaxSize(gridW, gridH);

            List<String> chars = splitToChars(normalizeContent(config.contentProperty().get()));
            for (int r = 0; r < rows && r < chars.size(); r++) {
                String ch = chars.get(r);
                if (ch == null || ch.isEmpty()) continue;
                List<String> strokes = loadStrokes(ch);
                if (strokes.isEmpty()) continue;

                double rowOffset = r * (topBandH + cell + psoRowGap);
                double bandTop = topGap + rowOffset;
                double rowTop = bandTop + topBandH;

                // 渲染汉字全字
                Node head = buildHanziFullGlyphNode(ch, cell, Color.web("#111111"), 1.0);
                head.setLayoutX(0); head.setLayoutY(rowTop);
                characterLayer.getChildren().add(head);

                // 顶部拼音
                addPinyinInTopBand(pinyinLayer, ch, 0, bandTop, cell, topBandH, pageContentOffset + r);

                // 后续格子描红
                int traceCount = Math.max(0, cols - 1);
                for (int i = 0; i < traceCount; i++) {
                    int col = i + 1;
                    ChineseConfig.StrokeMode mode = config.strokeModeProperty().get();
                    if (mode == ChineseConfig.StrokeMode.NONE) continue;
                    if (mode == ChineseConfig.StrokeMode.HALF && i >= traceCount / 2) continue;

                    double rawOpacity = Math.max(0, Math.min(100, config.strokeOpacityProperty().get())) / 100.0;
                    double baseOpacity = Math.sqrt(rawOpacity);
                    Node traceNode = buildHanziFullGlyphNode(ch, cell, Color.web("#5A5A5A"), baseOpacity);
                    traceNode.setLayoutX(col * cell); traceNode.setLayoutY(rowTop);
                    characterLayer.getChildren().add(traceNode);
                }

                // 笔顺提示
                double hintGap = Math.max(2, cell * psoHintGapRatio);
                double hintSize = Math.max(10, Math.round(topBandH - 2.0));
                hintSize = Math.min(cell, hintSize * psoHintScale);
                double hintX = cell + Math.max(2, cell * psoHintStartXRatio);
                double hintY = bandTop + (topBandH - hintSize) / 2.0;
                int i = 0;
                while (i < traceCount && hintX + hintSize <= gridW) {
                    Node hint = buildHanziStepHintNode(ch, i, hintSize, 1.0);
                    hint.setLayoutX(hintX); hint.setLayoutY(hintY);
                    strokeHintLayer.getChildren().add(hint);
                    hintX += hintSize + hintGap; i++;
                }
            }

            overlay.getChildren().addAll(pinyinLayer, strokeHintLayer, characterLayer);
            RectangleClipper.apply(overlay, gridW, gridH);
            StackPane area = new StackPane(gridCanvas, overlay);
            area.setPadding(pad);
            gridCanvas.setTranslateX(0.5); gridCanvas.setTranslateY(0.5);
            StackPane.setAlignment(gridCanvas, Pos.TOP_CENTER);
            StackPane.setAlignment(overlay, Pos.TOP_CENTER);

            StackPane wrapper = new StackPane(area);
            wrapper.setAlignment(Pos.TOP_CENTER);
            wrapper.setUserData(rows);
            return wrapper;
        }

        // --- 常规模板逻辑 ---
        double topSpacing = 0;
        // Text templates leave room above the first row for its pinyin band and hints; later pages
        // start 40 points lower.
        if (isTextTemplate) {
            topSpacing = 25;
        }
        if (!firstPage) {
            topSpacing += 40;
        }
        // Rows are counted with the requested cell, so a larger cell means fewer rows. Example,
        // later page, non-text template, 50-point cell: 790 available, 769 practice height, 729
        // after spacing, pitch 62, so 11 rows.
        double headerH = showPinyinHeader ? Math.round(requestedCell * headerRatio) : 0;
        double singleRowHeight = requestedCell + headerH + rowGap;
        int rows = Math.max(1, (int) Math.floor((practiceH - topSpacing) / singleRowHeight));

        // 再次保底
        if (rows == 0) rows = 1;

        // 核心：重新计算实际网格维度（防止因为 Math.max/Math.floor 导致的微量溢出）
        // 我们以页面宽高为基准反推格子大小，确保格子不会挤出去
        double cellW = areaW / cols;
        double cellH = (practiceH - topSpacing - (rows - 1) * rowGap) / rows;
        double cell = Math.min(cellW, cellH); // 保持正方形

        // 重新计算 headerH 以保持比例
        headerH = showPinyinHeader ? Math.round(cell * headerRatio) : 0;

        // 最终网格尺寸（基于修正后的 cell）
        double gridW = cols * cell;
        // gridH adds header and cell for each row, gaps only between rows, and the top spacing;
        // the canvas gets one extra point in each direction so its last edge lines are not cut
        // off.
        double gridH = rows * (cell + headerH) + (rows - 1) * rowGap + topSpacing;

        Color color = colorOf(config);
        ChineseConfig.GridType gridType = config.gridTypeProperty().get();

        // The canvas receives the same rows, columns, cell, spacing, header and gap used for glyph
        // placement, so its cells line up with the overlay.
        ChineseGridPageCanvas gridCanvas = new ChineseGridPageCanvas(
                gridW + 1, gridH + 1, rows, cols, cell, topSpacing, headerH, rowGap, gridType, color, showPinyinHeader
        );

        // The overlay and each layer are pinned to the grid size, so glyph coordinates are grid
        // coordinates. Only the overlay and pinyin layer take mouse events, which the polyphone
        // menus need; with pick-on-bounds off, empty areas let clicks through.
        Pane overlay = new Pane();
        overlay.setPickOnBounds(false);
        overlay.setMouseTransparent(false);
        overlay.setMinSize(gridW, gridH);
        overlay.setPrefSize(gridW, gridH);
        overlay.setMaxSize(gridW, gridH);

        Pane characterLayer = new Pane();
        characterLayer.setPickOnBounds(false);
        characterLayer.setMouseTransparent(true);
        characterLayer.setMinSize(gridW, gridH);
        characterLayer.setPrefSize(gridW, gridH);
        characterLayer.setMaxSize(gridW, gridH);

        Pane pinyinLayer = new Pane();
        pinyinLayer.setPickOnBounds(false);
        pinyinLayer.setMouseTransparent(false);
        pinyinLayer.setMinSize(gridW, gridH);
        pinyinLayer.setPrefSize(gridW, gridH);
        pinyinLayer.setMaxSize(gridW, gridH);

        Pane strokeHintLayer = new Pane();
        strokeHintLayer.setPickOnBounds(false);
        strokeHintLayer.setMouseTransparent(true);
        strokeHintLayer.setMinSize(gridW, gridH);
        strokeHintLayer.setPrefSize(gridW, gridH);
        strokeHintLayer.setMaxSize(gridW, gridH);

        dbg("grid: rows=" + rows + ", cols=" + cols + ", cell=" + cell + ", headerH=" + headerH + ", rowGap=" + rowGap + ", gridW=" + gridW + ", gridH=" + gridH);

        String normalizedContent = normalizeContent(config.contentProperty().get());
        List<String> chars = splitToChars(normalizedContent);
        // Drawing starts below the leading blank rows carried from the previous page; contentIndex
        // starts at this page's offset into the full content, so override keys stay global.
        int r = Math.max(0, leadingBlankRows);
        int c = 0;

        // 渲染逻辑
        int contentIndex = pageContentOffset;
        int blankLines = config.blankLinesProperty() == null ? 0 : Math.max(0, config.blankLinesProperty().get());
        for (String ch : chars) {
            // A character that would start below the last row is not drawn, and neither is
            // anything after it.
            if (r >= rows) break;
            if (ch == null || ch.isEmpty()) {
                contentIndex += 1;
                continue;
            }
            List<String> strokes = loadStrokes(ch);
            // A character without stroke data produces no cells but keeps the row and blank lines
            // that pagination counted for it.
            if (strokes.isEmpty()) {
                r += 1 + blankLines;
                c = 0;
                contentIndex += 1;
                continue;
            }

            // 根据替换后的 cell 重新计算 Y 偏移，确保每一行严丝合缝
            double rowOffset = r * (cell + headerH + rowGap) + topSpacing;
            double baseY = rowOffset + headerH;
            double charTop = baseY;
            double bandTop = charTop - topBandH;

            // STROKE_ORDER：头字独占一格，后续笔顺从第 2 格开始铺满；超过一行则续在下一行。
            if (!isStrokeOrderTpl) {
                // Text templates show the reading in the band above the model cell and the
                // stroke-by-stroke hints next to it.
                if (isTextTemplate) {
                    // 拼音放在顶部带
                    addPinyinInTopBand(pinyinLayer, ch, 0, bandTop, cell, topBandH, contentIndex);

                    // 笔顺提示：逐笔显示在首格右侧
                    double hintGap = 2;
                    // Hints are 20 points (round(15 × 1.1) = 17, raised to 20), start 5 points
                    // into the second cell and sit 6 points above the band top; they stop before
                    // passing the grid width, so characters with many strokes lose their last
                    // hints.
                    double hintSize = Math.round(topBandH * 1.1);
                    hintSize = Math.max(20, hintSize);
                    double hintX = cell + 5; // 从第二个格子开始
                    double hintY = bandTop - 6; // 向顶部带上方延伸
                    if (hintY < bandTop - 8) hintY = bandTop - 8;
                    int maxStrokes = strokes.size();
                    for (int si = 0; si < maxStrokes; si++) {
                        if (hintX + hintSize > gridW) break; // 超出网格宽度则停止
                        Node hint = buildHanziStepHintNode(ch, si, hintSize, 1.0);
                        hint.setLayoutX(hintX);
                        hint.setLayoutY(hintY);
                        strokeHintLayer.getChildren().add(hint);
                        hintX += hintSize + hintGap;
                    }
                }

                Node head = buildHanziFullGlyphNode(ch, cell, Color.web("#111111"), 1.0);
                double headX = c * cell;
                double headY = charTop;
                head.setLayoutX(headX);
                head.setLayoutY(headY);
                characterLayer.getChildren().add(head);
                dbg("add head char='" + ch + "' at (" + headX + "," + headY + ") cell=" + cell);

                if (showPinyinHeader) {
                    // 顶部文字带：拼音
                    addPinyinLabel(pinyinLayer, ch, c, r, cell, headerH, rowGap, topSpacing, false, contentIndex);
                }

                c++;
                // The model cell plus cols - 1 practice cells fill exactly one row.
                int traceCount = Math.max(0, cols - 1);
                for (int trace = 0; trace < traceCount; trace++) {
                    if (c >= cols) {
                        r++;
                        c = 0;
                        if (r >= rows) break;
                        rowOffset = r * (cell + headerH + rowGap) + topSpacing;
                        baseY = rowOffset + headerH;
                        charTop = baseY;
                        bandTop = charTop - topBandH;
                    }

                    // NONE leaves every practice cell empty. HALF traces the first traceCount / 2
                    // cells, rounded down: with 10 practice cells, columns 1–5 are traced and 6–10
                    // stay blank.
                    ChineseConfig.StrokeMode mode = config.strokeModeProperty().get();
                    if (mode == ChineseConfig.StrokeMode.NONE) {
                        c++;
                        continue;
                    }
                    // 透明度做平方根变换
                    double rawOpacity = Math.max(0, Math.min(100, config.strokeOpacityProperty().get())) / 100.0;
                    double baseOpacity = Math.sqrt(rawOpacity); // 平方根变换，使变化更平滑
                    if (mode == ChineseConfig.StrokeMode.HALF && trace >= traceCount / 2) {
                        c++;
                        continue;
                    }

                    Node traceNode = buildHanziFullGlyphNode(ch, cell, Color.web("#5A5A5A"), baseOpacity);
                    double traceX = c * cell;
                    double traceY = charTop;
                    traceNode.setLayoutX(traceX);
                    traceNode.setLayoutY(traceY);
                    characterLayer.getChildren().add(traceNode);

                    // In PINYIN mode every traced cell also gets the reading in grey; cells
                    // skipped by NONE or HALF get no reading, and only column 0 can open the
                    // reading menu.
                    if (showPinyinHeader) {
                        // 顶部文字带：同一个汉字的拼音
                        addPinyinLabel(pinyinLayer, ch, c, r, cell, headerH, rowGap, topSpacing, false, contentIndex);
                    }

                    c++;
                }
            } else {
                // STROKE_ORDER 以“笔顺格子”为单位，可能占多行。
                // 每个字从新的一行开始，渲染完成后将光标推进到下一行行首。
                int startRow = r;
                int startCol = c;
                if (startCol != 0) {
                    // 当前已有内容：笔画字占自己独立长行
                    startRow = r + 1;
                    startCol = 0;
                }
                if (startRow >= rows) break; // 剩余行数不足以开始笔顺字

                double y = startRow * (cell + headerH + rowGap) + topSpacing + headerH;

                // 第一格显示完整汉字，后续步骤从第二列开始铺满
                Node head = buildHanziFullGlyphNode(ch, cell, Color.web("#111111"), 1.0);
                head.setLayoutX(0); // 位于行首第一列
                head.setLayoutY(y);
                characterLayer.getChildren().add(head);
                dbg("add head char='" + ch + "' at (0," + y + ") cell=" + cell);

                if (showPinyinHeader) {
                    addPinyinLabel(pinyinLayer, ch, 0, startRow, cell, headerH, rowGap, topSpacing, false, contentIndex);
                }

                // Stroke steps fill columns 1 to perRow on every row this character uses: si /
                // perRow picks the row and si % perRow the column. Example with 10 per row: step
                // index 13 lands on the second row, column 4.
                int perRow = Math.max(1, cols - 1);

                double rawOpacity = Math.max(0, Math.min(100, config.strokeOpacityProperty().get())) / 100.0;
                double opacity = Math.sqrt(rawOpacity);
                for (int si = 0; si < strokes.size(); si++) {
                    int stepRowOffset = si / perRow;
                    int stepIndexInRow = si % perRow;
                    int rr = startRow + stepRowOffset;
                    int cc = 1 + stepIndexInRow; // 从第二列开始铺满，避免被头字遮挡
                    if (rr >= rows) break;
                    if (cc >= cols) break;

                    double y2 = rr * (cell + headerH + rowGap) + topSpacing + headerH;
                    Node stepNode = buildHanziStepNode(ch, si, cell, opacity);
                    stepNode.setLayoutX(cc * cell);
                    stepNode.setLayoutY(y2);
                    characterLayer.getChildren().add(stepNode);
                    if (si < 2 || si == strokes.size() - 1) {
                        dbg("add step char='" + ch + "' si=" + si + " at (" + (cc * cell) + "," + y2 + ")");
                    }

                    if (showPinyinHeader) {
                        addPinyinLabel(pinyinLayer, ch, cc, rr, cell, headerH, rowGap, topSpacing, false, contentIndex);
                    }
                }

                // 将光标推进到笔顺字实际占用的行数之后，保持字间空行逻辑一致（空格=一行）。
                // Advances by the same rowsPerChar + blankLines that pagination counted, so page
                // contents and row capacity agree.
                int perCharRows = rowsPerChar(template, config, ch);
                r = startRow + perCharRows + blankLines;
                c = 0;
                if (r >= rows) break;
                continue;
            }

            // 字间空格（空一行）：STROKE_ORDER 已在上面直接推进 r；这里只处理非笔顺模板
            if (isStrokeOrderTpl) {
                // STROKE_ORDER 以“笔顺格子”为单位，上面已按行推进并 continue；这里不应执行
                r += (1 + blankLines);
            } else {
                // A character takes one row plus the blank rows, the same count pagination used
                // for it.
                r += (1 + blankLines);
            }
            c = 0;
            if (r >= rows) break;
            contentIndex += 1;
        }

        // Adding order sets both stacking (later on top: hints over pinyin over glyphs) and the
        // positions renderProgressiveCharsToOverlay and buildStrokePage use to find the layers.
        // Only text templates get the hint layer.
        if (isTextTemplate) {
            overlay.getChildren().add(characterLayer);
            overlay.getChildren().add(pinyinLayer);
            overlay.getChildren().add(strokeHintLayer);
        } else {
            overlay.getChildren().add(characterLayer);
            overlay.getChildren().add(pinyinLayer);
        }
        // Anything placed outside the grid rectangle is not shown, including the parts of pinyin
        // labels that reach above the first row.
        RectangleClipper.apply(overlay, gridW, gridH);

        dbg("overlay children count=" + overlay.getChildren().size());

        // 使用 StackPane 严格对齐，并为 canvas 设置 0.5 偏移让线条落在像素中心
        StackPane area = new StackPane(gridCanvas, overlay);
        area.setPadding(pad);
        gridCanvas.setTranslateX(0.5); gridCanvas.setTranslateY(0.5);
        StackPane.setAlignment(gridCanvas, Pos.TOP_CENTER);
        StackPane.setAlignment(overlay, Pos.TOP_CENTER);

        StackPane wrapper = new StackPane(area);
        wrapper.setAlignment(Pos.TOP_CENTER);
        // Row count read back by measureRowsPerPageFromRenderedGrid and by the builders that lay
        // tokens over this grid.
        wrapper.setUserData(rows);
        return wrapper;
    }

    private void addPinyinLabel(Pane overlay, String ch, int col, int row, double cell, double headerH, double rowGap, double topOffsetY) {
        addPinyinLabel(overlay, ch, col, row, cell, headerH, rowGap, topOffsetY, false, -1);
    }

    private void addPinyinLabel(Pane overlay, String ch, int col, int row, double cell, double headerH, double rowGap, double topOffsetY, boolean forceBlack) {
        addPinyinLabel(overlay, ch, col, row, cell, headerH, rowGap, topOffsetY, forceBlack, -1);
    }

    /**
     * Places a reading label in the header strip of the cell at (col, row); its y is the row's
     * top, since glyphs sit headerH below it. A contentIndex of -1 means no override lookup and a
     * reading menu that ignores clicks.
     */
    private void addPinyinLabel(Pane overlay, String ch, int col, int row, double cell, double headerH, double rowGap, double topOffsetY, boolean forceBlack, int contentIndex) {
        String py = toPinyin(ch, contentIndex);
        Label l = new Label(py);
        // Height is at least 12 points even when the header strip is shorter or absent.
        double hh = Math.max(12, Math.round(headerH));
        l.setMinSize(cell, hh);
        l.setPrefSize(cell, hh);
        l.setMaxSize(cell, hh);
        l.setAlignment(Pos.CENTER);
        // forceBlack：强制黑色；否则首格黑色、其余灰色
        Color textColor = forceBlack ? Color.web("#111111") : (col == 0 ? Color.web("#111111") : Color.web("#9E9E9E"));
        l.setTextFill(textColor);
        l.setStyle("-fx-font-size: 12px;");

        // 多音字：第一个格子给出提示，点击可从菜单中选择读音。
        List<String> all = allPinyins(ch);
        // Polyphonic characters get a red tint, a tooltip of all readings and a click menu, on
        // column 0 only. A choice is stored under contentIndex in the latest render's config, so
        // every cell and round sharing that index shows it on the next render.
        boolean isPolyphone = all.size() > 1;
        
        // 对于多音字，确保第一个格子总是可以交互（col == 0）
        if (isPolyphone && col == 0) {
            l.setStyle(l.getStyle() + "-fx-background-color: rgba(229,57,53,0.18); -fx-background-radius: 4;");
            Tooltip.install(l, new Tooltip(String.join(" / ", all)));
            l.setOnMouseClicked(e -> {
                // Only the primary button opens the menu; without a content index or an override
                // map the click is ignored.
                if (e.getButton() != MouseButton.PRIMARY) return;
                if (contentIndex < 0 || chineseConfig == null || chineseConfig.pinyinOverridesProperty() == null) return;
                ContextMenu menu = new ContextMenu();
                for (String cand : all) {
                    MenuItem item = new MenuItem(cand);
                    item.setOnAction(event -> {
                        // Stores the choice by content index in the config passed to renderPages.
                        // This label shows it at once; the controller then redraws the pages.
                        chineseConfig.pinyinOverridesProperty().get().put(contentIndex, cand);
                        l.setText(cand);
                    });
                    menu.getItems().add(item);
                }
                if (!menu.getItems().isEmpty()) {
                    menu.show(l, e.getScreenX(), e.getScreenY());
                }
            });
        }

        l.setLayoutX(col * cell);
        l.setLayoutY(topOffsetY + row * (cell + headerH + rowGap));
        overlay.getChildren().add(l);
    }

    private void addStrokeIndexLabel(Pane overlay, int strokeIndex, int col, int row, double cell, double headerH, double rowGap) {
        Label l = new Label(String.valueOf(Math.max(1, strokeIndex)));
        double hh = Math.max(12, Math.round(headerH));
        l.setMinSize(cell, hh);
        l.setPrefSize(cell, hh);
        l.setMaxSize(cell, hh);
        l.setAlignment(Pos.CENTER);
        l.setTextFill(Color.web("#111111"));
        l.setStyle("-fx-font-size: 12px;");
        l.setLayoutX(col * cell);
        l.setLayoutY(row * (cell + headerH + rowGap) + 2);
        overlay.getChildren().add(l);
    }

    /**
     * 将拼音标签放置在顶部文字带（从 rowBaseY 向上偏移）。
     */
    private void addPinyinInTopBand(Pane overlay, String ch, int col, double rowBaseY, double cell, double topBandH) {
        addPinyinInTopBand(overlay, ch, col, rowBaseY, cell, topBandH, -1);
    }

    /**
     * Band variant for the text templates: a 16-point black label at least 22 high. With a
     * 15-point band it spans from 28 to 6 points above the glyph's top. Polyphone handling is the
     * same as in addPinyinLabel.
     */
    private void addPinyinInTopBand(Pane overlay, String ch, int col, double rowBaseY, double cell, double topBandH, int contentIndex) {
        String py = toPinyin(ch, contentIndex);
        Label l = new Label(py);
        double labelHeight = Math.max(22, Math.round(topBandH));
        l.setMinSize(cell, labelHeight);
        l.setPrefSize(cell, labelHeight);
        l.setMaxWidth(cell);
        l.setAlignment(Pos.CENTER);
        l.setTextFill(Color.web("#111111"));
        l.setStyle("-fx-font-size: 16px;");

        List<String> all = allPinyins(ch);
        boolean isPolyphone = all.size() > 1;
        if (isPolyphone && col == 0) {
            l.setStyle(l.getStyle() + "-fx-background-color: rgba(229,57,53,0.18); -fx-background-radius: 6;");
            Tooltip.install(l, new Tooltip(String.join(" / ", all)));
            l.setOnMouseClicked(e -> {
                if (e.getButton() != MouseButton.PRIMARY) return;
                if (contentIndex < 0 || chineseConfig == null || chineseConfig.pinyinOverridesProperty() == null) return;
                ContextMenu menu = new ContextMenu();
                for (String cand : all) {
                    MenuItem item = new MenuItem(cand);
                    item.setOnAction(event -> {
                        chineseConfig.pinyinOverridesProperty().get().put(contentIndex, cand);
                        l.setText(cand);
                    });
                    menu.getItems().add(item);
                }
                if (!menu.getItems().isEmpty()) {
                    menu.show(l, e.getScreenX(), e.getScreenY());
                }
            });
        }
        l.setLayoutX(col * cell);
        // The label's top sits 13 points above rowBaseY, so it reaches above the band into the row
        // gap.
        l.setLayoutY(rowBaseY - 13);
        overlay.getChildren().add(l);
    }

    /**
     * 在顶部文字带中居中放置一个笔顺步骤提示。
     */
    private void addStrokeHintInTopBand(Pane overlay, String ch, int stepIndex, int col, double rowBaseY, double cell, double topBandH) {
        double hintSize = Math.max(10, Math.round(topBandH - 2));
        double opacity = 1.0;
        double hintScale = 0.5;
        hintSize = Math.min(cell, hintSize * hintScale);
        Node hint = buildHanziStepHintNode(ch, stepIndex, hintSize, opacity);
        hint.setLayoutX(col * cell + (cell - hintSize) / 2.0);
        hint.setLayoutY(rowBaseY + (topBandH - hintSize) / 2);
        overlay.getChildren().add(hint);
    }

    /**
     * 笔顺步骤小图：已写笔画为黑色，当前笔画为深红色。
     */
    private Node buildHanziStepHintNode(String ch, int stepIndex, double size, double opacity) {
        // Small hint for one step: strokes before the step in black, the step itself in red, all
        // at the hint's own size. An out-of-range index is clamped to the first or last stroke.
        if (ch == null || ch.isEmpty()) return new Pane();
        List<String> strokes = loadStrokes(ch);
        if (strokes.isEmpty()) return new Pane();

        int idx = Math.max(0, Math.min(stepIndex, strokes.size() - 1));
        
        // 使用 2 倍精度渲染，缩放避免像素化
        double renderScale = 2.0;
        double renderSize = size * renderScale;
        Canvas canvas = new Canvas(renderSize, renderSize);
        canvas.setMouseTransparent(true);
        canvas.setOpacity(opacity);
        canvas.setScaleX(1.0 / renderScale);
        canvas.setScaleY(1.0 / renderScale);
        
        GraphicsContext g = canvas.getGraphicsContext2D();
        g.clearRect(0, 0, renderSize, renderSize);
        // At step 0 there are no earlier strokes, so only the first stroke is drawn, in red.
        if (idx > 0) {
            drawStrokes(g, strokes.subList(0, idx), renderSize, Color.web("#000000")); // 已写笔画黑色
        }
        drawStrokes(g, List.of(strokes.get(idx)), renderSize, Color.web("#CC0000")); // 当前步骤深红色
        
        StackPane wrapper = new StackPane(canvas);
        wrapper.setMinSize(size, size);
        wrapper.setPrefSize(size, size);
        wrapper.setMaxSize(size, size);
        StackPane.setAlignment(canvas, Pos.CENTER);
        return wrapper;
    }

    /**
     * 笔顺“步骤提示”：在当前步骤上叠加高亮小图（不遮挡），用于对照识别。
     */
    private Node buildHanziStepNodeWithHighlight(String ch, int stepIndex, double cell, double opacity) {
        if (ch == null || ch.isEmpty()) return new Pane();
        List<String> strokes = loadStrokes(ch);
        if (strokes.isEmpty()) return new Pane();

        int idx = Math.max(0, Math.min(stepIndex, strokes.size() - 1));
        
        // 使用 2 倍精度渲染，缩放显示避免像素化
        double renderScale = 2.0;
        double renderCell = cell * renderScale;
        Canvas canvas = new Canvas(renderCell, renderCell);
        canvas.setMouseTransparent(true);
        canvas.setOpacity(opacity);
        // 缩放到原始大小，使像素密度翻倍
        canvas.setScaleX(1.0 / renderScale);
        canvas.setScaleY(1.0 / renderScale);
        
        GraphicsContext g = canvas.getGraphicsContext2D();
        g.clearRect(0, 0, renderCell, renderCell);
        if (idx > 0) {
            drawStrokes(g, strokes.subList(0, idx), renderCell, Color.web("#111111"));
        }
        // 当前步骤用偏红色突出
        drawStrokes(g, List.of(strokes.get(idx)), renderCell, Color.web("#E53935"));
        
        StackPane wrapper = new StackPane(canvas);
        wrapper.setMinSize(cell, cell);
        wrapper.setPrefSize(cell, cell);
        wrapper.setMaxSize(cell, cell);
        StackPane.setAlignment(canvas, Pos.CENTER);
        return wrapper;
    }

    /**
     * 拼音：带声调，取第一个读音（有用户选择的读音时优先使用）。
     */
    private String toPinyin(String han) {
        return toPinyin(han, -1);
    }

    /**
     * An override for this content position wins; otherwise the first reading pinyin4j gives for
     * the first char. A null result, as for non-Chinese characters, or any exception gives an
     * empty label.
     */
    private String toPinyin(String han, int contentIndex) {
        if (han == null || han.isEmpty()) return "";
        if (contentIndex >= 0 && chineseConfig != null && chineseConfig.pinyinOverridesProperty() != null) {
            String override = chineseConfig.pinyinOverridesProperty().get().get(contentIndex);
            if (override != null) return override;
        }
        // Only the first char is looked up; content entries are single chars already.
        char ch = han.charAt(0);
        try {
            String[] arr = PinyinHelper.toHanyuPinyinStringArray(ch, PINYIN_FMT);
            if (arr == null || arr.length == 0) return "";
            return arr[0];
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * All distinct non-blank readings in pinyin4j's order; more than one marks a character as
     * polyphonic and fills its menu. Readings that differ only in tone stay separate, since the
     * tone mark is part of the string.
     */
    private List<String> allPinyins(String han) {
        if (han == null || han.isEmpty()) return List.of();
        char ch = han.charAt(0);
        try {
            String[] arr = PinyinHelper.toHanyuPinyinStringArray(ch, PINYIN_FMT);
            if (arr == null || arr.length == 0) return List.of();
            LinkedHashSet<String> set = new LinkedHashSet<>();
            for (String s : arr) {
                if (s != null && !s.isBlank()) set.add(s);
            }
            return new ArrayList<>(set);
        } catch (Exception ignored) {
            return List.of();
        }
    }

    /**
     * 渲染完整汉字：方正楷体用笔画数据绘制，其他字体用系统字体绘制。
     */
    private Node buildHanziFullGlyphNode(String ch, double cell, Color color, double opacity) {
        // Model or traced glyph centred in a cell-sized node. Face and size level come from the
        // render-wide config, not the page copy; stroke order always uses the stroke-data face at
        // level 3. With the stroke-data face a character without stroke data gives an empty node,
        // so non-Han characters draw nothing.
        if (ch == null || ch.isEmpty()) return new Pane();
        
        // 根据字体样式渲染
        ChineseConfig.FontFace fontFace = chineseConfig != null ? chineseConfig.fontFaceProperty().get() : ChineseConfig.FontFace.FANG_ZHENG_KAI;
        
        // STROKE_ORDER 强制使用方正楷体
        if (currentTemplate == ChineseTemplate.STROKE_ORDER) {
            fontFace = ChineseConfig.FontFace.FANG_ZHENG_KAI;
        }
        
        // 方正楷体使用笔画数据填充绘制
        if (fontFace == ChineseConfig.FontFace.FANG_ZHENG_KAI) {
            // 使用笔顺字典渲染
            List<String> strokes = loadStrokes(ch);
            if (strokes.isEmpty()) return new Pane();
            
            // 字大小：STROKE_ORDER 固定为第3级，其他模板使用配置中的级别（1=60%, 2=70%, 3=80%, 4=90%）
            int fontSizeLevel;
            if (currentTemplate == ChineseTemplate.STROKE_ORDER) {
                fontSizeLevel = 3; // STROKE_ORDER 固定为第3级（80%）
            } else {
                fontSizeLevel = chineseConfig != null ? chineseConfig.fontSizeLevelProperty().get() : 3;
            }
            double[] scales = {0.6, 0.7, 0.8, 0.9}; // 级别1-4对应的缩放系数
            // Levels 1 to 4 map to 60–90% of the cell and any other value to 80%. Example: a
            // 50-point cell at level 2 draws in 35 points with a 7.5-point margin on each side,
            // doubled to 15 on the 2× canvas.
            double scale = (fontSizeLevel >= 1 && fontSizeLevel <= 4) ? scales[fontSizeLevel - 1] : 0.8;
            double drawCell = cell * scale;
            double offset = (cell - drawCell) / 2;
            
            // 使用 2 倍精度渲染，缩放显示
            double renderScale = 2.0;
            double renderCell = cell * renderScale;
            Canvas canvas = new Canvas(renderCell, renderCell);
            canvas.setMouseTransparent(true);
            canvas.setOpacity(opacity);
            canvas.setScaleX(1.0 / renderScale);
            canvas.setScaleY(1.0 / renderScale);
            
            GraphicsContext g = canvas.getGraphicsContext2D();
            g.clearRect(0, 0, renderCell, renderCell);
            
            // 绘制笔画，应用偏移（居中）
            g.save();
            g.translate(offset * renderScale, offset * renderScale);
            // drawStrokes 传入放大后的尺寸
            drawStrokes(g, strokes, drawCell * renderScale, color);
            g.restore();
            
            StackPane wrapper = new StackPane(canvas);
            wrapper.setMinSize(cell, cell);
            wrapper.setPrefSize(cell, cell);
            wrapper.setMaxSize(cell, cell);
            StackPane.setAlignment(canvas, Pos.CENTER);
            return wrapper;
        } else {
            // 其他字体使用系统字体渲染
            String fontFamily = ChineseFontManager.loadAndGetFamily(fontFace);
            
            // 根据字体大小级别计算实际字体大小（STROKE_ORDER 固定为第3级）
            int fontSizeLevel;
            if (currentTemplate == ChineseTemplate.STROKE_ORDER) {
                fontSizeLevel = 3;
            } else {
                fontSizeLevel = chineseConfig != null ? chineseConfig.fontSizeLevelProperty().get() : 3;
            }
            double[] fontSizeScales = {0.6, 0.7, 0.8, 0.9};
            double scale = (fontSizeLevel >= 1 && fontSizeLevel <= 4) ? fontSizeScales[fontSizeLevel - 1] : 0.8;
            // Other faces draw the character as text in the family ChineseFontManager returns,
            // with the level's fraction of the cell as font size.
            double fontSize = cell * scale;
            
            // 使用 2 倍精度渲染，缩放显示
            double renderScale = 2.0;
            double renderCell = cell * renderScale;
            Canvas canvas = new Canvas(renderCell, renderCell);
            canvas.setMouseTransparent(true);
            canvas.setOpacity(opacity);
            canvas.setScaleX(1.0 / renderScale);
            canvas.setScaleY(1.0 / renderScale);
            
            GraphicsContext g = canvas.getGraphicsContext2D();
            g.clearRect(0, 0, renderCell, renderCell);
            g.setFill(color);
            g.setFont(Font.font(fontFamily, fontSize * renderScale));
            
            // 计算居中位置
            Text measure = new Text(ch);
            measure.setFont(g.getFont());
            Bounds b = measure.getLayoutBounds();
            double textW = b.getWidth(), textH = b.getHeight();
            // Centring uses a Text node with the same font: x centres its layout width and removes
            // its left offset, and y places the baseline so the middle of the text's box falls on
            // the canvas centre.
            double x = (renderCell - textW) / 2.0 - b.getMinX();
            double y = (renderCell / 2.0) - (b.getMinY() + textH / 2.0);
            g.fillText(ch, x, y);
            
            StackPane wrapper = new StackPane(canvas);
            wrapper.setMinSize(cell, cell);
            wrapper.setPrefSize(cell, cell);
            wrapper.setMaxSize(cell, cell);
            StackPane.setAlignment(canvas, Pos.CENTER);
            return wrapper;
        }
    }

    /**
     * Step cell for stroke order: every stroke from the first through stepIndex in grey, so each
     * cell shows the character as written so far. The index is clamped to the stroke range, and
     * the strokes fill the cell without size-level scaling.
     */
    private Node buildHanziStepNode(String ch, int stepIndex, double cell, double opacity) {
        if (ch == null || ch.isEmpty()) return new Pane();
        List<String> strokes = loadStrokes(ch);
        if (strokes.isEmpty()) return new Pane();

        int idx = Math.max(0, Math.min(stepIndex, strokes.size() - 1));
        
        // 使用 2 倍精度渲染，缩放显示避免像素化
        double renderScale = 2.0;
        double renderCell = cell * renderScale;
        Canvas canvas = new Canvas(renderCell, renderCell);
        canvas.setMouseTransparent(true);
        canvas.setOpacity(opacity);
        // 缩放到原始大小，使像素密度翻倍
        canvas.setScaleX(1.0 / renderScale);
        canvas.setScaleY(1.0 / renderScale);
        
        GraphicsContext g = canvas.getGraphicsContext2D();
        g.clearRect(0, 0, renderCell, renderCell);
        // 显示从第一笔到当前步骤的全部笔画
        drawStrokes(g, strokes.subList(0, idx + 1), renderCell, Color.web("#5A5A5A"));
        
        StackPane wrapper = new StackPane(canvas);
        wrapper.setMinSize(cell, cell);
        wrapper.setPrefSize(cell, cell);
        wrapper.setMaxSize(cell, cell);
        StackPane.setAlignment(canvas, Pos.CENTER);
        return wrapper;
    }

    /**
     * Fills each SVG path string as its own even-odd shape in the given colour, inside the cell
     * inset by 7% on each side. Example: a 100-unit cell gives a pad of 7 and a path scale of 86 /
     * 1024 ≈ 0.084.
     */
    private void drawStrokes(GraphicsContext g, List<String> strokes, double cell, Color fill) {
        if (strokes == null || strokes.isEmpty()) return;

        final double pad = cell * 0.07;
        final double scale = (cell - pad * 2.0) / HANZI_VIEWBOX_SIZE;

        // save and restore keep this method's transform and fill from leaking into the caller's
        // later drawing on the same context.
        g.save();
        g.setFill(fill);
        // The stroke paths are drawn with Y pointing up and their 1024-unit box runs from -124 to
        // 900, so the origin goes 900 units below the top of the padded square before Y is flipped.
        g.translate(pad, pad + 900 * scale);
        // 翻转 Y 轴
        g.scale(scale, -scale);
        
        for (String d : strokes) {
            // Null or empty path strings are skipped rather than failing the whole glyph.
            if (d == null || d.isEmpty()) continue;
            g.beginPath();
            g.appendSVGPath(d);
            g.setFillRule(FillRule.EVEN_ODD);
            g.fill();
        }
        g.restore();
    }

    /**
     * Returns the stroke SVG paths for one Han character, or an empty list, which every caller
     * treats as no data and draws nothing. Input that is not one Han char is rejected before the
     * cache, so such keys never enter it.
     */
    private List<String> loadStrokes(String ch) {
        if (!isSingleCJKUnifiedIdeograph(ch)) {
            dbg("loadStrokes: skip non-HAN char='" + ch + "'");
            return List.of();
        }
        // ConcurrentHashMap runs the loader at most once per character, blocking other threads
        // asking for the same one; not-found and failed loads also store an empty list, so each
        // file is read at most once while the class is loaded.
        return STROKE_CACHE.computeIfAbsent(ch, k -> {
            final String resourcePath = HANZI_DATA_BASE + k + ".json";
            dbg("loadStrokes: try '" + k + "' path=" + resourcePath);
            // Resource path is the data folder plus the character and .json. A missing file,
            // invalid JSON or a missing strokes array all end in an empty list.
            try (InputStream is = ChinesePreviewRenderer.class.getResourceAsStream(resourcePath)) {
                if (is == null) {
                    dbg("loadStrokes: NOT FOUND '" + k + "' path=" + resourcePath);
                    return List.of();
                }
                String json = new String(is.readAllBytes(), StandardCharsets.UTF_8);
                JSONObject obj = new JSONObject(json);
                JSONArray arr = obj.getJSONArray("strokes");
                List<String> out = new ArrayList<>(arr.length());
                for (int i = 0; i < arr.length(); i++) out.add(arr.getString(i));
                dbg("loadStrokes: ok '" + k + "' strokes=" + out.size());
                return out;
            } catch (Exception e) {
                dbg("loadStrokes: ERROR '" + k + "' " + e.getClass().getSimpleName() + ":" + e.getMessage());
                return List.of();
            }
        });
    }

    /**
     * True for a string of exactly one UTF-16 char whose Unicode script is Han; characters outside
     * the Basic Multilingual Plane need two chars and are rejected.
     */
    private boolean isSingleCJKUnifiedIdeograph(String s) {
        if (s == null || s.length() != 1) return false;
        int cp = s.codePointAt(0);
        Character.UnicodeScript sc = Character.UnicodeScript.of(cp);
        return sc == Character.UnicodeScript.HAN;
    }

    /**
     * Maps the width option to a cell size in points: 1.3cm gives 44, 2.0cm gives 68, and any
     * other value, null included, gives 50.
     */
    private double cellPx(String width) {
        return switch (width == null ? "" : width) {
            case "1.3cm" -> 44;
            case "2.0cm" -> 68;
            default -> 50;
        };
    }

    /**
     * Grid line colour for the config's colour option; any option not listed gets red.
     */
    private Color colorOf(ChineseConfig config) {
        return switch (config.colorProperty().get()) {
            case GREEN -> Color.web("#43A047");
            case BLUE -> Color.web("#1E88E5");
            case BLACK -> Color.web("#212121");
            default -> Color.web("#E53935");
        };
    }

    /**
     * Null becomes empty; only leading and trailing whitespace is cut here, and splitToChars drops
     * the rest.
     */
    private String normalizeContent(String s) {
        if (s == null) return "";
        return s.trim();
    }

    /**
     * One entry per non-whitespace UTF-16 char, in order. The list index is the content index used
     * by pageContentOffset, ProgressiveCharToken and the pinyin overrides, so all of them have to
     * come from this split.
     */
    private List<String> splitToChars(String s) {
        List<String> out = new ArrayList<>();
        if (s == null) return out;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (Character.isWhitespace(ch)) continue; // 跳过空白字符
            out.add(String.valueOf(ch));
        }
        return out;
    }

    /**
     * Half-open range [start, end) into the character list for one page, plus blank rows at its
     * top carried over from the previous page's last character.
     */
    private static final class PageSlice {
        final int start;
        final int end;
        final int leadingBlankRows;

        PageSlice(int start, int end, int leadingBlankRows) {
            this.start = start;
            this.end = end;
            this.leadingBlankRows = leadingBlankRows;
        }
    }

    // === 渐进式训练辅助类 ===
    private static final class ProgressiveCharToken {
        final String ch;
        final int round; // 轮次：0=第一轮（全灰描红）, 1=第二轮（半透明描红）, 2=第三轮（前两笔描红）, 3=第四轮（描红格空白）
        /**
         * Position in the character list; the same for all four rounds of a character, so they
         * share one pinyin override.
         */
        final int contentIndex;

        ProgressiveCharToken(String ch, int round, int contentIndex) {
            this.ch = ch;
            this.round = round;
            this.contentIndex = contentIndex;
        }
    }

    /**
     * Token range [startToken, endToken) for one progressive page, with blank rows at its top.
     */
    private static final class ProgressivePageSlice {
        final int startToken;
        final int endToken;
        final int leadingBlankRows;

        ProgressivePageSlice(int startToken, int endToken, int leadingBlankRows) {
            this.startToken = startToken;
            this.endToken = endToken;
            this.leadingBlankRows = leadingBlankRows;
        }
    }

    /**
     * Clips the region to the rectangle from (0, 0) to (w, h) in its own coordinates, so children
     * placed outside that box are not shown.
     */
    private static final class RectangleClipper {
        static void apply(Region region, double w, double h) {
            Rectangle clip = new Rectangle(w, h);
            region.setClip(clip);
        }
    }
}
