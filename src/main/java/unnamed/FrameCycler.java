/*
 * Keeps one combatant's looping frame indices for its idle, dying, hurt, poisoned, paralysed and
 * sleeping animations, with public status fields (ailment, turn counters, stat boosts, base stats,
 * poison damage) that other code reads and writes. Each next...Frame method advances only its own
 * counter and wraps it to 0 at that animation's frame count.
 */
package unnamed;

public final class FrameCycler {

    public FrameCycler(SpriteAnimation animation) {
        // The three ailment turn counters start at -1, whereas the boost counters and base stats
        // start at 0.
        paralysisTurns = -1;
        poisonTurns = -1;
        sleepTurns = -1;
        ailment = 0;
        attackBoostTurns = 0;
        defenseBoostTurns = 0;
        speedBoostTurns = 0;
        baseAttack = 0;
        baseDefense = 0;
        baseSpeed = 0;
        poisonDamage = 0;
        // The idle, dying and hurt frame counts are fixed here from animations 0, 2 and 3.
        // nextParalyzedFrame and nextSleepingFrame read their limits again on every call.
        idleFrameCount = animation.getFrameCount(0);
        dyingFrameCount = animation.getFrameCount(2);
        hurtFrameCount = animation.getFrameCount(3);
    }

    /**
     * Increments before returning, so the first call gives 1, not 0: with 4 idle frames the calls
     * return 1, 2, 3, 0, 1. A frame count of 0 or 1 always yields 0.
     */
    public final int nextIdleFrame() {
        idleFrame++;
        if (idleFrame >= idleFrameCount) {
            idleFrame = 0;
        }
        return idleFrame;
    }

    public final int nextDyingFrame() {
        dyingFrame++;
        if (dyingFrame >= dyingFrameCount) {
            dyingFrame = 0;
        }
        return dyingFrame;
    }

    public final int nextHurtFrame() {
        hurtFrame++;
        if (hurtFrame >= hurtFrameCount) {
            hurtFrame = 0;
        }
        return hurtFrame;
    }

    public final int nextPoisonedFrame() {
        poisonedFrame++;
        // Wraps at a fixed 9, giving frames 0 to 8 regardless of any animation's frame count.
        if (poisonedFrame >= 9) {
            poisonedFrame = 0;
        }
        return poisonedFrame;
    }

    public final int nextParalyzedFrame() {
        paralyzedFrame++;
        if (paralyzedFrame >= GameState.paralyzedAnim.getFrameCount(0)) {
            paralyzedFrame = 0;
        }
        return paralyzedFrame;
    }

    public final int nextSleepingFrame() {
        sleepingFrame++;
        if (sleepingFrame >= GameState.sleepingAnim.getFrameCount(0)) {
            sleepingFrame = 0;
        }
        return sleepingFrame;
    }

    private int idleFrame;
    private int idleFrameCount;
    private int dyingFrame;
    private int dyingFrameCount;
    private int hurtFrame;
    private int hurtFrameCount;
    private int poisonedFrame;
    private int paralyzedFrame;
    private int sleepingFrame;
    public int ailment;
    public int paralysisTurns;
    public int poisonTurns;
    public int sleepTurns;
    public int attackBoostTurns;
    public int defenseBoostTurns;
    public int speedBoostTurns;
    public int baseAttack;
    public int baseDefense;
    public int baseSpeed;
    public int poisonDamage;
}
