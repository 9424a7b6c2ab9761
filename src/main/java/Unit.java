// A party member (GameEngine.party) and a fighter in battle (BattleScene.allies / enemies):
// role, level, equipment, learned skills and talents, current and derived values, status effects
// and the battle position.
public final class Unit {
	private GameEngine engine;
	byte index;
	byte slot;
	short iconIndex;
	String name;
	byte level;
	byte shield;
	byte[] learnedSkills;
	// learned talents: {talentId, rank}, null = none
	byte[][] talents;
	// the 4 equipment slots: {equipId or -1, enchantItemId or -1}
	byte[][] equipment;
	int hp;
	int maxHp;
	short mp;
	short maxMp;
	short energy;
	short maxEnergy;
	int exp;
	int maxExp;
	// 武 防 灵 速 运
	short statA;
	short statB;
	short statC;
	short statD;
	short statE;
	// skill cost reduction in percent (bonus type 15)
	byte rank;
	// healing item bonus in percent (bonus type 10)
	short growth;
	// bonus totals by GameEngine.describeBonus type 0..19: equipment, enchantments and talents
	short[] bonuses;
	// the part of bonuses that comes from the passive talents, kept while the talents are unloaded
	private short[] talentBonuses;
	// per learned talent (same order as itemCodes) the values of its current rank for the battle:
	// {kind, skillId, type, value, type, value, ...} for kinds 0 and 1, null for kind 2
	short[][] skillMods;
	// status effects by id: {turns left, signed value}
	short[][] effects;
	byte pose;
	int x;
	int y;
	int baseX;
	int baseY;
	int fallTimer;

	public Unit(final GameEngine engine) {
		this.engine = engine;
		// Ten status effects, indexed by effect id, each {turns left, signed value}; a new unit
		// has all of them at zero.
		this.effects = new short[10][2];
		// Starts with no talent part, so recalc before GameEngine.talents is loaded adds no talent
		// bonuses.
		this.talentBonuses = new short[20];
	}

	// Recomputes every derived value; reads the passive talents, so GameEngine.talents must be loaded
	// (without them the talent bonuses are left out).
	void resetStats() {
		// Cleared first, so talents that were read earlier are dropped when GameEngine.talents is
		// not loaded.
		this.talentBonuses = new short[20];
		this.recalc();
	}

	// Recomputes the derived values after a change of base values, level, equipment, enchantments or talents.
	// The talent bonuses are read again only while GameEngine.talents is loaded.
	void recalc() {
		if (GameEngine.talents != null) {
			this.talentBonuses = new short[20];
			for (int i = 0; this.talents != null && i < this.talents.length; ++i) {
				EventData talent = GameEngine.talents[this.talents[i][0]];
				if (talent.kind == 2) {
					String[] args = EventScript.split(talent.values, ",");
					// A talent's values are split evenly over its ranks, and ranks count from 1.
					// With 8 values and maxRank 2, a rank has 4 values, and rank 2 reads
					// args[4..7].
					int perLevel = args.length / talent.maxRank;
					int start = perLevel * (this.talents[i][1] - 1);
					// A rank's values come in {type, value} pairs; a type outside 0..19 is
					// skipped.
					for (int k = start; k < start + perLevel; k += 2) {
						int type = EventScript.toInt(args[k]);
						if (type >= 0 && type < 20) {
							this.talentBonuses[type] += EventScript.toInt(args[k + 1]);
						}
					}
				}
			}
		}
		// Rebuilt from the talent part each time, so equipment and enchantment bonuses are never
		// added twice.
		this.bonuses = new short[20];
		for (int i = 0; i < 20; ++i) {
			this.bonuses[i] = this.talentBonuses[i];
		}
		short[] base = GameTables.baseStats[this.index];
		this.statA = base[2];
		this.statB = base[3];
		this.statC = base[4];
		this.statD = base[5];
		this.statE = base[6];
		for (int s = 0; s < this.equipment.length; ++s) {
			if (this.equipment[s][0] != -1) {
				SpriteData equip = GameEngine.equipments[this.equipment[s][0]];
				this.statA += equip.attack;
				this.statB += equip.defense;
				this.statC += equip.spirit;
				this.statD += equip.speed;
				this.statE += equip.luck;
				if (equip.bonusType >= 0 && equip.bonusType < 20) {
					this.bonuses[equip.bonusType] += equip.bonusValue;
				}
			}
			if (this.equipment[s][1] != -1) {
				SpriteInfo enchant = GameEngine.items[this.equipment[s][1]];
				if (enchant.width >= 0 && enchant.width < 20) {
					this.bonuses[enchant.width] += enchant.height;
				}
			}
		}
		// Percent bonus with integer division. For example, base 200 with bonus 15 gives 200 * 115
		// / 100 = 230.
		this.maxHp = base[0] * (100 + this.bonuses[0]) / 100;
		this.maxMp = (short) (base[1] * (100 + this.bonuses[1]) / 100);
		// The energy maximum is always 100 plus bonus type 2, whatever the role's base row is.
		this.maxEnergy = (short) (100 + this.bonuses[2]);
		this.growth = this.bonuses[10];
		this.rank = (byte) this.bonuses[15];
		this.maxExp = this.engine.levelExp(this.level);
		// a lowered maximum (gear taken off) lowers the current value, as GameCanvas.applyEffect does
		this.hp = Math.min(this.hp, this.maxHp);
		this.mp = (short) Math.min(this.mp, this.maxMp);
		this.energy = (short) Math.min(this.energy, this.maxEnergy);
	}

