/*
 * Builds the configuration panel for Chinese character practice sheets and keeps a live preview of
 * the rendered pages in step with it. Each card control writes into a shared ChineseConfig taken
 * from TemplateConfigStateStore and then calls updatePreview. That call restarts a 60 ms
 * PauseTransition, and when it ends renderPreviewNow asks ChinesePreviewRenderer for page VBoxes
 * and puts them in the preview wrapper. initializeData fetches the config again, shows or hides
 * the font card for the stroke-order template, and renders once with previews suppressed while it
 * does so. Printing renders a fresh set of pages, while PNG and PDF export take the pages already
 * on screen.
 */
package com.example.workbookgenerator.view;

import com.example.workbookgenerator.export.ExportPrintService;
import com.example.workbookgenerator.render.ChineseFontManager;
import com.example.workbookgenerator.render.ChinesePreviewRenderer;
import com.example.workbookgenerator.render.PaginationCalculator;
import com.example.workbookgenerator.view.config.ChineseConfig;
import com.example.workbookgenerator.view.config.ChineseTemplate;
import com.example.workbookgenerator.view.ui.ChineseTextbookPicker;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import javafx.animation.PauseTransition;
import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.springframework.stereotype.Component;

/**
 * 语文模板配置面板控制器。
 * 
 * - 右侧预览：由 ChinesePreviewRenderer 渲染出的原生页面
 * - 左侧配置：TitledPane 卡片 + action-bar（打印/导出）
 * 
 */
@Component
public class ChineseTemplateConfigController {
    /**
     * Created on the first preview request and restarted by every later one, so a burst of changes
     * gives one render 60 ms after the last of them.
     */
    private PauseTransition previewDebounce;
    /**
     * Set by each request and cleared just before the debounced render runs, so the finish handler
     * does nothing when no request came since the last render.
     */
    private boolean previewDirty = false;
    /**
     * True only while initializeData adjusts the config, so requests raised by those changes are
     * dropped; initializeData then renders once itself.
     */
    private boolean suppressPreview = false;
    /**
     * Applied to both axes of the preview wrapper, so at 1.0 the pages appear at the size the
     * renderer gives them.
     */
    private static final double PREVIEW_SCALE = 1.0;

    @FXML private SplitPane mainSplitPane;

    @FXML private AnchorPane previewAnchorPane;
    @FXML private ScrollPane previewScrollPane;
    @FXML private VBox previewContentWrapper;

    @FXML private AnchorPane configAnchorPane;
    @FXML private ScrollPane configScrollPane;
    @FXML private VBox configContent;
    @FXML private VBox actionBarContainer;

    /**
     * Passed to ChineseTemplate.fromTemplateName on every card build, render and print, so a new
     * name only takes effect after the cards are rebuilt or a render runs.
     */
    private String templateName;
    /**
     * The config object held by TemplateConfigStateStore; controls built by buildConfigUi bind to
     * whichever instance this field holds when they are built.
     */
    private ChineseConfig cfg;

    /**
     * The same renderer serves both the on-screen preview and the pages built for printing.
     */
    private final ChinesePreviewRenderer previewRenderer = new ChinesePreviewRenderer(new PaginationCalculator());
    private final ExportPrintService exportPrintService = new ExportPrintService();

    /**
     * Reassigned on every buildConfigUi, so initializeData always hides or shows the card that is
     * currently in the panel.
     */
    private TitledPane fontPane;
    /** A reading chosen in the preview redraws the pages, so every cell of its row shows it. */
    private final InvalidationListener pinyinOverridesChanged = o -> updatePreview();

    /**
     * Writes a debug line to standard output, prefixed with the class name.
     */
    private static void dbg(String msg) {
        System.out.println("[ChineseTemplateConfigController] " + msg);
    }

    /**
     * The code-source lookup runs inside a try that ignores exceptions, and it also checks for
     * null first, so when no location can be found the log line shows "null" and nothing is
     * thrown.
     */
    private void dbgRuntimeSignature(ChineseTemplate t, boolean isStrokeOrder) {
        // signature: a quick way to confirm which compiled version is running
        URL loc = null;
        try {
            if (getClass().getProtectionDomain() != null && getClass().getProtectionDomain().getCodeSource() != null) {
                loc = getClass().getProtectionDomain().getCodeSource().getLocation();
            }
        } catch (Exception ignored) {
        }
        dbg("runtime: templateName='" + templateName + "', mapped=" +
                (t == null ? "null" : t.name()) + ", isStrokeOrder=" + isStrokeOrder +
                ", classLocation=" + String.valueOf(loc == null ? "null" : loc));
    }

