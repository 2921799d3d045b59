import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The battle jobs (J20-J31) and rules, played with keys on BattleScene over the real data: the hero
 * 狄明奇 (level 1, new game) against stage 1's beasts (a random battle) or the boss 妖人 (/d/boss1.hy with
 * its battle script 1, as field opcode 44 starts it). Keys: '5' fire, '2' up, '8' down, '4' left,
 * '6' right, -6 F1, -7 F2.
 */
@RunWith(Host.Runner.class)
public class BattleTest {
    private final BattleScene battle = BattleScene.getInstance();

    /**
     * A Class owner means a static field of that class. Field.set ignores the owner argument for a
     * static field, so passing the Class itself there is harmless.
     */
    private static void set(Object owner, String name, Object value) throws Exception {
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /**
     * Rows are the enemies. Columns read here: 2 evasion, 4 counter-attack, 6 plain-attack rate
     * (100 plain attacks only, 0 its class action), 7 max HP, 12 level, 13 HP.
     */
    private int[][] enemy() throws Exception {
        return (int[][]) Host.get(battle, "unitStats");
    }

    /**
     * For each enemy, entry [2] holds the last hit: [0] the kind (0 hit, 1 critical hit, 2 miss)
     * and [1] the damage.
     */
    private int[][][] enemyStatus() throws Exception {
        return (int[][][]) Host.get(battle, "enemyStatus");
    }

    /**
     * The party's rows use the same columns as the enemies' rows: 2 evasion, 4 counter-attack.
     */
    private int[][] hero() throws Exception {
        return (int[][]) Host.get(battle, "partyStats");
    }

    private String status() throws Exception {
        return (String) Host.get(battle, "statusText");
    }

    /**
     * A new game (狄明奇, level 1, 1000 gold, 3 金创药 and 2 回气丹) on the field of stage 1, loaded as
     * GameScreen loads a stage, up to (not into) the stage's event script.
     */
    @Before
    public void newGame() throws Exception {
        Host.start();
        set(ImageLoader.class, "random", new Random(7));
        GameData.getInstance().newGame();
        GameState.createNew();
        GameData.statTable[0][4] = 0;                  // 狄明奇 never counter-attacks here (it could end a fight early)
        GameScreen.getInstance().dialogShown = false;
        set(Host.canvas, "scene", GameScreen.getInstance());
        GameScreen.getInstance().setMode(0);
        // Loading ends at subState 10; stepping any further would enter the stage's event script.
        while ((Byte) Host.get(GameScreen.getInstance(), "subState") < 10) {
            Host.step();
        }
    }

    /** Plays frames until the battle is in the given state and step (or it left the battle). */
    private void until(int state, int step) throws Exception {
        // Mode 3 is the battle. The 3000-frame cap and leaving the battle both end the loop, and
        // the assert then reports the state actually reached.
        for (int i = 0; i < 3000 && Host.mode() == 3 && !(battle.state == state && battle.step == step); i++) {
            Host.step();
        }
        assertEquals(state + "/" + step, battle.state + "/" + battle.step);
    }

    /** Plays until the hero's command wheel. */
    private void heroTurn() throws Exception {
        until(2, 1);
    }

    /** Plays frames until the next dialog box, and returns its text. */
    private String nextDialog() throws Exception {
        // Gives null when the battle ends with no dialog; the loops at the end of the victory
        // tests rely on this.
        for (int i = 0; i < 3000 && Host.dialog() == null && Host.mode() == 3; i++) {
            Host.step();
        }
        return Host.dialog();
    }

    /** Fire until the dialog box closes (a script line first shows all its text, then closes). */
    private static void dismiss() throws Exception {
        // Ten presses are enough for any one script line; the assert catches a box that stays
        // open.
        for (int i = 0; i < 10 && GameScreen.getInstance().dialogShown; i++) {
            Host.press('5');
        }
        assertFalse(GameScreen.getInstance().dialogShown);
    }

    /** A random battle, up to the hero's first turn; its beasts get 500 HP, so that it lasts. */
    private void randomBattle() throws Exception {
        GameScreen.getInstance().startGame();         // what a roaming Monster does on contact
        heroTurn();
        for (int[] e : enemy()) {
            // Max HP is set first and HP then copies it, so the beasts start at full health.
            e[13] = e[7] = 500;
        }
    }

    private void bossBattle() throws Exception {
        battle.setBossData(new byte[]{1}, (byte) 1);  // what field opcode 44 [44, 1, 1, 1] does
        // The boss data is set before the switch to mode 3, so this battle loads 妖人 instead of
        // random beasts.
        GameScreen.getInstance().setMode(3);
    }

    /** Every enemy but the first is out, and the first goes down to the next hit. */
    private void oneHitLeft() throws Exception {
        for (int i = 0; i < enemy().length; i++) {
            enemy()[i][13] = i == 0 ? 1 : 0;
            enemy()[i][2] = -200;                      // evasion: the hit cannot miss
            enemy()[i][4] = 0;                         // no counter-attack
        }
    }

    @Test
    public void contactStartsABattleWhoseGaugesFillToTheHerosCommandWheel() throws Exception {
        GameScreen.getInstance().startGame();
        assertEquals(3, Host.mode());
        Host.step();
        assertEquals(0, battle.state);                 // loading
        heroTurn();
        int enemies = enemy().length;
        assertTrue(enemies == 1 || enemies == 2);      // a party of one meets one or two
        for (int i = 0; i < enemies; i++) {
            assertTrue(enemy()[i][12] >= 2 && enemy()[i][12] <= 4);   // stage 1: level 2..4
        }
        // A gauge over 800 gives a turn; the enemy test sets 800 so that the enemy acts next.
        assertTrue(((short[]) Host.get(battle, "heroGauges"))[0] > 800);
        SpriteBase wheel = (SpriteBase) Host.get(battle, "commandMenu");
        assertFalse(wheel.hidden);
        assertEquals(0, wheel.sequence);
        assertEquals("物理攻击", status());
        // Left turns the wheel to its next entry, and up from there reaches 秒杀敌人.
        Host.press('4');
        assertEquals(1, wheel.sequence);
        assertEquals("技能攻击", status());
        Host.press('2');
        Host.press('5');                               // 秒杀敌人: a random battle offers it by SMS
        assertEquals(10, battle.state);
        assertEquals(7, SmsShop.currentItem());
        // F2 declines the offer and goes back to the wheel.
        Host.press(-7);
        heroTurn();
    }

    @Test
    public void attackMissesOrHitsAndTheEnemyHpDrops() throws Exception {
        randomBattle();
        enemy()[0][2] = 200;                           // evasion 200: 65 + 20 - 200 < 0, a sure miss
        enemy()[0][4] = 0;
        Host.press('5');
        // Step 3 is the target choice; its status line shows the enemy's name, then "(".
        assertEquals(3, battle.step);                  // choose the enemy
        assertTrue(status(), status().startsWith(((String[]) Host.get(battle, "unitNames"))[0] + "("));
        Host.press('5');
        assertEquals(9, battle.state);                 // the attack plays
        // 1/0 comes after each finished action, and by then the results are in enemyStatus.
        until(1, 0);
        assertEquals(2, enemyStatus()[0][2][0]);        // miss
        // A miss leaves HP at its maximum of 500.
        assertEquals(enemy()[0][7], enemy()[0][13]);
        heroTurn();
        enemy()[0][2] = -200;                          // a sure hit
        int hp = enemy()[0][13];
        Host.press('5');
        Host.press('5');
        until(1, 0);
        assertTrue(enemyStatus()[0][2][0] == 0 || enemyStatus()[0][2][0] == 1);   // hit or critical hit
        assertTrue(enemyStatus()[0][2][1] > 0);
        assertEquals(hp - enemyStatus()[0][2][1], enemy()[0][13]);
        assertEquals(100, GameState.energy[0]);        // rage + rageGains[0], at most 100
    }

    @Test
    public void skillSpendsMpAndTooLittleMpIsRefused() throws Exception {
        randomBattle();
        Host.press('4');
        Host.press('5');
        // Step 4 with subState 0 is the skill list.
        assertEquals("4/0", battle.step + "/" + Host.get(battle, "subState"));
        assertEquals(2, ((Byte) Host.get(battle, "skillCount")).intValue());    // 剑气 and 万剑诀; 回春术 at level 2
        Host.press('5');                               // 剑气 (10 MP) on the first enemy
        Host.press('5');
        until(1, 0);
        // The hero starts with 30 MP; 剑气 costs 10, leaving 20.
        assertEquals(20, GameState.mp[0]);
        assertTrue(enemy()[0][13] < 500);
        heroTurn();
        Host.press('4');
        Host.press('5');
        Host.press('8');                               // 万剑诀 needs 40 MP
        Host.press('5');
        assertEquals("内力不足!", Host.dialog());
        // A refused skill spends no MP.
        assertEquals(20, GameState.mp[0]);
    }

    @Test
    public void rageStrikeNeedsRage70AndQiBuffsTheHero() throws Exception {
        randomBattle();
        // 50 is below the 70 that a rage strike needs.
        GameState.energy[0] = 50;
        Host.press('6');
        Host.press('5');
        Host.press('5');                               // rage strike
        assertEquals("怒气不足70!", Host.dialog());
        Host.press('5');
        Host.press('8');                               // Qi
        Host.press('5');
        until(1, 0);
        // The refused rage strike spent nothing: 50 + 30 = 80.
        assertEquals(80, GameState.energy[0]);         // + rageGains[2]
        assertEquals(150, ((int[][][]) Host.get(battle, "heroBuffs"))[0][8][0]);   // defence 150 % (effect 6) till the next turn
        heroTurn();
        GameState.energy[0] = 100;
        Host.press('6');
        Host.press('5');
        Host.press('5');                               // rage strike, on the first enemy
        Host.press('5');
        until(1, 0);
        // A rage strike uses up all the rage: 100 goes to 0.
        assertEquals(0, GameState.energy[0]);
        assertTrue(enemy()[0][13] < 500);
    }

    @Test
    public void potionHealsAndLeavesTheBagReviveFindsNobody() throws Exception {
        randomBattle();
        GameState.hp[0] = 20;
        Host.press('8');
        Host.press('5');
        assertEquals(6, battle.step);
        assertEquals(0, GameState.activeItems[0][0][1]);   // 金创药 x3 first
        assertEquals(3, GameState.activeItems[0][0][2]);
        Host.press('5');
        Host.press('5');                               // on 狄明奇
        until(1, 0);
        assertEquals(120, GameState.hp[0]);            // + 100
        assertEquals(2, GameState.activeItems[0][0][2]);
        GameState.getInstance().addItem(6, 2, 1);      // 还魂丹 (third after sorting)
        heroTurn();
        Host.press('8');
        Host.press('5');
        // Two downs reach the third row of the bag.
        Host.press('8');
        Host.press('8');
        Host.press('5');
        assertEquals("无适用对象!", Host.dialog());
        // With nobody down, the revive item stays in the bag.
        assertTrue(GameState.getInstance().hasItem(6, 2, 1));
    }

    @Test
    public void battleShopSellsForGoldOrSaysNotEnoughGold() throws Exception {
        randomBattle();
        Host.press('8');
        Host.press('5');
        Host.press('6');                               // right: the battle shop
        assertEquals(7, battle.step);
        assertEquals("战斗商店", status());
        Host.press('5');                               // 金创药, quantity 1
        Host.press('5');
        assertEquals("购买成功!", Host.dialog());
        // One 金创药 costs 40 gold.
        assertEquals(1000 - 40, GameState.gold);
        assertEquals(4, GameState.activeItems[0][0][2]);
        Host.press('5');
        Host.press('5');
        // Left wraps the quantity from 1 round to 99, and 99 x 40 = 3960 is more than the 960 gold
        // left.
        Host.press('4');                               // quantity 1 -> 99: 3960 gold
        Host.press('5');
        assertEquals("金钱不足!", Host.dialog());
        assertEquals(960, GameState.gold);
        Host.press('5');
        assertEquals(8, battle.state);                 // the SMS shop page (60000 gold), as written
        Host.press(-7);
        assertEquals("2/1", battle.state + "/" + battle.step);
    }

    @Test
    public void enemiesAttackOrUseTheirAction() throws Exception {
        randomBattle();
        hero()[0][2] = -200;                           // the hero cannot dodge
        hero()[0][4] = 0;                              // nor counter
        short[] gauges = (short[]) Host.get(battle, "enemyGauges");
        // With all gauges at 800 the enemies act right after the hero's miss.
        for (int i = 0; i < enemy().length; i++) {
            enemy()[i][2] = 200;                       // the hero's attack, to end the turn, misses
            enemy()[i][4] = 0;
            enemy()[i][6] = 100;                       // plain attacks only
            gauges[i] = 800;
        }
        Host.press('5');
        Host.press('5');
        until(3, 2);                                   // an enemy attacks
        int[][][] heroStatus = (int[][][]) Host.get(battle, "heroStatus");
        // HP is read at the attack step, before the damage lands at 1/0.
        int hp = GameState.hp[0];
        until(1, 0);
        assertTrue(heroStatus[0][2][0] == 0 || heroStatus[0][2][0] == 1);
        assertEquals(hp - heroStatus[0][2][1], GameState.hp[0]);
        for (int i = 0; i < enemy().length; i++) {
            enemy()[i][6] = 0;                         // its class action: 撕咬
            gauges[i] = 800;
        }
        // Step 3 is the class action; step 2 was the plain attack.
        until(3, 3);
        hp = GameState.hp[0];
        until(1, 0);
        assertEquals(0, heroStatus[0][2][0]);
        assertTrue(heroStatus[0][2][1] > 0);
        assertEquals(hp - heroStatus[0][2][1], GameState.hp[0]);
    }

    @Test
    public void victoryGivesExpLevelUpNewSkillDropsAndGoesBackToTheField() throws Exception {
        randomBattle();
        oneHitLeft();
        int exp = 0;
        for (int i = 0; i < enemy().length; i++) {     // hero level 1: rate 120 against level 2, else 100
            int level = enemy()[i][12];
            // Integer division per enemy. Level 2: 136 x 120 / 1200 = 13. Level 3: 177 x 100 /
            // 1200 = 14. Level 4: 220 x 100 / 1200 = 18.
            exp += (60 + level * (level + 36)) * (level == 2 ? 120 : 100) / 1200;
        }
        Host.press('5');
        Host.press('5');
        assertEquals("狄明奇获得经验：", nextDialog());
        Host.press('5');
        assertEquals("狄明奇升级到：", nextDialog());
        assertEquals(2, GameState.levels[0]);
        assertEquals(exp - 10, GameState.exp[0]);   // expForLevel(1) = 10
        assertEquals(GameState.stats[0][7], GameState.hp[0]);   // a level-up restores HP
        Host.press('5');
        assertEquals("狄明奇学会技能：", nextDialog());   // 回春术, level 2
        assertTrue(GameState.gold >= 1000 + 30);      // drop 0: 30..59 gold, always
        Host.press('5');
        for (String text; (text = nextDialog()) != null; ) {
            assertTrue(text, text.startsWith("获得"));
            Host.press('5');
        }
        assertEquals(1, Host.mode());                       // back on the field
    }

    @Test
    public void bossBattleRunsItsStartAndVictoryHooks() throws Exception {
        bossBattle();
        assertEquals("妖人:哪来的毛头小子，也敢挡我的路！", nextDialog());
        dismiss();
        assertEquals("狄明奇:休得猖狂，看剑！", nextDialog());
        dismiss();
        heroTurn();
        assertEquals("妖人", ((String[]) Host.get(battle, "unitNames"))[0]);
        assertEquals(3, enemy()[0][12]);
        assertEquals(160, enemy()[0][7]);
        Host.press('2');
        assertEquals("秒杀敌人", status());
        Host.press('5');                               // the start hook (battle opcode 0x4B) forbids it here
        assertEquals("此场战斗不", Host.dialog());
        Host.press('5');
        heroTurn();
        assertEquals("物理攻击", status());
        oneHitLeft();
        Host.press('5');
        Host.press('5');
        assertEquals("妖人:好厉害……我认输，我认输！", nextDialog());
        dismiss();
        assertEquals("狄明奇获得经验：", nextDialog());
        while (nextDialog() != null) {
            Host.press('5');
        }
        assertEquals(3, GameState.levels[0]);          // 10 x (177 x 100 x 3 / 12000) = 40 exp: 10 + 28 for two levels
        assertEquals(6, Host.mode());                       // back to the field script, after opcode 44
    }

    @Test
    public void defeatOffersTheReviveThenGameOverAndTheMainMenu() throws Exception {
        randomBattle();
        // With 1 HP, any hit defeats the hero.
        GameState.hp[0] = 1;
        hero()[0][2] = -200;
        for (int i = 0; i < enemy().length; i++) {
            enemy()[i][2] = 200;                       // the hero misses
            enemy()[i][4] = 0;
            enemy()[i][6] = 100;                       // and the enemies attack
        }
        Host.press('5');
        Host.press('5');
        assertEquals("全军覆没!", nextDialog());
        assertEquals(0, GameState.hp[0]);
        Host.press('5');
        // One frame passes before the revive offer appears.
        Host.step();
        assertEquals(6, battle.state);                 // SMS 全体满血复活
        Host.press(-7);                                // declined
        assertEquals(7, battle.state);                 // 游戏结束！
        Host.press('5');
        assertSame(MainMenu.getInstance(), Host.step());
    }

    @Test
    public void expRateFollowsTheLevelDifference() throws Exception {
        randomBattle();
        // An enemy one level above gives 120 %. Each level below takes away 20 %, down to a floor
        // of 20 %, and an enemy far above gives only 100 %. Hero 4 against enemy 5: 265 x 120 /
        // 1200 = 26 each.
        int[][] cases = {{4, 9, 100}, {4, 5, 120}, {5, 5, 100}, {6, 5, 80}, {7, 5, 60}, {9, 5, 20}, {10, 5, 20}};
        for (int[] c : cases) {                        // hero level, enemy level, rate %
            GameState.levels[0] = (short) c[0];
            GameState.exp[0] = 0;
            for (int[] e : enemy()) {
                e[12] = c[1];
            }
            set(battle, "victory", true);
            battle.setBattleState(5);
            assertEquals(c[0] + " vs " + c[1], enemy().length * ((60 + c[1] * (c[1] + 36)) * c[2] / 1200), GameState.exp[0]);
        }
    }

    @Test
    public void levelUpComesAtExpForLevel() throws Exception {
        randomBattle();
        int gain = 0;
        for (int[] e : enemy()) {
            // (60 + 37) x 100 / 1200 = 8.
            e[12] = 1;                                 // 8 exp each at level 1
            gain += 8;
        }
        set(battle, "victory", true);
        // expForLevel(0) at level 1 is 10, so 10 - gain - 1 + gain leaves 9.
        GameState.exp[0] = GameState.expForLevel(0) - gain - 1;   // one short
        battle.setBattleState(5);
        assertEquals(1, GameState.levels[0]);
        assertEquals(9, GameState.exp[0]);
        GameState.exp[0] = GameState.expForLevel(0) - gain;       // just enough
        battle.setBattleState(5);
        assertEquals(2, GameState.levels[0]);
        assertEquals(0, GameState.exp[0]);
        // The result follows the hero's current level: 1 x 10 = 10 at level 1, and 2 x 14 = 28 now
        // at level 2.
        assertEquals(28, GameState.expForLevel(0));    // L(4L + 6)
    }

    @Test
    public void theBattleEndsWhenEitherSideIsDown() throws Exception {
        randomBattle();
        for (int[] e : enemy()) {
            e[13] = 0;
        }
        assertTrue(BattleScene.tryCheckBattleEnd(battle));
        assertTrue((Boolean) Host.get(battle, "victory"));
        assertEquals(5, battle.state);
        // A fresh game and battle, so that the defeat case starts from a clean state.
        newGame();
        randomBattle();
        GameState.hp[0] = 0;
        assertTrue(BattleScene.tryCheckBattleEnd(battle));
        assertFalse((Boolean) Host.get(battle, "victory"));
        assertEquals(5, battle.state);
    }
}
