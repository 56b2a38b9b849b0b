package com.example.workbookgenerator.render;

import com.example.workbookgenerator.exercise.ExerciseProblem;
import com.example.workbookgenerator.view.config.ExerciseConfig;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * 练习题页面渲染器：按 A4 比例创建页面容器，并在其中构建头部信息区与题目网格。
 * 该类仅负责渲染/布局，不直接处理导出逻辑。
 */
public class ExercisePageRenderer {
    /** A4 宽度（像素） */
    public static final int A4_WIDTH = 595;
    /** A4 高度（像素） */
    public static final int A4_HEIGHT = 842;
    private static final double INFO_LINE_W = 48;  // 加长下划线
    private static final double INFO_LINE_H = 16;
    private final PaginationCalculator paginationCalculator;
    // Fixed rows-per-page target passed to the pagination calculator
    private static final int TARGET_ROWS_PER_PAGE = 10;

    // Layout fixed params
    private static final double GRID_HGAP = 26.0; // 与 buildExerciseGrid 中一致
    private static final double GRID_VGAP_MIN = 2.0; // 紧凑行距下限
    private static final double GRID_VGAP_MAX = 60.0; // 行距上限
    private static final boolean DEBUG_AUTOFIT = true;
    private static final double ANSWER_BOX_W_MIN = 24.0;
    private static final double ANSWER_BOX_H = 18.0;

    /**
     * 测量 HBox 内部内容（标签宽度总和 + padding + spacing），避免使用已缩放的 bounds。
     */
    private static double measureHBoxContentWidth(HBox box) {
        // Result is left + right padding, plus each child's width, plus spacing between neighbours
        // only. Padding 6, children 20, 40 and 10, and spacing 6 give 6 + 70 + 2 * 6 = 88.
        double w = 0.0;
        Insets pad = box.getPadding();
        if (pad != null) {
            w += pad.getLeft() + pad.getRight();
        }
        List<Node> children = box.getChildren();
        for (int i = 0; i < children.size(); i++) {
            Node n = children.get(i);
            double childW = 0.0;
            if (n instanceof Label l) {
                childW = textWidth(l);
            } else if (n instanceof StackPane sp) {
                // Fall back to layout bounds when the preferred width is not positive, as for an
                // empty NONE answer box.
                childW = sp.prefWidth(-1);
                if (childW <= 0) {
                    childW = sp.getLayoutBounds().getWidth();
                }
                // Before the cell is shown its labels have no skin to give a preferred width, so
                // an answer box is at least as wide as its label's text.
                for (Node c : sp.getChildren()) {
                    if (c instanceof Label l) childW = Math.max(childW, textWidth(l) + sp.snappedLeftInset() + sp.snappedRightInset());
                }
            } else if (n instanceof Region r) {
                childW = r.prefWidth(-1);
                if (childW <= 0) {
                    childW = r.getLayoutBounds().getWidth();
                }
            } else {
                childW = n.getLayoutBounds().getWidth();
            }
            w += childW;
            if (i < children.size() - 1) {
                w += box.getSpacing();
            }
        }
        return w;
    }

    /** The label's text measured with its own font in a detached Text node; padding and graphics are not counted. */
    private static double textWidth(Label l) {
        Text t = new Text(l.getText() == null ? "" : l.getText());
        t.setFont(l.getFont());
        return Math.ceil(t.getLayoutBounds().getWidth());
    }

    /**
     * 构造渲染器。
     *
     * @param paginationCalculator 分页计算器
     */
    public ExercisePageRenderer(
            PaginationCalculator paginationCalculator) {
        this.paginationCalculator = paginationCalculator;
    }

