/*
 * A falling-block puzzle game built on Processing's PApplet. draw() is paced by frameRate(60) and
 * switches on mode between the main menu, the key-binding options screen and four play modes: free
 * practice, a 40-line sprint, a mode where garbage rows with one bomb cell rise on a timer that
 * speeds up, and a race to detonate 18 preloaded bomb rows. Every play mode runs the same pipeline
 * each frame: playerInput polls the keys array kept by keyPressed and keyReleased, checkLock and
 * checkGravity advance frame counters, and hardDrop writes the piece into playField, clears rows
 * through lineClear and takes the next piece from pieceSequence. playField is indexed
 * [column][row] with row 0 at the bottom, where 9 is an empty cell, 0 to 6 a locked piece type, 7
 * a gray garbage cell and 8 a bomb. A game ends by setting topOut, drawing a result screen once,
 * calling noLoop and setting mode to 0, so pressing Enter resumes the loop onto the menu.
 */
import processing.core.PApplet;
import processing.core.PFont;

public class BombStepper extends PApplet {

	//user-configurable settings:
	int setDAS = 9;
	/**
	 * setDAS is a count of frames before auto-repeat starts. With zeroARR true, each repeat slides
	 * the piece all the way to the wall in one frame. With sonicDrop true, soft drop falls
	 * straight to the lowest free row instead of one row per frame.
	 */
	boolean zeroARR = true;
	boolean sonicDrop = true;
	/**
	 * Bindings are keyCode values used directly as indexes into keys. keyName turns them into
	 * labels, so 39 shows as Right, 32 as Space and 16 as Shift. Pairs such as holdKey1 and
	 * holdKey2 let either key trigger the same action.
	 */
	int moveRightKey = 39;
	int moveLeftKey = 37;
	int hardDropKey = 32;
	int softDropKey = 40;
	int rightRotateKey1 = 38;
	int rightRotateKey2 = 88;
	int leftRotateKey1 = 17;
	int leftRotateKey2 = 90;
	int holdKey1 = 16;
	int holdKey2 = 67;
	int flipRotateKey = 73;
	
	//screen state:
	int mode = 0;
	
	//buttons for menu:
	Button mainPractice;
	/**
	 * All buttons are built once in initializeButtons and polled every frame by mainMenu or
	 * optionMenu. setKeyBox shows the last key seen on the options screen and keeps its code in
	 * val until an action button copies it.
	 */
	Button mainOptions;
	Button main40L;
	Button mainBomb;
	Button main18B;
	Button optionDAS;
	Button optionBack;
	Button optionSonicDrop;
	Button optionZeroARR;
	Button optionMoveLeft;
	Button optionMoveRight;
	Button optionLeftRotate1;
	Button optionLeftRotate2;
	Button optionRightRotate1;
	Button optionRightRotate2;
	Button optionFlip;
	Button optionHardDrop;
	Button optionSoftDrop;
	Button optionHold1;
	Button optionHold2;
	Button setKeyBox;
	/**
	 * waitClick turns a held mouse button into a single click. Only the first frame of a press
	 * acts, and the flag is cleared once the button is released.
	 */
	boolean waitClick = false;
	
	//key tracking:
	boolean[] keys = new boolean[526];
	
	//play field, 40 high:
	int[][] playField = new int[10][40];
	
	//Mino shapes:
	int[][][][] tetromino = {
	{ // 0 I 
		{ // 0
			{0,0}, {-1,0}, {1,0}, {2,0}
		},
		{ // R
			{0,0}, {0,1}, {0,-1}, {0,-2}
		},
		{ // 2
			{0,0}, {-2,0}, {-1,0}, {1,0}
		},
		{ // L
			{0,0}, {0,-1}, {0,1}, {0,2}	
		} 
	},
	{ // 1 O
		{ // 0
			{0,0}, {0,1}, {1,1}, {1,0}
		},
		{ // R
			{0,0}, {1,0}, {1,-1}, {0,-1}
		},
		{ // 2
			{0,0}, {0,-1}, {-1,-1}, {-1,0}
		},
		{ // L
			{0,0}, {-1,0}, {-1,1}, {0,1}
		}
	},
	{ // 2 L
		{ // 0
			{0,0}, {-1,0}, {1,0}, {1,1}
		},
		{ // R
			{0,0}, {0,1}, {0,-1}, {1,-1}
		},
		{ // 2
			{0,0}, {-1,-1}, {-1,0}, {1,0}
		},
		{ // L
			{0,0}, {-1,1}, {0,1}, {0,-1}	
		}
	},
	{ // 3 J
		{ // 0
			{0,0}, {-1,1}, {-1,0}, {1,0}
		},
		{ // R
			{0,0}, {1,1}, {0,1}, {0,-1}
		},
		{ // 2
			{0,0}, {-1,0}, {1,0}, {1,-1}
		},
		{ // L
			{0,0}, {-1,-1}, {0,-1}, {0,1}	
		}
	},
	{ // 4 T
		{ // 0
			{0,0}, {-1,0}, {1,0}, {0,1}
		},
		{ // R
			{0,0}, {0,1}, {0,-1}, {1,0}
		},
		{ // 2
			{0,0}, {0,-1}, {-1,0}, {1,0}
		},
		{ // L
			{0,0}, {-1,0}, {0,-1}, {0,1}	
		}
	},
	{ // 5 S
		{ // 0
			{0,0}, {-1,0}, {0,1}, {1,1}
		},
		{ // R
			{0,0}, {0,1}, {1,0}, {1,-1}
		},
		{ // 2
			{0,0}, {1,0}, {0,-1}, {-1,-1}
		},
		{ // L
			{0,0}, {-1,1}, {-1,0}, {0,-1}
		}
	},
	{ // 6 Z
		{ // 0
			{0,0}, {-1,1}, {0,1}, {1,0}
		},
		{ // R
			{0,0}, {1,1}, {1,0}, {0,-1}
		},
		{ // 2
			{0,0}, {-1,0}, {0,-1}, {1,-1}
		},
		{ // L
			{0,0}, {0,1}, {-1,0}, {-1,-1}
		}
	}	
	};
	//tetromino[piece][rotation][how many blocks][x or y coordinate]
	
	//wallkick offsets for rotation:
	int[][][][] kickOffset = {
		{ // I
			{ // 0
				{0, 0}, {-1, 0}, {2, 0}, {-1, 0}, {2, 0}
			},
			{ // R
				{-1, 0}, {0, 0}, {0, 0}, {0, 1}, {0, -2},
			},
			{ // 2
				{-1, 1}, {1, 1}, {-2, 1}, {1, 0}, {-2, 0}
			},
			{ // L
				{0, 1}, {0, 1}, {0, 1}, {0, -1}, {0, 2}
			}
		},
		{ // O
			{ // 0
				{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}
			},
			{ // R
				{0, -1}, {0, 0}, {0, 0}, {0, 0}, {0, 0}
			},
			{ // 2
				{-1, -1}, {0, 0}, {0, 0}, {0, 0}, {0, 0}
			},
			{ // L
				{-1, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}
			}
		},
		{ // L
			{ // 0
				{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}
			},
			{ // R
				{0, 0}, {1, 0}, {1, -1}, {0, 2}, {1, 2}
			},
			{ // 2
				{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}
			},
			{ // L
				{0, 0}, {-1, 0}, {-1, -1}, {0, 2}, {-1, 2}
			}
		},
		{ // J
			{ // 0
				{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}
			},
			{ // R
				{0, 0}, {1, 0}, {1, -1}, {0, 2}, {1, 2}
			},
			{ // 2
				{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}
			},
			{ // L
				{0, 0}, {-1, 0}, {-1, -1}, {0, 2}, {-1, 2}
			}
		},
		{ // T
			{ // 0
				{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}
			},
			{ // R
				{0, 0}, {1, 0}, {1, -1}, {0, 2}, {1, 2}
			},
			{ // 2
				{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}
			},
			{ // L
				{0, 0}, {-1, 0}, {-1, -1}, {0, 2}, {-1, 2}
			}
		},
		{ // S
			{ // 0
				{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}
			},
			{ // R
				{0, 0}, {1, 0}, {1, -1}, {0, 2}, {1, 2}
			},
			{ // 2
				{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}
			},
			{ // L
				{0, 0}, {-1, 0}, {-1, -1}, {0, 2}, {-1, 2}
			}
		},
		{ // Z
			{ // 0
				{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}
			},
			{ // R
				{0, 0}, {1, 0}, {1, -1}, {0, 2}, {1, 2}
			},
			{ // 2
				{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}
			},
			{ // L
				{0, 0}, {-1, 0}, {-1, -1}, {0, 2}, {-1, 2}
			}
		}		
	};	
	//kickOffset[piece][rotation][test][x or y coordinate]
	
