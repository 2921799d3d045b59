/*
 * Runs the game's top-level loop as one shared instance: update advances the active mode and draw
 * paints it, while setMode does per-mode setup before switching. Mode 0 loads the game across
 * eleven successive update calls, one subState step per call, then switches to mode 6 and runs the
 * event script. The overworld modes draw on-screen sprites, sorted by depth, over the tile map,
 * using the camera that clampCamera keeps around the current actor. Menu, battle and shop modes
 * delegate to their own screens and repaint the world underneath only after markDirty, and the
 * dialog box is drawn last in every mode.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Top-level game scene: loading, overworld exploration, menu, battle,
 * event scripts and the shop.
 * Implements Scene.
 *
 * Modes:
 *   0 = loading (initialises data step by step)
 *   1 = overworld exploration
 *   2 = in-game menu
 *   3 = battle (delegates to BattleScene)
 *   6 = event script running over the overworld
 *   7 = shop (delegates to SmsShop)
 */
public final class GameScreen implements Scene {
    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static GameScreen getInstance() {
        if (instance == null) {
            instance = new GameScreen();
        }
        return instance;
    }

    /**
     * Text lines indexed by tipIndex. setMode picks tipIndex from a range built from this array's
     * length, so adding entries needs no other change.
     */
    public static final char[][] tipMessages = {
            "\u6218\u6597\u4e2d\u4e5f\u53ef\u8d2d\u4e70\u836f\u54c1\uff08\u4e0d\u6d88\u8017\u56de\u5408\uff09".toCharArray(),
            "\u5728\u7cfb\u7edf\u9009\u9879\u4e2d\u7684\u201c\u8f85\u52a9\u201d\u53ef\u4ee5\u4e00\u952e\u6062\u590d\u5168\u5458\u5c5e\u6027".toCharArray(),
            "\u7ea2\u5b9d\u7bb1\u4e2d\u7684\u7269\u54c1\u90fd\u662f\u96be\u5f97\u4e00\u89c1\u7684\u6781\u54c1\uff01".toCharArray(),
            "\u4f7f\u7528\u98de\u884c\u5668\u53ef\u907f\u5f00\u5730\u56fe\u4e2d\u7684\u654c\u4eba".toCharArray(),
            "\u5730\u56fe\u4e2d\u6709\u8bb8\u591a\u9690\u85cf\u7684\u60ca\u559c".toCharArray(),
            "\u5173\u95ed\u97f3\u4e50\u53ef\u4ee5\u4f7f\u6e38\u620f\u66f4\u52a0\u6d41\u7545".toCharArray(),
            "\u201c\u6c14\u201d\u79ef\u6ee1\u540e\u53ef\u65bd\u653e\u795e\u6280\u7edd\u6280".toCharArray(),
            "\u591a\u500d\u7ecf\u9a8c\u53ef\u52a0\u5feb\u5347\u7ea7\u901f\u5ea6".toCharArray(),
            "\u591a\u548c\u5546\u4eba\u963f\u51e1\u7b54\u5bf9\u8bdd\u53ef\u4e86\u89e3\u4e00\u4e9b\u5c0f\u79d8\u5bc6".toCharArray(),
            "\u5c0f\u602a\u6709\u4e00\u5b9a\u51e0\u7387\u6389\u843d\u7eff\u8272\u7cbe\u54c1\u88c5\u5907".toCharArray()
    };
    /**
     * Top-left corner of the 240x320 view in map pixels. update and clampCamera move it, and
     * drawWorld scrolls the tile map to it.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Read in loading step 6: when set, the party takes off once the stage is ready, and the flag
     * is then cleared.
     */
    public static boolean takeOffPending = false;
    public static byte tipIndex;
    private static GameScreen instance;

    /**
     * Cached GameData singleton through which drawWorld and update reach the sprite list.
     */
    private GameData world;
    /**
     * Active mode (see the class comment). Only setMode writes it, and setMode also clears the
     * pressed keys.
     */
    private byte mode = 0;
    /**
     * Loading step for mode 0. Each update call runs one step and increments it, and step 10
     * resets it to 0.
     */
    private byte subState;
    /**
     * Loaded once in loading step 8 and kept across reloads. It is drawn and ticked only in mode
     * 1.
     */
    private FixedSprite menu;
    /**
     * Set by markDirty. Modes 2 and 7 and the paused overworld repaint the world under their
     * overlay once, then clear this flag.
     */
    private boolean dirty = false;
    /**
     * Loaded on the first frame with worldMapShown set, and dropped again by release.
     */
    private Image worldMapImage;
    private Image worldMapMarker;

