package com.bridetro.midp.games.colorng.arena.high;

import com.bridetro.midp.games.colorng.AnimatedSprite;

/**
 * A creature in the arena: physics, animation and AI. All creatures share
 * one world and one layer slot.
 */
public class ArenaCreature
{
	/**
	 * Indexed by weaponIndex 0 to 5; loadTuning replaces these five arrays, the final ones below
	 * stay fixed.
	 */
	static int bulletSpeed[] = { 7, 6, 10, 8, 4, 4 };
	static int bulletSpread[] = { 0, 0, 0, 0, 0, 0 };
	static int bulletRate[] = { 0, 1, 0, 0, 0, 0 };
	static int bulletCost[] = { -1, 0, 3, 0, 0, -2 };
	static int bulletRange[] = { 4, 10, 3, 7, 3, 6 };
	final static int attackDelay[] = { 4, 11, 2, 5, 4, 3 };
	final static int unitCost[] = { 5, 30, 10, 20, 20, 15 };
	final static int reloadCount[] = { 5000, 5, 25, 10, 7, 15 }; // entry 0 is the ammo after falling back to the first weapon
	final static int pointValue[] = { 1000, 1000, 1000, 1000, 7, 20 };
	/**
	 * Indexed by animState 0 to 9.
	 */
	final static int frameStart[] = { 1, 9, 0, 8, 5, 13, 6, 14, 7, 15 }; // start of animation frames
	final static int frameEnd[] = { 4, 12, 0, 8, 5, 13, 6, 14, 7, 15 }; // end of animation frames

	int animFrame = 0;
	int animState = 0;

	public static ArenaWorld world;
	public static int slot; // the layer slot in the world that we live in
	static int instanceCount = 0; // index given to the next creature

	public int index; // index within the world's creature array

	// physics values and sprites
	AnimatedSprite topSprite, bottomSprite;
	int posX, posY, speedX, speedY, facing;
	int swingDir = 0;
	int prevY, prevX;
	boolean onGround, inWater;
	int tileIndex = 0;
	// movement toggles
	boolean moveLeft, moveRight, slowFall;
	boolean crouching;
	boolean wasCrouching = false;
	// cached tile values
	int tileUnder, tileLeft, tileRight;
	boolean alive = false;
	boolean justDied = false; // true on the frame we respawned

	boolean onSurface = false; // standing on a slope?
	boolean wasOnGround = false; // were on ground last frame?

	// position/size/cooldown values
	public int centerX, centerY, turnCooldown = 0;
	int topTile = 0;
	public int heightTotal, widthTotal;
	int kills = 0;
	int targetIndex = -1; // creature that hit us last
	int health;
	int maxHealth;
	public boolean active = true; // life state

	int jumpPower, accel, maxSpeed;
	boolean wasHit = false;
	int hitPower, hitSource = 0, hitTime;
	int fireCooldown = 0, nudgeCount = 0;
	int rememberedTarget = -1, targetActor = -1, stunTimer = 0;
	int emoteTimer = 0;
	boolean overlapping[]; // if we overlap with others
	int respawnTimer = 1;
	int healthBarWidth = 12;
	int hurtTimer = 0;

	int weaponIndex = 0, ammoLeft = 0;
	int goalX, goalY, moveMode = modeNone;
	int aimTile, aimDir = 0;
	int lastTile = -1;
	int idleTimer = 0, targetTile = 0, stuckTimer = 0;
	int savedTarget = 0;
	boolean dropping = false, returning = false, stopped = false;
	boolean sawTarget = false, targetFound = false, didAttack = false;
	boolean wantsFire = false, prevWantsFire = false, hadAttack = false;
	boolean atGoal = false;
	boolean pathFailed = false;
	boolean jumpedOnce = false;
	boolean canFire = false, inRangeX, inRangeY;

	static int aimRange = 4; // tolerance when comparing positions to the goal
	private int cachedTile = 0;
	public int coverState = 0; // 1 if the last range check found an enemy

	static int modeNone = 0, modeAlly = 1, modeBase = 2;
	static byte modeAttack = 1, modeChase = 2, modeCover = 3, modeSpecial = 4, modeRetreat = 5, modeSearch = 6;
	private int nearestSlot = 0;

	static int randomSeed = (int) System.currentTimeMillis();

	/**
	 * Create a new creature for our world to manage.
	 * 
	 * @param _top
	 *            top sprite of robot
	 * @param _bottom
	 *            bottom sprite of robot
	 * @param _x
	 *            spawn x
	 * @param _y
	 *            spawn y
	 * @param _h
	 *            health
	 * @param _s
	 *            movement speed
	 * @param _j
	 *            jump power
	 * @param _a
	 *            accel
	 */
	public ArenaCreature(AnimatedSprite _top, AnimatedSprite _bottom, int _x, int _y, int _h, int _s, int _j, int _a)
	{
		topSprite = new AnimatedSprite(_top);
		bottomSprite = new AnimatedSprite(_bottom);
		posX = _x;
		posY = _y;
		health = _h;
		maxHealth = _h;
		maxSpeed = _s;
		jumpPower = _j;
		accel = _a;
		kills = 0;

		world.addToLayer(slot, topSprite);
		world.addToLayer(slot, bottomSprite);
		// make the entire sprite the collision rectangle
		topSprite.defineCollisionRectangle(0, 0, topSprite.currentFrameWidth(),
				topSprite.currentFrameHeight() + bottomSprite.currentFrameHeight());

		heightTotal = _top.currentFrameHeight()
				+ _bottom.currentFrameHeight();
		widthTotal = _top.currentFrameWidth();
		// index comes from a static counter, so it matches the creature's position in
		// world.creatures only when creatures are built in array order.
		index = instanceCount++;

		// Sized from world.creatures at construction, so bind() and the creature array must be in
		// place before any creature is built, and the array length must not change later.
		overlapping = new boolean[world.creatures.length];
	}

