/**
 * Steers a vehicle in eight directions over a road that scrolls vertically. update runs the idle,
 * moving and crash states and spawns nitro bursts; applyMotion moves X by heading, drifts Y by the
 * shared scrollSpeed and shifts X along road bends. handleEvent treats hits from type 49 as
 * slowdowns tracked by hitCount and hitTimer, and other hits as damage. All the static fields are
 * shared state, read by code outside this class.
 */
public final class PlayerVehicle extends Player
{

	/**
	 * Vertical drift per frame: -1024 normally, -2048 after a type 49 hit, and 0 after a crash,
	 * which applyMotion replaces with -1024.
	 */
	public static int scrollSpeed;
	
	private static int hitCount;
	
	private static int hitTimer;
	
	public static int score;
	
	/**
	 * Once true, later type 49 hits skip showActorInfo.
	 */
	private static boolean shieldUsed;
	
	public static boolean nitroOn;
	
	public static int burstCount;
	
	/**
	 * Aim point used by nitro bursts when there is no towTarget; applyMotion clamps sightY.
	 */
	public static int sightX;
	
	public static int sightY;
	
	public static Unit towTarget;
	
	
	public PlayerVehicle()
	{
	}
	
	public final void update()
	{
		preUpdate();
		// Hits accumulate until 2000 ms pass after the last one, then the count resets and scrollSpeed
		// returns to -1024.
		if(hitCount > 0 && ((hitTimer += GameUtil.frameDelta) > 2000))
		{
			hitCount = 0;
			hitTimer = 0;
			scrollSpeed = -1024;
		}
		switch(state)
		{
		default:
			break;

		case 0: // '\0'
			// height picks one of three idle animations: below 19200, above 51200, or in between.
			if(height < 19200)
				setAnimation(5, -1);
			else
			if(height > 51200)
				setAnimation(3, -1);
			else
				setAnimation(4, -1);
			speed = 0;
			// Any direction input starts moving; key 5 toggles nitro.
			if(applyInputDirection(0))
				setState(1);
			if(GameUtil.isKeyPressed(5))
			{
				nitroOn = !nitroOn;
			}
			break;
		case 1: // '\001'
			// The animation is chosen from the heading before this frame's input; a heading change
			// re-enters state 1.
			int startAngle = angle;
			if(applyInputDirection(0))
			{
				if(startAngle != angle)
					setState(1);
			} else
			{
				setState(0);
			}
			if(startAngle == 270)
				setAnimation(6, -1);
			else
			if(startAngle == 90)
				setAnimation(7, -1);
			else
			if(height < 19200)
				setAnimation(2, -1);
			else
			if(height > 51200)
				setAnimation(0, -1);
			else
				setAnimation(1, -1);
			// Facing bit 1 is set for headings below 90 or above 270.
			if(startAngle < 90 || startAngle > 270)
				flags |= 1;
			else
				flags &= -2;
			break;

		case 20: // '\024'
			// Example: from the pinned height of 23552, the descent of 768 per frame reaches 0 in
			// 31 frames, then spawns the explosion, stops scrolling and enters state 21.
			height -= 768;
			if(height <= 0)
			{
				GameEngine.playSound(0, 20, 1, 100, 7);
				GameObject.spawned = GameEngine.spawnActor(61, 8, posX, posY, height);
				GameObject.spawned.setAnimation(54, 1);
				GameObject.spawned.flags |= 0x800;
				scrollSpeed = 0;
				setState(21);
			}
			break;

		case 22: // '\026'
			if(GameEngine.playMode == 0)
				GameEngine.changeState(12);
			break;
		}
		updateInvulnerability();
		// Every fifth frame two actors spawn, 7680 to each side.
		if(nitroOn && GameUtil.frameCount % 5 == 0)
		{
			for(int i = 0; i < 2; i++)
			{
				GameObject.spawned = GameEngine.spawnActor(94, 8, posX + (i != 0 ? 7680 : -7680), posY, height);
				GameObject.spawned.setAnimation(42, -1);
				if(towTarget == null)
				{
					// Untargeted actors head for sightX and sightY; points keeps each actor's
					// screen start and aim pair.
					GameObject.spawned.screenX = screenX + (i != 0 ? 30 : -30);
					GameObject.spawned.screenY = screenY;
					GameObject.spawned.initMotion(scrollSpeed - 2048, posY - 76800, sightX, sightY, 0);
					GameObject.spawned.savedDrift = sightX;
					GameObject.spawned.savedThrottle = sightY;
					GameObject.spawned.points = new int[4];
					GameObject.spawned.points[0] = GameObject.spawned.screenX;
					GameObject.spawned.points[1] = GameObject.spawned.savedDrift;
					GameObject.spawned.points[2] = GameObject.spawned.screenY;
					GameObject.spawned.points[3] = GameObject.spawned.savedThrottle;
					GameObject.spawned.spawnMode = 2;
				} 
				else
				{
					GameObject.spawned.linkedTo = towTarget;
					// Targets whose params[11] is 4 or more pass verticalSpeed instead of speed.
					if(towTarget.params[11] >= 4)
						GameObject.spawned.homeOn(scrollSpeed - 2048, towTarget.posY, towTarget.posX, towTarget.height, towTarget.verticalSpeed);
					else
						GameObject.spawned.homeOn(scrollSpeed - 2048, towTarget.posY, towTarget.posX, towTarget.height, towTarget.speed);
					GameObject.spawned.spawnMode = 1;
				}
				// burstCount drops once per spawned actor and is floored at 0.
				burstCount--;
				if(burstCount < 0)
					burstCount = 0;
			}

		}
	}