    /**
     * 构建并返回全部题目页面。
     *
     * @param templateName 标题
     * @param cfg          Form configuration
     * @param problems     完整题目列表（按页切分由内部完成）
     * @return exercise pages
     */
    public List<VBox> renderPages(
            String templateName,
            ExerciseConfig cfg,
            List<ExerciseProblem> problems
    ) {
        // A column count below 1 becomes 1, so the later division and modulo never see zero.
        int cols = Math.max(1, cfg.getColumns());
        // The info-row and cell builders used here are passed in, so the calculator measures the
        // same nodes that get rendered.
        int rowsPerPage = paginationCalculator.measureRowsPerPage(
                cols,
                templateName,
                cfg,
                problems,
                this::buildInfoRowTemplate,
                this::buildExerciseCell,
                TARGET_ROWS_PER_PAGE
        );
        // At least one problem per page, so the division below never divides by zero. It also
        // keeps each page's slice from being empty.
        int perPage = Math.max(1, rowsPerPage * cols);
        List<VBox> pages = new ArrayList<>();
        // Example: 45 problems at 20 per page give 3 pages, the last holding 5. An empty list
        // gives no pages and an empty result.
        int pageCount = (int) Math.ceil(problems.size() / (double) perPage);
        for (int pageNo = 1; pageNo <= pageCount; pageNo++) {
            int from = (pageNo - 1) * perPage;
            int to = Math.min(problems.size(), pageNo * perPage);
            // subList is a view backed by problems; it is only read while the page is built.
            pages.add(createExercisePage(templateName, cfg, problems.subList(from, to), pageNo));
        }
        return pages;
    }

    /**
     * 创建练习题 A4 页面根容器。
     *
     * @return root container
     */
    public VBox createA4Paper() {
        VBox paper = new VBox();
        paper.getStyleClass().add("a4-paper");
        paper.setMinWidth(A4_WIDTH);
        paper.setPrefWidth(A4_WIDTH);
        paper.setMaxWidth(A4_WIDTH);
        paper.setMinHeight(A4_HEIGHT);
        paper.setPrefHeight(A4_HEIGHT);
        paper.setMaxHeight(A4_HEIGHT);
        // The inner width is 595 - 48 = 547, the same value the autofit fallback uses.
        paper.setPadding(new Insets(0, 24, 0, 24));
        return paper;
    }


    /**
     * 创建单个练习题页面。
     *
     * @param templateName header title
     * @param cfg          Form configuration
     * @param problems     current page problem list
     * @param pageNo       page number for footer display
     * @return exercise page
     */
    private VBox createExercisePage(
            String templateName,
            ExerciseConfig cfg,
            List<ExerciseProblem> problems,
            int pageNo
    ) {
        VBox paper = createA4Paper();
        // This 10 px spacing is counted as the three gaps in estimateReservedHeight, so the two
        // must change together.
        paper.setSpacing(10);
        // A null title renders as an empty label.
        Label title = new Label(templateName == null ? "" : templateName);
        title.setStyle("-fx-font-size: 22px; -fx-font-weight: bold; -fx-padding: 18 0 0 0;");
        title.setMaxWidth(Double.MAX_VALUE);
        title.setAlignment(Pos.TOP_CENTER);
        paper.getChildren().add(title);

        Node info = buildInfoRowTemplate(cfg);
        paper.getChildren().add(info);
        GridPane grid = buildExerciseGrid(cfg, problems);
        // The grid takes the leftover height so the footer stays at the bottom of the fixed-height
        // paper.
        VBox.setVgrow(grid, Priority.ALWAYS);
        paper.getChildren().add(grid);
        // Footer with page number
        Label footer = new Label("第" + pageNo + "页");
        footer.setPadding(new Insets(0, 0, 6, 0));
        footer.setStyle("-fx-text-fill: #999999; -fx-font-size: 12px;");
        footer.setMaxWidth(Double.MAX_VALUE);
        footer.setAlignment(Pos.CENTER);
        paper.getChildren().add(footer);
        return paper;
    }

    /**
     * 构建信息行模板节点（用于分页计算和渲染）。
     *
     * @param cfg Form configuration
     * @return info row node
     */
    public Node buildInfoRowTemplate(ExerciseConfig cfg) {
        // Each selected item gets an equal share of the row width
        HBox row = new HBox(18);
        row.setPadding(new Insets(6, 18, 20, 18));
        row.setAlignment(Pos.CENTER);
        int count = 0;
        if (cfg.showClassProperty().get()) count++;
        if (cfg.showNameProperty().get()) count++;
        if (cfg.showStudentIdProperty().get()) count++;
        if (cfg.showDateProperty().get()) count++;
        if (cfg.showScoreProperty().get()) count++;
        // With nothing selected the empty row is still returned. Its 6 + 20 px vertical padding
        // still takes space on the page.
        if (count == 0) return row;
        double paperInnerW = 529.0;
        // Worked example: with all five items shown, itemW = (529 - 4 * 18) / 5 = 91.4.
        double itemW = (paperInnerW - (count - 1) * 18) / count;
        if (cfg.showClassProperty().get()) row.getChildren().add(styledInfoNode("班级:", itemW));
        if (cfg.showNameProperty().get()) row.getChildren().add(styledInfoNode("姓名:", itemW));
        if (cfg.showStudentIdProperty().get()) row.getChildren().add(styledInfoNode("学号:", itemW));
        if (cfg.showDateProperty().get()) row.getChildren().add(styledInfoNode("日期:", itemW));
        if (cfg.showScoreProperty().get()) row.getChildren().add(styledInfoNode("得分:", itemW));
        return row;
    }