    @FXML
    public void initialize() {
        // 左右布局：分隔位置 0.7，右侧配置区固定 360
        mainSplitPane.setDividerPositions(0.7);
        // The preview side never shrinks below 635. The config side gets equal min, pref and max
        // widths, which pins it at exactly 360.
        previewAnchorPane.setMinWidth(635);
        configAnchorPane.setMinWidth(360);
        configAnchorPane.setPrefWidth(360);
        configAnchorPane.setMaxWidth(360);

        // 预览缩放：对 wrapper 做 scaleX/scaleY
        previewContentWrapper.setScaleX(PREVIEW_SCALE);
        previewContentWrapper.setScaleY(PREVIEW_SCALE);

        // 从状态存储获取（或创建）配置；initializeData() 会再次绑定
        cfg = TemplateConfigStateStore.getOrCreateChineseConfig(ChineseConfig::new);

        System.out.println("[ChineseTemplateConfigController] initialize: prebind cfg@" +
                System.identityHashCode(cfg));

        // The cards read and bind cfg as they are built, so this has to come after cfg is fetched.
        buildConfigUi();
        buildActionBar();
    }

    /**
     * The advanced card decides at build time whether to show the font-size slider and training
     * toggle, so a new template name needs a full rebuild of the cards.
     */
    public void setTemplateName(String templateName) {
        this.templateName = templateName;
        buildConfigUi();
    }

    /**
     * 重新绑定配置，按模板调整字体卡片，然后渲染预览。
     */
    public void initializeData() {
        // Fetches the config again from the store. Removing the listener before adding it means
        // repeated calls leave exactly one overrides listener on this object.
        this.cfg = TemplateConfigStateStore.getOrCreateChineseConfig(ChineseConfig::new);
        cfg.pinyinOverridesProperty().removeListener(pinyinOverridesChanged);
        cfg.pinyinOverridesProperty().addListener(pinyinOverridesChanged);

        System.out.println("[ChineseTemplateConfigController] initializeData: bind cfg@" +
                System.identityHashCode(cfg) + " templateName=" + templateName +
                " width=" + cfg.widthProperty().get() +
                " gridType=" + cfg.gridTypeProperty().get() +
                " color=" + cfg.colorProperty().get() +
                " strokeMode=" + cfg.strokeModeProperty().get() +
                " contentLen=" + (cfg.contentProperty().get() == null ? 0 : cfg.contentProperty().get().length()));

        // 先抑制预览，配置调整完成后再渲染一次
        this.suppressPreview = true;
        // Preview requests stay suppressed from here until rendering is switched back on below, so
        // the font-size change made for the stroke-order template does not schedule a render of
        // its own.
        ChineseTemplate t = ChineseTemplate.fromTemplateName(templateName);
        boolean isStrokeOrder = (t == ChineseTemplate.STROKE_ORDER);
        dbgRuntimeSignature(t, isStrokeOrder);
        if (t == ChineseTemplate.STROKE_ORDER) {
            // 笔顺示范：隐藏整个【字体】折叠卡片，并固定字号为 3
            if (fontPane != null) {
                // An unmanaged, invisible card takes no layout space, so the cards below it move
                // up with no gap.
                fontPane.setManaged(false);
                fontPane.setVisible(false);
            }
            // Matches the fixed level 3 that buildAdvancedPane uses for this template, so the
            // config holds 3 even if it was built with another level.
            cfg.fontSizeLevelProperty().set(3);
        } else {
            // 其他模板：显示【字体】折叠卡片
            if (fontPane != null) {
                fontPane.setManaged(true);
                fontPane.setVisible(true);
            }
        }

        this.suppressPreview = false;
        // Renders at once, skipping the 60 ms debounce, so the preview matches the adjusted config
        // as soon as data is loaded.
        renderPreviewNow();
    }


    /**
     * Clears the panel and builds all five cards again from the current cfg and templateName.
     * fontPane is assigned while the argument list is evaluated, so it refers to the new card
     * before the next step runs.
     */
    private void buildConfigUi() {
        configContent.getChildren().clear();
        configContent.getChildren().addAll(
                buildBasicPane(),
                buildPersonalPane(),
                buildAdvancedPane(),
                buildImportPane(),
                (fontPane = buildFontPane())
        );

        // 重建后字体卡片默认可见
        fontPane.setManaged(true);
        fontPane.setVisible(true);
    }

