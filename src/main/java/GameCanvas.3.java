import java.util.Vector;

import javax.microedition.lcdui.Canvas;

// One section of the GameCanvas class, the third of eight. It holds drawing code for the list
// panels, the hero equipment view and the gold readout.
public final class GameCanvas extends Canvas {

	private static final byte INPUT_NOT_AVAILABLE = -1;

	private static final short DAMAGE_ANIMATION_PLAY = 257;

	private static final short ATTRIBUTE_DESC_IMAGE = 274;

	private final static short FRAME_WIDTH = 172;

	final static byte scrollCapacity = 3;

	public static int lineHeight;
	static byte menuMode;
	static byte backCode;
	static byte mapIndex;
	static int frameCount;
	public static int animTick;
	public static short scrollOffset;
	private GameEngine engine;
	static byte pendingMode;
	static boolean dirty2;
	static int timer;
	static String hintText;
	static boolean paused;
	private short[] iconIds = new short[] { 199, 200, 201 };
	static String[] messages;
	static byte messageIndex;
	byte[][] frameRects = { { 0, 0, 16, 16 }, { 16, 0, 16, 16 }, { 32, 0, 16, 16 }, { 48, 0, 16, 16 },
			{ 64, 0, 16, 16 }, { 80, 0, 16, 16 }, { 96, 0, 16, 16 } };
	private byte lineCount;
	static short lastSelection;
	static byte dialogState;
	short cursor2;
	short itemCount2;
	private byte listMode;
	byte iconIndex;
	private byte cursor;
	private byte listCursor;
	private byte amount;
	byte colCount; // row of the selection inside the visible part of the list
	byte scrollOffset2;
	boolean saving;
	boolean dirty;
	static int pricePercent; // percentage applied to listed prices
	byte listCount;
	private Vector itemList;
	private Vector bagList;

	static void drawDigitIcon(int x, int y, int digit, boolean isBright, int anchor) {
		int iconImageId = 0;
		byte level = (byte) (digit / 10);
		switch (level) {
		case 0:
			iconImageId = 280;
			break;
		case 1:
			iconImageId = 281;
			break;
		case 2:
			iconImageId = 282;
			break;
		case 3:
			iconImageId = 283;
			break;
		}
		int iconWidth = 23;
		int iconHeight = 23;
		level = (byte) (digit - level * 10);
		SpriteQueue.addImageRegion(iconImageId, x, y, isBright ? 0 : iconWidth, level * iconHeight, iconWidth, iconHeight, 20, (byte) 0, anchor);
	}

	static void drawLabel(int x, int y, String text, boolean isBright, int anchor) {
		SpriteQueue
				.addText(
						(byte) 4,
						text,
						x, y, 20,
						isBright ? 0xc5fffc : 0x999999, anchor);
	}

	// Draws the tab headers to the left of fromX; the selected tab is raised.
	private void drawSlotRow(int fromX, int y, int srcX, int srcY, int slotCount, int anchor) {
		int x = 0 - slotCount * 38;
		for (int i = 0; i < slotCount; ++i) {
			SpriteQueue.addImageRegion(286, fromX + x + i * 38, y,
					listMode == i ? 0 : 37,
					0, 37,
					listMode == i ? 26 : 23,
					20, (byte) 0, anchor);
			SpriteQueue
					.addImageRegion(
							285,
							fromX + x + i * 38 + 7,
							y + 7,
							srcX + (listMode == i ? 46 : 0),
							srcY + i * 12,
							23, 12, 20, (byte) 0,
							anchor);
		}
	}

