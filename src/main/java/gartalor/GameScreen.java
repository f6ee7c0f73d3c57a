/*
 * Runs a top-down maze game on a full-screen canvas. A key-steered ball rolls over a 34 by 34 tile
 * map read from a text resource, collects pickups, avoids holes and moving bumpers, and races a
 * tick clock to a goal tile. A java.util.Timer task drives play: each tick updates the clock,
 * velocity and position, resolves walls, hazards and pickups against the shared tiles array, draws
 * the frame into offscreenImage and repaints, while paint only copies that image. Key handlers on
 * the event thread change the same fields the tick reads. loadLevel is the one entry point for
 * starting, resuming after a pause, death or level end, and returning to the menu.
 */
package gartalor;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStreamReader;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions are in map pixels and a tile is tileSize (16) pixels wide, so dividing a pixel
 * position by tileSize gives an index into tiles.
 */
public class GameScreen extends FullCanvas {

	    /**
	     * Owning MIDlet, used to return to its menu, submit the score and end the application when
	     * a resource fails to load.
	     */
	    private RallyballMIDlet midlet;
    /**
     * Back buffer the size of the canvas. Every frame is drawn here through bufferGraphics, and
     * paint copies it to the screen in one call.
     */
    public Image offscreenImage;
    private Graphics bufferGraphics;
    public Timer timer = null;
    /**
     * One tone object reused for every effect; playSound sets its frequency and duration again
     * before each play.
     */
    private Sound sound = new Sound(100, 100l);
    public boolean soundEnabled;
    private Image floorImage;
    private Image ballImage;
    private Image gaugeImage;
    private Image pausedImage;
    private Image wallImage;
    private Image penaltyImage;
    private Image coinImage;
    private Image dizzyImage;
    private Image bumperVaImage;
    private Image holeImage;
    private Image boostImage;
    private Image wallOiImage;
    private Image wallVaImage;
    private Image wallYlImage;
    private Image wallAlImage;
    private Image hole2Image;
    private Image wheelImage;
    private Image goalImage;
    private Image protectBallImage;
    private Image shieldImage;
    private Image shieldOiImage;
    private Image shieldVaImage;
    private Image shieldYlImage;
    private Image shieldAlImage;
    private Image slideImage;
    private Image slideVaImage;
    private Image slideYlImage;
    private Image slideAlImage;
    private Image deathImage;
    private Image bumperAlImage;
    private Image bumperYlImage;
    private Image bumperOiImage;
    private Image quitImage;
    private Image playImage;
    private Image gameOverImage;
    public boolean vibrationEnabled;
    /**
     * Milliseconds between timer ticks, used as both the first delay and the period. The clock
     * treats ten ticks as one displayed second, so a displayed second spans about 1.3 s of
     * schedule.
     */
    private short tickPeriod = 130;
    /**
     * Tile columns drawn per frame: screen width / 16 + 1, for example 9 on a 128-pixel-wide
     * screen. The extra column covers the partial tile exposed by scrolling.
     */
    private byte visibleCols;
    private byte mapCols = 36;  // MAXimi sarakkeet
    /**
     * Tile rows that fit the screen height; drawScene draws two rows beyond this count.
     */
    private byte visibleRows;
    /**
     * Top-left tile of the drawn window, set by updateCamera each tick before drawScene reads it.
     */
    private byte tileX;
    private byte tileY;
    /**
     * Ball velocity in pixels per tick, clamped to ±maxSpeed by updateVelocity and also changed
     * directly by key releases, slides and wall contact.
     */
    private byte velX;
    private byte velY;
    private byte steerXTemp;
    private byte steerYTemp;
    /**
     * Per-tick acceleration from the held direction key. keyPressed sets it, any key release
     * clears it, and slide tiles may set it as well; updateVelocity adds twice this value to the
     * velocity.
     */
    private byte steerX;
    private byte steerY;
    /**
     * 16 in normal play and 0 while the type-7 protection lasts; holes only hurt at 16, and the
     * ring is drawn over the ball at any other value.
     */
    private byte ballPhase = 16;
    /**
     * 16 while protection runs, 0 otherwise. While it is 16 the tick counts phaseTicks up to 80,
     * and bumper hits are ignored while it is non-zero.
     */
    private byte phaseTimer = 0;
    private byte tileSize = 16;
    /**
     * Starts at 30, falls by one per death and rises by one per bonus; the game ends when it
     * reaches zero or less.
     */
    public byte lives = 30;
    /**
     * Coins taken since the last death. A death zeroes it and resets nextBonusAt to 10, so the
     * count toward a bonus starts over.
     */
    private short coinsCollected = 0;
    /**
     * Current speed cap. It starts at baseSpeed, is raised to baseSpeed + 4 by a boost and to
     * baseSpeed + 10 by slides, and the tick lowers it back toward baseSpeed.
     */
    private byte maxSpeed;
    /**
     * Ball top-left in map pixels, first set from the map's type-67 tile; the camera keeps the
     * view centred on it.
     */
    private short ballY;
    private short ballX;
    /**
     * Each timed effect counts ticks here: protection ends at 80, boost at 100, reversed steering
     * at 70 and the shield arrow at 120. A death zeroes all four.
     */
    private short phaseTicks = 0;
    private short boostTicks = 0;
    private short dizzyTicks = 0;
    private short arrowTicks = 0;
    /**
     * Coin count that earns the next life. When coinsCollected reaches 10 this becomes 20, so the
     * banner shows (20 - 10) / 10 * 3 = 3 and the clock loses 30 ticks; at 20 coins it shows 6 and
     * removes 60.
     */
    private byte nextBonusAt = 10;
    /**
     * Pixel position of the type-8 goal tile. If a map holds several, the last one read is the one
     * drawn.
     */
    private short goalX = 0;
    /**
     * Steering modifier: each type-4 pickup adds one and each type-3 pickup subtracts three.
     * keyPressed folds it into steerX and steerY.
     */
    private byte steerPower = 0;
    private short goalY = 0;
    /**
     * 0 while a boost from pickup 5 lasts, 1 otherwise.
     */
    private byte boostState = 1;
    /**
     * Direction of the shield arrow, 0 to 3, or 4 when no arrow is active. Pickup 73 sets it to 0,
     * and keys 2, 3 and 9 rotate it only while it is active.
     */
    private byte arrowDir = 4;
    /**
     * Resting speed cap chosen by difficulty: 8 for difficulty 1 and 12 for any other value.
     */
    private byte baseSpeed;
    private short extraPositions[][] = new short[2][30];
    /**
     * Positions of type-7 protection pickups as read from the map, with x in row 0 and y in row 1.
     * It holds five entries, and pickupTotal counts how many are filled.
     */
    private short pickupPos[][] = new short[2][5];
    private short spareA[][] = new short[2][5];
    private short spareB[][] = new short[2][5];
    private short spareC[][] = new short[2][5];
    private short spareD[][] = new short[2][5];
    /**
     * Bumper offsets from their start, indexed [kind][slot]. A bumper is drawn and tested at its
     * start minus this offset, so setting the offset back to 0 returns it to its start.
     */
    private short spriteDX[][] = new short[5][5];
    private short spriteDY[][] = new short[5][5];
    /**
     * Bumper start positions from the map, indexed [kind][slot], where an x of 0 marks an empty
     * slot. Kinds 0, 1, 2 and 3 come from tile types 17, 19, 18 and 20, and the loops use only the
     * first four slots of each kind.
     */
    private short spriteX[][] = new short[5][5];
    private short spriteY[][] = new short[5][5];
    /**
     * Number of slots filled so far for each bumper kind while a map is parsed; they are zeroed
     * again when parsing ends.
     */
    private byte count0 = 0;
    private byte count2 = 0; 
    private byte count1 = 0;
    private byte count3 = 0;   
    /**
     * Race clock in ticks. updateScore splits it into minutes, seconds and tenths, using 600 ticks
     * per minute and 10 per second.
     */
    private short elapsedTicks = 0;
    /**
     * Clock value saved when the ball reaches a goal, and later handed to the midlet as the score.
     */
    private short finalTime = 0;
    private short lastTime = 0;
    private short minutes = 0;
    private short seconds = 0;
    private short tenths = 0;
    /**
     * Frames counted after a death. While graceActive is set, bumper and hole hits are ignored,
     * until the count reaches 20.
     */
    private byte graceTicks = 0;
    /**
     * Frames counted after the shield repels a bumper; the flash ends at 10.
     */
    private byte flashTicks = 0;
    /**
     * Frames the bonus banner has been shown; it closes at 20.
     */
    private byte bonusTicks = 0;
    /**
     * Number of entries filled in pickupPos. Finishing a level resets it to 0, so the next map
     * starts the list again.
     */
    private byte pickupTotal = 0;
    private boolean graceActive = false;
    private boolean flashActive = false;
    public boolean gameOver = false;
    /**
     * Set while a popup or end screen is shown. The next key press then calls loadLevel instead of
     * steering.
     */
    private boolean showingOverlay = false;
    /**
     * Set by the first tick after a death or a level change; the next key release then calls
     * loadLevel to resume.
     */
    private boolean readyForNext = false;
    /**
     * Once set, key events are ignored while control returns to the menu.
     */
    private boolean exiting = false;
    private boolean levelLoaded = false;
    private boolean showBonus = false;
    /**
     * Pause request: the tick that reaches the pause check draws the pause screen and stops the
     * timer.
     */
    private boolean menuOpen = false;
    /**
     * Adds 50 ticks, five clock seconds, at the next updateScore after a death.
     */
    private boolean penaltyPending = false;
    /**
     * restartRequested is raised at a goal and resetRequested at a death; the first tick of the
     * next timer handles both in the same way.
     */
    private boolean restartRequested = false;
    private boolean resetRequested = false;
    /**
     * Set by any key press that reaches the end of keyPressed and never cleared. Bumpers stay
     * still and undrawn until it is set.
     */
    private boolean keyDown = false;
    private boolean arrowOn = false;
    /**
     * When true, loadLevel keeps the current map and ball position. drawLevelComplete clears it so
     * that the next level's map is read.
     */
    private boolean tilesLoaded = false;
    private boolean scratchFlag = false;
    private boolean playerHit = false;
    /**
     * When false, hideNotify no longer pauses; the resume soft key clears it.
     */
    private boolean pauseOnHide = true;
    private boolean spareFlag = false;
    /**
     * Current level, from 1 to maxLevel; a value of maxLevel + 1 means the last level has been
     * finished.
     */
    public byte level = 1;
    private byte maxLevel = 8;
    /**
     * Tile types indexed [row][column]. Maps fill the first 34 rows and columns and the rest stay
     * 0. A pickup tile is set to 0 when taken.
     */
    private byte tiles[][] = new byte[36][36];
    /**
     * Extra offset for a bumper's wall test: 14 pixels for the kinds that move right or down, so
     * the test lands on their leading edge.
     */
    private byte adjustX = 0;
    private byte adjustY = 0;
    /**
     * Offset from the ball's top-left to the shield's hit point, recomputed from arrowDir each
     * frame.
     */
    private byte arrowDX = 0;
    private byte arrowDY = 0;
    private byte scratchA = 0;
    private byte scratchB = 0;
    private byte scratchC = 0;
    private byte scratchD = 0;
    private byte scratchE = 0;
    private short spareDelay = 250;
    
