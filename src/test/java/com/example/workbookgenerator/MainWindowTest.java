/*
 * Checks the main window's own chrome: the selection screen each nav item loads, the hover
 * dropdown of the Chinese item, the maximize, restore and minimize buttons, dragging the title bar
 * and resizing from the edges down to a minimum size. Mouse input is built with mouseAt and fired
 * straight at nodes. Because the stage reaches requested bounds asynchronously, every bounds check
 * goes through awaitSteady, and awaitBounds compares X, width and height to within one pixel but
 * not Y.
 */
package com.example.workbookgenerator;

import static com.example.workbookgenerator.ProgramTestSupport.click;
import static com.example.workbookgenerator.ProgramTestSupport.find;
import static com.example.workbookgenerator.ProgramTestSupport.fx;
import static com.example.workbookgenerator.ProgramTestSupport.mainContent;
import static com.example.workbookgenerator.ProgramTestSupport.mouseAt;
import static com.example.workbookgenerator.ProgramTestSupport.stage;
import static com.example.workbookgenerator.ProgramTestSupport.texts;
import static com.example.workbookgenerator.ProgramTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import javafx.event.Event;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Screen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MainWindowTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramTestSupport.startProgram();
    }

    private static List<String> cardNames() {
        return fx(() -> {
            FlowPane flow = find(mainContent(), FlowPane.class, f -> true).get(0);
            // Each card's last text is taken as its name.
            return flow.getChildren().stream().map(c -> texts(c).get(texts(c).size() - 1)).toList();
        });
    }

    private static StackPane navItem(String title) {
        // Finds the nav bar by style class and returns the item whose texts include the title;
        // orElseThrow fails when none does.
        HBox nav = fx(() -> (HBox) stage().getScene().lookup(".workbook-nav-bar"));
        return fx(() -> (StackPane) nav.getChildren().stream().filter(n -> texts(n).contains(title)).findFirst().orElseThrow());
    }

    @Test
    void startsToTheMathSelectionWithStatusBar() {
        fx(() -> ProgramTestSupport.mainView().loadTemplateSelectionView("math"));
        assertEquals(List.of("加法练习题", "减法练习题", "乘法练习题", "除法练习题", "加减混合运算", "九九乘法表"), cardNames());
        List<String> all = fx(() -> texts(stage().getScene().getRoot()));
        // The version text matches UpdateService.CURRENT_VERSION, so changing one means changing
        // this expectation too.
        assertTrue(all.containsAll(List.of("数学字帖", "汉字字帖", "英语字帖", "空白字帖", "官网", "在线客服", "版本号: V1.0.3", "数学算式", "一贴搞定")));
        assertTrue(fx(() -> navItem("数学字帖").getStyleClass().contains("nav-selected")));
    }

    @Test
    void navSwitchesTheSelectionScreenAndHoverShowsDropdown() {
        click(navItem("英语字帖"));
        assertEquals(List.of("英语字母字帖", "英语单词字帖", "英语文章字帖", "音标临摹字帖"), cardNames());
        assertTrue(fx(() -> texts(mainContent())).containsAll(List.of("写好字母", "拼好单词")));
        assertTrue(fx(() -> navItem("英语字帖").getStyleClass().contains("nav-selected")));
        assertFalse(fx(() -> navItem("数学字帖").getStyleClass().contains("nav-selected")));

        click(navItem("空白字帖"));
        // The blank type lists six papers.
        assertEquals(6, cardNames().size());

        StackPane chinese = navItem("汉字字帖");
        // A synthetic MOUSE_ENTERED is enough to open the dropdown, which is awaited as a window
        // holding the sheet names.
        fx(() -> Event.fireEvent(chinese, mouseAt(MouseEvent.MOUSE_ENTERED, 0, 0, 0, 0, 0)));
        ProgramTestSupport.awaitWindowWithText("汉字描红拼音笔顺字帖");
        assertTrue(fx(() -> chinese.getStyleClass().contains("nav-hover")));
        Label item = ProgramTestSupport.labeled(ProgramTestSupport.windowWithText("汉字描红字帖").orElseThrow().getScene().getRoot(), Label.class, "汉字描红字帖");
        // Picking an entry opens that sheet's pages and marks the Chinese item selected.
        click(item);
        assertFalse(ProgramTestSupport.pages().isEmpty());
        assertTrue(fx(() -> chinese.getStyleClass().contains("nav-selected")));
    }

    /**
     * The stage follows the window system asynchronously: a move and a resize may come back as
     * separate events after the stage already shows the requested bounds. So a condition on the
     * bounds is awaited until it still holds half a second later.
     */
    private static void awaitSteady(BooleanSupplier there) {
        do {
            waitUntil(there);
            ProgramTestSupport.pause(500);
        } while (!fx(there::getAsBoolean));
    }

    private static void awaitBounds(double x, double width, double height) {
        awaitSteady(() -> Math.abs(stage().getX() - x) < 1 && Math.abs(stage().getWidth() - width) < 1 && Math.abs(stage().getHeight() - height) < 1);
    }

    @Test
    void windowButtonsMaximizeRestoreMinimize() {
        Button max = fx(() -> (Button) stage().getScene().lookup("#maximizeBtn"));
        fx(() -> {
            // Starts from known bounds smaller than the screen, so maximize and restore each have
            // a visible effect.
            stage().setX(60);
            stage().setWidth(1240);
            stage().setHeight(760);
        });
        awaitBounds(60, 1240, 760);
        fx(max::fire);
        Rectangle2D screen = fx(() -> Screen.getPrimary().getVisualBounds());
        // Maximized means filling the primary screen's visual bounds, not the full screen.
        awaitBounds(screen.getMinX(), screen.getWidth(), screen.getHeight());
        assertTrue(fx(() -> stage().getScene().getRoot().getStyleClass().contains("maximized")));

        Node titleBar = fx(() -> stage().getScene().lookup(".title-bar"));
        // A double click on the title bar toggles the same state as the button, returning to the
        // 60, 1240, 760 bounds.
        click(titleBar, 2);
        awaitBounds(60, 1240, 760);
        assertFalse(fx(() -> stage().getScene().getRoot().getStyleClass().contains("maximized")));
        click(titleBar, 2);
        awaitBounds(screen.getMinX(), screen.getWidth(), screen.getHeight());
        fx(max::fire);
        awaitBounds(60, 1240, 760);

        fx(() -> ((Button) stage().getScene().lookup("#minimizeBtn")).fire());
        assertTrue(fx(() -> stage().isIconified()));
        // De-iconifies again so later tests find a visible window.
        fx(() -> stage().setIconified(false));
    }

    @Test
    void titleBarDragMovesAndEdgeDragResizesDownToTheMinimum() {
        fx(() -> {
            stage().setX(50);
            stage().setY(40);
            stage().setWidth(1300);
            stage().setHeight(800);
        });
        awaitBounds(50, 1300, 800);
        Node titleBar = fx(() -> stage().getScene().lookup(".title-bar"));
        fx(() -> {
            // The drag moves 30 right and 25 down in both coordinate pairs, so the stage must go
            // from (50, 40) to exactly (80, 65).
            Event.fireEvent(titleBar, mouseAt(MouseEvent.MOUSE_PRESSED, 400, 20, 450, 60, 1));
            Event.fireEvent(titleBar, mouseAt(MouseEvent.MOUSE_DRAGGED, 430, 45, 480, 85, 1));
        });
        awaitSteady(() -> stage().getX() == 80 && stage().getY() == 65);

        Node root = fx(() -> stage().getScene().getRoot());
        double w = fx(() -> stage().getWidth());
        double h = fx(() -> stage().getHeight());
        fx(() -> {
            // A move to the point near the right edge comes before the press, as a pointer would,
            // and dragging 50 pixels right grows the width from 1300 to 1350 while X stays 80.
            Event.fireEvent(root, mouseAt(MouseEvent.MOUSE_MOVED, w - 2, h / 2, 80 + w - 2, 400, 0));
            Event.fireEvent(root, mouseAt(MouseEvent.MOUSE_PRESSED, w - 2, h / 2, 80 + w - 2, 400, 1));
            Event.fireEvent(root, mouseAt(MouseEvent.MOUSE_DRAGGED, w + 48, h / 2, 80 + w + 48, 400, 1));
        });
        awaitBounds(80, 1350, 800);
        // Continuing the same drag to 200 would ask for a width of 1300 + (200 - 1298) = 202, but
        // the window stops at 1240.
        fx(() -> Event.fireEvent(root, mouseAt(MouseEvent.MOUSE_DRAGGED, 200, h / 2, 280, 400, 1)));
        awaitBounds(80, 1240, 800);
        fx(() -> Event.fireEvent(root, mouseAt(MouseEvent.MOUSE_RELEASED, 200, h / 2, 280, 400, 1)));

        fx(() -> {
            // A bottom-edge drag from 798 up to 100 would ask for a height of 800 + (100 - 798) =
            // 102; the window stops at 720 and keeps width 1240.
            Event.fireEvent(root, mouseAt(MouseEvent.MOUSE_MOVED, 600, h - 2, 680, 65 + h - 2, 0));
            Event.fireEvent(root, mouseAt(MouseEvent.MOUSE_PRESSED, 600, h - 2, 680, 65 + h - 2, 1));
            Event.fireEvent(root, mouseAt(MouseEvent.MOUSE_DRAGGED, 600, 100, 680, 165, 1));
            Event.fireEvent(root, mouseAt(MouseEvent.MOUSE_RELEASED, 600, 100, 680, 165, 1));
        });
        awaitBounds(80, 1240, 720);
    }
}
