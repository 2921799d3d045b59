import java.io.IOException;

/**
 * Manages the game's global state including inventory
 * and equipment, and controls hero movement on the field.
 */
public final class GameState {
    /** Walker for each hero. */
    public static Walker[] actors = new Walker[3];
    /** Item equip bindings per hero: {itemType, itemIndex}. */
    public static byte[][][] bindings = new byte[3][5][2];
    /** Currently active item table (points into itemTables). */
    public static short[][][] activeItems;
    /** Item tables indexed by [tableIndex][category][row][type, index, quantity]. */
    public static short[][][][] itemTables = new short[2][7][5][3];
    /** Player gold. */
    public static int gold = 1000;

    /** Computed stat arrays per hero. */
    public static int[][] stats;
    /** Singleton instance. */
    private static GameState instance;
    /** Whether the party is flying, entered by takeOff. */
    public static boolean flying = false;
    /** Whether party followers trail the leader. */
    private boolean active = true;
    /** Index of the currently controlled hero. */
    public static int currentIndex = 0;
    /** Per-hero experience. */
    public static int[] exp = new int[3];
    /** Current levels for each hero. */
    public static short levels[] = new short[3];
    /** Current HP for each hero. */
    public static int[] hp = new int[3];
    /** Current MP for each hero. */
    public static int[] mp = new int[3];
    /** Current energy / stamina for each hero. */
    public static int[] energy = new int[3];
    /** Index selecting which item table set is active. */
    public byte tableIndex = 0;
    /** Hero indices of the party; the first one leads. */
    public static byte[] party;
    /** Per-member read positions into the history ring buffer. */
    private int[] delays;
    /** History ring-buffer of hero positions and animation states. */
    private int[][] history;
    /** Whether a dialog opened by the item key is awaiting dismissal. */
    private boolean waitingForInput = false;
    /**
     * Initializes game state: loads level/equipment/item data from resources
     * and sets up the default party and hero values.
     */
    private GameState() {

        // Static state is reassigned here, so createNew resets all heroes, items and the party.
        stats = new int[3][];
        bindings = new byte[3][5][2];
        itemTables = new short[2][7][5][3];
        activeItems = itemTables[tableIndex];


        // --- Load from /d/init.hy resource ---
        try {
            java.io.DataInputStream dis = new java.io.DataInputStream(getClass().getResourceAsStream("/d/init.hy"));

            // 1. Levels
            byte levelCount = dis.readByte();
            // levels takes its length from the file, not from the hero count.
            levels = new short[levelCount];
            for (byte i = 0; i < levels.length; i++) {
                levels[i] = dis.readShort();
            }

            // 2. Bindings
            short bindingGroups = dis.readByte();  // hero slots
            for (byte i = 0; i < bindingGroups; i++) {
                byte groupCount = dis.readByte();
                for (byte j = 0; j < groupCount; j++) {
                    byte itemType = (byte)dis.readShort();
                    // Binding slot is the item type minus one, so stored types must be 1..5; both
                    // values are cut to a byte.
                    bindings[i][itemType - 1][0] = itemType;
                    bindings[i][itemType - 1][1] = (byte)dis.readShort();
                }
            }

            // 3. Items for both tables
            for (byte tIdx = 0; tIdx < 2; tIdx++) {
                // addItem writes into the active table, so each table is selected before its items
                // are read.
                setTableIndex(tIdx);
                short itemCount = dis.readShort();
                for (short k = 0; k < itemCount; k++) {
                    int itemId = dis.readShort();
                    int slot = dis.readShort();
                    int qty = dis.readShort();
                    addItem(itemId, slot, qty);
                }
            }

            // Reset back to table 0
            setTableIndex((byte)0);

            // 4. Gold
            gold = dis.readInt();

            // On a read error the stream is left open, and whatever was loaded so far stays in
            // place.
            dis.close();
        } catch (IOException e) {
            // Ignored: loading stops at the first read error
        }

        flying = false;

        active = true;

        party = new byte[]{0};
        currentIndex = 0;

        exp = new int[3];
        // Start values far above any maximum; computeStats clamps them down.
        hp = new int[]{30000, 30000, 30000};
        mp = new int[]{30000, 30000, 30000};
        energy = new int[]{100, 100, 100};
    }
    /**
     * Creates (and returns) a fresh singleton GameState instance.
     * @return the newly created instance
     */
    public static GameState createNew() {
        instance = new GameState();
        return instance;
    }

