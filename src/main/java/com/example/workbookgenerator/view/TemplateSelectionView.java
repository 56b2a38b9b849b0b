/*
 * Builds the template picker page for one workbook type. FXML injects the two title labels and the
 * flow pane, and initialize fills fixed template lists and two-part titles keyed by "math",
 * "chinese", "english" and "blank". The caller sets the type with setWorkbookType and then calls
 * initializeData, which splits the title across the two labels and rebuilds one fixed-size card
 * per template. Each card previews the template either as an image or as a three-column grid of
 * sample items. Clicking a card asks the Spring-managed MainView to load the configuration view
 * for the current type and that template name.
 */
package com.example.workbookgenerator.view;

import com.example.workbookgenerator.WorkbookGeneratorApplication;

import java.util.HashMap;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.springframework.stereotype.Component;

@Component
public class TemplateSelectionView {
    @FXML
    private Label titleLeft;

    @FXML
    private Label titleRight;

    @FXML
    private FlowPane templateFlowPane;

    /**
     * Stays null until setWorkbookType is called; a null or unknown key makes initializeData show
     * the default title "选择模板" and no cards, because HashMap accepts a null key and simply finds
     * no entry.
     */
    private String workbookType;

    /**
     * Array order is card order: initializeData adds cards in exactly this sequence.
     */
    private final Map<String, String[]> templateMap = new HashMap<>();
    private final Map<String, String> titleMap = new HashMap<>();

    // 预览卡片尺寸常量
    private static final double CARD_W = 270;
    /**
     * The preview area gets the height left after the divider and the bottom name strip: 320 - 1 -
     * 64 = 255.
     */
    private static final double CARD_H = 320;

    // 分区高度
    private static final double DIVIDER_H = 1;
    private static final double BOTTOM_H  = 64;

    @FXML
    public void initialize() {
        // 初始化模板数据
        initializeTemplateData();

        // 固定 FlowPane 宽度为 1160
        templateFlowPane.setPrefWrapLength(1160);
        // Setting min and max to the preferred wrap length stops the pane from resizing with the
        // window; with no horizontal gap, four 270-wide cards fit per row (4 × 270 = 1080 ≤ 1160).
        templateFlowPane.setMinWidth(1160);
        templateFlowPane.setMaxWidth(1160);
        templateFlowPane.setAlignment(Pos.TOP_CENTER);
    }

    private void initializeTemplateData() {
        // 初始化模板列表
        templateMap.put("math", new String[]{"加法练习题", "减法练习题", "乘法练习题", "除法练习题", "加减混合运算", "九九乘法表"});
        templateMap.put("chinese", new String[]{"汉字描红字帖", "汉字描红拼音字帖", "汉字描红笔顺字帖", "汉字描红拼音笔顺字帖"});
        templateMap.put("english", new String[]{"英语字母字帖", "英语单词字帖", "英语文章字帖", "音标临摹字帖"});
        templateMap.put("blank", new String[]{"英语作业纸", "田字格作业纸", "田字格拼音作业纸", "米字格作业纸", "米字格拼音作业纸", "方格纸"});

        // 初始化标题映射
        titleMap.put("math", "数学算式 一贴搞定");
        titleMap.put("chinese", "同步生字 规范书写");
        titleMap.put("english", "写好字母 拼好单词");
        titleMap.put("blank", "空白字帖 自由创作");
    }

    public void setWorkbookType(String workbookType) {
        this.workbookType = workbookType;
    }

    /**
     * Needs initialize to have run and workbookType to be set first; clearing the children makes
     * repeated calls rebuild the cards instead of adding duplicates.
     */
    public void initializeData() {
        // 设置标题（双色）
        String title = titleMap.getOrDefault(workbookType, "选择模板");
        // A limit of 2 splits only at the first space, so "数学算式 一贴搞定" becomes "数学算式" and "一贴搞定";
        // the default "选择模板" has no space and yields one part, so the right label is blanked.
        String[] parts = title.split(" ", 2);
        titleLeft.setText(parts.length > 0 ? parts[0] : title);
        titleRight.setText(parts.length > 1 ? parts[1] : "");

        // 清空现有模板卡片
        templateFlowPane.getChildren().clear();

        // 添加模板卡片
        if (templateMap.containsKey(workbookType)) {
            for (String template : templateMap.get(workbookType)) {
                VBox templateCard = createTemplateCard(template);
                templateFlowPane.getChildren().add(templateCard);
            }
        }
    }

