/*
 * Holds the game's shared static state and runs one frame of play. resetLevelTimers picks its work
 * by screenId, which setMode sets together with dialogState and animTick; that work covers fades,
 * a cursor menu, a confirm step, a timed slide and a camera-focus sequence. Afterwards it steps
 * the objects, culls them against portals, refreshes the player sprites, advances tracks and
 * finally moves the camera. createSprite registers every new object in actors, and cullSprites
 * activates or hides objects as portals change. updateCamera asks updateCameraTarget for a goal,
 * eases cameraX and cameraY toward it with a capped per-axis spring, adds shake and clamps the
 * result to minX..maxX and minY..maxY.
 */
import java.util.Vector;

public final class GameEngine extends GameUtil
{

	////////////////////
	// obj_manage_act //
	////////////////////

    /// Sprite array for game.
    public static Sprite[] spr;

    public static int[][] pieceTile;

    public static int selectedPage;

	/** Selection shown while fading in, or -1 if none. */
	public static int lastSelection = -1;
	
	/** Game pause status flag. */
	public static boolean paused = false;

    public static int difficulty = 0;

    private static int[] cacheA;

	/** Vertical offset added to close-up screen positions. */
	private static int actionCounter;

    private static int[] cacheB;

    /**
     * In the close-up layout this value is scaled by depth/79 and subtracted from the screen X.
     */
    private static int cameraYOffset;
	
	/**
	 * Multiplier for the close-up X shift between the scroll bounds: shift = pendingEvent * span *
	 * span >> 7.
	 */
	static int pendingEvent;
    
    /** Highest close-up scroll boundary. WARNING: May be -1 (unbounded). */
    private static int hiBound;
    
    /** Lowest close-up scroll boundary. WARNING: May be -1 (unbounded). */
    private static int bottomLimit;
	
    public static int currentLayer;
	
	/** Layer to switch to once the current one is done, or -1 if none. */
    private static int previousTrack;
    /**
     * Set only by setMode(17): the X is the target's pixel X, and the Y is cameraY plus three
     * quarters of GameUtil.pageReady.
     */
    private static int animDropX;
    private static int animDropY;
    /**
     * Mode 17 moves animOffset by animSpeed each frame, animTimer counts frames and winCount drops
     * by 2.
     */
    private static int animOffset;
    private static int animSpeed;
    private static int winCount;
    private static int animTimer;
	
	private static boolean busy;
	
	public static int activeItem;
    /**
     * During mode 13, a slot of 0 or more becomes the next choice, so one confirm leads straight
     * into another.
     */
    private static int armedSlot;
    public static int choice;
	
    /**
     * Argument for mode 13 when a choice is pending; 0 opens mode 13 with argument 2 and applies
     * the hover.
     */
    private static int bonusTimer;
	
	public static boolean exitRequested;
	
    private static GameObject checkpointEntity;
	
    /**
     * Read in triples per currentIndex2; a third entry of -1 leaves the layer 3 offset untouched.
     */
    private static int[] flags;
	
	/**
	 * Menu row in mode 11. It wraps within 0..cursorLimit-1.
	 */
	private static int cursor2;
	public static int currentIndex2;
	private static int[] itemAttributes;
	private static int charLimit;
	
    private static boolean doorOpen;
	
	private static int fadeAlpha;
	private static int pulseTimer;
	
	/**
	 * Second argument of setMode; what it means depends on screenId.
	 */
	private static int dialogState;
	private static int animTick;
	
	/** Active screen mode. 0 runs the normal game step. */
    public static int screenId;
	
	/**
	 * Set by setMode(24 or 25) with argument 0 and cleared by the other arguments. While set,
	 * later setMode calls keep animTick, and key 6 may advance queued tracks.
	 */
	private static boolean dirty;
	private static int pendingParam;
    /**
     * dialogState values that mode 25 compares against to choose its stage.
     */
    private static int battlePhase;
    private static int waitPhase;
    private static int resultPhase;
    /**
     * GameObjects that are stepped, refreshed and rendered each frame. cullSprites removes them,
     * and removes them from effects, once their flags fail the 0x10000 test.
     */
    public static Vector projectiles;
    public static Vector effects;
    /**
     * Each row is a rectangle tested by GameObject.containsPoint; slot 4 holds 0x10000 if the
     * portal was active on the last pass, otherwise 0.
     */
    private static int[][] portals;
    private static int portalCount;
    /**
     * Shake offsets. Each update flips their sign and lowers a positive one by 1 until both reach
     * 0.
     */
    private static int bounceX;
    private static int bounceY;
	
	/** Stores level's left X among other scrolls. */
	public static int minX;
    
    /** Stores level's right X among other scrolls. */
	public static int maxX;
	
	/** Stores level's top Y among other scrolls. */
	public static int minY;
    
    /** Stores level's bottom Y among other scrolls. */
	public static int maxY;
    
    /** Variable for whether the camera looks at the object right away. */
	public static boolean levelReady;
    
