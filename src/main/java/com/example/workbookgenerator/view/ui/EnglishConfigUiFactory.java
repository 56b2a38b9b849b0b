/*
 * Builds the JavaFX editing panels for an English worksheet configuration and returns them as a
 * Built record: a basic card, an advanced card, a hidden hint label and a print/export action bar.
 * Substring checks on the template name decide which controls appear and how the content box is
 * limited. Each control is first filled from EnglishConfig. Listeners then write user edits back
 * into the config and call onChanged, and a few config properties are watched in return so the
 * controls follow changes made elsewhere. Initial values are applied before any listener is
 * attached, so building the panels neither writes to the config nor runs onChanged.
 */
package com.example.workbookgenerator.view.ui;

import com.example.workbookgenerator.view.config.EnglishConfig;

import javafx.beans.property.BooleanProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * The factory keeps no fields; every build call creates new nodes and registers new listeners on
 * the config it is given.
 */
public class EnglishConfigUiFactory {
    // 一些公共属性在 config 里，这里只负责 UI 组合

    public Built build(EnglishConfig config, Runnable onChanged) {
        // With a null template name every marker check fails. The content box gets the
        // 60-character letter prompt, and there are no trace radios, phonetic picker, trace-count
        // spinner or practice-type row.
        return build(null, config, onChanged);
    }

    /**
     * The four parts are built independently from the same config and callback; onChanged runs
     * after each config write that a control makes.
     */
    public Built build(String templateName, EnglishConfig config, Runnable onChanged) {
        TitledPane basic = buildBasic(templateName, config, onChanged);
        TitledPane advanced = buildAdvanced(templateName, config, onChanged);
        Label hint = buildHint(templateName);
        VBox actionBar = buildActionBar();

        // 提示默认不占位
        hint.setManaged(false);
        // Both flags are cleared because an invisible but managed node still reserves layout
        // space; a caller that wants to show the hint has to set both back to true.
        hint.setVisible(false);

        return new Built(basic, advanced, hint, actionBar);
    }

