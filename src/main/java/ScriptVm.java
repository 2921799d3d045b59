/*
 * Interprets a table of byte-coded rows, where row[0] is the opcode and the rest are operands, and
 * drives battle actors, on-screen numbers, dialog and battle flow through BattleScene. Callers
 * load rows with loadCode or loadLevel, place pc with one of the seek methods, then call runScript
 * repeatedly. Each call either dispatches rows back to back until one pauses or stops, or ticks
 * the effect slots and polls the paused row. Timed opcodes fill slots of a 30-entry table that
 * updateEffects counts down, while the script keeps going until a WAIT_EFFECTS row waits for every
 * slot to empty. The executing, conditional and effectsPending flags are the shared state, and
 * advancePc, pause, scheduleUpdate and clearFlags switch between them.
 */
import java.io.DataInputStream;

/*
 * Interpreter for the battle scripts stored in the /d/*.hy resources.
 * Runs opcodes until one of them waits, and ticks the timed effects
 * (moves, frame waits, damage and heal numbers) that the opcodes start.
 */
final class ScriptVm {

	// instruction cursor over the script bytecode
	private int pc;
	// true while opcodes are dispatched; false while the current one waits
	private boolean executing;
	// true while a waiting opcode is polled again every tick
	private boolean conditional;
	// set whenever any effect timer still needs ticking in later frames
	private boolean effectsPending;
	// opcode words (loaded from d/sk.hy / d/e*.hy)
	private byte[][] code;
	// general-purpose counters (counter[0] = wait ticks)
	private int[] counters;
	// string table loaded from d/d*.hy
	private String[] strings;
	// script registers used by the compare and dispatch opcodes
	private int[] registers;
	// timed animation/move effects: {ticks, type, layer, p3, p4, p5, p6, ...}
	private int[][] effects;
	// parallel array: effect kind tag for each slot
	private byte[] effectTypes;
	// back-reference to the global screen/actor state
	private final BattleScene game;

	/**
	 * Starts in dispatch mode with no pending effects. counters holds ten ints, of which this
	 * class uses only counters[0], the WAIT_TICKS countdown. Registers, code, strings and the
	 * effect table stay null until loadLevel, loadCode or ensureEffects fills them.
	 */
	private ScriptVm(BattleScene game) {
		this.game = game;
		conditional = false;
		executing = true;
		effectsPending = false;
		counters = new int[10];
	}

	// advance pc after a handler finishes
	private void advancePc() {
		// Setting executing and clearing conditional together is what makes run keep dispatching
		// in the same call. Every handler that finishes without waiting ends here, and
		// advanceScript and seekLabel reuse it, so calling it also resumes a paused or stopped
		// script.
		conditional = false;
		executing = true;
		pc++;
	}

	// wipe execution state
	private void clearFlags() {
		// Used by opcode 0x19 and END_TURN. With both flags false, the next pass of run only calls
		// updateEffects and returns, and it does so on every later call until advancePc runs
		// again. Clearing effectsPending also stops slots that are still counting from being
		// ticked, because updateEffects returns at once while that flag is false.
		executing = false;
		conditional = false;
		effectsPending = false;
	}

	// stop dispatching and poll the current opcode each tick
	private void pause() {
		// After this, run stops dispatching. Each later call ticks effects and re-reads
		// code[pc][0]. Only 0x18, 0x34 and 0x45 have poll rules, so any other opcode left paused
		// makes every call return without advancing.
		conditional = true;
		executing = false;
	}

	// mark state dirty and either continue this tick or pause
	private void scheduleUpdate() {
		// Always marks the table as needing ticks, so a newly filled slot is counted on the next
		// updateEffects pass. Handlers reached from run's dispatch have executing set, so this
		// advances pc and the script continues in the same call while the effect plays alongside
		// it; WAIT_EFFECTS is what blocks on it. The pause branch applies only when this is called
		// while polling.
		effectsPending = true;
		if (executing) {
			advancePc();
		} else if (conditional) {
			pause();
		}
	}

