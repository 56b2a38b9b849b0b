/*
 * Drives a JavaFX workbook template screen: a preview column of A4 page nodes beside a fixed-width
 * settings column, with printing and PNG/PDF export of those pages. After FXML injection,
 * initialize() wires the math controls to a shared ExerciseConfig. The caller then sets the
 * workbook type and template name and calls initializeData(), which picks one of three modes:
 * Chinese panels rendered by ChinesePreviewRenderer, a 九九乘法表 card driven by a local
 * MultiplicationTableConfig, or arithmetic exercise settings. In exercise mode every control
 * change goes through applyConfigChange, which writes the config, regenerates the cached problem
 * list when range or count changed, and re-renders the preview from that list. Export and Chinese
 * print read the page VBoxes already in the preview, while math print builds fresh pages.
 */
package com.example.workbookgenerator.view;

import com.example.workbookgenerator.exercise.ExerciseGenerator;
import com.example.workbookgenerator.exercise.ExerciseProblem;
import com.example.workbookgenerator.export.ExportPrintService;
import com.example.workbookgenerator.render.ChinesePreviewRenderer;
import com.example.workbookgenerator.render.ExercisePageRenderer;
import com.example.workbookgenerator.render.PaginationCalculator;
import com.example.workbookgenerator.view.config.ChineseConfig;
import com.example.workbookgenerator.view.config.ChineseTemplate;
import com.example.workbookgenerator.view.config.ExerciseConfig;
import com.example.workbookgenerator.view.config.MultiplicationTableConfig;
import com.example.workbookgenerator.view.ui.ChineseConfigUiFactory;

import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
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
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import org.springframework.stereotype.Component;

@Component
public class TemplateConfigView {

    /**
     * Layout containers from the FXML. previewContentWrapper holds the rendered pages; those VBox
     * children are what getCurrentPages hands to print and export. configContent is the column
     * that the Chinese and table panels insert their cards into.
     */
    @FXML private SplitPane mainSplitPane;
    @FXML private AnchorPane previewAnchorPane;
    @FXML private ScrollPane previewScrollPane;
    @FXML private VBox previewContentWrapper;
    @FXML private AnchorPane configAnchorPane;
    @FXML private ScrollPane configScrollPane;
    @FXML private VBox configContent;

    /**
     * Math-only setting cards. The Chinese and table switches hide them with both
     * setManaged(false) and setVisible(false), so they also stop taking layout space;
     * switchToExercisePanel turns both back on.
     */
    @FXML private TitledPane basicPane;
    @FXML private TitledPane advancedPane;
    @FXML private TitledPane layoutPane;
    @FXML private TitledPane answerBoxPane;

    /**
     * Its items are rebuilt for each math template in switchToExercisePanel. Its value listener in
     * bindExerciseConfig writes the chosen text into exerciseConfig and regenerates the problems.
     */
    @FXML private ComboBox<String> rangeCombo;
    @FXML private ToggleButton showClassBtn;
    @FXML private ToggleButton showNameBtn;
    @FXML private ToggleButton showStudentIdBtn;
    @FXML private ToggleButton showDateBtn;
    @FXML private ToggleButton showScoreBtn;
    /**
     * Plain radios here; initConfigUiDefaults puts them into three ToggleGroups (mode, count,
     * columns), which makes them mutually exclusive within each group.
     */
    @FXML private RadioButton modeCalcRadio;
    @FXML private RadioButton modeBlankRadio;
    @FXML private ToggleButton showAnswerToggle;
    @FXML private RadioButton count30Radio;
    @FXML private RadioButton count40Radio;
    @FXML private RadioButton count60Radio;
    @FXML private RadioButton col3Radio;
    @FXML private RadioButton col4Radio;
    @FXML private RadioButton col5Radio;
    @FXML private ToggleButton questionNoToggle;
    @FXML private ComboBox<String> answerBoxStyleCombo;
    /**
     * Math action bar controls. setupMathActionBarStyle restyles them and adds dividers;
     * switchActionBarToChinese clears the bar and puts Chinese buttons in their place.
     */
    @FXML private Button refreshBtn;
    @FXML private Button printBtn;
    @FXML private MenuButton exportMenu;
    @FXML private MenuItem exportPngItem;
    @FXML private MenuItem exportPdfItem;
    @FXML private HBox actionBar;

    /**
     * Only the exact value "chinese" selects the Chinese route in initializeData; any other value,
     * null included, takes the math route.
     */
    private String workbookType;
    /**
     * Drives most branches: the table check, the range choices, the operation mapping and the
     * Chinese template lookup. switchToExercisePanel switches on it directly, and a Java switch on
     * a null String throws NullPointerException, so a math template needs a non-null name before
     * initializeData.
     */
    private String templateName;
    /**
     * Both configs are fetched through TemplateConfigStateStore getOrCreate calls. The view keeps
     * the returned reference and writes user changes straight into it.
     */
    private ExerciseConfig exerciseConfig;
    private ChineseConfig chineseConfig;
    /**
     * Created with the view, not fetched from the state store, so table border, background and
     * color choices last only as long as this controller instance.
     */
    private final MultiplicationTableConfig tableConfig = new MultiplicationTableConfig();
    private final ChinesePreviewRenderer chinesePreviewRenderer = new ChinesePreviewRenderer(new PaginationCalculator());
    private final ChineseConfigUiFactory chineseConfigUiFactory = new ChineseConfigUiFactory();
    private boolean chineseUiBuilt = false;

    /**
     * Panes handed back by the factory on the latest Chinese switch. They are replaced on every
     * switch, and the id set on each one lets the next switch find and remove the old set.
     */
    private TitledPane chineseBasicPane;
    private TitledPane chinesePersonalPane;
    private TitledPane chineseAdvancedPane;
    private TitledPane chineseImportPane;
    private TitledPane chineseFontPane;
    private Label chineseHintLabel;

    /**
     * Ids of the Chinese panes that switchToChinesePanel removes from configContent before it adds
     * a freshly built set; without this, repeated switches would stack duplicate panes.
     */
    private final List<String> CHINESE_NODE_IDS = List.of(
        "cn-basic-pane",
        "cn-personal-pane",
        "cn-advanced-pane",
        "cn-import-pane",
        "cn-font-pane"
    );

    private static double lastConfigScrollV = 0.0;
    private static double lastConfigScrollH = 0.0;
    private static double lastPreviewScrollV = 0.0;
    private static double lastPreviewScrollH = 0.0;
    private boolean scrollListenersBound = false;

    /**
     * Page size in points. MIN_PREVIEW_WIDTH = 595 + 2 × 20 = 635 keeps a whole page plus side
     * margins visible, and the config column is pinned at 360.
     */
    private static final int A4_WIDTH = 595;
    private static final int A4_HEIGHT = 842;
    private static final int SIDE_MARGIN = 20;
    private static final int CONFIG_WIDTH = 360;
    private static final int MIN_PREVIEW_WIDTH = A4_WIDTH + SIDE_MARGIN * 2;
    private static final int MIN_WINDOW_WIDTH = MIN_PREVIEW_WIDTH + CONFIG_WIDTH + 1;
    private static final double MIN_FONT_SIZE = 5.0;
    private static final double ANSWER_BOX_MIN_W = 18.0;
    private static final double CELL_HBOX_SPACING = 6.0;
    private static final double GRID_HGAP_MIN = 8.0;

    /**
     * One generator, renderer and print service per view instance. The math pages and the Chinese
     * pages each use their own renderer, and each renderer has its own PaginationCalculator.
     */
    private final ExerciseGenerator exerciseGenerator = new ExerciseGenerator();
    private final ExercisePageRenderer pageRenderer = new ExercisePageRenderer(new PaginationCalculator());
    private final ExportPrintService exportPrintService = new ExportPrintService();
    /**
     * Problems currently shown in math mode. regenerateExercises replaces the whole list,
     * initializeData clears it on each math entry, and updatePreview and the print handler refill
     * it when they find it empty.
     */
    private List<ExerciseProblem> cachedProblems = new ArrayList<>();
    private boolean revertingConfig = false;
    /**
     * Copy of the math config after the last accepted change, taken in initConfigUiDefaults, in
     * initializeData and at the end of applyConfigChange.
     */
    private ExerciseConfigSnapshot lastValidSnapshot;

