public final class EventData
{
	String label;
	 byte bx;
	 byte cx;
	 byte dx;
	 byte ex;
	String caption;
	byte gx;
	
	public EventData(final GameEngine engine) {
	}
}