	/**
	 * Bind the specified level and slot with this static class
	 * 
	 * @param m
	 *            world to bind to
	 * @param s
	 *            slot to bind to
	 */
	public static void bind(ArenaWorld m, int s)
	{
		world = m;
		slot = s;
	}

	static int random(int i)
	{
		randomSeed += System.currentTimeMillis();
		// Returns 0 to i - 1; i must be nonzero or the remainder throws ArithmeticException.
		return Math.abs(randomSeed % i);
	}

	public void update()
	{
		hadAttack = false; // reset our attacking flags
		wasCrouching = false;
		prevWantsFire = false;

		// While swingDir is nonzero turnCooldown counts down but never below 1; it drops to 0 only
		// when swingDir is 0.
		if (swingDir == 0)
			turnCooldown = 0;
		else if (turnCooldown != 0)
			turnCooldown = Math.max(turnCooldown - 1, 1);

		// is still alive
		active = (health > 0);

		if (active && alive)
		{
			justDied = false;
			onSurface = false;

			hurtTimer = Math.max(0, hurtTimer - 1);

			// bleed off momentum on landing
			if (!wasOnGround && onGround && !inWater)
				speedX /= 4;

			// apply stun
			if ((stunTimer--) < 1)
			{
				stunTimer = 0;
				targetIndex = -1;
			}
			// apply gravity to y and x axies
			posY += Math.min(speedY, world.tileSize - 1);
			// On ground the full speedX plus swingDir applies, in the air half of speedX, and
			// crouching keeps only half of swingDir. Example: speedX 6, swingDir 2 gives 8 on
			// ground and 5 in the air.
			if (!crouching)
				posX += Math.min((onGround) ? speedX + swingDir : speedX / 2 + swingDir, world.tileSize);
			else
				// pushback for crouch
				posX += Math.min(swingDir / 2, world.tileSize);
			// clamp x axis to level width
			posX = Math.min(Math.max(7, posX), (world.mapWidth * world.tileSize - widthTotal - 7));
			// clamp y axis inside world
			posY = Math.min(Math.max(0, posY), world.mapHeight * world.tileSize - heightTotal);

			// get the tile we are standing on
			topTile = (tileIndex = (centerX / world.tileSize) + ((posY + heightTotal - 1) / world.tileSize * world.mapWidth));

			// standing in water?
			inWater = (world.tileTypes[tileIndex] >= 75
					&& world.tileTypes[tileIndex] <= 78);
			// snap onto slope tiles
			if (world.tileTypes[topTile] == 8)
			{
				// On a slope tile the creature counts as grounded whenever it is not rising.
				onSurface = (onGround = speedY > -1);
				if (onGround)
					posY = (topTile / world.mapWidth) * world.tileSize
							+ Math.max(-1, posX - (topTile % world.mapWidth) * world.tileSize) - heightTotal;
			} else if (world.tileTypes[topTile] == 7)
			{
				onSurface = (onGround = speedY > -1);
				if (onGround)
					posY = ((topTile / world.mapWidth) + 1) * world.tileSize
							- Math.min(world.tileSize + 1, posX + widthTotal - (topTile % world.mapWidth) * world.tileSize) - heightTotal;
			}

			onGround = onGround && speedY > -1;

			// if in water, turn only every fifth frame
			if (!inWater || world.frameCount % 5 == 0)
				if (swingDir < 0)
					swingDir++;
				else if (swingDir > 0)
					swingDir--;

			// reset our jump flag once we land
			jumpedOnce = jumpedOnce && !onGround;

			if (onGround)
			{
				speedY = 0; // obey gravity
				speedX /= 2; // bleed off momentum
				// In water, walking builds swingDir up to a third of a tile.
				if (inWater && (moveLeft || moveRight) && swingDir < world.tileSize / 3)
					swingDir += (moveLeft) ? -1 : 1;
			} else
			{
				// accelerate downwards, more slowly after a jump
				if (slowFall)
					speedY += 2;
				else
					speedY += 3;
			}
			// cap at terminal velocity
			speedY = Math.min(speedY, world.tileSize);

			// once we land after dropping, give the path logic time to settle
			if (dropping)
			{
				// Landing after a leap or drop sets idleTimer above 10, which lets think() run a
				// path search and wiggles the creature until one runs.
				dropping = dropping && !onGround;
				if (!dropping)
				{
					stuckTimer = 50;
					idleTimer = 20;
				}
			}
			// backup our position
			prevY = posY;
			prevX = posX;
			centerX = posX + widthTotal / 2;
			/* update the center height of both sprites */
			centerY = posY + heightTotal / 2;

			fireCooldown = Math.max(fireCooldown - 1, 0);

			// cache our tiles under the player
			tileUnder = world.tileNodes[tileIndex];

			if (facing == 0 && swingDir > 0 || facing == 1 && swingDir < 0)
				animState = 8;
			else if (!onGround && speedY < 0)
				animState = 4;
			else if (!onGround && speedY > -1)
				animState = 6;
			else if (speedX == 0 || crouching)
			{
				animState = 2;
				animFrame = 0;
			} else
				animState = 0;
			// facing is 0 or 1 and picks the second entry of each pair: 0/1 moving on ground, 2/3
			// still or crouching, 4/5 rising, 6/7 falling, 8/9 facing against swingDir.
			animState += facing;

			animFrame++;
			// Wraps within the span of the current state. Example: animState 1 spans frameStart 9
			// to frameEnd 12, so animFrame cycles 0 to 3 and the shown frame is 9 to 12.
			animFrame %= (1 + frameEnd[animState] - frameStart[animState]);

			// animate our bottomSprite, based on facing, etc
			bottomSprite.setFrame(frameStart[animState] + animFrame);
			topSprite.setFrame(facing);
		} else if (respawnTimer-- < 1)
		{
			// notify the world that the player respawned
			if (this == world.player)
			{
				world.playerRespawned = true;
				world.statusChanged = true;
			}
			justDied = true;
			alive = true;
			sawTarget = false;
			swingDir = 0;
			// If spawnTiles is empty, random throws before health is restored; the exception is
			// dropped, health stays at or below zero and the respawn is tried again next frame.
			try
			{
				int whatSpawn = ArenaCreature.random(world.spawnTiles.length);

				health = maxHealth;
				respawnTimer = 0;
				weaponIndex = 0;
				speedX = speedY = 0;
				targetIndex = -1;
				stunTimer = 0;
				targetActor = -1;
				returning = false;
				jumpedOnce = false;
				dropping = false;
				// The creature is centred on the left edge of the spawn tile's column. Example:
				// column 5, tileSize 16, widthTotal 12 gives posX 74, centre 80.
				posX = prevX = world.spawnTiles[whatSpawn] % world.mapWidth * world.tileSize - widthTotal / 2;
				posY = prevY = (world.spawnTiles[whatSpawn] / world.mapWidth) * world.tileSize - heightTotal;
				goalX = posX + widthTotal / 2;
				goalY = posY + heightTotal / 2;
				tileIndex = ((posX + widthTotal / 2) / world.tileSize) + ((posY + heightTotal - 1) / world.tileSize * world.mapWidth);
				tileUnder = world.tileNodes[tileIndex];
				aimTile = tileUnder;

				// reset our root position
				topSprite.setPosition(posX, posY);
				bottomSprite.setPosition(posX, posY + topSprite.currentFrameHeight());
				// show the spawn effect
				world.spawnEffect(2, posX - 2, posY + heightTotal - world.effectHeights[2]);
			} catch (Exception e)
			{
			}
		}

		// cache current input for momentum mods
		wasCrouching = crouching;
		prevWantsFire = wantsFire;
		hadAttack = didAttack;
		didAttack = false;

		wantsFire = false;
		crouching = false;
		slowFall = false;
		moveRight = false;
		moveLeft = false;

		if (health > 0)
		{
			topSprite.setVisible(true);
			bottomSprite.setVisible(true);
		} else
		{
			topSprite.setVisible(false);
			bottomSprite.setVisible(false);
		}

		// From here centerY is half the combined sprite height, relative to posY rather than a
		// world coordinate; the aim check in think() adds posY to it.
		centerY = (topSprite.currentFrameHeight()
				+ bottomSprite.currentFrameHeight()) / 2;

		wasOnGround = onGround;

		// update health bar
		healthBarWidth = health * 12 / maxHealth;
	}