	// current position, type, and rotation of tetris piece:
	int currentX = 4;
	/**
	 * The piece position is the field cell of the shape's {0,0} block: column 0 to 9, with rows
	 * counted up from the bottom. Pieces spawn at column 4, row 20, one row above the 20 rows that
	 * are drawn.
	 */
	int currentY = 20;
	int currentMino = 0;
	int currentRotation = 0;
	
	//hold piece:
	int holdPiece = 9;
	
	//sequence of pieces stored to generate 7-piece "bags"
	int[] pieceSequence = new int[15];
	
	//timer
	float startTime;
	/**
	 * timeElapsed is in milliseconds and is recomputed every frame as millis() - startTime. The
	 * countdown modes set startTime 3000 ms ahead, so the value stays negative until play begins.
	 */
	float timeElapsed;
	
	//rising speed for bomb step mode
	float inc = 3000;
	
	//start condition for countdown modes
	boolean startPlay = false;
	
	//tracking stats:
	int totalClears;
	/**
	 * initializeGame resets these counters. totalClears counts only rows that are not bomb rows,
	 * and totalBombs counts each bomb cell a locked piece lands on.
	 */
	int totalPieces;
	int totalTetrises;
	int totalTSpins;
	int totalCombos;
	int longestCombo;
	float bombTimer;
	int bombPos;
	int totalBombs;
	
	//tracking input for DAS/ARR/rotate:
	int[] delayShift = {setDAS, setDAS};
	/**
	 * These flags give each action key edge behaviour: hard drop, hold and the three rotations
	 * fire only on the frame the key goes down, not on every frame it is held.
	 */
	boolean hardDropPressed = false;
	boolean holdPressed = false;
	boolean rightRotatePressed = false;
	boolean leftRotatePressed = false;
	boolean flipRotatePressed = false;
	/**
	 * lastMoveRotate is 0 after a successful shift or fall, 1 after a rotation that passed on the
	 * first kick test, and 2 after one that needed a later test. lineClear reads it for T-spin and
	 * mini detection.
	 */
	int lastMoveRotate = 0;
	
	//lock delay timer and reset count:
	int lockCountDown = 60;
	/**
	 * delayLock limits how many times rotating can add frames to lockCountDown for one piece.
	 * lockCountDown itself is a frame count that starts at 60 for each new piece.
	 */
	int delayLock = 6;
	
	//gravity timer
	int gravityTimer = 60;
	
	//checks if hold already used:
	boolean justHeld = false;
	
	//various attributes recorded for scoring
	boolean topOut = false;
	/**
	 * b2b stays set after a T-spin clear or a four-line clear, and any other line clear resets it.
	 * While it is set, lineClear adds extra score to the next T-spin or four-line clear.
	 */
	boolean b2b = false;
	int combo = 0;
	int score = 0;
	String attackName = "";
	
	//font used for drawing text:
	PFont font;
	
	//settings for colors
	int colorI = color(44, 209, 255);
	/**
	 * These are fills by cell code. colorI to colorZ match piece types 0 to 6, colorGb is gray
	 * garbage 7, and colorB1 to colorB3 are the three layers of a bomb 8. colorGh and strokeGh
	 * style the ghost piece.
	 */
	int colorO = color(255, 217, 59);
	int colorL = color(255, 156, 35);
	int colorJ = color(68, 124, 255);
	int colorT = color(232,76,201);
	int colorS = color(134, 234, 57);
	int colorZ = color(255, 67, 92);
	int colorGh = color(225, 225, 225);
	int strokeGh = 120;
	int colorGb = color(150, 150, 150);
	int colorB1 = color(100, 100, 100);
	int colorB2 = color(200, 200, 200);
	int colorB3 = color(255,30,30);
	int BGColor = color(180, 180, 180);
	
	//strings for buttons, etc.
	String TEXT40L = "40 L";
	String TEXT18B = "18 BOMBS";
	String BOMBER = "BOMBER";
	String PRACTICE = "PRACTICE";
	String OPTIONS = "OPTIONS";
	String SCORE = "Score";
	String TIMEELAPSED = "Time Elapsed";
	String PIECESDROPPED = "Pieces Dropped";
	String GAMEOVER = "GAME OVER";
	String PRESSENTER = "Press Enter to return";
	String TOMAINMENU = "to the main menu";
	String READY = "READY";
	String LINESREMAINING = "Lines Remaining";
	String AVERAGESPEED = "Average Speed";
	String GOODJOB = "GOOD JOB!";
	String RISERATE = "Rise Rate";
	String TIME = "Time";
	String SPEED = "Speed";
	String LINESCLEARED = "Lines Cleared";
	String BOMBSDETONATED = "Bombs Detonated";
	String EFFICIENCY = "Efficiency";
	String ATTACKPERMINUTE = "Attack Per Minute";
	String ATTACKPERLINE = "Attack Per Line";
	String TETRISES = "Tetrises";
	String TSPINS = "T-Spins";
	String TOTALCOMBOS = "Total Combos";
	String LONGESTCOMBO = "Longest Combo";
	String AUTOSHIFTDELAY = "Autoshift Delay";
	String SONICDROP = "Sonic Drop";
	String INSTANTMOVE = "Instant Move";
	String MOVELEFT = "Move Left";
	String MOVERIGHT = "Move Right";
	String ROTATELEFT = "Rotate Left";
	String ROTATERIGHT = "Rotate Right";
	String ROTATE180 = "Rotate 180";
	String HARDDROP = "Hard Drop";
	String SOFTDROP = "Soft Drop";
	String HOLD = "Hold";
	String CLICKBOXSETSTO = "Click box sets to: ";

	/**
	 * Runs once before the first draw. It loads a bitmap font from the sketch's data and builds
	 * the buttons. Frame-counted timers such as gravityTimer and lockCountDown match real time
	 * only at the 60 fps set here, where 60 frames equal one second.
	 */
	public void setup() {  	
		frameRate(60);
		//Helvetica bold oblique font, size 40
		font = loadFont("Helvetica-BoldOblique-40.vlw");
		textAlign(LEFT);
		textFont(font);
		textSize(20); 
		
    	size(800, 600);
    	background(BGColor);
    	ellipseMode(CORNER);
    	
    	initializeButtons();
  	}
	
	/**
	 * Each frame clears to the background before dispatching on mode, so every screen redraws
	 * itself completely. Modes outside 0 to 5 leave a blank screen.
	 */
	public void draw() { 
		background(BGColor);
		switch (mode) {
		//mode 0: main menu
		case 0:
			mainMenu();
			break;
		//mode 1: options menu
		case 1:
			optionMenu();
			break;
		//mode 2: practice mode
		case 2:
			practiceMode();
			break;
		//mode 3: 40 lines sprint
		case 3:
			sprintMode();
			break;
		//mode 4: bomb stepper
		case 4:
			bombStepper();
			break;
		//mode 5 bomb dig race
		case 5:
			bombDigRace();
			break;
		default:
			break;
		}
	}
	
	//the game modes
	
