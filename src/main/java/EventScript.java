/*
 * Each instance turns a script's raw lines into a tree of Vector blocks, where slot strings and a
 * per-entry state word record progress, and a static string pool maps every entry to a path label.
 * parseHeader reads the trigger kind from rawCode, and update tests that trigger each frame and
 * then drives the tree through runBlock. runBlock executes one ordinary command per call in a
 * sequential block, and every pending command in a type 0 block. Completion flows back through
 * runEntry and resolveBranch, which mark the labelled entry done and advance or close each
 * enclosing block; opcodes 8, 14 and 17 instead give their label position to a callback or
 * listener and return without completing. Command arguments are tagged shorts resolved against the
 * static tables, and strings go through small recursive boolean and integer parsers that read and
 * write game state by name.
 */
import java.util.Vector;

// Interprets compiled event scripts: builds nested command blocks from the
// raw opcode lines, steps through them and evaluates the script's
// boolean and integer expressions.
public final class EventScript {
    /**
     * Tables that decodeInt, decodeBool, decodeString and decodeArray index with the low 13 bits
     * of a tagged value; they are static, so every loaded script reads the same tables, and
     * reset() sets them to null.
     */
    static String[] stringTable;
    static int[] intTable;
    static short[][] arrayTable;

    /**
     * Labels of every entry built by any instance, in creation order; entry[1] holds the position
     * of its label here, and runEntry turns that position back into a label path. Because the pool
     * is shared and only cleared by reset(), labels from all loaded scripts accumulate in it.
     */
    private static Vector stringPool;

    /**
     * Root block of the command tree built by load; runBlock, resolveBranch and resetVector all
     * start their walks from here.
     */
    private Vector commands;
    /**
     * Index into SceneLoader.tempBuffer taken from the header; a negative value means the script
     * has no flag, and while the flag byte is nonzero update and advance do nothing.
     */
    private int eventIndex;

    /**
     * Set by opcode 9 and not read in this class; buildBlock declares a local of the same name
     * that hides it.
     */
    static int counter;

    /**
     * Header line read by parseHeader, which sets it to null after reading slots 1 to 3, so
     * parseHeader can run only once per instance.
     */
    short[] rawCode;

    /**
     * Set by opcode 81; the next update then resets the tree when the flag allows, marks
     * SceneLoader ready and restores the hooked NPC.
     */
    private boolean endPending;

    /**
     * Index of the NPC whose fields were saved when a sprite trigger fired, or -1 when none is
     * held; restoreSaved writes the saved fields back and clears it.
     */
    static int hookIndex;
    /**
     * Snapshot of the hooked NPC taken in update before its fields are overwritten; the fields
     * pair in order with the Sprite fields behavior, animFrame, frameTimer, state, nextState,
     * lastDirection, direction, animDir and queuedDirection.
     */
    private static byte savedBehavior;
    private static int savedOffset;
    private static byte savedPhase;
    private static byte savedKind;
    private static byte savedCount;
    private static int savedSpeed;
    private static int savedTimer;
    private static int savedBoundA;
    private static int savedBoundB;

    /**
     * Trigger kind chosen by parseHeader: 0 area, 1 sprite, 2 null (fires at once), 3 nextArea, 4
     * expression, and -1 for any other type word, which no case in update handles, so such a
     * script never fires.
     */
    private int mode;
    /**
     * NPC indices from a sprite header; any of them whose box contains the probe point can fire
     * the event.
     */
    private int[] spriteIndices;
    /**
     * Rectangle from an area or nextArea header passed to SpriteQueue.rectsOverlap, with its first
     * value already reduced by one.
     */
    private int[] areaBounds;
    /**
     * Boolean expression text from an expression header, re-evaluated by update on each check.
     */
    private String expression;
    /**
     * True while the script is running; update keeps calling runBlock as long as it is set and
     * only tests triggers while it is clear.
     */
    boolean waiting;
    /**
     * Arming flag for area triggers: while true the probe must first be seen outside the area
     * before an overlap can fire, so an event does not fire again while the player is still
     * standing in it.
     */
    private boolean firstCheck;
    /**
     * Holds the header flag from rawCode[3]; for area triggers true means the confirm key must be
     * held inside the area.
     */
    private boolean spriteTouched;
    /**
     * Set by opcode 45 and consumed by opcode 1 or 81, which switch the canvas to state 12 with
     * saving turned on.
     */
    private boolean flagPending;
    /**
     * frameDelay saved by opcode 118 for opcode 119 to restore; it is 0 until 118 has run.
     */
    private short savedSound;
    /**
     * Position in GameCanvas.messages used by opcode 126, wrapping back to 0 after the last
     * message.
     */
    private byte textIndex;

    /**
     * Return point written by opcode 75 or by schedule when the destination is 83, and used by
     * opcodes 76 and 127 to schedule the way back.
     */
    private static int returnScene;
    private static int returnX;
    private static int returnY;
    private static int returnDir;

    /**
     * Scene change recorded by schedule and applied by applyPending, which opcodes 1 and 81 call
     * while hasPending is set.
     */
    private static int pendingScene;
    private static int pendingX;
    private static int pendingY;
    private static int pendingDir;
    private static boolean pendingVisible;
    static boolean hasPending;

    /**
     * Scratch results of the negation prefix scan in evalBoolExpr and evalIntExpr; both parsers
     * copy them to a local before recursing, since each nested call resets them.
     */
    private static boolean negatedEval;
    private static boolean negatedNumeric;

    /**
     * Set by opcode 22; opcode 1 merely clears it, while opcode 81 also finishes the action
     * controller and switches the canvas to state 14.
     */
    static boolean refreshPending;

    static {
        // The pool starts empty and no NPC is hooked; the return point defaults to scene 83 at
        // 160, 288 until opcode 75 or schedule(83, ...) overwrites it.
        stringPool = new Vector();
        hookIndex = -1;
        savedPhase = 0;
        returnScene = 83;
        returnX = 160;
        returnY = 288;
        negatedEval = false;
        negatedNumeric = false;
    }

    public EventScript() {
        // The tree is empty until load; firstCheck starts true, so an area trigger first needs the
        // probe to be outside the area.
        commands = new Vector();
        endPending = false;
        firstCheck = true;
        textIndex = 0;
    }

