import java.util.Vector;
import javax.microedition.lcdui.Canvas;

// The turn-based battle (GameEngine.actionController). The party stands on the right, the enemies (fighter.dat
// rows) on the left; every living fighter fills its turn gauge by its speed and acts when it is full. An ally's
// turn opens the command menu (attack, skill, item, escape), unless auto battle (key 0) is on; an enemy attacks
// or uses one of its skills. The battle ends in victory (experience, money, level-ups), defeat or escape, then
// GameCanvas goes on through state 14.
public final class BattleScene {
	static boolean paused;
	static boolean battleLocked;
	static boolean playerTurn;
	static boolean escaped;
	static byte outcome;
	static int stepCounter;
	static int waitTicks;
	private GameEngine engine;
	Unit[] allies;
	Unit[] enemies;
	boolean active;
	// 0 idle, 1 command menu, 2 next turn, 5 target choice, 10 skill list, 12 item list, 20 action, 30 end
	byte state;
	private static final String[] COMMANDS = { "\u653b\u51fb", "\u6280\u80fd", "\u7269\u54c1", "\u9003\u8dd1" };
	// the acting fighter: allies 0.., enemies after them; -1 = none
	private byte turn;
	private int[] gauges;
	private short[] fighterIds;
	private boolean auto;
	private byte cursor;
	private byte listTop;
	private byte backState;
	private Unit[] candidates;
	private byte target;
	private byte targetMode;
	// the action being carried out: 0 attack, 1 skill, 2 item, 3 escape
	private byte actKind;
	private int actId;
	private Unit actor;
	private Unit[] targets;
	// numbers shown over the fighters: {x, y, value, color, ticks}
	private Vector numbers = new Vector();
	private String message;
	private int messageTicks;
	// a scripted action (op 98): {fighter, skill id or -1 for an attack, target}, with its callback
	private byte[] request;
	private EventScript callback;
	private short callbackEntry;
	private boolean scripted;

	public BattleScene(final GameEngine engine) {
		this.engine = engine;
	}

	// Healing of an item: percent of max plus points, raised by bonus percent. The battle's damage and
	// healing go through it as well (see strike).
	static int calcDamage(final int percent, final int max, final int points, final int bonus) {
		// Integer division happens in this order: (500 * 10 / 100 + 20) * 150 / 100 = 105 for
		// percent 10, max 500, points 20 and bonus 50.
		return (max * percent / 100 + points) * (100 + bonus) / 100;
	}

	// A skill cost lowered by percent (Unit.rank; as GameEngine.scaleByLevel).
	static short reducedCost(final int cost, final int percent) {
		if (percent == 0) {
			return (short)cost;
		}
		// Example: a cost of 30 at 20% becomes 24. A percent of 100 or more gives 0, never a
		// negative cost.
		return (short)Math.max(0, cost * (100 - percent) / 100);
	}

	// The party members (the same objects as GameEngine.party) and the enemies from fighter.dat.
	void setupBattle(final byte[] slots, final short[][] spawns) {
		this.allies = new Unit[slots.length];
		for (int i = 0; i < slots.length; ++i) {
			final Unit unit = GameEngine.party[slots[i]];
			// Allies alternate between x 132 and 154; baseX and baseY are the home spot act()
			// returns to.
			unit.x = unit.baseX = 132 + i % 2 * 22;
			unit.y = unit.baseY = 84 + i * 24;
			// Statuses are fresh for each battle.
			unit.effects = new short[10][2];
			unit.setPose(unit.hp > 0 ? (byte)0 : (byte)3);
			this.allies[i] = unit;
		}
		this.enemies = new Unit[spawns.length];
		this.fighterIds = new short[spawns.length];
		for (int k = 0; k < spawns.length; ++k) {
			final short[] row = GameTables.fighterStats[spawns[k][0]];
			final Unit enemy = new Unit(this.engine);
			enemy.name = GameEngine.enemyNames[k];
			enemy.level = GameEngine.enemyLevels[k];
			enemy.iconIndex = GameEngine.indexOfIcon("f" + row[0]);
			enemy.learnedSkills = GameTables.fighterSkills[spawns[k][0]];
			// Evaluated left to right in integers: levelCost 200 with row[2] 150 gives 300, and a
			// spawn value of 80 turns that into 240.
			enemy.maxHp = GameEngine.levelCost(enemy.level) * row[2] / 100 * spawns[k][1] / 100;
			enemy.hp = enemy.maxHp;
			final short stat = this.engine.levelStat(enemy.level);
			enemy.statA = (short)(stat * row[3] / 100);
			enemy.statB = (short)(stat * row[4] / 100);
			enemy.statC = (short)(stat * row[5] / 100);
			enemy.statD = (short)(stat * row[6] / 100);
			enemy.statE = (short)(stat * row[7] / 100);
			enemy.bonuses = new short[20];
			// Enemies stand in two columns (x 46 and 22) and rows of three.
			enemy.x = enemy.baseX = 46 - k % 2 * 24;
			enemy.y = enemy.baseY = 92 + k % 3 * 28;
			this.enemies[k] = enemy;
			this.fighterIds[k] = spawns[k][0];
		}
		// One gauge per fighter, indexed as unit(): allies first, then enemies.
		this.gauges = new int[slots.length + spawns.length];
		GameEngine.paused = true;
		outcome = 0;
		escaped = false;
		this.state = 0;
	}

	void setTurn(final byte turn) {
		this.turn = turn;
	}

	void releaseUnits() {
		this.allies = null;
		this.enemies = null;
		this.actor = null;
		this.targets = null;
		this.candidates = null;
	}

