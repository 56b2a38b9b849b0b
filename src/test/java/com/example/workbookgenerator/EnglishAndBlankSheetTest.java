/*
 * Drives the English sheets and blank papers through ProgramTestSupport: sheets are opened from
 * the selection cards or through openSheet, content is typed into the shared area, and the pages
 * are checked through the number of practice-area rows that carry content, page texts, counters
 * and redraw checks. Each check compares numbers measured within the same test, so none rests on
 * fixed layout sizes.
 */
package com.example.workbookgenerator;

import static com.example.workbookgenerator.ProgramTestSupport.assertActionBarStopsAtLicenceCheck;
import static com.example.workbookgenerator.ProgramTestSupport.assertRedraws;
import static com.example.workbookgenerator.ProgramTestSupport.change;
import static com.example.workbookgenerator.ProgramTestSupport.contentArea;
import static com.example.workbookgenerator.ProgramTestSupport.click;
import static com.example.workbookgenerator.ProgramTestSupport.controls;
import static com.example.workbookgenerator.ProgramTestSupport.find;
import static com.example.workbookgenerator.ProgramTestSupport.fx;
import static com.example.workbookgenerator.ProgramTestSupport.mainContent;
import static com.example.workbookgenerator.ProgramTestSupport.openSheet;
import static com.example.workbookgenerator.ProgramTestSupport.pages;
import static com.example.workbookgenerator.ProgramTestSupport.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.workbookgenerator.view.TemplateConfigStateStore;
import com.example.workbookgenerator.view.config.BlankWorkbookConfig;
import com.example.workbookgenerator.view.config.EnglishConfig;

