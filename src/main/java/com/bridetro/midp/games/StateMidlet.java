/*
 * Maps a screen's getNextSubStateId result to the state that ScreenBase.gameLoop passes to
 * setState.
 */
package com.bridetro.midp.games;

/**
 * A GameMidlet that decides which screen state follows when the world reports a sub-state, such
 * as the end of a match.
 */
public abstract class StateMidlet extends GameMidlet {
    /** The screen state for each sub-state id. */
    private int[] subStates;

    protected StateMidlet(int[] subStates) {
        this.subStates = subStates;
    }

    /**
     * The id indexes the array directly, so an id outside it throws.
     */
    public int resolveState(int subStateId) {
        return subStates[subStateId];
    }
}
