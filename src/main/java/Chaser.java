/**
 * Drives actors of three kinds, chosen by type in update: type 2 walks, aims and fires on foot,
 * type 3 moves with a linked actor and can carry the player, and any other type fires on a fixed
 * cycle. initMode has to run first. It reads the scene flags and data bytes into ranges, speeds
 * and linked actors, and for type 2 it allocates pathBuffer. Type 2 walking goes through
 * followPath, which asks scanLine whether a straight line is open and calls routeAround to follow
 * walls from both sides when it is not. The waypoints live in pathBuffer and are handled through
 * bufferOp. Positions use 256 units per pixel and 4096 per cell, so a cell is 16 pixels.
 */
public final class Chaser extends Actor {

	/**
	 * Both come from initMode: passive is bit 16 and aggressive bit 32 of the fourth scene byte at
	 * actorOffsets[slot]. Passive actors rest in mode 30 rather than 0.
	 */
	public boolean passive = false;
	public boolean aggressive = false;
	/**
	 * Type 2 walk counter. walkNearTarget sets 1 and each walking frame adds one, with a new spot
	 * picked at 5; attacks also set 5. fleeFrom sets 0, which freezes it for the flee walk, and a
	 * failed followPath sets -1.
	 */
	public int turnCounter;
	/**
	 * Set for an aggressive type 3 whose route is not blocked; updateTank then zeroes its velocity
	 * instead of moving it.
	 */
	public boolean stationary;

	/**
	 * Per-side base index into the 46-step ring of border cells walked by placeOffScreen.
	 */
	private static final byte[] directionOffsets = { 46, 1, 13, 35 };

	/**
	 * Index into GameView.entities. Variant 1 mounts and aims that entity, and other
	 * non-aggressive type 2 actors face it when idle and may take it as their target.
	 */
	protected int gunSlot;
	/**
	 * Distance in position units within which targetInRange lets an attack start; 4096 is one
	 * cell.
	 */
	public int attackRange;
	/**
	 * Type 3 shots taken at the current marker; after data[6] of them the burst count resets.
	 */
	int burstCount;
	/**
	 * Static, so one count is shared by every Chaser. Type 3 shots by variants other than 3 raise
	 * it. Once it reaches 3, type 3 actors other than variants 1 and 3 stop picking targets, and
	 * only a variant -1 actor counts it on and resets it.
	 */
	static int gatherCount;
	/**
	 * Type 2 mode 30 counts it down from 15 to 5 between shots; type 3 sets -40 on a shot and adds
	 * one per frame, firing again only at 0 or above.
	 */
	int shotCooldown;
	/**
	 * Attacks left before the next throw for type 2; passive variant 3 instead counts up to
	 * data[2].
	 */
	int throwCounter;

	// Waypoint ring buffer: low byte and high byte hold two independent paths
	private short[] pathBuffer = null;
	/**
	 * Head and tail of both paths, packed like the waypoints: low byte for path 0, high byte for
	 * path 1. Each index is 0, 3 or 6, the start of an (x, y, dir) triple, and equal head and tail
	 * mean an empty path.
	 */
	private short headIndex = 0;
	private short tailIndex = 0;
	/**
	 * True when a search ran out of buffer room, so followPath resumes routeAround once the stored
	 * waypoints are used up.
	 */
	private boolean pathTruncated = false;
	/**
	 * Cleared for type 2 after a failed search. While it is clear, followPath returns false,
	 * and it is set again only at random.
	 */
	private boolean replanAllowed = true;
	/**
	 * Cell just before the first blocked sample found by scanLine. Both wall-followers in
	 * routeAround start here.
	 */
	private short lastClearX;
	private short lastClearY;
	/**
	 * First passable cell found by scanLine when it looks for open ground. Used to pull an
	 * impassable target back within reach.
	 */
	private short openCellX;
	private short openCellY;

	public final void update() {
		// Hidden actors skip everything, including super.update.
		if (!canSee) return;
		super.update();
		if (type == 2) {
			updateSoldier();
		} else if (type == 3) {
			updateTank();
		} else {
			updateEmplacement();
		}
	}

	public final void initMode() {
		byte flags = GameView.sceneData[GameView.actorOffsets[slot] + 3];
		passive = (flags & 16) != 0;
		aggressive = (flags & 32) != 0;
		// action / 5 * 5 rounds down to a multiple of five, so this tests actions 5 to 9.
		if ((((type == 2) && (action / 5 * 5 == 5)) || ((type == 3) && !routeBlocked)) && aggressive) {
			if ((type == 3) && !routeBlocked)
				stationary = true;
			// Shifting by 12 turns a cell index into position units and adding 2048 centres it, so
			// data[4] = 3 gives 14336.
			posX = (data[4] << 12) + 2048;
			posY = (data[5] << 12) + 2048;
			if ((type == 2) && (data[7] != 0))
				placeOffScreen();
		}
		if ((type == 2) && (0 != (flags & 32)))
			baseSpeed = data[3];
		if ((type == 3) && (data[1] == 1) && aggressive)
			captured = true;
		team = 2;
		// The first data byte is read unsigned, so health starts at 0 to 255.
		health = (data[0] & 0xFF);
		targetX = posX;
		targetY = posY;
		aimX = posX;
		aimY = posY;
		if (type == 2) {
			gunSlot = data[6];
	
			// moveMode 0 means no target seen yet. updateSoldier moves it to 1 while the child
			// spawned on first sighting plays, then to 2, and startAttack sets 3 after the first
			// shot.
			moveMode = 0;
			speed = 682;
			// 24576, the default attackRange, is six 4096-unit cells.
			attackRange = 24576;
			turnCounter = 1;
			if (data[1] < 0) {
				variant = -1;
			} else {
				variant = data[1];
			}
			// Actions 5 to 9 take start and end cells from data[2] to data[5]; an aggressive one
			// turns to the player at once and switches to action 5.
			if (action / 5 * 5 == 5) {
				burstCount = 1;
				startX = data[2] << 12;
				startY = data[3] << 12;
				endX = data[4] << 12;
				endY = data[5] << 12;
				if (aggressive) {
					targetX = player.posX;
					targetY = player.posY;
					lookAt(targetX, targetY, true);
					direction = facing;
					action = 5;
				} else {
					targetX = startX;
					targetY = startY;
				}
			}
			// Passive actors keep the centre of cell data[4], data[5] as the end point that group
			// 15 walks them to.
			if (passive) {
				endX = (data[4] << 12) + 2048;
				endY = (data[5] << 12) + 2048;
			}
			// Ranges per variant, in cells of 4096: 6 for variant 0, about 3.9 for 4, 8 for 2 and
			// 7 for 3. Variants 2 to 4 also get a linked actor that render draws with them.
			if (variant == 0) {
				attackRange = 24576;
			} else if (variant == 4) {
				attackRange = 16128;
				linkedActor = new Actor(20, action);
			} else if (variant == 2) {
				attackRange = 32768;
				linkedActor = new Actor(18, action);
			} else if (variant == 3) {
				bonus = 2;
				attackRange = 28672;
				linkedActor = new Actor(19, action);
				throwCounter = 3;
			}
			// Passive actors other than variant 4 reach 13 cells. Passive variant 3 instead starts
			// throwCounter at data[2], so its first startAttack throws and later throws wait
			// data[2] attacks.
			if (passive && (variant != 4)) {
				if (variant == 3) {
					throwCounter = data[2];
				} else {
					attackRange = 53248;
				}
			}
			if (attacking)
				moveMode = 2;
		} else if (type == 3) {
			// A type 3 in action 21 is hidden and so never updates.
			if (action == 21) {
				canSee = false;
			} else {
				armor = 5;
				if (data[1] < 0) {
					variant = -1;
				} else {
					variant = data[1];
				}
				// Variant 1 reaches 9 cells, the other variants 13.
				attackRange = (variant == 1) ? 36864 : 53248;
				speed = 768;
				// Health becomes the data byte times ten against a maxHealth of 100, so the linked
				// actor only switches to mode 5 once health is 50 or less.
				health *= 10;
				maxHealth = 100;
				// Only actions 5 to 17 get a linked actor, placed on this actor.
				if (action >= 5 && action <= 17) {
					linkedActor = new Actor(21, 10);
					linkedActor.posX = posX;
					linkedActor.posY = posY;
				}
				// Variant 3 joins team 1 and becomes playerTank, the one the player rides.
				if (variant == 3) {
					team = 1;
					playerTank = this;
					speed = 102;
					health = 100;
				} else if (variant == -1) {
					maxHealth = health;
					linkedActor.linkedActor = new Actor(2, 40);
				}
			}
		} else {
			health = data[0] & 0xFF;
			armor = 40;
			if (action < 1) 
				team = 2;
		}
		super.initMode();
		// The linked actor takes the final direction only after super.initMode; type 2 instead
		// clears both waypoint paths.
		if ((type == 3) && (linkedActor != null)) {
			linkedActor.direction = (linkedActor.facing = direction);
			linkedActor.setMode(0, 64);
		} else if (2 == type) {
			// Nine shorts hold three (x, y, dir) waypoints per half; see bufferOp.
			pathBuffer = new short[9];
			bufferOp(1, (short) 0, (short) 0, (short) 0);
			pathTruncated = false;
		}
	}