	public void practiceMode() {
		// Input, then lock, then gravity run before any drawing, so the frame shows the state
		// after this frame's moves. Practice has no goal and ends only when a new piece cannot
		// spawn.
		playerInput();
		checkLock();
		checkGravity();
		drawField();
		drawHold();
		drawPreview();
		drawPlayPiece();
		
		//score text
		textSize(20);
		fill(50);
		textAlign(LEFT);
		text(attackName, 550, 500);
		
		text(SCORE, 50, 300);
		text("  " + score, 50, 325);
		
		// minutes is the whole-minute part and seconds the remainder. For example, 83456 ms gives
		// 1 and 23.456, which nf shows as 1:23.46.
		timeElapsed = millis() - startTime;
		int minutes = floor(timeElapsed / 60000);
		float seconds = (timeElapsed / 1000) - (minutes * 60); 
		String timeText = minutes + ":" + nf(seconds, 2, 2);
		
		text(TIMEELAPSED, 50, 250);
		text("  " + timeText, 50, 275);
		
		text(nf(frameRate, 2, 1) + " FPS", 50, 550);
		
		// The game-over screen is drawn once over a fresh field, then noLoop freezes it. mode is
		// already 0, so when Enter calls loop() the next frame shows the menu.
		if (topOut) {
			background(BGColor);
			drawField();
			 
			//game over screen
			fill(0);
			textSize(30);
			textAlign(CENTER);
			text(GAMEOVER, 132, 210);
			textSize(18);
			text(PRESSENTER, 132, 260);
			text(TOMAINMENU, 132, 290);
			noLoop();
			mode = 0;
		}
	}
	public void sprintMode() {
		// startTime is set 3 seconds ahead when the sprint starts. Until then the else branch
		// shows the countdown over an empty field.
		if (millis() >= startTime) {
			// The first piece is taken only when the countdown ends, because initializeGame does
			// not choose currentMino. startPlay keeps this from repeating on later frames.
			if (!startPlay) {
				startPlay = true;
				nextPiece();
			}
			playerInput();
			// Once 40 lines are cleared, locking and gravity stop and the piece is no longer
			// drawn, so the field stays frozen under the finish text.
			if (totalClears < 40) {
				checkLock();
				checkGravity();				
			} 
			drawField();
			if (totalClears < 40) {
				drawHold();
				drawPreview();
				drawPlayPiece();
			}
			
			//timer
			textAlign(CENTER);
			timeElapsed = millis() - startTime;
			int minutes = floor(timeElapsed / 60000);
			float seconds = (timeElapsed / 1000) - (minutes * 60); 
			String timeText = minutes + ":" + nf(seconds, 2, 2);		
			textSize(18);
			fill(50);
			text(TIMEELAPSED, 137, 250);
			textSize(30);
			fill(0, 100, 75);
			text(timeText, 137, 283);
			
			//lines left
			textSize(18);
			fill(50);
			text(LINESREMAINING, 137, 350);
			textSize(40);
			fill(255, 0, 0);
			text(""+max(0, 40 - totalClears), 137, 390);
			
			//speed
			textSize(18);
			fill(50);
			text(AVERAGESPEED, 137, 450);
			// This is pieces per minute. For example, 100 pieces over 60000 ms gives 100 * 60000 /
			// 60000 = 100.0 TPM. totalPieces * 60000 is integer arithmetic until it is divided by
			// the float timeElapsed.
			text(nf(totalPieces * 60000 / timeElapsed, 1, 1) + " TPM", 137, 475);
			
			if (totalClears >= 40) {
				//finish screen
				fill(0);
				textSize(30);
				text(GOODJOB, 132, 100);
				textSize(18);
				text(PRESSENTER, 132, 140);
				text(TOMAINMENU, 132, 170);
				noLoop();
				//raise one bomb row on the finished field
				bombPos = (bombPos + 1 + PApplet.parseInt(random(9))) % 10;
				bombRise(bombPos);
				mode = 0;
				// Setting topOut lets the Enter check in keyPressed call loop() again after
				// noLoop, just as it does after a loss.
				topOut = true;
			} else if (topOut) {
				//game over screen
				background(BGColor);
				drawField();
				fill(0);
				textSize(30);
				textAlign(CENTER);
				text(GAMEOVER, 132, 210);
				textSize(18);
				text(PRESSENTER, 132, 260);
				text(TOMAINMENU, 132, 290);
				noLoop();
				mode = 0;
			}
		} else {
			drawField();
			drawHold();
			drawPreview();
			
			//ready with countdown
			textAlign(CENTER);
			textSize(40);
			fill(0);
			text(READY, 400, 250);
			// startTime is up to 3000 ms ahead, so the ceiling of the remaining seconds counts 3,
			// 2, 1. For example, 2400 ms left shows 3.
			text(ceil((startTime - millis()) / 1000), 400, 300);			
		}
	}
	public void bombStepper() {
		playerInput();
		checkLock();
		checkGravity();
		drawField();
		drawHold();
		drawPreview();
		drawPlayPiece();
		
		// inc is the gap in ms before the next rise: 720000000 divided by (ms since start +
		// 240000). That is 720000000 / 240100 ≈ 2999 ms for the first bomb, 2400 ms after one
		// minute and 1500 ms after four minutes. bombTimer advances by inc, so rows keep coming
		// faster.
		if (millis() > bombTimer) {
			inc = 720000000 / (bombTimer - startTime + 240000);
			bombTimer += inc;
			//next bomb always lands in a different column
			bombPos = (bombPos + 1 + PApplet.parseInt(random(9))) % 10;
			bombRise(bombPos);
		}
		
		//score text
		textSize(20);
		fill(50);
		textAlign(LEFT);
		
		timeElapsed = millis() - startTime;
		int minutes = floor(timeElapsed / 60000);
		float seconds = (timeElapsed / 1000) - (minutes * 60); 
		String timeText = minutes + ":" + nf(seconds, 2, 2);
		
		text(TIMEELAPSED, 50, 250);
		text("  " + timeText, 50, 275);
		
		text(RISERATE, 50, 325);
		
		// 60000 / inc simplifies to (bombTimer - startTime + 240000) / 12000. The displayed rate
		// therefore starts near 20 BPM and rises by 5 BPM for each minute of play.
		float bombsPerMinute = 60000 / inc;
		text(nf(bombsPerMinute, 1, 1) + " BPM", 50, 350);
		
		text(SCORE, 50, 400);
		text("  " + score, 50, 425);
		
		text(attackName, 550, 500);
		
		if (topOut) {
			//game over screen
			background(BGColor);
			drawField();
			fill(0);
			textSize(30);
			textAlign(CENTER);
			text(GAMEOVER, 132, 100);
			textSize(18);
			text(PRESSENTER, 132, 140);
			text(TOMAINMENU, 132, 170);
			
			//stats
			textSize(20);
			fill(50);
			textAlign(LEFT);
			
			timeElapsed = millis() - startTime;
			int minutes2 = floor(timeElapsed / 60000);
			float seconds2 = (timeElapsed / 1000) - (minutes2 * 60); 
			String finalTimeText = minutes2 + ":" + nf(seconds2, 2, 2);
			
			text(TIME, 50, 250);
			text("  " + finalTimeText, 50, 275);
			text(SPEED, 50, 300);
			text("  " + nf(totalPieces * 60000 / timeElapsed, 1, 1) + " TPM", 50, 325);
			
			text(LINESCLEARED, 50, 350);
			text("  " + totalClears, 50, 375);
			
			text(BOMBSDETONATED, 50, 400);
			text("  " + totalBombs, 50, 425);
			
			text(EFFICIENCY, 50, 450);
			// This is the share of pieces that detonated a bomb. For example, 30 bombs over 120
			// pieces shows 25.0%.
			float efficiency = (float) (100 * totalBombs) / totalPieces;
			text("  " + nf(efficiency, 1, 1) + "% Detonations" , 50, 475);
			
			//the actual "score"
			text(SCORE, 575, 175);
			text("  " + score, 575, 200);
			
			text(ATTACKPERMINUTE, 575, 225);
			float attackPerMinute = 60000 * score / timeElapsed;
			text("  " + nf(attackPerMinute, 1, 1), 575, 250);
			
			text(ATTACKPERLINE, 575, 275);
			float attackPerLine;
			if (totalClears + totalBombs > 0) {
				// Attack per line divides score by every cleared row, detonated bomb rows
				// included. The bracketed figure divides by regular clears only. For example,
				// score 30 with 20 clears and 10 bomb rows shows 1.00 and (1.50).
				attackPerLine = (float) score / (totalClears + totalBombs);
			} else {
				attackPerLine = 0;
			}
			
			text("  " + nf(attackPerLine, 1, 2), 575, 300);
			
			float attackPerClear;
			if (totalClears > 0) {
				attackPerClear = (float) score / totalClears;
			} else {
				attackPerClear = 0;
			}
			text("(" + nf(attackPerClear, 1, 2) + ")", 645, 300);
			
			text(TETRISES, 575, 325);
			text("  " + totalTetrises, 575, 350);
			text(TSPINS, 575, 375);
			text("  " + totalTSpins, 575, 400);
			text(TOTALCOMBOS, 575, 425);
			text("  " + totalCombos, 575, 450);
			text(LONGESTCOMBO, 575, 475);
			// combo counts the first clearing piece as 1, so longestCombo - 1 is the longest run
			// of follow-up clears. The clamp keeps a game with no clears from showing -1.
			if (longestCombo < 1) {
				longestCombo = 1;
			}
			text("  " + (longestCombo - 1), 575, 500);

			noLoop();
			mode = 0;
		}
	}
	
