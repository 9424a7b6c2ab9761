import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas {
	public static int lineHeight;
	static byte menuMode;
	static byte backCode;
	static int frameCount;
	public static int animTick;
	public static short scrollOffset;
	static boolean dirty2;
	static int gold;
	static boolean paused;
	static String[] messages;
	static byte flashTimer;
	byte[][] frameRects = { { 0, 0, 16, 16 }, { 16, 0, 16, 16 },
			{ 32, 0, 16, 16 }, { 48, 0, 16, 16 }, { 64, 0, 16, 16 },
			{ 80, 0, 16, 16 }, { 96, 0, 16, 16 } };
	private String[] detailLines;
	private byte lineCount;
	private boolean hasLink;
	static short lastKey;
	short cursor2;

	short itemCount2;

	private byte listMode;
	private byte cursor;
	private byte listCursor;

	byte colCount;
	byte[][] entries;

	private short score;

	private byte lineHeight2 = 20;

	private Vector entityList;
	private Vector itemList;
	private Vector bagList;

	byte[][] equipSlots;
	byte[][] collisionData;

	private byte level;
	private static RecordStore recordStore;
	private static boolean resetRequested;

	// ── Rendering & Effects ──────────────────────────────────────

	private void flushPendingDraws(Graphics g) {
		// 按层级插入排序后依次绘制
		for (int i = 1; i < SpriteQueue.orderCount; i++) {
			if (SpriteQueue.layer[SpriteQueue.order[i]] < SpriteQueue.layer[SpriteQueue.order[i - 1]]) {
				short s = SpriteQueue.order[i];
				int j = i - 1;
				do {
					SpriteQueue.order[j + 1] = SpriteQueue.order[j];
				} while (--j >= 0
						&& SpriteQueue.layer[s] < SpriteQueue.layer[SpriteQueue.order[j]]);
				SpriteQueue.order[j + 1] = s;
			}
		}
		for (int i = 0; i < SpriteQueue.orderCount; i++)
			SpriteQueue.drawEntry(g, SpriteQueue.order[i]);
		SpriteQueue.orderCount = 0;
		if (EffectTable.removedIds[0] != 0) {
			for (int i = 0; i < EffectTable.removedIds.length; i++) {
				if (EffectTable.removedIds[i] == 0)
					continue;
				if (EffectTable.removedIds[0] != 58)
					SpriteQueue.unloadImage(EffectTable.removedIds[i]);
			}
			EffectTable.removedIds = new short[10];
			EffectTable.removedCount = 0;
		}
	}

	private void drawScrollingText2(Graphics g) {
		if (detailLines == null)
			return;
		if (resetRequested) {
			score = 0;
			lineHeight2 = 20;
		}
		int textY = lineCount == 3 ? 120 : 142;
		g.setClip(10, textY, 220, lineCount == 3 ? 60 : 40);
		g.setColor(0xC9FFFF);
		if (lineHeight2 > 0)
			lineHeight2--;
		if (detailLines.length > lineCount) {
			if (lineHeight2 == 0) {
				score++;
				if (score == detailLines.length * 20) {
					score = (short) (lineCount * -20);
				}
			}
		}
		for (int i = 0; i < detailLines.length; i++) {
			if (i == detailLines.length - 1 && hasLink) {
				g.setColor(0xFFFF90);
				hasLink = false;
			}
			g.drawString(detailLines[i], 10, textY + 10 - lineHeight / 2 + i
					* 20 - score, Graphics.TOP | Graphics.LEFT);
		}
		detailLines = null;
	}

	// ── Inventory ────────────────────────────────────────────────

	private static byte getTypeCount(int type) {
		byte count = 0;
		if (type == 0)
			count = (byte) (lastKey + 1);
		else if (type == 1)
			count = (byte) GameEngine.learnedSkills.size();
		return count;
	}

	private short getItemCount(int mode) {
		short count = 0;
		if (mode == 0)
			count = (short) GameEngine.itemBag.size();
		else if (mode == 1)
			count = (short) GameEngine.equipmentBag.size();
		else if (mode == 2)
			count = (short) GameEngine.materialBag.size();
		else if (mode == 3)
			count = (short) GameEngine.herbBag.size();
		return (short) Math.max(count, 0);
	}

	private byte getItemId(int index) {
		byte id = 0;
		if (listMode == 0)
			id = ((byte[]) GameEngine.itemBag.elementAt(index))[0];
		else if (listMode == 1)
			id = (byte) 1;
		else if (listMode == 2)
			id = ((byte[]) GameEngine.materialBag.elementAt(index))[0];
		else if (listMode == 3)
			id = ((byte[]) GameEngine.herbBag.elementAt(index))[0];
		return id;
	}

	private byte getItemValue(int index) {
		byte val = 0;
		if (listMode == 0)
			val = ((byte[]) GameEngine.itemBag.elementAt(index))[1];
		else if (listMode == 1)
			val = ((byte[]) GameEngine.equipmentBag.elementAt(index))[1];
		else if (listMode == 2)
			val = ((byte[]) GameEngine.materialBag.elementAt(index))[1];
		else if (listMode == 3)
			val = ((byte[]) GameEngine.herbBag.elementAt(index))[1];
		return val;
	}

	private byte getItemLevel(int index) {
		byte level = 0;
		if (listMode == 0)
			level = ((byte[]) GameEngine.itemBag.elementAt(index))[2];
		else if (listMode == 1)
			level = ((byte[]) GameEngine.equipmentBag.elementAt(index))[2];
		else if (listMode == 2)
			level = ((byte[]) GameEngine.materialBag.elementAt(index))[2];
		else if (listMode == 3)
			level = 3;
		return level;
	}

	private byte getItemKind(int index) {
		if (listMode == 3)
			return 0;
		byte id = getItemId(index);
		byte value = getItemValue(index);
		byte level = getItemLevel(index);
		if (id == 0)
			return 0;
		byte pid = value;
		byte lvl = level;
		return (byte) ((lvl != 0 && lvl != 2 ? (GameEngine.items[pid].kind != 6
				&& (GameEngine.items[pid].flags == 1 || GameEngine.items[pid].flags == 3) ? 3
				: 2)
				: 2) - 1);
	}

	private static byte getMoveCost(byte x, byte y) {
		Unit unit = GameEngine.party[GameEngine.partySlots[x]];
		byte val;
		return (byte) ((val = unit.equips[y][0]) != -1 && y != 3 ? 2 : 1);
	}

	private void applyItem(Unit unit) {
		byte[] itemData = null;
		int itemIndex = 0;
		if (listCursor == 0) {
			if (unit.equips[cursor][0] == -1)
				return;
			GameEngine.addItem(unit.equips[cursor][1], unit.equips[cursor][0],
					(byte) 0);
			GameEngine.clearRow(cursor, unit.equips);
			filterInventory(getCurrentTable());
		} else {
			itemData = (byte[]) itemList.elementAt(listCursor - 1);
			itemIndex = ((Integer) entityList.elementAt(listCursor - 1))
					.intValue();
			byte itemType;
			if ((itemType = GameEngine.equipments[itemData[1]].equipType) <= unit.level) {
				if (unit.equips[cursor][0] == -1) {
					GameEngine.removeAt(itemIndex, (byte) 0);
					entityList.removeElementAt(listCursor - 1);
					unit.equips[cursor][0] = itemData[1];
					unit.equips[cursor][1] = itemData[0];
				} else {
					GameEngine.addItem(unit.equips[cursor][1],
							unit.equips[cursor][0], (byte) 0);
					unit.equips[cursor][0] = itemData[1];
					unit.equips[cursor][1] = itemData[0];
					GameEngine.removeAt(itemIndex, (byte) 0);
					entityList.removeElementAt(listCursor - 1);
				}
				filterInventory(getCurrentTable());
			} else
				showText(new String[] { "等级不够" });
		}
		unit.updateStats();
	}

	private byte[] getCurrentTable() {
		byte job = GameEngine.party[GameEngine.partySlots[GameEngine.sceneId]].job;
		return GameTables.spriteFrames[job][cursor];
	}

	private void filterInventory(byte[] filter) {
		itemList = new Vector();
		entityList = new Vector();
		for (int i = 0; i < GameEngine.equipmentBag.size(); i++) {
			byte[] item = (byte[]) GameEngine.equipmentBag.elementAt(i);
			if (containsByte(filter, GameEngine.equipments[item[1]].equipSlot)) {
				itemList.addElement(item);
				entityList.addElement(new Integer(i));
			}
		}
	}

	private static boolean containsByte(byte[] a, byte b) {
		for (int i = 0; i < a.length; i++)
			if (b == a[i])
				return true;
		return false;
	}

	private void filterByType() {
		bagList = new Vector();
		entityList = new Vector();
		for (int i = 0; i < GameEngine.itemBag.size(); i++) {
			byte[] item = (byte[]) GameEngine.itemBag.elementAt(i);
			if (GameEngine.items[item[1]].kind == 6) {
				bagList.addElement(item);
				entityList.addElement(new Integer(i));
			}
		}
	}

	// 在每行4格、共24格的表中按方向寻找下一个有效格子，找不到则停在原处
	private byte findNextSlot(int dir, byte page, byte cur) {
		byte nxt = cur;
		switch (dir) {
		case -4:
		case 54:
			while (true) {
				nxt += (byte) 4;
				if (nxt >= 24) {
					nxt = cur;
					break;
				}
				if (equipSlots[page][nxt] != (byte) -1)
					break;
			}
			break;
		case -3:
		case 52:
			while (true) {
				nxt -= (byte) 4;
				if (nxt < 0) {
					nxt = cur;
					break;
				}
				if (equipSlots[page][nxt] != (byte) -1)
					break;
			}
			break;
		case -2:
		case 56:
			while (true) {
				nxt++;
				if (nxt >= 24) {
					nxt = cur;
					break;
				}
				if (equipSlots[page][nxt] != (byte) -1)
					break;
			}
			break;
		case -1:
		case 50:
			while (true) {
				nxt--;
				if (nxt == (byte) -1) {
					nxt = cur;
					break;
				}
				if (equipSlots[page][nxt] != (byte) -1)
					break;
			}
			break;
		}
		return nxt;
	}

	// ── Skill Tree ───────────────────────────────────────────────

	private void initSlots() {
		equipSlots = new byte[][] {
				{ 0, -1, 3, 5, 1, 2, 4, -1, 7, 9, 11, 13, 8, 10, 12, 6, 52,
						54, 56, 58, 53, 55, 57, 59 },
				{ 14, 16, 18, 19, 15, 17, -1, -1, 20, 22, 24, -1, 21, 23, 25,
						-1, 52, 54, 56, 58, 53, 55, 57, 59 },
				{ 26, -1, 29, 31, 27, 28, 30, -1, 32, 34, 36, 38, 33, 35, 37,
						-1, 52, 54, 56, 58, 53, 55, 57, 59 },
				{ 40, -1, 43, 45, 41, 42, 39, -1, 46, 48, 50, 44, 47, 49, 51,
						-1, 52, 54, 56, 58, 53, 55, 57, 59 } };

		buildSlotTable(GameEngine.party[GameEngine.partySlots[GameEngine.sceneId]]);
	}

	private void buildSlotTable(Unit unit) {
		collisionData = new byte[24][2];
		for (int i = 0; i < 24; i++) {
			byte slotId = equipSlots[unit.job][i];
			collisionData[i][0] = (byte) (slotId == (byte) -1 ? -1 : getRequirement(
					unit, slotId));
			collisionData[i][1] = (byte) (slotId == (byte) -1 ? -1
					: GameEngine.talents[slotId].attack);
		}
		level = 0;
	}

	private static byte getRequirement(Unit unit, int slotId) {
		byte req = 0;
		for (int i = 0; unit.statuses != null && i < unit.statuses.length; i++)
			if (unit.statuses[i][0] == slotId)
				req = unit.statuses[i][1];
		return req;
	}

	private void consumeMove(byte i) {
		byte cur = collisionData[i][0];
		byte max = collisionData[i][1];
		collisionData[i][0] = (byte) Math.min(cur + 1, max);
		level++;
		GameEngine.skillPoints--;
	}

	private void applyPending(byte x) {
		if (level == (byte) 0)
			return;
		Unit unit = GameEngine.party[GameEngine.partySlots[x]];

		byte[][] availSkills = collectAvailable(unit);
		byte total = 0;
		int _ai = 0;
		while (_ai < availSkills.length) {
			if (GameEngine.talents[availSkills[_ai][0]].type == (byte) 0)
				total++;
			_ai++;
		}
		byte owned = 0;
		int _ui = 0;
		while (unit.statuses != null && _ui < unit.statuses.length) {
			if (GameEngine.talents[unit.statuses[_ui][0]].type == (byte) 0)
				owned++;
			_ui++;
		}
		// 新学会的技能逐条提示
		int count = total - owned;
		if (count != 0) {
			String[] msg = new String[count];
			byte mi = 0;

			byte[][] allSkills = collectAvailable(unit);
			int _si = 0;
			while (_si < allSkills.length) {
				if (GameEngine.talents[allSkills[_si][0]].type == (byte) 0) {
					byte sid = allSkills[_si][0];

					int _x = 0;
					boolean found = false;
					while (true) {
						if (unit.statuses == null || _x >= unit.statuses.length)
							break;
						if (unit.statuses[_x][0] == sid) {
							found = true;
							break;
						}
						_x++;
					}
					if (!found) {
						msg[mi++] = "学会#B"
								+ GameEngine.talents[allSkills[_si][0]].name;
						byte sid2 = allSkills[_si][0];

						String[] segs;
						GameEngine.learnSkill(
								unit,
								(byte) EventScript
										.toInt((segs = EventScript
												.splitText(
														GameEngine.talents[sid2].strReq,
														","))[0]));
					}
				}
				_si++;
			}
			showText(msg);
		}
		unit.statuses = collectAvailable(unit);
		unit.updateStats();
		unit.recalcStats();
		initSlots();
	}

	private byte[][] collectAvailable(Unit unit) {
		byte count = 0;

		int _pi = 0;
		while (_pi < collisionData.length) {
			if (collisionData[_pi][0] > 0)
				count++;
			_pi++;
		}
		byte[][] result = new byte[count][2];
		byte ri = 0;

		int _q = 0;
		while (_q < collisionData.length) {
			if (collisionData[_q][0] > 0) {
				result[ri][0] = equipSlots[unit.job][_q];
				result[ri][1] = collisionData[_q][0];
				ri++;
			}
			_q++;
		}
		return result;
	}

	// ── Crafting ─────────────────────────────────────────────────

	private static byte getOwnedCount(int type) {
		byte count = 0;
		if (type == 0)
			count = (byte) GameEngine.learnedDishes.size();
		else if (type == 1)
			count = (byte) GameEngine.learnedFormulas.size();
		return count;
	}

	private boolean canEquip(byte type, byte idx, int count) {
		byte slotId = 0;

		if (type == (byte) 0)
			slotId = ((Integer) GameEngine.learnedDishes.elementAt(idx))
					.byteValue();
		if (type == (byte) 1)
			slotId = ((Integer) GameEngine.learnedFormulas.elementAt(idx))
					.byteValue();
		return meetsRequirements(slotId, count);
	}

	private boolean meetsRequirements(byte slotId, int count) {
		byte[][] reqs = GameEngine.items[slotId].requirements;
		int ri = 0;
		while (ri < reqs.length) {
			byte reqId = reqs[ri][0];

			byte reqCount;
			if ((reqCount = reqs[ri][1]) * count > sumQuantity(reqId))
				return false;
			ri++;
		}
		return true;
	}

	private static short sumQuantity(byte id) {
		byte[] item;
		short total = 0;

		int _mi = 0;
		while (_mi < GameEngine.materialBag.size()) {
			if ((item = (byte[]) GameEngine.materialBag.elementAt(_mi))[1] == id)
				total += (short) item[0];
			_mi++;
		}
		return total;
	}

	// ── Game Speed & Persistence ─────────────────────────────────

	private static int scaleByMode(int x) {
		// 根据游戏速度设置缩放数值，其他速度返回0
		switch (GameEngine.gameSpeed) {
		case 2:
			return x / 5;
		case 3:
			return x / 4;
		case 4:
			return x / 3;
		case 5:
			return x / 2;
		default:
			return 0;
		}
	}

	private static void openStore() {
		try {
			recordStore = RecordStore.openRecordStore("sg_thcs", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void closeStore() {
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void saveData() {
		openStore();
		ByteArrayOutputStream baos;
		DataOutputStream dos = new DataOutputStream(
				baos = new ByteArrayOutputStream());
		try {
			dos.write(PlayerData.saveBytes);
			byte[] record = baos.toByteArray();
			recordStore.setRecord(3, record, 0, record.length);
			baos.close();
			dos.close();
		} catch (InvalidRecordIDException e) {
			try {
				recordStore.addRecord(PlayerData.saveBytes, 0,
						PlayerData.saveBytes.length);
			} catch (RecordStoreException e2) {
				System.out.println("writeSmsDB addRecord error!");
			}
		} catch (Exception e) {
		} finally {
			closeStore();
		}
	}

}
