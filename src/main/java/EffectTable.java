/*
 * Keeps a list of running visual effects, each an int array {x, y, script step, effect type, flip,
 * layer, ticks left}. addEffect admits only the types allowed in the current menu mode, and
 * updateEffects advances and draws each effect every frame through SpriteQueue. The frame, flip,
 * duration and offsets for each step come from GameTables.scriptTable. Effects that reach the end
 * of their script are removed, and their icon ids are recorded in a small ring buffer.
 */
import java.util.Vector;

public final class EffectTable {
  /**
   * Each element is an int[7] built by addEffect; updateEffects changes the step and tick fields
   * in place and removes finished entries.
   */
  public static Vector effects = new Vector();
  /**
   * Effect types accepted while GameCanvas.menuMode is 7.
   */
  static byte[] typesA = new byte[] {
    15, 16, 17, 18, 29
  };
  /**
   * Effect types accepted in every other menu mode.
   */
  static byte[] typesB = new byte[] {
    10, 11, 14, 26, 31, 32, 36, 43, 45
  };
  private static GameEngine renderer;
  /**
   * Ring buffer of icon ids from effects that ran to the end of their script; removedCount is the
   * next slot to write, and after 10 entries it wraps so the oldest ids get overwritten.
   */
  static short[] removedIds = new short[10];
  static byte removedCount = 0;

  public EffectTable(GameEngine renderer) {
    EffectTable.renderer = renderer;
  }

  public static void updateEffects() {
    for (int n = 0; n < effects.size(); n++) {
      int effs[] = (int[]) effects.elementAt(n);
      byte type = (byte) effs[3];
      byte where = (byte) effs[3];
      byte key = where;
      // Some types borrow another type's icon and key: 2 uses 1, 16 uses 15 and 18 uses 17; 39
      // keeps icon "eft39" but reads script and layer rows 38.
      switch (where) {
        case 2:
          type = 1;
          key = 1;
          break;
        case 16:
          type = 15;
          key = 15;
          break;
        case 18:
          type = 17;
          key = 17;
          break;
        case 39:
          type = 39;
          key = 38;
          where = 38;
      }
      short id;
      // An effect whose icon is not found is dropped at once; n is decremented so the element that
      // shifts into slot n is not skipped.
      if (
        (id = GameEngine.indexOfIcon("eft" + type)) ==
          -1) {
        effects.removeElementAt(n);
        n--;
      }
      else {
        byte draw = where;
        int layer = effs[5];
        byte frame = GameTables.scriptTable[draw][0][effs[2]][
          0];
        byte flipped = (byte) (effs[4] == 1 ?
              (GameTables.scriptTable[draw][0][effs[2]][1] ^ 1) :
              GameTables.scriptTable[draw][0][effs[2]][1]);
        // Ticks left is zero for a fresh effect or a new step, so the step's duration is loaded
        // from column 2 of its script row.
        if (effs[6] <= 0) {
          effs[6] = GameTables.scriptTable[draw][0][effs[2]][2];
        }
        // Columns 3 to 5 hold offsets that are negated here; dx applies when unflipped (effs[4] ==
        // 0) and dxFlip otherwise.
        byte dx = (byte) -GameTables.scriptTable[draw][0][
          effs[2]][3];
        byte dxFlip = (byte) -GameTables.scriptTable[draw][0][
          effs[2]][4];
        byte dy = (byte) -GameTables.scriptTable[draw][0][
          effs[2]][5];
        byte flag = key;
        // Which tables exist for the key picks the draw call: no layerC draws a single image,
        // layerC without layerD draws a tiled image using layerC[frame], and both draw a
        // multi-part sprite; keys 23 and 25 are skipped in their modes.
        if (GameTables.layerC[flag] == null) {
          SpriteQueue.addImage(id,
                                effs[0] + (effs[4] == 0 ? dx : dxFlip),
                                effs[1] +
                                dy, 36, flipped, layer);
        }
        else if (GameTables.layerD[flag] == null) {
          if (flag != 23) {
            SpriteQueue.addTiledImage(id,
                                       effs[0] +
                                       (effs[4] == 0 ? dx : dxFlip),
                                       effs[1] +
                                       dy,
                                       GameTables.
                                       layerC[flag][frame], 36,
                                       flipped,
                                       layer);
          }
        }
        else {
          if (flag != 25) {
            SpriteQueue.drawSprites(id, GameTables.layerD[
                                      flag],
                                      GameTables.layerC[flag],
                                      effs[0] +
                                      (effs[4] == 0 ? dx : dxFlip),
                                      effs[1] +
                                      dy, frame, flipped != 0,
                                      layer);
          }
        }
        // Example: a step with duration 3 is drawn on three calls, and then effs[2] moves on to
        // the next step.
        effs[6]--;
        if (effs[6] <= 0) {
          effs[2]++;
        }
        // Once the step index passes the last script row, the effect is removed and its icon id is
        // logged.
        if (effs[2] >= GameTables.scriptTable[where][0].length) {
          effects.removeElementAt(n);
          removedIds[removedCount] = id;
          removedCount = (byte) ((removedCount + 1) % removedIds.length);
          n--;
        }
      }
    }
  }

  /**
   * Listed types are first mapped to 0, and 0 is in neither list as initialised, so they are not
   * added; any type not in the active list is silently ignored.
   */
  public static void addEffect(int x, int y, int effect, int flip,
                               int layer) {
    switch (effect) {
      case 5:
      case 7:
      case 8:
      case 9:
      case 22:
      case 23:
      case 24:
      case 25:
      case 27:
      case 33:
      case 37:
      case 40:
      case 42:
      case 44:
      case 49:
        effect = 0;
        break;
    }
    if (GameCanvas.menuMode == 7) {
      for (int i = 0; i < typesA.length; i++) {
        if (effect == typesA[i]) {
          // New entries start at step 0 with 0 ticks, so their first update loads the duration.
          effects.addElement(new int[] {
                             x, y, 0, effect, flip, layer, 0});
        }
      }
    }
    else {
      for (int i = 0; i < typesB.length;
           i++) {
        if (effect == typesB[i]) {
          effects.addElement(new int[] {
                             x, y, 0, effect, flip, layer, 0});
        }
      }
    }
  }
}
