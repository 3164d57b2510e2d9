/*
 * Runs a one-table pinball game. The constructor reads the flipper images, the flipper masks and
 * the collision map. newGame loads the table and resets all state, then update takes elapsed
 * milliseconds and paint draws a frame. update steps a state machine held in gameState and
 * subState, from launcher and play through the holes, the prize roll and the drain to game over.
 * In play, updateBall moves the ball in fixed-point steps and turns the map tiles and flipper
 * pixels it touches into bounces, points and lights. Dirty items are drawn into both the back
 * buffer and the screen, so copying back-buffer areas erases the ball. newGame must run before
 * update, paint, pause or resume.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PinballGame {

	// -----------------------------------------------------------------------
	// * Owner canvas. Supplies the frame images and callbacks.
	// -----------------------------------------------------------------------
	public GameCanvas owner;

	// -----------------------------------------------------------------------
	// * Redraw state.
	// -----------------------------------------------------------------------
	// Set while the whole screen is to be redrawn; the ball clip is not narrowed then.
	private boolean clearing;
	/**
	 * Screen rectangle that drawTable copies from the back buffer each frame. markAllDirty widens
	 * it to the full screen. Otherwise each physics pass in updateBall shrinks it to the ball's 5
	 * by 5 square at its position before the pass moves it, so the copy covers where the ball was.
	 */
	private Rect clipRect;
	/**
	 * Set by loadTable as soon as it starts; newGame calls loadTable only while this is false, so
	 * the table is built once per object, even if that build failed.
	 */
	public boolean loaded;
	/**
	 * Only newGame sets this to true; update clears it on reaching the game-over state.
	 */
	public boolean playing;
	/**
	 * While set, update skips every timer and the physics but still calls handleKeys, so the pause
	 * key can clear it; drawTable also paints a pause banner.
	 */
	private boolean paused;
	/**
	 * Set by update once four quick nudges have been counted. While set, flipper keys are ignored,
	 * kickbacks do not fire, plane and bumper boosts and flipper kicks are off, holes do not
	 * capture the ball and updateBall scores nothing. newGame and both ball resets clear it.
	 */
	private boolean tilted;

	// HUD redraw flags.
	private boolean scoreDirty;
	/**
	 * Marks the remaining-balls icons in the top right for redraw.
	 */
	private boolean livesDirty;
	/**
	 * Marks the bottom-left label for redraw; drawHud picks its text from the pause state.
	 */
	private boolean leftLabelDirty;
	/**
	 * Marks the bottom-right label for redraw.
	 */
	private boolean rightLabelDirty;

	// -----------------------------------------------------------------------
	// * Flippers.
	// -----------------------------------------------------------------------
	private boolean[] flipperDirty;
	/**
	 * Frame last drawn into the back buffer for each flipper; drawFlippers erases that frame's box
	 * and compares it with flipperFrame to decide on a redraw. In every two-entry flipper array,
	 * index 0 is the left flipper and 1 the right.
	 */
	private int[] flipperShownFrame;
	/**
	 * Current animation frame, from 0 at rest up to 3 fully raised; it selects the image, the
	 * position in flipperPositions and the mask used for collisions.
	 */
	public int[] flipperFrame;
	/**
	 * flipperIdle, flipperRaising or flipperLowering; a moving flipper advances one frame per
	 * flipperStepMs.
	 */
	public int[] flipperState;
	/**
	 * Milliseconds gathered toward the next frame step of a moving flipper.
	 */
	public int[] flipperTimer;
	/**
	 * Set while a flipper raises and cleared after flipperActiveFrames idle updates; only while it
	 * is set does a contact with that flipper kick and lift the ball.
	 */
	public boolean[] flipperFlash;
	/**
	 * Idle updates counted while flipperFlash is set; at flipperActiveFrames the flash ends.
	 */
	public int[] flipperPulse = { 0, 0 };
	/**
	 * Images per flipper and frame, [side][frame], loaded in the constructor.
	 */
	public Image[][] flipperImages;
	/**
	 * Top-left corner of each frame image as [side][frame][x, y] in table coordinates. The
	 * constructor adds tableOffsetX and tableOffsetY once, so afterwards these are screen
	 * coordinates; for example, the left frame 0 moves from (39, 136) to (45, 158).
	 */
	public int[][][] flipperPositions = { { { 39, 136 }, { 39, 136 }, { 39, 136 }, { 39, 133 } },
			{ { 61, 136 }, { 60, 136 }, { 59, 136 }, { 60, 133 } } };
	/**
	 * Screen rectangle of each frame image: its position plus the image width and height.
	 */
	public Rect[][] flipperBounds;
	/**
	 * Per-pixel solidity of each frame as [side][frame][row][col]; the right masks are mirrored
	 * from the left ones.
	 */
	public boolean[][][][] flipperMasks;
	/**
	 * Fixed screen rectangles that drawFlippers copies from the back buffer to the screen after a
	 * flipper changes, whatever its frame.
	 */
	private final Rect[] flipperAreas = { new Rect(45, 155, 58, 167), new Rect(65, 155, 78, 167) };

	// -----------------------------------------------------------------------
	// * Nudging and tilt.
	// -----------------------------------------------------------------------
	private boolean[] nudging;
	/**
	 * Milliseconds since each nudge started; the nudge ends after nudgeMs.
	 */
	private int[] nudgeTimer;
	/**
	 * Time left in the window after the last nudge; a nudge made while this is above zero counts
	 * toward tilt.
	 */
	private int nudgeCooldownMs;
	/**
	 * Nudges made while the previous nudge's window was still open. The count is not lowered over
	 * time, and at 4 the table tilts. Example: five presses each under 500 ms apart give counts 0,
	 * 1, 2, 3, 4, so the fifth press tilts.
	 */
	private int nudgeCount;

	// -----------------------------------------------------------------------
	// * Timing and layout constants.
	// -----------------------------------------------------------------------
	private final long jackpotStep = 2500000L;
	/**
	 * Time a hit bumper stays lit.
	 */
	private final int bumperLitMs = 200;
	/**
	 * Length of a nudge, covering both the view shake and the bounce push.
	 */
	private final int nudgeMs = 150;
	/**
	 * Window after a nudge in which the next nudge counts toward tilt.
	 */
	private final int nudgeWindowMs = 500;
	/**
	 * Balls per game, not counting extra balls; also the base of the lives count in drawHud.
	 */
	private final int maxBalls = 3;

	// Names of the prizes offered in the bonus selection.
	private final String[] optionNames = {
			StringTable.strings[22],
			StringTable.strings[23],
			StringTable.strings[24],
			StringTable.strings[25],
			StringTable.strings[26],
			StringTable.strings[27],
			StringTable.strings[28],
			StringTable.strings[29],
			StringTable.strings[30],
			StringTable.strings[31],
			StringTable.strings[32],
			StringTable.strings[33] };
	/**
	 * Source for the prize roll, the top-hole eject speed and the jitter in the speed given at the
	 * launcher gate.
	 */
	private final Random random = new Random();
	/**
	 * Time a fully cleared target group stays down, or a full set of top circles stays lit, before
	 * it resets.
	 */
	private final int targetResetMs = 1200;
	/**
	 * A blinking light keeps toggling for this long; used by the kickback arrows, the jackpot, the
	 * extra-ball target and the end of double score.
	 */
	private final int blinkDurationMs = 3000;
	/**
	 * Half-period of a blink: 3000 / 500 gives six toggles.
	 */
	private final int blinkIntervalMs = 500;
	/**
	 * Time the complete row of letter lights stays lit before it clears.
	 */
	private final int lettersResetMs = 300;
	/**
	 * Length of double score; its light blinks during the last blinkDurationMs.
	 */
	private final int doubleScoreMs = 30000;
	/**
	 * Time a ball is held in a hole or the top hole before it is ejected.
	 */
	private final int ejectDelayMs = 2500;
	/**
	 * Adding these offsets to table-image coordinates gives screen coordinates. Ball positions and
	 * the collision map use screen coordinates, so element rectangles and hole positions are
	 * shifted by them. The score strip above the table is tableOffsetY tall.
	 */
	private final int tableOffsetX = 6;
	private final int tableOffsetY = 22;

	/**
	 * Halves of the screen; the half the ball is in picks which plane, kickback, kickback arrow
	 * and dot react.
	 */
	private final int leftSide = 0;
	private final int rightSide = 1;
	/**
	 * Flipper motion states held in flipperState.
	 */
	private final int flipperIdle = 0;
	private final int flipperRaising = 1;
	private final int flipperLowering = 2;

	// Codes in the collision map.
	private final int tileEmpty = 0;
	/**
	 * Only solid, plane, slope, the two deflectors and the three bumper bodies bounce the ball.
	 * Out-of-map points and a closed gate also count as solid. Other codes set hit flags or do
	 * their own handling.
	 */
	private final int tileSolid = 1;
	private final int tilePlane = 2;
	/**
	 * A kickback launches the ball straight up when that side's arrow is non-zero.
	 */
	private final int tileKickBack = 3;
	private final int tileArrow = 4;
	private final int tileDot = 5;
	private final int tileHole = 6;
	private final int tileUpper = 7;
	private final int tileMid = 8;
	private final int tileLower = 9;
	private final int tileTop = 11;
	private final int tileHTarget1 = 12;
	private final int tileHTarget2 = 13;
	private final int tileHTarget3 = 14;
	private final int tileHTarget4 = 15;
	private final int tileBonusHole = 16;
	private final int tileJackpot = 17;
	private final int tileLowerBumper = 18;
	private final int tileMediumBumper = 19;
	private final int tileUpperBumper = 20;
	private final int tileUpperTarget1 = 21;
	private final int tileUpperTarget2 = 22;
	private final int tileUpperTarget3 = 23;
	private final int tileLane = 24;
	private final int tileExtraBall = 25;
	private final int tileTopCircle1 = 26;
	private final int tileTopCircle2 = 27;
	private final int tileTopCircle3 = 28;
	private final int tileDiagTarget1 = 29;
	private final int tileDiagTarget2 = 30;
	private final int tileDiagTarget3 = 31;
	private final int tileTopHole = 32;
	private final int tileDrain = 33;
	/**
	 * Wrap tiles place the ball centred on the tile's column or row and turn all its speed along
	 * the other axis.
	 */
	private final int tileWrapX = 34;
	private final int tileWrapY = 35;
	/**
	 * The gate blocks a ball with zero or rightward x speed and lets a leftward one through,
	 * giving it its outgoing speed if it comes from the launcher.
	 */
	private final int tileGate = 36;
	private final int tileDeflectorY = 37;
	private final int tileSlope = 38;
	private final int tileDeflectorX = 39;
	/**
	 * Edge codes mark the rim of each bumper; touching one only schedules a bumper redraw over the
	 * ball.
	 */
	private final int tileLowerBumperEdge = 40;
	private final int tileMediumBumperEdge = 41;
	private final int tileUpperBumperEdge = 42;

	/**
	 * Time the kickback image stays up after firing.
	 */
	private final int kickBackMs = 200;
	/**
	 * Each full interval with the plunger key held adds one power step, up to 6.
	 */
	private final int plungerStepMs = 250;
	/**
	 * Delay between releasing the plunger and launching the ball.
	 */
	private final int plungerReleaseMs = 30;

	// Launch speeds by plunger power.
	private final int[] launchSpeeds = { 1024, 1365, 1706, 2048, 2389, 2730, 3072, 3072 };
	/**
	 * Time a plane stays lit after a contact.
	 */
	private final int planeLitMs = 200;
	/**
	 * Points for a lane hit, indexed by laneLevel - 1, so the first lane hit of a ball pays 20000
	 * and level 7 pays 1000000.
	 */
	private final int[] laneScores = { 20000, 30000, 40000, 50000, 100000, 200000, 1000000 };

	/**
	 * updateBall runs a pass once this much time has gathered. The pass moves the ball by its full
	 * speed whatever the gathered time was, and at most one pass runs per update.
	 */
	private final int physicsStepMs = 5;
	/**
	 * Time between flipper frame steps.
	 */
	private final int flipperStepMs = 5;
	/**
	 * Idle updates the flash lasts after a flipper stops.
	 */
	private final int flipperActiveFrames = 4;

	// Sixteen directions, clockwise from up.
	private final int directionCount = 16;
	/**
	 * getDirection's result for a ball with no speed.
	 */
	private final int noDirection = -1;
	private final int dirN = 0;
	private final int dirNNE = 1;
	private final int dirNE = 2;
	private final int dirENE = 3;
	private final int dirE = 4;
	private final int dirESE = 5;
	private final int dirSE = 6;
	private final int dirSSE = 7;
	private final int dirS = 8;
	private final int dirSSW = 9;
	private final int dirSW = 10;
	private final int dirWSW = 11;
	private final int dirW = 12;
	private final int dirWNW = 13;
	private final int dirNW = 14;
	private final int dirNNW = 15;
	/**
	 * Speed components of up to this many 1/1024 pixels in magnitude count as zero in
	 * getDirection.
	 */
	private final int axisTolerance = 10;
	/**
	 * Size of the ball's box, which is also the size of the ball clip rectangle.
	 */
	private final int ballWidth = 5;
	private final int ballHeight = 5;
	/**
	 * Milliseconds after a capture during which the holes ignore the ball.
	 */
	private final int holeCooldownMs = 1000;
	private final int initialBonusLevel = 0;
	private final int leftFlipper = 0;
	private final int rightFlipper = 1;
	private final int maskLeft = 0;
	private final int maskRight = 1;
	private final int ballMaskOff = 0;
	private final int ballMaskOn = 1;
	private final int ballMaskEdge = 2;

	public boolean[][] ballShape = { { false, true, true, true, false }, { true, true, true, true, true },
			{ true, true, true, true, true }, { true, true, true, true, true }, { false, true, true, true, false } };

	// Game states and their steps.
	private final int statePlaying = 0;
	private final int stateHoleBonus = 1;
	private final int stateBonusChoice = 2;
	private final int stateTopHole = 3;
	private final int stateDrain = 4;
	private final int stateGameOver = 5;
	private final int stateEject = 6;
	/**
	 * Step codes held in subState. stepStart, stepEject and stepFinish are shared by several
	 * states, and the step values lie apart from the state codes.
	 */
	private final int stepCountBonus = 7;
	private final int stepStart = 8;
	private final int stepEject = 9;
	private final int stepCountMultiplier = 10;
	private final int stepFinish = 11;
	private final int stepRoll = 12;
	private final int stepChosen = 13;
	/**
	 * The ball waits in the launcher while updatePlunger runs.
	 */
	private final int stateLaunch = 14;
	/**
	 * The ball-lost screen waits for key 14, then the hole bonus count runs.
	 */
	private final int stateBallLost = 15;

	/**
	 * The bonus count adds countStep once per interval.
	 */
	private final int countStepMs = 75;
	/**
	 * Interval between the multiplier values shown.
	 */
	private final int multiplierStepMs = 750;
	/**
	 * Time a bonus count result or a chosen prize stays on screen.
	 */
	private final int resultMs = 3000;
	/**
	 * Interval at which the prize roll moves on.
	 */
	private final int rollMs = 200;
	/**
	 * Twelve prizes, indexed as in stepChosen: 0 hole bonus count, 1 to 5 fixed points, 6 extra
	 * ball, 7 both kickbacks, 8 multiball arrow, 9 all lanes, 10 double score, 11 multiplier.
	 * drawBonusChoice reads names from optionNames by the same index.
	 */
	private final int optionCount = optionNames.length;

	// Outline points of the ball, clockwise from the top.
	private final int[][] footprint = {
			{ 2, 0 },
			{ 3, 0 },
			{ 3, 1 },
			{ 4, 1 },
			{ 4, 2 },
			{ 4, 3 },
			{ 3, 3 },
			{ 3, 4 },
			{ 2, 4 },
			{ 1, 4 },
			{ 1, 3 },
			{ 0, 3 },
			{ 0, 2 },
			{ 0, 1 },
			{ 1, 1 },
			{ 1, 0 }
	};
	private final byte tileWall = 0;
	private final byte tileFlipperA = 1;
	private final byte tileFlipperB = 2;
	private final byte tileBumper = 3;
	private final byte tileDrop = 4;

	// Unit vectors of the sixteen directions.
	private final int[][] directionVectors = {
			{ 0, -4 },
			{ 1, -3 },
			{ 2, -2 },
			{ 3, -1 },
			{ 4, 0 },
			{ 3, 1 },
			{ 2, 2 },
			{ 1, 3 },
			{ 0, 4 },
			{ -1, 3 },
			{ -2, 2 },
			{ -3, 1 },
			{ -4, 0 },
			{ -3, -1 },
			{ -2, -2 },
			{ -1, -3 }
	};

	// -----------------------------------------------------------------------
	// * Images.
	// -----------------------------------------------------------------------
	public Image tableImage;
	/**
	 * Screen-sized copy of the table with every light, flipper, kickback, bumper and HUD text
	 * drawn into it, but not the ball in play; copying an area back to the screen restores what
	 * lies under the ball.
	 */
	public Image backBuffer;
	/**
	 * Graphics of the back buffer; draw methods narrow its clip and then put it back to the full
	 * screen.
	 */
	public Graphics backGraphics;
	/**
	 * Used for the ball in play, the ball held during multiball and each lives icon.
	 */
	public Image ballImage;
	private Image kickBackImage;
	private Image starterImage;
	/**
	 * Plane images as [side][lit].
	 */
	private Image[][] planeImages;
	/**
	 * Two-entry image arrays are indexed by a state or frame of 0 (disabled image) or 1 (enabled
	 * image).
	 */
	public Image[] letterMImages;
	public Image[] letterAImages;
	public Image[] letterGImages;
	public Image[] letterIImages;
	public Image[] letterCImages;
	public Image[] arrowLeftImages;
	public Image[] arrowRightImages;
	public Image[] arrowUpImages;
	public Image[] circleLargeImages;
	public Image[] circleSmallImages;
	public Image[] circleTinyImages;
	public Image[] circleLowerImages;
	public Image[] circleMediumImages;
	public Image[] circleUpperImages;
	public Image[] squareImages;
	public Image[] diagSquare1Images;
	public Image[] diagSquare2Images;
	public Image[] hSquare1Images;
	public Image[] hSquare2Images;
	/**
	 * Lane lights as [lane][lit].
	 */
	public Image[][] laneImages;

	// -----------------------------------------------------------------------
	// * Collision map.
	// -----------------------------------------------------------------------
	public byte[][] collisionMap;

	// -----------------------------------------------------------------------
	// * Table elements.
	// -----------------------------------------------------------------------
	private Rect[] planeRects;
	/**
	 * A plane stays lit for planeLitMs after a contact.
	 */
	private boolean[] planeLit;
	/**
	 * Milliseconds a plane has been lit.
	 */
	private int[] planeTicks;
	private boolean[] planeDirty;

	/**
	 * Plunger area; starterImage is drawn plungerPower pixels below its top and clipped to it.
	 */
	private Rect starterRect;
	/**
	 * Plunger depth from 0 to 6. It rests at 2, grows while held and drops to 0 on release; the
	 * value at release indexes launchSpeeds.
	 */
	private int plungerPower;
	/**
	 * Time toward the next power step while the key is held, or time since release.
	 */
	private int plungerTimer;
	/**
	 * Set when the plunger key is first pressed in the launcher; cleared when the ball is
	 * launched.
	 */
	private boolean plungerHeld;
	private boolean starterDirty;
	/**
	 * Plunger power at release. It sets the launch speed and, while the ball is still in the
	 * launcher, the speed used in bounces and at the gate.
	 */
	private int launchPower;

	/**
	 * 1 while a side's kickback image is shown after it fired, for kickBackMs.
	 */
	private int[] kickBackFired;
	private Rect[] kickBackRects;
	private int[] kickBackTicks;
	private boolean[] kickBackDirty;

	/**
	 * Kickback light per side: 1 lit, 2 blinking for blinkDurationMs after the ball touches the
	 * arrow tile, 0 off. A kickback fires while this is 1 or 2.
	 */
	private int[] arrowStates;
	/**
	 * Image frame for the arrow, 0 or 1.
	 */
	private int[] arrowFrame;
	private Rect[] arrowRects;
	private int[] arrowTicks;
	/**
	 * Time since the last blink toggle; arrowTicks holds the time since blinking started.
	 */
	private int[] arrowTimers;
	private boolean[] arrowDirty;

	/**
	 * Per-side dot light, 1 when lit; hitting a lit dot turns it off and relights that side's
	 * kickback arrow.
	 */
	private int[] dotStates;
	private Rect[] dotRects;
	private boolean[] dotDirty;

	/**
	 * Four drop targets (upper, mid, lower, top), 1 up and 0 down; knocking all four raises the
	 * multiplier.
	 */
	private int upperState;
	private Rect upperRect;
	private boolean upperDirty;
	private int midState;
	private Rect midRect;
	private boolean midDirty;
	private int lowerState;
	private Rect lowerRect;
	private boolean lowerDirty;
	private int topState;
	private Rect topRect;
	private boolean topDirty;
	/**
	 * Time all four of upper, mid, lower and top have been down. The award in updateBall also
	 * needs this to be 0, so it fires only in the pass where the group completes, before
	 * updateLights starts counting on the next update. At targetResetMs the targets come back.
	 */
	private int vTargetsResetTimer = 0;

	/**
	 * Multiplier lights for 2 to 5, stacked beside the upper target.
	 */
	private int mult2State;
	private Rect mult2Rect;
	private boolean mult2Dirty;
	private int mult3State;
	private Rect mult3Rect;
	private boolean mult3Dirty;
	private int mult4State;
	private Rect mult4Rect;
	private boolean mult4Dirty;
	private int mult5State;
	private Rect mult5Rect;
	private boolean mult5Dirty;

	/**
	 * The four hTarget targets; each full set lights the next letter.
	 */
	private int hTarget1State;
	private Rect hTarget1Rect;
	private boolean hTarget1Dirty;
	private int hTarget2State;
	private Rect hTarget2Rect;
	private boolean hTarget2Dirty;
	private int hTarget3State;
	private Rect hTarget3Rect;
	private boolean hTarget3Dirty;
	private int hTarget4State;
	private Rect hTarget4Rect;
	private boolean hTarget4Dirty;
	/**
	 * Works like vTargetsResetTimer for the hTarget group.
	 */
	private int hTargetsResetTimer = 0;

	/**
	 * When 1, the next capture in the hole pays a tenth of the score and runs the bonus count.
	 */
	private int holeArrowState;
	private Rect holeArrowRect;
	private boolean holeArrowDirty;
	/**
	 * Hole position in table coordinates; update adds the offsets when it parks the ball there.
	 */
	private int holeX;
	private int holeY;

	/**
	 * Letter lights, 0 off and 1 on, lit one per completed hTarget set.
	 */
	private int letterMState;
	private Rect letterMRect;
	private boolean letterMDirty;
	private int letterAState;
	private Rect letterARect;
	private boolean letterADirty;
	private int letterGState;
	private Rect letterGRect;
	private boolean letterGDirty;
	private int letterIState;
	private Rect letterIRect;
	private boolean letterIDirty;
	private int letterCState;
	private Rect letterCRect;
	private boolean letterCDirty;
	private int lettersResetTimer = 0;
	/**
	 * Letters lit so far, from 0 to 4; the fifth set lights the last letter and wraps this back to
	 * 0.
	 */
	public int letterIndex = 0;

	/**
	 * When 1, the bonus hole starts the prize roll; otherwise it only holds and ejects the ball.
	 */
	private int bonusHoleArrowState;
	private Rect bonusHoleArrowRect;
	private boolean bonusHoleArrowDirty;
	private int bonusHoleX;
	private int bonusHoleY;

	/**
	 * Points paid by hitting the lit jackpot; it grows by jackpotStep with each completed letter
	 * row and returns to 0 when collected.
	 */
	private long jackpot;
	/**
	 * 0 off, 1 lit and collectable, 2 blinking after collection.
	 */
	private int jackpotState;
	private int jackpotFrame;
	private int jackpotTicks;
	private int jackpotBlinkTicks;
	private Rect jackpotRect;
	private boolean jackpotDirty;

	/**
	 * Three targets whose full set relights both dots and can light the multiball arrow.
	 */
	private int upperTarget1State;
	private Rect upperTarget1Rect;
	private boolean upperTarget1Dirty;
	private int upperTarget2State;
	private Rect upperTarget2Rect;
	private boolean upperTarget2Dirty;
	private int upperTarget3State;
	private Rect upperTarget3Rect;
	private boolean upperTarget3Dirty;
	/**
	 * Same completion guard as vTargetsResetTimer.
	 */
	private int upperTargetsResetTimer = 0;

	/**
	 * When 1, the top hole holds the ball and a new ball goes to the launcher.
	 */
	private int multiballArrowState;
	private Rect multiballArrowRect;
	private boolean multiballArrowDirty;
	/**
	 * Top hole position in table coordinates.
	 */
	private int topHoleX;
	private int topHoleY;
	/**
	 * True while one ball is held in the top hole and another is in play. drawBall draws both, and
	 * a drain then releases the held ball instead of losing one.
	 */
	private boolean multiballActive;

	/**
	 * The three diagTarget targets; their full set lights the extra-ball target.
	 */
	private int diagTarget1State;
	private Rect diagTarget1Rect;
	private boolean diagTarget1Dirty;
	private int diagTarget2State;
	private Rect diagTarget2Rect;
	private boolean diagTarget2Dirty;
	private int diagTarget3State;
	private Rect diagTarget3Rect;
	private boolean diagTarget3Dirty;
	private int diagTargetsResetTimer = 0;

	/**
	 * 0 off, 1 lit and waiting for a hit, 2 blinking after collection.
	 */
	private int extraBallState;
	private int extraBallFrame;
	private int extraBallTicks;
	private int extraBallBlinkTicks;
	private Rect extraBallRect;
	private boolean extraBallDirty;

	/**
	 * Rollover lights, 0 off and 1 on, lit by contact; the full set starts double score.
	 */
	private int topCircle1State;
	private Rect topCircle1Rect;
	private boolean topCircle1Dirty;
	private int topCircle2State;
	private Rect topCircle2Rect;
	private boolean topCircle2Dirty;
	private int topCircle3State;
	private Rect topCircle3Rect;
	private boolean topCircle3Dirty;
	private int topCirclesResetTimer = 0;

	/**
	 * 0 off, 1 on, 2 on and blinking in the last blinkDurationMs; any non-zero state doubles the
	 * points scored in play.
	 */
	private int doubleScoreState;
	private int doubleScoreFrame;
	private int doubleScoreBlinkTicks;
	/**
	 * Milliseconds since double score started.
	 */
	private int doubleScoreTicks;
	private Rect doubleScoreRect;
	private boolean doubleScoreDirty;

	/**
	 * When 1, a lane hit scores and raises laneLevel; most awards turn it back on.
	 */
	private int laneArrowState;
	private Rect laneArrowRect;
	private boolean laneArrowDirty;

	/**
	 * Lane light per lane, 0 off and 1 on, used as the image index.
	 */
	private int[] levelBonuses;
	private Rect[] laneRects;
	private boolean[] laneDirty;
	/**
	 * Ranges from 1 to 7; selects the lane payout and the next lane to light.
	 */
	private int laneLevel = 1;

	/**
	 * Lit while extra balls are waiting.
	 */
	private int extraBallLightState;
	private Rect extraBallLightRect;
	private boolean extraBallLightDirty;

	// Lit when the bonus is kept for the next ball.
	private int bonusHoldState;
	private Rect bonusHoldRect;
	private boolean bonusHoldDirty;

	/**
	 * Each bumper lights for bumperLitMs after a hit. Its Touched flag, set by the bumper's edge
	 * tiles, makes drawBumpers repaint it onto the screen after the ball.
	 */
	private Rect lowerBumperRect;
	private boolean lowerBumperDirty;
	private boolean lowerBumperTouched;
	private boolean lowerBumperLit;
	private int lowerBumperTimer;
	private Rect mediumBumperRect;
	private boolean mediumBumperDirty;
	private boolean mediumBumperTouched;
	private boolean mediumBumperLit;
	private int mediumBumperTimer;
	private Rect upperBumperRect;
	private boolean upperBumperDirty;
	private boolean upperBumperTouched;
	private boolean upperBumperLit;
	private int upperBumperTimer;

	// -----------------------------------------------------------------------
	// * Ball. Positions and speeds are fixed-point with 10 fraction bits.
	// -----------------------------------------------------------------------
	private int ballSpeedX;
	/**
	 * Speed in 1/1024 pixels per physics pass; positive y is downward.
	 */
	private int ballSpeedY;
	/**
	 * Position in 1/1024 pixels; ballX and ballY are these values shifted right by 10.
	 */
	private long fixedX;
	private long fixedY;
	/**
	 * Top-left pixel of the ball's 5 by 5 box, used for drawing, the clip and the map lookups.
	 */
	private int ballX;
	private int ballY;
	/**
	 * True while the ball is in the launcher lane: stateLaunch sets it and passing the gate
	 * leftwards clears it. Meanwhile gravity is off and bounces use the launch speed.
	 */
	private boolean ballInLauncher;

	public int launchStep;
	public int ballTicks;
	public int ballSteps;
	public int frameCount;
	public int physicsTimer;
	/**
	 * Physics passes left during which flipper masks are ignored; a kick sets it to 4, so the
	 * lifted ball passes over the masks for 4 passes.
	 */
	public int flipperHitCooldown;
	public boolean ejected;
	/**
	 * Physics passes left during which wrap tiles are ignored after a wrap; set to 5.
	 */
	public int wrapXCooldown;
	public int wrapYCooldown;
	/**
	 * Current ball, from 1 to maxBalls; extra balls are played without raising it.
	 */
	public int ballNumber;
	/**
	 * Extra balls waiting; the next drain uses one before moving on to the next ball.
	 */
	public int extraBalls;
	/**
	 * Milliseconds during which hole tiles do not capture the ball.
	 */
	public int holeCooldown;
	public int bonusCounter;
	public int bonusLevel;

	// -----------------------------------------------------------------------
	// * Score and game state.
	// -----------------------------------------------------------------------
	private long score;
	/**
	 * Bonus pot. Each award in play adds an eighth of its points, after any doubling, and the hole
	 * bonus pays the pot times the multiplier.
	 */
	private long bonus;
	/**
	 * Ranges from 1 to 5; raised by the upper, mid, lower and top group or by the prize.
	 */
	public int multiplier = 1;
	public String[] messageLines;
	public boolean messageShown;
	public int messageTicks = 0;

	/**
	 * State taken when the hole bonus count finishes; that state continues at its stepEject step.
	 */
	private int returnState = statePlaying;
	private int returnSubState = 0;
	/**
	 * Current state; update, paint and handleKeys all switch on it.
	 */
	private int gameState = stateLaunch;
	/**
	 * 32 asks stateEject for a random rightward and downward speed.
	 */
	private int ejectMode = 0;
	/**
	 * Shared timer of the current step, reset when the step changes.
	 */
	private int stateTimer = 0;
	/**
	 * Value shown while counting up.
	 */
	private long countedBonus;
	/**
	 * Added on each count tick; multiplied by 10 after every ten ticks.
	 */
	private long countStep;
	/**
	 * Ticks since countStep last grew.
	 */
	private int countDigits;
	/**
	 * Multiplier value shown while counting.
	 */
	private int countedMultiplier;
	/**
	 * Step within gameState.
	 */
	private int subState;

	// Bonus choices; the current one is shown highlighted between the others.
	private int prevChoice;
	/**
	 * Middle, highlighted choice; stopping the roll applies it.
	 */
	private int currentChoice;
	/**
	 * Upcoming choice, drawn at the top.
	 */
	private int nextChoice;

	/**
	 * Loads what the physics needs at once: flipper images, their bounds and masks, the ball image
	 * and the collision map. The rest waits for loadTable. Any load failure goes to
	 * owner.showError.
	 */
	public PinballGame(GameCanvas owner) {
		this.clearing = false;
		this.loaded = false;
		this.playing = false;

		this.owner = owner;
		messageShown = false;
		messageLines = null;

		flipperShownFrame = new int[2];
		flipperDirty = new boolean[2];
		flipperFrame = new int[2];
		flipperState = new int[2];
		flipperTimer = new int[2];

		flipperImages = new Image[][] { new Image[4], new Image[4] };
		flipperFlash = new boolean[2];

		// Any failure while loading, including a missing or short resource, ends in
		// owner.showError().
		try {
			flipperBounds = new Rect[2][4];

			// Shifts every flipper position into screen coordinates; flipperPositions belongs to
			// this object, so the shift happens once per object.
			for (int i = 0; i < 4; i++) {
				flipperPositions[0][i][0] += tableOffsetX;
				flipperPositions[0][i][1] += tableOffsetY;
				flipperPositions[1][i][0] += tableOffsetX;
				flipperPositions[1][i][1] += tableOffsetY;
			}

			for (int i = 0; i < 4; i++) {
				flipperImages[0][i] = Image
						.createImage("/flipper_left_" + i + ".png");
				// Bounds are the position plus the image size; for example, a 14-pixel-wide frame
				// at x 45 gets right = 59.
				flipperBounds[0][i] = new Rect(
						flipperPositions[0][i][0],
						flipperPositions[0][i][1],
						flipperPositions[0][i][0] + flipperImages[0][i].getWidth(),
						flipperPositions[0][i][1] + flipperImages[0][i].getHeight());

				flipperImages[1][i] = Image
						.createImage("/flipper_right_" + i + ".png");
				flipperBounds[1][i] = new Rect(
						flipperPositions[1][i][0],
						flipperPositions[1][i][1],
						flipperPositions[1][i][0] + flipperImages[1][i].getWidth(),
						flipperPositions[1][i][1] + flipperImages[1][i].getHeight());
			}

			// Create our flippers masks that we use for pixel-perfect collisions.
			{
				// Masks take their size from the images, so every pixel has one entry.
				flipperMasks = new boolean[2][4][][];

				for (int i = 0; i < 4; i++) {
					flipperMasks[0][i] = new boolean[flipperImages[0][i].getHeight()][flipperImages[0][i]
							.getWidth()];
					flipperMasks[1][i] = new boolean[flipperImages[1][i].getHeight()][flipperImages[1][i]
							.getWidth()];
				}
				{
					for (int i = 0; i < 4; i++) {
						// Each left mask file holds one byte per pixel, row by row: rows × cols
						// bytes for its frame. A byte of 1 is solid; any other value is empty.
						InputStream stream = getClass().getResourceAsStream(
								"/flipper_left_" + i + ".map");

						DataInputStream dataStream = new DataInputStream(stream);

						int rows = flipperImages[0][i].getHeight();
						int cols = flipperImages[0][i].getWidth();

						// Read the left flipper mask from the resource.
						for (int row = 0; row < rows; row++) {
							for (int col = 0; col < cols; col++) {
								if (dataStream.readUnsignedByte() == 1) {
									flipperMasks[0][i][row][col] = true;
								} else {
									flipperMasks[0][i][row][col] = false;
								}
							}
						}

						// Close the stream.
						dataStream.close();
						dataStream = null;
						stream = null;
					}
				}

				// The right flipper masks mirror the left ones.
				for (int i = 0; i < 4; i++) {
					// rows and cols come from the right image while the values come from the left
					// mask, so each right frame must be no larger than its left frame. With width
					// 14, right column 0 copies left column 13.
					int rows = flipperImages[1][i].getHeight();
					int cols = flipperImages[1][i].getWidth();

					for (int row = 0; row < rows; row++) {
						for (int col = 0; col < cols; col++) {
							flipperMasks[1][i][row][col] = flipperMasks[0][i][row][cols - col - 1];
						}
					}
				}
			}

			// Load the ball image.
			{
				ballImage = Image.createImage("/ball.png");
			}

			// Load in the main collision map.
			{
				// The map is 176 rows of 132 signed bytes read row by row, so the file needs at
				// least 23232 bytes. A short file throws and ends in showError.
				InputStream stream = getClass().getResourceAsStream("/map.map");
				DataInputStream dataStream = new DataInputStream(stream);

				int cols = 132;
				int rows = 176;

				collisionMap = new byte[rows][cols];

				for (int row = 0; row < rows; row++) {
					for (int col = 0; col < cols; col++) {
						byte value = dataStream.readByte();
						collisionMap[row][col] = value;
					}
				}

				// Close the stream.
				dataStream.close();
				dataStream = null;
				stream = null;

				// Asks for a collection after the large read.
				System.gc();
			}
		} catch (Exception e) {
			// After a failure the object is left partly built and loaded stays false.
			this.owner.showError();
		}
	}

	// -----------------------------------------------------------------------
	private void loadTable() {
		// Builds the table image, the light images and the back buffer, then every element's
		// rectangle and first state; newGame calls this only while loaded is false. The clip
		// starts as the full screen.
		clipRect = new Rect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		rightLabelDirty = true;
		// Set before loading, so newGame does not retry a failed load.
		loaded = true;

		try {
			playing = false;

			// The table image also serves to restore any area on both the screen and the back
			// buffer.
			tableImage = Image.createImage("/table.png");

			kickBackImage = Image.createImage("/kick_back_machine.png");

			Runtime.getRuntime().gc();

			starterImage = Image.createImage("/starter.png");

			// Disabled images go to index 0 and enabled ones to index 1.
			planeImages = new Image[2][2];
			planeImages[0][1] = Image.createImage("/enabled/plane_left.png");
			planeImages[0][0] = Image.createImage("/disabled/plane_left.png");
			planeImages[1][1] = Image.createImage("/enabled/plane_right.png");
			planeImages[1][0] = Image.createImage("/disabled/plane_right.png");

			// Letter pictures.
			{
				letterMImages = new Image[2];
				letterAImages = new Image[2];
				letterGImages = new Image[2];
				letterIImages = new Image[2];
				letterCImages = new Image[2];

				letterMImages[1] = Image.createImage("/enabled/M.png");
				letterAImages[1] = Image.createImage("/enabled/A.png");
				letterGImages[1] = Image.createImage("/enabled/G.png");
				letterIImages[1] = Image.createImage("/enabled/I.png");
				letterCImages[1] = Image.createImage("/enabled/C.png");

				letterMImages[0] = Image.createImage("/disabled/M.png");
				letterAImages[0] = Image.createImage("/disabled/A.png");
				letterGImages[0] = Image.createImage("/disabled/G.png");
				letterIImages[0] = Image.createImage("/disabled/I.png");
				letterCImages[0] = Image.createImage("/disabled/C.png");
			}

			{
				arrowLeftImages = new Image[2];
				arrowRightImages = new Image[2];
				arrowUpImages = new Image[2];

				arrowLeftImages[1] = Image.createImage("/enabled/arrow_left.png");
				arrowRightImages[1] = Image.createImage("/enabled/arrow_right.png");
				arrowUpImages[1] = Image.createImage("/enabled/arrow_up.png");

				arrowLeftImages[0] = Image.createImage("/disabled/arrow_left.png");
				arrowRightImages[0] = Image.createImage("/disabled/arrow_right.png");
				arrowUpImages[0] = Image.createImage("/disabled/arrow_up.png");
			}

			{
				circleLargeImages = new Image[2];
				circleSmallImages = new Image[2];
				circleTinyImages = new Image[2];
				circleUpperImages = new Image[2];
				circleMediumImages = new Image[2];
				circleLowerImages = new Image[2];

				circleLargeImages[1] = Image.createImage("/enabled/circle_large.png");
				circleSmallImages[1] = Image.createImage("/enabled/circle_small.png");
				circleTinyImages[1] = Image.createImage("/enabled/circle_tiny.png");
				circleUpperImages[1] = Image.createImage("/enabled/circle_upper.png");
				circleMediumImages[1] = Image.createImage("/enabled/circle_medium.png");
				circleLowerImages[1] = Image.createImage("/enabled/circle_lower.png");

				circleLargeImages[0] = Image.createImage("/disabled/circle_large.png");
				circleSmallImages[0] = Image.createImage("/disabled/circle_small.png");
				circleTinyImages[0] = Image.createImage("/disabled/circle_tiny.png");
				circleUpperImages[0] = Image.createImage("/disabled/circle_upper.png");
				circleMediumImages[0] = Image.createImage("/disabled/circle_medium.png");
				circleLowerImages[0] = Image.createImage("/disabled/circle_lower.png");
			}

			{
				squareImages = new Image[2];
				diagSquare1Images = new Image[2];
				diagSquare2Images = new Image[2];
				hSquare1Images = new Image[2];
				hSquare2Images = new Image[2];

				squareImages[1] = Image.createImage("/enabled/v_square.png");
				diagSquare1Images[1] = Image.createImage("/enabled/dv_square_1.png");
				diagSquare2Images[1] = Image.createImage("/enabled/dv_square_2.png");
				hSquare1Images[1] = Image.createImage("/enabled/dh_square_1.png");
				hSquare2Images[1] = Image.createImage("/enabled/dh_square_2.png");

				squareImages[0] = Image.createImage("/disabled/v_square.png");
				diagSquare1Images[0] = Image.createImage("/disabled/dv_square_1.png");
				diagSquare2Images[0] = Image.createImage("/disabled/dv_square_2.png");
				hSquare1Images[0] = Image.createImage("/disabled/dh_square_1.png");
				hSquare2Images[0] = Image.createImage("/disabled/dh_square_2.png");
			}

			{
				laneImages = new Image[7][2];

				for (int i = 0; i < 7; i++) {
					laneImages[i][1] = Image.createImage(
							"/enabled/lane_" + i + ".png");
					laneImages[i][0] = Image.createImage(
							"/disabled/lane_" + i + ".png");
				}
			}

			{
				// The back buffer starts as a plain copy of the table; lights and flippers are
				// drawn into it as they change.
				backBuffer = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
				backGraphics = backBuffer.getGraphics();
				backGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				backGraphics.drawImage(tableImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception error) {
			owner.showError();
		}

		// Element rectangles are given in table coordinates and shifted by the table offset, so
		// the left plane (21, 97, 40, 126) becomes (27, 119, 46, 148).
		planeRects = new Rect[2];
		planeRects[0] = new Rect(21, 97, 40, 126);
		planeRects[0] = Rect.translate(planeRects[0], tableOffsetX, tableOffsetY);
		planeRects[1] = new Rect(71, 97, 90, 126);
		planeRects[1] = Rect.translate(planeRects[1], tableOffsetX, tableOffsetY);

		planeLit = new boolean[2];
		planeLit[0] = false;
		planeLit[1] = false;
		planeDirty = new boolean[2];
		planeDirty[0] = false;
		planeDirty[1] = false;

		planeTicks = new int[2];
		planeTicks[0] = 0;
		planeTicks[1] = 0;

		starterRect = new Rect(112, 128, 117, 135);
		starterRect = Rect.translate(starterRect, tableOffsetX, tableOffsetY);
		// Plunger rest depth.
		plungerPower = 2;
		plungerTimer = 0;
		plungerHeld = false;
		starterDirty = true;

		kickBackFired = new int[2];
		kickBackRects = new Rect[2];
		kickBackTicks = new int[2];
		kickBackDirty = new boolean[2];
		kickBackDirty[0] = false;
		kickBackDirty[1] = false;

		kickBackFired[0] = 0;
		// The left kickback's bottom edge is at table y 135 with the image above it; the right
		// kickback is the same rectangle moved 94 pixels right.
		kickBackRects[0] = new Rect(7, 135 - kickBackImage.getHeight(), 7 + kickBackImage.getWidth(), 135);
		kickBackRects[0] = Rect.translate(kickBackRects[0], tableOffsetX, tableOffsetY);
		kickBackTicks[0] = 0;

		kickBackRects[1] = Rect.translate(kickBackRects[0], 94, 0);
		kickBackFired[1] = 0;
		kickBackTicks[1] = 0;

		arrowStates = new int[2];
		arrowRects = new Rect[2];
		arrowTicks = new int[2];
		arrowTimers = new int[2];
		arrowFrame = new int[2];
		arrowDirty = new boolean[2];

		// Both kickback arrows start lit.
		arrowStates[0] = 1;
		arrowFrame[0] = 1;
		arrowRects[0] = new Rect(6, 111, 11, 115);
		arrowRects[0] = Rect.translate(arrowRects[0], tableOffsetX, tableOffsetY);
		arrowTicks[0] = 0;
		arrowTimers[0] = 0;
		arrowDirty[0] = true;

		arrowStates[1] = 1;
		arrowFrame[1] = 1;
		arrowRects[1] = Rect.translate(arrowRects[0], 94, 0);
		arrowTicks[1] = 0;
		arrowTimers[1] = 0;
		arrowDirty[1] = true;

		dotStates = new int[2];
		dotRects = new Rect[2];
		dotDirty = new boolean[2];

		dotStates[0] = 1;
		dotRects[0] = new Rect(15, 98, 20, 103);
		dotRects[0] = Rect.translate(dotRects[0], tableOffsetX, tableOffsetY);
		dotDirty[0] = true;

		dotStates[1] = 1;
		// The right dot is the left dot moved 76 pixels right.
		dotRects[1] = Rect.translate(dotRects[0], 76, 0);
		dotDirty[1] = true;

		upperState = 1;
		upperRect = new Rect(100, 78, 102, 82);
		upperRect = Rect.translate(upperRect, tableOffsetX, tableOffsetY);
		upperDirty = true;

		midState = 1;
		// Mid, lower and top are stacked 5 pixels apart above upper: after the offset, upper's top
		// edge at 100 gives 95, 90 and 85.
		midRect = Rect.translate(upperRect, 0, -5);
		midDirty = true;

		lowerState = 1;
		lowerRect = Rect.translate(midRect, 0, -5);
		lowerDirty = true;

		topState = 1;
		topRect = Rect.translate(lowerRect, 0, -5);
		topDirty = true;

		mult2State = 0;
		// The multiplier lights start 11 pixels left of and 2 below the upper target, and each one
		// after sits 6 pixels higher.
		mult2Rect = Rect.translate(upperRect, -11, 2);
		mult2Dirty = false;

		mult3State = 0;
		mult3Rect = Rect.translate(mult2Rect, 0, -6);
		mult3Dirty = false;

		mult4State = 0;
		mult4Rect = Rect.translate(mult3Rect, 0, -6);
		mult4Dirty = false;

		mult5State = 0;
		mult5Rect = Rect.translate(mult4Rect, 0, -6);
		mult5Dirty = false;

		hTarget1State = 1;
		hTarget1Rect = new Rect(23, 67, 27, 71);
		hTarget1Rect = Rect.translate(hTarget1Rect, tableOffsetX, tableOffsetY);
		hTarget1Dirty = true;

		hTarget2State = 1;
		hTarget2Rect = new Rect(28, 65, 32, 68);
		hTarget2Rect = Rect.translate(hTarget2Rect, tableOffsetX, tableOffsetY);
		hTarget2Dirty = true;

		hTarget3State = 1;
		hTarget3Rect = new Rect(33, 62, 37, 66);
		hTarget3Rect = Rect.translate(hTarget3Rect, tableOffsetX, tableOffsetY);
		hTarget3Dirty = true;

		hTarget4State = 1;
		hTarget4Rect = new Rect(38, 60, 42, 63);
		hTarget4Rect = Rect.translate(hTarget4Rect, tableOffsetX, tableOffsetY);
		hTarget4Dirty = true;

		holeArrowState = 0;
		holeArrowRect = new Rect(15, 71, 19, 76);
		holeArrowRect = Rect.translate(holeArrowRect, tableOffsetX, tableOffsetY);
		// Hole positions stay in table coordinates; the offsets are added when the ball is placed.
		holeX = 6;
		holeY = 71;
		holeArrowDirty = false;

		letterMState = 0;
		letterMRect = new Rect(45, 57, 54, 66);
		letterMRect = Rect.translate(letterMRect, tableOffsetX, tableOffsetY);
		letterMDirty = false;

		letterAState = 0;
		letterARect = new Rect(55, 58, 64, 67);
		letterARect = Rect.translate(letterARect, tableOffsetX, tableOffsetY);
		letterADirty = false;

		letterGState = 0;
		letterGRect = new Rect(64, 62, 73, 71);
		letterGRect = Rect.translate(letterGRect, tableOffsetX, tableOffsetY);
		letterGDirty = false;

		letterIState = 0;
		letterIRect = new Rect(72, 68, 81, 77);
		letterIRect = Rect.translate(letterIRect, tableOffsetX, tableOffsetY);
		letterIDirty = false;

		letterCState = 0;
		letterCRect = new Rect(78, 76, 87, 85);
		letterCRect = Rect.translate(letterCRect, tableOffsetX, tableOffsetY);
		letterCDirty = false;

		bonusHoleArrowState = 0;
		bonusHoleArrowRect = new Rect(90, 54, 94, 59);
		bonusHoleArrowRect = Rect.translate(bonusHoleArrowRect, tableOffsetX, tableOffsetY);
		bonusHoleX = 98;
		bonusHoleY = 54;
		bonusHoleArrowDirty = false;

		jackpotState = 0;
		jackpotFrame = 0;
		jackpotRect = new Rect(23, 51, 30, 58);
		jackpotRect = Rect.translate(jackpotRect, tableOffsetX, tableOffsetY);
		jackpotTicks = 0;
		jackpotBlinkTicks = 0;
		jackpotDirty = false;

		upperTarget1State = 1;
		upperTarget1Rect = new Rect(39, 40, 41, 44);
		upperTarget1Rect = Rect.translate(upperTarget1Rect, tableOffsetX, tableOffsetY);
		upperTarget1Dirty = true;

		upperTarget2State = 1;
		upperTarget2Rect = Rect.translate(upperTarget1Rect, 0, -5);
		upperTarget2Dirty = true;

		upperTarget3State = 1;
		upperTarget3Rect = Rect.translate(upperTarget2Rect, 0, -5);
		upperTarget3Dirty = true;

		multiballArrowState = 0;
		multiballArrowRect = new Rect(35, 5, 39, 10);
		multiballArrowRect = Rect.translate(multiballArrowRect, tableOffsetX, tableOffsetY);
		topHoleX = 43;
		topHoleY = 6;
		multiballArrowDirty = false;

		diagTarget1State = 1;
		diagTarget1Rect = new Rect(37, 21, 40, 25);
		diagTarget1Rect = Rect.translate(diagTarget1Rect, tableOffsetX, tableOffsetY);
		diagTarget1Dirty = true;

		diagTarget2State = 1;
		diagTarget2Rect = new Rect(34, 16, 38, 20);
		diagTarget2Rect = Rect.translate(diagTarget2Rect, tableOffsetX, tableOffsetY);
		diagTarget2Dirty = true;

		diagTarget3State = 1;
		diagTarget3Rect = new Rect(32, 11, 35, 15);
		diagTarget3Rect = Rect.translate(diagTarget3Rect, tableOffsetX, tableOffsetY);
		diagTarget3Dirty = true;

		extraBallState = 0;
		extraBallFrame = 0;
		extraBallTicks = 0;
		extraBallBlinkTicks = 0;
		extraBallRect = new Rect(98, 23, 105, 30);
		extraBallRect = Rect.translate(extraBallRect, tableOffsetX, tableOffsetY);
		extraBallDirty = false;

		topCircle1State = 0;
		topCircle1Rect = new Rect(67, 9, 72, 14);
		topCircle1Rect = Rect.translate(topCircle1Rect, tableOffsetX, tableOffsetY);
		topCircle1Dirty = false;

		topCircle2State = 0;
		topCircle2Rect = new Rect(76, 11, 81, 16);
		topCircle2Rect = Rect.translate(topCircle2Rect, tableOffsetX, tableOffsetY);
		topCircle2Dirty = false;

		topCircle3State = 0;
		topCircle3Rect = new Rect(85, 13, 90, 18);
		topCircle3Rect = Rect.translate(topCircle3Rect, tableOffsetX, tableOffsetY);
		topCircle3Dirty = false;

		doubleScoreState = 0;
		doubleScoreFrame = 0;
		doubleScoreBlinkTicks = 0;
		doubleScoreTicks = 0;
		doubleScoreRect = new Rect(72, 108, 76, 112);
		doubleScoreRect = Rect.translate(doubleScoreRect, tableOffsetX, tableOffsetY);
		doubleScoreDirty = false;

		laneArrowState = 0;
		laneArrowRect = new Rect(5, 28, 10, 32);
		laneArrowRect = Rect.translate(laneArrowRect, tableOffsetX, tableOffsetY);
		laneArrowDirty = false;

		levelBonuses = new int[7];
		laneRects = new Rect[7];
		laneDirty = new boolean[7];

		// Lane 0 starts lit to match laneLevel 1; each further lane is placed 2 pixels left of and
		// 5 up from the one before.
		levelBonuses[0] = 1;
		laneRects[0] = new Rect(37, 114, 41, 118);
		laneRects[0] = Rect.translate(laneRects[0], tableOffsetX, tableOffsetY);
		laneDirty[0] = true;

		for (int i = 1; i < 7; i++) {
			levelBonuses[i] = 0;
			laneRects[i] = Rect.translate(laneRects[i - 1], -2, -5);
			laneDirty[i] = false;
		}

		extraBallLightState = 0;
		extraBallLightRect = new Rect(70, 113, 74, 117);
		extraBallLightRect = Rect.translate(extraBallLightRect, tableOffsetX, tableOffsetY);
		extraBallLightDirty = false;

		bonusHoldState = 0;
		bonusHoldRect = new Rect(68, 118, 72, 122);
		bonusHoldRect = Rect.translate(bonusHoldRect, tableOffsetX, tableOffsetY);
		bonusHoldDirty = false;

		lowerBumperRect = new Rect(73, 41, 87, 55);
		lowerBumperRect = Rect.translate(lowerBumperRect, tableOffsetX, tableOffsetY);
		lowerBumperDirty = false;
		lowerBumperTouched = false;

		mediumBumperRect = new Rect(54, 36, 68, 50);
		mediumBumperRect = Rect.translate(mediumBumperRect, tableOffsetX, tableOffsetY);
		mediumBumperDirty = false;
		mediumBumperTouched = false;

		upperBumperRect = new Rect(45, 19, 59, 33);
		upperBumperRect = Rect.translate(upperBumperRect, tableOffsetX, tableOffsetY);
		upperBumperDirty = false;
		upperBumperTouched = false;

		multiballActive = false;

		nudging = new boolean[2];
		nudgeTimer = new int[2];

		nudging[0] = false;
		nudging[1] = false;
		nudgeTimer[0] = 0;
		nudgeTimer[1] = 0;

		nudgeCooldownMs = 0;
		nudgeCount = 0;

		mediumBumperLit = false;
		mediumBumperTimer = 0;
		upperBumperLit = false;
		upperBumperTimer = 0;
		lowerBumperLit = false;
		lowerBumperTimer = 0;

		jackpot = 0L;
		tilted = false;
	}

	// -----------------------------------------------------------------------
	public void newGame() {
		// Starts a game. It loads the table on first use, resets score, balls, flippers, the ball
		// and every light to their opening state, and leaves the ball in the launcher under
		// stateLaunch.
		if (!loaded) {
			loadTable();
		}

		// Full redraw, since every light below changes.
		markAllDirty();
		rightLabelDirty = true;

		playing = true;

		jackpot = 0L;
		tilted = false;

		mediumBumperLit = false;
		mediumBumperTimer = 0;
		upperBumperLit = false;
		upperBumperTimer = 0;
		lowerBumperLit = false;
		lowerBumperTimer = 0;

		multiballActive = false;
		nudging[0] = false;
		nudging[1] = false;
		nudgeTimer[0] = 0;
		nudgeTimer[1] = 0;
		nudgeCooldownMs = 0;
		nudgeCount = 0;
		// subState 0 matches no step; stateLaunch does not read it.
		gameState = stateLaunch;
		subState = 0;
		ballTicks = 0;
		ballSteps = 0;

		flipperFlash[0] = false;
		flipperFlash[1] = false;
		flipperFrame[0] = 0;
		flipperFrame[1] = 0;
		flipperShownFrame[0] = 0;
		flipperShownFrame[1] = 0;
		flipperDirty[0] = true;
		flipperDirty[1] = true;
		flipperState[0] = flipperIdle;
		flipperState[1] = flipperIdle;
		flipperTimer[0] = 0;
		flipperTimer[1] = 0;

		ballSpeedX = 0;
		ballSpeedY = 0;
		fixedX = 0L;
		fixedY = 0L;
		ballX = 0;
		ballY = 0;
		launchStep = -1;
		ballTicks = 0;
		ballSteps = 0;
		frameCount = 0;
		physicsTimer = 0;
		flipperHitCooldown = 0;
		ejected = false;
		bonusCounter = 0;
		holeCooldown = 0;
		wrapXCooldown = 0;
		wrapYCooldown = 0;
		bonusLevel = 0;
		ballNumber = 1;
		extraBalls = 0;
		multiplier = 1;
		letterIndex = 0;
		laneLevel = 1;
		score = 0L;
		bonus = 0L;
		paused = false;

		// The launcher spot is given in screen coordinates, without the table offset.
		setBallPosition(118, 141);
		ballSpeedX = 0;
		ballSpeedY = -2048;

		kickBackFired[0] = 0;
		kickBackTicks[0] = 0;
		kickBackFired[1] = 0;
		kickBackTicks[1] = 0;

		arrowStates[0] = 1;
		arrowFrame[0] = 1;
		arrowTicks[0] = 0;
		arrowTimers[0] = 0;
		arrowDirty[0] = true;

		arrowStates[1] = 1;
		arrowFrame[1] = 1;
		arrowTicks[1] = 0;
		arrowTimers[1] = 0;
		arrowDirty[1] = true;

		dotStates[0] = 1;
		dotDirty[0] = true;
		dotStates[1] = 1;
		dotDirty[1] = true;

		upperState = 1;
		upperDirty = true;
		midState = 1;
		midDirty = true;
		lowerState = 1;
		lowerDirty = true;
		topState = 1;
		topDirty = true;

		mult2State = 0;
		mult2Dirty = true;
		mult3State = 0;
		mult3Dirty = true;
		mult4State = 0;
		mult4Dirty = true;
		mult5State = 0;
		mult5Dirty = true;

		hTarget1State = 1;
		hTarget1Dirty = true;
		hTarget2State = 1;
		hTarget2Dirty = true;
		hTarget3State = 1;
		hTarget3Dirty = true;
		hTarget4State = 1;
		hTarget4Dirty = true;

		holeArrowState = 0;
		holeArrowDirty = true;

		letterMState = 0;
		letterMDirty = true;
		letterAState = 0;
		letterADirty = true;
		letterGState = 0;
		letterGDirty = true;
		letterIState = 0;
		letterIDirty = true;
		letterCState = 0;
		letterCDirty = true;

		bonusHoleArrowState = 0;
		bonusHoleArrowDirty = true;

		jackpotState = 0;
		jackpotFrame = 0;
		jackpotTicks = 0;
		jackpotBlinkTicks = 0;
		jackpotDirty = true;

		upperTarget1State = 1;
		upperTarget1Dirty = true;
		upperTarget2State = 1;
		upperTarget2Dirty = true;
		upperTarget3State = 1;
		upperTarget3Dirty = true;

		multiballArrowState = 0;
		multiballArrowDirty = true;

		diagTarget1State = 1;
		diagTarget1Dirty = true;
		diagTarget2State = 1;
		diagTarget2Dirty = true;
		diagTarget3State = 1;
		diagTarget3Dirty = true;

		extraBallState = 0;
		extraBallFrame = 0;
		extraBallTicks = 0;
		extraBallBlinkTicks = 0;
		extraBallDirty = true;

		topCircle1State = 0;
		topCircle1Dirty = true;
		topCircle2State = 0;
		topCircle2Dirty = true;
		topCircle3State = 0;
		topCircle3Dirty = true;

		doubleScoreState = 0;
		doubleScoreFrame = 0;
		doubleScoreBlinkTicks = 0;
		doubleScoreTicks = 0;
		doubleScoreDirty = true;

		// The lane arrow starts lit, so the first lane hit pays.
		laneArrowState = 1;
		laneArrowDirty = true;

		levelBonuses[0] = 1;
		laneDirty[0] = true;

		for (int i = 1; i < 7; i++) {
			levelBonuses[i] = 0;
			laneDirty[i] = true;
		}

		extraBallLightState = 0;
		extraBallLightDirty = true;
		bonusHoldState = 0;
		bonusHoldDirty = true;

		vTargetsResetTimer = 0;
		hTargetsResetTimer = 0;
		upperTargetsResetTimer = 0;
		diagTargetsResetTimer = 0;
		topCirclesResetTimer = 0;
		holeCooldown = 0;
		wrapXCooldown = 0;
		wrapYCooldown = 0;
	}

	// -----------------------------------------------------------------------
	private void setBallPosition(int x, int y) {
		// Converts to 1/1024 pixels and back, so ballX and ballY equal x and y. markAllDirty
		// follows because a jump leaves the ball's old square outside the next narrowed clip; the
		// full redraw clears it.
		fixedX = x << 10;
		fixedY = y << 10;

		ballX = (int) (fixedX >> 10);
		ballY = (int) (fixedY >> 10);

		markAllDirty();
	}

	// -----------------------------------------------------------------------
	// Maps a speed vector to one of sixteen directions, -1 when not moving.
	private int getDirection(int vx, int vy) {
		// A stopped ball has no direction.
		if (vx == 0 && vy == 0) {
			return noDirection;
		}

		// A near-zero x component means vertical travel: |vx| of at most 10 gives N or S by the
		// sign of vy.
		if (Math.abs(vx) <= axisTolerance) {
			if (vy < 0) {
				return dirN;
			}
			return dirS;
		}
		// A near-zero y component gives E or W. With both tests passed, neither division below can
		// divide by zero.
		if (Math.abs(vy) <= axisTolerance) {
			if (vx < 0) {
				return dirW;
			}
			return dirE;
		}

		// Integer ratios, truncated. vx = 3000, vy = -1000 gives h = 3, v = 0, so ENE. vx = 1500,
		// vy = 1000 gives h = 1, v = 0, so SE. vx = 1000, vy = 2500 gives v = 2, so SSE.
		int h = abs(vx / vy);
		int v = abs(vy / vx);

		// Both ratios below 2 means neither component is at least twice the other, so the
		// direction is a diagonal.
		if (h < 2 && v < 2) {
			if (vx > 0) {
				return vy > 0 ? dirSE : dirNE;
			} else {
				return vy > 0 ? dirSW : dirNW;
			}
		}
		if (h >= 2) {
			if (vx > 0) {
				return vy > 0 ? dirESE : dirENE;
			} else {
				return vy > 0 ? dirWSW : dirWNW;
			}
		}
		if (v >= 2) {
			if (vx > 0) {
				return vy > 0 ? dirSSE : dirNNE;
			} else {
				return vy > 0 ? dirSSW : dirNNW;
			}
		}

		return noDirection;
	}

	// -----------------------------------------------------------------------
	public void update(long deltaMs) {
		// One frame: nudge timers and the tilt check, then the step for gameState. All of it is
		// skipped while paused.
		if (!paused) {
			// Nudge shake timers.
			if (nudging[0]) {
				nudgeTimer[0] += deltaMs;

				if (nudgeTimer[0] >= nudgeMs) {
					nudgeTimer[0] = 0;
					nudging[0] = false;
					// The shake ends after nudgeMs; markAllDirty redraws the screen at its normal
					// offset.
					markAllDirty();
				}
			}

			if (nudging[1]) {
				nudgeTimer[1] += deltaMs;

				if (nudgeTimer[1] >= nudgeMs) {
					nudgeTimer[1] = 0;
					nudging[1] = false;
					markAllDirty();
				}
			}

			// Counts the nudge window down, stopping at zero.
			if (nudgeCooldownMs > 0) {
				nudgeCooldownMs -= deltaMs;
				if (nudgeCooldownMs < 0) {
					nudgeCooldownMs = 0;
				}
			}

			// Too many nudges in a row tilt the table.
			if (nudgeCount >= 4) {
				// Tilt also releases both flipper keys. tilted stays set until a reset, so this
				// repeats on every later update.
				tilted = true;
				GameCanvas.keyStates[12] = false;
				GameCanvas.keyStates[13] = false;
			}

			switch (gameState) {
				// Flippers and lights update before the ball, so the ball pass sees this update's
				// flipper frame and flash.
				case statePlaying: {
					updateFlippers(deltaMs);
					updateLights(deltaMs);
					updateBall(deltaMs);
					break;
				}

				// Hole bonus: count up the bonus, then apply the multiplier.
				case stateHoleBonus: {
					switch (subState) {
						// Counts the shown bonus up. Example with bonus 35: ten ticks of 1 reach
						// 10 and countStep becomes 10; then come 20, 30, and 40 clamped to 35. The
						// fourteenth tick finds the count complete and moves to the multiplier.
						case stepCountBonus: {
							stateTimer += deltaMs;

							// The timer resets to 0 rather than being reduced, so leftover time is
							// dropped.
							if (stateTimer >= countStepMs) {
								stateTimer = 0;

								if (countedBonus < bonus) {
									countedBonus += countStep;
									countDigits++;

									if (countDigits == 10) {
										countStep *= 10L;
										countDigits = 0;
									}

									if (countedBonus >= bonus) {
										countedBonus = bonus;
									}
								} else {
									subState = stepCountMultiplier;
									countedMultiplier = 1;
								}
							}
							break;
						}

						// Parks the ball in the hole and starts the count from 0 in steps of 1.
						case stepStart: {
							setBallPosition(tableOffsetX + holeX, tableOffsetY + holeY);
							subState = stepCountBonus;
							countedBonus = 0L;
							countStep = 1L;
							countDigits = 0;
							stateTimer = 0;
							break;
						}

						// Holds the ball in the hole on each update while flippers and lights keep
						// running; setBallPosition marks everything dirty, so the screen is
						// redrawn in full during the wait. After ejectDelayMs the ball leaves at
						// (1900, 2000), right and down, and play resumes.
						case stepEject: {
							setBallPosition(tableOffsetX + holeX, tableOffsetY + holeY);
							updateFlippers(deltaMs);
							updateLights(deltaMs);

							stateTimer += deltaMs;

							if (stateTimer >= ejectDelayMs) {
								ejected = true;
								ballSpeedX = 1900;
								ballSpeedY = 2000;
								stateTimer = 0;
								gameState = statePlaying;
							}
							break;
						}

						// Shows 1 up to the multiplier, one value per 750 ms, then one more
						// interval before the finish step; with multiplier 3 the display reaches 3
						// at 1500 ms and finishes at 2250 ms.
						case stepCountMultiplier: {
							stateTimer += deltaMs;

							if (stateTimer >= multiplierStepMs) {
								stateTimer = 0;

								if (countedMultiplier < multiplier) {
									countedMultiplier++;
								} else {
									subState = stepFinish;
								}
							}
							break;
						}

						// After resultMs the bonus times the multiplier is added to the score,
						// e.g. 35 × 3 = 105. Play goes on in returnState at its stepEject: the
						// hole ejects its ball, the prize roll ejects from the bonus hole, or a
						// drain sets up the next ball.
						case stepFinish: {
							stateTimer += deltaMs;

							if (stateTimer >= resultMs) {
								stateTimer = 0;
								gameState = returnState;
								subState = returnSubState;
								subState = stepEject;
								score += bonus * multiplier;
								markAllDirty();
							}
							break;
						}

						default:
							break;
					}
					break;
				}

				// Bonus selection.
				case stateBonusChoice: {
					switch (subState) {
						// Draws the three starting choices, all different and all allowed; prizes
						// 0 to 5 are always allowed, so the loops end. Barred are: 6 with more
						// than two extra balls, 7 when both kickbacks are lit, 8 while the
						// multiball arrow is lit or multiball runs, 9 at laneLevel 7, 10 while
						// double score is in state 1, 11 at multiplier 5.
						case stepStart: {
							stateTimer = 0;

							boolean valid;

							do {
								valid = true;
								// The remainder of nextInt() by 12 lies in -11 to 11, so abs gives
								// 0 to 11. Value 0 comes from one remainder and each other value
								// from two, so prize 0 turns up about half as often.
								prevChoice = abs(random.nextInt() % optionCount);

								switch (prevChoice) {
									case 6:
										if (extraBalls > 2) {
											valid = false;
										}
										break;
									case 7:
										if (arrowStates[0] == 1 && arrowStates[1] == 1) {
											valid = false;
										}
										break;
									case 8:
										if (multiballArrowState != 1 && !multiballActive) {
											break;
										}
										valid = false;
										break;
									case 9:
										if (laneLevel > 6) {
											valid = false;
										}
										break;
									case 10:
										if (doubleScoreState == 1) {
											valid = false;
										}
										break;
									case 11:
										if (multiplier > 4) {
											valid = false;
										}
										break;
									default:
										break;
								}
							} while (!valid);

							do {
								valid = true;
								currentChoice = abs(random.nextInt() % optionCount);

								switch (currentChoice) {
									case 6:
										if (extraBalls > 2) {
											valid = false;
										}
										break;
									case 7:
										if (arrowStates[0] == 1 && arrowStates[1] == 1) {
											valid = false;
										}
										break;
									case 8:
										if (multiballArrowState != 1 && !multiballActive) {
											break;
										}
										valid = false;
										break;
									case 9:
										if (laneLevel > 6) {
											valid = false;
										}
										break;
									case 10:
										if (doubleScoreState == 1) {
											valid = false;
										}
										break;
									case 11:
										if (multiplier > 4) {
											valid = false;
										}
										break;
									default:
										break;
								}

								if (currentChoice == prevChoice) {
									valid = false;
								}
							} while (!valid);

							do {
								valid = true;
								nextChoice = abs(random.nextInt() % optionCount);

								switch (nextChoice) {
									case 6:
										if (extraBalls > 2) {
											valid = false;
										}
										break;
									case 7:
										if (arrowStates[0] == 1 && arrowStates[1] == 1) {
											valid = false;
										}
										break;
									case 8:
										if (multiballArrowState != 1 && !multiballActive) {
											break;
										}
										valid = false;
										break;
									case 9:
										if (laneLevel > 6) {
											valid = false;
										}
										break;
									case 10:
										if (doubleScoreState == 1) {
											valid = false;
										}
										break;
									case 11:
										if (multiplier > 4) {
											valid = false;
										}
										break;
									default:
										break;
								}

								if (nextChoice == currentChoice || nextChoice == prevChoice) {
									valid = false;
								}
							} while (!valid);

							// The ball sits in the bonus hole while the roll runs.
							setBallPosition(tableOffsetX + bonusHoleX, tableOffsetY + bonusHoleY);
							subState = stepRoll;
							break;
						}

						// The same hold as the hole's eject step, but the ball leaves at (-1400,
						// 2000), left and down.
						case stepEject: {
							setBallPosition(tableOffsetX + bonusHoleX, tableOffsetY + bonusHoleY);
							updateFlippers(deltaMs);
							updateLights(deltaMs);

							stateTimer += deltaMs;

							if (stateTimer >= ejectDelayMs) {
								ejected = true;
								ballSpeedX = -1400;
								ballSpeedY = 2000;
								stateTimer = 0;
								gameState = statePlaying;
							}
							break;
						}

						// The prize name stays up for resultMs before the eject.
						case stepFinish: {
							stateTimer += deltaMs;

							if (stateTimer >= resultMs) {
								stateTimer = 0;
								subState = stepEject;
								markAllDirty();
							}
							break;
						}

						// Roll the choices upwards.
						case stepRoll: {
							stateTimer += deltaMs;

							if (stateTimer >= rollMs) {
								stateTimer = 0;
								// Shifts the choices: current becomes prev, next becomes current,
								// and a new next is drawn that differs from both and obeys the
								// same bars.
								prevChoice = currentChoice;
								currentChoice = nextChoice;

								boolean valid;

								do {
									valid = true;
									nextChoice = abs(random.nextInt() % optionCount);

									switch (nextChoice) {
										case 6:
											if (extraBalls > 2) {
												valid = false;
											}
											break;
										case 7:
											if (arrowStates[0] == 1 && arrowStates[1] == 1) {
												valid = false;
											}
											break;
										case 8:
											if (multiballArrowState != 1 && !multiballActive) {
												break;
											}
											valid = false;
											break;
										case 9:
											if (laneLevel > 6) {
												valid = false;
											}
											break;
										case 10:
											if (doubleScoreState == 1) {
												valid = false;
											}
											break;
										case 11:
											if (multiplier > 4) {
												valid = false;
											}
											break;
										default:
											break;
									}

									if (nextChoice == currentChoice || nextChoice == prevChoice) {
										valid = false;
									}
								} while (!valid);
							}
							break;
						}

						// Apply the chosen prize.
						case stepChosen: {
							// Applies the highlighted prize, then shows it for resultMs. Prize 0
							// instead runs the hole bonus count, which comes back to this state's
							// stepEject.
							stateTimer = 0;
							subState = stepFinish;

							switch (currentChoice) {
								case 0: {
									gameState = stateHoleBonus;
									subState = stepStart;
									returnState = stateBonusChoice;
									returnSubState = stepFinish;
									break;
								}

								// Fixed prizes are doubled while double score is on, so prize 3
								// pays 50000 or 100000. They go straight to the score and add
								// nothing to the bonus.
								case 1: {
									if (doubleScoreState != 0) {
										score += 10000L;
									}
									score += 10000L;
									scoreDirty = true;
									break;
								}

								case 2: {
									if (doubleScoreState != 0) {
										score += 20000L;
									}
									score += 20000L;
									scoreDirty = true;
									break;
								}

								case 3: {
									if (doubleScoreState != 0) {
										score += 50000L;
									}
									score += 50000L;
									scoreDirty = true;
									break;
								}

								case 4: {
									if (doubleScoreState != 0) {
										score += 100000L;
									}
									score += 100000L;
									scoreDirty = true;
									break;
								}

								case 5: {
									if (doubleScoreState != 0) {
										score += 200000L;
									}
									score += 200000L;
									scoreDirty = true;
									break;
								}

								// Extra ball.
								case 6: {
									// Allowed while extraBalls is 2 or less, so this can reach 3.
									extraBalls++;
									extraBallLightState = 1;
									extraBallLightDirty = true;
									livesDirty = true;
									break;
								}

								// Light both kickbacks.
								case 7: {
									arrowStates[0] = 1;
									arrowFrame[0] = 1;
									arrowDirty[0] = true;

									arrowStates[1] = 1;
									arrowFrame[1] = 1;
									arrowDirty[1] = true;

									arrowTimers[0] = 0;
									arrowTicks[0] = 0;
									arrowTimers[1] = 0;
									arrowTicks[1] = 0;
									break;
								}

								// Light the multiball arrow.
								case 8: {
									multiballArrowState = 1;
									multiballArrowDirty = true;
									break;
								}

								// Light all lanes.
								case 9: {
									// Level 7 lights lanes 1 to 6 as well, and the next lane hit
									// pays the top laneScores entry.
									laneLevel = 7;

									for (int i = 1; i < 7; i++) {
										levelBonuses[i] = 1;
										laneDirty[i] = true;
									}
									break;
								}

								// Double score.
								case 10: {
									// Starts or restarts a full doubleScoreMs run.
									doubleScoreState = 1;
									doubleScoreFrame = 1;
									doubleScoreDirty = true;
									doubleScoreTicks = 0;
									break;
								}

								// Raise the multiplier.
								case 11: {
									// Capped at 5, with one light per level from 2 up.
									if (multiplier < 5) {
										multiplier++;

										switch (multiplier) {
											case 2:
												mult2State = 1;
												mult2Dirty = true;
												break;
											case 3:
												mult3State = 1;
												mult3Dirty = true;
												break;
											case 4:
												mult4State = 1;
												mult4Dirty = true;
												break;
											case 5:
												mult5State = 1;
												mult5Dirty = true;
												break;
											default:
												break;
										}
									}
									break;
								}

								default:
									break;
							}
							break;
						}

						default:
							break;
					}
					break;
				}

				// Ball caught in the top hole.
				case stateTopHole: {
					// Parks the ball in the top hole and moves to stateEject in mode 32.
					setBallPosition(tableOffsetX + topHoleX, tableOffsetY + topHoleY);
					gameState = stateEject;
					ejectMode = 32;
					stateTimer = 0;
					break;
				}

				// Ball drained.
				case stateDrain: {
					// Flippers and lights keep running while the drain is handled.
					updateFlippers(deltaMs);
					updateLights(deltaMs);

					switch (subState) {
						// If a ball is held in the top hole, the drained ball is replaced by the
						// held one through stateTopHole, and the jackpot and extra-ball lights go
						// out. Otherwise the ball-lost screen shows, then the hole bonus count
						// runs and returns here at stepEject.
						case stepStart: {
							if (multiballActive) {
								// The held ball takes over.
								stateTimer = 0;
								gameState = stateTopHole;
								holeCooldown = holeCooldownMs;
								multiballActive = false;
								jackpotState = 0;
								jackpotFrame = 0;
								jackpotBlinkTicks = 0;
								jackpotTicks = 0;
								jackpotDirty = true;
								extraBallState = 0;
								extraBallFrame = 0;
								extraBallBlinkTicks = 0;
								extraBallTicks = 0;
								extraBallDirty = true;
								break;
							}

							gameState = stateBallLost;
							subState = stepStart;
							returnState = stateDrain;
							returnSubState = stepEject;
							break;
						}

						// Sets up the next ball in the launcher. An extra ball comes first and
						// keeps ballNumber; otherwise the next ball follows, up to maxBalls, after
						// resetForNextBall; otherwise the game ends. Example: ball 3 with no extra
						// balls ends the game.
						case stepEject: {
							setBallPosition(118, 141);
							ballSpeedX = 0;
							ballSpeedY = -2048;
							gameState = stateLaunch;

							if (extraBalls > 0) {
								extraBalls--;
								resetForExtraBall();

								if (extraBalls <= 0) {
									extraBallLightState = 0;
									extraBallLightDirty = true;
								}
								break;
							}

							if (ballNumber < maxBalls) {
								ballNumber++;
								resetForNextBall();
								break;
							}

							gameState = stateGameOver;
							subState = stepStart;
							break;
						}

						default:
							break;
					}
					break;
				}

				// Game over.
				case stateGameOver: {
					switch (subState) {
						// playing is cleared; the state stays here until key 14 hands the score to
						// the owner.
						case stepStart:
							playing = false;
							break;
						default:
							break;
					}
					break;
				}

				// Eject the ball from the top hole.
				case stateEject: {
					updateFlippers(deltaMs);
					updateLights(deltaMs);

					stateTimer += deltaMs;

					if (stateTimer >= ejectDelayMs) {
						ejected = true;

						// Mode 32 gives x speed 1024 to 2047 and y speed 0 to 1023, so the ball
						// leaves the top hole moving right and downward.
						switch (ejectMode) {
							case 32:
								ballSpeedX = 1024 + abs(random.nextInt() % 1024);
								ballSpeedY = abs(random.nextInt() % 1024);
								break;
							default:
								break;
						}

						stateTimer = 0;
						gameState = statePlaying;
					}
					break;
				}

				// Ball in the launcher.
				case stateLaunch: {
					// The ball is pinned in the launcher on every update, so its speed here is
					// rewritten until updatePlunger switches to statePlaying.
					setBallPosition(118, 141);
					ballSpeedX = 0;
					ballSpeedY = -2048;
					ballInLauncher = true;
					updateFlippers(deltaMs);
					updateLights(deltaMs);
					updatePlunger(deltaMs);
					break;
				}

				default:
					break;
			}
		}

		// Keys are read even while paused, so the pause key can resume play.
		handleKeys();
	}

	// -----------------------------------------------------------------------
	private void updateFlippers(long deltaMs) {
		// For each flipper, the key starts a raise from rest and releasing it starts a lower from
		// the raised frame; a moving flipper advances one frame after each flipperStepMs. The left
		// flipper reads key indexes 12 or 4, the right 13 or 6, and keys are ignored while tilted.
		for (int key = 0; key <= 1; key++) {
			if (!tilted && key == 0 && (GameCanvas.keyStates[12] || GameCanvas.keyStates[4])
					|| !tilted && key == 1 && (GameCanvas.keyStates[13] || GameCanvas.keyStates[6])) {
				// Only a resting, idle flipper starts raising, so a held key leaves it idle at
				// frame 3 instead of restarting.
				if (flipperState[key] == flipperIdle && flipperFrame[key] == 0) {
					flipperState[key] = flipperRaising;
					flipperTimer[key] = 0;

					flipperFlash[key] = true;
					flipperPulse[key] = 0;
				}
			} else if (flipperState[key] == flipperIdle && flipperFrame[key] == 3) {
				flipperState[key] = flipperLowering;
				flipperTimer[key] = 0;
			}

			if (flipperState[key] != flipperIdle) {
				flipperTimer[key] += deltaMs;

				// The timer resets to 0, so at most one frame step happens per update; raising
				// from 0 takes three steps to reach 3 and a fourth to go idle.
				if (flipperTimer[key] >= flipperStepMs) {
					flipperTimer[key] = 0;

					switch (flipperState[key]) {
						case flipperRaising: {
							flipperFlash[key] = true;
							flipperPulse[key] = 0;

							if (flipperFrame[key] < 3) {
								// The old frame is kept so drawFlippers can erase its box.
								flipperShownFrame[key] = flipperFrame[key];
								flipperFrame[key]++;
								break;
							}
							flipperState[key] = flipperIdle;
							break;
						}

						case flipperLowering: {
							if (flipperFrame[key] > 0) {
								flipperShownFrame[key] = flipperFrame[key];
								flipperFrame[key]--;
								break;
							}
							flipperState[key] = flipperIdle;
							break;
						}

						default:
							break;
					}
				}
			} else if (flipperFlash[key]) {
				// The flash outlasts the motion by flipperActiveFrames updates, counted per update
				// rather than by time.
				flipperPulse[key]++;

				if (flipperPulse[key] >= flipperActiveFrames) {
					flipperFlash[key] = false;
					flipperPulse[key] = 0;
				}
			}
		}
	}

	/**
	 * Absolute value used throughout the physics and the prize draws.
	 */
	public int abs(int n) {
		if (n >= 0) {
			return n;
		}
		return -1 * n;
	}

	/**
	 * Returns -1, 0 or 1.
	 */
	public int sign(int n) {
		if (n > 0) {
			return 1;
		}
		if (n < 0) {
			return -1;
		}
		return 0;
	}

	// True when two of the sixteen directions are less than five steps apart.
	private boolean isAligned(int dirA, int dirB) {
		// Distance is measured both ways around the sixteen directions: 15 and 1 differ by 14 one
		// way and 2 the other, so they count as aligned.
		int diff = abs(dirA - dirB);
		return diff < 5 || directionCount - diff < 5;
	}

	/**
	 * Returns the direction leaving a wall. Aligned input mirrors the incoming direction about the
	 * wall: SE (6) into a wall at S (8) gives 8 + 16 - 6 = 18, wrapped to 2, NE; S into S gives 0,
	 * N. Otherwise the incoming direction is averaged with the one opposite the wall. Results are
	 * wrapped into 0 to 15.
	 */
	private int reflectAngle(int incomingDir, int wallDir) {
		int outgoingDir;
		if (isAligned(incomingDir, wallDir)) {
			outgoingDir = 8 + (wallDir << 1) - incomingDir;
		} else {
			// By operator precedence this is ((wallDir + 8) % 16 + incomingDir) >> 1.
			outgoingDir = (wallDir + 8) % directionCount + incomingDir >> 1;
		}
		while (outgoingDir < 0) {
			outgoingDir += directionCount;
		}
		while (outgoingDir > 15) {
			outgoingDir -= directionCount;
		}
		return outgoingDir;
	}

	// -----------------------------------------------------------------------
	private void updateBall(long deltaMs) {
		// One physics pass. The ball walks toward its next position in sub-steps of under a pixel,
		// each testing the sixteen outline points, and the first contact ends the walk. The new
		// speed then comes from a wrap, the averaged bounces, or free flight with gravity, and
		// every flagged tile is scored.
		physicsTimer += deltaMs;
		if (physicsTimer >= physicsStepMs) {
			// Update the dirty rectangle.
			if (!clearing) {
				// The clip is set to the ball's square before this pass moves it, so drawTable's
				// back-buffer copy covers where the ball was.
				clipRect.left = ballX;
				clipRect.top = ballY;
				clipRect.right = clipRect.left + ballWidth;
				clipRect.bottom = clipRect.top + ballHeight;
			}

			physicsTimer = 0;

			int wrapX = 0;
			int wrapY = 0;

			// Counts down by the deltaMs of each update that runs a pass. It can dip below 0 for
			// one pass before the next pass sets it to 0, and captures need exactly 0.
			if (holeCooldown > 0) {
				holeCooldown -= deltaMs;
			} else {
				holeCooldown = 0;
			}

			// This cooldown and the wrap cooldowns below count physics passes, not milliseconds.
			if (flipperHitCooldown > 0) {
				flipperHitCooldown--;
			}

			if (wrapXCooldown > 0) {
				wrapXCooldown--;
			}

			if (wrapYCooldown > 0) {
				wrapYCooldown--;
			}

			// Collision flags.
			int hitKickBack = 0;
			// Hit flags gather over all sub-steps and points and are acted on once, after the
			// walk.
			int hitArrow = 0;
			int hitDot = 0;
			int hitPlane = 0;
			int hitUpper = 0;
			int hitMid = 0;
			int hitLower = 0;
			int hitTop = 0;
			int hitHTarget1 = 0;
			int hitHTarget2 = 0;
			int hitHTarget3 = 0;
			int hitHTarget4 = 0;
			int hitHole = 0;
			int hitBonusHole = 0;
			int hitJackpot = 0;
			int hitUpperTarget1 = 0;
			int hitUpperTarget2 = 0;
			int hitUpperTarget3 = 0;
			int hitTopHole = 0;
			int hitDiagTarget1 = 0;
			int hitDiagTarget2 = 0;
			int hitDiagTarget3 = 0;
			int hitExtraBall = 0;
			int hitLowerBumper = 0;
			int hitMediumBumper = 0;
			int hitUpperBumper = 0;
			int hitDrain = 0;
			int hitTopCircle1 = 0;
			int hitTopCircle2 = 0;
			int hitTopCircle3 = 0;
			int hitLane = 0;
			int hitFlipper = 0;
			// Edge tiles only mark a bumper for redraw over the ball; they neither bounce nor
			// score.
			int touchLowerBumper = 0;
			int touchMediumBumper = 0;
			int touchUpperBumper = 0;

			// Move in steps of at most one pixel.
			int steps = Math.max(Math.abs(ballSpeedX), Math.abs(ballSpeedY)) >> 10;
			// The sub-step count is the larger speed component in whole pixels plus one, so each
			// sub-step moves less than a pixel. For speed (3000, -1000): 3000 >> 10 = 2, giving 3
			// sub-steps of (1000, -333).
			steps++;
			// Integer division drops the remainder, so three steps of 333 cover 999 of the 1000.
			int stepX = ballSpeedX / steps;
			int stepY = ballSpeedY / steps;
			int outlineCount = footprint.length;
			// The direction comes from the speed at the start of the pass and is used for every
			// sub-step.
			int direction = getDirection(ballSpeedX, ballSpeedY);
			int side;
			if (ballX < GameCanvas.halfWidth) {
				side = leftSide;
			} else {
				side = rightSide;
			}
			// Bounce results are summed here and divided by bounceCount after the walk. Everything
			// that adds to them also ends the walk, so both cover the final sub-step only.
			int sumSpeedX = 0;
			int sumSpeedY = 0;
			int bounceCount;
			int flipperSide;
			int wrappedX;
			int wrappedY;
			do {
				// Cleared by any contact, wrap, gate or kickback, so the sub-step that finds it is
				// not applied and the ball stays at its last free position.
				int move = 1;
				steps--;

				long nextFixedX = fixedX + stepX;
				long nextFixedY = fixedY + stepY;
				int nextX = (int) (nextFixedX >> 10);
				int nextY = (int) (nextFixedY >> 10);

				bounceCount = 0;
				int newSpeedX = 0;
				flipperSide = leftFlipper;
				int overFlipper = 0;
				int flipperX = 0;

				// Is the ball over one of the flippers?
				int frame = flipperFrame[0];
				// Box test of the ball at its next position against the current frame of the left
				// flipper, then against the right one if the left missed; overFlipper and the
				// flipper's x and y choose the mask below.
				int flipperY = flipperPositions[0][frame][1];
				if (nextY + ballHeight > flipperY && nextY < flipperY + flipperImages[0][frame].getHeight()) {
					flipperX = flipperPositions[0][frame][0];
					if (nextX + ballWidth > flipperX && nextX < flipperX + flipperImages[0][frame].getWidth()) {
						overFlipper = 1;
						flipperSide = leftFlipper;
					}
				}

				if (overFlipper != 1) {
					frame = flipperFrame[1];
					flipperY = flipperPositions[1][frame][1];
					if (nextY + ballHeight > flipperY && nextY < flipperY + flipperImages[1][frame].getHeight()) {
						flipperX = flipperPositions[1][frame][0];
						if (nextX + ballWidth > flipperX && nextX < flipperX + flipperImages[1][frame].getWidth()) {
							overFlipper = 1;
							flipperSide = rightFlipper;
						}
					}
				}

				wrappedX = 0;
				wrappedY = 0;

				// Point i of footprint lies in direction i from the ball's middle (0 top is N, 4
				// right is E, 8 bottom is S, 12 left is W), so a touching point's index doubles as
				// the direction toward the wall.
				for (int point = 0; point < outlineCount; point++) {
					int pointX = nextX + footprint[point][0];
					int pointY = nextY + footprint[point][1];

					// Position of the point relative to the flipper.
					int maskX = pointX - flipperX;
					int maskY = pointY - flipperY;
					int touchesFlipper = 0;

					// Only the lower half of the ball outline hits flippers.
					if (overFlipper != 0 && point > 4 && point < 12 && maskY >= 0
							&& maskY < flipperImages[flipperSide][frame].getHeight() && maskX >= 0
							&& maskX < flipperImages[flipperSide][frame].getWidth()
							&& flipperMasks[flipperSide][frame][maskY][maskX] && flipperHitCooldown <= 0) {
						// Points 5 to 11 run from ESE to WSW, the lower side of the ball. The
						// masks are skipped while flipperHitCooldown is above 0.
						touchesFlipper = 1;
						hitFlipper = 1;
					}

					// Outside the map counts as solid.
					byte tile = tileSolid;
					// The bounds tests use > 0, so row 0 and column 0 also read as solid.
					if (pointY > 0 && pointY < collisionMap.length && pointX > 0
							&& pointX < collisionMap[pointY].length) {
						tile = collisionMap[pointY][pointX];
					}

					// Cleared by tiles whose own handling replaces a bounce.
					int canBounce = 1;

					switch (tile) {
						case tilePlane:
							hitPlane = 1;
							break;
						case tileKickBack:
							// A kickback with a non-zero arrow stops the walk without bouncing;
							// the upward launch is applied after the walk.
							if (arrowStates[side] != 0 && !tilted) {
								hitKickBack = 1;
								steps = 0;
								canBounce = 0;
								move = 0;
							}
							break;
						case tileArrow:
							hitArrow = 1;
							break;
						case tileDot:
							hitDot = 1;
							break;
						case tileHole:
							hitHole = 1;
							break;
						case tileUpper:
							hitUpper = 1;
							break;
						case tileMid:
							hitMid = 1;
							break;
						case tileLower:
							hitLower = 1;
							break;
						case tileTop:
							hitTop = 1;
							break;
						case tileHTarget1:
							hitHTarget1 = 1;
							break;
						case tileHTarget2:
							hitHTarget2 = 1;
							break;
						case tileHTarget3:
							hitHTarget3 = 1;
							break;
						case tileHTarget4:
							hitHTarget4 = 1;
							break;
						case tileBonusHole:
							hitBonusHole = 1;
							break;
						case tileJackpot:
							hitJackpot = 1;
							break;
						case tileLowerBumper:
							hitLowerBumper = 1;
							break;
						case tileMediumBumper:
							hitMediumBumper = 1;
							break;
						case tileUpperBumper:
							hitUpperBumper = 1;
							break;
						case tileUpperTarget1:
							hitUpperTarget1 = 1;
							break;
						case tileUpperTarget2:
							hitUpperTarget2 = 1;
							break;
						case tileUpperTarget3:
							hitUpperTarget3 = 1;
							break;
						case tileLane:
							hitLane = 1;
							break;
						case tileExtraBall:
							hitExtraBall = 1;
							break;
						case tileTopCircle1:
							hitTopCircle1 = 1;
							break;
						case tileTopCircle2:
							hitTopCircle2 = 1;
							break;
						case tileTopCircle3:
							hitTopCircle3 = 1;
							break;
						case tileDiagTarget1:
							hitDiagTarget1 = 1;
							break;
						case tileDiagTarget2:
							hitDiagTarget2 = 1;
							break;
						case tileDiagTarget3:
							hitDiagTarget3 = 1;
							break;
						case tileTopHole:
							hitTopHole = 1;
							break;
						case tileDrain:
							hitDrain = 1;
							break;

						// Passages that move the ball to another column or row.
						case tileWrapX:
							// Puts the touching point's column under the ball's middle column
							// (pointX - 2 for a ball 5 wide) and ends the walk; after the walk all
							// speed turns vertical. The cooldown keeps wrap tiles inactive for 5
							// passes.
							if (wrapXCooldown <= 0) {
								wrappedX = 1;
								wrapX = pointX - 2;
								canBounce = 0;
								steps = 0;
								wrapXCooldown = 5;
								move = 0;
							}
							break;
						case tileWrapY:
							if (wrapYCooldown <= 0) {
								wrappedY = 1;
								wrapY = pointY - 2;
								canBounce = 0;
								steps = 0;
								wrapYCooldown = 5;
								move = 0;
							}
							break;

						// One-way gate out of the launcher lane.
						case tileGate:
							// A ball with zero or rightward x speed meets the gate as a wall.
							if (ballSpeedX >= 0) {
								tile = tileSolid;
								steps = 0;
								move = 0;
								break;
							}
							if (ballInLauncher) {
								ballInLauncher = false;
								ballSpeedY = 0;
								// Leaving the launcher turns the launch into leftward speed. With
								// power 2: 1706 >> 3 = 213, times -5 gives -1065, minus 64 gives
								// -1129, plus 0 to 127 from the random part.
								ballSpeedX = -5 * (launchSpeeds[launchPower] >> 3) - 64
										+ Math.abs(random.nextInt() % 128);
								canBounce = 0;
								steps = 0;
								move = 0;
							}
							break;
						case tileLowerBumperEdge:
							touchLowerBumper = 1;
							break;
						case tileMediumBumperEdge:
							touchMediumBumper = 1;
							break;
						case tileUpperBumperEdge:
							touchUpperBumper = 1;
							break;
						default:
							break;
					}

					// Only points facing the travel direction, within four steps either way, can
					// bounce; a ball going S (8) reacts to points 4 to 12, from E round through W.
					if (isAligned(direction, point)) {
						// Bounce tiles are solid, plane, slope, the deflectors and the bumper
						// bodies, plus any flipper-mask contact; other tiles are passed through.
						if (canBounce != 0 && (tile == tilePlane || tile == tileSlope || tile == tileDeflectorX
								|| tile == tileDeflectorY || tile == tileLowerBumper || tile == tileMediumBumper
								|| tile == tileUpperBumper || tile == tileSolid || touchesFlipper != 0)) {
							// A wall contact clears the flipper cooldown, so the next flipper
							// contact counts at once.
							if (touchesFlipper == 0) {
								flipperHitCooldown = 0;
							}

							// Stop to resolve the collision.
							steps = 0;
							// The wall direction is the touching point's index.
							int wallDir = point;
							move = 0;

							int reflectedAngle = reflectAngle(direction, wallDir);

							// A reflection that returns the incoming direction would leave the
							// ball in the wall, so instead the ball is pushed half a pixel away
							// from the wall point: 512 straight, or split 384 and 128, or 256 and
							// 256. Example: a ball moving W (12) touching at S (8) reflects to 12
							// and is pushed up by 512. Without a flipper kick this contact adds
							// nothing to the sums.
							if (reflectedAngle == direction) {
								// Push the ball out of the wall.
								int displacementX = 0;
								int displacementY = 0;
								int d00 = 0;
								int d45 = 128;
								int d90 = d45 + d45;
								int d135 = d90 + d45;
								int d180 = d90 + d90;

								switch (wallDir) {
									case dirN:
										displacementX = d00;
										displacementY = d180;
										break;
									case dirNNE:
										displacementX = -1 * d45;
										displacementY = d135;
										break;
									case dirNE:
										displacementX = -1 * d90;
										displacementY = d90;
										break;
									case dirENE:
										displacementX = -1 * d135;
										displacementY = d45;
										break;
									case dirE:
										displacementX = -1 * d180;
										displacementY = d00;
										break;
									case dirESE:
										displacementX = -1 * d135;
										displacementY = -1 * d45;
										break;
									case dirSE:
										displacementX = -1 * d90;
										displacementY = -1 * d90;
										break;
									case dirSSE:
										displacementX = -1 * d45;
										displacementY = -1 * d135;
										break;
									case dirS:
										displacementX = d00;
										displacementY = -1 * d180;
										break;
									case dirSSW:
										displacementX = d45;
										displacementY = -1 * d135;
										break;
									case dirSW:
										displacementX = d90;
										displacementY = -1 * d90;
										break;
									case dirWSW:
										displacementX = d135;
										displacementY = -1 * d45;
										break;
									case dirW:
										displacementX = d180;
										displacementY = d00;
										break;
									case dirWNW:
										displacementX = d135;
										displacementY = d45;
										break;
									case dirNW:
										displacementX = d90;
										displacementY = d90;
										break;
									case dirNNW:
										displacementX = d45;
										displacementY = d135;
										break;
									default:
										break;
								}

								fixedX += displacementX;
								fixedY += displacementY;
								ballX = (int) (fixedX >> 10);
								ballY = (int) (fixedY >> 10);
							}

							int speed;
							// Speed magnitude is |x| + |y|, or the launch speed while the ball is
							// in the launcher.
							if (ballInLauncher) {
								speed = launchSpeeds[launchPower];
							} else {
								speed = abs(ballSpeedX) + abs(ballSpeedY);
							}

							// Within this branch direction and wallDir are aligned, so a plane
							// doubles the speed unless tilted, in which case the ball loses a
							// third.
							if (tile == tilePlane) {
								if (isAligned(direction, wallDir) && !tilted) {
									speed <<= 1;
								} else {
									speed -= speed / 3;
								}
							}
							// Walls and flippers each take away a third: 3000 becomes 2000.
							if (tile == tileSolid) {
								speed -= speed / 3;
							}
							if (touchesFlipper != 0) {
								speed -= speed / 3;
							}
							// Bumpers double the speed unless tilted.
							if ((tile == tileMediumBumper || tile == tileLowerBumper || tile == tileUpperBumper)
									&& !tilted) {
								speed <<= 1;
							}
							// Keeps at least a small speed.
							if (speed < 10) {
								speed = 10;
							}

							// The x magnitude in directionVectors sets the sideways share of the
							// speed: 1 gives a third, 2 half, 3 two thirds, 4 all, 0 none. The
							// rest goes to y, and the signs come from the table. Each pair sums to
							// 4 in absolute value. Example: speed 3000 reflected to ENE (3, -1)
							// gives x = 2000 and y = -1000.
							if (reflectedAngle != direction) {
								// Split the speed along the reflected direction.
								switch (abs(directionVectors[reflectedAngle][0])) {
									case 1:
										newSpeedX = speed / 3;
										break;
									case 2:
										newSpeedX = speed >> 1;
										break;
									case 3:
										newSpeedX = (speed << 1) / 3;
										break;
									case 4:
										newSpeedX = speed;
										break;
									default:
										break;
								}

								// The rest goes to y, and both signs come from the reflected
								// direction's vector; N and S have x 0, so they give all the speed
								// to y.
								int remainder = speed - newSpeedX;
								newSpeedX *= sign(directionVectors[reflectedAngle][0]);
								int newSpeedY = remainder * sign(directionVectors[reflectedAngle][1]);

								// Deflectors add three quarters of the speed along their axis and
								// a quarter along the other, in the current signs: speed 2000 adds
								// 1500 and 500. They count an extra bounce, so if this is the only
								// contact the averaged result is half the boosted value.
								if (tile == tileDeflectorY) {
									bounceCount++;
									newSpeedY += sign(newSpeedY) * (speed >> 2) * 3;
									newSpeedX += sign(newSpeedX) * (speed >> 2);
								} else if (tile == tileDeflectorX) {
									bounceCount++;
									newSpeedX += sign(newSpeedX) * (speed >> 2) * 3;
									newSpeedY += sign(newSpeedY) * (speed >> 2);
								}

								sumSpeedX += newSpeedX;
								sumSpeedY += newSpeedY;

								// A moving flipper kicks the ball up and sideways.
								if (touchesFlipper != 0 && flipperFlash[flipperSide] && !tilted) {
									// offset is the ball's middle column, ballX + 2, minus the
									// middle of the flipper image. Each pixel off centre adds 170
									// to the x speed, and 2048 is taken from y, an upward push of
									// two pixels per pass. Example: an image at x 45 and 14 wide
									// with the ball at 55 gives offset 5 and +850.
									frame = flipperFrame[flipperSide];
									int width = flipperImages[flipperSide][frame].getWidth();
									int offset = ballX + 2 - flipperPositions[flipperSide][frame][0] - (width >> 1);
									sumSpeedY -= 2048;
									sumSpeedX += 170 * offset;
								}

								bounceCount++;
							} else if (touchesFlipper != 0 && flipperFlash[flipperSide] && !tilted) {
								frame = flipperFrame[flipperSide];
								int width = flipperImages[flipperSide][frame].getWidth();
								int offset = ballX + 2 - flipperPositions[flipperSide][frame][0] - (width >> 1);
								int pushedX = sumSpeedX + ballSpeedX;
								sumSpeedY = sumSpeedY + ballSpeedY - 2048;
								sumSpeedX = pushedX + 170 * offset;
								bounceCount++;
							}
						}
					} else if (touchesFlipper != 0 && flipperFlash[flipperSide] && !tilted) {
						move = 0;
						steps = 0;
						frame = flipperFrame[flipperSide];
						int width = flipperImages[flipperSide][frame].getWidth();
						int offset = ballX + 2 - flipperPositions[flipperSide][frame][0] - (width >> 1);
						int pushedX = sumSpeedX + ballSpeedX;
						sumSpeedY = sumSpeedY + ballSpeedY - 2048;
						sumSpeedX = pushedX + 170 * offset;
						bounceCount++;
					}
				}

				// Apply movement, if possible.
				if (move != 0) {
					fixedX = nextFixedX;
					fixedY = nextFixedY;
					ballX = (int) (fixedX >> 10);
					ballY = (int) (fixedY >> 10);
				}
			} while (steps > 0);

			// Result priority: a horizontal wrap, then a vertical wrap, then the bounce average,
			// then free flight.
			int resultX;
			int resultY;
			// All speed turns vertical, in the old y direction: (-300, 1200) becomes (0, 1500).
			if (wrappedX != 0) {
				ballX = wrapX;
				fixedX = (long) wrapX << 10;
				int speed;
				if (ballInLauncher) {
					speed = launchSpeeds[launchPower];
				} else {
					speed = abs(ballSpeedX) + abs(ballSpeedY);
				}
				resultX = 0;
				resultY = speed * sign(ballSpeedY);
			} else if (wrappedY != 0) {
				ballY = wrapY;
				fixedY = (long) wrapY << 10;
				int speed;
				if (ballInLauncher) {
					speed = launchSpeeds[launchPower];
				} else {
					speed = abs(ballSpeedX) + abs(ballSpeedY);
				}
				resultY = 0;
				resultX = speed * sign(ballSpeedX);
			} else if (bounceCount > 0) {
				resultX = sumSpeedX / bounceCount;
				resultY = sumSpeedY / bounceCount;

				// Nudging adds an upward and sideways push.
				if (nudging[0]) {
					// nudging[0] adds 256 to the x speed in its current direction and nudging[1]
					// takes 256 from it; each also adds 256 upward. Only bounces get this push.
					resultY -= 256;
					resultX += sign(resultX) * 256;
				}
				if (nudging[1]) {
					resultY -= 256;
					resultX -= sign(resultX) * 256;
				}
			} else {
				resultX = ballSpeedX;
				resultY = ballSpeedY;

				// Gravity.
				if (!ballInLauncher) {
					// Gravity adds 16 per pass, except in the launcher.
					resultY += 16;
				}
			}

			ballSpeedX = resultX;
			ballSpeedY = resultY;
			// A ball with no x speed and a y speed below 100, any upward speed included, gets an x
			// speed of 4 in the sign of y: -4 when rising, 4 in a slow fall, 0 when y is 0.
			if (ballSpeedX == 0 && ballSpeedY < 100) {
				ballSpeedX = sign(ballSpeedY) * 4;
			}

			int points = 0;

			// Awards, flipper lifts and captures need an untilted table; the drain check below
			// does not.
			if (!tilted) {
				// Lift the ball over the flipper that hit it.
				if (hitFlipper != 0 && flipperFlash[flipperSide]) {
					// Lifts the ball 4 pixels up and 2 or 3 pixels sideways, chosen by flipper
					// side and frame. The fixed position is rebuilt from the new pixel position,
					// which drops the fraction, and the cooldown keeps the masks off for 4 passes.
					flipperHitCooldown = 4;

					int currentFrame = flipperFrame[flipperSide];

					if (flipperSide == leftFlipper) {
						switch (currentFrame) {
							case 0:
								ballX += 3;
								ballY -= 4;
								break;
							case 1:
								ballX += 2;
								ballY -= 4;
								break;
							case 2:
								ballX -= 2;
								ballY -= 4;
								break;
							case 3:
								ballX -= 3;
								ballY -= 4;
								break;
							default:
								break;
						}
					} else {
						switch (currentFrame) {
							case 0:
								ballX -= 3;
								ballY -= 4;
								break;
							case 1:
								ballX -= 2;
								ballY -= 4;
								break;
							case 2:
								ballX += 2;
								ballY -= 4;
								break;
							case 3:
								ballX += 3;
								ballY -= 4;
								break;
							default:
								break;
						}
					}

					fixedX = ballX << 10;
					fixedY = ballY << 10;
				}

				// 100 points and a lit plane on the ball's side. The plane is redrawn only if it
				// was off, and a new contact restarts its time.
				if (hitPlane != 0) {
					points += 100;

					if (!planeLit[side]) {
						planeDirty[side] = true;
					}
					planeLit[side] = true;
					planeTicks[side] = 0;
				}

				// Replaces the speed with a straight upward one of 2048 plus the old total, so
				// (500, 1500) becomes (0, -4048). The arrow itself is not changed here.
				if (hitKickBack != 0 && arrowStates[side] != 0) {
					int speed = abs(ballSpeedX) + abs(ballSpeedY);

					ballSpeedX = 0;
					ballSpeedY = -2048 - speed;

					kickBackFired[side] = 1;
					kickBackTicks[side] = 0;
					kickBackDirty[side] = true;

					points += 10000;
				}

				// Touching the lit arrow starts its blink; after blinkDurationMs it goes out.
				if (hitArrow != 0 && arrowStates[side] == 1) {
					arrowStates[side] = 2;
					arrowFrame[side] = 0;
					arrowTicks[side] = 0;
					arrowTimers[side] = 0;
					arrowDirty[side] = true;

					points += 1000;
				}

				// A lit dot goes out and relights that side's kickback arrow if the arrow was off
				// or blinking.
				if (hitDot != 0 && dotStates[side] == 1) {
					points += 1000;

					dotStates[side] = 0;
					dotDirty[side] = true;

					if (arrowStates[side] != 1) {
						arrowStates[side] = 1;
						arrowFrame[side] = 1;
						arrowTicks[side] = 0;
						arrowTimers[side] = 0;
						arrowDirty[side] = true;
					}

					laneArrowState = 1;
					laneArrowDirty = true;
				}

				if (hitUpper != 0 && upperState == 1) {
					points += 500;
					upperState = 0;
					upperDirty = true;
				}

				if (hitMid != 0 && midState == 1) {
					points += 500;
					midState = 0;
					midDirty = true;
				}

				if (hitLower != 0 && lowerState == 1) {
					points += 500;
					lowerState = 0;
					lowerDirty = true;
				}

				if (hitTop != 0 && topState == 1) {
					points += 500;
					topState = 0;
					topDirty = true;
				}

				// All four targets down: raise the multiplier.
				if (upperState == 0 && midState == 0 && lowerState == 0 && topState == 0 && vTargetsResetTimer == 0) {
					// Fires only in the pass where the upper, mid, lower and top group completes.
					// The multiplier is raised first, so the award uses the new value: at 3 it
					// pays 3000.
					if (multiplier < 5) {
						multiplier++;

						switch (multiplier) {
							case 2:
								mult2State = 1;
								mult2Dirty = true;
								break;
							case 3:
								mult3State = 1;
								mult3Dirty = true;
								break;
							case 4:
								mult4State = 1;
								mult4Dirty = true;
								break;
							case 5:
								mult5State = 1;
								mult5Dirty = true;
								break;
							default:
								break;
						}
					}

					holeArrowState = 1;
					holeArrowDirty = true;
					points += 1000 * multiplier;
					laneArrowState = 1;
					laneArrowDirty = true;
				}

				if (hitHTarget1 != 0 && hTarget1State == 1) {
					points += 500;
					hTarget1State = 0;
					hTarget1Dirty = true;
				}

				if (hitHTarget2 != 0 && hTarget2State == 1) {
					points += 500;
					hTarget2State = 0;
					hTarget2Dirty = true;
				}

				if (hitHTarget3 != 0 && hTarget3State == 1) {
					points += 500;
					hTarget3State = 0;
					hTarget3Dirty = true;
				}

				if (hitHTarget4 != 0 && hTarget4State == 1) {
					points += 500;
					hTarget4State = 0;
					hTarget4Dirty = true;
				}

				// All four targets down: light the next letter.
				if (hTarget1State == 0 && hTarget2State == 0 && hTarget3State == 0 && hTarget4State == 0
						&& hTargetsResetTimer == 0) {
					// Each full hTarget set lights the next letter and advances letterIndex. At 4
					// the last letter lights, letterIndex wraps to 0, and the completed row lights
					// most features and grows the jackpot.
					switch (letterIndex) {
						case 0:
							letterIndex = 1;
							letterMState = 1;
							letterMDirty = true;
							break;
						case 1:
							letterIndex = 2;
							letterAState = 1;
							letterADirty = true;
							break;
						case 2:
							letterIndex = 3;
							letterGState = 1;
							letterGDirty = true;
							break;
						case 3:
							letterIndex = 4;
							letterIState = 1;
							letterIDirty = true;
							break;
						case 4:
							// Word complete: light most features.
							letterIndex = 0;
							letterCState = 1;
							letterCDirty = true;
							hTargetsResetTimer = 0;
							bonusHoldState = 1;
							bonusHoldDirty = true;
							doubleScoreState = 1;
							doubleScoreFrame = 1;
							doubleScoreTicks = 0;
							doubleScoreDirty = true;
							arrowStates[0] = 1;
							arrowDirty[0] = true;
							arrowStates[1] = 1;
							arrowDirty[1] = true;
							dotStates[0] = 1;
							dotDirty[0] = true;
							dotStates[1] = 1;
							dotDirty[1] = true;
							holeArrowState = 1;
							holeArrowDirty = true;
							bonusHoleArrowState = 1;
							bonusHoleArrowDirty = true;
							jackpotState = 1;
							jackpotFrame = 1;
							jackpotTicks = 0;
							jackpotBlinkTicks = 0;
							jackpotDirty = true;
							// The jackpot grows by 2500000 per completed letter row.
							jackpot += jackpotStep;
							laneArrowState = 1;
							laneArrowDirty = true;

							if (!multiballActive) {
								multiballArrowState = 1;
								multiballArrowDirty = true;
							}

							points += 10000;
							break;
						default:
							break;
					}

					// Paid after letterIndex moves on: lighting the second letter pays 3000, and
					// completing the row pays 10000 plus 0 here.
					points += 1500 * letterIndex;
					bonusHoleArrowState = 1;
					bonusHoleArrowDirty = true;
					laneArrowState = 1;
					laneArrowDirty = true;
				}

				// Bonus hole: 500 points. With its arrow lit it pays 9500 more and starts the
				// prize roll; otherwise the ball is only held and ejected.
				if (hitBonusHole != 0 && holeCooldown == 0) {
					points += 500;
					stateTimer = 0;
					holeCooldown = holeCooldownMs;
					gameState = stateBonusChoice;

					if (bonusHoleArrowState == 1) {
						points += 9500;
						bonusHoleArrowState = 0;
						bonusHoleArrowDirty = true;
						subState = stepStart;
					} else {
						subState = stepEject;
					}

					laneArrowState = 1;
					laneArrowDirty = true;
				}

				// Hole: with its arrow lit, a tenth of the score is added (250000 gives 25000) and
				// the bonus count runs; otherwise the ball is held and ejected. returnState points
				// back at this state, so the count ends in this hole's eject step.
				if (hitHole != 0 && holeCooldown == 0) {
					stateTimer = 0;
					holeCooldown = holeCooldownMs;
					gameState = stateHoleBonus;
					returnState = stateHoleBonus;
					returnSubState = stepEject;

					if (holeArrowState == 1) {
						points = (int) (points + score / 10L);
						holeArrowState = 0;
						holeArrowDirty = true;
						subState = stepStart;
					} else {
						subState = stepEject;
					}

					laneArrowState = 1;
					laneArrowDirty = true;
				}

				// Pays the whole jackpot and starts its blink.
				if (hitJackpot != 0 && jackpotState == 1) {
					points = (int) (points + jackpot);
					jackpot = 0L;
					jackpotState = 2;
					jackpotFrame = 0;
					jackpotTicks = 0;
					jackpotBlinkTicks = 0;
					jackpotDirty = true;
					laneArrowState = 1;
					laneArrowDirty = true;
				}

				if (hitUpperTarget1 != 0 && upperTarget1State == 1) {
					upperTarget1State = 0;
					upperTarget1Dirty = true;
					points += 500;
				}

				if (hitUpperTarget2 != 0 && upperTarget2State == 1) {
					upperTarget2State = 0;
					upperTarget2Dirty = true;
					points += 500;
				}

				if (hitUpperTarget3 != 0 && upperTarget3State == 1) {
					points += 500;
					upperTarget3State = 0;
					upperTarget3Dirty = true;
				}

				// Completing the three upper targets relights both dots. It also lights the
				// multiball arrow if that is off and no multiball runs; otherwise it pays 5000.
				if (upperTarget1State == 0 && upperTarget2State == 0 && upperTarget3State == 0
						&& upperTargetsResetTimer == 0) {
					dotStates[0] = 1;
					dotStates[1] = 1;
					dotDirty[0] = true;
					dotDirty[1] = true;

					if (!multiballActive && multiballArrowState != 1) {
						multiballArrowState = 1;
						multiballArrowDirty = true;
					} else {
						points += 5000;
					}

					laneArrowState = 1;
					laneArrowDirty = true;
				}

				// With the multiball arrow lit, the ball is held in the top hole, where drawBall
				// draws it, and a new ball goes to the launcher; otherwise the ball is captured
				// and ejected after ejectDelayMs. Nothing happens while a ball is already held.
				if (hitTopHole != 0 && holeCooldown == 0 && !multiballActive) {
					laneArrowState = 1;
					laneArrowDirty = true;

					if (multiballArrowState == 1) {
						// Hold this ball and launch another.
						points += 2500;
						multiballArrowState = 0;
						multiballArrowDirty = true;
						multiballActive = true;
						gameState = stateLaunch;
					} else {
						stateTimer = 0;
						gameState = stateTopHole;
						holeCooldown = holeCooldownMs;
					}
				}

				if (hitDiagTarget1 != 0 && diagTarget1State == 1) {
					points += 500;
					diagTarget1State = 0;
					diagTarget1Dirty = true;
				}

				if (hitDiagTarget2 != 0 && diagTarget2State == 1) {
					points += 500;
					diagTarget2State = 0;
					diagTarget2Dirty = true;
				}

				if (hitDiagTarget3 != 0 && diagTarget3State == 1) {
					points += 500;
					diagTarget3State = 0;
					diagTarget3Dirty = true;
				}

				// Completing the three diagTarget targets lights the extra-ball target while fewer
				// than 3 extra balls wait; otherwise it pays 25000.
				if (diagTarget1State == 0 && diagTarget2State == 0 && diagTarget3State == 0
						&& diagTargetsResetTimer == 0) {
					if (extraBalls < 3) {
						points += 2500;
						extraBallState = 1;
						extraBallFrame = 1;
						extraBallDirty = true;
						extraBallTicks = 0;
						extraBallBlinkTicks = 0;
						laneArrowState = 1;
						laneArrowDirty = true;
					} else {
						points += 25000;
					}
				}

				// Collecting the lit target adds an extra ball and starts the target's blink.
				if (hitExtraBall != 0 && extraBallState == 1) {
					points += 1500;
					extraBallState = 2;
					extraBallFrame = 0;
					extraBallTicks = 0;
					extraBallBlinkTicks = 0;
					extraBallDirty = true;
					laneArrowState = 1;
					laneArrowDirty = true;
					extraBalls++;
					extraBallLightState = 1;
					extraBallLightDirty = true;
					livesDirty = true;
				}

				if (hitTopCircle1 != 0 && topCircle1State == 0) {
					points += 500;
					topCircle1State = 1;
					topCircle1Dirty = true;
				}

				if (hitTopCircle2 != 0 && topCircle2State == 0) {
					points += 500;
					topCircle2State = 1;
					topCircle2Dirty = true;
				}

				if (hitTopCircle3 != 0 && topCircle3State == 0) {
					points += 500;
					topCircle3State = 1;
					topCircle3Dirty = true;
				}

				// A full set of top circles starts or restarts double score. It pays 5000 if
				// double score was already on, else 2000.
				if (topCircle1State == 1 && topCircle2State == 1 && topCircle3State == 1
						&& topCirclesResetTimer == 0) {
					if (doubleScoreState != 0) {
						points += 5000;
					} else {
						points += 2000;
					}

					doubleScoreState = 1;
					doubleScoreFrame = 1;
					doubleScoreTicks = 0;
					doubleScoreDirty = true;
					laneArrowState = 1;
					laneArrowDirty = true;
				}

				// One 1000 award per pass however many bumpers were hit; each bumper that was hit
				// lights up.
				if (hitLowerBumper != 0 || hitMediumBumper != 0 || hitUpperBumper != 0) {
					points += 1000;

					if (hitMediumBumper != 0) {
						mediumBumperLit = true;
						mediumBumperTimer = 0;
						mediumBumperDirty = true;
					}

					if (hitUpperBumper != 0) {
						upperBumperLit = true;
						upperBumperTimer = 0;
						upperBumperDirty = true;
					}

					if (hitLowerBumper != 0) {
						lowerBumperLit = true;
						lowerBumperTimer = 0;
						lowerBumperDirty = true;
					}
				}

				// Pays by the current level, raises the level up to 7 and lights that level's
				// lane: level 1 pays 20000 and lights lane 1. The lane arrow goes out until an
				// award relights it.
				if (hitLane != 0 && laneArrowState != 0) {
					laneArrowState = 0;
					laneArrowDirty = true;
					points += laneScores[laneLevel - 1];

					if (laneLevel < 7) {
						laneLevel++;
					}

					levelBonuses[laneLevel - 1] = 1;
					laneDirty[laneLevel - 1] = true;
				}

				if (touchLowerBumper != 0) {
					lowerBumperTouched = true;
				}

				if (touchMediumBumper != 0) {
					mediumBumperTouched = true;
				}

				if (touchUpperBumper != 0) {
					upperBumperTouched = true;
				}

				// Points are doubled under double score, and an eighth goes to the bonus: 1000
				// becomes 2000 and the bonus grows by 250.
				if (points != 0) {
					if (doubleScoreState != 0) {
						points <<= 1;
					}

					score += points;
					bonus += points >> 3;
					scoreDirty = true;
				}
			}

			// A drain counts even on a tilted table.
			if (hitDrain != 0) {
				gameState = stateDrain;
				subState = stepStart;
			}

			// Cap the ball speed.
			for (int total = abs(ballSpeedX) + abs(ballSpeedY) >> 10; total > 3; total = abs(ballSpeedX)
					+ abs(ballSpeedY) >> 10) {
				// Each round takes a 32nd off both components until |x| + |y| is below 4096, four
				// pixels per pass.
				int deltaX = ballSpeedX >> 5;
				int deltaY = ballSpeedY >> 5;
				ballSpeedX -= deltaX;
				ballSpeedY -= deltaY;
			}
		}
	}

	// -----------------------------------------------------------------------
	private void drawBonusCount(Graphics g, long value, int factor, long total) {
		// Draws the full-screen bonus count: the bonus value, the factor and the total, on a plain
		// background between the tile bars and borders.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		// Each bar is one font line tall plus a pixel above and below.
		int topBarHeight = 1 + MenuScreen.font.getHeight() + 1;
		int bottomBarHeight = 1 + MenuScreen.font.getHeight() + 1;

		// Clear region.
		{
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(0xe6edee);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

			// Draw top.
			g.setClip(0, 0, GameCanvas.screenWidth, topBarHeight);
			g.drawImage(owner.tileImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			// Draw bottom.
			g.setClip(0, GameCanvas.screenHeight - bottomBarHeight, GameCanvas.screenWidth, bottomBarHeight);
			g.drawImage(owner.tileImage, 0, GameCanvas.screenHeight - bottomBarHeight, Graphics.TOP | Graphics.LEFT);
		}

		// Draw borders.
		{
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.drawImage(owner.borderTop, 0, topBarHeight, Graphics.TOP | Graphics.LEFT);
			g.drawImage(owner.borderBottom, 0, GameCanvas.screenHeight - bottomBarHeight - owner.borderBottom.getHeight(),
					Graphics.TOP | Graphics.LEFT);
		}

		g.setColor(0xffbf00);
		g.setFont(MenuScreen.font);
		// The title reuses string 22, the name of prize 0.
		g.drawString(StringTable.strings[22], GameCanvas.halfWidth, 2, Graphics.TOP | Graphics.HCENTER);

		int lineHeight = MenuScreen.font.getHeight();
		// Centres six lines with five 3-pixel gaps: the block starts half of 6 × lineHeight + 15
		// above the middle.
		int y = GameCanvas.halfHeight - (6 * lineHeight + 15 >> 1);
		g.setColor(0x384d72);
		g.drawString(StringTable.strings[34], GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
		y += lineHeight + 3;
		g.drawString("" + value, GameCanvas.halfWidth, y,
				Graphics.TOP | Graphics.HCENTER);
		y += lineHeight + 3;
		g.drawString(StringTable.strings[35], GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
		y += lineHeight + 3;
		g.drawString("" + factor, GameCanvas.halfWidth, y,
				Graphics.TOP | Graphics.HCENTER);
		y += lineHeight + 3;
		g.drawString(StringTable.strings[36], GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
		g.drawString("" + total, GameCanvas.halfWidth,
				y + (lineHeight + 3), Graphics.TOP | Graphics.HCENTER);

		g.setColor(0xffbf00);
		// Label in the bottom-left corner.
		g.drawString(StringTable.strings[17], 1, GameCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
	}

	// -----------------------------------------------------------------------
	private void drawBonusChoice(Graphics g) {
		// Prize roll screen: next on top, current in the middle on a highlight band, prev below.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		int topBarHeight = 1 + MenuScreen.font.getHeight() + 1;
		int bottomBarHeight = 1 + MenuScreen.font.getHeight() + 1;

		// Clear region.
		{
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(0xe6edee);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

			// Draw top.
			g.setClip(0, 0, GameCanvas.screenWidth, topBarHeight);
			g.drawImage(owner.tileImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			// Draw bottom.
			g.setClip(0, GameCanvas.screenHeight - bottomBarHeight, GameCanvas.screenWidth, bottomBarHeight);
			g.drawImage(owner.tileImage, 0, GameCanvas.screenHeight - bottomBarHeight, Graphics.TOP | Graphics.LEFT);
		}

		// Draw borders.
		{
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.drawImage(owner.borderTop, 0, topBarHeight, Graphics.TOP | Graphics.LEFT);
			g.drawImage(owner.borderBottom, 0, GameCanvas.screenHeight - bottomBarHeight - owner.borderBottom.getHeight(),
					Graphics.TOP | Graphics.LEFT);
		}

		int lineHeight = MenuScreen.font.getHeight();

		// Highlight row.
		g.setColor(0xbdd3d7);
		// The band is lineHeight + 3 tall and centred on the screen middle, where the current
		// choice sits.
		g.fillRect(0, GameCanvas.halfHeight - (lineHeight >> 1) - 1, GameCanvas.screenWidth, lineHeight + 3);

		g.setColor(0xffbf00);
		g.setFont(MenuScreen.font);
		g.drawString(StringTable.strings[37], GameCanvas.halfWidth, 2, Graphics.TOP | Graphics.HCENTER);

		// Three lines with two 3-pixel gaps, centred on the middle.
		int y = GameCanvas.halfHeight - (3 * lineHeight + 6 >> 1);
		g.setColor(0x384d72);
		g.setFont(MenuScreen.font);
		g.drawString(optionNames[nextChoice], GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
		y += lineHeight + 3;
		g.setColor(0x516e83);
		g.setFont(MenuScreen.font);
		g.drawString(optionNames[currentChoice], GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
		y += lineHeight + 3;
		g.setColor(0x384d72);
		g.setFont(MenuScreen.font);
		g.drawString(optionNames[prevChoice], GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);

		g.setColor(0xffbf00);
		g.drawString(StringTable.strings[10], 1, GameCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
	}

	// -----------------------------------------------------------------------
	private void drawGameOver(Graphics g) {
		// Game-over screen showing the final score.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		int topBarHeight = 1 + MenuScreen.font.getHeight() + 1;
		int bottomBarHeight = 1 + MenuScreen.font.getHeight() + 1;

		// Clear region.
		{
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(0xe6edee);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

			// Draw top.
			g.setClip(0, 0, GameCanvas.screenWidth, topBarHeight);
			g.drawImage(owner.tileImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			// Draw bottom.
			g.setClip(0, GameCanvas.screenHeight - bottomBarHeight, GameCanvas.screenWidth, bottomBarHeight);
			g.drawImage(owner.tileImage, 0, GameCanvas.screenHeight - bottomBarHeight, Graphics.TOP | Graphics.LEFT);
		}

		// Draw borders.
		{
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.drawImage(owner.borderTop, 0, topBarHeight, Graphics.TOP | Graphics.LEFT);
			g.drawImage(owner.borderBottom, 0, GameCanvas.screenHeight - bottomBarHeight - owner.borderBottom.getHeight(),
					Graphics.TOP | Graphics.LEFT);
		}

		int lineHeight = MenuScreen.font.getHeight();

		g.setColor(0xffbf00);
		g.setFont(MenuScreen.font);
		g.drawString(StringTable.strings[38], GameCanvas.halfWidth, 2, Graphics.TOP | Graphics.HCENTER);

		// Two lines with one gap, centred.
		int y = GameCanvas.halfHeight - (2 * lineHeight + 3 >> 1);
		g.setColor(0x384d72);
		g.drawString(StringTable.strings[39], GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
		g.drawString("" + score, GameCanvas.halfWidth,
				y + (lineHeight + 3), Graphics.TOP | Graphics.HCENTER);

		g.setColor(0xffbf00);
		g.drawString(StringTable.strings[17], 1, GameCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
	}

	// -----------------------------------------------------------------------
	public void drawBallLost(Graphics g) {
		// Ball-lost screen: a title and one message line; handleKeys leaves it on key 14.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		int topBarHeight = 1 + MenuScreen.font.getHeight() + 1;
		int bottomBarHeight = 1 + MenuScreen.font.getHeight() + 1;

		// Clear region.
		{
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(0xe6edee);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

			// Draw top.
			g.setClip(0, 0, GameCanvas.screenWidth, topBarHeight);
			g.drawImage(owner.tileImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			// Draw bottom.
			g.setClip(0, GameCanvas.screenHeight - bottomBarHeight, GameCanvas.screenWidth, bottomBarHeight);
			g.drawImage(owner.tileImage, 0, GameCanvas.screenHeight - bottomBarHeight, Graphics.TOP | Graphics.LEFT);
		}

		// Draw borders.
		{
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.drawImage(owner.borderTop, 0, topBarHeight, Graphics.TOP | Graphics.LEFT);
			g.drawImage(owner.borderBottom, 0, GameCanvas.screenHeight - bottomBarHeight - owner.borderBottom.getHeight(),
					Graphics.TOP | Graphics.LEFT);
		}

		int lineHeight = MenuScreen.font.getHeight();

		g.setColor(0xffbf00);
		g.setFont(MenuScreen.font);
		g.drawString(StringTable.strings[21], GameCanvas.halfWidth, 2, Graphics.TOP | Graphics.HCENTER);

		g.setColor(0x384d72);
		g.setFont(MenuScreen.font);
		int y = GameCanvas.halfHeight - (lineHeight >> 1);
		g.drawString(StringTable.strings[41], GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);

		g.setColor(0xffbf00);
		g.drawString(StringTable.strings[17], 1, GameCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
	}

	// -----------------------------------------------------------------------
	public void paint(Graphics g) {
		// Shake the view while nudging.
		int translateY = g.getTranslateY();
		// The shift is applied only while the origin's y is 0, so repeated paints do not add up,
		// and a translation with non-zero y is undone once no nudge runs. nudging[0] shifts the
		// view 3 pixels up and left, nudging[1] 3 up and right. markAllDirty at both ends of a
		// nudge repaints everything at the new offset.
		int translateX = g.getTranslateX();
		if (!nudging[0] && !nudging[1]) {
			if (translateY != 0) {
				g.translate(-1 * translateX, -1 * translateY);
			}
		} else if (translateY == 0) {
			if (nudging[0]) {
				g.translate(-3, -3);
			} else {
				g.translate(3, -3);
			}
		}

		// The count steps and the prize roll draw their own full screens; eject steps and the
		// other states draw the table.
		switch (gameState) {
			case stateHoleBonus: {
				switch (subState) {
					case stepCountBonus:
						// While counting, the running value is shown with factor 1.
						drawBonusCount(g, countedBonus, 1, countedBonus);
						break;
					case stepCountMultiplier:
						drawBonusCount(g, bonus, countedMultiplier, bonus * countedMultiplier);
						break;
					case stepFinish:
						drawBonusCount(g, bonus, multiplier, bonus * multiplier);
						break;
					default:
						drawTable(g);
						break;
				}
				break;
			}

			case stateBonusChoice: {
				switch (subState) {
					case stepEject:
						drawTable(g);
						break;
					default:
						drawBonusChoice(g);
						break;
				}
				break;
			}

			case stateGameOver:
				drawGameOver(g);
				break;

			case stateBallLost:
				drawBallLost(g);
				break;

			default:
				drawTable(g);
				break;
		}
	}

	// -----------------------------------------------------------------------
	private void drawBall(Graphics g) {
		// The ball held in the top hole during multiball.
		if (multiballActive) {
			g.drawImage(ballImage, tableOffsetX + topHoleX, tableOffsetY + topHoleY, Graphics.TOP | Graphics.LEFT);
		}

		// drawBall paints only onto the Graphics it is given, which drawTable passes from paint,
		// so the ball in play is not in the back buffer.
		g.drawImage(ballImage, ballX, ballY, Graphics.TOP | Graphics.LEFT);
	}

	// -----------------------------------------------------------------------
	private void drawTable(Graphics g) {
		// Order matters: lights first, then the back-buffer copy that erases the old ball, then
		// HUD, kickbacks, plunger and flippers, then the ball, and last the bumpers over it.
		drawLights(g);

		// Copy the dirty area from the back buffer.
		g.setClip(clipRect.left, clipRect.top, clipRect.width(), clipRect.height());
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		drawHud(g);
		drawKickBacks(g);
		drawStarter(g);
		drawFlippers(g);

		drawBall(g);
		drawBumpers(g);

		// From now on updateBall may narrow the clip to the ball again.
		clearing = false;

		// Pause mode?
		if (paused) {
			// Pause banner: the clip is a band twice the label's width around the middle, and the
			// tile bar sits between the borders 8 pixels above the middle.
			int hy = GameCanvas.halfHeight - 8;
			g.setClip(GameCanvas.halfWidth - MenuScreen.font.stringWidth(StringTable.strings[42]), 0,
					MenuScreen.font.stringWidth(StringTable.strings[42]) * 2, GameCanvas.screenHeight);
			g.drawImage(owner.borderBottom, 0, hy - owner.borderBottom.getHeight(), Graphics.TOP | Graphics.LEFT);
			g.drawImage(owner.tileImage, 0, hy, Graphics.TOP | Graphics.LEFT);
			g.drawImage(owner.borderTop, 0, hy + owner.tileImage.getHeight(), Graphics.TOP | Graphics.LEFT);

			g.setColor(0xffbf00);
			g.setFont(MenuScreen.font);
			g.drawString(StringTable.strings[42], GameCanvas.halfWidth,
					hy + owner.tileImage.getHeight() / 2 - MenuScreen.font.getHeight() / 2,
					Graphics.TOP | Graphics.HCENTER);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
	}

	// -----------------------------------------------------------------------
	private void drawKickBacks(Graphics g) {
		// A fired kickback is drawn on both surfaces; otherwise the table image is restored over
		// its rectangle on both. The flag clears after either.
		if (kickBackDirty[0]) {
			if (kickBackFired[0] == 1) {
				backGraphics.drawImage(kickBackImage, kickBackRects[0].left, kickBackRects[0].top,
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(kickBackImage, kickBackRects[0].left, kickBackRects[0].top, Graphics.TOP | Graphics.LEFT);
			} else {
				// Restore the table under the kickback.
				backGraphics.setClip(kickBackRects[0].left, kickBackRects[0].top, kickBackRects[0].width(),
						kickBackRects[0].height());
				backGraphics.drawImage(tableImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.setClip(kickBackRects[0].left, kickBackRects[0].top, kickBackRects[0].width(),
						kickBackRects[0].height());
				g.drawImage(tableImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				backGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			}

			kickBackDirty[0] = false;
		}

		if (kickBackDirty[1]) {
			if (kickBackFired[1] == 1) {
				backGraphics.drawImage(kickBackImage, kickBackRects[1].left, kickBackRects[1].top,
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(kickBackImage, kickBackRects[1].left, kickBackRects[1].top, Graphics.TOP | Graphics.LEFT);
			} else {
				backGraphics.setClip(kickBackRects[1].left, kickBackRects[1].top, kickBackRects[1].width(),
						kickBackRects[1].height());
				backGraphics.drawImage(tableImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.setClip(kickBackRects[1].left, kickBackRects[1].top, kickBackRects[1].width(),
						kickBackRects[1].height());
				g.drawImage(tableImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				backGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			}

			kickBackDirty[1] = false;
		}
	}

	// -----------------------------------------------------------------------
	private void drawStarter(Graphics g) {
		// The table is restored under the plunger area and the plunger drawn plungerPower pixels
		// lower, cut off at the area's bottom; the screen then takes that area from the back
		// buffer.
		if (starterDirty) {
			backGraphics.setClip(starterRect.left, starterRect.top, starterRect.width(), starterRect.height());
			backGraphics.drawImage(tableImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			backGraphics.drawImage(starterImage, starterRect.left, starterRect.top + plungerPower,
					Graphics.TOP | Graphics.LEFT);
			g.setClip(starterRect.left, starterRect.top, starterRect.width(), starterRect.height());
			g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			backGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			starterDirty = false;
		}
	}

	// -----------------------------------------------------------------------
	// Draws every changed light into the back buffer and onto the screen.
	private void drawLights(Graphics g) {
		if (arrowDirty[0]) {
			// Each light is also drawn into the back buffer, so restoring the area behind the ball
			// keeps the light.
			backGraphics.drawImage(arrowUpImages[arrowFrame[0]], arrowRects[0].left, arrowRects[0].top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(arrowUpImages[arrowFrame[0]], arrowRects[0].left, arrowRects[0].top,
					Graphics.TOP | Graphics.LEFT);
			arrowDirty[0] = false;
		}
		if (arrowDirty[1]) {
			backGraphics.drawImage(arrowUpImages[arrowFrame[1]], arrowRects[1].left, arrowRects[1].top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(arrowUpImages[arrowFrame[1]], arrowRects[1].left, arrowRects[1].top,
					Graphics.TOP | Graphics.LEFT);
			arrowDirty[1] = false;
		}
		if (dotDirty[0]) {
			backGraphics.drawImage(circleSmallImages[dotStates[0]], dotRects[0].left, dotRects[0].top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(circleSmallImages[dotStates[0]], dotRects[0].left, dotRects[0].top,
					Graphics.TOP | Graphics.LEFT);
			dotDirty[0] = false;
		}
		if (dotDirty[1]) {
			backGraphics.drawImage(circleSmallImages[dotStates[1]], dotRects[1].left, dotRects[1].top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(circleSmallImages[dotStates[1]], dotRects[1].left, dotRects[1].top,
					Graphics.TOP | Graphics.LEFT);
			dotDirty[1] = false;
		}
		if (upperDirty) {
			backGraphics.drawImage(squareImages[upperState], upperRect.left, upperRect.top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(squareImages[upperState], upperRect.left, upperRect.top, Graphics.TOP | Graphics.LEFT);
			upperDirty = false;
		}
		if (midDirty) {
			backGraphics.drawImage(squareImages[midState], midRect.left, midRect.top, Graphics.TOP | Graphics.LEFT);
			g.drawImage(squareImages[midState], midRect.left, midRect.top, Graphics.TOP | Graphics.LEFT);
			midDirty = false;
		}
		if (lowerDirty) {
			backGraphics.drawImage(squareImages[lowerState], lowerRect.left, lowerRect.top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(squareImages[lowerState], lowerRect.left, lowerRect.top, Graphics.TOP | Graphics.LEFT);
			lowerDirty = false;
		}
		if (topDirty) {
			backGraphics.drawImage(squareImages[topState], topRect.left, topRect.top, Graphics.TOP | Graphics.LEFT);
			g.drawImage(squareImages[topState], topRect.left, topRect.top, Graphics.TOP | Graphics.LEFT);
			topDirty = false;
		}
		if (mult2Dirty) {
			backGraphics.drawImage(arrowRightImages[mult2State], mult2Rect.left, mult2Rect.top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(arrowRightImages[mult2State], mult2Rect.left, mult2Rect.top, Graphics.TOP | Graphics.LEFT);
			mult2Dirty = false;
		}
		if (mult3Dirty) {
			backGraphics.drawImage(arrowRightImages[mult3State], mult3Rect.left, mult3Rect.top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(arrowRightImages[mult3State], mult3Rect.left, mult3Rect.top, Graphics.TOP | Graphics.LEFT);
			mult3Dirty = false;
		}
		if (mult4Dirty) {
			backGraphics.drawImage(arrowRightImages[mult4State], mult4Rect.left, mult4Rect.top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(arrowRightImages[mult4State], mult4Rect.left, mult4Rect.top, Graphics.TOP | Graphics.LEFT);
			mult4Dirty = false;
		}
		if (mult5Dirty) {
			backGraphics.drawImage(arrowRightImages[mult5State], mult5Rect.left, mult5Rect.top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(arrowRightImages[mult5State], mult5Rect.left, mult5Rect.top, Graphics.TOP | Graphics.LEFT);
			mult5Dirty = false;
		}
		if (hTarget1Dirty) {
			backGraphics.drawImage(hSquare1Images[hTarget1State], hTarget1Rect.left, hTarget1Rect.top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(hSquare1Images[hTarget1State], hTarget1Rect.left, hTarget1Rect.top,
					Graphics.TOP | Graphics.LEFT);
			hTarget1Dirty = false;
		}
		if (hTarget2Dirty) {
			backGraphics.drawImage(hSquare2Images[hTarget2State], hTarget2Rect.left, hTarget2Rect.top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(hSquare2Images[hTarget2State], hTarget2Rect.left, hTarget2Rect.top,
					Graphics.TOP | Graphics.LEFT);
			hTarget2Dirty = false;
		}
		if (hTarget3Dirty) {
			backGraphics.drawImage(hSquare1Images[hTarget3State], hTarget3Rect.left, hTarget3Rect.top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(hSquare1Images[hTarget3State], hTarget3Rect.left, hTarget3Rect.top,
					Graphics.TOP | Graphics.LEFT);
			hTarget3Dirty = false;
		}
		if (hTarget4Dirty) {
			backGraphics.drawImage(hSquare2Images[hTarget4State], hTarget4Rect.left, hTarget4Rect.top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(hSquare2Images[hTarget4State], hTarget4Rect.left, hTarget4Rect.top,
					Graphics.TOP | Graphics.LEFT);
			hTarget4Dirty = false;
		}
		if (holeArrowDirty) {
			backGraphics.drawImage(arrowLeftImages[holeArrowState], holeArrowRect.left, holeArrowRect.top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(arrowLeftImages[holeArrowState], holeArrowRect.left, holeArrowRect.top,
					Graphics.TOP | Graphics.LEFT);
			holeArrowDirty = false;
		}
		if (letterMDirty) {
			backGraphics.drawImage(letterMImages[letterMState], letterMRect.left, letterMRect.top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(letterMImages[letterMState], letterMRect.left, letterMRect.top, Graphics.TOP | Graphics.LEFT);
			letterMDirty = false;
		}
		if (letterADirty) {
			backGraphics.drawImage(letterAImages[letterAState], letterARect.left, letterARect.top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(letterAImages[letterAState], letterARect.left, letterARect.top, Graphics.TOP | Graphics.LEFT);
			letterADirty = false;
		}
		if (letterGDirty) {
			backGraphics.drawImage(letterGImages[letterGState], letterGRect.left, letterGRect.top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(letterGImages[letterGState], letterGRect.left, letterGRect.top, Graphics.TOP | Graphics.LEFT);
			letterGDirty = false;
		}
		if (letterIDirty) {
			backGraphics.drawImage(letterIImages[letterIState], letterIRect.left, letterIRect.top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(letterIImages[letterIState], letterIRect.left, letterIRect.top, Graphics.TOP | Graphics.LEFT);
			letterIDirty = false;
		}
		if (letterCDirty) {
			backGraphics.drawImage(letterCImages[letterCState], letterCRect.left, letterCRect.top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(letterCImages[letterCState], letterCRect.left, letterCRect.top, Graphics.TOP | Graphics.LEFT);
			letterCDirty = false;
		}
		if (bonusHoleArrowDirty) {
			backGraphics.drawImage(arrowRightImages[bonusHoleArrowState], bonusHoleArrowRect.left,
					bonusHoleArrowRect.top, Graphics.TOP | Graphics.LEFT);
			g.drawImage(arrowRightImages[bonusHoleArrowState], bonusHoleArrowRect.left, bonusHoleArrowRect.top,
					Graphics.TOP | Graphics.LEFT);
			bonusHoleArrowDirty = false;
		}
		if (jackpotDirty) {
			backGraphics.drawImage(circleLargeImages[jackpotFrame], jackpotRect.left, jackpotRect.top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(circleLargeImages[jackpotFrame], jackpotRect.left, jackpotRect.top,
					Graphics.TOP | Graphics.LEFT);
			jackpotDirty = false;
		}
		if (upperTarget1Dirty) {
			backGraphics.drawImage(squareImages[upperTarget1State], upperTarget1Rect.left, upperTarget1Rect.top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(squareImages[upperTarget1State], upperTarget1Rect.left, upperTarget1Rect.top,
					Graphics.TOP | Graphics.LEFT);
			upperTarget1Dirty = false;
		}
		if (upperTarget2Dirty) {
			backGraphics.drawImage(squareImages[upperTarget2State], upperTarget2Rect.left, upperTarget2Rect.top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(squareImages[upperTarget2State], upperTarget2Rect.left, upperTarget2Rect.top,
					Graphics.TOP | Graphics.LEFT);
			upperTarget2Dirty = false;
		}
		if (upperTarget3Dirty) {
			backGraphics.drawImage(squareImages[upperTarget3State], upperTarget3Rect.left, upperTarget3Rect.top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(squareImages[upperTarget3State], upperTarget3Rect.left, upperTarget3Rect.top,
					Graphics.TOP | Graphics.LEFT);
			upperTarget3Dirty = false;
		}
		if (multiballArrowDirty) {
			backGraphics.drawImage(arrowRightImages[multiballArrowState], multiballArrowRect.left,
					multiballArrowRect.top, Graphics.TOP | Graphics.LEFT);
			g.drawImage(arrowRightImages[multiballArrowState], multiballArrowRect.left, multiballArrowRect.top,
					Graphics.TOP | Graphics.LEFT);
			multiballArrowDirty = false;
		}
		if (diagTarget1Dirty) {
			backGraphics.drawImage(diagSquare1Images[diagTarget1State], diagTarget1Rect.left, diagTarget1Rect.top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(diagSquare1Images[diagTarget1State], diagTarget1Rect.left, diagTarget1Rect.top,
					Graphics.TOP | Graphics.LEFT);
			diagTarget1Dirty = false;
		}
		if (diagTarget2Dirty) {
			backGraphics.drawImage(diagSquare2Images[diagTarget2State], diagTarget2Rect.left, diagTarget2Rect.top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(diagSquare2Images[diagTarget2State], diagTarget2Rect.left, diagTarget2Rect.top,
					Graphics.TOP | Graphics.LEFT);
			diagTarget2Dirty = false;
		}
		if (diagTarget3Dirty) {
			backGraphics.drawImage(diagSquare1Images[diagTarget3State], diagTarget3Rect.left, diagTarget3Rect.top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(diagSquare1Images[diagTarget3State], diagTarget3Rect.left, diagTarget3Rect.top,
					Graphics.TOP | Graphics.LEFT);
			diagTarget3Dirty = false;
		}
		if (extraBallDirty) {
			backGraphics.drawImage(circleLargeImages[extraBallFrame], extraBallRect.left, extraBallRect.top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(circleLargeImages[extraBallFrame], extraBallRect.left, extraBallRect.top,
					Graphics.TOP | Graphics.LEFT);
			extraBallDirty = false;
		}
		if (topCircle1Dirty) {
			backGraphics.drawImage(circleSmallImages[topCircle1State], topCircle1Rect.left, topCircle1Rect.top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(circleSmallImages[topCircle1State], topCircle1Rect.left, topCircle1Rect.top,
					Graphics.TOP | Graphics.LEFT);
			topCircle1Dirty = false;
		}
		if (topCircle2Dirty) {
			backGraphics.drawImage(circleSmallImages[topCircle2State], topCircle2Rect.left, topCircle2Rect.top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(circleSmallImages[topCircle2State], topCircle2Rect.left, topCircle2Rect.top,
					Graphics.TOP | Graphics.LEFT);
			topCircle2Dirty = false;
		}
		if (topCircle3Dirty) {
			backGraphics.drawImage(circleSmallImages[topCircle3State], topCircle3Rect.left, topCircle3Rect.top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(circleSmallImages[topCircle3State], topCircle3Rect.left, topCircle3Rect.top,
					Graphics.TOP | Graphics.LEFT);
			topCircle3Dirty = false;
		}
		if (doubleScoreDirty) {
			backGraphics.drawImage(circleTinyImages[doubleScoreFrame], doubleScoreRect.left, doubleScoreRect.top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(circleTinyImages[doubleScoreFrame], doubleScoreRect.left, doubleScoreRect.top,
					Graphics.TOP | Graphics.LEFT);
			doubleScoreDirty = false;
		}
		if (laneArrowDirty) {
			backGraphics.drawImage(arrowUpImages[laneArrowState], laneArrowRect.left, laneArrowRect.top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(arrowUpImages[laneArrowState], laneArrowRect.left, laneArrowRect.top,
					Graphics.TOP | Graphics.LEFT);
			laneArrowDirty = false;
		}
		if (extraBallLightDirty) {
			backGraphics.drawImage(circleTinyImages[extraBallLightState], extraBallLightRect.left,
					extraBallLightRect.top, Graphics.TOP | Graphics.LEFT);
			g.drawImage(circleTinyImages[extraBallLightState], extraBallLightRect.left, extraBallLightRect.top,
					Graphics.TOP | Graphics.LEFT);
			extraBallLightDirty = false;
		}
		if (bonusHoldDirty) {
			backGraphics.drawImage(circleTinyImages[bonusHoldState], bonusHoldRect.left, bonusHoldRect.top,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(circleTinyImages[bonusHoldState], bonusHoldRect.left, bonusHoldRect.top,
					Graphics.TOP | Graphics.LEFT);
			bonusHoldDirty = false;
		}
		for (int i = 0; i < 7; i++) {
			if (laneDirty[i]) {
				backGraphics.drawImage(laneImages[i][levelBonuses[i]], laneRects[i].left, laneRects[i].top,
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(laneImages[i][levelBonuses[i]], laneRects[i].left, laneRects[i].top,
						Graphics.TOP | Graphics.LEFT);
				laneDirty[i] = false;
			}
		}
		// Planes choose their image from planeLit.
		if (planeDirty[0]) {
			if (planeLit[0]) {
				backGraphics.drawImage(planeImages[0][1], planeRects[0].left, planeRects[0].top,
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(planeImages[0][1], planeRects[0].left, planeRects[0].top, Graphics.TOP | Graphics.LEFT);
			} else {
				backGraphics.drawImage(planeImages[0][0], planeRects[0].left, planeRects[0].top,
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(planeImages[0][0], planeRects[0].left, planeRects[0].top, Graphics.TOP | Graphics.LEFT);
			}
			planeDirty[0] = false;
		}
		if (planeDirty[1]) {
			if (planeLit[1]) {
				backGraphics.drawImage(planeImages[1][1], planeRects[1].left, planeRects[1].top,
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(planeImages[1][1], planeRects[1].left, planeRects[1].top, Graphics.TOP | Graphics.LEFT);
			} else {
				backGraphics.drawImage(planeImages[1][0], planeRects[1].left, planeRects[1].top,
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(planeImages[1][0], planeRects[1].left, planeRects[1].top, Graphics.TOP | Graphics.LEFT);
			}
			planeDirty[1] = false;
		}

		// Bumpers go to the back buffer here and to the screen after the ball.
		if (lowerBumperDirty) {
			if (lowerBumperLit) {
				backGraphics.drawImage(circleLowerImages[1], lowerBumperRect.left, lowerBumperRect.top,
						Graphics.TOP | Graphics.LEFT);
			} else {
				backGraphics.drawImage(circleLowerImages[0], lowerBumperRect.left, lowerBumperRect.top,
						Graphics.TOP | Graphics.LEFT);
			}
		}
		if (mediumBumperDirty) {
			if (mediumBumperLit) {
				backGraphics.drawImage(circleMediumImages[1], mediumBumperRect.left, mediumBumperRect.top,
						Graphics.TOP | Graphics.LEFT);
			} else {
				backGraphics.drawImage(circleMediumImages[0], mediumBumperRect.left, mediumBumperRect.top,
						Graphics.TOP | Graphics.LEFT);
			}
		}
		if (upperBumperDirty) {
			if (upperBumperLit) {
				backGraphics.drawImage(circleUpperImages[1], upperBumperRect.left, upperBumperRect.top,
						Graphics.TOP | Graphics.LEFT);
			} else {
				backGraphics.drawImage(circleUpperImages[0], upperBumperRect.left, upperBumperRect.top,
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	// -----------------------------------------------------------------------
	private void drawBumpers(Graphics g) {
		// Runs after the ball is drawn, so a dirty or touched bumper is painted over it; both
		// flags then clear.
		if (lowerBumperDirty || lowerBumperTouched) {
			if (lowerBumperLit) {
				g.drawImage(circleLowerImages[1], lowerBumperRect.left, lowerBumperRect.top,
						Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(circleLowerImages[0], lowerBumperRect.left, lowerBumperRect.top,
						Graphics.TOP | Graphics.LEFT);
			}
			lowerBumperDirty = false;
			lowerBumperTouched = false;
		}
		if (mediumBumperDirty || mediumBumperTouched) {
			if (mediumBumperLit) {
				g.drawImage(circleMediumImages[1], mediumBumperRect.left, mediumBumperRect.top,
						Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(circleMediumImages[0], mediumBumperRect.left, mediumBumperRect.top,
						Graphics.TOP | Graphics.LEFT);
			}
			mediumBumperDirty = false;
			mediumBumperTouched = false;
		}
		if (upperBumperDirty || upperBumperTouched) {
			if (upperBumperLit) {
				g.drawImage(circleUpperImages[1], upperBumperRect.left, upperBumperRect.top,
						Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(circleUpperImages[0], upperBumperRect.left, upperBumperRect.top,
						Graphics.TOP | Graphics.LEFT);
			}
			upperBumperDirty = false;
			upperBumperTouched = false;
		}
	}

	// -----------------------------------------------------------------------
	private void drawHud(Graphics g) {
		// Score: the left half of the top strip is restored from the table and the score written
		// at (6, 6), on both surfaces.
		if (scoreDirty) {
			String text = "" + score;
			g.setColor(0xffbf00);
			g.setFont(MenuScreen.font);
			g.setClip(0, 0, GameCanvas.halfWidth, tableOffsetY);
			g.drawImage(tableImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			backGraphics.setColor(0xffbf00);
			backGraphics.setFont(MenuScreen.font);
			backGraphics.setClip(0, 0, GameCanvas.halfWidth, tableOffsetY);
			backGraphics.drawImage(tableImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, 6, 6, Graphics.TOP | Graphics.LEFT);
			backGraphics.drawString(text, 6, 6, Graphics.TOP | Graphics.LEFT);
			scoreDirty = false;
			backGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}

		// Remaining balls in the top right corner.
		if (livesDirty) {
			// Balls after the current one plus the extras: ball 1 with no extras shows 2 icons.
			// Icons are right-aligned, with icon n's right edge 2 × (n + 1) + n × width pixels
			// from the screen's right edge.
			int lives = maxBalls - ballNumber + extraBalls;
			g.setClip(GameCanvas.halfWidth, 0, GameCanvas.halfWidth, tableOffsetY);
			g.drawImage(tableImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			backGraphics.setClip(GameCanvas.halfWidth, 0, GameCanvas.halfWidth, tableOffsetY);
			backGraphics.drawImage(tableImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			for (int n = 0; n < lives; n++) {
				backGraphics.drawImage(ballImage, GameCanvas.screenWidth - (2 * (n + 1) + ballImage.getWidth() * n), 4,
						Graphics.TOP | Graphics.RIGHT);
				g.drawImage(ballImage, GameCanvas.screenWidth - (2 * (n + 1) + ballImage.getWidth() * n), 4,
						Graphics.TOP | Graphics.RIGHT);
			}
			livesDirty = false;
			backGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}

		if (leftLabelDirty) {
			// The bottom-left strip, one font line plus a pixel tall, is restored and given a
			// label chosen by the pause state.
			g.setClip(0, GameCanvas.screenHeight - 1 - MenuScreen.font.getHeight(), GameCanvas.halfWidth,
					1 + MenuScreen.font.getHeight());
			g.drawImage(tableImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xffbf00);
			g.setFont(MenuScreen.font);
			backGraphics.setClip(0, GameCanvas.screenHeight - 1 - MenuScreen.font.getHeight(), GameCanvas.halfWidth,
					1 + MenuScreen.font.getHeight());
			backGraphics.drawImage(tableImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			backGraphics.setColor(0xffbf00);
			backGraphics.setFont(MenuScreen.font);
			if (paused) {
				g.drawString(StringTable.strings[14], 1, GameCanvas.screenHeight - 1,
						Graphics.BOTTOM | Graphics.LEFT);
				backGraphics.drawString(StringTable.strings[14], 1, GameCanvas.screenHeight - 1,
						Graphics.BOTTOM | Graphics.LEFT);
			} else {
				g.drawString(StringTable.strings[15], 1, GameCanvas.screenHeight - 1,
						Graphics.BOTTOM | Graphics.LEFT);
				backGraphics.drawString(StringTable.strings[15], 1, GameCanvas.screenHeight - 1,
						Graphics.BOTTOM | Graphics.LEFT);
				// Writing the unpaused label also calls markAllDirty, which sets the HUD, flipper,
				// bumper, kickback and plunger flags for later draws; this label's own flag is
				// cleared again below.
				markAllDirty();
			}
			backGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			leftLabelDirty = false;
			flipperDirty[0] = true;
		}

		if (rightLabelDirty) {
			g.setClip(GameCanvas.halfWidth, GameCanvas.screenHeight - 1 - MenuScreen.font.getHeight(),
					GameCanvas.halfWidth, 1 + MenuScreen.font.getHeight());
			g.drawImage(tableImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xffbf00);
			g.setFont(MenuScreen.font);
			g.drawString(StringTable.strings[16], GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1,
					Graphics.BOTTOM | Graphics.RIGHT);
			backGraphics.setClip(GameCanvas.halfWidth, GameCanvas.screenHeight - 1 - MenuScreen.font.getHeight(),
					GameCanvas.halfWidth, 1 + MenuScreen.font.getHeight());
			backGraphics.drawImage(tableImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			backGraphics.setColor(0xffbf00);
			backGraphics.setFont(MenuScreen.font);
			backGraphics.drawString(StringTable.strings[16], GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1,
					Graphics.BOTTOM | Graphics.RIGHT);
			backGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			rightLabelDirty = false;
			flipperDirty[1] = true;
		}
	}

	// -----------------------------------------------------------------------
	private void drawFlippers(Graphics g) {
		// A flipper is also redrawn when its frame changed since the last draw.
		flipperDirty[0] = flipperDirty[0] || flipperShownFrame[0] != flipperFrame[0];
		flipperDirty[1] = flipperDirty[1] || flipperShownFrame[1] != flipperFrame[1];

		if (flipperDirty[0]) {
			// Erase the old frame, then draw the new one.
			int shown = flipperShownFrame[0];
			// In the back buffer, the previously drawn frame's box is restored from the table and
			// the new frame drawn; then the fixed flipper area is copied to the screen.
			int x = flipperPositions[0][shown][0];
			int y = flipperPositions[0][shown][1];
			int width = flipperImages[0][shown].getWidth();
			int height = flipperImages[0][shown].getHeight();
			backGraphics.setClip(x, y, width, height);
			backGraphics.drawImage(tableImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			backGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			backGraphics.drawImage(flipperImages[0][flipperFrame[0]], flipperPositions[0][flipperFrame[0]][0],
					flipperPositions[0][flipperFrame[0]][1], Graphics.TOP | Graphics.LEFT);
			flipperShownFrame[0] = flipperFrame[0];
			flipperDirty[0] = false;
			g.setClip(flipperAreas[0].left, flipperAreas[0].top, flipperAreas[0].width(), flipperAreas[0].height());
			g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}

		if (flipperDirty[1]) {
			int shown = flipperShownFrame[1];
			int x = flipperPositions[1][shown][0];
			int y = flipperPositions[1][shown][1];
			int width = flipperImages[1][shown].getWidth();
			int height = flipperImages[1][shown].getHeight();
			backGraphics.setClip(x, y, width, height);
			backGraphics.drawImage(tableImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			backGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			backGraphics.drawImage(flipperImages[1][flipperFrame[1]], flipperPositions[1][flipperFrame[1]][0],
					flipperPositions[1][flipperFrame[1]][1], Graphics.TOP | Graphics.LEFT);
			flipperShownFrame[1] = flipperFrame[1];
			flipperDirty[1] = false;
			g.setClip(flipperAreas[1].left, flipperAreas[1].top, flipperAreas[1].width(), flipperAreas[1].height());
			g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
	}

	// -----------------------------------------------------------------------
	private void handleInput() {
		// Pause/unpause.
		if (GameCanvas.keyStates[14]) {
			// Each key is consumed when read, so one press acts once.
			GameCanvas.keyStates[14] = false;
			paused = !paused;
			markAllDirty();
		}

		// Exit game.
		if (GameCanvas.keyStates[15]) {
			GameCanvas.keyStates[15] = false;
			owner.showMainMenu();
		}

		// Nudge.
		if (GameCanvas.keyStates[7]) {
			// Index 7 nudges through nudging[1] and index 9 through nudging[0]. Nudges are refused
			// in the launcher or when tilted. A nudge inside the last window raises nudgeCount,
			// and each nudge restarts the window.
			GameCanvas.keyStates[7] = false;

			if (!ballInLauncher && !tilted) {
				nudgeTimer[1] = 0;

				if (nudgeCooldownMs > 0) {
					nudgeCount++;
				}
				nudgeCooldownMs = nudgeWindowMs;

				nudging[1] = true;
				markAllDirty();
			}
		}

		// Nudge.
		if (GameCanvas.keyStates[9]) {
			GameCanvas.keyStates[9] = false;

			if (!ballInLauncher && !tilted) {
				nudgeTimer[0] = 0;

				if (nudgeCooldownMs > 0) {
					nudgeCount++;
				}
				nudgeCooldownMs = nudgeWindowMs;

				nudging[0] = true;
				markAllDirty();
			}
		}
	}

	// -----------------------------------------------------------------------
	public void handleKeys() {
		// States that own key 14 consume it here; in the launcher, holding key 5 also counts as
		// handled. In every other case handleInput reads pause, exit and the nudges.
		boolean handled = false;

		switch (gameState) {
			case stateHoleBonus: {
				handled = true;

				if (GameCanvas.keyStates[14]) {
					GameCanvas.keyStates[14] = false;

					// Skip the count.
					if (subState == stepFinish) {
						// During the result, key 14 ends it on the next update; in any step other
						// than the eject it jumps straight to the result.
						stateTimer = resultMs + 1;
						break;
					}
					if (subState != stepEject) {
						stateTimer = 0;
						subState = stepFinish;
					}
				}
				break;
			}

			case stateBonusChoice: {
				handled = true;

				if (GameCanvas.keyStates[14]) {
					GameCanvas.keyStates[14] = false;

					// Stop the roll on the current choice.
					if (subState == stepRoll) {
						// Key 14 stops the roll, and the next update applies the middle choice.
						stateTimer = 0;
						subState = stepChosen;
					}
				}
				break;
			}

			case stateGameOver: {
				handled = true;

				if (GameCanvas.keyStates[14]) {
					GameCanvas.keyStates[14] = false;
					// The score goes to the owner; the state is not changed here.
					owner.recordScore(score);
				}
				break;
			}

			case stateLaunch: {
				// While key 5 is held, handleInput does not run.
				if (GameCanvas.keyStates[5]) {
					handled = true;
				}
				break;
			}

			case stateBallLost: {
				handled = true;

				if (GameCanvas.keyStates[14]) {
					GameCanvas.keyStates[14] = false;
					// Leaves the ball-lost screen for the hole bonus count, which returns to the
					// drain's eject step.
					gameState = stateHoleBonus;
					subState = stepStart;
				}
				break;
			}

			default:
				break;
		}

		if (!handled) {
			handleInput();
		}
	}

	// -----------------------------------------------------------------------
	private void updateLights(long deltaMs) {
		// Advances every time-based light: planes, bumpers, target group resets, kickback images,
		// blinks, the letter row clear and double score.
		if (planeLit[0]) {
			planeTicks[0] += deltaMs;

			if (planeTicks[0] >= planeLitMs) {
				planeDirty[0] = true;
				planeLit[0] = false;
				planeTicks[0] = 0;
			}
		}

		if (planeLit[1]) {
			planeTicks[1] += deltaMs;

			if (planeTicks[1] >= planeLitMs) {
				planeDirty[1] = true;
				planeLit[1] = false;
				planeTicks[1] = 0;
			}
		}

		if (lowerBumperLit) {
			// A lit bumper is marked dirty on each update so it is repainted over the ball; on the
			// update it goes out the flag is still set, so the unlit image is drawn.
			lowerBumperDirty = true;
			lowerBumperTimer += deltaMs;

			if (lowerBumperTimer >= bumperLitMs) {
				lowerBumperLit = false;
				lowerBumperTimer = 0;
			}
		}

		if (mediumBumperLit) {
			mediumBumperDirty = true;
			mediumBumperTimer += deltaMs;

			if (mediumBumperTimer >= bumperLitMs) {
				mediumBumperLit = false;
				mediumBumperTimer = 0;
			}
		}

		if (upperBumperLit) {
			upperBumperDirty = true;
			upperBumperTimer += deltaMs;

			if (upperBumperTimer >= bumperLitMs) {
				upperBumperLit = false;
				upperBumperTimer = 0;
			}
		}

		// Targets come back a while after all are down.
		if (upperState == 0 && midState == 0 && lowerState == 0 && topState == 0) {
			// The group stays down for targetResetMs, then all four come back up.
			vTargetsResetTimer += deltaMs;

			if (vTargetsResetTimer >= targetResetMs) {
				upperState = 1;
				midState = 1;
				lowerState = 1;
				topState = 1;

				upperDirty = true;
				midDirty = true;
				lowerDirty = true;
				topDirty = true;

				vTargetsResetTimer = 0;
			}
		}

		if (hTarget1State == 0 && hTarget2State == 0 && hTarget3State == 0 && hTarget4State == 0) {
			hTargetsResetTimer += deltaMs;

			if (hTargetsResetTimer >= targetResetMs) {
				hTarget1State = 1;
				hTarget2State = 1;
				hTarget3State = 1;
				hTarget4State = 1;

				hTarget1Dirty = true;
				hTarget2Dirty = true;
				hTarget3Dirty = true;
				hTarget4Dirty = true;

				hTargetsResetTimer = 0;
			}
		}

		if (kickBackFired[0] == 1) {
			kickBackTicks[0] += deltaMs;

			if (kickBackTicks[0] >= kickBackMs) {
				kickBackTicks[0] = 0;
				kickBackFired[0] = 0;
				kickBackDirty[0] = true;
			}
		}

		if (kickBackFired[1] == 1) {
			kickBackTicks[1] += deltaMs;

			if (kickBackTicks[1] >= kickBackMs) {
				kickBackTicks[1] = 0;
				kickBackFired[1] = 0;
				kickBackDirty[1] = true;
			}
		}

		// A used kickback arrow blinks, then goes out.
		if (arrowStates[0] == 2) {
			// A used arrow toggles its frame every blinkIntervalMs and goes out after
			// blinkDurationMs: six toggles in 3000 ms.
			arrowTicks[0] += deltaMs;

			if (arrowTicks[0] >= blinkDurationMs) {
				arrowStates[0] = 0;
				arrowFrame[0] = 0;
				arrowTicks[0] = 0;
				arrowTimers[0] = 0;
				arrowDirty[0] = true;
			} else {
				arrowTimers[0] += deltaMs;

				if (arrowTimers[0] >= blinkIntervalMs) {
					arrowTimers[0] = 0;

					if (arrowFrame[0] == 0) {
						arrowFrame[0] = 1;
					} else {
						arrowFrame[0] = 0;
					}

					arrowDirty[0] = true;
				}
			}
		}

		if (arrowStates[1] == 2) {
			arrowTicks[1] += deltaMs;

			if (arrowTicks[1] >= blinkDurationMs) {
				arrowStates[1] = 0;
				arrowFrame[1] = 0;
				arrowTicks[1] = 0;
				arrowTimers[1] = 0;
				arrowDirty[1] = true;
			} else {
				arrowTimers[1] += deltaMs;

				if (arrowTimers[1] >= blinkIntervalMs) {
					arrowTimers[1] = 0;

					if (arrowFrame[1] == 0) {
						arrowFrame[1] = 1;
					} else {
						arrowFrame[1] = 0;
					}

					arrowDirty[1] = true;
				}
			}
		}

		if (jackpotState == 2) {
			jackpotTicks += deltaMs;

			if (jackpotTicks >= blinkDurationMs) {
				jackpotState = 0;
				jackpotFrame = 0;
				jackpotTicks = 0;
				jackpotBlinkTicks = 0;
				jackpotDirty = true;
			} else {
				jackpotBlinkTicks += deltaMs;

				if (jackpotBlinkTicks >= blinkIntervalMs) {
					jackpotBlinkTicks = 0;

					if (jackpotFrame == 0) {
						jackpotFrame = 1;
					} else {
						jackpotFrame = 0;
					}

					jackpotDirty = true;
				}
			}
		}

		if (upperTarget1State == 0 && upperTarget2State == 0 && upperTarget3State == 0) {
			upperTargetsResetTimer += deltaMs;

			if (upperTargetsResetTimer >= targetResetMs) {
				upperTarget1State = 1;
				upperTarget2State = 1;
				upperTarget3State = 1;

				upperTarget1Dirty = true;
				upperTarget2Dirty = true;
				upperTarget3Dirty = true;

				upperTargetsResetTimer = 0;
			}
		}

		if (diagTarget1State == 0 && diagTarget2State == 0 && diagTarget3State == 0) {
			diagTargetsResetTimer += deltaMs;

			if (diagTargetsResetTimer >= targetResetMs) {
				diagTarget1State = 1;
				diagTarget2State = 1;
				diagTarget3State = 1;

				diagTarget1Dirty = true;
				diagTarget2Dirty = true;
				diagTarget3Dirty = true;

				diagTargetsResetTimer = 0;
			}
		}

		if (topCircle1State == 1 && topCircle2State == 1 && topCircle3State == 1) {
			topCirclesResetTimer += deltaMs;

			if (topCirclesResetTimer >= targetResetMs) {
				topCircle1State = 0;
				topCircle2State = 0;
				topCircle3State = 0;

				topCircle1Dirty = true;
				topCircle2Dirty = true;
				topCircle3Dirty = true;

				topCirclesResetTimer = 0;
			}
		}

		if (extraBallState == 2) {
			extraBallTicks += deltaMs;

			if (extraBallTicks >= blinkDurationMs) {
				extraBallState = 0;
				extraBallFrame = 0;
				extraBallTicks = 0;
				extraBallBlinkTicks = 0;
				extraBallDirty = true;
			} else {
				extraBallBlinkTicks += deltaMs;

				if (extraBallBlinkTicks >= blinkIntervalMs) {
					extraBallBlinkTicks = 0;

					if (extraBallFrame == 0) {
						extraBallFrame = 1;
					} else {
						extraBallFrame = 0;
					}

					extraBallDirty = true;
				}
			}
		}

		// All letters lit: clear them shortly after.
		if (letterMState == 1 && letterAState == 1 && letterGState == 1 && letterIState == 1 && letterCState == 1) {
			// The full row is lit only from the moment the last letter lights, and it clears
			// lettersResetMs later.
			lettersResetTimer += deltaMs;

			if (lettersResetTimer >= lettersResetMs) {
				letterMState = 0;
				letterAState = 0;
				letterGState = 0;
				letterIState = 0;
				letterCState = 0;

				letterMDirty = true;
				letterADirty = true;
				letterGDirty = true;
				letterIDirty = true;
				letterCDirty = true;

				lettersResetTimer = 0;
			}
		}

		// Double score runs out; its light blinks during the last seconds.
		if (doubleScoreState != 0) {
			// Example: started at 0, state 2 begins once 27000 + 3000 reaches 30000, that is at
			// 27000 ms, and double score ends at 30000.
			doubleScoreTicks += deltaMs;

			if (doubleScoreTicks >= doubleScoreMs) {
				doubleScoreState = 0;
				doubleScoreFrame = 0;
				doubleScoreBlinkTicks = 0;
				doubleScoreDirty = true;
			} else if (doubleScoreState == 1) {
				if (doubleScoreTicks + blinkDurationMs >= doubleScoreMs) {
					doubleScoreState = 2;
					doubleScoreFrame = 0;
					doubleScoreBlinkTicks = 0;
					doubleScoreDirty = true;
				}
			} else if (doubleScoreState == 2) {
				doubleScoreBlinkTicks += deltaMs;

				if (doubleScoreBlinkTicks >= blinkIntervalMs) {
					doubleScoreBlinkTicks = 0;

					if (doubleScoreFrame == 0) {
						doubleScoreFrame = 1;
					} else {
						doubleScoreFrame = 0;
					}

					doubleScoreDirty = true;
				}
			}
		}
	}

	// -------------------------------------------------------------------------
	private void resetForNextBall() {
		// Per-ball reset of the ball, flippers, kickback and lane arrows, lanes, multiplier,
		// double score, jackpot light, hole arrows, bumpers, tilt, upper and diagTarget targets
		// and top circles. Score, extra balls, letters, dots, the jackpot amount, the multiball
		// arrow, and the upper, mid, lower, top and hTarget groups carry over. The bonus survives
		// only when the hold light is on, which this uses up.
		markAllDirty();

		ballTicks = 0;
		ballSteps = 0;
		flipperFlash[0] = false;
		flipperFlash[1] = false;
		flipperFrame[0] = 0;
		flipperFrame[1] = 0;
		flipperState[0] = flipperIdle;
		flipperState[1] = flipperIdle;
		flipperTimer[0] = 0;
		flipperTimer[1] = 0;

		ballSpeedX = 0;
		ballSpeedY = 0;
		fixedX = 0L;
		fixedY = 0L;
		ballX = 0;
		ballY = 0;
		launchStep = -1;
		ballTicks = 0;
		ballSteps = 0;
		frameCount = 0;
		physicsTimer = 0;
		flipperHitCooldown = 0;
		ejected = false;
		bonusCounter = 0;
		holeCooldown = 0;
		wrapXCooldown = 0;
		wrapYCooldown = 0;

		arrowStates[0] = 1;
		arrowFrame[0] = 1;
		arrowDirty[0] = true;

		arrowStates[1] = 1;
		arrowFrame[1] = 1;
		arrowDirty[1] = true;

		extraBallState = 0;
		extraBallFrame = 0;
		extraBallDirty = true;

		laneArrowState = 1;
		laneArrowDirty = true;

		laneLevel = 1;
		levelBonuses[0] = 1;
		laneDirty[0] = true;

		for (int i = 1; i < 7; i++) {
			levelBonuses[i] = 0;
			laneDirty[i] = true;
		}

		doubleScoreState = 0;
		doubleScoreFrame = 0;
		doubleScoreDirty = true;

		jackpotState = 0;
		jackpotFrame = 0;
		jackpotDirty = true;

		holeArrowState = 0;
		holeArrowDirty = true;

		bonusHoleArrowState = 0;
		bonusHoleArrowDirty = true;

		// The bonus is kept only when its hold light is on.
		if (bonusHoldState == 1) {
			bonusHoldState = 0;
			bonusHoldDirty = true;
		} else {
			bonus = 0L;
		}

		mult2State = 0;
		mult2Dirty = true;
		mult3State = 0;
		mult3Dirty = true;
		mult4State = 0;
		mult4Dirty = true;
		mult5State = 0;
		mult5Dirty = true;

		multiplier = 1;
		tilted = false;

		mediumBumperLit = false;
		mediumBumperTimer = 0;
		mediumBumperDirty = true;
		upperBumperLit = false;
		upperBumperTimer = 0;
		upperBumperDirty = true;
		lowerBumperLit = false;
		lowerBumperTimer = 0;
		lowerBumperDirty = true;

		multiballActive = false;
		nudgeCooldownMs = 0;
		nudgeCount = 0;

		upperTarget1State = 1;
		upperTarget1Dirty = true;
		upperTarget2State = 1;
		upperTarget2Dirty = true;
		upperTarget3State = 1;
		upperTarget3Dirty = true;

		diagTarget1State = 1;
		diagTarget1Dirty = true;
		diagTarget2State = 1;
		diagTarget2Dirty = true;
		diagTarget3State = 1;
		diagTarget3Dirty = true;

		topCircle1State = 0;
		topCircle1Dirty = true;
		topCircle2State = 0;
		topCircle2Dirty = true;
		topCircle3State = 0;
		topCircle3Dirty = true;
	}

	// -------------------------------------------------------------------------
	private void resetForExtraBall() {
		// Like resetForNextBall, except that the kickback arrows and the lane arrow keep their
		// state and the extra-ball light goes out once no extra balls remain.
		markAllDirty();

		ballTicks = 0;
		ballSteps = 0;
		flipperFlash[0] = false;
		flipperFlash[1] = false;
		flipperFrame[0] = 0;
		flipperFrame[1] = 0;
		flipperState[0] = flipperIdle;
		flipperState[1] = flipperIdle;
		flipperTimer[0] = 0;
		flipperTimer[1] = 0;

		ballSpeedX = 0;
		ballSpeedY = 0;
		fixedX = 0L;
		fixedY = 0L;
		ballX = 0;
		ballY = 0;
		launchStep = -1;
		ballTicks = 0;
		ballSteps = 0;
		frameCount = 0;
		physicsTimer = 0;
		flipperHitCooldown = 0;
		ejected = false;
		bonusCounter = 0;
		holeCooldown = 0;
		wrapXCooldown = 0;
		wrapYCooldown = 0;

		extraBallState = 0;
		extraBallFrame = 0;
		extraBallDirty = true;

		laneLevel = 1;
		levelBonuses[0] = 1;
		laneDirty[0] = true;

		for (int i = 1; i < 7; i++) {
			levelBonuses[i] = 0;
			laneDirty[i] = true;
		}

		doubleScoreState = 0;
		doubleScoreFrame = 0;
		doubleScoreDirty = true;

		jackpotState = 0;
		jackpotFrame = 0;
		jackpotDirty = true;

		holeArrowState = 0;
		holeArrowDirty = true;

		bonusHoleArrowState = 0;
		bonusHoleArrowDirty = true;

		if (bonusHoldState == 1) {
			bonusHoldState = 0;
			bonusHoldDirty = true;
		} else {
			bonus = 0L;
		}

		mult2State = 0;
		mult2Dirty = true;
		mult3State = 0;
		mult3Dirty = true;
		mult4State = 0;
		mult4Dirty = true;
		mult5State = 0;
		mult5Dirty = true;

		multiplier = 1;

		if (extraBalls <= 0) {
			extraBallLightState = 0;
			extraBallLightDirty = true;
		}

		tilted = false;

		mediumBumperLit = false;
		mediumBumperTimer = 0;
		mediumBumperDirty = true;
		upperBumperLit = false;
		upperBumperTimer = 0;
		upperBumperDirty = true;
		lowerBumperLit = false;
		lowerBumperTimer = 0;
		lowerBumperDirty = true;

		multiballActive = false;
		nudgeCooldownMs = 0;
		nudgeCount = 0;

		upperTarget1State = 1;
		upperTarget1Dirty = true;
		upperTarget2State = 1;
		upperTarget2Dirty = true;
		upperTarget3State = 1;
		upperTarget3Dirty = true;

		diagTarget1State = 1;
		diagTarget1Dirty = true;
		diagTarget2State = 1;
		diagTarget2Dirty = true;
		diagTarget3State = 1;
		diagTarget3Dirty = true;

		topCircle1State = 0;
		topCircle1Dirty = true;
		topCircle2State = 0;
		topCircle2Dirty = true;
		topCircle3State = 0;
		topCircle3Dirty = true;
	}

	// -----------------------------------------------------------------------
	// Holding the plunger key builds power; releasing it launches the ball.
	private void updatePlunger(long deltaMs) {
		// While held, each full plungerStepMs adds one power step, up to 6. On release the power
		// is stored in launchPower and the plunger drops to 0. After plungerReleaseMs more, the
		// plunger returns to rest and the ball starts upward at launchSpeeds[launchPower].
		// Example: a 600 ms hold from 2 gives power 4 and speed 2389.
		if (plungerHeld) {
			if (GameCanvas.keyStates[5]) {
				plungerTimer += deltaMs;
				if (plungerTimer >= plungerStepMs) {
					plungerTimer = 0;

					if (plungerPower < 6) {
						plungerPower++;
						starterDirty = true;
					}
				}
			} else if (plungerPower > 0) {
				launchPower = plungerPower;
				plungerPower = 0;
				plungerTimer = 0;
				starterDirty = true;
			} else {
				plungerTimer += deltaMs;
				if (plungerTimer >= plungerReleaseMs) {
					plungerPower = 2;
					plungerHeld = false;
					// An x speed of -1 is below zero, which the launcher gate needs to let the
					// ball out.
					ballSpeedX = -1;
					ballSpeedY = -1 * launchSpeeds[launchPower];
					gameState = statePlaying;
					starterDirty = true;
				}
			}
		} else if (GameCanvas.keyStates[5]) {
			// The first press only arms the plunger; power starts counting from the next update.
			plungerHeld = true;
			plungerTimer = 0;
		}
	}

	// -----------------------------------------------------------------------
	public void markAllDirty() {
		// Sets clearing and a full-screen clip, so updateBall leaves the clip alone and drawTable
		// copies the whole back buffer. The HUD, flipper, bumper, kickback and plunger flags are
		// set too. Lights need no flag, since their current images already sit in the back buffer.
		clearing = true;

		clipRect.left = 0;
		clipRect.top = 0;
		clipRect.right = GameCanvas.screenWidth;
		clipRect.bottom = GameCanvas.screenHeight;

		scoreDirty = true;
		livesDirty = true;
		leftLabelDirty = true;
		rightLabelDirty = true;

		flipperDirty[0] = true;
		flipperDirty[1] = true;

		upperBumperDirty = true;
		mediumBumperDirty = true;
		lowerBumperDirty = true;

		kickBackDirty[0] = true;
		kickBackDirty[1] = true;

		starterDirty = true;
	}

	// -----------------------------------------------------------------------
	public void pause() {
		// Pausing repaints everything, so the pause banner and the paused label appear.
		paused = true;
		markAllDirty();
	}

	// -----------------------------------------------------------------------
	public void resume() {
		// Resuming repaints everything without the banner.
		paused = false;
		markAllDirty();
	}
}
