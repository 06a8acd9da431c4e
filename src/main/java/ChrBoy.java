/*
 * The player character. Each frame, act(key, keyTrg) runs a state machine over state: 0 stand, 1
 * walk, 2 to 4 hoverboard glide, accelerate and brake, and 5 stumble, with 6 and 7 set by dying
 * and setBurnOut. After the state step it calls move(), handles leaving a platform and
 * checkWall(), clamps to the camera's left edge, adds gravity and drains life. checkAllHit
 * resolves contact with the 192-entry character array: platforms first, then items, enemies and
 * other objects. Resets are layered: initAlways on every life, initDeadTime after a miss,
 * initClearTime on stage clear, and initFirstTime on a new game.
 */
import javax.microedition.lcdui.Graphics;

class ChrBoy extends Chr
{
	int rest;
	int score;
	boolean hasDeath;
	int xMax;
	boolean hasAxe;
	boolean hasBoard;
	int doll;
	boolean hasMushroom;
	int countAttack;
	boolean isControllable;
	boolean isAttacking;
	boolean hasAngel;
	int numAngelAttack;

	boolean hasTinasItem;
	boolean isRideOn;
	boolean wasOnGround;
	boolean isDrop;
	boolean toJumpNext;
	boolean change;

	void act(int key, int keyTrg)
	{
		// count is the per-state timer: setStumble and dying reset it to 0, state 5 ends when it
		// reaches 8, and draw picks animation frames from it.
		++count;

		// This snapshot is taken before any collision work this frame; checkAllHit reads it to
		// tell a fresh landing from continued riding.
		wasOnGround = isOnGround;

		switch(state)
		{
			// 停止
			case 0:
				checkAttack(keyTrg);
				// A jump pressed in mid-air sets toJumpNext, so the held key, not only a new
				// press, then triggers the jump on the first frame back on the ground.
				checkJump(toJumpNext ? key : keyTrg);

				// 左右
				if ((key & 0x6050) != 0) {setState(1); if (!isAttacking) {isRight = (key & 0x4040) != 0;}}// 歩行へ
				// 摩擦
				else if (vx != 0)
				{
					// Friction is halved on block attribute 4 while grounded. Example with f = 96
					// and vx = 200: the first frame gives 104, the second gives 8, which lies
					// inside ±95 and snaps to 0.
					int f = calcBlockAttribute(x) == 4 && isOnGround ? 48 : 96;
					vx -= (vx > 0) ? f : -f;
					if (-f + 1 <= vx && vx <= f - 1) {vx = 0;}
				}
				break;
			// 歩行
			case 1:
				checkAttack(keyTrg);
				checkJump(toJumpNext ? key : keyTrg);

				// 左右
				if ((key & 0x6050) != 0)
				{
					if (!isAttacking) {isRight = (key & 0x4040) != 0;}
					// Acceleration is halved on attribute 4 ground; at 192 per frame vx goes from
					// 0 to the 1728 cap in 9 frames.
					int a = (calcBlockAttribute(x) == 4 && isOnGround ? 96 : 192);
					vx += ((key & 0x4040) != 0) ? a : -a;

					// 最大速度制限
					if (vx > 1728) {vx = 1728;}
					else if (vx < -1728) {vx = -1728;}
				}
				// 一次ブレーキ
				else {setState(0);}
				break;
			// 滑走
			case 2:
				checkAttack(keyTrg);
				checkJump(toJumpNext ? key : keyTrg);

				// The board states set vx directly instead of accumulating it: right gives 1920,
				// left gives 384 and no key gives 1152, so the board never stops or reverses.
				if ((key & 0x4040) != 0) {setState(3);}// 加速へ
				else if ((key & 0x2010) != 0) {setState(4);}// 減速へ
				else {vx = 1152;}
				break;
			// 加速
			case 3:
				checkAttack(keyTrg);
				checkJump(toJumpNext ? key : keyTrg);

				if ((key & 0x4040) == 0) {setState((key & 0x2010) != 0 ? 4 : 2);}// 減速もしくは滑走へ
				else {vx = 1920;}
				break;
			// 減速
			case 4:
				checkAttack(keyTrg);
				checkJump(toJumpNext ? key : keyTrg);

				if ((key & 0x4040) != 0) {setState(3);}// 加速へ
				else if ((key & 0x2010) == 0) {setState(2);}// 滑走へ
				else {vx = 384;}
				break;
			// よろけ
			case 5:
				// setStumble zeroed count, so the stumble lasts 8 frames before returning to
				// standing with a small forward drift.
				if (count == 8) {setState(0); vx = 96; vy = 0;}
				break;
		}

		// ホバーボード最終面強制ストップ
		if (hasBoard && stage % 4 == 3 && x > 1851392) {setStumble(false);}

		move();
		// 最大到達座標
		if (x > xMax) {xMax = x;}
		if (!isDead)
		{
			// isDrop survives only while riding, or while the terrain at x is at or above the
			// feet.
			isDrop &= isRideOn || calcEarthY(x) <= y2;
			if (isRideOn && calcEarthY(x) > y2)
			{
				// Leaving a platform takes two frames: isOnGround is cleared first and isRideOn
				// on the next frame.
				if (isOnGround) {isOnGround = false;}
				else {isRideOn = false;}
			}

			checkWall();
		}

		// 画面左端で停止
		if (x < cameraX + 4096) {vx = 0; setPosition(cameraX + 4096, y);}

		// Gravity is added after move(), so it takes effect on the next frame's movement; falling
		// more than 71680 below the camera's top kills the boy.
		vy += 960;
		if (y > cameraY + 71680) {dying();}

		// 体力減少、尽きたら死亡
		if (!isDead && isControllable && addLife((WonderBoy.options[0] ? -8 : -12) * (hasDeath ? 3 : 1)) == 0) {dying();}
	}

