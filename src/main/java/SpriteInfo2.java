/**
 * Plain record of entry data: name, frames, costs and ranks; the constructor assigns nothing,
 * leaving Java defaults.
 */
public final class SpriteInfo2 {
    String name;
    byte kind;
    byte frameCount;
    byte target;
    byte animation;
    byte health;
    short[] frames;
    byte[] frameIndices;
    short revivePercent;
    int points;
    byte special;
    short mpCost;
    short energyCost;
    byte rank;

    public SpriteInfo2(GameEngine engine) {
    }
}
