/*
 * Runs the match logic on the one shared world, frame by frame with Arena.frames and not the loop
 * thread. Each test calls newMatch for a mode, which also puts every creature at its spawn, then
 * arranges a scene with put and aloneFrom and steps frames or calls creature methods directly.
 * world and player are static and shared by all tests, so each one starts from newMatch; the After
 * hook clears the screen-change flag that a match end sets, so it does not carry into the next
 * test.
 */
package com.bridetro.midp.games.colorng.arena.high;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.bridetro.midp.games.colorng.ScreenBase;

/** The match, frame by frame, in the world that the game builds. */
public class MatchTest {
    static ArenaWorld world;
    static ArenaCreature player;

    @BeforeClass
    public static void start() throws Exception {
        world = Arena.start();
        player = world.player;
    }

    @After
    public void noMatchEnd() {
        // thePlayerHasLivesAndTheLastEndsTheMatch leaves this set when the match ends.
        ScreenBase.screenChangeRequested = false;
    }

    /** A new match in this mode, with every creature put down, each at its own spawn, and no shot about. */
    static void newMatch(int mode) {
        world.gameMode = mode;
        world.createNewGame();
        // One frame per creature and one more, e.g. 5 frames for 4 creatures, before the positions
        // are overwritten below.
        Arena.frames(world.creatures.length + 1);
        for (int i = 0; i < world.creatures.length; i++) {
            // Spawn tiles are row-major indices: for a map 30 wide, tile 455 is column 5, row 15,
            // and that row is used as the floor.
            int t = world.spawnTiles[i];
            put(world.creatures[i], t % world.mapWidth, t / world.mapWidth);
        }
        // Shots left from the frames above are dropped so none can hit during the test.
        java.util.Arrays.fill(world.bullets, null);
    }

    /** Puts c on the floor of this row, its middle in this column. */
    static void put(ArenaCreature c, int col, int floorRow) {
        // Centers the creature in the column: with tileSize 16 and widthTotal 10, column 3 gives
        // 48 + 8 - 5 = 51.
        c.posX = col * world.tileSize + world.tileSize / 2 - c.widthTotal / 2;
        // The creature's bottom edge lies on the top edge of floorRow, e.g. row 15 with tileSize
        // 16 gives a bottom at 240.
        c.posY = floorRow * world.tileSize - c.heightTotal;
        // At rest, so leftover speed from the last scene does not move it.
        c.speedX = c.speedY = c.swingDir = 0;
        world.standOnTiles(c, c.posX, c.posY);
    }

    /** Takes the computer players from this one on out of the match. */
    static void aloneFrom(int first) {
        for (int i = first; i < world.creatures.length; i++) {
            // Dead, with a large respawn timer, so they stay out.
            world.creatures[i].alive = false;
            world.creatures[i].respawnTimer = 1000;
        }
    }

    /** Frames up to the next point for holding the goal area or the flag. */
    static void toNextPoint() {
        // Runs frames until frameCount reaches the next multiple of POINT_FRAMES: with 50 and
        // frameCount 120, 30 frames; at an exact multiple, a full 50.
        Arena.frames(ArenaWorld.POINT_FRAMES - world.frameCount % ArenaWorld.POINT_FRAMES);
    }

    /**
     * The key codes act as the assertions show: -4 right, -3 left, -1 jump, -2 crouch, -5 fire.
     */
    @Test
    public void theKeysMoveThePlayerAndTheTilesStopIt() throws Exception {
        newMatch(0);
        aloneFrom(1);
        put(player, 3, 15);
        Arena.frames(1);
        int x = player.posX, y = player.posY;
        assertTrue(player.onGround);

        world.keyPressed(-4);
        Arena.frames(3);
        world.keyReleased(-4);
        assertTrue(player.posX > x);
        assertEquals(1, player.facing);

        world.keyPressed(-3);
        Arena.frames(30);
        world.keyReleased(-3);
        // Held left for 30 frames, the player stops against the tiles of column 0, its left edge
        // at one tileSize.
        assertEquals(world.tileSize, player.posX);
        assertEquals(y, player.posY);

        Arena.key(-1);
        Arena.frames(3);
        // Within 3 frames of a tapped jump the player rises more than 30 pixels; the next 30
        // frames bring it back to the same floor.
        assertTrue(player.posY < y - 30);
        Arena.frames(30);
        assertEquals(y, player.posY);
        assertTrue(player.onGround);

        world.keyPressed(-2);
        Arena.frames(1);
        world.keyReleased(-2);
        assertTrue(player.wasCrouching);

        // Facing right first, so the shot must fly right.
        Arena.key(-4);
        Arena.key(-5);
        Arena.frames(1);
        assertNotNull(shotOf(player));
        assertTrue(shotOf(player).speedX > 0);
    }