    private TitledPane buildBasicPane() {
        TitledPane tp = titled("基础", true);
        VBox body = bodyBox();

        // 格子：十 米 X 空（单选）
        ToggleGroup gridGroup = new ToggleGroup();
        ToggleButton b1 = gridBtn(gridGroup, "十", ChineseConfig.GridType.CROSS_DASH);
        ToggleButton b2 = gridBtn(gridGroup, "米", ChineseConfig.GridType.MI_DASH);
        ToggleButton b3 = gridBtn(gridGroup, "X", ChineseConfig.GridType.X_DASH);
        ToggleButton b4 = gridBtn(gridGroup, "空", ChineseConfig.GridType.BLANK);
        HBox grids = new HBox(8, b1, b2, b3, b4);
        grids.setAlignment(Pos.CENTER_LEFT);
        rowNode(body, "格子：", grids);
        // The saved grid type is restored before the listener is attached, so this restore neither
        // writes back to cfg nor requests a preview.
        selectToggleByUserData(gridGroup, cfg.gridTypeProperty().get());
        gridGroup.selectedToggleProperty().addListener((obs, o, n) -> {
            // A null value arrives when the selected ToggleButton is clicked again and the group
            // ends up with nothing selected. cfg then keeps the last grid type.
            if (n != null) {
                cfg.gridTypeProperty().set((ChineseConfig.GridType) n.getUserData());
                updatePreview();
            }
        });

        // 宽度
        ComboBox<String> width = new ComboBox<>();
        width.getItems().setAll("1.3cm", "1.5cm", "2.0cm");
        width.setPrefWidth(220);
        // The binding copies cfg's width into the box right away, and later choices flow back into
        // cfg.
        width.valueProperty().bindBidirectional(cfg.widthProperty());
        // 让预览宽度随配置更新，否则 UI 只更新 cfg 不会触发渲染
        width.valueProperty().addListener((obs, o, n) -> updatePreview());
        row(body, "宽度：", width);

        // 颜色
        ToggleGroup colorGroup = new ToggleGroup();
        ToggleButton c1 = colorBtn(colorGroup, "#E53935", ChineseConfig.ColorOption.RED);
        ToggleButton c2 = colorBtn(colorGroup, "#43A047", ChineseConfig.ColorOption.GREEN);
        ToggleButton c3 = colorBtn(colorGroup, "#1E88E5", ChineseConfig.ColorOption.BLUE);
        ToggleButton c4 = colorBtn(colorGroup, "#212121", ChineseConfig.ColorOption.BLACK);
        HBox colors = new HBox(10, c1, c2, c3, c4);
        colors.setAlignment(Pos.CENTER_LEFT);
        rowNode(body, "颜色：", colors);
        selectToggleByUserData(colorGroup, cfg.colorProperty().get());
        colorGroup.selectedToggleProperty().addListener((obs, o, n) -> {
            if (n != null) {
                cfg.colorProperty().set((ChineseConfig.ColorOption) n.getUserData());
                updatePreview();
            }
        });

        // 描红：全描 / 半描 / 不描
        ToggleGroup strokeGroup = new ToggleGroup();
        RadioButton full = new RadioButton("全描");
        RadioButton half = new RadioButton("半描");
        RadioButton none = new RadioButton("不描");
        full.setToggleGroup(strokeGroup);
        half.setToggleGroup(strokeGroup);
        none.setToggleGroup(strokeGroup);
        full.setUserData(ChineseConfig.StrokeMode.FULL);
        half.setUserData(ChineseConfig.StrokeMode.HALF);
        none.setUserData(ChineseConfig.StrokeMode.NONE);
        HBox strokes = new HBox(18, full, half, none);
        strokes.setAlignment(Pos.CENTER_LEFT);
        rowNode(body, "描红：", strokes);
        // Stroke mode is restored by comparing enum identity against each radio's userData, before
        // the listener exists, so cfg is left as it is.
        for (Toggle t : strokeGroup.getToggles()) {
            if (t.getUserData() == cfg.strokeModeProperty().get()) {
                strokeGroup.selectToggle(t);
                break;
            }
        }
        strokeGroup.selectedToggleProperty().addListener((obs, o, n) -> {
            if (n != null) {
                cfg.strokeModeProperty().set((ChineseConfig.StrokeMode) n.getUserData());
                updatePreview();
            }
        });

        // 内容：最多 40 字
        VBox contentBox = new VBox(6);
        TextArea ta = new TextArea();
        ta.getStyleClass().add("cn-textarea");
        ta.setWrapText(true);
        ta.setPrefRowCount(4);
        Label count = new Label();
        count.getStyleClass().add("cn-count");
        HBox countRow = new HBox(count);
        countRow.setAlignment(Pos.CENTER_RIGHT);

        // 约束：最多 40 字（Java 侧兜底）
        ta.textProperty().addListener((obs, o, n) -> {
            if (n != null && n.length() > 40) {
                // 直接截断，粘贴/拖拽进来的超长文本也能限住
                ta.setText(n.substring(0, 40));
                return;
            }
            int len = n == null ? 0 : n.length();
            count.setText(len + "/40");
            // Readings are stored by position, so new content drops them; a new box's first fill is no change.
            if (o != null && !o.isEmpty()) cfg.pinyinOverridesProperty().clear();
            updatePreview();
        });

        // 兜底：阻止用户继续输入（粘贴可能绕过 KEY_TYPED，但上面的 textProperty 截断会兜住）
        ta.addEventFilter(KeyEvent.KEY_TYPED, e -> {
            if (ta.getSelectedText().length() > 0) {
                return;
            }
            if (ta.getText().length() >= 40) {
                e.consume();
            }
        });
        // The binding copies cfg's content into the still-empty box, so the listener above sees an
        // empty old value. The counter and preview update, but stored readings are kept.
        ta.textProperty().bindBidirectional(cfg.contentProperty());

        // 默认值（仅在 cfg 没有值时注入）
        String init = "习题字帖打印生成器";
        // The sample text is put in only when cfg has no content, so content restored from the
        // store is never overwritten.
        if (cfg.contentProperty().get() == null || cfg.contentProperty().get().isEmpty()) {
            ta.setText(init);
            cfg.contentProperty().set(init);
        } else {
            // 已有内容：超过 40 字时截断后写回
            String currentContent = cfg.contentProperty().get();
            // Saved content longer than 40 characters is cut to its first 40 and stored back, so
            // the box and cfg agree.
            if (currentContent.length() > 40) {
                currentContent = currentContent.substring(0, 40);
                ta.setText(currentContent);
                cfg.contentProperty().set(currentContent);
            } else {
                ta.setText(currentContent);
            }
        }
        // 初始字数
        count.setText(ta.getText().length() + "/40");

        contentBox.getChildren().addAll(ta, countRow);
        rowNode(body, "内容：", contentBox);

        tp.setContent(body);
        return tp;
    }