	public static int cameraX;
    public static int cameraY;
    /**
     * Goal of the camera's top-left corner, written by updateCameraTarget.
     */
    public static int targetX2;
    public static int targetY2;
    /**
     * Per-frame camera velocity. It is 0 on both axes only once the camera has settled, and
     * several stages wait for that.
     */
    private static int springX;
    private static int springY;
    /**
     * 1 freezes the camera; any other value follows the target, and 2 falls back to 0 once the
     * camera rests on mainActor.
     */
    public static int cameraMode;
    private static int maxStepX;
    private static int maxStepY;
	
	/**
	 * While this is non-null with a nonzero state, its advance() runs in place of
	 * updateCameraTarget.
	 */
	public static GameObject pendingSprite;
    
    /** Currently active sprite. */
	public static GameObject activeTarget;
	
	/** Previous active sprite. */
	private static GameObject pendingEntity;
	
	/**
	 * Receives the camera rectangle in fixed point: left, top, right at X+239 and bottom at Y+267.
	 */
	public static int[] collisionFlags;
	/**
	 * Counted down only while the camera is settled; on reaching 0 the camera goes back to
	 * mainActor.
	 */
	private static int returnDelay;
    
	public static GameObject carriedEntity;
	
	public static GameObject focusedTarget;
	/**
	 * Starts at 600. Mode 25 drains it by frameDelta, and updateCamera drains it by 30 per call
	 * once bossAwake is set.
	 */
	private static int lockTimer;
    /**
     * Set when the camera stops moving; only then does the focus hold start draining lockTimer.
     */
    private static boolean bossAwake;
	
	/**
	 * Both flags are cleared at the start of each frame, so they act for the frame in which they
	 * are set again; updateCameraTarget reads them.
	 */
	public static boolean showWarning;
	public static boolean boostOn;
	/**
	 * While zoomTimer is 0 or more, zoomLevel replaces both camera step caps.
	 */
	private static int zoomLevel;
	private static int zoomTimer;
    
	public static int touchX;
    public static int touchY;
    public static int touchTime;
    public static boolean touchActive;
    
	public static GameObject draggedSprite;

    /**
     * Nonzero while a shake runs; its sign flips on each update.
     */
    private static int shakeActive;
    private static int shakeTimer;

    public static int effectCount;
    public static int burstCount;
    public static int coinCount;
    private static boolean levelComplete;
    private static boolean wasHeld;
    public static int queuedCount;
	
    /**
     * Every object created in this level, indexed by creation order. actorCount is the next free
     * slot, and ids are idOffset plus the slot.
     */
    private static GameObject actors[];
    private static int actorCount;
    private static int idOffset;
    
    public static Player mainActor;
    public static PlayerSprite doorActor;
    public static PlayerVehicle camera;
    public static AiVehicle cameraActor;

	public static boolean showHint;
    /**
     * Created by setActiveTarget when hudVisible is 8. It is revealed and dropped on the first key
     * code from 1 to 16.
     */
    private static GameObject hintSprite;

	/**
	 * Close-up layout. Positions are projected by depth, shake no longer flips, and layers 0 to 2
	 * stop following the camera.
	 */
	public static boolean compactLayout;

	/** Number of selectable cursor rows. */
	private static int cursorLimit;
	/**
	 * cueTable is read at cursor2 * cursorStride + cursorColumn.
	 */
	private static int cursorColumn;
	private static int cursorStride;
	/** Cue ids per cursor entry, negative for none. */
	private static int[] cueTable;

