package unnamed;

/**
 * Wrapping frame counters. Each next call advances and then returns, so the first call gives 1, or
 * 0 when the limit is 1 or less.
 */
public final class FrameCycler {

    public FrameCycler(SpriteAnimation animation) {
        tileIndex = -1;
        soundIndex = -1;
        effectIndex = -1;
        spriteIndex = 0;
        sceneIndex = 0;
        textIndex = 0;
        itemIndex = 0;
        playerIndex = 0;
        timerIndex = 0;
        bankIndex = 0;
        pageIndex = 0;
        // Limits A to C are fixed here from the part counts of groups 0, 2 and 3. nextSprite and
        // nextText read their limits again on every call.
        limitA = animation.getPartCount(0);
        limitB = animation.getPartCount(2);
        limitC = animation.getPartCount(3);
    }

    public final int nextFrameA() {
        frameA++;
        if (frameA >= limitA) {
            frameA = 0;
        }
        return frameA;
    }

    public final int nextFrameB() {
        frameB++;
        if (frameB >= limitB) {
            frameB = 0;
        }
        return frameB;
    }

    public final int nextFrameC() {
        frameC++;
        if (frameC >= limitC) {
            frameC = 0;
        }
        return frameC;
    }

    public final int nextFrameD() {
        frameD++;
        // Cycles 0 to 8.
        if (frameD >= 9) {
            frameD = 0;
        }
        return frameD;
    }

    public final int nextSprite() {
        frameE++;
        if (frameE >= GameState.paralyzedAnim.getPartCount(0)) {
            frameE = 0;
        }
        return frameE;
    }

    public final int nextText() {
        frameF++;
        if (frameF >= GameState.sleepingAnim.getPartCount(0)) {
            frameF = 0;
        }
        return frameF;
    }

    private int frameA;
    private int limitA;
    private int frameB;
    private int limitB;
    private int frameC;
    private int limitC;
    private int frameD;
    private int frameE;
    private int frameF;
    public int spriteIndex;
    public int tileIndex;
    public int soundIndex;
    public int effectIndex;
    public int sceneIndex;
    public int textIndex;
    public int itemIndex;
    public int playerIndex;
    public int timerIndex;
    public int bankIndex;
    public int pageIndex;
}
