/*
 * Shows a two-level modal picker: a searchable grid of textbook cards, and for the chosen textbook
 * a list of units whose character string is handed to a caller-supplied callback. show builds the
 * textbook window and blocks on it. Clicking a card opens a nested unit window, owned by the
 * textbook window, that also blocks until closed. The search field and the card grid share two
 * observable lists: a fixed master list and a filtered copy that the rebuild step turns into
 * cards. All textbook data is built in code at window creation, with cover images loaded from the
 * classpath.
 */
package com.example.workbookgenerator.view.ui;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Static-only utility; every window and list is created per call, so no state is shared between
 * separate calls to show.
 */
public final class ChineseTextbookPicker {

    /**
     * chars is the raw character string passed to the callback; it can be empty, as in the first
     * unit of the first textbook.
     */
    private record TextbookUnit(String name, String chars) {
    }

    /**
     * coverResourcePath is a classpath resource path; units keep their declared order, which is
     * also the list order in the unit window.
     */
    private record Textbook(String name, String coverResourcePath, List<TextbookUnit> units) {
    }

    private ChineseTextbookPicker() {
    }

    /**
     * Blocks the caller until the textbook window closes. onPicked runs once for each press of the
     * use button in a unit window, and the textbook window stays open afterwards, so it can fire
     * several times or not at all.
     */
    public static void show(Stage owner, Consumer<String> onPicked) {
        Stage s = createTextbookPickerStage(owner, onPicked);
        s.showAndWait();
    }

    private static Stage createTextbookPickerStage(Stage owner, Consumer<String> onPicked) {
        Stage s = new Stage();
        // Modality and owner must be set before the stage is first shown; a null owner is skipped
        // rather than passed on.
        s.initModality(Modality.WINDOW_MODAL);
        if (owner != null) {
            s.initOwner(owner);
        }
        s.setTitle("选择教材");

        BorderPane root = new BorderPane();
        root.getStyleClass().add("cn-textbook-root");
        root.setPadding(new Insets(14));

        Label title = new Label("选择教材");
        title.getStyleClass().add("cn-textbook-title");

        TextField search = new TextField();
        search.setPromptText("搜索：一年级上册/二年级下册…");
        search.getStyleClass().add("cn-textbook-search");

        VBox header = new VBox(10, title, search);
        header.setPadding(new Insets(0, 0, 12, 0));

        root.setTop(header);

        // all is the unchanging master list; filtered always starts from it, so typing a shorter
        // query widens the results again instead of narrowing an earlier result.
        ObservableList<Textbook> all = FXCollections.observableArrayList(buildTextbooks());
        ObservableList<Textbook> filtered = FXCollections.observableArrayList(all);

        FlowPane grid = new FlowPane();
        grid.getStyleClass().add("cn-textbook-grid");
        grid.setHgap(12);
        grid.setVgap(12);

        ScrollPane sp = new ScrollPane(grid);
        sp.setFitToWidth(true);
        sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        sp.getStyleClass().add("cn-textbook-scroll");

        root.setCenter(sp);

        // Build textbook cards
        Runnable rebuild = () -> {
            // Clearing first keeps repeated runs from stacking duplicate cards in the grid.
            grid.getChildren().clear();
            for (Textbook tb : filtered) {
                grid.getChildren().add(createTextbookCard(tb, () -> {
                    // A fresh unit window is built on every click, so its selection and preview
                    // never carry over from an earlier visit.
                    Stage unitStage = createUnitPickerStage(s, tb, onPicked);
                    unitStage.showAndWait();
                }));
            }
        };
        // The search listener fires only on changes, so this first run fills the grid with every
        // textbook.
        rebuild.run();

        search.textProperty().addListener((o, ov, nv) -> {
            // Trimming means a query such as " 二年级 " becomes "二年级" and matches both 二年级上册 and
            // 二年级下册 by substring; a blank query keeps every textbook.
            String q = nv == null ? "" : nv.trim();
            // filtered takes a copy of the matching items, and the grid is then rebuilt from that
            // copy.
            filtered.setAll(all.filtered(t -> q.isEmpty() || t.name.contains(q)));
            rebuild.run();
        });

        Button close = new Button("关闭");
        close.getStyleClass().add("cn-textbook-close");
        close.setOnAction(e -> s.close());
        HBox footer = new HBox(close);
        footer.setAlignment(Pos.CENTER_RIGHT);
        footer.setPadding(new Insets(12, 0, 0, 0));
        root.setBottom(footer);

        // Initial window size is 720 by 520; the scroll pane lets the wrapped cards scroll
        // vertically, with no horizontal bar.
        Scene scene = new Scene(root, 720, 520);
        s.setScene(scene);
        return s;
    }