	public final void handleEvent(GameObject source, int event, int tx, int ty, int damage)
	{
		if(event == 0)
		{
			// A type 49 hit deals no damage; it slows scrolling and restarts the 2000 ms hit
			// window.
			if(source != null && source.type == 49)
			{
				scrollSpeed = -2048;
				hitCount++;
				hitTimer = 0;
				if(shieldUsed)
					return;
				GameEngine.showActorInfo(id, 89, 0, false, 2);
				shieldUsed = true;
				return;
			}
			// Other damage counts only from sources that are not type 25, outside states 20 to 22,
			// and while cooldown is negative.
			if((source == null || source.type != 25) && (state > 22 || state < 20) && cooldown < 0)
			{
				GameEngine.playSound(0, 15, 1, 100, 7);
				GameEngine.startShake(3, 400);
				health -= damage;
				GameObject.spawned = GameEngine.spawnActor(61, 8, tx, posY, height);
				GameObject.spawned.setAnimation(54, 1);
				GameObject.spawned.flags |= 0x800;
				if(health > 0)
					setState(5);
				else
				{
					GameEngine.playSound(0, 20, 1, 100, 7);
					nitroOn = false;
					setState(20);
				}
				GameEngine.updateHealthHud(health < 0 ? 0 : health);
			}
		}
	}

	public final void handleAction(int event, int param)
	{
		if(event == 3)
		{
			// Type 47 loads animation data 18 and registers itself as the active target.
			switch(type)
			{
			case 47: // '/'
				animation = GameObject.typeData(18);
				GameEngine.setActiveTarget(this, true, 0);
				break;
			}//end switch
			return;
		}
		if(event == 10)
		{
			switch(param)
			{
			case 5: // '\005'
				cooldown = 1500;
				return;

			case 22: // '\026'
				GameEngine.setMode((byte)18, id);
				break;
			}//end switch
		}
	}

	/**
	 * Later checks override earlier ones, so diagonals win. Example: keys 3 and 1 together set
	 * 180, then 270, then 225. Returns true when moving at speed 2048.
	 */
	public final boolean applyInputDirection(int trigger)
	{
		speed = 0;
		if(GameUtil.isKeyDown(3) || GameUtil.isKeyDown(4) || GameUtil.isKeyDown(1) || GameUtil.isKeyDown(2) || GameUtil.isKeyDown(7) || GameUtil.isKeyDown(9) || GameUtil.isKeyDown(13) || GameUtil.isKeyDown(15))
		{
			speed = 2048;
			if(GameUtil.isKeyDown(3))
				angle = 180;
			if(GameUtil.isKeyDown(4))
				angle = 0;
			if(GameUtil.isKeyDown(1))
				angle = 270;
			if(GameUtil.isKeyDown(2))
				angle = 90;
			if(GameUtil.isKeyDown(7) || GameUtil.isKeyDown(3) && GameUtil.isKeyDown(1))
				angle = 225;
			if(GameUtil.isKeyDown(9) || GameUtil.isKeyDown(4) && GameUtil.isKeyDown(1))
				angle = 315;
			if(GameUtil.isKeyDown(13) || GameUtil.isKeyDown(3) && GameUtil.isKeyDown(2))
				angle = 135;
			if(GameUtil.isKeyDown(15) || GameUtil.isKeyDown(4) && GameUtil.isKeyDown(2))
				angle = 45;
		}
		return speed != 0;
	}

	public final void applyMotion()
	{
		if(speed != 0)
		{
			posX = aheadX(GameObject.toDelta(speed));
			// sightY is held in 80 to 155 while moving.
			if(sightY > 155)
				sightY = 155;
			else
			if(sightY < 80)
				sightY = 80;
		}
		// Outside states 20 to 22, height is pinned at 23552, so only state 20 descends.
		if(state > 22 || state < 20)
			height = 23552;
		// A zero scrollSpeed is replaced so the vertical drift below never stalls.
		if(scrollSpeed == 0)
			scrollSpeed = -1024;
		if(height > 0)
			posY += GameObject.toDelta(scrollSpeed);
		// Road bends shift X only while posY lies between minY and maxY.
		if(height > 0 && GameEngine.roadBend != 0 && posY <= GameUtil.toFixed(GameEngine.maxY) && posY >= GameUtil.toFixed(GameEngine.minY))
			posX += GameObject.toDelta(-GameEngine.roadBend << 9);
		// X is kept within 10240 to 92160.
		if(posX < 10240)
			posX = 10240;
		else
		if(posX > 92160)
			posX = 92160;
		computeBounds();
	}
}