	/** Per-frame update of the active screen mode, the objects and the camera. */
	private static void resetLevelTimers()
	{
		// These are cleared before anything runs so that only code running this frame can set them
		// again.
		showWarning = false;
		boostOn = false;
		GameObject.itemCount = false;
	
		// consumePress keeps one press of key 6 from advancing again on the next frame.
		if(queuedCount > 0 && GameUtil.isPressed(6) && dirty) {
			advance();
			GameUtil.consumePress(6);
		}
		
		// Modes that set stepObjects step the actors and return. Modes 11 and 13, and mode 6 while
		// its track is unfinished, return at once. Any other outcome falls through to the normal
		// frame below.
		if (screenId != 0) {
			boolean stepObjects = false;
			switch (screenId) {
				case 4:
					pulseTimer = 0;
					// Fade in by 30 a frame: from 0 it passes 285 on the tenth frame, at 300.
					if ((animTick += 30) > 285)
					{
                        // A nonzero argument hands over to the mode 5 fade out at full strength; a
                        // positive one also updates the actor with that key once.
                        if(dialogState != 0)
						{
							fadeAlpha = 254;
							setMode((byte)5, dialogState);
							animTick = 255;
							if(dialogState > 0)
							{
								findActorByKey(dialogState).update();
								stepObjects = true;
							}
							break;
						}
						setMode((byte)0, 0);
						break;
					}
					fadeAlpha = Math.min(animTick, 255);
					stepObjects = true;
					break;
					
				case 5:
					stepObjects = true;
					// While a selection is shown, the screen holds opaque until animTick passes
					// 271, which takes 17 frames from 255.
					if (lastSelection >= 0)
					{
						fadeAlpha = 255;
						if (++animTick > 271)
						{
                            lastSelection = -1;
							animTick = 255;
						}
						break;
					}
					// Fade out by 30 a frame: from 255 it reaches -15 on the ninth step and
					// returns to mode 0.
					if ((animTick -= 30) < 0)
					{
						stepObjects = false;
				        fadeAlpha = 0;
						setMode((byte)0, 0);
						break;
					}
					fadeAlpha = animTick;
					break;
					
				case 6:
					if (!dirty)
						dirty = true;
						
					if (animTick < 62)
						animTick += 6;
					// Waits for trackLevel to report non-zero for the current layer.
					if (trackLevel(currentLayer) != 0)
					{
						// A queued layer takes over at once; otherwise mode 24 runs unless input
						// is held or tracks are queued.
						if (previousTrack != -1)
						{
							currentLayer = previousTrack;
							previousTrack = -1;
							setMode((byte)0, 0);
						}
						else
						{
							if(wasHeld || queuedCount > 0)
								setMode((byte)0, 0);
							else
								setMode((byte)24, pendingParam);
							
							resetFocus();
						}
						levelComplete = false;
						stepObjects = true;
						break;
					}
					// Until the track is done, nothing else runs this frame, including the camera.
					return;
					
				case 11:
					// Move the cursor, or pick the entry under it.
					if (GameUtil.isPressed(1))
					{
						--cursor2;
					}
					else if (GameUtil.isPressed(2))
					{
						++cursor2;
					}
					else if (GameUtil.isPressed(5))
					{
						resetFocus();
						setMode((byte)0, 0);
						// A negative cue closes the menu without selecting anything.
						if(cueTable[cursor2 * cursorStride + cursorColumn] >= 0)
							selectCue(cueTable[cursor2 * cursorStride + cursorColumn]);
					}
					// Wrap the cursor around.
					if (cursor2 < 0)
						cursor2 = cursorLimit - 1;
					if (cursor2 >= cursorLimit)
						cursor2 = 0;
						
					return;
				
				case 13:
					// Confirmation is accepted only after 10 frames and only on key 5.
					if(++animTick > 10 && GameUtil.currentKey() == 5)
					{
						if(checkpointEntity != null)
							checkpointEntity.setVisible(false);
						
						// With argument 2, confirming the item that is already active clears it;
						// any other item becomes active.
						if(dialogState == 2)
						{
							if(activeItem == choice)
							{
								clearSelection();
								choice = -1;
								activeItem = -1;
							}
							else
								activeItem = choice;
						}
						choice = -1;
						
						if(armedSlot >= 0)
						{
							choice = armedSlot;
							armedSlot = -1;
							animTick = 0;
							applyHover();
						}
						else
							setMode((byte)0, -1);
							
						GameUtil.clearInput();
						// Input is cleared before the exit so the key press does not carry into
						// state 15.
						if(exitRequested)
						{
							prepareExit(1);
							changeStateHelper(15);
							return;
						}
					}
					return;
					
				case 17:
					++animTick;
					++animTimer;
                    animOffset += animSpeed;
                    winCount -= 2;
					// animOffset climbs 1 a frame to 15 and stops there. When animTimer reaches 60
					// the speed becomes -1, and at 0 the mode ends.
					if (animOffset >= 15)
					{
                        animSpeed = 0;
					}
					else if (animOffset <= 0)
					{
						setMode((byte)0, 0);
					}
					
					if (animTimer >= 60)
						animSpeed = -1;
					break;
					
				case 18:
					// setMode(18) starts animTick at 120; it falls by 5 a frame to -40 after 32
					// steps, and the next frame returns to mode 0.
					if (animTick > -40)
						animTick -= 5;
					else
					{
						setMode((byte)0, 0);
					}
					break;
					
				case 21:
					++animTick;
					animOffset += animSpeed;
                    winCount--;
					break;
			
				case 24:
					// Argument 0 grows animTick by 6 until it is at least 62. An argument equal to
					// pendingParam shrinks it to 0 or below. Either case, or any other argument,
					// then returns to mode 0.
					if (dialogState == 0 && animTick < 62)
					{
						animTick += 6;
						break;
					}
					if (dialogState == pendingParam && animTick > 0)
					{
						animTick -= 6;
						break;
					}
					setMode((byte)0, 0);
					break;
					
				case 25:
					// Approach stage: the counter grows, then once the spring is at rest the stage
					// moves to battlePhase.
					if (dialogState == 0)
					{
						if (animTick < 62)
							animTick += 6;
						else if (springX == 0 && springY == 0)
							dialogState = battlePhase;
						updateCamera();
					}
					else if (dialogState == battlePhase)
					{
						if (focusedTarget != null)
						{
							// States 101 and 102 become animations 103 and 104; the wait stage
							// then runs for 600 units of frameDelta.
							if (focusedTarget.state == 101)
								focusedTarget.setAnim(103);
							else if (focusedTarget.state == 102)
								focusedTarget.setAnim(104);
							refreshSprite(focusedTarget);
							if (focusedTarget.state == 102 || focusedTarget.state == 101)
							{
								dialogState = waitPhase;
								lockTimer = 600;
							}
						}
					}
					else if (dialogState == waitPhase)
					{
						if ((lockTimer -= GameUtil.frameDelta) <= 0)
						{
							// After the wait the camera turns back to activeTarget, and once it
							// settles mode 24 takes over.
							focusedTarget = activeTarget;
							dialogState = resultPhase;
						}
					}
					else if (dialogState == resultPhase)
					{
						updateCamera();
						if (springX == 0 && springY == 0)
						{
							focusedTarget = null;
							setMode((byte)24, pendingParam);
						}
					}
					stepObjects = true;
					break;
					
				default:
					break;
			}
			
			if (stepObjects)
			{
				for(int i = 0; i < actorCount; ++i)
				{
	                GameObject spr;
					// Steps actors with either flag bit set. In mode 25 only type 67 is stepped.
					if (((spr = actors[i]).stateFlags & 0x40010000) != 0 && (screenId != 25 || spr.typeId == 67))
						spr.step();
				}
				return;
			}
		}
		else if (choice >= 0 && queuedCount <= 0)
		{
			if (bonusTimer == 0)
			{
				setMode((byte)13, 2);
				applyHover();
			}
			else
				setMode((byte)13, bonusTimer);
		}
			
		// The currentKey() != -1 test is already implied by the range 1 to 16 that follows.
		if(hintSprite != null && GameUtil.currentKey() != -1 && GameUtil.currentKey() >= 1 && GameUtil.currentKey() <= 16)
		{
			// Show sprite when first seen
			hintSprite.setVisible(true);
			hintSprite = null;
		}
		
		for(int i = 0; i < projectiles.size(); ++i)
		{
			GameObject spr;
			(spr = (GameObject)projectiles.elementAt(i)).step();
			// processed is cleared after stepping, so the refresh pass below handles only entries
			// nothing marked again in between.
			spr.processed = false;
		}
        
        // Culling runs before the refresh passes so that removed projectiles are not refreshed.
        cullSprites();

		// Whichever player is the camera target is refreshed first.
		if(activeTarget == doorActor)
		{
			refreshPlayerSprite(doorActor);
			refreshPlayerSprite(mainActor);
		}
		else
		{
			refreshPlayerSprite(mainActor);
			refreshPlayerSprite(doorActor);
		}
		
		// The camera actor is refreshed only when its flags under the 0x40010000 mask equal
		// exactly 0x10000.
		if(cameraActor != null && (cameraActor.stateFlags & 0x40010000) == 0x10000)
		{
			if(cameraActor.attached != null)
				refreshSprite(cameraActor.attached);
			refreshSprite(cameraActor);
			
			if(!cameraActor.paused && !cameraActor.invulnerable)
				cameraActor.drawOrder = 0;
		}
		
		showHint = false;
		for(int i = 0; i < projectiles.size(); ++i)
		{
			GameObject spr;
			if (((spr = (GameObject)projectiles.elementAt(i)).stateFlags & 0x40010000) == 0x10000 && !spr.processed)
				refreshSprite(spr);
		}
        
        for(int i = 0; i < projectiles.size(); ++i)
        {
            GameObject spr;
            (spr = (GameObject)projectiles.elementAt(i)).render();
        }
        
		refreshLayers();
		
		// Tracks do not advance in HUD states 9 and 14, and queuedCount then keeps its last value.
		if(GameUtil.hudVisible != 9 && GameUtil.hudVisible != 14) {
			queuedCount = advanceTracks();
		}
		
		// The camera moves after every sprite is refreshed, so it follows this frame's positions.
		updateCamera();
        
        if(carriedEntity != null)
            carriedEntity.tickTimer();
        
        if(draggedSprite != null)
            draggedSprite.processPending();
	}