	final void drawPanel(int x, int y, int contentMode, int anchor) {
		GameEngine.drawCaption(0, 0);
		fillScreen(x, y, anchor);

		drawListFrame(x + 2, y + 23, anchor);
		int listX = x + 3 + 7;
		int listY = y + 23 + 7;
		drawSpriteRow(1, listX, listY, 147, 20, 21, 78654, anchor);

		SpriteQueue.addImageRegion(263, listX + 24 - 12, listY + 4, 46, 0, 23, 12, 20, (byte) 0, anchor);
		SpriteQueue.addImageRegion(263, listX + 91 - 12, listY + 4, 46, 12, 23, 12, 20, (byte) 0, anchor);
		SpriteQueue.addImageRegion(263, listX + 128 - 12, listY + 4, 46, 24, 23, 12, 20, (byte) 0, anchor);

		drawItemList(listX, listY + 21, 3, 147, contentMode, anchor);

		if (contentMode == 0) {
			boolean emptyTab = (listMode == 0 && GameEngine.record.isEmpty()) || (listMode == 1 && GameEngine.equipAdditionalAttributes.isEmpty()) || (listMode == 2 && GameEngine.markedItems.isEmpty()) || (listMode == 3 && GameEngine.collectedItems.isEmpty());
			if (!emptyTab) {
				byte id = getItemId(cursor2);
				byte value = getItemValue(cursor2);
				byte level = getItemLevel(cursor2);
				if (id != 0) {
					if (listMode == 1)
						id = ((byte[]) GameEngine.equipAdditionalAttributes
								.elementAt(cursor2))[0];
					setDetailText(id, value, level);
					lineCount = 3;
				}
			}
		} else if (contentMode == 1) {
			engine.subPanel.draw(listX, y + 23 + 182, anchor);
		}
		drawGoldInfo(x + 88 - 44, y + 220 - 18, anchor);

		drawButtons(
				0,
				1,
				false);
	}

	final void drawListFrame(int x, int y, int anchor) {
		if (menuMode == 19
				&& engine.subPanel.state == 10) {
			drawFrame(DAMAGE_ANIMATION_PLAY, frameRects, x, y, FRAME_WIDTH, 180, 0x426b74, anchor);
		} else {
			drawFrame(DAMAGE_ANIMATION_PLAY, frameRects, x, y, FRAME_WIDTH,
					165, 0x426b74, anchor);
		}
		drawEdgeFrame(x,
				y + 186 - 98, FRAME_WIDTH,
				false, anchor);
		drawSlotRow(x + 176 - 13, y - 23, 0, 0, iconIndex, anchor);
	}

	private void drawItemList(int x, int y, int rows, int width, int contentMode, int anchor) {
		drawSpriteRow(rows, x, y, width, 20, 21, 19294, anchor);
		if (itemCount2 != 0) {
			drawSpriteRow(1, x, y + colCount * 21, width, 20, 21, 78654, anchor);
		}
		drawSlider(x + width + 5, y + 6, cursor2, itemCount2, 6, rows * 21 - 14, anchor);
		if (contentMode == 0) {
			int begin = cursor2 - colCount;
			if (listMode == 0 && !GameEngine.record.isEmpty()) {
				int end = Math.min(begin + scrollCapacity, GameEngine.record.size());
				for (int i = begin; i < end; i++) {
					byte[] vitem = (byte[]) GameEngine.record.elementAt(i);
					byte count = vitem[0];
					Item item = GameEngine.items[vitem[1]];
					short price = (short) (item.price * pricePercent / 100);
					drawStatRow(x, y + (i - begin) * 21, width, item.name, price, count, i == cursor2, anchor);
				}
			}
			if (listMode == 1 && !GameEngine.equipAdditionalAttributes.isEmpty()) {
				int end = Math.min(begin + scrollCapacity, GameEngine.equipAdditionalAttributes.size());
				for (int i = begin; i < end; i++) {
					byte[] vitem = (byte[]) GameEngine.equipAdditionalAttributes.elementAt(i);
					Equipment equipment = GameEngine.equipments[vitem[1]];
					short price = (short) (equipment.price * pricePercent / 100);
					drawStatRow(x, y + (i - begin) * 21, width, equipment.name, price, 1, i == cursor2, anchor);
				}
			} else if (listMode == 2 && !GameEngine.markedItems.isEmpty()) {
				int end = Math.min(begin + scrollCapacity, GameEngine.markedItems.size());
				for (int i = begin; i < end; i++) {
					byte[] vitem = (byte[]) GameEngine.markedItems.elementAt(i);
					drawStatRow(x, y + (i - begin) * 21, width, Material.names[vitem[1]],
							(short) (Material.prices[vitem[1]] * pricePercent / 100), vitem[0], i == cursor2, anchor);
				}
			} else if (listMode == 3 && !GameEngine.collectedItems.isEmpty()) {
				int end = Math.min(begin + scrollCapacity, GameEngine.collectedItems.size());
				for (int i = begin; i < end; i++) {
					byte[] vitem = (byte[]) GameEngine.collectedItems.elementAt(i);
					drawStatRow(x, y + (i - begin) * 21, width, GameEngine.collectedItemNames[vitem[1]], 0, vitem[0],
							i == cursor2, anchor);
				}
			}
		} else if (contentMode == 1) {
			engine.subPanel.drawList(x, y, width, 21, anchor);
		} else if (contentMode == 10) {
			int centerX = x + width / 2;
			int top = y + 10;
			int begin = cursor2 - colCount;
			if (listMode == 0 && !GameEngine.firstTabIcons.isEmpty()) {
				int end = Math.min(begin + 4, GameEngine.firstTabIcons.size());
				for (int i = begin; i < end; i++) {
					drawDigitIcon(centerX, top + (i - begin) * 21,
							((Integer) GameEngine.firstTabIcons.elementAt(i)).byteValue(), i == cursor2, anchor);
				}
			}
			if (listMode == 1 && !GameEngine.secondTabIcons.isEmpty()) {
				int end = Math.min(begin + 4, GameEngine.secondTabIcons.size());
				for (int i = begin; i < end; i++) {
					drawDigitIcon(centerX, top + (i - begin) * 21,
							((Integer) GameEngine.secondTabIcons.elementAt(i)).byteValue(), i == cursor2, anchor);
				}
			}
		}
	}