	private void placeOffScreen() {
		// Only an actor strictly inside the camera rectangle is moved, to a passable cell on the
		// screen border picked from the player's direction to it.
		if ((posX <= cameraX) || (posX >= cameraMaxX) || (posY <= cameraY) || (posY >= cameraMaxY)) {
			return;
		}
		// player.lookAt only serves to compute the direction from the player to this actor; the
		// player's own facing is restored right after.
		byte savedFacing = player.facing;
		player.lookAt(posX, posY, false);
		// Eight facings fold into four sides, 0 to 3. Odd sides put the spawn on the cameraY or
		// cameraMaxY edge, even sides on the cameraX or cameraMaxX edge.
		int side = (player.facing / 2 + 3) % 4;
		player.facing = savedFacing;
		int spawnX;
		int spawnY;
		int offset;
		if (side % 2 == 1) {
			spawnX = posX;
			spawnY = cameraY + (screenBox[side] + ((side - 2) * 16) << 8);
			offset = (side - 2) * (cameraX - spawnX >> 12);
		} else {
			spawnY = posY;
			spawnX = cameraX + (screenBox[side] + ((side - 1) * 16) << 8);
			offset = (side - 1) * (spawnY - cameraY >> 12);
		}
		// start is the ring position of the first guess: the side's base index plus the cell
		// offset along that edge.
		int start = offset + directionOffsets[side];
		byte attempt = 0;
		// Walk the screen border alternately on both sides of the start cell until a free one is found
		while (!GameView.isPassable(spawnX >> 8, spawnY >> 8, false) && attempt < 46) {
			int index;
			// The first test is the unmoved spawn point; later attempts probe start-1, start+1,
			// start-2, start+2 and so on, wrapped into 0..45. Indices 0-11 step along the cameraY
			// edge, 12-22 along the edge one cell past cameraMaxX, 23-34 along the edge one cell
			// past cameraMaxY, and 35-45 along the cameraX edge.
			if ((index = (start + (attempt / 2 + 1) * (attempt % 2 * 2 - 1) + 46) % 46) < 12) {
				spawnX = cameraX + (index << 12);
				spawnY = cameraY;
			} else if (index < 23) {
				spawnX = cameraMaxX + 4096;
				spawnY = cameraY + (index - 12 << 12);
			} else if (index < 35) {
				spawnX = cameraMaxX - (index - 12 - 11 << 12) + 4096;
				spawnY = cameraMaxY + 4096;
			} else {
				spawnX = cameraX;
				spawnY = cameraY + (46 - index + 1 << 12);
			}
			attempt++;
		}
		// After 46 failures the position is left as it was; on success the spawn point is offset
		// by half a cell.
		if (attempt < 46) {
			posX = spawnX + 2048;
			posY = spawnY + 2048;
		}
	}

	/**
	 * Fires one aimed shot. While frameTick is -1 the aim walks toward the target through
	 * advanceAim, and arrival switches to mode 10. On step 1 the shot child is spawned, scattered
	 * unless the target is within one cell.
	 */
	private void updateAimedShot() {
		if (interactTarget == null) {
			setMode(passive ? 30 : 0, 0);
			return;
		}
		if (frameTick == -1) {
			if (!advanceAim()) {
				setMode(10, 0);
				return;
			}
		} else {
			if (step == 1) {
				if (distance(interactTarget.posX, interactTarget.posY) >= 4096) {
					scatterAim(4096);
				}
				if ((interactTarget.type == 1) && (interactTarget.isAttackable())) {
					spawnChild(10, 1, 4);
				} else {
					spawnChild(10, 1, 6);
				}
			}
			if (animEnded)
				setMode(0, 0);
		}
	}

	/**
	 * Runs every frame for type 2. The action is folded into a group, and the group decides what
	 * plays out. Groups 0, 30 and 5 fall through to target picking below the switch.
	 */
	private void updateSoldier() {
		int group;
		// Actions up to animRanges[4] group in fives, those up to animRanges[5] in threes counted
		// from animRanges[4] + 1, and each later action is its own group. Action 12 gives group 10
		// when animRanges[4] is at least 12.
		if (action <= animRanges[4])
			group = action / 5 * 5;
		else if (action <= animRanges[5])
			group = animRanges[4] + 1 + (action - animRanges[4] - 1) / 3 * 3;
		else
			group = action;
		// A dead actor plays mode 45 once, or resets to action 0 when it already shows anims[15].
		// It releases a mounted gun if variant 1, stands still and is removed when the animation
		// ends.
		if (health <= 0) {
			if (sprite == GameView.anims[15]) {
				if (action != 0) {
					setMode(0, 1);
				}
			} else if (group != 45) {
				setMode(45, 1);
			}
			if ((variant == 1) && (interactTarget != null)) {
				interactTarget.releaseGun();
			}
			velocityY = 0;
			velocityX = 0;
			if (animEnded)
				alive = false;
			return;
		}
		// Variant 5 never acts while alive.
		if (variant == 5) {
			return;
		}
		switch (group) {
		case 0:
		case 30:
			break;
		// Group 10 is a shot in progress. A non-passive actor within five cells of a playerTank
		// driving toward it breaks off if it can flee one cell.
		case 10:
			if (null != playerTank) {
				int dist = playerTank.distance(posX, posY);
				if ((!passive)
						&& (dist <= 20480)
						&& (playerTank.headsToward(this))
						&& (fleeFrom(dist, playerTank))) {
					return;
				}
			}
			switch (variant) {
			case 0:
			case 3:
				updateAimedShot();
				break;
			case 4:
				updateBurst();
			}
			return;
		// Group 25 is mounted on the gunSlot entity, mounting on first entry. While a target
		// exists, the entity aims; a negative aimGun releases it, and otherwise this actor is
		// pinned behind the entity by tailOffsets for its facingIndex.
		case 25:
			if (interactTarget == null) {
				if (GameView.entities[gunSlot] == null)
					return;
				GameView.entities[gunSlot].mountGun(this);
			}
			if ((attacking = pickTarget()) && (GameView.entities[gunSlot] != null)) {
				if (interactTarget.aimGun() < 0) {
					interactTarget.releaseGun();
				} else {
					facing = interactTarget.direction;
					posX = (interactTarget.posX + (tailOffsets[2 * interactTarget.facingIndex] << 8));
					posY = (interactTarget.posY + (tailOffsets[(2 * interactTarget.facingIndex + 1)] << 8));
				}
			}
			return;
		// Group 5 walks toward targetX, targetY; on arrival the actor turns to its gun or the
		// player and idles.
		case 5:
			if (!followPath(targetX, targetY))
				turnCounter = -1;
			if ((posX != targetX) || (posY != targetY)) {
				setMode(5, 0);
				if (passive) {
					return;
				}
				if (0 == turnCounter)
					return;
				turnCounter++;
				break;
			}
			faceGunOrPlayer();
			setMode(passive ? 30 : 0, 0);
			break;
		// Group 15 ends by alerting nearby actors. Passive ones then walk to endX, endY unless
		// either is below 16 or they are already there.
		case 15:
			if (animEnded) {
				player.alertNearby();
				if (passive) {
					if ((endX < 16L) || (endY < 16L) || ((posX == endX) && (posY == endY))) {
						faceGunOrPlayer();
						setMode(30, 0);
					} else {
						targetX = (int) endX;
						targetY = (int) endY;
						setMode(5, 0);
					}
				} else {
					faceGunOrPlayer();
					setMode(0, 1);
				}
				velocityY = (velocityX = 0);
				return;
			}
			return;
		case 20:
			// sequences hold (frame, duration) pairs, so length / 2 is the step count; the throw
			// leaves on the first tick of the step two before the last.
			if ((step == sprite.sequences[action].length / 2 - 2) && (frameTick == 0)) {
				scatterAim(4096);
				spawnChild(9, 0, 0);
			}
			if (animEnded) {
				// Each attack uses one bonus. When none is left, attackRange falls back to 24576.
				bonus -= 1;
				if (bonus <= 0) {
					attackRange = 24576;
				}
				setMode(passive ? 30 : 0, 0);
				return;
			}
			return;
		case 35:
			updateMarkerShot();
			return;
		case 45:
			return;
		default:
			return;
		}
		// Only groups 0, 30 and 5 reach here. Variant 1 always goes to mount its gun.
		if (1 == variant) {
			setMode(25, 1);
			return;
		}
		// pickTarget sets interactTarget, and attacking records the result.
		if (attacking = pickTarget()) {
			if (5 != group)
				lookAt(interactTarget.posX, interactTarget.posY, true);
			// First sighting: stop, spawn child 13 and wait for it to finish (moveMode 1) before
			// engaging (moveMode 2).
			if (0 == moveMode) {
				velocityY = (velocityX = 0);
				targetY = posY;
				targetX = posX;
				if (5 == group)
					setMode(0, 1);
				target = spawnChild(13, 0, 2);
				moveMode = 1;
				turnCounter = 5;
				return;
			}
			if (1 == moveMode) {
				if (target.animEnded) {
					moveMode = 2;
					target = null;
				}
			} else {
				int dist;
				// A non-passive actor within 20480 (five cells) of the tank heading toward it
				// tries to step away first.
				if ((null != playerTank)
						&& (!passive)
						&& ((dist = playerTank.distance(posX, posY)) <= 20480)
						&& (playerTank.headsToward(this))
						&& (fleeFrom(dist, playerTank))) {
					return;
				}
				// Reach grows by 6144 (1.5 cells) while the player is in the tank.
				if ((targetInRange(attackRange + (playerTank == null ? 0 : 6144)))
						&& ((pathBlocked) || (countBlockers(interactTarget) == 0))) {
					// shotCooldown counts from 15 down to 5, so group 30 acts on every eleventh
					// frame. Passive actors other than variant 0 skip this wait.
					if (30 == group) {
						if ((shotCooldown > 5) && (((!passive) || (0 == variant)))) {
							shotCooldown -= 1;
							return;
						}
						shotCooldown = 15;
					}
					startAttack();
					maxHealth = 0;
					turnCounter = 5;
					return;
				}
				// When out of range, or when tiles get in the way without pathBlocked, passive and
				// mode 30 actors only turn toward the target; others walk to a random spot near
				// it.
				if ((passive) || (30 == group)) {
					lookAt(interactTarget.posX, interactTarget.posY, true);
					setMode((passive) || (30 == group) ? 30 : 0, 0);
					return;
				}
				// While walking, a new spot is picked only when turnCounter is back at 5, four
				// frames after walkNearTarget set it to 1.
				if ((5 != group) || (turnCounter == 5))
					walkNearTarget();
			}
		} else if (group != 5) {
			faceGunOrPlayer();
			setMode(passive ? 30 : 0, 0);
			return;
		}
	}