    /// This sets a new routine for the game to run in the timed console logic.
    public static void setMode(byte mode, int arg)
    {
        screenId = mode;
        dialogState = arg;
        // Mode 18 counts down from 120 in resetLevelTimers.
        if (mode == 18)
        {
            animTick = 120;
            return;
        }
        if(mode == 24 || mode == 25)
        {
            animTick = 0;
            // Argument 0 marks dirty and keeps the pending input. Any other argument clears input
            // and dirty.
            if(arg == 0)
            {
                dirty = true;
                return;
            }
            GameUtil.clearInput();
            dirty = false;
            return;
        }
        // Mode 6 resets charLimit but keeps animTick.
        if (mode == 6)
        {
            charLimit = 0;
            return;
        }
        else if(mode == 17)
        {
            // Starts the mode 17 slide at the target's pixel X with the counters at rest and speed
            // 1.
            animDropX = GameUtil.toPixels(((GameObject)activeTarget).posX);
            animDropY = (cameraY + ((GameUtil.pageReady >> 2) * 3));
            animOffset = 0;
            winCount = 0;
            animSpeed = 1;
            animTimer = 0;
            return;
        }
        // When dirty is set, animTick carries over into the new mode instead of restarting at 0.
        if (!dirty)
            animTick = 0;
    }
    
