/*
 * Runs scripted game events. loadScript reads a string table and a list of byte-array
 * instructions. On each call, run() executes instructions through execute() until one suspends or
 * stops the script, then step() moves the suspended instruction forward one frame until it calls
 * advance(). All instructions share the ten-slot register array, the program counter and the
 * running and suspended flags. A parallel block copies the registers of each suspending
 * instruction into slots, and run() swaps those slots in and steps them while replaying is set,
 * which turns advance, stop and suspend into no-ops. Several public methods let outside code
 * redirect the script: they search the program for marker instructions whose flag conditions hold
 * and move pc there.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Bytecode interpreter for the game's narrative event system.
 * Scripts are stored as byte arrays (one array per instruction) with text strings
 * loaded from separate 's/d*.hy' files. The interpreter runs opcodes sequentially
 * via run() -> execute(), with suspension points (suspend/advance) used for
 * animations, waiting, and user input. A parallel block (opcodes 51/52) starts
 * several suspending instructions at once and steps them together every frame.
 */
public final class EventScript
{
    /** Opcode-string text table: strings indexed by opcode param. */
    private String[]     texts;
    /** Saved register sets of the instructions started in a parallel block: 20 slots of 10 registers. */
    private int[][]      slotData;
    /** Corresponding opcode IDs for saved parallel slots. */
    private byte[]       slotIds;
    /** Number of used parallel slots. */
    private int          slotCount;
    /** Bytecode program: array of instructions, each an array of bytes (opcode + params). */
    private byte[][]     program;
    /**
     * Created lazily by getInstance; every caller shares this one interpreter state.
     */
    private static EventScript      instance;
    /** Interpreter virtual registers used by opcode implementations. */
    private int[]                   registers = new int[10];
    /** Current bytecode program counter. */
    private int          pc;
    /** True when opcode execution is suspended waiting for an event/animation. */
    private boolean                 suspended = false;
    /** True while the instructions of a parallel block are being stepped. */
    private boolean                 inParallel = false;
    /** True when execute() should continue running in a loop. */
    private boolean                 running = true;
    /** True while the parallel slots are stepped — blocks advance/stop/suspend. */
    private boolean                 replaying = false;
    /** Parallel block kind (0 = wait until all slots finish, 1 = keep running the script). */
    private byte         parallelKind = 0;
    /** Reference to GameData instance for sprite/scene access. */
    private GameData stage = GameData.getInstance();
    /**
     * Whether each of the two option labels is shown: index 0 is the left slot and 1 the right.
     * Opcode 93 sets an entry and opcode 95 clears it.
     */
    private boolean[]    bubbleVisible = new boolean[2];
    /**
     * Label text per option slot, taken from texts by opcode 93.
     */
    private String[]     bubbleText = new String[2];
    /**
     * Label id per option slot; selectBubble jumps to the opcode 70 entry whose first parameter
     * equals it.
     */
    private byte[]       bubbleTarget = new byte[2];
    /**
     * Queue of lines built by collectReward and shown one per dialog by step() for opcode 19. Each
     * row is {kind, hero, value}: kind 0 is experience, 1 a new level and 2 a learned skill. The
     * queue is set to null once every row has been shown.
     */
    private int[][]      pendingRewards;
    /**
     * Row of GameData.sceneTable selected on the world map. Opcode 48 sets it to the current
     * stage's row, and the direction keys in step() move it.
     */
    public  static byte  sceneIndex;

    /**
     * Private, so the only instance comes from getInstance.
     */
    private EventScript()
    {
    }

    /**
     * Not synchronized; the first call creates the instance.
     */
    public static EventScript getInstance()
    {
        if (instance == null)
        {
            instance = new EventScript();
        }
        return instance;
    }

    /**
     * Drops the string table and program only; registers, pc and the parallel slots keep their
     * values, so a script has to be loaded again before run() is called.
     */
    public final void reset()
    {
        this.texts = null;
        this.program = null;
    }

    /**
     * Moves to the next instruction and marks the interpreter runnable, so the while loop in run()
     * executes that instruction in the same frame. Each call also sets GameScreen mode 6.
     */
    public final void advance()
    {
        // While parallel slots are stepped, pc points at the main instruction, so advancing here
        // would move it; a slot ends instead when its own registers[0] counter reaches zero.
        if (this.replaying) return;
        GameScreen.getInstance().setMode(6);
        this.suspended = false;
        this.running = true;
        ++this.pc;
    }

    /**
     * Halts the execute loop without marking a suspended instruction, so step() does nothing until
     * advance or one of the jump methods resumes the script.
     */
    public final void stop()
    {
        if (this.replaying) return;
        this.running = false;
        this.suspended = false;
    }

    /**
     * Pauses the execute loop with the current instruction marked as suspended, so each later
     * run() hands it to step(). The opcodes that wait for frames, dialogs, wipes or menus call
     * this.
     */
    private void suspend()
    {
        if (this.replaying) return;
        this.suspended = true;
        this.running = false;
    }