	/**
	 * Faces the gunSlot entity when one is set and the actor is neither variant 1 nor aggressive.
	 * Otherwise it faces the player.
	 */
	private void faceGunOrPlayer() {
		if ((1 != variant) && (!aggressive) && (gunSlot > 0) && (null != GameView.entities[gunSlot])) {
			lookAt(GameView.entities[gunSlot].posX, GameView.entities[gunSlot].posY, true);
			return;
		}
		lookAt(player.posX, player.posY, true);
	}

	private void walkNearTarget() {
		if (interactTarget == null) {
			return;
		}
		// Picks a random point up to three cells (12288) from the target on each axis.
		targetX = interactTarget.posX + randomRange(-12288, 12288);
		targetY = interactTarget.posY + randomRange(-12288, 12288);
		turnCounter = 1;
		setMode(5, 0);
	}

	private boolean fleeFrom(int dist, Chaser actor) {
		int divisor;
		// Aims one cell straight away from actor, since (delta << 4) / (dist >> 8) is about delta
		// * 4096 / dist. At dist 8192 with the other actor 8192 behind on x, the step is 4096. A
		// dist under 256 or an impassable landing cell fails and leaves the target on the current
		// position.
		if ((divisor = dist >> 8) == 0) {
			return false;
		}
		targetX = (posX + (posX - actor.posX << 4) / divisor);
		targetY = (posY + (posY - actor.posY << 4) / divisor);
		if (!GameView.isPassable(targetX >> 8, targetY >> 8, false)) {
			targetX = posX;
			targetY = posY;
			return false;
		}
		// turnCounter 0 stops case 5 from re-aiming the flee walk.
		turnCounter = 0;
		setMode(5, 0);
		return true;
	}

	private void startAttack() {
		// Chooses and starts one attack, then stops the actor: a throw (mode 20), an aimed shot
		// (mode 10) or variant 2's marker shot (mode 35). Nothing fires while the actor is off
		// screen.
		if (!isOnScreen()) {
			if ((!passive) && turnCounter >= 1)
				walkNearTarget();
			return;
		}
		// Variant 4 uses fallDistance as a 15-call delay before each burst; updateBurst reuses it
		// as the shot count.
		if (variant == 4) {
			if (fallDistance < 15) {
				fallDistance++;
				setMode(passive ? 30 : 0, 0);
				return;
			}
			fallDistance = 0;
		}
		alertNearby();
		lookAt(interactTarget.posX, interactTarget.posY, true);
		direction = facing;
		// Passive variant 3 throws once throwCounter has counted up to data[2]; a target within
		// one cell gets a shot at its hitbox centre instead.
		if ((passive) && (variant == 3)) {
			if (throwCounter == data[2]) {
				if (distance(interactTarget.posX, interactTarget.posY) < 4096) {
					// (hitbox[0] + hitbox[2]) << 7 is the midpoint of two pixel edges in position
					// units; edges -8 and 8 give 0.
					aimX = (interactTarget.posX + (interactTarget.hitbox[0] + interactTarget.hitbox[2] << 7));
					aimY = (interactTarget.posY + (interactTarget.hitbox[1] + interactTarget.hitbox[3] << 7));
					setMode(10, 0);
				} else {
					aimX = interactTarget.posX;
					aimY = interactTarget.posY;
					setMode(20, 0);
					throwCounter = 0;
					bonus = maxGrenades;
				}
			} else {
				throwCounter++;
			}
		} else if ((bonus > 0) && (throwCounter <= 0)) {
			aimX = interactTarget.posX;
			aimY = interactTarget.posY;
			setMode(20, 0);
			throwCounter = 3;
			attackRange = 24576;
		} else {
			// Non-passive variant 3 widens its range to 28672 when a throw is due, but will not
			// shoot beyond 24576.
			throwCounter -= 1;
			if ((variant == 3) && (!passive)) {
				attackRange = (throwCounter <= 0 ? 28672 : 24576);
				if (interactTarget.distance(posX, posY) > 24576) {
					return;
				}
			}
			// The shot is aimed 30720 left of the target, or 61440 on the first shot after
			// engaging, which also moves moveMode to 3.
			aimY = interactTarget.posY;
			aimX = (interactTarget.posX - 30720);
			if (moveMode == 2) {
				aimX = (interactTarget.posX - 61440);
				moveMode = 3;
			}
			setMode(variant == 2 ? 35 : 10, 2);
			if (passive)
				shotCooldown -= 1;
		}
		velocityY = (velocityX = 0);
		targetY = posY;
		targetX = posX;
	}

	private void collideActors() {
		// Called from updateTank and relies on linkedActor. It checks each active actor in
		// drawList from layerStarts[1] to layerStarts[5] that the linked actor can reach, and
		// stops at the first actor whose type is above 6. A halt is signalled by speed 0 and
		// applied after the loop.
		for (int i = GameView.layerStarts[1]; i < GameView.layerStarts[5]; i++) {
			Actor actor = GameView.drawList[i];
			if (actor.type > 6) {
				break;
			}
			if (actor.idle)
				continue;
			if (actor == this)
				continue;
			if (linkedActor.canReach(actor)) {
				// Another type 3, or a type 6 in action 3 met by variant 3, halts this one only if
				// it is heading toward it.
				if (((variant == 3) && (actor.type == 6) && (actor.action == 3))
						|| (actor.type == 3)) {
					if (headsToward(actor))
						speed = 0;
				} else if (((actor.type != 1) && (actor.type != 2)
						&& ((actor.type != 6) || (actor.action != 0))
						&& ((actor.type != 5) || ((actor.action != 18) && (actor.action != 20))))
						|| (actor.type == team)) {
					// A type 5 in action 19 halts a moving actor. Other matches, unless this is
					// playerTank or the player is interacting with it, are dealt with in turn.
					// Type 2 actors other than variant 1 that this one heads toward try to flee,
					// and take a 100 hit if they cannot and touch the linked actor. The rest have
					// their movement cancelled.
					if ((actor.type == 5) && (actor.action == 19)
							&& ((velocityX != 0) || (velocityY != 0))) {
						speed = 0;
					} else if ((this != playerTank) && ((player != actor) || (player.interactTarget != this))) {
						if ((2 == actor.type)
								&& 1 != actor.variant && headsToward(actor)) {
							if (!((Chaser) actor).fleeFrom(distance(actor.posX, actor.posY),
									this)) {
								if (linkedActor.touches(actor)) {
									actor.takeHit(this, 100);
								}
							}
						} else {
							actor.velocityY = (actor.velocityX = 0);
							actor.targetY = actor.posY;
							actor.targetX = actor.posX;
						}
						if ((actor.type == 1) && (actor.health > 0)) {
							((Players) actor).resolveMovement();
						}
					}
				} else if ((player == actor)
						&& (velocityX == 0)
						&& (velocityY == 0)) {
					// When this actor is still, a player facing within one step of it is stopped
					// in place; the player's facing is restored after the test.
					if (actor == player) {
						byte savedFacing = player.facing;
						player.lookAt(posX, posY, true);
						int turnDiff;
						if (((turnDiff = (player.direction - player.facing + 8) % 8) < 2)
								|| (turnDiff > 6)) {
							player.velocityY = (player.velocityX = 0);
							player.targetY = player.posY;
							player.targetX = player.posX;
						}
						player.facing = savedFacing;
					}
				} else {
					// Anything else reached is marked as targeted by this actor and hit for 100 on
					// contact; types 5 and 6 also halt it.
					actor.target = this;
				
					if (linkedActor.touches(actor)) {
						actor.takeHit(this, 100);
					}
					if ((actor.type == 6) || (actor.type == 5)) {
						speed = 0;
					}
				}
			}
		}
		// A halt stops movement this frame and marks tankHalted for the player's tank.
		if (speed == 0) {
			if (this == playerTank)
				tankHalted = true;
			velocityY = (velocityX = 0);
			targetY = posY;
			targetX = posX;
		}
	}