	void act()
	{
		// This keyless variant only forces the walk or glide state and advances the timer, with no
		// movement or collision.
		state = hasBoard ? 2 : 1; ++count;
	}

	void addRest(int n)
	{
		rest += n;
	}

	void addScore(int s)
	{
		// Each threshold crossed by this single addition grants one life, so one large gain can
		// grant several. Example: 25000 + 10000 crosses 30000, so rest rises by 1.
		score += s;
		if (score > 9999990) {score = 9999990;}

		// 得点到達で残機増加
		if (score >= 300000 && score - s < 300000) {addRest(1);}
		if (score >= 210000 && score - s < 210000) {addRest(1);}
		if (score >= 120000 && score - s < 120000) {addRest(1);}
		if (score >= 30000 && score - s < 30000) {addRest(1);}
	}

	void checkAllHit(Chr[] chrs)
	{
		if (!hasCollision) {return;}

		// 足場キャラへの乗り
		for (int i = 191; i >= 0; --i)
		{
			Chr c = chrs[i];
			// A platform (attr 9) is mounted when falling or riding with the feet at or above its
			// top on the previous frame, on the first frame of a grounded attack with the platform
			// at or below y, or right after leaving the ground when the platform sits at or below
			// the terrain.
			if (c.attr == 9 && calcHit(c) && ((isRideOn || vy >= 0) && y2 - vy <= c.y1 - c.vy
				|| isOnGround && isAttacking && countAttack == 0 && c.y1 >= y
				|| !wasOnGround && c.y2 >= calcEarthY(c.x)))
			{
				c.isActive |= c.type != 106;
				setPosition(x + c.vx, c.y1 - height);
				// vy stays at least one gravity step, or the platform's own speed if that is
				// larger, so the vy >= 0 test passes again on the next frame.
				vy = c.vy > 960 ? c.vy : 960;
				isOnGround = true;
				isRideOn = true;
				isDrop = c.type == 112;
				if (hasTinasItem) {c.init(113, c.x, c.y, false);}
			}
		}

		for (int i = 191; i >= 0; --i)
		{
			Chr c = chrs[i];
			// Characters within activateLange ahead of the boy are woken before the hit test, so
			// this runs for every entry whether or not it touches him.
			if (x + c.activateLange > c.x) {c.isActive = !c.isDead;}
			if (!calcHit(c)) {continue;}

			switch (c.attr)
			{
				// アイテム
				case 3:
					if (c.isActive && c.isVisible)
					{
						if (c.type == 55) {addRest(1); c.die(); ++panel; break;}
						if (c.type == 46)
						{
							// Type 46 refills life to 0x1fff when it is below 8191 and scores by
							// its point; at full life it gives table entry 11 and becomes type 30
							// instead.
							if (life < 8191)
							{
								addScore(Chr.scoreChrTable[c.point]);
								life |= 0x1fff;
								c.init(22 + (c.point - 3), c.x, c.y2 - c.height, false);
								break;
							}
							addScore(Chr.scoreChrTable[11]);
							c.init(30, c.x, c.y2 - c.height, false);
							break;
						}
						if (c.type == 31) {c.init(43, c.x + 9216, c.y2 - c.height + 12544, false); break;}
						if (c.type == 56)
						{
							if (stage != 31) {hasTinasItem = true; c.die();}
							break;
						}
						addScore(Chr.scoreChrTable[c.point]);
						addLife(c.life << 8);
						if (c.type == 48) {hasAxe = true; c.die(); break;}
						if (c.type == 49) {hasBoard = true; setState(2); isRight = true;}
						// doll keeps one bit per WonderBoy.stage, so a doll collected in every
						// stage sets every bit.
						if (c.type == 50) {doll |= 1 << WonderBoy.stage;}
						hasMushroom |= c.type == 47;
						if (52 <= c.type && c.type <= 55) {++panel;}
						// Except for the axe and the stage-31 case of type 56, a collected item is
						// re-initialised in place as type 22 + (point - 3).
						c.init(22 + (c.point - 3), c.x, c.y2 - c.height, false);
					}
					break;
				case 4:
					c.state = 1;
					break;
				case 5:
					if (!c.isActive) {c.isActive = true; c.vx = vx; c.vy = -3720;}
					break;
				// 敵
				case 7:
					if (!c.isVisible) {break;}
					if (c.isDoll && c.type != 72) {setStumble(false); c.init(12, c.x, c.y2, false); break;}
					if (hasAngel)
					{
						// Each enemy hit while the angel is active scores the next scoreAngelTable
						// entry; the index stops at the last entry, which then repeats.
						addScore(Chr.scoreChrTable[Chr.scoreAngelTable[numAngelAttack]]);
						c.init(13 + (Chr.scoreAngelTable[numAngelAttack] - 3), c.x, c.y2 - c.height, false);
						if (numAngelAttack != Chr.scoreAngelTable.length - 1) {++numAngelAttack;}
						break;
					}
					// The board absorbs the hit: the enemy scores and becomes type 13, but the
					// stumble damages the boy and removes the board.
					if (hasBoard)
					{
						addScore(Chr.scoreChrTable[3]);
						setStumble(true);
						c.init(13, c.x, c.y2 - c.height, false);
						break;
					}
					if (c.type == 62)
					{
						setStumble(true);
						if (WonderBoy.options[0]) {c.init(11, c.x, c.y2 - c.height, false);}
						break;
					}
					// Types 63, 103 and 77 cause the burn-out death instead of the normal one, and
					// the enemy stops.
					if (c.type != 63 && c.type != 103 && c.type != 77) {dying(); break;}
					setBurnOut();
					c.vx = 0;
					break;
				case 8:
					if (vy >= 0)
					{
						if (c.type == 104)
						{
							// Landing on an activated type-104 object from the air, or with the
							// first attack frame, replaces it with type 105 and bounces the boy up
							// with vy -6240.
							if (!isRideOn && !wasOnGround || isOnGround && isAttacking && countAttack == 0)
							{
								c.init(105, c.x, c.y2 - calcEarthY(c.x, false), true);
								setPosition(x, c.y1 - height + 960);
								vy = -6240;
								break;
							}
							if (!isOnGround)
							{
								setPosition(x, c.y1 - height + 960);
								vy = 0;
								isOnGround = true;
								isRideOn = true;
							}
							break;
						}
						if (!isRideOn && !isOnGround || isOnGround && isAttacking && countAttack == 0)
						{
							c.init(104, c.x, c.y2 - calcEarthY(c.x, false), true);
							setPosition(x, c.y1 - height + 960);
							vy = 0;
							isOnGround = true;
							isRideOn = true;
						}
					}
					break;
			}
		}
	}

