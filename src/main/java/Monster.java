/*
 * Field monster driven by a four-state machine in update: patrol back and forth, chase the lead
 * party member, walk back home, and stay hidden for a cooldown after contact. parseData takes the
 * current position as home and reads direction, patrol ranges, cooldown length and encounter event
 * from spawn bytes 2 to 7, so the position must be set before it runs. Contact either runs the
 * encounter event or starts a battle through GameScreen.startGame. While frozen, both movement and
 * animation ticks stop.
 */
import javax.microedition.lcdui.Image;

public final class Monster extends SpriteBase {


    /**
     * Spawn position, restored after a chase ends or a cooldown expires.
     */
    private int homeX;
    private int homeY;
    /**
     * Number of 25-update periods the monster stays hidden after contact.
     */
    private byte waitLimit;
    private byte startDirX;
    private byte startDirY;
    /**
     * Per-update step passed to move, negated at each end of the patrol range.
     */
    private byte dirX;
    private byte dirY;
    /**
     * Moves per patrol leg on this axis; 0 means the direction never flips.
     */
    private byte rangeX;
    private byte rangeY;
    private byte waitTicks;
    private byte waitCount;
    private byte stepCountX;
    private byte stepCountY;
    /**
     * 0 patrol, 1 chase, 2 return home, 3 hidden cooldown.
     */
    private byte chaseState;

    /** Event run when this monster reaches the player; 0 starts a battle instead. */
    private byte encounterEvent;

    public boolean frozen = false;
    /**
     * Pixels per axis moved each update while chasing; returning home moves 1.
     */
    private byte chaseSpeed = 2;

    public Monster(Image image, byte[][] pieceData, byte[][][] frameParts, byte[][] frames) {
        super(image, pieceData, frameParts, frames);
        type = 0x10;
        loopCount = 2;
    }

    public final void parseData(byte[] data) {
        homeX = posX;
        homeY = posY;
        // Start directions are kept so patrol can restart the same way after a reset.
        startDirX = dirX = data[2];
        startDirY = dirY = data[3];
        rangeX = data[4];
        rangeY = data[5];
        waitLimit = data[6];
        encounterEvent = data[7];
        speed = 3;
        collisionBottom = 8;
        super.collisionLeft = -20;
        super.collisionRight = 20;
        super.collisionTop = -32;
        boundBottom = 0;
        boundLeft = -15;
        boundRight = 15;
        boundTop = -30;
    }

    public final void update() {
        int i;
        if (frozen) return;
        switch (chaseState) {
            case 0:
                if (rangeX != 0) {
                    // Each leg lasts rangeX moves. For example, rangeX 4: counts 1 to 4 over four
                    // calls, then the fifth call flips dirX and restarts at 1.
                    if (stepCountX >= rangeX) {
                        dirX = (byte) -dirX;
                        stepCountX = 0;
                    }
                    stepCountX++;
                }
                if (rangeY != 0) {
                    if (stepCountY >= rangeY) {
                        dirY = (byte) -dirY;
                        stepCountY = 0;
                    }
                    stepCountY++;
                }
                move(dirX, dirY);
                // While the party flies, the monster keeps patrolling but never detects anyone.
                if (GameState.flying) break;
                if (collidesWithAttack(posX, posY, GameState.actors[GameState.party[0]])) {
                    chaseState = 1;
                    return;
                }
                break;
            case 1:
                if (posX > GameState.actors[GameState.party[0]].posX) posX -= chaseSpeed;
                else posX += chaseSpeed;
                if (posY > GameState.actors[GameState.party[0]].posY) posY -= chaseSpeed;
                else posY += chaseSpeed;
                // Squared distance to the lead; above 2500 (50 px) the chase is abandoned. For
                // example, dx 40 and dy 40 give 3200.
                i = ((ImageLoader.square(posX - GameState.actors[GameState.party[0]].posX)) + (ImageLoader.square(posY - GameState.actors[GameState.party[0]].posY)));
                if (i > 2500) {
                    chaseState = 2;
                    return;
                }
                // Contact is tested with the lead's attack box against this monster.
                if (GameState.actors[GameState.party[0]].collidesWithAttack(GameState.actors[GameState.party[0]].posX, GameState.actors[GameState.party[0]].posY, this)) {
                    if (encounterEvent != 0) {
                        EventScript.getInstance().jumpIfFlagSet(encounterEvent);
                    } else {
                        GameScreen.getInstance().startGame();
                    }
                    // After contact the monster hides and starts its cooldown from zero.
                    GameScreen.getInstance().titleShown = false;
                    chaseState = 3;
                    setVisible(false);
                    waitTicks = 0;
                    waitCount = 0;
                    return;
                }
                break;
            case 2:
                if (posX > homeX) posX--;
                else posX++;
                if (posY > homeY) posY--;
                else posY++;
                // Within 10 px (squared below 100) it snaps home and restarts its patrol.
                i = (ImageLoader.square(posX - homeX)) + (ImageLoader.square(posY - homeY));
                if (i < 100) {
                    posX = homeX;
                    posY = homeY;
                    chaseState = 0;
                    stepCountX = 0;
                    stepCountY = 0;
                    dirX = startDirX;
                    dirY = startDirY;
                }
                if (collidesWithAttack(posX, posY, GameState.actors[GameState.party[0]])) {
                    chaseState = 1;
                    return;
                }
                break;
            case 3:
                // Every 25 updates count one period. For example, with waitLimit 4 the monster
                // reappears at home after 100 updates.
                waitTicks++;
                if (waitTicks == 25) {
                    waitTicks = 0;
                    waitCount++;
                    if (waitCount == waitLimit) {
                        chaseState = 0;
                        setPosition(homeX, homeY);
                        stepCountX = 0;
                        stepCountY = 0;
                        dirX = startDirX;
                        dirY = startDirY;
                        setVisible(true);
                    }
                }
                break;
        }
    }

    /**
     * Animation ticks only when not frozen; GameScreen calls this only for visible sprites.
     */
    public final void init() {
        if (frozen) return;
        tick();
    }

}