	    /**
	     * Loads every sprite image, builds the back buffer, sizes the drawn window, sets the speed
	     * caps from difficulty and starts level 1. createBuffer must run before loadLevel, because
	     * loadLevel sets the font on bufferGraphics.
	     */
	    public GameScreen(RallyballMIDlet midlet, byte difficulty, boolean soundEnabled, boolean vibrationEnabled) {
        
	    	this.midlet = midlet;

	        try {
	            ballImage = Image.createImage("/pallo16.png");
	            floorImage = Image.createImage("/lattia16.png");
	            shieldImage = Image.createImage("/kilpi.png");
	            shieldOiImage = Image.createImage("/kilpioi.png");
	            shieldVaImage = Image.createImage("/kilpiva.png");
	            shieldYlImage = Image.createImage("/kilpiyl.png");
	            shieldAlImage = Image.createImage("/kilpial.png");
	            holeImage = Image.createImage("/reika.png");
	            hole2Image = Image.createImage("/reika2.png");
	            coinImage = Image.createImage("/herkku16.png");
	            wallImage = Image.createImage("/seina16.png");
	            gaugeImage = Image.createImage("/mittari.png");
	            wallOiImage = Image.createImage("/pseinaoi.png");
	            wallVaImage = Image.createImage("/pseinava.png");
	            wallYlImage = Image.createImage("/pseinayl.png");
	            wallAlImage = Image.createImage("/pseinaal.png");
	            deathImage = Image.createImage("/death.png");
	            penaltyImage = Image.createImage("/penalty.png");
	            wheelImage = Image.createImage("/ratti.png");
	            boostImage = Image.createImage("/buusti.png");
	            protectBallImage = Image.createImage("/suojapallo.png");
	            goalImage = Image.createImage("/maali16.png");
	            dizzyImage = Image.createImage("/sekaisin.png");
	            slideImage = Image.createImage("/liuku.png");
	            slideVaImage = Image.createImage("/liukuva.png");
	            slideYlImage = Image.createImage("/liukuyl.png");
	            slideAlImage = Image.createImage("/liukual.png");
	            bumperAlImage = Image.createImage("/panosal.png");
	            bumperYlImage = Image.createImage("/panosyl.png");
	            bumperOiImage = Image.createImage("/panosoi.png");
	            bumperVaImage = Image.createImage("/panosva.png");
	        }
	        catch (Exception e) {
	            // A missing image asks the midlet to end, but construction still runs to the end.
	            midlet.notifyDestroyed();
	        }

	        System.gc();
	        createBuffer();

	        level = 1;

	        visibleCols = (byte) (getWidth() / tileSize + 1);
	        visibleRows = (byte) (getHeight() / tileSize);

	        this.soundEnabled = soundEnabled;
	        this.vibrationEnabled = vibrationEnabled;

	        if (difficulty == 1) {
	            maxSpeed = 8;
	            baseSpeed = 8;
	        }
	        else {
	            maxSpeed = 12;
	            baseSpeed = 12;
	        }

	        System.gc();
	        loadLevel();
	    }

	    /**
	     * Called by the system after repaint. It only copies the finished frame and does no
	     * drawing of its own.
	     */
	    public void paint(Graphics g) {
	        paintBuffer(g);
	    }

	    private void paintBuffer(Graphics g) {
	        // offscreenImage is null only before createBuffer has run.
	        if (offscreenImage != null) {
	            g.setColor(0);
	            g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	        }
	    }

	    /**
	     * Starts vibration only when it is enabled, capping intensity at 100. Any exception from
	     * the device call is ignored, so the tick goes on.
	     */
	    private void vibrate(int intensity, long duration) {
	        if (!vibrationEnabled) {
	            return;
	        }

	        try {
	            DeviceControl.startVibra(Math.min(intensity, 100), duration);
	        }
	        catch (Exception e) {
	        }
	    }