	/**
	 * Reports whether this actor's velocity points within one of eight facings of the direction to
	 * actor. The dominant velocity axis gives heading 2 or 6 for +x or -x and 4 or 0 for +y or -y,
	 * and zero velocity counts as heading 0. Facing 3 with heading 2 gives turnDiff 7, so the
	 * result is true.
	 */
	private boolean headsToward(Actor actor) {
		byte savedFacing = facing;
		lookAt(actor.posX, actor.posY, true);
		boolean toward = false;
		int signX = velocityX > 0 ? 1 : -1;
		int signY = velocityY > 0 ? 1 : -1;
		int heading;
		if (signX * velocityX > signY * velocityY) {
			heading = 4 - 2 * signX;
		} else {
			heading = 2 + 2 * signY;
		}
		int turnDiff;
		if (((turnDiff = (heading - facing + 8) % 8) < 2)
				|| (turnDiff > 6)) {
			toward = true;
		}
		facing = savedFacing;
		return toward;
	}

	/**
	 * Per-frame logic for type 3. Actions up to 4 hold the player dead, 22 plays out into 18, and
	 * 18 and above remove the actor when their animation ends. Actions 5 to 9 are a firing cycle
	 * and 10 to 17 move and decide; collisions and the player ride follow.
	 */
	private void updateTank() {
		if ((health <= 0) && (this == playerTank)) {
			setMode(0, 0);
		}
		if (linkedActor != null) {
			heightOffset = (linkedActor.hitbox[3] << 8);
		} else {
			heightOffset = (hitbox[1] << 8);
		}
		// Kills the player every frame and, on step 1, hides it and removes any marker.
		if (action <= 4) {
			player.health = 0;
			GameView.playerDying = true;
			if (1 == step) {
				player.canSee = false;
				if (target != null) {
					target.alive = false;
					target = null;
				}
			}
			return;
		}
		if (action == 22) {
			if (animEnded) {
				if (target != null) {
					target.alive = false;
					target = null;
				}
				setMode(18, 1);
				linkedActor.setMode(16, 1);
				if (variant == -1) {
					if (linkedActor.linkedActor != null) {
						linkedActor.linkedActor = null;
					}
				}
			}
			return;
		}
		if (action >= 18) {
			if (animEnded) {
				alive = false;
			}
			return;
		}
		// While the player dies no type 3 acts.
		if (GameView.playerDying) {
			return;
		}
		// Variant 3 carries the player and keeps it at full health. In the tank maxClips counts
		// the shells and bazookaAmmo the frames toward the next: one shell every 40 frames, and
		// only while none is held.
		if (variant == 3) {
			velocityY = (velocityX = 0);
			player.health = player.maxHealth;
			if (maxClips == 0) {
				bazookaAmmo++;
				if (bazookaAmmo >= 40) {
					maxClips++;
					bazookaAmmo = 0;
				}
			}
			bonus++;
			player.posX = posX;
			player.posY = posY;
		}
		// Firing cycle with frameTick -1. With no target it goes back to mode 10, and variant 3
		// jumps to step 1. With a marker it turns to the marker and fires, ending the burst after
		// data[6] shots. With neither, it places an invisible marker near the target through
		// spawnNear.
		if (action <= 9) {
			if (frameTick == -1) {
				if (interactTarget == null) {
					setMode(10, 0);
					// Throughout, the linked actor shows mode 0 while health is above half of
					// maxHealth and mode 5 otherwise; with maxHealth 100, health 50 gives mode 5.
					linkedActor.setMode(health > maxHealth / 2 ? 0 : 5, 0);
				} else if (variant == 3) {
					setMode(5, 1);
					linkedActor.setMode(health > maxHealth / 2 ? 0 : 5, 0);
				} else if (target != null) {
					lookAt(target.posX, target.posY, true);
					turn();
					setMode(5, 6);
					linkedActor.setMode(health > maxHealth / 2 ? 0 : 5, 0);
					if (burstCount >= data[6]) {
						setMode(5, 1);
						linkedActor.setMode(health > maxHealth / 2 ? 0 : 5, 0);
						burstCount = 0;
					} else {
						burstCount++;
					}
				} else {
					target = spawnChild(0, 3, 0);
					target.heightOffset = 256000;
					target.canSee = false;
					spawnNear(target);
				}
			} else {
				if (variant == 3)
					alertNearby();
				// Steps 0 and 1 cast a ray at the marker position. Step 1 then removes the marker,
				// spawns the shell and plays sound 6.
				if ((step <= 1) && (variant != 3)) {
					if (target != null) {
						aimX = target.posX;
						aimY = target.posY;
						castRay(aimX, aimY, 6, true);
					} else {
						setMode(10, 0);
						linkedActor.setMode(health > maxHealth / 2 ? 0 : 5, 0);
					}
				}
				if (step == 1) {
					if (target != null) {
						target.alive = false;
						target = null;
					}
					spawnChild(10, 10, -2);
					GameView.playSound(6);
				}
				if (animEnded) {
					bonus = 0;
					setMode(10, 0);
					linkedActor.setMode(health > maxHealth / 2 ? 0 : 5, 0);
				} else if ((step == 2) || (step == 3)) {
					// During steps 2 and 3 the linked actor is shifted by the direction's dirSteps
					// entry; otherwise it sits on this actor.
					linkedActor.posX = (posX + (dirSteps[2 * direction] << 8));
					linkedActor.posY = (posY + (dirSteps[2 * direction + 1] << 8));
				} else {
					linkedActor.posX = posX;
					linkedActor.posY = posY;
				}
			}
		} else if (action < 18) {
			// Actions 10 to 17: the linked actor follows this actor, and variant -1 also moves its
			// linked actor's own linked actor.
			linkedActor.posX = posX;
			linkedActor.posY = posY;
			if (variant == 3) {
				setMode(10, 0);
				linkedActor.setMode(health > maxHealth / 2 ? 0 : 5, 0);
			} else if (variant == -1) {
				linkedActor.linkedActor.posX = posX;
				linkedActor.linkedActor.posY = posY;
				// Once three shots are counted, variant -1 adds one per frame, fires at counts 3,
				// 13 and 23, and resets after 24.
				if (gatherCount >= 3) {
					if ((gatherCount - 3) % 10 == 0) {
						spawnChild(10, 5, 6);
						GameView.playSound(6);
					}
					if (gatherCount++ >= 24)
						gatherCount = 0;
				}
			}
			boolean fire = false;
			// Variant 3 reacts to Players.pendingEvent. Event 1 spawns a shot on even frames.
			// Event 8 fires a shell when bonus shows at least five frames since the last cycle
			// ended and a shell is held.
			if ((variant == 3) && (Players.pendingEvent == 1)
					&& ((GameView.frameCounter % 2 == 0))) {
				spawnChild(10, 2, 6);
				alertNearby();
			} else if (((variant == 3) && (Players.pendingEvent == 8)
					&& (bonus >= 5) && (maxClips > 0))
					|| (((variant != 3) && ((gatherCount < 3) || (variant == 1))) && (pickTarget()))) {
				if (variant != 3) {
					if (interactTarget != null) {
						lookAt(interactTarget.posX, interactTarget.posY, true);
						turn();
						setMode(10, 0);
						linkedActor.setMode(health > maxHealth / 2 ? 0 : 5, 0);
					}
					// moveMode counts the frames with a target; firing waits until it reaches
					// data[3].
					if (moveMode < data[3]) {
						moveMode++;
					} else if ((targetInRange(attackRange)) && (shotCooldown >= 0)) {
						fire = true;
						// shotCooldown rises by one per frame below, so the next shot is at least 40
						// frames away.
						shotCooldown = -40;
						gatherCount++;
					}
				} else {
					fire = true;
					maxClips -= 1;
				}
				// Firing stops the actor and returns before collision checks.
				if (fire) {
					velocityY = (velocityX = 0);
					speed = 0;
					targetY = posY;
					targetX = posX;
					setMode(5, variant == 3 ? 0 : 6);
					linkedActor.setMode(health > maxHealth / 2 ? 0 : 5, 0);
					return;
				}
			}
			shotCooldown++;
			// When stationary or arrived, it stands still and aims next at the start point if one
			// is set. Otherwise, actors other than variant 3 always head to that start point.
			if ((stationary) || ((posX == targetX) && (posY == targetY))) {
				velocityY = (velocityX = 0);
				if ((startX != 0) || (startY != 0)) {
					targetX = startX;
					targetY = startY;
				}
			} else {
				byte savedFacing = facing;
				if ((variant != 3) && ((startX != 0) || (startY != 0))) {
					targetX = startX;
					targetY = startY;
				}
				moveToward(targetX, targetY);
				// The linked actor turns only when the new heading is neither its own direction
				// nor the opposite; this actor's facing is then restored.
				int turnDiff;
				if (((turnDiff = (facing - linkedActor.direction + 8) % 8) != 0)
						&& (turnDiff != 4)) {
					linkedActor.facing = facing;
					linkedActor.turn();
				}
				facing = savedFacing;
				setMode(10, 0);
				linkedActor.setMode(health > maxHealth / 2 ? 0 : 5, 0);
			}
		} 
		// The player's tank skips collisions while halted.
		if ((this != playerTank) || (speed != 0)) {
			collideActors();
		} 
		// The event is consumed at the end of each variant 3 frame.
		if (variant == 3) {
			Players.pendingEvent = 0;
		}
		if (variant == -1) {
			linkedActor.linkedActor.facing = direction;
			linkedActor.linkedActor.setMode(40, 0);
		}
	}

