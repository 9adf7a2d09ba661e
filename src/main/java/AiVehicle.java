/**
 * Drives a vehicle from key input, and only while it is GameEngine.activeTarget. update runs a
 * state machine: 0 is normal driving with a drift meter, 5 is hit recovery, 51 and 52 are falling
 * and landing, 101 is a side move off tiles 26 and 27, and 102 is the bonus phase. After the state
 * machine, update ramps tilt and nitro and repositions the tail and a linked companion.
 * applyMotion moves the vehicle, calling returnToBase first when a lead vehicle exists, and probes
 * terrain for off-road. It also sets pendingReset, which the next update consumes. The static
 * fields (bonusReady, timer, finished, sideMoving, sideTile, sideMoveTimer) are shared by every
 * instance.
 */
public final class AiVehicle extends Player
{

	/**
	 * Set by applyMotion when the tile to the right of the box is 25; while true, only horizontal
	 * moves (angle 0 or 180) advance the position.
	 */
	public boolean offRoad;
	
	/**
	 * Set by applyMotion in the frame off-road ends; update acts on it unless falling, then clears
	 * it, so it lasts one update.
	 */
	private boolean pendingReset;
	
	/**
	 * True once driftTime reaches 400; from then on, vertical input drains savedSpeed through
	 * drainMeter instead of steering.
	 */
	private boolean driftDone;
	
	private int driftTime;
	
	/**
	 * Speed and angle captured when the drift starts; drainMeter lowers savedSpeed toward 0.
	 */
	private int savedSpeed;
	
	private int savedHeading;
	
	public boolean boostOn;
	
	/**
	 * Ramps by 2 per frame toward -30 while heading 270 or +30 while heading 90, otherwise back
	 * toward 0; it sets the nitro trail's angle and animation.
	 */
	private int tilt;
	
	/**
	 * nitroLevel rises every second frame while boostOn and falls each frame while off; boostTotal
	 * counts milliseconds spent at the cap of 100.
	 */
	public int nitroLevel;
	
	public int boostTotal;
	
	public static boolean bonusReady;
	
	/**
	 * Millisecond counter shared by the bonus countdown in state 0 and the hold in state 102.
	 */
	public static int timer;
	
	public static boolean finished;
	
	private static boolean sideMoving = false;
	
	private static int sideTile;
	
	/**
	 * Milliseconds left in a side move; moveWithCollision sets it to 500 and applyMotion counts it
	 * down.
	 */
	static int sideMoveTimer;
	
	private GameObject tail;
	
	/**
	 * Saved and flagged by returnToBase around its temporary move; moveWithCollision reads both
	 * while falling.
	 */
	private int previousHeading;
	
	private boolean inMovement = false;

	/**
	 * Exists only during state 101 while sideMoving, and is removed when the side move ends.
	 */
	private GameObject attackEffect;

	/** The companion can ride once it is within 40 pixels. */
	private boolean canAttachCompanion()
	{
		return GameEngine.companion != null && withinRange(GameEngine.companion.posX, GameEngine.companion.posY, GameUtil.toFixed(40));
	}


	public AiVehicle()
	{
	}

