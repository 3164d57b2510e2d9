/*
 * Checks single rules of the game on one phone, started once for the class with its loop stopped
 * and kept in a static field. Before each test the shared key states are cleared and a new game is
 * started, but the high-score table and the menu carry over from earlier tests. The phone's extra
 * classpath holds a broken string file that the string-table test loads. Small helpers wrap the
 * reflective calls of Phone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Font;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, each through the running game's own classes. */
public class GameRulesTest {
	static Phone p;
	static Path dir;
	/**
	 * The game of the current test, fetched anew after each new game.
	 */
	Object game;

	@BeforeClass
	public static void startPhone() throws Exception {
		// The extra MIDlet classpath serves a string table with one text too few.
		dir = Files.createTempDirectory("phone");
		try (OutputStream file = new FileOutputStream(dir.resolve("short.lng").toFile())) {
			DataOutputStream out = new DataOutputStream(file);
			// The file holds "abc", then a 42-char string whose first char is 3, the length of
			// "abc", and whose other chars are 0; the loader reports 42 as a wrong string count.
			out.writeUTF("abc");
			char[] lengths = new char[42];
			lengths[0] = 3;
			out.writeUTF(new String(lengths));
		}
		// --appclasspath makes the directory's files loadable as resources, such as /short.lng.
		p = Phone.atMenu("--appclasspath", dir.toString());
	}

	@AfterClass
	public static void stop() throws IOException {
		p = null;
		GameJobsTest.deleteAll(dir);
	}

	@Before
	public void newGame() {
		// keyStates is static, so clearing it keeps a key held in one test from leaking into the
		// next.
		Arrays.fill(p.keyStates(), false);
		Phone.call(p.canvas, "startNewGame");
		game = p.game();
	}

	int gameInt(String name) {
		return p.gameInt(name);
	}

	void set(String name, Object value) {
		Phone.set(game, name, value);
	}

	@Test
	public void recordScoreInsertsShiftsKeepsTiesBelowAndScrolls() {
		Object menu = p.menu();
		long[] scores = (long[]) Phone.get(p.canvas, "highScores");
		for (int i = 0; i < 10; i++) {
			scores[i] = 1000 - 100 * i;
		}
		// Scores run from 1000 down to 100; 900 ties at index 1 and goes below it, to index 2,
		// pushing 100 off the end.
		Phone.call(menu, "recordScore", Long.valueOf(900));
		assertArrayEquals(new long[] { 1000, 900, 900, 800, 700, 600, 500, 400, 300, 200 }, scores);
		assertEquals(2, Phone.getInt(menu, "highlightIndex"));
		// 250 falls between 300 and 200, so it takes index 9, and the view scrolls until row 9 is
		// the last one visible.
		Phone.call(menu, "recordScore", Long.valueOf(250));
		assertEquals(9, Phone.getInt(menu, "highlightIndex"));
		assertEquals(9 - Phone.getInt(menu, "visibleRows") + 1, Phone.getInt(menu, "scrollOffset"));
		long[] before = scores.clone();
		// A second 250 ties the last row and would go below it, off the table, so nothing changes
		// and the menu stays on MAIN.
		Phone.call(menu, "recordScore", Long.valueOf(250));
		assertArrayEquals(before, scores);
		assertEquals(GameJobsTest.MAIN, Phone.getInt(menu, "mode"));
	}

	@Test
	public void wrapTextBreaksAtNewlinesAndWidthAndKeepsLongWords() throws Exception {
		Class wrapper = p.type("TextWrapper");
		Font font = (Font) Phone.getStatic(p.type("MenuScreen"), "font");
		// The text breaks at the newline, and a word wider than 132 pixels keeps its own whole
		// line.
		assertArrayEquals(new String[] { "ab cd", "ef" },
				(String[]) Phone.callStatic(wrapper, "wrapText", font, "ab cd\nef", Integer.valueOf(132)));
		String wide = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
		assertArrayEquals(new String[] { "a", wide, "b c" },
				(String[]) Phone.callStatic(wrapper, "wrapText", font, "a " + wide + " b c", Integer.valueOf(132)));
	}

