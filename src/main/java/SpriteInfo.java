/**
 * Holds one sprite entry's name, dimensions, frame count, price and frame data.
 */
public final class SpriteInfo {

    String name;

    byte kind;

    byte target;

    byte flags;

    short width;

    short height;

    byte frames;

    short price;

    byte frameData[][];

    public SpriteInfo(GameEngine gameengine)
    {
    }
}
