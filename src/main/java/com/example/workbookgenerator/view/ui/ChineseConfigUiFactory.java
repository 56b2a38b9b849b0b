/*
 * Builds the JavaFX editing panes for a ChineseConfig and returns them, with a hint label, as one
 * BuiltUi. Each control either binds two ways to a config property or writes into one from a
 * listener, and every user change updates the config first and only then calls onConfigChanged
 * with null, so the callback always sees the new value. The toggle groups and sliders take their
 * starting state from the config before their listeners are attached, so building them does not
 * notify. The content text is held to CONTENT_LIMIT in three places that work together: the key
 * filter, the content listener and the textbook import callback.
 */
package com.example.workbookgenerator.view.ui;

import com.example.workbookgenerator.view.config.ChineseConfig;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

/**
 * Stateless apart from the constant, so one instance can build several independent UIs, each wired
 * to the config passed in.
 */
public class ChineseConfigUiFactory {

    /**
     * Counted in UTF-16 chars via String.length, and shared by the key filter, limitTo, the
     * counter label and the import path, so changing it changes all four.
     */
    private static final int CONTENT_LIMIT = 40;

    /**
     * The five panes are built independently and share only cfg and the callback; owner is used
     * only as the parent for the textbook picker.
     */
    public BuiltUi build(ChineseConfig cfg, Consumer<Void> onConfigChanged, Stage owner) {
        TitledPane basic = buildBasic(cfg, onConfigChanged);
        TitledPane personal = buildPersonal(cfg, onConfigChanged);
        TitledPane advanced = buildAdvanced(cfg, onConfigChanged);
        TitledPane importPane = buildImport(cfg, onConfigChanged, owner);
        TitledPane font = buildFont(cfg, onConfigChanged);

        Label hint = new Label();
        hint.getStyleClass().add("cn-hint");
        hint.setMaxWidth(Double.MAX_VALUE);
        hint.setAlignment(Pos.CENTER);

        Text t1 = new Text("多音字已");
        Text t2 = new Text("标红");
        Text t3 = new Text("，可通过点击标红区更改拼音");
        // Only the middle run gets this style, so one word of the sentence stands out in red.
        t2.setStyle("-fx-fill: #D32F2F; -fx-background-color: rgba(244,67,54,0.18); -fx-padding: 0 4 0 4; -fx-background-radius: 3;");
        TextFlow tf = new TextFlow(t1, t2, t3);
        tf.setTextAlignment(TextAlignment.CENTER);
        tf.setMaxWidth(Double.MAX_VALUE);
        // The text is cleared and GRAPHIC_ONLY is set so the label shows just the styled TextFlow,
        // never a plain string beside it.
        hint.setText(null);
        hint.setGraphic(tf);
        hint.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

        return new BuiltUi(basic, personal, advanced, importPane, font, hint);
    }