    /**
     * Leaves the dragged sprite as it is; any other sprite gets snapToAnchor, reset, clearState
     * and update, in that order.
     */
    private static void refreshSprite(GameObject spr)
    {
        if (draggedSprite == spr)
			return;
		
		spr.snapToAnchor();
		spr.reset();
		spr.clearState();
		spr.update();
    }
    
    /**
     * Acts only when the flags under 0x40010000 equal 0x10000. A grabbed object not yet processed
     * and an attached object of type 56 or 33 are refreshed before the player.
     */
    private static void refreshPlayerSprite(Player spr)
    {
        if (spr == null || (spr.stateFlags & 0x40010000) != 0x10000)
            return;
        
        if(spr.grabbed != null && !spr.grabbed.processed)
            refreshSprite(spr.grabbed);

        if(spr.attached != null && (spr.attached.typeId == 56 || spr.attached.typeId == 33))
            refreshSprite(spr.attached);
        
        refreshSprite(spr);
        
        if(!spr.paused && !spr.invulnerable)
            spr.drawOrder = 0;
    }
	
	/** Activates sprites inside newly entered portals, hides those in left ones, and drops finished projectiles. */
	static void cullSprites()
	{
			// Portal slot 4 remembers the last state, so the work below runs only on the frame a
			// portal turns on or off.
			GameObject spr;
		for (int i = 0; i < portalCount; ++i)
		{
            if(portalActive(portals[i]))
            {
                if (portals[i][4] == 0)
                {
                    portals[i][4] = 0x10000;
                    for(int itemSlot = 0; itemSlot < actorCount; ++itemSlot)
                    {
                        // On entering, actors with none of the 0x8030080 bits set that lie inside
                        // the rectangle are activated.
                        if (((spr = actors[itemSlot]).stateFlags & 0x8030080) == 0)
                        {
                            if (GameObject.containsPoint(spr.posX, spr.posY, portals[i]))
                                spr.activate();
                        }
                    }
                }
            }
            else
            {
                if (portals[i][4] != 0)
                {
                    portals[i][4] = 0;
                    for (int itemSlot = 0; itemSlot < projectiles.size(); ++itemSlot)
                    {
                        // On leaving, projectiles with none of the 0x8000080 bits set that lie
                        // inside are hidden.
                        if (((spr = (GameObject)projectiles.elementAt(itemSlot)).stateFlags & 0x8000080) != 0)
                            continue;

                        if (GameObject.containsPoint(spr.posX, spr.posY, portals[i]))
                            spr.setVisible(false);
                    }
                }
            }
		}
		
		for (int i = 0; i < projectiles.size(); ++i)
		{
			if (((spr = (GameObject)projectiles.elementAt(i)).stateFlags & 0x8030000) != 0x10000)
			{
                effects.removeElement(spr);
				// Stepping i back keeps the element that moves into this index from being skipped.
				projectiles.removeElementAt(i--);
			}
		}
	}
	
	/** Computes a sprite's screen position. */
	private static void positionSprite(GameObject obj)
	{
		int tempX;
		int tempY;
		
		if(compactLayout)
		{
			// Close-up view: scale position and size by depth.
			int bx = 0;
			int minBase = 0;
			int maxBase = 0;
			
			// Depth grows with the cube of the pixel distance below cameraY: a distance of 268
			// gives 268*268*268*75/268/268 = 20100 before toPixels.
			obj.depth = GameUtil.toPixels((GameUtil.toPixels(obj.posY) - cameraY) * ((GameUtil.toPixels(obj.posY) - cameraY)) * (GameUtil.toPixels(obj.posY) - cameraY) * 75 / 268 / 268);
			
			// Either bound at -1 turns the shift off. Below bottomLimit the full span is used, so
			// pendingEvent 2 with a span of 16 shifts by 2*256>>7 = 4.
			if (hiBound != -1 && bottomLimit != -1)
			{
				if (obj.depth < bottomLimit)
					bx = pendingEvent * (hiBound - bottomLimit) * (hiBound - bottomLimit) >> 7;
				else if (obj.depth < hiBound)
					bx = pendingEvent * (hiBound - obj.depth) * (hiBound - obj.depth) >> 7;
			}
			minBase = GameUtil.fromFixed(obj.depth) / 79 * 312 + GameUtil.fromFixed(20);
			minBase = GameUtil.toPixels((GameUtil.toPixels(obj.posX) - 200) * minBase/312 + 20);
			obj.widthScale = GameUtil.fromFixed(obj.depth) / 79 * 260 + GameUtil.fromFixed(40);
			obj.widthScale = GameUtil.toPixels(GameUtil.toPixels(obj.height) * obj.widthScale/300);
			// Screen X is the projected X plus 120, minus the depth-scaled cameraYOffset, plus the
			// bound shift.
			maxBase = minBase + 120 - GameUtil.toPixels(obj.depth * cameraYOffset/79) + bx;
			// Screen Y is the depth lifted by the scaled height, plus 189 and actionCounter.
			minBase = obj.depth - obj.widthScale + 189 + actionCounter;

			tempX = maxBase;
			tempY = minBase;

			obj.screenX = tempX;
			obj.screenY = tempY;
			return;
		}

		// The hint sprite sits on the active target.
		if(obj == hintSprite && ((Actor)obj).kind == 19)
		{
			tempX = ((Actor)activeTarget).screenX;
			tempY = ((Actor)activeTarget).screenY;
			obj.screenX = tempX;
			obj.screenY = tempY;
			// The hint shares the target's screen spot and takes a height one below the target's,
			// in the height field positionSprite later subtracts.
			hintSprite.height = activeTarget.height - 1;
			return;
		}
		
		// In the normal layout the screen spot is the world pixel position lifted by the height,
		// minus the camera.
		tempX = GameUtil.toPixels(obj.posX);
		tempY = (GameUtil.toPixels(obj.posY - obj.height));
		
		// Scroll to offset.
		tempX -= cameraX;
		tempY -= cameraY;
		
	    obj.screenX = tempX;
	    obj.screenY = tempY;
	}
	