    /**
     * Builds the basic card: grid style, line colour, trace radios for letter templates,
     * personal-info chips, the content text area with its filter, limit and counter, and the
     * phonetic picker for phonetic templates.
     */
    private TitledPane buildBasic(String templateName, EnglishConfig config, Runnable onChanged) {
        TitledPane tp = new TitledPane();
        tp.setText("基础");
        tp.getStyleClass().add("cn-card");
        tp.setExpanded(true);

        VBox body = new VBox(14);
        body.getStyleClass().add("cn-card-body");

        ToggleGroup gridGroup = new ToggleGroup();
        ToggleButton fourLines = gridToggle(gridGroup, EnglishConfig.GridStyle.FOUR_LINES);
        ToggleButton threeLinesWithDot = gridToggle(gridGroup, EnglishConfig.GridStyle.THREE_LINES_WITH_DOT);
        ToggleButton singleLine = gridToggle(gridGroup, EnglishConfig.GridStyle.SINGLE_LINE);
        // Any grid style other than the two named cases, FOUR_LINES included, selects the
        // four-line button; the group listener is attached at the end of the method, so this
        // selection is not written back.
        switch (config.getGridStyle()) {
            case THREE_LINES_WITH_DOT -> gridGroup.selectToggle(threeLinesWithDot);
            case SINGLE_LINE -> gridGroup.selectToggle(singleLine);
            default -> gridGroup.selectToggle(fourLines);
        }
        HBox gridRow = new HBox(10, fourLines, threeLinesWithDot, singleLine);
        gridRow.setAlignment(Pos.CENTER_LEFT);

        ToggleGroup colorGroup = new ToggleGroup();
        ToggleButton red = colorToggle(colorGroup, EnglishConfig.LineColor.RED);
        ToggleButton green = colorToggle(colorGroup, EnglishConfig.LineColor.GREEN);
        ToggleButton blue = colorToggle(colorGroup, EnglishConfig.LineColor.BLUE);
        ToggleButton black = colorToggle(colorGroup, EnglishConfig.LineColor.BLACK);
        // GREEN and any value not listed fall to the green button.
        switch (config.getLineColor()) {
            case RED -> colorGroup.selectToggle(red);
            case BLUE -> colorGroup.selectToggle(blue);
            case BLACK -> colorGroup.selectToggle(black);
            default -> colorGroup.selectToggle(green);
        }
        HBox colorRow = new HBox(10, red, green, blue, black);
        colorRow.setAlignment(Pos.CENTER_LEFT);

        // Matching is by substring, so any template name that contains the letter marker gets the
        // trace radios.
        boolean isLetterWorkbook = templateName != null && templateName.contains("英语字母");
        if (isLetterWorkbook) {
            // 英语字母：描红选项
            ToggleGroup traceGroup = new ToggleGroup();
            // The enum is stored as userData so the group listener can cast it straight back into
            // a TraceMode.
            RadioButton full = radio(traceGroup, "全描", EnglishConfig.TraceMode.FULL);
            RadioButton half = radio(traceGroup, "半描", EnglishConfig.TraceMode.HALF);
            RadioButton none = radio(traceGroup, "不描", EnglishConfig.TraceMode.NONE);
            // Every mode other than FULL and HALF selects the "none" radio.
            switch (config.getTraceMode()) {
                case FULL -> full.setSelected(true);
                case HALF -> half.setSelected(true);
                default -> none.setSelected(true);
            }
            HBox traceRow = new HBox(16, full, half, none);
            traceRow.setAlignment(Pos.CENTER_LEFT);

            body.getChildren().add(block("描红：", traceRow));

            traceGroup.selectedToggleProperty().addListener((obs, o, n) -> {
                // A null toggle appears when the group is cleared; it is ignored so the config
                // keeps its last trace mode.
                if (n != null) {
                    config.setTraceMode((EnglishConfig.TraceMode) n.getUserData());
                    onChanged.run();
                }
            });
        }

        HBox chips = new HBox(8,
                toggleChip("班级", config.showClassProperty(), onChanged),
                toggleChip("姓名", config.showNameProperty(), onChanged),
                toggleChip("学号", config.showStudentIdProperty(), onChanged),
                toggleChip("日期", config.showDateProperty(), onChanged),
                toggleChip("得分", config.showScoreProperty(), onChanged)
        );
        chips.getStyleClass().add("cfg-chip-row");

        TextArea ta = new TextArea();
        ta.getStyleClass().add("cn-textarea");
        // maxLen is picked in branch order: article 1800, word 200, phonetic 200, anything else
        // 60. A name containing both the word and phonetic markers takes the word branch. It is
        // final so the listeners below can capture it.
        final int maxLen;
        if (templateName != null && templateName.contains("英语文章")) {
            maxLen = 1800;
            ta.setPromptText("请输入一个英文句子或者一篇文章");
        } else if (templateName != null && templateName.contains("英语单词")) {
            maxLen = 200;
            ta.setPromptText("请输入生成的词组（词组之间以逗号分隔）例如：hello world, an apple");
        } else if (templateName != null && templateName.contains("音标")) {
            maxLen = 200;
            ta.setPromptText("请选择音标，音标之间以空格分隔");
        } else {
            maxLen = 60;
            ta.setPromptText("请输入要练习的字母（字母之间以空格分隔） 例如：Aa Bb Cc");
        }
        ta.setWrapText(true);
        ta.setMaxHeight(80);

        // Same predicate as the first branch above, so isArticleWorkbook is true exactly when
        // maxLen is 1800.
        final boolean isArticleWorkbook = (templateName != null && templateName.contains("英语文章"));

        // The binding is made before the listeners are added, so the text copied in from the
        // config is not filtered, truncated or reported through onChanged until the next edit.
        if (isArticleWorkbook) {
            // 英语文章使用单独的内容属性
            ta.textProperty().bindBidirectional(config.articleContentProperty());
        } else {
            ta.textProperty().bindBidirectional(config.contentProperty());
        }

        // onChanged runs on every text change, including the ones caused by this listener's own
        // setText calls, so a keystroke that needs filtering reports twice: once with the raw text
        // and once with the cleaned text.
        ta.textProperty().addListener((obs, o, n) -> {
            onChanged.run();
            if (n == null) return;

            // 禁止输入中文（含常用 CJK 扩展区）
            String filtered = n.replaceAll("[\\u3400-\\u4DBF\\u4E00-\\u9FFF]", "");
            if (!filtered.equals(n)) {
                // Example: text "ab中" with caret 3 becomes "ab" with caret min(3, 2) = 2. The
                // early return is safe because setText re-enters this listener, which then applies
                // the length check to the filtered text.
                int caret = ta.getCaretPosition();
                ta.setText(filtered);
                ta.positionCaret(Math.min(caret, filtered.length()));
                return;
            }

            if (!isArticleWorkbook) {
                // 其他英文练习（字母/单词/音标等）超过 maxLen 时截断
                if (n.length() <= maxLen) return;
                ta.setText(n.substring(0, maxLen));
                return;
            }

            // 英语文章：长度超过 1800 时截断
            if (n.length() > maxLen) {
                ta.setText(n.substring(0, maxLen));
            }
        });

        // The counter starts from the bound text, e.g. "Aa Bb" in a letter template shows "5/60".
        Label counter = new Label((ta.getText() == null ? 0 : ta.getText().length()) + "/" + maxLen);
        counter.getStyleClass().add("cn-count");
        counter.setAlignment(Pos.CENTER_RIGHT);
        counter.setMaxWidth(Double.MAX_VALUE);

        // The counter shows the length of whatever value the notification carries, so it also
        // follows filtering and truncation writes.
        ta.textProperty().addListener((obs, o, n) -> {
            int len = (n == null) ? 0 : n.length();
            counter.setText(len + "/" + maxLen);
        });

        // Fixed order of the basic card; for letter templates the trace block was already added
        // above, so it appears first.
        body.getChildren().addAll(
                block("格子：", gridRow),
                block("颜色：", colorRow),
                label("个人信息："),
                chips,
                label("内容："),
                ta,
                counter
        );

        // 音标：在内容下方展示分类音标选择区，点击后追加到 TextArea
        if (templateName != null && templateName.contains("音标")) {
            // The picker writes into the same text area, so its tokens go through the content
            // listener.
            body.getChildren().add(buildPhoneticPicker(ta));
        }

        tp.setContent(body);

        // The grid and colour listeners are attached only now, after the initial selectToggle
        // calls, so building the card does not write the current values back or run onChanged.
        gridGroup.selectedToggleProperty().addListener((obs, o, n) -> {
            if (n != null) {
                config.setGridStyle((EnglishConfig.GridStyle) n.getUserData());
                onChanged.run();
            }
        });
        colorGroup.selectedToggleProperty().addListener((obs, o, n) -> {
            if (n != null) {
                config.setLineColor((EnglishConfig.LineColor) n.getUserData());
                onChanged.run();
            }
        });

        return tp;
    }

