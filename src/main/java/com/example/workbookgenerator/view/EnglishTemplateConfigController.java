/*
 * Drives the English-workbook configuration screen, pairing a page preview with basic and advanced
 * settings panes. setTemplateName, called after FXML injection, loads or creates the shared
 * EnglishConfig and empties its word and article text. It then rebuilds the controls and action
 * bar from EnglishConfigUiFactory and renders the preview. Setting changes reach updatePreview
 * through the callback given to the factory, so the preview always comes from the one config
 * object. Print renders a fresh page set, while PNG and PDF export use the pages currently in the
 * preview.
 */
package com.example.workbookgenerator.view;

import com.example.workbookgenerator.export.ExportPrintService;
import com.example.workbookgenerator.render.EnglishPreviewRenderer;
import com.example.workbookgenerator.view.config.EnglishConfig;
import com.example.workbookgenerator.view.ui.EnglishConfigUiFactory;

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
public class EnglishTemplateConfigController {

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

    private EnglishConfig englishConfig;

    private final EnglishPreviewRenderer previewRenderer = new EnglishPreviewRenderer();
    private final EnglishConfigUiFactory uiFactory = new EnglishConfigUiFactory();
    private final ExportPrintService exportPrintService = new ExportPrintService();

    @FXML
    public void initialize() {
        // 设置分割比例
        mainSplitPane.setDividerPositions(0.7);
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
        this.englishConfig = TemplateConfigStateStore.getOrCreateEnglishConfig(() -> createDefaultConfigForTemplate(templateName));
        // Text content is cleared on every entry, even when the store returns an earlier config.
        // Each visit therefore starts with empty word and article input, while the other settings
        // carry over.
        this.englishConfig.setContent("");
        this.englishConfig.setArticleContent("");
        // Written back so the store holds the instance this screen edits.
        TemplateConfigStateStore.setEnglishConfig(this.englishConfig);
        buildUi();
        updatePreview();
    }

    public void initializeData() {
        updatePreview();
    }

    private void buildUi() {
        configContent.getChildren().clear();
        actionBarContainer.getChildren().clear();
        if (englishConfig == null) {
            englishConfig = createDefaultConfigForTemplate(templateName);
        }

        EnglishConfigUiFactory.Built built = uiFactory.build(templateName, englishConfig, this::updatePreview);

        TitledPane basic = built.basic();
        TitledPane advanced = built.advanced();

        configContent.getChildren().addAll(basic, advanced);

        VBox actionBar = built.actionBar();
        // The hint node sits under the action bar; only the action bar is wired below.
        actionBarContainer.getChildren().addAll(actionBar, built.hint());

        wireActionBar(actionBar);
    }

    /**
     * The first child must be an HBox with print at index 0 and export at index 2; otherwise
     * nothing is wired and no error is raised.
     */
    private void wireActionBar(VBox actionBar) {
        if (actionBar.getChildren().isEmpty()) return;
        if (actionBar.getChildren().getFirst() instanceof HBox row) {
            if (row.getChildren().size() < 3) return;
            Node printNode = row.getChildren().get(0);
            Node exportNode = row.getChildren().get(2);
            if (printNode instanceof Button printBtn && exportNode instanceof Button exportBtn) {
                printBtn.setOnAction(e -> {
                    System.out.println("[AuthGate][EnglishTemplateConfigController] print clicked templateName=" + templateName);
                    // Renders pages anew from the config for printing instead of reusing the
                    // preview nodes.
                    List<VBox> pagesForPrint = previewRenderer.renderPages(templateName, englishConfig);
                    exportPrintService.printPages(pagesForPrint, getStageSafe());
                });

                ContextMenu exportMenu = new ContextMenu();
                MenuItem png = new MenuItem("导出PNG");
                MenuItem pdf = new MenuItem("导出PDF");
                exportMenu.getItems().addAll(png, pdf);

                png.setOnAction(e -> {
                    System.out.println("[AuthGate][EnglishTemplateConfigController] exportPng clicked templateName=" + templateName);
                    exportPrintService.exportAsPng(getCurrentPages(), getStageSafe());
                });
                pdf.setOnAction(e -> {
                    System.out.println("[AuthGate][EnglishTemplateConfigController] exportPdf clicked templateName=" + templateName);
                    exportPrintService.exportAsPdf(getCurrentPages(), getStageSafe());
                });

                // Toggles the PNG/PDF menu above the export button.
                exportBtn.setOnAction(e -> {
                    if (exportMenu.isShowing()) exportMenu.hide();
                    else exportMenu.show(exportBtn, Side.TOP, 0, 0);
                });
            }
        }
    }

    private void updatePreview() {
        previewContentWrapper.getChildren().clear();
        List<VBox> pages = previewRenderer.renderPages(templateName, englishConfig);
        previewContentWrapper.getChildren().setAll(pages);
    }

    /**
     * Returns the VBox pages now in the preview, in display order, for export.
     */
    private List<VBox> getCurrentPages() {
        List<VBox> pages = new ArrayList<>();
        for (Node n : previewContentWrapper.getChildren()) {
            if (n instanceof VBox v) pages.add(v);
        }
        return pages;
    }

    private EnglishConfig createDefaultConfigForTemplate(String templateName) {
        EnglishConfig cfg = new EnglishConfig();

        // The template kind is detected by a substring of the name; a null name matches none of
        // them, which gives trace mode NONE.
        boolean isLetterWorkbook = templateName != null && templateName.contains("英语字母");
        boolean isWordWorkbook = templateName != null && templateName.contains("英语单词");
        boolean isPhoneticWorkbook = templateName != null && templateName.contains("音标");

        // Letter workbooks default to full tracing; all others start with none.
        if (isLetterWorkbook) {
            cfg.setTraceMode(EnglishConfig.TraceMode.FULL);
        } else {
            cfg.setTraceMode(EnglishConfig.TraceMode.NONE);
        }

        // Either branch sets a trace count of 0, so every template starts with 0.
        if (isWordWorkbook || isPhoneticWorkbook) {
            cfg.setTraceCount(0);
        } else {
            cfg.setTraceCount(0);
        }

        cfg.setContent("");
        return cfg;
    }

    /**
     * Returns null until the preview is in a scene; otherwise returns the owner stage passed to
     * the export service.
     */
    private Stage getStageSafe() {
        if (previewContentWrapper != null && previewContentWrapper.getScene() != null) {
            return (Stage) previewContentWrapper.getScene().getWindow();
        }
        return null;
    }
}
