/*
 * Runs several enemy kinds from one class, choosing behaviour by the type code: each update steps
 * a per-type state machine (type 16 goes through updateState) that watches the player against an
 * area around the unit's home point, then moves, dives, patrols or spawns projectiles and effects.
 * handleEvent turns incoming contacts and hits into hurt, knock-back or death states. handleAction
 * reacts to signals for events 18, 10 and 3 by spawning shots and effects, choosing patrol targets
 * and reloading animation data. Health comes from ItemTable in init and is written after the base
 * object's record by save and load. Area tests read the shared areaBounds array, so computeArea
 * must refill it first, and cooldown, lowered on every update, serves both as the window after a
 * hit and as the health-bar timer.
 */
import javax.microedition.lcdui.Graphics;

public class Unit extends GameObject {
	/**
	 * Set to 500 when a hit lands and lowered by frameDelta on every update, so it goes negative;
	 * handleEvent only accepts most hits below zero, and hasBar reads how far below zero it has
	 * gone.
	 */
	public int cooldown;
	/**
	 * Ground marker that type 43 shows only in state 103; it is spawned once and then enabled or
	 * disabled, never spawned again.
	 */
	public GameObject shadow;

	int maxHealth;
	int health;
	int damage;
	
	/**
	 * Engaged flag, set through setActive and updateEngagement and written directly by updateState
	 * state 220; event 3 clears it.
	 */
	private boolean active;
	/**
	 * Frame count of the first activation; the zero test in setActive keeps later activations from
	 * moving it.
	 */
	private int activeSince;
	private long lastTime = -1L;
	/**
	 * Child effect this unit owns; the actions that end it remove it with setState(-2) and drop
	 * the reference.
	 */
	GameObject effect;
	/**
	 * Target height, paired with targetX and targetY for dives, return flights and path points.
	 */
	int targetZ;
	/**
	 * counters[0] counts shots or attack passes (types 62 and 43); counters[1] is the bob
	 * direction of type 43.
	 */
	int[] counters = new int[2];
	/** The unit's area, filled by computeArea. */
	int[] areaBounds = new int[4];

	/** Per-type stats {type, 0, wait in ms, move speed, state after reaching a patrol point}. */
	private static final short[][] STATS = {
		{13, 0, 1000, 1024, 0}, {16, 0, 800, 768, 0}, {43, 0, 1000, 1024, 0},
		{53, 0, 1000, 768, 0}, {63, 0, 1000, 768, 0}, {69, 0, 1000, 768, 0}};

	/** Health, maximum health and attack damage come from the type's ItemTable row {type, health, damage}. */
	public void init() {
		// The whole table is scanned, so when several rows share a type the last one wins; a type
		// with no row keeps its old health values.
		for (int i = 0; i < ItemTable.itemTable.length; i++) {
			if (ItemTable.itemTable[i][0] == type) {
				maxHealth = health = ItemTable.itemTable[i][1];
				damage = ItemTable.itemTable[i][2];
			}
		}
		// The base init runs after the stats are set.
		super.init();
	}

	public int save(byte[] b, int off) {
		off = super.save(b, off);
		// Health is written as two bytes right after the base record; load reads back at that same
		// offset, so the two must stay in step, and maxHealth is not stored because init rebuilds
		// it.
		GameUtil.writeShort(b, off, (short) health);
		return off + 2;
	}

	public int load(byte[] b, int off) {
		off = super.load(b, off);
		health = GameUtil.readShort(b, off);
		return off + 2;
	}

	/**
	 * Returns one column of the STATS row for this type; a type with no row falls back to row 1,
	 * so stat(3) for type 32 gives 768.
	 */
	private int stat(int column) {
		for (int i = 0; i < STATS.length; i++) {
			if (STATS[i][0] == type)
				return STATS[i][column];
		}
		return STATS[1][column];
	}

	/** The unit's area: one screen around its home point (params[2], params[3]). */
	private int[] computeArea() {
		// The area is 240 by 268 pixels, centred on the home point and converted to fixed point so
		// it can be compared with positions.
		areaBounds[0] = GameUtil.toFixed(params[2] - 120);
		areaBounds[1] = GameUtil.toFixed(params[3] - 134);
		areaBounds[2] = GameUtil.toFixed(params[2] + 120);
		areaBounds[3] = GameUtil.toFixed(params[3] + 134);
		return areaBounds;
	}

	/** The player (on the road the road vehicle) is inside the area set by computeArea. */
	private boolean playerInArea() {
		// In scripted mode the road vehicle stands in for the player; a null player is never in
		// the area.
		GameObject p = GameEngine.scriptedMode ? GameEngine.roadVehicle : GameEngine.mainActor;
		return p != null && containsPoint(p.posX, p.posY, areaBounds);
	}

	/** The player is on the ground inside the area. */
	private boolean playerGroundedInArea() {
		// The height test always reads mainActor, even in scripted mode, where the position test
		// used the road vehicle.
		return playerInArea() && GameEngine.mainActor.height == 0;
	}

	private boolean inArea(GameObject o) {
		return o != null && containsPoint(o.posX, o.posY, areaBounds);
	}

	/** The player is farther than r pixels. */
	private boolean playerFartherThan(int r) {
		// A missing player counts as far away.
		return GameEngine.mainActor == null || !withinRange(GameEngine.mainActor.posX, GameEngine.mainActor.posY, GameUtil.toFixed(r));
	}

	/** A wall: a height tile above the unit's level, or tile 16 or 17. */
	private boolean isWall(int t) {
		// && binds tighter than ||, so the test is (0..15 and above tileLevel) or 16 or 17; with
		// tileLevel 2, tile 5 is a wall and tile 2 is not.
		return t >= 0 && t <= 15 && t > tileLevel || t == 16 || t == 17;
	}

	/** The health bar shows for n seconds after a hit that left the unit damaged. */
	private boolean hasBar(int n) {
		// The bar needs the unit to be damaged; a hit sets cooldown to 500, so with n 6 the bar
		// lasts until cooldown falls below -6000, 6500 units of frame time in all.
		return health < maxHealth && cooldown > -n * 1000;
	}

	private void clearTarget() {
		targetMask = 0;
		targetMask2 = 0;
	}

	private void stopMoving() {
		speed = 0;
	}

	/** Faces toward px: angle 0 or 180, mirrored when facing left. */
	private void setLook(int px, int py) {
		// Only the x coordinate decides; bit 0 of flags mirrors the sprite for a left-facing unit.
		if (px < posX) {
			angle = 180;
			flags |= 1;
		} else {
			angle = 0;
			flags &= ~1;
		}
	}

	private int angleTo(int px, int py) {
		return GameUtil.angleOf(px - posX, py - posY);
	}

	private int angleX(int deg, int r) {
		// The >>8 removes the 256 scale of the trig values, so deg 0 with r 5120 gives posX plus
		// 5120 when cos(0) is 256.
		return posX + (r * GameUtil.cos(deg) >> 8);
	}

	private int angleY(int deg, int r) {
		return posY + (r * GameUtil.sin(deg) >> 8);
	}

	private void setPathTarget(int px, int py, int pz) {
		targetX = px;
		targetY = py;
		targetZ = pz;
	}

	/** Height under the given gravity; true once when the unit lands. */
	private boolean knockBack(boolean keepSpeed, int gravity) {
		// Constant-acceleration step: speed times the frame time plus half the gravity times the
		// frame time squared, since toDelta is applied twice; a negative gravity pulls down.
		height += toDelta(verticalSpeed) + (toDelta(toDelta(gravity)) >> 1);
		verticalSpeed += toDelta(gravity);
		// Landing counts only while sinking, so a unit at height 0 that has just been given upward
		// speed is not stopped at once.
		if (height <= 0 && verticalSpeed < 0) {
			height = 0;
			verticalSpeed = 0;
			if (!keepSpeed)
				speed = 0;
			return true;
		}
		return false;
	}

	/**
	 * The frame's move along the ground; a unit moves its height itself in update. A unit within a
	 * pixel of the point setDestination headed it for has arrived and stops there. A road flyer on
	 * its path (62 in 108..110) flies in the x/z plane to the point headTo gave it and waits there,
	 * while verticalSpeed carries it up the road with the vehicle.
	 */
	public void applyMotion() {
		// For these states goalX and goalY hold x and height, not x and y.
		if (type == 62 && state >= 108 && state <= 110) {
			int d = toDelta(speed);
			// If this frame's step would reach the goal, the unit snaps to it so it cannot
			// overshoot and oscillate.
			if (distance(goalX-posX, goalY-height) <= d) {
				posX = goalX;
				height = goalY;
				speed = 0;
			} else {
				posX = aheadX(d);
				height += d*GameUtil.sin(angle) >> 8;
			}
			// The road scroll still moves it along y every frame, whether or not it has reached
			// its point.
			posY += toDelta(verticalSpeed);
			// The base applyMotion is skipped on this path, so the bounds have to be rebuilt here.
			computeBounds();
			return;
		}
		if (homing && withinRange(goalX, goalY, 255)) {
			homing = false;
			speed = 0;
		}
		// verticalSpeed is hidden from the base motion, which only moves the unit on the ground,
		// and is then restored so update keeps its own height logic.
		int v = verticalSpeed;
		verticalSpeed = 0;
		super.applyMotion();
		verticalSpeed = v;
	}