    /**
     * Returns the first active shot of this owner, or null if none.
     */
    static Bullet shotOf(ArenaCreature owner) {
        for (int i = 0; i < world.bullets.length; i++) {
            if (world.bullets[i] != null && world.bullets[i].owner == owner) {
                return world.bullets[i];
            }
        }
        return null;
    }

    @Test
    public void aShotHitsCreditsTheKillAndGoesBackToThePool() {
        newMatch(0);
        aloneFrom(2);
        ArenaCreature shooter = world.creatures[1];
        // Shooter and player stand in neighbouring columns, and health 5 makes one hit a kill.
        put(shooter, 8, 15);
        put(player, 9, 15);
        player.health = 5;
        shooter.facing = 1;
        shooter.fireCooldown = 0;
        int kills = shooter.kills;
        shooter.fire();
        Bullet shot = shotOf(shooter);
        Arena.frames(2);
        assertTrue(player.health <= 0);
        assertEquals(kills + 1, shooter.kills);
        // The bullet that hit has left the active shots, whether another of the shooter's shots is
        // found or null.
        assertTrue(shotOf(shooter) != shot);
        int free = world.freeBulletCount;
        // Searches the free pool from the top down; if shot is not there the index runs below zero
        // and the array throws.
        while (world.freeBullets[--free] != shot) {
        }

        // the next shot takes the last one from the pool
        Bullet last = world.freeBullets[world.freeBulletCount - 1];
        // The next fire takes the pool's top bullet, freeBulletCount - 1, into the slot just
        // before bulletIndex, and nulls its old pool slot.
        shooter.fireCooldown = 0;
        shooter.fire();
        // (bulletIndex + length - 1) % length is the slot last written, wrapping to the end when
        // bulletIndex is 0.
        assertSame(last, world.bullets[(world.bulletIndex + world.bullets.length - 1) % world.bullets.length]);
        assertNull(world.freeBullets[world.freeBulletCount]);

        // and the dead player comes back, at a spawn tile
        for (int f = 0; f < 30 && !player.justDied; f++) {
            Arena.frames(1);
        }
        // Frames ran until justDied was set, at most 30.
        assertTrue(player.alive);
        assertEquals(player.maxHealth, player.health);
        boolean atSpawn = false;
        for (int i = 0; i < world.spawnTiles.length; i++) {
            int t = world.spawnTiles[i];
            // A respawned player's centerX is the spawn tile's left edge, not its middle as put
            // places it, and its feet are on the top of the tile's row.
            atSpawn |= player.centerX == t % world.mapWidth * world.tileSize
                    && player.posY + player.heightTotal == t / world.mapWidth * world.tileSize;
        }
        assertTrue(atSpawn);
    }

    @Test
    public void aSupplyGivesHealthAndAWeaponOnceUntilItIsBack() {
        newMatch(0);
        aloneFrom(1);
        int supply = world.supplyTiles[2];
        // Floor one row below the supply tile, so the player's body is in the supply's row.
        put(player, supply % world.mapWidth, supply / world.mapWidth + 1);
        player.health = 10;
        Arena.frames(1);
        assertEquals(player.maxHealth, player.health);
        assertTrue(player.weaponIndex >= 1 && player.weaponIndex <= 5);
        // The new weapon is between 1 and 5 and comes with that weapon's full reloadCount as ammo.
        assertEquals(ArenaCreature.reloadCount[player.weaponIndex], player.ammoLeft);
        // A second frame on the same tile leaves health at 10: the supply is used up.
        player.health = 10;
        Arena.frames(1);
        assertEquals(10, player.health);
    }