    /**
     * Returns the current singleton instance, creating one if necessary.
     * @return the GameState instance
     */
    public static GameState getInstance() {
        // Lazily creates the instance; createNew replaces it and resets all static state.
        return instance == null ? instance = new GameState() : instance;
    }

    /**
     * Adds the specified amount of gold to the player's total.
     * @param amount the gold to add
     */
    public static void addGold(final int amount) {
        // No upper bound is applied; negative amounts subtract.
        gold += amount;
    }

    /**
     * Calculates the effective stat values for a hero from base values,
     * level and all equipped item bindings.
     * @param heroIndex the hero index
     * @return the updated stat array for this hero
     */
    public final int[] computeStats(final int heroIndex) {
        // A fresh array is allocated on each call, so callers holding an earlier array do not see
        // later updates.
        stats[heroIndex] = new int[13];

        for (byte i = 0; i < 6; i++) {
            stats[heroIndex][i] = GameData.statTable[heroIndex][i];
        }

        // Level-dependent stats, each from a pair of coefficients
        for (byte i = 0; i < 5; i++) {
            // Columns 6..15 hold five coefficient pairs: i = 0 reads 6 and 7, and i = 4 reads 14
            // and 15. Together with columns 16 and 17 below, each statTable row needs at least 18
            // entries.
            stats[heroIndex][i + 6] = ImageLoader.indexOf(GameData.statTable[heroIndex][6 + (i << 1)],
                    GameData.statTable[heroIndex][7 + (i << 1)], levels[heroIndex]);
        }

        stats[heroIndex][11] = GameData.statTable[heroIndex][16];
        stats[heroIndex][12] = GameData.statTable[heroIndex][17];

        for (int slot = 0; slot < bindings[heroIndex].length; slot++) {
            SkillTable.getInstance();
            SkillTable.applyBonuses(heroIndex, bindings[heroIndex][slot]);
        }

        // Zero deltas only clamp current HP and MP down to the new maximums (stats[7] and
        // stats[6]). This is what cuts the initial 30000 down on the first call.
        addHp(heroIndex, 0);
        consumeMp(heroIndex, 0);

        return stats[heroIndex];
    }

    /**
     * Returns the experience value derived from the given hero's level.
     * @param heroIndex the hero index
     * @return the experience value
     */
    public static int expForLevel(final int heroIndex) {
        // Example: level 5 gives 5 * (20 + 6) = 130.
        return levels[heroIndex] * (levels[heroIndex] * 4 + 6);
    }

    /**
     * Returns a stat value for the specified hero.
     * @param actorIndex the hero index
     * @param group stat group (0 = current, 1 = maximum)
     * @param statIndex the stat index within the group
     * @return the requested stat value
     */
    public static int getStat(final int actorIndex, final int group, final int statIndex) {

        switch(group) {

        case 0:
            switch(statIndex) {

            case 0:
                return hp[actorIndex];

            case 1:
                return mp[actorIndex];

            case 2:
                return energy[actorIndex];

            default:
                break;

            }

            break;

        case 1:
            switch(statIndex) {

            case 0:
                // Group 1 maps HP to stats[7] and MP to stats[6]; maximum energy is a fixed 100.
                // Unknown group or stat pairs return 0.
                return stats[actorIndex][7];

            case 1:
                return stats[actorIndex][6];

            case 2:
                return 100;

            default:
                break;

            }

            break;

        default:
            break;

        }

        return 0;
    }

    /**
     * Selects which item table set is currently active.
     * @param index the item table set index
     */
    public final void setTableIndex(final byte index) {
        tableIndex = index;
        activeItems = itemTables[tableIndex];
    }

