/*
 * Starts a new game, plays to the field, then drives the in-game menu one key per frame, checking
 * tabs, member status, equipping, items, quests, resting, help, quitting and the music. Helpers
 * read private fields through Host.get, and keys() sends negative soft-key codes as they are but
 * maps game actions to device codes. The music test swaps MusicPlayer's midiPlayer for a dynamic
 * proxy that records the level it is given, so the menu volume can be checked without a real MIDI
 * device.
 */
import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;

import java.lang.reflect.*;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The in-game menu (F1 on the field) and the music, on a new game's data. */
@RunWith(Host.Runner.class)
public class MenuTest {
    static final int F1 = -6, F2 = -7;

    /** New game from the main menu, then the opening scene up to the field. */
    static void newGame() throws Exception {
        Host.start();
        Host.canvas.setScene(MainMenu.getInstance());
        Host.step();
        Host.play(); // 新游戏
    }

    /** Presses keys, a frame each: game actions (Canvas.FIRE ...) or the soft keys F1, F2. */
    static void keys(int... keys) throws Exception {
        for (int k : keys) {
            // F1 and F2 are negative device codes sent unchanged; positive values are game actions
            // converted by the canvas.
            Host.press(k < 0 ? k : Host.key(k));
        }
    }

    /**
     * The fields read are boxed as different number types, such as Byte, so going through Number
     * works for each of them.
     */
    static int get(Object owner, String field) throws Exception { return ((Number) Host.get(owner, field)).intValue(); }

    static int menu(String field) throws Exception { return get(MenuScreen.getInstance(), field); }


    static int owned(int type, int index) {
        // Type 6 items sit in category 0, and every other type sits in the category of its own
        // number. Each row holds type, index and count, and the first matching row's count is
        // returned, or 0 when there is none.
        for (short[] row : GameState.activeItems[type == 6 ? 0 : type]) {
            if (row[0] == type && row[1] == index) return row[2];
        }
        return 0;
    }

    @Test
    public void tabsTurnWithLeftAndRightFireEntersF2GoesBack() throws Exception {
        newGame();
        keys(F1);
        assertEquals(2, Host.mode());
        for (int tab = 1; tab <= 5; tab++) {
            keys(RIGHT);
            // Five RIGHTs from tab 0 give 1, 2, 3, 4 and wrap to 0, so there are five tabs; the
            // LEFT that follows lands on tab 4, the system page.
            assertEquals(tab % 5, menu("menuIndex"));
        }
        keys(LEFT, FIRE);
        assertEquals(5, menu("mode")); // the system page
        keys(F2);
        assertEquals(0, menu("mode"));
        keys(F2);
        assertEquals(1, Host.mode());
    }

    @Test
    public void statusShowsEachMemberWithPortrait() throws Exception {
        newGame();
        keys(F1, FIRE);
        assertEquals(1, menu("mode"));
        assertEquals(2, GameState.party.length); // 一真 joined in the opening
        for (int i = 1; i <= 3; i++) {
            keys(RIGHT);
            // With two members, three RIGHTs give 1, 0, 1, and each change loads the portrait of
            // the member shown.
            assertEquals(i % 2, menu("memberIndex"));
            assertEquals(GameState.party[i % 2], get(MenuScreen.class, "lastPortraitId"));
            assertNotNull(MenuScreen.portrait);
        }
        keys(UP);
        assertEquals(0, menu("mode"));
    }

    @Test
    public void equipArmourRaisesDefenceButALevel20SwordIsRefused() throws Exception {
        newGame();
        int defence = GameState.stats[0][9];
        keys(F1, RIGHT, FIRE, FIRE); // 狄明奇's weapon slot: "unequip" and the sword of level 20
        // Holds -1 for the unequip entry and 1 for the sword's index.
        assertArrayEquals(new byte[] { -1, 1 }, (byte[]) Host.get(MenuScreen.getInstance(), "listItems"));
        keys(DOWN, RIGHT, FIRE); // the armour
        assertEquals("装备成功！", Host.dialog());
        // A binding is the equipped item's type and index; the armour moves from the bag to slot 1
        // and adds 5 to stats[0][9].
        assertArrayEquals(new byte[] { 2, 0 }, GameState.bindings[0][1]);
        assertEquals(defence + 5, GameState.stats[0][9]);
        assertEquals(0, owned(2, 0));
        keys(FIRE, UP, RIGHT, DOWN, FIRE);
        assertEquals("等级不足！", Host.dialog()); // level 1 < 20
        // After the refusal the weapon slot keeps sword 0, and sword 1 stays in the bag.
        assertArrayEquals(new byte[] { 1, 0 }, GameState.bindings[0][0]);
        assertEquals(1, owned(1, 1));
    }

    @Test
    public void usePotionBattleOnlyItemAndDiscard() throws Exception {
        newGame();
        GameState.addHp(0, -150); // 狄明奇 hurt
        int hp = GameState.hp[0];
        keys(F1, RIGHT, RIGHT, FIRE, RIGHT, FIRE, FIRE); // consumables, 金创药, 使用
        assertEquals(3, menu("subState")); // on whom?
        keys(FIRE);
        assertEquals("物品使用成功!", Host.dialog());
        assertEquals(hp + 100, GameState.hp[0]);
        // One 金创药 heals 100, and 2 remain, so the new game starts with 3.
        assertEquals(2, owned(6, 0));
        keys(FIRE, DOWN, DOWN, FIRE, FIRE); // 还魂丹, 使用
        assertEquals("仅限战斗中使用!", Host.dialog());
        keys(FIRE, DOWN, FIRE, FIRE); // 丢弃 1 of 1
        assertEquals("丢弃成功!", Host.dialog());
        // Discarding the only 还魂丹 empties its row.
        assertEquals(0, owned(6, 2));
    }

