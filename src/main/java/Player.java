/*
 * Runs the player-controlled unit each frame: update reads keys and drives a state machine keyed
 * by numeric states, moving the unit through walking, carrying, jumping, hanging, riding and
 * attack states. Movement goes through applyMotion and moveWithCollision. Their tile scans trade
 * height for tile levels of 20 pixels and call requestMove, which beginMoveAction turns into the
 * airborne states 50 and 51, with speeds taken from applyActionParams. Other objects reach it
 * through handleEvent (touching, leaving, pushes, damage), and animation tags reach it through
 * handleAction, which starts effects, shots and follow-up states; preUpdate must run first in a
 * frame to fix the anchor, and the tail of update clears the one-frame inputs pendingDirection,
 * jumping and guarded.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Static fields are shared by all Player instances, so weapons, combo counters, the guard latch,
 * the shake and the single live shot are common to every unit of this class.
 */
public class Player extends Unit {
   /**
    * The object he stands on. While it is set and not type 3, update copies its height each frame
    * and applyMotion adds its movement since its anchor, so he rides along. handleEvent sets it on
    * landing (event 4) and clears it on leaving (event 5).
    */
   public GameObject grabbed;
   /**
    * Set when action 106 spawns the type 80 actor aimed at him. State 106 waits until it is false,
    * and updateInvulnerability leaves flag 8 alone while it is set.
    */
   public boolean inSplash;
   /**
    * Recomputed at the start of each update from the last tileType; while it is true, releasing
    * the keys never leads to state 104.
    */
   private boolean onSlope;
   /**
    * Grows by frameDelta in beginMoveAction while he is in state 1; a move that is not immediate
    * starts only once it exceeds 80.
    */
   public int moveTimer;
   /**
    * Direction of a push from event 104 or 108, or -1 for none, with pendingSpeed as its speed.
    * update resets it to -1 at the end of each frame, so a push must be resent every frame it
    * lasts.
    */
   public int pendingDirection = -1;
   public int pendingSpeed = 0;
   /**
    * 0 when the push came from event 104, 1 from event 108; under mode 1 returnToBase and
    * beginMoveAction act only while he already moves horizontally.
    */
   public int pendingMode;
   /**
    * Set by event 106 and cleared at the end of each update. In the walking branch of
    * moveWithCollision it makes him move without step scans unless the probed tile is 16.
    */
   public boolean jumping;
   public boolean idleFlag;
   public GameObject carriedItem;
   public boolean paused;
   public boolean invulnerable;
   /**
    * Bit n set means weapon n is owned; addWeapon sets bits and cycleWeapon searches them.
    */
   public static int ownedWeapons;
   /**
    * -1 for none. attackNearby maps 0 to the combo states, 1 to the volley state 144 and 2 to
    * state 147, and renderOverlay draws an extra sprite for 3.
    */
   public static int currentWeapon = -1;
   /**
    * Set by action 143 and used up by a type 12 object with params[6] equal to 2 in state 0 or
    * 123, which then goes to state 124 along with its target.
    */
   public static boolean specialReady;
   /**
    * Meter for state 120: each press of key 5 adds 500 while the target is in state 0, and each
    * frame removes frameDelta. Dropping below 0 gives up, and rising above 3000 succeeds.
    */
   public static int chargeLevel;
   /**
    * Height that states 125 to 128 pull toward, set by event 100 to value levels of 20 pixels plus
    * 4 pixels; for value 2 that is 44 pixels in fixed point.
    */
   public static int dropHeight;
   /**
    * The single live shot. Action 148 ends any previous one with state -2 before spawning the
    * next, and a hit in event 0 (past its immunity checks) and the actions for states 5, 20 and
    * 152 end it too.
    */
   public static GameObject projectile;
   /**
    * True when the last shot of action 148 found an aim target.
    */
   public static boolean hasAimTarget;
   /**
    * Whether he was riding something when that shot was fired.
    */
   public static boolean lockedOn;
   /**
    * Value of guarded in the previous frame. update compares the two and drops to state 0 on the
    * ground when guarding starts or stops.
    */
   private static boolean wasGuarded;
   /**
    * Latched true by event 102 with value 0 during a frame and cleared at the end of update. While
    * it is true, walking speed is 512 and walking and idling use states 130 and 129.
    */
   private static boolean guarded;
   /**
    * Limits each combo swing (states 200 and 201) to one hit effect; the action for 200 or 201
    * clears it at the start of a swing.
    */
   private static boolean spawnedEffect;
   /**
    * frameCount at the first dash into state 141 of a combo window, or 0 when no window is open.
    */
   public static int comboStartTime;
   /**
    * Dashes counted by tag 18 action 141 in the current window; in play mode 0, three within 5000
    * trigger state 143.
    */
   public static int comboCount;
   public GameObject lastTarget;
   private int savedX;
   private int savedY;
   /**
    * True only while returnToBase runs resolve. requestMove then drops moves whose speed is not
    * above 0, unless the push mode is 0.
    */
   private static boolean resolving = false;
   /**
    * 0 when no shake runs; update flips its sign each frame while a companion is carried.
    */
   private static int shakeMode;
   /**
    * Current shake offsets in pixels, added to the carried companion. Each frame they flip sign
    * and the positive one shrinks by 1, until both are 0.
    */
   private static int shakeDX;
   private static int shakeDY;
   /**
    * Position in comboStates of the last swing.
    */
   private static int comboIndex;
   /**
    * Time left to chain the next swing. attackNearby sets it to 400, and the idle states take
    * frameDelta off each frame.
    */
   private static int comboTimer;
   /**
    * Swing states in combo order; attackNearby steps through them.
    */
   private static int[] comboStates = {200, 201};
   /**
    * renderOverlay draws the bar only while this is set. State 120 sets it through setChargeBar
    * and clears it when the state ends.
    */
   private boolean chargeBarVisible;
   private int barMax;
   private int barValue;
   /**
    * Action mode of the last started move; tag 10 action 51 passes it to applyActionParams to
    * choose the jump speeds.
    */
   public int moveMode;
   public boolean raised = true;
   /**
    * Reach limits in tile levels for the step scans. scanStepDown and scanStepUp use groundReach
    * when raised and airReach otherwise, each plus the height in levels. climbReach caps the
    * 20-pixel columns scanStepDown walks across a gap.
    */
   public int groundReach = 4;
   public int airReach = 2;
   public int climbReach = 3;
   /**
    * The carried object. tryInteract picks it up, it follows on top of him each frame, and a throw
    * (state 113) or his death releases it.
    */
   public GameObject companion;
   /**
    * Extra levels added to airReach for the gap jump in scanVertical; each new move resets it to
    * 0.
    */
   public int jumpBonus;
   /**
    * Level that scanHorizontal compares against when useOffsetTile is set; its tile 23/18 landing
    * stores the level reached here.
    */
   public int offsetTile;
   public boolean useOffsetTile;

   // Start of this object's update: the position becomes the anchor of the next move.
   public final void preUpdate() {
       // moveWithCollision restores this anchor on a diagonal heading, and groundTileAhead
       // measures from it, so it must be taken before any motion this frame.
       this.anchorX = this.posX;
       this.anchorY = this.posY;
       this.updateAnimation();
   }

   // Moves onto tile level tile; dz pixels go to the height and to y, so the screen spot stays.
   private void snapToTile(int direction, byte tile, int dz, int px, int py) {
       // Only dz and tile are used. Example: with dz = -40, height and posY both drop by 40
       // pixels, so posY minus height, the drawn spot, stays the same.
       this.height += GameUtil.toFixed(dz);
       this.posY += GameUtil.toFixed(dz);
       this.tileLevel = tile;
   }

   // Steps off onto a lower level: the drop becomes height.
   private void stepToTile(int direction, byte tile, int px, int py) {
       // Example: from tileLevel 5 onto tile 3 the drop is (5 - 3) * 20 = 40 pixels, added as
       // height, so he starts 40 pixels above the lower ground and falls from there.
       this.snapToTile(direction, tile, (this.tileLevel - tile) * 20, px, py);
   }

   public final int groundTile() {
       // Tile under the current position, not the anchor; state 51 reads it on landing.
       return GameEngine.getTileAt(GameUtil.toPixel(this.posX), GameUtil.toPixel(this.posY));
   }

   // The state has lasted the given number of 40 ms frames.
   public final boolean timerDone(int frames) {
       // State 155 ends with timerDone(40), which needs an elapsed of 1600.
       return this.elapsed >= frames * 40;
   }

   // Turns to the other side: facing left (between 90 and 270) he faces right (0), else left (180).
   public final void turnAround() {
       // Exactly 90 and 270 fall outside the open range, so facing up or down turns him to 180.
       this.angle = this.angle > 90 && this.angle < 270 ? 0 : 180;
   }

   // Pushed 10 pixels away from (fromX, fromY).
   public final void knockbackFrom(int fromX, int fromY) {
       // The offset is scaled by 2560 / d, done in long so the product cannot overflow int. When
       // both spots coincide, d is 0 and there is no direction, so nothing moves.
       int d = GameObject.distance(this.posX - fromX, this.posY - fromY);
       if (d != 0) {
           this.posX += (int) ((long) (this.posX - fromX) * 2560 / d);
           this.posY += (int) ((long) (this.posY - fromY) * 2560 / d);
       }
   }

   // rect becomes the box of the frame, raised by the height.
   private void setRectFromFrame(int anim, int frame) {
       // The array is made once and reused, so anyone holding rect sees it change on each call.
       if (this.rect == null) {
           this.rect = new int[4];
       }
       this.frameBounds(this.rect, anim, frame);
       this.rect[1] -= this.height;
       this.rect[3] -= this.height;
   }

   private void updateBounds(int[] box) {
       // box holds offsets from the position in fixed point; the result lands in the shared bounds
       // array.
       this.bounds[0] = this.posX + box[0];
       this.bounds[1] = this.posY + box[1];
       this.bounds[2] = this.posX + box[2];
       this.bounds[3] = this.posY + box[3];
   }

   /**
    * Decides whether moving from tileType onto tile is blocked. Tiles 18 and 23 use one bit mask,
    * slope tiles follow heading rules, and other tiles use a second mask. Level tiles 0 to 15 then
    * also block any change of level.
    */
   public final boolean isTileBlocked(byte tile) {
       boolean blocked;
       if (this.tileType == 18) {
           // Bit n of the mask marks tile n. Java uses only the low five bits of a shift count, so
           // a negative tile or one of 32 or more tests a wrapped bit.
           blocked = (1 << tile & 0x17b00ff) != 0;
       } else if (this.tileType == 23) {
           blocked = (1 << tile & 0x17b00ff) != 0;
       } else {
           if (GameObject.isSlopeTile(this.tileType) || GameObject.isSlopeTile(tile)) {
               // State 141 treats every slope crossing as blocked.
               if (this.state == 141) {
                   return true;
               }
               int current = this.tileType;
               // Going from one slope tile to another skips to the final return and is not
               // blocked.
               if (!GameObject.isSlopeTile(current) || !GameObject.isSlopeTile(tile)) {
                   if (GameObject.isSlopeTile(current)) {
                       // Leaving a slope is blocked for a heading along the axis that slope is
                       // paired with (0/180 with 20 or 22, 90/270 with 19 or 21) and for any
                       // diagonal; other headings fall back to the second mask.
                       if ((this.angle != 180 && this.angle != 0 || current != 22 && current != 20)
                               && (this.angle != 270 && this.angle != 90 || current != 19 && current != 21)) {
                           if (this.angle != 315 && this.angle != 45 && this.angle != 225 && this.angle != 135) {
                               return (1 << tile & 0xf870000) != 0;
                           }
                           return true;
                       }
                       return true;
                   }
                   // Entering a slope from other ground follows the same heading pairs and
                   // diagonals; any other heading is let through.
                   if (GameObject.isSlopeTile(tile)) {
                       if ((this.angle == 180 || this.angle == 0) && (tile == 22 || tile == 20)
                               || (this.angle == 270 || this.angle == 90) && (tile == 19 || tile == 21)) {
                           return true;
                       }
                       if (this.angle == 315 || this.angle == 45 || this.angle == 225 || this.angle == 135) {
                           return true;
                       }
                   }
               }
               return false;
           }
           blocked = (1 << tile & 0xf870000) != 0;
       }
       // Outside tile 23, stepping between two different levels 0 to 15 blocks even when the mask
       // allowed it; from tile 23, any level tile and tile 16 block. Example: level 3 to tile 5
       // differs by 2 and blocks, while level 3 to tile 3 does not.
       if (!blocked && (this.tileType != 23
               ? tile >= 0 && tile <= 15 && this.tileType >= 0 && this.tileType <= 15 && Math.abs(tile - this.tileType) > 0
               : tile >= 0 && tile <= 15 || tile == 16)) {
           blocked = true;
       }
       return blocked;
   }

   /**
    * Filters candidate targets: never the companion, the current target, the object he rides, or a
    * type 29.
    */
   public boolean isValidTarget(GameObject target) {
       if (target == this.companion) {
           return false;
       }
       if (target == this.target) {
           return false;
       }
       if (target == this.grabbed) {
           return false;
       }
       if (target.type == 29) {
           return false;
       }
       // Outside the airborne states 50 and 51, a type 15 counts only in state 101 or 102, and
       // types 5 and 98 do not count in states 17 and 19.
       if (this.state != 50 && this.state != 51) {
           if (target.type == 15 && target.state != 102 && target.state != 101) {
               return false;
           }
           if (target.type != 5 && target.type != 98 || target.state != 17 && target.state != 19) {
               return true;
           }
           return false;
       }
       // In states 50 and 51 only a type 3 counts, and only while he is less than 4 pixels above
       // its top. Example: at a height of 30 pixels over a top of 20, the gap is 10, so it is
       // rejected.
       if (target.type == 3) {
           if (GameUtil.toPixel(this.height - target.topHeight()) >= 4) {
               return false;
           }
           return true;
       }
       return false;
   }