    /**
     * Scratch list of spriteList indexes, allocated in loading step 4. After drawWorld, only the
     * first visibleCount entries are meaningful.
     */
    public short[] visibleIndexes;
    public short visibleCount = 0;
    public boolean titleShown = false;
    public boolean dialogShown = false;
    public boolean paused = false;
    public boolean worldMapShown = false;
    public boolean pendingExit = false;
    /**
     * Colour drawWorld fills behind the tile map. Loading step 2 resets it to 0.
     */
    public int backColor = 0;
    /**
     * Full-screen colour painted over the overworld while flash is set.
     */
    public int overlayColor = 0;
    public boolean flash = false;
    /** When true, the camera is not clamped to the map bounds. */
    public boolean lockCamera = false;

    private GameScreen() {
        world = GameData.getInstance();
    }

    public final void onResume() {
    }

    /**
     * Restarts the step-by-step loading sequence from step 0.
     */
    public final void init() {
        setMode(0);
    }

    // drawWorld()
    private void drawWorld(Graphics g) {
        // Collect on-screen sprites

        visibleCount = 0;
        // Precondition: visibleIndexes must already be allocated (loading step 4) with the same
        // length as spriteList.
        for (short i = 0; i < visibleIndexes.length; i++) {
            if (GameData.getInstance().spriteList[i].isOnScreen()) {
                visibleIndexes[visibleCount] = i;
                visibleCount++;
            }
        }

        // Sort by depth
        for (short i = 0; i < visibleCount - 1; i++) {
            // Selection sort, ascending by posY + (state << 16). The shifted state outweighs any y
            // below 65536, so sprites are grouped by state first and then by y. For example, state
            // 0 at y 300 gives key 300, while state 1 at y 10 gives 65546 and is therefore drawn
            // later, on top.
            short best = i;
            for (short j = (short) (i + 1); j < visibleCount; j++) {
                if (world.spriteList[visibleIndexes[j]].posY + (world.spriteList[visibleIndexes[j]].state << 16) < world.spriteList[visibleIndexes[best]].posY + (world.spriteList[visibleIndexes[best]].state << 16)) {
                    best = j;
                }
            }
            // Swaps only when a smaller key was found later in the list.
            if (best != i) {
                short temp = visibleIndexes[i];
                visibleIndexes[i] = visibleIndexes[best];
                visibleIndexes[best] = temp;
            }
        }

        // Init visible sprites
        for (int i = 0; i < visibleCount; i++) {
            // Calls init on visible sprites only. For Monster this ticks the animation, so sprites
            // off screen do not advance their frames.
            world.spriteList[visibleIndexes[i]].init();
        }

        // When mapId is 0 no tile map is painted, and sprites are drawn directly over the
        // backColor fill.
        Painter.fillRect(g, backColor, 0, 0, 240, 320);
        if (TileMap2.getInstance().mapId != 0) {
            TileMap2.getInstance().scrollTo(cameraX, cameraY);
            TileMap2.getInstance().paint(g, 0, 0);
        }

        // Draw visible sprites in depth order
        for (int i = 0; i < visibleCount; i++) {
            // Draws in sorted order, so sprites later in the list paint over earlier ones.
            world.spriteList[visibleIndexes[i]].draw(g);
        }
    }

    /**
     * Requests a one-time repaint of the world under the next overlay frame.
     */
    public final void markDirty() {

        dirty = true;
    }