    private TitledPane buildPersonalPane() {
        TitledPane tp = titled("个人信息：", true);
        VBox body = bodyBox();

        HBox chips = new HBox(6);
        chips.getStyleClass().add("cfg-chip-row");
        // Each chip is bound both ways to its show flag in cfg and requests a preview when
        // toggled.
        ToggleButton c1 = chip("班级", cfg.showClassProperty());
        ToggleButton c2 = chip("姓名", cfg.showNameProperty());
        ToggleButton c3 = chip("学号", cfg.showStudentIdProperty());
        ToggleButton c4 = chip("日期", cfg.showDateProperty());
        ToggleButton c5 = chip("得分", cfg.showScoreProperty());
        chips.getChildren().addAll(c1, c2, c3, c4, c5);

        body.getChildren().add(chips);

        tp.setContent(body);
        return tp;
    }

    private TitledPane buildAdvancedPane() {
        TitledPane tp = titled("高级设置", true);
        VBox body = bodyBox();

        ComboBox<Integer> blanks = new ComboBox<>();
        blanks.getItems().setAll(0, 1, 2, 3, 4, 5);
        blanks.setPrefWidth(220);
        // select(int) picks by position. Because the items are 0 to 5 in order, the position
        // equals the stored number of blank lines.
        blanks.getSelectionModel().select(cfg.blankLinesProperty().get());
        blanks.valueProperty().addListener((obs, o, n) -> {
            // A cleared combo box is stored as zero blank lines.
            cfg.blankLinesProperty().set(n == null ? 0 : n);
            updatePreview();
        });
        row(body, "空行：", blanks);

        // 字号：笔顺示范以外的模板可调
        ChineseTemplate t = ChineseTemplate.fromTemplateName(templateName);
        boolean isStrokeOrder = (t == ChineseTemplate.STROKE_ORDER);

        if (!isStrokeOrder) {
            // Range 1 to 4 with major ticks of 1 and snapping on, so the slider settles on whole
            // levels. The listener stores intValue, which drops any fraction.
            Slider fontSize = new Slider(1, 4, cfg.fontSizeLevelProperty().get());
            fontSize.setMajorTickUnit(1);
            fontSize.setMinorTickCount(0);
            fontSize.setSnapToTicks(true);
            fontSize.setPrefWidth(160);
            fontSize.getStyleClass().add("cn-slider-font");
            HBox fontRow = new HBox(10, smallA(), fontSize, bigA());
            fontRow.setAlignment(Pos.CENTER_LEFT);
            rowNode(body, "字号：", fontRow);

            fontSize.valueProperty().addListener((obs, o, n) -> {
                // A missing value falls back to level 2.
                cfg.fontSizeLevelProperty().set(n == null ? 2 : n.intValue());
                updatePreview();
            });
        } else {
            // 笔顺示范：固定为 3
            cfg.fontSizeLevelProperty().set(3);
        }

        // 描红透明度
        Slider opacity = new Slider(0, 100, cfg.strokeOpacityProperty().get());
        opacity.setPrefWidth(160);
        opacity.getStyleClass().add("cn-slider-opacity");
        Label percent = new Label(cfg.strokeOpacityProperty().get() + "%");
        percent.getStyleClass().add("cn-percent");
        HBox opRow = new HBox(10, opacity, percent);
        opRow.setAlignment(Pos.CENTER_LEFT);
        rowNode(body, "描红透明度：", opRow);

        opacity.valueProperty().addListener((obs, o, n) -> {
            // A missing value falls back to 40 percent.
            int v = n == null ? 40 : n.intValue();
            cfg.strokeOpacityProperty().set(v);
            percent.setText(v + "%");
            updatePreview();
        });

        // 渐进训练（笔顺示范不显示）
        if (!isStrokeOrder) {
            ToggleButton progressiveBtn = new ToggleButton("渐进训练");
            progressiveBtn.setMaxWidth(Double.MAX_VALUE);
            progressiveBtn.getStyleClass().add("cn-progressive-btn");
            progressiveBtn.setSelected(cfg.progressiveTrainingProperty().get());
            progressiveBtn.selectedProperty().addListener((obs, o, n) -> {
                cfg.progressiveTrainingProperty().set(n);
                updatePreview();
            });
            rowNode(body, "训练模式：", progressiveBtn);
        }

        tp.setContent(body);
        return tp;
    }