   /**
    * Moves by (dx, dy) and runs the tile scans for the new spot, returning whether a scan found a
    * change of level. On slope tiles 19 and 21 under the anchor nothing moves and it returns
    * false.
    */
   public boolean moveWithCollision(GameObject other, int speed, int dx, int dy) {
       boolean moved = false;
       this.tileType = GameEngine.getTileAt(GameUtil.toPixel(this.anchorX), GameUtil.toPixel(this.anchorY));
       if (this.tileType != 19 && this.tileType != 21) {
           int left = GameUtil.toPixel(this.bounds[0]);
           int top = GameUtil.toPixel(this.bounds[1]);
           int right = GameUtil.toPixel(this.bounds[2]);
           int bottom = GameUtil.toPixel(this.bounds[3]);
           int w = right - left;
           int h = bottom - top;
           int midX = left + (w >> 1);
           int midY = top + (h >> 1);
           int probeX = 0;
           int probeY = 0;
           // The probe is the leading edge at mid height for 180 and 0, the box center for 270,
           // and the bottom center for 90.
           if (this.angle == 180) {
               probeX = left;
               probeY = midY;
           } else if (this.angle == 0) {
               probeX = right;
               probeY = midY;
           } else if (this.angle == 270) {
               probeX = midX;
               probeY = midY;
           } else if (this.angle == 90) {
               probeX = midX;
               probeY = bottom;
           }
           this.tileType = GameEngine.getTileAt(probeX, probeY);
           // In this branch the position moves before the scans. A jump moves unless the probed
           // tile is 16, riding a type 55 outside state 102 moves only below 20 pixels, axis
           // headings always move, and diagonal headings go back to the anchor.
           if (this.state != 51 && !this.isCarrying()) {
               if (this.jumping && this.state != 112) {
                   if (this.tileType != 16) {
                       this.posX += dx;
                       this.posY += dy;
                   }
               } else if (this.grabbed != null && this.grabbed.type == 55 && this.grabbed.state != 102) {
                   if (this.height < GameUtil.toFixed(20)) {
                       this.posX += dx;
                       this.posY += dy;
                   }
               } else if (this.angle % 90 == 0) {
                   this.posX += dx;
                   this.posY += dy;
               } else {
                   this.posX = this.anchorX;
                   this.posY = this.anchorY;
               }
           }
           // Bounds must match the new position before the scans read them.
           this.computeBounds();
           // Default value; the scans clear it to stop the move.
           this.canMove = true;
           // Walking (not jumping, not riding a type 55) uses the step scans, which only request
           // moves. State 51 or carrying runs scanHorizontal or scanVertical first and applies dx,
           // dy afterwards only if canMove is still true.
           if (this.state != 51 && !this.isCarrying()) {
               if (!this.jumping && (this.grabbed == null || this.grabbed.type != 55)) {
                   if (this.type == 1) {
                       // raised is true when height is nonzero. The reach limits in the scans
                       // use it.
                       this.raised = this.height != 0;
                   }
                   // Diagonal headings match neither test and run no scan.
                   if (this.angle != 270 && this.angle != 90) {
                       if (this.angle == 180 || this.angle == 0) {
                           moved = this.scanStepDown(this.angle);
                       }
                   } else {
                       moved = this.scanStepUp(this.angle);
                   }
               }
           } else {
               if (this.angle != 270 && this.angle != 90) {
                   if (this.angle == 180 || this.angle == 0) {
                       moved = this.scanHorizontal(this.angle);
                   }
               } else {
                   moved = this.scanVertical(this.angle);
               }
               if (this.canMove) {
                   this.posX += dx;
                   this.posY += dy;
               }
           }
           return moved;
       }
       return false;
   }

   // 앵커 위치 기준으로 진행 방향 앞쪽의 타일을 구한다
   private int groundTileAhead() {
       // Bounds are computed at the anchor by swapping the position in and out. The position comes
       // back, but bounds stay at the anchor box, so callers read their own edges before calling.
       int oldX = this.posX;
       int oldY = this.posY;
       this.posX = this.anchorX;
       this.posY = this.anchorY;
       this.computeBounds();
       this.posX = oldX;
       this.posY = oldY;
       int left = GameUtil.toPixel(this.bounds[0]);
       int top = GameUtil.toPixel(this.bounds[1]);
       int right = GameUtil.toPixel(this.bounds[2]);
       int bottom = GameUtil.toPixel(this.bounds[3]);
       int midY = top + (bottom - top >> 1);
       // Heading 180 samples the left edge and any other heading the right edge, both at mid
       // height.
       return GameEngine.getTileAt(this.angle == 180 ? left : right, midY);
   }

   /**
    * Chooses between a base state and a directional state. When not in dirState, a change of
    * heading enters dirState and no input enters baseState; held input with an unchanged heading
    * keeps the current state.
    */
   public final void setStateOnDirection(int baseState, int dirState, int keyMask) {
       if (this.state == dirState) {
           if (this.applyInputDirection(3) && this.state != dirState) {
               this.setState(dirState);
               return;
           }
       } else {
           int oldHeading = this.angle;
           if (this.applyInputDirection(3)) {
               if (oldHeading != this.angle) {
                   this.setState(dirState);
                   return;
               }
           } else {
               this.setState(baseState);
           }
       }
   }

   /**
    * Reads the eight direction keys into angle and sets speed; it returns false when none is held.
    * The tests run in order and later ones win, so a diagonal key or a pair of axis keys overrides
    * the single axes. Example: keys 3 and 1 set 180, then 270, then 225.
    */
   public boolean applyInputDirection(int trigger) {
       if (!GameUtil.isKeyDown(3) && !GameUtil.isKeyDown(4) && !GameUtil.isKeyDown(1) && !GameUtil.isKeyDown(2)
               && !GameUtil.isKeyDown(7) && !GameUtil.isKeyDown(9) && !GameUtil.isKeyDown(13) && !GameUtil.isKeyDown(15)) {
           return false;
       }
       int oldHeading = this.angle;
       if (GameUtil.isKeyDown(3)) {
           this.angle = 180;
       }
       if (GameUtil.isKeyDown(4)) {
           this.angle = 0;
       }
       if (GameUtil.isKeyDown(1)) {
           this.angle = 270;
       }
       if (GameUtil.isKeyDown(2)) {
           this.angle = 90;
       }
       if (GameUtil.isKeyDown(7) || GameUtil.isKeyDown(3) && GameUtil.isKeyDown(1)) {
           this.angle = 225;
       }
       if (GameUtil.isKeyDown(9) || GameUtil.isKeyDown(4) && GameUtil.isKeyDown(1)) {
           this.angle = 315;
       }
       if (GameUtil.isKeyDown(13) || GameUtil.isKeyDown(3) && GameUtil.isKeyDown(2)) {
           this.angle = 135;
       }
       if (GameUtil.isKeyDown(15) || GameUtil.isKeyDown(4) && GameUtil.isKeyDown(2)) {
           this.angle = 45;
       }
       // Riding a type 55 passes the heading through normalizeAngle.
       if (this.grabbed != null && this.grabbed.type == 55) {
           this.angle = GameObject.normalizeAngle(this.angle);
       }
       // 경사 타일(19, 21) 위에서는 방향과 속도를 경사에 맞춘다
       if (this.tileType != 19 && this.tileType != 21) {
           // A new heading with no pending direction restarts elapsed and the combo timer. It
           // returns before a speed is computed, so the turn frame keeps the old speed.
           if (oldHeading != this.angle && this.pendingDirection == -1) {
               this.elapsed = 0;
               comboTimer = 0;
               return true;
           }
           this.speed = this.computeWalkSpeed(trigger);
           return true;
       }
       // On slope tiles the speed and angle come from fixed pairs instead of computeWalkSpeed:
       // tile 19 gives left headings 1792 at angle 155 and right headings 768 at angle 335,
       // mirrored on tile 21. A vertical heading returns false but keeps its new angle.
       if (this.tileType == 19) {
           if (this.angle == 180 || this.angle == 225 || this.angle == 135) {
               this.speed = 1792;
               this.angle = 155;
               return true;
           }
           if (this.angle == 0 || this.angle == 315 || this.angle == 45) {
               this.speed = 768;
               this.angle = 335;
               return true;
           }
       } else if (this.tileType == 21) {
           if (this.angle == 180 || this.angle == 225 || this.angle == 135) {
               this.speed = 768;
               this.angle = 205;
               return true;
           }
           if (this.angle == 0 || this.angle == 315 || this.angle == 45) {
               this.speed = 1792;
               this.angle = 25;
               return true;
           }
       }
       return false;
   }

   /**
    * Picks a speed for the input mode. Trigger 0 walks at 1280 on flat ground, or 768 or 1792 on
    * slopes 19 to 22 depending on heading; triggers 1 and 3 give 768; trigger 2 keeps the current
    * speed; and guarding overrides all of them with 512. It also refreshes tileType from the
    * current position.
    */
   public int computeWalkSpeed(int trigger) {
       int newSpeed = this.speed;
       int delta = 0;
       this.tileType = GameEngine.getTileAt(GameUtil.toPixel(this.posX), GameUtil.toPixel(this.posY));
       if (trigger == 0) {
           if (this.tileType >= 19 && this.tileType <= 22) {
               // delta compares the next quarter turn of the heading with the slope index.
               // Example: tile 21 (index 2) at heading 0 gives (1 - 2 + 4) % 4 - 2 = 1, speed
               // 1792; tile 19 gives -1, speed 768; tile 20 gives -2, which falls back to 1280.
               int slopeIndex = this.tileType - 19;
               int quarter = this.angle / 90;
               int nextQuarter = (quarter + 1) % 4;
               delta = (nextQuarter - slopeIndex + 4) % 4 - 2;
           }
           if (delta == -1) {
               newSpeed = 768;
           } else if (delta == 1) {
               newSpeed = 1792;
           } else {
               newSpeed = 1280;
           }
       } else if (trigger == 1) {
           newSpeed = 768;
       } else if (trigger == 3) {
           newSpeed = 768;
       }
       if (guarded) {
           newSpeed = 512;
       }
       return newSpeed;
   }

   /**
    * Applies a push: speed and heading are swapped for the pending ones, a step is taken ahead
    * when the mode allows, and resolve runs with resolving set so requestMove filters moves. If
    * resolve started an airborne move (state 50 or 51) he keeps the push speed and heading,
    * otherwise the old ones come back.
    */
   public void returnToBase() {
       int savedSpeed = this.speed;
       int savedHeading = this.angle;
       this.speed = this.pendingSpeed;
       this.angle = this.pendingDirection;
       // Mode 0 steps whenever the push has speed; mode 1 steps only when he was moving before too
       // and his old heading was horizontal.
       if (this.pendingMode == 0 ? this.speed != 0 : this.pendingMode == 1 && this.speed != 0 && savedSpeed != 0 && (savedHeading == 180 || savedHeading == 0)) {
           int distance = GameObject.toDelta(this.speed);
           this.posX = this.aheadX(distance);
           this.posY = this.aheadY(distance);
       }
       resolving = true;
       this.resolve();
       resolving = false;
       if (this.state != 51 && this.state != 50) {
           this.speed = savedSpeed;
           this.angle = savedHeading;
           return;
       }
       this.speed = this.pendingSpeed;
   }

   /**
    * Moves one frame. A pending push is applied first in states 0, 1, 104, 200 and 201 (0 and 1
    * for type 29). Then speed carries him along angle, then he follows the ridden object's
    * movement since its anchor, and bounds are rebuilt.
    */
   public void applyMotion() {
       if (this.pendingDirection != -1 && (this.type == 1 && (this.state == 0 || this.state == 1 || this.state == 104 || this.state == 200 || this.state == 201)
               || this.type == 29 && (this.state == 0 || this.state == 1))) {
           this.returnToBase();
       }
       if (this.speed != 0) {
           int distance = GameObject.toDelta(this.speed);
           this.posX = this.aheadX(distance);
           this.posY = this.aheadY(distance);
       }
       if (this.grabbed != null) {
           this.posX += this.grabbed.posX - this.grabbed.anchorX;
           this.posY += this.grabbed.posY - this.grabbed.anchorY;
       }
       this.computeBounds();
   }

   /**
    * Integrates height while it is not negative. The step adds the speed term plus half of the
    * acceleration passed twice through toDelta, the v·t + a·t²/2 form. Speed then drops by the
    * acceleration of -512, capped at -3072. It reports a landing when height is 0 or below while
    * falling, and zeroes both.
    */
   public final boolean updateGravity() {
       if (this.height >= 0) {
           this.height += GameObject.toDelta(this.verticalSpeed) + (GameObject.toDelta(GameObject.toDelta(-512)) >> 1);
           this.verticalSpeed += GameObject.toDelta(-512);
           if (this.verticalSpeed < -3072) {
               this.verticalSpeed = -3072;
           }
       }
       if (this.height <= 0 && this.verticalSpeed < 0) {
           this.height = 0;
           this.verticalSpeed = 0;
           return true;
       }
       new StringBuffer().append("z: ").append(this.height >> 8);
       return false;
   }

   /**
    * Pulls this box inside the other's box: each side at or past the matching side of the other
    * moves to 1 pixel inside it. Sides are tested separately, so a box wider than the other on
    * both sides gets both shifts.
    */
   public final void resolveOverlap(GameObject other) {
       this.computeBounds();
       other.computeBounds();
       int left = this.bounds[0];
       int top = this.bounds[1];
       int right = this.bounds[2];
       int bottom = this.bounds[3];
       int otherLeft = other.bounds[0];
       int otherTop = other.bounds[1];
       int otherRight = other.bounds[2];
       int otherBottom = other.bounds[3];
       if (left <= otherLeft) {
           this.posX += otherLeft - left + GameUtil.toFixed(1);
       }
       if (right >= otherRight) {
           this.posX += otherRight - right - GameUtil.toFixed(1);
       }
       if (top <= otherTop) {
           this.posY += otherTop - top + GameUtil.toFixed(1);
       }
       if (bottom >= otherBottom) {
           this.posY += otherBottom - bottom - GameUtil.toFixed(1);
       }
   }

