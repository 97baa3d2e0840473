/*
 * Runs a billiards table with a cue ball and nine object balls in fixed point, 1024 units to a
 * pixel, with positions relative to the table centre and shifted by tableOffsetX and tableOffsetY
 * on screen. attach allocates the arrays and takes the sprites, so it must come first. Each play
 * frame, render calls updatePhysics, applySpin, moveBalls and updateAim, then draws; keys move
 * gameState from aiming (0) to hit point (1) to power (2), and a release or a full bar fires. Once
 * every ball stops, updatePhysics scores the shot, passes the turn, aims the computer through
 * choosePocket and aimAtPocket, and may switch screenState to the result, win or name-entry
 * screens.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class HitBallScreen extends Scene {

    private byte[][] tileBytes;
    /**
     * Shot speed of the cue ball in 1024ths of a pixel per frame, rebuilt on each shot as maxPower
     * * powerLevel / 100; at powerLevel 50 that is 3584, 3.5 px per frame. It is static, so every
     * instance shares it.
     */
    public static int power = 7168;
    /**
     * Multiplier in the draw-shot recoil, where backPower is (power >> 10) * powerScale / 16.
     */
    public static int powerScale = 2048;
    /**
     * Shot speed at a full power bar: 7 px per frame.
     */
    public static int maxPower = 7168;
    private int viewWidth;
    private int viewHeight;
    private int hitTileY;
    private int lastTouchY;
    /**
     * Left edge of the scrolling caption drawn by drawBar; it moves between 0 and 104.
     */
    private int barWordsX = 0;
    /**
     * Created in attach, played once per shot at the first cue-ball contact, and released by
     * disposeLoader.
     */
    public GameData.ResourceLoader loader;
    /**
     * True until the cue ball first touches another ball after attach or reset. Meanwhile
     * drawBalls re-racks the object balls each frame and moveBalls leaves them still.
     */
    private boolean firstFrame = true;
    /**
     * Set on each shot so that loader.play runs once, at that shot's first cue-ball contact.
     */
    private boolean soundPending = true;
    /**
     * Per-pocket angle cost used in the computer's pocket choice, in 1024ths of a degree;
     * choosePocket sorts it in place.
     */
    private long[] pathCost;
    /**
     * Copy of pathCost taken before sorting, so the chosen cost can be traced back to its pocket.
     */
    private long[] unsortedCost;
    /**
     * Lowest-numbered object ball still on the table, refreshed by each drawPocketed call; it is
     * the ball a shot is meant to hit.
     */
    private int targetIndex = 1;
    /**
     * One-based pocket picked by choosePocket for the computer; GameData.pockets is read at
     * aimIndex - 1.
     */
    private int aimIndex = 0;
    int[] scores;
    /**
     * Baseline the first win line scrolls up to; set in attach from the wrapped line count.
     */
    private int winTextStop = 0;
    private int winTextY = 0;
    /**
     * High-score store opened in attach, written when a winning name is confirmed and closed in
     * release.
     */
    HighScores scoreTable;
    int selectedScore;
    /**
     * Wrapped lines of the current speech text, filled by wrapPageText.
     */
    private Vector pageLines;
    /**
     * Wrapped lines of the win text, filled once in attach and scrolled on screen 3.
     */
    private Vector winLines;
    private int baseDelay = 100000;
    private long seed = 3217L;
    /**
     * Shot stage, static and so shared: 0 aiming the angle, 1 moving the hit point, 2 charging
     * power, 3 showing the speech box in versus play.
     */
    static byte gameState = 3;
    /**
     * Which speech drawSpeech shows: 0 the opening, 1 after a pot, 2 after a miss.
     */
    private byte speechKind = 0;
    /**
     * Sizes here are in 1024ths of a pixel, so the ball radius is 5 px. tableWidth and tableHeight
     * are half-extents: positions run from minus to plus these values, and a ball beyond them
     * leaves play.
     */
    private int ballRadius = 5120;
    private int tableWidth = 80384;
    private int tableHeight = 106496;
    /**
     * Cushion lines sit at tableWidth - pocketSize - ballRadius across (60928 units, 59.5 px) and
     * tableHeight - cushionSize - ballRadius down (90112 units, 88 px) from the centre.
     */
    private int pocketSize = 14336;
    private int cushionSize = 11264;
    private int friction = 4;
    private int spinFactor = -41;
    /**
     * Speed kept after a cushion bounce, in 1024ths: 817 keeps about 80% and reverses the
     * direction.
     */
    private int bounceFactor = 817;
    /**
     * Per-frame speed multiplier for the cue ball in 1024ths; 1010 keeps about 98.6%. Each shot
     * subtracts the vertical hit-point offset from it, and the end of the shot puts it back to
     * 1010.
     */
    private int cueSpeed = 1010;
    /**
     * The same per-frame multiplier for the object balls, which is not changed by the hit point.
     */
    private int ballSpeed = 1010;
    private int angleStep = 0;
    private int pauseCounter;
    private int pauseLimit;
    /**
     * Ball 0 is the cue ball and balls 1 to 9 the object balls; arrays sized by ballCount use this
     * numbering.
     */
    static int ballCount = 10;
    /**
     * Per-ball x and y velocity in 1024ths of a pixel per frame.
     */
    private long[][] ballVelocity;
    /**
     * Per-ball x and y position in 1024ths of a pixel from the table centre.
     */
    private long[][] ballPos;
    private int[] cueInfo;
    /**
     * 1 while a ball is on the table, 0 once it is pocketed or knocked off.
     */
    private int[] ballActive;
    private int tick;
    /**
     * Added to table coordinates to get screen coordinates in 1024ths; the centre lands at 88.5 px
     * across and 104 px down.
     */
    private int tableOffsetX;
    private int tableOffsetY;
    /**
     * True from the moment a shot fires until every ball stops; it blocks the aiming keys and lets
     * updatePhysics and moveBalls run.
     */
    private boolean shotDone;
    private int zeroOffset;
    /**
     * A ball whose x and y speeds are both under 300 units, about 0.3 px per frame, is stopped.
     */
    private int stopThreshold = 300;
    private boolean showHint = true;
    /**
     * Rolling animation frame, 1 to 3, per object ball, indexed by ball number minus 1.
     */
    private int[] ballFrame;
    private int[] pocketedCount;
    /**
     * Ball numbers pocketed on the player's turns, in slot order; 0 marks a free slot.
     */
    private int[] playerPocketed;
    /**
     * Ball numbers pocketed on the computer's turns, laid out like playerPocketed.
     */
    private int[] cpuPocketed;
    /**
     * Set when a shot is released with the hit point below centre, and cleared by the draw-back it
     * triggers.
     */
    private boolean drawShotPending = false;
    private SpriteImage spriteBg = null;
    private SpriteImage spriteCue = null;
    private SpriteImage spriteAim = null;
    private SpriteImage spriteShadow = null;
    private SpriteImage spritePower = null;
    private SpriteImage spritePowerFill = null;
    /**
     * Marks where the cue ball would meet the ball it is aimed at.
     */
    private SpriteImage spriteGhostBall = null;
    private SpriteImage spriteSunQuan = null;
    private SpriteImage spriteCaoCao = null;
    private SpriteImage spriteLiuBei = null;
    private SpriteImage spriteDialog = null;
    private SpriteImage spriteBack = null;
    private SpriteImage spriteWin = null;
    private SpriteImage spriteBar = null;
    private SpriteImage spriteBarWords = null;
    public Random random = null;
    /**
     * ballSprites holds the cue ball and three rolling frames per object ball (28). ballSpritesAlt
     * holds three more frames per object ball with no cue-ball entry, hence 27 and an index one
     * lower.
     */
    private SpriteImage[] ballSprites;
    private SpriteImage[] ballSpritesAlt;
    /**
     * Sets the size of the stick dots drawn by drawTable.
     */
    private int cueWidth = 3072;
    /**
     * 100 points of the dotted stick, in 1024ths of a screen pixel, laid out by setAim.
     */
    private long[][] aimDots;
    /**
     * Stick angle in whole degrees, 0 to 359. The stick dots lie along this angle from the cue
     * ball and the shot travels the other way, aimAngle - 180.
     */
    private int aimAngle = 270;
    /**
     * Held left or right arrow while aiming; updateAim turns each into a 2-degree step every 10
     * ms.
     */
    private boolean aimLeft = false;
    private boolean aimRight = false;
    private boolean aimInit = false;
    /**
     * Per object ball, the start and end aim directions, in 1024ths of a degree, that count as
     * pointing at it.
     */
    private long[][] ballRange;
    /**
     * Per object ball, 1 when the current travel direction falls in its ballRange; rebuilt by each
     * drawAimLine call.
     */
    private int[] ballInRange;
    /**
     * End point of the straight guide line drawn when no cushion point is found.
     */
    private long[] cueDir;
    /**
     * Screen position of the hit-point marker. Its offset from cueBaseX and cueBaseY sets the
     * curve (x) and the follow or draw (y), and is kept within |dx| + |dy| <= 6 px.
     */
    private int cueX = 0;
    private int cueY = 0;
    /**
     * Centre of the hit-point marker; offsets are measured from here.
     */
    private int cueBaseX = 0;
    private int cueBaseY = 0;
    /**
     * The computer's timed steps in updateAim and drawCue run only while this is false.
     * updatePhysics sets it at each hand-over and on some contacts during the computer's shot.
     */
    private boolean foul = false;
    /**
     * True when the player shoots next; in practice mode it is forced back to true after every
     * shot.
     */
    public boolean playerTurn = true;
    /**
     * Step of the computer's turn: 5 while the speech shows, 3 after it, 1 during the hit-point
     * wait and 2 on the power bar.
     */
    private int phase = 0;
    private int[] tempInts;
    /**
     * Selected pause-menu row, 0 to 2, wrapping at both ends.
     */
    private byte menuIndex = 0;
    private boolean playerWon = false;
    /**
     * 0 is play; 1 and 3 follow a won round and 2 and 4 a lost one, with 3 and 4 in the round
     * against thirdPlayer; 5 is name entry.
     */
    private byte screenState = 0;
    /**
     * Index of the current opponent, static. updatePhysics moves it from cpuPlayer to thirdPlayer
     * after the first round, and reset keeps it.
     */
    public static byte playerIndex = 0;
    /**
     * Seconds counted by drawSpeech and the round-result screens, stepped when more than 1000 ms
     * have passed since lastTime.
     */
    private byte phaseTimer;
    /**
     * Clock shared by drawSpeech and the timed screens in render.
     */
    private long lastTime;
    /**
     * Asks drawSpeech to pick and wrap a new random text on its next call.
     */
    private boolean redraw = true;
    /**
     * True while a sideways hit is curving the cue ball through applySpin.
     */
    private boolean spinning = false;
    private boolean barMovingLeft = true;
    private long barTime = 0;
    private boolean menuVisible = false;
    private boolean pauseMenu = false;
    /**
     * Ticks the win text has held at winTextStop; after six, screen 5 takes over.
     */
    private byte introStep = 0;
    private long lastPower = 0;
    /**
     * Frame counter for the computer's waits in drawCue.
     */
    private long powerTimer = 0;
    /**
     * Power bar fill in percent, 0 to 100, raised by 5 every 50 ms in the power stage.
     */
    private int powerLevel = 0;
    private int power1 = 0;
    /**
     * Frames the curve has run; applySpin ends it after 31.
     */
    private int spinTimer = 0;
    private long animTime = 0;
    /**
     * Stick angle shown on the computer's turn, stepped 2 degrees at a time toward targetAngle.
     */
    private int angleTarget = 270;
    /**
     * 1 once the round is over; it hides the pause menu and blocks most keys.
     */
    private int leaving = 0;
    /**
     * Last animation step time per object ball, so each rolls its frames every 110 ms.
     */
    private long[] ballAnimTime;
    private long tableTime;
    /**
     * Bottom edge of the two pocketed-ball stacks; the player's stack is drawn at x pocketedX, the
     * computer's at 0.
     */
    private int pocketedBottom;
    private int pocketedX;
    private int contactCount;
    /**
     * Pots that keep the turn, counted during the shot and used up when the turn is decided.
     */
    private int playerExtraTurns;
    private int cpuExtraTurns;
    private boolean firstShot;
    private int firstBall;
    /**
     * targetIndex copied when the shot fires; the shot counts as a pot if this ball is off the
     * table when all balls stop.
     */
    private int firstTarget;
    /**
     * Player's score, saved with the name on the win screen: 200 per pot, 300 while bonusActive.
     */
    private int bonus;
    /**
     * Set when the player keeps the turn after a pot, so the next pot scores 300; cleared when the
     * turn passes.
     */
    boolean bonusActive;
    /**
     * Stick angle in whole degrees that aimAtPocket wants for the computer's shot.
     */
    private long targetAngle;
    /**
     * Outputs of drawAimLine: the distance to and number of the nearest ball in the aim direction.
     */
    long minDist;
    int nearBall;
    boolean flagM;

    /**
     * Lists the image paths in the same order as the nextSprite calls in attach: background, cue
     * ball, 27 object-ball frames, stick panel, marker, shadow, power bar and fill, ghost ball, 27
     * alternate frames, three portraits, dialog box, back and win screens and the bottom bar.
     */
    public HitBallScreen() {
        pocketedBottom = GameCanvas.screenHeight;
        pocketedX = 167;
        contactCount = 0;
        playerExtraTurns = 0;
        cpuExtraTurns = 0;
        firstShot = true;
        firstBall = -1;
        firstTarget = -1;
        bonus = 0;
        bonusActive = false;
        targetAngle = 270L;
        minDist = 9999999L;
        nearBall = 0;
        flagM = true;
        items = new Vector();
        items.addElement("/res/bgb.png");
        items.addElement("/res/ball00.png");
        items.addElement("/res/ball10.png");
        items.addElement("/res/ball11.png");
        items.addElement("/res/ball12.png");
        items.addElement("/res/ball20.png");
        items.addElement("/res/ball21.png");
        items.addElement("/res/ball22.png");
        items.addElement("/res/ball30.png");
        items.addElement("/res/ball31.png");
        items.addElement("/res/ball32.png");
        items.addElement("/res/ball40.png");
        items.addElement("/res/ball41.png");
        items.addElement("/res/ball42.png");
        items.addElement("/res/ball50.png");
        items.addElement("/res/ball51.png");
        items.addElement("/res/ball52.png");
        items.addElement("/res/ball60.png");
        items.addElement("/res/ball61.png");
        items.addElement("/res/ball62.png");
        items.addElement("/res/ball70.png");
        items.addElement("/res/ball71.png");
        items.addElement("/res/ball72.png");
        items.addElement("/res/ball80.png");
        items.addElement("/res/ball81.png");
        items.addElement("/res/ball82.png");
        items.addElement("/res/ball90.png");
        items.addElement("/res/ball91.png");
        items.addElement("/res/ball92.png");
        items.addElement("/res/muqiu.png");
        items.addElement("/res/muqiuindex.png");
        items.addElement("/res/shadow.png");
        items.addElement("/res/light.png");
        items.addElement("/res/heavy.png");
        items.addElement("/res/ball000.png");
        items.addElement("/res/ball10.png");
        items.addElement("/res/ball13.png");
        items.addElement("/res/ball14.png");
        items.addElement("/res/ball20.png");
        items.addElement("/res/ball23.png");
        items.addElement("/res/ball24.png");
        items.addElement("/res/ball30.png");
        items.addElement("/res/ball33.png");
        items.addElement("/res/ball34.png");
        items.addElement("/res/ball40.png");
        items.addElement("/res/ball43.png");
        items.addElement("/res/ball44.png");
        items.addElement("/res/ball50.png");
        items.addElement("/res/ball53.png");
        items.addElement("/res/ball54.png");
        items.addElement("/res/ball60.png");
        items.addElement("/res/ball63.png");
        items.addElement("/res/ball64.png");
        items.addElement("/res/ball70.png");
        items.addElement("/res/ball73.png");
        items.addElement("/res/ball74.png");
        items.addElement("/res/ball80.png");
        items.addElement("/res/ball83.png");
        items.addElement("/res/ball84.png");
        items.addElement("/res/ball90.png");
        items.addElement("/res/ball93.png");
        items.addElement("/res/ball94.png");
        items.addElement("/res/liubei.png");
        items.addElement("/res/sunquan.png");
        items.addElement("/res/caocao.png");
        items.addElement("/res/dialog.png");
        items.addElement("/res/back.png");
        items.addElement("/res/win.png");
        items.addElement("/res/bar.png");
        items.addElement("/res/barwords.png");
    }

    /**
     * Sets up a new match: clears the counters, wraps the win text, allocates the ball, pocket and
     * aim arrays, loads resources, takes every sprite and racks the balls. Unlike reset it
     * allocates, so it must run once before render, reset or release.
     */
    public void attach(GameCanvas canvas) {
        barWordsX = 52;
        screenState = 0;
        pageLines = new Vector();
        winLines = new Vector();
        phaseTimer = 0;
        speechKind = 0;
        playerWon = false;
        menuIndex = 0;
        pauseMenu = false;
        minDist = 9999999L;
        nearBall = 0;
        targetAngle = 270L;
        contactCount = 0;
        playerExtraTurns = 0;
        cpuExtraTurns = 0;
        firstShot = true;
        firstBall = -1;
        firstTarget = -1;
        // Win lines wrap to screenWidth - 20 pixels.
        wrapTextLines(GameData.winText, BilliardsScreen.fontSmall, 20);
        // winTextStop is where the scrolling win text ends: its lines plus three more line heights
        // above the 10-px bottom margin.
        winTextStop = GameCanvas.screenHeight - 10 - (winLines.size() + 3) * BilliardsScreen.fontHeight;
        // The scroll starts at the 10-px bottom margin; screen 3 in render moves it up.
        winTextY = GameCanvas.screenHeight - 10;
        pocketedBottom = GameCanvas.screenHeight;
        pocketedX = 167;
        leaving = 0;
        lastPower = 0;
        powerTimer = 0;
        powerLevel = 0;
        spinTimer = 0;
        animTime = 0;
        angleTarget = 270;
        spinning = false;
        leaving = 0;
        phase = 0;
        bonus = 0;
        // A fresh store per attach; release closes it.
        scoreTable = new HighScores();
        scores = new int[10];
        for (int x = 0; x < 10; x++) {
            scores[x] = 0;
        }
        firstTarget = 0;
        targetIndex = 0;
        random = new Random();
        playerTurn = true;
        // Six entries, one per pocket.
        pathCost = new long[6];
        unsortedCost = new long[6];
        for (int x = 0; x < pathCost.length; x++) {
            pathCost[x] = 0;
            unsortedCost[x] = 0;
        }
        foul = false;
        firstFrame = true;
        // The loader must exist before loadResources and before the first shot plays it.
        loader = new GameData.ResourceLoader();
        loadResources();
        // Nine slots, one per object ball.
        pocketedCount = new int[9];
        playerPocketed = new int[9];
        cpuPocketed = new int[9];
        for (int x = 0; x < 9; x++) {
            pocketedCount[x] = 0;
            playerPocketed[x] = 0;
            cpuPocketed[x] = 0;
        }
        cueDir = new long[2];
        ballRange = new long[9][2];
        for (int x = 0; x < ballRange.length; x++) {
            for (int y = 0; y < ballRange[0].length; y++) {
                ballRange[x][y] = 0;
            }
        }
        ballInRange = new int[9];
        for (int x = 0; x < ballInRange.length; x++) {
            ballInRange[x] = 0;
        }
        aimLeft = false;
        aimRight = false;
        ballAnimTime = new long[9];
        ballFrame = new int[9];
        // 100 dots of 1 px spacing; see setAim.
        aimDots = new long[100][2];
        showHint = true;
        aimInit = false;
        zeroOffset = 0;
        // 78.5 px half-width plus 10 px puts the table centre at 88.5 px across.
        tableOffsetX = tableWidth + 10240;
        tableOffsetY = zeroOffset + tableHeight;
        ballVelocity = new long[ballCount][2];
        ballPos = new long[ballCount][2];
        cueInfo = new int[2];
        ballActive = new int[ballCount];
        shotDone = false;
        // All balls start on the table with no speed; setAim and onAction2 below put them in
        // place.
        for (int x = 0; x < ballCount; x++) {
            ballVelocity[x][0] = (ballVelocity[x][1] = 0);
            ballPos[x][0] = 0;
            ballPos[x][1] = 1;
            cueInfo[0] = (cueInfo[1] = 0);
            ballActive[x] = 1;
        }
        // The hit-point marker starts 165 px across and 12 px above the bottom edge, and that spot
        // becomes its centre.
        cueX = 165;
        cueY = zeroOffset + GameCanvas.screenHeight - 12;
        cueBaseX = cueX;
        cueBaseY = cueY;
        this.canvas = canvas;
        viewWidth = GameCanvas.screenWidth;
        viewHeight = GameCanvas.screenHeight;
        ballSprites = new SpriteImage[28];
        ballSpritesAlt = new SpriteImage[27];
        // These calls follow the order of the paths in items, so a sprite added there needs its
        // call at the same place here.
        spriteBg = this.canvas.nextSprite();

        ballSprites[0] = this.canvas.nextSprite();
        ballSprites[1] = this.canvas.nextSprite();
        ballSprites[2] = this.canvas.nextSprite();
        ballSprites[3] = this.canvas.nextSprite();
        ballSprites[4] = this.canvas.nextSprite();
        ballSprites[5] = this.canvas.nextSprite();
        ballSprites[6] = this.canvas.nextSprite();
        ballSprites[7] = this.canvas.nextSprite();
        ballSprites[8] = this.canvas.nextSprite();
        ballSprites[9] = this.canvas.nextSprite();
        ballSprites[10] = this.canvas.nextSprite();
        ballSprites[11] = this.canvas.nextSprite();
        ballSprites[12] = this.canvas.nextSprite();
        ballSprites[13] = this.canvas.nextSprite();
        ballSprites[14] = this.canvas.nextSprite();
        ballSprites[15] = this.canvas.nextSprite();
        ballSprites[16] = this.canvas.nextSprite();
        ballSprites[17] = this.canvas.nextSprite();
        ballSprites[18] = this.canvas.nextSprite();
        ballSprites[19] = this.canvas.nextSprite();
        ballSprites[20] = this.canvas.nextSprite();
        ballSprites[21] = this.canvas.nextSprite();
        ballSprites[22] = this.canvas.nextSprite();
        ballSprites[23] = this.canvas.nextSprite();
        ballSprites[24] = this.canvas.nextSprite();
        ballSprites[25] = this.canvas.nextSprite();
        ballSprites[26] = this.canvas.nextSprite();
        ballSprites[27] = this.canvas.nextSprite();
        spriteCue = this.canvas.nextSprite();
        spriteAim = this.canvas.nextSprite();
        spriteShadow = this.canvas.nextSprite();
        spritePower = this.canvas.nextSprite();
        spritePowerFill = this.canvas.nextSprite();
        spriteGhostBall = this.canvas.nextSprite();
        ballSpritesAlt[0] = this.canvas.nextSprite();
        ballSpritesAlt[1] = this.canvas.nextSprite();
        ballSpritesAlt[2] = this.canvas.nextSprite();
        ballSpritesAlt[3] = this.canvas.nextSprite();
        ballSpritesAlt[4] = this.canvas.nextSprite();
        ballSpritesAlt[5] = this.canvas.nextSprite();
        ballSpritesAlt[6] = this.canvas.nextSprite();
        ballSpritesAlt[7] = this.canvas.nextSprite();
        ballSpritesAlt[8] = this.canvas.nextSprite();
        ballSpritesAlt[9] = this.canvas.nextSprite();
        ballSpritesAlt[10] = this.canvas.nextSprite();
        ballSpritesAlt[11] = this.canvas.nextSprite();
        ballSpritesAlt[12] = this.canvas.nextSprite();
        ballSpritesAlt[13] = this.canvas.nextSprite();
        ballSpritesAlt[14] = this.canvas.nextSprite();
        ballSpritesAlt[15] = this.canvas.nextSprite();
        ballSpritesAlt[16] = this.canvas.nextSprite();
        ballSpritesAlt[17] = this.canvas.nextSprite();
        ballSpritesAlt[18] = this.canvas.nextSprite();
        ballSpritesAlt[19] = this.canvas.nextSprite();
        ballSpritesAlt[20] = this.canvas.nextSprite();
        ballSpritesAlt[21] = this.canvas.nextSprite();
        ballSpritesAlt[22] = this.canvas.nextSprite();
        ballSpritesAlt[23] = this.canvas.nextSprite();
        ballSpritesAlt[24] = this.canvas.nextSprite();
        ballSpritesAlt[25] = this.canvas.nextSprite();
        ballSpritesAlt[26] = this.canvas.nextSprite();
        spriteLiuBei = this.canvas.nextSprite();
        spriteSunQuan = this.canvas.nextSprite();
        spriteCaoCao = this.canvas.nextSprite();
        spriteDialog = this.canvas.nextSprite();
        spriteBack = this.canvas.nextSprite();
        spriteWin = this.canvas.nextSprite();
        spriteBar = this.canvas.nextSprite();
        spriteBarWords = this.canvas.nextSprite();
        // setAim puts the cue ball on its start spot the first time, and onAction2(1) racks the
        // object balls.
        setAim(270);
        aimAngle = 270;
        onAction2(1);
    }

    /**
     * Starts the next round on the same sprites and arrays: the same clearing as attach without
     * allocating or loading, plus gameState 3 so the opening speech shows. playerIndex is left
     * alone, so the new round faces the opponent updatePhysics chose.
     */
    void reset() {
        screenState = 0;
        phaseTimer = 0;
        speechKind = 0;
        playerWon = false;
        menuIndex = 0;
        pauseMenu = false;
        minDist = 9999999L;
        nearBall = 0;
        targetAngle = 270L;
        contactCount = 0;
        playerExtraTurns = 0;
        cpuExtraTurns = 0;
        firstShot = true;
        firstBall = -1;
        firstTarget = -1;
        pocketedBottom = GameCanvas.screenHeight;
        pocketedX = 167;
        leaving = 0;
        lastPower = 0;
        powerTimer = 0;
        powerLevel = 0;
        spinTimer = 0;
        animTime = 0;
        angleTarget = 270;
        spinning = false;
        leaving = 0;
        phase = 0;
        for (int x = 0; x < 10; x++) {
            scores[x] = 0;
        }
        firstTarget = 0;
        targetIndex = 0;
        playerTurn = true;
        for (int x = 0; x < pathCost.length; x++) {
            pathCost[x] = 0;
            unsortedCost[x] = 0;
        }
        foul = false;
        firstFrame = true;
        for (int x = 0; x < 9; x++) {
            pocketedCount[x] = 0;
            playerPocketed[x] = 0;
            cpuPocketed[x] = 0;
        }
        gameState = 3;
        for (int x = 0; x < ballRange.length; x++) {
            for (int y = 0; y < ballRange[0].length; y++) {
                ballRange[x][y] = 0;
            }
        }
        for (int x = 0; x < ballInRange.length; x++) {
            ballInRange[x] = 0;
        }
        aimLeft = false;
        aimRight = false;
        showHint = true;
        aimInit = false;
        zeroOffset = 0;
        tableOffsetX = tableWidth + 10240;
        tableOffsetY = zeroOffset + tableHeight;

        shotDone = false;
        for (int x = 0; x < ballCount; x++) {
            ballVelocity[x][0] = (ballVelocity[x][1] = 0);
            ballPos[x][0] = 0;
            ballPos[x][1] = 1;
            cueInfo[0] = (cueInfo[1] = 0);
            ballActive[x] = 1;
        }
        cueX = 165;
        cueY = zeroOffset + GameCanvas.screenHeight - 12;

        cueBaseX = cueX;
        cueBaseY = cueY;
        setAim(270);
        aimAngle = 270;
        onAction2(1);
    }

    /**
     * Splits text into pageLines, each as long as BilliardsScreen.fitLength allows in screenWidth
     * - leftWidth pixels. An empty string gives one empty line. A 30-character text with 12
     * fitting per line gives lines of 12, 12 and 6.
     */
    void wrapPageText(String wrapText, Font font, int leftWidth) {
        pageLines.removeAllElements();
        int wrapLen = wrapText.length();
        if (0 == wrapLen) {
            pageLines.addElement(wrapText);
        } else {
            do {
                // Each pass takes the longest prefix that fits and continues with the remainder.
                int len = BilliardsScreen.fitLength(wrapText, Scene.screenWidth - leftWidth, BilliardsScreen.fontSmall);
                pageLines.addElement(wrapText.substring(0, len));
                if (len == wrapLen) {
                    wrapLen = 0;
                } else {
                    wrapText = wrapText.substring(len);
                    wrapLen -= len;
                }
            } while (0 < wrapLen);
        }
    }

    /**
     * The same wrapping as wrapPageText, into winLines instead.
     */
    void wrapTextLines(String wrapText, Font font, int leftWidth) {
        winLines.removeAllElements();
        int wrapLen = wrapText.length();
        if (0 == wrapLen) {
            winLines.addElement(wrapText);
        } else {
            do {
                int len = BilliardsScreen.fitLength(wrapText, Scene.screenWidth - leftWidth, BilliardsScreen.fontSmall);
                winLines.addElement(wrapText.substring(0, len));
                if (len == wrapLen) {
                    wrapLen = 0;
                } else {
                    wrapText = wrapText.substring(len);
                    wrapLen -= len;
                }
            } while (0 < wrapLen);
        }
    }

    /**
     * Shows the speech dialog while gameState is 3 in versus play. speechKind 0 shows an
     * opening line for 2 s. 1 shows a pocket line for 3 s, then a reply for 3 more. 2 shows a miss
     * line for 3 s. Each ends by setting gameState 0 and phase 3 to resume play. Only texts of one
     * or two wrapped lines are drawn.
     */
    public void drawSpeech() {
        if (BilliardsScreen.practiceMode || gameState != 3) {
            return;
        }
        // The dialog box sits at the bottom left, 4 px in; names and portraits go 10 to 11 px in.
        canvas.drawSpriteInRect(4, Scene.screenHeight - spriteDialog.height, spriteDialog.width, spriteDialog.height, 0, 0, spriteDialog);
        canvas.graphics.setColor(24, 23, 235);
        canvas.graphics.setFont(BilliardsScreen.fontSmall);
        // Kinds 0 and 1 pair playerTurn true with menu.selectedPlayer's name and portrait, while
        // kind 2 pairs it with playerIndex. A miss has already passed the turn and a pot keeps it,
        // so in each case the speaker is the side that just shot, or for kind 0 the side about to
        // shoot.
        if (speechKind == 2) {
            if (!playerTurn) {
                if (canvas.menu.selectedPlayer == 0) {
                    canvas.graphics.drawString("刘 备", 11, Scene.screenHeight - 45 + 7 - 3, Graphics.BOTTOM | Graphics.LEFT);
                    canvas.drawSpriteInRect(10, Scene.screenHeight - 45 + 7, spriteDialog.width, spriteDialog.height, 0, 0, spriteLiuBei);
                } else if (canvas.menu.selectedPlayer == 1) {
                    canvas.graphics.drawString("孙 权", 11, Scene.screenHeight - 45 + 7 - 3, Graphics.BOTTOM | Graphics.LEFT);
                    canvas.drawSpriteInRect(10, Scene.screenHeight - 45 + 7, spriteDialog.width, spriteDialog.height, 0, 0, spriteSunQuan);
                } else if (canvas.menu.selectedPlayer == 2) {
                    canvas.graphics.drawString("曹 操", 11, Scene.screenHeight - 45 + 7 - 3, Graphics.BOTTOM | Graphics.LEFT);
                    canvas.drawSpriteInRect(10, Scene.screenHeight - 45 + 7, spriteDialog.width, spriteDialog.height, 0, 0, spriteCaoCao);
                }
            } else if (playerTurn) {
                if (playerIndex == 0) {
                    canvas.graphics.drawString("刘 备", 11, Scene.screenHeight - 45 + 7 - 3, Graphics.BOTTOM | Graphics.LEFT);
                    canvas.drawSpriteInRect(10, Scene.screenHeight - 45 + 7, spriteDialog.width, spriteDialog.height, 0, 0, spriteLiuBei);
                } else if (playerIndex == 1) {
                    canvas.graphics.drawString("孙 权", 11, Scene.screenHeight - 45 + 7 - 3, Graphics.BOTTOM | Graphics.LEFT);
                    canvas.drawSpriteInRect(10, Scene.screenHeight - 45 + 7, spriteDialog.width, spriteDialog.height, 0, 0, spriteSunQuan);
                } else if (playerIndex == 2) {
                    canvas.graphics.drawString("曹 操", 11, Scene.screenHeight - 45 + 7 - 3, Graphics.BOTTOM | Graphics.LEFT);
                    canvas.drawSpriteInRect(10, Scene.screenHeight - 45 + 7, spriteDialog.width, spriteDialog.height, 0, 0, spriteCaoCao);
                }
            }

        }
        if (speechKind == 0) {
            if (playerTurn) {
                if (canvas.menu.selectedPlayer == 0) {
                    canvas.graphics.drawString("刘 备", 11, Scene.screenHeight - 45 + 7 - 3, Graphics.BOTTOM | Graphics.LEFT);
                    canvas.drawSpriteInRect(10, Scene.screenHeight - 45 + 7, spriteDialog.width, spriteDialog.height, 0, 0, spriteLiuBei);
                } else if (canvas.menu.selectedPlayer == 1) {
                    canvas.graphics.drawString("孙 权", 11, Scene.screenHeight - 45 + 7 - 3, Graphics.BOTTOM | Graphics.LEFT);
                    canvas.drawSpriteInRect(10, Scene.screenHeight - 45 + 7, spriteDialog.width, spriteDialog.height, 0, 0, spriteSunQuan);
                } else if (canvas.menu.selectedPlayer == 2) {
                    canvas.graphics.drawString("曹 操", 11, Scene.screenHeight - 45 + 7 - 3, Graphics.BOTTOM | Graphics.LEFT);
                    canvas.drawSpriteInRect(10, Scene.screenHeight - 45 + 7, spriteDialog.width, spriteDialog.height, 0, 0, spriteCaoCao);
                }
            } else if (!playerTurn) {
                if (playerIndex == 0) {
                    canvas.graphics.drawString("刘 备", 11, Scene.screenHeight - 45 + 7 - 3, Graphics.BOTTOM | Graphics.LEFT);
                    canvas.drawSpriteInRect(10, Scene.screenHeight - 45 + 7, spriteDialog.width, spriteDialog.height, 0, 0, spriteLiuBei);
                } else if (playerIndex == 1) {
                    canvas.graphics.drawString("孙 权", 11, Scene.screenHeight - 45 + 7 - 3, Graphics.BOTTOM | Graphics.LEFT);
                    canvas.drawSpriteInRect(10, Scene.screenHeight - 45 + 7, spriteDialog.width, spriteDialog.height, 0, 0, spriteSunQuan);
                } else if (playerIndex == 2) {
                    canvas.graphics.drawString("曹 操", 11, Scene.screenHeight - 45 + 7 - 3, Graphics.BOTTOM | Graphics.LEFT);
                    canvas.drawSpriteInRect(10, Scene.screenHeight - 45 + 7, spriteDialog.width, spriteDialog.height, 0, 0, spriteCaoCao);
                }
            }
            canvas.graphics.setColor(89, 89, 89);
            canvas.graphics.setFont(BilliardsScreen.fontSmall);
            if (redraw) {
                // Math.abs of the remainder keeps the index in 0..4 even when nextInt is negative;
                // the redraw flag makes the pick happen once, not every frame.
                wrapPageText(GameData.openingLines[Math.abs(random.nextInt() % 5)], BilliardsScreen.fontSmall, 54);
                redraw = false;
            }
            // Text is centred in a 120-px area starting at x 44, so a 60-px line starts at 74. One
            // line sits at mid height; two lines are 18 px apart.
            if (pageLines.size() == 1) {
                canvas.graphics.setClip(0, 0, Scene.screenWidth, Scene.screenHeight);
                canvas.graphics.drawString((String) pageLines.elementAt(0), 44 + (120 - BilliardsScreen.fontSmall.stringWidth((String) pageLines.elementAt(0))) / 2, Scene.screenHeight - 45 + 15, Graphics.TOP | Graphics.LEFT);
            } else if (pageLines.size() == 2) {
                canvas.graphics.setClip(0, 0, Scene.screenWidth, Scene.screenHeight);
                canvas.graphics.drawString((String) pageLines.elementAt(0), 44 + (120 - BilliardsScreen.fontSmall.stringWidth((String) pageLines.elementAt(0))) / 2, Scene.screenHeight - 45 + 6, Graphics.TOP | Graphics.LEFT);
                canvas.graphics.drawString((String) pageLines.elementAt(1), 44 + (120 - BilliardsScreen.fontSmall.stringWidth((String) pageLines.elementAt(1))) / 2, Scene.screenHeight - 45 + 6 + 18, Graphics.TOP | Graphics.LEFT);
            }
            // Returning keeps the box up for the next frame. lastTime is shared with render's
            // timed screens.
            if (System.currentTimeMillis() - lastTime > 1000L) {
                lastTime = System.currentTimeMillis();
                phaseTimer++;
                if (phaseTimer < 2) {
                    return;
                }
                redraw = true;
                phaseTimer = 0;
                phase = 3;
                gameState = 0;
                pageLines.removeAllElements();
            }
        } else if (speechKind == 1) {
            if (playerTurn) {
                if (canvas.menu.selectedPlayer == 0) {
                    canvas.graphics.drawString("刘 备", 11, Scene.screenHeight - 45 + 7 - 3, Graphics.BOTTOM | Graphics.LEFT);
                    canvas.drawSpriteInRect(10, Scene.screenHeight - 45 + 7, spriteDialog.width, spriteDialog.height, 0, 0, spriteLiuBei);
                } else if (canvas.menu.selectedPlayer == 1) {
                    canvas.graphics.drawString("孙 权", 11, Scene.screenHeight - 45 + 7 - 3, Graphics.BOTTOM | Graphics.LEFT);
                    canvas.drawSpriteInRect(10, Scene.screenHeight - 45 + 7, spriteDialog.width, spriteDialog.height, 0, 0, spriteSunQuan);
                } else if (canvas.menu.selectedPlayer == 2) {
                    canvas.graphics.drawString("曹 操", 11, Scene.screenHeight - 45 + 7 - 3, Graphics.BOTTOM | Graphics.LEFT);
                    canvas.drawSpriteInRect(10, Scene.screenHeight - 45 + 7, spriteDialog.width, spriteDialog.height, 0, 0, spriteCaoCao);
                }
            } else if (!playerTurn) {
                if (playerIndex == 0) {
                    canvas.graphics.drawString("刘 备", 11, Scene.screenHeight - 45 + 7 - 3, Graphics.BOTTOM | Graphics.LEFT);
                    canvas.drawSpriteInRect(10, Scene.screenHeight - 45 + 7, spriteDialog.width, spriteDialog.height, 0, 0, spriteLiuBei);
                } else if (playerIndex == 1) {
                    canvas.graphics.drawString("孙 权", 11, Scene.screenHeight - 45 + 7 - 3, Graphics.BOTTOM | Graphics.LEFT);
                    canvas.drawSpriteInRect(10, Scene.screenHeight - 45 + 7, spriteDialog.width, spriteDialog.height, 0, 0, spriteSunQuan);
                } else if (playerIndex == 2) {
                    canvas.graphics.drawString("曹 操", 11, Scene.screenHeight - 45 + 7 - 3, Graphics.BOTTOM | Graphics.LEFT);
                    canvas.drawSpriteInRect(10, Scene.screenHeight - 45 + 7, spriteDialog.width, spriteDialog.height, 0, 0, spriteCaoCao);
                }
            }

            // From the third second the box is drawn again with the other side's name and
            // portrait, for the reply.
            if (phaseTimer >= 3) {
                canvas.drawSpriteInRect(4, Scene.screenHeight - spriteDialog.height, spriteDialog.width, spriteDialog.height, 0, 0, spriteDialog);
                if (playerTurn) {
                    if (playerIndex == 0) {
                        canvas.graphics.drawString("刘 备", 11, Scene.screenHeight - 45 + 7 - 3, Graphics.BOTTOM | Graphics.LEFT);
                        canvas.drawSpriteInRect(10, Scene.screenHeight - 45 + 7, spriteDialog.width, spriteDialog.height, 0, 0, spriteLiuBei);
                    } else if (playerIndex == 1) {
                        canvas.graphics.drawString("孙 权", 11, Scene.screenHeight - 45 + 7 - 3, Graphics.BOTTOM | Graphics.LEFT);
                        canvas.drawSpriteInRect(10, Scene.screenHeight - 45 + 7, spriteDialog.width, spriteDialog.height, 0, 0, spriteSunQuan);
                    } else if (playerIndex == 2) {
                        canvas.graphics.drawString("曹 操", 11, Scene.screenHeight - 45 + 7 - 3, Graphics.BOTTOM | Graphics.LEFT);
                        canvas.drawSpriteInRect(10, Scene.screenHeight - 45 + 7, spriteDialog.width, spriteDialog.height, 0, 0, spriteCaoCao);
                    }
                } else if (!playerTurn) {
                    if (canvas.menu.selectedPlayer == 0) {
                        canvas.graphics.drawString("刘 备", 11, Scene.screenHeight - 45 + 7 - 3, Graphics.BOTTOM | Graphics.LEFT);
                        canvas.drawSpriteInRect(10, Scene.screenHeight - 45 + 7, spriteDialog.width, spriteDialog.height, 0, 0, spriteLiuBei);
                    } else if (canvas.menu.selectedPlayer == 1) {
                        canvas.graphics.drawString("孙 权", 11, Scene.screenHeight - 45 + 7 - 3, Graphics.BOTTOM | Graphics.LEFT);
                        canvas.drawSpriteInRect(10, Scene.screenHeight - 45 + 7, spriteDialog.width, spriteDialog.height, 0, 0, spriteSunQuan);
                    } else if (canvas.menu.selectedPlayer == 2) {
                        canvas.graphics.drawString("曹 操", 11, Scene.screenHeight - 45 + 7 - 3, Graphics.BOTTOM | Graphics.LEFT);
                        canvas.drawSpriteInRect(10, Scene.screenHeight - 45 + 7, spriteDialog.width, spriteDialog.height, 0, 0, spriteCaoCao);
                    }
                }
            }
            canvas.graphics.setColor(89, 89, 89);
            canvas.graphics.setFont(BilliardsScreen.fontSmall);
            if (redraw) {
                // The pot line is chosen while phaseTimer is under 3; at step 3 redraw is raised
                // again and the reply is chosen instead.
                if (phaseTimer < 3) {
                    wrapPageText(GameData.pocketLines[Math.abs(random.nextInt() % 8)], BilliardsScreen.fontSmall, 54);
                    redraw = false;
                } else {
                    wrapPageText(GameData.replyLines[Math.abs(random.nextInt() % 8)], BilliardsScreen.fontSmall, 54);
                    redraw = false;
                }
            }
            canvas.graphics.setFont(BilliardsScreen.fontSmall);
            if (pageLines.size() == 1) {
                canvas.graphics.setClip(0, 0, Scene.screenWidth, Scene.screenHeight);
                canvas.graphics.drawString((String) pageLines.elementAt(0), 44 + (120 - BilliardsScreen.fontSmall.stringWidth((String) pageLines.elementAt(0))) / 2, Scene.screenHeight - 45 + 15, Graphics.TOP | Graphics.LEFT);
            } else if (pageLines.size() == 2) {
                canvas.graphics.setClip(0, 0, Scene.screenWidth, Scene.screenHeight);
                canvas.graphics.drawString((String) pageLines.elementAt(0), 44 + (120 - BilliardsScreen.fontSmall.stringWidth((String) pageLines.elementAt(0))) / 2, Scene.screenHeight - 45 + 6, Graphics.TOP | Graphics.LEFT);
                canvas.graphics.drawString((String) pageLines.elementAt(1), 44 + (120 - BilliardsScreen.fontSmall.stringWidth((String) pageLines.elementAt(1))) / 2, Scene.screenHeight - 45 + 6 + 18, Graphics.TOP | Graphics.LEFT);
            }
            if (System.currentTimeMillis() - lastTime > 1000L) {
                lastTime = System.currentTimeMillis();
                phaseTimer++;
                // Step 3 switches to the reply; step 6 closes the box.
                if (phaseTimer == 3) {
                    redraw = true;
                }
                if (phaseTimer < 6) {
                    return;
                }
                redraw = true;
                phaseTimer = 0;
                phase = 3;
                gameState = 0;
                pageLines.removeAllElements();
            }
        } else if (speechKind == 2) {
            // A miss shows one line for its whole time, with no reply.
            canvas.graphics.setColor(89, 89, 89);
            canvas.graphics.setFont(BilliardsScreen.fontSmall);
            if (redraw) {
                wrapPageText(GameData.missLines[Math.abs(random.nextInt() % 7)], BilliardsScreen.fontSmall, 54);
                redraw = false;
            }

            if (pageLines.size() == 1) {
                canvas.graphics.setClip(0, 0, Scene.screenWidth, Scene.screenHeight);
                canvas.graphics.drawString((String) pageLines.elementAt(0), 44 + (120 - BilliardsScreen.fontSmall.stringWidth((String) pageLines.elementAt(0))) / 2, Scene.screenHeight - 45 + 15, Graphics.TOP | Graphics.LEFT);
            } else if (pageLines.size() == 2) {
                canvas.graphics.setClip(0, 0, Scene.screenWidth, Scene.screenHeight);
                canvas.graphics.drawString((String) pageLines.elementAt(0), 44 + (120 - BilliardsScreen.fontSmall.stringWidth((String) pageLines.elementAt(0))) / 2, Scene.screenHeight - 45 + 7, Graphics.TOP | Graphics.LEFT);
                canvas.graphics.drawString((String) pageLines.elementAt(1), 44 + (120 - BilliardsScreen.fontSmall.stringWidth((String) pageLines.elementAt(1))) / 2, Scene.screenHeight - 45 + 7 + 18, Graphics.TOP | Graphics.LEFT);
            }
            if (System.currentTimeMillis() - lastTime > 1000L) {
                lastTime = System.currentTimeMillis();
                phaseTimer++;

                if (phaseTimer < 3) {
                    return;
                }
                redraw = true;
                phaseTimer = 0;
                phase = 3;
                gameState = 0;
                pageLines.removeAllElements();
            }
        }
    }

    /**
     * Releases the loader and drops the reference; only attach creates a new one.
     */
    public void disposeLoader() {
        loader.dispose();
        loader = null;
    }

    private void loadResources() {
        loader.load("/res/hitball");
    }

    /**
     * Frees the sprites, the loader and the score table; attach must run again before this screen
     * is used.
     */
    public void release() {
        if (canvas != null) {
            canvas.clearSprites();
        }
        disposeLoader();
        scoreTable.close();
    }

    /**
     * Routes a key press by state: name entry first, then the pause menu, the result screens and
     * finally the aiming keys for the current gameState.
     */
    public void onKeyPressed(int key) {
        // On the name-entry screen the key goes to onInput. Letter keys, arrows, fire and the soft
        // keys stop there; other keys fall through to the checks below.
        if (leaving == 1 && playerWon && playerIndex == canvas.menu.thirdPlayer && screenState == 5) {
            try {
                onInput(key);
                if ((key == Canvas.KEY_NUM3) || (key == Canvas.KEY_NUM4) || (key == Canvas.KEY_NUM5) || (key == Canvas.KEY_NUM6) || (key == Canvas.KEY_NUM7) || (key == Canvas.KEY_NUM8) || (key == Canvas.KEY_NUM9) || (key == GameCanvas.KEY_UP) || (key == GameCanvas.KEY_DOWN) || (key == GameCanvas.KEY_LEFT) || (key == GameCanvas.KEY_RIGHT) || (key == GameCanvas.KEY_FIRE) || (key == GameCanvas.KEY_SOFT_LEFT) || (key == GameCanvas.KEY_SOFT_RIGHT)) {
                    return;
                }
            } catch (IOException ex) {
            }
        }
        // Outside the pause menu, keys other than the right soft key are ignored on the computer's
        // turn.
        if ((key != GameCanvas.KEY_SOFT_RIGHT) && !pauseMenu && !playerTurn) {
            return;
        }
        switch (key) {
            case GameCanvas.KEY_SOFT_RIGHT:
                // Opens the pause menu only while canvas.menu.menuIndex is 0, and not once leaving
                // is 1, when the pause menu neither draws nor takes keys.
                if (canvas.menu.menuIndex == 0 && leaving != 1) {
                    menuVisible = true;
                    pauseMenu = true;
                    return;
                }
                break;
            case GameCanvas.KEY_FIRE:
            case GameCanvas.KEY_SOFT_LEFT:
                System.out.println("gamstate:" + screenState);
                // Fire is ignored once leaving is 1, but for screens 1 and 3, which it skips.
                if (leaving == 1 && screenState != 1 && screenState != 3) {
                    return;
                }
                // Screen 1 closes the first, won round and starts the next with reset, keeping the
                // sprites.
                if (screenState == 1) {
                    screenState = 0;
                    phaseTimer = 0;
                    pauseMenu = false;
                    leaving = 1;
                    canvas.menu.gameState = 0;
                    try {
                        reset();
                    } catch (Exception ex4) {
                    }
                    return;
                }
                // Screen 3 skips the scrolling win text straight to name entry.
                if (screenState == 3) {
                    screenState = 5;
                    return;
                }
                // After a lost round fire goes back to the menu through the loading view.
                if ((screenState == 2) || (screenState == 4)) {
                    screenState = 0;
                    phaseTimer = 0;
                    pauseMenu = true;
                    leaving = 1;
                    canvas.menu.gameState = 0;
                    BilliardsScreen.versusMode = false;
                    BilliardsScreen.practiceMode = false;
                    try {
                        canvas.loadingView.enterScene(this, canvas.menu);
                    } catch (Exception ex3) {
                    }
                    return;
                }
                if (pauseMenu) {
                    // Row 0 resumes, row 1 flips sound and any other row quits to the menu.
                    // soundIndex picks the sound label column: 0 while on, 1 while off.
                    if (menuIndex == 0) {
                        menuVisible = false;
                        pauseMenu = false;
                    } else if (menuIndex == 1) {
                        if (!GameData.soundOn) {
                            GameData.soundOn = true;
                            GameData.soundIndex = 0;
                        } else {
                            GameData.soundIndex = 1;
                            GameData.soundOn = false;
                        }
                    } else {
                        menuVisible = false;
                        pauseMenu = true;
                        canvas.menu.gameState = 0;
                        BilliardsScreen.versusMode = false;
                        BilliardsScreen.practiceMode = false;
                        try {
                            canvas.loadingView.enterScene(this, canvas.menu);
                        } catch (Exception ex2) {
                        }
                    }
                    return;

                }
                if (shotDone) {
                    return;
                }
                // Fire moves aiming on to the hit point, then to the power bar; the release in
                // onKeyReleased fires the shot.
                if (gameState == 0) {
                    gameState = 1;
                    return;
                }
                if (gameState == 1) {
                    gameState = 2;
                    return;
                }
                break;

            case GameCanvas.KEY_RIGHT:
                if (shotDone) {
                    return;
                }
                // While aiming, right and left only set a held flag; updateAim turns it into 2
                // degrees per 10 ms until the release clears it.
                if (gameState == 0) {
                    aimRight = true;
                    return;
                }
                // In the hit-point stage the marker stays within |dx| + |dy| <= 6 px of its
                // centre, so with dy = 2 it may go 4 px right.
                if (gameState == 1) {
                    cueX++;
                    if (cueX >= cueBaseX + Math.abs((6 - Math.abs(cueY - cueBaseY)))) {
                        cueX = cueBaseX + Math.abs((6 - Math.abs(cueY - cueBaseY)));
                    }
                }
                break;
            case GameCanvas.KEY_UP:

                if (pauseMenu) {
                    if (leaving == 1) {
                        return;
                    }
                    System.out.println("inmenuindex;" + menuIndex);
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = 2;
                    }
                    return;

                }
                if (shotDone) {
                    return;
                }
                if (gameState == 0) {
                    aimLeft = false;
                    // Up and down turn the aim by one degree per press, wrapped to 0..359, so 0
                    // minus 1 gives 359.
                    aimAngle--;
                    aimAngle %= 360;
                    if (aimAngle < 0) {
                        aimAngle += 360;
                    }
                    setAim(aimAngle);
                    return;
                }
                if (gameState == 1) {
                    // Up raises the hit point; a smaller cueY adds to cueSpeed when the shot
                    // fires, so the cue ball slows less.
                    cueY--;
                    if (cueY < cueBaseY - Math.abs((6 - Math.abs(cueX - cueBaseX)))) {
                        cueY = cueBaseY - Math.abs((6 - Math.abs(cueX - cueBaseX)));
                    }
                }
                break;
            case GameCanvas.KEY_DOWN:
                if (pauseMenu) {
                    if (leaving == 1) {
                        return;
                    }
                    menuIndex++;
                    if (menuIndex > 2) {
                        menuIndex = 0;
                    }
                    return;
                }
                if (shotDone) {
                    return;
                }
                if (gameState == 0) {
                    aimRight = false;
                    aimAngle++;
                    aimAngle %= 360;
                    if (aimAngle < 0) {
                        aimAngle += 360;
                    }
                    setAim(aimAngle);
                    return;
                }
                if (gameState == 1) {
                    cueY++;
                    if (cueY > cueBaseY + Math.abs((6 - Math.abs(cueX - cueBaseX)))) {
                        cueY = cueBaseY + Math.abs((6 - Math.abs(cueX - cueBaseX)));
                    }
                }
                break;
            case GameCanvas.KEY_LEFT:
                if (shotDone) {
                    return;
                }
                if (gameState == 0) {
                    aimLeft = true;
                    return;
                }
                if (gameState == 1) {
                    cueX--;
                    if (cueX <= cueBaseX - Math.abs((6 - Math.abs(cueY - cueBaseY)))) {
                        cueX = cueBaseX - Math.abs((6 - Math.abs(cueY - cueBaseY)));
                    }
                }
                break;
        }
    }

    /**
     * Draws the three-row pause box centred on the screen, sized to the width of the last row's
     * label, with the selected row in red. Nothing is drawn once leaving is 1.
     */
    public void drawPauseMenu() {

        if (leaving == 1) {
            return;
        }
        if (pauseMenu) {
            canvas.graphics.setColor(23, 2, 245);
            canvas.graphics.drawRect((Scene.screenWidth - 74) / 2 + 22 - 4 - 10 - 1, (Scene.screenHeight - 105) / 2 + 30 + 4 - 4 - 1, Font.getDefaultFont().stringWidth(GameCanvas.menuItems[2][0]) + 10 + 2, GameCanvas.menuItems.length * 18 + 12 + 2);
            canvas.graphics.drawRect((Scene.screenWidth - 74) / 2 + 22 - 4 - 10 - 2, (Scene.screenHeight - 105) / 2 + 30 + 4 - 4 - 2, Font.getDefaultFont().stringWidth(GameCanvas.menuItems[2][0]) + 10 + 4, GameCanvas.menuItems.length * 18 + 12 + 4);
            canvas.graphics.setColor(0, 0, 0);
            canvas.graphics.fillRect((Scene.screenWidth - 74) / 2 + 22 - 4 - 10, (Scene.screenHeight - 105) / 2 + 30 + 4 - 4, Font.getDefaultFont().stringWidth(GameCanvas.menuItems[2][0]) + 11, GameCanvas.menuItems.length * 18 + 13);
            for (int i = 0; i < GameCanvas.menuItems.length; i++) {
                if (i == menuIndex) {
                    canvas.graphics.setColor(251, 55, 23);
                } else {
                    canvas.graphics.setColor(255, 255, 255);
                }
                // Row 1 shows the sound label for the current soundIndex; the other rows use
                // column 0.
                if (i != 1) {
                    canvas.graphics.drawString(GameCanvas.menuItems[i][0], (Scene.screenWidth - 74) / 2 + 22 - 10, (Scene.screenHeight - 105) / 2 + 30 + 3 + 18 * i, Graphics.TOP | Graphics.LEFT);
                } else {
                    canvas.graphics.drawString(GameCanvas.menuItems[i][GameData.soundIndex], (Scene.screenWidth - 74) / 2 + 22 - 10, (Scene.screenHeight - 105) / 2 + 30 + 3 + 18 * i, Graphics.TOP | Graphics.LEFT);
                }
            }

        }
    }


    /**
     * Releasing fire or the left soft key in the power stage fires the shot; releasing an arrow
     * ends the held turn.
     */
    public void onKeyReleased(int key) {
        switch (key) {
            case GameCanvas.KEY_SOFT_LEFT:
            case GameCanvas.KEY_FIRE:
                // drawShotPending records a below-centre hit for the draw-back that updatePhysics
                // applies at the first contact.
                if (cueY - cueBaseY > 0) {
                    drawShotPending = true;
                }

                if (gameState == 2) {
                    if (BilliardsScreen.practiceMode) {
                        foul = true;
                    }
                    // The ball meant to be hit is fixed now, from the targetIndex last set by
                    // drawPocketed.
                    firstTarget = targetIndex;
                    System.out.println("******" + firstTarget);
                    soundPending = true;
                    // A hit above centre has a negative offset and raises cueSpeed: an offset of
                    // -3 gives 1013, less slowing per frame. A hit below centre lowers it.
                    cueSpeed -= cueY - cueBaseY;
                    System.out.println("incPara:%%%%%%" + powerLevel);
                    // Power scales linearly: powerLevel 60 gives 7168 * 60 / 100 = 4300, about 4.2
                    // px per frame.
                    power = (maxPower * powerLevel << 10) / 100 >> 10;
                    powerLevel = 0;
                    gameState = 0;
                    // Only the player's and practice shots set the velocity here; on the
                    // computer's turn the velocity from aimAtPocket stays. The velocity is the
                    // negated cos and sin of aimAngle, so the ball moves away from the stick dots
                    // that setAim lays along the same angle.
                    if ((BilliardsScreen.versusMode && playerTurn) || BilliardsScreen.practiceMode) {
                        aimAngle %= 360;
                        if (aimAngle < 0) {
                            aimAngle += 360;
                        }
                        ballVelocity[0][0] = (-power * GameData.cos(aimAngle << 10) >> 10);
                        // aimAngle is now in 0..359, so exactly one of these ranges matches, and
                        // each computes the y part the same way.
                        if (aimAngle > 180 && aimAngle <= 270) {
                            ballVelocity[0][1] = (-power * GameData.sin(aimAngle << 10) >> 10);
                        } else if (aimAngle >= 0 && aimAngle <= 90) {
                            ballVelocity[0][1] = (-power * GameData.sin(aimAngle << 10) >> 10);
                        } else if (aimAngle > 90 && aimAngle <= 180) {
                            ballVelocity[0][1] = (-power * GameData.sin(aimAngle << 10) >> 10);
                        } else if (aimAngle > 270 && aimAngle <= 360) {
                            ballVelocity[0][1] = (-power * GameData.sin(aimAngle << 10) >> 10);
                        }
                    }
                    // A sideways hit point starts the curve that applySpin applies.
                    shotDone = true;
                    if (cueX - cueBaseX != 0) {
                        spinning = true;
                    }
                }
                break;
            case GameCanvas.KEY_RIGHT:
                aimRight = false;
                break;
            case GameCanvas.KEY_LEFT:
                aimLeft = false;
                break;
        }
    }

    /**
     * Draws the bottom bar at y 208 and slides its caption 2 px every 500 ms, reversing at 0 and
     * 104. From 52 it reaches 0 after 26 steps, 13 s.
     */
    public void drawBar() {
        canvas.drawSpriteInRect(0, 208, 176, 12, 0, 0, spriteBar);
        canvas.drawSpriteInRect(barWordsX, 209, 176, 12, 0, 0, spriteBarWords);
        if (System.currentTimeMillis() - barTime > 500L) {
            barTime = System.currentTimeMillis();
            // The direction flag is checked before the bounds, so the reversal takes effect on the
            // next step.
            if (barMovingLeft) {
                barWordsX -= 2;
            } else {
                barWordsX += 2;
            }
            canvas.drawSpriteInRect(barWordsX, 209, 176, 12, 0, 0, spriteBarWords);
            if (barWordsX <= 0) {
                barMovingLeft = false;
            } else if (barWordsX >= 104) {
                barMovingLeft = true;
            }

        }
    }

    /**
     * Per-frame entry. While pauseMenu is set only the menu and the bar are drawn, so play and its
     * timers stop too.
     */
    public void render() {
        drawPauseMenu();
        if (!pauseMenu) {
            switch (screenState) {
                case 0:
                    try {
                        // The play steps run in this order: physics and scoring, the curve
                        // override, movement, the computer's stick turn, then drawing. Any
                        // exception is caught, which skips the rest of that frame.
                        updatePhysics();
                        applySpin();
                        moveBalls();
                        updateAim();
                        drawBackground();
                        drawBalls();
                        drawSpeech();
                        drawPocketed();
                        drawCue();
                        drawTable();
                    } catch (Exception e) {
                    }
                    break;
                // Screen 1: after about four seconds the next round starts through reset.
                case 1:
                    canvas.drawSpriteInRect(0, 0, Scene.screenWidth, Scene.screenHeight, 0, 0, spriteBack);
                    canvas.graphics.setFont(BilliardsScreen.fontTitle);
                    canvas.graphics.setColor(255, 55, 55);
                    if (System.currentTimeMillis() - lastTime > 1000L) {
                        lastTime = System.currentTimeMillis();
                        phaseTimer++;
                        if (phaseTimer > 3) {
                            phaseTimer = 0;
                            pauseMenu = false;
                            leaving = 1;
                            canvas.menu.gameState = 0;
                            try {
                                reset();
                            } catch (Exception ex5) {
                            }
                            return;
                        }
                    }
                    canvas.graphics.drawString("第二回合", (Scene.screenWidth - BilliardsScreen.fontTitle.stringWidth("第二回合")) / 2, Scene.screenHeight / 2 - 18, Graphics.TOP | Graphics.LEFT);
                    canvas.graphics.drawString(GameData.playerNames[canvas.menu.selectedPlayer] + "---" + GameData.playerNames[canvas.menu.thirdPlayer], (Scene.screenWidth - BilliardsScreen.fontTitle.stringWidth(GameData.playerNames[canvas.menu.selectedPlayer] + "---" + GameData.playerNames[canvas.menu.thirdPlayer])) / 2, Scene.screenHeight / 2 - 18 + BilliardsScreen.fontTitle.getHeight() + 4, Graphics.TOP | Graphics.LEFT);
                    break;
                // Screen 2: after about four seconds the match ends and the menu is shown.
                case 2:
                    canvas.drawSpriteInRect(0, 0, Scene.screenWidth, Scene.screenHeight, 0, 0, spriteBack);
                    canvas.graphics.setFont(BilliardsScreen.fontTitle);
                    canvas.graphics.setColor(255, 255, 255);
                    if (System.currentTimeMillis() - lastTime > 1000L) {
                        lastTime = System.currentTimeMillis();
                        phaseTimer++;
                        if (phaseTimer > 3) {
                            phaseTimer = 0;
                            pauseMenu = true;
                            leaving = 1;
                            canvas.menu.gameState = 0;
                            BilliardsScreen.versusMode = false;
                            BilliardsScreen.practiceMode = false;
                            screenState = 0;
                            try {
                                canvas.loadingView.enterScene(this, canvas.menu);
                            } catch (Exception ex6) {
                            }
                            return;
                        }
                    }
                    canvas.graphics.drawString("第一回合", (Scene.screenWidth - BilliardsScreen.fontTitle.stringWidth("第一回合")) / 2, Scene.screenHeight / 2 - 18, Graphics.TOP | Graphics.LEFT);
                    canvas.graphics.drawString(GameData.playerNames[canvas.menu.selectedPlayer] + "---落败", (Scene.screenWidth - BilliardsScreen.fontTitle.stringWidth(GameData.playerNames[canvas.menu.selectedPlayer] + "---落败")) / 2, Scene.screenHeight / 2 - 18 + BilliardsScreen.fontTitle.getHeight() + 4, Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    // Entering screen 3 marks the round over and won, which the name-entry checks
                    // require.
                    leaving = 1;
                    playerWon = true;
                    canvas.drawSpriteInRect(0, 0, Scene.screenWidth, Scene.screenHeight, 0, 0, spriteWin);
                    canvas.graphics.setColor(45, 23, 235);
                    canvas.graphics.setFont(BilliardsScreen.fontSmall);
                    // The win text scrolls up 5 px every 200 ms up to winTextStop. It then
                    // holds for six more ticks (1.2 s) before name entry.
                    if (System.currentTimeMillis() - lastTime > 200L) {
                        lastTime = System.currentTimeMillis();
                        winTextY -= 5;
                        if (winTextY < winTextStop) {
                            introStep++;
                            winTextY = winTextStop;
                            if (introStep > 5) {
                                introStep = 0;
                                screenState = 5;
                            }
                        }
                    }
                    // The clip keeps the scroll within 10 px of the top and bottom edges.
                    canvas.graphics.setClip(0, 10, GameCanvas.screenWidth, GameCanvas.screenHeight - 20);
                    for (int i = 0; i < winLines.size(); i++) {
                        // Lines are fontHeight + 3 px apart, each centred across the screen.
                        canvas.graphics.drawString((String) winLines.elementAt(i), (GameCanvas.screenWidth - BilliardsScreen.fontSmall.stringWidth((String) winLines.elementAt(i))) / 2, winTextY + i * (BilliardsScreen.fontHeight + 3), Graphics.BOTTOM | Graphics.LEFT);
                    }
                    break;
                // Screen 4: the second round is lost; after about four seconds the menu is shown.
                case 4:
                    canvas.drawSpriteInRect(0, 0, Scene.screenWidth, Scene.screenHeight, 0, 0, spriteBack);
                    canvas.graphics.setFont(BilliardsScreen.fontTitle);
                    canvas.graphics.setColor(255, 255, 255);
                    if (System.currentTimeMillis() - lastTime > 1000L) {
                        lastTime = System.currentTimeMillis();
                        phaseTimer++;
                        if (phaseTimer > 3) {
                            phaseTimer = 0;
                            pauseMenu = true;
                            leaving = 1;
                            canvas.menu.gameState = 0;
                            BilliardsScreen.versusMode = false;
                            BilliardsScreen.practiceMode = false;
                            screenState = 0;
                            try {
                                canvas.loadingView.enterScene(this, canvas.menu);
                            } catch (Exception ex1) {
                            }
                            return;
                        }
                    }
                    canvas.graphics.drawString("第二回合", (Scene.screenWidth - BilliardsScreen.fontTitle.stringWidth("第二回合")) / 2, Scene.screenHeight / 2 - 18, Graphics.TOP | Graphics.LEFT);
                    canvas.graphics.drawString(GameData.playerNames[canvas.menu.selectedPlayer] + "---落败", (Scene.screenWidth - BilliardsScreen.fontTitle.stringWidth(GameData.playerNames[canvas.menu.selectedPlayer] + "---落败")) / 2, Scene.screenHeight / 2 - 18 + BilliardsScreen.fontTitle.getHeight() + 4, Graphics.TOP | Graphics.LEFT);
                    break;
                case 5:
                    drawNameEntry();
                    break;
            }
        }
        drawBar();
    }

    /**
     * Action 1 racks a fresh table; other values do nothing.
     */
    public void onAction(int action) {
        switch (action) {
            case 1:
                initBalls(1);
                break;
        }
    }

    public void onAction2(int action) {
        onAction(action);
    }

    /**
     * Replaces each pixel's alpha and drops the old one. clearColour becomes fully transparent,
     * opaqueColour fully opaque, and the rest get alpha (0 when alpha is not positive). Only the
     * low 8 bits of alpha survive the shift, so alpha should stay within 1..255.
     */
    public static void fadeColors(final int[] pixels, final int alpha, final int clearColour, final int opaqueColour) {
        // Example: with alpha 128 the pixel 0x00112233 becomes 0x80112233. The shift of 255 sets
        // the sign bit, which is still the right ARGB pattern.
        for (int length = pixels.length, i = 0; i < length; ++i) {
            final int rgb = pixels[i] & 0xFFFFFF;
            int pixelAlpha;
            if (clearColour == rgb) {
                pixelAlpha = 0;
            } else if (opaqueColour == rgb) {
                pixelAlpha = 255;
            } else if (alpha > 0) {
                pixelAlpha = alpha;
            } else {
                pixelAlpha = 0;
            }
            pixels[i] = rgb + (pixelAlpha << 24);
        }
    }

    public static void fadeColors(final int[] pixels, final int alpha) {
        // -1 never equals a 24-bit colour, so every pixel gets the given alpha.
        fadeColors(pixels, alpha, -1, -1);
    }

    /**
     * Grey fill under the table image, which is drawn at zeroOffset.
     */
    public void drawBackground() {
        canvas.graphics.setColor(0x808080);
        canvas.graphics.fillRect(0, 0, Scene.screenWidth, Scene.screenHeight);
        canvas.drawSpriteInRect(0, zeroOffset, spriteBg.width, spriteBg.height, 0, 0, spriteBg);
    }

    /**
     * Draws the hit-point panel and the power bar, and runs the power stage. The computer's shot
     * fires after a fixed count of frames, while the player's bar fills 5% per 50 ms and fires by
     * itself when full.
     */
    public void drawCue() {
        // During the versus speech box the panel is hidden.
        if (gameState == 3 && BilliardsScreen.versusMode) {
            return;
        }
        if (gameState == 1 || gameState == 2) {
            // The cue-ball panel at the bottom right holds the hit-point marker at cueX, cueY.
            canvas.drawSpriteInRect(spriteBg.width - spriteCue.width - 1, zeroOffset + GameCanvas.screenHeight - spriteCue.height, spriteCue.width, spriteCue.height, 0, 0, spriteCue);
            canvas.drawSpriteInRect(cueX, cueY, spriteAim.width, spriteAim.height, 0, 0, spriteAim);
            canvas.drawSpriteInRect(176 - spritePower.width, zeroOffset + GameCanvas.screenHeight - spriteCue.height - spritePower.height, spritePower.width, spritePower.height, 0, 0, spritePower);
        }
        if (gameState == 1) {
            // the computer opponent moves on to the power bar after a short wait
            if (BilliardsScreen.versusMode && phase == 1 && !playerTurn && !foul) {
                powerTimer += 1L;
                if (powerTimer > 10L) {
                    powerTimer = 0L;
                    gameState = 2;
                    phase = 2;
                }
                canvas.graphics.setColor(255, 2, 2);
                canvas.graphics.drawRect(spriteBg.width - spriteCue.width - 1, zeroOffset + GameCanvas.screenHeight - spriteCue.height, spriteCue.width - 1, spriteCue.height - 1);
                return;
            }
            // The red frame marks the hit-point panel as the active stage.
            canvas.graphics.setColor(255, 2, 2);
            canvas.graphics.drawRect(spriteBg.width - spriteCue.width - 1, zeroOffset + GameCanvas.screenHeight - spriteCue.height, spriteCue.width - 1, spriteCue.height - 1);
        } else if (gameState == 2) {
            // The computer fires 22 frames into the power stage, with whatever powerLevel the bar
            // reached; its velocity was already set by aimAtPocket.
            if (BilliardsScreen.versusMode && phase == 2 && !playerTurn && !foul) {
                powerTimer += 1L;
                if (powerTimer > 21L) {
                    System.out.println("incPara:%%%%%%" + powerLevel);
                    phase = 3;
                    gameState = 0;
                    powerTimer = 22L;
                    firstTarget = targetIndex;
                    System.out.println("AI ******" + targetIndex);
                    soundPending = true;
                    cueSpeed -= cueY - cueBaseY;
                    power = (maxPower * powerLevel << 10) / 100 >> 10;
                    powerLevel = 0;
                    shotDone = true;
                    if (cueX - cueBaseX != 0) {
                        spinning = true;
                    }
                    return;
                }
            }
            // The fill is clipped to powerLevel percent of its height, from the bottom: at 40% a
            // 50-px fill shows its lower 20 px.
            if (System.currentTimeMillis() - lastPower > 50L) {
                lastPower = System.currentTimeMillis();
                canvas.graphics.setClip(176 - spritePower.width, zeroOffset + GameCanvas.screenHeight - spriteCue.height - spritePower.height + spritePowerFill.height - spritePowerFill.height * powerLevel / 100, spritePowerFill.width, spritePowerFill.height * powerLevel / 100);
                canvas.drawSpriteNoClip(176 - spritePower.width, zeroOffset + GameCanvas.screenHeight - spriteCue.height - spritePower.height, spritePowerFill.width, spritePowerFill.height, 0, 0, spritePowerFill);
                powerLevel += 5;
                // The bar stops at 105, and the shot then fires at 100 as if released.
                if (powerLevel >= 105) {
                    powerLevel = 100;
                    if (BilliardsScreen.practiceMode) {
                        foul = true;
                    }
                    firstTarget = targetIndex;
                    System.out.println("******" + firstTarget);
                    soundPending = true;
                    cueSpeed -= cueY - cueBaseY;
                    System.out.println("incPara:%%%%%%" + powerLevel);
                    power = (maxPower * powerLevel << 10) / 100 >> 10;
                    powerLevel = 0;
                    gameState = 0;
                    if ((BilliardsScreen.versusMode && playerTurn) || BilliardsScreen.practiceMode) {
                        aimAngle %= 360;
                        if (aimAngle < 0) {
                            aimAngle += 360;
                        }
                        ballVelocity[0][0] = -power * GameData.cos(aimAngle << 10) >> 10;
                        if (aimAngle > 180 && aimAngle <= 270) {
                            ballVelocity[0][1] = -power * GameData.sin(aimAngle << 10) >> 10;
                        } else if (aimAngle >= 0 && aimAngle <= 90) {
                            ballVelocity[0][1] = -power * GameData.sin(aimAngle << 10) >> 10;
                        } else if (aimAngle > 90 && aimAngle <= 180) {
                            ballVelocity[0][1] = -power * GameData.sin(aimAngle << 10) >> 10;
                        } else if (aimAngle > 270 && aimAngle <= 360) {
                            ballVelocity[0][1] = -power * GameData.sin(aimAngle << 10) >> 10;
                        }
                    }
                    shotDone = true;
                    if (cueX - cueBaseX != 0) {
                        spinning = true;
                    }
                }
            }
            // The red frame marks the power bar as the active stage.
            canvas.graphics.setColor(255, 2, 2);
            canvas.graphics.drawRect(176 - spritePower.width, zeroOffset + GameCanvas.screenHeight - spriteCue.height - spritePower.height, spritePower.width - 1, spritePower.height - 1);
        }
    }

    // Racks the nine object balls in a diamond; 8661/10000 is about sqrt(3)/2.
    public void rackBalls() {
        // rowStep is 2 * 5120 * 8661 / 10000 = 8868 units, the row spacing of touching balls. Ball
        // 1 sits at 2 * tableHeight / 6 = 35498, and rows of 2, 3, 2 and 1 follow, with ball 9 in
        // the middle of the three-ball row.
        int rowStep = 2 * ballRadius * 8661 / 10000;
        ballPos[1][0] = 0L;
        ballPos[1][1] = 2 * tableHeight / 6;
        ballPos[2][0] = ballRadius;
        ballPos[2][1] = ballPos[1][1] + rowStep;
        ballPos[3][0] = 2 * ballRadius;
        ballPos[3][1] = ballPos[2][1] + rowStep;
        ballPos[4][0] = ballRadius;
        ballPos[4][1] = ballPos[3][1] + rowStep;
        ballPos[5][0] = 0L;
        ballPos[5][1] = ballPos[4][1] + rowStep;
        ballPos[6][0] = -ballRadius;
        ballPos[6][1] = ballPos[4][1];
        ballPos[7][0] = -2 * ballRadius;
        ballPos[7][1] = ballPos[3][1];
        ballPos[8][0] = -ballRadius;
        ballPos[8][1] = ballPos[2][1];
        ballPos[9][0] = 0L;
        ballPos[9][1] = ballPos[3][1];
    }

    /**
     * Mode 1 gives each object ball a start frame from randomRange(1, 3), puts the cue ball at -2
     * * tableHeight / 5 = -42598, racks the rest and builds the aim ranges. Other modes do
     * nothing.
     */
    public void initBalls(int mode) {
        if (mode == 1) {
            for (int i = 0; i < ballFrame.length; i++) {
                ballFrame[i] = canvas.randomRange(1, 3);
            }
            ballPos[0][0] = 0L;
            ballPos[0][1] = -2 * tableHeight / 5;
            rackBalls();
            computeBallRanges();
        }
    }

    // Lays out the dotted aim line from the cue ball along the given angle in degrees.
    public void setAim(int angle) {
        // The first call also puts the cue ball on its start spot, so the dots have a base before
        // initBalls runs.
        if (!aimInit) {
            aimInit = true;
            ballPos[0][0] = 0L;
            ballPos[0][1] = -2 * tableHeight / 5;
        }
        for (int i = 0; i < aimDots.length; i++) {
            // Dot i lies ballRadius + 3 px + i px from the cue-ball centre, so dot 0 is at 8 px
            // and dot 99 at 107 px; angle << 10 gives the 1024ths of a degree the trigonometry
            // takes.
            aimDots[i][0] = ballPos[0][0] + tableOffsetX + ((ballRadius + 3072 + (i << 10)) * GameData.cos(angle << 10) >> 10);
            aimDots[i][1] = ballPos[0][1] + tableOffsetY + ((ballRadius + 3072 + (i << 10)) * GameData.sin(angle << 10) >> 10);
        }
    }

    /**
     * Makes a sideways hit curve: each frame while spinning, aimAngle turns by 3 degrees per pixel
     * of horizontal offset and the cue ball's velocity is rebuilt from power along the new angle.
     * It ends after 31 frames, or earlier when updatePhysics clears spinning at a cushion or ball
     * contact.
     */
    public void applySpin() {
        if (gameState == 3 && BilliardsScreen.versusMode) {
            return;
        }
        if (spinning) {
            if (cueX - cueBaseX == 0) {
                return;
            }
            // A marker right of centre lowers aimAngle and one on the left raises it; an offset of
            // 2 turns 6 degrees a frame.
            aimAngle -= (cueX - cueBaseX) * 3;
            aimAngle %= 360;
            if (aimAngle < 0) {
                aimAngle += 360;
            }
            ballVelocity[0][0] = (-power * GameData.cos(aimAngle << 10) >> 10);
            if (aimAngle > 180 && aimAngle <= 270) {
                ballVelocity[0][1] = (-power * GameData.sin(aimAngle << 10) >> 10);
            } else if (aimAngle >= 0 && aimAngle <= 90) {
                ballVelocity[0][1] = (-power * GameData.sin(aimAngle << 10) >> 10);
            } else if (aimAngle > 90 && aimAngle <= 180) {
                ballVelocity[0][1] = (-power * GameData.sin(aimAngle << 10) >> 10);
            } else if (aimAngle > 270 && aimAngle <= 360) {
                ballVelocity[0][1] = (-power * GameData.sin(aimAngle << 10) >> 10);
            }
            // The speed is scaled by (1024 - 150 * |offset|) / 1024, so an offset of 2 keeps
            // 724/1024. Since render runs this after updatePhysics, it replaces that frame's
            // friction.
            ballVelocity[0][0] = (ballVelocity[0][0] * ((1024 - (150 * Math.abs(cueX - cueBaseX)))) >> 10);
            ballVelocity[0][1] = (ballVelocity[0][1] * ((1024 - (150 * Math.abs(cueX - cueBaseX)))) >> 10);
            spinTimer++;
            if (spinTimer > 30) {
                spinning = false;
                spinTimer = 0;
            }

        }

    }

    /**
     * On the player's turn, and in the hit-point and power stages, a held arrow turns the aim 2
     * degrees every 10 ms. Otherwise, on the computer's turn, the shown angle moves 2 degrees
     * every 35 ms toward targetAngle; reaching it takes phase 3 through 0 to 1 in one call,
     * starting the hit-point wait in drawCue.
     */
    public void updateAim() {
        if (gameState == 3 && BilliardsScreen.versusMode) {
            return;
        }
        if (playerTurn || gameState == 1 || gameState == 2) {
            if (System.currentTimeMillis() - animTime > 10L) {
                animTime = System.currentTimeMillis();
                if (aimLeft) {
                    aimAngle -= 2;
                    aimAngle %= 360;
                    if (aimAngle < 0) {
                        aimAngle += 360;
                    }
                    setAim(aimAngle);
                } else if (aimRight) {
                    aimAngle += 2;
                    aimAngle %= 360;
                    if (aimAngle < 0) {
                        aimAngle += 360;
                    }
                    setAim(aimAngle);
                }
            }
        } else if (System.currentTimeMillis() - animTime > 35L) {
            animTime = System.currentTimeMillis();
            // The angle rises toward targets above 270 and falls toward targets at or below; a
            // turn from 270 to 300 takes 15 steps, about half a second, and the clamp keeps the
            // last step from passing the target.
            if (targetAngle > 270L && angleTarget < targetAngle) {
                angleTarget += 2;
                if (angleTarget > targetAngle) {
                    angleTarget = (int) targetAngle;
                }
            } else if (targetAngle <= 270L && angleTarget > targetAngle) {
                angleTarget -= 2;
                if (angleTarget < targetAngle) {
                    angleTarget = (int) targetAngle;
                }
            }
            if (!shotDone && phase == 3 && angleTarget == targetAngle && !foul) {
                phase = 0;
                gameState = 0;
            }
            if (!shotDone && phase == 0 && angleTarget == targetAngle && !foul) {
                phase = 1;
                gameState = 1;
            }
            setAim(angleTarget);
            aimAngle = angleTarget;
        }
    }

    /**
     * Draws the name box only on screen 5 after a won round against thirdPlayer, the same test
     * onKeyPressed uses to route keys to onInput.
     */
    public void drawNameEntry() {
        if (leaving == 1 && playerWon && playerIndex == canvas.menu.thirdPlayer && screenState == 5) {
            canvas.drawSpriteInRect(0, 0, Scene.screenWidth, Scene.screenHeight, 0, 0, spriteWin);
            canvas.graphics.setColor(23, 2, 245);
            canvas.graphics.drawRect((Scene.screenWidth - Font.getDefaultFont().stringWidth("请输入您的名称：")) / 2 - 1, (Scene.screenHeight - 90) / 2 - 1, Font.getDefaultFont().stringWidth("请输入您的名称：") + 2, 92);
            canvas.graphics.drawRect((Scene.screenWidth - Font.getDefaultFont().stringWidth("请输入您的名称：")) / 2 - 2, (Scene.screenHeight - 90) / 2 - 2, Font.getDefaultFont().stringWidth("请输入您的名称：") + 4, 94);
            canvas.graphics.setColor(0, 0, 0);
            canvas.graphics.fillRect((Scene.screenWidth - Font.getDefaultFont().stringWidth("请输入您的名称：")) / 2, (Scene.screenHeight - 90) / 2, Font.getDefaultFont().stringWidth("请输入您的名称：") + 1, 90 + 1);
            canvas.graphics.setColor(255, 255, 255);
            canvas.graphics.drawString("保存分数", (Scene.screenWidth - Font.getDefaultFont().stringWidth("保存分数")) / 2, (Scene.screenHeight - 90) / 2 + 2, Graphics.TOP | Graphics.LEFT);
            canvas.graphics.drawString("请输入您的名称：", (Scene.screenWidth - Font.getDefaultFont().stringWidth("请输入您的名称：")) / 2, (Scene.screenHeight - 90) / 2 + 2 + 18, Graphics.TOP | Graphics.LEFT);
            canvas.graphics.setColor(0, 0, 0);
            canvas.graphics.fillRect((Scene.screenWidth - Font.getDefaultFont().stringWidth("ABCDEW")) / 2, (Scene.screenHeight - 72) / 2 + 2 + 36 + 3, Font.getDefaultFont().stringWidth("ABCDEW") + 11, 18);
            canvas.graphics.setColor(255, 255, 255);
            canvas.graphics.drawRect((Scene.screenWidth - Font.getDefaultFont().stringWidth("ABCDEW")) / 2, (Scene.screenHeight - 72) / 2 + 2 + 36 + 3, Font.getDefaultFont().stringWidth("ABCDEW") + 11, 18);
            canvas.graphics.drawString("确定", (Scene.screenWidth - Font.getDefaultFont().stringWidth("请输入您的名称：")) / 2, (Scene.screenHeight - 90) / 2 + 72, Graphics.TOP | Graphics.LEFT);
            // Names longer than six characters are cut to six here, before drawing.
            if (nameText != null) {
                if (nameText.length() > 6) {
                    nameText = nameText.substring(0, 6);
                }
                canvas.graphics.setColor(0xFF0000);
                canvas.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                canvas.graphics.drawString(nameText, (Scene.screenWidth - Font.getDefaultFont().stringWidth("ABCDEW")) / 2 + 3, (Scene.screenHeight - 72) / 2 + 2 + 36 + 6, Graphics.TOP | Graphics.LEFT);

            }
        }
    }

    /**
     * Draws the stick dots, the guide line and the ghost ball while aiming; once the shot is fired
     * nothing is drawn.
     */
    public void drawTable() {
        if (gameState == 3 && BilliardsScreen.versusMode) {
            return;
        }
        if (shotDone) {
            return;
        }
        canvas.graphics.setColor(0xCF8120);
        for (int i = 0; i < aimDots.length; i++) {
            // The two dots nearest the cue ball are white, the rest orange.
            if (i < 2) {
                canvas.graphics.setColor(0xFFFFFF);
                canvas.graphics.fillRoundRect((int) (aimDots[i][0] - (cueWidth - 450) / 2) >> 10, (int) (aimDots[i][1] - (cueWidth - 450) / 2) >> 10, cueWidth - 750 >> 10, cueWidth - 750 >> 10, 1, 1);
            } else {
                canvas.graphics.setColor(0xCF8120);
                canvas.graphics.fillRoundRect((int) (aimDots[i][0] - (cueWidth - 450) / 2) >> 10, (int) (aimDots[i][1] - (cueWidth - 450) / 2) >> 10, cueWidth - 450 >> 10, cueWidth - 250 >> 10, 1, 1);
            }
        }
        drawGuide();
        drawAimLine();
    }

    /**
     * Draws the shadows first, 5 px below each ball, so that every ball covers them. Object ball i
     * uses ballSprites at 3 * (i - 1) + frame, so ball 4 on frame 2 uses index 11. Frames advance
     * every 110 ms while a ball moves, 1 to 2 to 3 and back to 1.
     */
    public void drawBalls() {
        for (int i = 0; i < ballCount; i++) {
            if (ballActive[i] == 1) {
                canvas.drawSpriteCentered((int) (ballPos[i][0] + tableOffsetX >> 10), (int) (ballPos[i][1] + tableOffsetY >> 10) + 5, spriteShadow.width, spriteShadow.height, 0, 0, spriteShadow);
            }
        }
        // Until the first cue-ball contact the object balls are re-racked each frame.
        if (firstFrame) {
            rackBalls();
        }
        for (int i = 0; i < ballCount; i++) {
            if (ballActive[i] == 1) {
                // The alternate frames, one index lower, are used only after a hit above centre,
                // while the shot runs and the ball moves along both axes.
                if (cueY - cueBaseY < 0 && shotDone && Math.abs(ballVelocity[i][0]) != 0 && Math.abs(ballVelocity[i][1]) != 0) {
                    if (i == 0) {
                        canvas.drawSpriteCentered((int) (ballPos[i][0] + tableOffsetX >> 10), (int) (ballPos[i][1] + tableOffsetY >> 10), ballSprites[i].width, ballSprites[i].height, 0, 0, ballSprites[i]);
                    } else {
                        canvas.drawSpriteCentered((int) (ballPos[i][0] + tableOffsetX >> 10), (int) (ballPos[i][1] + tableOffsetY >> 10), ballSpritesAlt[3 * (i - 1) + ballFrame[i - 1] - 1].width, ballSpritesAlt[3 * (i - 1) + ballFrame[i - 1] - 1].height, 0, 0, ballSpritesAlt[3 * (i - 1) + ballFrame[i - 1] - 1]);
                        if ((ballVelocity[i][0] != 0 || ballVelocity[i][1] != 0) && System.currentTimeMillis() - ballAnimTime[i - 1] > 110L) {
                            ballAnimTime[i - 1] = System.currentTimeMillis();
                            ballFrame[i - 1]++;
                            if (ballFrame[i - 1] > 3) {
                                ballFrame[i - 1] = 1;
                            }
                        }
                    }
                } else {
                    if (i == 0) {
                        canvas.drawSpriteCentered((int) (ballPos[i][0] + tableOffsetX >> 10), (int) (ballPos[i][1] + tableOffsetY >> 10), ballSprites[i].width, ballSprites[i].height, 0, 0, ballSprites[i]);
                    } else {
                        canvas.drawSpriteCentered((int) (ballPos[i][0] + tableOffsetX >> 10), (int) (ballPos[i][1] + tableOffsetY >> 10), ballSprites[3 * (i - 1) + ballFrame[i - 1]].width, ballSprites[3 * (i - 1) + ballFrame[i - 1]].height, 0, 0, ballSprites[3 * (i - 1) + ballFrame[i - 1]]);
                        if (((ballVelocity[i][0] != 0) || (ballVelocity[i][1] != 0)) && System.currentTimeMillis() - ballAnimTime[i - 1] > 110L) {
                            ballAnimTime[i - 1] = System.currentTimeMillis();
                            ballFrame[i - 1]++;
                            if (ballFrame[i - 1] > 3) {
                                ballFrame[i - 1] = 1;
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Shows the ball to play near the top right and stacks the pocketed balls. It also sets
     * targetIndex, so code reading it earlier in a frame, such as updatePhysics, sees the value
     * from the previous frame. During the speech box it returns first and leaves targetIndex as it
     * was.
     */
    public void drawPocketed() {
        if (gameState == 3 && BilliardsScreen.versusMode) {
            return;
        }
        for (int i = 1; i < ballCount; i++) {
            if (ballActive[i] != 0) {
                // ballSprites[3 * i - 2] is frame 1 of ball i.
                canvas.drawSpriteCentered(pocketedX + 5, 10, ballSprites[3 * i - 2].width, ballSprites[3 * i - 2].height, 0, 0, ballSprites[3 * i - 2]);
                targetIndex = i;
                break;
            }
        }

        // Each side's pocketed balls stack upward 10 px apart, starting from pocketedBottom - 12.
        for (int i = 0; i < playerPocketed.length; i++) {
            if (playerPocketed[i] != 0) {
                canvas.drawSpriteInRect(pocketedX, pocketedBottom - i * 10 - 12, ballSprites[3 * playerPocketed[i] - 2].width, ballSprites[3 * playerPocketed[i] - 2].height, 0, 0, ballSprites[3 * playerPocketed[i] - 2]);
            }
            if (cpuPocketed[i] != 0) {
                canvas.drawSpriteInRect(0, pocketedBottom - i * 10 - 12, ballSprites[3 * cpuPocketed[i] - 2].width, ballSprites[3 * cpuPocketed[i] - 2].height, 0, 0, ballSprites[3 * cpuPocketed[i] - 2]);
            }
        }

    }

    // In practice mode, leaves to the menu once every object ball is pocketed.
    public void checkWin() {
        // Acts only while canvas.menu.menuIndex is 0 and practice mode is on without versus mode.
        if (canvas.menu.menuIndex == 0) {
            if (BilliardsScreen.practiceMode) {
                if (!BilliardsScreen.versusMode) {
                    for (int i = 1; i < ballCount; i++) {
                        if (ballActive[i] != 0) {
                            return;
                        }
                    }
                    try {
                        canvas.menu.gameState = 0;
                        canvas.loadingView.enterScene(this, canvas.menu);
                    } catch (Exception ex) {
                    }
                    return;
                }
            }
        }
    }

    /**
     * Advances one frame of a fired shot: pockets, cushions and collisions, friction, and, once
     * nothing moves, the shot's outcome and the next turn. The outcome writes screenState,
     * playerTurn, speechKind, bonus and playerIndex, which render, drawSpeech and onKeyPressed
     * read.
     */
    public void updatePhysics() {
        if (gameState == 3 && BilliardsScreen.versusMode) {
            return;
        }
        if (shotDone) {
            // Setting gameState 0 each frame keeps the aiming stages from showing while the balls
            // roll.
            phase = 3;
            gameState = 0;
            int nearest = 0;
            int[][] checked = new int[ballCount][ballCount];
            // Pockets are tested on absolute positions, so one corner point and one side point
            // serve all four corners and both sides. Corners lie at (64.5, 93) px from the centre
            // and the sides at about (73.8, 0) px; a ball is in when its squared distance is under
            // 3r², about 8.7 px, or 2r², about 7.1 px.
            long cornerX = tableWidth - pocketSize;
            long cornerY = tableHeight - cushionSize;
            long sideX = tableWidth - pocketSize / 3;
            long sideY = 0L;
            // pocket the balls that reached a corner or side pocket
            for (int i = 0; i < ballCount; i++) {
                if (ballActive[i] == 1) {
                    long absX = Math.abs(ballPos[i][0]);
                    long absY = Math.abs(ballPos[i][1]);
                    if ((cornerX - absX) * (cornerX - absX) + (cornerY - absY) * (cornerY - absY) < 3 * ballRadius * ballRadius
                            || (sideX - absX) * (sideX - absX) + (sideY - absY) * (sideY - absY) < 2 * ballRadius * ballRadius) {
                        // A pocketed cue ball is only taken off here; it goes back on the table
                        // once all balls stop. An object ball goes into the first free slot of
                        // playerPocketed while playerTurn is set, otherwise of cpuPocketed.
                        ballActive[i] = 0;
                        if (i != 0) {
                            if (playerTurn) {
                                for (int j = 0; j < playerPocketed.length; j++) {
                                    if (playerPocketed[j] == 0) {
                                        playerPocketed[j] = i;
                                        break;
                                    }
                                }
                            }
                            if (!playerTurn) {
                                for (int j = 0; j < cpuPocketed.length; j++) {
                                    if (cpuPocketed[j] == 0) {
                                        cpuPocketed[j] = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // checked marks pairs already exchanged this frame, so the second ball of a pair does
            // not exchange again.
            for (int i = 0; i < ballCount; i++) {
                for (int j = 0; j < ballCount; j++) {
                    checked[i][j] = 0;
                }
            }
            // cushions and ball-to-ball collisions
            for (int i = 0; i < ballCount; i++) {
                if (ballActive[i] == 1) {
                    if (i >= ballCount) {
                        i = 0;
                    }
                    // Side cushions act only where |y| exceeds 1229 * ballRadius >> 10 = 6145
                    // units (6 px), leaving the side-pocket mouths open; top and bottom cushions
                    // act only where |x| is under 60928 units (59.5 px), leaving the corners open.
                    if (ballPos[i][0] > tableWidth - pocketSize - ballRadius && Math.abs(ballPos[i][1]) > 1229 * ballRadius >> 10) {
                        // The computer's cue ball touching a cushion while its target is still on
                        // the table sets foul, which stops its timed steps.
                        if (i == 0 && !playerTurn && ballActive[firstTarget] != 0) {
                            foul = true;
                        }
                        spinning = false;
                        // The ball goes back to the cushion line, and its speed reverses only if
                        // still heading out, keeping 817/1024: 2000 units becomes -1596.
                        ballPos[i][0] = tableWidth - pocketSize - ballRadius;
                        pauseCounter = baseDelay;
                        pauseLimit = baseDelay;
                        if (ballVelocity[i][0] > 0L) {
                            ballVelocity[i][0] = -bounceFactor * ballVelocity[i][0] >> 10;
                        }
                    } else if (ballPos[i][0] < -(tableWidth - pocketSize - ballRadius) && Math.abs(ballPos[i][1]) > 1229 * ballRadius >> 10) {
                        if (i == 0 && !playerTurn && ballActive[firstTarget] != 0) {
                            foul = true;
                        }
                        spinning = false;
                        ballPos[i][0] = -(tableWidth - pocketSize - ballRadius);
                        pauseCounter = baseDelay;
                        pauseLimit = baseDelay;
                        if (ballVelocity[i][0] < 0L) {
                            ballVelocity[i][0] = -bounceFactor * ballVelocity[i][0] >> 10;
                        }
                    } else if (ballPos[i][1] > tableHeight - cushionSize - ballRadius && Math.abs(ballPos[i][0]) < tableWidth - pocketSize - ballRadius) {
                        if (i == 0 && !playerTurn && ballActive[firstTarget] != 0) {
                            foul = true;
                        }
                        spinning = false;
                        ballPos[i][1] = tableHeight - cushionSize - ballRadius;
                        pauseCounter = baseDelay;
                        pauseLimit = baseDelay;
                        if (ballVelocity[i][1] > 0L) {
                            ballVelocity[i][1] = -bounceFactor * ballVelocity[i][1] >> 10;
                        }
                    } else if (ballPos[i][1] < -(tableHeight - cushionSize - ballRadius) && Math.abs(ballPos[i][0]) < tableWidth - pocketSize - ballRadius) {
                        if (i == 0 && !playerTurn && ballActive[firstTarget] != 0) {
                            foul = true;
                        }
                        spinning = false;
                        ballPos[i][1] = -(tableHeight - cushionSize - ballRadius);
                        pauseCounter = baseDelay;
                        pauseLimit = baseDelay;
                        if (ballVelocity[i][1] < 0L) {
                            ballVelocity[i][1] = -bounceFactor * ballVelocity[i][1] >> 10;
                        }
                    } else {
                        // The search takes the closest ball under a squared distance of 8r², about
                        // 14 px; only one under 4r², centres 10 px apart or closer, counts as a
                        // hit.
                        long bestDist = 8 * ballRadius * ballRadius;
                        for (int j = 0; j < ballCount; j++) {
                            if (ballActive[j] == 1 && i != j && checked[i][j] == 0) {
                                long dist = (ballPos[i][0] - ballPos[j][0]) * (ballPos[i][0] - ballPos[j][0])
                                        + (ballPos[i][1] - ballPos[j][1]) * (ballPos[i][1] - ballPos[j][1]);
                                if (dist < bestDist) {
                                    if (i == 0) {
                                        contactCount++;
                                    }
                                    bestDist = dist;
                                    nearest = j;
                                }
                            }
                        }
                        if (bestDist <= 4 * ballRadius * ballRadius) {
                            // The computer's cue ball touching any ball other than targetIndex
                            // sets foul.
                            if (i == 0 && nearest != targetIndex && !playerTurn) {
                                foul = true;
                            }
                            spinning = false;
                            // The moving ball is set back to exactly 2r from the other along the
                            // line of centres, so they no longer overlap before the exchange.
                            int hitAngle = GameData.normalizeAngle(GameData.atan2((int) (ballPos[nearest][0] - ballPos[i][0]), (int) (ballPos[nearest][1] - ballPos[i][1])));
                            ballPos[i][0] = ballPos[nearest][0] - (2 * ballRadius * GameData.cos(hitAngle) >> 10);
                            ballPos[i][1] = ballPos[nearest][1] - (2 * ballRadius * GameData.sin(hitAngle) >> 10);
                            long[] normal = new long[2];
                            long[] restI = new long[2];
                            long[] restJ = new long[2];
                            long[] swapI = new long[2];
                            long[] swapJ = new long[2];
                            normal[0] = ballPos[nearest][0] - ballPos[i][0];
                            normal[1] = ballPos[nearest][1] - ballPos[i][1];
                            long length = GameData.sqrt(GameData.dot(normal, normal));
                            if (length > 0L) {
                                GameData.vecScalarOp(normal, normal, 4, length);
                            }
                            // exchange the velocity components along the line of centres
                            long speedI = GameData.dot(ballVelocity[i], normal);
                            long speedJ = GameData.dot(ballVelocity[nearest], normal);
                            GameData.vecScalarOp(restI, normal, 3, speedI);
                            GameData.vecOp(restI, ballVelocity[i], 2, restI);
                            GameData.vecScalarOp(restJ, normal, 3, speedJ);
                            GameData.vecOp(restJ, ballVelocity[nearest], 2, restJ);
                            // The exchange runs only while the balls close along the normal,
                            // speedI above speedJ, so touching balls that are already parting keep
                            // their velocities.
                            if (speedI - speedJ > 0L) {
                                GameData.vecScalarOp(swapI, normal, 3, speedJ);
                                GameData.vecOp(ballVelocity[i], restI, 1, swapI);
                                GameData.vecScalarOp(swapJ, normal, 3, speedI);
                                GameData.vecOp(ballVelocity[nearest], restJ, 1, swapJ);
                                checked[nearest][i] = 1;
                                checked[i][nearest] = 1;
                            }
                            // firstBall records the first ball the cue ball hit in this shot.
                            if (BilliardsScreen.versusMode) {
                                if (i == 0 && firstShot) {
                                    firstShot = false;
                                    firstBall = nearest;
                                }
                                // the computer sometimes sends its target ball straight at the chosen pocket
                                if ((canvas.menu.cpuPlayer == 0 && Math.abs(random.nextInt() % 3) == 0
                                        || canvas.menu.cpuPlayer == 1 && Math.abs(random.nextInt() % 3) == 0
                                        || canvas.menu.cpuPlayer == 2 && Math.abs(random.nextInt() % 2) == 0) && i == 0 && targetIndex == nearest
                                        && !foul && !playerTurn) {
                                    // Math.abs(nextInt() % 3) falls in 0..2, so this fires about 1
                                    // time in 3 for cpuPlayer 0 or 1, and about 1 in 2 for
                                    // cpuPlayer 2. The target ball gets a unit vector towards
                                    // pocket aimIndex - 1 times (6 - cpuPlayer) * 1024; for
                                    // cpuPlayer 1 that is 5120 units (5 px) per frame. aimIndex
                                    // must already hold 1..6 from choosePocket. Setting foul
                                    // limits this to once per shot.
                                    foul = true;
                                    long pocketDist = GameData.sqrt(GameData.square(GameData.pockets[aimIndex - 1][0] - tableOffsetX - ballPos[targetIndex][0])
                                            + GameData.square(GameData.pockets[aimIndex - 1][1] - tableOffsetY - ballPos[targetIndex][1]));
                                    ballVelocity[nearest][0] = (GameData.pockets[aimIndex - 1][0] - tableOffsetX - ballPos[targetIndex][0] << 20) / pocketDist * (6 - canvas.menu.cpuPlayer) >> 10;
                                    ballVelocity[nearest][1] = (GameData.pockets[aimIndex - 1][1] - tableOffsetY - ballPos[targetIndex][1] << 20) / pocketDist * (6 - canvas.menu.cpuPlayer) >> 10;
                                }
                            }
                            pauseCounter = baseDelay;
                            pauseLimit = baseDelay;
                            // A draw shot: a hit below centre reverses the cue ball at its first
                            // contact. Clearing drawShotPending stops later hits in the same shot
                            // from reversing it again. At full power backPower is (7168 >> 10) *
                            // 2048 / 16 = 896. Only the y part is further scaled by the offset /
                            // 4, so an offset of 4 leaves it unchanged and 2 halves it.
                            if (i == 0 && cueY - cueBaseY > 0 && drawShotPending) {
                                aimAngle += 180;
                                aimAngle %= 360;
                                if (aimAngle < 0) {
                                    aimAngle += 360;
                                }
                                drawShotPending = false;
                                int backPower = (power >> 10) * powerScale / 16;
                                ballVelocity[0][0] = -backPower * GameData.cos(aimAngle << 10) >> 10;
                                if (aimAngle > 180 && aimAngle <= 270) {
                                    ballVelocity[0][1] = -backPower * (cueY - cueBaseY) / 4 * GameData.sin(aimAngle << 10) >> 10;
                                } else if (aimAngle >= 0 && aimAngle <= 90) {
                                    ballVelocity[0][1] = -backPower * (cueY - cueBaseY) / 4 * GameData.sin(aimAngle << 10) >> 10;
                                } else if (aimAngle > 90 && aimAngle <= 180) {
                                    ballVelocity[0][1] = -backPower * (cueY - cueBaseY) / 4 * GameData.sin(aimAngle << 10) >> 10;
                                } else if (aimAngle > 270 && aimAngle <= 360) {
                                    ballVelocity[0][1] = -backPower * (cueY - cueBaseY) / 4 * GameData.sin(aimAngle << 10) >> 10;
                                }
                            }
                            // The first cue-ball contact clears firstFrame. From then on moveBalls
                            // moves the object balls and drawBalls stops re-racking them.
                            // soundPending makes loader.play run once per shot.
                            if (i == 0) {
                                firstFrame = false;
                                if (soundPending) {
                                    soundPending = false;
                                    loader.play(false);
                                }
                            }
                        }
                    }
                    // A ball past the outer bounds leaves play without taking a pocket slot.
                    if (Math.abs(ballPos[i][0]) > tableWidth || Math.abs(ballPos[i][1]) > tableHeight) {
                        ballActive[i] = 0;
                    }
                }
            }
            // friction and cushion clamping
            for (int i = 0; i < ballCount; i++) {
                if (ballActive[i] == 1) {
                    // The cue ball keeps cueSpeed/1024 per frame, or 400/1024 while curving, and
                    // object balls keep ballSpeed/1024. At 1010 a speed of 7168 falls to 7069
                    // after one frame.
                    if (i == 0) {
                        if (!spinning) {
                            ballVelocity[i][0] = ballVelocity[i][0] * cueSpeed >> 10;
                            ballVelocity[i][1] = ballVelocity[i][1] * cueSpeed >> 10;
                        } else {
                            ballVelocity[i][0] = ballVelocity[i][0] * 400L >> 10;
                            ballVelocity[i][1] = ballVelocity[i][1] * 400L >> 10;
                        }
                    } else {
                        ballVelocity[i][0] = ballVelocity[i][0] * ballSpeed >> 10;
                        ballVelocity[i][1] = ballVelocity[i][1] * ballSpeed >> 10;
                    }
                    if (i < 0) {
                        i = 0;
                    }
                    if (i > ballCount - 1) {
                        i = ballCount - 1;
                    }
                    if (Math.abs(ballVelocity[i][0]) < stopThreshold && Math.abs(ballVelocity[i][1]) < stopThreshold) {
                        ballVelocity[i][0] = 0L;
                        ballVelocity[i][1] = 0L;
                    }
                    if (ballPos[i][0] > tableWidth - pocketSize - ballRadius && Math.abs(ballPos[i][1]) > 1229 * ballRadius >> 10) {
                        ballPos[i][0] = tableWidth - pocketSize - ballRadius + 10;
                    } else if (ballPos[i][0] < -(tableWidth - pocketSize - ballRadius) && Math.abs(ballPos[i][1]) > 1229 * ballRadius >> 10) {
                        ballPos[i][0] = -(tableWidth - pocketSize - ballRadius) - 10;
                        pauseCounter = baseDelay;
                        pauseLimit = baseDelay;
                    } else if (ballPos[i][1] > tableHeight - cushionSize - ballRadius && Math.abs(ballPos[i][0]) < tableWidth - pocketSize - ballRadius) {
                        ballPos[i][1] = tableHeight - cushionSize - ballRadius + 10;
                        pauseCounter = baseDelay;
                        pauseLimit = baseDelay;
                    } else if (ballPos[i][1] < -(tableHeight - cushionSize - ballRadius) && Math.abs(ballPos[i][0]) < tableWidth - pocketSize - ballRadius) {
                        ballPos[i][1] = -(tableHeight - cushionSize - ballRadius) - 10;
                        pauseCounter = baseDelay;
                        pauseLimit = baseDelay;
                    }
                }
            }
            // moving stops at the first active ball with any speed; reaching ballCount means all
            // have stopped.
            int moving;
            for (moving = 0; moving < ballCount && (ballActive[moving] != 1 || ballVelocity[moving][0] == 0L && ballVelocity[moving][1] == 0L); moving++) {
            }
            if (moving < ballCount) {
                shotDone = true;
                return;
            }
            // every ball has stopped: decide the outcome of the shot
            if (BilliardsScreen.versusMode) {
                // The shot pots when firstTarget has left the table. Keeping the turn also needs
                // the cue ball on the table, while the player's bonus counts either way.
                if (firstTarget == -1) {
                    firstTarget = 0;
                }
                speechKind = 2;
                if (ballActive[firstTarget] == 0) {
                    if (!playerTurn && ballActive[0] != 0) {
                        speechKind = 1;
                        cpuExtraTurns++;
                    }
                    if (playerTurn && ballActive[0] != 0) {
                        speechKind = 1;
                        playerExtraTurns++;
                    }
                    if (playerTurn) {
                        if (!bonusActive) {
                            bonus += 200;
                        } else {
                            bonus += 300;
                        }
                    }
                }
                // firstLeft is the lowest-numbered object ball still on the table, or 10 when none
                // is left.
                byte firstLeft;
                for (firstLeft = 1; firstLeft < ballCount && ballActive[firstLeft] == 0; firstLeft++) {
                }
                // Ball 9 going down while others remain ends the round: screens 2 or 4 after the
                // player's shot, screens 1 or 3 after the computer's. playerIndex moves from
                // cpuPlayer to thirdPlayer between the two rounds, and screens 3 and 4 belong
                // to the round against thirdPlayer.
                if (firstLeft < 10 && ballActive[9] == 0) {
                    System.out.println("portrait:" + playerIndex + " object" + canvas.menu.cpuPlayer);
                    if (playerTurn) {
                        if (playerIndex == canvas.menu.cpuPlayer) {
                            System.out.println("portrait2:" + playerIndex);
                            playerIndex = canvas.menu.thirdPlayer;
                            screenState = 2;
                        } else if (playerIndex == canvas.menu.thirdPlayer) {
                            screenState = 4;
                        }
                        playerWon = false;
                        return;
                    }
                    if (playerIndex == canvas.menu.cpuPlayer) {
                        playerIndex = canvas.menu.thirdPlayer;
                        screenState = 1;
                    } else if (playerIndex == canvas.menu.thirdPlayer) {
                        screenState = 3;
                    }
                    playerWon = true;
                    leaving = 1;
                    return;
                }
                // With all object balls gone, the side that shot wins the round.
                if (firstLeft >= 10) {
                    if (playerTurn) {
                        playerWon = true;
                        leaving = 1;
                        if (playerIndex == canvas.menu.cpuPlayer) {
                            playerIndex = canvas.menu.thirdPlayer;
                            screenState = 1;
                        } else if (playerIndex == canvas.menu.thirdPlayer) {
                            screenState = 3;
                        }
                        return;
                    }
                    if (playerIndex == canvas.menu.cpuPlayer) {
                        playerIndex = canvas.menu.thirdPlayer;
                        screenState = 2;
                    } else if (playerIndex == canvas.menu.thirdPlayer) {
                        screenState = 4;
                    }
                    playerWon = false;
                    return;
                }
                // Each extra-turn counter rises by one on a pot and falls by one here, so both are
                // back at 0 after every shot. A player pot keeps the turn and sets bonusActive;
                // otherwise the turn passes. Each hand-over leaves foul false when the computer
                // shoots next and true when the player does.
                if (playerExtraTurns > 0) {
                    bonusActive = true;
                    foul = true;
                    playerTurn = true;
                    playerExtraTurns--;
                    if (playerExtraTurns < 0) {
                        playerExtraTurns = 0;
                    }
                } else if (cpuExtraTurns > 0) {
                    foul = false;
                    playerTurn = false;
                    cpuExtraTurns--;
                    if (cpuExtraTurns < 0) {
                        cpuExtraTurns = 0;
                    }
                } else if (playerTurn && playerExtraTurns == 0 && cpuExtraTurns == 0) {
                    foul = false;
                    playerTurn = false;
                    bonusActive = false;
                } else if (!playerTurn && playerExtraTurns == 0 && cpuExtraTurns == 0) {
                    foul = true;
                    playerTurn = true;
                    bonusActive = false;
                }
            }
            // Outside versus play, potting ball 9 ends the game and returns to the menu.
            if (!BilliardsScreen.versusMode) {
                if (ballActive[9] == 0) {
                    playerWon = false;
                    pauseMenu = true;
                    leaving = 1;
                    canvas.menu.gameState = 0;
                    BilliardsScreen.versusMode = false;
                    BilliardsScreen.practiceMode = false;
                    try {
                        canvas.loadingView.enterScene(this, canvas.menu);
                    } catch (Exception ex) {
                    }
                    return;
                }
            }
            // respot the cue ball on the first free spot
            if (ballActive[0] == 0) {
                ballActive[0] = 1;
                ballVelocity[0][0] = 0L;
                ballVelocity[0][1] = 0L;
                ballPos[0][0] = 0L;
                ballPos[0][1] = -2 * tableHeight / 5;
                int blocked = 0;
                for (int j = 1; j < 10; j++) {
                    if (ballActive[j] == 1 && GameData.distance(ballPos[0][0], ballPos[0][1], ballPos[j][0], ballPos[j][1]) <= 2 * ballRadius) {
                        blocked = 1;
                        break;
                    }
                }
                if (blocked == 1) {
                    ballPos[0][0] = -15360L;
                    ballPos[0][1] = -2 * tableHeight / 5 - 5120;
                    for (int j = 1; j < 10; j++) {
                        if (ballActive[j] == 1 && GameData.distance(ballPos[0][0], ballPos[0][1], ballPos[j][0], ballPos[j][1]) <= 2 * ballRadius) {
                            blocked = 1;
                            break;
                        }
                        blocked = 0;
                    }
                }
                if (blocked == 1) {
                    ballPos[0][0] = 15360L;
                    ballPos[0][1] = -2 * tableHeight / 5 - 5120;
                    for (int j = 1; j < 10; j++) {
                        if (ballActive[j] == 1 && GameData.distance(ballPos[0][0], ballPos[0][1], ballPos[j][0], ballPos[j][1]) <= 2 * ballRadius) {
                            blocked = 1;
                            break;
                        }
                        blocked = 0;
                    }
                }
                if (blocked == 1) {
                    ballPos[0][0] = -15360L;
                    ballPos[0][1] = -2 * tableHeight / 5 - 10240;
                    for (int j = 1; j < 10; j++) {
                        if (ballActive[j] == 1 && GameData.distance(ballPos[0][0], ballPos[0][1], ballPos[j][0], ballPos[j][1]) <= 2 * ballRadius) {
                            blocked = 1;
                            break;
                        }
                        blocked = 0;
                    }
                }
                if (blocked == 1) {
                    ballPos[0][0] = 15360L;
                    ballPos[0][1] = -2 * tableHeight / 5 - 10240;
                    for (int j = 1; j < 10; j++) {
                        if (ballActive[j] == 1 && GameData.distance(ballPos[0][0], ballPos[0][1], ballPos[j][0], ballPos[j][1]) <= 2 * ballRadius) {
                            blocked = 1;
                            break;
                        }
                        blocked = 0;
                    }
                }
                if (blocked == 1) {
                    ballPos[0][0] = 20480L;
                    ballPos[0][1] = -2 * tableHeight / 5 - 10240;
                }
            }
            // Shot over: the per-shot state is cleared and the stick goes back to 270 degrees, the
            // hit point to centre and cueSpeed to 1010.
            firstShot = true;
            firstBall = -1;
            contactCount = 0;
            phase = 3;
            gameState = 0;
            // In versus mode the game waits in gameState 3 so drawSpeech shows the box; drawSpeech
            // sets gameState 0 and phase 3 when it finishes.
            if (BilliardsScreen.versusMode) {
                phase = 5;
                gameState = 3;
            }
            powerTimer = 0L;
            shotDone = false;
            setAim(270);
            aimAngle = 270;
            cueSpeed = 1010;
            cueX = cueBaseX;
            cueY = cueBaseY;
            spinning = false;
            // The aim ranges depend on the new positions, so they are rebuilt for drawAimLine.
            try {
                computeBallRanges();
            } catch (Exception ex) {
            }
            if (BilliardsScreen.practiceMode) {
                speechKind = 0;
                playerTurn = true;
            }
            // On the computer's turn choosePocket picks aimIndex and aimAtPocket sets the cue-ball
            // velocity and targetAngle now; the shot then waits for the speech, the stick turn and
            // the power timer. A failure is caught and skips the rest.
            if (BilliardsScreen.versusMode && !playerTurn) {
                try {
                    choosePocket();
                    aimAtPocket();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Adds each ball's velocity to its position once per frame while a shot runs. Before the first
     * cue-ball contact only the cue ball moves, matching the re-racking in drawBalls.
     */
    public void moveBalls() {
        if (gameState == 3 && BilliardsScreen.versusMode) {
            return;
        }
        if (!shotDone) {
            return;
        }
        for (int i = 0; i < ballCount; i++) {
            if (i == 0) {
                ballPos[i][0] += ballVelocity[i][0];
                ballPos[i][1] += ballVelocity[i][1];
            } else if (!firstFrame) {
                ballPos[i][0] += ballVelocity[i][0];
                ballPos[i][1] += ballVelocity[i][1];
            }
        }
    }

    // Picks the pocket whose direction from the target ball best lines up with the cue ball.
    public void choosePocket() {
        // cueAngle is the direction from the target ball to the cue ball, in 1024ths of a degree.
        // Each pocket's cost is the angle between that and the direction to the pocket, so 180
        // degrees means the pocket lies straight beyond the target as seen from the cue ball.
        int cueAngle = GameData.normalizeAngle(GameData.atan2((int) (ballPos[0][0] - ballPos[targetIndex][0]), (int) (ballPos[0][1] - ballPos[targetIndex][1])));
        for (int i = 0; i < 6; i++) {
            long pocketAngle = GameData.normalizeAngle(GameData.atan2((int) (GameData.pockets[i][0] - tableOffsetX - ballPos[targetIndex][0]),
                    (int) (GameData.pockets[i][1] - tableOffsetY - ballPos[targetIndex][1])));
            if (pocketAngle > 184320L && cueAngle <= 92160) {
                // With the pocket above 180° and the cue direction at most 90°, the angle is
                // measured across 0°; a cue at 10° and a pocket at 350° give 20°. Either way a
                // difference over 180° is folded back below: a cue at 80° and a pocket at 200°
                // give 120°.
                pathCost[i] = Math.abs(cueAngle + (368640L - pocketAngle));
            } else {
                pathCost[i] = Math.abs(cueAngle - GameData.normalizeAngle((int) pocketAngle));
                pathCost[i] = GameData.normalizeAngle((int) pathCost[i]);
            }
            if (pathCost[i] > 184320L) {
                pathCost[i] = 368640L - pathCost[i];
            }
            unsortedCost[i] = pathCost[i];
        }
        // unsortedCost keeps the unsorted costs so the pocket matching pathCost[5] can be found
        // after sorting. aimIndex is one-based, the first match wins a tie, and 0 means no pocket
        // has been chosen.
        GameData.sort(pathCost);
        int i = 0;
        while (i < unsortedCost.length) {
            if (unsortedCost[i] != pathCost[5]) {
                i++;
                continue;
            }
            aimIndex = i + 1;
            for (int j = 0; j < unsortedCost.length; j++) {
                unsortedCost[j] = 0L;
            }
            break;
        }
    }

    // Sets the computer's cue ball velocity and stick angle towards the chosen pocket.
    public void aimAtPocket() {
        // contactX and contactY are the ghost-ball spot: 2 * (ballRadius >> 10) = 10 px back from
        // the target centre, on the side away from the chosen pocket, with cos and sin giving
        // 1024ths. aimIndex must already be 1 to 6.
        System.out.println(targetIndex + " sdf " + aimIndex);
        long contactX = ballPos[targetIndex][0] - 2 * (ballRadius >> 10) * GameData.cos(GameData.atan2((int) (GameData.pockets[aimIndex - 1][0] - tableOffsetX - ballPos[targetIndex][0]),
                (int) (GameData.pockets[aimIndex - 1][1] - tableOffsetY - ballPos[targetIndex][1])));
        long contactY = ballPos[targetIndex][1] - 2 * (ballRadius >> 10) * GameData.sin(GameData.atan2((int) (GameData.pockets[aimIndex - 1][0] - tableOffsetX - ballPos[targetIndex][0]),
                (int) (GameData.pockets[aimIndex - 1][1] - tableOffsetY - ballPos[targetIndex][1])));
        long dist = GameData.sqrt(GameData.square(contactX - ballPos[0][0]) + GameData.square(contactY - ballPos[0][1]));
        // Speed is (6 - cpuPlayer) px per frame: shifting by 40 and then 30 turns the unit
        // vector into 1024ths. Offsets near 2^18 units still fit a long after << 40 (2^58). A zero
        // dist throws, and the caller catches it.
        ballVelocity[0][0] = (contactX - ballPos[0][0] << 40) / dist * (6 - canvas.menu.cpuPlayer) >> 30;
        ballVelocity[0][1] = (contactY - ballPos[0][1] << 40) / dist * (6 - canvas.menu.cpuPlayer) >> 30;
        // targetAngle points from the contact spot back to the cue ball, the side the stick is
        // drawn on, so the shown stick matches the velocity set above; shifting by 10 turns
        // 1024ths of a degree into degrees.
        targetAngle = GameData.atan2((int) (ballPos[0][0] - contactX), (int) (ballPos[0][1] - contactY)) >> 10;
        angleTarget = 270;
        System.out.println("the stick angle AI is" + targetAngle);
    }

    // For each object ball, the range of aim angles from the cue ball that would hit it.
    public void computeBallRanges() {
        // Each range is 20 degrees wide, centred on the direction from the cue ball to the ball: a
        // ball at 5 degrees gives 355 to 15, where the end is below the start, the wrapped case
        // drawAimLine tests. A ball whose calculation throws keeps the range 0 to 0.
        for (int i = 1; i < ballCount; i++) {
            ballRange[i - 1][0] = 0L;
            ballRange[i - 1][1] = 0L;
            try {
                long dist = GameData.distance(ballPos[i][0], ballPos[i][1], ballPos[0][0], ballPos[0][1]);
                long direction = GameData.atan2(GameData.divide((int) (ballPos[i][0] - ballPos[0][0]), (int) dist),
                        GameData.divide((int) (ballPos[i][1] - ballPos[0][1]), (int) dist));
                // 10240 is 10 degrees in 1024ths.
                long halfWidth = 10240L;
                ballRange[i - 1][0] = GameData.normalizeAngle((int) (direction - halfWidth));
                ballRange[i - 1][1] = GameData.normalizeAngle((int) (ballRange[i - 1][0] + 2L * halfWidth));
            } catch (Exception ex) {
            }
        }
    }

    // Draws the ghost ball where the cue ball would meet the nearest ball in the aim direction.
    public void drawAimLine() {
        // The travel direction is aimAngle - 180, in 1024ths of a degree. Every object ball whose
        // range holds it is a candidate, and the nearest by centre distance wins; with no
        // candidate nearBall stays 0 and no ghost ball is drawn.
        nearBall = 0;
        minDist = 999999999L;
        for (int i = 1; i < ballCount; i++) {
            ballInRange[i - 1] = 0;
        }
        for (int i = 1; i < ballCount; i++) {
            // A range whose end is below its start wraps past 360 degrees, so the direction counts
            // when it is above the start or below the end.
            if (ballRange[i - 1][1] < ballRange[i - 1][0] && (GameData.normalizeAngle(aimAngle - 180 << 10) >= GameData.normalizeAngle((int) ballRange[i - 1][0])
                    && GameData.normalizeAngle(aimAngle - 180 << 10) <= 368640 || GameData.normalizeAngle(aimAngle - 180 << 10) >= 0 && GameData.normalizeAngle(aimAngle - 180 << 10) <= ballRange[i - 1][1])) {
                ballInRange[i - 1] = 1;
            }
            if (GameData.normalizeAngle(aimAngle - 180 << 10) >= ballRange[i - 1][0] && GameData.normalizeAngle(aimAngle - 180 << 10) <= ballRange[i - 1][1]) {
                ballInRange[i - 1] = 1;
            }
        }
        for (int i = 1; i < ballCount; i++) {
            if (ballInRange[i - 1] == 1) {
                long dist = GameData.distance(ballPos[i][0], ballPos[i][1], ballPos[0][0], ballPos[0][1]);
                if (dist < minDist) {
                    minDist = dist;
                    nearBall = i;
                }
            }
        }
        // The ghost ball sits at the centre distance minus 2r along the travel direction: a ball
        // 40 px away puts it 30 px out.
        long ghostX = ballPos[0][0] + tableOffsetX
                + ((GameData.distance(ballPos[nearBall][0], ballPos[nearBall][1], ballPos[0][0], ballPos[0][1]) - 2 * ballRadius) * GameData.cos(GameData.normalizeAngle(aimAngle - 180 << 10)) >> 10);
        long ghostY = ballPos[0][1] + tableOffsetY
                + ((GameData.distance(ballPos[nearBall][0], ballPos[nearBall][1], ballPos[0][0], ballPos[0][1]) - 2 * ballRadius) * GameData.sin(GameData.normalizeAngle(aimAngle - 180 << 10)) >> 10);
        if (nearBall != 0) {
            canvas.drawSpriteCentered((int) (ghostX >> 10), (int) (ghostY >> 10), spriteGhostBall.width, spriteGhostBall.height, 0, 0, spriteGhostBall);
        }
    }

    public void noop() {
    }

    // Draws the guide line from the cue ball to the cushion and its reflection.
    public void drawGuide() {
        canvas.graphics.setColor(200, 200, 200);
        LongPoint point = new LongPoint();
        try {
            // A travel direction from 180 to 360 degrees is tried against the top rail at y 11 px,
            // with x found from the cotangent. When x lands between 30 and 146 px, the line is
            // drawn to it, plus a second line from there through the cue ball mirrored across that
            // x, extended 200 px, which shows the bounce.
            if (GameData.normalizeAngle(aimAngle - 180 << 10) >= 184320 && GameData.normalizeAngle(aimAngle - 180 << 10) <= 368640) {
                point.xPos = ballPos[0][0] + tableOffsetX - ((ballPos[0][1] + tableOffsetY - 11264L)
                        * ((GameData.cos(GameData.normalizeAngle(aimAngle - 180 << 10)) << 20) / GameData.sin(GameData.normalizeAngle(aimAngle - 180 << 10)) >> 10) >> 10);
                point.yPos = 11264L;
                if (point.xPos >= 30720L && point.xPos <= 149504L) {
                    long mirrorX = 2L * point.xPos - (int) (ballPos[0][0] + tableOffsetX);
                    long mirrorY = (int) (ballPos[0][1] + tableOffsetY);
                    // At exactly 270 degrees only the direct line is drawn.
                    if (GameData.normalizeAngle(aimAngle - 180 << 10) != 276480) {
                        canvas.graphics.drawLine((int) point.xPos >> 10, (int) point.yPos >> 10,
                                (int) (mirrorX + 200 * GameData.cos(GameData.atan2((int) (mirrorX - point.xPos), (int) (mirrorY - point.yPos)))) >> 10,
                                (int) (mirrorY + 200 * GameData.sin(GameData.atan2((int) (mirrorX - point.xPos), (int) (mirrorY - point.yPos)))) >> 10);
                    }
                    canvas.graphics.drawLine((int) (ballPos[0][0] + tableOffsetX >> 10), (int) (ballPos[0][1] + tableOffsetY >> 10), (int) point.xPos >> 10,
                            (int) point.yPos >> 10);
                    return;
                }
            }
            // Directions from 0 to 180 degrees try the bottom rail at y 197 px with the same x
            // range.
            if (GameData.normalizeAngle(aimAngle - 180 << 10) >= 0 && GameData.normalizeAngle(aimAngle - 180 << 10) <= 184320) {
                point.xPos = ballPos[0][0] + tableOffsetX - ((ballPos[0][1] + tableOffsetY - 201728L)
                        * ((GameData.cos(GameData.normalizeAngle(aimAngle - 180 << 10)) << 20) / GameData.sin(GameData.normalizeAngle(aimAngle - 180 << 10)) >> 10) >> 10);
                point.yPos = 201728L;
                if (point.xPos >= 30720L && point.xPos <= 149504L) {
                    long mirrorX = 2L * point.xPos - (int) (ballPos[0][0] + tableOffsetX);
                    long mirrorY = (int) (ballPos[0][1] + tableOffsetY);
                    if (GameData.normalizeAngle(aimAngle - 180 << 10) != 92160) {
                        canvas.graphics.drawLine((int) point.xPos >> 10, (int) point.yPos >> 10,
                                (int) (mirrorX + 200 * GameData.cos(GameData.atan2((int) (mirrorX - point.xPos), (int) (mirrorY - point.yPos)))) >> 10,
                                (int) (mirrorY + 200 * GameData.sin(GameData.atan2((int) (mirrorX - point.xPos), (int) (mirrorY - point.yPos)))) >> 10);
                    }
                    canvas.graphics.drawLine((int) (ballPos[0][0] + tableOffsetX >> 10), (int) (ballPos[0][1] + tableOffsetY >> 10), (int) point.xPos >> 10,
                            (int) point.yPos >> 10);
                    return;
                }
            }
            // Directions from 90 to 270 degrees try the left rail at x 22 px. y must fall between
            // 23 and 95 px or between 113 and 188 px, which leaves out the side pocket near the
            // middle, and the bounce mirrors the cue ball's y in the hit point.
            if (GameData.normalizeAngle(aimAngle - 180 << 10) >= 92160 && GameData.normalizeAngle(aimAngle - 180 << 10) <= 276480) {
                point.xPos = 22528L;
                point.yPos = ballPos[0][1] + tableOffsetY - ((ballPos[0][0] + tableOffsetX - 22528L)
                        * ((GameData.sin(GameData.normalizeAngle(aimAngle - 180 << 10)) << 20) / GameData.cos(GameData.normalizeAngle(aimAngle - 180 << 10)) >> 10) >> 10);
                if (point.yPos >= 23552L && point.yPos <= 97280L || point.yPos >= 115712L && point.yPos <= 192512L) {
                    long mirrorX = ballPos[0][0] + tableOffsetX;
                    long mirrorY = 2L * point.yPos - (int) (ballPos[0][1] + tableOffsetY);
                    if (GameData.normalizeAngle(aimAngle - 180 << 10) != 184320) {
                        canvas.graphics.drawLine((int) point.xPos >> 10, (int) point.yPos >> 10,
                                (int) (mirrorX + 200 * GameData.cos(GameData.atan2((int) (mirrorX - point.xPos), (int) (mirrorY - point.yPos)))) >> 10,
                                (int) (mirrorY + 200 * GameData.sin(GameData.atan2((int) (mirrorX - point.xPos), (int) (mirrorY - point.yPos)))) >> 10);
                    }
                    canvas.graphics.drawLine((int) (ballPos[0][0] + tableOffsetX >> 10), (int) (ballPos[0][1] + tableOffsetY >> 10), (int) point.xPos >> 10,
                            (int) point.yPos >> 10);
                    return;
                }
            }
            // Directions from 270 through 360 to 90 degrees try the right rail at x 153 px with
            // the same y ranges.
            if (GameData.normalizeAngle(aimAngle - 180 << 10) >= 276480 && GameData.normalizeAngle(aimAngle - 180 << 10) <= 368640
                    || GameData.normalizeAngle(aimAngle - 180 << 10) >= 0 && GameData.normalizeAngle(aimAngle - 180 << 10) <= 92160) {
                point.xPos = 156672L;
                point.yPos = ballPos[0][1] + tableOffsetY - ((ballPos[0][0] + tableOffsetX - 156672L)
                        * ((GameData.sin(GameData.normalizeAngle(aimAngle - 180 << 10)) << 20) / GameData.cos(GameData.normalizeAngle(aimAngle - 180 << 10)) >> 10) >> 10);
                if (point.yPos >= 23552L && point.yPos <= 97280L || point.yPos >= 115712L && point.yPos <= 192512L) {
                    long mirrorX = ballPos[0][0] + tableOffsetX;
                    long mirrorY = 2L * point.yPos - (int) (ballPos[0][1] + tableOffsetY);
                    if (GameData.normalizeAngle(aimAngle - 180 << 10) != 184320) {
                        canvas.graphics.drawLine((int) point.xPos >> 10, (int) point.yPos >> 10,
                                (int) (mirrorX + 200 * GameData.cos(GameData.atan2((int) (mirrorX - point.xPos), (int) (mirrorY - point.yPos)))) >> 10,
                                (int) (mirrorY + 200 * GameData.sin(GameData.atan2((int) (mirrorX - point.xPos), (int) (mirrorY - point.yPos)))) >> 10);
                    }
                    canvas.graphics.drawLine((int) (ballPos[0][0] + tableOffsetX >> 10), (int) (ballPos[0][1] + tableOffsetY >> 10), (int) point.xPos >> 10,
                            (int) point.yPos >> 10);
                    return;
                }
            }
        } catch (Exception ex) {
        }
        // When no rail point falls in range, or a division by a zero sine or cosine throws, a
        // straight 208-px line is drawn along the travel direction.
        cueDir[0] = ballPos[0][0] + tableOffsetX + (212992 * GameData.cos(GameData.normalizeAngle(aimAngle - 180 << 10)) >> 10);
        cueDir[1] = ballPos[0][1] + tableOffsetY + (212992 * GameData.sin(GameData.normalizeAngle(aimAngle - 180 << 10)) >> 10);
        canvas.graphics.drawLine((int) (ballPos[0][0] + tableOffsetX >> 10), (int) (ballPos[0][1] + tableOffsetY >> 10), (int) (cueDir[0] >> 10),
                (int) (cueDir[1] >> 10));
    }

    /**
     * Returns the first n characters of src, or all of it when shorter; n of zero or less gives an
     * empty string.
     */
    private String prefix(String src, int n) {
        int total = src.length();
        StringBuffer sb = new StringBuffer();

        for (int i = 0; (i < total) && (i < n); ++i) {
            sb.append(src.charAt(i));
        }

        return sb.toString();
    }
    /**
     * Multi-tap state per letter key: the index of the next letter and the time of the last press.
     * Times start at 0, so the first press of each key begins a new letter.
     */
    public int keyIndex0;
    private long keyTime0;
    /**
     * Window in milliseconds within which a repeat press cycles the letter.
     */
    public static long keyTimeout = 600L;
    private int keyIndex1;
    private long keyTime1;
    public int keyIndex2;
    private long keyTime2;
    private int keyIndex3;
    public long keyTime3;
    public int keyIndex4;
    private long keyTime4;
    public int keyIndex5;
    private long keyTime5;
    public int keyIndex6;
    private long keyTime6;
    public int keyIndex7;
    private long keyTime7;
    /**
     * Name typed on the entry screen, saved with the score when fire confirms.
     */
    public String nameText;
    /**
     * Pixel width of nameText in the small system font; no new letter is added once it reaches
     * 110.
     */
    public int nameWidth;
    private int charWidth;
    private boolean charPending;
    private char lastChar;
    /**
     * Letters per key, in the order the switch in onInput uses them: up, 3, left, 5, right, 7,
     * down, 9.
     */
    private final char[][] keyChars = {
        {'A', 'B', 'C'},
        {'D', 'E', 'F'},
        {'G', 'H', 'I'},
        {'J', 'K', 'L'},
        {'M', 'N', 'O'},
        {'P', 'Q', 'R', 'S'},
        {'T', 'U', 'V'},
        {'W', 'X', 'Y', 'Z'}
    };
    /**
     * Letter to put in place of the last one on a quick repeat; the zero character means a new
     * letter.
     */
    public char inputChar;
    /**
     * First letter of the key for a new letter, or a space from key 0; zero means nothing to add.
     */
    char inputKey;

    // Adds the typed letter to the name, or replaces the last one when the same key is pressed again.
    public void updateChar() throws IOException {
        if (inputKey == 0) {
            return;
        }
        if (inputKey != 0) {
            int len = 0;
            if (nameText != null) {
                len = nameText.length();
            }
            // A name that begins with a character above U+4E00, in the CJK ideograph range, is
            // cleared before typing.
            if ((len > 0) && (nameText.charAt(0) > 0x4e00)) {
                nameText = "";
                len = 0;
            }
            StringBuffer sb = new StringBuffer();
            int i = 0;
            int w = charWidth;
            // Characters are copied while the running width from charWidth is under nameWidth; any
            // remainder is appended after the edit below.
            for (; (i < len) && (w < nameWidth); ++i) {
                w += Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth(nameText.charAt(i));
                sb.append(nameText.charAt(i));
            }
            // A new letter is appended unless the name is already 110 px wide.
            if (inputChar == 0) {
                if (nameWidth >= 110) {
                    return;
                }
                charPending = true;
                sb.append(inputKey);
            } else {
                if (charPending) {
                    lastChar = inputChar;
                    charPending = false;
                } else {
                    lastChar = inputChar;
                }
                // A repeat press rewrites the final character of the name, whichever key typed it.
                sb.setCharAt(sb.length() - 1, inputChar);
            }
            if (i < len) {
                sb.append(nameText.substring(i, len));
            }
            nameText = sb.toString();
            // The width is measured again so the 110-px limit applies to the next letter.
            nameWidth = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(nameText);
        }
    }

    /**
     * Multi-tap name entry. 2, 4, 6 and 8 arrive as the arrow codes that mapKey gives them, and each
     * letter key keeps its own index and time. A press within 600 ms of the last on the same key
     * cycles the letter: three quick presses of 3 give D, E, F, and a fourth wraps to D. A slower
     * press starts a new letter.
     */
    public void onInput(int key) throws IOException {
        switch (key) {
            case GameCanvas.KEY_FIRE:
            case GameCanvas.KEY_SOFT_LEFT:
                // Fire confirms the name: insertScore places bonus in the table and gives its
                // slot, and a -1 result skips the name and the write. Either way the name is
                // cleared and the menu is shown.
                if (leaving == 1 && playerWon) {
                    selectedScore = scoreTable.insertScore(bonus);
                    if (selectedScore != -1) {
                        scoreTable.setName(selectedScore, nameText == null ? "" : nameText.trim());
                        scoreTable.writeRecord();
                        nameText = "";
                    }
                    nameText = "";
                    pauseMenu = true;
                    screenState = 0;
                    canvas.menu.gameState = 0;
                    BilliardsScreen.versusMode = false;
                    BilliardsScreen.practiceMode = false;
                    try {
                        canvas.loadingView.enterScene(this, canvas.menu);
                    } catch (Exception ex) {
                    }
                    return;
                }
                break;
            case GameCanvas.KEY_SOFT_RIGHT:
                if (nameText != null) {
                    // Deletes the last character; an empty name stays empty. The next press
                    // then starts a new letter.
                    nameText = prefix(nameText, nameText.length() - 1);
                    keyTime0 = keyTime1 = keyTime2 = keyTime3 = keyTime4 = keyTime5 = keyTime6 = keyTime7 = 0;
                }

                break;
            case GameCanvas.KEY_UP:
                // KEY_UP gives A, B and C. The letter for a repeat is read before the timeout
                // test; a slow press resets it to the zero character and starts again at A, and
                // the index then moves on, wrapping after the last letter.
                inputChar = keyChars[0][keyIndex0];
                if (System.currentTimeMillis() - keyTime0 >= keyTimeout) {
                    inputKey = keyChars[0][0];
                    keyIndex0 = 0;
                    inputChar = '\0';
                }
                keyTime0 = System.currentTimeMillis();
                keyIndex0++;
                if (keyIndex0 > 2) {
                    keyIndex0 = 0;
                }
                updateChar();

                break;
            // Key 0 adds a space as a new character, subject to the same 110-px limit.
            case Canvas.KEY_NUM0:
                inputKey = ' ';
                inputChar = '\0';
                updateChar();
                break;
            case Canvas.KEY_NUM3:
                inputChar = keyChars[1][keyIndex1];
                if (System.currentTimeMillis() - keyTime1 >= keyTimeout) {
                    inputKey = keyChars[1][0];
                    keyIndex1 = 0;
                    inputChar = '\0';
                }
                keyTime1 = System.currentTimeMillis();
                keyIndex1++;
                if (keyIndex1 > 2) {
                    keyIndex1 = 0;
                }
                updateChar();
                break;
            case GameCanvas.KEY_LEFT:
                inputChar = keyChars[2][keyIndex2];
                if (System.currentTimeMillis() - keyTime2 >= keyTimeout) {
                    inputKey = keyChars[2][0];
                    keyIndex2 = 0;
                    inputChar = '\0';
                }
                keyTime2 = System.currentTimeMillis();
                keyIndex2++;
                if (keyIndex2 > 2) {
                    keyIndex2 = 0;
                }
                updateChar();

                break;
            case Canvas.KEY_NUM5:
                inputChar = keyChars[3][keyIndex3];
                if (System.currentTimeMillis() - keyTime3 >= keyTimeout) {
                    inputKey = keyChars[3][0];
                    keyIndex3 = 0;
                    inputChar = '\0';
                }
                keyTime3 = System.currentTimeMillis();
                keyIndex3++;
                if (keyIndex3 > 2) {
                    keyIndex3 = 0;
                }
                updateChar();

                break;
            case GameCanvas.KEY_RIGHT:
                inputChar = keyChars[4][keyIndex4];
                if (System.currentTimeMillis() - keyTime4 >= keyTimeout) {
                    inputKey = keyChars[4][0];
                    keyIndex4 = 0;
                    inputChar = '\0';
                }
                keyTime4 = System.currentTimeMillis();
                keyIndex4++;
                if (keyIndex4 > 2) {
                    keyIndex4 = 0;
                }
                updateChar();

                break;
            // Four-letter keys wrap after index 3: P, Q, R, S, then P again.
            case Canvas.KEY_NUM7:
                inputChar = keyChars[5][keyIndex5];
                if (System.currentTimeMillis() - keyTime5 >= keyTimeout) {
                    inputKey = keyChars[5][0];
                    keyIndex5 = 0;
                    inputChar = '\0';
                }
                keyTime5 = System.currentTimeMillis();
                keyIndex5++;
                if (keyIndex5 > 3) {
                    keyIndex5 = 0;
                }
                updateChar();

                break;
            case GameCanvas.KEY_DOWN:
                inputChar = keyChars[6][keyIndex6];
                if (System.currentTimeMillis() - keyTime6 >= keyTimeout) {
                    inputKey = keyChars[6][0];
                    keyIndex6 = 0;
                    inputChar = '\0';
                }
                keyTime6 = System.currentTimeMillis();
                keyIndex6++;
                if (keyIndex6 > 2) {
                    keyIndex6 = 0;
                }
                updateChar();
                break;
            case Canvas.KEY_NUM9:
                inputChar = keyChars[7][keyIndex7];
                if (System.currentTimeMillis() - keyTime7 >= keyTimeout) {
                    inputKey = keyChars[7][0];
                    keyIndex7 = 0;
                    inputChar = '\0';
                }
                keyTime7 = System.currentTimeMillis();
                keyIndex7++;
                if (keyIndex7 > 3) {
                    keyIndex7 = 0;
                }
                updateChar();

                break;
        }
    }

}