    /**
     * Stacks three fixed-height regions (preview 255, divider 1, name strip 64) into a card locked
     * at 270 × 320 so every card lines up in the flow pane.
     */
    private VBox createTemplateCard(String templateName) {
        // 卡片本体
        VBox card = new VBox();
        card.getStyleClass().add("tpl-card");
        card.setPrefWidth(CARD_W); card.setMinWidth(CARD_W); card.setMaxWidth(CARD_W);
        card.setPrefHeight(CARD_H); card.setMinHeight(CARD_H); card.setMaxHeight(CARD_H);

// 上：预览区包裹（固定高度）
        VBox previewWrap = new VBox();
        previewWrap.getStyleClass().add("tpl-card-preview-wrap");
        previewWrap.setPrefHeight(CARD_H - DIVIDER_H - BOTTOM_H);
        previewWrap.setMinHeight(CARD_H - DIVIDER_H - BOTTOM_H);
        previewWrap.setMaxHeight(CARD_H - DIVIDER_H - BOTTOM_H);

// 上：预览区（让它吃满 wrap，并裁剪为圆角）
        VBox previewInner = new VBox();
        previewInner.getStyleClass().add("tpl-card-preview-inner");
        VBox.setVgrow(previewInner, Priority.ALWAYS);           // 吃满预览区
        previewInner.setMaxHeight(Double.MAX_VALUE);            // 允许纵向伸展

// 文字标签使用 Label 便于居中：
        Label innerTitle = new Label(templateName);
        innerTitle.getStyleClass().add("tpl-card-preview-title");
        innerTitle.setMaxWidth(Double.MAX_VALUE);
        innerTitle.setAlignment(Pos.CENTER);

// 创建预览内容（网格布局或图片显示）
        Node previewBody = createPreviewBody(templateName, previewWrap, innerTitle);

        previewInner.getChildren().addAll(innerTitle, previewBody);

// 圆角裁剪（跟随预览块尺寸）
        javafx.scene.shape.Rectangle clip = new javafx.scene.shape.Rectangle();
        // Binding the clip to the preview size keeps the rounded corners matching after layout
        // changes its size; an arc width of 16 gives a corner radius of 8.
        clip.widthProperty().bind(previewInner.widthProperty());
        clip.heightProperty().bind(previewInner.heightProperty());
        clip.setArcWidth(16);
        clip.setArcHeight(16);
        previewInner.setClip(clip);

        previewWrap.getChildren().add(previewInner);


        // 中：1px 分割线
        VBox divider = new VBox();
        divider.getStyleClass().add("tpl-card-divider");
        divider.setMinHeight(DIVIDER_H); divider.setPrefHeight(DIVIDER_H); divider.setMaxHeight(DIVIDER_H);

        // 下：名称条
        Label bottomName = new Label(templateName);
        bottomName.getStyleClass().add("tpl-card-bottom-name");
        bottomName.setMinHeight(BOTTOM_H); bottomName.setPrefHeight(BOTTOM_H); bottomName.setMaxHeight(BOTTOM_H);
        bottomName.setMaxWidth(Double.MAX_VALUE);
        bottomName.setAlignment(Pos.CENTER);

        // 组装
        card.getChildren().addAll(previewWrap, divider, bottomName);

        // 添加点击事件
        card.setOnMouseClicked(event -> {
            // 加载模板配置视图，传递工作簿类型和模板名称
            MainView mainView = WorkbookGeneratorApplication.getSpringContext().getBean(MainView.class);
            mainView.loadTemplateConfigView(workbookType, templateName);
        });

        return card;
    }