	/** Sets the camera target; null returns to the previous one. */
	static void setActiveTarget(GameObject targetSpr, boolean immediate, int orientationType)
	{
		// null restores the previous target and falls back to mainActor if there is none.
		if (targetSpr == null)
		{
			activeTarget = pendingEntity;
			levelReady = immediate;
			// A backup value to prevent null sprites.
			if (activeTarget == null)
				activeTarget = mainActor;
			returnDelay = 0;
		}
		else if(targetSpr != activeTarget)
		{
			pendingEntity = activeTarget;
			activeTarget = targetSpr;
			levelReady = immediate;
			returnDelay = 0;
		}
		
		// In HUD state 8 one hint sprite is made at the target. Bit 8 is cleared from its flags,
		// and the target's cellIndex is set to the tile under it.
		if(GameUtil.hudVisible == 8 && !isFinalState() && hintSprite == null)
		{
			hintSprite = createSprite(26, 19, ((GameObject)activeTarget).posX, activeTarget.posY, activeTarget.height);
			hintSprite.setFrame(19, -1);
			((Actor)hintSprite).stateFlags &= ~8;
			activeTarget.cellIndex = getTileAt(GameUtil.toPixels(((GameObject)activeTarget).posX), GameUtil.toPixels(activeTarget.posY));
		}
	}
	
	public static void spawnBurst(int startX, int startY, int endX, int endY, int hp)
	{
        GameObject item;
        // Makes three objects at the end point, each with animation 124 and a random angle; each
        // one adds to burstCount.
        for(int amounts = 0; amounts < 3; ++amounts)
		{
			(item = createSprite(27, 20, endX, endY, hp)).setAnim(124);
            item.setFrame(0, -1);
			item.tint = 0;
			item.scale = 2560;
			item.focused = 256;
			item.angle = GameUtil.randomRange(0, 360);
			++burstCount;
		}
	}
	
	public static GameObject spawnEffect(int source, int x, int y, int value)
	{
		GameObject object = null;
		object = createSprite(16, 11, x, y, 0);
        // Picks frame 0 or frame 14 at random. Each call adds one to coinCount.
        object.setFrame(GameUtil.randomRange(0, 2) == 0 ? 0 : 14, -1);
		object.params[10] = 0;
		object.setAnim(1);
		++coinCount;
		return object;
	}
	
	public static GameObject spawnSprite(int kind3, int animation, int x, int y)
	{
		return createSprite(kind3, animation, x, y, 0);
	}
	
	/** Spawn sprite. */
	public static GameObject createSprite(int kind, int spriteID, int x, int y, int z)
	{
		GameObject spr;
		
		// Kinds 13, 32 and 43 get a Unit. Kind 16 also gets 12 params with the last set to -1,
		// which must exist before initialize runs.
		switch (kind)
		{
			case 13:
			case 32:
			case 43:
				spr = new Unit();
				break;
			case 16:
				(spr = new Unit()).params = new short[12];
				spr.params[11] = -1;
				break;
				
			default:
				spr = new GameObject();
				break;
		}
        // The object is registered before its init calls, so its id and slot are already valid
        // while they run.
        spr.id = idOffset + actorCount;
		actors[actorCount++] = spr;
		spr.typeId = kind;
        if (spriteID != -1)
			((Actor) spr).sprite = GameEngine.spr[spriteID];
		
		((Actor)spr).stateFlags |= 0x80000080;
		
		spr.posX = x;
		spr.posY = y;
		spr.height = z;
		spr.startX = x;
		spr.startY = y;
		spr.startZ = z;
		spr.initialize();
		spr.init();
        spr.activate();
		spr.setAnim(0);
		
		return spr;
	}
	