    /**
     * Prefixes console debug output with the class tag; the output goes to stdout only.
     */
    private static void dbg(String msg) {
        System.out.println("[TemplateConfigView] " + msg);
    }

    /**
     * Called by FXMLLoader after field injection. The math config must be fetched before
     * initConfigUiDefaults, because bindExerciseConfig inside it binds the header toggles and
     * attaches listeners to that exact instance. The divider position set at the end (0.72)
     * overrides the 0.7 set in initializeLayout.
     */
    @FXML
    public void initialize() {
        initializeLayout();
        // Pre-bind the shared math exercise config from the state store
        exerciseConfig = TemplateConfigStateStore.getOrCreateMathConfig(ExerciseConfig::new);
            System.out.println("[TemplateConfigView] initialize: prebind exerciseConfig@" + System.identityHashCode(exerciseConfig));
        initConfigUiDefaults();
        // Give the majority of the width to the preview area
        mainSplitPane.setDividerPositions(0.72);
    }

    /**
     * The preview column's minimum width keeps it from shrinking below one page. Setting min =
     * pref = max on the config column pins it at 360, so resizing the window only widens or
     * narrows the preview.
     */
    private void initializeLayout() {
        // Give more width to preview (default ~0.7)
        mainSplitPane.setDividerPositions(0.7);
        previewAnchorPane.setMinWidth(MIN_PREVIEW_WIDTH);
        configAnchorPane.setMinWidth(CONFIG_WIDTH);
        configAnchorPane.setPrefWidth(CONFIG_WIDTH);
        configAnchorPane.setMaxWidth(CONFIG_WIDTH);
    }

    private void initConfigUiDefaults() {
        // 这里只做控件分组与样式的初始化，不向 exerciseConfig 写入默认值；
        // 配置与界面的同步在 initializeData() 中进行。
    ToggleGroup modeGroup = new ToggleGroup();
    // Grouping makes selecting one radio deselect the others. That deselection also fires their
    // selectedProperty listeners with false, which bindExerciseConfig ignores because those
    // listeners act only on true.
    modeCalcRadio.setToggleGroup(modeGroup);
    modeBlankRadio.setToggleGroup(modeGroup);
    ToggleGroup countGroup = new ToggleGroup();
    count30Radio.setToggleGroup(countGroup);
    count40Radio.setToggleGroup(countGroup);
    count60Radio.setToggleGroup(countGroup);
    ToggleGroup colGroup = new ToggleGroup();
    col3Radio.setToggleGroup(colGroup);
    col4Radio.setToggleGroup(colGroup);
    col5Radio.setToggleGroup(colGroup);
    // These four labels are the texts that answerBoxStyleFromText and the reverse switch in
    // switchToExercisePanel translate to and from AnswerBoxStyle.
    answerBoxStyleCombo.getItems().setAll("下划线", "括号", "方格", "无");
    // Selected before bindExerciseConfig runs, so this first selection does not fire the listener
    // that writes the answer box style into exerciseConfig.
    answerBoxStyleCombo.getSelectionModel().select(0);
    // The start text matches the unselected state. The two listeners below then keep the label in
    // step: selected shows 显示, deselected shows 隐藏.
    showAnswerToggle.setText("隐藏");
    questionNoToggle.setText("隐藏");
    showAnswerToggle.selectedProperty().addListener((o, ov, nv) -> showAnswerToggle.setText(nv ? "显示" : "隐藏"));
    questionNoToggle.selectedProperty().addListener((o, ov, nv) -> questionNoToggle.setText(nv ? "显示" : "隐藏"));
    // Must run after the ToggleGroups exist and after exerciseConfig is bound, because it attaches
    // listeners and bidirectional bindings to both.
    bindExerciseConfig();
    // Passing true makes applyConfigChange regenerate the problem list, so refresh gives a new
    // random set with the same settings and then redraws the preview.
    refreshBtn.setOnAction(e -> applyConfigChange(this::regenerateExercises, true));

        // Restyles the FXML print, refresh and export controls before their handlers are set; this
        // affects styling only, not behavior.
        setupMathActionBarStyle();

        // Print builds new page nodes rather than printing the preview children. The table branch
        // repeats the page layout of updatePreview; the exercise branch renders cachedProblems
        // again with the current config.
        printBtn.setOnAction(e -> {
            System.out.println("[AuthGate][TemplateConfigView][math] print clicked templateName=" + templateName);
            List<VBox> pagesForPrint;
            if ("九九乘法表".equals(templateName)) {
                // Build a single-page paper with title and the multiplication table centered for print/export
                pagesForPrint = List.of(pageRenderer.createA4Paper());
                VBox paper = pagesForPrint.get(0);
                paper.setSpacing(14);
                Label title = new Label(templateName == null ? "" : templateName);
                title.setStyle("-fx-font-size: 22px; -fx-font-weight: bold; -fx-padding: 18 0 0 0;");
                title.setMaxWidth(Double.MAX_VALUE);
                title.setAlignment(Pos.TOP_CENTER);
                paper.getChildren().add(title);
                Node table = buildMultiplicationTable();
                VBox wrapper = new VBox(table);
                wrapper.setAlignment(Pos.TOP_CENTER);
                wrapper.setPadding(new Insets(20, 0, 0, 0));
                paper.getChildren().add(wrapper);
            } else {
                // The cache can be empty if nothing has been rendered yet; generating here keeps
                // the printout from coming out with no problems.
                if (cachedProblems == null || cachedProblems.isEmpty()) {
                    regenerateExercises();
                }
                pagesForPrint = pageRenderer.renderPages(templateName, exerciseConfig, cachedProblems);
            }
            // getStageSafe returns null when the preview is not in a scene yet, and that null is
            // passed on to the print service as is.
            exportPrintService.printPages(pagesForPrint, getStageSafe());
        });
        // 导出图片
        exportPngItem.setOnAction(e -> {
            System.out.println("[AuthGate][TemplateConfigView][math] exportPng clicked templateName=" + templateName);
            // Export takes whatever pages the preview currently holds, so the file matches the
            // screen; unlike print, it neither regenerates problems nor renders pages again.
            exportPrintService.exportAsPng(getCurrentPages(), getStageSafe());
        });
        exportPdfItem.setOnAction(e -> {
            System.out.println("[AuthGate][TemplateConfigView][math] exportPdf clicked templateName=" + templateName);
            exportPrintService.exportAsPdf(getCurrentPages(), getStageSafe());
        });
        // Baseline snapshot of the bound config, taken once all bindings and listeners are in
        // place.
        lastValidSnapshot = snapshotFromConfig();
    }

    /**
     * Only stores the value and logs it. It must be called before initializeData, which reads it
     * to choose the route.
     */
    public void setWorkbookType(String workbookType) {
        this.workbookType = workbookType;
        dbg("setWorkbookType: " + workbookType);
    }

    /**
     * Only stores the name and logs it; the panels and preview use it only on the next
     * initializeData or redraw.
     */
    public void setTemplateName(String templateName) {
        this.templateName = templateName;
        dbg("setTemplateName: " + templateName);
    }