   /**
    * Reacts to events from other objects: 4 touching, 5 leaving, 0 damage, 104 and 108 pushes, and
    * others that start states 125, 134, 141 and 145 or set the guard and jump flags.
    */
   public void handleEvent(GameObject other, int eventType, int x, int y, int value) {
       if (eventType == 4) {
           if (other != null) {
               switch (other.type) {
                   case 3:
                       // Walking into a type 3 asks for a mode 0 move at the same level;
                       // beginMoveAction starts it as state 50 once moveTimer passes 80.
                       if (this.state == 1) {
                           this.requestMove(this.tileLevel, 0, this.tileLevel);
                           return;
                       }
                       // Falling in state 51 onto a type 3 lands on its top and rides it.
                       if (this.state == 51 && this.verticalSpeed < 0) {
                           this.resolveOverlap(other);
                           this.height = other.topHeight();
                           this.grabbed = other;
                           this.setState(0);
                           return;
                       }
                       break;
                   case 12:
                       // A type 12 of kind 2 uses up the readied special and puts itself and its
                       // target into state 124.
                       if (other.params[6] == 2 && specialReady && (other.state == 0 || other.state == 123)) {
                           other.setState(124);
                           if (other.target != null && (other.target.state == 0 || other.target.state == 123)) {
                               other.target.setState(124);
                           }
                           specialReady = false;
                           return;
                       }
                       break;
                   case 15:
                       // In state 108, an event point inside a type 15's bounds puts him there
                       // riding it and clears inSplash.
                       if (this.state == 108 && GameObject.containsPoint(x, y, other.bounds)) {
                           this.setPosition(x, y, 0);
                           this.grabbed = other;
                           this.setState(0);
                           this.inSplash = false;
                           other.height = -1280;
                           return;
                       }
                       break;
                   case 35:
                   case 39:
                   case 57:
                       // Lands on types 35, 39 and 57 while falling, when at most 10 pixels above
                       // their height and with his posY no more than 10 pixels less than theirs;
                       // state 151 is excluded, and a type 57 then goes to state 103.
                       if (this.verticalSpeed < 0 && this.height <= other.height + GameUtil.toFixed(10) && this.posY >= other.posY - GameUtil.toFixed(10) && this.state != 151) {
                           this.height = other.height;
                           this.resolveOverlap(other);
                           this.grabbed = other;
                           this.setState(0);
                           if (this.grabbed.type == 57) {
                               this.grabbed.setState(103);
                               return;
                           }
                       }
                       break;
                   case 55:
                       if (this.state != 1 && this.state != 104) {
                           break;
                       }
                       // A type 55 at ground level takes him on at the event point. When it is
                       // raised to params[8] levels he boards it only with a jump, and posY grows
                       // by the height so the drawn spot does not move.
                       if (this.height == 0 && other.height == 0) {
                           this.height = other.height;
                           this.grabbed = other;
                           this.posX = x;
                           this.posY = y;
                           this.setState(0);
                           return;
                       }
                       if (this.height == 0 && other.height == GameUtil.toFixed(other.params[8] * 20) && this.jumping) {
                           this.height = other.height;
                           this.posY += this.height;
                           this.grabbed = other;
                           this.setState(0);
                       }
                       break;
                   case 61:
                       if (other.anim == 66) {
                           this.setState(143);
                           return;
                       }
                       break;
                   default:
                       break;
               }
               return;
           }
       } else if (eventType == 26) {
           if ((this.flags & 0x40000000) == 0) {
               this.setState(0);
               return;
           }
       } else if (eventType == 28) {
           this.setState(0);
       } else if (eventType == 5) {
           // Leaving anything ends state 141 and returns him to 1.
           if (this.state == 141) {
               this.setState(1);
           }
           if (other.type == 3) {
               // Leaving a type 3 starts a mode 1 move with landTile 2 and drops the ride.
               this.requestMove(this.tileLevel, 1, 2);
               this.grabbed = null;
               return;
           }
           if (other.type == 15) {
               // Leaving a type 15 samples the tile 60 pixels ahead and restores the position, so
               // only tileType changes; height is clamped to 0 before the mode 1 move.
               int oldX = this.posX;
               int oldY = this.posY;
               this.posX = this.aheadX(GameUtil.toFixed(60));
               this.posY = this.aheadY(GameUtil.toFixed(60)) + GameUtil.toPixel(1);
               this.tileType = GameEngine.getTileAt(GameUtil.toPixel(this.posX), GameUtil.toPixel(this.posY));
               this.posX = oldX;
               this.posY = oldY;
               if (this.height < 0) {
                   this.height = 0;
               }
               this.requestMove(this.tileLevel, 1, this.tileLevel);
               this.grabbed = null;
               return;
           }
           if (other.type == 35 || other.type == 39 || other.type == 57) {
               this.requestMove(this.tileLevel, 1, this.tileLevel);
               this.grabbed = null;
               return;
           }
           if (other.type == 55) {
               // Leaving a raised type 55 while over its own tile level starts a mode 1 move if he
               // is above ground; at ground level only the height is cleared.
               if (other.height != 0) {
                   this.tileType = GameEngine.getTileAt(GameUtil.toPixel(this.posX), GameUtil.toPixel(this.posY));
                   if (this.tileType == other.tileLevel) {
                       if (this.height != 0) {
                           this.requestMove(this.tileLevel, 1, this.tileLevel);
                       }
                   } else {
                       this.posY -= this.height;
                       // Leaving a raised type 55 on another tile folds the height into tileLevel as
                       // tile levels, 20 pixels each.
                       this.tileLevel += GameUtil.toPixel(this.height) / 20;
                       this.height = 0;
                   }
               } else {
                   this.height = 0;
               }
               this.grabbed = null;
               return;
           }
       } else if (eventType == 107) {
           // Event 107 hangs him on the sender (state 145) when he is within 20 pixels of its
           // params[6] height. lastTarget stops the same sender from catching him again until
           // action 52 clears it.
           if (this.state != 145 && this.lastTarget != other && Math.abs(GameUtil.toPixel(this.height) - other.params[6]) < 20) {
               this.setState(145);
               int lift = GameUtil.toFixed(other.params[6] + 10);
               this.setPosition(other.posX, other.posY + lift, lift);
               this.lastTarget = other;
               this.target = other;
               this.target.setHeading(this.angle);
               return;
           }
       } else if (eventType == 100) {
           if (other.type == 18) {
               this.target = other;
               // Event 100 from a type 18 stores the drop height (value levels of 20 pixels plus
               // 4), enters state 125 with the sender as target, and resets tileLevel to the tile
               // at the anchor.
               dropHeight = GameUtil.toFixed(value * 20) + GameUtil.toFixed(4);
               this.setState(0);
               this.setState(125);
               this.tileLevel = GameEngine.getTileAt(GameUtil.toPixel(this.anchorX), GameUtil.toPixel(this.anchorY));
               return;
           }
       } else if (eventType == 101) {
           if (other.type == 18) {
               this.tileType = GameEngine.getTileAt(GameUtil.toPixel(other.posX), GameUtil.toPixel(other.posY));
               // Event 101 from a type 18 ends that with a mode 2 move onto the tile under the
               // sender.
               this.requestMove(this.tileType, 2, this.tileType);
               this.target = null;
               return;
           }
       } else if (eventType == 102) {
           // Once guarded is true in a frame, later 102 events in that frame cannot clear it; the
           // end of update resets it.
           boolean isGuard = value == 0;
           if (!guarded) {
               guarded = isGuard;
               return;
           }
       } else if (eventType == 103) {
           // Event 103 starts state 134 with the sender as target when |height - params[6] + 30|
           // is under 20 pixels. Example: params[6] of 50 allows heights from 1 to 39 pixels.
           if (this.state != 134 && this.state != 135 && Math.abs(GameUtil.toPixel(this.height) - other.params[6] + 30) < 20) {
               this.setState(134);
               this.setPosition(other.posX, other.posY, 0);
               this.target = other;
               this.flags |= 0x800;
               return;
           }
       } else if (eventType == 104) {
           // The push lasts this frame only: x carries its speed and value its direction.
           this.pendingDirection = value;
           this.pendingSpeed = x;
           this.pendingMode = 0;
       } else if (eventType == 108) {
           this.pendingDirection = value;
           this.pendingSpeed = x;
           this.pendingMode = 1;
       } else if (eventType == 105) {
           // Event 105 turns walking into state 141 when a held key's bit in value is set: key 3
           // needs bit 1, key 1 bit 2, key 4 bit 4, and key 2 bit 8.
           if (this.state == 1 && (GameUtil.isKeyDown(3) && (value & 1) != 0 || GameUtil.isKeyDown(4) && (value & 4) != 0
                   || GameUtil.isKeyDown(1) && (value & 2) != 0 || GameUtil.isKeyDown(2) && (value & 8) != 0)) {
               this.setState(141);
               return;
           }
       } else if (eventType == 106) {
           this.jumping = true;
       } else if (eventType == 0) {
           //적에게 닿음 데미지입음
           if (this.state == 51 || this.state == 150 || this.state == 151 || this.state == 152 || this.state == 108 || this.state == 106
                   || GameEngine.activeTarget != this) {
               return;
           }
           // Any hit that gets this far ends the live shot.
           if (projectile != null) {
               this.flags |= 0x10;
               this.flags &= ~0x800;
               projectile.setState(-2);
               projectile = null;
           }
           if (other != null && other.type == 61 && other.sprite == GameEngine.sprites[8]) {
               if (other.anim == 66) {
                   this.setState(143);
                   return;
               }
           }
           // In states 134, 135, 125, 126 and 145 damage comes without knockback and with a 1500
           // cooldown; at 0 or less he drops the target and goes to state 20.
           if ((this.state == 134 || this.state == 135 || this.state == 125 || this.state == 126 || this.state == 145) && this.cooldown < 0) {
               this.health -= value;
               GameEngine.playSound(0, 11, 1, 100, 7);
               if (this.health > 0) {
                   this.cooldown = 1500;
               } else {
                   this.target = null;
                   this.setState(20);
               }
               GameEngine.updateHealthHud(this.health < 0 ? 0 : this.health);
               return;
           }
           // A type 88 with vertical speed hitting him while he carries a type 15 is sent the
           // event back instead.
           if (other.type == 88 && other.verticalSpeed != 0 && this.companion != null && this.companion.type == 15) {
               other.handleEvent(this, 0, this.posX, this.posY, 0);
               return;
           }
           // Outside the death states 20 to 22 and with no cooldown left, the hit knocks him back
           // first; the invincibility check after it skips only the damage.
           if ((this.state < 20 || this.state > 22) && this.cooldown < 0) {
               this.knockbackFrom(other.posX, other.posY);
               //무적상태이면 데미지입지 않음
               if (GameEngine.invincibleTime > 0 && (this.flags & 0x40000000) != 0) {
                   return;
               }
               this.health -= value;
               GameEngine.playSound(0, 11, 1, 100, 7);
               if (this.health > 0) {
                   this.setState(5);
               } else {
                   // On death the companion is released the way a throw releases it (state 17,
                   // with the tile under him in counter) before he enters state 20.
                   this.health = 0;
                   if (this.companion != null) {
                       this.companion.angle = this.angle;
                       this.companion.counter = GameEngine.getTileAt(this.posX >> 8, this.posY >> 8);
                       this.companion.resetMotion();
                       this.companion.setState(17);
                       this.companion.computeBounds();
                       this.companion.tileLevel = GameEngine.getTileAt(GameUtil.toPixel(this.companion.posX), GameUtil.toPixel(this.companion.posY));
                       this.companion = null;
                   }
                   this.setState(20);
               }
               GameEngine.updateHealthHud(this.health < 0 ? 0 : this.health);
           }
       }
   }

   /**
    * Starts a shake of 2 pixels on each axis unless one is running; update plays it out only while
    * a companion is carried.
    */
   static void startShake(int weaponSlot) {
       if (shakeMode != 0) {
           return;
       }
       shakeMode = 1;
       shakeDX = 2;
       shakeDY = 2;
   }