    /**
     * Builds one clickable card; a cover that fails to load leaves an empty image view, and the
     * card still shows the name and still opens.
     */
    private static Region createTextbookCard(Textbook tb, Runnable onOpen) {
        VBox card = new VBox(10);
        card.getStyleClass().add("cn-textbook-card");
        card.setPadding(new Insets(10));
        card.setPrefWidth(160);

        StackPane coverWrap = new StackPane();
        coverWrap.getStyleClass().add("cn-textbook-cover-wrap");
        // 160 minus 20 subtracts the 10-pixel padding on both sides of the card, giving 140, which
        // matches the image fit width.
        coverWrap.setPrefSize(160 - 20, 170);

        ImageView iv = new ImageView();
        // With the ratio kept, the cover is scaled to fit inside the 140 by 170 box, so one side
        // can end up smaller than the box.
        iv.setPreserveRatio(true);
        iv.setFitWidth(140);
        iv.setFitHeight(170);

        Image img = safeLoadImage(tb.coverResourcePath);
        if (img != null) {
            iv.setImage(img);
        }
        coverWrap.getChildren().add(iv);

        Label name = new Label(tb.name);
        name.getStyleClass().add("cn-textbook-name");
        name.setMaxWidth(Double.MAX_VALUE);

        card.getChildren().addAll(coverWrap, name);
        // Any mouse click on the card opens the unit window, including a single click.
        card.setOnMouseClicked(e -> onOpen.run());
        return card;
    }