    // Clamp helper
    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Estimate the vertical space occupied by header decorations and paddings (excluding grid rows):
     * title bar + info row + footer + grid padding + spacings.
     */
    private double estimateReservedHeight(ExerciseConfig cfg) {
        // Header: title bar ~46px (font 22 + padding ~18), info row ~22px (16 line height + padding)
        double titleH = 46.0;
        double infoH = 22.0;
        // Footer ~16px
        double footerH = 16.0;
        // Grid top padding: 12
        double gridTopPadding = 12.0;
        // The four nodes are title, info row, grid and footer.
        double spacings = 3 * 10.0; // three gaps between four nodes
        return titleH + infoH + footerH + gridTopPadding + spacings;
    }

    /**
     * Build a styled info line: a label and an underline.
     *
     * @param prefix e.g., "班级:" or "姓名:"
     * @param itemW  desired min width for this item
     * @return an HBox containing label and underline
     */
    private Node styledInfoNode(String prefix, double itemW) {
        HBox h = new HBox(6);
        h.setAlignment(Pos.CENTER_LEFT);
        h.setMinWidth(itemW);
        h.setPrefWidth(itemW);
        h.setMaxWidth(itemW);

        Label l = new Label(prefix);
        l.setStyle("-fx-text-fill: #333333; -fx-font-size: 13px;");

        // Drawn underline
        Line line = new Line(0, 0, INFO_LINE_W, 0);
        line.setStroke(Color.web("#333333"));
        line.setStrokeWidth(1);
        // Wrap line into a small StackPane to respect height and alignment
        StackPane linePane = new StackPane(line);
        linePane.setPrefHeight(INFO_LINE_H);
        linePane.setAlignment(Pos.BOTTOM_LEFT);

        h.getChildren().addAll(l, linePane);
        return h;
    }

    private GridPane buildExerciseGrid(
            ExerciseConfig cfg,
            List<ExerciseProblem> problems
    ) {
        return buildExerciseGrid(cfg, problems, -1);
    }

