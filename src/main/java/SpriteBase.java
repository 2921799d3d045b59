/*
 * Base class of animated map objects, each drawn from an image plus three tables. frames maps a
 * sequence and frame number to a composite, read unsigned so up to 255. frameParts lists each
 * composite's parts as {piece, flags, dx, dy}, and pieceData holds, per piece, the values passed
 * to Painter.drawRegion. load places a sprite from level data, tick and nextFrame step the
 * animation, and four draw methods paint a frame, two of them relative to GameScreen's camera.
 * Bound, collision and attack boxes are offsets from posX and posY, used for visibility and
 * overlap tests.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SpriteBase {
  public boolean hidden = false;

  private byte[][] pieceData;

  private byte[][][] frameParts;

  public byte[][] frames;
  public Image image;
  public short type;
  public short boundTop;
  public short boundLeft;
  public short boundRight;
  public short boundBottom;
  /**
   * The default collision box spans -6..6 across and -6..0 down around the position.
   */
  public short collisionBottom = 0;
  public short collisionLeft = -6;
  public short collisionRight = 6;
  public short collisionTop = -6;
  public short attackBottom = 0;
  public short attackLeft = -6;
  public short attackRight = 6;
  public short attackTop = -6;
  public short attackSpan = 12;
  public short attackPadding = 6;

  /**
   * Direction 0 to 3, derived from the sequence by setDirection.
   */
  public byte direction;
  public int layer;
  public byte frameDuration;
  public byte speed = 4;
  public int timer = 0;

  public int sequence;

  public int frameIndex;

  public int posX;

  public int posY;

  private boolean persistent;

  public boolean flipX;

  public boolean flipY;

  public boolean rotated;

  public boolean mirrored;

  public boolean blocked;

  public byte spawnType;

  /**
   * Ticks each frame stays up; 1 advances every tick.
   */
  public byte loopCount = 1;
  public byte frameTick = 0;
  public byte state = 0;

  /**
   * Scratch values shared by the draw methods and overwritten by each call.
   */
  private byte pieceFlags;
  private int drawX;
  private int drawY;
  private int pieceIndex;
  private int currentPiece;

  public SpriteBase(Image image, byte[][] pieceData, byte[][][] frameParts, byte[][] frames)
  {
    this.image = image;
    this.pieceData = pieceData;
    this.frameParts = frameParts;
    this.frames = frames;
  }

  public SpriteBase(Image source)
  {
    this.image = source;
  }

  public SpriteBase()
  {
  }

  public final void advanceTimer(int delta) { this.timer += delta; }


  public final void setTimer(int newTime)
  {
    this.timer = newTime;
  }

  public int getFrameCount(int seq)
  {
    return this.frames[seq].length;
  }

  public final void setPosition(int newX, int newY) { this.posX = newX;
    this.posY = newY; }


  /**
   * info gives the position and params[0] the starting sequence. params[1] is a bit set: 0x2
   * persistent, 0x4 hidden, 0x8 flipX, 0x10 flipY, 0x20 rotated, 0x40 mirrored, 0x80 blocked.
   */
  public final void load(int id, short[] info, byte[] params)
  {
    setPosition(info[0], info[1]);

    this.sequence = params[0];

    this.persistent = ((params[1] & 0x2) != 0);
    this.hidden = ((params[1] & 0x4) != 0);
    this.flipX = ((params[1] & 0x8) != 0);
    this.flipY = ((params[1] & 0x10) != 0);
    this.rotated = ((params[1] & 0x20) != 0);
    this.mirrored = ((params[1] & 0x40) != 0);
    this.blocked = ((params[1] & 0x80) != 0);

    // Runs after the flags are set, so subclass parsing can read or override them; layer is
    // assigned only afterwards.
    parseData(params);

    this.layer = id;
  }

  public abstract void parseData(byte[] params);

  public final void move(int offsetX, int offsetY) {
    this.posX += offsetX;
    this.posY += offsetY;
  }

  /**
   * Resetting frameTick gives the new frame its full loopCount ticks.
   */
  public final void setFrameIndex(int idx) {
    this.frameIndex = idx;
    this.frameTick = 0;
  }

  /**
   * frameTick counts up to loopCount before the frame advances, so loopCount 3 shows each frame
   * for 3 ticks. A frameIndex past the sequence's end forces an immediate advance, which nextFrame
   * wraps to 0.
   */
  public void tick() {
    this.frameTick = (byte)(this.frameTick + 1);
    if (this.frameIndex >= this.frames[this.sequence].length)
      this.frameTick = this.loopCount;
    if (this.frameTick >= this.loopCount) {
      this.frameTick = 0;
      nextFrame();
    }
  }

  /**
   * Unlike setDirection, this restarts the animation at frame 0.
   */
  public final void setSequence(int seq)
  {
    this.sequence = seq;
    this.frameIndex = 0;
    this.frameTick = 0;
  }

  /**
   * Sequences 0 to 3 give directions 0 to 3 with frameDuration 4, and sequences 4 to 7 give the
   * same directions with 5; e.g. 6 gives direction 2. Other values still set the sequence but keep
   * the old direction and frameDuration. frameIndex is never reset here.
   */
  public final void setDirection(int dir) {
    this.sequence = dir;
    switch (this.sequence) {
    case 0:
      this.direction = 0;
      this.frameDuration = 4;
      break;
    case 1:
      this.direction = 1;
      this.frameDuration = 4;
      break;
    case 2:
      this.direction = 2;
      this.frameDuration = 4;
      break;
    case 3:
      this.direction = 3;
      this.frameDuration = 4;
      break;
    case 4:
      this.direction = 0;
      this.frameDuration = 5;
      break;
    case 5:
      this.direction = 1;
      this.frameDuration = 5;
      break;
    case 6:
      this.direction = 2;
      this.frameDuration = 5;
      break;
    case 7:
      this.direction = 3;
      this.frameDuration = 5;
      break;
    }
  }

  /**
   * Calls turn(4, direction), so the sprite falls back to the sequence equal to its direction;
   * e.g. from sequence 6 it goes to 2.
   */
  public final void resetDirection(int targetDir) { turn(4, this.direction); }


  /**
   * Action 4 picks sequence targetDir and action 5 picks targetDir + 4. Any other action, or a
   * direction outside 0 to 3, changes nothing.
   */
  public final void turn(int action, int targetDir)
  {
    switch (targetDir) {
    case 0:
      switch (action) {
      case 4:
        setDirection(0);
        break;
      case 5:
        setDirection(4);
      }
      break;
    case 1:
      switch (action) {
      case 4:
        setDirection(1);
        break;
      case 5:
        setDirection(5);
      }
      break;
    case 2:
      switch (action) {
      case 4:
        setDirection(2);
        break;
      case 5:
        setDirection(6);
      }
      break;
    case 3:
      switch (action) {
      case 4:
        setDirection(3);
        break;
      case 5:
        setDirection(7);
      }
    }
  }

  public void nextFrame() {
    this.frameIndex = (++this.frameIndex >= this.frames[this.sequence].length ? 0 : this.frameIndex);
  }

  public void onFrameEvent(int phase, int actorIndex) {
  }

  /**
   * Works like draw but for any sequence, frame and position, still shifted by the camera.
   */
  public final void drawAt(Graphics g, int sequence, int frameIndex, int x, int y) {
    this.currentPiece = (this.frames[sequence][frameIndex] & 0xFF);
    for (int i = 0; i < this.frameParts[this.currentPiece].length; i++) {
      this.pieceIndex = this.frameParts[this.currentPiece][i][0];
      this.pieceFlags = this.frameParts[this.currentPiece][i][1];
      this.drawX = (x + this.frameParts[this.currentPiece][i][2] - GameScreen.cameraX);
      this.drawY = (y + this.frameParts[this.currentPiece][i][3] - GameScreen.cameraY);
      // Flags above 3 swap which piece value moves which axis. With piece values [0]=20 and
      // [1]=10: flags 1 lowers x by 10, flags 4 lowers x by 20, flags 6 adds those 20 back, and
      // flags 5 also lowers y by 10. Below 4, bit 2 lowers y by 20.
      if (this.pieceFlags > 3) {
        this.drawX -= (this.pieceData[this.pieceIndex][0] & 0xFF);
        if ((this.pieceFlags & 0x2) != 0) {
          this.drawX += this.pieceData[this.pieceIndex][0];
        }
        if ((this.pieceFlags & 0x1) != 0) {
          this.drawY -= this.pieceData[this.pieceIndex][1];
        }
      } else {
        if ((this.pieceFlags & 0x1) != 0) {
          this.drawX -= this.pieceData[this.pieceIndex][1];
        }
        if ((this.pieceFlags & 0x2) != 0) {
          this.drawY -= this.pieceData[this.pieceIndex][0];
        }
      }
      Painter.drawRegion(g, this.image, this.pieceData[this.pieceIndex][2] & 0xFF, this.pieceData[this.pieceIndex][3] & 0xFF, this.pieceData[this.pieceIndex][1] & 0xFF, this.pieceData[this.pieceIndex][0] & 0xFF, this.pieceFlags, this.drawX, this.drawY);
    }
  }

  /**
   * Paints the current frame at posX and posY minus the camera, without checking hidden.
   */
  public void draw(Graphics g) {
    this.currentPiece = (this.frames[this.sequence][this.frameIndex] & 0xFF);
    for (int i = 0; i < this.frameParts[this.currentPiece].length; i++) {
      this.pieceIndex = this.frameParts[this.currentPiece][i][0];
      this.pieceFlags = this.frameParts[this.currentPiece][i][1];
      this.drawX = (this.posX + this.frameParts[this.currentPiece][i][2] - GameScreen.cameraX);
      this.drawY = (this.posY + this.frameParts[this.currentPiece][i][3] - GameScreen.cameraY);
      if (this.pieceFlags > 3) {
        this.drawX -= (this.pieceData[this.pieceIndex][0] & 0xFF);
        if ((this.pieceFlags & 0x2) != 0) {
          this.drawX += this.pieceData[this.pieceIndex][0];
        }
        if ((this.pieceFlags & 0x1) != 0) {
          this.drawY -= this.pieceData[this.pieceIndex][1];
        }
      } else {
        if ((this.pieceFlags & 0x1) != 0) {
          this.drawX -= this.pieceData[this.pieceIndex][1];
        }
        if ((this.pieceFlags & 0x2) != 0) {
          this.drawY -= this.pieceData[this.pieceIndex][0];
        }
      }
      Painter.drawRegion(g, this.image, this.pieceData[this.pieceIndex][2] & 0xFF, this.pieceData[this.pieceIndex][3] & 0xFF, this.pieceData[this.pieceIndex][1] & 0xFF, this.pieceData[this.pieceIndex][0] & 0xFF, this.pieceFlags, this.drawX, this.drawY);
    }
  }

  /**
   * Builds a runtime sprite from a template by its type code, handing over only the image and the
   * three tables; position and flags come later, e.g. from load. Type 512 copies through TileMap's
   * constructor, so the template must be a TileMap. Type 2 gets no tables, and any unlisted code
   * gives a FixedSprite.
   */
  public static SpriteBase createByType(SpriteBase template)
  {
    switch (template.type) {
    case 8:
      return new Effect(template.image, template.pieceData, template.frameParts, template.frames);
    case 16:
      return new Monster(template.image, template.pieceData, template.frameParts, template.frames);
    case 64:
      return new Walker(template.image, template.pieceData, template.frameParts, template.frames);
    case 32:
      return new FrameEffect(template.image, template.pieceData, template.frameParts, template.frames);
    case 128:
      return new Enemy(template.image, template.pieceData, template.frameParts, template.frames);
    case 512:
      return new TileMap((TileMap)template);
    case 2:
      return new BoundsSprite();
    }
    return new FixedSprite(template.image, template.pieceData, template.frameParts, template.frames);
  }

  public boolean isOnScreen() {
    // A hidden sprite counts as off screen unless it is persistent; a persistent one is still
    // tested against the view.
    if ((this.hidden) && (!this.persistent)) {
      return false;
    }

    // The bound box, moved to the position, must overlap the 240 by 320 view at the camera, and
    // edges that only touch don't count. E.g. cameraX 100, posX 80 and boundRight 30 reach 110,
    // which passes the left-edge test.
    return (this.boundRight + this.posX > GameScreen.cameraX) && (this.boundLeft + this.posX < GameScreen.cameraX + 240) && (this.boundTop + this.posY < GameScreen.cameraY + 320) && (this.boundBottom + this.posY > GameScreen.cameraY);
  }

  public final void setVisible(boolean show)
  {
    this.hidden = (!show);
  }

  /**
   * Puts this sprite's collision box at (x, y) rather than its position, so a move can be tested
   * before it is made. The test is against the other sprite's bound box, and touching edges don't
   * collide.
   */
  public final boolean collidesWith(int x, int y, SpriteBase other)
  {
    return (this.collisionTop + y < other.boundBottom + other.posY) && (this.collisionBottom + y > other.boundTop + other.posY) && (this.collisionLeft + x < other.boundRight + other.posX) && (this.collisionRight + x > other.boundLeft + other.posX);
  }

  /**
   * Same test against the other sprite's attack box, whose vertical span runs from attackTop down
   * to its posY.
   */
  public final boolean collidesWithAttack(int x, int y, SpriteBase other)
  {
    return (this.collisionTop + y < 0 + other.posY) && (this.collisionBottom + y > other.attackTop + other.posY) && (this.collisionLeft + x < other.attackRight + other.posX) && (this.collisionRight + x > other.attackLeft + other.posX);
  }

  public abstract void update();

  public abstract void init();

  /**
   * World-coordinate form of draw: it applies no camera shift and skips hidden sprites.
   */
  public void drawWorld(Graphics g) {
    if (this.hidden) return;

    this.currentPiece = (this.frames[this.sequence][this.frameIndex] & 0xFF);
    for (int i = 0; i < this.frameParts[this.currentPiece].length; i++) {
      this.pieceFlags = this.frameParts[this.currentPiece][i][1];
      this.pieceIndex = this.frameParts[this.currentPiece][i][0];
      this.drawX = (this.posX + this.frameParts[this.currentPiece][i][2]);
      this.drawY = (this.posY + this.frameParts[this.currentPiece][i][3]);
      if (this.pieceFlags > 3) {
        this.drawX -= (this.pieceData[this.pieceIndex][0] & 0xFF);
        if ((this.pieceFlags & 0x2) != 0) {
          this.drawX += this.pieceData[this.pieceIndex][0];
        }
        if ((this.pieceFlags & 0x1) != 0) {
          this.drawY -= this.pieceData[this.pieceIndex][1];
        }
      } else {
        if ((this.pieceFlags & 0x1) != 0) {
          this.drawX -= this.pieceData[this.pieceIndex][1];
        }
        if ((this.pieceFlags & 0x2) != 0) {
          this.drawY -= this.pieceData[this.pieceIndex][0];
        }
      }
      Painter.drawRegion(g, this.image, this.pieceData[this.pieceIndex][2] & 0xFF, this.pieceData[this.pieceIndex][3] & 0xFF, this.pieceData[this.pieceIndex][1] & 0xFF, this.pieceData[this.pieceIndex][0] & 0xFF, this.pieceFlags, this.drawX, this.drawY);
    }
  }

  /**
   * The sprite can't be drawn or ticked after this, since those steps read the dropped tables.
   */
  public void release()
  {
    this.pieceData = null;
    this.frameParts = null;
    this.frames = null;
    this.image = null;
  }

  /**
   * Draws any frame group and frame at the sprite's own position without the camera, and skips
   * hidden sprites; every piece offset here is read unsigned.
   */
  public final void drawFrame(Graphics g, int frameGroup, int frameIndex) {
    if (this.hidden) return;

    this.currentPiece = (this.frames[frameGroup][frameIndex] & 0xFF);
    for (int i = 0; i < this.frameParts[this.currentPiece].length; i++) {
      this.drawX = (this.posX + this.frameParts[this.currentPiece][i][2]);
      this.drawY = (this.posY + this.frameParts[this.currentPiece][i][3]);
      this.pieceFlags = this.frameParts[this.currentPiece][i][1];
      this.pieceIndex = this.frameParts[this.currentPiece][i][0];
      if (this.pieceFlags > 3) {
        this.drawX -= (this.pieceData[this.pieceIndex][0] & 0xFF);
        if ((this.pieceFlags & 0x2) != 0) {
          this.drawX += this.pieceData[this.pieceIndex][0] & 0xFF;
        }
        if ((this.pieceFlags & 0x1) != 0)
          this.drawY -= (this.pieceData[this.pieceIndex][1] & 0xFF);
      }
      else {
        if ((this.pieceFlags & 0x1) != 0) {
          this.drawX -= (this.pieceData[this.pieceIndex][1] & 0xFF);
        }
        if ((this.pieceFlags & 0x2) != 0) {
          this.drawY -= (this.pieceData[this.pieceIndex][0] & 0xFF);
        }
      }
      Painter.drawRegion(g, this.image, this.pieceData[this.pieceIndex][2] & 0xFF, this.pieceData[this.pieceIndex][3] & 0xFF, this.pieceData[this.pieceIndex][1] & 0xFF, this.pieceData[this.pieceIndex][0] & 0xFF, this.pieceFlags, this.drawX, this.drawY);
    }
  }
}