    private TitledPane buildImportPane() {
        TitledPane tp = titled("教材一键导入：", true);
        VBox body = bodyBox();

        Button pick = new Button("+ 点击选择教材内容进行练习");
        pick.getStyleClass().add("cn-import");
        pick.setMaxWidth(Double.MAX_VALUE);
        pick.setMinHeight(80);
        // The picker's result is handled as follows. Commas, 、 and whitespace are removed.
        // Repeated characters are dropped by code point, keeping the order in which they first
        // appear. The result is then cut to 40 UTF-16 chars. Example: "天，地 天人" becomes "天地人".
        pick.setOnAction(e -> {
            // The owner is null when the panel is not yet in a scene.
            Stage owner = getStageSafe();
            ChineseTextbookPicker.show(owner, (selected) -> {
                String safe = selected == null ? "" : selected;
                safe = safe.replaceAll("[，,、\\s]", ""); // 去掉逗号顿号空白
                // 去重：只保留首次出现
                LinkedHashSet<Integer> seen = new LinkedHashSet<>();
                safe.codePoints().forEach(seen::add);
                StringBuilder out = new StringBuilder();
                for (Integer cp : seen) {
                    out.appendCodePoint(cp);
                }
                String result = out.toString();
                if (result.length() > 40) {
                    result = result.substring(0, 40);
                }
                // Because the text box is bound to this property, the new text reaches the box.
                // Its listener then updates the counter and clears stored readings when the
                // earlier content was not empty.
                cfg.contentProperty().set(result);
                updatePreview();
            });
        });
        body.getChildren().add(pick);

        tp.setContent(body);
        return tp;
    }

    private TitledPane buildFontPane() {
        TitledPane tp = titled("字体：", true);
        VBox body = bodyBox();

        ToggleGroup g = new ToggleGroup();
        RadioButton r1 = new RadioButton("硬笔楷书");
        RadioButton r2 = new RadioButton("硬笔行书");
        RadioButton r3 = new RadioButton("方正楷体");
        RadioButton r4 = new RadioButton("文鼎中楷");

        // radio 文字渲染使用对应字体预览（加载失败就回退默认）
        try {
            r1.setFont(Font.font(ChineseFontManager.loadAndGetFamily(ChineseConfig.FontFace.YING_KAI), 13));
            r2.setFont(Font.font(ChineseFontManager.loadAndGetFamily(ChineseConfig.FontFace.YING_XING), 13));
            r4.setFont(Font.font(ChineseFontManager.loadAndGetFamily(ChineseConfig.FontFace.WEN_DING_ZHONG_KAI), 13));
        } catch (Exception ignored) {}

        r1.setToggleGroup(g); r2.setToggleGroup(g); r3.setToggleGroup(g); r4.setToggleGroup(g);
        r1.setUserData(ChineseConfig.FontFace.YING_KAI);
        r2.setUserData(ChineseConfig.FontFace.YING_XING);
        r3.setUserData(ChineseConfig.FontFace.FANG_ZHENG_KAI);
        r4.setUserData(ChineseConfig.FontFace.WEN_DING_ZHONG_KAI);

        // The saved font face is restored by identity before the listener is attached, so this
        // restore does not write back to cfg.
        for (Toggle t : g.getToggles()) {
            if (t.getUserData() == cfg.fontFaceProperty().get()) {
                g.selectToggle(t);
                break;
            }
        }
        g.selectedToggleProperty().addListener((obs, o, n) -> {
            if (n != null) {
                cfg.fontFaceProperty().set((ChineseConfig.FontFace) n.getUserData());
                updatePreview();
            }
        });

        GridPane grid = new GridPane();
        grid.setHgap(18);
        grid.setVgap(10);
        grid.add(r1, 0, 0);
        grid.add(r2, 1, 0);
        grid.add(r3, 0, 1);
        grid.add(r4, 1, 1);

        body.getChildren().add(grid);
        tp.setContent(body);
        return tp;
    }