    private GridPane buildExerciseGrid(ExerciseConfig cfg,
                                       List<ExerciseProblem> problems,
                                       double fixedVgap) {
        int cols = Math.max(1, cfg.getColumns());
        GridPane grid = new GridPane();
        grid.setPadding(new Insets(20, 0, 6, 0));
        grid.setHgap(GRID_HGAP);
        // Initial vertical gap: if fixedVgap provided (>=0), use it; otherwise start at 60px
        double vgap = fixedVgap >= 0 ? fixedVgap : 60.0;
        grid.setVgap(vgap);

        for (int c = 0; c < cols; c++) {
            ColumnConstraints cc = new ColumnConstraints();
            cc.setPercentWidth(100.0 / cols);
            grid.getColumnConstraints().add(cc);
        }

        for (int i = 0; i < problems.size(); i++) {
            // Cells fill row by row: with 3 columns, problem 7 goes to row 2, column 1.
            int r = i / cols;
            int c = i % cols;
            grid.add(buildExerciseCell(problems.get(i), cfg), c, r);
        }
        // 仅在未指定 fixedVgap 时根据估算的实际行高与可用高度反算行距；
        // 已传入 fixedVgap（>=0）时直接使用。
        if (fixedVgap < 0) {
            // At least one row, so an empty page still produces a positive divisor and row count.
            int rows = (int) Math.ceil(problems.size() / (double) cols);
            rows = Math.max(1, rows);
            double reserved = estimateReservedHeight(cfg);
            double usable = A4_HEIGHT - reserved;
            // 构建一行探测网格以测量真实行高
            GridPane probe = new GridPane();
            probe.setPadding(new Insets(12, 0, 0, 0)); // 近似 grid padding
            probe.setHgap(GRID_HGAP);
            probe.setVgap(2);
            for (int c = 0; c < cols; c++) {
                ColumnConstraints cc = new ColumnConstraints();
                cc.setPercentWidth(100.0 / cols);
                probe.getColumnConstraints().add(cc);
            }
            // Every probe column gets a cell so the measured height is a full row. The last
            // problem is reused when there are fewer problems than columns, so 2 problems in 4
            // columns probe problems 0, 1, 1, 1. An empty list leaves the probe empty.
            if (!problems.isEmpty()) {
                for (int c = 0; c < cols; c++) {
                    ExerciseProblem p = problems.get(Math.min(c, problems.size() - 1));
                    probe.add(buildExerciseCell(p, cfg), c, 0);
                }
            }
            // The probe is never shown, so CSS and layout must run here or its bounds stay
            // unmeasured.
            probe.applyCss();
            probe.layout();
            double rowH = probe.getBoundsInParent().getHeight();
            // A zero height would feed a meaningless gap into the formula, so 45 px stands in.
            if (rowH <= 0) {
                // 退化情况：给一个经验值，防止后续 NaN；该值不应影响正常路径
                rowH = 45.0;
            }
            // 行数不超过目标行数时按实际行数计算间隙数，否则按 TARGET_ROWS_PER_PAGE-1 计算
            int denom = Math.max(1, Math.min(rows, TARGET_ROWS_PER_PAGE) - 1);
            double desiredRows = Math.min(rows, TARGET_ROWS_PER_PAGE);
            double desiredVgap = (usable - desiredRows * rowH) / denom;
            double actualVgap;
            if (rows <= TARGET_ROWS_PER_PAGE) {
                actualVgap = clamp(desiredVgap, GRID_VGAP_MIN, GRID_VGAP_MAX); // 允许较大放大
            } else {
                // 行数超过目标行数：按全部行数均分剩余空间
                double denom2 = Math.max(1, rows - 1);
                double v2 = (usable - rows * rowH) / denom2;
                actualVgap = clamp(v2, GRID_VGAP_MIN, GRID_VGAP_MAX);
            }
            grid.setVgap(actualVgap);
        }
        // 边框由配置控制（showBorder）
        if (cfg.isShowBorder()) {
            grid.setBorder(new Border(new BorderStroke(
                    Color.web("#DDDDDD"),
                    BorderStrokeStyle.SOLID,
                    CornerRadii.EMPTY,
                    new BorderWidths(1)
            )));
        } else {
            grid.setBorder(null);
        }


        // Ensure css/layout before autofit so we can measure cells reliably
        grid.applyCss();
        grid.layout();
        applyAutoFitToGrid(grid, cfg);
        return grid;
    }

