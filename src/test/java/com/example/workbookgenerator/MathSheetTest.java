/*
 * Drives the running program's math worksheet screens through their config controls and checks the
 * A4 preview pages they produce, then checks ExerciseGenerator directly. Each UI test opens a
 * sheet with openSheet and changes controls found by node id through byId and select. It then
 * reads the pages back as text with allText, and expressions parses every whole "a op b" token
 * into an int triple. All tests share one program instance, so a setting left by one test can
 * still hold in the next; the refresh test relies on settings carrying over between sheets. Every
 * scene access goes through fx, so it runs on the FX thread.
 */
package com.example.workbookgenerator;

import static com.example.workbookgenerator.ProgramTestSupport.allText;
import static com.example.workbookgenerator.ProgramTestSupport.assertStopsAtLicenceCheck;
import static com.example.workbookgenerator.ProgramTestSupport.find;
import static com.example.workbookgenerator.ProgramTestSupport.fx;
import static com.example.workbookgenerator.ProgramTestSupport.mainContent;
import static com.example.workbookgenerator.ProgramTestSupport.openSheet;
import static com.example.workbookgenerator.ProgramTestSupport.pages;
import static com.example.workbookgenerator.ProgramTestSupport.stage;
import static com.example.workbookgenerator.ProgramTestSupport.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.workbookgenerator.exercise.ExerciseGenerator;
import com.example.workbookgenerator.exercise.ExerciseProblem;
import com.example.workbookgenerator.exercise.ExerciseRange;
import com.example.workbookgenerator.view.config.ExerciseConfig.Operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MathSheetTest {

    /**
     * Matches a whole token such as "12+7": groups 1 and 3 are the operands and group 2 is one of
     * the four operators. A token with a blank operand or an attached answer does not match.
     */
    private static final Pattern EXPR = Pattern.compile("^(\\d+)([+\\-×÷])(\\d+)$");

    /**
     * startProgram returns at once after its first call, so the program starts once per JVM even
     * when several test classes call it.
     */
    @BeforeAll
    static void start() throws Exception {
        ProgramTestSupport.startProgram();
    }

    /**
     * Returns the first node under the main content whose id equals id, in scene-graph order. If
     * there is none, get(0) throws inside fx, which reports it as an AssertionError. The unchecked
     * cast takes the caller's type on trust, so a wrong type fails where the caller uses the node.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Node> T byId(String id) {
        return (T) fx(() -> find(mainContent(), Node.class, n -> id.equals(n.getId())).get(0));
    }

    /**
     * Firing the control changes a radio or toggle button's state and runs its handlers, as a
     * click would.
     */
    private static void select(String id) {
        fx(() -> ((ButtonBase) byId(id)).fire());
    }

    /**
     * Splits all page text on spaces and newlines and keeps the tokens EXPR matches as {a, index
     * of the operator in "+-×÷", b}; "8×3", for example, gives {8, 2, 3}. The operator index lets
     * callers compare against the digit strings in sheet[1].
     */
    private static List<int[]> expressions() {
        List<int[]> out = new ArrayList<>();
        for (String t : allText(pages()).split("[ \n]")) {
            Matcher m = EXPR.matcher(t);
            if (m.matches()) {
                out.add(new int[]{Integer.parseInt(m.group(1)), "+-×÷".indexOf(m.group(2)), Integer.parseInt(m.group(3))});
            }
        }
        return out;
    }

    @Test
    void eachOperationGivesPagesOfItsProblemsForEveryRange() {
        // Each row holds the sheet title, the allowed operator indexes as digits ("01" means + and
        // - for the mixed sheet), and the range labels rangeCombo must list, in this order.
        String[][] sheets = {
                {"加法练习题", "0", "10以内,20以内,50以内,100以内,1000以内"},
                {"减法练习题", "1", "10以内,20以内,50以内,100以内,1000以内"},
                {"乘法练习题", "2", "1位数×1位数,1位数×2位数,1位数×3位数,2位数×2位数,2位数×3位数"},
                {"除法练习题", "3", "2位数÷1位数,3位数÷1位数,3位数÷2位数,4位数÷1位数,4位数÷2位数,4位数÷3位数"},
                {"加减混合运算", "01", "10以内,20以内,50以内,100以内,1000以内"}};
        for (String[] sheet : sheets) {
            List<?> pages = openSheet("math", sheet[0]);
            // Sets the count to 40, so every range below expects 40 parsed problems whatever count
            // an earlier test left.
            select("count40Radio");
            String text = allText(pages.stream().map(p -> (Node) p).toList());
            assertTrue(text.contains(sheet[0]) && text.contains("姓名:") && text.contains("第1页"), sheet[0]);
            ComboBox<String> range = byId("rangeCombo");
            assertEquals(List.of(sheet[2].split(",")), fx(() -> List.copyOf(range.getItems())));
            for (String label : sheet[2].split(",")) {
                // Selecting a label changes the range; expressions then reads the pages shown
                // after this selection.
                fx(() -> range.getSelectionModel().select(label));
                List<int[]> exprs = expressions();
                assertEquals(40, exprs.size(), sheet[0] + " " + label);
                for (int[] e : exprs) {
                    // ('0' + e[1]) turns the operator index into a digit. A "-" (index 1) on the
                    // mixed sheet finds '1' in "01", while on a sheet whose digits are "2" it
                    // fails.
                    assertTrue(sheet[1].indexOf((char) ('0' + e[1])) >= 0, sheet[0]);
                }
            }
        }
    }

    @Test
    void modeAnswersCountColumnsNumbersBoxesAndHeaderChangeThePages() {
        openSheet("math", "加法练习题");
        select("modeCalcRadio");
        select("count40Radio");
        assertEquals(40, expressions().size());
        select("count60Radio");
        assertEquals(60, expressions().size());
        select("count30Radio");
        assertEquals(30, expressions().size());

        select("col3Radio");
        // The first GridPane on page one is taken as the problem grid; its column count follows
        // the column radio.
        assertEquals(3, fx(() -> find(pages().get(0), GridPane.class, g -> true).get(0).getColumnCount()));
        select("col5Radio");
        assertEquals(5, fx(() -> find(pages().get(0), GridPane.class, g -> true).get(0).getColumnCount()));

        // The starting state of the toggle is unknown, so the check is relative: after the flip,
        // the "1. " prefix appears exactly when the toggle ends up selected.
        ToggleButton numbers = byId("questionNoToggle");
        boolean numbered = fx(numbers::isSelected);
        fx(numbers::fire);
        assertEquals(!numbered, allText(pages()).contains("1. "));

        ComboBox<String> boxes = byId("answerBoxStyleCombo");
        fx(() -> boxes.getSelectionModel().select("括号"));
        assertTrue(allText(pages()).contains("(  )"));
        fx(() -> boxes.getSelectionModel().select("方格"));
        assertFalse(allText(pages()).contains("(  )"));
        // count30Radio is still selected, so with 方格 each of the 30 problems on page one has one
        // box, counted as a region with a non-empty border and a minimum width of 24.
        assertEquals(30, fx(() -> find(pages().get(0), Region.class, r -> r.getBorder() != null && r.getBorder() != Border.EMPTY && r.getMinWidth() == 24).size()));
        // Passes through 无 and leaves 下划线 selected for the answer checks below.
        fx(() -> boxes.getSelectionModel().select("无"));
        fx(() -> boxes.getSelectionModel().select("下划线"));

        ToggleButton answers = byId("showAnswerToggle");
        // The answer toggle's state may carry over from earlier tests, so it is switched off first
        // to start hidden.
        if (fx(answers::isSelected)) {
            fx(answers::fire);
        }
        // The sheet is 加法练习题, so first[0] + first[2] is the first problem's answer; for "23+45",
        // the text "68" must not be in the first cell while answers are hidden.
        int[] first = expressions().get(0);
        List<String> cell = fx(() -> texts(find(pages().get(0), GridPane.class, g -> true).get(0).getChildren().get(0)));
        assertFalse(cell.contains(String.valueOf(first[0] + first[2])));
        fx(answers::fire);
        assertEquals("显示", fx(answers::getText));
        int[] shown = expressions().get(0);
        assertTrue(fx(() -> texts(find(pages().get(0), GridPane.class, g -> true).get(0).getChildren().get(0))).contains(String.valueOf(shown[0] + shown[2])));
        fx(answers::fire);

        select("modeBlankRadio");
        // In 填空 mode each token keeps a blank in place of one operand, so EXPR, which needs both
        // operands, matches none. The regex then checks that at least one "+" still stands next to
        // a digit.
        assertTrue(expressions().isEmpty(), "填空 leaves one operand blank");
        assertTrue(allText(pages()).matches("(?s).*(\\d+\\+|\\+\\d+).*"));
        select("modeCalcRadio");

        // For each header field, firing its button must add or remove the label opposite to its
        // former state; the second fire restores the header for later checks.
        for (String[] field : new String[][]{{"showClassBtn", "班级:"}, {"showNameBtn", "姓名:"}, {"showStudentIdBtn", "学号:"}, {"showDateBtn", "日期:"}, {"showScoreBtn", "得分:"}}) {
            ToggleButton b = byId(field[0]);
            boolean on = fx(b::isSelected);
            fx(b::fire);
            assertEquals(!on, allText(pages()).contains(field[1]), field[0]);
            fx(b::fire);
        }

        openSheet("math", "乘法练习题");
        ComboBox<String> range = byId("rangeCombo");
        // 2位数×3位数 gives the widest products, so it is the hardest case for fitting answers in both
        // column counts and all four box styles.
        fx(() -> range.getSelectionModel().select("2位数×3位数"));
        ToggleButton showAnswers = byId("showAnswerToggle");
        fx(showAnswers::fire);
        ComboBox<String> styles = byId("answerBoxStyleCombo");
        for (String columns : List.of("col3Radio", "col5Radio")) {
            select(columns);
            for (String style : List.of("无", "括号", "方格", "下划线")) {
                fx(() -> styles.getSelectionModel().select(style));
                assertAnswersShownInFull(columns + " " + style);
            }
        }
        fx(showAnswers::fire);
    }

    /** Each answer on the first page shows its whole product, after its "=" and before the next problem. */
    private static void assertAnswersShownInFull(String style) {
        // applyCss and layout run first so that widths and bounds reflect the current settings,
        // not stale layout. Each grid child is an HBox in which the expression label comes just
        // before the "=" label and the answer's node just after it.
        fx(() -> {
            stage().getScene().getRoot().applyCss();
            stage().getScene().getRoot().layout();
            GridPane grid = find(pages().get(0), GridPane.class, g -> true).get(0);
            for (int i = 0; i < grid.getChildren().size(); i++) {
                HBox box = (HBox) grid.getChildren().get(i);
                int at = box.getChildren().indexOf(find(box, Label.class, l -> "=".equals(l.getText())).get(0));
                Matcher m = EXPR.matcher(((Label) box.getChildren().get(at - 1)).getText());
                assertTrue(m.matches());
                Label answer = find(box.getChildren().get(at + 1), Label.class, l -> true).get(0);
                // The answer text must contain the full product of the two parsed operands, e.g.
                // "1872" for "24×78".
                assertTrue(answer.getText().contains(String.valueOf(Integer.parseInt(m.group(1)) * Integer.parseInt(m.group(3)))), style);
                Bounds b = box.sceneToLocal(answer.localToScene(answer.getLayoutBounds()));
                // The answer may be narrower than its preferred width only by 0.5 px of rounding;
                // anything less is clipping.
                assertTrue(answer.getWidth() >= answer.prefWidth(-1) - 0.5, style + " clips " + answer.getText());
                // The answer's left edge, mapped into the cell's coordinates, must lie right of
                // the "=" label's right edge.
                assertTrue(b.getMinX() >= box.getChildren().get(at).getBoundsInParent().getMaxX(), style + " covers = with " + answer.getText());
                // The overlap check runs only when the next child is in a column above 0; a next
                // child in column 0 is skipped.
                if (i + 1 < grid.getChildren().size() && GridPane.getColumnIndex(grid.getChildren().get(i + 1)) > 0) {
                    Node next = find(grid.getChildren().get(i + 1), Label.class, l -> true).get(0);
                    double end = grid.sceneToLocal(answer.localToScene(answer.getLayoutBounds())).getMaxX();
                    assertTrue(end <= grid.sceneToLocal(next.localToScene(next.getLayoutBounds())).getMinX(), style + " runs into the next problem");
                }
            }
            // Returning null makes the lambda a Callable, so fx waits for the checks and rethrows
            // their failures.
            return null;
        });
    }

    @Test
    void refreshGivesNewProblemsAndSettingsCarryToAnotherMathSheet() {
        openSheet("math", "加法练习题");
        select("count30Radio");
        select("col3Radio");
        // Only the operand pairs are compared, since every problem on this sheet is an addition.
        List<int[]> before = expressions();
        fx(() -> ((Button) byId("refreshBtn")).fire());
        List<int[]> after = expressions();
        assertEquals(30, after.size());
        assertNotEquals(before.stream().map(a -> a[0] + "," + a[2]).toList(), after.stream().map(a -> a[0] + "," + a[2]).toList());

        // Opening another math sheet must keep the 30-problem count and 3 columns set above.
        openSheet("math", "减法练习题");
        assertTrue(fx(() -> ((ToggleButton) byId("count30Radio")).isSelected()));
        assertEquals(30, expressions().size());
        assertEquals(3, fx(() -> find(pages().get(0), GridPane.class, g -> true).get(0).getColumnCount()));
    }

    @Test
    void multiplicationTableRedrawsForBorderBackgroundAndColour() {
        openSheet("math", "九九乘法表");
        TitledPane basic = byId("jiujiu-pane");
        assertEquals("基础", fx(basic::getText));
        assertTrue(allText(pages()).contains("9×9=81"));
        // Combo 0 sets the cell border style and combo 1 the background pattern, by their order in
        // the 基础 pane.
        List<ComboBox> combos = fx(() -> find(basic, ComboBox.class, c -> true));
        fx(() -> combos.get(0).getSelectionModel().select("虚线"));
        assertEquals(BorderStrokeStyle.DASHED, fx(() -> tableCell("1×1=1").getBorder().getStrokes().get(0).getTopStyle()));
        fx(() -> combos.get(0).getSelectionModel().select("点线"));
        assertEquals(BorderStrokeStyle.DOTTED, fx(() -> tableCell("1×1=1").getBorder().getStrokes().get(0).getTopStyle()));

        fx(() -> combos.get(1).getSelectionModel().select("棋盘交错"));
        List<ToggleButton> swatches = fx(() -> find(basic, ToggleButton.class, t -> t.getStyleClass().contains("cfg-color-swatch")));
        // Fill colours are compared through Color.toString. Under 棋盘交错, 1×1 takes the chosen
        // swatch while its neighbour 1×2 stays white, and with 无 even 1×1 turns white.
        fx(() -> swatches.get(1).fire());
        String blue = fx(() -> tableCell("1×1=1").getBackground().getFills().get(0).getFill().toString());
        String other = fx(() -> tableCell("1×2=2").getBackground().getFills().get(0).getFill().toString());
        assertEquals("0xd7e9f7ff", blue);
        assertEquals("0xffffffff", other);
        fx(() -> swatches.get(3).fire());
        assertEquals("0xe6e6e6ff", fx(() -> tableCell("1×1=1").getBackground().getFills().get(0).getFill().toString()));
        fx(() -> combos.get(1).getSelectionModel().select("无"));
        assertEquals("0xffffffff", fx(() -> tableCell("1×1=1").getBackground().getFills().get(0).getFill().toString()));
    }

    /**
     * Matches the StackPane whose single child carries exactly the given text, i.e. one table
     * cell.
     */
    private static StackPane tableCell(String text) {
        return find(pages().get(0), StackPane.class, s -> s.getChildren().size() == 1 && texts(s).equals(List.of(text))).get(0);
    }

    @Test
    void printAndExportStopAtTheLicenceCheck() {
        openSheet("math", "乘法练习题");
        assertStopsAtLicenceCheck(() -> ((Button) byId("printBtn")).fire());
        MenuButton export = byId("exportMenu");
        // The items are copied on the FX thread; each export item is then checked against the
        // licence dialog in turn.
        for (MenuItem item : fx(() -> List.copyOf(export.getItems()))) {
            assertStopsAtLicenceCheck(item::fire);
        }
    }

    @Test
    void generatorKeepsEachOperationInRange() {
        // The fixed seed makes the 200 problems per operation and range the same on every run.
        ExerciseGenerator generator = new ExerciseGenerator(new Random(7));
        for (ExerciseRange range : ExerciseRange.values()) {
            for (Operation op : Operation.values()) {
                // For division, b[0] and b[1] bound the quotient; for the other operations, both
                // operands must lie between min(b[0], b[2]) and max(b[1], b[3]).
                int[] b = ExerciseRange.boundsFor(op, range);
                for (ExerciseProblem p : generator.generate(op, range.label(), 200)) {
                    switch (p.operator()) {
                        case "+" -> assertEquals(p.a() + p.b(), p.result());
                        case "-" -> assertTrue(p.result() == p.a() - p.b() && p.result() >= 0, "never negative");
                        case "×" -> assertEquals(p.a() * p.b(), p.result());
                        // Division must be exact (a = b × result), with a divisor of at least 2
                        // and a quotient within its bounds.
                        case "÷" -> assertTrue(p.a() == p.b() * p.result() && p.b() >= 2 && p.result() >= b[0] && p.result() <= b[1], "exact");
                        default -> throw new AssertionError(p.operator());
                    }
                    if (!"÷".equals(p.operator())) {
                        int lo = Math.min(b[0], b[2]);
                        int hi = Math.max(b[1], b[3]);
                        assertTrue(p.a() >= lo && p.a() <= hi && p.b() >= lo && p.b() <= hi, op + " " + range);
                    }
                }
            }
        }
    }
}
