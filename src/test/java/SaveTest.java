/*
 * Drives the game through the Host harness to check that saves reach the record stores and can be
 * read back. Each test starts with install, which zeroes the in-memory slot summaries and opens
 * the main menu, and then starts play. The tests then change the static fields of GameState,
 * GameData and SmsShop directly. They clear those fields before reading back, so any value that
 * returns must have come from a store. One test also makes the store folder unwritable and
 * restores it afterwards.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Saving to the record stores xss_l1/xss_l2/xss_llv and continuing from them. */
@RunWith(Host.Runner.class)
public class SaveTest {
    /**
     * Raw key codes passed straight to Host.press: F1 opens the in-game menu, and F2 declines the
     * overwrite prompt.
     */
    private static final int F1 = -6, F2 = -7;

    private static void fire() throws Exception {
        Host.press(Host.key(Canvas.FIRE));
    }

    /** A fresh install: no record stores, no slot summaries; then the main menu. */
    private static void install() throws Exception {
        Host.start();
        // Two slots of seven bytes each, all zero, so no slot has a summary.
        GameData.saveSlots = new byte[2][7];
        toMainMenu();
    }

    private static void toMainMenu() throws Exception {
        Host.canvas.setScene(MainMenu.getInstance());
        Host.step();
    }

    /** In-game menu, System, Save, then fire on the slot the cursor is on. */
    static void saveFromMenu() throws Exception {
        Host.press(F1);
        // The comparison is against a boxed Byte, so it only matches when the reflected menuIndex
        // field holds a byte equal to 4.
        while (!Host.get(MenuScreen.getInstance(), "menuIndex").equals((byte) 4)) {
            Host.press(Host.key(Canvas.LEFT));
        }
        fire();
        fire();
        fire();
    }

    @Test
    public void saveOverwriteAndContinue() throws Exception {
        install();
        Host.play();
        GameState.gold = 4321;
        GameData.chestOpened[1] = true;
        GameState.actors[GameState.currentIndex].setPosition(180, 150);
        saveFromMenu();
        assertEquals("存档成功!", Host.dialog());
        assertArrayEquals(new byte[]{2, 0, 1, 1, 1, 0, 0}, GameData.saveSlots[0]);
        // Dismisses the success dialog, which leaves the cursor on the slot that was just filled.
        fire();

        fire(); // the slot is taken now: ask before overwriting; F2 keeps the old save
        assertEquals("是否覆盖存档？", Host.dialog());
        GameState.gold = 99;
        // Declining must leave the store untouched, so reloading xss_l1 gives back 4321 and not
        // 99.
        Host.press(F2);
        GameData.getInstance().loadData("xss_l1");
        assertEquals(4321, GameState.gold);
        GameState.gold = 5555;
        // One fire reopens the prompt on the taken slot and the next confirms, so gold 5555 is
        // written.
        fire();
        fire();
        assertEquals("存档成功!", Host.dialog());
        fire();

        GameData.saveSlots = new byte[2][7]; // as after a restart: nothing in memory
        GameState.gold = 0;
        GameData.chestOpened[1] = false;
        toMainMenu();
        // With nothing in memory, the main menu still lands on index 1, the entry whose fire below
        // fills saveSlots[0] from the stores.
        assertEquals((byte) 1, Host.get(MainMenu.getInstance(), "selectedIndex"));
        fire();
        assertArrayEquals(new byte[]{2, 0, 1, 1, 1, 0, 0}, GameData.saveSlots[0]);
        Host.press(Host.key(Canvas.RIGHT));
        fire(); // the empty slot 2 does nothing
        // The scene must stay the main menu after fire on slot 2, which has no summary.
        assertSame(MainMenu.getInstance(), Host.get(Host.canvas, "scene"));
        Host.press(Host.key(Canvas.LEFT));
        Host.play();
        assertEquals(5555, GameState.gold);
        assertTrue(GameData.chestOpened[1]);
        assertEquals(1, GameData.currentStage);
        assertEquals(180, GameState.actors[GameState.currentIndex].posX);
        assertEquals(150, GameState.actors[GameState.currentIndex].posY);
        assertArrayEquals(new byte[]{0, 1}, GameState.party);
    }

    @Test
    public void roundTripRestoresEveryValue() throws Exception {
        install();
        Host.play();
        GameState.levels[1] = 7;
        GameState.exp[1] = 1234;
        GameState.hp[0] = 55;
        GameState.mp[1] = 44;
        GameState.energy[0] = 33;
        GameState.getInstance().addItem(6, 1, 9);
        GameState.getInstance().equipItem(1, 2, 0);
        GameData.flags[300] = 12;
        GameData.sceneUnlocked = new boolean[]{true, false, true};
        GameData.sceneMode = 3;
        GameState.actors[GameState.currentIndex].setDirection(2);
        byte[] flags = GameData.flags.clone();
        short[][][] bag = GameState.activeItems;
        // The snapshots are taken before the save, because createNew and resetGameData below
        // overwrite the live values.
        int[] stats = GameState.getInstance().computeStats(1).clone();
        // save reports success as a boolean; the same call on xss_l1 returns false once the folder
        // is replaced by a file.
        assertTrue(GameData.getInstance().save("xss_l2"));

        GameState.createNew();
        GameData.resetGameData();
        GameData.getInstance().loadData("xss_l2");
        assertEquals(7, GameState.levels[1]);
        assertEquals(1234, GameState.exp[1]);
        assertEquals(55, GameState.hp[0]);
        assertEquals(44, GameState.mp[1]);
        assertEquals(33, GameState.energy[0]);
        assertArrayEquals(flags, GameData.flags);
        assertArrayEquals(new boolean[]{true, false, true}, GameData.sceneUnlocked);
        assertEquals(3, GameData.sceneMode);
        assertEquals(2, GameData.getInstance().playerDir);
        for (int c = 0; c < 7; c++) {
            for (int r = 0; r < bag[c].length; r++) {
                assertArrayEquals(bag[c][r], GameState.activeItems[c][r]);
            }
        }
        assertArrayEquals(stats, GameState.getInstance().computeStats(1));
        File stores = Host.Runner.rms; // a store that cannot be written: its folder is a file
        for (File store : stores.listFiles()) {
            store.delete();
        }
        assertTrue(stores.delete() && stores.createNewFile());
        assertFalse(GameData.getInstance().save("xss_l1"));
        // Puts the folder back so that later tests can write their stores.
        assertTrue(stores.delete() && stores.mkdir());
    }

    @Test
    public void purchasesAndSlotsOutliveGameOver() throws Exception {
        install();
        Host.play();
        saveFromMenu();
        SmsShop.sendCounts[4] = -100; // bought the mount: the SMS shop saves at once
        GameData.save();
        GameData.flush();
        // saveProgress runs after the reset, and the purchase and the slot summary must survive
        // it.
        GameData.resetGameData(); // what the game-over path does before the main menu
        GameData.getInstance().saveProgress();
        // Clearing memory before opening the main menu means the asserted values can only come
        // from the stores.
        SmsShop.sendCounts = new byte[16];
        GameData.saveSlots = new byte[2][7];
        toMainMenu();
        assertEquals(-100, SmsShop.sendCounts[4]);
        assertEquals(2, GameData.saveSlots[0][0]);
    }
}
