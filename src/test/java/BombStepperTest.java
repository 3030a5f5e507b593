import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import processing.core.PGraphicsJava2D;

//drives the sketch without a window, as its frames, mouse and keys would (run under a display, e.g. xvfb-run)
public class BombStepperTest {

	//the sketch, noting the text it draws
	static class Sketch extends BombStepper {
		ArrayList<String> shown = new ArrayList<String>();

		public void text(String str, float x, float y) {
			shown.add(str);
			super.text(str, x, y);
		}
		boolean isLooping() {
			return looping;
		}
	}

	Sketch s;

	@Before
	public void start() {
		s = new Sketch();
		PGraphicsJava2D pg = new PGraphicsJava2D();
		pg.setParent(s);
		pg.setPrimary(true);
		pg.setSize(800, 600);
		// setup and draw both run on s.g, so it is sized, made primary and begun first
		s.g = pg;
		pg.beginDraw();
		// a fixed seed gives the same pieces and bomb columns every run
		s.randomSeed(3);
		s.setup();
		s.loop(); //a started sketch loops
		s.draw();
	}

	//mouse up for a frame, then pressed on (x, y) for a frame
	void click(int x, int y) {
		s.mousePressed = false;
		s.draw();
		s.mouseX = x;
		s.mouseY = y;
		s.mousePressed = true;
		s.draw();
		// left up, so later frames do not take the press again
		s.mousePressed = false;
	}
	void press(int code) {
		s.key = (char) code;
		s.keyCode = code;
		s.keyPressed();
	}
	void release(int code) {
		s.keyCode = code;
		s.keyReleased();
	}
	//a key down for one frame, after a frame with no key down
	void tap(int code) {
		s.playerInput();
		press(code);
		s.playerInput();
		release(code);
	}
	void frames(int n) {
		for (int i = 0; i < n; i++) {
			s.playerInput();
		}
	}
	//lays the rows when given (top row first; '#' a block, '*' a bomb), puts the piece at (x, y),
	//turns it with a key when given one, hard drops it and returns the score it made
	int drop(int mino, int x, int y, int turnKey, String... rows) {
		if (rows.length > 0) {
			for (int j = 0; j < 40; j++) {
				for (int i = 0; i < 10; i++) {
					// rows come top first, so field row j (0 at the bottom) reads rows[rows.length
					// - 1 - j]; with five rows, row 0 is rows[4], and rows above the given ones
					// stay empty
					char c = j < rows.length ? rows[rows.length - 1 - j].charAt(i) : '.';
					// 1 a block, 8 a bomb, 9 an empty cell
					s.playField[i][j] = c == '#' ? 1 : c == '*' ? 8 : 9;
				}
			}
		}
		s.currentMino = mino;
		s.currentX = x;
		s.currentY = y;
		s.currentRotation = 0;
		int before = s.score;
		if (turnKey > 0) {
			tap(turnKey);
		}
		tap(s.hardDropKey);
		return s.score - before;
	}
	//an I piece turned upright into the right column of four rows: a Tetris
	int tetris() {
		// the top row keeps a block after the four lines go, so this is never a Perfect Clear
		return drop(0, 8, 20, 38, "#.........", "#########.", "#########.", "#########.", "#########.");
	}
	//a piece dropped on a field filled to the spawn row tops out, then the frame that ends the game
	void topOut(String bottom) {
		String[] rows = new String[20];
		Arrays.fill(rows, ".#########");
		// rows[19] is the bottom row; column 0 stays open in every row so nothing clears before
		// the top out
		rows[19] = bottom;
		drop(0, 4, 20, 0, rows);
		// cleared so the asserts see only the end frame's text
		s.shown.clear();
		s.draw();
	}

	@Test
	public void startShowsMenuThenPracticeOnClick() {
		assertEquals(40, s.font.getSize());
		assertEquals(0, s.mode);
		assertTrue(s.shown.containsAll(Arrays.asList("40 L", "18 BOMBS", "BOMBER", "PRACTICE", "OPTIONS")));
		click(400, 360);
		assertEquals(2, s.mode);
		assertTrue(s.currentMino >= 0 && s.currentMino <= 6);
	}

	@Test
	public void escRestartSpawnsUnturnedAndHoldable() {
		click(400, 360);
		tap(38);
		tap(38);
		assertEquals(2, s.currentRotation);
		tap(27);
		assertEquals(0, s.currentRotation);
		tap(67);
		tap(27);
		tap(67);
		assertNotEquals(9, s.holdPiece);
	}

	@Test
	public void suspendedMoveResumesBelowDefaultDelay() {
		s.setDAS = 3;
		click(400, 360);
		s.playerInput();
		press(39);
		frames(6);
		int rightWall = s.currentX;
		press(37);
		frames(6);
		assertTrue(s.currentX < rightWall);
		// with left let go, the still-held right takes over and walks the piece back to the wall
		// within six frames
		release(37);
		frames(6);
		assertEquals(rightWall, s.currentX);
	}