    public final void draw(Graphics g) {
        switch (this.mode) {
            case 0:
                // Initialisation: draw loading screen
                MenuScreen.getInstance();
                MenuScreen.drawLoading(g, subState);
                break;
            // Mode 6 falls through into mode 1 so both share the overworld drawing. Only the mode
            // checks further down tell them apart.
            case 6:
                // Event mode shares the overworld drawing
            case 1:
                // Overworld: draw world and battle HUD
                if (worldMapShown) {
                    if (worldMapImage == null) {
                        worldMapImage = ImageLoader.loadImage("/u/wm");
                        worldMapMarker = ImageLoader.loadImage("/u/wma");
                    }
                    Painter.fillRect(g, 0, 0, 0, 240, 320);
                    // The map image is centred on the screen centre (120, 160).
                    Painter.drawImage(g, worldMapImage, 0, 120, 160, Graphics.HCENTER | Graphics.VCENTER);

                    // The marker sits at the screen centre, offset by columns 5 and 6 of the
                    // current scene's table row. Its y is reduced by (frameCounter >> 4) << 1,
                    // which is 2 pixels per 16 frames; for example, frameCounter 40 gives 2 << 1 =
                    // 4 pixels.
                    Painter.drawImage(g, worldMapMarker, 0, 120 + GameData.sceneTable[EventScript.sceneIndex][5], 160 + GameData.sceneTable[EventScript.sceneIndex][6] - ((GameCanvas.frameCounter >> 4 << 1)), Graphics.HCENTER | Graphics.BOTTOM);
                    // Skips the rest of the overworld drawing, but the dialog overlay after the
                    // switch still runs.
                    break;
                }
                // While a transition plays, it replaces the world drawing for that frame.
                if (MenuScreen.getInstance().transitionActive) {
                    // Transition animation in progress
                    MenuScreen.getInstance().drawAnimation(g);
                    break;
                }
                // Unpaused: the whole world is repainted every frame, so dirty is not consulted
                // here.
                if (!paused) {
                    Painter.fillRect(g, 0, 0, 0, 240, 320);
                    drawWorld(g);
                    // The flyer is drawn after the world so it appears above every sprite.
                    if (GameState.flying) {
                        GameData.flyer.draw(g);
                        GameData.flyer.tick();

                    }
                    // Draw and tick this sprite only in mode 1, so it is hidden while an event
                    // script runs in mode 6.
                    if (mode == 1) {
                        menu.drawWorld(g);
                        menu.tick();


                    }
                    if (titleShown) {
                        DialogBox.getInstance().renderTitle(g);
                    }

                    if (flash) {
                        Painter.fillRect(g, overlayColor, 0, 0, 240, 320);
                    }
                } else {

                    // Paused: the world is repainted only when dirty, and the trade screen is
                    // drawn over it.
                    if (dirty) {
                        drawWorld(g);
                        dirty = false;
                    }
                    MenuScreen.getInstance().drawTradeScreen(g);
                }
                // Speech bubbles appear only in event mode, above the world whether or not it is
                // paused.
                if (mode == 6) {
                    EventScript.getInstance().paintBubbles(g);

                }
                break;
            case 2:
                // Menu: draw menu over the world
                if (dirty) {
                    drawWorld(g);
                    dirty = false;
                }
                MenuScreen.getInstance().render(g);
                break;
            case 3:
                // Battle: delegate to BattleScene
                BattleScene.getInstance().draw(g);
                break;
            case 7:
                // Shop: draw shop over the world
                if (dirty) {
                    drawWorld(g);
                    dirty = false;
                }
                SmsShop.getInstance().render(g);
                break;
        }
        // Overlay: dialog box
        if (dialogShown) {
            DialogBox.getInstance().render(g);
        }
    }

    /**
     * Frees the world-map images. The next frame with worldMapShown set loads them again.
     */
    public final void release() {

        worldMapImage = null;
        worldMapMarker = null;
    }

