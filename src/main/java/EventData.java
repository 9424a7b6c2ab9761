/**
 * Plain holder of two strings and five bytes; the constructor ignores its argument.
 */
public final class EventData
{
	String label;
	 byte requiredLevel;
	 byte prerequisite;
	 byte maxRank;
	 byte kind;
	String values;
	byte icon;
	
	public EventData(final GameEngine engine) {
	}
}
