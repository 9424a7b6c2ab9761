// The SMS mall (商城): purchase state (RMS record 3) and the purchase pages. Only the members the rest of
// the game calls are declared here; the mall logic is still to be written (issue 5).
public final class PlayerData {
	static byte[] smsData = new byte[51];
	private GameEngine engine;

	public PlayerData(final GameEngine engine) {
		this.engine = engine;
	}

	static boolean hasItem(final int id) {
		return false;
	}

	static boolean isUnlocked(final int id) {
		return false;
	}

	static byte getEntry(final int id) {
		return 0;
	}

	void applyEntry(final byte entry) {
	}

	void draw(final int x, final int y) {
	}

	void handleKey(final int keyCode) {
	}
}
