import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Base class of every object of a level. Positions are fixed point (pixels << 8), height is the
 * height above the ground, angles are degrees (0 right, 90 down). Bounds are {left, top, right, bottom}.
 */
public class GameObject {
    /** Animation played for a state, rows {state, animation, loops, next state} of the object's type data. */
    private static final int ROW_STATE = 0, ROW_ANIM = 1, ROW_LOOPS = 2, ROW_NEXT = 3;

    public int type;
    /** Object key: the level record's id, or a new one for objects made at run time. */
    public int id;
    /** The level record: type, id, x px, y px, flags, animation, then per-type values. */
    public short[] params;
    public int flags;
    public Sprite sprite;
    public int anim = -1;
    public int frame;
    /** -1 loops forever, n plays the animation n times. */
    public int animLoops;
    private int animTime;
    private boolean animDone;
    private long lastTick = -1;

    public int posX;
    public int posY;
    public int height;
    public int angle;
    public int speed;
    public int verticalSpeed;
    public int baseSpeed;
    /** Position at the start of the frame, before this frame's move. */
    public int anchorX;
    public int anchorY;
    public int targetX;
    public int targetY;
    public int[] bounds;
    /** Hit rectangle of the current frame. */
    public int[] rect;
    public int screenX;
    public int screenY;

    public int state;
    public int lastState;
    /** State taken when the current animation ends; -1 none. */
    public int pendingState = -1;
    /** Milliseconds since the last setState. */
    public int elapsed;
    /** GameUtil.frameCount when the state began. */
    public int baseTime;
    public int counter;
    public boolean updated;
    public boolean canMove;
    public boolean flipped;
    /** Height level (0..15) of the tile the object stands on (not a direction). */
    public int tileLevel;
    /** The tile probed ahead of or under the object by the collision step. */
    public int tileType;
    public GameObject target;
    /** Status icon (type 26) shown above the object. */
    public GameObject linked;
    public GameObject attachment;
    /** Two-way link of a Unit with the object it drives. */
    public GameObject partner;
    /** Per-type rows {state, animation, loops}, from typeData(index) on spawn. */
    public short[][] animation;

    /** Shots of the vehicle level: 1 follows linkedTo, 2 flies to the aim point. */
    public int spawnMode;
    public GameObject linkedTo;
    public int[] points;
    public int savedDrift;
    public int savedThrottle;
    private int glideSteps;
    private int glideZ;
    /** The point setDestination (x, y) or headTo (x, height) last headed the object for. */
    int goalX;
    int goalY;
    /** Set by setDestination until the object stands on its point, where a unit stops (Unit.applyMotion). */
    boolean homing;
    /** Compact (close-up) layout: projected depth and the height scaled by it, set by positionSprite. */
    public int depth;
    public int projectedHeight;
    public int drawOrder;
    /** Spawn point of an object made at run time. */
    public int startX;
    public int startY;
    public int startZ;

    /** Result of the last spawn or find. */
    public static GameObject spawned;
    public static int[] tempBounds = new int[4];
    /** Type filters of attacks and finds: bit t of targetMask is type t, of targetMask2 type 64 + t. */
    public static long targetMask;
    public static long targetMask2;
    /** The enemies, the types the hero's volley sets in those filters (Player, state 144). */
    static final long ENEMIES = -8058054638156292096L, ENEMIES2 = 16777376L;
    public static boolean frozen;
    public static boolean itemCount;
    /** Boxes around the feet of the player characters, {left, top, right, bottom} in fixed point. */
    public static int[] defaultHitbox = {-2560, -1536, 2560, 512};
    public static int[] altHitbox = {-1280, -1024, 1280, 256};
    public static int[] type29Hitbox = {-2560, -1536, 2560, 512};
    public static int[] type46Hitbox = {-5120, -2560, 5120, 512};

    private static int[] box = new int[4];
    /** Objects whose box overlapped this character's at the last contact dispatch. */
    private Vector touching;
    /** The tile met by the leading edge of the last move that resolve judged. */
    private byte edgeTile;
    /** Type-data rows of the level's plain objects, pairs {type, index of typeData}. */
    private static final short[] TYPE_ROWS = {5, 2, 12, 3, 28, 9, 57, 21, 98, 29, 30, 24, 67, 28, 80, 27};

    public GameObject() {
    }

    /** Per-frame logic of a plain object: moves a gliding object and ends one-shot effects. */
    public void update() {
        updated = true;
        updateAnimation();
        if (glideSteps > 0) {
            posX += (targetX - posX) / glideSteps;
            posY += (targetY - posY) / glideSteps;
            height += (glideZ - height) / glideSteps;
            glideSteps--;
        }
        if (spawnMode == 1 && linkedTo != null) {
            headToward(linkedTo.posX, linkedTo.posY);
        } else if (spawnMode == 2 && posY <= targetY) {
            setState(-2);
        }
        if (animDone && animLoops >= 0 && (flags & 0x80000000) != 0 && state != -2) {
            setState(-2);
        }
        if (type == 27 && state == 124) {
            // A dropped item (GameEngine.spawnBurst) flies out, then the controlled character picks
            // it up: it counts for the HUD counter (shown while rank lasts) and the tally.
            if (speed > 0) {
                posX = aheadX(speed);
                posY = aheadY(speed);
                speed -= baseSpeed;
            } else if (GameEngine.activeTarget != null && withinRange(GameEngine.activeTarget.posX, GameEngine.activeTarget.posY, GameUtil.toFixed(16))) {
                GameEngine.itemsTaken++;
                GameEngine.rank = 2000;
                setState(-2);
            }
        }
        if (type == 94 && state != -2) {
            flyShot();
        }
        if ((type == 93 && counter != 0 || type == 96 && state == 101 || type == 88 && target != null) && state != -2) {
            flyHeroShot();
        } else if ((type == 88 || type == 81 || type == 93) && state != -2) {
            flyEnemyShot();
        }
        if (type == 88 && state != -2) {
            // The shell falls and ends where it lands, after the hits above: the one it lands on
            // still sees it in flight.
            if (height <= 0 && verticalSpeed < 0) {
                setState(-2);
            }
            verticalSpeed += toDelta(-512);
        }
        if (type == 55) {
            lift();
        } else if (type == 8) {
            // The hang point swings (params[9]) between -params[10] and params[10], once in 2 s.
            params[9] = (short) (sway(2 * params[10], 2000) - params[10]);
        }
        // A shot or piece spawned at run time that flies out of the view ends there.
        if (speed != 0 && type != 27 && (flags & 0x80000000) != 0 && state != -2 && !GameEngine.intersectsView(computeBounds())) {
            setState(-2);
        }
    }