	public void moveLeft()
	{
		speedX = Math.max(speedX - accel, -maxSpeed);
		moveLeft = true;
		facing = 0;
	}

	public void moveRight()
	{
		speedX = Math.min(speedX + accel, maxSpeed);
		moveRight = true;
		facing = 1;
	}

	public void jump()
	{
		// slowFall lowers gravity from 3 to 2 for the next update only, since update clears it.
		if (onGround || onSurface)
		{
			speedY = -jumpPower;
			slowFall = true;
		}
	}

	public void leap()
	{
		// Launches regardless of ground state; aimDir 1 is left, 2 is right.
		speedY = -1 * world.leapPower;
		dropping = true;
		slowFall = true;
		aimDir = (goalX < posX) ? 1 : 2;
	}

	public void crouch()
	{
		crouching = true;
	}

	public void pushBack(int amount, int direction)
	{
		swingDir = direction;
		
		// A killing hit skips this buzz; takeDamage vibrates for kills itself.
		if (!wasHit && world.getOptionValues()[2] && health > amount)
			world.vibrate(20);
		takeDamage(amount);
	}

	public void setHit(int level, int from, int modifier)
	{
		wasHit = true;
		hitPower = level;
		hitSource = from;
		hitTime = modifier;
	}

	public void think()
	{
		// Only the creature whose index equals world.thinkingIndex makes decisions this call; the
		// movement code after this block runs on every call.
		if (active && index == world.thinkingIndex)
		{
			// behavior starts as chase with bestScore 0; each later option replaces it only when
			// its score is strictly higher.
			int behavior = modeChase;
			int bestScore = 0, score = 0;
			boolean overlappingAny = false; // collision detection value

			centerY = posY + heightTotal / 2;

			// find which creatures are close to us
			for (int i = 0; i < world.creatures.length; i++)
			{
				// check for overlaps with every creature EXCEPT this
				if (i != index)
				{
					// Neighbours within 80 px across and 30 px up or down, still active; nothing
					// counts while we are dropping.
					overlapping[i] = Math.abs(world.creatures[i].posX - posX) < 81
							&& Math.abs(world.creatures[i].posY - posY) < 31 && world.creatures[i].active && !dropping;
					overlappingAny = overlappingAny || overlapping[i];
				}
			}

			// update which target we are aiming at
			tileUnder = world.tileNodes[tileIndex - world.mapWidth];
			targetFound = false;
			for (int i = 0; i < overlapping.length; i++)
			{
				if (i != index && overlapping[i])
				{
					// A neighbour becomes the target only if its centre lies strictly between our
					// centre and goalX.
					if (Math.min(centerX, goalX) < world.creatures[i].centerX
							&& Math.max(centerX, goalX) > world.creatures[i].centerX)
					{

						if (world.gameMode >= 3 && i != world.flagHolder)
						{
							if (world.creatures[i].onGround)
								jump();
						} else
						{
							targetActor = i;
							targetFound = true;
						}
					}
				}
			}
			if (targetActor > -1 && !overlapping[targetActor])
				moveMode = modeNone;

			// resupply if possible
			if (world.supplyTiles.length > 0)
				score = 100 - health - hitPower / 3;
			if (score > bestScore)
			{
				bestScore = score;
				// modeAttack is the supply-fetching behaviour, as handled below.
				behavior = modeAttack;
			}

			if (world.gameMode == 4 && world.flagHolder > -1 && !targetFound)
			{
				if (world.flagHolder == index)
				{
					targetActor = -1;
					if (overlappingAny && health > maxHealth / 2)
						behavior = modeChase;
					else if (health < maxHealth / 2 && world.supplyTiles.length > 0)
						behavior = modeAttack;
					else
						behavior = modeRetreat;

					// Later options must beat 1000 to replace this choice.
					bestScore = 1000;
				} else
				{
					bestScore = 1000;
					// if injured, go fetch supplies, but only if we aren't
					// already returning
					if (health < maxHealth - hitPower / 4 && !returning && world.supplyTiles.length > 0)
						behavior = modeAttack;
					else
					{
						behavior = modeChase;
						targetActor = world.flagHolder;
						aimTile = world.creatures[targetActor].tileUnder;
						moveMode = (overlapping[targetActor]) ? modeAlly : modeNone;
					}
				}
			}

			// target nearest enemy
			try
			{
				// determine if we have any targets to shoot at
				score = 50 + hitPower / 3 + ((overlappingAny) ? 40 : 0) + ((targetFound) ? 100 : 0);

				// does anyone have low health?
				int lowest = 2000; // lowest health so far
				for (int i = 0; i < world.creatures.length; i++)
				{
					if (i != index)
						lowest = Math.min(lowest, world.creatures[i].health);
				}
				if (lowest < 50)
					score += hitPower;

				if (world.gameMode == 4 && world.flagHolder != index)
					score = 40;

				if (score > bestScore)
				{
					bestScore = score;
					behavior = modeChase;
				}

				// consider taking cover
				if (world.sheltersEnabled)
				{
					// score the nearest shelter
					score = 30 + hitSource * 30 - distanceToShelter() * 5;

					// increase modifier if there are enemies in range
					if (score > 40 && hasEnemyInRange(world.shelterAreas[nearestSlot]))
						score += 70;

					if (score > bestScore)
					{
						behavior = modeCover;
						bestScore = score;
					}
					// consider special ability
					if (world.tileTypes[tileIndex] == 71
							&& hasEnemyInRange((ArenaArea) world.specialAreas.get(new Integer(tileIndex))))
					{
						score = 90 + 90 * hitSource;
						if (score > bestScore)
						{
							behavior = modeSpecial;
							bestScore = score;
						}
					}
				}

				// consider retreating
				// prefer to run from power-less fights
				score = 70 - weaponIndex * 30 + hitSource * 10;
				if (score > bestScore)
				{
					behavior = modeRetreat;
					bestScore = score;
				}

				// need to search still
				if (world.gameMode == 3)
					if (!atGoal)
					{
						score = 500;
						if (score > bestScore)
						{
							behavior = modeSearch;
							bestScore = score;
						}
					} else
					{
						// hold position inside the goal area
						moveMode = (posX >= world.goalLeft && posX + widthTotal <= world.goalRight && overlappingAny)
								? modeAlly : modeBase;
						score = 1000;
						bestScore = 1000;

						// move towards center of goal area
						if (moveMode == modeBase)
							goalX = (world.goalLeft + world.goalRight) / 2;
					}

			} catch (Exception e)
			{
			}

			// re-evaluated below for the search behavior
			atGoal = false;

			// implement our behavior
			if (behavior == modeAttack && !targetFound)
			{
				// fetch supplies, picking the one with the smallest column plus row
				int hval = 1000, hpos = 0;
				for (int i = 0; i < world.supplyTiles.length; i++)
				{
					// Ranks supply tiles by column plus row, not by distance from us. Example:
					// tile 85 in a 20-wide map scores 5 + 4 = 9.
					score = world.supplyTiles[i] % world.mapWidth + world.supplyTiles[i] / world.mapWidth;
					if (score < hval)
					{
						hval = score;
						hpos = i;
					}
				}
				// map the supply tile to its node number
				for (int i = 0; i < world.nodeTiles.length; i++)
				{
					// aimTile becomes the node index whose tile is the chosen supply tile; without
					// a match it keeps its old value.
					if (world.supplyTiles[hpos] == world.nodeTiles[i])
					{
						aimTile = i;
						break;
					}
				}
				// we don't need a target actor
				moveMode = modeNone;
			} else if (behavior == modeRetreat && !targetFound)
			{
				// head for the best retreat tile
				aimTile = pickTargetTile();
				moveMode = modeNone;
			} else if (behavior == modeSpecial && !targetFound)
			{
				// try and use our special ability
				wantsFire = true;
			} else if (behavior == modeSearch && !targetFound)
			{
				// head for the goal area
				aimTile = world.tileNodes[((world.goalLeft + world.goalRight) / 2) / world.tileSize + (world.goalTop - 20) / world.tileSize
						* world.mapWidth];
				moveMode = modeNone;
				// determine if we are at our position
				atGoal = speedY == 0 && posY + heightTotal <= world.goalTop + 10
						&& posY + heightTotal >= world.goalTop - world.tileSize;
			} else if (behavior == modeCover && !targetFound)
			{
				aimTile = world.tileNodes[world.shelterTiles[nearestSlot]];
				moveMode = modeNone;
			} else
			{
				// keep the current target
				if (targetActor > -1)
					moveMode = (overlapping[targetActor]) ? modeAlly : modeNone;
				// aim for the weakest creature
				else if (!world.targetPlayer)
				{
					int weakest = -1;
					int weakestHealth = 2000;
					for (int i = 0; i < world.creatures.length; i++)
					{
						if (i != index && world.creatures[i].health < weakestHealth)
						{
							weakest = i;
							weakestHealth = world.creatures[i].health;
						}
					}
					targetActor = weakest;
				} else
					// aim for the player
					targetActor = world.player.index;
				// fall back if the target is gone
				if (targetActor == -1 || !world.creatures[targetActor].active)
				{
					if (rememberedTarget > -1 && world.gameMode < 3)
					{
						// pick up right where we left off
						targetActor = rememberedTarget;
						moveMode = modeNone;
					} else
					{
						// otherwise join a nearby creature
						moveMode = modeNone;
						aimTile = tileUnder;
						targetActor = -1;

						for (int i = 0; i < world.creatures.length; i++)
						{
							// search for nearby creatures
							if (i != index && overlapping[i])
							{
								targetActor = i;
								moveMode = modeAlly;
							}
						}
					}
				}

				if (targetActor > -1)
					aimTile = world.creatures[targetActor].tileUnder;
				else
					aimTile = tileUnder;
			}

			// check whether we reached the goal
			inRangeX = posX + widthTotal / 2 + aimRange > goalX
					&& posX + widthTotal / 2 - aimRange < goalX;
			inRangeY = posY + heightTotal / 2 + aimRange > goalY
					&& posY + heightTotal / 2 - aimRange < goalY;
			// goalX of 0 is treated as no goal yet, so a path search may run.
			canFire = (inRangeX && inRangeY && !returning) || goalX == 0;
			sawTarget = sawTarget || (posX + aimRange > goalX && posX - aimRange < goalX);

			// pathing goal check
			try
			{
				// Even link types are jumps. While lastTile is -1 the lookup throws and the catch
				// seeds lastTile and targetTile.
				if (onGround && world.linkTypes[lastTile][targetTile] % 2 == 0 && posY > goalY)
					stuckTimer = 1;
			} catch (Exception e)
			{
				stuckTimer = 0;
				lastTile = tileUnder;
				targetTile = aimTile;
			}
			// idleTimer grows each think; past 10 it allows a path search and, until one runs, the
			// wiggle below.
			canFire = canFire || stuckTimer > 0 || idleTimer++ > 10;

			// wiggle when stuck
			if (idleTimer > 10)
				posX += (facing == 0) ? -6 : 6;

			// don't bother searching if we are where we want to be
			if (moveMode == modeNone && tileUnder > -1 && aimTile != tileUnder && canFire
					&& (onGround || onSurface))
			{
				idleTimer = 0;
				stuckTimer = 0;
				int reachStatus = 0;
				// Backward flood from aimTile over nodeLinks: 0 is unvisited, 1 is a frontier
				// node, 2 is expanded. The first frontier node that links to tileUnder becomes the
				// next step, so the creature walks one link at a time toward aimTile.
				byte searchState[] = new byte[world.nodeCount]; // search state per node

				searchState[aimTile] = 1; // goal tile
				int neighbor = -1;

				if (!sawTarget)
					neighbor = tileUnder;
				try
				{
					if (returning)
						neighbor = tileUnder;
					// Skipped when neighbor is already set, which happens when sawTarget is false
					// or returning is true; the creature then aims at its own node.
					while (neighbor < 0)
					{
						// Each pass sweeps all nodes once; after more than nodeCount passes
						// without reaching tileUnder the search gives up and the creature aims at
						// its own node.
						if (reachStatus++ > searchState.length)
						{
							// give up
							reachStatus = -1;
							break;
						}
						for (int i = 0; i < world.nodeCount; i++)
						{
							if (searchState[i] == 1)
							{
								// we are on a "frontier" tile, so search our
								// connections
								byte conn[] = world.nodeLinks[i];
								for (int j = 0; j < conn.length; j++)
								{
									searchState[i] = 2;
									if (conn[j] == tileUnder)
									{
										// reached our own node
										neighbor = i;
										// Setting i to nodeCount ends the outer sweep as well as
										// this inner loop.
										i = world.nodeCount;
										break; // use this as the next goal
									}

									// if this connection is unmapped, mark it as a
									// frontier
									if (searchState[conn[j]] == 0)
										searchState[conn[j]] = 1;
								}
							}
						}
					}
					// no path found
					pathFailed = reachStatus == -1;
					if (pathFailed)
						neighbor = tileUnder;
				} catch (Exception e)
				{
				}
				lastTile = tileUnder;
				aimTile = neighbor;
				targetTile = neighbor;
				stopped = world.stopLinks[tileUnder][aimTile];
				if (aimTile > -1 && (tileIndex != world.tileNodes[tileIndex] || isOnTarget()))
				{
					// Aim at the centre of the tile above the node tile, where the creature
					// stands. Example: node tile 85, mapWidth 20, tileSize 16 gives goalX 88 and
					// goalY 56.
					goalX = (world.nodeTiles[aimTile] % world.mapWidth) * world.tileSize + world.tileSize / 2;
					goalY = (world.nodeTiles[aimTile] / world.mapWidth - 1) * world.tileSize + world.tileSize / 2;
				}
				// jump automatically if the next up connection is a jump
				if (world.linkTypes[tileUnder][aimTile] % 2 == 0 && onGround)
				{
					// aimDir records the side so the creature keeps moving that way through the
					// jump.
					aimDir = (goalX < posX) ? 1 : 2;
					jump();
					jumpedOnce = true;
				} else
					jumpedOnce = false;

				// forget any remembered target
				rememberedTarget = -1;
			}
		}

		// stopped also skips knockback recovery, ally actions and all movement below.
		if (stopped)
			return; // don't move

		if (aimTile > -1 && tileUnder > -1)
		{
			// respect the way connections
			if (moveMode == modeNone)
			{
				// we dropped while heading back to a jump crossing, so aim
				// for the saved node again
				if (dropping && returning)
				{
					returning = false;
					goalX = (world.nodeTiles[savedTarget] % world.mapWidth) * world.tileSize + world.tileSize / 2;
					goalY = (world.nodeTiles[savedTarget] / world.mapWidth - 1) * world.tileSize + world.tileSize / 2;
					// Pushes the goal 7 px further past the saved node from our side. Example:
					// posX 50, goalX 88 becomes 95.
					goalX += (posX < goalX) ? 7 : -7;
				}

				// Link type 3 first sends the creature back to its own node's tile, keeping the
				// real next node in savedTarget until it drops.
				if (world.linkTypes[tileUnder][aimTile] == 3 && !dropping && tileIndex != world.nodeTiles[tileUnder])
				{
					savedTarget = aimTile;
					// use the going back to jump cross
					aimTile = tileUnder;
					// standing in the jump tile
					goalX = (world.nodeTiles[aimTile] % world.mapWidth) * world.tileSize + world.tileSize / 2;
					goalY = (world.nodeTiles[aimTile] / world.mapWidth - 1) * world.tileSize + world.tileSize / 2;
					returning = true;
				}
			}
		}

		// counter the knockback
		if (Math.abs(swingDir) > 1 && turnCooldown < hitTime && hitSource > 0)
			if (swingDir < 0)
				moveRight();
			else
				moveLeft();

		// handle ally actions
		if (moveMode == modeAlly && targetActor > -1)
		{
			ArenaCreature target = world.creatures[targetActor];
			if (goalX == centerX)
				facing = (target.posX < posX) ? 0 : 1;
			int roll = ArenaCreature.random(100);

			if (hitSource == 2 && target.speedY < 0)
				emoteTimer = roll % 10;

			if (target.hadAttack || target.didAttack)
				if (hitTime != 0 && roll % hitTime != 0)
				{
					fire();
					if (hitTime == 3 && !target.onGround)
						crouch();
					else
						// otherwise jump and shoot
						jump();
				}

			// emote, based on ally or enemy proximity to our goal
			if (onGround && roll % 8 == 0)
				emoteTimer = roll % 7;
			else if (roll % 14 == 0 && attackDelay[weaponIndex] > 5)
				jump();
			else if (!target.onGround && !target.onSurface)
			{
				// they are in the air
				if (target.onGround && target.posY > posY)
				{
					goalX = (posX + target.posX) / 2;
				} else if (Math.abs(target.posX - posX) > 31)
					goalX = (centerX + target.centerX) / 2;
			} else if (target.posY < posY)
			{
				jump();
				goalX = (posX + target.posX) / 2;
			} else
				goalX = (posX + target.posX) / 2;

			// chase ally
			if (attackDelay[weaponIndex] > 10 && Math.abs(target.posX - posX) > 20)
				goalX = centerX + (target.centerX - centerX);

			// vertical aim detection using center positions
			if (attackDelay[weaponIndex] > 6)
			{
				if (posY + centerY + 5 > target.posY
						&& posY + centerY - 5 < target.posY + target.heightTotal)
					fire();
			} else
				fire();

			// stay where we are
			goalX = centerX;
			goalY = posY + heightTotal / 2;
		}
		// otherwise, state our movement
		if (returning || dropping)
		{
			if (centerX - aimRange > goalX)
				moveLeft();
			else if (centerX + aimRange < goalX)
				moveRight();
		} else if (!onGround && !onSurface)
		{
			// In the air the creature only steers toward the side chosen at take-off.
			if (centerX - aimRange > goalX && aimDir == 1)
				moveLeft();
			else if (centerX + aimRange < goalX && aimDir == 2)
				moveRight();
		} else
		{
			// Dead zone of aimRange either side. Example: goalX 100 moves left above 104 and right
			// below 96.
			if (centerX - aimRange > goalX)
				moveLeft();
			else if (centerX + aimRange < goalX)
				moveRight();
		}

		if (world.gameMode == 3 && atGoal && (posX < world.goalLeft || posX + widthTotal > world.goalRight))
			goalX = (world.goalLeft + world.goalRight) / 2;

		if (emoteTimer > 0)
		{
			crouch();
			emoteTimer--;
		}

		// keep moving after an automatic jump
		if (jumpedOnce)
		{
			slowFall = true;
			if (aimDir == 1)
				moveLeft();
			else if (aimDir == 2)
				moveRight();
		}

		centerY = (topSprite.currentFrameHeight()
				+ bottomSprite.currentFrameHeight()) / 2;
	}