    /**
     * Sorts the given table's items by type (descending), then index (ascending).
     * @param type the table index to sort
     */
    public static void sortTable(final int type) {
        // Selection sort that orders rows by type descending, then slot ascending; whole row
        // arrays are swapped.
        for (int i = 0; i < activeItems[type].length - 1; i++) {
            int best = i;

            for (int j = i + 1; j < activeItems[type].length; j++) {
                if (activeItems[type][j][0] > activeItems[type][best][0]
                        || (activeItems[type][j][0] == activeItems[type][best][0]
                        && activeItems[type][j][1] < activeItems[type][best][1])) {
                    best = j;
                }
            }

            if (best != i) {
                final short[] temp = activeItems[type][i];
                activeItems[type][i] = activeItems[type][best];
                activeItems[type][best] = temp;
            }
        }
    }

    /**
     * Modifies a hero's current HP by the given delta, clamping to [0, max].
     * @param actorIndex the hero index
     * @param delta the HP change
     */
    public static void addHp(final int actorIndex, final int delta) {
        hp[actorIndex] += delta;

        if (hp[actorIndex] > stats[actorIndex][7]) {
            hp[actorIndex] = stats[actorIndex][7];
        } else if (hp[actorIndex] <= 0) {
            hp[actorIndex] = 0;
        }
    }

    /**
     * Modifies a hero's current MP by the given delta.
     * @param actorIndex the hero index
     * @param delta the MP change (negative to consume)
     * @return false if the hero does not have enough MP
     */
    public static boolean consumeMp(final int actorIndex, final int delta) {
        mp[actorIndex] += delta;

        if (mp[actorIndex] > stats[actorIndex][6]) {
            mp[actorIndex] = stats[actorIndex][6];
        } else if (mp[actorIndex] < 0) {
            // On underflow the delta is undone, so MP is left unchanged and false is returned. HP,
            // by contrast, clamps to 0.
            mp[actorIndex] -= delta;
            return false;
        }

        return true;
    }

    /**
     * Adds or stacks an item into the inventory.
     * @param type item category
     * @param slot item slot index
     * @param quantity amount to add
     * @return true on success
     */
    public final boolean addItem(final int type, final int slot,
                                 final int quantity) {
        final byte tbl = tableFor(type);

        // Stacking matches on both type and slot; quantity is added with no upper bound, and the
        // short field wraps past 32767.
        for (int i = 0; i < activeItems[tbl].length; i++) {
            if (type == activeItems[tbl][i][0]
                    && slot == activeItems[tbl][i][1]) {
                activeItems[tbl][i][2] += quantity;
                return true;
            }
        }

        // Rows are sorted by type descending, so rows of type 0 sink to the end. An empty last row
        // therefore means there is free space, provided item types are positive.
        if (activeItems[tbl][activeItems[tbl].length - 1][0] == 0) {
            itemTables[tableIndex][tbl][itemTables[tableIndex][tbl].length - 1][0] = (short) type;
            itemTables[tableIndex][tbl][itemTables[tableIndex][tbl].length - 1][1] = (short) slot;
            itemTables[tableIndex][tbl][itemTables[tableIndex][tbl].length - 1][2] = (short) quantity;
            sortTable(tbl);
            return true;
        }

        // Grow the active table by five rows
        final short[][] grown = new short[activeItems[tbl].length + 5][3];
        for (int i = 0; i < activeItems[tbl].length; i++) {
            for (byte j = 0; j < 3; j++) {
                grown[i][j] = activeItems[tbl][i][j];
            }
        }
        activeItems[tbl] = grown;
        activeItems[tbl][activeItems[tbl].length - 1][0] = (short) type;
        activeItems[tbl][activeItems[tbl].length - 1][1] = (short) slot;
        activeItems[tbl][activeItems[tbl].length - 1][2] = (short) quantity;

        sortTable(tbl);
        itemTables[tableIndex] = activeItems;

        return true;
    }