    /**
     * 构建单个题目单元（含题号、表达式、运算符、结果）。
     *
     * @param p   problem
     * @param cfg Form configuration
     * @return cell node
     */
    public Node buildExerciseCell(ExerciseProblem p, ExerciseConfig cfg) {
        HBox box = new HBox(6);
        box.setAlignment(Pos.CENTER_LEFT);
        box.setPadding(new Insets(0, 0, 0, 6));
        box.setMaxWidth(Double.MAX_VALUE);
        if (cfg.isShowQuestionNumber()) {
            // The trailing "." is what fitHBoxFonts uses to recognise this label and cap its size.
            Label no = new Label(p.index() + ".");
            no.setStyle("-fx-text-fill: #666666; -fx-font-size: 12px;");
            no.setMinWidth(Region.USE_PREF_SIZE);
            no.setWrapText(false);
            box.getChildren().add(no);
        }
        // Calculation mode: expression, "=", then the answer blank
        if (cfg.getMode() == ExerciseConfig.Mode.CALCULATION) {
            Label expr = new Label(p.a() + p.operator() + p.b());
            expr.setStyle("-fx-text-fill: #222222; -fx-font-size: 14px;");
            expr.setMinWidth(Region.USE_PREF_SIZE);
            expr.setWrapText(false);
            box.getChildren().add(expr);

            Label eq = new Label("=");
            eq.setStyle("-fx-text-fill: #222222; -fx-font-size: 14px;");
            eq.setMinWidth(Region.USE_PREF_SIZE);
            eq.setWrapText(false);
            box.getChildren().add(eq);

            // In calculation mode the blank holds the result; answers are shown only when
            // configured.
            Node answerNode = cfg.isShowAnswers() ? buildAnswerNodeWithAnswer(cfg, String.valueOf(p.result())) : buildAnswerNode(cfg);
            if (answerNode != null) {
                // Answer blanks keep at least 24 px so they do not collapse when the cell is
                // squeezed; a shown answer keeps its full width.
                if (answerNode instanceof Region r) r.setMinWidth(cfg.isShowAnswers() ? Region.USE_PREF_SIZE : ANSWER_BOX_W_MIN);
                box.getChildren().add(answerNode);
            }
            attachAutoFit(box, cfg);
            return box;
        }

        boolean blankLeft = p.blankLeft();
        if (blankLeft) {
            // a is blank at the beginning
            Node blank = cfg.isShowAnswers() ? buildAnswerNodeWithAnswer(cfg, String.valueOf(p.a())) : buildAnswerNode(cfg);
            if (blank != null) {
                if (blank instanceof Region r) r.setMinWidth(cfg.isShowAnswers() ? Region.USE_PREF_SIZE : ANSWER_BOX_W_MIN);
                box.getChildren().add(blank);
            }
            Label opb = new Label(p.operator() + p.b());
            opb.setStyle("-fx-text-fill: #222222; -fx-font-size: 14px;");
            opb.setMinWidth(Region.USE_PREF_SIZE);
            opb.setWrapText(false);
            box.getChildren().add(opb);
            Label eq = new Label("=");
            eq.setStyle("-fx-text-fill: #222222; -fx-font-size: 14px;");
            eq.setMinWidth(Region.USE_PREF_SIZE);
            eq.setWrapText(false);
            box.getChildren().add(eq);
            Label res = new Label(String.valueOf(p.result()));
            res.setStyle("-fx-text-fill: #222222; -fx-font-size: 14px;");
            res.setMinWidth(Region.USE_PREF_SIZE);
            res.setWrapText(false);
            box.getChildren().add(res);
            attachAutoFit(box, cfg);
            return box;
        }

        // default: b is blank
        Label aop = new Label(p.a() + p.operator());
        aop.setStyle("-fx-text-fill: #222222; -fx-font-size: 14px;");
        aop.setMinWidth(Region.USE_PREF_SIZE);
        aop.setWrapText(false);
        box.getChildren().add(aop);
        Node blank = cfg.isShowAnswers() ? buildAnswerNodeWithAnswer(cfg, String.valueOf(p.b())) : buildAnswerNode(cfg);
        if (blank != null) {
            if (blank instanceof Region r) r.setMinWidth(cfg.isShowAnswers() ? Region.USE_PREF_SIZE : ANSWER_BOX_W_MIN);
            box.getChildren().add(blank);
        }
        Label eq = new Label("=");
        eq.setStyle("-fx-text-fill: #222222; -fx-font-size: 14px;");
        eq.setMinWidth(Region.USE_PREF_SIZE);
        eq.setWrapText(false);
        box.getChildren().add(eq);
        Label res = new Label(String.valueOf(p.result()));
        res.setStyle("-fx-text-fill: #222222; -fx-font-size: 14px;");
        res.setMinWidth(Region.USE_PREF_SIZE);
        res.setWrapText(false);
        box.getChildren().add(res);
        attachAutoFit(box, cfg);
        return box;
    }

    // Attach text-overrun policy to labels so they don't show ellipsis; scaling handled elsewhere
    private void attachAutoFit(HBox box, ExerciseConfig cfg) {
        for (Node n : box.getChildren()) {
            if (n instanceof Label l) {
                // CLIP replaces the default ellipsis; width problems are left to the font shrink
                // and scale in applyAutoFitToGrid.
                l.setTextOverrun(OverrunStyle.CLIP);
            } else if (n instanceof StackPane sp) {
                // answer boxes may contain labels
                for (Node c : sp.getChildren()) {
                    // Only one level of StackPane children is reached, which matches how the
                    // answer boxes are built.
                    if (c instanceof Label l2) l2.setTextOverrun(OverrunStyle.CLIP);
                }
            }
        }
    }