import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EnglishAndBlankSheetTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramTestSupport.startProgram();
    }

    private static String counter() {
        // Reads the character counter, which these sheets mark with the same cn-count class as the
        // Chinese ones.
        return fx(() -> controls(Label.class, l -> l.getStyleClass().contains("cn-count")).get(0).getText());
    }

    private static void type(String text) {
        // Unlike setContent in the Chinese sheet test, always goes through change, even for text
        // the area already holds.
        change(() -> contentArea().setText(text));
    }

    /** Rows of the practice areas that carry content drawn over the guide lines. */
    private static int contentRows() {
        // A row counts only when its Pane has more than one child, so rows holding just their
        // guide lines are left out; summing over all pages keeps overflow onto later pages in the
        // count.
        return fx(() -> pages().stream().flatMap(p -> find(p, VBox.class, v -> "practice-area".equals(v.getId())).stream())
                .mapToInt(a -> (int) a.getChildren().stream().filter(r -> ((Pane) r).getChildren().size() > 1).count()).sum());
    }

    private static void openFromCard(String type, String name) {
        // Loads the selection screen for the type, then clicks the card in the first FlowPane
        // whose texts include the name; a missing card fails with orElseThrow.
        fx(() -> ProgramTestSupport.mainView().loadTemplateSelectionView(type));
        FlowPane cards = fx(() -> find(mainContent(), FlowPane.class, f -> true).get(0));
        click(fx(() -> cards.getChildren().stream().filter(c -> texts(c).contains(name)).findFirst().orElseThrow()));
    }

    @Test
    void theFourEnglishSheetsOpenFromCardsAndRenderTheirContent() {
        openFromCard("english", "音标临摹字帖");
        assertEquals("0/200", counter());
        List<Button> ipa = controls(Button.class, b -> b.getStyleClass().contains("ipa-btn"));
        // Forty-eight symbol buttons; each press appends its symbol in brackets with a trailing
        // space, as "[i] [i:] " after two presses shows.
        assertEquals(48, ipa.size());
        change(() -> ipa.get(0).fire());
        int oneSymbol = contentRows();
        change(() -> ipa.get(7).fire());
        assertEquals("[i] [i:] ", fx(() -> contentArea().getText()));
        // Two symbols give twice the rows of one, so each symbol takes the same number of rows.
        assertEquals(2 * oneSymbol, contentRows());
        // The trace-count spinner shows on the phonetic sheet and not on the letter sheet.
        assertFalse(controls(Spinner.class, s -> true).isEmpty(), "trace count");

        openFromCard("english", "英语字母字帖");
        assertEquals("请输入要练习的字母（字母之间以空格分隔） 例如：Aa Bb Cc", fx(() -> contentArea().getPromptText()));
        type("Aa Bb  Cc");
        // The double space before Cc adds no empty group: three letter pairs give three rows.
        assertEquals(3, contentRows());
        assertTrue(controls(Spinner.class, s -> true).isEmpty());

        openFromCard("english", "英语单词字帖");
        type("a cat");
        int oneWord = contentRows();
        type("a cat, a dog，a pig");
        // A half-width and a full-width comma both separate phrases: three phrases give three
        // times the rows of one.
        assertEquals(3 * oneWord, contentRows());

        openFromCard("english", "英语文章字帖");
        assertEquals("0/1800", counter());
        type("The sun rises in the east.\nBirds sing in the trees.");
        // Each line of the article takes one content row.
        assertEquals(2, contentRows());
        type("All work and no play makes Jack a dull boy. ".repeat(40));
        assertTrue(pages().size() >= 2, "more pages when the content needs them");
        assertTrue(ProgramTestSupport.allText(pages()).contains("第2页"));
    }

    @Test
    void contentIsFilteredAndLimitedPerSheet() {
        openSheet("english", "英语字母字帖");
        type("Aa中文Bb");
        // The letter sheet drops the Chinese characters and keeps the rest of the input.
        assertEquals("AaBb", fx(() -> contentArea().getText()));
        type("a ".repeat(40));
        // "a " forty times is 80 characters, cut to the 60-character limit.
        assertEquals(60, fx(() -> contentArea().getText().length()));
        assertEquals("60/60", counter());

        openSheet("english", "英语单词字帖");
        type("x".repeat(250));
        assertEquals("200/200", counter());

        openSheet("english", "英语文章字帖");
        type("y".repeat(1900));
        assertEquals("1800/1800", counter());
    }

    @Test
    void traceCountForcesTracingAndOptionsChangeThePages() {
        openSheet("english", "英语单词字帖");
        type("apple, pear");
        EnglishConfig config = TemplateConfigStateStore.getOrCreateEnglishConfig(EnglishConfig::new);
        // Trace mode is set to NONE directly on the stored config, so the spinner change has to
        // switch it back to FULL.
        fx(() -> config.setTraceMode(EnglishConfig.TraceMode.NONE));
        @SuppressWarnings("unchecked")
        Spinner<Integer> count = controls(Spinner.class, s -> true).get(0);
        assertRedraws("描红数量", () -> count.getValueFactory().setValue(12));
        assertEquals(EnglishConfig.TraceMode.FULL, config.getTraceMode());
        // With 12 traces each of the two words needs a second row, hence at least four rows.
        assertTrue(contentRows() >= 4, "12 traces need a second row per word");

        // Grid and colour toggles are told apart by the enum type of their user data.
        List<ToggleButton> grids = controls(ToggleButton.class, t -> t.getUserData() instanceof EnglishConfig.GridStyle);
        assertRedraws("three lines", () -> grids.get(1).fire());
        assertRedraws("single line", () -> grids.get(2).fire());
        List<ToggleButton> colours = controls(ToggleButton.class, t -> t.getUserData() instanceof EnglishConfig.LineColor);
        assertRedraws("red", () -> colours.get(0).fire());
        ToggleButton name = controls(ToggleButton.class, t -> "学号".equals(t.getText())).get(0);
        boolean shown = ProgramTestSupport.allText(pages()).contains("学号:");
        change(name::fire);
        assertEquals(!shown, ProgramTestSupport.allText(pages()).contains("学号:"));
        @SuppressWarnings("unchecked")
        ComboBox<Integer> empty = controls(ComboBox.class, c -> true).get(0);
        // Selecting index 2 of the blank-row combo, whatever its value, must redraw the pages.
        assertRedraws("空行", () -> empty.getSelectionModel().select(2));
        Slider opacity = controls(Slider.class, s -> s.getStyleClass().contains("cn-slider-opacity")).get(0);
        assertRedraws("描红透明度", () -> opacity.setValue(opacity.getValue() > 50 ? 10 : 90));
        List<ToggleButton> fonts = controls(ToggleButton.class, t -> t.getStyleClass().contains("eng-font-img"));
        assertEquals(4, fonts.size());
        change(() -> fonts.get(2).fire());
        // The four font toggles act as one group: selecting the third clears the first.
        assertTrue(fx(() -> fonts.get(2).isSelected() && !fonts.get(0).isSelected()));

        openSheet("english", "英语字母字帖");
        type("Aa Bb");
        assertRedraws("不描", () -> controls(RadioButton.class, r -> "不描".equals(r.getText())).get(0).fire());
        assertRedraws("半描", () -> controls(RadioButton.class, r -> "半描".equals(r.getText())).get(0).fire());

        openSheet("english", "英语文章字帖");
        type("Practice makes perfect.");
        assertRedraws("临帖", () -> controls(RadioButton.class, r -> "临帖".equals(r.getText())).get(0).fire());
        change(() -> controls(RadioButton.class, r -> "描帖".equals(r.getText())).get(0).fire());
    }

    @Test
    void theSixBlankPapersRenderAndTheirOptionsChangeThem() {
        // Each blank paper must show on exactly one page with its own name in the page text.
        for (String name : List.of("英语作业纸", "田字格作业纸", "田字格拼音作业纸", "米字格作业纸", "米字格拼音作业纸", "方格纸")) {
            openFromCard("blank", name);
            assertEquals(1, pages().size(), name);
            assertTrue(ProgramTestSupport.allText(pages()).contains(name), name);
            List<ToggleButton> colours = controls(ToggleButton.class, t -> t.getUserData() instanceof BlankWorkbookConfig.LineColor);
            // Fires colour index 2, or 3 when 2 is already selected, so the colour always changes.
            assertRedraws(name + " colour", () -> colours.get(colours.get(2).isSelected() ? 3 : 2).fire());
            if (name.equals("英语作业纸")) {
                List<ToggleButton> grids = controls(ToggleButton.class, t -> t.getUserData() instanceof BlankWorkbookConfig.EnglishGridStyle);
                assertRedraws("three lines", () -> grids.get(1).fire());
                assertRedraws("single line", () -> grids.get(2).fire());
                // The grid cycle ends on the first style, leaving the four-line grid for later
                // openings.
                assertRedraws("four lines", () -> grids.get(0).fire());
            } else {
                @SuppressWarnings("unchecked")
                ComboBox<String> width = controls(ComboBox.class, c -> c.getItems().contains("2.0cm")).get(0);
                // Toggles between 2.0cm and 1.3cm depending on the current value, so the width
                // always changes.
                assertRedraws(name + " width", () -> width.setValue("2.0cm".equals(width.getValue()) ? "1.3cm" : "2.0cm"));
            }
        }
    }

    @Test
    void printAndExportStopAtTheLicenceCheck() {
        // Both a phonetic sheet and a blank paper must stop at the licence check.
        openSheet("english", "音标临摹字帖");
        assertActionBarStopsAtLicenceCheck();
        openSheet("blank", "米字格作业纸");
        assertActionBarStopsAtLicenceCheck();
    }
}