    /**
     * Clears the container first, so the bar holds exactly one button row and hint. The style
     * class, though, is added again on every call.
     */
    private void buildActionBar() {
        actionBarContainer.getChildren().clear();
        actionBarContainer.getStyleClass().add("cn-action-bar");
        actionBarContainer.setPadding(new Insets(12, 18, 12, 18));

        Button print = new Button("打印");
        print.getStyleClass().add("cn-btn-print");
        Button export = new Button("导出");
        export.getStyleClass().add("cn-btn-export");

        // 按钮前加图标（14x14）
        try {
            // If the image resource is missing, getResource returns null and the call throws. The
            // catch then leaves the button without an icon.
            ImageView iv = new ImageView(new Image(getClass().getResource("/images/print.png").toExternalForm()));
            iv.setFitWidth(14);
            iv.setFitHeight(14);
            print.setGraphic(iv);
        } catch (Exception ignored) {}
        try {
            ImageView iv = new ImageView(new Image(getClass().getResource("/images/export.png").toExternalForm()));
            iv.setFitWidth(14);
            iv.setFitHeight(14);
            export.setGraphic(iv);
        } catch (Exception ignored) {}

        // 底栏：按钮与整条文本容器居中，按钮垂直居中，提示文字单独一行并水平居中展示
        HBox buttons = new HBox(0);
        buttons.setAlignment(Pos.CENTER);
        // 按钮行高度固定为 40
        buttons.setMinHeight(40);
        buttons.setPrefHeight(40);
        buttons.setMaxHeight(40);
        Region divider = new Region();
        divider.getStyleClass().add("cn-action-divider");
        divider.setMinWidth(1);
        divider.setPrefWidth(1);
        divider.setMaxWidth(1);

        // 两个按钮宽度相等：填充可用宽度
        print.setMaxWidth(Double.MAX_VALUE);
        export.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(print, Priority.ALWAYS);
        HBox.setHgrow(export, Priority.ALWAYS);

        buttons.getChildren().addAll(print, divider, export);

        Label hint = new Label();
        hint.getStyleClass().add("cn-hint");
        hint.setMaxWidth(Double.MAX_VALUE);
        hint.setAlignment(Pos.CENTER);

        // 提示文字：非关键词默认颜色，关键词“标红”加强提示
        Text normal1 = new Text("多音字已");
        Text keyword = new Text("标红");
        Text normal2 = new Text("，可通过点击标红区更改拼音");
        // 关键词用红色 + 背景色
        keyword.setStyle("-fx-fill: #D32F2F; -fx-background-color: rgba(244,67,54,0.18); -fx-padding: 0 4 0 4; -fx-background-radius: 3;");
        // A TextFlow lets only the keyword carry its own colour inside one centred line.
        TextFlow tf = new TextFlow(normal1, keyword, normal2);
        tf.setTextAlignment(TextAlignment.CENTER);
        tf.setMaxWidth(Double.MAX_VALUE);
        // label 不显示文字，改用 TextFlow 作为图形
        hint.setText(null);
        // With the text set to null and only the graphic shown, the label shows just the TextFlow.
        hint.setGraphic(tf);
        hint.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

        VBox wrap = new VBox(6, buttons, hint);
        wrap.setAlignment(Pos.CENTER);
        wrap.setMaxWidth(Double.MAX_VALUE);

        // 打印：按当前配置重新渲染页面后打印
        print.setOnAction(e -> {
            System.out.println("[AuthGate][ChineseTemplateConfigController] print clicked templateName=" + templateName);
            ChineseTemplate t = ChineseTemplate.fromTemplateName(templateName);
            // Pages are rendered again from the current cfg for printing, so a change still
            // waiting on the debounce is included.
            List<VBox> pagesForPrint = previewRenderer.renderPages(t, cfg);
           exportPrintService.printPages(pagesForPrint, getStageSafe());
        });

        // 导出菜单：PNG / PDF
        ContextMenu menu = new ContextMenu();
        MenuItem png = new MenuItem("导出PNG");
        MenuItem pdf = new MenuItem("导出PDF");
        menu.getItems().addAll(png, pdf);
        png.setOnAction(e -> {
            System.out.println("[AuthGate][ChineseTemplateConfigController] exportPng clicked templateName=" + templateName);
            // Export takes the pages currently shown. A change still waiting on the debounce is
            // therefore not in the exported output.
            exportPrintService.exportAsPng(getCurrentPages(), getStageSafe());
        });
        pdf.setOnAction(e -> {
            System.out.println("[AuthGate][ChineseTemplateConfigController] exportPdf clicked templateName=" + templateName);
            exportPrintService.exportAsPdf(getCurrentPages(), getStageSafe());
        });

        // 用户点击导出按钮：显示 PNG/PDF 菜单
        export.setOnAction(e -> {
            // A second click on Export closes the open menu. Otherwise the menu opens above the
            // button.
            if (menu.isShowing()) {
                menu.hide();
            } else {
                menu.show(export, Side.TOP, 0, 0);
            }
        });

        actionBarContainer.getChildren().add(wrap);
    }

