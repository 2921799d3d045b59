/*
 * Loads the game's fixed tables once from /d/gd.hy, reads each stage from /d/st<n>.hy in two
 * passes, and saves or restores progress in record stores. loadStage reads the stage header and
 * leaves its stream open. prepareStage then reads the sprite section from that same stream and
 * closes it, so for one stage the two must run in that order. Map changes wait in the wait fields
 * until resetLevel applies them. A slot save writes one store, then rebuilds the two-slot summary
 * that save() prepares and flush() writes to "xss_llv".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's database (/d/gd.hy), the current stage (/d/st<n>.hy), the shared
 * images and sprites, and the record stores that keep saves and purchases.
 */
public final class GameData {
    /**
     * Singleton that holds the position and wait fields; getInstance creates it on its first call.
     */
    private static GameData instance;

    /** Hero names by hero id. */
    public static String[] heroNames;
    /** Names of the field NPCs by speaker code - 1. */
    public static String[] npcNames;
    /** Names of the current stage's random enemies by enemy record. */
    public static String[] enemyNames;
    /** Per hero: class, five base stats, five (base, per level) pairs, two effect ids. */
    public static short[][] statTable;
    /** Per class: attack, poison, item, revive labels, rage skills [6],[7], stunned label, learnable skills from [9]. */
    public static short[][] classSkills;
    /** Per skill: label, power, kind, target mode, effect, chance, MP cost, level. */
    public static short[][] skillData;
    /** Skill names and descriptions in font glyphs. */
    public static short[][] skillNames;
    public static short[][] skillDescriptions;
    /** Per effect: duration, count, then (property, value) pairs. */
    public static short[][] effectTable;
    public static short[] rageGains;
    public static String[] healTexts;
    /** Shop stock: [shop][category][i] item index. */
    public static short[][][] shopItems;
    /** Quest titles (font glyphs) and texts; a quest's state is the story flag of its index. */
    public static short[][] questTitles;
    public static String[] helpText;
    /** World map: stage, neighbours up/down/left/right, marker offset, arrival x, y, direction. */
    public static short[][] sceneTable;
    /**
     * Row 0 of its table, read as stage, x, y and direction by newGame.
     */
    private static short[] startPoint;

    /** Progress. */
    public static byte[] flags = new byte[512];
    /**
     * One flag per chest; a slot save writes and reads all 256 in order.
     */
    public static boolean[] chestOpened = new boolean[256];
    /**
     * Empty for a new game; in a save its length is stored as one byte before the flags.
     */
    public static boolean[] sceneUnlocked = new boolean[0];
    public static byte sceneMode;
    /**
     * Written to and read from a slot save as one signed byte.
     */
    public static int currentStage;
    /**
     * Set from the wait fields by resetLevel or read from a slot save; save(String) writes the
     * leader actor's position, not these fields.
     */
    public int playerX;
    public int playerY;
    public int playerDir;
    /** A map change waiting for the next stage load (waitStage 0 = none). */
    public int waitX;
    public int waitY;
    public byte waitDir;
    public byte waitStage;

    /** The current stage. */
    public SpriteBase[] spriteList;
    /**
     * These stage fields are filled by loadStage from the stage header.
     */
    public static String stageName;
    public static int mapCode;
    public static short minLevel;
    public static short maxLevel;
    public static short[][] enemyRecords;
    public static short[][] randomEvents;
    /**
     * Left open by loadStage so that prepareStage can read the sprite section; prepareStage closes
     * it.
     */
    private static DataInputStream stageStream;

    /** Shared images and sprites. */
    public static Image[] numberImages;
    public static FixedSprite animation;
    public static FixedSprite flyer;

    /** Save slot summaries {party size, (hero, level) pairs}, the last slot used. */
    public static byte[][] saveSlots = new byte[2][7];
    public static byte lastSlot;
    /**
     * Summary bytes built by save() and written by flush(). It is null until save() runs, so an
     * earlier flush() fails inside writeStore's try and returns false.
     */
    private static byte[] summary;

    private GameData() {
    }

    public static GameData getInstance() {
        if (instance == null) {
            instance = new GameData();
        }
        return instance;
    }

    /**
     * Loads the three number images /u/n0 to /u/n2 once; init and refresh likewise load their
     * sprite only while the field is still null.
     */
    public static void load() {
        if (numberImages == null) {
            numberImages = new Image[3];
            for (int i = 0; i < 3; i++) {
                numberImages[i] = ImageLoader.loadImage("/u/n" + i);
            }
        }
    }

    public static void init() {
        if (animation == null) {
            animation = FixedSprite.load("emo");
        }
    }

    public static void refresh() {
        if (flyer == null) {
            flyer = FixedSprite.load("fly");
        }
    }