	public void update() {
		// The position is synced before any state reads posX or posY.
		updated = true;
		syncPosition();
		// The label lets inner cases break out of the whole type switch and skip the code after
		// their case.
		states: switch (type) {
		case 0x10:
			updateState();
			break;

		case 13: {
			switch (state) {
			case 0:
				// Idle until the player enters the area, then state 141 climbs to cruise height.
				computeArea();
				if (playerInArea() == true)
					setState(141);
				break;

			case 4: {
				int mag = distance((targetX-posX), (targetY-posY));
				// The vertical velocity is the remaining height to cover, 0x140*8 above the
				// target, times a speed and divided by the planar distance (at least 1, so a unit
				// right over the target ends its dive at once).
				verticalSpeed = (0x140*8-height+targetZ)*stat(3)/Math.max(1, mag);
				height += toDelta(verticalSpeed);
				// While still above 0x140*8 and sinking, the dive keeps hitting with mask
				// 0x20000002; otherwise the unit is set 0x140*8 over targetZ and coasts in state
				// 143 for stat(2) of time.
				if (height > 0x140*8 && verticalSpeed < 0) {
					targetMask = 0x20000002;
					hitTargets(getDamage());
				} else {
					height = 0x140*8+targetZ;
					setState(143);
					speed = 0x200;
					counter = stat(2);
				}
			} break;

			case 5:
				// While the counter is still positive, the hurt state queues the coast state 143
				// as the next one.
				if (counter > 0)
					pendingState = 143;
				break;

			case 142:
				// computeArea is passed straight in, so the area is fresh; mainActor must not be
				// null here.
				if (containsPoint(GameEngine.mainActor.posX, GameEngine.mainActor.posY, computeArea())) {
					int step = stat(3);
					int diff = GameEngine.mainActor.posX - posX;
					// Keeps a horizontal stand-off of 0x140*64: too close backs away with negative
					// speed, too far closes in, and within one step it holds; with step 1024 and a
					// gap of 20000, diff is -480, so it holds in mode 2.
					boolean tooClose = (Math.abs(diff) < (0x140*64));
					setLook(GameEngine.mainActor.posX, posY);
					diff = Math.abs(diff) - (0x140*64);
					int mode;
					if (Math.abs(diff) < step) {
						speed = 0;
						mode = 2;
					} else {
						speed = tooClose?-step:step;
						mode = tooClose?0:1;
					}
					// A dive starts only after waiting stat(2) and only when not closing in (mode
					// 1).
					if (elapsed >= stat(2) && mode != 1) {
						targetX = GameEngine.mainActor.posX;
						targetY = GameEngine.mainActor.posY;
						// The target height includes the 0x140*8 cruise offset that the state-4
						// vertical speed formula measures from.
						targetZ = GameEngine.mainActor.height + 0x140*8;
						this.setDestination(targetX, targetY);
						// The dive closes in at the move speed, the pace its vertical speed is
						// worked out for.
						speed = step;
						setState(4);
					}
				} else {
					returnToBase();
				}
				break;

			case 15: {
				// Return flight: the pitch from planar and vertical distance splits the move speed
				// into speed along the ground and vertical speed.
				int px = targetX, py = targetY, pz = targetZ;
				setDestination(px, py);
				int dist = distance((px-posX), (py-posY))>>8,
						dz = ((pz-height)>>8);
				boolean arrived = false;
				if (dist != 0 || dz != 0) {
					int pitch = GameUtil.wrapAngle(GameUtil.angleOf(dist, dz));
					int delta = stat(3);
					if (delta != 0) {
						delta = toDelta(delta);
						speed = (delta*GameEngine.cos(pitch))>>8;
						verticalSpeed = (delta*GameEngine.sin(pitch))>>8;
					}
					height += toDelta(verticalSpeed);
					// The flight ends once x is within one speed step or the height has reached
					// the target; all three coordinates then snap to it.
					if ((Math.abs(px-posX) < speed) ||
							(height <= pz)) {
						posX = px;
						posY = py;
						height = pz;
						arrived = true;
					}
				}
				if (arrived)
					setState(0);
			} break;

			case 141:
				setLook(GameEngine.mainActor.posX, posY);
				// Climbs at 768 until it is 0x140*80 above the player's height, then holds there
				// and moves to the stand-off state 142.
				if (height < (0x140*80)+GameEngine.mainActor.height) {
					verticalSpeed = 768;
					height += toDelta(verticalSpeed);
				} else {
					height = (0x140*80)+GameEngine.mainActor.height;
					verticalSpeed = 0;
					setState(142);
				}
				break;

			case 143:
				// The coast slows by 32 per frame down to zero; when counter runs out, a grounded
				// player in the area restarts the cycle from state 0, and otherwise the unit flies
				// home.
				speed -= 32;
				if (speed < 0)
					speed = 0;
				if (counter < 0) {
					computeArea();
					if (playerGroundedInArea() == true) {
						setState(0);
						break;
					}
					returnToBase();
				}
				break;

			// State 145, entered from event 3 when params[11] is 1, clears both masks and keeps
			// only bit 1 before hitting on every frame.
			case 145:
				clearTarget();
				targetMask |= 1<<1;
				hitTargets(getDamage());
				break;
			}

			// The counter counts down by frame time in every type-13 state; state 143 and the hurt
			// state read it.
			counter -= GameUtil.frameDelta;
			break;
		}

		case 32: {
			// Links once to the actor keyed by params[13] and sets the back link; state 11, which
			// a dying type-60 partner sets, stops the link from being made again.
			if (params[13] != -1 && partner == null &&
					state != 11) {
				partner = GameEngine.findActorByKey(params[13]);
				partner.partner = this;
			}

			switch (state) {
			case 0:
				// params[10] picks the trigger: mode 2 is the player within 240 pixels, modes 3
				// and 4 wait params[12] of elapsed time, and any other mode uses the area.
				if (params[10] == 2) {
					if (playerFartherThan(240) == false)
						setState(12);
				} else if (params[10] == 3 ||
						params[10] == 4) {
					if (elapsed >= params[12])
						setState(221);
				} else {
					computeArea();
					if (containsPoint(GameEngine.mainActor.posX, GameEngine.mainActor.posY, areaBounds) == true)
						setState(12);
				}
				break;

			case 4:
				// Fires through state 4 and returns to state 12 once the animation ends.
				if (isAnimDone() == false)
					break;

				setState(12);
				break;

			case 12:
				// Mode 2 fires after 1000, drops back to state 0 when the player moves out of
				// range, and wakes an idle partner after 300.
				if (params[10] == 2) {
					if (elapsed >= 1000)setState(4);
					else if (playerFartherThan(240) == true) setState(0);
					if (partner != null &&
							elapsed >= 300 && partner.state == 0) partner.setState(4);
					break;
				}
				// Other modes fire after 2000 only when a partner exists, and otherwise go idle
				// once the player leaves the area.
				if (elapsed >= 2000 && partner != null) setState(4);
				else {
					computeArea();
					if (containsPoint(GameEngine.mainActor.posX, GameEngine.mainActor.posY, areaBounds) == false) setState(0);
				}
				// After 1300 an idle partner is woken; partner flag bit 13 stops the info popup,
				// and the random value picks 0x104 for 9, 0x103 from 7, 0x102 from 4 and nothing
				// below.
				if (partner != null && elapsed >= 1300 && partner.state == 0) {
					partner.setState(4);
					if ((partner.flags&(1<<13)) != 0)
						break;
					
					int r = GameUtil.randomRange(0, 10);
					if (r == 9) GameEngine.showActorInfo(partner.id, 0x104, 0, false, 1);
					else if (r >= 7) GameEngine.showActorInfo(partner.id, 0x103, 0, false, 1);
					else if (r >= 4) GameEngine.showActorInfo(partner.id, 0x102, 0, false, 1);
				}
				break;

			case 221:
				// The timed mode goes to state 222 at params[11] of elapsed time, but never before
				// 700, and wakes the partner 700 before that point.
				if (partner != null && elapsed >= params[11] && elapsed >= 700) setState(222);
				if (partner != null && elapsed >= (params[11]-700) && partner.state == 0) partner.setState(4);
				break;

			}
			break;
		}

		case 62: {
			// Modes 4 to 7 fly a path from the path table; the scroll speed sets verticalSpeed,
			// with mode 6 lagging 256 behind it and the others running 48 ahead.
			if (params[11] == 4 ||
					params[11] == 7 ||
					params[11] == 5 ||
					params[11] == 6) {
				// Scrolling flyer following a path from the path table
				if (params[11] == 6) verticalSpeed = PlayerVehicle.scrollSpeed-256;
				else verticalSpeed = PlayerVehicle.scrollSpeed+48;

				switch (state) {
				case 0:
					computeArea();
					// Starts once the area overlaps the camera; counter serves as the read index
					// into the path row, which holds x and height pairs.
					if (overlaps(areaBounds, GameEngine.cameraBounds)) {
						setState(108);
						counter = 0;
						counters[0] = 0;
						posX = GameUtil.toFixed(GameEngine.pathTable[params[10]][counter++]);
						height = GameUtil.toFixed(GameEngine.pathTable[params[10]][counter++]);
						// Mode 6 starts level with the vehicle and the other modes start 23040
						// behind it in y.
						if (params[11] == 6) posY = GameEngine.roadVehicle.posY;
						else posY = GameEngine.roadVehicle.posY-23040;
						speed = 2048;
						targetX = GameUtil.toFixed(GameEngine.pathTable[params[10]][counter++]);
						targetZ = GameUtil.toFixed(GameEngine.pathTable[params[10]][counter++]);
						headTo(targetX, targetZ);
					}
					break;

				case 108:
					// The arrival tolerance is one speed step plus one fixed-point unit; with the
					// row used up the unit goes to -2, and otherwise it hovers in state 109.
					if (distance((posX-targetX), (height-targetZ)) <= speed+GameUtil.toFixed(1)) {
						if (counter >= GameEngine.pathTable[params[10]].length)
							setState(-2);
						else setState(109);
					}
					break;

				case 109:
					// The hover aims at the vehicle's current x and height for 1200 of elapsed
					// time before state 110 starts.
					targetX = GameEngine.roadVehicle.posX;
					targetZ = GameEngine.roadVehicle.height;
					if (elapsed >= 1200) setState(110);
					break;

				case 110:
					// State 110 runs 15 updates; modes 4 and 7 fire at counts 0, 5 and 10, three
					// shots in all, and then the unit heads to the next path pair.
					if (counters[0] >= 15) {
						counters[0] = 0;
						setState(108);
						speed = 2048;
						targetX = GameUtil.toFixed(GameEngine.pathTable[params[10]][counter++]);
						targetZ = GameUtil.toFixed(GameEngine.pathTable[params[10]][counter++]);
						headTo(targetX, targetZ);
					} else {
						if ((params[11] == 4 || params[11] == 7) &&
								counters[0]%5 == 0) {
							spawned = GameEngine.spawnActor(94, 8, posX, posY, height);
							spawned.setAnimation(57, -1);
							spawned.aimShotAt(-256, targetX, targetZ);
						}
						counters[0]++;
					}
					break;
				}
				// The path flyers stop here; the code below serves the other modes.
				break;
			}

			// Height rises with the scroll only while verticalSpeed is positive and the unit is
			// below the camera's top edge.
			if (verticalSpeed > 0 && posY > GameUtil.toFixed(GameEngine.cameraY))
				height += toDelta(verticalSpeed);

			switch (state) {
			case 0:
				if (params[11] == 2 ||
						params[11] == 3) {
					// Modes 2 and 3 wait until they are 0x10c below the camera top, then jump into
					// state 1 with upward speed and animation 1.
					if (posY > GameUtil.toFixed(GameEngine.cameraY+0x10c)) {
						setState(1);
						flags &= ~(1<<3);
						angle = 270;
						speed = 1536;
						verticalSpeed = 768;
						setAnimation(1, -1);
					} else {
						speed = 0;
					}
				} else {
					// Other modes drift at 0x100 toward angle 270 and are removed 0x10c below the
					// camera top; mode 0 shoots at the vehicle every 8 frames once past 0x86, and
					// after 3 shots it switches to mode 1, which does not shoot.
					speed = 0x100;
					angle = 270;
					if (posY > GameUtil.toFixed(GameEngine.cameraY+0x10c)) {
						setState(-2);
					} else if (params[11] == 0 &&
							posY > GameUtil.toFixed(GameEngine.cameraY+0x86) && (GameUtil.frameCount-baseTime)%8 == 1) {
						spawned = GameEngine.spawnActor(94, 8, posX, posY, height);
						spawned.setAnimation(57, -1);
						spawned.aimShotAt(256, GameEngine.roadVehicle.posX, GameEngine.roadVehicle.height);
						counter++;
						if (counter >= 3) {
							counter = 0;
							params[11] = 1;
						}
					}
				}
				break;

			case 1:
				// Once a jumper is back above the camera top, it is reset to mode 0 at its home x
				// and sent down again.
				if ((params[11] == 2 ||
						params[11] == 3) &&
						posY < GameUtil.toFixed(GameEngine.cameraY)) {
					speed = 0x100;
					verticalSpeed = -768;
					angle = 270;
					params[11] = 0;
					posX = GameUtil.toFixed(params[2]);
					setState(0);
				}
				break;
			}
			// Only types 0 and 1 that are below the horizon take the param-12 exit direction;
			// everything else stops here.
			// A dying unit (state 20) keeps its death animation, so the death ends.
			if (params[11] != 0 && params[11] != 1 ||
					posY <= GameUtil.toFixed(GameEngine.cameraY) || state == 20) break;

			// params[12] 1 leaves toward angle 180 and 2 leaves toward angle 0 with the mirror
			// flag; any other value leaves the motion as it is.
			switch (params[12]) {
			case 1:
				setAnimation(2, -1);
				angle = 180;
				speed = (0x140*4);
				verticalSpeed = 512;
				break;
			case 2:
				setAnimation(2, -1);
				flags |= 1;
				angle = 0;
				speed = (0x140*4);
				verticalSpeed = 512;
				break;
			}
			break;
		}

		case 53: {
			switch (state) {
			case 0:
				computeArea();
				// In scripted mode the unit first walks to its firing side (state 2); otherwise it
				// heads straight at the player and fires (state 4).
				if (playerInArea() == true) {
					if (GameEngine.scriptedMode == true)
						setState(2);
					else {
						setState(4);
						setDestination(GameEngine.mainActor.posX, GameEngine.mainActor.posY);
					}
				}

				break;

			case 4:
				if (GameEngine.scriptedMode == false) {
					// If the frame count is ever below baseTime, baseTime is reset so the
					// difference used for the modulo below never goes negative.
					if (GameUtil.frameCount < baseTime)
						baseTime = GameUtil.frameCount;

					// Fires on every fifth frame; targetMask and targetMask2 are written both
					// before and after hitTargets so hitTargets cannot leave them changed.
					if ((GameUtil.frameCount-baseTime)%5 == 1) {
						targetMask = 0x20000002;
						targetMask2 = 0;
						hitTargets(10);
						targetMask = 0x20000002;
						targetMask2 = 0;
						// Pattern 100 aims again before every shot, and the others aim again only
						// when counter is a multiple of 3.
						if (params[10] == 100 || counter%3 == 0)
							setDestination(GameEngine.mainActor.posX, GameEngine.mainActor.posY);

						// The shot starts half of 0x140*32 ahead of the unit and 7168 higher.
						spawned = GameEngine.spawnActor(93, 8, aheadX((0x140*32)/2), aheadY((0x140*32)/2), height+7168);
						if (params[10] == 100) {
							// Pattern 100 sweeps: the base is 45 or 225 depending on facing, and
							// counter adds 30 degrees per shot while the animation frame is below 3, and
							// takes 30 off after that.
							angle = ((angle <= 180)?45:225)+counter;
							spawned.angle = (angle%360);
						} else {
							// Aims at the player's drawn position, posY minus height, so a jumping
							// player is tracked on screen.
							spawned.angle = GameUtil.wrapAngle(GameUtil.angleOf(GameEngine.mainActor.posX-spawned.posX, (GameEngine.mainActor.posY-GameEngine.mainActor.height)-spawned.posY));
						}
						spawned.angle %= 360;
						spawned.counter = 0;
						// Picks one of five sprites in 22-degree steps, counting back from 90 in
						// the odd quadrants: angle 10 gives (10+11)/22 = 0, animation 43, and
						// angle 100 gives (90-10+11)/22 = 4, animation 47.
						if (spawned.angle/90 != 0 && spawned.angle/90 != 2) spawned.setAnimation(43+(90-spawned.angle%90+11)/22, -1);
						else spawned.setAnimation(43+(spawned.angle%90+11)/22, -1);
						spawned.speed = 2048;

						// Flag bit 1 is set for angles past 180 or below 0, and bit 0 for the left
						// half between 90 and 270.
						if (spawned.angle < 0 || spawned.angle > 180)
							spawned.flags |= 2;

						if (spawned.angle > 90 && spawned.angle < 270)
							spawned.flags |= 1;

						// For an airborne player the vertical speed is height times speed over the
						// planar distance, so the shot rises to the player's height as it covers
						// that distance: height 5120, speed 2048 and distance 40960 give 256. The
						// heading is then aimed at the ground point again.
						if (GameEngine.mainActor.height > 0) {
							int mag = distance(spawned.posX-GameEngine.mainActor.posX, spawned.posY-GameEngine.mainActor.posY);
							if (mag != 0) {
								spawned.verticalSpeed = GameEngine.mainActor.height*spawned.speed/mag;
								spawned.baseSpeed = spawned.verticalSpeed;
								spawned.angle = GameUtil.wrapAngle(
										GameUtil.angleOf(GameEngine.mainActor.posX-spawned.posX, GameEngine.mainActor.posY-spawned.posY));
							}
						}
						// The shot takes the tile under the shooter as its tileLevel.
						spawned.tileLevel = GameEngine.getTileAt(GameUtil.toPixel(posX), GameUtil.toPixel(posY));

						if (params[10] == 100) counter += ((frame/3 == 0)?1:-1)*30;
						else counter++;

						if (params[10] == 100) {
							if (elapsed >= 2000) {
								counter = 0;
								setState(101);
							}
						} else {
							// The other patterns pause in state 12 every third shot and go to
							// state 101 after nine.
							if (counter%3 == 0)
								setState(12);
							if (counter >= 9) {
								counter = 0;
								setState(101);
							}
						}
					}
					break;
				}

				// Only scripted mode gets here, because the other branch always breaks: every 8
				// frames a shot goes out, tilted by params[10] or, when that is 0, by a tilt that
				// grows from 0 to 90 over 2000 of elapsed time; at elapsed 1000 the tilt is 45,
				// 45/15 is 3, so the shot is raised 15360 and uses animation 39.
				if ((GameUtil.frameCount-baseTime)%8 == 1) {
					if (elapsed >= 2000)
						setState(12);
					int tilt = params[10];
					spawned = GameEngine.spawnActor(93, 8, aheadX(2560), posY, height);
					spawned.counter = 0;
					if (tilt == 0)
						tilt = elapsed*90/2000;
					if (tilt/15 == 1)
						spawned.height += 7680;
					else if (tilt/15 == 2)
						spawned.height += 11520;
					else spawned.height += 15360;
					spawned.setAnimation(36+tilt/15, -1);
					// Units left of x 51200 fire rightward with a negative angle, and those on the
					// right fire mirrored.
					if (posX < 51200) {
						spawned.angle = 0-tilt;
					} else {
						spawned.angle = tilt+180;
						spawned.flags |= 1;
					}
					spawned.flags |= 2;
					spawned.speed = 2048;
				}
				break;

			case 12:
				// State 12 pauses for 1500 in scripted mode and 3000 otherwise before firing
				// again.
				if (GameEngine.scriptedMode == true) {
					if (elapsed >= 1500) {
						setState(4);
						setAnimation(14+params[10]/15, -1);
					}
				} else if (elapsed >= 3000) {
					setState(4);
					setDestination(GameEngine.mainActor.posX, GameEngine.mainActor.posY);
				}
				break;

			case 2:
				// Walks to x 15104 or 68096, whichever side of 51200 it is on; within 1536 of that
				// point it starts firing toward the middle.
				if (posX < 51200)
					setPathTarget(15104, posY, 0);
				else setPathTarget(68096, posY, 0);
				setDestination(targetX, targetY);
				if (withinRange(targetX, targetY, 1536) == true) {
					setState(4);
					setDestination(51200, posY);
					setAnimation(14+params[10]/15, -1);
				}
				break;
			}
			break;
		}

		// Except while falling (state 107), the height is steered toward 0x140*64 above the player
		// at plus or minus 1024, with a dead band of toDelta(1024).
		case 43: {if (state != 107) {
			targetZ = GameEngine.mainActor.height+(0x140*64);
			int absDiff = Math.abs((height-targetZ));
			if (absDiff > toDelta(1024)) {
				verticalSpeed = (height>targetZ)?-1024:1024;
			} else
				verticalSpeed = 0;
		}
		switch (state) {
		case 0:
			computeArea();
			if (playerInArea() == true)
				setState(101);
			break;

		// Attack pass: hits until counter reaches 200, then moves to state 104; after two passes
		// (counted in handleAction) it goes to 106 and leaves the whole switch, which skips the
		// shadow and bob code.
		case 103: {counter += GameUtil.frameDelta;
		if (counter >= 200) {
			setState(104);
			if (counters[0] >= 2) {
				setState(106);
				break states;
			}
		} else {
			targetMask = 0x20000002;
			hitTargets(getDamage());
		}} break;

		// Falls under gravity -512; on landing it spawns effect 21 and enters the death state 20,
		// and while still in the air the vertical speed is halved each frame.
		case 107: {if (knockBack(false, -512) == true) {
			spawned = GameEngine.spawnActor(61, 8, posX, posY);
			spawned.setAnimation(21, 1);
			setState(20);
		} else
			verticalSpeed >>= 1;
		} break;

		case 101: {
			height += toDelta(verticalSpeed);
			// Units without flag bit 31 are tied to their area and fly home (state 15) once the
			// player leaves it, skipping the code below this frame.
			if ((flags&(1<<31)) == 0) {
				computeArea();
				if (playerInArea() == true)
					;
				else {
					setState(15);
					break states;
				}
			}

			boolean arrived = moveTo(GameEngine.mainActor.posX, GameEngine.mainActor.posY);
			boolean atHeight = Math.abs((height-targetZ)) < toDelta(1024);
			if (arrived == true)
				speed = 0;
			// The attack starts only once the unit is both over the player and within the height
			// dead band; counters[0] is reset so the two-pass count starts again.
			if (atHeight == true && arrived) {
				setState(102);
				counters[0] = 0;
			}
		} break;

		case 15:
			height += toDelta(verticalSpeed);
			// Flies back to its home point, then waits in state 0.
			if (moveTo(GameUtil.toFixed(params[2]), GameUtil.toFixed(params[3])) == true)
				setState(0);
			break;

		case 104: {
			height += toDelta(verticalSpeed);
			boolean arrived = moveTo(GameEngine.mainActor.posX, GameEngine.mainActor.posY);
			boolean atHeight = Math.abs((height-targetZ)) < toDelta(1024);
			if (arrived == true && atHeight) {
				setState(105);
			}
			break;
		}
		}

		// The shadow follows the unit only during the attack pass.
		if (state == 103) {
			if (shadow == null) {
				shadow = GameEngine.spawnActor(61, 8, posX, posY);
				shadow.setAnimation(18, -1);
				shadow.flags |= 1<<11;
			} else {
				shadow.setEnabled(true);
				shadow.posX = posX;
				shadow.posY = posY;
			}
		} else {
			if (shadow != null)
				shadow.setEnabled(false);
			// Hover height: taken from the params unless flag 31 is set
			int hover = ((flags&(1<<31)) == 0) ?
					GameUtil.toFixed(params[11]) : (0x140*64);
			// counters[1] is the bob direction: it climbs to hover+768, then falls to hover-768, then
			// repeats.
			if (counters[1] >= 0) {
				height += toDelta(64);
				if (height >= hover+768) {
					height = hover+768;
					counters[1] = -1;
				}
			} else if (counters[1] < 0) {
				height -= toDelta(64);
				if (height <= hover-768) {
					height = hover-768;
					counters[1] = 1;
				}
			}
		}
		// Marks the camera for update while the unit is in its attack states 101 to 107.
		if ((state >= 101 && state <= 107)) {
			GameEngine.cameraDirty = true;
		}
		break;
		}

		case 63: {
			switch (state) {
			case 0:
				// Phase selection by remaining health
				if (counter == -1) {
					computeArea();
					if (playerInArea() == true) {
						counter = 1;
						setState(104);
					}
				} else if (health < maxHealth*25/100) {
					// On entering a new phase the phase music plays once, and the state choice
					// waits for the next frame.
					if (counter == 2 && params[21] != -1) {
						GameEngine.playMusic(params[21]);
						counter = 3;
						break;
					}
					counter = 3;
				} else if (health < maxHealth*70/100) {
					if (counter == 1 && params[20] != -1) {
						GameEngine.playMusic(params[20]);
						counter = 2;
						break;
					}
					counter = 2;
				} else {
					counter = 1;
				}
				// Phase 1 moves to state 100 and phase 2 to state 106; phase 3 spawns a partner,
				// or shows the one it has, and moves to state 1.
				if (counter == 1) {
					setDestination(GameEngine.mainActor.posX, GameEngine.mainActor.posY);
					setState(100);
					break;
				}
				if (counter == 2) {
					setDestination(GameEngine.mainActor.posX, GameEngine.mainActor.posY);
					setState(106);
					break;
				}
				if (counter == 3) {
					if (partner == null) {
						partner = GameEngine.spawnActor(71, 48, posX, posY+1, 7424);
						partner.setAnimation(1, -1);
					} else {
						partner.flags &= ~(1<<3);
					}
					setState(1);
				}
				break;

			case 1:
				// The partner rides just below the boss at height 7424; after 2000, a player
				// within 0x140*64 triggers state 111, and at 5000 the boss goes to state 112
				// anyway.
				if (partner != null)
					partner.setPosition(posX, posY+1, 7424);
				setDestination(GameEngine.mainActor.posX, GameEngine.mainActor.posY);
				speed = 0x100;
				if (elapsed >= 2000 && withinRange(GameEngine.mainActor.posX, GameEngine.mainActor.posY, 0x140*64)) {
					setState(111);
					break;
				}
				if (elapsed >= 5000)
					setState(112);
				break;

			case 5:
				// The hurt state queues the phase's move: 104 in phase 1, 109 in phase 2.
				if (counter == 1) {
					pendingState = 104;
					break;
				}
				if (counter == 2)
					pendingState = 109;
				break;

			case 100:
				if (elapsed >= 1000) {
					setDestination(GameEngine.mainActor.posX, GameEngine.mainActor.posY);
					// nextInt()%2 is 0 for even values and 1 or -1 for odd ones, so 102 and 103
					// are picked about equally.
					if (GameUtil.random.nextInt()%2 == 0)
						setState(102);
					else setState(103);
				}
				break;

			case 102:
				// From animation frame 3, a shot goes out every third frame, with sound.
				if (frame >= 3 && GameUtil.frameCount%3 == 0) {
					spawned = GameEngine.spawnActor(61, 8, aheadX(5120), aheadY(5120));
					spawned.angle = angle;
					spawned.speed = 1024;
					spawned.setAnimation(69, -1);
					spawned.counter = 1;
					spawned.flags |= (1<<4);
					GameEngine.playSfx(3, 0);
				}
				break;

			// State 103 spawns a partner at height 14848 at frame 3 and lowers it to 7424 from
			// frame 9; the reference is dropped once the partner's state goes negative.
			case 103:
				if (frame >= 9) {
					if (partner != null)
						partner.height = 7424;
				} else if (frame >= 3 && partner == null) {
					partner = GameEngine.spawnActor(71, 48, posX, posY, 14848);
					partner.setAnimation(1, -1);
					partner.counter = 1;
				}
				if (partner != null && partner.state < 0)
					partner = null;
				break;

			case 108:
			case 112:
				// At frame 6, a ring of 12 shots 30 degrees apart goes out, and the partner is
				// removed.
				if (frame == 6) {
					for (int deg = 0; deg < 360; deg += 30) {
						spawned = GameEngine.spawnActor(61, 8, angleX(deg, 5120), angleY(deg, 5120));
						spawned.angle = deg;
						spawned.speed = 1024;
						spawned.setAnimation(69, -1);
						spawned.counter = 1;
						spawned.flags |= (1<<4);
					}
				}
				if (frame >= 6 && partner != null) {
					partner.setState(-2);
					partner = null;
				}
				break;

			case 111:
				if (frame >= 3 && GameUtil.frameCount%3 == 0) {
					spawned = GameEngine.spawnActor(61, 8, aheadX(5120), aheadY(5120));
					spawned.angle = angle;
					spawned.speed = 1024;
					spawned.setAnimation(69, -1);
					spawned.counter = 1;
					spawned.flags |= (1<<4);
				}
				break;

			case 113:
				// State 113 sets partner flag bit 3 and spawns the effect once; handleAction
				// removes it at param 113.
				if (partner != null)
					partner.flags |= (1<<3);
				if (effect == null) {
					effect = GameEngine.spawnActor(61, 8, posX, posY, height+14848);
					effect.setAnimation(50, -1);
				}
				break;
			}
			break;
		}

		case 69: {
			switch (state) {
			case 0:
				// State 0 only picks between the chase (state 1) and the watch (state 102) from
				// the engaged flag.
				if (active)
					setState(1);
				else setState(102);
				break;

			case 1:
				// While engaged it chases at 768 and strikes within 12800.
				if (updateEngagement() == true) {
					setDestination(GameEngine.mainActor.posX, GameEngine.mainActor.posY);
					speed = 768;
					if (withinRange(GameEngine.mainActor.posX, GameEngine.mainActor.posY, 12800) == true) {
						setState(4);
					}
				} else {
					// When it disengages it still strikes a player outside the area but within
					// 12800; otherwise it shows info 0x105 or 0x106 and goes back to patrol.
					if (playerInArea() == false && withinRange(GameEngine.mainActor.posX, GameEngine.mainActor.posY, 12800) == true) {
						setDestination(GameEngine.mainActor.posX, GameEngine.mainActor.posY);
						setState(4);
					} else {
						GameEngine.showActorInfo(
								id, (GameUtil.random.nextInt()%2 == 0)?0x105:0x106, 0, false, 1);
						speed = 0x100;
						setState(2);
					}
				}
				break;

			case 2:
				setDestination(targetX, targetY);
				// Spotting the player only moves on to state 103 when the tile under the player is
				// at most 0x10.
				if ((updateEngagement() == true) && GameEngine.getTileAt(GameUtil.toPixel(GameEngine.mainActor.posX), GameUtil.toPixel(GameEngine.mainActor.posY)) <= 0x10)
					setState(103);
				else if (playerInArea() == false && withinRange(GameEngine.mainActor.posX, GameEngine.mainActor.posY, 12800)) {
					setDestination(GameEngine.mainActor.posX, GameEngine.mainActor.posY);
					setState(4);
					break;
				} else {
					// On difficulty 1 the patrol walks at 768 instead of 0x100.
					if (GameEngine.difficulty == 1) {
						speed = 768;
					} else {
						speed = 0x100;
					}
				}
				setDestination(targetX, targetY);
				// Within 1536 of the patrol point it stops to watch in state 102.
				if (withinRange(targetX, targetY, 1536) == true)
					setState(102);
				break;

			case 4:
				// The strike hits on every frame it lasts; the sound starts after frame 3.
				targetMask = 0x20000002;
				targetMask2 = 0;
				hitTargets(getDamage());
				if (frame > 3) GameEngine.playSfx(3, 0);
				break;

			case 102: {
				// Stands and watches; from the end of its patrol arm it still has its walking speed.
				speed = 0;
				if (updateEngagement())
					setState(2);
			} break;
			}
			break;
		}

		default:
			break;
		}

		// Runs for every type, so cooldown keeps falling past zero.
		this.cooldown -= GameUtil.frameDelta;
	}