    /**
     * Entry point once both setters have run. The Chinese route fetches its config, rebuilds the
     * panels and renders. The math route fetches the config again, drops cached problems, builds
     * the table panel or the exercise panel, renders, and records a snapshot.
     */
    public void initializeData() {
        dbg("initializeData: workbookType=" + workbookType + ", templateName=" + templateName);
        if ("chinese".equals(workbookType)) {
            chineseConfig = TemplateConfigStateStore.getOrCreateChineseConfig(ChineseConfig::new);
            // contentProperty may hold null; the logged length is then 0, so this line cannot
            // throw on empty content.
            System.out.println("[TemplateConfigView] bind chineseConfig@" + System.identityHashCode(chineseConfig) + " contentLen=" + (chineseConfig.contentProperty().get()==null?0:chineseConfig.contentProperty().get().length()));
            dbg("route: chinese -> switchToChinesePanel + updateChinesePreview");
            // The panels are built before rendering so chineseFontPane already exists when
            // updateChinesePreview sets its visibility.
            switchToChinesePanel();
            // 切换模板后确保预览与模板一致
            updateChinesePreview();
        } else {
            exerciseConfig = TemplateConfigStateStore.getOrCreateMathConfig(ExerciseConfig::new);
            System.out.println("[TemplateConfigView] bind exerciseConfig@" + System.identityHashCode(exerciseConfig) + " range=" + exerciseConfig.getNumberRange() + " mode=" + exerciseConfig.getMode() + " qCount=" + exerciseConfig.getQuestionCount() + " cols=" + exerciseConfig.getColumns() + " showName=" + exerciseConfig.showNameProperty().get() + " showDate=" + exerciseConfig.showDateProperty().get() + " showScore=" + exerciseConfig.showScoreProperty().get() + " showClass=" + exerciseConfig.showClassProperty().get() + " showStudentId=" + exerciseConfig.showStudentIdProperty().get());
            // Ensure fresh problems are generated every time we enter this view to avoid stale cache from a different calc template
            cachedProblems.clear();
            System.out.println("[TemplateConfigView] cachedProblems cleared due to enter math view");
            dbg("route: non-chinese");
            // This exact template name is the only one that takes the table panel; every other
            // non-Chinese name goes to the exercise panel.
            boolean isJiujiu = "九九乘法表".equals(templateName);
            if (isJiujiu) {
                switchToMultiplicationTablePanel();
            } else {
                switchToExercisePanel();
            }
            // In the exercise path switchToExercisePanel has already regenerated problems, so the
            // empty-cache check inside updatePreview does not fire again; in the table path the
            // cache is never used.
            updatePreview();
            // The snapshot is taken after the panel switch, because switchToExercisePanel may have
            // filled in defaults for count, columns and header fields.
            lastValidSnapshot = snapshotFromConfig();
        }
    }

    /**
     * Shows the math cards and buttons again after a Chinese or table switch, and removes any
     * table card by id. It then sets range choices for the template and pushes config values into
     * the controls. Each setSelected on a grouped radio fires its listener, which runs
     * applyConfigChange, so the preview can redraw several times before the final
     * regenerateExercises. The range choice keeps the stored value only when it is in the new
     * list: a stored 20以内 is not offered by 乘法练习题, indexOf gives -1, max(0, -1) = 0, and the first
     * option is picked.
     */
    private void switchToExercisePanel() {
        basicPane.setManaged(true); basicPane.setVisible(true);
        advancedPane.setManaged(true); advancedPane.setVisible(true);
        layoutPane.setManaged(true); layoutPane.setVisible(true);
        answerBoxPane.setManaged(true); answerBoxPane.setVisible(true);
        if (refreshBtn != null) { refreshBtn.setManaged(true); refreshBtn.setVisible(true); }
        if (printBtn != null) { printBtn.setManaged(true); printBtn.setVisible(true); }
        if (exportMenu != null) { exportMenu.setManaged(true); exportMenu.setVisible(true); }
        configContent.getChildren().removeIf(n -> "jiujiu-pane".equals(n.getId()));
        rangeCombo.getItems().clear();
        // Addition, subtraction and mixed share the "within N" list, and unknown names fall back
        // to it; multiplication and division list digit-count pairs instead.
        switch (templateName) {
            case "加法练习题", "减法练习题", "加减混合运算" -> rangeCombo.getItems().setAll("10以内", "20以内", "50以内", "100以内", "1000以内");
            case "乘法练习题" -> rangeCombo.getItems().setAll("1位数×1位数", "1位数×2位数", "1位数×3位数", "2位数×2位数", "2位数×3位数");
            case "除法练习题" -> rangeCombo.getItems().setAll("2位数÷1位数", "3位数÷1位数", "3位数÷2位数", "4位数÷1位数", "4位数÷2位数", "4位数÷3位数");
            default -> rangeCombo.getItems().setAll("10以内", "20以内", "50以内", "100以内", "1000以内");
        }
        // Selecting fires the rangeCombo listener, which writes the choice into the config and
        // regenerates problems. The stored range is kept when this template offers it; otherwise
        // the first choice is taken.
        if (rangeCombo.getValue() == null) rangeCombo.getSelectionModel().select(Math.max(0, rangeCombo.getItems().indexOf(exerciseConfig.getNumberRange())));
        // 仅在未设置值时使用兜底默认值
        if (exerciseConfig.getQuestionCount() <= 0) {
            // Zero or negative counts, as in an unset config, fall back to 40, which count40Radio
            // matches. A stored value such as 50 matches none of the three radios and leaves the
            // whole count group unselected.
            exerciseConfig.setQuestionCount(40);
        }
        if (exerciseConfig.getColumns() <= 0) {
            // Same fallback for columns: 4 matches col4Radio, and any other positive value is kept
            // even though no radio shows it.
            exerciseConfig.setColumns(4);
        }
        // Only when all five header fields are off, as in a fresh config, are name, date and score
        // switched on. Any stored choice with at least one field on is kept. Each set also moves
        // the bound toggle and fires its applyConfigChange listener.
        if (!exerciseConfig.showNameProperty().get() && !exerciseConfig.showDateProperty().get() && !exerciseConfig.showScoreProperty().get() && !exerciseConfig.showClassProperty().get() && !exerciseConfig.showStudentIdProperty().get()) {
            // 若全为 false，设置常用默认为姓名/日期/得分
            exerciseConfig.showNameProperty().set(true);
            exerciseConfig.showDateProperty().set(true);
            exerciseConfig.showScoreProperty().set(true);
            exerciseConfig.showClassProperty().set(false);
            exerciseConfig.showStudentIdProperty().set(false);
        }
        // 依据 exerciseConfig 同步 UI 选中项
        modeCalcRadio.setSelected(exerciseConfig.getMode() == ExerciseConfig.Mode.CALCULATION);
        modeBlankRadio.setSelected(exerciseConfig.getMode() == ExerciseConfig.Mode.BLANK);
        count30Radio.setSelected(exerciseConfig.getQuestionCount() == 30);
        count40Radio.setSelected(exerciseConfig.getQuestionCount() == 40);
        count60Radio.setSelected(exerciseConfig.getQuestionCount() == 60);
        col3Radio.setSelected(exerciseConfig.getColumns() == 3);
        col4Radio.setSelected(exerciseConfig.getColumns() == 4);
        col5Radio.setSelected(exerciseConfig.getColumns() == 5);
        // A listener on this toggle writes the value into the config on every change, not just on
        // true, because it is a plain toggle and not part of a group.
        questionNoToggle.setSelected(exerciseConfig.isShowQuestionNumber());
        // The reverse of answerBoxStyleFromText. UNDERLINE and any other style not listed fall to
        // 下划线.
        String t = switch (exerciseConfig.getAnswerBoxStyle()) {
            case PAREN -> "括号";
            case GRID -> "方格";
            case NONE -> "无";
            default -> "下划线";
        };
        answerBoxStyleCombo.getSelectionModel().select(t);
        // Runs last so the problem set uses the range and count left after all the writes above;
        // without it a template switch could show problems built for the previous template's
        // range.
        regenerateExercises();
    }