	/** Releases the dragged sprite and resets the touch state. */
	public static void clearDrag()
	{
		if (draggedSprite != null)
		{
			// Animation -2 is applied to the released sprite before the reference is dropped.
			draggedSprite.setAnim(-2);
			draggedSprite = null;
		}
		touchX = 0;
		touchY = 0;
		touchTime = 0;
		touchActive = false;
	}
	
	public static void startZoom(int x2, int y2)
	{
		// While zoomTimer counts down from 1500 in frameDelta units, the camera moves at most 1
		// pixel per axis per update.
		zoomLevel = 1;
		zoomTimer = 1500;
	}
	
	/** Focuses the camera on a sprite for a while, unless paused. */
	static void focusSprite(GameObject targetSpr, int keepFocus)
	{
		if(paused)
			return;

		focusedTarget = targetSpr;
		lockTimer = 600;
		bossAwake = false;
		// Mode 25 with argument 0 starts the focus sequence with the hold counter at 600.
		setMode((byte)25, 0);
	}
	
	/** Clear current camera focus sprite. */
	private static void clearFocus()
	{
		focusedTarget = null;
		lockTimer = 0;
        bossAwake = false;
	}
	
	static void updateCamera()
	{
        if (paused)
			return;

        switch(cameraMode)
        {
            default:
                // Default step caps: 11, or 26 in mode 25. updateCameraTarget may replace them.
                if (screenId != 25)
                {
                    maxStepX = 11;
                    maxStepY = 11;
                }
                else
                {
                    maxStepX = 26;
                    maxStepY= 26;
                }
                
                if(pendingSprite == null || pendingSprite.state == 0)
                    updateCameraTarget();
                else
                    pendingSprite.advance();
                
                if (levelReady)
                {
                    // Jump straight to the target.
                    cameraX = targetX2;
                    cameraY = targetY2;
                    levelReady = false;
                    springX = 0;
                    springY = 0;
                }
                else
                {
                    if (activeTarget == mainActor && cameraMode == 2 && cameraX == targetX2 && cameraY == targetY2)
                    {
                        cameraMode = 0;
                    }
                    
                    int desiredX = targetX2 - cameraX;
                    int desiredY = targetY2 - cameraY;
                    
                    // Within twice the cap, the cap drops to half the distance so the camera eases
                    // in. With a cap of 11, a distance of 10 is covered in steps of 3, 3, 2, 1 and
                    // 1, after which the spring clamps to 0.
                    if (Math.abs(desiredX) <= (maxStepX << 1))
                    {
                        if (Math.abs(desiredX) > 1)
                            maxStepX = Math.abs(desiredX) / 2;
                        else
                            maxStepX = Math.abs(desiredX);
                    }
                    
                    // The spring gains 3 a frame toward the target, so speed builds up before the
                    // cap limits it.
                    springX += (desiredX > 0 ? 3 : -3);
                    
                    springX = clamp(springX, -maxStepX, maxStepX);
                    
                    if (Math.abs(desiredY) <= (maxStepY << 1))
                    {
                        if (Math.abs(desiredY) > 1)
                            maxStepY = Math.abs(desiredY) / 2;
                        else
                            maxStepY = Math.abs(desiredY);
                    }
                    
                    springY += (desiredY > 0 ? 3 : -3);
                    
                    springY = clamp(springY, -maxStepY, maxStepY);
                    
                    cameraX += springX;
                    cameraY += springY;
                }
            
                // Once settled, the focus hold lasts 600/30 = 20 calls, then focus clears.
                if (focusedTarget != null && bossAwake && lockTimer > 0)
                {
                    if((lockTimer -= 30) <= 0)
                        clearFocus();
                }
                else if (springX == 0 && springY == 0)
                    bossAwake = true;
                
                // The return to mainActor counts down only while the camera is settled and the
                // target has no focus.
                if (returnDelay > 0 && springX == 0 && springY == 0)
                {
                    if (!(activeTarget instanceof GameObject) || ((GameObject)activeTarget).focused == 0)
                    {
                        if(--returnDelay == 0)
                            setActiveTarget(mainActor, true, 0);
                    }
                }
                break;
            
            // Camera is at current focus point without moving.
            case 1:
                break;
        }
        
        if (shakeActive != 0 && !compactLayout)
        {
            // Flipping and shrinking gives offsets of -3, 2, -2, 1, -1 and then 0 for a start of
            // 3; the shake stops when both reach 0.
            shakeActive = -shakeActive;
            bounceY = -bounceY;
            bounceX = -bounceX;
            
            if (bounceY > 0)
                --bounceY;
            if (bounceX > 0)
                --bounceX;
            
            if (bounceY == 0 && bounceX == 0)
                shakeActive = 0;
        }
        shakeTimer -= GameUtil.frameDelta;
        
        cameraX += bounceX;
        cameraY += bounceY;
        
        // Keep the camera within the stage.
        cameraX = clamp(cameraX, minX, maxX);
        cameraY = clamp(cameraY, minY, maxY);
        
		collisionFlags[0] = GameUtil.fromFixed(cameraX);
		collisionFlags[1] = GameUtil.fromFixed(cameraY);
		collisionFlags[2] = GameUtil.fromFixed(cameraX + 239);
		collisionFlags[3] = GameUtil.fromFixed(cameraY + 267);
		
		// Layer 3 gets a fixed vertical offset: 112 minus actionCounter in close-up, 60 for
		// indices 4 and 5, otherwise 0.
		if (flags[currentIndex2 * 3 + 2] != -1)
		{
			if (compactLayout)
				Actor.setLayerOffset(3, 0, 112 - actionCounter);
			else if (currentIndex2 == 4 || currentIndex2 == 5)
				Actor.setLayerOffset(3, 0, 60);
			else
				Actor.setLayerOffset(3, 0, 0);
		}
			
		// In close-up, layers 0 to 2 keep their last offsets.
		if (!compactLayout)
		{
			Actor.setLayerOffset(1, cameraX, cameraY);
			Actor.setLayerOffset(2, cameraX, cameraY);
			Actor.setLayerOffset(0, cameraX, cameraY);
		}
		
		zoomTimer -= GameUtil.frameDelta;
	}
	
	
	static void updateCameraTarget()
	{
        if (focusedTarget != null)
		{
			targetX2 = GameUtil.toPixels(((GameObject)focusedTarget).posX);
			// Base this on center of sprite.
			targetY2 = GameUtil.toPixels(focusedTarget.posY - focusedTarget.height) + 10;
		}
		else if (activeTarget == mainActor)
		{
            // Following mainActor draws new random step caps on every call.
            maxStepX = ((GameUtil.toPixels(GameObject.randomValue(1792)) << 1));
            maxStepY = ((GameUtil.toPixels(GameObject.randomValue(1792)) << 1));
            targetX2 = GameUtil.toPixels(mainActor.cellX(GameUtil.fromFixed(20)));
            targetY2 = GameUtil.toPixels(mainActor.cellY(GameUtil.fromFixed(20))) + 10 - (GameUtil.toPixels(mainActor.height));
			// A warning raises the view by 40, and a boost shifts it 20 toward angles 0, 90, 180
			// and 270.
			if (showWarning)
				targetY2 -= 40;
			if (boostOn)
			{
				if(((GameObject)mainActor).angle == 180)
					targetX2 -= 20;
				else if(((GameObject)mainActor).angle == 0)
					targetX2 -= -20;
				if(((GameObject)mainActor).angle == 270)
					targetY2 -= 20;
				else if(((GameObject)mainActor).angle == 90)
					targetY2 -= -20;
			}
		}
		else if (activeTarget == doorActor)
		{
            // States 101 and 102 use cellX(0) with a cap of 11. Otherwise facing 0 or 180 uses 40
            // and other angles use 20, both with a cap of 22.
            if(activeTarget.state == 101 || activeTarget.state == 102)
            {
                targetX2 = GameUtil.toPixels(activeTarget.cellX(0));
                targetY2 = GameUtil.toPixels(activeTarget.cellY(0)) + 10 - (GameUtil.toPixels(activeTarget.height));
                maxStepX = 11;
                maxStepY = 11;
            }
            else if(((GameObject)doorActor).angle == 180 || ((GameObject)doorActor).angle == 0)
            {
                targetX2 = GameUtil.toPixels(activeTarget.cellX(GameUtil.fromFixed(40)));
                targetY2 = GameUtil.toPixels(activeTarget.cellY(GameUtil.fromFixed(40))) + 10 - (GameUtil.toPixels(activeTarget.height));
                maxStepX = 22;
                maxStepY = 22;
            }
            else
            {
                targetX2 = GameUtil.toPixels(activeTarget.cellX(GameUtil.fromFixed(20)));
                targetY2 = GameUtil.toPixels(activeTarget.cellY(GameUtil.fromFixed(20))) + 10 - (GameUtil.toPixels(activeTarget.height));
                maxStepX = 22;
                maxStepY = 22;
            }
		}
		else if(activeTarget == camera)
		{
			targetX2 = GameUtil.toPixels(((GameObject)activeTarget).posX);
			// The view sits 120 pixels above this target's position.
			targetY2 = GameUtil.toPixels(activeTarget.posY) - 120;
			maxStepX = 22;
			maxStepY = 22;
		}
		else
		{
			targetX2 = GameUtil.toPixels(((GameObject)activeTarget).posX);
			// Base this on center of sprite.
			targetY2 = GameUtil.toPixels(activeTarget.posY - activeTarget.height) + 10;
            maxStepX = 22;
            maxStepY = 22;
		}
		
		// While the zoom timer runs, the zoom level sets the step.
		if (zoomTimer >= 0)
		{
			maxStepX = zoomLevel;
			maxStepY = zoomLevel;
		}
		
		// Subtracting half of the 240 by 268 view that collisionFlags spans puts the goal point at
		// the center of the screen.
		targetX2 = targetX2 - 120;
		targetY2 = targetY2 - 134;
		
		// The goal is clamped as well, so the spring never chases a point the camera cannot reach.
		targetX2 = clamp(targetX2, minX, maxX);
		targetY2 = clamp(targetY2, minY, maxY);
	}
}