	public int getDamage() {
		return this.damage;
	}
	
	public boolean attackNearby() {
		// Targets the player; activeTarget is used only when there is no player and the unit is
		// idle and patrolling in state 2.
		GameObject to = GameEngine.mainActor;
		if (to == null &&
				active == false &&
				state == 2)
			to = GameEngine.activeTarget;
		// A strike needs more than 1000 of elapsed time in the current state and a target within
		// 8192.
		if (this.elapsed > 1000 &&
				(to != null && withinRange(to.posX, to.posY, 8192) == true)) {
			setDestination(to.posX, to.posY);
			setLook(to.posX, to.posY);
			this.setState(4);
			return true;
		}
		return false;
	}
	
	private boolean updateEngagement() {
		GameObject player = GameEngine.mainActor;
		// An engaged unit drops out when the player is gone, leaves the area, is on another tile
		// level or already has a target; setActive then hands back the patrol state 2.
		if (active) {
			computeArea();
			int next;
			if ((player == null ||
					!playerInArea() ||
					tileLevel != player.tileLevel ||
					player.target != null) &&
					(next = this.setActive(false)) != -1) {
				this.setState(next);
			}
		} else {
			if (player != null) {
				// Type 69 has to see the player: in the area, within 45 degrees of its heading, on
				// the same level and without a target. With heading 0 and the player at 330, delta
				// is 330, folded to 30, so it sees. Other types engage whenever a player exists.
				if (type == 69) {
					computeArea();
					if (!containsPoint(player.posX, player.posY, areaBounds))
						return false;
					int delta = (angleTo(player.posX, player.posY)-this.angle+360)%360;
					if (delta > 180)
						delta = 360-delta;
					if (delta > 45)
						return false;
					if (tileLevel != player.tileLevel)
						return false;
					if (player.target != null)
						return false;
				}
				int next;
				if ((next = this.setActive(true)) != -1) {
					this.setState(next);
				}
			}
		}

		return active;
	}
	
