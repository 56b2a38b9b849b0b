/*
 * Drives the running program's Chinese tracing sheets through ProgramTestSupport: each test opens
 * a sheet, sets the content area, changes one control and then checks the rendered pages, either
 * by counting glyph canvases or by searching their text. Content carries over from one sheet to
 * the next, so tests set their own content, put options back as they found them, and compare only
 * against counts taken in the same test.
 */
package com.example.workbookgenerator;

import static com.example.workbookgenerator.ProgramTestSupport.allText;
import static com.example.workbookgenerator.ProgramTestSupport.assertRedraws;
import static com.example.workbookgenerator.ProgramTestSupport.change;
import static com.example.workbookgenerator.ProgramTestSupport.contentArea;
import static com.example.workbookgenerator.ProgramTestSupport.controls;
import static com.example.workbookgenerator.ProgramTestSupport.awaitWindowWithText;
import static com.example.workbookgenerator.ProgramTestSupport.click;
import static com.example.workbookgenerator.ProgramTestSupport.find;
import static com.example.workbookgenerator.ProgramTestSupport.fx;
import static com.example.workbookgenerator.ProgramTestSupport.fxLater;
import static com.example.workbookgenerator.ProgramTestSupport.image;
import static com.example.workbookgenerator.ProgramTestSupport.labeled;
import static com.example.workbookgenerator.ProgramTestSupport.openSheet;
import static com.example.workbookgenerator.ProgramTestSupport.pages;
import static com.example.workbookgenerator.ProgramTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ChineseSheetTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramTestSupport.startProgram();
    }

    /**
     * Skips change when the area already holds the text, so repeating content left by an earlier
     * step is a no-op.
     */
    private static void setContent(String text) {
        if (!text.equals(fx(() -> contentArea().getText()))) {
            change(() -> contentArea().setText(text));
        }
    }

    private static int glyphs(List<VBox> pages) {
        // Canvases scaled to 0.5 on X are the glyph cells here; summing over all pages lets option
        // effects be compared as plain counts.
        return fx(() -> pages.stream().mapToInt(p -> find(p, Canvas.class, c -> c.getScaleX() == 0.5).size()).sum());
    }

    /** Rows left empty above and below the ink of a square glyph canvas. */
    private static int[] inkMargins(Canvas canvas) {
        int[] px = image(canvas);
        // The image is taken as square: 10000 pixels give a side of 100, and pixel i lies in row i
        // / side.
        int side = (int) Math.round(Math.sqrt(px.length));
        int top = -1;
        int bottom = -1;
        for (int i = 0; i < px.length; i++) {
            // Ink means alpha above 128 and a blue channel below 160, which leaves out transparent
            // and white pixels.
            if ((px[i] >>> 24) > 128 && (px[i] & 0xff) < 160) {
                top = top < 0 ? i / side : top;
                bottom = i / side;
            }
        }
        // Example with side 100: ink from row 12 to row 86 gives {12, 13}. With no ink at all the
        // result is {-1, 100}.
        return new int[]{top, side - 1 - bottom};
    }

    @Test
    void theFourSheetsRenderGlyphPinyinAndStrokePages() {
        openSheet("chinese", "汉字描红字帖");
        setContent("天地人");
        int basic = glyphs(pages());
        assertTrue(basic > 3, "model glyph and trace cells");
        // The plain sheet shows no pinyin, so the reading of 天 must be absent.
        assertFalse(allText(pages()).contains("tiān"));

        openSheet("chinese", "汉字描红拼音字帖");
        assertTrue(allText(pages()).contains("tiān") && allText(pages()).contains("rén"));

        openSheet("chinese", "汉字描红笔顺字帖");
        String text = allText(pages());
        // The lower bound adds up to 15 canvases for the three characters.
        assertTrue(glyphs(pages()) >= 3 + 4 + 6 + 2, "a cell per stroke of 天, 地 and 人");
        assertFalse(text.contains("tiān"));
        setContent("国");
        // A single character is enough to check the first glyph canvas of the first page for
        // vertical centring within two rows.
        int[] margins = inkMargins(fx(() -> find(pages().get(0), Canvas.class, c -> c.getScaleX() == 0.5).get(0)));
        assertTrue(Math.abs(margins[0] - margins[1]) <= 2, "the glyph sits in the middle of its cell: " + Arrays.toString(margins));
        // Restores the content, because the next sheet opened keeps it and expects the pinyin of
        // 天.
        setContent("天地人");

        openSheet("chinese", "汉字描红拼音笔顺字帖");
        assertTrue(allText(pages()).contains("tiān"));
        assertTrue(glyphs(pages()) > 3);

        openSheet("chinese", "汉字描红字帖");
        // Twenty characters overflow one page, and the label of the second page must appear.
        setContent("一二三四五六七八九十上下左右前后大小多少");
        assertTrue(pages().size() >= 2, "content continues on a second page");
        assertTrue(allText(pages()).contains("第2页"));
    }

    @Test
    void contentCounterLimitAndDefault() {
        openSheet("chinese", "汉字描红字帖");
        setContent("山水");
        Label count = controls(Label.class, l -> l.getStyleClass().contains("cn-count")).get(0);
        // The counter shows characters used against the 40-character limit.
        assertEquals("2/40", fx(count::getText));
        int two = glyphs(pages());
        setContent("山水田");
        assertTrue(glyphs(pages()) > two);
        // Setting 45 characters directly leaves 40 in the area, so the limit holds for
        // programmatic input too.
        change(() -> contentArea().setText("字".repeat(45)));
        assertEquals(40, fx(() -> contentArea().getText().length()));
        assertEquals("40/40", fx(count::getText));

        // An emptied area is filled with the default text when the sheet is opened again.
        change(() -> contentArea().setText(""));
        openSheet("chinese", "汉字描红字帖");
        assertEquals("习题字帖打印生成器", fx(() -> contentArea().getText()));
    }

    @Test
    void gridWidthColourTracingInfoAndAdvancedSettingsChangeThePages() {
        openSheet("chinese", "汉字描红字帖");
        setContent("天地");
        List<ToggleButton> grids = controls(ToggleButton.class, t -> t.getStyleClass().contains("cn-grid"));
        assertEquals(4, grids.size());
        // Each of the four grid toggles must redraw; the last one returns to the first grid.
        assertRedraws("米", () -> grids.get(1).fire());
        assertRedraws("X", () -> grids.get(2).fire());
        assertRedraws("空", () -> grids.get(3).fire());
        assertRedraws("十", () -> grids.get(0).fire());

        @SuppressWarnings("unchecked")
        ComboBox<String> width = controls(ComboBox.class, c -> c.getItems().contains("2.0cm")).get(0);
        // Baseline count before the width changes; the width is set back to 1.5cm afterwards so
        // later counts match this state.
        int at15 = glyphs(pages());
        change(() -> width.setValue("2.0cm"));
        assertTrue(glyphs(pages()) < at15, "wider cells, fewer per row");
        change(() -> width.setValue("1.3cm"));
        assertTrue(glyphs(pages()) > at15);
        change(() -> width.setValue("1.5cm"));

        List<ToggleButton> colours = controls(ToggleButton.class, t -> t.getStyleClass().contains("cn-color"));
        assertRedraws("green", () -> colours.get(1).fire());
        assertRedraws("red", () -> colours.get(0).fire());

        // The tracing radios must order the counts as 不描 below 半描 below this one, and the sequence
        // ends on 全描.
        int full = glyphs(pages());
        change(() -> controls(RadioButton.class, r -> "不描".equals(r.getText())).get(0).fire());
        int none = glyphs(pages());
        assertTrue(none < full);
        change(() -> controls(RadioButton.class, r -> "半描".equals(r.getText())).get(0).fire());
        assertTrue(glyphs(pages()) > none && glyphs(pages()) < full);
        change(() -> controls(RadioButton.class, r -> "全描".equals(r.getText())).get(0).fire());

        ToggleButton classChip = controls(ToggleButton.class, t -> t.getStyleClass().contains("cn-chip") && "班级".equals(t.getText())).get(0);
        // Works from either starting state: the chip must flip whether the 班级: field appears.
        boolean shown = allText(pages()).contains("班级:");
        change(classChip::fire);
        assertEquals(!shown, allText(pages()).contains("班级:"));

        @SuppressWarnings("unchecked")
        ComboBox<Integer> blanks = controls(ComboBox.class, c -> c.getItems().contains(5)).get(0);
        assertRedraws("空行", () -> blanks.setValue(3));
        change(() -> blanks.setValue(0));
        // With no blank rows the count returns to the one taken before the tracing changes.
        assertEquals(full, glyphs(pages()));

        Slider size = controls(Slider.class, s -> s.getStyleClass().contains("cn-slider-font")).get(0);
        // Moves each slider to a value away from its current one, so the redraw is always a real
        // change.
        assertRedraws("字号", () -> size.setValue(size.getValue() >= 4 ? 1 : 4));
        Slider opacity = controls(Slider.class, s -> s.getStyleClass().contains("cn-slider-opacity")).get(0);
        assertRedraws("描红透明度", () -> opacity.setValue(opacity.getValue() > 50 ? 10 : 90));

        ToggleButton progressive = controls(ToggleButton.class, t -> t.getStyleClass().contains("cn-progressive-btn")).get(0);
        // Progressive mode must add canvases; firing the toggle again restores the previous mode.
        change(progressive::fire);
        assertTrue(glyphs(pages()) > full, "four rounds per character");
        change(progressive::fire);
    }

    @Test
    void textbookImportPutsAUnitsCharactersIntoTheContent() {
        openSheet("chinese", "汉字描红字帖");
        Button pick = controls(Button.class, b -> b.getStyleClass().contains("cn-import")).get(0);
        // Fired with fxLater, and the picker is then found by waiting for a window that shows its
        // grade text.
        fxLater(pick::fire);
        Window picker = awaitWindowWithText("一年级上册");
        List<Region> cards = fx(() -> find(picker.getScene().getRoot(), Region.class, r -> r.getStyleClass().contains("cn-textbook-card")));
        // Typing a grade name into the picker's search field must leave exactly one card out of
        // several.
        fx(() -> find(picker.getScene().getRoot(), TextField.class, t -> true).get(0).setText("一年级下册"));
        List<Region> filtered = fx(() -> find(picker.getScene().getRoot(), Region.class, r -> r.getStyleClass().contains("cn-textbook-card")));
        assertTrue(filtered.size() == 1 && cards.size() > 1);
        fxLater(() -> click(filtered.get(0)));
        Window units = awaitWindowWithText("使用该单元");
        fx(() -> labeled(units.getScene().getRoot(), Button.class, "使用该单元").fire());
        waitUntil(() -> !units.isShowing());
        // Choosing the unit replaces the content with that unit's characters in order.
        assertEquals("春风花雨人万红千百姓什么双", fx(() -> contentArea().getText()));
        fx(picker::hide);
        waitUntil(() -> glyphs(pages()) > 0 && allText(pages()).length() > 0);
    }

    @Test
    void choosingAFontRedrawsTheGlyphs() {
        openSheet("chinese", "汉字描红拼音字帖");
        setContent("永");
        // Selects 方正楷体 first when needed, so switching to 硬笔楷书 and back are both real changes.
        RadioButton kai = controls(RadioButton.class, r -> "方正楷体".equals(r.getText())).get(0);
        if (!fx(kai::isSelected)) {
            change(kai::fire);
        }
        assertRedraws("硬笔楷书", () -> controls(RadioButton.class, r -> "硬笔楷书".equals(r.getText())).get(0).fire());
        assertRedraws("方正楷体", () -> controls(RadioButton.class, r -> "方正楷体".equals(r.getText())).get(0).fire());
    }

    private static List<Label> polyphoneLabels(VBox page) {
        // Picks labels by the rgba colour in their inline style; a label with a null style is
        // skipped.
        return fx(() -> find(page, Label.class, l -> l.getStyle() != null && l.getStyle().contains("rgba(229,57,53")));
    }

    @Test
    void aChosenReadingShowsForThatCharacterOnlyAcrossPages() {
        openSheet("chinese", "汉字描红拼音字帖");
        // Thirty copies of 长 span at least two pages, so a choice made on page 2 can be checked
        // against page 1.
        setContent("长".repeat(30));
        assertTrue(pages().size() >= 2);
        String usual = fx(() -> polyphoneLabels(pages().get(0)).get(0).getText());
        Label secondPageFirst = polyphoneLabels(pages().get(1)).get(0);
        click(secondPageFirst);
        ContextMenu menu = fx(() -> Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing())
                .map(w -> (ContextMenu) w).findFirst().orElseThrow());
        // Takes the first menu item whose reading differs from page 1's, so the choice is a real
        // change.
        MenuItem other = fx(() -> menu.getItems().stream().filter(i -> !i.getText().equals(usual)).findFirst().orElseThrow());
        String chosen = fx(other::getText);
        change(() -> {
            other.fire();
            menu.hide();
        });
        Label first = polyphoneLabels(pages().get(1)).get(0);
        // Collects the labels on the same layout row as the clicked one; every one of them must
        // show the chosen reading.
        List<String> row = fx(() -> find(first.getParent(), Label.class, l -> l.getLayoutY() == first.getLayoutY()).stream().map(Label::getText).toList());
        assertTrue(row.size() > 1 && row.stream().allMatch(chosen::equals), "the whole row shows the chosen reading: " + row);

        ToggleButton chip = controls(ToggleButton.class, t -> t.getStyleClass().contains("cn-chip")).get(0);
        // After toggling the first chip, page 1's first label must keep the usual reading, page
        // 2's first the chosen one, and page 2's second label must differ from the choice.
        change(chip::fire);
        assertEquals(usual, fx(() -> polyphoneLabels(pages().get(0)).get(0).getText()), "page 1 keeps its reading");
        assertEquals(chosen, fx(() -> polyphoneLabels(pages().get(1)).get(0).getText()));
        assertNotEquals(chosen, fx(() -> polyphoneLabels(pages().get(1)).get(1).getText()));
        change(chip::fire);

        setContent("处".repeat(30));
        // With another repeated character the first labels of both pages must agree, so a reading
        // chosen for 长 does not carry over.
        assertEquals(fx(() -> polyphoneLabels(pages().get(0)).get(0).getText()), fx(() -> polyphoneLabels(pages().get(1)).get(0).getText()), "a stored reading stays with its character");
    }

    @Test
    void printAndExportStopAtTheLicenceCheck() {
        openSheet("chinese", "汉字描红笔顺字帖");
        ProgramTestSupport.assertActionBarStopsAtLicenceCheck();
    }
}