    /**
     * Hides the math cards and refresh, replaces the action bar, and then rebuilds the Chinese
     * panes from the factory on every call. Earlier panes are removed by id first so repeated
     * switches do not stack copies. updateChinesePreview is handed to the factory as the change
     * callback, so edits in those panes redraw the preview.
     */
    private void switchToChinesePanel() {
        dbg("switchToChinesePanel: building Chinese config UI for templateName=" + templateName);
        basicPane.setManaged(false); basicPane.setVisible(false);
        advancedPane.setManaged(false); advancedPane.setVisible(false);
        layoutPane.setManaged(false); layoutPane.setVisible(false);
        answerBoxPane.setManaged(false); answerBoxPane.setVisible(false);
        // hide refresh; the action bar gets Chinese print/export buttons
        refreshBtn.setManaged(false); refreshBtn.setVisible(false);
        switchActionBarToChinese();
        // Remove previously added Chinese nodes (by id) to avoid duplicates
        configContent.getChildren().removeIf(n -> n.getId() != null && CHINESE_NODE_IDS.contains(n.getId()));
        // May be null when the view is not yet in a scene; the factory receives it as is.
        Stage stage = getStageSafe();
        // Each switch rebuild Chinese config panel to ensure correct toggle selection
        ChineseConfigUiFactory.BuiltUi built = chineseConfigUiFactory.build(chineseConfig, v -> updateChinesePreview(), stage);
        chineseBasicPane = built.basic(); chineseBasicPane.setId("cn-basic-pane");
        chinesePersonalPane = built.personal(); chinesePersonalPane.setId("cn-personal-pane");
        chineseAdvancedPane = built.advanced(); chineseAdvancedPane.setId("cn-advanced-pane");
        chineseImportPane = built.importPane(); chineseImportPane.setId("cn-import-pane");
        chineseFontPane = built.font(); chineseFontPane.setId("cn-font-pane");
        chineseHintLabel = built.hint(); chineseHintLabel.setId("cn-hint");
        // Adjust vertical visibility: for non-pinyin template, collapse the font pane to eliminate blank space
    ChineseTemplate t = ChineseTemplate.fromTemplateName(templateName);
        boolean isStrokeOrder = t == ChineseTemplate.STROKE_ORDER || t == ChineseTemplate.PINYIN_STROKE_ORDER;
        // The && !isStrokeOrder clause turns PINYIN_STROKE_ORDER off, so only PINYIN shows the
        // font pane. PINYIN gives isStrokeOrder false and showFont true; PINYIN_STROKE_ORDER gives
        // isStrokeOrder true and showFont false.
        boolean showFont = (t == ChineseTemplate.PINYIN || t == ChineseTemplate.PINYIN_STROKE_ORDER) && !isStrokeOrder;
        if (isStrokeOrder) {
            // 笔顺模板：从容器中移除字体面板
            configContent.getChildren().remove(chineseFontPane);
        } else {
            chineseFontPane.setManaged(showFont);
            chineseFontPane.setVisible(showFont);
        }
        // Inserting at indexes 0 to 4 puts the Chinese panes, in fixed order, above the hidden
        // math cards that stay in configContent.
        int insertAt = 0;
        configContent.getChildren().add(insertAt++, chineseBasicPane);
        configContent.getChildren().add(insertAt++, chinesePersonalPane);
        configContent.getChildren().add(insertAt++, chineseAdvancedPane);
        configContent.getChildren().add(insertAt++, chineseImportPane);
        configContent.getChildren().add(insertAt++, chineseFontPane);
    }

    /**
     * Runs on Chinese entry and through the factory callback after each Chinese setting change. It
     * re-renders every page from chineseConfig for the current template and applies the font-pane
     * visibility rule again.
     */
    private void updateChinesePreview() {
    // 按当前模板重新渲染预览
    ChineseTemplate t = ChineseTemplate.fromTemplateName(templateName);
    String content = chineseConfig.contentProperty().get();
    // The logged preview is at most the first 20 characters of the content; a null content logs
    // length 0 and an empty preview.
    dbg("updateChinesePreview: templateName=" + templateName + ", templateEnum=" + (t == null ? "null" : t.name()) + ", contentLen=" + (content == null ? 0 : content.length()) + ", contentPreview='" + (content == null ? "" : (content.length() <= 20 ? content : content.substring(0, 20))) + "'");
        previewContentWrapper.getChildren().clear();
        List<VBox> pages = chinesePreviewRenderer.renderPages(t, chineseConfig);
        // The renderer's pages fully replace the preview contents, so getCurrentPages then returns
        // exactly these pages for Chinese print and export.
        previewContentWrapper.getChildren().setAll(pages);
        // 仅拼音模板显示字号设置，其余（含笔顺相关）隐藏
        if (chineseFontPane != null) {
            // Same rule as in switchToChinesePanel, so after each redraw only the PINYIN template
            // keeps the font pane visible and taking space.
            boolean isStrokeOrder = t == ChineseTemplate.STROKE_ORDER || t == ChineseTemplate.PINYIN_STROKE_ORDER;
            boolean showFont = (t == ChineseTemplate.PINYIN || t == ChineseTemplate.PINYIN_STROKE_ORDER) && !isStrokeOrder;
            chineseFontPane.setManaged(showFont);
            chineseFontPane.setVisible(showFont);
        }
    }

    /**
     * Clears the FXML bar and fills it with one column: a fixed 40px row of print, divider and
     * export, with a hint line under it. Print and both exports use getCurrentPages, so output
     * always matches the rendered preview. The FXML math buttons are also hidden, and
     * switchToExercisePanel turns them back on.
     */
    private void switchActionBarToChinese() {
        if (actionBar == null) return;
        actionBar.getChildren().clear();
        actionBar.getStyleClass().add("cn-action-bar");
        actionBar.setSpacing(0);

        // 打印（红） export (绿)
        Button print = new Button("打印");
        print.getStyleClass().add("cn-btn-print");
        print.setMaxWidth(Double.MAX_VALUE);
        // A maximum width of Double.MAX_VALUE plus hgrow ALWAYS lets the two buttons split the
        // row's spare width equally; the 1px divider between them does not grow.
        HBox.setHgrow(print, Priority.ALWAYS);
        Button export = new Button("导出");
        export.getStyleClass().add("cn-btn-export");
        export.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(export, Priority.ALWAYS);

        // 绑定打印与导出功能（中文）
        print.setOnAction(e -> {
            System.out.println("[AuthGate][TemplateConfigView][chinese] print clicked templateName=" + templateName);
            exportPrintService.printPages(getCurrentPages(), getStageSafe());
        });
        // The popup holds the PNG and PDF items. The export button toggles it: a click while it is
        // showing hides it, otherwise it opens above the button with no offset.
        javafx.scene.control.ContextMenu exportPopup = new javafx.scene.control.ContextMenu();
        MenuItem png = new MenuItem("导出PNG");
        MenuItem pdf = new MenuItem("导出PDF");
        exportPopup.getItems().addAll(png, pdf);
        png.setOnAction(e -> exportPrintService.exportAsPng(getCurrentPages(), getStageSafe()));
        pdf.setOnAction(e -> exportPrintService.exportAsPdf(getCurrentPages(), getStageSafe()));
        export.setOnAction(e -> {
            if (exportPopup.isShowing()) exportPopup.hide(); else exportPopup.show(export, javafx.geometry.Side.TOP, 0, 0);
        });

        // A fixed 1px-wide region styled by cn-action-divider acts as the visual separator between
        // the two buttons.
        Region divider = new Region(); divider.getStyleClass().add("cn-action-divider"); divider.setMinWidth(1); divider.setPrefWidth(1); divider.setMaxWidth(1);

        VBox wrap = new VBox(6);
        wrap.setAlignment(Pos.CENTER);
        HBox buttons = new HBox(0, print, divider, export);
        // Min, pref and max heights are all 40, so the button row keeps its height whatever the
        // hint line below needs.
        buttons.setMinHeight(40);
        buttons.setPrefHeight(40);
        buttons.setMaxHeight(40);
        buttons.setFillHeight(true);
        Label hint = new Label();
        hint.getStyleClass().add("cn-hint");
        hint.setMaxWidth(Double.MAX_VALUE);
        hint.setAlignment(Pos.CENTER);
        // Build hint graphic with red highlight on key terms (实心高亮)
    Text normal1 = new Text("多音字已");
        Text keyword = new Text("标红");
        Text normal2 = new Text("，可通过点击标红区更改拼音");
    // 高亮区域用背景色模拟，表达“实心标记”效果
    keyword.setStyle("-fx-fill: #D32F2F; -fx-background-color: rgba(244,67,54,0.18); -fx-padding: 0 4 0 4; -fx-background-radius: 3;");
        TextFlow tf = new TextFlow(normal1, keyword, normal2);
        tf.setTextAlignment(javafx.scene.text.TextAlignment.CENTER);
        tf.setMaxWidth(Double.MAX_VALUE);
    // The text is cleared and GRAPHIC_ONLY is set so the label shows only the TextFlow, which can
    // mix the normal runs and the styled keyword run in one centered line.
    hint.setText(null);
        hint.setGraphic(tf);
        hint.setContentDisplay(javafx.scene.control.ContentDisplay.GRAPHIC_ONLY);

        wrap.getChildren().addAll(buttons, hint);
        actionBar.getChildren().add(wrap);

        // Hide math-only buttons for Chinese mode
        if (refreshBtn != null) { refreshBtn.setManaged(false); refreshBtn.setVisible(false); }
        if (exportMenu != null) { exportMenu.setManaged(false); exportMenu.setVisible(false); }
        if (printBtn != null) { printBtn.setManaged(false); printBtn.setVisible(false); }
    }

