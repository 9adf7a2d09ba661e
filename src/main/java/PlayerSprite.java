// Main player with movement
public final class PlayerSprite extends Player {
    private GameObject indicator;
    // GameEngine's members are static; they are reached through this reference.
    private static GameEngine engine = GloftNATM.engine;

    /**
     * Each frame runs one of four branches in priority order. State 116 with a target comes first
     * and makes the sprite follow that target even when it is not the engine's active target. A
     * non-active sprite only copies its height from what it stands on. The god-mode fly cheat
     * moves the active sprite freely. Otherwise the state machine runs and is followed by shared
     * post-processing.
     */
    public final void update() {
        updated = true;
        if (this.state == 116 && this.target != null) {
            int distance;
            // The distance is in the same fixed-point units as posX. Beyond 7680 the sprite walks
            // at 1280; beyond 25600 it gets half again, so 1280 + 640 = 1920. Within 7680 it stops
            // and idles.
            if ((distance = distance(this.posX - this.target.posX, this.posY - this.target.posY)) > 7680) {
                this.speed = 1280;
                if (distance > 25600)
                    this.speed += this.speed >> 1;
                this.headToward(this.target.posX, this.target.posY);
                this.setAnimation(3);
            } else {
                this.speed = 0;
                this.setAnimation(0, -1);
            }
        } else if (engine.activeTarget != this) {
            if (grabbed != null && grabbed.type != 3)
                height = grabbed.height;
        } else if (engine.godMode && engine.cheatFly && engine.activeTarget == this) {
            if (GameUtil.pressedKey() != -1) {
                new StringBuffer().append(GameUtil.toPixel(this.posX)).append(",").append(GameUtil.toPixel(this.posY));
            }
            // Only one axis moves per frame, 20 pixels at a time. The first held key wins in the
            // order 3 (left), 4 (right), 1 (up), 2 (down).
            if (GameUtil.isKeyDown(3))
                this.posX -= GameUtil.toFixed(20);
            else if (GameUtil.isKeyDown(4))
                this.posX += GameUtil.toFixed(20);
            else if (GameUtil.isKeyDown(1))
                this.posY -= GameUtil.toFixed(20);
            else if (GameUtil.isKeyDown(2))
                this.posY += GameUtil.toFixed(20);
            // Flying skips the 0..15 range check used at the end of the normal branch, so any tile
            // value is taken as the level.
            this.tileLevel = engine.getTileAt(GameUtil.toPixel(this.posX), GameUtil.toPixel(this.posY));
        } else {
            // preUpdate runs before the per-state code on every frame of the normal branch.
            preUpdate();
            switch (this.state) {
            case 0:
                // Standing still, as the first hero does in its idle state.
                this.speed = 0;
                if (applyInputDirection(0))
                    setState(1);
                else if (GameUtil.isKeyDown(5)) {
                    interact();
                } else if (GameUtil.isKeyPressed(16) && engine.showHint) {
                    engine.mainActor.forceTransition();
                    GameUtil.clearKey(16);
                    if (this.linked != null && this.linked.type == 26) {
                        this.linked.setState(-2);
                        this.linked = null;
                    }
                }
                break;
            case 1:
                int startAngle = this.angle;
                if (applyInputDirection(0)) {
                    // setState(1) runs again only when the heading changed, so steady walking does
                    // not restart the state every frame.
                    if (startAngle != this.angle)
                        setState(1);
                    break;
                }
                setState(0);
                break;
            case 22:
                // States 20..22 are also immune to hurt events. Health reaching 0 enters state 20.
                if (engine.playMode == 0)
                    engine.changeState(12);
                break;
            case 51:
                this.speed = this.baseSpeed;
                // The horizontal speed stays at baseSpeed while gravity applies. When
                // updateGravity returns true, the landing tile's action picks the next state.
                if (this.updateGravity()) {
                    int action;
                    // Action 23 from groundTile diverts to state 115 instead of 52.
                    if ((action = this.groundTile()) == 23) {
                        setState(115);
                        break;
                    }
                    setState(52);
                }
                break;
            case 52:
                if (this.applyInputDirection(0))
                    setState(1);
                break;
            case 101:
                // The turn-and-restart loop repeats for as long as the player stays in state 101.
                // From frame 3 on, key 5 requests a move of kind 3 and plays animation 15.
                if (isAnimDone()) {
                    turnAround();
                    setState(101);
                }
                if (this.frame >= 3 && GameUtil.isKeyDown(5)) {
                    requestMove(this.tileLevel, 3, this.tileLevel);
                    this.setAnimation(15);
                }
                break;
            case 102:
                // Any of keys 3, 4 or 5 releases the hold. It requests a move of kind 4 and clears
                // target, so the other code in this case does not run that frame.
                if (GameUtil.isKeyDown(3) || GameUtil.isKeyDown(4) || GameUtil.isKeyDown(5)) {
                    // Turns only when the player points against the target's facing and params[10]
                    // - |params[9]| is under 4096 on the side it faces.
                    if (!this.target.flipped && this.target.params[9] > 0 && this.target.params[10] - this.target.params[9] < 4096 && this.angle == 180 || this.target.flipped && this.target.params[9] < 0 && this.target.params[10] + this.target.params[9] < 4096 && this.angle == 0)
                        turnAround();
                    requestMove(this.tileLevel, 4, this.tileLevel);
                    setAnimation(15);
                    this.target = null;
                    break;
                }
                int hangZ;
                // Keys 7/13 and 9/15 turn the held object toward 180 and 0 degrees while hanging.
                if (GameUtil.isKeyDown(7) || GameUtil.isKeyDown(13)) {
                    this.target.turnTo(180);
                } else if (GameUtil.isKeyDown(9) || GameUtil.isKeyDown(15)) {
                    this.target.turnTo(0);
                }
                int hangY;
                // X follows the target. Y is 10 pixels below the target's bounds[1]. Height is
                // params[6] + 10 + params[3] pixels, converted to fixed point, minus the target's
                // posY.
                setPosition(this.target.posX, hangY = this.target.bounds[1] + GameUtil.toFixed(10), hangZ = GameUtil.toFixed(this.target.params[6] + 10 + this.target.params[3]) - this.target.posY);
                // Swing position mapped onto animations 24..29
                int swing = this.target.flipped ? this.target.params[9] + 7680 : 15360 - (this.target.params[9] + 7680);
                // The sprite's facing is forced to match the target: 180 when the target is not
                // flipped, 0 when it is.
                if (!this.target.flipped && this.angle != 180 || this.target.flipped && this.angle != 0)
                    this.turnAround();
                // If params[9] stays within -7680..7680, swing spans 0..15360 and this yields
                // animations 24..29. For example, swing 7680 gives 7680*5/15360 = 2, so animation
                // 26, and swing 15360 gives 29.
                this.setAnimation(swing * 5 / 15360 + 24);
                break;
            case 108:
                if (this.target != null) {
                    // Each press of key 5 adds 500, and frameDelta is subtracted every frame.
                    // Dropping below 0 abandons the charge. Passing 3000 completes it. For
                    // example, from 2800 with frameDelta 50, one press gives 3250, which enters
                    // state 109 and sends event 0 to the target.
                    if (GameUtil.isKeyPressed(5))
                        chargeLevel += 500;
                    chargeLevel -= GameUtil.frameDelta;
                    this.setChargeBar(chargeLevel, 3000);
                    if (chargeLevel < 0) {
                        setState(0);
                        this.target = null;
                        hideChargeBar();
                        break;
                    }
                    if (chargeLevel > 3000) {
                        setState(109);
                        this.target.handleEvent(this, 0, 0, 0, 0);
                        this.target = null;
                        hideChargeBar();
                    }
                }
                break;
            case 110:
            case 111:
                // setStateOnDirection chooses between states 110 and 111. The descent below
                // applies only while the target is a type-18 object.
                this.setStateOnDirection(110, 111, 3);
                if (this.target != null && this.target.type == 18) {
                    // Apart from the sway term, the factor (dropHeight - height)/dropHeight
                    // scales 2048, so the step shrinks as height nears dropHeight. At height 0 it
                    // is the full 2048.
                    this.verticalSpeed = 2048 * (this.dropHeight - this.height + GameObject.sway(2048, 2000)) / this.dropHeight;
                    // For example, with dropHeight 10240 and height 5120, and sway ignored, the
                    // step is 2048 * 5120 / 10240 = 1024 before toDelta.
                    this.height += GameObject.toDelta(this.verticalSpeed);
                    this.posX += GameObject.sway(256, 1200) - 128;
                }
                break;
            case 112:
                // The object being steered is target.target, set up in interact. Steering stops
                // while that object is in state 101 or 102. Each direction key returns after one
                // rotateTo, so key 3 outranks 4, 1, 2 and 6.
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
                    // Leaving state 112 needs elapsed above 500 as well as the press.
                    if (GameUtil.isKeyPressed(5) && this.elapsed > 500)
                        setState(0);
                }
                break;
            case 115:
                // While this state lasts, the engine stays paused and in mode 0. Flag bit 16 is
                // cleared each frame, matching handleAction mode 10 arg 116.
                engine.paused = true;
                engine.setMode((byte) 0, 0);
                this.speed = this.baseSpeed;
                // The current speed takes the old baseSpeed first, then baseSpeed decays by 7/8
                // each frame, e.g. 1024, 896, 784.
                this.baseSpeed = this.baseSpeed * 7 / 8;
                this.flags &= -17;
                this.posY -= GameObject.toDelta(-3072);
                if (this.timerDone(40))
                    setState(20);
                break;
            default:
                break;
            }
            if (this.linked != null && this.linked.type == 26) {
                // The linked type-26 object is held 12800 above the sprite at the same height. It
                // is removed once engine.showHint turns false.
                this.linked.setPosition(this.posX, this.posY - 12800, this.height);
                if (!engine.showHint) {
                    this.linked.setState(-2);
                    this.linked = null;
                }
            }
            if (this.grabbed != null && this.grabbed.type != 3)
                this.height = this.grabbed.height;
            this.updateInvulnerability();
            this.clampToArea();
            // These values are set by handleEvent (events 104/108, 106 and 202) and interact reads
            // them. Resetting them after the state logic makes each event count for only one
            // frame.
            this.pendingDirection = -1;
            this.jumping = false;
            this.idleFlag = false;
            this.carriedItem = null;
            byte tile;
            // The level is not refreshed in states 50, 51 and 52. Tiles outside 0..15 leave the
            // previous tileLevel in place.
            if (this.state != 51 && this.state != 50 && this.state != 52 && (tile = engine.getTileAt(GameUtil.toPixel(this.posX), GameUtil.toPixel(this.posY))) >= 0 && tile <= 15)
                this.tileLevel = tile;
        }
    }

    /**
     * Events arrive from other objects. Event 0 deals damage; 104 and 108 queue a move; 4 and 5
     * step onto and off a type-55 platform; 100 and 101 drive a type-18 descent; 200 and 201 latch
     * onto an owner; 106 and 202 set flags that last one frame.
     */
    public final void handleEvent(GameObject owner, int event, int x, int y, int value) {
        switch (event) {
        case 0:
            // Hurt event: apply damage
            if (this.state == 51 || engine.activeTarget != this)
                return;
            // cooldown is set to 1500 by handleAction(10, 103). Hits are ignored while it is 0 or
            // more.
            if ((this.state <= 22 && this.state >= 20) || this.cooldown >= 0)
                break;
            this.knockbackFrom(owner.posX, owner.posY);
            this.health -= value;
            engine.playSound(0, -1, 1, 100, 7);
            if (this.health > 0)
                this.setState(103);
            else
                setState(20);
            // The HUD never shows a negative value: health -5 is shown as 0.
            engine.updateHealthHud((this.health < 0) ? 0 : this.health);
            break;
        case 104:
            // Events 104 and 108 differ only in pendingMode, which is 0 or 1.
            this.pendingDirection = value;
            this.pendingSpeed = x;
            this.pendingMode = 0;
            break;
        case 108:
            this.pendingDirection = value;
            this.pendingSpeed = x;
            this.pendingMode = 1;
            break;
        case 4:
            if (owner != null) {
                switch (owner.type) {
                case 3:
                case 15:
                    return;
                case 55:
                    // Landing on a type-55 platform is only possible from state 1 or 104.
                    if (this.state != 1 && this.state != 104)
                        break;
                    // Both at ground level: the sprite snaps to the given x and y and rides the
                    // platform.
                    if (this.height == 0 && owner.height == 0) {
                        this.height = owner.height;
                        this.grabbed = owner;
                        this.posX = x;
                        this.posY = y;
                        setState(0);
                        return;
                    }
                    // A raised platform stands params[8] * 20 pixels high, for example 2 gives 40.
                    // It can only be boarded on a frame when event 106 set jumping. posY is
                    // shifted by the height, and event 5 undoes that shift.
                    if (this.height == 0 && owner.height == GameUtil.toFixed(owner.params[8] * 20) && this.jumping) {
                        this.height = owner.height;
                        this.posY += this.height;
                        this.grabbed = owner;
                        setState(0);
                    }
                    break;
                default:
                    break;
                }
            }
            break;
        case 106:
            this.jumping = true;
            break;
        case 5:
            if (owner.type == 55) {
                if (owner.height != 0) {
                    this.tileType = engine.getTileAt(GameUtil.toPixel(this.posX), GameUtil.toPixel(this.posY));
                    // If the ground tile matches the platform's level, a kind-1 move is requested.
                    // Otherwise the height is turned into tile levels at 20 pixels each: 40 pixels
                    // raises tileLevel by 2.
                    if (this.tileType == owner.tileLevel) {
                        this.requestMove(this.tileLevel, 1, this.tileLevel);
                    } else {
                        this.posY -= this.height;
                        this.tileLevel += GameUtil.toPixel(this.height) / 20;
                        this.height = 0;
                    }
                } else {
                    this.height = 0;
                }
                this.grabbed = null;
            }
            break;
        case 100:
            if (owner.type == 18) {
                this.target = owner;
                // The drop spans value * 20 pixels plus 4. For example, value 3 gives toFixed(60)
                // + toFixed(4).
                this.dropHeight = GameUtil.toFixed(value * 20);
                this.dropHeight += GameUtil.toFixed(4);
                setState(110);
                this.tileLevel = engine.getTileAt(GameUtil.toPixel(this.anchorX), GameUtil.toPixel(this.anchorY));
            }
            break;
        case 101:
            if (owner.type == 18) {
                this.tileType = engine.getTileAt(GameUtil.toPixel(owner.posX), GameUtil.toPixel(owner.posY));
                // The kind-2 move uses the tile under the owner as both its source and destination
                // level.
                this.requestMove(this.tileType, 2, this.tileType);
                this.target = null;
            }
            break;
        case 200:
            // lastTarget blocks re-latching onto the same owner until handleAction clears it (mode
            // 10, arg 0 or 52). The height test needs the cell height within 20 of owner.params[6].
            if (this.state != 101 && this.lastTarget != owner && Math.abs(GameUtil.toPixel(this.height) - owner.params[6]) < 20) {
                this.setState(101);
                // lift is params[6] + 10 pixels. It is used both as the Y offset from the owner
                // and as the new height.
                int lift = GameUtil.toFixed(owner.params[6] + 10);
                this.setPosition(owner.posX, owner.posY + lift, lift);
                this.lastTarget = owner;
            }
            break;
        case 201:
            // This is the same latch as event 200, but it enters state 102, keeps the owner as
            // target and hands it the sprite's heading.
            if (this.state != 102 && this.lastTarget != owner && Math.abs(GameUtil.toPixel(this.height) - owner.params[6]) < 20) {
                this.setState(102);
                int lift = GameUtil.toFixed(owner.params[6] + 10);
                this.setPosition(owner.posX, owner.posY + lift, lift);
                this.lastTarget = owner;
                this.target = owner;
                this.target.setHeading(this.angle);
            }
            break;
        case 202:
            // Both values last one frame. interact reads idleFlag, and carriedItem is removed
            // there when a type-30 object ends in state 162.
            this.idleFlag = true;
            this.carriedItem = owner;
            break;
        }
    }

    /**
     * The arguments in modes 10 and 18 match the state numbers used in update. Mode 3 loads type
     * data 11 and fixed reach values.
     */
    public final void handleAction(int mode, int arg) {
        switch (mode) {
        case 3:
            this.animation = GameObject.typeData(11);
            this.raised = false;
            this.groundReach = -1;
            this.airReach = 1;
            this.climbReach = 4;
            break;
        case 10:
            switch (arg) {
            case 0:
                // Snaps the angle to the nearest multiple of 90: 130 gives 90 and 140 gives 180.
                // 315 gives 360, with no wrap.
                this.angle = (this.angle + 45) / 90 * 90;
                this.lastTarget = null;
                break;
            case 1:
                if (this.indicator == null)
                    this.indicator = engine.spawnActor(86, 34, this.posX - GameUtil.toFixed(0), this.posY + GameUtil.toFixed(0));
                this.indicator.setPosition(this.posX, this.posY, this.height);
                this.indicator.setEnabled(true);
                GameObject.spawned = this.indicator;
                // mode is reused as a temporary here. Angles whose remainder mod 180 lies between
                // 45 and 135, such as 90 or 270, use animation 4. Others use 3.
                if ((mode = this.angle % 180) > 45 && mode < 135)
                    GameObject.spawned.setAnimation(4, -1);
                else
                    GameObject.spawned.setAnimation(3, -1);
                // The angle is rounded down to a multiple of 45. Values 135, 180 and 225 set flag
                // bit 1, and 270 alone sets bit 2.
                if ((mode = 45 * (this.angle / 45)) == 180 || mode == 225 || mode == 135)
                    GameObject.spawned.flags |= 1;
                else
                    GameObject.spawned.flags &= -2;
                if (mode == 270)
                    GameObject.spawned.flags |= 2;
                else
                    GameObject.spawned.flags &= -3;
                break;
            case 22:
                engine.setMode((byte) 18, this.id);
                break;
            case 51:
                this.applyActionParams(this.moveMode);
                this.grabbed = null;
                break;
            case 52:
                this.lastTarget = null;
                break;
            case 103:
                // The 1500 cooldown is what makes handleEvent ignore further hits.
                this.cooldown = 1500;
                break;
            case 116:
                this.flags &= -17;
                break;
            default:
                break;
            }
            break;
        case 18:
            switch (arg) {
            case 1:
                this.indicator.setEnabled(false);
                break;
            case 112:
                engine.selected = null;
                // Removes the marker that interact spawned on the steered object when state 112
                // began.
                if (this.target.target.target != null)
                    this.target.target.target.setState(-2);
                break;
            case 116:
                // Bit 16 is set here and cleared by mode 10 arg 116 and by state 115.
                this.flags |= 16;
                break;
            default:
                break;
            }
            break;
        }
    }

    // Uses the object found ahead of the player; true when control passes to it
    public final boolean interact() {
        // The mask is passed to findNearby only at height 0. At any other height, mask 0 is passed
        // instead.
        long mask = 288230377225453568L;
        if (this.height != 0)
            mask = 0L;
        GameObject found = this.findNearby(mask, 0L);
        if (found != null) {
            if (found.type == 30) {
                // Assigns GameObject.spawned as a side effect. A linked kind-67 object in state
                // 102 or 103 blocks the use.
                if (found.state == 161 && (GameObject.spawned = engine.findActorByKey(found.params[7])).type == 67 && (GameObject.spawned.state == 102 || GameObject.spawned.state == 103))
                    return false;
                // This runs the same sequence as a completed charge in state 108: state 109 is
                // entered, event 0 is sent to the object, and target is cleared.
                setState(107);
                this.target = found;
                setState(109);
                this.target.handleEvent(this, 0, 0, 0, 0);
                this.target = null;
                // idleFlag can only be true here if event 202 arrived earlier in this frame,
                // because update resets it after each frame.
                if (found.state == 162 && this.idleFlag) {
                    engine.mainActor.setState(0);
                    engine.mainActor.forceTransition();
                    GameUtil.clearKey(16);
                    if (this.linked != null && this.linked.type == 26) {
                        this.linked.setState(-2);
                        this.linked = null;
                    }
                    if (this.carriedItem != null)
                        this.carriedItem.setState(-2);
                }
            } else if (found.type == 58 && found.state == 0) {
                // Using an idle type-58 object starts steering its target in state 112 and makes
                // that target the engine's selection.
                setState(112);
                engine.selected = found.target;
                this.target = found;
                if (this.target.target.state == 0) {
                    // A marker (type 26, animation 28, flag 0x800) is spawned only when the
                    // steered object is in state 0. handleAction(18, 112) removes it.
                    this.target.target.target = engine.spawnActor(26, 19, this.target.target.posX, this.target.target.posY, this.target.target.height);
                    this.target.target.target.setAnimation(28, -1);
                    this.target.target.target.flags |= 0x800;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the walk speed for a movement mode.
     */
    public final int computeWalkSpeed(int mode) {
        int speed = this.speed;
        // tileType is refreshed as a side effect. Mode 0 gives 1280, mode 3 gives 768, and other
        // modes keep speed.
        this.tileType = engine.getTileAt(GameUtil.toPixel(this.posX), GameUtil.toPixel(this.posY));
        if (mode == 0)
            speed = 1280;
        else if (mode == 3)
            speed = 768;
        return speed;
    }
}