	/**
	 * Returns the state the caller should enter: 2 when the unit disengages and -1 otherwise,
	 * including when nothing changes.
	 */
	public final int setActive(boolean active) {
		int next = -1;
		if (active != this.active) {
			if (active) {
				if (this.activeSince == 0)
					this.activeSince = GameUtil.frameCount;
				if (GameEngine.mainActor != null)
					this.setDestination(GameEngine.mainActor.posX, GameEngine.mainActor.posY);
			} else {
				// Clearing targetX and targetY to 0 makes the next patrol signal (event 10, param
				// 2) pick a fresh patrol arm.
				next = 2;
				targetX = 0;
				targetY = 0;
			}
			this.active = active;
		}
		return next;
	}

	public void handleEvent(GameObject other,
			int event, int x, int y, int damage) {
		if (event == 7)
			; else if (event == 28) {
				// Events 28 and 25 clear and set flag bit 15 for type 13.
				if (this.type == 13)
					flags &= ~(1<<15);
			} else if (event == 25) {
				if (this.type == 13)
					flags |= (1<<15);
			} else if (event == 4) {
				if (this.type == 16) {
					// A wandering type 16 (mode 5) heads for a random point in its area.
					if (params[10] == 5) {
						computeArea();
						setDestination(
								GameUtil.randomRange(areaBounds[0], areaBounds[2]),
								GameUtil.randomRange(areaBounds[1], areaBounds[3]));
					}

					if (other == null) {
						if (params[10] != 2) {
							// With no other object, the unit moves to the given point unless it is
							// in mode 2.
							posX = x; posY = y;
						}
						if (params[10] == 1) {
							int left = GameUtil.toPixel(bounds[0]), top = GameUtil.toPixel(bounds[1]), right = GameUtil.toPixel(bounds[2]),
									bottom = GameUtil.toPixel(bounds[3]),
									midY = top+((bottom-top)>>1);
							// Rounds the heading to 0 or 180, so angle 100 gives 190/180 = 1, that
							// is 180, and 80 gives 0; the tile at that side's middle row is
							// tested, and a wall hit during a charge (207 or 208) stuns the unit
							// in state 209.
							int dir = ((this.angle+90)/180)*180, sx;
							if (dir == 180)
								sx = left;
							else sx = right;
							if (isWall(GameEngine.getTileAt(sx, midY)) == true &&
									(this.state == 207 || this.state == 208)) {
								setState(209);
								return;
							}
							setState(212);
						} else if (params[10] != 2) {
							// Otherwise a unit that is not mode 2 strikes if the player is within
							// 15360, or goes back to state 0.
							if (withinRange(GameEngine.mainActor.posX, GameEngine.mainActor.posY, 15360) == true)
								setState(4);
							else setState(0);
						}
					} else {
						// Contact with type 5 in state 17 or 19 kills the unit unless it is
						// already in states 20 to 22.
						if (other.type == 5 &&
								(state < 20 || state > 22) &&
								(other.state == 17 || other.state == 19)) {
							this.setState(20);
						} else if (params[10] != 1 &&
								other.type != 1 &&
								other.type != 29 &&
								state != 20) {
							setState(0);
						}
					}
				} else if (this.type == 63) {
				} else if (this.type == 69) {
					if (other == null) {
						this.setActive(false);
						this.speed = 0x100;
						this.setState(2);
					}
				}
			} else if (event == 0) {
				if (this.type == 60) {
					// A dying type 60 releases its partner into state 11, which stops type 32 from
					// linking again, and enters state 215, which handleAction counts as beaten.
					if (this.partner != null) {
						this.partner.partner = null;
						this.partner.setState(11);
						this.partner = null;
						setState(215);
					}
					return;
				}

				// A hit counts only once cooldown has run out; a charging mode-1 unit can be hit
				// from 200, and type 53 always.
				if (cooldown < 0 || (this.type == 16 && params[10] == 1 && cooldown <= 200) || this.type == 53) {
				} else {
					return;
				}

				// Type 13 dies at once to type 94, with sound and an effect, and no health is
				// taken.
				if (this.type == 13 && other.type == 94) {
					GameEngine.playSound(0, -1, 1, 100, 7);
					setState(20);
					spawned = GameEngine.spawnActor(87, 22, this.posX, this.posY, this.height);
					spawned.setAnimation(2, 1);
					spawned.flags |= 1<<11;
					return;
				}

				if (this.type == 16 && state == 221)
					return;

				// In boss phase 3 only type 98 counts, and it starts state 113; during 113 other
				// hits land. In phase 2, state 108 only takes type 88.
				if (this.type == 63 && other != null) {
					if (counter == 3) {
						if (other.type == 98) {
							setState(113);
							return;
						} else if (state != 113)
							return;
					} else if (counter == 2 && state == 108) {
						if (other.type != 88)
							return;
					}
				}

				// Type 69 takes health only from types 42, 98 and 61, with 98 counting as 30
				// damage; any other hit makes it engage, and type 93 also takes one point.
				if (this.type == 69) {
					counter = 0;
					if (other.type == 98) {
						damage = 30;
					} else if (other.type == 42) {
						counter = 1;
					}
				}
				if (this.type != 69 ||
						(other != null && (
								other.type == 42 ||
								other.type == 98 ||
								other.type == 61))) {
					health -= damage;
					// On the road, the explosion size comes from the hit's screen row: (row minus
					// cameraY) times 3 over 268 gives 0 to 2, so a hit 200 rows down gives 600/268
					// = 2 and animation 56.
					if (GameEngine.scriptedMode == true && this.type == 62) {
						spawned = GameEngine.spawnActor(61, 8, this.posX, this.posY, this.height);
						int size = (GameUtil.toPixel(other.posY) - GameEngine.cameraY) * 3 / 268;
						new StringBuffer().append("size").append(size);
						spawned.setAnimation(size+54, 1);
						spawned.flags |= 1<<11;
					}
				} else {
					if (other.type == 93)
						health--;
					this.setActive(true);
					return;
				}

				// A survivor gets 500 of cooldown, stops and enters its hurt state (213, 216 or
				// 5); type 43 keeps flying, and in scripted mode there is no reaction.
				if (health > 0) {
					if (GameEngine.scriptedMode == false) {
						if (this.type == 16 && params[10] == 1) {
							cooldown = 500;
							stopMoving();
							setState(213);
						} else if (this.type == 16 && params[10] == 5) {
							cooldown = 500;
							stopMoving();
							setState(216);
						} else if (this.type != 43) {
							cooldown = 500;
							stopMoving();
							setState(5);
						}
					}
				} else {
					// At zero health type 43 falls through state 107, and the others play their
					// death sound and enter state 20.
					if (this.type == 43) {
						setState(107);
					} else {
						if (GameEngine.scriptedMode == false)
							clearTarget();
						if (this.type == 13)
							GameEngine.playSound(0, -1, 1, 100, 7);
						else if (this.type == 62)
							GameEngine.playSound(0, 20, 1, 100, 7);
						else GameEngine.playSound(0, 14, 1, 100, 7);
						setState(20);
					}
				}
			}
	}

