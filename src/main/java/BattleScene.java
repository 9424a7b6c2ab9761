// The turn-based battle (GameEngine.actionController). Only the members the rest of the game calls are
// declared here; the battle logic itself is still to be written (issue 4).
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
	byte state;

	public BattleScene(final GameEngine engine) {
		this.engine = engine;
	}

	// Healing of an item: percent a of max plus b points, raised by bonus percent.
	static int calcDamage(final int a, final int max, final int b, final int bonus) {
		return (max * a / 100 + b) * (100 + bonus) / 100;
	}

	// A skill cost lowered by rank percent (as GameEngine.scaleByLevel).
	static short calcDamage2(final int n, final int a) {
		if (a == 0) {
			return (short)n;
		}
		return (short)Math.max(0, n * (100 - a) / 100);
	}

	void setupBattle(final byte[] slots, final short[][] spawns) {
	}

	void setTurn(final byte turn) {
	}

	void releaseUnits() {
	}

	void reset() {
	}

	// true = the party was defeated
	boolean isBusy() {
		return false;
	}

	void handleKey(final int keyCode) {
	}

	void handleAction(final byte action) {
	}

	void update() {
	}

	void render() {
	}

	void start(final byte mode) {
	}

	void finish() {
	}

	void setup(final byte a, final byte b, final byte c) {
	}

	void setCallback(final EventScript script, final short entry) {
	}

	boolean check(final int a, final int b) {
		return false;
	}

	void draw(final int x, final int y, final int anchor) {
	}

	void drawList(final int x, final int y, final int width, final int rowHeight, final int anchor) {
	}
}
