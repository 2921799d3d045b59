import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The merchant's shop (script opcode 43 on stage 2) and the SMS shop (F2 on the field). */
@RunWith(Host.Runner.class)
public class ShopTest {
    /**
     * Soft keys as raw key codes, F1 left and F2 right; StartTest presses the same -6 and -7.
     */
    static final int F1 = -6, F2 = -7;

    /** Walks the leader toward (x, y) a frame at a time until it is on the given stage and touches NPC npc (if > 0). */
    static void walk(int x, int y, int stage, int npc) throws Exception {
        // Capped at 300 moves so a blocked path ends in the failed assert below instead of looping
        // forever.
        for (int i = 0; i < 300 && (GameData.currentStage != stage || npc > 0 && !touches(npc)); i++) {
            Walker w = GameState.actors[GameState.currentIndex];
            // Moves sideways until within 3 pixels of x, then vertically; when y equals posY it
            // still presses UP.
            int code = Host.key(Math.abs(x - w.posX) > 3 ? (x > w.posX ? RIGHT : LEFT) : y > w.posY ? DOWN : UP);
            Host.canvas.keyPressed(code);
            Host.step();
            Host.canvas.keyReleased(code);
            for (int j = 0; j < 100 && Host.mode() == 0; j++) Host.step(); // a new stage loads
        }
        assertTrue(GameData.currentStage == stage && (npc == 0 || touches(npc)));
    }

    static boolean touches(int npc) {
        Walker w = GameState.actors[GameState.currentIndex];
        return w.touchedObject != null && w.touchedObject.spawnType == npc;
    }

    @Test
    public void merchantSellsAndBuysAndWithoutGoldSendsToTheSmsShop() throws Exception {
        MenuTest.newGame();
        walk(160, 380, 2, 0); // out of stage 1 at the bottom
        walk(184, 152, 2, 2); // to 商人
        MenuTest.keys(FIRE);
        // Dialogs before the shop each need FIRE; the shop is open once the screen is paused.
        for (int i = 0; i < 20 && !GameScreen.getInstance().paused; i++) {
            if (GameScreen.getInstance().dialogShown) MenuTest.keys(FIRE); else Host.step();
        }
        assertEquals(1, MenuTest.menu("shopIndex")); // GameData.shopItems[1]
        int gold = GameState.gold;
        MenuTest.keys(FIRE, DOWN, DOWN, FIRE, RIGHT, RIGHT); // 3 解毒药
        assertEquals(3 * 2 * 20, MenuTest.menu("cost")); // 20 x its price unit 2 each
        MenuTest.keys(FIRE);
        assertEquals("购买成功!", Host.dialog());
        assertEquals(gold - 120, GameState.gold);
        assertEquals(3, MenuTest.owned(6, 3));
        // 160 is one potion at unit 8 times 20.
        MenuTest.keys(FIRE, DOWN, FIRE, FIRE); // a potion of price unit 8
        assertEquals(gold - 120 - 160, GameState.gold);
        MenuTest.keys(FIRE, F2, RIGHT); // 卖: the 5 kinds of consumables fill their table
        assertEquals(5, MenuTest.menu("itemCount"));
        MenuTest.keys(FIRE, FIRE, RIGHT); // 2 金创药
        // Selling pays 5 times the unit where buying costs 20 times: 2 × 2 × 5 = 20.
        assertEquals(2 * 2 * 5, MenuTest.menu("cost")); // 5 x its price unit each
        MenuTest.keys(FIRE);
        assertEquals("卖出成功!", Host.dialog());
        assertEquals(gold - 280 + 20, GameState.gold);
        assertEquals(1, MenuTest.owned(6, 0));
        // 99 × 50 × 20 = 99000 gold.
        MenuTest.keys(FIRE, F2, LEFT, DOWN, FIRE, DOWN, FIRE, LEFT); // 买 99 swords of level 20: 1 wraps to 99
        assertEquals(99 * 50 * 20, MenuTest.menu("cost"));
        MenuTest.keys(FIRE);
        assertEquals("金钱不足!", Host.dialog());
        MenuTest.keys(FIRE);
        // Mode 7 is the SMS shop, opened with the cursor on the gold entry.
        assertEquals(7, Host.mode());
        assertEquals(2, SmsShop.currentItem()); // 60000金钱
        // The refused purchase charged nothing.
        assertEquals(gold - 260, GameState.gold);
        MenuTest.keys(F2);
        assertEquals(1, Host.mode());
    }

    /** Chooses the entry under the cursor, reads its info page and sends its message (F1, confirmSms). */
    static void buy(int item) throws Exception {
        assertEquals(item, SmsShop.currentItem());
        MenuTest.keys(FIRE);
        assertEquals(1, state()); // the info page: the service, then the price per message
        String text = "";
        for (int i = 0; i < MenuTest.get(SmsShop.class, "lineCount"); i++) {
            text += new String(((char[][]) Host.get(SmsShop.class, "wrappedLines"))[i]);
        }
        // The joined text is the failure message.
        assertTrue(text, text.contains("信息费2元/条") && text.endsWith("4000000000"));
        MenuTest.keys(F1);
        assertEquals(5, state()); // 发送中
        Host.step();
    }

    static int state() throws Exception { return MenuTest.get(SmsShop.getInstance(), "state"); }

    @Test
    public void smsShopPurchasesTakeEffectOnce() throws Exception {
        MenuTest.newGame();
        MenuTest.keys(F2);
        assertEquals(7, Host.mode());
        int gold = GameState.gold;
        buy(1); // 2倍经验
        assertEquals(3, state()); // 购买成功!
        // -100 marks a one-time service as bought, and its entry is swapped for the next one.
        assertEquals(-100, SmsShop.sendCounts[1]);
        assertEquals(12, SmsShop.currentItem()); // now 3倍经验
        MenuTest.keys(FIRE, DOWN);
        buy(2); // 60000金钱
        assertEquals(gold + 60000, GameState.gold);
        // The gold entry stays at 0, so it can be bought again.
        assertEquals(0, SmsShop.sendCounts[2]);
        MenuTest.keys(FIRE, DOWN);
        buy(4); // 飞行器
        assertTrue(GameState.flying); // flying
        MenuTest.keys(FIRE, FIRE);
        // A second purchase of a service already on is refused with state 2.
        assertEquals(2, state()); // 该服务已开启 / 无需重复购买
        MenuTest.keys(FIRE, DOWN);
        buy(6); // 全体连升5级
        // All three levels rise by 5, from 1 to 6.
        assertArrayEquals(new short[] { 6, 6, 6 }, GameState.levels);
        MenuTest.keys(FIRE, DOWN, FIRE); // 极品专属装备
        buy(9); // 狄明奇套装
        assertEquals(7, state()); // 是否立即装备?
        MenuTest.keys(FIRE);
        assertEquals("装备成功", Host.dialog());
        for (int slot = 0; slot < 5; slot++) { // /d/es.hy's pieces, 狄明奇's own
            // Every one of the 5 slots now holds a piece whose first field is 1.
            assertEquals(1, SkillTable.itemData[slot + 1][GameState.bindings[0][slot][1]][0]);
        }
        assertEquals(1, MenuTest.owned(1, 0)); // the old sword went to the bag
        assertEquals(-100, SmsShop.sendCounts[9]);
        MenuTest.keys(FIRE, F2, F2);
        assertEquals(1, Host.mode());
    }
}
