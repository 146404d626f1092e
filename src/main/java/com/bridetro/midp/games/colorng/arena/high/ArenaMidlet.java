/*
 * Creates the world on the first startApp only, then gives the creature class its world and layer,
 * loads tuning, and enters the title state. A later startApp returns at once. If the world's
 * constructor fails, an error alert is shown and world stays null.
 */
package com.bridetro.midp.games.colorng.arena.high;

import java.io.IOException;

import com.bridetro.midp.games.StateMidlet;

/**
 * The game's MIDlet: builds the arena on its first start and shows the title screen.
 */
public class ArenaMidlet extends StateMidlet {
    ArenaWorld world;

    public ArenaMidlet() {
        // the end of a match (ArenaWorld.MATCH_OVER) leads to the standings, state 3
        super(new int[] { 3 });
    }

    public void startApp() {
        if (world != null) {
            return;
        }
        try {
            world = new ArenaWorld(this);
            // The layer is added after the world is built and before initGameData, which runs
            // later on the init thread that setState(7) starts.
            ArenaCreature.bind(world, world.addLayer());
            ArenaCreature.loadTuning(this);
            world.setState(7);
        } catch (IOException e) {
            showError("startApp: " + e);
        }
    }
}