	    /**
	     * Central state switch. It reloads the pause and end images on every call, because the
	     * tick releases them after showing the pause screen. While level is in range and the game
	     * is not over, it reads the map only if tilesLoaded is false, clears the overlay flags and
	     * starts the timer; after a death the map and ball stay as they are. Otherwise it releases
	     * the images, stops the timer, hands finalTime and level to the midlet and returns to its
	     * menu.
	     */
	    private void loadLevel() {
	        try {
	            pausedImage = Image.createImage("/paused.png");
	            quitImage = Image.createImage("/quit.png");
	            playImage = Image.createImage("/play1.png");
	            gameOverImage = Image.createImage("/over.png");
	        }
	        catch (Exception e) {
	            midlet.notifyDestroyed();
	        }

	        Object localObj = null;
	        byte b;

	        System.gc();

	        levelLoaded = false;

	        // While the midlet shows its menu nothing starts; only the image reload above takes
	        // effect.
	        if (midlet.showMenu == true) {
	            return;
	        }

	        // Small system font for all text drawn into the buffer.
	        bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

	        // After the last goal, level becomes 9, which is maxLevel + 1, so control falls
	        // through to the exit path below.
	        if ((level < maxLevel + 1) && (gameOver == false)) {
	            System.gc();

	            try {
	                localObj = new Object();

	                // The map resource is named from the level number; level 3, for example, reads
	                // kentta3.txt.
	                InputStreamReader ir1 = new InputStreamReader(localObj.getClass().getResourceAsStream
	                        ("/kentta" + level + ".txt"));

	                System.gc();

	                if (tilesLoaded == false) {
	                    // Clears the bumper start slots so that bumpers from the previous map do
	                    // not remain when the new map fills them.
	                    for (b = 0; b < 4; b++) {
	                        for (byte b2 = 0; b2 < 4; b2++) {
	                            spriteX[b][b2] = 0;
	                            spriteY[b][b2] = 0;
	                        }
	                    }

	                    // Reads 34 characters per row for 34 rows. Two characters are skipped
	                    // after each row, so every map line must end in exactly two characters.
	                    for (byte b1 = 0; b1 < 34; b1++) {
	                        for (byte b2 = 0; b2 < 34; b2++) {
	                            // Each map character becomes its ASCII code minus 48, so '0'..'9'
	                            // give tile types 0..9 and letters give larger types; 'A' (65),
	                            // for example, gives 17. Every type tested here, in drawScene,
	                            // checkPickup and touchesTile must agree with this offset.
	                            tiles[b1][b2] = (byte) (ir1.read() - 48);

	                            switch (tiles[b1][b2]) {
	                                // Ball start tile. The ball is placed here, and the tile stays
	                                // in tiles as type 67, which no test treats as solid.
	                                case 67:
	                                    ballX = (short) (b2 * tileSize);
	                                    ballY = (short) (b1 * tileSize);
	                                    break;

	                                // Bumper starts: type 17 goes to kind 0, 19 to kind 1, 18 to
	                                // kind 2 and 20 to kind 3. The tile itself stays in place, and
	                                // moveBall treats it as a wall.
	                                case 17:
	                                    spriteX[0][count0] = (short) (b2 * tileSize);
	                                    spriteY[0][count0] = (short) (b1 * tileSize);
	                                    spriteDX[0][count0] = 0;
	                                    spriteDY[0][count0] = 0;
	                                    count0++;
	                                    break;

	                                case 18:
	                                    spriteX[2][count2] = (short) (b2 * tileSize);
	                                    spriteY[2][count2] = (short) (b1 * tileSize);
	                                    spriteDX[2][count2] = 0;
	                                    spriteDY[2][count2] = 0;
	                                    count2++;
	                                    break;

	                                case 19:
	                                    spriteX[1][count1] = (short) (b2 * tileSize);
	                                    spriteY[1][count1] = (short) (b1 * tileSize);
	                                    spriteDX[1][count1] = 0;
	                                    spriteDY[1][count1] = 0;
	                                    count1++;
	                                    break;

	                                case 20:
	                                    spriteX[3][count3] = (short) (b2 * tileSize);
	                                    spriteY[3][count3] = (short) (b1 * tileSize);
	                                    spriteDX[3][count3] = 0;
	                                    spriteDY[3][count3] = 0;
	                                    count3++;
	                                    break;

	                                // Protection pickups are also listed so that drawScene can
	                                // draw their image at each position still holding type 7.
	                                case 7:
	                                    pickupPos[0][pickupTotal] = (short) (b2 * tileSize);
	                                    pickupPos[1][pickupTotal] = (short) (b1 * tileSize);
	                                    pickupTotal++;
	                                    break;

	                                case 8:
	                                    goalX = (short) (b2 * tileSize);
	                                    goalY = (short) (b1 * tileSize);
	                                    break;
	                            }
	                        }

	                        // skip the line break at the end of each map row
	                        ir1.skip(2l);
	                    }

	                    // Counters are zeroed so that the next map fills its slots from 0.
	                    count0 = 0;
	                    count2 = 0;
	                    count1 = 0;
	                    count3 = 0;
	                }

	                ir1.close();
	            }
	            catch (Exception e1) {
	                // A failed map read asks the midlet to end.
	                midlet.notifyDestroyed();
	            }

	            System.gc();

	            // From here on, later calls reuse this map until drawLevelComplete clears the
	            // flag.
	            tilesLoaded = true;
	            showingOverlay = false;
	            readyForNext = false;
	            levelLoaded = true;

	            startGame();

	            return;
	        }

	        // Leaving play: key events are ignored from now on, the images are released, the timer
	        // stops, and the midlet shows its menu with the final time and the level reached.
	        exiting = true;

	        ballImage = null;
	        floorImage = null;
	        shieldImage = null;
	        shieldOiImage = null;
	        shieldVaImage = null;
	        shieldYlImage = null;
	        shieldAlImage = null;
	        holeImage = null;
	        hole2Image = null;
	        coinImage = null;
	        wallImage = null;
	        wallOiImage = null;
	        wallVaImage = null;
	        wallYlImage = null;
	        wallAlImage = null;
	        deathImage = null;
	        penaltyImage = null;
	        wheelImage = null;
	        boostImage = null;
	        protectBallImage = null;
	        goalImage = null;
	        dizzyImage = null;
	        slideImage = null;
	        slideVaImage = null;
	        gaugeImage = null;
	        slideYlImage = null;
	        slideAlImage = null;
	        bumperAlImage = null;
	        bumperYlImage = null;
	        bumperOiImage = null;
	        bumperVaImage = null;

	        timer.cancel();

	        midlet.showMenu = true;

	        midlet.submitScore(finalTime, level);

	        // level returns to 1 before startApp runs, so the next game starts at the first map.
	        level = 1;
	        midlet.startApp();
	    }

	    /**
	     * Makes a mutable image the size of the canvas and keeps its Graphics for all frame
	     * drawing.
	     */
	    private void createBuffer() {
	        offscreenImage = Image.createImage(getWidth(), getHeight());
	        bufferGraphics = offscreenImage.getGraphics();
	    }

	    /**
	     * Releasing a direction key drops the steering. If the ball is nearly still on that axis
	     * (velocity -1 to 1), it sets that velocity to 2 in the key's direction, so a short tap
	     * still moves the ball. Each case pairs a negative device key code with a number key.
	     */
	    protected void keyReleased(int keyCode) {
	        if (exiting) {
	            return;
	        }

	        // Resume path after a death or a level change: the first key release after the frozen
	        // tick restarts play.
	        if (readyForNext) {
	            loadLevel();
	            return;
	        }

	        // Steering stops on any release, including keys that are not direction keys.
	        steerY = steerX = 0;

	        switch (keyCode) {
	            case -1:
	            case KEY_NUM1:
	                if ((velY >= -1) && (velY <= 1)) {
	                    velY = -2;
	                }
	                break;

	            case -2:
	            case KEY_NUM4:
	                if ((velY >= -1) && (velY <= 1)) {
	                    velY = 2;
	                }
	                break;

	            case -3:
	            case KEY_NUM0:
	                if ((velX >= -1) && (velX <= 1)) {
	                    velX = -2;
	                }
	                break;

	            case -4:
	            case KEY_POUND:
	                if ((velX >= -1) && (velX <= 1)) {
	                    velX = 2;
	                }
	                break;
	        }
	    }

	    /**
	     * Sets steering from the direction keys, rotates an active shield arrow with keys 2, 3 and
	     * 9, and handles the soft keys for pause, resume and quit. While an overlay is showing,
	     * any key only calls loadLevel.
	     */
	    protected void keyPressed(int keyCode) {
	        if (exiting) {
	            return;
	        }

	        if (showingOverlay) {
	            loadLevel();
	            return;
	        }

	        switch (keyCode) {
	            case -1:
	            case KEY_NUM1:
	                // With steerPower 0 this gives -1. A positive value strengthens the push (1
	                // gives -2), and a negative one reverses it (-3 gives +2). A result of 0
	                // (steerPower -1) falls back to -1 and clears steerPower.
	                steerY = (byte) (-1 - steerPower);
	                if (steerY == 0) {
	                    steerY = -1;
	                    steerPower = 0;
	                }
	                break;

	            case -2:
	            case KEY_NUM4:
	                // Down and right mirror the up and left cases with 1 + steerPower: for example
	                // 2 after one wheel pickup, or -2 after a dizzy pickup. A sum of 0 falls back
	                // to 1.
	                steerY = (byte) (1 + steerPower);
	                if (steerY == 0) {
	                    steerY = 1;
	                    steerPower = 0;
	                }
	                break;

	            case -3:
	            case KEY_NUM0:
	                steerX = (byte) (-1 - steerPower);
	                if (steerX == 0) {
	                    steerX = -1;
	                    steerPower = 0;
	                }
	                break;

	            case -4:
	            case KEY_POUND:
	                steerX = (byte) (1 + steerPower);
	                if (steerX == 0) {
	                    steerX = 1;
	                    steerPower = 0;
	                }
	                break;

	            // Keys 2 and 3 turn the arrow one step forward, wrapping 3 to 0, and key 9 turns
	            // it back, wrapping 0 to 3. With no arrow active (4), nothing changes.
	            case KEY_NUM2:
	                if (arrowDir != 4) {
	                    arrowDir++;
	                    if (arrowDir >= 4) {
	                        arrowDir = 0;
	                    }
	                }
	                break;

	            case KEY_NUM3:
	                if (arrowDir != 4) {
	                    arrowDir++;
	                    if (arrowDir >= 4) {
	                        arrowDir = 0;
	                    }
	                }
	                break;

	            case KEY_NUM9:
	                if (arrowDir != 4) {
	                    arrowDir--;
	                    if (arrowDir < 0) {
	                        arrowDir = 3;
	                    }
	                }
	                break;

	            // The first press pauses: menuOpen is set and loadLevel restarts the timer, whose
	            // tick draws the pause screen and stops. A second press clears the pause, turns
	            // off pausing on hide and resumes through loadLevel.
	            case -6:
	                if (!menuOpen) {
	                    menuOpen = true;
	                    loadLevel();
	                }
	                else {
	                    pauseOnHide = false;
	                    menuOpen = false;
	                    loadLevel();
	                }
	                break;

	            // The first press pauses as above. A press while paused returns to the midlet's
	            // menu without submitting a score.
	            case -11:
	            case -8:
	            case -7:
	                if (!menuOpen) {
	                    menuOpen = true;
	                    loadLevel();
	                }
	                else {
	                    exiting = true;
	                    midlet.showMenu = true;
	                    midlet.startApp();
	                    return;
	                }
	                break;
	        }

	        // From this point bumpers start moving. The quit path returns before reaching it.
	        keyDown = true;
	    }