	@Test
	public void practiceFallsLocksClearsAndEndsOnTopOut() {
		click(400, 360);
		int y = s.currentY;
		// 61 frames move a new piece down exactly one row
		for (int i = 0; i < 61; i++) {
			s.draw();
		}
		assertEquals(y - 1, s.currentY);
		//sonic soft drop to the floor, then the lock delay locks it
		tap(s.softDropKey);
		for (int i = 0; i < 62; i++) {
			s.draw();
		}
		assertEquals(1, s.totalPieces);
		assertEquals(4, tetris());
		assertEquals(4, s.totalClears);
		topOut(".#########");
		assertTrue(s.shown.contains(s.GAMEOVER));
		assertFalse(s.isLooping());
		assertEquals(0, s.mode);
		press(10);
		assertTrue(s.isLooping());
		s.draw();
		assertTrue(s.shown.contains(s.PRACTICE));
	}

	@Test
	public void sprintWaitsForCountdownAndEndsAtFortyLines() {
		click(400, 120);
		assertEquals(3, s.mode);
		press(s.moveLeftKey);
		s.draw();
		s.draw();
		assertEquals(4, s.currentX);
		assertTrue(s.shown.contains(s.READY));
		// startTime at now ends the countdown, so the next frame moves the piece with the held
		// left
		s.startTime = s.millis();
		s.draw();
		assertEquals(3, s.currentX);
		release(s.moveLeftKey);
		// 36 plus the Tetris's four lines makes the forty that end the sprint
		s.totalClears = 36;
		tetris();
		s.shown.clear();
		s.draw();
		assertTrue(s.shown.contains(s.GOODJOB));
		assertFalse(s.isLooping());
		assertEquals(0, s.mode);
		press(10);
		assertTrue(s.isLooping());
	}

	@Test
	public void bomberRaisesBombsDetonatesAndEndsWithStats() {
		click(550, 240);
		assertEquals(4, s.mode);
		// a bombTimer just past makes the next frame raise a bomb row
		s.bombTimer = s.millis() - 1;
		s.draw();
		float firstInterval = s.inc;
		//an upright I landing on the bomb detonates it, and its row clears without counting as a line
		int bomb = s.bombPos;
		drop(0, bomb - 1, 20, 38);
		assertEquals(1, s.totalBombs);
		assertEquals(0, s.totalClears);
		// (bomb + 1) % 10 is a column beside the bomb, wrapping to 0 when the bomb is in column 9;
		// empty there means the bomb row cleared
		assertEquals(9, s.playField[(bomb + 1) % 10][0]);
		for (int i = 0; i < 12; i++) {
			int last = s.bombPos;
			s.bombTimer = s.millis() - 1;
			s.draw();
			assertNotEquals(last, s.bombPos);
			for (int x = 0; x < 10; x++) {
				// each raised row is all 7s but its one bomb, 8, at bombPos
				assertEquals(x == s.bombPos ? 8 : 7, s.playField[x][0]);
			}
		}
		//two minutes on, bombs come faster
		s.startTime -= 120000;
		s.bombTimer = s.millis() - 1;
		s.draw();
		assertTrue(s.inc < firstInterval);
		topOut(".#########");
		assertTrue(s.shown.containsAll(Arrays.asList(s.GAMEOVER, s.BOMBSDETONATED)));
		assertEquals(0, s.mode);
	}

	@Test
	public void eighteenBombsEndsWhenBottomBombGoesOrOnTopOut() {
		click(250, 240);
		assertEquals(5, s.mode);
		for (int y = 0; y < 19; y++) {
			int bombs = 0;
			for (int x = 0; x < 10; x++) {
				bombs += s.playField[x][y] == 8 ? 1 : 0;
			}
			// rows 0 to 17 hold one bomb each, row 18 none
			assertEquals(y < 18 ? 1 : 0, bombs);
		}
		s.draw();
		assertTrue(s.shown.contains(s.READY));
		s.startTime = s.millis();
		s.draw();
		//the bottom bomb detonated: the game ends with the stats
		for (int x = 0; x < 10; x++) {
			// an all-7 bottom row stands for the bottom bomb having gone
			s.playField[x][0] = 7;
		}
		s.shown.clear();
		s.draw();
		assertTrue(s.shown.containsAll(Arrays.asList(s.GAMEOVER, s.TIME)));
		assertEquals(0, s.mode);
		//a top out with a bomb left ends it without them
		press(10);
		release(10);
		click(250, 240);
		s.startTime = s.millis();
		s.draw();
		topOut("*#########");
		assertTrue(s.shown.contains(s.GAMEOVER));
		assertFalse(s.shown.contains(s.TIME));
		assertEquals(0, s.mode);
	}