    private TitledPane buildBasic(ChineseConfig cfg, Consumer<Void> onConfigChanged) {
        TitledPane tp = titled("基础", true);

        VBox body = bodyBox();

        ToggleGroup gridGroup = new ToggleGroup();
        ToggleButton cross = iconToggle(gridGroup, "十");
        ToggleButton mi = iconToggle(gridGroup, "米");
        ToggleButton x = iconToggle(gridGroup, "X");
        ToggleButton blank = iconToggle(gridGroup, "空");

        // The listener casts this user data back to GridType, so every toggle in gridGroup must
        // carry one.
        cross.setUserData(ChineseConfig.GridType.CROSS_DASH);
        mi.setUserData(ChineseConfig.GridType.MI_DASH);
        x.setUserData(ChineseConfig.GridType.X_DASH);
        blank.setUserData(ChineseConfig.GridType.BLANK);

        HBox gridRow = new HBox(8, cross, mi, x, blank);
        gridRow.setAlignment(Pos.CENTER_LEFT);
        rowNode(body, "格子：", gridRow);

        // Runs before the listener is added, so the starting selection neither writes cfg nor
        // calls onConfigChanged.
        selectToggleByUserData(gridGroup, cfg.gridTypeProperty().get());
        gridGroup.selectedToggleProperty().addListener((obs, oldV, newV) -> {
            // A ToggleButton group lets the user click the selected button off, which gives null;
            // returning here leaves the config on its last grid type.
            if (newV == null) return;
            cfg.gridTypeProperty().set((ChineseConfig.GridType) newV.getUserData());
            onConfigChanged.accept(null);
        });

        ComboBox<String> widthCombo = new ComboBox<>();
        widthCombo.getItems().setAll("1.3cm", "1.5cm", "2.0cm");
        widthCombo.setPrefWidth(220);
        // The binding first copies cfg's width into the combo, and later config changes reach the
        // combo too.
        widthCombo.valueProperty().bindBidirectional(cfg.widthProperty());
        // Fires for changes from either side, so a width set directly on cfg also calls
        // onConfigChanged through the binding.
        widthCombo.valueProperty().addListener((obs, o, n) -> onConfigChanged.accept(null));
        row(body, "宽度：", widthCombo);

        ToggleGroup colorGroup = new ToggleGroup();
        // These colours only paint the swatches; the value written to cfg comes from the
        // ColorOption user data set below.
        ToggleButton red = colorSwatch(colorGroup, Color.web("#E53935"));
        ToggleButton green = colorSwatch(colorGroup, Color.web("#43A047"));
        ToggleButton blue = colorSwatch(colorGroup, Color.web("#1E88E5"));
        ToggleButton black = colorSwatch(colorGroup, Color.web("#212121"));
        red.setUserData(ChineseConfig.ColorOption.RED);
        green.setUserData(ChineseConfig.ColorOption.GREEN);
        blue.setUserData(ChineseConfig.ColorOption.BLUE);
        black.setUserData(ChineseConfig.ColorOption.BLACK);

        HBox colors = new HBox(10, red, green, blue, black);
        colors.setAlignment(Pos.CENTER_LEFT);
        rowNode(body, "颜色：", colors);
        selectToggleByUserData(colorGroup, cfg.colorProperty().get());
        colorGroup.selectedToggleProperty().addListener((obs, o, n) -> {
            if (n == null) return;
            cfg.colorProperty().set((ChineseConfig.ColorOption) n.getUserData());
            onConfigChanged.accept(null);
        });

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

        HBox strokeRow = new HBox(18, full, half, none);
        strokeRow.setAlignment(Pos.CENTER_LEFT);
        rowNode(body, "描红：", strokeRow);
        // Matches with == against enum constants and has no fallback, so when nothing matches no
        // stroke mode is shown selected.
        for (var t : strokeGroup.getToggles()) {
            if (t.getUserData() == cfg.strokeModeProperty().get()) {
                strokeGroup.selectToggle(t);
                break;
            }
        }
        strokeGroup.selectedToggleProperty().addListener((obs, o, n) -> {
            if (n == null) return;
            cfg.strokeModeProperty().set((ChineseConfig.StrokeMode) n.getUserData());
            onConfigChanged.accept(null);
        });

        VBox contentBox = new VBox(6);
        TextArea ta = new TextArea();
        ta.setWrapText(true);
        ta.setPrefRowCount(4);
        ta.getStyleClass().add("cn-textarea");

        Label count = new Label();
        count.getStyleClass().add("cn-count");
        HBox countRow = new HBox(count);
        countRow.setAlignment(Pos.CENTER_RIGHT);

        // Blocks a typed character once the text holds CONTENT_LIMIT chars, e.g. the 41st key at
        // 40; with a selection the key replaces it, so it is allowed. Input that is not a
        // KEY_TYPED event, such as a paste, can still go over, which the content listener below
        // truncates.
        ta.addEventFilter(KeyEvent.KEY_TYPED, e -> {
            String selected = ta.getSelectedText();
            if (selected != null && !selected.isEmpty()) return;
            String t = ta.getText();
            if (t != null && t.length() >= CONTENT_LIMIT) e.consume();
        });
        // The binding first puts cfg's content into the text area, so the area starts with the
        // stored text.
        ta.textProperty().bindBidirectional(cfg.contentProperty());
        // When the new value is too long, this writes back the truncated value and returns. That
        // nested set re-enters this listener with a value within the limit, so the counter and
        // onConfigChanged run once for the final value, not for the over-long one. The binding
        // skips a set made while it is still passing on the text area's change, so the truncated
        // value is put into the text area here as well.
        cfg.contentProperty().addListener((obs, o, n) -> {
            // Cuts to the first CONTENT_LIMIT chars; null passes through as null.
            String limited = limitTo(n, CONTENT_LIMIT);
            if (!Objects.equals(n, limited)) {
                cfg.contentProperty().set(limited);
                ta.setText(limited);
                return;
            }
            // A null value counts as empty, so the counter reads "0/40" and never fails.
            int len = limited == null ? 0 : limited.length();
            count.setText(len + "/" + CONTENT_LIMIT);
            onConfigChanged.accept(null);
        });
        // An over-long stored value is cut here; the set fires the listener above, which refreshes
        // the counter and calls onConfigChanged. For 45 stored chars the config becomes 40 and the
        // counter shows "40/40".
        String initial = limitTo(cfg.contentProperty().get(), CONTENT_LIMIT);
        if (!Objects.equals(cfg.contentProperty().get(), initial)) cfg.contentProperty().set(initial);
        count.setText((initial == null ? 0 : initial.length()) + "/" + CONTENT_LIMIT);
        contentBox.getChildren().addAll(ta, countRow);
        rowNode(body, "内容：", contentBox);

        tp.setContent(body);
        return tp;
    }

