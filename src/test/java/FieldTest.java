import static org.junit.Assert.*;

import java.util.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The field of a new game, played by keys: stage 1 (map 1: the hero at 120,200, 村长 at 200,120, 守卫 at
 * 60,300, chest 1 at 240,220, the locked red chest 2 at 280,220, exit tiles at row 22), and on to stage 2.
 * The hero walks 4 px a frame.
 */
@RunWith(Host.Runner.class)
public class FieldTest {
    /**
     * F1 and F2 are the soft-key codes; the others are game actions.
     */
    private static final int F1 = -6, F2 = -7, UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT,
            RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
    private final GameScreen screen = GameScreen.getInstance();
    private final List<String> seen = new ArrayList<String>(); // the dialogs toField() paged through

    public FieldTest() throws Exception { // each test starts a new game: the main menu's first entry
        Host.start();
        SmsShop.sendCounts = new byte[16]; // nothing bought
        Host.canvas.setScene(MainMenu.getInstance());
        Host.step();
        if ((Byte) Host.get(MainMenu.getInstance(), "selectedIndex") != 0) { // a save preselects Continue
            press(UP);
        }
        press(FIRE);
        Host.step();
    }

    private static Walker hero() {
        return GameState.actors[GameState.currentIndex];
    }

    private static String at() { // where the hero stands, and his way (0 up, 1 down, 2 left, 3 right)
        return hero().posX + "," + hero().posY + " facing " + hero().direction;
    }

    /** Holds a key for some frames: a game action, a digit, F1 or F2. */
    private static void hold(int key, int frames) throws Exception {
        // Game actions are small positive numbers and are turned into key codes. Digits pass
        // through unchanged, since a digit's key code is its character code, and so do the
        // negative soft keys.
        int code = key > 0 && key < '0' ? Host.key(key) : key;
        Host.canvas.keyPressed(code);
        for (int i = 0; i < frames; i++) {
            Host.step();
        }
        // The key is released only after the frames, so it counts as held the whole time.
        Host.canvas.keyReleased(code);
    }

    private static void press(int key) throws Exception {
        hold(key, 1);
    }

    private static void talk() throws Exception { // fire by someone: the script starts on the next frame
        press(FIRE);
        Host.step();
    }

    private static String dialog() throws Exception { // "" when none; a two-line message as "line/line"
        DialogBox box = DialogBox.getInstance();
        String text = Host.dialog() == null ? "" : Host.dialog();
        // Mode 4 is the two-line box, whose second line is in subText.
        return (Byte) Host.get(box, "mode") == 4 && text.length() > 0 ? text + "/" + new String((char[]) Host.get(box, "subText")) : text;
    }

    private void closeDialog() throws Exception { // the first fire completes the typing; two frames after it
        // Twenty presses is the cap; a box that never closes fails the test.
        for (int i = 0; screen.dialogShown; i++) {
            assertTrue(i < 20);
            press(FIRE);
        }
        Host.step();
        Host.step();
    }

    private void toField() throws Exception { // plays, paging the dialogs, until the party walks on the field
        // Capped at 2000 frames, so a script that never returns fails instead of hanging.
        for (int i = 0; Host.mode() != 1; i++) {
            assertTrue("never back on the field", i < 2000);
            if (screen.dialogShown) {
                seen.add(dialog());
                closeDialog();
            }
            Host.step();
        }
    }

    private static int count(int type, int index) { // in the bag
        int n = 0;
        for (short[][] category : GameState.activeItems) {
            for (short[] row : category) {
                // Rows are type, index, count; the counts of matching rows are added up.
                n += row[0] == type && row[1] == index ? row[2] : 0;
            }
        }
        return n;
    }

    @Test
    public void newGameLoadsTheFirstMapShowsItsNameAndRunsItsEntryScriptTheFirstTime() throws Exception {
        for (int step = 0; Host.mode() == 0; step++) { // the loading screen: a tip and "加载中 N%", ten percent a frame
            assertEquals(step, ((Byte) Host.get(screen, "subState")).intValue());
            assertTrue(GameScreen.tipIndex >= 0 && GameScreen.tipIndex < GameScreen.tipMessages.length);
            Host.step();
        }
        assertEquals(1, TileMap2.getInstance().mapId);
        assertEquals("120,200 facing 1", at());
        assertTrue(screen.titleShown); // the name banner
        assertEquals("蜀山村", GameData.stageName);
        toField();
        assertEquals(Arrays.asList("狄明奇:这里就是蜀山脚下的村子，先去找村长吧。"), seen);
        assertArrayEquals(new byte[]{0, 1}, GameState.party); // 一真 joins
        assertEquals(1, GameData.flags[1]); // quest 1 active
        seen.clear();
        // The reload must skip the entry script, so no dialog may show.
        screen.setMode(0); // a later load of the stage
        toField();
        assertEquals(0, seen.size());
    }