	void initAlways()
	{
		// 毎回リセット
		change = false;
		// Life is refilled on every life and stage start, not only on a new game.
		life = 0x1800;
		isAttacking = false;
		hasMushroom = false;
		hasDeath = false;
		hasAngel = false;
		numAngelAttack = 0;
		isControllable = true;
		isRideOn = false;
		countAttack = 0; hasTinasItem = false;
		isDrop = false;
		toJumpNext = false;
		// 状態処理
		state = hasBoard ? 2 : 0;
	}

	void initFirstTime(boolean resetDoll)
	{
		score = 0;
		if (resetDoll) {doll = 0;}
		rest = 3;
	}

	void initDeadTime()
	{
		// ミス時にリセット
		--rest;
		// After a miss the axe is kept only when options[0] is set, and the board is always lost.
		hasAxe = WonderBoy.options[0];
		hasBoard = false;
	}

	void initClearTime()
	{
		// 面クリア時にリセット
		xMax = 0;
	}

	void initContinue()
	{
		// The boy restarts at the last 393216-wide checkpoint reached, less 8192. Example: xMax
		// 1000000 gives 2 * 393216 - 8192 = 778240; below 393216 he starts at 18432.
		x = xMax >= 393216 ? xMax / 393216 * 393216 - 8192 : 18432;
		super.init(type, x, 0, true);
		// 諸々をリセット
		initFirstTime(false);
		// initFirstTime sets rest to 3 and initDeadTime then decrements it, so a continue resumes
		// with rest 2 while doll is kept.
		initDeadTime();
		initAlways();
	}

