public final class SpriteData
{
	 String name;
	 byte kindA;
	 byte kindB;
	 short x;
	 short y;
	 short w;
	 short h;
	 short speed;
	byte dir;
	byte state;
	 short hp;
	
	public SpriteData(final GameEngine engine) {
	}
}
