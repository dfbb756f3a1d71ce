package unnamed;

/**
 * One scripted move (opcode 43): which npc, its kind, the direction key, the steps taken and the
 * step limit, and whether it stops facing its own way. It has no behaviour of its own.
 */
public final class MoveTask {

    public int npcId;
    public int actorKind;
    public int moveKey;
    public int stepCount;
    public int stepLimit;
    public boolean stopped;

}
