/*
 * Holds one rectangle of tile columns and rows plus the wide flag. ArenaWorld builds its areas
 * with both ends inclusive, so a one-cell area has left equal to right.
 */
package com.bridetro.midp.games.colorng.arena.high;

/**
 * A rectangle of the level in tile columns and rows. A wide area counts creatures around all of it,
 * a narrow one only those below it (see ArenaCreature.hasEnemyInRange).
 */
public class ArenaArea {
    public boolean wide;
    public int left, right, top, bottom;

    public ArenaArea(int left, int top, int right, int bottom, boolean wide) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.wide = wide;
    }
}