	public void handleAction(int event, int param) {
		if (event == 18) {
			switch (param) {
			case 20:
				// A death while a boss exists lowers GameEngine.count, the same count param 114
				// checks before spawning items.
				if (GameEngine.bossActor != null)
					GameEngine.count--;
				if (this.type == 62) {
					PlayerVehicle.score = 0x200;
				} else if (this.type == 63 && params[22] != -1) {
					if (partner != null) {
						partner.setState(-2);
						partner = null;
					}
					GameEngine.playMusic(params[22]);
				}
				// falls through
			case 215:
				// A beaten enemy (dead, or knocked out as the gun's crew is) counts for the HUD and
				// the tally (enemiesBeaten of enemyCount).
				GameEngine.enemiesBeaten++;
				GameEngine.score++;
				if (this.type == 69 ||
						this.type == 16 ||
						this.type == 53 ||
						this.type == 60) {
					// Two effects, animations 21 and 20, copy the unit's angle and flags so they
					// face the same way.
					spawned = GameEngine.spawnActor(61, 8, this.posX, this.posY, this.height);
					spawned.angle = angle;
					spawned.flags = flags;
					spawned.setAnimation(21, 1);
					spawned = GameEngine.spawnActor(61, 8, this.posX, this.posY, this.height);
					spawned.angle = angle;
					spawned.flags = flags;
					spawned.setAnimation(20, 1);

				}
				break;
			case 5:
				if (this.type == 69) {
					sprite.setPalette(0);
					this.setActive(true);
				}
				// On the hurt signal, type 69 resets its palette and engages, and every type's
				// angle is snapped.
				angle = GameObject.snapAngle(angle);
				break;
			}
			if (this.type == 69) {
				if (param == 103) {
					if (partner != null) {
						partner.setState(-2);
						partner = null;
					}
				}
			} else if (this.type == 63) {
				if (param == 113) {
					if (this.effect != null &&
							this.effect.type == 61) {
						this.effect.setState(-2);
						this.effect = null;
					}
				} else if (param == 114) {
					// Spawns an item at a random point in the area while fewer than 5 exist.
					if (GameEngine.count < 5) {
						computeArea();
						spawned = GameEngine.spawnItem(1, GameUtil.randomRange(areaBounds[0], areaBounds[2]), GameUtil.randomRange(areaBounds[1], areaBounds[3]), 0);
						spawned.sprite.setPalette(2);
						GameEngine.count++;
					}
				} else if (param == 109) {
					if (counter == 2) {
						// Phase-2 move: y is random within the params band clipped to the 268
						// visible rows, and x comes from one of the params starting at index 14.
						int low = Math.max(params[11]+params[3], GameEngine.cameraY);
						int high = Math.min(params[11]+params[3]+params[13], GameEngine.cameraY+268);
						posY = GameUtil.toFixed(GameUtil.randomRange(low, high));
						posX = GameUtil.toFixed(params[14+GameUtil.randomRange(0, 3)]);
					}
				} else if (param == 104) {
					if (counter == 1) {
						int r = GameUtil.randomRange(0, 4);
						// Phase-1 move: r picks an offset pair from params[23 + 2r] and params[24
						// + 2r], added to the home point.
						posX = GameUtil.toFixed(params[2]+params[25-2+(r << 1)]);
						posY = GameUtil.toFixed(params[3]+params[26-2+(r << 1)]);
					}
				} else if (param == 103) {
					if (partner != null) {
						partner.setAnimation(2, -1);
						partner.speed = 1536;
						partner.setDestination(GameEngine.mainActor.posX, GameEngine.mainActor.posY);
						partner = null;
					}
				}
			} else if (this.type == 16) {
				if (param == 221) {
					// Param 221 removes the effect spawned on the event-10 signal for that state.
					if (effect != null) {
						effect.setState(-2);
						effect = null;
					}
				} else if (param == 217) {
					// Fires a type-81 shot half of 0x140*48 ahead and 8960 up, aimed at the
					// player.
					spawned = GameEngine.spawnActor(81, 44, aheadX((0x140*48)/2), this.posY, this.height+8960);
					spawned.setAnimation(0, -1);
					spawned.setDestination(GameEngine.mainActor.posX, GameEngine.mainActor.posY);
					spawned.speed = 1536;
					spawned.tileLevel = GameEngine.getTileAt(GameUtil.toPixel(spawned.posX), GameUtil.toPixel(spawned.posY));
					if (GameEngine.mainActor.height > 0) {
						// Unlike the case-53 shot, the distance here is taken from this unit; as
						// there, a player standing exactly on it gets a flat shot.
						int mag = distance(posX-GameEngine.mainActor.posX, posY-GameEngine.mainActor.posY);
						if (mag != 0) {
							// A type-1 player in state 145 is aimed at 14848 below its height.
							if (GameEngine.mainActor.type == 1 && GameEngine.mainActor.state == 145) {
								spawned.verticalSpeed = ((GameEngine.mainActor.height-14848)*spawned.speed/mag);
							} else spawned.verticalSpeed = (GameEngine.mainActor.height*spawned.speed/mag);
							spawned.baseSpeed = spawned.verticalSpeed;
						}
					}
				}
			}
		} else if (event == 10) {
			switch (param) {
			case 1:
				// The event-10 param-1 signal shows a type-63 partner again and aims every unit at
				// the player.
				if (this.type == 63 && this.partner != null) {
					this.partner.flags &= ~(1<<3);
				}
				if (GameEngine.mainActor != null)
					this.setDestination(GameEngine.mainActor.posX, GameEngine.mainActor.posY);
				break;

			case 2:
				if (this.type == 53) {
					// Type 53 faces the middle from its side and sets its walk target, which state
					// 2 then follows.
					if (this.posX < 51200) {
						angle = 0;
						this.setPathTarget(15104, posY, 0);
						flags &= ~1;
					} else {
						angle = 180;
						this.setPathTarget(68096, posY, 0);
						flags |= 1;
					}
				} else if (this.type == 69) {
					int x1 = GameUtil.toFixed(params[10]+params[2]);
					int y1 = GameUtil.toFixed(params[11]+params[3]);
					int x2 = GameUtil.toFixed(params[12]+params[2]);
					int y2 = GameUtil.toFixed(params[13]+params[3]);
					angle = GameObject.snapAngle(angle);

					// If the current target is the end of a patrol arm, the next target is the
					// home point.
					if ((params[10] != 0 &&
							targetX == x1) ||
							(params[11] != 0 &&
							targetY == y1) ||
							(params[12] != 0 &&
							targetX == x2) ||
							(params[13] != 0 &&
							targetY == y2)) {
						this.setPathTarget(
								GameUtil.toFixed(params[2]), GameUtil.toFixed(params[3]),
								this.height);
					} else if ((targetX == 0 && targetY == 0) ||
							(targetX == GameUtil.toFixed(params[2]) && targetY == GameUtil.toFixed(params[3]))) {
						// Pick the next patrol arm, turning from the current heading
						int quadrant = (angle+180)/90;
						for (int i = 0; i < 4; i++) {
							int index = 10+((quadrant+i+2+1)%4);
							if (params[index] != 0) {
								if (((quadrant+i+1)%2) == 0)
									this.setPathTarget(
											GameUtil.toFixed(params[index]+params[2]),
											GameUtil.toFixed(params[3]),
											this.height);
								else this.setPathTarget(
										GameUtil.toFixed(params[2]),
										GameUtil.toFixed(params[index]+params[3]),
										this.height);
								break;
							}
						}
					}
					break;
				} else {
					// Other types go back to the area's centre when outside it, and otherwise pick
					// a random point in the area no more than 12800 from where they are on each
					// axis.
					int[] area = this.computeArea();
					if (containsPoint(this.posX, this.posY, this.computeArea()) == false) {
						this.setPathTarget(
								(area[0]+area[2])/2,
								(area[1]+area[3])/2,
								0);
					} else {
						int x = Math.min(
								Math.max(GameUtil.randomRange(area[0], area[2]), posX-12800),
								posX+12800);
						int y = Math.min(
								Math.max(GameUtil.randomRange(area[1], area[3]), posY-12800),
								posY+12800);
						this.setPathTarget(x, y, 0);
					}
					this.setDestination(targetX, targetY);
				}
				break;

			case 0x4:
				// Type 32 spawns a muzzle effect 2048 toward its facing and 1536 down, then a
				// type-88 shot aimed at the spare actor (mode 0 without partner), the player (mode
				// 0 with partner) or the area's top-left corner (mode 2).
				if (this.type == 32) {
					if (params[10] == 0 ||
							params[10] == 2) {
						spawned = GameEngine.spawnActor(61, 8, posX, posY, 6400);
						spawned.setAnimation(14, 1);
						if ((flags&1) == 0)
							spawned.posX += 2048;
						else spawned.posX -= 2048;
						spawned.posY += 1536;
						spawned = GameEngine.spawnActor(88, 8, posX, posY, 6400);
						if (params[10] == 0) {
							if (partner == null) {
								spawned.targetX = GameEngine.spare.posX;
								spawned.targetY = GameEngine.spare.posY;
							} else {
								spawned.targetX = GameEngine.mainActor.posX;
								spawned.targetY = GameEngine.mainActor.posY;
							}
						} else {
							computeArea();
							spawned.targetX = areaBounds[0];
							spawned.targetY = areaBounds[1];
						}
						spawned.setState(181);
						GameEngine.playSound(0, 20, 1, 100, 7);
					}
				}
				break;

			case 0x14:
				flags &= ~(1<<15);
				
				// The event-10 param-0x14 signal clears flag bit 15; the burst effect is skipped
				// in scripted mode, for type 13 mode 1, type 16 mode 2, type 63, and a type 16
				// whose partner is thrown off in a random direction.
				int fx = 1;
				if (GameEngine.scriptedMode)
					fx = 0;
				if (this.type == 13) {
					if (params[11] == 1)
						fx = 0;
				} else if (this.type == 16 && params[10] == 2) {
					fx = 0;
				} else if (this.type == 16 && partner != null) {
					this.partner.setState(123);
					this.partner.setAnimation(10, -1);
					this.partner.flags &= ~(1<<11);
					this.partner.verticalSpeed = 0x140*8;
					this.partner.speed = 0x100;
					this.partner.angle = GameUtil.randomRange(0, 360);
					fx = 0;
				} else if (this.type == 63) {
					fx = 0;
				}
				if (fx != 0)
					GameEngine.spawnBurst(0, 3, this.posX, this.posY, this.height);
				break;

			case 0xde:
				spawned = GameEngine.spawnActor(61, 8, posX, posY, 100*64);
				spawned.setAnimation(14, 1);
				spawned.posY += (0x140*32);
				spawned = GameEngine.spawnActor(88, 8, posX, posY, 100*64);
				spawned.posY += (0x140*32);
				spawned.counter = 3;
				// The shot goes straight along angle 90 when animation 10 is playing; without a
				// partner the shot is kept as the unit's effect and linked back to it.
				if (anim == 10)
					spawned.angle = 90;
				spawned.setState(181);
				if (partner == null) {
					effect = spawned;
					spawned.partner = this;
				}
				if (GameEngine.intersectsView(bounds)) {
					GameEngine.playSound(0, 20, 1, 100, 7);
				}
				break;
			}

			if (this.type == 69) {
				if (param == 103) {
					if (partner == null) {
						partner = GameEngine.spawnActor(26, 19, this.posX, this.posY, this.height+28160);
						partner.setAnimation(46, -1);
					}
				}
			} else if (this.type == 43) {
				// Each attack-pass signal resets the pass timer and counts a pass, which the
				// state-103 code in update compares with 2.
				if (state == 103) {
					counter = 0;
					counters[0]++;
				} else if (state == 20) {
					// A flag-31 unit's death restarts the counter of the actor keyed by its
					// partner's params[9], sets the partner's counter to 600 and unlinks it.
					if ((flags&(1<<31)) == 0) {
					} else {
						if (partner.params[9] != -1) {
							spawned = GameEngine.findActorByKey(partner.params[9]);
							spawned.counter = 0;
						}
						partner.counter = 10*60;
						partner.partner = null;
					}
				}
			} else if (this.type == 16) {
				if (param == 221) {
					effect = GameEngine.spawnActor(26, 19, this.posX, this.posY, this.height+14848);
					effect.counter = 2;
					effect.setAnimation(17, -1);
				}
			} else if (this.type == 63) {
				if (param == 106) {
					this.partner = GameEngine.spawnActor(61, 8, this.posX, this.posY-1, this.height);
					this.partner.setAnimation(71, -1);
					this.partner.counter = 1;
					flags &= ~(1<<3);
				} else if (param == 5) {
					// While in state 106 or 108 with a partner, this signal sends out a ring of 12
					// shots at radius 0x140*16 and removes the partner.
					if ((this.state == 106 || this.state == 108) && this.partner != null) {
						for (int deg = 0; deg < 360; deg += 30) {
							spawned = GameEngine.spawnActor(61, 8, angleX(deg, (0x140*16)), angleY(deg, (0x140*16)));
							spawned.angle = deg;
							spawned.speed = 1024;
							spawned.setAnimation(69, -1);
							spawned.counter = 1;
							spawned.flags |= (1<<4);
						}
						this.partner.setState(-2);
						this.partner = null;
					}
				}
			}
		} else if (event == 3) {
			// Reset: disengaged, state 0, angle 90, and the type's animation data reloaded.
			active = false;
			state = 0;
			angle = 90;

			switch (this.type) {
			case 13:
				animation = GameObject.typeData(4);
				// Type 13 in mode 1 starts in its hitting state 145.
				if (params[11] == 1) {
					this.setState(145);
					return;
				}
				break;
			case 16:
				animation = GameObject.typeData(6);
				// Type 16 in mode 1 starts in the charger state 205 facing right; other type-16
				// units face by their mirror flag.
				if (params[10] == 1) {
					angle = 0;
					this.setState(205);
					return;
				}
				angle = ((flags&1) == 0)?0:180;
				break;
			case 32:
				animation = GameObject.typeData(14);
				break;
			case 43:
				animation = GameObject.typeData(17);
				break;
			case 53:
				animation = GameObject.typeData(22);
				break;
			case 60:
				animation = GameObject.typeData(23);
				break;
			case 62:
				animation = GameObject.typeData(25);
				break;
			case 63:
				animation = GameObject.typeData(26);
				break;
			case 69:
				animation = GameObject.typeData(30);
				break;
			}
		}
	}
	