	public final void resolveMovement() {
		// Cancels one velocity step of the walk target when canMoveFree finds the way ahead
		// blocked.
		if (!canMoveFree()) {
			targetX -= velocityX;
			targetY -= velocityY;
		}
	}

	private void updateEmplacement() {
		// Fires only in action 0 or below. counter cycles 0 to 40, and a shot goes out when it is
		// at most 20 and divisible by 3: seven shots per 41 frames.
		if (action >= 1) {
			return;
		}
		// The aim is 5120 above a picked target or 17920 below this actor, and the actor faces
		// 4608 below the aim.
		if ((counter <= 20) && (counter % 3 == 0)) {
			if (pickTarget()) {
				aimX = interactTarget.posX;
				aimY = (interactTarget.posY - 5120);
			} else {
				aimX = posX;
				aimY = (posY + 17920);
			}
		
			lookAt(aimX, aimY + 4608, false);
			direction = facing;
			if (target != null) {
				target.alive = false;
				target = null;
			}
			spawnChild(10, 7, 6);
		}
		counter++;
		if (counter > 40) {
			counter = 0;
		}
	}

	private void updateBurst() {
		// Fires one shot per frame while the target lives and stays in reach. fallDistance counts
		// the shots, and the burst ends once fallDistance plus randomRange(0, 2) exceeds 10, so it
		// lasts about ten shots.
		if ((fallDistance + randomRange(0, 2) <= 10)
				&& (interactTarget != null)
				&& (interactTarget.health > 0)
				&& (distance(interactTarget.posX, interactTarget.posY) <= attackRange + (playerTank == null ? 0 : 6144))) {
			fallDistance++;
			lookAt(interactTarget.posX, interactTarget.posY, true);
			setMode(10, 0);
			aimX = interactTarget.posX;
			aimY = interactTarget.posY;
			spawnChild(10, 9, 6);
			return;
		}
		fallDistance = 0;
		if (type == 2) {
			setMode(passive ? 30 : 0, 0);
		}
	}

	private void updateMarkerShot() {
		// Shot through an invisible marker whose entity slot fallDistance holds. In range with
		// counter at 0 or above, the first pass places the marker near the target. Once the
		// marker's animation ends, the firing animation starts and counter drops to -30, or
		// -data[2] if passive, then counts up one per frame in range. Leaving range removes the
		// marker.
		if (frameTick == -1) {
			if (interactTarget != null) {
				if (interactTarget.health <= 0) {
					interactTarget = null;
				} else if ((fallDistance > 0) && (null != GameView.entities[fallDistance])) {
					lookAt(GameView.entities[fallDistance].posX, GameView.entities[fallDistance].posY, true);
				}
			}
			if (interactTarget == null) {
				setMode(passive ? 30 : 0, 0);
				captured = false;
				return;
			}
			if (targetInRange(attackRange)) {
				if (counter >= 0) {
					if ((fallDistance > 0) && (GameView.entities[fallDistance].animEnded)) {
						setMode(35, 1);
						if (passive) {
							counter = -data[2];
						} else {
							counter = -30;
						}
					} else if (fallDistance <= 0) {
						spawnChild(13, 1, 0);
						scratch = spawnChild(0, 3, 0);
						scratch.heightOffset = 256000;
						scratch.canSee = false;
						spawnNear(scratch);
						fallDistance = scratch.slot;
						lookAt(scratch.posX, scratch.posY, true);
						setMode(35, 2);
						scratch = null;
					}
				} else {
					counter += 1;
				}
			} else if (fallDistance > 0) {
				GameView.entities[fallDistance].alive = false;
				fallDistance = 0;
			}
			if ((posX != targetX) || (posY != targetY)) {
				setMode(0, 0);
				return;
			}
		} else {
			// On step 1 the shot goes to the marker's position with a 1024 scatter and the marker
			// is removed. fallDistance ends at -1, so the next cycle places a fresh marker.
			captured = true;
			if (step == 1) {
				if (fallDistance <= 0) {
					setMode(35, 2);
					return;
				}
				aimX = GameView.entities[fallDistance].posX;
				aimY = GameView.entities[fallDistance].posY;
				GameView.entities[fallDistance].alive = false;
				fallDistance = 0;
				scatterAim(1024);
				spawnChild(10, 4, 6);
				GameView.playSound(6);
				fallDistance -= 1;
			}
			if (animEnded) {
				setMode(0, 0);
				aimY -= 153600;
			}
		}
	}

	/**
	 * Places actor behind interactTarget, against the player's heading or, with the player in the
	 * tank, against the tank's velocity. A moving source adds a random 2048-4096 to the base 1024.
	 */
	private void spawnNear(Actor actor) {
		byte dir;
		int spread;
		if (playerTank == null) {
			dir = player.direction;
			spread = player.action / 5 * 5 == 5 ? 1 : 0;
		} else {
			cameraActor.lookAt(cameraActor.posX + playerTank.velocityX, cameraActor.posY + playerTank.velocityY, false);
			dir = cameraActor.facing;
			spread = (playerTank.velocityX == 0) && (playerTank.velocityY == 0) ? 0 : 1;
		}
		if (dir < 0) {
			dir = 0;
		}
		actor.posX = (interactTarget.posX + -dirSteps[2 * dir] * (1024 + (spread != 0 ? randomRange(2048, 4096) : 0)));
		actor.posY = (interactTarget.posY + -dirSteps[(2 * dir + 1)] * (1024 + (spread != 0 ? randomRange(2048, 4096) : 0)));
	}

	public final void render(int viewX, int viewY) {
		if (idle)
			return;
		// Draws linked parts around this actor. For type 3 the linked actor goes first, with its
		// step synced to this one's, and its own linked actor goes on top. For type 2 the linked
		// sprite's same frame is drawn 18 pixels lower. Shifting by 8 turns positions into pixels.
		if ((type == 3) && (linkedActor != null)) {
			if ((linkedActor.step != step) && (frameTick != -1)) {
				// The step is wrapped to the linked sequence's length, and the frame byte is read
				// unsigned.
				linkedActor.step = step;
				linkedActor.step %= linkedActor.sprite.sequences[linkedActor.action].length / 2;
				linkedActor.frame = (linkedActor.sprite.sequences[linkedActor.action][(2 * linkedActor.step)] & 0xFF);
				linkedActor.frameDuration = linkedActor.sprite.sequences[linkedActor.action][(2 * linkedActor.step + 1)];
			}
			linkedActor.render(viewX, viewY);
		}
		super.render(viewX, viewY);
		if (linkedActor != null) {
			if ((type == 3) && (linkedActor.linkedActor != null)) {
				linkedActor.linkedActor.render(viewX, viewY);
			} else if (type == 2) {
				linkedActor.sprite.drawFrame(frame, (posX >> 8) - (viewX >> 8), (posY >> 8) - (viewY >> 8) + 18, flipX, flipY);
			}
		}
		if ((type == 3) && (variant == -1))
			drawHealthBar(24, 4, 12, 21);
	}

	/**
	 * Type 3 must also be on screen.
	 */
	private boolean targetInRange(int range) {
		if ((interactTarget != null)
				&& (interactTarget.distance(posX, posY) <= range)
				&& ((type != 3) || (intersects(cameraX, cameraY, screenBox)))) {
			return true;
		}
		return false;
	}

	/**
	 * Picks interactTarget and reports whether one exists. A type 2 variant 1 actor borrows the
	 * target of the gunSlot entity, writes the result back to it, and keeps that entity as its own
	 * interactTarget.
	 */
	private boolean pickTarget() {
		// The current interactTarget, or for variant 1 the gun entity's target, is rechecked
		// first. Failing that, a non-aggressive actor with a gun slot falls back to that entity.
		// Other actors try a random drawList slot between layerStarts[1] - 1 and layerStarts[2] -
		// 1, then scan the whole range.
		Actor actor = (2 == type) && (1 == variant) && (null != GameView.entities[gunSlot]) ? GameView.entities[gunSlot].interactTarget
				: interactTarget;
		if (((variant == 1) && (actor != null)
				&& (actor.health > 0) && (actor.touchesAlt(this)) && (countBlockers(actor) != 2))
				|| (isValidTarget(actor))) {
			interactTarget = actor;
		} else if ((1 != variant) && (!aggressive) && (gunSlot > 0)) {
			if (isValidTarget(GameView.entities[gunSlot])) {
				interactTarget = GameView.entities[gunSlot];
				return true;
			}
		} else if ((1 != variant)
				|| (actor == null) || (actor.health <= 0)) {
			interactTarget = null;
			int start = randomRange(GameView.layerStarts[1] - 1, GameView.layerStarts[2] - 1);
			if (!isValidTarget(GameView.drawList[start])) {
				for (int i = GameView.layerStarts[1]; i < GameView.layerStarts[2]; i++) {
					if (isValidTarget(GameView.drawList[i])) {
						interactTarget = GameView.drawList[i];
						break;
					}
				}
			} else {
				interactTarget = GameView.drawList[start];
			}
		}
		// The chosen target is handed to the gun entity; success means the entity now has one.
		if ((2 == type) && (1 == variant) && (GameView.entities[gunSlot] != null)) {
			GameView.entities[gunSlot].interactTarget = interactTarget;
			interactTarget = GameView.entities[gunSlot];
			if (GameView.entities[gunSlot].interactTarget == null)
				return false;
			return true;
		}
		if (interactTarget != null)
			return true;
		return false;
	}