   /**
    * Tag 10 cases use the state numbers seen in update, tag 3 acts by unit type, and tag 18 starts
    * follow-ups such as the shot of case 148.
    */
   public void handleAction(int tag, int param) {
       if (tag == 10) {
           switch (param) {
               case 0:
                   this.angle = GameObject.normalizeAngle(this.angle << 1) >> 1;
                   return;
               case 1:
                   return;
               case 5:
                   // For state 5: 1500 of cooldown, and the live shot is ended.
                   this.cooldown = 1500;
                   if (projectile != null) {
                       projectile.setState(-2);
                       return;
                   }
                   break;
               case 20:
                   if (projectile != null) {
                       projectile.setState(-2);
                       return;
                   }
                   break;
               case 22:
               case 142:
                   // States 22 and 142 hand over to engine mode 18 with his id.
                   GameEngine.setMode((byte) 18, this.id);
                   return;
               case 50:
                   if (this.grabbed != null) {
                       this.flags |= 0x800;
                       return;
                   }
                   break;
               case 51:
                   // Start of an airborne move: speeds come from the stored mode, flag 0x800 is
                   // cleared, and the ride is dropped.
                   this.applyActionParams(this.moveMode);
                   this.flags &= ~0x800;
                   this.grabbed = null;
                   return;
               case 52:
                   if (this.type == 1) {
                       // The spawned effect gets flag 1 when he faces 180.
                       GameObject.spawned = GameEngine.spawnActor(61, 34, this.posX, this.posY);
                       if (this.angle == 180) {
                           GameObject.spawned.flags |= 1;
                       }
                       GameObject.spawned.setAnimation(2, 1);
                   }
                   // Clears lastTarget so event 107 can catch him on the same object again.
                   this.lastTarget = null;
                   return;
               case 104:
                   this.angle = GameObject.normalizeAngle(this.angle << 1) >> 1;
                   if (this.type == 1) {
                       GameObject.spawned = GameEngine.spawnActor(61, 34, this.posX, this.posY);
                       if (this.angle == 180) {
                           GameObject.spawned.flags |= 1;
                       }
                       GameObject.spawned.setAnimation(1, 1);
                       return;
                   }
                   break;
               case 106:
                   (GameObject.spawned = GameEngine.spawnActor(80, 8, this.posX, this.posY)).target = this;
                   // inSplash holds state 106 until the spawned type 80 actor clears it.
                   this.inSplash = true;
                   this.flags |= 8;
                   return;
               case 134:
               case 135:
                   // Clears the 0x8000 flag that tag 18 sets for 134 and 135.
                   this.flags &= ~0x8000;
                   return;
               case 143:
                   // The special pose (three dashes, or the type 61 kind 66 touched) readies the
                   // special that a type 12 trigger of kind 2 uses up.
                   specialReady = true;
                   return;
               case 151:
                   // Restores speed to baseSpeed.
                   this.speed = this.baseSpeed;
                   return;
               case 152:
                   // Sets 0x10, clears 0x800, and ends and forgets the live shot.
                   this.flags |= 0x10;
                   this.flags &= ~0x800;
                   if (projectile != null) {
                       projectile.setState(-2);
                       projectile = null;
                       return;
                   }
                   break;
               case 200:
               case 201:
                   // A new swing allows one more hit effect.
                   spawnedEffect = false;
                   break;
               default:
                   break;
           }
           return;
       }
       if (tag == 3) {
           switch (this.type) {
               case 1:
                   // Type 1 clears the main actor's pending state and reloads type data 0.
                   GameEngine.mainActor.pendingState = -1;
                   this.animation = GameObject.typeData(0);
                   return;
               case 46:
                   // Type 46 makes itself the active unit.
                   GameEngine.setActiveTarget(this, true, 0);
                   break;
               default:
                   break;
           }
           return;
       }
       if (tag == 18) {
           switch (param) {
               case 1:
                   return;
               case 51:
                   if (this.lastState == 134) {
                       // The end of a state 51 that followed state 134 shows info 81.
                       GameEngine.showActorInfo(this.id, 81, 0, false, 2);
                       return;
                   }
                   break;
               case 105: {
                   // Moves him past his own box in the heading: for 180 or 0 by the box width plus
                   // 1 pixel, and 14080 up in y; for 270 by the box height plus 1 pixel plus
                   // 12800. Other headings stay put, and vertical speed is zeroed.
                   int w = this.bounds[2] - this.bounds[0];
                   int h = this.bounds[3] - this.bounds[1];
                   if (this.angle != 180 && this.angle != 0) {
                       if (this.angle == 270) {
                           this.setPosition(this.posX, this.aheadY(h + GameUtil.toFixed(1) + 12800), 0);
                       }
                   } else {
                       this.setPosition(this.aheadX(w + GameUtil.toFixed(1)), this.posY - 14080, 0);
                   }
                   this.verticalSpeed = 0;
                   return;
               }
               case 5:
                   // Hurt while carrying (state 5 then skips the idle keys), he carries on.
                   if (this.companion != null) {
                       this.pendingState = 111;
                       return;
                   }
                   break;
               case 110:
                   if (this.companion != null) {
                       // Places the companion 12800 above him in state 23 and sends it event 1.
                       this.companion.posX = this.posX;
                       this.companion.posY = this.posY + 1;
                       this.companion.height = this.height + 12800;
                       this.companion.setState(23);
                       this.companion.handleEvent(this, 1, 0, 0, 0);
                       this.companion.computeBounds();
                       return;
                   }
                   break;
               case 113:
                   // After throwing a type 5 (counter holds the thrown type), outside stage types
                   // 1 and 2, info 82 shows when randomRange(0, 10) is below 2.
                   if (this.counter == 5 && GameEngine.stageType != 1 && GameEngine.stageType != 2 && GameUtil.randomRange(0, 10) < 2) {
                       GameEngine.showActorInfo(this.id, 82, 0, false, 2);
                       return;
                   }
                   break;
               case 118:
                   // Clears the script and switches engine mode 0, then mode 13.
                   GameEngine.setMode((byte) 0, 0);
                   GameEngine.currentScript = null;
                   GameEngine.setMode((byte) 13, 0);
                   return;
               case 134:
               case 135:
                   this.flags |= 0x8000;
                   return;
               case 141:
                   // Counts a dash; frames times 40 gives the window in the units of the 5000
                   // limit. Example: a start at frame 100 and a third dash at frame 200 gives
                   // 4000, inside the window, so the count resets and state 143 follows.
                   comboCount++;
                   if (GameEngine.playMode == 0 && comboCount >= 3 && (GameUtil.frameCount - comboStartTime) * 40 <= 5000) {
                       comboCount = 0;
                       comboStartTime = 0;
                       this.pendingState = 143;
                       return;
                   }
                   // A window longer than 5000 is closed, and the next dash opens a new one.
                   if ((GameUtil.frameCount - comboStartTime) * 40 > 5000) {
                       comboCount = 0;
                       comboStartTime = 0;
                       return;
                   }
                   break;
               case 143:
                   if (this.target != null && this.target.type == 61) {
                       // Removes the type 61 effect held above him in state 143.
                       this.target.setState(-2);
                       this.target = null;
                       return;
                   }
                   break;
               case 146:
                   GameEngine.activeLever = null;
                   // Ends lever control and removes the marker spawned over the lever's target.
                   if (this.target.target.target != null) {
                       this.target.target.target.setState(-2);
                       return;
                   }
                   break;
               case 147:
                   // Without an aim target, diagonal headings turn to plain 0 or 180.
                   if (GameObject.findAimTarget() == null) {
                       if (this.angle != 45 && this.angle != 315) {
                           if (this.angle != 225 && this.angle != 135) {
                               break;
                           }
                           this.angle = 180;
                           return;
                       }
                       this.angle = 0;
                       return;
                   }
                   break;
               case 148:
                   // Any previous shot is ended before the new one spawns.
                   if (projectile != null) {
                       projectile.setState(-2);
                   }
                   (projectile = GameEngine.spawnActor(96, 8, this.posX, this.posY, this.height)).setAnimation(52, -1);
                   projectile.resetMotion();
                   lockedOn = this.grabbed != null;
                   if ((GameObject.spawned = GameObject.findAimTarget()) != null) {
                       hasAimTarget = true;
                       // posY minus height is kept while the shot's height is set to 11776, so it
                       // is drawn in the same spot.
                       projectile.posY -= projectile.height - 11776;
                       projectile.height = 11776;
                       // Riding and aiming at a type 65 makes him get off: his height goes into
                       // posY and the ride is dropped.
                       if (this.grabbed != null && GameObject.spawned.type == 65) {
                           this.grabbed = null;
                           this.posY -= this.height;
                           this.height = 0;
                           this.flags |= 0x800;
                       }
                       if (GameObject.spawned.type == 65) {
                           // A type 65 is aimed 8960 below its posY, and he turns to the shot's
                           // direction through angleToDir.
                           projectile.headToward(GameObject.spawned.posX, GameObject.spawned.posY + 8960);
                           this.angle = GameObject.angleToDir(projectile.angle);
                           projectile.targetX = GameObject.spawned.posX;
                           projectile.targetY = GameObject.spawned.posY + 8960;
                       } else {
                           projectile.headToward(GameObject.spawned.posX, GameObject.spawned.posY);
                           this.angle = GameObject.angleToDir(projectile.angle);
                           projectile.targetX = GameObject.spawned.posX;
                           projectile.targetY = GameObject.spawned.posY;
                       }
                   } else {
                       hasAimTarget = false;
                       this.angle = GameObject.normalizeAngle(this.angle);
                       projectile.angle = this.angle;
                   }
                   // The launch spot is the main actor's hit rect corner, refreshed just before,
                   // not this unit's.
                   GameEngine.mainActor.updateHitRect();
                   projectile.setPosition(GameEngine.mainActor.rect[0], GameEngine.mainActor.rect[1] + 11776, this.height + 11776);
                   projectile.flags |= 0x800;
                   // spawned still holds the aim target here, so the height adjustment is repeated
                   // after setPosition.
                   if (GameObject.spawned != null) {
                       projectile.posY -= projectile.height - 11776;
                       projectile.height = 11776;
                   }
                   projectile.tileLevel = GameEngine.getTileAt(GameUtil.toPixel(this.posX), GameUtil.toPixel(this.posY));
                   projectile.setState(101);
                   break;
               default:
                   break;
           }
       }
   }

