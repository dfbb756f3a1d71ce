package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Actor {

    private int frameWidth = 0, frameHeight = 0;
    public boolean alive;
    int animStep;
    public int speed;
    private int idleTick = 0;
    int walkTick = 0;
    public int wanderPeriod;
    public int wanderTicks;
    public int lastMoveKey;
    private int bannerTick;
    public byte dirX;
    public int kind;
    public byte dirY;
    int id;
    private int readPos;
    int scale = 1;
    int maxHp;
    int hp;
    int lifeTime;
    int battleSpeed;
    int attack;
    int defense;
    int power;
    int range;
    private int cooldown;
    public int moveStep;
    int screenX;
    int screenY;
    int mapX;
    int mapY;
    int hitX;
    int hitY;
    int hitWidth;
    int hitHeight;
    int moveCount;
    int fireCount;
    int jumpCount;
    private int bobOffset;
    int frameA;
    int frameB;
    int frameC;
    int frameD;
    public int headImageId;
    String name;
    public String label;
    String tag;
    public boolean visible;
    public boolean enabled;
    public boolean paused = false;
    private boolean blocked;
    public boolean inParty = false;
    public boolean showBanner;
    public boolean dying;
    public boolean patrols;
    public int deathBlinkTicks;
    public SpriteAnimation animation;
    // Map drawing: facing 0..3, the blink box of kind 100, the walk timer, the last position drawn,
    // and a one-shot action animation started by a script.
    int facing;
    int boxX, boxY, boxWidth, boxHeight;
    int walkTimer;
    int lastDrawX, lastDrawY;
    int idleState;
    boolean hidden;
    boolean playingAction;
    int actionAnim;
    int actionFrame;
    // Set by the script engine: may start its script when bumped, its cached image, the scene's
    // move target and the action key.
    public boolean talkable;
    public int imageId = -1;
    public int moveTarget;
    public int actionKey;

    /**
     * Returns the next entry of this kind's row in spriteTable and advances readPos, so the
     * constructor's reads depend on their order.
     */
    private int nextByte() {
        return GameState.spriteTable[this.kind][this.readPos++];
    }

    public final void reset() {
        this.visible = this.enabled = true;
        this.dirY = 6;
        this.screenY = this.screenX = this.mapY = this.mapX = 0;
    }

    /**
     * Reads the stats of one row in order. Entries 2-4 go to hp, lifeTime and battleSpeed,
     * and entries 7-16 go to attack through hitHeight. headImageId comes from the fixed index
     * 19, so every row needs at least 20 entries.
     */
    public Actor(int kind, int id) {
        this.kind = kind;
        this.tag = GameState.sprNames[this.kind];

        this.readPos = 0;
        this.id = id;
        this.nextByte();      // two entries skipped
        this.nextByte();
        this.hp = this.nextByte();
        this.lifeTime = this.nextByte();
        this.battleSpeed = this.nextByte();
        this.nextByte();      // two entries skipped
        this.nextByte();
        this.attack = this.nextByte();
        this.defense = this.nextByte();
        this.power = this.nextByte();
        this.range = this.nextByte();
        this.cooldown = this.nextByte();
        this.moveStep = this.nextByte();
        this.hitX = this.nextByte();
        this.hitY = this.nextByte();
        this.hitWidth = this.nextByte();
        this.hitHeight = this.nextByte();
        this.headImageId = GameState.spriteTable[this.kind][19];
        this.name = GameState.sprSpritePaths[this.kind];

        // animation stays null when sceneMode is -1. nextIdleFrame and nextWalkFrame dereference
        // it, so they need it set.
        if (GameState.sceneMode != -1) {
            this.animation = new SpriteAnimation("/", this.name);
        }

        // Runs last, so the actor starts visible and enabled at position 0,0.
        this.reset();
    }

    /**
     * The frame size is computed once. npcIconImage is taken as a strip of 10 equal frames, and
     * npcIcon 1..10 selects frame 0..9. For example, a 300 px strip gives 30 px frames, and
     * npcIcon = 3 draws from x = 60.
     */
    public final void drawIcon(Graphics g, int x, int y) {
        if (this.frameWidth == 0) {
            this.frameWidth = GameState.npcIconImage.getWidth() / 10;
            this.frameHeight = GameState.npcIconImage.getHeight();
        }

        if (this.kind == GameState.npcIconKind && GameState.npcIcon > 0) {
            ImageLoader.drawRotatedRegion(
                    g,
                    GameState.npcIconImage,
                    (GameState.npcIcon - 1) * this.frameWidth,
                    0,
                    this.frameWidth,
                    this.frameHeight,
                    Sprite.TRANS_NONE,
                    this.mapX + x + 8,
                    this.mapY + y - 19
            );
        }
    }

    /**
     * Steps through 0..count-1 of part 0. From 0 the first result is 1, so with 4 parts the
     * sequence is 1, 2, 3, 0.
     */
    int nextIdleFrame() {
        this.idleTick++;
        if (this.idleTick >= this.animation.getFrameCount(0)) {
            this.idleTick = 0;
        }
        return this.idleTick;
    }

    int nextWalkFrame() {
        this.walkTick++;
        if (this.walkTick >= this.animation.getFrameCount(1)) {
            this.walkTick = 0;
        }
        return this.walkTick;
    }

    /**
     * bannerTick wraps after 1000. The term 2 * (tick / 2 % 3) gives a vertical bob of 0,0,2,2,4,4
     * px. Anchor 17 is TOP | HCENTER. The banner is drawn only while no party attack, monster hit,
     * monster attack, monster skill cast or party hit is in progress.
     */
    public final void drawBanner(Graphics g, int x, int y) {
        if (this.showBanner) {
            this.bannerTick++;
            if (this.bannerTick > 1000) {
                this.bannerTick = 0;
            }

            if (!GameState.partyAttacking
                    && !GameState.monstersHit
                    && !GameState.monsterAttacking
                    && !GameState.monsterCasting
                    && !GameState.partyHit) {
                g.drawImage(
                        GameState.bannerImage,
                        x + this.bobOffset,
                        y - 56 - GameState.bannerImage.getHeight() - 4 + 2 * (this.bannerTick / 2 % 3),
                        Graphics.TOP | Graphics.HCENTER
                );
            }
        }
    }

    /**
     * Each call shrinks the magnitude by one and makes odd results negative. Starting from 4 the
     * calls return -3, 2, -1, 0. Zero stays zero.
     */
    public final int settleBob() {
        if (this.bobOffset == 0) {
            return this.bobOffset;
        }

        this.bobOffset = Math.abs(this.bobOffset);
        this.bobOffset--;
        if (this.bobOffset % 2 == 1) {
            this.bobOffset = -this.bobOffset;
        }

        return this.bobOffset;
    }

    /**
     * Takes effect only when the offset is zero or negative, so a positive bob already running is
     * not restarted.
     */
    public final void setBob(int value) {
        if (this.bobOffset <= 0) {
            this.bobOffset = value;
        }
    }

    /**
     * The hit box is inclusive on all four edges and relative to the map position. A disabled
     * actor never matches.
     */
    public final boolean contains(int x, int y) {
        return this.enabled
                && x >= this.mapX + this.hitX
                && y >= this.mapY + this.hitY
                && x <= this.mapX + this.hitX + this.hitWidth
                && y <= this.mapY + this.hitY + this.hitHeight;
    }

    /**
     * Direction codes are ±1 for vertical and ±2 for horizontal, with negative meaning up or left.
     * Any other value only increments moveCount.
     */
    public final void stepTowards(int dir) {
        this.moveCount++;
        switch (dir) {
            case -2:
                this.mapX -= this.moveStep;
                break;
            case -1:
                this.mapY -= this.moveStep;
                break;
            case 1:
                this.mapY += this.moveStep;
                break;
            case 2:
                this.mapX += this.moveStep;
                break;
        }
    }

    /**
     * Bounds are checked before the step, so screenX can pass 240 and screenY can pass 320 by up to
     * moveStep - 1. Map movement happens only when screen movement does.
     */
    public final void tryMove(int dir, int minX, int minY, int maxX, int maxY) {
        switch (dir) {
            case -2:
                if (this.screenX > 0) {
                    this.screenX -= this.moveStep;
                    this.stepTowards(dir);
                }
                break;
            case -1:
                if (this.screenY > 0) {
                    this.screenY -= this.moveStep;
                    this.stepTowards(dir);
                }
                break;
            case 1:
                if (this.screenY < 320) {
                    this.screenY += this.moveStep;
                    this.stepTowards(dir);
                }
                break;
            case 2:
                if (this.screenX < 240) {
                    this.screenX += this.moveStep;
                    this.stepTowards(dir);
                }
                break;
        }
    }

    /**
     * Each key maps to the opposite direction code.
     */
    public final void setDirectionKey(int key) {
        switch (key) {
            case -1:
                this.applyDirection(1);
                break;
            case 1:
                this.applyDirection(-1);
                break;
            case 2:
                this.applyDirection(-2);
                break;
            case -2:
                this.applyDirection(2);
                break;
        }
    }

    /**
     * dirX is always set to the negation of dirY.
     */
    public final void applyDirection(int dir) {
        switch (dir) {
            case -1:
                this.dirY = (byte) -1;
                this.dirX = 1;
                break;
            case 1:
                this.dirY = 1;
                this.dirX = -1;
                break;
            case 2:
                this.dirY = 2;
                this.dirX = -2;
                break;
            case -2:
                this.dirY = (byte) -2;
                this.dirX = 2;
                break;
        }
    }

    public final void clearBlocked() {
        this.blocked = false;
    }
}