    /**
     * Lays out one labelled row per sound group, each feeding the given text area.
     */
    private Region buildPhoneticPicker(TextArea target) {
        // 6 组（元音、辅音）共 48 个音标
        VBox wrap = new VBox(10);
        wrap.getStyleClass().add("ipa-picker");
        wrap.setPadding(new Insets(10));

        // 元音：短元音 7 + 长元音 5 + 双元音 8 = 20
        wrap.getChildren().addAll(
                ipaGroup("短元音", new String[]{"[i]", "[e]", "[ɒ]", "[u]", "[ʌ]", "[æ]", "[ə]"}, target),
                ipaGroup("长元音", new String[]{"[i:]", "[ɑ:]", "[ɔ:]", "[u:]", "[ɜ:]"}, target),
                ipaGroup("双元音", new String[]{"[ai]", "[ei]", "[ɔi]", "[au]", "[əu]", "[iə]", "[eə]", "[uə]"}, target),
                ipaGroup("清辅音", new String[]{"[p]", "[t]", "[k]", "[f]", "[θ]", "[s]", "[tr]", "[ts]", "[ʃ]", "[tʃ]"}, target),
                ipaGroup("浊辅音", new String[]{"[b]", "[d]", "[g]", "[v]", "[ð]", "[z]", "[dr]", "[dz]", "[ʒ]", "[dʒ]"}, target),
                ipaGroup("其他辅音", new String[]{"[h]", "[m]", "[n]", "[ŋ]", "[l]", "[r]", "[w]", "[j]"}, target)
        );

        return wrap;
    }

    /**
     * One row: a fixed 54px title column and a wrapping FlowPane of token buttons that takes the
     * remaining width.
     */
    private Region ipaGroup(String title, String[] items, TextArea target) {
        HBox row = new HBox(12);
        row.setAlignment(Pos.TOP_LEFT);

        Label l = new Label(title);
        l.getStyleClass().add("ipa-group-title");
        l.setMinWidth(54);
        l.setPrefWidth(54);

        FlowPane flow = new FlowPane();
        flow.getStyleClass().add("ipa-flow");
        flow.setHgap(8);
        flow.setVgap(8);
        for (String s : items) {
            Button b = new Button(s);
            b.getStyleClass().add("ipa-btn");
            // A button that is not focus-traversable does not take focus when clicked, so the text
            // area keeps the caret while tokens are added.
            b.setFocusTraversable(false);
            // The loop variable is captured per iteration, so each button appends its own token.
            b.setOnAction(e -> appendIpaToken(target, s));
            flow.getChildren().add(b);
        }

        HBox.setHgrow(flow, Priority.ALWAYS);
        row.getChildren().addAll(l, flow);
        return row;
    }

