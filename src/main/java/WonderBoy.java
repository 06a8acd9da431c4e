/*
 * Runs a side-scrolling platform game on a fixed 176×208 canvas. Each frame, doSync advances the
 * logic and drawSync renders it, and both dispatch on a three-level task state: the phase, the
 * step inside the phase, and a frame counter for that step. Handlers never change the current task
 * directly. setTask writes pending values and updateTask promotes them at the start of doSync, so
 * a change takes effect on the next frame, and a handler that sets nothing repeats its step. Logic
 * and drawing share nearly all state through static fields: image groups, the sprite table, maps,
 * actor pools, scores, options and the cursor. Key handlers fold device key codes into bit masks,
 * and the config methods persist scores, collected dolls, the highest unlocked stage and the
 * options as one 30-byte record.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class WonderBoy extends AgesBase
{
	int tp;
	/**
	 * Level 1 is the phase: 0 resets into loading, 2 loads, 3 is the logo, 4 is the title and 5 is
	 * the game. Level 2 is the step inside the phase, and level 3 counts frames within that step.
	 * next* values are pending and written by setTask; this* are current; prev* hold the previous
	 * frame's values.
	 */
	static int thisTask1, prevTask1, nextTask1;
	static int thisTask2, prevTask2, nextTask2;
	static int thisTask3, prevTask3, nextTask3;

	public static int loadSUBTask; // for loading sequence
	static boolean isExiting = false;

	/**
	 * wasPausing is copied from isPausing at the start of each doSync, so checkPause can tell the
	 * first paused frame from later ones.
	 */
	static boolean isPausing, wasPausing;
	static boolean isSetAutoFire;
	boolean angel;

	/**
	 * Set when the static layers must be rebuilt, for example on stage select or stage start. Each
	 * draw routine that consumes it clears it again.
	 */
	static boolean isRepaint;

	/**
	 * stage runs 0–31 and setStageNumber derives area and round from it. stageMax is the highest
	 * stage unlocked and is clamped to 27 on entering stage select.
	 */
	static int stage;
	static int area, round;
	static int stageMax;
	/**
	 * Stage whose background map slice is currently loaded. The starting value of -1 matches no
	 * stage, so the first loadStageResources call always loads.
	 */
	static int oldStage = -1;

	/**
	 * Group 0 is filled from files 1, 2 and 3 (slots 0–14, 15–20 and 21–27). Group 1 holds the
	 * stage backgrounds from file 5. Group 2 holds the title images from file 4.
	 */
	static Image[][] imgAll;
	/**
	 * Sprite table with six bytes per sprite index: image group, image within the group, source x,
	 * source y and two size bytes, read by drawImage.
	 */
	static byte[] imgData;
	/**
	 * Nulls every slot from last to first and then requests a collection, so the images can be
	 * reclaimed. An empty array only triggers the collection.
	 */
	static void disposeImage(Image[] imgGroup)
	{
		int i = imgGroup.length-1;
		while(i>=0)
		{
			imgGroup[i] = null;
			i--;
		}
		System.gc();
	}

	/**
	 * Player slots used by stopBgm and playBgm1. Slots left null are skipped by both.
	 */
	public static Player[] sound = new Player[12];

	/**
	 * mapBack holds four background slices (0–15, 16–25, 26–40 and 41–55), and only the slice for
	 * the current stage is kept loaded. mapFront holds the 21 entries from file 65.
	 */
	static byte[][] mapBack, mapFront;
	/**
	 * Fixed actor pools: 192 general actors, 3 companions and 2 weapon shots. The game loops
	 * iterate them from the highest index down.
	 */
	static Chr[] chrAll,chrCompany,chrWeapon;
	static ChrBoy chrBoy;

	static int [] hiscores;
	static int hiscore, prevScore, prevRest, prevLife;
	static int dolls;
	static boolean [] options;

	/**
	 * Cursor shared by every menu. Each screen resets it on its first frame (counter 0) before
	 * reading keys.
	 */
	static int cursol;

	/**
	 * scoreBonusTemp holds the round bonus from the previous frame; its use in the stage-clear
	 * bonus detects when the tally has stopped growing. The other two fields are the amounts still
	 * to be paid out.
	 */
	static int scoreBonusTemp, scoreRoundBonus, scoreDollBonus;

	/**
	 * When set, saveConfig reports success without writing anything.
	 */
	public static boolean cheater = false;

	/**
	 * The pools are created once here and reused for every stage. ChrBoy is also published to Chr
	 * so that actor code can reach the player.
	 */
	static
	{
		imgAll = new Image[3][];
		imgAll[0] = new Image[28];
		imgAll[1] = new Image[5];
		imgAll[2] = new Image[13];
		chrBoy = new ChrBoy();
		Chr.chrBoy = chrBoy;
		chrWeapon = new Chr[2];
		for( int i=0; i<2; i++ ) chrWeapon[i] = new Chr();
		chrCompany = new Chr[3];
		for( int i=0; i<3; i++ ) chrCompany[i] = new Chr();
		chrAll = new Chr[192];
		for( int i=0; i<192; i++ ) chrAll[i] = new Chr();
		mapBack = new byte[56][];
		mapFront = new byte[21][];
		options = new boolean[4];
		hiscores = new int[5];
	}

	public WonderBoy()
	{
		loadSUBTask = 0;
		// With MIDlet-Network equal to N, the game starts directly in the load phase. Otherwise it
		// starts at phase 0, which also primes the progress bar speed before switching to loading.
		nextTask1 = "N".equals(midlet.getAppProperty("MIDlet-Network"))? 2:0;
		nextTask2 = 0;
		nextTask3 = 0;
	}

	/**
	 * On the first paused frame this only sets the soft keys. After that, KEYSOFT1 resumes and
	 * KEYSOFT2 leaves through game step 2, which saves and returns to the title.
	 */
	void checkPause()
	{
		// A pause requested from outside (the doSync argument or keyPressed) is first seen here:
		// only the labels change and sound stops, and soft keys are not acted on until the next
		// frame.
		if(!wasPausing && isPausing)
		{
			AgesBase.setSoftKey( getString(26), getString(24) );
			soundSystem.stopSound();
		}
		else if(isPausing)
		{
			if( (softKey & KEYSOFT1) != 0 )
			{
				isPausing = false;
				if(options[2]) soundSystem.replaySound(angel);
				AgesBase.setSoftKey( getString(25), null );
			}
			else if( (softKey & KEYSOFT2) != 0 )
			{
				// Step 2 of the game phase clears the stage images, records the hiscore, saves and
				// then returns to the title.
				soundSystem.stopSound(); setTask(2, 0);
			}
		}
		else if((softKey&KEYSOFT1)!=0)
		{
			// KEYSOFT1 while running pauses immediately and stops sound. The next frame then takes
			// the middle branch and waits for a soft key.
			isPausing = true;	AgesBase.setSoftKey( getString(26), getString(24) );
			soundSystem.stopSound();
		}
	}
	public void doSync(boolean pause)
	{
		// Must run first so every handler below sees this frame's task and can only schedule the
		// next one.
		updateTask();
		//
		wasPausing = isPausing;
		// The argument can only set the pause flag here, never clear it; resuming goes through
		// checkPause or keyPressed.
		isPausing |= pause;
		// Latches angel once any active companion has type 60. It stays latched until
		// chrBoy.change clears it, and replaySound receives it.
		if(angel==false)
		{
			for (int i = 0; i < 3; i++)
			{
				if (chrCompany[i].isActive == true)
				{
					if (chrCompany[i].type == 60)
					{
						angel = true;
							break;
					}
				}
			}
		}
		// Clearing chrBoy.change and switching the music happen only when sound is enabled; angel
		// is reset in either case.
		if(chrBoy.change)
		{
			angel=false; if(options[2]){ soundSystem.stopSound();soundSystem.phrase.play(12,-1);chrBoy.change = false;Phrase.bgmIndex2=27;}
		}
		// Bit 1 comes from the 0 key and toggles sound. Music resumes only inside the game phase
		// at steps 5–15; anywhere else it is stopped.
		if((keyPush&1)!=0)
		{
			options[2] = !options[2];	if( !isPausing ){ if(options[2] && thisTask1==5 && 5<=thisTask2 && thisTask2<=15)soundSystem.replaySound(angel);else soundSystem.stopSound();}

		}
		if( !isPausing )
		{
			if(options[2]==true)soundSystem.checkPlayer();
		}
		//LOAD
		if(thisTask1==0){ loadprogressval=37;progresscounter=0;
			loadSUBTask = 0;

			setTask(2,0,0); }

		// Only sub-task 0 of loading does work; any other loadSUBTask value leaves the phase idle.
		if(thisTask1==2)
		{
			switch(loadSUBTask)
			{
			case 0:
				doTask1Load();
				break;
			default:
				break;
			}

		}else if(thisTask1==3){
			doTask1Logo();
		}
		//TITLE
		else if(thisTask1==4)doTask1Title();
		//GAME
		else if(thisTask1==5)doTask1Play();
		//
		// hiscore
		if( chrBoy.score>hiscore ) hiscore = chrBoy.score;
	}
	///////////////////////////////////////////////////////////////////////////
	// for Game BGM
	public void stopBgm()
	{
		try
		{
			// A MediaException from any one player ends the loop, so the players after it are not
			// stopped.
			for(int i=0;i<12;i++)
			{
				if(sound[i] != null)
				{
					sound[i].stop();
				}
			}
			}
		catch (MediaException e)
		{
			System.out.println("Error in stopping media");
		}
	}
	public void playBgm1(int i)
	{
		try
		{
			// Rewinds to the start before playing, so repeated calls restart the track. It does
			// nothing while paused, and media errors are swallowed.
			if (sound[i] != null && !isPausing)
			{
				sound[i].prefetch();
				sound[i].realize();
				sound[i].setMediaTime(0);
				sound[i].start();

			}
		}
		catch (javax.microedition.media.MediaException e)
		{}

	}
	static void playBgm(int index, int fadein, int times)
	{
		playSound(index,fadein, times);
	}

	static void playSound(int index, int fadein, int times)
	{
		// Index and fade-in are shifted by one before reaching the sound system. For example,
		// playBgm(2, 3, -1) becomes playSound(3, 4, -1).
		soundSystem.playSound( (1+index),fadein+1,times);
	}

	///////////////////////////////////////////////////////////////////////////
	// for Game Logic
	//
	static void updateTask()
	{
		// Promotes every pending level at once. If no handler called setTask last frame, next*
		// still equals this*, so the same step runs again.
		prevTask1 = thisTask1; thisTask1 = nextTask1;
		prevTask2 = thisTask2; thisTask2 = nextTask2;
		prevTask3 = thisTask3; thisTask3 = nextTask3;
	}
	static void setTask(int t3)
	{
		// The short forms take the missing levels from the current task, not the pending one. So
		// setTask(t3) after setTask(t2,t3) in the same frame undoes the step change, and the last
		// call in a frame wins.
		setTask(thisTask1,thisTask2,t3);
	}
	static void setTask(int t2,int t3)
	{
		setTask(thisTask1,t2,t3);
	}
	static void setTask(int t1,int t2,int t3)
	{
		nextTask1 = t1; nextTask2 = t2; nextTask3 = t3;
	}
	static void updateHiscores()
	{
		int score = chrBoy.score;
		// Keeps the five scores in descending order. Example: {500,400,300,200,100} with a score
		// of 350 stops at i=2, shifts 300 and 200 down, drops 100 and gives {500,400,350,300,200}.
		// A tie does not enter, and the player's score is zeroed only when it is inserted.
		for( int i=0; i<5; i++ )
		{
			if( score>hiscores[i] )
			{
				for( int j=3; j>=i; j-- ) hiscores[j+1] = hiscores[j];
				hiscores[i] = score;
				chrBoy.score = 0;
				return;
			}
		}
	}
	static int getBitCount(int bits)
	{
		int count = 0;
		// Each pass clears the lowest set bit, so the loop runs once per set bit. For example,
		// 0b1011 takes three passes and returns 3.
		for( ; bits!=0; bits &= bits-1 ) count++;
		return count;
	}
	//----------------------------------------------------------------------------
	// Logo
	//----------------------------------------------------------------------------
	static void doTask1Logo()
	{
		// The logo phase lasts a single frame: it builds the 176×208 offscreen image whose
		// Graphics becomes gc for all background drawing, then schedules the title.
		setTask( thisTask3+1 );
		setTask( 4, 0, 0 );
		System.gc();
		imgBg = Image.createImage( 176, 208 );
		gc = imgBg.getGraphics();
		gc.setFont( font );
		gcString = gc;
	}
	//----------------------------------------------------------------------------
	// Title
	//----------------------------------------------------------------------------
	void doTask1Title()
	{
		// The counter is advanced first, so any step change set later in this method overrides it.
		soundSystem.stopSound();
		int key = 0;
		setTask( thisTask3+1 );
		// Only one direction is handled per frame, with priority to a fire push and then repeats
		// of up, down, left and right. Each mask pairs two key bits; keyPressed sets the high one.
		if( (keyPush&0x10020)!=0 ) key = 0x10020;
		else if( (keyRepeat&0x1004)!=0 ) key = 0x1004;
		else if( (keyRepeat&0x8100)!=0 ) key = 0x8100;
		else if( (keyRepeat&0x2010)!=0 ) key = 0x2010;
		else if( (keyRepeat&0x4040)!=0 ) key = 0x4040;
		// Keeps only the bits of the five masks tested above.
		key &= 0x1f174;
		// Step 0 clears the soft keys and then falls into the image load below in the same frame.
		if( thisTask2==0 )
		{
			System.gc();
			setSoftKey( null, null );
			setTask( 1, 0 );
		}
		// Image
		if( thisTask2==0 || thisTask2==1 )
		{
			// Title images come from file 4. On success the title page (step 4) follows. On
			// failure the partly filled group is dropped and the pending step is retried next
			// frame.
			fileOpen( 4 );
			for( int i=0; i<imgAll[2].length; i++ ) imgAll[2][i] = loadImage();
			if( fileClose() ) setTask( 4, 0 );
			else disposeImage( imgAll[2] );
			System.gc();
		}
		// Step 2 is the menu's start choice: it frees the title images and then, via step 2 or 3,
		// enters the game phase at step 0.
		if( thisTask2==2 )
		{
			disposeImage( imgAll[2] );
			setTask( 3, 0 );
		}
		if( thisTask2==2 || thisTask2==3 ) setTask( 5, 0, 0 );
		// title pages
		if( (thisTask2==4 || thisTask2==5 || thisTask2==6 || thisTask2==7) && thisTask3!=0 )
		{
			// Input is ignored on the first frame of a page (counter 0). Left and right cycle
			// through pages 4–7 with wrap-around, for example left from 4 gives (0+3)%4+4 = 7 and
			// right from 7 gives (3+1)%4+4 = 4.
			int pages = 4;
			key &= 0x16070;
			if( (key&0x10020)!=0 || (softKey&KEYSOFT1)!=0 )
			{
				softKey = 0;
				setTask( 8, 0 );
			}
			if( (key&0x2010)!=0 ) setTask( (thisTask2-4+pages-1)%pages+4, 0 );
			if( (key&0x4040)!=0 ) setTask( (thisTask2-4+1)%pages+4, 0 );
		}
		// menu
		if( thisTask2==8 )
		{
			// Cursor 0 starts the game, 1 opens the configuration and 2 returns to the title
			// pages. Adding 3−1 before the modulo steps up from 0 to 2 without going negative.
			if( thisTask3==0 ) cursol = 0;
			else
			{
				key &= 0x19124;
				if( (key&0x10020)!=0 )
				{
					if( cursol==0 ) setTask( 2, 0 );
					if( cursol==1 ) setTask( 9, 0 );
					if( cursol==2 ) setTask( 4, 0 );
				}
				if( (key&0x1004)!=0 ) cursol = (cursol+3-1)%3;
				if( (key&0x8100)!=0 ) cursol = (cursol+1)%3;
			}
		}
		// Configuration
		if( thisTask2==9 )
		{
			// Returning from the reset dialog (step 10) puts the cursor back on the reset line
			// (4).
			if( thisTask3==0 ) cursol = prevTask2==10 ? 4 : 0;
			else
			{
				// Rows 0–3 toggle an option on fire, left or right. Row 4 opens the reset dialog
				// and row 5 saves and leaves, and both respond to fire only.
				if( (key&0x16070)!=0 )
				{
					if( 0<=cursol && cursol<=3 )
					{
						options[cursol] = !options[cursol];
					}
					else
					{
						key &= 0x10020;
						if( (key&0x10020)!=0 )
						{
							if( cursol==4 ) setTask( 10, 0 );
							if( cursol==5 )
							{
								saveConfig();
								setTask( 8, 0 );
							}
						}
					}
				}
				// Six rows wrap, so moving up from row 0 lands on row 5.
				if( (key&0x1004)!=0 ) cursol = (cursol+6-1)%6;
				if( (key&0x8100)!=0 ) cursol = (cursol+1)%6;
			}
		}
		// reset / quit confirmation
		if( thisTask2==10 || thisTask2==11 )
		{
			// Both dialogs open with the cursor on the second choice (1), so a single fire press
			// does not reset or quit.
			if( thisTask3==0 ) cursol = 1;
			else
			{
				key &= 0x19124;
				if( (key&0x10020)!=0 )
				{
					if( thisTask2==11 )
					{
						if( cursol==0 )
						{
							destroyApp( false );
							notifyDestroyed();
						}
						else setTask( 8, 0 );
					}
					else
					{
						setTask( 9, 0 );
						if( cursol==0 ) resetConfig();
					}
				}
				// 0x9104 is the union of the up and down masks, and either one flips the cursor
				// between 0 and 1.
				if( (key&0x9104)!=0 ) cursol = (cursol+1)&1;
			}
		}
	}
	//----------------------------------------------------------------------------
	// Game
	//----------------------------------------------------------------------------
	void doTask1Play()
	{
		// After stage select, soft keys go through checkPause. While paused the step handler is
		// skipped entirely, so counters, actors and music timing freeze.
		if( thisTask2>4 )
		{
			if( thisTask2!=7 && thisTask2!=8 && thisTask2!=6 && thisTask2!=5 && thisTask1!=5 ) softKey = 0;
			else checkPause();
			if( isPausing )
			{
				if( thisTask1==5 ) return;
				isPausing = false;
			}
		}
		setTask( thisTask3+1 );
		switch( thisTask2 )
		{
		case 0: setTask( 1, 0 ); break;
		case 1: break;
		// Leaving the game: drops the background group and the images from file 3, records the
		// score, saves, and goes back to the title. The later setTask(4,0,0) overrides
		// setTask(3,0).
		case 2:
			isQuit = false;
			disposeImage( imgAll[1] );
			for( int i=21; i<28; i++ ) imgAll[0][i] = null;
			setTask( 3, 0 );
			updateHiscores();
			saveConfig();
			setTask( 4, 0, 0 );
			return;
		case 3:
			updateHiscores();
			saveConfig();
			setTask( 4, 0, 0 );
			return;
		case 4: doTask2PlayStageSelect(); return;	// STAGE SELECT
		case 5: case 6: doTask2PlayStartStage(); return;	// STAGE START
		case 7: doTask2PlayPlay(); return;	// PLAY
		case 8: doTask2PlayAngelDeath(); return;
		case 9: doTask2PlayStageClear(); return;	// STAGE CLEAR
		case 10: case 12: doTask2PlayStageClearBonus(); return;	// ST CL BONUS
		case 11: doTask2PlayAllClear(); return;	// ALL CLEAR
		case 13: doTask2PlayTheEnd(); return;	// THE END
		case 14: doTask2PlayDead(); return;	// DEAD
		case 15: doTask2PlayGameOver(); return;	// GAME OVER
		case 16: doTask2PlayContinue(); return;	// CONTINUE
		default: return;
		}
		// Reached only from steps 0 and 1, since every other case returns.
		doTask2PlayLoad();
	}
	static void doTask2PlayLoad()
	{
		// Counter 0 reloads group-0 slots 21–27 from file 3, and counter 1 loads the 21 mapFront
		// entries from file 65. A failed close leaves the counter unchanged so the same load is
		// retried next frame.
		if( thisTask3==0 )
		{
			fileOpen( 3 );
			for( int i=21; i<28; i++ ) imgAll[0][i] = loadImage();
			if( !fileClose() ) setTask( thisTask3 );
		}
		if( thisTask3==1 )
		{
			fileOpen( 65 );
			for( int i=0; i<21; i++ ) mapFront[i] = loadResource();
			if( !fileClose() )
			{
				setTask( thisTask3 );
				return;
			}
			setTask( 4, 0 );
		}
	}
	static void doTask2PlayStageSelect()
	{
		if( thisTask3==0 )
		{
			isRepaint = true;
			setSoftKey( getString(24), null );
			Chr.setCamera( 0, 0 );
			chrBoy.init( 0, 20736, 21504, false );
			isSetAutoFire = true;
			// stageMax is capped at 27 and the selected stage is pulled back inside the cap.
			if( stageMax>27 )
			{
				stageMax = 27;
				if( stage>27 ) stage = 27;
			}
			// Also loads the background slice for the stage now shown.
			setStageNumber( stage%(stageMax+1) );
		}
		else
		{
			// KEYSOFT1 leaves for the title through step 2. Fire starts the stage at step 5 and
			// clears any pause.
			if( (softKey&KEYSOFT1)!=0 ) setTask( 2, 0 );
			else if( (keyPush&0x10020)!=0 )
			{
				setTask( 5, 0 );
				setSoftKey( getString(25), null );
				isPausing = false;
			}
			else
			{
				// stepping back by stageMax wraps to the previous stage
				if( (keyRepeat&0x2010)!=0 ) stage += stageMax;
				else if( (keyRepeat&0x4040)!=0 ) stage++;
				// setStageNumber writes the reduced value back into stage, so stage stays within
				// 0..stageMax between frames.
				setStageNumber( stage%(stageMax+1) );
			}
			chrBoy.act();
		}
	}
	void doTask2PlayStartStage()
	{
		// Step 5 is a fresh stage start and step 6 restarts after death or continue. Both share
		// the counter-0 setup and the 44-frame lead-in.
		if( thisTask3==0 )
		{
			saveConfig();
			isRepaint = true;
			Chr.init( stage );
			if( thisTask2==5 )
			{
				disposeImage( imgAll[1] );
				fileOpen( 5 );
				// File 5 holds four stage backgrounds followed by one shared image. Skipping back
				// entries, loading one, then skipping 4−back−1 lands on the fifth. Example: back=2
				// skips 2, loads background 2, skips 1 and loads the shared image into slot 4.
				byte back = Chr.backImage[stage];
				skipResource( back );
				imgAll[1][back] = loadImage();
				skipResource( 4-back-1 );
				imgAll[1][4] = loadImage();
				if( !fileClose() )
				{
					setTask( thisTask3 );
					return;
				}
				System.gc();
				// The background and the overlay are painted once onto gc; the play draw routines
				// then work over this layer.
				gc.drawImage( imgAll[1][back], 0, 0, Graphics.LEFT|Graphics.TOP );
				gc.drawImage( imgAll[1][4], 0, 0, Graphics.LEFT|Graphics.TOP );
				chrBoy.initClear();
				// Actors with attr 2 get one act call before play begins.
				for( int i=191; i>=0; i-- )
				{
					if( chrAll[i].attr==2 ) chrAll[i].act();
				}
			}
			else
			{
				// Coming from the continue screen (step 16) uses the continue reset; any other
				// restart uses the death reset.
				if( prevTask2==16 ) chrBoy.initContinue();
				else chrBoy.initDead();
				// The camera trails the player by 15360 units (60 pixels after the >>8 shift used
				// for screen coordinates). At the start x of 18432 this gives the fixed camera of
				// 3072.
				if( chrBoy.x==18432 ) Chr.setCamera( 3072, 0 );
				else Chr.setCamera( chrBoy.x-18432+3072, 0 );
				// Rounds the player's x to the nearest multiple of 393216. Example: x=600000 gives
				// (600000+196608)/393216 = 2, so restartX is 786432. Actors left of that are
				// removed.
				int restartX = (chrBoy.x+196608)/393216*393216;
				for( int i=191; i>=0; i-- )
				{
					if( chrAll[i].x<restartX ) chrAll[i].die();
					else if( chrAll[i].attr==2 ) chrAll[i].act();
				}
			}
			Chr.clear( chrWeapon );
			Chr.clear( chrCompany );
			// Round 3 of every area uses its own music and a fade value of 3 instead of 11.
			if( round==3 ) playBgm( 2, 3, -1 );
			else playBgm( 5, 11, -1 );
		}
		else if( thisTask3==44 ) setTask( 7, 0 );
		if( thisTask2==5 )
		{
			// The player walks in from x=0 to 18432 over 44 frames and appears from frame 12;
			// counter 22 gives x=9216. Stage 0 starts at the final position.
			int x = stage==0 ? 18432 : 18432*thisTask3/44;
			chrBoy.isVisible = thisTask3>=12;
			chrBoy.setPositionFromGround( x, 0 );
		}
		chrBoy.act();
		Chr.moveCamera( chrBoy );
	}
	void doTask2PlayPlay()
	{
		// During play a fire push toggles auto fire rather than attacking directly, and the first
		// option decides whether that toggle matters.
		if( (keyPush&0x10020)!=0 ) isSetAutoFire = !isSetAutoFire;
		if( options[1] )
		{
			// With auto fire on, fire is always held, and on every fifth frame of commonCounter a
			// fresh fire push is added.
			chrBoy.act( keyData|0x10020,
					isSetAutoFire && commonCounter%5==0 ? keyPush|0x10020 : keyPush );
		}
		// 5 and select set 0x10000, while ChrBoy.checkAttack throws on 0x20.
		else chrBoy.act( keyData, (keyPush&0x10000)!=0 ? keyPush|0x20 : keyPush );
		// Order matters: actors move before the player's hit check, and shots move before their
		// own hit check, so hits use this frame's positions.
		for( int i=191; i>=0; i-- ) chrAll[i].act();
		chrBoy.checkAllHit( chrAll );
		for( int i=1; i>=0; i-- ) chrWeapon[i].act();
		for( int i=1; i>=0; i-- ) chrWeapon[i].checkWeaponIsHit( chrAll );
		Chr.moveCamera( chrBoy );
		if( chrBoy.isDead ) setTask( 14, 0 );
		for( int i=2; i>=0; i-- )
		{
			chrCompany[i].act();
			// A companion in state 1 hands over to step 8, which runs only companions for 20
			// frames. Type 60 also switches the music.
			if( chrCompany[i].state==1 )
			{
				setTask( 8, 0 );
				if( chrCompany[i].type==60 ) playBgm( 10, round==3 ? 3 : 11, -1 );
			}
		}
		// Round 3 ends when the player has the item while riding. Other rounds end when the camera
		// reaches x=1527295, the same limit drawPlayArea clips against.
		if( round==3 )
		{
			if( chrBoy.hasTinasItem && chrBoy.isRideOn )
			{
				// Stage 31, or stage 27 without all 28 doll bits (0xfffffff, stages 0–27) across
				// this run and earlier saves, leads to the all-clear ending (11). Anything else
				// leads to a normal clear (9).
				if( stage!=31 && (stage!=27 || ((chrBoy.doll|dolls)&0xfffffff)==0xfffffff) ) setTask( 9, 0 );
				else setTask( 11, 0 );
			}
			if( 1327104<=chrBoy.x && chrBoy.x<=1339392 ) playBgm( 1, 26, -1 );
		}
		else if( Chr.cameraX==1527295 ) setTask( 9, 0 );
	}
	static void doTask2PlayAngelDeath()
	{
		for( int i=2; i>=0; i-- )
		{
			// Only companions in states 1 or 2 keep moving during this pause in play.
			if( chrCompany[i].state==1 || chrCompany[i].state==2 ) chrCompany[i].act();
		}
		if( thisTask3==20 ) setTask( 7, 0 );
	}
	void doTask2PlayStageClear()
	{
		// While the player is on screen, the counter is held at 0, so this block and the companion
		// check below run every frame until the player walks off.
		if( thisTask3==0 )
		{
			chrBoy.isControllable = false;
			playBgm( 9, 26, 1 );
		}
		if( Chr.calcVisible(chrBoy) )
		{
			// Key bit 64 belongs to the right-move mask, so without the board the player is walked
			// right automatically.
			chrBoy.act( chrBoy.hasBoard ? 0 : 64, 0 );
			for( int i=191; i>=0; i-- ) chrAll[i].act();
			chrBoy.checkAllHit( chrAll );
			for( int i=1; i>=0; i-- ) chrWeapon[i].act();
			for( int i=1; i>=0; i-- ) chrWeapon[i].checkWeaponIsHit( chrAll );
			if( thisTask3==0 )
			{
				for( int i=2; i>=0; i-- )
				{
					// Each companion of type 61 is turned into type 20 and awards score-table
					// entry 10.
					if( chrCompany[i].type==61 )
					{
						chrBoy.hasDeath = false;
						chrBoy.addScore( Chr.scoreChrTable[10] );
						chrCompany[i].init( 20, chrCompany[i].x, chrCompany[i].y, false );
						chrCompany[i].isActive = true;
					}
					chrCompany[i].act();
				}
			}
			// hold the counter until the boy leaves the screen
			setTask( 0 );
			return;
		}
		// After the player leaves the screen, 12 frames pass (the wipe drawn by
		// drawTask2PlayStageClear) before the bonus tally.
		if( thisTask3==12 ) setTask( 10, 0 );
	}
	static void doTask2PlayStageClearBonus()
	{
		// Counter timeline: 0–31 build the round bonus; 48–87 pay it out; 96 decides the doll
		// bonus; 105–144 pay that out; 172 moves on. The jumps below skip the idle gaps.
		if( thisTask3==0 )
		{
			scoreRoundBonus = 0;
			scoreDollBonus = 0;
		}
		// Each frame adds the score converted from remaining life. Once a frame adds nothing, the
		// total equals last frame's value and the counter jumps to 32.
		if( 0<=thisTask3 && thisTask3<=31 )
		{
			scoreRoundBonus += chrBoy.translateLifeToScore();
			if( scoreRoundBonus==scoreBonusTemp ) setTask( 32 );
			else scoreBonusTemp = scoreRoundBonus;
		}
		else if( 48<=thisTask3 && thisTask3<=87 )
		{
			// Pays 250 per frame and then the remainder. Example: 1100 pays 250 on frames 48–51,
			// leaving 100, which is paid at frame 52 before jumping to 88.
			if( scoreRoundBonus<250 )
			{
				chrBoy.addScore( scoreRoundBonus );
				scoreRoundBonus = 0;
				setTask( 88 );
			}
			else
			{
				chrBoy.addScore( 250 );
				scoreRoundBonus -= 250;
			}
		}
		else if( thisTask3==96 )
		{
			// Step 10 gives a doll bonus only if this stage's doll bit is set, and then reuses the
			// round bonus total as its value. Step 12 pays 10000 per doll collected.
			if( thisTask2==10 )
			{
				if( (chrBoy.doll&(1<<stage))!=0 )
				{
					dolls |= 1<<stage;
					scoreDollBonus = scoreBonusTemp;
				}
				else setTask( 145 );
			}
			else scoreDollBonus = getBitCount( chrBoy.doll )*10000;
		}
		else if( 105<=thisTask3 && thisTask3<=144 )
		{
			// setTask(105) holds the counter at 105 until less than 250 is left, so the payout
			// length depends on the amount.
			if( scoreDollBonus<250 )
			{
				chrBoy.addScore( scoreDollBonus );
				scoreDollBonus = 0;
				setTask( 145 );
			}
			else
			{
				chrBoy.addScore( 250 );
				scoreDollBonus -= 250;
				setTask( 105 );
			}
		}
		else if( thisTask3==172 )
		{
			// Advancing the stage through setStageNumber also raises stageMax, which unlocks the
			// next stage for stage select.
			setTask( thisTask2==10 ? 5 : 13, 0 );
			setStageNumber( stage+1 );
		}
	}
	void doTask2PlayAllClear()
	{
		if( thisTask3==0 )
		{
			chrBoy.isControllable = false;
			playBgm( 0, 26, -1 );
		}
		chrBoy.act( 64, 0 );
		for( int i=191; i>=0; i-- ) chrAll[i].act();
		chrBoy.checkAllHit( chrAll );
		for( int i=1; i>=0; i-- ) chrWeapon[i].act();
		for( int i=1; i>=0; i-- ) chrWeapon[i].checkWeaponIsHit( chrAll );
		// Once stopped in state 8, the sequence waits for the player's own count to reach 72.
		// drawTask2PlayAllClear fades from count 60 to 72.
		if( chrBoy.state==8 )
		{
			if( chrBoy.count>=72 ) setTask( 12, 0 );
		}
		else if( chrBoy.x>1551360 )
		{
			chrBoy.setPosition( 1551360, chrBoy.y );
			chrBoy.vx = 0;
			chrBoy.vy = 0;
			chrBoy.setState( 8 );
		}
	}
	void doTask2PlayTheEnd()
	{
		if( thisTask3==0 )
		{
			playBgm( 4, 26, 1 );
			// Unless the first option is set, each remaining life is converted into 100000 points
			// before rest is cleared.
			if( !options[0] ) chrBoy.addScore( chrBoy.rest*100000 );
			chrBoy.rest = 0;
		}
		if( thisTask3==56 ) playBgm( 7, 8, -1 );
		if( (keyPush&0x10020)!=0 )
		{
			soundSystem.stopSound();
			setTask( 2, 0 );
		}
	}
	void doTask2PlayDead()
	{
		if( thisTask3==0 ) playBgm( 6, 26, 1 );
		else
		{
			// At frame 56 with no lives left the game-over screen follows; otherwise the stage
			// restarts at frame 68.
			if( thisTask3==56 && chrBoy.rest==0 ) setTask( 15, 0 );
			if( thisTask3==68 ) setTask( 6, 0 );
		}
		// The player gets no keys and no hit check, while actors, shots and companions keep
		// moving.
		chrBoy.act( 0, 0 );
		for( int i=191; i>=0; i-- ) chrAll[i].act();
		for( int i=1; i>=0; i-- ) chrWeapon[i].act();
		for( int i=1; i>=0; i-- ) chrWeapon[i].checkWeaponIsHit( chrAll );
		for( int i=2; i>=0; i-- ) chrCompany[i].act();
	}
	void doTask2PlayGameOver()
	{
		// The game-over screen lasts 80 frames before the continue prompt.
		if( thisTask3==0 ) playBgm( 4, 26, 1 );
		else if( thisTask3==80 ) setTask( 16, 0 );
	}
	static void doTask2PlayContinue()
	{
		// When isQuit is set the prompt asks about quitting, and the cursor starts on the second
		// choice.
		if( thisTask3==0 )
		{
			if( !isQuit ) cursol = 0;
			else cursol = 1;
		}
		else if( (keyPush&0x10020)!=0 )
		{
			// Choice 0 either quits or continues at the restart step after recording the score.
			// Choice 1 either cancels the quit and resumes play or returns to the title.
			if( cursol==0 )
			{
				if( isQuit ) setTask( 2, 0 );
				else
				{
					setTask( 6, 0 );
					updateHiscores();
				}
			}
			else if( isQuit )
			{
				isQuit = false;
				setTask( 7, 0 );
				// Also writes the current step directly, so anything reading thisTask2 before the
				// next updateTask already sees the play step.
				thisTask2 = 7;
			}
			else setTask( 2, 0 );
		}
		else if( (keyPush&0x4040)!=0 ) cursol = 1;
		else if( (keyPush&0x2010)!=0 ) cursol = 0;
	}
	///////////////////////////////////////////////////////////////////////////
	// for Game Rendering
	//
	public void drawSync(boolean redraw)
	{
		// A redraw request also forces each game screen to rebuild its static layers.
		isRepaint |= redraw;


		if(redraw)gcFrame.setColor(0x000000); //画面クリア
		if(redraw)gcFrame.fillRect(0,0,176,208);
		// Nothing is drawn while both current and pending phase are 0.
		if(thisTask1==0&&nextTask1==0){ }else
		if(thisTask1==2){ drawLoad(loadprogressval); }else
		if(thisTask1==3){
			gcFrame.setColor(0x000000);
			gcFrame.fillRect(0, 0, AgesBase.canvas.getWidth(), AgesBase.canvas.getHeight());
		}else
		if(thisTask1==4)drawTask1Title();else if(thisTask1==5)drawTask1Play();
	}

	//----------------------------------------------------------------------------
	//
	//----------------------------------------------------------------------------
	static void drawTask1Logo()
	{
		// On the first call this only loads the image; drawing starts on the next call, once imgBg
		// is set.
		if(imgBg != null)
		{
			gcFrame.setColor(0xffffff);
			gcFrame.fillRect(0,0,17,208);
			gcFrame.setClip(0,0,176,208);
			gcFrame.drawImage(imgBg,88,104,Graphics.HCENTER|Graphics.VCENTER);
		}else{
			try{	imgBg = Image.createImage("/logo.png"); }catch(Exception e){ }
		}
	}
	//----------------------------------------------------------------------------
	// Load
	//----------------------------------------------------------------------------
	void doTask1Load()
	{
		// Image
		if(thisTask2==0)setTask( 1, 0 );
		// Each load step advances only when its file closes successfully. A failed step runs again
		// next frame, and since thisTask2 does not change within a frame, only one step runs per
		// frame.
		if(thisTask2==1){ fileOpen(1);
		for(int i=0;i<15;i++){imgAll[0][i] = loadImage();}

		if( fileClose() ) setTask( 2, 0 );
		}
		if(thisTask2==2){ fileOpen(2); for(int i=15;i<21;i++){imgAll[0][i] = loadImage();} if( fileClose() ) setTask( 3, 0 );}
		// Resource
		if(thisTask2==3){ fileOpen( 7 );
		Chr.backImage = loadResource();
		Chr.blockData=loadResource();
		Chr.chrData=loadResource();
		Chr.egg=loadResource();
		imgData = loadResource();
		Chr.mapTypeArray = loadResource();
		for(int i=0;i<11;i++){Chr.mapDataArray[i]=loadResource();}
		for(int i=0;i<11;i++){Chr.placement[i]=loadResource();}
		Chr.scoreAngelTable=loadResource();
		Chr.tSinCos=loadResource();
		if( fileClose() ) setTask( 4, 0 ); }
		if(thisTask2==4){

			// Step 4 creates sound entries 1 to 12.
			for( int i=0; i<12; i++ ) soundSystem.createSound(i+1);
			setTask( 5, 0 );
		}
		if(thisTask2==5){
			// Loading waits here until the saved record can be read; the best score in the table
			// becomes the displayed hiscore.
			if( 	loadConfig() )
			{hiscore = hiscores[0]; setTask( 6, 0 );
			}
		}
		if(thisTask2==6) setTask(3,0,0);

		System.gc();
	}
	//----------------------------------------------------------------------------
	// Title 描画
	//----------------------------------------------------------------------------
	static void drawTask1Title()
	{
		gcFrame.setFont( Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM) );
		if( thisTask2==4 ){
			// The gc title layer is rebuilt only on repaint or on the page's first frame. The
			// frame is refilled and the layer copied every frame.
			if( isRepaint || thisTask3==0 ){
				drawTitleBackground();
				// title
				drawTitleTitle();
			}
			gcFrame.setColor( 0x000000 ); gcFrame.fillRect( 0, 0, 176, 208 );
			// icon
			setGameOrigin();	drawBgToFrame( 0, 0, 176, 208, 0, 0 );
			drawImage( gcFrame, 251, 201, 126 );
			for( int i=3; i>=0; i-- )
			{
				// Each group of four icons cycles every two frames by rotating the index with &3.
				drawImage(gcFrame, 252 + ((i - (commonCounter/2)) & 3), 22, 97 +(2 * (i+1)));
				drawImage(gcFrame, 257 + ((i - (commonCounter/2)) & 3), 53,132+ (2 * (i+1)));
			}
			drawImage( gcFrame, 256, 22, 97 );
			drawImage( gcFrame, 261, 53, 132 );
			// commonCounter&0x10 is either 0 or 16, so the text shows for 16 frames and hides for
			// 16.
			if((AgesBase.commonCounter&0x10)>7){					gcFrame.setFont( Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL) );
					AgesBase.setStringGc( gcFrame );
					AgesBase.drawString(0xff0000, AgesBase.getString(101), 81, 163,
							Graphics.TOP|Graphics.HCENTER);
			}
			drawPageCursol( gcFrame, 81, 100, 162 );

		}