	private void drawHealthBar(Graphics g, int yOffset) {
		// Draws a 30 by 4 outline centred on screenX; the fill is 29 times health over maxHealth
		// wide, so 50 of 100 gives 14. The caller skips units with maxHealth 0.
		int x = this.screenX-15,
				y = this.screenY+yOffset;
		g.setColor(0x000000);
		g.drawRect(x+0, y+0, 30, 4);
		g.setColor(0xFF0000);
		GameUtil.fillRect(
				x+1,
				y+1,
				(30-1)*this.health/this.maxHealth,
				4-1);
	}

	public void renderOverlay() {
		super.renderOverlay();
		// During the attack pass type 43 draws a line from its drawn position down to the ground
		// under it.
		if (type == 43 && state == 103) {
			GameObject.drawLine(
					GameUtil.toPixel(posX)-0,
					GameUtil.toPixel(posY-height)-0,
					GameUtil.toPixel(posX)-0,
					GameUtil.toPixel(posY)-0,
					0, GameEngine.drawTable, false);
		}
		
		// The bar needs flag bit 16 and no bit 30, and is hidden in GameUtil states 2, 13 and 5.
		if (((flags&(1<<16)) == 0) ||
				((flags&(1<<30)) != 0) ||
				GameUtil.state == 2 ||
				GameUtil.state == 13 ||
				GameUtil.state == 5)
			return;
		
		if (GameEngine.scriptedMode)
			;
		else if (hasBar(6) == true) {
			// In a busy area with params[7] 5 the bar is hidden.
			if (GameEngine.isBusy() &&
					GameEngine.currentArea != null && 
					GameEngine.currentArea.params[7] == 5)
				return;
			
			if (state == 20 || maxHealth == 0) ;
			else if (type == 43)
				drawHealthBar(GameUtil.graphics, -80);
			else if (type == 69)
				drawHealthBar(GameUtil.graphics, -80);
			else drawHealthBar(GameUtil.graphics, -60);
		}
	}
	