	public final void update()
	{
		// Marked before the activeTarget check, so an inactive instance is still flagged updated.
		updated = true;
		if(GameEngine.activeTarget != this)
			return;
		// Bit 1 of flags tracks whether the lead vehicle runs in reverse (speed below 0); -2
		// clears just that bit.
		if(GameEngine.leadVehicle != null && GameEngine.leadVehicle.speed < 0)
			flags |= 1;
		else
			flags &= -2;
		preUpdate();
		switch(state)
		{
		default:
			break;

		case 0: // '\0'
			// Left and right take priority over vertical keys; the up group (1, 9, 7) is tested
			// before the down group (2, 13, 15).
			if(!offRoad)
			{
				if(GameUtil.isKeyDown(3) && !driftDone)//Move Left
				{
					angle = 180;
					speed = 1536;
					setAnimation(2, -1);
				} else
				if(GameUtil.isKeyDown(4) && !driftDone)// move right
				{
					angle = 0;
					speed = 1536;
					setAnimation(2, -1);
					GameEngine.playSound(0, -1, 1, 100, 7);
				} else
				if(!GameUtil.isKeyDown(1) && !GameUtil.isKeyDown(9) && !GameUtil.isKeyDown(7))
				{
					if(GameUtil.isKeyDown(2) || GameUtil.isKeyDown(13) || GameUtil.isKeyDown(15))//move down
					{//move down
						if(!driftDone)
						{
							angle = 90;
							speed = 1024;
							// Vertical input accumulates driftTime in milliseconds; at 400 it
							// is capped and the drift begins.
							driftTime += GameUtil.frameDelta;
							setAnimation(4, -1);
						} else
						if(savedHeading == 270)
						{
							setAnimation(8, -1);
							drainMeter(true);
						} else
						{
							speed = 1024;
						}
					} else
					if(!driftDone)
					{//idle
						angle = 0;
						speed = 0;
						driftTime = 0;
						setAnimation(2, -1);
					} else
					{
						// With no vertical key during a drift, savedSpeed decays slowly instead.
						drainMeter(false);
					}
				} else
				if(!driftDone)
				{
					angle = 270;
					speed = 1024;
					driftTime += GameUtil.frameDelta;
					setAnimation(3, -1);
				} else
				if(savedHeading == 90)
				{
					setAnimation(9, -1);
					drainMeter(true);
				} else
				{
					speed = 1024;
				}
			} else
			{
				// Off-road cancels any drift every frame.
				driftDone = false;
				driftTime = 0;
			}
			// Nitro toggles only with weapon 3, and it can switch on only when boostTotal is 0 or
			// less, which happens after nitroLevel drains to 0.
			if(GameUtil.isKeyPressed(5) && Player.currentWeapon == 3)//Use Nitro
			{
				if(boostOn)
					boostOn = false;
				else
				if(boostTotal <= 0)
					boostOn = true;
			}
			if(bonusReady || finished)
				boostOn = false;
			if(offRoad)
			{
				setAnimation(5, -1);//Offroad
			} else
			{
				// Example: at 50 ms frames, 8 frames of held vertical input reach 400 and start
				// the drift with the current speed and angle.
				if(!driftDone && driftTime >= 400)
				{
					driftTime = 400;
					driftDone = true;
					savedSpeed = speed;
					savedHeading = angle;
					setAnimation(angle != 270 ? 4 : 3, -1);
				}
				// During the bonus, a running drift advances the shared timer; 1000 ms of it sets
				// finished and enters state 102.
				if(bonusReady && driftDone)
					if((timer += GameUtil.frameDelta) >= 1000)
					{
						finished = true;
						timer = 0;
						setState(102);
					}
			}
			break;

		case 5: // '\005'
			// In recovery the drift is always cleared; off-road, left stops the vehicle, and up
			// and down are refused.
			if(GameUtil.isKeyDown(3))//move left
			{
				angle = 180;
				speed = 1536;
				if(offRoad)
					speed = 0;
			} else
			if(GameUtil.isKeyDown(4))//move right
			{
				angle = 0;
				speed = 1536;
			} else
			if(GameUtil.isKeyDown(1) && !offRoad)//up
			{
				angle = 270;
				speed = 1024;
			} else
			if(GameUtil.isKeyDown(2) && !offRoad)//down
			{
				angle = 90;
				speed = 1024;
			}
			driftTime = 0;
			driftDone = false;
			break;

		case 22: // '\026'
			if(GameEngine.playMode == 0)
				GameEngine.changeState(12);
			break;

		case 51: // '3'
			speed = baseSpeed;
			// updateGravity reports landing; bounds are refreshed before state 52, which returns
			// to 0 on the next update.
			boolean landed = updateGravity();
			if(landed)
			{
				computeBounds();
				setState(52);
			}
			break;

		case 52: // '4'
			setState(0);
			break;

		case 101: // 'e'
			// sideMoving is cleared by applyMotion once sideMoveTimer runs out, ending the side move.
			if(!sideMoving)
			{
				if(attackEffect != null)
				{
					attackEffect.setState(-2);
					attackEffect = null;
				}
				setState(0);
				driftDone = false;
			} else
			{
				if(attackEffect == null)
				{
					// The effect sits 11520 behind on the side chosen by facing bit 1, the same
					// offset the tail uses.
					attackEffect = GameEngine.spawnActor(61, 8, posX - 11520, posY);
					attackEffect.setAnimation(59, -1);
					attackEffect.flags |= 0x800;
				}
				if((flags & 1) == 0)
				{
					attackEffect.flags &= -2;
					attackEffect.setPosition(posX - 11520, posY, height);
				} else
				{
					attackEffect.flags |= 1;
					attackEffect.setPosition(posX - -11520, posY, height);
				}
				// The vertical key of the side-move tile slows the move to 64 and zeroes
				// sideMoveTimer, so the next applyMotion clears sideMoving and the next update
				// leaves state 101.
				if(GameUtil.isKeyDown(1) || GameUtil.isKeyDown(9) || GameUtil.isKeyDown(7))
				{
					if(sideTile == 27)
					{
						angle = 270;
						speed = 64;
						sideMoveTimer = 0;
					}
				} else
				if((GameUtil.isKeyDown(2) || GameUtil.isKeyDown(13) || GameUtil.isKeyDown(15)) && sideTile == 26)
				{
					angle = 90;
					speed = 64;
					sideMoveTimer = 0;
				}
			}
			break;

		case 102: // 'f'
			// Only holding key 4 builds timer; key 3 or no key resets it. 1000 ms held clears the
			// bonus flags and returns to state 0.
			if(GameUtil.isKeyDown(3))
			{
				setAnimation(14, -1);
				timer = 0;
			} else
			if(GameUtil.isKeyDown(4))
			{
				setAnimation(15, -1);
				timer += GameUtil.frameDelta;
			} else
			{
				setAnimation(13, -1);
				timer = 0;
			}
			if(timer >= 1000)
			{
				bonusReady = false;
				finished = false;
				timer = 0;
				setState(0);
			}
			break;
		}
		// Example: starting from 0 while heading 270, tilt takes 15 frames to reach -30.
		if(angle == 270 && tilt > -30)
			tilt -= 2;
		else
		if(angle == 90 && tilt < 30)
			tilt += 2;
		else
		if(tilt < 0)
			tilt += 2;
		else
		if(tilt > 0)
			tilt -= 2;
		// Every second frame, lead vehicle or none, nitroLevel rises; past 100 it stays 100 and
		// boostTotal grows until 8000 ends the boost.
		if(boostOn && GameUtil.frameCount % 2 == 0)
		{
			nitroLevel++;
			if(nitroLevel > 100)
			{
				nitroLevel = 100;
				boostTotal += GameUtil.frameDelta;
			}
			if(boostTotal >= 8000)
				boostOn = false;
			// Each trail actor spawns 2560 ahead in the facing direction, 2560 lower when heading
			// 90, and raised by 7424.
			GameObject.spawned = GameEngine.spawnActor(93, 8, aheadX((flags & 1) != 0 ? -2560 : 2560), posY + (angle != 90 ? 0 : 2560), height + 7424);
			GameObject.spawned.spawnMode = 1;
			if((flags & 1) != 0)
				GameObject.spawned.flags |= 1;
			// Animation 36 plus |tilt|/8; for example, tilt -30 gives 39, with flag 2 set for
			// negative tilt.
			GameObject.spawned.setAnimation(36 + Math.abs(tilt) / 8, -1);
			GameObject.spawned.angle = tilt;
			if(tilt < 0)
				GameObject.spawned.flags |= 2;
			// Trail speed is the scroll speed (1536 without a lead vehicle) plus or minus 5120 by
			// facing.
			if(GameEngine.leadVehicle == null)
				GameObject.spawned.speed = 1536 + ((flags & 1) != 0 ? -5120 : 5120);
			else
				GameObject.spawned.speed = GameEngine.leadVehicle.speed + ((flags & 1) != 0 ? -5120 : 5120);
			GameObject.spawned.verticalSpeed = verticalSpeed;
		} else
		if(!boostOn)
		{
			// When nitroLevel drains to 0, boostTotal resets, and this is what lets nitro switch
			// on again.
			nitroLevel--;
			if(nitroLevel <= 0)
			{
				boostTotal = 0;
				nitroLevel = 0;
			}
		}
		// Leaving off-road turns the vehicle to 0 and requests a move, unless it is falling;
		// either way the flag is dropped.
		if(state != 51 && pendingReset)
		{
			angle = 0;
			requestMove(tileLevel, 7, tileLevel);
		}
		pendingReset = false;
		updateInvulnerability();
		clampToArea();
		// The tail is spawned once, on the first update, and reused after that.
		if(tail == null)
		{
			tail = GameEngine.spawnActor(91, 34, posX, posY);
			tail.setAnimation(6, -1);
		}
		// Animations 13, 14 and 15 keep the tail 11520 above and clear the facing bit; others place it
		// behind by facing.
		if(anim != 13)
		{
			if(anim != 14)
			{
				if(anim != 15)
					if((flags & 1) == 0)
					{
						tail.flags &= -2;
						tail.setPosition(posX - 11520, posY, height);
					} else
					{
						tail.flags |= 1;
						tail.setPosition(posX - -11520, posY, height);
					}
				else
				{
					// These animations also clear the vehicle's own facing bit.
					flags &= -2;
					tail.setPosition(posX, posY - 11520, height);
				}
			} else
			{
				flags &= -2;
				tail.setPosition(posX, posY - 11520, height);
			}
		} else
		{
			flags &= -2;
			tail.setPosition(posX, posY - 11520, height);
		}
		// Dying hides the tail; animation 8, started once by handleAction, falls back to 6 when
		// done, and falling shows 7.
		if(isDying())
			tail.setVisible(false);
		else
		if(tail.anim == 8)
		{
			if(tail.isAnimDone())
				tail.setAnimation(6, -1);
		} else
		if(state == 51)
			tail.setAnimation(7, -1);
		// The companion attaches once: within range it is linked, set to state 250 and given flag
		// 8, and companionSpawned blocks any reattach.
		if(!GameEngine.companionSpawned)
		{
			int success = 0;
			if(canAttachCompanion())
			{
				linkedTo = GameEngine.companion;
				linkedTo.setState(250);
				linkedTo.flags |= 8;
				setAnimation(1, -1);
				success = 1;
			}
			if(success != 0)
				GameEngine.companionSpawned = true;
		}
		if(GameEngine.companionSpawned && linkedTo != null)
		{
			// A linked companion is moved to the vehicle's position every frame.
			linkedTo.setPosition(posX, posY, height);
		}
	}