    public final void update() {
        int i;
        switch (this.mode) {
            // Running one step per call spreads loading across frames, while draw passes subState
            // to the loading screen.
            case 0:  // Initialisation: load data and stage step by step
                switch (subState) {
                    case 0:
                        // Hides the canvas and stops the music for the duration of loading.
                        GameCanvas.getInstance().setHidden(true);
                        MusicPlayer.stopMusicIfOn();
                        GameData.getInstance();
                        GameData.loadData();
                        GameData.getInstance().resetLevel();
                        // Clears keys pressed before loading so they are not read later.
                        GameCanvas.pressedKeys = 0;
                        break;
                    case 1:
                        GameCanvas.getInstance().init();
                    
                        break;
                    case 2:
                        GameData.getInstance();
                        GameData.loadStage(GameData.getInstance().currentStage);
                        backColor = 0;
                        break;
                    case 3:
                        GameData.getInstance().runStage(GameData.getInstance().currentStage);
                        break;
                    case 4:
                        GameData.getInstance();
                        GameData.prepareStage(GameData.getInstance().currentStage);
                        // Sizes the scratch index list to the sprite count; drawWorld depends on
                        // this.
                        visibleIndexes = new short[world.spriteList.length];
                        
                        break;
                    case 5:
                        // When a tile map exists, the current actor is placed at the stored player
                        // position and direction, and the camera is positioned around it.
                        world.updateWorld();
                        if (TileMap2.getInstance().mapId != 0) {
                            GameState.actors[GameState.currentIndex].setPosition(world.playerX, world.playerY);
                            GameState.actors[GameState.currentIndex].setDirection(world.playerDir);
                            clampCamera(world.playerX, world.playerY);
                        }
                        break;
                    case 6:
                        EventScript.getInstance().seekEndMarker();
                        if (TileMap2.getInstance().mapId != 0) {
                            // Makes every party member visible and recomputes their stats.
                            for (byte partyIndex = 0; partyIndex < GameState.party.length; partyIndex++) {
                                GameState.actors[GameState.party[partyIndex]].setVisible(true);
                                GameState.getInstance().computeStats(GameState.party[partyIndex]);
                            }
                            // Chooses exactly one of three paths: take off if requested, land if
                            // already flying, otherwise reset the followers.
                            if (takeOffPending) {
                                GameState.getInstance();
                                GameState.takeOff();
                                takeOffPending = false;
                            } else {
                                if (GameState.flying) {
                                    GameState.getInstance().land();
                                } else {
                                    GameState.getInstance().resetFollowers();
                                }
                            }
                        }
                        break;
                    case 7:
                        // Without a tile map the camera is zeroed; otherwise the tile buffer is
                        // cleared and rebuilt at the current camera.
                        if (TileMap2.getInstance().mapId == 0) {
                            cameraX = 0;
                            cameraY = 0;
                        } else {
                            TileMap2.getInstance().clearBuffer();
                            TileMap2.getInstance().redrawAt(cameraX, cameraY);
                        }
                        break;
                    case 8:
                        // Loaded only on the first pass through loading, then reused.
                        if (menu == null) {
                            menu = FixedSprite.load("mon");
                            menu.setPosition(228, 317);
                        }
                        break;
                    case 9:
                        GameCanvas.getInstance().init();
                       
                        break;
                    case 10:
                        // Final step: shows the canvas, plays track 1, shows the stage name as a
                        // title when a map exists, enters event mode and runs the script at once.
                        // The early return skips the increment at the end, so subState stays 0.
                        GameCanvas.getInstance().setHidden(false);
                        MusicPlayer.setTrack((byte) 1);
                        subState = 0;

                        if (TileMap2.getInstance().mapId != 0) {
                            DialogBox.getInstance().showTitle(new StringBuffer().append(GameData.stageName).append("").toString(), 40);
    
                        }

                       setMode(6);
                        EventScript.getInstance().run();
                        subState = 0;
                        return;

                    default:
                        break;
                }
                // Moves on to the next loading step for the following update call.
                subState++;
                return;
            case 1:  // Overworld: update sprites, the field and the camera
                // Updates every sprite, not only the ones visible on screen.
                for (i = 0; i < world.spriteList.length; i++) {
                    world.spriteList[i].update();
                }
                GameState.getInstance().updateField();
                // The camera follows the current actor after the field has updated.
                clampCamera(GameState.actors[GameState.currentIndex].posX, GameState.actors[GameState.currentIndex].posY);
                return;
            case 2:  // Menu: update menu screen
                MenuScreen.getInstance().handleInput();
                return;
            case 3:  // Battle: update battle scene
                BattleScene.getInstance().update();
                return;
            case 6:
                // Event scripting: handle event subtitles and callouts
                EventScript.getInstance().run();
                // While a confirmation is pending, dialog advance and bubble selection wait.
                if (MenuScreen.getInstance().confirmPending) {
                    return;
                }
                if (dialogShown) {
                    DialogBox.getInstance().advance();
                }
                EventScript.getInstance().selectBubble();
                return;
            case 4:
                // Mode 4 has no update logic.
                return;


            case 7:
                switch (SmsShop.getInstance().mode) {
                    case 0:
                        SmsShop.getInstance().handleInput();
                        return;
                    case 2:
                        // When the shop reports it is finished (returns false), control returns to
                        // the overworld.
                        if (!SmsShop.getInstance().handleInput()) {
                            setMode(1);
                            SmsShop.getInstance();
                            // When the current item is 3, sendCounts[3] is at least 0 and the
                            // touched enemy has mirror set, a fixed message is shown with the item
                            // attribute and rarity colour for that enemy's itemType and level.
                            if (SmsShop.currentItem() == 3 && SmsShop.sendCounts[3] >= 0 && ((Enemy) GameState.actors[GameState.currentIndex].touchedObject).mirror) {
                                Enemy e = (Enemy) GameState.actors[GameState.currentIndex].touchedObject;
                                DialogBox.getInstance().setIndexedText("\u771f\u53ef\u60dc\uff0c\u672a\u80fd\u83b7\u5f97".toCharArray(), SkillTable.itemAttributes[e.itemType][e.level], SkillTable.getRarityColor(e.itemType, e.level));
                            }
                            return;
                        }
                        return;
                    default:
                        return;
                }


        }
    }