	    /**
	     * After a death, draws a box with the remaining lives at the centre of the frame, except
	     * on level 7. It always clears playerHit.
	     */
	    private void drawLivesPopup() {
	        if (level != 7) {
	            bufferGraphics.setColor(0x000000);
	            bufferGraphics.fillRect((getWidth() / 2) - 34, (getHeight() / 2) - 45, 68, 30);
	            bufferGraphics.setColor(0x980B0B);
	            bufferGraphics.drawRect((getWidth() / 2) - 33, (getHeight() / 2) - 44, 65, 27);
	            bufferGraphics.setColor(0xF7F7F7);

	            if (lives == 1) {
	            	bufferGraphics.drawString("" + lives + "\u6302\u4e86", (getWidth() / 2) - 28, (getHeight() / 2) - 35, Graphics.TOP | Graphics.LEFT);            	
	            }
	            else if (lives > 1) {
	            	bufferGraphics.drawString("" + lives + "\u6302\u4e86", (getWidth() / 2) - 28, (getHeight() / 2) - 35, Graphics.TOP | Graphics.LEFT);
	            }
	        }

	        playerHit = false;
	    }

	    /**
	     * Stops the timer, adds the final tick to the clock, and draws the end image with the time
	     * as mm:ss. It then marks an overlay, so the next key press calls loadLevel, which returns
	     * to the menu once gameOver is set or level is past maxLevel.
	     */
	    public void endGame() {    	
	        timer.cancel();
	        // updateScore also applies any pending death penalty before the time is frozen.
	        updateScore();
	        lastTime = elapsedTicks;

	        bufferGraphics.drawImage(gameOverImage, (getWidth() / 2) - 26, (getHeight() / 2) - 14, Graphics.TOP | Graphics.LEFT);

	        // Finishing every level adds a banner over the end image.
	        if (level >= maxLevel + 1) {
	            bufferGraphics.setColor(0x000000);
	            bufferGraphics.fillRect((getWidth() / 2) - 47, (getHeight() / 2) - 19, 90, 13);
	            bufferGraphics.setColor(0xFF0B0B);
	            bufferGraphics.drawString("\u6e38\u620f\u5b8c\u6210!",(getWidth() / 2) - 44, (getHeight() / 2) - 17, Graphics.TOP | Graphics.LEFT);
	        }

	        bufferGraphics.setColor(0xBBBBBB);
	        bufferGraphics.fillRect((getWidth() / 2) - 18, (getHeight() / 2) + 3, 37, 9);
	        bufferGraphics.setColor(0x6D0B0B);

	        // Minutes and seconds are padded to two digits; 1 minute 5 seconds, for example, shows
	        // as 01:05.
	        if (minutes < 10) {
	            bufferGraphics.drawString("0" + minutes + ":", (getWidth() / 2) - 15, (getHeight() / 2) + 4, Graphics.TOP | Graphics.LEFT);
	        }
	        else {
	            bufferGraphics.drawString("" + minutes + ":", (getWidth() / 2) - 15, (getHeight() / 2) + 4, Graphics.TOP | Graphics.LEFT);
	        }

	        if (seconds < 10) {
	            bufferGraphics.drawString("0" + seconds, (getWidth() / 2) + 3, (getHeight() / 2) + 4, Graphics.TOP | Graphics.LEFT);
	        }
	        else {
	            bufferGraphics.drawString(seconds + "", (getWidth() / 2) + 3, (getHeight() / 2) + 4, Graphics.TOP | Graphics.LEFT);
	        }

	        showingOverlay = true;

	        repaint();
	        serviceRepaints();

	        // The end image is released once shown; loadLevel loads it again on its next call.
	        gameOverImage = null;
	        System.gc();
	        return;
	    }

	    /**
	     * Stops the timer and draws the level-end box. level has already been raised, so level - 1
	     * is the level just finished: 4, for example, prints 3. At level 7 a fixed message
	     * replaces the number, and below it the time shows as minutes and zero-padded seconds,
	     * such as 2:07.
	     */
	    private void drawLevelComplete() {
	        timer.cancel();

	        if (level != maxLevel + 1) {
	            bufferGraphics.setColor(0x000000);
	            bufferGraphics.fillRect((getWidth() / 2) - 36, (getHeight() / 2) - 21, 73, 43);
	            bufferGraphics.setColor(0xEDFFB2);
	            bufferGraphics.drawRect((getWidth() / 2) - 32, (getHeight() / 2) - 17, 64, 35);
	        }

	        if ((level != maxLevel + 1) && (level != 7)) {
	            bufferGraphics.drawString("\u7ea7\u522b " + (level - 1), (getWidth() / 2) - 16, (getHeight() / 2) - 15, Graphics.TOP | Graphics.LEFT);
		        bufferGraphics.drawString(" \u5b8c\u6210!", (getWidth() / 2) - 30, (getHeight() / 2) - 3, Graphics.TOP | Graphics.LEFT);
	        }

	        if (level == 7) {
	        	bufferGraphics.drawString("\u7ed3\u675f", (getWidth() / 2) - 14, (getHeight() / 2) - 15, Graphics.TOP | Graphics.LEFT);
	            bufferGraphics.drawString("\u5956\u91d1!", (getWidth() / 2) - 30, (getHeight() / 2) - 3, Graphics.TOP | Graphics.LEFT);            
	        }

	        if (level != maxLevel + 1) {
	            bufferGraphics.setColor(0x990B0B);

	            if (seconds < 10) {
	            	bufferGraphics.drawString("\u65f6\u95f4:" + minutes + ":0" + seconds, (getWidth() / 2) - 26, (getHeight() / 2) + 8, Graphics.TOP | Graphics.LEFT);	      
	            }
	            else {
	              bufferGraphics.drawString("\u65f6\u95f4:" + minutes + ":" + seconds + "", (getWidth() / 2) - 26, (getHeight() / 2) + 8, Graphics.TOP | Graphics.LEFT);  
	            }
	        }

	        // Clearing tilesLoaded makes the next loadLevel read the next map, and showingOverlay
	        // makes the next key press call it.
	        pickupTotal = 0;
	        scratchC = scratchD = scratchB = scratchA = scratchE = 0;
	        tilesLoaded = false;
	        showingOverlay = true;
	        lastTime = elapsedTicks;

	        repaint();
	        serviceRepaints();
	        System.gc();
	        return;
	    }