	public final void handleEvent(GameObject source, int type, int tx, int ty, int damage)
	{
		// Type 0 is damage; it is ignored in states 20 to 22 and 51, and whenever cooldown is 0 or
		// more. Example: health 10 with damage 20 gives health 0 and state 20.
		if(type == 0)
		{
			if(state >= 20 && state <= 22 || state == 51)
				return;
			if(cooldown < 0)
			{
				health -= damage;
				if(health > 0)
					setState(5);
				else
				{
					health = 0;
					setState(20);
				}
				GameEngine.updateHealthHud(health < 0 ? 0 : health);
			}
		}
	}

	public final void handleAction(int event, int param)
	{
		if(event == 10)//0x0a
		{
			switch(param)
			{
			case 5: // '\005'
				// handleEvent applies damage only while cooldown is negative, so this value blocks
				// damage until it drops below 0.
				cooldown = 1500;
				return;

			case 20: // '\024'
				boostOn = false;
				return;

			case 22: // '\026'
				GameEngine.setMode((byte)18, id);
				break;

			case 52: // '4'
				// Plays animation 8 once; update restores 6 when it finishes.
				tail.setAnimation(8, 1);
				return;

			case 51: // '3'
				applyActionParams(moveMode);
				GameEngine.playSound(0, -1, 1, 100, 7);
				return;
			}//end switch

			return;
		}
		if(event == 3)
		{
			// Reloads animation data of type 19 and resets the three reach values to -1.
			animation = GameObject.typeData(19);
			raised = false;
			groundReach = -1;
			airReach = -1;
			climbReach = -1;
		} else
		if(event == 18)
			switch(state)
			{
			case 51: // '3'
				height = 0;
				break;
			}
	}

