import javax.microedition.lcdui.Image;

public final class Monster extends SpriteBase {


    private int homeX;
    private int homeY;
    private byte waitLimit;
    private byte startDirX;
    private byte startDirY;
    private byte dirX;
    private byte dirY;
    private byte rangeX;
    private byte rangeY;
    private byte waitTicks;
    private byte waitCount;
    private byte stepCountX;
    private byte stepCountY;
    private byte state2;

    /** Event run when this monster reaches the player; 0 starts a battle instead. */
    private byte dropItem;

    public boolean frozen = false;
    private byte speed2 = 2;

    public Monster(Image image, byte[][] frames, byte[][][] frameParts, byte[][] pieceData) {
        super(image, frames, frameParts, pieceData);
        type = 0x10;
        loopCount = 2;
    }

    public final void parseData(byte[] data) {
        homeX = posX;
        homeY = posY;
        startDirX = dirX = data[2];
        startDirY = dirY = data[3];
        rangeX = data[4];
        rangeY = data[5];
        waitLimit = data[6];
        dropItem = data[7];
        speed = 3;
        collisionTop = 8;
        super.collisionLeft = -20;
        super.collisionRight = 20;
        super.collisionBottom = -32;
        boundMaxY = 0;
        boundMinX = -15;
        boundMinY = 15;
        boundMaxX = -30;
    }

    public final void update() {
        int i;
        if (frozen) return;
        switch (state2) {
            case 0:
                if (rangeX != 0) {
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
                if (GameState.inBattle) break;
                if (collidesWithAttack(posX, posY, GameState.actors[GameState.party[0]])) {
                    state2 = 1;
                    return;
                }
                break;
            case 1:
                if (posX > ((SpriteBase) GameState.actors[GameState.party[0]]).posX) posX -= speed2;
                else posX += speed2;
                if (posY > ((SpriteBase) GameState.actors[GameState.party[0]]).posY) posY -= speed2;
                else posY += speed2;
                i = ((ImageLoader.square(posX - ((SpriteBase) GameState.actors[GameState.party[0]]).posX)) + (ImageLoader.square(posY - ((SpriteBase) GameState.actors[GameState.party[0]]).posY)));
                if (i > 2500) {
                    state2 = 2;
                    return;
                }
                if (GameState.actors[GameState.party[0]].collidesWithAttack(((SpriteBase) GameState.actors[GameState.party[0]]).posX, ((SpriteBase) GameState.actors[GameState.party[0]]).posY, this)) {
                    if (dropItem != 0) {
                        EventScript.getInstance().jumpIfFlagSet(dropItem);
                    } else {
                        GameScreen.getInstance().startGame();
                    }
                    GameScreen.getInstance().showHud = false;
                    state2 = 3;
                    setHidden(false);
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
                i = (ImageLoader.square(posX - homeX)) + (ImageLoader.square(posY - homeY));
                if (i < 100) {
                    posX = homeX;
                    posY = homeY;
                    state2 = 0;
                    stepCountX = 0;
                    stepCountY = 0;
                    dirX = startDirX;
                    dirY = startDirY;
                }
                if (collidesWithAttack(posX, posY, GameState.actors[GameState.party[0]])) {
                    state2 = 1;
                    return;
                }
                break;
            case 3:
                waitTicks++;
                if (waitTicks == 25) {
                    waitTicks = 0;
                    waitCount++;
                    if (waitCount == waitLimit) {
                        state2 = 0;
                        setPosition(homeX, homeY);
                        stepCountX = 0;
                        stepCountY = 0;
                        dirX = startDirX;
                        dirY = startDirY;
                        setHidden(true);
                    }
                }
                break;
        }
    }

    public final void init() {
        if (frozen) return;
        tick();
    }

}