	    /**
	     * Draws one frame of the map around the ball and applies everything that depends on what
	     * the ball overlaps: pickups, slides, the shield arrow, bumper motion and hits, and the
	     * timed flash, grace and bonus states. Each tile is drawn at its map position minus the
	     * ball position plus half the screen, so the ball stays centred. On a 128-wide screen with
	     * ballX 320, tile column 20 starts at x 64.
	     */
	    private void drawScene() {

	        int l;

	        System.gc();

	        bufferGraphics.setColor(0);
	        bufferGraphics.fillRect(0, 0, getWidth(), getHeight());

	        // random choice between the two hole images
	        int rand = (new Random().nextInt() << 1) >>> 1;
	        // The shift pair clears the sign bit, so the remainder is 0..2 and hole2Image is
	        // picked about one frame in three. A hole under the ball always uses hole2Image.
	        l = rand % 3;

	        // Columns run from tileX to tileX + visibleCols - 1 and rows from tileY to tileY +
	        // visibleRows + 1. On a 128-wide screen, for example, the rightmost column reached is
	        // 27 + 8 = 35.
	        for (int x = tileX; x < tileX + visibleCols; x++)
	            for (int y = tileY; y < (tileY + visibleRows + 2); y++) {
	                // Walls cover their whole tile. Every other type gets floor drawn first, with
	                // its own image on top if it has a case below.
	                if (tiles[y][x] != 1) {
	                    bufferGraphics.drawImage(floorImage, (x * tileSize) - ballX + (getWidth() / 2), (y * tileSize) - ballY + (getHeight() / 2), Graphics.TOP | Graphics.LEFT);
	                }

	                switch (tiles[y][x]) {
	                    case 1:
	                        bufferGraphics.drawImage(wallImage, (x * tileSize) - ballX + (getWidth() / 2), (y * tileSize) - ballY + (getHeight() / 2), Graphics.TOP | Graphics.LEFT);
	                        break;

	                    case 2:
	                        bufferGraphics.drawImage(coinImage, (x * tileSize) - ballX + (getWidth() / 2), (y * tileSize) - ballY + (getHeight() / 2), Graphics.TOP | Graphics.LEFT);
	                        break;

	                    case 29:
	                        bufferGraphics.drawImage(slideVaImage, (x * tileSize) - ballX + (getWidth() / 2), (y * tileSize) - ballY + (getHeight() / 2), Graphics.TOP | Graphics.LEFT);
	                        break;

	                    case 49:
	                        bufferGraphics.drawImage(slideImage, (x * tileSize) - ballX + (getWidth() / 2), (y * tileSize) - ballY + (getHeight() / 2), Graphics.TOP | Graphics.LEFT);
	                        break;

	                    case 30:
	                        bufferGraphics.drawImage(slideAlImage, (x * tileSize) - ballX + (getWidth() / 2), (y * tileSize) - ballY + (getHeight() / 2), Graphics.TOP | Graphics.LEFT);
	                        break;

	                    case 50:
	                        bufferGraphics.drawImage(slideYlImage, (x * tileSize) - ballX + (getWidth() / 2), (y * tileSize) - ballY + (getHeight() / 2), Graphics.TOP | Graphics.LEFT);
	                        break;

	                    case 17:
	                        bufferGraphics.drawImage(wallVaImage, (x * tileSize) - ballX + (getWidth() / 2), (y * tileSize) - ballY + (getHeight() / 2), Graphics.TOP | Graphics.LEFT);
	                        break;

	                    case 18:
	                        bufferGraphics.drawImage(wallOiImage, (x * tileSize) - ballX + (getWidth() / 2), (y * tileSize) - ballY + (getHeight() / 2), Graphics.TOP | Graphics.LEFT);
	                        break;

	                    case 19:
	                        bufferGraphics.drawImage(wallYlImage, (x * tileSize) - ballX + (getWidth() / 2), (y * tileSize) - ballY + (getHeight() / 2), Graphics.TOP | Graphics.LEFT);
	                        break;

	                    case 20:
	                        bufferGraphics.drawImage(wallAlImage, (x * tileSize) - ballX + (getWidth() / 2), (y * tileSize) - ballY + (getHeight() / 2), Graphics.TOP | Graphics.LEFT);
	                        break;

	                    case 3:
	                        bufferGraphics.drawImage(dizzyImage, (x * tileSize) - ballX + (getWidth() / 2), (y * tileSize) - ballY + (getHeight() / 2), Graphics.TOP | Graphics.LEFT);
	                        break;

	                    case 4:
	                        bufferGraphics.drawImage(wheelImage, (x * tileSize) - ballX + (getWidth() / 2), (y * tileSize) - ballY + (getHeight() / 2), Graphics.TOP | Graphics.LEFT);
	                        break;

	                    case 5:
	                        bufferGraphics.drawImage(boostImage, (x * tileSize) - ballX + (getWidth() / 2), (y * tileSize) - ballY + (getHeight() / 2), Graphics.TOP | Graphics.LEFT);
	                        break;

	                    case 72:
	                        if (touchesTile((byte) 72)) {
	                            bufferGraphics.drawImage(hole2Image, (x * tileSize) - ballX + (getWidth() / 2), (y * tileSize) - ballY + (getHeight() / 2), Graphics.TOP | Graphics.LEFT);
	                        }
	                        else {
	                            if (l == 0) {
	                                bufferGraphics.drawImage(hole2Image, (x * tileSize) - ballX + (getWidth() / 2), (y * tileSize) - ballY + (getHeight() / 2), Graphics.TOP | Graphics.LEFT);
	                            }
	                            else {
	                                bufferGraphics.drawImage(holeImage, (x * tileSize) - ballX + (getWidth() / 2), (y * tileSize) - ballY + (getHeight() / 2), Graphics.TOP | Graphics.LEFT);
	                            }
	                        }
	                        break;

	                    case 73:
	                        bufferGraphics.drawImage(shieldImage, (x * tileSize) - ballX + (getWidth() / 2), (y * tileSize) - ballY + (getHeight() / 2), Graphics.TOP | Graphics.LEFT);
	                        break;
	                }
	            }

	        // Pickups are tested after the map is drawn, so a tile taken in this frame still shows
	        // until the next one.
	        if (checkPickup((byte) 2)) {
	            coinsCollected++;
	            playSound((byte) 2);
	        }

	        byte b1;

	        if (checkPickup((byte) 3)) {
	            // Type 3 pushes steerPower negative, which reverses steering in keyPressed; type 4
	            // raises it, which strengthens steering. The tick clears a negative value after
	            // 70 ticks. A positive one stays until a death or restart resets it.
	            steerPower -= 3;
	            playSound((byte) 4);
	        }

	        if (checkPickup((byte) 4)) {
	            steerPower++;
	            playSound((byte) 4);
	        }

	        // Boost: the cap becomes baseSpeed + 4, and the tick ends the boost after 100 ticks
	        // while boostState is 0.
	        if (checkPickup((byte) 5)) {
	            maxSpeed = (byte) (baseSpeed + 4);
	            boostState = 0;
	            playSound((byte) 4);
	        }

	        // Only one slide acts per frame, in this order: 49 pushes right, 29 left, 50 up and 30
	        // down. Each adds 1 per frame in its direction, cuts speed against it to 1, raises the
	        // cap to baseSpeed + 10 unless moving against it, and applies steering when the result
	        // is 0 or 1 its way. Vibration grows with speed: velX 6 gives intensity 30 for 48 ms,
	        // and a vertical slide at velY 6 gives intensity 36.
	        if (touchesTile((byte) 49)) {
	            velX++;

	            vibrate(Math.abs(velX * 5), Math.abs(velX * 8));

	            if (velX >= 0) {
	                maxSpeed = (byte) (baseSpeed + 10);
	            }
	            else if (velX < 0) {
	                velX = -1;
	            }

	            if ((velX == 1) || (velX == 0)) {
	                steerX = 1;
	            }
	        }
	        else if (touchesTile((byte) 29)) {
	            velX--;

	            vibrate(Math.abs(velX * 5), Math.abs(velX * 8));

	            if (velX <= 0) {
	                maxSpeed = (byte) (baseSpeed + 10);
	            }
	            else if (velX > 0) {
	                velX = 1;
	            }

	            if ((velX == -1) || (velX == 0)) {
	                steerX = -1;
	            }
	        }
	        else if (touchesTile((byte) 50)) {
	            velY--;

	            vibrate(Math.abs(velY * velY), Math.abs(velY * 8));

	            if (velY <= 0) {
	                maxSpeed = (byte) (baseSpeed + 10);
	            }
	            else if (velY > 0) {
	                velY = 1;
	            }

	            if ((velY == -1) || (velY == 0)) {
	                steerY = -1;
	            }
	        }
	        else if (touchesTile((byte) 30)) {
	            velY++;

	            vibrate(Math.abs(velY * velY), Math.abs(velY * 8));

	            if (velY >= 0) {
	                maxSpeed = (byte) (baseSpeed + 10);
	            }
	            else if (velY < 0) {
	                velY = -1;
	            }

	            if ((velY == 1) || (velY == 0)) {
	                steerY = 1;
	            }
	        }

	        // Shield pickup: the arrow starts in direction 0 and lasts 120 ticks.
	        if (checkPickup((byte) 73)) {
	            arrowDir = 0;
	            arrowTicks = 0;
	            playSound((byte) 4);
	        }

	        // Draws each recorded protection pickup still on the map. Taking one sets ballPhase to
	        // 0 and phaseTimer to 16 for 80 ticks.
	        for (b1 = 0; b1 < pickupTotal; b1++) {
	            byte col, row;
	            col = (byte) (pickupPos[0][b1] / tileSize);
	            row = (byte) (pickupPos[1][b1] / tileSize);

	            if (tiles[row][col] == 7) {
	                bufferGraphics.drawImage(protectBallImage, pickupPos[0][b1] - ballX + (getWidth() / 2), pickupPos[1][b1] - ballY + (getHeight() / 2), Graphics.TOP | Graphics.LEFT);
	            }

	            if (checkPickup((byte) 7)) {
	                ballPhase = 0;
	                phaseTimer = 16;
	                playSound((byte) 4);
	            }
	        }

	        // Shield hit point relative to the ball's top-left: direction 0 is 20 pixels right, 1
	        // is 18 down, 2 is 16 left and 3 is 18 up.
	        if (arrowDir == 0) {
	            arrowDX = (byte) (tileSize + 4);
	            arrowDY = 0;
	        }
	        else if (arrowDir == 1) {
	            arrowDX = 0;
	            arrowDY = (byte) (tileSize + 2);
	        }
	        else if (arrowDir == 2) {
	            arrowDX = (byte) (-tileSize);
	            arrowDY = 0;
	        }
	        else if (arrowDir == 3) {
	            arrowDX = 0;
	            arrowDY = (byte) (-tileSize - 2);
	        }

	        // The outer index walks the four bumper kinds for wall and hit tests, but the drawing
	        // block below uses it as the slot index across all kinds. Across the four passes, each
	        // of the sixteen slots is therefore tested once and moved once per frame.
	        for (b1 = 0; b1 < 4; b1++) {
	            if (b1 == 2) {
	                adjustX = 14;
	            }
	            else {
	                adjustX = 0;
	            }

	            if (b1 == 3) {
	                adjustY = 14;
	            }
	            else {
	                adjustY = 0;
	            }

	            for (byte b2 = 0; b2 < 4; b2++) {
	                if (spriteX[b1][b2] != 0) {	                	
	                    // A bumper whose current test point lies in a type-1 wall snaps back to
	                    // its start, so it repeats its run from the start each time it reaches a
	                    // wall.
	                    if (tiles[(spriteY[b1][b2] - spriteDY[b1][b2] + adjustY) / tileSize][(spriteX[b1][b2] - spriteDX[b1][b2] + adjustX) / tileSize] == 1) {
	                    	spriteDX[b1][b2] = spriteDY[b1][b2] = 0;
	                    }
	                }

	                // Horizontal movers hit within 13 px along x and 8 px along y; kinds 1 and 3
	                // use the transposed box. Hits are ignored while graceActive is set or
	                // phaseTimer is non-zero.
	                if ((b1 == 0) || (b1 == 2)) {
	                    if (Math.abs(spriteX[b1][b2] - spriteDX[b1][b2] - ballX) <= 13) {
	                        if (Math.abs(spriteY[b1][b2] - spriteDY[b1][b2] - ballY) <= 8) {

	                            if ((graceActive == false) && (phaseTimer == 0)) {
	                                playerHit = true;
	                                playSound((byte) 72);
	                            }
	                        }
	                    }
	                }

	                if ((b1 == 1) || (b1 == 3)) {	                	

	                    if (Math.abs(spriteX[b1][b2] - spriteDX[b1][b2] - ballX) <= 8) {
	                        if (Math.abs(spriteY[b1][b2] - spriteDY[b1][b2] - ballY) <= 13) {

	                        	if ((graceActive == false) && (phaseTimer == 0)) {
	                        		playerHit = true;
	                        		playSound((byte) 72);
	                        	}                	
	                        }
	                    }
	                }

	                // The arrow repels only bumpers whose kind equals arrowDir. Kind 0 moves left
	                // against the arrow on the ball's right, kind 1 moves up against the one
	                // below, kind 2 moves right against the one on the left, and kind 3 moves down
	                // against the one above. A bumper within 11 pixels of the hit point returns to
	                // its start.
	                if (arrowDir == b1) {
	                    if (Math.abs(spriteX[b1][b2] - spriteDX[b1][b2] - (ballX + arrowDX)) <= 11) {
	                        if (Math.abs(spriteY[b1][b2] - spriteDY[b1][b2] - (ballY + arrowDY)) <= 11) {

	                            flashActive = true;
	                            spriteDX[b1][b2] = spriteDY[b1][b2] = 0;
	                        }
	                    }
	                }
	            }

	            // Bumpers move only here, as their offset grows while they are drawn. Each frame
	            // kind 0 moves 4 pixels left, kind 1 up, kind 2 right and kind 3 down, because the
	            // offset is subtracted from the start.
	            if (keyDown) {

	                if (spriteX[0][b1] != 0) {
	                    bufferGraphics.drawImage(bumperVaImage, spriteX[0][b1] - (spriteDX[0][b1] += 4) - ballX + (getWidth() / 2) + 2, spriteY[0][b1] - ballY + (getHeight() / 2) + 5, Graphics.TOP | Graphics.LEFT);
	                }

	                if (spriteX[1][b1] != 0) {
	                    bufferGraphics.drawImage(bumperYlImage, spriteX[1][b1] - ballX + (getWidth() / 2) + 5, spriteY[1][b1] - (spriteDY[1][b1] += 4) - ballY + (getHeight() / 2) + 2, Graphics.TOP | Graphics.LEFT);
	                }

	                if (spriteX[2][b1] != 0) {
	                    bufferGraphics.drawImage(bumperOiImage, spriteX[2][b1] - (spriteDX[2][b1] -= 4) - ballX + (getWidth() / 2), spriteY[2][b1] - ballY + (getHeight() / 2) + 5, Graphics.TOP | Graphics.LEFT);
	                }

	                if (spriteX[3][b1] != 0) {
	                    bufferGraphics.drawImage(bumperAlImage, spriteX[3][b1] - ballX + (getWidth() / 2) + 5, spriteY[3][b1] - (spriteDY[3][b1] -= 4) - ballY + (getHeight() / 2), Graphics.TOP | Graphics.LEFT);
	                }
	            }
	        }

	        System.gc();

	        // The flash and grace states are counted once per drawn frame, so they last 10 and 20
	        // ticks.
	        if (flashActive) {
	            flashTicks++;

	            if (flashTicks == 10) {
	                flashActive = false;
	                flashTicks = 0;
	            }
	        }

	        if (graceActive == true) {
	            graceTicks++;

	            if (graceTicks == 20) {
	                graceActive = false;
	                graceTicks = 0;
	            }
	        }

	        System.gc();

	        // The bonus banner lasts 20 frames and is drawn twice, one pixel apart. On its first
	        // frame the clock loses (nextBonusAt - 10) * 3 ticks, the same amount the text shows
	        // in seconds.
	        if (showBonus == true) {
	            bonusTicks++;

	            bufferGraphics.setColor(0x000000);
	            
	            bufferGraphics.drawString("\u5956\u91d1 " + ((nextBonusAt - 10) / 10 * 3) + " \u79d2!", 38, 1, Graphics.TOP | Graphics.LEFT);
	            
	            bufferGraphics.drawString("\u5956\u91d1 " + ((nextBonusAt - 10) / 10 * 3) + " \u79d2!", 39, 2, Graphics.TOP | Graphics.LEFT);		    	  
	            	    	    
	            if (bonusTicks == 1) {
	                elapsedTicks -= ((nextBonusAt - 10) * 3);
	            }

	            if (bonusTicks == 20) {
	                bonusTicks = 0;
	                showBonus = false;
	            }
	        }

	        System.gc();

	    }