	public final void applyMotion()
	{
		// Dying states 20 to 22 skip all movement and terrain checks.
		if(state >= 20 && state <= 22) 
			return;
		if(GameEngine.leadVehicle != null)
			returnToBase();
		// Off-road, a nonzero speed moves the vehicle only when heading 0 or 180.
		if(speed != 0 && (!offRoad || angle == 180 || angle == 0))
		{
			int step = GameObject.toDelta(speed);
			posX = aheadX(step);
			posY = aheadY(step);
		}
		computeBounds();		
		int top = GameUtil.toPixel(bounds[1]);
		int right = GameUtil.toPixel(bounds[2]);
		// The tile just right of the box, at half its height, is tested for terrain 25, which
		// marks off-road.
		int midY = top + (GameUtil.toPixel(bounds[3]) - top >> 1);
		int probeX = right + 1;
		int terrainType = GameEngine.getTileAt(probeX, midY);
		if(terrainType == 25)
			offRoad = true;
		else
		{
			// Leaving off-road raises pendingReset for the next update.
			if(offRoad)
				pendingReset = true;
			offRoad = false;
		}
		// Once the countdown reaches 0 or below, sideMoving clears, and state 101 in update then
		// ends the side move.
		if((sideMoveTimer -= GameUtil.frameDelta) <= 0)
			sideMoving = false;
	}

