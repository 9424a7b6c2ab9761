import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameEngine {

	/**
	 * Canvas singleton captured at construction; its equipSlots, collisionData, frameRects and
	 * inputReady are read by the talent checks, the result panels and the puzzle.
	 */
	GameCanvas canvas;
	/**
	 * Battle controller built by the constructor; enterBattle, stepPhase and reviveAndLevelUp
	 * reach its units through it.
	 */
	BattleScene actionController;
	/**
	 * Set by the constructor before it builds GameMap, BattleScene and EffectTable, so static code
	 * such as loadNpcs can hand the live engine to new Sprite objects.
	 */
	public static GameEngine instance;
	public static SpriteData[] equipments;
	public static SpriteInfo[] items;
	static SpriteInfo2[] skills;
	static EventData[] talents;
	static Sprite[] npcs;
	public static GameMap screen;
	private static Random random;
	public static byte currentNpc;
	/**
	 * Scene number that phase 15 of stepPhase loads while saveRequested is set.
	 */
	static byte saveSlot;
	public static boolean exitRequested;
	public static int money;
	public static short skillPoints;
	/**
	 * Item bag (bag code 1): each element is a byte[3] of {count, id, bag code}, and addItem keeps
	 * each stack's count at or below 99.
	 */
	public static Vector itemBag;
	/**
	 * Equipment bag (code 0): addItem never merges these entries, so hasEquipment counts entries
	 * instead of summing counts.
	 */
	public static Vector equipmentBag;
	/**
	 * Material bag (code 2); fishing rewards land here under ids 6 to 11.
	 */
	public static Vector materialBag;
	/**
	 * Herb bag (code 3); its ids index herbNames for the gain and loss messages.
	 */
	public static Vector herbBag;
	/**
	 * Integer ids appended by addLearnedSkill and removed one match at a time by
	 * removeLearnedSkill.
	 */
	public static Vector learnedSkills;
	public static Vector learnedDishes;
	public static Vector learnedFormulas;
	/**
	 * Four role units indexed by role number 0 to 3, created by initParty; partySlots selects
	 * which of them are active.
	 */
	public static Unit[] party;
	/**
	 * Role indices of the active members in party order; the static defaults start with roles 0
	 * and 1, and resetWorld cuts it to role 0 alone.
	 */
	public static byte[] partySlots;
	/**
	 * Enemy rows {id, second value} for the next battle; random encounters fill the second value
	 * with 100, while startBattle copies it from the addEnemy queue.
	 */
	private static short[][] enemySpawns;
	/**
	 * Parallel to enemySpawns and rebuilt together with it, one name per enemy row.
	 */
	public static String[] enemyNames;
	public static byte[] enemyLevels;
	public static byte sceneId;
	static boolean paused;
	static boolean running;
	public static byte gameSpeed;
	public static Vector pendingEvents;
	public static Vector messageQueue;
	public static byte lastMenuOption;
	private static byte stateFlag;
	/**
	 * Camera target passed to GameMap.dragTo every update; while cameraLocked is set, update
	 * leaves it where other code placed it, except on map 80.
	 */
	public static int focusX;
	public static int focusY;
	static boolean cameraLocked;
	/**
	 * When set, render hides and update freezes the roaming encounter markers.
	 */
	static boolean npcsFrozen;
	/**
	 * Copied from column 7 of the marker that touched the player when a random encounter starts.
	 */
	boolean npcAlerted;
	/**
	 * Spawn position and facing applied in phase 30 of stepPhase; a -1 in any of the three skips
	 * placement. enterBattle fills them with the player's spot before a battle.
	 */
	static short targetX;
	static short targetY;
	static short targetDir;
	/**
	 * Visibility given to the controlled NPC together with the stored target.
	 */
	static boolean targetActive;
	/**
	 * Makes phase 15 of stepPhase load the scene in saveSlot; cleared after that attempt and again
	 * in phase 35.
	 */
	static boolean saveRequested;
	/**
	 * While set, render runs the canvas wipe on every frame.
	 */
	static boolean refreshRequested;
	/**
	 * Remaining flash half-steps; startFlash stores twice the requested count and drawFlash paints
	 * only on odd remainders.
	 */
	private static byte flashTicks;
	private static int flashColor;
	/**
	 * Ticks of vertical camera shake left; shakeStep is the pixel amplitude tickShake applies.
	 */
	static int shakeLeft;
	static int shakeStep;
	/**
	 * Index into the title banner offset table in render; it climbs to the last entry and stays
	 * there.
	 */
	byte animFrame;
	/**
	 * Current step of the loading sequence that stepPhase advances.
	 */
	int phase;
	/**
	 * Queued enemies as byte[3] {id, value, level}, with names in the parallel pendingEnemyNames
	 * Vector; startBattle drains both together.
	 */
	private static Vector pendingEnemies;
	private static Vector pendingEnemyNames;
	/**
	 * Encounter markers, one row of 9 shorts each: 0 and 1 position, 2 patrol direction, 3 state,
	 * 4 patrol step count, 5 animation phase, 6 chase divisor, 7 alert flag, 8 rest counter.
	 */
	private short[][] mapNpcs;
	/**
	 * Length of the running scripted effect timeline; when animTick reaches it both reset and the
	 * battle step advances.
	 */
	private byte animLength;
	byte animTick;
	/**
	 * Seven moving sprites used only by scene effect 17, each {x, y, speed, frame counter}.
	 */
	private short[][] particles;
	/**
	 * Fishing tuning: difficultyLevel caps swimmer types, maxSlots caps catches per cast,
	 * maxWeight caps banked weight, stepSpeed and recoverSpeed are boat and hook speeds in pixels
	 * per tick, timeLimit is the round length in ticks and timeBonusPercent sets how far a rain
	 * spell moves the clock.
	 */
	static byte difficultyLevel;
	static byte maxSlots;
	static short maxWeight;
	static byte stepSpeed;
	static byte recoverSpeed;
	static short timeLimit;
	static byte timeBonusPercent;
	/**
	 * When false, collectRewards adds nothing to the bags.
	 */
	private static boolean keepCatch;
	/**
	 * Per swimmer type, five source rects {x, y, w, h}; rects 0 to 3 are swim frames and rect 4 is
	 * the pose drawn while hanging from the hook.
	 */
	private byte[][][] dishSprites;
	/**
	 * Per type and frame, pixel nudges {x left-moving, y left-moving, x right-moving, y
	 * right-moving} added when drawing a swimmer.
	 */
	private byte[][][] spriteOffsets;
	/**
	 * Boat image rects: rect 0 is always drawn, rect 1 while dry, and rects 2 and 3 alternate
	 * while raining.
	 */
	private byte[][] boatFrames;
	/**
	 * Source rects for obstacle types 0 to 2, which hook entries record as types 6 to 8.
	 */
	private byte[][] obstacleSprites;
	/**
	 * Ten swimmer slots share these parallel arrays: direction (1 moves right), position, type,
	 * speed, animation frame and the hold counter that decides when speed is redrawn.
	 */
	private byte[] facingRight;
	private short[][] positions;
	private byte[] dishTypes;
	private byte[] moveSpeeds;
	private byte[] frameIndices;
	private byte[] frameTimers;
	/**
	 * Obstacle positions and types, sized to half of maxSlots by initFishing.
	 */
	private short[][] obstacles;
	private byte[] obstacleTypes;
	private short[] cachedBuffer;
	/**
	 * Boat offset from its start, clamped to -30..131 by updateFishing; the hook hangs 30 px to
	 * its right.
	 */
	private short offsetX;
	/**
	 * moveState 1 moves the boat each update, right for moveDir 1 and left for moveDir 3.
	 */
	private byte moveState;
	private byte moveDir;
	/**
	 * X of the overhead marker that drifts toward offsetX + 16; resting there for 30 ticks starts
	 * rain.
	 */
	private short pointerX;
	/**
	 * Catches hanging on the current cast as int[] {x offset, y offset, type, flip}; types 0 to 5
	 * are swimmers, 6 to 8 obstacles and 9 a separate image.
	 */
	private Vector ingredientList;
	/**
	 * Banked catches per type index 0 to 9; index i weighs i + 1 in totalWeight.
	 */
	private byte[] ingredientCounts;
	/**
	 * Extra catches per swimmer type earned by same-type hauls; counted in rewards and value but
	 * not in weight.
	 */
	private byte[] bonusCounts;
	/**
	 * Rising multiplier labels {x, y, value, age}, each removed after 20 draws.
	 */
	private Vector floatingTexts;
	/**
	 * Tick counter shared by the fishing rain trigger and the puzzle's show-and-wait timing.
	 */
	private byte idleTicks;
	private boolean raining;
	private byte rainTicks;
	/**
	 * Hook drop below its resting point, 0 to 128 px.
	 */
	private short hookDepth;
	/**
	 * True while the drop key is held and canHook allowed it; the hook sinks while set and rises
	 * otherwise.
	 */
	private boolean lineDown;
	/**
	 * Price total of the last result panel, written by drawResult.
	 */
	static short catchValue;
	/**
	 * Cell indices the player must repeat, in order.
	 */
	private byte[] targetSequence;
	/**
	 * Position in targetSequence: the step being shown during the demonstration and the step to
	 * answer afterwards.
	 */
	private byte sequenceIndex;
	private byte selectedCell;
	private String statusText;
	/**
	 * Whether the selected cell is drawn highlighted.
	 */
	private boolean showTarget;
	/**
	 * Scatter offsets for the icon drawn for each answered step.
	 */
	private short[][] cellPositions;
	/**
	 * True during the demonstration pass, when key presses are ignored and the board plays the
	 * sequence.
	 */
	private boolean firstRound;
	private boolean finished;
	private byte cellCount;
	/**
	 * Outcome flag read after a minigame: set by puzzle answers and by drawResult when anything
	 * was caught.
	 */
	public static boolean puzzleSolved;
	/**
	 * Ticks each step stays active and the answer time limit, both chosen by initPuzzle from the
	 * level.
	 */
	private byte stepTicks;
	private short timeLimitTicks;
	/**
	 * Rows {first level, per-level weight} that levelReward sums piecewise.
	 */
	private final byte[][] levelTable;
	static String[] herbNames;
	
	/**
	 * Publishes this object as instance before building the map, battle scene and effect table,
	 * each of which receives this engine; GameCanvas.instance must already exist since canvas is
	 * copied from it. The map is created at 176 by 220.
	 */
	public GameEngine() {
		cachedBuffer = null;
		firstRound = true;
		levelTable = new byte[][] {
			{
				1, 30
			},
			{
				11, 35
			},
			{
				22, 40
			},
			{
				40, 45
			},
			{
				60, 50
			}
		};		
		GameEngine.instance = this;
		canvas = GameCanvas.instance;
		GameEngine.screen = new GameMap(this, 176, 220);
		actionController = new BattleScene(this);
		new EffectTable(this);
	}
	
	/**
	 * Puts world state back to a new-game baseline: no spawn target, empty bags and learned lists,
	 * zero money and skill points, a fresh 300-byte SceneLoader buffer and a single active member.
	 * It also replaces GameTables.baseStats, whose rows initParty reads.
	 */
	public static void resetWorld() {
		targetX = -1;
		targetY = -1;
		targetDir = -1;
		saveSlot = 0;
		GameEngine.exitRequested = false;
		npcsFrozen = false;
		GameEngine.itemBag = new Vector();
		GameEngine.equipmentBag = new Vector();
		GameEngine.materialBag = new Vector();
		GameEngine.herbBag = new Vector();
		GameEngine.learnedSkills = new Vector();
		GameCanvas.lastKey = 0;
		GameCanvas.colorShift = 0;
		GameEngine.learnedDishes = new Vector();
		GameEngine.learnedFormulas = new Vector();
		SceneLoader.tempBuffer = new byte[300];
		GameEngine.money = 0;
		GameEngine.skillPoints = 0;
		// The chained assignment sets partySlots to {0} and currentNpc to its first element, 0.
		GameEngine.currentNpc = (GameEngine.partySlots = new byte[] {
			0
		})[0];
		BattleScene.paused = false;
		// One row of eight values per role; initParty uses column 7 as the starting level, so the
		// roles begin at levels 1, 5, 12 and 22.
		GameTables.baseStats = new short[][] {
			{
				160,
				40,
				28,
				24,
				20,
				24,
				26,
				1
			},
			{
				140,
				48,
				24,
				26,
				24,
				24,
				24,
				5
			},
			{
				130,
				58,
				26,
				24,
				28,
				24,
				20,
				12
			},
			{
				150,
				52,
				22,
				22,
				26,
				24,
				28,
				22
			}
		};
	}
	
	/**
	 * Queues one frame. While running it draws the map and, unless the map is paused, the sprites,
	 * the title banner and corner labels in menu mode 7, the encounter markers, the wipe and the
	 * effects; otherwise it covers the view with a colour-0 backdrop. The early return for a
	 * paused map also skips tickShake for that frame.
	 */
	public final void render(final Graphics graphics) {
		if (GameEngine.running) {
			GameEngine.screen.render(graphics);
			if (GameMap.paused) {
				return;
			}
			if (GameEngine.npcs != null) {
				for (int i = 0; i < GameEngine.npcs.length; ++i) {
					GameEngine.npcs[i].draw();
				}
			}
			// Overlay elements use world coordinates offset from the camera so they stay fixed on
			// screen.
			final int cameraX = GameMap.cameraX;
			final int cameraY = GameMap.cameraY;
			if (GameCanvas.menuMode == 7 && SceneLoader.ready) {
				// title banner slides down from above
				final byte[] array = {
					-30, -24, -20, -16, -12, -8, -4, 0
				};
				// Box width scales with title length, 20 px per character plus 16, so a
				// 4-character title gets a 96 px box with the text centred in it.
				final byte len = (byte) GameEngine.screen.title.length();
				SpriteQueue.addRect((byte)1, cameraX + 2, cameraY + 2 + array[this.animFrame], len * 20 + 16, 28, true, 20, 4352884, 2000);
				SpriteQueue.addText((byte)4, GameEngine.screen.title, cameraX + 2 + (len * 20 + 16) / 2, cameraY + 4 + 10 + array[this.animFrame], 33, 7208956, 2000);
				if (++this.animFrame >= array.length) {
					this.animFrame = (byte) (array.length - 1);
				}
				SpriteQueue.addOutlinedText((byte)4, "\u83dc\u5355", cameraX + 2, cameraY + GameMap.tileHeight - 2, 36, 5523968, 16777104, 9000);
				// This corner label appears only while the first smsData flag is 0.
				if (PlayerData.smsData[0] == 0) {
					SpriteQueue.addOutlinedText((byte)4, "\u5546\u57ce", cameraX + GameMap.tileWidth - 36, cameraY + GameMap.tileHeight - 2, 36, 5523968, 16777104, 9000);
				}
				// Slot 241 of the scene buffer toggles a third label near the bottom centre.
				if (SceneLoader.tempBuffer[241] == 1) {
					SpriteQueue.addOutlinedText((byte)4, "0\u952e\u56de\u5bb6", cameraX + 88, cameraY + 220 - 23, 33, 0, 16777215, 9000);
				}
			}
			// Markers are drawn unless menu modes 13 to 15 are active, a canvas flash is running,
			// markers are frozen or the scene is not ready; resting markers (state 4) are hidden.
			// Column 5 picks the frame by parity and the depth is y + 30.
			if (GameCanvas.menuMode != 13 && GameCanvas.menuMode != 14 && GameCanvas.menuMode != 15 && GameCanvas.flashTimer == 0 && this.mapNpcs != null && !GameEngine.npcsFrozen && SceneLoader.ready) {
				for (int j = 0; j < this.mapNpcs.length; ++j) {
					if (this.mapNpcs[j][3] != 4) {
						SpriteQueue.addImage(14, this.mapNpcs[j][0] - 10, this.mapNpcs[j][1] - 4, 36,
									(this.mapNpcs[j][5] % 2 == 0) ? (byte) 0 : (byte) 1, this.mapNpcs[j][1] + 30);
					}
				}
			}
			if (GameEngine.refreshRequested) {
				GameCanvas.playWipe();
			}
			EffectTable.updateEffects();
		} else {
			drawCaption(0, 10);
		}
		tickShake();
	}
	
	/**
	 * Advances one logic frame: scene actors (unless cooldown2 is running), roaming encounter
	 * markers, all NPC sprites, then the camera. Markers move only when the scene is ready, they
	 * are not frozen and no script event is pending.
	 */
	public final void update() {
		if (GameCanvas.cooldown2 == 0) {
			SceneLoader.updateActors();
		}
		if (this.mapNpcs != null && SceneLoader.ready && !GameEngine.npcsFrozen && !EventScript.hasPending) {
			// Reference point for all distance checks: the current NPC's position shifted 8 px
			// right and 8 px up.
			final int pX = GameEngine.npcs[GameEngine.currentNpc].posX + 8;
			final int pY = GameEngine.npcs[GameEngine.currentNpc].posY - 8;
			for (int i = 0; i < this.mapNpcs.length; ++i) {
				// State 4 is the rest after an encounter: column 8 counts up, effect 17 spawns at
				// counts 768 and 773, and at 780 the marker returns to patrol with the counter
				// cleared. Entered with a count of 0, the rest lasts 780 ticks.
				if (this.mapNpcs[i][3] == 4) {
					if (this.mapNpcs[i][8] == 768) {
						EffectTable.addEffect(this.mapNpcs[i][0], this.mapNpcs[i][1], 17, 0, this.mapNpcs[i][1] + 30);
					}
					if (this.mapNpcs[i][8] == 773) {
						EffectTable.addEffect(this.mapNpcs[i][0], this.mapNpcs[i][1], 17, 0, this.mapNpcs[i][1] + 30);
					}
					if (++this.mapNpcs[i][8] >= 780) {
						this.mapNpcs[i][3] = 1;
						this.mapNpcs[i][8] = 0;
					}
				} else {
					// States: 0 waits in place, 1 patrols, 2 chases, 3 marks the encounter for one
					// tick.
					switch (this.mapNpcs[i][3]) {
						case 0: {
							// A waiting marker starts chasing once the player is within 30 px on
							// both axes; the chase divisor in column 6 starts at 10.
							if (Math.abs(this.mapNpcs[i][0] - pX) < 31 && Math.abs(this.mapNpcs[i][1] - pY) < 31) {
								this.mapNpcs[i][3] = 2;
								this.mapNpcs[i][6] = 10;
							}
							break;
						}
						case 1: {
							// Direction 0 moves +x, 1 moves -x, 2 moves +y and 3 moves -y, 4 px
							// per tick. Column 4 counts steps; when it passes 12 the XOR with 1
							// swaps 0 with 1 or 2 with 3, so a leg begun at count 0 covers 13
							// steps, 52 px, before turning back.
							final int dirX = this.mapNpcs[i][2] == 0 ? 1 : this.mapNpcs[i][2] == 1 ? -1 : 0;
							final int dirY = this.mapNpcs[i][2] == 2 ? 1 : this.mapNpcs[i][2] == 3 ? -1 : 0;
							this.mapNpcs[i][0] += dirX * 4;
							this.mapNpcs[i][1] += dirY * 4;
							if (++this.mapNpcs[i][4] > 12) {
								this.mapNpcs[i][4] = 0;
								this.mapNpcs[i][2] ^= 1;
							}
							// Patrolling markers notice the player only while repelSteps is 0;
							// waiting markers ignore it.
							if (Math.abs(this.mapNpcs[i][0] - pX) < 31 && Math.abs(this.mapNpcs[i][1] - pY) < 31 && GameCanvas.repelSteps == 0) {
								this.mapNpcs[i][3] = 2;
								this.mapNpcs[i][6] = 10;
							}
							break;
						}
						case 2: {
							if (Math.abs(this.mapNpcs[i][0] - pX) < 31 && Math.abs(this.mapNpcs[i][1] - pY) < 31) {
								// chase the player, speeding up each tick
								final short[] step = new short[2];
								// Each step covers the gap divided by the divisor, which shrinks
								// by one per tick down to 1. Against a still target the step stays
								// constant: a 30 px gap moves 3 px at divisor 10, then 27/9 = 3,
								// 24/8 = 3, and the last 3 px are covered at divisor 1.
								step[0] = (short) ((pX - this.mapNpcs[i][0]) / this.mapNpcs[i][6]);
								step[1] = (short) ((pY - this.mapNpcs[i][1]) / this.mapNpcs[i][6]);
								// When both truncated steps are 0 the marker still creeps one
								// pixel in the positive direction on each axis.
								if (step[0] == 0 && step[1] == 0) {
									step[0] = 1;
									step[1] = 1;
								}
								if (this.mapNpcs[i][6] > 1) {
									this.mapNpcs[i][6]--;
								}
								this.mapNpcs[i][0] += step[0];
								this.mapNpcs[i][1] += step[1];
								// Contact needs the marker within 4 px on both axes, menu mode 7
								// and the player sprite standing exactly on its cell (posX equal
								// to cellX and posY equal to cellY + 1).
								if (Math.abs(this.mapNpcs[i][0] - pX) < 5 && Math.abs(this.mapNpcs[i][1] - pY) < 5 && GameCanvas.menuMode == 7 && GameEngine.npcs[GameEngine.currentNpc].posX == GameEngine.npcs[GameEngine.currentNpc].cellX && GameEngine.npcs[GameEngine.currentNpc].posY == GameEngine.npcs[GameEngine.currentNpc].cellY + 1) {
									this.mapNpcs[i][3] = 3;
									final boolean alerted = this.mapNpcs[i][7] == 1;
									GameEngine.enemySpawns = null;
									GameEngine.enemyNames = null;
									GameEngine.enemyLevels = null;
									int count;
									// A lone player meets 1 or 2 enemies, a larger party 2 or 3.
									switch (GameEngine.partySlots.length) {
										case 1: {
											count = randomRange(1, 2);
											break;
										}
										default: {
											count = randomRange(2, 3);
											break;
										}
									}
									GameEngine.enemySpawns = new short[count][2];
									GameEngine.enemyNames = new String[count];
									GameEngine.enemyLevels = new byte[count];
									for (int k = 0; k < GameEngine.enemySpawns.length; ++k) {
										// Each enemy is a random pick from the map's tags, with
										// the matching extraTags entry as its name and the map
										// level as its level; randomInt includes its upper bound,
										// so every tag can be picked.
										final byte pick = (byte) randomInt(GameEngine.screen.tags.length - 1);
										GameEngine.enemySpawns[k][0] = GameEngine.screen.tags[pick];
										GameEngine.enemyNames[k] = GameEngine.screen.extraTags[pick];
										GameEngine.enemyLevels[k] = GameEngine.screen.level;
										GameEngine.enemySpawns[k][1] = 100;
									}
									// Sets the player sprite state and battle flags, then switches
									// to menu state 20; the alert flag is stored last.
									GameEngine.npcs[GameEngine.currentNpc].setState(-1);
									BattleScene.playerTurn = true;
									BattleScene.battleLocked = false;
									BattleScene.paused = false;
									GameCanvas.setState((byte)20);
									this.npcAlerted = alerted;
								}
								break;
							}
							// The player left the 30 px box before contact, so the marker falls
							// back to waiting, even if it was patrolling before the chase.
							this.mapNpcs[i][3] = 0;
							break;
						}
						// Rest begins with column 8 at 0, since that column is raised only in
						// state 4 and cleared when the rest ends.
						case 3: {
							this.mapNpcs[i][3] = 4;
							break;
						}
						default: {
							break;
						}
					}
					// Column 5 cycles 0, 1, 2; render draws frame 0 for even values, so frame 0
					// shows two ticks out of three.
					if (++this.mapNpcs[i][5] >= 3) {
						this.mapNpcs[i][5] = 0;
					}
				}
			}
		}
		updateNpcs();
		// Map 80 centres the camera on the selected tower entry instead of the player.
		if (GameEngine.screen.mapId == 80) {
			GameEngine.focusX = GameMap.towerTable[GameMap.selectedTower][0];
			GameEngine.focusY = GameMap.towerTable[GameMap.selectedTower][1];
		} else if (!GameEngine.cameraLocked) {
			// Otherwise, unless cameraLocked is set, the focus follows the current NPC's movement
			// accumulator shifted by half a tile.
			GameEngine.focusX = GameEngine.npcs[GameEngine.currentNpc].moveAccumX + GameMap.tileSizeX / 2;
			GameEngine.focusY = GameEngine.npcs[GameEngine.currentNpc].moveAccumY - GameMap.tileSizeX / 2;
		}
		GameEngine.screen.dragTo(GameEngine.focusX, GameEngine.focusY);
		GameEngine.screen.update();
	}
	
	/**
	 * Ticks every loaded NPC sprite; does nothing before any NPC array is loaded.
	 */
	public static void updateNpcs() {
		if (GameEngine.npcs != null) {
			for (int i = 0; i < GameEngine.npcs.length; ++i) {
				GameEngine.npcs[i].update();
			}
		}
	}
	
	/**
	 * Returns the index of the first visible NPC other than the current one whose cell equals
	 * (cellX, cellY), or -1; it also returns -1 while the scene is not ready or only one NPC
	 * exists.
	 */
	public static int findNpcAt(final int cellX, final int cellY) {
		if (GameEngine.npcs.length > 1 && SceneLoader.ready) {
			for (int n = 0; n < GameEngine.npcs.length; ++n) {
				if (n != GameEngine.currentNpc && GameEngine.npcs[n].visible && cellX == GameEngine.npcs[n].cellX && cellY == GameEngine.npcs[n].cellY) {
					return n;
				}
			}
			return -1;
		}
		return -1;
	}
	
	/**
	 * Puts the controlled NPC into its waiting state when NPCs are loaded.
	 */
	public static void updateCurrentNpc() {
		if (GameEngine.npcs == null) {
			return;
		}
		GameEngine.npcs[GameEngine.currentNpc].setWaiting();
	}
	
	/**
	 * Forwards a key code to the controlled NPC.
	 */
	public static void dispatchNpcAction(final int n) {
		GameEngine.npcs[GameEngine.currentNpc].handleKey(n);
	}
	
	/**
	 * Records where the controlled NPC should appear after the next load; phase 30 of stepPhase
	 * applies it only when all three values differ from -1.
	 */
	public static void setTarget(final int x, final int y, final int dir, final boolean visible) {
		GameEngine.targetX = (short) x;
		GameEngine.targetY = (short) y;
		GameEngine.targetDir = (short) dir;
		GameEngine.targetActive = visible;
	}
	
	/**
	 * Replaces the NPC array with one Sprite per row of npcData, sprite index equal to the row.
	 * The array is cleared first, so a null input leaves no NPCs and the null checks elsewhere
	 * skip them.
	 */
	public static void loadNpcs(final short[][] npcData) {
		GameEngine.npcs = null;
		if (npcData == null) {
			System.out.println("Load npc Data Fail");
			return;
		}
		GameEngine.npcs = new Sprite[npcData.length];
		for (int i = 0; i < GameEngine.npcs.length; ++i) {
			GameEngine.npcs[i] = new Sprite(GameEngine.instance, i);
			GameEngine.npcs[i].load(npcData[i]);
		}
	}
	
	/**
	 * Switches the canvas to state 14 and arms the next scene load: phase 15 of stepPhase reads
	 * saveSlot n while saveRequested is set. Any pending script event is dropped.
	 */
	public static void requestScene(final int n) {
		GameCanvas.setState((byte) 14);
		GameEngine.saveRequested = true;
		GameEngine.saveSlot = (byte) n;
		EventScript.hasPending = false;
	}
	
	/**
	 * startFlash(3, c) stores 6; successive calls decrement to 5, 4, 3, 2, 1, 0 and paint only on
	 * 5, 3 and 1, giving three single-frame flashes with gaps between them. Once the count is 0
	 * nothing more is drawn.
	 */
	public static void drawFlash() {
		if (GameEngine.flashTicks != 0 && --GameEngine.flashTicks % 2 != 0) {
			SpriteQueue.addRect((byte)1, GameMap.cameraX, GameMap.cameraY, GameMap.tileWidth, GameMap.tileHeight, true, 20, GameEngine.flashColor, 4999);
		}
	}
	
	static void startFlash(final int ticks, final int color) {
		// The doubled count is kept in a byte, so ticks above 63 wrap.
		GameEngine.flashTicks = (byte) (ticks << 1);
		GameEngine.flashColor = color;
	}
	
	/**
	 * Each call uses one tick: the camera moves by +shakeStep when the remaining count is even, by
	 * -shakeStep when odd and not at all on the final tick, so with step 2 it alternates by 2 px.
	 * The result is clamped between -2 and the map height minus the view height, with the upper
	 * clamp applied last. A negative count is never decremented and moves nothing.
	 */
	public static void tickShake() {
		if (GameEngine.shakeLeft == 0) {
			return;
		}
		if (GameEngine.shakeLeft > 0) {
			--GameEngine.shakeLeft;
		}
		GameMap.cameraY += (short) ((GameEngine.shakeLeft > 0) ? ((GameEngine.shakeLeft % 2 == 0) ? GameEngine.shakeStep : (-GameEngine.shakeStep)) : 0);
		GameMap.cameraY = (short) Math.max((int) GameMap.cameraY, -2);
		GameMap.cameraY = (short) Math.min((int) GameMap.cameraY, GameMap.mapSize[1] * GameMap.tileSizeY - GameMap.tileHeight);
	}
	
	/**
	 * Opens a list menu: hint title, items, first entry selected, canvas state 11; the paused flag
	 * goes to GameCanvas and the dialog is not full-screen.
	 */
	static void openMenu(final String title, final String[] menuItems, final boolean paused) {
		GameCanvas.hintText = title;
		GameCanvas.menuItems = menuItems;
		GameCanvas.choice = 0;
		GameCanvas.setState((byte) 11);
		GameCanvas.paused = paused;
		GameCanvas.fullScreenDialog = false;
	}
	
	/**
	 * Returns 0..max inclusive from the absolute value of a random int; max must be at least 0,
	 * since -1 makes the modulus zero and throws ArithmeticException.
	 */
	public static int randomInt(final int max) {
		return Math.abs(GameEngine.random.nextInt()) % (max + 1);
	}
	
	/**
	 * Inclusive on both ends and order-free: randomRange(4, 10) and randomRange(10, 4) both yield
	 * one of the seven values 4 to 10; equal bounds return that bound without drawing.
	 */
	public static int randomRange(final int n, final int n2) {
		if (n == n2) {
			return n;
		}
		int n3;
		int n4;
		if (n > n2) {
			n3 = n2;
			n4 = n;
		} else {
			n3 = n;
			n4 = n2;
		}
		return Math.abs(GameEngine.random.nextInt()) % (n4 - n3 + 1) + n3;
	}
	
	/**
	 * Runs one loading step per call and advances phase, so heavy work spreads over frames;
	 * unlisted phase values only advance. The order is teardown (1), flag reset (10), scene load
	 * if requested (15), shared maps (20), room sprites (25), player placement (30), strings and
	 * markers (35); at 40 it polls SceneLoader.isInitDone and returns true once loading is done.
	 * Phase 25 reads npcs and phase 35 sets npcs[0] visible, so an NPC array must exist by then.
	 */
	public final boolean stepPhase() {
		switch (phase) {
			case 1:
				GameEngine.npcs = null;
				GameTables.layerC = null;
				GameTables.layerD = null;
				GameTables.scriptTable = null;
				GameTables.layerA = null;
				GameTables.layerB = null;
				GameTables.animFrames = null;
				GameTables.tableE = null;
				GameTables.layerE = null;
				GameTables.tableB = null;
				GameTables.tableA = null;
				GameTables.tableD = null;
				GameTables.tableC = null;
				// Empty keep-lists unload every image and tile.
				SpriteQueue.unloadImagesExcept(new int[0]);
				SpriteQueue.unloadTilesExcept(new int[0]);
				GameEngine.enemySpawns = null;
				this.actionController.releaseUnits();
				GameEngine.screen.unloadMap();
				SceneLoader.reset();
				EventScript.reset();
				EffectTable.effects.removeAllElements();
				System.gc();
				break;
			case 10:
				EventScript.hookIndex = -1;
				this.animFrame = 0;
				GameEngine.exitRequested = false;
				GameMap.resetCamera(0, 0);
				GameEngine.sceneId = 0;
				GameEngine.cameraLocked = false;
				BattleScene.battleLocked = false;
				BattleScene.escaped = false;
				GameMap.scrollSpeed = 10;
				BattleScene.playerTurn = true;
				GameCanvas.animTick = 0;
				GameEngine.currentNpc = 0;
				GameEngine.paused = false;
				GameEngine.npcsFrozen = false;
				BattleScene.paused = false;
				GameEngine.running = true;
				System.gc();
				break;
			case 15:
				if (GameEngine.saveRequested) {
					try {
						// A failed load only prints the slot number; the flag is still cleared and
						// loading continues.
						SceneLoader.loadScene(GameEngine.saveSlot);
					} catch (Exception ex) {
						System.out.println(new StringBuffer().append(GameEngine.saveSlot).append("\u5173\u51fa\u9519").toString());
					}
					GameEngine.saveRequested = false;
				}
				System.gc();
				break;
			case 20:
				this.loadSceneMaps();
				GameEngine.screen.load();
				System.gc();
				break;
			case 25:
				this.loadRoomSprites();
				System.gc();
				break;
			case 30:
				// Placement copies the stored direction into all four direction fields and resyncs
				// the cell; the target values themselves are left as they are.
				if (GameEngine.npcs != null && GameEngine.targetX != -1 && GameEngine.targetY != -1 && GameEngine.targetDir != -1) {
					GameEngine.npcs[GameEngine.currentNpc].posX = GameEngine.targetX;
					GameEngine.npcs[GameEngine.currentNpc].posY = GameEngine.targetY;
					final Sprite sprite = GameEngine.npcs[GameEngine.currentNpc];
					final short targetDir = GameEngine.targetDir;
					sprite.queuedDirection = targetDir;
					sprite.animDir = targetDir;
					sprite.lastDirection = targetDir;
					sprite.direction = targetDir;
					GameEngine.npcs[GameEngine.currentNpc].visible = GameEngine.targetActive;
					GameEngine.npcs[GameEngine.currentNpc].syncCell();
				}
				break;
			case 35:
				// Material names and prices are read once and kept across scene loads.
				if (GameTables.materialNames == null) {
					this.loadRawStrings();
				}
				this.loadMapNpcs();
				GameEngine.saveRequested = false;
				GameEngine.npcs[0].visible = true;
				SpriteQueue.reset(100);
				break;
			case 40:
				// Returning here without incrementing keeps the loader polling phase 40 until init
				// is done.
				return SceneLoader.isInitDone();
			default:
				break;
		}
		++phase;
		return false;
	}
	
	/**
	 * Queues a filled 16 by 8 ellipse (a full 360-degree arc) centred on (n, n2) in colour 0 at
	 * depth n6.
	 */
	public static void drawShadow(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
		SpriteQueue.addRoundRect((byte)2, n - 8, n2 - 4, 16, 8, 0, 360, true, 20, 0, n6);
	}
	
	/**
	 * Recomputes all four role units, active or not.
	 */
	static void updatePartyMembers() {
		for (int i = 0; i < 4; ++i) {
			GameEngine.party[i].resetStats();
		}
	}
	
	/**
	 * Reloads skill modifiers for every role that has talents.
	 */
	static void refreshPartyStatus() {
		for (int i = 0; i < 4; ++i) {
			if (GameEngine.party[i].talents != null) {
				GameEngine.party[i].loadSkillMods();
			}
		}
	}
	
	/**
	 * Saves the player's spot and facing as the spawn target so phase 30 restores it when the
	 * field reloads, frees images, clears map spawns, builds the battle from partySlots and
	 * enemySpawns and resets the battle step counters. enemySpawns must already be filled by the
	 * encounter code or by startBattle.
	 */
	public final void enterBattle() {
		setTarget(GameEngine.npcs[GameEngine.currentNpc].posX, GameEngine.npcs[GameEngine.currentNpc].posY,
				GameEngine.npcs[GameEngine.currentNpc].lastDirection, GameEngine.npcs[GameEngine.currentNpc].visible);
		SpriteQueue.unloadImagesExcept(new int[0]);
		GameEngine.screen.clearSpawns();
		this.actionController.setupBattle(GameEngine.partySlots, GameEngine.enemySpawns);
		BattleScene.stepCounter = 0;
		BattleScene.waitTicks = 0;
		this.actionController.setTurn((byte)(-1));
	}
	
	/**
	 * Queues one enemy for startBattle; the three numbers are narrowed to bytes, so values outside
	 * -128..127 wrap.
	 */
	public static void addEnemy(final int n, final int n2, final int n3, final String s) {
		GameEngine.pendingEnemies.addElement(new byte[] {
			(byte) n, (byte) n2, (byte) n3
		});
		GameEngine.pendingEnemyNames.addElement(new String(s));
	}
	
	/**
	 * Moves the queued enemies into enemySpawns, enemyLevels and enemyNames in queue order,
	 * empties both queues and opens canvas state 20. b makes the enemy side act first by clearing
	 * playerTurn, and b2 sets battleLocked.
	 */
	public static void startBattle(final boolean b, final boolean b2) {
		final byte count = (byte) GameEngine.pendingEnemies.size();
		GameEngine.enemySpawns = new short[count][2];
		GameEngine.enemyLevels = new byte[count];
		GameEngine.enemyNames = new String[count];
		for (int i = 0; i < count; ++i) {
			final byte[] array = (byte[]) GameEngine.pendingEnemies.elementAt(i);
			GameEngine.enemySpawns[i][0] = array[0];
			GameEngine.enemySpawns[i][1] = array[1];
			GameEngine.enemyLevels[i] = array[2];
			final String s = (String) GameEngine.pendingEnemyNames.elementAt(i);
			GameEngine.enemyNames[i] = s;
		}
		GameEngine.pendingEnemies.removeAllElements();
		GameEngine.pendingEnemyNames.removeAllElements();
		BattleScene.playerTurn = !b;
		BattleScene.battleLocked = b2;
		GameCanvas.setState((byte)20);
	}
	
	/**
	 * Builds all four role units: name from roleNames, starting level from column 7 of baseStats,
	 * an icon named r plus the slot, and per-role starting equipment, skill and talent; then
	 * recomputes stats and fills hp, mp and energy to their maxima.
	 */
	public final void initParty() {
		GameEngine.party = new Unit[4];
		for (int i = 0; i < 4; ++i) {
			GameEngine.party[i] = new Unit(this);
			final Unit unit3 = GameEngine.party[i];
			final byte b = (byte) i;
			unit3.index = b;
			unit3.name = GameTables.roleNames[unit3.index];
			unit3.level = (byte) GameTables.baseStats[unit3.index][7];
			unit3.slot = unit3.index;
			// Looks up an image name such as r2 in SpriteQueue.imageNames; -1 when absent.
			unit3.iconIndex = indexOfIcon(new StringBuffer().append("r").append(unit3.slot).toString());
			unit3.shield = 0;
			unit3.talents = null;
			unit3.learnedSkills = null;
			switch (b) {
				case 0: {
					// Rows are {id, -1}; role 0 sets only its first row, the other rows hold -1.
					unit3.equipment = new byte[][] {
						{ 0, -1 },
						{ -1, -1 },
						{ -1, -1 },
						{ -1, -1 }
					};
					unit3.learnedSkills = new byte[] { 1 };
					// Talent rows are {talent id, rank}; each role starts with one talent at rank
					// 1.
					unit3.talents = new byte[][] {
						{ 0, 1 }
					};
					break;
				}
				case 1: {
					unit3.equipment = new byte[][] {
						{ 6, -1 },
						{ 27, -1 },
						{ 21, -1 },
						{ -1, -1 }
					};
					unit3.learnedSkills = new byte[] { 10 };
					unit3.talents = new byte[][] {
						{ 20, 1 }
					};
					break;
				}
				case 2: {
					unit3.equipment = new byte[][] {
						{ 16, -1 },
						{ 27, -1 },
						{ 22, -1 },
						{ -1, -1 }
					};
					unit3.learnedSkills = new byte[] { 16 };
					unit3.talents = new byte[][] {
						{ 32, 1 }
					};
					break;
				}
				case 3: {
					unit3.equipment = new byte[][] {
						{ 12, -1 },
						{ 28, -1 },
						{ 23, -1 },
						{ -1, -1 }
					};
					unit3.learnedSkills = new byte[] { 21 };
					unit3.talents = new byte[][] {
						{ 40, 1 }
					};
					break;
				}
				default: {
					break;
				}
			}
			// Stats are recomputed first so the maxima copied below are current.
			unit3.resetStats();
			unit3.hp = unit3.maxHp;
			unit3.mp = unit3.maxMp;
			unit3.energy = unit3.maxEnergy;
			unit3.exp = 0;
		}
	}
	
	/**
	 * Fills the view, extended 20 px above and below, with one solid colour at the given layer;
	 * the effect timelines use it as a backdrop and as a flash.
	 */
	static void drawCaption(final int color, final int layer) {
		SpriteQueue.addRect((byte)1, GameMap.cameraX, GameMap.cameraY - 20, GameMap.tileWidth, GameMap.tileHeight + 40, true, 20, color, layer);
	}
	
	/**
	 * Advances the battle step counter; the effect timelines call it when they finish.
	 */
	static void nextStep() {
		++BattleScene.stepCounter;
	}
	
	/**
	 * Reads /data/b<mapId>.bin into encounter markers; a missing file leaves none. File columns 1
	 * and 2 give the position and column 3 the patrol direction or -1; rows with -1 wait in place
	 * (state 0) and the rest patrol (state 1).
	 */
	private void loadMapNpcs() {
		mapNpcs = null;
		final short[][] shortGrid = loadShortGrid(new StringBuffer().append("/data/b").append(GameEngine.screen.mapId).append(".bin").toString());
		if (shortGrid == null) {
			return;
		}		
		mapNpcs = new short[shortGrid.length][9];
		for (int i = 0; i < mapNpcs.length; ++i) {
			mapNpcs[i][0] = shortGrid[i][1];
			mapNpcs[i][1] = shortGrid[i][2];
			if (shortGrid[i][3] == -1) {
				mapNpcs[i][2] = 0;
				mapNpcs[i][3] = 0;
			} else {
				mapNpcs[i][2] = shortGrid[i][3];
				// File directions are remapped to the ones update moves by: 0 becomes 3, 1 becomes
				// 0, 3 becomes 1 and 2 is kept.
				switch (mapNpcs[i][2]) {
					case 0: {
						mapNpcs[i][2] = 3;
						break;
					}
					case 1: {
						mapNpcs[i][2] = 0;
						break;
					}
					case 3: {
						mapNpcs[i][2] = 1;
						break;
					}
					default: {
						break;
					}
				}
				mapNpcs[i][3] = 1;
				// A random starting step 0 to 12 staggers the markers; +x and +y patrols are moved
				// forward 4 px per step, so step 5 shifts the start by 20 px and the marker sits
				// where it would be after that many steps. -x and -y patrols are not shifted.
				mapNpcs[i][4] = (short) randomInt(12);
				switch (mapNpcs[i][2]) {
					case 0: {
						mapNpcs[i][0] += mapNpcs[i][4] << 2;
						break;
					}
					case 2: {
						mapNpcs[i][1] += mapNpcs[i][4] << 2;
						break;
					}
					default: {
						break;
					}
				}
			}
			// Random animation phase 0 to 2.
			mapNpcs[i][5] = (short)randomInt(2);
		}
	}
	
	/**
	 * Linear search over image names; -1 when not found.
	 */
	public static short indexOfIcon(final String s) {
		for (int i = 0; i < SpriteQueue.imageNames.length; ++i) {
			if (s.equals(SpriteQueue.imageNames[i])) {
				return (short)i;
			}
		}
		return -1;
	}
	
	/**
	 * Loads six shared sprite tables from fixed files; a missing file leaves its table null.
	 */
	public final void loadSceneMaps() {
		GameTables.tableE = this.loadRects("/data/fp_c.bin");
		GameTables.layerE = this.loadAnimFrames("/data/fp_m.bin");
		GameTables.tableB = this.loadRects("/data/bed_c.bin");
		GameTables.tableA = this.loadMaskData("/data/bed_f.bin");
		GameTables.tableD = this.loadRects("/data/wf_c.bin");
		GameTables.tableC = this.loadMaskData("/data/wf_f.bin");
	}
	
	/**
	 * Allocates 50 sprite slots and loads rects, masks and frames for every NPC sprite id below
	 * 50, keyed by id, so NPCs sharing an id write the same slot. Then 30 effect slots are filled
	 * for the ids in EffectTable.typesA, which must be below 30.
	 */
	public final void loadRoomSprites() {
		GameTables.layerA = new byte[50][][];
		GameTables.layerB = new byte[50][][];
		GameTables.animFrames = new byte[50][][][];
		for (int i = 0; i < GameEngine.npcs.length; ++i) {
			if (GameEngine.npcs[i].spriteId < 50) {
				GameTables.layerA[GameEngine.npcs[i].spriteId] = this.loadRects(new StringBuffer().append("/data/s").append(GameEngine.npcs[i].spriteId).append("_c.bin").toString());
				GameTables.layerB[GameEngine.npcs[i].spriteId] = this.loadMaskData(new StringBuffer().append("/data/s").append(GameEngine.npcs[i].spriteId).append("_f.bin").toString());
				GameTables.animFrames[GameEngine.npcs[i].spriteId] = this.loadAnimFrames(new StringBuffer().append("/data/s").append(GameEngine.npcs[i].spriteId).append("_m.bin").toString());
			}
		}
		GameTables.layerC = new byte[30][][];
		GameTables.layerD = new byte[30][][];
		GameTables.scriptTable = new byte[30][][][];
		for (int j = 0; j < EffectTable.typesA.length; ++j) {
			GameTables.layerC[EffectTable.typesA[j]] = this.loadRects(new StringBuffer().append("/data/e").append(EffectTable.typesA[j]).append("_c.bin").toString());
			GameTables.layerD[EffectTable.typesA[j]] = this.loadMaskData(new StringBuffer().append("/data/e").append(EffectTable.typesA[j]).append("_f.bin").toString());
			GameTables.scriptTable[EffectTable.typesA[j]] = this.loadAnimFrames(new StringBuffer().append("/data/e").append(EffectTable.typesA[j]).append("_m.bin").toString());
		}
	}
	
	/**
	 * Loads party sprite sheets into four slots keyed by role index plus an adjustment table per
	 * role, then replaces the effect tables with 50 slots filled for EffectTable.typesB, dropping
	 * the room effect set.
	 */
	public final void loadRegionData() {
		GameTables.sheetA = new byte[4][][];
		GameTables.sheetB = new byte[4][][];
		GameTables.sheetC = new byte[4][][];
		for (int i = 0; i < GameEngine.partySlots.length; ++i) {
			GameTables.sheetA[GameEngine.partySlots[i]] = this.loadRects(new StringBuffer().append("/data/r").append(GameEngine.partySlots[i]).append("_c.bin").toString());
			GameTables.sheetB[GameEngine.partySlots[i]] = this.loadMaskData(new StringBuffer().append("/data/r").append(GameEngine.partySlots[i]).append("_f.bin").toString());
		}
		for (int j = 0; j < GameEngine.partySlots.length; ++j) {
			GameTables.sheetC[GameEngine.partySlots[j]] = this.loadRects(new StringBuffer().append("/data/adjust").append(GameEngine.partySlots[j]).append(".bin").toString());
		}
		GameTables.layerC = new byte[50][][];
		GameTables.layerD = new byte[50][][];
		GameTables.scriptTable = new byte[50][][][];
		for (int k = 0; k < EffectTable.typesB.length; ++k) {
			GameTables.layerC[EffectTable.typesB[k]] = this.loadRects(new StringBuffer().append("/data/e").append(EffectTable.typesB[k]).append("_c.bin").toString());
			GameTables.layerD[EffectTable.typesB[k]] = this.loadMaskData(new StringBuffer().append("/data/e").append(EffectTable.typesB[k]).append("_f.bin").toString());
			GameTables.scriptTable[EffectTable.typesB[k]] = this.loadAnimFrames(new StringBuffer().append("/data/e").append(EffectTable.typesB[k]).append("_m.bin").toString());
		}
	}
	
	/**
	 * Reads equip.dat: a short record count, then per record a length-prefixed UTF-8 name followed
	 * by the byte and short fields in the order below. Any read error, including a missing
	 * resource failing at the first read, is caught and printed, and records not yet read stay
	 * null.
	 */
	public final void loadEquipment() {
		final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("equip.dat"));
		try {
			final short n;
			GameEngine.equipments = new SpriteData[n = dataInputStream.readShort()];
			for (int i = 0; i < GameEngine.equipments.length; ++i) {
				GameEngine.equipments[i] = new SpriteData(this);
				final byte[] b = new byte[dataInputStream.readShort()];
				dataInputStream.readFully(b);
				GameEngine.equipments[i].name = new String(b, "UTF-8");
				GameEngine.equipments[i].bonusType = dataInputStream.readByte();
				GameEngine.equipments[i].requiredLevel = dataInputStream.readByte();
				GameEngine.equipments[i].attack = dataInputStream.readShort();
				GameEngine.equipments[i].defense = dataInputStream.readShort();
				GameEngine.equipments[i].spirit = dataInputStream.readShort();
				GameEngine.equipments[i].speed = dataInputStream.readShort();
				GameEngine.equipments[i].luck = dataInputStream.readShort();
				GameEngine.equipments[i].category = dataInputStream.readByte();
				GameEngine.equipments[i].bonusValue = dataInputStream.readByte();
				GameEngine.equipments[i].price = dataInputStream.readShort();
			}
			dataInputStream.close();
		} catch (Exception ex) {
			System.out.println("equipment data error!");
		}
	}
	
	/**
	 * Same record style as equip.dat; the trailing string is either the literal null or
	 * comma-separated numbers read in pairs, so 3,1,4,2 gives {{3,1},{4,2}} and an odd last number
	 * is dropped.
	 */
	public final void loadItems() {
		final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("item.dat"));
		try {
			final short n;
			GameEngine.items = new SpriteInfo[n = dataInputStream.readShort()];
			for (int i = 0; i < GameEngine.items.length; ++i) {
				GameEngine.items[i] = new SpriteInfo(this);
				final byte[] b = new byte[dataInputStream.readShort()];
				dataInputStream.readFully(b);
				GameEngine.items[i].name = new String(b, "UTF-8");
				GameEngine.items[i].kind = dataInputStream.readByte();
				GameEngine.items[i].target = dataInputStream.readByte();
				GameEngine.items[i].flags = dataInputStream.readByte();
				GameEngine.items[i].width = dataInputStream.readShort();
				GameEngine.items[i].height = dataInputStream.readShort();
				GameEngine.items[i].frames = dataInputStream.readByte();
				GameEngine.items[i].price = dataInputStream.readShort();
				final byte[] b2 = new byte[dataInputStream.readShort()];
				dataInputStream.readFully(b2);
				final String s = new String(b2, "UTF-8");
				if (s.equals("null")) {
					GameEngine.items[i].frameData = null;
				} else {
					final String[] split = EventScript.split(s, ",");
					GameEngine.items[i].frameData = new byte[split.length / 2][2];
					for (int j = 0; j < split.length / 2; ++j) {
						GameEngine.items[i].frameData[j][0] = (byte) EventScript.toInt(split[j * 2]);
						GameEngine.items[i].frameData[j][1] = (byte) EventScript.toInt(split[j * 2 + 1]);
					}
				}
			}
			dataInputStream.close();
		} catch (Exception ex) {
			System.out.println("item data error!");
		}
	}
	
	/**
	 * Each fighter gets a row of 12 stats; column 0 is read before the skill id list and the rest
	 * after it, in file order.
	 */
	public final void loadFighters() {
		final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("fighter.dat"));
		try {
			final short n;
			GameTables.fighterSkills = new byte[n = dataInputStream.readShort()][];
			GameTables.fighterStats = new short[n][12];
			for (int i = 0; i < n; ++i) {
				GameTables.fighterStats[i][0] = dataInputStream.readByte();
				final byte[] b = new byte[dataInputStream.readShort()];
				dataInputStream.readFully(b);
				final String s = new String(b, "UTF-8");
				if (s.equals("null")) {
					GameTables.fighterSkills[i] = null;
				} else {
					final String[] split = EventScript.split(s, ",");
					GameTables.fighterSkills[i] = new byte[split.length];
					for (int j = 0; j < split.length; ++j) {
						GameTables.fighterSkills[i][j] = (byte) EventScript.toInt(split[j]);
					}
				}
				GameTables.fighterStats[i][1] = dataInputStream.readByte();
				GameTables.fighterStats[i][2] = dataInputStream.readShort();
				GameTables.fighterStats[i][3] = dataInputStream.readByte();
				GameTables.fighterStats[i][4] = dataInputStream.readByte();
				GameTables.fighterStats[i][5] = dataInputStream.readByte();
				GameTables.fighterStats[i][6] = dataInputStream.readByte();
				GameTables.fighterStats[i][7] = dataInputStream.readByte();
				GameTables.fighterStats[i][8] = dataInputStream.readByte();
				GameTables.fighterStats[i][9] = dataInputStream.readByte();
				GameTables.fighterStats[i][10] = dataInputStream.readShort();
				GameTables.fighterStats[i][11] = dataInputStream.readByte();
			}
			dataInputStream.close();
		} catch (Exception ex) {
			System.out.println("fighter data error!");
		}
	}
	
	/**
	 * Material names with single-byte prices, both indexed by material id.
	 */
	public final void loadRawStrings() {
		final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("raw.dat"));
		try {
			final short n;
			GameTables.materialNames = new String[n = dataInputStream.readShort()];
			GameTables.materialPrices = new byte[n];
			for (int i = 0; i < n; ++i) {
				final byte[] b = new byte[dataInputStream.readShort()];
				dataInputStream.readFully(b);
				GameTables.materialNames[i] = new String(b, "UTF-8");
				GameTables.materialPrices[i] = dataInputStream.readByte();
			}
			dataInputStream.close();
		} catch (Exception ex) {
			System.out.println("raw data error!");
		}
	}
	
	/**
	 * Each line of the two task files is split on spaces; fields 1 and 2 are kept and field 0 is
	 * skipped. A line with fewer than three fields throws ArrayIndexOutOfBoundsException, which is
	 * not caught here.
	 */
	public static void loadTasks() {
		final String[] split = EventScript.split(SceneLoader.readResource("/mainTask.txt"), "\n");
		GameTables.textA = new String[split.length][2];
		for (int i = 0; i < GameTables.textA.length; ++i) {
			final String[] split2 = EventScript.split(split[i], " ");
			GameTables.textA[i][0] = split2[1];
			GameTables.textA[i][1] = split2[2];
		}
		final String[] split3 = EventScript.split(SceneLoader.readResource("/subTask.txt"), "\n");
		GameTables.textB = new String[split3.length][2];
		for (int j = 0; j < GameTables.textB.length; ++j) {
			final String[] split4 = EventScript.split(split3[j], " ");
			GameTables.textB[j][0] = split4[1];
			GameTables.textB[j][1] = split4[2];
		}
	}
	
	/**
	 * Two optional comma lists follow the fixed fields, each either the literal null or numbers;
	 * revive percent, points, special, costs and rank come after them.
	 */
	public final void loadSkills() {
		final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("skill.dat"));
		try {
			final short n;
			GameEngine.skills = new SpriteInfo2[n = dataInputStream.readShort()];
			for (int i = 0; i < GameEngine.skills.length; ++i) {
				GameEngine.skills[i] = new SpriteInfo2(this);
				final byte[] b = new byte[dataInputStream.readShort()];
				dataInputStream.readFully(b);
				GameEngine.skills[i].name = new String(b, "UTF-8");
				GameEngine.skills[i].kind = dataInputStream.readByte();
				GameEngine.skills[i].frameCount = dataInputStream.readByte();
				GameEngine.skills[i].target = dataInputStream.readByte();
				GameEngine.skills[i].animation = dataInputStream.readByte();
				GameEngine.skills[i].health = dataInputStream.readByte();
				final byte[] b2 = new byte[dataInputStream.readShort()];
				dataInputStream.readFully(b2);
				final String s = new String(b2, "UTF-8");
				if (s.equals("null")) {
					GameEngine.skills[i].frames = null;
				} else {
					final String[] split = EventScript.split(s, ",");
					GameEngine.skills[i].frames = new short[split.length];
					for (int j = 0; j < split.length; ++j) {
						GameEngine.skills[i].frames[j] = (short)EventScript.toInt(split[j]);
					}
				}
				final byte[] b3 = new byte[dataInputStream.readShort()];
				dataInputStream.readFully(b3);
				final String s2 = new String(b3, "UTF-8");
				if (s2.equals("null")) {
					GameEngine.skills[i].frameIndices = null;
				} else {
					final String[] split2 = EventScript.split(s2, ",");
					GameEngine.skills[i].frameIndices = new byte[split2.length];
					for (int k = 0; k < split2.length; ++k) {
						GameEngine.skills[i].frameIndices[k] = (byte) EventScript.toInt(split2[k]);
					}
				}
				GameEngine.skills[i].revivePercent = dataInputStream.readShort();
				GameEngine.skills[i].points = dataInputStream.readInt();
				GameEngine.skills[i].special = dataInputStream.readByte();
				GameEngine.skills[i].mpCost = dataInputStream.readShort();
				GameEngine.skills[i].energyCost = (short)dataInputStream.readByte();
				GameEngine.skills[i].rank = dataInputStream.readByte();
			}
			dataInputStream.close();
		} catch (Exception ex) {
			System.out.println("skill data error!");
		}
	}
	
	/**
	 * The values string is kept raw; describeTalent splits it later.
	 */
	public final void loadTalents() {
		final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("talent.dat"));
		try {
			final short n;
			GameEngine.talents = new EventData[n = dataInputStream.readShort()];
			for (int i = 0; i < GameEngine.talents.length; ++i) {
				GameEngine.talents[i] = new EventData(this);
				final byte[] b = new byte[dataInputStream.readShort()];
				dataInputStream.readFully(b);
				GameEngine.talents[i].label = new String(b, "UTF-8");
				GameEngine.talents[i].requiredLevel = dataInputStream.readByte();
				GameEngine.talents[i].prerequisite = dataInputStream.readByte();
				GameEngine.talents[i].maxRank = dataInputStream.readByte();
				GameEngine.talents[i].kind = dataInputStream.readByte();
				final byte[] b2 = new byte[dataInputStream.readShort()];
				dataInputStream.readFully(b2);
				GameEngine.talents[i].values = new String(b2, "UTF-8");
				GameEngine.talents[i].icon = dataInputStream.readByte();
			}
			dataInputStream.close();
		} catch (Exception ex) {
			System.out.println("talent data error!");
		}
	}
	
	/**
	 * Format: short row count, then per row a byte length and that many shorts. Returns null when
	 * the resource is absent; on a read error the rows not yet read stay null.
	 */
	public final short[][] loadShortGrid(final String s) {
		final InputStream resourceAsStream = this.getClass().getResourceAsStream(s);
		if (resourceAsStream == null) {
			return null;
		}
		final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
		short[][] array = null;
		try {
			final short n;
			array = new short[n = dataInputStream.readShort()][];
			for (int i = 0; i < n; ++i) {
				final byte b = dataInputStream.readByte();
				array[i] = new short[b];
				for (int j = 0; j < b; ++j) {
					array[i][j] = dataInputStream.readShort();
				}
			}
			dataInputStream.close();
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
		return array;
	}
	
	/**
	 * Format: byte entry count, then per entry a slot id, a row count and rows of 7 bytes. Slots
	 * form a fixed array of 15, so ids must be 0 to 14; slots not in the file stay null.
	 */
	private byte[][][] loadAnimFrames(final String s) {
		final InputStream resourceAsStream = this.getClass().getResourceAsStream(s);
		if (resourceAsStream == null) {
			return null;
		}
		final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
		byte[][][] array = null;
		try {
			final byte b = dataInputStream.readByte();
			array = new byte[15][][];
			for (int i = 0; i < b; ++i) {
				final byte b2 = dataInputStream.readByte();
				final byte b3 = dataInputStream.readByte();
				array[b2] = new byte[b3][7];
				for (int j = 0; j < b3; ++j) {
					for (int k = 0; k < 7; ++k) {
						array[b2][j][k] = dataInputStream.readByte();
					}
				}
			}
			dataInputStream.close();
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("not find file:").append(s).toString());
			ex.printStackTrace();
		}
		return array;
	}
	
	/**
	 * Short count followed by that many 4-byte rects.
	 */
	private byte[][] loadRects(final String s) {
		final InputStream resourceAsStream = this.getClass().getResourceAsStream(s);
		if (resourceAsStream == null) {
			return null;
		}
		final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
		byte[][] array = null;
		try {
			final short n;
			array = new byte[n = dataInputStream.readShort()][4];
			for (int i = 0; i < n; ++i) {
				array[i][0] = dataInputStream.readByte();
				array[i][1] = dataInputStream.readByte();
				array[i][2] = dataInputStream.readByte();
				array[i][3] = dataInputStream.readByte();
			}
			dataInputStream.close();
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("not find file:").append(s).toString());
			ex.printStackTrace();
		}
		return array;
	}
	
	/**
	 * Byte row count; each row's stored length is multiplied by 5, so a stored length of 3 reads
	 * 15 bytes.
	 */
	private byte[][] loadMaskData(final String s) {
		final InputStream resourceAsStream = this.getClass().getResourceAsStream(s);
		if (resourceAsStream == null) {
			return null;
		}
		final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
		byte[][] array = null;
		try {
			final byte b;
			array = new byte[b = dataInputStream.readByte()][];
			for (int i = 0; i < b; ++i) {
				final int n = dataInputStream.readByte() * 5;
				array[i] = new byte[n];
				for (int j = 0; j < n; ++j) {
					array[i][j] = dataInputStream.readByte();
				}
			}
			dataInputStream.close();
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
		return array;
	}
	
	/**
	 * b is a position in partySlots. Kinds 0, 1 and 2 are refused, with a message, when hp, mp or
	 * both are already at their maximum; every other kind is allowed.
	 */
	public final boolean canUseItemOn(final byte b, final SpriteInfo item) {
		final Unit unit = GameEngine.party[GameEngine.partySlots[b]];
		switch (item.kind) {
			case 0: {
				if (unit.hp == unit.maxHp) {
					GameCanvas.showText(new String[] {
						"\u751f\u547d\u5df2\u6ee1"
					});
					return false;
				}
				break;
			}
			case 1: {
				if (unit.mp == unit.maxMp) {
					GameCanvas.showText(new String[] {
						"\u5185\u529b\u5df2\u6ee1"
					});
					return false;
				}
				break;
			}
			case 2: {
				if (unit.hp == unit.maxHp && unit.mp == unit.maxMp) {
					GameCanvas.showText(new String[] {
						"\u751f\u547d\u5185\u529b\u5df2\u6ee1"
					});
					return false;
				}
				break;
			}
			default: {
				break;
			}
		}
		return true;
	}
	
	/**
	 * Succeeds as soon as one active member can use the item, clearing any refusal text that
	 * earlier members' checks put up; if none can, one combined message is shown.
	 */
	public final boolean useItemOnParty(final SpriteInfo item) {
		for (int i = 0; i < GameEngine.partySlots.length; ++i) {
			if (this.canUseItemOn((byte)i, item)) {
				GameCanvas.textLines = null;
				GameCanvas.popupShown = false;
				return true;
			}
		}
		GameCanvas.showText(new String[] {
			"\u72b6\u6001\u5df2\u6ee1"
		});
		return false;
	}
	
	/**
	 * Requires a non-zero frameCount, mp and energy at least the rank-discounted costs, and a
	 * frameCount of 2 or 3.
	 */
	public final boolean canCastSkill(final Unit unit, final SpriteInfo2 skill, final boolean b) {
		if (skill.frameCount != 0 && unit.mp >= scaleByLevel(skill.mpCost, unit.rank) && unit.energy >= scaleByLevel(skill.energyCost, unit.rank)) {
			if (skill.frameCount == 3) {
				return true;
			}
			if (skill.frameCount == 2) {
				return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Applies a percentage discount: cost 40 with discount 25 gives 40 * 75 / 100 = 30; discounts
	 * above 100 clamp to 0.
	 */
	private static short scaleByLevel(final int cost, final int discount) {
		if (discount == 0) {
			return (short)cost;
		}
		return (short)Math.max(0, cost * (100 - discount) / 100);
	}
	
	/**
	 * Subtracts the discounted costs, then floors mp and energy at 0 and raises hp to at least 1.
	 */
	final void payCost(final Unit unit, final SpriteInfo2 skill) {
		unit.mp -= scaleByLevel(skill.mpCost, unit.rank);
		unit.energy -= scaleByLevel(skill.energyCost, unit.rank);
		unit.hp = Math.max(1, unit.hp);
		unit.mp = (short) Math.max(0, unit.mp);
		unit.energy = (short) Math.max(0, unit.energy);
	}
	
	/**
	 * Code 1 resets the pose; code 9 clears effect slots 4 and 2 outright and slots 5, 6 and 8
	 * only when their second value is negative. Other codes and a null unit do nothing.
	 */
	static void applyStatusUpdate(final byte b, final Unit unit) {
		if (unit == null) {
			return;
		}
		switch (b) {
			case 1: {
				unit.setPose((byte)0);
				return;
			}
			case 9: {
				unit.effects[4] = new short[2];
				unit.effects[2] = new short[2];
				if (unit.effects[5][1] < 0) {
					unit.effects[5] = new short[2];
				}
				if (unit.effects[6][1] < 0) {
					unit.effects[6] = new short[2];
				}
				if (unit.effects[8][1] < 0) {
					unit.effects[8] = new short[2];
				}
				break;
			}
			default: {
				break;
			}
		}
	}
	
	/**
	 * Appends skill n to the unit's list unless already present, growing the array by one, and
	 * announces it; a duplicate returns without a message.
	 */
	public static void learnSkill(final Unit unit, final int n) {
		boolean isNew = true;
		if (unit.learnedSkills != null) {
			for (int i = 0; i < unit.learnedSkills.length; ++i) {
				if (unit.learnedSkills[i] == n) {
					isNew = false;
					break;
				}
			}
		}
		if (isNew) {
			byte[] array;
			if (unit.learnedSkills == null) {
				array = new byte[1];
				array[0] = (byte) n;
			} else {
				array = new byte[unit.learnedSkills.length + 1];
				for (int j = 0; j < array.length; ++j) {
					if (j < unit.learnedSkills.length) {
						array[j] = unit.learnedSkills[j];
					} else {
						array[j] = (byte) n;
					}
				}
			}
			unit.learnedSkills = new byte[array.length];
			for (int k = 0; k < array.length; ++k) {
				unit.learnedSkills[k] = array[k];
			}
			GameCanvas.showText(new String[] {
				new StringBuffer().append(unit.name).append(" \u5b66\u4f1a\u4e86#B").append(GameEngine.skills[n].name).append("#A").toString()
			});
		}
	}
	
	/**
	 * n is the count, b the id and b2 the bag (0 equipment, 1 item, 2 material, 3 herb). Equipment
	 * always becomes a new entry storing n as its count. Other bags let the first stack of the
	 * same id below 99 absorb the count, recursing with any excess; a stack of 95 plus 10 becomes
	 * 99, then 6 goes to a new stack.
	 */
	public static void addItem(final int n, final byte b, final byte b2) {
		// Ends stacked adds of zero or less, which also stops the overflow recursion; equipment
		// passes with any n.
		if (b2 != 0 && n <= 0) {
			return;
		}
		// a new stack is needed unless a non-full stack of the same item exists
		boolean isNew = true;
		if (b2 == 1) {
			for (int i = 0; i < GameEngine.itemBag.size(); ++i) {
				final byte[] array = (byte[]) GameEngine.itemBag.elementAt(i);
				if (array[1] == b && array[0] < 99) {
					isNew = false;
					break;
				}
			}
		} else if (b2 != 0) {
			if (b2 == 2) {
				for (int k = 0; k < GameEngine.materialBag.size(); ++k) {
					final byte[] array = (byte[]) GameEngine.materialBag.elementAt(k);
					if (array[1] == b && array[0] < 99) {
						isNew = false;
						break;
					}
				}
			} else if (b2 == 3) {
				for (int l = 0; l < GameEngine.herbBag.size(); ++l) {
					final byte[] array = (byte[]) GameEngine.herbBag.elementAt(l);
					if (array[1] == b && array[0] < 99) {
						isNew = false;
						break;
					}
				}
			} else {
				// An unknown bag code prints a warning and later reaches addToBag, which stores
				// nothing for it.
				System.out.println("GameEngine.isNew()  bagType  error!!");
			}
		}
		if (isNew) {
			addItemStacks(n, b, b2);
			return;
		}
		if (b2 == 1) {
			for (int i = 0; i < GameEngine.itemBag.size(); ++i) {
				final byte[] array = (byte[]) GameEngine.itemBag.elementAt(i);
				if (b == array[1] && array[0] != 99) {
					// total - 99 is zero or negative when the stack did not overflow, so the
					// recursive call returns at once.
					final int total = n + array[0];
					GameEngine.itemBag.setElementAt(new byte[] {
						(byte)((total > 99) ? 99 : total), b, b2
					}, i);
					addItem(total - 99, b, b2);
					return;
				}
			}
			return;
		}
		if (b2 != 0) {
			if (b2 == 2) {
				for (int k = 0; k < GameEngine.materialBag.size(); ++k) {
					final byte[] array = (byte[]) GameEngine.materialBag.elementAt(k);
					if (b == array[1] && array[0] != 99) {
						final int total = n + array[0];
						GameEngine.materialBag.setElementAt(new byte[] {
							(byte)((total > 99) ? 99 : total), b, b2
						}, k);
						addItem(total - 99, b, b2);
						return;
					}
				}
				return;
			}
			if (b2 == 3) {
				for (int k = 0; k < GameEngine.herbBag.size(); ++k) {
					final byte[] array = (byte[]) GameEngine.herbBag.elementAt(k);
					if (b == array[1] && array[0] != 99) {
						final int total = n + array[0];
						GameEngine.herbBag.setElementAt(new byte[] {
							(byte)((total > 99) ? 99 : total), b, b2
						}, k);
						addItem(total - 99, b, b2);
						return;
					}
				}
				return;
			}
			System.out.println("GameEngine.addSameItem()  bagType  error!!");
		}
	}
	
	/**
	 * Splits a count into full stacks of 99 and a remainder: 250 becomes 99, 99 and 52.
	 */
	private static void addItemStacks(int remaining, final byte b, final byte b2) {
		while (remaining > 99) {
			addToBag(new byte[] {
				99,
				b, b2
			}, b2);
			remaining -= 99;
		}
		addToBag(new byte[] {
			(byte) remaining,
			b, b2
		}, b2);
	}
	
	/**
	 * Routes an entry by bag code; codes outside 0 to 3 are dropped.
	 */
	private static void addToBag(final byte[] entry, final byte bag) {
		switch (bag) {
			case 0: {
				GameEngine.equipmentBag.addElement(entry);
				return;
			}
			case 1: {
				GameEngine.itemBag.addElement(entry);
				return;
			}
			case 2: {
				GameEngine.materialBag.addElement(entry);
				return;
			}
			case 3: {
				GameEngine.herbBag.addElement(entry);
				break;
			}
			default: {
				break;
			}
		}
	}
	
	/**
	 * Takes remaining units of id b from a stacked bag in stack order, shrinking the first stack
	 * holding more than needed or removing whole stacks and carrying on; i-- keeps the index on
	 * the element that slid into the removed slot. If the bag holds less than asked, every stack
	 * of that id is removed. For equipment one matching entry is removed whatever the count.
	 */
	public static void removeItem(int remaining, final byte b, final byte b2) {
		if (b2 == 1) {
			for (int i = 0; i < GameEngine.itemBag.size(); ++i) {
				final byte[] array = (byte[]) GameEngine.itemBag.elementAt(i);
				if (b != array[1]) {
					continue;
				}
				if (array[0] > remaining) {
					GameEngine.itemBag.setElementAt(new byte[] {
						(byte)(array[0] - remaining), b, b2
					}, i);
					return;
				}
				remaining -= array[0];
				GameEngine.itemBag.removeElementAt(i--);
				if (remaining == 0) {
					return;
				}
			}
			return;
		}
		if (b2 == 0) {
			for (int j = 0; j < GameEngine.equipmentBag.size(); ++j) {
				if (b == ((byte[]) GameEngine.equipmentBag.elementAt(j))[1]) {
					GameEngine.equipmentBag.removeElementAt(j);
					return;
				}
			}
			return;
		}
		if (b2 == 2) {
			for (int k = 0; k < GameEngine.materialBag.size(); ++k) {
				final byte[] array2 = (byte[]) GameEngine.materialBag.elementAt(k);
				if (b != array2[1]) {
					continue;
				}
				if (array2[0] > remaining) {
					GameEngine.materialBag.setElementAt(new byte[] {
						(byte)(array2[0] - remaining), b, b2
					}, k);
					return;
				}
				remaining -= array2[0];
				GameEngine.materialBag.removeElementAt(k--);
				if (remaining == 0) {
					return;
				}
			}
			return;
		}
		if (b2 == 3) {
			for (int l = 0; l < GameEngine.herbBag.size(); ++l) {
				final byte[] array3 = (byte[]) GameEngine.herbBag.elementAt(l);
				if (b != array3[1]) {
					continue;
				}
				if (array3[0] > remaining) {
					GameEngine.herbBag.setElementAt(new byte[] {
						(byte)(array3[0] - remaining), b, b2
					}, l);
					return;
				}
				remaining -= array3[0];
				GameEngine.herbBag.removeElementAt(l--);
				if (remaining == 0) {
					return;
				}
			}
		}
	}
	
	/**
	 * Lowers the count of the entry at index n2 in the item or material bag by n; the entry stays
	 * even when its count reaches 0, and removeAt is what drops entries by index. Other bag codes
	 * are ignored.
	 */
	public static void reduceStack(final int n, final byte b, final short n2) {
		if (b == 1) {
			final byte[] array = (byte[]) GameEngine.itemBag.elementAt(n2);
			final byte b2 = (byte)(array[0] - n);
			GameEngine.itemBag.setElementAt(new byte[] {
				b2, array[1], b
			}, n2);
			return;
		}
		if (b != 0 && b == 2) {
			final byte[] array2 = (byte[]) GameEngine.materialBag.elementAt(n2);
			final byte b6 = (byte)(array2[0] - n);
			GameEngine.materialBag.setElementAt(new byte[] {
				b6, array2[1], b
			}, n2);
		}
	}
	
	/**
	 * Removes by index from the item, equipment or material bag; the herb bag and other codes are
	 * ignored.
	 */
	public static void removeAt(final int n, final byte b) {
		if (b == 1) {
			GameEngine.itemBag.removeElementAt(n);
			return;
		}
		if (b == 0) {
			GameEngine.equipmentBag.removeElementAt(n);
			return;
		}
		if (b == 2) {
			GameEngine.materialBag.removeElementAt(n);
		}
	}
	
	/**
	 * Sets every value in row n to -1.
	 */
	public static void clearRow(final int n, final byte[][] array) {
		for (int i = 0; i < array[n].length; ++i) {
			array[n][i] = -1;
		}
	}
	
	/**
	 * Prerequisite 100 means none; otherwise that talent must have a rank above 0. The level and
	 * max-rank checks follow, each showing its own message on failure.
	 */
	public final boolean canUpgradeTalent(final Unit unit, final byte b) {
		if (GameEngine.talents[b].prerequisite != 100) {
			if (!this.hasPrerequisite(unit, GameEngine.talents[b].prerequisite)) {
				GameCanvas.showText(new String[] {
					"\u524d\u7f6e\u6280\u80fd\u672a\u6fc0\u6d3b!"
				});
				return false;
			}
			return this.checkSkillRequirement(unit, b);
		}
		return this.checkSkillRequirement(unit, b);
	}
	
	private boolean checkSkillRequirement(final Unit unit, final byte b) {
		if (!hasLevel(unit, GameEngine.talents[b].requiredLevel)) {
			GameCanvas.showText(new String[] {
				new StringBuffer().append("\u9700\u8981\u7b49\u7ea7").append(GameEngine.talents[b].requiredLevel).append("\u7ea7!").toString()
			});
			return false;
		}
		if (this.isMaxLevel(unit, b)) {
			GameCanvas.showText(new String[] {
				"\u5df2\u8fbe\u6700\u9ad8\u7ea7\u522b!"
			});
			return false;
		}
		return true;
	}
	
	/**
	 * Finds talent b in the canvas slot list for this unit's role and checks the rank stored at
	 * the same index of collisionData; false when the talent is not in the list.
	 */
	final boolean hasPrerequisite(final Unit unit, final byte b) {
		for (int i = 0; i < this.canvas.equipSlots[unit.index].length; ++i) {
			if (this.canvas.equipSlots[unit.index][i] == b) {
				if (this.canvas.collisionData[i][0] > 0) {
					return true;
				}
				return false;
			}
		}
		return false;
	}
	
	static boolean hasLevel(final Unit unit, final byte level) {
		return unit.level >= level;
	}
	
	/**
	 * A talent is at its top rank when both columns of collisionData match at its index; false
	 * when it is not listed.
	 */
	private boolean isMaxLevel(final Unit unit, final byte b) {
		for (int i = 0; i < this.canvas.equipSlots[unit.index].length; ++i) {
			if (this.canvas.equipSlots[unit.index][i] == b) {
				if (this.canvas.collisionData[i][0] == this.canvas.collisionData[i][1]) {
					return true;
				}
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Starts with the level requirement and appends each non-zero stat, with a plus sign for
	 * positive values (negatives print their own minus) and a comma after each; the final
	 * substring drops the trailing comma, which always exists because the level part ends with
	 * one.
	 */
	public static String describeEquipment(final int n) {
		String s = new StringBuffer().append(GameEngine.equipments[n].requiredLevel).append("\u7ea7\u4f7f\u7528,").toString();
		if (GameEngine.equipments[n].attack != 0) {
			s = new StringBuffer().append(s).append((GameEngine.equipments[n].attack > 0) ? "\u6b66+" : "\u6b66").append(GameEngine.equipments[n].attack).append(",").toString();
		}
		if (GameEngine.equipments[n].defense != 0) {
			s = new StringBuffer().append(s).append((GameEngine.equipments[n].defense > 0) ? "\u9632+" : "\u9632").append(GameEngine.equipments[n].defense).append(",").toString();
		}
		if (GameEngine.equipments[n].spirit != 0) {
			s = new StringBuffer().append(s).append((GameEngine.equipments[n].spirit > 0) ? "\u7075+" : "\u7075").append(GameEngine.equipments[n].spirit).append(",").toString();
		}
		if (GameEngine.equipments[n].speed != 0) {
			s = new StringBuffer().append(s).append((GameEngine.equipments[n].speed > 0) ? "\u901f+" : "\u901f").append(GameEngine.equipments[n].speed).append(",").toString();
		}
		if (GameEngine.equipments[n].luck != 0) {
			s = new StringBuffer().append(s).append((GameEngine.equipments[n].luck > 0) ? "\u8fd0+" : "\u8fd0").append(GameEngine.equipments[n].luck).append(",").toString();
		}
		return s.substring(0, s.length() - 1);
	}
	
	/**
	 * Formats bonus type n with amount n2; a zero amount or an unknown type gives null.
	 */
	public static String describeBonus(final int n, final int n2) {
		if (n2 == 0) {
			return null;
		}
		switch (n) {
			case 0: {
				return new StringBuffer().append("\u751f\u547d\u4e0a\u9650\u63d0\u9ad8").append(n2).append("%").toString();
			}
			case 1: {
				return new StringBuffer().append("\u5185\u529b\u4e0a\u9650\u63d0\u9ad8").append(n2).append("%").toString();
			}
			case 2: {
				return new StringBuffer().append("\u6c14\u529b\u4e0a\u9650\u63d0\u9ad8").append(n2).append("\u70b9").toString();
			}
			case 3: {
				return new StringBuffer().append("\u8fde\u51fb\u7387\u63d0\u9ad8").append(n2).append("%").toString();
			}
			case 4: {
				return new StringBuffer().append("\u53cd\u51fb\u7387\u63d0\u9ad8").append(n2).append("%").toString();
			}
			case 5: {
				return new StringBuffer().append("\u5438\u8840\u7387\u63d0\u9ad8").append(n2).append("%").toString();
			}
			case 6: {
				return new StringBuffer().append("\u5916\u529f\u4f24\u5bb3\u51cf\u514d").append(n2).append("%").toString();
			}
			case 7: {
				return new StringBuffer().append("\u5185\u529b\u4f24\u5bb3\u51cf\u514d").append(n2).append("%").toString();
			}
			case 8: {
				return new StringBuffer().append("\u6240\u6709\u653b\u51fb\u63d0\u9ad8").append(n2).append("%").toString();
			}
			case 9: {
				return new StringBuffer().append("\u9003\u8dd1\u6210\u529f\u7387\u63d0\u9ad8").append(n2).append("%").toString();
			}
			case 10: {
				return new StringBuffer().append("\u6062\u590d\u836f\u54c1\u6548\u679c\u63d0\u9ad8").append(n2).append("%").toString();
			}
			case 11: {
				return new StringBuffer().append("\u6bcf\u56de\u5408\u6062\u590d").append(n2).append("%\u751f\u547d").toString();
			}
			case 12: {
				return new StringBuffer().append("\u6bcf\u56de\u5408\u6062\u590d").append(n2).append("%\u5185\u529b").toString();
			}
			case 13: {
				return new StringBuffer().append("\u6297\u4e2d\u6bd2\u51e0\u7387\u63d0\u9ad8").append(n2).append("%").toString();
			}
			case 14: {
				return new StringBuffer().append("\u6297\u660f\u8ff7\u51e0\u7387\u63d0\u9ad8").append(n2).append("%").toString();
			}
			case 15: {
				return new StringBuffer().append("\u6280\u80fd\u6d88\u8017\u964d\u4f4e").append(n2).append("%").toString();
			}
			case 16: {
				return new StringBuffer().append("\u83b7\u53d6\u7ecf\u9a8c\u63d0\u9ad8").append(n2).append("%").toString();
			}
			case 17: {
				return new StringBuffer().append("\u4ea7\u751f\u6c14\u529b\u65f6\u591a\u83b7\u5f97").append(n2).append("\u70b9").toString();
			}
			case 18: {
				return new StringBuffer().append("\u66b4\u51fb\u51e0\u7387\u63d0\u9ad8").append(n2).append("%").toString();
			}
			case 19: {
				return new StringBuffer().append("\u6218\u6597\u884c\u52a8\u901f\u5ea6\u63d0\u9ad8").append(n2).append("%").toString();
			}
			default: {
				return null;
			}
		}
	}
	
	/**
	 * Joins three parts: a target phrase (skipped for kinds 5 and 6), an action phrase by kind,
	 * and an amount built from width and height, which carry effect numbers for items. Cases 0 and
	 * 1 of the amount switch break only for targets 1 and 3; any other target falls through to the
	 * next case.
	 */
	public final String describeItemEffect(final SpriteInfo item) {
		final StringBuffer sb = new StringBuffer();
		String s;
		if (item.kind != 5 && item.kind != 6) {
			switch (item.target) {
				case 0: {
					// Target 0 takes a different phrase for kind 8.
					s = ((item.kind == 8) ? "\u4e00\u5b9a\u65f6\u95f4\u5185\u4e0d\u4f1a\u9047\u5230\u654c\u4eba" : "\u7528\u4e8e\u9493\u9c7c");
					break;
				}
				case 1: {
					s = "\u5355\u4f53";
					break;
				}
				case 3: {
					s = "\u7fa4\u4f53";
					break;
				}
				default: {
					s = "";
					break;
				}
			}
		} else {
			s = "";
		}
		final StringBuffer sb2 = sb.append(s);
		String s2;
		switch (item.kind) {
			case 0:
			case 1:
			case 2: {
				s2 = "\u6062\u590d";
				break;
			}
			case 3: {
				s2 = "\u89e3\u9664\u4e2d\u6bd2\uff0c\u660f\u8ff7\u72b6\u6001";
				break;
			}
			case 4: {
				s2 = "\u590d\u6d3b";
				break;
			}
			case 5:
			case 7: {
				s2 = "";
				break;
			}
			case 6: {
				// Kind 6 treats width as the bonus type and height as its amount.
				s2 = describeBonus(item.width, item.height);
				break;
			}
			default: {
				s2 = "";
				break;
			}
		}
		final StringBuffer sb3 = sb2.append(s2);
		String s3;
		switch (item.kind) {
			case 0: {
				if (item.target == 1) {
					s3 = new StringBuffer().append(item.width).append("%\u751f\u547d").append((item.height == 0) ? "" : new StringBuffer().append("+").append(item.height).append("\u70b9\u751f\u547d").toString()).toString();
					break;
				}
				if (item.target == 3) {
					s3 = new StringBuffer().append(item.width).append("%\u751f\u547d").toString();
					break;
				}
			}
			case 1: {
				if (item.target == 1) {
					s3 = new StringBuffer().append(item.width).append("%\u5185\u529b").append((item.height == 0) ? "" : new StringBuffer().append("+").append(item.height).append("\u70b9\u5185\u529b").toString()).toString();
					break;
				}
				if (item.target == 3) {
					s3 = new StringBuffer().append(item.width).append("%\u5185\u529b").toString();
					break;
				}
			}
			case 2: {
				s3 = new StringBuffer().append(item.width).append("%\u751f\u547d\u548c").append(item.height).append("%\u5185\u529b").toString();
				break;
			}
			case 4: {
				s3 = new StringBuffer().append(",\u5e76\u6062\u590d").append(item.width).append("%\u751f\u547d").toString();
				break;
			}
			case 5: {
				final StringBuffer sb4 = new StringBuffer().append("\u6c38\u4e45\u589e\u52a0");
				String s4;
				switch (item.width) {
					case 0: {
						s4 = "\u751f\u547d\u4e0a\u9650";
						break;
					}
					case 1: {
						s4 = "\u5185\u529b\u4e0a\u9650";
						break;
					}
					case 2: {
						s4 = "\u3010\u6b66\u3011";
						break;
					}
					case 3: {
						s4 = "\u3010\u7075\u3011";
						break;
					}
					default: {
						s4 = "";
						break;
					}
				}
				s3 = sb4.append(s4).append(item.height).append("\u70b9").toString();
				break;
			}
			case 6: {
				s3 = "\uff0c\u7528\u4e8e\u88c5\u5907\u9644\u9b54";
				break;
			}
			default: {
				s3 = "";
				break;
			}
		}
		return sb3.append(s3).toString();
	}
	
	/**
	 * values is a comma list of maxRank equal slices, and level picks the slice at perLevel *
	 * level. Kind 0 takes the skill id from the first value and reads (type, value) pairs after
	 * the slice start, so 5,1,120,4,10 with maxRank 1 gives pairs (1,120) and (4,10) for skill 5;
	 * a one-value list falls back to describeSkillSpecial. Kind 1 reads pairs from the slice
	 * start, other kinds list bonuses, and maxRank must not be 0.
	 */
	public final String describeTalent(final EventData talent, final int level) {
		final String[] args = EventScript.split(talent.values, ",");
		final int perLevel = args.length / talent.maxRank;
		final int start = perLevel * level;
		String s = "";
		if (talent.kind == 0) {
			final String[] args2 = EventScript.split(talent.values, ",");
			final int skillId = EventScript.toInt(args2[0]);
			if (args2.length > 1) {
				// Kind 0 slices begin with the skill id, so the pairs start one value in.
				for (int i = start + 1; i < start + perLevel; i += 2) {
					final StringBuffer sb = new StringBuffer().append(s);
					final byte type = (byte) EventScript.toInt(args[i]);
					final short value = (short) EventScript.toInt(args[i + 1]);
					String s2;
					switch (type) {
						case 1: {
							s2 = new StringBuffer().append(value).append("%").append((GameEngine.skills[skillId].kind == 2) ? "\u7269\u7406" : "\u9b54\u6cd5").append("\u653b\u51fb").toString();
							break;
						}
						case 2: {
							s2 = new StringBuffer().append((GameEngine.skills[skillId].frames == null) ? describeSkillSpecial(GameEngine.skills[skillId]) : "").append(value).append("\u70b9").toString();
							break;
						}
						case 3: {
							s2 = new StringBuffer().append("\u8017\u6c14\u529b").append(value).append("\u70b9").toString();
							break;
						}
						case 4: {
							s2 = new StringBuffer().append("\u8017\u5185\u529b").append(value).append("\u70b9").toString();
							break;
						}
						case 5: {
							final SpriteInfo2 skill = GameEngine.skills[skillId];
							switch (skill.frames[0]) {
								case 2: {
									s2 = new StringBuffer().append("100%\u51e0\u7387\u4e2d").append(value).append("\u70b9\u6bd2").append(",\u6301\u7eed").append(skill.frames[3]).append("\u56de\u5408").toString();
									break;
								}
								case 3: {
									s2 = new StringBuffer().append("\u6bcf\u56de\u5408\u6062\u590d\u751f\u547d").append(value).append("%").append(",\u6301\u7eed").append(skill.frames[3]).append("\u56de\u5408").toString();
									break;
								}
								case 5: {
									s2 = new StringBuffer().append("\u6240\u6709\u653b\u51fb").append((value > 0) ? "\u589e\u52a0" : "\u964d\u4f4e").append(Math.abs(value)).append("%").append(",\u6301\u7eed").append(skill.frames[3]).append("\u56de\u5408").toString();
									break;
								}
								case 6: {
									s2 = new StringBuffer().append("\u7269\u7406\u9632\u5fa1").append((value > 0) ? "\u589e\u52a0" : "\u964d\u4f4e").append(Math.abs(value)).append("%").append(",\u6301\u7eed").append(skill.frames[3]).append("\u56de\u5408").toString();
									break;
								}
								case 8: {
									s2 = new StringBuffer().append("\u76ee\u6807\u901f\u5ea6").append((value > 0) ? "\u589e\u52a0" : "\u964d\u4f4e").append(Math.abs(value)).append("%").append(",\u6301\u7eed").append(skill.frames[3]).append("\u56de\u5408").toString();
									break;
								}
								default: {
									s2 = "";
									break;
								}
							}
							break;
						}
						default: {
							s2 = "";
							break;
						}
					}
					// Every part ends with a comma that the substring below drops; with no pairs
					// in the slice s stays empty and that substring throws.
					s = sb.append(s2).append(",").toString();
				}
				return s.substring(0, s.length() - 1);
			}
			return describeSkillSpecial(GameEngine.skills[skillId]);
		}
		if (talent.kind == 1) {
			// Kind 1 talents describe the skill named by their prerequisite talent.
			final EventData base = GameEngine.talents[talent.prerequisite];
			final int skillId = EventScript.toInt(EventScript.split(base.values, ",")[0]);
			for (int j = start; j < start + perLevel; j += 2) {
				final StringBuffer sb2 = new StringBuffer().append(s);
				final byte type = (byte) EventScript.toInt(args[j]);
				final byte value = (byte) EventScript.toInt(args[j + 1]);
				String s3;
				switch (type) {
					case 1: {
						s3 = new StringBuffer().append("\u63d0\u5347").append(value).append("%").append((GameEngine.skills[skillId].kind == 2) ? "\u7269\u7406" : "\u9b54\u6cd5").append("\u4f24\u5bb3").toString();
						break;
					}
					case 2: {
						s3 = new StringBuffer().append(value).append("%\u51e0\u7387").append((GameEngine.skills[skillId].frames == null) ? "" : describeStatusEffect((byte)GameEngine.skills[skillId].frames[0])).toString();
						break;
					}
					case 3: {
						s3 = new StringBuffer().append(value).append("\u70b9").toString();
						break;
					}
					case 4: {
						s3 = ((GameEngine.skills[skillId].frames == null) ? new StringBuffer().append(value).append("\u56de\u5408").toString() : new StringBuffer().append(GameEngine.skills[skillId].name).append("\u6301\u7eed").append(value).append("\u56de\u5408").toString());
						break;
					}
					case 5: {
						s3 = new StringBuffer().append("\u5185\u529b\u6d88\u8017").append((value > 0) ? "\u51cf\u5c11" : "\u589e\u52a0").append(Math.abs(value)).append("%").toString();
						break;
					}
					case 6: {
						s3 = new StringBuffer().append("\u6280\u80fd\u4f7f\u7528\u8303\u56f4\u63d0\u5347\u81f3").append(describeTarget(value)).toString();
						break;
					}
					case 7: {
						s3 = describeStatusEffect(value);
						break;
					}
					default: {
						s3 = "";
						break;
					}
				}
				s = sb2.append(s3).append(",").toString();
			}
			return s.substring(0, s.length() - 1);
		}
		// Bonus talents concatenate describeBonus texts without separators.
		for (int k = start; k < start + perLevel; k += 2) {
			s = new StringBuffer().append(s).append(describeBonus(EventScript.toInt(args[k]), EventScript.toInt(args[k + 1]))).toString();
		}
		return s;
	}
	
	/**
	 * One fixed skill name gets its own short text; otherwise special 1 and 9 produce texts
	 * quoting revive percent and mp cost, and anything else is empty.
	 */
	private static String describeSkillSpecial(final SpriteInfo2 skill) {
		if ("\u6c14\u7597\u672f".equals(skill.name)) {
			return "\u56de\u751f\u547d";
		}
		switch (skill.special) {
			case 1: {
				return new StringBuffer().append("\u590d\u6d3b,\u5e76\u6062\u590d").append(skill.revivePercent).append("%\u751f\u547d,\u8017\u5185\u529b").append(skill.mpCost).append("\u70b9").toString();
			}
			case 9: {
				return new StringBuffer().append("\u89e3\u9664\u4e0d\u826f\u72b6\u6001,\u8017\u5185\u529b").append(skill.mpCost).append("\u70b9").toString();
			}
			default: {
				return "";
			}
		}
	}
	
	/**
	 * Maps status codes 2 to 5 to fixed labels; other codes give an empty string.
	 */
	private static String describeStatusEffect(final byte b) {
		switch (b) {
			case 2: {
				return "\u6301\u7eed\u4f24\u5bb3";
			}
			case 3: {
				return "\u6062\u590d\u751f\u547d";
			}
			case 4: {
				return "\u660f\u8ff7";
			}
			case 5: {
				return "\u589e\u52a0/\u51cf\u5c11\u4f24\u5bb3";
			}
			default: {
				return "";
			}
		}
	}
	
	/**
	 * Returns null for skills with animation 0, otherwise target label, effect text, a comma and
	 * the cost. Kinds 2 and 3 use fixed damage labels; kind 4 covers special 1, 9 and plain heals
	 * or buffs; kind 0, and kind 4 cases left unmatched, read frames[0] for over-time texts, so
	 * frames must be non-null on that path. Other kinds leave the effect text null.
	 */
	public final String describeSkill(final SpriteInfo2 skill, final Unit unit) {
		if (skill.animation == 0) {
			return null;
		}
		final StringBuffer sb = new StringBuffer().append(describeTarget(skill.target));
		String s = null;
		Label_0664: {
			switch (skill.kind) {
				case 0: {
					break;
				}
				case 2: {
					s = "\u5916\u529f\u4f24\u5bb3";
					break Label_0664;
				}
				case 3: {
					s = "\u5185\u529f\u4f24\u5bb3";
					break Label_0664;
				}
				case 4: {
					if (skill.special == 1) {
						s = "\u590d\u6d3b";
						break Label_0664;
					}
					if (skill.special == 9) {
						s = "\u89e3\u9664\u4e0d\u826f\u72b6\u6001";
						break Label_0664;
					}
					if (skill.special == 0) {
						if (skill.frames == null) {
							s = new StringBuffer().append("\u6062\u590d\u751f\u547d").append(skill.points).append("\u70b9").toString();
							break Label_0664;
						}
						switch (skill.frames[0]) {
							case 5: {
								s = new StringBuffer().append("\u6240\u6709\u653b\u51fb\u589e\u52a0").append(skill.frames[2]).append("%").toString();
								break Label_0664;
							}
							case 6: {
								s = new StringBuffer().append("\u5916\u529f\u9632\u5fa1\u964d\u4f4e").append(skill.frames[2]).append("%").toString();
								break Label_0664;
							}
							case 8: {
								s = new StringBuffer().append("\u901f\u5ea6").append((skill.frames[2] > 0) ? "\u589e\u52a0" : "\u964d\u4f4e").append(Math.abs(skill.frames[2])).append("%").toString();
								break Label_0664;
							}
							default: {
								break;
							}
						}
					}
					break;
				}
				default: {
					break Label_0664;
				}
			}
			switch (skill.frames[0]) {
				case 2: {
					s = new StringBuffer().append(skill.frames[1]).append("%\u51e0\u73871\u56de\u5408\u53d7\u6301\u7eed\u4f24\u5bb3").append(skill.frames[2]).append("\u70b9").toString();
					break;
				}
				case 3: {
					s = new StringBuffer().append("\u6bcf\u56de\u5408\u6062\u590d\u751f\u547d").append(skill.frames[2]).append("%,\u6301\u7eed").append(skill.frames[3]).append("\u56de\u5408").toString();
					break;
				}
				default: {
					s = null;
					break;
				}
			}
		}
		final StringBuffer sb2 = sb.append(s).append(",");
		// Only one cost is shown: mp when non-zero, else energy, each reduced by
		// BattleScene.reducedCost for the unit's rank; no cost gives an empty suffix.
		return sb2.append((skill.mpCost == 0 && skill.energyCost == 0) ? "" : new StringBuffer().append("\u9700").append((skill.mpCost != 0) ? new StringBuffer().append(BattleScene.reducedCost(skill.mpCost, unit.rank)).append("\u70b9\u5185\u529b").toString() : new StringBuffer().append(BattleScene.reducedCost(skill.energyCost, unit.rank)).append("\u70b9\u6c14\u529b").toString()).toString()).toString();
	}
	
	/**
	 * Codes 1 to 7 map to fixed target labels; other codes give an empty string.
	 */
	private static String describeTarget(final byte b) {
		switch (b) {
			case 1: {
				return "\u5df1\u5355\u4f53";
			}
			case 2: {
				return "\u5df1\u4e24\u76ee\u6807";
			}
			case 3: {
				return "\u5df1\u7fa4\u4f53";
			}
			case 4: {
				return "\u654c\u5355\u4f53";
			}
			case 5: {
				return "\u654c\u4e24\u76ee\u6807";
			}
			case 6: {
				return "\u654c\u7fa4\u4f53";
			}
			case 7: {
				return "\u5df1\u65b9\u6b7b\u4ea1\u4f53";
			}
			default: {
				return "";
			}
		}
	}
	
	/**
	 * Queues three fixed images, two along the top edge (the second mirrored) and one at the
	 * bottom, at depth 30.
	 */
	public static void showHint(final int n) {
		SpriteQueue.addImage(34, 0, 0, 20, (byte) 0, 30);
		SpriteQueue.addImage(34, 128, 0, 20, (byte) 1, 30);
		SpriteQueue.addImage(33, 0, 320, 36, (byte) 0, 30);
	}
	
	/**
	 * Plays one tick of scene timeline n: each case sets its length and queues effects, shakes or
	 * backdrops that fire only on their exact tick through queueEffect and shakeAt. Afterwards
	 * animTick advances, and reaching the length resets both counters and advances the battle
	 * step. An unknown n run when no timeline is active keeps the length at 0, so it ends after
	 * one call.
	 */
	public final void playSceneEffect(final int n, final int n2) {
		switch (n) {
			case 3: {
				animLength = 43;
				// The backdrop covers ticks 1 to 30 only.
				if (animTick >= 1 && animTick <= 30) {
					drawCaption(0, 20);
				}
				shakeAt(7, 31);
				queueEffect(7, 90, 94, 25, 0, 122);
				queueEffect(9, 18, 113, 25, 0, 141);
				queueEffect(11, 48, 139, 25, 0, 167);
				if (animTick == 42) {
				}
				break;
			}
			case 5: {
				animLength = 26;
				queueEffect(0, 0, 110, 49, 0, 350);
				queueEffect(0, 88, 110, 49, 0, 350);
				queueEffect(18, 63, 66, 27, 0, 350);
				queueEffect(19, 103, 120, 27, 0, 352);
				queueEffect(21, 30, 100, 27, 0, 351);
				break;
			}
			case 9: {
				animLength = 32;
				queueEffect(1, 68, 77, 30, 0, 167);
				queueEffect(1, 68, 150, 30, 0, 167);
				queueEffect(5, 88, 83, 30, 0, 167);
				queueEffect(5, 88, 144, 30, 0, 167);
				queueEffect(9, GameMap.tileWidth / 2, 89, 30, 0, 122);
				queueEffect(9, GameMap.tileWidth / 2, 138, 30, 0, 167);
				queueEffect(13, GameMap.tileWidth / 2 + 20, 97, 30, 0, 122);
				queueEffect(13, GameMap.tileWidth / 2 + 20, 130, 30, 0, 167);
				queueEffect(17, GameMap.tileWidth - 48 - 5, 89, 30, 0, 122);
				queueEffect(17, GameMap.tileWidth - 48 - 5, 131, 30, 0, 141);
				queueEffect(21, GameMap.tileWidth - 40 + 5, 95, 30, 0, 122);
				queueEffect(21, GameMap.tileWidth - 40 + 5, 125, 30, 0, 141);
				queueEffect(25, GameMap.tileWidth - 40 + 40, 110, 30, 0, 141);
				break;
			}
			case 12: {
				animLength = 45;
				drawCaption(0, 20);
				shakeAt(7, 5);
				shakeAt(12, 5);
				shakeAt(17, 5);
				shakeAt(22, 5);
				shakeAt(27, 5);
				shakeAt(32, 5);
				break;
			}
			case 13: {
				animLength = 39;
				drawCaption(0, 20);
				if (animTick == 38) {
				}
				break;
			}
			case 17: {
				animLength = 85;
				drawCaption(0, 20);
				shakeAt(1, 75);
				if (animTick < 84) {
					final byte[][] array = {
						{
							0,
							19,
							24,
							13
						},
						{
							24,
							19,
							23,
							13
						},
						{
							47,
							19,
							24,
							13
						}
					};
					if (animTick == 0) {
						// Tick 0 seeds seven sprites: x from 0 to 100 px off the left edge, rows
						// 10 px apart from 76, speed 4 to 10 and a random counter so their effects
						// are staggered.
						this.particles = new short[7][4];
						for (int i = 0; i < this.particles.length; ++i) {
							this.particles[i][0] = (short) (-randomInt(100));
							this.particles[i][1] = (short) (76 + i * 10);
							this.particles[i][2] = (short) randomRange(4, 10);
							this.particles[i][3] = (short) randomInt(30);
						}
					} else {
						for (int j = 0; j < this.particles.length; ++j) {
							this.particles[j][0] += this.particles[j][2];
							// Every 30 counts a sprite spawns effect 6 at its position; its
							// counter modulo 3 picks one of the three source rects.
							if (++this.particles[j][3] >= 30) {
								EffectTable.addEffect(this.particles[j][0], this.particles[j][1], 6, 0, this.particles[j][1] + 30);
								this.particles[j][3] = 0;
							}
							SpriteQueue.addTiledImage(244, this.particles[j][0] + GameMap.cameraX, this.particles[j][1] + GameMap.cameraY,
										array[this.particles[j][3] % 3], 36,
										(byte)1, this.particles[j][1] + 30);
						}
					}
				}
				// The sprite array is released on the last tick.
				if (animTick == 84) {
					particles = null;
				}
				break;
			}
			case 18: {
				animLength = 44;
				queueEffect(1, GameMap.tileWidth - 48 - 130, 61, 42, 0, 122);
				queueEffect(1, GameMap.tileWidth - 40 - 130, 80, 42, 0, 141);
				queueEffect(1, GameMap.tileWidth - 48 - 130, 106, 42, 0, 167);
				break;
			}
			case 24: {
				animLength = 50;
				drawCaption(0, 20);
				shakeAt(5, 40);
				// n2 of 1 mirrors each x across the view width, so 40 from the left becomes 40
				// from the right.
				queueEffect(2, (n2 == 1) ? (GameMap.tileWidth - 40) : 40, 101, 41, 0, 30);
				queueEffect(6, (n2 == 1) ? (GameMap.tileWidth - 70) : 70, 135, 41, 0, 30);
				queueEffect(10, (n2 == 1) ? (GameMap.tileWidth - 55) : 55, 115, 41, 0, 30);
				queueEffect(14, (n2 == 1) ? (GameMap.tileWidth - 20) : 20, 140, 41, 0, 30);
				queueEffect(18, (n2 == 1) ? (GameMap.tileWidth - 60) : 60, 141, 41, 0, 30);
				queueEffect(22, (n2 == 1) ? (GameMap.tileWidth - 35) : 35, 56, 41, 0, 30);
				queueEffect(26, (n2 == 1) ? (GameMap.tileWidth - 50) : 50, 70, 41, 0, 30);
				queueEffect(30, (n2 == 1) ? (GameMap.tileWidth - 65) : 65, 105, 41, 0, 30);
				queueEffect(34, (n2 == 1) ? (GameMap.tileWidth - 38) : 38, 115, 41, 0, 30);
				queueEffect(38, (n2 == 1) ? (GameMap.tileWidth - 55) : 55, 124, 41, 0, 30);
				queueEffect(42, (n2 == 1) ? (GameMap.tileWidth - 25) : 25, 131, 41, 0, 30);
				break;
			}
			case 25: {
				animLength = 40;
				drawCaption(0, 20);
				queueEffect(17, (n2 == 1) ? (GameMap.tileWidth - 40) : 40, 101, 44, 0, 30);
				queueEffect(21, (n2 == 1) ? (GameMap.tileWidth - 70) : 70, 135, 44, 0, 30);
				queueEffect(23, (n2 == 1) ? (GameMap.tileWidth - 55) : 55, 115, 44, 0, 30);
				queueEffect(24, (n2 == 1) ? (GameMap.tileWidth - 20) : 20, 140, 44, 0, 30);
				queueEffect(26, (n2 == 1) ? (GameMap.tileWidth - 60) : 60, 141, 44, 0, 30);
				queueEffect(30, (n2 == 1) ? (GameMap.tileWidth - 35) : 35, 56, 44, 0, 30);
				queueEffect(31, (n2 == 1) ? (GameMap.tileWidth - 50) : 50, 70, 44, 0, 30);
				queueEffect(32, (n2 == 1) ? (GameMap.tileWidth - 65) : 65, 105, 44, 0, 30);
				queueEffect(33, (n2 == 1) ? (GameMap.tileWidth - 38) : 38, 115, 44, 0, 30);
				queueEffect(34, (n2 == 1) ? (GameMap.tileWidth - 55) : 55, 124, 44, 0, 30);
				queueEffect(35, (n2 == 1) ? (GameMap.tileWidth - 25) : 25, 131, 44, 0, 30);
				break;
			}
			default: {
				break;
			}
		}
		if (++animTick >= animLength) {
			animLength = 0;
			animTick = 0;
			nextStep();
		}
	}
	
	/**
	 * Same timeline scheme as playSceneEffect, with effects placed relative to each target unit.
	 * The tick advances once per call after the loop, so all units share one timeline; an empty
	 * array queues nothing and, when no timeline is running, ends at once.
	 */
	public final void playEffect(final int n, final Unit[] array) {
		for (int i = 0; i < array.length; ++i) {
			switch (n) {
				case 1: {
					animLength = 30;
					drawCaption(0, 20);
					queueEffect(1, array[i].x, array[i].y, 22, 0, array[i].baseY + 30 - 6);
					queueEffect(9, array[i].x, array[i].y, 22, 0, array[i].baseY + 30 - 6);
					queueEffect(17, array[i].x, array[i].y, 22, 0, array[i].baseY + 30 - 6);
					queueEffect(1, array[i].x, array[i].y, 23, 0, array[i].baseY + 30 + 1);
					queueEffect(9, array[i].x, array[i].y, 23, 0, array[i].baseY + 30 + 1);
					queueEffect(17, array[i].x, array[i].y, 23, 0, array[i].baseY + 30 + 1);
					break;
				}
				case 2: {
					animLength = 29;
					drawCaption(0, 20);
					if (animTick == 28) {
					}
					break;
				}
				case 4: {
					animLength = 40;
					if (animTick == 1) {
						final int[] frames = {
							1314,
							1242,
							1170,
							1098,
							1026
						};
					}
					queueEffect(20, array[i].x, array[i].y - 10, 35, 0, array[i].y + 30 + 1);
					queueEffect(27, array[i].baseX - 20, array[i].baseY - 10, 30, 0, array[i].baseY + 30 + 1);
					queueEffect(31, array[i].baseX + 10, array[i].baseY - 5, 30, 0, array[i].baseY + 30 + 1);
					queueEffect(34, array[i].baseX - 3, array[i].baseY + 2, 30, 0, array[i].baseY + 30 + 1);
					if (animTick == 39) {
					}
					break;
				}
				case 6: {
					animLength = 60;
					queueEffect(1, array[i].x, array[i].y - 30, 28, 0, array[i].y + 30 + 1);
					if (animTick == 59) {
					}
					break;
				}
				case 7: {
					animLength = 15;
					queueEffect(1, array[i].baseX - 20, array[i].baseY - 10, 30, 0, array[i].baseY + 30 + 1);
					queueEffect(5, array[i].baseX + 10, array[i].baseY - 5, 30, 0, array[i].baseY + 30 + 1);
					queueEffect(8, array[i].baseX - 3, array[i].baseY + 2, 30, 0, array[i].baseY + 30 + 1);
					break;
				}
				case 8: {
					animLength = 19;
					queueEffect(1, array[i].baseX - 5, array[i].baseY - 12, 31, 0, array[i].baseY + 31);
					queueEffect(2, array[i].baseX, array[i].baseY, 31, 0, array[i].baseY + 31);
					queueEffect(3, array[i].baseX + 5, array[i].baseY + 12, 31, 0, array[i].baseY + 31);
					queueEffect(3, array[i].baseX, array[i].baseY - 15, 32, 1, array[i].baseY + 30 + 1);
					queueEffect(7, array[i].baseX + 5, array[i].baseY - 12, 31, 1, array[i].baseY + 31);
					queueEffect(8, array[i].baseX, array[i].baseY, 31, 1, array[i].baseY + 31);
					queueEffect(9, array[i].baseX - 5, array[i].baseY + 12, 31, 1, array[i].baseY + 31);
					queueEffect(9, array[i].baseX, array[i].baseY - 15, 32, 1, array[i].baseY + 31);
					queueEffect(14, array[i].baseX, array[i].baseY - 12, 31, 0, array[i].baseY + 31);
					queueEffect(14, array[i].baseX, array[i].baseY, 31, 0, array[i].baseY + 31);
					queueEffect(14, array[i].baseX, array[i].baseY + 12, 31, 0, array[i].baseY + 31);
					queueEffect(14, array[i].baseX, array[i].baseY - 12, 31, 1, array[i].baseY + 31);
					queueEffect(14, array[i].baseX, array[i].baseY, 31, 1, array[i].baseY + 31);
					queueEffect(14, array[i].baseX, array[i].baseY + 12, 31, 1, array[i].baseY + 31);
					queueEffect(14, array[i].baseX, array[i].baseY - 15, 32, 1, array[i].baseY + 31);
					break;
				}
				case 10:
				case 29: {
					animLength = 32;
					drawCaption(0, 20);
					// Effect 29 is effect 10 plus three extra bursts; both flash the backdrop
					// white at tick 16 and red at ticks 19 and 20.
					if (n == 29) {
						queueEffect(3, array[i].baseX - 25, array[i].baseY - 15, 30, 0, array[i].baseY + 30 + 1);
						queueEffect(7, array[i].baseX + 15, array[i].baseY - 8, 30, 0, array[i].baseY + 30 + 1);
						queueEffect(10, array[i].baseX - 8, array[i].baseY + 2, 30, 0, array[i].baseY + 30 + 1);
					}
					queueEffect(12, array[i].x - 50, array[i].y - 25, 35, 0, array[i].baseY + 30 + 1);
					if (animTick == 16) {
						drawCaption(16777215, 20);
					}
					if (animTick != 19 && animTick != 20) {
						break;
					}
					drawCaption(16711680, 20);
					break;
				}
				case 11: {
					animLength = 36;
					// The backdrop alternates between black and red on every tick.
					drawCaption((animTick % 2 == 0) ? 0 : 16711680, 20);
					queueEffect(1, array[i].x, array[i].y, 34, 0, array[i].baseY + 30 + 1);
					break;
				}
				case 14: {
					animLength = 29;
					drawCaption(0, 20);
					shakeAt(7, 5);
					shakeAt(12, 5);
					shakeAt(17, 5);
					break;
				}
				case 15: {
					animLength = 40;
					drawCaption(0, 20);
					shakeAt(7, 20);
					queueEffect(9, array[i].x, array[i].y, 40, 0, array[i].baseY + 30 + 1);
					queueEffect(7, array[i].x + 40, array[i].y, 38, 0, array[i].baseY + 30 + 1);
					queueEffect(7, array[i].x - 40, array[i].y, 38, 0, array[i].baseY + 30 + 1);
					queueEffect(7, array[i].x, array[i].y + 26, 38, 0, array[i].baseY - 2 + 30 + 1);
					queueEffect(9, array[i].x, array[i].y - 26, 38, 0, array[i].baseY - 30 + 30 + 1);
					queueEffect(9, array[i].x + 22, array[i].y - 14, 38, 0, array[i].baseY - 5 + 30 + 1);
					queueEffect(9, array[i].x - 22, array[i].y - 14, 38, 0, array[i].baseY - 5 + 30 + 1);
					queueEffect(11, array[i].x + 22, array[i].y + 14, 38, 0, array[i].baseY - 3 + 30 + 1);
					queueEffect(11, array[i].x - 22, array[i].y + 14, 38, 0, array[i].baseY - 3 + 30 + 1);
					queueEffect(13, array[i].x + 50, array[i].y, 38, 0, array[i].baseY + 30 + 1);
					queueEffect(13, array[i].x - 50, array[i].y, 38, 0, array[i].baseY + 30 + 1);
					queueEffect(14, array[i].x + 36, array[i].y - 22, 38, 0, array[i].baseY - 28 + 30 + 1);
					queueEffect(14, array[i].x + 36, array[i].y + 22, 38, 0, array[i].baseY - 2 + 30 + 1);
					queueEffect(14, array[i].x - 36, array[i].y + 22, 38, 0, array[i].baseY - 2 + 30 + 1);
					queueEffect(14, array[i].x - 36, array[i].y - 22, 38, 0, array[i].baseY - 28 + 30 + 1);
					queueEffect(16, array[i].x, array[i].y - 29, 38, 0, array[i].baseY - 35 + 30 + 1);
					queueEffect(16, array[i].x, array[i].y + 29, 38, 0, array[i].baseY - 1 + 30 + 1);
					break;
				}
				case 16: {
					animLength = 20;
					queueEffect(1, array[i].x + 16, array[i].y - 12, 41, 0, array[i].baseY + 30 + 1);
					queueEffect(5, array[i].x + 4, array[i].y + 5, 41, 0, array[i].baseY + 30 + 1);
					queueEffect(9, array[i].x - 10, array[i].y - 3, 41, 0, array[i].baseY + 30 + 1);
					break;
				}
				case 19: {
					animLength = 26;
					queueEffect(1, array[i].baseX, array[i].baseY, 44, 0, array[i].baseY + 31);
					break;
				}
				case 20: {
					animLength = 30;
					drawCaption(0, 20);
					queueEffect(1, GameMap.tileWidth / 2, array[i].baseY - 30, 45, 0, 167);
					queueEffect(1, 0, array[i].baseY - 30, 45, 0, 167);
					queueEffect(4, array[i].baseX, array[i].baseY - 20, 32, 1, array[i].baseY + 30 + 1);
					queueEffect(7, array[i].baseX, array[i].baseY - 20, 32, 1, array[i].baseY + 30 + 1);
					queueEffect(10, array[i].baseX, array[i].baseY - 20, 32, 1, array[i].baseY + 30 + 1);
					queueEffect(13, array[i].baseX, array[i].baseY - 20, 32, 1, array[i].baseY + 30 + 1);
					queueEffect(16, array[i].baseX, array[i].baseY - 20, 32, 1, array[i].baseY + 30 + 1);
					queueEffect(19, array[i].baseX, array[i].baseY - 20, 32, 1, array[i].baseY + 30 + 1);
					break;
				}
				case 21: {
					animLength = 15;
					queueEffect(1, array[i].baseX, array[i].baseY, 46, 0, array[i].baseY + 30 + 1);
					break;
				}
				case 22: {
					animLength = 15;
					queueEffect(1, array[i].baseX, array[i].baseY, 47, 0, array[i].baseY + 30 + 1);
					break;
				}
				case 23: {
					animLength = 15;
					queueEffect(1, array[i].baseX, array[i].baseY, 48, 0, array[i].baseY + 30 + 1);
					break;
				}
				case 26: {
					animLength = 36;
					drawCaption((animTick % 2 == 0) ? 0 : 16711680, 20);
					queueEffect(4, array[i].baseX, array[i].baseY - 15, 31, 1, array[i].baseY + 31);
					queueEffect(8, array[i].baseX, array[i].baseY - 15, 31, 0, array[i].baseY + 31);
					queueEffect(12, array[i].baseX, array[i].baseY - 15, 31, 1, array[i].baseY + 31);
					queueEffect(16, array[i].baseX, array[i].baseY - 15, 31, 0, array[i].baseY + 31);
					queueEffect(20, array[i].baseX, array[i].baseY - 15, 31, 1, array[i].baseY + 31);
					queueEffect(24, array[i].baseX, array[i].baseY - 15, 31, 0, array[i].baseY + 31);
					queueEffect(28, array[i].baseX, array[i].baseY - 15, 31, 1, array[i].baseY + 31);
					queueEffect(1, array[i].x, array[i].y, 34, 0, array[i].baseY + 30 + 1);
					break;
				}
				case 27: {
					animLength = 18;
					queueEffect(1, array[i].baseX, array[i].baseY - 15, 31, 1, array[i].baseY + 31);
					queueEffect(1, array[i].baseX, array[i].baseY, 31, 1, array[i].baseY + 31);
					queueEffect(1, array[i].baseX, array[i].baseY + 15, 31, 1, array[i].baseY + 31);
					queueEffect(2, array[i].baseX - 5, array[i].baseY - 20, 36, 0, array[i].baseY + 31);
					queueEffect(3, array[i].baseX - 15, array[i].baseY - 15, 36, 0, array[i].baseY + 31);
					queueEffect(4, array[i].baseX + 10, array[i].baseY - 10, 36, 0, array[i].baseY + 31);
					shakeAt(8, 10);
					if (animTick == 8) {
						drawCaption(16711680, 20);
					}
					queueEffect(8, array[i].x, array[i].y, 40, 0, array[i].baseY + 30 + 1);
					break;
				}
				case 28: {
					animLength = 9;
					queueEffect(1, array[i].baseX, array[i].baseY, 31, 0, array[i].baseY + 31);
					queueEffect(1, array[i].baseX, array[i].baseY, 31, 1, array[i].baseY + 31);
					queueEffect(2, array[i].baseX - 5, array[i].baseY - 20, 36, 0, array[i].baseY + 31);
					queueEffect(3, array[i].baseX - 15, array[i].baseY - 15, 36, 0, array[i].baseY + 31);
					queueEffect(4, array[i].baseX + 10, array[i].baseY - 10, 36, 0, array[i].baseY + 31);
					queueEffect(3, array[i].baseX, array[i].baseY - 15, 32, 1, array[i].baseY + 30 + 1);
					break;
				}
				default: {
					break;
				}
			}
		}
		if (++animTick >= animLength) {
			animLength = 0;
			animTick = 0;
			nextStep();
		}
	}
	
	/**
	 * Spawns the effect only on the exact tick, so calling it every tick with a fixed tick fires
	 * it once.
	 */
	private void queueEffect(final int tick, final int x, final int y, final int effect, final int flip, final int layer) {
		if (animTick == tick) {
			EffectTable.addEffect(x, y, effect, flip, layer);
		}
	}
	
	/**
	 * Starts a camera shake of the given length on the exact tick.
	 */
	private void shakeAt(final int tick, final int ticks) {
		if (animTick == tick) {
			GameEngine.shakeLeft = (byte) ticks;
		}
	}
	
	/**
	 * Opens a banner from its centre: the half-width grows 3 px per canvas frame and reaches 33
	 * from frame 11, a middle slice of that width is cut from the given row of image 134, and 8 px
	 * end caps sit on both sides, the right one mirrored.
	 */
	private void drawBanner(final int x, final int y, final int row, final int layer) {
		final int halfWidth = (GameCanvas.frameCount >= 11) ? 33 : (GameCanvas.frameCount * 3);
		SpriteQueue.addImageRegion(134, x - halfWidth, y, 41 - halfWidth, row * 36, halfWidth << 1, 36, 20, (byte)0, layer);
		SpriteQueue.addImageRegion(134, x - 8 - halfWidth, y, 0, row * 36, 8, 36, 20, (byte)0, layer);
		SpriteQueue.addImageRegion(134, x + halfWidth, y, 0, row * 36, 8, 36, 20, (byte)1, layer);
	}
	
	/**
	 * Sets up a fishing round: sprite rect tables, ten respawned swimmers, obstacle arrays of half
	 * maxSlots, boat offset 0 with moveDir 1, a random marker position, empty catch lists and
	 * counters. flag decides whether collectRewards keeps the catch.
	 */
	public final void initFishing(final boolean flag) {
		GameEngine.puzzleSolved = false;
		boatFrames = new byte[][] {{0, 0, 75, 31}, {0, 31, 26, 51}, {26, 31, 30, 53}, {56, 31, 30, 53}};
		dishSprites = new byte[][][] {{{0, 0, 27, 20}, {0, 20, 26, 20}, {0, 0, 27, 20}, {0, 40, 26, 20}, {27, 0, 20, 27}},
				{{0, 0, 30, 17}, {1, 17, 29, 16}, {0, 0, 30, 17}, {1, 34, 29, 17}, {30, 0, 17, 30}},
				{{0, 0, 49, 17}, {0, 17, 47, 18}, {0, 0, 49, 17}, {0, 35, 47, 17}, {49, 0, 17, 49}},
				{{0, 0, 33, 15}, {0, 15, 31, 15}, {0, 0, 33, 15}, {0, 30, 31, 15}, {33, 0, 15, 33}},
				{{0, 0, 29, 26}, {29, 0, 31, 26}, {0, 0, 29, 26}, {60, 0, 31, 26}, {0, 0, 29, 26}},
				{{0, 0, 35, 20}, {0, 20, 35, 20}, {0, 0, 35, 20}, {0, 40, 35, 20}, {35, 0, 24, 33}}};
		spriteOffsets = new byte[][][] {{{0, 0, 0, 0}, {0, 0, 1, 0}, {0, 0, 0, 0}, {0, 0, 1, 0}},
				{{0, 0, 0, 0}, {0, -1, 1, -1}, {0, 0, 0, 0}, {0, 0, 1, 0}},
				{{0, 0, 0, 0}, {0, 1, 2, 1}, {0, 0, 0, 0}, {0, 0, 2, 0}},
				{{0, 0, 0, 0}, {0, 0, 2, 0}, {0, 0, 0, 0}, {0, 0, 2, 0}},
				{{0, 0, 0, 0}, {-2, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, -2, 0}},
				{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}}};
		obstacleSprites = new byte[][] {{0, 1, 27, 29}, {27, 0, 31, 30}, {0, 30, 39, 22}};
		statusText = null;
		facingRight = new byte[10];
		positions = new short[10][2];
		dishTypes = new byte[10];
		moveSpeeds = new byte[10];
		frameIndices = new byte[10];
		frameTimers = new byte[10];
		// Slots are respawned in order, so each direction choice counts the slots already set
		// while unset slots still read 0 and count as left-movers.
		for (int i = 0; i < 10; ++i) {
			this.respawnDish(i);
		}
		GameEngine.catchValue = 0;
		final int half = GameEngine.maxSlots / 2;
		obstacles = new short[half][2];
		obstacleTypes = new byte[half];
		offsetX = 0;
		moveState = 0;
		moveDir = 1;
		pointerX = (short) randomInt(176);
		raining = false;
		lineDown = false;
		hookDepth = 0;
		ingredientList = new Vector();
		ingredientCounts = new byte[10];
		bonusCounts = new byte[6];
		floatingTexts = new Vector();
		GameEngine.keepCatch = flag;
	}
	
	/**
	 * If more than 7 of the other nine swimmers move left this one moves right, if fewer than 3 it
	 * moves left, otherwise the side is random. Right-movers enter at x -75 and left-movers at
	 * 315, on lane y 140 + 7n. Slots 0 to 8 draw types up to min(3, difficultyLevel) and slot 9 up
	 * to min(5, difficultyLevel), so difficulty 1 gives types 0 and 1 only.
	 */
	private void respawnDish(final int n) {
		// keep both swimming directions represented
		byte sameSide = 0;
		for (int i = 0; i < this.facingRight.length; ++i) {
			if (n != i && this.facingRight[i] == 0) {
				sameSide++;
			}
		}
		this.facingRight[n] = sameSide > 7 ? (byte) 1 : sameSide < 3 ? (byte) 0 : (byte) randomInt(1);
		this.positions[n][0] = (short) (this.facingRight[n] == 1 ? -75 : 315);
		this.positions[n][1] = (short) (140 + n * 7);
		this.dishTypes[n] = (byte) randomInt(n > 8 ? Math.min(5, GameEngine.difficultyLevel) : Math.min(3, GameEngine.difficultyLevel));
		this.moveSpeeds[n] = randomSpeed(this.dishTypes[n]);
		this.frameIndices[n] = 0;
		this.frameTimers[n] = speedHold(this.dishTypes[n]);
	}
	
	/**
	 * Draws one of eight speeds for the type; entry 0 of every list is 0, so a swimmer can stall
	 * until its next redraw.
	 */
	private static byte randomSpeed(final int n) {
		byte[] choices = null;
		switch (n) {
			case 0:
				choices = new byte[] {0, 2, 2, 2, 2, 2, 3, 3};
				break;
			case 1:
				choices = new byte[] {0, 2, 2, 2, 3, 3, 3, 3};
				break;
			case 2:
				choices = new byte[] {0, 4, 4, 5, 5, 6, 6, 6};
				break;
			case 3:
				choices = new byte[] {0, 3, 3, 4, 4, 4, 5, 5};
				break;
			case 4:
			case 5:
				choices = new byte[] {0, 0, 1, 1, 1, 1, 1, 2};
				break;
			default:
				break;
		}
		return choices[randomInt(choices.length - 1)];
	}
	
	/**
	 * Number of animation wraps before the speed is redrawn; the counter must go below zero, so 3
	 * means four wraps.
	 */
	private static byte speedHold(final int n) {
		switch (n) {
			case 0:
				return 3;
			case 1:
				return 2;
			case 2:
				return 5;
			case 3:
				return 4;
			case 4:
			case 5:
				return 7;
			default:
				return 3;
		}
	}
	
	private void addIngredient(final int n, final int n2, final int n3, final int n4) {
		this.ingredientList.addElement(new int[] {n, n2, n3, n4});
	}
	
	/**
	 * Image ids 119 to 124 for swimmer types 0 to 5; other types give 0.
	 */
	private static short dishImage(final int n) {
		switch (n) {
			case 0:
				return 119;
			case 1:
				return 120;
			case 2:
				return 121;
			case 3:
				return 122;
			case 4:
				return 123;
			case 5:
				return 124;
			default:
				return 0;
		}
	}
	
	/**
	 * Weighted banked catch: a type-i catch weighs i + 1, so two type-0 and one type-3 catch weigh
	 * 2 + 4 = 6.
	 */
	private short totalWeight() {
		int total = 0;
		final byte[] weights = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
		for (int i = 0; i < this.ingredientCounts.length; ++i) {
			total += this.ingredientCounts[i] * weights[i];
		}
		return (short) total;
	}
	
	/**
	 * Draws and advances one frame of the fishing round: backdrop, boat, marker and rain, status,
	 * waves, time bar, swimmers, line and hook, hanging catches and multiplier labels. The round
	 * clock lives in GameCanvas.frameCount, and each call counts one tick of it.
	 */
	public final void drawFishing(final int n, final int n2, final int n3) {
		this.drawBackground(n, n2, 10);
		final int boatX = n + this.offsetX;
		SpriteQueue.addTiledImage(128, boatX, n2 + 114, this.boatFrames[0], 36, (byte) 0, 10);
		if (!this.raining) {
			SpriteQueue.addTiledImage(128, boatX + 30, n2 + 114 - 14, this.boatFrames[1], 36, (byte) 0, 10);
		} else {
			SpriteQueue.addTiledImage(128, boatX + 28, n2 + 114 - 14, this.boatFrames[GameCanvas.animTick % 2 == 0 ? 2 : 3], 36, (byte) 0, 10);
			// On the fifth rain tick the clock jumps forward by timeLimit * timeBonusPercent /
			// 100, capped at timeLimit; with the defaults 350 and 60 that is 210 ticks. Rain ends
			// after ten ticks.
			if (this.rainTicks == 5) {
				GameCanvas.frameCount = Math.min(GameEngine.timeLimit, GameCanvas.frameCount + GameEngine.timeLimit * GameEngine.timeBonusPercent / 100);
			}
			if (++this.rainTicks == 10) {
				this.rainTicks = 0;
				this.raining = false;
			}
		}
		final int pointer = n + this.pointerX;
		if (!this.raining) {
			SpriteQueue.addImageRegion(117, pointer, n2 + 35, 0, 0, 62, 32, 36, (byte) 0, 10);
		} else {
			SpriteQueue.addImageRegion(117, pointer, n2 + 35, 0, GameCanvas.animTick % 2 == 0 ? 0 : 32, 62, 32, 36, (byte) 0, 10);
			SpriteQueue.addImageRegion(117, pointer + 20, n2 + 20, GameCanvas.animTick % 2 == 0 ? 62 : 76, 0, 14, 75, 20, (byte) 0, 10);
			SpriteQueue.addImageRegion(117, pointer + 34, n2 + 20, GameCanvas.animTick % 2 == 0 ? 62 : 76, 0, 14, 75, 20, (byte) 0, 10);
		}
		if (!this.raining) {
			// The marker drifts 1 px per tick toward the boat point offsetX + 16; resting there
			// for 30 ticks starts rain, and any move resets the count.
			if (this.pointerX == this.offsetX + 16) {
				if (++this.idleTicks == 30) {
					this.idleTicks = 0;
					this.raining = true;
				}
			} else {
				if (this.pointerX > this.offsetX + 16) {
					this.pointerX--;
				} else if (this.pointerX < this.offsetX + 16) {
					this.pointerX++;
				}
				this.idleTicks = 0;
			}
		}
		this.drawStatus(n + 5, n2 + 5, 10);
		final byte[] waveFrames = {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4};
		// Five wave tiles 64 px apart slide 16 px per step, one step every 5 ticks over a 25-tick
		// loop.
		for (int i = 0; i < 5; ++i) {
			SpriteQueue.addImage(132, n + (i << 6) - 64 + (waveFrames[GameCanvas.animTick % 25] << 4), n2 + 106, 20, (byte) 0, 10);
		}
		GameCanvas.drawProgressBar(n + 11, n2 + 34, GameEngine.timeLimit - GameCanvas.frameCount, GameEngine.timeLimit, 10);
		// Running out of time ends the round with state 53, except that during rain ticks 0 to 3
		// the end waits.
		if (++GameCanvas.frameCount >= GameEngine.timeLimit) {
			this.statusText = "\u65f6\u95f4\u8017\u5c3d";
			if (!this.raining || this.rainTicks > 3) {
				GameCanvas.setState((byte) 53);
			}
		}
		for (int i = 0; i < 10; ++i) {
			final byte type = this.dishTypes[i];
			final boolean right = this.facingRight[i] == 1;
			this.positions[i][0] += (right ? 1 : -1) * this.moveSpeeds[i];
			// Frames advance on ticks where animTick is a multiple of 5; each wrap after four
			// frames lowers the hold counter, and below zero the speed is redrawn and the hold
			// reset.
			if (GameCanvas.animTick % 5 == 0 && ++this.frameIndices[i] == 4) {
				this.frameIndices[i] = 0;
				if (--this.frameTimers[i] < 0) {
					final byte current = this.dishTypes[i];
					this.frameTimers[i] = speedHold(current);
					this.moveSpeeds[i] = randomSpeed(current);
				}
			}
			final byte frame = this.frameIndices[i];
			SpriteQueue.addTiledImage(dishImage(type), n + this.positions[i][0] + this.spriteOffsets[type][frame][this.facingRight[i] == 1 ? 2 : 0],
					n2 + this.positions[i][1] + this.spriteOffsets[type][frame][this.facingRight[i] == 1 ? 3 : 1], this.dishSprites[type][this.frameIndices[i]], 36,
					this.facingRight[i] == 1 ? (byte) 1 : (byte) 0, 10 + this.positions[i][1]);
			// Swimmers respawn once fully past an edge: 395 for right-movers, -75 for left-movers.
			if (this.facingRight[i] == 1) {
				if (this.positions[i][0] >= 395) {
					this.respawnDish(i);
				}
			} else if (this.positions[i][0] <= -75) {
				this.respawnDish(i);
			}
		}
		// The line is a 1 px white rect 20 + hookDepth long, with the hook image hanging at its
		// end.
		SpriteQueue.addRect((byte) 1, n + 30 + this.offsetX, n2 + 49, 1, 20 + this.hookDepth, true, 20, 16777215, 340);
		SpriteQueue.addImageRegion(115, n + 30 + this.offsetX - 1, n2 + 69 + this.hookDepth, 23, 25, 6, 13, 20, (byte) 0, 340);
		// Hanging entries are drawn relative to the hook in screen space: types 0 to 5 use the
		// swimmer's hanging rect, 6 to 8 the obstacle rects and 9 a region of image 115.
		for (int i = 0; i < this.ingredientList.size(); ++i) {
			final int[] entry = (int[]) this.ingredientList.elementAt(i);
			if (entry[2] >= 0 && entry[2] < 6) {
				SpriteQueue.addTiledImage(dishImage(entry[2]), entry[0] + GameMap.cameraX + this.offsetX + 30, entry[1] + GameMap.cameraY + 69 + this.hookDepth, this.dishSprites[entry[2]][4], 20,
						entry[3] == 0 ? (byte) 0 : (byte) 1, 350);
			} else if (entry[2] >= 6 && entry[2] < 9) {
				SpriteQueue.addTiledImage(129, entry[0] + GameMap.cameraX + this.offsetX + 30, entry[1] + GameMap.cameraY + 69 + this.hookDepth, this.obstacleSprites[entry[2] - 6], 20, (byte) 0, 350);
			} else if (entry[2] == 9) {
				SpriteQueue.addImageRegion(115, entry[0] + GameMap.cameraX + this.offsetX + 30, entry[1] + GameMap.cameraY + 69 + this.hookDepth, 0, 0, 26, 25, 20, (byte) 0, 350);
			}
		}
		for (int i = 0; i < this.floatingTexts.size(); ++i) {
			final int[] entry = (int[]) this.floatingTexts.elementAt(i);
			SpriteQueue.addImageRegion(22, entry[0] + GameMap.cameraX - 16, entry[1] + GameMap.cameraY - entry[3], 160, 0, 16, 21, 36, (byte) 0, 999);
			SpriteQueue.drawNumber(entry[2], 22, 0, entry[0] + GameMap.cameraX, entry[1] + GameMap.cameraY - entry[3], 16, 21, 0, 3, 999);
			// Labels rise 1 px per draw and are removed after 20; i-- keeps the loop on the
			// element that moved into the freed slot.
			if (++entry[3] == 20) {
				this.floatingTexts.removeElementAt(i);
				i--;
			}
		}
	}
	
	/**
	 * Fills a rect in a fixed colour anchored 220 px below n2 at layer n3.
	 */
	public final void drawBackground(final int n, final int n2, final int n3) {
		SpriteQueue.addRect((byte) 1, n, n2 + 220, GameMap.tileWidth, GameMap.tileHeight, true, 36, 1936355, n3);
	}
	
	/**
	 * Shows banked weight over maxWeight and hanging catches over maxSlots; each fraction's x
	 * moves right 10 px per digit of its left number.
	 */
	public final void drawStatus(final int n, final int n2, final int n3) {
		SpriteQueue.addImageRegion(115, n, n2, 26, 0, 13, 25, 20, (byte) 0, n3);
		drawFraction(n + 20 + SpriteQueue.digitCount(this.totalWeight()) * 10, n2 + 11, this.totalWeight(), GameEngine.maxWeight, n3);
		drawFraction(n + 20 + SpriteQueue.digitCount(this.ingredientList.size()) * 10, n2 + 24, this.ingredientList.size(), GameEngine.maxSlots, n3);
	}
	
	/**
	 * Advances boat, hook, hooking and banking for one tick. Hooking checks run only while the
	 * hook is rising and canHook allows more; banking runs on every tick that the hook rests at
	 * the top, so the end checks run even when nothing is on the line.
	 */
	public final void updateFishing() {
		if (this.moveState == 1) {
			// The boat moves stepSpeed px per tick and is clamped to -30..131.
			if (this.moveDir == 1) {
				this.offsetX += GameEngine.stepSpeed;
				this.offsetX = (short) Math.min(131, this.offsetX);
			} else if (this.moveDir == 3) {
				this.offsetX -= GameEngine.stepSpeed;
				this.offsetX = (short) Math.max(-30, this.offsetX);
			}
		}
		// The hook sinks or rises recoverSpeed px per tick within 0..128.
		if (this.lineDown) {
			this.hookDepth += GameEngine.recoverSpeed;
			this.hookDepth = (short) Math.min(128, this.hookDepth);
		} else {
			this.hookDepth -= GameEngine.recoverSpeed;
			this.hookDepth = (short) Math.max(0, this.hookDepth);
		}
		if (!this.lineDown && this.canHook()) {
			final short hookX = (short) (30 + this.offsetX);
			final short hookY = (short) (69 + this.hookDepth);
			for (int i = 0; i < this.positions.length; ++i) {
				final short w = (short) this.dishSprites[this.dishTypes[i]][0][2];
				final short h = (short) this.dishSprites[this.dishTypes[i]][0][3];
				// The hook box is 6 by 13 at (30 + offsetX, 69 + hookDepth); a swimmer's box uses
				// its first frame size with its bottom edge on its lane y.
				if (SpriteQueue.rectsOverlap(hookX, hookY, 6, 13, this.positions[i][0], (short) (this.positions[i][1] - h), w, h)) {
					final byte type = this.dishTypes[i];
					final boolean right = this.facingRight[i] == 1;
					int offset = 0;
					// Per-type x offsets place the hanging sprite at the hook, plus random jitter
					// of -1 to 5 px in x and 0 to 11 px in y.
					switch (type) {
						case 0:
							offset = right ? -16 : -4;
							break;
						case 1:
							offset = right ? -13 : -4;
							break;
						case 2:
							offset = right ? -12 : -4;
							break;
						case 3:
							offset = right ? -11 : -4;
							break;
						case 4:
							offset = right ? -15 : -14;
							break;
						case 5:
							offset = -12;
							break;
						default:
							break;
					}
					this.addIngredient(offset + randomInt(6) - 1, randomInt(11), this.dishTypes[i], this.facingRight[i] == 1 ? 1 : 0);
					// The caught swimmer is respawned at once, freeing its slot.
					this.respawnDish(i);
				}
			}
			for (int i = 0; i < this.obstacles.length; ++i) {
				final short w = (short) this.obstacleSprites[this.obstacleTypes[i]][2];
				final short h = (short) this.obstacleSprites[this.obstacleTypes[i]][3];
				if (SpriteQueue.rectsOverlap(hookX, hookY, 6, 13, this.obstacles[i][0], (short) (this.obstacles[i][1] - h), w, h)) {
					// Obstacles are recorded as types 6 to 8.
					this.addIngredient(-17, randomInt(11), 6 + this.obstacleTypes[i], 0);
				}
			}
		}
		if (!this.lineDown && this.hookDepth == 0) {
			// a haul of identical catches earns a bonus multiplier
			boolean allSame;
			// Only a haul of two or more catches, all of the same swimmer type (below 6), counts.
			if (this.ingredientList.size() > 1) {
				final int first = ((int[]) this.ingredientList.elementAt(0))[2];
				int i = 1;
				while (true) {
					if (i >= this.ingredientList.size()) {
						allSame = first < 6;
						break;
					}
					if (first != ((int[]) this.ingredientList.elementAt(i))[2]) {
						allSame = false;
						break;
					}
					i++;
				}
			} else {
				allSame = false;
			}
			if (allSame) {
				final int first = ((int[]) this.ingredientList.elementAt(0))[2];
				int multiplier;
				// Multiplier by haul size: 5 gives 3, 6 gives 4, 7 gives 6, 8 gives 8 and any
				// other size 2. The bonus adds size * (multiplier - 1), so five identical catches
				// bank 5 plus a bonus of 10.
				switch ((byte) this.ingredientList.size()) {
					case 5:
						multiplier = 3;
						break;
					case 6:
						multiplier = 4;
						break;
					case 7:
						multiplier = 6;
						break;
					case 8:
						multiplier = 8;
						break;
					default:
						multiplier = 2;
						break;
				}
				this.floatingTexts.addElement(new int[] {30 + this.offsetX, 82, multiplier, 0});
				this.bonusCounts[first] += this.ingredientList.size() * (multiplier - 1);
			}
			// Every hanging entry, obstacles and type 9 included, is banked into ingredientCounts
			// and adds to weight.
			for (int i = 0; i < this.ingredientList.size(); ++i) {
				final int[] entry = (int[]) this.ingredientList.elementAt(i);
				this.ingredientCounts[entry[2]]++;
			}
			this.ingredientList.removeAllElements();
			boolean done;
			// Time is checked before weight; either one switches to result state 53.
			if (GameCanvas.frameCount >= GameEngine.timeLimit) {
				this.statusText = "\u65f6\u95f4\u8017\u5c3d";
				done = true;
			} else if (this.totalWeight() >= GameEngine.maxWeight) {
				this.statusText = "\u91cd\u91cf\u8fbe\u5230\u4e0a\u9650";
				done = true;
			} else {
				done = false;
			}
			if (done) {
				GameCanvas.setState((byte) 53);
			}
		}
	}
	
	/**
	 * Allows another catch while fewer than maxSlots entries hang on the line and their weight
	 * plus the banked weight stays below maxWeight. With maxWeight 30, 25 banked and a type-3
	 * catch (weight 4) hanging, 29 still allows one more; after a further type-0 catch, 30
	 * refuses.
	 */
	private boolean canHook() {
		if (this.ingredientList.size() >= GameEngine.maxSlots) {
			return false;
		}
		final byte[] counts = new byte[10];
		for (int i = 0; i < this.ingredientList.size(); ++i) {
			counts[((int[]) this.ingredientList.elementAt(i))[2]]++;
		}
		final byte[] weights = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
		int pending = 0;
		for (int i = 0; i < counts.length; ++i) {
			pending += counts[i] * weights[i];
		}
		if (pending + this.totalWeight() >= GameEngine.maxWeight) {
			return false;
		}
		return true;
	}
	
	/**
	 * Key -7 quits with a message; -5 or 53 drops the line when canHook allows; -4 or 54 moves the
	 * boat right, -3 or 52 moves it left. Other keys do nothing.
	 */
	public final void fishingKeyPressed(final int n) {
		switch (n) {
			case -7:
				this.statusText = "\u518d\u63a5\u518d\u5389";
				GameCanvas.setState((byte) 53);
				return;
			case -5:
			case 53:
				this.lineDown = this.canHook();
				break;
			case -4:
			case 54:
				this.moveState = 1;
				this.moveDir = 1;
				return;
			case -3:
			case 52:
				this.moveState = 1;
				this.moveDir = 3;
				return;
			case 48:
				return;
			default:
				break;
		}
	}
	
	/**
	 * Releasing -5 or 53 reels the line in; releasing any other key stops the boat.
	 */
	public final void fishingKeyReleased(final int n) {
		if (n != 53 && n != -5) {
			this.moveState = 0;
			return;
		}
		this.lineDown = false;
	}
	
	/**
	 * kinds counts swimmer types 0 to 5 with catches plus type 9; the panel is kinds * 22 + 60 px
	 * tall and centred in 220 px, so two kinds give a top of (220 - 44 - 60) / 2 = 58. With no
	 * kinds it shows the status text and failure banner and clears puzzleSolved; otherwise it
	 * lists each kind's count plus bonus, swimmer prices, and a total kept in catchValue.
	 */
	public final void drawResult(final int n, final int n2, final int n3) {
		byte kinds = 0;
		for (int i = 0; i < 6; ++i) {
			if (this.ingredientCounts[i] != 0) {
				kinds++;
			}
		}
		if (this.ingredientCounts[9] != 0) {
			kinds++;
		}
		final int top = (220 - kinds * 22 - 30 - 30) / 2;
		if (kinds == 0) {
			GameEngine.puzzleSolved = false;
			GameCanvas.drawFrame((short) 257, this.canvas.frameRects, n, n2 + 30, 176, 30, 4352884, 10);
			SpriteQueue.addText((byte) 4, this.statusText, n + 88, n2 + 45, 33, 16777215, 10);
			this.drawBanner(n + 88, n2 + 92, 1, 10);
		} else {
			GameEngine.puzzleSolved = true;
			GameCanvas.drawFrame((short) 257, this.canvas.frameRects, n, n2 + top, 176, kinds * 22 + 30 + 30, 4352884, 10);
			SpriteQueue.addText((byte) 4, this.statusText, n + 88, n2 + top + 15, 33, 16777215, 10);
			byte row = 0;
			final byte[] iconOffsets = {5, 7, 7, 8, 2, 5};
			for (int i = 0; i < 6 && i < this.ingredientCounts.length; ++i) {
				if (this.ingredientCounts[i] != 0) {
					SpriteQueue.addTiledImage(dishImage(i), n + 20, n2 + top + 25 + iconOffsets[i] + row * 22, this.dishSprites[i][0], 20, (byte) 0, 10);
					drawCount(n + 20, n2 + top + 25 + row * 22, this.ingredientCounts[i] + this.bonusCounts[i], 10);
					// Swimmer type i is priced as material i + 6, the id collectRewards stores it
					// under.
					final byte price = GameTables.materialPrices[i + 6];
					final int rowY = n2 + top + 25 + row * 22;
					final int priceX = n + 120;
					SpriteQueue.addImage(198, priceX, rowY + 22, 36, (byte) 0, 10);
					SpriteQueue.drawNumber(price, 274, 0, priceX + 15, rowY + 19, 8, 7, 0, 3, 10);
					row++;
				}
			}
			if (this.ingredientCounts[9] != 0) {
				SpriteQueue.addImageRegion(115, n + 20, n2 + top + 25 + 2 + row * 22, 0, 0, 26, 25, 20, (byte) 0, 10);
				drawCount(n + 20, n2 + top + 25 + row * 22, this.ingredientCounts[9], 10);
				row++;
			}
			final int totalY = n2 + top + 25 + row * 22;
			SpriteQueue.addRect((byte) 1, n + 8, totalY + 2, 160, 1, true, 20, 16777215, 10);
			SpriteQueue.addImage(198, n + 120, totalY + 22, 36, (byte) 0, 10);
			// Only swimmer types count toward the value; obstacles and type 9 add nothing.
			int total = 0;
			for (int i = 0; i < 6; ++i) {
				total += GameTables.materialPrices[i + 6] * (this.ingredientCounts[i] + this.bonusCounts[i]);
			}
			SpriteQueue.drawNumber(GameEngine.catchValue = (short) total, 274, 0, n + 135, totalY + 19, 8, 7, 0, 3, 10);
		}
		// Counts frames so drawBanner opens over the first 11 frames.
		GameCanvas.frameCount++;
	}
	
	/**
	 * Draws a multiplier sign and the count 60 px right of the icon.
	 */
	private static void drawCount(final int n, final int n2, final int n3, final int n4) {
		SpriteQueue.addImageRegion(197, n + 60, n2 + 20, 110, 0, 10, 10, 36, (byte) 0, n4);
		SpriteQueue.drawNumber(n3, 197, 0, n + 70, n2 + 20, 10, 10, 0, 3, n4);
	}
	
	/**
	 * Adds each caught swimmer type i, count plus bonus, to the material bag as id i + 6; nothing
	 * when keepCatch is false. Type 9 and obstacles are not added.
	 */
	public final void collectRewards() {
		if (!GameEngine.keepCatch) {
			return;
		}
		for (int i = 0; i < 6; ++i) {
			if (this.ingredientCounts[i] != 0) {
				addItem(this.ingredientCounts[i] + this.bonusCounts[i], (byte) (i + 6), (byte) 2);
			}
		}
	}
	
	/**
	 * Drops the round's arrays and text; initFishing rebuilds them for the next round.
	 */
	public final void releaseFishing() {
		this.statusText = null;
		this.dishSprites = null;
		this.spriteOffsets = null;
		this.boatFrames = null;
		this.obstacleSprites = null;
		this.facingRight = null;
		this.positions = null;
		this.dishTypes = null;
		this.moveSpeeds = null;
		this.frameIndices = null;
		this.frameTimers = null;
		this.ingredientList = null;
		this.ingredientCounts = null;
		this.bonusCounts = null;
		this.floatingTexts = null;
		this.cachedBuffer = null;
	}
	
	/**
	 * Draws the board with a start prompt centred below it.
	 */
	public final void drawPuzzleIntro(final int n, final int n2, final int n3) {
		this.drawPuzzleBoard(n, n2, 10);
		SpriteQueue.addText((byte) 4, "\u6309\u4efb\u610f\u952e\u5373\u53ef\u5f00\u59cb", n + 88, n2 + 110, 33, 16711680, 10);
	}
	
	public static void showPuzzle() {
		GameCanvas.setState((byte) 55);
	}
	
	/**
	 * Sets up level n: 3 cells at level 1, 4 at level 2, 6 above. The sequence is 2n + 1 long up
	 * to level 2 and 2n + 2 after, so level 3 gives 8 random cells. Steps last 50 ticks at level
	 * 1, 30 at level 5 and 40 otherwise; the answer time is 450 ticks below level 2 and (n - 1) *
	 * 100 + 450 after, 650 at level 3.
	 */
	public final void initPuzzle(final int n) {
		byte cells;
		switch (n) {
			case 1:
				cells = 3;
				break;
			case 2:
				cells = 4;
				break;
			default:
				cells = 6;
				break;
		}
		this.cellCount = cells;
		final int length = (n << 1) + (n <= 2 ? 1 : 2);
		final byte[] sequence = new byte[length];
		this.cellPositions = new short[length][2];
		for (int i = 0; i < length; ++i) {
			sequence[i] = (byte) randomInt(this.cellCount - 1);
			// Random scatter for each step's icon; every third step varies less vertically.
			this.cellPositions[i][0] = (short) (110 + randomInt(15));
			this.cellPositions[i][1] = (short) (150 + randomInt(i % 3 == 2 ? 5 : 15));
		}
		this.targetSequence = sequence;
		this.sequenceIndex = 0;
		this.idleTicks = 0;
		this.selectedCell = 0;
		this.showTarget = false;
		if (n == 1) {
			this.stepTicks = 50;
		} else if (n == 5) {
			this.stepTicks = 30;
		} else {
			this.stepTicks = 40;
		}
		if (n < 2) {
			this.timeLimitTicks = 450;
		} else {
			this.timeLimitTicks = (short) ((n - 1) * 100 + 450);
		}
		this.firstRound = true;
		this.statusText = "";
		this.finished = false;
		GameEngine.puzzleSolved = false;
	}
	
	/**
	 * Per frame it draws the board, then runs the timing. In the demonstration each step is
	 * highlighted for half of stepTicks and the index advances every stepTicks; after the last
	 * step the player round starts at index 0 with cell 0 selected. In the player round the same
	 * counter runs after each correct answer while input is blocked, then re-enables input. Once
	 * finished it switches to state 56.
	 */
	public final void updatePuzzle(final int n, final int n2, final int n3) {
		this.drawPuzzleBoard(n, n2, 10);
		// During the demonstration input stays off and the highlight follows the current step.
		if (this.firstRound) {
			this.canvas.inputReady = false;
			this.showTarget = true;
			this.selectedCell = this.targetSequence[this.sequenceIndex];
		}
		if (!this.finished) {
			if (!this.canvas.inputReady) {
				this.idleTicks++;
				if (this.idleTicks >= this.stepTicks / 2) {
					this.showTarget = false;
				}
				if (this.idleTicks == this.stepTicks) {
					this.idleTicks = 0;
					this.canvas.inputReady = true;
					this.sequenceIndex++;
					if (this.firstRound && this.sequenceIndex > this.targetSequence.length - 1) {
						this.firstRound = false;
						this.sequenceIndex = 0;
						this.selectedCell = 0;
					}
				}
			}
			// The answer clock runs only after the demonstration; running out finishes with a
			// message and a failed result.
			if (!this.firstRound && ++GameCanvas.frameCount >= this.timeLimitTicks) {
				this.finishPuzzle("\u65f6\u95f4\u8017\u5c3d");
				GameEngine.puzzleSolved = false;
				return;
			}
		} else if (GameCanvas.menuMode != 56) {
			GameCanvas.setState((byte) 56);
		}
	}
	
	/**
	 * Lays cells in rows of three, 54 px apart, with cells 3 to 5 on a second row 55 px lower. A
	 * highlighted cell uses the left half of image 193, labels come from 16 px strips of image
	 * 196, and the cursor frame shows only in the player round, where answered steps also appear
	 * as icons cycling through three rects.
	 */
	private void drawPuzzleBoard(final int n, final int n2, final int n3) {
		drawCaption(0, n3);
		for (int i = 0; i < this.cellCount; ++i) {
			SpriteQueue.addImageRegion(193, n + 10 + i % 3 * 54, n2 + 15 + (i < 3 ? 0 : 55), this.showTarget && this.selectedCell == i ? 0 : 50, 0, 50, 50, 20,
					(byte) 0, n3);
			SpriteQueue.addImageRegion(196, n + 15 + i % 3 * 54, n2 + 20 + (i < 3 ? 0 : 55), 0, i << 4, 40, 16, 20, (byte) 0, n3);
			if (!this.firstRound && i == this.selectedCell) {
				SpriteQueue.addImage(195, n + 8 + i % 3 * 54, n2 + 13 + (i < 3 ? 0 : 55), 20, (byte) 0, n3);
			}
		}
		SpriteQueue.addImage(194, n + 32, n2 + 207, 36, (byte) 0, n3);
		if (!this.firstRound) {
			final byte[][] herbRects = {{30, 15, 12, 11}, {26, 0, 16, 14}, {0, 0, 26, 26}};
			for (int i = 0; i < this.sequenceIndex; ++i) {
				SpriteQueue.addTiledImage(133, n - 33 + this.cellPositions[i][0] + (i % 3 == 0 ? -8 : 0), n2 + this.cellPositions[i][1] + (i % 3 == 0 ? -8 : 0),
						herbRects[i % 3], 20, (byte) 0, n3);
			}
		}
		// The time bar shows empty once the round is finished.
		GameCanvas.drawProgressBar(n + 11, n2, this.finished ? 0 : this.timeLimitTicks - GameCanvas.frameCount, this.timeLimitTicks, n3);
	}
	
	/**
	 * Blocks input, records the message and marks the round over; callers set puzzleSolved
	 * themselves.
	 */
	private void finishPuzzle(final String text) {
		this.canvas.inputReady = false;
		this.statusText = text;
		this.finished = true;
	}
	
	/**
	 * Ignored during the demonstration and after the end. -5 or 53 checks the selected cell
	 * against the current step only while input is ready: a mismatch fails, a correct last step
	 * succeeds, and any other correct step blocks input until updatePuzzle advances. The other
	 * keys move the cursor within the grid without wrapping.
	 */
	public final void puzzleKeyPressed(final int n) {
		if (this.firstRound) {
			return;
		}
		if (this.finished) {
			return;
		}
		switch (n) {
			case -7:
				return;
			case -5:
			case 53:
				if (this.canvas.inputReady) {
					this.showTarget = true;
					if (this.targetSequence[this.sequenceIndex] != this.selectedCell) {
						this.finishPuzzle("\u62ff\u9519\u836f\u6750\u4e86\uff01");
						GameEngine.puzzleSolved = false;
						return;
					}
					if (this.sequenceIndex == this.targetSequence.length - 1) {
						this.finishPuzzle("\u5168\u90e8\u6b63\u786e\uff01");
						GameEngine.puzzleSolved = true;
						return;
					}
					this.canvas.inputReady = false;
				}
				break;
			case -4:
			case 54:
				// Right stops at the last cell and left at 0; they step linearly, so right from
				// cell 2 lands on cell 3 in the next row.
				this.selectedCell = (byte) (this.selectedCell == this.cellCount - 1 ? this.cellCount - 1 : this.selectedCell + 1);
				return;
			case -3:
			case 52:
				this.selectedCell = (byte) (this.selectedCell == 0 ? 0 : this.selectedCell - 1);
				return;
			case -2:
			case 56:
				// Down adds 3 only when that cell exists; up subtracts 3 only from the second row.
				this.selectedCell = (byte) (this.selectedCell + 3 <= this.cellCount - 1 ? this.selectedCell + 3 : (int) this.selectedCell);
				return;
			case -1:
			case 50:
				this.selectedCell = (byte) (this.selectedCell <= 2 ? (int) this.selectedCell : this.selectedCell - 3);
				return;
			default:
				break;
		}
	}
	
	/**
	 * Clears the sequence, cursor, counters and text; initPuzzle must run before the next round.
	 */
	final void releasePuzzle() {
		this.targetSequence = null;
		this.selectedCell = 0;
		this.sequenceIndex = 0;
		this.idleTicks = 0;
		this.showTarget = false;
		this.canvas.inputReady = false;
		this.cellPositions = null;
		this.statusText = null;
	}
	
	/**
	 * Draws the numerator, a divider from image 197 and the denominator around x n.
	 */
	private static void drawFraction(final int n, final int n2, final int n3, final int n4, final int n5) {
		SpriteQueue.addImageRegion(197, n - 5, n2, 100, 0, 10, 10, 36, (byte) 0, n5);
		SpriteQueue.drawNumber(n3, 197, 0, n - 15, n2, 10, 10, 0, 1, n5);
		SpriteQueue.drawNumber(n4, 197, 0, n + 5, n2, 10, 10, 0, 3, n5);
	}
	
	/**
	 * Opens the success banner (row 0) or the failure banner (row 1) and counts the frame for its
	 * growth.
	 */
	public final void drawPuzzleResult(final int n, final int n2, final int n3) {
		this.drawBanner(n + 88, n2 + 92, GameEngine.puzzleSolved ? 0 : 1, 10);
		GameCanvas.frameCount++;
	}
	
	/**
	 * Moves the controlled NPC from state -2 back to -1 with its animation restarted; other states
	 * are left alone.
	 */
	public static void resetPlayerState() {
		if (GameEngine.npcs[GameEngine.currentNpc].state == -2) {
			GameEngine.npcs[GameEngine.currentNpc].setState(-1);
			GameEngine.npcs[GameEngine.currentNpc].animFrame = 0;
		}
	}
	
	/**
	 * Enters canvas state 14 with exitRequested set instead of arming a scene load.
	 */
	public static void requestExit() {
		GameCanvas.setState((byte) 14);
		GameEngine.exitRequested = true;
	}
	
	/**
	 * Adds n, which may be negative, floors money at 0 and announces the gain or loss by its
	 * absolute amount.
	 */
	public static void addMoney(final int n) {
		GameEngine.money += n;
		GameEngine.money = Math.max(0, GameEngine.money);
		GameCanvas.showText(new String[] {new StringBuffer().append(n >= 0 ? "\u5f97\u5230" : "\u5931\u53bb").append("#B")
				.append(Math.abs(n)).append("#A\u94b1").toString()});
	}
	
	/**
	 * Adds n2 of material n with stacking and announces it.
	 */
	public static void gainMaterial(final int n, final int n2) {
		addItem(n2, (byte) n, (byte) 2);
		GameCanvas.showText(new String[] {new StringBuffer().append("\u5f97\u5230#B").append(GameTables.materialNames[n]).append("#AX").append(n2).toString()});
	}
	
	/**
	 * The message quotes n2 even when removeItem found fewer to remove.
	 */
	public static void loseMaterial(final int n, final int n2) {
		removeItem(n2, (byte) n, (byte) 2);
		GameCanvas.showText(new String[] {new StringBuffer().append("\u5931\u53bb#B").append(GameTables.materialNames[n]).append("#AX").append(n2).toString()});
	}
	
	/**
	 * Sums counts across every stack of id n.
	 */
	public static boolean hasMaterial(final int n, final int n2) {
		int total = 0;
		for (int i = 0; i < GameEngine.materialBag.size(); ++i) {
			final byte[] entry = (byte[]) GameEngine.materialBag.elementAt(i);
			if (entry[1] == n) {
				total += entry[0];
			}
		}
		if (total >= n2) {
			return true;
		}
		return false;
	}
	
	/**
	 * Adds one equipment entry for id n, stored with count -1, and announces its name.
	 */
	public static void gainEquipment(final int n, final int n2) {
		for (int i = 0; i < 1; ++i) {
			addItem(-1, (byte) n, (byte) 0);
		}
		GameCanvas.showText(new String[] {new StringBuffer().append("\u5f97\u5230#B").append(GameEngine.equipments[n].name).toString()});
	}
	
	public static void loseEquipment(final int n, final int n2) {
		for (int i = 0; i < 1; ++i) {
			removeItem(-1, (byte) n, (byte) 0);
		}
		GameCanvas.showText(new String[] {new StringBuffer().append("\u5931\u53bb#B").append(GameEngine.equipments[n].name).toString()});
	}
	
	/**
	 * Counts entries, since equipment entries are never stacked.
	 */
	public static boolean hasEquipment(final int n, final int n2) {
		int count = 0;
		for (int i = 0; i < GameEngine.equipmentBag.size(); ++i) {
			final byte[] entry = (byte[]) GameEngine.equipmentBag.elementAt(i);
			if (entry[1] == n) {
				count++;
			}
		}
		if (count >= n2) {
			return true;
		}
		return false;
	}
	
	public static void gainItem(final int n, final int n2) {
		addItem(n2, (byte) n, (byte) 1);
		GameCanvas.showText(new String[] {new StringBuffer().append("\u5f97\u5230#B").append(GameEngine.items[n].name).append("#AX").append(n2)
				.toString()});
	}
	
	public static void loseItem(final int n, final int n2) {
		removeItem(n2, (byte) n, (byte) 1);
		GameCanvas.showText(new String[] {new StringBuffer().append("\u5931\u53bb#B").append(GameEngine.items[n].name).append("#AX").append(n2)
				.toString()});
	}
	
	/**
	 * Sums counts across every item stack of id n.
	 */
	public static boolean hasItem(final int n, final int n2) {
		int total = 0;
		for (int i = 0; i < GameEngine.itemBag.size(); ++i) {
			final byte[] entry = (byte[]) GameEngine.itemBag.elementAt(i);
			if (entry[1] == n) {
				total += entry[0];
			}
		}
		if (total >= n2) {
			return true;
		}
		return false;
	}
	
	public static void gainHerb(final int n, final int n2) {
		addItem(n2, (byte) n, (byte) 3);
		GameCanvas.showText(new String[] {new StringBuffer().append("\u5f97\u5230#C").append(GameEngine.herbNames[n]).toString()});
	}
	
	public static void loseHerb(final int n, final int n2) {
		removeItem(n2, (byte) n, (byte) 3);
		GameCanvas.showText(new String[] {new StringBuffer().append("\u5931\u53bb#C").append(GameEngine.herbNames[n]).toString()});
	}
	
	public static boolean hasHerb(final int n, final int n2) {
		int total = 0;
		for (int i = 0; i < GameEngine.herbBag.size(); ++i) {
			final byte[] entry = (byte[]) GameEngine.herbBag.elementAt(i);
			if (entry[1] == n) {
				total += entry[0];
			}
		}
		if (total >= n2) {
			return true;
		}
		return false;
	}
	
	/**
	 * Records recipe n without a duplicate check and announces the item name.
	 */
	public static void learnDish(final int n) {
		GameEngine.learnedDishes.addElement(new Integer(n));
		GameCanvas.showText(new String[] {new StringBuffer().append("\u5b66\u4f1a\u98df\u8c31:#B").append(GameEngine.items[n].name).append("")
				.toString()});
	}
	
	public static void learnFormula(final int n) {
		GameEngine.learnedFormulas.addElement(new Integer(n));
		GameCanvas.showText(new String[] {new StringBuffer().append("\u5b66\u4f1a\u914d\u65b9:#B").append(GameEngine.items[n].name).append("")
				.toString()});
	}
	
	/**
	 * Adds n to skillPoints; only positive gains set the pending message with map index b.
	 */
	public static void addSkillPoints(final int n, final byte b) {
		GameEngine.skillPoints += n;
		if (n > 0) {
			GameCanvas.extraText = new StringBuffer().append("\u83b7\u5f97\u6280\u80fd\u70b9").append(n).toString();
			GameCanvas.mapIndex = b;
			GameCanvas.pendingMessageFlag = true;
		}
	}
	
	public static void addLearnedSkill(final int n) {
		GameEngine.learnedSkills.addElement(new Integer(n));
	}
	
	/**
	 * Removes the first matching id, then bumps colorShift whether or not one was found.
	 */
	public static void removeLearnedSkill(final int n) {
		for (int i = 0; i < GameEngine.learnedSkills.size(); ++i) {
			final byte value = ((Integer) GameEngine.learnedSkills.elementAt(i)).byteValue();
			if (value == n) {
				GameEngine.learnedSkills.removeElementAt(i);
				break;
			}
		}
		GameCanvas.colorShift++;
	}
	
	public static boolean isInParty(final int n) {
		for (int i = 0; i < GameEngine.partySlots.length; ++i) {
			if (GameEngine.partySlots[i] == n) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Recalculates each role listed in slots.
	 */
	static void refreshUnits(final byte[] slots) {
		for (int i = 0; i < slots.length; ++i) {
			GameEngine.party[slots[i]].recalc();
		}
	}
	
	/**
	 * Returns a new array one longer with s at the end; a null array yields {s}.
	 */
	public static String[] appendString(final String[] array, final String s) {
		String[] result;
		if (array == null) {
			result = new String[1];
			result[0] = s;
		} else {
			result = new String[array.length + 1];
			for (int i = 0; i < result.length; ++i) {
				if (i < array.length) {
					result[i] = array[i];
				} else {
					result[i] = s;
				}
			}
		}
		return result;
	}
	
	/**
	 * Finds the row whose level range holds n and returns base + increment * (n - first level);
	 * level 10 falls in the second row, 390 + 50 * 2 = 490. Levels outside 1 to 77 use the first
	 * row.
	 */
	static int levelCost(final int n) {
		// rows: first level, last level, base value, increment per level
		final short[][] table = {{1, 7, 100, 40}, {8, 17, 390, 50}, {18, 27, 895, 55}, {28, 37, 1470, 70}, {38, 47, 2190, 90},
				{48, 57, 3125, 125}, {58, 77, 4450, 200}};
		int row = 0;
		for (int i = 0; i < table.length; ++i) {
			if (n >= table[i][0] && n <= table[i][1]) {
				row = i;
				break;
			}
		}
		final short base = table[row][2];
		final short step = table[row][3];
		final int offset = n - table[row][0];
		return base + step * offset;
	}
	
	/**
	 * For n = 20: base 23 + 4 * 19 = 99, bonus min(30, 8) = 8%, scaled 99 * 108 / 100 = 106,
	 * divisor 10 keeps 106, plus (24 + 8 * 19) / 2 = 88, total 194. The bonus starts at level 12
	 * and caps at 30%; the divisor runs 15, 12, 10, 8, 9, 8 through the level bands.
	 */
	final short levelStat(final int n) {
		final int base = 23 + 4 * (n - 1);
		int bonus = 0;
		if (n >= 12) {
			bonus = Math.min(30, n - 12);
		}
		final int scaled = base * (bonus + 100) / 100;
		int divisor;
		if (n >= 45) {
			divisor = 8;
		} else if (n >= 41) {
			divisor = 9;
		} else if (n >= 31) {
			divisor = 8;
		} else if (n >= 13) {
			divisor = 10;
		} else if (n >= 7) {
			divisor = 12;
		} else {
			divisor = 15;
		}
		final int value = scaled * 10 / divisor;
		return (short) (value + (short) (24 + 8 * (n - 1)) / 2);
	}
	
	/**
	 * For n = 10: (3 * 11 + 9 * 10) * (110 + 10) / 40 = 123 * 120 / 40 = 369, which has three
	 * digits, so it rounds to a step of 5 and gives 370. Values of four and five or more digits
	 * use steps 10 and 50, smaller ones 2.
	 */
	public final int levelExp(final int n) {
		final int value = (3 * (n + 1) + (n - 1) * n) * (n * 11 + 10) / 40;
		int step;
		if (value / 10000 > 0) {
			step = 50;
		} else if (value / 1000 > 0) {
			step = 10;
		} else if (value / 100 > 0) {
			step = 5;
		} else {
			step = 2;
		}
		return roundTo(value, step);
	}
	
	/**
	 * Divides a hundredfold levelExp by a piecewise level weight. For n = 10: base 37000, factor
	 * 5, tier 0 since 10 is below 11, weight (10 - 1) * 30 + 100 = 370, value 37000 / (370 * 5 /
	 * 2) = 40, rounded to step 2: 40. Higher tiers first add each earlier band's length times its
	 * per-level value.
	 */
	public final int levelReward(final int n) {
		final int base = this.levelExp(n) * 100;
		final int factor = n <= 5 ? 3 : 5;
		byte tier = 0;
		// Tier is the last table row whose first level is at or below n; row 0 is the fallback
		// because the loop stops before it.
		for (int i = this.levelTable.length - 1; i > 0; --i) {
			if (n >= this.levelTable[i][0]) {
				tier = (byte) i;
				break;
			}
		}
		int accumulated = 0;
		for (int i = 1; i < tier + 1; ++i) {
			accumulated += (this.levelTable[i][0] - this.levelTable[i - 1][0]) * this.levelTable[i - 1][1];
		}
		final int total = accumulated + ((n - this.levelTable[tier][0]) * this.levelTable[tier][1] + 100);
		final int value = base / (total * factor / 2);
		int step;
		if (value / 1000 > 0) {
			step = 10;
		} else if (value / 100 > 0) {
			step = 5;
		} else {
			step = 2;
		}
		return roundTo(value, step);
	}
	
	/**
	 * Rounds half up to a multiple of step using integer halves: 367 with step 5 is 73 remainder
	 * 2, and 2 >= 2 rounds up to 370.
	 */
	private static int roundTo(final int value, final int step) {
		return (value / step + (value % step >= step / 2 ? 1 : 0)) * step;
	}
	
	/**
	 * Revives the battle allies with cleared effects, raises every active member one level with
	 * growth and full hp and mp, recomputes them, and leaves surviving enemies at 1 hp with their
	 * fall timer reset. A skill point is earned for each ally whose new level is even, read from
	 * the battle ally at the same position.
	 */
	public final void reviveAndLevelUp() {
		int gained = 0;
		for (int i = 0; i < this.actionController.allies.length; ++i) {
			this.actionController.allies[i].setPose((byte) 0);
			this.actionController.allies[i].effects = new short[10][2];
		}
		for (int i = 0; i < GameEngine.partySlots.length; ++i) {
			GameEngine.party[GameEngine.partySlots[i]].level++;
			GameEngine.party[GameEngine.partySlots[i]].applyGrowth(GameTables.baseStats[GameEngine.party[GameEngine.partySlots[i]].index], GameTables.growthStats[GameEngine.party[GameEngine.partySlots[i]].index]);
			GameEngine.party[GameEngine.partySlots[i]].hp = GameEngine.party[GameEngine.partySlots[i]].maxHp;
			GameEngine.party[GameEngine.partySlots[i]].mp = GameEngine.party[GameEngine.partySlots[i]].maxMp;
			if (this.actionController.allies[i].level % 2 == 0) {
				GameEngine.skillPoints++;
				gained++;
			}
		}
		refreshUnits(GameEngine.partySlots);
		for (int i = 0; i < this.actionController.enemies.length; ++i) {
			if (this.actionController.enemies[i].hp > 0) {
				this.actionController.enemies[i].hp = 1;
				this.actionController.enemies[i].fallTimer = 0;
			}
		}
		if (gained > 0) {
			new StringBuffer().append("\u83b7\u5f97#A").append(gained).append("#B\u6280\u80fd\u70b9").toString();
			addSkillPoints(gained, (byte) 19);
		}
		GameCanvas.showText(new String[] {"\u5168\u4f53\u590d\u6d3b\u4e86", "\u5168\u961f\u63d0\u5347\u4e00\u7ea7"});
	}
	
	/**
	 * True while any active member is below level 70.
	 */
	public static boolean canLevelUp() {
		for (int i = 0; i < GameEngine.partySlots.length; ++i) {
			if (GameEngine.party[GameEngine.partySlots[i]].level < 70) {
				return true;
			}
		}
		return false;
	}
	
	static {
		// Defaults before any new game: two active roles, running on, and fishing tuned to 4
		// catches per cast, weight 30, 2 px speeds, a 350-tick clock and a 60% rain jump.
		// resetWorld later replaces the bag, party and point values.
		GameEngine.random = new Random();
		GameEngine.saveSlot = 0;
		GameEngine.exitRequested = false;
		GameEngine.skillPoints = 9999;
		GameEngine.itemBag = new Vector();
		GameEngine.equipmentBag = new Vector();
		GameEngine.materialBag = new Vector();
		GameEngine.herbBag = new Vector();
		GameEngine.learnedSkills = new Vector();
		GameEngine.learnedDishes = new Vector();
		GameEngine.learnedFormulas = new Vector();
		GameEngine.partySlots = new byte[] {
			0,
			1
		};
		GameEngine.sceneId = 0;
		GameEngine.running = true;
		GameEngine.gameSpeed = 1;
		GameEngine.pendingEvents = new Vector();
		GameEngine.messageQueue = new Vector();
		stateFlag = 0;
		cameraLocked = false;
		targetX = -1;
		targetY = -1;
		targetDir = -1;
		flashTicks = 0;
		flashColor = 0;
		shakeStep = 2;
		pendingEnemies = new Vector();
		pendingEnemyNames = new Vector();
		GameEngine.difficultyLevel = 1;
		GameEngine.maxSlots = 4;
		GameEngine.maxWeight = 30;
		GameEngine.stepSpeed = 2;
		GameEngine.recoverSpeed = 2;
		GameEngine.timeLimit = 350;
		GameEngine.timeBonusPercent = 60;
		// Herb names indexed by herb id for the gainHerb and loseHerb messages.
		GameEngine.herbNames = new String[] {"\u7ea2\u9ca4", "\u5929\u7afa\u9ec4", "\u6728\u5c51", "\u785d\u77f3", "\u786b\u78fa",
				"\u6708\u5883\u79d8\u836f", "\u65b0\u4fee\u672c\u8349", "\u96be\u7ecf", "\u795e\u9f99\u65b9",
				"\u9f99\u7259\u8349", "\u5ca9\u9cde", "\u6c99\u53c2", "\u8bf7\u67ec", "\u7435\u7436", "\u7fe1\u7fe0",
				"\u8f66\u524d\u8349", "\u5e73\u6c14\u6563", "\u5927\u8865\u6c64"};
	}
	
}