	    /**
	     * Chooses the top-left tile so that the ball sits mid-screen, clamped to the map. With a
	     * 128-pixel screen (9 columns), ballX 320 gives 20 - 4 = 16, and columns are capped at 36
	     * - 8 - 1 = 27. Rows are shifted up two more and clamped to 0 to 21.
	     */
	    private void updateCamera() {
	        tileX = (byte) ((ballX) / tileSize - visibleCols / 2);

	        if (tileX <= 0) {
	            tileX = 0;
	        }
	        else if (tileX >= mapCols - getWidth() / tileSize - 1) {
	            tileX = (byte) (mapCols - getWidth() / tileSize - 1);
	        }

	        tileY = (byte) ((ballY) / tileSize - 2 - visibleRows / 2);

	        if (tileY >= 21) {
	            tileY = 21;
	        }
	        else if (tileY <= 0) {
	            tileY = 0;
	        }
	    }

	    private void startGame() {
	        startTimer();
	    }

	    /**
	     * Advances the race clock by one tick unless a hit is being handled, adds the 50-tick
	     * death penalty once, and splits the total for display. For example, 1234 ticks give 2
	     * minutes, 3 seconds and 4 tenths.
	     */
	    private void updateScore() {
	        if (penaltyPending == true) {
	            elapsedTicks += 50;
	            penaltyPending = false;
	        }

	        if (!playerHit) {
	            elapsedTicks++;
	        }

	        minutes = (short) (elapsedTicks / 600);
	        seconds = (short) (elapsedTicks % 600 / 10);
	        tenths = (short) ((elapsedTicks % 600) % 10);
	    }

	    /**
	     * Adds twice the steering to each velocity and clamps it to ±maxSpeed. From rest with
	     * steerX 1 it goes 2, 4, 6, 8 and then stays at 8 when maxSpeed is 8; after one wheel
	     * pickup steerX is 2 and speed rises by 4 per tick.
	     */
	    private void updateVelocity() {
	        steerXTemp = steerX;
	        velX += (steerXTemp * 2);

	        steerYTemp = steerY;
	        velY += (steerYTemp * 2);

	        if (velY > maxSpeed) {
	            velY = maxSpeed;
	        }
	        else if (velY < -maxSpeed) {
	            velY = (byte) (-maxSpeed);
	        }

	        if (velX > maxSpeed) {
	            velX = maxSpeed;
	        }
	        else if (velX < -maxSpeed) {
	            velX = (byte) (-maxSpeed);
	        }

	    }

	    /**
	     * Moves by the full velocity. If that overlaps any wall type (1 or 17 to 20), it undoes
	     * the move and advances pixel by pixel along x, with y still at its old value, then along
	     * y, for up to |v| - 1 pixels each. On contact it backs off one pixel and sets that axis
	     * to 2 in the same direction, so the ball stops against the wall rather than bouncing.
	     * velX 6, for example, tries at most 5 single steps.
	     */
	    private void moveBall() {
	        ballX += velX;
	        ballY += velY;

	        if (touchesTile((byte) 1) || touchesTile((byte) 17) || touchesTile((byte) 18) || touchesTile((byte) 19) || touchesTile((byte) 20)) {

	            ballX -= velX;
	            ballY -= velY;

	            int abs;
	            abs = Math.abs(velX);
	            for (byte b = 1; b < abs; b++) {
	                if (velX < 0) {
	                    ballX--;
	                }
	                else {
	                    ballX++;
	                }

	                if (touchesTile((byte) 1) || touchesTile((byte) 17) || touchesTile((byte) 18) || touchesTile((byte) 19) || touchesTile((byte) 20)) {
	                    if (velX > 0) {
	                        ballX--;
	                        velX = 2;
	                    }
	                    else {
	                        ballX++;
	                        velX = -2;
	                    }
	                    break;
	                }
	            }

	            abs = Math.abs(velY);
	            for (byte b = 1; b < abs; b++) {
	                if (velY < 0) {
	                    ballY--;
	                }
	                else {
	                    ballY++;
	                }

	                if (touchesTile((byte) 1) || touchesTile((byte) 17) || touchesTile((byte) 18) || touchesTile((byte) 19) || touchesTile((byte) 20)) {
	                    if (velY > 0) {
	                        ballY--;
	                        velY = 2;
	                    }
	                    else {
	                        ballY++;
	                        velY = -2;
	                    }
	                    break;
	                }
	            }
	        }
	    }