    // 创建预览区域的内容
    private Node createPreviewBody(String templateName, VBox previewWrap, Label innerTitle) {
        // Math templates use a bundled image for "九九乘法表" and a sample-item grid for the rest.
        // Other types look for an image named after the template and fall back to the grid when
        // none exists.
        if ("math".equals(workbookType)) {
            // 数学类型显示九九乘法表图片或网格布局
            if ("九九乘法表".equals(templateName)) {
                // 创建图片显示
                javafx.scene.image.Image img = new javafx.scene.image.Image(getClass().getResource("/images/jiujiu.png").toExternalForm());
                javafx.scene.image.ImageView iv = new javafx.scene.image.ImageView(img);
                iv.getStyleClass().add("tpl-card-preview-img");
                iv.setPreserveRatio(true);
                // With preserveRatio set, only the width is fixed at 218 and the height follows
                // the image's aspect ratio.
                iv.setFitWidth(218);

                return iv;
            } else {
                // 创建预览区网格（3列布局）
                GridPane grid = new GridPane();
                grid.getStyleClass().add("tpl-card-preview-grid");
                grid.setHgap(10);
                grid.setVgap(6);
                grid.setAlignment(Pos.CENTER);

                // 设置列约束实现水平铺满，并强制居中
                ColumnConstraints c0 = new ColumnConstraints();
                c0.setHgrow(Priority.ALWAYS); c0.setFillWidth(true);
                c0.setHalignment(HPos.CENTER);

                ColumnConstraints c1 = new ColumnConstraints();
                c1.setHgrow(Priority.ALWAYS); c1.setFillWidth(true);
                c1.setHalignment(HPos.CENTER);

                ColumnConstraints c2 = new ColumnConstraints();
                c2.setHgrow(Priority.ALWAYS); c2.setFillWidth(true);
                c2.setHalignment(HPos.CENTER);

                grid.getColumnConstraints().addAll(c0, c1, c2);

                String[] items = getPreviewItems(templateName);
                for (int i = 0; i < items.length; i++) {
                    // Fills row by row in three columns, for example item 4 goes to row 1, column
                    // 1, and 18 items give six full rows.
                    int row = i / 3;
                    int col = i % 3;
                    Label cell = new Label(items[i]);
                    cell.getStyleClass().add("tpl-card-preview-cell");
                    cell.setMaxWidth(Double.MAX_VALUE);
                    cell.setAlignment(Pos.CENTER);
                    grid.add(cell, col, row);
                }
                return grid;
            }
        } else {
            // 其他类型显示图片或网格布局
            String imagePath = "/images/" + templateName + ".png";

            // 检查图片是否存在
            if (getClass().getResource(imagePath) != null) {
                // 创建预览区域的图片显示（按容器等比缩放）
                StackPane imageContainer = new StackPane();
                imageContainer.getStyleClass().add("tpl-card-preview-img-container");

                // 让容器允许随预览区伸缩
                VBox.setVgrow(imageContainer, Priority.ALWAYS);
                imageContainer.setMinSize(0, 0);
                imageContainer.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

                javafx.scene.image.Image img = new javafx.scene.image.Image(getClass().getResource(imagePath).toExternalForm());
                javafx.scene.image.ImageView iv = new javafx.scene.image.ImageView(img);
                iv.getStyleClass().add("tpl-card-preview-img");
                iv.setSmooth(true);
                // 原始图片预览
                iv.setPreserveRatio(true); // 保持长宽比
                // A preferred width of 218 matches the fit width used for the math table image, so
                // image previews have similar widths across types.
                imageContainer.setMaxWidth(Double.MAX_VALUE);imageContainer.setPrefWidth(218);
                // Binding both fit dimensions while keeping the aspect ratio scales the image to
                // the largest size that fits inside the container in both directions.
                iv.fitWidthProperty().bind(imageContainer.widthProperty());
                iv.fitHeightProperty().bind(imageContainer.heightProperty());
                // 让容器自行约束尺寸，ImageView 不参与布局
                iv.setManaged(false);
                StackPane.setAlignment(iv, Pos.CENTER);
                imageContainer.getChildren().add(iv);
                return imageContainer;
            } else {
                // 创建预览区网格（3列布局）
                GridPane grid = new GridPane();
                grid.getStyleClass().add("tpl-card-preview-grid");
                grid.setHgap(10);
                grid.setVgap(6);
                grid.setAlignment(Pos.CENTER);

                // 设置列约束实现水平铺满，并强制居中
                ColumnConstraints c0 = new ColumnConstraints();
                c0.setHgrow(Priority.ALWAYS); c0.setFillWidth(true);
                c0.setHalignment(HPos.CENTER);

                ColumnConstraints c1 = new ColumnConstraints();
                c1.setHgrow(Priority.ALWAYS); c1.setFillWidth(true);
                c1.setHalignment(HPos.CENTER);

                ColumnConstraints c2 = new ColumnConstraints();
                c2.setHgrow(Priority.ALWAYS); c2.setFillWidth(true);
                c2.setHalignment(HPos.CENTER);

                grid.getColumnConstraints().addAll(c0, c1, c2);

                // Non-math templates have no entry in getPreviewItems and reach its default, so
                // this grid holds a single cell with the template name.
                String[] items = getPreviewItems(templateName);
                for (int i = 0; i < items.length; i++) {
                    int row = i / 3;
                    int col = i % 3;
                    Label cell = new Label(items[i]);
                    cell.getStyleClass().add("tpl-card-preview-cell");
                    cell.setMaxWidth(Double.MAX_VALUE);
                    cell.setAlignment(Pos.CENTER);
                    grid.add(cell, col, row);
                }
                return grid;
            }
        }
    }