   /**
    * One frame of control. Only the active unit runs it fully; any other unit just follows the
    * height of what it rides.
    */
   public void update() {
       this.updated = true;
       if (GameEngine.activeTarget != this) {
           if (this.grabbed != null && this.grabbed.type != 3) {
               this.height = this.grabbed.height;
           }
           return;
       }
       // Cheat flight moves 20 pixels per frame per held key, key 5 refills health, and all states
       // are skipped.
       if (GameEngine.godMode && GameEngine.cheatFly && GameEngine.activeTarget == this) {
           if (GameUtil.pressedKey() != -1) {
               new StringBuffer().append(GameUtil.toPixel(this.posX)).append(",").append(GameUtil.toPixel(this.posY));
           }
           if (GameUtil.isKeyDown(3)) {
               this.posX -= GameUtil.toFixed(20);
           } else if (GameUtil.isKeyDown(4)) {
               this.posX += GameUtil.toFixed(20);
           } else if (GameUtil.isKeyDown(1)) {
               this.posY -= GameUtil.toFixed(20);
           } else if (GameUtil.isKeyDown(2)) {
               this.posY += GameUtil.toFixed(20);
           } else if (GameUtil.isKeyDown(5)) {
               this.health = this.maxHealth;
           }
           this.tileLevel = GameEngine.getTileAt(GameUtil.toPixel(this.posX), GameUtil.toPixel(this.posY));
           return;
       }
       // preUpdate comes first so the anchor is this frame's start.
       this.preUpdate();
       // tileType still holds the last tile looked up before this frame's input.
       this.onSlope = this.tileType == 19 || this.tileType == 21 || this.tileType == 20 || this.tileType == 22;
       if (wasGuarded != guarded && this.height == 0) {
           this.setState(0);
       }
       GameEngine.refresh();
       // updateIdle runs only in states 0 and 1.
       if (this.state == 0 || this.state == 1) {
           GameEngine.updateIdle();
       }
       switch (this.state) {
           case 0:
           case 5:
           case 129: {
               // In idle states without a ride, any leftover height is dropped at once.
               if (this.grabbed == null && this.height != 0) {
                   this.height = 0;
               }
               if (this.state == 5 && this.companion != null) {
                   break;
               }
               // comboTimer ticks down only here, so chaining swings depends on frames spent
               // standing.
               comboTimer -= GameUtil.frameDelta;
               this.speed = 0;
               // Direction input starts walking, as state 130 when guarded.
               if (this.applyInputDirection(0)) {
                   if (!guarded) {
                       this.setState(1);
                       break;
                   }
                   this.setState(130);
                   break;
               }
               if (GameUtil.isKeyPressed(5)) {
                   // Key 5 interacts if something is in reach, else attacks.
                   if (!this.tryInteract()) {
                       this.attackNearby();
                   }
                   break;
               }
               if (GameUtil.isKeyPressed(6)) {
                   // Changing weapon closes the swing window.
                   cycleWeapon();
                   comboTimer = 0;
                   break;
               }
               if (GameUtil.isKeyPressed(16)) {
                   // Key 16 hands control to the second hero when this is the main actor and
                   // removes the type 26 marker unless it is the anim 56 one; the key is cleared
                   // so it acts once.
                   if (GameEngine.activeTarget == GameEngine.mainActor) {
                       this.activateCompanion();
                   }
                   if (this.linked != null && this.linked.type == 26 && this.linked.anim != 56) {
                       this.linked.setState(-2);
                       this.linked = null;
                   }
                   GameUtil.clearKey(16);
               }
               break;
           }
           case 1:
           case 130: {
               int prevHeading = this.angle;
               if (this.applyInputDirection(0)) {
                   // A new heading restarts the walk state.
                   if (prevHeading != this.angle) {
                       if (!guarded) {
                           this.setState(1);
                           break;
                       }
                       this.setState(130);
                       break;
                   }
                   // With an unchanged heading, holding the single key for it (or the diagonal key
                   // for a diagonal) goes to state 141; a diagonal made from two axis keys keeps
                   // walking.
                   if (this.angle == 180 && GameUtil.isKeyDown(3) || this.angle == 0 && GameUtil.isKeyDown(4)
                           || this.angle == 270 && GameUtil.isKeyDown(1) || this.angle == 90 && GameUtil.isKeyDown(2)
                           || this.angle == 315 && GameUtil.isKeyDown(9) || this.angle == 45 && GameUtil.isKeyDown(15)
                           || this.angle == 225 && GameUtil.isKeyDown(7) || this.angle == 135 && GameUtil.isKeyDown(13)) {
                       if (comboStartTime == 0) {
                           comboStartTime = GameUtil.frameCount;
                       }
                       this.setState(141);
                   }
                   break;
               }
               // Releasing the keys after more than 320 of elapsed on flat ground, unguarded and
               // unpushed, goes to state 104; otherwise he goes to idle (129 when guarded).
               if (!this.onSlope && this.elapsed > 320 && !guarded && this.pendingDirection == -1) {
                   this.setState(104);
                   break;
               }
               if (!guarded) {
                   this.setState(0);
                   break;
               }
               this.setState(129);
               break;
           }
           case 22:
           case 142:
               // In play mode 0 the death states 22 and 142 change the engine state to 12.
               if (GameEngine.playMode == 0) {
                   GameEngine.changeState(12);
               }
               break;
           case 51: {
               // baseSpeed from applyActionParams is reapplied every airborne frame, so speed
               // stays at the launch value.
               this.speed = this.baseSpeed;
               if (this.updateGravity()) {
                   int ground = this.groundTile();
                   // The landing picks the next state by ground tile: 23 gives 155, 18 plays a
                   // sound and gives 108, and anything else gives 52.
                   if (ground == 23) {
                       this.setState(155);
                       break;
                   }
                   if (ground == 18) {
                       GameEngine.playSound(0, 16, 1, 100, 7);
                       this.setState(108);
                       break;
                   }
                   this.setState(52);
               }
               break;
           }
           case 106:
               // State 106 waits until inSplash clears, then costs 5 health. He either returns to
               // the spot saved when the last mode 0 move began, with 1500 cooldown, or dies into
               // state 142 with flag 8.
               if (!this.inSplash) {
                   this.health -= 5;
                   if (this.health > 0) {
                       this.cooldown = 1500;
                       this.posX = this.savedX;
                       this.posY = this.savedY;
                       this.setState(0);
                   } else {
                       this.target = null;
                       this.setState(142);
                       this.flags |= 8;
                   }
                   GameEngine.updateHealthHud(this.health < 0 ? 0 : this.health);
               }
               break;
           case 108:
               // State 108 lasts one frame before 106.
               this.setState(106);
               break;
           case 111:
               // Carrying: direction walks with the load (112); key 5 throws (113) after storing
               // the companion type in counter and zooming; key 16 works as in idle.
               if (this.applyInputDirection(2)) {
                   this.setState(112);
               } else if (GameUtil.isKeyPressed(5) && this.companion != null) {
                   this.counter = this.companion.type;
                   this.angle = GameObject.normalizeAngle(this.angle);
                   this.setState(113);
                   GameEngine.startZoom(1, 1500);
               } else if (GameUtil.isKeyPressed(16)) {
                   if (GameEngine.activeTarget == GameEngine.mainActor) {
                       this.activateCompanion();
                   }
                   if (this.linked != null && this.linked.type == 26 && this.linked.anim != 56) {
                       this.linked.setState(-2);
                       this.linked = null;
                   }
                   GameUtil.clearKey(16);
               }
               // The warning shows on every carrying frame; without a companion he returns to
               // idle.
               GameEngine.showWarning = true;
               if (this.companion == null) {
                   this.setState(0);
               }
               break;
           case 112: {
               int prevHeading = this.angle;
               if (this.applyInputDirection(2)) {
                   if (prevHeading != this.angle) {
                       this.setState(112);
                   }
               } else {
                   this.setState(111);
               }
               GameEngine.showWarning = true;
               if (this.companion == null) {
                   this.setState(0);
               }
               break;
           }
           case 113:
               if (this.companion != null) {
                   // At frame 2 of the throw the companion is let go. A type 98 flies at speed
                   // 2560 with 1536 upward; types 5 and 15 reset motion and take the tile under
                   // him in counter; other types stay held.
                   if (this.frame >= 2) {
                       if (this.companion.type != 5 && this.companion.type != 15) {
                           if (this.companion.type == 98) {
                               this.companion.angle = this.angle;
                               this.companion.setState(17);
                               this.companion.speed = 2560;
                               this.companion.baseSpeed = this.companion.speed;
                               this.companion.verticalSpeed = 1536;
                               this.companion.tileLevel = GameEngine.getTileAt(GameUtil.toPixel(this.companion.posX), GameUtil.toPixel(this.companion.posY));
                               this.companion = null;
                           }
                           break;
                       }
                       this.companion.angle = this.angle;
                       this.companion.counter = GameEngine.getTileAt(this.posX >> 8, this.posY >> 8);
                       this.companion.resetMotion();
                       this.companion.setState(17);
                       this.companion.verticalSpeed = 1536;
                       this.companion.computeBounds();
                       this.companion.tileLevel = GameEngine.getTileAt(GameUtil.toPixel(this.companion.posX), GameUtil.toPixel(this.companion.posY));
                       this.companion = null;
                   }
               }
               break;
           case 120:
               if (this.target != null) {
                   // Example: chargeLevel 2800, a press adds 500 and a frame delta of 40 takes 40,
                   // giving 3260, over 3000, so the target gives way.
                   if (this.target.state == 0 && GameUtil.isKeyPressed(5)) {
                       chargeLevel += 500;
                   }
                   chargeLevel -= GameUtil.frameDelta;
                   this.setChargeBar(chargeLevel, 3000);
                   if (chargeLevel < 0) {
                       this.setState(0);
                       this.target = null;
                       this.chargeBarVisible = false;
                       break;
                   }
                   if (chargeLevel > 3000) {
                       this.setState(121);
                       // The target's params[6] chooses its reaction: 1 goes to state 121, 0 to
                       // 102.
                       if (this.target.params[6] == 1) {
                           this.target.setState(121);
                       } else if (this.target.params[6] == 0) {
                           this.target.setState(102);
                       }
                       this.target = null;
                       this.chargeBarVisible = false;
                   }
               }
               break;
           case 125:
           case 126:
           case 127:
           case 128:
               // States 127 and 128 pair with each other, as do 125 and 126.
               if (this.state != 125 && this.state != 126) {
                   this.setStateOnDirection(127, 128, 3);
               } else {
                   this.setStateOnDirection(125, 126, 3);
               }
               if (this.target != null && this.target.type == 18) {
                   // Vertical speed scales with the distance left to dropHeight plus a sway term,
                   // so he slows as he nears it. Example, ignoring sway: dropHeight 44 pixels
                   // gives 2048 at height 0 and 1024 at height 22 pixels.
                   this.verticalSpeed = 2048 * (dropHeight - this.height + GameObject.sway(2048, 2000)) / dropHeight;
                   this.height += GameObject.toDelta(this.verticalSpeed);
                   this.posX += GameObject.sway(256, 1200) - 128;
               }
               break;
           case 134:
               // State 134 shows info 80 after 500 with no active actor, then falls through into
               // the state 135 code.
               if (this.elapsed >= 500 && GameEngine.activeActor == null) {
                   GameEngine.showActorInfo(this.id, 80, 0, false, 2);
               }
           case 135: {
               // Moves toward the far end, target.target, at 1280.
               this.headToward(this.target.target.posX, this.target.target.posY);
               this.speed = 1280;
               int offset = Math.abs(GameObject.distance(this.posX - this.target.posX, this.posY - this.target.posY)
                       - GameObject.distance(this.posX - this.target.target.posX, this.posY - this.target.target.posY));
               int span = GameObject.distance(this.target.posX - this.target.target.posX, this.target.posY - this.target.target.posY);
               // offset is the difference of his distances to the two ends, so counter is 5 at
               // either end and 15 midway. Example: span 100 at the middle gives offset 0 and
               // counter 15; renderOverlay adds it to screenY.
               this.target.counter = (span - offset) * 10 / span + 5;
               // Within two steps of the far end he takes its params[6] height through a mode 2
               // move, clears counter and flag 0x800, and tells the engine.
               if (this.withinRange(this.target.target.posX, this.target.target.posY, this.speed << 1)) {
                   this.posY += GameUtil.toFixed(this.target.target.params[6]);
                   this.height = GameUtil.toFixed(this.target.target.params[6] - 30);
                   this.tileLevel = GameEngine.getTileAt(GameUtil.toPixel(this.target.target.bounds[0]), GameUtil.toPixel(this.target.target.bounds[1]));
                   this.requestMove(this.tileLevel, 2, this.tileLevel);
                   this.target.counter = 0;
                   this.flags &= ~0x800;
                   GameEngine.onTransferDone();
               } else if (GameUtil.isKeyDown(5)) {
                   // Holding key 5 switches to 135, which hits for 1000 through getDamage.
                   this.setState(135);
                   this.speed = 1280;
               }
               if (this.state == 135) {
                   // State 135 sets both target masks just before hitTargets so the range check
                   // uses them. The same pair is set again in states 144 and 200/201, so each
                   // caller must set them before the check.
                   GameObject.targetMask = -8058054637082550272L;
                   GameObject.targetMask2 = 16777376L;
                   // A hit spawns an effect at the center of rect.
                   if (this.hitTargets(this.getDamage())) {
                       (GameObject.spawned = GameEngine.spawnActor(87, 22, this.rect[0] + this.rect[2] >> 1, this.rect[1] + this.rect[3] >> 1)).setAnimation(0, 1);
                   }
               }
               break;
           }
           case 143:
               // State 143 keeps one type 61 effect 14848 above him, spawning it on the first
               // frame.
               if (this.target != null && this.target.type == 61) {
                   this.target.setPosition(this.posX, this.posY, this.height + 14848);
                   break;
               }
               this.target = GameEngine.spawnActor(61, 8, this.posX, this.posY, this.height + 14848);
               this.target.setAnimation(50, -1);
               break;
           case 144:
               // This clamps baseTime so the frame difference below is never negative.
               if (this.baseTime > GameUtil.frameCount) {
                   this.baseTime = GameUtil.frameCount;
               }
               // A volley shot fires only on frames where the count since baseTime, mod 5, is 1.
               // That is one shot every five frames. The state resets to 0 after the third shot.
               if ((GameUtil.frameCount - this.baseTime) % 5 == 1) {
                   // The masks are set again after hitTargets(40) because findNearbyTarget is the
                   // next call that reads them.
                   GameObject.targetMask = GameObject.ENEMIES;
                   GameObject.targetMask2 = GameObject.ENEMIES2;
                   this.hitTargets(40);
                   GameObject.targetMask = GameObject.ENEMIES;
                   GameObject.targetMask2 = GameObject.ENEMIES2;
                   GameObject aim = GameObject.findNearbyTarget(45);
                   // The shot starts at the same offsets updateHitRect uses for state 144.
                   GameObject.spawned = GameEngine.spawnActor(93, 8, this.aheadX(5632), this.aheadY(5120), this.height + 8704);
                   if (this.angle == 90 || this.angle == 270) {
                       GameObject.spawned.posX += 2048;
                   }
                   if (aim == null) {
                       GameObject.spawned.angle = this.angle % 360;
                   } else {
                       // The aim uses drawn spots, posY minus height, for both units.
                       GameObject.spawned.angle = GameUtil.wrapAngle(GameUtil.angleOf(aim.posX - this.posX, aim.posY - aim.height - this.posY + this.height));
                       this.angle = GameObject.angleToDir(GameObject.spawned.angle);
                       this.setAnimation(this.anim);
                   }
                   GameObject.spawned.angle %= 360;
                   // The sprite is chosen by angle: 79 to 101 and 259 to 281 use 47, 169 to 191
                   // uses 43, and others use 43 plus a 22-degree step from the nearest horizontal.
                   // Example: 30 gives 43 + 41 / 22 = 44, and 120 gives 43 + 71 / 22 = 46.
                   if (GameObject.spawned.angle >= 79 && GameObject.spawned.angle <= 101) {
                       GameObject.spawned.setAnimation(47, -1);
                   } else if (GameObject.spawned.angle >= 169 && GameObject.spawned.angle <= 191) {
                       GameObject.spawned.setAnimation(43, -1);
                   } else if (GameObject.spawned.angle >= 259 && GameObject.spawned.angle <= 281) {
                       GameObject.spawned.setAnimation(47, -1);
                   } else if ((GameObject.spawned.angle + 11) / 90 != 0 && (GameObject.spawned.angle + 11) / 90 != 2) {
                       GameObject.spawned.setAnimation(43 + (90 - GameObject.spawned.angle % 90 + 11) / 22, -1);
                   } else {
                       GameObject.spawned.setAnimation(43 + (GameObject.spawned.angle % 90 + 11) / 22, -1);
                   }
                   GameObject.spawned.counter = 1;
                   GameObject.spawned.speed = 2048;
                   // Flag 2 for angles above 180, flag 1 for angles between 90 and 270, both ends
                   // excluded.
                   if (GameObject.spawned.angle < 0 || GameObject.spawned.angle > 180) {
                       GameObject.spawned.flags |= 2;
                   }
                   if (GameObject.spawned.angle > 90 && GameObject.spawned.angle < 270) {
                       GameObject.spawned.flags |= 1;
                   }
                   // For an aim at another height: within 2560 of the active unit, the shot goes
                   // straight up from his spot at its speed (counter 2). Otherwise vertical speed
                   // is the height difference times speed over distance, so the height is matched
                   // as the distance is covered. Example: 5120 higher at 10240 away gives 1024.
                   if (aim != null && aim.height - this.height != 0) {
                       int dist = GameObject.distance(GameEngine.activeTarget.posX - aim.posX, GameEngine.activeTarget.posY - aim.posY);
                       if (dist <= 2560) {
                           GameObject.spawned.verticalSpeed = GameObject.spawned.speed;
                           GameObject.spawned.speed = 0;
                           GameObject.spawned.angle = 270;
                           GameObject.spawned.posX = this.posX;
                           GameObject.spawned.posY = this.posY;
                           GameObject.spawned.counter = 2;
                       } else {
                           GameObject.spawned.verticalSpeed = (aim.height - GameEngine.activeTarget.height) * GameObject.spawned.speed / dist;
                           GameObject.spawned.angle = GameUtil.wrapAngle(GameUtil.angleOf(aim.posX - GameEngine.activeTarget.posX, aim.posY - GameEngine.activeTarget.posY));
                       }
                       GameObject.spawned.baseSpeed = GameObject.spawned.verticalSpeed;
                   }
                   // baseSpeed ends as verticalSpeed in every case.
                   GameObject.spawned.baseSpeed = GameObject.spawned.verticalSpeed;
                   GameObject.spawned.tileLevel = GameEngine.getTileAt(GameUtil.toPixel(this.posX), GameUtil.toPixel(this.posY));
                   // A rising shot starts 14848 above him, and he shows anim 96 for a straight-up
                   // shot and 95 otherwise.
                   if (GameObject.spawned.verticalSpeed > 0) {
                       if (GameObject.spawned.speed == 0) {
                           this.setAnimation(96, -1);
                       } else {
                           this.setAnimation(95, -1);
                       }
                       GameObject.spawned.height = this.height + 14848;
                   }
                   GameObject.spawned.tileLevel = GameEngine.getTileAt(GameUtil.toPixel(this.posX), GameUtil.toPixel(this.posY));
                   // counter counts the shots of this volley; attackNearby set it to 0.
                   this.counter++;
               }
               if (this.counter == 3) {
                   this.counter = 0;
                   this.setState(0);
               }
               break;
           case 145: {
               if (GameUtil.isKeyDown(5)) {
                   // Key 5 lets go: he turns around when the hung object's params[9] and
                   // params[10] pass the test for its side, then jumps off with mode 8 (speed
                   // 2048, vertical 2304).
                   if (!this.target.flipped && this.target.params[9] > 0 && this.target.params[10] - this.target.params[9] < 4096
                           || this.target.flipped && this.target.params[9] < 0 && this.target.params[10] + this.target.params[9] < 4096) {
                       this.turnAround();
                   }
                   this.requestMove(this.tileLevel, 8, this.tileLevel);
                   this.setAnimation(15);
                   this.target = null;
                   break;
               }
               // Left and right turn the hung object.
               if (GameUtil.isKeyDown(3)) {
                   this.target.turnTo(180);
               } else if (GameUtil.isKeyDown(4)) {
                   this.target.turnTo(0);
               }
               // Each frame he is placed 10 pixels below its top edge, with a height from its
               // params[6] and params[3] less its posY, and faces its side.
               int hangY = this.target.bounds[1] + GameUtil.toFixed(10);
               int hangZ = GameUtil.toFixed(this.target.params[6] + 10 + this.target.params[3]) - this.target.posY;
               this.setPosition(this.target.posX, hangY, hangZ);
               if (!this.target.flipped && this.angle != 180 || this.target.flipped && this.angle != 0) {
                   this.turnAround();
               }
               break;
           }
           case 146:
               // While the lever's target is not in state 101 or 102, one direction per frame
               // rotates it and key 6 activates it; key 5 leaves only after 500 of elapsed.
               if (this.target.target.state != 101 && this.target.target.state != 102) {
                   if (GameUtil.isKeyDown(3)) {
                       this.target.target.rotateTo(180);
                       break;
                   }
                   if (GameUtil.isKeyDown(4)) {
                       this.target.target.rotateTo(0);
                       break;
                   }
                   if (GameUtil.isKeyDown(1)) {
                       this.target.target.rotateTo(270);
                       break;
                   }
                   if (GameUtil.isKeyDown(2)) {
                       this.target.target.rotateTo(90);
                       break;
                   }
                   if (GameUtil.isKeyDown(6)) {
                       this.target.target.activate();
                       break;
                   }
                   if (GameUtil.isKeyPressed(5) && this.elapsed > 500) {
                       this.setState(0);
                   }
               }
               break;
           case 150:
           case 151: {
               boolean landed = this.updateGravity();
               // Reaching the ground sends the live shot to state 104 once; the landing goes to
               // 152.
               if (this.height <= 0 && projectile != null && projectile.state != 104) {
                   projectile.setState(104);
               }
               if (landed) {
                   this.setState(152);
               }
               break;
           }
           case 155:
               // State 155 pauses the engine, moves him down the screen each frame, and multiplies
               // baseSpeed by 7/8 (2048, 1792, 1568...) until timerDone(40) gives state 20.
               GameEngine.paused = true;
               GameEngine.setMode((byte) 0, 0);
               this.speed = this.baseSpeed;
               this.baseSpeed = this.baseSpeed * 7 / 8;
               this.flags &= ~0x10;
               this.posY -= GameObject.toDelta(-3072);
               if (this.timerDone(40)) {
                   this.setState(20);
               }
               break;
           case 200:
           case 201: {
               GameObject.targetMask = -8058054637082550272L;
               GameObject.targetMask2 = 16777376L;
               boolean inRange = this.hitTargets(this.getDamage());
               // The effect is spawned once per swing, at the center of rect, with flag 0x800.
               if (!spawnedEffect && inRange) {
                   (GameObject.spawned = GameEngine.spawnActor(87, 22, this.rect[0] + this.rect[2] >> 1, this.rect[1] + this.rect[3] >> 1, this.height)).setAnimation(0, 1);
                   GameObject.spawned.flags |= 0x800;
                   spawnedEffect = true;
               }
               break;
           }
           default:
               break;
       }
       // A type 26 marker follows him. The normal one sits 14848 + 5120 above and is removed when
       // hints go off; the anim 56 one sits 5120 above posY at his height and counts down counter
       // by frameDelta until it is removed.
       if (this.linked != null && this.linked.type == 26) {
           if (this.linked.anim != 56) {
               this.linked.setPosition(this.posX, this.posY, this.height + 14848 + 5120);
               if (!GameEngine.showHint) {
                   this.linked.setState(-2);
                   this.linked = null;
               }
           } else {
               this.linked.setPosition(this.posX, this.posY - 5120, this.height);
               this.linked.counter -= GameUtil.frameDelta;
               if (this.linked.counter <= 0) {
                   this.linked.setState(-2);
               }
           }
       }
       // After the state code, riding copies the ridden height again so this frame's moves keep
       // it.
       if (this.grabbed != null && this.grabbed.type != 3) {
           this.height = this.grabbed.height;
       }
       // The companion follows, copying flip bit 1, heading and position, except during pickup
       // (110) and throw (113).
       if (this.companion != null && this.state != 110 && this.state != 113) {
           this.companion.flags &= ~1;
           this.companion.flags |= this.flags & 1;
           this.companion.angle = this.angle;
           this.companion.posX = this.posX;
           this.companion.posY = this.posY + 1;
           this.companion.height = this.height + 12800;
           // 흔들림 효과: 매 프레임 방향을 뒤집으며 폭을 줄인다
           if (shakeMode != 0) {
               // Example: starting from 2, 2 the offsets run -2, 1, -1, 0, and then shakeMode
               // returns to 0.
               shakeMode = -shakeMode;
               shakeDY = -shakeDY;
               shakeDX = -shakeDX;
               if (shakeDY > 0) {
                   shakeDY--;
               }
               if (shakeDX > 0) {
                   shakeDX--;
               }
               if (shakeDY == 0 && shakeDX == 0) {
                   shakeMode = 0;
               }
           }
           // The y offset always adds 2 pixels, shake or not.
           this.companion.posX += GameUtil.toFixed(shakeDX);
           this.companion.posY += GameUtil.toFixed(shakeDY + 2);
       }
       // End-of-frame order: blink, guard latch, area clamp, then the one-frame inputs are
       // cleared.
       this.updateInvulnerability();
       wasGuarded = guarded;
       guarded = false;
       this.clampToArea();
       this.pendingDirection = -1;
       this.jumping = false;
       byte tile;
       // tileLevel is only updated from tiles 0 to 15 and never while in states 50, 51 or 52. That
       // way the height tile is kept through a jump.
       if (this.state != 51 && this.state != 50 && this.state != 52
               && (tile = GameEngine.getTileAt(GameUtil.toPixel(this.posX), GameUtil.toPixel(this.posY))) >= 0 && tile <= 15) {
           this.tileLevel = tile;
       }
   }