	public void bombDigRace() {
		if (millis() >= startTime) {
			if (!startPlay) {
				startPlay = true;
				nextPiece();
			}
			playerInput();
			checkLock();
			checkGravity();
			drawField();
			drawHold();
			drawPreview();
			drawPlayPiece();
			
			//timer/piece drop text
			textSize(20);
			fill(50);
			textAlign(LEFT);
			timeElapsed = millis() - startTime;
			int minutes = floor(timeElapsed / 60000);
			float seconds = (timeElapsed / 1000) - (minutes * 60); 
			String timeText = minutes + ":" + nf(seconds, 2, 2);
			
			text(TIMEELAPSED, 50, 250);
			text("  " + timeText, 50, 275);
			text(PIECESDROPPED, 50, 300);
			text("  " + totalPieces, 50, 325);
			
			text(SCORE, 50, 350);
			text("  " + score, 50, 375);
			
			text(attackName, 550, 500);
			
			// The race ends when row 0 no longer holds a bomb cell. gameFail repeats that test, so
			// a top-out with a bomb still in row 0 hides the stats.
			int bombsLeft = 0;
			for (int x = 0; x < 10; x++) {
				if (playField[x][0] == 8) {
					bombsLeft = 1;
				}					
			}
			if (bombsLeft == 0) {
				topOut = true;
			}
			
			if (topOut) {
				int gameFail = 0;
				for (int x = 0; x < 10; x++) {
					if (playField[x][0] == 8) {
						gameFail = 1;
					}
				}
				background(BGColor);
				drawField();
				fill(0);
				textSize(30);
				textAlign(CENTER);
				text(GAMEOVER, 132, 100);
				textSize(18);
				text(PRESSENTER, 132, 140);
				text(TOMAINMENU, 132, 170);
				
				//stats
				textSize(20);
				fill(50);
				textAlign(LEFT);
				
				//it is only calculated if you clear all the bombs
				if (gameFail == 0) {
					timeElapsed = millis() - startTime;
					int minutes2 = floor(timeElapsed / 60000);
					float seconds2 = (timeElapsed / 1000) - (minutes2 * 60); 
					String finalTimeText = minutes2 + ":" + nf(seconds2, 2, 2);
					
					text(TIME, 50, 250);
					text("  " + finalTimeText, 50, 275);
					text(PIECESDROPPED, 50, 300);
					text("  " + totalPieces, 50, 325);
					text(SPEED, 50, 350);
					text("  " + nf(totalPieces * 60000 / timeElapsed, 1, 1) + " TPM", 50, 375);
					text(LINESCLEARED, 50, 400);
					text("  " + totalClears, 50, 425);
					
					text(SCORE, 575, 250);
					text("  " + score, 575, 275);
					text(ATTACKPERMINUTE, 575, 300);
					float attackPerMinute = 60000 * score / timeElapsed;
					text("  " + nf(attackPerMinute, 1, 1), 575, 325);
					text(LONGESTCOMBO, 575, 350);
					if (longestCombo < 1) {
						longestCombo = 1;
					}
					text("  " + (longestCombo - 1), 575, 375);
				}
				noLoop();
				mode = 0;
			} 
		} else {
			drawField();
			drawHold();
			drawPreview();
			//ready with countdown
			textAlign(CENTER);
			textSize(40);
			fill(0);
			text(READY, 132, 250);
			text(ceil((startTime - millis()) / 1000), 132, 300);			
		}
	}
	
	//other methods
	public boolean checkKey(int keyNum) {
		// Reads the held state of a key code. Codes above the array's length read as not held.
		if (keys.length >= keyNum) {
			return keys[keyNum];
		}
		return false;
	}
	
	public void keyPressed() {
		// keyPressed and keyReleased keep keys matching the physical keys, so playerInput and
		// optionMenu can poll held state each frame instead of reacting to single events.
		keys[keyCode] = true;
		
		if (checkKey(ENTER) || checkKey(RETURN)) {
			if (topOut) {
				loop();
			}
		}
		// Clearing key stops Processing's default of closing the sketch on Escape. Escape restarts
		// practice at once, restarts the sprint with a new 3-second countdown, and sends every
		// other screen to the menu.
		if (key == ESC) {
			key = 0;
			if (mode == 2) {
				startTime = millis();
				initializeGame();
				nextPiece();
			} else if (mode == 3) {
				startTime = millis() + 3000;
				startPlay = false;
				initializeGame();
			} else {
				mode = 0;
			}
		}
	}
	
	public void keyReleased() {
		keys[keyCode] = false;
	}
	
