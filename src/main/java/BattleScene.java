/*
 * Runs one turn-based battle as a scene. update() is a state machine: it loads resources one step
 * per call, fills time gauges until a hero or an enemy may act, and lets the player pick an
 * attack, skill, rage move or item while enemies choose at random. Each action is handed to a
 * ScriptVm animation (state 9) before victory, defeat or flight is resolved. Attack and skill
 * results are first stored as pending outcomes in the per-unit status tables (enemyStatus,
 * heroStatus, heroBuffs), and the static accessors at the end expose those tables along with
 * helpers that change life, HP, MP and rage. Hero HP, MP, rage, experience and levels live in
 * GameState arrays indexed through GameState.party, while enemy figures live in unitStats; draw()
 * reads the same state, step and subState values, so these must stay consistent between update and
 * draw.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 战斗场景
public final class BattleScene implements Scene {
    /**
     * Map backdrop loaded at load step 3 from "/f/<mapCode>m". When it is null, or while
     * screenFlash is set, drawBattlefield fills the whole screen with backColor instead.
     */
    private Image backgroundImage;
    /**
     * Set by startAnimation and beginTurn just before an animation runs. Each action step tests it
     * first, so the first visit to a step starts the animation and a later visit with the flag
     * still set runs the follow-up (empty the gauge, grant rage, check for the end of the battle).
     */
    private boolean actionPending = false;
    /**
     * Side of the pending action as passed to startAnimation: 2 for a hero action, 3 for an enemy
     * action. It is read back through getActionType, and drawBattlefield uses it in state 9 to
     * keep the acting hero's panel lit.
     */
    private byte actionType;
    /**
     * Step number the pending action belongs to, for example 3 for a plain attack, -1 for a
     * skipped turn or 9 for beginTurn; read back through getActionParam.
     */
    private byte actionParam;

    /**
     * Set by addDamageNumber and cleared by hideDamage; while it is set, draw() in state 9 paints
     * the queued damageNumbers.
     */
    private boolean showDamage = false;
    /**
     * Set by addHealNumber and cleared by clearHealNumbers; while it is set, draw() in state 9
     * paints the queued healNumbers.
     */
    private boolean showHeal = false;

    /**
     * Caption drawn in the top bar by drawBattlefield; switchState, setCommand, setTurnPhase,
     * setBattleState and the selection steps overwrite it as the context changes.
     */
    private String statusText = "";
    /**
     * Top-level phase read by update() and draw(): 0 loading, 1 gauges filling, 2 hero acting, 3
     * enemy acting, 5 results, 6 and 8 SmsShop screens, 7 game over, 9 running a ScriptVm, 10
     * in-battle shop. 11 and 12 are only passed to setBattleState, which turns them into other
     * states before storing.
     */
    public int state = 0;
    /**
     * Progress inside the current state: the load step in state 0, the action step in states 2 and
     * 3 (it can be -1 for a skipped turn), and the next eventLog row in state 5. setBattleState
     * resets it to 0.
     */
    public int step = 0;
    /**
     * Inner phase of a hero action step: 0 the menu or list, 1 target selection, 2 action
     * confirmed and waiting on its animation. switchState resets it to 0.
     */
    private int subState = 0;

    /**
     * Strip of 9x9 status icons; drawStatusIcon cuts icon n from x = n*9.
     */
    private Image statusIcons;
    private Image[] heroIcons;
    /**
     * Six slots loaded from "/f/bh<i>", except slot 3, which is never loaded. Slots indexed by a
     * hero id serve as hero markers on the gauge track; slots 4 and 5 are the plain and the raised
     * enemy markers.
     */
    private Image[] bodyImages;
    /**
     * Target pointer. It is drawn as-is above enemies and through Painter.drawRegion with
     * transform argument 1 beside heroes.
     */
    private Image arrowImage;
    /**
     * Set by checkBattleEnd when one side is wiped out; it picks the reward branch in
     * setBattleState(5) and the results flow in update() state 5.
     */
    private boolean victory;
    /**
     * Result rows built on entering state 5 after a win, 40 rows of four ints. Column 0 is the
     * kind (0 experience, 1 level up, 2 skill learned, 3 item, 5 gold), and the meaning of the
     * other columns depends on the kind. update() state 5 shows one row per step.
     */
    private int[][] eventLog;
    private byte eventCount = 0;
    /**
     * Per-frame scratch flags that drawBattlefield clears and rebuilds to raise the markers of the
     * acting hero and of the selected targets.
     */
    private boolean[] enemyHighlight;
    private boolean[] allyHighlight;
    /**
     * Set by setBossData. Load step 6 then reads enemies from boss files instead of rolling random
     * ones, and the rewards use per-boss experience rates and loot rows.
     */
    public boolean bossBattle = false;
    /**
     * True when setBossData received a non-negative script index. It enables the resultEffect
     * hooks at battle start (load step 10), after each action (state 11) and at the end of the
     * battle (state 12).
     */
    public boolean hasBattleScript = false;
    /**
     * Set by checkBattleEnd to true once one side is wiped out and to false otherwise; exposed
     * through isRoundOver.
     */
    private boolean roundOver = false;
    private boolean hpChanged = false;
    /**
     * Once set through setBattleEnded, state 10 shows a refusal dialog and the battlefield instead
     * of opening the shop.
     */
    private boolean battleEnded = false;
    /**
     * Set through setFled. In state 5, when there is no victory, it takes the flight exit: wipe,
     * release, event mode 6.
     */
    private boolean fled = false;
    /**
     * Level index passed to ScriptVm.loadLevel for resultEffect at load step 7.
     */
    private byte scriptId;
    /**
     * Boss file ids from setBossData. Its length is the enemy count in a boss battle and picks the
     * row of enemyPositionOffsets, so it must hold one to three ids.
     */
    private byte[] bossIds;
    /**
     * Per-boss experience multiplier read from the boss file and applied in setBattleState(5).
     */
    private byte[] expRates;
    /**
     * Per boss, rows of four shorts read from its file: kind (8 means gold), item index, base
     * amount and chance in percent, all used by the reward roll in setBattleState.
     */
    private short[][][] bossLoot;
    private String[] unitNames;
    /**
     * Enemy figures, 14 per enemy: [0] class row in GameData.classSkills, [1] gauge gain per tick
     * and hit bonus, [2] penalty to an attacker's hit check, [3] critical chance, [4] counter
     * chance, [5] skill multiplier, [6] chance in percent of a plain attack over a skill, [7] max
     * life, [8] attack, [9] defense, [10] skill power, [11] sprite id, [12] level, [13] current
     * life.
     */
    private int[][] unitStats;
    /**
     * Hero figures from GameState.computeStats. Columns 0..5 and 7..10 are used like unitStats,
     * [6] is max MP, [11] is the effectTable row of the low-life passive and [12] is the row
     * applied by the rage menu's second option.
     */
    private int[][] partyStats;
    /**
     * Time gauges. updateAtb adds to them each tick, a unit may act once its gauge passes 800, and
     * the action follow-ups set it back to 0.
     */
    private short[] enemyGauges;
    private short[] heroGauges;
    /**
     * Command sprite with five positions; its sequence value (0..4) is the highlighted command.
     */
    private FixedSprite commandMenu;
    private SpriteBase[] enemies;
    private SpriteBase[] heroes;
    /**
     * Skill-effect sprite pool, one per slot on the larger side, with type -1 so the side checks
     * in drawBattlefield skip them.
     */
    private SpriteBase[] skillActors;
    /**
     * Enemies, heroes and skill actors in one list, re-sorted by sortSprites for drawing order.
     */
    private SpriteBase[] sprites;
    /**
     * Actor and target of the most recently chosen action; other code reads them through
     * getCurrentActor and getTargetActor.
     */
    private SpriteBase currentActor;
    private SpriteBase targetActor;
    /**
     * Screen position of each enemy slot, computed from enemyPositionOffsets plus (120,160).
     */
    private short[][] enemyPositions;
    private short[][] heroPositions;
    /**
     * Selected targets as [side, index] pairs: side 0 an enemy, 1 a hero, 3 a fallen hero to
     * revive. It is sized to the larger side, so every member of either side fits.
     */
    private byte[][] targets;
    private byte targetCount = 0;
    /**
     * Reused counter: the number of skills the hero's level unlocks in the skill list, or the
     * number of held items in the item list.
     */
    private byte skillCount;
    /**
     * Length of the hero's skill list, which is the classSkills row length minus its 9 leading
     * fixed entries.
     */
    private byte skillListLength;
    /**
     * Per enemy, ten [value, counter] pairs. [0] value -1 means dead and counter is turns left to
     * skip; [1] is damage per turn and turns left (caption 中毒); [2] is the pending outcome kind
     * and amount; [3] is an applied effect id and its duration; [4]..[9] are modifiers with turns
     * left, cleared once the counter drops below 0.
     */
    private int[][][] enemyStatus;
    /**
     * Hero status with the same layout as enemyStatus; modifier slots 4, 7 and 8 are percentages,
     * while 5, 6 and 9 are added to evasion, critical chance and counter chance.
     */
    private int[][][] heroStatus;
    /**
     * Second modifier layer for heroes, using slot 1 and slots 4..9 like heroStatus. [0] value -1
     * marks the low-life passive as active, and these values are applied on top of heroStatus.
     */
    private int[][][] heroBuffs;
    /**
     * Index of the acting hero; enemy actions also overwrite it as a scratch index while picking
     * targets.
     */
    private byte currentHero = 0;
    private byte currentEnemy = 0;
    /**
     * Cursor in the skill list, the rage menu or the item list, depending on the step.
     */
    private byte cursorIndex;
    private static BattleScene instance;
    /**
     * startEffect holds the action animations sought by label, resultEffect the battle script
     * loaded when hasBattleScript is set, and currentEffect whichever one state 9 runs.
     */
    private ScriptVm startEffect;
    private ScriptVm resultEffect;
    private ScriptVm currentEffect;

    /**
     * Offsets from screen point (120,160) per formation: row count-1, then slot. With two enemies
     * they land at (40,230) and (63,190).
     */
    private final byte[][][] enemyPositionOffsets = new byte[][][]{
        {{-69, 42}},
        {{-80, 70}, {-57, 30}},
        {{-87, 85}, {-69, 42}, {-50, 12}}
    };

    /**
     * Hero layout in the same form; a lone hero stands at (198,201).
     */
    private final byte[][][] heroPositionOffsets = new byte[][][]{
        {{78, 41}},
        {{76, 68}, {71, 30}},
        {{86, 80}, {78, 41}, {68, 11}}
    };

    /**
     * While set, drawBattlefield paints a flat backColor fill instead of the backdrop.
     */
    private boolean screenFlash = false;
    private int backColor = 0;
    /**
     * Scratch slots shared by the damage formulas. resolveAttack uses 0..2 for the attacker, 3..4
     * for the target and 5..6 for a counter.
     */
    private int[] calc = new int[10];
    /**
     * Queue of up to 30 [kind, value, x, y] damage labels, filled by addDamageNumber and emptied
     * after each draw in state 9.
     */
    private int[][] damageNumbers = new int[30][4];
    /**
     * Up to 6 [text index, x, y] entries pointing into GameData.healTexts.
     */
    private short[][] healNumbers = new short[6][3];
    private byte damageCount = 0;
    private byte healCount = 0;
    /**
     * Running icon slot for the sprite currently being drawn, so each active status takes the next
     * free position.
     */
    private byte iconIndex = 0;
    /**
     * Set when resolveAttack rolls a counter; cleared through clearCounterAttack.
     */
    private boolean counterAttack = false;
    /**
     * While set, every sprite is drawn with one random offset per frame taken from shakeX and
     * shakeY.
     */
    private boolean isShaking = false;
    private byte shakeX = 0;
    private byte shakeY = 0;

    private BattleScene() {
    }

    /**
     * Creates the single scene lazily. Fields keep their values between battles unless load step 0
     * or later steps reset them; bossBattle and hasBattleScript are set only through setBossData.
     */
    public static BattleScene getInstance() {
        if (instance == null) {
            instance = new BattleScene();
        }
        return instance;
    }

    /**
     * Reads a column of the enemy's class row: column 3 is its skill id, and columns 0, 2 and 4
     * are the animation labels for attack, damage over time and a skipped turn.
     */
    private int getUnitInfo(int unit, int index) {
        return GameData.classSkills[unitStats[unit][0]][index];
    }

    /**
     * A zero modifier means none; otherwise it is a percentage, so attack 80 with a modifier of
     * 150 gives 120.
     */
    private int getAttack(int unit) {
        if (enemyStatus[unit][7][0] == 0) return unitStats[unit][8];
        return unitStats[unit][8] * enemyStatus[unit][7][0] / 100;
    }

    /**
     * Same rule as getAttack with slot 8: defense 40 under a 50 modifier gives 20.
     */
    private int getDefense(int unit) {
        if (enemyStatus[unit][8][0] == 0) return unitStats[unit][9];
        return unitStats[unit][9] * enemyStatus[unit][8][0] / 100;
    }

    private int getSkillPower(int unit) {
        return unitStats[unit][10];
    }

    /**
     * Same lookup for heroes through partyStats[unit][0]. Columns 9 and up are the learnable skill
     * ids; lower columns are animation labels for attack (0), damage over time (2), items (3, 4),
     * rage moves (6, 7) and a skipped turn (8).
     */
    private int getSkillInfo(int unit, int index) {
        return GameData.classSkills[partyStats[unit][0]][index];
    }

    /**
     * Critical chance in percent, summing the base value with the status and buff additions.
     */
    private int getHeroCritRate(int unit) {
        return partyStats[unit][3] + heroStatus[unit][6][0] + heroBuffs[unit][6][0];
    }

    private int getMaxHp(int unit) {
        return partyStats[unit][7];
    }

    /**
     * Applies the status percentage, then the buff percentage, each truncated: 100 attack with 120
     * status and 150 buff gives 120, then 180.
     */
    private int getHeroAttack(int unit) {
        int value = partyStats[unit][8];
        if (heroStatus[unit][7][0] != 0) value = value * heroStatus[unit][7][0] / 100;
        if (heroBuffs[unit][7][0] != 0) value = value * heroBuffs[unit][7][0] / 100;
        return value;
    }

    /**
     * Two-step percentage like getHeroAttack, using slot 8 of both tables.
     */
    private int getHeroDefense(int unit) {
        int value = partyStats[unit][9];
        if (heroStatus[unit][8][0] != 0) value = value * heroStatus[unit][8][0] / 100;
        if (heroBuffs[unit][8][0] != 0) value = value * heroBuffs[unit][8][0] / 100;
        return value;
    }

    private int getHeroSkillPower(int unit) {
        return partyStats[unit][10];
    }

    /**
     * unit is a party slot; the GameState arrays are indexed by the hero id stored in that slot.
     */
    private static int getHp(int unit) {
        return GameState.hp[GameState.party[unit]];
    }

    private static int getRage(int unit) {
        return GameState.energy[GameState.party[unit]];
    }

    private static int getLevel(int unit) {
        return GameState.levels[GameState.party[unit]];
    }

    private int getCurrentLife(int unit) {
        return unitStats[unit][13];
    }

    /**
     * Caps rage at 100; no lower bound is applied, so a negative amount can take it below 0.
     */
    private static void addRage(int unit, int amount) {
        GameState.energy[GameState.party[unit]] += amount;
        if (GameState.energy[GameState.party[unit]] > 100) {
            GameState.energy[GameState.party[unit]] = 100;
        }
    }

    // 消耗或恢复 MP；amount 负数消耗MP，正数恢复MP
    // 消耗时（amount < 0）MP不足返回 false 且不减扣；恢复时始终返回 true
    private boolean consumeMp(int unit, int amount) {
        GameState.mp[GameState.party[unit]] += amount;
        if (GameState.mp[GameState.party[unit]] > partyStats[unit][6]) {
            GameState.mp[GameState.party[unit]] = partyStats[unit][6];
        } else if (GameState.mp[GameState.party[unit]] < 0) {
            // Undoes the change: MP 10 with amount -15 gives -5, goes back to 10, and the call
            // reports false.
            GameState.mp[GameState.party[unit]] -= amount;
            return false;
        }
        return true;
    }

    /**
     * Rolls hit, critical and counter for a plain attack and stores the outcome in the target's
     * slot 2, and for a counter in the attacker's slot 2; it changes no life or HP itself. Sprite
     * type 0 is an enemy and type 1 a hero, and layer is the index into that side's tables.
     */
    private void resolveAttack(SpriteBase attacker, SpriteBase target) {
        switch (attacker.type) {
            case 0:
                // Hit bonus: stat 1 scaled by the slot-4 percentage when one is set.
                calc[0] = enemyStatus[attacker.layer][4][0] == 0 ? unitStats[attacker.layer][1] : unitStats[attacker.layer][1] * enemyStatus[attacker.layer][4][0] / 100;
                calc[1] = getAttack(attacker.layer);
                calc[2] = enemyStatus[attacker.layer][6][0] + unitStats[attacker.layer][3];
                break;
            case 1:
                calc[0] = partyStats[attacker.layer][1];
                if (heroStatus[attacker.layer][4][0] != 0) calc[0] = calc[0] * heroStatus[attacker.layer][4][0] / 100;
                if (heroBuffs[attacker.layer][4][0] != 0) calc[0] = calc[0] * heroBuffs[attacker.layer][4][0] / 100;
                calc[1] = getHeroAttack(attacker.layer);
                calc[2] = getHeroCritRate(attacker.layer);
                break;
        }

        switch (target.type) {
            case 0:
                calc[3] = enemyStatus[target.layer][5][0] + unitStats[target.layer][2];
                calc[4] = getDefense(target.layer);

                // A roll above 65 + hit bonus - target penalty misses (outcome 2). A bonus of 20
                // against a penalty of 10 misses on any roll above 75; a bonus large enough makes
                // a miss impossible.
                if (ImageLoader.randomInRange(0, 99) > 65 + calc[0] - calc[3]) {
                    enemyStatus[target.layer][2][0] = 2;
                } else if (ImageLoader.randomInRange(0, 99) < calc[2]) {
                    enemyStatus[target.layer][2][0] = 1;
                    // Damage is atk*atk/(atk+def), then 180..220 percent: attack 50 against
                    // defense 30 gives 2500/80 = 31, and a roll of 200 makes it 62.
                    enemyStatus[target.layer][2][1] = calc[1] * calc[1] / (calc[1] + calc[4]) * ImageLoader.randomInRange(180, 220) / 100;
                } else {
                    enemyStatus[target.layer][2][0] = 0;
                    // Normal hit at 90..110 percent: the same 31 stays 31 at a roll of 100.
                    enemyStatus[target.layer][2][1] = calc[1] * calc[1] / (calc[1] + calc[4]) * ImageLoader.randomInRange(90, 110) / 100;
                }

                // 反击
                if (ImageLoader.randomInRange(0, 99) < enemyStatus[target.layer][9][0] + unitStats[target.layer][4] && enemyStatus[target.layer][2][1] < getCurrentLife(target.layer)) {
                    // The counter is rolled only when the pending hit leaves the enemy with life
                    // left. It stores a 135..165 percent hit on the attacking hero in the hero's
                    // slot 2, alongside the enemy's pending damage.
                    counterAttack = true;
                    calc[5] = getAttack(target.layer);
                    calc[6] = getHeroDefense(attacker.layer);
                    heroStatus[attacker.layer][2][0] = 0;
                    heroStatus[attacker.layer][2][1] = calc[5] * calc[5] / (calc[5] + calc[6]) * ImageLoader.randomInRange(135, 165) / 100;
                }
                break;
            case 1:
                // Hero target: the attacker's penalty sums base evasion with the status and buff
                // additions.
                calc[3] = partyStats[target.layer][2] + heroStatus[target.layer][5][0] + heroBuffs[target.layer][5][0];
                calc[4] = getHeroDefense(target.layer);

                if (ImageLoader.randomInRange(0, 99) > 65 + calc[0] - calc[3]) {
                    heroStatus[target.layer][2][0] = 2;
                } else if (ImageLoader.randomInRange(0, 99) < calc[2]) {
                    heroStatus[target.layer][2][0] = 1;
                    heroStatus[target.layer][2][1] = calc[1] * calc[1] / (calc[1] + calc[4]) * ImageLoader.randomInRange(180, 220) / 100;
                } else {
                    heroStatus[target.layer][2][0] = 0;
                    heroStatus[target.layer][2][1] = calc[1] * calc[1] / (calc[1] + calc[4]) * ImageLoader.randomInRange(90, 110) / 100;
                }

                // 反击
                if (ImageLoader.randomInRange(0, 99) < partyStats[target.layer][4] + heroStatus[target.layer][9][0] + heroBuffs[target.layer][9][0] && heroStatus[target.layer][2][1] < getHp(target.layer)) {
                    // Same counter rule, but survival is judged against the hero's HP in
                    // GameState; the counter hit lands in the attacking enemy's slot 2.
                    counterAttack = true;
                    calc[5] = getHeroAttack(target.layer);
                    calc[6] = getDefense(attacker.layer);
                    enemyStatus[attacker.layer][2][0] = 0;
                    enemyStatus[attacker.layer][2][1] = calc[5] * calc[5] / (calc[5] + calc[6]) * ImageLoader.randomInRange(135, 165) / 100;
                }
                break;
        }
    }

    /**
     * Applies one skill to one target by storing a pending outcome in slot 2 and, by chance, an
     * effect in slot 3. Enemies always use their class skill (column 3) and ignore skillIndex;
     * heroes use class column skillIndex. skillData column 2 chooses the kind: 0 damage, 1 an
     * outcome of kind 3 with the skill's rate, 2 effect only. Attacker and target combinations
     * with no case change nothing.
     */
    private void performSkill(SpriteBase attacker, SpriteBase target, int skillIndex) {
        switch (attacker.type) {
            case 0:
                // Column 1 of the skill row is its rate, added to skill power in the damage
                // formula or stored directly for kind 1.
                short rate = GameData.skillData[getUnitInfo(attacker.layer, 3)][1];
                switch (GameData.skillData[getUnitInfo(attacker.layer, 3)][2]) {
                    case 0:
                        calc[0] = unitStats[attacker.layer][5];
                        calc[1] = getSkillPower(attacker.layer);
                        calc[2] = getAttack(attacker.layer);

                        switch (target.type) {
                            case 1:
                                calc[3] = getHeroDefense(target.layer);
                                calc[4] = getHeroSkillPower(target.layer);
                                heroStatus[target.layer][2][0] = 0;
                                // Multiplier 10, power 20, rate 30 and attack 60 against defense
                                // 40 plus skill power 20, with roll 100: 10*50/10 = 50, times 60 =
                                // 3000, /60 = 50, then *100/1000 = 5.
                                heroStatus[target.layer][2][1] = calc[0] * (calc[1] + rate) / 10 * calc[2] / (calc[3] + calc[4]) * ImageLoader.randomInRange(90, 110) / 1000;
                                // Effect roll: a roll below column 5 applies the effect id from
                                // column 4 with the duration from effectTable[id][0]; a failed
                                // roll clears any earlier effect in slot 3.
                                if (ImageLoader.randomInRange(0, 99) < GameData.skillData[getUnitInfo(attacker.layer, 3)][5]) {
                                    heroStatus[target.layer][3][0] = GameData.skillData[getUnitInfo(attacker.layer, 3)][4];
                                    heroStatus[target.layer][3][1] = GameData.effectTable[heroStatus[target.layer][3][0]][0];
                                } else {
                                    heroStatus[target.layer][3][0] = 0;
                                    heroStatus[target.layer][3][1] = 0;
                                }
                                break;
                        }
                        break;
                    case 1:
                        switch (target.type) {
                            case 0:
                                // Kind 1 on an enemy target queues outcome kind 3 with the skill's
                                // rate as its amount.
                                enemyStatus[target.layer][2][0] = 3;
                                enemyStatus[target.layer][2][1] = rate;

                                if (ImageLoader.randomInRange(0, 99) < GameData.skillData[getUnitInfo(attacker.layer, 3)][5]) {
                                    enemyStatus[target.layer][3][0] = GameData.skillData[getUnitInfo(attacker.layer, 3)][4];
                                    enemyStatus[target.layer][3][1] = GameData.effectTable[enemyStatus[target.layer][3][0]][0];
                                } else {
                                    enemyStatus[target.layer][3][0] = 0;
                                    enemyStatus[target.layer][3][1] = 0;
                                }
                                break;
                        }
                        break;
                    case 2:
                        switch (target.type) {
                            case 0:
                                if (ImageLoader.randomInRange(0, 99) < GameData.skillData[getUnitInfo(attacker.layer, 3)][5]) {
                                    enemyStatus[target.layer][3][0] = GameData.skillData[getUnitInfo(attacker.layer, 3)][4];
                                    enemyStatus[target.layer][3][1] = GameData.effectTable[enemyStatus[target.layer][3][0]][0];
                                } else {
                                    enemyStatus[target.layer][3][0] = 0;
                                    enemyStatus[target.layer][3][1] = 0;
                                }
                                break;
                            case 1:
                                if (ImageLoader.randomInRange(0, 99) < GameData.skillData[getUnitInfo(attacker.layer, 3)][5]) {
                                    heroStatus[target.layer][3][0] = GameData.skillData[getUnitInfo(attacker.layer, 3)][4];
                                    heroStatus[target.layer][3][1] = GameData.effectTable[heroStatus[target.layer][3][0]][0];
                                } else {
                                    heroStatus[target.layer][3][0] = 0;
                                    heroStatus[target.layer][3][1] = 0;
                                }
                                break;
                        }
                        break;
                }
                break;
            case 1:
                // The short declared in the enemy case is reused, since all cases of a switch
                // share one scope.
                rate = GameData.skillData[getSkillInfo(attacker.layer, skillIndex)][1];
                switch (GameData.skillData[getSkillInfo(attacker.layer, skillIndex)][2]) {
                    case 0:
                        calc[0] = partyStats[attacker.layer][5];
                        calc[1] = getHeroSkillPower(attacker.layer);
                        calc[2] = getHeroAttack(attacker.layer);

                        switch (target.type) {
                            case 0:
                                calc[3] = getDefense(target.layer);
                                calc[4] = getSkillPower(target.layer);
                                enemyStatus[target.layer][2][0] = 0;
                                // Same skill formula with the roles swapped: hero multiplier,
                                // skill power and attack against enemy defense plus enemy skill
                                // power.
                                enemyStatus[target.layer][2][1] = calc[0] * (calc[1] + rate) / 10 * calc[2] / (calc[3] + calc[4]) * ImageLoader.randomInRange(90, 110) / 1000;

                                if (ImageLoader.randomInRange(0, 99) < GameData.skillData[getSkillInfo(attacker.layer, skillIndex)][5]) {
                                    enemyStatus[target.layer][3][0] = GameData.skillData[getSkillInfo(attacker.layer, skillIndex)][4];
                                    enemyStatus[target.layer][3][1] = GameData.effectTable[enemyStatus[target.layer][3][0]][0];
                                } else {
                                    enemyStatus[target.layer][3][0] = 0;
                                    enemyStatus[target.layer][3][1] = 0;
                                }
                                break;
                        }
                        break;
                    case 1:
                        switch (target.type) {
                            case 1:
                                // For heroes, kind 1 only acts on hero targets and, unlike the
                                // enemy version, rolls no effect.
                                heroStatus[target.layer][2][0] = 3;
                                heroStatus[target.layer][2][1] = rate;
                                break;
                        }
                        break;
                    case 2:
                        switch (target.type) {
                            case 0:
                                if (ImageLoader.randomInRange(0, 99) < GameData.skillData[getSkillInfo(attacker.layer, skillIndex)][5]) {
                                    enemyStatus[target.layer][3][0] = GameData.skillData[getSkillInfo(attacker.layer, skillIndex)][4];
                                    enemyStatus[target.layer][3][1] = GameData.effectTable[enemyStatus[target.layer][3][0]][0];
                                } else {
                                    enemyStatus[target.layer][3][0] = 0;
                                    enemyStatus[target.layer][3][1] = 0;
                                }
                                break;
                            case 1:
                                if (ImageLoader.randomInRange(0, 99) < GameData.skillData[getSkillInfo(attacker.layer, skillIndex)][5]) {
                                    heroStatus[target.layer][3][0] = GameData.skillData[getSkillInfo(attacker.layer, skillIndex)][4];
                                    heroStatus[target.layer][3][1] = GameData.effectTable[heroStatus[target.layer][3][0]][0];
                                } else {
                                    heroStatus[target.layer][3][0] = 0;
                                    heroStatus[target.layer][3][1] = 0;
                                }
                                break;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Loading happens one step at a time in update() state 0, not here.
     */
    public final void init() {
    }

    /**
     * Selection sort ascending on posY + (state << 16). A sprite with a higher state field draws
     * after every lower one, and within one state value a larger posY draws later. Example: posY
     * 200 at state 0 (key 200) draws before posY 100 at state 1 (key 65636).
     */
    private void sortSprites() {
        for (byte i = 0; i < sprites.length - 1; i++) {
            byte smallest = i;
            for (byte j = (byte) (i + 1); j < sprites.length; j++) {
                if (sprites[j].posY + (sprites[j].state << 16) < sprites[smallest].posY + (sprites[smallest].state << 16)) {
                    smallest = j;
                }
            }
            if (smallest != i) {
                SpriteBase temp = sprites[i];
                sprites[i] = sprites[smallest];
                sprites[smallest] = temp;
            }
        }
    }

    /**
     * Drops every image, sprite and table and releases both script buffers, then requests garbage
     * collection. It expects a fully loaded battle, because enemies, heroes, skillActors,
     * heroIcons, bodyImages and commandMenu are dereferenced without null checks; load state 0
     * rebuilds all of it.
     */
    public final void release() {
        statusIcons = null;
        sprites = null;
        for (byte i = 0; i < enemies.length; i++) {
            enemies[i].release();
        }
        enemies = null;
        for (byte i = 0; i < heroes.length; i++) {
            heroes[i].release();
        }
        heroes = null;
        for (byte i = 0; i < skillActors.length; i++) {
            skillActors[i].release();
        }
        skillActors = null;
        for (byte i = 0; i < heroIcons.length; i++) {
            heroIcons[i] = null;
        }
        heroIcons = null;

        for (byte i = 0; i < bodyImages.length; i++) {
            bodyImages[i] = null;
        }
        bodyImages = null;
        arrowImage = null;
        eventLog = null;
        enemyHighlight = null;
        allyHighlight = null;
        bossIds = null;
        expRates = null;
        bossLoot = null;
        unitNames = null;
        unitStats = null;
        partyStats = null;
        enemyGauges = null;
        enemyPositions = null;
        heroPositions = null;
        targets = null;
        enemyStatus = null;
        heroStatus = null;
        heroBuffs = null;
        commandMenu.release();
        commandMenu = null;
        backgroundImage = null;
        if (startEffect != null) {
            ScriptVm.releaseData(startEffect);
            startEffect = null;
        }

        if (resultEffect != null) {
            ScriptVm.releaseData(resultEffect);
            resultEffect = null;
        }
        System.gc();
    }

    public final void draw(Graphics graphics) {
        // Picks what to paint by state; state 0 shows the loading screen with step as its
        // progress.
        switch (state) {
            case 0:
                MenuScreen.getInstance();
                MenuScreen.drawLoading(graphics, step);
                break;
            case 2:
                drawBattlefield(graphics);

                switch (step) {
                    case 1:
                        drawHpBars(graphics);
                        commandMenu.drawWorld(graphics);
                        // At full rage, unless the menu sits on position 2, frame 5 is overlaid
                        // with sub-frame frameCounter % 8 >> 1, which runs 0..3 and changes every
                        // two frames.
                        if (getRage(currentHero) == 100 && commandMenu.sequence != 2) {
                            commandMenu.drawFrame(graphics, 5, GameCanvas.frameCounter % 8 >> 1);
                        }
                        break;
                    case 3:
                        // The pointer and bars are hidden while the attack animation is pending.
                        if (!actionPending) {
                            drawHpBars(graphics);
                            // Pointer above the current target; ((frameCounter >> 2) % 2 << 1)
                            // shifts it 0 or 2 pixels and toggles every four frames.
                            graphics.drawImage(arrowImage, enemies[targets[0][1]].posX + 15 + ((GameCanvas.frameCounter >> 2) % 2 << 1), enemies[targets[0][1]].posY - 30, 0);
                        }
                        break;
                    case 4:
                        switch (subState) {
                            case 0:
                                MenuScreen.getInstance().drawSkillList(graphics, currentHero, cursorIndex, skillCount);
                                break;
                            case 1:
                                drawHpBars(graphics);

                                // One pointer per selected target; hero targets use a transformed
                                // arrow region placed 30 pixels to the hero's left.
                                for (byte i = 0; i < targetCount; i++) {
                                    switch (targets[i][0]) {
                                        case 0:
                                            graphics.drawImage(arrowImage, enemies[targets[i][1]].posX + 15 + ((GameCanvas.frameCounter >> 2) % 2 << 1), enemies[targets[i][1]].posY - 30, 0);
                                            break;
                                        case 1:
                                            Painter.drawRegion(graphics, arrowImage, 0, 0, 17, 11, 1, heroes[targets[i][1]].posX - 30 + ((GameCanvas.frameCounter >> 2) % 2 << 1), heroes[targets[i][1]].posY - 30);
                                            break;
                                    }
                                }
                                break;
                        }
                        break;
                    case 5:
                        switch (subState) {
                            case 0:
                                MenuScreen.getInstance().drawSlotPanel(graphics, currentHero, cursorIndex);
                                break;
                            case 1:
                                drawHpBars(graphics);
                                graphics.drawImage(arrowImage, enemies[targets[0][1]].posX + 15 + ((GameCanvas.frameCounter >> 2) % 2 << 1), enemies[targets[0][1]].posY - 30, 0);
                                break;
                        }
                        break;
                    case 6:
                        switch (subState) {
                            case 0:
                                MenuScreen.getInstance().drawListView(graphics, cursorIndex);
                                break;
                            case 1:
                                // Target side 3, a fallen hero picked for revival, is pointed at
                                // the same way as a living hero.
                                for (byte i = 0; i < targetCount; i++) {
                                    switch (targets[i][0]) {
                                        case 0:
                                            graphics.drawImage(arrowImage, enemies[targets[i][1]].posX + 15 + ((GameCanvas.frameCounter >> 2) % 2 << 1), enemies[targets[i][1]].posY - 30, 0);
                                            break;
                                        case 1:
                                        case 3:
                                            Painter.drawRegion(graphics, arrowImage, 0, 0, 17, 11, 1, heroes[targets[i][1]].posX - 30 + ((GameCanvas.frameCounter >> 2) % 2 << 1), heroes[targets[i][1]].posY - 30);
                                            break;
                                    }
                                }
                                break;
                        }
                        break;
                    case 7:
                        MenuScreen.getInstance().drawShopPage(graphics);
                        break;
                }
                break;
            // States 6 and 8 both hand the whole screen to the SmsShop.
            case 6:
            case 8:
                SmsShop.getInstance().render(graphics);
                break;
            // Game-over screen: black fill and a centred caption.
            case 7:
                Painter.fillRect(graphics, 0, 0, 0, 240, 320);
                Painter.drawText(graphics, "游戏结束！", 120, 160, Graphics.HCENTER | Graphics.BASELINE, 16777215);
                break;
            case 9:
                drawBattlefield(graphics);

                // Kinds 0 and 3 use the small digit strip with a 7-pixel mark, kinds 1 and 4 the
                // large strip with a 12-pixel mark, and kind 2 is an image region with no number.
                if (showDamage) {
                    for (byte i = 0; i < damageCount; i++) {
                        switch (damageNumbers[i][0]) {
                            case 0:
                                Painter.drawRegion(graphics, GameData.numberImages[1], 83, 0, 7, 7, 0, damageNumbers[i][2] - 7, damageNumbers[i][3]);
                                Painter.drawNumber(graphics, damageNumbers[i][1], damageNumbers[i][2], damageNumbers[i][3], 1, 0);
                                break;
                            case 1:
                                Painter.drawRegion(graphics, GameData.numberImages[0], 132, 0, 12, 14, 0, damageNumbers[i][2] - 16, damageNumbers[i][3]);
                                Painter.drawNumber(graphics, damageNumbers[i][1], damageNumbers[i][2] - 4, damageNumbers[i][3], 0, 0);
                                break;
                            case 2:
                                Painter.drawRegion(graphics, GameData.numberImages[0], 144, 0, 39, 14, 0, damageNumbers[i][2] - 17, damageNumbers[i][3]);
                                break;
                            case 3:
                                Painter.drawRegion(graphics, GameData.numberImages[1], 76, 0, 7, 8, 0, damageNumbers[i][2] - 7, damageNumbers[i][3]);
                                Painter.drawNumber(graphics, damageNumbers[i][1], damageNumbers[i][2], damageNumbers[i][3], 1, 0);
                                break;
                            case 4:
                                Painter.drawRegion(graphics, GameData.numberImages[0], 120, 0, 12, 14, 0, damageNumbers[i][2] - 16, damageNumbers[i][3]);
                                Painter.drawNumber(graphics, damageNumbers[i][1], damageNumbers[i][2] - 4, damageNumbers[i][3], 0, 0);
                                break;
                        }
                    }
                    // The queue is emptied after each draw, so a label is visible only on frames
                    // in which it was queued again.
                    damageCount = 0;
                }

                if (showHeal) {
                    for (byte i = 0; i < healCount; i++) {
                        Painter.drawOutlinedText(graphics, GameData.healTexts[healNumbers[i][0]], healNumbers[i][1], healNumbers[i][2], Graphics.HCENTER | Graphics.TOP, 2138025, 0);
                    }
                    // Heal texts are consumed the same way, once per draw.
                    healCount = 0;
                }
                break;
            case 10:
                // Once battleEnded is set, state 10 keeps showing the battlefield under the
                // refusal dialog instead of the shop.
                if (!battleEnded) {
                    SmsShop.getInstance().render(graphics);
                } else {
                    drawBattlefield(graphics);
                }
                break;
            default:
                drawBattlefield(graphics);
        }

        // The dialog box is painted over every state whenever GameScreen reports one is shown.
        if (GameScreen.getInstance().dialogShown) {
            DialogBox.getInstance().render(graphics);
        }
    }

    /**
     * Bars for living enemies only. Fill = life*46/max >> 1 out of 23 pixels: 30 of 60 life gives
     * 23 >> 1 = 11.
     */
    private void drawHpBars(Graphics graphics) {
        for (byte i = 0; i < enemies.length; i++) {
            if (enemyStatus[i][0][0] != -1) {
                MenuScreen.drawBar(graphics, enemyPositions[i][0] - 12, enemyPositions[i][1] - 53, UiConstants.colorPalette[0], UiConstants.colorPalette[1], unitStats[i][13] * 46 / unitStats[i][7] >> 1, 23);
            }
        }
    }

    /**
     * Draws the backdrop, every sprite in depth order with its base frame, shake and status icons,
     * then the top caption, the gauge track with per-unit markers (outside state 9) and the bottom
     * party panel.
     */
    private void drawBattlefield(Graphics graphics) {
        if (!screenFlash && backgroundImage != null) {
            graphics.drawImage(backgroundImage, 120, 30, Graphics.HCENTER | Graphics.TOP);
        } else {
            graphics.setColor(backColor);
            graphics.fillRect(0, 0, 240, 320);
        }

        // Re-sorted each frame because sprites move during animations.
        sortSprites();

        // One offset in -2..2 is drawn per frame and applied to every sprite, then undone after
        // each sprite is drawn, so positions do not drift.
        if (isShaking) {
            shakeX = (byte) ImageLoader.randomInRange(-2, 2);
            shakeY = (byte) ImageLoader.randomInRange(-2, 2);
        }

        for (int i = 0; i < sprites.length; i++) {
            // tick advances the sprite's own animation before it is drawn.
            sprites[i].tick();

            if (isShaking) {
                sprites[i].move(shakeX, shakeY);
            }

            switch (sprites[i].type) {
                case 0:
                    // Frame 2 of a living unit is drawn before its body; dead units skip it.
                    if (enemyStatus[sprites[i].layer][0][0] != -1) {
                        sprites[i].drawFrame(graphics, 2, 0);
                    }
                    break;
                case 1:
                    if (heroStatus[sprites[i].layer][0][0] != -1) {
                        sprites[i].drawFrame(graphics, 2, 0);
                    }
                    break;
            }
            // The sprite is lifted by its timer value only for drawing, then put back.
            sprites[i].move(0, -sprites[i].timer);
            sprites[i].drawWorld(graphics);
            sprites[i].move(0, sprites[i].timer);

            if (isShaking) {
                sprites[i].move(-shakeX, -shakeY);
            }

            // Status icons are drawn only while a hero is acting (state 2).
            if (state == 2) {
                SpriteBase actor = sprites[i];
                iconIndex = 0;

                switch (actor.type) {
                    case 0:
                        if (enemyStatus[actor.layer][0][0] != -1) {
                            // Icon per slot: damage over time 2, slot 4 icon 4, slot 6 icon 1,
                            // slot 8 icon 3, slot 7 icon 5, slot 5 icon 0, skip-turn counter icon
                            // 8; each active one takes the next free position.
                            if (enemyStatus[actor.layer][1][0] != 0) {
                                drawStatusIcon(graphics, actor, 2, iconIndex);
                                iconIndex++;
                            }

                            if (enemyStatus[actor.layer][4][0] != 0) {
                                drawStatusIcon(graphics, actor, 4, iconIndex);
                                iconIndex++;
                            }

                            if (enemyStatus[actor.layer][6][0] != 0) {
                                drawStatusIcon(graphics, actor, 1, iconIndex);
                                iconIndex++;
                            }

                            if (enemyStatus[actor.layer][8][0] != 0) {
                                drawStatusIcon(graphics, actor, 3, iconIndex);
                                iconIndex++;
                            }

                            if (enemyStatus[actor.layer][7][0] != 0) {
                                drawStatusIcon(graphics, actor, 5, iconIndex);
                                iconIndex++;
                            }

                            if (enemyStatus[actor.layer][5][0] != 0) {
                                drawStatusIcon(graphics, actor, 0, iconIndex);
                                iconIndex++;
                            }

                            if (enemyStatus[actor.layer][0][1] != 0) {
                                drawStatusIcon(graphics, actor, 8, iconIndex);
                                iconIndex++;
                            }
                        }
                        break;
                    case 1:
                        if (heroStatus[actor.layer][0][0] != -1) {
                            if (heroStatus[actor.layer][1][0] != 0) {
                                drawStatusIcon(graphics, actor, 2, iconIndex);
                                iconIndex++;
                            }

                            if (heroStatus[actor.layer][4][0] != 0) {
                                drawStatusIcon(graphics, actor, 4, iconIndex);
                                iconIndex++;
                            }

                            if (heroStatus[actor.layer][6][0] != 0) {
                                drawStatusIcon(graphics, actor, 1, iconIndex);
                                iconIndex++;
                            }

                            if (heroStatus[actor.layer][8][0] != 0) {
                                drawStatusIcon(graphics, actor, 3, iconIndex);
                                iconIndex++;
                            }

                            if (heroStatus[actor.layer][7][0] != 0) {
                                drawStatusIcon(graphics, actor, 5, iconIndex);
                                iconIndex++;
                            }

                            if (heroStatus[actor.layer][5][0] != 0) {
                                drawStatusIcon(graphics, actor, 0, iconIndex);
                                iconIndex++;
                            }

                            // Hero-only icons: 6 while the low-life passive is on, 7 for a buff in
                            // slot 8.
                            if (heroBuffs[actor.layer][0][0] == -1) {
                                drawStatusIcon(graphics, actor, 6, iconIndex);
                                iconIndex++;
                            }

                            if (heroBuffs[actor.layer][8][0] != 0) {
                                drawStatusIcon(graphics, actor, 7, iconIndex);
                                iconIndex++;
                            }

                            if (heroStatus[actor.layer][0][1] != 0) {
                                drawStatusIcon(graphics, actor, 8, iconIndex);
                                iconIndex++;
                            }
                        }
                        break;
                }
            }
        }

        MenuScreen.getInstance().drawUiBox(graphics, 11, 0, 0, 240, 30);
        Painter.drawText(graphics, statusText, 20, 15 - UiConstants.halfFontHeight, Graphics.TOP | Graphics.LEFT, 16777215);

        // The gauge track is hidden while state 9 runs a script.
        if (state != 9) {
            MenuScreen.getInstance().drawUiBox(graphics, 25, 65, 60, 110, 6);
            graphics.setColor(13608066);

            // Highlight flags are cleared and rebuilt every frame from the current step, subState
            // and targets.
            for (byte i = 0; i < enemies.length; i++) {
                enemyHighlight[i] = false;
            }

            for (byte i = 0; i < heroes.length; i++) {
                allyHighlight[i] = false;
            }

            switch (state) {
                case 2:
                    allyHighlight[currentHero] = true;

                    switch (step) {
                        case 3:
                            enemyHighlight[targets[0][1]] = true;
                            break;
                        case 4:
                        case 5:
                        case 6:
                            if (subState == 1) {
                                for (int i = 0; i < targetCount; i++) {
                                    switch (targets[i][0]) {
                                        case 0:
                                            enemyHighlight[targets[i][1]] = true;
                                            break;
                                        case 1:
                                            allyHighlight[targets[i][1]] = true;
                                            break;
                                    }
                                }
                            }
                            break;
                    }
                    break;
            }

            for (byte i = 0; i < enemies.length; i++) {
                if (enemyStatus[i][0][0] != -1) {
                    // Gauges above 800 are drawn at 800, so gauge >> 3 maps 0..800 to 0..100
                    // pixels along the track from x 70; a gauge of 400 draws at x 120.
                    short gauge = enemyGauges[i] > 800 ? (short) 800 : enemyGauges[i];
                    if (enemyHighlight[i]) {
                        // A raised enemy marker uses the highlighted image, and its height also
                        // depends on GameCanvas.frameCounter >> 4.
                        graphics.drawImage(bodyImages[5], 70 + (gauge >> 3), 70 - (GameCanvas.frameCounter >> 4) - 4, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        graphics.drawImage(bodyImages[4], 70 + (gauge >> 3), 66, Graphics.HCENTER | Graphics.TOP);
                    }
                }
            }

            for (byte i = 0; i < heroes.length; i++) {
                if (heroStatus[i][0][0] != -1) {
                    short gauge = heroGauges[i] > 800 ? (short) 800 : heroGauges[i];
                    if (allyHighlight[i]) {
                        // A highlighted hero gets a filled rounded backing under its marker;
                        // bodyImages is indexed by the hero id, not the party slot.
                        graphics.fillRoundRect(64 + (gauge >> 3), 70 + (GameCanvas.frameCounter >> 4) - 27, 12, 16, 10, 10);
                        graphics.drawImage(bodyImages[GameState.party[i]], 70 + (gauge >> 3), 70 + (GameCanvas.frameCounter >> 4) - 10, Graphics.HCENTER | Graphics.BOTTOM);
                    } else {
                        graphics.drawImage(bodyImages[GameState.party[i]], 70 + (gauge >> 3), 60, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                }
            }
        }

        // Bottom party panel; the acting hero's 73-pixel column is lit in state 2, and in state 9
        // only while a hero action is pending.
        graphics.setColor(293541);
        graphics.fillRect(0, 250, 240, 70);

        switch (state) {
            case 2:
                graphics.setColor(53469);
                // Columns start at x 12 and are 73 pixels wide, so slot 1 spans 85..157.
                graphics.fillRect(12 + 73 * currentHero, 250, 73, 70);
                break;
            case 9:
                if (actionType == 2) {
                    graphics.setColor(53469);
                    graphics.fillRect(12 + 73 * currentHero, 250, 73, 70);
                }
                break;
        }

        // Icon centred at 48 + 73*i, with the hero's stats drawn below it.
        for (byte i = 0; i < GameState.party.length; i++) {
            graphics.drawImage(heroIcons[i], 48 + i * 73, 255, Graphics.HCENTER | Graphics.TOP);
            MenuScreen.getInstance().drawStats(graphics, 12 + i * 73, 275, GameState.party[i]);
        }

        MenuScreen.getInstance().drawUiBox(graphics, 12, 0, 250, 240, 70);
    }

    /**
     * slot % 3 maps 0 to column 1, 1 to column 2 and 2 to column 0, 10 pixels apart, and every
     * third slot starts a row 10 pixels higher. Slot 0 lands at x-5, slot 1 at x+5, slot 2 at
     * x-15, and slot 3 at x-5 one row up.
     */
    private void drawStatusIcon(Graphics graphics, SpriteBase actor, int icon, int slot) {
        Painter.drawRegion(graphics, statusIcons, icon * 9, 0, 9, 9, 0, actor.posX - 15 + 10 * (slot % 3 == 0 ? 1 : slot % 3 == 1 ? 2 : 0), actor.posY - 65 - 10 * (slot / 3));
    }

    public final void update() {
        switch (state) {
            // Loading runs one step per call, so the loading screen can redraw between steps;
            // step++ below moves on, except at step 10, which leaves state 0.
            case 0:
                switch (step) {
                    case 0:
                        // Step 0 hides the canvas and resets the flags for a new battle.
                        GameCanvas.getInstance().setHidden(true);
                        GameCanvas.getInstance().wiping = false;
                        GameScreen.getInstance().dialogShown = false;
                        roundOver = false;
                        fled = false;
                        battleEnded = false;
                        statusText = "";
                        currentHero = 0;
                        MusicPlayer.stopMusicIfOn();
                        break;
                    case 1:
                        MenuScreen.getInstance();
                        MenuScreen.releaseImage();
                        break;
                    case 2:
                        GameCanvas.getInstance().init();
                        break;
                    case 3:
                        GameData.getInstance().load();
                        backgroundImage = ImageLoader.loadImage(new StringBuffer().append("/f/").append(GameData.mapCode).append("m").toString());
                        bodyImages = new Image[6];
                        for (byte i = 0; i < 6; i++) {
                            // Slot 3 of bodyImages is skipped.
                            if (i != 3) {
                                bodyImages[i] = ImageLoader.loadImage(new StringBuffer().append("/f/bh").append(i).toString());
                            }
                        }
                        commandMenu = FixedSprite.load("c");
                        arrowImage = ImageLoader.loadImage("/f/ar");
                        statusIcons = ImageLoader.loadImage("/f/bf");
                        break;
                    case 4:
                        // Action animations come from ScriptVm mode 0; startAnimation later seeks
                        // their labels.
                        startEffect = new ScriptVm(this, 0);
                        ScriptVm.loadCode(startEffect);
                        break;
                    case 5:
                        // Heroes come first: initSkills at step 8 sizes its pool from both heroes
                        // and enemies, and the sprite list at step 9 needs all three pools.
                        initHeroes();
                        break;
                    case 6:
                        if (bossBattle) {
                            // Boss tables are allocated here, sized by bossIds, and loadEnemies
                            // fills them from files.
                            unitStats = new int[bossIds.length][14];
                            enemies = new FixedSprite[bossIds.length];
                            enemyHighlight = new boolean[bossIds.length];
                            enemyPositions = new short[bossIds.length][2];
                            enemyGauges = new short[bossIds.length];
                            enemyStatus = new int[bossIds.length][10][2];
                            unitNames = new String[bossIds.length];
                            expRates = new byte[bossIds.length];
                            bossLoot = new short[bossIds.length][][];
                            loadEnemies();
                        } else {
                            initEnemies();
                        }
                        break;
                    case 7:
                        if (hasBattleScript) {
                            resultEffect = new ScriptVm(this, 1);
                            ScriptVm.loadLevel(resultEffect, scriptId);
                        }
                        break;
                    case 8:
                        initSkills();
                        break;
                    case 9:
                        // Combined draw list: enemies, then heroes, then skill actors.
                        sprites = new SpriteBase[enemies.length + heroes.length + skillActors.length];
                        byte index = 0;
                        for (int i = 0; i < enemies.length; i++) {
                            sprites[index] = enemies[i];
                            index++;
                        }
                        for (int i = 0; i < heroes.length; i++) {
                            sprites[index] = heroes[i];
                            index++;
                        }
                        for (int i = 0; i < skillActors.length; i++) {
                            sprites[index] = skillActors[i];
                            index++;
                        }
                        sortSprites();
                        GameCanvas.getInstance().init();
                        break;
                    case 10:
                        GameCanvas.getInstance().setHidden(false);
                        MusicPlayer.setTrack((byte) 3);
                        if (hasBattleScript) {
                            // A battle-start section of the script, when found, runs first in
                            // state 9; otherwise the gauges start filling.
                            if (ScriptVm.seekBattleStart(resultEffect)) {
                                currentEffect = resultEffect;
                                ScriptVm.advanceScript(currentEffect);
                                setBattleState(9);
                                return;
                            }
                            setBattleState(1);
                            return;
                        }
                        setBattleState(1);
                        return;
                }
                step++;
                break;
            case 1:
                updateAtb();
                break;
            case 2:
                updateHeroAction();
                break;
            case 3:
                updateEnemyAction();
                break;
            case 5:
                // Results advance only while no dialog is up; key 400 closes the current dialog
                // below.
                if (!GameScreen.getInstance().dialogShown) {
                    if (victory) {
                        // One eventLog row per step, each shown as a dialog.
                        if (step < eventCount) {
                            switch (eventLog[step][0]) {
                                case 0:
                                    int value = eventLog[step][2];
                                    // Boss experience is logged before the ×10 grant, so the
                                    // display multiplies by 10 to match what was added.
                                    if (bossBattle) {
                                        value *= 10;
                                    }
                                    DialogBox.getInstance().setTwoLineText(new StringBuffer().append(GameData.heroNames[eventLog[step][1]]).append("获得经验：").toString().toCharArray(), new StringBuffer().append("").append(value).toString().toCharArray());
                                    break;
                                case 1:
                                    DialogBox.getInstance().setTwoLineText(new StringBuffer().append(GameData.heroNames[eventLog[step][1]]).append("升级到：").toString().toCharArray(), new StringBuffer().append("").append(eventLog[step][2]).append("级").toString().toCharArray());
                                    break;
                                case 2:
                                    // Kind 2 stores a party slot in column 1, while kinds 0 and 1
                                    // store the hero id.
                                    DialogBox.getInstance().setIndexedText(new StringBuffer().append(GameData.heroNames[GameState.party[eventLog[step][1]]]).append("学会技能：").toString().toCharArray(), GameData.skillNames[getSkillInfo(eventLog[step][1], eventLog[step][2])], 14973183);
                                    break;
                                case 3:
                                    // Kind 3 columns: item table, item index and count.
                                    DialogBox.getInstance().setIndexedText(new StringBuffer().append("获得").append(eventLog[step][3]).append("个").toString().toCharArray(), SkillTable.itemAttributes[eventLog[step][1]][eventLog[step][2]], SkillTable.getRarityColor(eventLog[step][1], eventLog[step][2]));
                                    break;
                                case 5:
                                    DialogBox.getInstance().setTwoLineText("获得金钱：".toCharArray(), new StringBuffer().append("").append(eventLog[step][1]).toString().toCharArray());
                                    break;
                            }
                            step++;
                        } else {
                            // Once every row is shown: wipe, stop music, free everything and hand
                            // control back. Boss battles return to event mode 6 and advance the
                            // event script; other battles return to mode 1.
                            GameCanvas.getInstance().startWipe(1);
                            MusicPlayer.stopMusicIfOn();
                            release();
                            if (bossBattle) {
                                GameScreen.getInstance().setMode(6);
                                EventScript.getInstance().advance();
                            } else {
                                GameScreen.getInstance().setMode(1);
                            }
                            return;
                        }
                    } else if (fled) {
                        GameCanvas.getInstance().startWipe(1);
                        MusicPlayer.stopMusicIfOn();
                        release();
                        GameScreen.getInstance().setMode(6);
                        EventScript.getInstance().advance();
                        return;
                    } else {
                        // Defeat sequence: step 0 shows the message, and step 1 opens the SmsShop
                        // offer in state 6.
                        switch (step) {
                            case 0:
                                DialogBox.getInstance().setText(1, "全军覆没!".toCharArray());
                                step = 1;
                                break;
                            case 1:
                                SmsShop.getInstance().begin(SmsShop.codeFive, 1);
                                setBattleState(6);
                                break;
                            case 2:
                                setBattleState(7);
                                break;
                        }
                    }
                } else if (GameCanvas.consumeKey(400)) {
                    GameScreen.getInstance().dialogShown = false;
                    return;
                }
                break;
            case 6:
                // The shop stays open while handleInput returns true; false ends in the game-over
                // state 7.
                if (!SmsShop.getInstance().handleInput()) {
                    setBattleState(7);
                    return;
                }
                break;
            case 7:
                // Game over: on key 400 the game data is reset and saved, and control moves to the
                // main menu.
                if (GameCanvas.consumeKey(400)) {
                    MusicPlayer.stopMusicIfOn();
                    release();
                    GameData.getInstance();
                    GameData.resetGameData();
                    GameData.getInstance().saveProgress();
                    GameScreen.getInstance().init();
                    GameCanvas.getInstance().setScene(MainMenu.getInstance());
                    return;
                }
                break;
            case 8:
                // From state 8, the closed shop returns straight to the command menu.
                // setBattleState followed by switchState(1) skips step 0, so durations and damage
                // over time are not processed a second time.
                if (!SmsShop.getInstance().handleInput()) {
                    setBattleState(2);
                    switchState(1);
                    return;
                }
                break;
            case 9:
                // update() has no exit from state 9 of its own; only setBattleState or a write to
                // the public state field moves it on.
                ScriptVm.runScript(currentEffect);
                break;
            case 10:
                // After a refusal dialog, key 400 closes it and returns to the command menu.
                if (battleEnded) {
                    if (GameCanvas.consumeKey(400)) {
                        GameScreen.getInstance().dialogShown = false;
                        setBattleState(2);
                        switchState(1);
                        return;
                    }
                } else if (!SmsShop.getInstance().handleInput()) {
                    // subState 0, set when the shop opened from the menu, returns to the command
                    // menu; subState 1 continues into state 9.
                    switch (subState) {
                        case 0:
                            setBattleState(2);
                            switchState(1);
                            return;
                        case 1:
                            setBattleState(9);
                            break;
                    }
                    return;
                }
                break;
        }
    }

    /**
     * Runs one hero's turn by step. Steps that start an animation return at once and are entered
     * again with actionPending set to run their follow-up.
     */
    private void updateHeroAction() {
        switch (step) {
            // Skipped turn: play the label from class column 8, then end the action with the gauge
            // emptied.
            case -1:
                if (actionPending) {
                    actionPending = false;
                    heroGauges[currentHero] = 0;
                    setBattleState(11);
                    return;
                }
                startAnimation((byte) 2, -1, getSkillInfo(currentHero, 8));
                return;
            case 0:
                // Turn start: slots 4..9 of status and buffs each lose one turn, and an entry is
                // cleared once its counter drops below 0, so a counter of 0 lasts until the next
                // turn start.
                for (byte i = 4; i < heroStatus[currentHero].length; i++) {
                    if (heroStatus[currentHero][i][0] != 0) {
                        heroStatus[currentHero][i][1]--;
                        if (heroStatus[currentHero][i][1] < 0) heroStatus[currentHero][i][0] = 0;
                    }
                }

                for (byte i = 4; i < heroBuffs[currentHero].length; i++) {
                    if (heroBuffs[currentHero][i][0] != 0) {
                        heroBuffs[currentHero][i][1]--;
                        if (heroBuffs[currentHero][i][1] < 0) heroBuffs[currentHero][i][0] = 0;
                    }
                }

                // Damage over time queues its amount as a kind-0 outcome and counts down, removing
                // itself when no turns are left; step 2 then plays it.
                if (heroStatus[currentHero][1][0] != 0) {
                    heroStatus[currentHero][2][0] = 0;
                    heroStatus[currentHero][2][1] = heroStatus[currentHero][1][0];
                    currentActor = heroes[currentHero];
                    heroStatus[currentHero][1][1]--;
                    if (heroStatus[currentHero][1][1] <= 0) {
                        heroStatus[currentHero][1][0] = 0;
                        heroStatus[currentHero][1][1] = 0;
                    }
                    switchState(2);
                } else if (heroStatus[currentHero][0][1] > 0) {
                    heroStatus[currentHero][0][1]--;
                    currentActor = heroes[currentHero];
                    switchState(-1);
                } else {
                    switchState(1);
                }
                return;
            case 1:
                // Command cross: 0 is the centre, with 1 opposite 2 and 3 opposite 4. Each key
                // moves onto its position from the centre or from the positions off its axis, and
                // from its opposite position back to the centre. Example: key 2 from 3 goes to 1,
                // and from 2 back to 0.
                if (GameCanvas.consumeKey(8)) {
                    switch (commandMenu.sequence) {
                        case 0:
                        case 1:
                        case 2:
                            setCommand(4);
                            break;
                        case 3:
                            setCommand(0);
                            break;
                    }
                    return;
                } else if (GameCanvas.consumeKey(4)) {
                    switch (commandMenu.sequence) {
                        case 0:
                        case 1:
                        case 2:
                            setCommand(3);
                            break;
                        case 4:
                            setCommand(0);
                            break;
                    }
                    return;
                } else if (GameCanvas.consumeKey(2)) {
                    switch (commandMenu.sequence) {
                        case 0:
                        case 3:
                        case 4:
                            setCommand(1);
                            break;
                        case 2:
                            setCommand(0);
                            break;
                    }
                    return;
                } else if (GameCanvas.consumeKey(1)) {
                    switch (commandMenu.sequence) {
                        case 0:
                        case 3:
                        case 4:
                            setCommand(2);
                            break;
                        case 1:
                            setCommand(0);
                            break;
                    }
                    return;
                } else if (GameCanvas.consumeKey(16) || GameCanvas.consumeKey(128)) {
                    switch (commandMenu.sequence) {
                        case 0:
                            switchState(3);
                            break;
                        case 1:
                            switchState(4);
                            break;
                        case 2:
                            switchState(5);
                            break;
                        case 3:
                            switchState(6);
                            break;
                        case 4:
                            setBattleState(10);
                            break;
                    }
                }
                return;
            case 2:
                // After damage over time: stop if a side is wiped out and end the turn if the hero
                // died; otherwise continue with the skip check or the command menu. The gauge is
                // left alone, so the hero still acts this turn.
                if (actionPending) {
                    actionPending = false;

                    if (checkBattleEnd()) return;

                    if (heroStatus[currentHero][0][0] == -1) {
                        setBattleState(11);
                        return;
                    }

                    if (heroStatus[currentHero][0][1] > 0) {
                        heroStatus[currentHero][0][1]--;
                        switchState(-1);
                    } else {
                        switchState(1);
                    }

                    return;
                }

                currentActor = heroes[currentHero];
                startAnimation((byte) 2, 2, getSkillInfo(currentHero, 2));
                return;
            case 3:
                if (actionPending) {
                    actionPending = false;

                    // Attack done: empty the gauge, grant rageGains[0] rage, then leave through
                    // state 11 unless the battle has ended.
                    heroGauges[currentHero] = 0;

                    addRage(currentHero, GameData.rageGains[0]);

                    if (checkBattleEnd()) return;

                    setBattleState(11);

                    return;
                }

                // Moves to the next living enemy, wrapping, at most one full lap; the caption
                // shows the new target's name, level and life.
                if (GameCanvas.consumeKey(8)) {
                    targetCount = 1;
                    targets[0][0] = 0;

                    for (byte i = 0; i < enemies.length; i++) {
                        targets[0][1] = ++targets[0][1] >= enemies.length ? (byte) 0 : targets[0][1];

                        if (enemyStatus[targets[0][1]][0][0] != -1) {
                            statusText = new StringBuffer().append(unitNames[targets[0][1]]).append("(").append(unitStats[targets[0][1]][12]).append("级)").append("[命:").append(unitStats[targets[0][1]][13]).append("]").toString();
                            return;
                        }
                    }
                    return;
                } else if (GameCanvas.consumeKey(4)) {
                    targetCount = 1;
                    targets[0][0] = 0;

                    for (byte i = 0; i < enemies.length; i++) {
                        targets[0][1] = --targets[0][1] < 0 ? (byte) (enemies.length - 1) : targets[0][1];

                        if (enemyStatus[targets[0][1]][0][0] != -1) {
                            statusText = new StringBuffer().append(unitNames[targets[0][1]]).append("(").append(unitStats[targets[0][1]][12]).append("级)").append("[命:").append(unitStats[targets[0][1]][13]).append("]").toString();
                            return;
                        }
                    }
                    return;
                } else if (GameCanvas.consumeKey(144)) {
                    targetCount = 1;
                    currentActor = heroes[currentHero];
                    targetActor = enemies[targets[0][1]];

                    resolveAttack(currentActor, targetActor);

                    startAnimation((byte) 2, 3, getSkillInfo(currentHero, 0));
                    return;
                } else if (GameCanvas.consumeKey(256)) {
                    switchState(1);
                }
                return;
            case 4:
                // Skill done: empty the gauge, grant rageGains[1] rage, and check for the end
                // before leaving through state 11.
                if (actionPending) {
                    actionPending = false;

                    heroGauges[currentHero] = 0;

                    addRage(currentHero, GameData.rageGains[1]);

                    if (checkBattleEnd()) return;

                    setBattleState(11);
                    return;
                }
                label7:
                switch (subState) {
                    case 0:
                        // While a dialog such as the MP warning is up, input only closes it.
                        if (GameScreen.getInstance().dialogShown) {
                            if (GameCanvas.consumeKey(400)) {
                                GameScreen.getInstance().dialogShown = false;
                                return;
                            }
                            break;
                        }

                        if (GameCanvas.consumeKey(8)) {
                            // The cursor clamps to 0..skillListLength-1 without wrapping; skills
                            // above the hero's level can be highlighted but not confirmed.
                            cursorIndex = --cursorIndex < 0 ? (byte) 0 : cursorIndex;
                            return;
                        } else if (GameCanvas.consumeKey(4)) {
                            cursorIndex = ++cursorIndex >= skillListLength ? (byte) (skillListLength - 1) : cursorIndex;
                            return;
                        } else if (GameCanvas.consumeKey(144)) {
                            // Column 7 is the level requirement and column 6 the MP cost; a locked
                            // skill is refused silently, too little MP with a dialog.
                            if (getLevel(currentHero) < GameData.skillData[getSkillInfo(currentHero, cursorIndex + 9)][7]) {
                                return;
                            } else if (GameState.mp[GameState.party[currentHero]] < GameData.skillData[getSkillInfo(currentHero, cursorIndex + 9)][6]) {
                                DialogBox.getInstance().setText(1, "内力不足!".toCharArray());
                                return;
                            } else {
                                // Column 3 sets the initial targets: 0 and 1 the hero itself, 2
                                // every living hero, 3 the first living enemy, 4 every living
                                // enemy.
                                switch (GameData.skillData[getSkillInfo(currentHero, cursorIndex + 9)][3]) {
                                    case 0:
                                        targets[0][0] = 1;
                                        targets[0][1] = currentHero;
                                        targetCount = 1;
                                        break;
                                    case 1:
                                        targets[0][0] = 1;
                                        targets[0][1] = currentHero;
                                        targetCount = 1;
                                        break;
                                    case 2:
                                        targetCount = 0;

                                        for (byte i = 0; i < heroStatus.length; i++) {
                                            if (heroStatus[i][0][0] != -1) {
                                                targets[targetCount][0] = 1;
                                                targets[targetCount][1] = i;
                                                targetCount++;
                                            }
                                        }
                                        break;
                                    case 3:
                                        targetCount = 1;
                                        targets[0][0] = 0;

                                        for (byte i = 0; i < enemyStatus.length; i++) {
                                            if (enemyStatus[i][0][0] != -1) {
                                                targets[0][1] = i;
                                                break;
                                            }
                                        }
                                        break;
                                    case 4:
                                        targetCount = 0;

                                        for (byte i = 0; i < enemyStatus.length; i++) {
                                            if (enemyStatus[i][0][0] != -1) {
                                                targets[targetCount][0] = 0;
                                                targets[targetCount][1] = i;
                                                targetCount++;
                                            }
                                        }
                                        break;
                                }
                                subState = 1;
                                return;
                            }
                        } else if (GameCanvas.consumeKey(256)) {
                            switchState(1);
                            return;
                        }
                        break;
                    case 1:
                        // Only targeting modes 1 and 3 let the choice move. Each confirm deducts
                        // MP, stores the outcome through performSkill and plays the skill's
                        // animation from column 0.
                        switch (GameData.skillData[getSkillInfo(currentHero, cursorIndex + 9)][3]) {
                            case 0:
                                if (GameCanvas.consumeKey(256)) {
                                    subState = 0;
                                } else if (GameCanvas.consumeKey(144)) {
                                    currentActor = heroes[currentHero];
                                    targetActor = heroes[targets[0][1]];

                                    consumeMp(currentHero, -GameData.skillData[getSkillInfo(currentHero, cursorIndex + 9)][6]);

                                    performSkill(currentActor, targetActor, cursorIndex + 9);

                                    subState = 2;

                                    startAnimation((byte) 2, 4, GameData.skillData[getSkillInfo(currentHero, cursorIndex + 9)][0]);
                                }
                                break;
                            case 1:
                                if (GameCanvas.consumeKey(8)) {
                                    for (byte i = 0; i < heroStatus.length; i++) {
                                        targets[0][1] = ++targets[0][1] >= heroStatus.length ? (byte) 0 : targets[0][1];

                                        if (heroStatus[targets[0][1]][0][0] != -1) {
                                            // break label7 leaves the outer switch as soon as a
                                            // living target is found.
                                            break label7;
                                        }
                                    }
                                } else if (GameCanvas.consumeKey(4)) {
                                    for (byte i = 0; i < heroStatus.length; i++) {
                                        targets[0][1] = --targets[0][1] < 0 ? (byte) (heroStatus.length - 1) : targets[0][1];

                                        if (heroStatus[targets[0][1]][0][0] != -1) {
                                            break label7;
                                        }
                                    }
                                } else if (GameCanvas.consumeKey(256)) {
                                    subState = 0;
                                } else if (GameCanvas.consumeKey(144)) {
                                    currentActor = heroes[currentHero];
                                    targetActor = heroes[targets[0][1]];

                                    consumeMp(currentHero, -GameData.skillData[getSkillInfo(currentHero, cursorIndex + 9)][6]);

                                    performSkill(currentActor, targetActor, cursorIndex + 9);

                                    subState = 2;

                                    startAnimation((byte) 2, 4, GameData.skillData[getSkillInfo(currentHero, cursorIndex + 9)][0]);
                                }
                                break;
                            case 2:
                                if (GameCanvas.consumeKey(256)) {
                                    subState = 0;
                                } else if (GameCanvas.consumeKey(144)) {
                                    currentActor = heroes[currentHero];

                                    consumeMp(currentHero, -GameData.skillData[getSkillInfo(currentHero, cursorIndex + 9)][6]);

                                    // Group skills call performSkill once for every living hero.
                                    for (byte i = 0; i < heroStatus.length; i++) {
                                        if (heroStatus[i][0][0] != -1) {
                                            performSkill(currentActor, heroes[i], cursorIndex + 9);
                                        }
                                    }

                                    subState = 2;

                                    startAnimation((byte) 2, 4, GameData.skillData[getSkillInfo(currentHero, cursorIndex + 9)][0]);
                                }
                                break;
                            case 3:
                                if (GameCanvas.consumeKey(8)) {
                                    for (byte i = 0; i < enemyStatus.length; i++) {
                                        targets[0][1] = ++targets[0][1] >= enemyStatus.length ? (byte) 0 : targets[0][1];

                                        if (enemyStatus[targets[0][1]][0][0] != -1) {
                                            break label7;
                                        }
                                    }
                                } else if (GameCanvas.consumeKey(4)) {
                                    for (byte i = 0; i < enemyStatus.length; i++) {
                                        targets[0][1] = --targets[0][1] < 0 ? (byte) (enemyStatus.length - 1) : targets[0][1];

                                        if (enemyStatus[targets[0][1]][0][0] != -1) {
                                            break label7;
                                        }
                                    }
                                } else if (GameCanvas.consumeKey(144)) {
                                    currentActor = heroes[currentHero];
                                    targetActor = enemies[targets[0][1]];

                                    consumeMp(currentHero, -GameData.skillData[getSkillInfo(currentHero, cursorIndex + 9)][6]);

                                    performSkill(currentActor, targetActor, cursorIndex + 9);

                                    subState = 2;

                                    startAnimation((byte) 2, 4, GameData.skillData[getSkillInfo(currentHero, cursorIndex + 9)][0]);
                                } else if (GameCanvas.consumeKey(256)) {
                                    subState = 0;
                                }
                                break;
                            case 4:
                                if (GameCanvas.consumeKey(256)) {
                                    subState = 0;
                                } else if (GameCanvas.consumeKey(144)) {
                                    currentActor = heroes[currentHero];

                                    consumeMp(currentHero, -GameData.skillData[getSkillInfo(currentHero, cursorIndex + 9)][6]);

                                    for (byte i = 0; i < enemyStatus.length; i++) {
                                        if (enemyStatus[i][0][0] != -1) {
                                            performSkill(currentActor, enemies[i], cursorIndex + 9);
                                        }
                                    }

                                    subState = 2;

                                    startAnimation((byte) 2, 4, GameData.skillData[getSkillInfo(currentHero, cursorIndex + 9)][0]);
                                }
                                break;
                        }
                        break;
                }
                return;
            case 5:
                // Rage move done: empty the gauge; no rage is granted here.
                if (actionPending) {
                    actionPending = false;

                    heroGauges[currentHero] = 0;

                    if (checkBattleEnd()) return;

                    setBattleState(11);
                    return;
                }

                if (GameScreen.getInstance().dialogShown) {
                    if (GameCanvas.consumeKey(400)) {
                        GameScreen.getInstance().dialogShown = false;
                    }
                    return;
                }

                switch (subState) {
                    case 0:
                        if (GameCanvas.consumeKey(8)) {
                            // Two options; the cursor wraps between 0 and 1.
                            cursorIndex = --cursorIndex < 0 ? (byte) 1 : cursorIndex;
                            return;
                        } else if (GameCanvas.consumeKey(4)) {
                            cursorIndex = ++cursorIndex > 1 ? (byte) 0 : cursorIndex;
                            return;
                        }

                        if (GameCanvas.consumeKey(144)) {
                            switch (cursorIndex) {
                                case 0:
                                    // Option 0 needs at least 70 rage.
                                    if (getRage(currentHero) < 70) {
                                        DialogBox.getInstance().setText(5, "怒气不足70!".toCharArray());
                                        return;
                                    }

                                    for (byte i = 0; i < enemyStatus.length; i++) {
                                        if (enemyStatus[i][0][0] != -1) {
                                            targetCount = 1;
                                            targets[0][0] = 0;
                                            targets[0][1] = i;
                                            break;
                                        }
                                    }

                                    subState = 1;
                                    return;
                                case 1:
                                    currentActor = heroes[currentHero];
                                    targetActor = heroes[currentHero];

                                    // Option 1 copies each (kind, value) pair of effectTable row
                                    // partyStats[12] into buffs: the row's column 1 is the pair
                                    // count, pairs start at column 2, and kinds 1..7 map to slots
                                    // 1, 4, 5, 6, 7, 8, 9. The counter is 0, so slots 4..9 clear
                                    // at this hero's next turn start.
                                    for (byte i = 0; i < GameData.effectTable[partyStats[currentHero][12]][1]; i++) {
                                        switch (GameData.effectTable[partyStats[currentHero][12]][(2 + (i << 1))]) {
                                            case 1:
                                                heroBuffs[currentHero][1][0] = GameData.effectTable[partyStats[currentHero][12]][(3 + (i << 1))];
                                                heroBuffs[currentHero][1][1] = 0;
                                                break;
                                            case 2:
                                                heroBuffs[currentHero][4][0] = GameData.effectTable[partyStats[currentHero][12]][(3 + (i << 1))];
                                                heroBuffs[currentHero][4][1] = 0;
                                                break;
                                            case 3:
                                                heroBuffs[currentHero][5][0] = GameData.effectTable[partyStats[currentHero][12]][(3 + (i << 1))];
                                                heroBuffs[currentHero][5][1] = 0;
                                                break;
                                            case 4:
                                                heroBuffs[currentHero][6][0] = GameData.effectTable[partyStats[currentHero][12]][(3 + (i << 1))];
                                                heroBuffs[currentHero][6][1] = 0;
                                                break;
                                            case 5:
                                                heroBuffs[currentHero][7][0] = GameData.effectTable[partyStats[currentHero][12]][(3 + (i << 1))];
                                                heroBuffs[currentHero][7][1] = 0;
                                                break;
                                            case 6:
                                                heroBuffs[currentHero][8][0] = GameData.effectTable[partyStats[currentHero][12]][(3 + (i << 1))];
                                                heroBuffs[currentHero][8][1] = 0;
                                                break;
                                            case 7:
                                                heroBuffs[currentHero][9][0] = GameData.effectTable[partyStats[currentHero][12]][(3 + (i << 1))];
                                                heroBuffs[currentHero][9][1] = 0;
                                                break;
                                        }
                                    }

                                    // A kind-5 outcome with rageGains[2] as its amount is queued
                                    // on the hero itself.
                                    heroStatus[currentHero][2][0] = 5;
                                    heroStatus[currentHero][2][1] = GameData.rageGains[2];
                                    currentActor = heroes[currentHero];
                                    subState = 2;

                                    startAnimation((byte) 2, 5, GameData.skillData[getSkillInfo(currentHero, 7)][0]);
                                    return;
                                default:
                                    return;
                            }
                        } else if (GameCanvas.consumeKey(256)) {
                            switchState(1);
                        }
                        return;
                    case 1:
                        if (GameCanvas.consumeKey(8)) {
                            for (byte i = 0; i < enemyStatus.length; i++) {
                                targets[0][1] = ++targets[0][1] >= enemyStatus.length ? (byte) 0 : targets[0][1];

                                if (enemyStatus[targets[0][1]][0][0] != -1) {
                                    return;
                                }
                            }
                            return;
                        } else if (GameCanvas.consumeKey(4)) {
                            for (byte i = 0; i < enemyStatus.length; i++) {
                                targets[0][1] = --targets[0][1] < 0 ? (byte) (enemyStatus.length - 1) : targets[0][1];

                                if (enemyStatus[targets[0][1]][0][0] != -1) {
                                    return;
                                }
                            }
                            return;
                        } else if (GameCanvas.consumeKey(144)) {
                            currentActor = heroes[currentHero];
                            targetActor = enemies[targets[0][1]];

                            switch (currentActor.type) {
                                case 1:
                                    calc[0] = getHeroCritRate(currentActor.layer);
                                    calc[1] = getHeroAttack(currentActor.layer);
                                    calc[2] = getRage(currentActor.layer);
                                    break;
                            }
                            switch (targetActor.type) {
                                case 0:
                                    calc[3] = getDefense(targetActor.layer);
                                    break;
                            }

                            enemyStatus[targetActor.layer][2][0] = 0;
                            // 第一个结果会被下一行覆盖
                            enemyStatus[targetActor.layer][2][1] = calc[2] * calc[1] / 40 * calc[1] / (calc[1] + calc[3] / (1 + calc[2] / 100)) * ImageLoader.randomInRange(90, 100) / 100;
                            // atk*atk/(atk+def) * (54..66) * rage / 1000. Attack 60 against
                            // defense 40 with roll 60 and rage 100 gives 3600/100 = 36, then
                            // 36*60*100/1000 = 216.
                            enemyStatus[targetActor.layer][2][1] = calc[1] * calc[1] / (calc[1] + calc[3]) * ImageLoader.randomInRange(54, 66) * calc[2] / 1000;

                            subState = 2;

                            startAnimation((byte) 2, 5, GameData.skillData[getSkillInfo(currentHero, 6)][0]);
                            return;
                        } else if (GameCanvas.consumeKey(256)) {
                            subState = 0;
                        }
                        return;
                }
                return;
            case 6:
                // Item done: unlike the other steps, this goes straight to state 1 and does not
                // pass through the state-11 script hook.
                if (actionPending) {
                    actionPending = false;

                    heroGauges[currentHero] = 0;

                    if (checkBattleEnd()) return;

                    setBattleState(1);
                    return;
                }

                if (GameScreen.getInstance().dialogShown) {
                    if (GameCanvas.consumeKey(400)) {
                        GameScreen.getInstance().dialogShown = false;
                    }
                    return;
                }

                switch (subState) {
                    case 0:
                        if (GameCanvas.consumeKey(8)) {
                            cursorIndex = --cursorIndex < 0 ? (byte) 0 : cursorIndex;
                            return;
                        } else if (GameCanvas.consumeKey(4)) {
                            // Clamp to 0..skillCount-1, or to 0 when the list is empty.
                            cursorIndex = ++cursorIndex >= skillCount ? skillCount - 1 >= 0 ? (byte) (skillCount - 1) : (byte) 0 : cursorIndex;
                            return;
                        } else if (GameCanvas.consumeKey(256)) {
                            switchState(1);
                            cursorIndex = 0;
                            return;
                        } else if (GameCanvas.consumeKey(1)) {
                            switchState(7);
                            return;
                        } else if (GameCanvas.consumeKey(144) && skillCount > 0) {
                            short[] itemInfo = SkillTable.itemData[GameState.activeItems[0][cursorIndex][0]][GameState.activeItems[0][cursorIndex][1]];
                            switch (itemInfo[5]) {
                                // Item kind -4 revives: target side 3 starting at the first fallen
                                // hero; when no hero is down, a dialog refuses.
                                case -4:
                                    targetCount = 1;
                                    targets[0][0] = 3;
                                    targets[0][1] = -1;

                                    for (byte i = 0; i < heroStatus.length; i++) {
                                        if (heroStatus[i][0][0] == -1) {
                                            targets[0][1] = i;
                                            break;
                                        }
                                    }

                                    if (targets[0][1] != -1) {
                                        statusText = "请选择复活对象";
                                        subState = 1;
                                    } else {
                                        DialogBox.getInstance().setText(5, "无适用对象!".toCharArray());
                                    }
                                    return;
                                default:
                                    targetCount = 1;
                                    targets[0][0] = 1;
                                    targets[0][1] = currentHero;
                                    statusText = new StringBuffer().append(GameData.heroNames[GameState.party[targets[0][1]]]).append("(").append(GameState.levels[GameState.party[targets[0][1]]]).append("级)").toString();
                                    subState = 1;
                                    return;
                            }
                        }
                        return;
                    case 1:
                        if (GameCanvas.consumeKey(8)) {
                            for (byte i = 0; i < heroStatus.length; i++) {
                                targets[0][1] = ++targets[0][1] >= heroStatus.length ? (byte) 0 : targets[0][1];

                                // Side 3 cycles through fallen heroes and any other side through
                                // living ones; if none match, the index ends where it started
                                // after a full lap.
                                if (targets[0][0] == 3 ? heroStatus[targets[0][1]][0][0] == -1 : heroStatus[targets[0][1]][0][0] != -1) {
                                    break;
                                }
                            }

                            statusText = new StringBuffer().append(GameData.heroNames[GameState.party[targets[0][1]]]).append("(").append(getLevel(targets[0][1])).append("级)").toString();
                            return;
                        } else if (GameCanvas.consumeKey(4)) {
                            for (byte i = 0; i < heroStatus.length; i++) {
                                targets[0][1] = --targets[0][1] < 0 ? (byte) (heroStatus.length - 1) : targets[0][1];

                                if (targets[0][0] == 3 ? heroStatus[targets[0][1]][0][0] == -1 : heroStatus[targets[0][1]][0][0] != -1) {
                                    break;
                                }
                            }

                            statusText = new StringBuffer().append(GameData.heroNames[GameState.party[targets[0][1]]]).append("(").append(getLevel(targets[0][1])).append("级)").toString();
                            return;
                        } else if (GameCanvas.consumeKey(256)) {
                            statusText = "选择使用物品";
                            subState = 0;
                            return;
                        } else if (GameCanvas.consumeKey(144)) {
                            // value picks the class animation column: 4 for revive and cure, 3
                            // otherwise.
                            int value = 3;
                            currentActor = heroes[currentHero];
                            targetActor = heroes[targets[0][1]];

                            short[] itemInfo = SkillTable.itemData[GameState.activeItems[0][cursorIndex][0]][GameState.activeItems[0][cursorIndex][1]];
                            switch (itemInfo[5]) {
                                case -4:
                                    // Revive clears the dead flag and refills HP, MP and rage to
                                    // their maximums.
                                    heroStatus[targets[0][1]][0][0] = 0;
                                    GameState.hp[GameState.party[targets[0][1]]] = getMaxHp(targets[0][1]);
                                    GameState.mp[GameState.party[targets[0][1]]] = partyStats[targets[0][1]][6];
                                    GameState.energy[GameState.party[targets[0][1]]] = 100;
                                    value = 4;
                                    break;
                                case -1:
                                    heroStatus[targets[0][1]][1][0] = 0;
                                    heroStatus[targets[0][1]][1][1] = 0;
                                    // Cure removes damage over time and the skip count, and clears
                                    // slots 4 and 8 only below 100 percent, so reductions go and
                                    // boosts stay.
                                    if (heroStatus[targets[0][1]][4][0] < 100) {
                                        heroStatus[targets[0][1]][4][0] = 0;
                                        heroStatus[targets[0][1]][4][1] = 0;
                                    }
                                    if (heroStatus[targets[0][1]][8][0] < 100) {
                                        heroStatus[targets[0][1]][8][0] = 0;
                                        heroStatus[targets[0][1]][8][1] = 0;
                                    }
                                    heroStatus[targets[0][1]][0][1] = 0;
                                    value = 4;
                                    break;
                                case 11:
                                    // Kinds 11 and 12 queue outcome kinds 3 and 4, with the item's
                                    // amount taken from itemInfo[6].
                                    heroStatus[targets[0][1]][2][0] = 3;
                                    heroStatus[targets[0][1]][2][1] = itemInfo[6];
                                    value = 3;
                                    break;
                                case 12:
                                    heroStatus[targets[0][1]][2][0] = 4;
                                    heroStatus[targets[0][1]][2][1] = itemInfo[6];
                                    value = 3;
                                    break;
                            }

                            // One unit of the used item is removed from the inventory.
                            GameState.getInstance().removeItem(GameState.activeItems[0][cursorIndex][0], GameState.activeItems[0][cursorIndex][1], 1);
                            subState = 2;

                            startAnimation((byte) 2, 6, getSkillInfo(currentHero, value));
                        }
                        return;
                }
                return;
            case 7:
                switch (subState) {
                    case 0:
                        MenuScreen.getInstance().updateShop();
                        break;
                }
                return;
            case 9:
                // After the beginTurn animation, this checks for the end, then falls out of the
                // switch to the command menu.
                if (actionPending) {
                    actionPending = false;

                    if (checkBattleEnd()) return;
                    break;
                }
                return;
            default:
                return;
        }
        // Reached only from step 9; every other step returns earlier.
        switchState(1);
    }

    /**
     * Enemy counterpart of switchState: sets the caption and the step without touching subState;
     * -1 leaves the caption unchanged.
     */
    private void setTurnPhase(int phase) {
        switch (phase) {
            case 0:
                statusText = "敌人回合";
                break;
            case 1:
                statusText = "中毒";
                break;
            case 2:
            case 3:
                statusText = "战斗中";
                break;
        }
        step = (byte) phase;
    }

    /**
     * Runs an enemy turn with the same two-visit pattern as the hero steps; choices come from
     * random rolls rather than input.
     */
    private void updateEnemyAction() {
        switch (step) {
            case -1:
                if (actionPending) {
                    actionPending = false;

                    enemyGauges[currentEnemy] = 0;

                    setBattleState(11);

                    return;
                }
                startAnimation((byte) 3, -1, getUnitInfo(currentEnemy, 4));
                break;
            case 0:
                // Enemies tick only status slots 4..9; they have no buff table.
                for (byte i = 4; i < enemyStatus[currentEnemy].length; i++) {
                    if (enemyStatus[currentEnemy][i][0] != 0) {
                        enemyStatus[currentEnemy][i][1]--;
                        if (enemyStatus[currentEnemy][i][1] < 0) enemyStatus[currentEnemy][i][0] = 0;
                    }
                }

                if (enemyStatus[currentEnemy][1][0] != 0) {
                    enemyStatus[currentEnemy][2][0] = 0;
                    enemyStatus[currentEnemy][2][1] = enemyStatus[currentEnemy][1][0];
                    currentActor = enemies[currentEnemy];
                    enemyStatus[currentEnemy][1][1]--;
                    if (enemyStatus[currentEnemy][1][1] <= 0) {
                        enemyStatus[currentEnemy][1][0] = 0;
                        enemyStatus[currentEnemy][1][1] = 0;
                    }
                    setTurnPhase(1);
                } else if (enemyStatus[currentEnemy][0][1] > 0) {
                    enemyStatus[currentEnemy][0][1]--;
                    currentActor = enemies[currentEnemy];
                    setTurnPhase(-1);
                } else if (ImageLoader.randomInRange(0, 99) < unitStats[currentEnemy][6]) {
                    setTurnPhase(2);
                } else {
                    setTurnPhase(3);
                }
                break;
            case 1:
                if (actionPending) {
                    actionPending = false;

                    if (checkBattleEnd()) return;

                    // An enemy killed by its own damage over time ends its action here.
                    if (enemyStatus[currentEnemy][0][0] == -1) {
                        setBattleState(11);
                        return;
                    }

                    if (enemyStatus[currentEnemy][0][1] > 0) {
                        enemyStatus[currentEnemy][0][1]--;
                        setTurnPhase(-1);
                    } else if (ImageLoader.randomInRange(0, 99) < unitStats[currentEnemy][6]) {
                        setTurnPhase(2);
                    } else {
                        setTurnPhase(3);
                    }
                    return;
                }

                startAnimation((byte) 3, 1, getUnitInfo(currentEnemy, 2));
                break;
            case 2:
                if (actionPending) {
                    actionPending = false;

                    enemyGauges[currentEnemy] = 0;

                    if (checkBattleEnd()) return;

                    setBattleState(11);

                    return;
                }

                // Random starting slot, then steps forward to the first living hero, wrapping; the
                // choice is stored in currentHero.
                currentHero = (byte) ImageLoader.randomInRange(0, heroes.length - 1);

                for (byte i = 0; i < heroStatus.length; i++) {
                    if (heroStatus[currentHero][0][0] != -1) {
                        break;
                    }

                    currentHero = ++currentHero >= heroStatus.length ? (byte) 0 : currentHero;
                }

                currentActor = enemies[currentEnemy];
                targetActor = heroes[currentHero];

                resolveAttack(currentActor, targetActor);

                startAnimation((byte) 3, 2, getUnitInfo(currentEnemy, 0));
                break;
            case 3:
                if (actionPending) {
                    actionPending = false;

                    enemyGauges[currentEnemy] = 0;

                    if (checkBattleEnd()) return;

                    setBattleState(11);

                    return;
                }
                currentActor = enemies[currentEnemy];

                switch (GameData.skillData[getUnitInfo(currentEnemy, 3)][3]) {
                    case 0:
                        targetActor = enemies[currentEnemy];

                        performSkill(currentActor, targetActor, 3);
                        break;
                    case 1:
                        // Targeting mode 1 picks a random living enemy-side ally, using
                        // currentHero as a scratch index into enemies.
                        currentHero = (byte) ImageLoader.randomInRange(0, enemyStatus.length - 1);

                        for (byte i = 0; i < enemyStatus.length; i++) {
                            if (enemyStatus[currentHero][0][0] != -1) {
                                break;
                            }
                            currentHero = ++currentHero >= enemyStatus.length ? (byte) 0 : currentHero;
                        }

                        targetActor = enemies[currentHero];

                        performSkill(currentActor, targetActor, 3);
                        break;
                    case 2:
                        for (byte i = 0; i < enemyStatus.length; i++) {
                            if (enemyStatus[i][0][0] != -1) {
                                performSkill(currentActor, enemies[i], 3);
                            }
                        }
                        break;
                    case 3:
                        currentHero = (byte) ImageLoader.randomInRange(0, heroes.length - 1);

                        for (byte i = 0; i < heroStatus.length; i++) {
                            if (heroStatus[currentHero][0][0] != -1) {
                                break;
                            }
                            currentHero = ++currentHero >= heroStatus.length ? (byte) 0 : currentHero;
                        }

                        targetActor = heroes[currentHero];

                        performSkill(currentActor, targetActor, 3);
                        break;
                    case 4:
                        for (byte i = 0; i < heroStatus.length; i++) {
                            if (heroStatus[i][0][0] != -1) {
                                performSkill(currentActor, heroes[i], 3);
                            }
                        }
                        break;
                }
                // The skill's animation label comes from column 0 of its skillData row.
                startAnimation((byte) 3, 3, GameData.skillData[getUnitInfo(currentEnemy, 3)][0]);
                break;
        }
    }

    /**
     * Syncs the dead flags with life and HP, so a unit with life above 0 is marked alive again,
     * and switches dead sprites to sequence 1. Enemies are tested before heroes, so a battle in
     * which both sides fall counts as won. Along the way it turns each living hero's low-life
     * passive on or off.
     */
    private boolean checkBattleEnd() {
        for (byte i = 0; i < enemyStatus.length; i++) {
            if (getCurrentLife(i) <= 0) {
                enemyStatus[i][0][0] = -1;
                unitStats[i][13] = 0;
            } else {
                enemyStatus[i][0][0] = 0;
            }
        }

        for (byte i = 0; i < heroStatus.length; i++) {
            if (getHp(i) <= 0) {
                heroStatus[i][0][0] = -1;
                GameState.hp[GameState.party[i]] = 0;
            } else {
                heroStatus[i][0][0] = 0;
            }
        }

        boolean hasAlive = false;
        for (byte i = 0; i < enemyStatus.length; i++) {
            if (enemyStatus[i][0][0] != -1) {
                hasAlive = true;
            } else {
                enemies[i].setSequence(1);
            }
        }

        if (!hasAlive) {
            roundOver = true;
            victory = true;
            setBattleState(12);
            return true;
        }

        hasAlive = false;
        for (byte i = 0; i < heroStatus.length; i++) {
            if (heroStatus[i][0][0] != -1) {
                hasAlive = true;

                // 生命低于五分之一时触发被动效果
                if (getHp(i) <= getMaxHp(i) / 5) {
                    // With max HP 250 the threshold is 50. The passive's buffs get a counter of 1
                    // and are set again on every call while HP stays low; the slots named in the
                    // row are cleared once HP rises above the threshold.
                    heroBuffs[i][0][0] = -1;

                    for (byte j = 0; j < GameData.effectTable[partyStats[i][11]][1]; j++) {
                        switch (GameData.effectTable[partyStats[i][11]][(2 + (j << 1))]) {
                            case 1:
                                heroBuffs[i][1][0] = GameData.effectTable[partyStats[i][11]][(3 + (j << 1))];
                                heroBuffs[i][1][1] = 1;
                                break;
                            case 2:
                                heroBuffs[i][4][0] = GameData.effectTable[partyStats[i][11]][(3 + (j << 1))];
                                heroBuffs[i][4][1] = 1;
                                break;
                            case 3:
                                heroBuffs[i][5][0] = GameData.effectTable[partyStats[i][11]][(3 + (j << 1))];
                                heroBuffs[i][5][1] = 1;
                                break;
                            case 4:
                                heroBuffs[i][6][0] = GameData.effectTable[partyStats[i][11]][(3 + (j << 1))];
                                heroBuffs[i][6][1] = 1;
                                break;
                            case 5:
                                heroBuffs[i][7][0] = GameData.effectTable[partyStats[i][11]][(3 + (j << 1))];
                                heroBuffs[i][7][1] = 1;
                                break;
                            case 6:
                                heroBuffs[i][8][0] = GameData.effectTable[partyStats[i][11]][(3 + (j << 1))];
                                heroBuffs[i][8][1] = 1;
                                break;
                            case 7:
                                heroBuffs[i][9][0] = GameData.effectTable[partyStats[i][11]][(3 + (j << 1))];
                                heroBuffs[i][9][1] = 1;
                                break;
                        }
                    }
                } else {
                    heroBuffs[i][0][0] = 0;

                    for (byte j = 0; j < GameData.effectTable[partyStats[i][11]][1]; j++) {
                        switch (GameData.effectTable[partyStats[i][11]][(2 + (j << 1))]) {
                            case 1:
                                heroBuffs[i][1][0] = 0;
                                heroBuffs[i][1][1] = 0;
                                break;
                            case 2:
                                heroBuffs[i][4][0] = 0;
                                heroBuffs[i][4][1] = 0;
                                break;
                            case 3:
                                heroBuffs[i][5][0] = 0;
                                heroBuffs[i][5][1] = 0;
                                break;
                            case 4:
                                heroBuffs[i][6][0] = 0;
                                heroBuffs[i][6][1] = 0;
                                break;
                            case 5:
                                heroBuffs[i][7][0] = 0;
                                heroBuffs[i][7][1] = 0;
                                break;
                            case 6:
                                heroBuffs[i][8][0] = 0;
                                heroBuffs[i][8][1] = 0;
                                break;
                            case 7:
                                heroBuffs[i][9][0] = 0;
                                heroBuffs[i][9][1] = 0;
                                break;
                        }
                    }
                }
            } else {
                heroes[i].setSequence(1);
            }
        }

        if (!hasAlive) {
            roundOver = true;
            victory = false;
            setBattleState(12);
            return true;
        }

        roundOver = false;
        return false;
    }

    /**
     * One tick: each living unit's gauge grows by its stat 1, scaled by slot 4 when set. Of the
     * gauges above 800 the highest acts; heroes are checked after enemies and must beat the best
     * so far, so on a tie the enemy keeps the turn. A rate of 40 from 0 crosses on the 21st tick
     * (840), since 800 itself does not count.
     */
    private void updateAtb() {
        short best = 0;

        for (byte i = 0; i < enemies.length; i++) {
            if (enemyStatus[i][0][0] != -1) {
                if (enemyStatus[i][4][0] != 0) {
                    enemyGauges[i] += unitStats[i][1] * enemyStatus[i][4][0] / 100;
                } else {
                    enemyGauges[i] += unitStats[i][1];
                }

                if (enemyGauges[i] > 800 && enemyGauges[i] > best) {
                    best = enemyGauges[i];
                    setBattleState(3);
                    currentEnemy = i;
                }
            }
        }

        for (byte i = 0; i < heroes.length; i++) {
            if (heroStatus[i][0][0] != -1) {
                if (heroStatus[i][4][0] != 0) {
                    heroGauges[i] += partyStats[i][1] * heroStatus[i][4][0] / 100;
                } else {
                    heroGauges[i] += (byte) partyStats[i][1];
                }

                if (heroGauges[i] > 800 && heroGauges[i] > best) {
                    best = heroGauges[i];
                    setBattleState(2);
                    currentHero = i;
                }
            }
        }
    }

    /**
     * Moves the command sprite to a position and sets the matching caption.
     */
    private void setCommand(int command) {
        commandMenu.setSequence(command);

        switch (command) {
            case 0:
                statusText = "物理攻击";
                break;
            case 1:
                statusText = "技能攻击";
                break;
            case 2:
                statusText = "使用神攻";
                break;
            case 3:
                statusText = "物品";
                break;
            case 4:
                statusText = "秒杀敌人";
                break;
        }
    }

    /**
     * Enters a hero step: prepares that step's caption, cursor and lists, then stores the step and
     * resets subState to 0.
     */
    public final void switchState(int newStep) {
        switch (newStep) {
            case 1:
                // The command menu is shown again, centred, and reset to position 0.
                commandMenu.setVisible(true);
                commandMenu.setPosition(120, 160);
                setCommand(0);
                break;
            case 2:
                statusText = "中毒";
                break;
            case 3:
                // Attack targeting starts on the first living enemy.
                for (byte i = 0; i < enemies.length; i++) {
                    if (enemyStatus[i][0][0] != -1) {
                        targetCount = 1;
                        targets[0][0] = 0;
                        targets[0][1] = i;
                        statusText = new StringBuffer().append(unitNames[targets[0][1]]).append("(").append(unitStats[targets[0][1]][12]).append("级)").append("[命:").append(unitStats[targets[0][1]][13]).append("]").toString();
                        break;
                    }
                }
                break;
            case 4:
                byte classId = (byte) partyStats[currentHero][0];
                // Entries 0..8 of the class row are fixed labels; the rest of the row is the skill
                // list.
                skillListLength = (byte) (GameData.classSkills[classId].length - 9);
                cursorIndex = 0;
                skillCount = 0;

                // Counts skills from the front until the first one above the hero's level, so the
                // list is read as ordered by required level.
                for (byte i = 0; i < skillListLength; i++) {
                    if (GameState.levels[GameState.party[currentHero]] < GameData.skillData[getSkillInfo(currentHero, i + 9)][7]) {
                        break;
                    } else {
                        skillCount = (byte) (i + 1);
                    }
                }

                MenuScreen.getInstance().setItemCount(skillListLength);
                statusText = "按上下键选择技能";
                break;
            case 5:
                statusText = "气功";
                cursorIndex = 0;
                break;
            case 6:
                // Table 0 is sorted, then the rows with a non-zero first column are counted, and
                // that count sizes the item page.
                GameState.getInstance();
                GameState.sortTable(0);
                statusText = "按上下键选择物品";
                skillCount = 0;

                for (byte i = 0; i < GameState.activeItems[0].length; i++) {
                    if (GameState.activeItems[0][i][0] != 0) {
                        skillCount++;
                    }
                }
                cursorIndex = 0;
                MenuScreen.getInstance().setPageCount(skillCount);
                break;
            case 7:
                statusText = "战斗商店";
                MenuScreen.getInstance().openShop(0);
                break;
            case 9:
                statusText = "消灭所有敌人";
                break;
        }
        step = (byte) newStep;
        subState = 0;
    }

    /**
     * Builds the sprites, icons, positions and stat tables for each party slot, then clamps each
     * hero's stored HP, MP and rage into range. HP at or below 0 is raised to 1, so every hero
     * starts the battle alive.
     */
    private void initHeroes() {
        heroes = new SpriteBase[GameState.party.length];
        allyHighlight = new boolean[GameState.party.length];
        partyStats = new int[GameState.party.length][];
        heroIcons = new Image[GameState.party.length];
        heroPositions = new short[GameState.party.length][2];
        heroGauges = new short[GameState.party.length];
        heroStatus = new int[GameState.party.length][10][2];
        heroBuffs = new int[GameState.party.length][10][2];

        for (int i = 0; i < GameState.party.length; i++) {
            byte unit = GameState.party[i];
            // Formation row is party size minus 1, offset from (120,160).
            heroPositions[i][0] = (short) (heroPositionOffsets[heroes.length - 1][i][0] + 120);
            heroPositions[i][1] = (short) (heroPositionOffsets[heroes.length - 1][i][1] + 160);
            heroes[i] = FixedSprite.load(new StringBuffer().append("h").append(unit).toString());
            heroes[i].type = 1;
            heroes[i].layer = i;
            heroIcons[i] = ImageLoader.loadImage(new StringBuffer().append("/f/h").append(unit).toString());
            heroes[i].setPosition(heroPositions[i][0], heroPositions[i][1]);
            // Stats are computed once per battle from the hero id; later equipment or level
            // changes are not reflected until the next battle.
            partyStats[i] = GameState.getInstance().computeStats(unit);
            if (GameState.hp[unit] > partyStats[i][7]) {
                GameState.hp[unit] = partyStats[i][7];
            } else if (GameState.hp[unit] <= 0) {
                GameState.hp[unit] = 1;
            }
            if (GameState.mp[unit] > partyStats[i][6]) {
                GameState.mp[unit] = partyStats[i][6];
            }
            if (GameState.energy[unit] > 100) {
                GameState.energy[unit] = 100;
            }
        }
    }

    /**
     * Creates one skill-effect TileMap per slot on the larger side, each a copy of the first one
     * loaded from "skill", hidden and with type -1. targets gets the same length.
     */
    private void initSkills() {
        skillActors = new TileMap[enemies.length > heroes.length ? enemies.length : heroes.length];
        targets = new byte[skillActors.length][2];
        skillActors[0] = TileMap.load("skill");
        skillActors[0].setVisible(false);
        skillActors[0].type = -1;
        skillActors[0].layer = 0;
        for (int i = 1; i < skillActors.length; i++) {
            skillActors[i] = new TileMap((TileMap) skillActors[0]);
            skillActors[i].setVisible(false);
            skillActors[i].type = -1;
            skillActors[i].layer = i;
        }
    }

    /**
     * Marks the next battle as a boss fight with the given boss ids; a negative scriptIndex means
     * no battle script.
     */
    public final void setBossData(byte[] bossData, byte scriptIndex) {
        bossBattle = true;
        bossIds = bossData;
        if (scriptIndex >= 0) {
            hasBattleScript = true;
            scriptId = scriptIndex;
        } else {
            hasBattleScript = false;
        }
    }

    /**
     * Rolls the enemy count from the party size, then for each slot picks a random enemy record
     * and a level near the party average and copies its stats.
     */
    private void initEnemies() {
        // For a party of two: a chance below 10 gives one enemy, below 60 two, otherwise three. A
        // party size outside 1..3 leaves the count at 0.
        byte chance = (byte) ImageLoader.randomInRange(0, 100);
        int enemyCount = 0;

        switch (GameState.party.length) {
            case 1:
                if (chance < 70) {
                    enemyCount = 1;
                } else {
                    enemyCount = 2;
                }
                break;
            case 2:
                if (chance < 10) {
                    enemyCount = 1;
                } else if (chance < 60) {
                    enemyCount = 2;
                } else {
                    enemyCount = 3;
                }
                break;
            case 3:
                if (chance < 5) {
                    enemyCount = 1;
                } else if (chance < 25) {
                    enemyCount = 2;
                } else {
                    enemyCount = 3;
                }
                break;
        }

        short totalLevel = 0;

        for (byte i = 0; i < GameState.party.length; i++) {
            totalLevel += GameState.levels[GameState.party[i]];
        }

        // Integer average: levels 5, 6 and 8 give 19/3 = 6.
        short averageLevel = (short) (totalLevel / GameState.party.length);

        enemies = new FixedSprite[enemyCount];
        enemyHighlight = new boolean[enemyCount];
        enemyPositions = new short[enemyCount][2];
        enemyGauges = new short[enemyCount];
        enemyStatus = new int[enemyCount][10][2];
        unitStats = new int[enemyCount][14];
        unitNames = new String[enemyCount];

        for (byte i = 0; i < enemyCount; i++) {
            // Enemy gauges start staggered by 16 per slot: 0, 16, 32.
            enemyGauges[i] = (short) (i << 4);
            enemyPositions[i][0] = (short) (enemyPositionOffsets[enemyCount - 1][i][0] + 120);
            enemyPositions[i][1] = (short) (enemyPositionOffsets[enemyCount - 1][i][1] + 160);

            boolean duplicate = false;
            short enemyRecord = (short) ImageLoader.randomInRange(0, GameData.enemyRecords.length - 1);

            unitStats[i][11] = GameData.enemyRecords[enemyRecord][6];

            // 相同外形的敌人复用已加载的精灵
            for (byte j = 0; j < i; j++) {
                if (unitStats[i][11] == unitStats[j][11]) {
                    enemies[i] = SpriteBase.createByType(enemies[j]);
                    enemies[i].type = 0;
                    enemies[i].layer = i;
                    duplicate = true;
                    break;
                }
            }

            if (!duplicate) {
                enemies[i] = FixedSprite.load(new StringBuffer().append("").append(GameData.enemyRecords[enemyRecord][6]).toString());
                enemies[i].type = 0;
                enemies[i].layer = i;
            }

            enemies[i].setPosition(enemyPositions[i][0], enemyPositions[i][1]);

            // Level is the average ±1, clamped to GameData.minLevel..maxLevel: an average of 6
            // rolls 5..7.
            byte rolledLevel = (byte) ImageLoader.randomInRange(averageLevel - 1, averageLevel + 1);

            byte level = (byte) (unitStats[i][12] = rolledLevel < GameData.minLevel ? GameData.minLevel : rolledLevel > GameData.maxLevel ? GameData.maxLevel : rolledLevel);

            // Record columns 0..5 go to stats 0..5 and column 7 to stat 6; the pairs at columns
            // 8..15 pass through ImageLoader.indexOf with the level into stats 7..10. Column 6 is
            // the sprite id.
            for (byte j = 0; j < 6; j++) {
                unitStats[i][j] = GameData.enemyRecords[enemyRecord][j];
            }

            unitStats[i][6] = GameData.enemyRecords[enemyRecord][7];

            for (byte j = 0; j < 4; j++) {
                unitStats[i][j + 7] = ImageLoader.indexOf(GameData.enemyRecords[enemyRecord][(8 + (j << 1))], GameData.enemyRecords[enemyRecord][(9 + (j << 1))], level);
            }

            // Enemies start at full life.
            unitStats[i][13] = unitStats[i][7];
            unitNames[i] = GameData.enemyNames[enemyRecord];
            enemies[i].setSequence(0);
        }
    }

    /**
     * Moves to a new top-level state and runs its entry work. 11 and 12 are routing states that
     * loop round to another state, and some branches return early after a recursive call. Storing
     * a state also sets step to 0.
     */
    public final void setBattleState(int nextState) {
        while (true) {
            switch (nextState) {
                case 1:
                    statusText = "等待应战";
                    break;
                case 2:
                case 3:
                    statusText = "战斗中";
                    break;
                case 5:
                    // Victory rewards are computed once, on entry, before any result dialog is
                    // shown.
                    if (victory) {
                        eventLog = new int[40][4];
                        eventCount = 0;

                        for (byte i = 0; i < heroes.length; i++) {
                            if (heroStatus[i][0][0] != -1) {
                                byte unit = GameState.party[i];
                                int value = 0;
                                for (byte j = 0; j < enemies.length; j++) {
                                    short diff;
                                    short rate;
                                    // Rate by level gap (hero minus enemy): above 4 gives 20,
                                    // below -1 gives 100, otherwise 100 - 20*gap, so -1 gives 120,
                                    // 0 gives 100 and 3 gives 40.
                                    if ((diff = (short) (GameState.levels[unit] - unitStats[j][12])) > 4) {
                                        rate = 20;
                                    } else if (diff < -1) {
                                        rate = 100;
                                    } else {
                                        rate = (short) (diff * -20 + 100);
                                    }
                                    if (bossBattle) {
                                        // Per enemy (60 + L*(L+36)) * rate / 1200: level 10 at
                                        // rate 100 gives 520*100/1200 = 43. Boss fights also
                                        // multiply by expRates and divide by 12000 instead.
                                        value += (60 + unitStats[j][12] * (unitStats[j][12] + 36)) * rate * expRates[j] / 12000;
                                    } else {
                                        value += (60 + unitStats[j][12] * (unitStats[j][12] + 36)) * rate / 1200;
                                    }
                                }

                                // Only the first negative sendCounts entry applies, multiplying by
                                // 4, 3 or 2.
                                if (SmsShop.sendCounts[13] < 0) {
                                    value <<= 2;
                                } else if (SmsShop.sendCounts[12] < 0) {
                                    value *= 3;
                                } else if (SmsShop.sendCounts[1] < 0) {
                                    value <<= 1;
                                }

                                eventLog[eventCount][0] = 0;
                                eventLog[eventCount][1] = GameState.party[i];
                                eventLog[eventCount][2] = value;
                                eventLog[eventCount][3] = 0;
                                eventCount++;

                                // Boss experience is granted ×10 after the unscaled value was
                                // logged.
                                if (bossBattle) {
                                    value *= 10;
                                }

                                GameState.exp[unit] += value;

                                // Levels up as many times as the experience allows, subtracting
                                // each level's cost and logging each new level.
                                while (true) {
                                    GameState.getInstance();
                                    int expNeeded = GameState.expForLevel(unit);
                                    if (GameState.exp[unit] < expNeeded) {
                                        break;
                                    }
                                    GameState.exp[unit] -= expNeeded;
                                    GameState.getInstance();
                                    GameState.levelUp(unit, 1);
                                    eventLog[eventCount][0] = 1;
                                    eventLog[eventCount][1] = unit;
                                    eventLog[eventCount][2] = GameState.levels[unit];
                                    eventCount++;

                                    // Logs at most one skill per new level; the scan stops at the
                                    // first skill whose requirement is above the new level.
                                    for (byte j = 9; j < GameData.classSkills[GameState.stats[unit][0]].length; j++) {
                                        if (GameData.skillData[GameData.classSkills[GameState.stats[unit][0]][j]][7] == GameState.levels[unit]) {
                                            eventLog[eventCount][0] = 2;
                                            eventLog[eventCount][1] = i;
                                            eventLog[eventCount][2] = j;
                                            eventCount++;
                                            break;
                                        } else if (GameData.skillData[GameData.classSkills[GameState.stats[unit][0]][j]][7] > GameState.levels[unit]) {
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // A fallen hero gets a zero experience row.
                                eventLog[eventCount][0] = 0;
                                eventLog[eventCount][1] = GameState.party[i];
                                eventLog[eventCount][2] = 0;
                                eventLog[eventCount][3] = 0;
                                eventCount++;
                            }
                        }

                        if (bossBattle) {
                            for (byte i = 0; i < bossLoot.length; i++) {
                                for (byte j = 0; j < bossLoot[i].length; j++) {
                                    byte roll;
                                    // When roll < chance, amount = base*roll/chance + base, so it
                                    // lies between base and just under twice base: base 10, chance
                                    // 50 and roll 25 give 15. Kind 8 is gold; any other kind is an
                                    // item.
                                    if ((roll = (byte) ImageLoader.randomInRange(0, 99)) < bossLoot[i][j][3]) {
                                        if (bossLoot[i][j][0] != 8) {
                                            recordAction(bossLoot[i][j][0], bossLoot[i][j][1], bossLoot[i][j][2] * roll / bossLoot[i][j][3] + bossLoot[i][j][2]);
                                        } else {
                                            int value = bossLoot[i][j][2] * roll / bossLoot[i][j][3] + bossLoot[i][j][2];
                                            GameState.getInstance();
                                            GameState.addGold(value);
                                            eventLog[eventCount][0] = 5;
                                            eventLog[eventCount][1] = value;
                                            eventLog[eventCount][2] = 0;
                                            eventCount++;
                                        }
                                    }
                                }
                            }
                        } else {
                            for (byte i = 0; i < GameData.randomEvents.length; i++) {
                                byte roll;
                                if ((roll = (byte) ImageLoader.randomInRange(0, 99)) < GameData.randomEvents[i][3]) {
                                    if (GameData.randomEvents[i][0] != 8) {
                                        recordAction(GameData.randomEvents[i][0], GameData.randomEvents[i][1], GameData.randomEvents[i][2] * roll / GameData.randomEvents[i][3] + GameData.randomEvents[i][2]);
                                    } else {
                                        int value = GameData.randomEvents[i][2] * roll / GameData.randomEvents[i][3] + GameData.randomEvents[i][2];
                                        GameState.getInstance();
                                        GameState.addGold(value);
                                        eventLog[eventCount][0] = 5;
                                        eventLog[eventCount][1] = value;
                                        eventLog[eventCount][2] = 0;
                                        eventCount++;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 10:
                    // Opening the shop: refused with a dialog once battleEnded is set, otherwise
                    // the shop starts with subState 0.
                    if (battleEnded) {
                        DialogBox.getInstance().setTwoLineText("此场战斗不".toCharArray(), "允许使用!".toCharArray());
                    } else {
                        SmsShop.getInstance().begin(SmsShop.codeSeven, 2);
                        subState = 0;
                    }
                    break;
                case 11:
                    // After each action: with a battle script, seek its after-action section and
                    // run it in state 9; otherwise return to gauge filling.
                    if (hasBattleScript) {
                        ScriptVm.seekAfterAction(resultEffect);
                        ScriptVm.advanceScript(resultEffect);
                        currentEffect = resultEffect;
                        nextState = 9;
                        continue;
                    } else {
                        nextState = 1;
                        continue;
                    }
                case 12:
                    // End of battle: the script's victory or defeat section runs first when one is
                    // found; otherwise go straight to the results.
                    if (hasBattleScript) {
                        if (victory) {
                            if (ScriptVm.seekVictory(resultEffect)) {
                                currentEffect = resultEffect;
                                ScriptVm.advanceScript(currentEffect);
                                setBattleState(9);
                                return;
                            } else {
                                setBattleState(5);
                                return;
                            }
                        }
                        if (ScriptVm.seekDefeat(resultEffect)) {
                            currentEffect = resultEffect;
                            ScriptVm.advanceScript(currentEffect);
                            setBattleState(9);
                            return;
                        }
                        nextState = 5;
                        continue;
                    } else {
                        nextState = 5;
                        continue;
                    }
            }
            // Every case that does not return or loop lands here.
            state = nextState;
            step = 0;
            return;
        }
    }

    /**
     * Adds the item to the inventory and logs it as kind 3 with table, index and count.
     */
    private void recordAction(int kind, int target, int amount) {
        GameState.getInstance().addItem(kind, target, amount);
        eventLog[eventCount][0] = 3;
        eventLog[eventCount][1] = kind;
        eventLog[eventCount][2] = target;
        eventLog[eventCount][3] = amount;
        eventCount++;
    }

    /**
     * Revives every hero at full HP, MP and 100 rage, resets their sprites, then continues through
     * the after-action route (state 11).
     */
    public final void resetBattle() {
        for (byte i = 0; i < heroes.length; i++) {
            heroStatus[i][0][0] = 0;
            heroes[i].setSequence(0);
            GameState.hp[GameState.party[i]] = partyStats[i][7];
            GameState.mp[GameState.party[i]] = partyStats[i][6];
            GameState.energy[GameState.party[i]] = 100;
        }
        setBattleState(11);
    }

    /**
     * Reads each boss from "/d/boss<id>.hy": UTF name, level byte, experience-rate byte, one
     * skipped short, six stat shorts, sprite id, stat 6, four pairs of shorts turned into stats
     * 7..10, then a loot count with four shorts per row. The read order must match the file
     * layout.
     */
    private void loadEnemies() {
        for (byte i = 0; i < bossIds.length; i++) {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/d/boss").append(bossIds[i]).append(".hy").toString()));
            try {
                unitNames[i] = stream.readUTF();
                unitStats[i][12] = stream.readByte();
                expRates[i] = stream.readByte();
                stream.readShort();
                for (byte j = 0; j < 6; j++) {
                    unitStats[i][j] = stream.readShort();
                }
                unitStats[i][11] = stream.readShort();
                unitStats[i][6] = stream.readShort();
                for (byte j = 0; j < 4; j++) {
                    unitStats[i][j + 7] = ImageLoader.indexOf(stream.readShort(), stream.readShort(), unitStats[i][12]);
                }
                unitStats[i][13] = unitStats[i][7];

                boolean duplicate = false;
                for (byte j = 0; j < i; j++) {
                    if (unitStats[i][11] == unitStats[j][11]) {
                        enemies[i] = SpriteBase.createByType(enemies[j]);
                        enemies[i].type = 0;
                        enemies[i].layer = i;
                        duplicate = true;
                        break;
                    }
                }

                if (!duplicate) {
                    // A new sprite comes from GameData only when no earlier boss shares the sprite
                    // id.
                    enemies[i] = GameData.getInstance().createEnemySprite(unitStats[i][11]);
                    enemies[i].type = 0;
                    enemies[i].layer = i;
                }

                // Loot rows: kind, item index, base amount and chance, as used by the reward roll.
                bossLoot[i] = new short[stream.readShort()][4];
                for (short j = 0; j < bossLoot[i].length; j++) {
                    for (byte k = 0; k < 4; k++) {
                        bossLoot[i][j][k] = stream.readShort();
                    }
                }
                stream.close();

                // Same gauge stagger and formation as random enemies, with the formation row
                // picked by the boss count.
                enemyGauges[i] = (short) (i << 4);
                enemyPositions[i][0] = (short) (enemyPositionOffsets[bossIds.length - 1][i][0] + 120);
                enemyPositions[i][1] = (short) (enemyPositionOffsets[bossIds.length - 1][i][1] + 160);
                enemies[i].setPosition(enemyPositions[i][0], enemyPositions[i][1]);
                enemies[i].setSequence(0);
            } catch (IOException e) {
            }
        }
    }

    /**
     * Records the pending action, points startEffect at the label and switches to state 9; phase
     * and actionStep are read back through getActionType and getActionParam.
     */
    private void startAnimation(byte phase, int actionStep, int label) {
        actionPending = true;
        actionType = phase;
        actionParam = (byte) actionStep;
        ScriptVm.seekLabel(startEffect, label);
        currentEffect = startEffect;
        setBattleState(9);
    }

    /**
     * Queues, for every living enemy, a kind-1 outcome equal to its whole remaining life, then
     * arms startEffect at label -1 with action type 2 and step 9. It does not switch to state 9
     * itself.
     */
    public final void beginTurn() {
        currentActor = heroes[currentHero];

        for (byte i = 0; i < enemyStatus.length; i++) {
            if (enemyStatus[i][0][0] != -1) {
                enemyStatus[i][2][0] = 1;
                enemyStatus[i][2][1] = getCurrentLife(i);
            }
        }

        subState = 1;
        ScriptVm.seekLabel(startEffect, -1);
        currentEffect = startEffect;
        actionType = 2;
        actionParam = 9;
        actionPending = true;
    }

    static byte getActionType(BattleScene battle) {
        return battle.actionType;
    }

    static byte getActionParam(BattleScene battle) {
        return battle.actionParam;
    }

    static SpriteBase[] getEnemies(BattleScene battle) {
        return battle.enemies;
    }

    static SpriteBase[] getHeroes(BattleScene battle) {
        return battle.heroes;
    }

    static SpriteBase[] getSkillActors(BattleScene battle) {
        return battle.skillActors;
    }

    /**
     * Appends one label to the 30-slot queue; draw and resetDamageCount both set damageCount back
     * to 0.
     */
    static void addDamageNumber(BattleScene battle, short kind, int value, short x, short y) {
        battle.damageNumbers[battle.damageCount][0] = kind;
        battle.damageNumbers[battle.damageCount][1] = value;
        battle.damageNumbers[battle.damageCount][2] = x;
        battle.damageNumbers[battle.damageCount][3] = y;
        battle.damageCount++;
        battle.showDamage = true;
    }

    static boolean hideDamage(BattleScene battle, boolean unused) {
        battle.showDamage = false;
        return false;
    }

    static byte resetDamageCount(BattleScene battle, byte unused) {
        battle.damageCount = 0;
        return 0;
    }

    /**
     * Appends one entry to the 6-slot heal queue; draw and resetHealCount empty it.
     */
    static void addHealNumber(BattleScene battle, short kind, short x, short y) {
        battle.healNumbers[battle.healCount][0] = kind;
        battle.healNumbers[battle.healCount][1] = x;
        battle.healNumbers[battle.healCount][2] = y;
        battle.healCount++;
        battle.showHeal = true;
    }

    static boolean clearHealNumbers(BattleScene battle, boolean unused) {
        battle.showHeal = false;
        return false;
    }

    static boolean isCounterAttack(BattleScene battle) {
        return battle.counterAttack;
    }

    static boolean clearCounterAttack(BattleScene battle, boolean unused) {
        battle.counterAttack = false;
        return false;
    }

    static byte getCurrentHero(BattleScene battle) {
        return battle.currentHero;
    }

    /**
     * unit is a party slot, resolved through GameState.party.
     */
    static int getRageById(BattleScene battle, int unit) {
        return getRage(unit);
    }

    static boolean setShaking(BattleScene battle, boolean shaking) {
        battle.isShaking = shaking;
        return shaking;
    }

    static boolean setScreenFlash(BattleScene battle, boolean flash) {
        battle.screenFlash = flash;
        return flash;
    }

    static int setBackColor(BattleScene battle, int color) {
        battle.backColor = color;
        return color;
    }

    static boolean isHpChanged(BattleScene battle) {
        return battle.hpChanged;
    }

    static boolean setHpChanged(BattleScene battle, boolean value) {
        battle.hpChanged = value;
        return value;
    }

    /**
     * Has the same side effects as checkBattleEnd: dead flags, sprite sequences, passives and
     * possibly a switch to state 12.
     */
    static boolean tryCheckBattleEnd(BattleScene battle) {
        return battle.checkBattleEnd();
    }

    static boolean isRoundOver(BattleScene battle) {
        return battle.roundOver;
    }

    /**
     * Returns the live array, so writes by the caller change the battle itself.
     */
    static int[][][] getHeroStatusArray(BattleScene battle) {
        return battle.heroStatus;
    }

    static int getHeroHp(BattleScene battle, int unit) {
        return getHp(unit);
    }

    static int[][][] getEnemyStatus(BattleScene battle) {
        return battle.enemyStatus;
    }

    static int getEnemyLife(BattleScene battle, int unit) {
        return battle.getCurrentLife(unit);
    }

    static int getMaxHpOf(BattleScene battle, int unit) {
        return battle.getMaxHp(unit);
    }

    /**
     * Enemy max life is stat 7.
     */
    static int getMaxLife(BattleScene battle, int unit) {
        return battle.unitStats[unit][7];
    }

    static boolean setFled(BattleScene battle, boolean value) {
        battle.fled = true;
        return true;
    }

    static boolean setBattleEnded(BattleScene battle, boolean value) {
        battle.battleEnded = true;
        return true;
    }

    static SpriteBase getCurrentActor(BattleScene battle) {
        return battle.currentActor;
    }

    static SpriteBase getTargetActor(BattleScene battle) {
        return battle.targetActor;
    }

    static short[][] getEnemyPositions(BattleScene battle) {
        return battle.enemyPositions;
    }

    static short[][] getHeroPositions(BattleScene battle) {
        return battle.heroPositions;
    }

    /**
     * Plain-attack formula without randomness, scaled by percent; unit is an index on the opposing
     * side. Enemy attack 50 against hero defense 30 at 150 percent gives 31*150/100 = 46.
     */
    static int calcDamage(BattleScene battle, SpriteBase actor, int unit, int percent) {
        switch (actor.type) {
            case 0:
                return battle.getAttack(actor.layer) * battle.getAttack(actor.layer) / (battle.getAttack(actor.layer) + battle.getHeroDefense(unit)) * percent / 100;
            case 1:
                return battle.getHeroAttack(actor.layer) * battle.getHeroAttack(actor.layer) / (battle.getHeroAttack(actor.layer) + battle.getDefense(unit)) * percent / 100;
            default:
                return 0;
        }
    }

    static short[] getEnemyGauges(BattleScene battle) {
        return battle.enemyGauges;
    }

    static short[] getHeroGauges(BattleScene battle) {
        return battle.heroGauges;
    }

    static byte resetHealCount(BattleScene battle, byte unused) {
        battle.healCount = 0;
        return 0;
    }

    /**
     * Clamps life to 0..max: 40 of 60 plus 30 becomes 60, and minus 50 becomes 0.
     */
    static void addCurrentLife(BattleScene battle, int unit, int amount) {
        battle.unitStats[unit][13] = (battle.unitStats[unit][13] += amount) > battle.unitStats[unit][7] ? battle.unitStats[unit][7] : battle.unitStats[unit][13];
        if (battle.unitStats[unit][13] <= 0) {
            battle.unitStats[unit][13] = 0;
        }
    }

    /**
     * Clamps stored HP to 0..max; it returns right after capping at the maximum.
     */
    static void addHeroHp(BattleScene battle, int unit, int amount) {
        GameState.hp[GameState.party[unit]] += amount;

        if (GameState.hp[GameState.party[unit]] > battle.partyStats[unit][7]) {
            GameState.hp[GameState.party[unit]] = battle.partyStats[unit][7];
            return;
        }
        if (GameState.hp[GameState.party[unit]] <= 0) {
            GameState.hp[GameState.party[unit]] = 0;
        }
    }

    static boolean consumeHeroMp(BattleScene battle, int unit, int amount) {
        return battle.consumeMp(unit, amount);
    }

    static void addRageStatic(BattleScene battle, int unit, int amount) {
        addRage(unit, amount);
    }
}
