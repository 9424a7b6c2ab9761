public final class SpriteInfo2 {
    String name;
    byte speed;
    byte frameCount;
    byte attack;
    byte defense;
    byte health;
    short[] frames;
    byte[] frameIndices;
    short width;
    int flags;
    byte level;
    short cost;
    short reward;
    byte rank;

    public SpriteInfo2(GameEngine engine) {
    }
}