    /**
     * After building the grid, measure each cell's content width and, when it exceeds the
     * column width minus horizontal padding, shrink the fonts and, if still too wide, scale the cell down.
     * This keeps all text inside the cell without ellipsis.
     */
    private void applyAutoFitToGrid(GridPane grid, ExerciseConfig cfg) {
        int cols = Math.max(1, cfg.getColumns());
        // Compute column width using actual grid inner width
        double gridW = grid.getWidth();
        if (gridW <= 0) {
            grid.applyCss();
            grid.layout();
            gridW = grid.getWidth();
        }
        // Fallback to default inner width if grid not measured yet
        if (gridW <= 0) gridW = (A4_WIDTH - 48); // paper padding 24px each side
        // Worked example: with the 547 px fallback and 3 columns, colW = (547 - 2 * 26) / 3 = 165.
        double colW = (gridW - (cols - 1) * GRID_HGAP) / cols;
        if (DEBUG_AUTOFIT) {
            System.out.println("[ExercisePageRenderer][autofit] cols=" + cols + " gridW=" + String.format("%.2f", gridW) + " hgap=" + GRID_HGAP + " colW=" + String.format("%.2f", colW) + " children=" + grid.getChildren().size());
        }
        int idx = 0;
        int overCount = 0;
        for (Node n : grid.getChildren()) {
            if (!(n instanceof HBox box)) continue;
            Integer c = GridPane.getColumnIndex(box);
            Integer r = GridPane.getRowIndex(box);
            int col = c == null ? 0 : c;
            int row = r == null ? 0 : r;
            if (DEBUG_AUTOFIT && idx < 0) {
                System.out.println("[ExercisePageRenderer][autofit] at r=" + row + " c=" + col);
            }
            // reserve a small padding band to avoid touching borders
            double maxW = Math.max(10, colW - 6);

            // Remove any previous constraints/scales to ensure a clean measurement state
            box.setScaleX(1.0);
            box.setTranslateX(0.0);
            // 清除之前的尺寸设置，避免影响测量
            box.setMaxWidth(Region.USE_COMPUTED_SIZE);
            box.setPrefWidth(Region.USE_COMPUTED_SIZE);
            box.setMinWidth(Region.USE_COMPUTED_SIZE);
            // Measure natural width from children to avoid scaled bounds influencing decisions
            box.applyCss();
            box.layout();
            // Width is summed from the children's text and preferred sizes rather than read from
            // bounds. This keeps an earlier scaleX or the width limit set below out of the result.
            double naturalW = measureHBoxContentWidth(box);

            // Constrain the cell width to the column width
            box.setMinWidth(0);
            box.setMaxWidth(maxW);
            box.setPrefWidth(maxW);

            // The 0.5 px tolerance absorbs rounding, since label widths are rounded up with
            // Math.ceil.
            boolean isOver = naturalW > maxW + 0.5;
            if (DEBUG_AUTOFIT && idx < 6) {
                System.out.println("[ExercisePageRenderer][autofit][MEASURE] cell#" + idx + " maxW=" + String.format("%.2f", maxW) + " naturalW=" + String.format("%.2f", naturalW) + " willScale=" + isOver);
            }
            if (isOver) {
                overCount++;
                // Prefer font-size shrinking first; then, if still overflow, apply scale as a fallback
                // Try shrink fonts to fit first
                fitHBoxFonts(box, maxW - 1);
                // After font shrink, re-measure
                box.applyCss();
                box.layout();
                double afterFontW = measureHBoxContentWidth(box);
                // The scale is taken from the shrunk width, since it applies to the shrunk text.
                double scale = (maxW - 1) / Math.max(1.0, afterFontW);
                scale = Math.max(0.5, Math.min(1.0, scale));
                if (afterFontW > maxW + 0.5) {
                    // Still overflow: use scale but keep inside max width bounds
                    box.setScaleX(scale);
                }
            }
            idx++;
        }
        // 输出 autofit 统计信息
        if (DEBUG_AUTOFIT) {
            System.out.println("[ExercisePageRenderer][autofit] overCount=" + overCount);
        }
    }

