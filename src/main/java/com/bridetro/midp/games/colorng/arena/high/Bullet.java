/*
 * A pooled shot that moves by its velocity each update, with its vertical speed changed by a
 * per-weapon amount. It retires itself once it has flown past its weapon's range, once its centre
 * is in a solid cell, or once its centre is inside another creature that is in play. init places
 * the shot in the world's ring of bullet slots. spend clears that slot and pushes the object onto
 * the world's free list, so a later init can reuse it. Both sides share the world's bullets,
 * bulletIndex, freeBullets and freeBulletCount.
 */
package com.bridetro.midp.games.colorng.arena.high;

/**
 * A shot. It moves by its speed and its weapon's tuning (bulletRate pulls it down each frame,
 * bulletCost is the damage it does, bulletRange the tiles it flies), hits the first other creature
 * in play in its way, and goes back to the world's pool at the end of its range or at a wall.
 */
public class Bullet {
    /** Frames during which a hit creature's death is credited to the shooter. */
    static final int STUN_FRAMES = 40;
    /** The knock-back of a hit, in pixels per frame. */
    static final int PUSH = 4;

    /**
     * slot remembers which world.bullets entry this shot took, so spend clears exactly that one;
     * travelled counts horizontal pixels only.
     */
    int weapon, x, y, speedX, speedY, travelled, slot;
    ArenaCreature owner;
    ArenaWorld world;

    public Bullet(int weapon, int x, int y, int speedX, int spread, ArenaCreature owner, ArenaWorld world) {
        init(weapon, x, y, speedX, spread, owner, world);
    }

    /**
     * Sets the shot going and puts it in the world's slot bulletIndex, which then moves on.
     */
    public void init(int weapon, int x, int y, int speedX, int spread, ArenaCreature owner, ArenaWorld world) {
        this.weapon = weapon;
        this.x = x;
        this.y = y;
        this.speedX = speedX;
        this.speedY = spread;
        this.owner = owner;
        this.world = world;
        travelled = 0;
        slot = world.bulletIndex;
        world.bullets[slot] = this;
        // The ring index wraps: with 8 slots and bulletIndex 7, the shot takes slot 7 and
        // bulletIndex becomes 0.
        world.bulletIndex = (slot + 1) % world.bullets.length;
    }

    void update() {
        x += speedX;
        y += speedY;
        // The speed changes after the move, so the new vertical speed first applies on the next
        // frame.
        speedY += ArenaCreature.bulletRate[weapon];
        travelled += Math.abs(speedX);
        // the middle of the shot
        int px = x + world.bulletSprites[weapon].getWidth() / 2;
        int py = y + world.bulletSprites[weapon].getHeight() / 2;
        // Example: range 5 with tileSize 16 gives 80 pixels; at speedX 3, travelled passes 80 on
        // the 27th update (81), which spends the shot.
        if (travelled > ArenaCreature.bulletRange[weapon] * world.tileSize || world.solidAt(px, py, 1, 1)) {
            spend();
            return;
        }
        for (int i = 0; i < world.creatures.length; i++) {
            ArenaCreature c = world.creatures[i];
            // Only the shot's centre point is tested against each creature's half-open rectangle,
            // and the shooter is skipped; the first match in creatures order takes the hit.
            if (c != owner && ArenaWorld.inPlay(c) && px >= c.posX && px < c.posX + c.widthTotal && py >= c.posY
                    && py < c.posY + c.heightTotal) {
                c.targetIndex = owner.index;
                c.stunTimer = STUN_FRAMES;
                // The knock-back follows the shot's horizontal direction; a shot with speedX 0
                // pushes by -PUSH.
                c.pushBack(ArenaCreature.bulletCost[weapon], speedX > 0 ? PUSH : -PUSH);
                world.statusChanged = true;
                spend();
                return;
            }
        }
    }

    /** Leaves the world's slot and goes back to the pool. */
    void spend() {
        // After this the object is held only by the free list until init places it again.
        world.bullets[slot] = null;
        world.freeBullets[world.freeBulletCount++] = this;
    }
}