	public static void drawStatRow(int x, int y, int width, String label, int value1, int value2, boolean isBright, int anchor) {
		int margin = 12;

		SpriteQueue.addText(
						(byte) 4,
						label,
						x + (width / 2) / 3 - margin,
						y + 3 + 7 + lineHeight / 2,
						36,
						isBright ? 0xc7fffe : 0x68aba2, anchor);
		SpriteQueue.drawNumber(
						value1,
						ATTRIBUTE_DESC_IMAGE,
						0,
						x + width * 5
								/ 8
								- (SpriteQueue.digitCount(value1) << 3) / 2, y + 7
								+ 6, 8, 7, 0, 3,
						anchor);
		SpriteQueue
				.drawNumber(
						value2,
						ATTRIBUTE_DESC_IMAGE,
						0,
						x + width * 7 / 8 - (SpriteQueue.digitCount(value2) << 3) / 2,
						y + 7 + 6, 8, 7, 0, 3,
						anchor);
	}

	private void drawGoldInfo(int x, int y, int anchor) {
		drawSpriteRow(1, x, y, 88, 18, 0, 0x436b73, anchor);
		SpriteQueue.addImage(198, x + 12, y + 3, 20, (byte) 0, anchor);
		// right-aligns amounts of up to five digits
		int modelGap = GameEngine.money > 99999 ? 0 : (5 - SpriteQueue.digitCount(GameEngine.money)) << 3;
		SpriteQueue
				.drawNumber(
						GameEngine.money,
						ATTRIBUTE_DESC_IMAGE,
						0,
						x + 45 - 20 + modelGap,
						y + 9 + 4, 8, 7, 0, 3,
						anchor);
	}

