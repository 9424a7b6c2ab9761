// Stand-in for the SMS billing service, not part of the game. On a phone a mall purchase is paid by a premium
// SMS that the operator's billing host answers; these machines have neither that host nor the messaging API
// (JSR-120 is not served by Maven Central). This stand-in always answers unpaid; only a test's own call to
// setPaid changes that. No start option, setting or key reaches setPaid.
public final class SmsBilling {
	private static boolean paid;

	private SmsBilling() {
	}

	// Sends the purchase of the mall entry and answers whether it was paid.
	static boolean pay(final int entry) {
		return paid;
	}

	// Tests only: the answer to the following purchases.
	static void setPaid(final boolean value) {
		paid = value;
	}
}