//CONTROLS
if(thisTask2 == 5 )
		{

drawTitleBackground();
setGameOrigin();	drawBgToFrame( 0, 0, 176, 208, 0, 0 );
AgesBase.setStringGc( gcFrame );
AgesBase.drawString(0xffff, 22, 64, 3);
gcFrame.setFont( Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL) );

AgesBase.drawString(0xffffff,"5\u2026Axe", 15+15,27);
AgesBase.drawString(0xffffff,"^,1,2,3,7,9...Up", 15+15,49);
AgesBase.drawString(0xffffff,"<,4\u2026Move Left", 15+15,71);
AgesBase.drawString(0xffffff,">,6\u2026Move Right", 15+15,93);
AgesBase.drawString(0xffffff,"0...Sound On/Off", 15+15,115);
drawPageCursol( gcFrame, 81, 100, 162 );
		}
		//HIGH SCORE

		if(thisTask2 == 6)
		{
			if(isRepaint || thisTask3 == 0)drawTitleBackground();
			setGameOrigin();drawBgToFrame( 0, 0, 162, 200, 0, 0 );

				  AgesBase.setStringGc( gcFrame );
				    	// Centres within the 162-pixel area; a string 60 pixels wide starts at
				    	// x=51.
				    	AgesBase.drawString(0xffff, 48, (162-font.stringWidth(getString(48)))>>1, 5);
			for(int i=49;i<=53;i++)
			{
				// Strings 49–53 label the five ranks, drawn 30 pixels apart starting at y=30, with
				// each score right-aligned at x=147.
				AgesBase.drawString(0xffffff,i, 15,30+ (15*((i-49)*2)));
				AgesBase.drawString(0xffffff, new StringBuffer().append(hiscores[i-49]).toString() , 162-15, 30+(15*((i-49)*2)), Graphics.TOP|Graphics.RIGHT);
				}
			drawPageCursol( gcFrame, 81, 100, 162 );		}