    @Test
    public void theStoryTextTypesItsLinesFourToAPageThenCloses() throws Exception {
        while (!MenuScreen.getInstance().transitionActive) {
            Host.step();
        }
        Set<Object> pages = new LinkedHashSet<Object>();
        while (MenuScreen.getInstance().transitionActive) {
            pages.add(Host.get(MenuScreen.getInstance(), "pageOffset")); // the first line shown
            Host.step();
        }
        assertEquals(Arrays.asList(0, 4), new ArrayList<Object>(pages)); // six lines
        Host.step();
        assertTrue(dialog().startsWith("狄明奇:")); // the script goes on
    }

    @Test
    public void arrowsAnd2468WalkTheCameraAndTheFollowerFollowWallsAndPeopleBlock() throws Exception {
        toField();
        Walker follower = GameState.actors[1];
        // 30 frames at 4 px: x goes from 120 to 240.
        hold(RIGHT, 30);
        assertEquals("240,200 facing 3", at());
        assertEquals(70, GameScreen.cameraX); // the leader stays 70 px from the right edge
        assertTrue(follower.posX > 120 && follower.posX < 240);
        assertEquals(200, follower.posY);
        hold('4', 10);
        hold('2', 19); // into 村长 (200,120): stopped 6 px below his feet, sliding along him
        assertEquals(126, hero().posY);
        hold(UP, 65); // round him, into the wall tiles of row 0, and on against them
        assertEquals(22, hero().posY);
        assertEquals(22, follower.posY); // caught up at the stop
    }

    @Test
    public void fireTalksToTheHeadmanAndF1OrF2Answers() throws Exception {
        toField();
        hold(RIGHT, 20);
        // 20 frames right reach x 200, and 18 up reach y 128, just below him.
        hold(UP, 18); // just below 村长 (200,120)
        talk();
        assertEquals("村长:年轻人，你愿意替我把这封信交给商人吗？", dialog());
        closeDialog();
        assertArrayEquals(new String[]{"答应", "拒绝"}, (String[]) Host.get(EventScript.getInstance(), "bubbleText"));
        // F2 picks the second bubble, 拒绝.
        press(F2);
        Host.step();
        assertEquals("村长:那就算了，想好了再来找我。", dialog());
        toField();
        assertEquals(1, GameData.flags[1]);
        // The refusal left quest 1 active, so he asks again.
        talk(); // asked again
        closeDialog();
        press(F1);
        Host.step();
        assertEquals("村长:多谢！商人就在村子南边。", dialog());
        toField();
        assertArrayEquals(new byte[]{-1, 1}, Arrays.copyOfRange(GameData.flags, 1, 3)); // quest 1 done, 2 active
    }

    @Test
    public void aChestGivesItsItemsOnceTheLockedOneOffersTheSmsShop() throws Exception {
        toField();
        int potions = count(6, 0), sword = count(1, 1);
        hold(RIGHT, 30);
        // x 240; 3 frames down reach y 212, just above the chest at 220.
        hold('8', 3); // just above chest 1
        press(FIRE);
        assertEquals("获得2个", dialog());
        assertSame(SkillTable.itemAttributes[6][0], Host.get(DialogBox.getInstance(), "glyphIndices"));
        assertEquals(potions + 2, count(6, 0));
        closeDialog();
        // The chest is already open, so a second fire gives nothing.
        press(FIRE);
        assertEquals("", dialog());
        assertEquals(potions + 2, count(6, 0));
        for (SpriteBase chest : GameData.getInstance().spriteList) {
            assertTrue(chest.type != 128 || chest.spawnType != 1 || chest.sequence == 1); // drawn open
        }
        hold(UP, 2);
        hold(RIGHT, 10);
        // Up to y 204, right to x 280, back down to 212.
        hold(DOWN, 2); // just above the red chest
        press(FIRE);
        assertEquals(7, Host.mode());
        assertEquals(3, SmsShop.currentItem()); // 开箱术
        press(F2);
        assertEquals(1, Host.mode());
        assertEquals("真可惜，未能获得", dialog());
        assertSame(SkillTable.itemAttributes[1][1], Host.get(DialogBox.getInstance(), "glyphIndices"));
        assertEquals(sword, count(1, 1));
        // Declining leaves the red chest locked.
        assertFalse(GameData.chestOpened[2]);
    }

    @Test
    public void theExitTilesLeadToTheSecondMapAtItsPlace() throws Exception {
        toField();
        hold(RIGHT, 5);
        hold(DOWN, 50); // beside the exit (cols 9-10), against the wall: the way round looks at the exit
        assertEquals("140,367 facing 1", at());
        assertFalse(Host.canvas.wiping);
        hold(RIGHT, 1); // onto it: the exit's script starts on the next frame
        Host.step();
        assertTrue(Host.canvas.wiping); // the transition
        while (Host.canvas.wiping) {
            Host.step();
        }
        Host.step();
        assertEquals(0, Host.mode()); // the loading screen
        toField();
        assertEquals(2, TileMap2.getInstance().mapId);
        assertEquals("村口", GameData.stageName);
        assertEquals("128,56 facing 1", at());
    }