    /**
     * Builds the unit window for one textbook; the use button calls onPicked with the selected
     * unit's characters and closes only this window.
     */
    private static Stage createUnitPickerStage(Stage owner, Textbook tb, Consumer<String> onPicked) {
        Stage s = new Stage();
        s.initModality(Modality.WINDOW_MODAL);
        if (owner != null) {
            s.initOwner(owner);
        }
        s.setTitle(tb.name);

        BorderPane root = new BorderPane();
        root.getStyleClass().add("cn-unit-root");
        root.setPadding(new Insets(14));

        Label title = new Label(tb.name);
        title.getStyleClass().add("cn-textbook-title");
        root.setTop(title);
        BorderPane.setMargin(title, new Insets(0, 0, 12, 0));

        ListView<TextbookUnit> list = new ListView<>();
        list.getStyleClass().add("cn-unit-list");
        list.setItems(FXCollections.observableArrayList(tb.units));
        list.setCellFactory(v -> new ListCell<>() {
            @Override
            protected void updateItem(TextbookUnit item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused while scrolling, so empty or null cells must clear their text
                // or they would show a stale unit name.
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item.name);
                }
            }
        });

        TextArea preview = new TextArea();
        preview.setEditable(false);
        preview.setWrapText(true);
        preview.getStyleClass().add("cn-unit-preview");

        HBox center = new HBox(12, list, preview);
        HBox.setHgrow(preview, Priority.ALWAYS);
        list.setPrefWidth(240);
        center.setAlignment(Pos.TOP_LEFT);
        root.setCenter(center);

        // The selection listener is added only below, so selecting the first unit here does not
        // fire it and the preview is filled directly; with no units both stay empty.
        if (!tb.units.isEmpty()) {
            list.getSelectionModel().select(0);
            preview.setText(tb.units.getFirst().chars);
        }
        list.getSelectionModel().selectedItemProperty().addListener((o, ov, nv) -> {
            // nv is null when the selection is cleared; the preview then keeps the last unit's
            // text.
            if (nv != null) {
                preview.setText(nv.chars);
            }
        });

        Button use = new Button("使用该单元");
        use.getStyleClass().add("cn-unit-use");
        // As the default button, Enter in the window triggers use.
        use.setDefaultButton(true);
        Button cancel = new Button("取消");
        cancel.getStyleClass().add("cn-textbook-close");

        HBox footer = new HBox(10, cancel, use);
        footer.setAlignment(Pos.CENTER_RIGHT);
        footer.setPadding(new Insets(12, 0, 0, 0));
        root.setBottom(footer);

        cancel.setOnAction(e -> s.close());
        use.setOnAction(e -> {
            TextbookUnit u = list.getSelectionModel().getSelectedItem();
            // With nothing selected the window stays open and the callback is not called.
            if (u == null) {
                return;
            }
            // The string can be empty, so the callback must accept a unit without characters.
            onPicked.accept(u.chars);
            s.close();
        });

        Scene scene = new Scene(root, 760, 460);
        s.setScene(scene);
        return s;
    }

    /**
     * Returns null for a null path, a missing resource or any exception while opening or reading,
     * so callers only need a null check.
     */
    private static Image safeLoadImage(String resourcePath) {
        try {
            if (resourcePath == null) {
                return null;
            }
            // A path starting with a slash resolves from the classpath root; try-with-resources
            // closes the stream after the image is built.
            try (InputStream is = ChineseTextbookPicker.class.getResourceAsStream(resourcePath)) {
                if (is == null) {
                    return null;
                }
                return new Image(is);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns a new list on each call holding six textbooks of eight units each, in grade and term
     * order; this order is the card order in the grid.
     */
    private static List<Textbook> buildTextbooks() {
        List<Textbook> list = new ArrayList<>();

        // 一年级上册
        list.add(new Textbook(
                "一年级上册",
                "/images/一年级上册.jpg",
                List.of(
                new TextbookUnit("单元 1（拼音基础，无生字）", ""),
                new TextbookUnit("单元 2（天地人等基础字）", "人手足口耳目日月水火山石田禾"),
                new TextbookUnit("单元 3（金木水火土 / 口耳目）", "一二三十木禾上下土个"),
                new TextbookUnit("单元 4（日月水火 / 升国旗）", "八入大天文六七儿九无"),
                new TextbookUnit("单元 5（语文园地 + 课文 1-4）", "门开五六立正耳目手足"),
                new TextbookUnit("单元 6（课文 5-8）", "坐走也长山出飞马鸟云"),
                new TextbookUnit("单元 7（课文 9-12）", "羊小少巾牙尺毛卜又心"),
                new TextbookUnit("单元 8（课文 13-16）", "广升足走方半巴业本平")
        )));

        // 一年级下册
        list.add(new Textbook(
                "一年级下册",
                "/images/一年级下册.jpg",
                List.of(
                        new TextbookUnit("单元 1（春夏秋冬 / 姓氏歌）", "春风花雨人万红千百姓什么双"),
                        new TextbookUnit("单元 2（小青蛙 / 猜字谜）", "青清气晴情请生字左右红时"),
                        new TextbookUnit("单元 3（小公鸡和小鸭子 / 树和喜鹊）", "他河说也地听哥声音乐居住"),
                        new TextbookUnit("单元 4（怎么都快乐 / 静夜思）", "玩很当音乐讲行许思床前光"),
                        new TextbookUnit("单元 5（夜色 / 端午粽）", "色外看见爸妈晚笑午节叶米"),
                        new TextbookUnit("单元 6（彩虹 / 古诗二首）", "着看见爸妈全回兴千万江南"),
                        new TextbookUnit("单元 7（荷叶圆圆 / 要下雨了）", "头里面见白田电也长出飞鸟"),
                        new TextbookUnit("单元 8（小壁虎借尾巴 / 棉花姑娘）", "妈姐妹爷爷弟哥捉条爬您")
                )));

        // 二年级上册
        list.add(new Textbook(
                "二年级上册",
                "/images/二年级上册.jpg",
                List.of(
                        new TextbookUnit("单元 1（小蝌蚪找妈妈 / 我是什么）", "塘脑袋灰迎阿姨追顶披鼓作"),
                        new TextbookUnit("单元 2（植物妈妈有办法 / 古诗二首）", "植物如法识粗细刺枫松柏棉"),
                        new TextbookUnit("单元 3（拍手歌 / 田家四季歌）", "歌丛深六熊猫九朋友季吹肥"),
                        new TextbookUnit("单元 4（曹冲称象 / 玲玲的画）", "称象柱底杆秤做岁站船然画"),
                        new TextbookUnit("单元 5（古诗二首 / 黄山奇石）", "南部些巨位每升闪名胜迹央"),
                        new TextbookUnit("单元 6（日月潭 / 葡萄沟）", "份坡梯客收城市利味留杏梨"),
                        new TextbookUnit("单元 7（难忘的泼水节 / 刘胡兰）", "忘井村乡亲面主席战士民"),
                        new TextbookUnit("单元 8（雪孩子 / 狐狸分奶酪）", "食物爷爷就爪神活奶始吵公")
                )));

        // 二年级下册
        list.add(new Textbook(
                "二年级下册",
                "/images/二年级下册.jpg",
                List.of(
                        new TextbookUnit("单元 1（古诗二首 / 找春天）", "村居童碧妆绿丝绦剪寻姑娘"),
                        new TextbookUnit("单元 2（开满鲜花的小路 / 邓小平爷爷植树）", "邮递员局堆礼植树格引"),
                        new TextbookUnit("单元 3（雷锋叔叔，你在哪里 / 千人糕）", "锋叔背洒温暖能桌味买具"),
                        new TextbookUnit("单元 4（寓言二则 / 画杨桃）", "亡牢钻劝丢告筋疲画课摆座"),
                        new TextbookUnit("单元 5（大象的耳朵 / 蜘蛛开店）", "扇慢遇兔安根痛最店决定商"),
                        new TextbookUnit("单元 6（青蛙卖泥塘 / 小毛虫）", "卖烂泥塘搬运种籽破茧世界"),
                        new TextbookUnit("单元 7（祖先的摇篮 / 当世界年纪还小的时候）", "祖先原野望蓝摘采记忆世界"),
                        new TextbookUnit("单元 8（古诗二首 / 羿射九日）", "觉值类艰难弓箭炎热害怕此")
                )));

        // 三年级上册
        list.add(new Textbook(
                "三年级上册",
                "/images/三年级上册.jpg",
                List.of(
                        new TextbookUnit("单元 1（大青树下的小学 / 花的学校）", "晨绒球汉艳服装扮读静悄粗"),
                        new TextbookUnit("单元 2（金色的草地 / 爬天都峰）", "落荒笛舞狂欢叫假朝霞于登"),
                        new TextbookUnit("单元 3（古诗三首 / 铺满金色巴掌的水泥道）", "寒径斜霜赠刘盖菊残君橙送"),
                        new TextbookUnit("单元 4（总也倒不了的老屋 / 胡萝卜先生的长胡子）", "准备暴晒壁饿蜘蛛漂洞睡板"),
                        new TextbookUnit("单元 5（搭船的鸟 / 金色的草地）", "父亲沙啦响羽翠嘴悄捕鱼盛"),
                        new TextbookUnit("单元 6（富饶的西沙群岛 / 海滨小城）", "滨灰渔躺靠脑袋严实挡视线"),
                        new TextbookUnit("单元 7（大自然的声音 / 父亲、树林和鸟）", "妙演奏琴柔感受激击器滴敲"),
                        new TextbookUnit("单元 8（司马光 / 掌声）", "司马光庭登跌众弃持掌声泪")
                )));

        // 三年级下册
        list.add(new Textbook(
                "三年级下册",
                "/images/三年级下册.jpg",
                List.of(
                        new TextbookUnit("单元 1（古诗三首 / 燕子）", "融燕鸳鸯惠崇芦芽梅溪泛减"),
                        new TextbookUnit("单元 2（荷花 / 昆虫备忘录）", "凑拂集聚形掠偶尔沾倦纤痕"),
                        new TextbookUnit("单元 3（肥皂泡 / 我不能失信）", "娇皂泡扯仰越透游丝若昂"),
                        new TextbookUnit("单元 4（蜜蜂 / 小虾）", "蜜蜂辨认阻碍跨括检查确误"),
                        new TextbookUnit("单元 5（守株待兔 / 陶罐和铁罐）", "守株待兔宋耕触颈释其陶罐"),
                        new TextbookUnit("单元 6（鹿角和鹿腿 / 池子与河流）", "鹿塘映欣赏匀致配传哎狮叹"),
                        new TextbookUnit("单元 7（海底世界 / 火烧云）", "差参错落武器官攻击退迅速"),
                        new TextbookUnit("单元 8（慢性子裁缝和急性子顾客 / 方帽子店）", "套裁剪夸奖务衬衫负责艺术")
                )));

        // The list is a plain ArrayList, and the caller copies it into its own observable list.
        return list;
    }
}