    /**
     * Five chips bound two ways to the config's show flags; one shared listener notifies on any
     * flag change, whether it comes from a click or from the config.
     */
    private TitledPane buildPersonal(ChineseConfig cfg, Consumer<Void> onConfigChanged) {
        TitledPane tp = titled("个人信息：", true);
        VBox body = bodyBox();

        HBox chips = new HBox(6);
        chips.getStyleClass().add("cfg-chip-row");
        ToggleButton c1 = chip("班级");
        ToggleButton c2 = chip("姓名");
        ToggleButton c3 = chip("学号");
        ToggleButton c4 = chip("日期");
        ToggleButton c5 = chip("得分");

        // Each binding first copies the config flag into the chip; the listeners are added after
        // this, so the build does not notify.
        c1.selectedProperty().bindBidirectional(cfg.showClassProperty());
        c2.selectedProperty().bindBidirectional(cfg.showNameProperty());
        c3.selectedProperty().bindBidirectional(cfg.showStudentIdProperty());
        c4.selectedProperty().bindBidirectional(cfg.showDateProperty());
        c5.selectedProperty().bindBidirectional(cfg.showScoreProperty());
        ChangeListener<Boolean> listener = (obs, o, n) -> onConfigChanged.accept(null);
        c1.selectedProperty().addListener(listener);
        c2.selectedProperty().addListener(listener);
        c3.selectedProperty().addListener(listener);
        c4.selectedProperty().addListener(listener);
        c5.selectedProperty().addListener(listener);
        chips.getChildren().addAll(c1, c2, c3, c4, c5);

        body.getChildren().add(chips);
        tp.setContent(body);
        return tp;
    }