   /**
    * In the volley state the hit rect is a 5-pixel square at the muzzle; other states use the
    * frame box.
    */
   final void updateHitRect() {
       if (this.state == 144) {
           if (this.rect == null) {
               this.rect = new int[4];
           }
           this.rect[0] = this.aheadX(5632);
           this.rect[1] = this.aheadY(5120);
           this.rect[2] = this.rect[0] + GameUtil.toFixed(5);
           this.rect[3] = this.rect[1] + GameUtil.toFixed(5);
           return;
       }
       this.setRectFromFrame(this.anim, this.frame);
   }

   /**
    * The death states 20 to 22 and the fall state 155.
    */
   public final boolean isDying() {
       if (this.state != 20 && this.state != 21 && this.state != 22 && this.state != 155) {
           return false;
       }
       return true;
   }

   /**
    * With a companion on top, the height is the sum of both types' lookup values.
    */
   public final int topHeight() {
       if (this.companion != null) {
           return GameUtil.toFixed(GameEngine.getLookupValue(this.companion.type, 1) + GameEngine.getLookupValue(this.type, 1));
       }
       return GameUtil.toFixed(GameEngine.getLookupValue(this.type, 1));
   }

   /**
    * Builds bounds from a fixed hitbox by type. Type 1 carrying a companion other than type 15 or
    * 98 (outside state 110) takes the union with the companion's box, and states 134 and 135 use
    * altHitbox. Types other than 1, 29, 46 and 47 leave bounds as they are.
    */
   final int[] computeBounds() {
       if (this.bounds == null) {
           this.bounds = new int[4];
       }
       if (this.type == 1) {
           if (this.state != 134 && this.state != 135) {
               if (this.companion != null && this.companion.type != 15 && this.companion.type != 98 && this.state != 110) {
                   // tempBounds is shared scratch space.
                   System.arraycopy(this.companion.bounds, 0, GameObject.tempBounds, 0, GameObject.tempBounds.length);
                   // The companion's bounds come from its last computeBounds at the old spot, so
                   // they are shifted by this frame's change since the anchor.
                   GameObject.tempBounds[0] += this.posX - this.anchorX;
                   GameObject.tempBounds[2] += this.posX - this.anchorX;
                   GameObject.tempBounds[1] += this.posY - this.anchorY;
                   GameObject.tempBounds[3] += this.posY - this.anchorY;
                   this.updateBounds(GameObject.defaultHitbox);
                   if (this.bounds[0] > GameObject.tempBounds[0]) {
                       this.bounds[0] = GameObject.tempBounds[0];
                   }
                   if (this.bounds[2] < GameObject.tempBounds[2]) {
                       this.bounds[2] = GameObject.tempBounds[2];
                   }
                   if (this.bounds[1] > GameObject.tempBounds[1]) {
                       this.bounds[1] = GameObject.tempBounds[1];
                   }
                   if (this.bounds[3] < GameObject.tempBounds[3]) {
                       this.bounds[3] = GameObject.tempBounds[3];
                   }
               } else {
                   this.updateBounds(GameObject.defaultHitbox);
               }
           } else {
               this.updateBounds(GameObject.altHitbox);
           }
       } else if (this.type == 29) {
           this.updateBounds(GameObject.type29Hitbox);
       } else if (this.type == 46) {
           this.updateBounds(GameObject.type46Hitbox);
       } else if (this.type == 47) {
           // Type 47 is raised by its height and narrowed by 5120 on each side.
           super.computeBounds();
           this.bounds[1] -= this.height;
           this.bounds[3] -= this.height;
           this.bounds[0] += 5120;
           this.bounds[2] -= 5120;
       }
       return this.bounds;
   }

   /**
    * Looks for an object in reach through findNearby with two type masks and acts by its type:
    * switch (30), pickup (5, 15, 98), dialog (22), lever (58) or exit (32). Returns whether it did
    * something, which decides whether key 5 attacks instead.
    */
   public boolean tryInteract() {
       boolean result = false;
       long mask = 288230381524647968L;
       long mask2 = 17179869184L;
       // In the air the first mask is cleared, so only mask2 objects are found.
       if (this.height != 0) {
           mask = 0L;
       }
       GameObject found = this.findNearby(mask, mask2);
       if (found != null) {
           if (found.type == 30) {
               // A type 30 in state 161 whose keyed type 67 is in state 102 or 103 refuses.
               if (found.state == 161 && (GameObject.spawned = GameEngine.findActorByKey(found.params[7])).type == 67
                       && (GameObject.spawned.state == 102 || GameObject.spawned.state == 103)) {
                   return false;
               }
               this.setState(136);
               this.target = found;
               this.setState(138);
               // The switch gets event 0 while he targets it, and target is cleared right after.
               this.target.handleEvent(this, 0, 0, 0, 0);
               this.target = null;
               result = true;
           } else if ((found.type == 5 && found.state != 19 || found.type == 15 && found.state == 0) && found.state != 17) {
               // He never picks up the object he stands on.
               if (this.grabbed != found) {
                   this.setState(110);
                   this.companion = found;
                   this.companion.setState(16);
                   // moveTo brings the pickup to the carry spot 12800 above him.
                   this.companion.moveTo(this.posX, this.posY + 1, this.height + 12800, 5);
                   this.companion.flags &= ~0x1000;
                   result = true;
               }
           } else if (found.type == 98 && found.state == 0) {
               this.setState(110);
               this.companion = found;
               this.companion.setState(16);
               this.companion.moveTo(this.posX, this.posY, this.height + 12800, 5);
               this.companion.flags &= ~0x1000;
               this.companion.counter = 4999;
               // A type 98 tied to another object is unlinked both ways.
               if (this.companion.target != null) {
                   this.companion.target.target = null;
                   this.companion.target = null;
               }
               result = true;
           } else if (found.type == 22) {
               if (found.params[7] != -1) {
                   // Opens a two-entry dialog from params[7], enters mode 6 with params[6], and
                   // sends himself event 26, which returns him to state 0 unless flag 0x40000000
                   // is set.
                   GameEngine.setCommandValue(GameEngine.dialogId = GameEngine.allocDialog(2), 3, 1, found.params[7]);
                   GameEngine.setCommandValue(GameEngine.dialogId, 3, 2, 2);
                   GameEngine.setMode((byte) 6, found.params[6]);
                   this.handleEvent(null, 26, 0, 0, 0);
                   result = true;
               }
           } else if (found.type == 58) {
               if (found.state == 0) {
                   // A lever whose target has params[13] of 0 gives direct control (state 146),
                   // with a type 26 marker on the target's target when that is in state 0;
                   // otherwise the press toggles it.
                   if (found.target.params[13] == 0) {
                       this.setState(146);
                       GameEngine.activeLever = found.target;
                       this.target = found;
                       if (this.target.target.state == 0) {
                           this.target.target.target = GameEngine.spawnActor(26, 19, this.target.target.posX, this.target.target.posY, this.target.target.height);
                           this.target.target.target.setAnimation(28, -1);
                           this.target.target.target.flags |= 0x800;
                       }
                   } else {
                       found.target.linked = found;
                       // params[6] toggles between 0 and 1. It only rotates when turned to 1.
                       found.target.params[6] = (short) (1 - found.target.params[6]);
                       if (found.target.params[6] == 1) {
                           // The lever animation follows the rotation stored in params[5].
                           if (found.target.params[5] == 180) {
                               found.setAnimation(56, -1);
                           } else if (found.target.params[5] == 0) {
                               found.setAnimation(57, -1);
                           } else if (found.target.params[5] == 270) {
                               found.setAnimation(54, -1);
                           } else if (found.target.params[5] == 90) {
                               found.setAnimation(55, -1);
                           }
                           found.target.rotateTo(found.target.params[5]);
                       }
                   }
                   // Every lever use ends in state 138 with a type 61 effect.
                   this.setState(138);
                   (GameObject.spawned = GameEngine.spawnActor(61, 8, this.posX, this.posY)).setAnimation(19, 1);
                   GameObject.spawned.flags |= 0x800;
                   result = true;
               }
           } else if (found.type == 32 && this.bounds[1] < found.bounds[3] && GameEngine.exitTarget != null && (found.linked == null || found.elapsed >= 3000)) {
               found.setState(222);
               result = true;
           }
       }
       return result;
   }

   /**
    * State 135 hits for 1000, others for damage.
    */
   public final int getDamage() {
       if (this.state == 135) {
           return 1000;
       }
       return this.damage;
   }

   /**
    * Starts the attack for the current weapon; weapon 3 and no weapon return false.
    */
   public final boolean attackNearby() {
       if (currentWeapon == 0) {
           // The index advances only while comboTimer is still positive, and wraps at the end.
           // Example: the first press gives state 200, a press within 400 gives 201, and the next
           // goes past the end, back to 200.
           if (comboTimer <= 0 || ++comboIndex >= comboStates.length) {
               comboIndex = 0;
           }
           new StringBuffer().append("combo: ").append(comboIndex);
           this.setState(comboStates[comboIndex]);
           GameEngine.playSound(0, 13, 1, 100, 7);
           comboTimer = 400;
           return true;
       }
       if (currentWeapon == 1) {
           this.setState(144);
           // counter starts the volley's shot count.
           chargeLevel = 0;
           this.counter = 0;
           return true;
       }
       if (currentWeapon == 2) {
           this.setState(147);
           chargeLevel = 0;
           return true;
       }
       return false;
   }

   /**
    * Jumps toward (targetX, targetY): vertical speed is 20 * 512 / 2 = 5120, cut by 7/8 to 4480,
    * and horizontal speed is one twentieth of the distance.
    */
   public final void launchToTarget() {
       this.verticalSpeed = 20 * Math.abs(-512) >> 1;
       this.verticalSpeed *= 7;
       this.verticalSpeed /= 8;
       this.speed = GameObject.distance(this.posX - this.targetX, this.posY - this.targetY) / 20;
       this.baseSpeed = this.speed;
       this.headToward(this.targetX, this.targetY);
       this.flags &= ~0x10;
   }

   /**
    * The bar scale is fixed at 3000, and values above it are cut to 3000.
    */
   public final void setChargeBar(int value, int max) {
       if (value > 3000) {
           value = 3000;
       }
       this.chargeBarVisible = true;
       this.barMax = 3000;
       this.barValue = value;
   }

   public final void hideChargeBar() {
       this.chargeBarVisible = false;
   }