	void reset() {
		this.releaseUnits();
		this.state = 0;
		this.turn = -1;
		this.auto = false;
		this.active = false;
		this.request = null;
		this.scripted = false;
		this.callback = null;
		this.numbers.removeAllElements();
		this.message = null;
	}

	// true = the party was defeated
	boolean isBusy() {
		return this.allies != null && !alive(this.allies);
	}

	void handleKey(final int keyCode) {
		if (keyCode == Canvas.KEY_NUM0) {
			this.auto = !this.auto;
			return;
		}
		final int step = (keyCode == -1 || keyCode == Canvas.KEY_NUM2 || keyCode == -3 || keyCode == Canvas.KEY_NUM4) ? -1
				: (keyCode == -2 || keyCode == Canvas.KEY_NUM8 || keyCode == -4 || keyCode == Canvas.KEY_NUM6) ? 1 : 0;
		final boolean ok = keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyCode == -6;
		final boolean back = keyCode == -7 || keyCode == -11;
		switch (this.state) {
			case 1: {
				// Adding 4 keeps the modulo non-negative when stepping back from 0.
				this.cursor = (byte)((this.cursor + step + 4) % 4);
				if (ok) {
					this.command(this.cursor);
				}
				break;
			}
			case 10:
			case 12: {
				final byte[] list = this.listIds();
				if (list.length > 0) {
					this.cursor = (byte)((this.cursor + step + list.length) % list.length);
					// This keeps the cursor inside the three visible rows. Example: cursor 5 with
					// top 1 moves the top to 3.
					this.listTop = (byte)Math.max(Math.min(this.listTop, this.cursor), this.cursor - 2);
				}
				if (ok && list.length > 0) {
					this.pick(list[this.cursor]);
				} else if (back) {
					// Going back puts the cursor on the command the list came from (1 skills, 2
					// items).
					this.cursor = this.state == 10 ? (byte)1 : (byte)2;
					this.state = 1;
				}
				break;
			}
			case 5: {
				this.target = (byte)((this.target + step + this.candidates.length) % this.candidates.length);
				// An item refused for a living candidate ignores the confirm key and stays in the
				// target choice.
				if (ok && this.actKind == 2 && this.candidates[this.target].hp > 0 && !this.engine.canUseItemOn(this.indexOf(this.candidates[this.target]), GameEngine.items[this.actId])) {
					break;
				}
				if (ok) {
					if (this.targetMode == 2 || this.targetMode == 5) {
						// Modes 2 and 5 take the chosen unit and the next one, wrapping; a single
						// candidate is taken once rather than twice.
						this.targets = new Unit[] { this.candidates[this.target], this.candidates[(this.target + 1) % this.candidates.length] };
						if (this.candidates.length == 1) {
							this.targets = new Unit[] { this.candidates[0] };
						}
					} else {
						this.targets = new Unit[] { this.candidates[this.target] };
					}
					this.begin();
				} else if (back) {
					this.state = this.backState;
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	// Action code 12 (the item shop over the battle): back to the item list, and to the battle's state.
	void handleAction(final byte action) {
		this.state = action;
		this.cursor = 0;
		this.listTop = 0;
		GameCanvas.setState((byte)19);
	}

	void update() {
		for (int i = 0; i < this.numbers.size(); ++i) {
			final int[] number = (int[]) this.numbers.elementAt(i);
			if (++number[4] > 24) {
				// Removing at i-- keeps the index on the element that shifted into place.
				this.numbers.removeElementAt(i--);
			}
		}
		if (this.messageTicks > 0 && --this.messageTicks == 0) {
			this.message = null;
		}
		// Fallen enemies count up to 16 even while paused; render blinks them until then.
		for (int k = 0; this.enemies != null && k < this.enemies.length; ++k) {
			if (this.enemies[k].hp <= 0 && this.enemies[k].fallTimer < 16) {
				this.enemies[k].fallTimer++;
			}
		}
		if (paused) {
			return;
		}
		switch (this.state) {
			case 1: {
				if (this.auto) {
					this.autoAction();
				}
				break;
			}
			case 2: {
				if (waitTicks > 0) {
					--waitTicks;
				} else {
					this.nextTurn();
				}
				break;
			}
			case 20: {
				this.act();
				break;
			}
			case 30: {
				this.end();
				break;
			}
			default: {
				break;
			}
		}
	}

	void render() {
		if (GameEngine.shakeLeft == 0) {
			GameMap.cameraY = 0;
		}
		SpriteQueue.addImage(0, 0, 0, 20, (byte)0, 0);
		for (int k = 0; k < this.enemies.length; ++k) {
			final Unit enemy = this.enemies[k];
			// Fallen enemies are drawn only on ticks 0 and 1 of every 4 while fallTimer is under
			// 16.
			if (enemy.hp > 0 || enemy.fallTimer < 16 && enemy.fallTimer % 4 < 2) {
				GameEngine.drawShadow(enemy.x, enemy.y, 16, 8, 0, enemy.baseY + 29);
				SpriteQueue.addImage(enemy.iconIndex, enemy.x, enemy.y, 33, (byte)0, enemy.baseY + 30);
			}
			if (enemy.hp > 0) {
				SpriteQueue.addRect((byte)1, enemy.x - 10, enemy.y + 3, 20, 3, true, 20, 4210752, enemy.baseY + 30);
				// Example: 30 of 120 HP draws 5 of the 20 px.
				SpriteQueue.addRect((byte)1, enemy.x - 10, enemy.y + 3, 20 * enemy.hp / enemy.maxHp, 3, true, 20, 14692418, enemy.baseY + 30);
				this.drawStatus(enemy);
			}
		}
		for (int i = 0; i < this.allies.length; ++i) {
			final Unit ally = this.allies[i];
			GameEngine.drawShadow(ally.x, ally.y, 16, 8, 0, ally.baseY + 29);
			if (GameTables.sheetB != null && GameTables.sheetB[ally.slot] != null) {
				SpriteQueue.drawSprites(ally.iconIndex, GameTables.sheetB[ally.slot], GameTables.sheetA[ally.slot], ally.x, ally.y, ally.pose, false, ally.baseY + 30);
			}
			if (ally.hp > 0) {
				this.drawStatus(ally);
			}
		}
		if (this.state == 5) {
			for (int n = 0; n < this.candidates.length; ++n) {
				if (n == this.target || this.targetMode == 3 || this.targetMode == 6
						|| (this.targetMode == 2 || this.targetMode == 5) && n == (this.target + 1) % this.candidates.length) {
					SpriteQueue.addImage(16, this.candidates[n].x - 4, this.top(this.candidates[n]) - 2, 36, (byte)0, 4001);
				}
			}
		}
		for (int i = 0; i < this.numbers.size(); ++i) {
			final int[] number = (int[]) this.numbers.elementAt(i);
			SpriteQueue.addText((byte)4, String.valueOf(number[2]), number[0], number[1] - number[4], 33, number[3], 4000);
		}
		if (this.message != null) {
			SpriteQueue.addRect((byte)1, 0, 4, 176, 20, true, 20, 2106930, 3999);
			SpriteQueue.addText((byte)4, this.message, 88, 14, 33, 16777215, 4000);
		}
		SpriteQueue.addImage(19, 0, 220, 36, (byte)0, 3000);
		for (int i = 0; i < this.allies.length; ++i) {
			final Unit ally = this.allies[i];
			// Fallen members are grey; the acting ally is yellow except between turns (state 2).
			final int color = ally.hp <= 0 ? 8421504 : (this.turn == i && this.state != 2) ? 16776960 : 16777215;
			SpriteQueue.addText((byte)4, ally.name, 66, 166 + i * 13, 20, color, 3001);
			SpriteQueue.addText((byte)4, ally.hp + "/" + ally.maxHp, 104, 166 + i * 13, 20, color, 3001);
			SpriteQueue.addText((byte)4, String.valueOf(ally.mp), 172, 166 + i * 13, 24, color, 3001);
		}
		if (this.state == 1) {
			for (int c = 0; c < 4; ++c) {
				SpriteQueue.addText((byte)4, COMMANDS[c], 12 + c % 2 * 26, 168 + c / 2 * 22, 20, c == this.cursor ? 16776960 : 16777215, 3001);
			}
			SpriteQueue.addImage(15, 3 + this.cursor % 2 * 26, 180 + this.cursor / 2 * 22, 36, (byte)0, 3001);
		}
		if (this.auto) {
			SpriteQueue.addText((byte)4, "\u81ea\u52a8", 8, 212, 36, 16776960, 3001);
		}
		if (this.state == 10 || this.state == 12) {
			SpriteQueue.addRect((byte)1, 0, 92, 176, 128, true, 20, 1315890, 3500);
			this.drawList(6, 96, 164, 21, 3501);
			this.draw(6, 164, 3501);
		}
		EffectTable.updateEffects();
		GameEngine.tickShake();
	}

	void start(final byte mode) {
		for (int i = 0; i < this.gauges.length; ++i) {
			// The side given by playerTurn (true = allies) starts with full gauges, so it acts
			// first.
			this.gauges[i] = (i < this.allies.length) == playerTurn ? 1000 : 0;
		}
		this.state = 2;
		waitTicks = 0;
	}

	// The script ends the battle (op 81 after op 22), with the outcome it has set.
	void finish() {
		this.state = 0;
		this.active = false;
	}

	// A scripted action: the fighter (allies 0.., enemies after them) uses the skill (-1 = a plain attack) on
	// the target of the other side as its next turn; the callback runs when it is done.
	void setup(final byte fighter, final byte skill, final byte target) {
		this.request = new byte[] { fighter, skill, target };
	}

	void setCallback(final EventScript script, final short entry) {
		this.callback = script;
		this.callbackEntry = entry;
	}

	// Whether the fighter (allies 0.., enemies after them) has at most percent of its HP left.
	boolean check(final int fighter, final int percent) {
		final Unit unit = this.unit(fighter);
		// Compared by multiplication to avoid integer division: 25 of 100 HP at percent 25 is
		// true.
		return unit.hp * 100 <= unit.maxHp * percent;
	}

	// The description of the selected skill or item, under the list.
	void draw(final int x, final int y, final int layer) {
		final byte[] list = this.listIds();
		if (list.length == 0) {
			return;
		}
		final String text = this.state == 10 ? this.engine.describeSkill(GameEngine.skills[list[this.cursor]], this.actor)
				: this.engine.describeItemEffect(GameEngine.items[((byte[]) GameEngine.itemBag.elementAt(list[this.cursor]))[1]]);
		if (text != null) {
			final String[] lines = GameCanvas.splitText(text, 13);
			for (int n = 0; n < lines.length && n < 4; ++n) {
				SpriteQueue.addText((byte)4, lines[n], x, y + n * 13, 20, 13107198, layer);
			}
		}
	}

	// Three rows of the skill or item list: name and cost (skills) or count (items).
	void drawList(final int x, final int y, final int width, final int rowHeight, final int layer) {
		final byte[] list = this.listIds();
		if (list.length == 0) {
			SpriteQueue.addText((byte)4, "\u65e0", x + width / 2, y + 4, 17, 16777215, layer);
		}
		for (int r = 0; r < 3 && this.listTop + r < list.length; ++r) {
			final int i = this.listTop + r;
			final int rowY = y + r * rowHeight;
			SpriteQueue.addRect((byte)1, x, rowY, width, rowHeight - 2, true, 20, i == this.cursor ? 4999600 : 2372684, layer);
			String name;
			String value;
			boolean usable = true;
			if (this.state == 10) {
				final SpriteInfo2 skill = GameEngine.skills[list[i]];
				name = skill.name;
				value = skill.mpCost != 0 ? reducedCost(skill.mpCost, this.actor.rank) + "\u5185" : skill.energyCost != 0 ? reducedCost(skill.energyCost, this.actor.rank) + "\u6c14" : "";
				usable = this.engine.canCastSkill(this.actor, skill, true);
			} else {
				final byte[] entry = (byte[]) GameEngine.itemBag.elementAt(list[i]);
				name = GameEngine.items[entry[1]].name;
				value = "x" + entry[0];
			}
			SpriteQueue.addText((byte)4, name, x + 6, rowY + 4, 20, usable ? 16777215 : 8421504, layer);
			SpriteQueue.addText((byte)4, value, x + width - 6, rowY + 4, 24, usable ? 16777215 : 8421504, layer);
		}
	}

	private Unit unit(final int i) {
		return i < this.allies.length ? this.allies[i] : this.enemies[i - this.allies.length];
	}

	private byte indexOf(final Unit unit) {
		for (int i = 0; i < this.allies.length; ++i) {
			if (this.allies[i] == unit) {
				return (byte) i;
			}
		}
		return -1;
	}

	private boolean isAlly(final Unit unit) {
		return this.indexOf(unit) != -1;
	}

	private static boolean alive(final Unit[] units) {
		for (int i = 0; i < units.length; ++i) {
			if (units[i].hp > 0) {
				return true;
			}
		}
		return false;
	}

	// The living (or, with dead, the fallen) fighters of a side.
	private static Unit[] side(final Unit[] units, final boolean dead) {
		final Vector list = new Vector();
		for (int i = 0; i < units.length; ++i) {
			if (units[i].hp > 0 != dead) {
				list.addElement(units[i]);
			}
		}
		final Unit[] result = new Unit[list.size()];
		list.copyInto(result);
		return result;
	}

	// speed 速, changed by status 8 and bonus 19 (action speed)
	private static int speedOf(final Unit unit) {
		// Never below 1, so the gauges always grow and the loop in nextTurn ends. Example: 速 40
		// with status 8 at -50 and no bonus gives 20.
		return Math.max(1, unit.statD * (100 + unit.effects[8][1] + unit.bonuses[19]) / 100);
	}

	// Fills the gauges until a fighter's is full; that fighter acts (ties: allies first, in order).
	private void nextTurn() {
		// The battle ends when either side is wiped out; an outcome of 1 is kept once set, and it
		// becomes 1 whenever allies still live.
		if (!alive(this.enemies) || !alive(this.allies)) {
			this.state = 30;
			stepCounter = 0;
			waitTicks = 0;
			if (outcome != 1 && alive(this.allies)) {
				outcome = 1;
			} else if (outcome != 1) {
				this.say("\u5168\u519b\u8986\u6ca1");
			}
			return;
		}
		int best = -1;
		// Each pass first takes the fullest living gauge at 1000 or more; the strict > keeps the
		// lower index on ties, so allies go before enemies. Only when no gauge is full does every
		// living fighter gain its speed and the loop repeat.
		while (best == -1) {
			for (int i = 0; i < this.gauges.length; ++i) {
				if (this.unit(i).hp > 0 && this.gauges[i] >= 1000 && (best == -1 || this.gauges[i] > this.gauges[best])) {
					best = i;
				}
			}
			for (int i = 0; best == -1 && i < this.gauges.length; ++i) {
				if (this.unit(i).hp > 0) {
					this.gauges[i] += speedOf(this.unit(i));
				}
			}
		}
		// Only 1000 is taken off, so any surplus carries into the next round.
		this.gauges[best] -= 1000;
		// A pending scripted request overrides who acts if its fighter lives, but the gauge paid
		// above stays the one that filled.
		if (this.request != null && this.unit(this.request[0]).hp > 0) {
			best = this.request[0];
		}
		this.setTurn((byte)best);
		this.actor = this.unit(best);
		// The stun is read before tickStatus, which counts turns down and clears a status at zero,
		// so a stun in its last turn still skips this turn.
		final boolean stunned = this.actor.effects[4][0] > 0;
		this.tickStatus(this.actor);
		// Poison can kill at the start of the turn; then nothing is done and the next turn follows
		// after 20 ticks.
		if (this.actor.hp <= 0) {
			waitTicks = 20;
			return;
		}
		if (stunned) {
			this.say(this.actor.name + "\u660f\u8ff7\u4e2d");
			waitTicks = 20;
			return;
		}
		if (this.request != null && best == this.request[0]) {
			final Unit[] other = this.isAlly(this.actor) ? this.enemies : this.allies;
			this.actKind = this.request[1] == -1 ? (byte)0 : (byte)1;
			this.actId = this.request[1];
			// The scripted target index wraps over the other side's size.
			this.targets = new Unit[] { other[this.request[2] % other.length] };
			this.request = null;
			this.scripted = true;
			this.begin();
		} else if (best < this.allies.length) {
			this.state = 1;
			this.cursor = 0;
		} else {
			this.enemyAction();
		}
	}

	// At the start of a turn: poison, regeneration (status 3, bonuses 11 and 12), then the turns left count down.
	private void tickStatus(final Unit unit) {
		if (unit.effects[2][0] > 0) {
			// Poison is flat points: calcDamage(0, 0, p, 0) is p.
			this.hurt(unit, calcDamage(0, 0, unit.effects[2][1], 0));
		}
		if (unit.effects[3][0] > 0 && unit.hp > 0) {
			// Regeneration is a percentage of max HP: 10 of 300 heals 30.
			this.heal(unit, calcDamage(unit.effects[3][1], unit.maxHp, 0, 0));
		}
		if (unit.bonuses[11] > 0 && unit.hp > 0) {
			this.heal(unit, calcDamage(unit.bonuses[11], unit.maxHp, 0, 0));
		}
		if (unit.bonuses[12] > 0) {
			unit.mp = (short)Math.min(unit.maxMp, unit.mp + calcDamage(unit.bonuses[12], unit.maxMp, 0, 0));
		}
		for (int k = 0; k < unit.effects.length; ++k) {
			// effects[k][0] is the turns left. At zero the row is replaced, so its value
			// (effects[k][1]) stops counting in the speed and damage formulas.
			if (unit.effects[k][0] > 0 && --unit.effects[k][0] == 0) {
				unit.effects[k] = new short[2];
			}
		}
	}

	// Auto battle: a plain attack on the weakest living enemy.
	private void autoAction() {
		// There is always a living enemy here, because state 1 is only entered by nextTurn after
		// it found one.
		final Unit[] foes = side(this.enemies, false);
		Unit weakest = foes[0];
		for (int i = 1; i < foes.length; ++i) {
			if (foes[i].hp < weakest.hp) {
				weakest = foes[i];
			}
		}
		this.actKind = 0;
		this.targets = new Unit[] { weakest };
		this.begin();
	}

	// An enemy: one of its skills (chance in fighter.dat) or a plain attack, on a random target.
	private void enemyAction() {
		final short[] row = GameTables.fighterStats[this.fighterIds[this.turn - this.allies.length]];
		final byte[] skills = this.actor.learnedSkills;
		this.actKind = 0;
		Unit[] pool = side(this.allies, false);
		if (skills != null && SpriteQueue.rollChance(row[1])) {
			this.actKind = 1;
			this.actId = skills[GameEngine.randomInt(skills.length - 1)];
			final byte mode = GameEngine.skills[this.actId].target;
			// For an enemy, modes 4 to 6 aim at the allies (its foes) and the others at its own
			// side; mode 7 takes the fallen ones.
			pool = side(mode >= 4 && mode <= 6 ? this.allies : this.enemies, mode == 7);
			// When no target fits the skill, the enemy falls back to a plain attack on a living
			// ally.
			if (pool.length == 0) {
				this.actKind = 0;
				pool = side(this.allies, false);
			} else if (mode == 3 || mode == 6) {
				this.targets = pool;
				this.begin();
				return;
			}
		}
		this.targets = new Unit[] { pool[GameEngine.randomInt(pool.length - 1)] };
		this.begin();
	}

	private void command(final int c) {
		switch (c) {
			case 0: {
				this.actKind = 0;
				// A plain attack chooses among living enemies with mode 4; going back returns to
				// the command menu.
				this.choose(side(this.enemies, false), 4, (byte)1);
				break;
			}
			case 1:
			case 2: {
				this.state = c == 1 ? (byte)10 : (byte)12;
				this.cursor = 0;
				this.listTop = 0;
				break;
			}
			case 3: {
				this.actKind = 3;
				// An escape has no targets.
				this.targets = new Unit[0];
				this.begin();
				break;
			}
			default: {
				break;
			}
		}
	}

	// The skill ids of the acting ally, or the item bag entries usable in battle (item.dat flags 2 or 3).
	private byte[] listIds() {
		if (this.state == 10) {
			return this.actor.learnedSkills == null ? new byte[0] : this.actor.learnedSkills;
		}
		// Bag indices are collected as chars and read back as bytes.
		final StringBuffer ids = new StringBuffer();
		for (int i = 0; i < GameEngine.itemBag.size(); ++i) {
			if ((GameEngine.items[((byte[]) GameEngine.itemBag.elementAt(i))[1]].flags & 2) != 0) {
				ids.append((char) i);
			}
		}
		final byte[] list = new byte[ids.length()];
		for (int i = 0; i < list.length; ++i) {
			list[i] = (byte) ids.charAt(i);
		}
		// If the bag shrank under the cursor, the list restarts at the top.
		if (this.cursor >= list.length) {
			this.cursor = 0;
			this.listTop = 0;
		}
		return list;
	}

	private void pick(final byte id) {
		if (this.state == 10) {
			final SpriteInfo2 skill = GameEngine.skills[id];
			if (!this.engine.canCastSkill(this.actor, skill, true)) {
				GameCanvas.showText(new String[] { "\u65e0\u6cd5\u4f7f\u7528" });
				return;
			}
			this.actKind = 1;
			this.actId = id;
			// A type-6 modifier can replace the skill's target mode.
			final int mode = mod(this.actor, id, 1, 6, skill.target);
			// For an ally, modes 4 to 6 aim at the enemies and the others at the party; mode 7
			// takes fallen allies.
			this.choose(side(mode >= 4 && mode <= 6 ? this.enemies : this.allies, mode == 7), mode, (byte)10);
			return;
		}
		final byte[] entry = (byte[]) GameEngine.itemBag.elementAt(id);
		final SpriteInfo item = GameEngine.items[entry[1]];
		this.actKind = 2;
		this.actId = entry[1];
		// A whole-party item begins only if useItemOnParty accepts it.
		if (item.target == 3) {
			if (this.engine.useItemOnParty(item)) {
				this.targets = side(this.allies, false);
				this.begin();
			}
			return;
		}
		// Revive items (kind 4) choose among fallen allies, others among living ones.
		this.choose(side(this.allies, item.kind == 4), 1, (byte)12);
	}

	// Target choice among the candidates (mode as skill.dat targets: 3 and 6 take them all at once).
	private void choose(final Unit[] pool, final int mode, final byte back) {
		if (pool.length == 0) {
			GameCanvas.showText(new String[] { "\u6ca1\u6709\u76ee\u6807" });
			return;
		}
		if (mode == 3 || mode == 6) {
			this.targets = pool;
			this.begin();
			return;
		}
		this.candidates = pool;
		this.target = 0;
		this.targetMode = (byte) mode;
		this.backState = back;
		this.state = 5;
	}

	// Carrying out an action (act): step 0 prepare, 1 animation, 2 results, 3 back in place.
	private void begin() {
		this.state = 20;
		stepCounter = 0;
		waitTicks = 0;
	}

	private void act() {
		// An escape has no targets, so the actor stands in for the first target.
		final Unit first = this.targets.length > 0 ? this.targets[0] : this.actor;
		switch (stepCounter) {
			case 0: {
				if (waitTicks == 0) {
					this.prepare();
					// A successful escape ends the battle here (state 30). A failed one sets
					// stepCounter to 3, so the next tick goes straight to the back-in-place step,
					// skipping animation and results.
					if (this.state != 20) {
						return;
					}
				}
				if (this.actKind == 0) {
					final int goalX = first.baseX + (this.isAlly(this.actor) ? 24 : -24);
					// The remaining distance is divided by 6, 5, 4, 3, 2 and 1 over the six ticks,
					// so the attacker lands exactly 24 px beside the first target on the last
					// tick.
					this.actor.x += (goalX - this.actor.x) / Math.max(1, 6 - waitTicks);
				}
				if (++waitTicks >= 6) {
					waitTicks = 0;
					GameEngine.nextStep();
				}
				break;
			}
			case 1: {
				// A skill with an animation plays its effect in place of the hit marks; this
				// branch never advances stepCounter itself.
				if (this.actKind == 1 && GameEngine.skills[this.actId].animation != 0) {
					final byte animation = GameEngine.skills[this.actId].animation;
					switch (animation) {
						case 3:
						case 5:
						case 9:
						case 12:
						case 13:
						case 17:
						case 18:
						case 24:
						case 25: {
							// The scene effect is told the side: 1 when the first target is an
							// ally.
							this.engine.playSceneEffect(animation, this.isAlly(first) ? 1 : 0);
							break;
						}
						default: {
							this.engine.playEffect(animation, this.targets);
							break;
						}
					}
					break;
				}
				if (waitTicks == 0) {
					for (int i = 0; i < this.targets.length; ++i) {
						EffectTable.addEffect(this.targets[i].x, this.targets[i].y - 14, this.actKind == 0 ? 10 : 11, 0, this.targets[i].baseY + 31);
					}
				}
				if (++waitTicks >= 12) {
					waitTicks = 0;
					GameEngine.nextStep();
				}
				break;
			}
			case 2: {
				if (waitTicks == 0) {
					// Results are applied once, then 20 ticks let the numbers show.
					this.apply();
				}
				if (++waitTicks >= 20) {
					waitTicks = 0;
					GameEngine.nextStep();
				}
				break;
			}
			default: {
				this.actor.x = this.actor.baseX;
				this.actor.setPose(this.actor.hp > 0 ? (byte)0 : (byte)3);
				for (int i = 0; i < this.targets.length; ++i) {
					this.targets[i].setPose(this.targets[i].hp > 0 ? (byte)0 : (byte)3);
				}
				// A scripted action clears active and runs its callback only once it is back in
				// place.
				if (this.scripted) {
					this.scripted = false;
					this.active = false;
					if (this.callback != null) {
						this.callback.runEntry(this.callbackEntry);
						this.callback = null;
					}
				}
				// With turn at -1, no ally name is highlighted.
				this.setTurn((byte)-1);
				this.state = 2;
				stepCounter = 0;
				waitTicks = 0;
				break;
			}
		}
	}

	// Costs and the announcement; escape is decided here.
	private void prepare() {
		this.actor.setPose((byte)1);
		if (this.actKind == 1) {
			this.say(GameEngine.skills[this.actId].name);
			if (this.isAlly(this.actor)) {
				// Only allies pay skill costs.
				this.engine.payCost(this.actor, GameEngine.skills[this.actId]);
			}
		} else if (this.actKind == 2) {
			this.say(GameEngine.items[this.actId].name);
			// The item is taken from the bag at the announcement, before it takes effect.
			GameEngine.removeItem(1, (byte) this.actId, (byte)1);
		} else if (this.actKind == 3) {
			// The chance to escape is 50 plus bonus 9, as a percentage.
			if (SpriteQueue.rollChance(50 + this.actor.bonuses[9])) {
				escaped = true;
				this.say("\u9003\u8dd1\u6210\u529f");
				this.state = 30;
				waitTicks = 0;
			} else {
				this.say("\u9003\u8dd1\u5931\u8d25");
				stepCounter = 3;
			}
		}
	}

	private void apply() {
		if (this.actKind == 0) {
			final Unit foe = this.targets[0];
			this.strike(this.actor, foe, 2, 100, 0);
			// Bonus 3 of the attacker gives a second strike; bonus 4 of a surviving target gives a
			// counter-strike.
			if (foe.hp > 0 && SpriteQueue.rollChance(this.actor.bonuses[3])) {
				this.strike(this.actor, foe, 2, 100, 0);
			}
			if (foe.hp > 0 && SpriteQueue.rollChance(foe.bonuses[4])) {
				this.strike(foe, this.actor, 2, 100, 0);
			}
			// A plain attack yields 10 energy plus bonus 17, capped at the maximum.
			this.actor.energy = (short)Math.min(this.actor.maxEnergy, this.actor.energy + 10 + this.actor.bonuses[17]);
		} else if (this.actKind == 1) {
			this.useSkill(this.actor, this.actId, this.targets);
		} else if (this.actKind == 2) {
			final SpriteInfo item = GameEngine.items[this.actId];
			for (int i = 0; i < this.targets.length; ++i) {
				final Unit unit = this.targets[i];
				switch (item.kind) {
					case 0: {
						// Example: width 20 of 500 HP plus height 50, with growth 10, gives (100 +
						// 50) * 110 / 100 = 165.
						this.heal(unit, calcDamage(item.width, unit.maxHp, item.height, unit.growth));
						break;
					}
					case 1: {
						unit.mp = (short)Math.min(unit.maxMp, unit.mp + calcDamage(item.width, unit.maxMp, item.height, unit.growth));
						break;
					}
					case 2: {
						this.heal(unit, calcDamage(0, unit.maxHp, item.width, unit.growth));
						unit.mp = (short)Math.min(unit.maxMp, unit.mp + calcDamage(0, unit.maxMp, item.height, unit.growth));
						break;
					}
					case 3: {
						GameEngine.applyStatusUpdate((byte)9, unit);
						break;
					}
					case 4: {
						// Revival only works on fallen units.
						if (unit.hp <= 0) {
							this.heal(unit, calcDamage(item.width, unit.maxHp, 0, unit.growth));
							GameEngine.applyStatusUpdate((byte)1, unit);
						}
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	// A talent modifier of the skill (Unit.skillMods): kind 0 sets the value of its type, kind 1 adds to it
	// (types 1 damage %, 2 status chance, 3 points) or replaces it (4 turns, 6 target, 7 status id).
	private static int mod(final Unit unit, final int skill, final int kind, final int type, int value) {
		for (int i = 0; unit.skillMods != null && i < unit.skillMods.length; ++i) {
			final short[] mods = unit.skillMods[i];
			if (mods != null && mods[0] == kind && mods[1] == skill) {
				for (int k = 2; k + 1 < mods.length; k += 2) {
					if (mods[k] == type) {
						// Kind 0, or any type from 4 up, replaces the value; otherwise the
						// modifier adds to it. Mods hold pairs {type, value} from index 2.
						value = (kind == 0 || type >= 4) ? mods[k + 1] : value + mods[k + 1];
					}
				}
			}
		}
		return value;
	}

	private void useSkill(final Unit user, final int id, final Unit[] units) {
		final SpriteInfo2 skill = GameEngine.skills[id];
		// Kind 0 sets the base and kind 1 adds to it. Example: a base of 100, set to 120 and then
		// raised by 15, gives 135.
		final int power = mod(user, id, 1, 1, mod(user, id, 0, 1, 100));
		final int points = mod(user, id, 1, 3, mod(user, id, 0, 2, skill.points));
		for (int i = 0; i < units.length; ++i) {
			final Unit unit = units[i];
			if (skill.kind == 2 || skill.kind == 3) {
				if (unit.hp > 0) {
					this.strike(user, unit, skill.kind, power, points);
				}
			} else if (skill.kind == 4) {
				if (skill.special == 1 && unit.hp <= 0) {
					this.heal(unit, calcDamage(skill.revivePercent, unit.maxHp, 0, 0));
				} else if (skill.special == 0 && skill.frames == null && unit.hp > 0) {
					this.heal(unit, calcDamage(0, unit.maxHp, points, 0));
				}
				GameEngine.applyStatusUpdate(skill.special, unit);
			}
			if (skill.frames != null && unit.hp > 0) {
				final int status = mod(user, id, 1, 7, skill.frames[0]);
				// Status 2 is resisted by bonus 13 and status 4 by bonus 14; any other status is
				// never resisted.
				final boolean resisted = SpriteQueue.rollChance(status == 2 ? unit.bonuses[13] : status == 4 ? unit.bonuses[14] : 0);
				if (!resisted && SpriteQueue.rollChance(mod(user, id, 1, 2, skill.frames[1]))) {
					// Frames hold {status id, chance, value, turns}; effects[status] becomes
					// {turns left, value}.
					unit.effects[status][0] = (short) mod(user, id, 1, 4, skill.frames[3]);
					unit.effects[status][1] = (short) mod(user, id, 0, 5, skill.frames[2]);
				}
			}
		}
	}

	// The damage rules: attack = power % of 武 (外功, type 2) or 灵 (内功, type 3) plus the skill's points, raised
	// by bonus 8 and status 5 (calcDamage); minus half the target's 防 (changed by status 6) or 灵; lowered by
	// the target's damage reduction (bonus 6 外功, 7 内功); doubled on a critical hit (bonus 18); at least 1.
	// Lifesteal (bonus 5) gives the attacker that percentage of the damage.
	private int strike(final Unit attacker, final Unit defender, final int type, final int power, final int points) {
		// Example: power 100 of 武 80 plus 20 points with no bonus gives 100; with 防 40 that is
		// minus 20, giving 80; a 25% reduction leaves 60, and a critical hit makes it 120. All
		// division is integer.
		int damage = calcDamage(power, type == 3 ? attacker.statC : attacker.statA, points, attacker.bonuses[8] + attacker.effects[5][1]);
		damage -= (type == 3 ? defender.statC : defender.statB * (100 + defender.effects[6][1]) / 100) / 2;
		damage = damage * (100 - defender.bonuses[type == 3 ? 7 : 6]) / 100;
		if (SpriteQueue.rollChance(attacker.bonuses[18])) {
			damage <<= 1;
		}
		// At least 1, even when the defence outweighs the attack.
		damage = Math.max(1, damage);
		this.hurt(defender, damage);
		if (attacker.bonuses[5] > 0 && attacker.hp > 0) {
			// Lifesteal is a percentage of the final damage: 60 damage with bonus 5 at 10 heals 6.
			this.heal(attacker, damage * attacker.bonuses[5] / 100);
		}
		return damage;
	}

	private void hurt(final Unit unit, final int damage) {
		unit.hp = Math.max(0, unit.hp - damage);
		unit.setPose(unit.hp > 0 ? (byte)2 : (byte)3);
		if (unit.hp == 0) {
			// A fallen unit loses all its statuses.
			unit.effects = new short[10][2];
		}
		this.number(unit, damage, 16733525);
	}

	private void heal(final Unit unit, final int amount) {
		unit.hp = Math.min(unit.maxHp, unit.hp + amount);
		this.number(unit, amount, 5635925);
	}

	private void number(final Unit unit, final int value, final int color) {
		this.numbers.addElement(new int[] { unit.x, this.top(unit), value, color, 0 });
	}

	private void say(final String text) {
		this.message = text;
		this.messageTicks = 30;
	}

	// the y of the top of a fighter's picture
	private int top(final Unit unit) {
		if (this.isAlly(unit)) {
			// The picture height is read as an unsigned byte, with 32 when there is no sheet.
			return unit.y - (GameTables.sheetC[unit.slot] == null ? 32 : SpriteQueue.toUnsigned(GameTables.sheetC[unit.slot][0][3]));
		}
		return unit.y - SpriteQueue.getImage(unit.iconIndex).getHeight();
	}

	// status icons over a fighter: buff2 poison, buff4 stun, buff5 attack, buff6 defence, buff8_0/1 speed -/+
	private void drawStatus(final Unit unit) {
		final byte[] ids = { 2, 4, 5, 6, 8 };
		final short[] images = { 26, 27, 28, 29, 30 };
		int n = 0;
		for (int k = 0; k < ids.length; ++k) {
			if (unit.effects[ids[k]][0] > 0) {
				// Icons sit 9 px apart; the speed icon uses the next image when its value is
				// positive.
				SpriteQueue.addImage(images[k] + (ids[k] == 8 && unit.effects[8][1] > 0 ? 1 : 0), unit.x - 12 + n * 9, this.top(unit) - 10, 20, (byte)0, unit.baseY + 30);
				++n;
			}
		}
	}

	// The end: rewards, then the transition (state 14).
	private void end() {
		// The end waits until popups and pending messages are gone.
		if (GameCanvas.popupShown || GameCanvas.pendingMessageFlag) {
			return;
		}
		// Rewards come on separate ticks: money, then the experience text, then 20 ticks before
		// the transition.
		if (outcome == 1 && stepCounter == 0) {
			int money = 0;
			for (int k = 0; k < this.enemies.length; ++k) {
				money += GameTables.fighterStats[this.fighterIds[k]][10];
			}
			if (money > 0) {
				GameEngine.addMoney(money);
			}
			stepCounter = 1;
			return;
		}
		if (outcome == 1 && stepCounter == 1) {
			this.gainExperience();
			stepCounter = 2;
			return;
		}
		if (++waitTicks >= 20) {
			// a defeat that may not be lost, billing on: the revive offer (24); a paid revive resumes the turns
			this.state = this.isBusy() && !battleLocked && PlayerData.smsData[0] == 0 ? (byte)2 : (byte)0;
			GameCanvas.setState(this.state == 2 ? (byte)24 : (byte)14);
		}
	}

	// Experience (levelReward of each enemy's level, fighter.dat %) to every living ally, raised by bonus 16;
	// level-ups as GameEngine.reviveAndLevelUp: the growth row, full HP and MP, a skill point every even level.
	private void gainExperience() {
		int exp = 0;
		for (int k = 0; k < this.enemies.length; ++k) {
			exp += this.engine.levelReward(this.enemies[k].level) * GameTables.fighterStats[this.fighterIds[k]][9] / 100;
		}
		String[] lines = new String[] { "\u83b7\u5f97\u7ecf\u9a8c" + exp };
		int gained = 0;
		for (int i = 0; i < this.allies.length; ++i) {
			final Unit ally = this.allies[i];
			if (ally.hp <= 0) {
				continue;
			}
			// Bonus 16 raises an ally's share: 200 experience with bonus 10 gives 220.
			ally.exp += exp * (100 + ally.bonuses[16]) / 100;
			// The level is capped at 70; several level-ups can happen in one go, and the surplus
			// experience carries over.
			while (ally.exp >= ally.maxExp && ally.level < 70) {
				ally.exp -= ally.maxExp;
				if (ally.levelUp()) {
					++gained;
				}
				lines = GameEngine.appendString(lines, ally.name + "\u5347\u5230" + ally.level + "\u7ea7");
			}
		}
		GameCanvas.showText(lines);
		if (gained > 0) {
			// Skill points are given for the level-ups where levelUp returned true.
			GameEngine.addSkillPoints(gained, (byte)19);
		}
	}
}