    @Test
    public void theGuardsWorldMapMovesSaysLockedCancelsAndTravels() throws Exception {
        toField();
        hold(LEFT, 15);
        // x 60 and y 288, just above 守卫 at 300.
        hold(DOWN, 22); // just above 守卫 (60,300)
        talk();
        assertEquals("守卫:前面的场景还没有开启。", dialog());
        closeDialog();
        assertArrayEquals(new String[]{"前往", "开启场景"}, (String[]) Host.get(EventScript.getInstance(), "bubbleText"));
        press(F1);
        Host.step();
        assertEquals("守卫:要去哪里？选好地方按中键出发。", dialog());
        closeDialog();
        assertTrue(screen.worldMapShown); // the world map, on the current scene
        // The map starts on the current scene, 0.
        assertEquals(0, EventScript.sceneIndex);
        press(DOWN);
        press(DOWN);
        assertEquals(2, EventScript.sceneIndex);
        press(FIRE);
        assertEquals("该场景未解开", dialog());
        closeDialog();
        press(F2);
        assertFalse(screen.worldMapShown);
        toField();
        assertEquals(1, TileMap2.getInstance().mapId);
        talk();
        closeDialog();
        press(F1);
        Host.step();
        closeDialog();
        // Scene 1 arrives at 160,64, not at the exit tile's arrival point of 128,56.
        press(RIGHT);
        assertEquals(1, EventScript.sceneIndex);
        press(FIRE);
        toField();
        assertEquals(2, TileMap2.getInstance().mapId);
        assertEquals("160,64 facing 1", at());
        for (int i = 0; i < 100; i++) { // four seconds: the roaming 妖狐 (home 60,120) does not see him
            Host.step();
            assertEquals(1, Host.mode());
        }
    }

    @Test
    public void theGuardOffersToOpenTheLockedSceneBySmsAndOnceBoughtItStaysOpen() throws Exception {
        toField();
        hold(LEFT, 15);
        hold(DOWN, 22);
        for (int code = 0; code < 2; code++) {
            talk();
            assertEquals("守卫:前面的场景还没有开启。", dialog()); // not bought (or F2 on the SMS page): still shut
            closeDialog();
            press(F2); // 开启场景
            Host.step();
            assertEquals("守卫:要开启哪一种？", dialog());
            closeDialog();
            assertArrayEquals(new String[]{"开启所有关卡", "激活关卡2"}, (String[]) Host.get(EventScript.getInstance(), "bubbleText"));
            press(code == 0 ? F1 : F2); // script opcode 97, sub-code 0 or 1
            Host.step();
            assertEquals(7, Host.mode());
            assertEquals(code == 0 ? 0 : 8, SmsShop.currentItem());
            // Only the first round is declined; in the second the test stays on the SMS page and
            // F1 sends below.
            if (code == 0) {
                press(F2);
                assertEquals(1, Host.mode());
            }
        }
        press(F1); // its one message
        Host.step();
        assertEquals(-100, SmsShop.sendCounts[8]);
        press(FIRE);
        assertEquals(1, Host.mode());
        SaveTest.saveFromMenu();
        assertEquals("存档成功!", Host.dialog());
        SmsShop.sendCounts = new byte[16]; // a restart: the purchase comes back from xss_llv
        Host.canvas.setScene(MainMenu.getInstance());
        Host.step();
        press(FIRE); // Continue, slot 1
        Host.play();
        talk();
        // Once bought, the guard skips the "not open" line and offers travel at once.
        assertEquals("守卫:要去哪里？选好地方按中键出发。", dialog());
        closeDialog();
        press(DOWN);
        press(DOWN);
        press(FIRE);
        toField();
        // Scene 2 is open now, so travel there succeeds.
        assertEquals(2, GameData.currentStage);
        assertEquals("200,280 facing 0", at());
    }

    @Test
    public void key0ShowsTheActiveQuestOrNothing() throws Exception {
        toField();
        press('0');
        assertEquals(GameData.helpText[1], dialog());
        closeDialog();
        GameData.flags[1] = -1; // done, and no other quest active
        press('0');
        // Without an active quest, nothing shows, even a frame later.
        Host.step();
        assertEquals("", dialog());
    }

    @Test
    public void key9WithoutTheMountSaysWhereToBuyIt() throws Exception {
        toField();
        press('9');
        assertEquals("无飞行器!/可进短信商店购买", dialog());
        assertFalse(GameState.flying);
        closeDialog();
        assertEquals(1, Host.mode());
    }
}