	public void fire()
	{
		try
		{
			if (fireCooldown == 0)
			{
				// flash
				hurtTimer = 4;
				if (world.debug && this != world.player && targetActor == 0)
				{
				}
				// Reuses a pooled bullet when one is free, popping it off freeBullets and clearing
				// that slot.
				if (world.freeBulletCount == 0)
				{
					new Bullet(
							weaponIndex,
							(facing == 0)
									? posX - world.bulletSprites[weaponIndex].currentFrameWidth() : posX + widthTotal,
							posY + heightTotal / 2 + ((crouching) ? 7 : 4),
							(facing == 0) ? -bulletSpeed[weaponIndex] : bulletSpeed[weaponIndex],
							bulletSpread[weaponIndex], this, world);

				} else
				{
					world.bullets[world.bulletIndex] = world.freeBullets[--world.freeBulletCount];
					world.freeBullets[world.freeBulletCount] = null;
					world.bullets[world.bulletIndex].init(
							weaponIndex,
							(facing == 0)
									? posX - world.bulletSprites[weaponIndex].currentFrameWidth() : posX + widthTotal,
							posY + heightTotal / 2 + ((crouching) ? 7 : 4),
							(facing == 0) ? -bulletSpeed[weaponIndex] : bulletSpeed[weaponIndex],
							bulletSpread[weaponIndex], this, world);

				}
				// fire() only acts when fireCooldown is 0, and update() lowers it by one per
				// frame, e.g. weapon 1 waits 11 frames.
				fireCooldown = attackDelay[weaponIndex];
				didAttack = true;
				// check if we are out of ammo
				if (ammoLeft-- == 0)
				{
					weaponIndex = 0;
					ammoLeft = reloadCount[0];
				}
			}
		} catch (Exception e)
		{
		}
	}