    @Test
    public void aComputerPlayerStepsToALinkedNodeOnItsWayToItsTarget() {
        newMatch(0);
        ArenaCreature c = world.creatures[1];
        put(c, 3, 15);
        put(player, 20, 7);
        put(world.creatures[2], 20, 15);
        put(world.creatures[3], 21, 15);
        // The node of the tile c stands on now.
        int node = world.tileNodes[c.tileIndex];
        world.targetPlayer = true;
        c.targetActor = -1;
        c.moveMode = ArenaCreature.modeNone;
        world.thinkingIndex = c.index;
        c.sawTarget = true;
        c.goalX = 0;
        c.think();
        // targetPlayer is reset at once, since the world is shared with later tests.
        world.targetPlayer = false;
        // The aimed node differs from c's node and has a nonzero link type from it.
        assertTrue(c.aimTile != node && world.linkTypes[node][c.aimTile] != 0);
        int tile = world.nodeTiles[c.aimTile];
        // goalX becomes the middle of the aimed node's tile column: for tile column 7 and tileSize
        // 16, 112 + 8 = 120.
        assertEquals(tile % world.mapWidth * world.tileSize + world.tileSize / 2, c.goalX);
    }

    /** The computer player c decides, with no target yet and this goal, too far for a new path. */
    static void think(ArenaCreature c, int goalX) {
        c.targetActor = -1;
        c.lastTile = -1;
        c.idleTimer = 0;
        c.goalX = goalX;
        world.thinkingIndex = c.index;
        c.think();
    }

    @Test
    public void computerPlayersJumpPastOthersToTheGoalAndFetchSuppliesWhenHurt() {
        // In mode 3 with creatures[2] two columns ahead, a goal at column 8 must start a jump:
        // negative speedY is upward.
        newMatch(3);
        ArenaCreature c = world.creatures[1];
        put(c, 3, 15);
        put(world.creatures[2], 5, 15);
        put(player, 20, 7);
        think(c, 8 * world.tileSize);
        assertTrue(c.speedY < 0);

        newMatch(0);
        aloneFrom(2);
        put(c, 10, 15);
        put(player, 20, 7);
        c.health = 5;
        // Hurt, with health 5 and a goal at x 1, c aims at the node of the first supply tile.
        think(c, 1);
        assertEquals(world.tileNodes[world.supplyTiles[0]], c.aimTile);
    }

    @Test
    public void everyNodeCanBeReachedFromEveryOther() {
        for (int goal = 0; goal < world.nodeCount; goal++) {
            // the computer players' search: backwards from the goal over nodeLinks
            boolean[] reached = new boolean[world.nodeCount];
            // Breadth-first, queue[0..end) holds the nodes reached so far; end equal to nodeCount
            // at the close means every node reaches goal.
            int[] queue = new int[world.nodeCount];
            int end = 0;
            reached[goal] = true;
            queue[end++] = goal;
            for (int i = 0; i < end; i++) {
                byte[] from = world.nodeLinks[queue[i]];
                for (int j = 0; j < from.length; j++) {
                    if (!reached[from[j]]) {
                        reached[from[j]] = true;
                        queue[end++] = from[j];
                    }
                }
            }
            assertEquals(world.nodeCount, end);
        }
    }