    /**
     * A shot on the road (type 94). A rider's shot (no spawn mode) hits the road vehicle once the
     * vehicle reaches its y and the vehicle's box (raised by its height) holds the shot's x and
     * height: event 0 with the rider's damage (10, ItemTable row 62), then the shot ends. Any shot
     * that leaves the view ends.
     */
    private void flyShot() {
        PlayerVehicle v = GameEngine.roadVehicle;
        if (spawnMode == 0 && v != null && v.posY <= posY) {
            int[] vb = v.computeBounds();
            if (posX >= vb[0] && posX <= vb[2] && height >= v.posY - vb[3] && height <= v.posY - vb[1]) {
                v.handleEvent(this, 0, posX, posY, 10);
                setState(-2);
                return;
            }
        }
        if (!GameEngine.intersectsView(computeBounds())) {
            setState(-2);
        }
    }

    /**
     * A shot of the hero's weapons: a volley shot (93 with counter 1 or 2; the units' own shots
     * have 0), a shell he sent back (88, handleEvent) or the aimed shot (96 in state 101,
     * Player.projectile), which flies at the shots' speed, 2048, and, while Player.hasAimTarget,
     * heads for the point it was aimed at (targetX, targetY) and ends there. An enemy whose feet
     * lie within half its width of the shot's ground point takes event 0 from it with the volley's
     * damage, 40 (the guard reads the shot's type), and the shot ends; so does one whose drawn
     * point leaves the view.
     */
    private void flyHeroShot() {
        boolean arrived = false;
        if (type == 96) {
            speed = 2048;
            if (Player.hasAimTarget) {
                headToward(targetX, targetY);
                if (arrived = withinRange(targetX, targetY, toDelta(speed))) {
                    setPosition(targetX, targetY);
                }
            }
        }
        for (int i = 0; i < GameEngine.activeObjects.size(); i++) {
            GameObject o = (GameObject) GameEngine.activeObjects.elementAt(i);
            if (o instanceof Unit && ((Unit) o).health > 0 && matches(o, ENEMIES, ENEMIES2) && (o.flags & 0x8000008) == 0 && meets(o)) {
                o.handleEvent(this, 0, posX, posY, 40);
                setState(-2);
                return;
            }
        }
        if (arrived || !containsPoint(posX, posY - height, GameEngine.cameraBounds)) {
            setState(-2);
        }
    }

    /**
     * An enemy's shot: the gun's shell (88), 16's shot (81), the gunner's (93 of counter 0). Once
     * it meets the hero in play (the gunner's: the road vehicle; on foot it meets none) it hits
     * him with its shooter's damage (ItemTable: the gunner's 15, 16's 10; the gun has no row, its
     * shell hurts as 16's shot) and ends, unless he sends it back (handleEvent).
     */
    private void flyEnemyShot() {
        GameObject t = type == 93 ? GameEngine.roadVehicle : GameEngine.activeTarget;
        if (t != null && meets(t)) {
            t.handleEvent(this, 0, posX, posY, type == 93 ? 15 : 10);
            if (target == null) {
                setState(-2);
            }
        }
    }

    /** o's feet lie within half its width of the shot's ground point. */
    private boolean meets(GameObject o) {
        int[] ob = o.computeBounds();
        return withinRange(o.posX, o.posY, ob[2] - ob[0] >> 1);
    }

    /**
     * The lift (55): waits 2 s on the ground (0), rises (101) to params[8] 20-pixel levels, waits
     * 2 s there (102, where the hero on it may walk off) and comes down (103); the hero on it
     * (Player.grabbed) takes its height.
     */
    private void lift() {
        int top = GameUtil.toFixed(params[8] * 20);
        if ((state == 0 || state == 102) && elapsed > 2000) {
            setState(state == 0 ? 101 : 103);
        } else if (state == 101 || state == 103) {
            height = Math.max(0, Math.min(top, height + toDelta(state == 101 ? 512 : -512)));
            if (height == (state == 101 ? top : 0)) {
                setState(state == 101 ? 102 : 0);
            }
        }
    }

