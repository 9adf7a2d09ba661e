/**
 * Parses a binary block of cinematics into per-cinematic event tracks, then steps every running
 * cinematic once per call, easing the camera or a keyed actor toward its next keyframe and
 * applying flag, animation, despawn and script commands on the exact frame they are scheduled.
 * Cinematic state lives in parallel static arrays indexed by cinematic: the copied tracks, the
 * start and end frames, a frame counter (-1 while not running) and state bits. loadCinematics must
 * run before advanceTracks, because it sizes all of those arrays. The rest draws a loading screen:
 * a timed intro animation, a looping animation, a label script, border lines and a percentage bar.
 */
public final class GameEngine extends EngineBase
{
	public static Sprite[] sprites;
	private static byte[][][] guiText;
	public static int difficulty = 0;
	public static int currentMenu;
	private static int[] cacheA;
	public static int currentLayer;
	private static int previousTrack;
	public static int activeItem;
	private static int armedSlot;
	public static int choice;
	private static int bonusTimer;
	public static Sprite[] fonts;
	private static Sprite loadingSprite;
	private static int cursor2;
	public static int currentIndex2;
	private static int entryIndex;
	public static int chapterNumber;
	private static int[] itemAttributes;
	private static int pendingParam;
	public static int cameraX;
	public static int cameraY;
	public static int cameraMode;
	public static GameObject activeTarget;
	public static GameObject carriedEntity;
	private static short[][] cueTable;
	public static int checkpointIndex;
	public static int cursorMode;
	/**
	 * One byte array per track per cinematic, holding the track's header and events as read from
	 * the source, plus two trailing bytes for the saved read position.
	 */
	private static byte[][][] tracks;
	private static short[] trackStarts;
	private static short[] trackEnds;
	/**
	 * Per-cinematic frame counter: -1 means not running, otherwise the frame advanceTracks will
	 * process next.
	 */
	private static short[] entitySpawnData;
	/**
	 * Per-cinematic state bits; bit 0x2 keeps a cinematic out of the active count and makes it
	 * reset when it finishes.
	 */
	private static byte[] entityStates;
	public static GameObject activeActor;
	/**
	 * Number of camera tracks processed in the latest advanceTracks call.
	 */
	private static int frameAdvances;
	/**
	 * Holds three entries per loading entry; drawProgressFrame reads offset +2 for the intro
	 * animation row and +1 for the looping row.
	 */
	private static final int progressRows[];
	private static int progressAccumulator;
	private static int progressIndex;
	private static int[] progressColors;
	private static int[] progressColorsAlt;
	/**
	 * Each type-3 track sets one bit here when loaded; bits are only ever added, never cleared
	 * here.
	 */
	private static long featureFlags;
	public static Player mainActor;
	public static PlayerSprite doorActor;
	public static AiVehicle cameraActor;
	public static boolean showHint;
	public static boolean cameraFrozen;
	public static boolean compactLayout;
	private static int cueIndex;
	private static int menuCursorX;
	private static int menuRowCount;
	private static int[] cueData;