	// Keeps, for the battle, the values of the current rank of every learned skill talent (kind 0 grants
	// a skill, kind 1 modifies the skill of its prerequisite talent); GameEngine.talents must be loaded.
	void loadSkillMods() {
		this.skillMods = new short[this.talents.length][];
		for (int i = 0; i < this.talents.length; ++i) {
			EventData talent = GameEngine.talents[this.talents[i][0]];
			if (talent.kind == 2) {
				continue;
			}
			String[] args = EventScript.split(talent.values, ",");
			int perLevel = args.length / talent.maxRank;
			int start = perLevel * (this.talents[i][1] - 1);
			int skillId;
			int first;
			if (talent.kind == 0) {
				// Kind 0 always takes its skill id from the first value of rank 1, and each rank's
				// values start one entry later.
				skillId = EventScript.toInt(args[0]);
				first = start + 1;
			} else {
				// Kind 1 modifies the skill whose id is the first value of its prerequisite
				// talent, so that talent must be kind 0.
				skillId = EventScript.toInt(EventScript.split(GameEngine.talents[talent.prerequisite].values, ",")[0]);
				first = start;
			}
			// Two header slots, then the rank's values from first onward; Math.max keeps the
			// length at 2 or more.
			short[] mods = new short[2 + Math.max(0, start + perLevel - first)];
			mods[0] = talent.kind;
			mods[1] = (short) skillId;
			for (int k = first; k < start + perLevel; ++k) {
				mods[2 + k - first] = (short) EventScript.toInt(args[k]);
			}
			this.skillMods[i] = mods;
		}
	}

	// Sets the battle pose; 0 = standing.
	void setPose(final byte pose) {
		this.pose = pose;
	}

	// One level more (the battle's experience, the mall's three levels): the role's growth row, full HP and MP,
	// as GameEngine.reviveAndLevelUp does it; true when the new level earns a skill point (every even level).
	boolean levelUp() {
		this.level++;
		// applyGrowth changes the role's row in GameTables.baseStats in place, and recalc reads
		// that row, so every level adds to the table itself.
		this.applyGrowth(GameTables.baseStats[this.index], GameTables.growthStats[this.index]);
		this.hp = this.maxHp;
		this.mp = this.maxMp;
		// A skill point on levels 2, 4, 6 and so on.
		return this.level % 2 == 0;
	}

	// Level-up: adds the role's growth row to its base row, then recomputes the derived values.
	void applyGrowth(final short[] base, final byte[] growth) {
		for (int k = 0; k < growth.length; ++k) {
			// The growth row is added onto the passed base row; the row's length sets how many
			// entries grow.
			base[k] += growth[k];
		}
		this.recalc();
	}
}