	@Test
	public void optionsSetDelayTogglesAndKeyBindings() {
		click(400, 480);
		assertEquals(1, s.mode);
		// six clicks bring the delay to 3 and the seventh wraps it to 12
		for (int i = 0; i < 6; i++) {
			click(260, 75);
		}
		assertEquals(3, s.setDAS);
		click(260, 75);
		assertEquals(12, s.setDAS);
		click(260, 115);
		click(260, 155);
		assertFalse(s.sonicDrop);
		assertFalse(s.zeroARR);
		//A held shows in the box, and Move Left's button takes it
		press(65);
		s.shown.clear();
		s.draw();
		assertTrue(s.shown.contains("A"));
		click(260, 195);
		release(65);
		click(640, 545);
		assertEquals(0, s.mode);
		click(400, 360);
		int x = s.currentX;
		tap(65);
		assertEquals(x - 1, s.currentX);
	}

	@Test
	public void movementDelaysRepeatsDropsAndHoldsOnce() {
		click(400, 360);
		s.zeroARR = false;
		s.playerInput();
		int x = s.currentX;
		press(39);
		// nine frames leave the piece one column over, and the tenth adds a second
		frames(9);
		assertEquals(x + 1, s.currentX);
		frames(1);
		assertEquals(x + 2, s.currentX);
		// with zeroARR the next frame carries it to the wall, so the cell right of it is taken
		s.zeroARR = true;
		frames(1);
		assertTrue(s.isOccupied(s.currentX + 1, s.currentY, s.currentMino, s.currentRotation));
		release(39);
		//soft drop: one row without Sonic Drop, to the floor with it
		s.sonicDrop = false;
		int y = s.currentY;
		tap(40);
		assertEquals(y - 1, s.currentY);
		s.sonicDrop = true;
		tap(40);
		assertTrue(s.isOccupied(s.currentX, s.currentY - 1, s.currentMino, s.currentRotation));
		//hold once per piece
		int first = s.currentMino;
		int next = s.pieceSequence[0];
		tap(67);
		assertEquals(first, s.holdPiece);
		assertEquals(next, s.currentMino);
		// a second hold on the same piece changes nothing
		tap(67);
		assertEquals(first, s.holdPiece);
		assertEquals(next, s.currentMino);
		tap(32);
		assertEquals(1, s.totalPieces);
		assertEquals(20, s.currentY);
		// a locked piece allows hold again, bringing the first piece back
		tap(67);
		assertEquals(first, s.currentMino);
	}

	@Test
	public void rotationTurnsBothWaysFlipsAndKicks() {
		click(400, 360);
		s.currentMino = 4;
		// 38 turns right, 90 and 17 turn left, 73 turns 180: 0 to 1, back to 0, to 3, then to 1
		tap(38);
		assertEquals(1, s.currentRotation);
		tap(90);
		assertEquals(0, s.currentRotation);
		tap(17);
		assertEquals(3, s.currentRotation);
		tap(73);
		assertEquals(1, s.currentRotation);
		//an upright I against the left wall kicks out to turn flat
		s.currentMino = 0;
		s.currentX = 0;
		tap(38);
		assertEquals(2, s.currentRotation);
		assertEquals(2, s.currentX);
		assertEquals(2, s.lastMoveRotate);
	}

	@Test
	public void eachBagHoldsAllSevenPieces() {
		s.initializeGame();
		for (int bag = 0; bag < 5; bag++) {
			HashSet<Integer> kinds = new HashSet<Integer>();
			for (int i = 0; i < 7; i++) {
				// seven pieces from a fresh game are one bag, so each run of seven holds every
				// kind once
				s.nextPiece();
				kinds.add(s.currentMino);
			}
			assertEquals(7, kinds.size());
		}
	}

	@Test
	public void clearsScoreSpinsBackToBackCombosAndPerfectClear() {
		click(400, 360);
		//T turned 180 into its slot, three corners filled
		assertEquals(4, drop(4, 2, 1, 73, ".#........", "#...######", "##.#######"));
		assertEquals("T-spin Double", s.attackName);
		assertEquals(6 + 1, tetris());
		assertEquals("B2B Tetris", s.attackName);
		//T kicked into the wall to clear one line
		assertEquals(2 + 1, drop(4, 1, 2, 38, ".#########", "#########."));
		assertEquals("B2B T-spin mini", s.attackName);
		assertEquals(1 + 2, drop(1, 8, 20, 0, "#.........", "########..", "########.."));
		assertEquals("3 Combo", s.attackName);
		// a plain Double ends the back-to-back chain
		assertFalse(s.b2b);
		assertEquals(2 + 2, drop(0, 8, 20, 38, "#.........", "#########.", "#########.", "#########."));
		assertEquals("4 Combo", s.attackName);
		// a drop that clears nothing resets the combo
		assertEquals(0, drop(1, 0, 20, 0, "#........."));
		assertEquals(0, s.combo);
		assertEquals(10, drop(0, 7, 20, 0, "######...."));
		assertEquals("Perfect Clear", s.attackName);
	}
}