    /**
     * Format: a short count, then that many UTF strings; a count of 0 gives an empty array.
     */
    private static String[] readStrings(DataInputStream in) throws IOException {
        String[] strings = new String[in.readShort()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = in.readUTF();
        }
        return strings;
    }

    /**
     * Format: a short row count, then each row as a short length followed by that many shorts, so
     * rows may differ in length; e.g. 2, 1, 7, 2, 3, 4 gives {{7}, {3, 4}}.
     */
    private static short[][] readTable(DataInputStream in) throws IOException {
        short[][] table = new short[in.readShort()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new short[in.readShort()];
            for (int j = 0; j < table[i].length; j++) {
                table[i][j] = in.readShort();
            }
        }
        return table;
    }

    /**
     * Reads the sections of gd.hy in a fixed order that must match the file exactly. A non-null
     * statTable marks the data as loaded, so once statTable has been read even a later IOException
     * stops any retry, and the sections already read stay set.
     */
    public static void loadData() {
        if (statTable != null) {
            return;
        }
        // The skill table is loaded first, and also only while statTable is still null.
        SkillTable.getInstance().loadData();
        try {
            DataInputStream in = new DataInputStream(getInstance().getClass().getResourceAsStream("/d/gd.hy"));
            heroNames = readStrings(in);
            npcNames = readStrings(in);
            statTable = readTable(in);
            classSkills = readTable(in);
            skillData = readTable(in);
            skillNames = readTable(in);
            skillDescriptions = readTable(in);
            effectTable = readTable(in);
            // Single-row sections keep only row 0 of their table, here and for startPoint.
            rageGains = readTable(in)[0];
            healTexts = readStrings(in);
            // A short count of shops, then one category table per shop.
            shopItems = new short[in.readShort()][][];
            for (int i = 0; i < shopItems.length; i++) {
                shopItems[i] = readTable(in);
            }
            questTitles = readTable(in);
            helpText = readStrings(in);
            sceneTable = readTable(in);
            // Each speaker row is narrowed to its first three values as bytes, so every row needs
            // at least three entries, and values outside byte range wrap.
            short[][] speakers = readTable(in);
            DialogBox.speakerTable = new byte[speakers.length][3];
            for (int i = 0; i < speakers.length; i++) {
                for (int j = 0; j < 3; j++) {
                    DialogBox.speakerTable[i][j] = (byte) speakers[i][j];
                }
            }
            startPoint = readTable(in)[0];
            in.close();
        } catch (IOException e) {
        }
    }

    /**
     * resetGameData must run before the wait fields are set, because it clears waitStage. loadData
     * then makes sure startPoint exists, so the next resetLevel moves the player to the start.
     */
    public final void newGame() {
        resetGameData();
        loadData();
        waitStage = (byte) startPoint[0];
        waitX = startPoint[1];
        waitY = startPoint[2];
        waitDir = (byte) startPoint[3];
    }

    /**
     * Replaces the progress arrays with zeroed arrays of the same size and cancels any queued map
     * change.
     */
    public static void resetGameData() {
        flags = new byte[flags.length];
        chestOpened = new boolean[chestOpened.length];
        sceneUnlocked = new boolean[0];
        sceneMode = 0;
        currentStage = 0;
        getInstance().waitStage = 0;
    }

    /**
     * Drops the sprites and releases the tile map, then applies a queued move if there is one.
     * With waitStage 0, the stage and position stay as they were loaded, for example after a slot
     * load.
     */
    public final void resetLevel() {
        spriteList = null;
        TileMap2.getInstance().releaseResources();
        if (waitStage != 0) {
            currentStage = waitStage;
            playerX = waitX;
            playerY = waitY;
            playerDir = waitDir;
            waitStage = 0;
        }
    }

    /**
     * Reads the map header, where mapId 0 skips map.load, then the name, code, level range, enemy
     * records, enemy names and random events. On an IOException the fields already read keep their
     * new values and the rest keep the previous stage's values.
     */
    public static void loadStage(int stage) {
        try {
            stageStream = new DataInputStream(getInstance().getClass().getResourceAsStream("/d/st" + stage + ".hy"));
            TileMap2 map = TileMap2.getInstance();
            map.mapId = stageStream.readByte();
            map.imageNameA = stageStream.readUTF();
            map.imageNameB = stageStream.readUTF();
            if (map.mapId != 0) {
                map.load();
            }
            stageName = stageStream.readUTF();
            mapCode = stageStream.readShort();
            minLevel = stageStream.readShort();
            maxLevel = stageStream.readShort();
            enemyRecords = readTable(stageStream);
            enemyNames = readStrings(stageStream);
            randomEvents = readTable(stageStream);
        } catch (IOException e) {
        }
    }