    /**
     * Appends a token and a trailing space, adding a separating space only when the current text
     * does not already end in whitespace. Example: "[e] " plus "[i]" gives "[e] [i] "; "ab" plus
     * "[i]" gives "ab [i] ".
     */
    private void appendIpaToken(TextArea ta, String token) {
        if (ta == null || token == null || token.isEmpty()) return;
        String cur = ta.getText();
        if (cur == null) cur = "";
        StringBuilder sb = new StringBuilder(cur);
        if (!sb.isEmpty()) {
            char last = sb.charAt(sb.length() - 1);
            if (!Character.isWhitespace(last)) {
                sb.append(' ');
            }
        }
        sb.append(token).append(' ');
        // setText goes through the content listener, so the 200-character phonetic limit, the CJK
        // filter and the counter all apply. The caret is then moved to the end.
        ta.setText(sb.toString());
        ta.positionCaret(ta.getText().length());
    }

    /**
     * Builds the advanced card: blank lines, practice type for articles, trace opacity, trace
     * count for word and phonetic templates, and the four font buttons.
     */
    private TitledPane buildAdvanced(String templateName, EnglishConfig config, Runnable onChanged) {
        TitledPane tp = new TitledPane();
        tp.setText("高级设置");
        tp.getStyleClass().add("cn-card");
        tp.setExpanded(true);

        VBox body = new VBox(14);
        body.getStyleClass().add("cn-card-body");

        ComboBox<Integer> blanks = new ComboBox<>();
        // The items are 0 through 5, so each item's index equals its value.
        blanks.getItems().setAll(0, 1, 2, 3, 4, 5);
        blanks.setPrefWidth(220);
        blanks.valueProperty().set(config.getEmptyLines());
        blanks.valueProperty().addListener((obs, o, n) -> {
            if (n != null) {
                config.setEmptyLines(n);
                onChanged.run();
            }
        });
        // select(int) selects by index, which works here because index equals value; e.g. a config
        // change to 3 selects index 3, which is item 3. A null value maps to index 0.
        config.emptyLinesProperty().addListener((obs, o, n) -> blanks.getSelectionModel().select(n == null ? 0 : n.intValue()));
        HBox emptyLinesRow = new HBox(10, blanks);
        emptyLinesRow.setAlignment(Pos.CENTER_LEFT);

        final boolean isArticleWorkbook = (templateName != null && templateName.contains("英语文章"));

        ToggleGroup typeGroup = new ToggleGroup();
        RadioButton typeTrace = radio(typeGroup, "描帖", EnglishConfig.ArticlePracticeType.TRACE);
        RadioButton typeCopy = radio(typeGroup, "临帖", EnglishConfig.ArticlePracticeType.COPY);
        // Every type other than COPY selects the trace radio.
        switch (config.getArticlePracticeType()) {
            case COPY -> typeCopy.setSelected(true);
            default -> typeTrace.setSelected(true);
        }
        HBox typeRow = new HBox(16, typeTrace, typeCopy);
        typeRow.setAlignment(Pos.CENTER_LEFT);
        // The group and its listener are created for every template, but the row is added to the
        // card only for article templates.
        typeGroup.selectedToggleProperty().addListener((obs, o, n) -> {
            if (n != null) {
                config.setArticlePracticeType((EnglishConfig.ArticlePracticeType) n.getUserData());
                onChanged.run();
            }
        });

        // The slider spans 0 to 100 and starts at the config's opacity.
        Slider opacitySlider = new Slider(0, 100, config.getTraceOpacity());
        opacitySlider.setMajorTickUnit(20);
        opacitySlider.setMinorTickCount(0);
        opacitySlider.setSnapToTicks(false);
        opacitySlider.setPrefWidth(160);
        opacitySlider.getStyleClass().add("cn-slider-opacity");

        Label opacityLabel = new Label(config.getTraceOpacity() + "%");
        opacityLabel.getStyleClass().add("cn-percent");

        HBox opacityRow = new HBox(10, opacitySlider, opacityLabel);
        opacityRow.setAlignment(Pos.CENTER_LEFT);

        opacitySlider.valueProperty().addListener((obs, o, n) -> {
            // intValue truncates, so a drag to 37.8 stores 37 and shows "37%"; a null value falls
            // back to 40.
            int v = (n == null) ? 40 : n.intValue();
            config.setTraceOpacity(v);
            opacityLabel.setText(v + "%");
            onChanged.run();
        });

        final boolean isWordWorkbook = templateName != null && templateName.contains("英语单词");
        final boolean isPhoneticWorkbook = templateName != null && templateName.contains("音标");

        // 描红数量：单词/音标都可配置
        final boolean showTraceCount = isWordWorkbook || isPhoneticWorkbook;
        HBox traceCountRow = null;
        if (showTraceCount) {
            // The spinner accepts 0 to 20; a negative count in the config is shown as 0.
            Spinner<Integer> traceCountSpinner = new Spinner<>(0, 20, Math.max(0, config.getTraceCount()));
            traceCountSpinner.setPrefWidth(100);
            traceCountSpinner.setEditable(true);
            traceCountSpinner.valueProperty().addListener((obs, o, n) -> {
                int v = (n == null) ? 0 : n;
                config.setTraceCount(v);
                // A positive count while the trace mode is NONE switches the mode to FULL before
                // onChanged runs; e.g. moving from 0 to 3 with NONE leaves the mode FULL.
                if (v > 0 && config.getTraceMode() == EnglishConfig.TraceMode.NONE) {
                    config.setTraceMode(EnglishConfig.TraceMode.FULL);
                }
                onChanged.run();
            });
            // The equals check skips the write when the change came from this spinner, which keeps
            // the two listeners from feeding each other.
            config.traceCountProperty().addListener((obs, o, n) -> {
                Integer fn = (n == null) ? 0 : n.intValue();
                if (!fn.equals(traceCountSpinner.getValue())) {
                    traceCountSpinner.getValueFactory().setValue(fn);
                }
            });

            traceCountRow = new HBox(10, new Label("0"), traceCountSpinner);
            traceCountRow.setAlignment(Pos.CENTER_LEFT);
        }

        // 字体：四种字体图片按钮，选中状态由 userData 与 config 比较得出
        ToggleButton font1 = fontImageToggle("/images/1.png", EnglishConfig.FontStyle.FONT1);
        ToggleButton font2 = fontImageToggle("/images/2.png", EnglishConfig.FontStyle.FONT2);
        ToggleButton font3 = fontImageToggle("/images/3.png", EnglishConfig.FontStyle.FONT3);
        ToggleButton font4 = fontImageToggle("/images/4.png", EnglishConfig.FontStyle.FONT4);
        ToggleButton[] allFontBtns = new ToggleButton[]{font1, font2, font3, font4};

        // 统一 UI 同步
        Runnable syncUiFromConfig = () -> {
            EnglishConfig.FontStyle v = config.getFontStyle();
            for (ToggleButton b : allFontBtns) {
                b.setSelected(b.getUserData() == v);
            }
        };
        syncUiFromConfig.run();

        // click -> 写入 config（由 syncUiFromConfig 反推选中态）
        for (ToggleButton b : allFontBtns) {
            // Clicking an already selected button toggles it off first; the sync that follows
            // selects it again, so one button stays lit.
            b.setOnAction(e -> {
                config.setFontStyle((EnglishConfig.FontStyle) b.getUserData());
                syncUiFromConfig.run();
                onChanged.run();
            });
        }

        // config -> UI 同步
        config.fontStyleProperty().addListener((obs, o, n) -> syncUiFromConfig.run());

        HBox fontRow1 = new HBox(18, font1, font2);
        fontRow1.setAlignment(Pos.CENTER_LEFT);
        HBox fontRow2 = new HBox(18, font3, font4);
        fontRow2.setAlignment(Pos.CENTER_LEFT);
        VBox fontRow = new VBox(10, fontRow1, fontRow2);

        fontRow.setMinHeight(56);
        fontRow.setPrefHeight(56);
        fontRow.setMaxHeight(56);

        // Card order: blank lines, practice type (articles only), opacity, trace count (word and
        // phonetic only), fonts.
        body.getChildren().addAll(
                block("空行：", emptyLinesRow)
        );

        // 描帖/临帖：仅英语文章显示
        if (isArticleWorkbook) {
            body.getChildren().add(block("类型：", typeRow));
        }

        // 描红透明度：始终显示
        body.getChildren().addAll(
                block("描红透明度：", opacityRow)
        );

        if (showTraceCount) {
            // traceCountRow is non-null exactly when showTraceCount is true, so this add never
            // receives null.
            body.getChildren().add(block("描红数量：", traceCountRow));
        }

        body.getChildren().addAll(
                block("字体：", fontRow)
        );

        tp.setContent(body);

        return tp;
    }

