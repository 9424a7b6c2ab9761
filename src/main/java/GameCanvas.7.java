import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas {

	// Runs one stage of the save per call; returns true once the last stage is reached
	private boolean doSave(int i) {
		int i2;
		switch (i2 = saveSlot) {
		case 2:
			GameEngine.setPosition(GameEngine.npcs[GameEngine.currentNpc].getCellX(),
					GameEngine.npcs[GameEngine.currentNpc].getBottomY(),
					GameEngine.npcs[GameEngine.currentNpc].lastDirection,
					GameEngine.npcs[GameEngine.currentNpc].visible);
			i2 = 0;
			saveSlots[i2] = GameEngine.partySlots;
			saveBuffers[i2] = new byte[GameEngine.partySlots.length];
			for (i = 0; i < GameEngine.partySlots.length; i++)
				saveBuffers[i2][i] = GameEngine.party[GameEngine.partySlots[i]].visible;
			break;
		case 3:
			openStore();
			break;
		case 4:
			try {
				ByteArrayOutputStream saveBuffer = new ByteArrayOutputStream();
				DataOutputStream dataStream = new DataOutputStream(saveBuffer);
				dataStream.writeByte(saveSlots[0].length);
				for (int k = 0; k < saveSlots[0].length; k++)
					dataStream.writeByte(saveSlots[0][k]);
				for (int k = 0; k < saveBuffers[0].length; k++)
					dataStream.writeByte(saveBuffers[0][k]);
				for (int k = 0; k < 300; k++)
					dataStream.writeByte(SceneLoader.tempBuffer[k]);
				dataStream.writeShort(GameEngine.targetX);
				dataStream.writeShort(GameEngine.targetY);
				dataStream.writeShort(GameEngine.targetDir);
				dataStream.writeBoolean(GameEngine.targetActive);
				dataStream.writeByte(GameEngine.currentNpc);
				dataStream.writeByte(selectedSlot);
				dataStream.writeByte(GameEngine.saveSlot);
				dataStream.writeShort(lastKey);
				dataStream.writeByte(colorShift);
				i2 = GameEngine.learnedSkills.size();
				dataStream.writeInt(i2);
				if (i2 != 0) {
					savedStates = new byte[1][GameEngine.learnedSkills.size()];
					for (int k = 0; k < GameEngine.learnedSkills.size(); k++) {
						byte value = ((Integer) GameEngine.learnedSkills
								.elementAt(k)).byteValue();
						savedStates[0][k] = value;
					}

					for (int k = 0; k < savedStates[0].length; k++)
						dataStream.writeByte(savedStates[0][k]);

				}
				dataStream.writeByte(GameMap.slotCount);
				dataStream.writeInt(GameEngine.money);
				dataStream.writeShort(GameEngine.skillPoints);
				dataStream.writeByte(GameEngine.difficultyLevel);
				dataStream.writeByte(GameEngine.maxSlots);
				dataStream.writeShort(GameEngine.maxWeight);
				dataStream.writeByte(GameEngine.stepSpeed);
				dataStream.writeByte(GameEngine.recoverSpeed);
				dataStream.writeShort(GameEngine.timeLimit);
				dataStream.writeByte(GameEngine.timeBonusPercent);
				dataStream.writeByte(GameEngine.gameSpeed);
				i2 = GameEngine.equipmentBag.size();
				dataStream.writeInt(i2);
				if (i2 != 0) {
					savedStates = new byte[GameEngine.equipmentBag.size()][3];
					for (int k = 0; k < GameEngine.equipmentBag.size(); k++) {
						byte entry[] = (byte[]) GameEngine.equipmentBag
								.elementAt(k);
						for (int m = 0; m < entry.length; m++)
							savedStates[k][m] = entry[m];

					}

					for (int k = 0; k < savedStates.length; k++) {
						for (int m = 0; m < savedStates[k].length; m++)
							dataStream.writeByte(savedStates[k][m]);

					}

				}
				i2 = GameEngine.itemBag.size();
				dataStream.writeInt(i2);
				if (i2 != 0) {
					savedStates = new byte[GameEngine.itemBag.size()][3];
					for (int k = 0; k < GameEngine.itemBag.size(); k++) {
						byte entry[] = (byte[]) GameEngine.itemBag
								.elementAt(k);
						for (int m = 0; m < entry.length; m++)
							savedStates[k][m] = entry[m];

					}

					for (int k = 0; k < savedStates.length; k++) {
						for (int m = 0; m < savedStates[k].length; m++)
							dataStream.writeByte(savedStates[k][m]);

					}

				}
				i2 = GameEngine.materialBag.size();
				dataStream.writeInt(i2);
				if (i2 != 0) {
					savedStates = new byte[GameEngine.materialBag.size()][3];
					for (int k = 0; k < GameEngine.materialBag.size(); k++) {
						byte entry[] = (byte[]) GameEngine.materialBag
								.elementAt(k);
						for (int m = 0; m < entry.length; m++)
							savedStates[k][m] = entry[m];

					}

					for (int k = 0; k < savedStates.length; k++) {
						for (int m = 0; m < savedStates[k].length; m++)
							dataStream.writeByte(savedStates[k][m]);

					}

				}
				i2 = GameEngine.herbBag.size();
				dataStream.writeInt(i2);
				if (i2 != 0) {
					savedStates = new byte[GameEngine.herbBag.size()][3];
					for (int k = 0; k < GameEngine.herbBag.size(); k++) {
						byte entry[] = (byte[]) GameEngine.herbBag
								.elementAt(k);
						for (int m = 0; m < entry.length; m++)
							savedStates[k][m] = entry[m];

					}

					for (int k = 0; k < savedStates.length; k++) {
						for (int m = 0; m < savedStates[k].length; m++)
							dataStream.writeByte(savedStates[k][m]);

					}

				}
				i2 = GameEngine.learnedDishes.size();
				dataStream.writeInt(i2);
				if (i2 != 0) {
					savedStates = new byte[1][GameEngine.learnedDishes.size()];
					for (int k = 0; k < GameEngine.learnedDishes.size(); k++) {
						byte value = ((Integer) GameEngine.learnedDishes
								.elementAt(k)).byteValue();
						savedStates[0][k] = value;
					}

					for (int k = 0; k < savedStates[0].length; k++) {
						dataStream.writeByte(savedStates[0][k]);
					}

				}
				i2 = GameEngine.learnedFormulas.size();
				dataStream.writeInt(i2);
				if (i2 != 0) {
					savedStates = new byte[1][GameEngine.learnedFormulas.size()];
					for (int k = 0; k < GameEngine.learnedFormulas.size(); k++) {
						byte value = ((Integer) GameEngine.learnedFormulas
								.elementAt(k)).byteValue();
						savedStates[0][k] = value;
					}

					for (int k = 0; k < savedStates[0].length; k++) {
						dataStream.writeByte(savedStates[0][k]);
					}

				}
				i2 = GameEngine.pendingEvents.size();
				dataStream.writeInt(i2);
				if (i2 != 0) {
					savedStates = new byte[1][GameEngine.pendingEvents.size()];
					for (int k = 0; k < GameEngine.pendingEvents.size(); k++) {
						byte value = ((Integer) GameEngine.pendingEvents
								.elementAt(k)).byteValue();
						savedStates[0][k] = value;
					}

					for (int k = 0; k < savedStates[0].length; k++) {
						dataStream.writeByte(savedStates[0][k]);
					}

				}
				i2 = GameEngine.messageQueue.size();
				dataStream.writeInt(i2);
				if (i2 != 0) {
					for (int k = 0; k < GameEngine.messageQueue.size(); k++) {
						byte entry[] = (byte[]) GameEngine.messageQueue
								.elementAt(k);
						dataStream.writeInt(entry.length);
						for (int m = 0; m < entry.length; m++)
							dataStream.writeByte(entry[m]);

					}

				}
				savedStates = null;
				dataStream.writeByte(GameEngine.lastMenuOption);
				dataStream.writeInt(GameMap.markedStage);
				dataStream.writeInt(GameMap.markerX);
				dataStream.writeInt(GameMap.markerY);
				for (int k = 0; k < GameTables.itemCosts.length; k++) {
					for (int m = 0; m < GameTables.itemCosts[k].length; m++)
						dataStream.writeShort(GameTables.itemCosts[k][m]);

				}

				dataStream.writeByte(GameEngine.partySlots.length);
				for (int k = 0; k < GameEngine.partySlots.length; k++)
					dataStream.writeByte(GameEngine.partySlots[k]);

				for (int k = 0; k < 4; k++) {
					dataStream.writeByte(GameEngine.party[k].visible);
					dataStream.writeShort(GameEngine.party[k].hp);
					dataStream.writeShort(GameEngine.party[k].mp);
					dataStream.writeShort(GameEngine.party[k].attack);
					dataStream.writeShort(GameEngine.party[k].defense);
					for (int m = 0; m < GameEngine.party[k].equipment.length; m++) {
						for (int n = 0; n < GameEngine.party[k].equipment[m].length; n++)
							dataStream.writeByte(GameEngine.party[k].equipment[m][n]);

					}

					dataStream
							.writeByte(GameEngine.party[k].skills == null ? 0
									: GameEngine.party[k].skills.length);
					if (GameEngine.party[k].skills != null) {
						for (int m = 0; m < GameEngine.party[k].skills.length; m++)
							dataStream
									.writeByte(GameEngine.party[k].skills[m]);

					}
					dataStream
							.writeByte(GameEngine.party[k].learned == null ? 0
									: GameEngine.party[k].learned.length);
					if (GameEngine.party[k].learned != null) {
						for (int m = 0; m < GameEngine.party[k].learned.length; m++) {
							for (int n = 0; n < GameEngine.party[k].learned[m].length; n++)
								dataStream
										.writeByte(GameEngine.party[k].learned[m][n]);

						}

					}
				}

				byte data[] = saveBuffer.toByteArray();
				saveBuffer.close();
				dataStream.close();
				// Overwrite the existing save record, or create it if there is none yet
				try {
					recordStore.setRecord(1, data, 0, data.length);
				} catch (Exception exception1) {
					recordStore.addRecord(data, 0, data.length);
				}
				recordStore.closeRecordStore();
				break;
			} catch (Exception exception) {
				exception.printStackTrace();
				saveSlot = 0;
				saving = false;
				showText(new String[] { "\u4fdd\u5b58\u51fa\u9519\uff01" });
				return false;
			}
		case 8:
			return true;
		default:
			break;
		}
		saveSlot++;
		return false;
	}

	private boolean loadState(int i, boolean flag) {
		int i2;
		openStore();
		try {
			ByteArrayInputStream input = new ByteArrayInputStream(recordStore.getRecord(1));
			DataInputStream dataInput = new DataInputStream(input);
			i2 = dataInput.readByte();
			saveSlots[0] = new byte[i2];
			saveBuffers[0] = new byte[i2];
			for (int k = 0; k < saveSlots[0].length; k++)
				saveSlots[0][k] = dataInput.readByte();

			for (int k = 0; k < saveBuffers[0].length; k++)
				saveBuffers[0][k] = dataInput.readByte();

			if (flag) {
				if (saveBuffers[0][0] == 0) {
					System.out.println("allInit");
					GameEngine.resetWorld();
					input.close();
					dataInput.close();
					recordStore.closeRecordStore();
					return false;
				}
				SceneLoader.tempBuffer = new byte[300];
				for (int k = 0; k < 300; k++)
					SceneLoader.tempBuffer[k] = dataInput.readByte();

				GameEngine.targetX = dataInput.readShort();
				GameEngine.targetY = dataInput.readShort();
				GameEngine.targetDir = dataInput.readShort();
				GameEngine.targetActive = dataInput.readBoolean();
				GameEngine.currentNpc = dataInput.readByte();
				selectedSlot = dataInput.readByte();
				GameEngine.saveSlot = dataInput.readByte();
				lastKey = dataInput.readShort();
				colorShift = dataInput.readByte();
				GameEngine.learnedSkills = new Vector<Integer>();
				i2 = dataInput.readInt();
				if (i2 != 0) {
					savedStates = new byte[1][i2];
					for (int k = 0; k < i2; k++) {
						savedStates[0][k] = dataInput.readByte();
						GameEngine.learnedSkills.addElement(new Integer(
								savedStates[0][k]));
					}

				}
				GameMap.slotCount = dataInput.readByte();
				GameEngine.money = dataInput.readInt();
				GameEngine.skillPoints = dataInput.readShort();
				GameEngine.difficultyLevel = dataInput.readByte();
				GameEngine.maxSlots = dataInput.readByte();
				GameEngine.maxWeight = dataInput.readShort();
				GameEngine.stepSpeed = dataInput.readByte();
				GameEngine.recoverSpeed = dataInput.readByte();
				GameEngine.timeLimit = dataInput.readShort();
				GameEngine.timeBonusPercent = dataInput.readByte();
				GameEngine.gameSpeed = dataInput.readByte();
				GameEngine.equipmentBag = new Vector<byte[]>();
				i2 = dataInput.readInt();
				if (i2 != 0) {
					savedStates = new byte[i2][3];
					for (int k = 0; k < i2; k++) {
						for (int m = 0; m < 3; m++)
							savedStates[k][m] = dataInput.readByte();

						GameEngine.equipmentBag.addElement(new byte[] {
								savedStates[k][0], savedStates[k][1],
								savedStates[k][2] });
					}

				}
				GameEngine.itemBag = new Vector<byte[]>();
				i2 = dataInput.readInt();
				if (i2 != 0) {
					savedStates = new byte[i2][3];
					for (int k = 0; k < i2; k++) {
						for (int m = 0; m < 3; m++)
							savedStates[k][m] = dataInput.readByte();

						GameEngine.itemBag.addElement(new byte[] {
								savedStates[k][0], savedStates[k][1],
								savedStates[k][2] });
					}

				}
				GameEngine.materialBag = new Vector<byte[]>();
				i2 = dataInput.readInt();
				if (i2 != 0) {
					savedStates = new byte[i2][3];
					for (int k = 0; k < i2; k++) {
						for (int m = 0; m < 3; m++)
							savedStates[k][m] = dataInput.readByte();

						GameEngine.materialBag.addElement(new byte[] {
								savedStates[k][0], savedStates[k][1],
								savedStates[k][2] });
					}

				}
				GameEngine.herbBag = new Vector<byte[]>();
				i2 = dataInput.readInt();
				if (i2 != 0) {
					savedStates = new byte[i2][3];
					for (int k = 0; k < i2; k++) {
						for (int m = 0; m < 3; m++)
							savedStates[k][m] = dataInput.readByte();

						GameEngine.herbBag.addElement(new byte[] {
								savedStates[k][0], savedStates[k][1],
								savedStates[k][2] });
					}

				}
				GameEngine.learnedDishes = new Vector<Integer>();
				i2 = dataInput.readInt();
				if (i2 != 0) {
					savedStates = new byte[1][i2];
					for (int k = 0; k < i2; k++) {
						savedStates[0][k] = dataInput.readByte();
						GameEngine.learnedDishes.addElement(new Integer(
								savedStates[0][k]));
					}

				}
				GameEngine.learnedFormulas = new Vector<Integer>();
				i2 = dataInput.readInt();
				if (i2 != 0) {
					savedStates = new byte[1][i2];
					for (int k = 0; k < i2; k++) {
						savedStates[0][k] = dataInput.readByte();
						GameEngine.learnedFormulas.addElement(new Integer(
								savedStates[0][k]));
					}

				}
				GameEngine.pendingEvents = new Vector<Integer>();
				i2 = dataInput.readInt();
				if (i2 != 0) {
					savedStates = new byte[1][i2];
					for (int k = 0; k < i2; k++) {
						savedStates[0][k] = dataInput.readByte();
						GameEngine.pendingEvents.addElement(new Integer(
								savedStates[0][k]));
					}

				}
				GameEngine.messageQueue = new Vector<byte[]>();
				i2 = dataInput.readInt();
				if (i2 != 0) {
					for (int k = 0; k < i2; k++) {
						int length = dataInput.readInt();
						byte entry[] = new byte[length];
						for (int m = 0; m < length; m++)
							entry[m] = dataInput.readByte();

						GameEngine.messageQueue.addElement(entry);
					}

				}
				savedStates = null;
				GameEngine.lastMenuOption = dataInput.readByte();
				GameMap.markedStage = dataInput.readInt();
				GameMap.markerX = dataInput.readInt();
				GameMap.markerY = dataInput.readInt();
				for (int k = 0; k < GameTables.itemCosts.length; k++) {
					for (int m = 0; m < GameTables.itemCosts[k].length; m++)
						GameTables.itemCosts[k][m] = dataInput
								.readShort();

				}

				i2 = dataInput.readByte();
				GameEngine.partySlots = new byte[i2];
				for (int k = 0; k < GameEngine.partySlots.length; k++)
					GameEngine.partySlots[k] = dataInput.readByte();

				for (int k = 0; k < 4; k++) {
					GameEngine.party[k].visible = dataInput.readByte();
					GameEngine.party[k].hp = dataInput.readShort();
					GameEngine.party[k].mp = dataInput.readShort();
					GameEngine.party[k].attack = dataInput.readShort();
					GameEngine.party[k].defense = dataInput.readShort();
					for (int m = 0; m < GameEngine.party[k].equipment.length; m++) {
						for (int n = 0; n < GameEngine.party[k].equipment[m].length; n++)
							GameEngine.party[k].equipment[m][n] = dataInput
									.readByte();

					}

					i2 = dataInput.readByte();
					if (i2 != 0) {
						GameEngine.party[k].skills = new byte[i2];
						for (int m = 0; m < GameEngine.party[k].skills.length; m++)
							GameEngine.party[k].skills[m] = dataInput
									.readByte();

					}
					i2 = dataInput.readByte();
					if (i2 != 0) {
						GameEngine.party[k].learned = new byte[i2][2];
						for (int m = 0; m < GameEngine.party[k].learned.length; m++) {
							for (int n = 0; n < GameEngine.party[k].learned[m].length; n++)
								GameEngine.party[k].learned[m][n] = dataInput
										.readByte();

						}

					}
				}

				scrollOffset = 0;
			}
			input.close();
			dataInput.close();
			recordStore.closeRecordStore();
			return true;
		} catch (Exception exception) {
			exception.printStackTrace();
			return false;
		}
	}

	public static int lineHeight;
	static short lastKey;
	static byte backCode;
	static byte colorShift;
	private static byte[][] saveBuffers;
	private static byte[][] saveSlots;
	public static short scrollOffset;
	boolean saving;
	private byte[][] savedStates;
	private static RecordStore recordStore;
	private byte selectedSlot;
	private byte saveSlot;
}