    /**
     * Moves all items from the temporary table (index 1) into the player inventory.
     */
    public final void flushItems() {
        // Switches to table 0 so that addItem merges into the inventory. Table 0 stays active
        // afterwards.
        setTableIndex((byte) 0);

        for (byte i = 0; i < itemTables[1].length; i++) {
            for (int j = 0; j < itemTables[1][i].length; j++) {
                if (itemTables[1][i][j][0] != 0) {
                    addItem(itemTables[1][i][j][0], itemTables[1][i][j][1],
                            itemTables[1][i][j][2]);
                }
            }
        }

        // Table 1 is replaced with seven categories of one empty row each.
        itemTables[1] = new short[7][1][3];
    }

    /**
     * Maps an item category ID to its table index.
     * @param type the item category ID
     * @return the table index
     */
    private static byte tableFor(final int type) {
        // Types 1..5 use their own category, 6 shares category 0, and everything else goes to
        // category 6.
        switch (type) {
            case 1: case 2: case 3: case 4: case 5:
                return (byte) type; // equipment slots map directly
            case 6:
                return 0;
            default:
                return 6;
        }
    }

    /**
     * Checks whether the inventory contains enough of the specified item.
     * @param type item category
     * @param slot item slot index
     * @param quantity amount needed
     * @return true if sufficient items are present
     */
    public final boolean hasItem(final int type, final int slot,
                                 final int quantity) {
        final byte tbl = tableFor(type);

        // Needs a single row holding at least the requested quantity; counts are not summed across
        // rows.
        for (int i = 0; i < activeItems[tbl].length; i++) {
            if (type == activeItems[tbl][i][0]
                    && slot == activeItems[tbl][i][1]
                    && quantity <= activeItems[tbl][i][2]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes the specified quantity of an item from the inventory.
     * Clears the slot when quantity reaches zero and re-sorts.
     * @param type item category
     * @param slot item slot index
     * @param quantity amount to remove
     * @return true if removal succeeded
     */
    public final boolean removeItem(final int type, final int slot,
                                    final int quantity) {
        final byte tbl = tableFor(type);

        for (int i = 0; i < activeItems[tbl].length; i++) {
            if (type == activeItems[tbl][i][0]
                    && slot == activeItems[tbl][i][1]
                    && quantity <= activeItems[tbl][i][2]) {
                activeItems[tbl][i][2] -= quantity;

                // An emptied row is zeroed and re-sorted to the end, which keeps the free-row
                // check in addItem valid.
                if (activeItems[tbl][i][2] == 0) {
                    activeItems[tbl][i][1] = 0;
                    activeItems[tbl][i][0] = 0;
                    sortTable(tbl);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Equips an item to a hero, swapping out any previously equipped item.
     * @param actorIndex the hero index
     * @param type the equipment slot type
     * @param index the item index to equip
     */
    public final void equipItem(final int actorIndex, final int type,
                                final int index) {
        // Takes one of the new item out of inventory before returning the old one, so the same
        // item type and slot can be re-equipped.
        removeItem(type, index, 1);

        if (bindings[actorIndex][type - 1][0] != 0) {
            addItem(bindings[actorIndex][type - 1][0],
                    bindings[actorIndex][type - 1][1], 1);
        }

        // The binding stores type in slot type - 1, so type must be 1..5. A non-zero [0] marks an
        // occupied slot.
        bindings[actorIndex][type - 1][0] = (byte) type;
        bindings[actorIndex][type - 1][1] = (byte) index;

        computeStats(actorIndex);
    }

    /**
     * Unequips an item from a hero and returns it to the inventory.
     * @param actorIndex the hero index
     * @param type the equipment slot type
     * @param index the item index to unequip
     */
    public final void unequipItem(final int actorIndex, final int type,
                                  final int index) {
        addItem(type, index, 1);

        bindings[actorIndex][type - 1][0] = 0;
        bindings[actorIndex][type - 1][1] = 0;

        computeStats(actorIndex);
    }

    /**
     * Configures the active party and recalculates stats for all members.
     * @param team array of hero indices forming the party
     */
    public final void setParty(final byte[] team) {
        // The first member leads and becomes the controlled hero. party keeps the caller's array
        // itself.
        currentIndex = team[0];
        party = team;

        for (byte i = 0; i < party.length; i++) {
            computeStats(party[i]);
        }
    }

    /**
     * Resets all follower actors to the lead hero's position and sets up
     * the position history that trailing party members follow.
     */
    public final void resetFollowers() {
        active = true;

        // delays[0] is the leader's write slot; the other entries are follower read slots.
        delays = new int[party.length];
        delays[0] = 0;

        for (int i = 1; i < party.length; i++) {
            if (!flying) {
                // While flying, followers stay hidden.
                actors[party[i]].setVisible(true);
            }

            // Read offsets that give follower i a lag of 5 * i recorded steps. With a party of 3,
            // history has 11 rows and delays = {0, 6, 1}. Follower 1 reads the slot written 11 - 6
            // = 5 steps earlier, and follower 2 the one written 11 - 1 = 10 steps earlier.
            delays[i] = 5 * (party.length - i - 1) + 1;

            actors[party[i]].posX = actors[party[0]].posX;
            actors[party[i]].posY = actors[party[0]].posY;

            actors[party[i]].sequence = actors[party[0]].sequence;
            actors[party[i]].frameIndex = actors[party[0]].frameIndex;
        }

        // One row per step of the longest lag, plus the slot being written. Every row is
        // pre-filled with the leader's pose, so followers stand on the leader until the lag has
        // elapsed.
        history = new int[(party.length - 1) * 5 + 1][4];

        for (int i = 0; i < history.length; i++) {
            history[i][0] = actors[party[0]].posX;
            history[i][1] = actors[party[0]].posY;

            history[i][2] = actors[party[0]].sequence;
            history[i][3] = actors[party[0]].frameIndex;
        }
    }

    /**
     * Main per-frame update dispatcher. Routes input to the current mode
     * and processes hero movement / interaction.
     */
    public final void updateField() {

        // The label lets chest, shop and landing handling skip the rest of input with break input.
        // Follower trailing and collision checks below still run for the frame.
        input: {
        if (waitingForInput) {
            DialogBox.getInstance().advance();

            if (!GameScreen.getInstance().dialogShown) {

                waitingForInput = false;

            }

        } else if (GameScreen.getInstance().dialogShown) {

            if (GameCanvas.consumeKey(16) || GameCanvas.consumeKey(128)) {

                GameScreen.getInstance().dialogShown = false;

            }

        } else if (GameCanvas.consumeKey(128) && !GameCanvas.getInstance().wiping) {

            GameScreen.getInstance().setMode(2);

        } else if (GameCanvas.consumeKey(256)) {

            SmsShop.getInstance().pickDefaultItem();
            GameScreen.getInstance().setMode(7);

        } else {

            if (flying) {

                if (GameCanvas.isKeyHeld(8)) {

                    GameData.flyer.setDirection(0);

                    actors[currentIndex].move(0, -12);

                    if (actors[currentIndex].touchesTerrainItem(actors[currentIndex].posX, actors[currentIndex].posY)) {

                        // Snaps back after an upward collision so the top edge lands on a multiple
                        // of 16. Example: posY + attackTop = 37 gives (37 + 16) % 16 = 5, so the
                        // hero moves 11 and the edge sits at 48. The +16 keeps the remainder
                        // non-negative for edges down to -16.
                        actors[currentIndex].move(0, 16 - (actors[currentIndex].posY + actors[currentIndex].attackTop + 16) % 16);

                    }

                } else if (GameCanvas.isKeyHeld(4)) {

                    GameData.flyer.setDirection(1);

                    actors[currentIndex].move(0, 12);

                    if (actors[currentIndex].touchesTerrainItem(actors[currentIndex].posX, actors[currentIndex].posY)) {

                        // Pulls back to one pixel above the 16-pixel boundary. Example: posY = 50
                        // moves by -(50 % 16) - 1 = -3, to 47.
                        actors[currentIndex].move(0, -actors[currentIndex].posY % 16 - 1);

                    }

                } else if (GameCanvas.isKeyHeld(2)) {

                    GameData.flyer.setDirection(2);

                    actors[currentIndex].move(-12, 0);

                    if (actors[currentIndex].touchesTerrainItem(actors[currentIndex].posX,
                            actors[currentIndex].posY)) {

                        // Same snap as the upward case, applied to the left edge (posX +
                        // attackLeft).
                        actors[currentIndex].move(16 - (actors[currentIndex].posX + actors[currentIndex].attackLeft + 16) % 16, 0);

                    }

                } else if (GameCanvas.isKeyHeld(1)) {

                    GameData.flyer.setDirection(3);

                    actors[currentIndex].move(12, 0);

                    if (actors[currentIndex].touchesTerrainItem(actors[currentIndex].posX, actors[currentIndex].posY)) {

                        // Pulls the right edge (posX + attackRight) back to one pixel short of the
                        // 16-pixel boundary.
                        actors[currentIndex].move(-(actors[currentIndex].posX + actors[currentIndex].attackRight) % 16 - 1, 0);

                    }

                } else if (GameCanvas.consumeKey(64)) {

                    actors[currentIndex].setVisible(true);

                    actors[currentIndex].move();

                // Landing is refused when the spot under the flyer is blocked. The hero is hidden
                // again and flying stays true.
                if (actors[currentIndex].isBlockedAt(actors[currentIndex].posX,
                        actors[currentIndex].posY)) {
                    actors[currentIndex].setVisible(false);

                    break input;
                }

                // Offsets the hero by its speed according to its direction value before land()
                // re-places the party.
                switch (actors[currentIndex].direction) {

                case 0:
                    actors[currentIndex].move(0, actors[currentIndex].speed);
                    break;

                case 1:
                    actors[currentIndex].move(0, -actors[currentIndex].speed);
                    break;

                case 2:
                    actors[currentIndex].move(actors[currentIndex].speed, 0);
                    break;

                case 3:
                    actors[currentIndex].move(-actors[currentIndex].speed, 0);
                    break;

                default:
                    break;

                }

                    land();

                } else if (GameCanvas.consumeKey(16)) {

                    if (actors[currentIndex].touchedObject != null && !actors[currentIndex].touchedObject.hidden && actors[currentIndex].touchedObject.blocked && !GameData.chestOpened[actors[currentIndex].touchedObject.spawnType]) {

                        final Enemy chest = (Enemy) actors[currentIndex].touchedObject;

                        // A mirror chest is not opened while sendCounts[3] is non-negative; the
                        // shop's mode 7 is opened instead.
                        if (chest.mirror && SmsShop.sendCounts[3] >= 0) {

                            SmsShop.getInstance().begin(SmsShop.codeThree, 2);
                            GameScreen.getInstance().setMode(7);

                            break input;

                        }

                        openChest(chest);

                    }

                }

                GameData.flyer.setPosition(
                        actors[currentIndex].posX,
                        actors[currentIndex].posY);

            } else {

                actors[currentIndex].resetDirection(4);

                if (GameCanvas.isKeyHeld(8)) {

                    actors[currentIndex].turn(5, 0);
                    actors[currentIndex].move();

                } else if (GameCanvas.isKeyHeld(4)) {

                    actors[currentIndex].turn(5, 1);
                    actors[currentIndex].move();

                } else if (GameCanvas.isKeyHeld(2)) {

                    actors[currentIndex].turn(5, 2);
                    actors[currentIndex].move();

                } else if (GameCanvas.isKeyHeld(1)) {

                    actors[currentIndex].turn(5, 3);
                    actors[currentIndex].move();

                }

                if (GameCanvas.consumeKey(16)) {

                    if (actors[currentIndex].touchedObject != null && !actors[currentIndex].touchedObject.hidden) {

                        if (actors[currentIndex].touchedObject.rotated) {

                            EventScript.getInstance().seekLabel(actors[currentIndex].touchedObject.spawnType);

                        } else if (actors[currentIndex].touchedObject.blocked && !GameData.chestOpened[actors[currentIndex].touchedObject.spawnType]) {

                            final Enemy chest = (Enemy) actors[currentIndex].touchedObject;

                            if (chest.mirror && SmsShop.sendCounts[3] >= 0) {

                                SmsShop.getInstance().begin(SmsShop.codeThree, 2);
                                GameScreen.getInstance().setMode(7);

                                break input;

                            }

                            openChest(chest);

                        }

                    }

                }

                if (GameCanvas.consumeKey(64)) {

                    // Taking off is allowed only when sendCounts[4] is negative; otherwise a
                    // two-line message is shown.
                    if (SmsShop.sendCounts[4] < 0) {

                        takeOff();

                    } else {

                        DialogBox.getInstance().setTwoLineText("\u65e0\u98de\u884c\u5668!".toCharArray(), "\u53ef\u8fdb\u77ed\u4fe1\u5546\u5e97\u8d2d\u4e70".toCharArray());

                    }
                }
            }

            if (GameCanvas.consumeKey(32)) {

                byte index = 0;

                // Picks the highest flag index whose value is in 1..98. Index 0 is never chosen,
                // so 0 means no help text applies.
                for (byte i = 1; i < GameData.questTitles.length; i++) {

                    if (GameData.flags[i] > 0 && GameData.flags[i] < 99) {

                        index = i;

                    }
                }

                if (index > 0) {

                    DialogBox.getInstance().setText(
                            2, GameData.helpText[index].toCharArray());

                    // While this is set, later frames only advance the dialog until dialogShown
                    // turns false.
                    waitingForInput = true;

                }
            }
        }
        }

        if (active) {

            // A step is recorded only on frames where the hero's frameDuration is 5, the value
            // passed to turn(5, …) by the walking keys. On other frames followers just reset their
            // direction and animate in place, so they never drift while the leader stands still.
            if (actors[currentIndex].frameDuration == 5) {

                history[delays[0]][0] = actors[party[0]].posX;
                history[delays[0]][1] = actors[party[0]].posY;

                history[delays[0]][2] = actors[party[0]].sequence;
                history[delays[0]][3] = actors[party[0]].frameIndex;

                // delays[0] is the write slot of the ring; it wraps to 0 at history.length.
                // Because each follower's read slot advances once per recorded step too, every
                // follower keeps a fixed lag behind the leader.
                delays[0] = ++delays[0] >= history.length
                        ? 0 : delays[0];

                for (int i = 1; i < delays.length; i++) {

                    actors[party[i]].posX = history[delays[i]][0];
                    actors[party[i]].posY = history[delays[i]][1];

                    actors[party[i]].setDirection(history[delays[i]][2]);

                    actors[party[i]].frameIndex = history[delays[i]][3];

                    delays[i] = ++delays[i] >= history.length
                            ? 0 : delays[i];

                }
            } else {

                for (int i = 1; i < delays.length; i++) {

                    actors[party[i]].resetDirection(4);
                    actors[party[i]].tick();

                }
            }
        }

        actors[currentIndex].tick();

        int i = 0;
        boolean hit = false;

        final Walker actor = actors[currentIndex];
        final int x = actors[currentIndex].posX;
        final int y = actors[currentIndex].posY;

        GameScreen screen = GameScreen.getInstance();
        GameData data = GameData.getInstance();

        // Cleared every frame so both fields reflect only current overlaps. When several sprites
        // overlap, the last one in the visible list wins.
        actor.touchedObject = null;
        actor.linkedEntity = null;

        for (i = 0; i < screen.visibleCount; i++) {

            switch(data.spriteList[screen.visibleIndexes[i]].type) {

            case 2:

                if (actor.collidesWith(x, y, data.spriteList[screen.visibleIndexes[i]])) {

                    actor.linkedEntity = data.spriteList[screen.visibleIndexes[i]];
                    hit = true;

                }

                break;

            case 32:
            case 128:
                if (!data.spriteList[screen.visibleIndexes[i]].hidden && actor.collidesWith(x, y, data.spriteList[screen.visibleIndexes[i]])) {

                    actor.touchedObject = data.spriteList[screen.visibleIndexes[i]];

                    hit = true;

                }

                break;

            default:
                break;

            }
        }

        if (hit) {

            if (actors[currentIndex].linkedEntity != null) {

                // Runs on every frame the overlap with a type-2 sprite persists.
                EventScript.getInstance().jumpToMarker(actors[currentIndex].linkedEntity.spawnType);

            }

            if (actors[currentIndex].touchedObject != null) {

                if (actors[currentIndex].touchedObject.blocked) {

                    if (!GameScreen.getInstance().titleShown) {

                        // Assumes every blocked touched object is an Enemy.
                        final Enemy chest = (Enemy) actors[currentIndex].touchedObject;

                        if (chest.mirror) {

                            DialogBox.getInstance().showTitle("上锁宝箱",
                                    10);

                        } else {

                            DialogBox.getInstance().showTitle("宝箱",
                                    10);

                        }
                    }
                } else if (actors[currentIndex].touchedObject.rotated && !GameScreen.getInstance().titleShown) {

                    // Names are indexed by spawnType - 1, so rotated objects must have spawnType
                    // of at least 1.
                    DialogBox.getInstance().showTitle(
                            GameData.npcNames[actors[currentIndex].touchedObject.spawnType-1],
                            10);
                }
            }
        }
    }

    /**
     * Opens a chest, granting its item or gold to the player.
     * @param chest the chest entity being opened
     */
    private void openChest(final Enemy chest) {

        if (chest.itemType != 8) {

            addItem(chest.itemType, chest.level, chest.count);

            DialogBox.getInstance().setIndexedText(
                    ("获得" + chest.count + "个").toCharArray(),
                    SkillTable.itemAttributes[chest.itemType][chest.level],
                    SkillTable.getRarityColor(chest.itemType, chest.level));

            // Indexed through touchedObject, which both callers pass in as this chest.
            GameData.chestOpened[actors[currentIndex].touchedObject.spawnType] = true;

        } else {

            // Gold chests hold count * 100 gold; count 3 gives 300.
            addGold(chest.count * 100);

            DialogBox.getInstance().setTwoLineText("获得金钱:".toCharArray(), (chest.count * 100 + "").toCharArray());

            GameData.chestOpened[actors[currentIndex].touchedObject.spawnType] = true;
        }
    }

    /**
     * Takes off with the flyer and syncs the hero's position.
     */
    public static void takeOff() {
        flying = true;

        for (byte i = 0; i < party.length; i++) {
            // The whole party is hidden; only the flyer is drawn while flying.
            actors[party[i]].setVisible(false);
        }

        GameData.getInstance();
        GameData.refresh();

        GameData.flyer.setPosition(
                actors[currentIndex].posX,
                actors[currentIndex].posY);
        // The flyer's sequence is set from the hero's direction; land() passes flyer.sequence back
        // to turn().
        GameData.flyer.setSequence(actors[currentIndex].direction);
    }

    /**
     * Lands the flyer and resets party member positions.
     */
    public final void land() {
        flying = false;

        for (byte i = 0; i < party.length; i++) {
            actors[party[i]].setVisible(true);
            actors[party[i]].resetDirection(4);

            if (GameData.flyer != null) {
                actors[party[i]].turn(actors[party[i]].frameDuration,
                        GameData.flyer.sequence);
            }

            // Followers restart their animation and are restacked on the leader by resetFollowers,
            // which also refills the history.
            actors[party[i]].frameIndex = 0;
            actors[party[i]].loopCount = 3;
        }

        resetFollowers();
    }

    /**
     * Levels up the specified hero by the given number of levels,
     * recalculates stats, and fully restores HP, MP, and energy.
     * @param actorIndex the hero index
     * @param levels the number of levels to gain
     */
    public static void levelUp(final int actorIndex, final int levels) {
        // The parameter shadows the static field, hence the qualified name.
        GameState.levels[actorIndex] += levels;
        GameState.getInstance().computeStats(actorIndex);

        // Level-up fully restores HP and MP to the recomputed maximums and energy to 100.
        hp[actorIndex] = stats[actorIndex][7];
        mp[actorIndex] = stats[actorIndex][6];
        energy[actorIndex] = 100;
    }
}