		/**
		 * Moves the vehicle one step at scroll speed: the lead vehicle's speed, or 1536 without
		 * one. That speed is halved (or set to 768) once posX is more than 15360 past
		 * cameraBounds[0]. The heading is forced to 0 except in state 101, and to 90 with positive
		 * speed once finished. After resolve, speed and angle are restored, except in state 101,
		 * which keeps the changed values.
		 */
		public final void returnToBase()
	{
		int oldSpeed = speed;
		previousHeading = angle;
		if(GameEngine.leadVehicle == null)
			speed = 1536;
		else
			speed = GameEngine.leadVehicle.speed;
		if(posX > GameEngine.cameraBounds[0] + 15360)
			if(GameEngine.leadVehicle == null)
				speed = 768;
			else
				speed >>= 1;
		// inMovement is true only across this step and resolve.
		inMovement = true;
		if(state != 101)
			angle = 0;
		if(finished)
		{
			angle = 90;
			if(speed < 0)
				speed = -speed;
		}
		if(speed != 0)
		{
			int step = GameObject.toDelta(speed);
			posX = aheadX(step);
			posY = aheadY(step);
		}
		computeBounds();
		resolve();
		if(state == 101)
		{
			inMovement = false;
			return;
		}
		speed = oldSpeed;
		inMovement = false;
		// While falling with a horizontal previous heading, angle stays 0 instead of being
		// restored.
		if(state != 51 || previousHeading != 180 && previousHeading != 0)
			angle = previousHeading;
	}