	/**
	 * Only rows 0 to 19 are drawn. Row j maps to screen y 525 - 25*j, so row 0 sits at the bottom
	 * edge and row 19 at the top border (y 50). Rows 20 to 39 remain in playField but are never
	 * shown.
	 */
	public void drawField() {
		//field background
		fill(255);
		stroke(0);
		rect(275, 50, 250, 500);
		
		//draw blocks
		fill(0);
		stroke(0);
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 20; j++) {
				switch(playField[i][j]) {
					case 0:
						fill(colorI);
						rect(275 + 25 * i, 525 - 25 * j, 25, 25);
						break;
					case 1:
						fill(colorO);
						rect(275 + 25 * i, 525 - 25 * j, 25, 25);
						break;
					case 2:
						fill(colorL);
						rect(275 + 25 * i, 525 - 25 * j, 25, 25);
						break;
					case 3:
						fill(colorJ);
						rect(275 + 25 * i, 525 - 25 * j, 25, 25);
						break;
					case 4:
						fill(colorT);
						rect(275 + 25 * i, 525 - 25 * j, 25, 25);
						break;
					case 5:
						fill(colorS);
						rect(275 + 25 * i, 525 - 25 * j, 25, 25);
						break;
					case 6:
						fill(colorZ);
						rect(275 + 25 * i, 525 - 25 * j, 25, 25);
						break;
					case 7:
						fill(colorGb);
						rect(275 + 25 * i, 525 - 25 * j, 25, 25);
						break;
					// A bomb cell is drawn as a dark square, a lighter inset square and a red
					// circle. ellipseMode(CORNER) from setup makes the circle's x and y its
					// top-left corner.
					case 8:
						fill(colorB1);
						stroke(0);
						rect(275 + 25 * i, 525 - 25 * j, 25, 25);
						fill(colorB2);
						rect(279 + 25 * i, 529 - 25 * j, 17, 17);
						fill(colorB3);
						ellipse(282 + 25 * i, 532 - 25 * j, 11, 11); 
						break;
					default:
						break;
				}
			}
		}
		
		drawGrids();
	}
	public void drawHold() {
		//hold background
		fill(255);
		stroke(0);
		rect(150, 70, 100, 100);
		int[] offset = new int[2];
		
		//so pieces look more centered
		if (holdPiece == 0) {
			offset[0] = -13;
			offset[1] = -13;
		} else if (holdPiece == 1) {
			offset[0] = -12;
		}
		
		drawMino(188 + offset[0], 120 + offset[1], holdPiece, 0, false);
	}
	public void drawPreview() {
		//preview background, pieces centered the same way
		fill(255);
		stroke(0);
		rect(550, 50, 100, 400);
		int[] offset = new int[2];
		
		for (int i = 0; i < 5; i++) {
			if (pieceSequence[i] == 0) {
				offset[0] = -13;
				offset[1] = -13;
			} else if (pieceSequence[i] == 1) {
				offset[0] = -12;
				offset[1] = 0;
			} else {
				offset[0] = 0;
				offset[1] = 0;
			}
			drawMino(588 + offset[0], 100 + offset[1] + 75 * i, pieceSequence[i], 0, false);
		}
	}
	/**
	 * Thin lines at 25 px spacing inside the field border give 9 inner column lines and 19 inner
	 * row lines.
	 */
	public void drawGrids() {
		stroke(220);
		for (int x = 300; x < 525; x += 25) {
			line(x, 51, x, 549);
		}
		for (int y = 75; y < 550; y += 25) {
			line(276, y, 524, y);
		}
	}
	public void drawPlayPiece() {
		// Steps a copy of currentY down until the row below would collide, which gives the landing
		// row. The ghost is drawn first so the real piece covers it where they overlap.
		int ghostY = currentY;
		while (!isOccupied(currentX, ghostY - 1, currentMino, currentRotation)) {
			ghostY--;
		}
		drawMino(275 + 25 * currentX, 525 - 25 * ghostY, currentMino, currentRotation, true);
		drawMino(275 + 25 * currentX, 525 - 25 * currentY, currentMino, currentRotation, false);
 	}
	
	public void drawMino(int x, int y, int type, int rotation, boolean ghost) {
		// 9 is the no-piece marker, used for an empty hold and the queue's end marker.
		if (type == 9) {
			return;
		}

		if (ghost) {
			stroke(strokeGh);
			fill(colorGh);
		} else {
			stroke(0);
			switch (type) {
				case 0:
					fill(colorI);
					break;
				case 1:
					fill(colorO);
					break;
				case 2:
					fill(colorL);
					break;
				case 3:
					fill(colorJ);
					break;
				case 4:
					fill(colorT);
					break;
				case 5:
					fill(colorS);
					break;
				case 6:
					fill(colorZ);
					break;
			}
		}
		
		// draw mino
		for (int i = 0; i < 4; i++) {
			int minoX = x + 25 * tetromino[type][rotation][i][0];
			int minoY = y - 25 * tetromino[type][rotation][i][1];
			
			// Skips any cell whose top edge is above the field border at y 50. This hides rows 20
			// and up, including a newly spawned piece at row 20 until it falls.
			if (minoY >= 50) {
				rect(minoX, minoY, 25, 25);
			}
		}
		// Ghost cells are stroked in light gray, so the black field border is drawn again on top
		// of them.
		if (ghost) {
			stroke(0);
			//redraw the field border over the ghost piece
			line(275, 50, 525, 50);
			line(275, 50, 275, 550);
			line(525, 50, 525, 550);	
			line(275, 550, 525, 550);
		}
	}
	
	public void mainMenu() {
		main40L.update();
		main40L.draw();
		main18B.update();
		main18B.draw();
		mainBomb.update();
		mainBomb.draw();
		mainPractice.update();
		mainPractice.draw();
		mainOptions.update();
		mainOptions.draw();
		
		// Only the first frame of a press acts. The same flag is used on the options screen, so
		// the press that opens it cannot also trigger a button at that spot on the next frame.
		if (mousePressed) {
			if (!waitClick) {
				waitClick = true;
				if (mainOptions.over) {
					mode = 1;
					// Entering options empties the key box, setting value 0 and a blank label.
					setKeyBox.setVal(0);
					setKeyBox.setName("");
				} else if (mainPractice.over) {
					mode = 2;
					startTime = millis();
					initializeGame();
					nextPiece();
				} else if (main40L.over) {
					mode = 3;
					startTime = millis() + 3000;
					startPlay = false;
					initializeGame();
				} else if (mainBomb.over) {
					mode = 4;
					startTime = millis();
					initializeGame();
					// The first bomb row comes 100 ms after the start; bombStepper schedules every
					// later one.
					bombTimer = startTime + 100;
					nextPiece();
				} else if (main18B.over) {
					mode = 5;
					startTime = millis() + 3000;
					startPlay = false;
					initializeGame();
					// Preloads 18 bomb rows before the countdown. Each step moves the bomb column
					// forward by 1 to 9, so adjacent rows never share a column. For example,
					// bombPos 7 with a roll of 5 gives (7+1+5)%10 = 3.
					for (int i = 0; i < 18; i++) {
						bombPos = (bombPos + 1 + PApplet.parseInt(random(9))) % 10;
						bombRise(bombPos);
					}
					nextPiece();
				}
			}
		} else {
			waitClick = false;
		}
	}
	
	public void optionMenu() {
		//options menu labels
		textAlign(LEFT, CENTER);
		textSize(20);

		text(AUTOSHIFTDELAY, 425, 75);
		text(SONICDROP, 425, 115);
		text(INSTANTMOVE, 425, 155);
		text(MOVELEFT, 425, 195);
		text(MOVERIGHT, 425, 235);
		text(ROTATELEFT, 425, 275);
		text(ROTATERIGHT, 425, 315);
		text(ROTATE180, 425, 355);
		text(HARDDROP, 425, 395);
		text(SOFTDROP, 425, 435);
		text(HOLD, 425, 475);
		text(CLICKBOXSETSTO, 190, 545);
		
		// Takes the lowest key code from 1 to 255 that is held this frame and shows it in the box.
		// The box keeps that code after release, so the user presses a key first and then clicks
		// the action to bind it.
		for (int i = 1; i < 256; i++) {
			if (keys[i]) {
				setKeyBox.setVal(i);
				setKeyBox.setName(""+keyName(i));
				break;
			}
		}
		
		optionDAS.update();
		optionDAS.draw();
		optionSonicDrop.update();
		optionSonicDrop.draw();
		optionZeroARR.update();
		optionZeroARR.draw();
		optionMoveLeft.update();
		optionMoveLeft.draw();
		optionMoveRight.update();
		optionMoveRight.draw();
		optionLeftRotate1.update();
		optionLeftRotate1.draw();
		optionLeftRotate2.update();
		optionLeftRotate2.draw();
		optionRightRotate1.update();
		optionRightRotate1.draw();
		optionRightRotate2.update();
		optionRightRotate2.draw();
		optionFlip.update();
		optionFlip.draw();
		optionHardDrop.update();
		optionHardDrop.draw();
		optionSoftDrop.update();
		optionSoftDrop.draw();
		optionHold1.update();
		optionHold1.draw();
		optionHold2.update();
		optionHold2.draw();
		optionBack.update();
		optionBack.draw();

		setKeyBox.update();
		setKeyBox.draw();

		
		if (mousePressed) {
			if (!waitClick) {
				waitClick = true;
				if (optionDAS.over) {
					// Each click lowers the delay by one frame until 3 is reached; the next click
					// wraps to 12.
					if (setDAS <= 3) {
						setDAS = 12;
					} else {
						setDAS--;
					}
					optionDAS.setName(""+setDAS);
				} else if (optionSonicDrop.over) {
					sonicDrop = !sonicDrop;
					optionSonicDrop.setName(""+sonicDrop);
				} else if (optionZeroARR.over) {
					zeroARR = !zeroARR;
					optionZeroARR.setName(""+zeroARR);
				} else if (optionMoveLeft.over) {
					// Each binding copies whatever code setKeyBox holds and relabels its own
					// button through keyName.
					moveLeftKey = setKeyBox.getVal();
					optionMoveLeft.setName(""+keyName(moveLeftKey));
				} else if (optionMoveRight.over) {
					moveRightKey = setKeyBox.getVal();
					optionMoveRight.setName(""+keyName(moveRightKey));
				} else if (optionLeftRotate1.over) {
					leftRotateKey1 = setKeyBox.getVal();
					optionLeftRotate1.setName(""+keyName(leftRotateKey1));
				} else if (optionLeftRotate2.over) {
					leftRotateKey2 = setKeyBox.getVal();
					optionLeftRotate2.setName(""+keyName(leftRotateKey2));
				} else if (optionRightRotate1.over) {
					rightRotateKey1 = setKeyBox.getVal();
					optionRightRotate1.setName(""+keyName(rightRotateKey1));
				} else if (optionRightRotate2.over) {
					rightRotateKey2 = setKeyBox.getVal();
					optionRightRotate2.setName(""+keyName(rightRotateKey2));
				} else if (optionFlip.over) {
					flipRotateKey = setKeyBox.getVal();
					optionFlip.setName(""+keyName(flipRotateKey));
				} else if (optionHardDrop.over) {
					hardDropKey = setKeyBox.getVal();
					optionHardDrop.setName(""+keyName(hardDropKey));
				} else if (optionSoftDrop.over) {
					softDropKey = setKeyBox.getVal();
					optionSoftDrop.setName(""+keyName(softDropKey));
				} else if (optionHold1.over) {
					holdKey1 = setKeyBox.getVal();
					optionHold1.setName(""+keyName(holdKey1));
				} else if (optionHold2.over) {
					holdKey2 = setKeyBox.getVal();
					optionHold2.setName(""+keyName(holdKey2));
				} else if (optionBack.over) {
					mode = 0;
				}
			}
		} else {
			waitClick = false;
		}
	}
	
	public void initializeButtons() {
		// The Button constructor's last three parameters are textColor, baseColor and
		// highlightColor, so by position color(50) becomes the label color, 220 the resting fill
		// and 255 the fill under the mouse.
		int buttonBase = color(50);
		int buttonHighlight = color(220);
		int buttonText = color(255);
		
		main40L = new Button(260, 70, 280, 100, TEXT40L, 40, buttonBase, buttonHighlight, buttonText);
		mainBomb = new Button(410, 190, 280, 100, BOMBER, 40, buttonBase, buttonHighlight, buttonText);
		main18B = new Button(110, 190, 280, 100, TEXT18B, 40, buttonBase, buttonHighlight, buttonText);
		mainPractice = new Button(260, 310, 280, 100, PRACTICE, 40, buttonBase, buttonHighlight, buttonText);
		mainOptions = new Button(260, 430, 280, 100, OPTIONS, 40, buttonBase, buttonHighlight, buttonText);
		optionDAS = new Button(225, 60, 75, 30, "" + setDAS, 20, buttonBase, buttonHighlight, buttonText);
		optionSonicDrop = new Button(225, 100, 75, 30, "" + sonicDrop, 20, buttonBase, buttonHighlight, buttonText);
		optionZeroARR = new Button(225, 140, 75, 30, "" + zeroARR, 20, buttonBase, buttonHighlight, buttonText);
		optionMoveLeft = new Button(225, 180, 75, 30, "" + keyName(moveLeftKey), 20, buttonBase, buttonHighlight, buttonText);
		optionMoveRight = new Button(225, 220, 75, 30, "" + keyName(moveRightKey), 20, buttonBase, buttonHighlight, buttonText);
		optionLeftRotate1 = new Button(225, 260, 75, 30, "" + keyName(leftRotateKey1), 20, buttonBase, buttonHighlight, buttonText);
		optionLeftRotate2 = new Button(320, 260, 75, 30, "" + keyName(leftRotateKey2), 20, buttonBase, buttonHighlight, buttonText);
		optionRightRotate1 = new Button(225, 300, 75, 30, "" + keyName(rightRotateKey1), 20, buttonBase, buttonHighlight, buttonText);
		optionRightRotate2 = new Button(320, 300, 75, 30, "" + keyName(rightRotateKey2), 20, buttonBase, buttonHighlight, buttonText);
		optionFlip = new Button(225, 340, 75, 30, "" + keyName(flipRotateKey), 20, buttonBase, buttonHighlight, buttonText);
		optionHardDrop = new Button(225, 380, 75, 30, ""+ keyName(hardDropKey), 20, buttonBase, buttonHighlight, buttonText);
		optionSoftDrop = new Button(225, 420, 75, 30, ""+ keyName(softDropKey), 20, buttonBase, buttonHighlight, buttonText);
		optionHold1 = new Button(225, 460, 75, 30, ""+ keyName(holdKey1), 20, buttonBase, buttonHighlight, buttonText);
		optionHold2 = new Button(320, 460, 75, 30, ""+ keyName(holdKey2), 20, buttonBase, buttonHighlight, buttonText);
		optionBack = new Button(580, 525, 120, 40, "Back", 20, buttonBase, buttonHighlight, buttonText);
		setKeyBox = new Button(370, 530, 75, 30, "", 20, buttonBase, buttonHighlight, buttonText);
	}
	
	/**
	 * A rectangular text button placed by its top-left corner. update sets over from the mouse and
	 * picks the fill, and draw paints the box and centered label. val and name let setKeyBox and
	 * the option buttons carry a key code and its label.
	 */
	class Button {
	    int x;
	    int y;
	    int width;
	    int height;
	    int textSize;
	    int textColor;
	    String name;
	    int val;
	    
	    int currentColor;
	    int baseColor;
	    int highlightColor;
	    
	    boolean over = false;
	    boolean pressed = false;
	      
	    Button(int x_, int y_, int width_, int height_, String name_, int textSize_, int textColor_, int baseColor_, int highlightColor_) {
	    	x = x_;
	    	y = y_;
	    	width = width_;
	    	height = height_;
	    	name = name_;
	    	textSize = textSize_;
	    	textColor = textColor_;
	    	baseColor = baseColor_;
	    	highlightColor = highlightColor_;
	    }
	      
	    public int getVal() {
	    	return val;
	    }
	    public void setVal(int val_) {
	    	val = val_;
	    }
	    public void setName(String name_) {
	    	name = name_;
	    }
	    public void update() {
	      	// update must run before draw each frame so the fill follows the mouse. over is also
	      	// the flag the menu code reads when a click arrives.
	      	over = over(x, y);
	      	if (over) {
	      		currentColor = highlightColor;
	      	} else {
	      		currentColor = baseColor;
	      	}
	    }
	    public boolean over(int pX, int pY) {	    	
	    	// Edges count as inside, so the hit area is width + 1 by height + 1 pixels.
	    	if (mouseX >= pX && mouseX <= pX + width && mouseY >= pY && mouseY <= pY + height) {
	    		return true;
	    	} else {
	    		return false;
	    	}
	    }
	    
	    public void draw() {
	      	fill(currentColor);
	      	rect(x, y, width, height);
	      	fill(textColor);
	      	textAlign(CENTER, CENTER);
	      	textSize(textSize);
	      	text(name, x + (width / 2) - 1, y + (height / 2));
	    }
	}
	public String keyName(int kNum) {
		// Codes 45 to 93 print as their character, which covers digits and capital letters. The
		// listed codes get names, and any other code shows as its number.
		if (kNum >= 45 && kNum <= 93) {
			return "" + PApplet.parseChar(kNum);
		} else if (kNum == 10) {
			return "Enter";
		} else if (kNum == 16) {
			return "Shift";
		} else if (kNum == 17) {
			return "Ctrl";
		} else if (kNum == 18) {
			return "Alt";
		} else if (kNum == 32) {
			return "Space";
		} else if (kNum == 37) {
			return "Left";
		} else if (kNum == 38) {
			return "Up";
		} else if (kNum == 39) {
			return "Right";
		} else if (kNum == 40) {
			return "Down";
		} else if (kNum == 157) {
			return "Cmd";
		}
		return "" + kNum; //other keys show their key code
	}
	
	public void checkLock() {
		// Counts down only while the cell below the piece is blocked. When the count is already 0,
		// the next resting frame locks the piece through hardDrop. From a fresh 60, that happens
		// on the 61st resting frame.
		if (isOccupied(currentX, currentY - 1, currentMino, currentRotation)) {
			if (lockCountDown > 0) {
				lockCountDown--;
			} else {
				hardDrop();
			}
		}
	}
	public void checkGravity() {
		// After 60 frames the piece tries to fall every frame. A successful downward move resets
		// the timer to 60, so free fall is one row every 61 frames. While the piece rests, the
		// move fails and the timer stays at 0.
		if (gravityTimer > 0) {
			gravityTimer--;
		} else {
			move(0, -1, false);
		}
	}
	
	public void initializeGame() {
		//reset game variables
		currentX = 4;
		currentY = 20;
		currentRotation = 0;
		justHeld = false;
		
		timeElapsed = 0;
		totalClears = 0;
		totalPieces = 0;
		totalBombs = 0;
		totalTetrises = 0;
		totalTSpins = 0;
		totalCombos = 0;
		longestCombo = 0;
		combo = 0;
		score = 0;
		b2b = false;
		topOut = false;
		holdPiece = 9;
		attackName = "";
		
		// Initialize playing field
		for (int x = 0; x < 10; x++) {
			for (int y = 0; y < 40; y++) {
				// Every cell starts as 9; isOccupied and lineClear both treat 9 as empty.
				playField[x][y] = 9; 
			}
		}
		
		// Initialize sequence with two ordered bags, ending with an empty marker
		int[] defaultSequence = new int[] 
		{0, 1, 2, 3, 4, 5, 6,
		0, 1, 2, 3, 4, 5, 6,
		9};
		for (int k = 0; k < 15; k++) {
			pieceSequence[k] = defaultSequence[k];
		}
		
		// Each generateSequence call shuffles slots 0 to 6 into 7 to 13, and the copy loop moves
		// that shuffle to the front. After three calls, both 0 to 6 and 7 to 13 hold shuffled
		// bags, and slot 14 keeps the 9 that nextPiece watches for.
		generateSequence();
		for (int k = 0; k < 7; k++) {
			pieceSequence[k] = pieceSequence[k + 7];
		}
		generateSequence();
		for (int k = 0; k < 7; k++) {
			pieceSequence[k] = pieceSequence[k + 7];
		}
		generateSequence();
	}

	public void playerInput() {
		//hard drop
		if (checkKey(hardDropKey)) {
			if (!hardDropPressed) {
				hardDrop();
			}
			hardDropPressed = true;
		} else {
			hardDropPressed = false;
		}
		//hold piece
		if (checkKey(holdKey1) || checkKey(holdKey2)) {
			if (!holdPressed) {
				hold();
			}
			holdPressed = true;
		} else {
			holdPressed = false;
		}
		//rotate, with wallkicks
		if (checkKey(rightRotateKey1) || checkKey(rightRotateKey2)) {
			if (!rightRotatePressed) {
				rotate(1);
			}
			rightRotatePressed = true;
		} else {
			rightRotatePressed = false;
		}
		//rotate, with wallkicks
		if (checkKey(leftRotateKey1) || checkKey(leftRotateKey2)) {
			if (!leftRotatePressed) {
				rotate(3);
			}
			leftRotatePressed = true;
		} else {
			leftRotatePressed = false;
		}
		//rotate mino by 180
		if (checkKey(flipRotateKey)) {
			if (!flipRotatePressed) {
				rotate(2);
			}
			flipRotatePressed = true;
		} else {
			flipRotatePressed = false;
		}
		
		// move left
		if (checkKey(moveLeftKey)) {
			// Worked example with setDAS 9. The first held frame takes the == branch and moves one
			// cell, leaving 8. Frames 2 to 9 count 8 down to 0. From frame 10 on, every frame
			// auto-repeats, sliding to the wall when zeroARR is set.
			if (delayShift[0] < setDAS) { // if not fully held during delay
				if (delayShift[0] == 0) { //auto-repeat once the delay has run out
					move(-1, 0, zeroARR);
				} else {
					delayShift[0]--;
				}
			} else if (delayShift[0] == setDAS) { // if fully held during delay
				
				//pressing left while right is held suspends right
				if (checkKey(moveRightKey)) {
					// setDAS + 1 matches neither branch of the right-key check, so right stops
					// moving while left is held.
					delayShift[1] = setDAS + 1;
				}
				//move ASAP
				move(-1, 0, false);
				delayShift[0]--;
			}
		} else {
			//when letting go, reset its delay and resume a suspended other key
			if (delayShift[1] > setDAS) {
				// Dropping a suspended counter to setDAS - 1 lets that key resume its countdown
				// without taking a new instant step. Resetting this key to setDAS makes its next
				// press move at once.
				delayShift[1] = setDAS - 1;
			}
			delayShift[0] = setDAS;
		}
		
		// move right
		if (checkKey(moveRightKey)) {
			if (delayShift[1] < setDAS) { // if not fully held during delay
				if (delayShift[1] == 0) {
					move(1, 0, zeroARR);
				} else {
					delayShift[1]--;
				}
			} else if (delayShift[1] == setDAS) { // if fully held during delay
				if (checkKey(moveLeftKey)) {
					delayShift[0] = setDAS + 1;
				}

				move(1, 0, false);
				delayShift[1]--;
			}
		} else {
			if (delayShift[0] > setDAS) {
				delayShift[0] = setDAS - 1;
			}
			delayShift[1] = setDAS;
		}
		
		// soft drop
		if (checkKey(softDropKey)) {
			// Held soft drop tries one row per frame, or drops to the lowest free row in one frame
			// when sonicDrop is set. It never locks; checkLock does that.
			move(0, -1, sonicDrop);
		}	
	}
	
	public void hardDrop() {
		//reset lock
		lockCountDown = 60;
		delayLock = 6;
		//reset gravity
		gravityTimer = 60;
		justHeld = false;
		
		// The sonic move that follows takes the piece to its landing row. If it falls even one
		// row, move sets lastMoveRotate to 0, so a T-spin counts only when the T was already
		// resting after its last rotation.
		totalPieces++;
		
		//drop to the ghost position
		move(0, -1, true);
		
		//detonate any bombs hit by mino if in a bomb mode
		if (mode == 4 || mode == 5) {
			for (int i = 0; i < 4; i++) {
				// Runs after the drop and before the piece is stored. Each of the four cells
				// checks the cell right under it, and a bomb (8) there becomes gray (7), so its
				// row can count as full in lineClear. detY >= 0 skips cells already on the floor
				// row.
				int detX = currentX + tetromino[currentMino][currentRotation][i][0];
				int detY = currentY + tetromino[currentMino][currentRotation][i][1] - 1;
				if (detY >= 0) {
					if (playField[detX][detY] == 8) {
						totalBombs++;
						playField[detX][detY] = 7;
					}
				}
			}
		}
		
		//store block
		for (int i = 0; i < 4; i++) {
			int blockX = currentX + tetromino[currentMino][currentRotation][i][0];
			int blockY = currentY + tetromino[currentMino][currentRotation][i][1];
			// Stores the piece type, 0 to 6, in each of its four cells; drawField colors cells by
			// that code.
			playField[blockX][blockY] = currentMino;
		}
		
		// lineClear must run before the position reset, because its T-spin check reads currentX,
		// currentY and currentMino of the piece just locked.
		lineClear();
		currentX = 4;
		currentY = 20;
		currentRotation = 0;
		nextPiece();
		// The new piece spawns at column 4, row 20 in state 0. If that spot is blocked, the game
		// ends through topOut.
		if (isOccupied(4, 20, currentMino, 0)) {
			topOut = true;
		}
	}
	
	public void rotate(int direction) {
		//test each wallkick
		for (int i = 0; i < 5; i++) {
			// Each test moves the piece by the current state's offset minus the target state's. A
			// T turning from 0 to R first tries no shift, then {0,0}-{1,0} (one cell left), then
			// {0,0}-{1,-1} (left and up), and so on; the first free spot wins. For O only test 0
			// is nonzero: 0 to R gives (0,+1), which puts the rotated cells back on the same four
			// squares.
			int testX = currentX + kickOffset[currentMino][currentRotation][i][0] - kickOffset[currentMino][(currentRotation + direction) % 4][i][0];
			int testY = currentY + kickOffset[currentMino][currentRotation][i][1] - kickOffset[currentMino][(currentRotation + direction) % 4][i][1];
			if (!isOccupied(testX, testY, currentMino, (currentRotation + direction) % 4)) {
				currentX = testX;
				currentY = testY;
				currentRotation = (currentRotation + direction) % 4;
				
				if (i == 0) {
					lastMoveRotate = 1;
				} else {
					lastMoveRotate = 2;
				}
				break;
			}
		}
		//extend the lock delay a limited number of times
		if (lockCountDown < 50) {
			// After any rotation attempt, whether or not a test passed, a countdown below 50 gains
			// 10 frames. This happens at most six times per piece, since hardDrop restores
			// delayLock to 6. For example, 45 becomes 55.
			if (delayLock > 0) {
				lockCountDown += 10;
				delayLock--;
			}
		}
	}
	
	//move piece, optionally as far as it goes
	public void move(int dx, int dy, boolean sonic) {
		
		// Tries one step first. Only a successful step clears lastMoveRotate and, for a downward
		// step, restarts gravity. With sonic set, it then keeps stepping the same way until the
		// next step would collide, and those extra steps leave the timers alone.
		if (!isOccupied(currentX + dx, currentY + dy, currentMino, currentRotation)) {
			currentX += dx;
			currentY += dy;
			lastMoveRotate = 0;
			if (dy == -1) {
				gravityTimer = 60;
			}
		}
		if (sonic) {
			while (!isOccupied(currentX + dx, currentY + dy, currentMino, currentRotation)) {
				currentX += dx;
				currentY += dy;
			}
		}
	}
	
	public void hold() {
		// justHeld blocks a second hold until hardDrop locks a piece. Either way the piece
		// restarts at the spawn position in state 0.
		if (!justHeld) {	
			//reset position
			currentX = 4;
			currentY = 20;
			currentRotation = 0;
			
			//type of piece being switched with
			if (holdPiece == 9) {
				// With nothing held, the current type goes into hold and play continues with the
				// next queued piece; otherwise the two types swap.
				holdPiece = currentMino;
				nextPiece();
			} else {
				int nextPiece = holdPiece;
				holdPiece = currentMino;
				currentMino = nextPiece;
			}
			justHeld = true;
		}
	}
	
	public void lineClear() {
		int blockBomb = 0;
		int clearBlocks = 0;
		int attackLines = 0;
		int blockCorners = 0;
		
		//special T-spin check for piece corners
		if (currentMino == 4 && lastMoveRotate > 0) {
			// Checks the four diagonal neighbours of the T's center. Any corner outside the field
			// counts as filled, so a T at column 0 starts with both left corners counted.
			if (currentX+1 >= 0 && currentX+1 <= 9) {
				if (currentY+1 >= 0 && currentY+1 <= 39) {
					if (playField[currentX+1][currentY+1] != 9) {
						blockCorners++;
					}
				} else {
					blockCorners++;
				}
				if (currentY-1 >= 0 && currentY-1 <= 39) {
					if (playField[currentX+1][currentY-1] != 9) {
						blockCorners++;
					}
				} else {
					blockCorners++;
				}
			} else {
				blockCorners++;
				blockCorners++;
			}
			if (currentX-1 >= 0 && currentX-1 <= 9) {
				if (currentY+1 >= 0 && currentY+1 <= 39) {
					if (playField[currentX-1][currentY+1] != 9) {
						blockCorners++;
					}
				} else {
					blockCorners++;
				}
				if (currentY-1 >= 0 && currentY-1 <= 39) {
					if (playField[currentX-1][currentY-1] != 9) {
						blockCorners++;	
					}
				} else {
					blockCorners++;
				}
			} else {
				blockCorners++;
				blockCorners++;
			}
		}
	
		boolean tspin = false;
		// Three or more filled corners mark a T-spin. lastMoveRotate > 0 above already required
		// that the T's last action was a rotation.
		if (blockCorners >= 3) {
			tspin = true;
		}
		
		// Scans from the top row down, so any row shifted into y after a clear has already been
		// checked. clearBlocks sums every cell it sees.
		for (int y = 39; y >= 0; y--) {
			boolean clear = true;
			for (int x = 0; x < 10; x++) {
				clearBlocks += playField[x][y];
				// A row is full when it has no empty cell (9) and no undetonated bomb (8); gray
				// garbage (7) and piece cells (0 to 6) both count as filled.
				if (playField[x][y] > 7) {
					clear = false;
				}
			}
			if (clear) {
				// Column 0 decides the kind of row. A piece cell there makes an attack line
				// counted in totalClears, while gray marks a garbage row whose bomb was detonated,
				// which only feeds the combo.
				if (playField[0][y] < 7) {
					attackLines++;
					totalClears++;
				} else { //bomb detonated
					blockBomb = 1;
				}
				
				//labor intensive way to check for perfect clear
				for (int x = 0; x < 10; x++) {
					clearBlocks -= playField[x][y];
				}
				// Subtracting the row and adding 90 counts the cleared row as ten empty cells of
				// 9. With 400 cells each at most 9, the total reaches 3600 only when every counted
				// cell is 9, which is the perfect-clear test below.
				clearBlocks += 90;
				//shift the field down
				for (int i = y; i < 39; i++) {
					for (int j = 0; j < 10; j++) {
						playField[j][i] = playField[j][i + 1];
					}
				}
			}
		}	
		if (attackLines > 0) {
			attackName = "";
			if (tspin) {
				totalTSpins++;
				if (b2b) {
					attackName = "B2B ";
				}
				// A one-line T-spin is a mini only when the last rotation needed a kick
				// (lastMoveRotate 2), scoring 1, or 2 with b2b. Other T-spins score 2 per line, or
				// 3 with b2b, so a B2B T-spin Double adds 6.
				if (attackLines == 1 && lastMoveRotate == 2) {
					attackName += "T-spin mini";
					if (b2b) {
						score += 2;
					} else {
						score += 1;
					}
				} else {
					switch (attackLines) {
						case 1:
							attackName += "T-spin Single";
							break;
						case 2: 
							attackName += "T-spin Double";
							break;
						default:
							attackName += "T-spin Triple";
							break;
					}
					if (b2b) {
						score += 3 * attackLines;
					} else {
						score += 2 * attackLines;
					}
				}
				b2b = true;
			} else if (attackLines == 4) {
				totalTetrises++;
				if (b2b) {
					attackName = "B2B ";
				}
				attackName += "Tetris";
				if (b2b) {
					score += 6;
				} else {
					score += 4;
				}
				b2b = true;
			} else {
				// Singles, doubles and triples break back-to-back. A double scores 1, a triple 2
				// and a single nothing.
				b2b = false;
				if (attackLines == 2) {
					score += 1;
				} else if (attackLines == 3) {
					score += 2;
				}
			}
			// A perfect clear replaces the label and adds 10 on top of the line score.
			if (clearBlocks == 10 * 40 * 9) {
				attackName = "Perfect Clear";
				score += 10;
			}
		}
		
		if (attackLines > 0 || blockBomb > 0) {
			// Any clear extends the chain, detonated bomb rows included, and only the second and
			// later links count toward totalCombos.
			combo++;
			if (combo > 1) {
				totalCombos++;
			}
			if (combo > longestCombo) {
				longestCombo = combo;
			}
			// && binds tighter than ||. The label becomes the chain count when a chain continues
			// with an empty label, when the current label is already a combo label, or once combo
			// passes 5. For example, combo 3 on a plain double shows "2 Combo".
			if (combo > 1 && attackName == "" || match(attackName, "Combo") != null || combo > 5) {
				attackName = (combo - 1) + " Combo";
			}
			// Combo bonus: chain length 2 or 3 adds 1, 4 or 5 adds 2, 6 or 7 adds 3, and 8 or more
			// adds 4. The first clear adds nothing.
			switch (combo) {
				case 0: break;
				case 1: break;
				case 2: score += 1; break;
				case 3: score += 1; break;
				case 4: score += 2; break;
				case 5: score += 2; break;
				case 6: score += 3; break;
				case 7: score += 3; break;
				default: score += 4;
			}
		} else {
			// A piece that clears nothing, not even a bomb row, ends the chain.
			combo = 0;
		}
	} 
	
	//"Fisher-Yates Shuffle"-ish algorithm, draws the next bag from the current one
	public void generateSequence() {
		// Copies the seven entries in slots 0 to 6 and writes them in random order into slots 7 to
		// 13, so the new bag holds exactly the same pieces as the current one.
		int[] bag = new int[7];
		
		//get current bag
		for (int i = 0; i < 7; i++) {
			bag[i] = pieceSequence[i];
		}
		
		int arrayLength = 7;
		for (int i = 0; i < 7; i++) {
			// random(arrayLength) returns a float in [0, arrayLength), so the index always lands
			// on a slot not yet used. Shifting the tail left removes that slot, so each entry is
			// placed exactly once.
			int nextPiece = PApplet.parseInt(random(arrayLength));
			pieceSequence[i + 7] = bag[nextPiece];
			for (int j = nextPiece; j < arrayLength - 1; j++) {
				bag[j] = bag[j + 1];
			}
			arrayLength--;
		}
	}
	
	//go to next piece
	public void nextPiece() {
		// Takes the head of the queue and shifts the rest left by one. Slot 14 is never written
		// after initializeGame, so its 9 moves down one slot per call. After seven calls it
		// reaches slot 7, meaning only one real bag remains in slots 0 to 6, and generateSequence
		// refills 7 to 13 from it.
		currentMino = pieceSequence[0];
		for (int i = 0; i < 14; i++) {
			pieceSequence[i] = pieceSequence[i + 1];
		}
		if (pieceSequence[7] == 9) {
			generateSequence();
		}
	}
	
	public boolean isOccupied(int x, int y, int type, int rotation) {
		for (int i = 0; i < 4; i++) {
			int checkX = x + tetromino[type][rotation][i][0];
			int checkY = y + tetromino[type][rotation][i][1];
			
			// Cells outside columns 0 to 9 or rows 0 to 39 count as blocked, so walls, floor and
			// ceiling stop a piece the same way filled cells do. Any value other than 9, bombs
			// included, blocks.
			if (checkX < 0 || checkX > 9 || checkY < 0 || checkY > 39) {
				return true;
			} else if (playField[checkX][checkY] != 9) {
				return true;
			}
		}
		return false;
	}
	
	//bomb tracking functions
	public void bombRise(int gap) {
		// Copies rows upward starting from the top, j from 37 down to 0, so each row is read
		// before it is overwritten. Rows 0 to 37 move to 1 to 38, the old row 38 is dropped, and
		// row 39 is left unchanged.
		for (int i = 0; i < 10; i++) {
			for (int j = 37; j >= 0; j--) {
				playField[i][j + 1] = playField[i][j];
			}
		}
		//place 10 gray blocks
		for (int i = 0; i < 10; i++) {
			playField[i][0] = 7;
		}
		//place the bomb in one column
		playField[gap][0] = 8;
		
		//push the current piece up if the new row hits it
		if (isOccupied(currentX, currentY, currentMino, currentRotation)) {
			move(0, 1, false);
		}	
	}
	
	public static void main(String _args[]) {
		// Starts the sketch by class name with a white window background around the canvas.
		PApplet.main(new String[] { "--bgcolor=#FFFFFF", "BombStepper" });
	}
}