	/**
	 * Returns how far away (tiles) it is to the nearest shelter, and returns
	 * (via side-effect) nearestSlot its slot.
	 * 
	 * @return shortest manhattan distance to a shelter
	 */
	public int distanceToShelter()
	{
		int distance = 1000;
		
		// With no shelters this returns 1000 and leaves nearestSlot as it was.
		for (int i = 0; i < world.shelterTiles.length; i++)
		{
			// compute manhattan distance
			int dist = Math.abs((tileIndex % world.mapWidth) - (world.shelterTiles[i] % world.mapWidth))
					+ Math.abs((tileIndex / world.mapWidth) - (world.shelterTiles[i] / world.mapWidth));

			if (dist < distance)
			{
				nearestSlot = i;
				distance = dist;
			}
		}

		return distance;
	}

	/**
	 * Selects and returns an aim tile for this type of creature based on tiles
	 * that are weighted and appealing right now.
	 * 
	 * @return best aim tile; sets the cached tile value
	 */
	public int pickTargetTile()
	{
		int distance = 1000;
		
		for (int i = 0; i < world.retreatTiles.length; i++)
		{
			// compute manhattan distance
			int dist = Math.abs((tileIndex % world.mapWidth) - (world.retreatTiles[i] % world.mapWidth))
					+ Math.abs((tileIndex / world.mapWidth) - (world.retreatTiles[i] / world.mapWidth));
			
			// weight the tiles by their type
			dist -= (world.tileTypes[world.retreatTiles[i]] - 67) * 10;

			if (dist < distance)
			{
				cachedTile = world.tileNodes[world.retreatTiles[i]];
				distance = dist;
			}
		}

		// When no tile scores under 1000, the previously cached tile is returned.
		return cachedTile;
	}