    private TitledPane buildAdvanced(ChineseConfig cfg, Consumer<Void> onConfigChanged) {
        TitledPane tp = titled("高级设置", true);
        VBox body = bodyBox();

        ComboBox<Integer> blanks = new ComboBox<>();
        blanks.getItems().setAll(0, 1, 2, 3, 4, 5);
        blanks.setPrefWidth(220);
        // Not bound: the combo pushes into cfg with the listener below, and the cfg listener
        // pushes back by index.
        blanks.valueProperty().set(cfg.blankLinesProperty().get());
        blanks.valueProperty().addListener((obs, o, n) -> {
            if (n == null) return;
            cfg.blankLinesProperty().set(n);
            onConfigChanged.accept(null);
        });
        // Selects by index, which works because items 0 to 5 sit at indexes 0 to 5, e.g. a
        // blank-line count of 3 selects item 3. When cfg changes from outside, the combo value
        // changes, its listener writes the same value back and onConfigChanged runs; when the user
        // picks a value, the select here picks the same item and nothing repeats.
        cfg.blankLinesProperty().addListener((obs, o, n) -> blanks.getSelectionModel().select(n == null ? 0 : n.intValue()));
        row(body, "空行：", blanks);

        // Starts at the stored level, and with ticks 1 apart, no minor ticks and snapping on, the
        // thumb settles on levels 1 to 4.
        Slider fontSize = new Slider(1, 4, cfg.fontSizeLevelProperty().get());
        fontSize.setMajorTickUnit(1);
        fontSize.setMinorTickCount(0);
        fontSize.setSnapToTicks(true);
        fontSize.setPrefWidth(160);
        fontSize.getStyleClass().add("cn-slider-font");
        Label aL = new Label("A");
        aL.getStyleClass().add("cn-a");
        Label aR = new Label("A");
        aR.getStyleClass().add("cn-a");
        HBox fontRow = new HBox(10, aL, fontSize, aR);
        fontRow.setAlignment(Pos.CENTER_LEFT);
        rowNode(body, "字号：", fontRow);
        fontSize.valueProperty().addListener((obs, o, n) -> {
            // intValue truncates, so a value of 2.7 would store 2; the fallback 2 is used only for
            // a null value.
            cfg.fontSizeLevelProperty().set(n == null ? 2 : n.intValue());
            onConfigChanged.accept(null);
        });

        // Snapping is off, so the value can be fractional; the listener truncates it, e.g. 37.8
        // stores 37 and shows "37%".
        Slider opacity = new Slider(0, 100, cfg.strokeOpacityProperty().get());
        opacity.setMajorTickUnit(20);
        opacity.setMinorTickCount(0);
        opacity.setSnapToTicks(false);
        opacity.setPrefWidth(160);
        opacity.getStyleClass().add("cn-slider-opacity");
        Label percent = new Label(cfg.strokeOpacityProperty().get() + "%");
        percent.getStyleClass().add("cn-percent");
        HBox opRow = new HBox(10, opacity, percent);
        opRow.setAlignment(Pos.CENTER_LEFT);
        rowNode(body, "描红透明度：", opRow);
        opacity.valueProperty().addListener((obs, o, n) -> {
            int v = n == null ? 40 : n.intValue();
            cfg.strokeOpacityProperty().set(v);
            percent.setText(v + "%");
            onConfigChanged.accept(null);
        });

        tp.setContent(body);
        return tp;
    }

    /**
     * Offers a single button that opens the textbook picker; the chosen characters replace the
     * content text.
     */
    private TitledPane buildImport(ChineseConfig cfg, Consumer<Void> onConfigChanged, Stage owner) {
        TitledPane tp = titled("教材一键导入：", true);
        VBox body = bodyBox();

        Button pick = new Button("+ 点击选择教材内容进行练习");
        pick.getStyleClass().add("cn-import");
        pick.setMaxWidth(Double.MAX_VALUE);
        pick.setMinHeight(80);
        pick.setOnAction(e -> ChineseTextbookPicker.show(owner, (String chars) -> {
            // Normalising before limiting means the limit counts distinct characters with
            // separators removed, not the raw picker string.
            String normalized = normalizeChars(chars);
            normalized = limitTo(normalized, CONTENT_LIMIT);
            // Setting the property also updates the text area through the binding and runs the
            // content listener, which refreshes the counter.
            cfg.contentProperty().set(normalized);
            onConfigChanged.accept(null);
        }));

        body.getChildren().add(pick);
        tp.setContent(body);
        return tp;
    }