    /**
     * Every control's listener comes through here, so all of them share the same debounce.
     */
    private void updatePreview() {
        requestPreview();
    }

    /**
     * Example: two changes 20 ms apart. The first starts the 60 ms timer. The second stops it and
     * starts it again, so one render runs about 60 ms after the second change.
     */
    private void requestPreview() {
        if (suppressPreview) {
            return;
        }
        // 标记：保证如果 dirty 发生在 debounce finished 之前，也能在 finished 后仍然落一次最终渲染
        previewDirty = true;

        if (previewDebounce == null) {
            previewDebounce = new PauseTransition(Duration.millis(60));
            previewDebounce.setOnFinished(e -> {
                if (!previewDirty) {
                    return;
                }
                previewDirty = false;
                renderPreviewNow();
            });
        }

        // 关键：无论 debounce 是否正在运行/已结束，都要保证会在稳定后触发一次渲染
        previewDebounce.stop();
        previewDebounce.playFromStart();
    }

    /**
     * Renders right away with no debounce, replacing all old page nodes with the renderer's new
     * list.
     */
    private void renderPreviewNow() {
        previewContentWrapper.getChildren().clear();

        ChineseTemplate t = ChineseTemplate.fromTemplateName(templateName);
        List<VBox> pages = this.previewRenderer.renderPages(t, cfg);

        // 直接放入渲染出的 VBox 预览页
        previewContentWrapper.getChildren().setAll(pages);
    }

    /**
     * Only VBox children are collected, in display order. These are the same node objects that are
     * on screen, not copies.
     */
    private List<VBox> getCurrentPages() {
        List<VBox> pages = new ArrayList<>();
        for (Node n : previewContentWrapper.getChildren()) {
            if (n instanceof VBox v) {
                pages.add(v);
            }
        }
        return pages;
    }

    /**
     * Returns null when the wrapper is missing or not in a scene. Otherwise it casts the scene's
     * window to Stage.
     */
    private Stage getStageSafe() {
        if (previewContentWrapper != null && previewContentWrapper.getScene() != null) {
            return (Stage) previewContentWrapper.getScene().getWindow();
        }
        return null;
    }

    /**
     * Every card is created with the shared "cn-card" style class and the given expanded state.
     */
    private TitledPane titled(String text, boolean expanded) {
        TitledPane tp = new TitledPane();
        tp.setText(text);
        tp.setExpanded(expanded);
        tp.getStyleClass().add("cn-card");
        return tp;
    }

    private VBox bodyBox() {
        VBox body = new VBox(14);
        body.getStyleClass().add("cn-card-body");
        return body;
    }

    /**
     * Puts a label and control on one line, with the control keeping its own preferred width.
     */
    private void row(VBox body, String label, Control c) {
        Label l = new Label(label);
        l.getStyleClass().add("cn-label");
        HBox h = new HBox(8, l, c);
        h.setAlignment(Pos.CENTER_LEFT);
        body.getChildren().add(h);
    }

    /**
     * rowNode wraps the node in a VBox that grows to fill the row. Top alignment keeps the label
     * level with the first line of taller content such as the text area.
     */
    private void rowNode(VBox body, String label, Node node) {
        Label l = new Label(label);
        l.getStyleClass().add("cn-label");
        // label 不被压缩，节点区域占满剩余宽度
        l.setMinWidth(Region.USE_PREF_SIZE);
        // HBox 左对齐，同时用 VBox 包一层让节点内部也铺满宽度
        VBox wrap = new VBox(node);
        wrap.setAlignment(Pos.TOP_LEFT);
        wrap.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(wrap, Priority.ALWAYS);

        HBox h = new HBox(8, l, wrap);
        h.setAlignment(Pos.TOP_LEFT);
        body.getChildren().add(h);
    }

