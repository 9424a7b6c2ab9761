public final class SpriteInfo {

    String name;

    byte kind;

    byte layer;

    byte flags;

    short width;

    short height;

    byte frames;

    short duration;

    byte frameData[][];

    public SpriteInfo(GameEngine gameengine)
    {
    }
}