	    /**
	     * Replaces any running timer with a new one that runs the tick every tickPeriod ms,
	     * starting after one period. The tick reads and writes the same fields as the key handlers
	     * on the event thread.
	     */
	    void startTimer() {
	        if (timer != null) {
	            timer.cancel();
	        	
	        }
	        timer = new Timer();

	        TimerTask task = new TimerTask() {
	            public void run() {
   	            	
	                System.gc();
	                byte b;
	                DirectGraphics dg = DirectUtils.getDirectGraphics(bufferGraphics);

	                // The first tick after a death or a goal freezes motion, sets the overlay
	                // flags and stops the timer. java.util.Timer.cancel does not end the run in
	                // progress, so this tick still draws one frame.
	                if (resetRequested || restartRequested) {
	                    steerPower = 0;

	                    steerXTemp = steerX = steerYTemp = steerY = velX = velY = 0;
	                    showingOverlay = true;
	                    resetRequested = false;
	                    restartRequested = false;
	                    readyForNext = true;

	                    timer.cancel();
	                }

	                // With no boost and maxSpeed above baseSpeed, the first and fourth tests each
	                // lower the cap by one per tick: base 8 from 18 takes five ticks to return to
	                // 8. checkPickup returns false for these slide types, so those terms never
	                // stop the decrease; while on a slide, drawScene raises the cap again each
	                // frame.
	                if ((maxSpeed > baseSpeed) && (boostState == 1) && !checkPickup((byte) 49)) {
	                    maxSpeed--;
	                }

	                if ((-maxSpeed >= baseSpeed) && (boostState == 1) && !checkPickup((byte) 29)) {
	                    maxSpeed++;
	                }

	                if ((-maxSpeed >= baseSpeed) && (boostState == 1) && !checkPickup((byte) 50)) {
	                    maxSpeed++;
	                }

	                if ((maxSpeed > baseSpeed) && (boostState == 1) && !checkPickup((byte) 30)) {
	                    maxSpeed--;
	                }

	                // Protection lasts 80 ticks, after which the ball returns to phase 16.
	                if (phaseTimer == 16) {
	                    phaseTicks++;

	                    if (phaseTicks == 80) {
	                        ballPhase = 16;
	                        phaseTimer = 0;
	                        phaseTicks = 0;
	                    }
	                }

	                // When the boost ends the cap is left at baseSpeed + 2, which the decrease
	                // above then lowers to baseSpeed: for base 12, it goes 16, then 14, then 12.
	                if (boostState == 0) {
	                    boostTicks++;

	                    if (boostTicks == 100) {
	                        maxSpeed = (byte) (2 + baseSpeed);
	                        boostTicks = 0;
	                        boostState = 1;
	                    }
	                }

	                if (steerPower < 0) {
	                    dizzyTicks++;
	                    if (dizzyTicks == 70) {
	                        dizzyTicks = 0;
	                        steerPower = 0;
	                    }
	                }

	                // The arrow switches off after 120 ticks.
	                if (arrowDir != 4) {
	                    arrowOn = true;
	                    arrowTicks++;

	                    if (arrowTicks == 120) {
	                        arrowDir = 4;
	                        arrowTicks = 0;
	                        arrowOn = false;
	                    }
	                }

	                // Order matters: the clock advances, then velocity, then position with wall
	                // resolution, before hazards, the camera and drawing use the new position.
	                // checkBonus runs before drawScene collects coins, so a bonus earned by a coin
	                // is granted on the following tick.
	                updateScore();
	                updateVelocity();
	                moveBall();
	                checkBonus();

	                // Holes hurt only at ballPhase 16, and the grace after a death prevents the
	                // hit. playSound is called either way, but returns early for this sound while
	                // graceActive is set.
	                if (touchesTile((byte) 72) && (ballPhase == 16)) {
	                    if (!graceActive) {
	                        playerHit = true;
	                    }

	                    playSound((byte) 72);
	                }

	                System.gc();

	                // The camera must follow moveBall and precede drawScene, which draws relative
	                // to tileX and tileY.
	                updateCamera();
	                drawScene();
	                // The ball is drawn at the screen centre after the map, with a ring over it
	                // while protected or in grace.
	                bufferGraphics.drawImage(ballImage, (getWidth() / 2), (getHeight() / 2), Graphics.TOP | Graphics.LEFT);

	                if ((ballPhase != 16) || (graceActive == true)) {
	                    bufferGraphics.drawImage(protectBallImage, (getWidth() / 2) - 2, (getHeight() / 2) - 2, Graphics.TOP | Graphics.LEFT);
	                }

	                if (arrowDir != 4) {
	                    if (arrowDir == 0) {
	                        bufferGraphics.drawImage(shieldOiImage, (getWidth() / 2) + (tileSize * 2) + 3, (getHeight() / 2), Graphics.TOP | Graphics.RIGHT);
	                    }
	                    else if (arrowDir == 1) {
	                        bufferGraphics.drawImage(shieldAlImage, (getWidth() / 2) + tileSize - 1, (getHeight() / 2) + tileSize + 3, Graphics.TOP | Graphics.RIGHT);
	                    }
	                    else if (arrowDir == 2) {
	                        bufferGraphics.drawImage(shieldVaImage, (getWidth() / 2) - 3, (getHeight() / 2), Graphics.TOP | Graphics.RIGHT);
	                    }
	                    else if (arrowDir == 3) {
	                        bufferGraphics.drawImage(shieldYlImage, (getWidth() / 2) + tileSize - 1, (getHeight() / 2) - tileSize - 3, Graphics.TOP | Graphics.RIGHT);
	                    }
	                }

	                if (playerHit) {
	                    bufferGraphics.drawImage(deathImage, (getWidth() / 2) + 2, (getHeight() / 2) + 2, Graphics.TOP | Graphics.LEFT);
	                }

	                // On level 6 any hit ends the level and advances to 7 while lives remain; with
	                // no lives left it ends the game.
	                if ((level == 6) && playerHit && (lives != 0)) {
	                    level++;

	                    drawLevelComplete();
	                    System.gc();
	                }
	                else if ((level == 6) && playerHit && (lives == 0)) {
	                    endGame();
	                }

	                if (gameOver) {
	                    endGame();
	                    return;
	                }

	                // The goal image is drawn over its tile while that tile still holds type 8.
	                if (tiles[goalY / tileSize][goalX / tileSize] == 8) {
	                    bufferGraphics.drawImage(goalImage, (goalX - ballX) + (getWidth() / 2), (goalY - ballY) + (getHeight() / 2), Graphics.TOP | Graphics.LEFT);
	                }

	                // Status icons at the top-left show the boost while it is active and the wheel
	                // while steerPower is positive. Reversed steering shows its icon above the
	                // ball instead.
	                if (boostState == 0) {
	                    dg.drawImage(boostImage, 1, 1, Graphics.TOP | Graphics.LEFT, 0);
	                }

	                if (steerPower > 0) {
	                    dg.drawImage(wheelImage, 1, 18, Graphics.TOP | Graphics.LEFT, 0);
	                }

	                if (steerPower < 0) {
	                    bufferGraphics.drawImage(dizzyImage, (getWidth() / 2) + 2, (getHeight() / 2) - tileSize - 2, Graphics.TOP | Graphics.LEFT);
	                }

	                // Death handling cancels the timer and takes a life. It arms the 50-tick
	                // penalty and a 20-tick graceActive period, sends every sprite back to its
	                // start, and clears all timed effects. The ball keeps its position because
	                // tilesLoaded stays true.
	                if (playerHit) {
	                    timer.cancel();

	                    lives--;
	                    showBonus = false;
	                    bonusTicks = 0;
	                    resetRequested = true;
	                    levelLoaded = false;
	                    penaltyPending = true;

	                    // Here updateScore applies the 50-tick penalty at once, and does not count
	                    // this tick because playerHit is set.
	                    updateScore();

	                    graceActive = true;

	                    for (b = 0; b < 4; b++) {
	                        for (byte b1 = 0; b1 < 4; b1++) {
	                            spriteDX[b1][b] = spriteDY[b1][b] = 0;
	                        }
	                    }


	                    steerPower = 0;
	                    arrowTicks = dizzyTicks = boostTicks = phaseTicks = 0;
	                    nextBonusAt = 10;
	                    ballPhase = 16;
	                    arrowDir = 4;
	                    showingOverlay = true;
	                    phaseTimer = 0;
	                    coinsCollected = 0;
	                    boostState = 1;

	                    // Zero or fewer lives ends the game; otherwise the popup shows the count
	                    // and clears playerHit.
	                    if (lives <= 0) {
	                        gameOver = true;
	                        endGame();
	                    }
	                    else {
	                        drawLivesPopup();
	                    }
	                }

	                // The bottom 18-pixel strip shows lives next to the ball icon, coins next to
	                // the coin icon, and the clock, drawn at x 80 when seconds are padded and at x
	                // 90 otherwise.
	                bufferGraphics.setColor(0);
	                bufferGraphics.drawRect(0, 0, getWidth() - 1, getHeight());
	                bufferGraphics.fillRect(0, getHeight() - 18, getWidth(), 18);
	                bufferGraphics.drawImage(ballImage, 2, getHeight() - 17, Graphics.TOP | Graphics.LEFT);
	                bufferGraphics.drawImage(coinImage, 40, getHeight() - 17, Graphics.TOP | Graphics.LEFT);
	                bufferGraphics.setColor(0xffffff);	                
	                
	               bufferGraphics.drawString("" + lives, 20, getHeight() - 17, Graphics.TOP | Graphics.LEFT);           	

	             bufferGraphics.drawString("" + coinsCollected, 58, getHeight() - 17, Graphics.TOP | Graphics.LEFT);	
	                
	                if (seconds < 10) {
	                	bufferGraphics.drawString(minutes + ":0" + seconds, 80, getHeight() - 17, Graphics.TOP | Graphics.LEFT);	            
	                }
	                else {
	                	bufferGraphics.drawString(minutes + ":" + seconds, 90, getHeight() - 17, Graphics.TOP | Graphics.LEFT);	            
	                }
	                
	                // Reaching the goal ends the level: timed effects reset, finalTime keeps the
	                // clock and level rises. Past maxLevel the end screen is drawn; otherwise the
	                // level-complete box is drawn. restartRequested makes the first tick of the
	                // next timer freeze until another key.
	                if (touchesTile((byte) 8)) {
	                    ballPhase = 16;
	                    graceActive = false;
	                    playSound((byte) 8);
	                    timer.cancel();

	                    dizzyTicks = boostTicks = phaseTicks = arrowTicks = 0;
	                    boostState = 1;
	                    finalTime = elapsedTicks;
	                    level++;

	                    if (level >= maxLevel + 1) {
	                        endGame();
	                    }

	                    if (level < maxLevel + 1) {
	                        drawLevelComplete();
	                    }

	                    restartRequested = true;
	                    System.gc();
	                    return;
	                }

	                // Pause: the paused and soft-key images are drawn, the timer stops and the
	                // frame is shown. These images are released here and reloaded by loadLevel on
	                // resume.
	                if (menuOpen) {
	                    bufferGraphics.drawImage(pausedImage, (getWidth() / 2) - 22, (getHeight() / 2) - 5, Graphics.TOP | Graphics.LEFT);
	                    bufferGraphics.drawImage(quitImage, getWidth() - 17, getHeight() - 28, Graphics.TOP | Graphics.LEFT);
	                    bufferGraphics.drawImage(playImage, 1, getHeight() - 28, Graphics.TOP | Graphics.LEFT);
	                    System.gc();

	                    timer.cancel();

	                    repaint();
	                    serviceRepaints();

	                    pausedImage = null;
	                    quitImage = null;
	                    playImage = null;

	                    return;
	                }

	                // A hit still flagged at this point shows the penalty icon and removes the
	                // shield arrow.
	                if (playerHit == true) {
	                    bufferGraphics.drawImage(penaltyImage, getWidth() - 30, getHeight() - 25, Graphics.TOP | Graphics.LEFT);

	                    arrowOn = false;
	                    arrowDir = 4;
	                    arrowTicks = 0;
	                }

	                // repaint followed by serviceRepaints makes paint copy this frame before the
	                // tick ends.
	                repaint();
	                serviceRepaints();
	            }
	        };

	        timer.schedule(task, tickPeriod, tickPeriod);
	    }