    /**
     * Builds a fixed catalogue of six books with eight units each; a unit pairs a display name
     * with its character string, and one unit has an empty string. The cover paths are classpath
     * resources of the kind safeLoadImage reads.
     */
    private List<Textbook> buildTextbooks() {
        List<Textbook> list = new ArrayList<>();
        list.add(new Textbook("一年级上册", "/images/一年级上册.jpg", List.of(
                new TextbookUnit("单元 1（拼音基础，无生字）", ""),
                new TextbookUnit("单元 2（天地人等基础字）", "人手足口耳目日月水火山石田禾"),
                new TextbookUnit("单元 3（金木水火土 / 口耳目）", "一二三十木禾上下土个"),
                new TextbookUnit("单元 4（日月水火 / 升国旗）", "八入大天文六七儿九无"),
                new TextbookUnit("单元 5（语文园地 + 课文 1-4）", "门开五六立正耳目手足"),
                new TextbookUnit("单元 6（课文 5-8）", "坐走也长山出飞马鸟云"),
                new TextbookUnit("单元 7（课文 9-12）", "羊小少巾牙尺毛卜又心"),
                new TextbookUnit("单元 8（课文 13-16）", "广升足走方半巴业本平")
        )));
        list.add(new Textbook("一年级下册", "/images/一年级下册.jpg", List.of(
                new TextbookUnit("单元 1（春夏秋冬 / 姓氏歌）", "春风花雨人万红千百姓什么双"),
                new TextbookUnit("单元 2（小青蛙 / 猜字谜）", "青清气晴情请生字左右红时"),
                new TextbookUnit("单元 3（小公鸡和小鸭子 / 树和喜鹊）", "他河说也地听哥声音乐居住"),
                new TextbookUnit("单元 4（怎么都快乐 / 静夜思）", "玩很当音乐讲行许思床前光"),
                new TextbookUnit("单元 5（夜色 / 端午粽）", "色外看见爸妈晚笑午节叶米"),
                new TextbookUnit("单元 6（彩虹 / 古诗二首）", "着看见爸妈全回兴千万江南"),
                new TextbookUnit("单元 7（荷叶圆圆 / 要下雨了）", "头里面见白田电也长出飞鸟"),
                new TextbookUnit("单元 8（小壁虎借尾巴 / 棉花姑娘）", "妈姐妹爷爷弟哥捉条爬您")
        )));
        list.add(new Textbook("二年级上册", "/images/二年级上册.jpg", List.of(
                new TextbookUnit("单元 1（小蝌蚪找妈妈 / 我是什么）", "塘脑袋灰迎阿姨追顶披鼓作"),
                new TextbookUnit("单元 2（植物妈妈有办法 / 古诗二首）", "植物如法识粗细刺枫松柏棉"),
                new TextbookUnit("单元 3（拍手歌 / 田家四季歌）", "歌丛深六熊猫九朋友季吹肥"),
                new TextbookUnit("单元 4（曹冲称象 / 玲玲的画）", "称象柱底杆秤做岁站船然画"),
                new TextbookUnit("单元 5（古诗二首 / 黄山奇石）", "南部些巨位每升闪名胜迹央"),
                new TextbookUnit("单元 6（日月潭 / 葡萄沟）", "份坡梯客收城市利味留杏梨"),
                new TextbookUnit("单元 7（难忘的泼水节 / 刘胡兰）", "忘井村乡亲面主席战士民"),
                new TextbookUnit("单元 8（雪孩子 / 狐狸分奶酪）", "食物爷爷就爪神活奶始吵公")
        )));
        list.add(new Textbook("二年级下册", "/images/二年级下册.jpg", List.of(
                new TextbookUnit("单元 1（古诗二首 / 找春天）", "村居童碧妆绿丝绦剪寻姑娘"),
                new TextbookUnit("单元 2（开满鲜花的小路 / 邓小平爷爷植树）", "邮递员局堆礼植树格引"),
                new TextbookUnit("单元 3（雷锋叔叔，你在哪里 / 千人糕）", "锋叔背洒温暖能桌味买具"),
                new TextbookUnit("单元 4（寓言二则 / 画杨桃）", "亡牢钻劝丢告筋疲画课摆座"),
                new TextbookUnit("单元 5（大象的耳朵 / 蜘蛛开店）", "扇慢遇兔安根痛最店决定商"),
                new TextbookUnit("单元 6（青蛙卖泥塘 / 小毛虫）", "卖烂泥塘搬运种籽破茧世界"),
                new TextbookUnit("单元 7（祖先的摇篮 / 当世界年纪还小的时候）", "祖先原野望蓝摘采记忆世界"),
                new TextbookUnit("单元 8（古诗二首 / 羿射九日）", "觉值类艰难弓箭炎热害怕此")
        )));
        list.add(new Textbook("三年级上册", "/images/三年级上册.jpg", List.of(
                new TextbookUnit("单元 1（大青树下的小学 / 花的学校）", "晨绒球汉艳服装扮读静悄粗"),
                new TextbookUnit("单元 2（金色的草地 / 爬天都峰）", "落荒笛舞狂欢叫假朝霞于登"),
                new TextbookUnit("单元 3（古诗三首 / 铺满金色巴掌的水泥道）", "寒径斜霜赠刘盖菊残君橙送"),
                new TextbookUnit("单元 4（总也倒不了的老屋 / 胡萝卜先生的长胡子）", "准备暴晒壁饿蜘蛛漂洞睡板"),
                new TextbookUnit("单元 5（搭船的鸟 / 金色的草地）", "父亲沙啦响羽翠嘴悄捕鱼盛"),
                new TextbookUnit("单元 6（富饶的西沙群岛 / 海滨小城）", "滨灰渔躺靠脑袋严实挡视线"),
                new TextbookUnit("单元 7（大自然的声音 / 父亲、树林和鸟）", "妙演奏琴柔感受激击器滴敲"),
                new TextbookUnit("单元 8（司马光 / 掌声）", "司马光庭登跌众弃持掌声泪")
        )));
        list.add(new Textbook("三年级下册", "/images/三年级下册.jpg", List.of(
                new TextbookUnit("单元 1（古诗三首 / 燕子）", "融燕鸳鸯惠崇芦芽梅溪泛减"),
                new TextbookUnit("单元 2（荷花 / 昆虫备忘录）", "凑拂集聚形掠偶尔沾倦纤痕"),
                new TextbookUnit("单元 3（肥皂泡 / 我不能失信）", "娇皂泡扯仰越透游丝若昂"),
                new TextbookUnit("单元 4（蜜蜂 / 小虾）", "蜜蜂辨认阻碍跨括检查确误"),
                new TextbookUnit("单元 5（守株待兔 / 陶罐和铁罐）", "守株待兔宋耕触颈释其陶罐"),
                new TextbookUnit("单元 6（鹿角和鹿腿 / 池子与河流）", "鹿塘映欣赏匀致配传哎狮叹"),
                new TextbookUnit("单元 7（海底世界 / 火烧云）", "差参错落武器官攻击退迅速"),
                new TextbookUnit("单元 8（慢性子裁缝和急性子顾客 / 方帽子店）", "套裁剪夸奖务衬衫负责艺术")
        )));
        return list;
    }