//CREDITS
		if(thisTask2 == 7)
		{
			drawTitleBackground();
			setGameOrigin();drawBgToFrame( 0, 0, 176, 208, 0, 0 );

			AgesBase.setStringGc( gcFrame );
			AgesBase.drawString(0xffff, 78, (162-font.stringWidth(getString(78)))>>1, 3);
			gcFrame.setFont( Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL) );
			AgesBase.drawString(0xffffff,"ACME GAMES",81, 27,Graphics.TOP|Graphics.HCENTER);
			AgesBase.drawString(0xffffff,"Version 1.0",81, 42,Graphics.TOP|Graphics.HCENTER);
			AgesBase.drawString(0xffffff,"",81, 57,Graphics.TOP|Graphics.HCENTER);
			AgesBase.drawString(0xffffff,"Use of this program",81, 72,Graphics.TOP|Graphics.HCENTER);
			AgesBase.drawString(0xffffff,"is subject to the",81, 87,Graphics.TOP|Graphics.HCENTER);
			AgesBase.drawString(0xffffff,"software license terms",82, 102,Graphics.TOP|Graphics.HCENTER);
			AgesBase.drawString(0xffffff,"set in its entirety at:",82, 117,Graphics.TOP|Graphics.HCENTER);
			AgesBase.drawString(0xffffff,"www.acmegames.example",81, 132,Graphics.TOP|Graphics.HCENTER);
			AgesBase.drawString(0xffffff,"",81, 147,Graphics.TOP|Graphics.HCENTER);
			AgesBase.drawString(0xffffff,"(c) 2005 ACME STUDIOS",82, 162,Graphics.TOP|Graphics.HCENTER);
			AgesBase.drawString(0xffffff,"All rights reserved",82, 177,Graphics.TOP|Graphics.HCENTER);
			drawPageCursol( gcFrame, 81, 100, 162 );
		}
		// menu
		if( thisTask2==8 )
		{
			gcFrame.setFont( Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL) );
		if( isRepaint || thisTask3==0 ){
				drawTitleBackground();
				// title
				drawTitleTitle();
				drawWindow( gc, 24, 93, 117, 55 );
			}
			setGameOrigin();	drawBgToFrame( 0, 0, 162, 200, 0, 0 );
			drawWindowIcon2( gcFrame, 35, 105, cursol );
			drawWindowText( gcFrame, 44, 107,18,1);
			drawWindowText( gcFrame, 44, 120,20,1);
			drawWindowText( gcFrame, 44, 133,23,1);
		}
		//Configuration
			if( thisTask2==9 )
		{
			drawTitleBackground();
			setGameOrigin();	drawBgToFrame( 0, 0, 162, 200, 0, 0 );
			gcFrame.setFont( Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL) );
			drawWindowText( gcFrame, 21, 43, 55, 6 );
			gcFrame.setFont( Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM) );
			AgesBase.drawString(0xffff, 54, (162-font.stringWidth(getString(54)))>>1, 9);
			// icons
			drawWindowIcon( gcFrame, 12, 41, cursol );

			// seting texts