	/**
	 * Determine if there is an enemy in a special range.
	 * 
	 * @param adjacent
	 *            area for adjacency checks
	 * @return true if another creature is inside or next to the area
	 */
	public boolean hasEnemyInRange(ArenaArea adjacent)
	{
		if (adjacent.wide)
			// check the whole area and its sides
			for (int i = 0; i < world.creatures.length; i++)
			{
				// Wide areas cover columns left - 1 to right + 1 and rows top - 2 to bottom;
				// otherwise only the three columns around right, at or below bottom. Every other
				// creature counts, active or not.
				if (i != index && world.creatures[i].tileIndex % world.mapWidth >= adjacent.left - 1
						&& world.creatures[i].tileIndex % world.mapWidth <= adjacent.right + 1
						&& world.creatures[i].tileIndex / world.mapWidth >= adjacent.top - 2
						&& world.creatures[i].tileIndex / world.mapWidth <= adjacent.bottom)
				{
					coverState = 1;
					return true; // jackpot!
				}
			}
		else
			// check below
			for (int i = 0; i < world.creatures.length; i++)
			{
				if (i != index && world.creatures[i].tileIndex % world.mapWidth >= adjacent.right - 1
						&& world.creatures[i].tileIndex % world.mapWidth <= adjacent.right + 1
						&& world.creatures[i].tileIndex / world.mapWidth >= adjacent.bottom)
				{
					coverState = 1;
					return true; // jackpot!
				}
			}
		coverState = 0;

		return false;
	}