    // The top three bits of a tagged value select its kind, the rest is an index or literal.
    static int decodeInt(short tagged) {
        // Shifting the sign-extended short and then masking with 7 still yields the top three
        // bits, so negative shorts decode correctly. Example: 0xA005 gives kind 5 and index 5,
        // which is the literal 5; 0xC003 gives kind 6 and returns -3. Kinds without a case return
        // Integer.MAX_VALUE.
        int type = tagged >> 13 & 7;
        int index = tagged & 8191;
        switch (type) {
        case 0:
            return parseValue(stringTable[index]);
        case 4:
            return intTable[index];
        case 5:
            return index;
        case 6:
            return -index;
        default:
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Kind 1 evaluates the indexed string as a boolean expression; kind 7 is a literal that is
     * true only when the index bits are 0, so 0xE000 is true and 0xE001 is false; all other kinds
     * give false.
     */
    static boolean decodeBool(short tagged) {
        int type = tagged >> 13 & 7;
        int index = tagged & 8191;
        switch (type) {
        case 1:
            return evalBoolExpr(stringTable[index]);
        case 7:
            if (index == 0) {
                return true;
            }
            return false;
        default:
            return false;
        }
    }

    /**
     * The kind bits are ignored here. An index of 8191 (all 13 bits set) returns the text "null",
     * which the header parser and opcode 21 compare against; any other index goes through
     * expandTemplate so that <int_...> tags are filled in.
     */
    static String decodeString(short tagged) {
        int index;
        if ((index = tagged & 8191) == 8191) {
            return "null";
        }
        return expandTemplate(stringTable[index]);
    }

    /**
     * As with strings, index 8191 means no array and gives null; otherwise the table's own array
     * is returned, so a caller that writes into it, as opcode 121 does, changes the table entry.
     */
    static short[] decodeArray(short tagged) {
        int index;
        if ((index = tagged & 8191) == 8191) {
            return null;
        }
        return arrayTable[index];
    }

    // Actor kind (0 scene init, 1 map event, 2 battle event) from the literal in rawCode[0];
    // runs before the tables are read, so only the index bits are decoded.
    static int typeOf(short tagged) {
        return tagged & 8191;
    }

    /**
     * Clears the shared pool and the tables; entries already built keep pool positions in
     * entry[1], so their labels can no longer be looked up after this.
     */
    static void reset() {
        stringPool.removeAllElements();
        stringTable = null;
        intTable = null;
        arrayTable = null;
    }

    /**
     * Builds the root as a sequential (type 1) block over every line with an empty label prefix,
     * so its entries are labelled "|3", "|4" and so on.
     */
    public final void load(short[][] rawLines) {
        commands = buildBlock(rawLines, 0, rawLines.length, "", 1);
    }

    /**
     * Reads the event flag index from rawCode[1] and the header text from rawCode[2]; everything
     * after the first space is split on commas, and the first part picks the trigger kind.
     * Example: "ev area,10,20,32,16" gives mode 0 and areaBounds {9, 20, 32, 16}. If rawCode[2]
     * carries index 8191 the text is "null", indexOf finds no space, the whole string is kept, and
     * mode becomes 2.
     */
    public final void parseHeader() {
        int cmdCode = decodeInt(rawCode[1]);
        eventIndex = cmdCode;
        String headerStr = decodeString(rawCode[2]);
        String argsRaw = headerStr.substring(headerStr.indexOf(32) + 1,
                headerStr.length());
        String[] parts = split(argsRaw, ",");
        String type = parts[0];
        if (type.equals("area")) {
            mode = 0;
            areaBounds = new int[] {
                    parseValue(parts[1]) - 1,
                    parseValue(parts[2]),
                    parseValue(parts[3]),
                    parseValue(parts[4])
            };
        } else if (type.equals("nextArea")) {
            mode = 3;
            areaBounds = new int[] {
                    parseValue(parts[1]) - 1,
                    parseValue(parts[2]),
                    parseValue(parts[3]),
                    parseValue(parts[4])
            };
        } else if (type.equals("sprite")) {
            spriteIndices = new int[parts.length - 1];
            int i = 0;
            while (i < spriteIndices.length) {
                spriteIndices[i] = parseValue(parts[i + 1]);
                i++;
            }
            mode = 1;
            spriteTouched = false;
        } else if (type.equals("null")) {
            mode = 2;
        } else if (type.equals("expression")) {
            mode = 4;
            expression = parts[1];
        } else {
            mode = -1;
        }
        // This runs after the type branches, so it overrides the false that the sprite branch set.
        spriteTouched = decodeBool(rawCode[3]);
        rawCode = null;
    }

    /**
     * Per-frame driver: while the script is idle and SceneLoader.ready is set, it tests the
     * trigger chosen by mode. It then runs the tree each frame until the root status reaches 2,
     * restores any hooked NPC and, if the flag is still clear, resets the tree so it can fire
     * again.
     */
    public final void update() {
        // A nonzero flag byte freezes this script completely, including a run already in progress.
        if (eventIndex >= 0
                && SceneLoader.tempBuffer[eventIndex] != 0) {
            return;
        }
        if (!waiting && SceneLoader.ready) {
            boolean triggered = false;
            int px = GameEngine.npcs[GameEngine.currentNpc].cellX;
            int py = GameEngine.npcs[GameEngine.currentNpc].cellY;
            // Triggers are only tested while the current NPC's posX equals its cellX and its posY
            // equals cellY + 1; on other frames the tests are skipped.
            if (GameEngine.npcs[GameEngine.currentNpc].posX == px
                    && GameEngine.npcs[GameEngine.currentNpc].posY == py + 1) {
                // Sprite and nextArea triggers probe a point ahead of the player based on
                // lastDirection. Example: cell (100, 50) with lastDirection 1 probes (124, 42).
                // Area triggers use the cell itself.
                if (mode == 1 || mode == 3) {
                    switch (GameEngine.npcs[GameEngine.currentNpc].lastDirection) {
                    case 0:
                        px += 8;
                        py -= 24;
                        break;
                    case 1:
                        px += 24;
                        py -= 8;
                        break;
                    case 2:
                        px += 8;
                        py += 8;
                        break;
                    case 3:
                        px -= 8;
                        py -= 8;
                        break;
                    default:
                        break;
                    }
                }
                switch (mode) {
                case 0:
                case 3:
                    // While unarmed, an overlap does nothing; the first frame the probe is outside
                    // the area arms the trigger.
                    if (firstCheck) {
                        if (!SpriteQueue.rectsOverlap(
                                px,
                                py,
                                0,
                                0,
                                areaBounds[0],
                                areaBounds[1],
                                areaBounds[2],
                                areaBounds[3])) {
                            firstCheck = false;
                        }
                    } else if (SpriteQueue.rectsOverlap(
                            px,
                            py,
                            0,
                            0,
                            areaBounds[0],
                            areaBounds[1],
                            areaBounds[2],
                            areaBounds[3])) {
                        // Without the header flag the event fires on entry and disarms itself, so
                        // it waits for the player to leave again; with the flag it needs the
                        // confirm key and stays armed.
                        if (!spriteTouched) {
                            firstCheck = true;
                            triggered = true;
                        } else if (GameCanvas.confirmHeld) {
                            triggered = true;
                        }
                    }
                    break;
                case 1:
                    // Fires for the first listed NPC that is visible and whose 16 by 16 box at
                    // posX, posY contains the probe point, and only while confirm is held.
                    if (spriteIndices != null && GameCanvas.confirmHeld) {
                        int si = 0;
                        while (si < spriteIndices.length) {
                            if (!GameEngine.npcs[spriteIndices[si]].visible
                                    || !SpriteQueue.rectsOverlap(
                                            px,
                                            py,
                                            0,
                                            0,
                                            GameEngine.npcs[spriteIndices[si]].posX,
                                            GameEngine.npcs[spriteIndices[si]].posY,
                                            16,
                                            16)) {
                                si++;
                                continue;
                            }
                            triggered = true;
                            hookIndex = spriteIndices[si];
                            Sprite hookSprite;
                            // The NPC's fields are copied to the static snapshot before they are
                            // changed, and hookIndex remembers which NPC to restore when the event
                            // ends.
                            savedBehavior = (hookSprite = GameEngine.npcs[spriteIndices[si]]).behavior;
                            savedOffset = hookSprite.animFrame;
                            savedPhase = hookSprite.frameTimer;
                            savedKind = hookSprite.state;
                            savedCount = hookSprite.nextState;
                            savedSpeed = hookSprite.lastDirection;
                            savedTimer = hookSprite.direction;
                            savedBoundA = hookSprite.animDir;
                            savedBoundB = hookSprite.queuedDirection;
                            hookSprite.behavior = 0;
                            int dir = GameEngine.npcs[GameEngine.currentNpc].lastDirection;
                            // XOR with 2 maps direction 0 to 2 and 1 to 3 and back, turning the
                            // NPC toward the player; only NPCs in state -1 or -2 are reset this
                            // way, and others keep their animation.
                            int opposite = dir ^ 2;
                            if (hookSprite.state == -1
                                    || hookSprite.state == -2) {
                                hookSprite.state = -1;
                                hookSprite.nextState = -1;
                                hookSprite.frameTimer = 0;
                                hookSprite.animFrame = 0;
                                hookSprite.animDir = opposite;
                                hookSprite.queuedDirection = opposite;
                                hookSprite.direction = opposite;
                                hookSprite.lastDirection = opposite;
                            }
                            if (GameEngine.npcs[spriteIndices[si]].spriteId == 36
                                    || GameEngine.npcs[spriteIndices[si]].spriteId == 37) {
                                GameEngine.npcs[spriteIndices[si]].setState(6);
                            }
                            break;
                        }
                    }
                    break;
                case 2:
                    triggered = true;
                    break;
                case 4:
                    if (evalBoolExpr(expression)) {
                        triggered = true;
                    }
                    break;
                }
            }
            // Firing only sets waiting; the tree starts running in this same call below.
            if (triggered) {
                waiting = true;
            }
        }
        if (waiting) {
            // Each call advances the tree by as much as one runBlock pass does; the string "2" in
            // slot 1 of the root means every entry has completed.
            runBlock(commands);
            String statusStr = (String) commands.elementAt(1);
            int status = parseValue(statusStr);
            if (status == 2) {
                restoreSaved();
                waiting = false;
                // If the script wrote a nonzero flag during the run, the completed tree is left as
                // it is, so the event does not run again; otherwise it is reset for the next
                // trigger.
                if (eventIndex < 0
                        || SceneLoader.tempBuffer[eventIndex] == 0) {
                    resetVector(commands);
                    SceneLoader.ready = true;
                }
            }
        }
        // endPending comes from opcode 81, which ends the event early; the tree is reset only when
        // the flag is clear, but ready is set and the NPC is restored either way.
        if (endPending) {
            if (eventIndex < 0
                    || SceneLoader.tempBuffer[eventIndex] == 0) {
                resetVector(commands);
            }
            SceneLoader.ready = true;
            endPending = false;
            restoreSaved();
        }
    }

    /**
     * Puts back the hooked NPC's behavior; the other saved fields are restored only if its state
     * is still -1, so a state the script set in the meantime is kept.
     */
    private static void restoreSaved() {
        if (hookIndex != -1) {
            GameEngine.npcs[hookIndex].behavior = savedBehavior;
            if (GameEngine.npcs[hookIndex].state == -1) {
                GameEngine.npcs[hookIndex].state = savedKind;
                GameEngine.npcs[hookIndex].nextState = savedCount;
                GameEngine.npcs[hookIndex].animFrame = savedOffset;
                GameEngine.npcs[hookIndex].frameTimer = savedPhase;
                GameEngine.npcs[hookIndex].lastDirection = savedSpeed;
                GameEngine.npcs[hookIndex].direction = savedTimer;
                GameEngine.npcs[hookIndex].animDir = savedBoundA;
                GameEngine.npcs[hookIndex].queuedDirection = savedBoundB;
            }
            hookIndex = -1;
        }
    }

    /**
     * Runs the tree once without testing a trigger or restoring a hooked NPC; on completion it
     * clears waiting and resets the tree when the flag is clear, but does not touch
     * SceneLoader.ready.
     */
    public final void advance() {
        if (eventIndex >= 0
                && SceneLoader.tempBuffer[eventIndex] != 0) {
            return;
        }
        runBlock(commands);
        String statusStr = (String) commands.elementAt(1);
        int status = parseValue(statusStr);
        if (status == 2) {
            waiting = false;
            if (eventIndex < 0
                    || SceneLoader.tempBuffer[eventIndex] == 0) {
                resetVector(commands);
            }
        }
    }

    /**
     * Drops only the space character (code 32), so tabs and other whitespace stay in; block
     * conditions pass through here before evalBoolExpr.
     */
    private static String stripSpaces(String s) {
        StringBuffer buf = new StringBuffer();
        int j = 0;
        while (j < s.length()) {
            char c;
            if ((c = s.charAt(j)) != 32) {
                buf.append(c);
            }
            j++;
        }
        return buf.toString();
    }

    /**
     * Entry layout: [0] run state (0 not run, 1 started, 2 done), [1] pool position of the label,
     * then the raw line from [2] onward, so [2] is the opcode and [3] onward are its tagged
     * arguments.
     */
    private void addEntry(Vector block, short tag, String labelStr,
            short[] lineData) {
        short[] entry = new short[lineData.length + 2];
        entry[0] = 0;
        stringPool.addElement(labelStr);
        entry[1] = (short) (stringPool.size() - 1);
        System.arraycopy(lineData, 0, entry, 2, lineData.length);
        block.addElement(entry);
    }

    // A block holds its type, status and current child index, followed by its entries.
    private Vector buildBlock(short[][] lines, int start, int end,
            String prefix, int blockType) {
        // Slots 0 to 2 hold the block type, the status and the current child index as strings,
        // starting at "0" and "3". Each line or nested block takes exactly one element, and its
        // label is the prefix plus "|" plus that element index. Example: a nested block at element
        // 5 of the root gets prefix "|5", its opening line "|5|3" and its first body line "|5|4".
        Vector block = new Vector();
        block.addElement(new StringBuffer().append("").append(blockType)
                .toString());
        block.addElement("0");
        block.addElement("3");
        // Tracks the element index the next child will occupy; it starts at 4 when the opening
        // line takes element 3, and it hides the static counter field.
        int counter = 3;
        // For a nested block, lines[start - 1] is its opening line and becomes element 3; because
        // callers pass matchEnd + 1 as end, the closing line is the last element. Type 0 blocks
        // skip the opening line, since their loops start at 4, and type 1 blocks step past it.
        if (start > 0) {
            counter++;
            addEntry(
                    block,
                    (short) 0,
                    new StringBuffer().append(prefix).append("|").append(3)
                            .toString(),
                    lines[start - 1]);
        }
        int i = start;
        while (i < end) {
            int ctr = counter + 1;
            String labelStr = new StringBuffer().append(prefix).append("|")
                    .append(counter).toString();
            short opcode = lines[i][0];
            // Each opening code has its own closing code: 239/238 builds a type 0 block whose
            // lines all run together, while 251/250, 253/252 and 255/254 build sequential type 1
            // blocks. Nesting is matched only against the same pair, so every opening line needs
            // its own closing line.
            switch (opcode) {
            case 239: {
                int matchEnd = findMatchingEnd(lines, i, (short) 239,
                        (short) 238);
                block.addElement(buildBlock(lines, i + 1, matchEnd + 1,
                        labelStr, 0));
                // Setting i to the closing line means the loop's i++ resumes after the nested
                // block.
                i = matchEnd;
                break;
            }
            case 251: {
                int matchEnd = findMatchingEnd(lines, i, (short) 251,
                        (short) 250);
                block.addElement(buildBlock(lines, i + 1, matchEnd + 1,
                        labelStr, 1));
                i = matchEnd;
                break;
            }
            case 253: {
                int matchEnd = findMatchingEnd(lines, i, (short) 253,
                        (short) 252);
                block.addElement(buildBlock(lines, i + 1, matchEnd + 1,
                        labelStr, 1));
                i = matchEnd;
                break;
            }
            case 255: {
                int matchEnd = findMatchingEnd(lines, i, (short) 255,
                        (short) 254);
                block.addElement(buildBlock(lines, i + 1, matchEnd + 1,
                        labelStr, 1));
                i = matchEnd;
                break;
            }
            default:
                addEntry(block, (short) 0, labelStr, lines[i]);
                break;
            }
            counter = ctr;
            i++;
        }
        return block;
    }

    /**
     * Returns the element index of the first plain entry with opcode 237 in this block, or -1;
     * nested blocks are not searched, so the marker must sit directly in the block.
     */
    private int findEndMarker(Vector block) {
        int i = 3;
        while (i < block.size()) {
            Object elem;
            if (!((elem = block.elementAt(i)) instanceof Vector)) {
                short[] entry = (short[]) elem;
                short opcode = entry[2];
                if (opcode == 237) {
                    return i;
                }
            }
            i++;
        }
        return -1;
    }

    /**
     * Counts nesting from the opening line itself, so the opening at start raises the depth to 1,
     * and the closing line that brings it back to 0 is returned; -1 when none is found.
     */
    private int findMatchingEnd(
            short[][] lines, int start, short openCode, short closeCode) {
        int nest = 0;
        for (int i = start; i < lines.length; i++) {
            short code = lines[i][0];
            if (code == openCode) {
                nest++;
            } else if (code == closeCode) {
                if (--nest == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Completion entry point: it turns a pool position back into the entry's label and walks that
     * label down from the root, marking the entry done and advancing every enclosing block.
     * execute calls it after each command; opcodes 8, 14 and 17 return before that and give
     * cmdLine[1] to a callback or listener, so their entry stays at state 1 until runEntry is
     * called with it.
     */
    public final void runEntry(int entryIndex) {
        String label = (String) stringPool.elementAt(entryIndex);
        resolveBranch(commands, label);
    }

    /**
     * The label's first segment, between the leading "|" and the next one, is the element index in
     * this block, and the rest is passed to the child. Example: "|5|4" selects element 5 here and
     * "|4" inside it. Returns the block's status after the update, where 2 means complete.
     */
    private short resolveBranch(Vector block, String label) {
        int size;
        if ((size = block.size()) <= 0) {
            return 2;
        }
        int bracketEnd;
        if ((bracketEnd = label.indexOf('|', 1)) == -1) {
            bracketEnd = label.length();
        }
        int blockType = parseValue((String) block.elementAt(0));
        int targetIndex = parseValue(label.substring(1, bracketEnd));
        switch (blockType) {
        // Type 0: the target is marked, then the status is recomputed from every element between
        // the opening line at 3 and the closing line at the end; the block is complete only when
        // each line has state 2 and each nested block has status 2.
        case 0: {
            int allStatus = 2;
            int i = 4;
            while (i < block.size() - 1) {
                Object element;
                if ((element = block.elementAt(i)) instanceof Vector) {
                    Vector subBlock = (Vector) element;
                    if (i == targetIndex) {
                        short result = resolveBranch(subBlock,
                                label.substring(bracketEnd, label.length()));
                        if (result != 2) {
                            allStatus = 0;
                        }
                    } else {
                        int subStatus = parseValue((String) subBlock
                                .elementAt(1));
                        if (subStatus != 2) {
                            allStatus = 0;
                        }
                    }
                } else {
                    short[] cmdLine = (short[]) element;
                    if (i == targetIndex) {
                        cmdLine[0] = 2;
                    }
                    if (cmdLine[0] != 2) {
                        allStatus = 0;
                    }
                }
                i++;
            }
            block.setElementAt(new StringBuffer().append("")
                    .append(allStatus).toString(), 1);
            return (short) allStatus;
        }
        // Type 1: the child index in slot 2 is raised by one from its stored value, which assumes
        // the target is the current child, and finishing the last element completes this block.
        // Example: with 6 elements, finishing element 5 sets the child index to 6 and the status
        // to "2".
        case 1: {
            Object targetElem;
            // A nested child that is not yet complete leaves this block's position unchanged.
            if ((targetElem = block.elementAt(targetIndex)) instanceof Vector) {
                Vector subBlock = (Vector) targetElem;
                short status;
                if ((status = resolveBranch(subBlock,
                        label.substring(bracketEnd, label.length()))) == 2) {
                    int childSize = parseValue((String) block
                            .elementAt(2)) + 1;
                    block.setElementAt(new StringBuffer().append("")
                            .append(childSize).toString(), 2);
                    if (targetIndex == block.size() - 1) {
                        block.setElementAt("2", 1);
                        return 2;
                    }
                    return 0;
                }
                return 0;
            }
            int childSize = parseValue((String) block.elementAt(2)) + 1;
            block.setElementAt(new StringBuffer().append("")
                    .append(childSize).toString(), 2);
            short[] targetLine = (short[]) block.elementAt(targetIndex);
            targetLine[0] = 2;
            if (targetIndex == block.size() - 1) {
                block.setElementAt("2", 1);
                return 2;
            }
            return 0;
        }
        default:
            return 2;
        }
    }

    /**
     * Type 0 blocks call execute on every line each pass, where execute skips lines already
     * started, and recurse into nested blocks. Type 1 blocks look only at the current child:
     * structural opcodes move the index and recurse at once, while an ordinary command is executed
     * and the call returns, so a sequential block runs at most one ordinary command per call.
     */
    private void runBlock(Vector block) {
        if (block.size() <= 0) {
            return;
        }
        int blockType = parseValue((String) block.elementAt(0));
        // A completed block is skipped, so re-running a finished tree does nothing until
        // resetVector.
        if (parseValue((String) block.elementAt(1)) == 2) {
            return;
        }
        int childIndex;
        switch (blockType) {
        case 0:
            for (int i = 4; i < block.size() - 1; i++) {
                Object element;
                if ((element = block.elementAt(i)) instanceof Vector) {
                    runBlock((Vector) element);
                } else {
                    execute((short[]) element);
                }
            }
            break;
        case 1:
            // Slot 2 holds the element index of the current child.
            childIndex = parseValue((String) block.elementAt(2));
            Object element;
            if ((element = block.elementAt(childIndex)) instanceof Vector) {
                runBlock((Vector) element);
            } else {
                short[] cmdLine = (short[]) element;
                short opcode = cmdLine[2];
                switch (opcode) {
                // Opcode 237 reached while running jumps to the closing line and completes it,
                // ending the block; inside a 255 block this skips the part after the marker once
                // the part before it has run.
                case 237: {
                    int endCount = block.size() - 1;
                    block.setElementAt(new StringBuffer().append("")
                            .append(endCount).toString(), 2);
                    runEntry(((short[]) block.elementAt(endCount))[1]);
                    break;
                }
                // Closing lines: step past and mark this entry done through runEntry, which
                // completes the block because the closing line is its last element.
                case 238:
                case 250:
                case 254: {
                    int advance = parseValue((String) block.elementAt(2)) + 1;
                    block.setElementAt(new StringBuffer().append("")
                            .append(advance).toString(), 2);
                    runEntry(((short[]) element)[1]);
                    break;
                }
                // Opening lines of these kinds carry no work, so the index steps past them and
                // running continues in the same call.
                case 239:
                case 251: {
                    int advance = parseValue((String) block.elementAt(2)) + 1;
                    block.setElementAt(new StringBuffer().append("")
                            .append(advance).toString(), 2);
                    runBlock(block);
                    break;
                }
                // The closing line of a 253 block sends the index back to the opening line at 3,
                // so the condition is tested again in this same call.
                case 252: {
                    int advance = 3;
                    block.setElementAt(new StringBuffer().append("")
                            .append(advance).toString(), 2);
                    runBlock(block);
                    break;
                }
                // When the condition holds, the whole block is reset, including nested blocks and
                // line states, so the body can run again from element 4; otherwise the index jumps
                // to the closing line, which is marked done and completes the block. Together with
                // 252, this repeats the body while the condition holds.
                case 253: {
                    // The condition text is taken from the string table by the low 13 bits of the
                    // first argument, and its spaces are removed before parsing.
                    String condStr = stringTable[cmdLine[3] & 8191];
                    String noSpaces = stripSpaces(condStr);
                    if (evalBoolExpr(noSpaces)) {
                        resetVector(block);
                        int advance = childIndex + 1;
                        block.setElementAt(new StringBuffer().append("")
                                .append(advance).toString(), 2);
                        runBlock(block);
                    } else {
                        int endCount = block.size() - 1;
                        block.setElementAt(new StringBuffer().append("")
                                .append(endCount).toString(), 2);
                        runEntry(((short[]) block.elementAt(endCount))[1]);
                    }
                    break;
                }
                // Condition true: continue into the body at the next element. Condition false:
                // continue after the first 237 marker, or complete the block if there is none.
                // Lines before the marker therefore run only when the condition held, and reaching
                // the marker then jumps to the end.
                case 255: {
                    String condStr = stringTable[cmdLine[3] & 8191];
                    String noSpaces = stripSpaces(condStr);
                    if (evalBoolExpr(noSpaces)) {
                        childIndex++;
                    } else {
                        int skipIndex = findEndMarker(block);
                        if (skipIndex == -1) {
                            int endCount = block.size() - 1;
                            block.setElementAt(new StringBuffer().append("")
                                    .append(endCount).toString(), 2);
                            runEntry(((short[]) block.elementAt(endCount))[1]);
                            return;
                        }
                        childIndex = skipIndex + 1;
                    }
                    block.setElementAt(new StringBuffer().append("")
                            .append(childIndex).toString(), 2);
                    runBlock(block);
                    break;
                }
                default:
                    execute((short[]) element);
                    return;
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Restores a block to its built state: status "0", child index "3", every nested block handled
     * recursively, and each line's run state set to 0 so that execute will run it again. Slot 0,
     * the block type, is kept.
     */
    private void resetVector(Vector block) {
        int i = 0;
        while (i < block.size()) {
            Object element = block.elementAt(i);
            switch (i) {
            case 0:
                break;
            case 1:
                block.setElementAt("0", 1);
                break;
            case 2:
                block.setElementAt("3", 2);
                break;
            default:
                if (element instanceof Vector) {
                    resetVector((Vector) element);
                } else {
                    short[] cmdLine;
                    (cmdLine = ((short[]) element))[0] = 0;
                }
                break;
            }
            i++;
        }
    }

    /**
     * Runs one command at most once: state 0 becomes 1 before dispatch, and for commands that
     * break out of the switch, runEntry then marks the entry 2 and advances its block. Commands
     * that return early stay at state 1.
     */
    private void execute(short[] cmdLine) {
        // Any entry already started or done is ignored, which lets type 0 blocks call this on
        // every line on each pass.
        if (cmdLine[0] != 0) {
            return;
        }
        cmdLine[0] = 1;
        short cmdType = cmdLine[2];
        switch (cmdType) {
        case 1: {
            // The value goes into this script's flag byte; a positive value also clears waiting,
            // and because update and advance skip scripts with a nonzero flag, the script stops
            // running.
            int tempVal = decodeInt(cmdLine[3]);
            if (eventIndex >= 0) {
                SceneLoader.tempBuffer[eventIndex] = (byte) tempVal;
                if (tempVal > 0) {
                    waiting = false;
                }
            }
            // Applies a scene change queued by schedule (opcodes 2, 76, 106 and 127) and the
            // canvas switch queued by opcode 45.
            if (hasPending) {
                applyPending();
            }
            if (flagPending) {
                GameCanvas.setState((byte) 12);
                GameCanvas.instance.saving = true;
                flagPending = false;
            }
            if (refreshPending) {
                refreshPending = false;
            }
            break;
        }
        case 2: {
            // Only records the move; the scene change happens when opcode 1 or 81 calls
            // applyPending.
            schedule(decodeInt(cmdLine[3]), decodeInt(cmdLine[4]),
                    decodeInt(cmdLine[5]), decodeInt(cmdLine[6]),
                    decodeBool(cmdLine[7]));
            GameEngine.resetPlayerState();
            break;
        }
        case 3: {
            // Any word other than "add" removes the items.
            boolean isAdd = decodeString(cmdLine[3]).equals("add");
            int itemId = decodeInt(cmdLine[4]);
            int itemAmt = decodeInt(cmdLine[5]);
            if (isAdd) {
                GameEngine.gainItem(itemId, itemAmt);
            } else {
                GameEngine.loseItem(itemId, itemAmt);
            }
            break;
        }
        case 4: {
            GameCanvas.showDialog((byte) decodeInt(cmdLine[3]),
                    (byte) decodeInt(cmdLine[4]), decodeString(cmdLine[5]),
                    decodeString(cmdLine[6]), false, false);
            GameEngine.resetPlayerState();
            break;
        }
        case 5: {
            SceneLoader.ready = decodeBool(cmdLine[3]);
            GameEngine.resetPlayerState();
            break;
        }
        case 6: {
            setValue(decodeString(cmdLine[3]), decodeString(cmdLine[4]));
            break;
        }
        case 8: {
            int npcIdx = decodeInt(cmdLine[3]);
            int targetX = decodeInt(cmdLine[4]);
            int targetY = decodeInt(cmdLine[5]);
            // The callback receives the pool position of this entry's label; the return below
            // skips runEntry, so the script waits at this line until runEntry is called with that
            // position.
            GameEngine.npcs[npcIdx].setCallback(this, cmdLine[1]);
            GameEngine.npcs[npcIdx].moveTo(targetX, targetY);
            return;
        }
        case 9: {
            counter = decodeInt(cmdLine[3]);
            break;
        }
        case 10: {
            int npcIdx = decodeInt(cmdLine[3]);
            int worldX = decodeInt(cmdLine[5]);
            int worldY = decodeInt(cmdLine[6]);
            int dir = decodeInt(cmdLine[7]);
            // State -1 is set before placing; it is the same state that restoreSaved checks before
            // restoring a hooked NPC's fields.
            GameEngine.npcs[npcIdx].setState(-1);
            GameEngine.npcs[npcIdx].place(worldX, worldY, dir);
            break;
        }
        case 11: {
            int npcIdx = decodeInt(cmdLine[3]);
            GameEngine.npcs[npcIdx].hide();
            break;
        }
        case 12: {
            int npcIdx = decodeInt(cmdLine[3]);
            int dir = decodeInt(cmdLine[4]);
            GameEngine.npcs[npcIdx].setFacing(dir);
            break;
        }
        case 13: {
            decodeInt(cmdLine[4]);
            break;
        }
        case 14: {
            int npcIdx = decodeInt(cmdLine[3]);
            boolean turnAround = decodeBool(cmdLine[4]);
            int duration = decodeInt(cmdLine[5]);
            boolean useCurrent = decodeBool(cmdLine[6]);
            int target;
            // useCurrent redirects the walk to the current NPC and ignores npcIdx; as with opcode
            // 8, the script waits at this line.
            if (useCurrent) {
                target = GameEngine.currentNpc;
            } else {
                target = npcIdx;
            }
            GameEngine.npcs[target].walkSteps(turnAround, duration);
            GameEngine.npcs[target].setCallback(this, cmdLine[1]);
            return;
        }
        case 15:
            return;
        case 16: {
            boolean flag = decodeBool(cmdLine[3]);
            String title = decodeString(cmdLine[4]);
            String items = decodeString(cmdLine[5]);
            String[] itemArr = split(items, ",");
            GameEngine.openMenu(title, itemArr, flag);
            GameEngine.resetPlayerState();
            break;
        }
        case 17: {
            GameEngine.cameraLocked = false;
            String posStr = decodeString(cmdLine[3]);
            String[] posParts = split(posStr, ",");
            // One value selects a new current NPC, and two values fix the focus point and lock the
            // camera. Example: "3" makes NPC 3 current, and "120,80" locks the focus at 120, 80.
            // cameraLocked is cleared first, so the one-value form also unlocks it.
            if (posParts.length == 1) {
                GameEngine.currentNpc = (byte) parseValue(posParts[0]);
            } else {
                int targetX = parseValue(posParts[0]);
                int targetY = parseValue(posParts[1]);
                GameEngine.focusX = targetX;
                GameEngine.focusY = targetY;
                GameEngine.cameraLocked = true;
            }
            // Waits like opcode 8, with the screen listener holding this entry's label position.
            GameEngine.screen.setListener(this, cmdLine[1]);
            GameMap.dragging = true;
            GameEngine.resetPlayerState();
            return;
        }
        case 18: {
            GameEngine.requestExit();
            break;
        }
        case 19: {
            short[] partyData = decodeArray(cmdLine[3]);
            // Each short is narrowed to a byte, so values outside -128..127 wrap.
            GameEngine.partySlots = new byte[partyData.length];
            int idx = 0;
            while (idx < partyData.length) {
                GameEngine.partySlots[idx] = (byte) partyData[idx];
                idx++;
            }
            break;
        }
        case 20: {
            GameEngine.addEnemy(decodeInt(cmdLine[3]),
                    decodeInt(cmdLine[4]), decodeInt(cmdLine[5]),
                    decodeString(cmdLine[6]));
            break;
        }
        case 21: {
            boolean enemyFirst = decodeBool(cmdLine[3]);
            boolean locked = decodeBool(cmdLine[4]);
            String enemyStr = decodeString(cmdLine[5]);
            // "null" is the text decodeString returns for index 8191, so that form clears the
            // selection.
            if (enemyStr.equals("null")) {
                SceneLoader.selection = null;
            } else {
                String[] enemyParts = split(enemyStr, ",");
                SceneLoader.selection = new int[enemyParts.length];
                int idx = 0;
                while (idx < SceneLoader.selection.length) {
                    SceneLoader.selection[idx] = parseValue(enemyParts[idx]);
                    idx++;
                }
            }
            GameEngine.startBattle(enemyFirst, locked);
            GameEngine.resetPlayerState();
            break;
        }
        case 22: {
            // Only queues the outcome handling; opcode 81 later finishes the action controller and
            // switches the canvas to state 14.
            refreshPending = true;
            BattleScene.outcome = 1;
            break;
        }
        case 23: {
            GameCanvas.lastKey = (short) decodeInt(cmdLine[3]);
            break;
        }
        case 25: {
            // Unlike opcode 3, this compares with "true" rather than "add".
            boolean flag = decodeString(cmdLine[3]).equals("true");
            int memberIdx = decodeInt(cmdLine[4]);
            int slot = decodeInt(cmdLine[5]);
            if (flag) {
                GameEngine.learnSkill(
                        GameEngine.party[memberIdx], slot);
            }
            break;
        }
        case 26: {
            boolean flag = decodeString(cmdLine[3]).equals("add");
            int amount = decodeInt(cmdLine[4]);
            if (flag) {
                GameEngine.gainEquipment(amount, 1);
            } else {
                GameEngine.loseEquipment(amount, 1);
            }
            break;
        }
        case 27: {
            boolean flag = decodeString(cmdLine[3]).equals("add");
            int herbType = decodeInt(cmdLine[4]);
            int amount = decodeInt(cmdLine[5]);
            if (flag) {
                GameEngine.gainHerb(herbType, amount);
            } else {
                GameEngine.loseHerb(herbType, amount);
            }
            break;
        }
        case 30: {
            boolean flag = decodeString(cmdLine[3]).equals("add");
            int npcIdx = decodeInt(cmdLine[4]);
            int value = decodeInt(cmdLine[5]);
            // Only the "add" form changes experience; any other word does nothing.
            if (flag) {
                GameEngine.party[npcIdx].exp += value;
            }
            break;
        }
        case 31: {
            boolean flag = decodeString(cmdLine[3]).equals("add");
            int amount = decodeInt(cmdLine[4]);
            // Removal is done by adding the negated amount.
            GameEngine.addMoney(flag ? amount : -amount);
            break;
        }
        case 32: {
            decodeInt(cmdLine[3]);
            decodeInt(cmdLine[4]);
            decodeInt(cmdLine[5]);
            decodeInt(cmdLine[6]);
            break;
        }
        case 35: {
            int min = decodeInt(cmdLine[4]);
            int max = decodeInt(cmdLine[5]);
            int rand = GameEngine.randomRange(min, max);
            // The random number is turned into text and passed through setValue, which parses it
            // back with evalIntExpr.
            setValue(decodeString(cmdLine[3]),
                    new StringBuffer().append(rand).append("").toString());
            break;
        }
        case 36: {
            // An empty keep-list is passed to unloadImagesExcept.
            SpriteQueue.unloadImagesExcept(new int[0]);
            GameMap.stateCode = (byte) decodeInt(cmdLine[3]);
            GameMap.paused = true;
            break;
        }
        case 37: {
            String text = decodeString(cmdLine[3]);
            GameCanvas.showTextWithMode(GameCanvas.splitText(text, 7));
            break;
        }
        case 38: {
            int npcIdx = decodeInt(cmdLine[3]);
            int level = decodeInt(cmdLine[4]);
            GameEngine.npcs[npcIdx].setSpeedLevel(level);
            break;
        }
        case 39: {
            int npcIdx = decodeInt(cmdLine[3]);
            int level = decodeInt(cmdLine[4]);
            GameEngine.npcs[npcIdx].setFrameLevel(level);
            break;
        }
        case 40: {
            short[] intData = decodeArray(cmdLine[3]);
            // Equipment, shop and potion lists arrive as script arrays narrowed to bytes before
            // the canvas state changes.
            byte[] byteData = new byte[intData.length];
            int idx = 0;
            while (idx < intData.length) {
                byteData[idx] = (byte) intData[idx];
                idx++;
            }
            GameCanvas.instance.setEquipItems(byteData);
            GameCanvas.setState((byte) 48);
            GameEngine.resetPlayerState();
            break;
        }
        case 41: {
            short[] intData = decodeArray(cmdLine[3]);
            byte[] byteData = new byte[intData.length];
            int idx = 0;
            while (idx < intData.length) {
                byteData[idx] = (byte) intData[idx];
                idx++;
            }
            GameCanvas.instance.setShopItems(byteData);
            GameCanvas.setState((byte) 46);
            GameEngine.resetPlayerState();
            break;
        }
        case 44: {
            GameEngine.refreshUnits(GameEngine.partySlots);
            break;
        }
        case 45: {
            flagPending = true;
            break;
        }
        case 46: {
            int npcIdx = decodeInt(cmdLine[3]);
            int level = decodeInt(cmdLine[4]);
            GameEngine.party[npcIdx].level = (byte) level;
            break;
        }
        case 47: {
            decodeInt(cmdLine[3]);
            decodeInt(cmdLine[4]);
            break;
        }
        case 49: {
            GameEngine.running = decodeBool(cmdLine[3]);
            break;
        }
        case 50: {
            GameEngine.refreshRequested = decodeBool(cmdLine[3]);
            break;
        }
        case 51: {
            int npcIdx = decodeInt(cmdLine[3]);
            byte st = (byte) decodeInt(cmdLine[4]);
            GameEngine.npcs[npcIdx].setState(st);
            break;
        }
        case 52: {
            GameEngine.npcsFrozen = !decodeBool(cmdLine[3]);
            break;
        }
        case 53: {
            int duration = decodeInt(cmdLine[3]);
            int colorIdx = decodeInt(cmdLine[4]);
            // colorIdx picks one of six packed colour values; an index outside 0..5 throws
            // ArrayIndexOutOfBoundsException.
            int[] colors = new int[] {
                    16777215,
                    16711680,
                    255,
                    16776960,
                    65280,
                    0
            };
            GameEngine.startFlash(duration, colors[colorIdx]);
            break;
        }
        case 54: {
            int cameraVal = decodeInt(cmdLine[3]);
            // The value -1 is stored as 999999 in shakeLeft.
            if (cameraVal == -1) {
                cameraVal = 999999;
            }
            GameEngine.shakeLeft = cameraVal;
            break;
        }
        case 55: {
            boolean pauseFlag = decodeBool(cmdLine[3]);
            BattleScene.paused = pauseFlag;
            break;
        }
        case 56: {
            GameEngine.refreshUnits(GameEngine.partySlots);
            break;
        }
        case 57: {
            int npcIdx = decodeInt(cmdLine[3]);
            short[] path = decodeArray(cmdLine[4]);
            GameEngine.npcs[npcIdx].setPath(path);
            break;
        }
        case 58: {
            int npcIdx = decodeInt(cmdLine[3]);
            int spriteId = decodeInt(cmdLine[4]);
            GameEngine.npcs[npcIdx].setSpriteId(spriteId);
            break;
        }
        case 62: {
            GameMap.markedStage = decodeInt(cmdLine[3]);
            GameMap.markerX = decodeInt(cmdLine[4]);
            GameMap.markerY = decodeInt(cmdLine[5]);
            break;
        }
        case 63:
            return;
        case 64:
            return;
        case 70: {
            int screenState = decodeInt(cmdLine[3]);
            GameEngine.screen.type = (byte) screenState;
            break;
        }
        case 75: {
            // Records where to come back to: the save slot and the current NPC's position and
            // facing, used later by opcodes 76 and 127.
            returnScene = GameEngine.saveSlot;
            returnX = GameEngine.npcs[GameEngine.currentNpc].posX;
            returnY = GameEngine.npcs[GameEngine.currentNpc].posY;
            returnDir = GameEngine.npcs[GameEngine.currentNpc].lastDirection;
            break;
        }
        case 76: {
            schedule(returnScene, returnX, returnY, returnDir, true);
            GameEngine.resetPlayerState();
            break;
        }
        case 80: {
            GameCanvas.showDialog(0, 0, decodeString(cmdLine[3]),
                    decodeString(cmdLine[4]), false, true);
            GameEngine.resetPlayerState();
            break;
        }
        case 81: {
            int stateVal = decodeInt(cmdLine[3]);
            // Ends the run: the flag is written only while GameEngine is not paused, and
            // endPending makes the next update reset the tree, set SceneLoader.ready and restore
            // any hooked NPC.
            if (eventIndex >= 0 && !GameEngine.paused) {
                SceneLoader.tempBuffer[eventIndex] = (byte) stateVal;
            }
            waiting = false;
            endPending = true;
            if (hasPending) {
                applyPending();
            }
            if (flagPending) {
                GameCanvas.setState((byte) 12);
                GameCanvas.instance.saving = true;
                flagPending = false;
            }
            // Unlike opcode 1, a queued refresh here also finishes the action controller and
            // switches the canvas to state 14.
            if (refreshPending) {
                refreshPending = false;
                GameEngine.instance.actionController.finish();
                GameCanvas.setState((byte) 14);
            }
            break;
        }
        case 89: {
            GameEngine.lastMenuOption = (byte) decodeInt(cmdLine[3]);
            break;
        }
        case 90: {
            int itemIdx = decodeInt(cmdLine[3]);
            if (PlayerData.hasItem(itemIdx)) {
                GameCanvas.switchScene(10);
            }
            break;
        }
        case 93: {
            GameMap.paused = false;
            break;
        }
        case 96: {
            GameEngine.addSkillPoints(decodeInt(cmdLine[3]),
                    (byte) 7);
            break;
        }
        case 97: {
            GameCanvas.showDialog(decodeInt(cmdLine[3]),
                    (byte) decodeInt(cmdLine[4]), decodeString(cmdLine[5]),
                    decodeString(cmdLine[6]), true, false);
            break;
        }
        case 98: {
            GameEngine.instance.actionController.active = true;
            GameEngine.instance.actionController.setup(
                    (byte) decodeInt(cmdLine[3]),
                    (byte) decodeInt(cmdLine[4]),
                    (byte) decodeInt(cmdLine[5]));
            GameEngine.instance.actionController.setCallback(this, cmdLine[2]);
            break;
        }
        case 99: {
            GameEngine.addLearnedSkill(decodeInt(cmdLine[3]));
            break;
        }
        case 100: {
            GameEngine.removeLearnedSkill(decodeInt(cmdLine[3]));
            break;
        }
        case 101: {
            GameCanvas.pricePercent = decodeInt(cmdLine[3]);
            break;
        }
        case 102: {
            GameEngine.shakeStep = decodeInt(cmdLine[3]);
            break;
        }
        case 103: {
            GameEngine.currentNpc = (byte) decodeInt(cmdLine[3]);
            break;
        }
        case 104: {
            int npcIdx = decodeInt(cmdLine[3]);
            int activeState = decodeInt(cmdLine[4]);
            GameEngine.npcs[npcIdx].effectState = (byte) activeState;
            break;
        }
        case 105: {
            int npcIdx = decodeInt(cmdLine[3]);
            int behavior = decodeInt(cmdLine[4]);
            GameEngine.npcs[npcIdx].behavior = (byte) behavior;
            GameEngine.npcs[npcIdx].animFrame = 0;
            break;
        }
        case 106: {
            GameMap.selectedTower = (byte) decodeInt(cmdLine[3]);
            schedule(80, 0, 0, 0, false);
            GameEngine.resetPlayerState();
            break;
        }
        case 107: {
            GameMap.slotCount = (byte) Math.max(
                    decodeInt(cmdLine[3]), GameMap.slotCount);
            break;
        }
        case 108: {
            short[] intData = decodeArray(cmdLine[3]);
            byte[] byteData = new byte[intData.length];
            int idx = 0;
            while (idx < intData.length) {
                byteData[idx] = (byte) intData[idx];
                idx++;
            }
            GameCanvas.instance.setPotionItems(byteData);
            GameCanvas.setState((byte) 50);
            GameEngine.resetPlayerState();
            break;
        }
        case 109: {
            GameEngine.learnFormula(decodeInt(cmdLine[3]));
            break;
        }
        case 110: {
            GameEngine.learnDish(decodeInt(cmdLine[3]));
            break;
        }
        case 111: {
            boolean hasIt = GameEngine.hasHerb(
                    decodeInt(cmdLine[3]), decodeInt(cmdLine[4]));
            // Query opcodes 111, 113, 114, 115, 120, 122 and 125 leave their answer in
            // SceneLoader.tempValue, which scripts read back as "temp".
            SceneLoader.tempValue = hasIt ? 1 : 0;
            break;
        }
        case 112: {
            boolean flag = decodeString(cmdLine[3]).equals("add");
            int materialIdx = decodeInt(cmdLine[4]);
            int amount = decodeInt(cmdLine[5]);
            if (flag) {
                GameEngine.gainMaterial(materialIdx, amount);
            } else {
                GameEngine.loseMaterial(materialIdx, amount);
            }
            break;
        }
        case 113: {
            boolean hasIt = GameEngine.hasMaterial(
                    decodeInt(cmdLine[3]), decodeInt(cmdLine[4]));
            SceneLoader.tempValue = hasIt ? 1 : 0;
            break;
        }
        case 114: {
            boolean hasIt = GameEngine.hasEquipment(
                    decodeInt(cmdLine[3]), decodeInt(cmdLine[4]));
            SceneLoader.tempValue = hasIt ? 1 : 0;
            break;
        }
        case 115: {
            boolean hasIt = GameEngine.hasItem(
                    decodeInt(cmdLine[3]), decodeInt(cmdLine[4]));
            SceneLoader.tempValue = hasIt ? 1 : 0;
            break;
        }
        case 116: {
            decodeInt(cmdLine[3]);
            break;
        }
        case 117: {
            String text = decodeString(cmdLine[3]);
            GameEngine.screen.title = text;
            break;
        }
        case 118: {
            // Saves the current frameDelay before overwriting it; a second 118 before 119
            // overwrites the saved value, so only one level is kept.
            savedSound = GameMIDlet.frameDelay;
            GameMIDlet.frameDelay = (short) decodeInt(cmdLine[3]);
            break;
        }
        case 119: {
            GameMIDlet.frameDelay = savedSound;
            break;
        }
        case 120: {
            int fighterIdx = decodeInt(cmdLine[3]);
            int hpPercent = decodeInt(cmdLine[4]);
            SceneLoader.tempValue = GameEngine.instance.actionController.check(
                    fighterIdx, hpPercent) ? 1 : 0;
            break;
        }
        case 121: {
            // the script array is narrowed to byte range in place and handed over
            short[] rawData = decodeArray(cmdLine[3]);
            int idx = 0;
            while (idx < rawData.length) {
                rawData[idx] = (byte) rawData[idx];
                idx++;
            }
            GameEngine.screen.tags = rawData;
            break;
        }
        case 122: {
            int memberIdx = decodeInt(cmdLine[3]);
            boolean inParty = GameEngine.isInParty(memberIdx);
            SceneLoader.tempValue = inParty ? 1 : 0;
            break;
        }
        case 123: {
            boolean flag = decodeBool(cmdLine[3]);
            GameEngine.instance.initFishing(flag);
            GameCanvas.setState((byte) 28);
            GameCanvas.nextState = 52;
            break;
        }
        case 124: {
            int subType = decodeInt(cmdLine[3]);
            GameEngine.instance.initPuzzle(subType);
            GameCanvas.setState((byte) 54);
            break;
        }
        case 125: {
            SceneLoader.tempValue = GameEngine.catchValue;
            break;
        }
        case 126: {
            int left = decodeInt(cmdLine[3]);
            int right = decodeInt(cmdLine[4]);
            String label = decodeString(cmdLine[5]);
            // Cycles through the messages in order. Example: with three messages, successive calls
            // show 0, 1, 2, 0. The text is wrapped in #C and #A before it is displayed.
            String msg = GameCanvas.messages[textIndex];
            textIndex++;
            if (textIndex > GameCanvas.messages.length - 1) {
                textIndex = 0;
            }
            GameCanvas.showDialog((byte) left, (byte) right, label,
                    new StringBuffer().append("#C").append(msg).append("#A")
                            .toString(), false, false);
            GameEngine.resetPlayerState();
            break;
        }
        case 127: {
            schedule(returnScene, returnX, returnY, returnDir, true);
            GameEngine.resetPlayerState();
            break;
        }
        case 128: {
            GameEngine.screen.reset();
            break;
        }
        default:
            break;
        }

        // Marks the entry done and advances its block; only commands that break out of the switch
        // reach this.
        runEntry(cmdLine[1]);
    }

    /**
     * Queues a scene change for applyPending. A destination of 83 first records the current
     * position, with direction 2, as the return point, so opcodes 76 and 127 later bring the
     * player back here.
     */
    public static void schedule(
            int scene, int x, int y, int dir, boolean visible) {
        if (scene == 83) {
            returnScene = GameEngine.saveSlot;
            returnX = GameEngine.npcs[GameEngine.currentNpc].posX;
            returnY = GameEngine.npcs[GameEngine.currentNpc].posY;
            returnDir = 2;
        }
        pendingScene = scene;
        pendingX = x;
        pendingY = y;
        pendingDir = dir;
        hasPending = true;
        pendingVisible = visible;
    }

    /**
     * Sends the queued position and visibility first, then requests the scene.
     */
    public static void applyPending() {
        GameEngine.setTarget(pendingX, pendingY, pendingDir,
                pendingVisible);
        GameEngine.requestScene(pendingScene);
    }

    /**
     * Splits on each occurrence of delim, trims each part and drops empty ones; a carriage return
     * just before a delimiter is cut off. The search resumes one character past each match, so
     * delim is expected to be one character long. Example: split(" a, ,b\r,c", ",") gives {"a",
     * "b", "c"}.
     */
    public static String[] split(String text, String delim) {
        Vector results = new Vector();
        int start = 0;
        boolean done = false;
        while (!done) {
            int delimPos;
            if ((delimPos = text.indexOf(delim, start)) == -1) {
                delimPos = text.length();
                done = true;
            }
            int end = delimPos;
            if (delimPos > 0) {
                if (text.charAt(delimPos - 1) == '\r') {
                    end = delimPos - 1;
                }
            }
            String part = text.substring(start, end).trim();
            if (!part.equals("")) {
                results.addElement(part);
            }
            start = delimPos + 1;
        }
        String[] arr = new String[results.size()];
        results.copyInto(arr);
        return arr;
    }

    public static String[] splitText(String s, String delim) {
        String[] result;
        result = split(s, delim);
        return result;
    }

    /**
     * Runs one pass of the tree and reports whether the root status is 2 afterwards; unlike
     * update, it ignores the flag and the trigger.
     */
    public final boolean isFinished() {
        runBlock(commands);
        int status = parseValue((String) commands.elementAt(1));
        return status == 2;
    }

    public static int toInt(String s) {
        return parseValue(s);
    }

    /**
     * Compares two values with the last of >, <, = or ~ found in the string, where ~ means not
     * equal; both sides go through parseValue. Without an operator the text is a named atom,
     * negated when it contains '!', in which case the first character is dropped. Example:
     * "event[3]=1" compares tempBuffer[3] with 1, and "!KEY_OK" is true while confirm is not held.
     */
    private static boolean evalCondition(String cond) {
        int opLen = 1;
        int opPos = -1;
        int i = 0;
        while (i < cond.length()) {
            char c;
            // The scan keeps the last match, so with two operators the split happens at the later
            // one.
            if ((c = cond.charAt(i)) == 62 || c == 60 || c == 61 || c == 126) {
                opPos = i;
            }
            i++;
        }
        if (opPos == -1) {
            boolean startsWithNot;
            if ((startsWithNot = cond.indexOf(33) != -1)) {
                if (!evalAtom(cond.substring(1, cond.length()))) {
                    return true;
                }
                return false;
            }
            return evalAtom(cond);
        }
        String lhs = cond.substring(0, opPos);
        String rhs = cond.substring(opPos + opLen, cond.length());
        boolean result = false;
        switch (cond.charAt(opPos)) {
        case 62:
            result = parseValue(lhs) > parseValue(rhs);
            break;
        case 60:
            result = parseValue(lhs) < parseValue(rhs);
            break;
        case 61:
            result = parseValue(lhs) == parseValue(rhs);
            break;
        case 126:
            result = parseValue(lhs) != parseValue(rhs);
            break;
        }
        return result;
    }

    // '!' negates, '&' is and, '@' is or.
    private static synchronized boolean evalBoolExpr(String expr) {
        // Leading '!' characters are counted; if a parenthesised group spans the rest, an even
        // count drops the parentheses, and an odd count keeps them and marks the result negated.
        // The text is then split at the first '&' or '@' outside parentheses, and both sides are
        // evaluated before combining, so the operators group to the right with equal precedence.
        // Example: "a&b@c" is a && (b || c).
        int endPos = 0;
        boolean leftVal = false;
        boolean rightVal = false;
        boolean result = false;
        int parenCount = 0;
        int end = expr.length();
        expr = expr.substring(endPos, end);
        negatedEval = false;
        int start = endPos;
        int i = endPos;
        // Counts '!' only while they are contiguous at the start; start ends just after them.
        while (i < expr.length() && expr.charAt(i) == 33 && i == start) {
            start++;
            i++;
        }
        if (expr.charAt(start) == '(') {
            parenCount++;
            i = start + 1;
            for (;;) {
                if (i >= expr.length()) {
                    // the whole expression is one parenthesised group
                    negatedEval = start % 2 != 0;
                    if (negatedEval) {
                        expr = expr.substring(start, expr.length());
                    } else {
                        expr = expr.substring(start + 1, expr.length() - 1);
                    }
                    break;
                }
                char c;
                if ((c = expr.charAt(i)) == '(') {
                    parenCount++;
                } else if (c == ')') {
                    parenCount--;
                }
                // Stopping early means the group closed before the last character, as in "(a)&b";
                // the text is then left unchanged for the split below.
                if (parenCount == 0 && i < expr.length() - 1) {
                    break;
                }
                i++;
            }
        }
        String remaining = expr;
        // Saved to a local because the recursive calls below reset negatedEval.
        boolean negated = negatedEval;
        endPos = -1;
        parenCount = 0;
        i = 0;
        while (i < remaining.length()) {
            char c;
            if ((c = remaining.charAt(i)) == '(') {
                parenCount++;
            } else if (c == ')') {
                parenCount--;
            }
            // Position 0 is never taken as the split point.
            if (i > 0) {
                if (parenCount == 0) {
                    if (c == '&' || c == '@') {
                        endPos = i;
                        break;
                    }
                }
            }
            i++;
        }
        // No top-level operator: text that still contains '&', '@' or '(' is parsed again, which
        // strips a kept group such as "(a&b)", and plain text is a single comparison. Example:
        // "!(a&b)" becomes "(a&b)" marked negated, the nested call evaluates "a&b", and the result
        // is inverted.
        if (endPos == -1) {
            boolean hasComplex = false;
            int j = 0;
            while (j < expr.length()) {
                char c;
                if ((c = expr.charAt(j)) == '&' || c == '@' || c == '(') {
                    hasComplex = true;
                    break;
                }
                j++;
            }
            if (hasComplex) {
                if (negated) {
                    if (!evalBoolExpr(expr)) {
                        return true;
                    }
                    return false;
                }
                return evalBoolExpr(expr);
            }
            if (negated) {
                if (!evalCondition(expr)) {
                    return true;
                }
                return false;
            }
            return evalCondition(expr);
        }
        leftVal = evalBoolExpr(expr.substring(0, endPos));
        char op = expr.charAt(endPos);
        int nextStart = endPos + 1;
        rightVal = evalBoolExpr(expr.substring(nextStart, expr.length()));
        switch (op) {
        case 38:
            result = leftVal && rightVal;
            break;
        case 64:
            result = leftVal || rightVal;
            break;
        }
        return result;
    }

    // '^' negates; + - * / % are evaluated at the first top-level operator.
    private static synchronized int evalIntExpr(String expr) {
        // Any run of leading '^' sets negation, and repeated carets do not cancel; a group
        // spanning the rest is unwrapped as in evalBoolExpr. The text is split at the first + - *
        // / or % outside parentheses, so there is no precedence and everything groups to the
        // right. Examples: "10-2-3" is 10 - (2 - 3) = 11, "2*3+4" is 2 * (3 + 4) = 14, and "^5" is
        // -5.
        int end = expr.length();
        int startPos = 0;
        int opPos = 0;
        int result = 0;
        int parenCount = 0;
        expr = expr.substring(startPos, end);
        negatedNumeric = false;
        int pos = startPos;
        for (int i = startPos; i < expr.length() && expr.charAt(i) == 94 && i == pos; pos++) {
            negatedNumeric = true;
            i++;
        }
        if (expr.charAt(pos) == '(') {
            parenCount++;
            int j = pos + 1;
            while (j < expr.length()) {
                char c;
                if ((c = expr.charAt(j)) == '(') {
                    parenCount++;
                } else if (c == ')') {
                    parenCount--;
                }
                if (parenCount == 0 && j < expr.length() - 1) {
                    break;
                }
                j++;
            }
            if (j >= expr.length()) {
                if (negatedNumeric) {
                    expr = expr.substring(pos, expr.length());
                } else {
                    expr = expr.substring(pos + 1, expr.length() - 1);
                }
            }
        } else if (negatedNumeric) {
            expr = expr.substring(pos, expr.length());
        }
        String remaining = expr;
        // Local copy, because nested calls reset negatedNumeric.
        boolean negated = negatedNumeric;
        opPos = -1;
        parenCount = 0;
        int k = 0;
        while (k < remaining.length()) {
            char c;
            if ((c = remaining.charAt(k)) == '(') {
                parenCount++;
            } else if (c == ')') {
                parenCount--;
            }
            // Unlike the boolean parser, position 0 can be the split point; '^' is the prefix for
            // negation, since '-' is only handled as a binary operator.
            if (parenCount == 0) {
                if (c == '+' || c == '-' || c == '*'
                        || c == '/' || c == '%') {
                    opPos = k;
                    break;
                }
            }
            k++;
        }
        if (opPos == -1) {
            boolean hasComplex = false;
            int m = 0;
            while (m < expr.length()) {
                char c;
                if ((c = expr.charAt(m)) == '+' || c == '-'
                        || c == '*' || c == '/' || c == '%'
                        || c == '^' || c == '(') {
                    hasComplex = true;
                    break;
                }
                m++;
            }
            if (hasComplex) {
                if (negated) {
                    return -evalIntExpr(expr);
                }
                return evalIntExpr(expr);
            }
            if (negated) {
                return -parseValue(expr);
            }
            return parseValue(expr);
        }
        int lhs = evalIntExpr(expr.substring(0, opPos));
        char op = expr.charAt(opPos);
        int nextStart = opPos + 1;
        int rhs = evalIntExpr(expr.substring(nextStart, expr.length()));
        switch (op) {
        case 43:
            result = lhs + rhs;
            break;
        case 45:
            result = lhs - rhs;
            break;
        case 42:
            result = lhs * rhs;
            break;
        case 47:
            // A zero right side makes / and % throw ArithmeticException; division truncates toward
            // zero.
            result = lhs / rhs;
            break;
        case 37:
            result = lhs % rhs;
            break;
        }
        return result;
    }

    /**
     * Maps fixed names to game state after trimming, and any unknown name is false. Example:
     * "isWin" is true only when BattleScene.outcome is 1, which opcode 22 sets.
     */
    private static boolean evalAtom(String token) {
        String trimmed;
        if ((trimmed = token.trim()).equals("true")) {
            return true;
        }
        if (trimmed.equals("false")) {
            return false;
        }
        if (trimmed.equals("KEY_OK")) {
            return GameCanvas.confirmHeld;
        }
        if (trimmed.equals("isWin")) {
            if (BattleScene.outcome == 1) {
                return true;
            }
            return false;
        }
        if (trimmed.equals("canJump")) {
            if (PlayerData.smsData[4] == 0) {
                return true;
            }
            return false;
        }
        if (trimmed.equals("isSuccess")) {
            return GameEngine.puzzleSolved;
        }
        return false;
    }

    /**
     * Splits "name[index]" into {"name", "index"}, taking the index text up to the first ']', and
     * returns null when there is no '['. Example: "event[temp]" gives {"event", "temp"}.
     */
    private static String[] splitIndex(String s) {
        int openBracket;
        if ((openBracket = s.indexOf("[")) == -1) {
            return null;
        }
        String[] parts = new String[2];
        parts[0] = s.substring(0, openBracket);
        parts[1] = s.substring(openBracket + 1, s.indexOf("]"));
        return parts;
    }

    /**
     * Tries an integer literal first, then name[index] array reads with the index itself resolved
     * recursively, then fixed scalar names. Unknown names print a message and return
     * Integer.MAX_VALUE. Example: "event[temp]" reads tempBuffer at SceneLoader.tempValue; "level"
     * alone is party[0].level, while "level[2]" is party[2].level.
     */
    private static int parseValue(String s) {
        String trimmed = s.trim();
        try {
            return Integer.parseInt(trimmed);
        } catch (NumberFormatException ex) {
            String[] parts;
            if ((parts = splitIndex(trimmed)) != null) {
                String[] idx = parts;
                String arrayName = parts[0];
                int subIndex = parseValue(idx[1]);
                if (arrayName.equals("event")) {
                    return SceneLoader.tempBuffer[subIndex];
                }
                if (arrayName.equals("level")) {
                    return GameEngine.party[subIndex].level;
                }
                if (arrayName.equals("point")) {
                    return PlayerData.smsData[subIndex];
                }
                System.out.println(new StringBuffer().append("get array value error !!!   ")
                        .append(arrayName).toString());
                return Integer.MAX_VALUE;
            }
            if (trimmed.equals("temp")) {
                return SceneLoader.tempValue;
            }
            // Only "choice" is matched ignoring case; every other name must match exactly.
            if (trimmed.toLowerCase().equals("choice")) {
                return GameCanvas.choice;
            }
            if (trimmed.equals("battleResult")) {
                return BattleScene.outcome;
            }
            if (trimmed.equals("money")) {
                return GameEngine.money;
            }
            if (trimmed.equals("fishLevel")) {
                return GameEngine.difficultyLevel;
            }
            if (trimmed.equals("hookMaxNum")) {
                return GameEngine.maxSlots;
            }
            if (trimmed.equals("hookMaxWeight")) {
                return GameEngine.maxWeight;
            }
            if (trimmed.equals("speed_lr")) {
                return GameEngine.stepSpeed;
            }
            if (trimmed.equals("speed_ud")) {
                return GameEngine.recoverSpeed;
            }
            if (trimmed.equals("fishTime")) {
                return GameEngine.timeLimit;
            }
            if (trimmed.equals("timeReduce")) {
                return GameEngine.timeBonusPercent;
            }
            if (trimmed.equals("mixLevel")) {
                return GameEngine.gameSpeed;
            }
            if (trimmed.equals("level")) {
                return GameEngine.party[0].level;
            }
            System.out.println(new StringBuffer().append("get int value error !!!     ")
                    .append(s).toString());
            return Integer.MAX_VALUE;
        }
    }

    /**
     * The expression is evaluated once up front for array targets, and the scalar branches
     * evaluate it again. Only the "event" array can be written, and names without a branch, such
     * as "money" or "choice", are ignored. Values are narrowed to the field's type, so 200 stored
     * in a byte becomes -56.
     */
    private void setValue(String name, String expr) {
        String[] indexed = splitIndex(name);
        int val = evalIntExpr(expr);
        if (indexed != null) {
            int v = val;
            String[] parts = indexed;
            String arrayName = indexed[0];
            int subIndex = parseValue(parts[1]);
            if (arrayName.equals("event")) {
                SceneLoader.tempBuffer[subIndex] = (byte) v;
            } else {
                System.out.println(new StringBuffer().append("set array value error !!!    ")
                        .append(arrayName).toString());
            }
        } else if (name.equals("temp")) {
            SceneLoader.tempValue = evalIntExpr(expr);
        } else if (name.equals("fishLevel")) {
            GameEngine.difficultyLevel = (byte) evalIntExpr(expr);
        } else if (name.equals("hookMaxNum")) {
            GameEngine.maxSlots = (byte) evalIntExpr(expr);
        } else if (name.equals("hookMaxWeight")) {
            GameEngine.maxWeight = (short) evalIntExpr(expr);
        } else if (name.equals("speed_lr")) {
            GameEngine.stepSpeed = (byte) evalIntExpr(expr);
        } else if (name.equals("speed_ud")) {
            GameEngine.recoverSpeed = (byte) evalIntExpr(expr);
        } else if (name.equals("fishTime")) {
            GameEngine.timeLimit = (short) evalIntExpr(expr);
        } else if (name.equals("timeReduce")) {
            GameEngine.timeBonusPercent = (byte) evalIntExpr(expr);
        } else if (name.equals("mixLevel")) {
            GameEngine.gameSpeed = (byte) evalIntExpr(expr);
        }
    }

    // Replaces <int_name> tags with their values; <str_...> tags give an error marker.
    public static String expandTemplate(String s) {
        // Copies text outside angle brackets and collects the text inside; at '>' the tag is split
        // on '_'. "int" tags insert parseValue of the second part, and tags with any other first
        // word are dropped. Example: "Gold: <int_money>" becomes "Gold: " followed by
        // GameEngine.money. Text after a '<' that has no closing '>' is not copied.
        StringBuffer result = new StringBuffer();
        // strict is true while outside a tag.
        boolean strict = true;
        StringBuffer inner = new StringBuffer();
        int i = 0;
        while (i < s.length()) {
            char c;
            if ((c = s.charAt(i)) == '<') {
                strict = false;
            } else if (c == '>') {
                strict = true;
                String[] parts = split(inner.toString(), "_");
                if (parts[0].equals("int")) {
                    result.append(parseValue(parts[1]));
                } else if (parts[0].equals("str")) {
                    String arrayRef;
                    (arrayRef = parts[1]).trim();
                    result.append("!!!error string!!!");
                }
                inner = new StringBuffer();
            } else {
                if (strict) {
                    result.append(c);
                } else {
                    inner.append(c);
                }
            }
            i++;
        }
        return result.toString();
    }
}