	void initClear()
	{
		super.init(type, 18432, 0, true);
		// 諸々をリセット
		initClearTime();
		initAlways();
	}

	void initDead()
	{
		x = xMax >= 393216 ? xMax / 393216 * 393216 - 8192 : 18432;
		super.init(type, x, 0, true);
		// 諸々をリセット
		initDeadTime();
		initAlways();
	}

	void init(int type, int x, int y, boolean isRight)
	{
		super.init(type, x, y, isRight);
		// 諸々をリセット
		initFirstTime(true);
		// The same sequence makes a fresh game also start with rest 2, with doll cleared.
		initClearTime();
		initDeadTime();
		initAlways();
	}

	void checkAttack(int key)
	{
		if (isAttacking)
		{
			// An attack lasts three further act frames after the weapon is created, and only
			// starts if createWeapon returns true.
			if (++countAttack == 3) {isAttacking = false;}
		}
		else if (hasAxe && (key & 0x21) != 0)
		{
			if (createWeapon(WonderBoy.chrWeapon))
			{
				countAttack = 0;
				isAttacking = true;
			}
		}
	}

	void checkJump(int key)
	{
		if ((key & 0x1004) != 0)
		{
			// A jump starts at vy -4800 and is undone by gravity at 960 per frame, so the boy
			// rises for 5 frames.
			if (isOnGround) {vy = -5 * 960; isOnGround = false; toJumpNext = false;}
			else {toJumpNext = true;}
		}
	}

	void checkWall()
	{
		// 左右の壁と地面で当たり判定をする
		int wh = calcWall();
		// eh selects the foot to land on: 1 uses x1, 2 uses x2, and 3 uses the centre x.
		int eh = calcGround();
		int earthY1 = Chr.calcEarthY(x1), earthY2 = Chr.calcEarthY(x2);
		// A fall of at least one gravity step never stumbles on a step edge.
		boolean isFalling = vy >= 960;

		// 右の壁
		if (wh > 0)
		{
			if (eh == 2)
			{
				if (!isOnGround && y2 - vy < earthY2)
				{
					// Running into a raised edge while still rising or barely falling stumbles,
					// because the ground just behind is lower; otherwise the boy steps up onto the
					// edge.
					if (vx > 0 && calcEarthY(x2 - vx) > earthY2 && !isFalling) {setStumble(true);}
					else {vy = 0; setPosition(x, earthY2 - height); isOnGround = true;}
				}
				else
				{
					// x2 * 4 / 24576 is the 6144-wide cell index. Example: x2 = 13000 gives cell
					// 2, so the right edge is pushed back to 12288 - 1.
					vx = 0; setPosition((x2 * 4 / 24576 + 0) * 24576 / 4 - width - 1, y);
				}
			}
			else if (!isOnGround && y2 - vy < earthY2 && vx > 0 && calcEarthY(x2 - vx) > earthY2 && !isFalling) {setStumble(true);}
			else {vy = 0; vx = 0; int cx = (x2 * 4 / 24576 + 0) * 24576 / 4 - width - 1; setPosition(cx, calcEarthY(cx) - height); isOnGround = true;}
		}
		// 左の壁
		else if (wh < 0)
		{
			if (eh == 1)
			{
				if (!isOnGround && y2 - vy < earthY1)
				{
					if (vx < 0 && calcEarthY(x1 - vx) > earthY1 && !isFalling) {setStumble(true);}
					else {vy = 0; setPosition(x, earthY1 - height); isOnGround = true;}
				}
				else
				{
					// The mirror case pushes x1 out to the start of the next cell, plus width.
					vx = 0; setPosition((x1 * 4 / 24576 + 1) * 24576 / 4 + width, y);
				}
			}
			else if (!isOnGround && y2 - vy < earthY1 && vx < 0 && calcEarthY(x1 - vx) > earthY1 && !isFalling) {setStumble(true);}
			else {vy = 0; vx = 0; int cx = (x1 * 4 / 24576 + 1) * 24576 / 4 + width; setPosition(cx, calcEarthY(cx) - height); isOnGround = true;}
		}
		// 床
		else if (eh != 0)
		{
			// 普通に着地
			if (!isDrop)
			{
				setPosition(x, calcEarthY((eh == 3 ? x : eh == 1 ? x1 : x2)) - height);
				// Touching ground while moving upward and not already grounded counts as hitting
				// the ground badly and stumbles.
				if (isOnGround || vy > 0) {vy = 0;} else {setStumble(true);}
				isOnGround = true;
			}
		}
		// 空中
		else {isOnGround = false;}
	}