    @Test
    public void computerPlayersRoamJumpAndShoot() {
        newMatch(0);
        int[] left = new int[4], top = new int[4], right = new int[4], bottom = new int[4];
        boolean shot = false;
        // Over 1000 frames this records each computer player's smallest and largest posX and posY;
        // the first frame seeds the minimums, while maximums start from 0.
        for (int f = 0; f < 1000; f++) {
            Arena.frames(1);
            for (int i = 1; i < 4; i++) {
                ArenaCreature c = world.creatures[i];
                left[i] = f == 0 ? c.posX : Math.min(left[i], c.posX);
                right[i] = Math.max(right[i], c.posX);
                top[i] = f == 0 ? c.posY : Math.min(top[i], c.posY);
                bottom[i] = Math.max(bottom[i], c.posY);
            }
            for (int b = 0; b < world.bullets.length; b++) {
                shot |= world.bullets[b] != null && world.bullets[b].owner != player;
            }
        }
        assertTrue(shot);
        for (int i = 1; i < 4; i++) {
            // Each computer player must have moved more than three tiles across and more than one
            // tile up or down.
            assertTrue("creature " + i, right[i] - left[i] > 3 * world.tileSize && bottom[i] - top[i] > world.tileSize);
        }
    }

    /**
     * targetIndex 0 names the player as the killer in both modes; only mode 1 credits the kill.
     */
    @Test
    public void killsCountOnlyBelowModeThree() {
        newMatch(3);
        ArenaCreature c = world.creatures[1];
        c.targetIndex = 0;
        c.takeDamage(1000);
        assertEquals(0, player.kills);
        newMatch(1);
        c.targetIndex = 0;
        c.takeDamage(1000);
        assertEquals(1, player.kills);
    }

    @Test
    public void theGoalAreaScoresWhoHoldsIt() {
        newMatch(3);
        aloneFrom(1);
        // Column 11 of row 15 lies in the goal area, where a point adds a kill; column 3 does not,
        // and the count stays.
        put(player, 11, 15);
        int kills = player.kills;
        toNextPoint();
        assertEquals(kills + 1, player.kills);
        put(player, 3, 15);
        toNextPoint();
        assertEquals(kills + 1, player.kills);
    }

    @Test
    public void theFlagGoesToWhoKillsItsHolderAndScores() {
        // In mode 4 creature 1 starts with the flag; killing it with the player named as killer
        // hands the flag to index 0.
        newMatch(4);
        assertEquals(1, world.flagHolder);
        ArenaCreature holder = world.creatures[1];
        holder.targetIndex = 0;
        holder.takeDamage(1000);
        assertEquals(0, world.flagHolder);
        int kills = player.kills;
        // Health 1000 keeps the player alive and holding the flag until the point.
        player.health = 1000;
        toNextPoint();
        assertEquals(kills + 1, player.kills);

        // a holder that dies with no killer loses two kills and the flag to the creature with fewest
        player.targetIndex = -1;
        // Killed with targetIndex -1, 3 kills become 3 - 2 = 1 and the flag goes to creature 2,
        // the only one with 0.
        player.kills = 3;
        world.creatures[1].kills = 2;
        world.creatures[2].kills = 0;
        world.creatures[3].kills = 1;
        player.takeDamage(1000);
        assertEquals(1, player.kills);
        assertEquals(2, world.flagHolder);
    }

    @Test
    public void thePlayerHasLivesAndTheLastEndsTheMatch() {
        // In mode 5 a player's kill counts, but dying only takes a life: its killer c keeps 0
        // kills.
        newMatch(5);
        assertEquals(3, world.playerLives);
        ArenaCreature c = world.creatures[2];
        c.targetIndex = 0;
        c.takeDamage(1000);
        assertEquals(1, player.kills);
        player.targetIndex = 2;
        player.takeDamage(1000);
        assertEquals(2, world.playerLives);
        assertEquals(0, c.kills);

        world.playerLives = 1;
        aloneFrom(1);
        Arena.frames(25);
        player.takeDamage(1000);
        // With the last life gone, one frame ends the match and asks for the next screen,
        // sub-state 3, whose status text shows the lives text followed by 0.
        Arena.frames(1);
        assertTrue(world.matchOver);
        assertTrue(ScreenBase.screenChangeRequested);
        assertEquals(3, Arena.midlet.resolveState(world.getNextSubStateId()));
        assertNotNull(Arena.midlet.getText(ArenaWorld.LIVES_TEXT));
        assertFalse(world.status.indexOf(Arena.midlet.getText(ArenaWorld.LIVES_TEXT) + " 0") < 0);
    }
}
