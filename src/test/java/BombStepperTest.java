import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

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
		s.g = pg;
		pg.beginDraw();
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
		release(37);
		frames(6);
		assertEquals(rightWall, s.currentX);
	}
}