    // Camera

    public final void clampCamera(int targetX, int targetY) {
        // Scroll if target is near screen edge
        if (targetX - cameraX < 70) {
            // Horizontal dead zone: the target is kept at least 70 px from each side. For example,
            // with cameraX 100 and target 150, the gap is 50 < 70, so cameraX becomes 80 and the
            // target sits exactly 70 px from the left edge.
            cameraX = targetX - 70;
        } else if (targetX - cameraX > 240 - 70) {
            cameraX = targetX + 70 - 240;
        }
        // Vertical margins differ: 90 px at the top and 70 at the bottom (the upper bound is 320 -
        // 70 = 250). For example, target 400 with cameraY 100 gives 300 > 250, so cameraY becomes
        // 150.
        if (targetY - cameraY < 90) {
            cameraY = targetY - 90;
        } else if (targetY - cameraY > 320 - 70) {
            cameraY = targetY + 70 - 320;
        }

        // Clamp to map bounds unless the camera is locked (lockCamera=true).
        if (lockCamera) {
            // A locked camera skips clamping, so it may go negative or past the map's edges.
            return;
        }
        int viewCamX = cameraX;
        if (viewCamX < 0) viewCamX = 0;
        // The upper limit is pixelWidth - 240, floored at 0. For example, a 200-pixel-wide map
        // gives -40, so cameraX ends at 0.
        if (viewCamX > TileMap2.getInstance().pixelWidth - 240) {
            viewCamX = TileMap2.getInstance().pixelWidth - 240 > 0 ? TileMap2.getInstance().pixelWidth - 240 : 0;
        }
        cameraX = viewCamX;

        int viewCamY = cameraY;
        if (viewCamY < 0) viewCamY = 0;
        // Same rule vertically: the limit is pixelHeight - 320, never below 0.
        if (viewCamY > TileMap2.getInstance().pixelHeight - 320) {
            viewCamY = TileMap2.getInstance().pixelHeight - 320 > 0 ? TileMap2.getInstance().pixelHeight - 320 : 0;
        }
        cameraY = viewCamY;
    }

    /**
     * Runs the setup for the new mode, then clears the keys and stores the mode. Mode 0 restarts
     * loading, modes 1 and 6 set up the tile map if it has no tileset yet, mode 2 resets the menu
     * and mode 3 resets the battle state.
     */
    public final void setMode(int mode) {
        switch (mode) {
            case 0:
                subState = 0;
                tipIndex = (byte) ImageLoader.randomInRange(0, tipMessages.length - 1);
                break;
            case 1:
            case 6:
                if (TileMap2.getInstance().tilesetA == null) {
                    TileMap2.getInstance().setup();
                }
                break;
            case 2:
                MenuScreen.getInstance().resetMenu();
                break;
            case 3:
                BattleScene.getInstance().state = 0;
                MenuScreen.getInstance().needRedraw = true;
                tipIndex = (byte) ImageLoader.randomInRange(0, tipMessages.length - 1);
                break;
            default:
                break;
        }

        // Clears the keys so a press from before the switch is not read by the new mode.
        GameCanvas.pressedKeys = 0;
        this.mode = (byte) mode;
    }

    /**
     * Clears the battle's script, boss and step state, then enters battle mode. Monster calls this
     * on contact when it has no encounter event.
     */
    public final void startGame() {
        BattleScene.getInstance().hasBattleScript = false;
        BattleScene.getInstance().bossBattle = false;
        BattleScene.getInstance().state = 0;
        BattleScene.getInstance().step = 0;
        setMode(3);
    }
}