	private void drawHeroDetail(int x, int y, Unit unit) {
		GameEngine.drawCaption(0, 0);
		fillScreen(x, y, 1);

		SpriteQueue.addText((byte) 4, unit.name, x + 22, y, 20, 0xffffff, 1);
		SpriteQueue.addImageRegion(263, x + 94, y + 3, 41, 36, 30, 14, 20, (byte) 0, 1);
		SpriteQueue.drawNumber(unit.level, 265, 0, x + 128, y + 4 + 12, 11, 12, 0, 3, 1);

		drawTopIcons(x + 3, y - 100 + 115, 1);

		drawFrame(DAMAGE_ANIMATION_PLAY, frameRects, x + 2, y - 100 + 143, 172, 144, 0x426b74, 1);

		drawEdgeFrame(x + 2, y - 100 + 230, FRAME_WIDTH, false, 1);
		drawSpriteRow(4, x + 36, y - 100 + 148, 103, 20, 21, 19294, 1);

		if (menuMode == 36) {
			int carryPage = y - 100 + 148;
			int carryPageX = x + 36;
			for (int i = 0; i < unit.equipSlots.length; i++) {
				byte index = unit.equipSlots[i][0];
				if (cursor == i) {
					drawSpriteRow(1, carryPageX, carryPage + i * 21, 103, 20, 21, 78654, 1);
				}
				SpriteQueue
					.addImageRegion(
							260,
							carryPageX + 2,
							carryPage + 1 + i * 21,
							i * 18,
							0,
							18,
							18,
							20, (byte) 0, 1);
				SpriteQueue
						.addText(
								(byte) 4,
								index == INPUT_NOT_AVAILABLE ? "无"
										: GameEngine.equipments[index].name,
								carryPageX + 20 + 41,
								carryPage + 10 + i * 21,
								33,
								cursor == i ? 0xc8fefe : 0x69ad9e, 1);
			}
			drawUpgradePanel(x + 3, y - 100 + 115, unit, 1);
			drawSlider(x + 225, y - 100 + 165, colCount, amount, 6, 70, 1);
			if (unit.equipSlots[cursor] != null) {
				setDetailText(
						unit.equipSlots[cursor][1],
						unit.equipSlots[cursor][0], (byte) 0);
				lineCount = 2;
			}
			if (GameEngine.partySlots.length > 1) {
				drawSideArrow(x, y, 3, 1);
				drawSideArrow(x + 176 - 20, y, 1, 1);
			}
		}

		if (menuMode == 37) {
			drawUpgradePanel(x + 3, y - 100 + 115, unit, 1);
			drawSlider(x + 225, y - 100 + 165, colCount, amount, 6, 70, 1);

			drawSpriteRow(1, x + 36, y - 100 + 148 + 21 * colCount, 103, 20, 21, 78654, 1);
			for (int i = 0; i < amount; i++) {
				SpriteQueue.addText(
								(byte) 4,
								i == 0 ? "更换装备" : "装备附魔",
								x + 36 + 48,
								y - 100 + 148 + i * 21 + 10,
								33,
								colCount == i ? 0xc8fefe
										: 0x69ad9e, 1);
			}
		}

		if (menuMode == 38) {
			int carryPage = y - 100 + 148;
			int carryPageX = x + 36;
			int begin = listCursor - colCount;
			int end = Math.min(begin + scrollCapacity, itemList.size());

			if (menuMode == 38)
				drawSpriteRow(1, carryPageX, carryPage + 21 * colCount, 103, 20, 21, 78654, 1);
			// row 0 is the "unequip" entry, the candidates follow it
			for (int i = begin; i <= end; i++) {
				if (i == 0) {
					SpriteQueue
							.addText(
									(byte) 4,
									"卸下装备",
									carryPageX + 48,
									carryPage + (i - begin) * 21 + 10,
									33,
									menuMode == 38 && listCursor == i ? 0xc8fefe
											: 0x69ad9e, 1);
				} else {
					byte[] vitem = (byte[]) itemList.elementAt(i - 1);
					SpriteQueue
					.addText(
							(byte) 4,
							GameEngine.equipments[vitem[1]].name,
							carryPageX + 48,
							carryPage + (i - begin) * 21 + 10,
							33,
							GameEngine.equipments[vitem[1]].requiredLevel > unit.level ? 0xff0000 : menuMode == 38 && listCursor == i ? 0xc8fefe
									: 0x69ad9e, 1);
				}
			}
			drawSlider(x + 225, y - 100 + 165, listCursor, itemList.size() + 1, 6, 70, 1);
			if (listCursor == 0) {
				if (unit.equipSlots[cursor][0] == INPUT_NOT_AVAILABLE)
					drawUpgradePanel(x + 3, y - 100 + 115, unit, 1);
				else {
					byte rowx;
					byte rowy;
					rowx = 31;
					rowy = 121;
					if (unit.equipSlots[cursor][0] != INPUT_NOT_AVAILABLE) {
						byte index = unit.equipSlots[cursor][0];

						if (GameEngine.equipments[index].statABonus == 0) {
							drawArrow(x + rowx, y - 100 + rowy, 0, 1);
						} else if (GameEngine.equipments[index].statABonus > 0) {
							drawArrow(x + rowx, y - 100 + rowy, -1, 1);
						} else {
							drawArrow(x + rowx, y - 100 + rowy, 1, 1);
						}
						if (GameEngine.equipments[index].statBBonus == 0) {
							drawArrow(x + rowx + 32, y - 100 + rowy, 0, 1);
						} else if (GameEngine.equipments[index].statBBonus > 0) {
							drawArrow(x + rowx + 32, y - 100 + rowy, -1, 1);
						} else {
							drawArrow(x + rowx + 32, y - 100 + rowy, 1, 1);
						}
						if (GameEngine.equipments[index].statCBonus == 0) {
							drawArrow(x + rowx + 64, y - 100 + rowy, 0, 1);
						} else if (GameEngine.equipments[index].statCBonus > 0) {
							drawArrow(x + rowx + 64, y - 100 + rowy, -1, 1);
						} else {
							drawArrow(x + rowx + 64, y - 100 + rowy, 1, 1);
						}
						if (GameEngine.equipments[index].statDBonus == 0) {
							drawArrow(x + rowx + 96, y - 100 + rowy, 0, 1);
						} else if (GameEngine.equipments[index].statDBonus > 0) {
							drawArrow(x + rowx + 96, y - 100 + rowy, -1, 1);
						} else {
							drawArrow(x + rowx + 96, y - 100 + rowy, 1, 1);
						}
						if (GameEngine.equipments[index].statEBonus == 0) {
							drawArrow(x + rowx + 128, y - 100 + rowy, 0, 1);
						} else if (GameEngine.equipments[index].statEBonus > 0) {
							drawArrow(x + rowx + 128, y - 100 + rowy, -1, 1);
						} else {
							drawArrow(x + rowx + 128, y - 100 + rowy, 1, 1);
						}

						int dif = 0;
						dif = 0 - GameEngine.equipments[index].statABonus;
						drawDelta(x + rowx - 3, y - 100 + rowy + 22, unit.statA,
								dif);
						dif = 0 - GameEngine.equipments[index].statBBonus;
						drawDelta(x + rowx + 29, y - 100 + rowy + 22, unit.statB,
								dif);
						dif = 0 - GameEngine.equipments[index].statCBonus;
						drawDelta(x + rowx + 61, y - 100 + rowy + 22, unit.statC,
								dif);
						dif = 0 - GameEngine.equipments[index].statDBonus;
						drawDelta(x + rowx + 93, y - 100 + rowy + 22, unit.statD,
								dif);
						dif = 0 - GameEngine.equipments[index].statEBonus;
						drawDelta(x + rowx + 125, y - 100 + rowy + 22, unit.statE,
								dif);
					}
				}
			} else {
				byte[] vitem = (byte[]) itemList.elementAt(listCursor - 1);
				setDetailText(vitem[0], vitem[1], vitem[2]);
				lineCount = 2;

				if (cursor == 3) {
					drawUpgradePanel(x + 3, y - 100 + 115, unit, 1);
				} else {
					byte[] equip = unit.equipSlots[cursor];
					byte rowx;
					byte rowy;
					byte[] item = (byte[]) itemList.elementAt(listCursor - 1);
					rowx = 31;
					rowy = 121;
					if (GameEngine.equipments[item[1]].category != 6) {
						Unit p = GameEngine.party[GameEngine.partySlots[GameEngine.sceneId]];

						int dif = 0;
						dif = GameEngine.equipments[item[1]].statABonus
								- (equip[0] == INPUT_NOT_AVAILABLE ? 0
										: GameEngine.equipments[equip[0]].statABonus);
						drawArrow(x + rowx, y - 100 + rowy,
								equip[0] == INPUT_NOT_AVAILABLE ? GameEngine.equipments[item[1]].statABonus : dif,
								1);
						drawDelta(x + rowx - 3, y - 100 + rowy + 22, p.statA,
								dif);
						dif = GameEngine.equipments[item[1]].statBBonus
								- (equip[0] == INPUT_NOT_AVAILABLE ? 0
										: GameEngine.equipments[equip[0]].statBBonus);
						drawArrow(x + rowx + 32, y - 100 + rowy,
								equip[0] == INPUT_NOT_AVAILABLE ? GameEngine.equipments[item[1]].statBBonus : dif,
								1);
						drawDelta(x + rowx + 29, y - 100 + rowy + 22, p.statB,
								dif);
						dif = GameEngine.equipments[item[1]].statCBonus
								- (equip[0] == INPUT_NOT_AVAILABLE ? 0
										: GameEngine.equipments[equip[0]].statCBonus);
						drawArrow(x + rowx + 64, y - 100 + rowy,
								equip[0] == INPUT_NOT_AVAILABLE ? GameEngine.equipments[item[1]].statCBonus : dif,
								1);
						drawDelta(x + rowx + 61, y - 100 + rowy + 22, p.statC,
								dif);
						dif = GameEngine.equipments[item[1]].statDBonus
								- (equip[0] == INPUT_NOT_AVAILABLE ? 0
										: GameEngine.equipments[equip[0]].statDBonus);
						drawArrow(x + rowx + 96, y - 100 + rowy,
								equip[0] == INPUT_NOT_AVAILABLE ? GameEngine.equipments[item[1]].statDBonus : dif,
								1);
						drawDelta(x + rowx + 93, y - 100 + rowy + 22, p.statD,
								dif);
						dif = GameEngine.equipments[item[1]].statEBonus
								- (equip[0] == INPUT_NOT_AVAILABLE ? 0
										: GameEngine.equipments[equip[0]].statEBonus);
						drawArrow(x + rowx + 128, y - 100 + rowy,
								equip[0] == INPUT_NOT_AVAILABLE ? GameEngine.equipments[item[1]].statEBonus : dif,
								1);
						drawDelta(x + rowx + 125, y - 100 + rowy + 22,
								p.statE, dif);
					}
				}
			}
		}
		if (menuMode == 39) {
			drawUpgradePanel(x + 3, y - 100 + 115, unit, 1);

			int carryPage = y - 100 + 148;
			int carryPageX = x + 36;
			int begin = listCursor - colCount;
			int end = Math.min(begin + scrollCapacity, bagList.size() - 1);

			drawSpriteRow(1, carryPageX, carryPage + 21 * colCount, 103, 20, 21, 78654, 1);
			for (int i = begin; i <= end; i++) {
				byte[] vitem = (byte[]) bagList.elementAt(i);
				SpriteQueue
						.addText(
								(byte) 4,
								GameEngine.items[vitem[1]].name,
								carryPageX + 48,
								carryPage + (i - begin) * 21 + 10,
								33,
								listCursor == i ? 0xc8fefe : 0x69ad9e, 1);
			}

			drawSlider(x + 225, y - 100 + 165, listCursor, bagList.size(), 6, 70, 1);

			if (!bagList.isEmpty()) {
				byte[] vitem = (byte[]) bagList.elementAt(listCursor);
				setDetailText(vitem[0], vitem[1], vitem[2]);
				lineCount = 2;
			}
		}
		drawButtons(0, 1, false);
	}

	// Up or down marker for a stat change; nothing is drawn when there is no change.
	private static void drawArrow(int x, int y, int direction, int anchor) {
		if (direction == 0)
			return;
		SpriteQueue
				.addImageRegion(255,
						x,
						y + (direction > 0 ? 0 : 4), direction < 0 ? 0 : 7,
						16, 7, 9, 20, (byte) 0, anchor);
	}

	private static void drawDelta(int x, int y, int v1, int v2) {
		int orientation = v2 > 0 ? 2 : v2 < 0 ? 1 : 0;
		SpriteQueue.drawNumber(v1 + v2, ATTRIBUTE_DESC_IMAGE, orientation, x, y, 8, 7, 0, 1, 5);
	}

	final void drawCursor(int x, int y, boolean sign, int anchor) {
		if (menuMode == 40)
			return;
		int[] color = new int[] { 0xffffff, 0xffffff, 0x4cb7f0, 0x4cb7f0,
				0x1e44ac, 0x1e44ac };
		int c = color[animTick % color.length];
		if (menuMode == 19 && engine.subPanel.state == 5) {
			c = 0;
		}
		if (sign)
			SpriteQueue.addRect((byte) 1, x + 1, y + 1, 21,
					21, false, 20, c, anchor);
	}
}