	/**
	 * Only walks each event's parameters to measure the track, then copies the whole track, header
	 * included, so that advanceTracks can read the type at byte 0 and the actor key at bytes 2 and
	 * 3.
	 */
	private static void loadCinematics(byte[] data) {
		new StringBuffer().append("data.length = ").append(data.length);

		int pos = 0;
		short cinematicCount;
		// The count is a signed byte, so a value above 127 gives a negative array size and the
		// allocation throws.
		tracks = new byte[cinematicCount = (short)data[pos++]][][];
		trackStarts = new short[cinematicCount];
		trackEnds = new short[cinematicCount];
		new StringBuffer().append("number_of_cinematics = ").append(cinematicCount);
		for (int cinematicIndex = 0; cinematicIndex < cinematicCount; cinematicIndex++) {
			short maxLength = 0;
			// Each cinematic header is a start short, a track-count byte and two bytes that are
			// skipped.
			short cinematicStart = EngineBase.readShort(data, pos);
			pos += 2;
			trackStarts[cinematicIndex] = cinematicStart;
			byte trackCount = data[pos++];
			pos++;
			pos++;
			tracks[cinematicIndex] = new byte[trackCount][];
			new StringBuffer().append("number_of_tracks = ").append(trackCount);
			for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
				int trackBegin = pos;
				byte trackType = data[pos++];
				pos++;
				// Each track header is a type byte and a skipped byte; type 2 carries two more
				// bytes and type 3 carries a bit index, both of which count as header bytes that
				// get copied.
				switch (trackType) {
				case 2:
					pos += 2;
					break;
				case 3:
					short bit = EngineBase.readShort(data, pos);
					pos += 2;
					// Java masks a long shift count to its low six bits, so a bit index of 64 sets
					// bit 0.
					featureFlags |= 1L << bit;
					break;
				}
				short eventCount = EngineBase.readShort(data, pos);
				pos += 2;
				for (int eventIndex = 0; eventIndex < eventCount; eventIndex++) {
					short frame = EngineBase.readShort(data, pos);
					pos += 2;
					// The highest event frame across all tracks of a cinematic becomes its end
					// frame.
					if (frame > maxLength) maxLength = frame;
					byte paramCount = data[pos++];
					for (int paramIndex = 0; paramIndex < paramCount; paramIndex++) {
						int opcode = data[pos++] & 0xFF;
						// Only the size of each parameter is needed here to find the end of the track.
						switch (opcode) {
						case 23:
						case 24:
						case 43:
						case 44:
							pos += 4;
							break;
						case 32:
						case 103:
							pos += 2;
							break;
						case 22:
						case 42:
							pos++;
							break;
						case 11:
						case 12:
						case 21:
						case 31:
						case 41:
							pos += 4;
							break;
						// The cases fall through on purpose so that sizes add up: 36 skips 2+2+4 =
						// 8 bytes, 35, 39 and 101 skip 6, and 34 and 38 skip 4, matching the
						// shorts advanceTracks reads; opcode 102 and any opcode not listed carry
						// no payload.
						case 36:
							pos += 2;
						case 35:
						case 39:
						case 101:
							pos += 2;
						case 34:
						case 38:
							pos += 4;
						}
					}
				}
				// The length covers the header and all events of this track, from its type byte to
				// its last parameter.
				int trackLength = pos - trackBegin;
				// Two spare bytes at the end hold the read position of the next event.
				tracks[cinematicIndex][trackIndex] = new byte[trackLength + 2];
				System.arraycopy(data, trackBegin, tracks[cinematicIndex][trackIndex], 0, trackLength);
			}
			trackEnds[cinematicIndex] = maxLength;
		}
		// Every cinematic starts stopped with a counter of -1 and cleared state bits.
		entitySpawnData = new short[cinematicCount];
		for (int cinematicIndex = 0; cinematicIndex < entitySpawnData.length; cinematicIndex++) {
			entitySpawnData[cinematicIndex] = -1;
		}
		entityStates = new byte[cinematicCount];
	}

	/**
	 * Despite its name, the outer index walks cinematics and the inner loop walks that cinematic's
	 * tracks; the return value counts running cinematics that lack state bit 0x2.
	 */
	private static int advanceTracks() {
		int activeCount = 0;
		frameAdvances = 0;
		for (int trackIndex = 0; trackIndex < trackStarts.length; trackIndex++) {
			if (entitySpawnData[trackIndex] >= 0) {
				if ((entityStates[trackIndex] & 0x2) == 0) activeCount++;
				boolean ready = true;
				byte[][] layers = tracks[trackIndex];
				// Post-increment: this call processes frame step while the stored counter already
				// points to the next frame.
				short step = entitySpawnData[trackIndex]++;
				for (int layerIndex = 0; layerIndex < layers.length; layerIndex++) {
					byte[] layer = layers[layerIndex];
					GameObject target = null;
					switch (layer[0]) {
					case 2:
					case 3:
						short key = EngineBase.readShort(layer, 2);
						target = findActorByKey(key);
						// If no actor matches the key, the rest of this track is skipped for this
						// frame, so it cannot mark the cinematic as unfinished.
						if (target == null) continue;
						((Actor)target).flags |= 0x40000000;
						if (step == 0) ((Actor)target).flags &= -9;
						if ((((Actor)target).flags & 0x10000) == 0) target.activate();
					}

					// The last two bytes of the layer hold the position of the next event to read.
					int pos = EngineBase.readShort(layer, layer.length - 2);
					int end = layer.length - 2;
					boolean moved = false;
					int targetX = 0;
					int targetY = 0;
					short lastStep = -1;
					while (pos < end) {
						short stepAt = EngineBase.readShort(layer, pos);
						// Any event later than the current frame means the cinematic is not
						// finished; an event due exactly next frame, for example stepAt 5 while
						// step is 4, saves its offset so the next call resumes there.
						if (step < stepAt) {
							ready = false;
							if (step + 1 == stepAt) {
								EngineBase.writeShort(layer, layer.length - 2, (short)pos);
							}
						}
						pos += 2;
						byte count = layer[pos++];
						moved = false;
						for (int paramIndex = 0; paramIndex < count; paramIndex++) {
							short arg2;
							int opcode = layer[pos++] & 0xFF;
							int mask;
							switch (opcode) {
							case 11:
							case 12:
							case 21:
							case 31:
							case 41:
								short arg1 = EngineBase.readShort(layer, pos);
								pos += 2;
								arg2 = EngineBase.readShort(layer, pos);
								pos += 2;
								// Only the first keyframe at or after the current frame counts,
								// because the scan stops once a position event has been seen.
								if (stepAt >= step) {
									moved = true;
									targetX = arg1;
									targetY = arg2;
									// Opcode 12 shifts its coordinates by 120 and 134 before use;
									// the other position opcodes use them as given.
									if (opcode == 12) {
										targetX -= 120;
										targetY -= 134;
									}
									lastStep = stepAt;
								}
								break;
							case 22:
							case 42:
								int slot = layer[pos++] & 0xFF;
								if ((stepAt == step) && (slot != ((Actor)target).animation)) target.setAnimation(slot, -1);
								break;
							case 23:
							case 43:
								mask = EngineBase.readInt(layer, pos);
								pos += 4;
								if (stepAt == step) {
									// Bit 0x800000 is swapped for bit 0x8 before the mask is
									// applied: 0x800001 becomes 0x000009, since -8388609 is the
									// mask with only 0x800000 cleared.
									if ((mask & 0x800000) != 0)
										mask = mask & -8388609 | 0x8;
									((Actor)target).flags |= mask;
								}
								break;
							case 24:
							case 44:
								mask = EngineBase.readInt(layer, pos);
								pos += 4;
								if (stepAt == step) {
									if ((mask & 0x800000) != 0)
										mask = mask & -8388609 | 0x8;
									((Actor)target).flags &= (mask ^ 0xFFFFFFFF);
								}
								break;
							case 32:
								pos += 2;
								break;
							case 34:
								arg1 = EngineBase.readShort(layer, pos);
								pos += 2;
								arg2 = EngineBase.readShort(layer, pos);
								pos += 2;
								if (stepAt == step) {
									// arg1 is an actor key; arg2 0 despawns that actor and 1
									// disables it, and other values do nothing.
									switch (arg2) {
									case 0:
										target = findActorByKey(arg1);
										if (target != null) target.despawn();
										break;
									case 1:
										target = findActorByKey(arg1);
										if (target != null) target.setEnabled(false);
									}
								}
								break;
							case 35:
								arg1 = EngineBase.readShort(layer, pos);
								pos += 2;
								arg2 = EngineBase.readShort(layer, pos);
								pos += 2;
								short arg3 = EngineBase.readShort(layer, pos);
								pos += 2;
								if (stepAt == step) {
									switch (arg2) {
									case 6:
										if (arg1 == 0) resetFocus();
										else setActorState(arg1, arg3, 0, true, 2);
									}
								}
								break;
							case 36:
								arg1 = EngineBase.readShort(layer, pos);
								pos += 2;
								arg2 = EngineBase.readShort(layer, pos);
								pos += 2;
								arg3 = EngineBase.readShort(layer, pos);
								pos += 2;
								short arg4 = EngineBase.readShort(layer, pos);
								pos += 2;
								if (stepAt == step) {
									switch (arg2) {
									case 6:
										if (arg1 == 0) resetFocus();
										else setActorState(arg1, arg3, arg4, true, 2);
									}
								}
								break;
							case 38:
								arg1 = EngineBase.readShort(layer, pos);
								pos += 2;
								arg2 = EngineBase.readShort(layer, pos);
								pos += 2;
								if (stepAt == step) {
									// A negative command id is treated as its absolute value, so
									// -13 acts like 13.
									if (arg1 < 0) {
										arg1 = (short) -arg1;
									}
									switch (arg1) {
									case 1:
										setMode((byte)6, arg2);
										mainActor.handleEvent(null, 26, 0, 0, 0);
										// Inside this switch, continue moves on to the event's
										// next parameter and skips the weapon reset below; only
										// command 18 breaks out and reaches it.
										continue;
									case 8:
										cueIndex = 0;
										cursor2 = 0;
										continue;
									case 10:
										setMode((byte)24, arg2);
										continue;
									case 13:
										if (arg2 == 0) {
											cameraFrozen = false;
											setActiveTarget(mainActor, false, 0);
											cameraActor.setAnimation(1, -1);
											((GameObject)cameraActor).focused = 0;
											((Actor)mainActor).flags &= -9;
										} else {
											cameraFrozen = true;
											setActiveTarget(cameraActor, false, 0);
											cameraActor.setAnimation(2, -1);
											((Actor)mainActor).flags |= 0x8;
										}
										continue;
									case 18:
										break;
									case 19:
										if (arg2 == 0) {
											if (activeTarget == mainActor) {
												showHint = true;
												mainActor.activateCompanion();
											}
										} else if (arg2 == 1 && 
												activeTarget == doorActor) {
											mainActor.forceTransition();
										}
										continue;
									default:
										continue;
									}
									// Reached only for command 18: an argument of -1 clears the
									// owned weapons and the current weapon.
									if (arg2 == -1) {
										Player.ownedWeapons = 0;
										Player.currentWeapon = -1;
									}
								}
								break;
							case 39:
								arg1 = EngineBase.readShort(layer, pos);
								pos += 2;
								arg2 = EngineBase.readShort(layer, pos);
								pos += 2;
								arg3 = EngineBase.readShort(layer, pos);
								pos += 2;
								if (stepAt == step) {
									switch (arg1) {
									case 9:
										// Writes one cue row, with arg2 in column 0 and arg3 in
										// column menuCursorX, at row cueIndex with a stride of
										// menuRowCount.
										cueData[cueIndex * menuRowCount] = arg2;
										cueData[cueIndex * menuRowCount + menuCursorX] = arg3;
										cueIndex++;
										continue;
									case 1:
										int layer1;
										// Values above 92 configure layer 2 and the rest configure
										// layer 8, with the same command values in both branches.
										if (arg2 > 92) {
											layer1 = 2;
											currentLayer = 2;
											setCommandValue(2, 2, 1, arg2);
											setCommandValue(currentLayer, 2, 2, 1);
											setCommandValue(currentLayer, 3, 1, arg3);
											setCommandValue(currentLayer, 3, 2, 2);
											setCommandValue(currentLayer, 3, 7, 1);
											setCommandValue(currentLayer, 3, 9, 0);
										} else {
											layer1 = 8;
											currentLayer = 8;
											setCommandValue(8, 2, 1, arg2);
											setCommandValue(currentLayer, 2, 2, 1);
											setCommandValue(currentLayer, 3, 1, arg3);
											setCommandValue(currentLayer, 3, 2, 2);
											setCommandValue(currentLayer, 3, 7, 1);
											setCommandValue(currentLayer, 3, 9, 0);
											// In this branch arg2 is at most 92, so it always
											// writes arg2 - 90; for example 91 gives 1.
											if (arg2 > 92) setCommandValue(currentLayer, 4, 2, -1); 
											else setCommandValue(currentLayer, 4, 2, arg2 + 0 - 90);
										}
										setMode((byte)6, trackIndex);
										if (activeTarget != null) activeTarget.handleEvent(null, 26, 0, 0, 0);
										continue;
									case 11:
										triggerEvent(arg2, arg3);
										continue;
									case 12:
										setMode((byte)17, arg2);
										continue;
									case 14:
										// With a nonzero arg2 the timer always takes arg3; only
										// when arg3 is 0 is a choice made: arg2 -1 keeps the
										// active item, an existing active item is kept while arg2
										// is armed, and otherwise arg2 becomes the choice.
										if (arg2 != 0) {
											bonusTimer = arg3;
											if (arg3 == 0) {
												if (arg2 == -1) {
													choice = activeItem;
													continue;
												} 
												if (activeItem >= 0) {
													choice = activeItem;
													armedSlot = arg2;
													continue;
												} 
												choice = arg2;
											}
										}
										continue;
									case 15:
										currentMenu = arg3;
										setMode((byte)24, pendingParam);
										changeState(11);
										continue;
									case 17:
										// The previous carried sprite is destroyed first, so at
										// most one exists at a time.
										if (carriedEntity != null) {
											carriedEntity.destroy(-2);
											carriedEntity = null;
										}
										carriedEntity = spawnSprite(68, 19, 0, 0);
										carriedEntity.setPosition(arg2, arg3); 
										continue;
									default:
										continue;
									}
								}
								break;
							case 101:
								arg1 = EngineBase.readShort(layer, pos);
								pos += 2;
								arg2 = EngineBase.readShort(layer, pos);
								pos += 2;
								arg3 = EngineBase.readShort(layer, pos);
								pos += 2;
								if (stepAt == step) {
									if (arg1 < 0) {
										resetFocus();
									} else {
										if (activeActor != null) activeActor = null;
										// The first value returned by splitLines at a width of 120
										// is passed to the script as command value 6 of row 0.
										short labelWidth = fonts[1].splitLines(getLocalizedString(2, arg1), 120)[0];
										int layer1 = 1;
										currentLayer = 1;
										setCommandValue(1, 1, 1, arg1);
										setCommandValue(currentLayer, 1, 2, 2);
										setCommandValue(currentLayer, 1, 3, arg2);
										setCommandValue(currentLayer, 1, 4, arg3);
										setCommandValue(currentLayer, 0, 1, arg1);
										setCommandValue(currentLayer, 0, 2, 2);
										setCommandValue(currentLayer, 0, 3, arg2);
										setCommandValue(currentLayer, 0, 4, arg3);
										setCommandValue(currentLayer, 0, 6, labelWidth);
										setCommandValue(currentLayer, 0, 5, 120);
										if (compactLayout) {
											setCommandValue(currentLayer, 1, 5, 17);
										} else {
											setCommandValue(currentLayer, 1, 5, 33);
										}
									}
								}
								break;
							case 102:
								if (stepAt == step) {
									int layer1 = 0;
									previousTrack = layer1;
								}
								break;
							case 103:
								arg1 = EngineBase.readShort(layer, pos);
								pos += 2;
								// Unlike the other commands, this one fires for any frame at or
								// after its own, so it runs again each time the scan passes it.
								if (step >= stepAt) {
									checkpointIndex = arg1;
									cursorMode = EngineBase.tickCount;
									int index = checkpointIndex;
									if (cueTable[index][0] == 0) {
										setEntityState(checkpointIndex, 3, 0);
									}
								}
								break;
							}
						}

						// A position event ends the scan of this track; if its keyframe is the
						// current frame and more events follow, the cinematic is not finished, and
						// an event due next frame saves its offset.
						if (moved) {
							if (step == stepAt) {
								if (pos < end) {
									ready = false;
									if (step + 1 == EngineBase.readShort(layer, pos)) {
										EngineBase.writeShort(layer, layer.length - 2, (short)pos);
									}
								}
							}
							break;
						}
					}

					// Type 1 tracks drive the camera; typed tracks with a found actor move that
					// actor instead.
					if (layer[0] == 1) {
						frameAdvances++;
						cameraMode = 1;
						if (lastStep >= 0) {
							// Eases by dividing the remaining distance by the frames left: cameraX
							// 0, target 100, lastStep 4, step 0 gives 20 per frame, and it reaches
							// 100 exactly at frame 4.
							int dx = (targetX - cameraX) / (lastStep - step + 1);
							int dy = (targetY - cameraY) / (lastStep - step + 1);
							cameraX += dx;
							cameraY += dy;
						}
					} else if (target != null && lastStep >= 0) {
						// Actor positions use eight fractional bits, so the keyframe is shifted
						// into that form before the same easing is applied.
						int shiftX = targetX << 8;
						int shiftY = targetY << 8;
						target.fixedX = (target.fixedX + (shiftX - target.fixedX) / (lastStep - step + 1));
						target.fixedY = (target.fixedY + (shiftY - target.fixedY) / (lastStep - step + 1));
						target.syncPosition();
					}
				}
				// ready stays true only when no event lies beyond the current frame, meaning every
				// track has run out.
				if (ready) {
					updateLayer(trackIndex);
					if ((entityStates[trackIndex] & 0x2) != 0) resetTrack(trackIndex);
				}
			}
		}
		return activeCount;
	}

	/**
	 * Drawing is split by tickCount: below 75 it shows an intro animation and the percentage bar,
	 * and from 75 on it loops a second animation and blinks a prompt.
	 */
	private static void drawProgressFrame(boolean force, int index) {
		EngineBase.setClip(0, 0, EngineBase.screenWidth, EngineBase.screenHeight);
		loadingSprite.paintFrame(EngineBase.graphics, 0, 0, 37, 0, 0, 0);
		int row;
		// The intro frame grows with time: a row of 11 frames gives count 10, so at tick 30 it
		// shows frame 30*10/75 = 4.
		if (EngineBase.tickCount < 75) {
			row = progressRows[currentIndex2 * 3 + 2];
			if (currentIndex2 == 0 && chapterNumber == 1) row = 2;
			if (row >= 0) {
				int count = loadingSprite.getFrameCount(row) - 1;
				int filled = EngineBase.tickCount * count / 75;
				int minindex = Math.min(count, filled);
				loadingSprite.drawAnimationFrame(EngineBase.graphics, row, minindex, 0, 37, 0);
			}
		}
		if (EngineBase.tickCount >= 75) {
			row = progressRows[currentIndex2 * 3 + 1];
			if (currentIndex2 == 0 && chapterNumber == 1) row = 16;
			progressAccumulator += EngineBase.frameDelta;
			// Each frame lasts 100 times its stored duration in frameDelta units; a large delta
			// can advance several frames in one call, wrapping back to 0 after the last.
			for (int max = 100 * loadingSprite.getFrameDuration(row, progressIndex); progressAccumulator >= max; max = 100 * loadingSprite.getFrameDuration(row, progressIndex)) {
				progressAccumulator -= max;
				if (progressIndex < loadingSprite.getFrameCount(row) - 1) progressIndex++;
				else progressIndex = 0;
			}
			loadingSprite.drawAnimationFrame(EngineBase.graphics, row, progressIndex, 0, 37, 0);
		}
		setCommandValue(7, 3, 1, 107 + currentIndex2);
		int labelWidth = fonts[1].splitLines(getLocalizedString(1, 107 + currentIndex2), 220)[0];
		// The shift applies to the whole difference, so with a line step of 20 and a first split
		// value of 2 the y is 123 + ((120 - 40) >> 1) = 163.
		setCommandValue(7, 3, 4, 123 + (120 - (fonts[1].getLineHeight() + fonts[1].getLineSpacing()) * labelWidth >> 1));
		drawScript(7);
		// Each border is two lines in two colours, just inside y 37 and y 133.
		fillRectColor(0xF0D858, 0, 37, 240, 37);
		fillRectColor(0xD08818, 0, 38, 240, 38);
		fillRectColor(0xF0D858, 0, 133, 240, 133);
		fillRectColor(0xD08818, 0, 132, 240, 132);
		String label = getLocalizedString(1, 281 + entryIndex);
		String serifedText = fonts[0].wrapText(label, 240);
		fonts[0].drawParagraph(EngineBase.graphics, serifedText, 120, 19, 3);
		fonts[0].setFirstLine(0);
		// After the bar finishes, the prompt shows for 5 ticks out of every 10.
		if (EngineBase.tickCount <= 75) drawProgressBar(EngineBase.tickCount, 75);
		else if (EngineBase.tickCount % 10 < 5) fonts[0].drawString(EngineBase.graphics, getLocalizedString(1, 322), EngineBase.screenWidth >> 1, 230, 17);
	}

	/**
	 * Draws a 120-pixel bar framed at x 60 to 180 and y 240 to 249, with the percentage below it.
	 */
	private static void drawProgressBar(int value, int max) {
		// For example, value 30 of max 75 fills 48 pixels and prints 30*100/75 = 40%; a max of 0
		// would throw on division.
		int barWidth = value * 120 / max;
		int[] fill = progressColors;
		int[] fillAlt = progressColorsAlt;
		int[] colors = fill;
		int filled = barWidth;
		int barLeft = 120;
		int barRow = 240;
		int barX = 60;
		EngineBase.graphics.setColor(0);
		EngineBase.fillRect(barX, 241, 121, 9);
		EngineBase.graphics.setColor(0x95750D);
		EngineBase.drawLine(barX, 240, barX + 120, 240);
		EngineBase.drawLine(barX - 1, 241, barX - 1, 248);
		EngineBase.drawLine(barX + 120 + 1, 241, barX + 120 + 1, 248);
		EngineBase.drawLine(barX, 240 + 9, barX + 120, 240 + 9);
		drawColorBars(barX + 1, 241 + 1, 120 - 2, colors);
		// The filled part is redrawn over the empty colours and is skipped for widths of 2 or
		// less.
		if (filled > 2) drawColorBars(barX + 1, 241 + 1, filled - 2, fillAlt);
		if (fonts[0] != null) fonts[0].drawString(EngineBase.graphics, "" + (value * 100 / max) + "%", 120, 255, 17);
	}

	/**
	 * Draws one horizontal line per colour entry, one row lower each time, so the array length
	 * sets the stripe height.
	 */
	private static void drawColorBars(int x, int y, int width, int[] colors) {
		for (int i = 0; i < colors.length; i++) {
			int color = colors[i];
			EngineBase.graphics.setColor(color);
			EngineBase.drawLine(x, y + i, x + width, y + i);
		}
	}
}