	private boolean isValidTarget(Actor actor) {
		// Valid means alive, reachable by touchesAlt, not cut off by a type 6 tile (countBlockers
		// 2), and inside the screen box.
		if ((actor != null) && (actor.health > 0)
				&& (actor.touchesAlt(this))
				&& (countBlockers(actor) != 2)
				&& (actor.intersects(cameraX, cameraY, screenBox)))
			return true;
		return false;
	}

	/**
	 * Ring-buffer operations on pathBuffer for op codes 0 to 10; low-byte ops work on path 0 and
	 * high-byte ops on path 1. Cells and directions are packed into 8 bits, so only values 0 to
	 * 255 keep the halves apart. The result is 0 on success, 1 for empty or no match, 2 for full,
	 * 3 when a push met the tail, and -1 for an unknown op.
	 */
	private int bufferOp(int op, short cellX, short cellY, short dir) {
		int result = 0;
		int tailHigh = tailIndex >> 8 & 0xff;
		int headHigh = headIndex >> 8 & 0xff;
		int tailLow = tailIndex & 0xff;
		int headLow = headIndex & 0xff;
		switch (op) {
		// Op 0 pops the head waypoint. Like followPath, it uses the whole packed index, which is
		// the plain index once op 9 or 10 has cleared the high bytes.
		case 0:
			if (tailIndex == headIndex) {
				result = 1;
			} else {
				headIndex = (short) ((headIndex + 3) % 9);
				result = 0;
			}
			break;
		// Op 1 empties both paths.
		case 1:
			tailIndex = (headIndex = 0);
			result = 0;
			break;
		// Op 2 copies path 0, data and indices, into path 1 so both searches extend the same
		// prefix.
		case 2:
			for (int n = 0; n < 9; n++) {
				pathBuffer[n] = (short) (pathBuffer[n] | (pathBuffer[n] << 8 & 0xff00));
			}
			tailIndex = (short) (tailIndex | (tailIndex << 8 & 0xff00));
			headIndex = (short) (headIndex | (headIndex << 8 & 0xff00));
			result = 0;
			break;
		// Ops 3 and 4 push a waypoint in front of the head of path 0 or 1. When the new head lands
		// on the tail, the tail moves back one triple, dropping the last waypoint, and 3 is
		// returned.
		case 3: {
			int newHead = (headLow + 9 - 3) % 9;
			headIndex = (short) (headIndex & 0xff00);
			headIndex = (short) (headIndex | newHead);
			pathBuffer[newHead] = (short) (pathBuffer[newHead] & 0xff00);
			pathBuffer[newHead] = (short) (pathBuffer[newHead] | cellX);
			pathBuffer[(newHead + 1)] = (short) (pathBuffer[(newHead + 1)] & 0xff00);
			pathBuffer[(newHead + 1)] = (short) (pathBuffer[(newHead + 1)] | cellY);
			pathBuffer[(newHead + 2)] = (short) (pathBuffer[(newHead + 2)] & 0xff00);
			pathBuffer[(newHead + 2)] = (short) (pathBuffer[(newHead + 2)] | dir);
			if (newHead == tailLow) {
				int newTail = (tailLow + 9 - 3) % 9;
				tailIndex = (short) (tailIndex & 0xff00);
				tailIndex = (short) (tailIndex | newTail);
				result = 3;
			} else {
				result = 0;
			}
			break;
		}
		case 4: {
			int newHead = (headHigh + 9 - 3) % 9;
			headIndex = (short) (headIndex & 0xff);
			headIndex = (short) (headIndex | (newHead << 8 & 0xff00));
			pathBuffer[newHead] = (short) (pathBuffer[newHead] & 0xff);
			pathBuffer[newHead] = (short) (pathBuffer[newHead] | (cellX << 8 & 0xff00));
			pathBuffer[(newHead + 1)] = (short) (pathBuffer[(newHead + 1)] & 0xff);
			pathBuffer[(newHead + 1)] = (short) (pathBuffer[(newHead + 1)] | (cellY << 8 & 0xff00));
			pathBuffer[(newHead + 2)] = (short) (pathBuffer[(newHead + 2)] & 0xff);
			pathBuffer[(newHead + 2)] = (short) (pathBuffer[(newHead + 2)] | (dir << 8 & 0xff00));
			if (newHead == tailHigh) {
				int newTail = (tailHigh + 9 - 3) % 9;
				tailIndex = (short) (tailIndex & 0xff);
				tailIndex = (short) (tailIndex | (newTail << 8 & 0xff00));
				result = 3;
			} else {
				result = 0;
			}
			break;
		}
		// Ops 5 and 6 append at the tail and refuse with 2 when the tail is one triple behind the
		// head, so an appended path holds at most two waypoints.
		case 5:
			if ((tailLow + 3) % 9 == headLow) {
				result = 2;
			} else {
				pathBuffer[tailLow] = (short) (pathBuffer[tailLow] & 0xff00);
				pathBuffer[tailLow] = (short) (pathBuffer[tailLow] | cellX);
				pathBuffer[(tailLow + 1)] = (short) (pathBuffer[(tailLow + 1)] & 0xff00);
				pathBuffer[(tailLow + 1)] = (short) (pathBuffer[(tailLow + 1)] | cellY);
				pathBuffer[(tailLow + 2)] = (short) (pathBuffer[(tailLow + 2)] & 0xff00);
				pathBuffer[(tailLow + 2)] = (short) (pathBuffer[(tailLow + 2)] | dir);
				tailLow = (tailLow + 3) % 9;
				tailIndex = (short) (tailIndex & 0xff00);
				tailIndex = (short) (tailIndex | tailLow);
				result = 0;
			}
			break;
		case 6:
			if ((tailHigh + 3) % 9 == headHigh) {
				result = 2;
			} else {
				pathBuffer[tailHigh] = (short) (pathBuffer[tailHigh] & 0xff);
				pathBuffer[tailHigh] = (short) (pathBuffer[tailHigh] | (cellX << 8 & 0xff00));
				pathBuffer[(tailHigh + 1)] = (short) (pathBuffer[(tailHigh + 1)] & 0xff);
				pathBuffer[(tailHigh + 1)] = (short) (pathBuffer[(tailHigh + 1)] | (cellY << 8 & 0xff00));
				pathBuffer[(tailHigh + 2)] = (short) (pathBuffer[(tailHigh + 2)] & 0xff);
				pathBuffer[(tailHigh + 2)] = (short) (pathBuffer[(tailHigh + 2)] | (dir << 8 & 0xff00));
				tailHigh = (tailHigh + 3) % 9;
				tailIndex = (short) (tailIndex & 0xff);
				tailIndex = (short) (tailIndex | (tailHigh << 8 & 0xff00));
				result = 0;
			}
			break;
		// Ops 7 and 8 undo a step back. A cell equal to the last appended waypoint removes it, and
		// one equal to the head drops the head; 0 means one was removed.
		case 7:
			if (tailLow == headLow) {
				result = 1;
			} else if (((pathBuffer[((tailLow + 9 - 3) % 9)] & 0xff) == cellX)
					&& ((pathBuffer[((tailLow + 9 - 3) % 9 + 1)] & 0xff) == cellY)) {
				tailLow = (tailLow + 9 - 3) % 9;
				tailIndex = (short) (tailIndex & 0xff00);
				tailIndex = (short) (tailIndex | tailLow);
				result = 0;
			} else if (((pathBuffer[headLow] & 0xff) == cellX)
					&& ((pathBuffer[(headLow + 1)] & 0xff) == cellY)) {
				headLow = (headLow + 3) % 9;
				headIndex = (short) (headIndex & 0xff00);
				headIndex = (short) (headIndex | headLow);
				result = 0;
			} else {
				result = 1;
			}
			break;
		case 8:
			if (tailHigh == headHigh) {
				result = 1;
			} else if (((pathBuffer[((tailHigh + 9 - 3) % 9)] >> 8 & 0xff) == cellX)
					&& ((pathBuffer[((tailHigh + 9 - 3) % 9 + 1)] >> 8 & 0xff) == cellY)) {
				tailHigh = (tailHigh + 9 - 3) % 9;
				tailIndex = (short) (tailIndex & 0xff);
				tailIndex = (short) (tailIndex | (tailHigh << 8 & 0xff00));
				result = 0;
			} else if (((pathBuffer[headHigh] >> 8 & 0xff) == cellX)
					&& ((pathBuffer[(headHigh + 1)] >> 8 & 0xff) == cellY)) {
				headHigh = (headHigh + 3) % 9;
				headIndex = (short) (headIndex & 0xff);
				headIndex = (short) (headIndex | (headHigh << 8 & 0xff00));
				result = 0;
			} else {
				result = 1;
			}
			break;
		// Op 9 keeps only path 1, moving it into the low bytes; op 10 keeps only path 0.
		case 9:
			for (int n = 0; n < 9; n++) {
				pathBuffer[n] = (short) (pathBuffer[n] >> 8 & 0xff);
			}
			headIndex = (short) (headIndex >> 8 & 0xff);
			tailIndex = (short) (tailIndex >> 8 & 0xff);
			result = 0;
			break;
		case 10:
			for (int n = 0; n < 9; n++) {
				pathBuffer[n] = (short) (pathBuffer[n] & 0xff);
			}
			headIndex = (short) (headIndex & 0xff);
			tailIndex = (short) (tailIndex & 0xff);
			result = 0;
			break;
		default:
			result = -1;
		}
		return result;
	}