	@Test
	public void stringTableRefusesAWrongCount() throws Exception {
		String[] strings = ((String[]) Phone.getStatic(p.type("StringTable"), "strings")).clone();
		try {
			Phone.callStatic(p.type("StringTable"), "load", "/short.lng");
			throw new AssertionError("loaded");
		} catch (IllegalStateException e) {
			// callStatic wraps what load threw, so getCause() is load's own IOException.
			assertTrue(e.getCause() instanceof IOException);
			assertEquals("Wrong string count: 42", e.getCause().getMessage());
		}
		// A failed load leaves the earlier strings in place.
		assertArrayEquals(strings, (String[]) Phone.getStatic(p.type("StringTable"), "strings"));
	}

	int keyIndex(int code) {
		return ((Integer) Phone.call(p.canvas, "keyToIndex", Integer.valueOf(code))).intValue();
	}

	@Test
	public void keyCodesShareIndicesAndUnmappedOnesAreIgnored() {
		// Several key codes share one index; '#' maps to -1, and pressing it sets no key state.
		assertEquals(14, keyIndex(-11));
		assertEquals(15, keyIndex(-12));
		assertEquals(13, keyIndex(-62));
		assertEquals(-1, keyIndex('#'));
		Phone.call(p.canvas, "keyPressed", Integer.valueOf('#'));
		assertArrayEquals(new boolean[16], p.keyStates());
	}

	int direction(int vx, int vy) {
		return ((Integer) Phone.call(game, "getDirection", Integer.valueOf(vx), Integer.valueOf(vy))).intValue();
	}

	int reflect(int incoming, int wall) {
		return ((Integer) Phone.call(game, "reflectAngle", Integer.valueOf(incoming), Integer.valueOf(wall)))
				.intValue();
	}

	@Test
	public void directionsAndReflections() {
		// Zero speed has no direction; directions run clockwise in sixteen steps from 0 straight
		// up, so 6 is down-right at 45 degrees and 12 is left.
		assertEquals(-1, direction(0, 0));
		assertEquals(0, direction(8, -3000));
		assertEquals(12, direction(-3000, 5));
		assertEquals(5, direction(3000, 1000));
		assertEquals(6, direction(1000, 1000));
		assertEquals(7, direction(1000, 3000));
		assertEquals(15, direction(-1000, -3000));
		// A ball heading straight down, direction 8, into a wall of direction 8 leaves straight
		// up, direction 0.
		assertEquals(0, reflect(8, 8));
		assertEquals(8, reflect(1, 7));
		assertEquals(Boolean.TRUE, Phone.call(game, "isAligned", Integer.valueOf(1), Integer.valueOf(14)));
		assertEquals(Boolean.FALSE, Phone.call(game, "isAligned", Integer.valueOf(0), Integer.valueOf(8)));
	}

	@Test
	public void bonusCountStepGrowsTenfoldEveryTenTicks() {
		set("bonus", Long.valueOf(1234));
		set("holeArrowState", Integer.valueOf(1));
		p.hit(6);
		p.update(5, 1);
		// The count adds 1 per 75 ms tick for ten ticks, then 10 per tick, then 100 per tick (1110
		// after 30 ticks), and the next step of 1000 is capped at the bonus of 1234.
		long[] counted = new long[31];
		for (int i = 0; i < counted.length; i++) {
			p.update(75, 1);
			counted[i] = ((Long) Phone.get(game, "countedBonus")).longValue();
		}
		assertEquals(10, counted[9]);
		assertEquals(20, counted[10]);
		assertEquals(110, counted[19]);
		assertEquals(1110, counted[29]);
		assertEquals(1234, counted[30]);
		p.update(75, 1);
		// One tick after the count completes, the sub-state moves to 10.
		assertEquals(10, gameInt("subState"));
	}