gcFrame.setFont( Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL) );
	AgesBase.setStringGc( gcFrame );
			// Each option has a pair of strings, selected as 61 or 62 plus twice the row. Option 2
			// on shows string 65.
			for( int i=3; i>=0; i-- )
				AgesBase.drawString(0xffff00, (options[i]?61:62) + (i<<1), 152, 43+(15*i), Graphics.VCENTER|Graphics.RIGHT);

		}
if(thisTask2 == 10)
{
	if(isRepaint || thisTask3 == 0){
	drawTitleBackground();
	gc.setFont( Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL) );
	}
	gcFrame.setFont( Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL) );
	setGameOrigin();	drawBgToFrame( 0, 0, 162, 200, 0, 0 );
	// icons
	drawWindowIcon( gcFrame, 50, 71, cursol );
	AgesBase.setStringGc( gcFrame );
	for( int i=70; i>=69; i-- )
	{
		AgesBase.drawString(0xffffff, i, 22, 32+(12*(i-69))+5, Graphics.VCENTER|Graphics.LEFT);
		drawWindowText( gcFrame, 60, 73, 71, 2 );
	}
}
if(thisTask2 == 11)
{
	if(isRepaint || thisTask3 == 0){
	drawTitleBackground();
	drawTitleTitle();
	drawWindow( gc, 24, 93, 117, 85 );
	}
	setGameOrigin();	drawBgToFrame( 0, 0, 162, 200, 0, 0 );
	drawWindowIcon( gcFrame, 57, 134, cursol );
	gcFrame.setFont( Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL) );
	AgesBase.setStringGc( gcFrame );
	drawWindowText( gcFrame, 36, 120, 102, 1 );
	drawWindowText( gcFrame, 67, 136, 103, 2 );
		}
	}
	static void drawTitleBackground()
	{
		// The dark fill is covered by the second fill. Pages 5–7 get the blue shade and every
		// other screen the light one.
		gc.setColor( 0x210000 );
		gc.fillRect( 0, 0, 176, 208 );
		switch( thisTask2 )
		{
		case 5: case 6: case 7:
			gc.setColor( 0x4a4ab5 );
			break;
		default:
			gc.setColor( 0xdbdbb6 );
			break;
		}
		gc.fillRect( 0, 0, 176, 208 );
	}
	static void drawTitleMessage(int titleId, int firstId, int lastId)
	{
		drawTitleBackground();
		setGameOrigin();	drawBgToFrame( 0, 0, 162, 200, 0, 0 );
		AgesBase.setStringGc( gcFrame );
		AgesBase.drawString(0xffff, titleId, (162-font.stringWidth(getString(titleId)))>>1, 3);
		gcFrame.setFont( Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL) );
		for( int i=firstId; i<=lastId; i++ )
			AgesBase.drawString(0xffffff, i, (162-font.stringWidth(getString(i)))>>1, 27+15*(i-firstId));
	}
	static void drawTitleTitle()
	{
		drawImage( gc, 250, 43, 6 );
		drawImage( gc, 204, 29, 45 );
		drawImage( gc, 262, 3, 180 );
	}
	static void drawWindow(Graphics g, int x, int y, int width, int height)
	{
		g.setColor( 0x4a4ab5 );
		g.fillRect( x, y, width, height );
		// corner marks
		g.setColor( 0xb5b5ff );
		// Four 5×5 squares mark the corners, with one more rectangle inset three pixels.
		g.drawRect( x+1, y+1, 5, 5 );
		g.drawRect( x+1, y+height-7, 5, 5 );
		g.drawRect( x+width-7, y+1, 5, 5 );
		g.drawRect( x+width-7, y+height-7, 5, 5 );
		g.setColor( 0x6bdeff );
		g.drawRect( x+3, y+3, width-7, height-7 );
	}
	static void drawWindowIcon(Graphics g, int x, int y, int line)
	{
		// commonCounter>>2&1 is 0 for four frames and 1 for the next four, so the icon bobs by one
		// pixel. Rows are 15 pixels apart here and 13 in drawWindowIcon2.
		drawImage( g, 201, x+(commonCounter>>2&1), y+(15*line+2), GraphicsUtil.TRANS_NONE, Graphics.VCENTER|Graphics.HCENTER );
	}
	static void drawWindowIcon2(Graphics g, int x, int y, int line)
	{
		drawImage( g, 201, x+(commonCounter>>2&1), y+(13*line+2), GraphicsUtil.TRANS_NONE, Graphics.VCENTER|Graphics.HCENTER );
	}
	static void drawWindowText(Graphics g, int x, int y, int strId, int lines)
	{
		AgesBase.setStringGc( g );
		// Draws strings strId to strId+lines−1 from the bottom line up, 15 pixels apart. A count
		// of zero draws nothing.
		while( --lines>=0 )
			AgesBase.drawString(0xffffff, strId+lines, x, y+lines*15, Graphics.VCENTER|Graphics.LEFT);
	}
	static void drawPageCursol(Graphics g, int x, int y, int width)
	{
		// The two arrows sit half the width either side of x and bob in opposite directions.
		int half = width>>1;
		drawImage( g, 200, x-half+(commonCounter>>2&1), y, GraphicsUtil.TRANS_NONE, Graphics.VCENTER|Graphics.LEFT );
		drawImage( g, 201, x+half-(commonCounter>>2&1), y, GraphicsUtil.TRANS_NONE, Graphics.VCENTER|Graphics.RIGHT );
	}
	//----------------------------------------------------------------------------
	// Game 描画
	//----------------------------------------------------------------------------
	static void drawTask1Play()
	{
		switch(thisTask2)
		{
		case 4: drawTask2PlayStageSelect();	break;	// STAGE SELECT
		case 5:case 6: drawTask2PlayStartStage();	break;	// STAGE START
		// Step 8 draws like normal play, and the stored repaint request is consumed here.
		case 7:case 8: drawPlayArea(isRepaint); isRepaint=false;	break;	// PLAY
		case 9: drawTask2PlayStageClear(); break; // STAGE CLEAR
		case 10: case 12: drawTask2PlayStageClearBonus(); break; // ST CL BONUS
		case 11: drawTask2PlayAllClear(); break; // ALL CLEAR
		case 13: drawTask2PlayTheEnd(); break; // THE END
		case 14: drawTask2PlayDead(); break; // DEAD
		case 15: drawTask2PlayGameOver(); break; // GAME OVER
		case 16: drawTask2PlayContinue(); break; // CONTINUE
		default: break;
		}


	}

	//
	static void drawGameWindowFrame()
	{

		// With the fourth option off, neither the frame sprites nor the item area are drawn.
		if(options[3])
		{
	drawImage( gcFrame, 4, 54, 0, GraphicsUtil.TRANS_NONE, Graphics.LEFT|Graphics.TOP );

		drawImage( gcFrame, 0, 0, 12, GraphicsUtil.TRANS_NONE, Graphics.LEFT|Graphics.TOP );
		drawImage( gcFrame, 1, 162, 0, GraphicsUtil.TRANS_NONE, Graphics.RIGHT|Graphics.TOP );
		drawImage( gcFrame, 2, 0, 168, GraphicsUtil.TRANS_NONE, Graphics.LEFT|Graphics.BOTTOM );
		drawImage( gcFrame, 3, 162, 168, GraphicsUtil.TRANS_NONE, Graphics.RIGHT|Graphics.BOTTOM );
		}
	}
	////////////////////////////////////////////////////////////////////////////
	//
	static void drawImage(Graphics g, int index, int x, int y)
	{
		// A zero in the first size byte marks a whole-image sprite, drawn uncropped at top-left.
		// Example: sprite 19 reads bytes 114–119.
		if( imgData[index*6+4] == 0 )
		{
			final int baseIndex = index*6;
			g.drawImage(imgAll[imgData[baseIndex+0]][imgData[baseIndex+1]],x,y,Graphics.LEFT|Graphics.TOP );
		}
		else
			drawImage(g,index, x,y, GraphicsUtil.TRANS_NONE, Graphics.LEFT|Graphics.TOP );
	}

	static void drawImage(Graphics g, int index, int x, int y, int transform, int anchor)
	{
		// Source offsets are read unsigned (0–255) and the size bytes as signed. The transform
		// only picks the image, so drawRegion always gets TRANS_NONE.
		final int baseIndex = index*6;
		// mirrored sprites are stored as the next image in the group
		GraphicsUtil.drawRegion( g,
		imgAll[imgData[baseIndex+0]][imgData[baseIndex+1]
				+(transform == GraphicsUtil.TRANS_MIRROR ? 1 : 0) ],
		imgData[baseIndex+2]&0xff,imgData[baseIndex+3]&0xff,
		imgData[baseIndex+4],
		imgData[baseIndex+5],
		GraphicsUtil.TRANS_NONE, x,y, anchor );
	}

	static void drawImageAlphabet(int srcIdx, int strIdx, Graphics g, int x, int y)
	{
		int i,c;

		String strPtr = AgesBase.getString(strIdx);
		Image sImage = imgAll[0][srcIdx];

		// 8x8 glyphs starting at '@', 17 per row
		for( i=0; i<strPtr.length(); i++ )
		{
			// Example: 'S' is 19 past '@', so the glyph comes from (16, 8). Characters below '@',
			// such as digits and space, draw nothing but still advance 8 pixels.
			c = strPtr.charAt(i);
			c -= '@';
			if(c >= 0){
				GraphicsUtil.drawRegion( g, sImage, (c%17)*8, (c/17)*8, 8, 8, GraphicsUtil.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT );
			}
			x+=8;
		}
	}
	static void drawImageBoy(Graphics g, int index, int x, int y, int transform, int anchor)
	{
			drawImage( g, index, x,y, transform, anchor );

	}
	static void drawImageNumber(int index, int number, Graphics g, int x, int y)
	{
			Image numberImage = imgAll[0][index];

			// Digits are drawn right-aligned from least significant leftwards, 8 pixels apart. 305
			// at x=55 puts 5 at 55, 0 at 47 and 3 at 39, and zero still draws one digit.
			do
			{

					GraphicsUtil.drawRegion( g, numberImage, (number%10)*8, 0, 8, 8, GraphicsUtil.TRANS_NONE, x, y, /*Top, Right*/ Graphics.TOP | Graphics.RIGHT );
					number /= 10;
					x -= 8;
			}while( number != 0 );
	}

	static void drawImageNumberScore(int index, int number, Graphics g, int x, int y)
	{
			drawImageNumber( index, number, g, x, y );
	}
	//----------------------------------------------------------------------------
	// 付属パーツ
	//----------------------------------------------------------------------------
	static void drawItemArea(boolean clearPos, boolean door)
	{
		if(options[3])
		{
		setMainOrigin();
		if( clearPos ){

				gc.setColor( 0x210000 );
				gc.fillRect( 0, 175, 54, 12 );

				gc.setColor( 0xb5b5b5 );
				gc.drawRect( 1, 176, 7, 5 );
			int i,ix;
				// Shows three area icons starting two areas back, held within 0..4. Areas already
				// passed use the next sprite. Example: area 3 gives i=1 and sprites 8, 10 and 11.
				i = area-2;
				if( i<0 ) i=0; else if( i==5 ) i=5-1;
			for( ix=2; ix>=0; ix-- ){
				drawImage( gc, 5+(i+ix)*2+(i+ix<area?1:0), 18+ix*12, 175 );
			}
		}
		//
		if( chrBoy.hasAxe== true ) drawImage( gc, 68,0, 175);
		drawBgToFrame( 0, 175, 54, 12,0,0);
		}
	}
	//----------------------------------------------------------------------------
	// Play 描画
	//----------------------------------------------------------------------------

	static protected final void drawLoad(int val)
	{
			// The bar grows by val per frame up to 256 and maps to at most 60 pixels. At 37 per
			// frame, the first frame fills 8 pixels and frame 7 reaches full width.
			if((progresscounter += val) > 0x100)progresscounter = 0x100;

			// 背景
			gcFrame.setColor( 0x7f7f7f ); gcFrame.fillRect( 0, 0, 176, 208 );
			gcFrame.setColor( 0xffffff);

			try {

					gcFrame.drawImage(Image.createImage("/segalogo.png"), 50, 36, Graphics.TOP | Graphics.LEFT);

			} catch (IOException e) { }

			gcFrame.drawString("ACME STUDIOS", 88, 76,Graphics.TOP|Graphics.HCENTER);
			gcFrame.drawString("Now Loading...", 88, 124,Graphics.TOP|Graphics.HCENTER);
			gcFrame.drawString("CREDIT 0", 88, 156,Graphics.TOP|Graphics.HCENTER);

			gcFrame.fillRect(48+9,76+26,62,10);
			gcFrame.setColor( 0xff8040 );
			// ローディング
			gcFrame.fillRect( 48+10,76+27 , progresscounter*60/0x100, 8 );

	}

	///////////////////////////////////////////////////////////////////////
	// for draw game
	static void drawPlayArea(boolean clearPos)
	{
		drawScoreArea( clearPos || thisTask3==0 );
		drawStatusArea( clearPos );

		//スクロール
		setMainOrigin();
		Chr.drawMap(clearPos);

		// Pixel distance from the camera to the end of the course. On background 1, once it is 24
		// or less, the right edge is clipped; at 20 the visible width is 158.
		int screenWidth = ((1527295-Chr.cameraX)>>8);
		if( Chr.backImage[stage] == 1 && screenWidth <= 24 ) gcFrame.setClip( 0, 0,(screenWidth+138),169);

		// Draw order sets the layering: map, actors, player, shots, companions, then the item
		// area, frame and pause box on top.
		for( int i=0; i<192; i++){
			chrAll[i].draw();
		}

				chrBoy.draw();
		//自機ショット描画
		for( int i=1; i>=0; i-- ) chrWeapon[i].draw();


		for( int i=2; i>=0; i-- ){
			chrCompany[i].draw();
		}

			setMainOrigin();
		drawItemArea(clearPos,false);
		drawGameWindowFrame();

		// The pause box is drawn over the finished frame, using the title clip and the translation
		// set last.
		if(isPausing)
		{
			AgesBase.setStringGc( gcFrame );
			setTitleOrigin();
				gcFrame.setColor( 0x000080 );
						gcFrame.fillRect(4,52,154,62);
						gcFrame.setFont( Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL) );
						drawString(0xffffff,"PAUSE",(162-font.stringWidth("PAUSE")>>1),54);
						drawString(0xffffff,"LEFT Soft Key..RESUME",( 162-font.stringWidth("LEFT Soft Key..RESUME")>>1   ),74);
						drawString(0xffffff,"RIGHT Soft Key..TITLE",(162-font.stringWidth("RIGHT Soft Key..TITLE")>>1),90);
		}

	}

	static void drawScoreArea(boolean clearPos)
	{
		// The score panel is redrawn only when the score changed or a clear is requested, and the
		// hiscore is redrawn with it.
		if( clearPos || prevScore!=chrBoy.score ){
			setScoreOrigin();
			if( clearPos ){
				gcFrame.setColor( 0x210000 );
				gcFrame.fillRect( 0, 0, 162, 16      );
				gcFrame.drawImage(imgAll[0][0],0, 0, Graphics.LEFT | Graphics.TOP);
			}
			prevScore  = chrBoy.score;
			// the trailing zero is drawn separately
			drawImageNumberScore(1, 0, AgesBase.gcFrame, 55, 0+7);
			// Example: score 12340 draws 1234 ending at x=47 and then the separate 0 at x=55.
			drawImageNumberScore(1,prevScore/10, AgesBase.gcFrame, 47, 0+7);
			drawImageNumberScore( 1, 0, AgesBase.gcFrame, 160, 0+7);
					drawImageNumberScore(1,hiscore/10, AgesBase.gcFrame,152, 0+7);

			setDefaultOrigin();
		}
	}
	static void drawStatusArea(boolean clearPos)
	{
		setStatusOrigin();
		if( clearPos ){
			gcFrame.setColor( 0x210000);
			gcFrame.fillRect( 0,0, 162, 16      );


    }
			// Shows up to four spare-life icons for rest−1. Rest 6 gives i=5, clamped to 3, so
			// four icons are drawn at x 36, 24, 12 and 0.
			int i = chrBoy.rest-1;
			if( clearPos|(i!=prevRest) ){
				prevRest = i;
				if( i>3 ) i=3;
				for( ; i>=0; i-- )
					drawImage( gcFrame, 19, i*12, 0 );
			}
			// 32 segments, 3 pixels apart: 0–7 form the red zone and 8–31 the yellow zone, and
			// segments below life are bright. Example: life 5 dims 31–8 yellow and 7–5 red,
			// leaving 4–0 bright red.
			int life = chrBoy.life>>8;
			if( clearPos|(life!=prevLife) ){
				prevLife = life;
				int j = (life>8)?life:8;
				int k;
				gcFrame.setColor( 0x949400 );
				for( k=31; k>=j; k-- ) gcFrame.fillRect( 45+k*3, 2, 2, 8 );
				gcFrame.setColor( 0xffff00 );
				for( ; k>=8; k-- ) gcFrame.fillRect( 45+k*3, 2, 2, 8 );
				gcFrame.setColor( 0x940000 );
				for( ; k>=life; k-- ) gcFrame.fillRect( 45+k*3, 2, 2, 8 );
				gcFrame.setColor( 0xff0000 );
				for( ; k>=0; k-- ) gcFrame.fillRect( 45+k*3, 2, 2, 8 );
			}
		// Both caches are stored even when nothing was drawn, so the next frame compares against
		// the current values.
		prevRest = chrBoy.rest-1;
		prevLife = life;

	}


	//----------------------------------------------------------------------------
	// Stage Clear
	//----------------------------------------------------------------------------
	static void drawTask2PlayStageClear()
	{
		drawPlayArea(isRepaint);
		// Once the player is off screen, a dark wipe grows downward over 12 frames; counter 6
		// covers 104 pixels.
		if(Chr.calcVisible(chrBoy)==false){
			setMainOrigin();
			gcFrame.setColor( 0x210000 );
			gcFrame.fillRect( 0,0,176,208*thisTask3/12 );}
		isRepaint = false;
	}
	//----------------------------------------------------------------------------
	// All Clear
	//----------------------------------------------------------------------------
	static void drawTask2PlayAllClear()
	{
		drawPlayArea(isRepaint);
		// The wipe starts at the player's count of 60 and covers the screen by 72, matching when
		// doTask2PlayAllClear moves on.
		if( chrBoy.state==8 && chrBoy.count>=60 ){
			setMainOrigin();
			gcFrame.setColor( 0x210000 );
			gcFrame.fillRect( 0,0,176,208*(chrBoy.count-60)/12 );}
		isRepaint = false;
	}
	//----------------------------------------------------------------------------
	// Start STage
	//----------------------------------------------------------------------------
	static void drawTask2PlayStartStage()
	{
		drawPlayArea(isRepaint);
		setMainOrigin();
		//ステージセレクタ
		drawImage( gcFrame, 198, 63, 30 );
		drawImage( gcFrame, 20+area, 75, 44 );
		drawImage( gcFrame, 199, 57, 61 );
		drawImage( gcFrame, 20+round, 75, 77 );
		// For the first 12 frames a dark curtain shrinks from the right; at counter 6 it is 88
		// pixels wide.
		if(thisTask3 < 12)
		{
						gcFrame.setColor( 0x210000 );
			gcFrame.fillRect( 0,0,176-176*thisTask3/12,208);
		}
	if(isPausing)
		{
			setTitleOrigin();
				gcFrame.setColor( 0x000080 );
						gcFrame.fillRect(4,52,154,62);
						gcFrame.setFont( Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL) );
						drawString(0xffffff,"PAUSE",(162-font.stringWidth("PAUSE")>>1),54);
						drawString(0xffffff,"LEFT Soft Key..RESUME",( 162-font.stringWidth("LEFT Soft Key..RESUME")>>1   ),74);
						drawString(0xffffff,"RIGHT Soft Key..TITLE",(162-font.stringWidth("RIGHT Soft Key..TITLE")>>1),90);
		}
		isRepaint = false;
	}

	//----------------------------------------------------------------------------
	// Dead
	//----------------------------------------------------------------------------
	static void drawTask2PlayDead()
	{
		drawPlayArea(isRepaint);
		// The life-zero text is shown only when the death came from running out of life.
		if(chrBoy.life == 0)
		{
			drawImageAlphabet(2,73, AgesBase.gcFrame, 37, 52);
		}
		// After frame 56 the wipe grows over 12 frames, reaching full height at 68, when the stage
		// restart begins.
		if(thisTask3>56){ setMainOrigin(); gcFrame.setColor(0x210000); gcFrame.fillRect( 0,0,176,208*(thisTask3-56)/12 ); }
		isRepaint = false;
	}
	//----------------------------------------------------------------------------
	// Continue
	//----------------------------------------------------------------------------
	static void drawTask2PlayContinue()
	{
			// A continue prompt draws the game-over screen underneath; a quit prompt draws over
			// the last frame.
			if(AgesBase.isQuit == false)
			{drawTask2PlayGameOver();}

		setTitleOrigin();
			gcFrame.setColor( 0x000080 );
						gcFrame.fillRect(24,98,115,31);
			if(AgesBase.isQuit == false)
			{drawImageAlphabet(2,74, AgesBase.gcFrame, 29, 102);}
			else drawImageAlphabet(2,106, AgesBase.gcFrame, 37, 102);


						drawImageAlphabet(2,cursol==0?75:76,AgesBase.gcFrame, 42, 117);

	}
	//----------------------------------------------------------------------------
	// Game Over
	//----------------------------------------------------------------------------
	static void drawTask2PlayGameOver()
	{
		boolean clearPos = isRepaint;
		drawScoreArea( clearPos );
		drawStatusArea( clearPos );

		//スクロール
		setMainOrigin();
		Chr.drawMap(clearPos);
		drawImage( gcFrame, 203, 43, 50 );
		drawItemArea(clearPos,false);
		drawGameWindowFrame();
		isRepaint = false;
	}
	//----------------------------------------------------------------------------
	static void drawBonusWindowFrame(){
		drawImage( gcFrame, 0, 0, 0, GraphicsUtil.TRANS_NONE, Graphics.LEFT|Graphics.TOP );
		drawImage( gcFrame, 1, 162, 0, GraphicsUtil.TRANS_NONE, Graphics.RIGHT|Graphics.TOP );
		drawImage( gcFrame, 2, 0, 169, GraphicsUtil.TRANS_NONE, Graphics.LEFT|Graphics.BOTTOM );
		drawImage( gcFrame, 3, 162, 169, GraphicsUtil.TRANS_NONE, Graphics.RIGHT|Graphics.BOTTOM );
		}
	static void drawTask2PlayStageClearBonus()
	{
		boolean clearPos = isRepaint;

		// The pink bonus panel is painted onto gc once. The doll count line appears only after the
		// all-clear bonus (step 12).
		if( clearPos|thisTask3==0 )
		{
			gc.setColor( 0xffb5b5 );
			gc.fillRect( 0, 0, 162, 185 );

			drawImage( gc, 204, 23, 23 );

				// text msg
				drawImageAlphabet(3, 29, gc, 29, 16);
				drawImageAlphabet(3, 30, gc, 34, 80);
				if(thisTask2==12)drawImageAlphabet(3, 31, gc, 25, 125);

				if(thisTask2==12)drawImageNumber(5, getBitCount(chrBoy.doll), gc, 101, 135);
		}

		drawScoreArea( clearPos );
		drawStatusArea( clearPos );
		gcFrame.setClip(0,22,176,188);
		gcFrame.setColor(0);
		gcFrame.fillRect(0,22,176,188);

		setMainOrigin();
		drawBgToFrame(0,0,162,169,0,0);
//Round Bonus
		if( scoreRoundBonus/10>0 ){
			// Amounts are shown without their last digit, followed by a separate 0. 1100 shows 110
			// at x=87 and then 0 at x=95, and anything under 10 shows just the 0.
			drawImageNumber(5, scoreRoundBonus/10, AgesBase.gcFrame, 86+1, 34);
		}
			drawImageNumber(5, 0, AgesBase.gcFrame, 94+1, 34);
			//bonus jewel
		if( scoreDollBonus/10>0 ){
			drawImageNumber(5, scoreDollBonus/10, AgesBase.gcFrame, 86+1, 90);
		}
			drawImageNumber(5, 0, AgesBase.gcFrame, 94+1, 90);
			drawImage( gcFrame, 82,70,104, GraphicsUtil.TRANS_NONE, Graphics.LEFT|Graphics.TOP);
			drawBonusWindowFrame();

		// From frame 160 a wipe grows from the left over the 12 frames before the stage switch at
		// 172.
		if(thisTask3>=160){ gcFrame.setColor(0x210000); gcFrame.fillRect( 0,0,176*(thisTask3-160)/12,208 ); }
		isRepaint = false;
	}
	//----------------------------------------------------------------------------
	// Stage Select
	//----------------------------------------------------------------------------
	static void drawTask2PlayStageSelect()
	{
		// The gray selection layer on gc is rebuilt only on repaint; the stage number, arrows and
		// player are drawn over it each frame.
		if( isRepaint ){
			gc.setColor( 0xb5b5b5 );
			gc.fillRect( 0, 0, 176, 208 );
			drawImage( gc, 202, 60, 5 );
			drawImageAlphabet(3, 27, AgesBase.gc, 21, 25);
			drawImageNumber(5, 5, AgesBase.gc, 46, 39);
			drawImageAlphabet(3, 28, AgesBase.gc, 40, 39);
			drawImage( gc, 198, 53, 110 );
			drawImage( gc, 199, 53, 127 );
			gc.setColor( 0x000000 );
			gc.fillRect( 0, 184, 176, 185 );


		}
		gcFrame.setClip(0,22,176,188);
		gcFrame.setColor(0);
		gcFrame.fillRect(0,22,176,188);
		drawScoreArea( isRepaint||thisTask3==0 );
		setTitleOrigin();
			drawBgToFrame(0,0,168,208,0,22);
			////
			drawImage(gcFrame, 20+area, 108, 132 );
			drawImage(gcFrame, 20+round, 108, 149 );
			drawPageCursol( gcFrame, 83, 148, 107);
			chrBoy.draw();
			// A doll icon and label mark stages whose doll is recorded in the saved dolls bits.
			if((dolls&(1<<stage))!=0)
			{drawImage( gcFrame, 82,150,168,GraphicsUtil.TRANS_NONE, Graphics.HCENTER|Graphics.VCENTER );
			drawImageAlphabet(3,77, AgesBase.gcFrame, 115,163 );}
			isRepaint = false;
	}
	//-------------------------------------------------------------
	// The End
	//-------------------------------------------------------------
	static void drawTask2PlayTheEnd()
	{
		// The ending screen is static, so it is drawn only on its first frame or on repaint.
		boolean clearPos = isRepaint||(thisTask3==0);
		if( clearPos )
		{
			setMainOrigin();
			gcFrame.setColor(0x210000);
			gcFrame.fillRect( 0,0, 162,169 );
			drawImage( gcFrame, 203, 43, 40 );
		}
		drawScoreArea( clearPos );
		drawStatusArea( clearPos );

		isRepaint = false;
	}
	//----------------------------------------------------------------------------
	// origins
	//----------------------------------------------------------------------------
	static void setBonusOrigin()
	{
		// Each origin helper first cancels the current translation and then applies the canvas
		// offset plus a fixed inset. The clip is set afterwards in the new coordinates.
		gcFrame.translate( 12+canvasX-gcFrame.getTranslateX(), 50+canvasY-gcFrame.getTranslateY() );
		gcFrame.setClip( 0, 0, 150, 157 );
	}
	static void setDefaultOrigin()
	{
		gcFrame.translate( -gcFrame.getTranslateX(), -gcFrame.getTranslateY() );
		gcFrame.setClip( 0, 0, AgesBase.canvas.getWidth(), AgesBase.canvas.getHeight() );
	}
	static void setGameOrigin()
	{
		gcFrame.translate( 6+canvasX-gcFrame.getTranslateX(), 6+canvasY-gcFrame.getTranslateY() );
		gcFrame.setClip( 0, 0, 162, 208 );
	}
	static void setMainOrigin()
	{
		gcFrame.translate( 6+canvasX-gcFrame.getTranslateX(), 38+canvasY-gcFrame.getTranslateY() );
		gcFrame.setClip( 0, 0, 162, 168 );
	}
	static void setScoreOrigin()
	{
		gcFrame.translate( 6+canvasX-gcFrame.getTranslateX(), 6+canvasY-gcFrame.getTranslateY() );
		gcFrame.setClip( 0, 0, 162, 16 );
	}
	static void setStatusOrigin()
	{
		gcFrame.translate( 6+canvasX-gcFrame.getTranslateX(), 22+canvasY-gcFrame.getTranslateY() );
		gcFrame.setClip( 0, 0, 162, 16 );
	}
	static void setTitleOrigin()
	{
		// Sets only the clip, keeping whatever translation the previous origin call left.
		gcFrame.setClip( 6, 22, 162, 185 );
	}
	//----------------------------------------------------------------------------
	// keys
	//----------------------------------------------------------------------------
	public void keyPressed(int keyCode)
	{
		// Key code -6 acts as KEYSOFT1 and toggles pause during the game, except in stage select,
		// game over and continue. The second branch resumes, since the first one only handles the
		// not-paused case.
		if( keyCode==-6 && !isPausing && thisTask1==5 && thisTask2!=4 && thisTask2!=15 && thisTask2!=16 )
		{
			isPausing = true;
			soundSystem.stopSound();
		}
		else if( keyCode==-6 && thisTask1==5 && thisTask2!=4 && thisTask2!=15 && thisTask2!=16 )
		{
			isPausing = false;
			if( options[2] ) soundSystem.replaySound( angel );
		}
		// On the title, -7 stops sound and clears iRunning. In the game it leaves for the title
		// from stage select, while paused, or during step 8.
		if( keyCode==-7 && thisTask1==4 )
		{
			soundSystem.stopSound();
			iRunning = false;
		}
		if( keyCode==-7 && thisTask1==5 && thisTask2==4 )
		{
			soundSystem.stopSound();
			setTask( 2, 0 );
		}
		if( keyCode==-7 && thisTask1==5 && isPausing )
		{
			soundSystem.stopSound();
			setTask( 2, 0 );
		}
		if( keyCode==-7 && thisTask1==5 && thisTask2==8 )
		{
			soundSystem.stopSound();
			setTask( 2, 0 );
		}
		switch( keyCode )
		{
		// keyOrg tracks keys held down, and keyPushed latches presses until they are read.
		case Canvas.KEY_POUND: keyOrg |= 0x800; keyPushed |= 0x800; break;
		case Canvas.KEY_STAR: keyOrg |= 0x400; keyPushed |= 0x400; break;
		default: break;
		}
		switch( keyCode )
		{
		// Direction and fire codes share bits with their number keys: 0x10000 fire, 0x4000 right,
		// 0x2000 left, 0x8000 down, 0x1000 up and 1 for the 0 key.
		case -5: case Canvas.KEY_NUM5: keyOrg |= 0x10000; keyPushed |= 0x10000; break;
		case -4: case Canvas.KEY_NUM6: keyOrg |= 0x4000; keyPushed |= 0x4000; break;
		case -3: case Canvas.KEY_NUM4: keyOrg |= 0x2000; keyPushed |= 0x2000; break;
		case -2: case Canvas.KEY_NUM8: keyOrg |= 0x8000; keyPushed |= 0x8000; break;
		case -1: case Canvas.KEY_NUM2: keyOrg |= 0x1000; keyPushed |= 0x1000; break;
		case Canvas.KEY_NUM0: keyOrg |= 1; keyPushed |= 1; break;
		// Keys 1, 3, 7 and 9 set the up bit plus a bit of their own, so each counts as up.
		case Canvas.KEY_NUM1:
			keyOrg |= 0x1000; keyPushed |= 0x1000;
			keyOrg |= 2; keyPushed |= 2;
			break;
		case Canvas.KEY_NUM3:
			keyOrg |= 0x1000; keyPushed |= 0x1000;
			keyOrg |= 8; keyPushed |= 8;
			break;
		case Canvas.KEY_NUM7:
			keyOrg |= 0x1000; keyPushed |= 0x1000;
			keyOrg |= 0x80; keyPushed |= 0x80;
			break;
		case Canvas.KEY_NUM9:
			keyOrg |= 0x1000; keyPushed |= 0x1000;
			keyOrg |= 0x200; keyPushed |= 0x200;
			break;
		default: break;
		}
	}
	public void keyReleased(int keyCode)
	{
		switch( keyCode )
		{
		case Canvas.KEY_POUND: keyOrg &= ~0x800; break;
		case Canvas.KEY_STAR: keyOrg &= ~0x400; break;
		default: break;
		}
		switch( keyCode )
		{
		// KEYSOFT1 is cleared from keyOrg on release of -6, although this handler does not set it
		// on press.
		case -6: keyOrg &= ~KEYSOFT1; break;
		case -5: case Canvas.KEY_NUM5: keyOrg &= ~0x10000; break;
		case -4: case Canvas.KEY_NUM6: keyOrg &= ~0x4000; break;
		case -3: case Canvas.KEY_NUM4: keyOrg &= ~0x2000; break;
		case -2: case Canvas.KEY_NUM8: keyOrg &= ~0x8000; break;
		case -1: case Canvas.KEY_NUM2: keyOrg &= ~0x1000; break;
		case Canvas.KEY_NUM0: keyOrg &= ~1; break;
		// Releasing any of the keys that share the up bit clears it, even if another of them is
		// still held.
		case Canvas.KEY_NUM1: keyOrg &= ~0x1000; keyOrg &= ~2; break;
		case Canvas.KEY_NUM3: keyOrg &= ~0x1000; keyOrg &= ~8; break;
		case Canvas.KEY_NUM7: keyOrg &= ~0x1000; keyOrg &= ~0x80; break;
		case Canvas.KEY_NUM9: keyOrg &= ~0x1000; keyOrg &= ~0x200; break;
		default: break;
		}
	}
	//----------------------------------------------------------------------------
	// file i/o
	//----------------------------------------------------------------------------
	static boolean loadConfig()
	{
		byte [] data;
		// A null read makes the load step retry. An empty record means first run: defaults are set
		// and written before loading continues.
		data = readSram(9);		if( data==null ) return false;
		if( data.length==0 )
		{
		// init
			options[0] = true;
			options[1] = true; //auto fire
			options[2] = true; // sound
			options[3] = true;
			stageMax=0;
			if( !saveConfig() ) return false;
		}
		else
		{
			int i;
			// Record layout: bytes 0–19 hold five 4-byte scores, bytes 20–23 the doll bits, byte
			// 28 stageMax, and byte 29 the four options as bits 0–3.
			for( i=0; i<(1*4)*5; i+=4 ) hiscores[i/4] = getInteger(data, i );
			dolls = getInteger(data, i );
			stageMax = data[28];
			for( i=3; i>=0; i-- )
			{
				options[i] = ((data[29]&(1<<i))!=0);
			}
		}
		return true;
	}
	static boolean resetConfig()
	{
		// Clears scores, dolls and progress but keeps the options, then writes the record.
		Chr.panel =0;
		hiscore=0;
		hiscores = new int[1*5];
		dolls = 0;
		stageMax = 0;
		return saveConfig();
	}
	static boolean saveConfig()
	{
		// Writes the same layout that loadConfig reads. Options {on, off, on, on} become 1|4|8 =
		// 13 in byte 29.
		byte [] data = new byte[30];
		int i;
		for( i=0; i<(1*5)*4; i+=4 ) setInteger( data, i, hiscores[i/4] );
		setInteger( data, i, dolls );
		data[28] = (byte)stageMax;
		data[29] = 0;
		for( int j=3; j>=0; j-- )
		{
			data[29] |= ((options[j]?1:0)<<j);
		}
		// The record is built but not written when cheater is set, and success is still reported.
		if( cheater ) return true;
		return	writeSram( 9, data );
	}
	static void setStageNumber(int st)
	{
		stage = st;
		// Four rounds per area, so stage 13 is area 3, round 1.
		area = st / 4;
		round = st % 4;
		if( st > stageMax ) stageMax = st;
		WonderBoy.loadStageResources(st);
	}
	public static final void loadStageResources(int stage0)
	{
		// The same stage needs no reload. Otherwise every slot is dropped first, so only one slice
		// is kept at a time.
		if( oldStage == stage0 ) return;
		// resource init
		{
			for( int i=0; i<56; i++ ) mapBack[i] = null;
			System.gc();
		}
		// Each stage uses one of four slices, loaded from files 61–64 into their fixed slot
		// ranges. A stage outside 0–31 loads nothing.
		switch( stage0 )
		{
		// back ground images
		case 0: case 9: case 12: case 13: case 22: case 28:
			fileOpen( 61 );
			for( int i=0; i<16; i++ ) mapBack[i] = loadResource();
			break;
		case 1: case 4: case 10: case 16: case 20: case 25: case 29:
			fileOpen( 62 );
			for( int i=16; i<26; i++ ) mapBack[i] = loadResource();
			break;
		case 2: case 5: case 6: case 8: case 14: case 17: case 18:
		case 21: case 24: case 26: case 30:
			fileOpen( 63 );
			for( int i=26; i<41; i++ ) mapBack[i] = loadResource();
			break;
		case 3: case 7: case 11: case 15: case 19: case 23: case 27: case 31:
			fileOpen( 64 );
			for( int i=41; i<56; i++ ) mapBack[i] = loadResource();
			break;
		default:
			break;
		}
		fileClose();
		oldStage = stage0;
	}

	/**
	 * Progress added to the loading bar each frame, set to 37 on phase 0. progresscounter holds
	 * the current fill out of 256.
	 */
	public static int loadprogressval;
	public static int progresscounter = 0;

}
