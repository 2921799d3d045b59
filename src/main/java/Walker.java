/*
 * Moves a walker through the tile map in sub-steps no longer than a tile. It stops against terrain
 * tiles and against visible sprites of types 8, 32 and 128, then slides sideways to slip around
 * corners. Terrain probes read the 16-pixel tiles under the attack box; tiles 9 to 17 pass their
 * value to EventScript instead of blocking. Object probes keep the sprite they hit in target for
 * the push-back that follows. parseData fixes the boxes and registers the walker in
 * GameState.actors, and draw overlays a balloon animation that onFrameEvent starts.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Walker extends SpriteBase {
 private byte heroIndex;
 private short stepLimit = 20;
 private byte balloonSequence = 0;
 private byte balloonFrame = 0;
 private boolean animating = false;
 private byte frameDelay = 0;
 private SpriteBase target;
 public SpriteBase touchedObject;
 public SpriteBase linkedEntity;
 private boolean bumped = false;
 private byte remaining;
 private byte savedSpeed;

 public Walker(Image image, byte[][] pieceData, byte[][][] frameParts, byte[][] frames) {
  super(image, pieceData, frameParts, frames);
  super.type = 64;
  loopCount = 3;
 }

 public final void parseData(byte[] instanceData) {
  spawnType = instanceData[2];
  // Spawn byte -1 gives actor slot 0, and -2 gives slot 1.
  heroIndex = (byte) (-(instanceData[2]) - 1);
  attackSpan = 6;
  attackPadding = 6;
  speed = 4;
  collisionBottom = 1;
  super.collisionLeft = -5;
  super.collisionRight = 5;
  super.collisionTop = -6;
  super.attackBottom = 0;
  super.attackLeft = -3;
  attackRight = 3;
  super.attackTop = -6;
  boundBottom = 0;
  boundLeft = -10;
  boundRight = 10;
  boundTop = -35;
  super.type = 64;
  GameState.actors[heroIndex] = this;
 }

 public final void onFrameEvent(int frameIdx, int blendVal) {
  balloonSequence = (byte) frameIdx;
  balloonFrame = 0;
  frameDelay = 0;
  animating = true;
 }
 public final void draw(Graphics graphics) {
  super.draw(graphics);
  if (animating) {
   if (balloonFrame < GameData.animation.getFrameCount(balloonSequence)) {
    GameData.animation.drawAt(graphics, balloonSequence, balloonFrame, super.posX - 10, super.posY - 27);
    // frameDelay counts from 1 up to loopCount and then wraps to 0, so with a loopCount of 3 each
    // balloon frame stays for 4 draws; the animation advances in draw, not in update.
    frameDelay = (++frameDelay > GameData.animation.loopCount) ? (byte) 0 : frameDelay;
    if (frameDelay == GameData.animation.loopCount) {
     balloonFrame++;
    }
   } else {
    // Past the last frame the balloon stops until onFrameEvent restarts it.
    animating = false;
   }
  }
 }
 public final void update() {
 }

 public final void init() {
  tick();
 }

 /**
  * Returns true for the first non-hidden visible sprite of type 8, 32 or 128 that
  * collidesWithAttack reports at the probe point, and stores that sprite in target for move().
  */
 private boolean collidesWithObject(int px, int py) {
  GameScreen screen = GameScreen.getInstance();
  GameData data = GameData.getInstance();

  for (int index = 0; index < screen.visibleCount; index++) {
   if (!data.spriteList[screen.visibleIndexes[index]].hidden) {
    switch (data.spriteList[screen.visibleIndexes[index]].type) {
     case 8: /* fall through */
     case 32: /* fall through */
     case 128:
      if (collidesWithAttack(px, py, data.spriteList[screen.visibleIndexes[index]])) {
       target = data.spriteList[screen.visibleIndexes[index]];
       return true;
      }
      break;
     default:
      break;
    }
   }
  }

  return false;
 }

 /** 被地形或物体阻挡时返回 true。 */
 public final boolean isBlockedAt(int px, int py) {
  if (collidesWithTerrain(px, py) || collidesWithObject(px, py)) {
   return true;
  }
  return false;
 }

 /**
  * Covers the same tiles as collidesWithTerrain but reports only event tiles and tile -2; an event
  * tile clears keys and starts its script without stepping back.
  */
 public final boolean touchesTerrainItem(int px, int py) {
  // Tile range of the attack box, whose bottom is at py: with px 40, py 40 and the box set in
  // parseData, x spans 37 to 43 and y spans 34 to 40, all inside tile 2.
  int minTileX = (px + super.attackLeft) >> 4;
  int maxTileX = (px + attackRight) >> 4;
  int minTileY = (py + super.attackTop) >> 4;
  int maxTileY = py >> 4;
  int ty, tx;

  for (tx = minTileX; tx <= maxTileX; tx++) {
   for (ty = minTileY; ty <= maxTileY; ty++) {
    byte tile = TileMap2.getInstance().getTileAt(tx, ty);
    switch (tile) {
     case 9: /* fall through */
     case 10: /* fall through */
     case 11: /* fall through */
     case 12: /* fall through */
     case 13: /* fall through */
     case 14: /* fall through */
     case 15: /* fall through */
     case 16: /* fall through */
     case 17:
      GameCanvas.pressedKeys = 0;
      EventScript.getInstance().seekTarget(tile);
      return true;
     case -2:
      return true;
     default:
      break;
    }
   }
  }

  return false;
 }

 private boolean collidesWithTerrain(int px, int py) {
  int minTileX = (px + super.attackLeft) >> 4;
  int maxTileX = (px + attackRight) >> 4;
  int minTileY = (py + super.attackTop) >> 4;
  int maxTileY = py >> 4;
  for (int tx = minTileX; tx <= maxTileX; tx++) {
   for (int ty = minTileY; ty <= maxTileY; ty++) {
    byte tile = TileMap2.getInstance().getTileAt(tx, ty);
    switch (tile) {
     case 9: /* fall through */
     case 10: /* fall through */
     case 11: /* fall through */
     case 12: /* fall through */
     case 13: /* fall through */
     case 14: /* fall through */
     case 15: /* fall through */
     case 16: /* fall through */
     case 17:
      if (px != super.posX || py != super.posY) {
       break; // a probe of a place the walker has not reached: no step back, no event
      }
      // 触发点：退回一步并启动事件，不算阻挡
      switch (direction) {
       case 0:
        move(0, speed);
        break;
       case 1:
        move(0, -speed);
        break;
       case 2:
        move(speed, 0);
        break;
       case 3:
        move(-speed, 0);
        break;
      }
      resetDirection(4);
      
      GameCanvas.pressedKeys = 0;
      EventScript.getInstance().seekTarget(tile);
      return false;
     // Tiles -2 and 0 always block. Tiles 1 to 8 block only when the box crosses certain tile
     // edges: 1 top, 2 left, 3 bottom, 4 right, 5 left or top, 6 left or bottom, 7 bottom or
     // right, 8 right or top.
     case -2: /* fall-through */
     case 0:
      return true;
     case 1:
      if (py + super.attackTop < ty << 4) {
       return true;
      }
      break;
     case 2:
      if (px + super.attackLeft < tx << 4) {
       return true;
      }
      break;
     case 3:
      if (py > (ty + 1) << 4) {
       return true;
      }
      break;
     case 4:
      if (px + attackRight > (tx + 1) << 4) {
       return true;
      }
      break;
     case 5:
      if (px + super.attackLeft < tx << 4 || py + super.attackTop < ty << 4) {
       return true;
      }
      break;
     case 6:
      if (px + super.attackLeft < tx << 4 || py > (ty + 1) << 4) {
       return true;
      }
      break;
     case 7:
      if (py > (ty + 1) << 4 || px + attackRight > (tx + 1) << 4) {
       return true;
      }
      break;
     case 8:
      if (px + attackRight > (tx + 1) << 4 || py + super.attackTop < ty << 4) {
       return true;
      }
      break;
     default:
      break;
    }
   }
  }
  return false;
 }

 /**
  * Splits speed into chunks of at most tileWidth so that no chunk can skip past a tile, and stores
  * each chunk in speed while it runs; a speed of zero or less moves nothing. With tileWidth 16, a
  * speed of 20 runs as 16 and then 4.
  */
 public final void move() {
  savedSpeed = remaining = speed;

  while (remaining > 0) {
   speed = remaining < TileMap2.tileWidth ? remaining : TileMap2.tileWidth;
   remaining -= speed;

   switch (direction) {
    case 0:
     move(0, -speed);
     if (collidesWithTerrain(super.posX, super.posY)) {
      // Snaps the box top down to the next tile line: posY 37 gives a top of 31, (31 + 16) % 16 is
      // 15, so the walker moves 1 and the top sits at 32; adding 16 keeps the remainder
      // non-negative for tops down to -16.
      move(0, 16 - (super.attackTop + super.posY + 16) % 16);
      bumped = true;
     }

     if (collidesWithObject(super.posX, super.posY)) {
      // Pushes the walker out below the blocking sprite so that posY equals target.posY minus
      // collisionTop.
      move(0, this.target.posY - super.posY - super.collisionTop);
      bumped = true;
     }
     break;
    case 1:
     move(0, speed);
     if (collidesWithTerrain(super.posX, super.posY)) {
      // Snaps up to the last pixel above the tile line: posY 50 moves by -3 to 47.
      move(0, -(super.posY) % 16 - 1);
      bumped = true;
     }

     if (collidesWithObject(super.posX, super.posY)) {
      // Places the walker just above the target's attack box top, less collisionBottom.
      move(0, target.posY + target.attackTop - super.posY - collisionBottom);
      bumped = true;
     }
     break;
    case 2:
     move(-speed, 0);
     if (collidesWithTerrain(super.posX, super.posY)) {
      // The same snap as for upward movement, applied to the box's left edge.
      move(16 - (super.posX + super.attackLeft + 16) % 16, 0);
      bumped = true;
     }

     if (collidesWithObject(super.posX, super.posY)) {
      // Lines up the collision box's left edge with the target's attack box right edge.
      move(target.posX + target.attackRight - super.posX - super.collisionLeft, 0);
      bumped = true;
     }
     break;
    case 3:
     move(speed, 0);
     if (collidesWithTerrain(super.posX, super.posY)) {
      // The same snap as for downward movement, applied to the right edge.
      move(-(super.posX + attackRight) % 16 - 1, 0);
      bumped = true;
     }

     if (collidesWithObject(super.posX, super.posY)) {
      // Places the walker so its collision box right edge touches the target's attack box left
      // edge.
      move(target.posX + target.attackLeft - super.posX - super.collisionRight, 0);
      bumped = true;
     }
   }

   // After a bump, probes sideways offsets on both sides for a spot where the current row or
   // column is free and one more step forward is also free, then shifts toward it by at most
   // speed. A side drops out once its own sideways spot is blocked.
   if (bumped) {
    boolean checkFront = true;
    boolean checkBack = true;
    int offset;

    switch (direction) {
     case 0:
      offset = 0;
      while (offset < stepLimit) {
       if (checkFront) {
        if (isBlockedAt(posX + offset, posY)) {
         checkFront = false;
        } else if (!isBlockedAt(posX + offset, posY - speed)) {
         move(offset > speed ? speed : offset, 0);
         break;
        }
       }
       if (checkBack) {
        if (isBlockedAt(posX - offset, posY)) {
         checkBack = false;
        } else if (!isBlockedAt(posX - offset, posY - speed)) {
         move(offset > speed ? -speed : -offset, 0);
         break;
        }
       }
       // Keeps the last probe at stepLimit - 1: with stepLimit 20 and attackSpan 6, the offsets
       // probed are 0, 6, 12, 18 and 19.
       if (offset > stepLimit - attackSpan - 1 && offset < stepLimit - 1) {
        offset = stepLimit - attackSpan - 1;
       }
       offset += attackSpan;
      }
      break;
     case 1:
      offset = 0;
      while (offset < stepLimit) {
       if (checkFront) {
        if (isBlockedAt(posX + offset, posY)) {
         checkFront = false;
        } else if (!isBlockedAt(posX + offset, posY + speed)) {
         move(offset > speed ? speed : offset, 0);
         break;
        }
       }
       if (checkBack) {
        if (isBlockedAt(posX - offset, posY)) {
         checkBack = false;
        } else if (!isBlockedAt(posX - offset, posY + speed)) {
         move(offset > speed ? -speed : -offset, 0);
         break;
        }
       }
       if (offset > stepLimit - attackSpan - 1 && offset < stepLimit - 1) {
        offset = stepLimit - attackSpan - 1;
       }
       offset += attackSpan;
      }
      break;
     // Horizontal movement probes vertical offsets, using attackPadding as the stride.
     case 2:
      offset = 0;
      while (offset < stepLimit) {
       if (checkFront) {
        if (isBlockedAt(posX, posY + offset)) {
         checkFront = false;
        } else if (!isBlockedAt(posX - speed, posY + offset)) {
         move(0, offset > speed ? speed : offset);
         break;
        }
       }
       if (checkBack) {
        if (isBlockedAt(posX, posY - offset)) {
         checkBack = false;
        } else if (!isBlockedAt(posX - speed, posY - offset)) {
         move(0, offset > speed ? -speed : -offset);
         break;
        }
       }
       if (offset > stepLimit - attackPadding - 1 && offset < stepLimit - 1) {
        offset = stepLimit - attackPadding - 1;
       }
       offset += attackPadding;
      }
      break;
     case 3:
      offset = 0;
      while (offset < stepLimit) {
       if (checkFront) {
        if (isBlockedAt(posX, posY + offset)) {
         checkFront = false;
        } else if (!isBlockedAt(posX + speed, posY + offset)) {
         move(0, offset > speed ? speed : offset);
         break;
        }
       }
       if (checkBack) {
        if (isBlockedAt(posX, posY - offset)) {
         checkBack = false;
        } else if (!isBlockedAt(posX + speed, posY - offset)) {
         move(0, offset > speed ? -speed : -offset);
         break;
        }
       }
       if (offset > stepLimit - attackPadding - 1 && offset < stepLimit - 1) {
        offset = stepLimit - attackPadding - 1;
       }
       offset += attackPadding;
      }
    }
    // Cleared for each chunk so the next chunk slides only if it bumps as well.
    bumped = false;
   }
  }
  // Restores the real speed that the chunk loop overwrote.
  speed = savedSpeed;
 }
}
