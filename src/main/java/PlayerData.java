// The SMS mall (商城): purchase state (RMS record 3) and the purchase pages: state 99, the confirmation of an
// entry (its keys here), and state 24, the revive offer after a lost battle (its keys in GameCanvas).
// smsData is indexed by entry id: [0] 0 = billing on (the mall is offered); [4] 踏雪无痕 (and any one-time
// entry): 1 = still to buy, 0 = bought, as EventScript's canJump reads it; [2] revive, [5] three levels,
// [6] money, [50] skill points: the number of paid purchases.
public final class PlayerData {
	static byte[] smsData = new byte[51];
	// the entries by page: id, name, what a purchase gives
	private static final int[] ids = {6, 50, 5, 4, 2};
	private static final String[] names = {"购买金钱", "购买技能点", "购买三级", "踏雪无痕", "复活"};
	private static final String[] gains = {"获得10000钱", "获得10技能点", "全队提升三级", "开通踏雪无痕", "全体复活并提升一级"};
	private GameEngine engine;
	private byte page;

	static {
		smsData[4] = 1;
	}

	public PlayerData(final GameEngine engine) {
		this.engine = engine;
	}

	// Whether the one-time entry id is still to be bought (as isUnlocked; the billing gate of script op 90).
	static boolean hasItem(final int id) {
		return isUnlocked(id);
	}

	// Whether the one-time entry id can still be bought (false: "已开通").
	static boolean isUnlocked(final int id) {
		return smsData[id] != 0;
	}

	// The page of entry id; -1 for an id the mall does not sell.
	static byte getEntry(final int id) {
		for (byte i = 0; i < ids.length; ++i) {
			if (ids[i] == id) {
				return i;
			}
		}
		return -1;
	}

	// Opens the confirmation of the page (GameCanvas.switchScene has kept the state to return to).
	void applyEntry(final byte entry) {
		if (entry < 0) {
			return;
		}
		this.page = entry;
		GameCanvas.setState((byte) 99);
	}

	void draw(final int x, final int y) {
		SpriteQueue.addRect((byte) 1, x, y, 176, 220, true, 20, 2636612, 0);
		String[] lines;
		if (GameCanvas.menuMode == 24) {
			lines = new String[] {"战斗失败", "发送短信购买复活", gains[4], "放弃则游戏结束"};
		} else {
			lines = new String[] {names[this.page], "发送短信购买", gains[this.page], "确认后发送一条付费短信"};
		}
		SpriteQueue.addText((byte) 4, lines[0], x + 88, y + 30, 33, 16637824, 1);
		for (int i = 1; i < lines.length; ++i) {
			SpriteQueue.addText((byte) 4, lines[i], x + 88, y + 60 + i * 25, 33, 16777215, 1);
		}
		SpriteQueue.addText((byte) 4, GameCanvas.menuMode == 24 ? "复活" : "确定", x + 2, y + 220 - 2, 36, 16775337, 500);
		SpriteQueue.addText((byte) 4, GameCanvas.menuMode == 24 ? "放弃" : "返回", x + 176 - 2, y + 220 - 2, 40, 16775337, 500);
	}

	// State 99: OK buys the entry through the billing service, the right soft key goes back.
	void handleKey(final int keyCode) {
		switch (keyCode) {
		case -6:
		case -5:
		case 53:
			int id = ids[this.page];
			if (!SmsBilling.pay(id)) {
				GameCanvas.setState(GameCanvas.materialType);
				GameCanvas.showText(new String[] {"购买失败"});
				return;
			}
			GameCanvas.setState(id == 2 ? 19 : GameCanvas.materialType);
			switch (id) {
			case 6:
				GameEngine.addMoney(10000);
				break;
			case 50:
				GameEngine.addSkillPoints(10, GameCanvas.materialType);
				break;
			case 5:
				levelUp();
				break;
			case 2:
				this.engine.reviveAndLevelUp();
				break;
			default:
				GameCanvas.showText(new String[] {names[this.page] + "已开通"});
				break;
			}
			smsData[id] = (byte) (id == 4 ? 0 : smsData[id] + 1);
			GameCanvas.saveData();
			return;
		case -7:
			GameCanvas.setState(GameCanvas.materialType);
			return;
		default:
			return;
		}
	}

	// Three level-ups of the party, each as GameEngine.reviveAndLevelUp does one, up to canLevelUp's cap of 70.
	private static void levelUp() {
		int gained = 0;
		for (int n = 0; n < 3; ++n) {
			for (int i = 0; i < GameEngine.partySlots.length; ++i) {
				Unit unit = GameEngine.party[GameEngine.partySlots[i]];
				if (unit.level < 70 && unit.levelUp()) {
					gained++;
				}
			}
		}
		GameCanvas.showText(new String[] {"全队提升三级"});
		if (gained > 0) {
			GameEngine.addSkillPoints(gained, GameCanvas.materialType);
		}
	}
}