	/**
	 * Determines if the last tile aimed at is near to our current location.
	 * 
	 * @return true if close enough to the current tile we aimed at
	 */
	public boolean isOnTarget()
	{
		// True when within one tile index of the node tile on the feet row or the row above.
		return Math.abs(tileIndex - world.nodeTiles[aimTile]) < 2
				|| Math.abs(tileIndex - world.mapWidth - world.nodeTiles[aimTile]) < 2;
	}

	/**
	 * Loads tuning data for weapons and puts it into the static arrays.
	 * @param m midlet to load data from
	 */
	public static void loadTuning(ArenaMidlet m)
	{
		bulletSpeed = new int[6];
		bulletRate = new int[6];
		bulletSpread = new int[6];
		bulletCost = new int[6];
		bulletRange = new int[6];
		
		for (int i = 0; i < bulletSpeed.length; i++)
		{
			// Five settings per weapon from 420: speed, spread (stored negated), rate, cost,
			// range. Example: weapon 2 reads 430 to 434.
			bulletSpeed[i] = m.getSetting(420 + (i * 5));
			bulletRate[i] = m.getSetting(422 + (i * 5));
			bulletSpread[i] = m.getSetting(421 + (i * 5)) * -1;
			bulletCost[i] = m.getSetting(423 + (i * 5));
			bulletRange[i] = m.getSetting(424 + (i * 5)); 
		}
	}

