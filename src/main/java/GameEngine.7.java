/*
 * Holds shared static game state, draws the in-game HUD and the end-of-stage score tally, and runs
 * layer scripts that switch keyed actors on and off. drawHud chooses frames from whichever actor
 * is activeTarget, draws a two-palette health gauge, then either a nitro bar or a boss bar, a rank
 * counter and a one-frame gauge. drawScoreScreen is called once per frame and steps sceneState
 * from 0 to 5; it counts each result up in hitCooldown, shows the bonus from rewardFor and adds it
 * to spawnIndex. While it runs, updateEvents and updateSounds animate rising objects that burst
 * into debris. activateSlot starts a layer with beginLayerScript and finishLayerScript undoes it,
 * and both record the layer's progress in entitySpawnData and entityStates.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends GameUtil {
	public static Sprite[] objectSlots;
	private static short[] pieceShapeShorts;
	private static byte[][][] mapLayers;
	private static int[] cacheA;
	private static int[] cacheB;
	public static int activeId;
	private static int targetX;
	private static int targetY;
	private static boolean busy;
	public static Sprite[] fonts;
	public static int currentIndex2;
	private static int entryIndex;
	public static int chapterNumber;
	private static int[] itemAttributes;
	private static int cursor;
	private static int confirmIndex;
	private static int bgColor;
	public static int screenId;
	private static boolean dirty;
	private static int pendingParam;
	public static Vector projectiles;
	private static int bounceX;
	private static int bounceY;
	public static int timeScale;
	public static GameObject activeTarget;
	public static int[] collisionFlags;
	private static int shakeActive;
	private static int shakeTimer;
	private static short[][] cueTable;
	public static int checkpointIndex;
	public static int rank;
	private static int[] colorPalette;
	public static int effectCount;
	public static int burstCount;
	public static int hudX;
	public static int coinCount;
	private static int saveCount;
	private static int spawnIndex;
	private static int sceneState;
	private static int respawnTimer;
	private static long startTime;
	private static int hitCooldown;
	private static int comboCount;
	private static boolean playerInvulnerable;
	private static Vector pendingEvents;
	private static int eventCount;
	private static Vector soundQueue;
	private static int soundIndex;
	private static boolean wasHeld;
	private static byte[][][] levelMap;
	private static short[] trackStarts;
	private static short[] entitySpawnData;
	private static byte[] entityStates;
	private static int frameAdvances;
	public static int queuedCount;
	public static Player mainActor;
	public static Unit bossActor;
	public static PlayerSprite doorActor;
	public static PlayerVehicle camera;
	public static AiVehicle cameraActor;
	public static boolean showHint;
	public static boolean compactLayout;
	static int keyState;
	/**
	 * A shake starts only when none is active and the previous timer has run out, so calls made
	 * during a shake are ignored. Both bounce axes get the same amplitude.
	 */
	static void startShake(int bounce, int timer) {
		if(shakeActive==0 && shakeTimer<=0) {
			shakeActive = 1;
			bounceY = (bounceX = bounce);
			shakeTimer = timer;
		}
	}
	/**
	 * Tests a four-int box against the rectangle held in collisionFlags. In compact layout the
	 * first and third bounds of that rectangle are pushed out by GameUtil.scale(120) in opposite
	 * directions, which widens the test area.
	 */
	public static boolean intersectsView(int[] box) {
		if(compactLayout) return GameUtil.intersects(box[0], box[1], box[2], box[3], collisionFlags[0]-GameUtil.scale(120), collisionFlags[1], collisionFlags[2]+GameUtil.scale(120), collisionFlags[3]);
		return GameUtil.intersects(box[0], box[1], box[2], box[3], collisionFlags[0], collisionFlags[1], collisionFlags[2], collisionFlags[3]);
	}
	public static short getCueEntry(int row, int col) {
		return cueTable[row][col];
	}
	public static void setCueEntry(int row, int index, int value) {
		cueTable[row][3] = (short)value;
	}
	/**
	 * When activeId is 2 or 8 only the gauge, icon and hint block is skipped; the nitro or boss
	 * bar, the rank counter and the busy gauge are still drawn.
	 */
	private static void drawHud() {
		if(activeId==2||activeId==8) {
		} else {
			int weaponFrame = 0;
			int bodyFrame = 0;
			int iconFrame = -1;
			// Frames depend on which actor is activeTarget. Only mainActor gets a weapon icon, and
			// only for weapons 0 to 2; any other weapon leaves iconFrame at -1, so no icon is
			// drawn.
			if(activeTarget==mainActor) {
				weaponFrame = 3;
				bodyFrame = 0;
				switch(Player.currentWeapon) {
				case 0:
					iconFrame = 0;
					break;
				case 1:
					iconFrame = 18;
					break;
				case 2:
					iconFrame = 23;
					break;
				}
			} else if(activeTarget==doorActor) {
				weaponFrame = 11;
				bodyFrame = 2;
			} else if(activeTarget==cameraActor) {
				weaponFrame = 3;
				bodyFrame = 0;
			} else if(activeTarget==camera) {
				weaponFrame = 15;
				bodyFrame = 3;
			}
			// activeTarget must be a Player with a nonzero maxHealth. For example, a 40-pixel
			// frame with health 25 of 100 gives a fill of 10 pixels.
			int maxHp = ((Player) activeTarget).maxHealth;
			int hp = ((Player) activeTarget).health;
			int fullHeight = objectSlots[1].getFrameHeight(bodyFrame);
			int fillHeight = fullHeight*hp/maxHp;
			// The current clip is saved here so it can be restored after the two clipped gauge
			// draws below.
			int clipX = GameUtil.canvas.getClipX();
			int clipY = GameUtil.canvas.getClipY();
			int clipWidth = GameUtil.canvas.getClipWidth();
			int clipHeight = GameUtil.canvas.getClipHeight();
			// While the cooldown runs, the frame alternates with the next one, two frames on and
			// two frames off, because of frameCount%4<2.
			if(((Unit)activeTarget).cooldown>0 && GameUtil.frameCount%4<2) ++weaponFrame;
			objectSlots[42].draw(GameUtil.canvas, weaponFrame, 0, 0, 0);
			// The gauge is not drawn when empty, and at health 30 or less it is hidden on half of
			// each four-frame cycle so it blinks.
			if(fillHeight==0l) {
			} else if(((Unit)activeTarget).health<=30 && GameUtil.frameCount%4<2) {
			} else {
				// health gauge: empty part in one palette, filled part in another
				objectSlots[1].setPalette(2);
				// The top band, of height fullHeight-fillHeight, is drawn in palette 2 as the
				// empty part, and the band below it in palette 1. With fullHeight 40 and fill 10,
				// the first clip covers rows 0 to 29 and the second starts at row 31.
				GameUtil.setClip(clipX, 0, clipWidth, fullHeight-fillHeight);
				objectSlots[1].draw(GameUtil.canvas, bodyFrame, 0, 0, 0);
				objectSlots[1].setPalette(1);
				GameUtil.setClip(clipX, fullHeight-fillHeight+1, clipWidth, fillHeight);
				GameObject child;
				// The filled part blinks only when the linked actor has typeId 26 and is in state
				// 27; in every other case it is drawn steadily.
				if(activeTarget.linkedActor==null) objectSlots[1].draw(GameUtil.canvas, bodyFrame, 0, 0, 0);
				else if(activeTarget.linkedActor.typeId!=26) objectSlots[1].draw(GameUtil.canvas, bodyFrame, 0, 0, 0);
				else if(((Actor)(child=activeTarget.linkedActor)).state!=27) objectSlots[1].draw(GameUtil.canvas, bodyFrame, 0, 0, 0);
				else if(GameUtil.frameCount%4<2) objectSlots[1].draw(GameUtil.canvas, bodyFrame, 0, 0, 0);
				GameUtil.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			if(iconFrame==-1) {
			} else {
				objectSlots[42].draw(GameUtil.canvas, iconFrame, 0, 0, 0);
			}
			// The hint uses the same blink rule as the gauge and is hidden while doorActor is in
			// doorState 101 or 102. Its x position comes from the offset of the chosen weapon
			// frame.
			if(!showHint) {
			} else if(activeTarget==doorActor && (doorActor.doorState==101||doorActor.doorState==102)) {
			} else {
				GameObject child;
				if(activeTarget.linkedActor==null) {
					objectSlots[19].draw(GameUtil.canvas, 117, objectSlots[42].getFrameOffset(weaponFrame), 5, 0);
					objectSlots[19].draw(GameUtil.canvas, activeTarget==mainActor?119:118, objectSlots[42].getFrameOffset(weaponFrame), 5, 0);
				} else if(activeTarget.linkedActor.typeId!=26) {
					objectSlots[19].draw(GameUtil.canvas, 117, objectSlots[42].getFrameOffset(weaponFrame), 5, 0);
					objectSlots[19].draw(GameUtil.canvas, activeTarget==mainActor?119:118, objectSlots[42].getFrameOffset(weaponFrame), 5, 0);
				} else if(((Actor)(child=activeTarget.linkedActor)).state!=27) {
					objectSlots[19].draw(GameUtil.canvas, 117, objectSlots[42].getFrameOffset(weaponFrame), 5, 0);
					objectSlots[19].draw(GameUtil.canvas, activeTarget==mainActor?119:118, objectSlots[42].getFrameOffset(weaponFrame), 5, 0);
				} else if(GameUtil.frameCount%4<2) {
					objectSlots[19].draw(GameUtil.canvas, 117, objectSlots[42].getFrameOffset(weaponFrame), 5, 0);
					objectSlots[19].draw(GameUtil.canvas, activeTarget==mainActor?119:118, objectSlots[42].getFrameOffset(weaponFrame), 5, 0);
				}
			}
		}
		// With cameraActor present and weapon 3, the nitro panel is drawn. Otherwise a boss bar is
		// drawn, but only while bossActor is alive.
		if(cameraActor!=null && Player.currentWeapon==3) {
			objectSlots[42].draw(GameUtil.canvas, 17, 130, 2, 0);
			fonts[1].setPalette(0);
			// String 79 is shown once nitro reaches 100, and string 78 below that.
			if(cameraActor.nitroLevel>=100) fonts[1].drawText(GameUtil.canvas, getLocalizedString(1, 79), 135, 58, 36, true);
			else fonts[1].drawText(GameUtil.canvas, getLocalizedString(1, 78), 135, 58, 36, true);
			// The bar is drawn whenever nitro is below 100. At full, it is drawn only while
			// boostTotal is under 8000, flickering on 5 of every 10 frames.
			if(cameraActor.nitroLevel<100||(cameraActor.boostTotal<8000&&GameUtil.frameCount%10<5)) {
				// bar colour shifts between red and green with the level
				if(cameraActor.nitroLevel<50) {
					// Below 50, red rises with green held at full: level 25 gives red 127, so the
					// colour is 0x7fff00. Above 50, green falls with red at full: level 75 gives
					// 0xff7f00. The bar width equals the level, so it fills the 100-pixel outline.
					int barColor = 255*cameraActor.nitroLevel/50 << 16 | 0xff00;
					GameUtil.canvas.setColor(barColor);
				} else {
					int barColor = 255*(100-cameraActor.nitroLevel)/50 << 8 | 0xff0000;
					GameUtil.canvas.setColor(barColor);
				}
				GameUtil.fillRect(130, 30, cameraActor.nitroLevel, 10);
				GameUtil.canvas.setColor(0xffffff);
				// The clip is reset to the full 240x268 area so the outline is not cut by an
				// earlier clip.
				GameUtil.setClip(0, 0, 240, 268);
				GameUtil.canvas.drawRect(130, 30, 100, 10);
				// Once boostTotal reaches 8000, a red fill covers the bar on even frames.
				if(cameraActor.boostTotal>=8000&&GameUtil.frameCount%2==0) {
					GameUtil.canvas.setColor(0xff0000);
					GameUtil.fillRect(131, 31, cameraActor.nitroLevel, 9);
				}
			}
		} else if(bossActor==null||bossActor.health<=0) {
		} else {
			objectSlots[42].draw(GameUtil.canvas, 24, 56, 20, 0);
			GameUtil.canvas.setColor(0xffbf00);
			GameUtil.canvas.drawRect(56, 28, 181, 7);
			if(bossActor.health>0) {
				// One horizontal line is drawn per colorPalette entry, starting at row 29, with
				// length health*181/maxHealth. Health 50 of 200 gives 45 pixels.
				for(int i=0; i<colorPalette.length; ++i) {
					int color = colorPalette[i];
					GameUtil.canvas.setColor(color);
					GameUtil.drawLine(56, (i+29), 56+(bossActor.health*181/bossActor.maxHealth), (i+29));
				}
			}
		}
		if(compactLayout) {
		} else if(rank>0) {
			// rank counts down by frameDelta each frame, so the counter shows for a limited time.
			// It sits at y 20 when checkpointIndex is negative and at y 40 otherwise.
			rank -= GameUtil.frameDelta;
			objectSlots[20].draw(GameUtil.canvas, 0, 0, 200, checkpointIndex<0?20:40, 0);
			fonts[0].drawNumber(GameUtil.canvas, effectCount, 3, 220, checkpointIndex<0?21:41, 3);
		}
		Graphics gfx = GameUtil.canvas;
		if(busy) {
			// The fill height is 29*targetY/targetX, so targetX must be nonzero. The fill is
			// bottom-aligned in the 30-pixel frame at y 80, and busy is cleared so the gauge shows
			// only on frames where it was set again.
			int barHeight = 29*targetY/targetX;
			gfx.setColor(0);
			gfx.drawRect(5, 80, 6, 30);
			gfx.setColor(0xff0000);
			GameUtil.fillRect(6, (80-barHeight+30), 5, barHeight);
			busy = false;
		}
	}
	/**
	 * The colours run opposite to the nitro bar. Below 50, green rises with red at full: percent
	 * 25 gives 0xff7f00. From 50 up, red falls with green at full: percent 75 gives 0x7fff00.
	 */
	public static final void tintProgress(int percent) {
		int index=0;
		int color;
		if(percent<50) {
			color = 255*percent/50 << 8 | 0xff0000;
		} else {
			color = 255*(100-percent)/50 << 16 | 0xff00;
		}
		tintFrames(1, 1, color);
		objectSlots[1].setState(1, 0, -1, -1);
	}
	/**
	 * Codes 1 and 3 grade a percentage into bands: exactly 100 gives 1000, 90 to 99 gives 600, 60
	 * to 89 gives 300, 30 to 59 gives 100, and anything lower gives 0. For example, 45 of 50 is
	 * 90% and earns 600. burstCount and coinCount must be nonzero.
	 */
	private static int rewardFor(int code) {
		switch(code) {
		case 0:
			return effectCount*10;
		case 1: {
			int percent;
			if((percent=effectCount*100/burstCount)==100) return 1000;
			else if(percent>=90&&percent<100) return 600;
			else if(percent>=60&&percent<90) return 300;
			else if(percent>=30&&percent<60) return 100;
			return 0;
		}
		case 2:
			return 100*hudX;
		case 3: {
			int percent;
			if((percent=hudX*100/coinCount)==100) return 1000;
			else if(percent>=90&&percent<100) return 600;
			else if(percent>=60&&percent<90) return 300;
			else if(percent>=30&&percent<60) return 100;
			return 0;
		}
		// Fewer saves earn more: 0 saves give 1000, 1 gives 800, 2 gives 500, 3 gives 100, and 4
		// or more give 0.
		case 4:
			if(saveCount>3) return 0;
			else if(saveCount>2) return 100;
			else if(saveCount>1) return 500;
			else if(saveCount>0) return 800;
			return 1000;
		default:
			return 0;
		}
	}
	/**
	 * Inserts a single comma before the last three digits, so 12345 becomes "12,345". Only one
	 * comma is ever added, so 1234567 becomes "1234,567".
	 */
	private static String formatNumber(int value) {
		if(value<1000) return "" + value;
		String valueString = String.valueOf(value);
		return (value/1000) + "," + valueString.substring(valueString.length()-3);
	}
	private static void drawScoreScreen() {
		GameUtil.canvas.setColor(0);
		GameUtil.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		fonts[0].drawText(GameUtil.canvas, getLocalizedString(1, 49), 120, 30, 33);
		drawPanel(0, 40, 240, 160, bgColor, 255);
		drawScript(6);
		// each result line counts up, then its reward is shown and added
		if(sceneState==0) {
			if(hitCooldown<effectCount) {
				if((hitCooldown+=4)>effectCount) hitCooldown = effectCount;
				if(GameUtil.pollKey()!=-1) hitCooldown = effectCount;
			} else if(!playerInvulnerable) {
				playerInvulnerable = true;
				startTime = GameUtil.currentTime;
			}
			// In compact layout the first two lines show "N/A" instead of counts.
			fonts[0].drawText(GameUtil.canvas, compactLayout?"N/A":(formatNumber(hitCooldown)+"/"+formatNumber(burstCount)), 210, 50, 24);
		} else if(sceneState>0) fonts[0].drawText(GameUtil.canvas, compactLayout?"N/A":(formatNumber(effectCount)+"/"+formatNumber(burstCount)), 210, 50, 24);
		if(sceneState==1) {
			if(hitCooldown<effectCount*100/burstCount) {
				if((hitCooldown+=4)>effectCount*100/burstCount) hitCooldown = effectCount*100/burstCount;
				if(GameUtil.pollKey()!=-1) hitCooldown = effectCount*100/burstCount;
			} else if(!playerInvulnerable) {
				playerInvulnerable = true;
				startTime = GameUtil.currentTime;
			}
			fonts[0].drawText(GameUtil.canvas, compactLayout?"N/A":(hitCooldown+"%"), 210, 70, 24);
		} else if(sceneState>1) fonts[0].drawText(GameUtil.canvas, compactLayout?"N/A":(effectCount*100/burstCount+"%"), 210, 70, 24);
		if(sceneState==2) {
			if(hitCooldown<hudX) {
				if((hitCooldown+=4)>hudX) hitCooldown = hudX;
				if(GameUtil.pollKey()!=-1) hitCooldown = hudX;
			} else if(!playerInvulnerable) {
				playerInvulnerable = true;
				startTime = GameUtil.currentTime;
			}
			fonts[0].drawText(GameUtil.canvas, hitCooldown+"/"+coinCount, 210, 90, 24);
		} else if(sceneState>2) fonts[0].drawText(GameUtil.canvas, hudX+"/"+coinCount, 210, 90, 24);
		if(sceneState==3) {
			if(hitCooldown<hudX*100/coinCount) {
				if((hitCooldown+=4)>hudX*100/coinCount) hitCooldown = hudX*100/coinCount;
				if(GameUtil.pollKey()!=-1) hitCooldown = hudX*100/coinCount;
			} else if(!playerInvulnerable) {
				playerInvulnerable = true;
				startTime = GameUtil.currentTime;
			}
			fonts[0].drawText(GameUtil.canvas, hitCooldown+"%", 210, 110, 24);
		} else if(sceneState>3) fonts[0].drawText(GameUtil.canvas, (hudX*100/coinCount)+"%", 210, 110, 24);
		if(sceneState==4) {
			if(hitCooldown<saveCount) {
				if((hitCooldown+=4)>saveCount) hitCooldown = saveCount;
				if(GameUtil.pollKey()!=-1) hitCooldown = saveCount;
			} else if(!playerInvulnerable) {
				playerInvulnerable = true;
				startTime = GameUtil.currentTime;
			}
			fonts[0].drawText(GameUtil.canvas, "" + hitCooldown, 210, 130, 24);
		} else if(sceneState>4) fonts[0].drawText(GameUtil.canvas, "" + saveCount, 210, 130, 24);
		// comboCount is the displayed total and climbs by 16 per frame until it reaches
		// spawnIndex.
		if(comboCount<spawnIndex) {
			fonts[0].drawText(GameUtil.canvas, formatNumber(comboCount+=16), 210, 150, 24);
		} else {
			fonts[0].drawText(GameUtil.canvas, formatNumber(spawnIndex), 210, 150, 24);
			if(sceneState>=5) {
				objectSlots[47].draw(GameUtil.canvas, 5, 0, 165, 165, 0);
				Sprite sprite = objectSlots[47];
				Graphics gfx = GameUtil.canvas;
				int spawn = spawnIndex;
				int index = 0;
				int frameOffset = 0;
				int total;
				// total is the highest possible score: the per-effect and per-hudX rewards plus
				// one 1000 for each fully scored bonus line. Compact layout counts two such 1000s
				// instead of three.
				if(compactLayout) total = effectCount*10+hudX*100+1000+1000;
				else total = effectCount*10+hudX*100+1000+1000+1000;
				// grade frame from the share of the highest possible total
				int frame;
				// A perfect score gives frame 0. Otherwise the frame is 4-(spawn*4/total): 3000 of
				// 5000 gives frame 2.
				if(total==spawn) frame = 0;
				else frame = 4-(spawn*4/total);
				sprite.draw(gfx, frame, 0, 180, 182, 0);
			}
		}
		// sceneState is capped at 5, where the tally stops.
		if(sceneState>=5) sceneState = 5;
		else if(playerInvulnerable) {
			// respawnTimer drops by one each frame, so the bonus text drifts up one pixel per
			// frame.
			fonts[0].drawText(GameUtil.canvas, "+ " + formatNumber(rewardFor(sceneState)), 215, 50+(sceneState*20)+respawnTimer, 17);
			--respawnTimer;
			// After one second or a key press, the bonus is added to spawnIndex, the tally moves
			// to the next line and the per-line counters restart.
			if(GameUtil.currentTime-startTime>1000 || GameUtil.pollKey()!=-1) {
				spawnIndex += rewardFor(sceneState);
				++sceneState;
				respawnTimer = (hitCooldown = 0);
				startTime = GameUtil.currentTime;
				playerInvulnerable = false;
				if(GameUtil.pollKey()!=-1) comboCount = spawnIndex;
			}
		}
		// Keeps the background animation going with at most 3 rising objects, each bursting into
		// debris of a count taken from randomInRange(15, 20).
		updateEvents(3, GameUtil.randomInRange(15, 20));
		if(sceneState==5) {
			// The dialog appears only after the displayed total has finished counting. A menu code
			// above 12 selects a different dialog, and confirming it only drains the tracks.
			if(comboCount>=spawnIndex) {
				int menuCode;
				if((menuCode=nextMenuCode())>12) showDialog("", getLocalizedString(1, 32));
				else showDialog(getLocalizedString(1, 42), getLocalizedString(1, 50));
				if(isTimerDone()) {
					if(cursor==confirmIndex) {
						while(advanceTracks()>0);
						if(menuCode>12) {
						} else {
							clearSelection();
							setLevel(menuCode);
							changeState(1);
						}
					} else if(cursor==0) {
						if(menuCode>12) changeState(28);
						else {
							setLevel(menuCode);
							++entryIndex;
							clearSelection();
							changeState(9);
						}
					}
				}
			} else if(GameUtil.pollKey()!=-1) comboCount = spawnIndex;
		}
	}
	private static void resetStats(boolean all) {
		effectCount = 0;
		hudX = 0;
		saveCount = 0;
		spawnIndex = 0;
		// Passing true also clears the two totals, burstCount and coinCount, that the percentages
		// divide by.
		if(all) burstCount = (coinCount = 0);
	}
	private static void clearEvents() {
		soundQueue.removeAllElements();
		soundIndex = 0;
		pendingEvents.removeAllElements();
		eventCount = 0;
	}
	/**
	 * Each piece gets a random speed from 384 to 768, a random angle, lifetime and frame. The
	 * pieces are tracked through soundQueue and soundIndex, which updateSounds walks each frame.
	 */
	private static void spawnDebris(int count, int x, int y, int z, int tint) {
		GameObject actor;
		for(int i=0; i<count; ++i) {
			(actor = createSprite(100, 50, x, y, z)).tint = tint;
			actor.speed = GameUtil.randomInRange(384, 768);
			actor.angle = GameUtil.randomInRange(0, 360);
			actor.lifetime = GameUtil.randomInRange(1, 4);
			actor.setSprite(GameUtil.randomInRange(0, 3), -1);
			soundQueue.addElement(actor);
			++soundIndex;
		}
	}
	/**
	 * compactLayout is forced off for the length of this call and then restored, so the overlays
	 * draw in the normal layout.
	 */
	private static void updateEvents(int maxEvents, int debrisCount) {
		boolean previousCompact = compactLayout;
		compactLayout = false;
		GameObject actor;
		// A new object is spawned only on every tenth frame, and only while fewer than maxEvents
		// are alive.
		if(GameUtil.frameCount%10==0 && eventCount<maxEvents) {
			(actor = createSprite(99, 8, 30720, 68608, 5120)).tint = 5120;
			actor.speed = GameUtil.randomInRange(256, 1536);
			actor.angle = 180+GameUtil.randomInRange(0, 2)*180;
			actor.setSprite(68, -1);
			actor.lifetime = GameUtil.scale(GameUtil.randomInRange(67, 201));
			pendingEvents.addElement(actor);
			++eventCount;
		}
		for(int i=0; i<eventCount; ++i) {
			(actor = (GameObject)pendingEvents.elementAt(i)).snapToAnchor();
			actor.update();
			if(actor.age>=actor.lifetime) {
				// expired: remove it and burst into debris at its position
				actor.sendMessage(-2);
				pendingEvents.removeElement(actor);
				projectiles.removeElement(actor);
				// Removing an element shifts later ones down, so i steps back to revisit the same
				// slot and the count stays equal to the vector size.
				--i;
				--eventCount;
				// Debris bursts from the object's last position, using its age as the height.
				spawnDebris(debrisCount, actor.posX, actor.posY, actor.age, 2560);
			} else {
				((Actor)actor).screenX = GameUtil.toCell(actor.posX);
				((Actor)actor).screenY = GameUtil.toCell(actor.posY-actor.age);
				actor.renderOverlay();
			}
		}
		updateSounds();
		compactLayout = previousCompact;
	}
	private static void updateSounds() {
		GameObject actor;
		for(int i=0; i<soundIndex; ++i) {
			(actor = (GameObject)soundQueue.elementAt(i)).snapToAnchor();
			actor.update();
			actor.advance();
			// A piece is removed once its lifeTimer reaches 1000.
			if(actor.lifeTimer<1000) {
				((Actor)actor).screenX = GameUtil.toCell(actor.posX);
				((Actor)actor).screenY = GameUtil.toCell(actor.posY-actor.age);
				actor.renderOverlay();
			} else {
				actor.sendMessage(-2);
				soundQueue.removeElement(actor);
				projectiles.removeElement(actor);
				--i;
				--soundIndex;
			}
		}
	}
	/**
	 * Linear search that returns the first track whose start matches cell, or -1 when none does.
	 */
	private static int findTrackIndex(int cell) {
		for(int i=0; i<trackStarts.length; ++i) if(trackStarts[i]==cell) return i;
		return -1;
	}
	/**
	 * A found actor whose flags sign bit is clear is switched directly. Otherwise bit value 2 of
	 * the matching track's state is cleared. Keys of 0 or less do nothing and return null.
	 */
	public static GameObject setActorActive(int key, boolean active) {
		if(key>0) {
			GameObject actor;
			int trackIndex;
			if((actor=findActorByKey(key))!=null && (((Actor) actor).flags&-2147483648)==0) {
				actor.setActive(active);
				return actor;
			}
			if((trackIndex=findTrackIndex(key))>=0) entityStates[trackIndex] &= -3;
		}
		return null;
	}
	/**
	 * Returns early unless the layer is running, meaning entitySpawnData is not negative. It then
	 * marks the layer finished with -2, sets bit value 4 and clears bit value 1. A dead player
	 * also clears bit value 2.
	 */
	private static void finishLayerScript(int layer) {
		int index;
		if(entitySpawnData[layer]<0) return;
		wasHeld = false; 
		if(mainActor!=null && mainActor.health<=0) entityStates[layer] &= -3;
		byte[][] commands = levelMap[layer];
		entitySpawnData[layer] = -2;
		entityStates[layer] |= 4;
		entityStates[layer] &= -2;
		// When activeTarget carries the bit 30 script flag, both of its cached tiles are refreshed
		// from its current cell.
		if(activeTarget!=null && (((Actor)activeTarget).flags&1073741824)!=0) {
			activeTarget.cachedTile = (activeTarget.cachedTileAlt = GameEngine.getTileAt(GameUtil.toCell(((GameObject)activeTarget).posX), GameUtil.toCell(activeTarget.posY)));
		}
		for(index=0; index<commands.length; ++index) {
			byte[] command = commands[index];
			switch(command[0]) {
			case 1:
				// timeScale goes back to 2 only when frameAdvances is at most 1.
				if(frameAdvances<=1) timeScale = 2;
				break;
			case 2: {
				int key;
				GameObject target = GameEngine.findActorByKey((key=GameUtil.readShort(command, 2)));
				((Actor)target).flags &= -1073741825;
				target.handleEvent(target, 25, 0, 0, 0);
				break;
			}
			case 3: {
				int key = GameUtil.readShort(command, 2);
				int newSpawnCode;
				GameObject target;
				// This runs only while the layer's bit value 2 is clear. If the target has an
				// attachment, the key stored in the command is replaced with a lookup value, so a
				// later run addresses that actor instead.
				if((entityStates[layer]&2)==0 && (target=GameEngine.findActorByKey(key))!=null) {
					if(((Actor)target).attachment!=null) {
						newSpawnCode = GameEngine.getLookupValue(((GameObject)target).typeId, 0);
						GameUtil.writeShort(command, 2, (short)newSpawnCode);
					}
					((GameObject) target).setActive(true);
				}
				break;
			}
			}
		}
	}
	/**
	 * Does nothing while the player is dead. Otherwise it removes a type-98 shadow from mainActor
	 * and marks the layer as running with spawn data 0 and bit value 1. Each command is read as an
	 * opcode in byte 0 and a key in the short at offset 2.
	 */
	private static void beginLayerScript(int layer) {
		int index;
		if(mainActor!=null && mainActor.health<=0) return;
		if(mainActor!=null && mainActor.shadow!=null && mainActor.shadow.typeId==98) {
			mainActor.shadow.sendMessage(-2);
			mainActor.shadow = null;
		}
		byte[][] commands = levelMap[layer];
		entitySpawnData[layer] = 0;
		entityStates[layer] |= 1;
		wasHeld = true;
		for(index=0; index<commands.length; ++index) {
			byte[] command = commands[index];
			GameObject phase = null;
			int status = 4;
			switch(command[0]) {
			case 1:
				timeScale = 1;
				break;
			case 2:
				phase = findActorByKey(GameUtil.readShort(command, 2));
				((Actor)phase).flags |= 1073741824;
				phase.handleEvent(null, 28, 0, 0, 0);
				status = 6;
				break;
			case 3:
				if((entityStates[layer]&2)==0) GameUtil.writeShort(command, 2, (short)((GameObject) phase).spawnCode);
				status = 6;
				break;
			default:
				break;
			}
			// the last two bytes of each command hold its status
			GameUtil.writeShort(command, command.length-2, (short)status);
		}
		// A camera actor held by the script has its boost turned off.
		if(cameraActor!=null && (((Actor) cameraActor).flags&1073741824)!=0) cameraActor.boostOn = false;
	}
	/**
	 * Works like setActorActive but calls activate. When no usable actor is found, it starts the
	 * track's layer script, but only if that layer is not already running (entitySpawnData
	 * negative, which includes the -2 left by finishLayerScript).
	 */
	public static GameObject activateSlot(int key) {
		GameObject layerPhase;
		int layerIndex;
		if(key>0) {
			if((layerPhase=findActorByKey(key))!=null && (((Actor) layerPhase).flags&-2147483648)==0) {
				layerPhase.activate();
				return layerPhase;
			}
			if((layerIndex=findTrackIndex(key))>=0 && entitySpawnData[layerIndex]<0) beginLayerScript(layerIndex);
		}
		return null;
	}
	public static void endStage() {
		while(queuedCount>0 && GameUtil.lastKey==8) queuedCount = advanceTracks();
		setMode((byte)0, -1);
		resetFocus();
		wasHeld = false; 
		setMode((byte)24, pendingParam);
	}
}