    /**
     * A lever (30) answers a hero that pulls it, that is takes it as target and tells it event 0
     * (Player.tryInteract, PlayerSprite.interact; a blow is no pull): with a gate (67) linked by
     * params[7] it turns to 161 and hands the gate to GameEngine.focusSprite, whose camera look
     * opens the closed gate or closes the open one; without one it turns to 162. The hero's
     * blow or the board he carries (Player, event 0) sends a shell (88) back the way it came,
     * fired up again, at the enemies.
     */
    public void handleEvent(GameObject source, int event, int x, int y, int value) {
        if (type == 30 && event == 0 && source instanceof Player && source.target == this) {
            GameObject gate = GameEngine.findActorByKey(params[7]);
            if (gate != null && gate.type == 67) {
                setState(161);
                GameEngine.focusSprite(gate, 0);
            } else {
                setState(162);
            }
        } else if (type == 88 && event == 0) {
            target = source;
            angle += 180;
            verticalSpeed = 2304;
        }
    }

    /**
     * Events: 3 spawn, 10 entered state param, 18 the animation of state param ended. The splash
     * (80) of a hero who landed in water (Player state 106) lets him go on once it has played.
     * The gun's shell (Unit, states 4 and 222) is fired (181) up at 2304; falling at 512 a frame
     * (update) it is down 13 frames later: the aimed one (counter 0) on the point it was aimed
     * at (targetX, targetY), the timed gun's (counter 3) 78 px along its heading.
     */
    public void handleAction(int event, int param) {
        if (event == 18 && type == 80 && target instanceof Player) {
            ((Player) target).inSplash = false;
        } else if (event == 10 && param == 181) {
            verticalSpeed = 2304;
            speed = 1536;
            if (counter == 0) {
                headToward(targetX, targetY);
                speed = distance(targetX - posX, targetY - posY) / 13;
            }
        }
    }

    /** Draws the sprite at the screen position. */
    public void renderOverlay() {
        if (sprite != null && anim >= 0) {
            sprite.drawFrame(GameUtil.graphics, anim, frame, screenX, screenY, flags & 3);
        }
    }

    /** Paint-time step of an object placed in screen pixels (a script's carried sprite). */
    public void tick() {
        updateAnimation();
        screenX = posX;
        screenY = posY;
    }

    /** Debris: gravity pulls the vertical speed down until the piece lies on the ground. */
    public void advance() {
        verticalSpeed += toDelta(-512);
        if (height <= 0) {
            height = 0;
            verticalSpeed = 0;
        }
    }

    /** Drops the object's links when the level is released. */
    public void releaseLinks() {
        sprite = null;
        target = linked = attachment = partner = linkedTo = null;
    }

    /** The bounds stretched up by the height, so they cover the drawn sprite. */
    public int[] getOuterBox() {
        int[] b = computeBounds();
        tempBounds[0] = b[0];
        tempBounds[1] = b[1] - height;
        tempBounds[2] = b[2];
        tempBounds[3] = b[3];
        return tempBounds;
    }

    int[] computeBounds() {
        if (bounds == null) {
            bounds = new int[4];
        }
        frameBounds(bounds, anim, frame);
        return bounds;
    }

    /** Applies this frame's motion along angle and the vertical speed, then the bounds. */
    public void applyMotion() {
        if (speed != 0) {
            int d = toDelta(speed);
            posX = aheadX(d);
            posY = aheadY(d);
        }
        if (verticalSpeed != 0) {
            height += toDelta(verticalSpeed);
        }
        if (state == 17 || state == 19) {
            // A thrown object (Player's throw: state 17, then 19) falls and lies where it lands.
            verticalSpeed += toDelta(-512);
            if (height <= 0) {
                height = verticalSpeed = speed = 0;
            }
        }
        computeBounds();
    }

    /**
     * Collision answer for a move of (dx, dy) from the anchor that leaves the floor level: plain
     * objects just move; the object is told of the wall (event 4 without an object) with the
     * anchor it stands on as x, y (a unit walking its level goes back there). A unit on the ground
     * whose move leads out of the map (tile 24) stays at the anchor, untold.
     */
    public boolean moveWithCollision(GameObject other, int tile, int dx, int dy) {
        if (tile == 24 && height == 0 && this instanceof Unit) {
            return false;
        }
        posX += dx;
        posY += dy;
        handleEvent(other, 4, anchorX, anchorY, tile);
        return false;
    }

    public boolean isValidTarget(GameObject o) {
        return true;
    }

    /** Height of the object's top in fixed point. */
    public int topHeight() {
        return GameUtil.toFixed(GameEngine.getLookupValue(type, 1));
    }

    /**
     * Keeps a move that stays on the open floor of the level it starts on; any other move steps
     * back to the anchor and is replayed through moveWithCollision, which answers the tile that
     * the leading edge of the moved box meets. A hero or vehicle whose replayed move still meets a
     * blocked tile goes back to the anchor, unless a step (50 run-up, 51 jump) has taken it over;
     * a step stops at the map's edge, at walls and landing edges, its landing (52) at any blocked
     * tile (stopsStep). A vehicle's side move (101) runs over the side-move tiles (26, 27).
     */
    public void resolve() {
        if (shutOut(posX - anchorX, posY - anchorY) || !staysOnFloor() && stopsStep()) {
            posX = anchorX;
            posY = anchorY;
            computeBounds();
            return;
        }
        if (staysOnFloor() || this instanceof AiVehicle && state == 101 && (edgeTile == 26 || edgeTile == 27)) {
            return;
        }
        int dx = posX - anchorX;
        int dy = posY - anchorY;
        posX = anchorX;
        posY = anchorY;
        moveWithCollision(null, edgeTile, dx, dy);
        if (this instanceof Player && state != 50 && state != 51 && !staysOnFloor()) {
            posX = anchorX;
            posY = anchorY;
        }
    }