   public final void renderOverlay() {
       // screenY is shifted by the target's counter only while drawing and restored after.
       if (this.state == 134 || this.state == 135) {
           this.screenY += this.target.counter;
       }
       super.renderOverlay();
       if (this.state == 134 || this.state == 135) {
           this.screenY -= this.target.counter;
       }
       if (this.chargeBarVisible) {
           Graphics gfx = GameUtil.graphics;
           int sx = this.screenX - 15;
           int sy = this.screenY - 60;
           if (this.state == 111) {
               sy -= 20;
           }
           gfx.setColor(0);
           gfx.drawRect(sx, sy, 30, 6);
           gfx.setColor(16711680);
           // Fill width is barValue * 29 / 3000, so 1500 fills 14 of the 29 inner pixels; 16711680
           // is 0xFF0000, red.
           GameUtil.fillRect(sx + 1, sy + 1, this.barValue * 29 / this.barMax, 5);
       }
       if (GameEngine.isPlaying() && currentWeapon == 3 && !this.isDying()) {
           // Frame 16 for most headings, 18 for 90 and 20 for 270, plus 1 when a type 46 has boost
           // on.
           int frame = 16;
           if (this.angle == 90) {
               frame = 18;
           }
           if (this.angle == 270) {
               frame = 20;
           }
           if (this.type == 46 && GameEngine.car.boostOn) {
               frame++;
           }
           GameEngine.sprites[20].drawFrame(GameUtil.graphics, frame, GameUtil.frameCount % GameEngine.sprites[20].getFrameCount(frame), this.screenX, this.screenY, 0);
       }
   }

   // 수직 스캔 — 위/아래 방향 이동 시 높이가 다른 타일을 찾는다
   public final boolean scanVertical(int direction) {
       // Walks up or down the center column in 20-pixel rows, one tile level per row, looking for
       // a level tile that matches its row; where one is found, height is traded for tile levels.
       // canMove tells moveWithCollision whether to apply the step.
       int left = GameUtil.toPixel(this.bounds[0]);
       int top = GameUtil.toPixel(this.bounds[1]);
       int right = GameUtil.toPixel(this.bounds[2]);
       int bottom = GameUtil.toPixel(this.bounds[3]);
       int midX = left + (right - left >> 1);
       int savedTile = this.tileLevel;
       int probeX = midX;
       int sensorTile = savedTile;
       int climb = GameUtil.toPixel(this.height) / 20;
       int stepCount = 0;
       if (direction == 270) {
           int sy = top;
           while (true) {
               byte found = GameEngine.getTileAt(probeX, sy);
               int levelDiff = sensorTile - savedTile;
               // A solid tile ends the scan and lets him move.
               if (GameObject.isSolid(found)) {
                   this.canMove = true;
                   return true;
               }
               // Tiles 23 and 18 stop the upward scan and block the move.
               if (found == 23 || found == 18) {
                   break;
               }
               if (found >= 0 && found <= 15) {
                   // Standing on tile 18, the first level tile seen is taken with no height
                   // change.
                   if (savedTile == 18) {
                       this.snapToTile(direction, found, 0, probeX, sy);
                       return true;
                   }
                   // A lower level on the first row steps him down to it.
                   if (stepCount == 0 && found < sensorTile) {
                       this.stepToTile(direction, found, probeX, sy);
                       return true;
                   }
                   if (found == sensorTile && levelDiff >= 0) {
                       // heightLeft is what remains above the matched level. Example: height 50
                       // pixels and levelDiff 2 leave 10, over 4, so he snaps up 2 levels and
                       // keeps 10 pixels of height.
                       int heightLeft = GameUtil.toPixel(this.height) - levelDiff * 20;
                       if (!this.isCarrying()) {
                           if (heightLeft > 4) {
                               this.snapToTile(direction, found, -(levelDiff * 20), probeX, sy);
                               return true;
                           }
                           // 긴 빈 공간 갭 건너기
                           if (this.raised && this.verticalSpeed > 0 && levelDiff > this.airReach + this.jumpBonus && heightLeft + 50 > 0) {
                               // Example: levelDiff 3 with airReach 2 at height 20 pixels gives
                               // heightLeft -40, and -40 + 50 > 0, so he snaps up by 10 pixels and
                               // enters state 105.
                               this.snapToTile(direction, found, -(levelDiff * 20 - 50), probeX, sy);
                               this.setState(105);
                               return true;
                           }
                           this.canMove = true;
                           return true;
                       }
                       if (heightLeft > 4) {
                           this.snapToTile(direction, found, -(levelDiff * 20), probeX, sy);
                           this.requestMove(found, 2, found);
                           return true;
                       }
                       this.canMove = true;
                       return true;
                   }
               }
               // Carrying stops after climb levels; otherwise the scan stops at level 15.
               if (this.isCarrying() ? levelDiff >= climb : sensorTile >= 15) {
                   return false;
               }
               sy -= 20;
               sensorTile++;
               stepCount++;
           }
           this.canMove = false;
           return true;
       }
       // Downward: rows below the box, with levels falling.
       int sy = bottom;
       while (true) {
           byte found = GameEngine.getTileAt(probeX, sy);
           int levelDiff = sensorTile - savedTile;
           if (GameObject.isSolid(found)) {
               this.canMove = true;
               return true;
           }
           if (found != 23 && found != 18) {
               if (found >= 0 && found <= 15) {
                   if (savedTile == 18) {
                       this.snapToTile(direction, found, 0, probeX, sy);
                       return true;
                   }
                   // A match at or below his level lifts him: the level difference comes back as
                   // height, 20 pixels for levelDiff -1.
                   if (found == sensorTile && levelDiff <= 0) {
                       if (GameUtil.toPixel(this.height) - levelDiff * 20 > 4) {
                           this.snapToTile(direction, found, -(levelDiff * 20), probeX, sy);
                           return true;
                       }
                       this.canMove = true;
                       return true;
                   }
               }
               // With level 0 reached and no match, it returns false and leaves canMove as it was.
               if (sensorTile > 0) {
                   sy += 20;
                   sensorTile--;
                   stepCount++;
                   continue;
               }
               break;
           }
           this.canMove = false;
           // Tile 23 or 18 below blocks the move and takes him onto it with stepCount rows of
           // height.
           this.snapToTile(direction, found, stepCount * 20, probeX, sy);
           return true;
       }
       return false;
   }

   // 수평 이동 시 타일 스캔
   public final boolean scanHorizontal(int direction) {
       // scanHorizontal samples the leading edge at mid height.
       int left = GameUtil.toPixel(this.bounds[0]);
       int top = GameUtil.toPixel(this.bounds[1]);
       int right = GameUtil.toPixel(this.bounds[2]);
       int bottom = GameUtil.toPixel(this.bounds[3]);
       int centerY = top + (bottom - top >> 1);
       int climb = GameUtil.toPixel(this.height) / 20;
       int sensorX;
       if (direction == 180) {
           sensorX = left;
       } else {
           sensorX = right;
       }
       int savedTile = this.tileLevel;
       // On tile 18, a level tile beside him is taken at once.
       if (this.tileLevel == 18) {
           int sy = centerY;
           byte found = GameEngine.getTileAt(sensorX, sy);
           if (found >= 0 && found <= 15) {
               this.snapToTile(direction, found, 0, sensorX, sy);
               return true;
           }
       }
       int sy = centerY;
       int sensorTile = savedTile;
       int stepCount = 0;
       // Climbs the edge column row by row, looking for a higher level to land on.
       while (true) {
           byte found = GameEngine.getTileAt(sensorX, sy);
           int levelDiff = sensorTile - savedTile;
           if (found >= 0 && found <= 15) {
               // With useOffsetTile, the target level is offsetTile plus the rows climbed.
               if (this.useOffsetTile) {
                   if (levelDiff + this.offsetTile == found && GameUtil.toPixel(this.height) - levelDiff * 20 > 4) {
                       this.snapToTile(direction, found, -(levelDiff * 20), sensorX, sy);
                       return true;
                   }
               } else if (found == sensorTile && levelDiff > 0) {
                   int heightLeft = GameUtil.toPixel(this.height) - levelDiff * 20;
                   if (this.isCarrying()) {
                       if (heightLeft > 4) {
                           this.snapToTile(direction, found, -(levelDiff * 20), sensorX, sy);
                           this.requestMove(found, 2, found);
                           return true;
                       }
                       // Carrying and too low to land, the climb stops.
                       break;
                   }
                   if (heightLeft > 4) {
                       this.snapToTile(direction, found, -(levelDiff * 20), sensorX, sy);
                       return true;
                   }
               }
           }
           // Carrying stops after climb levels; otherwise it stops after 15 rows.
           if (this.isCarrying() ? levelDiff >= climb : stepCount >= 15) {
               break;
           }
           sy -= 20;
           sensorTile++;
           stepCount++;
       }
       int scanY = centerY;
       // With nothing to land on, free space at his level means he moves on with no change.
       this.canMove = GameObject.isFreeAt(savedTile, sensorX, scanY);
       if (this.canMove) {
           return false;
       }
       // 아래쪽으로 착지할 타일을 찾는다 (tile 23/18 경계에서 멈춤)
       int level = savedTile;
       do {
           byte found = GameEngine.getTileAt(sensorX, scanY);
           int steps = level - savedTile;
           // Reaching tile 23 or 18 from another tile snaps him into it and keeps the level
           // reached in offsetTile.
           if (found == 23 && savedTile != 23 || found == 18 && savedTile != 18) {
               this.snapToTile(direction, found, -(steps * 20), sensorX, scanY);
               this.offsetTile = savedTile + steps;
               return true;
           }
           // A level tile at the current level (any level when standing on 23) blocks; he lands on
           // it only if he is more than 4 pixels above it.
           if (found >= 0 && found <= 15 && (found == level || savedTile == 23)) {
               if (GameUtil.toPixel(this.height) > steps * 20 + 4) {
                   this.snapToTile(direction, found, -(steps * 20), sensorX, scanY);
               }
               this.canMove = false;
               return true;
           }
           // At level 0 with no match, the move is allowed.
           if (level <= 0) {
               this.canMove = true;
               return false;
           }
           scanY += 20;
       } while (--level <= 15 && level >= 0);
       return false;
   }

   // 좌우 이동 시 계단을 스캔
   public final boolean scanStepDown(int direction) {
       // scanStepDown reads the box edges before groundTileAhead replaces bounds.
       int left = GameUtil.toPixel(this.bounds[0]);
       int top = GameUtil.toPixel(this.bounds[1]);
       int right = GameUtil.toPixel(this.bounds[2]);
       int bottom = GameUtil.toPixel(this.bounds[3]);
       int centerY = top + (bottom - top >> 1);
       int climb = GameUtil.toPixel(this.height) / 20;
       int edgeX;
       if (direction == 180) {
           // The upward probe samples 20 pixels past the leading edge.
           edgeX = left - 20;
       } else {
           edgeX = right + 20;
       }
       // savedTile is the tile ahead of the anchor box.
       int savedTile = this.groundTileAhead();
       int sy = centerY;
       int sensorTile = savedTile;
       // Slope tiles are left to isTileBlocked and the slope speeds.
       if (GameObject.isSlopeTile(savedTile)) {
           return false;
       }
       while (true) {
           byte found = GameEngine.getTileAt(edgeX, sy);
           int levelDiff = sensorTile - savedTile;
           byte bodyTile;
           // A slope ahead, or tile 17 at his own edge, ends the climb search.
           if (GameObject.isSlopeTile(found) || (bodyTile = GameEngine.getTileAt(direction == 180 ? left : right, sy)) == 17) {
               break;
           }
           if (found >= 0 && found <= 15 && found == sensorTile) {
               // A higher level matching its row, with a lower tile at his own edge, gives a step
               // move.
               if (bodyTile < sensorTile) {
                   this.requestMove(savedTile, 0, found);
                   return true;
               }
               break;
           }
           // The search ends at level 15 or at the reach plus height levels. Example: raised at 20
           // pixels of height, groundReach 4 + 1 gives 5 levels.
           if (sensorTile >= 15 || this.raised && levelDiff >= this.groundReach + climb || !this.raised && levelDiff >= this.airReach + climb) {
               break;
           }
           sy -= 20;
           sensorTile++;
       }
       int probeX;
       if (direction == 180) {
           probeX = left - 1;
       } else {
           probeX = right + 1;
       }
       int scanY = centerY;
       // Free space at his level 1 pixel ahead means plain walking, with no move.
       if (GameObject.isFreeAt(savedTile, probeX, scanY)) {
           return false;
       }
       int steps = 0;
       byte found;
       while ((found = GameEngine.getTileAt(probeX, scanY)) != 23 && (found != 18 || this.type == 29)) {
           // Tiles 16 or tiles not above his level are crossed column by column, up to climbReach
           // columns of 20 pixels. An open tile at his own level after at least one column
           // requests a move across the gap.
           if (found == 16 || found >= 0 && found <= savedTile) {
               if (found == savedTile && GameObject.isOpen(found)) {
                   if (steps != 0) {
                       this.requestMove(savedTile, 0, found);
                       return true;
                   }
                   return false;
               }
               if (steps < this.climbReach) {
                   probeX += direction == 180 ? -20 : 20;
                   steps++;
                   continue;
               }
           }
           // Otherwise he looks down from his edge for the first tile 23, or a level tile matching
           // its row, and moves onto it.
           int dropX;
           if (direction == 180) {
               dropX = left - 1;
           } else {
               dropX = right + 1;
           }
           int level = savedTile;
           while (true) {
               byte below;
               if ((below = GameEngine.getTileAt(dropX, scanY)) == 23) {
                   this.requestMove(savedTile, 0, below);
                   return true;
               }
               if (below >= 0 && below <= 15 && below == level) {
                   this.requestMove(savedTile, 0, below);
                   return true;
               }
               if (level <= 0) {
                   return false;
               }
               scanY += 20;
               level--;
           }
       }
       // Reaching tile 23, or 18 for types other than 29, moves onto it.
       this.requestMove(savedTile, 0, found);
       return true;
   }