    /**
     * Only word templates get the comma hint; every other template, null included, gets the
     * space-separated letter hint.
     */
    private Label buildHint(String templateName) {
        String text;
        if (templateName != null && templateName.contains("英语单词")) {
            text = "提示：词组之间用逗号分隔，例如：hello world, an apple";
        } else {
            text = "提示：字母之间用空格分隔，例如：Aa Bb Cc";
        }
        Label l = new Label(text);
        l.getStyleClass().add("cn-hint");
        l.setPadding(new Insets(10, 0, 0, 0));
        return l;
    }

    /**
     * Builds a fixed 40px row with print and export buttons separated by a 1px divider, padded
     * inside a styled VBox.
     */
    private VBox buildActionBar() {
        VBox wrap = new VBox(0);
        wrap.getStyleClass().add("cn-action-bar");

        HBox row = new HBox(0);
        row.setAlignment(Pos.CENTER);

        Button print = new Button("打印");
        print.getStyleClass().add("cn-btn-print");
        print.setMaxWidth(Double.MAX_VALUE);
        // With an unbounded max width and ALWAYS grow on both buttons, the two split the row's
        // spare width while the divider stays at 1px.
        HBox.setHgrow(print, Priority.ALWAYS);

        Region divider = new Region();
        divider.getStyleClass().add("cn-action-divider");
        divider.setMinWidth(1);
        divider.setPrefWidth(1);
        divider.setMaxWidth(1);

        Button export = new Button("导出");
        export.getStyleClass().add("cn-btn-export");
        export.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(export, Priority.ALWAYS);

        row.getChildren().addAll(print, divider, export);
        row.setMinHeight(40);
        row.setPrefHeight(40);
        row.setMaxHeight(40);

        wrap.getChildren().add(row);
        wrap.setPadding(new Insets(12, 18, 12, 18));
        return wrap;
    }

