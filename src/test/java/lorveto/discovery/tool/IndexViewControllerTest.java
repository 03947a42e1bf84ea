/*
 * Tests the FXML view end to end. loadIndex starts the toolkit and loads index.fxml once, keeping
 * its namespace so that tests can reach nodes by fx:id. onFx runs a step on the JavaFX thread and
 * blocks the test thread until the step finishes, which keeps every read and change of the
 * controls on that thread. The tests share one loaded view and the static row list, so each test
 * sets up what it checks.
 */
package lorveto.discovery.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Loads index.fxml the way Main does. Needs a display, such as xvfb-run's.
 */
class IndexViewControllerTest
{
    private static Map<String, Object> namespace;

    /**
     * get wraps any exception from the step in an ExecutionException, so a failing step fails the
     * test instead of leaving it waiting.
     */
    static <T> T onFx(Callable<T> action) throws Exception
    {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        });
        // Blocks the calling thread, so onFx must never be called from the JavaFX thread itself,
        // where it would wait forever.
        return result.get();
    }

    @BeforeAll
    static void loadIndex() throws Exception
    {
        Platform.startup(() -> {});
        // The About window is the only one shown, and closing it must not end the toolkit.
        Platform.setImplicitExit(false);
        namespace = onFx(() -> {
            FXMLLoader loader = new FXMLLoader(IndexViewControllerTest.class.getClassLoader().getResource("index.fxml"));
            loader.load();
            // The namespace maps each fx:id in index.fxml to its object, for example
            // "tablePackets" to the TableView.
            return loader.getNamespace();
        });
    }

    static List<String> shownMacs()
    {
        TableView<?> table = (TableView<?>) namespace.get("tablePackets");
        // The cast to Packet holds because the table's items are Packets. The list follows the
        // table's order, after any filter is applied.
        return table.getItems().stream().map(p -> ((Packet) p).getMac()).collect(Collectors.toList());
    }

    static List<Window> aboutWindows()
    {
        // Window.getWindows lists only the windows that are showing, and only stages titled
        // "About" are counted.
        return Window.getWindows().stream().filter(w -> "About".equals(((Stage) w).getTitle())).collect(Collectors.toList());
    }

    @Test
    void checkItemSwitchesBetweenLorvetoAndOtherDevices() throws Exception
    {
        // The expected results show that the default view lists the first and third rows, and that
        // the checked menu item lists only the second.
        IndexViewController.getPacketsList().setAll(new Packet("a", "", "", "", "00:04:56:00:00:01"),
                new Packet("b", "", "", "", "11:22:33:00:00:02"), new Packet("c", "", "", "", "0A:00:3E:00:00:03"));

        assertEquals(List.of("00:04:56:00:00:01", "0A:00:3E:00:00:03"), onFx(IndexViewControllerTest::shownMacs));
        // Selecting the item changes the shown rows at once, with no further event needed.
        onFx(() -> { ((CheckMenuItem) namespace.get("checkMenuItem")).setSelected(true); return null; });
        assertEquals(List.of("11:22:33:00:00:02"), onFx(IndexViewControllerTest::shownMacs));
    }

    @Test
    void aboutKeepsOneWindowUntilItIsClosed() throws Exception
    {
        MenuItem about = (MenuItem) namespace.get("aboutMenuItem");
        // Firing twice in one step checks that a second click reuses the open window instead of
        // opening another.
        onFx(() -> { about.fire(); about.fire(); return null; });
        List<Window> first = onFx(IndexViewControllerTest::aboutWindows);
        assertEquals(1, first.size());

        // As the window manager's close button does: a close request, then the window hides.
        onFx(() -> { first.get(0).fireEvent(new WindowEvent(first.get(0), WindowEvent.WINDOW_CLOSE_REQUEST)); return null; });
        onFx(() -> { about.fire(); return null; });
        List<Window> second = onFx(IndexViewControllerTest::aboutWindows);
        assertEquals(1, second.size());
        // A different object shows that the closed window was dropped and a new one was built.
        assertNotSame(first.get(0), second.get(0));
    }

    @Test
    void documentationHandsTheAddressToTheBrowser() throws Exception
    {
        // pom.xml points BROWSER, which xdg-open calls, at src/test/browser.sh, which writes here.
        Path record = Path.of("target/browser-url");
        Files.deleteIfExists(record);
        onFx(() -> { ((MenuItem) namespace.get("documentationMenuItem")).fire(); return null; });

        // Polls up to 50 times at 100 ms, about five seconds, because the browser process writes
        // the file on its own schedule.
        for (int i = 0; i < 50 && !Files.exists(record); i++) Thread.sleep(100);
        // trim drops any trailing newline that the script writes.
        assertEquals("http://www.vendor-docs.example/", Files.readString(record).trim());
    }
}