	/**
	 * For types other than 3, returns true when both probes of either pair ahead are passable.
	 * For type 3 with a linked actor, returns false when the probes around the destination are
	 * blocked on this call or the previous one.
	 */
	private boolean canMoveFree() {
		// dirX and dirY are -1, 0 or 1 and pick which hitOffsets or hitbox entries form the
		// leading edges.
		int dirX = velocityX > 0 ? 1 : velocityX == 0 ? 0 : -1;
		int dirY = velocityY > 0 ? 1 : velocityY == 0 ? 0 : -1;
		int xIndex = 1 + dirX;
		int yIndex = 2 + dirY;
		// Integer division makes this true only when the absolute value of velocityX is below that
		// of velocityY.
		boolean mostlyVertical = (velocityY == 0) || ((velocityX / velocityY >= 1) || (velocityX / velocityY <= -1)) ? false
				: true;
		// Types other than 3 probe, from the current position, the leading x edge at two y offsets
		// and the leading y edge at two x offsets.
		if (3 != type) {
			boolean passA = GameView.isPassable((posX >> 8)
					+ hitOffsets[xIndex], (posY >> 8)
					+ hitOffsets[(2 - dirX)], false);
			boolean passB = GameView.isPassable((posX >> 8)
					+ hitOffsets[xIndex], (posY >> 8)
					+ hitOffsets[(2 + dirX)], false);
			boolean passC = GameView.isPassable((posX >> 8)
					+ hitOffsets[(1 + dirY)], (posY >> 8)
					+ hitOffsets[yIndex], false);
			boolean passD = GameView.isPassable((posX >> 8)
					+ hitOffsets[(1 - dirY)], (posY >> 8)
					+ hitOffsets[yIndex], false);
			if (((passA) && (passB)) || ((passC) && (passD))) {
				return true;
			}
			return false;
		} else {
			if (linkedActor != null) {
				// Type 3 probes the target tile instead, at the linked actor's hitbox edges and 16
				// pixels past them. The result is kept in pathBlocked, so a block lasts one extra
				// call.
				boolean wasBlocked = pathBlocked;
				int tileX = targetX >> 8;
				int tileY = targetY >> 8;
				short offsetX = linkedActor.hitbox[xIndex];
				short offsetY = linkedActor.hitbox[yIndex];
				if (!mostlyVertical) {
					pathBlocked = (!GameView.isPassable(tileX
							+ offsetX, tileY
							+ linkedActor.hitbox[1], true)) || (!GameView.isPassable(tileX
							+ offsetX, tileY
							+ linkedActor.hitbox[3], true))
							|| (!GameView.isPassable(tileX
									+ offsetX, tileY
									+ linkedActor.hitbox[1] + 16, true)) || (!GameView.isPassable(tileX
									+ offsetX, tileY
									+ linkedActor.hitbox[3] - 16, true));
				} else {
					pathBlocked = (!GameView.isPassable(tileX
							+ offsetX, tileY
							+ offsetY, true)) || (!GameView.isPassable(tileX
							- offsetX, tileY
							+ offsetY, true)) || (!GameView.isPassable(tileX
							+ offsetX + 16, tileY
							+ offsetY, true)) || (!GameView.isPassable(tileX
							- offsetX - 16, tileY
							+ offsetY, true));
				}
				if ((wasBlocked) || (pathBlocked)) {
					return false;
				}
			}
			return true;
		}
	}

	private boolean followPath(int destX, int destY) {
		// Moves the actor one frame toward destX, destY. An impassable target is first pulled back
		// to the open cell nearest it on the line toward the actor. baseY and lastTargetY record
		// the destination of the current plan, and a move of about a cell replans. Returns false
		// when movement failed, which also parks the target on the current position, and for type
		// 2 while replanAllowed is clear.
		if (!GameView.isPassable(targetX >> 8, targetY >> 8, type == 3 ? linkedActor != null : false)) {
			// scanLine samples from the target toward the actor, so openCellX, openCellY is the
			// first open cell nearest the target.
			if (!scanLine(posX, posY, targetX, targetY, false, false)) {
				targetX = (baseY = posX);
				targetY = (lastTargetY = posY);
				return false;
			}
			destX = targetX = (openCellX << 12) + 2048;
			destY = targetY = (openCellY << 12) + 2048;
		}
		// approxDistance of 4096 or more means the destination moved about a cell or more since
		// the last plan.
		if (approxDistance(destX, destY, baseY, lastTargetY) >= 4096) {
			if (type == 2) {
				// Each call while planning is off re-enables it when randomRange(0, 100) falls
				// below 20.
				if (!replanAllowed) {
					if (randomRange(0, 100) < 20)
						replanAllowed = true;
				} else if (!routeAround(destX, destY, posX, posY, false, (byte) -1)) {
					// With no route, the actor heads for the last clear cell on the straight line
					// from itself toward the destination and stops planning.
					scanLine(destX, destY, posX, posY, false, true);
					destX = baseY = targetX = (lastClearX << 12) + 2048;
					destY = lastTargetY = targetY = (lastClearY << 12) + 2048;
					replanAllowed = false;
				} else {
					baseY = destX;
					lastTargetY = destY;
				}
			} else if (!routeAround(destX, destY, posX, posY, false, (byte) -1)) {
				targetX = (baseY = posX);
				targetY = (lastTargetY = posY);
				return false;
			} else  {
				baseY = destX;
				lastTargetY = destY;
			}
		}
		int nextX;
		int nextY;
		// No waypoints: walk straight, and plan only if moveToward returns false and the way ahead
		// is blocked.
		if (headIndex == tailIndex) {
			if (!moveToward(destX, destY)) {
				if (!canMoveFree()) {
					if (!routeAround(destX, destY, posX, posY, false, (byte) -1)) {
						targetX = (baseY = posX);
						targetY = (lastTargetY = posY);
						return false;
					}
				}
			}
			if ((type == 2) && (!replanAllowed))
				return false;
			return true;
		}
		nextX = (pathBuffer[headIndex] << 12) + 2048;
		nextY = (pathBuffer[(headIndex + 1)] << 12) + 2048;
		// A true result from moveToward counts as reaching the waypoint, which is popped. If that
		// empties a truncated path, the search resumes from here in the waypoint's stored
		// direction.
		if (moveToward(nextX, nextY)) {
			int nextDir = pathBuffer[(headIndex + 2)];
			bufferOp(0, (short) 0, (short) 0, (short) 0);
			if (headIndex == tailIndex) {
				if (pathTruncated)
					routeAround(destX, destY, posX, posY, false, (byte) nextDir);
				if ((type == 2) && (!replanAllowed))
					return false;
				return true;
			}
		} else {
			if (canMoveFree()) {
				if ((type == 2) && (!replanAllowed))
					return false;
				return true;
			}
			// Blocked on the way to a waypoint: the search runs from the waypoint back to the
			// actor and pushes the new cells in front of it.
			if (!routeAround(posX, posY, nextX, nextY, true, (byte) -1)) {
				targetX = (baseY = posX);
				targetY = (lastTargetY = posY);
				return false;
			}
		}
		moveToward((pathBuffer[headIndex] << 12) + 2048, (pathBuffer[(headIndex + 1)] << 12) + 2048);
		if ((type == 2) && (!replanAllowed))
			return false;
		return true;
	}