    /**
     * Each of the five named math templates returns 18 items, which is six full grid rows. Any
     * other name, including every non-math template, returns a one-element array holding the name
     * itself.
     */
    private String[] getPreviewItems(String templateName) {
        // 返回预览区的内容（每 3 个元素一行，最后一行不足会留空）
        switch (templateName) {
            case "加法练习题":
                return new String[]{"2+3=__", "4+6=__", "7+2=__", "5+1=__", "8+3=__", "3+8=__", "3+9=__", "2+4=__", "3+6=__", "7+7=__", "6+1=__", "8+9=__", "2+4=__", "8+5=__", "8+9=__", "7+2=__", "5+3=__", "3+6=__"};
            case "减法练习题":
                return new String[]{"23-2=__", "32-3=__", "49-6=__", "26-24=__", "65-1=__", "54-32=__", "33-9=__", "13-58=__", "7-7=__", "19-17=__", "68-31=__", "43-3=__", "46-4=__", "87-55=__", "48-94=__", "77-25=__", "54-33=__", "36-6=__"};
            case "乘法练习题":
                return new String[]{"36×6=__", "5×3=__", "23×2=__", "9×6=__", "5×1=__", "32×3=__", "6×2=__", "19×6=__", "32×3=__", "5×3=__", "19×6=__", "46×4=__", "7×7=__", "9×7=__", "7×7=__", "3×3=__", "2×4=__", "8×5=__"};
            case "除法练习题":
                return new String[]{"7÷7=__", "36÷6=__", "23÷2=__", "6÷2=__", "5÷1=__", "32÷3=__", "19÷6=__", "46÷4=__", "7÷7=__", "9÷7=__", "7÷7=__", "3÷3=__", "2÷4=__", "8÷5=__", "46÷4=__", "46÷4=__", "5÷3=__", "19÷6=__"};
            case "加减混合运算":
                return new String[]{"3+2=__", "4-1=__", "5+2=__", "8-3=__", "9+4=__", "7-6=__", "9-4=__", "6+2=__", "3+3=__", "8+1=__", "5-3=__", "7+1=__", "9-5=__", "6+3=__", "8-7=__", "7-2=__", "5+1=__", "6-4=__"};
            default:
                return new String[]{templateName};
        }
    }
}