    private Label label(String text) {
        Label l = new Label(text);
        l.getStyleClass().add("cn-label");
        return l;
    }

    /**
     * A title label placed 8px above the given control, used for every labelled section.
     */
    private VBox block(String title, Region node) {
        VBox v = new VBox(8);
        v.getChildren().addAll(label(title), node);
        return v;
    }

    /**
     * Builds a 50x40 grid-style button whose graphic is a small drawing of that ruling and whose
     * border shows the selection state.
     */
    private ToggleButton gridToggle(ToggleGroup group, EnglishConfig.GridStyle style) {
        ToggleButton tb = new ToggleButton();
        tb.setToggleGroup(group);
        tb.setUserData(style);
        /*
            格子预览（像英语练习本一样）
            - 使用一个 VBox 来绘制横线，线宽为按钮宽度减去左右内边距
            - 四线格颜色：第1、4条红色；第2条浅红；第3条绿色
        */
        tb.setMinSize(50, 40);
        tb.setPrefSize(50, 40);
        tb.setMaxSize(50, 40);

        // The border colour is rewritten as an inline style whenever selection changes, and
        // graphic-only display hides any text.
        Runnable syncBtnStyle = () -> {
            String color = tb.isSelected() ? "#22B14C" : "#cccccc"; // 选中绿色，未选灰色
            tb.setStyle("-fx-background-color: white;-fx-border-color: " + color
                    + ";-fx-border-style: solid;-fx-border-width: 2px;-fx-border-radius: 0;-fx-content-display: graphic-only;-fx-padding: 0;");
        };

        // 选中时高亮边框
        tb.selectedProperty().addListener((obs, o, n) -> syncBtnStyle.run());

        // 初始化样式
        syncBtnStyle.run();

        double paddingTopBottom = 11;
        double paddingLeftRight = 8;
        VBox content = new VBox(0);
        content.setAlignment(Pos.CENTER);
        content.setPadding(new Insets(paddingTopBottom, paddingLeftRight, paddingTopBottom, paddingLeftRight));
        
        // Line length is the button width minus both side paddings: 50 - 8 * 2 = 34px.
        double lineW = 50 - paddingLeftRight * 2;
        double lineH = 1;
        double gap = 8;

        switch (style) {
            case FOUR_LINES -> {
                VBox lines = new VBox(gap);
                lines.setAlignment(Pos.CENTER);
                Line l1 = new Line(0, 0, lineW, 0);
                l1.setStroke(Color.RED);
                l1.setStrokeWidth(lineH);
                
                Line l2 = new Line(0, 0, lineW, 0);
                l2.setStroke(Color.rgb(255, 100, 100));
                l2.setStrokeWidth(lineH);
                
                Line l3 = new Line(0, 0, lineW, 0);
                l3.setStroke(Color.GREEN);
                l3.setStrokeWidth(lineH);
                
                Line l4 = new Line(0, 0, lineW, 0);
                l4.setStroke(Color.RED);
                l4.setStrokeWidth(lineH);
                
                lines.getChildren().addAll(l1, l2, l3, l4);
                content.getChildren().add(lines);
            }
            case THREE_LINES_WITH_DOT -> {
                VBox lines = new VBox(gap);
                lines.setAlignment(Pos.CENTER);
                Line l1 = new Line(0, 0, lineW, 0);
                l1.setStroke(Color.RED);
                l1.setStrokeWidth(lineH);
                
                // The 1px spacer takes the second line's slot, so the remaining three lines keep
                // the four-line spacing with that slot left blank.
                Region spacer = new Region();
                spacer.setMinHeight(lineH);
                spacer.setPrefHeight(lineH);
                spacer.setMaxHeight(lineH);
                
                Line l3 = new Line(0, 0, lineW, 0);
                l3.setStroke(Color.GREEN);
                l3.setStrokeWidth(lineH);
                
                Line l4 = new Line(0, 0, lineW, 0);
                l4.setStroke(Color.RED);
                l4.setStrokeWidth(lineH);
                
                lines.getChildren().addAll(l1, spacer, l3, l4);
                content.getChildren().add(lines);
            }
            case SINGLE_LINE -> {
                VBox lines = new VBox(0);
                lines.setAlignment(Pos.CENTER);
                Line l1 = new Line(0, 0, lineW, 0);
                l1.setStroke(Color.RED);
                l1.setStrokeWidth(lineH);
                lines.getChildren().add(l1);
                content.getChildren().add(lines);
            }
        }

        tb.setGraphic(content);
        
        return tb;
    }

