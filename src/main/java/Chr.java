/*
 * Runs and draws the stage's non-player objects: items, eggs, companions, enemies, moving
 * platforms, the boss and its fireballs. It also provides the terrain height lookup, camera
 * scrolling and tile-map drawing those objects depend on. Objects sit in fixed Chr arrays whose
 * slots are reused: type 125 marks a free slot, init(type, ...) loads eight bytes of per-type data
 * from chrData, and die() frees the slot. The static init(stage) must run once the static map
 * tables are filled; it builds cumulative ground and camera offsets and places each stage object
 * into WonderBoy.chrAll. Each frame, act() advances an object's per-type state machine and draw()
 * renders it relative to the shared camera, with positions in 1/256-pixel units.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Chr
{
public	static	final	int	MAP_EGG_BEGIN_AXE	= 0;

	/**
	 * Selects the behaviour branch in act() and draw(); 125 marks an unused slot that the create
	 * methods may claim.
	 */
	int type;
	int	point;
	int x;
	int	y;
	int	x1;			// 接触判定矩形
	int	x2;
	int	y1;
	int	y2;

	int anime;
	int vx;
	int vy;
	/**
	 * Per-type phase; for enemies, 1 means the dying fall handled by actEnemyDying.
	 */
	int state;
	/**
	 * Frames spent in the current phase; act() stores count + 1 (or an override) back into it at
	 * the end of each frame.
	 */
	int count;
	/**
	 * Category byte from chrData; checkWeaponIsHit reacts only to 4, 5 and 7, and act() skips the
	 * final move for 5.
	 */
	int attr;
	int width, height;
	boolean hasCollision;
	boolean isOnGround;
	boolean isVisible;
	boolean isRight;
	boolean isActive;
	boolean isDead;
	/**
	 * Signed chrData byte times 7 rows of 256 units; a zero byte becomes Integer.MIN_VALUE.
	 */
	int activateLange;
	int life;
	boolean isDoll;
	/**
	 * Per-type scratch value, loaded signed from chrData byte 7, reused as a delay, direction,
	 * speed, period or boss hit-flash timer depending on type.
	 */
	int general;

	/**
	 * Refreshed at the start of every act() from calcVisible; draw() returns early when false.
	 */
	boolean isFieldOfView;
	/**
	 * Shared player object that many types read for position, items and state.
	 */
	static ChrBoy chrBoy;

	/**
	 * Runs die() so a new object starts as a free slot.
	 */
	Chr()
	{
		die();
	}

	void die()
	{
		type = 125;
		isVisible = false;
		isActive = false;
		isDead = true;
		hasCollision = false;
	}

	void initCompany(Chr chr, boolean isAngel) {
		init(isAngel ? 60 : 61, chr.x, chr.y, false);
		isVisible = true;
		isActive = true;
		state = 1;
	}

	/**
	 * Camera top-left in 1/256-pixel units; the Prev pair holds last frame's values so drawMap can
	 * redraw only newly exposed tiles.
	 */
	static int cameraX;
	static int cameraY;
	static int	cameraPrevX;
	static int	cameraPrevY;

	static int stage;

	/**
	 * Only its low two bits are read here, to choose which of types 52 to 55 a struck or dropped
	 * block becomes.
	 */
	static int panel;

	/**
	 * One layout per map type, three bytes per block for 64 blocks: block kind, ground offset
	 * delta and camera offset delta.
	 */
	static byte[][] mapDataArray = new byte[11][];
	static byte[] mapData;
	/**
	 * Four bytes per block kind: back tile set, front tile set, land form and attribute.
	 */
	static byte[] blockData; // 地面タイプ配列の格納
	/**
	 * Eight bytes per object type: half width, half height, flag bits, attr, activation range,
	 * point, life and general.
	 */
	static byte[] chrData;
	/**
	 * Placement records of five bytes per map type: type, x high, x low, signed y and a
	 * stage-group mask.
	 */
	static byte[][] placement = new byte[11][];
	static byte[] mapTypeArray;
	static byte[] backImage;
	/**
	 * Four entries per stage, each covering 16 blocks of the map, read by calcEggItem.
	 */
	static byte[] egg;
	/**
	 * Camera position in whole pixels, subtracted from object positions when drawing.
	 */
	static int cameraXByPixel;
	static int cameraYByPixel;

	// 地面の Y座標
	static int[] mapOffsetY = new int[64];

	// カメラの Y オフセット
	static int cameraOffsetY[] = new int[64];
	/**
	 * The first 32 entries are read as an unsigned half-wave; act() mirrors and negates them for
	 * the second half of a 64-step cycle.
	 */
	static	byte[]		tSinCos;

	static final int[] bossLife	= {   8,  10,  14,  17, 20,  23,  26,  30	};
	static final int[] bossSpeed	= {   2,   2,   4,   2,  4,   2,   4,   4	};
	/**
	 * Indexed by point; entry 4 is the per-hit score for the boss and entry 2 for other enemies.
	 */
	static final int   []scoreChrTable  = {	0,   10,   20,   50,  100,  200,  500, 1000,
											  2000, 3000, 5000,10000,   0};

	static byte[] scoreAngelTable;

	/**
	 * Scans from the last slot downward and turns the first free slot into an angel (60) or reaper
	 * (61) at chr's position; returns false when the array is full.
	 */
	static boolean createCompany(Chr[] chrAll, Chr chr, boolean isAngel) {
		int i;
		for (i = chrAll.length - 1; i >= 0; i--) {
			if (chrAll[i].type == 125) {
				chrAll[i].initCompany(chr, isAngel);
				return true;
			}
		}
		return false;
	}

	/**
	 * Same downward free-slot search as createCompany, creating a type 103 fireball with the given
	 * velocity.
	 */
	static boolean createFireball(Chr[] chrAll, int x, int y, int vx, int vy) {
		int i;
		boolean isCreated = false;
		for (i = chrAll.length - 1; i >= 0; i--) {
			if (chrAll[i].type == 125) {
				chrAll[i].init(103, x, y, false);
				chrAll[i].vx = vx;
				chrAll[i].vy = vy;
				isCreated = true;
				break;
			}
		}
		return isCreated;
	}

 	/**
 	 * Loads per-type data, then positions the object; isHeightDependsOnGround treats y as an
 	 * offset from the ground. Flags are left inactive, so callers that need the object running set
 	 * isActive afterwards.
 	 */
 	void init(int type, int x, int y, boolean isHeightDependsOnGround)
	{
		this.type = type;
		attr      = 0xff & chrData[type * 8 + 3];
		state	  = 0;
		count	  = 0;
		// Byte scaled by 6/8 of 256; a byte of 8 gives 2048 / 8 * 6 = 1536, a half-extent of 6
		// pixels that setPosition applies on both sides.
		width	  = (0xff & chrData[type * 8 + 0]) << 8;
		width    /= 8;
		width	 *= 6;
		height    = (0xff & chrData[type * 8 + 1]) << 8;
		height   /= 8;
		height	 *= 6;
		// Flag byte: bit 0 collision, bit 1 grounded, bit 2 set hides the object, bit 3 set faces
		// left.
		hasCollision = (0xff & chrData[type * 8 + 2] & (1 << 0)) != 0;
		isOnGround	  = (0xff & chrData[type * 8 + 2] & (1 << 1)) != 0;
		isVisible = (0xff & chrData[type * 8 + 2] & (1 << 2)) == 0;
		isRight	  = (0xff & chrData[type * 8 + 2] & (1 << 3)) == 0;
		// Signed byte, so a negative range survives the multiply; zero is replaced so it can't be
		// mistaken for a real range.
		activateLange    = chrData[type * 8 + 4] * 7 << 8;
		if (activateLange == 0) {
			activateLange = Integer.MIN_VALUE;
		}
		point	  	  = 0xff & chrData[type * 8 + 5];
		life		  = 0xff & chrData[type * 8 + 6];
		if (isHeightDependsOnGround) {
			setPositionFromGround(x, y);
		} else {
			setPosition(x, y);
		}
		vx = 0;
		vy = 0;
		isActive = false;
		isDead = false;
		isDoll = false;
		// Read without masking, so general stays signed in the range -128..127.
		general   = chrData[type * 8 + 7];
	}

	/**
	 * Claims the highest free slot for the thrown weapon; returns false if none is free.
	 */
	static boolean createWeapon(Chr[] chrAll)
	{
		int i;
		boolean isCreated = false;
		for (i = chrAll.length - 1; i >= 0; i--) {
			if (chrAll[i].type == 125) {
				chrAll[i].initWeapon();
				isCreated = true;
				break;
			}
		}
		return isCreated;
	}

	/**
	 * Starts at the player, facing the same way, with collision forced on regardless of the type's
	 * flag.
	 */
	void initWeapon() {
		init(1, chrBoy.x, chrBoy.y, false);
		isVisible = true;
		isActive = true;
		isRight = chrBoy.isRight;
		hasCollision = true;
	}

	// 投げた武器と他キャラの当たり判定
	void checkWeaponIsHit(Chr[] chrAll) {
		if (!hasCollision) {
			return;
		}
		// Scans slots 191 down to 0, so chrAll needs at least 192 entries; the first matching hit
		// ends the scan.
		for (int i = 191; i >= 0; i--) {
			Chr target = chrAll[i];
			// Every branch that reaches the end of the switch falls through to die() below, so one
			// throw resolves at most one hit.
			if ((target.attr == 4 || target.attr == 5 || target.attr == 7) && calcHit(target)) {
				switch (target.attr) {
				case 4:
					// Blocks are ignored during the first two frames of the throw, while the
					// weapon still overlaps the player.
					if (count < 2) {
						continue;
					}
					// The struck block turns into one of types 52..55, chosen by the low bits of
					// panel.
					target.init(52 + (panel & 3), target.x, target.y, false);
					weaponBroken();
					break;

				case 5:
					// Type-5 targets count hits down and become active when life reaches zero; an
					// already active one lets the weapon pass.
					if (target.isActive) {
						continue;
					}
					target.life--;
					target.isActive = target.life == 0;
					break;

				case 7:
					// Hidden targets, type 63 and boss fireballs let the weapon pass.
					if (!target.isVisible || target.type == 63 || target.type == 103) {
						continue;
					}
					// Types 62 and 64..69 deflect the weapon instead of taking damage.
					if (target.type == 62 || (64 <= target.type && target.type <= 69)) {
						weaponBroken();
						return;
					}
					// The boss only deflects when the weapon is no more than 2048 units above its
					// centre.
					if (target.type == 102 && target.y - y <= 2048) {
						weaponBroken();
						return;
					}
					// Lethal hit: awards the target's table score and puts it into state 1 with
					// collision off. The boss enters its defeat state 10; others are knocked away
					// at ±960 horizontally and -3584 vertically.
					if (--target.life <= 0) {
						chrBoy.addScore(scoreChrTable[target.point]);
						target.state = 1;
						target.isActive = true;
						target.hasCollision = false;
						if (target.type == 102) {
							target.setState(10);
						} else {
							target.vx = isRight ? 960 : -960;
							target.vy = -3584;
						}
						if (target.type == 100 || target.type == 101) {
							// Records which side the player was on; the dying branch in act() uses
							// 0 to respawn as type 42.
							target.general = chrBoy.x < target.x ? 0 : 1;
						}
						break;
					}
					if (target.type == 71 && target.isOnGround && chrBoy.x <= x) {
						target.jumpFrogGreen();
					}
					if (target.type == 100 || target.type == 101 || target.type == 102) {
						// Non-lethal hit on these types sets a three-frame timer: a pause for
						// 100/101, or the alternate head sprite while general stays above zero for
						// the boss.
						target.general = 3;
					}
					chrBoy.addScore(scoreChrTable[target.type == 102 ? 4 : 2]);
					break;

				default:
					break;
				}
				die();
				return;
			}
		}
	}

	/**
	 * Bounces the weapon back the other way with state 1, which act() removes three frames later.
	 */
	void weaponBroken() {
		state = 1;
		count = 0;
		hasCollision = false;
		isRight = !isRight;
		vx = isRight ? 768 : -768;
		vy = 576;
	}

	/**
	 * Per-frame update; the type switch mutates velocity, state and nextCount, then a shared move
	 * applies velocity, and count = nextCount runs last.
	 */
	void act() {
		isFieldOfView = calcVisible(this);
		if (!isActive) return;
		if (!isFieldOfView) {
			// Off-screen objects are removed only once they are more than 82944 units horizontally
			// or 86528 vertically past the camera's top-left corner and not moving back toward it.
			if (
				(x	<  (cameraX - 82944) && vx <= 0)
			 ||	(x	>  (cameraX + 82944) && vx >= 0)
			 || (y   <  (cameraY - 86528) && vy <= 0)
			 ||	(y   >  (cameraY + 86528) && vy >= 0))
			{
				die();
				return;
			}
		}

		// Branches that call init or setState also assign nextCount when they need the counter
		// reset, because this value overwrites count at the end.
		int	nextCount	= count + 1;
		boolean	isActed		= true;

		switch (type) {
		case 1: // 自機の投げるやつ
			// Frame 0 parks the weapon behind the player (closer with the board), frame 1 launches
			// it at ±2880, and later frames apply gravity of 192.
			if (state == 0) {
				switch (count) {
				case 0:
					if (chrBoy.hasBoard) {
						setPosition(chrBoy.x + (isRight ? -1536 : 1536), chrBoy.y - 1152);
					} else {
						setPosition(chrBoy.x + (isRight ? -1920 : 1920), chrBoy.y - 2304);
					}
					break;
				case 1:
					x = chrBoy.x;
					vx = isRight ? 2880 : -2880;
					vy = -96;
					break;
				default:
					// Lifting the box bottom by one unit means ground lying exactly at y2 is not
					// counted as a landing; only ground above the original bottom ends the flight.
					y2 -= 1; // 地面チェック用
					// && binds tighter than ||, so during the first three frames the weapon keeps
					// flying even if grounded or off screen.
					if (calcGround() == 0 && calcVisible(this) || count <= 2) {
						vy += 192;
					} else {
						die();
					}
					y2 += 1;
					break;
				}
			} else {
				if (count == 3) {
					die();
				}
			}
			break;

		case 2:
			// 0x0fffffff covers 28 doll bits; at stage 27 the object shows only until all are
			// collected from either the player's or the global set, and at stage 31 it always
			// shows.
			isVisible = stage == 27 && ((chrBoy.doll | WonderBoy.dolls) & 0x0fffffff) != 0x0fffffff
					|| stage == 31;
			state = (chrBoy.state == 8 ? 1 : 0);
			// Mirrors the player's counter instead of counting on its own.
			nextCount = chrBoy.count;
			break;

		case 8:
		case 9:
			// y2 is passed as the new centre, so the replacement sits with its centre on the old
			// bottom edge.
			init(type == 8 ? 100 : 101, x, y2, false);
			break;

		case 10:
			if (count == 1) die();
			break;

		case 11:
			if (count == 2) die();
			break;

		case 12:
			// After two frames becomes type 51 if this stage's doll bit is already set, otherwise
			// 50, placed 14336 units above the ground.
			if (count == 2) init((((chrBoy.doll & (1 << WonderBoy.stage)) != 0)) ? 51 : 50, x, -14336, true);
			break;

		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
			// Score popups last 15 frames (counts 0..14).
			if (count > 14) die();
			break;

		case 32:
		case 34:
		case 36:
		case 38:
		case 40:
			// With the mushroom, each even type turns into the next odd type, keeping its bottom
			// on the ground. It then falls through to the shared timer in the cases below.
			if (chrBoy.hasMushroom) {
				init(type + 1, x, y2 - calcEarthY(x, false), true);
			}
		case 31:
		case 33:
		case 35:
		case 37:
		case 39:
		case 41:
		case 42:
			// Expires after 20000 / 70 = 285 frames; the reset avoids the next type inheriting the
			// old count.
			if (actFoodTarget(20000)) {
				nextCount = 0;
			}
			break;

		case 43:
			// Turns into 44 with the mushroom and falls through; this pair expires after 2200 / 70
			// = 31 frames.
			if (chrBoy.hasMushroom) {
				init(44, x, y, false);
			}
		case 44:
			if (actFoodTarget(2200)) {
				nextCount = 0;
			}
			break;

		case 48:
			if (count == 0) {
				// Decided once on the first frame: vanishes if the player already has the axe,
				// otherwise appears.
				if (chrBoy.hasAxe) {
					die();
				} else {
					isVisible = true;
				}
			}
			break;

		case 50:
			if (count == 0) if ((chrBoy.doll & 1 << WonderBoy.stage) != 0) init(51, x, y, false);
			break;

		case 57:
			// A nonzero state is set outside act(); it's consumed once here, dropping a block
			// 0x2000 to the right only if the player is airborne.
			if (state != 0) {
				state = 0;
				if (!chrBoy.isOnGround) {
					init(52 + (panel & 3), x + 0x2000, y, false);
				}
			}
			break;

		case 58	: // 卵
		case 59	: // 卵
			move();
			vy += 672;
			// general keeps the ground bits: 1 left foot, 2 right foot, 3 both.
			general = calcGround();
			// Hatches on landing after the first frame, or when life has been knocked to zero.
			if ((general != 0 && count != 0) || life == 0) { // 地面に着くか壊された
				if (type == 58) {
					if (calcEggItem(x) == 60) {
						createCompany(WonderBoy.chrCompany, this, true);
						die();
					} else {
						int	backX = x;
						// The hatched item rests at the grounded foot's x, 1792 above the ground
						// there; the next line restores the egg's own x while keeping the new
						// height.
						init(calcEggItem(x), general == 3 ? x : (general == 1 ? x1 : x2), -1792, true);
						setPosition(backX, y);
					}
				} else {
					createCompany(WonderBoy.chrCompany, this, false);
					die();
				}
				nextCount = 0;
			} else {
				if (! calcVisible(this)) {
					die();
				}
			}
			break;

		case 60: // 天使
		case 61: // 死神
			switch (state) {
			// Appearing: after three frames heads toward a point 4096 left of and 6144 above the
			// player, vanishing if already off screen.
			case 1:
				if (count >= 3) {
					state		= 2;
					vx			= (x  < (chrBoy.x  - 4096)) ?  1536 : -1536;
					vy			= (y  < (chrBoy.y  - 6144)) ?  2048 : -2048;
					if (!calcVisible(this)) {
						die();
					}
					count = 0;
				}
				break;

			case 2:
				// Homing: accelerates 512 per frame horizontally (capped at ±2560) and 768
				// vertically (capped at ±3072) toward that same point.
				if (x  < (chrBoy.x  - 4096)) {
					vx += 512;  if (vx > 2560) {
						vx = 2560;
					}
				} else {
					vx -= 512;  if (vx < (-2560)) {
						vx = (-2560);
					}
				}
				if (y  < (chrBoy.y  - 6144)) {
					vy += 768;  if (vy > 3072) {
						vy = 3072;
					}
				} else {
					vy -= 768;  if (vy < (-3072)) {
						vy = (-3072);
					}
				}
				// After 20 homing frames it attaches and sets the player's angel or reaper flag.
				if (count >= 20) {
					state		= 3;
					if (type == 60) {
						chrBoy.hasAngel = true;
					} else {
						chrBoy.hasDeath = true;
					}
					count = 0;
				}
				break;

			case 3:
				// Rides at the fixed offset from the player.
				setPosition(chrBoy.x  - 4096, chrBoy.y  - 6144);
				vx			= 0;
				vy			= 0;
				if (type == 60) {
					if (chrBoy.isDead
					||	count >= 160)
					{
						state     = 4;
					}
				} else {
					// A reaper meeting an angel is converted into a score popup: point 3 maps to
					// type 13, and each higher point to the next type.
					if (chrBoy.hasAngel) {
						chrBoy.hasDeath = false;
						chrBoy.addScore(scoreChrTable[point]);
						init(13 + (point - 3), x, y, false);
						isActive = true;
					} else if (chrBoy.isDead
					||	(chrBoy.life >> 8) <= 2)
					{
						state	  = 4;
						chrBoy.hasDeath = false;
					}
				}
				break;

			case 4:
				// Leaving: drifts right relative to the player and rises until its bottom passes
				// above the camera top, then frees its slot.
				vx			= 768 + chrBoy.vx;
				vy			= -768;
				if (cameraY > y2)
				{
					if (type == 60)
					{
						chrBoy.hasAngel = false;
						chrBoy.change = true;
					}
					die();
				}
				break;
			}
			break;

		case 64	:
		case 65	:
		case 66	:
		case 67	:
		case 68	:
		case 69	:
			if (count == 0) {
				// First frame takes horizontal speed from general, in whole-pixel steps of 256.
				vx  = general << 8;
				vy  = 0;
				isVisible = true;
			}
			vy += 896;
			// Hitting a wall reverses vx and kicks upward by 1792.
			if (calcWall() != 0) {
				vx  = -vx;
				vy  = -1792;
			} else if (calcGround() != 0 && vy > 0) {
				// A fast landing (vy ≥ 2688) snaps to the ground and stops; a slower one bounces
				// at one eighth speed, for example 2000 becomes -250.
				if (vy >= 2688) {
					y = calcEarthY(x) - height;
					vy  = 0;
				} else {
					vy = -(vy >> 3);
				}
			}
			break;

		case 70:
			actEnemyDying(false);
			break;

		case 71:
			if (!actEnemyDying(false)) {
				move();
				vy += 1792;
				if (calcGround() != 0) {
					// Frogs move themselves above and are skipped by the shared move at the end.
					// On landing this one jumps if the player is up to 17920 units to its left,
					// otherwise it rests.
					setPosition(x, calcEarthY(x) - height);
					if ((x - 17920) <= chrBoy.x
					&&	chrBoy.x <= x)
					{
						jumpFrogGreen ();
					} else {
						isOnGround	  = true;
						vx 		  = 0;
						vy 		  = 0;
					}
				}
			} else {
				move();
			}
			break;

		case 72 :
			if (!actEnemyDying(false)) {
				move();
				vy += 1792;
				if (calcGround() != 0) {
					setPosition(x, calcEarthY(x) - height);
					// This frog jumps whenever the player is more than 10240 units to its right.
					if (x + 10240 < chrBoy.x) {
						jumpFrogGreen();
					} else {
						isOnGround	  = true;
						vx 		  = 0;
						vy 		  = 0;
					}
				}
				// The isDoll object (slot 0 after stage init) turns into type 12 past x 1085440;
				// the early return also skips the count update.
				if (isDoll && x > 1085440) {
					init(12, x, y2, false);
					chrBoy.setStumble(false);
					return;
				}
			} else {
				move();
			}
			break;

		case 73:
			if (!actEnemyDying(true)) {
				// Phase 0..255 bobs with an 8-frame cycle of ±512 until the player is closer than
				// 28672 units, then jumps to phase 256.
				if (count < 256) {
					vy += (2 <= count && count <= 5) ? 512 : -512;
					if (x - chrBoy.x < 28672) {
						nextCount = 256;
					} else {
						nextCount %= 8;
					}
				} else if (count < 512) {
					// Phase 256..511 dives down-left until the ground is within 4864 units below
					// its bottom, then holds in phase 512 and bobs with count & 7.
					if (calcEarthY(x, false) <= (y2 + 4864)) {
						nextCount = 512;
						vy = 0;
					} else {
						vx = -512;
						vy =  3072;
					}
				} else {
					vy += (2 <= (count & 7) && (count & 7) <= 5) ? 512 : -512;
				}
			}
			break;

		case 74:
		case 75:
			if (!actEnemyDying(true)) {
				vx = -512;
				// Wave flight: 74 uses a 15-frame period at amplitude 8, 75 a 20-frame period at
				// 11. For example, count 8 on type 74 gives index 8 * 64 / 15 = 34; since that is
				// ≥ 32 it reads -tSinCos[29].
				vy = type == 74
						? -8 * ((count * 64 / 15 % 64) < 32
									  ?	 (tSinCos[count * 64 / 15 % 64] & 0xff)
									  : -(tSinCos[64 - count * 64 / 15 % 64 - 1] & 0xff))
						: -11 * ((count * 64 / 20 % 64) < 32
									  ?	 (tSinCos[count * 64 / 20 % 64] & 0xff)
									  : -(tSinCos[64 - count * 64 / 20 % 64 - 1] & 0xff));
			}
			break;

		case 76:
			// Creeps left 256 units once every 10 frames, on counts ending in 9.
			if (!actEnemyDying(true) && count % 10 == 9) x -= 256;
			break;

		case 77:
			actEnemyDying(true);
			break;

		case 78 :
			isVisible = true;
			if (!actEnemyDying(false)) {
				vy = count < 2 ? -3072 : 0;
			}
			break;

		case 79:
			if (!actEnemyDying(true)) {
				// Hops: launches at -5632 and falls back with gravity of 512, repeating every 23
				// frames.
				if (count == 0) {
					vy = -5632;
				} else {
					vy += 512;
				}
				nextCount %= 23;
			}
			break;

		case 80:
			if (!actEnemyDying(true)) {
				if (count == 0) {
					vy = -7168;
				} else {
					vy += 512;
				}
				nextCount %= 29;
			}
			break;

		case 81:
			// Hops left at -819 per frame with an initial -6144 rise, on a 25-frame cycle.
			if (!actEnemyDying(false)) {
				if (count == 0) {
					vx  = -819;
					vy  = -8 *   768;
				} else {
					vy  +=  512;
				}
				nextCount %= 25;
			}
			break;

		case 82:
		case 83:
		case 84:
			if (!actEnemyDying(false)) {
				// Walks at general * 256 per frame, keeping its bottom on the ground each frame.
				vx = general << 8;
				y = calcEarthY(x) - height;
			}
			break;

		case 85:
			if (state == 0) { // 落下
				if (count != 0) {
					vy += 512;
				}
				// Falls until the next step would pass the ground, then sinks halfway into it and
				// disappears two frames later.
				if (calcEarthY(x) < (y2 + vy)) {
					setState(1);
					nextCount  = 0;
					setPosition(x, calcEarthY(x) - height / 2);
					vx  = 0;
					vy  = 0;
				}
			} else {
				vx  = 0;
				vy  = 0;
				if (count >= 2) {
					die();
				}
			}
			break;

		case 86:
		case 87:
		case 88:
		case 89:
		case 90:
		case 91:
		case 92:
		case 93:
		case 94:
		case 95:
		case 96:
		case 97:
		case 98:
			if (!actEnemyDying(true)) {
				// On the first frame general becomes a cycle length: general * 1792 / 768 + 4. For
				// general 3 that is 11, giving 7 frames down at 768 (3 rows), 4 still, 7 up and 4
				// still, over 22 frames. A negative general starts half a cycle in, at the upward
				// leg.
				if (count == 0) {
					if (general < 0) {
						general = -general;
						nextCount = (((general * 7) << 8) / 768) + 4;
					}
					general = (((general * 7) << 8) / 768) + 4;
				} else {
					// Wraps count directly, while nextCount was already taken from the unwrapped
					// value.
					count %= general * 2;
					if (0 <= count && count <= (general - 4) - 1) {
						vy = 768;
					} else if (general <= count && count <= ((general << 1) - 4) - 1) {
						vy = -768;
					} else {
						vy = 0;
					}
				}
			}
			break;

		case 99:
			if (!actEnemyDying(true)) {
				switch (state) {
				case 4:
					if (calcEarthY(x) - y2 <= 2048) {
						state = 5;
						vy		   = 0;
					} else {
						vy	   = 3 * 256;
					}
					break;

				case 0 : // sleep
					// Sleeps until the player is within 14336 units to its left, then drops at 768
					// per frame and stops 2048 above the ground.
					if (x - chrBoy.x <= 7 * 256 * 8) {
						state = 4;
					}
					break;
				}
			}
			break;

		case 100:
		case 101:
			// Dying runners dash right; once off screen, general 0 respawns as type 42 near the
			// camera's right side, otherwise the slot is freed.
			if (actEnemyDying(true)) {
				vx  = 2150;
				if (! isFieldOfView) {
					if (general == 0) {
						init(42, cameraX + 26880, -5376, true);
						nextCount = 0;
					} else {
						die();
					}
				}
				break;
			}
			switch (state) {
			case 0:
				// A positive general freezes the runner for that many frames and holds its count.
				if (general > 0) {
					general--;
					vx  = 0;
					vy  = 0;
					nextCount = count;
					break;
				}
				vx = 2150;
				vy += 32 * 7;
				// Type 101 jumps (state 2) on the first frame of a player attack.
				if (type == 101 && chrBoy.isAttacking
						&& chrBoy.countAttack == 0) {
					vy = -320 * 7;
					state = 2;
				}
				break;

			case 2: // 上昇
				vx = 2150;
				vy += 32 * 7;
				break;
			}

			// While the player is dead, a runner that isn't rising switches to state 3 and stops
			// moving.
			if (chrBoy.isDead && state != 2) {
				state = chrBoy.isDead ? 3 : 0;
			} else {
				move();
				// Lands only when the ground lies within its box, then gets a small downward push
				// of 448.
				if (calcEarthY(x) < y2 && calcEarthY(x) >= y1) {
					setPosition(x, calcEarthY(x) - height);
					vy = 64 * 7;
					state = chrBoy.isDead ? 3 : 0;
				}
			}
			// Movement for this type is already done above, so the shared move is skipped.
			isActed = false;
			break;

		case 102: // Boss
			// Counts down the hit-flash timer that checkWeaponIsHit sets to 3; draw() picks the
			// head sprite by whether it is still above zero.
			general--;
			switch (state) {
			case 0:
				// bossLife and bossSpeed have 8 entries, one per group of four stages (stages
				// 0..31).
				life = bossLife[stage / 4];
				setState(6);
				nextCount = 0;
				break;

			case 6:
				// Walks left at the stage group's speed, turning right within 18432 of the
				// camera's left edge, and pauses after 20 frames.
				vx = -(bossSpeed[stage / 4] << 8);
				if (x - cameraX <= 18432) {
					state = 8;
					vx = -vx;
				}
				if (count > 20) {
					setState(7);
					nextCount = 0;
				}
				break;

			case 7:
			case 9:
				vx = 0;
				// Later stages shorten the pause by advancing the counter by 1 + stage / 10. One
				// fireball is thrown on the last frame before the pause ends: stage 25 steps 0, 3,
				// … 18, 21 and fires at 18.
				nextCount += stage / 10;
				if (count > 20) {
					setState(state < 9 ? 6 : 8);
					nextCount = 0;
				} else if (nextCount > 20) {
					createFireball(WonderBoy.chrAll, x + 4096, y - 4096, -2560, -1792);
				}
				break;

			case 8:
				vx = bossSpeed[stage / 4] << 8;
				// Turns back left near the camera's right edge (within 8192 of cameraX + 41472) or
				// at x 2055680.
				if (cameraX + 41472 - x <= 8192
						|| x >= 2055680) {
					state = 6;
					vx = -vx;
				}
				if (count > 20) {
					setState(9);
					nextCount = 0;
				}
				break;

			case 10:
				vx = 0;
				hasCollision = false;
				if (count >= 4) {
					// Defeat: after four frames, the stages that show type 2 switch to state 12
					// and set the player's flag; elsewhere the boss flies off in state 11. Slot 2
					// is reused as the type 56 drop either way.
					if (stage == 27
							&& ((chrBoy.doll | WonderBoy.dolls) & 0x0fffffff) != 0x0fffffff
							|| stage == 31) {
						setState(12);
						chrBoy.hasTinasItem = true;
					} else {
						setState(11);
					}
					WonderBoy.chrAll[2].init(56, x, y + 2048, false);
					nextCount = 0;
				}
				break;

			case 11:
				vx = 1024;
				vy = -4096;
				break;

			case 12:
				if (count >= 2) {
					die();
				}
				break;
			}
			break;

		case 103: // BOSS's FireBall
			// Gravity of 341; on reaching the ground it snaps to the surface and rebounds at 80%,
			// for example vy 1000 becomes -800.
			vy += 341;
			if (y2 > calcEarthY(x)) {
				vy = -vy * 8 / 10;
				setPosition(x, calcEarthY(x) - height);
			}
			if (!isFieldOfView) {
				die();
			}
			break;

		case 107:
		case 108:
			// 38-frame cycle: frames 0..3 and 34..37 add -256 and frames 15..22 add 256, so vy
			// returns to its start value after each cycle.
			if (count > 3 && count < 34) {
				if (15 <= count && count <= 22) {
					vy += 256;
				}
			} else {
				vy -= 256;
			}
			nextCount %= 38;
			break;

		case 109:
		case 110:
		case 111:
			// Mirror of 107/108, with the signs reversed.
			if (count > 3 && count < 34) {
				if (15 <= count && count <= 22) {
					vy -= 256;
				}
			} else {
				vy += 256;
			}
			nextCount %= 38;
			break;

		case 112:
			vy += 56;
			break;

		case 113:
		case 114:
		case 115:
			vy = -768;
			// Rises; removed once wholly left of the camera, otherwise wrapped down by 14 × 4096
			// after its bottom passes the camera top.
			if (x2 < cameraX) {
				die();
			} else if (y2 <= cameraY) {
				setPosition(x, y + 4096 * 14);
			}
			break;

		case 116:
		case 117:
			vx = 0;
			vy = 768;
			if (x2 < cameraX) {
				die();
			} else if (y1 >= cameraY + 43264) {
				setPosition(x, y - 4096 * 14);
			}
			break;

		case 118:
		case 119:
			// Moves for 21 of every 24 frames at 192 * general, reversing general at the end of
			// each cycle.
			vx = count < 21 ? (64 * 3 * general) : 0;
			if (nextCount == 24) {
				nextCount = 0;
				general = -general;
			}
			break;

		case 120:
		case 121:
		case 122:
		case 123:
		case 124:
			// Same pattern with 16 moving frames in an 18-frame cycle.
			vx = count < 16 ? (64 * 3 * general) : 0;
			if (nextCount == 18) {
				nextCount = 0;
				general = -general;
			}
			break;

		default:
			break;
		}

		// attr 5 objects and both frogs don't get the shared velocity step.
		if (isActed
				&& attr != 5 && type != 71 && type != 72) { // 蛙は自前で移動する
			move();
		}
		count = nextCount;
	}

	/**
	 * Shows the item and, once count passes time / 70 frames, replaces it with an active type 10;
	 * returns true so the caller resets nextCount.
	 */
	boolean actFoodTarget(int time) {
		isVisible = true;
		if (count > time / 70) {
			init(10, x, y2, false);
			isActive = true;
			return true;
		}
		return false;
	}

	/**
	 * Returns true while in the dying state 1, applying gravity of 896; unless isIgnorePlayerX is
	 * set, it also stops horizontal motion.
	 */
	boolean actEnemyDying(boolean isIgnorePlayerX) {
		if (state != 1) {
			return false;
		} else {
			if (!isIgnorePlayerX) vx = 0;
			vy += 896;
			return true;
		}
	}

	void jumpFrogGreen() {
		isOnGround = false;
		// Jump velocity depends on facing: 4416 to the right or 1728 to the left, with -5376
		// upward.
		vx = isRight ? 4416 : -1728;
		vy = -5376;
	}

	void move() {
		setPosition(x + vx, y + vy);
	}

	int calcGround() {
		// bit0: (x1, y2) が接地, bit1: (x2, y2) が接地
		return (calcEarthY(x1) > y2 ? 0 : 1)
		| (calcEarthY(x2) > y2 ? 0 : 2);
	}

	int calcWall() {
		if (calcLandForm(x1 / 24576) >= 19
		||	calcLandForm(x2 / 24576) >= 19)
		{
			return 0;
		}

		int earthY1 = calcEarthY(x1);
		int	earthY2 = calcEarthY(x2);

		int i;
		for (i = y2 - 1536; ; i -= 1536) {
			boolean	isUpY2_0 = (earthY1 < i);
			boolean	isUpY2_1 = (earthY2 < i);
			if (isUpY2_0 && isUpY2_1) {
				continue;
			}
			if (isUpY2_0 != isUpY2_1) {
				return isUpY2_0 ? -1 : 1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Fourth blockData byte of the block under x; draw() adds it to sprite 192.
	 */
	static int calcBlockAttribute(int x) {
		return blockData[mapData[3 * (x / 24576) + 0] * 4 + 3];
	}

	static int calcEarthY(int x) {
		return calcEarthY(x, true);
	}

	// 地形の種類ごとに地面の高さを求める
	static int calcEarthY(int x, boolean isWaterCheck) {
		// x is clamped to the 64 blocks of 24576 units, so an out-of-range x uses the edge block.
		if (x < 0) {
			x = 0;
		}
		else if (x >= 1572864) {
			x = 1572863;
		}

		int	mapBlock = x / 24576;
		int	mapX	 = x % 24576;

		int landForm = calcLandForm(mapBlock);
		// Heights are in rows of 1792 (7 pixels × 256). Forms 19 and 20 are straight ramps that
		// change four rows across the block. 21 and 22 change two rows to the midpoint and back.
		// 16 is a flat ledge at row 10. 17 and 18 are steps between rows 22 and 26.
		if (landForm == 19) {
			return ((mapOffsetY[mapBlock] + 24) * 7 << 8) - 7168 * mapX / 24576;
		} else if (landForm == 20) {
			return ((mapOffsetY[mapBlock] + 20) * 7 << 8) + 7168 * mapX / 24576;
		} else if (landForm == 21) {
			if (mapX < 12288) {
				return ((mapOffsetY[mapBlock] + 22) * 7 << 8) - 7168 * mapX / 24576;
			} else {
				return ((mapOffsetY[mapBlock] + 18) * 7 << 8) + 7168 * mapX / 24576;
			}
		} else if (landForm == 22) {
			if (mapX < 12288) {
				return ((mapOffsetY[mapBlock] + 22) * 7 << 8) + 7168 * mapX / 24576;
			} else {
				return ((mapOffsetY[mapBlock] + 26) * 7 << 8) - 7168 * mapX / 24576;
			}
		} else if (landForm == 16) {
			return (mapOffsetY[mapBlock] + 10) * 7 << 8;
		} else if (landForm == 17) {
			return (mapOffsetY[mapBlock] + (mapX < 12288 ? 26 : 22)) * 7 << 8;
		} else if (landForm == 18) {
			return (mapOffsetY[mapBlock] + (mapX < 12288 ? 22 : 26)) * 7 << 8;
		} else if (isWaterCheck) {
			// isWaterCheck false skips the hole test. Placement uses this so objects can stand
			// over gaps.
			// ビットが立っていない区画は穴
			if ((landForm & (1 << (3 - mapX * 4 / 24576))) == 0) {
				return 0x7fffffff;
			} else {
				return (mapOffsetY[mapBlock] + 22) * 7 << 8;
			}
		} else {
			return (mapOffsetY[mapBlock] + 22) * 7 << 8;
		}
	}

	static int calcLandForm(int mapBlock) {
		// Block index is masked to 0..63, wrapping rather than overrunning the map.
		return blockData[mapData[(mapBlock & 0x3f) * 3 + 0] * 4 + 2];
	}

	/**
	 * Clamps life to 0..0x7fff and returns the new value.
	 */
	int addLife(int point)
	{
		life += point;

		if (life < 0) {
			life = 0;
		} else if (life > 0x7fff) {
			life = 0x7fff;
		}

		return life;
	}

	/**
	 * Inclusive box overlap that requires the target's collision flag. The boss's box extends 960
	 * units higher.
	 */
	boolean calcHit(Chr target)
	{
		if (target.type == 102) { // Boss
			return target.hasCollision
					&& x1 <= target.x2 && x2 >= target.x1
					&& y1 <= target.y2 && y2 >= (target.y1 - 960);
		} else {
			return target.hasCollision
					&& x1 <= target.x2 && x2 >= target.x1
					&& y1 <= target.y2 && y2 >= target.y1;
		}
	}

	/**
	 * The egg table entry comes from the stage and the quarter of the map holding x. Entries 0..4
	 * give the axe item (48) until the player has it, and 5..7 skip that check. An entry outside
	 * 0..7 gives 125, a free slot.
	 */
	static int calcEggItem(int x) {
		byte item = egg[stage * 4 + x / 393216];
		if (0 <= item && item <= 4 && !chrBoy.hasAxe) {
			return 48;
		}
		switch (item) {
		case 0:
		case 4:
			return chrBoy.hasBoard ? 45 : 49;
		case 1:
		case 5:
			return 47;
		case 2:
		case 6:
			return 60;
		case 3:
		case 7:
			return 46;
		default:
			return 125;
		}
	}

	//--------------------------------------------------------------------
	// 画面内(余白含む)にある場合に true
	//--------------------------------------------------------------------
	static boolean calcVisible(Chr chr) {
		// The screen is 41472 by 43264 units (162 by 169 pixels); the margin is 1536 units on the
		// sides and 6144 above and below.
		return (chr.x1 <= Chr.cameraX + 41472  + 1536
					&& chr.x2 >= Chr.cameraX - 1536
					&& chr.y1 <= Chr.cameraY + 43264 + 1536 * 4
					&& chr.y2 >= Chr.cameraY - 1536 * 4);
	}

	/**
	 * Resets count as well; inside act() callers must also zero nextCount, or the end-of-frame
	 * assignment replaces this reset.
	 */
	void setState(int state)
	{
		this.state = state;	
		count = 0;					
	}
	/**
	 * Recomputes the contact box from the half-extents loaded by init.
	 */
	void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		x1 = x - width;
		x2 = x + width;
		y1 = y - height;
		y2 = y + height;
	}
	void setPositionFromGround(int x, int y) {
		// Ground is found without the hole test, so placed objects can stand over gaps; grounded
		// types are lifted by their half height so their bottom rests on it.
		setPosition(x, calcEarthY(x, false) + y - (isOnGround ? height : 0));
	}

	static void clear(Chr[] chrAll) {
		int i;
		for (i = chrAll.length - 1; i >= 0; i--) {
			chrAll[i].die();
		}
	}

	/**
	 * Selects the stage's map layout and turns the per-block deltas into running sums for ground
	 * and camera offsets.
	 */
	static void init(int stage) {
		Chr.stage = stage;

		byte mapType = mapTypeArray[stage];
		// Stages are grouped by four; placement records whose mask lacks this group's bit are
		// skipped.
		int bit = 1 << (stage / 4);
		mapData = mapDataArray[mapType];

		mapOffsetY [0] = mapData[1];
		cameraOffsetY[0] = mapData[2];
		int i;
		for (i = 1; i < 64; i++) {
			mapOffsetY [i] = mapOffsetY [i - 1] + mapData[i * 3 + 1];
			cameraOffsetY[i] = cameraOffsetY[i - 1] + mapData[i * 3 + 2];
		}

		// （敵の）配置
		int j = 0;
		for (i = 0; i < (placement[mapType].length / 5); i++) {
			if ((placement[mapType][i * 5 + 4] & bit) != 0) {
				// x is in 6-pixel columns: (high * 256 + low) * 1536. y is a signed byte in half
				// rows (896), taken as an offset from the ground.
				WonderBoy.chrAll[j++].init(
				 (placement[mapType][i * 5 + 0])	   & 0xff,
				 (((placement[mapType][i * 5 + 1]) & 0xff) * 256
				+ ((placement[mapType][i * 5 + 2]) & 0xff)) * 6 * (1 << 8),
				placement[mapType][i * 5 + 3] * 7 * (1 << 7),
				true);
			}
		}
		// Any remaining slots up to 192 are freed.
		while (j < 192) {
			WonderBoy.chrAll[j++].init(125, 0, 0, false);
		}

		WonderBoy.chrAll[0].isDoll = true;
		
		// Starts the camera at x 3072 and sets Prev to the same values.
		setCamera(3072, calcCameraY(3072));
	}

	static int calcCameraY(int cameraX)
	{
		int	cameraY;
		// Camera height is sampled 20736 units ahead of the camera's left edge.
		cameraX += 20736;

		int blockX = cameraX / 24576;
		if (blockX == 63) {   // 一番右
			cameraY = cameraOffsetY[blockX];
		} else {
			// Blends the block's offset and the next block's across the block's 96 pixel
			// positions; at pixel 48 each contributes half.
			int	mapX  = cameraX % 24576;
			// 隣のブロックとの間を線形補間
			cameraY   = ((cameraOffsetY[blockX + 0] * 7 << 8) * (96 - (mapX >> 8))
					  + (cameraOffsetY[blockX + 1] * 7 << 8) * (mapX >> 8))
					  / 96;
		}

		return cameraY;
	}

	static void setCamera(int x, int y) {
		cameraX = x;
		cameraY = y;
		cameraPrevX = x;
		cameraPrevY = y;
		cameraXByPixel = x >> 8;
		cameraYByPixel = y >> 8;
	}

	// camera座標計算
	static void moveCamera(Chr target)
	{
		Chr.cameraPrevX = Chr.cameraX;
		Chr.cameraPrevY = Chr.cameraY;

		// 巻き戻り防止
		if (Chr.cameraX < (target.x	- 18432)) {
			Chr.cameraX		= target.x - 18432;
			if ((stage & 3) == 3) {
				if (cameraX > 1519103) {
					cameraX	 = 1519103;
				}
			} else {
				if (cameraX > 1527295) {
					cameraX	 = 1527295;
				}
			}
		}

		Chr.cameraY = calcCameraY(cameraX);

		cameraXByPixel = cameraX >> 8;
		cameraYByPixel = cameraY >> 8;
	}

	/**
	 * Draws the newly exposed 6×7 tiles into a wrapping 28×25 tile buffer, then copies that buffer
	 * to the frame in four pieces. bErase sets the previous rectangle to -1 so nothing counts as
	 * already drawn and the full view is redrawn.
	 */
	static void drawMap(boolean bErase) {
		Graphics gc = WonderBoy.gc;

		Image imgBlock = WonderBoy.imgAll[1][backImage[stage]];
		Image imgFront = WonderBoy.imgAll[1][4];

		int beforeX1, beforeX2, beforeY1, beforeY2;
		int dX1, dX2, dY1, dY2;
		int i, j, k;
		int mapId;
		int mapBlock;
		if (bErase) {
			beforeX1 = beforeX2 = beforeY1 = beforeY2 = -1;
		} else
		{
			// Subtracting one for negative coordinates makes the division round down instead of
			// toward zero.
			beforeX1 = (cameraPrevX >> 8) / 6 - (cameraPrevX >= 0 ? 0 : 1);
			beforeX2 = beforeX1 + 28 - 1;
			beforeY1 = (cameraPrevY >> 8) / 7 - (cameraPrevY >= 0 ? 0 : 1);
			beforeY2 = beforeY1 + 25 - 1;
		}
		int currentX = (cameraX >> 8) / 6 - (cameraX >= 0 ? 0 : 1);
		int currentY = (cameraY >> 8) / 7 - (cameraY >= 0 ? 0 : 1);
		// When the camera kept its row, only columns past the previous right edge are new;
		// otherwise every column is redrawn.
		dX1 = (beforeY1 == currentY ? (cameraPrevX >> 8) / 6 - (cameraPrevX >= 0 ? 0 : 1) + 28 : currentX);
		dX2 = currentX + 28;
		if (cameraY >= cameraPrevY) { // 上から補正する
			dY1 = (beforeX1 == currentX ? (cameraPrevY >> 8) / 7 - (cameraPrevY >= 0 ? 0 : 1) + 25 : currentY);
			dY2 = currentY + 25;
		} else { // 下から補正する
			dY1 = currentY;
			dY2 = (beforeX1 == currentX ? (cameraPrevY >> 8) / 7 - (cameraPrevY >= 0 ? 0 : 1) : currentY + 25);
		}

		// 塗りつぶし
		for (i = dX1; i < dX2; i++) {
			// Each block has 16 tile columns; rowOffset shifts the block's rows by its ground
			// offset.
			mapBlock = i / 16;	int blockColumn = i % 16;	int	rowOffset = -mapOffsetY [mapBlock];
			boolean	isFrontDrawn = false;
			for (j = dY1; j < dY2; j++) {
				// Rows already drawn for the previous view are skipped by jumping to the end of
				// that range.
				if ((beforeY1 <= j && j <= beforeY2 - 1)
						&&	beforeX1 <= i && i <= beforeX2 - 1) {
					j = beforeY2 - 1;
				} else {
					// k indexes the block's 16-wide, 40-row tile grid (640 cells); rows outside it
					// are drawn with the block image's first tile.
					k = (rowOffset + j) * 16 + blockColumn;
					int	x = i % 28 * 6;
					// The +100 (four buffer heights) keeps small negative rows from producing a
					// negative remainder.
					int	y = (j + 100) % 25 * 7;
					if (0 <= k && k <= 639) {
						if (!isFrontDrawn) {
							mapId = (((WonderBoy.mapBack)[blockData
									[mapData[mapBlock * 3 + 0] * 4 + 0]][k])
									& 0xff);
							GraphicsUtil.drawRegion(
									gc,
									imgBlock,
									(mapId % 16) * 6,
									(mapId / 16) * 7,
									6,
									7,
									GraphicsUtil.TRANS_NONE, x, y,
									Graphics.LEFT | Graphics.TOP);
						}
						mapId = ( ((WonderBoy.mapFront)[blockData
								[mapData[mapBlock * 3 + 0] * 4 + 1]][k])
								& 0xff);
						// Once a front tile appears in a column, later rows in that column draw
						// front tiles only and skip the back layer.
						isFrontDrawn |= (mapId != 0);
						if (isFrontDrawn) {
							GraphicsUtil.drawRegion(
									gc,
									imgFront,
									(mapId % 16) * 6,
									(mapId / 16) * 7,
									6,
									7,
									GraphicsUtil.TRANS_NONE, x, y,
									Graphics.LEFT | Graphics.TOP);
						}
					} else {
						GraphicsUtil.drawRegion(gc, imgBlock, 0, 0, 6, 7, GraphicsUtil.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
					}
				}
			}
		}

		// 背景描画
		int bgX		   = (cameraX >> 8) % 168;
		// The buffer is 168 × 175 pixels and wraps; +700 keeps the remainder non-negative for
		// small negative camera Y.
		int bgY		   = ((cameraY >> 8) + 700) % 175;
		// Width of the first piece before the wrap, at most the 162-pixel view; for bgX 10 it is
		// 158, and the wrapped piece then supplies 4.
		int bgDrawnX   = 168 - bgX >= 162 ? 162 : 168 - bgX;
		int bgDrawnY   = 175 - bgY >= 169 ? 169 : 175 - bgY;
		WonderBoy.drawBgToFrame(bgX,					   bgY,					 bgDrawnX,					 bgDrawnY,					 0,					0);
		WonderBoy.drawBgToFrame(0,						   bgY,					 162 - bgDrawnX,		 bgDrawnY,					 bgDrawnX,			0);
		WonderBoy.drawBgToFrame(bgX,					   0,					 bgDrawnX,					 169 - bgDrawnY,		 0,					bgDrawnY);
		WonderBoy.drawBgToFrame(0,						   0,					 162 - bgDrawnX,		 169 - bgDrawnY,		 bgDrawnX,			bgDrawnY);
	}

	void draw()
	{
		// Uses the visibility computed in the last act().
		if (!isFieldOfView) return;
		switch (type) {
			case 1: // 自機の投げるやつ
				drawImage(124 + (count + 3 & 3));
				break;

			case 2:
				if (state == 0) {
					drawImage(159 + (count >> 1 & 1));
				} else {
					drawImage(count < 4 ? 161 + (count >> 2) : 163);
					if (count > 20) {
						// Shown after 20 frames of the player's state 8, midway between this
						// object and the player and 24 pixels higher.
						WonderBoy.drawImage(WonderBoy.gcFrame, 121, (x + chrBoy.x >> 8 >> 1) - Chr.cameraXByPixel, (y >> 8) - Chr.cameraYByPixel - 24, GraphicsUtil.TRANS_NONE, Graphics.HCENTER|Graphics.VCENTER);
					}
				}
				break;

			case 3:
				drawImage(128);
				break;
			case 4:
				drawImage(129);
				break;
			case 5:
				drawImage(130);
				break;
			case 6:
				drawImage(131);
				break;
			case 7:
				drawImage(132);
				break;
			case 8:
				drawImage(42);
				break;
			case 9:
				drawImage(43);
				break;

			case 10:
				drawImage(count == 0 ? 40 : 41);
				break;

			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
				// Types 11..21 first show two frames of 166/167, then fall through to the shared
				// popup sprite 50 + (type - 13).
				if (count < 3) {
					drawImage(count == 1 ? 167 : 166);
					break;
				}
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
				drawImage(50 + (type - 13));
				break;

			case 32	:
				drawImage(28);
				break;
			case 33	:
				drawImage(83);
				break;
			case 34	:
				drawImage(29);
				break;
			case 35	:
				drawImage(84);
				break;
			case 36	:
				drawImage(30);
				break;
			case 37	:
				drawImage(36);
				break;
			case 38	:
				drawImage(31);
				break;
			case 39	:
				drawImage(37);
				break;
			case 40	:
				drawImage(32);
				break;
			case 41	:
				drawImage(48);
				break;
			case 42	:
				drawImage(35);
				break;
			case 43	:
			case 44	:
				drawImage(33);
				break;
			case 45	:
				drawImage(34);
				break;
			case 46	:
				drawImage(85);
				break;
			case 47	:
				drawImage(38);
				break;
			case 48	:
				drawImage(124);
				break;
			case 49	:
				drawImage(133);
				break;
			case 50	:
				drawImage(82);
				break;
			case 51	:
				drawImage(39);
				break;
			case 52	:
				drawImage(44);
				break;
			case 53	:
				drawImage(45);
				break;
			case 54	:
				drawImage(46);
				break;
			case 55	:
				drawImage(47);
				break;
			case 56	:
				if (count < 3) {
					drawImage(count == 1 ? 167 : 166);
					break;
				}
				// Sprite follows the stage group; stage 31 switches to the next sprite after 32
				// frames.
				drawImage(69 + stage / 4
						+ ((stage == 31 && count >= 32) ? 1 : 0));
				break;

			case 58	: // 卵
				drawImage((!isActive && life != 1) ? 78 : 79);
				break;

			case 59	: // 卵
				drawImage((!isActive && life != 1) ? 80 : 81);
				break;

			case 60	: // 天使
				if (state == 1) {
					drawImage(count == 2 ? 167 : 166);
				} else {
					drawImage(86 + (count & 1));
				}
				break;

			case 61	: // 死神
				if (state == 1) {
					drawImage(count == 2 ? 167 : 166);
				} else {
					drawImage(88);
				}
				break;

			case 62	:
				drawImage(89);
				break;
			case 63	:
				drawImage(168 + (count >> 1) % 3);
				break;

			case 64	:
			case 65	:
			case 66	:
			case 67	:
			case 68	:
			case 69	:
				drawImage(171 + (count) % 3);
				break;
			case 70:
				// Frame picks from a pair that alternates every 10 frames; each point of life lost
				// shifts it by two sprites.
				drawImage((state == 0) ? (90
						 + (count / 10 & 1)
						 + ((2 - life) << 1)) : 174);
				break;

			case 71:
			case 72:
				drawImage((state == 0) ? (
							(isOnGround ? 94 + (count / 10 & 1) : (vy < 0) ? 176 : 177)
							 + ((2 - life) << 1)) : 175);
				break;

			case 73:
				drawImage((state == 0) ? 98 + (count & 1) : 100);
				break;

			case 74:
			case 75:
				drawImage((state == 0) ? 101 + (count & 1) : 103);
				break;

			case 76:
				drawImage((state == 0) ? 107 + (count / 10 & 1) : 109);
				break;

			case 77:
				if (state != 0) {
					drawImage(112);
					break;
				}
				drawImage(113 + (count & 3));
				drawImage(110 + (count & 1));
				break;

			case 78:
				drawImage((state == 0) ? ((count & 0x1f) <= 26 ? 180 + (count & 1) : 182) : 183);
				break;

			case 79:
			case 80:
				drawImage((state == 0) ? ((vy < 0) ? 184 : 185 + (count & 1)) : 187);
				break;

			case 81:
				if (state != 0) {
					drawImage(119);
					break;
				}
				drawImage((vy < 0) ? 117 : 118);
				break;

			case 82:
			case 83:
			case 84:
				drawImage((state == 0) ? 188 + (count / 3 & 3) : 188);
				break;

			case 85:
				drawImage((state == 0) ? 49 : 120);
				break;

			case 86:
			case 87	:
			case 88	:
			case 89	:
			case 90	:
			case 91	:
			case 92	:
			case 93	:
			case 94	:
			case 95	:
			case 96	:
			case 97	:
			case 98	:
			case 99	:
				// Two-frame animation changing every 4 frames, with 106 while dying.
				drawImage((state != 1)
						? 104 + (count >> 2 & 1)
								: 106);
				break;

			case 100 :
			case 101 :
				switch (state) {
				case 0   :
					// Four-frame run cycle; each lost life point moves to a set six sprites
					// further on.
					drawImage(205 + (2 - life) * 6 + count % 4);
					break;

				case 1   :
					drawImage(217 + count % 3);
					break;

				case 2   : // 上昇
					drawImage(207 + (2 - life) * 6);
					break;

				case 3   :
					drawImage(209 + (2 - life) * 6 + count / 4 % 2);
					break;
				}
				break;

			case 102: { // Boss
				switch (state) {
				case 6:
				case 8:
					// Body and head are drawn separately; general above zero selects the 228 head
					// set instead of 220 while the hit-flash timer runs.
					WonderBoy.drawImage(WonderBoy.gcFrame,
							236 + (count >> 2 & 1),
							      (x >> 8) - Chr.cameraXByPixel,
							(y >> 8) - Chr.cameraYByPixel	+ 4,
							      (isRight) ? GraphicsUtil.TRANS_NONE
							  : GraphicsUtil.TRANS_MIRROR,
							      Graphics.HCENTER|Graphics.VCENTER);

					WonderBoy.drawImage(WonderBoy.gcFrame,
								((general <= 0) ? 220 : 228) + stage / 4,
						      (x >> 8) - Chr.cameraXByPixel,
						(y >> 8) - Chr.cameraYByPixel	- 20 + 4,
						      (isRight) ? GraphicsUtil.TRANS_NONE
							  : GraphicsUtil.TRANS_MIRROR,
						      Graphics.HCENTER|Graphics.VCENTER);
					break;

				case 7:
				case 9:
					WonderBoy.drawImage(WonderBoy.gcFrame,
							    (count < 20) ? 238 : 239,
						      (x >> 8) - Chr.cameraXByPixel,
						(y >> 8) - Chr.cameraYByPixel	+ 4,
						      (isRight) ? GraphicsUtil.TRANS_NONE
							  : GraphicsUtil.TRANS_MIRROR,
						      Graphics.HCENTER|Graphics.VCENTER);

					WonderBoy.drawImage(WonderBoy.gcFrame,
								((general <= 0) ? 220 : 228) + stage / 4,
						      (x >> 8) - Chr.cameraXByPixel,
						(y >> 8) - Chr.cameraYByPixel	- 20 + 4,
						      (isRight) ? GraphicsUtil.TRANS_NONE
							  : GraphicsUtil.TRANS_MIRROR,
						      Graphics.HCENTER|Graphics.VCENTER);

					// The paused boss adds a muzzle sprite 16 pixels ahead and above, cycling four
					// frames on the shared counter.
					WonderBoy.drawImage(WonderBoy.gcFrame,
								((count < 6) ? 240 : 244) + (WonderBoy.commonCounter & 3),
								(x >> 8) - Chr.cameraXByPixel + 16,
								(y >> 8) - Chr.cameraYByPixel - 16,
								(isRight) ? GraphicsUtil.TRANS_NONE
												: GraphicsUtil.TRANS_MIRROR,
								Graphics.HCENTER|Graphics.VCENTER);
					break;

				case 10:
					// Unless this defeat leads to state 12, the next head sprite rises 8 pixels
					// per frame while the usual head sinks.
					if (stage != 31
							&& (stage != 27
							|| ((chrBoy.doll | WonderBoy.dolls) & 0x0fffffff) == 0x0fffffff)) {
						WonderBoy.drawImage(WonderBoy.gcFrame,
								((general <= 0) ? 220 : 228) + stage / 4 + 1,
								(x >> 8) - Chr.cameraXByPixel,
								(y >> 8) - Chr.cameraYByPixel + 12 + 4 - count * 8,
								(isRight) ? GraphicsUtil.TRANS_NONE
										: GraphicsUtil.TRANS_MIRROR, Graphics.HCENTER|Graphics.VCENTER);
					}
					WonderBoy.drawImage(WonderBoy.gcFrame,
							236 + (count >> 2 & 1),
							      (x >> 8) - Chr.cameraXByPixel,
							(y >> 8) - Chr.cameraYByPixel	+ 4,
							      (isRight) ? GraphicsUtil.TRANS_NONE
								  : GraphicsUtil.TRANS_MIRROR,
							      Graphics.HCENTER|Graphics.VCENTER);

					WonderBoy.drawImage(WonderBoy.gcFrame,
								((general <= 0) ? 220 : 228) + stage / 4,
						      (x >> 8) - Chr.cameraXByPixel,
						(y >> 8) - Chr.cameraYByPixel	- 20 + 4 + count * 8,
						      (isRight) ? GraphicsUtil.TRANS_NONE
							  : GraphicsUtil.TRANS_MIRROR,
						      Graphics.HCENTER|Graphics.VCENTER);
					break;

				case 11:
					WonderBoy.drawImage(WonderBoy.gcFrame,
							236 + (count >> 2 & 1),
							      (x >> 8) - Chr.cameraXByPixel,
							(y + 32 >> 8) - Chr.cameraYByPixel,
							      (isRight) ? GraphicsUtil.TRANS_NONE
								  : GraphicsUtil.TRANS_MIRROR,
							      Graphics.HCENTER|Graphics.VCENTER);

					WonderBoy.drawImage(WonderBoy.gcFrame,
								((general <= 0) ? 220 : 228) + stage / 4 + 1,
						      (x >> 8) - Chr.cameraXByPixel,
						(y >> 8) - Chr.cameraYByPixel	- 20 + 4,
						      (isRight) ? GraphicsUtil.TRANS_NONE
							  : GraphicsUtil.TRANS_MIRROR,
						      Graphics.HCENTER|Graphics.VCENTER);
					break;

				case 12:
					drawImage(248 + (count & 1));
					break;
				}
			}
			break;

			case 103: // BOSS's FireBall
				drawImage(244 + (WonderBoy.commonCounter & 3));
				break;

			case 104:
				drawImage(164);
				break;

			case 105:
				drawImage(165);
				break;

			case 106:
			case 107:
			case 108:
			case 109:
			case 110:
			case 111:
			case 112:
			case 113:
			case 114:
			case 116:
			case 117:
			case 118:
			case 119:
			case 120:
			case 121:
			case 122:
			case 123:
			case 124:
				drawImage(192 + calcBlockAttribute(x));
				break;

			case 115:
				// 左右に2つ並べて描画
				x -= 6144;
				drawImage(194);
				x += 12288;
				drawImage(194);
				x -= 6144;
				break;

			default	:
				break;
		}
	}

	// 通常キャラクタ描画
	void drawImage(int element)
	{
		// Sprites are centred on x, y and mirrored when facing left.
		if (!isVisible) return;

		WonderBoy.drawImage(WonderBoy.gcFrame, element,
				      (x >> 8)	   - Chr.cameraXByPixel,
				      (y >> 8)	   - Chr.cameraYByPixel,
				      (isRight) ? GraphicsUtil.TRANS_NONE : GraphicsUtil.TRANS_MIRROR,
				      Graphics.HCENTER|Graphics.VCENTER);
	}

	void drawImageBoy(int element) {
		drawImage(element);
	}
}