   /**
    * Same search for headings 270 and 90 along the center column: up from just above the box, or
    * down from just below it.
    */
   public final boolean scanStepUp(int direction) {
       int left = GameUtil.toPixel(this.bounds[0]);
       int top = GameUtil.toPixel(this.bounds[1]);
       int right = GameUtil.toPixel(this.bounds[2]);
       int bottom = GameUtil.toPixel(this.bounds[3]);
       int centerX = left + (right - left >> 1);
       int savedTile = this.groundTileAhead();
       int sensorTile = savedTile;
       int climb = GameUtil.toPixel(this.height) / 20;
       int steps = 0;
       if (direction == 270) {
           int sy = top - 1;
           byte found;
           while ((found = GameEngine.getTileAt(centerX, sy)) != 23 && (found != 18 || this.type == 29)) {
               if (GameObject.isSolid(found)) {
                   return false;
               }
               int stepHeight = sensorTile - savedTile;
               if (found >= 0 && found <= 15) {
                   // A lower level seen on the way requests a move onto it, and the scan goes on.
                   if (found < sensorTile) {
                       this.requestMove(found, 0, found);
                   }
                   if (found == sensorTile) {
                       this.requestMove(savedTile, 0, found);
                       return true;
                   }
               }
               // Same limits as scanStepDown: level 15, or reach plus height levels.
               if (sensorTile >= 15 || this.raised && stepHeight >= this.groundReach + climb || !this.raised && stepHeight >= this.airReach + climb) {
                   return false;
               }
               sy -= 20;
               sensorTile++;
           }
           this.requestMove(savedTile, 0, found);
           return true;
       }
       int sy = bottom + 1;
       while (true) {
           byte found;
           if ((found = GameEngine.getTileAt(centerX, sy)) != 23 && (found != 18 || this.type == 29)) {
               if (GameObject.isSolid(found)) {
                   return false;
               }
               // Down: an open level tile matching its row after at least one row gives a move;
               // the row right below the box gives none.
               if (found >= 0 && found <= 15 && found == sensorTile && GameObject.isOpen(found)) {
                   if (steps != 0) {
                       this.requestMove(savedTile, 0, found);
                       return true;
                   }
                   return false;
               }
               if (sensorTile > 0) {
                   sy += 20;
                   sensorTile--;
                   steps++;
                   continue;
               }
               // Level 0 without a match means no move.
               break;
           }
           this.requestMove(savedTile, 0, found);
           return true;
       }
       return false;
   }

   /**
    * Horizontal and diagonal headings get 1664, vertical ones 1536.
    */
   private int getFacingSpeed() {
       if (this.angle != 270 && this.angle != 90) {
           return 1664;
       }
       return 1536;
   }

   //특정 동작을 시작하기 위한 물리 속도값 세팅 함수
   public final void applyActionParams(int actionType) {
       // Per-type speed tables keyed by action mode, for types 1, 29 and 46.
       if (this.type == 1) {
           switch (actionType) {
               case 0:
               case 1:
                   this.speed = this.getFacingSpeed();
                   this.verticalSpeed = 3328;
                   break;
               case 2:
                   this.speed = this.getFacingSpeed();
                   this.verticalSpeed = 0;
                   break;
               case 5:
                   // Mode 5 (key held along the push) adds the push speed to the normal speed;
                   // mode 6 rides on the push alone.
                   this.speed = this.getFacingSpeed() + this.pendingSpeed;
                   this.verticalSpeed = 3328;
                   break;
               case 6:
                   this.speed = this.pendingSpeed;
                   this.verticalSpeed = 3328;
                   break;
               case 8:
                   this.speed = 2048;
                   this.verticalSpeed = 2304;
                   break;
               default:
                   break;
           }
       } else if (this.type == 29) {
           switch (actionType) {
               case 0:
               case 1:
               case 3:
               case 4:
                   this.speed = 1792;
                   this.verticalSpeed = 3072;
                   break;
               case 2:
                   this.speed = 1792;
                   this.verticalSpeed = 0;
                   break;
               case 5:
                   this.speed = 1792 + this.pendingSpeed;
                   this.verticalSpeed = 3072;
                   break;
               case 6:
                   this.speed = this.pendingSpeed;
                   this.verticalSpeed = 3072;
                   break;
               default:
                   break;
           }
       } else if (this.type == 46) {
           switch (actionType) {
               case 0:
                   this.speed = 1024;
                   this.verticalSpeed = 1280;
                   break;
               case 7:
                   this.speed = 1280;
                   this.verticalSpeed = 5120;
                   break;
               default:
                   break;
           }
       }
       // baseSpeed copies the result so state 51 reapplies it each frame; a mode missing from a
       // table leaves speed as it was.
       this.baseSpeed = this.speed;
   }

   //적용한 동작을 실행하는 함수
   public final void requestMove(int savedTile, int mode, int landTile) {
       // During resolve, only moves with speed above 0, or under push mode 0, go through.
       if (!resolving || this.speed > 0 || this.pendingMode == 0) {
           this.beginMoveAction(savedTile, mode, 0, landTile);
       }
   }

   /**
    * Starts the move that a scan or event requested, as state 50 or 51.
    */
   private void beginMoveAction(int savedTile, int actionMode, int extra, int landTile) {
       // Moves never restart while airborne.
       if (this.state != 50 && this.state != 51) {
           // Immediate moves are modes 1, 2 and 8, any push, and types 46 and 29; others wait on
           // moveTimer.
           boolean immediate = actionMode == 2 || actionMode == 1 || actionMode == 8 || this.pendingDirection != -1 || this.type == 46 || this.type == 29;
           if (this.state == 1) {
               // Example: at 40 per frame, moveTimer reaches 120 on the third walking frame, the
               // first one over 80.
               this.moveTimer += GameUtil.frameDelta;
           }
           if (immediate || this.moveTimer > 80) {
               // A push toward a higher level waits on moveTimer too.
               if (this.pendingDirection != -1 && landTile >= 0 && landTile <= 15 && savedTile < landTile && this.moveTimer <= 80) {
                   return;
               }
               if (this.type == 1) {
                   this.raised = this.height != 0;
               }
               // tileLevel becomes the take-off level before the state change.
               this.tileLevel = savedTile;
               this.verticalSpeed = 0;
               this.moveMode = actionMode;
               if (this.pendingDirection != -1) {
                   // Push mode 1 acts only on a horizontal heading and keeps it; mode 0 turns him
                   // to the push.
                   if (this.pendingMode != 1 || this.angle == 180 || this.angle == 0) {
                       if (this.pendingMode != 1) {
                           this.angle = this.pendingDirection;
                       }
                       // Holding the key of the push direction gives mode 5, else 6.
                       this.moveMode = GameUtil.isKeyDown(3) && this.pendingDirection == 180
                           || GameUtil.isKeyDown(4) && this.pendingDirection == 0
                           || GameUtil.isKeyDown(1) && this.pendingDirection == 270
                           || GameUtil.isKeyDown(2) && this.pendingDirection == 90 ? 5 : 6;
                       this.setState(51);
                       if (this.moveMode == 5) {
                           this.setAnimation(21);
                       }
                   }
               } else if (actionMode != 0 && actionMode != 1 || this.type == 46) {
                   this.setState(51);
               } else {
                   // A mode 0 move saves the take-off spot, where state 106 puts him back.
                   if (actionMode != 1) {
                       this.savedX = this.posX;
                       this.savedY = this.posY;
                   }
                   this.setState(50);
               }
               this.jumpBonus = 0;
           }
           if (this.target != null && this.target.type == 18) {
               // A type 18 target updates its tile after each move request.
               this.target.updateTile();
           }
       }
   }

   /**
    * Type 1 counts states 125 to 128; other types count 110 and 111.
    */
   private boolean isCarrying() {
       if (this.type == 1) {
           if (this.state != 125 && this.state != 127 && this.state != 126 && this.state != 128) {
               return false;
           }
           return true;
       }
       if (this.state != 110 && this.state != 111) {
           return false;
       }
       return true;
   }

   /**
    * Counts cooldown down each frame. While it is positive, flag 8 is on for the part of each 150
    * above 100, a third of the time. Example: 1330 leaves 130, on; 1400 leaves 50, off. In splash
    * or state 142 the flag is left as it is.
    */
   public final void updateInvulnerability() {
       this.cooldown -= GameUtil.frameDelta;
       if (!this.inSplash && this.state != 142) {
           if (this.cooldown > 0 && this.cooldown % 150 > 100) {
               this.flags |= 8;
               return;
           }
           this.flags &= ~8;
       }
   }

   /**
    * Switches control to the second hero when hints are on, it exists, and cooldown is not
    * positive.
    */
   public final void activateCompanion() {
       if (GameEngine.showHint && GameEngine.secondHero != null) {
           if (this.cooldown > 0) {
               return;
           }
           GameEngine.secondHero.resetMotion();
           GameEngine.secondHero.angle = this.angle;
           GameEngine.setActiveTarget(GameEngine.secondHero, false, 0);
           GameEngine.updateHealthHud(GameEngine.secondHero.health < 0 ? 0 : GameEngine.secondHero.health);
           this.cooldown = 0;
       }
   }

   /**
    * Takes control back, refreshes the health HUD, and clears input so held keys do not carry
    * over.
    */
   public final void forceTransition() {
       if (this.cooldown > 0) {
           return;
       }
       GameEngine.setActiveTarget(this, false, 0);
       GameEngine.updateHealthHud(this.health < 0 ? 0 : this.health);
       this.cooldown = 0;
       GameUtil.clearInput();
   }

   /**
    * Marks the weapon owned, equips it, and shows a notice with the negated id.
    */
   public static void addWeapon(int weaponId) {
       new StringBuffer().append("got weapon: ").append(weaponId);
       ownedWeapons |= 1 << weaponId;
       GameEngine.weaponNotice = -weaponId;
       currentWeapon = weaponId;
   }

   /**
    * With no owned weapons it unequips. The search runs slot from currentWeapon + 1 to below
    * currentWeapon + 4 and skips slot 3, so for currentWeapon from -1 to 3 weapon 3 is never
    * chosen here. Example: owning 0 and 2 with 0 equipped tries 1, then picks 2; owning only 0
    * keeps 0.
    */
   public static void cycleWeapon() {
       if (ownedWeapons <= 0) {
           currentWeapon = -1;
           return;
       }
       int slot;
       if ((slot = currentWeapon + 1) == 3) {
           slot++;
       }
       while (slot < 4 + currentWeapon) {
           int candidate = slot % 4;
           if ((1 << candidate & ownedWeapons) != 0 && candidate != currentWeapon) {
               currentWeapon = candidate;
               break;
           }
           if (++slot == 3) {
               slot++;
           }
       }
       new StringBuffer().append("change weapon: ").append(currentWeapon);
   }

   // 현재 영역 종류(params[7])에 따라 캐릭터를 영역 안으로 되돌린다
   public final void clampToArea() {
       // Keeps him inside the current area by its kind in params[7]. Kind 4 uses the edges chosen
       // by params[11] bits (1 left, 4 right, 2 top with 40 pixels more, 8 bottom), kind 6 also
       // keeps him off the scrolling edge, and kind 5 keeps him inside the camera. Only the
       // position moves; bounds keep their values until the next computeBounds.
       if (GameEngine.currentArea != null && GameEngine.currentArea.params[7] == 4) {
           if ((GameEngine.currentArea.params[11] & 1) != 0 && this.bounds[0] < GameEngine.currentArea.bounds[0]) {
               this.posX += GameEngine.currentArea.bounds[0] - this.bounds[0];
           }
           if ((GameEngine.currentArea.params[11] & 4) != 0 && this.bounds[2] > GameEngine.currentArea.bounds[2]) {
               this.posX += GameEngine.currentArea.bounds[2] - this.bounds[2];
           }
           if ((GameEngine.currentArea.params[11] & 2) != 0 && this.bounds[1] < GameEngine.currentArea.bounds[1] + GameUtil.toFixed(40)) {
               this.posY += GameEngine.currentArea.bounds[1] + GameUtil.toFixed(40) - this.bounds[1];
           }
           if ((GameEngine.currentArea.params[11] & 8) != 0 && this.bounds[3] > GameEngine.currentArea.bounds[3]) {
               this.posY += GameEngine.currentArea.bounds[3] - this.bounds[3];
               return;
           }
       } else if (GameEngine.currentArea != null && GameEngine.currentArea.params[7] == 6) {
           // 스크롤 방향 쪽 가장자리에서 밀어낸다
           if (GameEngine.scrollDirection == 180) {
               if (this.bounds[2] > GameEngine.currentArea.bounds[2] - GameUtil.toFixed(GameEngine.scrollOffset)) {
                   this.posX += GameEngine.currentArea.bounds[2] - this.bounds[2] - GameUtil.toFixed(GameEngine.scrollOffset);
               }
           } else if (GameEngine.scrollDirection == 270 && this.bounds[3] > GameEngine.currentArea.bounds[3] - GameUtil.toFixed(GameEngine.scrollOffset)) {
               this.posY += GameEngine.currentArea.bounds[3] - this.bounds[3] - GameUtil.toFixed(GameEngine.scrollOffset);
           }
           if (this.bounds[0] < GameEngine.currentArea.bounds[0]) {
               this.posX += GameEngine.currentArea.bounds[0] - this.bounds[0];
           }
           if (this.bounds[2] > GameEngine.currentArea.bounds[2]) {
               this.posX += GameEngine.currentArea.bounds[2] - this.bounds[2];
           }
           if (this.bounds[1] < GameEngine.currentArea.bounds[1] + GameUtil.toFixed(40)) {
               this.posY += GameEngine.currentArea.bounds[1] - this.bounds[1] + GameUtil.toFixed(40);
           }
           if (this.bounds[3] > GameEngine.currentArea.bounds[3]) {
               this.posY += GameEngine.currentArea.bounds[3] - this.bounds[3];
           }
           byte tile;
           // In a scrolling area, tile 16 or 17 at the anchor starts state 20 unless he is already
           // dying.
           if (((tile = GameEngine.getTileAt(GameUtil.toPixel(this.anchorX), GameUtil.toPixel(this.anchorY))) == 16 || tile == 17) && !this.isDying()) {
               this.setState(20);
               return;
           }
       } else if (GameEngine.currentArea != null && GameEngine.currentArea.params[7] == 5) {
           if (this.bounds[0] < GameEngine.cameraBounds[0]) {
               this.posX += GameEngine.cameraBounds[0] - this.bounds[0];
           }
           if (this.bounds[2] > GameEngine.cameraBounds[2]) {
               this.posX += GameEngine.cameraBounds[2] - this.bounds[2];
           }
           if (this.bounds[1] < GameEngine.cameraBounds[1]) {
               this.posY += GameEngine.cameraBounds[1] - this.bounds[1];
           }
           if (this.bounds[3] > GameEngine.cameraBounds[3]) {
               this.posY += GameEngine.cameraBounds[3] - this.bounds[3];
           }
       }
   }
}