    /**
     * Builds an 18x18 square swatch in the given colour, with a 2px border that is green when
     * selected and transparent otherwise.
     */
    private ToggleButton colorToggle(ToggleGroup group, EnglishConfig.LineColor color) {
        ToggleButton b = new ToggleButton();
        b.setToggleGroup(group);
        b.setUserData(color);
        b.setMinSize(18, 18);
        b.setPrefSize(18, 18);
        b.setMaxSize(18, 18);

        final String fill = switch (color) {
            case RED -> "#ED1C24";
            case BLUE -> "#00A2E8";
            case GREEN -> "#22B14C";
            // BLACK and any value not listed share the dark grey fill.
            default -> "#333333"; // BLACK
        };

        // Selected state gets a thin green ring (not a filled disk). Use style so it changes instantly.
        Runnable syncStyle = () -> {
            String ring = b.isSelected() ? "#22B14C" : "transparent";
            b.setStyle(
                    "-fx-background-color: " + fill + ";" +
                    "-fx-background-radius: 0;" +
                    "-fx-border-color: " + ring + ";" +
                    "-fx-border-width: 2px;" +
                    "-fx-border-radius: 0;" +
                    "-fx-padding: 0;"
            );
        };
        b.selectedProperty().addListener((obs, o, n) -> syncStyle.run());
        syncStyle.run();
        return b;
    }

    /**
     * Builds a fixed 84x26 font button that shows only the image at the given classpath path and
     * carries the font enum as userData.
     */
    private ToggleButton fontImageToggle(String resourcePath, EnglishConfig.FontStyle font) {
        // 直接使用 ToggleButton 作为容器，只显示图片，不显示文字
        ToggleButton b = new ToggleButton();
        b.setUserData(font);
        b.getStyleClass().add("eng-font-img");

        Image img;
        try {
            // getResource returns null for a missing resource. The catch turns the failing Image
            // construction into a button with an empty image instead of an exception out of the
            // factory.
            img = new Image(getClass().getResource(resourcePath).toExternalForm());
        } catch (Exception e) {
            img = null;
        }
        // An ImageView with a null image draws nothing, so a missing resource leaves an empty
        // button of the same size; with ratio kept, the 18px fit height also scales the width.
        ImageView iv = new ImageView(img);
        iv.setPreserveRatio(true);
        iv.setSmooth(true);
        // 图片统一 18px 高
        iv.setFitHeight(18);
        b.setGraphic(iv);
        b.setText(null);
        b.setFocusTraversable(false);

        // 按钮尺寸统一为 84x26
        b.setMinWidth(84); b.setPrefWidth(84); b.setMaxWidth(84);
        b.setMinHeight(26); b.setPrefHeight(26); b.setMaxHeight(26);
        return b;
    }

    /**
     * Radio helper; the enum stored in userData is what the group listeners cast back.
     */
    private RadioButton radio(ToggleGroup group, String text, Object userData) {
        RadioButton r = new RadioButton(text);
        r.setToggleGroup(group);
        r.setUserData(userData);
        return r;
    }

