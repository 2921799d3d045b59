/*
 * Drives the main menu through Host, one key per frame, and reads its private fields by
 * reflection. The constructor opens a newly set menu and caches the entry id table. open() walks
 * the cursor down to an entry by id and fires it. Each test then checks the cursor, the open
 * state, the volume, the help or credits scroll index, the canvas running flag, the URLs handed to
 * platformRequest, or that Continue stays on the menu when there is no save.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The main menu and its entries, on a fresh install (no record stores). */
@RunWith(Host.Runner.class)
public class MainMenuTest {
    private static final int F2 = -7;
    private final MainMenu menu = MainMenu.getInstance();
    /**
     * Maps a list position to an entry id; state() reports ids, so positions are always looked up
     * through this table rather than taken as ids.
     */
    private final byte[] ids;

    public MainMenuTest() throws Exception { // each test starts on a newly opened main menu
        Host.start();
        Host.canvas.setScene(menu);
        Host.step();
        ids = (byte[]) Host.get(MainMenu.class, "entryIds");
    }

    private int state() throws Exception {
        return (Byte) Host.get(menu, "state"); // the open entry's id, 0 for the list
    }

    private int selected() throws Exception {
        return (Byte) Host.get(menu, "selectedIndex");
    }

    private void press(int gameAction, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Host.press(Host.key(gameAction));
        }
    }

    /** Moves down to the entry with this id and opens it. */
    private void open(int id) throws Exception {
        // Bounded by the entry count: DOWN wraps round, so without the bound a missing id would
        // cycle forever.
        for (int i = 0; ids[selected()] != id; i++) {
            assertTrue("no entry " + id, i < ids.length);
            press(Canvas.DOWN, 1);
        }
        press(Canvas.FIRE, 1);
        assertEquals(id, state());
    }

    @Test
    public void upAndDownMoveRoundTheEntriesAndFireOpensOne() throws Exception {
        // UP from the first entry wraps to the last; then two DOWNs go last, 0, 1.
        press(Canvas.UP, 1);
        assertEquals(ids.length - 1, selected());
        press(Canvas.DOWN, 2);
        assertEquals(1, selected());
        press(Canvas.FIRE, 1);
        assertEquals(ids[1], state());
    }

    @Test
    public void settingsLeftAndRightSetTheVolume() throws Exception {
        open(3);
        // Nine presses overshoot, so reading 8 shows RIGHT stops at the top of the range.
        press(Canvas.RIGHT, 9);
        assertEquals(8, MusicPlayer.volume);
        press(Canvas.LEFT, 1);
        assertEquals(7, MusicPlayer.volume);
        // From 7, eight LEFTs reach 0 with presses to spare, so 0 is the floor.
        press(Canvas.LEFT, 8);
        assertEquals(0, MusicPlayer.volume);
        Host.press(F2);
        assertEquals(0, state());
    }

    @Test
    public void helpScrollsItsRows() throws Exception {
        open(4);
        // The index tops out at rows - 8, e.g. 20 rows stop at 12; a list of 8 rows or fewer never
        // scrolls, hence the max with 0.
        int rows = MenuScreen.helpLines.length, last = Math.max(0, rows - 8); // 8 rows show at a time
        press(Canvas.DOWN, rows);
        assertEquals(last, MenuScreen.listIndex);
        press(Canvas.UP, 1);
        assertEquals(Math.max(0, last - 1), MenuScreen.listIndex);
        press(Canvas.UP, rows);
        assertEquals(0, MenuScreen.listIndex);
    }

    @Test
    public void aboutScrollsTheCredits() throws Exception {
        open(5);
        int last = MainMenu.creditsLines.length - 5; // 5 lines show at a time
        // Three presses beyond the last page show the index stops at the last full page of
        // credits.
        press(Canvas.DOWN, last + 3);
        assertEquals(last, MenuScreen.listIndex);
        press(Canvas.UP, 1);
        assertEquals(last - 1, MenuScreen.listIndex);
    }

    @Test
    public void exitAsksFirst() throws Exception {
        open(6);
        Host.press(F2);
        assertEquals(0, state());
        open(6);
        // F2 earlier only returned to the list; FIRE confirms the exit and clears the canvas
        // running flag.
        press(Canvas.FIRE, 1);
        assertFalse((Boolean) Host.get(Host.canvas, "running"));
    }

    @Test
    public void theLinkEntriesOpenTheConfiguredPages() throws Exception {
        open(7);
        Host.step();
        open(8);
        Host.step();
        assertEquals(0, state());
        // The runner records every platformRequest URL and clears the list when it loads this
        // class, so the order shows entry 7 asked for appVersion and entry 8 for appName.
        assertEquals(Arrays.asList(SmsShop.appVersion, SmsShop.appName), Host.Runner.urls);
    }

    @Test
    public void withoutSaveNewGameIsPreselectedAndContinueLoadsNothing() throws Exception {
        // A null list means no record store exists, as Host.start deleted the store files.
        assertNull(RecordStore.listRecordStores());
        assertEquals(0, selected());
        assertEquals(0, GameData.saveSlots[0][0] | GameData.saveSlots[1][0]);
        open(2);
        press(Canvas.FIRE, 1);
        // Firing inside Continue with empty slots leaves the main menu as the scene and entry 2
        // still open, so nothing was loaded.
        assertSame(menu, Host.step());
        assertEquals(2, state());
    }
}