    /**
     * Hides the math cards and refresh, since the table has no generated problems for refresh to
     * redo. It rebuilds the single 基础 card on each entry, after removing any earlier one by id.
     * Controls are seeded from tableConfig before the bindings and listeners are attached, so the
     * seeding itself triggers no redraw.
     */
    private void switchToMultiplicationTablePanel() {
        basicPane.setManaged(false); basicPane.setVisible(false);
        advancedPane.setManaged(false); advancedPane.setVisible(false);
        layoutPane.setManaged(false); layoutPane.setVisible(false);
        answerBoxPane.setManaged(false); answerBoxPane.setVisible(false);
        refreshBtn.setManaged(false); refreshBtn.setVisible(false);
        configContent.getChildren().removeIf(n -> "jiujiu-pane".equals(n.getId()));
        TitledPane tp = new TitledPane(); tp.setId("jiujiu-pane"); tp.setText("基础");
        tp.getStyleClass().add("cfg-card");
        tp.setExpanded(true);
        VBox body = new VBox(14); body.getStyleClass().add("cfg-card-body");
        ComboBox<String> border = new ComboBox<>(); border.getItems().setAll("实线","虚线","点线","无");
        // Seeded from tableConfig first; the bidirectional binding set up further down then keeps
        // the two values in step.
        border.getSelectionModel().select(tableConfig.borderProperty().get());
        ComboBox<String> bg = new ComboBox<>(); bg.getItems().setAll("横向交错","纵向交错","棋盘交错","无");
        bg.getSelectionModel().select(tableConfig.backgroundProperty().get());
        ToggleGroup colorGroup = new ToggleGroup();
        ToggleButton c1 = swatch(colorGroup, "粉", "#F8D7DA");
        ToggleButton c2 = swatch(colorGroup, "蓝", "#D7E9F7");
        ToggleButton c3 = swatch(colorGroup, "绿", "#DDF4E7");
        ToggleButton c4 = swatch(colorGroup, "灰", "#E6E6E6");
        // A null color leaves every swatch unselected; a tag matching no swatch selects the first
        // one.
        selectByUserData(colorGroup, tableConfig.colorProperty().get());
        HBox swatches = new HBox(10, c1, c2, c3, c4);
        body.getChildren().addAll(row("边框：", border), row("背景：", bg), rowNode("颜色：", swatches));
        tp.setContent(body);
        // Index 0 places the table card at the top of configContent, above the hidden math cards.
        configContent.getChildren().add(0, tp);
        // bindBidirectional first copies tableConfig's value into the combo and then keeps both in
        // step, so later picks reach tableConfig without further code.
        border.valueProperty().bindBidirectional(tableConfig.borderProperty());
        bg.valueProperty().bindBidirectional(tableConfig.backgroundProperty());
        // Clicking the selected swatch deselects it and gives nv null. The null check keeps the
        // last color instead of storing the text "null"; the user data stored is the tag, such as
        // 粉.
        colorGroup.selectedToggleProperty().addListener((o, ov, nv) -> {
            if (nv != null) {
                tableConfig.colorProperty().set(String.valueOf(nv.getUserData()));
                updatePreview();
            }
        });
        // Border and background only need a redraw here, since tableConfig gets the new value
        // through the binding and buildMultiplicationTable reads it from there.
        border.valueProperty().addListener((o, ov, nv) -> updatePreview());
        bg.valueProperty().addListener((o, ov, nv) -> updatePreview());
    }

    /**
     * The button has no text. Its user data is the tag that selectByUserData and mapColor compare
     * against, and the hex value only paints the button.
     */
    private ToggleButton swatch(ToggleGroup group, String tag, String hex) {
        ToggleButton b = new ToggleButton();
        b.setToggleGroup(group);
        b.getStyleClass().add("cfg-color-swatch");
        b.setUserData(tag);
        b.setStyle("-fx-background-color: " + hex + ";");
        return b;
    }

    /**
     * Compares the tag with each toggle's user data through String.valueOf. A match selects that
     * toggle and stops; an unknown tag selects the first toggle; a null tag or an empty group
     * leaves the selection as it is.
     */
    private void selectByUserData(ToggleGroup group, String tag) {
        if (tag == null) return;
        for (Toggle t : group.getToggles()) {
            if (tag.equals(String.valueOf(t.getUserData()))) {
                group.selectToggle(t);
                return;
            }
        }
        if (!group.getToggles().isEmpty()) {
            group.selectToggle(group.getToggles().getFirst());
        }
    }

    /**
     * Builds a labelled settings row with a 10px gap, vertically centered; row takes any Control.
     */
    private HBox row(String label, Control control) {
        Label l = new Label(label); l.getStyleClass().add("cfg-label");
        HBox h = new HBox(10, l, control); h.setAlignment(Pos.CENTER_LEFT); return h;
    }
    /**
     * Same row as above for a plain Region, such as the swatch HBox, which is not a Control.
     */
    private HBox rowNode(String label, Region node) {
        Label l = new Label(label); l.getStyleClass().add("cfg-label");
        HBox h = new HBox(10, l, node); h.setAlignment(Pos.CENTER_LEFT); return h;
    }

    /**
     * Redraws the math preview. The table template gets one A4 page with a title and the table.
     * Other templates render cachedProblems, regenerating only when the list is empty, so changes
     * that do not regenerate keep the same problems and only change the layout.
     */
    public void updatePreview() {
        previewContentWrapper.getChildren().clear();
        if ("九九乘法表".equals(templateName)) {
            VBox paper = pageRenderer.createA4Paper();
            paper.setSpacing(14);
            Label title = new Label(templateName == null ? "" : templateName);
            title.setStyle("-fx-font-size: 22px; -fx-font-weight: bold; -fx-padding: 18 0 0 0;");
            title.setMaxWidth(Double.MAX_VALUE);
            title.setAlignment(Pos.TOP_CENTER);
            paper.getChildren().add(title);
            Node table = buildMultiplicationTable();
            VBox wrapper = new VBox(table);
            wrapper.setAlignment(Pos.TOP_CENTER);
            wrapper.setPadding(new Insets(20, 0, 0, 0));
            paper.getChildren().add(wrapper);
            previewContentWrapper.getChildren().add(paper);
            return;
        }
        if (cachedProblems.isEmpty()) {
            regenerateExercises();
        }
        List<VBox> pages = pageRenderer.renderPages(templateName, exerciseConfig, cachedProblems);
        previewContentWrapper.getChildren().setAll(pages);
    }