    /**
     * A 32×32 button that shows only a 24×24 drawn glyph. The text is used only to choose the
     * drawing, and userData carries the grid type.
     */
    private ToggleButton gridBtn(ToggleGroup g, String text, ChineseConfig.GridType type) {
        ToggleButton b = new ToggleButton();
        b.setToggleGroup(g);
        b.setUserData(type);
        b.getStyleClass().add("cn-grid");
        b.setMinSize(32, 32);
        b.setPrefSize(32, 32);
        b.setMaxSize(32, 32);

        // 图标红色，边框统一为 1 倍，网格颜色/虚线同步
        StackPane glyph = new StackPane();
        glyph.getStyleClass().add("cn-grid-glyph");
        glyph.setMinSize(24, 24);
        glyph.setPrefSize(24, 24);
        glyph.setMaxSize(24, 24);

        Canvas c = new Canvas(24, 24);
        drawGridGlyph(c, text);
        glyph.getChildren().add(c);

        b.setGraphic(glyph);
        b.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

        return b;
    }

    /**
     * The frame is offset by half the line width, so a 1-pixel line falls inside the canvas. With
     * width 24 the rectangle runs from 0.5 to 23.5. Inner lines run from 2 to 22 with the centre
     * at 12. "十" draws the centre cross, "X" the diagonals, "米" both, and any other text, such as
     * "空", only the frame.
     */
    private void drawGridGlyph(Canvas canvas, String type) {
        double w = canvas.getWidth();
        double h = canvas.getHeight();
        var gc = canvas.getGraphicsContext2D();
        gc.clearRect(0, 0, w, h);

        // 统一为 1 倍边框粗细（网格/边框同步）
        double border = 1.0;
        double pad = 2.0;
        double x0 = border / 2.0;
        double y0 = border / 2.0;

        // 所有图标统一红色
        Color red = Color.web("#F44336");

        // 外框（实线,1x）
        gc.setStroke(red);
        gc.setLineWidth(border);
        gc.setLineDashes(null);
        gc.setLineCap(StrokeLineCap.BUTT);
        gc.strokeRect(x0, y0, w - border, h - border);

        // 内网格（虚线,1x 同步）
        gc.setLineWidth(1);
        gc.setLineDashes(2, 2);
        gc.setLineCap(StrokeLineCap.BUTT);

        double cx = w / 2.0;
        double cy = h / 2.0;

        boolean isCross = "十".equals(type);
        boolean isMi = "米".equals(type);
        boolean isX = "X".equalsIgnoreCase(type);

        if (isCross || isMi) {
            gc.strokeLine(cx, pad, cx, h - pad);
            gc.strokeLine(pad, cy, w - pad, cy);
        }
        if (isX || isMi) {
            gc.strokeLine(pad, pad, w - pad, h - pad);
            gc.strokeLine(pad, h - pad, w - pad, pad);
        }
    }

    /**
     * A fixed 18×18 swatch whose inline background colour is the given hex value. userData carries
     * the colour option.
     */
    private ToggleButton colorBtn(ToggleGroup g, String hex, ChineseConfig.ColorOption opt) {
        ToggleButton b = new ToggleButton();
        b.setToggleGroup(g);
        b.setUserData(opt);
        b.getStyleClass().add("cn-color");
        // 颜色块 18x18
        b.setMinSize(18, 18);
        b.setPrefSize(18, 18);
        b.setMaxSize(18, 18);
        b.setStyle("-fx-background-color: " + hex + ";");
        return b;
    }

    /**
     * The two-way binding starts the chip in cfg's state, and each toggle writes to cfg before
     * requesting a preview.
     */
    private ToggleButton chip(String text, BooleanProperty prop) {
        ToggleButton b = new ToggleButton(text);
        b.getStyleClass().add("cn-chip");
        b.selectedProperty().bindBidirectional(prop);
        // 让 chip 变化也能更新预览
        b.selectedProperty().addListener((obs, o, n) -> updatePreview());
        return b;
    }

    /**
     * 在 toggles 中按 userData 选中对应项（用于把已保存的配置恢复到 UI）。
     */
    private void selectToggleByUserData(ToggleGroup group, Object userData) {
        if (userData == null) {
            return;
        }
        for (Toggle t : group.getToggles()) {
            if (java.util.Objects.equals(userData, t.getUserData())) {
                group.selectToggle(t);
                return;
            }
        }
        // 默认兜底：选第一个
        if (!group.getToggles().isEmpty()) {
            group.selectToggle(group.getToggles().getFirst());
        }
    }

    /**
     * Small grey "A" on the low side of the font-size slider, at 12px.
     */
    private Label smallA() {
        Label l = new Label("A");
        l.setStyle("-fx-font-size: 12px; -fx-text-fill: #999999;");
        return l;
    }

    /**
     * Larger grey "A" on the high side of the font-size slider, at 16px.
     */
    private Label bigA() {
        Label l = new Label("A");
        l.setStyle("-fx-font-size: 16px; -fx-text-fill: #999999;");
        return l;
    }
}