	// Wall-following search from both sides around an obstacle, storing waypoints in pathBuffer
	private boolean routeAround(int toX, int toY, int fromX, int fromY, boolean extend, byte startDir) {
		// Returns true with no waypoints added when the straight line from (fromX, fromY) to (toX,
		// toY) is clear. Returns true with waypoints when a follower finds a clear line to the
		// target, and false with both paths cleared after 20 rounds. Without extend the buffer
		// starts empty; with extend, new cells go in front of the existing path.
		if (!extend) {
			bufferOp(1, (short) 0, (short) 0, (short) 0);
			pathTruncated = false;
		}
		// scanLine returns true on a blocked sample and records lastClearX/Y.
		if (!scanLine(toX, toY, fromX, fromY, false, true))
			return true;
		if (extend)
			bufferOp(2, (short) 0, (short) 0, (short) 0);
		int rounds = 0;
		byte[] dirs = { 0, 0 };
		boolean[] searching = { true, true };
		boolean[] overflow = { false, false };
		int dx = toX - fromX;
		int dy = toY - fromY;
		short[] cellX = new short[2];
		short[] cellY = new short[2];
		// Direction codes: 0 is -x, 1 is -y, 2 is +x, 3 is +y. Both followers start from one cell
		// in the two directions that lie toward the target; dx > 0 and dy > 0 gives 2 and 3.
		if (-1 != startDir) {
			dirs[1] = startDir;
			dirs[0] = startDir;
			cellX[0] = (cellX[1] = (short) (fromX >> 12));
			cellY[0] = (cellY[1] = (short) (fromY >> 12));
		} else {
			if ((dx > 0) && (dy > 0)) {
				dirs[0] = 2;
				dirs[1] = 3;
			} else if ((dx > 0) && (dy <= 0)) {
				dirs[0] = 1;
				dirs[1] = 2;
			} else if ((dx <= 0) && (dy > 0)) {
				dirs[0] = 3;
				dirs[1] = 0;
			} else {
				dirs[0] = 0;
				dirs[1] = 1;
			}
			cellX[0] = (cellX[1] = lastClearX);
			cellY[0] = (cellY[1] = lastClearY);
		}
		overflow[0] = (overflow[1] = pathTruncated);
		// Each round gives each follower at most one step. A blocked follower 0 turns to (dir + 3)
		// % 4 and follower 1 to (dir + 1) % 4, and four turns without a step stop that follower.
		while ((rounds++ < 20) && ((searching[0]) || (searching[1]))) {
			for (int side = 0; side < 2; side++) {
				int turns = 0;
				while (searching[side]) {
					int stepY = 0;
					int stepX = 0;
					if (3 == dirs[side])
						stepY++;
					else if (0 == dirs[side])
						stepX--;
					else if (1 == dirs[side])
						stepY--;
					else {
						stepX++;
					}
					// Cells are 16 pixels, so << 4 gives the pixel probe point.
					if (!GameView.isPassable(cellX[side]
							+ stepX << 4, cellY[side]
							+ stepY << 4, false)) {
						dirs[side] = (byte) ((dirs[side] + 1 + (1 - side << 1)) % 4);
						if (turns++ == 3) {
							searching[side] = false;
						}
					} else {
						cellX[side] += stepX;
						cellY[side] += stepY;
						// From each new cell, a straight line to the target is tried. Once it is
						// open, the cell is stored, the other follower's path is dropped and the
						// search succeeds.
						if (!scanLine(toX, toY, (cellX[side]
								<< 12) + 2048, (cellY[side]
								<< 12) + 2048, false, true)) {
							if (extend) {
								if (bufferOp(3
										+ side, cellX[side], cellY[side], (short) ((dirs[side] + 2) % 4)) == 3)
									overflow[side] = true;
							} else if (bufferOp(5
									+ side, cellX[side], cellY[side], dirs[side]) == 2)
								overflow[side] = true;
							bufferOp(10 - side, (short) 0, (short) 0, (short) 0);
							pathTruncated = overflow[side];
							return true;
						}
						// If the two followers meet, both restart from lastClearX, lastClearY with
						// the initial directions.
						if ((cellX[0] == cellX[1])
								&& (cellY[0] == cellY[1])) {
							if ((dx > 0) && (dy > 0)) {
								dirs[0] = 2;
								dirs[1] = 3;
							} else if ((dx > 0) && (dy <= 0)) {
								dirs[0] = 1;
								dirs[1] = 2;
							} else if ((dx <= 0) && (dy > 0)) {
								dirs[0] = 3;
								dirs[1] = 0;
							} else {
								dirs[0] = 0;
								dirs[1] = 1;
							}
							cellX[0] = (cellX[1] = lastClearX);
							cellY[0] = (cellY[1] = lastClearY);
						}
						// After a step, each follower tries to turn the opposite way to its
						// blocked turn. If that cell is open and the current cell was not a step
						// back, the cell becomes a corner waypoint and the turn is taken.
						byte nextDir = (byte) ((dirs[side] + 1 + (side << 1)) % 4);
						stepY = 0;
						stepX = 0;
						if (3 == nextDir)
							stepY++;
						else if (0 == nextDir)
							stepX--;
						else if (1 == nextDir)
							stepY--;
						else {
							stepX++;
						}
						if ((!GameView.isPassable(cellX[side]
								+ stepX << 4, cellY[side]
								+ stepY << 4, false))
								|| (bufferOp(7
										+ side, cellX[side], cellY[side], (short) 0) == 0))
							break;
						// In extend mode, waypoints are pushed at the head with the reversed
						// direction, since that search runs from the waypoint back toward the
						// actor.
						if (extend) {
							if (bufferOp(3
									+ side, cellX[side], cellY[side], (short) ((dirs[side] + 2) % 4)) == 3)
								overflow[side] = true;
						} else if (bufferOp(5
								+ side, cellX[side], cellY[side], (short) nextDir) == 2)
							overflow[side] = true;
						dirs[side] = nextDir;
						break;
					}
				}
			}
		}
		bufferOp(1, (short) 0, (short) 0, (short) 0);
		pathTruncated = false;
		return false;
	}

	private boolean scanLine(int x1, int y1, int x2, int y2, boolean keepMarks, boolean findBlock) {
		int dx = x1 - x2;
		int dy = y1 - y2;
		int dist;
		// Samples the line from (x2, y2) toward (x1, y1) every 3840 units, under one cell, and
		// returns false for points closer than 3840. With findBlock it stops at the first
		// impassable sample and stores the cell of the sample before it in lastClearX, lastClearY.
		// Otherwise it stops at the first passable sample and stores it in openCellX, openCellY;
		// keepMarks suppresses either store. A distance of 10000 gives samples at 0, 3840 and
		// 7680.
		if ((dist = approxDistance(x1, y1, x2, y2)) < 3840) {
			return false;
		}
		int n = 0;
		int stepX = dx * 3840 / dist;
		int stepY = dy * 3840 / dist;
		if (findBlock)
			for (; 3840 * n <= dist; n++) {
				int pointX = x2 + stepX * n;
				int pointY = y2 + stepY * n;
				if (!GameView.isPassable(pointX >> 8, pointY >> 8, false)) {
					if (!keepMarks) {
						lastClearX = (short) (pointX - stepX >> 12);
						lastClearY = (short) (pointY - stepY >> 12);
					}
					return true;
				}
			}
		else
			for (; 3840 * n <= dist; n++) {
				int pointX = x2 + stepX * n;
				int pointY = y2 + stepY * n;
				if (GameView.isPassable(pointX >> 8, pointY >> 8, false)) {
					if (!keepMarks) {
						openCellX = (short) (pointX >> 12);
						openCellY = (short) (pointY >> 12);
					}
					return true;
				}
			}
		return false;
	}

	private static int approxDistance(int x1, int y1, int x2, int y2) {
		// Approximates Euclidean distance as the larger axis plus the smaller squared times 110 /
		// 256 over the larger. For 4096 on both axes this gives 5856 against a true 5793. The
		// square is taken in long so large offsets do not overflow.
		int dx = x1 - x2;
		int dy = y1 - y2;
		if (dx < 0)
			dx = -dx;
		if (dy < 0)
			dy = -dy;
		if (dy >= dx) {
			if (dy != 0)
				return dy + (int) ((long) dx * dx * 110 / dy >> 8);
		} else if (dx != 0)
			return dx + (int) ((long) dy * dy * 110 / dx >> 8);
		return 0;
	}

	/**
	 * Moves the aim 3840 per call on both axes, toward a point 5120 above the target when the player
	 * is not in the tank. Within 3840 on both axes it snaps to the hitbox centre and returns false.
	 */
	private boolean advanceAim() {
		int destX = interactTarget.posX;
		int destY = interactTarget.posY - (playerTank == null ? 5120 : 0);
		int signX = destX > aimX ? 1 : -1;
		int signY = destY > aimY ? 1 : -1;
		if (((destX - aimX) * signX <= 3840) && ((destY - aimY) * signY <= 3840)) {
			aimX = (destX + (interactTarget.hitbox[0] + interactTarget.hitbox[2] << 7));
			aimY = (destY + (interactTarget.hitbox[1] + interactTarget.hitbox[3] << 7));
			return false;
		}
		aimX += 3840 * signX;
		aimY += 3840 * signY;
		return true;
	}

	private int countBlockers(Actor actor) {
		// Samples the line to actor every 1024 units, from the third sample to dist / 1024 - 3, at
		// tile coordinates 16 pixels above the line. A type 6 tile returns 2 at once. A type 4
		// tile within 16384 gives 1 when the target is an attackable type 1 or a type 2 in actions
		// 30 to 34, and otherwise the result is 0. At dist 8192 only samples 3 to 5 are checked.
		int dist = actor.distance(posX, posY);
		int result = 0;
		for (int sample = 3; sample < dist / 1024 - 2; sample++) {
			int tile;
			if ((tile = GameView.getTileType((posX + (int) ((long) (actor.posX - posX) * sample * 1024
					/ dist) >> 8)
					/ 16, ((posY + (int) ((long) (actor.posY - posY) * sample * 1024
					/ dist) >> 8) - 16)
					/ 16)) == 6) {
				return 2;
			}
			if ((tile == 4)
					&& (sample * 1024 <= 16384)
					&& (((actor.type == 1) && (actor.isAttackable())) || ((actor.type == 2)
							&& (actor.action >= 30) && (actor.action <= 34)))) {
				result = 1;
			}
		}
		return result;
	}
}