	    /**
	     * Reports whether the ball overlaps a collectable tile of typeId, and removes that tile if
	     * so. Only types 2, 3, 4, 5, 7, 24 and 73 can be taken; every other type returns false
	     * without testing the map.
	     */
	    private boolean checkPickup(byte typeId) {
	        switch (typeId) {
	            case 67:
	            case 29:
	            case 30:
	            case 49:
	            case 50:
	            case 17:
	            case 18:
	            case 19:
	            case 20:
	            return false;

	            case 2:
	            case 3:
	            case 4:
	            case 5:
	            case 7:
	            case 24:
	            case 73:
	                // Tests the four corners of the ball, inset by one pixel, and clears the tile
	                // it finds to 0 so each pickup counts once.
	                if (tiles[(ballY + 1) / tileSize][(ballX + 1) / tileSize] == typeId) {
	                    tiles[(ballY + 1) / tileSize][(ballX + 1) / tileSize] = 0;
	                    return true;
	                }
	                if (tiles[(ballY + 1) / tileSize][(ballX + tileSize - 2) / tileSize] == typeId) {
	                    tiles[(ballY + 1) / tileSize][(ballX + tileSize - 2) / tileSize] = 0;
	                    return true;
	                }
	                if (tiles[(ballY + tileSize - 2) / tileSize][(ballX + 1) / tileSize] == typeId) {
	                    tiles[(ballY + tileSize - 2) / tileSize][(ballX + 1) / tileSize] = 0;
	                    return true;
	                }
	                if (tiles[(ballY + tileSize - 2) / tileSize][(ballX + tileSize - 2) / tileSize] == typeId) {
	                    tiles[(ballY + tileSize - 2) / tileSize][(ballX + tileSize - 2) / tileSize] = 0;
	                    return true;
	                }

	            return false;

	            case 8:
	            case 72:
	            default :
	            return false;
	        }
	    }

	    /**
	     * Reports whether any of the ball's four corner probes, one pixel inside its 16-pixel box,
	     * lies on a tile of typeId, without changing the map. With ballX 20 and ballY 33, the
	     * probes sit at x 21 and 34 and y 34 and 47, which covers columns 1 and 2 of row 2. For
	     * holes the probes sit 3 and 12 pixels from the corner. Unlisted types return false.
	     */
	    private boolean touchesTile(byte typeId) {
	        switch (typeId) {
	            case 17:
	            case 18:
	            case 19:
	            case 20:
	            case 1:
	            case 8:
	            case 29:
	            case 30:
	            case 49:
	            case 50:
	            case 72:
	                int adjust = 0;

	                // holes are checked with a smaller hit box
	                if (typeId == 72) {
	                    adjust = 2;
	                }

	                if (tiles[(ballY + 1 + adjust) / tileSize][(ballX + 1 + adjust) / tileSize] == typeId) {
	                    return true;
	                }
	                if (tiles[(ballY + 1 + adjust) / tileSize][(ballX + tileSize - 2 - adjust) / tileSize] == typeId) {
	                    return true;
	                }
	                if (tiles[(ballY + tileSize - 2 - adjust) / tileSize][(ballX + 1 + adjust) / tileSize] == typeId) {
	                    return true;
	                }
	                if (tiles[(ballY + tileSize - 2 - adjust) / tileSize][(ballX + tileSize - 2 - adjust) / tileSize] == typeId) {
	                    return true;
	                }

	            return false;

	            default:
	            return false;
	        }
	    }

	    /**
	     * Grants one life each time coinsCollected reaches nextBonusAt, then raises the target by
	     * 10. showBonus makes drawScene show the banner and take time off the clock.
	     */
	    private void checkBonus() {
	        if (coinsCollected == nextBonusAt) {
	            showBonus = true;
	            lives++;
	            nextBonusAt += 10;
	        }
	    }

	    /**
	     * Plays a short tone pattern when sound is on: id 2 plays one tone, 4 two rising tones, 8
	     * three tones, and 72 a long low tone unless graceActive is set; other ids play nothing.
	     * Frequencies are in hertz and durations in milliseconds. Calls come from the tick, so the
	     * waits between tones hold the tick until each tone ends.
	     */
	    private void playSound(byte id) {
	        if (!soundEnabled) {
	            return;
	        }

	        // Full gain, the top of the 0 to 255 range.
	        sound.setGain(255);

	        switch (id) {
	            case 4:
	                sound.init(1760, 130l);
	                sound.play(1);

	                // wait while the previous tone is still playing
	                while (sound.getState() == 0) {
	                }

	                sound.init(1976, 130l);
	                sound.play(1);
	            break;

	            case 8:
	                sound.init(1397, 200l);
	                sound.play(1);

	                while (sound.getState() == 0) {
	                }

	                sound.init(1397, 140l);
	                sound.play(1);

	                while (sound.getState() == 0) {
	                }

	                sound.init(1568, 300l);
	                sound.play(1);
	            break;

	            case 72:
	                if (graceActive == true) {
	                    return;
	                }

	                sound.init(988, 500l);
	                sound.play(1);
	            break;

	            case 2:
	                sound.init(2093, 140l);
	                sound.play(1);
	            break;
	        }
	    }

	    /**
	     * Called when the canvas leaves the screen. It asks the next tick to pause, unless the
	     * resume soft key has turned pausing off.
	     */
	    public void hideNotify() {
	        if (!pauseOnHide) {
	            return;
	        }

	        menuOpen = true;
	    }

}
