/*
 * Loads a scene resource "/scene/<n>.s" into a set of EventScript actors and runs them each tick.
 * Scripts are sorted by their first command into one init script, map scripts (activeIndices) and
 * battle scripts (passiveIndices). updateActors runs the map scripts, and tickBattleScripts runs
 * the battle scripts picked by selection. loadScene must run before updateActors, which reads
 * actors and activeIndices; reset clears that state.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class SceneLoader {
  /**
   * Index of the init script in actors, or -1 when the scene has none.
   */
  private static int initIndex = -1;
  private static byte[] activeIndices;
  private static byte[] passiveIndices;
  static boolean ready = true;
  static byte[] tempBuffer = new byte[300];
  static int tempValue;
  private static EventScript[] actors;
  static int currentIndex = -1;
  /**
   * Positions into passiveIndices; while null, no battle script runs.
   */
  public static int[] selection;

  public static void reset() {
    activeIndices = null;
    actors = null;
    passiveIndices = null;
    selection = null;
  }

  public static void updateActors() {
    // While EventScript.counter is positive, each tick only counts it down, pausing all scripts.
    if (EventScript.counter > 0) {
      EventScript.counter--;
      return;
    }
    currentIndex = -1;
    // A waiting map script takes exclusive control, and only the first one found is updated;
    // otherwise every map script updates. Example: with activeIndices {2,5} and actor 5 waiting,
    // only actor 5 updates this tick.
    for (int data = 0; data < activeIndices.length; data++) {
      if (actors[activeIndices[data]].waiting) {
        currentIndex = activeIndices[data];
        break;
      }
    }
    if (currentIndex == -1) {
      for (int index = 0; index < activeIndices.length; index++) {
        actors[activeIndices[index]].update();
      }
    }
    else {
      actors[currentIndex].update();
    }
  }

  public static boolean isInitDone() {
    // With no init script, the scene counts as initialised at once.
    if (initIndex == -1) {
      return true;
    }
    return actors[initIndex].isFinished();
  }

  public static void loadScene(byte sceneNumber) throws
      IOException {
    ready = true;
    // Cleared before reading, so a missing resource leaves no map scripts from the previous scene;
    // passiveIndices is not cleared here.
    activeIndices = new byte[0];
    initIndex = -1;
    EventScript.reset();
    InputStream is =
        SceneLoader.class.
        getResourceAsStream("/scene/" + sceneNumber + ".s");

    if (is == null) {
      System.out.println("loadScript : \'SPackage.dat\' not found !!!");
      return;
    }

    DataInputStream dis = new DataInputStream(is);
    // The file is a sequence of big-endian, count-prefixed blocks read in a fixed order: header,
    // NPC tables, actors with code and branches, strings, ints and arrays. Reading out of order
    // would misalign every later field.
    short headerCount = dis.readShort();
    short[] header = new short[headerCount];
    for (int index = 0; index < headerCount; index++) {
      header[index] = dis.readShort();
    }
    short[][] tables = new short[dis.readShort()][];
    for (int index = 0; index < tables.length; index++) {
      tables[index] = new short[dis.readShort()];
      for (int j = 0; j < tables[index].length; j++) {
        tables[index][j] = dis.readShort();
      }
    }
    Vector activeList = new Vector();
    Vector passiveList = new Vector();
    short actorCount = dis.readShort();
    actors = new EventScript[actorCount];
    for (int index = 0; index < actorCount; index++) {
      actors[index] = new EventScript();
      short commandCount = dis.readShort();
      actors[index].rawCode = new short[commandCount];
      for (int j = 0; j < commandCount; j++) {
        actors[index].rawCode[j] = dis.readShort();
      }
      short branchCount = dis.readShort();
      short[][] branches = new short[branchCount][];
      for (int j = 0; j < branchCount; j++) {
        short branchLength = dis.readShort();
        branches[j] = new short[branchLength];
        for (int m = 0; m < branchLength; m++) {
          branches[j][m] = dis.readShort();
        }
      }
      actors[index].load(branches);
      // the first command decides whether the script is the scene's init script, a map script or a battle script
      switch (EventScript.typeOf(actors[index].rawCode[0])) {
        case 0:
          initIndex = index;
          break;
        case 1:
          // Indices are stored as strings and parsed back into bytes, so actor indices must stay
          // below 128.
          activeList.addElement("" + index);
          break;
        case 2:
          passiveList.addElement("" + index);
          break;
      }
    }
    // If a list is empty, activeIndices stays the empty array while passiveIndices keeps its
    // earlier value.
    if (!activeList.isEmpty()) {
      activeIndices = new byte[activeList.size()];
      for (int index = 0; index < activeIndices.length; index++) {
        activeIndices[index] =
            Byte.parseByte(activeList.elementAt(index).toString());
      }
    }
    if (!passiveList.isEmpty()) {
      passiveIndices = new byte[passiveList.size()];
      for (int index = 0; index < passiveIndices.length; index++) {
        passiveIndices[index] =
            Byte.parseByte(passiveList.elementAt(index).toString());
      }
    }
    short stringCount = dis.readShort();
    EventScript.stringTable = new String[stringCount];
    for (int index = 0; index < stringCount; index++) {
      byte[] bytes = new byte[dis.readShort()];
      dis.readFully(bytes);
      // Each string is a length-prefixed run of UTF-8 bytes.
      EventScript.stringTable[index] = new String(bytes, "UTF-8");
    }
    short valueCount = dis.readShort();
    EventScript.intTable = new int[valueCount];
    for (int index = 0; index < valueCount; index++) {
      EventScript.intTable[index] = dis.readInt();
    }
    short tableCount = dis.readShort();
    EventScript.arrayTable = new short[tableCount][];
    for (int index = 0; index < tableCount; index++) {
      short tableLength = dis.readShort();
      EventScript.arrayTable[index] = new short[tableLength];
      for (int j = 0; j < tableLength; j++) {
        EventScript.arrayTable[index][j] = dis.readShort();
      }
    }
    // The header and NPC tables are applied only after the whole file is read, and parseHeader
    // runs last, once the string, int and array tables are in place.
    GameEngine.screen.applyConfig(header);
    GameEngine.loadNpcs(tables);
    for (int index = 0; index < actors.length; index++) {
      actors[index].parseHeader();
    }
    dis.close();
    is.close();
  }

  /**
   * Reads a whole resource as UTF-8 text in 2048-byte chunks; it returns null if reading fails,
   * including a missing resource, because the null stream throws inside the try.
   */
  static String readResource(String fileName) {
    InputStream instream =
        SceneLoader.class.
        getResourceAsStream(fileName);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    String s = null;
    try {
      int len;
      byte[] bytes = new byte[2048];
      while ( (len = instream.read(bytes)) > 0) {
        dos.write(bytes, 0, len);
      }
      s = new String(bos.toByteArray(), "UTF-8");
      instream.close();
      dos.close();
      bos.close();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return s;
  }

  /**
   * True when any selected battle script is waiting.
   */
  public static boolean hasActiveActors() {
    if (passiveIndices == null || selection == null) {
      return false;
    }
    for (int index = 0; index < selection.length; index++) {
      if (actors[passiveIndices[selection[index]]].waiting) {
        return true;
      }
    }
    return false;
  }

  public static void tickBattleScripts() {
    // Shares the pause counter with updateActors; battle scripts advance only once it reaches
    // zero.
    if (EventScript.counter > 0) {
      EventScript.counter--;
      return;
    }
    if (passiveIndices == null || selection == null) {
      return;
    }
    for (int data = 0; data < selection.length; data++) {
      actors[passiveIndices[selection[data]]].advance();
    }
  }
}
