/*
 * Drives the blank-workbook configuration screen, a split pane with a page preview and a settings
 * panel. setTemplateName must be called after FXML injection. It loads or creates the shared
 * BlankWorkbookConfig, builds the settings controls and action bar through BlankConfigUiFactory,
 * and renders the preview. The factory receives updatePreview as its change callback, so edits
 * re-render the pages from the same config object. Print re-renders pages from the config, while
 * PNG and PDF export take the page nodes currently shown in the preview.
 */
package com.example.workbookgenerator.view;

import com.example.workbookgenerator.export.ExportPrintService;
import com.example.workbookgenerator.render.BlankPreviewRenderer;
import com.example.workbookgenerator.view.config.BlankWorkbookConfig;
import com.example.workbookgenerator.view.ui.BlankConfigUiFactory;

import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.springframework.stereotype.Component;

@Component
public class BlankTemplateConfigController {

    // 主分割布局
    @FXML
    private SplitPane mainSplitPane;
    @FXML
    private AnchorPane previewAnchorPane;
    @FXML
    private ScrollPane previewScrollPane;
    @FXML
    private VBox previewContentWrapper;
    @FXML
    private AnchorPane configAnchorPane;
    @FXML
    private ScrollPane configScrollPane;
    @FXML
    private VBox configContent;

    @FXML
    private VBox actionBarContainer;

    private String templateName;

    private BlankWorkbookConfig config;

    private final BlankPreviewRenderer previewRenderer = new BlankPreviewRenderer();
    private final BlankConfigUiFactory uiFactory = new BlankConfigUiFactory();
    private final ExportPrintService exportPrintService = new ExportPrintService();

    @FXML
    public void initialize() {
        if (mainSplitPane != null) {
            // Gives the preview 70% of the width; the null check lets initialization continue when
            // no split pane was injected.
            mainSplitPane.setDividerPositions(0.7);
        }
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
        // The supplier builds a default titled with the template name only when the store has
        // none. The result is written back, so the store holds the same instance this screen
        // edits.
        this.config = TemplateConfigStateStore.getOrCreateBlankConfig(() -> createDefaultConfigForTemplate(templateName));
        TemplateConfigStateStore.setBlankConfig(this.config);
        buildUi();
        updatePreview();
    }

    /**
     * Only re-renders the preview; it relies on setTemplateName having already set the config and
     * template name.
     */
    public void initializeData() {
        updatePreview();
    }

    private void buildUi() {
        // Both containers are cleared first, so repeated calls replace the controls instead of
        // stacking them.
        configContent.getChildren().clear();
        actionBarContainer.getChildren().clear();
        // Falls back to a fresh default if the store handed back null.
        if (config == null) {
            config = createDefaultConfigForTemplate(templateName);
        }

        BlankConfigUiFactory.Built built = uiFactory.build(templateName, config, this::updatePreview);

        TitledPane cfgPane = built.configPane();
        configContent.getChildren().add(cfgPane);
        VBox actionBar = built.actionBar();
        actionBarContainer.getChildren().add(actionBar);
        wireActionBar(actionBar);
    }

    /**
     * Expects the factory's action bar to start with an HBox holding the print button at index 0
     * and the export button at index 2. Any other shape leaves the buttons unwired without error,
     * and index 1 is not touched here.
     */
    private void wireActionBar(VBox actionBar) {
        if (actionBar.getChildren().isEmpty()) return;
        if (actionBar.getChildren().getFirst() instanceof HBox row) {
            if (row.getChildren().size() < 3) return;
            Node printNode = row.getChildren().get(0);
            Node exportNode = row.getChildren().get(2);
            if (printNode instanceof Button printBtn && exportNode instanceof Button exportBtn) {
                printBtn.setOnAction(e -> {
                    System.out.println("[AuthGate][BlankTemplateConfigController] print clicked templateName=" + templateName);
                    // Printing renders a fresh page set from the config rather than reusing the
                    // preview nodes, which stay in the preview.
                    List<VBox> pagesForPrint = previewRenderer.renderPages(templateName, config);
                    exportPrintService.printPages(pagesForPrint, getStageSafe());
                });

                ContextMenu exportMenu = new ContextMenu();
                MenuItem png = new MenuItem("导出PNG");
                MenuItem pdf = new MenuItem("导出PDF");
                exportMenu.getItems().addAll(png, pdf);

                png.setOnAction(e -> {
                    System.out.println("[AuthGate][BlankTemplateConfigController] exportPng clicked templateName=" + templateName);
                    exportPrintService.exportAsPng(getCurrentPages(), getStageSafe());
                });
                pdf.setOnAction(e -> {
                    System.out.println("[AuthGate][BlankTemplateConfigController] exportPdf clicked templateName=" + templateName);
                    exportPrintService.exportAsPdf(getCurrentPages(), getStageSafe());
                });

                // The export button toggles a PNG/PDF menu shown above it.
                exportBtn.setOnAction(e -> {
                    if (exportMenu.isShowing()) exportMenu.hide();
                    else exportMenu.show(exportBtn, Side.TOP, 0, 0);
                });
            }
        }
    }

    private void updatePreview() {
        previewContentWrapper.getChildren().clear();
        List<VBox> pages = previewRenderer.renderPages(templateName, config);
        previewContentWrapper.getChildren().setAll(pages);
    }

    /**
     * Collects only the VBox children of the preview, which are the rendered pages, in display
     * order; export works on these live nodes.
     */
    private List<VBox> getCurrentPages() {
        List<VBox> pages = new ArrayList<>();
        for (Node n : previewContentWrapper.getChildren()) {
            if (n instanceof VBox v) pages.add(v);
        }
        return pages;
    }

    /**
     * Defaults: title from the template name (empty when null); name, date and score fields on;
     * class and student ID off; red lines; 1.5 cm grid; four-line English grid.
     */
    private BlankWorkbookConfig createDefaultConfigForTemplate(String templateName) {
        BlankWorkbookConfig cfg = new BlankWorkbookConfig();
        cfg.setTitle(templateName == null ? "" : templateName);
        cfg.showNameProperty().set(true);
        cfg.showDateProperty().set(true);
        cfg.showScoreProperty().set(true);
        cfg.showClassProperty().set(false);
        cfg.showStudentIdProperty().set(false);
        cfg.setLineColor(BlankWorkbookConfig.LineColor.RED);
        cfg.setGridWidth("1.5cm");
        cfg.setEnglishGridStyle(BlankWorkbookConfig.EnglishGridStyle.FOUR_LINES);
        return cfg;
    }

    /**
     * Returns null until the preview is attached to a scene; callers pass the result straight to
     * the export service as the owner window.
     */
    private Stage getStageSafe() {
        if (previewContentWrapper != null && previewContentWrapper.getScene() != null) {
            return (Stage) previewContentWrapper.getScene().getWindow();
        }
        return null;
    }
}