	/**
	 * Used by type 13 and type 43, whose state 15 flies to the home point.
	 */
	private void returnToBase() {
		this.targetX = GameUtil.toFixed(params[2]);
		this.targetY = GameUtil.toFixed(params[3]);
		this.targetZ = 0;
		this.setState(15);
	}
	
	/**
	 * Returns true on arrival, snapping the unit onto the point once it is within one step of
	 * stat(3) plus one unit; when already at the point it keeps its current speed.
	 */
	private boolean moveTo(int x, int y) {
		this.setDestination(x, y);
		int mag = (distance((x-posX), (y-posY))),
				dist = mag>>8;

		// dist is the distance in whole units; if it is below 256 the unit counts as already arrived
		// without snapping.
		if (dist != 0) {
			this.speed = stat(3);
			if (this.withinRange(x, y, this.speed+GameUtil.toFixed(1)) == true) {
				this.posX = x;
				this.posY = y;
				return true;
			} else {
				return false;
			}
		}
		
		return true;
	}
	
	private void updateState() {
		// In a busy area with params[7] 5, touching the car throws the unit back (state 204):
		// upward speed 2560 and a ground speed opposite to the area speed plus 1536.
		if (GameEngine.isBusy() &&
				GameEngine.currentArea != null &&
				GameEngine.currentArea.params[7] == 5 &&
				state != 20 &&
				state != 204 &&
				state != 214 &&
				!GameEngine.car.isDying() &&
				overlaps(GameEngine.car.bounds, bounds)) {
			angle = 180;
			flags &= ~(1<<4);
			setState(204);
			verticalSpeed = 2560;
			speed = -(GameEngine.currentArea.speed+1536);
			spawned = GameEngine.spawnActor(87, 22, (bounds[0]+bounds[2]) >> 1, (bounds[1]+bounds[3]) >> 1);
			spawned.setAnimation(2, 1);
			spawned.flags |= 1<<11;
			return;
		}
		// The actor keyed by params[11] is attached in state 126 and carried on top of this unit
		// at the end of updateState.
		if (this.partner == null) {
			if (params[11] != -1) {
				this.partner = GameEngine.findActorByKey(this.params[11]);
				this.partner.flags |= 1<<11;
				this.partner.setState(126);
			}
		}
		// While the boss is dying (states 20 to 22) the unit only stays enabled and does nothing
		// else.
		if (GameEngine.bossActor != null && GameEngine.bossActor.state >= 20 && GameEngine.bossActor.state <= 22) {
			this.setEnabled(true);
			return;
		}
		
		switch (this.state) {
		case 0:
			computeArea();
			// Flag bit 31 triggers the unit without the player. Mode 3 charges with counter
			// 7372800 over the distance, so 36864 gives 200.
			if (playerGroundedInArea() == true ||
					((flags&(1<<31)) != 0)) {
				if (params[10] == 3) {
					this.targetX = GameEngine.mainActor.posX;
					this.targetY = GameEngine.mainActor.posY;
					this.setDestination(targetX, targetY);
					// The divisor is the planar distance to the player, at least 1, so a player
					// standing exactly on this unit gives the largest acceleration.
					counter = 7372800/Math.max(1, distance((targetX-posX), (targetY-posY)));
					setState(207);
				} else if (params[10] == 5) {
					setState(220);
					break;
				} else {
					this.setState(1);
				}
			} else if (params[10] == 0 &&
					this.withinRange(GameEngine.mainActor.posX, GameEngine.mainActor.posY, 15360) == true) {
				this.setState(4);
			}
			break;

		case 1:
			// Walks at 0x100 toward the player until attackNearby starts a strike.
			speed = 0x100;
			if (attackNearby() == false) {
				this.setDestination(GameEngine.mainActor.posX, GameEngine.mainActor.posY);
			}
			break;

		case 2:
			if (attackNearby() == false) {
				this.setDestination(targetX, targetY);
				if (withinRange(targetX, targetY, 1536) == true) {
					// On reaching its patrol point it enters the state in STATS column 4.
					this.setState(stat(4));
				}
			}
			break;

		case 4:
			targetMask = 0x20000002;
			// Hits from animation frame 1 onward, and a miss clears the masks.
			if (this.frame > 0) {
				if (hitTargets(getDamage()) == false)
					clearTarget();
			} else clearTarget();

			if (this.type == 0x10) {
				// Each time the strike animation ends, the unit moves on to state 18; otherwise
				// state 4 is set again.
				if (isAnimDone() == true)
					this.counter++;
				if (this.counter >= 1) {
					this.counter = 0;
					setState(18);
				} else {
					this.setState(4);
				}
			}
			break;

		case 5:
			if (isAnimDone() == false)
				break;
			if (this.pendingState != -1)
				break;
			// After the hurt animation, a randomRange result of 0 queues the pause (18), and any
			// other queues another strike (4).
			if (GameUtil.randomRange(0, 7) < 1)
				this.pendingState = 18;
			else this.pendingState = 4;
			break;

		case 18:
			if (this.verticalSpeed != 0) this.verticalSpeed = 0;
			if (this.pendingState != -1)
				break;
			// After the pause, a randomRange result of 0 queues the chase of activeTarget (202),
			// and any other queues the walk toward the player (1).
			if (GameUtil.randomRange(0, 3) < 1)
				this.pendingState = 202;
			else this.pendingState = 1;
			break;

		case 201:
			targetMask = 0x20000002;
			hitTargets(getDamage());
			break;

		case 202:
			// activeTarget must exist while the unit is in this state.
			setDestination(GameEngine.activeTarget.posX, GameEngine.activeTarget.posY);
			break;

		case 204:
			knockBack(false, -512);
			break;

		case 205: {
			speed = 0x100;
			int heading;
			// Charges when the player is within 46080 and within 45 degrees of horizontal (heading
			// mod 180 below 45 or above 135).
			if (withinRange(GameEngine.mainActor.posX, GameEngine.mainActor.posY, 46080) &&
					((heading = GameUtil.wrapAngle(GameUtil.angleOf((GameEngine.mainActor.posX-posX) >> 8,
							(GameEngine.mainActor.posY-posY) >> 8))%180) < 45 ||
							heading > 135)) {
				targetX = GameEngine.mainActor.posX;
				targetY = GameEngine.mainActor.posY;
				this.setDestination(targetX, targetY);
				// Same as the state-0 charge: the counter is inversely proportional to distance,
				// at least 1, so a nearer player gives a larger acceleration per frame.
				counter = 819200/Math.max(1, distance((targetX-posX), (targetY-posY)));
				setState(207);
			} else if (withinRange(GameEngine.mainActor.posX, GameEngine.mainActor.posY, 14080) && cooldown < 0) {
				// A close player (14080) with cooldown run out gets a short diagonal lunge one
				// 0x100 step away; with a distance of about 362 the counter would be about 2262,
				// so the cap of 0x100 applies.
				targetX = GameEngine.mainActor.posX>posX ? 0x100 : -0x100;
				targetY = GameEngine.mainActor.posY>posY ? 0x100 : -0x100;
				targetX += posX;
				targetY += posY;
				this.setDestination(targetX, targetY);
				counter = 819200/distance((targetX-posX), (targetY-posY));
				if (counter > 0x100) counter = 0x100;
				setState(207);
			} else {
				// Otherwise the unit goes home if outside its area, and paces a step back and
				// forth once it is near home.
				computeArea();
				if (containsPoint(posX, posY, areaBounds) == false) {
					this.setDestination(GameUtil.toFixed(params[2]), GameUtil.toFixed(params[3]));
				} else if (withinRange(GameUtil.toFixed(params[2]), GameUtil.toFixed(params[3]), speed+0x100) == true) {
					this.setDestination((posX+(angle >= 90 && angle <= 270 ? -0x100 : 0x100)), posY);
				}
			}
			break;
		}

		case 207: {
			// Speed grows by counter each frame, switching to animation 17 at 0x140*2; the charge
			// ends at 0x140*4 or after 1000.
			speed += toDelta(counter);
			if (speed >= (0x140*2)) {
				this.setAnimation(17, -1);
			}
			if (speed < (0x140*4) && elapsed < 1000) {
				break;
			}
			setState(208);
			break;
		}

		case 208: {
			// Brakes by toDelta(32); stopping within 500 returns to watching (205), and later
			// stops go to state 212.
			speed -= toDelta(32);
			if (speed <= 0) {
				if (elapsed <= 500) {
					setState(205);
				} else {
					setState(212);
				}
			}
			break;
		}

		case 214: {
			// Thrown at its base speed; it hits with bit 46 while airborne and is counted as
			// beaten (215) when it lands.
			speed = baseSpeed;
			if (this.knockBack(false, -512) == true) {
				setState(215);
			} else {
				targetMask |= (1L<<46);
				this.hitTargets(this.getDamage());
			}
			break;
		}

		case 217: {
			// Chases and hits the player while the player is grounded in the area, and otherwise
			// falls back to wandering (220).
			setDestination(GameEngine.mainActor.posX, GameEngine.mainActor.posY);
			isWall(2);
			if (!playerGroundedInArea()) {
				this.setState(220);
			} else {
				targetMask = 0x20000002;
				hitTargets(getDamage());
			}
			break;
		}
		case 220: {
			speed = 0x100;
			computeArea();
			// active records whether the player is in the area; a grounded player there starts the
			// chase.
			if ((active = inArea(GameEngine.mainActor)) == true) {
				if (playerGroundedInArea()) {
					setDestination(GameEngine.mainActor.posX, GameEngine.mainActor.posY);
					setState(217);
					break;
				}
			}
			// Outside its area the unit wanders to a random point in it.
			if (!containsPoint(posX, posY, computeArea())) {
				setDestination(
						GameUtil.randomRange(areaBounds[0], areaBounds[2]),
						GameUtil.randomRange(areaBounds[1], areaBounds[3]));
			}
			break;
		}
		}
		
		if (partner != null && partner.state == 126) {
			partner.setPosition(this.posX, this.posY, this.height);
		}

		// A charge hits on every frame with mask 0x400020000002, which is 0x20000002 plus bit 46.
		if (state == 207 || state == 208) {
			targetMask = 0x400020000002L;
			hitTargets(getDamage());
		}
	}

	/**
	 * Spawns a type-43 flyer at the camera centre, moved 12800 past the edge given by angle: 180
	 * left, 0 right, 270 top, 90 bottom, and any other value leaves it at the centre.
	 */
	public static GameObject spawnFromEdge(int edge) {		
		int x = (GameEngine.cameraBounds[0]+GameEngine.cameraBounds[2]) >> 1,
				y = (GameEngine.cameraBounds[1]+GameEngine.cameraBounds[3]) >> 1;
		if (edge == 180)
			x = GameEngine.cameraBounds[0]-12800;
		else if (edge == 0)
			x = GameEngine.cameraBounds[2]+12800;
		else if (edge == 270)
			y = GameEngine.cameraBounds[1]-12800;
		else if (edge == 90)
			y = GameEngine.cameraBounds[3]+12800;
		
		GameObject unit = GameEngine.spawnActor(
				43,
				24,
				x, y, (0x140*64));

		// The spawn is counted and the unit starts chasing at once in state 101, at height
		// 0x140*64.
		GameEngine.spawnCount++;
		unit.setState(101);

		return unit;
	}
}