    /**
     * Passes only the stage number to the event script; the stage data comes from loadStage and
     * prepareStage.
     */
    public final void runStage(int stage) {
        EventScript.getInstance().loadScript(stage);
    }

    /** Builds the stage's sprites: templates {name, type}, then instances {template, x, y, params}. */
    public static void prepareStage(int stage) {
        try {
            // Templates come first, so that each instance can refer to one by index.
            SpriteBase[] templates = new SpriteBase[stageStream.readShort()];
            for (int i = 0; i < templates.length; i++) {
                String name = stageStream.readUTF();
                short type = stageStream.readShort();
                // Type 2 gives a bounds sprite, type 512 a tile map loaded by name, and any other
                // type a FixedSprite loaded by name; the type is then stored on the template.
                templates[i] = type == 2 ? new BoundsSprite() : type == 512 ? (SpriteBase) TileMap.load(name) : FixedSprite.load(name);
                templates[i].type = type;
            }
            SpriteBase[] sprites = new SpriteBase[stageStream.readShort()];
            for (int i = 0; i < sprites.length; i++) {
                // The short is a template index; each instance is a new sprite built from that
                // template by its type.
                sprites[i] = SpriteBase.createByType(templates[stageStream.readShort()]);
                short[] position = new short[]{stageStream.readShort(), stageStream.readShort()};
                // The parameter length is an unsigned byte from 0 to 255; e.g. bytes 3, 1, 2, 9
                // give params {1, 2, 9}.
                byte[] params = new byte[stageStream.readUnsignedByte()];
                stageStream.readFully(params);
                // Each sprite also receives its index in the list.
                sprites[i].load(i, position, params);
            }
            stageStream.close();
            // spriteList is replaced only after the whole section is read and the stream is
            // closed; a failed read leaves it unchanged, which is null after resetLevel.
            getInstance().spriteList = sprites;
        } catch (IOException e) {
        }
    }

    /**
     * Needs a spriteList set by prepareStage; calls init on each sprite in list order.
     */
    public final void updateWorld() {
        for (int i = 0; i < spriteList.length; i++) {
            spriteList[i].init();
        }
    }

    /**
     * The enemy id in decimal is the resource name, e.g. id 12 loads "12".
     */
    public final FixedSprite createEnemySprite(int id) {
        return FixedSprite.load(String.valueOf(id));
    }