	void setStumble(boolean damageFlag)
	{
		// The call does nothing while dead or already stumbling, so repeated hits within one
		// stumble cost no extra life.
		if (!isDead && state != 5)
		{
			count = 0;
			countAttack = 0; isAttacking = false;
			hasBoard = false;
			setState(5);
			// The knockback vx is always positive whatever the facing; unless options[0] is set,
			// damage costs 1024 life.
			vx = 72 * 8; vy = -2880;
			if (damageFlag && !WonderBoy.options[0]) {addLife(-256 * 4);}
		}
	}

	// 死亡
	void dying()
	{
		if (!isDead)
		{
			count = 0;
			isDead = true;
			countAttack = 0; isAttacking = false;
			isControllable = false;

			setState(6);
			// vy -3840 launches the death hop while isControllable stops the life drain.
			vx = 0; vy = -60 * 8 * 8;
		}
	}

	void setBurnOut()
	{
		if (!isDead)
		{
			count = 0;
			isDead = true;
			countAttack = 0; isAttacking = false;
			isControllable = false;

			setState(7);
			vx = 0; vy = -60 * 8 * 8;
		}
	}

	void draw()
	{
		if (isAttacking)
		{
			// The offsets +2304 - 3072 + 768 and +256 - 256 cancel, so x and y are unchanged after
			// drawing the board under the boy.
			if (hasBoard) {x += 256; y += 2304; drawImage(133); x -= 256; y -= 3072; drawImageBoy(countAttack == 0 ? 156 : 157); y += 768;}
			else {drawImageBoy(countAttack == 0 ? 141 : 142);}
		}
		else if (!isOnGround && !isRideOn && state != 5 && !isDead)
		{
			if (hasBoard) {y += 2304; drawImageBoy(133); y -= 3072; drawImageBoy(155); y += 768;}
			else {drawImageBoy(140);}
		}
		else
		{
			switch (state)
			{
				// 立ち
				case 0: drawImageBoy(135 + ((count >> 2) & 1)); break;
				// 歩行
				case 1:
					// While walking to the right, frame 158 is shown for 8 of every 128 frames.
					if (isRight && count % 128 >= 120) {drawImageBoy(158);}
					else {drawImageBoy(137 + (count & 3));}
					break;
				case 2:
				case 3: y += 2304; drawImageBoy(133); y -= 3072; drawImageBoy(151 + ((count >> 1) & 1)); y += 768; break;
				case 4: y += 2304; drawImageBoy(134); y -= 3072; drawImageBoy(153 + ((count >> 1) & 1)); y += 768; break;
				case 5:
					drawImageBoy((count >= 5 ? 140 : (isRight ? 145 : 146)));
					break;
				case 6: drawImageBoy(((count & 2) == 0 ? 143 : 144)); break;
				case 7: drawImageBoy((vy <= 0 ? 147 : (count & 2) == 0 ? 148 : 149)); break;
				case 8:
					if (count < 4)
					{
						drawImageBoy(140);
					}
					else
					{
						// State 8 from frame 4 onward is drawn directly at the boy's pixel
						// position, bypassing drawImageBoy.
						WonderBoy.drawImageBoy(WonderBoy.gcFrame, 150,
							(x >> 8) - cameraXByPixel, (y >> 8) - cameraYByPixel,
							GraphicsUtil.TRANS_NONE, Graphics.HCENTER|Graphics.VCENTER);
					}
					break;
			}
		}
	}

	// 残り体力を得点に変換
	int translateLifeToScore()
	{
		// Each call moves 256 life into 320 points after capping life at 8000; a remainder under
		// 256 is scaled by 10000 / 8000. Example: 200 gives 250.
		if (life > 8000) {life = 8000;}
		int s;
		if (life < 256) {s = life * 10000 / 8000; life = 0;}
		else {s = 320; addLife(-256);}
		return s;
	}
}