    /** Progressive font shrink to fit into maxWidth, preserving spacing. */
    private void fitHBoxFonts(HBox box, double maxWidth) {
        // A non-positive width returns at once and leaves the fonts unchanged.
        if (maxWidth <= 0) return;
        double baseQuestion = 12.0;
        double baseText = 14.0;
        double min = 5.0;
        double size = baseText;
        // Sizes step down from 14 to 5 by 0.5, at most 19 tries. If none fits, the fonts stay at 5
        // and the caller's scale fallback takes over.
        while (size >= min) {
            // apply to all textual children
            for (Node n : box.getChildren()) {
                if (n instanceof Label l) {
                    // question number label never exceeds its base size
                    boolean isNo = l.getText() != null && l.getText().endsWith(".");
                    double s = isNo ? Math.min(size, baseQuestion) : size;
                    l.setFont(Font.font(l.getFont().getFamily(), s));
                } else if (n instanceof StackPane sp) {
                    for (Node c : sp.getChildren()) {
                        if (c instanceof Label l2) {
                            l2.setFont(Font.font(l2.getFont().getFamily(), size));
                        }
                    }
                }
            }
            box.applyCss();
            box.layout();
            // scaleX is still 1 here, because the caller scales only after this method returns, so
            // these bounds are the unscaled width.
            double actualW = box.getBoundsInParent().getWidth();
            if (actualW <= 0) actualW = box.prefWidth(-1);
            if (actualW <= maxWidth) return;
            size -= 0.5;
        }
    }

    /**
     * 构建空白答案框，根据配置显示不同样式。
     *
     * @param cfg Form configuration
     * @return 答案框节点（根据配置返回不同样式）
     */
    private Node buildAnswerNode(ExerciseConfig cfg) {
        return switch (cfg.getAnswerBoxStyle()) {
            case UNDERLINE -> {
                // The 24 px line matches the box's 24 px minimum width.
                Line line = new Line(0, 0, ANSWER_BOX_W_MIN, 0);  // 与width=24保持一致
                line.setStroke(Color.web("#222222"));  // 与表达式颜色一致
                line.setStrokeWidth(1);
                line.setStrokeLineCap(StrokeLineCap.BUTT);
                StackPane sp = new StackPane(line);
                sp.setPrefSize(ANSWER_BOX_W_MIN, ANSWER_BOX_H);
                sp.setMinSize(ANSWER_BOX_W_MIN, ANSWER_BOX_H);
                // Height is fixed at 18 while width may stretch.
                sp.setMaxSize(Double.MAX_VALUE, ANSWER_BOX_H);
                StackPane.setAlignment(line, Pos.BOTTOM_LEFT);
                yield sp;
            }
            case PAREN -> {
                StackPane sp = new StackPane();
                sp.setPrefHeight(ANSWER_BOX_H);
                sp.setMinHeight(ANSWER_BOX_H);
                sp.setMaxHeight(ANSWER_BOX_H);
                Label l = new Label("(  )");
                l.setStyle("-fx-text-fill: #222222; -fx-font-size: 14px;");
                l.setMinWidth(Region.USE_PREF_SIZE);
                l.setWrapText(false);
                sp.getChildren().add(l);
                StackPane.setAlignment(l, Pos.CENTER);  // 标签居中
                sp.setMinWidth(Region.USE_PREF_SIZE);  // 保持使用首选尺寸
                yield sp;  // 不设置alignment，保持默认
            }
            case GRID -> {
                Region r = new Region();
                r.setPrefSize(ANSWER_BOX_W_MIN, ANSWER_BOX_H);
                r.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
                r.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
                r.setBorder(new Border(new BorderStroke(
                        Color.web("#666666"),  // 框的颜色
                        BorderStrokeStyle.SOLID,
                        CornerRadii.EMPTY,
                        new BorderWidths(1)
                )));
                yield r;
            }
            case NONE -> {
                StackPane sp = new StackPane();
                sp.setPrefHeight(ANSWER_BOX_H);
                sp.setMinHeight(ANSWER_BOX_H);
                sp.setMaxHeight(ANSWER_BOX_H);
                yield sp;
            }
        };
    }