	public final boolean moveWithCollision(GameObject other, int tile, int dx, int dy)
	{
		boolean moved = false;
		// tileType is refreshed from the tile under the anchor point.
		tileType = GameEngine.getTileAt(GameUtil.toPixel(anchorX), GameUtil.toPixel(anchorY));
		// Tiles 26 and 27 always start a 500 ms side move in state 101 and return false. Pressing
		// the tile's key (down on 26, up on 27) enters it without damage; otherwise 4 damage is
		// dealt first.
		if(tile == 26 || tile == 27)
		{
			// side-move tiles (26, 27)
			if(tile == 26 && GameUtil.isKeyDown(2) || tile == 27 && GameUtil.isKeyDown(1))
			{
				sideMoving = true;
				setState(101);
				setAnimation(tile == 26 ? 4 : 3, -1);
				angle = tile == 26 ? 25 : 335;
				speed = 1536;
			} else
			{
				handleEvent(null, 0, 0, 0, 4);
				setState(101);
				setAnimation(tile == 26 ? 4 : 3, -1);
				angle = tile == 26 ? 25 : 335;
				speed = 1536;
			}
			sideMoving = true;
			sideMoveTimer = 500;
			sideTile = tile;
			return false;
		}
		if(offRoad)
		{
			int oldSpeed = speed;
			int oldAngle = angle;
			if(GameEngine.leadVehicle == null)
				speed = 768;
			else
				speed = GameEngine.leadVehicle.speed >> 1;
			angle = 270;
			if(speed != 0)
			{
				int delta = GameObject.toDelta(speed);
				posX = aheadX(delta);
				posY = aheadY(delta);
			}
			computeBounds();
			speed = oldSpeed;
			angle = oldAngle;
			canMove = false;
			return false;
		}
		if(state != 51)
		{
			// After finishing, any collision outside the fall ends in state 20.
			if(finished)
			{
				setState(20);
				return true;
			}
			if(tile != 25)
			{
				posX += dx;
				posY += dy;
			}
		}
		computeBounds();
		canMove = true;
		if(state == 51)
		{
			if(angle == 90)
				moved = scanVertical(angle);
			else
			if(angle == 0)
				moved = scanHorizontal(angle);
			// While falling, dx and dy are applied again if canMove holds, except during
			// returnToBase when the previous heading was 90.
			if(canMove && !(inMovement && previousHeading == 90))
			{
				posX += dx;
				posY += dy;
			}
		} else
		{
			if(angle == 90)
				moved = scanStepUp(angle);
			else
			if(angle == 0)
			{
				moved = scanStepDown(angle);
				// Moving at angle 0 with no step down: if the box has left the camera area on its
				// facing side, the vehicle enters state 20; otherwise it takes 20 damage, except
				// in recovery or a side move.
				if(!moved && tile != 25)
					if((flags & 1) == 0 && bounds[0] < GameEngine.cameraBounds[0] || (flags & 1) != 0 && bounds[2] > GameEngine.cameraBounds[2])
						setState(20);
					else
					if(state != 5 && !sideMoving)
						handleEvent(null, 0, 0, 0, 20);
			}
		}
		return moved;
	}


	
	/**
	 * Lowers savedSpeed by a large step when braking or a small one otherwise, floored at 0. At 0
	 * the drift ends, animation 2 returns and it returns true; every caller ignores the result.
	 */
	private boolean drainMeter(boolean braking)
	{
		if(braking)
			savedSpeed -= GameObject.toDelta(512);
		else
			savedSpeed -= GameObject.toDelta(64);
		if(savedSpeed <= 0)
			savedSpeed = 0;
		speed = savedSpeed;
		if(savedSpeed <= 0)
		{
			driftDone = false;
			driftTime = 0;
			setAnimation(2, -1);
			return true;
		} 
		else
		{
			return false;
		}
	}
	
	public final boolean isValidTarget(GameObject unit)
	{
		// No unit ever counts as a target for this vehicle.
		return false;
	}

}