	@Test
	public void prizeRollLeavesOutPrizesThatCannotApply() {
		set("random", new Random(7));
		set("extraBalls", Integer.valueOf(3));
		set("multiballArrowState", Integer.valueOf(1));
		set("laneLevel", Integer.valueOf(7));
		set("doubleScoreState", Integer.valueOf(1));
		set("multiplier", Integer.valueOf(5));
		set("bonusHoleArrowState", Integer.valueOf(1));
		p.hit(16);
		for (int i = 0; i < 300; i++) {
			p.update(200, 1);
			int[] shown = { gameInt("prevChoice"), gameInt("currentChoice"), gameInt("nextChoice") };
			for (int choice : shown) {
				// Over 300 ticks of 200 ms, no prize of 6 or above is shown, and the three shown
				// are always different.
				assertTrue("prize " + choice, choice < 6);
			}
			assertTrue(shown[0] != shown[1] && shown[1] != shown[2] && shown[0] != shown[2]);
		}
	}

	@Test
	public void laneAwardsByLevelAndStopsAtSeven() {
		// Lane code 24 at level 1 pays 20000, raises the level to 2 and marks levelBonuses[1]; an
		// immediate second pass pays nothing.
		p.hit(24);
		assertEquals(20000, p.score());
		assertEquals(2, gameInt("laneLevel"));
		assertEquals(1, ((int[]) Phone.get(game, "levelBonuses"))[1]);
		p.hit(24);
		assertEquals(20000, p.score());
		set("laneLevel", Integer.valueOf(7));
		set("laneArrowState", Integer.valueOf(1));
		p.hit(24);
		// At level 7, with the lane arrow lit, the lane pays 1000000 and the level stays at 7.
		assertEquals(1020000, p.score());
		assertEquals(7, gameInt("laneLevel"));
	}

	@Test
	public void holesWaitForTheirCooldown() {
		set("holeCooldown", Integer.valueOf(500));
		// One 5 ms tick only counts the cooldown down, from 500 to 495; at 0 the hole takes the
		// ball, state 2, and the cooldown restarts at 1000.
		p.hit(16);
		assertEquals(0, gameInt("gameState"));
		assertEquals(495, gameInt("holeCooldown"));
		set("holeCooldown", Integer.valueOf(0));
		p.hit(16);
		assertEquals(2, gameInt("gameState"));
		assertEquals(1000, gameInt("holeCooldown"));
	}

	@Test
	public void bonusIsKeptForOneBallOnlyWhileItsHoldLightIsOn() {
		set("bonus", Long.valueOf(5000));
		set("bonusHoldState", Integer.valueOf(1));
		// The lit hold keeps the bonus through one drain and turns off, so the next drain clears
		// the bonus.
		GameJobsTest.drain(p);
		assertEquals(5000L, Phone.get(game, "bonus"));
		assertEquals(0, gameInt("bonusHoldState"));
		GameJobsTest.drain(p);
		assertEquals(0L, Phone.get(game, "bonus"));
	}

	@Test
	public void completingTheWordFillsTheJackpotAndItsLightCollectsIt() {
		set("letterIndex", Integer.valueOf(4));
		// From letter 4, codes 12 to 15 complete the word, fill the jackpot with 2500000 and light
		// it.
		for (int code = 12; code <= 15; code++) {
			p.hit(code);
		}
		assertEquals(2500000L, Phone.get(game, "jackpot"));
		assertEquals(1, gameInt("jackpotState"));
		assertEquals(0, gameInt("letterIndex"));
		long score = p.score();
		// Collecting adds twice the jackpot and empties it, so a second hit pays nothing.
		p.hit(17);
		assertEquals(score + 2 * 2500000L, p.score());
		assertEquals(0L, Phone.get(game, "jackpot"));
		assertEquals(2, gameInt("jackpotState"));
		p.hit(17);
		assertEquals(score + 2 * 2500000L, p.score());
	}

	@Test
	public void drainDuringMultiballCostsNoBall() {
		set("multiballArrowState", Integer.valueOf(1));
		p.hit(32);
		// Draining during multiball ends the multiball without spending a ball; 502 ticks later
		// the ball is back in flight, moving right at 1024 or more.
		p.hit(33);
		p.update(5, 1);
		assertEquals(3, gameInt("gameState"));
		assertFalse(((Boolean) Phone.get(game, "multiballActive")).booleanValue());
		assertEquals(1, gameInt("ballNumber"));
		p.update(5, 502);
		assertEquals(0, gameInt("gameState"));
		assertTrue(gameInt("ballSpeedX") >= 1024);
	}
}