    /**
     * 构建带答案的答案框节点。
     *
     * @param cfg    Form configuration
     * @param answer 答案值
     * @return 答案框节点（根据配置返回不同样式，带答案值）
     */
    private Node buildAnswerNodeWithAnswer(ExerciseConfig cfg, String answer) {
        return switch (cfg.getAnswerBoxStyle()) {
            case UNDERLINE -> {
                // 根据答案长度动态调整线的长度
                int answerLength = answer == null ? 0 : answer.length();
                // 基础宽度24，每多一个字符增加8像素宽度
                double dynamicWidth = ANSWER_BOX_W_MIN + (answerLength - 3) * 8; // 假设默认答案长度为3
                dynamicWidth = Math.max(ANSWER_BOX_W_MIN, dynamicWidth); // 确保最小宽度为24

                Line line = new Line(0, 0, dynamicWidth, 0);
                line.setStroke(Color.web("#222222"));
                line.setStrokeWidth(1);
                line.setStrokeLineCap(StrokeLineCap.BUTT);
                Label val = new Label(answer == null ? "" : answer);
                val.setStyle("-fx-text-fill: #222222; -fx-font-size: 14px;");
                val.setMinHeight(Region.USE_PREF_SIZE);
                val.setAlignment(Pos.CENTER);
                val.setMaxHeight(Double.MAX_VALUE);
                val.setMinWidth(Region.USE_PREF_SIZE);
                val.setWrapText(false);
                StackPane sp = new StackPane();
                sp.setPrefHeight(ANSWER_BOX_H);
                sp.setMinHeight(ANSWER_BOX_H);
                sp.setMaxHeight(ANSWER_BOX_H);
                // 绑定线的长度到Label的宽度
                line.endXProperty().bind(val.widthProperty());
                sp.setMinWidth(Region.USE_PREF_SIZE);  // 使用首选宽度
                sp.getChildren().addAll(line, val);
                // 线在底部，文本居中
                StackPane.setAlignment(line, Pos.BOTTOM_LEFT);
                StackPane.setAlignment(val, Pos.CENTER);
                yield sp;
            }
            case PAREN -> {
                StackPane sp = new StackPane();
                sp.setPrefHeight(ANSWER_BOX_H);
                sp.setMinHeight(ANSWER_BOX_H);
                sp.setMaxHeight(ANSWER_BOX_H);
                Label l = new Label("(" + (answer == null ? "" : answer) + ")");
                l.setStyle("-fx-text-fill: #222222; -fx-font-size: 14px;");
                l.setMinWidth(Region.USE_PREF_SIZE);
                l.setWrapText(false);
                sp.getChildren().add(l);
                StackPane.setAlignment(l, Pos.CENTER);  // 标签居中
                sp.setMinWidth(Region.USE_PREF_SIZE);  // 保持使用首选尺寸
                yield sp;  // 不设置alignment，保持默认
            }
            case GRID -> {
                StackPane cell = new StackPane();
                cell.setPrefHeight(ANSWER_BOX_H);
                cell.setMinHeight(ANSWER_BOX_H);
                cell.setMaxHeight(ANSWER_BOX_H);
                cell.setMaxWidth(Region.USE_PREF_SIZE);
                cell.setBorder(new Border(new BorderStroke(
                        Color.web("#666666"),
                        BorderStrokeStyle.SOLID,
                        CornerRadii.EMPTY,
                        new BorderWidths(1)
                )));
                Label l = new Label(answer == null ? "" : answer);
                l.setStyle("-fx-text-fill: #222222; -fx-font-size: 12px;");
                l.setMinWidth(ANSWER_BOX_W_MIN - 2);  // 加上两侧 1px 边框，方格至少 24px 宽
                l.setWrapText(false);
                l.setAlignment(Pos.CENTER);
                cell.getChildren().add(l);
                StackPane.setAlignment(l, Pos.CENTER);
                yield cell;
            }
            case NONE -> {
                StackPane sp = new StackPane();
                sp.setPrefHeight(ANSWER_BOX_H);
                sp.setMinHeight(ANSWER_BOX_H);
                sp.setMaxHeight(ANSWER_BOX_H);
                Label l = new Label(answer == null ? "" : answer);
                l.setStyle("-fx-text-fill: #222222; -fx-font-size: 14px;");
                l.setAlignment(Pos.CENTER);
                l.setMaxWidth(Double.MAX_VALUE);
                l.setMaxHeight(Double.MAX_VALUE);
                sp.getChildren().add(l);
                StackPane.setAlignment(l, Pos.CENTER);
                yield sp;
            }
        };
    }


    /**
     * 生成节点快照图像。
     *
     * @param node target node
     * @return snapshot image
     */
    public WritableImage snapshot(Node node) {
        SnapshotParameters params = new SnapshotParameters();
        params.setFill(Color.WHITE);
        // Passing null makes JavaFX create an image sized to the node; the white fill paints
        // transparent areas white.
        return node.snapshot(params, null);
    }
}