    /**
     * Executes instructions until one suspends or stops the script, then steps the parallel slots
     * if a block is active, and finally steps the suspended main instruction.
     */
    public final void run()
    {
        // Each execute either advances, which keeps the loop going with the next instruction, or
        // clears running through suspend, stop or opcode 52 of kind 0.
        while (this.running)
        {
            this.execute();
        }
        if (this.inParallel)
        {
            // With replaying set, advance, stop and suspend return at once, so slot instructions
            // cannot disturb pc or the main flags while they run.
            this.replaying = true;
            boolean empty = true;
            boolean savedSuspended = this.suspended;
            // step() dispatches on program[pc][0], so the opcode byte at pc is overwritten with
            // each slot's opcode and restored afterwards. The registers reference is swapped the
            // same way, so a slot's step writes straight into its own slotData row.
            byte savedOpcode = this.program[this.pc][0];
            int[] savedRegisters = this.registers;
            int slot = 0;
            while (slot < this.slotCount)
            {
                // A slot is live while its registers[0] counter is positive. step() counts it
                // down, and because advance is blocked the slot simply drops out of the scan once
                // the counter reaches zero.
                if (this.slotData[slot][0] > 0)
                {
                    empty = false;
                    this.program[this.pc][0] = this.slotIds[slot];
                    this.registers = this.slotData[slot];
                    // step() returns at once unless suspended is set.
                    this.suspended = true;
                    this.step();
                }
                ++slot;
            }
            this.program[this.pc][0] = savedOpcode;
            this.registers = savedRegisters;
            // Replay leaves suspended false; for kind 1 the saved value is put back below.
            this.suspended = false;
            this.replaying = false;
            // empty means no slot still had a positive counter, so the block is over and the slot
            // arrays are released. For kind 0, which stopped the execute loop at opcode 52,
            // running is set so the next run() continues after the block.
            if (empty)
            {
                this.slotData = null;
                this.slotIds = null;
                this.inParallel = false;
                switch (this.parallelKind)
                {
                    case 0:
                    {
                        this.running = true;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
            // Kind 1 keeps the script running beside the slots, so the main instruction's
            // suspended state, saved before the replay, is restored for the step() call below.
            if (this.parallelKind == 1)
            {
                this.suspended = savedSuspended;
            }
        }
        // Steps the main suspended instruction. During a kind 0 block suspended was cleared above,
        // so this call does nothing.
        this.step();
    }

    /**
     * Advances the suspended instruction by one frame.
     */
    private void step()
    {
        if (!this.suspended) return;
        switch (this.program[this.pc][0])
        {
            // Camera pan set up by setCamera: registers hold {frames left, target x, target y},
            // and registers 3 and 4 receive the step. Each frame moves by the remaining distance
            // divided by the frames left, so the last frame (divisor 1) closes the gap. For
            // example, from x 0 to 100 over 4 frames: 100/4 = 25, 75/3 = 25, 50/2 = 25, 25/1 = 25.
            case 1:
            case 41:
            {
                this.registers[3] = (this.registers[1] - GameScreen.cameraX) / this.registers[0];
                this.registers[4] = (this.registers[2] - GameScreen.cameraY) / this.registers[0];
                GameScreen.cameraX += this.registers[3];
                GameScreen.cameraY += this.registers[4];
                // Clamped to 0..pixelWidth-240 and 0..pixelHeight-320, with the upper bound
                // becoming 0 on a smaller map. The clamp changes cameraX itself, so later frames
                // measure the remaining distance from the clamped value.
                GameScreen.cameraX = GameScreen.cameraX < 0 ? 0 : GameScreen.cameraX;
                GameScreen.cameraX = GameScreen.cameraX > TileMap2.getInstance().pixelWidth - 240 ? (TileMap2.getInstance().pixelWidth - 240 > 0 ? TileMap2.getInstance().pixelWidth - 240 : 0) : GameScreen.cameraX;
                GameScreen.cameraY = GameScreen.cameraY < 0 ? 0 : GameScreen.cameraY;
                GameScreen.cameraY = GameScreen.cameraY > TileMap2.getInstance().pixelHeight - 320 ? (TileMap2.getInstance().pixelHeight - 320 > 0 ? TileMap2.getInstance().pixelHeight - 320 : 0) : GameScreen.cameraY;
                --this.registers[0];
                // The pan ends when the counter reaches zero.
                if (this.registers[0] > 0) break;
                this.advance();
                break;
            }
            // Speech from opcode 2: waits while the dialog box is shown, then clears pendingExit
            // and continues.
            case 2:
            {
                if (!GameScreen.getInstance().dialogShown)
                {
                    GameScreen.getInstance().pendingExit = false;
                    this.advance();
                    break;
                }
                return;
            }
            // Item or gold notice from opcode 5: continues once the dialog is closed.
            case 5:
            {
                if (!GameScreen.getInstance().dialogShown)
                {
                    this.advance();
                    break;
                }
                return;
            }
            // Actor walk from moveActor (opcodes 10, 80, 89): registers are {frames left, sprite
            // index, target x, target y, direction, camera mode, step x, step y}. As with the
            // camera pan, each frame moves by the remaining distance over the frames left. For
            // example, from posX 40 to 100 over 3 frames: 60/3 = 20, 40/2 = 20, 20/1 = 20.
            case 10:
            case 80:
            case 89:
            {
                this.registers[6] = -(this.stage.spriteList[this.registers[1]].posX - this.registers[2]) / this.registers[0];
                this.registers[7] = -(this.stage.spriteList[this.registers[1]].posY - this.registers[3]) / this.registers[0];
                this.stage.spriteList[this.registers[1]].move(this.registers[6], this.registers[7]);
                // Camera mode 0 keeps the camera on the moving sprite each frame.
                if (this.registers[5] == 0)
                {
                    GameScreen.getInstance().clampCamera(this.stage.spriteList[this.registers[1]].posX, this.stage.spriteList[this.registers[1]].posY);
                }
                --this.registers[0];
                if (this.registers[0] <= 0)
                {
                    // A direction of -1 means moveActor did not turn the sprite; otherwise
                    // resetDirection(4) is called when the walk ends.
                    if (this.registers[4] != -1)
                    {
                        this.stage.spriteList[this.registers[1]].resetDirection(4);
                    }
                    this.advance();
                    break;
                }
                break;
            }
            // Emote wait set up by playEmote: counts registers[0] down to zero, then continues.
            case 13:
            {
                --this.registers[0];
                if (this.registers[0] > 0) break;
                this.advance();
                break;
            }
            // Reward queue from collectReward: registers[0] is the next row and registers[1] the
            // row count. One row is put into the dialog box in each frame where no dialog is
            // shown, so each line waits until the previous one is closed.
            case 19:
            {
                if (GameScreen.getInstance().dialogShown)
                    return;
                // All rows have been shown, so the queue is dropped and the script continues.
                if (this.registers[0] >= this.registers[1])
                {
                    this.pendingRewards = null;
                    this.advance();
                    break;
                }
                switch (this.pendingRewards[this.registers[0]][0])
                {
                    case 0:
                    {
                        // Kind 0 shows the hero's name and the experience change; a negative value
                        // uses the loss text and shows its absolute amount.
                        DialogBox.getInstance().setTwoLineText(GameData.heroNames[this.pendingRewards[this.registers[0]][1]].toCharArray(), this.pendingRewards[this.registers[0]][2] < 0 ? new StringBuffer().append("失去经验:").append(-this.pendingRewards[this.registers[0]][2]).toString().toCharArray() : new StringBuffer().append("获得经验:").append(this.pendingRewards[this.registers[0]][2]).toString().toCharArray());
                        break;
                    }
                    case 1:
                    {
                        DialogBox.getInstance().setTwoLineText(GameData.heroNames[this.pendingRewards[this.registers[0]][1]].toCharArray(), new StringBuffer().append("升级到:").append(this.pendingRewards[this.registers[0]][2]).append("级！").toString().toCharArray());
                        break;
                    }
                    case 2:
                    {
                        // Kind 2 holds an index into the hero's class skill list, looked up here
                        // to get the skill name.
                        DialogBox.getInstance().setIndexedText(new StringBuffer().append(GameData.heroNames[this.pendingRewards[this.registers[0]][1]]).append(" 习得新技能：").toString().toCharArray(), GameData.skillNames[GameData.classSkills[GameData.statTable[this.pendingRewards[this.registers[0]][1]][0]][this.pendingRewards[this.registers[0]][2]]], 14973183);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                ++this.registers[0];
                break;
            }
            // Stage change started by checkConditions: once the wipe has ended, the screen mode is
            // set to 0, pc is left at 0 and the script stops.
            case 30:
            {
                if (!GameCanvas.getInstance().wiping)
                {
                    GameScreen.getInstance().setMode(0);
                    this.pc = 0;
                    this.stop();
                    break;
                }
                return;
            }
            // Camera scroll from opcode 31: adds the fixed per-frame deltas in registers 1 and 2
            // for registers[0] frames, clamped like the pan.
            case 31:
            {
                GameScreen.cameraX += this.registers[1];
                GameScreen.cameraY += this.registers[2];
                GameScreen.cameraX = GameScreen.cameraX < 0 ? 0 : GameScreen.cameraX;
                GameScreen.cameraX = GameScreen.cameraX > TileMap2.getInstance().pixelWidth - 240 ? (TileMap2.getInstance().pixelWidth - 240 > 0 ? TileMap2.getInstance().pixelWidth - 240 : 0) : GameScreen.cameraX;
                GameScreen.cameraY = GameScreen.cameraY < 0 ? 0 : GameScreen.cameraY;
                GameScreen.cameraY = GameScreen.cameraY > TileMap2.getInstance().pixelHeight - 320 ? (TileMap2.getInstance().pixelHeight - 320 > 0 ? TileMap2.getInstance().pixelHeight - 320 : 0) : GameScreen.cameraY;
                --this.registers[0];
                if (this.registers[0] > 0) break;
                this.advance();
                break;
            }
            // Actor slide from opcode 32: calls move with the same deltas (registers 2 and 3)
            // every frame rather than heading for a target. For example, deltaX 2 with duration 30
            // makes thirty move(2, ...) calls.
            case 32:
            {
                this.stage.spriteList[this.registers[1]].move(this.registers[2], this.registers[3]);
                if (this.registers[5] == 0)
                {
                    GameScreen.getInstance().clampCamera(this.stage.spriteList[this.registers[1]].posX, this.stage.spriteList[this.registers[1]].posY);
                }
                --this.registers[0];
                if (this.registers[0] <= 0)
                {
                    if (this.registers[4] != -1)
                    {
                        this.stage.spriteList[this.registers[1]].resetDirection(4);
                    }
                    this.advance();
                    break;
                }
                break;
            }
            // Plain wipe from opcode 33: continues once GameCanvas reports the wipe has finished.
            case 33:
            {
                if (!GameCanvas.getInstance().wiping)
                {
                    this.advance();
                    break;
                }
                return;
            }
            // Timed wait from opcode 39: counts registers[0] frames down.
            case 39:
            {
                --this.registers[0];
                if (this.registers[0] > 0) break;
                this.advance();
                break;
            }
            // Shop from opcode 43: while the game screen is paused the trade screen is updated
            // each frame; once it is unpaused the script continues.
            case 43:
            {
                if (!GameScreen.getInstance().paused)
                {
                    this.advance();
                    break;
                }
                MenuScreen.getInstance().updateTradeScreen();
                break;
            }
            // World map from opcode 48. Once worldMapShown has been cleared, this case waits for
            // the wipe and then resets to mode 0 and pc 0, as opcode 30 does. While a dialog is
            // shown, input is ignored. Otherwise key presses move or confirm the selection.
            case 48:
            {
                if (!GameScreen.getInstance().worldMapShown)
                {
                    if (GameCanvas.getInstance().wiping) break;
                    GameScreen.getInstance().setMode(0);
                    this.pc = 0;
                    this.stop();
                    break;
                }
                if (GameScreen.getInstance().dialogShown) break;
                // Columns 1 to 4 of a sceneTable row hold the neighbouring row reached with key
                // masks 8, 4, 2 and 1, where -1 means there is none; a move ends the frame, so at
                // most one move happens per frame.
                if (GameCanvas.consumeKey(8) && GameData.sceneTable[sceneIndex][1] != -1)
                {
                    sceneIndex = (byte)GameData.sceneTable[sceneIndex][1];
                    break;
                }
                if (GameCanvas.consumeKey(4) && GameData.sceneTable[sceneIndex][2] != -1)
                {
                    sceneIndex = (byte)GameData.sceneTable[sceneIndex][2];
                    break;
                }
                if (GameCanvas.consumeKey(2) && GameData.sceneTable[sceneIndex][3] != -1)
                {
                    sceneIndex = (byte)GameData.sceneTable[sceneIndex][3];
                    break;
                }
                if (GameCanvas.consumeKey(1) && GameData.sceneTable[sceneIndex][4] != -1)
                {
                    sceneIndex = (byte)GameData.sceneTable[sceneIndex][4];
                    break;
                }
                // Confirm with mask 144. Choosing the current stage closes the map, lands, and
                // resumes after the first opcode 34 whose flags match. An unlocked scene is
                // entered through checkConditions, using the row's stage, x, y and direction from
                // columns 0 and 7 to 9. A locked scene only shows a message.
                if (GameCanvas.consumeKey(144))
                {
                    if (GameData.sceneTable[sceneIndex][0] == GameData.currentStage)
                    {
                        GameScreen.getInstance().release();
                        GameScreen.getInstance().worldMapShown = false;
                        GameState.getInstance().land();
                        GameScreen.getInstance().setMode(6);
                        this.seekEndMarker();
                        break;
                    }
                    if (GameData.sceneUnlocked[sceneIndex])
                    {
                        GameScreen.getInstance().release();
                        GameScreen.getInstance().worldMapShown = false;
                        // The single condition {0, -100} is passed, so the stage change goes ahead
                        // unless flag 0 holds -100. When it goes ahead, checkConditions suspends
                        // on a wipe, and this case then waits for that wipe because worldMapShown
                        // is now false.
                        this.checkConditions((byte)GameData.sceneTable[sceneIndex][0], new short[][]{{0, -100}}, GameData.sceneTable[sceneIndex][7], GameData.sceneTable[sceneIndex][8], (byte)GameData.sceneTable[sceneIndex][9]);
                        break;
                    }
                    DialogBox.getInstance().setText(1, "该场景未解开".toCharArray());
                    break;
                }
                // Cancel with mask 256 closes the map and resumes after the first matching opcode
                // 34, or finishes the script if none matches.
                if (GameCanvas.consumeKey(256))
                {
                    GameScreen.getInstance().release();
                    GameScreen.getInstance().worldMapShown = false;
                    this.seekEndMarker();
                }
                break;
            }
            // Screen shake from opcode 60: the previous random offset is taken back before a new
            // one is added, so the camera does not drift. On the last frame the offset is removed
            // and lockCamera is cleared.
            case 60:
            {
                GameScreen.cameraX -= this.registers[1];
                GameScreen.cameraY -= this.registers[2];
                this.registers[1] = ImageLoader.randomInRange(-2, 2);
                this.registers[2] = ImageLoader.randomInRange(-2, 2);
                GameScreen.cameraX += this.registers[1];
                GameScreen.cameraY += this.registers[2];
                --this.registers[0];
                if (this.registers[0] > 0) break;
                GameScreen.cameraX -= this.registers[1];
                GameScreen.cameraY -= this.registers[2];
                GameScreen.getInstance().lockCamera = false;
                this.advance();
                break;
            }
            // Animation wait from opcode 62: updates the menu animation each frame. Once
            // transitionActive is false, it advances and calls run(), so the following
            // instructions execute in the same frame.
            case 62:
            {
                if (MenuScreen.getInstance().transitionActive)
                {
                    MenuScreen.getInstance().updateAnimation();
                    return;
                }
                this.advance();
                this.run();
                break;
            }
            // Screen flash from opcode 92: after registers[0] frames the flash is cleared, and the
            // script continues at once through run().
            case 92:
            {
                --this.registers[0];
                if (this.registers[0] > 0) break;
                GameScreen.getInstance().flash = false;
                this.advance();
                this.run();
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Paints the two option labels in the bottom corners of the screen,
     * left for slot 0 and right for slot 1, each with a drop shadow.
     */
    public final void paintBubbles(Graphics g)
    {
        if (this.bubbleVisible[0])
        {
            // The same text is drawn twice, first one pixel right and down and then at the final
            // spot, so the first copy shows as a shadow.
            Painter.drawText(g, this.bubbleText[0], 5, 315, Graphics.LEFT | Graphics.BASELINE, 0xFFFFFF);
            Painter.drawText(g, this.bubbleText[0], 4, 314, Graphics.LEFT | Graphics.BASELINE, 12649224);
        }
        if (this.bubbleVisible[1])
        {
            // Anchor 72 is Graphics.RIGHT (8) plus Graphics.BASELINE (64), so the right option's
            // text ends at x 235 and 234.
            Painter.drawText(g, this.bubbleText[1], 235, 315, 72, 0xFFFFFF);
            Painter.drawText(g, this.bubbleText[1], 234, 314, 72, 12649224);
        }
    }

    /**
     * Handles option input (key masks 128 and 256). When a shown option's key
     * is pressed, jumps to the opcode 70 label carrying that option's id.
     */
    public final void selectBubble()
    {
        // consumeKey is only called while the option is shown, so a key press is not used up while
        // its option is hidden. Both options can fire in the same call, in which case the second
        // search sets pc last.
        if (this.bubbleVisible[0] && GameCanvas.consumeKey(128))
        {
            int n = 0;
            while (n < this.program.length)
            {
                // Searches from instruction 0 and takes the first opcode 70 label with that id; pc
                // is set to the label and advance moves past it. If no label matches, pc is left
                // as is.
                if (this.program[n][0] == 70 && this.program[n][1] == this.bubbleTarget[0])
                {
                    this.pc = n;
                    this.advance();
                    break;
                }
                ++n;
            }
        }
        if (this.bubbleVisible[1] && GameCanvas.consumeKey(256))
        {
            int n = 0;
            while (n < this.program.length)
            {
                if (this.program[n][0] == 70 && this.program[n][1] == this.bubbleTarget[1])
                {
                    this.pc = n;
                    this.advance();
                    break;
                }
                ++n;
            }
        }
    }

    /**
     * Loads an event by ID: strings (d*.hy) + bytecode (e*.hy).
     */
    public final void loadScript(int n)
    {
        // Both files use the same number, so event 7 reads /s/d7.hy and then /s/e7.hy.
        this.loadStrings("d" + n);
        this.loadProgram("e" + n);
    }

    /**
     * Loads opcode strings from /s/d<id>.hy. Format: [int count, UTF strings...].
     * These strings are referenced by opcode params (dialog text, labels).
     */
    private void loadStrings(String name)
    {
        try
        {
            // An IOException is caught and ignored, which leaves texts holding the entries read so
            // far, or unchanged if the count itself could not be read.
            DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/s/" + name + ".hy"));
            this.texts = new String[dataInputStream.readInt()];
            int n = 0;
            while (n < this.texts.length)
            {
                this.texts[n] = dataInputStream.readUTF();
                ++n;
            }
            dataInputStream.close();
            System.gc();
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Loads bytecode from /s/e<id>.hy. Format: [int count, [byte len, bytes...]...].
     * Each entry is a single instruction (variable-length byte array).
     */
    private void loadProgram(String name)
    {
        // pc starts one before the first instruction, so a single advance() lands on instruction
        // 0.
        this.pc = -1;
        try
        {
            DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/s/" + name + ".hy"));
            this.program = new byte[dataInputStream.readInt()][];
            int n = 0;
            while (n < this.program.length)
            {
                // The length is one unsigned byte, so an instruction holds at most 255 bytes: the
                // opcode and up to 254 parameters.
                int length = dataInputStream.readUnsignedByte();
                this.program[n] = new byte[length];
                int i = 0;
                while (i < length)
                {
                    // readByte keeps each parameter signed (-128..127); opcodes that need wider or
                    // unsigned values combine two bytes through combineBytes or mask with 0xFF.
                    this.program[n][i] = dataInputStream.readByte();
                    ++i;
                }
                ++n;
            }
            dataInputStream.close();
            System.gc();
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Jumps to the first opcode 35 entry with the given id whose flag
     * conditions all hold, ending a running battle first.
     */
    public final void jumpToMarker(byte id)
    {
        int n = 0;
        while (n < this.program.length)
        {
            // Opcode 35 layout: [1] id, [2] condition count, then three bytes per condition, two
            // combined into a flag index followed by the value that flag must equal. For example,
            // count 1 with bytes {0, 5, 2} requires flags[combineBytes(0, 5)] to be 2.
            if (this.program[n][0] == 35 && this.program[n][1] == id)
            {
                int matched = 1;
                int i = 0;
                while (i < this.program[n][2])
                {
                    if (GameData.flags[ImageLoader.combineBytes(this.program[n][i * 3 + 3], this.program[n][i * 3 + 4])] != this.program[n][i * 3 + 5])
                    {
                        matched = 0;
                        break;
                    }
                    ++i;
                }
                // The first entry whose conditions all hold wins: land() is called when
                // GameState.flying is set, pc is put on the marker and advance moves past it. If
                // no entry matches, nothing changes.
                if (matched != 0)
                {
                    if (GameState.flying)
                    {
                        GameState.getInstance().land();
                    }
                    this.pc = n;
                    this.advance();
                    break;
                }
            }
            ++n;
        }
    }

    /**
     * Jumps to a label (opcode 37). Searches for the matching 'label' opcode,
     * checks its flag conditions, and jumps to it. If no label matches, calls finish().
     */
    public final void seekLabel(byte id)
    {
        int n = 0;
        while (n < this.program.length)
        {
            // Same layout and matching as jumpToMarker but for opcode 37, without the landing
            // step. The loop returns on the first match, so finish() runs only when no label
            // matches.
            if (this.program[n][0] == 37 && this.program[n][1] == id)
            {
                int matched = 1;
                int i = 0;
                while (i < this.program[n][2])
                {
                    if (GameData.flags[ImageLoader.combineBytes(this.program[n][i * 3 + 3], this.program[n][i * 3 + 4])] != this.program[n][i * 3 + 5])
                    {
                        matched = 0;
                        break;
                    }
                    ++i;
                }
                if (matched != 0)
                {
                    this.pc = n;
                    this.advance();
                    return;
                }
            }
            ++n;
        }
        this.finish();
    }

    /**
     * Finds the opcode 30 entry with the given id and moves pc so that it
     * runs next.
     */
    public final void seekTarget(byte id)
    {
        int n = 0;
        while (n < this.program.length)
        {
            if (this.program[n][0] == 30 && this.program[n][1] == id)
            {
                // pc is set one before the entry, so advance() leaves pc on the opcode 30 itself
                // and its conditions are evaluated when execute next runs. Nothing happens if no
                // entry has that id.
                this.pc = n - 1;
                this.advance();
                return;
            }
            ++n;
        }
    }

    /**
     * Core opcode dispatcher. Executes the current opcode immediately (setup
     * phase). Instant opcodes call advance() or finish(); animated ones call
     * suspend() and step() does the frame-by-frame work.
     */
    private void execute()
    {
        switch (this.program[this.pc][0])
        {
            // Opcode 1 parameters: x, y and duration, each combined from two bytes.
            case 1:
            {
                this.setCamera(ImageLoader.combineBytes(this.program[this.pc][1], this.program[this.pc][2]), ImageLoader.combineBytes(this.program[this.pc][3], this.program[this.pc][4]), ImageLoader.combineBytes(this.program[this.pc][5], this.program[this.pc][6]));
                break;
            }
            case 2:
            {
                // Speaker code: a positive code selects npcNames[code - 1] and -1 to -4 select
                // heroNames[-code - 1], each prefixed with a colon; any other code shows the bare
                // text. For example, -2 gives heroNames[1].
                byte speakerCode = this.program[this.pc][1];
                String text = this.texts[ImageLoader.combineBytes(this.program[this.pc][2], this.program[this.pc][3])];
                int box = DialogBox.getInstance().lookupSpeaker(speakerCode);
                if (speakerCode > 0)
                {
                    DialogBox.getInstance().setText(box, new StringBuffer().append(GameData.npcNames[speakerCode - 1]).append(":").append(text).toString().toCharArray());
                } else if (speakerCode < 0 && speakerCode > -5)
                {
                    DialogBox.getInstance().setText(box, new StringBuffer().append(GameData.heroNames[-speakerCode - 1]).append(":").append(text).toString().toCharArray());
                } else
                {
                    DialogBox.getInstance().setText(box, text.toCharArray());
                }
                // Hero lines only wait for the dialog. Other speakers also start emote frame 8 on
                // their actor through playEmote, which suspends as well, and step() for opcode 2
                // still waits only for the dialog.
                if (speakerCode < 0)
                {
                    this.suspend();
                    break;
                }
                this.playEmote(speakerCode, (byte)8);
                break;
            }
            // Opcode 4 ends the event through finish().
            case 4:
            {
                this.finish();
                break;
            }
            case 5:
            {
                byte itemType = this.program[this.pc][1];
                byte index = this.program[this.pc][2];
                int count = ImageLoader.combineBytes(this.program[this.pc][3], this.program[this.pc][4]);
                // Item type 8 adds gold in units of 100, so a count of 5 adds 500. Any other type
                // adds count items of that type and index, and shows the item's name in its rarity
                // colour.
                if (itemType == 8)
                {
                    GameState.getInstance().addGold(count * 100);
                    DialogBox.getInstance().setTwoLineText("获得金钱:".toCharArray(), new StringBuffer().append("").append(count * 100).toString().toCharArray());
                } else
                {
                    GameState.getInstance().addItem(itemType, index, count);
                    DialogBox.getInstance().setIndexedText(new StringBuffer().append("获得×").append(count).toString().toCharArray(), SkillTable.itemAttributes[itemType][index], SkillTable.getRarityColor(itemType, index));
                }
                this.suspend();
                break;
            }
            // Opcode 9 shows an actor facing a direction, centres the camera on it when camera
            // mode is 0, and continues at once.
            case 9:
            {
                byte actorType = this.program[this.pc][1];
                byte direction = this.program[this.pc][2];
                byte cameraMode = this.program[this.pc][3];
                this.registers[0] = this.findActor(actorType);
                this.stage.spriteList[this.registers[0]].setDirection(direction);
                this.stage.spriteList[this.registers[0]].setSequence(direction);
                if (cameraMode == 0)
                {
                    GameScreen.getInstance().clampCamera(this.stage.spriteList[this.registers[0]].posX, this.stage.spriteList[this.registers[0]].posY);
                }
                this.stage.spriteList[this.registers[0]].setVisible(true);
                this.advance();
                break;
            }
            case 10:
            {
                // Opcode 10 parameters: actor, x and y (two bytes each), direction, duration (two
                // bytes) and camera mode.
                this.moveActor(this.program[this.pc][1], ImageLoader.combineBytes(this.program[this.pc][2], this.program[this.pc][3]), ImageLoader.combineBytes(this.program[this.pc][4], this.program[this.pc][5]), this.program[this.pc][6], ImageLoader.combineBytes(this.program[this.pc][7], this.program[this.pc][8]), this.program[this.pc][9]);
                break;
            }
            case 11:
            {
                // Relative jump: pc += offset and then advance adds one, so the next instruction
                // run is offset + 1 away. For example, offset -3 at instruction 10 runs
                // instruction 8.
                byte offset = this.program[this.pc][1];
                this.pc += offset;
                this.advance();
                break;
            }
            case 13:
            {
                this.playEmote(this.program[this.pc][1], this.program[this.pc][2]);
                break;
            }
            case 15:
            {
                // Opcode 15 hides an actor by setting its hidden field and continues.
                byte actorType = this.program[this.pc][1];
                this.registers[0] = this.findActor(actorType);
                this.stage.spriteList[this.registers[0]].hidden = true;
                this.advance();
                break;
            }
            case 19:
            {
                // Opcode 19: hero code -1 becomes hero 0, -2 hero 1, and so on. The experience is
                // an unsigned 24-bit value built from three bytes; for example, 0x00, 0x01, 0x2C
                // gives 300.
                this.collectReward((byte)(-this.program[this.pc][1] - 1), (this.program[this.pc][2] & 0xFF) << 16 | (this.program[this.pc][3] & 0xFF) << 8 | this.program[this.pc][4] & 0xFF);
                break;
            }
            case 30:
            {
                // Opcode 30 layout: [1] id used by seekTarget, [2] target stage, [3] condition
                // count, then three bytes per condition (two-byte flag index, expected value),
                // then x and y (two bytes each) and a direction. With count 2, x starts at byte 10
                // and the direction is byte 14.
                short[][] conditions = new short[this.program[this.pc][3]][2];
                int n = 0;
                while (n < this.program[this.pc][3])
                {
                    conditions[n][0] = (short)ImageLoader.combineBytes(this.program[this.pc][4 + n * 3], this.program[this.pc][5 + n * 3]);
                    conditions[n][1] = this.program[this.pc][6 + n * 3];
                    ++n;
                }
                this.checkConditions(this.program[this.pc][2], conditions, ImageLoader.combineBytes(this.program[this.pc][this.program[this.pc][3] * 3 + 4], this.program[this.pc][this.program[this.pc][3] * 3 + 5]), ImageLoader.combineBytes(this.program[this.pc][this.program[this.pc][3] * 3 + 6], this.program[this.pc][this.program[this.pc][3] * 3 + 7]), this.program[this.pc][this.program[this.pc][3] * 3 + 8]);
                break;
            }
            case 31:
            {
                // Opcode 31: signed per-frame camera deltas and a two-byte duration, which step()
                // applies.
                byte deltaX = this.program[this.pc][1];
                byte deltaY = this.program[this.pc][2];
                int duration = ImageLoader.combineBytes(this.program[this.pc][3], this.program[this.pc][4]);
                this.registers[1] = deltaX;
                this.registers[2] = deltaY;
                this.registers[0] = duration;
                this.suspend();
                break;
            }
            case 32:
            {
                // Opcode 32 uses the register positions moveActor uses for opcode 10, so sprite
                // index, direction and camera mode sit in the same places; registers 2 and 3 hold
                // deltas here rather than a target.
                byte actorType = this.program[this.pc][1];
                byte deltaX = this.program[this.pc][2];
                byte deltaY = this.program[this.pc][3];
                byte direction = this.program[this.pc][4];
                int duration = ImageLoader.combineBytes(this.program[this.pc][5], this.program[this.pc][6]);
                byte cameraMode = this.program[this.pc][7];
                this.registers[1] = this.findActor(actorType);
                this.registers[2] = deltaX;
                this.registers[3] = deltaY;
                this.registers[4] = direction;
                this.registers[0] = duration;
                this.registers[5] = cameraMode;
                this.stage.spriteList[this.registers[1]].setVisible(true);
                if (direction != -1)
                {
                    this.stage.spriteList[this.registers[1]].turn(5, direction);
                }
                this.suspend();
                break;
            }
            case 33:
            {
                // Opcode 33 starts a wipe in the given direction and waits for it to finish.
                this.startTransition(this.program[this.pc][1]);
                break;
            }
            case 36:
            {
                // Opcode 36 sets a flag to a signed byte value; opcode 45 below increments one
                // instead.
                int n = ImageLoader.combineBytes(this.program[this.pc][1], this.program[this.pc][2]);
                byte b = this.program[this.pc][3];
                GameData.flags[n] = b;
                this.advance();
                break;
            }
            // Opcode 39 waits a two-byte number of frames.
            case 39:
            {
                int n = ImageLoader.combineBytes(this.program[this.pc][1], this.program[this.pc][2]);
                this.registers[0] = n;
                this.suspend();
                break;
            }
            case 40:
            {
                // Opcode 40: [1] party size, followed by that many member bytes.
                byte[] members = new byte[this.program[this.pc][1]];
                int n = 0;
                while (n < members.length)
                {
                    members[n] = this.program[this.pc][n + 2];
                    ++n;
                }
                GameState.getInstance().setParty(members);
                this.advance();
                break;
            }
            case 41:
            {
                int n = this.findActor(this.program[this.pc][1]);
                this.setCamera(this.stage.spriteList[n].posX, this.stage.spriteList[n].posY, ImageLoader.combineBytes(this.program[this.pc][2], this.program[this.pc][3]));
                break;
            }
            case 42:
            {
                // Opcode 42 parameters: spawn type, x and y (two bytes each, where 0 and 0 keep
                // the current position), sequence and a data value.
                EventScript.placeActor(this.program[this.pc][1], ImageLoader.combineBytes(this.program[this.pc][2], this.program[this.pc][3]), ImageLoader.combineBytes(this.program[this.pc][4], this.program[this.pc][5]), this.program[this.pc][6], this.program[this.pc][7]);
                this.advance();
                break;
            }
            case 43:
            {
                // Opcode 43 opens a shop and waits until the game screen is no longer paused.
                byte menu = this.program[this.pc][1];
                MenuScreen.getInstance().openShop(menu);
                this.suspend();
                break;
            }
            case 44:
            {
                // Opcode 44: [1] boss id, [2] data length, then the data. The battle scene is
                // reset to state 0 and step 0, the screen switches to mode 3 and the script stops;
                // it resumes only when advance or a jump method is called.
                byte[] bossData = new byte[this.program[this.pc][2]];
                int n = 0;
                while (n < bossData.length)
                {
                    bossData[n] = this.program[this.pc][n + 3];
                    ++n;
                }
                byte bossId = this.program[this.pc][1];
                BattleScene.getInstance().setBossData(bossData, bossId);
                BattleScene.getInstance().state = 0;
                BattleScene.getInstance().step = 0;
                GameScreen.getInstance().setMode(3);
                this.stop();
                break;
            }
            case 45:
            {
                int n = ImageLoader.combineBytes(this.program[this.pc][1], this.program[this.pc][2]);
                GameData.flags[n]++;
                this.advance();
                break;
            }
            case 48:
            {
                // Opcode 48 opens the world map with the selection on the current stage's row, or
                // on row 0 if no row matches; the scene table is loaded on first use.
                GameScreen.getInstance().worldMapShown = true;
                sceneIndex = 0;
                if (GameData.sceneTable == null)
                {
                    GameData.getInstance().loadData();
                }
                int n = 0;
                while (n < GameData.sceneTable.length)
                {
                    if (GameData.currentStage == GameData.sceneTable[n][0])
                    {
                        sceneIndex = (byte)n;
                        break;
                    }
                    ++n;
                }
                this.suspend();
                break;
            }
            case 49:
            {
                int n;
                // Opcode 49 puts every party member at the same position and direction.
                for (n = 0; n < GameState.party.length; ++n)
                {
                    GameState.actors[GameState.party[n]].setPosition(ImageLoader.combineBytes(this.program[this.pc][1], this.program[this.pc][2]), ImageLoader.combineBytes(this.program[this.pc][3], this.program[this.pc][4]));
                    GameState.actors[GameState.party[n]].setDirection(this.program[this.pc][5]);
                }
                this.advance();
                break;
            }
            case 50:
            {
                // Opcode 50 switches to the main menu and stops the script.
                GameCanvas.getInstance().setScene(MainMenu.getInstance());
                this.stop();
                break;
            }
            case 51:
            {
                // Start every instruction up to the closing opcode 52 and keep the
                // registers of those that suspend, so run() can step them together.
                int slot;
                int next;
                // Slot arrays left by an earlier block are reused; they hold 20 suspending
                // instructions per block with 10 registers each.
                if (this.slotData == null)
                {
                    this.slotData = new int[20][10];
                    this.slotIds = new byte[20];
                }
                next = this.pc + 1;
                // Each nested instruction runs through execute() with pc set to it. Its own
                // advance() moves pc only until the next iteration sets pc again.
                while (this.program[next][0] != 52)
                {
                    this.pc = next;
                    this.execute();
                    // A suspending instruction has its ten registers copied into the first slot
                    // whose counter is 0, because the next nested instruction will overwrite the
                    // shared registers. Its opcode is recorded so run() can dispatch on it.
                    if (this.suspended)
                    {
                        slot = 0;
                        while (slot < this.slotData.length)
                        {
                            if (this.slotData[slot][0] == 0)
                            {
                                this.slotIds[slot] = this.program[this.pc][0];
                                int r = 0;
                                while (r < 10)
                                {
                                    this.slotData[slot][r] = this.registers[r];
                                    ++r;
                                }
                                break;
                            }
                            ++slot;
                        }
                    }
                    ++next;
                }
                // slotCount becomes the highest occupied slot plus one, so run() scans only up to
                // there.
                slot = (byte)(this.slotData.length - 1);
                while (slot >= 0)
                {
                    if (this.slotData[slot][0] != 0)
                    {
                        this.slotCount = slot + 1;
                        break;
                    }
                    --slot;
                }
                // pc is set one before the closing 52, so advance() leaves it on the 52, which the
                // execute loop runs next.
                this.pc = next - 1;
                this.advance();
                break;
            }
            case 52:
            {
                // Opcode 52: kind 0 stops the execute loop until run() finds every slot finished,
                // and kind 1 keeps running the script beside the slots. pc is incremented directly
                // rather than through advance(), so the screen mode is not touched.
                this.parallelKind = this.program[this.pc][1];
                this.inParallel = true;
                ++this.pc;
                switch (this.parallelKind)
                {
                    case 0:
                    {
                        this.running = false;
                        break;
                    }
                    case 1:
                    {
                        this.running = true;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                break;
            }
            case 58:
            {
                this.advance();
                break;
            }
            case 60:
            {
                // Opcode 60: shake length in frames; the offsets start at 0, so the first frame
                // has nothing to take back.
                this.registers[0] = ImageLoader.combineBytes(this.program[this.pc][1], this.program[this.pc][2]);
                this.registers[1] = 0;
                this.registers[2] = 0;
                GameScreen.getInstance().lockCamera = true;
                this.suspend();
                break;
            }
            case 62:
            {
                // Opcode 62 loads a menu animation and waits for it to end.
                MenuScreen.getInstance().loadAnimation(this.program[this.pc][1], this.program[this.pc][2]);
                this.suspend();
                break;
            }
            case 63:
            {
                int n;
                // Opcode 63 works only on sprites whose flipY is set, casting them to Monster: -1
                // shows and unfreezes them, and any other value hides and freezes them.
                if (this.program[this.pc][1] == -1)
                {
                    for (n = 0; n < this.stage.spriteList.length; ++n)
                    {
                        if (!this.stage.spriteList[n].flipY) continue;
                        ((Monster)this.stage.spriteList[n]).frozen = false;
                        this.stage.spriteList[n].hidden = false;
                    }
                } else
                {
                    for (n = 0; n < this.stage.spriteList.length; ++n)
                    {
                        if (!this.stage.spriteList[n].flipY) continue;
                        ((Monster)this.stage.spriteList[n]).frozen = true;
                        this.stage.spriteList[n].hidden = true;
                    }
                }
                this.advance();
                break;
            }
            case 64:
            {
                // Opcode 64 sets GameData.sceneMode to its parameter.
                GameData.sceneMode = this.program[this.pc][1];
                this.advance();
                break;
            }
            case 65:
            {
                // Opcode 65 (if): [1] block id, [2] condition count, then conditions as in
                // jumpToMarker. If every condition holds, execution goes on into the block.
                // Otherwise pc moves to the next opcode 66 (else) or 67 (end) with the same id,
                // and advance steps past it.
                int matched = 1;
                int i = 0;
                while (i < this.program[this.pc][2])
                {
                    if (GameData.flags[ImageLoader.combineBytes(this.program[this.pc][3 + i * 3], this.program[this.pc][4 + i * 3])] != this.program[this.pc][5 + i * 3])
                    {
                        matched = 0;
                        break;
                    }
                    ++i;
                }
                if (matched == 0)
                {
                    i = this.pc;
                    while (i < this.program.length)
                    {
                        if ((this.program[i][0] == 66 || this.program[i][0] == 67) && this.program[i][1] == this.program[this.pc][1])
                        {
                            this.pc = i;
                            break;
                        }
                        ++i;
                    }
                }
                this.advance();
                break;
            }
            case 66:
            {
                // When reached in sequence, opcode 66 skips forward to the opcode 67 with the same
                // id, so the else-branch is not run; if there is no such 67, it just advances.
                int n = this.pc;
                while (n < this.program.length)
                {
                    if (this.program[n][0] == 67 && this.program[n][1] == this.program[this.pc][1])
                    {
                        this.pc = n;
                        break;
                    }
                    ++n;
                }
                this.advance();
                break;
            }
            case 67:
            {
                this.advance();
                break;
            }
            case 68:
            {
                // Opcode 68: a negative parameter calls flushItems; otherwise the value is passed
                // to setTableIndex.
                if (this.program[this.pc][1] < 0)
                {
                    GameState.getInstance().flushItems();
                } else
                {
                    GameState.getInstance().setTableIndex(this.program[this.pc][1]);
                }
                this.advance();
                break;
            }
            // Opcode 70 is a label searched for by opcode 71 and selectBubble; executing it only
            // advances.
            case 70:
            {
                this.advance();
                break;
            }
            case 71:
            {
                int n;
                // Opcode 71 jumps to label [1], and [2] picks the search: 0 forward from the next
                // instruction, 1 backward from the previous one, 2 from the start. The first label
                // found wins; if none is found, pc stays and the goto just advances.
                switch (this.program[this.pc][2])
                {
                    case 0:
                    {
                        for (n = this.pc + 1; n < this.program.length; ++n)
                        {
                            if (this.program[n][0] != 70 || this.program[n][1] != this.program[this.pc][1]) continue;
                            this.pc = n;
                            break;
                        }
                        break;
                    }
                    case 1:
                    {
                        if (this.pc <= 0) break;
                        for (n = this.pc - 1; n >= 0; --n)
                        {
                            if (this.program[n][0] != 70 || this.program[n][1] != this.program[this.pc][1]) continue;
                            this.pc = n;
                            break;
                        }
                        break;
                    }
                    case 2:
                    {
                        for (n = 0; n < this.program.length; ++n)
                        {
                            if (this.program[n][0] != 70 || this.program[n][1] != this.program[this.pc][1]) continue;
                            this.pc = n;
                            break;
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                this.advance();
                break;
            }
            case 72:
            {
                // Opcode 72: [1] scene count, then one byte per scene, where 1 marks it unlocked
                // for the world map.
                GameData.sceneUnlocked = new boolean[this.program[this.pc][1]];
                int n = 0;
                while (n < this.program[this.pc][1])
                {
                    GameData.sceneUnlocked[n] = this.program[this.pc][n + 2] == 1;
                    ++n;
                }
                this.advance();
                break;
            }
            case 73:
            {
                // Opcode 73 stops the music if it is on and selects a new track.
                MusicPlayer.stopMusicIfOn();
                MusicPlayer.setTrack(this.program[this.pc][1]);
                this.advance();
                break;
            }
            case 74:
            {
                // Opcode 74 sets a flag only when the item check passes; opcode 75 below removes
                // items.
                if (GameState.getInstance().hasItem(this.program[this.pc][1], this.program[this.pc][2], this.program[this.pc][3]))
                {
                    GameData.flags[ImageLoader.combineBytes(this.program[this.pc][4], this.program[this.pc][5])] = this.program[this.pc][6];
                }
                this.advance();
                break;
            }
            case 75:
            {
                GameState.getInstance().removeItem(this.program[this.pc][1], this.program[this.pc][2], this.program[this.pc][3]);
                this.advance();
                break;
            }
            case 76:
            {
                int n;
                n = ImageLoader.combineBytes(this.program[this.pc][1], this.program[this.pc][2]);
                // Opcode 76 charges a two-byte gold amount and sets the flag only when the player
                // has enough gold; otherwise nothing changes.
                if (GameState.gold >= n)
                {
                    GameState.gold -= n;
                    GameData.flags[ImageLoader.combineBytes(this.program[this.pc][3], this.program[this.pc][4])] = this.program[this.pc][5];
                }
                this.advance();
                break;
            }
            case 80:
            {
                // Opcode 80 addresses a grid three cells wide, each cell 120 by 160: [2] % 3 picks
                // the column and [2] / 3 the row, and the two-byte offsets are added. For example,
                // cell 4 is column 1, row 1, giving 120 + x and 160 + y. The sprite is not turned,
                // and camera mode 1 leaves the camera alone.
                this.moveActor(this.program[this.pc][1], this.program[this.pc][2] % 3 * 120 + ImageLoader.combineBytes(this.program[this.pc][3], this.program[this.pc][4]), this.program[this.pc][2] / 3 * 160 + ImageLoader.combineBytes(this.program[this.pc][5], this.program[this.pc][6]), (byte)-1, ImageLoader.combineBytes(this.program[this.pc][7], this.program[this.pc][8]), (byte)1);
                break;
            }
            case 81:
            {
                // Packs three bytes into 0xRRGGBB; masking with 0xFF stops bytes above 127 from
                // turning negative.
                GameScreen.getInstance().backColor = (this.program[this.pc][1] & 0xFF) << 16 | (this.program[this.pc][2] & 0xFF) << 8 | this.program[this.pc][3] & 0xFF;
                this.advance();
                break;
            }
            case 82:
            {
                // Opcode 82 sets an actor's state field.
                this.stage.spriteList[this.findActor(this.program[this.pc][1])].state = this.program[this.pc][2];
                this.advance();
                break;
            }
            case 83:
            {
                // Opcode 83 switches on id [1] using the flag in [2..3]. It takes the first later
                // opcode 84 with the same id whose value byte equals the flag, or else the first
                // later opcode 87 (default) with that id. registers[0] records whether a case
                // matched, and if neither exists pc stays and the switch just advances.
                this.registers[0] = 0;
                int n = ImageLoader.combineBytes(this.program[this.pc][2], this.program[this.pc][3]);
                this.registers[1] = n;
                int target = this.pc + 1;
                while (target < this.program.length)
                {
                    if (this.program[target][0] == 84 && this.program[target][1] == this.program[this.pc][1] && this.program[target][2] == GameData.flags[n])
                    {
                        this.registers[0] = 1;
                        this.pc = target;
                        break;
                    }
                    ++target;
                }
                if (this.registers[0] == 0)
                {
                    target = this.pc + 1;
                    while (target < this.program.length)
                    {
                        if (this.program[target][0] == 87 && this.program[target][1] == this.program[this.pc][1])
                        {
                            this.pc = target;
                            break;
                        }
                        ++target;
                    }
                }
                this.advance();
                break;
            }
            case 84:
            {
                this.advance();
                break;
            }
            case 85:
            {
                // Opcode 85 (break) jumps past the next opcode 86 with the same id; it advances
                // only when that 86 is found.
                int n = this.pc + 1;
                while (n < this.program.length)
                {
                    if (this.program[n][0] == 86 && this.program[n][1] == this.program[this.pc][1])
                    {
                        this.pc = n;
                        this.advance();
                        break;
                    }
                    ++n;
                }
                break;
            }
            case 86:
            {
                this.advance();
                break;
            }
            case 87:
            {
                this.advance();
                break;
            }
            case 89:
            {
                // Opcode 89 moves an actor to an offset from another actor's current position.
                // registers[6] holds that other actor's index only until the first step()
                // overwrites it with the x step.
                this.registers[6] = this.findActor(this.program[this.pc][2]);
                this.moveActor(this.program[this.pc][1], this.stage.spriteList[this.registers[6]].posX + ImageLoader.combineBytes(this.program[this.pc][3], this.program[this.pc][4]), this.stage.spriteList[this.registers[6]].posY + ImageLoader.combineBytes(this.program[this.pc][5], this.program[this.pc][6]), this.program[this.pc][7], ImageLoader.combineBytes(this.program[this.pc][8], this.program[this.pc][9]), this.program[this.pc][10]);
                break;
            }
            case 90:
            {
                // Opcode 90 compares two flags and stores -1 if the first is smaller, 0 if it is
                // larger and 1 if they are equal. For example, flags 3 and 5 differ by -2, giving
                // -1.
                this.registers[1] = GameData.flags[ImageLoader.combineBytes(this.program[this.pc][1], this.program[this.pc][2])] - GameData.flags[ImageLoader.combineBytes(this.program[this.pc][3], this.program[this.pc][4])];
                this.registers[2] = ImageLoader.combineBytes(this.program[this.pc][5], this.program[this.pc][6]);
                if (this.registers[1] < 0)
                {
                    GameData.flags[this.registers[2]] = -1;
                } else if (this.registers[1] > 0)
                {
                    GameData.flags[this.registers[2]] = 0;
                } else
                {
                    GameData.flags[this.registers[2]] = 1;
                }
                this.advance();
                break;
            }
            case 91:
            {
                // Opcode 91 casts the actor's sprite to FrameEffect and sets its four bounds from
                // signed bytes.
                this.registers[1] = this.findActor(this.program[this.pc][1]);
                FrameEffect frameEffect = (FrameEffect)GameData.getInstance().spriteList[this.registers[1]];
                frameEffect.boundTop = this.program[this.pc][2];
                frameEffect.boundBottom = this.program[this.pc][3];
                frameEffect.boundLeft = this.program[this.pc][4];
                frameEffect.boundRight = this.program[this.pc][5];
                this.advance();
                break;
            }
            case 92:
            {
                // Opcode 92 sets the overlay colour and keeps the flash on for a two-byte number
                // of frames.
                GameScreen.getInstance().overlayColor = (this.program[this.pc][1] & 0xFF) << 16 | (this.program[this.pc][2] & 0xFF) << 8 | this.program[this.pc][3] & 0xFF;
                GameScreen.getInstance().flash = true;
                this.registers[0] = ImageLoader.combineBytes(this.program[this.pc][4], this.program[this.pc][5]);
                this.suspend();
                break;
            }
            case 93:
            {
                // Opcode 93: label text index in [1..2], slot in [3] (0 or 1), target label id in
                // [4]. The option stays shown until opcode 95 clears that slot.
                byte slot = this.program[this.pc][3];
                String label = this.texts[ImageLoader.combineBytes(this.program[this.pc][1], this.program[this.pc][2])];
                byte target = this.program[this.pc][4];
                this.bubbleVisible[slot] = true;
                this.bubbleText[slot] = label;
                this.bubbleTarget[slot] = target;
                this.advance();
                break;
            }
            case 94:
            {
                // Opcode 94 ends a parallel block at once: the slots are dropped and run() stops
                // replaying them.
                this.slotData = null;
                this.slotIds = null;
                this.inParallel = false;
                this.advance();
                break;
            }
            case 95:
            {
                byte slot = this.program[this.pc][1];
                this.bubbleVisible[slot] = false;
                this.bubbleText[slot] = null;
                this.advance();
                break;
            }
            case 97:
            {
                // Opcode 97 picks one of two SmsShop code sets. If the send count for the set's
                // first code is negative, mode 1 is set; otherwise the purchase starts in mode 7.
                // The script stops in both cases.
                switch (this.program[this.pc][1])
                {
                    case 0:
                    {
                        if (SmsShop.sendCounts[SmsShop.codeZero[0]] < 0)
                        {
                            GameScreen.getInstance().setMode(1);
                            break;
                        }
                        SmsShop.getInstance().begin(SmsShop.codeZero, 2);
                        GameScreen.getInstance().setMode(7);
                        break;
                    }
                    case 1:
                    {
                        if (SmsShop.sendCounts[SmsShop.codeEight[0]] < 0)
                        {
                            GameScreen.getInstance().setMode(1);
                            break;
                        }
                        SmsShop.getInstance().begin(SmsShop.codeEight, 2);
                        GameScreen.getInstance().setMode(7);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                this.stop();
                break;
            }
            case 98:
            {
                // Opcode 98 stores 1 in the flag when that send count is negative and 0 otherwise,
                // so later if or switch opcodes can branch on it.
                switch (this.program[this.pc][1])
                {
                    case 0:
                    {
                        if (SmsShop.sendCounts[SmsShop.codeZero[0]] < 0)
                        {
                            GameData.flags[ImageLoader.combineBytes(this.program[this.pc][2], this.program[this.pc][3])] = 1;
                        } else
                        {
                            GameData.flags[ImageLoader.combineBytes(this.program[this.pc][2], this.program[this.pc][3])] = 0;
                        }
                        break;
                    }
                    case 1:
                    {
                        if (SmsShop.sendCounts[SmsShop.codeEight[0]] < 0)
                        {
                            GameData.flags[ImageLoader.combineBytes(this.program[this.pc][2], this.program[this.pc][3])] = 1;
                        } else
                        {
                            GameData.flags[ImageLoader.combineBytes(this.program[this.pc][2], this.program[this.pc][3])] = 0;
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                this.advance();
                break;
            }
            case 99:
            {
                // Opcode 99 sets a hero's level directly and then calls levelUp with 0.
                GameState.levels[this.program[this.pc][1]] = this.program[this.pc][2];
                GameState.getInstance().levelUp(this.program[this.pc][1], 0);
                this.advance();
                break;
            }
            case 100:
            {
                // Opcodes 100 and 101 only advance.
                this.advance();
                break;
            }
            case 101:
            {
                this.advance();
                break;
            }
            case 105:
            {
                // Opcode 105 lands the player and continues.
                GameState.getInstance().land();
                this.advance();
                break;
            }
            // Opcodes without a case leave pc and the flags unchanged.
            default:
            {
                break;
            }
        }
    }

    /**
     * Places an existing sprite: finds the first flipX sprite with the given
     * spawnType, sets its sequence and data and, if given, its position.
     */
    private static void placeActor(int spawnType, int x, int y, int sequence, byte value)
    {
        SpriteBase sprite = null;
        for (int n = 0; n < GameData.getInstance().spriteList.length; ++n)
        {
            // Only sprites with flipX set are considered; if none matches, the check on the last
            // index returns before anything is changed.
            if (GameData.getInstance().spriteList[n].flipX && GameData.getInstance().spriteList[n].spawnType == spawnType)
            {
                sprite = GameData.getInstance().spriteList[n];
                break;
            }
            if (n == GameData.getInstance().spriteList.length - 1)
            {
                return;
            }
        }
        sprite.setSequence(sequence);
        // parseData receives a four-byte record with the value at index 2 and the spawn type at
        // index 3.
        sprite.parseData(new byte[]{0, 0, value, (byte)spawnType});
        // A position of 0, 0 keeps the sprite where it is.
        if (x != 0 || y != 0)
        {
            sprite.setPosition(x, y);
        }
    }

    /**
     * Ends the event: followers are reset, the screen returns to mode 1 and the script stops.
     */
    private void finish()
    {
        GameState.getInstance().resetFollowers();
        GameScreen.getInstance().setMode(1);
        this.stop();
    }

    /**
     * Plays an animation frame on an actor and suspends for a count of frames derived from that
     * frame's length.
     */
    private void playEmote(byte actorType, byte frame)
    {
        GameData.init();
        GameData.animation.loopCount = 2;
        // + binds tighter than <<, so the wait is ((frame length + 1) << 1) + 1; for example, a
        // length of 4 gives 11.
        this.registers[0] = (GameData.animation.frames[frame].length + 1 << 1) + 1;
        this.registers[1] = this.findActor(actorType);
        GameData.getInstance().spriteList[this.registers[1]].onFrameEvent(frame, 0);
        this.suspend();
    }

    /**
     * Moves an actor to a position, instantly when duration is 0, otherwise
     * over duration frames in step(). A cameraMode of 0 makes the camera follow.
     */
    private void moveActor(byte actorType, int x, int y, byte direction, int duration, byte cameraMode)
    {
        this.registers[1] = this.findActor(actorType);
        this.stage.spriteList[this.registers[1]].setVisible(true);
        // With duration 0 the sprite is placed at once, turned with turn(4, ...) and the script
        // continues. Otherwise the target and settings go into registers 2 to 5 for step(), and
        // the sprite turns with turn(5, ...). Both paths reset frameIndex to 0.
        if (duration == 0)
        {
            this.stage.spriteList[this.registers[1]].setPosition(x, y);
            if (direction != -1)
            {
                this.stage.spriteList[this.registers[1]].turn(4, direction);
            }
            this.stage.spriteList[this.registers[1]].frameIndex = 0;
            if (cameraMode == 0)
            {
                GameScreen.getInstance().clampCamera(x, y);
            }
            this.advance();
            return;
        }
        this.registers[2] = x;
        this.registers[3] = y;
        this.registers[4] = direction;
        this.registers[0] = duration;
        this.registers[5] = cameraMode;
        if (direction != -1)
        {
            this.stage.spriteList[this.registers[1]].turn(5, direction);
        }
        this.stage.spriteList[this.registers[1]].frameIndex = 0;
        this.suspend();
    }

    /**
     * Adds experience to a hero, applies each level-up it pays for, and queues the lines that
     * step() shows for opcode 19.
     */
    private void collectReward(byte hero, int experience)
    {
        // Room for ten rows: the experience line, plus one level line and at most one skill line
        // per level gained.
        this.pendingRewards = new int[10][3];
        this.registers[1] = 0;
        GameState.exp[hero] += experience;
        // Experience is kept at 0 or above after a loss.
        if (GameState.exp[hero] < 0)
        {
            GameState.exp[hero] = 0;
        }
        this.pendingRewards[this.registers[1]][0] = 0;
        this.pendingRewards[this.registers[1]][1] = hero;
        this.pendingRewards[this.registers[1]][2] = experience;
        ++this.registers[1];
        // Each pass spends the experience needed for the next level. For example, 250 gained from
        // 0 with 100 needed each time gives two levels and leaves 50.
        while (true)
        {
            int needed = GameState.getInstance().expForLevel(hero);
            if (GameState.exp[hero] < needed) break;
            GameState.exp[hero] -= needed;
            GameState.getInstance().levelUp(hero, 1);
            this.pendingRewards[this.registers[1]][0] = 1;
            this.pendingRewards[this.registers[1]][1] = hero;
            this.pendingRewards[this.registers[1]][2] = GameState.levels[hero];
            ++this.registers[1];
            // The skill search starts at index 9 of the class skill list. It stops at the first
            // skill whose required level (column 7) equals the new level, or at the first one that
            // requires more.
            int skill = 9;
            while (skill < GameData.classSkills[GameData.statTable[hero][0]].length)
            {
                if (GameData.skillData[GameData.classSkills[GameData.statTable[hero][0]][skill]][7] == GameState.levels[hero])
                {
                    this.pendingRewards[this.registers[1]][0] = 2;
                    this.pendingRewards[this.registers[1]][1] = hero;
                    this.pendingRewards[this.registers[1]][2] = skill;
                    ++this.registers[1];
                    break;
                }
                if (GameData.skillData[GameData.classSkills[GameData.statTable[hero][0]][skill]][7] > GameState.levels[hero]) break;
                ++skill;
            }
        }
        // registers[0] = 0 makes step() start the display at the first row.
        this.registers[0] = 0;
        this.suspend();
    }

    /**
     * The first condition whose flag equals its value picks branch n, which runs the instruction
     * 2n + 1 ahead; for example, n = 1 runs the instruction three after the current one. With
     * target stage -1, a match finishes the script and no match continues with the next
     * instruction. Otherwise, no match stores the arrival x, y, direction and stage in GameData
     * and starts a wipe.
     */
    private void checkConditions(byte targetStage, short[][] conditions, int x, int y, byte direction)
    {
        int n = 0;
        while (n < conditions.length)
        {
            if (GameData.flags[conditions[n][0]] == conditions[n][1])
            {
                if (targetStage != -1)
                {
                    this.pc += n << 1;
                    this.advance();
                } else
                {
                    this.finish();
                }
                return;
            }
            ++n;
        }
        if (targetStage == -1)
        {
            this.advance();
            return;
        }
        this.stage.waitX = x;
        this.stage.waitY = y;
        this.stage.waitDir = direction;
        this.stage.waitStage = targetStage;
        this.startTransition(-1);
    }

    /**
     * Starts a GameCanvas wipe and suspends; step() for the current opcode polls wiping until it
     * ends.
     */
    private void startTransition(int direction)
    {
        GameCanvas.getInstance().startWipe(direction);
        this.suspend();
    }

    /**
     * Returns the index of the first sprite with the given spawn type that is rotated or mirrored.
     * If none is found it returns 0, so callers then act on sprite 0.
     */
    private int findActor(int spawnType)
    {
        int n = 0;
        while (true)
        {
            if (n < this.stage.spriteList.length)
            {
                if (this.stage.spriteList[n].spawnType != spawnType || !this.stage.spriteList[n].rotated && !this.stage.spriteList[n].mirrored)
                {
                    ++n;
                    continue;
                }
                return n;
            }
            break;
        }
        return 0;
    }

    /**
     * Continues after the first opcode 34 entry whose flag conditions all
     * hold; finishes the script if none does.
     */
    public final void seekEndMarker()
    {
        int n = 0;
        while (n < this.program.length)
        {
            // Opcode 34 layout: [1] condition count, then three bytes per condition starting at
            // byte 2, with no id. pc is moved past the marker directly rather than through
            // advance(), so the screen mode is left as the caller set it.
            if (this.program[n][0] == 34)
            {
                int matched = 1;
                int i = 0;
                while (i < this.program[n][1])
                {
                    if (GameData.flags[ImageLoader.combineBytes(this.program[n][i * 3 + 2], this.program[n][i * 3 + 3])] != this.program[n][i * 3 + 4])
                    {
                        matched = 0;
                        break;
                    }
                    ++i;
                }
                if (matched != 0)
                {
                    this.pc = n;
                    this.suspended = false;
                    this.running = true;
                    ++this.pc;
                    return;
                }
            }
            ++n;
        }
        this.finish();
    }

    /**
     * Jumps to the first opcode 61 entry with the given id whose flag
     * conditions all hold. Same scanning logic as jumpToMarker.
     */
    public final void jumpIfFlagSet(byte id)
    {
        int n = 0;
        while (n < this.program.length)
        {
            // Opcode 61 uses the same layout as opcode 35. Unlike seekLabel, nothing happens when
            // no entry matches.
            if (this.program[n][0] == 61 && this.program[n][1] == id)
            {
                int matched = 1;
                int i = 0;
                while (i < this.program[n][2])
                {
                    if (GameData.flags[ImageLoader.combineBytes(this.program[n][i * 3 + 3], this.program[n][i * 3 + 4])] != this.program[n][i * 3 + 5])
                    {
                        matched = 0;
                        break;
                    }
                    ++i;
                }
                if (matched != 0)
                {
                    this.pc = n;
                    this.advance();
                    return;
                }
            }
            ++n;
        }
    }

    /**
     * Camera control (opcodes 1, 41). Instantly moves the camera to a world
     * position, clamped to the map bounds, or starts a pan that step() runs
     * frame by frame via registers.
     */
    private void setCamera(int x, int y, int duration)
    {
        if (duration != 0)
        {
            // Subtracting 120 and 160 centres the point in the 240 by 320 view that the clamps
            // assume. A pan stores the target already in camera coordinates, so step() can head
            // straight for it.
            this.registers[1] = x - 120;
            this.registers[2] = y - 160;
            this.registers[0] = duration;
            this.suspend();
        } else
        {
            GameScreen.cameraX = x - 120;
            GameScreen.cameraY = y - 160;
            // Clamped to the map as in step(), but the upper bound applies only when the map is at
            // least 240 wide (or 320 high); on a smaller map any non-negative value from x - 120
            // is kept.
            GameScreen.cameraX = GameScreen.cameraX < 0 ? 0 : GameScreen.cameraX > TileMap2.getInstance().pixelWidth - 240 && TileMap2.getInstance().pixelWidth - 240 >= 0 ? TileMap2.getInstance().pixelWidth - 240 : GameScreen.cameraX;
            GameScreen.cameraY = GameScreen.cameraY < 0 ? 0 : GameScreen.cameraY > TileMap2.getInstance().pixelHeight - 320 && TileMap2.getInstance().pixelHeight - 320 >= 0 ? TileMap2.getInstance().pixelHeight - 320 : GameScreen.cameraY;
            this.advance();
        }
    }
}
