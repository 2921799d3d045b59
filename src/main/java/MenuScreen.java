/*
 * Runs the in-game pause menu (status, equipment, inventory, quest and system pages), plus a shop
 * screen, a buy/sell trade screen, a loading screen and a text transition animation, all drawn
 * with 12x12 bitmap glyphs from a font resource. Callers get the single instance from getInstance,
 * which loads help text, the font and UI images first. Each frame, handleInput (or updateShop,
 * updateTradeScreen or updateAnimation) changes the state fields, and render (or the matching draw
 * method) paints them. The fields mode, subState, cursor, listIndex, count and quantity are shared
 * by every screen and mean different things in each; setMode, openShop and resetMenu clear them.
 * The list builders fill listItems, listValues and itemCount, and the page drawers then read those
 * arrays together with the static GameState and SkillTable tables.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
	/**
	 * Created lazily by getInstance; every screen in the program shares this one object and its
	 * state fields.
	 */
	private static MenuScreen instance;
	/**
	 * Top-level state. In the pause menu, 0 means the tab bar has focus and 1 to 5 are the pages
	 * reached as menuIndex + 1. The shop and trade screens reuse it as their own step counter.
	 */
	private byte mode;
	/**
	 * Each row is an array of glyph indexes for drawGlyph. It is static and loaded only while
	 * null, so it survives later calls to loadResources.
	 */
	public static short[][] helpLines; // text lines loaded from /s/h.hy
	/**
	 * Highlighted tab, 0 to 4, wrapping at both ends; render draws page menuIndex + 1 as a preview
	 * while mode is 0.
	 */
	private byte menuIndex;
	/**
	 * Position inside GameState.party, not a member id; the member id is
	 * GameState.party[memberIndex].
	 */
	private byte memberIndex;
	/**
	 * Row cursor whose meaning depends on the page: equipment slot 0 to 4, inventory category 0 to
	 * 6, quest row, system row 0 to 4, or buy (0) versus sell (1) in the trade screen.
	 */
	private byte cursor;
	/**
	 * Step inside the current page, for example slot choice versus item choice on the equipment
	 * page; setMode resets it to 0.
	 */
	private byte subState;
	private byte statLabel;
	/**
	 * Chosen party position when an item usable by anyone is applied in inventory subState 3.
	 */
	private byte targetIndex;
	/**
	 * Overloaded counter: length of the equipment list, the use/drop toggle (0 or 1) in inventory
	 * subState 2, the overwrite flag on the save screen, and the selected row in the shop and
	 * trade lists.
	 */
	private short count;
	/**
	 * Overloaded: in inventory subStates 2 and 3 it holds an item's member restriction (0 for
	 * anyone, else member id + 1); in the drop, buy and sell steps it holds the amount.
	 */
	private short quantity;
	/**
	 * Scratch value for the drawers, usually an item table index. updateShop also sets it to 1 to
	 * mark a failed purchase.
	 */
	private short currentType;
	/**
	 * Scratch value: a member id in the inventory preview, a stat column on the equipment page, or
	 * an item id on the shop screens.
	 */
	private short currentId;
	/**
	 * Static selection index, reused as the selected list row, the save slot, the help scroll
	 * position, and the item category on shop and trade screens.
	 */
	public static short listIndex;
	/**
	 * Before-value in the stat previews; it also holds the running price on the shop quantity
	 * screens.
	 */
	private int cost;
	/**
	 * After-value in the stat previews, computed from cost plus or minus item effects.
	 */
	private int newValue;
	/**
	 * Total price of the rest option; the inventory preview also reuses it to hold the candidate
	 * item's effect index, or -1.
	 */
	private int total;
	/**
	 * Index of an effect on the currently bound item as returned by SkillTable.indexOfEffect, or
	 * -1 when the slot is empty or the effect is absent.
	 */
	private int equippedEffect;
	/**
	 * Number of comparison rows drawn so far, used to step each row 15 or 12 pixels down.
	 */
	private int rowCount;
	/**
	 * Item ids for the inventory and equipment lists (where -1 marks the unequip row), or quest
	 * indexes for the quest list.
	 */
	private byte[] listItems;
	/**
	 * Amount shown beside each entry of listItems, at the same index.
	 */
	private int[] listValues;
	/**
	 * Packed 1-bit glyphs, 18 bytes per glyph; drawGlyph reads from glyph * 18.
	 */
	private byte[] fontData;
	public static Image portrait;
	/**
	 * Member id of the loaded portrait. The value -100 matches no member id, so the next portrait
	 * draw reloads the image.
	 */
	private static byte lastPortraitId = -100;
	private static Image uiSprites;
	private static Image uiBackground;
	// pairs of { stat label, stat column }
	private final byte[][] statSlots = { { 2, 8 }, { 7, 3 }, { 4, 9 }, { 3, 10 }, { 6, 2 }, { 8, 1 } };
	/**
	 * Set by any key press and by state changes. render and the list drawers skip all painting
	 * while it is false.
	 */
	public boolean needRedraw = true;
	/**
	 * Number of entries in the current list; pages and scroll bars clamp to it.
	 */
	private int itemCount = 0;
	/**
	 * First list entry shown in the visible window; each drawer recomputes it from the selection.
	 */
	private int pageOffset = 0;
	/**
	 * Scratch fields kept by drawGlyph between pixels.
	 */
	private int glyphOffset;
	private int pixelX;
	private int pixelY;
	// glyph index groups used as UI labels
	private static final short[][][] labelGlyphs = {
			{ { 0, 1 }, { 2, 3 }, { 4, 5 }, { 6, 7 }, { 8, 9 } }, new short[0][],
			{ { 10, 11 }, { 129, 15 }, { 12, 13 }, { 14, 15 }, { 16, 17 }, { 18 }, { 12, 119, 120, 121 },
					{ 122, 123, 16, 17, 124, 125, 126 }, { 136, 137 }, { 102, 103, 96, 97 }, { 138, 138, 139, 140 } },
			{ { 19, 20 }, { 21, 22 }, { 23, 24 }, { 25, 26 }, { 27, 28 }, { 29, 24 }, { 30, 31 }, { 32, 24 },
					{ 33, 34 }, { 35, 36 }, { 25, 37 }, { 38, 39 }, { 40, 41 }, { 20 } },
			{ { 42, 43 }, { 44, 45 }, { 46, 47 }, { 2, 3 }, { 48, 49 }, { 50, 0 }, { 51, 52 }, { 53 }, { 44, 45 },
					{ 54, 55 } },
			{ { 56, 57, 58, 59 }, { 56, 57, 60, 17 }, { 58, 59, 51, 52 }, { 60, 17, 51, 52 }, { 46, 47, 56, 57 },
					{ 127, 128, 19, 20, 112 }, { 102, 103, 25, 37, 112 } },
			{ { 61, 62, 63 }, { 64, 65 }, { 66, 67 } },
			{ { 68, 69 }, { 70, 71 }, { 134, 135 }, { 74, 75 }, { 76, 77 }, { 78, 79, 80, 81, 51, 82 }, { 83, 84 },
					{ 130, 82, 131, 70, 71 }, { 130, 82, 35, 36, 25, 37, 38, 39, 130, 131 } },
			{ { 85, 57 }, { 86, 87 }, { 88, 89 }, { 90, 91 }, { 89, 57 }, { 92, 93 }, { 94, 95 }, { 6, 7 } } };
	/**
	 * Per member id, the x and y shift that places the portrait in its 50x54 clip window; it has
	 * three rows, indexed by lastPortraitId.
	 */
	private static final short[][] portraitOffsets = { { 1, 27 }, { 28, 20 }, { 9, 25 } };
	/**
	 * Row of GameData.shopItems used by the shop and trade screens, set by openShop.
	 */
	private byte shopIndex;
	/**
	 * Set when a purchase or rest fails for lack of gold, so that dismissing that message opens
	 * SmsShop instead of just closing it.
	 */
	public boolean confirmPending = false;
	private boolean hideFooter = false; // skip the select icon on the next footer draw
	private short[] tempIds;
	/**
	 * Colour sets indexed by drawUiBox kind. Kinds 9 and 10 need five entries, kind 24 needs
	 * eleven, and most others need two.
	 */
	private int[][] palette = { new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
			{ 868983, 868983 }, { 665100, 9164026 }, { 665100, 1870799 },
			{ 4988416, 16575663, 12091458, 5553382, 9164026 }, { 4988416, 16575663, 12091458, 5553382, 293541 },
			new int[0], new int[0], { 1870799, 2298437 }, new int[0], new int[0], new int[0],
			{ 2658512, 15722119 }, { 2379432, 13932632 }, new int[0], new int[0], new int[0], new int[0],
			new int[0],
			{ 801280, 3241165, 5411291, 7448802, 5411291, 2714568, 1000335, 2298437, 2385091, 271915, 13430527 } };
	/**
	 * True from loadAnimation until stopAnimation, so callers can tell a transition is still
	 * running.
	 */
	public boolean transitionActive = false;
	/**
	 * Lines of glyph indexes for the transition text, or null when the transition shows no text.
	 */
	private short[][] animFrames;
	private byte animSpeed = 1;
	/**
	 * Tick count after which the transition counts as finished: four ticks per glyph, or a fixed
	 * 60 without text.
	 */
	private short animTotal = 0;
	private short animTick = 0;
	/**
	 * Line being typed and the index of the last visible glyph on that line.
	 */
	private byte animFrameIndex;
	private byte animSubIndex;
	private Image animBackground;

	private MenuScreen() {
	}

	public static MenuScreen getInstance() {
		// The first call also loads every resource, so no other member needs its own setup call.
		if (instance == null) {
			instance = new MenuScreen();
			instance.loadResources();
		}
		return instance;
	}

	public final void loadResources() {
		// File layout: a short row count, then for each row a short length followed by that many
		// shorts. If reading fails, the trace is printed and the rows already read stay in place.
		if (helpLines == null) {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/s/h.hy"));
			try {
				helpLines = new short[stream.readShort()][];
				for (short row = 0; row < helpLines.length; row++) {
					helpLines[row] = new short[stream.readShort()];
					for (short col = 0; col < helpLines[row].length; col++) {
						helpLines[row][col] = stream.readShort();
					}
				}
				stream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The UI images and game data are reloaded on every call, while help lines and font are
		// read only once.
		needRedraw = true;
		uiBackground = ImageLoader.loadImage("/u/sh");
		uiSprites = ImageLoader.loadImage("/u/mt");
		GameData.getInstance();
		GameData.load();
		if (fontData == null) {
			// Font layout: an int byte count followed by the raw glyph bytes.
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/u/font.hy"));
			try {
				fontData = new byte[stream.readInt()];
				stream.readFully(fontData);
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Puts the menu back on the first tab with all cursors at zero and forces the portrait to
		// reload.
		reset();
		System.gc();
	}

	public final void drawRows(Graphics graphics, int count, int selected) {
		// Spreads the rows over a 195 pixel band; for count 3 the rows start at y 62, 127 and 192.
		// The selected row gets the highlighted box and corner marks.
		for (byte i = 0; i < count; i++) {
			if (i == selected) {
				drawUiBox(graphics, 17, 63, 62 + i * 195 / count, 114, 18);
				drawCorners(graphics, 0, 62, 61 + i * 195 / count, 116, 20);
			} else {
				drawUiBox(graphics, 18, 63, 62 + i * 195 / count, 114, 18);
			}
		}
	}

	public static void releaseImage() {
		portrait = null;
	}

	// Builds the list of items that the selected member can put into the current slot
	private void buildEquipList() {
		// Uses two passes: the first counts the matches to size listItems and listValues, and the
		// second fills them with the same filter, so the two filters must stay identical. Slot
		// cursor reads inventory table cursor + 1. An item qualifies when its column 0 restriction
		// is 0 or equals the member id + 1.
		count = 0;
		// A filled slot (bindings kind not 0) gets an extra first row, stored as -1, that unequips
		// it.
		if (GameState.bindings[GameState.party[memberIndex]][cursor][0] != 0) {
			count++;
		}
		// The scan stops at the first row whose kind is 0, so stored rows must be packed with no
		// gaps.
		for (int row = 0; row < GameState.activeItems[cursor + 1].length && GameState.activeItems[cursor + 1][row][0] != 0; row++) {
			short type;
			if ((type = SkillTable.itemData[GameState.activeItems[cursor + 1][row][0]][GameState.activeItems[cursor + 1][row][1]][0]) == 0
					|| type == GameState.party[memberIndex] + 1) {
				count++;
			}
		}
		listItems = new byte[count];
		listValues = new int[count];
		// The list position restarts at the top each time the list is rebuilt.
		itemCount = (byte) count;
		pageOffset = 0;
		count = 0;
		if (GameState.bindings[GameState.party[memberIndex]][cursor][0] != 0) {
			listItems[0] = -1; // "unequip" entry
			count++;
		}
		for (int row = 0; row < GameState.activeItems[cursor + 1].length && GameState.activeItems[cursor + 1][row][0] != 0; row++) {
			short type;
			if ((type = SkillTable.itemData[GameState.activeItems[cursor + 1][row][0]][GameState.activeItems[cursor + 1][row][1]][0]) == 0
					|| type == GameState.party[memberIndex] + 1) {
				listItems[count] = (byte) GameState.activeItems[cursor + 1][row][1];
				listValues[count] = GameState.activeItems[cursor + 1][row][2];
				count++;
			}
		}
	}

	private void buildQuestList() {
		// Counts quests whose flag is between 1 and 98, or exactly -1; index 0 is never listed.
		itemCount = 0;
		for (byte row = 1; row < GameData.questTitles.length; row++) {
			if (GameData.flags[row] > 0 && GameData.flags[row] < 99 || GameData.flags[row] == -1) {
				itemCount++;
			}
		}
		listItems = new byte[itemCount];
		int fill = 0;
		// active quests first, then the ones marked -1
		for (byte index = (byte) (GameData.questTitles.length - 1); index > 0; index--) {
			if (GameData.flags[index] > 0 && GameData.flags[index] < 99) {
				listItems[fill] = index;
				fill++;
			}
		}
		for (byte index = (byte) (GameData.questTitles.length - 1); index > 0; index--) {
			if (GameData.flags[index] == -1) {
				listItems[fill] = index;
				fill++;
			}
		}
	}

	private void buildInventoryList() {
		// Category cursor indexes GameState.activeItems directly, so category 0 to 6 picks table 0
		// to 6.
		itemCount = 0;
		// the list ends after the last entry with a non-zero amount
		for (int row = GameState.activeItems[cursor].length - 1; row >= 0; row--) {
			if (GameState.activeItems[cursor][row][2] != 0) {
				itemCount = (byte) (row + 1);
				break;
			}
		}
		pageOffset = 0;
		listItems = new byte[itemCount];
		listValues = new int[itemCount];
		for (int row = 0; row < itemCount; row++) {
			listItems[row] = (byte) GameState.activeItems[cursor][row][1];
			listValues[row] = GameState.activeItems[cursor][row][2];
		}
	}

	// Maps a menu category to its item table index
	private static byte toItemType(int kind) {
		// Converts a menu category to the SkillTable.itemData index: 0 gives 6, 1 to 5 map to
		// themselves, 6 gives 7, and any other value gives 0.
		switch (kind) {
		case 0:
			return 6;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			return (byte) kind;
		case 6:
			return 7;
		default:
			return 0;
		}
	}

	public final void handleInput() {
		// Any key press forces a repaint on the next render, even when the key is not used below.
		if (GameCanvas.pressedKeys != 0) {
			needRedraw = true;
		}
		// Labelled so nested switches can jump straight out; nothing runs after the outer switch.
		menu: switch (mode) {
		case 0:
			if (GameCanvas.consumeKey(2)) {
				// Key code 2 moves back a tab, wrapping from 0 to 4. Landing on tab 2 or 3 builds
				// that tab's list so the preview has data.
				menuIndex = --menuIndex < 0 ? (byte) 4 : menuIndex;
				switch (menuIndex) {
				case 2:
					cursor = 0;
					buildInventoryList();
					break menu;
				case 3:
					buildQuestList();
					break;
				default:
					break;
				}
				return;
			}
			// Key code 1 moves forward, wrapping from 4 to 0.
			if (GameCanvas.consumeKey(1)) {
				menuIndex = ++menuIndex > 4 ? (byte) 0 : menuIndex;
				switch (menuIndex) {
				case 2:
					cursor = 0;
					buildInventoryList();
					break menu;
				case 3:
					buildQuestList();
					break;
				default:
					break;
				}
				return;
			}
			// Opens the highlighted page; setMode also builds the list that page needs.
			if (GameCanvas.consumeKey(148)) {
				setMode(menuIndex + 1);
				return;
			}
			if (GameCanvas.consumeKey(256)) {
				// Leaves the menu through GameScreen mode 1 and releases the list array.
				GameScreen.getInstance().setMode(1);
				listItems = null;
				return;
			}
			break;
		case 1:
			if (GameCanvas.consumeKey(2)) {
				// The status page only cycles through party members, wrapping at both ends.
				memberIndex = --memberIndex < 0 ? (byte) (GameState.party.length - 1) : memberIndex;
				return;
			}
			if (GameCanvas.consumeKey(1)) {
				memberIndex = ++memberIndex > GameState.party.length - 1 ? (byte) 0 : memberIndex;
				return;
			}
			if (GameCanvas.consumeKey(264)) {
				setMode(0);
				return;
			}
			break;
		case 2:
			// Equipment page steps: 0 picks the member, 1 picks the slot, 2 picks the item for
			// that slot.
			switch (subState) {
			case 0:
				if (GameCanvas.consumeKey(2)) {
					memberIndex = --memberIndex < 0 ? (byte) (GameState.party.length - 1) : memberIndex;
					break menu;
				}
				if (GameCanvas.consumeKey(1)) {
					memberIndex = ++memberIndex > GameState.party.length - 1 ? (byte) 0 : memberIndex;
					break menu;
				}
				if (GameCanvas.consumeKey(148)) {
					// Starts at slot 0 and builds its list so the item column matches the slot.
					subState = 1;
					cursor = 0;
					listIndex = 0;
					buildEquipList();
					break menu;
				}
				if (GameCanvas.consumeKey(264)) {
					setMode(0);
					break menu;
				}
				break;
			case 1:
				if (GameCanvas.consumeKey(8)) {
					// Moving above slot 0 returns to member selection instead of wrapping.
					cursor--;
					if (cursor < 0) {
						cursor = 0;
						subState = 0;
						break menu;
					}
					buildEquipList();
					break menu;
				}
				if (GameCanvas.consumeKey(4)) {
					// Slots stop at 4 instead of wrapping; each move rebuilds the list for the new
					// slot.
					cursor = ++cursor > 4 ? (byte) 4 : cursor;
					buildEquipList();
					break menu;
				}
				// The item list only opens when buildEquipList found at least one row.
				if (GameCanvas.consumeKey(145) && count > 0) {
					listIndex = 0;
					subState = 2;
					break menu;
				}
				if (GameCanvas.consumeKey(256)) {
					subState = 0;
					break menu;
				}
				break;
			case 2:
				// While the result message is shown, only key code 400 works; it closes the
				// message and returns to slot choice.
				if (GameScreen.getInstance().dialogShown) {
					if (GameCanvas.consumeKey(400)) {
						GameScreen.getInstance().dialogShown = false;
						subState = 1;
						listIndex = 0;
						break menu;
					}
					break;
				}
				if (GameCanvas.consumeKey(8)) {
					// Item rows wrap in both directions within itemCount.
					listIndex = --listIndex < 0 ? (byte) (itemCount - 1) : listIndex;
					break menu;
				}
				if (GameCanvas.consumeKey(4)) {
					listIndex = ++listIndex >= itemCount ? (short) 0 : listIndex;
					break menu;
				}
				if (GameCanvas.consumeKey(258)) {
					subState = 1;
					listIndex = 0;
					break menu;
				}
				if (GameCanvas.consumeKey(16) && listIndex < itemCount) {
					// The unequip row passes the currently bound kind and id to
					// GameState.unequipItem.
					if (listItems[listIndex] == -1) {
						GameState.getInstance().unequipItem(GameState.party[memberIndex],
								GameState.bindings[GameState.party[memberIndex]][cursor][0],
								GameState.bindings[GameState.party[memberIndex]][cursor][1]);
						buildEquipList();
						subState = 1;
						break menu;
					}
					// Column 1 is the required level. A member below it gets a message and nothing
					// is equipped.
					if (SkillTable.itemData[cursor + 1][listItems[listIndex]][1] > GameState.levels[GameState.party[memberIndex]]) {
						DialogBox.getInstance().setText(5, "\u7b49\u7ea7\u4e0d\u8db3\uff01".toCharArray());
						break menu;
					}
					// The slot index plus 1 gives the item kind. The list is rebuilt because
					// equipping changes the stored inventory.
					GameState.getInstance().equipItem(GameState.party[memberIndex], cursor + 1, listItems[listIndex]);
					listIndex = 0;
					buildEquipList();
					DialogBox.getInstance().setText(5, "\u88c5\u5907\u6210\u529f\uff01".toCharArray());
				}
				break;
			default:
				break;
			}
			return;
		case 3:
			// Inventory steps: 0 category, 1 item row, 2 use or drop, 3 target member, 4 drop
			// amount.
			switch (subState) {
			case 0:
				if (GameCanvas.consumeKey(8)) {
					// Moving above category 0 leaves the page; moving down stops at category 6.
					cursor--;
					if (cursor < 0) {
						cursor = 0;
						setMode(0);
						break menu;
					}
					buildInventoryList();
					break menu;
				}
				if (GameCanvas.consumeKey(4)) {
					cursor = ++cursor > 6 ? (byte) 6 : cursor;
					buildInventoryList();
					break menu;
				}
				// Focus moves into the item rows only when the category has items.
				if (GameCanvas.consumeKey(145) && listItems.length > 0) {
					subState = 1;
					break menu;
				}
				if (GameCanvas.consumeKey(256)) {
					setMode(0);
					break menu;
				}
				break;
			case 1:
				if (GameCanvas.consumeKey(8)) {
					// Rows clamp at both ends instead of wrapping.
					listIndex = --listIndex < 0 ? (short) 0 : listIndex;
					break menu;
				}
				if (GameCanvas.consumeKey(4)) {
					listIndex = ++listIndex >= listItems.length
							? listItems.length - 1 > 0 ? (short) (listItems.length - 1) : (short) 0
							: listIndex;
					break menu;
				}
				// Category 6 opens no use or drop choice.
				if (GameCanvas.consumeKey(144) && listItems.length > 0 && cursor != 6) {
					subState = 2;
					count = 0;
					break menu;
				}
				if (GameCanvas.consumeKey(258)) {
					listIndex = 0;
					subState = 0;
					break menu;
				}
				break;
			case 2:
				if (GameScreen.getInstance().dialogShown) {
					if (GameCanvas.consumeKey(400)) {
						GameScreen.getInstance().dialogShown = false;
						break menu;
					}
					break;
				}
				if (GameCanvas.consumeKey(12)) {
					// Flips between 0 (use) and 1 (drop) for the two boxes drawn by
					// drawInventoryPage.
					count = (byte) (1 - count);
					break menu;
				}
				if (GameCanvas.consumeKey(256)) {
					subState = 1;
					break menu;
				}
				if (GameCanvas.consumeKey(144)) {
					switch (count) {
					case 0:
						// A negative column 5 value blocks use from this menu; a message is shown
						// and the step stays at 2.
						if (SkillTable.itemData[toItemType(cursor)][listItems[listIndex]][5] < 0) {
							DialogBox.getInstance().setText(5,
									"\u4ec5\u9650\u6218\u6597\u4e2d\u4f7f\u7528!".toCharArray());
							break;
						}
						// member restriction of the item, 0 means anyone
						quantity = (byte) SkillTable.itemData[toItemType(cursor)][listItems[listIndex]][0];
						if (quantity != 0) {
							for (byte row = 0; row < GameState.party.length; row++) {
								if (GameState.party[row] == quantity - 1) {
									subState = 3;
									break;
								}
								if (row == GameState.party.length - 1) {
									DialogBox.getInstance().setText(5, "\u65e0\u9002\u7528\u5bf9\u8c61!".toCharArray());
								}
							}
							break;
						}
						subState = 3;
						break;
					case 1:
						// Dropping reuses quantity as the amount, starting at 1.
						subState = 4;
						quantity = 1;
						break;
					default:
						break;
					}
					// Each confirm resets the target choice so step 3 starts at the first member.
					targetIndex = 0;
					break menu;
				}
				break;
			case 3:
				if (GameScreen.getInstance().dialogShown) {
					if (GameCanvas.consumeKey(400)) {
						GameScreen.getInstance().dialogShown = false;
						// The inventory changed, so the list is rebuilt. An empty category sends
						// focus back to the category column.
						buildInventoryList();
						listIndex = 0;
						if (itemCount <= 0) {
							subState = 0;
							break menu;
						}
						subState = 1;
						break menu;
					}
					break;
				}
				// A quantity of 0 lets the player choose any party position; 1 to 3 fixes the
				// target to member id quantity - 1.
				switch (quantity) {
				case 0:
					if (GameCanvas.consumeKey(8)) {
						targetIndex = --targetIndex < 0 ? (byte) (GameState.party.length - 1) : targetIndex;
						break;
					}
					if (GameCanvas.consumeKey(4)) {
						targetIndex = ++targetIndex > GameState.party.length - 1 ? (byte) 0 : targetIndex;
						break;
					}
					if (GameCanvas.consumeKey(256)) {
						buildInventoryList();
						subState = 1;
						break;
					}
					if (GameCanvas.consumeKey(144)) {
						// The target's level is checked against column 1 before the item is used
						// or equipped.
						if (GameState.levels[GameState.party[targetIndex]] >= SkillTable.itemData[toItemType(cursor)][listItems[listIndex]][1]) {
							switch (cursor) {
							case 0:
								// Column 5 selects the effect: 11 passes column 6 to addHp, and 12
								// passes it to consumeMp. Any other code changes nothing, but one
								// item is still removed.
								switch (SkillTable.itemData[toItemType(cursor)][listItems[listIndex]][5]) {
								case 11:
									GameState.getInstance();
									GameState.addHp(GameState.party[targetIndex],
											SkillTable.itemData[toItemType(cursor)][listItems[listIndex]][6]);
									break;
								case 12:
									GameState.getInstance();
									GameState.consumeMp(GameState.party[targetIndex],
											SkillTable.itemData[toItemType(cursor)][listItems[listIndex]][6]);
									break;
								default:
									break;
								}
								GameState.getInstance().removeItem(toItemType(cursor), listItems[listIndex], 1);
								DialogBox.getInstance().setText(5, "\u7269\u54c1\u4f7f\u7528\u6210\u529f!".toCharArray());
								// Stays in step 3; the message shown here is handled by the
								// dialogShown branch above on the next key.
								break menu;
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
								// Equipment categories equip on the chosen member without removing
								// the item here.
								GameState.getInstance().equipItem(GameState.party[targetIndex], toItemType(cursor),
										listItems[listIndex]);
								DialogBox.getInstance().setText(5, "\u88c5\u5907\u6210\u529f!".toCharArray());
								break;
							default:
								break;
							}
							break;
						}
						DialogBox.getInstance().setText(5, "\u7b49\u7ea7\u4e0d\u8db3!".toCharArray());
						break;
					}
					break menu;
				case 1:
				case 2:
				case 3:
					if (GameCanvas.consumeKey(256)) {
						subState = 2;
						break;
					}
					if (GameCanvas.consumeKey(144)) {
						// With a fixed target, levels is indexed by member id directly, not by
						// party position.
						if (GameState.levels[quantity - 1] >= SkillTable.itemData[toItemType(cursor)][listItems[listIndex]][1]) {
							switch (cursor) {
							case 0:
								switch (SkillTable.itemData[toItemType(cursor)][listItems[listIndex]][5]) {
								case 11:
									GameState.getInstance();
									GameState.addHp(quantity - 1, SkillTable.itemData[toItemType(cursor)][listItems[listIndex]][6]);
									break;
								case 12:
									GameState.getInstance();
									GameState.consumeMp(quantity - 1, SkillTable.itemData[toItemType(cursor)][listItems[listIndex]][6]);
									break;
								default:
									break;
								}
								GameState.getInstance().removeItem(toItemType(cursor), listItems[listIndex], 1);
								DialogBox.getInstance().setText(5, "\u7269\u54c1\u4f7f\u7528\u6210\u529f!".toCharArray());
								break menu;
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
								GameState.getInstance().equipItem(quantity - 1, toItemType(cursor), listItems[listIndex]);
								DialogBox.getInstance().setText(5, "\u88c5\u5907\u6210\u529f!".toCharArray());
								break;
							default:
								break;
							}
							break;
						}
						DialogBox.getInstance().setText(5, "\u7b49\u7ea7\u4e0d\u8db3!".toCharArray());
					}
					break menu;
				default:
					break menu;
				}
				break;
			// Drop amount step; while its result message is shown, only the message can be closed.
			case 4:
				if (GameScreen.getInstance().dialogShown) {
					if (GameCanvas.consumeKey(400)) {
						GameScreen.getInstance().dialogShown = false;
						if (itemCount <= 0) {
							subState = 0;
						} else {
							subState = 1;
						}
						listIndex = 0;
						break menu;
					}
					break;
				}
				if (GameCanvas.consumeKey(256)) {
					subState = 2;
					break menu;
				}
				if (GameCanvas.consumeKey(144)) {
					// Removes the chosen amount and rebuilds the list so counts match before the
					// message closes.
					GameState.getInstance().removeItem(toItemType(cursor), listItems[listIndex], quantity);
					buildInventoryList();
					DialogBox.getInstance().setText(5, "\u4e22\u5f03\u6210\u529f!".toCharArray());
					break menu;
				}
				if (GameCanvas.consumeKey(2)) {
					// The amount wraps between 1 and the owned count; listIndex matches the table
					// row one-to-one because buildInventoryList copies rows in order. With 5
					// owned, moving down from 1 gives 5.
					quantity = --quantity < 1 ? GameState.activeItems[cursor][listIndex][2] : quantity;
					break menu;
				}
				if (GameCanvas.consumeKey(1)) {
					quantity = ++quantity > GameState.activeItems[cursor][listIndex][2] ? (short) 1 : quantity;
				}
				break;
			default:
				break;
			}
			return;
		case 4:
			// When no message is open, keys move through quests; when one is open, every call
			// advances it.
			if (!GameScreen.getInstance().dialogShown) {
				if (GameCanvas.consumeKey(8)) {
					if (cursor <= 0) {
						setMode(0);
						return;
					}
					cursor--;
					return;
				}
				if (GameCanvas.consumeKey(4) && itemCount > 0) {
					// Moving down stops at the last quest; an empty list never enters this branch.
					cursor = ++cursor > itemCount - 1 ? itemCount - 1 < 0 ? (byte) 0 : (byte) (itemCount - 1) : cursor;
					return;
				}
				// The || short-circuits, so consuming key code 16 leaves key code 128 unread in
				// the same frame.
				if (!GameCanvas.consumeKey(16) && !GameCanvas.consumeKey(128) || cursor >= itemCount) {
					if (GameCanvas.consumeKey(256)) {
						setMode(0);
						return;
					}
					break;
				}
				// The help text is looked up by the quest index stored in the list, not by row.
				DialogBox.getInstance().setText(2, GameData.helpText[listItems[cursor]].toCharArray());
				return;
			}
			DialogBox.getInstance().advance();
			if (!GameScreen.getInstance().dialogShown) {
				// Once the message closes, the game screen is marked dirty so it repaints around
				// the menu.
				GameScreen.getInstance().markDirty();
				return;
			}
			break;
		case 5:
			// System rows: 0 save, 1 rest, 2 volume, 3 help, 4 quit.
			switch (subState) {
			case 0:
				if (GameCanvas.consumeKey(8)) {
					if (cursor == 0) {
						setMode(0);
						return;
					}
					cursor--;
					return;
				}
				if (GameCanvas.consumeKey(4)) {
					cursor = ++cursor > 4 ? (byte) 4 : cursor;
					return;
				}
				if (GameCanvas.consumeKey(256)) {
					setMode(0);
					return;
				}
				if (!GameCanvas.consumeKey(16) && !GameCanvas.consumeKey(128)) {
					break;
				}
				switch (cursor) {
				case 0:
					subState = 1;
					// If the save record checked by hasSave exists, the last used slot is
					// preselected; otherwise slot 0.
					if (GameData.getInstance().hasSave("xss_llv")) {
						listIndex = GameData.lastSlot;
						break;
					}
					listIndex = 0;
					break menu;
				case 1: {
					// price of fully restoring the party
					int sum = 0;
					for (byte row = 0; row < GameState.party.length; row++) {
						// Stats are recomputed first so the maximum columns are current before the
						// differences are taken.
						GameState.getInstance().computeStats(GameState.party[row]);
						sum += (GameState.stats[GameState.party[row]][7] - GameState.hp[GameState.party[row]])
								/ UiConstants.restCostRates[0];
						sum += (GameState.stats[GameState.party[row]][6] - GameState.mp[GameState.party[row]])
								/ UiConstants.restCostRates[1];
						sum += (100 - GameState.energy[GameState.party[row]]) * (7 + GameState.levels[GameState.party[row]]) / 8
								/ UiConstants.restCostRates[2];
					}
					total = sum;
					subState = 2;
					break menu;
				}
				case 2:
					subState = 3;
					break menu;
				case 3:
					subState = 4;
					listIndex = 0;
					break menu;
				case 4:
					subState = 5;
					DialogBox.getInstance().setText(5, "\u662f\u5426\u9000\u51fa\u6e38\u620f?".toCharArray());
					break;
				default:
					break;
				}
				return;
			case 1:
				if (!GameScreen.getInstance().dialogShown) {
					// Key codes 2 and 1 both swap between slot 0 and slot 1.
					if (!GameCanvas.consumeKey(2) && !GameCanvas.consumeKey(1)) {
						if (!GameCanvas.consumeKey(16) && !GameCanvas.consumeKey(128)) {
							if (GameCanvas.consumeKey(256)) {
								subState = 0;
								return;
							}
							break;
						}
						// Entry 0 of a save slot holds its record count, so 0 means the slot is
						// empty and is written without asking.
						if (GameData.saveSlots[listIndex][0] == 0) {
							String slotName = "";
							switch (listIndex) {
							case 0:
								slotName = "xss_l1";
								break;
							case 1:
								slotName = "xss_l2";
								break;
							default:
								break;
							}
							if (GameData.getInstance().save(slotName)) {
								DialogBox.getInstance().setText(5, "\u5b58\u6863\u6210\u529f!".toCharArray());
							} else {
								DialogBox.getInstance().setText(5, "\u5b58\u6863\u5931\u8d25!".toCharArray());
							}
							count = 0;
							return;
						}
						// A filled slot asks first; count 1 marks that the open message is the
						// overwrite question.
						DialogBox.getInstance().setText(5, "\u662f\u5426\u8986\u76d6\u5b58\u6863\uff1f".toCharArray());
						count = 1;
						return;
					}
					listIndex = (byte) (1 - listIndex);
					return;
				}
				// count says what the open message is: 0 is a result, 1 is the overwrite question.
				switch (count) {
				case 0:
					if (!GameCanvas.consumeKey(16) && !GameCanvas.consumeKey(128)) {
						break;
					}
					GameScreen.getInstance().dialogShown = false;
					break menu;
				case 1: {
					// confirmation for overwriting an existing save
					if (!GameCanvas.consumeKey(16) && !GameCanvas.consumeKey(128)) {
						if (GameCanvas.consumeKey(256)) {
							GameScreen.getInstance().dialogShown = false;
						}
						break;
					}
					// The question is closed before saving so the result message can replace it.
					GameScreen.getInstance().dialogShown = false;
					String slotName = "";
					switch (listIndex) {
					case 0:
						slotName = "xss_l1";
						break;
					case 1:
						slotName = "xss_l2";
						break;
					default:
						break;
					}
					if (GameData.getInstance().save(slotName)) {
						DialogBox.getInstance().setText(5, "\u5b58\u6863\u6210\u529f!".toCharArray());
					} else {
						DialogBox.getInstance().setText(5, "\u5b58\u6863\u5931\u8d25!".toCharArray());
					}
					count = 0;
					break menu;
				}
				default:
					break;
				}
				return;
			case 2:
				if (GameScreen.getInstance().dialogShown) {
					// When the open message is the lack-of-gold notice, dismissing it starts
					// SmsShop and switches the game screen to mode 7.
					if (confirmPending) {
						if (GameCanvas.consumeKey(400)) {
							confirmPending = false;
							GameScreen.getInstance().dialogShown = false;
							SmsShop.getInstance().begin(SmsShop.codeTwo, 2);
							GameScreen.getInstance().setMode(7);
							return;
						}
						break;
					}
					if (GameCanvas.consumeKey(400)) {
						GameScreen.getInstance().dialogShown = false;
						subState = 0;
						return;
					}
					break;
				}
				if (GameCanvas.consumeKey(256)) {
					subState = 0;
					return;
				}
				if (GameCanvas.consumeKey(144)) {
					if (GameState.gold >= total) {
						GameState.getInstance();
						// Gold is taken first, then each member gets column 7, column 6 and 100
						// energy.
						GameState.addGold(-total);
						for (byte row = 0; row < GameState.party.length; row++) {
							GameState.hp[GameState.party[row]] = GameState.stats[GameState.party[row]][7];
							GameState.mp[GameState.party[row]] = GameState.stats[GameState.party[row]][6];
							GameState.energy[GameState.party[row]] = 100;
						}
						DialogBox.getInstance().setText(5, "\u5168\u4f53\u6ee1\u72b6\u6001!".toCharArray());
						return;
					}
					DialogBox.getInstance().setText(5, "\u91d1\u94b1\u4e0d\u8db3!".toCharArray());
					// The rest view stays open. The flag lets the next dismiss go through the
					// SmsShop branch above.
					confirmPending = true;
					return;
				}
				break;
			case 3: // sound volume
				if (GameCanvas.consumeKey(400)) {
					subState = 0;
				}
				// Runs every frame while the volume page is open, even in the frame that leaves
				// it.
				adjustSlider();
				return;
			case 4:
				if (GameCanvas.consumeKey(4)) {
					// Scrolling stops where the last eight lines fill the view. With 20 lines the
					// highest start is 12.
					listIndex = ++listIndex > helpLines.length - 8
							? helpLines.length - 8 > 0 ? (byte) (helpLines.length - 8) : (short) 0
							: listIndex;
					return;
				}
				if (GameCanvas.consumeKey(8)) {
					listIndex = --listIndex < 0 ? (short) 0 : listIndex;
					return;
				}
				if (GameCanvas.consumeKey(400)) {
					subState = 0;
					return;
				}
				break;
			case 5: // quit confirmation
				if (GameCanvas.consumeKey(144)) {
					GameScreen.getInstance().dialogShown = false;
					// Confirming leaves the game for the main menu scene.
					GameCanvas.getInstance().setScene(MainMenu.getInstance());
					return;
				}
				if (GameCanvas.consumeKey(256)) {
					GameScreen.getInstance().dialogShown = false;
					subState = 0;
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	public static void adjustSlider() {
		// Volume stays within 0 to 8. setTrack is called again on the current track after each
		// change so the new level takes effect.
		if (GameCanvas.consumeKey(1)) {
			if (MusicPlayer.volume < 8) {
				MusicPlayer.volume++;
				MusicPlayer.setTrack(MusicPlayer.currentTrack);
				return;
			}
		} else if (GameCanvas.consumeKey(2) && MusicPlayer.volume > 0) {
			MusicPlayer.volume--;
			MusicPlayer.setTrack(MusicPlayer.currentTrack);
		}
	}

	private void reset() {
		// Clears every cursor and step. The list arrays are left as they are.
		mode = 0;
		menuIndex = 0;
		memberIndex = 0;
		cursor = 0;
		listIndex = 0;
		count = 0;
		subState = 0;
		statLabel = 0;
		targetIndex = 0;
		quantity = 0;
		cost = 0;
		currentType = 0;
		currentId = 0;
		// -100 matches no member id, so the next portrait draw loads the image again.
		lastPortraitId = -100;
	}

	private void setMode(int newMode) {
		// Clears the cursors and steps and then builds the list the new page reads, so a page is
		// never drawn with a stale list.
		mode = (byte) newMode;
		cursor = 0;
		listIndex = 0;
		count = 0;
		subState = 0;
		switch (newMode) {
		case 0:
			// Returning to the tab bar marks the game screen dirty.
			GameScreen.getInstance().markDirty();
			break;
		case 2:
			// The equipment list starts on slot 0 because cursor was just cleared.
			buildEquipList();
			break;
		case 3:
			buildInventoryList();
			break;
		case 4:
			buildQuestList();
			break;
		default:
			break;
		}
		needRedraw = true;
	}

	public final void render(Graphics graphics) {
		// Nothing is painted until a key press or state change sets needRedraw; the flag is
		// cleared after one paint.
		if (!needRedraw) {
			return;
		}
		switch (mode) {
		case 0:
			// With the tab bar focused, the highlighted tab's page is drawn; each drawer checks
			// mode to leave out its selection marks.
			switch (menuIndex + 1) {
			case 1:
				drawPortraitPage(graphics);
				break;
			case 2:
				drawEquipPage(graphics);
				break;
			case 3:
				drawInventoryPage(graphics);
				break;
			case 4:
				drawQuestPage(graphics);
				break;
			case 5:
				drawSystemPage(graphics);
				break;
			default:
				break;
			}
			break;
		case 1:
			drawPortraitPage(graphics);
			break;
		case 2:
			drawEquipPage(graphics);
			break;
		case 3:
			drawInventoryPage(graphics);
			break;
		case 4:
			drawQuestPage(graphics);
			break;
		case 5:
			drawSystemPage(graphics);
			break;
		default:
			break;
		}
		needRedraw = false;
	}

	public final void drawSaveSlots(Graphics graphics) {
		// Two columns 85 pixels apart; the selected slot gets the highlight box and corner marks.
		for (byte slot = 0; slot < 2; slot++) {
			if (listIndex == slot) {
				drawUiBox(graphics, 17, 41 + slot * 85, 91, 74, 139);
				drawCorners(graphics, 0, 40 + slot * 85, 90, 76, 141);
			} else {
				drawUiBox(graphics, 18, 41 + slot * 85, 91, 74, 139);
			}
			if (GameData.saveSlots[slot][0] != 0) {
				// The slot last used is marked with an extra label.
				if (GameData.lastSlot == slot) {
					graphics.setColor(16711680);
					drawLabel(graphics, 2, 5, 47 + slot * 85, 97);
				}
				graphics.setColor(5635925);
				drawLabel(graphics, 2, 0, 63 + slot * 85, 97);
				Painter.drawNumber(graphics, slot + 1, 90 + slot * 85, 99, 1, 0);
				// Records are stored as pairs after the count, so record n sits at indexes 2n+1
				// and 2n+2; record 1 uses indexes 3 and 4. The first value picks the sprite strip
				// row and the name label, and the second is drawn as a number.
				for (byte saveIndex = 0; saveIndex < GameData.saveSlots[slot][0]; saveIndex++) {
					Painter.drawRegion(graphics, uiBackground, 0, GameData.saveSlots[slot][(saveIndex << 1) + 1] * 15, 14,
							15, 0, 45 + slot * 85, 122 + saveIndex * 34);
					graphics.setColor(16777215);
					drawLabel(graphics, 6, GameData.saveSlots[slot][(saveIndex << 1) + 1], 63 + slot * 85,
							117 + saveIndex * 34);
					drawLabel(graphics, 3, 0, 63 + slot * 85, 131 + saveIndex * 34);
					Painter.drawNumber(graphics, GameData.saveSlots[slot][(saveIndex << 1) + 2], 90 + slot * 85,
							134 + saveIndex * 34, 1, 0);
				}
			} else {
				// An empty slot shows only a placeholder label.
				drawLabel(graphics, 4, 7, 72 + slot * 85, 147);
			}
		}
	}

	private void drawSystemPage(Graphics graphics) {
		drawTabs(graphics, 4);
		switch (subState) {
		case 1:
			drawSaveSlots(graphics);
			return;
		case 2:
			// Rest view: the price comes from total, set when the rest row was chosen in
			// handleInput.
			drawUiBox(graphics, 24, 33, 58, 174, 204);
			drawUiBox(graphics, 17, 82, 94, 76, 20);
			drawCorners(graphics, 0, 81, 93, 78, 22);
			drawLabel(graphics, 7, 7, 90, 97);
			drawUiBox(graphics, 13, 50, 168, 140, 48);
			drawLabel(graphics, 7, 8, 55, 173);
			drawLabel(graphics, 2, 9, 55, 188);
			Painter.drawNumber(graphics, total, 120, 194, 1, Graphics.LEFT | Graphics.VCENTER);
			drawBottomButtons(graphics);
			drawFooter(graphics);
			return;
		case 3:
			drawVolumePage(graphics);
			return;
		case 4:
			drawHelpPage(graphics);
			return;
		default:
			// Five rows 24 pixels apart; the highlight appears only once the system page itself
			// has focus.
			for (byte row = 0; row < 5; row++) {
				if (mode == 5 && cursor == row) {
					drawIcon(graphics, 29, 120, 106 + row * 24);
					graphics.setColor(16777215);
				} else {
					drawIcon(graphics, 30, 120, 106 + row * 24);
					graphics.setColor(14406338);
				}
				drawLabel(graphics, 2, row, 108, 109 + row * 24);
			}
			drawIcon(graphics, 32, 51, 224);
			drawIcon(graphics, 32, 69, 224);
			drawIcon(graphics, 32, 154, 224);
			drawIcon(graphics, 32, 172, 224);
			drawIcon(graphics, 32, 51, 92);
			drawIcon(graphics, 32, 69, 92);
			drawIcon(graphics, 32, 154, 92);
			drawIcon(graphics, 32, 172, 92);
			return;
		}
	}

	public final void drawHelpPage(Graphics graphics) {
		// Shows eight help lines, each 16 pixels tall, starting at listIndex.
		drawUiBox(graphics, 24, 33, 58, 174, 204);
		drawUiBox(graphics, 13, 53, 95, 134, 140);
		drawFooter(graphics);
		drawUiBox(graphics, 13, 190, 95, 3, 140);
		drawUiBox(graphics, 13, 47, 95, 3, 140);
		// The markers appear only when the text is longer than the view, which also avoids
		// dividing by zero. With 20 lines and listIndex 6 they sit at y 96 + 810 / 12 = 163.
		if (helpLines.length > 8) {
			// scroll markers
			graphics.setColor(27639);
			graphics.fillRect(190, 96 + listIndex * 135 / (helpLines.length - 8), 3, 3);
			graphics.fillRect(47, 96 + listIndex * 135 / (helpLines.length - 8), 3, 3);
			graphics.setColor(2420223);
			graphics.drawRect(191, 97 + listIndex * 135 / (helpLines.length - 8), 0, 0);
			graphics.drawRect(48, 97 + listIndex * 135 / (helpLines.length - 8), 0, 0);
		}
		graphics.setColor(16777215);
		for (byte row = 0; row < 8; row++) {
			// Rows past the end of the text are left blank.
			if (row + listIndex < helpLines.length) {
				for (byte col = 0; col < helpLines[row + listIndex].length; col++) {
					drawGlyph(graphics, helpLines[row + listIndex][col], 56 + col * 13, 102 + (row << 4));
				}
			}
		}
	}

	public final void drawFooterPage(Graphics graphics) {
		drawUiBox(graphics, 24, 33, 58, 174, 204);
		drawLabel(graphics, 2, 7, 78, 148);
		drawFooter(graphics);
	}

	public final void drawListPage(Graphics graphics) {
		drawUiBox(graphics, 24, 33, 58, 174, 204);
		drawUiBox(graphics, 13, 53, 95, 134, 140);
		drawFooter(graphics);
		drawUiBox(graphics, 13, 190, 95, 3, 140);
		drawUiBox(graphics, 13, 47, 95, 3, 140);
		if (MainMenu.creditsLines.length > 5) {
			graphics.setColor(27639);
			graphics.fillRect(190, 96 + listIndex * 135 / (MainMenu.creditsLines.length - 5), 3, 3);
			graphics.fillRect(47, 96 + listIndex * 135 / (MainMenu.creditsLines.length - 5), 3, 3);
			graphics.setColor(2420223);
			graphics.drawRect(191, 97 + listIndex * 135 / (MainMenu.creditsLines.length - 5), 0, 0);
			graphics.drawRect(48, 97 + listIndex * 135 / (MainMenu.creditsLines.length - 5), 0, 0);
		}
		graphics.setColor(16777215);
		for (byte row = 0; row < 5; row++) {
			if (row + listIndex < MainMenu.creditsLines.length) {
				graphics.drawString(MainMenu.creditsLines[row + listIndex], 120, 100 + row * 25, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	private void drawQuestPage(Graphics graphics) {
		drawTabs(graphics, 3);
		// Keeps the cursor on the third of five rows until the list end is reached. With 9 quests
		// and cursor 7, the offset 5 is clamped to 4, so the cursor shows on row 3.
		pageOffset = (pageOffset = cursor - 2) <= 0 ? 0
				: pageOffset > itemCount - 5 && itemCount - 5 >= 0 ? itemCount - 5 : pageOffset;
		for (byte row = 0; row < 5; row++) {
			if (mode == 4 && row == cursor - pageOffset) {
				drawUiBox(graphics, 7, 54, 108 + row * 22, 132, 20);
			} else {
				drawUiBox(graphics, 8, 54, 108 + row * 22, 132, 20);
			}
		}
		// The arrows appear only when more quests lie beyond the cursor in that direction.
		if (cursor < itemCount - 1) {
			drawIcon(graphics, 8, 120, 232);
		}
		if (cursor > 0) {
			drawIcon(graphics, 7, 120, 95);
		}
		for (byte row = 0; row < 5; row++) {
			if (itemCount > 0) {
				if (pageOffset + row < itemCount) {
					// Quests whose flag is -1 use a different colour from active ones.
					if (GameData.flags[listItems[row + pageOffset]] == -1) {
						graphics.setColor(6118749);
					} else {
						graphics.setColor(16765491);
					}
					drawGlyphs(graphics, GameData.questTitles[listItems[row + pageOffset]], 120, 118 + row * 22, 2);
				} else {
					// Rows with no quest show a fixed placeholder label.
					drawColoredGlyphs(graphics, labelGlyphs[4][7], 6118749, 114, 112 + row * 22);
				}
			} else {
				drawColoredGlyphs(graphics, labelGlyphs[4][7], 6118749, 114, 112 + row * 22);
			}
		}
		drawIcon(graphics, 32, 51, 224);
		drawIcon(graphics, 32, 69, 224);
		drawIcon(graphics, 32, 154, 224);
		drawIcon(graphics, 32, 172, 224);
		drawIcon(graphics, 32, 51, 92);
		drawIcon(graphics, 32, 69, 92);
		drawIcon(graphics, 32, 154, 92);
		drawIcon(graphics, 32, 172, 92);
	}

	private void drawInventoryPage(Graphics graphics) {
		// Labelled so the detail drawing can stop early.
		page: switch (subState) {
		case 0:
		case 1:
			drawTabs(graphics, menuIndex);
			// Draws seven category tabs 20 pixels apart; the current one is highlighted only after
			// the page gains focus.
			for (byte row = 0; row < 7; row++) {
				if (mode != 0 && cursor == row) {
					drawUiBox(graphics, 17, 41, 92 + row * 20, 44, 18);
					drawCorners(graphics, 0, 40, 91 + row * 20, 46, 20);
					graphics.setColor(16777215);
				} else {
					drawUiBox(graphics, 18, 41, 92 + row * 20, 44, 18);
					graphics.setColor(14406338);
				}
				drawLabel(graphics, 9, row, 51, 96 + row * 20);
			}
			// Keeps the selection in the middle of three rows. With 10 items and listIndex 9, the
			// offset 8 is clamped to 7.
			pageOffset = (pageOffset = listIndex - 1) <= 0 ? 0
					: pageOffset > itemCount - 3 && itemCount - 3 >= 0 ? itemCount - 3 : pageOffset;
			drawScrollList(graphics, mode != 0 && subState > 0, listIndex, pageOffset, itemCount, 112, 3, 88, 90);
			drawUiBox(graphics, 13, 88, 166, 112, 65);
			// The tab bar preview draws only the empty frames, not items or details.
			if (mode == 0) {
				return;
			}
			for (byte row = 0; row < 3; row++) {
				if (pageOffset + row < listItems.length) {
					drawItemCell(graphics, toItemType(cursor), listItems[pageOffset + row], listValues[pageOffset + row],
							102, 105 + row * 21, 1, -1);
				}
			}
			if (listIndex < listItems.length) {
				currentType = toItemType(cursor);
				switch (currentType) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					drawLabel(graphics, 3, 0, 94, 170);
					Painter.drawNumber(graphics, SkillTable.itemData[currentType][listItems[listIndex]][1], 124, 173, 2, 0);
					// Column 0 names the only member who may use the item; member id is the value
					// minus 1.
					if (SkillTable.itemData[currentType][listItems[listIndex]][0] != 0) {
						drawLabel(graphics, 6, SkillTable.itemData[currentType][listItems[listIndex]][0] - 1, 94, 215);
						drawLabel(graphics, 4, 5, 131, 215);
					}
					// Column 4 counts the effects. Effect e uses code column 5 + 2e and value
					// column 6 + 2e, drawn two per row 51 pixels apart. Effect 3 reads columns 11
					// and 12 and is drawn at x 145, y 201.
					for (byte effect = 0; effect < SkillTable.itemData[currentType][listItems[listIndex]][4]; effect++) {
						// Maps effect codes to stat label indexes; the same table appears in the
						// equipment and trade drawers.
						switch (SkillTable.itemData[currentType][listItems[listIndex]][5 + (effect << 1)]) {
						case 1:
							statLabel = 8;
							break;
						case 2:
							statLabel = 6;
							break;
						case 3:
							statLabel = 7;
							break;
						case 4:
							statLabel = 5;
							break;
						case 5:
							statLabel = 9;
							break;
						case 6:
							statLabel = 10;
							break;
						case 7:
							statLabel = 2;
							break;
						case 8:
							statLabel = 4;
							break;
						case 9:
							statLabel = 3;
							break;
						case 11:
							statLabel = 9;
							break;
						case 12:
							statLabel = 10;
							break;
						default:
							break;
						}
						drawLabel(graphics, 3, statLabel, 94 + effect % 2 * 51, 185 + (effect / 2 << 4));
						Painter.drawNumber(graphics, SkillTable.itemData[currentType][listItems[listIndex]][6 + (effect << 1)],
								124 + effect % 2 * 51, 191 + (effect / 2 << 4), 2, Graphics.LEFT | Graphics.VCENTER);
						Painter.drawRegion(graphics, GameData.numberImages[2], 65, 0, 5, 7, 0, 119 + effect % 2 * 51,
								188 + (effect / 2 << 4));
					}
					break page;
				case 6:
					// For category 6, column 5 chooses the description: fixed labels for -4 and
					// -1, or the value from column 6 for codes 11 and 12.
					switch (SkillTable.itemData[currentType][listItems[listIndex]][5]) {
					case -4:
						drawLabel(graphics, 7, 5, 94, 191);
						return;
					case -1:
						drawLabel(graphics, 7, 0, 94, 191);
						drawLabel(graphics, 7, 1, 147, 191);
						// With column 5 equal to -1 this selects label 2, between the two fixed
						// labels.
						drawLabel(graphics, 7, -SkillTable.itemData[currentType][listItems[listIndex]][5] + 1, 121, 191);
						break;
					case 11:
						drawLabel(graphics, 3, 9, 94, 185);
						Painter.drawNumber(graphics, SkillTable.itemData[currentType][listItems[listIndex]][6], 124, 191, 2, Graphics.LEFT | Graphics.VCENTER);
						Painter.drawRegion(graphics, GameData.numberImages[2], 65, 0, 5, 7, 0, 119, 188);
						break;
					case 12:
						drawLabel(graphics, 3, 10, 94, 185);
						Painter.drawNumber(graphics, SkillTable.itemData[currentType][listItems[listIndex]][6], 124, 191, 2, Graphics.LEFT | Graphics.VCENTER);
						Painter.drawRegion(graphics, GameData.numberImages[2], 65, 0, 5, 7, 0, 119, 188);
						break;
					default:
						return;
					}
					break page;
				default:
					break;
				}
				return;
			}
			break;
		case 2: // use / drop choice
			drawUiBox(graphics, 9, 53, 87, 134, 144);
			for (byte row = 0; row < 2; row++) {
				// The box matching count (0 use, 1 drop) is highlighted.
				if (row == count) {
					drawUiBox(graphics, 17, 93, 129 + row * 37, 55, 26);
					drawCorners(graphics, 0, 92, 128 + row * 37, 57, 28);
				} else {
					drawUiBox(graphics, 18, 93, 129 + row * 37, 55, 26);
				}
			}
			if (cursor == 0) {
				drawLabel(graphics, 4, 2, 109, 136);
			} else {
				drawLabel(graphics, 4, 3, 109, 136);
			}
			drawLabel(graphics, 4, 4, 109, 173);
			return;
		case 3: // target member and stat preview
			drawUiBox(graphics, 9, 53, 58, 134, 173);
			switch (quantity) {
			case 0:
				// Party members are stacked around y 90; with three members the boxes sit at y 65,
				// 90 and 115.
				itemCount = (byte) GameState.party.length;
				for (byte row = 0; row < itemCount; row++) {
					if (row == targetIndex) {
						drawUiBox(graphics, 17, 93, 90 - ((itemCount - 1 >> 1) - row) * 25, 55, 26);
						graphics.setColor(16777215);
					} else {
						drawUiBox(graphics, 18, 93, 90 - ((itemCount - 1 >> 1) - row) * 25, 55, 26);
						graphics.setColor(14406338);
					}
					drawLabel(graphics, 6, GameState.party[row], 102, 97 - ((itemCount - 1 >> 1) - row) * 25);
				}
				// Remembers the member id so the preview below reads that member's values.
				currentId = GameState.party[targetIndex];
				break;
			case 1:
			case 2:
			case 3:
				itemCount = 1;
				drawUiBox(graphics, 17, 93, 90 - (itemCount - 1 >> 1) * 25, 55, 26);
				graphics.setColor(16777215);
				drawLabel(graphics, 6, quantity - 1, 102, 97 - (itemCount - 1 >> 1) * 25);
				currentId = (byte) (quantity - 1);
				break;
			default:
				break;
			}
			switch (cursor) {
			case 0:
				switch (SkillTable.itemData[toItemType(cursor)][listItems[listIndex]][5]) {
				case 11:
					// The before-value is the current column for the effect, and the after-value
					// is capped at the member's maximum column (7 for code 11, 6 for code 12).
					cost = GameState.hp[currentId];
					newValue = cost + SkillTable.itemData[toItemType(cursor)][listItems[listIndex]][6];
					if (newValue > GameState.stats[currentId][7]) {
						newValue = GameState.stats[currentId][7];
					}
					break;
				case 12:
					cost = GameState.mp[currentId];
					newValue = cost + SkillTable.itemData[toItemType(cursor)][listItems[listIndex]][6];
					if (newValue > GameState.stats[currentId][6]) {
						newValue = GameState.stats[currentId][6];
					}
					break;
				default:
					break;
				}
				graphics.setColor(22015);
				// Subtracting 2 turns codes 11 and 12 into labels 9 and 10, the same labels used
				// in the detail panel.
				drawGlyphs(graphics, labelGlyphs[3][SkillTable.itemData[toItemType(cursor)][listItems[listIndex]][5] - 2], 67, 149,
						0);
				Painter.drawNumber(graphics, cost, 120, 152, 1, 8);
				Painter.drawNumber(graphics, newValue, 140, 152, 1, 0);
				// Icons 2, 3 and 4 mark a rise, a fall or no change.
				if (cost < newValue) {
					drawIcon(graphics, 2, 130, 155);
					break page;
				}
				if (cost > newValue) {
					drawIcon(graphics, 3, 130, 155);
					break page;
				}
				drawIcon(graphics, 4, 130, 155);
				break page;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				graphics.setColor(22015);
				drawGlyphs(graphics, labelGlyphs[3][0], 67, 149, 0);
				// Categories 1 to 5 map to themselves in toItemType, so cursor indexes itemData
				// directly here.
				Painter.drawNumber(graphics, SkillTable.itemData[cursor][listItems[listIndex]][1], 100, 152, 1, 0);
				switch (SkillTable.itemData[cursor][listItems[listIndex]][0]) {
				case 1:
				case 2:
				case 3:
					graphics.setColor(22015);
					drawGlyphs(graphics, labelGlyphs[6][currentId], 115, 149, 0);
					drawGlyphs(graphics, labelGlyphs[4][5], 154, 149, 0);
					break;
				default:
					break;
				}
				rowCount = 0;
				// Checks effect codes 1 to 10 and adds a comparison row for each one that the
				// selected item or the slot's bound item has. The bound item is at slot cursor -
				// 1, because item kinds start at 1 and slots at 0.
				for (byte effect = 1; effect < 11; effect++) {
					SkillTable.getInstance();
					total = SkillTable.indexOfEffect(cursor, listItems[listIndex], effect);
					if (GameState.bindings[currentId][cursor - 1][0] != 0) {
						SkillTable.getInstance();
						equippedEffect = SkillTable.indexOfEffect(cursor, GameState.bindings[currentId][cursor - 1][1], effect);
					} else {
						equippedEffect = -1;
					}
					if (total != -1 || equippedEffect != -1) {
						switch (effect) {
						case 1:
							statLabel = 8;
							cost = GameState.stats[currentId][1];
							break;
						case 2:
							statLabel = 6;
							cost = GameState.stats[currentId][2];
							break;
						case 3:
							statLabel = 7;
							cost = GameState.stats[currentId][3];
							break;
						case 4:
							statLabel = 5;
							cost = GameState.stats[currentId][4];
							break;
						case 5:
							statLabel = 9;
							cost = GameState.stats[currentId][7];
							break;
						case 6:
							statLabel = 10;
							cost = GameState.stats[currentId][6];
							break;
						case 7:
							statLabel = 2;
							cost = GameState.stats[currentId][8];
							break;
						case 8:
							statLabel = 4;
							cost = GameState.stats[currentId][9];
							break;
						case 9:
							statLabel = 3;
							cost = GameState.stats[currentId][10];
							break;
						case 11:
							statLabel = 9;
							cost = GameState.hp[currentId];
							break;
						case 12:
							statLabel = 10;
							cost = GameState.mp[currentId];
							break;
						default:
							break;
						}
						// value after swapping the equipped item for the selected one
						newValue = cost;
						if (equippedEffect != -1) {
							newValue -= SkillTable.itemData[cursor][GameState.bindings[currentId][cursor - 1][1]][6 + (equippedEffect << 1)];
						}
						if (total != -1) {
							newValue += SkillTable.itemData[cursor][listItems[listIndex]][6 + (total << 1)];
						}
						graphics.setColor(22015);
						drawGlyphs(graphics, labelGlyphs[3][statLabel], 67, 164 + 15 * rowCount, 0);
						Painter.drawNumber(graphics, cost, 120, 167 + 15 * rowCount, 1, 8);
						Painter.drawNumber(graphics, newValue, 140, 167 + 15 * rowCount, 1, 0);
						if (cost < newValue) {
							drawIcon(graphics, 2, 130, 170 + 15 * rowCount);
						} else if (cost > newValue) {
							drawIcon(graphics, 3, 130, 170 + 15 * rowCount);
						} else {
							drawIcon(graphics, 4, 130, 170 + 15 * rowCount);
						}
						rowCount++;
					}
				}
				break;
			default:
				break;
			}
			return;
		case 4: // drop quantity
			drawUiBox(graphics, 9, 53, 87, 134, 144);
			drawLabel(graphics, 4, 4, 108, 140);
			// The arrows appear only when more than one is owned, since the amount cannot change
			// otherwise.
			if (GameState.activeItems[cursor][listIndex][2] > 1) {
				drawIcon(graphics, 0, 90, 160);
				drawIcon(graphics, 1, 150, 160);
			}
			Painter.drawNumber(graphics, quantity, 120, 166, 1, Graphics.HCENTER | Graphics.VCENTER);
			break;
		default:
			break;
		}
	}

	// Draws one 12x12 glyph from the 1-bit font data
	private void drawGlyph(Graphics graphics, int glyph, int x, int y) {
		// Each glyph is 18 bytes, or 144 bits, read as a 12x12 grid row by row, most significant
		// bit first. Bit 5 of byte 1 is bit 13, which is pixel (1, 1). Each set bit is drawn as a
		// one-point line.
		glyphOffset = glyph * 18;
		for (int byteIndex = 0; byteIndex < 18; byteIndex++) {
			for (int bit = 0; bit < 8; bit++) {
				if ((fontData[glyphOffset + byteIndex] & 1 << 7 - bit) != 0) {
					pixelX = x + ((byteIndex << 3) + bit) % 12;
					pixelY = y + ((byteIndex << 3) + bit) / 12;
					graphics.drawLine(pixelX, pixelY, pixelX, pixelY);
				}
			}
		}
	}

	public final void drawGlyphs(Graphics graphics, short[] glyphs, int x, int y, int align) {
		// Align 0 places the top-left corner at x, y. Align 1 centres vertically on y. Align 2
		// also centres on x: four glyphs at x 120 start at 96.
		switch (align) {
		case 1:
			y -= 6;
			break;
		case 2:
			y -= 6;
			x -= glyphs.length * 6;
			break;
		default:
			break;
		}
		for (int index = 0; index < glyphs.length; index++) {
			drawGlyph(graphics, glyphs[index], x, y);
			x += 12;
		}
	}

	private void drawLabel(Graphics graphics, int kind, int index, int x, int y) {
		// kind picks a group in labelGlyphs and index the label within it; glyphs advance 12
		// pixels. Kind 9 and the default keep the caller's colour, while the others set their own.
		switch (kind) {
		case 3:
			graphics.setColor(16777215);
			for (byte part = 0; part < labelGlyphs[kind][index].length; part++) {
				drawGlyph(graphics, labelGlyphs[kind][index][part], x + part * 12, y);
			}
			return;
		case 4:
			graphics.setColor(16777215);
			for (byte part = 0; part < labelGlyphs[kind][index].length; part++) {
				drawGlyph(graphics, labelGlyphs[kind][index][part], x + part * 12, y);
			}
			return;
		case 5:
			graphics.setColor(16777215);
			for (byte part = 0; part < labelGlyphs[5][index].length; part++) {
				drawGlyph(graphics, labelGlyphs[5][index][part], x + part * 12, y);
			}
			return;
		case 7:
			graphics.setColor(16777215);
			for (byte part = 0; part < labelGlyphs[7][index].length; part++) {
				drawGlyph(graphics, labelGlyphs[7][index][part], x + part * 12, y);
			}
			return;
		case 8:
			graphics.setColor(16777215);
			for (byte part = 0; part < labelGlyphs[5][index].length; part++) {
				drawGlyph(graphics, labelGlyphs[5][index][part], x + part * 12, y);
			}
			return;
		case 9:
			for (byte part = 0; part < labelGlyphs[8][index].length; part++) {
				drawGlyph(graphics, labelGlyphs[8][index][part], x + part * 12, y);
			}
			return;
		case 10: // shadowed single glyph
			graphics.setColor(9939120);
			// Draws the glyph again one pixel down and right in another colour to give a shadow.
			drawGlyph(graphics, labelGlyphs[1][index][0], x + 1, y + 1);
			graphics.setColor(16777215);
			drawGlyph(graphics, labelGlyphs[1][index][0], x, y);
			return;
		case 33: // outlined text
			// Four diagonal copies are drawn first, then the glyph on top in colour 0, so the text
			// gets a border.
			graphics.setColor(16777215);
			for (byte part = 0; part < labelGlyphs[3][index].length; part++) {
				drawGlyph(graphics, labelGlyphs[3][index][part], x + 1 + part * 12, y + 1);
				drawGlyph(graphics, labelGlyphs[3][index][part], x - 1 + part * 12, y + 1);
				drawGlyph(graphics, labelGlyphs[3][index][part], x + 1 + part * 12, y - 1);
				drawGlyph(graphics, labelGlyphs[3][index][part], x - 1 + part * 12, y - 1);
			}
			graphics.setColor(0);
			for (byte part = 0; part < labelGlyphs[3][index].length; part++) {
				drawGlyph(graphics, labelGlyphs[3][index][part], x + part * 12, y);
			}
			return;
		default:
			for (byte part = 0; part < labelGlyphs[kind][index].length; part++) {
				drawGlyph(graphics, labelGlyphs[kind][index][part], x + part * 12, y);
			}
			return;
		}
	}

	private void drawColoredGlyphs(Graphics graphics, short[] glyphs, int color, int x, int y) {
		// Sets the colour once and then draws each glyph 12 pixels apart.
		graphics.setColor(color);
		for (byte index = 0; index < glyphs.length; index++) {
			drawGlyph(graphics, glyphs[index], 114 + index * 12, y);
		}
	}

	private void drawEquipPage(Graphics graphics) {
		// Shows the member name, five slot rows with their item names, an item list for the chosen
		// slot, and a stat panel.
		drawTabs(graphics, menuIndex);
		switch (mode) {
		case 0:
			drawIcon(graphics, 30, 120, 90);
			graphics.setColor(14406338);
			break;
		case 2:
			drawIcon(graphics, 29, 120, 90);
			// The member arrows appear only when there is more than one member to switch to.
			if (GameState.party.length > 1) {
				drawIcon(graphics, 0, 69, 92);
				drawIcon(graphics, 1, 171, 92);
			}
			graphics.setColor(16777215);
			break;
		default:
			break;
		}
		drawLabel(graphics, 6, GameState.party[memberIndex], 102, 93);
		for (byte row = 0; row < 5; row++) {
			drawUiBox(graphics, 18, 39, 111 + row * 26, 18, 18);
			drawIcon(graphics, row + 24, 41, 113 + row * 26);
			if (row == cursor && subState > 0) {
				drawUiBox(graphics, 17, 59, 110 + row * 26, 52, 20);
				drawCorners(graphics, 0, 37, 109 + row * 26, 22, 22);
				drawCorners(graphics, 0, 58, 109 + row * 26, 54, 22);
			} else {
				drawUiBox(graphics, 18, 59, 110 + row * 26, 52, 20);
			}
			// A binding holds {kind, id}; kind 0 means an empty slot, shown with a placeholder
			// label.
			if (GameState.bindings[GameState.party[memberIndex]][row][0] == 0) {
				drawLabel(graphics, 4, 7, 79, 114 + row * 26);
			} else {
				drawGlyphWithColor(graphics, row + 1, GameState.bindings[GameState.party[memberIndex]][row][1], 85, 120 + row * 26,
						2);
			}
		}
		// count still holds the length found by buildEquipList, so the scroll list sizes itself
		// from it.
		itemCount = count;
		pageOffset = (pageOffset = listIndex - 1) <= 0 ? 0
				: pageOffset > itemCount - 3 && itemCount - 3 >= 0 ? itemCount - 3 : pageOffset;
		drawScrollList(graphics, subState == 2, listIndex, pageOffset, itemCount, 90, 3, 112, 108);
		if (subState > 0) {
			for (byte row = 0; row < 3; row++) {
				if (row < itemCount) {
					// The unequip row has its own label; items above the member's level are drawn
					// in a fixed grey-out colour.
					if (listItems[pageOffset + row] == -1) {
						drawLabel(graphics, 4, 8, 124, 117 + row * 21);
					} else if (SkillTable.itemData[cursor + 1][listItems[pageOffset + row]][1] > GameState.levels[GameState.party[memberIndex]]) {
						// level too low: greyed out
						drawItemCell(graphics, cursor + 1, listItems[pageOffset + row], listValues[pageOffset + row], 124,
								123 + row * 21, 1, 10066329);
					} else {
						drawItemCell(graphics, cursor + 1, listItems[pageOffset + row], listValues[pageOffset + row], 124,
								123 + row * 21, 1, -1);
					}
				}
			}
		}
		drawUiBox(graphics, 14, 112, 182, 90, 53);
		switch (subState) {
		case 1:
			// Slot focus shows the bonuses of the bound item, two columns per effect as in the
			// inventory panel.
			if (GameState.bindings[GameState.party[memberIndex]][cursor][0] != 0) {
				currentType = GameState.bindings[GameState.party[memberIndex]][cursor][1];
				for (byte effect = 0; effect < SkillTable.itemData[cursor + 1][currentType][4]; effect++) {
					switch (SkillTable.itemData[cursor + 1][currentType][5 + (effect << 1)]) {
					case 1:
						statLabel = 8;
						break;
					case 2:
						statLabel = 6;
						break;
					case 3:
						statLabel = 7;
						break;
					case 4:
						statLabel = 5;
						break;
					case 5:
						statLabel = 9;
						break;
					case 6:
						statLabel = 10;
						break;
					case 7:
						statLabel = 2;
						break;
					case 8:
						statLabel = 4;
						break;
					case 9:
						statLabel = 3;
						break;
					case 11:
						statLabel = 9;
						break;
					case 12:
						statLabel = 10;
						break;
					default:
						break;
					}
					drawLabel(graphics, 3, statLabel, 116, 184 + effect * 12);
					Painter.drawNumber(graphics, SkillTable.itemData[cursor + 1][currentType][6 + (effect << 1)], 153,
							190 + effect * 12, 2, Graphics.LEFT | Graphics.VCENTER);
					Painter.drawRegion(graphics, GameData.numberImages[2], 65, 0, 5, 7, 0, 148, 187 + effect * 12);
				}
				return;
			}
			break;
		case 2:
			if (listItems.length > 0) {
				rowCount = 0;
				for (byte effect = 1; effect < 11; effect++) {
					// For the unequip row, only the bound item's effect is subtracted, since
					// nothing is added.
					if (listItems[listIndex] == -1) {
						total = -1;
						SkillTable.getInstance();
						equippedEffect = SkillTable.indexOfEffect(cursor + 1, GameState.bindings[GameState.party[memberIndex]][cursor][1],
								effect);
					} else {
						SkillTable.getInstance();
						total = SkillTable.indexOfEffect(cursor + 1, listItems[listIndex], effect);
						if (GameState.bindings[GameState.party[memberIndex]][cursor][0] != 0) {
							SkillTable.getInstance();
							equippedEffect = SkillTable.indexOfEffect(cursor + 1,
									GameState.bindings[GameState.party[memberIndex]][cursor][1], effect);
						} else {
							equippedEffect = -1;
						}
					}
					if (total != -1 || equippedEffect != -1) {
						// Maps each effect code to a label and to the stats column that holds its
						// current value; currentId is reused as that column.
						switch (effect) {
						case 1:
							statLabel = 8;
							currentId = 1;
							break;
						case 2:
							statLabel = 6;
							currentId = 2;
							break;
						case 3:
							statLabel = 7;
							currentId = 3;
							break;
						case 4:
							statLabel = 5;
							currentId = 4;
							break;
						case 5:
							statLabel = 9;
							currentId = 7;
							break;
						case 6:
							statLabel = 10;
							currentId = 6;
							break;
						case 7:
							statLabel = 2;
							currentId = 8;
							break;
						case 8:
							statLabel = 4;
							currentId = 9;
							break;
						case 9:
							statLabel = 3;
							currentId = 10;
							break;
						default:
							break;
						}
						drawLabel(graphics, 3, statLabel, 116, 184 + rowCount * 12);
						cost = GameState.stats[GameState.party[memberIndex]][currentId];
						newValue = cost;
						Painter.drawNumber(graphics, cost, 143, 190 + rowCount * 12, 2, Graphics.LEFT | Graphics.VCENTER);
						if (equippedEffect != -1) {
							newValue -= SkillTable.itemData[cursor + 1][GameState.bindings[GameState.party[memberIndex]][cursor][1]][6
									+ (equippedEffect << 1)];
						}
						if (total != -1) {
							newValue += SkillTable.itemData[cursor + 1][listItems[listIndex]][6 + (total << 1)];
						}
						Painter.drawNumber(graphics, newValue, 180, 190 + rowCount * 12, 2, Graphics.LEFT | Graphics.VCENTER);
						if (cost < newValue) {
							drawIcon(graphics, 2, 171, 190 + rowCount * 12);
						} else if (cost > newValue) {
							drawIcon(graphics, 3, 171, 190 + rowCount * 12);
						} else {
							drawIcon(graphics, 4, 171, 190 + rowCount * 12);
						}
						rowCount++;
					}
				}
			}
			break;
		default:
			break;
		}
	}

	private void drawBottomButtons(Graphics graphics) {
		drawIcon(graphics, 30, 120, 222);
		drawIcon(graphics, 31, 85, 224); // gold
		Painter.drawNumber(graphics, GameState.gold, 133, 230, 2, Graphics.HCENTER | Graphics.VCENTER);
		drawIcon(graphics, 32, 41, 224);
		drawIcon(graphics, 32, 59, 224);
		drawIcon(graphics, 32, 164, 224);
		drawIcon(graphics, 32, 182, 224);
	}

	private void drawBottomHint(Graphics graphics) {
		drawIcon(graphics, 30, 120, 237);
		drawIcon(graphics, 31, 85, 239); // gold
		Painter.drawNumber(graphics, GameState.gold, 133, 245, 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	private void drawPortraitPage(Graphics graphics) {
		drawTabs(graphics, menuIndex);
		if (portrait == null || lastPortraitId != GameState.party[memberIndex]) {
			// The portrait is loaded only when the shown member changes, using the member id as
			// the file name.
			portrait = ImageLoader.loadImage("/u/" + GameState.party[memberIndex]);
			lastPortraitId = GameState.party[memberIndex];
		}
		// The clip limits the portrait to a 50x54 window. The per-member offsets move the wanted
		// part into it, and the clip is widened again right after.
		graphics.setClip(48, 90, 50, 54);
		Painter.drawImage(graphics, portrait, 0, 48 - portraitOffsets[lastPortraitId][0],
				90 - portraitOffsets[lastPortraitId][1], 0);
		graphics.setClip(0, 0, 1000, 1000);
		switch (mode) {
		case 0:
			drawIcon(graphics, 30, 150, 90);
			graphics.setColor(14406338);
			break;
		case 1:
			drawIcon(graphics, 29, 150, 90);
			if (GameState.party.length > 1) {
				drawIcon(graphics, 0, 100, 91);
				drawIcon(graphics, 1, 200, 91);
			}
			graphics.setColor(16777215);
			break;
		default:
			break;
		}
		drawLabel(graphics, 6, GameState.party[memberIndex], 130, 93);
		drawLabel(graphics, 33, 0, 50, 146);
		Painter.drawNumber(graphics, GameState.levels[GameState.party[memberIndex]], 93, 148, 1, Graphics.TOP | Graphics.RIGHT);
		drawUiBox(graphics, 13, 107, 113, 86, 42);
		drawStats(graphics, 111, 115, GameState.party[memberIndex]);
		drawLabel(graphics, 33, 1, 50, 159);
		// experience bar
		byte member = GameState.party[memberIndex];
		int exp = GameState.exp[member];
		GameState.getInstance();
		int nextExp = GameState.expForLevel(member);
		Painter.drawRegion(graphics, GameData.numberImages[2], 60, 0, 5, 7, 0, 132, 158);
		Painter.drawNumber(graphics, exp, 132, 158, 2, Graphics.TOP | Graphics.RIGHT);
		Painter.drawNumber(graphics, nextExp, 137, 158, 2, Graphics.TOP | Graphics.LEFT);
		// The bar is 100 pixels wide, so the percentage equals the fill length. 450 of 600 gives
		// 75, filling x 82 to 156.
		int percent = exp * 100 / nextExp;
		graphics.setColor(13608066);
		graphics.drawRect(81, 166, 101, 4);
		graphics.setColor(1517109);
		graphics.fillRect(82, 167, 100, 3);
		graphics.setColor(16777215);
		graphics.drawLine(82, 167, percent + 82 - 1, 167);
		graphics.setColor(16775233);
		graphics.drawLine(82, 168, percent + 82 - 1, 168);
		graphics.setColor(14467106);
		graphics.drawLine(82, 169, percent + 82 - 1, 169);
		drawUiBox(graphics, 13, 47, 175, 146, 43);
		// Six stats in two columns 63 pixels apart and three rows 13 apart; statSlots gives each
		// one's label and stats column.
		for (byte row = 0; row < 6; row++) {
			drawLabel(graphics, 3, statSlots[row][0], 60 + row % 2 * 63, 178 + row / 2 * 13);
			Painter.drawNumber(graphics, GameState.stats[GameState.party[memberIndex]][statSlots[row][1]], 90 + row % 2 * 63,
					180 + row / 2 * 13, 1, 0);
		}
		drawBottomButtons(graphics);
	}

	public final void openShop(int chapterIndex) {
		// Clears all cursors first, so the shop opens on category 0, row 0.
		reset();
		needRedraw = true;
		shopIndex = (byte) chapterIndex;
		resetPageCursor();
		// For any chapter other than 0, the game screen is paused while the shop is open.
		if (chapterIndex != 0) {
			GameScreen.getInstance().paused = true;
		}
	}

	public final void updateShop() {
		if (GameCanvas.pressedKeys != 0) {
			needRedraw = true;
		}
		switch (mode) {
		case 0:
			// Key code 256 switches the battle scene to state 1 and then keeps checking the other
			// keys in the same call.
			if (GameCanvas.consumeKey(256)) {
				BattleScene.getInstance().switchState(1);
			}
			if (GameCanvas.consumeKey(8) && itemCount > 0) {
				count = --count < 0 ? (short) (itemCount - 1) : count;
				return;
			}
			if (GameCanvas.consumeKey(4) && itemCount > 0) {
				count = ++count >= itemCount ? (short) 0 : count;
				return;
			}
			if (GameCanvas.consumeKey(144)) {
				mode = 1;
				quantity = 1;
				// Shop category listIndex goes through toItemType, so category 0 reads item table
				// 6. The quantity step starts at 1 with the unit price.
				cost = SkillTable.getCost(toItemType(listIndex), GameData.shopItems[shopIndex][listIndex][count]);
				return;
			}
			if (GameCanvas.consumeKey(2)) {
				BattleScene.getInstance().switchState(6);
				return;
			}
			break;
		case 1:
			if (GameScreen.getInstance().dialogShown) {
				if (GameCanvas.consumeKey(400)) {
					GameScreen.getInstance().dialogShown = false;
					mode = 0;
					// currentType 1 marks that the shown message was the lack-of-gold notice.
					// Closing it starts SmsShop and sets battle state 8.
					if (currentType == 1) {
						currentType = 0;
						SmsShop.getInstance().begin(SmsShop.codeTwo, 2);
						BattleScene.getInstance().setBattleState(8);
						return;
					}
				}
				break;
			}
			if (GameCanvas.consumeKey(2)) {
				// The amount wraps between 1 and 99, and the price is recomputed as amount times
				// unit price.
				quantity = --quantity < 1 ? (short) 99 : quantity;
				cost = quantity * SkillTable.getCost(toItemType(listIndex), GameData.shopItems[shopIndex][listIndex][count]);
				return;
			}
			if (GameCanvas.consumeKey(1)) {
				quantity = ++quantity > 99 ? (short) 1 : quantity;
				cost = quantity * SkillTable.getCost(toItemType(listIndex), GameData.shopItems[shopIndex][listIndex][count]);
				return;
			}
			if (GameCanvas.consumeKey(144)) {
				currentType = 0;
				// With too little gold nothing is bought and the failure flag is set for the
				// dismiss branch above.
				if (GameState.gold < cost) {
					DialogBox.getInstance().setText(5, "\u91d1\u94b1\u4e0d\u8db3!".toCharArray());
					currentType = 1;
					return;
				}
				GameState.getInstance().addItem(toItemType(listIndex), GameData.shopItems[shopIndex][listIndex][count], quantity);
				GameState.getInstance();
				GameState.addGold(-cost);
				DialogBox.getInstance().setText(5, "\u8d2d\u4e70\u6210\u529f!".toCharArray());
				return;
			}
			if (GameCanvas.consumeKey(256)) {
				mode = 0;
			}
			break;
		default:
			break;
		}
	}

	public final void drawShopPage(Graphics graphics) {
		switch (mode) {
		case 0:
			drawUiBox(graphics, 24, 33, 59, 174, 202);
			drawFooter(graphics);
			drawBottomHint(graphics);
			drawUiBox(graphics, 18, 54, 67, 60, 24);
			graphics.setColor(14406338);
			drawGlyphs(graphics, labelGlyphs[5][4], 60, 73, 0);
			drawUiBox(graphics, 17, 126, 67, 60, 24);
			drawCorners(graphics, 0, 125, 66, 62, 26);
			graphics.setColor(16777215);
			drawLabel(graphics, 5, 0, 132, 73);
			// Same three-row offset rule as the other lists, driven by the selected row in count.
			pageOffset = (pageOffset = count - 1) <= 0 ? 0
					: pageOffset > itemCount - 3 && itemCount - 3 >= 0 ? itemCount - 3 : pageOffset;
			drawScrollList(graphics, true, count, pageOffset, itemCount, 134, 3, 53, 93);
			drawUiBox(graphics, 13, 53, 170, 134, 60);
			// toItemType(0) gives 6, so this screen always draws category 6 items.
			currentType = toItemType(0);
			for (byte row = 0; row < 3; row++) {
				if (pageOffset + row < itemCount) {
					drawGlyphWithColor(graphics, currentType, GameData.shopItems[shopIndex][listIndex][pageOffset + row], 120,
							107 + row * 21, 2);
				}
			}
			// The detail panel shows the price and the column 5 description of the selected item.
			currentId = GameData.shopItems[shopIndex][listIndex][count];
			switch (currentType) {
			case 6:
				drawIcon(graphics, 31, 131, 170);
				Painter.drawNumber(graphics, SkillTable.getCost(currentType, currentId), 170, 173, 2, Graphics.TOP | Graphics.RIGHT);
				switch (SkillTable.itemData[currentType][currentId][5]) {
				case -4:
					drawLabel(graphics, 7, 5, 81, 191);
					return;
				case -1:
					drawLabel(graphics, 7, 0, 81, 191);
					drawLabel(graphics, 7, 1, 134, 191);
					drawLabel(graphics, 7, -SkillTable.itemData[currentType][currentId][5] + 1, 108, 191);
					return;
				case 11:
					drawLabel(graphics, 3, 9, 81, 185);
					Painter.drawNumber(graphics, SkillTable.itemData[currentType][currentId][6], 116, 190, 2, Graphics.LEFT | Graphics.VCENTER);
					Painter.drawRegion(graphics, GameData.numberImages[2], 65, 0, 5, 7, 0, 111, 187);
					return;
				case 12:
					drawLabel(graphics, 3, 10, 81, 185);
					Painter.drawNumber(graphics, SkillTable.itemData[currentType][currentId][6], 116, 190, 2, Graphics.LEFT | Graphics.VCENTER);
					Painter.drawRegion(graphics, GameData.numberImages[2], 65, 0, 5, 7, 0, 111, 187);
					return;
				default:
					return;
				}
			default:
				break;
			}
			return;
		case 1: // quantity selection
			drawUiBox(graphics, 9, 53, 83, 134, 144);
			drawCorners(graphics, 2, 52, 82, 136, 146);
			drawLabel(graphics, 5, 0, 96, 99);
			drawIcon(graphics, 5, 90, 132);
			drawIcon(graphics, 6, 150, 132);
			Painter.drawNumber(graphics, quantity, 120, 139, 1, Graphics.HCENTER | Graphics.VCENTER);
			drawUiBox(graphics, 18, 86, 169, 68, 20);
			drawIcon(graphics, 31, 90, 173);
			Painter.drawNumber(graphics, cost, 145, 176, 2, Graphics.TOP | Graphics.RIGHT);
			break;
		default:
			break;
		}
	}

	public final void drawTradeScreen(Graphics graphics) {
		// The category comes from listIndex (0 to 5). Modes 0 to 2 draw the lists, mode 3 the buy
		// amount and mode 4 the sell amount.
		currentType = toItemType(listIndex);
		switch (mode) {
		case 0:
		case 1:
		case 2:
			drawUiBox(graphics, 24, 33, 58, 174, 204);
			drawFooter(graphics);
			drawBottomHint(graphics);
			// buy / sell tabs
			for (byte row = 0; row < 2; row++) {
				if (cursor == row) {
					drawUiBox(graphics, 17, 50 + row * 75, 69, 63, 20);
					drawCorners(graphics, 0, 49 + row * 75, 68, 65, 22);
				} else {
					drawUiBox(graphics, 18, 50 + row * 75, 69, 63, 20);
				}
				drawLabel(graphics, 5, row, 57 + row * 75, 73);
			}
			// item categories
			for (byte row = 0; row < 6; row++) {
				if (listIndex == row) {
					drawUiBox(graphics, 17, 41, 95 + row * 23, 44, 20);
					drawCorners(graphics, 0, 40, 94 + row * 23, 46, 22);
				} else {
					drawUiBox(graphics, 18, 41, 95 + row * 23, 44, 20);
				}
				drawLabel(graphics, 9, row, 51, 99 + row * 23);
			}
			pageOffset = (pageOffset = count - 1) <= 0 ? 0
					: pageOffset > itemCount - 3 && itemCount - 3 >= 0 ? itemCount - 3 : pageOffset;
			drawScrollList(graphics, mode > 0, count, pageOffset, itemCount, 108, 3, 89, 95);
			drawUiBox(graphics, 13, 90, 169, 106, 62);
			// The buy tab lists shop stock by name; the sell tab lists owned items with amounts
			// from activeItems.
			switch (cursor) {
			case 0:
				for (byte row = 0; row < 3; row++) {
					if (pageOffset + row < itemCount) {
						drawGlyphWithColor(graphics, currentType, GameData.shopItems[shopIndex][listIndex][pageOffset + row],
								143, 109 + row * 21, 2);
					}
				}
				break;
			case 1:
				for (byte row = 0; row < 3; row++) {
					if (pageOffset + row < itemCount) {
						drawItemCell(graphics, currentType, GameState.activeItems[listIndex][pageOffset + row][1],
								GameState.activeItems[listIndex][pageOffset + row][2], 102, 109 + row * 21, 1, -1);
					}
				}
				break;
			default:
				break;
			}
			// Details appear only in the list modes, taken from shop stock when buying or from the
			// inventory row when selling.
			switch (mode) {
			case 1:
				currentId = GameData.shopItems[shopIndex][listIndex][count];
				break;
			case 2:
				currentId = GameState.activeItems[listIndex][count][1];
				break;
			default:
				break;
			}
			switch (mode) {
			case 1:
			case 2:
				switch (currentType) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					drawLabel(graphics, 3, 0, 94, 170);
					Painter.drawNumber(graphics, SkillTable.itemData[currentType][currentId][1], 124, 174, 2, 0);
					drawIcon(graphics, 31, 143, 170);
					// Buying shows SkillTable.getCost and selling shows SkillTable.getSellValue.
					Painter.drawNumber(graphics, mode == 1 ? SkillTable.getCost(currentType, currentId)
							: SkillTable.getSellValue(currentType, currentId), 192, 173, 2, Graphics.TOP | Graphics.RIGHT);
					if (SkillTable.itemData[currentType][currentId][0] != 0) {
						drawLabel(graphics, 6, SkillTable.itemData[currentType][currentId][0] - 1, 94, 215);
						drawLabel(graphics, 4, 5, 130, 215);
					}
					for (byte effect = 0; effect < SkillTable.itemData[currentType][currentId][4]; effect++) {
						switch (SkillTable.itemData[currentType][currentId][5 + (effect << 1)]) {
						case 1:
							statLabel = 8;
							break;
						case 2:
							statLabel = 6;
							break;
						case 3:
							statLabel = 7;
							break;
						case 4:
							statLabel = 5;
							break;
						case 5:
							statLabel = 9;
							break;
						case 6:
							statLabel = 10;
							break;
						case 7:
							statLabel = 2;
							break;
						case 8:
							statLabel = 4;
							break;
						case 9:
							statLabel = 3;
							break;
						case 11:
							statLabel = 9;
							break;
						case 12:
							statLabel = 10;
							break;
						default:
							break;
						}
						drawLabel(graphics, 3, statLabel, 94 + effect % 2 * 51, 185 + (effect / 2 << 4));
						Painter.drawNumber(graphics, SkillTable.itemData[currentType][currentId][6 + (effect << 1)],
								124 + effect % 2 * 51, 191 + (effect / 2 << 4), 2, Graphics.LEFT | Graphics.VCENTER);
						Painter.drawRegion(graphics, GameData.numberImages[2], 65, 0, 5, 7, 0, 119 + effect % 2 * 51,
								188 + (effect / 2 << 4));
					}
					return;
				case 6:
					drawIcon(graphics, 31, 143, 170);
					Painter.drawNumber(graphics, mode == 1 ? SkillTable.getCost(currentType, currentId)
							: SkillTable.getSellValue(currentType, currentId), 192, 173, 2, Graphics.TOP | Graphics.RIGHT);
					switch (SkillTable.itemData[currentType][currentId][5]) {
					case -4:
						drawLabel(graphics, 7, 5, 94, 191);
						return;
					case -1:
						drawLabel(graphics, 7, 0, 94, 191);
						drawLabel(graphics, 7, 1, 142, 191);
						drawLabel(graphics, 7, -SkillTable.itemData[currentType][currentId][5] + 1, 118, 191);
						return;
					case 11:
						drawLabel(graphics, 3, 9, 94, 185);
						Painter.drawNumber(graphics, SkillTable.itemData[currentType][currentId][6], 124, 191, 2, Graphics.LEFT | Graphics.VCENTER);
						Painter.drawRegion(graphics, GameData.numberImages[2], 65, 0, 5, 7, 0, 119, 188);
						return;
					case 12:
						drawLabel(graphics, 3, 10, 94, 185);
						Painter.drawNumber(graphics, SkillTable.itemData[currentType][currentId][6], 124, 191, 2, Graphics.LEFT | Graphics.VCENTER);
						Painter.drawRegion(graphics, GameData.numberImages[2], 65, 0, 5, 7, 0, 119, 188);
						return;
					default:
						return;
					}
				default:
					return;
				}
			default:
				break;
			}
			return;
		case 3: // buy quantity
			drawUiBox(graphics, 9, 53, 83, 134, 144);
			drawCorners(graphics, 2, 52, 82, 136, 146);
			drawLabel(graphics, 5, 0, 96, 99);
			drawIcon(graphics, 5, 90, 132);
			drawIcon(graphics, 6, 150, 132);
			Painter.drawNumber(graphics, quantity, 120, 139, 1, Graphics.HCENTER | Graphics.VCENTER);
			drawUiBox(graphics, 18, 86, 169, 68, 20);
			drawIcon(graphics, 31, 90, 173);
			Painter.drawNumber(graphics, cost, 145, 176, 2, Graphics.TOP | Graphics.RIGHT);
			return;
		case 4: // sell quantity
			drawUiBox(graphics, 9, 53, 83, 134, 144);
			drawCorners(graphics, 2, 52, 82, 136, 146);
			drawLabel(graphics, 5, 1, 96, 99);
			drawIcon(graphics, 5, 90, 132);
			drawIcon(graphics, 6, 150, 132);
			Painter.drawNumber(graphics, quantity, 120, 139, 1, Graphics.HCENTER | Graphics.VCENTER);
			drawUiBox(graphics, 18, 86, 169, 68, 20);
			drawIcon(graphics, 31, 90, 173);
			Painter.drawNumber(graphics, cost, 145, 176, 2, Graphics.TOP | Graphics.RIGHT);
			break;
		default:
			break;
		}
	}

	private void resetPageCursor() {
		// Counts the shop's stock in the current category and puts the selection on the first row.
		itemCount = (short) GameData.shopItems[shopIndex][listIndex].length;
		count = 0;
	}

	private void findFirstEmpty() {
		// Counts inventory rows up to the first one whose kind is 0. A table with no empty row
		// counts in full.
		itemCount = GameState.activeItems[listIndex].length;
		for (short index = 0; index < GameState.activeItems[listIndex].length; index++) {
			if (GameState.activeItems[listIndex][index][0] == 0) {
				itemCount = index;
				break;
			}
		}
		count = 0;
	}

	public final void updateTradeScreen() {
		if (GameCanvas.pressedKeys != 0) {
			needRedraw = true;
		}
		switch (mode) {
		case 0:
			// Key code 3 swaps between the buy and sell tabs and recounts the list for the new
			// tab.
			if (GameCanvas.consumeKey(3)) {
				cursor = (byte) (1 - cursor);
				listIndex = 0;
				switch (cursor) {
				case 0:
					resetPageCursor();
					return;
				case 1:
					findFirstEmpty();
					break;
				default:
					break;
				}
				return;
			}
			if (GameCanvas.consumeKey(256)) {
				// Back only unpauses the game screen, and the caller then leaves the trade screen.
				GameScreen.getInstance().paused = false;
				return;
			}
			if (GameCanvas.consumeKey(8)) {
				// Categories wrap between 0 and 5, and the list is recounted for the current tab
				// each time.
				listIndex = --listIndex < 0 ? (short) 5 : listIndex;
				switch (cursor) {
				case 0:
					resetPageCursor();
					return;
				case 1:
					findFirstEmpty();
					break;
				default:
					break;
				}
				return;
			}
			if (GameCanvas.consumeKey(4)) {
				listIndex = ++listIndex > 5 ? (short) 0 : listIndex;
				switch (cursor) {
				case 0:
					resetPageCursor();
					return;
				case 1:
					findFirstEmpty();
					break;
				default:
					break;
				}
				return;
			}
			if (GameCanvas.consumeKey(144) && itemCount > 0) {
				// Enters mode 1 for buying or mode 2 for selling, and only when the list is not
				// empty.
				mode = (byte) (1 + cursor);
				subState = 0;
				return;
			}
			break;
		case 1: // buy list
			if (GameCanvas.consumeKey(8) && itemCount > 0) {
				count = --count < 0 ? (short) (itemCount - 1) : count;
				return;
			}
			if (GameCanvas.consumeKey(4) && itemCount > 0) {
				count = ++count >= itemCount ? (short) 0 : count;
				return;
			}
			if (GameCanvas.consumeKey(258)) {
				count = 0;
				mode = 0;
				return;
			}
			if (GameCanvas.consumeKey(144)) {
				mode = 3;
				quantity = 1;
				cost = SkillTable.getCost(toItemType(listIndex), GameData.shopItems[shopIndex][listIndex][count]);
				return;
			}
			break;
		case 2: // sell list
			if (GameCanvas.consumeKey(8) && itemCount > 0) {
				count = --count < 0 ? (short) (itemCount - 1) : count;
				return;
			}
			if (GameCanvas.consumeKey(4) && itemCount > 0) {
				count = ++count >= itemCount ? (short) 0 : count;
				return;
			}
			if (GameCanvas.consumeKey(258)) {
				count = 0;
				mode = 0;
				return;
			}
			// Selling starts at amount 1 with the unit sell value.
			if (GameCanvas.consumeKey(144) && itemCount > 0 && count < itemCount) {
				mode = 4;
				quantity = 1;
				cost = SkillTable.getSellValue(toItemType(listIndex), GameState.activeItems[listIndex][count][1]);
				return;
			}
			break;
		case 3: // buying
			if (GameScreen.getInstance().dialogShown) {
				// After a lack-of-gold notice, dismissing it unpauses the game, starts SmsShop,
				// switches the game screen to mode 7 and stops the running event script.
				if (confirmPending) {
					if (GameCanvas.consumeKey(400)) {
						confirmPending = false;
						GameScreen.getInstance().dialogShown = false;
						GameScreen.getInstance().paused = false;
						SmsShop.getInstance().begin(SmsShop.codeTwo, 2);
						GameScreen.getInstance().setMode(7);
						EventScript.getInstance().stop();
						return;
					}
					break;
				}
				if (GameCanvas.consumeKey(400)) {
					GameScreen.getInstance().dialogShown = false;
					mode = 1;
					return;
				}
				break;
			}
			if (GameCanvas.consumeKey(2)) {
				// Buy amount wraps between 1 and 99 and the price is recomputed each step.
				quantity = --quantity < 1 ? (short) 99 : quantity;
				cost = quantity * SkillTable.getCost(toItemType(listIndex), GameData.shopItems[shopIndex][listIndex][count]);
				return;
			}
			if (GameCanvas.consumeKey(1)) {
				quantity = ++quantity > 99 ? (short) 1 : quantity;
				cost = quantity * SkillTable.getCost(toItemType(listIndex), GameData.shopItems[shopIndex][listIndex][count]);
				return;
			}
			if (GameCanvas.consumeKey(144)) {
				// Too little gold sets confirmPending so the next dismiss takes the SmsShop
				// branch.
				if (GameState.gold < cost) {
					confirmPending = true;
					DialogBox.getInstance().setText(5, "\u91d1\u94b1\u4e0d\u8db3!".toCharArray());
					return;
				}
				GameState.getInstance().addItem(toItemType(listIndex), GameData.shopItems[shopIndex][listIndex][count], quantity);
				GameState.getInstance();
				GameState.addGold(-cost);
				DialogBox.getInstance().setText(5, "\u8d2d\u4e70\u6210\u529f!".toCharArray());
				return;
			}
			if (GameCanvas.consumeKey(256)) {
				mode = 1;
				return;
			}
			break;
		case 4: // selling
			if (GameScreen.getInstance().dialogShown) {
				if (GameCanvas.consumeKey(400)) {
					GameScreen.getInstance().dialogShown = false;
					// After a sale, an empty category sends focus back to the tab row.
					if (itemCount < 1) {
						mode = 0;
						return;
					}
					mode = 2;
					return;
				}
				break;
			}
			if (GameCanvas.consumeKey(2)) {
				// Sell amount wraps between 1 and the owned count of the selected row.
				quantity = --quantity < 1 ? GameState.activeItems[listIndex][count][2] : quantity;
				cost = quantity * SkillTable.getSellValue(toItemType(listIndex), GameState.activeItems[listIndex][count][1]);
				return;
			}
			if (GameCanvas.consumeKey(1)) {
				quantity = ++quantity > GameState.activeItems[listIndex][count][2] ? (short) 1 : quantity;
				cost = quantity * SkillTable.getSellValue(toItemType(listIndex), GameState.activeItems[listIndex][count][1]);
				return;
			}
			if (GameCanvas.consumeKey(144)) {
				// Removes the items, pays out the price, then recounts the rows so the list
				// matches the new inventory.
				GameState.getInstance().removeItem(toItemType(listIndex), GameState.activeItems[listIndex][count][1], quantity);
				GameState.getInstance();
				GameState.addGold(cost);
				findFirstEmpty();
				DialogBox.getInstance().setText(5, "\u5356\u51fa\u6210\u529f!".toCharArray());
				return;
			}
			if (GameCanvas.consumeKey(256)) {
				mode = 2;
			}
			break;
		default:
			break;
		}
	}

	private static void drawIcon(Graphics graphics, int kind, int x, int y) {
		// Most kinds copy a fixed region of uiSprites through Painter.drawRegion, with the
		// transform argument and anchor shift chosen per kind. Kinds 12 to 15 draw small corner
		// brackets with lines.
		switch (kind) {
		case 0:
		case 5:
			Painter.drawRegion(graphics, uiSprites, 16, 44, 8, 14, 0, x, y);
			return;
		case 1:
		case 6:
			Painter.drawRegion(graphics, uiSprites, 16, 44, 8, 14, 1, x - 8, y);
			return;
		case 2:
			Painter.drawRegion(graphics, uiSprites, 41, 14, 9, 9, 0, x - 5, y - 5);
			return;
		case 3:
			Painter.drawRegion(graphics, uiSprites, 37, 67, 9, 9, 0, x - 5, y - 5);
			return;
		case 4:
			Painter.drawRegion(graphics, uiSprites, 0, 36, 9, 9, 0, x - 5, y - 5);
			return;
		case 7:
			Painter.drawRegion(graphics, uiSprites, 16, 44, 8, 14, 4, x - 7, y);
			return;
		case 8:
			Painter.drawRegion(graphics, uiSprites, 16, 44, 8, 14, 7, x - 7, y - 8);
			return;
		case 9:
			Painter.drawRegion(graphics, uiSprites, 37, 78, 14, 11, 0, x, y + 2);
			return;
		case 10:
			Painter.drawRegion(graphics, uiSprites, 0, 59, 14, 13, 0, x, y);
			return;
		case 12: // top-left corner
			graphics.setColor(0);
			graphics.drawRect(x, y, 5, 2);
			graphics.drawRect(x, y + 3, 2, 2);
			graphics.setColor(16432896);
			graphics.drawLine(x + 1, y + 1, x + 4, y + 1);
			graphics.drawLine(x + 1, y + 2, x + 1, y + 4);
			return;
		case 13: // bottom-left corner
			graphics.setColor(0);
			graphics.drawRect(x, y - 3, 5, 2);
			graphics.drawRect(x, y - 6, 2, 2);
			graphics.setColor(16432896);
			graphics.drawLine(x + 1, y - 2, x + 4, y - 2);
			graphics.drawLine(x + 1, y - 5, x + 1, y - 3);
			return;
		case 14: // top-right corner
			graphics.setColor(0);
			graphics.drawRect(x - 6, y, 5, 2);
			graphics.drawRect(x - 3, y + 3, 2, 2);
			graphics.setColor(16432896);
			graphics.drawLine(x - 5, y + 1, x - 2, y + 1);
			graphics.drawLine(x - 2, y + 2, x - 2, y + 4);
			return;
		case 15: // bottom-right corner
			graphics.setColor(0);
			graphics.drawRect(x - 6, y - 3, 5, 2);
			graphics.drawRect(x - 3, y - 6, 2, 2);
			graphics.setColor(16432896);
			graphics.drawLine(x - 5, y - 2, x - 2, y - 2);
			graphics.drawLine(x - 2, y - 5, x - 2, y - 2);
			return;
		case 24:
			Painter.drawRegion(graphics, uiSprites, 41, 0, 14, 14, 0, x, y);
			return;
		case 25:
			Painter.drawRegion(graphics, uiSprites, 14, 72, 14, 14, 0, x, y);
			return;
		case 26:
			Painter.drawRegion(graphics, uiSprites, 0, 72, 14, 14, 0, x, y);
			return;
		case 27:
			Painter.drawRegion(graphics, uiSprites, 16, 58, 14, 14, 0, x, y);
			return;
		case 28:
			Painter.drawRegion(graphics, uiSprites, 30, 53, 14, 14, 0, x, y);
			return;
		case 29:
			// Draws the same 41 pixel region twice, the second with transform 1, so the pair spans
			// from x - 41 to x + 41.
			Painter.drawRegion(graphics, uiSprites, 0, 18, 41, 18, 0, x - 41, y);
			Painter.drawRegion(graphics, uiSprites, 0, 18, 41, 18, 1, x, y);
			return;
		case 30:
			Painter.drawRegion(graphics, uiSprites, 0, 0, 41, 18, 0, x - 41, y);
			Painter.drawRegion(graphics, uiSprites, 0, 0, 41, 18, 1, x, y);
			return;
		case 31: // gold
			Painter.drawRegion(graphics, uiSprites, 0, 45, 16, 14, 0, x, y);
			return;
		case 32:
			Painter.drawRegion(graphics, uiSprites, 9, 36, 17, 8, 0, x, y);
			return;
		case 33: // scroll track
			Painter.drawRegion(graphics, uiSprites, 51, 14, 5, 62, 0, x, y);
			return;
		case 34: // scroll thumb
			Painter.drawRegion(graphics, uiSprites, 28, 84, 5, 5, 0, x, y);
			return;
		case 35:
			Painter.drawRegion(graphics, uiSprites, 26, 36, 20, 17, 0, x, y - 17);
			return;
		case 36:
			Painter.drawRegion(graphics, uiSprites, 26, 36, 20, 17, 3, x - 20, y);
			return;
		case 37:
			Painter.drawRegion(graphics, uiSprites, 26, 36, 20, 17, 2, x, y);
			return;
		case 38:
			Painter.drawRegion(graphics, uiSprites, 26, 36, 20, 17, 1, x - 20, y - 17);
			return;
		case 39:
			Painter.drawRegion(graphics, uiSprites, 28, 72, 9, 12, 0, x, y);
			return;
		case 40:
			Painter.drawRegion(graphics, uiSprites, 28, 72, 9, 12, 1, x - 9, y);
			return;
		case 41:
			Painter.drawRegion(graphics, uiSprites, 46, 23, 5, 55, 0, x, y);
			break;
		default:
			break;
		}
	}

	public final void resetMenu() {
		// Public entry to reset, and it also forces a repaint.
		reset();
		needRedraw = true;
	}

	public final void drawOptionBoxes(Graphics graphics, int count, int selected) {
		drawUiBox(graphics, 24, 33, 58, 174, 204);
		// Spreads the boxes over 150 pixels; for count 2 they start at y 91 and 166.
		for (byte index = 0; index < count; index++) {
			if (index == selected) {
				drawUiBox(graphics, 17, 62, 91 + index * 150 / count, 116, 26);
				drawCorners(graphics, 0, 61, 90 + index * 150 / count, 118, 28);
			} else {
				drawUiBox(graphics, 18, 62, 91 + index * 150 / count, 116, 26);
			}
		}
		drawFooter(graphics);
	}

	public final void drawVolumePage(Graphics graphics) {
		drawUiBox(graphics, 24, 33, 58, 174, 204);
		drawFooter(graphics);
		graphics.setColor(16439945);
		drawGlyphs(graphics, labelGlyphs[2][6], 96, 145, 0);
		// Bar i is (i + 1) * 2 pixels tall with its top at 161 + (7 - i) * 2, so every bar ends at
		// y 177. Bars below the volume are filled and the rest use colour 0.
		for (int bar = 0; bar < 8; bar++) {
			Painter.fillRect(graphics, bar < MusicPlayer.volume ? 16776960 : 0, 80 + bar * 10, 161 + (7 - bar << 1), 9,
					bar + 1 << 1);
		}
		// Each arrow appears only when the volume can still move that way.
		if (MusicPlayer.volume != 0) {
			drawIcon(graphics, 0, 70, 142);
		}
		if (MusicPlayer.volume != 8) {
			drawIcon(graphics, 1, 170, 142);
		}
	}

	public final void hideFooterOnce() {
		// The flag is cleared by the next drawFooter, so it hides the icon for one draw only.
		hideFooter = true;
	}

	public final void drawFooter(Graphics graphics) {
		if (!hideFooter) {
			drawIcon(graphics, 9, 44, 240);
		} else {
			hideFooter = false;
		}
		drawIcon(graphics, 10, 182, 240);
	}

	// Three visible rows with a scroll bar on the right
	private void drawScrollList(Graphics graphics, boolean hasFocus, int selectedIndex, int offset, int size,
			int width, int visibleRows, int x, int y) {
		// Draws three fixed rows 21 pixels apart; the selected one is highlighted only when
		// hasFocus is true.
		drawUiBox(graphics, 18, x, y + 2, width, 69);
		for (byte row = 0; row < 3; row++) {
			if (offset + row == selectedIndex && hasFocus) {
				drawUiBox(graphics, 7, x + 5, y + 5 + row * 21, width - 19, 20);
			} else {
				drawUiBox(graphics, 8, x + 5, y + 5 + row * 21, width - 19, 20);
			}
		}
		drawIcon(graphics, 33, x + width - 10, y + 6);
		// The thumb moves 48 pixels over the list. For size 5 with index 4 it sits at y + 58. A
		// list of one or none has no thumb, which avoids dividing by zero.
		if (size > 1) {
			drawIcon(graphics, 34, x + width - 10, y + 10 + selectedIndex * 48 / (size - 1));
		}
	}

	public final void setPageCount(int pages) {
		// Lets outside code set the list length for drawListView and drawSkillList and request a
		// repaint.
		itemCount = (byte) pages;
		needRedraw = true;
	}

	public final void drawListView(Graphics graphics, int selectedIndex) {
		if (!needRedraw) {
			return;
		}
		// Lists inventory table 0 in a three-row window kept around the selection.
		pageOffset = (pageOffset = selectedIndex - 1) <= 0 ? 0
				: pageOffset > itemCount - 3 && itemCount - 3 >= 0 ? itemCount - 3 : pageOffset;
		drawUiBox(graphics, 24, 33, 59, 174, 202);
		drawBottomHint(graphics);
		drawUiBox(graphics, 17, 54, 67, 60, 24);
		drawCorners(graphics, 0, 53, 66, 62, 26);
		drawLabel(graphics, 5, 4, 60, 73);
		drawUiBox(graphics, 18, 126, 67, 60, 24);
		graphics.setColor(14406338);
		drawGlyphs(graphics, labelGlyphs[5][0], 132, 73, 0);
		drawScrollList(graphics, true, selectedIndex, pageOffset, itemCount, 134, 3, 53, 93);
		drawUiBox(graphics, 13, 53, 170, 134, 60);
		drawFooter(graphics);
		for (int pageRow = pageOffset; pageRow < pageOffset + 3; pageRow++) {
			// Rows beyond the table or with kind 0 show the placeholder label.
			if (pageRow < GameState.activeItems[0].length && GameState.activeItems[0][pageRow][0] != 0) {
				drawItemCell(graphics, 6, GameState.activeItems[0][pageRow][1], GameState.activeItems[0][pageRow][2], 89,
						107 + (pageRow - pageOffset) * 21, 1, -1);
			} else {
				drawLabel(graphics, 4, 7, 114, 101 + (pageRow - pageOffset) * 21);
			}
		}
		if (GameState.activeItems[0][selectedIndex][0] != 0) {
			// The entry's column 5 chooses the description, as in the inventory detail panel.
			short[] entry = SkillTable.itemData[GameState.activeItems[0][selectedIndex][0]][GameState.activeItems[0][selectedIndex][1]];
			switch (entry[5]) {
			case -4:
				drawLabel(graphics, 7, 5, 81, 182);
				return;
			case -1:
				drawLabel(graphics, 7, 0, 81, 182);
				// With column 5 equal to -1 this selects label 2.
				drawLabel(graphics, 7, 1 - entry[5], 107, 182);
				drawLabel(graphics, 7, 1, 133, 182);
				return;
			case 11:
				drawLabel(graphics, 3, 9, 81, 182);
				Painter.drawRegion(graphics, GameData.numberImages[2], 65, 0, 5, 7, 0, 113, 185);
				Painter.drawNumber(graphics, entry[6], 118, 185, 2, 0);
				return;
			case 12:
				drawLabel(graphics, 3, 10, 81, 182);
				Painter.drawRegion(graphics, GameData.numberImages[2], 65, 0, 5, 7, 0, 113, 185);
				Painter.drawNumber(graphics, entry[6], 118, 185, 2, 0);
				break;
			default:
				break;
			}
		}
	}

	public final void setItemCount(int count) {
		itemCount = (byte) count;
		needRedraw = true;
	}

	public final void drawSkillList(Graphics graphics, int charSlot, int selectedIndex, int count) {
		if (!needRedraw) {
			return;
		}
		// Keeps the selection on the middle row, clamped to itemCount - 3 at the end.
		pageOffset = (pageOffset = selectedIndex - 1) <= 0 ? 0 : pageOffset > itemCount - 3 ? itemCount - 3 : pageOffset;
		drawUiBox(graphics, 24, 33, 58, 174, 204);
		drawScrollList(graphics, true, selectedIndex, pageOffset, itemCount, 134, 3, 53, 73);
		drawUiBox(graphics, 13, 53, 152, 134, 85);
		drawFooter(graphics);
		for (int pageRow = pageOffset; pageRow < pageOffset + 3; pageRow++) {
			// Skill ids come from classSkills for the member's class in stats column 0, starting
			// at position 9. Rows from count on are drawn in grey with a fixed label.
			if (pageRow >= count) {
				graphics.setColor(11184810);
				drawGlyphs(graphics, labelGlyphs[4][9], 120, 87 + (pageRow - pageOffset) * 21, 2);
			} else {
				graphics.setColor(16777215);
				drawGlyphs(graphics,
						GameData.skillNames[GameData.classSkills[GameState.stats[GameState.party[charSlot]][0]][pageRow + 9]], 120,
						87 + (pageRow - pageOffset) * 21, 2);
			}
		}
		graphics.setColor(16777215);
		// A greyed entry shows skillData column 7 with a label; an available one shows column 6
		// and its description, ten glyphs per line.
		if (selectedIndex >= count) {
			drawLabel(graphics, 5, 5, 60, 158);
			Painter.drawNumber(graphics,
					GameData.skillData[GameData.classSkills[GameState.stats[GameState.party[charSlot]][0]][selectedIndex + 9]][7],
					124, 164, 1, Graphics.RIGHT | Graphics.VCENTER);
			drawLabel(graphics, 3, 13, 124, 158);
			return;
		}
		drawLabel(graphics, 5, 6, 60, 158);
		Painter.drawNumber(graphics,
				GameData.skillData[GameData.classSkills[GameState.stats[GameState.party[charSlot]][0]][selectedIndex + 9]][6], 132,
				164, 1, Graphics.LEFT | Graphics.VCENTER);
		tempIds = GameData.skillDescriptions[GameData.classSkills[GameState.stats[GameState.party[charSlot]][0]][selectedIndex + 9]];
		for (byte index = 0; index < tempIds.length; index++) {
			drawGlyph(graphics, tempIds[index], 60 + index % 10 * 12, 158 + (index / 10 + 1) * 12);
		}
	}

	public final void drawUiBox(Graphics graphics, int kind, int x, int y, int width, int height) {
		// kind selects the frame style and palette row. Kinds 17 and 18 are the selected and plain
		// boxes, kinds 7 and 8 the selected and plain list rows, and kind 24 the main panel. Any
		// other kind only prints a console message with its number.
		switch (kind) {
		case 6:
		case 7:
		case 8:
			graphics.setColor(palette[kind][0]);
			graphics.drawLine(x, y, x + width - 1, y);
			graphics.setColor(palette[kind][1]);
			graphics.fillRect(x, y + 1, width, height - 1);
			return;
		case 9:
		case 10:
			graphics.setColor(palette[kind][0]);
			// Five nested rectangles, each inset by one pixel, with the last one filled; two
			// sprite corners are added on top.
			graphics.drawRect(x, y, width - 1, height - 1);
			graphics.drawRect(x + 3, y + 3, width - 7, height - 7);
			graphics.setColor(palette[kind][1]);
			graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
			graphics.setColor(palette[kind][2]);
			graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
			graphics.setColor(palette[kind][3]);
			graphics.drawRect(x + 4, y + 4, width - 9, height - 9);
			graphics.setColor(palette[kind][4]);
			graphics.fillRect(x + 5, y + 5, width - 10, height - 10);
			drawIcon(graphics, 35, x, y + height);
			drawIcon(graphics, 36, x + width, y);
			return;
		case 11:
			graphics.setColor(palette[10][0]);
			graphics.drawRect(x, y, width - 1, height - 1);
			graphics.drawRect(x + 3, y + 3, width - 7, height - 7);
			graphics.setColor(palette[10][1]);
			graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
			graphics.setColor(palette[10][2]);
			graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
			graphics.setColor(palette[10][3]);
			graphics.drawRect(x + 4, y + 4, width - 9, height - 9);
			graphics.setColor(palette[10][4]);
			graphics.fillRect(x + 5, y + 5, width - 10, height - 10);
			drawIcon(graphics, 37, x, y);
			drawIcon(graphics, 38, x + width, y + height);
			return;
		case 12: // frame only, no fill
			graphics.setColor(palette[10][0]);
			graphics.drawRect(x, y, width - 1, height - 1);
			graphics.drawRect(x + 3, y + 3, width - 7, height - 7);
			graphics.setColor(palette[10][1]);
			graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
			graphics.setColor(palette[10][2]);
			graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
			graphics.setColor(palette[10][3]);
			graphics.drawRect(x + 4, y + 4, width - 9, height - 9);
			return;
		case 13:
			graphics.setColor(palette[kind][0]);
			graphics.fillRect(x, y, width, height);
			graphics.setColor(palette[kind][1]);
			graphics.drawRect(x, y, width - 1, height - 1);
			graphics.drawRect(x + 2, y, width - 5, height - 1);
			return;
		case 14:
			graphics.setColor(palette[13][0]);
			graphics.fillRect(x, y, width, height);
			graphics.setColor(palette[13][1]);
			graphics.drawRect(x, y, width - 1, height - 1);
			return;
		case 17:
		case 18:
			graphics.setColor(palette[kind][0]);
			graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
			graphics.setColor(palette[kind][1]);
			graphics.drawRect(x, y, width - 1, height - 1);
			graphics.setColor(0);
			// A line of colour 0 under the box adds a one-pixel shadow below it.
			graphics.drawLine(x, y + height, x + width - 1, y + height);
			return;
		case 23:
			graphics.setColor(0);
			graphics.drawRect(x, y, width - 1, height - 1);
			graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
			graphics.setColor(13608066);
			graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
			graphics.setColor(16727);
			graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
			drawCorners(graphics, 1, x, y, width, height);
			return;
		case 24: // main panel background
			// The top and bottom eight pixel lines take palette[24] entries 0 to 7 in turn, giving
			// a band of colour at each edge.
			for (byte line = 0; line < 8; line++) {
				graphics.setColor(palette[24][line]);
				graphics.drawLine(x, y + line, x + width, y + line);
				graphics.drawLine(x, y + height - 8 + line, x + width, y + height - 8 + line);
			}
			graphics.setColor(palette[24][0]);
			graphics.fillRect(x + 3, y + 1, 2, 6);
			graphics.fillRect(x + width - 5, y + 1, 2, 6);
			graphics.fillRect(x + 3, y + height - 7, 2, 6);
			graphics.fillRect(x + width - 5, y + height - 7, 2, 6);
			graphics.setColor(palette[24][8]);
			graphics.fillRect(x, y + 9, width, 21);
			graphics.fillRect(x, y + height - 19, width, 11);
			graphics.setColor(palette[24][9]);
			graphics.drawLine(x, y + 8, x + width - 1, y + 8);
			graphics.drawLine(x, y + 27, x + width - 1, y + 27);
			graphics.setColor(palette[24][10]);
			graphics.fillRect(x, y + 30, width, 155);
			drawIcon(graphics, 39, x - 9, y - 2);
			drawIcon(graphics, 40, x + width + 9, y - 2);
			drawIcon(graphics, 39, x - 9, y + height - 10);
			drawIcon(graphics, 40, x + width + 9, y + height - 10);
			drawIcon(graphics, 41, x - 7, y + 10);
			drawIcon(graphics, 41, x + width + 2, y + 10);
			return;
		case 25:
			graphics.setColor(0);
			graphics.drawRect(x, y + 1, width - 1, height - 2);
			graphics.setColor(13403691);
			graphics.drawRect(x, y, width - 1, height - 2);
			graphics.setColor(342418);
			graphics.drawRect(x + 1, y + 2, width - 3, 1);
			graphics.setColor(2788823);
			graphics.drawRect(x + 2, y + 3, width - 5, 0);
			return;
		default:
			System.out.println("\u6ca1\u6709\u8fd9\u4e2adrawUiBox()\uff0c\u8bf7\u68c0\u67e5!!!!!!!!!!!!!!!!" + kind);
			return;
		}
	}

	private void drawCorners(Graphics graphics, int kind, int x, int y, int width, int height) {
		switch (kind) {
		case 0:
			// Kind 0 puts the four bracket icons 12 to 15 at the corners of the given rectangle.
			drawIcon(graphics, 12, x, y);
			drawIcon(graphics, 13, x, y + height);
			drawIcon(graphics, 14, x + width, y);
			drawIcon(graphics, 15, x + width, y + height);
			return;
		case 1:
			drawIcon(graphics, 16, x, y);
			drawIcon(graphics, 17, x, y + height);
			drawIcon(graphics, 18, x + width, y);
			drawIcon(graphics, 19, x + width, y + height);
			return;
		case 2:
			drawIcon(graphics, 20, x, y);
			drawIcon(graphics, 21, x, y + height);
			drawIcon(graphics, 22, x + width, y);
			drawIcon(graphics, 23, x + width, y + height);
			break;
		default:
			break;
		}
	}

	public final void drawStats(Graphics graphics, int x, int y, int index) {
		// Draws three labelled bars, each 46 pixels long, filled by the first getStat value over
		// the second: 30 over 120 fills 1380 / 120 = 11 pixels. Both numbers are drawn with a
		// divider between them.
		graphics.setColor(16768843);
		for (byte row = 0; row < 3; row++) {
			drawGlyphs(graphics, labelGlyphs[3][row + 9], x, y + row * 13, 0);
		}
		for (int row = 0; row < 3; row++) {
			int colorA = UiConstants.colorPalette[row << 1];
			int colorB = UiConstants.colorPalette[(row << 1) + 1];
			GameState.getInstance();
			int barWidth = GameState.getStat(index, 0, row) * 46;
			GameState.getInstance();
			drawBar(graphics, x + 22 + 2, y + 8 + row * 13, colorA, colorB, barWidth / GameState.getStat(index, 1, row), 46);
			Painter.drawRegion(graphics, GameData.numberImages[2], 60, 0, 5, 7, 0, x + 20 + 2 + 23, y + row * 13);
			GameState.getInstance();
			Painter.drawNumber(graphics, GameState.getStat(index, 0, row), x + 20 + 2 + 23, y + row * 13, 2, Graphics.TOP | Graphics.RIGHT);
			GameState.getInstance();
			Painter.drawNumber(graphics, GameState.getStat(index, 1, row), x + 20 + 2 + 23 + 5, y + row * 13, 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void drawBar(Graphics graphics, int x, int y, int colorTop, int colorBottom, int length, int width) {
		// The frame is width + 2 pixels wide, and length pixels of the two-line fill are coloured
		// from x + 1.
		graphics.setColor(989475);
		graphics.drawRect(x, y, width + 1, 3);
		graphics.setColor(1517109);
		graphics.fillRect(x + 1, y + 1, width, 2);
		graphics.setColor(colorTop);
		graphics.drawLine(x + 1, y + 1, x + length, y + 1);
		graphics.setColor(colorBottom);
		graphics.drawLine(x + 1, y + 2, x + length, y + 2);
	}

	public final void drawSlotPanel(Graphics graphics, int charIndex, int selectedIndex) {
		// Shows two skill choices taken from classSkills positions 6 and 7 for the member's class.
		// The selected one's description is wrapped eight glyphs per line.
		drawUiBox(graphics, 24, 33, 58, 174, 202);
		drawFooter(graphics);
		for (byte row = 0; row < 2; row++) {
			if (row == selectedIndex) {
				drawUiBox(graphics, 17, 83, 79 + row * 34, 80, 26);
				drawCorners(graphics, 0, 82, 78 + row * 34, 82, 28);
			} else {
				drawUiBox(graphics, 18, 83, 79 + row * 34, 80, 26);
			}
			graphics.setColor(16777215);
			switch (row) {
			case 1:
				drawGlyphs(graphics, GameData.skillNames[GameData.classSkills[GameState.stats[GameState.party[charIndex]][0]][7]], 123,
						126, 2);
				break;
			default:
				drawGlyphs(graphics, GameData.skillNames[GameData.classSkills[GameState.stats[GameState.party[charIndex]][0]][6]], 123,
						92, 2);
				break;
			}
		}
		drawUiBox(graphics, 13, 60, 148, 120, 90);
		currentType = (short) (100 / UiConstants.charWidth);
		graphics.setColor(16777215);
		tempIds = GameData.skillDescriptions[GameData.classSkills[GameState.stats[GameState.party[charIndex]][0]][selectedIndex + 6]];
		for (byte index = 0; index < tempIds.length; index++) {
			drawGlyph(graphics, tempIds[index], 72 + index % 8 * 12, 154 + index / 8 * 12);
		}
	}

	// Item name in the item's own colour
	private void drawGlyphWithColor(Graphics graphics, int kind, int index, int x, int y, int align) {
		// The colour comes from SkillTable.getRarityColor, and the name glyphs are centred on x
		// and y.
		graphics.setColor(SkillTable.getRarityColor(kind, index));
		drawGlyphs(graphics, SkillTable.itemAttributes[kind][index], x, y, 2);
	}

	// Item name followed by its amount
	private void drawItemCell(Graphics graphics, int kind, int index, int value, int x, int y, int align, int color) {
		// A color of -1 means the item's own colour is used. The amount starts one glyph width
		// after the name: a three-glyph name at x 102 puts it at 150.
		if (color != -1) {
			graphics.setColor(color);
		} else {
			graphics.setColor(SkillTable.getRarityColor(kind, index));
		}
		drawGlyphs(graphics, SkillTable.itemAttributes[kind][index], x, y, 1);
		int numberX = x + SkillTable.itemAttributes[kind][index].length * 12;
		numberX += 12;
		Painter.drawDigitIcon(graphics, 3, numberX, y, 1, 10);
		Painter.drawNumber(graphics, value, numberX, y, 1, Graphics.LEFT | Graphics.VCENTER);
	}

	public static void drawLoading(Graphics graphics, int percent) {
		// Clears the screen, draws the title and the current tip, and shows percent times 10 with
		// a fixed prefix, so 7 shows as 70%.
		Painter.fillRect(graphics, 0, 0, 0, 240, 320);
		Painter.drawText(graphics, "\u65b0\u8700\u5c71\u5251\u4fa0", 120, 5, Graphics.TOP | Graphics.HCENTER, 16439945);
		graphics.setColor(16777215);
		// The tip wraps every 230 / charWidth characters, one fontHeight per line.
		byte perLine = (byte) (230 / UiConstants.charWidth);
		for (byte index = 0; index < GameScreen.tipMessages[GameScreen.tipIndex].length; index++) {
			graphics.drawChar(GameScreen.tipMessages[GameScreen.tipIndex][index],
					5 + UiConstants.charWidth * (index % perLine),
					10 + UiConstants.fontHeight + UiConstants.fontHeight * (index / perLine), Graphics.TOP | Graphics.LEFT);
		}
		Painter.drawText(graphics, "\u52a0\u8f7d\u4e2d     " + percent * 10 + "%", 235, 317 - UiConstants.fontHeight, Graphics.TOP | Graphics.RIGHT,
				3689850);
	}

	public final void loadAnimation(byte sheetIndex, byte backgroundIndex) {
		// Reads text lines in the same layout as the help file when sheetIndex is not negative; a
		// negative index gives a text-less transition that lasts 60 ticks.
		transitionActive = true;
		if (sheetIndex >= 0) {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/s/tt" + sheetIndex + ".hy"));
			try {
				animFrames = new short[stream.readShort()][];
				for (short row = 0; row < animFrames.length; row++) {
					animFrames[row] = new short[stream.readShort()];
					for (short col = 0; col < animFrames[row].length; col++) {
						animFrames[row][col] = stream.readShort();
					}
				}
				stream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			animTotal = 0;
			for (int row = 0; row < animFrames.length; row++) {
				// Four ticks per glyph: lines of 5 and 7 glyphs give 48 ticks.
				animTotal += animFrames[row].length << 2;
			}
			animFrameIndex = 0;
			animSubIndex = 0;
		} else {
			animTotal = 60;
		}
		animTick = 0;
		// A negative background index keeps whatever background is already set.
		if (backgroundIndex >= 0) {
			animBackground = ImageLoader.loadImage("/u/tt" + backgroundIndex);
		}
	}

	public final void drawAnimation(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		if (animBackground != null) {
			Painter.drawImage(graphics, animBackground, 0, 120, 0, Graphics.TOP | Graphics.HCENTER);
		}
		if (animFrames != null) {
			// lines are shown in pages of four, the last one typed out glyph by glyph
			itemCount = animFrameIndex % 4;
			pageOffset = animFrameIndex / 4 << 2;
			graphics.setColor(16777215);
			for (int row = 0; row <= itemCount; row++) {
				if (row == itemCount) {
					for (int col = 0; col <= animSubIndex; col++) {
						// Lines are centred on x 120 with 14 pixels per glyph, so a 6-glyph line
						// starts at x 78.
						drawGlyph(graphics, animFrames[pageOffset + row][col],
								120 - animFrames[pageOffset + row].length * 7 + col * 14, 124 + row * 20);
					}
				} else {
					for (int col = 0; col < animFrames[pageOffset + row].length; col++) {
						drawGlyph(graphics, animFrames[pageOffset + row][col],
								120 - animFrames[pageOffset + row].length * 7 + col * 14, 124 + row * 20);
					}
				}
			}
		}
		// Once the ticks pass the total, a prompt label is drawn at the bottom.
		if (animTick > animTotal) {
			graphics.setColor(16777215);
			MenuScreen.getInstance().drawLabel(graphics, 2, 8, 1, 307);
		}
	}

	public final void updateAnimation() {
		// A transition with text ends by itself once finished; one without text waits for key code
		// 144.
		if (animTick > animTotal) {
			if (animFrames != null) {
				stopAnimation();
				return;
			}
			if (GameCanvas.consumeKey(144)) {
				stopAnimation();
				return;
			}
		} else {
			// While key code 16 is held, the tick moves four times faster and one glyph appears
			// every call; otherwise one glyph appears every fourth tick.
			if (GameCanvas.isKeyHeld(16) && animFrames != null) {
				animTick += animSpeed << 2;
				animSubIndex++;
			} else {
				animTick += animSpeed;
				if (animTick % 4 == 0) {
					animSubIndex++;
				}
			}
			// A full line moves to the next one. At the end of each four-line page, or after the
			// last line, the thread sleeps one second to hold the page.
			if (animFrames != null && animSubIndex >= animFrames[animFrameIndex].length) {
				animSubIndex = 0;
				animFrameIndex++;
				if (animFrameIndex % 4 == 0 || animFrameIndex >= animFrames.length) {
					if (animFrameIndex >= animFrames.length) {
						stopAnimation();
					}
					try {
						Thread.sleep(1000L);
						return;
					} catch (Exception e) {
						return;
					}
				}
			}
		}
	}

	private void stopAnimation() {
		// Drops the text and background so a later loadAnimation starts fresh.
		transitionActive = false;
		animBackground = null;
		animFrames = null;
	}

	private void drawTabs(Graphics graphics, int activeTab) {
		// Draws the panel, five tabs 34 pixels apart with the active one highlighted, and the
		// footer.
		drawUiBox(graphics, 24, 33, 58, 174, 204);
		for (byte index = 0; index < 5; index++) {
			if (index == activeTab) {
				drawUiBox(graphics, 17, 37 + index * 34, 68, 30, 18);
				graphics.setColor(16777215);
			} else {
				drawUiBox(graphics, 18, 37 + index * 34, 68, 30, 18);
				graphics.setColor(14406338);
			}
			drawLabel(graphics, 0, index, 40 + index * 34, 71);
		}
		drawFooter(graphics);
	}
}