    @Test
    public void taskShowsTheActiveQuest() throws Exception {
        newGame();
        assertEquals(1, GameData.flags[1]); // given in the opening; quest 2 not yet
        keys(F1, LEFT, LEFT, FIRE);
        // Holds the numbers of active quests; only flags[1] is 1, so FIRE shows that quest's help
        // text.
        assertArrayEquals(new byte[] { 1 }, (byte[]) Host.get(MenuScreen.getInstance(), "listItems"));
        keys(FIRE);
        assertEquals(GameData.helpText[1], Host.dialog());
    }

    @Test
    public void restCostsGoldAndWithoutItOpensTheSmsShop() throws Exception {
        newGame();
        GameState.addHp(0, -100);
        GameState.consumeMp(1, -20);
        GameState.energy[0] = 60;
        // Traced: 100 / 4 = 25, 20 / 2 = 10, and 40 * 8 / 8 / 4 = 10, so the rest costs 45 gold.
        int gold = GameState.gold, price = 100 / 4 + 20 / 2 + (100 - 60) * (7 + 1) / 8 / 4; // restCostRates 4, 2, 4
        keys(F1, LEFT, FIRE, DOWN, FIRE); // 辅助
        assertEquals(price, menu("total"));
        keys(FIRE);
        assertEquals("全体满状态!", Host.dialog());
        assertEquals(gold - price, GameState.gold);
        assertEquals(GameState.stats[0][7], GameState.hp[0]);
        assertEquals(GameState.stats[1][6], GameState.mp[1]);
        assertEquals(100, GameState.energy[0]);
        keys(FIRE);
        GameState.addHp(1, -40);
        // The 40 missing HP alone cost 40 / 4 = 10, so 9 gold is refused; the next FIRE opens the
        // SMS shop at item 2, and the gold is left untouched.
        GameState.gold = 9; // less than 40 / 4
        keys(FIRE, FIRE);
        assertEquals("金钱不足!", Host.dialog());
        keys(FIRE);
        assertEquals(7, Host.mode());
        assertEquals(2, SmsShop.currentItem()); // 60000金钱
        assertEquals(9, GameState.gold);
    }

    @Test
    public void helpScrollsAndQuitAsksFirst() throws Exception {
        newGame();
        keys(F1, LEFT, FIRE, DOWN, DOWN, DOWN, FIRE, DOWN); // 帮助
        assertEquals(1, MenuScreen.listIndex);
        keys(FIRE, DOWN, FIRE); // 退出
        assertEquals("是否退出游戏?", Host.dialog());
        // F2 declines and returns to the menu; FIRE asks the same question again before the final
        // FIRE confirms it.
        keys(F2, FIRE);
        assertEquals("是否退出游戏?", Host.dialog());
        keys(FIRE);
        // The main menu becomes the scene on the next frame.
        assertSame(MainMenu.getInstance(), Host.step());
    }

    /**
     * Static so the handler can write it; -1 means no setLevel call has been seen yet.
     */
    static int level = -1; // the volume the MIDI player is given

    /** Replaces the player MusicPlayer made by one that keeps the volume it gets. */
    static void spyOnTheVolume() throws Exception {
        InvocationHandler spy = new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                // Both the player and its volume control share this handler, so setLevel is caught
                // on the control that getControl returns. Methods returning int, such as getState,
                // answer STARTED, and every other method answers null.
                if (m.getName().equals("setLevel")) level = (Integer) args[0];
                if (m.getName().equals("getControl")) return Proxy.newProxyInstance(MenuTest.class.getClassLoader(),
                        new Class<?>[] { VolumeControl.class }, this);
                return m.getReturnType() == int.class ? Player.STARTED : null;
            }
        };
        Field f = MusicPlayer.class.getDeclaredField("midiPlayer");
        f.setAccessible(true);
        f.set(null, Proxy.newProxyInstance(MenuTest.class.getClassLoader(), new Class<?>[] { Player.class }, spy));
    }

    static boolean playing(int track) throws Exception {
        Player player = (Player) Host.get(MusicPlayer.class, "midiPlayer");
        assertEquals(track, MusicPlayer.currentTrack);
        // Asserts the track first, so a wrong track fails the test instead of just returning
        // false.
        return player != null && player.getState() == Player.STARTED;
    }

    /** Answers the start-up music question, then plays the title, the field and a battle. */
    static void playTracks(int answer, boolean on) throws Exception {
        Host.start();
        Host.canvas.setScene(Preferences.getInstance());
        Host.step();
        // Jumps straight to the music question: F2 answers no and FIRE answers yes. Track 2 is the
        // title music, 1 the field and 3 the battle.
        Preferences.setState(2); // "是否开启音乐"
        keys(answer);
        assertEquals(on, playing(2));
        newGame();
        assertEquals(on, playing(1));
        GameScreen.getInstance().startGame(); // as a roaming monster does
        // Allows up to 20 frames for the battle track to be chosen and then started by Host.step.
        for (int i = 0; i < 20 && MusicPlayer.currentTrack != 3; i++) Host.step();
        assertEquals(on, playing(3));
    }

    @Test
    public void musicPlaysOnlyWhenChosenAndTheMenuVolumeReachesThePlayer() throws Exception {
        playTracks(F2, false);
        playTracks(FIRE, true);
        newGame();
        spyOnTheVolume();
        keys(F1, LEFT, FIRE, DOWN, DOWN, FIRE, RIGHT); // 音量 2 -> 3
        // Menu volume 3 reaches the player as 3 * 12 = 36, and volume 1 as 12.
        assertEquals(3 * 12, level);
        keys(LEFT, LEFT);
        assertEquals(1 * 12, level);
        keys(LEFT); // 0: the music stops
        assertFalse(playing(1));
    }
}