    /**
     * Builds a lower-triangular grid: row r holds columns 0 to r, 45 cells in all, and cell (r, c)
     * reads (c+1)×(r+1)=product; for example r=2, c=1 gives 2×3=6. Nine fixed 56px columns make
     * the grid 504 wide, and rows are 32 high.
     */
    private Node buildMultiplicationTable() {
        GridPane grid = new GridPane();
        grid.setHgap(0); grid.setVgap(0); grid.setAlignment(Pos.CENTER);
        double cellW = 56, cellH = 32;
        for (int i=0;i<9;i++) {
            ColumnConstraints cc = new ColumnConstraints(cellW);
            cc.setHalignment(javafx.geometry.HPos.CENTER);
            grid.getColumnConstraints().add(cc);
        }
        for (int r=0;r<9;r++) {
            RowConstraints rc = new RowConstraints(cellH);
            grid.getRowConstraints().add(rc);
        }
        // The color and background mode are read once per build, so a change only shows after the
        // next updatePreview.
        Color bgColor = mapColor(tableConfig.colorProperty().get());
        boolean horizontal = "横向交错".equals(tableConfig.backgroundProperty().get());
        boolean vertical = "纵向交错".equals(tableConfig.backgroundProperty().get());
        boolean checker = "棋盘交错".equals(tableConfig.backgroundProperty().get());
        for (int r=0;r<9;r++) {
            for (int c=0;c<=r;c++) {
                javafx.scene.layout.StackPane cell = new javafx.scene.layout.StackPane();
                cell.setMinSize(cellW, cellH); cell.setPrefSize(cellW, cellH); cell.setMaxSize(cellW, cellH);
                boolean alt = false;
                // Horizontal shades even rows, vertical shades even columns, and checker shades
                // cells where r + c is even. With 无 or an unknown value alt stays false and every
                // cell is white. For example, r=1, c=0 is shaded under vertical but not under
                // horizontal or checker.
                if (horizontal) alt = (r % 2 == 0);
                else if (vertical) alt = (c % 2 == 0);
                else if (checker) alt = ((r + c) % 2 == 0);
                if (alt) {
                    cell.setBackground(new Background(new BackgroundFill(bgColor, CornerRadii.EMPTY, Insets.EMPTY)));
                } else {
                    cell.setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY)));
                }
                Label t = new Label((c+1) + "×" + (r+1) + "=" + ((c+1)*(r+1)));
                t.setStyle("-fx-font-size: 12px; -fx-text-fill: #333333;");
                cell.getChildren().add(t);
                // Each cell draws its own border, so edges shared by two neighboring cells are
                // drawn by both.
                applyBorder(cell);
                grid.add(cell, c, r);
            }
        }
        return grid;
    }
    /**
     * 无 removes the border; 虚线 gives dashed and 点线 dotted. Anything else, null included, gives a
     * solid line; every drawn border is 1px of the same gray.
     */
    private void applyBorder(Region cell) {
        String b = tableConfig.borderProperty().get();
        if ("无".equals(b)) { cell.setBorder(null); return; }
        BorderStrokeStyle style = BorderStrokeStyle.SOLID;
        if ("虚线".equals(b)) style = BorderStrokeStyle.DASHED; else if ("点线".equals(b)) style = BorderStrokeStyle.DOTTED;
        cell.setBorder(new Border(new BorderStroke(Color.web("#999999"), style, CornerRadii.EMPTY, new BorderWidths(1))));
    }
    /**
     * Uses the same tag-to-hex pairs as the swatches built in switchToMultiplicationTablePanel. A
     * null or unknown tag falls back to the 粉 value.
     */
    private Color mapColor(String tag) {
        if (tag == null) return Color.web("#F8D7DA");
        return switch (tag) { case "粉" -> Color.web("#F8D7DA"); case "蓝" -> Color.web("#D7E9F7"); case "绿" -> Color.web("#DDF4E7"); case "灰" -> Color.web("#E6E6E6"); default -> Color.web("#F8D7DA"); };
    }

    /**
     * Wires every math control to exerciseConfig. The five header toggles are bound both ways;
     * their extra listeners set the value the property already holds and mainly route through
     * applyConfigChange to redraw. Radios react only on becoming selected. Range and count changes
     * regenerate problems, while mode, columns, numbering, answers and box style only redraw the
     * same problems.
     */
    private void bindExerciseConfig() {
        showClassBtn.selectedProperty().bindBidirectional(exerciseConfig.showClassProperty());
        showNameBtn.selectedProperty().bindBidirectional(exerciseConfig.showNameProperty());
        showStudentIdBtn.selectedProperty().bindBidirectional(exerciseConfig.showStudentIdProperty());
        showDateBtn.selectedProperty().bindBidirectional(exerciseConfig.showDateProperty());
        showScoreBtn.selectedProperty().bindBidirectional(exerciseConfig.showScoreProperty());
        exerciseConfig.showClassProperty().addListener((o,ov,nv)->applyConfigChange(()->exerciseConfig.showClassProperty().set(nv), false));
        exerciseConfig.showNameProperty().addListener((o,ov,nv)->applyConfigChange(()->exerciseConfig.showNameProperty().set(nv), false));
        exerciseConfig.showStudentIdProperty().addListener((o,ov,nv)->applyConfigChange(()->exerciseConfig.showStudentIdProperty().set(nv), false));
        exerciseConfig.showDateProperty().addListener((o,ov,nv)->applyConfigChange(()->exerciseConfig.showDateProperty().set(nv), false));
        exerciseConfig.showScoreProperty().addListener((o,ov,nv)->applyConfigChange(()->exerciseConfig.showScoreProperty().set(nv), false));
        // A null value is skipped so the stored range is never overwritten with null. A real
        // selection regenerates inside the mutation and again because the flag is true.
        rangeCombo.valueProperty().addListener((o,ov,nv)-> { if (nv!=null) applyConfigChange(()-> { exerciseConfig.setNumberRange(nv); regenerateExercises(); }, true); });
        modeCalcRadio.selectedProperty().addListener((o,ov,nv)-> { if (nv) applyConfigChange(()-> exerciseConfig.setMode(ExerciseConfig.Mode.CALCULATION), false); });
        modeBlankRadio.selectedProperty().addListener((o,ov,nv)-> { if (nv) applyConfigChange(()-> exerciseConfig.setMode(ExerciseConfig.Mode.BLANK), false); });
        // Bound both ways, so the toggle's state and its 显示/隐藏 text follow the config. The
        // listener is skipped while revertingConfig is set.
        showAnswerToggle.selectedProperty().bindBidirectional(exerciseConfig.showAnswersProperty());
        exerciseConfig.showAnswersProperty().addListener((o,ov,nv)-> { if (!revertingConfig) applyConfigChange(()-> exerciseConfig.setShowAnswers(nv), false); });
        // Count changes regenerate, because the generator takes the count and a new count needs a
        // new list of that length.
        count30Radio.selectedProperty().addListener((o,ov,nv)-> { if (nv) applyConfigChange(()-> { exerciseConfig.setQuestionCount(30); regenerateExercises(); }, true); });
        count40Radio.selectedProperty().addListener((o,ov,nv)-> { if (nv) applyConfigChange(()-> { exerciseConfig.setQuestionCount(40); regenerateExercises(); }, true); });
        count60Radio.selectedProperty().addListener((o,ov,nv)-> { if (nv) applyConfigChange(()-> { exerciseConfig.setQuestionCount(60); regenerateExercises(); }, true); });
        // Column changes keep the same problems; renderPages only lays them out across 3, 4 or 5
        // columns.
        col3Radio.selectedProperty().addListener((o,ov,nv)-> { if (nv) applyConfigChange(()-> exerciseConfig.setColumns(3), false); });
        col4Radio.selectedProperty().addListener((o,ov,nv)-> { if (nv) applyConfigChange(()-> exerciseConfig.setColumns(4), false); });
        col5Radio.selectedProperty().addListener((o,ov,nv)-> { if (nv) applyConfigChange(()-> exerciseConfig.setColumns(5), false); });
        questionNoToggle.selectedProperty().addListener((o,ov,nv)-> applyConfigChange(()-> exerciseConfig.setShowQuestionNumber(nv), false));
        // Combo text is converted to the enum through answerBoxStyleFromText; null values are
        // skipped.
        answerBoxStyleCombo.valueProperty().addListener((o,ov,nv)-> { if (nv!=null) applyConfigChange(()-> exerciseConfig.setAnswerBoxStyle(answerBoxStyleFromText(nv)), false); });
    }

    /**
     * Single path for control changes: run the mutation, regenerate when the change affects
     * problem content, redraw, then store a snapshot of the result. While revertingConfig is set
     * the same steps run, but the snapshot is left as it was.
     */
    private void applyConfigChange(Runnable apply, boolean regeneratesProblems) {
        if (revertingConfig) {
            apply.run();
            if (regeneratesProblems) regenerateExercises();
            updatePreview();
            return;
        }
        apply.run();
        if (regeneratesProblems) regenerateExercises();
        // 不做可行性检测，直接重排与渲染预览
        updatePreview();
        lastValidSnapshot = snapshotFromConfig();
    }

    private boolean isLayoutFeasible() { return true; }

    // 根据题目内容估算每道题是否能放进列宽（用于题数/列数等）
    private boolean isLayoutFeasibleByRender() {
        if ("九九乘法表".equals(templateName)) return true;
        if (cachedProblems == null || cachedProblems.isEmpty()) {
            regenerateExercises();
        }
        int cols = Math.max(1, exerciseConfig.getColumns());
        double a4InnerW = 547; // 595 - 2*24
        double gridHgap = 26;
        double colW = (a4InnerW - (cols - 1) * gridHgap) / cols;

        Font fontNo = Font.font(12);
        Font fontText = Font.font(14);
        Font fontBlank = Font.font(12);

        double tolerance = 1.0;
        for (ExerciseProblem p : cachedProblems) {
            double need = 0.0;
            int parts = 0;
            // 序号
            if (exerciseConfig.isShowQuestionNumber()) {
                String noText = p.index() + ".";
                need += measureText(noText, fontNo);
                parts++;
            }
            // 内容
            if (exerciseConfig.getMode() == ExerciseConfig.Mode.CALCULATION) {
                String expr = p.a() + p.operator() + p.b();
                need += measureText(expr, fontText);
                parts++;
                need += measureText("=", fontText);
                parts++;
                need += measureAnswerWidth(p);
                parts++;
            } else {
                if (p.blankLeft()) {
                    need += measureAnswerWidthForBlank(String.valueOf(p.a()));
                    parts++;
                    String opb = p.operator() + p.b();
                    need += measureText(opb, fontText);
                    parts++;
                    need += measureText("=", fontText);
                    parts++;
                    need += measureText(String.valueOf(p.result()), fontText);
                    parts++;
                } else {
                    String aop = p.a() + p.operator();
                    need += measureText(aop, fontText);
                    parts++;
                    need += measureAnswerWidthForBlank(String.valueOf(p.b()));
                    parts++;
                    need += measureText("=", fontText);
                    parts++;
                    need += measureText(String.valueOf(p.result()), fontText);
                    parts++;
                }
            }
            if (parts > 1) need += CELL_HBOX_SPACING * (parts - 1);
            if (need > colW + tolerance) return false;
        }
        return true;
    }

    private double measureText(String s, Font font) {
        if (s == null || s.isEmpty()) return 0.0;
        Text t = new Text(s);
        if (font != null) t.setFont(font);
        return Math.ceil(t.getLayoutBounds().getWidth());
    }

    private double measureAnswerWidth(ExerciseProblem p) {
        if (exerciseConfig.getAnswerBoxStyle() == ExerciseConfig.AnswerBoxStyle.NONE) {
            String ans = exerciseConfig.isShowAnswers() ? String.valueOf(p.result()) : "";
            return measureText(ans, Font.font(14));
        }
        if (exerciseConfig.isShowAnswers()) {
            String ans = String.valueOf(p.result());
            return switch (exerciseConfig.getAnswerBoxStyle()) {
                case PAREN -> measureText("(" + ans + ")", Font.font(14));
                case GRID -> Math.max(36.0, measureText(ans, Font.font(12)));
                case UNDERLINE -> {
                    int len = ans == null ? 0 : ans.length();
                    double dynamic = 36 + (len - 3) * 8;
                    yield Math.max(36.0, dynamic);
                }
                default -> 36.0;
            };
        }
        return switch (exerciseConfig.getAnswerBoxStyle()) {
            case PAREN -> measureText("(  )", Font.font(14));
            case GRID, UNDERLINE -> 36.0;
            default -> 0.0;
        };
    }

    private double measureAnswerWidthForBlank(String answer) {
        if (exerciseConfig.getAnswerBoxStyle() == ExerciseConfig.AnswerBoxStyle.NONE) {
            return measureText(exerciseConfig.isShowAnswers() ? (answer == null ? "" : answer) : "", Font.font(14));
        }
        if (exerciseConfig.isShowAnswers()) {
            String ans = answer == null ? "" : answer;
            return switch (exerciseConfig.getAnswerBoxStyle()) {
                case PAREN -> measureText("(" + ans + ")", Font.font(14));
                case GRID -> Math.max(36.0, measureText(ans, Font.font(12)));
                case UNDERLINE -> {
                    int len = ans == null ? 0 : ans.length();
                    double dynamic = 36 + (len - 3) * 8;
                    yield Math.max(36.0, dynamic);
                }
                default -> 36.0;
            };
        }
        return switch (exerciseConfig.getAnswerBoxStyle()) {
            case PAREN -> measureText("(  )", Font.font(14));
            case GRID, UNDERLINE -> 24.0;
            default -> 0.0;
        };
    }

    @SuppressWarnings("unused")
    private double minAnswerBoxWidth(ExerciseConfig.AnswerBoxStyle style, boolean showAnswer) {
        if (style == null || style == ExerciseConfig.AnswerBoxStyle.NONE) return 0.0;
        return switch (style) {
            case GRID -> ANSWER_BOX_MIN_W;
            case PAREN -> ANSWER_BOX_MIN_W;
            default -> ANSWER_BOX_MIN_W;
        };
    }

    // 生成最坏情况的表达式（用于可行性检测），根据所选运算与范围
    private String worstCaseExpression(String range, String tpl, ExerciseConfig.Mode mode) {
        int digitsA = 2, digitsB = 2;
        String op = "+";
        if (tpl != null) {
            if (tpl.contains("乘")) { op = "×"; digitsA = 3; digitsB = 3; }
            else if (tpl.contains("除")) { op = "÷"; digitsA = 4; digitsB = 3; }
            else if (tpl.contains("减")) { op = "-"; digitsA = 4; digitsB = 3; }
            else { op = "+"; digitsA = 4; digitsB = 3; }
        }
        // 根据范围提高位数，覆盖更“宽”的情况
        if (range != null) {
            if (range.contains("1000")) { digitsA = Math.max(digitsA, 4); digitsB = Math.max(digitsB, 3); }
            else if (range.contains("100")) { digitsA = Math.max(digitsA, 3); digitsB = Math.max(digitsB, 2); }
            else if (range.contains("50") || range.contains("20")) { digitsA = Math.max(digitsA, 2); digitsB = Math.max(digitsB, 2); }
            // 针对范围里显式提到"4位数", "3位数"/"2位数"的情形
            if (range.contains("4位数")) digitsA = 4;
            if (range.contains("3位数")) { digitsA = Math.max(digitsA, 3); digitsB = Math.max(digitsB, 2); }
            if (range.contains("2位数")) { digitsA = Math.max(digitsA, 2); digitsB = Math.max(digitsB, 1); }
        }
        String a = "9".repeat(Math.max(1, digitsA));
        String b = "9".repeat(Math.max(1, digitsB));
        if (mode == ExerciseConfig.Mode.BLANK) {
            // 简化：填空模式与计算模式使用相同的最坏情形
            return a + op + b;
        }
        return a + op + b;
    }

    /**
     * Copies the thirteen math settings into the immutable record, reading the header fields
     * straight from their properties.
     */
    private ExerciseConfigSnapshot snapshotFromConfig() {
        return new ExerciseConfigSnapshot(
                exerciseConfig.getNumberRange(),
                exerciseConfig.getMode(),
                exerciseConfig.isShowAnswers(),
                exerciseConfig.getQuestionCount(),
                exerciseConfig.getColumns(),
                exerciseConfig.isShowBorder(),
                exerciseConfig.isShowQuestionNumber(),
                exerciseConfig.getAnswerBoxStyle(),
                exerciseConfig.showClassProperty().get(),
                exerciseConfig.showNameProperty().get(),
                exerciseConfig.showStudentIdProperty().get(),
                exerciseConfig.showDateProperty().get(),
                exerciseConfig.showScoreProperty().get()
        );
    }

    private void restoreSnapshot(ExerciseConfigSnapshot s) {
        exerciseConfig.setNumberRange(s.numberRange());
        exerciseConfig.setMode(s.mode());
        exerciseConfig.setShowAnswers(s.showAnswers());
        exerciseConfig.setQuestionCount(s.questionCount());
        exerciseConfig.setColumns(s.columns());
        exerciseConfig.setShowBorder(s.showBorder());
        exerciseConfig.setShowQuestionNumber(s.showQuestionNumber());
        exerciseConfig.setAnswerBoxStyle(s.answerBoxStyle());
        exerciseConfig.showClassProperty().set(s.showClass());
        exerciseConfig.showNameProperty().set(s.showName());
        exerciseConfig.showStudentIdProperty().set(s.showStudentId());
        exerciseConfig.showDateProperty().set(s.showDate());
        exerciseConfig.showScoreProperty().set(s.showScore());
    }

    private void syncUiFromConfig() {
        rangeCombo.getSelectionModel().select(exerciseConfig.getNumberRange());
        modeCalcRadio.setSelected(exerciseConfig.getMode() == ExerciseConfig.Mode.CALCULATION);
        modeBlankRadio.setSelected(exerciseConfig.getMode() == ExerciseConfig.Mode.BLANK);
        count30Radio.setSelected(exerciseConfig.getQuestionCount() == 30);
        count40Radio.setSelected(exerciseConfig.getQuestionCount() == 40);
        count60Radio.setSelected(exerciseConfig.getQuestionCount() == 60);
        col3Radio.setSelected(exerciseConfig.getColumns() == 3);
        col4Radio.setSelected(exerciseConfig.getColumns() == 4);
        col5Radio.setSelected(exerciseConfig.getColumns() == 5);
        questionNoToggle.setSelected(exerciseConfig.isShowQuestionNumber());
        String t = switch (exerciseConfig.getAnswerBoxStyle()) {
            case PAREN -> "括号";
            case GRID -> "方格";
            case NONE -> "无";
            default -> "下划线";
        };
        answerBoxStyleCombo.getSelectionModel().select(t);
    }

    /**
     * Turns combo text back into the enum. Null and unknown text, including 下划线 itself, map to
     * UNDERLINE.
     */
    private ExerciseConfig.AnswerBoxStyle answerBoxStyleFromText(String t) {
        if (t == null) return ExerciseConfig.AnswerBoxStyle.UNDERLINE;
        return switch (t) {
            case "括号" -> ExerciseConfig.AnswerBoxStyle.PAREN;
            case "方格" -> ExerciseConfig.AnswerBoxStyle.GRID;
            case "无" -> ExerciseConfig.AnswerBoxStyle.NONE;
            default -> ExerciseConfig.AnswerBoxStyle.UNDERLINE;
        };
    }

    /**
     * Replaces cachedProblems with a new list from the generator, using the template's operation
     * and the current range text and count. It does not redraw, so callers follow it with
     * updatePreview or a render call.
     */
    private void regenerateExercises() {
        ExerciseConfig.Operation op = operationFromTemplate(templateName);
        cachedProblems = exerciseGenerator.generate(op, exerciseConfig.getNumberRange(), exerciseConfig.getQuestionCount());
    }

    /**
     * Null and unknown names, such as the table or Chinese template names, fall back to ADD.
     */
    private ExerciseConfig.Operation operationFromTemplate(String tpl) {
        if (tpl == null) return ExerciseConfig.Operation.ADD;
        return switch (tpl) {
            case "加法练习题" -> ExerciseConfig.Operation.ADD;
            case "减法练习题" -> ExerciseConfig.Operation.SUBTRACT;
            case "乘法练习题" -> ExerciseConfig.Operation.MULTIPLY;
            case "除法练习题" -> ExerciseConfig.Operation.DIVIDE;
            case "加减混合运算" -> ExerciseConfig.Operation.MIXED;
            default -> ExerciseConfig.Operation.ADD;
        };
    }

    /**
     * Collects the VBox children of the preview wrapper, which are the rendered pages in every
     * mode; other node types are skipped. The list is empty when nothing has been rendered yet.
     */
    private List<VBox> getCurrentPages() {
        List<VBox> pages = new ArrayList<>();
        for (Node n : previewContentWrapper.getChildren()) if (n instanceof VBox v) pages.add(v);
        return pages;
    }

    /**
     * Runs once from initConfigUiDefaults. Each button first has both color classes removed and
     * then one added back, so it ends up with exactly one color class even if this runs again.
     */
    private void setupMathActionBarStyle() {
        // 在非中文模式下：
        // 1) 用分割竖条将 刷新/打印/导出 三个按钮划分开
        // 2) 三个按钮分别带上不同的颜色样式
        // 3) 三个按钮宽度一致（HBox.hgrow ALWAYS + maxWidth 无穷大）
        if (actionBar == null) return;
        // Reuses the Chinese bar style class, so the math and Chinese bars look the same.
        actionBar.getStyleClass().add("cn-action-bar");
        actionBar.setSpacing(0);

        if (refreshBtn != null) {
            refreshBtn.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(refreshBtn, Priority.ALWAYS);
            // 使用导出按钮的配色
            refreshBtn.getStyleClass().remove("cn-btn-print");
            refreshBtn.getStyleClass().remove("cn-btn-export");
            if (!refreshBtn.getStyleClass().contains("cn-btn-export")) {
                refreshBtn.getStyleClass().add("cn-btn-export");
            }
        }

        if (printBtn != null) {
            printBtn.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(printBtn, Priority.ALWAYS);
            // 使用打印按钮的配色
            printBtn.getStyleClass().remove("cn-btn-print");
            printBtn.getStyleClass().remove("cn-btn-export");
            if (!printBtn.getStyleClass().contains("cn-btn-print")) {
                printBtn.getStyleClass().add("cn-btn-print");
            }
        }

        if (exportMenu != null) {
            exportMenu.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(exportMenu, Priority.ALWAYS);
            // 使用导出按钮的配色
            exportMenu.getStyleClass().remove("cn-btn-print");
            exportMenu.getStyleClass().remove("cn-btn-export");
            if (!exportMenu.getStyleClass().contains("cn-btn-export")) {
                exportMenu.getStyleClass().add("cn-btn-export");
            }
        }

        // 若按钮顺序为 刷新/打印/导出，则在按钮之间插入分隔线
        if (actionBar.getChildren().size() == 3 &&
            actionBar.getChildren().get(0) == refreshBtn &&
            actionBar.getChildren().get(1) == printBtn &&
            actionBar.getChildren().get(2) == exportMenu) {
            // Dividers are inserted only when the bar holds exactly the three FXML controls in
            // that order. A second call sees five children and leaves the bar unchanged, so no
            // dividers are doubled.
            Region divider1 = new Region();
            divider1.getStyleClass().add("cn-action-divider");
            divider1.setMinWidth(1);
            divider1.setPrefWidth(1);
            divider1.setMaxWidth(1);

            Region divider2 = new Region();
            divider2.getStyleClass().add("cn-action-divider");
            divider2.setMinWidth(1);
            divider2.setPrefWidth(1);
            divider2.setMaxWidth(1);

            actionBar.getChildren().setAll(refreshBtn, divider1, printBtn, divider2, exportMenu);
        }

        // The fixed 40px height matches the button row built by switchActionBarToChinese.
        actionBar.setMinHeight(40);
        actionBar.setPrefHeight(40);
        actionBar.setMaxHeight(40);
        actionBar.setFillHeight(true);
    }
    /**
     * Returns null before the preview wrapper is in a scene or window. The cast requires the
     * scene's window to be a Stage.
     */
    private Stage getStageSafe() { if (previewContentWrapper != null && previewContentWrapper.getScene()!=null) return (Stage) previewContentWrapper.getScene().getWindow(); return null; }

    /**
     * Immutable copy of every math setting the view tracks, including showBorder, which no control
     * in this view edits.
     */
    private record ExerciseConfigSnapshot(String numberRange, ExerciseConfig.Mode mode, boolean showAnswers,
                                          int questionCount, int columns, boolean showBorder, boolean showQuestionNumber,
                                          ExerciseConfig.AnswerBoxStyle answerBoxStyle, boolean showClass, boolean showName,
                                          boolean showStudentId, boolean showDate, boolean showScore) {}
}