	// main execution loop: steps through opcodes until one pauses execution.
	private void run() {
		// The loop has two modes. When not executing, it ticks effects, polls the paused opcode
		// once and returns, so each call does at most one poll. When executing, it dispatches
		// code[pc][0] and loops again, so several rows can run in a single call until one pauses
		// or stops.
		for (;;) {
			if (!executing) {
				updateEffects();
				if (conditional) {
					// When a wait ends, advancePc runs and the method then returns. The row after
					// the wait is therefore dispatched on the next call, not this one.
					switch (code[pc][0]) {
						case 0x18: {
							// wait until the tick counter runs out
							counters[0]--;
							// Worked example: WAIT_TICKS 3 stores 3, and the next three calls
							// decrement it to 2, 1 and 0, the third call ending the wait. A tick
							// byte of 0, or a negative one from the signed bytes 0x80 and above,
							// ends the wait on the first poll. Effects keep ticking during the
							// wait because updateEffects ran just above.
							if (counters[0] <= 0) {
								counters[0] = 0;
								break;
							}
							return;
						}
						case 0x34: {
							// wait until all effects are done
							if (!effectsPending) {
								break;
							}
							return;
						}
						case 0x45: {
							// wait for the message box
							if (GameScreen.getInstance().dialogShown) {
								DialogBox.getInstance().advance();
								return;
							}
							break;
						}
						default: {
							return;
						}
					}
					advancePc();
				}
				return;
			}
			// Byte operands are signed, so the values 0x80 to 0xFF arrive as negatives. Apart from
			// END_TURN's early continue, each handled case either ends with advancePc or
			// scheduleUpdate and falls through to the next loop pass, or pauses, or stops the
			// script with clearFlags.
			switch (code[pc][0]) {
				case 0x15: {
					// SET_POSE: format {0x15, group, direction, frame}
					byte group = code[pc][1];
					byte direction = code[pc][2];
					byte frame = code[pc][3];
					// Group codes shared by the actor opcodes: 1 is the current actor, 2 the
					// target actor, 3 the first skill actor, 7 each enemy and 8 each hero whose
					// status[unit][0][0] is not -1 (called active below), and 9 each skill actor
					// whose isOnScreen is true. An unmatched group changes nothing, and pc still
					// advances.
					switch (group) {
						case 1: {
							BattleScene.getCurrentActor(game).setDirection(direction);
							BattleScene.getCurrentActor(game).setFrameIndex(frame);
							break;
						}
						case 2: {
							BattleScene.getTargetActor(game).setDirection(direction);
							BattleScene.getTargetActor(game).setFrameIndex(frame);
							break;
						}
						case 3: {
							BattleScene.getSkillActors(game)[0].setDirection(direction);
							BattleScene.getSkillActors(game)[0].setFrameIndex(frame);
							break;
						}
						case 7: {
							// The loop is bounded by the enemy status array and indexes getEnemies
							// with the same index. Units marked -1 keep their pose.
							for (byte unit = 0; unit < BattleScene.getEnemyStatus(game).length; unit++) {
								if (BattleScene.getEnemyStatus(game)[unit][0][0] != -1) {
									BattleScene.getEnemies(game)[unit].setDirection(direction);
									BattleScene.getEnemies(game)[unit].setFrameIndex(frame);
								}
							}
							break;
						}
						case 8: {
							for (byte unit = 0; unit < BattleScene.getHeroStatusArray(game).length; unit++) {
								if (BattleScene.getHeroStatusArray(game)[unit][0][0] != -1) {
									BattleScene.getHeroes(game)[unit].setDirection(direction);
									BattleScene.getHeroes(game)[unit].setFrameIndex(frame);
								}
							}
							break;
						}
						case 9: {
							for (byte unit = 0; unit < BattleScene.getSkillActors(game).length; unit++) {
								if (BattleScene.getSkillActors(game)[unit].isOnScreen()) {
									BattleScene.getSkillActors(game)[unit].setDirection(direction);
									BattleScene.getSkillActors(game)[unit].setFrameIndex(frame);
								}
							}
							break;
						}
					}
					// The pose applies at once, so no effect slot is used.
					advancePc();
					break;
				}
				case 0x16: {
					// PLAY_POSE: format {0x16, group, direction, frame}; waits until the pose has played
					byte group = code[pc][1];
					byte direction = code[pc][2];
					byte frame = code[pc][3];
					ensureEffects();
					byte slot;
					// The first free slot (one with a tick count of 0) becomes the wait timer. It
					// starts at 0, and the group switch below raises it to the largest
					// remaining-frame count among the units it sets, so one slot covers a whole
					// group.
					for (slot = 0; slot < effects.length; slot++) {
						if (effects[slot][0] == 0) {
							effectTypes[slot] = 0x16;
							effects[slot][0] = 0;
							break;
						}
					}
					switch (group) {
						case 1: {
							BattleScene.getCurrentActor(game).setSequence(direction);
							BattleScene.getCurrentActor(game).setFrameIndex(frame);
							// Ticks equal the frames left after the start frame, times loopCount.
							// Example: a sequence of 8 frames started at frame 2 with loopCount 3
							// gives (8 - 2 - 1) * 3 = 15 ticks, counted down once per run call by
							// updateEffects. If every unit gives 0 or less, the slot stays at 0,
							// counts as free, and WAIT_EFFECTS has nothing to wait for.
							if (effects[slot][0] < (BattleScene.getCurrentActor(game).frames[BattleScene.getCurrentActor(game).sequence].length - frame - 1) * BattleScene.getCurrentActor(game).loopCount) {
								effects[slot][0] = (BattleScene.getCurrentActor(game).frames[BattleScene.getCurrentActor(game).sequence].length - frame - 1) * BattleScene.getCurrentActor(game).loopCount;
							}
							break;
						}
						case 2: {
							BattleScene.getTargetActor(game).setDirection(direction);
							BattleScene.getTargetActor(game).setFrameIndex(frame);
							if (effects[slot][0] < (BattleScene.getTargetActor(game).frames[BattleScene.getTargetActor(game).sequence].length - frame - 1) * BattleScene.getTargetActor(game).loopCount) {
								effects[slot][0] = (BattleScene.getTargetActor(game).frames[BattleScene.getTargetActor(game).sequence].length - frame - 1) * BattleScene.getTargetActor(game).loopCount;
							}
							break;
						}
						case 3: {
							BattleScene.getSkillActors(game)[0].setDirection(direction);
							BattleScene.getSkillActors(game)[0].setFrameIndex(frame);
							// Skill actors report their sequence length through getFrameCount
							// rather than the frames array. Otherwise the formula matches the one
							// above.
							if (effects[slot][0] < (BattleScene.getSkillActors(game)[0].getFrameCount(BattleScene.getSkillActors(game)[0].sequence) - frame - 1) * BattleScene.getSkillActors(game)[0].loopCount) {
								effects[slot][0] = (BattleScene.getSkillActors(game)[0].getFrameCount(BattleScene.getSkillActors(game)[0].sequence) - frame - 1) * BattleScene.getSkillActors(game)[0].loopCount;
							}
							break;
						}
						case 7: {
							for (byte unit = 0; unit < BattleScene.getEnemyStatus(game).length; unit++) {
								if (BattleScene.getEnemyStatus(game)[unit][0][0] != -1) {
									BattleScene.getEnemies(game)[unit].setDirection(direction);
									BattleScene.getEnemies(game)[unit].setFrameIndex(frame);
									// The maximum is kept across units. With two active enemies
									// needing 6 and 10 ticks, the slot holds 10.
									if (effects[slot][0] < (BattleScene.getEnemies(game)[unit].frames[BattleScene.getEnemies(game)[unit].sequence].length - frame - 1) * BattleScene.getEnemies(game)[unit].loopCount) {
										effects[slot][0] = (BattleScene.getEnemies(game)[unit].frames[BattleScene.getEnemies(game)[unit].sequence].length - frame - 1) * BattleScene.getEnemies(game)[unit].loopCount;
									}
								}
							}
							break;
						}
						case 8: {
							for (byte unit = 0; unit < BattleScene.getHeroStatusArray(game).length; unit++) {
								if (BattleScene.getHeroStatusArray(game)[unit][0][0] != -1) {
									BattleScene.getHeroes(game)[unit].setDirection(direction);
									BattleScene.getHeroes(game)[unit].setFrameIndex(frame);
									if (effects[slot][0] < (BattleScene.getHeroes(game)[unit].frames[BattleScene.getHeroes(game)[unit].sequence].length - frame - 1) * BattleScene.getHeroes(game)[unit].loopCount) {
										effects[slot][0] = (BattleScene.getHeroes(game)[unit].frames[BattleScene.getHeroes(game)[unit].sequence].length - frame - 1) * BattleScene.getHeroes(game)[unit].loopCount;
									}
								}
							}
							break;
						}
						case 9: {
							for (byte unit = 0; unit < BattleScene.getSkillActors(game).length; unit++) {
								if (BattleScene.getSkillActors(game)[unit].isOnScreen()) {
									BattleScene.getSkillActors(game)[unit].setDirection(direction);
									BattleScene.getSkillActors(game)[unit].setFrameIndex(frame);
									if (effects[slot][0] < (BattleScene.getSkillActors(game)[unit].getFrameCount(BattleScene.getSkillActors(game)[unit].sequence) - frame - 1) * BattleScene.getSkillActors(game)[unit].loopCount) {
										effects[slot][0] = (BattleScene.getSkillActors(game)[unit].getFrameCount(BattleScene.getSkillActors(game)[unit].sequence) - frame - 1) * BattleScene.getSkillActors(game)[unit].loopCount;
									}
								}
							}
							break;
						}
					}
					// The pose is already set. scheduleUpdate only makes sure the countdown slot
					// is ticked, and moves on to the next row.
					scheduleUpdate();
					break;
				}
				case 0x17: {
					// skip forward to the next 0x37
					for (int i = pc + 1; i < code.length; i++) {
						if (code[i][0] == 0x37) {
							pc = i;
							break;
						}
					}
					advancePc();
					break;
				}
				case 0x18: {
					// WAIT_TICKS: format {0x18, ticks}
					counters[0] = code[pc][1];
					pause();
					break;
				}
				case 0x19: {
					// stop the script and go back to the battle state and step saved when the action began
					clearFlags();
					game.state = BattleScene.getActionType(game);
					game.step = BattleScene.getActionParam(game);
					break;
				}
				case 0x1A: {
					// MOVE_STEP: format {0x1A, group, stepX, stepY, ticks}
					byte group = code[pc][1];
					byte stepX = code[pc][2];
					byte stepY = code[pc][3];
					byte duration = code[pc][4];
					ensureEffects();
					switch (group) {
						// For groups 1 and 2, the slot stores the actor's type and layer.
						// updateEffects reads the type as the array to use (0 enemies, 1 heroes, 2
						// skill actors) and the layer as the index in it.
						case 1: {
							for (byte slot = 0; slot < effects.length; slot++) {
								if (effects[slot][0] == 0) {
									effectTypes[slot] = 0x1A;
									effects[slot][0] = duration;
									effects[slot][1] = BattleScene.getCurrentActor(game).type;
									effects[slot][2] = BattleScene.getCurrentActor(game).layer;
									effects[slot][3] = stepX;
									effects[slot][4] = stepY;
									break;
								}
							}
							break;
						}
						case 2: {
							for (byte slot = 0; slot < effects.length; slot++) {
								if (effects[slot][0] == 0) {
									effectTypes[slot] = 0x1A;
									effects[slot][0] = duration;
									effects[slot][1] = BattleScene.getTargetActor(game).type;
									effects[slot][2] = BattleScene.getTargetActor(game).layer;
									effects[slot][3] = stepX;
									effects[slot][4] = stepY;
									break;
								}
							}
							break;
						}
						case 3: {
							for (byte slot = 0; slot < effects.length; slot++) {
								if (effects[slot][0] == 0) {
									effectTypes[slot] = 0x1A;
									effects[slot][0] = duration;
									// Group 3 always targets skill actor 0, stored directly as
									// kind 2 and index 0.
									effects[slot][1] = 2;
									effects[slot][2] = 0;
									effects[slot][3] = stepX;
									effects[slot][4] = stepY;
									break;
								}
							}
							break;
						}
						case 7: {
							// One slot is used per active unit, each taking the first free slot at
							// that moment, so a group of n units uses n of the 30 slots.
							for (byte unit = 0; unit < BattleScene.getEnemyStatus(game).length; unit++) {
								if (BattleScene.getEnemyStatus(game)[unit][0][0] != -1) {
									for (byte slot = 0; slot < effects.length; slot++) {
										if (effects[slot][0] == 0) {
											effectTypes[slot] = 0x1A;
											effects[slot][0] = duration;
											effects[slot][1] = 0;
											effects[slot][2] = unit;
											effects[slot][3] = stepX;
											effects[slot][4] = stepY;
											break;
										}
									}
								}
							}
							break;
						}
						case 8: {
							for (byte unit = 0; unit < BattleScene.getHeroStatusArray(game).length; unit++) {
								if (BattleScene.getHeroStatusArray(game)[unit][0][0] != -1) {
									for (byte slot = 0; slot < effects.length; slot++) {
										if (effects[slot][0] == 0) {
											effectTypes[slot] = 0x1A;
											effects[slot][0] = duration;
											effects[slot][1] = 1;
											effects[slot][2] = unit;
											effects[slot][3] = stepX;
											effects[slot][4] = stepY;
											break;
										}
									}
								}
							}
							break;
						}
						case 9: {
							for (byte unit = 0; unit < BattleScene.getSkillActors(game).length; unit++) {
								if (BattleScene.getSkillActors(game)[unit].isOnScreen()) {
									for (byte slot = 0; slot < effects.length; slot++) {
										if (effects[slot][0] == 0) {
											effectTypes[slot] = 0x1A;
											effects[slot][0] = duration;
											effects[slot][1] = 2;
											effects[slot][2] = unit;
											effects[slot][3] = stepX;
											effects[slot][4] = stepY;
											break;
										}
									}
								}
							}
							break;
						}
					}
					// pc advances at once, and the movement plays out over the following calls
					// while later rows run.
					scheduleUpdate();
					break;
				}
				case 0x1B: {
					// MOVE_TO: format {0x1B, group, target, dx, dy, ticks}
					moveTarget(code[pc][1], code[pc][2], code[pc][3], code[pc][4], code[pc][5]);
					break;
				}
				case 0x1C: {
					// RETURN_TO_START: format {0x1C, group}
					byte group = code[pc][1];
					switch (group) {
						case 1: {
							switch (BattleScene.getCurrentActor(game).type) {
								case 0: {
									BattleScene.getCurrentActor(game).setPosition(BattleScene.getEnemyPositions(game)[BattleScene.getCurrentActor(game).layer][0], BattleScene.getEnemyPositions(game)[BattleScene.getCurrentActor(game).layer][1]);
									break;
								}
								case 1: {
									BattleScene.getCurrentActor(game).setPosition(BattleScene.getHeroPositions(game)[BattleScene.getCurrentActor(game).layer][0], BattleScene.getHeroPositions(game)[BattleScene.getCurrentActor(game).layer][1]);
									break;
								}
							}
							break;
						}
						case 2: {
							switch (BattleScene.getTargetActor(game).type) {
								case 0: {
									BattleScene.getTargetActor(game).setPosition(BattleScene.getEnemyPositions(game)[BattleScene.getTargetActor(game).layer][0], BattleScene.getEnemyPositions(game)[BattleScene.getTargetActor(game).layer][1]);
									break;
								}
								case 1: {
									BattleScene.getTargetActor(game).setPosition(BattleScene.getHeroPositions(game)[BattleScene.getTargetActor(game).layer][0], BattleScene.getHeroPositions(game)[BattleScene.getTargetActor(game).layer][1]);
									break;
								}
							}
							break;
						}
						case 7: {
							for (byte unit = 0; unit < BattleScene.getEnemyStatus(game).length; unit++) {
								if (BattleScene.getEnemyStatus(game)[unit][0][0] != -1) {
									BattleScene.getEnemies(game)[unit].setPosition(BattleScene.getEnemyPositions(game)[unit][0], BattleScene.getEnemyPositions(game)[unit][1]);
								}
							}
							break;
						}
						case 8: {
							for (byte unit = 0; unit < BattleScene.getHeroStatusArray(game).length; unit++) {
								if (BattleScene.getHeroStatusArray(game)[unit][0][0] != -1) {
									BattleScene.getHeroes(game)[unit].setPosition(BattleScene.getHeroPositions(game)[unit][0], BattleScene.getHeroPositions(game)[unit][1]);
								}
							}
							break;
						}
					}
					advancePc();
					break;
				}
				case 0x1D: {
					// SET_VISIBLE: format {0x1D, group, visible}
					byte group = code[pc][1];
					// Only the operand value 1 makes units visible; any other value hides them.
					// Groups 5 and 6 reach every enemy or hero regardless of status, unlike 7 and
					// 8.
					byte visible = code[pc][2];
					switch (group) {
						case 1: {
							BattleScene.getCurrentActor(game).setVisible(visible == 1);
							break;
						}
						case 2: {
							BattleScene.getTargetActor(game).setVisible(visible == 1);
							break;
						}
						case 3: {
							BattleScene.getSkillActors(game)[0].setVisible(visible == 1);
							break;
						}
						case 5: {
							for (byte unit = 0; unit < BattleScene.getEnemies(game).length; unit++) {
								BattleScene.getEnemies(game)[unit].setVisible(visible == 1);
							}
							break;
						}
						case 6: {
							for (byte unit = 0; unit < BattleScene.getHeroes(game).length; unit++) {
								BattleScene.getHeroes(game)[unit].setVisible(visible == 1);
							}
							break;
						}
						case 7: {
							for (byte unit = 0; unit < BattleScene.getEnemyStatus(game).length; unit++) {
								if (BattleScene.getEnemyStatus(game)[unit][0][0] != -1) {
									BattleScene.getEnemies(game)[unit].setVisible(visible == 1);
								}
							}
							break;
						}
						case 8: {
							for (byte unit = 0; unit < BattleScene.getHeroStatusArray(game).length; unit++) {
								if (BattleScene.getHeroStatusArray(game)[unit][0][0] != -1) {
									BattleScene.getHeroes(game)[unit].setVisible(visible == 1);
								}
							}
							break;
						}
						case 9: {
							for (byte unit = 0; unit < BattleScene.getSkillActors(game).length; unit++) {
								if (BattleScene.getSkillActors(game)[unit].isOnScreen()) {
									BattleScene.getSkillActors(game)[unit].setVisible(visible == 1);
								}
							}
							break;
						}
					}
					advancePc();
					break;
				}
				case 0x1F: {
					// SHOW_SKILL_ACTORS: format {0x1F, group}; one skill actor per unit in the group
					byte group = code[pc][1];
					// count stays 0 for a group without a case, which hides every skill actor.
					byte count = 0;
					switch (group) {
						case 1:
						case 2:
						case 3: {
							count = 1;
							break;
						}
						case 7: {
							for (byte unit = 0; unit < BattleScene.getEnemyStatus(game).length; unit++) {
								if (BattleScene.getEnemyStatus(game)[unit][0][0] != -1) {
									count++;
								}
							}
							break;
						}
						case 8: {
							for (byte unit = 0; unit < BattleScene.getHeroStatusArray(game).length; unit++) {
								if (BattleScene.getHeroStatusArray(game)[unit][0][0] != -1) {
									count++;
								}
							}
							break;
						}
					}
					// The first count skill actors are shown and the rest hidden, so the visible
					// ones always start at index 0. Example: three active enemies and five skill
					// actors show indexes 0 to 2 and hide 3 and 4.
					for (byte unit = 0; unit < BattleScene.getSkillActors(game).length; unit++) {
						if (unit < count) {
							BattleScene.getSkillActors(game)[unit].setVisible(true);
						} else {
							BattleScene.getSkillActors(game)[unit].setVisible(false);
						}
					}
					advancePc();
					break;
				}
				case 0x2B: {
					// DAMAGE_NUMBERS: format {0x2B, group, curve, percent, x1, y1, x2, y2, ticks}
					startDamageNumbers(code[pc][1], code[pc][2], code[pc][3], ImageLoader.combineBytes(code[pc][4], code[pc][5]), ImageLoader.combineBytes(code[pc][6], code[pc][7]),
							ImageLoader.combineBytes(code[pc][8], code[pc][9]), ImageLoader.combineBytes(code[pc][10], code[pc][11]), code[pc][12]);
					break;
				}
				case 0x2C: {
					// COUNTER_TEST: skips to the next 0x36 unless a counter attack is pending
					if (!BattleScene.isCounterAttack(game)) {
						for (int i = pc + 1; i < code.length; i++) {
							if (code[i][0] == 0x36) {
								pc = i;
								break;
							}
						}
					} else {
						BattleScene.clearCounterAttack(game, false);
					}
					advancePc();
					break;
				}
				case 0x32: {
					// HEAL_NUMBERS: format {0x32, group, x1, y1, x2, y2, ticks, skip}
					startTween(code[pc][1], ImageLoader.combineBytes(code[pc][2], code[pc][3]), ImageLoader.combineBytes(code[pc][4], code[pc][5]), ImageLoader.combineBytes(code[pc][6], code[pc][7]),
							ImageLoader.combineBytes(code[pc][8], code[pc][9]), code[pc][10], code[pc][11]);
					break;
				}
				case 0x33: {
					// RAGE_TEST: skips to the next 0x37 or 0x17 unless the current hero's rage is 100; the rage is reset to 0 either way
					if (BattleScene.getRageById(game, BattleScene.getCurrentHero(game)) != 100) {
						for (int i = pc + 1; i < code.length; i++) {
							if (code[i][0] == 0x37 || code[i][0] == 0x17) {
								pc = i;
								break;
							}
						}
					}
					// The energy entry of the current hero's party slot is set to 0 on both paths,
					// after the comparison above.
					GameState.energy[GameState.party[BattleScene.getCurrentHero(game)]] = 0;
					advancePc();
					break;
				}
				case 0x34: {
					// WAIT_EFFECTS: format {0x34}
					pause();
					break;
				}
				case 0x35: {
					// RESET_UNITS: format {0x35}
					for (byte unit = 0; unit < BattleScene.getEnemyStatus(game).length; unit++) {
						BattleScene.getEnemies(game)[unit].state = 0;
						BattleScene.getEnemies(game)[unit].timer = 0;
						if (BattleScene.getEnemyStatus(game)[unit][0][0] != -1) {
							BattleScene.getEnemies(game)[unit].setPosition(BattleScene.getEnemyPositions(game)[unit][0], BattleScene.getEnemyPositions(game)[unit][1]);
							BattleScene.getEnemies(game)[unit].setSequence(0);
						}
					}
					for (byte unit = 0; unit < BattleScene.getHeroStatusArray(game).length; unit++) {
						BattleScene.getHeroes(game)[unit].state = 0;
						BattleScene.getHeroes(game)[unit].timer = 0;
						if (BattleScene.getHeroStatusArray(game)[unit][0][0] != -1) {
							BattleScene.getHeroes(game)[unit].setPosition(BattleScene.getHeroPositions(game)[unit][0], BattleScene.getHeroPositions(game)[unit][1]);
							BattleScene.getHeroes(game)[unit].setSequence(0);
						}
					}
					for (byte unit = 0; unit < BattleScene.getSkillActors(game).length; unit++) {
						BattleScene.getSkillActors(game)[unit].state = 0;
						BattleScene.getSkillActors(game)[unit].timer = 0;
						BattleScene.getSkillActors(game)[unit].setVisible(false);
					}
					advancePc();
					break;
				}
				case 0x36: {
					// END_IF_CHECK: format {0x36}
					advancePc();
					break;
				}
				case 0x37: {
					// ELSE: format {0x37}
					advancePc();
					break;
				}
				case 0x39: {
					// SHAKE_SCREEN: format {0x39, on?}
					BattleScene.setShaking(game, code[pc][1] == 1);
					advancePc();
					break;
				}
				case 0x3A: {
					// FLASH_SCREEN: format {0x3A, on?}
					BattleScene.setScreenFlash(game, code[pc][1] == 1);
					// The back colour is set to 0 whether the flash is turned on or off, so a
					// colour left by 0x4E does not carry over.
					BattleScene.setBackColor(game, 0);
					advancePc();
					break;
				}
				case 0x3B: {
					// SET_TIMER: format {0x3B, group, value(2), ticks}
					byte group = code[pc][1];
					// value is a two-byte target for the actor timer. With duration 0 it is
					// applied at once through setTimer. Otherwise a slot moves the timer toward
					// it, passing (value - timer) / remaining ticks to advanceTimer on each tick.
					// Example: timer 0 and value 90 over 3 ticks pass 30, then (90 - 30) / 2 = 30,
					// then the remaining 30.
					int value = ImageLoader.combineBytes(code[pc][2], code[pc][3]);
					byte duration = code[pc][4];
					ensureEffects();
					switch (group) {
						case 1: {
							if (duration == 0) {
								BattleScene.getCurrentActor(game).setTimer(value);
								break;
							}
							for (byte slot = 0; slot < effects.length; slot++) {
								if (effects[slot][0] == 0) {
									effectTypes[slot] = 0x3B;
									effects[slot][0] = duration;
									effects[slot][1] = BattleScene.getCurrentActor(game).type;
									effects[slot][2] = BattleScene.getCurrentActor(game).layer;
									effects[slot][3] = value;
									break;
								}
							}
							break;
						}
						case 2: {
							if (duration == 0) {
								BattleScene.getTargetActor(game).setTimer(value);
								break;
							}
							for (byte slot = 0; slot < effects.length; slot++) {
								if (effects[slot][0] == 0) {
									effectTypes[slot] = 0x3B;
									effects[slot][0] = duration;
									effects[slot][1] = BattleScene.getTargetActor(game).type;
									effects[slot][2] = BattleScene.getTargetActor(game).layer;
									effects[slot][3] = value;
									break;
								}
							}
							break;
						}
						case 3: {
							if (duration == 0) {
								BattleScene.getSkillActors(game)[0].setTimer(value);
								break;
							}
							for (byte slot = 0; slot < effects.length; slot++) {
								if (effects[slot][0] == 0) {
									effectTypes[slot] = 0x3B;
									effects[slot][0] = duration;
									effects[slot][1] = 2;
									// Unlike MOVE_STEP, group 3 records skill actor 0's layer as
									// the index, and updateEffects uses it to index the skill
									// actor array.
									effects[slot][2] = BattleScene.getSkillActors(game)[0].layer;
									effects[slot][3] = value;
									break;
								}
							}
							break;
						}
						case 7: {
							for (byte unit = 0; unit < BattleScene.getEnemyStatus(game).length; unit++) {
								if (BattleScene.getEnemyStatus(game)[unit][0][0] != -1) {
									// In the group loops, duration 0 falls through to setTimer.
									// Otherwise continue moves on to the next unit once its slot
									// is filled.
									if (duration != 0) {
										for (byte slot = 0; slot < effects.length; slot++) {
											if (effects[slot][0] == 0) {
												effectTypes[slot] = 0x3B;
												effects[slot][0] = duration;
												effects[slot][1] = 0;
												effects[slot][2] = unit;
												effects[slot][3] = value;
												break;
											}
										}
										continue;
									}
									BattleScene.getEnemies(game)[unit].setTimer(value);
								}
							}
							break;
						}
						case 8: {
							for (byte unit = 0; unit < BattleScene.getHeroStatusArray(game).length; unit++) {
								if (BattleScene.getHeroStatusArray(game)[unit][0][0] != -1) {
									if (duration != 0) {
										for (byte slot = 0; slot < effects.length; slot++) {
											if (effects[slot][0] == 0) {
												effectTypes[slot] = 0x3B;
												effects[slot][0] = duration;
												effects[slot][1] = 1;
												effects[slot][2] = unit;
												effects[slot][3] = value;
												break;
											}
										}
										continue;
									}
									BattleScene.getHeroes(game)[unit].setTimer(value);
								}
							}
							break;
						}
						case 9: {
							for (byte unit = 0; unit < BattleScene.getSkillActors(game).length; unit++) {
								if (BattleScene.getSkillActors(game)[unit].isOnScreen()) {
									if (duration != 0) {
										for (byte slot = 0; slot < effects.length; slot++) {
											if (effects[slot][0] == 0) {
												effectTypes[slot] = 0x3B;
												effects[slot][0] = duration;
												effects[slot][1] = 2;
												effects[slot][2] = unit;
												effects[slot][3] = value;
												break;
											}
										}
										continue;
									}
									BattleScene.getSkillActors(game)[unit].setTimer(value);
								}
							}
							break;
						}
					}
					// Instant settings advance pc directly. Timed ones go through scheduleUpdate,
					// which also advances because run's dispatch has executing set.
					if (duration == 0) {
						advancePc();
					} else {
						scheduleUpdate();
					}
					break;
				}
				case 0x3C: {
					// SET_HP_CHANGE: format {0x3C, side, unit (-1 = all), percent}
					switch (code[pc][1]) {
						case 0: {
							if (code[pc][2] == -1) {
								for (int i = 0; i < BattleScene.getEnemies(game).length; i++) {
									if (BattleScene.getEnemyStatus(game)[i][0][0] != -1) {
										if (code[pc][3] > 0) {
											BattleScene.getEnemyStatus(game)[i][2][0] = 3;
											BattleScene.getEnemyStatus(game)[i][2][1] = BattleScene.getEnemyLife(game, i) * code[pc][3] / 100;
										} else {
											BattleScene.getEnemyStatus(game)[i][2][0] = 1;
											BattleScene.getEnemyStatus(game)[i][2][1] = -BattleScene.getEnemyLife(game, i) * code[pc][3] / 100;
										}
									}
								}
								break;
							}
							// For a single enemy, the index comes straight from the operand. The
							// hero branch below also checks the unit's status marker before
							// writing.
							if (code[pc][3] > 0) {
								BattleScene.getEnemyStatus(game)[code[pc][2]][2][0] = 3;
								BattleScene.getEnemyStatus(game)[code[pc][2]][2][1] = BattleScene.getEnemyLife(game, code[pc][2]) * code[pc][3] / 100;
								break;
							}
							BattleScene.getEnemyStatus(game)[code[pc][2]][2][0] = 1;
							BattleScene.getEnemyStatus(game)[code[pc][2]][2][1] = -BattleScene.getEnemyLife(game, code[pc][2]) * code[pc][3] / 100;
							break;
						}
						case 1: {
							if (code[pc][2] == -1) {
								for (int i = 0; i < BattleScene.getHeroes(game).length; i++) {
									if (BattleScene.getHeroStatusArray(game)[i][0][0] != -1) {
										if (code[pc][3] > 0) {
											BattleScene.getHeroStatusArray(game)[i][2][0] = 3;
											BattleScene.getHeroStatusArray(game)[i][2][1] = BattleScene.getHeroHp(game, i) * code[pc][3] / 100;
										} else {
											BattleScene.getHeroStatusArray(game)[i][2][0] = 1;
											BattleScene.getHeroStatusArray(game)[i][2][1] = -BattleScene.getHeroHp(game, i) * code[pc][3] / 100;
										}
									}
								}
								break;
							}
							// A single hero marked -1 keeps its previous pending change.
							if (BattleScene.getHeroStatusArray(game)[code[pc][2]][0][0] != -1) {
								if (code[pc][3] > 0) {
									BattleScene.getHeroStatusArray(game)[code[pc][2]][2][0] = 3;
									BattleScene.getHeroStatusArray(game)[code[pc][2]][2][1] = BattleScene.getHeroHp(game, code[pc][2]) * code[pc][3] / 100;
									break;
								}
								BattleScene.getHeroStatusArray(game)[code[pc][2]][2][0] = 1;
								BattleScene.getHeroStatusArray(game)[code[pc][2]][2][1] = -BattleScene.getHeroHp(game, code[pc][2]) * code[pc][3] / 100;
							}
							break;
						}
					}
					// The flag makes the next END_TURN run BattleScene's end-of-battle check. It
					// is set even when the side operand matches no case.
					BattleScene.setHpChanged(game, true);
					advancePc();
					break;
				}
				case 0x3D: {
					// COMPARE: format {0x3D, regA, regB, dst}; dst = -1, 0 or 1
					if (registers[code[pc][1]] < registers[code[pc][2]]) {
						registers[code[pc][3]] = -1;
					} else if (registers[code[pc][1]] > registers[code[pc][2]]) {
						registers[code[pc][3]] = 1;
					} else {
						registers[code[pc][3]] = 0;
					}
					advancePc();
					break;
				}
				case 0x3F: {
					// QUERY_HP_PERCENT: format {0x3F, type, id, dst}
					switch (code[pc][1]) {
						case 0: {
							registers[code[pc][3]] = BattleScene.getEnemyLife(game, code[pc][2]) * 100 / BattleScene.getMaxLife(game, code[pc][2]);
							break;
						}
						case 1: {
							registers[code[pc][3]] = BattleScene.getHeroHp(game, code[pc][2]) * 100 / BattleScene.getMaxHpOf(game, code[pc][2]);
							break;
						}
					}
					advancePc();
					break;
				}
				case 0x42: {
					// DISPATCH_COUNT: format {0x42, label, n, reg, value, ...}
					int matched = 1;
					for (int i = 0; i < code[pc][2]; i++) {
						if (registers[code[pc][3 + (i << 1)]] != code[pc][4 + (i << 1)]) {
							matched = 0;
							break;
						}
					}
					if (matched == 0) {
						// On a mismatch, pc moves to the first later 0x43 or 0x44 with the same
						// label, and advancePc steps past it. So either the rows after the
						// matching 0x43 run next, or execution leaves the block at the 0x44. The
						// search starts at pc itself, which holds a 0x42 and never matches.
						for (int i = pc; i < code.length; i++) {
							if ((code[i][0] == 0x43 || code[i][0] == 0x44) && code[i][1] == code[pc][1]) {
								pc = i;
								break;
							}
						}
					}
					advancePc();
					break;
				}
				case 0x43: {
					// DISPATCH_CASE: format {0x43, label}
					for (int i = pc; i < code.length; i++) {
						if (code[i][0] == 0x44 && code[i][1] == code[pc][1]) {
							pc = i;
							break;
						}
					}
					advancePc();
					break;
				}
				case 0x44: {
					// DISPATCH_END: format {0x44, label}
					advancePc();
					break;
				}
				case 0x45: {
					// MESSAGE_BOX: format {0x45, speaker, textIndex}
					DialogBox.getInstance();
					// lookupSpeaker turns the speaker operand into the value passed to setText
					// along with the text. A positive speaker prefixes npcNames[speaker - 1] and a
					// colon. Speakers -1 to -4 prefix heroNames[-speaker - 1], so -2 uses
					// heroNames[1]. Speaker 0, or anything below -4, shows the string alone. The
					// text is strings[textIndex] from the level's string table.
					byte speaker = DialogBox.lookupSpeaker(code[pc][1]);
					if (code[pc][1] > 0) {
						DialogBox.getInstance().setText(speaker, (GameData.npcNames[code[pc][1] - 1] + ":" + strings[code[pc][2]]).toCharArray());
					} else if (code[pc][1] < 0 && code[pc][1] > -5) {
						DialogBox.getInstance().setText(speaker, (GameData.heroNames[-code[pc][1] - 1] + ":" + strings[code[pc][2]]).toCharArray());
					} else {
						DialogBox.getInstance().setText(speaker, strings[code[pc][2]].toCharArray());
					}
					// The 0x45 poll at the top of run holds the script until the dialog closes.
					pause();
					break;
				}
				case 0x47: {
					// END_TURN: format {0x47}
					if (BattleScene.isHpChanged(game)) {
						BattleScene.setHpChanged(game, false);
						if (BattleScene.tryCheckBattleEnd(game)) {
							continue;
						}
					}
					// Battle state 5 when the round is over, 1 otherwise. clearFlags then ends
					// this run call, and pc stays on this row until a seek method or advanceScript
					// moves it.
					if (BattleScene.isRoundOver(game)) {
						game.setBattleState(5);
					} else {
						game.setBattleState(1);
					}
					clearFlags();
					break;
				}
				case 0x48: {
					// REG_SET: format {0x48, register, value}
					registers[code[pc][1]] = code[pc][2];
					advancePc();
					break;
				}
				case 0x49: {
					// REG_INC: format {0x49, register}
					registers[code[pc][1]]++;
					advancePc();
					break;
				}
				case 0x4A: {
					// RETREAT_SUCCESSFUL: format {0x4A}
					BattleScene.setFled(game, true);
					advancePc();
					break;
				}
				case 0x4B: {
					// BATTLE_VICTORY: format {0x4B}
					BattleScene.setBattleEnded(game, true);
					advancePc();
					break;
				}
				case 0x4D: {
					// SET_STATE: format {0x4D, group, state}
					setGroupState(code[pc][1], code[pc][2]);
					advancePc();
					break;
				}
				case 0x4E: {
					// FLASH_SCREEN_COLOR: format {0x4E, r, g, b}
					BattleScene.setScreenFlash(game, true);
					// Each channel is masked to 0..255 before packing, so a signed byte of -1
					// counts as 255. Example: r -1, g 0 and b 0 give 0xFF0000.
					BattleScene.setBackColor(game, (code[pc][1] & 0xFF) << 16 | (code[pc][2] & 0xFF) << 8 | (code[pc][3] & 0xFF));
					advancePc();
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	// Drains animation/move/tween effects for one simulation frame.
	private void updateEffects() {
		// Called at the start of every non-executing pass of run. It clears effectsPending, then
		// sets it again for each slot that still has ticks, so the flag falls to false on the
		// first pass that finds every slot empty. Free slots, those with 0 ticks, are skipped, and
		// each busy slot of a known kind is decremented once per pass.
		if (!effectsPending) {
			return;
		}
		effectsPending = false;
		for (byte slot = 0; slot < effects.length; slot++) {
			if (effects[slot][0] == 0) {
				continue;
			}
			effectsPending = true;
			switch (effectTypes[slot]) {
				case 0x16: {
					// Pose waits only count down; this code does not step the animation.
					effects[slot][0]--;
					break;
				}
				case 0x1A: {
					// A constant per-tick step. Kind 0, 1 or 2 selects enemies, heroes or skill
					// actors, and [2] is the index in that array.
					switch (effects[slot][1]) {
						case 0: {
							BattleScene.getEnemies(game)[effects[slot][2]].move(effects[slot][3], effects[slot][4]);
							break;
						}
						case 1: {
							BattleScene.getHeroes(game)[effects[slot][2]].move(effects[slot][3], effects[slot][4]);
							break;
						}
						case 2: {
							BattleScene.getSkillActors(game)[effects[slot][2]].move(effects[slot][3], effects[slot][4]);
							break;
						}
					}
					effects[slot][0]--;
					break;
				}
				case 0x1B: {
					switch (effects[slot][1]) {
						case 0: {
							// Divides the remaining distance by the remaining ticks, so later
							// ticks absorb rounding, and the last tick, with 1 tick left, passes
							// the whole remainder. Example: moving x from 0 to 10 over 3 ticks
							// passes 10 / 3 = 3, then 7 / 2 = 3, then 4 / 1 = 4, ending at 10 if
							// move shifts by the value passed.
							BattleScene.getEnemies(game)[effects[slot][2]].move((effects[slot][3] - BattleScene.getEnemies(game)[effects[slot][2]].posX) / effects[slot][0],
									(effects[slot][4] - BattleScene.getEnemies(game)[effects[slot][2]].posY) / effects[slot][0]);
							break;
						}
						case 1: {
							BattleScene.getHeroes(game)[effects[slot][2]].move((effects[slot][3] - BattleScene.getHeroes(game)[effects[slot][2]].posX) / effects[slot][0],
									(effects[slot][4] - BattleScene.getHeroes(game)[effects[slot][2]].posY) / effects[slot][0]);
							break;
						}
						case 2: {
							BattleScene.getSkillActors(game)[effects[slot][2]].move((effects[slot][3] - BattleScene.getSkillActors(game)[effects[slot][2]].posX) / effects[slot][0],
									(effects[slot][4] - BattleScene.getSkillActors(game)[effects[slot][2]].posY) / effects[slot][0]);
							break;
						}
					}
					effects[slot][0]--;
					break;
				}
				case 0x2B: {
					// The offsets [4] and [5] ease toward [6] and [7] the same way before the
					// number is placed, so the first drawn position is already one step along.
					// Example: a y offset going from 0 to -30 over 3 ticks reads -10, -20, then
					// -30.
					effects[slot][4] = effects[slot][4] + (effects[slot][6] - effects[slot][4]) / effects[slot][0];
					effects[slot][5] = effects[slot][5] + (effects[slot][7] - effects[slot][5]) / effects[slot][0];
					// x and y start at 0, so a kind without a case below is placed at the origin.
					short x = 0;
					short y = 0;
					switch (effects[slot][1]) {
						case 0: {
							// The number's position is the unit's position plus the current
							// offset. addDamageNumber receives the style from [8] and the amount
							// from [3].
							x = (short) (BattleScene.getEnemies(game)[effects[slot][2]].posX + effects[slot][4]);
							y = (short) (BattleScene.getEnemies(game)[effects[slot][2]].posY + effects[slot][5]);
							break;
						}
						case 1: {
							x = (short) (BattleScene.getHeroes(game)[effects[slot][2]].posX + effects[slot][4]);
							y = (short) (BattleScene.getHeroes(game)[effects[slot][2]].posY + effects[slot][5]);
							break;
						}
					}
					BattleScene.addDamageNumber(game, (short) effects[slot][8], effects[slot][3], x, y);
					effects[slot][0]--;
					// When this slot's last tick passes, the damage display as a whole is hidden
					// and its count reset to 0.
					if (effects[slot][0] == 0) {
						BattleScene.hideDamage(game, false);
						BattleScene.resetDamageCount(game, (byte) 0);
					}
					break;
				}
				case 0x32: {
					short x = 0;
					short y = 0;
					// Same easing as damage numbers. Only the call to addHealNumber, which
					// receives the pending effect id stored in [3], and the end action differ.
					effects[slot][4] = effects[slot][4] + (effects[slot][6] - effects[slot][4]) / effects[slot][0];
					effects[slot][5] = effects[slot][5] + (effects[slot][7] - effects[slot][5]) / effects[slot][0];
					switch (effects[slot][1]) {
						case 0: {
							x = (short) (BattleScene.getEnemies(game)[effects[slot][2]].posX + effects[slot][4]);
							y = (short) (BattleScene.getEnemies(game)[effects[slot][2]].posY + effects[slot][5]);
							break;
						}
						case 1: {
							x = (short) (BattleScene.getHeroes(game)[effects[slot][2]].posX + effects[slot][4]);
							y = (short) (BattleScene.getHeroes(game)[effects[slot][2]].posY + effects[slot][5]);
							break;
						}
					}
					BattleScene.addHealNumber(game, (short) effects[slot][3], x, y);
					effects[slot][0]--;
					if (effects[slot][0] == 0) {
						// clearHealNumbers runs when this slot's last tick passes.
						BattleScene.clearHealNumbers(game, false);
					}
					break;
				}
				case 0x3B: {
					switch (effects[slot][1]) {
						case 0: {
							// Same remaining-over-ticks division as MOVE_TO, applied to the actor
							// timer instead of position. The decrement comes after the call, so
							// the first tick divides by the full duration.
							BattleScene.getEnemies(game)[effects[slot][2]].advanceTimer((effects[slot][3] - BattleScene.getEnemies(game)[effects[slot][2]].timer) / effects[slot][0]);
							break;
						}
						case 1: {
							BattleScene.getHeroes(game)[effects[slot][2]].advanceTimer((effects[slot][3] - BattleScene.getHeroes(game)[effects[slot][2]].timer) / effects[slot][0]);
							break;
						}
						case 2: {
							BattleScene.getSkillActors(game)[effects[slot][2]].advanceTimer((effects[slot][3] - BattleScene.getSkillActors(game)[effects[slot][2]].timer) / effects[slot][0]);
							break;
						}
					}
					effects[slot][0]--;
					break;
				}
			}
		}
	}

	// Assigns a state value to a target group.
	private void setGroupState(byte group, byte state) {
		// Unlike the other group tables, 5 and 6 reach every enemy or hero, and 9 sets every skill
		// actor without the isOnScreen filter. The state is written at once; there is no timed
		// form.
		switch (group) {
			case 1: {
				BattleScene.getCurrentActor(game).state = state;
				break;
			}
			case 2: {
				BattleScene.getTargetActor(game).state = state;
				break;
			}
			case 3: {
				BattleScene.getSkillActors(game)[0].state = state;
				break;
			}
			case 5: {
				for (int i = 0; i < BattleScene.getEnemies(game).length; i++) {
					BattleScene.getEnemies(game)[i].state = state;
				}
				break;
			}
			case 6: {
				for (int i = 0; i < BattleScene.getHeroStatusArray(game).length; i++) {
					BattleScene.getHeroes(game)[i].state = state;
				}
				break;
			}
			case 7: {
				for (int i = 0; i < BattleScene.getEnemyStatus(game).length; i++) {
					if (BattleScene.getEnemyStatus(game)[i][0][0] != -1) {
						BattleScene.getEnemies(game)[i].state = state;
					}
				}
				break;
			}
			case 8: {
				for (int i = 0; i < BattleScene.getHeroStatusArray(game).length; i++) {
					if (BattleScene.getHeroStatusArray(game)[i][0][0] != -1) {
						BattleScene.getHeroes(game)[i].state = state;
					}
				}
				break;
			}
			case 9: {
				for (int i = 0; i < BattleScene.getSkillActors(game).length; i++) {
					BattleScene.getSkillActors(game)[i].state = state;
				}
				break;
			}
		}
	}

	// Starts an instant or timed translation for the selected target group.
	private void moveTarget(byte group, byte target, int dx, int dy, byte duration) {
		// group picks the units that move, and target picks the reference point: 1 the current
		// actor, 2 the target actor, 3 skill actor 0, 10 the fixed point (120, 160), and, for a
		// group, its own code means each unit's own position. The destination is the reference
		// position plus (dx, dy), read once when the opcode starts, so later movement of the
		// reference unit does not change it. Duration 0 moves at once; otherwise a 0x1B slot
		// stores the destination.
		ensureEffects();
		switch (group) {
			case 1: {
				switch (target) {
					case 1: {
						if (duration == 0) {
							// A relative move: the destination is the actor's own position plus
							// the offset.
							BattleScene.getCurrentActor(game).setPosition(BattleScene.getCurrentActor(game).posX + dx, BattleScene.getCurrentActor(game).posY + dy);
						} else {
							for (byte slot = 0; slot < effects.length; slot++) {
								if (effects[slot][0] == 0) {
									effectTypes[slot] = 0x1B;
									effects[slot][0] = duration;
									effects[slot][1] = BattleScene.getCurrentActor(game).type;
									effects[slot][2] = BattleScene.getCurrentActor(game).layer;
									effects[slot][3] = BattleScene.getCurrentActor(game).posX + dx;
									effects[slot][4] = BattleScene.getCurrentActor(game).posY + dy;
									break;
								}
							}
						}
						break;
					}
					case 2: {
						if (duration == 0) {
							// Sends the current actor to the target actor's position plus the
							// offset, for example to stand in front of it.
							BattleScene.getCurrentActor(game).setPosition(BattleScene.getTargetActor(game).posX + dx, BattleScene.getTargetActor(game).posY + dy);
						} else {
							for (byte slot = 0; slot < effects.length; slot++) {
								if (effects[slot][0] == 0) {
									effectTypes[slot] = 0x1B;
									effects[slot][0] = duration;
									effects[slot][1] = BattleScene.getCurrentActor(game).type;
									effects[slot][2] = BattleScene.getCurrentActor(game).layer;
									effects[slot][3] = BattleScene.getTargetActor(game).posX + dx;
									effects[slot][4] = BattleScene.getTargetActor(game).posY + dy;
									break;
								}
							}
						}
						break;
					}
					case 3: {
						if (duration == 0) {
							BattleScene.getCurrentActor(game).setPosition(BattleScene.getSkillActors(game)[0].posX + dx, BattleScene.getSkillActors(game)[0].posY + dy);
						} else {
							for (byte slot = 0; slot < effects.length; slot++) {
								if (effects[slot][0] == 0) {
									effectTypes[slot] = 0x1B;
									effects[slot][0] = duration;
									effects[slot][1] = BattleScene.getCurrentActor(game).type;
									effects[slot][2] = BattleScene.getCurrentActor(game).layer;
									effects[slot][3] = BattleScene.getSkillActors(game)[0].posX + dx;
									effects[slot][4] = BattleScene.getSkillActors(game)[0].posY + dy;
									break;
								}
							}
						}
						break;
					}
					case 10: {
						if (duration == 0) {
							// The fixed point (120, 160) plus the offset, independent of any
							// actor.
							BattleScene.getCurrentActor(game).setPosition(dx + 120, dy + 160);
						} else {
							for (byte slot = 0; slot < effects.length; slot++) {
								if (effects[slot][0] == 0) {
									effectTypes[slot] = 0x1B;
									effects[slot][0] = duration;
									effects[slot][1] = BattleScene.getCurrentActor(game).type;
									effects[slot][2] = BattleScene.getCurrentActor(game).layer;
									effects[slot][3] = dx + 120;
									effects[slot][4] = dy + 160;
									break;
								}
							}
						}
						break;
					}
				}
				break;
			}
			case 2: {
				switch (target) {
					case 1: {
						if (duration == 0) {
							// The target actor moves toward the current actor's position plus the
							// offset; the slot records the target actor's own type and layer.
							BattleScene.getTargetActor(game).setPosition(BattleScene.getCurrentActor(game).posX + dx, BattleScene.getCurrentActor(game).posY + dy);
						} else {
							for (byte slot = 0; slot < effects.length; slot++) {
								if (effects[slot][0] == 0) {
									effectTypes[slot] = 0x1B;
									effects[slot][0] = duration;
									effects[slot][1] = BattleScene.getTargetActor(game).type;
									effects[slot][2] = BattleScene.getTargetActor(game).layer;
									effects[slot][3] = BattleScene.getCurrentActor(game).posX + dx;
									effects[slot][4] = BattleScene.getCurrentActor(game).posY + dy;
									break;
								}
							}
						}
						break;
					}
					case 2: {
						if (duration == 0) {
							BattleScene.getTargetActor(game).setPosition(BattleScene.getTargetActor(game).posX + dx, BattleScene.getTargetActor(game).posY + dy);
						} else {
							for (byte slot = 0; slot < effects.length; slot++) {
								if (effects[slot][0] == 0) {
									effectTypes[slot] = 0x1B;
									effects[slot][0] = duration;
									effects[slot][1] = BattleScene.getTargetActor(game).type;
									effects[slot][2] = BattleScene.getTargetActor(game).layer;
									effects[slot][3] = BattleScene.getTargetActor(game).posX + dx;
									effects[slot][4] = BattleScene.getTargetActor(game).posY + dy;
									break;
								}
							}
						}
						break;
					}
					case 3: {
						if (duration == 0) {
							BattleScene.getTargetActor(game).setPosition(BattleScene.getSkillActors(game)[0].posX + dx, BattleScene.getSkillActors(game)[0].posY + dy);
						} else {
							for (byte slot = 0; slot < effects.length; slot++) {
								if (effects[slot][0] == 0) {
									effectTypes[slot] = 0x1B;
									effects[slot][0] = duration;
									effects[slot][1] = BattleScene.getTargetActor(game).type;
									effects[slot][2] = BattleScene.getTargetActor(game).layer;
									effects[slot][3] = BattleScene.getSkillActors(game)[0].posX + dx;
									effects[slot][4] = BattleScene.getSkillActors(game)[0].posY + dy;
									break;
								}
							}
						}
						break;
					}
					case 10: {
						if (duration == 0) {
							BattleScene.getTargetActor(game).setPosition(dx + 120, dy + 160);
						} else {
							for (byte slot = 0; slot < effects.length; slot++) {
								if (effects[slot][0] == 0) {
									effectTypes[slot] = 0x1B;
									effects[slot][0] = duration;
									effects[slot][1] = BattleScene.getTargetActor(game).type;
									effects[slot][2] = BattleScene.getTargetActor(game).layer;
									effects[slot][3] = dx + 120;
									effects[slot][4] = dy + 160;
									break;
								}
							}
						}
						break;
					}
				}
				break;
			}
			case 3: {
				switch (target) {
					case 1: {
						if (duration == 0) {
							BattleScene.getSkillActors(game)[0].setPosition(BattleScene.getCurrentActor(game).posX + dx, BattleScene.getCurrentActor(game).posY + dy);
						} else {
							for (byte slot = 0; slot < effects.length; slot++) {
								if (effects[slot][0] == 0) {
									effectTypes[slot] = 0x1B;
									effects[slot][0] = duration;
									// Skill actor 0 is recorded as kind 2, index 0, without
									// reading its type or layer.
									effects[slot][1] = 2;
									effects[slot][2] = 0;
									effects[slot][3] = BattleScene.getCurrentActor(game).posX + dx;
									effects[slot][4] = BattleScene.getCurrentActor(game).posY + dy;
									break;
								}
							}
						}
						break;
					}
					case 2: {
						if (duration == 0) {
							BattleScene.getSkillActors(game)[0].setPosition(BattleScene.getTargetActor(game).posX + dx, BattleScene.getTargetActor(game).posY + dy);
						} else {
							for (byte slot = 0; slot < effects.length; slot++) {
								if (effects[slot][0] == 0) {
									effectTypes[slot] = 0x1B;
									effects[slot][0] = duration;
									effects[slot][1] = 2;
									effects[slot][2] = 0;
									effects[slot][3] = BattleScene.getTargetActor(game).posX + dx;
									effects[slot][4] = BattleScene.getTargetActor(game).posY + dy;
									break;
								}
							}
						}
						break;
					}
					case 3: {
						if (duration == 0) {
							BattleScene.getSkillActors(game)[0].setPosition(BattleScene.getSkillActors(game)[0].posX + dx, BattleScene.getSkillActors(game)[0].posY + dy);
						} else {
							for (byte slot = 0; slot < effects.length; slot++) {
								if (effects[slot][0] == 0) {
									effectTypes[slot] = 0x1B;
									effects[slot][0] = duration;
									effects[slot][1] = 2;
									effects[slot][2] = 0;
									effects[slot][3] = BattleScene.getSkillActors(game)[0].posX + dx;
									effects[slot][4] = BattleScene.getSkillActors(game)[0].posY + dy;
									break;
								}
							}
						}
						break;
					}
					case 10: {
						if (duration == 0) {
							BattleScene.getSkillActors(game)[0].setPosition(dx + 120, dy + 160);
						} else {
							for (byte slot = 0; slot < effects.length; slot++) {
								if (effects[slot][0] == 0) {
									effectTypes[slot] = 0x1B;
									effects[slot][0] = duration;
									effects[slot][1] = 2;
									effects[slot][2] = 0;
									effects[slot][3] = dx + 120;
									effects[slot][4] = dy + 160;
									break;
								}
							}
						}
						break;
					}
				}
				break;
			}
			case 7: {
				switch (target) {
					case 1: {
						// Every active enemy gets the same destination, so they all converge on
						// the current actor's position plus the offset.
						for (byte enemy = 0; enemy < BattleScene.getEnemyStatus(game).length; enemy++) {
							if (BattleScene.getEnemyStatus(game)[enemy][0][0] != -1) {
								if (duration == 0) {
									BattleScene.getEnemies(game)[enemy].setPosition(dx + BattleScene.getCurrentActor(game).posX, dy + BattleScene.getCurrentActor(game).posY);
								} else {
									for (byte slot = 0; slot < effects.length; slot++) {
										if (effects[slot][0] == 0) {
											effectTypes[slot] = 0x1B;
											effects[slot][0] = duration;
											effects[slot][1] = 0;
											effects[slot][2] = enemy;
											effects[slot][3] = dx + BattleScene.getCurrentActor(game).posX;
											effects[slot][4] = dy + BattleScene.getCurrentActor(game).posY;
											break;
										}
									}
								}
							}
						}
						break;
					}
					case 2: {
						for (byte enemy = 0; enemy < BattleScene.getEnemyStatus(game).length; enemy++) {
							if (BattleScene.getEnemyStatus(game)[enemy][0][0] != -1) {
								if (duration == 0) {
									BattleScene.getEnemies(game)[enemy].setPosition(dx + BattleScene.getTargetActor(game).posX, dy + BattleScene.getTargetActor(game).posY);
								} else {
									for (byte slot = 0; slot < effects.length; slot++) {
										if (effects[slot][0] == 0) {
											effectTypes[slot] = 0x1B;
											effects[slot][0] = duration;
											effects[slot][1] = 0;
											effects[slot][2] = enemy;
											effects[slot][3] = dx + BattleScene.getTargetActor(game).posX;
											effects[slot][4] = dy + BattleScene.getTargetActor(game).posY;
											break;
										}
									}
								}
							}
						}
						break;
					}
					case 3: {
						for (byte enemy = 0; enemy < BattleScene.getEnemyStatus(game).length; enemy++) {
							if (BattleScene.getEnemyStatus(game)[enemy][0][0] != -1) {
								if (duration == 0) {
									BattleScene.getEnemies(game)[enemy].setPosition(dx + BattleScene.getSkillActors(game)[0].posX, dy + BattleScene.getSkillActors(game)[0].posY);
								} else {
									for (byte slot = 0; slot < effects.length; slot++) {
										if (effects[slot][0] == 0) {
											effectTypes[slot] = 0x1B;
											effects[slot][0] = duration;
											effects[slot][1] = 0;
											effects[slot][2] = enemy;
											effects[slot][3] = dx + BattleScene.getSkillActors(game)[0].posX;
											effects[slot][4] = dy + BattleScene.getSkillActors(game)[0].posY;
											break;
										}
									}
								}
							}
						}
						break;
					}
					case 7: {
						for (byte enemy = 0; enemy < BattleScene.getEnemyStatus(game).length; enemy++) {
							if (BattleScene.getEnemyStatus(game)[enemy][0][0] != -1) {
								if (duration == 0) {
									// Each active enemy moves relative to its own position: the
									// group form of a relative move.
									BattleScene.getEnemies(game)[enemy].setPosition(dx + BattleScene.getEnemies(game)[enemy].posX, dy + BattleScene.getEnemies(game)[enemy].posY);
								} else {
									for (byte slot = 0; slot < effects.length; slot++) {
										if (effects[slot][0] == 0) {
											effectTypes[slot] = 0x1B;
											effects[slot][0] = duration;
											effects[slot][1] = 0;
											effects[slot][2] = enemy;
											effects[slot][3] = dx + BattleScene.getEnemies(game)[enemy].posX;
											effects[slot][4] = dy + BattleScene.getEnemies(game)[enemy].posY;
											break;
										}
									}
								}
							}
						}
						break;
					}
					case 9: {
						// Pairs each active enemy with the next on-screen skill actor after the
						// one used last. Example: with enemies 0 and 2 active and skill actors 1
						// and 3 on screen, enemy 0 goes to skill actor 1's position plus the
						// offset, and enemy 2 to skill actor 3's. When the skill actors run out,
						// tx and ty keep the last pair's values, or 0,0 if none was found.
						byte sourceIdx = 0;
						int tx = 0;
						int ty = 0;
						for (byte enemy = 0; enemy < BattleScene.getEnemyStatus(game).length; enemy++) {
							if (BattleScene.getEnemyStatus(game)[enemy][0][0] != -1) {
								for (byte src = sourceIdx; src < BattleScene.getSkillActors(game).length; src++) {
									if (BattleScene.getSkillActors(game)[src].isOnScreen()) {
										sourceIdx = (byte) (src + 1);
										tx = BattleScene.getSkillActors(game)[src].posX + dx;
										ty = BattleScene.getSkillActors(game)[src].posY + dy;
										break;
									}
								}
								if (duration == 0) {
									BattleScene.getEnemies(game)[enemy].setPosition(tx, ty);
								} else {
									for (byte slot = 0; slot < effects.length; slot++) {
										if (effects[slot][0] == 0) {
											effectTypes[slot] = 0x1B;
											effects[slot][0] = duration;
											effects[slot][1] = 0;
											effects[slot][2] = enemy;
											effects[slot][3] = tx;
											effects[slot][4] = ty;
											break;
										}
									}
								}
							}
						}
						break;
					}
					case 10: {
						for (byte enemy = 0; enemy < BattleScene.getEnemyStatus(game).length; enemy++) {
							if (BattleScene.getEnemyStatus(game)[enemy][0][0] != -1) {
								if (duration == 0) {
									// Every active enemy goes to the same fixed point plus the
									// offset.
									BattleScene.getEnemies(game)[enemy].setPosition(dx + 120, dy + 160);
								} else {
									for (byte slot = 0; slot < effects.length; slot++) {
										if (effects[slot][0] == 0) {
											effectTypes[slot] = 0x1B;
											effects[slot][0] = duration;
											effects[slot][1] = 0;
											effects[slot][2] = enemy;
											effects[slot][3] = dx + 120;
											effects[slot][4] = dy + 160;
											break;
										}
									}
								}
							}
						}
						break;
					}
				}
				break;
			}
			case 8: {
				switch (target) {
					case 1: {
						for (byte hero = 0; hero < BattleScene.getHeroStatusArray(game).length; hero++) {
							if (BattleScene.getHeroStatusArray(game)[hero][0][0] != -1) {
								if (duration == 0) {
									BattleScene.getHeroes(game)[hero].setPosition(dx + BattleScene.getCurrentActor(game).posX, dy + BattleScene.getCurrentActor(game).posY);
								} else {
									for (byte slot = 0; slot < effects.length; slot++) {
										if (effects[slot][0] == 0) {
											effectTypes[slot] = 0x1B;
											effects[slot][0] = duration;
											effects[slot][1] = 1;
											effects[slot][2] = hero;
											effects[slot][3] = dx + BattleScene.getCurrentActor(game).posX;
											effects[slot][4] = dy + BattleScene.getCurrentActor(game).posY;
											break;
										}
									}
								}
							}
						}
						break;
					}
					case 2: {
						for (byte hero = 0; hero < BattleScene.getHeroStatusArray(game).length; hero++) {
							if (BattleScene.getHeroStatusArray(game)[hero][0][0] != -1) {
								if (duration == 0) {
									BattleScene.getHeroes(game)[hero].setPosition(dx + BattleScene.getTargetActor(game).posX, dy + BattleScene.getTargetActor(game).posY);
								} else {
									for (byte slot = 0; slot < effects.length; slot++) {
										if (effects[slot][0] == 0) {
											effectTypes[slot] = 0x1B;
											effects[slot][0] = duration;
											effects[slot][1] = 1;
											effects[slot][2] = hero;
											effects[slot][3] = dx + BattleScene.getTargetActor(game).posX;
											effects[slot][4] = dy + BattleScene.getTargetActor(game).posY;
											break;
										}
									}
								}
							}
						}
						break;
					}
					case 3: {
						for (byte hero = 0; hero < BattleScene.getHeroStatusArray(game).length; hero++) {
							if (BattleScene.getHeroStatusArray(game)[hero][0][0] != -1) {
								if (duration == 0) {
									BattleScene.getHeroes(game)[hero].setPosition(dx + BattleScene.getSkillActors(game)[0].posX, dy + BattleScene.getSkillActors(game)[0].posY);
								} else {
									for (byte slot = 0; slot < effects.length; slot++) {
										if (effects[slot][0] == 0) {
											effectTypes[slot] = 0x1B;
											effects[slot][0] = duration;
											effects[slot][1] = 1;
											effects[slot][2] = hero;
											effects[slot][3] = dx + BattleScene.getSkillActors(game)[0].posX;
											effects[slot][4] = dy + BattleScene.getSkillActors(game)[0].posY;
											break;
										}
									}
								}
							}
						}
						break;
					}
					case 8: {
						for (byte hero = 0; hero < BattleScene.getHeroStatusArray(game).length; hero++) {
							if (BattleScene.getHeroStatusArray(game)[hero][0][0] != -1) {
								if (duration == 0) {
									BattleScene.getHeroes(game)[hero].setPosition(dx + BattleScene.getHeroes(game)[hero].posX, dy + BattleScene.getHeroes(game)[hero].posY);
								} else {
									for (byte slot = 0; slot < effects.length; slot++) {
										if (effects[slot][0] == 0) {
											effectTypes[slot] = 0x1B;
											effects[slot][0] = duration;
											effects[slot][1] = 1;
											effects[slot][2] = hero;
											effects[slot][3] = dx + BattleScene.getHeroes(game)[hero].posX;
											effects[slot][4] = dy + BattleScene.getHeroes(game)[hero].posY;
											break;
										}
									}
								}
							}
						}
						break;
					}
					case 9: {
						// Same pairing as the enemy case: each active hero takes the next
						// on-screen skill actor after the one used last.
						byte sourceIdx = 0;
						int tx = 0;
						int ty = 0;
						for (byte hero = 0; hero < BattleScene.getHeroStatusArray(game).length; hero++) {
							if (BattleScene.getHeroStatusArray(game)[hero][0][0] != -1) {
								for (byte src = sourceIdx; src < BattleScene.getSkillActors(game).length; src++) {
									if (BattleScene.getSkillActors(game)[src].isOnScreen()) {
										sourceIdx = (byte) (src + 1);
										tx = BattleScene.getSkillActors(game)[src].posX + dx;
										ty = BattleScene.getSkillActors(game)[src].posY + dy;
										break;
									}
								}
								if (duration == 0) {
									BattleScene.getHeroes(game)[hero].setPosition(tx, ty);
								} else {
									for (byte slot = 0; slot < effects.length; slot++) {
										if (effects[slot][0] == 0) {
											effectTypes[slot] = 0x1B;
											effects[slot][0] = duration;
											effects[slot][1] = 1;
											effects[slot][2] = hero;
											effects[slot][3] = tx;
											effects[slot][4] = ty;
											break;
										}
									}
								}
							}
						}
						break;
					}
					case 10: {
						for (byte hero = 0; hero < BattleScene.getHeroStatusArray(game).length; hero++) {
							if (BattleScene.getHeroStatusArray(game)[hero][0][0] != -1) {
								if (duration == 0) {
									BattleScene.getHeroes(game)[hero].setPosition(dx + 120, dy + 160);
								} else {
									for (byte slot = 0; slot < effects.length; slot++) {
										if (effects[slot][0] == 0) {
											effectTypes[slot] = 0x1B;
											effects[slot][0] = duration;
											effects[slot][1] = 1;
											effects[slot][2] = hero;
											effects[slot][3] = dx + 120;
											effects[slot][4] = dy + 160;
											break;
										}
									}
								}
							}
						}
						break;
					}
				}
				break;
			}
			case 9: {
				switch (target) {
					case 1: {
						// Only skill actors whose isOnScreen is true move. Targets 1 and 2 send
						// all of them to the same point.
						for (byte skill = 0; skill < BattleScene.getSkillActors(game).length; skill++) {
							if (BattleScene.getSkillActors(game)[skill].isOnScreen()) {
								if (duration == 0) {
									BattleScene.getSkillActors(game)[skill].setPosition(dx + BattleScene.getCurrentActor(game).posX, dy + BattleScene.getCurrentActor(game).posY);
								} else {
									for (byte slot = 0; slot < effects.length; slot++) {
										if (effects[slot][0] == 0) {
											effectTypes[slot] = 0x1B;
											effects[slot][0] = duration;
											effects[slot][1] = 2;
											effects[slot][2] = skill;
											effects[slot][3] = dx + BattleScene.getCurrentActor(game).posX;
											effects[slot][4] = dy + BattleScene.getCurrentActor(game).posY;
											break;
										}
									}
								}
							}
						}
						break;
					}
					case 2: {
						for (byte skill = 0; skill < BattleScene.getSkillActors(game).length; skill++) {
							if (BattleScene.getSkillActors(game)[skill].isOnScreen()) {
								if (duration == 0) {
									BattleScene.getSkillActors(game)[skill].setPosition(dx + BattleScene.getTargetActor(game).posX, dy + BattleScene.getTargetActor(game).posY);
								} else {
									for (byte slot = 0; slot < effects.length; slot++) {
										if (effects[slot][0] == 0) {
											effectTypes[slot] = 0x1B;
											effects[slot][0] = duration;
											effects[slot][1] = 2;
											effects[slot][2] = skill;
											effects[slot][3] = dx + BattleScene.getTargetActor(game).posX;
											effects[slot][4] = dy + BattleScene.getTargetActor(game).posY;
											break;
										}
									}
								}
							}
						}
						break;
					}
					case 7: {
						// Reverse pairing: each on-screen skill actor takes the position of the
						// next active enemy after the one used last, plus the offset. Once the
						// enemies run out, tx and ty keep their last values.
						byte sourceIdx = 0;
						int tx = 0;
						int ty = 0;
						for (byte skill = 0; skill < BattleScene.getSkillActors(game).length; skill++) {
							if (BattleScene.getSkillActors(game)[skill].isOnScreen()) {
								for (byte src = sourceIdx; src < BattleScene.getEnemyStatus(game).length; src++) {
									if (BattleScene.getEnemyStatus(game)[src][0][0] != -1) {
										sourceIdx = (byte) (src + 1);
										tx = BattleScene.getEnemies(game)[src].posX + dx;
										ty = BattleScene.getEnemies(game)[src].posY + dy;
										break;
									}
								}
								if (duration == 0) {
									BattleScene.getSkillActors(game)[skill].setPosition(tx, ty);
								} else {
									for (byte slot = 0; slot < effects.length; slot++) {
										if (effects[slot][0] == 0) {
											effectTypes[slot] = 0x1B;
											effects[slot][0] = duration;
											effects[slot][1] = 2;
											effects[slot][2] = skill;
											effects[slot][3] = tx;
											effects[slot][4] = ty;
											break;
										}
									}
								}
							}
						}
						break;
					}
					case 8: {
						// Same reverse pairing with active heroes as the reference points.
						byte sourceIdx = 0;
						int tx = 0;
						int ty = 0;
						for (byte skill = 0; skill < BattleScene.getSkillActors(game).length; skill++) {
							if (BattleScene.getSkillActors(game)[skill].isOnScreen()) {
								for (byte src = sourceIdx; src < BattleScene.getHeroStatusArray(game).length; src++) {
									if (BattleScene.getHeroStatusArray(game)[src][0][0] != -1) {
										sourceIdx = (byte) (src + 1);
										tx = BattleScene.getHeroes(game)[src].posX + dx;
										ty = BattleScene.getHeroes(game)[src].posY + dy;
										break;
									}
								}
								if (duration == 0) {
									BattleScene.getSkillActors(game)[skill].setPosition(tx, ty);
								} else {
									for (byte slot = 0; slot < effects.length; slot++) {
										if (effects[slot][0] == 0) {
											effectTypes[slot] = 0x1B;
											effects[slot][0] = duration;
											effects[slot][1] = 2;
											effects[slot][2] = skill;
											effects[slot][3] = tx;
											effects[slot][4] = ty;
											break;
										}
									}
								}
							}
						}
						break;
					}
					case 9: {
						for (byte skill = 0; skill < BattleScene.getSkillActors(game).length; skill++) {
							if (BattleScene.getSkillActors(game)[skill].isOnScreen()) {
								if (duration == 0) {
									BattleScene.getSkillActors(game)[skill].setPosition(dx + BattleScene.getSkillActors(game)[skill].posX, dy + BattleScene.getSkillActors(game)[skill].posY);
								} else {
									for (byte slot = 0; slot < effects.length; slot++) {
										if (effects[slot][0] == 0) {
											effectTypes[slot] = 0x1B;
											effects[slot][0] = duration;
											effects[slot][1] = 2;
											effects[slot][2] = skill;
											effects[slot][3] = dx + BattleScene.getSkillActors(game)[skill].posX;
											effects[slot][4] = dy + BattleScene.getSkillActors(game)[skill].posY;
											break;
										}
									}
								}
							}
						}
						break;
					}
					case 10: {
						for (byte skill = 0; skill < BattleScene.getSkillActors(game).length; skill++) {
							if (BattleScene.getSkillActors(game)[skill].isOnScreen()) {
								if (duration == 0) {
									BattleScene.getSkillActors(game)[skill].setPosition(dx + 120, dy + 160);
								} else {
									for (byte slot = 0; slot < effects.length; slot++) {
										if (effects[slot][0] == 0) {
											effectTypes[slot] = 0x1B;
											effects[slot][0] = duration;
											effects[slot][1] = 2;
											effects[slot][2] = skill;
											effects[slot][3] = dx + 120;
											effects[slot][4] = dy + 160;
											break;
										}
									}
								}
							}
						}
						break;
					}
				}
				break;
			}
		}
		// One pc step for the whole opcode. Instant moves advance straight away; timed moves go
		// through scheduleUpdate, which also advances while dispatching. A target code with no
		// case for the group leaves the units in place and still advances.
		if (duration == 0) {
			advancePc();
		} else {
			scheduleUpdate();
		}
	}

	// Applies the pending skill effect stored for one unit and clears it.
	private void applyProperties(int kind, int unit) {
		// Kind 0 reads the enemy status array and kind 1 the hero one; status[unit][3][0] is the
		// row in GameData.effectTable. Row layout: [0] is a value copied into the second cell of
		// every status entry written, [1] is the property count, and (property, value) pairs
		// follow from index 2. Property 1 stores calcDamage from the current actor in status row
		// 1, properties 2 to 7 store the value in rows 4 to 9, property 8 lowers the gauge, and
		// property 9 sets status[unit][0][1].
		switch (kind) {
			case 0: {
				int dataId = BattleScene.getEnemyStatus(game)[unit][3][0];
				// Example: row {5, 2, 3, 10, 8, 40} has two properties. Property 3 writes {10, 5}
				// into status row 5, and property 8 lowers the gauge by 40, so a gauge of 25 ends
				// at 0 after the clamp.
				for (byte prop = 0; prop < GameData.effectTable[dataId][1]; prop++) {
					switch (GameData.effectTable[dataId][2 + (prop << 1)]) {
						case 1: {
							BattleScene.getEnemyStatus(game)[unit][1][0] = BattleScene.calcDamage(game, BattleScene.getCurrentActor(game), unit, GameData.effectTable[dataId][3 + (prop << 1)]);
							BattleScene.getEnemyStatus(game)[unit][1][1] = GameData.effectTable[dataId][0];
							break;
						}
						case 2: {
							BattleScene.getEnemyStatus(game)[unit][4][0] = GameData.effectTable[dataId][3 + (prop << 1)];
							BattleScene.getEnemyStatus(game)[unit][4][1] = GameData.effectTable[dataId][0];
							break;
						}
						case 3: {
							BattleScene.getEnemyStatus(game)[unit][5][0] = GameData.effectTable[dataId][3 + (prop << 1)];
							BattleScene.getEnemyStatus(game)[unit][5][1] = GameData.effectTable[dataId][0];
							break;
						}
						case 4: {
							BattleScene.getEnemyStatus(game)[unit][6][0] = GameData.effectTable[dataId][3 + (prop << 1)];
							BattleScene.getEnemyStatus(game)[unit][6][1] = GameData.effectTable[dataId][0];
							break;
						}
						case 5: {
							BattleScene.getEnemyStatus(game)[unit][7][0] = GameData.effectTable[dataId][3 + (prop << 1)];
							BattleScene.getEnemyStatus(game)[unit][7][1] = GameData.effectTable[dataId][0];
							break;
						}
						case 6: {
							BattleScene.getEnemyStatus(game)[unit][8][0] = GameData.effectTable[dataId][3 + (prop << 1)];
							BattleScene.getEnemyStatus(game)[unit][8][1] = GameData.effectTable[dataId][0];
							break;
						}
						case 7: {
							BattleScene.getEnemyStatus(game)[unit][9][0] = GameData.effectTable[dataId][3 + (prop << 1)];
							BattleScene.getEnemyStatus(game)[unit][9][1] = GameData.effectTable[dataId][0];
							break;
						}
						case 8: {
							// The gauge drops by the value and is clamped at 0.
							BattleScene.getEnemyGauges(game)[unit] = (short) (BattleScene.getEnemyGauges(game)[unit] - GameData.effectTable[dataId][3 + (prop << 1)]);
							BattleScene.getEnemyGauges(game)[unit] = BattleScene.getEnemyGauges(game)[unit] < 0 ? (short) (0) : BattleScene.getEnemyGauges(game)[unit];
							break;
						}
						case 9: {
							BattleScene.getEnemyStatus(game)[unit][0][1] = GameData.effectTable[dataId][0];
							break;
						}
					}
				}
				// The pending id is cleared afterwards, so a second HEAL_NUMBERS on the same unit
				// finds nothing to apply unless a new id is set.
				BattleScene.getEnemyStatus(game)[unit][3][0] = 0;
				BattleScene.getEnemyStatus(game)[unit][3][1] = 0;
				break;
			}
			case 1: {
				int dataId = BattleScene.getHeroStatusArray(game)[unit][3][0];
				for (byte prop = 0; prop < GameData.effectTable[dataId][1]; prop++) {
					switch (GameData.effectTable[dataId][2 + (prop << 1)]) {
						case 1: {
							BattleScene.getHeroStatusArray(game)[unit][1][0] = BattleScene.calcDamage(game, BattleScene.getCurrentActor(game), unit, GameData.effectTable[dataId][3 + (prop << 1)]);
							BattleScene.getHeroStatusArray(game)[unit][1][1] = GameData.effectTable[dataId][0];
							break;
						}
						case 2: {
							BattleScene.getHeroStatusArray(game)[unit][4][0] = GameData.effectTable[dataId][3 + (prop << 1)];
							BattleScene.getHeroStatusArray(game)[unit][4][1] = GameData.effectTable[dataId][0];
							break;
						}
						case 3: {
							BattleScene.getHeroStatusArray(game)[unit][5][0] = GameData.effectTable[dataId][3 + (prop << 1)];
							BattleScene.getHeroStatusArray(game)[unit][5][1] = GameData.effectTable[dataId][0];
							break;
						}
						case 4: {
							BattleScene.getHeroStatusArray(game)[unit][6][0] = GameData.effectTable[dataId][3 + (prop << 1)];
							BattleScene.getHeroStatusArray(game)[unit][6][1] = GameData.effectTable[dataId][0];
							break;
						}
						case 5: {
							BattleScene.getHeroStatusArray(game)[unit][7][0] = GameData.effectTable[dataId][3 + (prop << 1)];
							BattleScene.getHeroStatusArray(game)[unit][7][1] = GameData.effectTable[dataId][0];
							break;
						}
						case 6: {
							BattleScene.getHeroStatusArray(game)[unit][8][0] = GameData.effectTable[dataId][3 + (prop << 1)];
							BattleScene.getHeroStatusArray(game)[unit][8][1] = GameData.effectTable[dataId][0];
							break;
						}
						case 7: {
							BattleScene.getHeroStatusArray(game)[unit][9][0] = GameData.effectTable[dataId][3 + (prop << 1)];
							BattleScene.getHeroStatusArray(game)[unit][9][1] = GameData.effectTable[dataId][0];
							break;
						}
						case 8: {
							BattleScene.getHeroGauges(game)[unit] = (short) (BattleScene.getHeroGauges(game)[unit] - GameData.effectTable[dataId][3 + (prop << 1)]);
							BattleScene.getHeroGauges(game)[unit] = BattleScene.getHeroGauges(game)[unit] < 0 ? (short) (0) : BattleScene.getHeroGauges(game)[unit];
							break;
						}
						case 9: {
							BattleScene.getHeroStatusArray(game)[unit][0][1] = GameData.effectTable[dataId][0];
							break;
						}
					}
				}
				BattleScene.getHeroStatusArray(game)[unit][3][0] = 0;
				BattleScene.getHeroStatusArray(game)[unit][3][1] = 0;
				break;
			}
		}
	}

	// Starts heal-number effects for units with a pending skill effect; skips pcStep opcodes when there is none.
	private void startTween(byte group, int fromX, int fromY, int toX, int toY, byte duration, byte pcStep) {
		// The heal count is reset on every call, even when nothing gets scheduled. For groups 1
		// and 2, the actor's type picks the enemy or hero status array and its layer picks the
		// unit; groups 7 and 8 scan the active units. Each unit with a non-zero pending id in
		// status[unit][3][0] gets a 0x32 slot holding that id and the offset path, and
		// applyProperties then applies and clears the id. Any other group takes the skip path.
		ensureEffects();
		boolean handled = false;
		BattleScene.resetHealCount(game, (byte) 0);
		switch (group) {
			case 1: {
				int pending = 0;
				switch (BattleScene.getCurrentActor(game).type) {
					case 0: {
						if (BattleScene.getEnemyStatus(game)[BattleScene.getCurrentActor(game).layer][3][0] != 0) {
							handled = true;
							// The id is kept in a local because applyProperties clears the status
							// cell once the slot is filled.
							pending = BattleScene.getEnemyStatus(game)[BattleScene.getCurrentActor(game).layer][3][0];
						}
						break;
					}
					case 1: {
						if (BattleScene.getHeroStatusArray(game)[BattleScene.getCurrentActor(game).layer][3][0] != 0) {
							handled = true;
							pending = BattleScene.getHeroStatusArray(game)[BattleScene.getCurrentActor(game).layer][3][0];
						}
						break;
					}
				}
				// Only a unit with a pending id fills a slot and has its effect applied.
				if (handled) {
					for (byte slot = 0; slot < effects.length; slot++) {
						if (effects[slot][0] == 0) {
							effectTypes[slot] = 0x32;
							effects[slot][0] = duration;
							effects[slot][1] = BattleScene.getCurrentActor(game).type;
							effects[slot][2] = BattleScene.getCurrentActor(game).layer;
							effects[slot][3] = pending;
							effects[slot][4] = fromX;
							effects[slot][5] = fromY;
							effects[slot][6] = toX;
							effects[slot][7] = toY;
							applyProperties(BattleScene.getCurrentActor(game).type, BattleScene.getCurrentActor(game).layer);
							break;
						}
					}
				}
				break;
			}
			case 2: {
				int pending = 0;
				switch (BattleScene.getTargetActor(game).type) {
					case 0: {
						if (BattleScene.getEnemyStatus(game)[BattleScene.getTargetActor(game).layer][3][0] != 0) {
							handled = true;
							pending = BattleScene.getEnemyStatus(game)[BattleScene.getTargetActor(game).layer][3][0];
						}
						break;
					}
					case 1: {
						if (BattleScene.getHeroStatusArray(game)[BattleScene.getTargetActor(game).layer][3][0] != 0) {
							handled = true;
							pending = BattleScene.getHeroStatusArray(game)[BattleScene.getTargetActor(game).layer][3][0];
						}
						break;
					}
				}
				if (handled) {
					for (byte slot = 0; slot < effects.length; slot++) {
						if (effects[slot][0] == 0) {
							effectTypes[slot] = 0x32;
							effects[slot][0] = duration;
							effects[slot][1] = BattleScene.getTargetActor(game).type;
							effects[slot][2] = BattleScene.getTargetActor(game).layer;
							effects[slot][3] = pending;
							effects[slot][4] = fromX;
							effects[slot][5] = fromY;
							effects[slot][6] = toX;
							effects[slot][7] = toY;
							applyProperties(BattleScene.getTargetActor(game).type, BattleScene.getTargetActor(game).layer);
							break;
						}
					}
				}
				break;
			}
			case 7: {
				for (byte enemy = 0; enemy < BattleScene.getEnemyStatus(game).length; enemy++) {
					// The unit must be active and also have a pending id. handled becomes true as
					// soon as one such unit is found.
					if (BattleScene.getEnemyStatus(game)[enemy][0][0] != -1 && BattleScene.getEnemyStatus(game)[enemy][3][0] != 0) {
						handled = true;
						for (byte slot = 0; slot < effects.length; slot++) {
							if (effects[slot][0] == 0) {
								effectTypes[slot] = 0x32;
								effects[slot][0] = duration;
								effects[slot][1] = 0;
								effects[slot][2] = enemy;
								effects[slot][3] = BattleScene.getEnemyStatus(game)[enemy][3][0];
								effects[slot][4] = fromX;
								effects[slot][5] = fromY;
								effects[slot][6] = toX;
								effects[slot][7] = toY;
								applyProperties(0, enemy);
								break;
							}
						}
					}
				}
				break;
			}
			case 8: {
				for (byte hero = 0; hero < BattleScene.getHeroStatusArray(game).length; hero++) {
					if (BattleScene.getHeroStatusArray(game)[hero][0][0] != -1 && BattleScene.getHeroStatusArray(game)[hero][3][0] != 0) {
						handled = true;
						for (byte slot = 0; slot < effects.length; slot++) {
							if (effects[slot][0] == 0) {
								effectTypes[slot] = 0x32;
								effects[slot][0] = duration;
								effects[slot][1] = 1;
								effects[slot][2] = hero;
								effects[slot][3] = BattleScene.getHeroStatusArray(game)[hero][3][0];
								effects[slot][4] = fromX;
								effects[slot][5] = fromY;
								effects[slot][6] = toX;
								effects[slot][7] = toY;
								applyProperties(1, hero);
								break;
							}
						}
					}
				}
				break;
			}
		}
		// When at least one unit was scheduled, scheduleUpdate advances by one row. Otherwise pc
		// moves by pcStep and then one more. Example: at pc 10 with pcStep 2 and nothing
		// scheduled, execution continues at 13, skipping rows 11 and 12.
		if (handled) {
			scheduleUpdate();
			return;
		}
		pc += pcStep;
		advancePc();
	}

	// Starts an HP/MP/rage-change visual effect and applies the resource delta.
	private void startDamageNumbers(byte group, byte curve, byte percent, int x1, int y1, int x2, int y2, byte duration) {
		// Applies the change that SET_HP_CHANGE precomputed: status[unit][2][1] is the full amount
		// and [2][0] its kind. Each unit's amount is that total times percent / 100, so a hit can
		// be split over several DAMAGE_NUMBERS rows. Example: a stored 50 with percent 40 takes 50
		// * 40 / 100 = 20 from life and shows 20. Kind 3 adds the amount, and kinds 0 and 1
		// subtract it.
		ensureEffects();
		switch (group) {
			case 1: {
				// layer is the actor's index in the enemy or hero arrays, chosen by type 0 or 1.
				// An actor of any other type schedules nothing, but pc still advances.
				short layer = (short) BattleScene.getCurrentActor(game).layer;
				switch (BattleScene.getCurrentActor(game).type) {
					case 0: {
						for (byte slot = 0; slot < effects.length; slot++) {
							if (effects[slot][0] == 0) {
								effectTypes[slot] = 0x2B;
								effects[slot][1] = 0;
								effects[slot][2] = layer;
								effects[slot][3] = BattleScene.getEnemyStatus(game)[layer][2][1] * percent / 100;
								effects[slot][4] = x1;
								effects[slot][5] = y1;
								effects[slot][6] = x2;
								effects[slot][7] = y2;
								// The tick count is written last. The resource change below
								// happens immediately even when duration is 0; in that case the
								// slot stays free and no number is drawn.
								effects[slot][0] = duration;
								switch (BattleScene.getEnemyStatus(game)[layer][2][0]) {
									case 3: {
										BattleScene.addCurrentLife(game, layer, effects[slot][3]);
										break;
									}
									case 0:
									case 1: {
										BattleScene.addCurrentLife(game, layer, -effects[slot][3]);
										break;
									}
								}
								// curve and kind together choose the style passed to
								// addDamageNumber. Curve 0 keeps kinds 0, 1 and 2 as styles 0, 1
								// and 2; curve 1 folds kinds 0 and 1 into style 0; curve 2 folds
								// them into style 1. Kinds 3 and 4 give style 3, except under
								// curve 2, which gives 4.
								switch (curve) {
									case 0: {
										switch (BattleScene.getEnemyStatus(game)[layer][2][0]) {
											case 0: {
												effects[slot][8] = 0;
												break;
											}
											case 1: {
												effects[slot][8] = 1;
												break;
											}
											case 2: {
												effects[slot][8] = 2;
												break;
											}
											case 3:
											case 4: {
												effects[slot][8] = 3;
												break;
											}
										}
										break;
									}
									case 1: {
										switch (BattleScene.getEnemyStatus(game)[layer][2][0]) {
											case 0:
											case 1: {
												effects[slot][8] = 0;
												break;
											}
											case 2: {
												effects[slot][8] = 2;
												break;
											}
											case 3:
											case 4: {
												effects[slot][8] = 3;
												break;
											}
										}
										break;
									}
									case 2: {
										switch (BattleScene.getEnemyStatus(game)[layer][2][0]) {
											case 0:
											case 1: {
												effects[slot][8] = 1;
												break;
											}
											case 2: {
												effects[slot][8] = 2;
												break;
											}
											case 3:
											case 4: {
												effects[slot][8] = 4;
												break;
											}
										}
										break;
									}
								}
								break;
							}
						}
						break;
					}
					// For a hero, kind 4 passes the amount to consumeHeroMp and kind 5 to
					// addRageStatic; neither of them changes HP through addHeroHp.
					case 1: {
						for (byte slot = 0; slot < effects.length; slot++) {
							if (effects[slot][0] == 0) {
								effectTypes[slot] = 0x2B;
								effects[slot][1] = 1;
								effects[slot][2] = layer;
								effects[slot][3] = BattleScene.getHeroStatusArray(game)[layer][2][1] * percent / 100;
								effects[slot][4] = x1;
								effects[slot][5] = y1;
								effects[slot][6] = x2;
								effects[slot][7] = y2;
								effects[slot][0] = duration;
								switch (BattleScene.getHeroStatusArray(game)[layer][2][0]) {
									case 3: {
										BattleScene.addHeroHp(game, layer, effects[slot][3]);
										break;
									}
									case 0:
									case 1: {
										BattleScene.addHeroHp(game, layer, -effects[slot][3]);
										break;
									}
									case 4: {
										BattleScene.consumeHeroMp(game, layer, effects[slot][3]);
										break;
									}
									case 5: {
										BattleScene.addRageStatic(game, layer, effects[slot][3]);
										break;
									}
								}
								// The hero table puts kind 5 in the same bucket as kinds 3 and 4,
								// and maps kind 6 to style 6 on every curve.
								switch (curve) {
									case 0: {
										switch (BattleScene.getHeroStatusArray(game)[layer][2][0]) {
											case 0: {
												effects[slot][8] = 0;
												break;
											}
											case 1: {
												effects[slot][8] = 1;
												break;
											}
											case 2: {
												effects[slot][8] = 2;
												break;
											}
											case 3:
											case 4:
											case 5: {
												effects[slot][8] = 3;
												break;
											}
											case 6: {
												effects[slot][8] = 6;
												break;
											}
										}
										break;
									}
									case 1: {
										switch (BattleScene.getHeroStatusArray(game)[layer][2][0]) {
											case 0:
											case 1: {
												effects[slot][8] = 0;
												break;
											}
											case 2: {
												effects[slot][8] = 2;
												break;
											}
											case 3:
											case 4:
											case 5: {
												effects[slot][8] = 3;
												break;
											}
											case 6: {
												effects[slot][8] = 6;
												break;
											}
										}
										break;
									}
									case 2: {
										switch (BattleScene.getHeroStatusArray(game)[layer][2][0]) {
											case 0:
											case 1: {
												effects[slot][8] = 1;
												break;
											}
											case 2: {
												effects[slot][8] = 2;
												break;
											}
											case 3:
											case 4:
											case 5: {
												effects[slot][8] = 4;
												break;
											}
											case 6: {
												effects[slot][8] = 6;
												break;
											}
										}
										break;
									}
								}
								break;
							}
						}
						break;
					}
				}
				break;
			}
			case 2: {
				// Same as group 1, using the target actor.
				short layer = (short) BattleScene.getTargetActor(game).layer;
				switch (BattleScene.getTargetActor(game).type) {
					case 0: {
						for (byte slot = 0; slot < effects.length; slot++) {
							if (effects[slot][0] == 0) {
								effectTypes[slot] = 0x2B;
								effects[slot][1] = 0;
								effects[slot][2] = layer;
								effects[slot][3] = BattleScene.getEnemyStatus(game)[layer][2][1] * percent / 100;
								effects[slot][4] = x1;
								effects[slot][5] = y1;
								effects[slot][6] = x2;
								effects[slot][7] = y2;
								effects[slot][0] = duration;
								switch (BattleScene.getEnemyStatus(game)[layer][2][0]) {
									case 3: {
										BattleScene.addCurrentLife(game, layer, effects[slot][3]);
										break;
									}
									case 0:
									case 1: {
										BattleScene.addCurrentLife(game, layer, -effects[slot][3]);
										break;
									}
								}
								switch (curve) {
									case 0: {
										switch (BattleScene.getEnemyStatus(game)[layer][2][0]) {
											case 0: {
												effects[slot][8] = 0;
												break;
											}
											case 1: {
												effects[slot][8] = 1;
												break;
											}
											case 2: {
												effects[slot][8] = 2;
												break;
											}
											case 3:
											case 4: {
												effects[slot][8] = 3;
												break;
											}
										}
										break;
									}
									case 1: {
										switch (BattleScene.getEnemyStatus(game)[layer][2][0]) {
											case 0:
											case 1: {
												effects[slot][8] = 0;
												break;
											}
											case 2: {
												effects[slot][8] = 2;
												break;
											}
											case 3:
											case 4: {
												effects[slot][8] = 3;
												break;
											}
										}
										break;
									}
									case 2: {
										switch (BattleScene.getEnemyStatus(game)[layer][2][0]) {
											case 0:
											case 1: {
												effects[slot][8] = 1;
												break;
											}
											case 2: {
												effects[slot][8] = 2;
												break;
											}
											case 3:
											case 4: {
												effects[slot][8] = 4;
												break;
											}
										}
										break;
									}
								}
								break;
							}
						}
						break;
					}
					case 1: {
						for (byte slot = 0; slot < effects.length; slot++) {
							if (effects[slot][0] == 0) {
								effectTypes[slot] = 0x2B;
								effects[slot][1] = 1;
								effects[slot][2] = layer;
								effects[slot][3] = BattleScene.getHeroStatusArray(game)[layer][2][1] * percent / 100;
								effects[slot][4] = x1;
								effects[slot][5] = y1;
								effects[slot][6] = x2;
								effects[slot][7] = y2;
								effects[slot][0] = duration;
								switch (BattleScene.getHeroStatusArray(game)[layer][2][0]) {
									case 3: {
										BattleScene.addHeroHp(game, layer, effects[slot][3]);
										break;
									}
									case 0:
									case 1: {
										BattleScene.addHeroHp(game, layer, -effects[slot][3]);
										break;
									}
									case 4: {
										BattleScene.consumeHeroMp(game, layer, effects[slot][3]);
										break;
									}
									case 5: {
										BattleScene.addRageStatic(game, layer, effects[slot][3]);
										break;
									}
								}
								switch (curve) {
									case 0: {
										switch (BattleScene.getHeroStatusArray(game)[layer][2][0]) {
											case 0: {
												effects[slot][8] = 0;
												break;
											}
											case 1: {
												effects[slot][8] = 1;
												break;
											}
											case 2: {
												effects[slot][8] = 2;
												break;
											}
											case 3:
											case 4:
											case 5: {
												effects[slot][8] = 3;
												break;
											}
											case 6: {
												effects[slot][8] = 6;
												break;
											}
										}
										break;
									}
									case 1: {
										switch (BattleScene.getHeroStatusArray(game)[layer][2][0]) {
											case 0:
											case 1: {
												effects[slot][8] = 0;
												break;
											}
											case 2: {
												effects[slot][8] = 2;
												break;
											}
											case 3:
											case 4:
											case 5: {
												effects[slot][8] = 3;
												break;
											}
											case 6: {
												effects[slot][8] = 6;
												break;
											}
										}
										break;
									}
									case 2: {
										switch (BattleScene.getHeroStatusArray(game)[layer][2][0]) {
											case 0:
											case 1: {
												effects[slot][8] = 1;
												break;
											}
											case 2: {
												effects[slot][8] = 2;
												break;
											}
											case 3:
											case 4:
											case 5: {
												effects[slot][8] = 4;
												break;
											}
											case 6: {
												effects[slot][8] = 6;
												break;
											}
										}
										break;
									}
								}
								break;
							}
						}
						break;
					}
				}
				break;
			}
			case 7: {
				for (byte enemy = 0; enemy < BattleScene.getEnemyStatus(game).length; enemy++) {
					// One slot per active enemy. Each uses its own stored amount and kind, so
					// enemies given different SET_HP_CHANGE values show different numbers.
					if (BattleScene.getEnemyStatus(game)[enemy][0][0] != -1) {
						for (byte slot = 0; slot < effects.length; slot++) {
							if (effects[slot][0] == 0) {
								effectTypes[slot] = 0x2B;
								effects[slot][1] = 0;
								effects[slot][2] = enemy;
								effects[slot][3] = BattleScene.getEnemyStatus(game)[enemy][2][1] * percent / 100;
								effects[slot][4] = x1;
								effects[slot][5] = y1;
								effects[slot][6] = x2;
								effects[slot][7] = y2;
								effects[slot][0] = duration;
								switch (BattleScene.getEnemyStatus(game)[enemy][2][0]) {
									case 3: {
										BattleScene.addCurrentLife(game, enemy, effects[slot][3]);
										break;
									}
									case 0:
									case 1: {
										BattleScene.addCurrentLife(game, enemy, -effects[slot][3]);
										break;
									}
								}
								switch (curve) {
									case 0: {
										switch (BattleScene.getEnemyStatus(game)[enemy][2][0]) {
											case 0: {
												effects[slot][8] = 0;
												break;
											}
											case 1: {
												effects[slot][8] = 1;
												break;
											}
											case 2: {
												effects[slot][8] = 2;
												break;
											}
											case 3:
											case 4: {
												effects[slot][8] = 3;
												break;
											}
										}
										break;
									}
									case 1: {
										switch (BattleScene.getEnemyStatus(game)[enemy][2][0]) {
											case 0:
											case 1: {
												effects[slot][8] = 0;
												break;
											}
											case 2: {
												effects[slot][8] = 2;
												break;
											}
											case 3:
											case 4: {
												effects[slot][8] = 3;
												break;
											}
										}
										break;
									}
									case 2: {
										switch (BattleScene.getEnemyStatus(game)[enemy][2][0]) {
											case 0:
											case 1: {
												effects[slot][8] = 1;
												break;
											}
											case 2: {
												effects[slot][8] = 2;
												break;
											}
											case 3:
											case 4: {
												effects[slot][8] = 4;
												break;
											}
										}
										break;
									}
								}
								break;
							}
						}
					}
				}
				break;
			}
			case 8: {
				for (byte hero = 0; hero < BattleScene.getHeroStatusArray(game).length; hero++) {
					if (BattleScene.getHeroStatusArray(game)[hero][0][0] != -1) {
						for (byte slot = 0; slot < effects.length; slot++) {
							if (effects[slot][0] == 0) {
								effectTypes[slot] = 0x2B;
								effects[slot][1] = 1;
								effects[slot][2] = hero;
								effects[slot][3] = BattleScene.getHeroStatusArray(game)[hero][2][1] * percent / 100;
								effects[slot][4] = x1;
								effects[slot][5] = y1;
								effects[slot][6] = x2;
								effects[slot][7] = y2;
								effects[slot][0] = duration;
								// This group applies only kinds 3, 0, 1 and 4 to the hero's
								// resources.
								switch (BattleScene.getHeroStatusArray(game)[hero][2][0]) {
									case 3: {
										BattleScene.addHeroHp(game, hero, effects[slot][3]);
										break;
									}
									case 0:
									case 1: {
										BattleScene.addHeroHp(game, hero, -effects[slot][3]);
										break;
									}
									case 4: {
										BattleScene.consumeHeroMp(game, hero, effects[slot][3]);
										break;
									}
								}
								// The style table here stops at kind 4, like the enemy table.
								switch (curve) {
									case 0: {
										switch (BattleScene.getHeroStatusArray(game)[hero][2][0]) {
											case 0: {
												effects[slot][8] = 0;
												break;
											}
											case 1: {
												effects[slot][8] = 1;
												break;
											}
											case 2: {
												effects[slot][8] = 2;
												break;
											}
											case 3:
											case 4: {
												effects[slot][8] = 3;
												break;
											}
										}
										break;
									}
									case 1: {
										switch (BattleScene.getHeroStatusArray(game)[hero][2][0]) {
											case 0:
											case 1: {
												effects[slot][8] = 0;
												break;
											}
											case 2: {
												effects[slot][8] = 2;
												break;
											}
											case 3:
											case 4: {
												effects[slot][8] = 3;
												break;
											}
										}
										break;
									}
									case 2: {
										switch (BattleScene.getHeroStatusArray(game)[hero][2][0]) {
											case 0:
											case 1: {
												effects[slot][8] = 1;
												break;
											}
											case 2: {
												effects[slot][8] = 2;
												break;
											}
											case 3:
											case 4: {
												effects[slot][8] = 4;
												break;
											}
										}
										break;
									}
								}
								break;
							}
						}
					}
				}
				break;
			}
		}
		// Always advances through scheduleUpdate, even when the group matched no unit.
		scheduleUpdate();
	}

	// Lazily allocates the effect slot tables.
	private void ensureEffects() {
		// Allocated on first use and then kept: 30 slots of 10 ints each, plus one kind tag per
		// slot. A slot is free while [0], its remaining tick count, is 0, so at most 30 effects
		// run at once.
		if (effects == null) {
			effects = new int[30][10];
			effectTypes = new byte[30];
		}
	}

	// Releases the loaded script and string table.
	static void releaseData(ScriptVm vm) {
		// Both loaders skip loading while code is non-null, so this must run before a different
		// script or level can be loaded. Registers and the effect table are left as they are.
		vm.code = null;
		vm.strings = null;
	}

	// Steps through pending opcodes until one requests delayed execution.
	static void runScript(ScriptVm vm) {
		// Each call either dispatches until a row pauses or stops, or, while paused, ticks effects
		// and polls once.
		vm.run();
	}

	ScriptVm(BattleScene game, int ignored) {
		// The int argument is not used; construction is the same as with the one-argument
		// constructor.
		this(game);
	}

	// Loads the shared script from /d/sk.hy unless a script is already loaded.
	static void loadCode(ScriptVm vm) {
		if (vm.code == null) {
			// Format: a four-byte row count from readInt, then each row as a length byte followed
			// by that many bytes. readByte is signed, so a row length cannot exceed 127. Registers
			// are not allocated here; loadLevel does that.
			DataInputStream stream = new DataInputStream(vm.getClass().getResourceAsStream("/d/sk.hy"));
			try {
				vm.code = new byte[stream.readInt()][];
				for (int row = 0; row < vm.code.length; row++) {
					vm.code[row] = new byte[stream.readByte()];
					for (byte col = 0; col < vm.code[row].length; col++) {
						vm.code[row][col] = stream.readByte();
					}
				}
				stream.close();
			} catch (Exception ex) {
				// On a read error the trace is printed, and code keeps the rows filled so far,
				// with later rows null.
				ex.printStackTrace();
			}
		}
	}

	// Resets the registers and, unless a script is already loaded, loads /d/e<id>.hy and its strings from /d/d<id>.hy.
	static void loadLevel(ScriptVm vm, int levelId) {
		// Registers get a fresh 50-entry array on every call, even when the code load is skipped.
		// The level's row count is a single signed byte, unlike the int count of sk.hy, and the
		// strings load only together with the level code.
		vm.registers = new int[50];
		if (vm.code == null) {
			DataInputStream stream = new DataInputStream(vm.getClass().getResourceAsStream("/d/e" + levelId + ".hy"));
			try {
				vm.code = new byte[stream.readByte()][];
				for (int row = 0; row < vm.code.length; row++) {
					vm.code[row] = new byte[stream.readByte()];
					for (byte col = 0; col < vm.code[row].length; col++) {
						vm.code[row][col] = stream.readByte();
					}
				}
				stream.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			DataInputStream stream1 = new DataInputStream(vm.getClass().getResourceAsStream("/d/d" + levelId + ".hy"));
			try {
				// The string table is a count byte followed by entries read with readUTF, each a
				// two-byte length and modified UTF-8 data.
				vm.strings = new String[stream1.readByte()];
				for (int row = 0; row < vm.strings.length; row++) {
					vm.strings[row] = stream1.readUTF();
				}
				stream1.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	// Moves pc to the first opcode 0x46; returns whether one was found.
	static boolean seekBattleStart(ScriptVm vm) {
		// Leaves pc on the 0x46 row itself, not past it, and does not touch the execution flags.
		// Returns false with pc unchanged when there is no such row.
		for (int index = 0; index < vm.code.length; index++) {
			if (vm.code[index][0] == 0x46) {
				vm.pc = index;
				return true;
			}
		}
		return false;
	}

	// Advances pc to the next opcode.
	static void advanceScript(ScriptVm vm) {
		// Also re-enables dispatch, because advancePc sets executing and clears conditional.
		vm.advancePc();
	}

	// Moves pc to the first opcode 0x4C, if any.
	static void seekAfterAction(ScriptVm vm) {
		// Does nothing when no 0x4C exists: pc keeps its old value, and the flags are not touched.
		for (int index = 0; index < vm.code.length; index++) {
			if (vm.code[index][0] == 0x4C) {
				vm.pc = index;
				return;
			}
		}
	}

	// Moves pc to the first opcode 0x40; returns whether one was found.
	static boolean seekVictory(ScriptVm vm) {
		// Searches from the start of the table; pc lands on the 0x40 marker itself, and the flags
		// are unchanged.
		for (int index = 0; index < vm.code.length; index++) {
			if (vm.code[index][0] == 0x40) {
				vm.pc = index;
				return true;
			}
		}
		return false;
	}

	// Moves pc to the first opcode 0x41; returns whether one was found.
	static boolean seekDefeat(ScriptVm vm) {
		// Searches from the start of the table; pc lands on the 0x41 marker itself, and the flags
		// are unchanged.
		for (int index = 0; index < vm.code.length; index++) {
			if (vm.code[index][0] == 0x41) {
				vm.pc = index;
				return true;
			}
		}
		return false;
	}

	// Jumps to the label opcode (0x14) with the given id and continues after it.
	static void seekLabel(ScriptVm vm, int label) {
		// Label ids are compared with code[index][1], a signed byte, so only labels -128 to 127
		// can match. advancePc puts pc on the row after the label and re-enables dispatch. With no
		// match, nothing changes.
		for (int index = 0; index < vm.code.length; index++) {
			if (vm.code[index][0] == 0x14 && vm.code[index][1] == label) {
				vm.pc = index;
				vm.advancePc();
				return;
			}
		}
	}
}