    /**
     * The binding copies the config value into the button first and the listener is added after,
     * so building does not run onChanged. Later changes from either the button or the bound
     * property do run it.
     */
    private ToggleButton toggleChip(String text, BooleanProperty prop, Runnable onChanged) {
        ToggleButton b = new ToggleButton(text);
        b.getStyleClass().add("cn-chip");
        b.selectedProperty().bindBidirectional(prop);
        b.selectedProperty().addListener((obs, o, n) -> onChanged.run());
        return b;
    }

    /**
     * The four parts handed back to the caller; both cards start expanded.
     */
    public record Built(TitledPane basic, TitledPane advanced, Label hint, VBox actionBar) {
    }

    /**
     * Reflows article text. Line breaks are normalised, the text is split into paragraphs at blank
     * lines, whitespace runs are collapsed, the first non-blank line of each paragraph gets the
     * indent, and words are greedily wrapped to maxWidthPx as measured with the given font. Null
     * input yields an empty string.
     */
    private String formatEnglishArticleInput(String input, double maxWidthPx, String indent, Font font, String prev) {
        if (input == null) return "";
        // CRLF is replaced first and lone CR second, so "a\r\nb\rc" becomes "a\nb\nc" with no
        // doubled breaks.
        String normalized = input.replace("\r\n", "\n").replace('\r', '\n');
        // Whitespace-only input is returned after line-break normalisation, without any indenting
        // or wrapping.
        if (normalized.isBlank()) return normalized;

        // 支持最少 1 行空行分段：使用 2+ 连续换行作为段落分隔
        String[] paragraphs = normalized.split("\\n\\s*\\n", -1);
        StringBuilder out = new StringBuilder(normalized.length() + 32);

        for (int p = 0; p < paragraphs.length; p++) {
            String para = paragraphs[p];
            String[] rawLines = para.split("\\n", -1);

            boolean indentedApplied = false;
            for (int li = 0; li < rawLines.length; li++) {
                String raw = rawLines[li];
                // A blank line inside a paragraph piece, such as a leading newline in the first
                // paragraph, is kept as one bare newline.
                if (raw.isBlank()) {
                    // 空白行保留为一个换行
                    out.append("\n");
                    continue;
                }

                // Runs of spaces and tabs become a single space, e.g. "a \t b" becomes "a b".
                String collapsed = raw.replaceAll("\\s+", " ");
                if (collapsed.isEmpty()) {
                    out.append("\n");
                    continue;
                }

                // 仅段落第一条非空行缩进（若原文已自带缩进则不重复添加）
                if (!indentedApplied) {
                    // The indent is added only when the line does not already start with it, and
                    // only once per paragraph.
                    if (!collapsed.startsWith(indent)) collapsed = indent + collapsed;
                    indentedApplied = true;
                }

                // 超过最大宽度则自动分行
                String[] tokens = collapsed.split(" ");
                StringBuilder line = new StringBuilder();
                for (String t : tokens) {
                    if (t == null || t.isEmpty()) continue;
                    String candidate = (line.isEmpty()) ? t : (line + " " + t);
                    // The width test runs only when the line already holds a word, so a single
                    // word wider than maxWidthPx is placed alone on its own line instead of being
                    // split.
                    if (!line.isEmpty() && textWidth(candidate, font) > maxWidthPx) {
                        out.append(line).append("\n");
                        line.setLength(0);
                        // 换行后的首个 token 不需要前导空格
                        candidate = t;
                    }
                    // After a flush candidate is the bare token, so a new line never starts with a
                    // space.
                    if (line.isEmpty()) line.append(candidate);
                    else line.append(' ').append(t);
                }
                out.append(line).append("\n");
            }

            // 去掉段尾多余换行
            if (!out.isEmpty() && out.charAt(out.length() - 1) == '\n') {
                out.deleteCharAt(out.length() - 1);
            }

            // No separator follows the last paragraph, so the result has no trailing blank line.
            if (p < paragraphs.length - 1) {
                // 段落与段落之间：一个空行
                out.append("\n\n");
            }
        }

        return out.toString();
    }

    /**
     * Measures by laying out a Text node that is never added to a scene; a null font leaves Text's
     * default font, and null or empty input returns 0.
     */
    private double textWidth(String s, Font font) {
        if (s == null || s.isEmpty()) return 0.0;
        Text t = new Text(s);
        if (font != null) t.setFont(font);
        return t.getLayoutBounds().getWidth();
    }
}
