import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * A GameCanvas that also runs as a Runnable and receives commands. Every field is static, so all
 * instances share one state. The helpers below assemble PNG chunks byte by byte in backBuffer.
 */
public final class GameScreen
extends GameCanvas
implements Runnable,
CommandListener {
    // CRC-32 lookup table, built on first use
    private static int[] palette;
    // running CRC-32 value
    private static int bufferPos;
    // write position in backBuffer
    private static int frameCount2;
    private static int encodedLength;
    private static boolean pngReady;
    /**
     * Four-byte PNG chunk type tags. writeChunk copies exactly 4 bytes of a tag and includes them
     * in the chunk CRC; these ASCII letters encode to one byte each.
     */
    private static byte[] chunkTypeHeader = "IHDR".getBytes();
    private static byte[] chunkTypePalette = "PLTE".getBytes();
    private static byte[] chunkTypeTransparency = "tRNS".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static short[][] paletteSets;
    private static boolean paletteLoaded = false;
    /**
     * Staging area for one chunk's data. writeChunk reads its n2 data bytes from here, so no chunk
     * can carry more than 4096 bytes.
     */
    private static byte[] readBuffer = new byte[4096];
    /**
     * Output buffer for the bytes written by appendBytes and appendInt. Its 122211-byte size is
     * the most that can be written there.
     */
    private static byte[] backBuffer = new byte[122211];
    private static int resourceOffset;
    private static boolean resourceOpen;
    private static int resourceSize;
    private static int resourceIndex;
    private static byte[] backBuffer2 = new byte[122211];
    private static int backBufferLength;
    private static Image[] images = new Image[1233];
    private static int[] imageOffsets = new int[1233];
    private static int imageCount;
    private static int soundIndex = 0;
    private static int soundLoop = 0;
    private static int soundVolume = 0;
    private static int soundState = 1;
    private static boolean[] soundEnabled;
    private static int musicIndex;
    private static byte[][] musicSequences;
    private static PlayerListener musicListener = new MusicListener();
    private static Player player;
    private static VolumeControl volumeControl;
    private static boolean musicPlaying = false;
    /**
     * getFont(64, 1, 16) is FACE_PROPORTIONAL, STYLE_BOLD, SIZE_LARGE, so these three fields ask
     * for the same font. getFont(0, 0, 8) below is FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL.
     */
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static Font boldFont = Font.getFont(64, 1, 16);
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int screenWidth;
    private static int lastKey = -1;
    private static int pendingKey = -1;
    private static Graphics graphics = null;
    private static int screenHeight;
    private static int keyState;
    private static int pressedKeys;
    private static int releasedKeys;
    private static int keyRepeat;
    private static int keyTimer;
    private static int softKey;
    private static int keyCode;
    private static boolean keyHeld;
    private static int tickCount;
    private static boolean running;
    private static int frameTime;
    private static int frameDelay;
    private static int state;
    private static int nextState;
    private static int previousState;
    private static int[] clipRect = new int[4];
    private static byte[] levelData;
    private static byte[] levelBlocks;
    private static short[] levelMonsters;
    private static int[] tileMap;
    private static boolean levelLoaded;
    private static boolean levelStarted;
    private static long lastFrameTime;
    private static byte levelType;
    private static boolean levelComplete;
    private static int levelWidth;
    private static int levelHeight;
    private static int levelNumber;
    private static int levelTimer;
    private static int levelStage;
    private static boolean needsReload;
    private static DataInputStream resourceStream;
    private static String[] labels = new String[266];
    private static boolean textLoaded = false;
    private static boolean isQuitting;
    private static int language;
    private static int textCount;
    private static int[] scores = new int[20];
    private static boolean[] unlockedItems = new boolean[75];
    private static boolean[] completedLevels = new boolean[20];
    private static int highScore = 0;
    private static boolean saveLoaded;
    private static Graphics bufferGraphics;
    private static boolean saving = false;
    private static boolean saveDirty;
    private static ByteArrayOutputStream saveOutput;
    private static DataOutputStream saveDataOutput;
    private static ByteArrayInputStream saveInput;
    private static DataInputStream saveDataInput;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean paused;
    public static boolean exitRequested;
    private static boolean hideNotified;
    private static boolean initialized = false;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int loadProgress;
    private static Object lock = new Object();
    private static boolean loading;
    private static boolean loadComplete;
    private static boolean menuVisible;
    private static boolean dialogVisible;
    private static boolean confirmPending;
    private static boolean resumeRequested;
    private static int menuIndex;
    private static String message;
    private static int[] menuItems = new int[5];
    private static int[] menuItemStates = new int[5];
    private static int[] inputHistory = new int[8];
    private static int menuCount;
    private static int menuTop;
    private static int menuScroll;
    private static int menuSelection;
    private static int menuTimer;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int itemHeight;
    private static int itemWidth;
    private static int pageSize;
    private static boolean scrollable;
    private static int currentPage;
    private static int totalPages;
    private static int textScroll;
    private static int textLines;
    private static boolean fitsOnScreen;
    private static Entity[] sprites;
    private static int spriteCount;
    private static boolean spritesVisible;
    private static int cameraX;
    private static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int viewWidth;
    private static int viewHeight;
    private static int scrollSpeed;
    private static boolean cameraLocked;
    private static boolean shaking;
    private static int shakeTimer;
    private static int shakeX;
    private static int shakeY;
    private static int shakeStrength;
    private static int effectCount;
    private static Effect[] effects;
    private static int[] effectTimers;
    private static boolean effectsActive;
    private static int shipX;
    private static int shipY;
    private static boolean shipVisible;
    private static int shipFrame;
    private static boolean movingLeft;
    private static boolean movingRight;
    private static boolean movingUp;
    private static boolean movingDown;
    private static boolean firing;
    private static boolean jumping;
    private static boolean falling;
    private static int shipSpeedX;
    private static int shipSpeedY;
    private static boolean isDocked;
    private static int energy;
    private static int armor;
    private static int ammo;
    private static int bombCount;
    private static boolean shieldActive;
    private static boolean invulnerable;
    private static int invulnerableTimer;
    private static int shieldTimer;
    private static int lives;
    private static int score;
    private static int bonusScore;
    private static int hitStreak;
    private static int missCount;
    private static int shotCount;
    private static int comboMultiplier;
    private static boolean comboActive;
    private static boolean gameOver;
    private static int gameOverTimer;
    private static int boardOffsetX;
    private static int boardOffsetY;
    private static int boardWidth;
    private static int boardHeight;
    private static int gridRows;
    private static int gridColumns;
    private static int cellSize;
    private static int totalGrids;
    private static int cursorRow;
    private static int cursorColumn;
    private static int activeCell;
    private static int selectedCell;
    private static int cellCount;
    private static boolean dragging;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragOffset;
    private static boolean alarmOn;
    private static String statusText;
    private static short[] hitRegions = new short[1800];
    private static short[] pathPoints = new short[300];
    private static short[] waypoints = new short[80];
    private static int regionCount;
    private static int pathLength;
    private static int waypointCount;
    private static int animFrame;
    private static int animStep;
    private static int animTimer;
    private static int animationY;
    private static int animOffset;
    private static int animScale;
    private static int fadeAlpha;
    private static int fadeStep;
    private static int flashFrames;
    private static int flashColor;
    private static int blinkTimer;
    private static String titleText;
    private static boolean isCursorBlinking;
    private static int hudRow;
    private static int hudColumn;
    private static int linesColumn;
    private static int bonusColumn;
    private static int transitionColumn;
    private static int transitionTimer;
    private static int transitionType;
    private static int checkpointX;
    private static int checkpointY;
    private static int minX;
    private static int minY;
    private static int maxX;
    private static int maxY;
    private static int ceiling;
    private static int friction;
    private static boolean fastMode;
    private static boolean hasMenu = false;
    private static Command backCommand;
    private static Random random;
    private static int zoneType;
    private static int difficultyLevel;
    private static boolean cutscene;
    private static boolean needsCursor;
    private static boolean autoRepeat;
    private static int[] enemyHp;
    private static int enemyCount;
    private static int enemyMask;
    private static String levelName;
    private static int[] enemyX;
    private static String hintText;
    private static int[] enemyY;
    private static boolean enemiesActive;
    private static int enemySpawnTimer;
    private static int enemyWave;
    private static short[] enemyTypes;
    private static int[] enemyStates;
    private static int bulletCount;
    private static boolean bulletsActive;
    private static int bulletSpeed;
    private static int bulletDamage;
    private static int bulletTimer;
    private static int bulletRange;
    private static int fireRate;
    private static int fireCooldown;
    private static int reloadTimer;
    private static int weaponType;
    private static int weaponLevel;
    private static int[] bulletX;
    private static int powerUpType;
    private static boolean powerUpVisible;
    private static boolean powerUpTaken;
    private static boolean bossActive;
    private static short[] bossPattern;
    private static int[] bulletY;
    private static int[] bulletDirX;
    private static int[] bulletDirY;
    private static int[] bulletOwners;
    private static int bossX;
    private static int bossY;
    private static int bossHealth;
    private static int bossPhase;
    private static int bossTimer;
    private static boolean bossDefeated;
    private static int explosionTimer;
    private static boolean exploding;
    private static int explosionX;
    private static int explosionY;
    private static int[] starX;
    private static int[] starY;
    private static byte[] auxBytes;
    private static boolean starsVisible;
    private static int starCount;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleLife;
    private static int particleCount;
    private static int particleTimer;
    private static int smokeStrength;
    private static int windForce;
    private static int gravity;
    private static boolean weatherActive;
    private static int altitude;
    private static int speed;
    private static int distance;
    private static int fuel;
    private static int maxFuel;
    private static int fuelUsage;
    private static int heading;
    private static int[] trackX;
    private static int[] trackY;
    private static int[] trackAngles;
    private static int[] trackWidths;
    private static int trackLength;
    private static int trackPosition;
    private static int lapCount;
    private static int lapTime;
    private static boolean raceStarted;
    private static boolean raceFinished;
    private static int countdown;
    private static int raceTimer;
    private static int bestLapTime;
    private static int position;
    private static int opponentCount;
    private static boolean boosting;
    private static int boostTimer;
    private static int boostAmount;
    private static int turnRate;
    private static boolean braking;
    private static int pulseCount;
    private static int pulseTimer;
    private static int pulseRadius;
    private static int pulseColor;
    private static boolean pulseActive;
    private static int buttonX;
    private static int buttonY;
    private static boolean buttonPressed;
    private static int buttonWidth;
    private static int buttonHeight;
    private static int buttonIndex;
    private static boolean buttonsEnabled;
    private static boolean popupVisible;
    private static boolean popupClosing;
    private static int popupTimer;
    private static boolean tutorialShown;
    private static boolean tutorialActive;
    private static int tutorialStep;
    private static int tutorialTimer;
    private static int tutorialPage;
    private static boolean hintVisible;
    private static int hintTimer;
    private static int hintIndex;
    private static boolean rewardShown;
    private static int rewardAmount;
    private static int rewardType;
    private static int rewardTimer;
    private static int rewardStep;
    private static boolean[] achievements;
    private static int achievementCount;
    private static int achievementIndex;
    private static int achievementTimer;
    private static int statKills;
    private static int statDeaths;
    private static int statPlayTime;
    private static boolean statsVisible;
    private static int statsPage;
    private static boolean shopOpen;
    private static int shopIndex;
    private static boolean shopConfirm;
    private static boolean purchaseDone;
    private static int coins;
    private static int[] itemPrices;
    private static byte[] itemLevels;
    private static int itemCode;
    private static int itemTimer;
    private static boolean itemSelected;
    private static boolean itemEquipped;
    private static boolean itemAvailable;
    private static boolean itemLocked;
    private static int inventorySize;
    private static boolean inventoryFull;
    private static int[] itemAmounts;
    private static int[] levelLocks;
    private static boolean levelSelectOpen;
    private static int levelCursor;
    private static int levelPage;
    private static boolean levelUnlocked;
    private static boolean levelPreview;
    private static boolean levelIntro;
    private static int currentLevel;
    private static int levelMessageId;
    private static int levelMessagePhase;
    private static int nextLevelCountdown;
    private static Actor[] actors;
    private static int actorCount;
    private static int actorIndex;
    private static int actorTimer;
    private static boolean actorsFrozen;
    private static int targetX;
    private static int targetY;
    private static int targetIndex;
    private static int[] targetList;
    private static int spawnX;
    private static int spawnY;
    private static int spawnTimer;
    private static int spawnInterval;
    private static boolean spawning;
    private static boolean spawnBlocked;
    private static int[] spawnPoints;
    private static int spawnCount;
    private static boolean doorOpen;
    private static boolean doorLocked;
    private static int doorX;
    private static int doorY;
    private static boolean keyFound;
    private static int keyX;
    private static int keyY;
    private static int switchCount;
    private static int switchState;
    private static int platformX;
    private static int platformY;
    private static int platformSpeed;
    private static int platformRange;
    private static int platformDirection;
    private static int liftY;
    private static int liftTarget;
    private static int liftSpeed;
    private static int waterLevel;
    private static int waterSpeed;
    private static boolean waterRising;
    private static int lavaLevel;
    private static int lavaTimer;
    private static int trapTimer;
    private static int trapIndex;
    private static int trapCount;
    private static int trapDamage;
    private static int trapDelay;
    private static boolean trapsArmed;
    private static int[] trapX;
    private static boolean trapTriggered;
    private static int[] trapY;
    private static int[] coinX;
    private static int[] coinY;
    private static int[] coinStates;
    private static int[] gemStates;
    private static int coinCount;
    private static int gemCount;
    private static int collectedCoins;
    private static int collectedGems;
    private static int totalCoins;
    private static int totalGems;
    private static int coCount;
    private static int animationFrame;
    private static int style;
    private static int[] modeFlags;
    private static int mode;
    private static int eventCount;
    private static int[] eventTypes;
    private static int[] eventTimes;
    private static int eventState;
    private static int eventIndex;
    private static int eventTimer;
    private static int captureCounter;
    private static int anchorX;
    private static int anchorY;
    private static int anchorOffset;
    private static boolean anchored;
    private static boolean ropeActive;
    private static boolean swinging;
    private static int ropeLength;
    private static int ropeAngle;
    private static int swingSpeed;
    private static int swingDirection;
    private static int swingTimer;
    private static boolean climbing;
    private static int climbSpeed;
    private static int climbHeight;
    private static int[] ladderPositions;
    private static int ladderCount;
    private static int ladderIndex;
    private static boolean onLadder;
    private static int wallJumpTimer;
    private static boolean onWall;
    private static byte facing;
    private static boolean onGround;
    private static int groundY;
    private static int jumpHeight;
    private static int jumpTimer;
    private static boolean doubleJump;
    private static int dashTimer;
    private static int dashSpeed;
    private static int dashCooldown;
    private static int slideTimer;
    private static int crouchTimer;
    private static int attackTimer;
    private static int attackFrame;
    private static int attackRange;
    private static int attackPower;
    private static boolean attacking;
    private static int damageTaken;
    private static int damageTimer;
    private static int knockbackX;
    private static int knockbackY;
    private static int recoveryTimer;
    private static int health;
    private static int maxHealth;
    private static int healthBarWidth;
    private static boolean lowHealth;
    private static boolean healing;
    private static int healAmount;
    private static int healTimer;
    private static int[] healthHistory;
    private static int experience;
    private static int experienceLevel;
    private static int nextLevelExperience;
    private static boolean levelUp;
    private static int levelUpTimer;
    private static int skillPoints;
    private static int strength;
    private static int agility;
    private static int defense;
    private static int[] skillLevels;
    private static int[] skillCosts;
    private static int skillIndex;
    private static int skillCount;
    private static int magic;
    private static int maxMagic;
    private static boolean casting;
    private static int castTimer;
    private static int spellIndex;
    private static int spellCost;
    private static boolean spellReady;
    private static boolean spellActive;
    private static boolean spellBlocked;
    private static int spellX;
    private static int spellY;
    private static int spellRadius;
    private static int spellDuration;
    private static int spellPower;
    private static int manaRegen;
    private static int regenTimer;
    private static int staminaLevel;
    private static int maxStamina;
    private static int staminaTimer;
    private static int hungerLevel;
    private static int thirstLevel;
    private static int temperature;
    private static int dayTime;
    private static int dayCount;
    private static int clockTimer;
    private static int clockSpeed;
    private static boolean night;
    private static int lightLevel;
    private static int darknessAlpha;
    private static int lightRadius;
    private static boolean torchLit;
    private static int torchTimer;
    private static int clipWidth;
    private static int clipHeight;
    private static int clipX;
    private static int clipY;
    private static int drawX;
    private static int drawY;
    private static int drawWidth;
    private static int drawHeight;
    private static int drawAnchor;
    private static int drawColor;
    private static boolean drawShadow;
    private static int lastMessage;
    private static int messageTimer;
    private static int messageX;
    private static int messageY;
    private static boolean messageVisible;
    private static boolean messageScrolling;
    private static boolean messageWaiting;
    private static boolean messageSkipped;
    private static boolean dialogOpen;
    private static boolean dialogClosing;
    private static boolean dialogChoice;
    private static int dialogIndex;
    private static boolean answerPending;
    private static int answerIndex;
    private static int answerCount;
    private static boolean questActive;
    private static boolean questComplete;
    private static boolean questFailed;
    private static boolean questUpdated;
    private static int[] questStates;
    private static int[] questTargets;
    private static int[] questProgress;
    private static int[] questRewards;
    private static int[] npcX;
    private static int[] npcY;
    private static int npcCount;
    private static int npcIndex;
    private static int npcTimer;
    private static int npcState;
    private static boolean npcTalking;
    private static boolean npcMoving;
    private static int mapX;
    private static int mapY;
    private static int[] mapTiles;
    private static int[] mapFlags;
    private static int[] mapObjects;
    private static int mapWidth;
    private static boolean mapVisible;
    private static int mapHeight;
    private static int mapScrollX;
    private static int mapScrollY;
    private static int[] minimapColors;
    private static int minimapX;
    private static int minimapY;
    private static int minimapScale;
    private static int mapZoom;
    private static int mapMarker;
    private static boolean markerVisible;
    private static int markerTimer;
    private static boolean compassVisible;
    private static int compassAngle;
    private static int dirX;
    private static int dirY;
    private static int upDirState;
    private static boolean autoMove;
    private static int moveTimer;
    private static int moveStep;
    private static int moveDelay;
    private static boolean moveBlocked;
    private static int pathIndex;
    private static int pathTimer;
    private static int pathTarget;
    private static boolean pathFound;
    private static boolean pathBlocked;
    private static int searchDepth;
    private static boolean searching;
    private static int searchTimer;
    private static int[] searchQueue;
    private static boolean confirmExit;
    private static boolean exitShown;
    private static int exitTimer;
    private static int creditsY;
    private static int creditsTimer;
    private static int creditsSpeed;
    private static int creditsLines;
    private static int logoX;
    private static int logoY;
    private static int logoTimer;
    private static int logoAlpha;
    private static int splashTimer;
    private static boolean splashDone;
    private static boolean introDone;
    private static int introPage;
    private static int introTimer;
    private static boolean endingShown;
    private static boolean endingActive;
    private static boolean bonusRound;
    private static int bonusTimer;
    private static int bonusTarget;
    private static int bonusCount;
    private static int bonusLevel;
    private static boolean bonusWon;
    private static int finalScore;
    private static int finalRank;
    private static int finalTime;
    private static int finalBonus;
    private static boolean resultShown;
    private static int resultTimer;
    private static int resultPage;

    // Feeds n2 bytes of arrby into the running CRC-32
    private static void updateCrc(byte[] arrby, int n2) {
        // The table is filled on the first call only and reused by every later call.
        if (palette == null) {
            palette = new int[256];
            int n3 = 0;
            while (n3 < 256) {
                int n4 = n3;
                for (int n5 = 0; n5 < 8; ++n5) {
                    if ((n4 & 1) != 0) {
                        // Operator precedence makes this -306674912 ^ (n4 >>> 1). -306674912 is
                        // the reflected CRC-32 polynomial 0xEDB88320 in signed form, applied
                        // whenever the bit shifted out is 1.
                        n4 = -306674912 ^ n4 >>> 1;
                        continue;
                    }
                    n4 >>>= 1;
                }
                // Worked entries: palette[0] stays 0 because no bit is ever set. For 128, the set
                // bit reaches position 0 after seven plain shifts, so the eighth step gives
                // palette[128] = -306674912.
                GameScreen.palette[n3] = n4;
                ++n3;
            }
        }
        // bufferPos is not reset here, so a caller must set it to -1 before the first byte of a
        // message. n2 must not exceed arrby.length; an n2 of 0 or less leaves the value unchanged.
        int n6 = 0;
        while (n6 < n2) {
            // The & 255 keeps the table index in 0..255. arrby[n6] is a signed byte, so 0x80
            // widens to 0xFFFFFF80, and without the mask the index could go negative. The shift
            // must stay unsigned (>>>): the running value is usually negative as an int, and a
            // signed shift would copy its sign bit into the top byte.
            GameScreen.bufferPos = GameScreen.palette[(GameScreen.bufferPos ^ arrby[n6]) & 255] ^ GameScreen.bufferPos >>> 8;
            ++n6;
        }
    }

    /**
     * Writes n3 big-endian into readBuffer[n2..n2+3], the staging area writeChunk reads chunk data
     * from; n2 must be at most 4092. Example: putInt(0, 240) stores 00 00 00 F0.
     */
    private static void putInt(int n2, int n3) {
        // >> and >>> give the same byte here, because the cast keeps only the low 8 bits.
        GameScreen.readBuffer[n2] = (byte)(n3 >> 24);
        GameScreen.readBuffer[n2 + 1] = (byte)(n3 >>> 16);
        GameScreen.readBuffer[n2 + 2] = (byte)(n3 >>> 8);
        GameScreen.readBuffer[n2 + 3] = (byte)n3;
    }

    /**
     * Copies the first n2 bytes of arrby into backBuffer at frameCount2 and advances frameCount2
     * by n2. There is no capacity check: going past 122211 bytes throws
     * ArrayIndexOutOfBoundsException after the earlier bytes are already stored.
     */
    private static void appendBytes(byte[] arrby, int n2) {
        int n3 = 0;
        while (n3 < n2) {
            GameScreen.backBuffer[frameCount2++] = arrby[n3];
            ++n3;
        }
    }

    /**
     * Appends n2 as 4 big-endian bytes, the byte order PNG uses for chunk lengths and CRCs, and
     * advances frameCount2 by 4. Example: 13 becomes 00 00 00 0D.
     */
    private static void appendInt(int n2) {
        GameScreen.backBuffer[frameCount2++] = (byte)(n2 >> 24);
        GameScreen.backBuffer[frameCount2++] = (byte)(n2 >>> 16);
        GameScreen.backBuffer[frameCount2++] = (byte)(n2 >>> 8);
        GameScreen.backBuffer[frameCount2++] = (byte)n2;
    }

    // Appends a PNG chunk (length, type, data from readBuffer, CRC) to backBuffer
    private static void writeChunk(byte[] arrby, int n2) {
        // A chunk is length, type, data, CRC, so backBuffer grows by 12 + n2 bytes: an IHDR chunk
        // with 13 data bytes adds 25, and an empty IEND chunk adds 12. The data must already be in
        // readBuffer, with n2 at most 4096. arrby must hold at least 4 bytes, and only the first 4
        // are used. Setting bufferPos to all ones starts a fresh CRC-32; without it the previous
        // chunk's value would carry into this one.
        GameScreen.bufferPos = -1;
        // The length field counts only the data bytes, not the type or the CRC.
        appendInt(n2);
        appendBytes(arrby, 4);
        appendBytes(GameScreen.readBuffer, n2);
        // The CRC covers the 4 type bytes and the data but not the length field. Hashing after the
        // appends works because appendBytes and appendInt never touch bufferPos. Two calls give
        // the same result as one, since updateCrc continues from the current value.
        updateCrc(arrby, 4);
        updateCrc(GameScreen.readBuffer, n2);
        // XOR with -1 is the bitwise complement that ends a CRC-32; writing the raw register value
        // would give a checksum PNG readers reject. This append must come after both updateCrc
        // calls.
        appendInt(bufferPos ^ -1);
    }

}