	public void takeDamage(int amount)
	{
		// Once health is at or below 0 further damage is ignored, but the player's status is still
		// flagged.
		if (health > 0)
		{
			world.vibrate(40);

			health -= amount;

			if (health <= 0)
			{
				respawnTimer = 20;
				// vibrates like crazy
				if (!wasHit && world.getOptionValues()[2])
					world.vibrate(100);
				if (world.debug)
				{
				}

				world.spawnEffect(1, posX - 2, posY - world.effectHeights[1] + heightTotal);
				// score this as a kill for whoever shot it
				if (world.gameMode < 3)
				{
					// credit the killer
					if (targetIndex > -1)
						world.creatures[targetIndex].kills++;
					// lose a kill if nobody killed us
					else if (!wasHit)
						kills = Math.max(0, kills - 1);
				} else if (world.gameMode == 4)
				{
					// someone hits us, they get the flag
					if (targetIndex > -1 && world.flagHolder == index)
						world.flagHolder = targetIndex;
					// the flag holder died without a killer, so the flag
					// goes to the creature with the fewest kills
					else if (world.flagHolder == index)
					{
						kills = Math.max(0, kills - 2);
						int score = 1000;
						// The flag goes to whichever of creatures 1 to 3 has the fewest kills, the
						// lower index on ties; at least four creatures are needed.
						for (int i = 1; i < 4; i++)
						{
							if (score > world.creatures[i].kills)
							{
								world.flagHolder = i;
								score = world.creatures[i].kills;
							}
						}
					}
				} else if (world.gameMode == 5 && this == world.player)
					world.playerLives--;
				else if (world.gameMode == 5 && targetIndex == world.player.index)
					// the player killed us and gets a kill point
					world.player.kills++;
			}
		}
		if (this == world.player)
			// notify of updated player health
			world.statusChanged = true;
	}
}