    /**
     * A hero's (types 1, 29) blocked move that starts no step: in a landing (52), and standing (0)
     * unless a zone pushes him (pendingDirection), where he moves only on the speed of the state
     * before (a jump, the water's put-back) with no key read, so a step would chain jumps; in a
     * step (50, 51) whose leading edge leaves the map (24) or meets a wall, a level higher above
     * his own (tileLevel) than a step reaches in the air, airReach levels and one more for each 20
     * pixels of height (Player.scanStepDown and scanStepUp); in a jump (51) whose leading edge
     * meets a landing edge, 18 or 23 other than his own, where Player.scanHorizontal stops him a
     * frame late, with his box in it (a step from there would take that tile for his level).
     */
    private boolean stopsStep() {
        int t = edgeTile;
        return (type == 1 || type == 29) && (state == 52 || state == 0 && ((Player) this).pendingDirection == -1
                || state == 51 && (t == 18 || t == 23) && t != tileLevel || (state == 50 || state == 51)
                && (t == 24 || t >= 0 && t <= 15 && t - tileLevel >= ((Player) this).airReach + GameUtil.toPixel(height) / 20));
    }

    /**
     * The move of (dx, dy) from the anchor takes the box into a gate (67) out of its open state
     * 102, so resolve keeps the object at the anchor; a move out of the gate's box goes on.
     */
    private boolean shutOut(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return false;
        }
        int[] b = computeBounds();
        for (int i = 0; i < GameEngine.activeObjects.size(); i++) {
            GameObject o = (GameObject) GameEngine.activeObjects.elementAt(i);
            if (o.type == 67 && o.state != 102 && touches(o, b)
                    && !GameUtil.intersects(b[0] - dx, b[1] - dy, b[2] - dx, b[3] - dy, o.bounds[0], o.bounds[1], o.bounds[2], o.bounds[3])) {
                return true;
            }
        }
        return false;
    }

    /**
     * The move from the anchor keeps the leading edge of the moved box (its tile is left in
     * edgeTile) and the foot point on the anchor's tile level; a hero or vehicle judges the move
     * from the anchor's tile (its tileType) by isTileBlocked, a hero's (types 1, 29) move up or
     * down at both ends of the edge, so that his box never slides sideways into a tile that a step
     * from there would take for his level (Player.groundTileAhead).
     */
    private boolean staysOnFloor() {
        int dx = posX - anchorX;
        int dy = posY - anchorY;
        if (dx == 0 && dy == 0) {
            return true;
        }
        int[] b = computeBounds();
        int level = GameEngine.getTileAt(GameUtil.toPixel(anchorX), GameUtil.toPixel(anchorY));
        int l = GameUtil.toPixel(b[0]), t = GameUtil.toPixel(b[1]), r = GameUtil.toPixel(b[2]), bt = GameUtil.toPixel(b[3]);
        int px = dx > 0 ? r : dx < 0 ? l : (l + r) >> 1;
        int py = dy > 0 ? bt : (t + bt) >> 1;
        edgeTile = GameEngine.getTileAt(px, py);
        if (this instanceof Player) {
            tileType = level;
            if (dx == 0 && (type == 1 || type == 29)) {
                edgeTile = GameEngine.getTileAt(((Player) this).isTileBlocked(GameEngine.getTileAt(l, py)) ? l : r, py);
            }
            return !((Player) this).isTileBlocked(edgeTile);
        }
        return isFreeAt(level, px, py) && isFreeAt(level, GameUtil.toPixel(posX), GameUtil.toPixel(posY));
    }

    /**
     * Start of a frame: keeps the position as anchor and advances animation and timers. The
     * controlled character and the units then hear of the objects they touch, before this frame's
     * move and update read what the events set.
     */
    public void step() {
        anchorX = posX;
        anchorY = posY;
        updateAnimation();
        if (this instanceof Unit && (!(this instanceof Player) || this == GameEngine.activeTarget)) {
            touchObjects();
        }
    }

    /**
     * Contacts and zones: every frame that an object's box overlaps this character's box and the
     * character takes it as a target (a unit only a thrown object, state 17 or 19), the object sends
     * its event, the ladder only on the touch; once the boxes of the object the hero stands on
     * (Player.grabbed) part it sends 5 (he leaves it), with its own position as x, y. The ladder
     * being climbed sends 101 (left) at its top or when the climber steps off it.
     */
    private void touchObjects() {
        if (touching == null) {
            touching = new Vector();
        }
        int[] own = computeBounds();
        for (int i = touching.size() - 1; i >= 0; i--) {
            GameObject o = (GameObject) touching.elementAt(i);
            if (!GameEngine.activeObjects.contains(o) || !touches(o, own)) {
                touching.removeElementAt(i);
                if (o.type == 18 && o == target || this instanceof Player && o == ((Player) this).grabbed) {
                    handleEvent(o, o.type == 18 && o == target ? 101 : 5, o.posX, o.posY, 0);
                }
            }
        }
        boolean hero = this instanceof Player;
        for (int i = 0; i < GameEngine.activeObjects.size(); i++) {
            GameObject o = (GameObject) GameEngine.activeObjects.elementAt(i);
            if (o == this || !touches(o, own) || !hero && o.state != 17 && o.state != 19) {
                continue;
            }
            boolean touched = !touching.contains(o);
            if (touched) {
                touching.addElement(o);
            }
            if (o.type == 18 && o == target) {
                if (height >= GameUtil.toFixed(o.params[6] * 20)) {
                    handleEvent(o, 101, o.posX, o.posY, o.params[6]);
                }
            } else if (isValidTarget(o) && (o.type != 18 || touched)) {
                sendTouch(o);
            }
        }
    }

    private boolean touches(GameObject o, int[] own) {
        return (o.flags & 0x10000) != 0 && (o.flags & 0x8000008) == 0 && o.state != -2 && o.sprite != null
                && overlaps(own, o.computeBounds());
    }

    /**
     * The event an object sends to the character touching it, by its type: the ladder (18) is
     * taken with its height in 20-pixel levels (params[6]) and left (101) once the climber reaches
     * that height; the zones send the events named by the heroes' handlers, 107 and 201 a hang point
     * (8), 200 a ledge (9), 104 a push (10) and 108 a wind (11) along params[6] at speed params[7],
     * 105 a push-against with the direction bits params[6] (17), 106 a jump (19), 202 a waiting
     * spot (21); a thrown item (98) hits a unit; any other object is a contact (4).
     */
    private void sendTouch(GameObject o) {
        switch (o.type) {
            case 18:
                handleEvent(o, 100, o.posX, o.posY, o.params[6]);
                break;
            case 8:
                handleEvent(o, 107, o.posX, o.posY, 0);
                handleEvent(o, 201, o.posX, o.posY, 0);
                break;
            case 9:
                handleEvent(o, 200, o.posX, o.posY, 0);
                break;
            case 10:
                handleEvent(o, 104, o.params[7], 0, o.params[6]);
                break;
            case 11:
                handleEvent(o, 108, o.params[7], 0, o.params[6]);
                break;
            case 17:
                handleEvent(o, 105, o.posX, o.posY, o.params[6]);
                break;
            case 19:
                handleEvent(o, 106, o.posX, o.posY, 0);
                break;
            case 21:
                handleEvent(o, 202, o.posX, o.posY, 0);
                break;
            case 98:
                // A thrown item hits a unit (event 0; Unit's code tells what it does to each).
                handleEvent(o, this instanceof Player ? 4 : 0, o.posX, o.posY, 0);
                break;
            default:
                handleEvent(o, 4, o.posX, o.posY, 0);
                break;
        }
    }

    /** Advances elapsed and the animation once per frame; a finished animation fires event 18. */
    public void updateAnimation() {
        if (lastTick == GameUtil.currentTime) {
            return;
        }
        lastTick = GameUtil.currentTime;
        elapsed += GameUtil.frameDelta;
        if (sprite == null || anim < 0 || animDone) {
            processPending();
            return;
        }
        if (++animTime < sprite.getFrameDuration(anim, frame)) {
            return;
        }
        animTime = 0;
        if (++frame < sprite.getFrameCount(anim)) {
            return;
        }
        if (animLoops < 0 || --animLoops > 0) {
            frame = 0;
            return;
        }
        frame = Math.max(0, sprite.getFrameCount(anim) - 1);
        animDone = true;
        int s = state;
        handleAction(18, state);
        if (state == s && pendingState == -1) {
            pendingState = nextStateOf(s);
        }
        processPending();
    }

    /** The state a row names to follow state s once its animation has ended; -1 none, -2 removal. */
    private int nextStateOf(int s) {
        if (animation != null) {
            for (int i = 0; i < animation.length; i++) {
                if (animation[i][ROW_STATE] == s && animation[i].length > ROW_NEXT) {
                    return animation[i][ROW_NEXT];
                }
            }
        }
        return -1;
    }

    /** Starts the queued state once the animation it waits for has ended. */
    public void processPending() {
        if (pendingState != -1 && state != -2 && (animDone || sprite == null || anim < 0)) {
            setState(pendingState);
        }
    }

    /** Enters state s (-2 removes the object) and plays its animation from the type data. */
    public void setState(int s) {
        lastState = state;
        state = s;
        elapsed = 0;
        baseTime = GameUtil.frameCount;
        pendingState = -1;
        if (s == -2) {
            flags = (flags | 0x8000000) & ~0x10000;
            // An object spawned at run time that ends frees its slot in the object list.
            if ((flags & 0x80000000) != 0) {
                GameEngine.removeActor(this);
            }
            return;
        }
        if (animation != null) {
            for (int i = 0; i < animation.length; i++) {
                if (animation[i][ROW_STATE] == s) {
                    setAnimation(animation[i][ROW_ANIM], animation[i].length > ROW_LOOPS ? animation[i][ROW_LOOPS] : -1);
                    break;
                }
            }
        }
        handleAction(10, s);
    }

    /** Plays animation a; loops -1 repeats it. The same running animation is not restarted. */
    public void setAnimation(int a, int loops) {
        if (a == anim && !animDone) {
            animLoops = loops;
            return;
        }
        anim = a;
        frame = 0;
        animTime = 0;
        animLoops = loops;
        animDone = false;
    }

    public void setAnimation(int a) {
        setAnimation(a, -1);
    }

    public boolean isAnimDone() {
        return animDone;
    }

    public void setPosition(int x, int y, int z) {
        this.posX = x;
        this.posY = y;
        this.height = z;
    }

    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /** X of the point d ahead along angle. */
    public int aheadX(int d) {
        return posX + (d * GameUtil.cos(angle) >> 8);
    }

    /** Y of the point d ahead along angle. */
    public int aheadY(int d) {
        return posY + (d * GameUtil.sin(angle) >> 8);
    }

    public void headToward(int tx, int ty) {
        if (tx != posX || ty != posY) {
            angle = GameUtil.angleOf(tx - posX, ty - posY);
        }
    }

    /** Heads for (tx, ty); a unit that stands on that point stops there (Unit.applyMotion). */
    public void setDestination(int tx, int ty) {
        headToward(tx, ty);
        goalX = tx;
        goalY = ty;
        homing = true;
    }

    public boolean withinRange(int tx, int ty, int r) {
        return distance(tx - posX, ty - posY) <= r;
    }

    /** The nearest object of the masked types in front of this one (its users test what they can use). */
    public GameObject findNearby(long mask, long mask2) {
        int[] own = computeBounds();
        int reach = GameUtil.toFixed(20);
        int l = own[0] - (angle > 90 && angle < 270 ? reach : 0);
        int r = own[2] + (angle < 90 || angle > 270 ? reach : 0);
        int t = own[1] - (angle > 180 ? reach : 0);
        int b = own[3] + (angle > 0 && angle < 180 ? reach : 0);
        GameObject best = null;
        int bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < GameEngine.activeObjects.size(); i++) {
            GameObject o = (GameObject) GameEngine.activeObjects.elementAt(i);
            if (o == this || !matches(o, mask, mask2) || (o.flags & 0x8000008) != 0 || o.bounds == null
                    || !GameUtil.intersects(l, t, r, b, o.bounds[0], o.bounds[1], o.bounds[2], o.bounds[3])) {
                continue;
            }
            int d = distance(o.posX - posX, o.posY - posY);
            if (d < bestDist) {
                bestDist = d;
                best = o;
            }
        }
        return best;
    }

    /**
     * Hits every object of the target masks under the current frame's rect with damage, none
     * already beaten (20).
     */
    public boolean hitTargets(int damage) {
        if (rect == null) {
            rect = new int[4];
        }
        frameBounds(rect, anim, frame);
        rect[1] -= height;
        rect[3] -= height;
        boolean hit = false;
        for (int i = 0; i < GameEngine.activeObjects.size(); i++) {
            GameObject o = (GameObject) GameEngine.activeObjects.elementAt(i);
            if (o == this || !matches(o, targetMask, targetMask2) || (o.flags & 0x8000008) != 0 || o.state == 20 || !isValidTarget(o)) {
                continue;
            }
            int[] ob = o.computeBounds();
            if (GameUtil.intersects(rect[0], rect[1], rect[2], rect[3], ob[0], ob[1] - o.height, ob[2], ob[3] - o.height)) {
                o.handleEvent(this, 0, posX, posY, damage);
                hit = true;
            }
        }
        return hit;
    }

    public boolean intersects(int[] b) {
        return overlaps(bounds != null ? bounds : computeBounds(), b);
    }

    /**
     * Puts the object in the active list, which steps, refreshes and renders it, and shows it again
     * if setVisible(false) hid it. A plain object whose id is the key of a level cinematic starts
     * that cinematic the first time (a finished one is marked done and does not start again).
     */
    public void activate() {
        if (getClass() == GameObject.class && (flags & 0x80000000) == 0) {
            GameEngine.startCinematic(id);
        }
        flags = flags & ~8 | 0x10000;
        anchorX = posX;
        anchorY = posY;
        if (!GameEngine.activeObjects.contains(this)) {
            GameEngine.activeObjects.addElement(this);
        }
    }

    /** false hides and stops the object (flag 0x8000000), true brings it back. */
    public void setEnabled(boolean on) {
        if (on) {
            flags &= ~0x8000000;
        } else {
            flags |= 0x8000000;
        }
    }

    /**
     * false hides the object (flag 8) and takes it out of the active list (flag 0x10000), as
     * GameEngine.cullSprites does with the objects of a portal that leaves the view; activate()
     * shows it again when the portal comes back.
     */
    public void setVisible(boolean on) {
        if (on) {
            flags &= ~8;
        } else {
            flags = flags & ~0x10000 | 8;
        }
    }

    public void resetMotion() {
        speed = 0;
        verticalSpeed = 0;
        anchorX = posX;
        anchorY = posY;
    }

    /** Glides to (x, y, z) over the given number of frames. */
    public void moveTo(int x, int y, int z, int steps) {
        targetX = x;
        targetY = y;
        glideZ = z;
        glideSteps = steps;
    }

    /** Takes the heading of the object hanging on it; a swing to the left is flipped. */
    public void setHeading(int a) {
        angle = a;
        flipped = a > 90 && a < 270;
    }

    public void turnTo(int a) {
        angle = a;
        flipped = a == 180;
    }

    /** Turns a rotating object to a, playing state 101 back to state 0. */
    public void rotateTo(int a) {
        if (a != angle) {
            angle = a;
            setState(101);
            pendingState = 0;
        }
    }

    public void updateTile() {
        int t = GameEngine.getTileAt(GameUtil.toPixel(posX), GameUtil.toPixel(posY));
        if (t >= 0 && t <= 15) {
            tileLevel = t;
        }
    }

    /** Aims a shot in the x/z plane at (tx, tz) with speed |sp|. */
    public void aimShotAt(int sp, int tx, int tz) {
        int dx = tx - posX;
        int dz = tz - height;
        int d = distance(dx, dz);
        angle = dx < 0 ? 180 : 0;
        if (d == 0) {
            speed = 0;
            verticalSpeed = 0;
            return;
        }
        sp = Math.abs(sp);
        speed = sp * Math.abs(dx) / d;
        verticalSpeed = sp * dz / d;
    }

    /** Makes the anchor and bounds follow a position set from outside. */
    public void syncPosition() {
        anchorX = posX;
        anchorY = posY;
        computeBounds();
    }

    /** Run-time objects get a record with their spawn point; no partner links (-1). */
    public void initialize() {
        if (params == null) {
            params = new short[14];
            params[9] = params[11] = params[13] = -1;
        }
        params[0] = (short) type;
        params[1] = (short) id;
        params[2] = (short) GameUtil.toPixel(posX);
        params[3] = (short) GameUtil.toPixel(posY);
        updateTile();
    }

    /**
     * Spawn set-up of the object's type (event 3). A plain level object takes its type's rows and
     * the object its params[9] names as its target (a switch's door, a crank's turning object); a
     * gate (67) stands closed (101).
     */
    public void init() {
        pendingState = -1;
        updateTile();
        if (getClass() == GameObject.class) {
            for (int i = 0; i < TYPE_ROWS.length; i += 2) {
                if (TYPE_ROWS[i] == type) {
                    animation = typeData(TYPE_ROWS[i + 1]);
                }
            }
            if (params != null && params.length > 9 && params[9] > 0) {
                target = GameEngine.findActorByKey(params[9]);
            }
            if (type == 67) {
                setState(101);
            }
        }
        handleAction(3, 0);
    }

    /** Back to the level record when the level is retried. */
    public void restart() {
        if (params != null && params.length > 4) {
            posX = GameUtil.toFixed(params[2]);
            posY = GameUtil.toFixed(params[3]);
            flags = (flags & 0x80000000) | (params[4] & 0xffff);
        }
        height = 0;
        speed = verticalSpeed = baseSpeed = 0;
        target = linked = partner = null;
        state = 0;
        init();
    }

    public void afterLoad() {
        anchorX = posX;
        anchorY = posY;
        elapsed = 0;
        computeBounds();
        if ((flags & 0x10000) != 0) {
            activate();
        }
    }

    /** Reads the record written by save; returns the offset after it. */
    public int load(byte[] b, int off) {
        posX = GameUtil.toFixed(GameUtil.readShort(b, off));
        posY = GameUtil.toFixed(GameUtil.readShort(b, off + 2));
        height = GameUtil.toFixed(GameUtil.readShort(b, off + 4));
        angle = GameUtil.readShort(b, off + 6);
        state = GameUtil.readShort(b, off + 8);
        setAnimation(GameUtil.readShort(b, off + 10), -1);
        flags = GameUtil.readShort(b, off + 12) << 16 | GameUtil.readShort(b, off + 14) & 0xffff;
        counter = GameUtil.readShort(b, off + 16);
        tileLevel = GameUtil.readByte(b, off + 18);
        return off + 19;
    }

    /** Writes position, state, animation, flags, counter and tile level; returns the next offset. */
    public int save(byte[] b, int off) {
        GameUtil.writeShort(b, off, (short) GameUtil.toPixel(posX));
        GameUtil.writeShort(b, off + 2, (short) GameUtil.toPixel(posY));
        GameUtil.writeShort(b, off + 4, (short) GameUtil.toPixel(height));
        GameUtil.writeShort(b, off + 6, (short) angle);
        GameUtil.writeShort(b, off + 8, (short) state);
        GameUtil.writeShort(b, off + 10, (short) anim);
        GameUtil.writeShort(b, off + 12, (short) (flags >> 16));
        GameUtil.writeShort(b, off + 14, (short) flags);
        GameUtil.writeShort(b, off + 16, (short) counter);
        GameUtil.writeByte(b, off + 18, (byte) tileLevel);
        return off + 19;
    }

    /** Shot of the vehicle level flying up by dy per frame until y reaches endY, aimed at (aimX, aimY). */
    public void initMotion(int dy, int endY, int aimX, int aimY, int dz) {
        angle = dy < 0 ? 270 : 90;
        speed = Math.abs(dy);
        verticalSpeed = dz;
        targetX = aimX;
        targetY = endY;
        counter = aimY;
    }

    /** Shot of the vehicle level homing on (tx, ty) at height tz, faster by the target's speed ts. */
    public void homeOn(int dy, int ty, int tx, int tz, int ts) {
        targetX = tx;
        targetY = ty;
        headToward(tx, ty);
        speed = Math.abs(dy) + Math.abs(ts);
        verticalSpeed = tz > height ? Math.abs(dy) : tz < height ? -Math.abs(dy) : 0;
    }

    /** Heads in the x/z plane for (tx, tz), a road flyer's next path point (Unit.applyMotion flies it there). */
    public void headTo(int tx, int tz) {
        goalX = tx;
        goalY = tz;
        angle = GameUtil.angleOf(tx - posX, tz - height);
    }
    public static int snapAngle(int a) { return normalizeAngle(GameUtil.wrapAngle(a)); }
    /** Fills out with the box of animation a, frame f at the position, in fixed point. */
    void frameBounds(int[] out, int a, int f) {
        if (sprite == null || a < 0) {
            out[0] = out[2] = posX;
            out[1] = out[3] = posY;
            return;
        }
        sprite.getFrameBounds(box, a, f, 0, 0, flags & 3);
        out[0] = posX + GameUtil.toFixed(box[0]);
        out[1] = posY + GameUtil.toFixed(box[1]);
        out[2] = posX + GameUtil.toFixed(box[2]);
        out[3] = posY + GameUtil.toFixed(box[3]);
    }

    private static boolean matches(GameObject o, long mask, long mask2) {
        int t = o.type;
        if (t < 0 || t >= 128 || (o.flags & 0x10000) == 0) {
            return false;
        }
        return t < 64 ? (mask >> t & 1L) != 0 : (mask2 >> (t - 64) & 1L) != 0;
    }

    /** Converts a speed per nominal 40 ms frame into this frame's step. */
    public static int toDelta(int v) {
        return v * GameUtil.frameDelta / 40;
    }

    public static int distance(int dx, int dy) {
        long sq = (long) dx * dx + (long) dy * dy;
        long r = (long) Math.sqrt(sq);
        while (r * r > sq) {
            r--;
        }
        while ((r + 1) * (r + 1) <= sq) {
            r++;
        }
        return (int) r;
    }

    public static boolean containsPoint(int x, int y, int[] r) {
        return x >= r[0] && x < r[2] && y >= r[1] && y < r[3];
    }

    public static boolean overlaps(int[] a, int[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /**
     * The nearest multiple of 90. An angle below 360 snaps to the nearest of the four directions
     * (315 and up to 0, right); a doubled one, as in Player's normalizeAngle(angle << 1) >> 1,
     * stays within two turns, so that halved it keeps left (180), up (270) and the diagonals
     * instead of flipping them (the second hero's idle turn in PlayerSprite is the same snap,
     * written out).
     */
    public static int normalizeAngle(int a) {
        return a < 360 ? (GameUtil.wrapAngle(a) + 45) / 90 * 90 % 360 : (a + 45) / 90 * 90 % 720;
    }

    /** Nearest of the eight directions. */
    public static int angleToDir(int a) {
        return (GameUtil.wrapAngle(a) + 22) / 45 * 45 % 360;
    }

    /** Sway between 0 and a with a period of p milliseconds. */
    public static int sway(int a, int p) {
        int deg = (int) (GameUtil.currentTime % p * 360 / p);
        return a + (a * GameUtil.sin(deg) >> 8) >> 1;
    }

    /** Row index of the per-type table in GameEngine.cellData (pack "/8" entry 0). */
    public static short[][] typeData(int index) {
        if (GameEngine.cellData == null || index < 0 || index >= GameEngine.cellData.length) {
            return null;
        }
        return GameEngine.cellData[index];
    }

    /**
     * The road's lock-on: the living unit of the masked types whose screen box holds the sight
     * point (PlayerVehicle.sightX, sightY) becomes PlayerVehicle.towTarget, else none.
     */
    public static void findLockOnTarget() {
        PlayerVehicle.towTarget = null;
        for (int i = 0; i < GameEngine.activeObjects.size(); i++) {
            GameObject o = (GameObject) GameEngine.activeObjects.elementAt(i);
            if (!(o instanceof Unit) || ((Unit) o).health <= 0 || !matches(o, targetMask, targetMask2) || (o.flags & 0x8000008) != 0
                    || o.sprite == null || o.anim < 0 || !GameEngine.intersectsView(o.computeBounds())) {
                continue;
            }
            o.sprite.getFrameBounds(box, o.anim, o.frame, o.screenX, o.screenY, o.flags & 3);
            if (PlayerVehicle.sightX >= box[0] && PlayerVehicle.sightX < box[2]
                    && PlayerVehicle.sightY >= box[1] && PlayerVehicle.sightY < box[3]) {
                PlayerVehicle.towTarget = (Unit) o;
                return;
            }
        }
    }

    /**
     * What the hero aims at, whatever the filters hold (the touch code clears them just before):
     * the enemy or hook point (type 65) nearest to the controlled character inside the view.
     */
    public static GameObject findAimTarget() {
        return findTarget(360, ENEMIES, ENEMIES2 | 2L);
    }

    /** The nearest masked object within maxAngle degrees of the controlled character's facing. */
    public static GameObject findNearbyTarget(int maxAngle) {
        return findTarget(maxAngle, targetMask, targetMask2);
    }

    private static GameObject findTarget(int maxAngle, long mask, long mask2) {
        GameObject from = GameEngine.activeTarget;
        if (from == null) {
            return null;
        }
        GameObject best = null;
        int bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < GameEngine.activeObjects.size(); i++) {
            GameObject o = (GameObject) GameEngine.activeObjects.elementAt(i);
            if (o == from || !matches(o, mask, mask2) || (o.flags & 0x8000008) != 0 || o.state == -2
                    || !from.isValidTarget(o) || !containsPoint(o.posX, o.posY, GameEngine.cameraBounds)) {
                continue;
            }
            if (maxAngle < 180) {
                int off = Math.abs(GameUtil.wrapAngle(GameUtil.angleOf(o.posX - from.posX, o.posY - from.posY) - from.angle + 180) - 180);
                if (off > maxAngle) {
                    continue;
                }
            }
            int d = distance(o.posX - from.posX, o.posY - from.posY);
            if (d < bestDist) {
                bestDist = d;
                best = o;
            }
        }
        return best;
    }

    /** Slope tiles 19 to 22. */
    public static boolean isSlopeTile(int t) {
        return t >= 19 && t <= 22;
    }

    /** Tiles 16 (hazard) and 17 (structure) stop a scan. */
    public static boolean isSolid(int t) {
        return t == 16 || t == 17;
    }

    /** Height tiles and slopes can be walked on. */
    public static boolean isOpen(int t) {
        return t >= 0 && t <= 15 || isSlopeTile(t);
    }

    /** The tile at (px, py) is walkable on the same level as tile. */
    public static boolean isFreeAt(int tile, int px, int py) {
        int t = GameEngine.getTileAt(px, py);
        return t == tile && isOpen(t) || isSlopeTile(t);
    }

    /** Line between two points in world pixels, drawn on the screen. */
    public static void drawLine(int x1, int y1, int x2, int y2, int color, Object table, boolean flag) {
        Graphics g = GameUtil.graphics;
        g.setColor(color);
        g.drawLine(x1 - GameEngine.cameraX, y1 - GameEngine.cameraY, x2 - GameEngine.cameraX, y2 - GameEngine.cameraY);
    }
}