    /**
     * Opening without creating the store fails when it does not exist, so any exception means no
     * save.
     */
    public final boolean hasSave(String name) {
        try {
            RecordStore.openRecordStore(name, false).closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each store keeps its data in record 1; any failure, including a missing store, gives null.
     */
    private static byte[] readStore(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            return record;
        } catch (Exception e) {
            close(store);
            return null;
        }
    }

    /**
     * Creates the store if needed. An empty store gets the record through addRecord, which in a
     * store that has never held a record gives it id 1; otherwise record 1 is overwritten. Any
     * failure gives false.
     */
    private static boolean writeStore(String name, byte[] record) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            close(store);
            return false;
        }
    }

    /** Closes a store that a failed read or write left open. */
    private static void close(RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Reads the summary store "xss_llv" or a whole game from a slot store. */
    public final void loadData(String name) {
        byte[] record = readStore(name);
        if (record == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        try {
            // Summary record: 7 bytes for each slot, the last-slot byte, then sendCounts filled to
            // its current length.
            if (name.equals("xss_llv")) {
                for (int i = 0; i < 2; i++) {
                    in.readFully(saveSlots[i]);
                }
                lastSlot = in.readByte();
                in.readFully(SmsShop.sendCounts);
                return;
            }
            // The tables must be in memory before the slot's data replaces the game state.
            loadData();
            // A fresh GameState receives everything below. The order of reads mirrors save(String)
            // field for field, so the two must change together.
            GameState state = GameState.createNew();
            for (int i = 0; i < 3; i++) {
                GameState.levels[i] = in.readShort();
                GameState.exp[i] = in.readInt();
                GameState.hp[i] = in.readInt();
                GameState.mp[i] = in.readInt();
                GameState.energy[i] = in.readInt();
                for (int j = 0; j < 5; j++) {
                    // Each binding array is filled to its current length, which must match the
                    // length written.
                    in.readFully(GameState.bindings[i][j]);
                }
            }
            GameState.gold = in.readInt();
            GameState.party = new byte[in.readByte()];
            in.readFully(GameState.party);
            GameState.currentIndex = in.readByte();
            for (int t = 0; t < 2; t++) {
                for (int c = 0; c < 7; c++) {
                    // Two item tables of seven categories each: a short row count, then rows of
                    // three shorts.
                    GameState.itemTables[t][c] = new short[in.readShort()][3];
                    for (int r = 0; r < GameState.itemTables[t][c].length; r++) {
                        for (int k = 0; k < 3; k++) {
                            GameState.itemTables[t][c][r][k] = in.readShort();
                        }
                    }
                }
            }
            state.setTableIndex(in.readByte());
            // The boolean that save(String) writes from GameState.flying is read back into
            // takeOffPending.
            GameScreen.getInstance().takeOffPending = in.readBoolean();
            in.readFully(flags);
            for (int i = 0; i < chestOpened.length; i++) {
                chestOpened[i] = in.readBoolean();
            }
            sceneUnlocked = new boolean[in.readByte()];
            for (int i = 0; i < sceneUnlocked.length; i++) {
                sceneUnlocked[i] = in.readBoolean();
            }
            sceneMode = in.readByte();
            currentStage = in.readByte();
            playerX = in.readShort();
            playerY = in.readShort();
            playerDir = in.readByte();
            // Clears any queued move, so resetLevel keeps the stage and position just loaded.
            waitStage = 0;
        } catch (IOException e) {
        }
    }

    /** Writes the whole game to a slot store and its summary to "xss_llv". */
    public final boolean save(String name) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < 3; i++) {
                out.writeShort(GameState.levels[i]);
                out.writeInt(GameState.exp[i]);
                out.writeInt(GameState.hp[i]);
                out.writeInt(GameState.mp[i]);
                out.writeInt(GameState.energy[i]);
                for (int j = 0; j < 5; j++) {
                    out.write(GameState.bindings[i][j]);
                }
            }
            out.writeInt(GameState.gold);
            out.writeByte(GameState.party.length);
            out.write(GameState.party);
            out.writeByte(GameState.currentIndex);
            for (int t = 0; t < 2; t++) {
                for (int c = 0; c < 7; c++) {
                    out.writeShort(GameState.itemTables[t][c].length);
                    for (int r = 0; r < GameState.itemTables[t][c].length; r++) {
                        for (int k = 0; k < 3; k++) {
                            out.writeShort(GameState.itemTables[t][c][r][k]);
                        }
                    }
                }
            }
            out.writeByte(GameState.getInstance().tableIndex);
            out.writeBoolean(GameState.flying);
            out.write(flags);
            for (int i = 0; i < chestOpened.length; i++) {
                out.writeBoolean(chestOpened[i]);
            }
            out.writeByte(sceneUnlocked.length);
            for (int i = 0; i < sceneUnlocked.length; i++) {
                out.writeBoolean(sceneUnlocked[i]);
            }
            out.writeByte(sceneMode);
            out.writeByte(currentStage);
            // The position saved is that of the actor at currentIndex.
            Walker leader = GameState.actors[GameState.currentIndex];
            out.writeShort(leader.posX);
            out.writeShort(leader.posY);
            out.writeByte(leader.direction);
        } catch (IOException e) {
            return false;
        }
        // If the slot write fails, the method returns before the summary changes.
        if (!writeStore(name, bytes.toByteArray())) {
            return false;
        }
        // "xss_l1" is slot 0; any other name counts as slot 1.
        byte slot = (byte) (name.equals("xss_l1") ? 0 : 1);
        // The entry holds party size, then (hero id, level) pairs; e.g. party {0, 2} at levels 5
        // and 3 gives {2, 0, 5, 2, 3, 0, 0}, and unused pairs stay 0.
        saveSlots[slot] = new byte[7];
        saveSlots[slot][0] = (byte) GameState.party.length;
        for (int i = 0; i < GameState.party.length; i++) {
            saveSlots[slot][(i << 1) + 1] = GameState.party[i];
            saveSlots[slot][(i << 1) + 2] = (byte) GameState.levels[GameState.party[i]];
        }
        lastSlot = slot;
        save();
        // The result reports only the summary write; the slot store is already written by then.
        return flush();
    }

    /** Prepares the summary record: slot summaries, last slot and the SMS purchases. */
    public static void save() {
        // Layout: both 7-byte slot entries, then lastSlot, then all of sendCounts, matching what
        // loadData reads back from "xss_llv".
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < 2; i++) {
                bytes.write(saveSlots[i]);
            }
            bytes.write(lastSlot);
            bytes.write(SmsShop.sendCounts);
        } catch (IOException e) {
        }
        summary = bytes.toByteArray();
    }

    /** Writes what save() prepared to "xss_llv"; false when the store fails. */
    public static boolean flush() {
        return writeStore("xss_llv", summary);
    }

    /**
     * Rewrites only the summary store from the current slot entries, lastSlot and sendCounts; the
     * result of flush is dropped.
     */
    public final void saveProgress() {
        save();
        flush();
    }
}
