/*
 * Animates short-lived effects and projectiles that share the level's actor list with other
 * actors. init sets sizes from a per-kind table, appends the object to level.actors and can
 * advance it at once. After that, tick moves or animates it and runs hit checks, and render draws
 * the current frame and sets the hit boxes used by the next tick's checks. Shots and lightning set
 * mode to 3 when they leave the screen or finish.
 */
package ixnolio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Effect extends PlayerActor {
	public static final byte KIND_CYCLE3 = 40;
	public static final byte KIND_CYCLE8 = 41;
	public static final byte KIND_SHOOT_UP = 42;
	public static final byte KIND_SHOOT_DOWN = 43;
	public static final byte KIND_STILL = 44;
	public static final byte KIND_STRIP = 45;
	public static final byte KIND_LIGHTNING = 46;

	int frame2;
	/**
	 * Rows are indexed by kind minus 40, so KIND_CYCLE3 uses row 0 and KIND_LIGHTNING (46) uses
	 * row 6, giving halfWidth 120 and height 74; a kind outside 40 to 46 overruns the table.
	 */
	int[][] frameTable = { { 198, 50, 0, 0, 0 }, {176 , 47, 0, 0, 0}, {8, 8, 0, 0, 0 }, 
			{8, 8, 0, 0, 0}, {7, 13, 0, 7, 0}, {20, 60, 0 ,20 , 0},{120, 74, 0, 120, 0} };
	/**
	 * Stays -1 unless init receives a shot kind, so loadOffsets may only run for KIND_SHOOT_UP or
	 * KIND_SHOOT_DOWN.
	 */
	int moveIndex = -1 ;
	/**
	 * Maps the which argument (0 to 7) to a starting image frame; for example, which 4 gives frame
	 * 7.
	 */
	int[] indexTable = { 2, 3, 1, 0, 7, 4, 6, 5 };
	/**
	 * Rows are indexed by moveIndex; columns are stepX, stepDepth and stepAltitude for move().
	 */
	int[][] offsetTable = { { 14, 0, 20 }, { 14, -10, -4 }, { -20, 0, 0 }, { 30, 0, 0},
			{-6, 0, 14}, {26, 0,10}, {-6, -10, -4}, {26, -4, -6} };

	/**
	 * The constructor does not add the object to the actor list; every init call appends it to
	 * level.actors.
	 */
	public Effect(MaskCanvas level) {
		this.role = 3;
		this.mode = 3;		
		this.level = level;
	}

	public void init(byte effectType, int posX, int posY, int height,
			char direction, Image img, int mode, int which, boolean animNow) {
		this.kind = effectType;
		this.posX = posX;
		this.depth = posY;
		this.altitude = height;
		this.facing = direction;
		this.spriteImage = img;
		this.mode = mode;
		this.frame2 = 0;
		this.halfWidth = frameTable[effectType - 40][0];
		this.height = frameTable[effectType - 40][1];
		this.leftExtent = frameTable[effectType - 40][2];
		this.rightExtent = frameTable[effectType - 40][3];
		this.pushOffset = frameTable[effectType - 40][4];

		// shot types also store their index to look up movement offsets;
		// start on the matching frame.
		if (effectType == KIND_SHOOT_UP || effectType == KIND_SHOOT_DOWN) {
			moveIndex = which;
			this.imageIndex = indexTable[moveIndex];
		} else
			this.imageIndex = 0;

		level.actors.addElement(this);

		// With animNow, the effect moves or animates one step before it is first drawn.
		if (animNow)
			tick();
	}

	public void loadOffsets() {
		this.stepX = offsetTable[moveIndex][0];
		this.stepDepth = offsetTable[moveIndex][1];
		this.stepAltitude = offsetTable[moveIndex][2];
	}

	public void tick() {
		if (kind == KIND_CYCLE8) {
			// Looping kinds drift with the level scroll so they stay fixed against the scenery.
			posX += level.scrollSpeed;
			// frame2 runs 0 to 7, so the frames shown are 0,0,1,1,2,2,3,3, each of the four
			// lasting two ticks.
			imageIndex = (frame2 / 2) % 4;
			frame2++;
			if (frame2 == 8)
				frame2 = 0;
		} else if (kind == KIND_CYCLE3) {
			posX += level.scrollSpeed;
			// frame2 runs 0 to 2, showing frames 0,1,2 in turn.
			imageIndex = frame2 % 3;
			frame2++;
			if (frame2 == 3)
				frame2 = 0;
		} else if (kind == KIND_SHOOT_UP) {
			// Reloads the step row each tick and passes imageIndex as move's first argument; for
			// which 0 the step is (14, 0, 20).
			loadOffsets();
			move(imageIndex, stepX, stepDepth, stepAltitude, false);

			hitTarget();

			// Screen y is baseY minus depth minus altitude, and the tested span is that y minus
			// height across posX to posX plus halfWidth; once the whole span is off screen, mode
			// becomes 3.
			if (!level.isAreaVisible(posX, posX + halfWidth, level.baseY - depth
					- altitude - height, level.baseY - depth - altitude))
				mode = 3;
		} else if (kind == KIND_SHOOT_DOWN) {
			loadOffsets();
			move(imageIndex, stepX, stepDepth, stepAltitude, false);

			drain();

			if (!level.isAreaVisible(posX, posX + halfWidth, level.baseY - depth
					- altitude - height, level.baseY - depth - altitude))
				mode = 3;
		} else if (kind == KIND_LIGHTNING) {
			// The check runs before frame2 advances, so it uses the attack box set by the previous
			// render.
			checkLightning();
			// render draws frame2 values 1 to 15, and at 16 the bolt ends by setting mode 3.
			frame2++;
			if (frame2 == 16)
				mode = 3;
		}
	}

	public void updateFrame() {
		// Uses script row phaseTimer - scriptStart only while phaseTimer is within scriptStart to
		// scriptEnd, so that range needs one row per value.
		if (level.phaseTimer >= scriptStart && level.phaseTimer <= scriptEnd)
			move(script[level.phaseTimer - scriptStart][0],
					script[level.phaseTimer - scriptStart][1],
					script[level.phaseTimer - scriptStart][2],
					script[level.phaseTimer - scriptStart][3], false);
	}

	public void render(Graphics g) {
		if (kind == KIND_CYCLE3) {
			// Looping kinds stack their frames vertically, so frame i starts at y = i * height.
			drawRegion(g, spriteImage, 0, imageIndex * height, halfWidth, height, 0,
					0, 'A');
		} else if (kind == KIND_CYCLE8) {
			drawRegion(g, spriteImage, 0, imageIndex * height, halfWidth, height, 0,
					0, 'A');
		} else if ((kind == KIND_SHOOT_UP)
				|| (kind == KIND_SHOOT_DOWN)) {
			// Shots lay their frames out horizontally, so frame i starts at x = i * halfWidth.
			drawRegion(g, spriteImage, imageIndex * halfWidth, 0, halfWidth, height,
					0, 0, 'A');
			// The hit boxes are reset on every draw, and tick's hit tests read these values.
			setHitboxes(0, 0,8, 8, 0, 0,0, 0);
		} else if (kind == KIND_STILL) {
			drawRegion(g, spriteImage, 0, 0, halfWidth, height, 0, 0, 'A');
		} else if (kind == KIND_STRIP) {
			drawRegion(g, spriteImage, imageIndex * halfWidth, 0, halfWidth, height,
					0, 0, 'A');
		} else if (kind == KIND_LIGHTNING) {
			// the bolt grows to full width, then shrinks from the left.
			if (frame2 == 1) {
				// Width grows by 20 per frame (20 * frame2) through frame 6. Frames 7 to 11 then
				// start at 20 * (frame2 - 6) with the width reduced to match; frame 9, for
				// example, draws x 60, width 60. Frame 0 draws nothing.
				drawRegion(g, spriteImage, 0, 0, 20, height, 0, 0, 'A');
				setHitboxes(0, 0, 20, height, 0, 0, 0, 0);
			} else if (frame2 == 2) {
				drawRegion(g, spriteImage, 0, 0, 40, height, 0, 0, 'A');
				setHitboxes(0, 0, 40, height, 0, 0, 0, 0);
			} else if (frame2 == 3) {
				drawRegion(g, spriteImage, 0, 0, 60, height, 0, 0, 'A');
				setHitboxes(0, 0, 60, height, 0, 0, 0, 0);
			} else if (frame2 == 4) {
				drawRegion(g, spriteImage, 0, 0, 80, height, 0, 0, 'A');
				setHitboxes(0, 0, 80, height, 0, 0, 0, 0);
			} else if (frame2 == 5) {
				drawRegion(g, spriteImage, 0, 0, 100, height, 0, 0, 'A');
				setHitboxes(0, 0, 100, height, 0, 0, 0, 0);
			} else if (frame2 == 6) {
				drawRegion(g, spriteImage, 0, 0, 120, height, 0, 0, 'A');
				setHitboxes(0, 0, 120, height, 0, 0, 0, 0);
			} else if (frame2 == 7) {
				drawRegion(g, spriteImage, 20, 0, 100, height, 20, 0, 'A');
				setHitboxes(20, 0, 100, height, 0, 0, 0, 0);
			} else if (frame2 == 8) {
				drawRegion(g, spriteImage, 40, 0, 80, height, 40, 0, 'A');
				setHitboxes(40, 0, 80, height, 0, 0, 0, 0);
			} else if (frame2 == 9) {
				drawRegion(g, spriteImage, 60, 0, 60, height, 60, 0, 'A');
				setHitboxes(60, 0, 60, height, 0, 0, 0, 0);
			} else if (frame2 == 10) {
				drawRegion(g, spriteImage, 80, 0, 40, height, 80, 0, 'A');
				setHitboxes(80, 0, 40, height, 0, 0, 0, 0);
			} else if (frame2 == 11) {
				drawRegion(g, spriteImage, 100, 0, 20, height, 100, 0, 'A');
				setHitboxes(100, 0, 20, height, 0, 0, 0, 0);
			} else if (frame2 == 12) {
				// impact frames come from a separate image.
				drawRegion(g, level.impactImage, 60, 18, 11, 12, 112,
						66, 'A');
				setHitboxes(110, 60, 20, 14, 0, 0, 0, 0);
			} else if (frame2 == 13) {
				drawRegion(g, level.impactImage, 60, 0, 15, 18, 106,
						64, 'A');
				setHitboxes(110, 60, 20, 14, 0, 0, 0, 0);
			} else if (frame2 == 14) {
				drawRegion(g, level.impactImage, 33, 0, 27, 27, 103,
						60, 'A');
				setHitboxes(110, 60, 20, 14, 0, 0, 0, 0);
			} else if (frame2 == 15) {
				drawRegion(g, level.impactImage, 0, 0, 30, 30, 101,
						58, 'A');
				setHitboxes(110, 60, 20, 14, 0, 0, 0, 0);
			}

		}
	}

	public void checkLightning() {
		// only the player is checked for damage.
		BattleActor p = level.player;
		// Damage needs the player at exactly the same depth and a non-empty attack box.
		if ((depth == p.depth) && !level.isEmptySize(attackBox[2], attackBox[3]))
			if (level.intersects(attackBox[0], attackBox[1], attackBox[2], attackBox[3], p.hurtBox[0], p.hurtBox[1], p.hurtBox[2], p.hurtBox[3])) 
				 p.onHit("lightning");
	}

	public void hitTarget() {
		int numActors = level.actors.size();
		for (int i = 0; i < numActors; i++) {
			// test each actor for a hit.
			PlayerActor other = (PlayerActor) level.actors.elementAt(i);
			// Kind 15, kinds 16 and 17, and kind 19 each get a different reaction, and other kinds
			// are ignored.
			if (other.kind == 15) {
				if ( !level.isEmptySize(other.hurtBox[2],other.hurtBox[3]) )
					if (level.intersects(attackBox[0], attackBox[1], attackBox[2], attackBox[3], 
							other.hurtBox[0], other.hurtBox[1], other.hurtBox[2], other.hurtBox[3])) {
						((BattleActor) other).advanceLanding();
						// Returning after the first hit means a shot affects at most one actor per
						// tick; the shot itself keeps flying.
						return;
					}
			} else if (other.kind == 17
					|| other.kind == 16) {
				if ( !level.isEmptySize(other.hurtBox[2],other.hurtBox[3]) )
					if (level.intersects(attackBox[0], attackBox[1], attackBox[2],attackBox[3], 
							other.hurtBox[0], other.hurtBox[1], other.hurtBox[2], other.hurtBox[3])) {
						((BattleActor) other).advanceFinishTick();
						return;
					}
			} else if (other.kind == 19) {
				if ( !level.isEmptySize(other.hurtBox[2],other.hurtBox[3]) )
					if (level.intersects(attackBox[0], attackBox[1], attackBox[2], 
							attackBox[3], other.hurtBox[0], other.hurtBox[1], other.hurtBox[2], other.hurtBox[3])) {
						((BattleActor) other).advanceAfterHit();
						return;
					}
			}
		}
	}

	public void drain() {
		BattleActor p = level.player;

		if (p.state == 24
				|| p.state == 52
				|| p.state == 60)
			return; // the player can't be damaged in these states.

		// An empty attack box, such as before the first render sets it, deals no damage.
		if (level.isEmptySize(attackBox[2],attackBox[3]))
			return;

		if (level.intersects(attackBox[0], attackBox[1], attackBox[2], attackBox[3], p.hurtBox[0], p.hurtBox[1], p.hurtBox[2], p.hurtBox[3])) {
			// 3 per tick of overlap: health 7 becomes 4, then 1, then -2, and advanceAfterHit runs on
			// the third tick.
			p.health -= 3;
			if (p.health <= 0) {
				p.advanceAfterHit();
			}
		}
	}
}