    /**
     * Returns null for a null path, for a resource that is not found, and for any exception while
     * opening or reading it; try-with-resources closes the stream once the Image has been
     * constructed.
     */
    private Image safeLoadImage(String resourcePath) {
        try {
            if (resourcePath == null) return null;
            try (var is = getClass().getResourceAsStream(resourcePath)) {
                if (is == null) return null;
                return new Image(is);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Removes full-width and ASCII commas, the enumeration comma and all whitespace, then drops
     * repeated characters and keeps each one's first position. Working on code points keeps
     * characters outside the BMP whole; e.g. "天, 地、天 人" becomes "天地人". A null input gives "".
     */
    private String normalizeChars(String s) {
        if (s == null) return "";
        String cleaned = s.replaceAll("[，,、\\s]", "");
        LinkedHashSet<Integer> seen = new LinkedHashSet<>();
        cleaned.codePoints().forEach(seen::add);
        StringBuilder out = new StringBuilder();
        for (Integer cp : seen) {
            out.appendCodePoint(cp);
        }
        return out.toString();
    }

    /**
     * Returns the input itself when it fits, e.g. a 12-char string, and otherwise its first max
     * chars, so a 45-char string comes back with 40.
     */
    private String limitTo(String s, int max) {
        if (s == null) return null;
        if (s.length() <= max) return s;
        return s.substring(0, max);
    }

    private ToggleButton chip(String text) {
        return new ToggleButton(text);
    }

    /**
     * Fixing min, pref and max at 18 stops the layout from stretching the swatch; the fill is an
     * inline hex background built from the colour.
     */
    private ToggleButton colorSwatch(ToggleGroup g, Color c) {
        ToggleButton b = new ToggleButton();
        b.setToggleGroup(g);
        b.getStyleClass().add("cn-color");
        b.setMinSize(18, 18);
        b.setPrefSize(18, 18);
        b.setMaxSize(18, 18);
        b.setStyle("-fx-background-color: " + toHex(c) + ";");
        return b;
    }

    /**
     * The 24x24 canvas is drawn once here from t, so the glyph does not follow the selected state
     * or later config changes.
     */
    private ToggleButton iconToggle(ToggleGroup g, String t) {
        ToggleButton b = new ToggleButton();
        b.setToggleGroup(g);
        b.getStyleClass().add("cn-grid");
        b.setMinSize(32, 32);
        b.setPrefSize(32, 32);
        b.setMaxSize(32, 32);

        StackPane glyph = new StackPane();
        glyph.getStyleClass().add("cn-grid-glyph");
        glyph.setMinSize(24, 24);
        glyph.setPrefSize(24, 24);
        glyph.setMaxSize(24, 24);
        Canvas c = new Canvas(24, 24);
        drawGridGlyph(c, t);
        glyph.getChildren().add(c);
        b.setGraphic(glyph);
        b.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        return b;
    }

    /**
     * GraphicsContext keeps its state between calls, so dashes are reset to solid for the border
     * and switched to 2-on, 2-off for the guides. "十" draws the centre cross, "米" draws the cross
     * and both diagonals, "X" in either case draws the diagonals, and any other text, such as "空",
     * leaves only the border.
     */
    private void drawGridGlyph(Canvas canvas, String type) {
        double w = canvas.getWidth();
        double h = canvas.getHeight();
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.clearRect(0, 0, w, h);

        double border = 1.0;
        double pad = 2.0;
        // Offsetting by half the line width puts the 1px border fully inside the canvas: on 24x24
        // it runs from 0.5 to 23.5.
        double x0 = border / 2.0;
        double y0 = border / 2.0;
        Color red = Color.web("#F44336");

        gc.setStroke(red);
        gc.setLineWidth(border);
        gc.setLineDashes(null);
        gc.setLineCap(StrokeLineCap.BUTT);
        gc.strokeRect(x0, y0, w - border, h - border);

        gc.setLineWidth(1.0);
        gc.setLineDashes(2.0, 2.0);
        gc.setLineCap(StrokeLineCap.BUTT);
        double cx = w / 2.0;
        double cy = h / 2.0;

        boolean isCross = "十".equals(type);
        boolean isMi = "米".equals(type);
        boolean isX = "X".equalsIgnoreCase(type);

        if (isCross || isMi) {
            // The guides stop pad units short of each edge, e.g. the vertical line at x 12 runs
            // from y 2 to y 22, so they do not touch the border.
            gc.strokeLine(cx, pad, cx, h - pad);
            gc.strokeLine(pad, cy, w - pad, cy);
        }
        if (isX || isMi) {
            gc.strokeLine(pad, pad, w - pad, h - pad);
            gc.strokeLine(pad, h - pad, w - pad, pad);
        }
    }

    /**
     * Four radio buttons in a 2x2 grid choose the font face; as in the stroke row, the starting
     * selection matches by identity and has no fallback.
     */
    private TitledPane buildFont(ChineseConfig cfg, Consumer<Void> onConfigChanged) {
        TitledPane tp = titled("字体：", true);
        VBox body = bodyBox();

        ToggleGroup g = new ToggleGroup();
        RadioButton r1 = new RadioButton("硬笔楷书");
        RadioButton r2 = new RadioButton("硬笔行书");
        RadioButton r3 = new RadioButton("方正楷体");
        RadioButton r4 = new RadioButton("文鼎中楷");

        r1.setToggleGroup(g);
        r2.setToggleGroup(g);
        r3.setToggleGroup(g);
        r4.setToggleGroup(g);

        r1.setUserData(ChineseConfig.FontFace.YING_KAI);
        r2.setUserData(ChineseConfig.FontFace.YING_XING);
        r3.setUserData(ChineseConfig.FontFace.FANG_ZHENG_KAI);
        r4.setUserData(ChineseConfig.FontFace.WEN_DING_ZHONG_KAI);

        for (var t : g.getToggles()) {
            if (t.getUserData() == cfg.fontFaceProperty().get()) {
                g.selectToggle(t);
                break;
            }
        }
        g.selectedToggleProperty().addListener((obs, o, n) -> {
            if (n == null) return;
            cfg.fontFaceProperty().set((ChineseConfig.FontFace) n.getUserData());
            onConfigChanged.accept(null);
        });

        GridPane grid = new GridPane();
        grid.setHgap(16);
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
     * Every pane is created expanded at the call sites and gets the shared card style class.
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
     * Keeps the control at its own width and centres it beside the label, unlike rowNode.
     */
    private void row(VBox body, String label, Control c) {
        Label l = new Label(label);
        l.getStyleClass().add("cn-label");
        HBox h = new HBox(8, l, c);
        h.setAlignment(Pos.CENTER_LEFT);
        body.getChildren().add(h);
    }

    /**
     * Wraps the node in a box that grows to fill the row, and the label is top-aligned with a
     * minimum of its preferred width, so tall or wide content neither shrinks nor truncates the
     * label.
     */
    private void rowNode(VBox body, String label, Node n) {
        Label l = new Label(label);
        l.getStyleClass().add("cn-label");
        l.setMinWidth(Region.USE_PREF_SIZE);
        VBox wrap = new VBox(6);
        wrap.getChildren().add(n);
        HBox h = new HBox(8, l, wrap);
        h.setAlignment(Pos.TOP_LEFT);
        HBox.setHgrow(wrap, Priority.ALWAYS);
        wrap.setMaxWidth(Double.MAX_VALUE);
        body.getChildren().add(h);
    }

    /**
     * Matches with equals; a null value selects nothing, and a value that matches no toggle
     * selects the first toggle in the group, for the grid group the cross button.
     */
    private void selectToggleByUserData(ToggleGroup group, Object userData) {
        if (userData == null) return;
        for (var t : group.getToggles()) {
            if (userData.equals(t.getUserData())) {
                group.selectToggle(t);
                return;
            }
        }
        if (!group.getToggles().isEmpty()) group.selectToggle(group.getToggles().getFirst());
    }

    /**
     * Scales each 0–1 channel to 0–255 and rounds, dropping alpha, so Color.web("#E53935") comes
     * back as "#E53935".
     */
    private String toHex(Color c) {
        int r = (int) Math.round(c.getRed() * 255);
        int g = (int) Math.round(c.getGreen() * 255);
        int b = (int) Math.round(c.getBlue() * 255);
        return String.format("#%02X%02X%02X", r, g, b);
    }

    /**
     * Returned by build; the caller places the five panes and the hint label.
     */
    public record BuiltUi(
            TitledPane basic,
            TitledPane personal,
            TitledPane advanced,
            TitledPane importPane,
            TitledPane font,
            Label hint
    ) {
    }

    private record TextbookUnit(String name, String chars) {
    }

    /**
     * The units list keeps its order, which is the order the units were added.
     */
    private record Textbook(String name, String coverResourcePath, List<TextbookUnit> units) {
    }

}
