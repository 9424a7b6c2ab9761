/**
 * Plain holder of a name, a price and stat fields; the constructor ignores its argument.
 */
public final class SpriteData
{
	 String name;
	 byte bonusType;
	 byte requiredLevel;
	 short attack;
	 short defense;
	 short spirit;
	 short speed;
	 short luck;
	byte category;
	byte bonusValue;
	 short price;
	
	public SpriteData(final GameEngine engine) {
	}
}
