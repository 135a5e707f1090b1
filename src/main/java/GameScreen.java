import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * A GameCanvas that also runs as a Runnable and receives commands. Every field is static, so all
 * instances share one state. The helpers below assemble PNG chunks byte by byte in imageBuffer.
 */
public final class GameScreen
extends GameCanvas
implements Runnable,
CommandListener {
    // CRC-32 lookup table, built on first use
    private static int[] crcTable;
    // running CRC-32 value
    private static int crc;
    // write position in imageBuffer
    private static int pngLength;
    private static int encodedLength;
    private static boolean rgbaImage;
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
     * Staging area for one chunk's data. writeChunk reads its length data bytes from here, so no chunk
     * can carry more than 4096 bytes.
     */
    private static byte[] chunkData = new byte[4096];
    /**
     * Output buffer for the bytes written by appendBytes and appendInt. Its 122211-byte size is
     * the most that can be written there.
     */
    private static byte[] imageBuffer = new byte[122211];
    private static int sheetPalette;
    private static boolean sheetTransposed;
    private static int sheetWidth;
    private static int sheetHeight;
    private static byte[] sheetPixels = new byte[122211];
    private static int pixelStart;
    private static Image[] images = new Image[1233];
    private static int[] imageTransforms = new int[1233];
    private static int pixelOffset;
    private static int soundStartTime = 0;
    private static int soundPriority = 0;
    private static int soundLength = 0;
    private static int soundLoopCount = 1;
    private static boolean[] soundBankLoaded;
    private static int musicIndex;
    private static byte[][] musicSequences;
    private static PlayerListener musicListener = new MusicListener();
    private static Player player;
    private static VolumeControl volumeControl;
    private static boolean soundReady = false;
    // These three fields ask for the same font.
    private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int pathTravelTime;
    private static int cachedFontIndex = -1;
    private static int fontFrame = -1;
    private static Graphics fontGraphics = null;
    private static int currentClipX;
    private static int currentClipY;
    private static int currentClipWidth;
    private static int currentClipHeight;
    private static int frameNumber;
    private static int gameTime;
    private static int playTime;
    private static int frameDelta;
    private static boolean blinkOn;
    private static int lastBlinkTime;
    private static boolean running;
    private static int clockTime;
    private static int lastGameTime;
    private static int clockSampleCount;
    private static int frameInterval;
    private static int clockBase;
    private static int[] clockSamples = new int[4];
    private static byte[] optionValues;
    private static byte[] byteTable;
    private static short[] shortTable;
    private static int[] intTable;
    private static boolean gameDataLoaded;
    private static boolean levelStarted;
    private static long lastFrameTime;
    private static byte savedVolume;
    private static boolean layoutInProgress;
    private static int loadingDots;
    private static int pointerX;
    private static int pointerY;
    private static int pointerPressX;
    private static int pointerPressY;
    private static boolean pointerEventThisFrame;
    private static DataInputStream resourceStream;
    private static String[] labels = new String[266];
    private static boolean pointerEventPending = false;
    private static boolean pointerDragging;
    private static int dragDeltaX;
    private static int dragDeltaY;
    private static int[] keyQueue = new int[20];
    private static boolean[] keysDown = new boolean[75];
    private static boolean[] keyQueuePressed = new boolean[20];
    private static int keyQueueLength = 0;
    private static boolean inputQueued;
    private static Graphics bufferGraphics;
    private static boolean repaintRequested = false;
    private static boolean frameDrawn;
    private static ByteArrayOutputStream saveOutput;
    private static DataOutputStream saveDataOutput;
    private static ByteArrayInputStream saveInput;
    private static DataInputStream saveDataInput;
    private static boolean gameStarted;
    private static boolean inGame;
    private static boolean waitingForFrame;
    public static boolean suspended;
    private static boolean paintPending;
    private static boolean switchingScreen = false;
    private static S midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastInputTime;
    private static Object lock = new Object();
    private static boolean leaveMenus;
    private static boolean splashActive;
    private static boolean dialogShown;
    private static boolean splashShown;
    private static boolean resourcesLoaded;
    private static boolean resumeRequested;
    private static int menuIndex;
    private static String message;
    private static int[] menuStack = new int[5];
    private static int[] menuStackRows = new int[5];
    private static int[] menuRowCommands = new int[8];
    private static int menuDepth;
    private static int menuSelectedRow;
    private static int menuRowCount;
    private static int menuKind;
    private static int menuFirstVisibleRow;
    private static int menuVisibleRows;
    private static int pendingMenu;
    private static int pendingGameMenu;
    private static int menuScrollOffset;
    private static int menuDragStartOffset;
    private static int menuTitleLabel;
    private static int pageSize;
    private static boolean menuDragging;
    private static int menuScrollVelocity;
    private static int menuInertiaTime;
    private static int textScroll;
    private static int dragStartTopRow;
    private static boolean spriteKeysEnabled;
    private static Entity[] sprites;
    private static int spriteCount;
    private static boolean verticalWrap;
    private static int leftSlide;
    private static int rightSlide;
    private static int bottomSlide;
    private static int topSlide;
    private static int repeatKey;
    private static int repeatCount;
    private static int lastRepeatTime;
    private static boolean spriteEventSent;
    // Page 2's confirmed state; nothing here sets it.
    private static boolean shopConfirmed;
    private static boolean spriteClicked;
    private static int spriteBoundsMinX;
    private static int spriteBoundsMaxX;
    private static int spriteBoundsMinY;
    private static int spriteBoundsMaxY;
    private static int effectCount;
    private static Effect[] effects;
    private static int[] effectOrder;
    private static boolean keyFocusMode;
    private static int hoveredSprite;
    private static int focusedSprite;
    private static boolean spritesFrozen;
    private static int focusAtPress;
    private static boolean horizontalEnabled;
    private static boolean rowNavigation;
    private static boolean movingUp;
    private static boolean movingDown;
    private static boolean touchBlocked;
    private static boolean deselectAllowed;
    private static boolean falling;
    private static int touchStartX;
    private static int touchStartY;
    private static boolean touchHeld;
    private static int suspendedListInputMode;
    private static int lastTouchX;
    private static int lastTouchY;
    private static int draggedSprite;
    private static boolean horizontalDrag;
    private static boolean spritesDrawn;
    private static int spriteScrollX;
    private static int spriteScrollY;
    private static int spriteScrollStartX;
    private static int spriteScrollStartY;
    private static int spriteScrollStartTime;
    private static int spriteViewX;
    private static int spriteViewY;
    private static int spriteViewWidth;
    private static int spriteViewHeight;
    private static boolean panActive;
    private static boolean spriteScrollEnabled;
    private static int spriteScrollMargin;
    private static int spriteScrollDuration;
    private static int panLastX;
    private static int panLastY;
    private static int listScroll;
    private static int listScrollOrigin;
    private static int listAnimDuration;
    private static int listAnimStartTime;
    private static int listAnimDelta;
    private static int listVelocity;
    private static int listFlingTime;
    private static int listInputMode;
    private static int savedListInputMode;
    private static int dropsRemaining;
    private static boolean listDragging;
    private static int listDragStartScroll;
    private static int listDragLastY;
    private static int listDragStep;
    private static boolean listFlingPending;
    private static String layoutString;
    private static short[] layoutWords = new short[1800];
    private static short[] rowTops = new short[300];
    private static short[] layoutIcons = new short[80];
    private static int layoutWordsEnd;
    private static int layoutIconsEnd;
    private static int scrollRowCount;
    private static int layoutRowCount;
    private static int layoutViewHeight;
    private static int pageLines;
    private static int layoutHeight;
    private static int layoutOptions;
    private static int savedLayoutOptions;
    private static int pageCount;
    private static int maxTopRow;
    private static int savedLayoutFont;
    private static int savedLayoutWidth;
    private static int savedLayoutHeight;
    private static String savedLayoutText;
    private static boolean savedLayoutCentered;
    private static int savedBoxX;
    private static int savedBoxY;
    private static int savedBoxWidth;
    private static int savedBoxHeight;
    private static int savedTextX;
    private static int savedTextY;
    private static int textBoxX;
    private static int textBoxY;
    private static int textBoxWidth;
    private static int textBoxHeight;
    private static int textOriginX;
    private static int textOriginY;
    private static int widestLineWidth;
    private static int textBoxFont;
    private static int firstVisibleLine;
    private static boolean textLaidOut;
    private static boolean textPromptOpen = false;
    private static Command promptOkCommand;
    private static Random random;
    private static int zoneType;
    private static int difficultyLevel;
    private static boolean cutscene;
    private static boolean returnToMenuPending;
    private static boolean resetPending;
    private static int[] screenStack;
    private static int screenStackSize;
    private static int totalRunTime;
    private static String levelName;
    private static int[] captionStateX;
    private static String captionText;
    private static int[] captionStateY;
    private static boolean captionFocused;
    private static int touchMode;
    private static int touchScreenId;
    private static short[] touchAreas;
    private static int[] enemyStates;
    private static int pressedArea;
    private static boolean pressIsTap;
    private static int screenTime;
    private static int heldKey;
    private static int keyDirX;
    private static int keyDirY;
    private static int repeatTimer;
    private static int pointerDownX;
    private static int pointerDownY;
    private static int leftSoftLabel;
    private static int rightSoftLabel;
    private static int[] bulletX;
    private static int loadedModules;
    private static boolean keyRepeating;
    private static boolean screenChanged;
    private static boolean bossActive;
    private static short[] sineTable;
    private static int[] scratchRect;
    private static int[] nodePool;
    private static int[] depthOffsets;
    private static int[] spriteOverrides;
    private static int bossX;
    private static int gameMode;
    private static int roundLevel;
    private static int playType;
    private static int splashCountdown;
    private static boolean bossDefeated;
    private static int roundResult;
    private static boolean pauseMusicStarted;
    private static int introTime;
    private static int explosionY;
    private static int[] captionMargins;
    private static int[] starY;
    private static byte[] levelParams;
    private static boolean starsVisible;
    private static int decorationTimer;
    private static int[] rowPairColors;
    private static int[] backgroundGradients;
    private static int[] tintColors;
    private static int particleCount;
    private static int particleTimer;
    private static int glowPhase;
    private static int comboFlashTime;
    private static int comboPulseShift;
    private static boolean dangerSoundPlayed;
    private static int comboColor;
    private static int comboKind;
    private static int distance;
    private static int fuel;
    private static int maxFuel;
    private static int fuelUsage;
    private static int heading;
    private static int[] boardCards;
    private static int[] trackY;
    private static int[] bottomRowQueue;
    private static int[] topRowQueue;
    private static int markedCellCount;
    private static int boardCursorColumn;
    private static int boardCursorRow;
    private static int moveAnimTime;
    private static boolean moveInProgress;
    private static boolean raceFinished;
    private static int rowRiseTimer;
    private static int scoreCountTime;
    private static int movePoints;
    private static int roundScore;
    private static int counterScore;
    private static boolean itemCardInMove;
    private static int bottomRowDealt;
    private static int movesLeft;
    private static int shuffleCell;
    private static boolean shuffling;
    private static int shuffleTime;
    private static int filledCellCount;
    private static int pulseRadius;
    private static int pulseColor;
    private static boolean bottomPushAnimating;
    private static int bottomPushTime;
    private static int buttonY;
    private static boolean topPushAnimating;
    private static int topPushTime;
    private static int buttonHeight;
    // A quest stage's coins: finishRound adds the win bonus, result tag 16 shows it and clearNode
    // adds it to the coins.
    private static int stageReward;
    private static int pushBlockedCell;
    private static boolean blastInProgress;
    private static boolean popupVisible;
    private static boolean boardClearAwarded;
    private static int popupTimer;
    private static boolean tutorialShown;
    private static boolean tutorialActive;
    private static int lastMovePoints;
    private static int shiftingColumn;
    private static int columnShiftTime;
    private static boolean cardHeld;
    private static int columnMask;
    private static int colorsInPlay;
    private static boolean rewardShown;
    private static int rewardAmount;
    private static int rowRiseInterval;
    private static int rewardTimer;
    private static int rewardStep;
    private static boolean[] achievements;
    private static int successfulMoves;
    private static int placementCount;
    private static int topRowRiseTimer;
    private static int topRowDealt;
    private static int statDeaths;
    private static int dropDelay;
    private static boolean statsVisible;
    private static int blastOriginCell;
    private static boolean roundOver;
    private static int shopIndex;
    private static boolean shopConfirm;
    private static boolean purchaseDone;
    private static int dragCell;
    private static int[] groupScoreTable;
    private static byte[] itemLevels;
    private static int itemCode;
    private static int itemTimer;
    private static boolean itemSelected;
    private static boolean pendingWin;
    private static boolean itemAvailable;
    private static boolean rowQueueFull;
    private static int boardStepTime;
    private static boolean roundTimerOn;
    private static int[] scratchBoard;
    private static int[] boardBuffer;
    private static boolean boardInPlay;
    private static int cursorSlideX;
    private static int cursorSlideY;
    private static boolean cursorSliding;
    private static boolean levelPreview;
    private static boolean levelIntro;
    private static int drawnCursorColumn;
    private static int drawnCursorRow;
    private static int cursorSlideTime;
    private static int cursorStepTime;
    private static Actor[] floatingTexts;
    private static int floatingTextCount;
    private static int boardShakeX;
    private static int boardShakeY;
    private static boolean boardShaking;
    private static int boardShakeTime;
    private static int boardShakeDirection;
    private static int boardShakeAmount;
    private static int[] itemCardShifts;
    private static int spawnX;
    private static int iconFrameTime;
    private static int hintPickTimer;
    private static int hintCell;
    private static boolean compactHeader;
    private static boolean compactFooter;
    private static int[] spawnPoints;
    private static int spawnCount;
    private static boolean characterHighlighted;
    private static boolean doorLocked;
    private static int doorX;
    private static int doorY;
    private static boolean firstStageCycle;
    private static int keyX;
    private static int keyY;
    private static int switchCount;
    private static int switchState;
    private static int platformX;
    private static int platformY;
    private static int boardShakeStepTime;
    private static int missShakeX;
    private static int missShakeY;
    private static int missShakeAmount;
    private static int liftTarget;
    private static int liftSpeed;
    private static int waterLevel;
    private static int skillStepTime;
    private static boolean missShaking;
    private static int boardTopY;
    private static int footerOffset;
    private static int goalBannerTime;
    private static int meterAnimTime;
    private static int trapCount;
    private static int trapDamage;
    private static int trapDelay;
    private static boolean levelListEmpty;
    private static int[] panelListPositions;
    private static int[] labelIcons;
    private static boolean mapButtonPressed;
    private static int[] heldPowerUps;
    private static int[] clearedNodeBits;
    private static int[] unlockedNodeBits;
    private static int[] worldSpecialFound;
    private static int[] bestScores;
    private static int coinCount;
    private static int powerUpCount;
    private static int earnedAwards;
    private static int currentWorld;
    private static int currentNode;
    private static int achievementsLow;
    private static int achievementsHigh;
    private static int coinBalance;
    private static int completedWorlds;
    private static int[] levelsCleared;
    private static int mode;
    private static int secondCustomChoice;
    private static int[] powerUpSlots;
    private static int[] upgradesOwned;
    private static int eventState;
    private static int world1SpecialFound;
    private static int world3SpecialFound;
    private static int captureCounter;
    private static int pathsOpened;
    private static int seenEventBits;
    private static int goalElapsed;
    private static boolean goalActive;
    private static boolean goalMet;
    private static boolean goalFailed;
    private static int goalKind;
    private static int goalTimeLimit;
    private static int goalRow;
    private static int goalCount;
    private static int goalLimit;
    private static boolean sweepActive;
    private static int sweepLeft;
    private static int sweepRight;
    private static int[] shopPrices;
    private static int shopPage;
    private static int shownShopItem;
    private static boolean leavePending;
    private static int shopItemIndex;
    private static boolean reloadOnLeave;
    private static byte shopMenuRow;
    private static boolean onBuyPage;
    private static int gateParticleNode;
    private static int revealTarget;
    private static int specialParticleNode;
    private static boolean hardClear;
    private static int clearedNode;
    private static int pendingGateNode;
    private static int eventPhase;
    private static int eventCaptionIndex;
    private static int eventCaptionCount;
    private static int eventId;
    private static int eventFrame;
    private static int eventProgress;
    private static int eventPhaseStart;
    private static boolean eventRunning;
    private static int savedScrollX;
    private static int savedScrollY;
    private static int eventBaseX;
    private static int eventBaseY;
    private static int cameraNodeX;
    private static int cameraNodeY;
    private static int eventTargetX;
    private static int eventTargetY;
    private static boolean lowHealth;
    private static boolean cameraEventActive;
    private static int cameraDecayTime;
    private static int healTimer;
    private static int[] heldPowerUpKinds;
    private static int pickerColumn;
    private static int pickerRow;
    private static int pickerRowCount;
    private static boolean pickerOpen;
    private static int pickerAnimTime;
    private static int pickerAnimStage;
    private static int pickerAnimLength;
    private static int pickerAnimType;
    private static int pendingPowerUp;
    private static int[] recentMoveTimes;
    private static int[] colourUseTimes;
    private static int recentMoveCount;
    private static int coloursUsed;
    private static int roundAwards;
    private static int maxMagic;
    private static boolean casting;
    private static int castTimer;
    private static int spellIndex;
    private static int lossFocusCell;
    private static boolean lossFocusShown;
    private static boolean lossEndingActive;
    private static boolean winFillActive;
    private static int roundEndTime;
    private static int cardSpriteBase;
    private static int specialCardSpriteBase;
    private static int previewCardSpriteBase;
    private static int previewSpecialSpriteBase;
    private static int bonusCardSprite;
    private static int markerSpriteBase;
    private static int card27Sprite;
    private static int previewCard27Sprite;
    private static int mapViewX;
    private static int mapViewY;
    private static int thirstLevel;
    private static int glideOffsetY;
    private static int scrollStartX;
    private static int scrollStartY;
    private static int scrollOffsetX;
    private static int scrollOffsetY;
    private static boolean night;
    private static int markerOffsetX;
    private static int markerOffsetY;
    private static int lightRadius;
    private static boolean itemDropActive;
    private static int itemsDropped;
    private static int itemDropTime;
    private static int itemDropNode;
    private static int specialParticleTime;
    private static int gateParticleTime;
    private static int selectedModeIcon;
    private static int previousModeIcon;
    private static int markerTargetX;
    private static int markerTargetY;
    private static int previousNode;
    private static int modeCursorOffsetX;
    private static boolean drawShadow;
    private static int modeCursorOffsetY;
    private static int modeCursorBob;
    private static int messageX;
    private static int messageY;
    private static boolean messageVisible;
    private static boolean messageScrolling;
    private static boolean playStartPending;
    private static boolean firstMapTick;
    private static boolean movingAlongPath;
    private static boolean dialogClosing;
    private static boolean dialogChoice;
    private static int tileWaveTime;
    private static boolean bossDropStarted;
    private static int revealCountdown;
    private static int answerCount;
    private static boolean questActive;
    private static boolean questComplete;
    private static boolean paintDue;
    private static boolean questUpdated;
    private static int[] mapPoints;
    private static int[] nodeTable;
    private static int[] pathSegments;
    private static int[] backgroundSprites;
    private static int[] characterOffsets;
    private static int[] pathWaypoints;
    private static int cardHeight;
    private static int selectedCard;
    private static int describedCard;
    private static int cardScrollOffset;
    private static boolean cardSettled;
    private static boolean npcMoving;
    private static int cardPadding;
    private static int cardWidth;
    private static int[] tileStates;
    private static int[] neighbourTileBits;
    private static int[] neighbourOffsets;
    private static int revealGrowTime;
    private static boolean tileRevealActive;
    private static int revealWorld;
    private static int mapScrollX;
    private static int revealDebrisTime;
    private static int[] tileInfo;
    private static int bossStageKind;
    private static int beatenBoss;
    private static int boardOriginX;
    private static int boardOriginY;
    private static int bossCycleTime;
    private static boolean bossRiseActive;
    private static int bossStageTime;
    private static boolean bossVisible;
    private static int bossRiseTime;
    private static int dirX;
    private static int dirY;
    private static int upDirState;
    private static boolean bossActing;
    private static int moveTimer;
    private static int moveStep;
    private static int bossSpawnCount;
    private static boolean moveBlocked;
    private static int bossDrawX;
    private static int bossDrawY;
    private static int bossSpawnTarget;
    private static boolean pathFound;
    private static boolean pathBlocked;
    private static int bossTargetsLength;
    private static boolean bossEffectActive;
    private static int bossEffectTime;
    private static int[] bossTargets;
    private static boolean opponentTurn;
    private static boolean previousOpponentTurn;
    private static int opponentMoveStep;
    private static int opponentTargetCell;
    private static int opponentCursorTime;
    private static int duelBalance;
    private static int duelThinkTime;
    private static int moveSignalSide;
    private static int opponentLevel;
    private static int logoTimer;
    private static int shownBalance;
    private static int duelEndFlash;
    private static boolean duelWon;
    private static boolean duelOver;
    private static int shownAchievement;
    private static int introTimer;
    private static boolean pendingAchievement30;
    private static boolean pendingAchievement29;
    private static boolean extraSettled;
    private static int extraScrollOffset;
    private static int selectedExtra;
    private static int describedExtra;
    private static int extraCardHeight;
    private static boolean codeAccepted;
    private static int codeSlot;
    private static int finalRank;
    private static int extraPressX;
    private static int extraPressY;
    private static boolean codePromptOpen;
    private static int pendingPrompt = -1;
    private static int extraCardWidth;
    private static int resultPage;

    // Feeds n2 bytes of arrby into the running CRC-32
    private static void updateCrc(byte[] data, int length) {
        // The table is filled on the first call only and reused by every later call.
        if (crcTable == null) {
            crcTable = new int[256];
            int entry = 0;
            while (entry < 256) {
                int value = entry;
                for (int bit = 0; bit < 8; ++bit) {
                    if ((value & 1) != 0) {
                        // Operator precedence makes this -306674912 ^ (value >>> 1). -306674912 is
                        // the reflected CRC-32 polynomial 0xEDB88320 in signed form, applied
                        // whenever the bit shifted out is 1.
                        value = -306674912 ^ value >>> 1;
                        continue;
                    }
                    value >>>= 1;
                }
                // Worked entries: crcTable[0] stays 0 because no bit is ever set. For 128, the set
                // bit reaches position 0 after seven plain shifts, so the eighth step gives
                // crcTable[128] = -306674912.
                GameScreen.crcTable[entry] = value;
                ++entry;
            }
        }
        // crc is not reset here, so a caller must set it to -1 before the first byte of a
        // message. length must not exceed data.length; a length of 0 or less leaves the value unchanged.
        int i = 0;
        while (i < length) {
            // The & 255 keeps the table index in 0..255. data[i] is a signed byte, so 0x80
            // widens to 0xFFFFFF80, and without the mask the index could go negative. The shift
            // must stay unsigned (>>>): the running value is usually negative as an int, and a
            // signed shift would copy its sign bit into the top byte.
            GameScreen.crc = GameScreen.crcTable[(GameScreen.crc ^ data[i]) & 255] ^ GameScreen.crc >>> 8;
            ++i;
        }
    }

    /**
     * Writes value big-endian into chunkData[offset..offset+3], the staging area writeChunk reads chunk data
     * from; offset must be at most 4092. Example: putInt(0, 240) stores 00 00 00 F0.
     */
    private static void putInt(int offset, int value) {
        // >> and >>> give the same byte here, because the cast keeps only the low 8 bits.
        GameScreen.chunkData[offset] = (byte)(value >> 24);
        GameScreen.chunkData[offset + 1] = (byte)(value >>> 16);
        GameScreen.chunkData[offset + 2] = (byte)(value >>> 8);
        GameScreen.chunkData[offset + 3] = (byte)value;
    }

    /**
     * Copies the first length bytes of data into imageBuffer at pngLength and advances pngLength
     * by length. There is no capacity check: going past 122211 bytes throws
     * ArrayIndexOutOfBoundsException after the earlier bytes are already stored.
     */
    private static void appendBytes(byte[] data, int length) {
        int i = 0;
        while (i < length) {
            GameScreen.imageBuffer[pngLength++] = data[i];
            ++i;
        }
    }

    /**
     * Appends value as 4 big-endian bytes, the byte order PNG uses for chunk lengths and CRCs, and
     * advances pngLength by 4. Example: 13 becomes 00 00 00 0D.
     */
    private static void appendInt(int value) {
        GameScreen.imageBuffer[pngLength++] = (byte)(value >> 24);
        GameScreen.imageBuffer[pngLength++] = (byte)(value >>> 16);
        GameScreen.imageBuffer[pngLength++] = (byte)(value >>> 8);
        GameScreen.imageBuffer[pngLength++] = (byte)value;
    }

    // Appends a PNG chunk (length, type, data from chunkData, CRC) to imageBuffer
    private static void writeChunk(byte[] type, int length) {
        // A chunk is length, type, data, CRC, so imageBuffer grows by 12 + length bytes: an IHDR chunk
        // with 13 data bytes adds 25, and an empty IEND chunk adds 12. The data must already be in
        // chunkData, with length at most 4096. type must hold at least 4 bytes, and only the first 4
        // are used. Setting crc to all ones starts a fresh CRC-32; without it the previous
        // chunk's value would carry into this one.
        GameScreen.crc = -1;
        // The length field counts only the data bytes, not the type or the CRC.
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(GameScreen.chunkData, length);
        // The CRC covers the 4 type bytes and the data but not the length field. Hashing after the
        // appends works because appendBytes and appendInt never touch crc. Two calls give
        // the same result as one, since updateCrc continues from the current value.
        updateCrc(type, 4);
        updateCrc(GameScreen.chunkData, length);
        // XOR with -1 is the bitwise complement that ends a CRC-32; writing the raw register value
        // would give a checksum PNG readers reject. This append must come after both updateCrc
        // calls.
        appendInt(crc ^ -1);
    }

    /*
     * All state is static and none of these methods is synchronized, so every caller shares one set of
     * buffers, fonts and player.
     */

  // Builds an uncompressed PNG (stored deflate blocks) from the raw pixels at start;
  // returns the position after the consumed pixels.
  private static int writePngData(int start)
  {
    pngLength = 0;
    // The fixed 8-byte PNG file signature.
    byte pngSignature[] = {
      -119, 80, 78, 71, 13, 10, 26, 10
    };
    appendBytes(pngSignature, 8);
    int width = sheetTransposed ? sheetHeight : sheetWidth;
    int height = sheetTransposed ? sheetWidth : sheetHeight;
    int paletteIndex = sheetPalette;
    putInt(0, width);
    putInt(4, height);
    // IHDR: bit depth 8, colour type 6 (RGBA) for palette index 255, otherwise 3 (indexed);
    // compression, filter and interlace all 0.
    chunkData[8] = 8;
    if((rgbaImage = paletteIndex == 255))
      chunkData[9] = 6;
    else
      chunkData[9] = 3;
    chunkData[10] = 0;
    chunkData[11] = 0;
    chunkData[12] = 0;
    writeChunk(chunkTypeHeader, 13);
    if(paletteIndex != 255)
    {
      // Starts at 1 because loadSpriteGroup never reads entry 0 of a palette.
      for(int i = 1; i < paletteSets[paletteIndex].length; i++)
      {
        int color = paletteSets[paletteIndex][i];
        // Expands 5- and 6-bit fields to 8 bits by repeating the top bits, e.g. 31 -> 248+7 = 255
        // and 63 -> 252+15 = 255.
        int b = color >> 11 & 0x1f;
        chunkData[i * 3] = (byte)((b << 3) + (b >> 2));
        int g = color >> 5 & 0x3f;
        chunkData[i * 3 + 1] = (byte)((g << 2) + (g >> 4));
        int r = color & 0x1f;
        chunkData[i * 3 + 2] = (byte)((r << 3) + (r >> 2));
      }

      writeChunk(chunkTypePalette, (paletteSets[paletteIndex].length * 3) + 3);
      // A one-byte tRNS gives an alpha only to palette index 0; under PNG rules every later entry
      // stays opaque.
      writeChunk(chunkTypeTransparency, 1);
    }
    // Offset of the pixels from pixelStart; the copyTile methods read sheetPixels from here.
    pixelOffset = start - pixelStart;
    // zlib header 0x78 0xDA; 0x78DA = 30938 = 31 * 998, which meets zlib's multiple-of-31 check.
    chunkData[0] = 120;
    chunkData[1] = -38;
    writeChunk(idatChunk, 2);
    // Adler-32 checksum of the uncompressed data
    int adler32a = 1;
    int adler32b = 0;
    // Each row is preceded by one filter-type byte, e.g. 16x8 gives 17*8 = 136 units. For RGBA a
    // unit is a whole pixel, not a byte.
    int remaining = (width + 1) * height;
    int counter = 0;
    int unitsLeft = remaining;
    do
    {
      int blockSize = unitsLeft;
      if(paletteIndex == 255)
      {
        // An RGBA pixel emits 4 bytes, so 1015 units give at most 4060 bytes; indexed units are 1
        // byte, so 4087 + 5 = 4092.
        if(blockSize > 1015)
          blockSize = 1015;
      } else
      if(blockSize > 4087)
        blockSize = 4087;
      unitsLeft -= blockSize;
      if(paletteIndex == 255)
      {
        int pos = 0;
        for(int i = 0; i < blockSize;)
        {
          int color = 0;
          // Position 0 of each row is the filter byte: it is written as 0 (None) and consumes no
          // source pixel.
          if(counter % (width + 1) != 0)
          {
            int r = imageBuffer[start++];
            int g = imageBuffer[start++];
            int b = imageBuffer[start++];
            int a = imageBuffer[start++];
            if(a < 0)
              a += 256;
            if(b < 0)
              b += 256;
            if(g < 0)
              g += 256;
            if(r < 0)
              r += 256;
            // The first and third source bytes swap places in the output; the second and fourth
            // keep theirs.
            chunkData[pos + 5] = (byte)b;
            adler32a += b;
            adler32b += adler32a;
            // Reducing after every byte keeps both sums far from int overflow.
            adler32a %= 65521;
            adler32b %= 65521;
            pos++;
            chunkData[pos + 5] = (byte)g;
            adler32a += g;
            adler32b += adler32a;
            adler32a %= 65521;
            adler32b %= 65521;
            pos++;
            chunkData[pos + 5] = (byte)r;
            adler32a += r;
            adler32b += adler32a;
            adler32a %= 65521;
            adler32b %= 65521;
            pos++;
            color = a;
          }
          counter++;
          chunkData[pos + 5] = (byte)color;
          if(color < 0)
            color += 256;
          adler32a += color;
          adler32b += adler32a;
          adler32a %= 65521;
          adler32b %= 65521;
          i++;
          pos++;
        }

        // For RGBA the stored block length is the bytes written, not the units counted.
        blockSize = pos;
      } else
      {
        for(int i = 0; i < blockSize; i++)
        {
          int color = 0;
          if(counter % (width + 1) != 0)
            color = imageBuffer[start++];
          counter++;
          chunkData[i + 5] = (byte)color;
          if(color < 0)
            color += 256;
          adler32a += color;
          adler32b += adler32a;
          adler32a %= 65521;
          adler32b %= 65521;
        }

      }
      // BFINAL is set only on the last block; BTYPE 00 means stored, uncompressed.
      if(unitsLeft == 0)
        chunkData[0] = 1;
      else
        chunkData[0] = 0;
      // LEN little-endian, then NLEN as its complement, e.g. 4087 = 0x0FF7 gives F7 0F 08 F0.
      chunkData[1] = (byte)blockSize;
      chunkData[2] = (byte)(blockSize >>> 8);
      chunkData[3] = (byte)(65535 - blockSize);
      chunkData[4] = (byte)(65535 - blockSize >>> 8);
      writeChunk(idatChunk, blockSize + 5);
    } while(unitsLeft > 0);
    // Adler-32 trailer: the b sum in the high 16 bits, a in the low.
    putInt(0, (adler32b << 16) + adler32a);
    writeChunk(idatChunk, 4);
    writeChunk(iendTag, 0);
    // Total PNG length, which decodeImage uses.
    encodedLength = pngLength;
    return start;
  }

  private static Image decodeImage(byte data[], int offset, int len)
  {
    Image result = null;
    result = Image.createImage(data, 0, len);
    return result;
  }

  /**
   * Mirrors the sheetPixels pixels into imageBuffer without swapping width (sheetWidth) and height
   * (sheetHeight).
   */
  private static void copyTileMirrored(boolean flipX, boolean flipY)
  {
    sheetTransposed = false;
    int pixelStep = 1;
    int rowStep = 0;
    int writePos = pixelStart + pixelOffset;
    int readPos = pixelOffset;
    if(flipX)
    {
      pixelStep = -1;
      if(rgbaImage)
        writePos += (sheetWidth - 1) << 2;
      else
        writePos += sheetWidth - 1;
      if(!flipY)
        rowStep = sheetWidth << 1;
    }
    if(flipY)
    {
      if(rgbaImage)
        writePos += sheetWidth * (sheetHeight - 1) << 2;
      else
        writePos += sheetWidth * (sheetHeight - 1);
      if(!flipX)
        rowStep = -sheetWidth << 1;
    }
    for(int y = 0; y < sheetHeight; y++)
    {
      for(int x = 0; x < sheetWidth; x++)
      {
        imageBuffer[writePos] = sheetPixels[readPos];
        if(rgbaImage)
        {
          imageBuffer[writePos + 1] = sheetPixels[readPos + 1];
          imageBuffer[writePos + 2] = sheetPixels[readPos + 2];
          imageBuffer[writePos + 3] = sheetPixels[readPos + 3];
          writePos += pixelStep << 2;
          readPos += 4;
        } else
        {
          writePos += pixelStep;
          readPos++;
        }
      }

      if(rgbaImage)
        writePos += rowStep << 2;
      else
        writePos += rowStep;
    }

  }

  /**
   * Transposes sheetPixels into imageBuffer, so output width is the source height; every source row
   * becomes one output column.
   */
  private static void copyTileRotated(boolean flipX, boolean flipY)
  {
    sheetTransposed = true;
    // Default: stepping one output width per pixel goes down a column; after a row, minus the
    // whole image plus 1 gives the next column's top.
    int pixelStep = sheetHeight;
    int rowStep = -sheetWidth * sheetHeight + 1;
    int writePos = pixelStart + pixelOffset;
    int readPos = pixelOffset;
    if(flipX && flipY)
    {
      // Source row y goes to column sheetHeight-1-y and pixel x to row sheetWidth-1-x, starting
      // at the last element.
      pixelStep = -sheetHeight;
      rowStep = sheetHeight * sheetWidth - 1;
      if(rgbaImage)
        writePos += sheetWidth * sheetHeight - 1 << 2;
      else
        writePos += sheetWidth * sheetHeight - 1;
    } else
    if(flipX)
    {
      // Source row y goes to column sheetHeight-1-y, read top to bottom.
      rowStep = -sheetHeight * sheetWidth - 1;
      if(rgbaImage)
        writePos += sheetHeight - 1 << 2;
      else
        writePos += sheetHeight - 1;
    } else
    if(flipY)
    {
      // Source row y goes to column y and pixel x to row sheetWidth-1-x, read bottom to top.
      rowStep = sheetHeight * sheetWidth + 1;
      pixelStep = -sheetHeight;
      if(rgbaImage)
        writePos += sheetHeight * (sheetWidth - 1) << 2;
      else
        writePos += sheetHeight * (sheetWidth - 1);
    }
    for(int y = 0; y < sheetHeight; y++)
    {
      for(int x = 0; x < sheetWidth; x++)
      {
        imageBuffer[writePos] = sheetPixels[readPos];
        if(rgbaImage)
        {
          imageBuffer[writePos + 1] = sheetPixels[readPos + 1];
          imageBuffer[writePos + 2] = sheetPixels[readPos + 2];
          imageBuffer[writePos + 3] = sheetPixels[readPos + 3];
          writePos += pixelStep << 2;
          readPos += 4;
        } else
        {
          writePos += pixelStep;
          readPos++;
        }
      }

      if(rgbaImage)
        writePos += rowStep << 2;
      else
        writePos += rowStep;
    }

  }

  /**
   * imageTransforms[base+k] holds the transform code of image base+k+1; a 15 ends the list. Transform
   * 0 always gives the base image.
   */
  private static int findFrame(int spriteId, int transform)
  {
    int index = shortTable[spriteId + 1392];
    if(transform != 0)
    {
      int code;
      while((code = imageTransforms[index]) != 15) 
      {
        index++;
        if(code == transform)
          return index;
      }
    }
    return index;
  }

  private static int getSpriteHeight(int spriteId)
  {
    int frameIdx = findFrame(spriteId, 0);
    return images[frameIdx].getHeight();
  }

  private static int getSpriteWidth(int spriteId)
  {
    int frameIdx = findFrame(spriteId, 0);
    return images[frameIdx].getWidth();
  }

  private static void loadSpriteGroup(int groupId)
  {
    int index = shortTable[groupId + 1362];
    if(!paletteLoaded)
    {
      try
      {
        openResource("p", 0L);
        int paletteCount = resourceStream.readUnsignedByte();
        paletteSets = new short[paletteCount][];
        for(int i = 0; i < paletteCount; i++)
        {
          int colorCount = resourceStream.readUnsignedByte();
          paletteSets[i] = new short[colorCount];
          for(int j = 1; j < colorCount; j++)
            paletteSets[i][j] = resourceStream.readShort();

        }

        paletteLoaded = true;
      }
      catch(Exception exception) { }
    }
    if(images[index] != null)
      return;
    try
    {
      openResource((new StringBuffer()).append("g").append(groupId).toString(), 0L);
      for(; index < shortTable[1362 + (groupId + 1)]; index = loadSpriteSheet(index))
        serviceTimer(2, index);

      closeResource();
    }
    catch(Exception exception)
    {
      return;
    }
  }

  private static void unloadSpriteGroup(int groupId)
  {
    for(int i = shortTable[groupId + 1362]; i < shortTable[1362 + (groupId + 1)]; i++)
      images[i] = null;

  }

  /**
   * Reads one sheet header and pixels, decodes the base image and its transformed copies. Returns
   * the next free index, e.g. base 10 with 2 transforms fills 10..12 and returns 13.
   */
  private static int loadSpriteSheet(int imageIndex)
  {
    int pixelBytes;
    try
    {
      int bytesToRead;
      int dataStart;
      sheetWidth = resourceStream.readUnsignedShort();
      sheetHeight = resourceStream.readUnsignedShort();
      sheetPalette = resourceStream.readUnsignedByte();
      // 4 bytes per pixel for RGBA (palette 255), else 1, e.g. 16x8 RGBA = 512.
      bytesToRead = (sheetPalette == 255 ? sheetWidth << 2 : sheetWidth) * sheetHeight;
      readFully(dataStart = 122211 - bytesToRead - 1, bytesToRead, imageBuffer);
      sheetTransposed = false;
      pixelBytes = bytesToRead;
      byte pixelCopy[] = sheetPixels;
      int readPos = dataStart;
      pixelStart = dataStart;
      for(int i = 0; i < pixelBytes; i++)
        pixelCopy[i] = imageBuffer[i + readPos];

      writePngData(dataStart);
      images[imageIndex] = decodeImage(imageBuffer, 0, encodedLength);

      int transformCount;
      // At most 15 transformed copies, from the low nibble.
      if((transformCount = resourceStream.readByte() & 0xf) > 0)
      {
        int transforms[] = new int[transformCount];
        for(int i = 0; i < transformCount; i++)
          transforms[i] = resourceStream.readByte();

        for(int i = 0; i < transformCount; i++)
        {
          int transform = transforms[i];
          for(int j = 0; j < pixelOffset; j++)
            imageBuffer[j + pixelStart] = sheetPixels[j];

          switch(transform)
          {
            case 1:
              copyTileRotated(true, false);
              break;

            case 6:
              copyTileRotated(false, false);
              break;

            case 7:
              copyTileRotated(true, true);
              break;

            case 3:
              copyTileRotated(false, true);
              break;

            case 4:
              copyTileMirrored(true, false);
              break;

            case 5:
              copyTileMirrored(false, true);
              break;

            case 2:
              copyTileMirrored(true, true);
              break;
          }
          writePngData(pixelStart);
          images[imageIndex + 1] = decodeImage(imageBuffer, 0, encodedLength);
          // Stored one slot before its image, where findFrame looks.
          imageTransforms[imageIndex] = transforms[i];
          imageIndex++;
        }

        imageTransforms[imageIndex] = 15;
      }
    }
    catch(Exception exception) { }
    return imageIndex + 1;
  }

  /**
   * Shows a width x height window of the sprite starting at (offsetX, offsetY) inside it, within
   * the 240x320 screen and the current clip.
   */
  private static void drawSpriteClipped(int spriteId, int x, int y, int anchor, int width, int height, 
      int offsetX, int offsetY)
  {
    int left = x - getAnchorOffsetX(anchor, width);
    int top = y - getAnchorOffsetY(anchor, height);
    if(left >= SCREEN_WIDTH || top >= SCREEN_HEIGHT || left + width < 0 || top + height < 0)
      return;
    int clipTop = top;
    int clipLeft = left;
    int clipRight = clipLeft + width;
    int clipBottom = clipTop + height;
    if(clipLeft < currentClipX)
      clipLeft = currentClipX;
    if(clipTop < currentClipY)
      clipTop = currentClipY;
    if(clipRight > currentClipWidth + currentClipX)
      clipRight = currentClipWidth + currentClipX;
    if(clipBottom > currentClipHeight + currentClipY)
      clipBottom = currentClipHeight + currentClipY;
    bufferGraphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
    drawSprite(spriteId, left - offsetX, top - offsetY, 0, 0);
    applyClip();
  }

  private static void drawSprite(int spriteId, int x, int y, int anchor, int transform)
  {
    int width = getSpriteWidth(spriteId);
    int height = getSpriteHeight(spriteId);
    // These are the codes built by copyTileRotated, so width and height swap; keep both lists in
    // step.
    if(transform == 1 || transform == 3 || transform == 6 || transform == 7)
    {
      int tmp = width;
      width = height;
      height = tmp;
    }
    int left = x - getAnchorOffsetX(anchor, width);
    int top = y - getAnchorOffsetY(anchor, height);
    int frame = findFrame(spriteId, transform);
    bufferGraphics.drawImage(images[frame], left, top, 0);
  }

  private static void setVolume(int level)
  {
    if(player != null)
    {
      // Maps 0..64 to about 0..62, e.g. 64 -> 100 -> 62; high byte values reach 100 and negative
      // ones fall to 0.
      int volume = (level * 100 >> 6) * 160 >> 8;
      if(volume > 100)
        volume = 100;
      else
      if(volume < 0)
        volume = 0;
      volumeControl = (VolumeControl)player.getControl("VolumeControl");
      volumeControl.setLevel(volume);
    }
  }

  /**
   * Loads one of three sound banks from resource "s"; soundBankLoaded marks a loaded bank.
   */
  private static void loadSoundBank(int bank)
  {
    // One-time setup; musicIndex == -1 means nothing is playing.
    if(!soundReady)
    {
      player = null;
      musicIndex = -1;
      soundBankLoaded = new boolean[3];
      musicSequences = new byte[29][];
      for(int j = 0; j < 3; j++)
        soundBankLoaded[j] = false;

      soundReady = true;
    }
    if(soundBankLoaded[bank])
      return;
    int first = shortTable[bank + 2598];
    int count = shortTable[bank + 2595];
    int offset = intTable[first + 4];
    try
    {
      openResource("s", offset);
      for(int sound = first; sound < first + count; sound++)
      {
        serviceTimer(3, sound);
        byte type = byteTable[sound + 3875];
        int len = intTable[sound + 100];
        switch(type)
        {
          default:
            long rem = len;
            // skip may consume fewer bytes than asked, so it repeats until the whole entry is
            // passed.
            while(rem > 0L) 
              rem -= resourceStream.skip(rem);
            break;

          case 1:
          case 3:
          case 4:
          case 9:
          case 11:
          case 15:
          case 16:
            int slot = shortTable[sound + 2601];
            musicSequences[slot] = new byte[len];
            readFully(0, len, musicSequences[slot]);
            break;
        }
      }

      // Set only after the whole bank is read, so a failed load is retried on the next call.
      soundBankLoaded[bank] = true;
    }
    catch(Exception exception) { }
  }

  private static void unloadSounds(int bank)
  {
    if(!soundReady)
      return;
    if(soundBankLoaded[bank])
    {
      int first = shortTable[bank + 2598];
      int count = shortTable[bank + 2595];
      // Stops playback first if the sound now playing belongs to this bank.
      if(first <= musicIndex && first + count > musicIndex)
        stopPlayer();
    }
    if(soundBankLoaded[bank])
    {
      int first = shortTable[bank + 2598];
      int count = shortTable[bank + 2595];
      for(int sound = first; sound < first + count; sound++)
      {
        byte type = byteTable[sound + 3875];
        switch(type)
        {
          default:
            break;

          case 1:
          case 3:
          case 4:
          case 9:
          case 15:
          case 16:
            int slot = shortTable[sound + 2601];
            musicSequences[slot] = null;
            break;
        }
      }

      soundBankLoaded[bank] = false;
    }
  }

  private static void startPlayer(int slot, String mime, int loop)
  {
    stopPlayer();
    try
    {
      player = Manager.createPlayer(new ByteArrayInputStream(musicSequences[slot]), mime);
      player.prefetch();
      player.addPlayerListener(musicListener);
      setVolume(optionValues[1]);
      // 1 plays once by default; 0 becomes -1, which loops forever; other counts pass through.
      if(loop != 1)
      {
        if(loop == 0)
          loop = -1;
        player.setLoopCount(loop);
      }
      player.start();
    }
    catch(Exception exception) { }
  }

  private static void playSoundEffect(int soundId, int priority, int loopCount)
  {
    byte type = byteTable[soundId + 3875];
    if(optionValues[0] == 0 || type == 0)
      return;
    // a lower-priority sound does not interrupt one that is still playing
    if(priority < soundPriority && (soundLoopCount <= 0 || gameTime < soundStartTime + soundLoopCount * soundLength))
      return;
    stopPlayer();
    short slot = shortTable[soundId + 2601];
    switch(type)
    {
      case 15:
        startPlayer(slot, "audio/aac", loopCount);
        break;

      case 16:
        startPlayer(slot, "audio/mp4", loopCount);
        break;

      case 3:
        startPlayer(slot, "audio/x-wav", loopCount);
        break;

      case 4:
        startPlayer(slot, "audio/amr", loopCount);
        break;

      case 1:
        startPlayer(slot, "audio/midi", loopCount);
        break;

      case 9:
        startPlayer(slot, "audio/mpeg", loopCount);
        break;

      case 11:
        stopPlayer();
        try
        {
          player = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
          // Controls such as ToneControl are only available once the player is realized.
          player.realize();
          ToneControl toneControl = (ToneControl)player.getControl("ToneControl");
          toneControl.setSequence(musicSequences[slot]);
          setVolume(optionValues[1]);
          player.start();
        }
        catch(Exception exception) { }
        break;
    }
    // Recorded for the priority check: start time, priority, one loop's length and the loop count;
    // e.g. start 1000, length 300, 2 loops blocks lower priorities until 1600. A count of 0 or
    // less blocks them until stopped.
    musicIndex = soundId;
    soundStartTime = gameTime;
    soundPriority = priority;
    soundLength = intTable[soundId + 52];
    soundLoopCount = loopCount;
  }

  private static void stopPlayer()
  {
    soundStartTime = 0;
    soundPriority = 0;
    soundLength = 0;
    // Resetting the fields above lets any priority play next.
    if(musicIndex != -1 && soundReady)
    {
      try
      {
        player.stop();
        player.close();
      }
      catch(Exception exception) { }
      player = null;
      musicIndex = -1;
    }
  }

  /**
   * Returns the amount to subtract from x, e.g. width 30: 15 for HCENTER (1), 30 for RIGHT (8).
   */
  private static int getAnchorOffsetX(int anchor, int w)
  {
    if((anchor & 1) != 0)
      return w >> 1;
    if((anchor & 8) != 0)
      return w;
    else
      return 0;
  }

  private static int getAnchorOffsetY(int anchor, int h)
  {
    if((anchor & 2) != 0)
      return h >> 1;
    if((anchor & 0x20) != 0)
      return h;
    else
      return 0;
  }

  /**
   * The low 7 bits pick the font: below 3 a system font, 3 and above a bitmap font placed here.
   * 0x2000 uppercases, 0x4000 lowercases and wins if both are set, 0x400 adds an outline.
   */
  private static void drawText(int flags, String text, int x, int y, int anchor)
  {
    if(text == null)
      text = "";
    if((flags & 0x2000) != 0)
      text = text.toUpperCase();
    if((flags & 0x4000) != 0)
      text = text.toLowerCase();
    if((flags & 0x7f) >= 3)
    {
      x -= getAnchorOffsetX(anchor, measureText(flags, text));
      y -= getAnchorOffsetY(anchor, getFontHeight(flags));
    }
    Graphics sourceGraphics = bufferGraphics;
    int fontFlags = flags & 0x7f;
    Graphics g = sourceGraphics;
    int fontIndex = fontFlags & 0x7f;
    // setFont is only called when the target, frameNumber or font index changed.
    if(fontGraphics != g || fontFrame != frameNumber || cachedFontIndex != fontIndex)
    {
      fontGraphics = g;
      fontFrame = frameNumber;
      cachedFontIndex = fontIndex;
      g.setFont(getFont(fontIndex));
    }
    int color = bufferGraphics.getColor();
    bufferGraphics.setColor(0);
    // Outline: the text is drawn in colour 0 at the four 1-pixel neighbours, then in the saved
    // colour on top.
    if((flags & 0x400) != 0)
    {
      if((flags & 0x7f) >= 3)
        drawString(flags & 0x7f, text, x - 1, y);
      else
        bufferGraphics.drawString(text, x - 1, y, anchor);
      if((flags & 0x7f) >= 3)
        drawString(flags & 0x7f, text, x, y - 1);
      else
        bufferGraphics.drawString(text, x, y - 1, anchor);
      if((flags & 0x7f) >= 3)
        drawString(flags & 0x7f, text, x + 1, y);
      else
        bufferGraphics.drawString(text, x + 1, y, anchor);
      if((flags & 0x7f) >= 3)
        drawString(flags & 0x7f, text, x, y + 1);
      else
        bufferGraphics.drawString(text, x, y + 1, anchor);
    }
    bufferGraphics.setColor(color);
    if((flags & 0x7f) >= 3)
      drawString(flags & 0x7f, text, x, y);
    else
      bufferGraphics.drawString(text, x, y, anchor);
  }

  /**
   * text must not be null; drawText substitutes an empty string before calling.
   */
  private static int measureText(int flags, String text)
  {
    if((flags & 0x2000) != 0)
      text = text.toUpperCase();
    if((flags & 0x4000) != 0)
      text = text.toLowerCase();
    if((flags & 0x7f) >= 3)
    {
      String str = text;
      int fontIndex = flags & 0x7f;
      int width = 0;
      for(int i = 0; i < str.length(); i++)
      {
        int charIdx = charIndex(fontIndex, str.charAt(i));
        // Bitmap fonts sum per-character advances from byteTable, indexed from that font's start in
        // shortTable.
        width += byteTable[0 + (shortTable[43 + (fontIndex - 3)] + charIdx)];
      }

      return width;
    }
    Font font = getFont(flags);
    return font.stringWidth(text);
  }

  private static Font getFont(int flags)
  {
    switch(flags & 0x7f)
    {
    case 0:
      return largeFont;

    case 1:
      return boldFont;

    case 2:
      return titleFont;

    case 16:
      return smallFont;
    }
    // A bitmap font has no system font; MIDP takes setFont(null) as the default font, which the
    // emulator does not, so that font is given here.
    return Font.getDefaultFont();
  }

  // One-shot sound effect at the priority every effect uses.
  private static void playSound(int soundId)
  {
    playSoundEffect(soundId, 1, 1);
  }

  // Music or jingle: loopCount 1 plays once, 0 loops until stopped.
  private static void playMusic(int soundId, int loopCount)
  {
    playSoundEffect(soundId, 1, loopCount);
  }

	// 0..2 为系统字体，其余从数据表读取
	private static int getFontHeight(int fontId) {
		// The high bit of fontId is ignored, so 0x81 selects boldFont.
		int fontIndex;
		if ((fontIndex = fontId & 0x7f) >= 3) {
			return byteTable[3870 + (fontIndex - 3)];
		}
		switch (fontIndex) {
			case 0:
				return largeFont.getHeight();
			case 1:
				return boldFont.getHeight();
			case 2:
				return titleFont.getHeight();
			case 16:
				return smallFont.getHeight();
			default:
				return -1;
		}
	}

	private static void setClip(int x, int y, int width, int height) {
		currentClipX = x;
		currentClipY = y;
		currentClipWidth = width;
		currentClipHeight = height;
		applyClip();
	}

	private static void applyClip() {
		bufferGraphics.setClip(currentClipX, currentClipY, currentClipWidth, currentClipHeight);
	}

	private static void drawHLine(int x1, int y, int x2) {
		if (x2 < x1) {
			int swap = x1;
			x1 = x2;
			x2 = swap;
		}
		bufferGraphics.fillRect(x1, y, x2 - x1, 1);
	}

	// 按 y 排序三个顶点后逐行填充
	private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		if (y2 < y1) {
			int swapY = y2;
			y2 = y1;
			y1 = swapY;
			int swapX = x2;
			x2 = x1;
			x1 = swapX;
		}
		if (y3 < y2) {
			int swapY = y3;
			y3 = y2;
			y2 = swapY;
			int swapX = x3;
			x3 = x2;
			x2 = swapX;
		}
		if (y2 < y1) {
			int swapY = y2;
			y2 = y1;
			y1 = swapY;
			int swapX = x2;
			x2 = x1;
			x1 = swapX;
		}
		// Triangles lying wholly above row 0 or below row 320 draw nothing.
		if (y3 >= 0 && y1 <= SCREEN_HEIGHT) {
			int height12 = y2 - y1;
			int height13 = y3 - y1;
			int height23 = y3 - y2;
			int slope12 = 0;
			int slope13 = 0;
			int slope23 = 0;
			if (height12 != 0) {
				slope12 = (x2 - x1 << 8) / height12;
			}
			if (height13 != 0) {
				slope13 = (x3 - x1 << 8) / height13;
			}
			if (height23 != 0) {
				slope23 = (x3 - x2 << 8) / height23;
			}
			int edge12 = 0;
			int edge13 = 0;
			for (int row = y1; row < y2; row++) {
				drawHLine(x1 + (edge12 >> 8), row, x1 + (edge13 >> 8));
				edge12 += slope12;
				edge13 += slope13;
			}
			int edge23 = 0;
			for (int row = y2; row < y3; row++) {
				// The long edge keeps accumulating from y1, so the second half continues the
				// edge13 offset built up in the first loop.
				drawHLine(x2 + (edge23 >> 8), row, x1 + (edge13 >> 8));
				edge23 += slope23;
				edge13 += slope13;
			}
			return;
		}
	}

	private static void resetTimer() {
		frameNumber = 0;
		clockSampleCount = 0;
		frameDelta = 0;
		playTime = 0;
		running = false;
		// Starting gameTime at the current clock keeps the first delta small after a reset.
		gameTime = (int) System.currentTimeMillis() - clockBase;
		for (int i = 0; i < 4; i++) {
			clockSamples[i] = 0;
		}
		blinkOn = true;
		lastBlinkTime = 0;
	}

	// 用最近几帧的平均间隔平滑游戏时间
	private static void updateTimer() {
		frameNumber++;
		lastGameTime = gameTime;
		int elapsed = (clockTime = (int) System.currentTimeMillis() - clockBase) - lastGameTime;
		for (int i = 0; i < 3; i++) {
			clockSamples[i] = clockSamples[i + 1];
		}
		clockSamples[3] = clockTime;
		if (clockSampleCount < 4) {
			clockSampleCount++;
		}
		if (clockSampleCount > 1) {
			frameInterval = (clockTime - clockSamples[4 - clockSampleCount]) / (clockSampleCount - 1);
		} else {
			frameInterval = 0;
		}
		frameDelta = gameTime;
		// Game time advances by the average interval, then closes a quarter of the remaining gap
		// to real time. Starting at 1000 with an interval of 33 and a real time of 1053, it
		// becomes 1033 + (20 >> 2) = 1038, so frameDelta is 38.
		frameDelta = (gameTime = (gameTime += frameInterval) + (clockTime - gameTime >> 2)) - frameDelta;
		// A jump of more than a second either way, such as a clock change or a long stall, counts
		// as a 10 ms frame instead.
		if (elapsed < -1000 || elapsed > 1000) {
			frameDelta = 10;
		}
		if (frameDelta < 0) {
			frameDelta = 0;
		}
		// Only time spent in game accumulates into playTime.
		if (inGame) {
			playTime += frameDelta;
		}
		if (gameTime - lastBlinkTime > 300) {
			blinkOn = !blinkOn;
			lastBlinkTime = gameTime;
		}
	}

	private static void saveOptions() {
		saveRecord("ropt", optionValues);
	}

	private static void serviceTimer(int phase, int amount) {
		long sinceLast;
		// Runs at most once per 50 ms. A negative difference, meaning the clock went back, does
		// not throttle.
		if ((sinceLast = System.currentTimeMillis() - lastFrameTime) >= 0L && sinceLast < 50L) {
			return;
		}
		if (!gameDataLoaded) {
			return;
		}
		updateTimer();
		// If game time went backwards, the last tick is moved 1000 ms into the past so the next
		// check fires at once.
		if (rewardTimer > gameTime) {
			rewardTimer = gameTime - 1000;
		}
		if (gameTime - rewardTimer > 200) {
			waitForFrame();
			rewardTimer = gameTime;
		}
		lastFrameTime = System.currentTimeMillis();
	}

	/**
	 * On the splash screen with no dialog open, the pause key is injected, both here and in
	 * showNotify.
	 */
	public final void hideNotify() {
		if (splashActive && !dialogShown && !switchingScreen) {
			instance.keyPressed(shortTable[21] - 10);
		}
		stopPlayer();
		if (inGame && !textPromptOpen) {
			pauseGame();
		}
		suspended = true;
	}

	public final void showNotify() {
		if (!switchingScreen) {
			cutscene = true;
		}
		// Keys held while hidden would otherwise stay down, because their releases may never
		// arrive.
		clearKeys();
		paintPending = true;
		if (splashActive && !dialogShown && !switchingScreen) {
			instance.keyPressed(shortTable[21] - 10);
		}
		suspended = false;
	}

	private static boolean isLeftSoftArea() {
		if (pointerY > 284 && pointerX < 60) {
			return true;
		}
		return false;
	}

	private static boolean isRightSoftArea() {
		if (pointerY > 284 && pointerX > 180) {
			return true;
		}
		return false;
	}

	/**
	 * Each store holds a single record with id 1. Returns null if the store or record is absent.
	 * Closing is attempted either way.
	 */
	private static byte[] loadRecord(String name) {
		RecordStore store = null;
		byte[] data = null;
		try {
			data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
		} catch (Exception e) {}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {}
		return data;
	}

	/**
	 * Creates the store on first save and overwrites record 1 afterwards. Any failure, including
	 * null data, returns false.
	 */
	private static boolean saveRecord(String name, byte[] data) {
		RecordStore store = null;
		boolean success = true;
		try {
			store = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream stream;
			(stream = new ByteArrayOutputStream()).write(data, 0, data.length);
			byte[] bytes = stream.toByteArray();
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
		} catch (Exception e) {
			success = false;
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {}
		return success;
	}

	private static void closeResource() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception e) {}
			resourceStream = null;
		}
	}

	private static void openResource(String name, long offset) {
		try {
			serviceTimer(4, (int) offset);
			// The previous stream is closed first, so resourceStream stays null if opening or
			// skipping fails.
			closeResource();
			DataInputStream stream = new DataInputStream(instance.getClass()
					.getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
			// skip may skip fewer bytes than asked, so it repeats until the offset is consumed.
			for (; offset > 0L; offset -= stream.skip(offset)) {}
			resourceStream = stream;
			return;
		} catch (Exception e) {
			return;
		}
	}

	private static void readFully(int offset, int length, byte[] buffer) throws IOException {
		int read;
		// read may return fewer bytes than asked, so reading repeats until length bytes are in
		// place.
		for (; length > 0; length -= read) {
			read = resourceStream.read(buffer, offset, length);
			offset += read;
		}
	}

	/**
	 * Reads from resource "b" followed by the index. On failure the zero-filled array of the
	 * requested length is still returned.
	 */
	private static byte[] readBlock(int fileIndex, int offset, int length, byte[] unused) {
		byte[] data = new byte[length];
		try {
			openResource(new StringBuffer().append("b").append(fileIndex).toString(), offset);
			readFully(0, length, data);
			closeResource();
		} catch (Exception e) {}
		return data;
	}

	// 按大端序把字节块转换为 int 数组
	private static int[] readIntBlock(int fileIndex, int offset, int length, int[] target) {
		// An existing target is reused when it is long enough. length should be a multiple of 4.
		// Bytes 00 00 01 02 give 258.
		if (target == null || target.length < length >> 2) {
			target = new int[length >> 2];
		}
		byte[] data = readBlock(fileIndex, offset, length, (byte[]) null);
		for (int i = 0; i < length; i += 4) {
			target[i >> 2] = ((data[i] & 0xff) << 24) + ((data[i + 1] & 0xff) << 16) + ((data[i + 2] & 0xff) << 8)
					+ (data[i + 3] & 0xff);
		}
		return target;
	}

	private static void freeTexts(int group) {
		// shortTable[1357 + group] to shortTable[1358 + group] is the half-open range of text
		// indices belonging to the group.
		for (int i = shortTable[group + 1357]; i < shortTable[1357 + (group + 1)]; i++) {
			labels[i] = null;
		}
	}

	private static void loadTexts(int group) {
		// A group counts as loaded when its first text is non-null.
		if (labels[shortTable[group + 1357]] != null) {
			return;
		}
		try {
			openResource("l", intTable[group + 0]);
			for (int i = shortTable[group + 1357]; i < shortTable[1357 + (group + 1)]; i++) {
				labels[i] = resourceStream.readUTF();
			}
			closeResource();
			return;
		} catch (Exception e) {
			return;
		}
	}

	// 把文本中的 %n 替换为 value
	private static String replaceParam(String text, String value, int index) {
		String marker = new StringBuffer().append("%").append(index).toString();
		int markerPos;
		if ((markerPos = text.indexOf(marker)) == -1) {
			return text;
		}
		return new StringBuffer().append(text.substring(0, markerPos)).append(value)
				.append(text.substring(markerPos + marker.length(), text.length())).toString();
	}

	public final void pointerDragged(int x, int y) {
		pointerDragging = true;
		// The deltas are press minus current, so they are positive when dragging left or up.
		dragDeltaX = pointerPressX - x;
		dragDeltaY = pointerPressY - y;
		pointerX = x;
		pointerY = y;
		pointerEventPending = true;
	}

	public final void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
		pointerPressX = x;
		pointerPressY = y;
		pointerEventPending = true;
		dragDeltaY = 0;
		dragDeltaX = 0;
		if (pointerX >= 0 && pointerX < SCREEN_WIDTH && pointerY >= 0 && pointerY < SCREEN_HEIGHT) {
			keyPressed(47);
		}
	}

	public final void pointerReleased(int x, int y) {
		pointerX = x;
		pointerY = y;
		pointerEventPending = true;
		pointerDragging = false;
		dragDeltaY = 0;
		dragDeltaX = 0;
		if (pointerX >= 0 && pointerX < SCREEN_WIDTH && pointerY >= 0 && pointerY < SCREEN_HEIGHT) {
			keyReleased(47);
		}
	}

	private static void clearKeys() {
		keyQueueLength = 0;
		for (int i = 0; i < 75; i++) {
			keysDown[i] = false;
		}
		// -1 places the pointer outside every hit area until the next touch.
		pointerX = -1;
		pointerY = -1;
		pointerPressX = -1;
		pointerPressY = -1;
	}

	public final void keyPressed(int keyCode) {
		lastInputTime = (int) System.currentTimeMillis();
		boolean tooHigh;
		boolean tooLow;
		synchronized (lock) {
			lock.notifyAll();
			// Stored codes are shifted by 10, so raw codes -10..64 become keysDown indices 0..74.
			// Anything outside that range is dropped. Touch code 47 becomes index 57.
			tooHigh = keyCode + 10 >= 75;
			tooLow = keyCode < -10;
		}
		if (tooHigh || tooLow) {
			return;
		}
		inputQueued = true;
		// The queue is never written past index 18. On overflow, every queued event and held state
		// is discarded, not only the oldest.
		if (keyQueueLength >= 19) {
			clearKeys();
		}
		keyCode += 10;
		keyQueue[keyQueueLength] = keyCode;
		keyQueuePressed[keyQueueLength] = true;
		keyQueueLength++;
	}

	public final void keyReleased(int keyCode) {
		if (keyCode + 10 >= 75 || keyCode < -10) {
			return;
		}
		inputQueued = true;
		if (keyQueueLength >= 19) {
			clearKeys();
		}
		keyCode += 10;
		keyQueue[keyQueueLength] = keyCode;
		keyQueuePressed[keyQueueLength] = false;
		keyQueueLength++;
	}

	// 处理队列中的按下/松开事件
	private static void processKeys() {
		if (pointerEventPending) {
			pointerEventPending = false;
			pointerEventThisFrame = true;
		} else {
			pointerEventThisFrame = false;
		}
		// The bound is re-read on every pass. Synthetic keys queued while handling a release
		// (58/59 scroll, 60/61 buttons, 62/63 soft keys) are therefore handled in this same call,
		// before the queue is emptied.
		for (int index = 0; index < keyQueueLength; index++) {
			int key = keyQueue[index];
			if (keyQueuePressed[index]) {
				keysDown[key] = true;
				if (listInputMode != 0) {
					if (listInputMode == 0) {
						continue;
					}
					boolean handled;
					scroll: {
						if ((listInputMode & 1) == 1) {
							if (keyMatches(key, 131089)) {
								scrollByKey(4);
								handled = true;
								break scroll;
							}
							if (keyMatches(key, 131091)) {
								scrollByKey(2);
								handled = true;
								break scroll;
							}
						}
						if ((listInputMode & 2) == 2 && keyMatches(key, 57)) {
							listDragging = false;
							if (pointerX > textBoxX && pointerY > textBoxY && pointerX < textBoxX + textBoxWidth
									&& pointerY < textBoxY + textBoxHeight) {
								if (!isScrollDownHit() && !isScrollUpHit()) {
									listDragging = true;
								}
								listDragStartScroll = listScroll;
								listDragLastY = pointerY;
							}
						}
						handled = false;
					}
					if (handled) {
						continue;
					}
				}
				spriteEventSent = false;
				spriteClicked = false;
				if (keyMatches(key, 57)) {
					beginTouch();
				} else {
					if (!touchBlocked) {
						repeatKey = key;
						repeatCount = 0;
						lastRepeatTime = gameTime;
						navigate(key);
					}
				}
				if (!spriteEventSent || focusedSprite == -1 && !spriteClicked) {
					if (!inGame) {
						if (!leaveMenus) {
							if (dialogShown) {
								if (keyMatches(key, 196629)) {
									runScriptCommand(11, 1);
								}
								if (keyMatches(key, 262168)) {
									runScriptCommand(12, 1);
								}
								if (keyMatches(key, 131089) && --textScroll < 0) {
									textScroll = 0;
								}
								if (keyMatches(key, 131091) && ++textScroll >= scrollRowCount - 1) {
									textScroll = scrollRowCount - 1;
								}
							} else if (splashActive) {
								if (splashShown && keyMatches(key, 327712)) {
									splashActive = false;
									unloadSpriteGroup(1);
									freeTexts(1);
									openRootMenu();
									clearKeys();
								}
							} else {
								switch (menuKind) {
									case 0:
									case 5:
										{
											int step = 0;
											if (keyMatches(key, 131089)) {
												step = -1;
											}
											if (keyMatches(key, 131091)) {
												step = 1;
											}
											// 跳过不可选的菜单项
											while (step != 0) {
												blinkOn = true;
												lastBlinkTime = gameTime;
												if ((menuSelectedRow += step) < 0) {
													menuSelectedRow = menuRowCount - 1;
												}
												if (menuSelectedRow >= menuRowCount) {
													menuSelectedRow = 0;
												}
												int firstVisible;
												int lastVisible = (firstVisible = menuScrollOffset / getRowHeight() >> 10) + menuVisibleRows;
												if (menuSelectedRow <= firstVisible) {
													// menuScrollOffset is stored as pixels << 10. With a 20
													// pixel item height, selecting item 3 gives 3 * 20
													// << 10 = 61440.
													menuScrollOffset = menuSelectedRow * getRowHeight() << 10;
												}
												if (menuSelectedRow >= lastVisible) {
													menuScrollOffset = (menuSelectedRow - menuVisibleRows + 1) * getRowHeight() << 10;
												}
												if (shortTable[2741 + ((menuRowCommands[menuSelectedRow] << 2) + 2)] == 0) {
													step = 0;
												}
											}
											int item = menuRowCommands[menuSelectedRow];
											if (!keyMatches(key, 196629) && !keyMatches(key, 131109) && !keyMatches(key, 131111)) {
												break;
											}
											int pressKind = 1;
											if (!keyMatches(key, 196629)) {
												if (keyMatches(key, 131109)) {
													pressKind = 2;
												} else if (keyMatches(key, 131111)) {
													pressKind = 3;
												}
											}
											runScriptCommand(item, pressKind);
											break;
										}
									case 2:
										if (menuDepth >= 0) {
											handleKeyPress(key);
										}
										if (!keyMatches(key, 131089) && !keyMatches(key, 131091)) {
											continue;
										}
										blinkOn = true;
										lastBlinkTime = gameTime;
										continue;
									default:
										break;
								}
								if (keyMatches(key, 262168)) {
									if (menuDepth == 0) {
										if (gameStarted) {
											runScriptCommand(8, 1);
										} else {
											runScriptCommand(5, 1);
										}
									} else {
										runScriptCommand(10, 1);
									}
								}
							}
						}
					} else {
						handleKeyPress(key);
					}
				}
			} else if (keysDown[key]) {
				keysDown[key] = false;
				spriteEventSent = false;
				if (keyMatches(key, 57)) {
					handlePointerRelease();
				} else {
					if (!touchBlocked && (!spritesFrozen && effectCount > 0)) {
						movingUp = true;
						movingUp = false;
						if (spriteKeysEnabled && focusedSprite != -1) {
							if (keyMatches(key, 5)) {
								handleListAction(focusedSprite, 0, 1);
							} else if (focusedSprite != -1 && effects[focusedSprite].kind == 1) {
								if (keyMatches(key, 131076)) {
									handleListAction(focusedSprite, 1, 1);
								} else if (keyMatches(key, 131078)) {
									handleListAction(focusedSprite, 2, 1);
								}
							}
						}
					}
				}
				if (!spriteEventSent || focusedSprite == -1) {
					if (!inGame) {
						if (menuKind == 2 && !keyMatches(key, 262168) && menuDepth >= 0) {
							handleKeyRelease(key);
						}
						if (!menuDragging && keyMatches(key, 57)) {
							if (listInputMode == 0 && (menuKind == 0 || menuKind == 5) && menuKind != 2) {
								if (isScrollUpHit()) {
									instance.keyPressed(58);
									instance.keyReleased(58);
									continue;
								}
								if (isScrollDownHit()) {
									instance.keyPressed(59);
									instance.keyReleased(59);
									continue;
								}
							}
							// The bottom 36 rows (y > 284) are the soft key strip: x < 60 is left
							// and x > 180 is right, matching isLeftSoftArea and isRightSoftArea.
							if (pointerY > 284 && (!selectAtPointer() || dialogShown)) {
								if (pointerX < 60) {
									instance.keyPressed(62);
								}
								if (pointerX > 180) {
									instance.keyPressed(63);
								}
								if (listInputMode == 0 && menuKind != 2) {
									if (isButtonHit(1)) {
										instance.keyPressed(61);
									}
									if (isButtonHit(0)) {
										instance.keyPressed(60);
									}
								}
							} else if (isButtonHit(1)) {
								instance.keyPressed(61);
							} else if (isButtonHit(0)) {
								instance.keyPressed(60);
							} else if (!dialogShown && (menuKind == 0 || menuKind == 5) && selectAtPointer()) {
								instance.keyPressed(shortTable[21] - 10);
								continue;
							}
							if (menuKind == 4) {
								instance.keyPressed(shortTable[21] - 10);
							}
						}
						menuDragging = false;
					} else {
						handleKeyRelease(key);
					}
				}
			}
		}
		keyQueueLength = 0;
	}

	// 大于 65536 的值表示映射表中的一组按键：高 16 位为数量，低 16 位为起始位置
	private static boolean isKeyDown(int key) {
		if (key < 65536) {
			if (key < 75) {
				return keysDown[key];
			}
		} else {
			for (int i = 0; i < key >> 16; i++) {
				short mapped;
				if ((mapped = shortTable[(key & 0xffff) + i]) < 75 && keysDown[mapped]) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Uses the same group encoding as isKeyDown. 196629 = 3 << 16 | 21 matches shortTable[21..23],
	 * which is why shortTable[21] - 10 is sent as a raw key code elsewhere.
	 */
	private static boolean keyMatches(int key, int keySet) {
		if (keySet < 65536) {
			if (key == keySet) {
				return true;
			}
			return false;
		}
		for (int i = 0; i < keySet >> 16; i++) {
			if (shortTable[(keySet & 0xffff) + i] == key) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Blocks until the full repaint has been painted.
	 */
	private void repaintNow() {
		frameDrawn = false;
		repaintRequested = true;
		repaint();
		serviceRepaints();
	}

    private static final int SCREEN_WIDTH = 240;

    private static final int SCREEN_HEIGHT = 320;

    public final void paint(Graphics graphics) {
        cachedFontIndex = -1;
        // Only paint when repaintRequested has been set. It is cleared at once so each request draws a
        // single frame.
        if (!repaintRequested) {
            return;
        }
        repaintRequested = false;
        bufferGraphics = graphics;
        spritesDrawn = false;
        if (waitingForFrame) {
            if (layoutInProgress) {
                String dots = labels[18];
                // The dot count cycles 1, 2, 3 with loadingDots. The box width below is measured
                // against the three-dot text, so the box does not change size as the dots animate.
                for (int i = 0; i < 1 + loadingDots % 3; i++) {
                    dots = new StringBuffer().append(dots).append(".").toString();
                }
                loadingDots++;
                int measured;
                // Pad the box by a quarter of the text width. For example, text 120 pixels wide
                // gives a box 150 pixels wide.
                int boxW = (measured = measureText(0, new StringBuffer().append(labels[18]).append("...").toString())) + (measured >> 2);
                int lineH = largeFont.getHeight();
                int boxY = SCREEN_HEIGHT / 2 - (lineH >> 1) - lineH;
                bufferGraphics.setColor(0);
                // The first fill is offset one pixel left and two down as a drop shadow. The box
                // and its outline are drawn over it.
                bufferGraphics.fillRect(SCREEN_WIDTH / 2 - (boxW >> 1) - 1, boxY + 2, boxW, lineH << 1);
                bufferGraphics.setColor(7829367);
                bufferGraphics.fillRect(SCREEN_WIDTH / 2 - (boxW >> 1), boxY, boxW, lineH << 1);
                bufferGraphics.setColor(16777215);
                bufferGraphics.drawRect(SCREEN_WIDTH / 2 - (boxW >> 1), boxY, boxW, lineH << 1);
                drawText(0, dots, SCREEN_WIDTH / 2 - (measureText(0, new StringBuffer().append(labels[18]).append("...").toString()) >> 1), SCREEN_HEIGHT / 2, 36);
                layoutInProgress = false;
            } else {
                drawLoadingBar();
            }
        } else if (!inGame) {
            paintMenuScreen();
        } else {
            drawScreenAndCommands();
        }
        if (!spritesDrawn) {
            drawSprites();
        }
        // Setting frameDrawn here is how the game thread learns a frame was drawn. The wait loops in
        // waitForFrame and run yield until it is true.
        frameDrawn = true;
    }

    private static void waitForFrame() {
        if (!frameDrawn) {
            return;
        }
        paintPending = false;
        // waitingForFrame makes paint take the loading-box or menu branch while the thread waits for that
        // frame.
        waitingForFrame = true;
        instance.repaintNow();
        do {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
        } while (!frameDrawn);
        waitingForFrame = false;
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(S owner) {
        super(false);
        midlet = owner;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    public final void run() {
        gameDataLoaded = false;
        frameDrawn = true;
        listInputMode = 0;
        startListAnimation(0, 0);
        listScroll = 0;
        listFlingTime = 0;
        listAnimDuration = 0;
        layoutString = null;
        try {
            // The read order must match the resource layout: 3923 bytes, then 4157 shorts, then
            // 208 ints. If any read throws, the later tables are left unfilled.
            openResource("i", 0L);
            byteTable = new byte[3923];
            readFully(0, 3923, byteTable);
            shortTable = new short[4157];
            for (int i = 0; i < 4157; i++) {
                shortTable[i] = resourceStream.readShort();
            }
            intTable = new int[208];
            for (int i = 0; i < 208; i++) {
                intTable[i] = resourceStream.readInt();
            }
            closeResource();
        } catch (Exception ex) {
        }
        gameStarted = false;
        inGame = false;
        waitingForFrame = false;
        paintPending = false;
        if (!gameDataLoaded) {
            clockBase = (int) System.currentTimeMillis();
            gameTime = 0;
            clockTime = 0;
            lastGameTime = 0;
            resetTimer();
            // The options record must be exactly 10 bytes. Anything else is replaced by defaults
            // ([0] = 1, all others 0), which are written back before use.
            if ((optionValues = loadRecord("ropt")) == null || optionValues.length != 10) {
                if (optionValues != null) {
                    optionValues = null;
                }
                optionValues = new byte[10];
                for (int i = 0; i < 10; i++) {
                    optionValues[i] = 0;
                }
                optionValues[0] = 1;
                optionValues[1] = 0;
                saveOptions();
            }
            // These changes are made only in memory, after any save. The stored slider byte
            // survives in savedVolume while loadSoundBank runs with 0.
            optionValues[0] = 0;
            savedVolume = optionValues[1];
            optionValues[1] = 0;
            loadSoundBank(0);
            effects = new Effect[10];
            effectOrder = new int[10];
            effectCount = 0;
            focusedSprite = -1;
            hoveredSprite = -1;
            draggedSprite = -1;
            touchBlocked = false;
            spritesFrozen = false;
            spriteKeysEnabled = false;
            sprites = new Entity[10];
            spriteCount = 0;
            setKeyNavigation(false);
            resetState();
            splashActive = true;
            pendingMenu = -1;
            splashShown = false;
            resourcesLoaded = false;
            menuDepth = -1;
            pendingGameMenu = -1;
            dialogShown = false;
            menuScrollOffset = 0;
            menuDragStartOffset = 0;
            menuDragging = false;
            menuScrollVelocity = 0;
            menuInertiaTime = 0;
            screenTime = 0;
            totalRunTime = 0;
            screenStackSize = 0;
            loadedModules = 0;
            keyRepeating = false;
            bulletX = null;
            screenStack = new int[16];
            scratchRect = new int[4];
            // sine table with 512 steps per turn, scaled by 4096, built by recurrence
            short[] sines = new short[512];
            // The recurrence runs in Q30 fixed point. cosTwoBack starts at 1.0 (1 << 30) and cosOneBack is roughly
            // cos(2π/512) in Q30, so each pass computes cos((k)·2π/512) = 2·cos(2π/512)·cos(k−1) −
            // cos(k−2). 2147321946 is exactly 2·cosOneBack, and the >> 30 brings the product back to Q30.
            long cosTwoBack = 1073741824L;
            long cosOneBack = 1073660973L;
            // Index 128 is a quarter turn, so it holds the peak (4096 = 1.0). Index 129 is seeded
            // with cos of one step scaled by 4096 and truncated to 4095. The loop therefore starts
            // at k = 2.
            sines[128] = 4096;
            sines[129] = 4095;
            for (int k = 2; k < 128; k++) {
                long cosNext = (cosOneBack * 2147321946L >> 30) - cosTwoBack;
                // cos(k steps) equals sin(128 + k steps), so the first quarter of cosine fills
                // indices 130..255. The >> 18 converts Q30 to the table's 4096 scale.
                sines[k + 128 & 0x1ff] = (short) (cosNext >> 18);
                cosTwoBack = cosOneBack;
                cosOneBack = cosNext;
            }
            // This mirrors indices 128..255 into 257..384 using sin(270° − x) = −cos(x). For
            // example, index 384 gets −4096. It must run before the next loop, which reads up to
            // index 383.
            for (int i = 127; i >= 0; i--) {
                sines[384 - i & 0x1ff] = (short) -sines[i + 128 & 0x1ff];
            }
            // This fills the remaining half using sin(x + 180°) = −sin(x), reading indices
            // 129..383 and writing 385..511 and 0..127. Index 256 is never written and keeps its
            // default 0, and index 0 then becomes −0 = 0.
            for (int i = 255; i > 0; i--) {
                sines[i + 384 & 0x1ff] = (short) -sines[i + 128 & 0x1ff];
            }
            sineTable = sines;
            clearKeys();
            resetKeyRepeat();
            captionStateX = new int[16];
            captionStateY = new int[16];
            hideCaption();
            resetMenu();
            pressIsTap = false;
            touchAreas = new short[400];
            enemyStates = new int[2];
            rewardTimer = gameTime;
            explosionY = 0;
            glowPhase = 0;
            comboFlashTime = 512;
            comboPulseShift = 1;
            comboColor = 0;
            comboKind = -1;
            popupVisible = false;
            depthOffsets = null;
            spriteOverrides = null;
            reset();
            stopPlayer();
            panelListPositions = new int[5];
            heldPowerUps = new int[11];
            clearedNodeBits = new int[14];
            unlockedNodeBits = new int[7];
            worldSpecialFound = new int[7];
            upgradesOwned = new int[5];
            powerUpSlots = new int[8];
            bestScores = new int[7];
            levelsCleared = new int[7];
            floatingTexts = new Actor[8];
            for (int i = 0; i < 8; i++) {
                floatingTexts[i] = new Actor();
            }
            floatingTextCount = 0;
            resultPage = -1;
            introTimer = 1;
            bossVisible = false;
            bossActing = false;
            bossTargets = new int[15];
            bossDropStarted = false;
            messageY = -1;
            upDirState = 0;
            shopPage = 0;
            shopMenuRow = 0;
            leavePending = false;
            reloadOnLeave = false;
            shopItemIndex = 0;
            drawShadow = false;
            resetEvent();
            itemCardShifts = new int[7];
            spawnPoints = new int[10];
            splashCountdown = 6000;
            bossDefeated = false;
            roundLevel = 0;
            pauseMusicStarted = false;
            // These overrides must come after the resource read, or the loaded shortTable would
            // overwrite them.
            shortTable[2780] = 36;
            if (optionValues[8] == 1) {
                shortTable[2843] = 0;
            }
            screenChanged = false;
            bossActive = false;
            loadTexts(0);
            gameDataLoaded = true;
            loadSpriteGroup(0);
            levelStarted = true;
        }
        gameStarted = false;
        inGame = false;
        waitingForFrame = false;
        paintPending = false;
        layoutInProgress = false;
        suspended = false;
        openRootMenu();
        clearKeys();
        // stopGame sets gameThread to null to end this loop. The check is repeated after each step
        // that can block or switch screens, so the thread stops without finishing the frame.
        while (gameThread != null) {
            leaveMenus = false;
            while (suspended) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
                if (gameThread == null) {
                    return;
                }
            }
            updateTimer();
            processKeys();
            if (pendingPrompt > -1) {
                int slot = pendingPrompt;
                pendingPrompt = -1;
                promptPassword(slot);
            }
            if (gameThread == null) {
                return;
            }
            if (listInputMode != 0) {
                if ((listInputMode & 1) != 0) {
                    // Bit 1 of listInputMode enables key paging. Each held frame adds frameDelta·48 of
                    // fling in the 1/1024-pixel units used by listScroll, but only while there is
                    // room to move in that direction.
                    if (isKeyDown(131089) && !isListAnimating() && (firstVisibleLine > 0 || listScroll > 0)) {
                        addListVelocity(-frameDelta * 48);
                    }
                    if (isKeyDown(131091) && !isListAnimating() && firstVisibleLine < scrollRowCount - 1) {
                        addListVelocity(frameDelta * 48);
                    }
                }
                if ((listInputMode & 2) != 0) {
                    if ((listInputMode & 4) != 0 && isKeyDown(57) && (isLeftSoftArea() || isRightSoftArea()) && !listDragging) {
                        if (isLeftSoftArea() && (firstVisibleLine > 0 || listScroll > 0)) {
                            addListVelocity(-frameDelta * 48);
                        }
                        if (isRightSoftArea() && firstVisibleLine < scrollRowCount - 1) {
                            addListVelocity(frameDelta * 48);
                        }
                        listDragging = false;
                    } else if (isKeyDown(57) && listDragging) {
                        // Dragging up increases listScroll. The pixel offset is shifted left by 10
                        // into 1/1024-pixel units.
                        listScroll = listDragStartScroll + (pointerPressY - pointerY << 10);
                        clampListPosition();
                        listScrollOrigin = listScroll;
                        listVelocity = 0;
                        // This keeps the last frame's movement so that releasing the pointer can
                        // turn it into a fling through listFlingPending.
                        listDragStep = listDragLastY - pointerY;
                        listDragLastY = pointerY;
                        listFlingPending = true;
                    } else if (listFlingPending) {
                        addListVelocity(listDragStep << 10);
                        listFlingPending = false;
                    }
                }
            }
            if (falling) {
                selectById(-1);
            }
            if (spriteScrollEnabled) {
                if (focusedSprite != -1 && !effects[focusedSprite].unclipped) {
                    scrollToSprite(focusedSprite);
                }
                if (panActive) {
                    int deltaX = 0;
                    int deltaY = 0;
                    // The camera only follows the cursor on an axis where the bounds reach past
                    // the visible view. Otherwise that delta stays 0.
                    if (spriteBoundsMinX + spriteScrollX < spriteViewX || spriteBoundsMaxX + spriteScrollX >= spriteViewX + spriteViewWidth) {
                        deltaX = getCursorX() - panLastX;
                    }
                    if (spriteBoundsMinY + spriteScrollY < spriteViewY || spriteBoundsMaxY + spriteScrollY >= spriteViewY + spriteViewHeight) {
                        deltaY = getCursorY() - panLastY;
                    }
                    int newX = spriteScrollX + deltaX;
                    int newY = spriteScrollY + deltaY;
                    int clampedX = clampScrollX(newX);
                    int clampedY = clampScrollY(newY);
                    spriteScrollX = clampedX;
                    spriteScrollStartX = clampedX;
                    spriteScrollY = clampedY;
                    spriteScrollStartY = clampedY;
                    spriteScrollStartTime = gameTime;
                    panLastX = getCursorX();
                    panLastY = getCursorY();
                }
            }
            for (int index = 0; index < effectCount; index++) {
                switch (effects[index].kind) {
                    case 1: {
                        Effect entity = effects[index];
                        int cell;
                        // attrs[8] holds the cell from the previous frame, so action 11 is queued
                        // only when the cell changes. The new cell is stored after the comparison.
                        if ((cell = getSelectedIndex(effects[index].id)) != entity.attrs[8]) {
                            sendEvent(index, 11);
                        }
                        if (suspendedListInputMode == 0 && horizontalDrag && entity.attrs[6] == 0) {
                            suspendedListInputMode = listInputMode;
                            setSelectedRow(0, true);
                        }
                        entity.attrs[8] = cell;
                        break;
                    }
                    default:
                        break;
                }
            }
            updateList();
            updatePointer();
            if (inGame) {
                if (!updateState()) {
                    // switchingScreen brackets the screen switch. It is cleared only after the new
                    // screen's state and input have been reset.
                    switchingScreen = true;
                    if (gameThread == null) {
                        return;
                    }
                    changeScreen(1000, true);
                    resetTimer();
                    gameStarted = false;
                    inGame = false;
                    paintPending = false;
                    openRootMenu();
                    clearKeys();
                    switchingScreen = false;
                }
            } else if (!updateMenus()) {
                switchingScreen = true;
                if (gameThread == null) {
                    return;
                }
                paintPending = false;
                inGame = true;
                if (!gameStarted) {
                    freeTexts(2);
                    message = null;
                    resetTimer();
                    gameStarted = true;
                    resetMenu();
                    if (playType != 1) {
                        stopPlayer();
                    }
                    changeScreen(2000, true);
                    textLaidOut = false;
                } else if (savedLayoutText != null) {
                    layoutText(savedLayoutOptions, savedLayoutFont, savedLayoutText, savedLayoutWidth, savedLayoutHeight, false, savedLayoutCentered);
                    savedBoxX = textBoxX;
                    savedBoxY = textBoxY;
                    savedBoxWidth = textBoxWidth;
                    savedBoxHeight = textBoxHeight;
                    savedTextX = textOriginX;
                    savedTextY = textOriginY;
                    listInputMode = savedListInputMode;
                }
                // The pause menu cleared the screen's elements (rebuildMenu): back in play, the top
                // screen lays them out again.
                refreshScreen();
                clearKeys();
                switchingScreen = false;
            }
            if (gameThread == null) {
                return;
            }
            updateAutoRepeat();
            if (paintPending) {
                instance.repaintNow();
                do {
                    // inputQueued is cleared on every spin, so the wait continues until paint
                    // has run and no further repaint was flagged during the yield.
                    inputQueued = false;
                    try {
                        Thread.yield();
                    } catch (Exception ex) {
                    }
                } while (!frameDrawn || inputQueued);
                paintPending = false;
            } else {
                if (gameThread == null) {
                    return;
                }
                try {
                    Thread.yield();
                } catch (Exception ex) {
                }
            }
            // The non-short-circuit & evaluates all three terms. When idle, the thread blocks on
            // lock for up to 10 seconds unless lock is notified first. leaveMenus is cleared at the
            // top of each iteration, so it must be set again in that same pass.
            if (!inGame & leaveMenus & lastInputTime + 10000 < (int) System.currentTimeMillis()) {
                synchronized (lock) {
                    try {
                        lock.wait(10000L);
                    } catch (Exception ex) {
                        lastInputTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    public static void stopGame() {
        gameThread = null;
        stopPlayer();
        releaseResources();
    }

    private static void pauseGame() {
        stopPlayer();
        inGame = false;
        openRootMenu();
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == promptOkCommand) {
            // This wakes any thread waiting on promptOkCommand.
            synchronized (promptOkCommand) {
                promptOkCommand.notifyAll();
            }
            return;
        }
    }

    private static void openRootMenu() {
        // While the intro is pending, only dialog 7 is shown and the menus are skipped.
        if (splashActive) {
            loadSpriteGroup(1);
            loadTexts(1);
            optionValues[0] = 0;
            openDialog(7);
            return;
        }
        leaveMenus = false;
        dropsRemaining = -1;
        if (gameStarted) {
            // Resuming play leaves the menu stack as it was, so the in-game menu opens at level 0
            // again (the stack holds 5 levels). pendingGameMenu is a one-shot override for the menu to
            // reopen in game. Menu 2 is the default.
            resetMenu();
            if (pendingGameMenu != -1) {
                pushMenu(pendingGameMenu);
                pendingGameMenu = -1;
            } else {
                pushMenu(2);
            }
            stopPlayer();
            return;
        }
        loadTexts(2);
        if (!resourcesLoaded && !resourcesLoaded) {
            loadResources();
            resetPending = false;
            resourcesLoaded = true;
        }
        pushMenu(0);
        // pendingMenu is pushed on top of the main menu once, then cleared.
        if (pendingMenu != -1) {
            pushMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    private static boolean updateMenus() {
        if (splashActive) {
            if (!splashShown && !dialogShown) {
                loadResources();
                changeScreen(0, true);
                splashShown = true;
            }
            paintPending = true;
            return true;
        }
        // This is the only path that returns false, which makes run switch screens.
        if (leaveMenus) {
            return false;
        }
        if (isKeyDown(57)) {
            int rowHeight = getFontHeight(1024);
            if (menuKind == 5) {
                rowHeight = getFramedRowHeight();
            }
            int delta;
            // A drag starts only after 5 pixels of movement from the press point, so small jitter
            // still counts as a tap. Once dragging, it continues regardless of distance.
            if ((delta = pointerPressY - pointerY) <= -5 || delta >= 5 || menuDragging) {
                if (!menuDragging) {
                    menuDragStartOffset = menuScrollOffset;
                }
                menuScrollVelocity = menuDragStartOffset + (delta << 10) - menuScrollOffset;
                // menuScrollOffset is in 1/1024 pixels. The upper clamp comes first so that a list shorter
                // than the view, whose limit is negative, ends up at 0 after the lower clamp.
                if ((menuScrollOffset = menuDragStartOffset + (delta << 10)) > (menuRowCount - menuVisibleRows) * rowHeight << 10) {
                    menuScrollOffset = (menuRowCount - menuVisibleRows) * rowHeight << 10;
                }
                if (menuScrollOffset < 0) {
                    menuScrollOffset = 0;
                }
                menuDragging = true;
            }
            if (menuDragging) {
                // While dragging, this moves the selection so it stays inside the visible rows
                // instead of moving the view.
                while (menuSelectedRow * rowHeight << 10 < menuScrollOffset) {
                    menuSelectedRow++;
                }
                while (((menuSelectedRow + 1) * rowHeight << 10) - menuScrollOffset > menuVisibleRows * rowHeight << 10) {
                    menuSelectedRow--;
                }
            } else {
                selectAtPointer();
            }
        } else if (pointerEventThisFrame) {
            selectAtPointer();
        }
        if (!menuDragging && !isKeyDown(57) && menuScrollVelocity != 0) {
            menuInertiaTime += frameDelta;
            // Inertia runs in fixed 10 ms steps regardless of frame rate. Each step keeps 920/1024
            // of the velocity, so 10240 becomes 9200. Speeds under 10 units stop the scroll.
            while (menuInertiaTime > 10) {
                menuScrollOffset += menuScrollVelocity;
                if ((menuScrollVelocity = menuScrollVelocity * 920 >> 10) > -10 && menuScrollVelocity < 10) {
                    menuScrollVelocity = 0;
                }
                int rowHeight = getFontHeight(1024);
                if (menuKind == 5) {
                    rowHeight = getFramedRowHeight();
                }
                if (menuScrollOffset > (menuRowCount - menuVisibleRows) * rowHeight << 10) {
                    menuScrollOffset = (menuRowCount - menuVisibleRows) * rowHeight << 10;
                }
                if (menuScrollOffset < 0) {
                    menuScrollOffset = 0;
                }
                menuInertiaTime -= 10;
            }
        }
        if (!pointerDragging) {
            dragStartTopRow = firstVisibleLine;
        } else if (menuKind == 1) {
            // The firstVisibleLine follows the drag in whole row heights from dragStartTopRow. On clamping,
            // dragStartTopRow is reset to the edge so that reversing the drag moves away from the edge
            // at once.
            int move = dragDeltaY / getFontHeight(1024);
            if ((firstVisibleLine = dragStartTopRow + move) < 0) {
                firstVisibleLine = 0;
                dragStartTopRow = 0;
            }
            if (firstVisibleLine > maxTopRow) {
                firstVisibleLine = maxTopRow;
                dragStartTopRow = maxTopRow;
            }
        }
        // This adjusts menuFirstVisibleRow so the selected row is always among the visible rows.
        while (menuFirstVisibleRow > menuSelectedRow) {
            menuFirstVisibleRow--;
        }
        while (menuFirstVisibleRow + menuVisibleRows <= menuSelectedRow) {
            menuFirstVisibleRow++;
        }
        refreshMetrics();
        checkReload();
        paintPending = true;
        return true;
    }

    private static boolean selectAtPointer() {
        int px = pointerX;
        int py = pointerY;
        // Hits count only between the top panel and the bottom bar.
        if (px >= 0 && px < SCREEN_WIDTH && py >= getListTop() && py < SCREEN_HEIGHT - max(getFontHeight(1024), 36)) {
            int rowHeight = getFontHeight(1024);
            if (menuKind == 5) {
                rowHeight = getFramedRowHeight();
            }
            if (py + rowHeight < getListTop()) {
                return false;
            }
            int contentY;
            int row;
            // The content y includes the scroll, converted from 1/1024 pixels. Menu entries at
            // 2741 take four shorts each; slot 2 must be 0 for the row to be selectable, and slot
            // 3 indexes labels.
            if ((row = ((contentY = py + (menuScrollOffset >> 10)) - getListTop()) / rowHeight) >= 0 && row < menuRowCount
                    && contentY - getListTop() > 0
                    && shortTable[2741 + ((menuRowCommands[row] << 2) + 2)] == 0) {
                menuSelectedRow = row;
                if (shortTable[2741 + (menuRowCommands[row] << 2)] == 5 && menuRowCommands[row] == 6) {
                    if (isKeyDown(57)) {
                        // slider: the label is left of the bar, the bar is 80 pixels wide with 8 steps
                        int w;
                        // The label and the 80-pixel bar are centred together, and x is the bar's
                        // left edge. A press on the label gives 0. A press on the bar gives 8..64
                        // in steps of 8, for example x+0 gives 8 and x+79 gives 64.
                        int x = SCREEN_WIDTH / 2 - ((w = measureText(1024,
                                new StringBuffer().append(labels[shortTable[2741 + ((menuRowCommands[row] << 2) + 3)]]).append(" : ")
                                .toString())) + 80 >> 1) + w;
                        byte previous;
                        int value = previous = optionValues[1];
                        if (pointerX >= x - w && pointerX < x) {
                            value = 0;
                        } else if (pointerX >= x && pointerX < x + 80) {
                            value = ((pointerX - x << 3) / 80 + 1) << 3;
                        }
                        if (value != previous) {
                            optionValues[1] = (byte) value;
                            adjustSoundVolume(0, 0);
                        }
                    }
                    // The slider row only changes its value. It returns false so the row is not
                    // activated.
                    return false;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    private static boolean openDialog(int index) {
        int i = index;
        // Slot 1 of a menu entry must be 1 for it to open a dialog, and only one dialog can be
        // open at a time.
        short kind = shortTable[2741 + ((i << 2) + 1)];
        if (!dialogShown && kind == 1) {
            dialogShown = true;
            menuIndex = i;
            // The current listInputMode is kept so it can be restored when the dialog closes.
            pageSize = listInputMode;
            message = replaceParam(labels[3], labels[shortTable[2741 + ((i << 2) + 3)]], 1);
            // The box is 226 pixels wide at x = 7, leaving 7 pixels on each side of the 240-pixel
            // screen.
            showPagedMessage(1024, new StringBuffer().append("\u0016").append(message).toString(), 7, getListTop(), 226,
                    SCREEN_HEIGHT - max(getFontHeight(1024), 36) - getListTop(), 0, 0, 15, false);
            setSelectedRow(-1, false);
            textScroll = 0;
            // This returns false when the dialog was opened and true when nothing was done.
            return false;
        }
        return true;
    }

    // The screen stack: screenStack holds up to 16 screen ids, screenStackSize of them in use, the top one
    // last. Every change sets screenChanged, so the next update rebuilds the screen's touch areas
    // and layout; entering a screen also restarts its running time screenTime.
    private static int peekScreen() {
        if (screenStackSize == 0) {
            return -1;
        }
        return screenStack[screenStackSize - 1];
    }

    private static int previousScreen() {
        if (screenStackSize < 2) {
            return -1;
        }
        return screenStack[screenStackSize - 2];
    }

    private static void pushScreen(int id) {
        // A full stack keeps its depth: the new screen replaces the top one.
        if (screenStackSize < screenStack.length) {
            screenStackSize++;
        }
        screenStack[screenStackSize - 1] = id;
        enterScreen(id);
    }

    // With clear false, id replaces the top screen; with clear true, the stack is emptied and id
    // becomes its only (root) screen, as 1000 for the menus and 2000 for the game.
    private static void changeScreen(int id, boolean clear) {
        if (clear || screenStackSize == 0) {
            screenStackSize = 1;
        }
        screenStack[screenStackSize - 1] = id;
        enterScreen(id);
    }

    // The revealed screen is only marked changed; the caller then enters or refreshes it. Down to
    // the game root (Quit from the level select or the opening event), play ends as endPlay ends it.
    private static void popScreen() {
        if (screenStackSize > 0) {
            screenStackSize--;
        }
        screenChanged = true;
        setScreenCommands(peekScreen());
        if (peekScreen() == 2000) {
            endPlay();
        }
    }

    // Enters id as the top screen (-1 keeps the current top): its running time starts again.
    private static void enterScreen(int id) {
        if (id != -1) {
            if (screenStackSize == 0) {
                screenStackSize = 1;
            }
            screenStack[screenStackSize - 1] = id;
        }
        screenTime = 0;
        screenChanged = true;
        int screen = peekScreen();
        if (screen == 2000) {
            // The game root loads the game's tables and state (modules 0 and 2) and opens the
            // mode's first screen: the level select in classic play, the map in quest play. The
            // quest's opening event (once) comes first; its end makes the map the root.
            loadModules(5);
            if (playType == 1 || !startStoryEvent(true)) {
                pushScreen(playType == 1 ? 2096 : 2101);
            }
            return;
        }
        loadScreenModules(screen);
        selectPageForScreen(screen);
        setScreenCommands(screen);
        // The caption box is the plain one (style 2) unless the screen sets another: the result's
        // header over an inner panel (3), the shop's bare text (0), an event step's bubble (4).
        setCaptionStyle(2);
        if (screen == 2096 || screen == 2101) {
            enterMapScreen(screen);
        }
        // Back on the map from a stage's result (roundResult 1 won, 2 lost): a win clears the
        // node, adds its reward and reveals the next node; a loss at a boss moves the player back.
        if (screen == 2101 && roundResult != 0) {
            if (roundResult == 1) {
                clearNode(false, goalMet);
            }
            onStageEnd(roundResult == 1);
            roundResult = 0;
        }
        // An event's screen sets up its captions; a world event shows its first one here.
        if (screen == 2149) {
            finishEvent();
        }
        if (screen == 2096) {
            prepareMenu(true, false, false);
        } else if (screen == 2001) {
            // The round drops the lists of the screen it was started from (the level select's
            // list and buttons), which otherwise take taps on the board.
            reset();
            startRound();
        } else if (screen == 2003 || screen == 2004) {
            // The result opens its panel over the board: the round's score, accuracy, moves and
            // coins, drawn by the text's icon tags 1, 2, 3 and 16. Fire closes it.
            setCaptionStyle(3);
            showCaption(labels[screen == 2003 ? 166 : 167]);
        } else if (screen == 2080) {
            // The award popup names the award that tryUnlock kept, as the awards gallery names it.
            showCaption(labels[105 + shownAchievement]);
        }
    }

    // Rebuilds the top screen's layout without entering it again, so its running time goes on.
    private static void refreshScreen() {
        screenChanged = true;
    }

    // Loads what the splash and the menus need: the startup tables and the saved game.
    private static void loadResources() {
        loadTables();
        loadGameData();
    }

    // Frees every loaded module before the midlet is destroyed.
    private static void releaseResources() {
        unloadModules(-1);
    }

    // Called every menu frame: resources marked stale by resetPending are loaded again.
    private static void checkReload() {
        if (resetPending) {
            loadResources();
            resetPending = false;
        }
    }

    /*
     * Main game screen: rendering engine, navigation logic and Canvas/CommandListener host
     * for the whole title script + in-game state machine.
     */

  private static void runScriptCommand(int cmd, int arg) {
    // each command entry in the state table holds four shorts: kind, operand, state, label
    short kind = shortTable[2741 + (cmd << 2)];
    short operand = shortTable[2741 + ((cmd << 2) + 1)];
    if (kind == 1 && arg == 1) {
      pushMenu(operand);
    }
    if (kind == 4 && arg == 1) {
      // Toggle entries flip optionValues[operand] between 0 and 1. Any other value gives 1 - value.
      optionValues[operand] = (byte) (1 - optionValues[operand]);
      saveOptions();
      switch (operand) { case 0: stopPlayer();  }
      applyOptionChange(operand);
    }
    if (kind == 5) {
      if (arg == 1) {
        // arg 1 toggles on/off (delta 100), arg 2 raises the volume and arg 3 lowers it.
        adjustSoundVolume(operand, 100);
      }
      if (arg == 2) {
        adjustSoundVolume(operand, 1);
      }
      if (arg == 3) {
        adjustSoundVolume(operand, -1);
      }
      // Sound output is stopped when the volume entry reaches zero.
      if (operand == 0 && optionValues[operand] == 0) {
        stopPlayer();
      }
      saveOptions();
      applyOptionChange(operand);
    }
    if (kind == 2 && arg == 1 && openDialog(cmd)) {
      int id = cmd;
      if (cmd == 8) {
        leaveMenus = true;
      }
      if (id == 5) {
        midlet.destroyApp(false);
      }
      if (id == 10) {
        popMenu();
      }
      if (id == 11) {
        if (menuIndex != -1) {
          // Runs the command under the cursor as if it were selected, then closes the popup. This
          // recursion goes only one level, because only id 11 re-enters with menuIndex.
          runScriptCommand(menuIndex, 1);
          dialogShown = false;
          setSelectedRow(pageSize, false);
        } else {
          dialogShown = false;
        }
      }
      if (id == 12) {
        dialogShown = false;
        if (menuIndex != -1) {
          setSelectedRow(pageSize, false);
        }
      }
      if (id == 7) {
        // Restores the volume from savedVolume, falling back to full volume 64 when that is zero,
        // and marks sound as on.
        optionValues[1] = savedVolume;
        if (optionValues[1] == 0) {
          optionValues[1] = 64;
        }
        optionValues[0] = 1;
        setVolume(optionValues[1]);
      }
    }
    if (kind == 3 && arg == 1 && openDialog(cmd)) {
      int id = cmd;
      switch (id) { case 1:
        setBoardMode();
        return;
      case 8:
        leaveMenus = true;
        cutscene = true;
        compactFooter = true;
        return;
      case 9:
        if (peekScreen() == 2101) {
          returnToStart();
          return;
        }
        resetState();
        if (playType == 2) {
          onStageEnd(false);
          return;
        }
        break;
      case 13:
        bossX = 16;
        playType = 1;
        leaveMenus = true;
        break;
      case 14:
        setBoardMode();
        return;
      case 21:
        roundScore = 0;
        if (purchaseDone) {
          resetBossStage();
        }
        changeScreen(2001, false);
        leaveMenus = true;
        return;
      case 22:
        reloadOnLeave = true;
        pushScreen(2069);
        leaveMenus = true;
        return;
      default:
        // Any other command resets the game data, saves it, and restores defaults.
        resetGameData();
        saveGameData();
        resetDefaults();
        return; }
    }
  }

  private static void rebuildMenu() {
    int index = menuStack[menuDepth];
    // Each menu's definition at 2649 + definitionStart holds: view type (top bit masked off), hover offset,
    // child count, then the child command ids.
    short definitionStart = shortTable[index + 2726];
    menuKind = (short) (shortTable[2649 + definitionStart] & ~0x8000);
    menuTitleLabel = shortTable[2649 + (definitionStart + 1)];
    menuRowCount = 0;
    menuFirstVisibleRow = 0;
    setSelectedRow(0, false);
    int rowH = getFontHeight(1024);
    if (menuKind == 5) {
      rowH = getFramedRowHeight();
    }
    // Visible rows are the height between the top panel and the bottom bar (at least 36 px)
    // divided by the row height. With 20-pixel rows and a 40-pixel panel, (320 - 36 - 40) / 20 =
    // 12.
    menuVisibleRows = (SCREEN_HEIGHT - max(getFontHeight(1024), 36) - getListTop()) / rowH;
    menuScrollVelocity = 0;
    menuScrollOffset = 0;
    menuDragging = false;
    if (menuSelectedRow >= menuVisibleRows) {
      int rowH2 = getFontHeight(1024);
      if (menuKind == 5) {
        rowH2 = getFramedRowHeight();
      }
      // The scroll offset is kept in 1/1024 pixel. With menuSelectedRow 14, 12 visible rows and
      // 20-pixel rows, the list scrolls (14 - 12 + 1) * 20 = 60 px, stored as 61440, so the
      // selected row is the last one visible.
      menuScrollOffset = (menuSelectedRow - menuVisibleRows + 1) * rowH2 << 10;
    }
    // These two loops keep menuSelectedRow inside the visible window [menuFirstVisibleRow, menuFirstVisibleRow +
    // menuVisibleRows).
    while (menuFirstVisibleRow > menuSelectedRow) {
      menuFirstVisibleRow--;
    }
    while (menuFirstVisibleRow + menuVisibleRows <= menuSelectedRow) {
      menuFirstVisibleRow++;
    }
    if (menuKind == 5) {
      menuVisibleRows = (SCREEN_HEIGHT - max(getFontHeight(1024), 36) - getListTop())
          / getFramedRowHeight();
    } else {
      menuVisibleRows = (SCREEN_HEIGHT - max(getFontHeight(1024), 36) - getListTop())
          / getFontHeight(1024);
    }
    if (menuKind == 0 || menuKind == 5) {
      int firstVisible = -1;
      for (int k = 3; k < shortTable[2649 + (definitionStart + 2)] + 3; k++) {
        short child;
        if ((child = shortTable[2649 + (definitionStart + k)]) != -1
            && shortTable[2741 + ((child << 2) + 2)] != 2) {
          menuRowCommands[menuRowCount] = child;
          if (firstVisible == -1 && shortTable[2741 + ((child << 2) + 2)] == 0) {
            firstVisible = menuRowCount;
          }
          menuRowCount++;
        }
      }
      // If the restored selection is not a selectable row (state 0), it moves to the first
      // selectable child. It stays put when no child is selectable.
      if (shortTable[2741 + ((menuRowCommands[menuSelectedRow] << 2) + 2)] != 0
          && firstVisible > -1) {
        menuSelectedRow = firstVisible;
      }
    } else if (menuKind == 1) {
      String text = "";
      short textKind = shortTable[2649 + (definitionStart + 2)];
      short textIndex = shortTable[2649 + (definitionStart + 3)];
      switch (textKind) { case 1:
        text = labels[textIndex];
        if (index == 3) {
          text = new StringBuffer().append(text).append("\n\n").append(labels[209]).toString();
        }
        break;
      default:
        break; }
      showPagedMessage(1024, text, 7, getListTop(), 226, SCREEN_HEIGHT - max(getFontHeight(1024), 36)
          - getListTop(), 0, 0, 15, false);
      setSelectedRow(-1, false);
      keyX = 0;
      menuRowCount++;
    } else if (menuKind == 2) {
      resetMenu();
      switch (index) { case 6:
        int slot = 2144;
        changeScreen(2144, true);
        break;
      case 12:
        slot = 2160;
        changeScreen(2160, true);
        break;
      default:
        break; }
    }
    if (index == 0) {
      // Back on the main menu from a screen menu (2144, 2160) makes 1000 the root screen again.
      if (peekScreen() > 1000) {
        int slot = 1000;
        changeScreen(1000, true);
        if (resumeRequested) {
          resumeRequested = false;
        } else {
          enterScreen(-1);
        }
      }
    } else if (index == 2) {
      reset();
    }
    refreshMetrics();
  }

  private static void pushMenu(int index) {
    if (menuDepth >= 0) {
      // Saves the selected row of the level being left. Nothing is saved while menuDepth is
      // negative.
      menuStackRows[menuDepth] = menuSelectedRow;
    }
    menuDepth++;
    // The menu stack has 5 entries, so at most 5 levels can be open.
    menuStack[menuDepth] = index;
    menuSelectedRow = 0;
    rebuildMenu();
  }

  private static void popMenu() {
    menuDepth--;
    // Reopens the parent menu with the row it had selected.
    menuSelectedRow = menuStackRows[menuDepth];
    rebuildMenu();
  }

  private static int getRowHeight() {
    if (menuKind == 0 || menuKind == 5) {
      int rowH = getFontHeight(1024);
      if (menuKind == 5) {
        rowH = getFramedRowHeight();
      }
      return rowH;
    }
    return 0;
  }

  private static boolean isButtonHit(int button) {
    int leftArrowHit = 0;
    int rightArrowHit = 0;
    int upperHit = 0;
    int lowerHit = 0;
    if (menuTitleLabel != -1) {
      int index = menuRowCommands[menuSelectedRow];
      short kind = shortTable[2741 + (index << 2)];
      if (pointerY <= 284 && (kind == 5 || kind == 6)) {
        // Half the width of the label plus its gauge (80 for sliders, 1 otherwise) and 5 pixels of
        // padding. The arrows sit just outside this span.
        int half = measureText(1024, new StringBuffer().append(labels[shortTable[2741 + ((index << 2) + 3)]]).append((kind == 5 ? " : " : "")).toString())
            + (kind == 5 ? 80 : 1) + 2 + 3 >> 1;
        int px;
        leftArrowHit = (px = pointerX) >= 120 - half && px >= getFontHeight(1024) + 1 >> 1
            || px < 120 - half - (getFontHeight(1024) + 1 >> 1) ? 0 : 1;
        rightArrowHit = px <= half + 120 && px <= SCREEN_WIDTH - (getFontHeight(1024) + 1 >> 1) || px
            > half + 120 + (getFontHeight(1024) + 1 >> 1) ? 0 : 1;
      }
    }
    // Below y 284, touches within half a line of the centre count as the upper (button 2) or lower
    // (button 3) half, split at y 302.
    if (pointerY > 284) {
      if (pointerX > 120 - (getFontHeight(1024) >> 1)
          && pointerX < 120 + (getFontHeight(1024) >> 1)) {
        if (pointerY < 302) {
          upperHit = 1;
        }
        if (pointerY > 302) {
          lowerHit = 1;
        }
      }
    }
    switch (button) { case 0:
      if (leftArrowHit != 0) {
        return true;
      }
      break;
    case 1:
      if (rightArrowHit != 0) {
        return true;
      }
      break;
    case 2:
      if (upperHit != 0) {
        return true;
      }
      break;
    case 3:
      if (lowerHit != 0) {
        return true;
      }
      break;
    default:
      break; }
    return false;
  }

  private static void refreshMetrics() {
    if (menuKind == 0 || menuKind == 5) {
      getFontHeight(1024);
      if (menuKind == 5) {
        getFramedRowHeight();
      }
      getListTop();
    }
  }

  private static void drawScrollArrows(boolean showUp, boolean showDown) {
    if (returnToMenuPending) {
      return;
    }
    int centerX;
    int topY;
    int bottomY;
    if (gameStarted && (inGame || !gameStarted)) {
      centerX = textBoxX + textBoxWidth / 2;
      bottomY = (topY = textBoxY) + textBoxHeight;
    } else {
      centerX = 120;
      if (menuKind == 2) {
        bottomY = (topY = textBoxY) + textBoxHeight;
      } else {
        topY = getListTop();
        bottomY = SCREEN_HEIGHT - max(getFontHeight(1024), 36);
      }
    }
    if (showUp) {
      drawSprite(6 + (isScrollUpHit() ? 1 : 0), centerX, topY, 33, 1);
    }
    if (showDown) {
      drawSprite(6 + (isScrollDownHit() ? 1 : 0), centerX, bottomY, 17, 3);
    }
  }

  private static void drawSoftKeyLabels(int leftLabel, int rightLabel) {
    if (returnToMenuPending) {
      return;
    }
    // If an icon is drawn for a side, its text label is skipped.
    if (drawSoftKeyIcon(true, leftLabel)) {
      leftLabel = -1;
    }
    if (drawSoftKeyIcon(false, rightLabel)) {
      rightLabel = -1;
    }
    coinCount = 0;
    int leftHi = 0;
    int rightHi = 0;
    // A soft key label is shown in white while the touch point is in the bottom strip within 60 px
    // of its screen edge.
    if (pointerY > 284 && pointerY < SCREEN_HEIGHT) {
      if (pointerX < 60) {
        leftHi = 1;
      }
      if (pointerX > 180) {
        rightHi = 1;
      }
    }
    bufferGraphics.setColor(11184810);
    if (leftHi != 0) {
      bufferGraphics.setColor(16777215);
    }
    if (leftLabel != -1) {
      drawText(1024, labels[leftLabel], 3, 319, 36);
    }
    bufferGraphics.setColor(11184810);
    if (rightHi != 0) {
      bufferGraphics.setColor(16777215);
    }
    if (rightLabel != -1) {
      drawText(1024, labels[rightLabel], 237, 319, 40);
    }
  }

  private static void paintMenuScreen() {
    setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    if (dialogShown) {
      drawMenuBackground();
      int textY = textOriginY;
      bufferGraphics.setColor(16743282);
      paintLayout(1024, textOriginX, textY, listScroll >> 10);
      drawScrollArrows(firstVisibleLine > 0 || listScroll > 0, firstVisibleLine < scrollRowCount - 1);
      drawSoftKeyLabels(1, 2);
      return;
    }
    if (splashActive) {
      update(frameDelta);
      drawScreenAndCommands();
      drawSoftKeyLabels(206, -1);
      return;
    }
    boardShaking = true;
    drawMenuBackground();
    int y;
    // Rows start at the panel top, moved up by the whole-pixel part of the scroll offset.
    int row = (y = getListTop()) - (menuScrollOffset >> 10);
    int leftLabel = -1;
    int rightLabel;
    if (menuDepth > 0) {
      rightLabel = 5;
    } else if (gameStarted) {
      rightLabel = 8;
    } else {
      rightLabel = 7;
    }
    switch (menuKind) { case 2:
      int menuId = menuStack[menuDepth];
      update(frameDelta);
      if ((resourcesLoaded && menuDepth >= 0 ? menuStack[menuDepth] : 0) == menuId) {
        drawScreenAndCommands();
      }
      break;
    case 1:
      bufferGraphics.setColor(16743282);
      paintLayout(1024, 7, textBoxY, listScroll >> 10);
      drawScrollArrows(firstVisibleLine > 0 || listScroll > 0, firstVisibleLine < scrollRowCount - 1);
      drawSoftKeyLabels(-1, rightLabel);
      return;
    case 0:
      int savedX = currentClipX;
      int savedY = currentClipY;
      int savedW = currentClipWidth;
      int savedH = currentClipHeight;
      // Clips drawing to the list area. The caller's clip is restored after the loop.
      setClip(0, getListTop(), SCREEN_WIDTH, SCREEN_HEIGHT - max(getFontHeight(1024), 36)
          - getListTop() + 1);
      for (int i = 0; i < menuRowCount; i++) {
        int entryOffset = menuRowCommands[i] << 2;
        short kind = shortTable[entryOffset + 2741];
        short operand = shortTable[2741 + (entryOffset + 1)];
        short entryState = shortTable[2741 + (entryOffset + 2)];
        short labelIndex = shortTable[2741 + (entryOffset + 3)];
        String text = labels[labelIndex];
        int color = 16743282;
        if (kind == 4) {
          String prefix = new StringBuffer().append(text).append(" : ").toString();
          if (optionValues[operand] == 1) {
            text = new StringBuffer().append(prefix).append(labels[9]).toString();
          } else {
            text = new StringBuffer().append(prefix).append(labels[10]).toString();
          }
        }
        int textX = 120;
        if (kind == 5) {
          text = new StringBuffer().append(text).append(" : ").toString();
          int textWidth;
          int gaugeX;
          // For a slider the label and its 80-pixel gauge are centred together on x 120: with a
          // text width of 60, the gauge starts at 120 - 70 + 60 = 110 and the label is centred at
          // 80, so it spans 50 to 110.
          textX = (gaugeX = 120
              - ((textWidth = measureText(1024, text)) + 80 >> 1)
              + textWidth)
              - (textWidth >> 1);
          // Slider operand 0 shows the volume stored in optionValues[1].
          if (operand == 0) {
            drawVolumeGauge(gaugeX, row, getFontHeight(1024), optionValues[1]);
          } else {
            drawVolumeGauge(gaugeX, row, getFontHeight(1024), optionValues[operand]);
          }
        }
        if (entryState == 1) {
          color = 5592405;
        } else if (i == menuSelectedRow) {
          color = 16777215;
          if (kind == 4) {
            leftLabel = 6;
          } else if (kind == 5) {
            if (operand == 0) {
              leftLabel = optionValues[1] != 0 ? 10 : 9;
            } else {
              leftLabel = optionValues[operand] != 0 ? 10 : 9;
            }
          } else {
            leftLabel = 4;
          }
        }
        coinCount = 0;
        bufferGraphics.setColor(color);
        drawText(1024, text, textX, row, 17);
        if ((kind == 5 || kind == 6) && i == menuSelectedRow) {
          int textWidth = measureText(1024, new StringBuffer().append(labels[shortTable[2741 + ((entryOffset
              >> 2 << 2) + 3)]]).append((kind == 5 ? " : " : "")).toString());
          int spanWidth = textWidth + (kind == 5 ? 80 : 1) + 2 + 3;
          if (!returnToMenuPending) {
            int arrowY = row + (getFontHeight(1024) >> 1);
            int arrowHalfHeight = getFontHeight(1024) >> 1;
            int halfSpan = spanWidth >> 1;
            int leftArrowX = 120 - halfSpan;
            int rightArrowX = halfSpan + 120;
            // The arrow half-width is forced odd. Arrows pushed in from the screen edge are drawn
            // only while tutorialShown is set.
            int arrowWidth = (arrowHalfHeight & 1) != 0 ? arrowHalfHeight : arrowHalfHeight + 1;
            int clamped = 0;
            if (leftArrowX - arrowWidth < 0) {
              leftArrowX = arrowWidth;
              clamped = 1;
            }
            if (rightArrowX + arrowWidth >= SCREEN_WIDTH) {
              rightArrowX = SCREEN_WIDTH - arrowWidth;
              clamped = 1;
            }
            if (clamped == 0 || tutorialShown) {
              bufferGraphics.setColor(isButtonHit(0) ? 16777215 : 16743282);
              fillTriangle(leftArrowX - 1, arrowY - arrowHalfHeight, leftArrowX - arrowWidth, arrowY, leftArrowX - 1, arrowY + arrowHalfHeight);
              bufferGraphics.setColor(isButtonHit(1) ? 16777215 : 16743282);
              fillTriangle(rightArrowX + 1, arrowY - arrowHalfHeight, rightArrowX + arrowWidth, arrowY, rightArrowX + 1, arrowY + arrowHalfHeight);
            }
          }
        }
        row += getFontHeight(1024);
      }
      setClip(savedX, savedY, savedW, savedH);
      // The down arrow shows until the scroll reaches (rows - visible rows) * row height.
      drawScrollArrows(menuScrollOffset > 0, menuScrollOffset < ((menuRowCount - menuVisibleRows) * getRowHeight()
          << 10) - 1);
      drawSoftKeyLabels(leftLabel, rightLabel);
      return;
    case 5:
      savedX = currentClipX;
      savedY = currentClipY;
      savedW = currentClipWidth;
      savedH = currentClipHeight;
      setClip(0, getListTop(), SCREEN_WIDTH, SCREEN_HEIGHT - max(getFontHeight(1024), 36)
          - getListTop() + 1);
      for (int i = 0; i < menuRowCount; i++) {
        int entryOffset = menuRowCommands[i] << 2;
        short kind = shortTable[entryOffset + 2741];
        short entryState;
        if ((entryState = shortTable[2741 + (entryOffset + 2)]) != 1 && i == menuSelectedRow) {
          if (kind == 4 || kind == 5) {
            leftLabel = 6;
          } else {
            leftLabel = 4;
          }
        }
        drawItem(1100, entryOffset >> 2, 120, row, 0, 0);
        row += getFramedRowHeight();
      }
      setClip(savedX, savedY, savedW, savedH);
      drawScrollArrows(menuScrollOffset > 0, menuScrollOffset < ((menuRowCount - menuVisibleRows) * getRowHeight()
          << 10) - 1);
      drawSoftKeyLabels(leftLabel, rightLabel);
      return;
    default:
      break; }
  }

  private static boolean drawSoftKeyIcon(boolean leftSide, int label) {
    int found;
    int slot;
    // Without gameDataLoaded or an icon slot for this label, nothing is drawn and the caller
    // falls back to text.
    if ((slot = gameDataLoaded && (found = findSoftKeyIcon(label)) != -1 ? found : -1) == -1) {
      return false;
    }
    int anchor = leftSide ? 36 : 40;
    int rowCopy = label;
    // Loaded once on first use and then reused.
    if (labelIcons == null) {
      labelIcons = readIntBlock(0, 3480, 152, (int[]) null);
    }
    int iconSlot = findSoftKeyIcon(label);
    // slot + 1 holds the pressed variant. It is used only when bossActive is set and the box is
    // touched.
    int altSlot = bossActive && iconSlot != -1 ? iconSlot + 1 : -1;
    int hit = 0;
    if (isKeyDown(57)) {
      // The anchor is a Graphics anchor: 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT. It also
      // selects which 60x36 corner box at y 284 reacts to touch.
      int flags = anchor;
      int boxLeft = (flags & 0xd) == 4 ? 0 : 180;
      int boxTop = (flags & 0x32) == 16 ? 0 : 284;
      int px = pointerX;
      int py = pointerY;
      hit = px >= boxLeft && py >= boxTop && px < boxLeft + 60 && py < boxTop + 36 ? 1 : 0;
    }
    int iconX = 1;
    if ((anchor & 0xd) == 8) {
      iconX = 239;
    }
    drawSprite(hit != 0 && altSlot != -1 ? altSlot : slot, iconX, 319, anchor, 0);
    return true;
  }

  private static void adjustSoundVolume(int target, int delta) {
    if (target == 0) {
      byte prev = optionValues[1];
      // A delta of 100 toggles between silence and full volume 64.
      if (delta == 100) {
        if (optionValues[1] > 0) {
          optionValues[1] = 0;
        } else {
          optionValues[1] = 64;
        }
      } else if (delta > 0) {
        // Volume in optionValues[1] moves in steps of 8 between 0 and 64 and wraps: 64 + 8 gives 0 and
        // 0 - 8 gives 64. The byte never has to hold more than 72.
        if ((optionValues[1] += 8) > 64) {
          optionValues[1] = 0;
        }
      } else if (delta < 0) {
        if ((optionValues[1] -= 8) < 0) {
          optionValues[1] = 64;
        }
      }
      // optionValues[0] mirrors whether the volume is non-zero.
      if (optionValues[1] == 0) {
        optionValues[0] = 0;
      } else {
        optionValues[0] = 1;
      }
      // applyOptionChange(1) runs only when the volume crosses zero in either direction, not on every
      // step.
      if (optionValues[1] == 0 && prev != 0 || (optionValues[1] != 0 && prev == 0)) {
        applyOptionChange(1);
      }
      setVolume(optionValues[1]);
    }
  }

  private static void flingList(int index) {
    Effect sprite;
    (sprite = effects[index]).dragging = true;
    int velocity;
    if (sprite.attrs[6] != 0) {
      velocity = sprite.velocityY;
    } else {
      velocity = sprite.velocityX;
    }
    // Offsets are fixed point with 1/1024 units. Adding 512 before the shift of 10 rounds to the
    // nearest whole cell.
    int start = sprite.attrs[5] + 512;
    int targetCell = getScrollPosition(index) + 512 >> 10;
    int diff;
    int sign;
    // The extra step points the same way as the movement and shrinks as attrs[13] approaches 512.
    int step = (sign = (diff = getScrollPosition(index) + 512 - start) >= 0 ? 1 : -1)
        * (512 - sprite.attrs[13]);
    int newPos = getScrollPosition(index) + 512 - (sprite.attrs[7] * velocity >> 10) + step
        >> 10;
    int maxDist;
    // A positive attrs[11] caps how many cells the new position may trail or lead the target. Zero
    // or less disables the cap.
    if ((maxDist = sprite.attrs[11]) > 0) {
      if ((targetCell - newPos < 0 ? -(targetCell - newPos) : targetCell - newPos)
          > maxDist) {
        if (newPos - targetCell < 0) {
          newPos = targetCell - maxDist;
        } else {
          newPos = targetCell + maxDist;
        }
      }
    }
    // The current offset is stored so the next step measures its movement from here. dragging is
    // cleared before scrollTo is called.
    sprite.attrs[5] = getScrollPosition(index);
    sprite.dragging = false;
    scrollTo(index, newPos);
  }

  /**
   * Height of one framed row (view type 5), the height of the frame drawn around each item.
   */
  private static int getFramedRowHeight() {
    return getSpriteHeight(40);
  }

  /**
   * Top of the list area: the height of the menu header band, as drawItem(1000, 1001) draws it.
   */
  private static int getListTop() {
    return measureMenu(100, resourcesLoaded && menuDepth >= 0 ? menuStack[menuDepth] : 0);
  }

  /**
   * True while the pointer lies on the up scroll arrow, which drawScrollArrows draws with its
   * bottom centre at the top of the list or text box.
   */
  private static boolean isScrollUpHit() {
    int centerX = 120;
    int topY;
    if (gameStarted && (inGame || !gameStarted)) {
      centerX = textBoxX + textBoxWidth / 2;
      topY = textBoxY;
    } else if (menuKind == 2) {
      topY = textBoxY;
    } else {
      topY = getListTop();
    }
    int halfWidth = getSpriteWidth(6) >> 1;
    return pointerX >= centerX - halfWidth && pointerX < centerX + halfWidth
        && pointerY >= topY - getSpriteHeight(6) && pointerY < topY;
  }

  /**
   * True while the pointer lies on the down scroll arrow, drawn with its top centre at the bottom
   * of the list or text box.
   */
  private static boolean isScrollDownHit() {
    int centerX = 120;
    int bottomY;
    if (gameStarted && (inGame || !gameStarted)) {
      centerX = textBoxX + textBoxWidth / 2;
      bottomY = textBoxY + textBoxHeight;
    } else if (menuKind == 2) {
      bottomY = textBoxY + textBoxHeight;
    } else {
      bottomY = SCREEN_HEIGHT - max(getFontHeight(1024), 36);
    }
    int halfWidth = getSpriteWidth(6) >> 1;
    return pointerX >= centerX - halfWidth && pointerX < centerX + halfWidth
        && pointerY >= bottomY && pointerY < bottomY + getSpriteHeight(6);
  }

  /**
   * Closes every menu level, so the next pushMenu opens level 0. A screen menu (view 2) stays
   * open: its screen is drawn and keyed through its level, and back pops it to the main menu.
   */
  private static void resetMenu() {
    if (menuKind != 2) {
      menuDepth = -1;
    }
  }

  /**
   * Applies a changed option byte: sound on/off (0) and the volume crossing zero (1) stop the
   * player or set its volume again.
   */
  private static void applyOptionChange(int option) {
    if (option == 0 || option == 1) {
      if (optionValues[0] == 0) {
        stopPlayer();
      } else {
        setVolume(optionValues[1]);
      }
    }
  }

  /**
   * Icon sprite for a soft-key label, or -1. The table loaded from offset 3480 holds pairs of
   * label index and sprite id.
   */
  private static int findSoftKeyIcon(int label) {
    if (labelIcons == null) {
      labelIcons = readIntBlock(0, 3480, 152, (int[]) null);
    }
    for (int i = 0; i + 1 < labelIcons.length; i += 2) {
      if (labelIcons[i] == label) {
        return labelIcons[i + 1];
      }
    }
    return -1;
  }

  /**
   * Draws the menu background and header behind the list or dialog.
   */
  private static void drawMenuBackground() {
    drawItem(1000, 1001, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
  }

  /**
   * Leaves the world map (2101) for the start menu: menus close and the root becomes 1000.
   */
  private static void returnToStart() {
    resetMenu();
    leaveMenus = true;
    changeScreen(1000, true);
  }

  /**
   * Draws the laid-out text box (the caption box, the text of the mode screen 2160 and of the 2161
   * popup over it) in the box of the caption style, 9 pixels larger on each side.
   */
  private static void drawOverlay() {
    drawItem(3000, captionStateX[15] & 0x7fff, textBoxX - 9, textBoxY - 9, textBoxWidth + 18, textBoxHeight + 18);
    bufferGraphics.setColor(16777215);
    paintLayout(1024, textOriginX, textOriginY, listScroll >> 10);
  }

  /**
   * Prepares the 2161 popup: its text restarts at the first row.
   */
  private static void prepareOverlay() {
    firstVisibleLine = 0;
    listScroll = 0;
  }

  /**
   * Draws the 80-pixel volume gauge with its left edge at x: eight bars of growing height, one
   * per volume step of 8 (0 to 64), lit up to the current volume.
   */
  private static void drawVolumeGauge(int x, int y, int height, int volume) {
    for (int step = 0; step < 8; step++) {
      int barHeight = height * (step + 1) >> 3;
      bufferGraphics.setColor(step << 3 < volume ? 16777215 : 5592405);
      bufferGraphics.fillRect(x + step * 10 + 1, y + height - barHeight, 8, barHeight);
    }
  }

    /*
     * Screen, input and list state live in static fields, and the layout assumes a 240x320 screen.
     */

    /**
     * Draws a scrolling list element; the look depends on the current screen.
     */
    private static void paintList(int index) {
        int id = effects[index].id;
        int listX = screenX(index);
        int listY = screenY(index);
        int width = effects[index].width;
        int height = effects[index].height;
        int fraction = getScrollPosition(index) & 0x3ff;
        int current = clampIndex(index, getScrollPosition(index) >> 10);
        int wraps;
        // Non-wrapping lists scrolled before the first item use -1 as the current item, so offsets
        // stay continuous. A position of -256 gives fraction 768, and item 0 is drawn a quarter
        // step right of centre. Clamping to 0 would draw it three quarters of a step to the left.
        if ((wraps = effects[index].attrs[1] != 0 ? 1 : 0) == 0 && getScrollPosition(index) < 0) {
            current = -1;
        }
        if (peekScreen() == 2144) {
            int cardStep = cardWidth + 18;
            for (int card = current - 1; card <= current + 2; card++) {
                // The row shifts left by the fraction of a step. With fraction 512 and a step of
                // 200 px, every card moves 100 px.
                int offset = (card - current) * cardStep - (fraction * cardStep >> 10);
                int slot;
                // Java's % keeps the sign, so card -1 gives -1 and is lifted to slot 9.
                if ((slot = card % 10) < 0) {
                    slot += 10;
                }
                int bit = 1 << slot;
                boolean unlocked = (bit & earnedAwards) == bit;
                int centerX = offset + 120;
                // Minus binds tighter than shift, so this is a quarter of the free height, not
                // half. A card height of 200 puts the panel at 30.
                int panelY = SCREEN_HEIGHT - cardHeight >> 1 >> 1;
                int panelWidth = cardWidth;
                int panelX = centerX - (panelWidth >> 1);
                int panelHeight = cardHeight;
                drawPanel(22, panelX, panelY, panelWidth, panelHeight, true);
                int innerX = centerX - (cardWidth >> 1);
                int innerY = panelY + cardPadding + (cardPadding + getFontHeight(1024));
                drawPanel(31, innerX + 9, innerY, panelWidth - 18,
                        panelHeight - ((cardPadding << 1) + 9 + getFontHeight(1024)), true);
                drawSprite((unlocked ? 968 : 978) + slot, centerX, innerY + cardPadding, 17, 0);
                int textY = innerY - getFontHeight(1024);
                bufferGraphics.setColor(16777215);
                drawText(1024, labels[slot + 95], centerX, textY, 17);
            }
            cardScrollOffset = -(fraction * cardStep >> 10);
            // No marker is drawn while the carousel is moving toward another card.
            if (describedCard == selectedCard) {
                int offset = (selectedCard - current) * cardStep + cardScrollOffset;
                int markerTop = (SCREEN_HEIGHT - cardHeight >> 1 >> 1) + getFontHeight(1024) + 54 + 2 * cardPadding + 9;
                moveBox(120 - (cardWidth >> 1) + offset + 18, markerTop);
                paintLayout(textBoxFont, textOriginX, textOriginY, listScroll >> 10);
            }
            if (cardSettled) {
                drawScrollArrows(firstVisibleLine > 0 || listScroll > 0, firstVisibleLine < scrollRowCount - 1);
            }
            extraScrollOffset = -(fraction * cardStep >> 10);
            return;
        }
        // The mode carousel draws while 2160 is either current or pending, so it stays visible
        // during the switch.
        if (peekScreen() != 2160 && previousScreen() != 2160) {
            if (peekScreen() == 2096) {
                if (id == 0) {
                    setClip(listX, listY, width, height);
                    // Rows are spaced one and a quarter button heights apart.
                    int rowStep = getFramedRowHeight() + (getFramedRowHeight() >> 2);
                    if (mode > 1) {
                        for (int row = current - 1; row <= current + 1; row++) {
                            int offset = (row - current) * rowStep - (fraction * rowStep >> 10);
                            // Rows outside 0..mode-1 are skipped, including row -1 when
                            // overscrolled.
                            if (row >= 0 && row < mode) {
                                String label = replaceParam(labels[46], "" + (row + 1), 1);
                                drawFramedPanel(120, listY + (height >> 1) + offset, measureText(1024, label) + 30,
                                        row == getSelectedIndex(0));
                                bufferGraphics.setColor(16777215);
                                drawText(1024, label, 120, listY + (height >> 1) + offset - (getFontHeight(1024) >> 1),
                                        17);
                            }
                        }
                    } else if (!goalActive) {
                        String label;
                        if (goalActive) {
                            label = labels[53];
                        } else {
                            label = labels[20];
                        }
                        int focusTarget;
                        drawFramedPanel(120, listY + (height >> 1), measureText(1024, label) + 30,
                                id == -1 ? focusedSprite == -1
                                        : (focusTarget = indexOf(id)) != -1 && focusedSprite == focusTarget);
                        bufferGraphics.setColor(16777215);
                        drawText(1024, label, 120, listY + (height >> 1) - (getFontHeight(1024) >> 1), 17);
                    }
                    // Restores the full 240x320 clip.
                    setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                }
                return;
            }
            drawSlotRow(id, current, fraction, 10, listY);
            return;
        }
        if (!codePromptOpen) {
            int cardStep = extraCardWidth + 18;
            for (int card = current - 1; card <= current + 1; card++) {
                int offset = (card - current) * cardStep - (fraction * cardStep >> 10);
                int cardMode;
                if ((cardMode = card % 4) < 0) {
                    cardMode += 4;
                }
                int centerX = offset + 120;
                int panelY = SCREEN_HEIGHT - extraCardHeight >> 1 >> 1;
                int panelX = centerX - (extraCardWidth >> 1);
                int panelWidth = extraCardWidth;
                int panelHeight = extraCardHeight;
                boolean unlocked = isPieceFlagSet(cardMode);
                drawPanel(22, panelX, panelY, panelWidth, panelHeight, true);
                int innerX = centerX - (extraCardWidth >> 1);
                int innerY = panelY + 9 + (9 + getFontHeight(1024));
                int innerHeight = panelHeight - (27 + getFontHeight(1024));
                // locked modes leave room for a button below the panel
                if (cardMode < 2 && !unlocked) {
                    innerHeight -= getFramedRowHeight();
                }
                drawPanel(31, innerX + 9, innerY, extraCardWidth - 18, innerHeight - 9, true);
                int textY = innerY - getFontHeight(1024);
                bufferGraphics.setColor(16777215);
                int title;
                // A negative title index draws no title.
                if ((title = getIconIndex(cardMode, unlocked)) > -1) {
                    drawText(1024, labels[title], centerX, textY, 17);
                }
                if (cardMode < 2 && !unlocked) {
                    int buttonTop = innerY + innerHeight;
                    String label = labels[84];
                    int labelWidth = measureText(1024, label);
                    drawFramedPanel(centerX, buttonTop + (getFramedRowHeight() >> 1), labelWidth + 15, true);
                    drawText(1024, label, centerX, buttonTop + (getFramedRowHeight() - getFontHeight(1024) >> 1), 17);
                }
            }
            extraScrollOffset = -(fraction * cardStep >> 10);
            // Screen 2161 shows the mode cards without the marker.
            if (peekScreen() != 2161 && describedExtra == selectedExtra) {
                int offset = (selectedExtra - current) * cardStep + extraScrollOffset;
                int markerTop = (SCREEN_HEIGHT - extraCardHeight >> 1 >> 1) + getFontHeight(1024) + 27;
                moveBox(120 - (extraCardWidth >> 1) + offset + 18, markerTop);
                paintLayout(textBoxFont, textOriginX, textOriginY, listScroll >> 10);
            }
            // Arrows appear only when the mode cards rest exactly on an item.
            if (extraScrollOffset == 0 && extraSettled) {
                drawScrollArrows(firstVisibleLine > 0 || listScroll > 0, firstVisibleLine < scrollRowCount - 1);
            }
        }
    }

    /**
     * Clamps an item index to the list, or wraps it around when the list loops.
     */
    private static int clampIndex(int index, int item) {
        int wraps = effects[index].attrs[1] != 0 ? 1 : 0;
        int count = effects[index].attrs[0];
        if (wraps == 0) {
            if (item < 0) {
                return 0;
            }
            if (item > count - 1) {
                return count - 1;
            }
            return item;
        }
        if (item >= 0) {
            return item % count;
        }
        // Floor-style wrap for negative positions, so the result stays in 0..count-1. With a count
        // of 10, -1 gives 9, -10 gives 0 and -11 gives 9. Wrapping lists need a positive count in
        // attrs[0], since it is the divisor.
        return item - count * ((item + 1) / count - 1);
    }

    private static int getSelectedIndex(int id) {
        int index;
        // Adding 512 rounds to the nearest item: 1535 selects item 1, and 1536 selects item 2.
        return clampIndex(index = indexOf(id), getScrollPosition(index) + 512 >> 10);
    }

    private static int getTargetIndex(int id) {
        int index;
        return clampIndex(index = indexOf(id), effects[index].attrs[2] + 512 >> 10);
    }

    private static void boostScrollSpeed(int id, int unused) {
        int index;
        if ((index = indexOf(id)) != -1) {
            int[] attrs = effects[index].attrs;
            // 1536 is 1.5 times the default drag scale of 1024.
            effects[index].attrs[7] = 1536;
            attrs[10] = 1536;
        }
    }

    private static int getTargetItem(int index) {
        // Reads the target, not the animated position, so repeated previous/next presses add up
        // even mid-animation.
        return effects[index].attrs[2] >> 10;
    }

    /**
     * Current scroll position in 1/1024 item units; follows the pointer while dragging.
     */
    private static int getScrollPosition(int index) {
        Effect sprite;
        if ((sprite = effects[index]).dragging && touchHeld && sprite.attrs[12] == 0) {
            int delta;
            if (sprite.attrs[6] != 0) {
                delta = sprite.pressY - pointerY;
            } else {
                delta = sprite.pressX - pointerX;
            }
            // A drag of 240 px moves attrs[10]/1024 items. That is one item at the default 1024,
            // or one and a half after boostScrollSpeed. Dragging toward smaller coordinates
            // increases the position.
            int scrollPos = sprite.attrs[5] + sprite.attrs[10] * delta / 240;
            if (effects[index].attrs[1] == 0) {
                // last is the final item's position plus one, so a count of 5 gives 4097. For
                // non-wrapping lists, any excess beyond 0 or last is passed through interpolate
                // toward attrs[9] (half an item by default), so dragging past an edge only
                // stretches.
                int last = (effects[index].attrs[0] << 10) - 1024 + 1;
                int overshoot = effects[index].attrs[9];
                scrollPos = scrollPos >= 0 && scrollPos <= last ? scrollPos
                        : scrollPos < 0 ? ease(0, -overshoot, -scrollPos, 1024)
                                : ease(last, last + overshoot, scrollPos - last, 1024);
            }
            // Backdates the start by one full duration, so once the pointer lifts, the
            // interpolation below is already at its end and the list stays where it was dropped.
            // The dragged position also becomes the target.
            sprite.attrs[4] = gameTime - sprite.attrs[3];
            sprite.attrs[2] = scrollPos;
            return scrollPos;
        }
        // When not dragging, the position eases from attrs[5] to attrs[2] over attrs[3] ms,
        // counted from time attrs[4].
        return ease(sprite.attrs[5], sprite.attrs[2], gameTime - sprite.attrs[4], sprite.attrs[3]);
    }

    private static void scrollTo(int index, int target) {
        if (effects[index].attrs[1] == 0) {
            target = target < 0 ? 0 : target > effects[index].attrs[0] - 1 ? effects[index].attrs[0] - 1 : target;
        }
        // Starts from the position on screen now, so a new scroll during an animation continues
        // without a jump. Only non-wrapping lists clamp the target; wrapping targets may run past
        // either end and are wrapped by clampIndex when read.
        effects[index].attrs[5] = getScrollPosition(index);
        effects[index].attrs[2] = target << 10;
        effects[index].attrs[4] = gameTime;
    }

    private static void scrollPrevious(int id) {
        int index;
        if ((index = indexOf(id)) != -1) {
            scrollTo(index, getTargetItem(index) - 1);
        }
    }

    private static void scrollNext(int id) {
        int index;
        if ((index = indexOf(id)) != -1) {
            scrollTo(index, getTargetItem(index) + 1);
        }
    }

    private static void jumpTo(int id, int target) {
        int index;
        scrollTo(index = indexOf(id), target);
        // Backdating the start by one duration makes the list land on the target at once instead
        // of animating.
        effects[index].attrs[4] -= effects[index].attrs[3];
        dispatchEvent(index, 11, false);
    }

    private static void setFastScroll(int id, int unused) {
        int index = indexOf(id);
        // 300 ms instead of the default 500.
        effects[index].attrs[3] = 300;
    }

    private static void addList(int id, int count, boolean wraps, boolean vertical, int ignoredFirst,
            int ignoredSecond, int left, int top, int width, int height) {
        Effect sprite = new Effect();
        sprite.kind = 1;
        sprite.id = id;
        sprite.x = left;
        sprite.y = top;
        sprite.width = width;
        sprite.height = height;
        sprite.label = "";
        sprite.group = 1;
        sprite.flags = 5;
        sprite.draggableX = !vertical;
        sprite.draggableY = vertical;
        // Attribute layout: 0 item count, 1 wraps, 2 target position, 3 animation duration, 4
        // start time, 5 start position, 6 vertical, 7 and 10 drag scale, 9 edge overshoot, 12
        // non-zero disables dragging. Positions are in 1/1024 item units.
        sprite.attrs = new int[14];
        sprite.attrs[0] = count;
        sprite.attrs[1] = wraps ? 1 : 0;
        sprite.attrs[2] = 0;
        sprite.attrs[5] = 0;
        sprite.attrs[8] = 0;
        sprite.attrs[3] = 500;
        sprite.attrs[4] = 0;
        sprite.attrs[6] = vertical ? 1 : 0;
        sprite.attrs[7] = 1024;
        sprite.attrs[10] = 1024;
        sprite.attrs[9] = 512;
        sprite.attrs[12] = 0;
        sprite.attrs[11] = 1;
        sprite.attrs[13] = 512;
        addSprite(sprite, 20, false);
        sprite.attrs = null;
    }

    /**
     * Handles a list action; phase 2 runs phase 0 first and then phase 1.
     */
    private static void handleListAction(int element, int action, int phase) {
        if (element == -1) {
            return;
        }
        // Phase 2 runs phase 0 first, then continues as phase 1. For the actions here, phase 1
        // does nothing more.
        if (phase == 2) {
            handleListAction(element, action, 0);
            phase = 1;
        }
        switch (action) {
            case 0:
                if (phase == 0) {
                    dispatchEvent(element, 1, true);
                    return;
                }
                break;
            case 1:
                if (phase == 0) {
                    scrollPrevious(effects[element].id);
                    return;
                }
                break;
            case 2:
                if (phase == 0) {
                    scrollNext(effects[element].id);
                }
                break;
            default:
                return;
        }
    }

    private static void focusIfActive(int index) {
        if (effects[index].active) {
            setSelected(index);
        }
    }

    private static void setKeyNavigation(boolean enabled) {
        if (keyFocusMode != enabled) {
            keyFocusMode = enabled;
            // Acts only when pausing turns on and elements exist. If nothing is focused
            // afterwards, the element with id 0 gets focus if it is active.
            if (enabled && effectCount > 0) {
                refreshFocus();
                if (focusedSprite == -1) {
                    int first;
                    if ((first = indexOf(0)) != -1) {
                        focusIfActive(first);
                    }
                }
            }
        }
    }

    /**
     * Calculate the X of a sprite, shifted aside when it slides out.
     */
    private static int getScreenX(int index) {
        int x = spriteX(index);
        // Bits 24 to 27 of the index are cleared before it indexes sprites. Elements left of the
        // slide area's centre move left by leftSlide, and the others move right by rightSlide.
        if (!effects[index & 0xf0ffffff].unclipped) {
            return x;
        }
        if (x < spriteViewX + (spriteViewWidth >> 1)) {
            return x - leftSlide;
        }
        return x + rightSlide;
    }

    /**
     * Calculate the Y of a sprite, shifted aside when it slides out.
     */
    private static int getScreenY(int index) {
        int y = spriteY(index);
        // Same split vertically: the upper half moves up by topSlide, and the lower half moves
        // down by bottomSlide.
        if (!effects[index & 0xf0ffffff].unclipped) {
            return y;
        }
        if (y < spriteViewY + (spriteViewHeight >> 1)) {
            return y - topSlide;
        }
        return y + bottomSlide;
    }

    /**
     * Compares how close two candidates lie to the source along the main axis.
     */
    private static int compareCandidates(int sourcePos, int sourceSize, int firstPos, int firstSize, int secondPos,
            int secondSize, int ignored, int sourceCross, int sourceCrossSize, int firstCross, int firstCrossSize,
            int secondCross, int secondCrossSize) {
        int firstMain = sourcePos + (sourceSize >> 1) - (firstPos + (firstSize >> 1)) < 0
                ? -(sourcePos + (sourceSize >> 1) - (firstPos + (firstSize >> 1)))
                : sourcePos + (sourceSize >> 1) - (firstPos + (firstSize >> 1));
        int secondMain = sourcePos + (sourceSize >> 1) - (secondPos + (secondSize >> 1)) < 0
                ? -(sourcePos + (sourceSize >> 1) - (secondPos + (secondSize >> 1)))
                : sourcePos + (sourceSize >> 1) - (secondPos + (secondSize >> 1));
        int firstOff = sourceCross + (sourceCrossSize >> 1) - (firstCross + (firstCrossSize >> 1)) < 0
                ? -(sourceCross + (sourceCrossSize >> 1) - (firstCross + (firstCrossSize >> 1)))
                : sourceCross + (sourceCrossSize >> 1) - (firstCross + (firstCrossSize >> 1));
        int secondOff = sourceCross + (sourceCrossSize >> 1) - (secondCross + (secondCrossSize >> 1)) < 0
                ? -(sourceCross + (sourceCrossSize >> 1) - (secondCross + (secondCrossSize >> 1)))
                : sourceCross + (sourceCrossSize >> 1) - (secondCross + (secondCrossSize >> 1));
        // The score is 65536 times the main distance over the squared distance. Off-axis offset
        // lowers it: 10 and 0 give 6553, while 10 and 10 give 3276. Both distances zero would
        // divide by zero.
        int firstScore = (firstMain << 16) / (firstMain * firstMain + firstOff * firstOff);
        int secondScore = (secondMain << 16) / (secondMain * secondMain + secondOff * secondOff);
        // -1 means the first candidate scores higher.
        return firstScore == secondScore ? 0 : firstScore > secondScore ? -1 : 1;
    }

    private static int pickBetterCandidate(int dx, int dy, int areaX, int areaY, int areaWidth, int areaHeight, int x,
            int y, int width, int height, int candidate, int best) {
        // Skips inactive candidates and those that do not reach past the area's edge in the
        // direction of movement.
        if ((dx > 0 && x + width <= areaX + areaWidth)
                || (dx < 0 && x >= areaX)
                || (dy > 0 && y + height <= areaY + areaHeight)
                || (dy < 0 && y >= areaY)
                || !effects[candidate & 0xf0ffffff].active) {
            return best;
        }
        // The first candidate that passes becomes best without comparison.
        if (best == -1) {
            return candidate;
        }

        int focused = focusedSprite;

        int focusX = getScreenX(focused);
        int focusY = getScreenY(focused);
        int focusWidth = effects[focused & 0xf0ffffff].width;
        int focusHeight = effects[focused & 0xf0ffffff].height;
        int candidateX = getScreenX(candidate);
        int candidateY = getScreenY(candidate);
        int candidateWidth = effects[candidate & 0xf0ffffff].width;
        int candidateHeight = effects[candidate & 0xf0ffffff].height;
        int bestX = getScreenX(best);
        int bestY = getScreenY(best);
        int bestWidth = effects[best & 0xf0ffffff].width;
        int bestHeight = effects[best & 0xf0ffffff].height;
        // With rowNavigation, X is flattened so only vertical distance counts.
        if (rowNavigation) {
            focusX = 0;
            candidateX = 0;
            bestX = 0;
            focusWidth = 1;
            candidateWidth = 1;
            bestWidth = 1;
        }
        if (dy == 0) {
            return compareCandidates(focusX, focusWidth, candidateX, candidateWidth, bestX, bestWidth, 0, focusY,
                    focusHeight, candidateY, candidateHeight, bestY, bestHeight) != -1 ? best : candidate;
        }
        if (dx == 0) {
            return compareCandidates(focusY, focusHeight, candidateY, candidateHeight, bestY, bestHeight, 0, focusX,
                    focusWidth, candidateX, candidateWidth, bestX, bestWidth) != -1 ? best : candidate;
        }
        // Diagonal moves keep the current best.
        return best;
    }

    /**
     * Repeats a held key: first after 400 ms, then every 100 ms.
     */
    private static void updateAutoRepeat() {
        // Releasing the key ends repeating.
        if (!isKeyDown(repeatKey)) {
            repeatKey = 0;
            return;
        }
        int elapsed;
        // The loop catches up when several repeats fell due between calls. Advancing lastRepeatTime in
        // fixed steps, rather than setting it to now, keeps the rate steady.
        while ((elapsed = gameTime - lastRepeatTime) > 400 && repeatCount < 1 || elapsed > 100 && repeatCount >= 1) {
            navigate(repeatKey);
            if (repeatCount < 1) {
                lastRepeatTime += 400;
            } else {
                lastRepeatTime += 100;
            }
            repeatCount++;
        }
    }

    /**
     * Drops the focus when the focused element can no longer take it.
     */
    private static void refreshFocus() {
        if (focusedSprite != -1 && !effects[focusedSprite].active) {
            focusedSprite = -1;
        }
    }

    /*
     * Moves the focus between sprites with the keys. Sprite references may carry
     * 0x1000000/0x2000000 (copy above/below) and 0x4000000/0x8000000 (copy left/right)
     * to look for a target across the wrapped edges.
     */
    private static void navigate(int keys) {
        if (!spritesFrozen && effectCount > 0) {
            movingUp = true;
            movingUp = false;
            if (!spriteKeysEnabled) {
                return;
            }
            // This is read before focus may be set below, so a key press that only establishes
            // focus does not also move or press it.
            boolean hadSelection = focusedSprite != -1;
            movingUp = true;
            if (keyFocusMode && focusedSprite == -1) {
                setSelected(0);
            }
            if (!keyFocusMode) {
                setKeyNavigation(true);
                if (focusedSprite == -1) {
                    focusIfActive(0);
                }
            }
            boolean handled = false;
            if (hadSelection) {
                // Key 5 presses the focused sprite. For kind 1 sprites the left and right codes
                // press with direction 1 or 2 instead of moving, so focus can never leave such a
                // sprite sideways.
                if (keyMatches(keys, 5)) {
                    handleListAction(focusedSprite, 0, 0);
                    handled = true;
                } else if (focusedSprite != -1 && effects[focusedSprite].kind == 1) {
                    if (keyMatches(keys, 131076)) {
                        handleListAction(focusedSprite, 1, 0);
                        handled = true;
                    } else if (keyMatches(keys, 131078)) {
                        handleListAction(focusedSprite, 2, 0);
                        handled = true;
                    }
                }
                if (!handled) {
                    int dx = 0;
                    int dy = 0;
                    // Sideways keys are ignored while horizontalEnabled is false. Opposite keys pressed
                    // together cancel to zero and nothing moves.
                    if (keyMatches(keys, 131076) && horizontalEnabled) {
                        dx--;
                    }
                    if (keyMatches(keys, 131078) && horizontalEnabled) {
                        dx++;
                    }
                    if (keyMatches(keys, 131072)) {
                        dy--;
                    }
                    if (keyMatches(keys, 131074)) {
                        dy++;
                    }
                    if (dx != 0 || dy != 0) {
                        int best = -1;
                        int fromX;
                        int fromY;
                        int fromW;
                        int fromH;
                        if (focusedSprite != -1) {
                            fromX = getScreenX(focusedSprite);
                            fromY = getScreenY(focusedSprite);
                            fromW = effects[focusedSprite].width;
                            fromH = effects[focusedSprite].height;
                        } else {
                            // With no focus, the search starts from a 1 by 1 box at the cursor.
                            fromX = pointerX;
                            fromY = pointerY;
                            fromH = 1;
                            fromW = 1;
                        }
                        // For visible unclipped sprites that lie outside the clip rectangle but
                        // overlap the bounds band, this keeps the greatest distance from the
                        // bounds edge. All four values restart at zero on every move.
                        leftSlide = 0;
                        rightSlide = 0;
                        bottomSlide = 0;
                        topSlide = 0;
                        for (int i = 0; i < effectCount; i++) {
                            if (effects[i].unclipped && effects[i].visible) {
                                int sx = spriteX(i);
                                int sy = spriteY(i);
                                int width = effects[i].width;
                                if (sy + effects[i].height > spriteBoundsMinY && sy < spriteBoundsMaxY) {
                                    if (sx < spriteViewX && sx > spriteBoundsMinX) {
                                        int distance;
                                        if ((distance = sx - spriteBoundsMinX) > leftSlide) {
                                            leftSlide = distance;
                                        }
                                    } else {
                                        int distance;
                                        if (sx > spriteViewX + spriteViewWidth && sx < spriteBoundsMaxX
                                                && (distance = spriteBoundsMaxX - sx) > rightSlide) {
                                            rightSlide = distance;
                                        }
                                    }
                                }
                                if (sx + width > spriteBoundsMinX && sx < spriteBoundsMaxX) {
                                    if (sy < spriteViewY && sy > spriteBoundsMinY) {
                                        int distance;
                                        if ((distance = sy - spriteBoundsMinY) > topSlide) {
                                            topSlide = distance;
                                        }
                                    } else {
                                        int distance;
                                        if (sy > spriteViewY + spriteViewHeight && sy < spriteBoundsMaxY
                                                && (distance = spriteBoundsMaxY - sy) > bottomSlide) {
                                            bottomSlide = distance;
                                        }
                                    }
                                }
                            }
                        }
                        for (int i = 0; i < effectCount; i++) {
                            if (i != focusedSprite && effects[i].active) {
                                int toX = getScreenX(i);
                                int toY = getScreenY(i);
                                int toW = effects[i].width;
                                int toH = effects[i].height;
                                if (rowNavigation) {
                                    // Zero x values and width 1 make the candidate test compare
                                    // rows only.
                                    best = pickBetterCandidate(0, dy, 0, fromY, 1, fromH, 0, toY, 1, toH, i, best);
                                } else {
                                    best = pickBetterCandidate(dx, dy, fromX, fromY, fromW, fromH, toX, toY, toW, toH, i, best);
                                }
                                // Each sprite is also tried at its copy one wrap span away in the
                                // direction of travel. The copy keeps its flag bit in the
                                // candidate, so the winner's position can be told apart.
                                if (verticalWrap) {
                                    if (dy > 0) {
                                        toY = getScreenY(i | 0x2000000);
                                        best = pickBetterCandidate(dx, dy, fromX, fromY, fromW, fromH, toX, toY, toW, toH,
                                                i | 0x2000000, best);
                                    }
                                    if (dy < 0) {
                                        toY = getScreenY(i | 0x1000000);
                                        best = pickBetterCandidate(dx, dy, fromX, fromY, fromW, fromH, toX, toY, toW, toH,
                                                i | 0x1000000, best);
                                    }
                                    if (horizontalEnabled) {
                                        if (dx < 0) {
                                            best = pickBetterCandidate(dx, dy, fromX, fromY, fromW, fromH,
                                                    getScreenX(i | 0x4000000), toY, toW, toH, i | 0x4000000, best);
                                        }
                                        if (dx > 0) {
                                            best = pickBetterCandidate(dx, dy, fromX, fromY, fromW, fromH,
                                                    getScreenX(i | 0x8000000), toY, toW, toH, i | 0x8000000, best);
                                        }
                                    }
                                }
                            }
                        }
                        if (best != -1) {
                            // Clears the wrap bits so the result is a real slot. This holds only
                            // while sprite indices stay below 0x1000000.
                            setSelected(best & 0xf0ffffff);
                        }
                    }
                }
            }
            movingUp = false;
        }
    }

    // Eases from one value to another over total steps, clamped to the range between them.
    private static int ease(int from, int to, int step, int total) {
        if (step < 0) {
            return from;
        }
        if (step > total) {
            return to;
        }
        // eased runs from 0 to total, fast at first and then slowing. With total 10, step 5 gives
        // 5*(512-128)>>8 = 7 and step 10 gives 10. total must be above zero or the division
        // throws.
        int eased = step * (-(step << 8) / total + 512) >> 8;
        int value;
        // Integer rounding can put the blend outside the two ends, so it is clamped between them
        // whichever is larger.
        if ((value = (from * (total - eased) + to * eased) / total) < (from < to ? from : to)) {
            value = from < to ? from : to;
        }
        if (value > (from > to ? from : to)) {
            value = from > to ? from : to;
        }
        return value;
    }

    private static int activeSpriteId() {
        if (focusedSprite == -1) {
            return -1;
        }
        return effects[focusedSprite].id;
    }

    private static int indexOf(
            int id) {
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].id == id) {
                return i;
            }
        }

        return -1;
    }

    private static void setTopPriority(int id) {
        int priority = Integer.MAX_VALUE;
        int index = indexOf(id);
        if (index != -1) {
            effects[index].priority = priority;
            if (priority > effects[index].priority) {
                reorderSprite(index);
            }
        }
    }

    /**
     * Moves the entry at position later, past every following entry whose priority is not greater,
     * shifting those back one place. Priorities [5,1,5,7] from position 0 become [1,5,5,7], with
     * the moved sprite after the other 5. Entries after position must already be sorted.
     */
    private static void reorderDown(int position) {
        int moved = effectOrder[position];
        int end = position + 1;
        while (end < effectCount &&
                effects[moved].priority >= effects[effectOrder[end]].priority) {
            end++;
        }
        for (int k = position; k < end - 1; k++) {
            effectOrder[k] = effectOrder[k + 1];
        }
        effectOrder[end - 1] = moved;
    }

    /**
     * This only ever moves a sprite later in effectOrder. A sprite whose priority dropped stays
     * where it is.
     */
    private static void reorderSprite(int spriteIndex) {
        for (int i = 0; i < effectCount; i++) {
            if (effectOrder[i] == spriteIndex) {
                reorderDown(i);
                break;
            }
        }
    }

    private static void addSprite(
            Effect src,
            int anchorIn,
            boolean unclipped) {
        // src is changed in place: its x and y become the anchored top-left. Adding the same
        // object twice therefore shifts it twice.
        src.baseX = src.x;
        src.baseY = src.y;
        src.anchor = anchorIn;
        int anchor = src.anchor;
        int flags = src.flags;

        int dx = 0, dy = 0;

        // dx and dy count half-sizes to subtract. Without flag 0x10, anchor 8 gives a full width
        // and anchor 1 a half width (1 wins if both are set), and flag 8 reverses the shift. With
        // 0x10, anchors 4 and 8 give plus or minus a half. Width 40 with dx 1 moves x left by 20.
        if ((flags & 0x10) == 0) {
            if ((anchor & 8) != 0)
                dx = 2;
            if ((anchor & 1) != 0)
                dx = 1;
            if ((flags & 8) != 0)
                dx = -dx;
        } else {
            if ((anchor & 4) != 0)
                dx = 1;
            if ((anchor & 8) != 0)
                dx = -1;
        }

        // The same scheme applies vertically, with flag 0x20, anchors 0x20, 2 and 0x10, and
        // reversing flag 2.
        if ((flags & 0x20) == 0) {
            if ((anchor & 0x20) != 0)
                dy = 2;
            if ((anchor & 2) != 0)
                dy = 1;
            if ((flags & 2) != 0)
                dy = -dy;
        } else {
            if ((anchor & 0x10) != 0)
                dy = 1;
            if ((anchor & 0x20) != 0)
                dy = -1;
        }

        src.x = src.baseX - ((dx * src.width) >> 1);
        src.y = src.baseY - ((dy * src.height) >> 1);

        effects[effectCount] = new Effect();
        // Every event stamp starts at Integer.MIN_VALUE, so no event appears to have happened at
        // any tick.
        effects[effectCount].stamps = new int[12];
        for (int j = 0; j < 12; j++) {
            effects[effectCount].stamps[j] = Integer.MIN_VALUE;
        }
        Effect fresh = effects[effectCount];
        Effect from = src;
        Effect to = fresh;

        to.kind = from.kind;
        to.id = from.id;
        to.index = from.index;

        to.flags = from.flags;
        to.anchor = from.anchor;

        to.x = from.x;
        to.y = from.y;

        to.width = from.width;
        to.height = from.height;

        to.label = from.label;
        to.group = from.group;
        to.draggableX = from.draggableX;
        to.draggableY = from.draggableY;

        if (from.attrs == null) {
            to.attrs = null;
        } else {
            // attrs gets its own array, so later writes to src's array do not reach the stored
            // sprite.
            to.attrs = new int[from.attrs.length];
            for (int i = 0; i < from.attrs.length; i++) {
                to.attrs[i] = from.attrs[i];
            }
        }

        // index is overwritten with the slot number, so whatever src.index held is dropped.
        effects[effectCount].index = effectCount;
        effects[effectCount].state = -1;
        effects[effectCount].active = true;
        effects[effectCount].visible = true;
        effects[effectCount].raised = true;
        effects[effectCount].priority = 0;
        effects[effectCount].pinned = false;

        // The new slot goes to the front of effectOrder. reorderDown(0) at the end then moves it
        // behind every sprite of priority 0 or less.
        for (int j = effectCount - 1; j >= 0; j--) {
            effectOrder[j + 1] = effectOrder[j];
        }
        effectOrder[0] = effectCount;

        effects[effectCount].unclipped = unclipped;
        if (!unclipped) {
            // clipped sprites widen the bounds of the scrollable area
            int px = spriteX(effectCount);
            int py = spriteY(effectCount);
            int right = px + src.width;
            int bottom = py + src.height;
            // spriteBoundsMinX, spriteBoundsMinY, spriteBoundsMaxX and spriteBoundsMaxY start at the extreme values set in reset,
            // so the first clipped sprite sets all four.
            if (px < spriteBoundsMinX) {
                spriteBoundsMinX = px;
            }
            if (py < spriteBoundsMinY) {
                spriteBoundsMinY = py;
            }
            if (right > spriteBoundsMaxX) {
                spriteBoundsMaxX = right;
            }
            if (bottom > spriteBoundsMaxY) {
                spriteBoundsMaxY = bottom;
            }
        }
        // The count is raised before the event so the new slot is in range. Event 6 does nothing
        // in the switch but still records state and a stamp.
        dispatchEvent(++effectCount - 1, 6, false);

        reorderDown(0);
    }

    private static void reset() {
        // Drops references so old sprites can be collected. Only slots below the old count are
        // cleared.
        for (int i = 0; i < effectCount; i++) {
            Effect sprite;
            if ((sprite = effects[i]).attrs != null) {
                sprite.attrs = null;
            }
            sprite.label = null;
            sprite.stamps = null;
            effects[i] = null;
        }
        effectCount = 0;
        focusedSprite = -1;
        hoveredSprite = -1;
        movingDown = false;
        suspendedListInputMode = 0;
        deselectAllowed = true;
        if (spritesFrozen) {
            for (int k = 0; k < effectCount; k++) {
                dispatchEvent(k, 6, false);
            }
        }
        spritesFrozen = false;
        spriteKeysEnabled = false;
        spriteCount = 0;
        horizontalEnabled = true;
        rowNavigation = false;
        spriteScrollMargin = 0;
        spriteScrollDuration = 400;
        verticalWrap = false;
        touchHeld = false;
        spriteScrollEnabled = false;
        spriteViewX = 0;
        spriteViewY = 0;
        // The clip rectangle returns to the full 240 by 320 area that spriteX and spriteY measure
        // from.
        spriteViewWidth = SCREEN_WIDTH;
        spriteViewHeight = SCREEN_HEIGHT;
        spriteScrollStartTime = 0;
        spriteScrollStartY = 0;
        spriteScrollStartX = 0;
        spriteScrollY = 0;
        spriteScrollX = 0;
        panActive = false;
        touchBlocked = false;
        repeatKey = 0;
        movingUp = false;
        horizontalEnabled = true;
        horizontalDrag = false;
        spriteBoundsMinX = Integer.MAX_VALUE;
        spriteBoundsMinY = Integer.MAX_VALUE;
        spriteBoundsMaxX = Integer.MIN_VALUE;
        spriteBoundsMaxY = Integer.MIN_VALUE;
    }

    // The label is not stored; touch areas are created without one.
    private static void addTouchArea(
            int id,
            String label,
            int style,
            int anchor,
            int x,
            int y,
            int w,
            int h) {
        Effect fresh = new Effect();
        fresh.kind = 0;
        fresh.id = id;
        fresh.x = x;
        fresh.y = y;
        fresh.width = w;
        fresh.height = h;
        fresh.label = null;
        fresh.group = 1;
        fresh.flags = 5;
        fresh.attrs = null;
        fresh.draggableX = false;
        fresh.draggableY = false;
        addSprite(fresh, anchor, false);
    }

    private static int getCursorX() {
        return pointerX;
    }

    private static int getCursorY() {
        return pointerY;
    }

    /**
     * Flag 4 measures x from the left edge, and flag 0x10 centres the sprite on 120. Otherwise the
     * left side lies x in from 240: flags 0 and x 30 give 210. Wrap bits add four times the bounds
     * width, so bounds 100 wide put the copy 400 away.
     */
    private static int spriteX(int index) {
        int delta = spriteBoundsMaxX - spriteBoundsMinX;
        int left = 0;
        if ((index & 0x4000000) != 0) {
            left = -delta << 2;
        }
        if ((index & 0x8000000) != 0) {
            left = delta << 2;
        }
        int real = index & 0xf0ffffff;
        int w = effects[real].width;
        if ((effects[real].flags & 4) != 0) {
            return effects[real].x + left;
        }
        if ((effects[real].flags & 0x10) != 0) {
            return 120 + effects[real].x - (w >> 1) + left;
        }
        return SCREEN_WIDTH - effects[real].x + left;
    }

    /**
     * Same scheme vertically: flag 1 measures from the top, flag 0x20 centres on 160, otherwise
     * the sprite lies y up from 320. Wrap bits add four times the bounds height.
     */
    private static int spriteY(int index) {
        int delta = spriteBoundsMaxY - spriteBoundsMinY;
        int top = 0;
        if ((index & 0x1000000) != 0) {
            top = -delta << 2;
        }
        if ((index & 0x2000000) != 0) {
            top = delta << 2;
        }
        int real = index & 0xf0ffffff;
        int h = effects[real].height;
        if ((effects[real].flags & 1) != 0) {
            return effects[real].y + top;
        }
        if ((effects[real].flags & 0x20) != 0) {
            return 160 + effects[real].y - (h >> 1) + top;
        }
        return SCREEN_HEIGHT - effects[real].y + top;
    }

    /**
     * Clipped sprites move with the scroll offset, while unclipped ones stay fixed on screen.
     */
    private static int screenX(int index) {
        int real = index & 0xf0ffffff;
        if (!effects[real].unclipped) {
            return spriteX(real) + currentScrollX();
        }
        return spriteX(real);
    }

    private static int screenY(int index) {
        int real = index & 0xf0ffffff;
        if (!effects[real].unclipped) {
            return spriteY(real) + currentScrollY();
        }
        return spriteY(real);
    }

    /**
     * Scans effectOrder from the end so the topmost active sprite wins. Clipped sprites only match
     * inside the clip rectangle; unclipped ones match anywhere.
     */
    private static int findSpriteAt(int x, int y) {
        for (int k = effectCount - 1; k >= 0; k--) {
            int idx = effectOrder[k];
            int w = effects[idx].width;
            int h = effects[idx].height;
            if (!effects[idx].active) continue;
            if (x < screenX(idx)) continue;
            if (y < screenY(idx)) continue;
            if (x >= (screenX(idx) + w)) continue;
            if (y >= (screenY(idx) + h)) continue;
            if (x < spriteViewX || x >= spriteViewX + spriteViewWidth || y < spriteViewY || y >= spriteViewY + spriteViewHeight)
                if (!effects[idx].unclipped) {
                    continue;
                }
            return idx;
        }
        return -1;
    }

    private static void selectById(int id) {
        if (id == -1) {
            setSelected(-1);
        }

        int index = indexOf(id);
        if (index != -1) {
            setSelected(index);
        }
    }

    /**
     * Clearing focus is refused while deselectAllowed is false, and an inactive sprite cannot take
     * focus. The old sprite gets event 5 and the new one event 4; dispatchEvent ignores -1.
     */
    private static void setSelected(int selected) {
        if (selected == -1 && !deselectAllowed) {
            return;
        }
        if (selected != -1 && !effects[selected].active) {
            return;
        }

        if (focusedSprite != selected) {
            int prev = focusedSprite;
            focusedSprite = selected;
            dispatchEvent(prev, 5, false);

            dispatchEvent(focusedSprite, 4, false);
        }

        if (selected != -1) {
            // Runs even when the focus did not change, moving the sprite later among equal
            // priorities.
            reorderSprite(selected);
        }
    }

    private static void beginTouch() {
        if (touchHeld) {
            return;
        }
        // This is latched before the touchBlocked check, so a press while disabled still blocks
        // further beginTouch calls until touchHeld is cleared.
        touchHeld = true;

        if (touchBlocked) {
            return;
        }

        setKeyNavigation(false);

        int x = pointerX;
        int y = pointerY;

        touchStartX = x;
        lastTouchX = x;
        touchStartY = y;
        lastTouchY = y;

        int hit = findSpriteAt(x, y);

        if (hit != -1) {
            if (!effects[hit].active) {
                return;
            }
        }

        // A press on empty space passes -1, which clears the focus if allowed.
        setSelected(hit);

        focusAtPress = focusedSprite;
        draggedSprite = -1;

        dispatchEvent(hit, 2, false);
    }

    private static void sendEvent(int index, int event) {
        dispatchEvent(index, event, false);
    }

    private static void dispatchEvent(int index, int event, boolean unused) {
        // Nothing is delivered while spritesFrozen is set or for an index below zero. Inactive
        // sprites receive only event 7. Events must be 1 to 12 to fit the stamps array.
        if (spritesFrozen) {
            return;
        }
        if (index < 0) {
            return;
        }
        if (!effects[index].active && event != 7) {
            return;
        }

        spriteEventSent = true;

        if (event == 1) {
            spriteClicked = true;
        }

        effects[index].state = event;
        effects[index].stateTime = gameTime;
        effects[index].stamps[event - 1] = gameTime;

        switch (event) {
            case 1: {
                if ((effects[index].group & 1) == 0) {
                    break;
                }

                // The tap is handled through the first sprite with the same id, which need not be
                // the sprite that was tapped.
                int id = effects[index].id;
                int foundIdx = -1;

                for (int scan = 0; scan < effectCount; scan++) {
                    if (effects[scan].id == id) {
                        foundIdx = scan;
                        break;
                    }
                }

                if (foundIdx < -1 || effects[foundIdx].active) {
                    if (id == 268435456) {
                        reset();
                        runScriptCommand(11, 1);
                    } else if (id == 268435457) {
                        reset();
                        runScriptCommand(12, 1);
                    } else if (id == 268435458) {
                        reset();
                        runScriptCommand(10, 1);
                    }

                    if (effects[foundIdx].kind == 1) {
                        flingList(foundIdx);
                    }

                    if (peekScreen() == 2144) {
                        if (id == 1) {
                            scrollPrevious(0);
                            drawShadow = false;
                        } else if (id == 2) {
                            scrollNext(0);
                            drawShadow = false;
                        } else if (id == 0) {
                            markPending(id);
                        }
                    } else if (peekScreen() != 2160 && peekScreen() != 2161) {
                        if (peekScreen() == 2096) {
                            if (id == 1) {
                                handleMove(2096, -1, 0);
                            } else if (id == 2) {
                                handleMove(2096, 1, 0);
                            }

                            if (id == 3) {
                                scrollPrevious(0);
                            } else if (id == 4) {
                                scrollNext(0);
                            } else if (id == 0) {
                                startSelectedLevel();
                            }

                            selectById(-1);
                            break;
                        }
                        handleShopKey(id);
                    } else {
                        if (peekScreen() == 2161) {
                            playSoundEffect(5, 1, 1);
                            popScreen();
                        } else if (id == 1) {
                            scrollPrevious(0);
                        } else if (id == 2) {
                            scrollNext(0);
                        } else if (id == 0 && selectedExtra < 2 && !isPieceFlagSet(selectedExtra) && !codePromptOpen) {
                            // only a tap that stayed near where it was pressed counts
                            int dxPress = pointerX - extraPressX;
                            int dyPress = pointerY - extraPressY;
                            // The press position is the one event 2 stored on screen 2160; the tap
                            // counts only if it moved fewer than 11 pixels on each axis.
                            if (abs(dxPress) < 11 && abs(dyPress) < 11) {
                                promptPassword(selectedExtra);
                            }
                        }
                    }
                }
                break;
            }

            case 2: {
                int id = effects[index].id;

                if (peekScreen() == 2096) {
                    if (id == 0) {
                        // Events 3 and 9 clear this again on this screen.
                        mapButtonPressed = true;
                    } else {
                        setView(2096, false, pointerX, pointerY);
                    }
                }

                if (peekScreen() == 2160) {
                    extraPressX = pointerX;
                    extraPressY = pointerY;
                }
                break;
            }

            case 3:
                if (peekScreen() == 2096) {
                    mapButtonPressed = false;
                }
                break;

            case 6:
                break;

            case 9: {
                setDragging(effects[index].id, false);

                int id = effects[index].id;

                if (peekScreen() == 2144) {
                    markPending(id);
                }

                if (peekScreen() == 2096) {
                    mapButtonPressed = false;
                    if (id == 0) {
                        selectById(-1);
                    }
                }
                break;
            }

            case 10:
                setDragging(effects[index].id, true);
                break;

            default:
                break;
        }
    }

  // --------------------------------------------------------------- methods

  private static void setDragging(int id, boolean dragged) {
    int index = indexOf(id);
    if (index == -1) return;
    effects[index].dragging = dragged;
    if (dragged) {
      effects[index].pressX = pointerX;
      effects[index].pressY = pointerY;
    }

    if (effects[index].kind == 1) {
      if (dragged) {
        if (!horizontalDrag) effects[index].attrs[12] = 1;
        // getScrollPosition runs with dragging cleared, and the flag is restored right after.
        effects[index].dragging = false;
        effects[index].attrs[5] = getScrollPosition(index);
        effects[index].dragging = true;
      } else {
        // A pending combo count is committed as the selected row on release, then reset.
        if (suspendedListInputMode != 0) {
          setSelectedRow(suspendedListInputMode, true);
          suspendedListInputMode = 0;
        }
        int old = effects[index].attrs[12];
        effects[index].attrs[12] = 0;
        // flingList runs only when attrs[12] was already 0 before this release cleared it.
        if (old == 0) {
          flingList(index);
        }
      }
    }
  }

  private static void handlePointerRelease() {
    if (!touchHeld) return;
    touchHeld = false;
    // touchHeld is already cleared, so a release arriving while input is locked is dropped, not
    // deferred.
    if (touchBlocked) return;
    if (panActive) {
      panActive = false;
    }
    int hit = findSpriteAt(pointerX, pointerY);
    if (draggedSprite == -1) {
      // A release on the sprite that took the press gets event 1. Otherwise every sprite left in
      // touch state 2 gets event 3 and the active sprite is cleared.
      if (focusedSprite == hit) {
        dispatchEvent(hit, 1, false);
      } else {
        if (focusedSprite != -1 && effects[focusedSprite].state == 2) {
          dispatchEvent(focusedSprite, 3, false);
        }
        for (int i = 0; i < effectCount; i++) {
          if (effects[i].state == 2) {
            dispatchEvent(i, 3, false);
          }
        }
        setSelected(-1);
      }
    } else {
      finishDrag();
    }
    hoveredSprite = -1;
    horizontalDrag = false;
  }

  private static void finishDrag() {
    if (draggedSprite != -1) {
      dispatchEvent(draggedSprite, 9, false);
      draggedSprite = -1;
    }
    horizontalDrag = false;
  }

  private static void updatePointer() {
    // Release is checked before press, so one call handles at most one transition of the held
    // state.
    if (touchHeld && !isKeyDown(57)) {
      handlePointerRelease();
    }
    if (!touchHeld && isKeyDown(57)) {
      beginTouch();
    }
    if (touchBlocked) return;

    int px = pointerX;
    int py = pointerY;
    int prevX = lastTouchX;
    int prevY = lastTouchY;
    int hit = findSpriteAt(px, py);
    int prevHover = hoveredSprite;
    int dx = px - touchStartX;
    int dy = py - touchStartY;
    // Horizontal travel beyond 10 px marks an item drag, which stops a later press in setDragging
    // from setting attrs[12].
    if (touchHeld && (dx < -10 || dx > 10)) {
      horizontalDrag = true;
    }
    if (touchHeld && draggedSprite == -1) {
      boolean movedX = !(dx >= -10 && dx <= 10);
      boolean movedY = !(dy >= -10 && dy <= 10);
      if (movedX || movedY) {
        if (hit != -1 && (movedX && effects[hit].draggableX || movedY && effects[hit].draggableY)
            && !panActive) {
          if (hit == focusedSprite) {
            draggedSprite = hit;
            dispatchEvent(hit, 10, false);
          }
        } else {
          boolean fitsY = spriteBoundsMinY + spriteScrollY >= spriteViewY && spriteBoundsMaxY + spriteScrollY < spriteViewY + spriteViewHeight;
          boolean fitsX = spriteBoundsMinX + spriteScrollX >= spriteViewX && spriteBoundsMaxX + spriteScrollX < spriteViewX + spriteViewWidth;
          // start panning the view when the content does not fit into it
          if (spriteScrollEnabled && !(fitsY && fitsX) && !panActive) {
            panActive = true;
            panLastX = pointerX;
            panLastY = pointerY;
            selectById(-1);
          }
        }
      }
    }
    if (focusedSprite != -1) {
      // Pointer speed in pixels per second, since clockTime is in milliseconds: 6 px over 20 ms
      // gives 300. A zero frame time yields 0 instead of a division fault.
      effects[focusedSprite].velocityX = frameDelta != 0 ? 1000 * (px - prevX) / frameDelta : 0;
      effects[focusedSprite].velocityY = frameDelta != 0 ? 1000 * (py - prevY) / frameDelta : 0;
    }
    if (!panActive && draggedSprite == -1 && hit != prevHover && focusAtPress != -1) {
      if (touchHeld) {
        setSelected(hit);
        if (focusedSprite != -1 && effects[focusedSprite].state != 3) {
          dispatchEvent(focusedSprite, 3, false);
        }
        if (findSpriteAt(pointerX, pointerY) == hit) {
          dispatchEvent(hit, 2, false);
        }
      } else if (prevHover == focusedSprite && touchHeld) {
        dispatchEvent(prevHover, 3, false);
      }
    }
    lastTouchX = px;
    lastTouchY = py;
    hoveredSprite = hit;
  }

  private static void drawSprites() {
    // This is set even when drawing is skipped because sprites are hidden.
    spritesDrawn = true;
    if (spritesFrozen) return;

    int savedClipX = currentClipX;
    int savedClipY = currentClipY;
    int savedClipWidth = currentClipWidth;
    int savedClipHeight = currentClipHeight;
    // 0: clip untouched, 1: clipped to the view, 2: full screen
    int clipMode = 0;
    // The clip is switched only when a sprite needs a different mode than the previous one. The
    // rectangle saved above is restored once at the end, only if it changed.
    for (int n = 0; n < effectCount; n++) {
      int index = effectOrder[n];
      int id = effects[index].id;
      int sx = screenX(index);
      int sy = screenY(index);
      int w = effects[index].width;
      int h = effects[index].height;
      if (!effects[index].visible) continue;

      if (!effects[index].unclipped) {
        if (clipMode != 1) {
          clipMode = 1;
          setClip(spriteViewX, spriteViewY, spriteViewWidth, spriteViewHeight);
        }
      } else if (clipMode != 2) {
        clipMode = 2;
        setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      }

      switch (effects[index].kind) {
        case 0: {
          int elapsed = gameTime - effects[index].stateTime;
          boolean highlighted = focusedSprite == index;
          // screen-specific arrow icons, lit briefly after a press
          if (peekScreen() == 2144) {
            if (id == 1) {
              drawSprite(6 + (highlighted && !goalMet && elapsed < 200 ? 1 : 0),
                  sx + (w >> 2), sy + (h >> 1), 6, 0);
              break;
            }
            if (id == 2) {
              drawSprite(6 + (highlighted && !goalMet && elapsed < 200 ? 1 : 0),
                  sx + w - (w >> 2), sy + (h >> 1), 10, 2);
            }
            break;
          }
          if (peekScreen() != 2160 && previousScreen() != 2160) {
            if (peekScreen() == 2096) {
              if (id == 1) {
                drawSprite(6 + (highlighted && elapsed < 200 ? 1 : 0), sx + w / 2, sy + h / 2, 3, 0);
              } else if (id == 2) {
                drawSprite(6 + (highlighted && elapsed < 200 ? 1 : 0), sx + w / 2, sy + h / 2, 3, 2);
              }
              if (mode > 1) {
                if (id == 3 && getSelectedIndex(0) > 0) {
                  drawSprite(6 + (highlighted && elapsed < 200 ? 1 : 0), sx + w / 2, sy + h, 33, 1);
                  break;
                }
                if (id == 4 && getSelectedIndex(0) < mode - 1) {
                  drawSprite(6 + (highlighted && elapsed < 200 ? 1 : 0), sx + w / 2, sy, 17, 3);
                }
              }
              break;
            }
            if (id != 10 && id != 12) {
              if (id != 11 && id != 13) {
                break;
              }
              drawSprite(6 + (highlighted && elapsed < 200 ? 1 : 0), sx + w / 2, sy + h / 2, 3, 2);
              break;
            }
            drawSprite(6 + (highlighted && elapsed < 200 ? 1 : 0), sx + w / 2, sy + h / 2, 3, 0);
            break;
          }
          if (!goalFailed && peekScreen() != 2161) {
            if (id == 1) {
              drawSprite(6 + (highlighted && elapsed < 200 ? 1 : 0), sx + w / 2, sy + h / 2, 3, 0);
            } else if (id == 2) {
              drawSprite(6 + (highlighted && elapsed < 200 ? 1 : 0), sx + w / 2, sy + h / 2, 3, 2);
            }
          }
          if (id == 3) {
            if (peekScreen() == 2161) {
              prepareOverlay();
            }
            drawOverlay();
          }
          break;
        }
        case 1:
          paintList(index);
          break;
        default:
          break;
      }
    }
    if (clipMode != 0) {
      setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }
  }

  private static int currentScrollX() {
    return ease(spriteScrollStartX, spriteScrollX, gameTime - spriteScrollStartTime, spriteScrollDuration);
  }

  private static int currentScrollY() {
    return ease(spriteScrollStartY, spriteScrollY, gameTime - spriteScrollStartTime, spriteScrollDuration);
  }

  private static int clampScrollX(int target) {
    // With horizontal scrolling off, the current offset is kept whatever target is asked for.
    if (!horizontalEnabled) {
      return spriteScrollX;
    }
    int span = spriteBoundsMaxX - spriteBoundsMinX + 2 * spriteScrollMargin;
    boolean leftInside = spriteBoundsMinX - spriteScrollMargin + target > spriteViewX;
    boolean rightInside = spriteBoundsMaxX + spriteScrollMargin + target < spriteViewX + spriteViewWidth;
    // When the content is narrower than the view, any target that puts the left edge at or left of
    // the margin snaps to viewX + margin + 1. Otherwise the content may float anywhere inside.
    // With view 0..240, margin 10 and content 0..100, target -20 becomes 11.
    if (span < spriteViewWidth) {
      if (leftInside && !rightInside) {
        target = spriteViewX + spriteViewWidth - spriteScrollMargin - spriteBoundsMaxX - 1;
      }
      if (!leftInside && rightInside || !leftInside) {
        target = spriteViewX + spriteScrollMargin - spriteBoundsMinX + 1;
      }
    } else {
      if (leftInside && !rightInside) {
        target = spriteViewX + spriteScrollMargin - spriteBoundsMinX;
      }
      if (!leftInside && rightInside) {
        target = spriteViewX + spriteViewWidth - spriteScrollMargin - spriteBoundsMaxX;
      }
    }
    return target;
  }

  private static int clampScrollY(int target) {
    int span = spriteBoundsMaxY - spriteBoundsMinY + 2 * spriteScrollMargin;
    boolean topInside = spriteBoundsMinY - spriteScrollMargin + target > spriteViewY;
    boolean bottomInside = spriteBoundsMaxY + spriteScrollMargin + target < spriteViewY + spriteViewHeight;
    if (span < spriteViewHeight) {
      if (topInside && !bottomInside) {
        target = spriteViewY + spriteViewHeight - spriteScrollMargin - spriteBoundsMaxY - 1;
      }
      if (!topInside && bottomInside || !topInside) {
        target = spriteViewY + spriteScrollMargin - spriteBoundsMinY + 1;
      }
    } else {
      if (topInside && !bottomInside) {
        target = spriteViewY + spriteScrollMargin - spriteBoundsMinY;
      }
      if (!topInside && bottomInside) {
        target = spriteViewY + spriteViewHeight - spriteScrollMargin - spriteBoundsMaxY;
      }
    }
    return target;
  }

  private static void scrollToSprite(int id) {
    int x = spriteX(id) + spriteScrollX;
    int y = spriteY(id) + spriteScrollY;
    int w = effects[id].width;
    int h = effects[id].height;
    int dx = 0;
    int dy = 0;
    if (x + w + spriteScrollMargin > spriteViewX + spriteViewWidth) {
      dx = spriteViewX + spriteViewWidth - x - w - spriteScrollMargin;
    }
    if (y + h + spriteScrollMargin > spriteViewY + spriteViewHeight) {
      dy = spriteViewY + spriteViewHeight - y - h - spriteScrollMargin;
    }
    // The left and top checks come after the right and bottom checks. For a sprite larger than the
    // view, its top-left edge wins.
    if (x - spriteScrollMargin < spriteViewX) {
      dx = spriteViewX - x + spriteScrollMargin;
    }
    if (y - spriteScrollMargin < spriteViewY) {
      dy = spriteViewY - y + spriteScrollMargin;
    }
    int targetX = spriteScrollX + dx;
    int targetY = spriteScrollY + dy;
    int clampedX = clampScrollX(targetX);
    int clampedY = clampScrollY(targetY);
    if (clampedX != spriteScrollX || clampedY != spriteScrollY) {
      spriteScrollDuration = 400;
      // The start point is read before spriteScrollX and spriteScrollY are overwritten. A retarget in
      // mid-animation then continues from the position on screen instead of jumping.
      spriteScrollStartX = currentScrollX();
      spriteScrollStartY = currentScrollY();
      spriteScrollX = clampedX;
      spriteScrollY = clampedY;
      spriteScrollStartTime = gameTime;
    }
  }

  private static boolean isListAnimating() {
    if (listAnimStartTime + listAnimDuration > gameTime) {
      return true;
    }
    return false;
  }

  /**
   * Starting a timed animation cancels any fling and takes the current position as its origin.
   */
  private static void startListAnimation(int duration, int delta) {
    listScrollOrigin = listScroll;
    listAnimStartTime = gameTime;
    listAnimDelta = delta;
    listAnimDuration = duration;
    listVelocity = 0;
  }

  /**
   * A fling clears the timed delta, so the fling alone moves the list.
   */
  private static void addListVelocity(int amount) {
    listVelocity += amount;
    listAnimDelta = 0;
  }

  private static void clampListPosition() {
    if (listScroll < 0) {
      listScroll = 0;
      return;
    }
    // Positions are in 1/1024 units and rowTops holds line offsets, so the upper limit is the
    // last line's offset shifted by 10. With no lines, only the lower bound applies.
    if (scrollRowCount > 0 && listScroll > rowTops[scrollRowCount - 1] << 10) {
      listScroll = rowTops[scrollRowCount - 1] << 10;
    }
  }

  private static void updateList() {
    if (layoutString == null) return;

    if (listAnimStartTime + listAnimDuration > gameTime && listAnimDuration != 0) {
      // ease in and out around the middle of the animation
      int half = listAnimDuration >> 1;
      int fromMiddle = (gameTime - listAnimStartTime) - half;
      int distance = fromMiddle < 0 ? -fromMiddle : fromMiddle;
      int remaining = half - distance;
      int eased = remaining * remaining / half;
      int offset = half - eased;
      if (fromMiddle < 0) {
        offset = -offset;
      }
      int progress = offset + half;
      listScroll = listScrollOrigin + progress * listAnimDelta / listAnimDuration;
      return;
    }
    if (listVelocity != 0) {
      // Leftover time under one 10 ms step carries into the next frame, so the fling speed does
      // not depend on the frame rate.
      listFlingTime += frameDelta;
      // fling in 10 ms steps with friction
      while (listFlingTime > 10) {
        // listScrollOrigin tracks listScroll during the fling. Once velocity reaches zero, the else
        // branch below adds the delta that addListVelocity cleared, so the list rests where the
        // fling stopped.
        listScrollOrigin = listScroll += listVelocity;
        // Each 10 ms step keeps 920/1024 of the velocity: 1000 becomes 898, then 806, and so on.
        // It stops inside (-10, 10). Negative values shift toward minus infinity, so the cutoff is
        // what ends them.
        if ((listVelocity = listVelocity * 920 >> 10) > -10 && listVelocity < 10) {
          listVelocity = 0;
        }
        clampListPosition();
        listFlingTime -= 10;
      }
    } else {
      listScroll = listScrollOrigin + listAnimDelta;
    }
    clampListPosition();
    for (int i = 0; i < scrollRowCount; i++) {
      // This reads rowTops[i + 1], so one entry past the last row must be filled. With 300
      // slots, scrollRowCount stays at most 299. If no row matches, firstVisibleLine keeps its old value.
      if (rowTops[i] <= listScroll >> 10 && rowTops[i + 1] > listScroll >> 10) {
        firstVisibleLine = i;
        return;
      }
    }
  }

  private static void setSelectedRow(int row, boolean commit) {
    if (commit) {
      savedListInputMode = row;
    }
    listInputMode = row;
  }

  private static void layoutMessage(int font, String text, int width, int height, boolean remember) {
    layoutText(-1, font, text, width - 2, height, remember, true);
    // pageLines is kept at 1 or more so that it is never zero.
    if ((pageLines = height / getFontHeight(font)) < 1) {
      pageLines = 1;
    }
    pageCount = 1;
    // A new page begins at the line before the first one whose offset from the row at
    // firstVisibleLine reaches layoutViewHeight. With layoutViewHeight 100 and offsets 0, 40, 80,
    // 120, the page break moves firstVisibleLine to 2. This loop overwrites firstVisibleLine.
    for (int i = 1; i < layoutRowCount; i++) {
      if (rowTops[i] - rowTops[firstVisibleLine] >= layoutViewHeight) {
        firstVisibleLine = i - 1;
        pageCount++;
      }
    }
    maxTopRow = scrollRowCount - 1;
  }

    /*
     * All state is static, so these helpers act on one shared screen. instance receives the
     * prompt's commands and is shown again afterwards.
     */

    /**
     * Computes the layout of styled text: breaks the string into runs/words,
     * wraps them over lines up to the given width, resolves alignment and
     * fills in layoutWords/layoutIcons with draw records.
     */
    private static void layoutText(int opts, int font, String text, int maxWidth, int viewHeight, boolean remember, boolean centered) {
        firstVisibleLine = 0;
        layoutRowCount = 0;
        listScroll = 0;
        // firstVisibleLine, listScroll and the fling are reset, so new text shows from its
        // top.
        startListAnimation(0, 0);
        int lastYield = (int) System.currentTimeMillis();
        textLaidOut = false;
        if (remember) {
            savedLayoutOptions = opts;
            savedLayoutFont = font;
            savedLayoutWidth = maxWidth;
            savedLayoutHeight = viewHeight;
            savedLayoutText = text;
            savedLayoutCentered = centered;
        }
        layoutOptions = opts;
        layoutString = null;
        layoutString = text;
        layoutViewHeight = viewHeight;
        layoutWordsEnd = 0;
        scrollRowCount = 0;
        widestLineWidth = 0;
        int regionSize = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int textHeight = getFontHeight(font);
        int spaceWidth = measureText(font, " ");
        int rowHeight = 0;
        int align = centered ? 2 : 0;
        rowTops[0] = 0;
        int rowCount = 1;
        int cursorX = 0;
        int rightEdge = maxWidth;
        int iconIndex = 0;
        int floatLeft = 0;
        int floatRight = maxWidth;
        int floatBottom = -1;
        int iconVAlignStart = 0;
        int iconHAlignStart = 0;
        int wordWidth = 0;
        int textVAlignStart = 0;
        int alignChanged = 0;
        int textHAlignStart = 0;
        int segmentStartX = 0;
        int segmentEndX = 0;
        int nextAlign = align;
        int length = text.length();
        while (pos < length) {
            // let the rest of the game run now and then during long layouts
            if ((!gameStarted || !inGame && gameStarted) && (int) (System.currentTimeMillis() - lastYield) > 250) {
                layoutInProgress = true;
                waitForFrame();
                lastYield = (int) System.currentTimeMillis();
            }
            char ch = text.charAt(pos);
            pos++;
            int breakLine = 0;
            int newLine = 0;
            switch (ch) {
                case '\n':
                    // A newline beside a float jumps below it. Once rowHeight is added at the line
                    // break, lineY lands on floatBottom.
                    if (lineY < floatBottom - rowHeight) {
                        lineY = floatBottom - rowHeight;
                    }
                    floatBottom = -1;
                    breakLine = 1;
                    newLine = 1;
                    break;
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c':
                    {
                        // inline tag: control character, decimal number, then ':'
                        int tagStart = pos - 1;
                        int tagValue = 0;
                        // A tag must end in ':' and hold only decimal digits, so "12:" yields 12.
                        // Without the ':' charAt runs past the end and throws
                        // StringIndexOutOfBoundsException. Other characters give a wrong value.
                        for (; text.charAt(pos) != ':'; pos++) {
                            tagValue = tagValue * 10 + (text.charAt(pos) - 48);
                        }
                        pos++;
                        if (ch != '\u0019' && ch != '\u001c') {
                            if (ch == '\u001b') {
                                // Colour tags are stored as -(value + 1 + 16383), offset past
                                // every font tag so paintLayout can tell the two apart. A font tag
                                // value of 16383 or more would read back as a colour.
                                layoutWords[regionSize++] = (short) -(tagValue + 1 + 16383);
                                break;
                            }
                            // A font switch takes a single negative short, -(value + 1). Value 0
                            // becomes -1, so it never matches a text record, whose first field is
                            // a start index of 0 or more.
                            layoutWords[regionSize++] = (short) -(tagValue + 1);
                            spaceWidth = measureText(font = fontForTag(tagValue), " ");
                            textHeight = getFontHeight(font);
                            if (cursorX == segmentStartX) {
                                rowHeight = textHeight;
                            }
                            break;
                        }
                        int size = packedSize(tagValue);
                        // packedSize packs the icon width into the high 16 bits and the height
                        // into the low 16. For example, 0x00200010 is 32 wide and 16 high.
                        int iconWidth = size >> 16 & 0xffff;
                        int iconHeight = size & 0xffff;
                        if (ch == '\u0019') {
                            // inline icon
                            itemX = cursorX;
                            // An icon that overflows the line is pushed back and re-read after a
                            // line break, but only when it could fit on an empty line. An icon
                            // wider than maxWidth is placed anyway, so the loop still advances.
                            if ((cursorX += iconWidth) > rightEdge && maxWidth >= iconWidth) {
                                pos = tagStart;
                                breakLine = 1;
                                cursorX -= iconWidth;
                                break;
                            }
                            // layout: [type, x, y, height]
                            layoutIcons[iconIndex++] = (short) tagValue;
                            layoutIcons[iconIndex++] = (short) itemX;
                            layoutIcons[iconIndex++] = (short) lineY;
                            layoutIcons[iconIndex++] = (short) iconHeight;
                            if (rowHeight < iconHeight) {
                                rowHeight = iconHeight;
                            }
                            segmentEndX = cursorX;
                            if (pos == length) {
                                breakLine = 1;
                            }
                            break;
                        }
                        // floating icon, only placed at the start of a line
                        if (cursorX == 0) {
                            switch (align) {
                                case 0:
                                    itemX = 0;
                                    floatLeft = iconWidth;
                                    cursorX = iconWidth;
                                    break;
                                case 1:
                                    {
                                        int rightX = maxWidth - iconWidth;
                                        itemX = rightX;
                                        floatRight = rightX;
                                        rightEdge = rightX;
                                        break;
                                    }
                                // A centred float gets a line of its own. Extra row starts are
                                // added every textHeight pixels inside the icon so paging can stop
                                // within it. With textHeight 10 and iconHeight 35, rows are added
                                // at +10, +20 and +30.
                                case 2:
                                    itemX = (maxWidth - iconWidth) / 2;
                                    rowHeight = iconHeight;
                                    breakLine = 1;
                                    newLine = 1;
                                    for (int offsetY = textHeight; offsetY < iconHeight; offsetY += textHeight) {
                                        rowTops[rowCount] = (short) (lineY + offsetY);
                                        rowCount++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            segmentStartX = cursorX;
                            // Text flows beside the float until lineY passes this bottom, which
                            // leaves a 2-pixel gap under the icon.
                            floatBottom = lineY + iconHeight + 2;
                            layoutIcons[iconIndex++] = (short) tagValue;
                            layoutIcons[iconIndex++] = (short) itemX;
                            layoutIcons[iconIndex++] = (short) lineY;
                            layoutIcons[iconIndex++] = (short) iconHeight;
                            iconVAlignStart = iconIndex;
                            iconHAlignStart = iconIndex;
                            break;
                        }
                        breakLine = 1;
                        newLine = 1;
                        pos = tagStart;
                        break;
                    }
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    // alignment change: left, right or centre
                    alignChanged = 1;
                    nextAlign = ch - 20;
                    if (centered && align == 1 && nextAlign == 0 && cursorX > segmentStartX) {
                        breakLine = 1;
                    }
                    if (align == 2 && nextAlign != 2 && cursorX > segmentStartX) {
                        breakLine = 1;
                    }
                    break;
                case ' ':
                    if (cursorX > segmentStartX) {
                        cursorX += spaceWidth;
                    }
                    for (; pos < length && text.charAt(pos) == ' '; pos++) {}
                    break;
                default:
                    {
                        pos--;
                        int wordStart = pos;
                        int lastFit = -1;
                        int available = rightEdge - cursorX;
                        int breakAfter = 0;
                        int floatWidth = floatRight - floatLeft;
                        for (; pos <= length; pos++) {
                            int next;
                            // A word ends at a space, newline, tab, any control code from 19 to 28
                            // (tags and alignment), or the end of the text, marked by -1.
                            if ((next = pos == length ? -1 : text.charAt(pos)) == 32 || next == 10 || next == 9
                                    || next >= 19 && next <= 28 || next == -1) {
                                int width;
                                if ((width = measureText(font, text.substring(wordStart, pos))) > available) {
                                    if (lastFit >= 0) {
                                        pos = lastFit;
                                        // breakAfter ends the line after this record when the word
                                        // that did not fit would fit between the floats. That word
                                        // then moves to the next line instead of being cut.
                                        if (next == 32 && width - wordWidth < floatWidth) {
                                            breakAfter = 1;
                                        }
                                        break;
                                    }
                                    // Nothing has fitted yet, but the word fits in the width
                                    // between the floats, so the line is ended and the word is
                                    // retried there.
                                    if (available < floatWidth && width < floatWidth) {
                                        pos = wordStart;
                                        breakLine = 1;
                                        break;
                                    }
                                    // word longer than the line: cut it where it stops fitting
                                    pos = wordStart + 1;
                                    int partWidth;
                                    int fitWidth = partWidth = measureText(font, text.substring(wordStart, pos));
                                    for (; partWidth < available; partWidth = measureText(font, text.substring(wordStart, pos))) {
                                        pos++;
                                        fitWidth = partWidth;
                                    }
                                    wordWidth = fitWidth;
                                    // If not even one character fits, the line breaks when the
                                    // character fits between the floats. Otherwise one character
                                    // is taken anyway, so every pass consumes at least one.
                                    if (wordStart == --pos) {
                                        if (partWidth < floatWidth) {
                                            breakLine = 1;
                                            break;
                                        }
                                        pos++;
                                        wordWidth = measureText(font, text.substring(wordStart, pos));
                                    }
                                    break;
                                }
                                // Words keep being joined across spaces into one record while the
                                // whole run fits. lastFit remembers the last boundary that still
                                // fitted.
                                lastFit = pos;
                                wordWidth = width;
                                if (next != 32) {
                                    // Trailing spaces before a non-space boundary are trimmed from
                                    // both the record and its width.
                                    for (; text.charAt(pos - 1) == ' '; pos--) {}
                                    wordWidth = pos > wordStart ? measureText(font, text.substring(wordStart, pos)) : 0;
                                    break;
                                }
                            }
                        }
                        if (breakLine == 0) {
                            itemX = cursorX;
                            segmentEndX = cursorX += wordWidth;
                            // layout: [start, length, x, y, width, height]
                            layoutWords[regionSize++] = (short) wordStart;
                            layoutWords[regionSize++] = (short) (pos - wordStart);
                            layoutWords[regionSize++] = (short) itemX;
                            layoutWords[regionSize++] = (short) lineY;
                            layoutWords[regionSize++] = (short) wordWidth;
                            layoutWords[regionSize++] = (short) textHeight;
                            if (breakAfter != 0) {
                                breakLine = 1;
                            }
                            if (rowHeight < textHeight) {
                                rowHeight = textHeight;
                            }
                        }
                        break;
                    }
            }
            if (pos == length) {
                breakLine = 1;
            }
            if (alignChanged != 0 || breakLine != 0) {
                if (widestLineWidth < cursorX) {
                    widestLineWidth = cursorX;
                }
                if (align != 0) {
                    // shift the finished segment for right or centre alignment
                    int deltaX = rightEdge - segmentEndX;
                    if (align == 2) {
                        deltaX = (deltaX + 1) / 2;
                    }
                    // Only entries from textHAlignStart on are shifted, so each segment moves
                    // once. Negative codes are stepped over one short at a time.
                    while (textHAlignStart < regionSize) {
                        if (layoutWords[textHAlignStart] >= 0) {
                            layoutWords[textHAlignStart + 2] += deltaX;
                            textHAlignStart += 6;
                            continue;
                        }
                        textHAlignStart++;
                    }
                    for (; iconHAlignStart < iconIndex; iconHAlignStart += 4) {
                        layoutIcons[iconHAlignStart + 1] += deltaX;
                    }
                    if (align == 1) {
                        widestLineWidth = rightEdge;
                        cursorX = segmentStartX;
                        // After a right-aligned segment, the next segment may only use the gap to
                        // the left of it.
                        rightEdge = segmentStartX + deltaX;
                    } else if (nextAlign == 1) {
                        cursorX = segmentEndX;
                    } else {
                        cursorX = segmentStartX;
                        rightEdge -= segmentEndX;
                    }
                } else {
                    // Left-aligned items need no shift; the markers just move past them.
                    textHAlignStart = regionSize;
                    iconHAlignStart = iconIndex;
                }
                segmentStartX = cursorX;
                alignChanged = 0;
                align = nextAlign;
            }
            if (breakLine != 0) {
                // centre the items of the finished line vertically
                while (textVAlignStart < regionSize) {
                    if (layoutWords[textVAlignStart] >= 0) {
                        // Each item is centred in its row. With rowHeight 20 and an item height of
                        // 14, the item moves down 3.
                        layoutWords[textVAlignStart + 3] += (rowHeight - layoutWords[textVAlignStart + 5]) / 2;
                        textVAlignStart += 6;
                        continue;
                    }
                    textVAlignStart++;
                }
                for (; iconVAlignStart < iconIndex; iconVAlignStart += 4) {
                    layoutIcons[iconVAlignStart + 2] += (rowHeight - layoutIcons[iconVAlignStart + 3]) / 2;
                }
                lineY += rowHeight;
                rowHeight = textHeight;
                // The full width returns once the row passes floatBottom; until then, lines start
                // beside the float.
                if (lineY > floatBottom) {
                    cursorX = 0;
                    rightEdge = maxWidth;
                    floatLeft = 0;
                    floatRight = maxWidth;
                } else {
                    cursorX = floatLeft;
                    rightEdge = floatRight;
                }
                segmentStartX = cursorX;
                segmentEndX = cursorX;
                // rowTops gets the top y of each row. Entry 0 is 0, and the last entry is the
                // total height. There are 300 slots.
                rowTops[rowCount] = (short) lineY;
                rowCount++;
            }
        }
        // Rows are added until a trailing float is covered, so the total height includes it.
        while (lineY <= floatBottom) {
            lineY += textHeight;
            rowTops[rowCount] = (short) lineY;
            rowCount++;
        }
        layoutHeight = lineY;
        layoutWordsEnd = regionSize;
        layoutIconsEnd = iconIndex;
        layoutRowCount = rowCount;
        // find the first row from which the rest fits into the view
        while (rowCount > 1) {
            rowCount--;
            if (rowTops[layoutRowCount - 1] - rowTops[rowCount - 1] > viewHeight) {
                rowCount++;
                break;
            }
        }
        scrollRowCount = rowCount;
        textLaidOut = true;
        layoutInProgress = false;
    }

    private static void paintLayout(int font, int x, int y, int scroll) {
        if (!textLaidOut) {
            return;
        }
        int currentColor = bufferGraphics.getColor();
        int baseFont = font;
        int index = 0;
        int oldClipX = currentClipX;
        int oldClipY = currentClipY;
        int oldClipW = currentClipWidth;
        int oldClipH = currentClipHeight;
        int clipRight = oldClipX + oldClipW;
        int clipBottom = oldClipY + oldClipH;
        int top;
        // The clip is the current clip cut to 240 pixels wide and to the text area starting one
        // pixel above y. The vertical centring offset (textOriginY - textBoxY) is removed from both
        // ends.
        int textBottom = (top = y - 1) + textBoxHeight - (textOriginY - textBoxY << 1) + 2;
        int left = oldClipX < 0 ? 0 : oldClipX;
        int clipTop = top > oldClipY ? top : oldClipY;
        setClip(left, clipTop, (SCREEN_WIDTH < clipRight ? SCREEN_WIDTH : clipRight) - left, (textBottom < clipBottom ? textBottom : clipBottom) - clipTop);
        while (index < layoutWordsEnd) {
            if (layoutWords[index] >= 0) {
                int destY;
                if ((destY = layoutWords[index + 3] - scroll) > -layoutWords[index + 5] && destY <= layoutViewHeight) {
                    int drawY = destY + y;
                    int drawX = x + layoutWords[index + 2];
                    short start = layoutWords[index];
                    drawText(font, layoutString.substring(start, start + layoutWords[index + 1]), drawX, drawY, 20);
                } else if (destY >= 0) {
                    // Records are in row order, so the first one below the view ends the loop,
                    // while those above it are skipped.
                    break;
                }
                index += 6;
                continue;
            }
            // negative entries switch the font or the colour
            int code;
            // Font code 0 restores the font passed in. Colour code 0 restores the colour that was
            // current on entry.
            if ((code = -layoutWords[index] - 1) < 16383) {
                font = code == 0 ? baseFont : fontForTag(code);
            } else {
                code -= 16383;
                int newColor;
                if (code == 0) {
                    newColor = currentColor;
                } else {
                    newColor = code == 3 ? 14191616 : code == 4 ? 16761650 : code == 1 ? 16777215 : 16743282;
                }
                bufferGraphics.setColor(newColor);
            }
            index++;
        }
        for (int i = 0; i < layoutIconsEnd; i += 4) {
            int iconY;
            if ((iconY = layoutIcons[i + 2] - scroll) >= -layoutIcons[i + 3] && iconY < layoutViewHeight) {
                int iconX = x + layoutIcons[i + 1];
                short iconType = layoutIcons[i];
                iconY += y;
                // Icons draw in this colour. The colour from entry is restored only after the
                // loop.
                bufferGraphics.setColor(16761650);
                switch (iconType) {
                    case 1:
                        // Anchor 24 is Graphics.TOP | RIGHT, so these values end at the offset; 20
                        // is TOP | LEFT. The product is shifted down 12 bits, so a factor of 4096
                        // leaves the value unchanged and 2048 halves it.
                        drawText(0, formatLevelText(bossDefeated ? roundScore : roundScore * scrollFraction(200, 1800) >> 12), iconX + distance, iconY, 24);
                        break;
                    case 2:
                        {
                            int maxScore = bossDefeated ? getScorePercent() : getScorePercent() * scrollFraction(2000, 500) >> 12;
                            drawText(0, replaceParam(labels[203], String.valueOf(maxScore), 1), iconX + fuel, iconY,
                                    24);
                            break;
                        }
                    case 3:
                        {
                            int value = bossDefeated ? successfulMoves : successfulMoves * scrollFraction(2000, 500) >> 12;
                            drawText(0, String.valueOf(value), iconX + maxFuel, iconY, 24);
                            break;
                        }
                    case 5:
                        drawText(0, String.valueOf(movesLeft), iconX, iconY, 20);
                        break;
                    case 6:
                        drawText(0, String.valueOf(itemLevels[roundLevel]), iconX + fuelUsage, iconY, 24);
                        break;
                    case 7:
                        {
                            int remaining = goalKind == 2 ? rowCount() - goalRow - 1 : rowCount() - goalRow;
                            drawText(0, String.valueOf(remaining), iconX, iconY, 20);
                            break;
                        }
                    case 8:
                        drawText(0, formatTime(goalTimeLimit), iconX, iconY, 20);
                        break;
                    case 9:
                        drawText(0, formatLevelText(goalCount), iconX, iconY, 20);
                        break;
                    case 10:
                        drawText(0, String.valueOf(roundLevel + 1), iconX, iconY, 20);
                        break;
                    case 11:
                        drawSprite(891, iconX, iconY + 9, 20, 0);
                        break;
                    case 12:
                        drawSprite(892, iconX, iconY + 9, 20, 0);
                        break;
                    case 15:
                        {
                            int bossSprite = goalMet ? 896 : 895;
                            if (peekScreen() == 2150) {
                                bossSprite = 896;
                            }
                            if (itemAvailable) {
                                drawSprite(bossSprite, iconX, iconY + 4, 20, 0);
                            }
                            break;
                        }
                    case 16:
                        drawText(0, formatLevelText(bossDefeated ? stageReward : stageReward * scrollFraction(2500, 250) >> 12), iconX + heading, iconY, 24);
                        break;
                    case 18:
                        drawText(0, formatLevelText(bestScores[gameMode]), iconX, iconY, 20);
                        break;
                    case 20:
                        {
                            int iconSprite = -1;
                            if (goalLimit == 9) {
                                iconSprite = 9;
                            } else if (goalLimit == 10) {
                                iconSprite = 15;
                            } else if (goalLimit == 11) {
                                iconSprite = 19;
                            } else if (goalLimit == 12) {
                                iconSprite = 917;
                            } else if (goalLimit == 13) {
                                iconSprite = 18;
                            }
                            if (iconSprite > -1) {
                                drawSprite(iconSprite, iconX, iconY, 20, 0);
                            }
                            break;
                        }
                    case 21:
                        {
                            int partX = iconX - 10;
                            drawAligned(502, partX, iconY, 20, 0);
                            drawAligned(510, partX, iconY, 20, 0);
                            drawAligned(501, partX, iconY, 20, 0);
                            drawAligned(505 + eventState, partX, iconY, 20, 0);
                            drawAligned(513 + eventState, partX, iconY, 20, 0);
                            break;
                        }
                    case 61:
                        drawSprite(9, iconX, iconY, 20, 0);
                        break;
                    case 62:
                        drawSprite(15, iconX, iconY, 20, 0);
                        break;
                    case 63:
                        drawSprite(19, iconX, iconY, 20, 0);
                        break;
                    case 64:
                        drawSprite(917, iconX, iconY, 20, 0);
                        break;
                    case 65:
                        drawSprite(18, iconX, iconY, 20, 0);
                        break;
                    case 66:
                        drawSprite(17, iconX, iconY, 20, 0);
                        break;
                    case 67:
                        drawSprite(16, iconX, iconY, 20, 0);
                        break;
                    case 68:
                        drawSprite(21, iconX, iconY, 20, 0);
                        break;
                    default:
                        break;
                }
            } else if (iconY >= 0) {
                // Icons are also in row order, so the first one below the view stops drawing.
                break;
            }
        }
        // The clip and colour are put back so callers keep their own state.
        setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        bufferGraphics.setColor(currentColor);
    }

    private static void showPagedMessage(int font, String text, int x, int y, int width, int height, int padX, int padY, int alignFlags, boolean remember) {
        // The layout gets the inner size, with padding taken from both sides.
        layoutMessage(font, text, width - (padX << 1), height - (padY << 1), remember);
        textBoxX = x + padX;
        textBoxY = y + padY;
        textBoxWidth = width - (padX << 1);
        textBoxHeight = height - (padY << 1);
        textOriginX = textBoxX;
        textOriginY = textBoxY;
        int textHeight;
        // Text shorter than the box is centred vertically. A box of 100 with text of 60 moves the
        // text down 20.
        if ((textHeight = layoutHeight) < textBoxHeight) {
            textOriginY += textBoxHeight - textHeight >> 1;
        }
        if (alignFlags != 0) {
            if (pageCount == 1) {
                int extraH = height - (padY << 1) - textHeight;
                if ((alignFlags & 4) != 0 && (alignFlags & 8) != 0) {
                    textBoxY += extraH >> 1;
                    textBoxHeight -= extraH;
                } else if ((alignFlags & 4) != 0) {
                    textBoxY = textOriginY = textBoxY + textBoxHeight - textHeight;
                    textBoxHeight = textHeight;
                } else if ((alignFlags & 8) != 0) {
                    textOriginY = textBoxY;
                    textBoxHeight = textHeight;
                }
            }
            // Bits 1 and 2 shrink the box horizontally to the widest line. Bits 4 and 8, only in
            // pageCount 1, shrink it vertically to the text height. With width 200, padX 8 and a
            // widest line of 120, extraW is 64. With both bits 1 and 2 set, the inner box moves
            // right 32 and becomes 120 wide.
            int extraW = width - (padX << 1) - widestLineWidth;
            if ((alignFlags & 1) != 0 && (alignFlags & 2) != 0) {
                textBoxX += extraW >> 1;
                textBoxWidth -= extraW;
            } else if ((alignFlags & 1) != 0) {
                textBoxX += extraW >> 1;
                textBoxWidth -= extraW >> 1;
            } else if ((alignFlags & 2) != 0) {
                textBoxWidth -= extraW >> 1;
            }
        }
        // Padding is added back so the box covers the text plus padding. textOriginX and textOriginY keep
        // the text origin.
        textBoxX -= padX;
        textBoxY -= padY;
        textBoxWidth += padX << 1;
        textBoxHeight += padY << 1;
        textBoxFont = font;
        firstVisibleLine = 0;
        if (remember) {
            savedBoxX = textBoxX;
            savedBoxY = textBoxY;
            savedBoxWidth = textBoxWidth;
            savedBoxHeight = textBoxHeight;
            savedTextX = textOriginX;
            savedTextY = textOriginY;
        }
    }

    private static boolean scrollByKey(int keyCode) {
        // bonus is the scroll position with 10 fraction bits (row y << 10). If key 4 arrives while
        // bonus is not on a whole pixel and no fling runs, it first flings back to the current row
        // instead of changing row.
        if (keyCode == 4 && (listScroll & 0x3ff) != 0 && !isListAnimating()) {
            startListAnimation(250, -(listScroll - (rowTops[firstVisibleLine] << 10)));
            return true;
        }
        // firstVisibleLine is clamped to 0..maxTopRow. At either end, no fling starts and false is
        // returned.
        if (keyCode == 2 && ++firstVisibleLine > maxTopRow) {
            firstVisibleLine = maxTopRow;
            return false;
        }
        if (keyCode == 4 && --firstVisibleLine < 0) {
            firstVisibleLine = 0;
            return false;
        }
        // The distance uses the same units, so a row top of 36 is 36864.
        startListAnimation(250, (rowTops[firstVisibleLine] << 10) - listScroll);
        return true;
    }

    /**
     * Moves the text origin to (textX, textY) and the box by the same amount, leaving the size
     * unchanged.
     */
    private static void moveBox(int textX, int textY) {
        int deltaX = textX - textOriginX;
        int deltaY = textY - textOriginY;
        textOriginX = textX;
        textOriginY = textY;
        textBoxX += deltaX;
        textBoxY += deltaY;
    }

    private static String promptText(String title, String text, int width, int height) {
        textPromptOpen = true;
        // The box takes at most 12 characters.
        TextBox textbox = new TextBox(title, text, 12, TextField.ANY);
        promptOkCommand = new Command(labels[22], Command.OK, 0);
        textbox.addCommand(promptOkCommand);
        textbox.setCommandListener(instance);
        S.display.setCurrent(textbox);
        try {
            // wait until the OK command is handled
            synchronized (promptOkCommand) {
                promptOkCommand.wait();
            }
        } catch (InterruptedException e) {
            textPromptOpen = false;
            return "";
        }
        S.display.setCurrent(instance);
        promptOkCommand = null;
        textPromptOpen = false;
        clearKeys();
        return textbox.getString();
    }

    /**
     * Per-font tables are indexed from fontIndex - 3, so font indices start at 3. A font's glyph
     * count is the gap between its start offset and the next font's. A character missing from the
     * font maps to glyph 0.
     */
    private static int charIndex(int fontIndex, char ch) {
        for (int i = 0; i < shortTable[61 + (1 + fontIndex) - 3] - shortTable[61 + fontIndex - 3]; i++)
            if (shortTable[67 + (shortTable[61 + fontIndex - 3] + i)] == ch)
                return i;
        return 0;
    }

    private static void drawString(int fontIndex, String text, int x, int y) {
        for (int charIdx = 0; charIdx < text.length(); charIdx++) {
            int glyph = charIndex(fontIndex, text.charAt(charIdx));
            short spriteOffset = shortTable[2867 + (shortTable[2861 + (fontIndex - 3)] + glyph)];
            // Sprite ids are stored plus one. A 0 means the glyph has no image but still advances
            // x.
            if (spriteOffset > 0)
                drawSprite(spriteOffset - 1, x + byteTable[1290 + (shortTable[49 + (fontIndex - 3)] + glyph)], y + byteTable[2580 + (shortTable[55 + (fontIndex - 3)] + glyph)], 20, 0);
            x += byteTable[0 + (shortTable[43 + (fontIndex - 3)] + glyph)];
        }

    }

    private static int abs(int n) {
        // Integer.MIN_VALUE stays negative.
        return n >= 0 ? n : -n;
    }

    /**
     * Linearly interpolates between from and to based on the ratio t/max.
     * Returns from when t < 0, to when t > max, otherwise interpolates.
     */
    private static int lerp(int from, int to, int t, int max) {
        if (t < 0)
            return from;
        if (t > max)
            return to;
        // lerp(0, 100, 3, 4) is 75. A max of 0 with t 0 divides by zero, and large values can
        // overflow int.
        return (from * (max - t) + to * t) / max;
    }

    private static int nextRandom() {
        if (random == null)
            random = new Random();
        // Clearing the sign bit gives 0..2147483647. The generator is created on first use.
        return random.nextInt() & 0x7fffffff;
    }

    // Maps the number of a font tag (\u0013n:) to a font id: 1 and 2 are system fonts, 3 to 7
    // bitmap fonts. Any other number gives font 0.
    private static int fontForTag(int code) {
        return code >= 1 && code <= 7 ? code : 0;
    }

	// four shorts per area: x, y, width, height

	// position of the scroll value inside [start, start + length] as a 12-bit fraction
	private static int scrollFraction(int start, int length) {
		if (captionStateX[9] == 0 && start >= 0 && length > 0) {
			int position = captionStateX[12];
			int end = start + length;
			int clamped = position <= start ? start : position >= end ? end : position;
			// The shift binds after the subtraction, so this is (clamped - start) * 4096 / length.
			// For example, start 0, length 200 and position 50 give 204800 / 200 = 1024, a quarter
			// of the 0..4096 range. Positions outside the range are clamped first, so the result
			// never exceeds 4096.
			return (clamped - start << 12) / length;
		}
		return 0;
	}

	private static boolean consumeScrollMark(int action) {
		if (action == 1) {
			int mode = captionStateX[9];
			if (mode == 0) {
				// captionStateX[10] holds two 16-bit marks: mode 0 uses the high half and mode 1 the
				// low half. Clearing a mark also cancels any pending key repeat.
				if (captionStateX[10] >> 16 != 0) {
					captionStateX[10] = captionStateX[10] & 0xffff;
					repeatTimer = 0;
					return true;
				}
			} else if (mode == 1 && (short) captionStateX[10] != 0) {
				captionStateX[10] = captionStateX[10] & ~0xffff;
				repeatTimer = 0;
				return true;
			}
		}
		return false;
	}

	private static boolean inScrollArea(int x, int y) {
		if (captionStateX[9] != -1) {
			return x >= textBoxX && x < textBoxX + textBoxWidth && y >= textBoxY
					&& y < textBoxY + textBoxHeight;
		}
		return false;
	}

	private static void clearTouchAreas() {
		short[] areas = touchAreas;
		for (int index = 0; index < areas.length; index++) {
			areas[index] = 0;
		}
	}

	private static void setTouchArea(int index, int x, int y, int width, int height, int style, int anchor) {
		int left = alignX(x, width, anchor);
		int top = alignY(y, height, anchor);
		// Each area takes four consecutive shorts, so index n starts at 4n. Coordinates beyond the
		// short range are truncated.
		int offset = index << 2;
		touchAreas[offset++] = (short) left;
		touchAreas[offset++] = (short) top;
		touchAreas[offset++] = (short) width;
		touchAreas[offset] = (short) height;
	}

	// index of the touch area containing the point whose centre is nearest, or -1
	private static int findTouchArea(int x, int y) {
		int nearest = -1;
		int nearestDistance = Integer.MAX_VALUE;
		// This scans the first 100 areas. A width of 0 marks an empty slot, and clearTouchAreas
		// sets every slot to that state.
		for (int offset = 0; offset < 400; offset += 4) {
			if (touchAreas[offset + 2] > 0 && x >= touchAreas[offset] && y >= touchAreas[offset + 1]
					&& x < touchAreas[offset] + touchAreas[offset + 2]
					&& y < touchAreas[offset + 1] + touchAreas[offset + 3]) {
				int dx = touchAreas[offset] + (touchAreas[offset + 2] >> 1) - x;
				int dy = touchAreas[offset + 1] + (touchAreas[offset + 3] >> 1) - y;
				int distance = dx * dx + dy * dy;
				// With the strict comparison, equal distances keep the lower-indexed area.
				if (distance < nearestDistance) {
					nearest = offset >> 2;
					nearestDistance = distance;
				}
			}
		}
		return nearest;
	}

	// type 5 = press, 6 = drag, 7 = release
	private static void handlePointer(int type, int x, int y) {
		if (type == 5) {
			pointerDownX = x;
			pointerDownY = y;
			pressedArea = findTouchArea(x, y);
			pressIsTap = true;
			if (touchMode != 0) {
				if (touchMode != 2 && touchMode != 3) {
					if (pressedArea > -1) {
						int screen = touchScreenId;
						int area = pressedArea;
						if (screen == 2002) {
							if (pickerOpen) {
								pickerColumn = area % 3;
								pickerRow = area / 3;
								return;
							}
							if ((playType != 2 || bossStageKind != 5 || !moveBlocked) && !rewardShown) {
								if (boardInPlay && !roundOver && area < cellCount()
										&& (!moveInProgress || moveAnimTime >= 75) && !shuffling) {
									// The board has 8 columns per row, and the grid menu has 3.
									boardCursorColumn = area % 8;
									boardCursorRow = area / 8;
									itemCode = area;
									refreshCursorSelection();
								}
								flushPendingBits();
								return;
							}
						} else {
							if (screen == 2064) {
								shopMenuRow = (byte) area;
								return;
							}
							if (screen == 2101 || screen == 2096) {
								setView(screen, false, x, y);
							}
						}
						return;
					}
					dispatchPointerPress(touchScreenId, x, y);
					return;
				}
				dispatchPointerPress(touchScreenId, x, y);
				return;
			}
			if (pressedArea >= 0) {
				handleCommand(touchScreenId, pressedArea);
				return;
			}
		} else if (type == 7) {
			// a short tap inside the scroll area counts as a select
			if (captionStateX[9] != -1 && inScrollArea(pointerDownX, pointerDownY) && inScrollArea(x, y)
					&& abs(x - pointerDownX) < 11 && abs(y - pointerDownY) < 11) {
				handleAction(3);
				return;
			}
			if (peekScreen() == 2149 && captionStateX[9] > -1 && (captionStateX[15] & 0x7fff) != 4
					&& !isLeftSoftArea() && !isRightSoftArea()) {
				return;
			}
			int area = findTouchArea(x, y);
			// On screen 2101 the soft keys take priority over any touch area under the point.
			if (area == -1 || peekScreen() == 2101 && (isLeftSoftArea() || isRightSoftArea())) {
				// The left soft key acts and still falls through to the release handler. The right
				// soft key acts and returns.
				if (isLeftSoftArea() && pressIsTap) {
					handleAction(3);
				}
				if (isRightSoftArea() && pressIsTap) {
					handleAction(4);
					return;
				}
				clearPending(touchScreenId);
				return;
			}
			if (touchMode != 2) {
				if (touchMode == 3) {
					if (area >= 0 && area == pressedArea) {
						handleCommand(touchScreenId, area);
						return;
					}
					if (area >= 0) {
						dispatchPointerRelease(touchScreenId, pointerX, pointerY);
						return;
					}
				} else if (touchMode == 1 || touchMode == 0) {
					if (area >= 0 && area == pressedArea) {
						handleCommand(touchScreenId, area);
						return;
					}
					if (area >= 0) {
						dispatchPointerRelease(touchScreenId, pointerX, pointerY);
					}
				}
				return;
			}
			if (area >= 0 && area == pressedArea) {
				handleCommand(touchScreenId, area);
			} else if (area >= 0) {
				dispatchPointerRelease(touchScreenId, pointerX, pointerY);
			}
			clearPending(touchScreenId);
		} else if (type == 6) {
			// The squared distance is compared, so a drag counts once the pointer has moved more
			// than 8 pixels. After that the release is no longer a tap.
			boolean dragged = dragDeltaX * dragDeltaX + dragDeltaY * dragDeltaY > 64;
			if (dragged) {
				pressIsTap = false;
			}
			if (touchMode == 0) {
				int area = findTouchArea(x, y);
				// In mode 0, sliding onto a different area selects it immediately, and each area
				// fires only once per entry.
				if (area >= 0 && area != pressedArea) {
					pressedArea = area;
					handleCommand(touchScreenId, area);
				}
				return;
			}
			if (touchMode == 2) {
				// In mode 2, a drag past the threshold gives up the pressed area, and from then on
				// relative deltas are sent instead of absolute coordinates.
				if (pressedArea >= 0 && dragged) {
					pressedArea = -1;
				}
				if (pressedArea < 0) {
					dispatchPointerDrag(touchScreenId, dragDeltaX, dragDeltaY);
					return;
				}
			} else if (touchMode != 3 || pressedArea >= 0) {
				dispatchPointerDrag(touchScreenId, x, y);
			}
		}
	}

	private static void setTouchScreen(int screen) {
		touchScreenId = screen;
		// This drops the pressed area so that a release on the new screen cannot match an area
		// from the old one.
		pressedArea = -1;
		clearTouchAreas();
		layoutTouchAreas(touchScreenId);
	}

	private static void refreshTouchAreas() {
		if (touchScreenId > 0) {
			layoutTouchAreas(touchScreenId);
		}
	}

	private static void loadTables() {
		// Tables are read only while no module is loaded (at init, or after a customisation choice
		// has emptied the module mask). tileInfo is marked as not yet loaded after reading.
		if (loadedModules == 0) {
			touchScreenId = 0;
			clearTouchAreas();
			clearKeys();
			loadSpriteGroup(1);
			mapPoints = readIntBlock(0, 10792, 56, (int[]) null);
			nodeTable = readIntBlock(0, 10848, 3916, (int[]) null);
			pathSegments = readIntBlock(0, 26328, 1488, (int[]) null);
			readIntBlock(0, 27816, 120, (int[]) null);
			backgroundSprites = readIntBlock(0, 29544, 256, (int[]) null);
			pathWaypoints = readIntBlock(0, 27936, 1568, (int[]) null);
			characterOffsets = readIntBlock(0, 29504, 40, (int[]) null);
			tileInfo = readIntBlock(0, 14764, 11564, (int[]) null);
			tileRevealActive = false;
			neighbourTileBits = readIntBlock(0, 30112, 24, (int[]) null);
			neighbourOffsets = readIntBlock(0, 30136, 24, (int[]) null);
			shopPrices = readIntBlock(0, 30048, 64, (int[]) null);
		}
	}

	private static void update(int elapsed) {
		if (screenChanged) {
			// For the same screen, the areas are rebuilt without clearing them or the pressed
			// area.
			if (peekScreen() == touchScreenId) {
				refreshTouchAreas();
			} else {
				setTouchScreen(peekScreen());
			}
			captionStateY[4] = 15;
			for (int index = 0; index < 4; index++) {
				int size = index < 2
						? min(max(32, 0), SCREEN_HEIGHT - max(getFontHeight(1024), 36) + 13)
						: min(30, max(24, 0));
				if (peekScreen() == 2080 && index < 2) {
					size = max(size, 35);
				}
				captionStateY[index + 5] = size;
				captionStateX[index + 5] = size;
			}
			layoutCaptionAxis(1);
			layoutCaptionAxis(0);
			int current = peekScreen();
			answerCount = 1;
			if (current == 2064 || current == 2069) {
				buildStageScreen();
			}
			if (current == 2096) {
				layoutMainMenu();
			}
			if (current == 2144) {
				initScreen();
			}
			if (current == 2160) {
				initCodeScreen();
			}
			if (current >= 2001 && current <= 2006
					|| current == 2080 && previousScreen() >= 2001 && previousScreen() <= 2006) {
				computeLayout();
			}
			screenChanged = false;
		}
		processKeys();
		if (pointerEventThisFrame && pointerDragging) {
			handlePointer(6, pointerX, pointerY);
		}
		// All timers below use step rather than the raw elapsed time.
		int step = min(elapsed, 400);
		if (repeatTimer > 0) {
			if (heldKey != -1) {
				// The first repeat fires 200 ms after the press, then every 200 ms while the key
				// is held.
				if ((repeatTimer -= step) <= 0) {
					keyRepeating = true;
					handleKeyPress(heldKey);
					repeatTimer = 200;
				}
			} else {
				resetKeyRepeat();
			}
		}
		screenTime += step;
		totalRunTime += step;
		int screen = peekScreen();
		switch (screen) {
			case 0:
				// When the splash time runs out, a key press is simulated, and this frame skips
				// the sound and transition updates.
				if ((splashCountdown -= step) < 0) {
					instance.keyPressed(shortTable[21] - 10);
					return;
				}
				break;
			case 2001:
				if ((introTime += step) > 3000) {
					introTime = 0;
					changeScreen(2002, false);
				}
				break;
			case 2002:
				if (screen >= 2001 && screen <= 2006) {
					if ((decorationTimer += step) >= 8000) {
						int column = doorY;
						if (!purchaseDone) {
							int top = boardTopY;
							int boardHeight = 27 * rowCount();
							if (playType == 1) {
								// In mode 1 the spawn column is always 0.
								column = 0;
							}
							int kind = worldGroup(column);
							if (kind != 0 && kind != 3 && kind != 1 && kind != 4) {
								if (kind == 2) {
									int bottom = top + boardHeight + 20;
									int above = top - 20;
									int duration = randomBelow(5000) + 5000;
									// The horizontal start ranges from 8 to 231.
									int left = randomBelow(224) + 8;
									// Positions are packed as two 16-bit halves, first value in
									// the high half. For example, left 100 packs as (100 << 16) |
									// 100.
									addTimedNode(24, duration, left << 16 & ~0xffff | left & 0xffff,
											above << 16 & ~0xffff | bottom & 0xffff, left, bottom, 131072);
								}
							} else {
								int duration = randomBelow(20000) + 10000;
								int variant = randomBelow(3);
								int targetY;
								if (kind == 3) {
									// Kind 3 divides the height by 6..15, other kinds by 3..12, so
									// kind 3 targets sit nearer the top. With 10 rows (270 px),
									// kind 3 lands 18..45 px below boardTopY.
									targetY = top + boardHeight / (randomBelow(10) + 6);
								} else {
									targetY = top + boardHeight / (randomBelow(10) + 3);
								}
								addTimedNode(24, duration, -42 << 16 & ~0xffff | 0x11a,
										targetY << 16 & ~0xffff | targetY & 0xffff, -42, targetY,
										0x10000 | variant & 0xffff);
							}
						}
						decorationTimer = 0;
						randomBelow(8000);
					}
					if (!pickerOpen && !rewardShown) {
						if (boardInPlay && !roundOver) {
							tryUnlock(0);
							checkPendingBit(29);
							tryUnlock(1 + gameMode);
							int rating = max(eventState,
									panelListPositions[0] + panelListPositions[3] + panelListPositions[1] + panelListPositions[4]);
							// Rating achievements are never granted on difficulty 2, and
							// achievement 13 is not granted on difficulty 1 either.
							if (rating >= 1 && gameMode != 2) {
								tryUnlock(9);
							}
							if (rating >= 4 && gameMode != 2) {
								tryUnlock(10);
							}
							if (rating >= 5 && gameMode != 2) {
								tryUnlock(11);
							}
							if (rating >= 6 && gameMode != 2) {
								tryUnlock(12);
							}
							if (rating >= 7 && gameMode != 1 && gameMode != 2) {
								tryUnlock(13);
							}
							if (goalKind != -1) {
								tryUnlock(15 + goalKind);
							}
							if (goalKind == 0) {
								tryUnlock(25);
								checkPendingBit(30);
							}
							if (playType == 2 && bossStageKind == 5) {
								tryUnlock(28);
							}
							// the board advances in fixed 15 ms steps
							boardStepTime += step;
							while (boardStepTime >= 15) {
								stepBoard(15);
								boardStepTime -= 15;
							}
							if (pendingWin) {
								// When the round is about to end, every fall and clear is run to
								// completion in one frame. This relies on stepBoard eventually
								// clearing all four conditions, or the loop never exits.
								while (moveInProgress || shuffling || pulseRadius != 0 || pulseColor != 0) {
									stepBoard(15);
								}
							}
							if (roundTimerOn) {
								updateRoundClock(step);
								if (shiftingColumn > -1) {
									columnShiftTime -= step;
								}
								if (playType == 2 && bossStageKind == 5) {
									if (moveBlocked && leftSoftLabel != -1) {
										leftSoftLabel = -1;
									}
									if (!moveBlocked && leftSoftLabel == -1 && powerUpCount > 0) {
										leftSoftLabel = 67;
									}
								}
							}
							if (gameMode == 2) {
								if (tutorialShown && !itemAvailable) {
									leftSoftLabel = 68;
									itemAvailable = true;
								} else if (!tutorialShown && itemAvailable) {
									leftSoftLabel = -1;
									itemAvailable = false;
								}
							}
							if (boardInPlay && gameMode != 2 && leftSoftLabel == -1 && powerUpCount > 0 && playType == 2) {
								leftSoftLabel = 67;
							}
						} else if (boardInPlay && roundTimerOn) {
							// This adds 320/512 of the step, so a 400 ms step adds 250.
							dirY += step * 320 >> 9;
						}
						if (floatingTextCount > 0) {
							// floatingTexts[0] is the head of the queue. When it finishes, later entries
							// are copied down field by field and the objects stay in their slots.
							if (!advanceFloatingText(floatingTexts[0], step)) {
								if (floatingTextCount > 1) {
									// move the queue up by one
									for (int index = 1; index < floatingTextCount; index++) {
										Actor source = floatingTexts[index];
										Actor destination = floatingTexts[index - 1];
										destination.textId = source.textId;
										destination.time = source.time;
										destination.started = source.started;
										destination.imageId = source.imageId;
										destination.y = source.y;
										destination.typeDuration = source.typeDuration;
										destination.holdDuration = source.holdDuration;
										destination.fadeDuration = source.fadeDuration;
										destination.totalDuration = source.totalDuration;
										destination.length = source.length;
									}
									startFirstFloatingText();
								}
								floatingTextCount--;
								// The new head is updated here as well, because the update above
								// belonged to the effect that just ended.
								for (int index = 0; index < floatingTextCount; index++) {
									if (isFloatingTextStarted(floatingTexts[index]) && isFloatingTextActive(floatingTexts[index])) {
										advanceFloatingText(floatingTexts[index], step);
										if (index + 1 < floatingTextCount && !isFloatingTextStarted(floatingTexts[index + 1])
												&& isFloatingTextTyped(floatingTexts[index])) {
											// The next queued effect starts only once the one
											// before it reports release.
											startFloatingText(floatingTexts[index + 1]);
										}
									}
								}
							} else if (floatingTextCount > 1) {
								for (int index = 0; index < floatingTextCount; index++) {
									if (isFloatingTextStarted(floatingTexts[index]) && isFloatingTextActive(floatingTexts[index])) {
										// Index 0 was already updated above this frame.
										if (index > 0) {
											advanceFloatingText(floatingTexts[index], step);
										}
										if (index + 1 < floatingTextCount && !isFloatingTextStarted(floatingTexts[index + 1])
												&& isFloatingTextTyped(floatingTexts[index])) {
											startFloatingText(floatingTexts[index + 1]);
										}
									}
								}
							}
						}
						updateCursorAndHints(step);
						// Play resumes 1500 ms after a resume is requested.
						if (drawShadow && (lightRadius += step) >= 1500) {
							boardInPlay = true;
							drawShadow = false;
						}
						updateStage(step);
						updateEffects(step);
					}
					if (!pickerOpen) {
						updateEntities(step);
					}
					if (pickerOpen) {
						tickTimer(step);
					}
					// A win that came while the board moved (endRound sets pendingWin) finishes
					// once the board has fully settled.
					if (boardInPlay && !roundOver && pendingWin && (rewardShown
							|| !moveInProgress && !shuffling && pulseRadius == 0 && pulseColor == 0)) {
						pendingWin = false;
						endRound(!rewardShown);
					}
					particleTimer += step;
					if (isBonusWindowOpen()) {
						// The warning sound plays once per danger period and re-arms when danger
						// clears.
						if (!dangerSoundPlayed) {
							playSound(37);
							dangerSoundPlayed = true;
						}
					} else {
						dangerSoundPlayed = false;
					}
				}
				particleCount += step;
				// The result screen waits until all effects have finished. Result 1 goes to 2003,
				// and any other result goes to 2004.
				if (roundResult != 0 && floatingTextCount == 0) {
					if (roundResult == 1) {
						bossX = 3;
						changeScreen(2003, false);
						break;
					}
					changeScreen(2004, false);
					roundResult = 2;
				}
				break;
			case 2064:
				refreshStageTitle();
				handleTransition(screen);
				break;
			case 2069:
				refreshStageTitle();
				handleTransition(screen);
				break;
			case 2096:
				updateMapScreen(step, screen);
				break;
			case 2101:
				updateMapScreen(step, screen);
				checkEvents();
				break;
			case 2144:
				refreshLabel();
				break;
			case 2149:
				updateEvent(step);
				break;
			case 2160:
				updateCodeScreen();
				break;
			default:
				break;
		}
		updateSound(step);
		updateTransition(step);
	}

	private static void drawScreenAndCommands() {
		int screen = peekScreen();
		drawScreen(screen);
		// The open caption box is drawn over the screen, under the soft-key labels.
		if (captionStateX[9] > -1) {
			drawOverlay();
		}
		if (screen != 0 && screen != 2002) {
			if (screen == 2064 && shopPage == 2) {
				drawSoftKeyLabels(leftSoftLabel, -1);
			} else {
				boolean hideLeft;
				// This branch is reached only when the shop is unlocked, the full version is on
				// and the shop screen is open.
				if (gameStarted && (inGame || !gameStarted) && peekScreen() == 2064 && onBuyPage) {
					if (shopPage == 1) {
						int selection = getSelectedIndex(3);
						// On screen 2064 the power-up cap is 8 when inventory[0] is 1, and
						// otherwise 4. The buy command is hidden when the cap is reached or the
						// price cannot be paid.
						hideLeft = powerUpCount >= (playType != 2 && peekScreen() != 2064 || upgradesOwned[0] != 1 ? 4 : 8)
								|| coinBalance < shopPrices[selection];
					} else if (shopPage == 3) {
						int selection = getSelectedIndex(9);
						// A tab 3 item costs 200 and can be bought only once.
						hideLeft = upgradesOwned[selection] != 0 || coinBalance < 200;
					} else {
						hideLeft = false;
					}
				} else {
					hideLeft = false;
				}
				if (hideLeft) {
					drawSoftKeyLabels(-1, rightSoftLabel);
				} else {
					drawSoftKeyLabels(leftSoftLabel, rightSoftLabel);
				}
			}
		}
		// On screen 2002 the commands are shown unless starsVisible is set.
		if (screen == 2002 && !starsVisible) {
			drawSoftKeyLabels(leftSoftLabel, rightSoftLabel);
		}
	}

	private static void handleKeyPress(int keyCode) {
		int previousKey = heldKey;
		boolean repeating = false;
		heldKey = keyCode;
		keyDirX = keyMatches(keyCode, 131076) ? -1 : keyMatches(keyCode, 131078) ? 1 : 0;
		keyDirY = keyMatches(keyCode, 131072) ? -1 : keyMatches(keyCode, 131074) ? 1 : 0;
		if (keyMatches(keyCode, 131083)) {
			handleAction(3);
		} else if (keyMatches(keyCode, 262157)) {
			handleAction(4);
		} else if (keyMatches(keyCode, 5)) {
			handleAction(1);
		} else if (keyDirX == 0 && keyDirY == 0) {
			// Key 57 acts as a pointer press at the current pointer position and never repeats.
			if (keyMatches(keyCode, 57)) {
				handlePointer(5, pointerX, pointerY);
				repeatTimer = 0;
			}
		} else {
			handleAction(2);
			repeating = true;
		}
		// Only directional keys repeat, and repeat is armed only if no key was held before or the
		// same key is pressed again.
		if (repeating && (previousKey == -1 || previousKey == keyCode)) {
			repeatTimer = 200;
		}
	}

	private static void handleKeyRelease(int keyCode) {
		// Releasing a different key leaves an active repeat running.
		if (repeatTimer <= 0 || heldKey == keyCode) {
			resetKeyRepeat();
		}
		if (keyMatches(keyCode, 57)) {
			handlePointer(7, pointerX, pointerY);
		}
	}

    // One fixed 15 ms board step. A move that landed runs its animation towards 75 (up from 0
    // after a match, down from 150 after a miss), then settleBlocks moves the cards one step;
    // settleBlocks keeps moveAnimTime at 75 while more can settle and clears moveInProgress when done.
    // A shuffle (shuffling) ends after 350 ms of shuffleTime. The score count-up ends after 150 ms,
    // when the pending points (pulseColor) are added to buttonHeight.
    private static void stepBoard(int step) {
        if (moveInProgress) {
            if (moveAnimTime > 75) {
                if ((moveAnimTime -= step) < 75) {
                    moveAnimTime = 75;
                }
            } else if (moveAnimTime < 75) {
                if ((moveAnimTime += step) >= 75) {
                    moveAnimTime = 75;
                    settleBlocks();
                }
            } else {
                settleBlocks();
            }
        }
        if (shuffling && (shuffleTime += step) >= 350) {
            shuffling = false;
            shuffleTime = 0;
        }
        if (pulseColor != 0 || pulseRadius != 0) {
            if ((pulseRadius += step) >= 150) {
                buttonHeight += pulseColor;
                pulseColor = 0;
                pulseRadius = 0;
            }
        }
    }

    // Per-frame timers of screen 2002 that keep their own clocks: the cursor slide and the
    // end-of-round help/map/hint sequence.
    private static void updateCursorAndHints(int step) {
        updateCursor(step);
        advanceEffect(step);
    }

    // The goal clock and its checks run only while the round timer is on. The row shifts that
    // pushRow starts run 150 ms. Every rowRiseInterval ms (rowRiseTimer) one more cell of the next row is
    // dealt below the board (fillRowsUp deals the rest at once); a full row is pushed in, and a
    // push that the top row blocks loses the round. With no moves left the round is won. Mode 3
    // deals rows from above the same way (topRowRiseTimer, topRowDealt); modes 1 and 2 deal none.
    private static void updateRoundClock(int step) {
        updateGoal(step);
        if (bottomPushAnimating && (bottomPushTime += step) >= 150) {
            bottomPushAnimating = false;
        }
        if (topPushAnimating && (topPushTime += step) >= 150) {
            topPushAnimating = false;
        }
        if (gameMode != 1 && gameMode != 2 && !roundOver && (rowRiseTimer -= step) <= 0) {
            rowRiseTimer = rowRiseInterval;
            if (bottomRowDealt < 8) {
                generateRowCell(bottomRowDealt, true, movesLeft <= 1);
                ++bottomRowDealt;
            } else if (movesLeft <= 0) {
                endRound(true);
            } else if (!pushRow(true)) {
                endRound(false);
            } else {
                bottomRowDealt = 0;
            }
        }
        if (gameMode == 3 && !roundOver && (topRowRiseTimer -= step) <= 0) {
            topRowRiseTimer = rowRiseInterval;
            if (topRowDealt < 8) {
                generateRowCell(topRowDealt, false, movesLeft <= 1);
                ++topRowDealt;
            } else if (!pushRow(false)) {
                endRound(false);
            } else {
                topRowDealt = 0;
            }
        }
    }

    // Empty: no field read by the sound code is left without an advance.
    private static void updateSound(int step) {
    }

    // Empty: every transition state is advanced elsewhere.
    private static void updateTransition(int step) {
    }

    // Lays the open caption box out along one axis from its margins. Axis 1 is vertical: the box
    // runs from the top margin (captionStateY[5]) down to the bottom margin (captionStateY[6]) above the soft-key
    // bar. Axis 0 is horizontal, between the side margins (captionStateX[7], captionStateX[8]); it comes last, so
    // it also lays the caption out in the box, which the flags in captionStateY[4] shrink to the text.
    private static void layoutCaptionAxis(int axis) {
        if (captionStateX[9] == -1) {
            return;
        }
        if (axis == 1) {
            textBoxY = captionStateY[5];
            textBoxHeight = SCREEN_HEIGHT - max(getFontHeight(1024), 36) - captionStateY[5] - captionStateY[6];
        } else {
            showPagedMessage(1024, captionText, captionStateX[7], textBoxY, SCREEN_WIDTH - captionStateX[7] - captionStateX[8], textBoxHeight, 0, 0, captionStateY[4],
                    false);
        }
    }

    /*
     * All fields are static, so every GameScreen instance shares one set of game state.
     */

    private static void handleAction(int action) {
        // With focus active the else branch never runs. An action that is not consumed and is not
        // 1, an allowed 3 or an allowed 4 is dropped.
        if (captionStateX[9] > -1 && captionFocused) {
            // && binds tighter than ||, so actions 3 and 4 only count when leftSoftLabel or
            // rightSoftLabel is not -1.
            if (!consumeScrollMark(action) && (action == 1 || action == 3 && leftSoftLabel != -1 || action == 4 && rightSoftLabel != -1)) {
                activateFocused();
                return;
            }
        } else if ((captionStateX[9] != 1 || (short) captionStateX[10] == 0) && (captionStateX[9] != 0 || captionStateX[10] >> 16 == 0)) {
            sendAction(peekScreen(), action);
        }
    }

    private static void clearSoftKeys() {
        // -1 marks a side with no option, and handleAction ignores actions 3 and 4 while their
        // side is -1.
        leftSoftLabel = -1;
        rightSoftLabel = -1;
    }

    // Gives the top screen its soft-key commands, each the text that its label shows, as its keys
    // work there (sendAction, handleTransition): Skip the intro, OK and Back, Pause in play and on
    // the level select and map, Buy on the shop's buy pages. In play the power-up code sets the left.
    private static void setScreenCommands(int screen) {
        clearSoftKeys();
        if (screen == 2001) {
            leftSoftLabel = 206;
        } else if (screen == 2149 || screen == 2162) {
            leftSoftLabel = 22;
        } else if (screen == 2002 || screen == 2096 || screen == 2101) {
            rightSoftLabel = 229;
        } else if (screen == 2003 || screen == 2004 || screen == 2080 || screen == 2161) {
            leftSoftLabel = 22;
            rightSoftLabel = 5;
        } else if (screen == 2144 || screen == 2160) {
            rightSoftLabel = 5;
        } else if (screen == 2064 || screen == 2069) {
            leftSoftLabel = shopPage == 0 ? -1 : shopPage == 2 ? 22 : 246;
            rightSoftLabel = 5;
        }
    }

    private static void resetKeyRepeat() {
        heldKey = -1;
        keyDirX = 0;
        keyDirY = 0;
        repeatTimer = 0;
        keyRepeating = false;
    }

    // Loads every module whose bit is set in the mask and is not loaded yet.
    private static void loadModules(int mask) {
        // Bit n of the mask selects module n. Bits 1, 30 and 31 have no case.
        int bit = 1;
        for (int index = 0; index <= 31; index++) {
            if ((mask & bit) != 0 && (loadedModules & bit) == 0) {
                switch (index) {
                    case 0:
                        {
                            // spriteOverrides is zeroed before it is handed to readIntBlock. nodes and
                            // depthOffsets must exist before resetNodes, which fills both, and
                            // tileStates must exist before prepareMap.
                            captionMargins = new int[4];
                            spriteOverrides = new int[3480];
                            fill(spriteOverrides, 0);
                            readIntBlock(intTable[148], intTable[149], intTable[150], spriteOverrides);
                            nodePool = new int[6144];
                            depthOffsets = new int[30];
                            resetNodes();
                            tileStates = new int[2891];
                            prepareMap();
                            break;
                        }
                    case 2:
                        loadSpriteGroup(2);
                        loadTexts(3);
                        scratchBoard = new int[80];
                        boardBuffer = new int[80];
                        boardCards = new int[80];
                        trackY = new int[64];
                        achievements = new boolean[12];
                        bottomRowQueue = new int[8];
                        shiftingColumn = -1;
                        topRowQueue = new int[8];
                        recentMoveTimes = new int[5];
                        colourUseTimes = new int[6];
                        // entities must already hold at least 8 non-null elements here. Unloading
                        // module 0 sets entities to null, so it has to be rebuilt before module 2
                        // loads again.
                        for (int i = 0; i < 8; i++) {
                            floatingTexts[i].started = false;
                            floatingTexts[i].time = 0;
                            floatingTexts[i].textId = -1;
                        }
                        heldPowerUpKinds = new int[8];
                        pickerColumn = 0;
                        pickerRow = 0;
                        pickerRowCount = 0;
                        pickerAnimTime = 0;
                        pickerAnimStage = 0;
                        pickerAnimLength = 0;
                        pickerAnimType = -1;
                        pendingPowerUp = -1;
                        pickerOpen = false;
                        goalElapsed = 0;
                        goalActive = false;
                        goalMet = false;
                        goalFailed = false;
                        goalKind = -1;
                        goalTimeLimit = 0;
                        goalRow = 0;
                        goalCount = 0;
                        sweepActive = false;
                        sweepLeft = 0;
                        sweepRight = 0;
                        starY = readIntBlock(0, 5232, 5340, (int[]) null);
                        groupScoreTable = readIntBlock(0, 10572, 200, (int[]) null);
                        itemLevels = readBlock(0, 10772, 20, (byte[]) null);
                        levelParams = readBlock(0, 3632, 1600, (byte[]) null);
                        rowPairColors = readIntBlock(0, 29800, 160, (int[]) null);
                        backgroundGradients = readIntBlock(0, 29960, 40, (int[]) null);
                        tintColors = readIntBlock(0, 30000, 48, (int[]) null);
                        break;
                    case 3:
                        loadSpriteGroup(17);
                        loadSoundBank(2);
                        break;
                    case 4:
                        loadSpriteGroup(23);
                        break;
                    case 5:
                        loadSpriteGroup(28);
                        break;
                    case 6:
                        loadSoundBank(1);
                        break;
                    case 7:
                        loadSpriteGroup(5);
                        break;
                    case 8:
                        loadSpriteGroup(24);
                        break;
                    case 9:
                        loadSpriteGroup(3);
                        break;
                    case 10:
                        loadSpriteGroup(25);
                        break;
                    case 11:
                        loadSpriteGroup(7);
                        break;
                    case 12:
                        loadSpriteGroup(12);
                        break;
                    case 13:
                        loadSpriteGroup(8);
                        break;
                    case 14:
                        loadSpriteGroup(15);
                        break;
                    case 15:
                        loadSpriteGroup(16);
                        break;
                    case 16:
                        loadSpriteGroup(4);
                        break;
                    case 17:
                        loadSpriteGroup(6);
                        break;
                    case 18:
                        loadSpriteGroup(11);
                        break;
                    case 19:
                        loadSpriteGroup(9);
                        break;
                    case 20:
                        loadSpriteGroup(14);
                        break;
                    case 21:
                        loadSpriteGroup(10);
                        break;
                    case 22:
                        loadSpriteGroup(13);
                        break;
                    case 23:
                        loadSpriteGroup(18);
                        break;
                    case 24:
                        loadSpriteGroup(19);
                        break;
                    case 25:
                        loadSpriteGroup(20);
                        break;
                    case 26:
                        loadSpriteGroup(21);
                        break;
                    case 27:
                        loadSpriteGroup(22);
                        break;
                    case 28:
                        loadSpriteGroup(26);
                        break;
                    case 29:
                        loadSpriteGroup(27);
                        break;
                    default:
                        break;
                }
                // The bit is set even when the index has no case, so a later call skips that
                // module until unloadModules clears the bit.
                loadedModules |= bit;
            }
            bit <<= 1;
        }
    }

    // Releases every module whose bit is set in the mask and is currently loaded.
    private static void unloadModules(int mask) {
        int bit = 1;
        for (int index = 0; index <= 31; index++) {
            // Each case must release exactly what the matching case in loadModules acquires,
            // asset, bank and sheet numbers included, since the bit is cleared either way.
            if ((mask & bit) != 0 && (loadedModules & bit) != 0) {
                switch (index) {
                    case 0:
                        captionMargins = null;
                        spriteOverrides = null;
                        spriteOverrides = null;
                        nodePool = null;
                        nodePool = null;
                        depthOffsets = null;
                        depthOffsets = null;
                        heldPowerUps = null;
                        clearedNodeBits = null;
                        unlockedNodeBits = null;
                        worldSpecialFound = null;
                        upgradesOwned = null;
                        powerUpSlots = null;
                        bestScores = null;
                        levelsCleared = null;
                        for (int i = 0; i < 8; i++) {
                            floatingTexts[i] = null;
                        }
                        floatingTexts = null;
                        tileInfo = null;
                        tileInfo = null;
                        tileStates = null;
                        tileStates = null;
                        neighbourTileBits = null;
                        neighbourTileBits = null;
                        neighbourOffsets = null;
                        neighbourOffsets = null;
                        pathWaypoints = null;
                        pathWaypoints = null;
                        mapPoints = null;
                        mapPoints = null;
                        nodeTable = null;
                        nodeTable = null;
                        pathSegments = null;
                        pathSegments = null;
                        backgroundSprites = null;
                        backgroundSprites = null;
                        characterOffsets = null;
                        characterOffsets = null;
                        shopPrices = null;
                        shopPrices = null;
                        bossTargets = null;
                        panelListPositions = null;
                        itemCardShifts = null;
                        spawnPoints = null;
                        break;
                    case 2:
                        unloadSpriteGroup(2);
                        freeTexts(3);
                        boardCards = null;
                        boardCards = null;
                        trackY = null;
                        trackY = null;
                        achievements = null;
                        achievements = null;
                        bottomRowQueue = null;
                        bottomRowQueue = null;
                        topRowQueue = null;
                        topRowQueue = null;
                        scratchBoard = null;
                        scratchBoard = null;
                        boardBuffer = null;
                        boardBuffer = null;
                        groupScoreTable = null;
                        groupScoreTable = null;
                        itemLevels = null;
                        itemLevels = null;
                        recentMoveTimes = null;
                        recentMoveTimes = null;
                        colourUseTimes = null;
                        colourUseTimes = null;
                        starY = null;
                        starY = null;
                        levelParams = null;
                        levelParams = null;
                        rowPairColors = null;
                        rowPairColors = null;
                        backgroundGradients = null;
                        backgroundGradients = null;
                        tintColors = null;
                        tintColors = null;
                        heldPowerUpKinds = null;
                        heldPowerUpKinds = null;
                        break;
                    case 3:
                        unloadSpriteGroup(17);
                        unloadSounds(2);
                        break;
                    case 4:
                        unloadSpriteGroup(23);
                        break;
                    case 5:
                        unloadSpriteGroup(28);
                        break;
                    case 6:
                        unloadSounds(1);
                        break;
                    case 7:
                        unloadSpriteGroup(5);
                        break;
                    case 8:
                        unloadSpriteGroup(24);
                        break;
                    case 9:
                        unloadSpriteGroup(3);
                        break;
                    case 10:
                        unloadSpriteGroup(25);
                        break;
                    case 11:
                        unloadSpriteGroup(7);
                        break;
                    case 12:
                        unloadSpriteGroup(12);
                        break;
                    case 13:
                        unloadSpriteGroup(8);
                        break;
                    case 14:
                        unloadSpriteGroup(15);
                        break;
                    case 15:
                        unloadSpriteGroup(16);
                        break;
                    case 16:
                        unloadSpriteGroup(4);
                        break;
                    case 17:
                        unloadSpriteGroup(6);
                        break;
                    case 18:
                        unloadSpriteGroup(11);
                        break;
                    case 19:
                        unloadSpriteGroup(9);
                        break;
                    case 20:
                        unloadSpriteGroup(14);
                        break;
                    case 21:
                        unloadSpriteGroup(10);
                        break;
                    case 22:
                        unloadSpriteGroup(13);
                        break;
                    case 23:
                        unloadSpriteGroup(18);
                        break;
                    case 24:
                        unloadSpriteGroup(19);
                        break;
                    case 25:
                        unloadSpriteGroup(20);
                        break;
                    case 26:
                        unloadSpriteGroup(21);
                        break;
                    case 27:
                        unloadSpriteGroup(22);
                        break;
                    case 28:
                        unloadSpriteGroup(26);
                        break;
                    case 29:
                        unloadSpriteGroup(27);
                        break;
                    default:
                        break;
                }
                // Clearing the bit lets a later loadModules call load the module again.
                loadedModules &= ~bit;
            }
            bit <<= 1;
        }
    }

    private static void runQueuedAction() {
        // The flag is cleared before performQueuedAction runs, so an action it queues again is
        // kept for the next call instead of being erased. inGame lets the queued action run
        // while input is locked.
        if (bossActive && (inGame || !gameStarted)) {
            bossActive = false;
            performQueuedAction();
        }
    }

    private static int sign(int value) {
        if (value < 0) {
            return -1;
        }
        if (value > 0) {
            return 1;
        }
        return 0;
    }

    private static int max(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    private static int min(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    private static int randomBelow(int bound) {
        // A bound of 0 or below returns the bound itself rather than a random value.
        if (bound <= 0) {
            return bound;
        }
        return nextRandom() % bound;
    }

    // Horizontal anchor: HCENTER (1) or RIGHT (8) shift the x position.
    private static int alignX(int x, int width, int anchor) {
        // Masking with 0xd keeps only the LEFT (4), HCENTER and RIGHT bits, so vertical bits don't
        // interfere. With x=100 and width=30, HCENTER gives 85 and RIGHT gives 70. LEFT or a mix
        // of horizontal bits leaves x unchanged.
        if ((anchor & 0xd) == 1) {
            x -= width >> 1;
        } else if ((anchor & 0xd) == 8) {
            x -= width;
        }
        return x;
    }

    // Vertical anchor: VCENTER (2) or BOTTOM (32) shift the y position.
    private static int alignY(int y, int height, int anchor) {
        // 0x32 keeps only the VCENTER, TOP (16) and BOTTOM bits. With y=50 and height=20, VCENTER
        // gives 40 and BOTTOM gives 30. TOP, BASELINE or a mix of these bits leaves y unchanged.
        if ((anchor & 0x32) == 2) {
            y -= height >> 1;
        } else if ((anchor & 0x32) == 32) {
            y -= height;
        }
        return y;
    }

    // Moves from towards to by a step scaled from the remaining distance, never overshooting.
    private static int approach(int from, int to, int speed, int minStep) {
        int delta = to - from;
        // A delta of 0 takes direction 1 and distance 0, so any non-negative step returns to
        // directly. minStep is added on top of the scaled part, so with a positive minStep the
        // value reaches to in a finite number of calls as long as the scaled part is not negative.
        int direction = delta < 0 ? -1 : 1;
        int distance = direction * delta;
        int step = fixedMul(speed, distance) + minStep;
        if (step >= distance) {
            return to;
        }
        return from + direction * step;
    }

    private static void fill(int[] array, int value) {
        int length = array.length;
        for (int i = 0; i < length; i++) {
            array[i] = value;
        }
    }

    private static void resetNodes() {
        fill(depthOffsets, 0);
        fill(nodePool, 0);
        // The head block at index 0 gets a nonzero header so allocNode, which only hands out
        // blocks with a zero header, never returns it. Slot 2 of the head stays 0, so the list
        // starts empty.
        nodePool[0] = -559087361;
    }

    // Nodes are blocks of 12 ints; a zero header marks a free block. The pool doubles when full.
    private static int allocNode(int header) {
        // The header passed in must be nonzero, or the block still reads as free and a later call
        // can hand it out again. Returned indexes are always multiples of 12.
        while (true) {
            int length = nodePool.length;
            for (int i = 0; i < length; i += 12) {
                if (nodePool[i] == 0) {
                    nodePool[i] = header;
                    return i;
                }
            }
            // Growth copies every block to the same index, so indexes held by callers stay valid.
            // 6144 ints (512 blocks) become 12288 (1024 blocks), and the next scan finds the first
            // new block at the old length.
            int[] grown = new int[length << 1];
            fill(grown, 0);
            System.arraycopy(nodePool, 0, grown, 0, length);
            nodePool = null;
            nodePool = grown;
        }
    }

    // Removes a node from the list linked through slot 2, starting at the head node 0.
    private static void unlinkNode(int node) {
        // Slot 2 of each block holds the index of the next block, and 0 ends the list. A node that
        // is not in the list leaves it unchanged. Unlinking does not clear the header, so the
        // block stays allocated.
        int previous = 0;
        for (int current = nodePool[2]; current > 0; current = nodePool[current + 2]) {
            if (current == node) {
                nodePool[previous + 2] = nodePool[current + 2];
                return;
            }
            previous = current;
        }
    }

    private static int addTimedNode(int id, int duration, int x, int y, int width, int height, int extra) {
        // The low byte of the header is 3 and the id sits from bit 8 up, so id 5 gives 3 | 1280 =
        // 1283. The node is not linked into the list here.
        int node = allocNode(3 | id << 8);
        nodePool[node + 3] = 0;
        // Durations below 1 are clamped to 1.
        nodePool[node + 4] = max(1, duration);
        nodePool[node + 7] = x;
        nodePool[node + 8] = y;
        nodePool[node + 9] = width;
        nodePool[node + 10] = height;
        nodePool[node + 11] = extra;
        return node;
    }

    // Walks the linked nodes in order; depthOffsets holds (threshold, dx, dy) triples that switch the offset by depth.
    private static void renderLinkedNodes(int originX, int originY) {
        // The list must be in ascending depth order, because the threshold only moves forward.
        // Each switch replaces the offset with the triple's values instead of adding to them. The
        // triples must end with a zero threshold inside depthOffsets's 30 ints, or the index runs
        // past the array.
        int offsetX = 0;
        int offsetY = 0;
        int layer = 0;
        int threshold = depthOffsets[0];
        for (int node = nodePool[2]; node != 0; node = nodePool[node + 2]) {
            int depth = nodePool[node + 1];
            for (; threshold > 0 && depth >= threshold; threshold = depthOffsets[layer]) {
                offsetX = 0 + depthOffsets[layer + 1];
                offsetY = 0 + depthOffsets[layer + 2];
                layer += 3;
            }
            drawEntity(node, offsetX, offsetY);
        }
    }

    private static void renderUnlinkedNodes(int originX, int originY) {
        // Every allocated block whose depth slot is 0 is drawn at zero offset, whether or not it
        // is in the linked list.
        int length = nodePool.length;
        for (int node = 0; node < length; node += 12) {
            if (nodePool[node] != 0 && nodePool[node + 1] == 0) {
                drawEntity(node, 0, 0);
            }
        }
    }

    private static void renderAllNodes(int originX, int originY) {
        int offsetX = 0;
        int offsetY = 0;
        int layer = 0;
        int threshold = depthOffsets[0];
        for (int node = nodePool[2]; node != 0; node = nodePool[node + 2]) {
            int depth = nodePool[node + 1];
            for (; threshold > 0 && depth >= threshold; threshold = depthOffsets[layer]) {
                offsetX = 0 + depthOffsets[layer + 1];
                offsetY = 0 + depthOffsets[layer + 2];
                layer += 3;
            }
            drawEntity(node, offsetX, offsetY);
        }
        // This pass runs after the linked pass, so depth-0 blocks are drawn after every linked
        // node. A linked block with depth 0 is drawn in both passes.
        int length = nodePool.length;
        for (int node = 0; node < length; node += 12) {
            if (nodePool[node] != 0 && nodePool[node + 1] == 0) {
                drawEntity(node, 0, 0);
            }
        }
    }

    // 12-bit fixed-point multiply: 4096 is 1.0, so fixedMul(2048, 100) is 50.
    private static int fixedMul(int a, int b) {
        return (int) ((long) a * b >> 12);
    }

    // Sets every map tile from the unlocked nodes: tiles of an unlocked node are shown (64), all
    // others are hidden (-1). tileInfo holds frame | world << 8 | node << 16 per tile.
    private static void prepareMap() {
        for (int tile = 0; tile < 2891; tile++) {
            int tileWorld = tileInfo[tile] >> 8 & 0xff;
            int tileNode = tileInfo[tile] >> 16 & 0xff;
            tileStates[tile] = isNodeUnlocked(tileWorld, tileNode) ? 64 : -1;
        }
    }

    // Fire, or a tap in the box, closes the open caption box; a story event steps on to its next
    // caption, or to its end after the last one.
    private static void activateFocused() {
        captionFocused = false;
        if (peekScreen() == 2149 && eventPhase == 2) {
            advanceEventCaption(eventId);
            return;
        }
        hideCaption();
        // The award popup closes with its box.
        if (peekScreen() == 2080) {
            sendAction(2080, 1);
        }
    }

    // Does nothing: no code sets the queued action that this would run.
    private static void performQueuedAction() {
    }

    /**
     * In the tag word, the low byte is the type and the bits above are the subtype. For types 1, 2
     * and 4, e+3 and e+4 hold the position; for type 3 they hold time and duration.
     */
    private static void drawEntity(int e, int dx, int dy) {
        int px = nodePool[e + 3] + dx;
        int py = nodePool[e + 4] + dy;
        int type;
        if ((type = nodePool[e] & 255) == 1) {
            int img;
            if ((img = nodePool[e + 5]) != -1) {
                int tile;
                if ((tile = nodePool[e + 6]) == 0) {
                    drawSprite(img, px, py, 20, nodePool[e + 7]);
                    return;
                }

                int width = getSpriteWidth(img);
                int height = getSpriteHeight(img);
                // Columns are in the high 16 bits and rows in the low 16; 0x00030002 draws 3
                // across and 2 down, and 0 draws a single sprite.
                int columns = tile >> 16;
                int rows = (short) tile;
                int frame = nodePool[e + 7];
                int rowY = py;
                for (int y = 0; y < rows; y++) {
                    int columnX = px;
                    for (int x = 0; x < columns; x++) {
                        drawSprite(img, columnX, rowY, 20, frame);
                        columnX += width;
                    }
                    rowY += height;
                }
            }
        } else if (type == 4) {
            // Width is in the high half and height in the low half; -1 at e+7 draws an outline
            // instead of a fill.
            int width = nodePool[e + 5] >> 16;
            int height = (short) nodePool[e + 5];
            int color = nodePool[e + 6];
            int filled = nodePool[e + 7];
            bufferGraphics.setColor(color);
            if (filled != -1)
                bufferGraphics.fillRect(px, py, width, height);
            else bufferGraphics.drawRect(px, py, width, height);
        } else if (type == 2)
            drawItem(2000, nodePool[e + 5], px, py, -1, -1);
        else if (type == 3) {
            int subtype = nodePool[e] >> 8;
            int time = nodePool[e + 3];
            int duration = nodePool[e + 4];
            int spriteId = -1;
            int frame = 0;
            int anchor = 3;
            int x1 = nodePool[e + 7];
            int y1 = nodePool[e + 8];
            int x2 = nodePool[e + 9];
            int y2 = nodePool[e + 10];
            int y3 = nodePool[e + 11];
            // The board has 8 columns of 28 px by rows of 27 px, and the offsets 14 and 13 reach
            // the cell centre. Cell 10 is column 2, row 1: px 78, py boardTopY + 40.
            px = 8 + x1 % 8 * 28 + 14;
            py = boardTopY + x1 / 8 * 27 + 13;
            if (subtype == 3) {
                if (time >= 0)
                    spriteId = 736 + time / 50 % 5;
            } else if (subtype == 10) {
                if (time >= 0) {
                    if (time >= y1)
                        spriteId = 736 + (time - y1) / 50 % 5;
                    else spriteId = previewCardSpriteBase + x2;
                    px += boardShakeX;
                    py += boardShakeY;
                }
            } else if (subtype == 7) {
                if (time >= 0)
                    spriteId = 874 + time / 50 % 5;
            } else if (subtype == 4) {
                // Positions here are 20.12 fixed point; 0x5000 >> 12 is 5 px.
                px = x2 >> 12;
                py = y2 >> 12;
                int frameCount = y3 >> 16;
                int iconRow = (short) y3;
                if (time >= 0) {
                    // y3 packs a count frameCount (high) and a row iconRow (low). Frames step
                    // forward every 50 time units; once time / 50 reaches frameCount they count
                    // down. With frameCount = 3, steps 3, 4 and 5 give frames 2, 1 and 0.
                    int max = frameCount * 2 - 1;
                    spriteId = 741 + (iconRow * 6 + time / 50 % max);
                    if (time / 50 >= frameCount) {
                        spriteId = spriteId - time / 50 % max + (frameCount - 1) + (frameCount - time / 50);
                    }
                }
            } else if (subtype == 11) {
                px = x2 >> 12;
                py = y2 >> 12;
                int delay = y3 >> 16;
                int iconRow = (short) y3;
                if (time >= 0 && time < delay) {
                    spriteId = previewCardSpriteBase + iconRow;
                    px += boardShakeX;
                    py += boardShakeY;
                } else if (time >= delay) {
                    // The same pattern with a fixed count of 3, starting after a delay during
                    // which the still icon is shown.
                    spriteId = 741 + (iconRow * 6 + (time - delay) / 50 % 5);
                    if ((time - delay) / 50 >= 3)
                        spriteId = spriteId - (time - delay) / 50 % 5 + 2
                                + (3 - (time - delay) / 50);
                }
            } else if (subtype == 5) {
                px = x2 >> 12;
                py = y2 >> 12;
                if (time >= 0)
                    spriteId = 873;
            } else if (subtype == 6) {
                px = x2 >> 12;
                py = y2 >> 12;
                int frameCount = y3 >> 16;
                int iconSet = (short) y3;
                if (time >= 0) {
                    int res;
                    if (iconSet == 0) {
                        res = 785;
                    } else if (iconSet == 1) {
                        res = 805;
                    } else {
                        res = 820;
                    }

                    // frameCount must be nonzero, since it is the modulus.
                    spriteId = res + time / 50 % frameCount;
                }
            } else if (subtype == 9) {
                px = x1 >> 12;
                py = y1 >> 12;
                spriteId = 777;
                if (x2 == 0) {
                    frame = 0;
                } else if (x2 == 1) {
                    frame = 4;
                } else if (x2 == 2) {
                    frame = 1;
                } else if (x2 == 3) {
                    frame = 3;
                }
            } else if (subtype == 14 || subtype == 29) {
                px = x1 >> 12;
                py = y1 >> 12;
                int value = (short) x2;
                bufferGraphics.setColor(14191616);
                if (subtype == 29) {
                    drawText(5, "" + value, px, py - (getFontHeight(5) >> 1), 17);
                } else if (value > 0) {
                    // The first drawText argument steps from 5 to 6 at 50 and to 7 at 1000; a
                    // value of 0 or less draws nothing for type 14.
                    int font = 5;
                    if (value >= 50)
                        font = 6;

                    if (value >= 1000)
                        font = 7;

                    drawText(font, "" + value, px, py, 33);
                }
            } else if (subtype == 15) {
                px = x1 >> 12;
                py = y1 >> 12;
                if (time >= 0) {
                    spriteId = 482 + time / 50 % 7;
                    anchor = 33;
                }
            } else if (subtype == 20) {
                px = mapViewX + x1 >> 12;
                py = mapViewY + y1 >> 12;
                if (time >= 0)
                    spriteId = 1026 + time / y2 % 6;
            } else if (subtype == 28) {
                px = x1 >> 12;
                py = y1 >> 12;
                if (time >= 0)
                    spriteId = 866 + time / 50 % 3;
            } else if (subtype == 22) {
                px = x1 >> 12;
                py = y1 >> 12;
                if (time >= 0)
                    spriteId = 861;
            } else if (subtype == 26) {
                if (time >= 0)
                    spriteId = 1116 + time / (duration / 5) % 5;
            } else if (subtype == 30) {
                px = x1 >> 12;
                py = y1 >> 12;
                if (time >= 0)
                    spriteId = 1116 + time / (duration / 5) % 5;
            } else if (subtype == 25) {
                px = x1 >> 12;
                py = y1 >> 12;
                if (time >= 0)
                    spriteId = 865 - time / (duration / 4) % 4;
            } else if (subtype == 23) {
                px = x1 >> 12;
                py = y1 >> 12;
                if (time >= 0)
                    spriteId = y3;
            } else if (subtype == 21) {
                px = x1 >> 12;
                py = y1 >> 12;
                drawSprite(y2 + 925, px, py, 3, 0);
            } else if (subtype == 17) {
                // Shift binds looser than addition, so the whole cell centre is moved into 12-bit
                // fixed point, not just the row or column term.
                int dstX = 8 + y2 % 8 * 28 + 14 << 12;
                int dstY = boardTopY + y2 / 8 * 27 + 13 << 12;
                int value = getCard(y2);
                if (time >= 0 && time < x2) {
                    if (value < 6) {
                        spriteId = 741 + value * y3 + time / (x2 / y3) % y3;
                        // Moves linearly from (x1, y1) to the destination cell over x2 time units,
                        // then plays 200 units of a four-frame effect there.
                        px = x1 + (dstX - x1) * time / x2 >> 12;
                        py = y1 + (dstY - y1) * time / x2 >> 12;
                    }
                } else if (time >= 0 && time < x2 + 200) {
                    spriteId = 781 + (time - x2) / 50 % 4;
                    px = dstX >> 12;
                    py = dstY >> 12;
                }
            } else if (subtype == 18) {
                // y1 must be nonzero and duration / y1 at least 1.
                spriteId = 781 + time / (duration / y1) % y1;
            } else if (subtype == 19 && time <= duration) {
                // Slides between two cells' top-left corners, hence anchor 20 and no centre
                // offsets.
                px = 8 + x1 % 8 * 28 + (y1 % 8 * 28 - x1 % 8 * 28) * time / duration;
                py = boardTopY + x1 / 8 * 27 + (y1 / 8 * 27 - x1 / 8 * 27) * time / duration;
                // 0–15 and 16–31 pick from two icon sets, 27 and 32 are special cases, and any
                // other value leaves spriteId at -1 so nothing is drawn.
                if (x2 < 16)
                    spriteId = cardSpriteBase + x2;
                else if (x2 < 32) {
                    if (x2 == 27)
                        spriteId = card27Sprite;
                    else spriteId = specialCardSpriteBase + (x2 - 16);
                } else if (x2 == 32)
                    spriteId = bonusCardSprite;
                anchor = 20;
            }

            if (spriteId != -1)
                drawSprite(spriteId, px, py, anchor, frame);
        }
    }

    private static void updateEntities(int dt) {
        int length = nodePool.length;
        for (int i = 0; i < length; i += 12) {
            int type;
            if ((type = nodePool[i] & 255) == 3) {
                int duration = nodePool[i + 4];
                // Clamping makes the last step land exactly on duration, which the free test at
                // the end of the loop depends on.
                int t = min(nodePool[i + 3] + dt, duration);
                nodePool[i + 3] = t;
                int id = nodePool[i] >> 8;
                int timeDelta = dt;
                int time = t;
                int entityType = id;
                int entityIndex = i;
                int ax = nodePool[entityIndex + 7];
                int ay = nodePool[entityIndex + 8];
                int cx = nodePool[entityIndex + 9];
                int cy = nodePool[entityIndex + 10];
                int w = nodePool[entityIndex + 11];
                if (entityType == 4 || entityType == 5 || entityType == 6) {
                    int vx = ax;
                    int vy = ay;
                    int sx = cx;
                    int sy = cy;
                    // Velocity is in units per 256 time units. Damping by 242/256 happens once per
                    // call whatever dt is, e.g. vx 256 becomes 242.
                    int x2 = sx + (vx * timeDelta >> 8);
                    int y2 = sy + (vy * timeDelta >> 8);
                    int vx2 = vx * 242 >> 8;
                    int vy2;
                    if (entityType == 6)
                        vy2 = vy + timeDelta * 100;
                    else vy2 = vy * 242 >> 8;

                    nodePool[entityIndex + 7] = vx2;
                    nodePool[entityIndex + 8] = vy2;
                    nodePool[entityIndex + 9] = x2;
                    nodePool[entityIndex + 10] = y2;
                }

                // The high half of w is the delay before type 11 moves, matching the draw code,
                // which shows the still icon until then.
                if (entityType == 11 && time > w >> 16) {
                    int vx = ax;
                    int vy = ay;
                    int sx = cx;
                    int sy = cy;
                    int x2 = sx + (vx * timeDelta >> 8);
                    int y2 = sy + (vy * timeDelta >> 8);
                    int vx2 = vx * 242 >> 8;
                    int vy2 = vy * 242 >> 8;
                    nodePool[entityIndex + 7] = vx2;
                    nodePool[entityIndex + 8] = vy2;
                    nodePool[entityIndex + 9] = x2;
                    nodePool[entityIndex + 10] = y2;
                }

                if (entityType == 9) {
                    int dir = cx;
                    int x = ax;
                    int y = ay;
                    int baseX = cy;
                    int baseY = w;
                    if (dir == 0)
                        x = baseX - (time << 12) / duration * 224;
                    else if (dir == 1)
                        x = baseX + (time << 12) / duration * 224;
                    else if (dir == 2)
                        y = baseY - (time << 12) / duration * 224;
                    else if (dir == 3)
                        y = baseY + (time << 12) / duration * 224;
                    nodePool[entityIndex + 7] = x;
                    nodePool[entityIndex + 8] = y;
                }

                if (entityType == 14 || entityType == 29) {
                    if (entityType == 14) {
                        int value = (short) cx;
                        int item = cx >> 16;
                        // Value 0 in the low half is replaced by the current lastMovePoints once the
                        // bonus timer is 0; the item in the high half is kept.
                        if (value == 0 && movePoints == 0 &&
                                lastMovePoints > 0) {
                            int newValue = lastMovePoints;
                            nodePool[entityIndex + 9] = item << 16 & ~65535
                                    | newValue & 65535;
                        }
                    }

                    int x = ax;
                    int y = ay;
                    int travelX = cy;
                    int travelY = w;
                    // Each tick adds travelX * dt / duration, so the total over the full duration
                    // is about travelX, e.g. travelX 1000, duration 500, dt 20 adds 40 per tick.
                    // Truncation per step can leave it short.
                    int newX = x + (travelX * timeDelta / duration);
                    int newY = y + (travelY * timeDelta / duration);
                    nodePool[entityIndex + 7] = newX;
                    nodePool[entityIndex + 8] = newY;
                }

                if (entityType == 15) {
                    int x = ax;
                    int y = ay;
                    int travelX = cy;
                    int travelY = w;
                    int newX = x + (travelX * timeDelta / duration);
                    int newY = y + (travelY * timeDelta / duration);
                    int awardCounter = cx;
                    // The threshold is 2 * duration - 800, e.g. duration 600 gives 400. Because
                    // awardCounter is stored back into the record, cx drops by one on every later
                    // tick until it reaches 1.
                    if (cx > 1 && time >= duration - (800 - duration)) {
                        awardCounter--;
                        goalBannerTime = 600;
                    }

                    // The award is given once: awardCounter is set to 0 afterwards, so later ticks
                    // fail the awardCounter > 0 test.
                    if (time >= duration && awardCounter > 0) {
                        if (peekScreen() == 2101) {
                            if (getWorld(itemDropNode) == 6)
                                coinBalance += 10;
                            else
                                coinBalance += 5;
                        } else {
                            roundScore++;
                            scoreCountTime = 0;
                        }
                        playSoundEffect(8, 1, 1);
                        awardCounter = 0;
                    }
                    nodePool[entityIndex + 7] = newX;
                    nodePool[entityIndex + 8] = newY;
                    nodePool[entityIndex + 9] = awardCounter;
                }

                // && binds tighter than ||, so only type 21 waits until time 500; types 20, 28 and
                // 30 move from the start.
                if (entityType == 20 || entityType == 21 && time >= 500
                        || entityType == 28 || entityType == 30) {
                    int y = ay;
                    int travelY = cx;
                    int newY = y + (travelY * timeDelta / duration);
                    nodePool[entityIndex + 8] = newY;
                    if (entityType == 21 && roundOver) {
                        int travel = cx;
                        // The new value is the old one plus cx * dt / 256, so it compounds while
                        // the cutscene runs.
                        nodePool[entityIndex + 9] = travel + (travel * timeDelta
                                >> 8);
                    }
                }

                if (entityType == 22 || entityType == 25) {
                    int x = ax;
                    int y = ay;
                    int travelX = cx;
                    int travelY = cy;
                    int newX = x + (travelX * timeDelta / duration);
                    int newY = y + (travelY * timeDelta / duration);
                    nodePool[entityIndex + 7] = newX;
                    nodePool[entityIndex + 8] = newY;
                }

                if (entityType == 23) {
                    int x = ax;
                    int y = ay;
                    int travelX = cx;
                    int travelY = cy;
                    // Type 23 uses a fixed divisor of 500 rather than its duration.
                    int newX = x + (travelX * timeDelta / 500);
                    int newY = y + (travelY * timeDelta / 500);
                    nodePool[entityIndex + 7] = newX;
                    nodePool[entityIndex + 8] = newY;
                }

                if (peekScreen() == 2002 && entityType == 24) {
                    if (boardInPlay) {
                        nodePool[entityIndex + 3] -= frameDelta;
                    } else {
                        // ax and ay each pack the start in the high half and the end in the low
                        // half; an axis whose two halves are equal keeps its stored value.
                        // The vertical value is the distance moved, which drawPendingSprites
                        // takes from the end, so that sprite rises from the end to the start.
                        int endX = (short) ax;
                        int startX = ax >> 16;
                        int endY = (short) ay;
                        int startY = ay >> 16;
                        int newX = cx;
                        int newY = cy;
                        if (endX - startX != 0)
                            newX = startX + (endX - startX) * time / duration;

                        if (endY - startY != 0)
                            newY = (endY - startY) * time / duration;

                        nodePool[entityIndex + 9] = newX;
                        nodePool[entityIndex + 10] = newY;
                    }
                }

                // Only records whose tag word is positive are freed at the end; a negative tag
                // keeps the record, held at its final time. The node is unlinked before its 12
                // ints are zeroed, and a zeroed slot has type 0 and is skipped later.
                if (t == duration && nodePool[i] > 0) {
                    int e = i;
                    unlinkNode(i);
                    for (int j = 0; j < 12; j++)
                        nodePool[e + j] = 0;
                }
            }
        }
    }

    /**
     * Width goes in the high 16 bits and height in the low 16, taken from the override table when
     * the id is listed there.
     */
    private static int packedSize(int resId) {
        int length = spriteOverrides.length;
        for (int i = 0; i < length; i += 5)
            if (spriteOverrides[i] == resId)
                return spriteOverrides[i + 3] << 16 & ~65535
                        | spriteOverrides[i + 4] & 65535;

        return getSpriteWidth(resId) << 16 & ~65535
                | getSpriteHeight(resId) & 65535;
    }

    private static void drawAligned(int resId, int x, int y, int anchor, int frame) {
        if (resId >= 0) {
            int length = spriteOverrides.length;
            for (int i = 0; i < length; i += 5)
                if (spriteOverrides[i] == resId) {
                    int dx = spriteOverrides[i + 1];
                    int dy = spriteOverrides[i + 2];
                    int width = spriteOverrides[i + 3];
                    int height = spriteOverrides[i + 4];
                    int px = x + dx;
                    int py = y + dy;
                    // anchor & 13 keeps HCENTER, LEFT and RIGHT, and anchor & 50 keeps VCENTER,
                    // TOP and BOTTOM from Graphics. The top-left corner is worked out from the
                    // override box, so the sprite is drawn with TOP|LEFT.
                    if ((anchor & 13) == 8)
                        px -= width;
                    else if ((anchor & 13) == 1)
                        px -= width >> 1;

                    if ((anchor & 50) == 32)
                        py -= height;
                    else if ((anchor & 50) == 2)
                        py -= height >> 1;

                    drawSprite(resId, px, py, 20, frame);
                    return;
                }

            drawSprite(resId, x, y, anchor, frame);
        }
    }

    /**
     * Nine-slice layout: corners at base, base+6, base+2 and base+8, edges at base+3, base+1,
     * base+7 and base+5, centre at base+4 (only when fill is set). Anchors 20, 24, 36 and 40 are
     * TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and BOTTOM|RIGHT.
     */
    private static void drawPanel(int base, int x, int y, int width, int height, boolean fill) {
        int cornerLeft = getSpriteWidth(base + 1);
        int cornerRight = getSpriteWidth(base + 7);
        int cornerTop = getSpriteHeight(base + 3);
        int cornerBottom = getSpriteHeight(base + 5);
        int horizontal = cornerLeft + cornerRight;
        int vertical = cornerTop + cornerBottom;
        int innerWidth = width - horizontal;
        int innerHeight = height - vertical;
        // A panel smaller than its corners is grown to corner size and kept centred. Width 10 with
        // 8 + 8 corners shifts x by -3 and makes it 16 wide.
        if (innerWidth < 0) {
            x += innerWidth >> 1;
            innerWidth = 0;
            width = horizontal;
        }

        if (innerHeight < 0) {
            y += innerHeight >> 1;
            innerHeight = 0;
            height = vertical;
        }

        drawSprite(base, x, y, 20, 0);
        drawSprite(base + 6, x + width, y, 24, 0);
        drawSprite(base + 2, x, y + height, 36, 0);
        drawSprite(base + 8, x + width, y + height, 40, 0);
        fillTiles(base + 3, x + cornerLeft, y, innerWidth, getSpriteHeight(base + 3));
        fillTiles(base + 1, x, y + cornerTop, getSpriteWidth(base + 1), innerHeight);
        fillTiles(base + 7, x + width - cornerRight, y + cornerTop, getSpriteWidth(base + 7), innerHeight);
        fillTiles(base + 5, x + cornerLeft, y + height - cornerBottom, innerWidth, getSpriteHeight(base + 5));
        if (fill)
            fillTiles(base + 4, x + cornerLeft, y + cornerTop, innerWidth, innerHeight);
    }

    private static void fillTilesClipped(int base, int x, int y, int width, int height, int frame) {
        int savedX = currentClipX;
        int savedY = currentClipY;
        int savedWidth = currentClipWidth;
        int savedHeight = currentClipHeight;
        setClip(x, y, width, height);
        int tileWidth = getSpriteWidth(base);
        int tileHeight = getSpriteHeight(base);
        // The tile size must be positive, or these loops never end. Tiles overshoot the right and
        // bottom edges and the clip cuts them off.
        for (int py = y; py < y + height; py += tileHeight)
            for (int px = x; px < x + width; px += tileWidth)
                drawSprite(base, px, py, 20, frame);
        setClip(savedX, savedY, savedWidth, savedHeight);
    }

    private static void drawClipped(int resId, int x, int y, int anchor, int areaX, int areaY, int areaWidth, int areaHeight) {
        int width = getSpriteWidth(resId);
        int height = getSpriteHeight(resId);
        int px = alignX(x, width, 3);
        int py = alignY(y, height, 3);
        int right = px + width;
        int bottom = py + height;
        int areaRight = areaX + areaWidth;
        int areaBottom = areaY + areaHeight;
        if (px >= areaRight || right <= areaX || py >= areaBottom || bottom <= areaY)
            return;

        // Only a sprite strictly inside the area skips the clipped path. Otherwise the visible
        // part is drawn with a source offset, e.g. px -5, width 20, area from 0: 15 px drawn from
        // source x 5.
        if (px >= areaX && right < areaRight && py >= areaY && bottom < areaBottom) {
            drawSprite(resId, px, py, 20, 0);
        } else {
            int dx = max(px, areaX);
            int dy = max(py, areaY);
            drawSpriteClipped(resId, dx, dy, 20, min(right, areaRight) - dx, min(bottom, areaBottom) - dy, dx - px, dy - py);
        }
    }

    private static void drawGameScreen(int screenId) {
        // Only screens 2001 to 2006 and 2150 draw the game screen.
        if ((screenId < 2001 || screenId > 2006) && screenId != 2150) {
            return;
        }

        int world = currentWorld;
        if (playType == 1) {
            world = 0;
        }
        // backgroundGradients holds two colours per palette, read at 2 * index and 2 * index + 1.
        int themeIndex = worldGroup(world);
        fillGradientRect(
                0, 0,
                SCREEN_WIDTH, SCREEN_HEIGHT,
                backgroundGradients[themeIndex << 1],
                backgroundGradients[(themeIndex << 1) + 1], 40);

        drawBoard(currentWorld);
        // The clip runs from 13 px above the first row to 14 px below the last, leaving room for
        // cells shifted by about half a row.
        setClip(0, boardTopY - 13, SCREEN_WIDTH, 27 * (rowCount() + 1));
        if (!shuffling) {
            for (int i = 0; i < cellCount(); ++i) {
                if (getCard(i) > -1) {
                    int shiftX = 0;
                    // Cells sway only outside cutscenes and panels 2 and 3, and only when enabled
                    // or when the cell in the same column of row 1 holds a card.
                    if (!roundOver && gameMode != 2 && gameMode != 3 && (isColumnOccupied(i) || getCard(8 + i % 8) > -1)) {
                        if (isColumnOccupied(i)) {
                            // Shift binds tighter than &, so the phase is ((12 * t) >> 3) & 511,
                            // wrapping over the first 512 table entries. The i * 50 term puts each
                            // cell out of step with its neighbours. Because the table holds
                            // shorts, >> 11 limits the sway to -16..15 px and >> 12 to -8..7 px.
                            shiftX = sineTable[12 * (gameTime + i * 50) >> 3 & 511] >> 11;
                        } else {
                            shiftX = sineTable[5 * (gameTime + i * 25) >> 3 & 511] >> 12;
                        }
                    } else if (!roundOver && gameMode == 3 && countEmptyInColumn(i % 8) < 2) {
                        if (countEmptyInColumn(i % 8) == 0) {
                            shiftX = sineTable[12 * (gameTime + i * 50) >> 3 & 511] >> 11;
                        } else {
                            shiftX = sineTable[5 * (gameTime + i * 25) >> 3 & 511] >> 12;
                        }
                    }

                    int baseOffset = isSelected(i) ? buttonHeight : buttonY;
                    // Only the column in shiftingColumn is lowered, by columnShiftTime * 27 / 150, so 150
                    // gives one full row of 27 px and 75 gives 13 px.
                    int shiftY = (shiftingColumn == i % 8 ? columnShiftTime * 27 / 150 : 0) + baseOffset + boardShakeY;
                    shiftX += boardShakeX;
                    // Clear shifts apply only while moveAnimTime is strictly between 75 and 150
                    // after a block lands.
                    if (moveInProgress && moveAnimTime > 75 && moveAnimTime < 150) {
                        shiftY += computeVerticalShift(i);
                        shiftX += computeHorizontalShift(i);
                    }
                    // Cells lie in 8 columns of 28 px and rows of 27 px, starting at x 8 and y
                    // boardTopY. Cell 10 is column 2, row 1, at x 64 and y boardTopY + 27 before shifts.
                    int x = 8 + i % 8 * 28 + shiftX;
                    int y = boardTopY + i / 8 * 27 + shiftY;
                    if (getCard(i) >= 16 && getCard(i) <= 22) {
                        // packs the x shift in the high half and the y shift in the low half
                        itemCardShifts[getCard(i) - 16] = shiftX << 16 & 0xFFFF0000 | shiftY & 0x0000FFFF;
                    }
                    // This groups as (face down and (not locked or clearing)) or (combo below 3
                    // and not done) or hints on.
                    if (!isMarked(i) && (!isPreviewed(i) || moveAnimTime != 0) || markedCellCount < 3 && !itemCardInMove || winFillActive) {
                        int actualCellSprite = 0;
                        int card;
                        if ((card = getCard(i)) < 16) {
                            actualCellSprite = cardSpriteBase + card;
                        } else if (card < 32) {
                            if (card == 27) {
                                actualCellSprite = card27Sprite;
                            } else {
                                actualCellSprite = specialCardSpriteBase + (card - 16);
                                if (card == 26)
                                    actualCellSprite += doorX / 100;
                            }
                        } else if (card != 32 && card != 64) {
                            if (card == 48) {
                                if (i == keyX) {
                                    // keyX is compared with the cell index. The glowing cell
                                    // steps one frame from 713 every 50 of doorY.
                                    actualCellSprite = 713 + doorY / 50;
                                } else {
                                    actualCellSprite = 717;
                                }
                            } else if (isMarkOwned(i, 1)) {
                                actualCellSprite = -1;
                            }
                        } else {
                            actualCellSprite = bonusCardSprite;
                        }
                        // Only positive sprite ids are drawn, so cards left at 0 stay hidden.
                        if (boardInPlay && (!roundOver || winFillActive) && actualCellSprite > 0) {
                            drawSprite(actualCellSprite, x, y, 20, 0);
                        }
                    } else if (moveAnimTime == 0 && (!(moveAnimTime > 0) || !isMarked(i)) && !blastInProgress && isPreviewed(i) && !roundOver) {
                        int card;
                        int actualCellSprite;
                        if ((card = getCard(i)) < 16) {
                            actualCellSprite = previewCardSpriteBase + getCard(i);
                        } else if (card == 32) {
                            actualCellSprite = bonusCardSprite;
                        } else if (isMarkOwned(i, 1)) {
                            actualCellSprite = -1;
                        } else if (card == 27) {
                            actualCellSprite = previewCard27Sprite;
                        } else {
                            actualCellSprite = previewSpecialSpriteBase + (card - 16);
                            if (card == 26)
                                actualCellSprite += doorX / 100;
                        }
                        if (actualCellSprite > -1) {
                            drawSprite(actualCellSprite, x, y, 20, 0);
                        }
                    }
                }
            }

            if (boardInPlay && !roundOver) {
                for (int j = 0; j < cellCount(); ++j) {
                    int card;
                    if ((card = getCard(j)) >= 16 && card <= 22) {
                        // The cast to short recovers the signed y shift from the low half, and the
                        // arithmetic shift recovers the signed x shift from the high half, so
                        // negative sways survive the packing. These entries are written by the
                        // cell loop above in the same frame, so this loop has to stay after it.
                        int shiftY = (short) itemCardShifts[card - 16];
                        int shiftX = itemCardShifts[card - 16] >> 16;
                        int overlayX = 8 + j % 8 * 28 + 14 + shiftX;
                        int overlayY = boardTopY + j / 8 * 27 + 14 + shiftY;
                        drawSprite(778 + spawnCount / 100, overlayX, overlayY, 3, 0);
                    }
                }

            }
            if (bossEffectActive) {
                for (int k = 0; k < cellCount(); ++k) {
                    if (getMark(k) == 1) {
                        int shiftX = 0;
                        if (!roundOver && gameMode != 2 && gameMode != 3 && (isColumnOccupied(k) || getCard(8 + k % 8) > -1)) {
                            shiftX = sineTable[5 * (gameTime + k * 25) >> 3 & 511] >> 12;
                        }
                        int baseOffset = isSelected(k) ? buttonHeight : buttonY;
                        int shiftY = baseOffset + boardShakeY;
                        shiftX += boardShakeX;
                        if (moveInProgress && moveAnimTime > 75 && moveAnimTime < 150) {
                            shiftY += computeVerticalShift(k);
                            shiftX += computeHorizontalShift(k);
                        }
                        int cellX = 8 + k % 8 * 28 + shiftX;
                        int cellY = boardTopY + k / 8 * 27 + shiftY;
                        int markerSprite = markerSpriteBase + (bossCycleTime / 100) % 8;
                        // The marker sits at the bottom centre of its cell and cycles through 8
                        // frames, one per 100 units of bossCycleTime.
                        drawSprite(markerSprite, cellX + 14, cellY + 27, 33, 0);
                    }
                }

            }
        }
        // The panels and overlays below draw over the full 240 by 320 screen.
        setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (purchaseDone && bossStageKind == 4 && bossEffectActive) {
            renderLinkedNodes(0, 0);
            drawSelectionBox();
        }
        drawBoardFrame();
        if (gameMode != 2) {
            drawRowBelowBoard();
        }
        if (gameMode == 4 || gameMode == 3) {
            drawRowAboveBoard();
            drawTopStrip();
        }
        drawBottomStrip();
        // The bottom bar shows for goal kinds 1 and 2 until goalFailed is set. Gauges show only
        // for goal kind 1 with both goalFailed and sweepActive.
        if (goalKind != 1 && goalKind != 2 || goalFailed) {
            if (goalKind == 1 && goalFailed && sweepActive) {
                drawBarProgress();
            }
        } else {
            drawBarFrame();
        }
        drawCursorBlock();
        if (peekScreen() == 2002) {
            if (pendingAchievement30) {
                drawBoardBottom();
            }
            if (gameMode != 2 && (playType != 2 || bossStageKind != 5)) {
                drawFooterDivider(0);
            }
            if (bossDefeated) {
                drawSoftKeys(false);
            }
        }
        if (playType != 2 || bossStageKind != 5) {
            drawGoal(screenId);
        }
        if (purchaseDone) {
            drawStageCharacter(screenId);
        }
        if (bossX != 3 || !missShaking) {
            if (purchaseDone && bossStageKind == 4 && bossEffectActive) {
                renderUnlinkedNodes(0, 0);
            } else {
                renderAllNodes(0, 0);
            }
        }
        drawBonusIcons();
        drawHighlights();
        if (screenId == 2002 && !pickerOpen && !cardHeld) {
            drawFloatingTexts();
        }
        if (playType == 2 && bossStageKind == 5) {
            drawMeter(screenId);
            drawGoalFlash();
        } else {
            if (gameMode == 0 || gameMode == 1 || gameMode == 4 || gameMode == 3) {
                drawCounter();
            } else if (gameMode == 5) {
                drawTime();
            } else if (gameMode == 6) {
                drawRemainingCounter();
            }
            if (goalKind == 0 && goalElapsed < goalTimeLimit) {
                drawCenteredTimer();
            }
            drawScore();
        }
        // This runs after the board and panels are drawn, so its output lies over them.
        if (pickerOpen || screenId != 2002) {
            fillBackground();
        }
        drawPicker();
        if (casting) {
            int titleLabel = 37 + gameMode;
            String s = labels[titleLabel];
            int titleHeight = getFontHeight(1024);
            bufferGraphics.setColor(0xFFFFFF);
            // Drawn at x 120 and centred on y 160, the middle of the 240 by 320 screen.
            drawText(1024, s, 120, 160 - (titleHeight >> 1), 17);
            if (playType == 1 && gameMode != 5 && gameMode != 6) {
                s = labels[46];
                // roundLevel is shown counting from 1.
                s = replaceParam(s, "".concat(String.valueOf(roundLevel + 1)), 1);
                bufferGraphics.setColor(0xFFC332);
                drawText(0, s, 120, 160 + titleHeight, 17);
            } else if (playType == 1 && (gameMode == 5 || gameMode == 6)) {
                if (bestScores[gameMode] > 0) {
                    s = formatLevelText(bestScores[gameMode]);
                    int textWidth = measureText(0, s);
                    // Subtraction binds before the shift, and the icon plus gap take 29 px. Text
                    // 100 px wide puts the icon at 55 and the text at 84.
                    int textX = SCREEN_WIDTH - (textWidth + 9 + 20) >> 1;
                    drawSprite(489, textX, 160 + titleHeight + (getFontHeight(0) >> 1), 6, 0);
                    textX += 29;
                    bufferGraphics.setColor(0xFFC332);
                    drawText(0, s, textX, titleHeight + 160, 20);
                }
            } else {
                int cellIndex = getFirstNode(currentWorld) + currentNode;
                int card;
                // nodeTable holds 11 ints per cell, with the card in slot 2. Cards 15 to 19 get a
                // label chosen by the row's palette.
                if ((card = nodeTable[cellIndex * 11 + 2]) >= 15 && card <= 19) {
                    String cardText = labels[48 + worldGroup(getWorld(cellIndex))];
                    bufferGraphics.setColor(0xFFC332);
                    drawText(0, cardText, 120, titleHeight + 160, 17);
                }
            }
        }
    }

    private static String formatTime(int val) {
        // The input carries 1024 per unit. The quotient by 60 fills placeholder 1, and the
        // remainder is split into a tens digit and a ones digit: 128000 gives 125, then 2, 0 and
        // 5.
        val >>= 10;
        int minutes = val / 60;
        int seconds = val - minutes * 60;
        String formatted;
        // Formatting time from integer values
        formatted = replaceParam(labels[202], "".concat(String.valueOf(minutes)), 1);
        // minutes is reused here for the tens digit of the remainder.
        minutes = seconds / 10;
        formatted = replaceParam(formatted, "".concat(String.valueOf(minutes)), 2);
        formatted = replaceParam(formatted, "".concat(String.valueOf(seconds - minutes * 10)), 3);
        return formatted;
    }

    private static String formatLevelText(int val) {
        // Label level text
        return replaceParam(labels[200], formatNumber(val, labels[199]), 1);
    }

    private static void drawBoard(int world) {
        int themeIndex = 0;
        int y = boardTopY - 1;
        int height = 27 * rowCount() + 2;
        int tileId = 0;
        int yOffset = 0;
        int tileGap = 0;

        // Game mode 1 always uses the world 0 palette, as drawGameScreen does.
        if (playType == 1) {
            world = 0;
        }
        themeIndex = worldGroup(world);
        // The split point is half or a third of the board height, and only layouts 0 and 4 leave a
        // gap of a third of the tile height. Any other value keeps tile 0 and a split of 0.
        switch (themeIndex) {
            case 0:
                tileId = 920;
                yOffset = height >> 1;
                tileGap = getSpriteHeight(920) / 3;
                break;

            case 1:
                tileId = 922;
                yOffset = height >> 1;
                break;

            case 2:
                tileId = 927;
                yOffset = height / 3;
                break;

            case 3:
                tileId = 932;
                yOffset = height / 3;
                break;

            case 4:
                tileId = 936;
                yOffset = height >> 1;
                tileGap = getSpriteHeight(936) / 3;
                break;

            default:
                break;
        }
        // The clip held before this call is put back at the end, so the caller's clip applies
        // again afterwards.
        int savedClipX = currentClipX;
        int savedClipY = currentClipY;
        int savedClipWidth = currentClipWidth;
        int savedClipHeight = currentClipHeight;
        int blendWeight = 0;
        setClip(7, y, 226, height);
        blendWeight = (playType != 2 || bossStageKind != 5) && (bottomPushAnimating || topPushAnimating) ? 1 : 0;
        if (blendWeight != 0) {
            int pulseProgress = 0;
            if (bottomPushAnimating) {
                pulseProgress = bottomPushTime;
            } else {
                pulseProgress = topPushTime;
            }
            int scaledProgress = 256 * pulseProgress;
            // As pulseProgress counts from 0 toward 150, the weight moves from
            // 256 * (1 + movesLeft) toward 256 * movesLeft over the divisor. With movesLeft
            // 2, pulseProgress 75 and a divisor of 10 it is (768 - 128) / 10 = 64. levelParam(12)
            // must not be zero.
            blendWeight = (256 * (1 + movesLeft) - scaledProgress / 150) / levelParam(12);
        } else if (playType == 2 && bossStageKind == 5) {
            // Starts at half weight, 128, and reaches 0 when duelBalance is 5120.
            blendWeight = 0x80 - duelBalance / 40;
        } else {
            blendWeight = (256 * movesLeft) / levelParam(12);
        }

        if (gameMode == 2) {
            // Panel 2 overrides the weight above: full weight at an accumulated scroll of 80.
            blendWeight = (256 * filledCellCount) / 80;
        }

        if (playType == 1) {
            blendWeight = 0;
        }

        // colours are packed RGB, blended channel-wise with a weight out of 256
        for (int i = 0; i < 2; ++i) {
            int topAtFull = rowPairColors[(themeIndex << 3) + (i << 1) + 0];
            int topAtZero = rowPairColors[(themeIndex << 3) + (i << 1) + 4];
            int bottomAtFull = rowPairColors[(themeIndex << 3) + (i << 1) + 1];
            int bottomAtZero = rowPairColors[(themeIndex << 3) + (i << 1) + 5];
            // Red and blue are blended in one multiply through the 0xff00ff mask, and green
            // through 0xff00. Each sum is cut back to its channel bits and shifted down by 8. The
            // weight blendWeight must stay within 0..256, or one channel spills into the next. At
            // 256 the result is topAtFull and at 0 it is topAtZero.
            int topColor = (((((topAtZero & 0xff00ff) * (256 - blendWeight)
                    + (topAtFull & 0xff00ff) * blendWeight) & 0xff00ff00)
                    | (((topAtZero & 0xff00) * (256 - blendWeight)
                    + (topAtFull & 0xff00) * blendWeight) & 0xff0000)) >> 8);
            int bottomColor = (((((bottomAtZero & 0xff00ff) * (256 - blendWeight)
                    + (bottomAtFull & 0xff00ff) * blendWeight) & 0xff00ff00)
                    | (((bottomAtZero & 0xff00) * (256 - blendWeight)
                    + (bottomAtFull & 0xff00) * blendWeight) & 0xff0000)) >> 8);
            int effectWeight = 0;
            boolean bandFilled = false;

            if (isBonusWindowOpen()) {
                // effectWeight is a triangle wave: abs(256 - t % 512) runs 256, 0, 256 over 512
                // units, and t = 128 gives 128.
                effectWeight = abs(256 - glowPhase % 512);
            } else if (statDeaths < (playType == 2 && upgradesOwned[3] == 1 ? 15000 : 10000)) {
                effectWeight = 256;
            } else if (shuffling) {
                effectWeight = abs(175 - shuffleTime);
            } else if (comboKind > -1 && comboFlashTime < 512) {
                if (comboKind == 0 || comboKind == 2 || comboKind == 3) {
                    // comboFlashTime << 2 makes this pulse four times as fast as the raw timer.
                    effectWeight = abs(256 - (comboFlashTime << 2) % 512);
                } else if (comboKind == 1 || comboKind == 6 || comboKind == 5) {
                    // comboFlashTime is below 512 here, so halfCycles is 0 or 1 and only the second half
                    // counts back down. With comboPulseShift 1, period is 256, and comboFlashTime 300 gives
                    // 150, turned into 106.
                    int halfCycles = comboFlashTime / 256;
                    int period = 512 >> comboPulseShift;
                    effectWeight = (comboFlashTime >> comboPulseShift) % period;
                    if (halfCycles % 2 == 1) {
                        effectWeight = period - effectWeight;
                    }
                }
            }

            // The upper band runs from y down to the split and the lower band from the split down.
            // The pulse and tint effects change the colours that meet at the split line, while the
            // fade at 530 changes the outer edge.
            if (i == 0) {
                boolean applyTint = false;
                if (!(playType == 2 && bossStageKind == 5) && (gameMode != 2 && gameMode != 5 && gameMode != 6) && movesLeft <= 5) {
                    applyTint = true;
                }

                if (applyTint) {
                    int tintWeight = abs(256 - (glowPhase >> 2) % 512);
                    // 0xFF0083 and 0x8900 are the red-blue and green parts of 0xFF8983. The weight
                    // uses glowPhase >> 2, so one pulse takes 2048 units of glowPhase.
                    bottomColor = ((((bottomColor & 0xff00ff) * (256 - tintWeight)
                            + tintWeight * 0xFF0083) & 0xff00ff00)
                            | (((bottomColor & 0xff00) * (256 - tintWeight)
                            + tintWeight * 0x8900) & 0xff0000)) >> 8;
                }

                if (isBonusWindowOpen()) {
                    bottomColor = ((((bottomColor & 0xff00ff) * (256 - effectWeight)
                            + effectWeight * 0xCC0000) & 0xff00ff00)
                            | (((bottomColor & 0xff00) * (256 - effectWeight)
                            + effectWeight * 0x3300) & 0xff0000)) >> 8;
                } else if (statDeaths < (playType == 2 && upgradesOwned[3] == 1 ? 15000 : 10000)) {
                    int fadedColor = 0x657F99;
                    // percent = statDeaths >> 2 goes 0..255 over the first 1024 units, fading
                    // toward 0x657F99, and the branch below fades back over the last 1024. In
                    // between the colour stays 0x657F99. 0x650099 and 0x7F00 are the red-blue and
                    // green parts of that colour, split in advance for the two multiplies.
                    if (statDeaths < 1024) {
                        int percent = (statDeaths >> 2);
                        fadedColor = ((((topColor & 0xff00ff) * (256 - percent)
                                + 0x650099 * percent) & 0xff00ff00)
                                | (((topColor & 0xff00) * (256 - percent)
                                + 0x7F00 * percent) & 0xff0000)) >> 8;
                    } else if (statDeaths > ((playType == 2 && upgradesOwned[3] == 1 ? 15000 : 10000) - 1024)) {
                        int percent = ((playType == 2 && upgradesOwned[3] == 1 ? 15000 : 10000) - statDeaths) >> 2;
                        fadedColor = ((((topColor & 0xff00ff) * (256 - percent)
                                + 0x650099 * percent) & 0xff00ff00)
                                | (((topColor & 0xff00) * (256 - percent)
                                + 0x7F00 * percent) & 0xff0000)) >> 8;
                    }
                    fillGradientRect(7, y, 226, yOffset, fadedColor, bottomColor, 40);
                    bandFilled = true;
                } else if (shuffling) {
                    bottomColor = ((((bottomColor & 0xff00ff) * (256 - effectWeight)
                            + (tintColors[9] & 0xff00ff) * effectWeight) & 0xff00ff00)
                            | (((bottomColor & 0xff00) * (256 - effectWeight)
                            + (tintColors[9] & 0xff00) * effectWeight) & 0xff0000)) >> 8;
                } else if (comboKind > -1 && comboFlashTime < 512) {
                    bottomColor = ((((bottomColor & 0xff00ff) * (256 - effectWeight)
                            + (tintColors[comboColor] & 0xff00ff) * effectWeight) & 0xff00ff00)
                            | (((bottomColor & 0xff00) * (256 - effectWeight)
                            + (tintColors[comboColor] & 0xff00) * effectWeight) & 0xff0000)) >> 8;
                }

                if (!bandFilled) {
                    fillGradientRect(7, y, 226, yOffset, topColor, bottomColor, 40);
                }
            } else {
                boolean applyTint = false;
                if (!(playType == 2 && bossStageKind == 5) && (gameMode != 2 && gameMode != 5 && gameMode != 6) && movesLeft <= 5) {
                    applyTint = true;
                }

                if (applyTint) {
                    int tintWeight = abs(256 - (glowPhase >> 2) % 512);
                    topColor = ((((topColor & 0xff00ff) * (256 - tintWeight)
                            + tintWeight * 0xFF0083) & 0xff00ff00)
                            | (((topColor & 0xff00) * (256 - tintWeight)
                            + tintWeight * 0x8900) & 0xff0000)) >> 8;
                }

                if (isBonusWindowOpen()) {
                    topColor = ((((topColor & 0xff00ff) * (256 - effectWeight)
                            + effectWeight * 0xCC0000) & 0xff00ff00)
                            | (((topColor & 0xff00) * (256 - effectWeight)
                            + effectWeight * 0x3300) & 0xff0000)) >> 8;
                } else {
                    if (statDeaths < (playType == 2 && upgradesOwned[3] == 1 ? 15000 : 10000)) {
                        int fadedColor = 0x657F99;
                        if (statDeaths < 1024) {
                            int percent = (statDeaths >> 2);
                            fadedColor = ((((bottomColor & 0xff00ff) * (256 - percent)
                                    + 0x650099 * percent) & 0xff00ff00)
                                    | (((bottomColor & 0xff00) * (256 - percent)
                                    + 0x7F00 * percent) & 0xff0000)) >> 8;
                        } else if (statDeaths > ((playType == 2 && upgradesOwned[3] == 1 ? 15000 : 10000) - 1024)) {
                            int percent = ((playType == 2 && upgradesOwned[3] == 1 ? 15000 : 10000) - statDeaths) >> 2;
                            fadedColor = ((((bottomColor & 0xff00ff) * (256 - percent)
                                    + 0x650099 * percent) & 0xff00ff00)
                                    | (((bottomColor & 0xff00) * (256 - percent)
                                    + 0x7F00 * percent) & 0xff0000)) >> 8;
                        }
                        // The lower band starts tileGap below the split, and its overrun past the
                        // bottom is cut by the clip.
                        fillGradientRect(7, y + yOffset + tileGap, 226, height - yOffset, topColor, fadedColor, 40);
                        bandFilled = true;
                    } else if (shuffling) {
                        topColor = ((((topColor & 0xff00ff) * (256 - effectWeight)
                                + (tintColors[9] & 0xff00ff) * effectWeight) & 0xff00ff00)
                                | (((topColor & 0xff00) * (256 - effectWeight)
                                + (tintColors[9] & 0xff00) * effectWeight) & 0xff0000)) >> 8;
                    } else if (comboKind > -1 && comboFlashTime < 512) {
                        topColor = ((((topColor & 0xff00ff) * (256 - effectWeight)
                                + (tintColors[comboColor] & 0xff00ff) * effectWeight) & 0xff00ff00)
                                | (((topColor & 0xff00) * (256 - effectWeight)
                                + (tintColors[comboColor] & 0xff00) * effectWeight) & 0xff0000)) >> 8;
                    }
                }
                if (!bandFilled) {
                    fillGradientRect(7, y + yOffset + tileGap, 226, height - yOffset, topColor, bottomColor, 40);
                }
            }
        }

        // Tiles repeat across the 226 px board along the split line. The loop relies on the tile
        // width being positive.
        for (int tileX = 7; tileX < 233; tileX += getSpriteWidth(tileId)) {
            drawSprite(tileId, tileX, y + yOffset, 6, 0);
        }

        drawPendingSprites();

        setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    private static void drawPendingSprites() {
        // entries are 12 ints long; only type 3 with sub-type 24 is drawn here
        for (int i = 0, max = nodePool.length; i < max; i += 12) {
            int type = nodePool[i + 0] & 0xFF;
            if (type == 3) {
                int subtype = nodePool[i + 0] >> 8;
                if (subtype == 24) {
                    int x = nodePool[i + 9];
                    int moved = nodePool[i + 10];
                    int endY = (short) nodePool[i + 8];
                    // Slot 11 holds a mode in its high half and a signed value in its low half.
                    // Slot 8's low half is also read as signed.
                    int drawMode = nodePool[i + 11] >> 16;
                    int spriteOffset = (short) nodePool[i + 11];

                    switch (drawMode) {
                        case 1:
                            drawSprite(914 + spriteOffset, x, moved, 3, 0);
                            break;
                        case 2:
                            drawSprite(928, x + ((sineTable[(moved * 50) >> 3 & 511] * 20) >> 12), endY - moved, 3, 0);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Periods per bossStageKind are 25000, 15000, 20000 and 10000. Other kinds never open a window,
     * and no kind opens one without purchaseDone.
     */
    private static boolean isBonusWindowOpen() {
        int period = 0;
        switch (bossStageKind) {
            case 1:
                period = 0x61A8;
                break;

            case 2:
                period = 0x3A98;
                break;

            case 3:
                period = 0x4E20;
                break;

            case 4:
                period = 0x2710;
                break;
        }
        if (period == 0) {
            return false;
        } else if (purchaseDone) {
            switch (bossStageKind) {
                case 2:
                    // Level kind 2 has a single window, from 10000 to 15000 exclusive, that does
                    // not repeat.
                    if (bossCycleTime > period - 0x1388 && bossCycleTime < period) {
                        return true;
                    }
                    break;

                default:
                    // Other kinds open for the last 2500 units of each period. With kind 1 and
                    // bossCycleTime at 48000, 48000 % 25000 = 23000 is above 22500, so the window is
                    // open.
                    if (((bossCycleTime % period) > (period - 2500)) && (bossCycleTime % period) < period) {
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

   private static void drawScreen(int screenId) {
      if (screenId == 0) {
         drawScene(-1);
         // fade in and out over a 3000-tick cycle, in 1/1024 steps
         int fadeIn = (6000 - splashCountdown) % 3000;
         int fadeOut = 3000 - (6000 - splashCountdown) % 3000;
         if (fadeIn > 1024) {
            fadeIn = 1024;
         }

         if (fadeOut > 1024) {
            fadeOut = 1024;
         }

         int alpha = 1024 - ((1024 - (1024 - fadeIn) * (1024 - fadeIn) >> 10) + ((1024 - fadeOut) * (1024 - fadeOut) >> 10));
         // After 3000 ticks, sprite 467 is drawn and alpha 1024 maps to y 173 instead of 219.
         if (splashCountdown > 3000) {
            drawSprite(467, 120, alpha * 173 >> 10, 33, 0);
            return;
         }

         drawSprite(53, 120, alpha * 219 >> 10, 33, 0);
         return;
      }

      if (screenId != 2096 && screenId != 2101 && !isEventOverMap(screenId)) {
         if (screenId != 2080 && screenId != 2162) {
            if (screenId == 2161) {
               // The nested call already paints the canvas, which is why the end of this method
               // skips drawSprites for 2161.
               drawScreen(previousScreen());
            } else if (screenId != 2064 && screenId != 2069) {
               if (screenId == 2149) {
                  paintEvent();
               } else {
                  drawGameScreen(screenId);
               }
            } else {
               // Screen 2101 is drawn underneath first and then cleared over, before the menu
               // panels are drawn.
               drawScreen(2101);
               fillBackground();
               if (shopPage == 0) {
                  int textHeight = getFontHeight(1024);
                  int rowHeight = getFramedRowHeight();
                  int maxWidth = 0;
                  int labelCount = 0;

                  // Labels are measured in a first pass because the panel size depends on how many
                  // are non-null and on the widest one.
                  for (int i = 0; i < 3; ++i) {
                     String label;
                     if ((label = stageLabel(i)) != null) {
                        ++labelCount;
                        if (measureText(1024, label) > maxWidth) {
                           maxWidth = measureText(1024, label);
                        }
                     }
                  }

                  int frameWidth = maxWidth + 30;
                  maxWidth += 60;
                  int panelWidth = max(maxWidth, 150);
                  int panelX = 120 - (panelWidth >> 1);
                  int panelHeight = labelCount * rowHeight + 30;
                  drawPanel(22, panelX, 160 - (panelHeight >> 1), panelWidth, panelHeight, true);
                  // Centres the rows vertically on the 320 pixel screen and lands on the middle of
                  // the first row: 3 rows of 30 give 115 + 15 = 130.
                  int y = (SCREEN_HEIGHT - labelCount * rowHeight >> 1) + rowHeight / 2;

                  for (int i = 0; i < 3; ++i) {
                     String label;
                     if ((label = stageLabel(i)) != null) {
                        // shopMenuRow is compared with the raw index i, so a null label moves the
                        // following rows up without changing their index.
                        drawFramedPanel(120, y, frameWidth, shopMenuRow == i);
                        // 16777215 is 0xFFFFFF, white.
                        bufferGraphics.setColor(16777215);
                        drawText(1024, label, 120, y - (textHeight >> 1), 17);
                        y += rowHeight;
                     }
                  }
               } else if (shopPage == 2) {
                  drawPanel(22, 10, 40, 220, 240, true);
                  int listHeight = 225 - getFontHeight(1024);
                  drawPanel(31, 20, 55 + getFontHeight(1024) + 10, 200, listHeight - 25, true);
                  bufferGraphics.setColor(16777215);
                  drawText(1024, labels[63], 120, 55, 17);
               } else {
                  drawPanel(22, 10, 35, 220, 275, true);
                  drawAligned(1032, 54, 23, 3, 0);
                  String scoreText = "" + coinBalance;
                  int scoreWidth = 11 + measureText(5, scoreText) + 10;
                  drawSprite(500, 230 - scoreWidth, 35, 6, 0);
                  drawText(5, scoreText, 230 - scoreWidth + 11 + 5, 35 - (getFontHeight(5) >> 1), 20);
               }

               if (shopPage == 1) {
                  // Each row holds half the slots, each icon followed by an 11 pixel gap. Starting
                  // at 120 minus (width + 5) centres two icons per row, and the extra shift makes
                  // room for four when there are 8 slots.
                  int x = 120 - (getSpriteWidth(468) + 5);
                  if ((playType == 2 || peekScreen() == 2064) && upgradesOwned[0] == 1) {
                     x -= getSpriteWidth(468) + 11;
                  }

                  int y = 235;
                  int placed = 0;
                  drawPanel(31, 20, 128, 200, 90, true);

                  // There are eight slots only when upgradesOwned[0] is 1 on board kind 2 or screen
                  // 2064, otherwise four. The same test repeats in every loop below, and all
                  // copies must stay in step.
                  for (int i = 0; i < ((playType != 2 && peekScreen() != 2064 || upgradesOwned[0] != 1) ? 4 : 8); ++i) {
                     if (i == ((playType != 2 && peekScreen() != 2064 || upgradesOwned[0] != 1) ? 4 : 8) / 2) {
                        y += 8 + getSpriteHeight(468);
                        x = 120 - (getSpriteWidth(468) + 5);
                        if ((playType == 2 || peekScreen() == 2064) && upgradesOwned[0] == 1) {
                           x -= getSpriteWidth(468) + 11;
                        }
                     }

                     // Backing frames are drawn for every slot, filled or not, with a 6 pixel
                     // margin around each icon.
                     drawPanel(31, x - 6, y - 6, getSpriteWidth(468) + 12, getSpriteHeight(468) + 12, true);
                     x += 11 + getSpriteWidth(468);
                  }

                  x = 120 - (getSpriteWidth(468) + 5);
                  if ((playType == 2 || peekScreen() == 2064) && upgradesOwned[0] == 1) {
                     x -= getSpriteWidth(468) + 11;
                  }

                  y = 235;

                  // Only filled slots are drawn, packed in order by placed, so an empty slot in
                  // the middle of powerUpSlots leaves no gap; a slot value n draws sprite 467 + n.
                  for (int i = 0; i < ((playType != 2 && peekScreen() != 2064 || upgradesOwned[0] != 1) ? 4 : 8); ++i) {
                     int spriteIndex;
                     if ((spriteIndex = powerUpSlots[i] - 1) >= 0) {
                        drawSprite(spriteIndex + 468, x, y, 20, 0);
                        x += 11 + getSpriteWidth(468);
                        ++placed;
                        if (placed == ((playType != 2 && peekScreen() != 2064 || upgradesOwned[0] != 1) ? 4 : 8) / 2) {
                           y += 8 + getSpriteHeight(468);
                           x = 120 - (getSpriteWidth(468) + 5);
                           if ((playType == 2 || peekScreen() == 2064) && upgradesOwned[0] == 1) {
                              x -= getSpriteWidth(468) + 11;
                           }
                        }
                     }
                  }
               }

               if (shopPage == 3) {
                  drawPanel(31, 20, 170, 200, 96, true);
               }
            }
         } else {
            drawScreen(previousScreen());
            fillBackground();
         }
      } else {
         drawScene(screenId);
         if (screenId == 2101) {
            renderAllNodes(0, 0);
         }

         if (isEventOverMap(screenId)) {
            fillBackground();
            if (lossEndingActive) {
               // layout records are 11 ints: x, y, type, ...
               for (int i = 0; i < 979; i += 11) {
                  int x = (mapViewX >> 12) + nodeTable[i];
                  int y = (mapViewY >> 12) + nodeTable[i + 1];
                  int type;
                  if ((type = nodeTable[i + 2]) > 14 && type <= 21) {
                     drawStageMarker(type - 14, x, y);
                  }
               }
            }
         }
      }

      if (screenId != 2161) {
         drawSprites();
      }

   }

   private static void drawItem(int kind, int id, int x, int y, int width, int height) {
      if (kind == 1000) {
         if (id == 1001) {
            if (!gameDataLoaded) {
               bufferGraphics.setColor(6989998);
               bufferGraphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
               return;
            }

            drawBackdrop(-1);
            drawTitleBar();
            if (!dialogShown) {
               // Without a game over and a focus, choice is 0 and measureMenu returns 118, which
               // is where sprite 53 is placed.
               int choice = resourcesLoaded && menuDepth >= 0 ? menuStack[menuDepth] : 0;
               int bandHeight = measureMenu(100, choice);
               if (choice != 0) {
                  int labelIndex = menuTitleLabel;
                  // Shift binds after subtraction, so this is (bandHeight - font height) / 2, which
                  // centres the label in a band bandHeight high.
                  int textY = bandHeight - getFontHeight(1025) >> 1;
                  if (labelIndex != -1) {
                     bufferGraphics.setColor(12315641);
                     drawText(1025, labels[labelIndex], 120, textY, 17);
                  }
                  return;
               }

               drawSprite(53, 120, bandHeight, 33, 0);
            }
         } else if (id == 1002) {
            return;
         }
      } else if (kind == 1100) {
         // Each item owns four shorts starting at 2741: [0] is its kind, [1] an index into
         // optionValues, and [3] a label index.
         String text = labels[shortTable[2741 + ((id << 2) + 3)]];
         if (shortTable[2741 + (id << 2)] == 4) {
            text = replaceParam(labels[197], text, 1);
            // The second placeholder shows labels[9] only when the saved byte is exactly 1, and
            // labels[10] for any other value.
            text = replaceParam(text, optionValues[shortTable[2741 + ((id << 2) + 1)]] == 1 ? labels[9] : labels[10], 2);
         } else if (shortTable[2741 + (id << 2)] == 5) {
            text = replaceParam(labels[197], text, 1);
            text = replaceParam(text, "", 2);
         }

         int frameWidth = measureText(1024, text) + 30;
         int selected = menuRowCommands[menuSelectedRow];
         int rowHeight = getFramedRowHeight();
         int textHeight = getFontHeight(1024);
         if (shortTable[2741 + (id << 2)] != 5) {
            drawFramedPanel(x, y + (rowHeight >> 1), frameWidth, id == selected);
            bufferGraphics.setColor(16743282);
            drawText(1024, text, x, y + (rowHeight - textHeight >> 1), 17);
            return;
         }

         if (id == selected) {
            // Kind 5 widens the frame by 80 and moves the text 40 to the left, leaving room for
            // the grid drawn from optionValues[1].
            drawFramedPanel(x, y + (rowHeight >> 1), frameWidth + 80, true);
         } else {
            drawFramedPanel(x, y + (rowHeight >> 1), frameWidth + 80, false);
         }

         int textX = x - 40;
         bufferGraphics.setColor(16743282);
         drawText(1024, text, textX, y + (rowHeight - textHeight >> 1), 17);
         drawVolumeGauge(textX + (measureText(1024, text) >> 1), y + (rowHeight - textHeight >> 1), getFontHeight(1024), optionValues[1]);
      } else if (kind != 2000 && kind == 3000) {
         if (id == 2) {
            drawPanel(22, x, y, width, height, true);
            if (peekScreen() == 2080 && moveTimer == 1) {
               drawSprite(499, x + (width >> 1), y + 13, 33, 0);
               return;
            }
         } else if (id == 4) {
            drawPanel(1057, x, y, width, height, true);
            if (eventId != 9) {
               drawSprite(1066, x + width * 3 / 5, y + height - 3, 20, 0);
               return;
            }

            // Mirrors the x used above: x + width minus 3/5 of the width sits at 2/5 of the width.
            drawSprite(1066, x + width - width * 3 / 5, y + height - 3, 20, 4);
         } else if (id == 3) {
            int baseWidth = textBoxHeight;
            int barSize = textBoxY;
            int headerHeight = getFontHeight(1024) + 18;
            drawPanel(22, x, y, width, height, true);
            // The inner panel is inset by baseWidth / 20 on each side, and its bottom margin is at
            // least 10 pixels.
            drawPanel(31, x + baseWidth / 20, y + headerHeight, width - baseWidth / 10, height - max(barSize / 10, 10) - headerHeight, true);
         }
      }

   }

   private static int measureMenu(int type, int value) {
      if (type == 100) {
         if (value == 0) {
            return 118;
         }

         int height;
         if (peekScreen() != 2064 && peekScreen() != 2069) {
            height = getFontHeight(1025) << 1;
         } else {
            height = getFontHeight(1025);
         }

         // Example: a font height of 12 doubles to 24, and 24 + 12 = 36; the added gap never drops
         // under 5.
         return height + max(height >> 1, 5);
      }

      if (type == 200) {
         if (value == 2) {
            return 10;
         }

         if (value == 3) {
            return 10;
         }

         if (value == 4) {
            return 10;
         }
      }

      return 0;
   }

   private static void endPlay() {
      leaveMenus = true;
      resetMenu();
      unloadModules(-2);
      returnToMenuPending = true;
      setPauseState(true);
   }

   private static void resetState() {
      leaveMenus = true;
      reset();
      resetMenu();
      unloadModules(8);

      for (int i = 0; i < 5; ++i) {
         // Addition binds before the shift, so this shifts by i + 23 and covers bits 23 to 27.
         unloadModules(1 << i + 23);
      }

      unloadModules(16);
      popScreen();
      shortTable[2827] = 2;
      playWorldMusic();
   }

   private static void loadScreenModules(int screenId) {
      if (screenId == 2096) {
         loadModules(4);

         for (int bit = 7; bit <= 22; ++bit) {
            if (bit == 7 || bit == 16 || bit == 17 || bit == 8) {
               loadModules(1 << bit);
            }
         }
         return;
      }

      if (screenId == 2101) {
         loadModules(4);
         // These are bits 28 and 29.
         loadModules(268435456);
         loadModules(536870912);
         loadModules(64);

         for (int bit = 7; bit <= 22; ++bit) {
            loadModules(1 << bit);
         }
         return;
      }

      if (screenId == 2001) {
         unloadModules(64);

         for (int bit = 7; bit <= 22; ++bit) {
            unloadModules(1 << bit);
         }

         loadModules(8);

         for (int i = 0; i < 5; ++i) {
            if (playType == 2) {
               // On board kind 2 only the bit for the current cell's direction is set; other
               // boards always get bit 23. A direction outside 0 to 4 sets none.
               if (i == worldGroup(currentWorld)) {
                  loadModules(1 << i + 23);
               }
            } else if (i == 0) {
               loadModules(1 << i + 23);
            }
         }

         loadModules(16);
      }

   }

   private static void setBoardMode() {
      bossX = 16;
      playType = 2;
      leaveMenus = true;
   }

   private static void advanceScreen() {
      bossX = 1;
      if (peekScreen() == 2149) {
         changeScreen(2001, false);
         return;
      }

      pushScreen(2001);
   }

   // Starts a round of level roundLevel in mode gameMode: an empty board, levelParam(3) colours,
   // levelParam(12) moves (modes 5 and 6 count from Integer.MAX_VALUE), and the bottom half of
   // the board dealt from below. The board takes input once the intro has led to 2002.
   private static void startRound() {
      initIconBases();
      for (int cell = 0; cell < cellCount(); cell++) {
         boardCards[cell] = -1;
      }
      for (int i = 0; i < 12; i++) {
         achievements[i] = false;
      }
      roundOver = false;
      rewardShown = false;
      moveInProgress = false;
      shuffling = false;
      pickerOpen = false;
      popupVisible = false;
      moveAnimTime = 0;
      roundResult = 0;
      // The last round's win sequence (which ends it won once it has run), its move counts and
      // its quest reward.
      winFillActive = false;
      stageReward = 0;
      successfulMoves = 0;
      placementCount = 0;
      roundScore = 0;
      counterScore = 0;
      movePoints = 0;
      scoreCountTime = 0;
      filledCellCount = 0;
      bottomRowDealt = 0;
      colorsInPlay = levelParam(3);
      rewardTimer = levelParam(11);
      movesLeft = gameMode != 5 && gameMode != 6 ? levelParam(12) : Integer.MAX_VALUE;
      doorLocked = false;
      for (int row = 0; row < rowCount() >> 1; row++) {
         for (int column = 0; column < 8; column++) {
            generateRowCell(column, true, false);
         }
         pushRow(true);
         rowQueueFull = false;
      }
      doorLocked = true;
      rowRiseInterval = 1000;
      rowRiseTimer = rowRiseInterval;
      boardCursorColumn = 0;
      boardCursorRow = rowCount() - 1;
      boardInPlay = true;
      roundTimerOn = true;
   }

   private static void finishRound(boolean won) {
      if (won) {
         if (gameMode != 5 && gameMode != 6) {
            if (playType == 1) {
               goalMet = true;
            } else {
               switch (goalKind) {
               case 0:
               case 1:
               case 2:
               case 5:
                  if (!goalFailed) {
                     goalMet = true;
                  }
                  break;
               default:
                  break;
               }
            }
         } else if (roundScore > 0 && roundScore >= bestScores[gameMode]) {
            goalMet = true;
         } else {
            goalMet = false;
         }

         for (int i = 0; i < 10; ++i) {
            if (hasFlag(i)) {
               setKeyBit(i);
            }
         }

         if (won && playType == 2) {
            // The bonus grows with the cell: cell 3 gives 5 + 15 = 20, doubled to 40 when goalMet is
            // set.
            int bonus = 5 + currentWorld * 5;
            if (goalMet) {
               bonus <<= 1;
            }

            stageReward += bonus;
         }

         roundResult = 1;
      } else {
         roundResult = 2;
      }

      // Runs for wins and losses alike and keeps the highest position per gameMode for board kind
      // 1.
      if (playType == 1 && roundScore > bestScores[gameMode]) {
         bestScores[gameMode] = roundScore;
      }

   }

   private static void setPauseState(boolean pause) {
      if (!pause) {
         stopPlayer();
         pauseMusicStarted = false;
      }

      // pauseMusicStarted makes repeated pauses install command 7 only once; unpausing clears it, so
      // the next pause installs it again.
      if (pause && !pauseMusicStarted) {
         stopPlayer();
         playMusic(7, 0);
         pauseMusicStarted = true;
      }

   }

   private static void resetDefaults() {
      optionValues[3] = 1;
      optionValues[4] = 0;
      optionValues[5] = 0;
      saveOptions();
   }

    /*
     * All state is static, so there is one game per process. Positions passed to addTimedNode use 12
     * fractional bits (px << 12). Board cells are 28x27 px in 8 columns starting at x=8, y=boardTopY,
     * and a cell's index is row * 8 + column.
     */

    /**
     * Sets the touch regions for a screen. The region ids chosen here are the keyIndex values
     * handleCommand tests for the same screen, so they must change together.
     */
    private static void layoutTouchAreas(int screenId) {
        touchMode = 1;
        if (screenId == 2002) {
            if (pickerOpen) {
                int queueRows = pickerRowCount;
                for (int column = 0; column < 3; column++) {
                    for (int row = 0; row < queueRows; row++) {
                        // Queue cells are 58 px squares in 3 columns with id row * 3 + column.
                        // Normally only alternating cells and the row + column == 2 cell respond;
                        // the playType / 2064 case with upgradesOwned[0] == 1 makes every cell
                        // respond.
                        if ((playType == 2 || peekScreen() == 2064) && upgradesOwned[0] == 1
                        || (row + column) % 2 != 0 || row + column == 2)
                            setTouchArea(row * 3 + column, 26 + column * 58, 80 + row * 58, 58, 58, 0, 20);
                    }
                }
            }
            else {
                int rows = rowCount();
                for (int column = 0; column < 8; column++)
                    for (int row = 0; row < rows; row++)
                        setTouchArea((row << 3) + column, 8 + column * 28, boardTopY + row * 27, 28, 27, 0, 20);
                int edgeY = boardTopY + rowCount() * 27;
                // Id cellCount() covers the area from the board's bottom edge down to the 320
                // px screen bottom. handleCommand maps this id to fillRowsUp, and id
                // cellCount() + 1 to fillRowsDown.
                setTouchArea(cellCount(), 64, edgeY, 112, SCREEN_HEIGHT - edgeY, 0, 20);
                edgeY = boardTopY;
                setTouchArea(cellCount() + 1, 64, edgeY, 112, edgeY, 0, 36);
            }
            return;
        }
        if (screenId == 2096) {
            for (int i = 0; i < 7; i++)
                setTouchArea(i, (mapViewX >> 12) + mapPoints[i << 1], (mapViewY >> 12) + mapPoints[(i << 1) + 1], 40, 40, 0, 3);
            setTouchArea(7, 80, 160, 30, 30, 0, 10);
            setTouchArea(8, 160, 160, 30, 30, 0, 6);
            setTouchArea(9, 120, 140 - getFontHeight(0), 30, 30, 0, 33);
            setTouchArea(10, 120, 180 + getFontHeight(0), 30, 30, 0, 17);
            return;
        }
        if (screenId == 2101) {
            // nodeTable holds 11 ints per node: [0] x, [1] y, [2] type, and [4], [5] the values
            // passed to isNodeUnlocked. With 89 nodes the array needs at least 979 entries.
            for (int i = 0; i < 89; i++) {
                int nodeX = (mapViewX >> 12) + nodeTable[i * 11];
                int nodeY = (mapViewY >> 12) + nodeTable[i * 11 + 1];
                int nodeType = nodeTable[i * 11 + 2];
                boolean unlocked = false;
                // Types 15..21 give markerId 1..7, but only markerId 1..5 can meet the condition. A
                // matching node gets an 80x80 region shifted by its characterOffsets pair instead of the usual
                // 40x40.
                if (nodeType > 14 && nodeType <= 21) {
                    int markerId = nodeType - 14;
                    if (markerId < 3 && isWorldAvailable(markerId - 1) && !isWorldCompleted(markerId - 1)
                      || markerId == 3 && (isWorldAvailable(markerId - 1) || isWorldAvailable(markerId))
                      && !isWorldCompleted(markerId) || markerId == 4 && (isWorldAvailable(markerId)
                      || isWorldAvailable(markerId + 1)) && !isWorldCompleted(markerId + 1) || markerId == 5
                      && isWorldAvailable(markerId + 1) && !isWorldCompleted(markerId + 1)) {
                        nodeX += characterOffsets[markerId - 1 << 1];
                        nodeY += characterOffsets[(markerId - 1 << 1) + 1];
                        setTouchArea(i, nodeX, nodeY, 80, 80, 0, 3);
                        unlocked = true;
                    }
                }
                if (!unlocked)
                    setTouchArea(i, nodeX, nodeY, 40, 40, 0, 3);
            }
            return;
        }
        if (screenId == 2064 && shopPage == 0) {
            getFontHeight(1024);
            int rowHeight = getFramedRowHeight();
            int maxWidth = 0;
            int labelCount = 0;
            String label;
            for (int idx = 0; idx < 3; idx++) {
                if ((label = stageLabel(idx)) != null) {
                    labelCount++;
                    if (measureText(1024, label) > maxWidth)
                        maxWidth = measureText(1024, label);
                }
            }
            maxWidth += 30;
            // This centres the rows vertically and points at the middle of the first row. For
            // example, with 3 labels and rowHeight = 20: (320 - 60) / 2 + 10 = 140.
            int rowY = (SCREEN_HEIGHT - labelCount * rowHeight >> 1) + rowHeight / 2;
            for (int idx = 0; idx < 3; idx++) {
                if ((label = stageLabel(idx)) != null) {
                    // The region id is idx, not the running count, so a missing label leaves a
                    // gap. Id 0..2 still maps to shopPage 1..3 in handleCommand.
                    setTouchArea(idx, 120, rowY, maxWidth, rowHeight, 0, 3);
                    rowY += rowHeight;
                }
            }
            return;
        }
        if (screenId == 2001 || screenId == 2149)
            setTouchArea(0, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0, 20);
    }

    private static void handleCommand(int screenId, int keyIndex) {
        if (screenId == 2002) {
            // The order matters: the finished stage blocks everything, then a pending queue or
            // move takes the tap before the board sees it.
            if (playType == 2 && bossStageKind == 5 && moveBlocked)
                return;
            if (pickerOpen) {
                resolveMove();
                return;
            }
            if (popupVisible) {
                placePending(false, keyIndex);
                return;
            }
            if (boardInPlay && !roundOver) {
                if (keyIndex == cellCount() && gameMode != 2
                && (playType != 2 || bossStageKind != 5))
                    fillRowsUp();
                else if (keyIndex == cellCount() + 1 && gameMode == 3)
                    fillRowsDown();
                else if (keyIndex >= 0 && keyIndex < cellCount())
                    placeBlock(keyIndex, false);
                // Any board command drops the drag selection that dispatchPointerDrag extends.
                dragCell = -1;
            }
            return;
        }
        if (screenId == 2096 || screenId == 2101) {
            if (!inGame)
                return;
            int cmdIdx = keyIndex;
            int savedScreen = screenId;
            if (screenId == 2096) {
                if (cmdIdx < 7) {
                    previousModeIcon = selectedModeIcon;
                    selectedModeIcon = cmdIdx;
                    gameMode = cmdIdx;
                    prepareMenu(false, true, false);
                    centerCamera(savedScreen, false);
                }
                return;
            }
            int world = getWorld(cmdIdx);
            int nodeInWorld = getNodeInWorld(cmdIdx);
            int linkA = nodeTable[cmdIdx * 11 + 4];
            int linkB = nodeTable[cmdIdx * 11 + 5];
            // Tapping the node that is already selected enters it instead of selecting it again.
            if (currentNode == nodeInWorld && currentWorld == world) {
                enterNode();
                return;
            }
            // A node responds only if one of its two linked bits is set for its world.
            if (!isNodeUnlocked(world, linkA) && !isNodeUnlocked(world, linkB))
                return;
            int nodeType;
            if ((nodeType = nodeTable[cmdIdx * 11 + 2]) == 8 || nodeType == 12) {
                if (world == 1) {
                    // The sound plays only when the state actually changes, so repeated taps stay
                    // silent.
                    if (world1SpecialFound != 1)
                        playSoundEffect(8, 1, 1);
                    world1SpecialFound = 1;
                    return;
                }
                if (world == 3) {
                    if (world3SpecialFound != 1)
                        playSoundEffect(8, 1, 1);
                    world3SpecialFound = 1;
                    return;
                }
                else if (world == 5 && nodeType == 8) {
                    // World 5 type 8 nodes use slot world - 1 (slot 4), not slot world like the
                    // branch below. This branch also ignores itemDropActive.
                    if (worldSpecialFound[world - 1] >= 1)
                        return;
                    itemDropNode = cmdIdx;
                    itemDropActive = true;
                    itemsDropped = 0;
                    worldSpecialFound[world - 1]++;
                    // This test is true only when the level was exactly 0 before the increment.
                    if (worldSpecialFound[world - 1] >= 1) {
                        specialParticleNode = cmdIdx;
                        specialParticleTime = 200;
                        playSoundEffect(8, 1, 1);
                    }
                    return;
                }
                else if (!itemDropActive && worldSpecialFound[world] < 1) {
                    itemDropNode = cmdIdx;
                    itemDropActive = true;
                    itemsDropped = 0;
                    worldSpecialFound[world]++;
                    if (worldSpecialFound[world] >= 1) {
                        specialParticleNode = cmdIdx;
                        specialParticleTime = 200;
                        playSoundEffect(8, 1, 1);
                    }
                    return;
                }
                return;
            }
            else if (nodeType >= 15 && nodeType <= 19 && !isWorldCompleted(getWorld(cmdIdx))) {
                currentWorld = world;
                healTimer = nodeInWorld;
                cameraNodeX = nodeTable[cmdIdx * 11];
                cameraNodeY = nodeTable[cmdIdx * 11 + 1];
                startCameraEvent(nodeType - 14);
                return;
            }
            else {
// select this node and store the camera offset that centres it on screen
                currentWorld = world;
                currentNode = nodeInWorld;
                scrollStartX = mapViewX;
                scrollStartY = mapViewY;
                int nodeX = nodeTable[cmdIdx * 11];
                int nodeY = nodeTable[cmdIdx * 11 + 1];
                markerTargetX = nodeX;
                markerTargetY = nodeY;
                // nodeX * 512 >> 9 equals nodeX, so viewX is the view origin that puts the node at
                // the screen centre (120, 160).
                int viewX = 120 - (nodeX * 512 >> 9);
                int viewY = 160 - (nodeY * 512 >> 9);
                scrollOffsetX = scrollStartX - (viewX << 12);
                scrollOffsetY = scrollStartY - (viewY << 12);
                // This sum equals scrollStartX, so the view does not move here. The remaining
                // distance is kept in scrollOffsetX.
                mapViewX = (viewX << 12) + scrollOffsetX;
                mapViewY = (viewY << 12) + scrollOffsetY;
            }
            return;
        }
        else if (screenId == 2064) {
            if (shopPage == 0) {
                if (keyIndex == 0) {
                    shopPage = 1;
                    buildStageScreen();
                    layoutTouchAreas(2064);
                    return;
                }
                if (keyIndex == 1) {
                    shopPage = 2;
                    buildStageScreen();
                    layoutTouchAreas(2064);
                    return;
                }
                if (keyIndex == 2) {
                    shopPage = 3;
                    buildStageScreen();
                    layoutTouchAreas(2064);
                    return;
                }
            }
        }
        else if (screenId == 2001 || screenId == 2149) {
            if (keyIndex == 0)
                sendAction(screenId, 3);
        }
    }

    /**
     * One frame of the current non-menu screen, run while the game has the input: update does
     * the screen's work with the smoothed frame time in frameDelta, then a repaint is requested.
     * returnToMenuPending is set once play has been ended (endPlay); it is taken here, and the false
     * return makes run go back to the menu root 1000.
     */
    private static boolean updateState() {
        if (returnToMenuPending) {
            returnToMenuPending = false;
            return false;
        }
        update(frameDelta);
        paintPending = true;
        return true;
    }

    /**
     * The key counterpart of handleCommand: action 1 is fire, 2 a direction key (its direction is
     * in keyDirX and keyDirY), 3 the left soft key and 4 the right one. handleAction sends
     * what no focused control has taken, and handleCommand sends action 3 for a tap anywhere on
     * screens 2001 and 2149.
     */
    private static void sendAction(int screenId, int action) {
        if (screenId == 2001) {
            // Skipping the intro does what update does when its 3000 ms have run out.
            if (action == 1 || action == 3) {
                introTime = 0;
                changeScreen(2002, false);
            }
            return;
        }
        if (screenId == 2149) {
            // An event that has reached state 4 waits for the player (event 1 for up to an hour),
            // and the action ends it.
            if ((action == 1 || action == 3) && eventPhase == 4)
                endEvent();
            return;
        }
        if (screenId == 2162) {
            // The one-time message (already saved as shown) closes back onto the map.
            if (action == 1 || action == 3) {
                popScreen();
                refreshScreen();
            }
            return;
        }
        if (screenId == 2144 || screenId == 2160) {
            // Left and right turn the cards as the arrows do, fire on a locked card of 2160 is its
            // unlock button, and the right soft key goes back to the menu.
            if (action == 2 && keyDirX < 0)
                scrollPrevious(0);
            else if (action == 2 && keyDirX > 0)
                scrollNext(0);
            else if (action == 1 && screenId == 2160 && selectedExtra < 2 && !isPieceFlagSet(selectedExtra) && !codePromptOpen)
                promptPassword(selectedExtra);
            else if (action == 4)
                runScriptCommand(10, 1);
            return;
        }
        if (screenId == 2080 || screenId == 2161) {
            // Fire or a soft key closes the popup, and the award popup's box with it.
            if (action != 2) {
                playSoundEffect(5, 1, 1);
                if (screenId == 2080) {
                    hideCaption();
                }
                popScreen();
            }
            return;
        }
        if (screenId == 2064 || screenId == 2069) {
            // On the first page up and down move the highlight and fire opens its page. On the
            // buy pages fire or the left soft key buys the selected entry; on the customisation
            // page up and down pick the row, left and right turn it (as its arrows do), and fire
            // or the left soft key keeps the choice and leaves. The right soft key leaves the page
            // (handleTransition).
            if (shopPage == 0 && action == 2 && keyDirY != 0)
                shopMenuRow = (byte) ((shopMenuRow + keyDirY + 3) % 3);
            else if (shopPage == 0 && action == 1)
                handleCommand(screenId, shopMenuRow);
            else if (shopPage == 2 && action == 2 && keyDirY != 0)
                selectById(keyDirY < 0 ? 4 : 5);
            else if (shopPage == 2 && action == 2 && focusedSprite != -1 && effects[focusedSprite].kind == 1) {
                if (keyDirX < 0)
                    scrollPrevious(effects[focusedSprite].id);
                else
                    scrollNext(effects[focusedSprite].id);
            }
            else if (shopPage == 2 && (action == 1 || action == 3)) {
                confirmSelection();
                leavePending = true;
            } else if (shopPage != 0 && shopPage != 2 && (action == 1 || action == 3))
                handleShopKey(shopPage == 1 ? 3 : 9);
            else if (action == 4)
                leavePending = true;
            return;
        }
        if (screenId == 2002) {
            // The same order as handleCommand: the finished stage blocks everything, then the 3x3
            // picker and a held item take the keys before the board does.
            if (playType == 2 && bossStageKind == 5 && moveBlocked)
                return;
            if (action == 4) {
                pauseGame();
                return;
            }
            if (pickerOpen) {
                if (action == 2) {
                    // The picker cursor stays on the 3x3 grid.
                    pickerColumn = max(0, min(2, pickerColumn + keyDirX));
                    pickerRow = max(0, min(2, pickerRow + keyDirY));
                }
                else if (action == 1)
                    resolveMove();
                return;
            }
            if (action == 3 && leftSoftLabel == 67) {
                // Command 67 (a power-up is held) opens the picker; an item still being placed
                // goes back into it.
                fillQueue(true);
                return;
            }
            if (popupVisible) {
                if (action == 1)
                    placePending(true, -1);
                return;
            }
            // stepCursor and dropCursorBlock check on their own that the board takes input.
            if (action == 2)
                stepCursor(keyDirX, keyDirY);
            else if (action == 1)
                dropCursorBlock();
            return;
        }
        if (screenId == 2096 || screenId == 2101) {
            if (action == 4) {
                pauseGame();
                return;
            }
            if (!inGame)
                return;
            if (action == 2)
                handleMove(screenId, keyDirX, keyDirY);
            // Fire on the world map enters the selected node, as a tap on it does; on the level
            // select it starts the chosen level, as a tap on the list does.
            else if (action == 1 && screenId == 2101)
                enterNode();
            else if (action == 1)
                startSelectedLevel();
            return;
        }
        if (screenId == 2003 || screenId == 2004) {
            // Any key but a direction leaves the result for the screen the round was started
            // from, which is entered again and shows the new best score and unlocked level.
            if (action != 2) {
                popScreen();
                enterScreen(-1);
            }
        }
    }

    private static void dispatchPointerDrag(int screenId, int x, int y)
    {
        // These guards mirror handleCommand's board checks. While moveInProgress is set, dragging is
        // blocked until moveAnimTime reaches 75.
        if (screenId == 2002 && !pickerOpen
        && (!popupVisible && (playType != 2 || bossStageKind != 5 || !moveBlocked))
        && boardInPlay && !roundOver && (!moveInProgress || moveAnimTime >= 75) && !shuffling) {
            if (isPreviewNear(x, y) && dragCell > -1 && dragCell < cellCount())
                placeBlock(dragCell, false);
            else {
                // A drag that leaves the chain clears the whole selection: the match count, plus
                // the face-up and locked flags of every cell.
                markedCellCount = 0;
                for (int i = 0; i < cellCount(); i++) {
                    unmark(i);
                    unmarkPreview(i);
                }
                dragCell = -1;
            }
        }
    }

    private static void dispatchPointerPress(int screenId, int x, int y) {
        // && binds tighter than ||, so 2101 always passes and 2096 passes only without a pending
        // confirmation.
        if (screenId == 2101 || screenId == 2096 && !mapButtonPressed)
            setView(screenId, false, x, y);
    }

    private static void clearPending(int screenId) {
        if (screenId == 2101 || screenId == 2096 && !mapButtonPressed)
            return;
        mapButtonPressed = false;
    }

    private static void dispatchPointerRelease (int screenId, int x, int y) {
        if (screenId == 2101 || screenId == 2096 && !mapButtonPressed) {
            setView(screenId, true, x, y);
            return;
        }
        if (screenId == 2002 && !pickerOpen && !popupVisible) {
            if (playType != 2 || bossStageKind != 5 || !moveBlocked)
                resetAt(x, y);
        }
        else if (screenId == 2002)
            resetAt(x, y);
    }

    private static void addRouteMarker(int cell, int sourceCell) {
        if (sourceCell != -1) {
            int duration;
            if (cell % 8 == sourceCell % 8) {
                // The duration is 250 plus up to 150, scaled by distance. For 4 rows apart on an
                // 8-row board: (4 << 12) / 8 = 2048, half is 1024, 300 * 1024 >> 12 = 75, so
                // duration = 325.
                duration = 250 + (300 * (abs((cell / 8 - sourceCell / 8 << 12) / rowCount()) / 2) >> 12);
            } else {
                duration = 250 + (300 * (abs(cell % 8 - sourceCell % 8 << 12) / 8) / 2 >> 12);
            }
            int mark;
            // Any existing mark on the source cell is removed before the moving node is added.
            if ((mark = getMark(cell)) > -1)
                clearMark(cell, mark);
            addTimedNode(10, duration, cell, duration - 250, getCard(cell), 0, 0);
            return;
        }
        addTimedNode(3, 250, cell, 0, 0, 0, 0);
    }

    private static void spawnBurst(int x, int y, int iconRow, int frameCount) {
        // 106496 is 26 px; subtracting 53248 (13 px) below centres the spread on the burst point.
        int jitterX = nextRandom() % 106496;
        int jitterY = nextRandom() % 106496;
        int startX = (120 << 12) + jitterX;
        int startY = (y << 12) + jitterY;
        addTimedNode(4, 550, 5 * (startX - ((120 << 12) + 53248) << 1) >> 1, 5 * (startY - ((y << 12) + 53248) << 1) >> 1, startX, startY, 6 << 16 & ~0xffff | iconRow & 0xffff);
    }

    private static void addUnitSprite(int cell, int card, int frameCount, int sourceCell) {
        int offsetX = nextRandom() % 28;
        int offsetY = nextRandom() % 27;
        // The end point is random inside the cell, the start point is the cell centre (+14, +13),
        // and the velocity is 5 times the difference.
        int finalX = 8 + cell % 8 * 28 + offsetX << 12;
        int finalY = boardTopY + cell / 8 * 27 + offsetY << 12;
        int startX = 8 + cell % 8 * 28 + 14 << 12;
        int startY = boardTopY + cell / 8 * 27 + 13 << 12;
        int velocityX = 5 * (finalX - startX << 1) >> 1;
        int velocityY = 5 * (finalY - startY << 1) >> 1;
        int frameSteps = (frameCount << 1) - 1;
        if (sourceCell != -1) {
            int duration;
            if (cell % 8 == sourceCell % 8)
                duration = 250 + 300 * (abs(cell - sourceCell) / 8);
            else
                duration = 250 + 300 * (abs(cell % 8 - sourceCell % 8) / 8);
            // The last argument packs two 16-bit halves: the delay in the high half, the card in
            // the low half. Masking turns a -1 card into 0xffff.
            addTimedNode(11, duration, velocityX, velocityY, finalX, finalY, (duration - 250) << 16 & ~0xffff | card & 0xffff);
        } else
            addTimedNode(4, frameSteps * 50, velocityX, velocityY, finalX, finalY, frameCount << 16 & ~0xffff | card & 0xffff);
    }

    private static void addBeamSprite(int cell, int duration, int sourceCell) {
        int startX = 8 + cell % 8 * 28 + nextRandom() % 28 << 12;
        int startY = boardTopY + cell / 8 * 27 + nextRandom() % 27 << 12;
        int centerX = 8 + cell % 8 * 28 + 14 << 12;
        int centerY = boardTopY + cell / 8 * 27 + 13 << 12;
        int velocityX = 5 * ((startX - centerX) * 10) >> 1;
        int velocityY = 5 * ((startY - centerY) * 10) >> 1;
        if (sourceCell == -1)
            addTimedNode(5, 500, velocityX, velocityY, startX, startY, 0);
    }

    private static void addFlashSprite(int cell, int iconSet, int duration) {
        // This keeps the point within the inner part of the cell: x offset 7..20, y offset 6..18.
        int offsetX = 7 + nextRandom() % 14;
        int offsetY = 6 + nextRandom() % 13;
        int finalX = 8 + cell % 8 * 28 + offsetX << 12;
        int finalY = boardTopY + cell / 8 * 27 + offsetY << 12;
        int startX = 8 + cell % 8 * 28 + 14 << 12;
        int startY = boardTopY + cell / 8 * 27 + 13 << 12;
        int velocityX = 5 * (finalX - startX << 2) >> 1;
        int velocityY = 5 * (finalY - startY << 2) >> 1;
        int frameCount;
        if (iconSet == 0)
            frameCount = 20;
        else
            frameCount = 15;
        addTimedNode(6, 3000, velocityX, velocityY, finalX, finalY, frameCount << 16 & ~0xffff | iconSet & 0xffff);
    }

    private static void addIconSprite(int cell) {
        addTimedNode(7, 250, cell, 0, 0, 0, 0);
    }

    private static void addRingSprites(int cell) {
        int ringX = (8 + cell % 8 * 28) << 12;
        int ringY = (boardTopY + cell / 8 * 27 + 13) << 12;
        addTimedNode(9, 300, ringX, ringY, 0, ringX, ringY);
        // 114688 is 28 << 12, so the second ring sits on the cell's right edge and the first on
        // its left edge, both at mid-height.
        ringX += 114688;
        addTimedNode(9, 300, ringX, ringY, 1, ringX, ringY);
    }

    private static void addDoubleRingSprites(int cell) {
        addRingSprites(cell);
        int ringX = (8 + cell % 8 * 28 + 14) << 12;
        int ringY = (boardTopY + cell / 8 * 27) << 12;
        addTimedNode(9, 300, ringX, ringY, 2, ringX, ringY);
        // 110592 is 27 << 12, which gives the cell's bottom edge; the first of this pair is on the
        // top edge.
        ringY += 110592;
        addTimedNode(9, 300, ringX, ringY, 3, ringX, ringY);
    }

    private static void addCursorSprite(int cell) {
        int x = 8 + cell % 8 * 28 + 14;
        int y = (boardTopY + cell / 8 * 27) + 27;
        addPulseSprite(x, y, false);
    }

    private static void addPulseSprite(int x, int y, boolean goUp) {
        int startX = x << 12;
        int startY = y << 12;
        int destY;
        if (goUp)
            destY = 80;
        else
            destY = boardTopY + 81;
        destY <<= 12;
        // 368640 is 90 << 12. The last two arguments are the distance from the start to (90,
        // destY).
        addTimedNode(15, 700, startX, startY, 2, 368640 - startX, destY - startY);
        goalBannerTime = 0;
    }

    private static void addDebrisSprite(int x, int y, int spread) {
        // spread is a divisor here, so it must be positive or % throws ArithmeticException.
        addTimedNode(20, 450, x - (spread << 12) + (nextRandom() % (spread << 1) << 12),
        y + (spread >> 1 << 12) - (nextRandom() % spread << 12), spread * -2048 - 2048 * (nextRandom() % spread),
        75, 0);
    }

    private static void addSparkSprite(int x, int y) {
        // The horizontal speed ranges from -20 px (-81920) down to -58 px.
        int speedX = -81920 - 2 * (nextRandom() % 20 << 12);
        addTimedNode(28, 150, x << 12, y << 12, speedX, 0, 0);
    }

    private static int addTargetSprite(int x, int y) {
        // Throws ArithmeticException if cellCount() is 0.
        int cell = nextRandom() % cellCount();
        addTimedNode(25, 500, x << 12, y << 12, 8 + cell % 8 * 28 + 14 - x << 12, boardTopY + cell / 8 * 27 + 13 - y << 12, 0);
        return cell;
    }

    private static void addLabelSprite(int cell, int originX, int originY, int step) {
        int cellX = 8 + cell % 8 * 28 + 14;
        int cellY = boardTopY + cell / 8 * 27 + 13;
        int travelX = cellX - 162;
        int travelY = cellY - originY;
        int fromX = 159 + (nextRandom() & 7);
        int fromY = 3;
        // fromY = originY - 3 plus an even offset 0..6 (nextRandom() & 6).
        fromY = originY - fromY;
        fromY += nextRandom() & 6;
        addTimedNode(23, 250, fromX << 12, fromY << 12, travelX << 12, travelY << 12, 747 + step);
    }

    private static void addFlashBurst(int cell) {
        addTimedNode(26, 300, cell, 0, 0, 0, 0);
    }

    private static int addRandomTargetSprite(int x, int y) {
        int numTargets = 0;
        // Only the last 24 cells (bottom 3 rows) count. The first pass counts occupied cells and
        // the second takes the one numbered pick, so each occupied cell is equally likely.
        // Returns -1 when none are occupied.
        for (int c = cellCount() - 24; c < cellCount(); c++)
            if (getCard(c) > -1)
                numTargets++;
        if (numTargets == 0)
            return -1;
        int pick = nextRandom() % numTargets;
        numTargets = 0;
        for (int c = cellCount() - 24; c < cellCount(); c++) {
            if (getCard(c) > -1) {
                if (numTargets == pick) {
                    addTimedNode(22, 500, x << 12, y << 12, 8 + c % 8 * 28 + 14 - x << 12,
                    boardTopY + c / 8 * 27 + 13 - y << 12, 0);
                    return c;
                }
                numTargets++;
            }
        }
        return -1;
    }

    private static void spawnStarfield(int count) {
        // The band is 108 px (4 rows) centred on the board. With at least 4 rows,
        // distanceToBottom below stays at least 1, so the division cannot hit zero.
        int bandTop = boardTopY + (rowCount() * 27 - 108 >> 1);
        for (int r = 0; r < count; r++) {
            int x = 64 + nextRandom() % 112;
            int y = bandTop + (nextRandom() % 108);
            int distanceToBottom = boardTopY + rowCount() * 27 - y;
            int duration = 5000 + 5000 * (375 - (boardTopY + rowCount() * 27)) / distanceToBottom + 500;
            int fallDistance = 375 - y;
            addTimedNode(21, duration, x << 12, y << 12, fallDistance << 12, 0, 0);
            int outerX = 0;
            int outerY = 0;
            if (x < 36)
                outerX = x - 55;
            else if (x > 92)
                outerX = x + 55;
            if (y < bandTop - 27)
                outerY = y - 55;
            else if (y > bandTop + 27)
                outerY = y + 55;
            if (outerX != 0 || outerY != 0) {
                if (outerX == 0) outerX = x;
                if (outerY == 0) outerY = y;
                addTimedNode(21, duration, outerX << 12, outerY << 12, fallDistance << 12, 1, 0);
            }
        }
    }

    // Marks the cursor cell and shades the screen outside a 100x100 window around it.
    private static void drawSelectionBox() {
        if (GameScreen.boardInPlay && !GameScreen.roundOver) {
            // Adding 14 and 13 takes the centre of the 28 x 27 cell.
            int x = 8 + GameScreen.boardShakeX + (GameScreen.itemCode + GameScreen.cursorSlideX * 28) + GameScreen.platformX + 14;
            // When optionValues[3] is 1 the blink offset is ignored, so the box does not follow the
            // blink.
            int y = GameScreen.boardTopY + (GameScreen.optionValues[3] == 1 ? 0 : GameScreen.buttonY) + GameScreen.itemTimer + GameScreen.boardShakeY + GameScreen.platformY + GameScreen.cursorSlideY * 27 + 13;
            drawSprite(934, x, y, 3, 0);
            // The four fills cover everything outside the 100 x 100 window on the 240 x 320
            // screen: full-height strips to the left and right, then the parts above and below the
            // window.
            x -= 50;
            y -= 50;
            fillTiles(933, 0, 0, x, SCREEN_HEIGHT);
            fillTiles(933, x + 100, 0, SCREEN_WIDTH - (x + 100), SCREEN_HEIGHT);
            fillTiles(933, x, 0, 100, y);
            fillTiles(933, x, y + 100, 100, SCREEN_HEIGHT - (y + 100));
        }
    }

    private static int computeVerticalShift(final int pos) {
        int shift = 0;
        int rowsBelow;

        // pos indexes an 8-wide board, so pos / 8 is the row and pos % 8 the column. An unselected
        // cell scans its own column from itself down to the last row, and any empty cell (-1)
        // makes it slide by one row height.
        if ((rowsBelow = rowCount() - pos / 8) > 0 && !isSelected(pos)) {
            for (int offset = 0; offset < rowsBelow; ++offset) {
                if (getCard(pos + (offset << 3)) == -1) {
                    // The offset is one row (27) at moveAnimTime 0 and shrinks linearly to 0 at 75.
                    // Java division truncates toward zero, so moveAnimTime 50 gives 27 * -25 / 75 =
                    // -9.
                    shift = 0 + 27 * (GameScreen.moveAnimTime - 75) / 75;
                    break;
                }
            }
        }

        int rowsAbove;

        // A selected cell scans from itself up to row 0 instead and takes the opposite sign (+9 at
        // moveAnimTime 50). The two branches exclude each other, so the sum never holds both.
        if ((rowsAbove = 1 + pos / 8) > 0 && isSelected(pos)) {
            for (int offset = 0; offset < rowsAbove; ++offset) {
                if (getCard(pos - (offset << 3)) == -1) {
                    shift = shift + -27 * (GameScreen.moveAnimTime - 75) / 75;
                    break;
                }
            }
        }

        return shift;
    }

    private static int computeHorizontalShift(final int pos) {
        int shift = 0;
        int col;

        // The two middle columns, 3 and 4, never slide sideways.
        if ((col = pos % 8) >= 3 && col <= 4) {
            return shift;
        }

        int empty;
        final int lastRowCell = cellCount() - 8 + col;
        boolean selected;
        // Selected cells probe the first row and unselected ones the last row.
        final int start = (selected = isSelected(pos)) ? col : lastRowCell;
        // Outer columns scan toward the middle: the left side up to column 3, the right side up to
        // column 4. Column 0 checks 0..3 and column 7 checks 7, 6, 5 and 4.
        int columnsToMiddle = col > 4 ? col - 4 : 4 - col;
        int steps = col > 4 ? columnsToMiddle + 1 : columnsToMiddle;
        final int direction = col > 4 ? -1 : 1;

        for (int step = 0; step < steps; ++step) {
            if (getCard(start + direction * step) == -1) {
                empty = 1;
                // A column found empty in the probe row counts only if every row in it is empty or
                // belongs to the other group. With zero rows it counts as empty.
                for (int row = 0; row < rowCount(); ++row) {
                    if (selected) {
                        empty = getCard((row << 3) + col + direction * step) != -1 && !isNotSelected((row << 3) + col + direction * step) ? 0 : 1;
                    } else {
                        empty = getCard((row << 3) + col + direction * step) != -1 && !isSelected((row << 3) + col + direction * step) ? 0 : 1;
                    }

                    if (empty == 0) {
                        break;
                    }
                }
                if (empty != 0) {
                    // Slides one column width (28) toward the middle, fading to 0 as moveAnimTime
                    // reaches 75, like the vertical shift.
                    shift = 0 + direction * 28 * (GameScreen.moveAnimTime - 75) / 75;
                    break;
                }
            }
        }

        return shift;
    }

    // Board frame: corners, edge strips and the strips below (and optionally above) the board.
    private static void drawBoardFrame() {
        final int left = 8 + GameScreen.boardShakeX;
        final int top = GameScreen.boardTopY + GameScreen.boardShakeY;
        // The board is 8 columns of 28 (224 wide) by rowCount() rows of 27.
        final int height = rowCount() * 27;
        final int sideWidth = GameScreen.getSpriteWidth(870);
        final int edgeHeight = GameScreen.getSpriteHeight(871);
        GameScreen.drawSprite(869, left, top, 40, 0);
        GameScreen.drawSprite(869, left + 224, top, 36, 4);
        GameScreen.fillTiles(871, left, top - edgeHeight, 224, GameScreen.getSpriteHeight(871));
        GameScreen.drawSprite(869, left, top + height, 24, 5);
        GameScreen.drawSprite(869, left + 224, top + height, 20, 2);
        GameScreen.fillTilesClipped(871, left, top + height, 224, GameScreen.getSpriteHeight(871), 5);
        GameScreen.fillTiles(870, left - sideWidth, top, GameScreen.getSpriteWidth(870), height);
        GameScreen.fillTilesClipped(870, left + 224, top, GameScreen.getSpriteWidth(870), height, 4);
        final int stripX = 8 + GameScreen.boardShakeX;
        // The strip below follows compactFooter and the one above follows compactHeader, matching
        // the clips used for the hand and opponent icons.
        GameScreen.fillTiles(918, stripX, GameScreen.boardTopY + rowCount() * 27 + GameScreen.boardShakeY, 224, GameScreen.compactFooter ? 13 : 18);
        if (GameScreen.gameMode == 3 || GameScreen.gameMode == 4) {
            final int stripTop = GameScreen.boardTopY + GameScreen.boardShakeY;
            final int stripHeight = GameScreen.compactHeader ? 13 : 18;
            GameScreen.fillTiles(918, stripX, stripTop - stripHeight, 224, stripHeight);
        }
    }

    private static void drawCursorBlock() {
        // The icon stays hidden while a landed block's clear animation still runs, that is while
        // moveAnimTime is under 75.
        if (GameScreen.boardInPlay && !GameScreen.roundOver && (!GameScreen.moveInProgress || GameScreen.moveAnimTime >= 75)) {
            final int cellX = 8 + GameScreen.boardShakeX + (GameScreen.itemCode + GameScreen.cursorSlideX * 28) + GameScreen.platformX;
            final int cellY = GameScreen.boardTopY + (GameScreen.optionValues[3] == 1 ? 0 : GameScreen.buttonY) + GameScreen.itemTimer + GameScreen.boardShakeY + GameScreen.platformY + GameScreen.cursorSlideY * 27;
            int sprite = 734;
            if (GameScreen.playType == 2 && GameScreen.bossStageKind == 5 && GameScreen.pathBlocked) {
                ++sprite;
            }
            // This centres a larger sprite on the 28 x 27 cell. A 36-wide sprite starts 4 pixels
            // left of the cell.
            final int x = cellX - (GameScreen.getSpriteWidth(sprite) - 28 >> 1);
            final int y = cellY - (GameScreen.getSpriteHeight(sprite) - 27 >> 1);
            drawSprite(sprite, x, y, 20, 0);
            if (GameScreen.cardHeld) {
                drawSprite(GameScreen.specialCardSpriteBase + GameScreen.pendingPowerUp, x, y, 20, 0);
            }
            if (GameScreen.pendingAchievement29) {
                int centerX = x + (GameScreen.getSpriteWidth(sprite) >> 1);
                int centerY = y + (GameScreen.getSpriteHeight(sprite) >> 1);
                for (int side = 0; side < 4; ++side) {
                    int arrowX = centerX;
                    int arrowY = centerY;
                    int anchor;
                    // The anchors are sums of Graphics constants: 6 is LEFT|VCENTER, 17
                    // TOP|HCENTER, 10 RIGHT|VCENTER and 33 BOTTOM|HCENTER. Each arrow therefore
                    // sits just outside one edge.
                    if (side == 0) {
                        arrowX = centerX + (GameScreen.getSpriteWidth(sprite) >> 1);
                        anchor = 6;
                    } else if (side == 1) {
                        arrowY = centerY + (GameScreen.getSpriteHeight(sprite) >> 1);
                        anchor = 17;
                    } else if (side == 2) {
                        arrowX = centerX - (GameScreen.getSpriteWidth(sprite) >> 1);
                        anchor = 10;
                    } else {
                        arrowY = centerY - (GameScreen.getSpriteHeight(sprite) >> 1);
                        anchor = 33;
                    }
                    drawSprite(919, arrowX, arrowY, anchor, side);
                }
            }
        }
    }

    private static void drawRowBelowBoard() {
        // The hand row is hidden on panel 1 unless movesLeft is 1 or the mode 2, class 5 case
        // applies.
        if (GameScreen.gameMode != 1 || GameScreen.movesLeft == 1 || GameScreen.playType == 2 && GameScreen.bossStageKind == 5) {
            final int y = GameScreen.boardTopY + rowCount() * 27 + GameScreen.boardShakeY;
            // Drawing is clipped to the strip below the board. Afterwards the clip is reset to the
            // full 240 x 320 screen, not to any earlier clip.
            setClip(0, y, SCREEN_WIDTH, GameScreen.compactFooter ? 13 : 18);
            for (int i = 0; i < 8; ++i) {
                if (i < GameScreen.bottomRowDealt) {
                    final int x = 8 + i * 28 + GameScreen.boardShakeX;
                    int sprite = 0;
                    // Codes below 16 use cardSpriteBase, 16..31 use specialCardSpriteBase (except 27, which uses
                    // card27Sprite), 32 uses bonusCardSprite and 48 uses sprite 717. Any other code draws
                    // sprite 0.
                    if (GameScreen.bottomRowQueue[i] < 16) {
                        sprite = GameScreen.cardSpriteBase + GameScreen.bottomRowQueue[i];
                    } else if (GameScreen.bottomRowQueue[i] < 32) {
                        if (GameScreen.bottomRowQueue[i] == 27) {
                            sprite = GameScreen.card27Sprite;
                        } else {
                            sprite = GameScreen.specialCardSpriteBase + (GameScreen.bottomRowQueue[i] - 16);
                        }
                    } else if (GameScreen.bottomRowQueue[i] == 32) {
                        sprite = GameScreen.bonusCardSprite;
                    } else if (GameScreen.bottomRowQueue[i] == 48) {
                        sprite = 717;
                    }
                    drawSprite(sprite, x, y, 20, 0);
                }
            }
            setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
    }

    private static void drawRowAboveBoard() {
        final int top = GameScreen.boardTopY + GameScreen.boardShakeY;
        final int stripHeight = GameScreen.compactHeader ? 13 : 18;
        setClip(0, top - stripHeight, SCREEN_WIDTH, stripHeight);
        for (int i = 0; i < 8; ++i) {
            if (i < GameScreen.topRowDealt) {
                final int x = 8 + i * 28 + 1;
                int sprite = 0;
                // Unlike the hand row, every code from 16 up except 27 maps to specialCardSpriteBase + (code
                // - 16).
                if (GameScreen.topRowQueue[i] < 16) {
                    sprite = GameScreen.cardSpriteBase + GameScreen.topRowQueue[i];
                } else if (GameScreen.topRowQueue[i] == 27) {
                    sprite = GameScreen.card27Sprite;
                } else {
                    sprite = GameScreen.specialCardSpriteBase + (GameScreen.topRowQueue[i] - 16);
                }
                // Anchor 36 is BOTTOM|LEFT, so the icons sit above the board top, inside the
                // clipped strip.
                drawSprite(sprite, x, top, 36, 0);
            }
        }
        setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    private static void drawTopStrip() {
        final int boardTop = GameScreen.boardTopY;
        if (GameScreen.compactHeader) {
            // The 112-wide middle span starts at 64, so it is centred on x = 120 before boardShakeX.
            final int x = 64 + GameScreen.boardShakeX;
            final int y = boardTop + GameScreen.boardShakeY;
            drawSprite(850, x, y, 40, 0);
            fillTiles(851, x, y - GameScreen.getSpriteHeight(850), 112, GameScreen.getSpriteHeight(850));
            drawSprite(852, x + 112, y, 36, 0);
            return;
        }
        final int x = 64 + GameScreen.boardShakeX;
        final int y = boardTop + GameScreen.boardShakeY;
        drawSprite(842, x, y, 40, 5);
        fillTilesClipped(844, x, y - GameScreen.getSpriteHeight(842), 112, GameScreen.getSpriteHeight(842), 5);
        drawSprite(845, x + 112, y, 36, 5);
    }

    private static void drawBottomStrip() {
        final int boardBottom = GameScreen.boardTopY + rowCount() * 27;
        if (GameScreen.compactFooter) {
            final int x = 64 + GameScreen.boardShakeX;
            final int y = boardBottom + GameScreen.boardShakeY;
            drawSprite(847, x, y, 24, 0);
            fillTiles(848, x, y, 112, GameScreen.getSpriteHeight(847));
            drawSprite(849, x + 112, y, 20, 0);
            return;
        }
        final int x = 64 + GameScreen.boardShakeX;
        final int y = boardBottom + GameScreen.boardShakeY;
        drawSprite(843, x, y, 24, 0);
        fillTiles(844, x, y, 112, GameScreen.getSpriteHeight(842));
        drawSprite(846, x + 112, y, 20, 0);
    }

    private static void drawPicker() {
        if (GameScreen.pickerAnimType == -1) {
            return;
        }

        final int x = 26 + GameScreen.boardShakeX;
        final int y = 60 + (20 + GameScreen.boardShakeY);
        int panelX = x;
        int panelY = y;
        int panelWidth = 188;
        int panelHeight = 200;
        boolean showCells = true;

        final int animType = GameScreen.pickerAnimType;
        final int stage = GameScreen.pickerAnimStage;
        final int length = GameScreen.pickerAnimLength;
        int t = GameScreen.pickerAnimTime;

        if (stage > 0) {
            // Type 1 runs the scale backwards, so the panel shrinks instead of growing.
            if (animType == 1) {
                t = length - t;
            }

            // Scale is 10-bit fixed point, with 1024 as full size. t = length / 2 gives 512, so
            // the panel is 94 x 100. pickerAnimLength must not be 0 while pickerAnimStage is above 0.
            final int scale = (t << 10) / length;
            final int centerX = x + 94;
            final int centerY = y + 100;

            if (stage == 1) {
                panelWidth = scale * 188 >> 10;
                panelHeight = scale * 200 >> 10;
                panelX = centerX - (panelWidth >> 1);
                panelY = centerY - (panelHeight >> 1);
            }
            // While any stage runs, the cells stay hidden, but only stage 1 resizes the panel.
            showCells = false;
        } else if (t < 500) {
            // Decaying wobble of the panel size
            final int amplitude = 500 - t >> 5;
            // Amplitude drops from 15 at t = 0 to 0 at t = 500. The index advances 2 entries per t
            // and wraps at 512. The +128 offset is a quarter of that wrap, so the height swings
            // out of phase with the width.
            final int wobbleW = sineTable[t << 4 >> 3 & 0x1ff] * amplitude >> 12;
            final int wobbleH = sineTable[(t << 4 >> 3) + 128 & 0x1ff] * amplitude >> 12;

            panelWidth = wobbleW + 188;
            panelHeight = wobbleH + 200;
            // Shifting by half the wobble keeps the panel centred on its resting box.
            panelX = x - (wobbleW >> 1);
            panelY = y - (wobbleH >> 1);
        }

        // When this condition holds, four cells are drawn on 52-pixel spacing around the centre.
        // Otherwise a full 3x3 grid on 58-pixel spacing is drawn.
        if (GameScreen.playType != 2 && peekScreen() != 2064 || GameScreen.upgradesOwned[0] != 1) {
            for (int i = 0; i < GameScreen.pickerRowCount * 3; ++i) {
                // This passes only odd indices, the edge-middle slots 1, 3, 5 and 7.
                if ((i % 2 != 0 || i == 4) && i != 4) {
                    drawPanel(879, 120 + i % 3 * 52 - 58 + 6 - 29 - 2, y + 94 + i / 3 * 52 - 58 + 6 - 29 - 2, 62, 66, true);
                }
            }

            fillTiles(883, 88, y + 94 + 55 - 58 + 3 - 29 - 3, 61, 61);
        } else {
            drawPanel(879, panelX, panelY, panelWidth, panelHeight, true);
        }

        if (showCells) {
            for (int i = 0; i < GameScreen.pickerRowCount * 3; ++i) {
                int cellX;
                int cellY;
                if ((GameScreen.playType != 2 && peekScreen() != 2064 || GameScreen.upgradesOwned[0] != 1) && i != 4) {
                    // In the four-cell layout only indices 0..3 and the centre 4 are placed, and
                    // higher ones are skipped.
                    if (i > (GameScreen.playType != 2 && peekScreen() != 2064 || GameScreen.upgradesOwned[0] != 1 ? 4 : 8)) {
                        continue;
                    }
                    // Index i maps to slot 2i + 1. i = 0 lands on column 1, row 0, at x = 120 + 52
                    // - 58 + 6 = 120 and y + 42.
                    cellX = 120 + ((i << 1) + 1) % 3 * 52 - 58 + 6;
                    cellY = y + 94 + ((i << 1) + 1) / 3 * 52 - 58 + 6;
                } else {
                    // Slot 4 is the centre, at x = 120 in both layouts.
                    cellX = 120 + i % 3 * 58 - 58;
                    cellY = y + 94 + i / 3 * 58 - 58;
                }

                if (i != 4) {
                    drawSprite(888, cellX, cellY, 3, 0);

                    // The centre slot holds no icon, so slots past it read heldPowerUpKinds one lower
                    // and are shown up to powerUpCount + 1.
                    if (i < GameScreen.powerUpCount || i > 4 && i < GameScreen.powerUpCount + 1) {
                        final int icon = i < 4 ? GameScreen.heldPowerUpKinds[i] : GameScreen.heldPowerUpKinds[i - 1];
                        final int sprite;

                        if (GameScreen.playType != 2 && peekScreen() != 2064 || GameScreen.upgradesOwned[0] != 1) {
                            if (((i << 1) + 1) % 3 == GameScreen.pickerColumn && ((i << 1) + 1) / 3 == GameScreen.pickerRow) {
                                sprite = icon + 897;
                            } else {
                                sprite = icon + 9;
                            }
                        } else if (i % 3 == GameScreen.pickerColumn && i / 3 == GameScreen.pickerRow) {
                            sprite = icon + 897;
                        } else {
                            sprite = icon + 9;
                        }
                        drawSprite(sprite, cellX, cellY, 3, 0);
                    }
                } else {
                    drawSprite(890, cellX, cellY, 3, 0);
                }
            }

            final int cursorX;
            final int cursorY;
            if (GameScreen.playType != 2 && peekScreen() != 2064 || GameScreen.upgradesOwned[0] != 1) {
                // The cursor uses the spacing of the layout chosen above, so pickerColumn and pickerRow
                // address slots on that grid.
                cursorX = 120 + GameScreen.pickerColumn * 52 - 58 + 6;
                cursorY = y + 94 + GameScreen.pickerRow * 52 - 58 + 6;
            } else {
                cursorX = 120 + GameScreen.pickerColumn * 58 - 58;
                cursorY = y + 94 + GameScreen.pickerRow * 58 - 58;
            }

            drawSprite(889, cursorX, cursorY, 3, 0);
        }
    }

    private static void spawnBursts() {
        resetNodes();
        // Twenty bursts start at the same point, and goalMet selects type 1 instead of 3.
        for (int i = 0; i < 20; ++i) {
            if (goalMet) {
                spawnBurst(120, liftTarget, 1, 6);
            } else {
                spawnBurst(120, liftTarget, 3, 6);
            }
        }
    }

    // Draws a character made of animated parts; screen 2101 adds per-character offsets
    // and the lift animation.
    private static void drawCharacter(final int id, int x, int y, final int screenId, final boolean highlight) {
        if (screenId == 2101) {
            // Offsets are stored as x, y pairs, so in screen 2101 id must be at least 1 and (id - 1)
            // * 2 + 1 must lie inside characterOffsets.
            x += GameScreen.characterOffsets[id - 1 << 1];
            y += GameScreen.characterOffsets[(id - 1 << 1) + 1];
        }
        int lift = 0;
        // Only the character matching beatenBoss rises, and only while bossRiseActive in screen 2101. lift
        // is subtracted from y.
        if (screenId == 2101 && GameScreen.bossRiseActive && id == GameScreen.beatenBoss) {
            lift = lerp(0, 320, GameScreen.bossRiseTime, 2000);
        }
        if (id == 1) {
            // frame steps every 100 of doorY through 0..7, and step runs 0..12 over each 800.
            // bob follows step for frames 0..4 and mirrors it after. doorY 450 gives frame 4,
            // step 7 and bob 7.
            final int frame = GameScreen.doorY / 100 % 8;
            final int step = GameScreen.doorY % 800 >> 6;
            final int bob = frame <= 4 ? step : 12 - step;
            // Sprites 1108 + frame go behind the body and 1100 + frame over it, so draw order sets
            // the layering. Both are left out while lifting.
            if (screenId != 2101 || !GameScreen.bossRiseActive) {
                drawAligned(frame + 1108, x, y, 3, 0);
            }
            drawAligned(1099, x, y - bob - lift, 3, 0);
            if (screenId != 2101 || !GameScreen.bossRiseActive) {
                drawAligned(frame + 1100, x, y, 3, 0);
            }
            if (highlight) {
                drawAligned(921, x, y, 3, 0);
            }
        } else if (id == 2) {
            for (int part = 0; part < 10; ++part) {
                final int sprite = part + 1121;
                // Each part's phase is offset by 32 * part + 16 * (part % 5) table entries, so the
                // parts bob out of step.
                int dy = sineTable[4 * GameScreen.doorY + (part << 8) + (part % 5 << 7) >> 3 & 0x1ff] << 9 >> 8 >> 11;
                if (screenId == 2101 && GameScreen.bossRiseActive) {
                    // Lower part indices rise further, so the figure pulls apart while lifting.
                    dy = (dy - lift) - lift / (1 + part / 2);
                }
                drawAligned(sprite, x, y + dy, 3, 0);
                if (highlight) {
                    if (part == 7) {
                        drawAligned(923, x, y + dy, 3, 0);
                    } else if (part == 9) {
                        drawAligned(924, x, y + dy, 3, 0);
                    }
                }
            }
        } else if (id == 5) {
            for (int part = 0; part < 10; ++part) {
                final int sprite = part + 1161;
                int dy = sineTable[4 * GameScreen.doorY + (part << 8) + (part % 5 << 7) >> 3 & 0x1ff] << 9 >> 8 >> 11;
                if (screenId == 2101 && GameScreen.bossRiseActive) {
                    int extra = 0;
                    // The extra lift ranges from a quarter down to a thirty-second of lift per
                    // part, so the parts drift apart as they rise.
                    if (part == 6) {
                        extra = lift >> 2;
                    } else if (part == 2 || part == 4 || part == 7) {
                        extra = lift >> 3;
                    } else if (part == 1 || part == 3 || part == 8) {
                        extra = lift >> 4;
                    } else if (part == 0 || part == 5 || part == 9) {
                        extra = lift >> 5;
                    }
                    dy -= lift + extra;
                }
                drawAligned(sprite, x, y + dy, 3, 0);
            }
        } else if (id == 100) {
            for (int part = 0; part < 10; ++part) {
                final int sprite = part + 957;
                // Shifting by 9 instead of 8 halves this character's bob compared with the others.
                final int dy = sineTable[4 * GameScreen.doorY + (part << 8) + (part % 5 << 7) >> 3 & 0x1ff] << 9 >> 9 >> 11;
                drawAligned(sprite, x, y + dy, 10, 0);
                if (highlight && part == 6) {
                    drawAligned(967, x, y + dy, 10, 0);
                }
            }
        } else if (id == 3) {
            for (int part = 0; part < 20; ++part) {
                final int sprite = part + 1131;
                int dy;
                if (sprite == 1134 || sprite == 1138 || sprite == 1142 || sprite == 1145) {
                    // spawnCount carries 12 fraction bits. The factor over 256 gives each part
                    // group its own amplitude, from 280/256 to 500/256 of the base.
                    dy = 280 * GameScreen.spawnCount >> 8 >> 12;
                    if (screenId == 2101 && GameScreen.bossRiseActive) {
                        dy -= lift + (lift >> 3);
                    }
                } else if (sprite == 1133 || sprite == 1137 || sprite == 1141 || sprite == 1146) {
                    dy = 330 * GameScreen.spawnCount >> 8 >> 12;
                    if (screenId == 2101 && GameScreen.bossRiseActive) {
                        dy -= lift + (lift >> 4);
                    }
                } else if (sprite == 1132 || sprite == 1136 || sprite == 1140 || sprite == 1147 || sprite == 1149 || sprite == 1143) {
                    dy = 410 * GameScreen.spawnCount >> 8 >> 12;
                    if (screenId == 2101 && GameScreen.bossRiseActive) {
                        if (sprite != 1149 && sprite != 1143) {
                            dy -= lift + (lift >> 5);
                        } else {
                            dy -= lift + (lift >> 2);
                        }
                    }
                } else if (sprite == 1131 || sprite == 1135 || sprite == 1139 || sprite == 1148) {
                    dy = 500 * GameScreen.spawnCount >> 8 >> 12;
                    if (screenId == 2101 && GameScreen.bossRiseActive) {
                        dy -= lift + (lift >> 6);
                    }
                } else {
                    dy = GameScreen.spawnCount >> 12;
                    if (screenId == 2101 && GameScreen.bossRiseActive) {
                        dy -= lift + (lift >> 2);
                    }
                }
                drawAligned(sprite, x, y + dy, 3, 0);
            }
            if (highlight) {
                for (int part = 0; part < 3; ++part) {
                    final int sprite = part + 929;
                    final int dy;
                    if (part == 2) {
                        dy = GameScreen.spawnCount >> 12;
                    } else {
                        dy = 410 * GameScreen.spawnCount >> 8 >> 12;
                    }
                    drawAligned(sprite, x, y + dy, 3, 0);
                }
            }
        } else if (id == 4) {
            for (int part = 0; part < 10; ++part) {
                final int sprite = part + 1151;
                // A phase speed of 8 per doorY makes this character bob twice as fast as the
                // others.
                int dy = sineTable[8 * GameScreen.doorY + (part << 8) + (part % 5 << 7) >> 3 & 0x1ff] << 9 >> 8 >> 11;
                if (screenId == 2101 && GameScreen.bossRiseActive) {
                    int extra = 0;
                    if (part == 4 || part == 6) {
                        extra = lift >> 2;
                    } else if (part == 5 || part == 2 || part == 7) {
                        extra = lift >> 3;
                    } else if (part == 1 || part == 8) {
                        extra = lift >> 4;
                    } else if (part == 0 || part == 9) {
                        extra = lift >> 5;
                    } else if (part == 3) {
                        extra = lift >> 6;
                    }
                    dy -= lift + extra;
                }
                drawAligned(sprite, x, y + dy, 3, 0);
                if (part == 5 && highlight) {
                    drawAligned(935, x, y + dy, 3, 0);
                }
            }
        }
    }

    // Draws the two-part marker; the first part may carry an indicator above it.
    private static void drawMarker(final int x, final int y, final int anchor, final boolean showIndicator) {
        for (int i = 0; i < 2; ++i) {
            // Each part is phased 48 * (i + 1) entries into the 512-entry wrap.
            final int dy = sineTable[3 * GameScreen.switchCount + (i + 1 << 8) + (i + 1 << 7) >> 3 & 0x1ff] << 9 >> 8 >> 11;
            if (i == 0 && showIndicator) {
                int indicator = -1;
                int raise = 0;
                if (GameScreen.lowHealth) {
                    // The thresholds are 20, 40 and 60 in units of 4096. Past 60 << 12 no
                    // indicator is drawn.
                    if (GameScreen.markerOffsetY < 81920) {
                        indicator = 0;
                    } else if (GameScreen.markerOffsetY < 163840) {
                        indicator = 1;
                    } else if (GameScreen.markerOffsetY < 245760) {
                        indicator = 2;
                    }
                    // This is negated here and subtracted below, so the indicator moves down by
                    // markerOffsetY >> 12.
                    raise = -(GameScreen.markerOffsetY >> 12);
                } else {
                    final int magnitude = abs(dy);
                    // Without the HUD the indicator follows the bob: 2 while dy is negative, 0
                    // otherwise, and 1 near rest where |dy| < 2.
                    indicator = (dy < 0 ? -1 : 1) == -1 ? 2 : 0;
                    if (magnitude < 2) {
                        indicator = 1;
                    }
                }
                if (indicator > -1) {
                    drawSprite(indicator + 1067, x, y + 15 - raise, anchor, 0);
                }
            }
            final int sprite = i == 0 ? 510 : 502;
            drawAligned(sprite, x, y + dy, anchor, 0);
            if (i == 1) {
                // The 518 overlay appears only when mode is 0. The variants at sprite +
                // secondCustomChoice or sprite + mode appear only when those are above 0.
                if (GameScreen.mode == 0) {
                    drawAligned(518, x, y + dy, anchor, 0);
                }
                drawAligned(501, x, y + dy, anchor, 0);
            }
            if (i == 0 && GameScreen.secondCustomChoice > 0) {
                drawAligned(sprite + GameScreen.secondCustomChoice, x, y + dy, anchor, 0);
            } else if (i == 1 && GameScreen.mode > 0) {
                drawAligned(sprite + GameScreen.mode, x, y + dy, anchor, 0);
            }
        }
    }

    // Tiles a sprite over the rectangle x, y, width, height with frame 0; the clip cuts the
    // last row and column of tiles.
    private static void fillTiles(final int id, final int x, final int y, final int width, final int height) {
        fillTilesClipped(id, x, y, width, height, 0);
    }

    /*
     * 游戏界面类，实现游戏所有整体游戏逻辑、画面展示等。
     */

	/**
	 * Draws a panel centred on x and y: a cap sprite at each end, with the frame before it tiled
	 * across the middle. For example, width 180 with 20 px caps leaves a 140 px middle starting at
	 * x - 90 + 20.
	 */
	private static void drawFramedPanel(int x, int y, int width,
			boolean highlighted) {
		int capFrame = (highlighted ? 43 : 41);
		int capWidth = getSpriteWidth(capFrame);
		// The panel height comes from the middle frame, not from the cap.
		int panelHeight = getSpriteHeight(capFrame - 1);
		int left = x - (width >> 1);
		int top = y - (panelHeight >> 1);

		drawSprite(capFrame, left, top, 20, 0);

		int centerHeight = panelHeight;
		int centerWidth = width - capWidth * 2;
		int centerY = top;
		int centerX = left + capWidth;
		int centerFrame = capFrame - 1;

		// The current clip is saved because the middle is drawn under a narrowed clip that must be
		// undone.
		int savedClipX = currentClipX;
		int savedClipY = currentClipY;
		int savedClipWidth = currentClipWidth;
		int savedClipHeight = currentClipHeight;

		scratchRect[0] = savedClipX;
		scratchRect[1] = savedClipY;
		scratchRect[2] = savedClipWidth;
		scratchRect[3] = savedClipHeight;

		// 将裁剪区域收缩到中间区域内
		for (int i = 0; i < 2; i++) {
			// i = 0 handles the horizontal axis and i = 1 the vertical. The far edge is pulled in
			// to the middle's end first, then the near edge is pushed to its start.
			int boundary = (i == 0 ? centerX : centerY) + (i == 0 ? centerWidth : centerHeight);
			if ((boundary = scratchRect[i] + scratchRect[i + 2] - boundary) > 0) {
				scratchRect[i + 2] -= boundary;
			}
			if ((boundary = (i == 0 ? centerX : centerY) - scratchRect[i]) > 0) {
				scratchRect[i] += boundary;
				scratchRect[i + 2] -= boundary;
			}
		}

		// If the current clip does not overlap the middle, nothing is tiled.
		if (scratchRect[2] > 0 && scratchRect[3] > 0) {
			setClip(scratchRect[0], scratchRect[1], scratchRect[2], scratchRect[3]);
			int tileW = getSpriteWidth(centerFrame);
			int tileH = getSpriteHeight(centerFrame);
			// The last tile may run past the middle; the clip cuts it off so it does not cover the
			// right cap.
			for (int cy = centerY; cy < centerY + centerHeight; cy += tileH) {
				for (int cx = centerX; cx < centerX + centerWidth; cx += tileW) {
					drawSprite(centerFrame, cx, cy, 20, 0);
				}
			}
		}

		// Restored before the right cap is drawn, because the cap lies outside the middle area and
		// would otherwise be clipped away.
		setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
		drawSprite(capFrame, left + width - capWidth, top, 20, 4);
	}

	private static void drawTitleBar() {
		drawSprite(8, 120, 240, 17, 0);
	}

	private static void drawBackdrop(int frameId) {
		if (frameId == -1) { // -1: 整屏渐变
			fillGradientRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 755138, 16777215, 80);
			return;
		}
		// moveStep counts in 1/4096 px, so 409600 gives a 100 px band and values below 4096
		// draw nothing.
		int bandHeight = moveStep >> 12;
		if (bandHeight > 0) {
			fillGradientRect(0, 0, SCREEN_WIDTH, bandHeight, 755138, 12377839, 40);
		}
	}

	/**
	 * 按当前面板计算可选项数量并构建滚动选择菜单。
	 *
	 * @param rebuild      为 true 时校正选中位置并保存存档
	 * @param keepPos      是否保留各面板的滚动位置
	 * @param updateIndex  未使用
	 */
	private static void prepareMenu(boolean rebuild, boolean keepPos, boolean updateIndex) {
		levelListEmpty = false;
		trapDelay = 1;
		switch (gameMode) {
			case 0:
				// Panels 0 to 4 show one entry past the unlocked level, capped at 20. levelsCleared 4
				// gives 5 entries, and 25 gives 20.
				trapDelay = min(levelsCleared[gameMode] + 1, 20);
				break;
			case 1:
				trapDelay = min(levelsCleared[gameMode] + 1, 20);
				break;
			case 2:
				trapDelay = min(levelsCleared[gameMode] + 1, 20);
				break;
			case 3:
				trapDelay = min(levelsCleared[gameMode] + 1, 20);
				break;
			case 4:
				trapDelay = min(levelsCleared[gameMode] + 1, 20);
				break;
			case 5:
				// Panels 5 and 6 always have one entry, and are marked empty unless their boss
				// flag is exactly 1. While empty, startSelectedLevel does nothing.
				if (world1SpecialFound != 1) {
					levelListEmpty = true;
				}
				trapDelay = 1;
				break;
			case 6:
				if (world3SpecialFound != 1) {
					levelListEmpty = true;
				}
				trapDelay = 1;
				break;
			default:
				break;
		}
		if (!keepPos) {
			for (int i = 0; i < 5; i++) {
				// Every slot gets the current panel's count, not its own.
				panelListPositions[i] = min(levelsCleared[gameMode] + 1, 20);
			}
		}
		/* 布局初始化 */
		mapButtonPressed = false;
		layoutMainMenu();

		/* 保存存档或恢复滚动位置 */
		if (rebuild) {
			if (roundLevel >= 0) {
				int previousIndex = roundLevel;
				// roundLevel is pulled back to the last entry when it is past the end.
				if (roundLevel >= trapDelay) {
					roundLevel = trapDelay - 1;
				}
				jumpTo(0, previousIndex);
			}
			// Every rebuild saves, after the layout has been made.
			saveGameData();
		} else if (gameMode < 5) {
			jumpTo(0, panelListPositions[gameMode]);
		}
	}

	private static void layoutMainMenu() {
		int itemCount = trapDelay;
		reset();
		// Row height is a quarter more than the item height, so 32 gives 40.
		trapDamage = getFramedRowHeight() + (getFramedRowHeight() >> 2);

		// The list's y is at most 200, leaving room below for one item and a block at least 36 px
		// tall.
		int listY = min(SCREEN_HEIGHT - max(getFontHeight(1024), 36) - getFramedRowHeight(), 200);
		addList(0, itemCount, false, true, 5, 20, 30, listY, 180, trapDamage);

		getFontHeight(1024);
		int arrowY = 20 + (getFontHeight(1024) >> 1);
		addTouchArea(1, null, 5, 6, 0, arrowY, 37, 42);
		addTouchArea(2, null, 5, 10, SCREEN_WIDTH, arrowY, 37, 42);
		addTouchArea(3, null, 5, 33, 120, listY, 42, 42);
		addTouchArea(4, null, 5, 17, 120, listY + trapDamage, 42, 42);
		addTouchArea(5, null, 5, 3, 0, 0, 1, 1);

		setTopPriority(1);
		setTopPriority(2);
		setTopPriority(5);
	}

	private static void startSelectedLevel() {
		if (!levelListEmpty) {
			distance = 0;
			roundLevel = getSelectedIndex(0);
			playType = 1;
			advanceScreen();
		}
	}

	private static void resetGameData() {
		completedWorlds = 0;
		currentWorld = 0;
		currentNode = 0;
		coinCount = 0;
		powerUpCount = 0;
		earnedAwards = 0;
		achievementsLow = 0;
		achievementsHigh = 0;
		coinBalance = 0;
		fill(heldPowerUps, 0);
		fill(clearedNodeBits, 0);
		fill(unlockedNodeBits, 0);
		fill(worldSpecialFound, 0);
		fill(powerUpSlots, 0);
		fill(upgradesOwned, 0);
		fill(bestScores, 0);
		mode = 0;
		secondCustomChoice = 0;
		// Set after the fill above, which would otherwise clear it. The first entry starts at 1.
		unlockedNodeBits[0] = 1;
		fill(levelsCleared, 0);
		world1SpecialFound = 0;
		world3SpecialFound = 0;
		eventState = 0;
		seenEventBits = 0;
		captureCounter = 0;
		pathsOpened = 0;
		resetEvent();
		resetMapState();
	}

	/**
	 * 从 RMS 记录 "col" 读取全部游戏存档字段，字段顺序与 {@link #saveGameData()} 对应。
	 *
	 * @return false = "col" 记录不存在；否则为 true
	 */
	private static boolean loadGameData() {
		// Resetting first means a missing record, or one that ends early, leaves defaults in every
		// field not yet read.
		resetGameData();
		byte[] data = loadRecord("col");
		if (data == null) {
			return false;
		}
		try {
			saveInput = new ByteArrayInputStream(data);
			saveDataInput = new DataInputStream(saveInput);

			// Field order and widths must match saveGameData exactly, and the record is 266 bytes.
			// readByte sign-extends, so the byte fields only round-trip values from -128 to 127.
			currentWorld = saveDataInput.readByte();
			currentNode = saveDataInput.readByte();
			coinCount = saveDataInput.readByte();
			powerUpCount = saveDataInput.readByte();
			completedWorlds = saveDataInput.readInt();
			earnedAwards = saveDataInput.readInt();
			achievementsLow = saveDataInput.readInt();
			achievementsHigh = saveDataInput.readInt();
			coinBalance = saveDataInput.readInt();

			for (int i = 0; i < 14; ++i) {
				clearedNodeBits[i] = saveDataInput.readInt();
			}
			for (int i = 0; i < 7; ++i) {
				unlockedNodeBits[i] = saveDataInput.readInt();
			}
			for (int i = 0; i < 11; ++i) {
				heldPowerUps[i] = saveDataInput.readByte();
			}
			for (int i = 0; i < 7; ++i) {
				worldSpecialFound[i] = saveDataInput.readByte();
			}
			for (int i = 0; i < 7; ++i) {
				bestScores[i] = saveDataInput.readInt();
			}
			for (int i = 0; i < 7; ++i) {
				levelsCleared[i] = saveDataInput.readInt();
			}

			mode = saveDataInput.readInt();
			secondCustomChoice = saveDataInput.readInt();

			for (int i = 0; i < 5; ++i) {
				upgradesOwned[i] = saveDataInput.readInt();
			}
			for (int i = 0; i < 8; ++i) {
				powerUpSlots[i] = saveDataInput.readInt();
			}

			eventState = saveDataInput.readInt();
			world1SpecialFound = saveDataInput.readInt();
			world3SpecialFound = saveDataInput.readInt();
			seenEventBits = saveDataInput.readInt();
			captureCounter = saveDataInput.readInt();
			pathsOpened = saveDataInput.readInt();

			saveInput = null;
			saveDataInput = null;
		} catch (Exception e) {
			// 忽略读取异常，保留已读入的数据
		}
		// A read failure part way through still returns true. Fields read so far are kept and the
		// rest stay at their defaults.
		return true;
	}

	/**
	 * 将当前游戏状态写入 RMS 记录 "col"，字段顺序与 {@link #loadGameData()} 完全对应。
	 * @see #loadGameData() 读取逻辑
	 */
	private static void saveGameData() {
		try {
			saveOutput = new ByteArrayOutputStream();
			saveDataOutput = new DataOutputStream(saveOutput);

			// writeByte keeps only the low 8 bits of these four values, and of heldPowerUps and
			// worldSpecialFound below.
			saveDataOutput.writeByte(currentWorld);
			saveDataOutput.writeByte(currentNode);
			saveDataOutput.writeByte(coinCount);
			saveDataOutput.writeByte(powerUpCount);
			saveDataOutput.writeInt(completedWorlds);
			saveDataOutput.writeInt(earnedAwards);
			saveDataOutput.writeInt(achievementsLow);
			saveDataOutput.writeInt(achievementsHigh);
			saveDataOutput.writeInt(coinBalance);

			for (int i = 0; i < 14; ++i) {
				saveDataOutput.writeInt(clearedNodeBits[i]);
			}
			for (int i = 0; i < 7; ++i) {
				saveDataOutput.writeInt(unlockedNodeBits[i]);
			}
			for (int i = 0; i < 11; ++i) {
				saveDataOutput.writeByte(heldPowerUps[i]);
			}
			for (int i = 0; i < 7; ++i) {
				saveDataOutput.writeByte(worldSpecialFound[i]);
			}
			for (int i = 0; i < 7; ++i) {
				saveDataOutput.writeInt(bestScores[i]);
			}
			for (int i = 0; i < 7; ++i) {
				saveDataOutput.writeInt(levelsCleared[i]);
			}

			saveDataOutput.writeInt(mode);
			saveDataOutput.writeInt(secondCustomChoice);

			for (int i = 0; i < 5; ++i) {
				saveDataOutput.writeInt(upgradesOwned[i]);
			}
			for (int i = 0; i < 8; ++i) {
				saveDataOutput.writeInt(powerUpSlots[i]);
			}

			saveDataOutput.writeInt(eventState);
			saveDataOutput.writeInt(world1SpecialFound);
			saveDataOutput.writeInt(world3SpecialFound);
			saveDataOutput.writeInt(seenEventBits);
			saveDataOutput.writeInt(captureCounter);
			saveDataOutput.writeInt(pathsOpened);

			byte[] record = saveOutput.toByteArray();
			saveOutput = null;
			saveDataOutput = null;
			saveRecord("col", record);
		} catch (Exception e) {
			// 忽略写入异常
		}
	}

	/**
	 * 在 playType 为 2 时开始一个目标检测。
	 *
	 * @param type  目标类型（0~5）
	 * @param value 该类型使用的参数
	 */
	private static void startGoal(int type, int value) {
		// Goals only start while playType is 2. Otherwise the previous goal state is left
		// untouched.
		if (playType == 2) {
			goalElapsed = 0;
			goalFailed = false;
			goalMet = false;
			goalActive = true;
			goalKind = type;
			sweepActive = false;
			switch (type) {
				case 0:
					goalTimeLimit = value;
					return;
				case 1:
					goalRow = value;
					sweepLeft = 0;
					sweepRight = 0;
					return;
				case 2:
					goalRow = value;
					return;
				case 3:
					goalCount = value;
					return;
				case 4:
					return;
				case 5:
					goalLimit = value;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 推进目标计时并检测完成条件，同时更新行扫过效果。
	 */
	private static void updateGoal(int delta) {
		if (goalActive) {
			goalElapsed += delta;
			if (!goalMet && !goalFailed) {
				int emptyCells = 0;
				switch (goalKind) {
					case 0:
						if (goalElapsed >= goalTimeLimit) {
							goalFailed = true;
						}
						break;
					case 1:
						// 目标行出现格子时触发，并从该列向两侧扫过
						for (int col = 0; col < 8; col++) {
							// The board is 8 columns wide, so row 2, column 3 is cell 19.
							int cell = (goalRow << 3) + col;
							// Cells -1 and 48 both count as vacant here, but case 2 below treats
							// only -1 as empty.
							if (getCard(cell) != -1 && getCard(cell) != 48) {
								goalFailed = true;
								sweepActive = true;
								// Both sweeps start at the centre of the hit column, at 150 units
								// per column. For column 3, left is 525 and right is 675, and both
								// map to x = 106 below.
								sweepLeft = (col + 1) * 150 - 75;
								sweepRight = (8 - col) * 150 - 75;
								break;
							}
						}
						break;
					case 2:
						// 目标行全部为空时触发
						for (int col = 0; col < 8 && getCard((goalRow << 3) + col) == -1; col++) {
							emptyCells++;
						}
						if (emptyCells == 8) {
							goalFailed = true;
						}
						break;
					case 3:
						if (fuel >= goalCount) {
							// Count goals set goalMet rather than goalFailed, and
							// either flag stops further checks. Type 4 has no check here.
							goalMet = true;
						}
						break;
					case 5:
						if (counterScore > goalLimit) {
							goalFailed = true;
						}
						break;
					default:
						break;
				}
			}
			if (sweepActive) {
				// The sweep ends one tick after both sides have reached zero.
				if (sweepLeft == 0 && sweepRight == 0) {
					sweepActive = false;
					return;
				}
				sweepLeft -= delta;
				sweepRight -= delta;
				// Rows are 27 px apart, so row 0 puts the effect at boardTopY + 27.
				int rowY = boardTopY + (goalRow + 1) * 27;
				if (sweepLeft < 0) {
					sweepLeft = 0;
				} else {
					// Columns are 28 px wide starting at x = 8, so sweepLeft 525 gives 8 + 28 *
					// 525 / 150 = 106. As sweepLeft falls to 0, the effect moves to x = 8.
					addSparkSprite(8 + 28 * sweepLeft / 150, rowY);
				}
				if (sweepRight < 0) {
					sweepRight = 0;
					return;
				}
				// Mirrors the left sweep, moving towards x = 232, the right edge of the eighth
				// column.
				addSparkSprite(232 - 28 * sweepRight / 150, rowY);
			}
		}
	}

	/**
	 * 界面 2069 进入子界面 2，其他界面回到 0。
	 */
	private static void selectPageForScreen(int screenId) {
		if (screenId == 2069) {
			shopPage = 2;
		} else {
			shopPage = 0;
		}
		onBuyPage = false;
	}

	/**
	 * 按 {@link #shopPage} 布局子界面：滚动菜单及左右按钮。
	 */
	private static void buildStageScreen() {
		onBuyPage = false;
		reset();
		setScreenCommands(peekScreen());
		if (shopPage == 1) {
			addList(3, 11, true, false, 5, 20, 30, 70, 180, 80);
			boostScrollSpeed(3, 1536);
			setFastScroll(3, 300);
			addTouchArea(6, null, 5, 20, 10, 70, 220, 80);
			selectById(3);
			showCaption(labels[250]);
			setCaptionStyle(0);
			captionMargins[0] = 134;
			captionMargins[1] = 108;
			captionMargins[2] = 26;
			captionMargins[3] = 26;
			setCaptionMargins(captionMargins, 15);
			captionStateY[10] = 0;
			captionStateX[10] = 0;
			// Only choices 1 and 3 allow buying; choices 0 and 2 leave onBuyPage false.
			onBuyPage = true;
		} else if (shopPage == 2) {
			// Option rows have 3 + eventState + 1 entries, so 4 with no failures. drawSlotRow wraps
			// its index with the same count.
			addList(4, 3 + eventState + 1, true, false, 5, 20, 30, 95, 180, 80);
			jumpTo(4, mode);
			setFastScroll(4, 300);
			addList(5, 3 + eventState + 1, true, false, 5, 20, 30, 175, 180, 80);
			jumpTo(5, secondCustomChoice);
			setFastScroll(5, 300);
			boostScrollSpeed(4, 1536);
			boostScrollSpeed(5, 1536);
			selectById(4);
		} else if (shopPage == 3) {
			addList(9, 5, true, false, 5, 20, 30, 70, 180, 80);
			boostScrollSpeed(9, 1536);
			setFastScroll(9, 300);
			selectById(9);
			hideCaption();
			showCaption(labels[261]);
			setCaptionStyle(0);
			captionMargins[0] = 176;
			captionMargins[1] = 60;
			captionMargins[2] = 26;
			captionMargins[3] = 26;
			setCaptionMargins(captionMargins, 15);
			captionStateY[10] = 0;
			captionStateX[10] = 0;
			onBuyPage = true;
		}
		int leftButtonX = 0;
		int leftButtonY = 0;
		int rightButtonX = 0;
		int rightButtonY = 0;
		if (shopPage != 0) {
			if (shopPage == 1) {
				leftButtonX = 10;
				leftButtonY = 91;
				rightButtonX = 230;
				rightButtonY = 91;
			} else if (shopPage == 2) {
				leftButtonX = 10;
				leftButtonY = 95 + getSpriteHeight(1034) / 4;
				rightButtonX = 230;
				rightButtonY = 95 + getSpriteHeight(1034) / 4;
			} else if (shopPage == 3) {
				leftButtonX = 10;
				leftButtonY = 97;
				rightButtonX = 230;
				rightButtonY = 97;
			}
			if (shopPage == 2) {
				// Choice 2 has two rows, so each row gets its own pair of arrow buttons, at y 135
				// and 200.
				addTouchArea(10, null, 5, 3, 10, 135, 42, 42);
				addTouchArea(11, null, 5, 3, 230, 135, 42, 42);
				addTouchArea(12, null, 5, 3, 10, 200, 42, 42);
				addTouchArea(13, null, 5, 3, 230, 200, 42, 42);
			} else {
				addTouchArea(10, null, 5, 3, leftButtonX, leftButtonY, 42, 42);
				addTouchArea(11, null, 5, 3, rightButtonX, rightButtonY, 42, 42);
			}
			resumeRequested = true;
		} else {
			resumeRequested = false;
		}
		layoutTouchAreas(peekScreen());
	}

	/**
	 * 选中项变化时刷新标题。
	 */
	private static void refreshStageTitle() {
		if (shopPage == 1 || shopPage == 3) {
			shopItemIndex = getSelectedIndex((shopPage == 1) ? 3 : 9);
			// 选项发生变化
			if (shownShopItem != shopItemIndex) {
				playSoundEffect(2, 1, 1);
				if (shopPage == 1) {
					hideCaption();
					// Titles for choice 1 start at labels[250] and titles for choice 3 at
					// labels[261], one per entry.
					showCaption(labels[250 + shopItemIndex]);
					setCaptionStyle(0);
					captionMargins[0] = 134;
					captionMargins[1] = 108;
					captionMargins[2] = 26;
					captionMargins[3] = 26;
					setCaptionMargins(captionMargins, 15);
					captionStateY[10] = 0;
					captionStateX[10] = 0;
				} else if (shopPage == 3) {
					hideCaption();
					showCaption(labels[261 + shopItemIndex]);
					setCaptionStyle(0);
					captionMargins[0] = 176;
					captionMargins[1] = 60;
					captionMargins[2] = 26;
					captionMargins[3] = 26;
					setCaptionMargins(captionMargins, 15);
					captionStateY[10] = 0;
					captionStateX[10] = 0;
				}
				shownShopItem = shopItemIndex;
			}
		}
	}

	/**
	 * 按索引（0~2）返回对应的文字。
	 */
	private static String stageLabel(int id) {
		if (id == 0) {
			return labels[246];
		} else if (id == 1) {
			return labels[247];
		} else if (id == 2) {
			return labels[248];
		}
		// Any id other than 0 to 2 yields null.
		return null;
	}

	private static void handleTransition(int screenId) {
		// leavePending is cleared here, so a pending transition is handled at most once.
		if (!leavePending) {
			return;
		}
		leavePending = false;
		// Leaving from choice 0, or from choice 2 on screen 2069, saves and pops the screen. Any
		// other choice returns to choice 0.
		if (shopPage == 0 || (screenId == 2069 && shopPage == 2)) {
			saveGameData();
			popScreen();
			reset();
			// If the revealed screen is touchScreenId, it is resumed rather than entered again.
			if (peekScreen() == touchScreenId) {
				refreshScreen();
			} else {
				enterScreen(peekScreen());
			}
			// A confirmed choice empties the module mask, so the tables are read again.
			if (screenId == 2069 && reloadOnLeave) {
				loadedModules = 0;
				loadTables();
			}
		} else if (shopPage == 1 || shopPage == 2 || shopPage == 3) {
			shopPage = 0;
			hideCaption();
			resetMenu();
			buildStageScreen();
		}
	}

	/**
	 * 绘制横向滚动的选项行。
	 */
	private static void drawSlotRow(int listId, int center, int scrollFraction, int scrollShift, int baseY) {
		int priceWidth;
		int savedClipX = currentClipX;
		int savedClipY = currentClipY;
		int savedClipW = currentClipWidth;
		int savedClipH = currentClipHeight;

		if (listId == 3) {
			setClip(20, 35, 200, 275);
			int centerY = baseY + (getSpriteHeight(9) >> 1);
			for (int i = center - 2; i <= center + 2; ++i) {
				// Five entries are drawn 70 px apart around the selection. The scroll offset is
				// scrollFraction * 70 shifted right by scrollShift, so scrollFraction 128 with
				// shift 8 moves 35 px.
				int offsetX = (i - center) * 70 - ((scrollFraction * 70) >> scrollShift);
				int index;
				// Java % keeps the dividend's sign, so -1 % 11 is -1, which is wrapped to 10.
				if ((index = i % 11) < 0) {
					index += 11;
				}
				if (index == 10) {
					drawSprite(19, offsetX + 120, centerY, 3, 0);
				} else {
					drawSprite(index + 9, offsetX + 120, centerY, 3, 0);
				}
				// The price shows only once the centre entry has stopped moving.
				if (i == center && offsetX == 0) {
					int price = shopPrices[index];
					String priceStr = new StringBuffer().append("").append(price).toString();
					// The icon and price text together span priceWidth px, centred on the 240 px
					// screen. Text 20 px wide gives priceWidth 36, with the icon starting at x 102
					// and the text ending at 138.
					priceWidth = 11 + measureText(5, priceStr) + 5;
					drawSprite(500, (SCREEN_WIDTH - priceWidth) >> 1, 103 + (getFontHeight(5) >> 1), 6, 0);
					drawText(5, priceStr, (priceWidth + SCREEN_WIDTH) >> 1, 103, 24);
				}
			}
		} else if (listId == 4) {
			setClip(20, 40, 200, 240);
			int startY = baseY;
			for (int i = center - 2; i <= center + 2; ++i) {
				int offsetX = (i - center) * 70 - ((scrollFraction * 70) >> scrollShift);
				int index;
				if ((index = i % (3 + eventState + 1)) < 0) {
					index += (3 + eventState + 1);
				}
				int rowY = startY + ((short) packedSize(1034) >> 1);
				if (index == center && 4 == activeSpriteId()) {
					drawAligned(1042, 120, rowY, 3, 0);
				}
				drawAligned(1034, offsetX + 120, rowY, 3, 0);
				drawAligned(1033, offsetX + 120, rowY, 3, 0);
				if (index == 0) {
					// Entry 0 uses frame 1073 instead of 1034, which is already drawn as the slot
					// background.
					drawAligned(1073, offsetX + 120, rowY, 3, 0);
				} else {
					drawAligned(index + 1034, offsetX + 120, rowY, 3, 0);
				}
			}
		} else if (listId == 5) {
			setClip(20, 40, 200 + 8, 240);
			int startY = baseY + 0;
			for (int i = center - 2; i <= center + 2; ++i) {
				int offsetX = (i - center) * 70 - ((scrollFraction * 70) >> scrollShift);
				int index;
				if ((index = i % (3 + eventState + 1)) < 0) {
					index += (3 + eventState + 1);
				}
				if (index == center && 5 == activeSpriteId()) {
					drawAligned(1043, 120, startY, 3, 0);
				}
				drawAligned(1044, offsetX + 120, startY, 3, 0);
				drawAligned(index + 1044, offsetX + 120, startY, 3, 0);
			}
		} else if (listId == 9) {
			setClip(20, 35, 200, 275);
			int centerY = baseY + (getSpriteHeight(1052) >> 1);
			for (int i = center - 2; i <= center + 2; ++i) {
				int offsetX = (i - center) * 70 - ((scrollFraction * 70) >> scrollShift);
				int index;
				if ((index = i % 5) < 0) {
					index += 5;
				}
				drawSprite(index + 1052, offsetX + 120, centerY, 3, 0);
				if (i == center && offsetX == 0) {
					// Entries whose upgradesOwned value is 0 show the price 200; the others show
					// labels[249].
					if (upgradesOwned[index] == 0) {
						String priceStr = new StringBuffer().append("").append(200).toString();
						priceWidth = 11 + measureText(5, priceStr) + 5;
						drawSprite(500, (SCREEN_WIDTH - priceWidth) >> 1, baseY + 55 + 5, 20, 0);
						drawText(5, priceStr, (priceWidth + SCREEN_WIDTH) >> 1, baseY + 55 + 2, 24);
					} else {
						drawText(0, labels[249], 120, baseY + 55 + 2, 17);
					}
				}
			}
		}
		// Restores the clip that was saved on entry.
		setClip(savedClipX, savedClipY, savedClipW, savedClipH);
	}

	/**
	 * Fills x, y, width, height with steps horizontal bands that fade from topColor to
	 * bottomColor. Band edges are rounded down, so a band may be empty when steps exceeds the
	 * height.
	 */
	private static void fillGradientRect(int x, int y, int width, int height, int topColor,
			int bottomColor, int steps) {
		for (int i = 0; i < steps; i++) {
			int bandTop = y + height * i / steps;
			int bandBottom = y + height * (i + 1) / steps;
			if (bandBottom <= bandTop) {
				continue;
			}
			// percent runs from 0 on the first band to 256 on the last; the red-blue and green
			// parts are mixed apart, as elsewhere in the class.
			int percent = steps > 1 ? (i << 8) / (steps - 1) : 0;
			int color = ((((topColor & 0xff00ff) * (256 - percent)
					+ (bottomColor & 0xff00ff) * percent) & 0xff00ff00)
					| (((topColor & 0xff00) * (256 - percent)
					+ (bottomColor & 0xff00) * percent) & 0xff0000)) >> 8;
			bufferGraphics.setColor(color);
			bufferGraphics.fillRect(x, bandTop, width, bandBottom - bandTop);
		}
	}

	/**
	 * Lays the caption box out again from four margins, as a screen change does: the margins go
	 * to entries 5 to 8 of both scroll arrays and flags to entry 4, then both axes are laid out.
	 */
	private static void setCaptionMargins(int[] margins, int flags) {
		captionStateY[4] = flags;
		for (int index = 0; index < 4; index++) {
			captionStateY[index + 5] = margins[index];
			captionStateX[index + 5] = margins[index];
		}
		layoutCaptionAxis(1);
		layoutCaptionAxis(0);
	}

	/**
	 * Opens the caption box with text, laid out in the default font within the current margins.
	 * The box takes the keys until activateFocused closes it; its time (entry 12) starts at 0.
	 */
	private static void showCaption(String text) {
		captionText = text;
		captionStateX[9] = 0;
		captionStateX[10] = 0;
		captionStateX[12] = 0;
		captionFocused = true;
		layoutCaptionAxis(1);
		layoutCaptionAxis(0);
	}

	/**
	 * Sets the caption box style in entry 15. On screen 2149 a style other than 4 keeps taps from
	 * passing through the open box.
	 */
	private static void setCaptionStyle(int boxStyle) {
		captionStateX[15] = boxStyle;
	}

	/**
	 * Closes the caption box; entry 9 at -1 marks it closed.
	 */
	private static void hideCaption() {
		captionStateX[9] = -1;
	}

    private static void handleShopKey(int key) {
        // On page 2, once confirmed, any key commits both selections and nothing else is handled.
        if (shopPage == 2 && shopConfirmed) {
            confirmSelection();
            return;
        }
        if (shopPage == 1) {
            if (key == 3) {
                int unit = getTargetIndex(3);
                // The unit cap is 8 only when upgrade 0 is owned and either mode 2 or screen 2064
                // applies; otherwise it is 4.
                if (powerUpCount < (playType != 2 && peekScreen() != 2064 || upgradesOwned[0] != 1 ? 4 : 8) && coinBalance >= shopPrices[unit]) {
                    addItem(unit);
                    playSoundEffect(14, 1, 1);
                    coinBalance -= shopPrices[unit];
                }
            } else if (key == 10) {
                scrollPrevious(3);
            } else if (key == 11) {
                scrollNext(3);
            }
        } else if (shopPage == 3) {
            if (key == 9) {
                int upgrade = getTargetIndex(9);
                // Each upgrade costs 200 and can be bought only once.
                if (upgradesOwned[upgrade] == 0 && coinBalance >= 200) {
                    upgradesOwned[upgrade] = 1;
                    playSoundEffect(14, 1, 1);
                    coinBalance -= 200;
                }
            } else if (key == 10) {
                scrollPrevious(9);
            } else if (key == 11) {
                scrollNext(9);
            }
        }
        // Keys 10 and 11 also reach here after moving the page 1 or page 3 list, so list 4 moves
        // with them.
        if (key == 10) {
            scrollPrevious(4);
            return;
        }
        if (key == 11) {
            scrollNext(4);
            return;
        }
        if (key == 12) {
            scrollPrevious(5);
            return;
        }
        if (key == 13) {
            scrollNext(5);
        }
    }

    private static void confirmSelection() {
        mode = getTargetIndex(4);
        secondCustomChoice = getTargetIndex(5);
        reloadOnLeave = true;
    }

    private static void checkEvents() {
        // Event 17 runs once, after the opening event has been flagged, and only while no drag is
        // in progress.
        if (!eventRunning && (seenEventBits & 1 << 17) == 0 && (seenEventBits & 1) != 0 && (scrollOffsetX == 0 && scrollOffsetY == 0)) {
            seenEventBits |= 1 << 17;
            startEvent(17);
        }
        // A world event that starts ends this check for the frame.
        if (!bossRiseActive && startWorldEvent(currentWorld)) {
            return;
        }
        if (peekScreen() == 2101) {
            // 0x80 and 0x400 are the flags of world events 7 and 10. Each message is shown once
            // and saved at once.
            if ((seenEventBits & 0x80) != 0 && optionValues[6] != 1) {
                dirX = 0;
                optionValues[6] = 1;
                pushScreen(2162);
                saveOptions();
            } else if ((seenEventBits & 0x400) != 0 && optionValues[7] != 1) {
                dirX = 1;
                optionValues[7] = 1;
                pushScreen(2162);
                saveOptions();
            }
        }
        if (isWorldCompleted(6)) {
            startStoryEvent(false);
        }
    }

    private static void enterNode() {
        int node = getFirstNode(currentWorld) + currentNode;
        int type = nodeTable[node * 11 + 2];
        distance = 0;
        // Types below 7 are normal stages and 15 to 19 boss stages with bossStageKind 1 to 5. Type 7
        // opens screen 2064, and types 10 and 11 jump to the node stored at slot 10 or 8.
        if (type < 7) {
            gameMode = type;
            roundLevel = nodeTable[node * 11 + 3];
            playType = 2;
            bossStageKind = -1;
            advanceScreen();
        } else if (type > 14 && type < 21) {
            if (type == 15 || type == 16 || type == 17 || type == 18 || type == 19) {
                gameMode = nodeTable[node * 11 + 3];
                bossStageKind = type - 14;
                resetBossStage();
                playType = 2;
                advanceScreen();
            }
        } else if (type == 7) {
            pushScreen(2064);
        } else if (type == 10) {
            currentNode = nodeTable[node * 11 + 10];
            movingAlongPath = true;
            thirstLevel = 1;
        } else if (type == 11) {
            currentNode = nodeTable[node * 11 + 8];
            movingAlongPath = true;
            thirstLevel = 1;
        }
        // Any pending reveal is dropped, whichever type was entered.
        revealTarget = -1;
    }

    private static void clearNode(boolean skipped, boolean hard) {
        int node = getFirstNode(currentWorld) + currentNode;
        int x = nodeTable[node * 11];
        int y = nodeTable[node * 11 + 1];
        markerTargetX = x;
        markerTargetY = y;
        revealTarget = -1;
        hardClear = hard;
        // Adds 5 more gold in mode 2 when upgrade 2 is owned.
        coinBalance += stageReward + (playType == 2 && upgradesOwned[2] == 1 ? 5 : 0);
        clearedNode = node;
        int world = getWorld(node);
        int next = nodeTable[node * 11 + 6];
        int left = nodeTable[node * 11 + 4];
        int right = nodeTable[node * 11 + 5];
        if (!isNodeUnlocked(world, left)) {
            left = -1;
        }
        if (!isNodeUnlocked(world, right)) {
            right = -1;
        }
        drawShadow = false;
        if (!isNodeUnlocked(world, next)) {
            drawShadow = true;
            // The first pass marks only the tiles of the node being opened with 0 and hides every
            // other tile with -1. It must run before the second pass, which overwrites the
            // neighbour tiles.
            for (int tile = 0; tile < 2891; tile++) {
                int tileWorld = tileInfo[tile] >> 8 & 0xff;
                int tileNode = tileInfo[tile] >> 16 & 0xff;
                if (world == tileWorld && next == tileNode) {
                    tileStates[tile] = 0;
                } else {
                    tileStates[tile] = -1;
                }
            }
            // Locked neighbours were set to -1 above and no tile node is -1, so only unlocked left
            // or right neighbours get state 64.
            for (int tile = 0; tile < 2891; tile++) {
                int tileWorld = tileInfo[tile] >> 8 & 0xff;
                int tileNode = tileInfo[tile] >> 16 & 0xff;
                if (world == tileWorld && (left == tileNode && isNodeUnlocked(tileWorld, tileNode) || right == tileNode && isNodeUnlocked(tileWorld, tileNode))) {
                    tileStates[tile] = 64;
                    markGridNeighbours(tile);
                }
            }
            revealGrowTime = 0;
            revealWorld = world;
            tileRevealActive = true;
            mapScrollX = 0;
            revealDebrisTime = 500;
            dialogChoice = true;
            // Opening a path from a stage of type 2 does not count toward pathsOpened.
            if (gameMode != 2) {
                pathsOpened++;
            }
        }
        int cleared = clearedNode;
        int clearedWorld = getWorld(cleared);
        int index = getNodeInWorld(cleared);
        int target = nodeTable[cleared * 11 + 6];
        if (!isNodeUnlocked(clearedWorld, target)) {
            int first = getFirstNode(clearedWorld);
            // World 6 has no successor, so 89, the end of the node table, bounds the search.
            int last = clearedWorld >= 6 ? 89 : getFirstNode(clearedWorld + 1);
            for (int candidate = first; candidate < last; candidate++) {
                // Records the type 8 node whose left or right link is the newly opened target;
                // finishReveal hands it on to gateParticleNode.
                if ((nodeTable[candidate * 11 + 4] == target || nodeTable[candidate * 11 + 5] == target) && nodeTable[candidate * 11 + 2] == 8) {
                    pendingGateNode = candidate;
                    break;
                }
            }
        }
        // The target is marked unlocked only after the gate search above, which runs only while
        // the target is still locked.
        unlockedNodeBits[clearedWorld] |= 1 << target;
        int bit = 1 << index;
        clearedNodeBits[clearedWorld << 1] |= bit;
        if (hardClear) {
            clearedNodeBits[(clearedWorld << 1) + 1] |= bit;
        }
        int type = nodeTable[cleared * 11 + 2];
        // Nodes 27 and 53 are the last nodes of worlds 2 and 4, so clearing them finishes the
        // world just as a boss does.
        if (type > 14 && type <= 19 || cleared == 27 || cleared == 53) {
            completedWorlds |= 1 << currentWorld;
            if (type > 14 && type <= 19) {
                beatenBoss = type - 14;
            }
            // Sets bits 0 to 30, unlocking every node index of the world.
            unlockedNodeBits[currentWorld] = Integer.MAX_VALUE;
            // Opens node 0 of the next world only if none of its nodes are unlocked yet, so
            // progress already made there is kept.
            if (currentWorld < 6 && unlockedNodeBits[currentWorld + 1] < 1) {
                unlockedNodeBits[currentWorld + 1] = 1;
            }
        }
        thirstLevel = 1;
    }

    /**
     * A cleared stage starts the path reveal from clearedNode, which clearNode set. A lost one
     * only moves the marker back, and only for boss nodes.
     */
    private static void onStageEnd(boolean cleared) {
        if (cleared) {
            int node = clearedNode;
            int world = getWorld(node);
            int target = nodeTable[node * 11 + 6];
            int type = nodeTable[node * 11 + 2];
            if (type > 14 && type <= 19 || node == 27 || node == 53) {
                int x = nodeTable[node * 11];
                int y = nodeTable[node * 11 + 1];
                if (type > 14 && type <= 19) {
                    if (type - 14 == 1) {
                        for (int particle = 0; particle < 40; particle++) {
                            int screenX = (mapViewX >> 12) + x;
                            int screenY = (mapViewY >> 12) + y;
                            // Positions are 12-bit fixed point. 25 << 12 moves the spread 25
                            // pixels left of the node, and each nextRandom() % 50 adds a
                            // whole-pixel offset.
                            addTimedNode(30, 300, (screenX << 12) - (25 << 12) + (nextRandom() % 50 << 12),
                                    (screenY << 12) - (nextRandom() % 50 << 12), -2048 * 50 - 2048 * (nextRandom() % 50), 0, 0);
                        }
                    }
                    bossRiseActive = true;
                    playSoundEffect(15, 1, 1);
                    bossRiseTime = 0;
                }
            }
            // & binds before |, so this packs world and target; world 2, target 5 gives 0x20005.
            revealTarget = world << 16 & ~0xffff | target & 0xffff;
            int segments = 0;
            // 372 covers 186 pairs of pathSegments, the same walk countPaths makes with an explicit
            // length.
            for (int k = 0; k < 372; k += 2) {
                int segment = pathSegments[k + 1];
                if (world == segment >> 24 && target == segment << 8 >> 24) {
                    segments++;
                }
            }
            // Each matching path segment adds 200 to a base of 200, so 3 segments give 800.
            messageX = segments * 200 + 200;
            // With no tile reveal running, the reveal finishes at once.
            if (!tileRevealActive) {
                finishReveal();
            }
            return;
        }
        int node = getFirstNode(currentWorld) + currentNode;
        int type = nodeTable[node * 11 + 2];
        if ((type == 15 || type == 16 || type == 17 || type == 18 || type == 19) && !isNodeCleared(node, 1)) {
            // After a loss at an uncleared boss node, the player is put back one node, or two for
            // type 16, and the marker follows.
            node--;
            if (type == 16) {
                node--;
            }
            clearedNode = node;
            int x = nodeTable[node * 11];
            int y = nodeTable[node * 11 + 1];
            markerTargetX = x;
            markerTargetY = y;
            currentNode = getNodeInWorld(node);
        }
    }

    private static void finishReveal() {
        int node = clearedNode;
        int world = getWorld(node);
        int type = nodeTable[node * 11 + 2];
        if (type > 14 && type <= 19 || node == 27 || node == 53) {
            startWorldEvent(world);
        }
        // The gate found by clearNode is handed on here and reset for the next stage.
        gateParticleNode = pendingGateNode;
        pendingGateNode = -1;
        gateParticleTime = 2000;
        int current = getFirstNode(currentWorld) + currentNode;
        int next = nodeTable[current * 11 + 6];
        // Hints depend on the type of any node whose left or right link is the next node. Hint 26
        // shows only while captionStateX[9] is -1 or less.
        if (isNodeUnlocked(currentWorld, next)) {
            int hintWorld = currentWorld;
            int first = getFirstNode(hintWorld);
            int last = hintWorld >= 6 ? 89 : getFirstNode(hintWorld + 1);
            for (int candidate = first; candidate < last; candidate++) {
                if (nodeTable[candidate * 11 + 4] == next || nodeTable[candidate * 11 + 5] == next) {
                    int candidateType = nodeTable[candidate * 11 + 2];
                    if (candidateType == 7) {
                        tryUnlock(27);
                    } else if (candidateType == 8) {
                        if (captionStateX[9] <= -1) {
                            tryUnlock(26);
                        }
                    } else if (candidateType == 15) {
                        tryUnlock(8);
                    }
                }
            }
        }
    }

    private static void spawnNodeParticles(int node) {
        if (node > -1) {
            int x = nodeTable[node * 11] << 12;
            int y = nodeTable[node * 11 + 1] << 12;
            // 81920 is 20 << 12, 40960 is 10 << 12 and 245760 is 60 << 12. Particles therefore
            // start 20 pixels left of and 10 pixels below the node before the random offsets.
            addTimedNode(20, 1200, x - 81920 + (nextRandom() % 40 << 12), y + 40960 - (nextRandom() % 20 << 12),
                    -245760 - (3 * (nextRandom() % 20) << 12), 200, 0);
        }
    }

    private static int countPaths(int world, int node, int length) {
        int count = 0;
        for (int k = 0; k < length; k += 2) {
            int segment = pathSegments[k + 1];
            if (world == segment >> 24 && node == segment << 8 >> 24) {
                count++;
            }
        }
        return count;
    }

    private static int getImageArea(int id) {
        return getSpriteWidth(id) * getSpriteHeight(id);
    }

    /**
     * Example: world 2 gives offset + 579, world 3 gives offset + 560.
     */
    private static int worldTileFrame(int world, int offset) {
        if (world == 0) {
            return offset + 525;
        }
        if (world == 1) {
            return offset + 1077 - 22;
        }
        if (world <= 3) {
            int frame = offset + 601 - 41;
            if (world == 2) {
                frame += 19;
            }
            return frame;
        }
        if (world <= 5) {
            return offset + 626 - 61;
        }
        return offset + 679 - 75;
    }

    /**
     * True when at least one of the left and right links is unlocked; a link of -1 counts as
     * locked.
     */
    private static boolean hasUnlockedNeighbour(int node) {
        int world = getWorld(node);
        if (!isNodeUnlocked(world, nodeTable[node * 11 + 4]) && !isNodeUnlocked(world, nodeTable[node * 11 + 5])) {
            return false;
        }
        return true;
    }

    /**
     * Worlds start at nodes 0, 8, 17, 28, 41, 54 and 70, and 89 ends the table. getWorld and
     * getNodeInWorld repeat these bounds and must change with them.
     */
    private static int getFirstNode(int world) {
        if (world == 1) {
            return 8;
        }
        if (world == 2) {
            return 17;
        }
        if (world == 3) {
            return 28;
        }
        if (world == 4) {
            return 41;
        }
        if (world == 5) {
            return 54;
        }
        if (world == 6) {
            return 70;
        }
        if (world > 6) {
            return 89;
        }
        return 0;
    }

    private static int getWorld(int node) {
        if (node < 8) {
            return 0;
        }
        if (node < 17) {
            return 1;
        }
        if (node < 28) {
            return 2;
        }
        if (node < 41) {
            return 3;
        }
        if (node < 54) {
            return 4;
        }
        if (node < 70) {
            return 5;
        }
        return 6;
    }

    /**
     * Example: node 30 lies in world 3 at index 2.
     */
    private static int getNodeInWorld(int node) {
        if (node < 8) {
            return node;
        }
        if (node < 17) {
            return node - 8;
        }
        if (node < 28) {
            return node - 17;
        }
        if (node < 41) {
            return node - 28;
        }
        if (node < 54) {
            return node - 41;
        }
        if (node < 70) {
            return node - 54;
        }
        return node - 70;
    }

    // clearLevel 1 checks the normal clear only, any other clearLevel needs both clears
    private static boolean isNodeCleared(int node, int clearLevel) {
        int world = getWorld(node);
        int index = getNodeInWorld(node);
        if (clearLevel == 1) {
            if ((clearedNodeBits[world << 1] & 1 << index) != 0) {
                return true;
            }
            return false;
        }
        if ((clearedNodeBits[world << 1] & 1 << index) != 0 && (clearedNodeBits[(world << 1) + 1] & 1 << index) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isNodeUnlocked(int world, int index) {
        if (index == -1) {
            return false;
        }
        // Java keeps only the low five bits of a shift count, so node indices must stay below 32
        // for each to have its own bit.
        int bit = 1 << index;
        if ((bit & unlockedNodeBits[world]) == bit) {
            return true;
        }
        return false;
    }

    /**
     * World 0 counts only while it is the current world. Any other world also counts once the
     * previous world is completed.
     */
    private static boolean isWorldAvailable(int world) {
        if (world == 0) {
            if (currentWorld == world) {
                return true;
            }
            return false;
        }
        if (!isWorldCompleted(world - 1) && currentWorld != world) {
            return false;
        }
        return true;
    }

    private static boolean isWorldCompleted(int world) {
        int bit = 1 << world;
        if ((bit & completedWorlds) == bit) {
            return true;
        }
        return false;
    }

    /**
     * Scroll fields are left as they are.
     */
    private static void resetEvent() {
        eventPhase = 0;
        eventCaptionIndex = 0;
        eventCaptionCount = 0;
        eventId = 0;
        eventFrame = 0;
        eventProgress = 0;
        eventPhaseStart = 0;
        eventRunning = false;
        lowHealth = false;
        cameraEventActive = false;
        cameraDecayTime = 0;
    }

    private static void finishEvent() {
        eventCaptionCount = captionStepCount(eventId);
        // Events 0 and 1 and camera events are not completed here. captureCounter counts only events
        // whose duration is above 1.
        if (eventId != 0 && eventId != 1 && !isCameraEvent(eventId)) {
            advanceEventCaption(eventId);
            if (captionStepCount(eventId) > 1) {
                captureCounter++;
            }
        }
        eventPhaseStart = screenTime;
        eventProgress = 0;
        eventFrame = 0;
        cameraDecayTime = 0;
    }

    private static void startEvent(int id) {
        eventId = id;
        eventCaptionIndex = 0;
        if (id == 1) {
            eventPhase = 1;
        } else {
            isCameraEvent(id);
            eventPhase = 2;
        }
        eventPhaseStart = screenTime;
        eventCaptionCount = captionStepCount(id);
        eventRunning = true;
        pushScreen(2149);
    }

    private static boolean startStoryEvent(boolean opening) {
        if (eventRunning) {
            return false;
        }
        int bitIndex = opening ? 0 : 1;
        // The closing event also needs bit 16, the flag of world event 16. Each story event starts
        // only once.
        if (!opening && (seenEventBits & 0x10000) == 0) {
            return false;
        }
        if ((seenEventBits & 1 << bitIndex) == 0) {
            seenEventBits |= 1 << bitIndex;
            if (opening) {
                startEvent(0);
                lowHealth = true;
            } else {
                clearKeys();
                playMusic(7, 0);
                startEvent(1);
            }
            return true;
        }
        return false;
    }

    private static boolean startWorldEvent(int world) {
        if (eventRunning) {
            return false;
        }
        for (int step = 0; step < 3; step++) {
            // Only steps 0 and 2 run. Step 0 needs node 0 with no drag in progress and never fires
            // in worlds 3 or 5; step 2 needs the world completed.
            if (step == 0 && currentWorld < 110 || step == 2) {
                if (step == 0) {
                    if (currentNode != 0 || scrollOffsetX != 0 || scrollOffsetY != 0) {
                        continue;
                    }
                    if (world == 3 || world == 5) {
                        return false;
                    }
                }
                if (step == 2) {
                    if (!isWorldCompleted(world)) {
                        return false;
                    }
                    if ((world == 2 || world == 3) && !isWorldCompleted(3)) {
                        return false;
                    }
                    if ((world == 4 || world == 5) && !isWorldCompleted(5)) {
                        return false;
                    }
                }
                // Example: group 1, step 2 gives id 7. Ids outside 2 to 16 are never started.
                int id = 2 + worldGroup(world) * 3 + step;
                if ((seenEventBits & 1 << id) == 0 && id >= 2 && id <= 16) {
                    seenEventBits |= 1 << id;
                    startEvent(id);
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean startCameraEvent(int group) {
        // Camera events take ids 3, 6, 9, 12 and 15 for groups 1 to 5, the step 1 slots that
        // startWorldEvent never starts.
        startEvent(eventId = (group - 1) * 3 + 3);
        savedScrollX = mapViewX;
        savedScrollY = mapViewY;
        if (eventId != 15) {
            // Converts to 12-bit fixed point the scroll that puts the focus point at pixel (205,
            // 192).
            eventTargetX = (205 - cameraNodeX) << 12;
            eventTargetY = (192 - cameraNodeY) << 12;
            int deltaX = mapViewX - eventTargetX;
            int deltaY = mapViewY - eventTargetY;
            eventBaseX = eventId == 3 ? eventTargetX : mapViewX;
            eventBaseY = eventTargetY;
            mapViewX = eventId == 3 ? eventTargetX : mapViewX;
            mapViewY = eventTargetY;
            // Scroll starts at the target while the velocity holds the old offset, so the first
            // update shows the old position. Only event 3 keeps the horizontal offset.
            thirstLevel = eventId == 3 ? deltaX : 0;
            glideOffsetY = deltaY;
        } else {
            eventBaseX = mapViewX;
            eventBaseY = mapViewY;
        }
        cameraEventActive = true;
        return true;
    }

    private static void updateEvent(int elapsed) {
        int time = screenTime - eventPhaseStart;
        if (eventId == 0) {
            int newState = -1;
            if (eventPhase == 2) {
                if (captionStateX[9] <= -1) {
                    advanceEventCaption(eventId);
                }
            } else if (eventPhase == 1) {
                eventProgress = 4096;
                if (time >= 3100) {
                    newState = 4;
                } else {
                    // 28 frames are shown, one per 100, and the last is held until 3100.
                    eventFrame = min(time / 100, 27);
                }
            } else if (eventPhase == 3) {
                // State 3 raises progress from 0 to 4096 over 3000 before the frame animation of
                // state 1.
                if ((eventProgress = lerp(0, 4096, time, 3000)) == 4096) {
                    newState = 1;
                }
            } else if (eventPhase == 4) {
                eventProgress = 4096;
                if (time > 1500) {
                    endEvent();
                }
            }
            if (newState != -1) {
                eventPhase = newState;
                eventPhaseStart = screenTime;
            }
            return;
        }
        if (eventId == 1) {
            int newState = -1;
            if (eventPhase == 1) {
                if (time >= 15000) {
                    newState = 2;
                }
            } else if (eventPhase == 2) {
                if (captionStateX[9] <= -1) {
                    advanceEventCaption(eventId);
                }
            } else if (eventPhase == 4 && time > 3600000) {
                endEvent();
            }
            if (newState != -1) {
                eventPhase = 2;
                eventPhaseStart = screenTime;
            }
            return;
        }
        if (isCameraEvent(eventId)) {
            if (eventPhase == 2) {
                if (captionStateX[9] <= -1) {
                    advanceEventCaption(eventId);
                }
                updateEntities(elapsed);
                // Scroll is reset to the event position each frame and the decaying offset is
                // added on top, so the camera glides into place.
                mapViewX = eventBaseX;
                mapViewY = eventBaseY;
                mapViewX += thirstLevel;
                mapViewY += glideOffsetY;
                clampCamera();
                cameraDecayTime += elapsed;
                // the camera offset decays in steps of 15 ms
                while (cameraDecayTime >= 15) {
                    thirstLevel = approach(thirstLevel, 0, 32, 4096);
                    glideOffsetY = approach(glideOffsetY, 0, 32, 4096);
                    cameraDecayTime -= 15;
                }
            } else if (eventPhase == 4) {
                endEvent();
                return;
            }
        } else if (eventPhase == 4) {
            endEvent();
        }
    }

    private static void paintEvent() {
        if (eventId == 0) {
            // width in the high 16 bits, height in the low 16 bits
            int size = packedSize(1171);
            // The height is read as a signed short and the image centred on the 320-high screen;
            // height 200 gives top 60 and bottom 160.
            int top = (SCREEN_HEIGHT - (short) size) >> 1;
            int bottom = top + (short) size - 100;
            // Progress 0 pushes the picture down by at least 160, and progress 4096 leaves it in
            // place; with bottom 160 the offset starts at 160.
            int offset = (4096 - eventProgress) * max(160, SCREEN_HEIGHT - bottom) >> 12;
            int imageTop = top + offset;
            int edgeY = bottom + offset;
            if (edgeY < SCREEN_HEIGHT) {
                drawSprite(1200, 120, edgeY, 17, 0);
            }
            int stripY;
            // Steps back by 90 until at or above 0, so the strip lines up with edgeY; edgeY 200
            // gives -70.
            for (stripY = edgeY; stripY > 0; stripY -= 90) {}
            fillTiles(1201, 0, stripY, SCREEN_WIDTH, min(SCREEN_HEIGHT, edgeY) - stripY);
            if (eventPhase == 1) {
                // Places the image three quarters of the way across the free width.
                int imageLeft = (SCREEN_WIDTH - (size >> 16)) * 3 / 4;
                drawAligned(1171 + eventFrame, imageLeft, imageTop, 20, 0);
            }
            return;
        }
        if (eventId == 1) {
            drawSprite(1202, 120, 160, 3, 0);
            if (eventPhase == 1) {
                bufferGraphics.setColor(16777215);
                drawText(1024, labels[165], 120, 160 - getFontHeight(1024), 17);
            }
        }
    }

	/**
	 * Runs one frame of the step caption sequence; once eventCaptionIndex reaches eventCaptionCount it resolves
	 * the outcome and stamps the time instead of drawing.
	 */
	private static void advanceEventCaption(int step) {
		if (captionStateX[9] > -1)
			hideCaption();

		if (eventCaptionIndex >= eventCaptionCount) {
			eventPhase = nextEventState();
			eventPhaseStart = screenTime;
			return;
		}

		// step 17 always shows the same label; the other steps advance with eventCaptionIndex
		showCaption(labels[step == 0 ? eventCaptionIndex + 143 : (step == 17 ? 142 : step + 144 + eventCaptionIndex + (step < 2 || step > 16 ? 0 : (step - 2) / 3))]);

		// Kinds 3, 6, 9, 12 and 15 get a 24x24 menu item at (32, 160) with its selection and
		// scroll reset; the others only play a sound.
		if (isCameraEvent(step)) {
			setCaptionStyle(4);
			scratchRect[0] = 32;
			scratchRect[1] = 160;
			scratchRect[2] = 24;
			scratchRect[3] = 24;
			setCaptionMargins(scratchRect, 15);
			captionStateX[10] = 0;
			captionStateY[10] = 0;
		} else
			playSoundEffect(4, 1, 1);
		eventCaptionIndex++;
	}

	private static boolean isEventOverMap(int step) {
		if (step == 2149) {
			if (eventId > 1)
				return true;
			return false;
		}
		return false;
	}

	private static int captionStepCount(int step) {
		if (step == 4 || step == 7 || step == 10 || step == 13 || step == 0)
			return 2;
		return 1;
	}

	/**
	 * Maps eventId and eventPhase to the next eventPhase; every pair not listed falls through to 4.
	 */
	private static int nextEventState() {
		if (eventId == 0) {
			if (eventPhase == 2)
				return 3;
			if (eventPhase == 3)
				return 1;
		} else if (eventId == 1 && eventPhase == 1)
			return 2;
		return 4;
	}

	/**
	 * After the type-specific branch, the top screen is refreshed if it is already touchScreenId,
	 * otherwise entered.
	 */
	private static void endEvent() {
		night = true;
		eventRunning = false;
		cameraEventActive = false;
		if (eventId == 2 || eventId == 0) {
			saveGameData();
			if (eventId == 2) {
				lowHealth = false;
				playSoundEffect(5, 1, 1);
				popScreen();
			} else
				changeScreen(2101, true);
		} else if (isCameraEvent(eventId)) {
			currentNode = gateParticleNode;
			mapViewX = savedScrollX;
			mapViewY = savedScrollY;
			enterNode();
		} else if ((eventId > 2 && eventId <= 16) || eventId == 17) {
			saveGameData();
			playSoundEffect(5, 1, 1);
			popScreen();
			// The same kinds for which captionStepCount returns 2, plus 17; these clear the game-over flag
			// and push screen 2069 after popping.
			if (eventId == 4 || eventId == 7 || eventId == 10 || eventId == 13 || eventId == 17) {
				reloadOnLeave = false;
				pushScreen(2069);
			}
		} else if (eventId == 1) {
			saveGameData();
			playSoundEffect(5, 1, 1);
			endPlay();
		}
		if (peekScreen() == touchScreenId)
			refreshScreen();
		else
			enterScreen(peekScreen());
	}

	private static boolean isCameraEvent(int kind) {
		if (kind == 3 || kind == 6 || kind == 9 || kind == 12 || kind == 15)
			return true;
		return false;
	}

	/**
	 * The fast timer runs 250 and stays active after its stage ends; the slow one runs 150 and
	 * then turns itself off in tickTimer.
	 */
	private static void setupTimer(boolean fast) {
		pickerAnimTime = 0;
		pickerAnimStage = 1;
		if (fast) {
			pickerAnimType = 0;
			pickerAnimLength = 250;
		} else {
			pickerAnimType = 1;
			pickerAnimLength = 150;
		}
		pendingPowerUp = -1;
		cardHeld = false;
	}

	private static void tickTimer(int delta) {
		pickerAnimTime += delta;
		if (pickerAnimStage > 0 && pickerAnimTime >= pickerAnimLength) {
			pickerAnimTime = 0;
			pickerAnimStage = 0;
		}
		if (pickerAnimStage == 0 && pickerAnimType == 1)
			pickerAnimType = -1;
		pickerOpen = pickerAnimType != -1;
		// Once the timer is off, hit regions are rebuilt and screen 2002 is repainted.
		if (!pickerOpen) {
			clearTouchAreas();
			layoutTouchAreas(2002);
		}
	}

	/**
	 * Expands heldPowerUps counts into heldPowerUpKinds in ascending kind order, e.g. heldPowerUps[2] = 2 and
	 * heldPowerUps[5] = 1 give 2, 2, 5.
	 */
	private static void fillQueue(boolean useExtra) {
		if (useExtra && pendingPowerUp > -1)
			addItem(pendingPowerUp);
		int count = 0;
		for (int kind = 0; kind < 11; kind++) {
			if (heldPowerUps[kind] > 0) {
				for (int copyIndex = 0, n = heldPowerUps[kind]; copyIndex < n; copyIndex++) {
					heldPowerUpKinds[count] = kind;
					count++;
				}
			}
		}
		if (count > 0) {
			// The cursor starts in the centre of the 3x3 picker.
			pickerRowCount = 3;
			pickerColumn = 1;
			pickerRow = 1;
			setupTimer(true);
			pickerOpen = true;
			clearTouchAreas();
			layoutTouchAreas(2002);
		}
	}

	private static void resolveMove() {
		// Picker index on the 3x3 grid; 4 is the centre, which only closes the picker.
		int index = pickerRow * 3 + pickerColumn;
		if (!((playType == 2 || peekScreen() == 2064) && upgradesOwned[0] == 1) && index != 4)
			index = index >> 1;
		if (index == 4) {
			setupTimer(false);
		} else if ((index < powerUpCount) || (index < (powerUpCount + 1) && index > 4)) {
			int pickedKind = index < 4 ? heldPowerUpKinds[index] : heldPowerUpKinds[index - 1];
			// Kinds 6 to 8 are not applied now; they are held in pendingPowerUp and placed later
			// by placePending.
			if (pickedKind < 6 || pickedKind > 8) {
				setupTimer(false);
				removeItem(pickedKind);

				int kind = pickedKind;
				placementCount++;
				successfulMoves++;
				popupVisible = false;
				itemSelected = false;
				boolean wide = false;

				for (int slot = 0; slot < cellCount(); slot++) {
					unmark(slot);
					unmarkPreview(slot);
					markedCellCount = 0;
				}

				// Kind 9 removes matches without setting moveInProgress; other kinds below 10 do set
				// it; 10 and above shuffle instead.
				if (kind == 9) {
					markColorForClear(kind);
				} else if (kind < 10) {
					wide = kind >= 6;
					markColorForClear(kind);
					moveInProgress = true;
				} else {
					shuffleCell = -1;
					shuffleBoard(-1);
					shuffling = true;
					shuffleTime = 0;
				}

				// Scoring and awards run only if a block landed and moveAnimTime is below 75;
				// otherwise the face-up and locked marks are cleared again.
				if (moveInProgress && moveAnimTime < 75) {
					applyCellEffect(-1);
					accumulateScore(markedCellCount);
					filledCellCount -= markedCellCount;

					checkAwards();

					showComboFeedback(markedCellCount, wide, kind + 16);

					if (gameMode == 4) {
						if (markedCellCount >= 7) {
							startBonusMode();
						} else if (markedCellCount >= 5) {
							setDropDelay(true);
						}
					}
				} else {
					for (int slot = 0; slot < cellCount(); slot++) {
						unmark(slot);
						unmarkPreview(slot);
						markedCellCount = 0;
					}
				}

				if (gameMode == 1)
					shopConfirm = true;

				if ((playType == 2 && bossStageKind == 5))
					logoTimer = 0;
			} else {
				setupTimer(false);
				removeItem(pickedKind);
				pendingPowerUp = pickedKind;
				cardHeld = true;
				for (int slot = 0; slot < cellCount(); slot++)
					unmarkPreview(slot);
			}
		}
	}

	/**
	 * Board is 8 columns by 10 rows (80 cells); cursor row 3, column 5 gives index 29.
	 * Out-of-range indexes do nothing.
	 */
	private static void placePending(boolean useCursor, int index) {
		if (useCursor)
			index = (boardCursorRow << 3) + boardCursorColumn;
		if (index < 0 || index >= 80)
			return;
		int pending = pendingPowerUp;
		if (getCard(index) == -1)
			filledCellCount++;
		// The held kind is stored with a +16 offset, the same range drawn as alternate icons.
		boardCards[index] = pending + 16;
		placeBlock(index, true);
		pendingPowerUp = -1;
		cardHeld = false;
	}

	/**
	 * powerUpSlots stores kind + 1 so 0 marks a free slot; it has 8 usable slots in the wide layout
	 * and 4 otherwise. If all are full the count still rises but no slot is written.
	 */
	private static void addItem(int kind) {
		powerUpCount++;
		heldPowerUps[kind]++;
		int slotValue = kind + 1;

		int i = 0;
		int usable = ((playType == 2 || peekScreen() == 2064) && upgradesOwned[0] == 1) ? 2 * 4 : 4;
		while (i < usable) {
			if (powerUpSlots[i] == 0) {
				powerUpSlots[i] = slotValue;
				return;
			}
			i++;
		}
	}

	/**
	 * Returns false and changes nothing when no icon of this kind is held.
	 */
	private static boolean removeItem(int kind) {
		if (heldPowerUps[kind] > 0) {
			heldPowerUps[kind]--;
			powerUpCount--;
			if (powerUpCount <= 0)
				leftSoftLabel = -1;

			int value = kind + 1;
			int i = 0;
			int usable = ((playType == 2 || peekScreen() == 2064) && upgradesOwned[0] == 1) ? 2 * 4 : 4;
			// Only the first usable slots are searched, but the shift below spans the whole array.
			while (i < usable) {
				if (powerUpSlots[i] == value) {
					// shift the rest of the table left over the removed slot and clear the last one
					int[] tmp = powerUpSlots;
					int removed = tmp[i];
					int start = i;
					int length = powerUpSlots.length - i;
					for (int k = start; k < (start + length - 1); k++)
						tmp[k] = tmp[k + 1];
					for (int k = start + length - 1; k < (start + length); k++)
						tmp[k] = 0;
					break;
				}
				i++;
			}
			return true;
		}
		return false;
	}

	private static void clearComboTimes() {
		fill(recentMoveTimes, 0);
		recentMoveCount = 0;
	}

	private static void clearColorTimes() {
		fill(colourUseTimes, 0);
		coloursUsed = 0;
	}

	private static void awardBonus(int tier) {
		movePoints += 500;
		scoreCountTime = 0;
		if (tier == 0) {
			addFloatingText(95, 160, -1);
			setKeyBit(0);
		} else if (tier == 1) {
			addFloatingText(96, 160, -1);
			setKeyBit(1);
		} else if (tier == 2) {
			addFloatingText(97, 160, -1);
			setKeyBit(2);
		}
	}

	private static void resetTimerIfIdle() {
		if (!isInputLocked()) {
			comboColor = 3;
			comboKind = 6;
			comboFlashTime = 0;
			comboPulseShift = 1;
		}
	}

	private static void checkAwards() {
		pulseRadius = -1;
		// Only the highest combo tier reached is awarded: 40, 30 or 20.
		if (gameMode != 2) {
			if (markedCellCount >= 40) {
				pulseRadius = 2;
				roundAwards |= 4;
				awardBonus(2);
				playSoundEffect(30, 1, 1);
			} else if (markedCellCount >= 30) {
				pulseRadius = 1;
				roundAwards |= 2;
				awardBonus(1);
				playSoundEffect(30, 1, 1);
			} else if (markedCellCount >= 20) {
				pulseRadius = 0;
				roundAwards |= 1;
				awardBonus(0);
				playSoundEffect(30, 1, 1);
			}
		}

		for (int award = 3; award < (3 + 3); award++) {
			if (award == 3) {
				if (gameMode != 2) {
					boolean allFree = false;
					// The board-clear award fires at most once while boardClearAwarded stays set.
					if (!boardClearAwarded) {
						allFree = true;
						for (int cell = 0; cell < cellCount(); cell++) {
							if ((getCard(cell) != -1) && !isMarked(cell)) {
								allFree = false;
								break;
							}
						}
						if (allFree)
							boardClearAwarded = true;
					} else
						allFree = false;

					if (allFree) {
						pulseRadius = award;
						roundAwards |= 1 << award;
						movePoints += 500;
						scoreCountTime = 0;
						addFloatingText(98, 160, -1);
						setKeyBit(3);
						resetTimerIfIdle();
						playSoundEffect(30 + 1, 1, 1);
					}
				}
			} else if (award == 4) {
				if (gameMode != 2 && (recentMoveCount >= 5)) {
					// recentMoveTimes is a ring of five; (recentMoveCount - 5) % 5 is the oldest of the
					// last five, which must lie within 4000 ms.
					boolean ok = (gameTime - (recentMoveTimes[(recentMoveCount - 5) % 5])) < 4000;
					if (ok) {
						pulseRadius = award;
						roundAwards |= 1 << award;
						movePoints += 500;
						scoreCountTime = 0;
						addFloatingText(99, 160, -1);
						setKeyBit(4);
						resetTimerIfIdle();
						clearComboTimes();
						playSoundEffect(30 + 1, 1, 1);
					}
				}
			} else if (award == 5) {
				// Every one of the colorsInPlay slots must hold a nonzero stamp, all within
				// (colorsInPlay - 1) seconds, e.g. 4 colours within 3000 ms.
				if (gameMode != 2 && (coloursUsed >= colorsInPlay)) {
					int needed = colorsInPlay;
					int oldestStamp = gameTime;
					int filledSlots = 0;
					for (int i = 0; i < needed; i++) {
						int stamp = colourUseTimes[i];
						if (stamp > 0) {
							filledSlots++;
							if (stamp < oldestStamp)
								oldestStamp = stamp;
						}
					}
					if (filledSlots == needed && (gameTime - oldestStamp) < (needed - 1) * 1000) {
						pulseRadius = award;
						roundAwards |= 1 << award;
						movePoints += 500;
						scoreCountTime = 0;
						addFloatingText(100, 160, -1);
						setKeyBit(5);
						resetTimerIfIdle();
						clearColorTimes();
						playSoundEffect(30 + 1, 1, 1);
					}
				}
			}
		}
	}

	private static void drawBonusIcons() {
		if (casting) {
			// Pass 0 draws the last filledCellCount cells; panel 3 adds a second pass for the
			// first filledCellCount cells.
			int passes = (gameMode == 3) ? 2 : 1;
			for (int pass = 0; pass < passes; pass++) {
				int start = 0;
				int end = filledCellCount;
				if (pass == 0) {
					start = cellCount() - filledCellCount;
					end = cellCount();
				}

				for (int cell = start; cell < end; cell++) {
					int card = getCard(cell);
					if (card <= -1)
						continue;

					int face = card;
					if (face >= 16) {
						face -= 16;
						if (face >= colorsInPlay)
							face = 0;
					}

					int origin = isSelected(cell) ? spellIndex : castTimer;
					int dist = abs((cell % 8) - (origin % 8)) + abs((cell / 8) - (origin / 8));
					// Each cell starts later by its grid distance from the origin, so icons ripple
					// outward.
					int elapsed = maxMagic - (dist * 1000 / ((filledCellCount / 8) + 8));
					if (elapsed < 0)
						continue;

					// Cells are 28x27 pixels from x = 8; cell 10 (column 2, row 1) is centred at x
					// = 78, y = boardTopY + 40.
					int x = 8 + (cell % 8) * 28 + 14;
					int y = boardTopY + (cell / 8) * 27 + 13;
					int spriteId = -1;

					int iconX = x;
					int iconY = y;
					// 0 to 300 ms flies in with an advancing sprite, 300 to 500 ms plays a
					// four-frame loop, then the resting icon is drawn.
					if (elapsed < 300) {
						// fly in from the nearest board edge (12-bit fixed point)
						int centerY = boardTopY + (rowCount() * 13);
						// 4096 stands for 1.0; dx is scaled by 112, half the 224-pixel board width
						// around x = 120.
						int dx = (x - 120) << 12;
						int dy = (y - centerY) << 12;
						int absX = abs(dx / 112);
						int absY = abs(dy / (rowCount() * 13));

						int sx;
						int sy;
						// The edge the icon enters from is the one the cell lies nearer to,
						// horizontally or vertically.
						if (absX >= absY) {
							sx = ((cell % 8) < 4) ? (8 << 12) : (232 << 12);
							sy = (y << 12) + fixedMul(4096 - absX, dy);
						} else {
							sy = ((cell / 8) < (rowCount() >> 1)) ? (boardTopY << 12) : (boardTopY + (rowCount() * 27) << 12);
							sx = (x << 12) + fixedMul(4096 - absY, dx);
						}
						int px = sx >> 12;
						int py = sy >> 12;
						spriteId = 741 + face * 6;
						iconX = lerp(px, x, elapsed, 300);
						iconY = lerp(py, y, elapsed, 300);
						spriteId += elapsed / (500 / 10);
					} else if (elapsed < 500) {
						spriteId = 781 + ((elapsed - 300) / (500 / 10) % 4);
					} else if (card < 16) {
						spriteId = cardSpriteBase + card;
					} else if (card < 32) {
						if (card == 27)
							spriteId = card27Sprite;
						else {
							spriteId = specialCardSpriteBase + (card - 16);
							if (card == 26)
								spriteId += iconFrameTime / 100;
						}
					} else if (card == 32 || card == 64) {
						spriteId = bonusCardSprite;
					}
					if (spriteId > -1)
						drawSprite(spriteId, iconX, iconY, 3, 0);
				}
			}
		}
	}

	private static boolean pickHighlightCell() {
		if (gameMode == 3) {
			if (columnMask != -1) {
				lossFocusCell = columnMask;
				lossFocusShown = true;
				roundEndTime = 0;
				return true;
			}
		} else {
			// Outside panel 3 the focus is the first occupied cell in the top row; returns false
			// if that row is empty.
			for (int i = 0; i < 8; i++) {
				if (getCard(i) != -1) {
					lossFocusCell = i;
					lossFocusShown = true;
					roundEndTime = 0;
					return true;
				}
			}
		}
		return false;
	}

	private static boolean pickHintCell() {
		winFillActive = true;
		roundEndTime = 0;
		int openCells = cellCount() - filledCellCount;
		if (openCells > 0 && (playType != 2 || bossStageKind != 5)) {
			// Picks the pick-th occupied cell (counting from 0) as the glow cell.
			int pick = nextRandom() % (cellCount() - filledCellCount);
			int seen = -1;
			for (int cell = 0; cell < cellCount(); cell++) {
				if (getCard(cell) != -1)
					seen++;
				if (seen == pick) {
					hintCell = cell;
					break;
				}
			}
		} else if (playType != 2 || bossStageKind != 5)
			winFillActive = false;
		return winFillActive;
	}

	/**
	 * Help and map each last 2000 ms; help leads to map, map ends the round with false, hints end
	 * it with true.
	 */
	private static void advanceEffect(int delta) {
		if (lossFocusShown) {
			roundEndTime += delta;
			if (roundEndTime >= 2000) {
				lossFocusShown = false;
				lossEndingActive = true;
				roundEndTime = 0;
			}
		} else if (lossEndingActive) {
			roundEndTime += delta;
			if (roundEndTime >= 2000) {
				lossEndingActive = false;
				finishRound(false);
			}
		} else if (winFillActive) {
			roundEndTime += delta;
			// Panel 3 fills empty cells outward from the middle in both directions, each slot
			// starting later by its share of 2000 ms.
			if (gameMode == 3) {
				for (int slot = 0; slot < cellCount() / 2; slot++) {
					if (getCard(cellCount() / 2 - 1 - slot) == -1) {
						int lead = roundEndTime - slot * 2000 / (cellCount() >> 1);
						if (lead > 0)
							boardCards[cellCount() / 2 - 1 - slot] = 48;
					}
					if (getCard(cellCount() / 2 + slot) == -1) {
						int trail = roundEndTime - slot * 2000 / (cellCount() >> 1);
						if (trail > 0)
							boardCards[cellCount() / 2 + slot] = 48;
					}
				}
			} else {
				for (int slot = 0; slot < cellCount(); slot++) {
					if (getCard(slot) == -1) {
						int lead = roundEndTime - slot * 2000 / cellCount();
						if (lead > 0)
							boardCards[slot] = 48;
					}
				}
			}
			if (roundEndTime >= 2000)
				finishRound(true);
		}
	}

	private static void drawHighlights() {
		if (lossFocusShown) {
			for (int cell = 0; cell < cellCount(); cell++) {
				int card = getCard(cell);
				if (card <= -1)
					continue;

				int focus = lossFocusCell;
				int dist = abs((cell % 8) - (focus % 8)) + abs((cell / 8) - (focus / 8));
				// Same ripple as the result view, spread over 1800 ms; each icon shows a 200 ms
				// burst then the plain icon.
				int elapsed = roundEndTime - dist * 1800 / (cellCount() / 8 + 8);
				int x = 8 + (cell % 8) * 28 + 14;
				int y = boardTopY + (cell / 8) * 27 + 13;
				int spriteId;
				if (elapsed >= 0) {
					if (elapsed < 200)
						spriteId = 781 + (elapsed / (500 / 10) % 4);
					else
						spriteId = bonusCardSprite;
				} else if (card < 16) {
					spriteId = cardSpriteBase + card;
				} else if (card < 32) {
					if (card == 27)
						spriteId = card27Sprite;
					else {
						spriteId = specialCardSpriteBase + (card - 16);
						if (card == 26)
							spriteId += iconFrameTime / 100;
					}
				} else if (card == 32 || card == 64) {
					spriteId = bonusCardSprite;
				} else
					spriteId = -1;
				if (spriteId > -1)
					drawSprite(spriteId, x, y, 3, 0);
			}
		} else if (lossEndingActive) {
			for (int cell = 0; cell < cellCount(); cell++) {
				int card = getCard(cell);
				if (card <= -1)
					continue;

				int x = 8 + (cell % 8) * 28 + 14;
				int y = boardTopY + (cell / 8) * 27 + 13;
				// Delay is 75 ms per grid step from the cell four before the end.
				int anchor = cellCount() - 4;
				int rowDist = abs((cell / 8) - (anchor / 8));
				int gridDist = abs((cell % 8) - (anchor % 8)) + rowDist;
				int delay = gridDist * 75;
				int elapsed = roundEndTime - delay;
				if (elapsed < 0)
					elapsed = 0;

				int span = 1000;
				int t = elapsed;
				// The argument is negative until t = 250 and reaches span at t = 1000, e.g. t =
				// 100 gives -20.
				int y2 = y + lerp(0, 320, (t * 4 * t / span - t) / 3, span);
				drawSprite(bonusCardSprite, x, y2, 3, 0);
			}
		}
	}

	/**
	 * Cards 16 to 31 draw at specialCardSpriteBase + (card - 16).
	 */
	private static void initIconBases() {
		cardSpriteBase = 700;
		previewCardSpriteBase = 700 + 6;
		specialCardSpriteBase = 722 - 254;
		previewSpecialSpriteBase = 712 + 7;
		bonusCardSprite = 722 - 10;
		markerSpriteBase = 853;
		card27Sprite = 722 - 4;
		previewCard27Sprite = 722 + 11;
	}

    /*
     * This class keeps all game state in static fields. Positions use 12-bit fixed point, where 4096
     * is one pixel, and time is counted in milliseconds.
     */

    static final int BUF_SIZE = 0x1000;

    static final int TOTAL_LABELS = 23 + 243;

    // ========== GAME STATE INITIALIZATION (reset all per-run state) ==========
    private static void resetMapState() {
        drawShadow      = false;
        questUpdated  = false;

        // 카메라 초기화
        mapViewX    = mapViewY     = 0;
        // The drag origins take the zeroed camera, so the first pan starts from 0.
        scrollStartX = mapViewX;
        scrollStartY = mapViewY;
        liftTarget    = 120;
        liftSpeed    = 160;
        firstMapTick = false;

        modeCursorOffsetX = modeCursorOffsetY = modeCursorBob = 0;
        dialogChoice = false;
        scrollOffsetX = scrollOffsetY = markerOffsetX = markerOffsetY = 0;

        // 커서/이동 초기화
        markerTargetX   = markerTargetY = 0;
        movingAlongPath  = false;
        previousNode = 0;

        selectedModeIcon = previousModeIcon = 0;
        messageScrolling = messageVisible = false;
        // The first camera step after a reset uses the faster easing values.
        resetPending = true;
        playStartPending = false;
        night = false;
        dialogClosing = false;
        gateParticleNode = specialParticleNode = pendingGateNode = -1;
        hardClear = false;
        clearedNode = 0;
        revealTarget = -1;

        messageX = zoneType = 0;
        tileWaveTime = 0;
        specialParticleTime  = 200;   // Item ready on init
        gateParticleTime   = 2000;  // Skill gauge init
        revealCountdown        = 200;   // Move  ready on init
        trapDamage     = trapDelay = skillStepTime = rewardStep = 0;
        difficultyLevel     = 1;
        waterLevel = 0;

        questActive = false;
        // 드롭 초기화
        itemDropActive = false;
        itemsDropped    = itemDropTime = itemDropNode = 0;
        questComplete = false;
        // paintDue starts true so the first tick paints.
        paintDue  = true;
    }

    // ========== SCREEN ENTER (reset camera for the given screen) ==========
    private static void enterMapScreen(int screenId) {
        // 공통 초기화
        waterLevel = 0;
        boardOriginX = -16;
        boardOriginY = -19;
        dialogClosing =  questComplete = false;
        goalBannerTime = 1500;

        // 리로드 취소
        if (screenId == 2101 && night) {
            night = false;
            specialParticleTime  = 200;
            gateParticleTime   = 2000;
            revealCountdown        = 200;
            return;
        }

        drawShadow      = false;
        mapViewX    = mapViewY     = 0;
        firstMapTick    = false;
        modeCursorOffsetX = modeCursorOffsetY = modeCursorBob = 0;
        dialogChoice = false;
        if (screenId == 2096 || screenId == 2101) {
            resetPending = true;
            centerCamera(screenId, true);
            if (screenId == 2096) clampCameraToIcons();
            else               clampCamera();
        }
    }

    // ========== GAME TICK UPDATE ==========
    private static void updateMapScreen(int ticksElapsed, int screenId) {
        if (screenId == 2101) {
            if (tileRevealActive) {
                if (!questUpdated) {
                    rewardTimer += ticksElapsed;
                    while (rewardTimer >= 100) {
                        if (revealDebrisTime > 0) {
                            for (int i = 0; i < 2891; i++) {
                                // A cell counts as live when its value is above zero and not 64.
                                // Debris falls every 100 ms while revealDebrisTime is positive.
                                if (tileStates[i] > 0 && tileStates[i] != 64) {
                                    int pos = cellPosition(i);
                                    addDebrisSprite(pos >> 16 << 12, (short) pos << 12, 20);
                                }
                            }
                        }

                        rewardTimer -= 100;
                        revealDebrisTime -= 100;
                    }

                    revealGrowTime += ticksElapsed;
                    if (revealGrowTime >= 500) {
                        revealDebrisTime = 500;
                        revealGrowTime -= 500;

                        // Every 500 ms, every live cell is set to 64. Cells already holding 64 are
                        // also passed to markGridNeighbours again.
                        for (int i = 0; i < 2891; i++) {
                            if (tileStates[i] > 0 && tileStates[i] != 64)
                                tileStates[i] = 64;
                        }

                        for (int i = 0; i < 2891; i++) {
                            if (tileStates[i] == 64) {
                                markGridNeighbours(i);
                            }
                        }
                    }

                    boolean remaining = false;
                    for (int i = 0; i < 2891; i++) {
                        if (tileStates[i] > 0 && tileStates[i] != 64) {
                            remaining = true;
                            break;
                        }
                    }
                    // finishReveal runs on the one tick when the last live cell disappears.
                    // After that, tileRevealActive stays false and this block no longer runs.
                    tileRevealActive = remaining;
                    if (!tileRevealActive) {
                        finishReveal();
                    }
                } else {
                    // A tick taken with questUpdated set is skipped and its elapsed time is dropped.
                    questUpdated = false;
                }
            }
            if (drawShadow) {
                trapDamage += ticksElapsed;
                while (trapDamage >= 50) {
                    if (revealCountdown > 0) {
                        int hover = revealTarget;
                        if (hover > -1) {
                            // pathSegments holds 2-int records. The first packs x in its high 16 bits
                            // and a signed y in its low 16. The second packs the row in the top
                            // byte, a signed column in the next byte and baseFrame in the low 16
                            // bits.
                            for (int i = 0; i < 372; i += 2) {
                                int packedInfo = pathSegments[i + 1];
                                int baseFrame = packedInfo & 0xFFFF;
                                int row = packedInfo >> 24;
                                int col = (packedInfo << 8) >> 24;
                                // hover packs the row in its high 16 bits and the column in its
                                // low 16.
                                if (row != hover >> 16 || col != (short) hover)
                                    continue;
                                int packedPos = pathSegments[i];
                                int tx = packedPos >> 16 << 12;
                                int ty = (short) packedPos << 12;

                                // 남은 에너지가 이 적의 단계 구간(200 단위)에 있을 때만
                                int stage = countPaths(row, col, i);
                                // Energy only counts while it lies in this enemy's 200-wide band
                                // (stage * 200, stage * 200 + 200]. With energy at 200 or below,
                                // only stage 0 qualifies.
                                if (revealCountdown > stage * 200 && revealCountdown <= stage * 200 + 200) {
                                    int damage = 15;
                                    int size = spriteArea(worldTileFrame(row, baseFrame));
                                    if (size > 6000)
                                        damage = 50;
                                    else if (size > 3000)
                                        damage = 25;
                                    else if (size > 1500)
                                        damage = 15;
                                    else if (size > 800)
                                        damage = 10;
                                    else if (size > 400)
                                        damage = 5;
                                    else
                                        damage = 3;

                                    int spawnStep = 5;
                                    size = spriteArea(worldTileFrame(row, baseFrame));
                                    if (size > 6000)
                                        spawnStep = 2;
                                    else if (size > 3000)
                                        spawnStep = 4;
                                    else if (size > 1500)
                                        spawnStep = 8;
                                    else if (size > 800)
                                        spawnStep = 15;
                                    else if (size > 400)
                                        spawnStep = 25;
                                    else
                                        spawnStep = 50;
                                    // This makes 50 / spawnStep + 1 sprites. For example, a
                                    // size of 2000 gives damage 15 and interval 8, so seven
                                    // sprites at j = 50, 42, ..., 2.
                                    for (int j = 50; j >= 0; j -= spawnStep) {
                                        addDebrisSprite(tx, ty, damage);
                                    }
                                }
                            }

                            // nodeTable holds 11-int records (979 / 11 = 89 cells). Fields 0 and
                            // 1 are x and y, 2 is the type, 4 and 5 are neighbours, and 7 to 10
                            // are the top, bottom, left and right exits.
                            for (int i = 0; i < 979; i += 11) {
                                int node = i / 11;
                                int world = getWorld(node);
                                int neighA = nodeTable[i + 4];
                                int neighB = nodeTable[i + 5];
                                int type = nodeTable[i + 2];
                                if (type < 14 && world == hover >> 16 &&
                                        (neighA == (short) hover || neighB == (short) hover)) {
                                    int tx = nodeTable[i] << 12;
                                    int ty = nodeTable[i + 1] << 12;
                                    if (revealCountdown <= 200) {
                                        for (int j = 50; j >= 0; j -= 5) {
                                            addDebrisSprite(tx, ty, 20);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Energy keeps draining by 50 every 50 ms for as long as moving is set, and it
                    // can go below zero. A gauge of 200 gives four active steps.
                    trapDamage -= 50;
                    revealCountdown -= 50;
                }
            }

            tileWaveTime += ticksElapsed;

            goalBannerTime += ticksElapsed;

            // 이펙트 업데이트
            updateEntities(ticksElapsed);

            // 이벤트: 플래그가 비어 있을 때 1회 발동
            if (world1SpecialFound == 1 && isBitClear(22)) {
                // The bit is set first so the dialog appears only once for each flag.
                setBit(22);
                showCaption(labels[139]);
                playSoundEffect(4, 1, 1);
                levelPreview = true;
            }
            if (world3SpecialFound == 1 && isBitClear(23)) {
                setBit(23);
                showCaption(labels[140]);
                playSoundEffect(4, 1, 1);
                levelPreview = true;
            }
            // 스킬 이펙트: 게이지 감소 및 파티클 생성
            if (gateParticleNode > -1) {
                skillStepTime += ticksElapsed;
                // The skill gauge of 2000 lasts 80 steps of 25 ms. Once it runs out, gateParticleNode
                // becomes -1 and the block stops.
                while (skillStepTime >= 25) {
                    if (gateParticleTime > 0)
                        spawnNodeParticles(gateParticleNode);
                    else
                        gateParticleNode = -1;

                    skillStepTime         -= 25;
                    gateParticleTime      -= 25;
                }
            }

            // 아이템 이펙트
            trapDelay += ticksElapsed;
            // This drains every 5 ms whether or not an item is active. A durability of 200 lasts
            // 40 steps.
            while (trapDelay >= 5) {
                if (specialParticleTime > 0)
                    spawnNodeParticles(specialParticleNode);
                else
                    specialParticleNode = -1;

                trapDelay         -= 5;
                specialParticleTime -= 5;
            }

            // 드롭: 방 종류에 따른 개수만큼 150 ms 간격으로 아이템 팝
            if (itemDropActive) {
                int roomIdx = getWorld(itemDropNode);
                // At most one item pops per tick. Item n needs more than n * 150 ms, so the first
                // needs at least one tick of accumulated time.
                if (itemDropTime > itemsDropped * 150) {
                    int rx = nodeTable[itemDropNode * 11];
                    int ry = nodeTable[itemDropNode * 11 + 1];
                    addPulseSprite((mapViewX >> 12) + rx, (mapViewY >> 12) + ry, true);
                    itemsDropped++;
                }
                int maxCount = 5;
                if (roomIdx == 2)
                    maxCount = 10;
                else if (roomIdx == 5) maxCount = 15;
                else if (roomIdx == 6) maxCount = 20;
                // Room 2 drops 10 items, room 5 drops 15, room 6 drops 20, and every other room
                // drops 5.
                if (itemsDropped >= maxCount) {
                    itemDropActive = false;
                    itemDropTime = 0;
                } else {
                    itemDropTime += ticksElapsed;
                }
            }

            // 보스 쿨다운 (2초)
            if (bossRiseActive) {
                bossRiseTime += ticksElapsed;
                if (bossRiseTime >= 2000) {
                    bossRiseActive = false;
                    bossRiseTime = 0;
                    // After the 2-second cooldown, beatenBoss is cleared to -1.
                    beatenBoss = -1;
                }
            }
        }

        // 카메라 업데이트: 15 ms 단위로 처리, 플레이 시작 시 중단
        waterLevel += ticksElapsed;
        // Time is consumed in 15 ms steps, and a remainder of 15 or less carries over. The loop
        // stops early when updateCamera starts play, leaving the rest in waterLevel.
        while (waterLevel > 15 && !updateCamera(screenId)) {
            waterLevel -= 15;
        }
        // playStartPending 해제: 카메라 오프셋이 0이 된 후
        if (playStartPending && scrollOffsetX == 0 && scrollOffsetY == 0) playStartPending = false;

        if (screenId == 2101 || screenId == 2096) {
            // The screen repaints only on every second tick.
            if (paintDue) {
                layoutTouchAreas(screenId);
                paintDue = false;
            } else {
                paintDue = true;
            }
        }
    }

    // ========== GAME CAMERA UPDATE (process one 15 ms camera step) ==========
    private static boolean updateCamera(int screenId) {
        if (screenId == 2101) {
            int node = getFirstNode(currentWorld) + currentNode;
            // 새 방 진입 (스크롤 완료 상태)
            if (questActive && markerOffsetX == 0 && markerOffsetY == 0 && !movingAlongPath) {
                questActive = false;
                markerTargetX = nodeTable[node * 11 + 0];
                markerTargetY = nodeTable[node * 11 + 1];
            }
            // 카메라 이동 완료 → 연결점 기준으로 카메라 재설정
            if (markerOffsetX == 0 && markerOffsetY == 0 && movingAlongPath) {
                movingAlongPath = false;
                markerTargetX = nodeTable[node * 11 + 0];
                markerTargetY = nodeTable[node * 11 + 1];
                int prevX = markerTargetX, prevY = markerTargetY;
                // pathWaypoints holds 4-int records: a pair of cell indices with the lower one first,
                // then the x and y of the point joining them. The comparison puts the pair in that
                // order before matching.
                for (int i = 0; i < 392; i += 4) {
                    if ((node > previousNode) ?
                            (pathWaypoints[i] == previousNode && pathWaypoints[i + 1] == node) :
                            (pathWaypoints[i + 1] == previousNode && pathWaypoints[i] == node)) {
                        prevX = pathWaypoints[i + 2]; prevY = pathWaypoints[i + 3]; break;
                    }
                }
                markerOffsetX = (markerTargetX - prevX) << 12;
                markerOffsetY = (markerTargetY - prevY) << 12;
                // Multiplying by 512 and shifting right by 9 leaves the coordinate unchanged
                // unless it overflows (40 * 512 >> 9 = 40). The camera places the point at (120,
                // 160), the same point resetMapState gives liftTarget and liftSpeed.
                int cx = 120 - (markerTargetX * 512 >> 9), cy = 160 - (markerTargetY * 512 >> 9);
                scrollStartX = mapViewX; scrollStartY = mapViewY;
                // Each offset is the old camera minus the new target, so the next line puts the
                // camera back exactly where it was. The view then pans smoothly as the offsets
                // decay to zero, instead of jumping.
                scrollOffsetX = scrollStartX - (cx << 12); scrollOffsetY = scrollStartY - (cy << 12);
                mapViewX = (cx << 12) + scrollOffsetX; mapViewY = (cy << 12) + scrollOffsetY;
            }
        }

        // 카메라 위치를 오프셋 기준으로 갱신
        if (scrollOffsetX != 0 || scrollOffsetY != 0) {
            int focusX, focusY, targetY;
            if (screenId == 2101) {
                int node = getFirstNode(currentWorld) + currentNode;
                focusX = nodeTable[node * 11 + 0];
                focusY = nodeTable[node * 11 + 1];
                if (movingAlongPath) {
                    for (int i = 0; i < 392; i += 4) {
                        if ((node > previousNode) ?
                                (pathWaypoints[i] == previousNode && pathWaypoints[i + 1] == node) :
                                (pathWaypoints[i + 1] == previousNode && pathWaypoints[i] == node)) {
                            focusX = pathWaypoints[i + 2]; focusY = pathWaypoints[i + 3];
                            movingAlongPath = true; break;
                        }
                    }
                }
                targetY = 160; // 카메라 수직 기준 높이
            } else {
                focusX = mapPoints[selectedModeIcon * 2];
                focusY = mapPoints[selectedModeIcon * 2 + 1];
                targetY = 0x008C;
            }
            mapViewX = ((120 - (focusX * 512 >> 9)) << 12) + scrollOffsetX;
            mapViewY = ((targetY - (focusY * 512 >> 9)) << 12) + scrollOffsetY;
        }
        {
            int yShift, xShift;
            if (resetPending) {
                yShift = 5;
                xShift = 0;
            } else {
                yShift = 3;
                xShift = 3;
            }
            if (playStartPending) {
                // scrollOffsetY를 0xF0000 쪽으로 가속 이동
                int start = scrollOffsetY, target = 0xF0000, gap = target - start;
                int sign = (gap < 0 ? -1 : 1);
                gap = sign * gap;
                // The step is the distance already covered divided by 34, plus one pixel (4096).
                // It grows as the offset closes in, and it snaps to the target once the step
                // reaches the remaining distance. Starting at 0, the first step is 0 / 34 + 4096.
                int stepSize = ((target - gap) / 34) + 4096;
                scrollOffsetY = ((stepSize >= gap) ? target : start + sign * stepSize);
            } else {
                // When resetPending is set, the vertical offset eases by 4096 >> 5 = 128 and the
                // horizontal by 4096 >> 0 = 4096. Otherwise both use 4096 >> 3 = 512.
                if (screenId == 2101 && !resetPending) {
                    scrollOffsetX = approach(scrollOffsetX, 0, 16, 4096);
                    scrollOffsetY = approach(scrollOffsetY, 0, 16, 4096);
                } else {
                    scrollOffsetX = approach(scrollOffsetX, 0, 4096 >> xShift, 4096);
                    scrollOffsetY = approach(scrollOffsetY, 0, 4096 >> yShift, 4096);
                }
                markerOffsetX = approach(markerOffsetX, 0, 64, 4096);
                markerOffsetY = approach(markerOffsetY, 0, 64, 4096);
            }
        }

        // 펄스 Z 오프셋
        if (screenId == 2096) {
            if (modeCursorOffsetY == 0 && modeCursorOffsetX == 0) {
                // modeCursorBob swings between 0 and 0x14000. It moves only while the facing slide
                // offsets are both zero.
                if (modeCursorBob <= 0) dialogChoice = true;
                else if (modeCursorBob >= 0x014000) dialogChoice = false;
                if (dialogChoice)
                    modeCursorBob = approach(modeCursorBob, 0x14000, 16, 0x0800);
                else
                    modeCursorBob = approach(modeCursorBob, 0, 16, 0x0800);
            }
            modeCursorOffsetY = approach(modeCursorOffsetY, 0, 128, 4096);
            modeCursorOffsetX = approach(modeCursorOffsetX, 0, 128, 4096);
        }

        // resetPending affects exactly one camera step after a reset or screen entry.
        if (resetPending) resetPending = false;

        // Returning true stops the caller's 15 ms loop once play begins.
        if (playStartPending) {
            playStartPending = false;
            endPlay();
            return true;
        }

        if (firstMapTick) {
            startSelectedLevel();
            firstMapTick = false;
        }
        if (screenId == 2096) clampCameraToIcons();
        else               clampCamera();

        return false;
    }

    // ========== PLAYER MOVEMENT (direction input) ==========
    private static void handleMove(int screenId, int deltaX, int deltaY) {
        // Input is ignored while dragging. Horizontal input wins over vertical.
        if (mapButtonPressed) return;
        if (screenId == 2101) {
            // Nothing moves until the previous camera travel has finished.
            if (markerOffsetX == 0 && markerOffsetY == 0 && !movingAlongPath) { // 카메라 이동 완료 후에만

                int dy = deltaY;
                int dx = deltaX;
                int node = getFirstNode(currentWorld) + currentNode;

                int destLeft = nodeTable[node * 11 + 9];
                int destRight = nodeTable[node * 11 + 10];
                int destTop = nodeTable[node * 11 + 7];
                int destBottom = nodeTable[node * 11 + 8];
                int nextCell = -1;

                if (dx < 0) {
                    nextCell = destLeft;
                } else if (dx > 0) {
                    nextCell = destRight;
                } else if (dy < 0) {
                    nextCell = destTop;
                } else if (dy > 0) {
                    nextCell = destBottom;
                }
                // -2: 이전 방, -3: 다음 방
                if (nextCell >= 0 && isCellOccupied(getFirstNode(currentWorld)
                        + nextCell)
                        || nextCell == -2 && isWorldCompleted(currentWorld - 1)
                        || nextCell == -3 && isWorldCompleted(currentWorld)) {
                    int dest = node;
                    if (nextCell == -3) {
                        dest++;
                    } else if (nextCell == -2) {
                        dest--;
                    } else {
                        dest = getFirstNode(currentWorld) + nextCell;
                    }

                    int cellRef = node;
                    int link = nextCell;
                    nextCell = dest;
                    int nextType = nodeTable[nextCell * 11 + 2];
                    // Types 8 and 12 never move the player. In rooms 1 and 3 they only raise
                    // world1SpecialFound or world3SpecialFound, and the sound plays the first time only. Elsewhere
                    // they start a reward, at most once per worldSpecialFound entry.
                    if (nextType == 8 || nextType == 12) {

                        if (currentWorld == 1) {
                            if (world1SpecialFound != 1) {
                                playSoundEffect(8, 1, 1);
                            }
                            world1SpecialFound = 1;
                            return;
                        } else if (currentWorld == 3) {
                            if (world3SpecialFound != 1) {
                                playSoundEffect(8, 1, 1);
                            }
                            world3SpecialFound = 1;
                            return;
                        } else if (currentWorld == 5 && nextType == 8) {
                            // Room 5 with type 8 uses the entry for room 4. Unlike the other
                            // rooms, it does not wait for a pending reward to finish.
                            if (worldSpecialFound[currentWorld - 1] < 1) {
                                itemDropNode = nextCell;
                                itemDropActive = true;
                                itemsDropped = 0;
                                worldSpecialFound[currentWorld - 1]++;
                                if (worldSpecialFound[currentWorld - 1] >= 1) {
                                    specialParticleNode = nextCell;
                                    specialParticleTime = 200;
                                    playSoundEffect(8, 1, 1);
                                    return;
                                }
                            }
                        } else {
                            if (!itemDropActive && worldSpecialFound[currentWorld] < 1) {
                                itemDropNode = nextCell;
                                itemDropActive = true;
                                itemsDropped = 0;
                                worldSpecialFound[currentWorld]++;
                                if (worldSpecialFound[currentWorld] >= 1) {
                                    specialParticleNode = nextCell;
                                    specialParticleTime = 200;
                                    playSoundEffect(8, 1, 1);
                                }
                            }
                        }
                        return;
                    }
                    // Types 15 to 19 in a locked room start transition 1 to 5 and remember where
                    // the move was headed. In an unlocked room the move goes ahead normally.
                    if (nextType >= 15 && nextType <= 19) {// 특수 셀: 잠긴 방이면 전환 시작

                        if (!isWorldCompleted(getWorld(nextCell))) {
                            healTimer = link;
                            cameraNodeX = nodeTable[nextCell
                                    * 11 + 0];
                            cameraNodeY = nodeTable[nextCell
                                    * 11 + 1];

                            startCameraEvent(nextType - 14);
                            return;
                        }
                    }

                    if (nextType == 10 || nextType == 11) {

                        int type = nodeTable[cellRef * 11 + 2];
                        // 출발 셀과 도착 셀이 모두 10/11이면 이동하지 않음
                        if (type == 10 || type == 11)
                            return;
                    }
                    int prevX = nodeTable[node * 11];
                    int prevY = nodeTable[node * 11 + 1];

                    if (link == -2) {
                        // The offset is computed before currentWorld is decremented. It is the
                        // position of node - 1 counted from the previous room's first index.
                        changeWorld(-1, node - getFirstNode(currentWorld - 1) - 1);
                    } else if (link == -3) {
                        // Offset 0 means node + 1 must be the next room's first cell.
                        changeWorld(1, 0);
                    } else {

                        currentNode = link;
                    }

                    scrollStartX = mapViewX;
                    scrollStartY = mapViewY;

                    int nextX = nodeTable[nextCell * 11];
                    int nextY = nodeTable[nextCell * 11 + 1];

                    for (int j = 0; j < 392; j += 4) {
                        if ((nextCell > node)
                                ? (pathWaypoints[j] == node && pathWaypoints[j + 1] == nextCell)
                                : (pathWaypoints[j + 1] == node && pathWaypoints[j] == nextCell)) {
                            nextX = pathWaypoints[j + 2];
                            nextY = pathWaypoints[j + 3];

                            movingAlongPath = true;
                            break;
                        }
                    }
                    previousNode = node;
                    markerTargetX = nextX;
                    markerTargetY = nextY;

                    markerOffsetX = (nextX - prevX) << 12;
                    markerOffsetY = (nextY - prevY) << 12;

                    int cx = 120 - (nextX * 512 >> 9);
                    int cy = 160 - (nextY * 512 >> 9);
                    scrollOffsetX = scrollStartX - (cx << 12);
                    scrollOffsetY = scrollStartY - (cy << 12);
                    mapViewX = ((120 - (nextX * 512 >> 9)) << 12) + scrollOffsetX;
                    mapViewY = ((160 - (nextY * 512 >> 9)) << 12) + scrollOffsetY;
                } else if (nextCell == -2 &&
                        isWorldCompleted(currentWorld - 1)) {
                    currentWorld--;
                }
            }
        } else {
            if (deltaX != 0) {
                previousModeIcon = selectedModeIcon;
                selectedModeIcon += deltaX;
                // There are seven facings, 0 to 6, and the index wraps at both ends.
                if (selectedModeIcon >= 7)
                    selectedModeIcon = 0;
                if (selectedModeIcon < 0)
                    selectedModeIcon = 6;

                centerCamera(screenId, false);
                int curInst = getSelectedIndex(0);
                // The current instance is saved only for panels 0 to 4.
                if (gameMode < 5)
                    panelListPositions[gameMode] = curInst;
                gameMode = selectedModeIcon;
                prepareMenu(false, true, false);
            }
            if (deltaY > 0)
                scrollNext(0);
            if (deltaY < 0)
                scrollPrevious(0);
        }
    }

    // ========== ROOM TRANSITION ==========
    private static boolean changeWorld(int worldDelta, int index) {
        currentWorld += worldDelta;
        // The room index wraps from 7 back to 0. There is no wrap below 0.
        if (currentWorld >= 7)
            currentWorld = 0;
        currentNode = index;
        // A non-zero offset makes the next camera step recompute the camera position.
        scrollOffsetX = 1;
        playWorldMusic();
        return false;
    }

    // ========== MAP HELPERS ==========
    // Area in pixels of a sprite. A plain map tile (22 by 18) stays at or below 400.
    private static int spriteArea(int spriteId) {
        return getSpriteWidth(spriteId) * getSpriteHeight(spriteId);
    }

    // True when the map node (an index over all worlds) is unlocked, so the cursor may move onto it.
    private static boolean isCellOccupied(int node) {
        int world = getWorld(node);
        return isNodeUnlocked(world, getNodeInWorld(node));
    }

    // ========== CAMERA CENTER (aim camera at current cursor position) ==========
    private static void centerCamera(int screenId, boolean snap) {

        scrollStartX = mapViewX;
        scrollStartY = mapViewY;
        int cx, cy, targetY;
        if (screenId == 2101) {
            int node = getFirstNode(currentWorld) + currentNode;
            cx = nodeTable[node * 11 + 0];
            cy = nodeTable[node * 11 + 1];
            markerTargetX = cx;
            markerTargetY = cy;
            targetY = 160; // 카메라 수직 기준 높이
        } else {
            cx = mapPoints[selectedModeIcon * 2];
            cy = mapPoints[selectedModeIcon * 2 + 1];
            targetY = 0x008C;
        }

        int scX = 120 - (cx * 512 >> 9);
        int scY = targetY - (cy * 512 >> 9);

        // Without snap, the camera stays where it was and the offsets pan it to the target. On
        // screen 2101, these offsets also block movement until they reach zero.
        if (!snap) {
            scrollOffsetX = scrollStartX - (scX << 12);
            scrollOffsetY = scrollStartY - (scY << 12);
            if (screenId == 2101) {
                markerOffsetX = scrollOffsetX;
                markerOffsetY = scrollOffsetY;
            } else {
                int prevX = mapPoints[previousModeIcon * 2];
                int prevY = mapPoints[previousModeIcon * 2 + 1];
                modeCursorOffsetX = (cx - prevX) << 12;
                modeCursorOffsetY = (cy - prevY) << 12;
            }
        } else {
            // With snap, the camera jumps straight to the target.
            scrollOffsetX = 0;
            scrollOffsetY = 0;
            if (screenId == 2101) {
                markerOffsetX = 0;
                markerOffsetY = 0;
            } else {
                modeCursorOffsetX = 0;
                modeCursorOffsetY = 0;
            }
        }

        mapViewX = ((120 - (cx * 512 >> 9)) << 12) + scrollOffsetX;
        mapViewY = ((targetY - (cy * 512 >> 9)) << 12) + scrollOffsetY;
    }

    // ========== VIEW SHIFT (move camera by the change of newViewX/Y) ==========
    private static void setView(int screenId, boolean shiftCamera, int newViewX, int newViewY) {
        if (shiftCamera) {
            questComplete = true;
            int dx = newViewX - liftTarget;
            int dy = newViewY - liftSpeed;
            liftTarget = newViewX;
            liftSpeed = newViewY;
            // Moving the camera by the same amount as the view origin keeps the content fixed on
            // screen. With shiftCamera false, only the new values are stored.
            mapViewX += dx << 12;
            mapViewY += dy << 12;

            if (screenId != 2096) clampCamera();
            else               clampCameraToIcons();
        } else {
            liftTarget = newViewX;
            liftSpeed = newViewY;
        }
    }

    // Camera coordinates are 12-bit fixed point.
    private static void clampCamera() {
        // The limits keep a 240x320 view inside the 1024-pixel grid of 8x8 cells of 128 pixels
        // each. 3211264 >> 12 = 784 = 1024 - 240, and 2883584 >> 12 = 704 = 1024 - 320.
        if (mapViewX > 0) {
            mapViewX = 0;
        } else if (mapViewX < -3211264) {
            mapViewX = -3211264;
        }
        if (mapViewY > 0) {
            mapViewY = 0;
            return;
        }
        if (mapViewY < -2883584) {
            mapViewY = -2883584;
        }
    }

    private static void clampCameraToIcons() {
        int maxLeft = mapPoints[0];
        int maxRight = mapPoints[12];
        int maxUp = mapPoints[3];
        int maxDown = mapPoints[13];
        if (mapViewX > (-maxLeft + 60) << 12) {
            mapViewX = (-maxLeft + 60) << 12;
        } else if (mapViewX < (-maxRight + 120 + 60) << 12) {
            mapViewX = (-maxRight + 120 + 60) << 12;
        }
        // This test passes only when the allowed range is empty or a single point, that is when
        // mapPoints[12] minus mapPoints[0] is at most 120. In that case the content is
        // centered instead of clamped. Example: offsets 100 and 180 give (240 - 280) >> 1 = -20
        // pixels.
        if (mapViewX >= (-maxLeft + 60) << 12 && mapViewX <= (-maxRight + 120 + 60) << 12) {
            mapViewX = (-maxLeft - maxRight + SCREEN_WIDTH >> 1) << 12;
        }
        // Y is clamped but never centered. If the bounds cross, the top bound applies whenever the
        // camera is above it.
        if (mapViewY > (-maxUp + 160 - 20) << 12) {
            mapViewY = (-maxUp + 160 - 20) << 12;
            return;
        }
        if (mapViewY < (-maxDown + 160) << 12) {
            mapViewY = (-maxDown + 160) << 12;
        }
    }

    private static void drawScene(int sceneType) {
        if (sceneType != 2096 && sceneType != 2101 && !isEventOverMap(sceneType)) {
            drawBackdrop(sceneType);
            drawTitleBar();
            return;
        }
        if (sceneType == 2096) {
            bufferGraphics.setColor(16185078);
            bufferGraphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        } else {
            int baseX = mapViewX >> 12;
            int baseY = mapViewY >> 12;
            // Positions pack x in the high 16 bits and a signed y in the low 16. The 15 and 9
            // margins match the 30 by 18 marker area placed at -15, -9 from the cell below.
            for (int i = 0; i < 2891; ++i) {
                int pos = cellPosition(i);
                int px = baseX + (pos >> 16);
                int py = baseY + (short) pos;
                if (px > -15 && px < 255 && py > -9 && py < 329) {
                    int cellPos = cellPosition(i);
                    int cellX = baseX + (cellPos >> 16);
                    int cellY = baseY + (short) cellPos;
                    // tileInfo packs the frame in the low byte, then the world and the node in
                    // the next two bytes.
                    int frame = tileInfo[i] & 0xFF;
                    int tileWorld = tileInfo[i] >> 8 & 0xFF;
                    int tileNode = tileInfo[i] >> 16 & 0xFF;
                    // Odd frames fall back to the even one once the node is unlocked.
                    if (frame % 2 == 1 && isNodeUnlocked(tileWorld, tileNode)) {
                        frame--;
                    }
                    drawSprite(frame + 988, cellX, cellY, 3, 0);
                }
            }
            if (tileRevealActive) {
                // Marker parts grow with revealGrowTime out of 500. At 250 they are 15 by 9 of the full
                // 30 by 18.
                int partW = 30 * revealGrowTime / 500;
                int partH = 18 * revealGrowTime / 500;
                // Frames come in pairs per revealWorld: the even frame is the fill and the odd one
                // is the base.
                int frameOffset = 988 + revealWorld * 2;
                for (int i = 0; i < 2891; ++i) {
                    int pos = cellPosition(i);
                    int px = baseX + (pos >> 16) - 15;
                    int py = baseY + (short) pos - 9;
                    // Negative values and exactly 64 draw no marker. Zero draws only the base
                    // frame.
                    if (tileStates[i] < 0 || tileStates[i] == 64) continue;
                    int mask = tileStates[i];
                    drawSprite(frameOffset + 1, px, py, 20, 0);
                    if (mask <= 0) continue;
                    // Each bit of the mask reveals one part of the marker.
                    if ((mask & 1) == 1) {
                        drawSpriteClipped(frameOffset, px, py, 20, partW, partH, 0, 0);
                    }
                    if ((mask & 2) == 2) {
                        drawSpriteClipped(frameOffset, px, py, 20, 30, partH, 0, 0);
                    }
                    if ((mask & 4) == 4) {
                        // Right-hand parts take their source from 30 - partW, so the fill grows
                        // inward from the outer edge. The lower row likewise uses 18 - partH.
                        drawSpriteClipped(frameOffset, px + 30, py, 24, partW, partH, 30 - partW, 0);
                    }
                    if ((mask & 8) == 8) {
                        drawSpriteClipped(frameOffset, px, py + 18, 36, partW, partH, 0, 18 - partH);
                    }
                    if ((mask & 0x10) == 16) {
                        drawSpriteClipped(frameOffset, px, py + 18, 36, 30, partH, 0, 18 - partH);
                    }
                    if ((mask & 0x20) == 32) {
                        drawSpriteClipped(frameOffset, px + 30, py + 18, 40, partW, partH, 30 - partW, 18 - partH);
                    }
                }
            }
        }
        drawBackdrop(sceneType);
        // On the first tick the layers are drawn, but the cursor, the HUD and the title panel are
        // skipped.
        if (firstMapTick) {
            drawBackground(sceneType);
            if (sceneType != 2096) {
                drawTiles();
                drawMapObjects();
            }
            drawGateMarkers();
            drawFrame(sceneType);
            return;
        }
        // While playStartPending is set, only sprite 8 is drawn over what was drawn above, and every
        // later layer is skipped.
        if (playStartPending) {
            drawSprite(8, 120, 0, 17, 0);
            return;
        }
        drawBackground(sceneType);
        if (sceneType != 2096) {
            drawTiles();
            drawMapObjects();
        }
        drawGateMarkers();
        drawFrame(sceneType);
        if (sceneType != 2096) {
            if (sceneType == 2101 || isEventOverMap(peekScreen())) {
                if (!questActive) {
                    drawMarker((mapViewX >> 12) + markerTargetX - (markerOffsetX >> 12), (mapViewY >> 12) + markerTargetY - (markerOffsetY >> 12), 33, true);
                }
                drawGoal(sceneType);
                if (peekScreen() == 2101) {
                    // This is the record index of the selected object. nodeTable holds 11 ints
                    // per record, with the type at offset 2.
                    int node = getFirstNode(currentWorld) + currentNode;
                    int type = nodeTable[node * 11 + 2];
                    String typeLabel = "";
                    // Types 0 to 6 share labels 37 to 43 with the panel titles, type 7 uses label
                    // 34, and types 15 to 19 use labels 48 to 52. Any other type shows an empty
                    // string.
                    if (type >= 0 && type < 7) {
                        typeLabel = labels[37 + type];
                    } else if (type == 7) {
                        typeLabel = labels[34];
                    } else if (type >= 15 && type <= 19) {
                        typeLabel = labels[48 + (type - 14 - 1)];
                    }
                    bufferGraphics.setColor(16761650);
                    drawText(0, typeLabel, 5, 5, 20);
                    // The icon's x is derived from the score's width, so the icon moves left as
                    // the score grows.
                    drawSprite(500, SCREEN_WIDTH - measureText(5, "" + coinBalance) - 10, 10, 24, 0);
                    bufferGraphics.setColor(14191616);
                    drawText(5, "" + coinBalance, 235, 5, 24);
                }
            }
            return;
        }
        // Only scene 2096 reaches this point. mapPoints holds x, y pairs, indexed by selectedModeIcon.
        int iconX = mapPoints[selectedModeIcon << 1];
        int iconY = mapPoints[(selectedModeIcon << 1) + 1];
        drawSprite(559, (mapViewX >> 12) + iconX - (modeCursorOffsetX >> 12), (mapViewY >> 12) + iconY - (modeCursorOffsetY >> 12) - (modeCursorBob >> 12), 33, 0);
        int panel = selectedModeIcon;
        String title = labels[37 + panel];
        int titleW = measureText(1024, title);
        // The box is the text width plus 30, centered on x 120. With a font height of 20, th is 30
        // and the box top is 4.
        int th = 20 + (getFontHeight(1024) >> 1);
        int boxW = titleW + 30;
        int boxX = 120 - (boxW >> 1);
        int boxY = th - 26;
        // Each index has three frames: left cap, tiled middle and right cap. The middle fills
        // whatever width the caps leave.
        int boxFrame = 560 + panel * 3;
        drawSprite(boxFrame, boxX, boxY, 20, 0);
        drawSprite(boxFrame + 2, boxX + boxW, boxY, 24, 0);
        int leftW = getSpriteWidth(boxFrame);
        int stripW = boxW - leftW - getSpriteWidth(boxFrame + 2);
        int stripH = getSpriteHeight(boxFrame + 1);
        fillTiles(boxFrame + 1, boxX + leftW, boxY, stripW, stripH);
        bufferGraphics.setColor(16777215);
        drawText(1024, title, 120, 20, 17);
        if (bestScores[selectedModeIcon] > 0) {
            String levelText = formatLevelText(bestScores[selectedModeIcon]);
            int lw = measureText(0, levelText);
            // This centers a block lw + 29 wide and starts the text 29 pixels into it. Example: lw
            // 40 gives lx 85, with the text at 114.
            int lx = SCREEN_WIDTH - (lw + 9 + 20) >> 1;
            drawSprite(489, lx, 73 + (getFontHeight(0) >> 1), 6, 0);
            lx += 29;
            bufferGraphics.setColor(16761650);
            drawText(0, levelText, lx, 73, 20);
        }
    }

    private static void drawTiles() {
        for (int i = 0; i < 372; i += 2) {
            // Entries come in pairs. The first holds x in the high 16 bits and a signed y in the
            // low 16. The second holds the base frame in its low 16 bits, a signed world in the
            // top byte and a signed node in bits 16 to 23.
            int packed = pathSegments[i];
            int x = (mapViewX >> 12) + (packed >> 16);
            int y = (mapViewY >> 12) + (short) packed;
            int info = pathSegments[i + 1];
            int frame = info & 0xFFFF;
            int tileWorld = info >> 24;
            int tileNode = info << 8 >> 24;
            // Unlocked nodes show the previous frame. At the hovered node, a tile returns to
            // its base frame once revealCountdown passes its delay, so tiles come back one after another.
            // Example: delay 2 needs revealCountdown above 600.
            if (tileNode > 0 && isNodeUnlocked(tileWorld, tileNode)) {
                frame--;
                if (revealTarget > -1 && tileWorld == revealTarget >> 16 && tileNode == (short) revealTarget) {
                    int delay = countPaths(tileWorld, tileNode, i);
                    if (revealCountdown > delay * 200 + 200) {
                        frame++;
                    }
                }
            }
            int sprite = worldTileFrame(tileWorld, frame);
            int pw = getSpriteWidth(sprite);
            int ph = getSpriteHeight(sprite);
            // Culling uses the full sprite size on every side, so it is looser than the sprite's
            // real bounds.
            if (x + pw <= 0 || y + ph <= 0 || x - pw >= SCREEN_WIDTH || y - ph >= SCREEN_HEIGHT) continue;
            // Frame 680 stays hidden while unlockedNodeBits[6] is zero.
            boolean draw = !(sprite == 680 && unlockedNodeBits[6] == 0);
            boolean sways;
            switch (sprite) {
                case 535:
                case 536:
                case 537:
                case 538:
                case 693:
                case 695:
                case 1094:
                    sways = true;
                    break;
                default:
                    sways = false;
                    break;
            }
            if (sways) {
                int py = y + (getSpriteHeight(sprite) >> 1);
                // The index is masked to the 512-entry table, and the sample is scaled by 5/4096.
                int swing = sineTable[tileWaveTime >> 3 & 0x1FF] * 5 >> 12;
                boolean swayWhole;
                // Among the swaying frames, only 1094 falls outside this set and takes the sliced
                // path below.
                switch (sprite) {
                    case 535:
                    case 536:
                    case 537:
                    case 538:
                    case 693:
                    case 694:
                    case 695:
                    case 696:
                        swayWhole = true;
                        break;
                    default:
                        swayWhole = false;
                        break;
                }
                int w = getSpriteWidth(sprite);
                int h = getSpriteHeight(sprite);
                int alignedX = alignX(x, w, 3);
                int alignedY = alignY(py, h, 3);
                // First pass draws the lower half, second pass the swaying upper half.
                for (int pass = 0; pass < 2; pass++) {
                    if (pass == 0) {
                        int baseY = alignY(py, h, 3);
                        drawClipped(sprite, x, baseY, 3, 0, baseY + 8, SCREEN_WIDTH, SCREEN_HEIGHT);
                    } else if (!swayWhole) {
                        int sliceX = alignedX;
                        int sliceY = alignedY + (swing >> 1);
                        int sliceTop = alignedY - h / 2;
                        int half = h + abs(swing) >> 1;
                        // The upper half is skipped when it cannot reach the 320-pixel screen.
                        if (sliceY >= -half && sliceY < half + SCREEN_HEIGHT) {
                            // The width is cut into |swing| + 1 vertical slices, each shifted one
                            // pixel further against the swing. Dividing what is left by the slices
                            // left makes the slices sum to w exactly: w 22 with swing 3 gives 5,
                            // 5, 6, 6.
                            int steps = abs(swing) + 1;
                            int remaining = w;
                            int dir = swing < 0 ? 1 : -1;
                            for (int k = 0; k < steps; k++) {
                                int sliceW = remaining / (steps - k);
                                drawClipped(sprite, x, sliceY, 3, sliceX, sliceTop, sliceW, h / 2 + 10);
                                sliceX += sliceW;
                                sliceY += dir;
                                remaining -= sliceW;
                            }
                        }
                    } else {
                        drawClipped(sprite, x, alignedY + abs(swing >> 1), 3, 0, alignedY - h / 2, SCREEN_WIDTH, h / 2 + 20);
                    }
                }
                draw = false;
            } else {
                boolean ripples;
                switch (sprite) {
                    case 527:
                    case 528:
                    case 619:
                    case 620:
                    case 628:
                    case 629:
                    case 638:
                    case 639:
                    case 1080:
                    case 1081:
                    case 1082:
                    case 1083:
                        ripples = true;
                        break;
                    default:
                        ripples = false;
                        break;
                }
                if (ripples) {
                    int py = y + (getSpriteHeight(sprite) >> 1);
                    short sy = (short) packed;
                    int sx = packed >> 16;
                    int w = getSpriteWidth(sprite);
                    int h = getSpriteHeight(sprite);
                    int alignedX = alignX(x, w, 3);
                    int top = alignY(py, h, 3) - h / 2;
                    int rowY = top;
                    int mid = top + h / 2;
                    // The product of the tile's own coordinates offsets the wave phase, so
                    // neighboring tiles do not move in step.
                    int phase = sx * sy;
                    int remaining = h;
                    // Draw in horizontal slices shifted by a sine wave.
                    for (int k = 0; k < 10; k++) {
                        // This uses the same even split, into 10 slices. amp falls from 5 at the
                        // top slice to 0 at the last one, so the bottom edge stays put.
                        int sliceH = remaining / (10 - k);
                        int amp = (10 - k) / 2;
                        // The sum is shifted before it is masked with 0x1FF, so even a negative
                        // sum stays inside the table.
                        drawSpriteClipped(sprite, alignedX + (sineTable[tileWaveTime + (rowY - mid) + phase >> 3 & 0x1FF] * amp >> 12), rowY, 20, w, sliceH, 0,
                                rowY - top);
                        rowY += sliceH;
                        remaining -= sliceH;
                    }
                    draw = false;
                }
            }
            if (draw) {
                drawSprite(sprite, x, y, 3, 0);
            }
        }
    }

    private static void drawMapObjects() {
        // There are 89 records of 11 ints each, starting with x, y and type. node is the record
        // number passed to the progress checks.
        for (int i = 0; i < 979; i += 11) {
            int x = (mapViewX >> 12) + nodeTable[i];
            int y = (mapViewY >> 12) + nodeTable[i + 1];
            int type = nodeTable[i + 2];
            int node = i / 11;
            int frame = -1;
            // Types 0 to 6 have four frames each, advancing with visited, step 1 and step 2. These
            // sprites are drawn 5 pixels higher.
            if (type < 7) {
                frame = 1002 + type * 4;
                if (hasUnlockedNeighbour(node)) {
                    frame++;
                    if (isNodeCleared(node, 1)) {
                        frame++;
                        if (isNodeCleared(node, 2)) {
                            frame++;
                        }
                    }
                }
                y -= 5;
            } else if (type == 7) {
                frame = 1022;
            } else if (type == 8) {
                // Type 8 picks its art by record number. Records 0 to 8, and exactly 17, 28, 41
                // and 70, fall through to the last branch.
                if (node > 17 && node < 28) {
                    frame = 595;
                    if (hasUnlockedNeighbour(node) && worldSpecialFound[getWorld(node)] >= 1) {
                        frame++;
                    }
                } else if (node > 8 && node < 17) {
                    frame = 1074;
                    if (hasUnlockedNeighbour(node)) {
                        frame++;
                    }
                    if (world1SpecialFound == 1) {
                        frame++;
                    }
                } else if (node > 28 && node < 41) {
                    frame = 644;
                    if (hasUnlockedNeighbour(node)) {
                        frame++;
                    }
                    if (world3SpecialFound == 1) {
                        frame++;
                    }
                } else if (node > 41 && node < 70) {
                    frame = 660;
                    if (hasUnlockedNeighbour(node)) {
                        frame++;
                    }
                    // This range reads the worldSpecialFound entry of the world before getWorld(node).
                    if (worldSpecialFound[getWorld(node) - 1] >= 1) {
                        frame++;
                    }
                } else if (node > 70) {
                    frame = 676;
                    if (hasUnlockedNeighbour(node)) {
                        frame++;
                    }
                    if (worldSpecialFound[getWorld(node)] >= 1) {
                        frame++;
                    }
                } else {
                    frame = 523;
                    if (hasUnlockedNeighbour(node) && worldSpecialFound[getWorld(node)] >= 1) {
                        frame++;
                    }
                }
            } else if (type == 10 || type == 11) {
                frame = 666;
                if (hasUnlockedNeighbour(node)) {
                    frame++;
                }
            } else if (type == 12) {
                frame = 663;
                if (hasUnlockedNeighbour(node)) {
                    frame++;
                }
                if (worldSpecialFound[getWorld(node)] >= 1) {
                    frame++;
                }
            } else if (!cameraEventActive && type > 14 && type <= 21) {
                drawStageMarker(type - 14, x, y);
            }
            if (frame <= -1) continue;
            int w = getSpriteWidth(frame);
            int h = getSpriteHeight(frame);
            if (x + w <= 0 || y + h <= 0 || x - w >= SCREEN_WIDTH || y - h >= SCREEN_HEIGHT) continue;
            drawSprite(frame, x, y, 3, 0);
        }
    }

    private static void drawGateMarkers() {
        if (world3SpecialFound == 0) {
            drawSprite(44, (mapViewX >> 12) + mapPoints[12] + 3, (mapViewY >> 12) + mapPoints[13] + 18, 33, 0);
        }
        if (world1SpecialFound == 0) {
            drawSprite(44, (mapViewX >> 12) + mapPoints[10] + 3, (mapViewY >> 12) + mapPoints[11] + 18, 33, 0);
        }
    }

    /**
     * Marker 1072 takes precedence over the stage icon until beatenBoss equals group. The stage
     * checked shifts with group: 1 and 2 check stage group - 1, 3 checks stages 2 and 3, 4 checks 4
     * and 5, and 5 checks 6.
     */
    private static void drawStageMarker(int group, int x, int y) {
        int frame = -1;
        if (group == 1) {
            // Unlike the other cases, group 1 shows the pending marker even when stage 0 is not
            // open.
            if (isWorldCompleted(group - 1) && beatenBoss != group) {
                frame = 1072;
            } else if (isWorldAvailable(group - 1)) {
                drawCharacter(group, x, y, 2101, false);
            }
        } else if (group < 3) {
            if (isWorldAvailable(group - 1)) {
                if (isWorldCompleted(group - 1) && beatenBoss != group) {
                    frame = 1072;
                } else {
                    drawCharacter(group, x, y, 2101, false);
                }
            }
        } else if (group == 3) {
            if (isWorldAvailable(group - 1) || isWorldAvailable(group)) {
                if (isWorldCompleted(group) && beatenBoss != group) {
                    frame = 1072;
                } else {
                    drawCharacter(group, x, y, 2101, false);
                }
            }
        } else if (group == 4) {
            if (isWorldAvailable(group) || isWorldAvailable(group + 1)) {
                if (isWorldCompleted(group + 1) && beatenBoss != group) {
                    frame = 1072;
                } else {
                    drawCharacter(group, x, y, 2101, false);
                }
            }
        } else if (group == 5 && isWorldAvailable(group + 1)) {
            if (isWorldCompleted(group + 1) && beatenBoss != group) {
                frame = 1072;
            } else {
                drawCharacter(group, x, y, 2101, false);
            }
        }
        if (frame > -1) {
            drawSprite(frame, x, y, 3, 0);
        }
    }

    /**
     * Cells 0 to 6 map to actions 0 to 4, pairing 2 with 3 and 4 with 5. Anything else maps to
     * action 0.
     */
    private static int worldGroup(int world) {
        if (world == 0) {
            return 0;
        }
        if (world == 1) {
            return 1;
        }
        if (world == 2 || world == 3) {
            return 2;
        }
        if (world == 4 || world == 5) {
            return 3;
        }
        if (world == 6) {
            return 4;
        }
        return 0;
    }

    private static void playWorldMusic() {
        // Only playType 2 maps the cell to an action. worldGroup never returns -1, so the pause
        // path runs only in other modes.
        int menuAction = -1;
        if (playType == 2) {
            menuAction = worldGroup(currentWorld);
        }
        if (menuAction == 0) {
            stopPlayer();
            playMusic(9, 0);
        } else if (menuAction == 1) {
            stopPlayer();
            playMusic(10, 0);
        } else if (menuAction == 2) {
            stopPlayer();
            playMusic(11, 0);
        } else if (menuAction == 3) {
            stopPlayer();
            playMusic(12, 0);
        } else if (menuAction == 4) {
            stopPlayer();
            playMusic(13, 0);
        }
        if (menuAction == -1) {
            pauseMusicStarted = false;
            setPauseState(true);
        }
    }

    private static void drawBackground(int screenType) {
        if (screenType == 2096) {
            // Only columns 2 to 5 and rows 0 to 2 of the 8x8 grid are drawn, and cells with a
            // negative sprite are skipped. A 128-pixel cell is culled once it lies fully off the
            // 240x320 screen.
            for (int cell = 0; cell < 64; ++cell) {
                int col = cell & 7;
                int row = cell >> 3;
                if (col < 2 || col >= 6 || row < 0 || row >= 3) continue;
                int x = (mapViewX >> 12) + (col << 7);
                int y = (mapViewY >> 12) + (row << 7);
                if (x <= -128 || y <= -128 || x >= SCREEN_WIDTH || y >= SCREEN_HEIGHT || backgroundSprites[cell] <= -1) continue;
                drawSprite(backgroundSprites[cell], x, y, 20, 0);
            }
        } else {
            // Every cell is drawn here, with no check for a negative sprite.
            for (int cell = 0; cell < 64; ++cell) {
                int x = (mapViewX >> 12) + (cell % 8 << 7);
                int y = (mapViewY >> 12) + (cell >> 3 << 7);
                if (x <= -128 || y <= -128 || x >= SCREEN_WIDTH || y >= SCREEN_HEIGHT) continue;
                drawSprite(backgroundSprites[cell], x, y, 20, 0);
            }
        }
    }

    private static void drawFrame(int screenType) {
        bufferGraphics.setColor(16185078);
        if (screenType == 2096) {
            // The inner rectangle runs from camera x + 298 to + 768 and from camera y to + 352.
            // That lies inside the cells the 2096 background draws (x 256 to 768, y 0 to 384).
            // Everything outside it is filled with the 2096 clear color, then edged with frame
            // 1071 and cornered with 1070.
            int cx1 = (mapViewX >> 12) + 256 + 48 - 6;
            int cx2 = (mapViewX >> 12) + 768;
            int cy1 = mapViewY >> 12;
            int cy2 = (mapViewY >> 12) + 384 - 32;
            bufferGraphics.fillRect(0, 0, cx1, SCREEN_HEIGHT);
            fillTilesClipped(1071, cx1, cy1, 56, SCREEN_HEIGHT, 1);
            bufferGraphics.fillRect(cx2, 0, SCREEN_WIDTH - cx2, SCREEN_HEIGHT);
            fillTilesClipped(1071, cx2 - 56, cy1, 56, SCREEN_HEIGHT, 3);
            bufferGraphics.fillRect(0, 0, SCREEN_WIDTH, cy1);
            fillTilesClipped(1071, cx1, cy1, cx2 - cx1, 56, 2);
            bufferGraphics.fillRect(0, cy2, SCREEN_WIDTH, SCREEN_HEIGHT - cy2);
            fillTiles(1071, cx1, cy2 - 56, cx2 - cx1, 56);
            drawSprite(1070, cx1, cy2, 36, 0);
            drawSprite(1070, cx2, cy2, 40, 3);
            drawSprite(1070, cx2, cy1, 36, 2);
            drawSprite(1070, cx1, cy1, 40, 1);
        }
    }

    private static void initScreen() {
        // The result is 320, minus the bottom bar height (the font height, at least 36), minus 8,
        // capped at 267. A font height of 24 gives 267; 60 gives 252.
        cardHeight = min(280, min(267, SCREEN_HEIGHT - max(getFontHeight(1024), 36)));
        cardHeight = min(cardHeight, SCREEN_HEIGHT - max(getFontHeight(1024), 36) - 8);
        cardPadding = 9;
        selectedCard = 0;
        describedCard = -1;
        cardScrollOffset = 0;
        reset();
        addList(0, 10, true, false, 5, 20, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT - max(getFontHeight(1024), 36));
        // This is the vertical middle of the area above the bottom bar. The two side sprites sit
        // at x 0 and 240.
        int middleY = SCREEN_HEIGHT - max(getFontHeight(1024), 36) >> 1;
        addTouchArea(1, null, 5, 6, 0, middleY, 37, 42);
        addTouchArea(2, null, 5, 10, SCREEN_WIDTH, middleY, 37, 42);
        setTopPriority(1);
        setTopPriority(2);
        cardSettled = false;
        npcMoving = false;
        // Starting at -1 means the first label always sets the value. The result is the widest of
        // labels 95 to 104 plus 18, but at least 192.
        cardWidth = -1;
        for (int i = 0; i < 10; ++i) {
            int w = measureText(1024, labels[95 + i]) + 18;
            if (w <= cardWidth) continue;
            cardWidth = w;
        }
        cardWidth = max(192, cardWidth);
    }

    private static void refreshLabel()
    {
        // Read before getSelectedIndex runs, so the value is the one from before that call.
        final int offset = cardScrollOffset;

        selectedCard = getSelectedIndex( 0 );
        if( describedCard != selectedCard )
        {
            final int id = selectedCard;

            // A quarter of the width left over from 320: a 240 px canvas gives 20 before
            // the font height is added.
            final int leftX = (((320 - cardHeight) >> 1) >> 1) + getFontHeight( 1024 );
            // Centres the canvas on y = 120. The +9 and the 18 taken off itemsHeight leave a 9 px
            // margin above and below.
            final int topY = 120 - (cardWidth >> 1) + offset + 9;
            final int itemsX = leftX + 54 + 2 * cardPadding + 4;
            // labels holds 266 entries, so id must stay within 0..160. Concatenation turns a null
            // label into the text null.
            final String shortName = "" + labels[id + 105];
            final int itemsHeight = cardWidth - 18;
            final int itemsWidth = cardHeight - 54 - getFontHeight( 1024 ) - 3 * cardPadding - 5 - 4;

            showPagedMessage( 0, shortName, topY, itemsX, itemsHeight, itemsWidth, 9, 4, 0, true );
            // Remembering the item keeps the box from being rebuilt every frame. cardSettled stays
            // false until a later call finds the item unchanged with offset 0.
            describedCard = selectedCard;
            cardSettled = false;
        }
        else if( offset == 0 )
        {
            setSelectedRow( -1, true );
            cardSettled = true;
        }
    }

    private static void markPending(final int buttonId)
    {
        // Only buttonId == 0 sets the flag; nothing here clears it.
        if( buttonId == 0 )
        {
            npcMoving = true;
        }
    }

    private static void setKeyBit(final int index)
    {
        // Java uses only the low 5 bits of index for the shift, so index = 32 sets bit 0 again.
        earnedAwards |= (1 << index);
    }

    private static int countFlags()
    {
        // Counts flags 0 to 9, bits 0 to 5 of bitmask and then the computed flags 6 to 9, so the
        // result is 0 to 10.
        int count = 0;
        for( int i = 0; i < 6; ++i )
        {
            if( (roundAwards & (1 << i)) != 0 )
            {
                ++count;
            }
        }

        for( int i = 6; i < 10; ++i )
        {
            if( hasFlag( i ) )
            {
                ++count;
            }
        }

        return count;
    }

    private static boolean hasFlag(final int flag)
    {
        if( flag < 6 )
        {
            if( (roundAwards & (1 << flag)) != 0 )
            {
                return true;
            }
            return false;
        }

        switch( flag )
        {
        case 6:
        {
            // Flags 6 and 9 need roundLevel other than 2 and equal to 2, so they are never both
            // set.
            if( roundLevel != 2 && successfulMoves == placementCount )
            {
                return true;
            }
            return false;
        }

        case 7:
            return levelIntro;

        case 8:
            return doorLocked;

        case 9:
        {
            if( roundLevel == 2 && successfulMoves <= thirstLevel )
            {
                return true;
            }

            return false;
        }

        default:
            return false;
        }
    }

    /**
     * With above set, flags above flag are counted, otherwise those below. Bitmask bits 0 to 5
     * are scanned first, then hasFlag from flag + 1 up to 9 or from flag - 1 down to 6.
     */
    private static int countFlagsBetween(final int flag, final boolean above)
    {
        int count = 0;

        if( above )
        {
            for( int i = flag + 1; i < 6; ++i )
            {
                if( (roundAwards & (1 << i)) != 0 )
                {
                    ++count;
                }
            }
        }
        else
        {
            for( int i = flag - 1; i >= 0; --i )
            {
                if( (roundAwards & (1 << i)) != 0 )
                {
                    ++count;
                }
            }
        }

        if( above )
        {
            for( int i = flag + 1; i < 10; ++i )
            {
                if( hasFlag( i ) )
                {
                    ++count;
                }
            }
        }
        else
        {
            for( int i = flag - 1; i >= 6; --i )
            {
                if( hasFlag( i ) )
                {
                    ++count;
                }
            }
        }

        return count;
    }

    private static void markGridNeighbours(int cell)
    {
        // The grid is 49 cells wide. For even columns the base moves up one row, and the dir == 1
        // and dir == 4 offsets below add that row back, so one neighbourOffsets table serves both column
        // parities.
        if( cell % 49 % 2 == 0 )
        {
            cell -= 49;
        }
        for( int dir = 0; dir < neighbourOffsets.length; ++dir )
        {
            int target;

            if( cell % 49 % 2 == 0 && (dir == 1 || dir == 4) )
            {
                target = cell + neighbourOffsets[dir] + 49;
            }
            else
            {
                target = cell + neighbourOffsets[dir];
            }

            // Targets outside the 49 * 59 grid are skipped. A cell holding -1 or 64 is left as is,
            // and other cells OR in neighbourTileBits[dir], so earlier bits survive.
            if( target >= 0 && target < 49 * 59 )
            {
                if( tileStates[target] == -1 || tileStates[target] == 64 )
                {
                    continue;
                }

                tileStates[target] |= neighbourTileBits[dir];
            }
        }
    }

    // packs the cell's x into the high 16 bits and its y into the low 16 bits
    private static int cellPosition(final int cell)
    {
        final int originX = boardOriginX;
        final int originY = boardOriginY;

        final int cellCol = cell % 49;
        final int cellRow = cell / 49;
        int px;
        int py;
        px = originX + cellCol * 22;
        py = originY + cellRow * 18;
        // Odd columns sit half a row (9 of 18 px) lower, giving the staggered layout that
        // markGridNeighbours allows for.
        if( cellCol % 2 == 1 )
        {
            py = py + 9;
        }

        // py keeps only its low 16 bits, so it reads back as 0..65535 unless sign-extended.
        // Example: cell 50 is column 1, row 1, giving px = boardOriginX + 22 and py = boardOriginY + 18 + 9.
        return (px << 16) & 0xffff0000 | py & 0x0000ffff;
    }

    private static void resetBossStage()
    {
        bossCycleTime = 0;
        bossStageTime = 0;

        bossVisible = false;
        bossActing = false;
        bossSpawnCount = 0;

        bossDrawX = 480;
        bossDrawY = 0;

        bossSpawnTarget = 0;
        bossTargetsLength = 0;
        bossEffectActive = false;
        bossEffectTime = 0;
        // -1 marks every bossTargets slot as empty. firstStageCycle set to true makes the next
        // updateStage jump to its fade-in.
        fill( bossTargets, -1 );

        bossDropStarted = false;
        menuIndex = 0;
        pathTravelTime = 0;
        dropsRemaining = 0;
        pageSize = 0;
        doorX = -1;
        firstStageCycle = true;
        characterHighlighted = false;

        beatenBoss = -1;
    }

    private static void updateStage(final int elapsed)
    {
        bossCycleTime += elapsed;
        bossStageTime += elapsed;
        if( bossEffectActive )
        {
            bossEffectTime += elapsed;
        }

        switch( bossStageKind )
        {
        case 1:
        case 4:
        {
            int STAGE_1_4_SHOW_TIME = bossStageKind == 1 ? 1000 * 10 : 1000 * 5;
            int STAGE_1_4_RUN_TIME = bossStageKind == 1 ? 1000 * 25 : 1000 * 10;
            int STAGE_1_4_TARGET_SIZE = bossStageKind == 1 ? 125 : 100;

            // The bonus ends after SHOW_TIME. That is 10 s for class 1, which then clears every
            // mark on cells 0 to 79, and 5 s for class 4.
            if( bossEffectActive && bossEffectTime > STAGE_1_4_SHOW_TIME )
            {
                if( bossStageKind == 1 )
                {
                    for( int i = 0; i < 80; ++i )
                    {
                        if( isMarkOwned( i, bossStageKind ) )
                        {
                            clearMark( i, bossStageKind );
                            addFlashBurst( i );
                        }
                    }
                }
                else
                {
                    characterHighlighted = false;
                }

                bossEffectActive = false;
                playSound( 34 );
            }

            // Fade-in starts 1782 ms before RUN_TIME: 23218 ms for class 1, 8218 ms for class 4.
            int STAGE_1_4_FADE_TIME = STAGE_1_4_RUN_TIME - 1582 - 200;

            if( !bossVisible )
            {
                if( firstStageCycle )
                {
                    // The first cycle jumps straight to the fade-in instead of waiting out a full
                    // run.
                    bossCycleTime = STAGE_1_4_FADE_TIME;

                    firstStageCycle = false;
                }

                if( bossCycleTime >= STAGE_1_4_FADE_TIME )
                {
                    bossVisible = true;

                    // Gives 3 to 5 spawns for a non-negative random value, matching the 5 slots
                    // the class-1 loops scan in steps of 3.
                    bossSpawnTarget = 3 + ( nextRandom() % 3 );
                }
            }

            else if( bossCycleTime > STAGE_1_4_RUN_TIME )
            {
                if( bossCycleTime < STAGE_1_4_RUN_TIME + 1000 * 1 && bossSpawnCount < bossSpawnTarget )
                {
                    bossActing = true;
                    if( bossStageKind == 1 )
                    {
                        characterHighlighted = true;
                    }
                }
                else
                {
                    // Past the one-second window, any spawns not yet made are added at once, so
                    // the count always reaches bossSpawnTarget.
                    if( bossSpawnCount < bossSpawnTarget )
                    {
                        final int missing = bossSpawnTarget - bossSpawnCount;
                        for( int i = 0; i < missing; ++i )
                        {
                            if( bossStageKind == 1 )
                            {
                                int sprite = -1;
                                if( (sprite = addRandomTargetSprite( bossDrawX, bossDrawY + (STAGE_1_4_TARGET_SIZE >> 1) )) > -1 )
                                {
                                    // Class 1 stores triples (sprite, spawn time, label step);
                                    // class 4 stores pairs (sprite, spawn time).
                                    bossTargets[bossTargetsLength + 0] = sprite;
                                    bossTargets[bossTargetsLength + 1] = bossStageTime;
                                    bossTargets[bossTargetsLength + 2] = 0;
                                    bossTargetsLength += 3;
                                }
                            }
                            else
                            {
                                int sprite = -1;
                                if( (sprite = addTargetSprite( bossDrawX, bossDrawY + (STAGE_1_4_TARGET_SIZE >> 1) )) > -1 )
                                {
                                    bossTargets[bossTargetsLength + 0] = sprite;
                                    bossTargets[bossTargetsLength + 1] = bossStageTime;
                                    bossTargetsLength += 2;
                                }
                            }
                        }
                        bossSpawnCount = bossSpawnTarget;
                    }
                }

                if( bossActing )
                {
                    // Spawns are spread over the one-second window: bossSpawnTarget 3 gives 250 ms
                    // apart, with the last at 750 ms.
                    final int interval = 1000 / (bossSpawnTarget + 1);
                    if( bossCycleTime - STAGE_1_4_RUN_TIME > interval * (bossSpawnCount + 1) && bossSpawnCount < bossSpawnTarget )
                    {
                        if( bossStageKind == 1 )
                        {
                            int sprite = -1;
                            if( (sprite = addRandomTargetSprite( bossDrawX, bossDrawY + (STAGE_1_4_TARGET_SIZE >> 1) )) > -1 )
                            {
                                bossTargets[bossTargetsLength + 0] = sprite;
                                bossTargets[bossTargetsLength + 1] = bossStageTime;
                                bossTargets[bossTargetsLength + 2] = 0;
                                bossTargetsLength += 3;
                            }
                        }
                        else
                        {
                            int sprite = -1;
                            if( (sprite = addTargetSprite( bossDrawX, bossDrawY + (STAGE_1_4_TARGET_SIZE >> 1) )) > -1 )
                            {
                                bossTargets[bossTargetsLength + 0] = sprite;
                                bossTargets[bossTargetsLength + 1] = bossStageTime;
                                bossTargetsLength += 2;
                            }
                        }
                        ++bossSpawnCount;
                        playSound( 36 );
                    }
                    else
                    {
                        // Between spawns, class 1 bobs 13 px down and back over each interval.
                        final int phase = bossCycleTime - STAGE_1_4_RUN_TIME - interval * bossSpawnCount;
                        if( bossStageKind == 1 )
                        {
                            if( phase < interval >> 1 )
                            {
                                bossDrawY = lerp( boardTopY + 135, boardTopY + 135 + 13, phase, interval >> 1 );
                            }
                            else
                            {
                                bossDrawY = lerp( boardTopY + 135 + 13, boardTopY + 135, phase - (interval >> 1), interval >> 1 );
                            }
                        }
                    }

                    if( bossSpawnCount >= bossSpawnTarget )
                    {
                        bossActing = false;
                        if( bossStageKind == 1 )
                        {
                            characterHighlighted = false;
                        }
                    }
                }

                if( !bossActing )
                {
                    // 100 ms after the spawn window the bonus starts once: class 1 marks its
                    // spawned targets that are not face up, class 4 turns on the highlight.
                    if( bossCycleTime > STAGE_1_4_RUN_TIME + 1000 * 1 + 100 && !bossEffectActive )
                    {
                        if( bossStageKind == 1 )
                        {
                            for( int i = 0; i < 5 * 3; i += 3 )
                            {
                                int target = -1;
                                if( (target = bossTargets[i]) > -1 && getCard( target ) > -1 )
                                {
                                    if( !isMarked( target ) )
                                    {
                                        markOwned( target, bossStageKind );
                                    }
                                }
                            }
                        }
                        else
                        {
                            characterHighlighted = true;
                        }

                        bossEffectTime = 0;
                        bossEffectActive = true;
                    }

                    if( bossCycleTime < STAGE_1_4_RUN_TIME + 2000 + 582 + 1000 + 400 )
                    {
                        if( bossCycleTime < STAGE_1_4_RUN_TIME + 1000 * 1 + 100 + 1000 )
                        {
                            final int progress = bossCycleTime - (STAGE_1_4_RUN_TIME + 1000 * 1 + 100);
                            bossDrawX = lerp( 162, 106, progress, 1000 );
                            bossDrawY = lerp( boardTopY + 135, boardTopY + 135 - 27, progress, 1000 );
                            if( bossStageKind == 1 )
                            {
                                characterHighlighted = false;
                            }
                        }

                        else if( bossCycleTime < STAGE_1_4_RUN_TIME + 1000 * 1 + 1000 * 1 + 200 + 1000 )
                        {
                            final int progress = bossCycleTime - (STAGE_1_4_RUN_TIME + 1000 * 1 + 1000 + 200);
                            bossDrawX = lerp( 106, 8, progress, 1000 );
                            bossDrawY = lerp( boardTopY + 135 - 27, boardTopY + 135 - 39, progress, 1000 );
                            if( bossStageKind == 1 )
                            {
                                characterHighlighted = true;
                            }
                        }

                        else
                        {
                            final int progress = bossCycleTime - (STAGE_1_4_RUN_TIME + 1000 * 1 + 1000 + 1000 + 200 + 100);
                            bossDrawX = lerp( 8, -43, progress, 582 );
                            bossDrawY = lerp( boardTopY + 135 - 39, boardTopY + 135 - 54, progress, 582 );
                            if( bossStageKind == 1 )
                            {
                                characterHighlighted = false;
                            }
                        }
                    }
                    else
                    {
                        bossVisible = false;
                        // Keeps the time past RUN_TIME: for class 4 a cycle ending at 13982
                        // resumes at 3982 and fades in again at 8218.
                        bossCycleTime -= STAGE_1_4_RUN_TIME;
                        bossSpawnCount = 0;
                        bossTargetsLength = 0;
                        fill( bossTargets, -1 );
                    }
                }

            }

            else
            {
                if( bossCycleTime < STAGE_1_4_RUN_TIME )
                {
                    if( bossCycleTime < STAGE_1_4_RUN_TIME - 1100 )
                    {
                        final int progress = bossCycleTime - STAGE_1_4_FADE_TIME;
                        bossDrawX = lerp( 283, 218, progress, 582 );
                        bossDrawY = lerp( boardTopY + 135 - 54, boardTopY + 135 - 27, progress, 582 );
                        if( bossStageKind == 1 )
                        {
                            characterHighlighted = true;
                        }
                    }

                    else
                    {
                        // Measured from RUN_TIME - 1100, the start of this segment: for class 4,
                        // bossCycleTime 9500 gives 600.
                        final int progress = bossCycleTime - STAGE_1_4_RUN_TIME + 1000 * 0 + 1000 + 100;
                        bossDrawX = lerp( 218, 162, progress, 1000 );
                        bossDrawY = lerp( boardTopY + 135 - 27, boardTopY + 135, progress, 1000 );
                        if( bossStageKind == 1 )
                        {
                            characterHighlighted = false;
                        }
                    }
                }
            }

            if( bossStageKind == 1 )
            {
                // Each class-1 spawn plays 5 label steps, step s firing once more than s * 50 ms
                // have passed since the spawn. The value passed counts down from 4 to 0.
                for( int i = 0; i < 5 * 3; i += 3 )
                {
                    if( bossTargets[i] > -1 && bossTargets[i + 2] < 5 )
                    {
                        if( bossStageTime - bossTargets[i + 1] > bossTargets[i + 2] * 50 )
                        {
                            addLabelSprite(
                                bossTargets[i], 162, boardTopY + 135 + 62, 4 - bossTargets[i + 2] );
                            bossTargets[i + 2] += 1;
                        }
                    }
                }
            }
        }
        break;

        case 3:
        {
            if( !bossVisible )
            {
                if( firstStageCycle )
                {
                    // Fixed timeline: fade-in from 17629, three spawns 250 ms apart after 20000,
                    // exit done at 23371.
                    bossCycleTime = 17629;

                    firstStageCycle = false;
                }

                if( bossCycleTime >= 17629 )
                {
                    bossVisible = true;
                }
            }

            else if( bossCycleTime > 20000 )
            {
                if( bossCycleTime < 21000 && bossSpawnCount < 3 )
                {
                    bossActing = true;
                    characterHighlighted = true;
                }
                else
                {
                    if( bossSpawnCount < 3 )
                    {
                        spawnStarfield( 3 - bossSpawnCount );
                        bossSpawnCount = 3;
                    }
                }

                if( bossActing )
                {
                    if( bossCycleTime - 20000 > 250 * (bossSpawnCount + 1) )
                    {
                        spawnStarfield( 1 );
                        ++bossSpawnCount;
                        playSound( 36 );
                    }
                    else
                    {
                        final int phase = bossCycleTime - 20000 - 250 * bossSpawnCount;

                        // Each 250 ms spawn slot bobs 27 px down in its first 125 ms and back in
                        // the second.
                        if( phase < 125 )
                        {
                            bossDrawY = lerp( boardTopY + 135,
                                boardTopY + 135 + 27, phase, 125 );
                        }
                        else
                        {
                            bossDrawY = lerp( boardTopY + 135 + 27, boardTopY + 135, phase - 125, 125 );
                        }
                    }
                }

                if( bossSpawnCount >= 3 )
                {
                    bossActing = false;
                    characterHighlighted = false;
                }

                if( !bossActing )
                {

                    if( bossCycleTime < 23371 )
                    {
                        if( bossCycleTime < 21750 )
                        {
                            final int progress = bossCycleTime - 21000;
                            bossDrawX = lerp( 120, 92, easeOffset( progress, 750 ), 750 );
                            bossDrawY = lerp( boardTopY + 135, boardTopY + 135 - 27, progress, 750 );
                            characterHighlighted = false;
                        }

                        else if( bossCycleTime < 22750 )
                        {
                            final int progress = bossCycleTime - 21750;
                            bossDrawX = lerp( 92, 36, easeOffset( progress, 1000 ), 1000 );
                            bossDrawY = lerp( boardTopY + 135 - 27, boardTopY + 135 - 54, progress, 1000 );
                            characterHighlighted = true;
                        }

                        else
                        {
                            final int progress = bossCycleTime - 22750;
                            bossDrawX = lerp( 36, -54, easeOffset( progress, 621 ), 621 );
                            bossDrawY = lerp( boardTopY + 135 - 54, boardTopY + 135 - 81, progress, 621 );
                            characterHighlighted = false;
                        }
                    }
                    else
                    {
                        bossVisible = false;
                        // Leaves 3371 after a full cycle, so the next fade-in waits until 17629
                        // again.
                        bossCycleTime -= 20000;
                        bossSpawnCount = 0;
                    }
                }

            }

            else
            {
                if( bossCycleTime < 20000 )
                {
                    if( bossCycleTime < 18250 )
                    {
                        characterHighlighted = false;
                        final int progress = bossCycleTime - 17629;
                        bossDrawX = lerp(
                            294, 204, easeOffset( progress, 621 ), 621 );
                        bossDrawY = lerp( boardTopY + 135 - 81, boardTopY + 135 - 54,
                            progress, 621 );
                    }

                    else if( bossCycleTime < 19250 )
                    {
                        characterHighlighted = true;
                        // This is 0 at 18250, the start of this segment.
                        final int progress = bossCycleTime - 20000 + 750 + 1000;
                        bossDrawX = lerp( 204, 148, easeOffset( progress, 1000 ), 1000 );
                        bossDrawY = lerp( boardTopY + 135 - 54, boardTopY + 135 - 27, progress, 1000 );
                    }

                    else
                    {
                        characterHighlighted = false;
                        // This is 0 at 19250, the start of this segment.
                        final int progress = bossCycleTime - 20000 + 750;
                        bossDrawX = lerp( 148, 120, easeOffset( progress, 750 ), 750 );
                        bossDrawY = lerp( boardTopY + 135 - 27, boardTopY + 135, progress, 1000 );
                    }
                }
            }
        }
        break;

        case 2:
        {
            if( !bossVisible )
            {
                bossVisible = true;

                int best = -1;
                int bestDepth = -1;
                for( int i = 0; i < 8; ++i )
                {
                    int depth = -1;
                    // A larger firstFilledRow result wins while the best is below 7. Otherwise an
                    // equal or larger column replaces it on a coin flip, so ties are picked at
                    // random.
                    if( (depth = firstFilledRow( i )) > bestDepth && bestDepth < 7 )
                    {
                        best = i;
                        bestDepth = depth;
                    }

                    else if( depth >= bestDepth )
                    {
                        if( nextRandom() % 2 == 1 )
                        {
                            best = i;
                            bestDepth = depth;
                        }
                    }
                }

                menuIndex = best;

                // Travel time in ms for the entry path at 28 px per 500 ms, in 12-bit fixed point.
                // A 280 px path gives (280 << 12) / 28 * 500 >> 12 = 5000.
                pathTravelTime = ((max( SCREEN_WIDTH, SCREEN_HEIGHT ) + 53 - (8 + menuIndex * 28 + 55)) << 12) / 28 * 500 >> 12;
                if( firstStageCycle )
                {
                    // The first run starts right at the entry, skipping the wait before it.
                    bossCycleTime = 15 * 1000 - pathTravelTime;
                    firstStageCycle = false;
                }
                // Activation only picks the column; movement starts on the next call.
                break;
            }

            final int STAGE_2_RUN_TIME = 1000 * 15;
            final int STAGE_2_FADE_OUT_TIME = pathTravelTime;

            final int STAGE_2_TIME = STAGE_2_RUN_TIME - STAGE_2_FADE_OUT_TIME;

            if( bossCycleTime > STAGE_2_RUN_TIME )
            {
                if( !bossDropStarted )
                {
                    bossDropStarted = true;
                    pageSize = 3 + (nextRandom() % 4);
                    dropsRemaining = pageSize;
                    shiftColumnDown( menuIndex, 1 );
                    --dropsRemaining;
                    bossDrawX = 8 + shiftingColumn * 28 + 55;
                    // The cooldown term slides the sprite by up to one 27 px row: columnShiftTime 150
                    // adds 27, 75 adds 13, 0 adds nothing.
                    bossDrawY = boardTopY + doorX * 27 + ((columnShiftTime * 27) / (30 * 5)) - 40;
                    bossActing = true;
                    characterHighlighted = true;
                    playSound( 35 );
                }
                else if( !(!bossDropStarted || dropsRemaining <= 0 || columnShiftTime > 0) )
                {
                    refreshCursorSelection();
                    shiftColumnDown( shiftingColumn, 1 );
                    columnShiftTime = (30 * 5);
                    --dropsRemaining;
                    --doorX;
                    bossDrawY = boardTopY + doorX * 27 + ((columnShiftTime * 27) / (30 * 5)) - 40;
                }
                else if( !(!bossDropStarted || dropsRemaining <= 0) )
                {
                    bossDrawY = boardTopY + doorX * 27 + ((columnShiftTime * 27) / (30 * 5)) - 40;
                }

                else if( (bossActing && bossDropStarted && dropsRemaining == 0 && columnShiftTime <= 0) )
                {
                    shiftingColumn = -1;
                    columnShiftTime = (30 * 5);
                    refreshCursorSelection();
                    bossActing = false;
                    characterHighlighted = false;
                }

                else if( !bossActing )
                {
                    // Exit timing is pushed back by total * 150 to leave room for the drops.
                    final int EXTRA = pageSize * (30 * 5);
                    // Recomputed for the exit path from the column out to x = -53, at the same 28
                    // px per 500 ms rate.
                    pathTravelTime = ((53 + (8 + menuIndex * 28 + 55)) << 12) / 28 * 500 >> 12;
                    if( bossCycleTime >= STAGE_2_RUN_TIME + pathTravelTime + EXTRA )
                    {
                        bossVisible = false;
                        // Subtracting keeps any overshoot, so the next cycle's timing doesn't
                        // drift.
                        bossCycleTime -= STAGE_2_RUN_TIME;
                        shiftingColumn = -1;
                        bossDropStarted = false;
                        doorX = -1;
                    }

                    else
                    {
                        final int progress = bossCycleTime - (STAGE_2_RUN_TIME + EXTRA);
                        bossDrawX = lerp( 8 + menuIndex * 28 + 55, -53, easeOffset( progress, pathTravelTime ), pathTravelTime );
                        bossDrawY = lerp( boardTopY + doorX * 27, -34, progress, pathTravelTime );
                        characterHighlighted = false;
                    }
                }
            }

            else
            {
                if( bossCycleTime < STAGE_2_RUN_TIME )
                {
                    if( bossCycleTime >= STAGE_2_TIME )
                    {
                        if( doorX < 0 )
                        {
                            doorX = firstFilledRow( menuIndex );
                        }

                        final int progress = bossCycleTime - STAGE_2_TIME;
                        bossDrawX = lerp( max( SCREEN_WIDTH, SCREEN_HEIGHT ) + 53, 8 + menuIndex * 28 + 55, easeOffset( progress, STAGE_2_FADE_OUT_TIME ), STAGE_2_FADE_OUT_TIME );
                        bossDrawY = lerp( boardTopY - 81, boardTopY + doorX * 27, progress, STAGE_2_FADE_OUT_TIME );
                        characterHighlighted = false;
                    }
                }
            }
        }
        break;

        case 5:
            updateDuel( elapsed );
            break;

        default:
            break;
        }
    }

    private static void shiftColumnDown(final int col, final int steps)
    {
        for( int iPass = 0; iPass < 1; ++iPass )
        {
            final int card = pickRowColor( col, true );

            boolean canShift = true;
            for( int i = 0; i < rowCount() - 1; ++i )
            {

                // Cells are row * 8 + col. The row-0 check runs before any copy, so an occupied
                // top cell aborts with the column untouched, though pickRowColor has already been
                // called.
                final int cell = (i << 3) + col;
                if( i == 0 && getCard( cell ) != -1 )
                {
                    canShift = false;
                    break;
                }

                // Each cell takes the value from the next row; the last row then receives the new
                // card.
                boardCards[cell] = boardCards[cell + 8];
            }
            if( canShift )
            {
                boardCards[cellCount() - 8 + col] = card;
                shiftingColumn = col;
                columnShiftTime = (30 * 5);
            }
            else
            {
                endRound( false );
            }
        }
    }

    private static void markOwned(final int cell, final int stageClass)
    {
        unmarkPreview( cell );
        if( stageClass == 1 )
        {
            // Bit 0x8000000 is the mark read by getMark and isMarked; other modes only call
            // unmarkPreview.
            boardCards[cell] = boardCards[cell] | 0x8000000;
        }
    }

    private static int getMark(final int cell)
    {
        // A negative entry never counts as marked, whatever its bits.
        if( boardCards[cell] < 0 )
        {
            return -1;
        }

        else
        {
            if( (boardCards[cell] & 0x8000000) == 0x8000000 )
            {
                return 1;
            }
            return -1;
        }
    }

    private static boolean isMarkOwned(final int cell, final int stageClass)
    {

        if( stageClass == 1 )
        {

            if( boardCards[cell] < 0 )
            {
                return false;
            }

            else
            {
                if( (boardCards[cell] & 0x8000000) == 0x8000000 )
                {
                    return true;
                }
                return false;
            }
        }

        return false;
    }

    private static void clearMark(final int cell, final int stageClass)
    {
        if( stageClass == 1 && isMarkOwned( cell, stageClass ) )
        {
            // The bit is known to be set here, so subtracting it clears only that bit and never
            // borrows from higher bits.
            boardCards[cell] = boardCards[cell] - 0x8000000;
        }
    }

    // eased progress for elapsed time t over the given duration
    private static int easeOffset(final int t, final int duration)
    {
        // Maps t in 0..duration onto 0..duration, fast at first and slowing at the end: t = 0
        // gives 0, t = duration gives duration, and for duration 750, t = 375 gives 625. The curve
        // peaks about 2% past duration near t = 7/8 of it, then settles back. t * t << 2 must fit
        // in an int, so t has to stay below about 23170.
        return (t << 1) - ((t * t << 2) / duration - t) / 3;
    }

    private static void drawStageCharacter(final int screenId)
    {
        // Drawn while a cycle is active or still spawning.
        if( bossVisible || bossActing )
        {
            drawCharacter( bossStageKind, bossDrawX, bossDrawY, screenId, characterHighlighted );
        }
    }

    /**
     * Advances the opponent and end-of-round logic by dt. Apart from the end countdown, decisions
     * run only once duelThinkTime has built up to 500; any pause of 500 subtracted elsewhere delays
     * the next one.
     */
    private static void updateDuel(final int dt) {
        logoTimer += dt;
        // duelBalance is kept within ±5000. Reaching either limit is what ends the round below.
        if (duelBalance >= 5000) {
            duelBalance = 5000;
        }
        if (duelBalance <= -5000) {
            duelBalance = -5000;
        }

        // duelBalance << 12 stays within int range because of the clamp above: 5000 << 12 =
        // 20,480,000.
        shownBalance = approach(shownBalance, duelBalance << 12, 1 << 9, 256);

        if (duelOver || duelThinkTime >= 500) {
            if (!duelOver) {
                if (duelBalance >= 5000) {
                    duelOver = true;
                    duelWon = true;
                    duelEndFlash = 450;
                    playSoundEffect(32, 1, 1);
                } else if (duelBalance <= -5000) {
                    duelOver = true;
                    duelWon = false;
                    duelEndFlash = 450;
                    playSoundEffect(32, 1, 1);
                } else {
                    // More than 100 attempts forces level 0; otherwise a positive offset selects
                    // level 2, and the level is left as it is when neither holds.
                    if (successfulMoves > 100)
                        opponentLevel = 0;
                    else if (duelBalance > 0)
                        opponentLevel = 2;

                    // moveSignalSide is consumed only when it matches the side currently on turn, so a
                    // signal for the other side waits.
                    if (opponentTurn && moveSignalSide == 2 || !opponentTurn && moveSignalSide == 1) {
                        placementCount++;
                        successfulMoves++;
                        moveSignalSide = 0;
                    }
                    // The turn flips every three attempts: attempts 0-2 give false, 3-5 give true,
                    // 6-8 give false again.
                    if (successfulMoves / 3 % 2 == 1)
                        setPlayerTurn(true);
                    else if (successfulMoves / 3 % 2 == 0)
                        setPlayerTurn(false);
                    // Resetting opponentMoveStep here means any half-finished opponent move is re-planned
                    // from scratch next time.
                    if (!opponentTurn || (moveInProgress && moveAnimTime < 75) || shuffling) {
                        opponentMoveStep = 0;
                        return;
                    }
                    if (opponentMoveStep == 0) {
                        int best = 0;
                        int bestCell = -1;
                        int bestCard = -1;
                        for (int cell = 0; cell < cellCount(); cell++) {
                            int card;
                            int size;
                            // A cell qualifies if it holds a card and either belongs to a group of
                            // at least 3 or is a special piece (16 and up). floodFillCount is
                            // evaluated for every non-empty cell, so size is always set before it is
                            // compared.
                            if ((card = getCard(cell)) > -1 && ((size = floodFillCount(cell, card, false)) >= 3 || card >= 16)
                                    && size > best) {
                                best = size;
                                bestCell = cell;
                                bestCard = card;
                            }
                        }
                        int target = bestCell;
                        // attempts % 3 + 1 numbers the moves inside a turn as 1, 2 and 3. Level 0
                        // plays the smallest group on move 2.
                        if (opponentLevel == 0 && successfulMoves % 3 + 1 == 2) {
                            // on this turn the opponent goes for the smallest group instead
                            int smallest = cellCount();
                            int smallestCell = -1;
                            for (int cell = 0; cell < cellCount(); cell++) {
                                int card;
                                int size;
                                if ((card = getCard(cell)) > -1 && ((size = floodFillCount(cell, card, false)) >= 3 || card >= 16)
                                        && size < smallest) {
                                    smallest = size;
                                    smallestCell = cell;
                                }
                            }
                            if (smallestCell > -1)
                                target = smallestCell;
                        } else if (opponentLevel == 2 && successfulMoves % 3 + 1 < 3) {
                            boolean topRowUsed = false;
                            // Cells 0-7 form row 0.
                            for (int cell = 0; cell < 8; cell++) {
                                if (getCard(cell) > -1) {
                                    topRowUsed = true;
                                    break;
                                }
                            }
                            if (!topRowUsed) {
                                // look ahead including the appended cells
                                int previewBest = best;
                                int previewCell = -1;
                                int previewCard = -1;
                                // Passing true to floodFillCount treats the eight appended cells
                                // as one extra row below the board.
                                for (int cell = 0; cell < cellCount() + 8; cell++) {
                                    int card;
                                    int size;
                                    if ((card = getCard(cell)) > -1
                                            && ((size = floodFillCount(cell, card, true)) >= 3 || card >= 16)
                                            && size > previewBest) {
                                        previewBest = size;
                                        previewCell = cell;
                                        previewCard = card;
                                    }
                                }
                                if (previewCell == bestCell || previewCard == bestCard + 16) {
                                    int second = 0;
                                    int secondCell = -1;
                                    for (int cell = 0; cell < cellCount(); cell++) {
                                        int card;
                                        int size;
                                        if ((card = getCard(cell)) > -1 && card != bestCell
                                                && ((size = floodFillCount(cell, card, false)) >= 3 || card >= 16)
                                                && size > second) {
                                            second = size;
                                            secondCell = cell;
                                        }
                                    }
                                    if (secondCell > -1)
                                        target = secondCell;
                                }
                            }
                        }
                        opponentTargetCell = target;
                        // If no cell qualifies, opponentMoveStep stays 0 and the search is repeated on the
                        // next update.
                        if (target > -1) {
                            opponentMoveStep = 1;
                        }
                    } else if (opponentMoveStep == 1) {
                        // The cursor moves one cell per 300 of accumulated dt. The remainder is
                        // kept rather than reset, so a large dt is not lost.
                        if ((opponentCursorTime += dt) >= 300) {
                            // Cell index = row * 8 + column. For example, target 19 is column 3,
                            // row 2.
                            if (opponentTargetCell != (boardCursorRow << 3) + boardCursorColumn) {
                                int targetColumn = opponentTargetCell % 8;
                                int targetRow = opponentTargetCell / 8;
                                int columnDelta = targetColumn - boardCursorColumn;
                                int rowDelta = targetRow - boardCursorRow;
                                int stepX = 0;
                                int stepY = 0;
                                // The cursor steps along the axis with the larger distance, and
                                // ties go horizontal. This gives an L-shaped path of one cell per
                                // step.
                                if (abs(columnDelta) >= abs(rowDelta))
                                    stepX = columnDelta < 0 ? -1 : 1;
                                else
                                    stepY = rowDelta < 0 ? -1 : 1;
                                stepCursor(stepX, stepY);
                                opponentCursorTime -= 300;
                            }
                        }
                        // The drop waits until the cursor has stopped blinking.
                        if (!cursorSliding && opponentTargetCell == (boardCursorRow << 3) + boardCursorColumn)
                            opponentMoveStep = 2;
                    } else if (opponentMoveStep == 2) {
                        // The target may have been emptied while the cursor travelled. In that
                        // case the opponent plans again.
                        if (getCard(opponentTargetCell) > -1) {
                            dropCursorBlock();
                            if (successfulMoves % 3 + 1 != 1)
                                duelThinkTime -= 500;
                            opponentMoveStep = 3;
                        } else {
                            opponentMoveStep = 0;
                        }
                    } else if (opponentMoveStep == 3) {
                        if (duelThinkTime >= 500) {
                            opponentMoveStep = 0;
                        }
                    }
                }
            } else if (duelEndFlash <= 0) {
                // duelWon is true only when the round ended at +5000.
                roundOver = true;
                if (duelWon)
                    pickHintCell();
                else
                    finishRound(false);
            }
        } else {
            duelThinkTime += dt;
        }
    }

    /**
     * Records the previous side in previousOpponentTurn. Only an actual change of side shows message 193 or
     * 194, plays sound 33 and adds a 500 pause.
     */
    private static void setPlayerTurn(final boolean turn) {
        previousOpponentTurn = opponentTurn;
        opponentTurn = turn;
        if (turn != previousOpponentTurn) {
            addFloatingText(turn ? 193 : 194, 160, -1);
            duelThinkTime -= 500;
            playSoundEffect(33, 1, 1);
        }
    }

    /**
     * Counts how many cells a move at start would clear. scratchBoard must hold cellCount() +
     * 8 entries. Regular values use an orthogonal flood fill. Special values clear by pattern, and
     * the start cell itself is not counted. Pieces above 8 (values from 25 up) clear nothing and
     * return 0.
     */
    private static int floodFillCount(final int start, final int value, final boolean includeQueuedRow) {
        for (int i = 0; i < cellCount(); ++i)
            scratchBoard[i] = getCard(i);
        // eight extra cells are appended after the board
        System.arraycopy(bottomRowQueue, 0, scratchBoard, cellCount(), 8);
        fill(boardBuffer, -1);
        if (value < 16)
            return fillRegion(scratchBoard, start, value, boardBuffer, 0, includeQueuedRow);

        // values from 16 up are special pieces
        final int piece = value - 16;
        final int extraRows = includeQueuedRow ? 1 : 0;
        int listIndex = 0;
        // The start is emptied first, so the patterns below never count it, and a cell covered
        // twice by a pattern is counted once.
        scratchBoard[start] = -1;
        int removed = 0;
        boardBuffer[0] = start;
        listIndex++;
        if (piece < 6) {
            for (int i = 0; i < cellCount() + (extraRows << 3); i++) {
                // Matches plain cards of that colour as well as special pieces of the same colour.
                if (scratchBoard[i] == piece || scratchBoard[i] - 16 == piece) {
                    scratchBoard[i] = -1;
                    removed++;
                    boardBuffer[listIndex] = start;
                    listIndex++;
                }
            }
        } else if (piece == 6) {
            final int col = start % 8;
            final int row = start / 8;
            for (int i = 0; i < cellCount() + (extraRows << 3); i++) {
                final int cellColumn = i % 8;
                final int cellRow = i / 8;
                // Covers a 5x5 square minus its four corners around the start, which is 21 cells
                // including the start.
                if ((abs(col - cellColumn) <= 1 && abs(row - cellRow) <= 2
                        || abs(col - cellColumn) <= 2 && abs(row - cellRow) <= 1)
                        && scratchBoard[i] > -1) {
                    scratchBoard[i] = -1;
                    removed++;
                    boardBuffer[listIndex] = start;
                    listIndex++;
                }
            }
        } else if (piece == 7) {
            final int col = start % 8;
            final int row = start / 8;
            for (int i = 0; i < 8; i++) {
                final int cell = (row << 3) + i;
                if (scratchBoard[cell] > -1) {
                    scratchBoard[cell] = -1;
                    removed++;
                    boardBuffer[listIndex] = start;
                    listIndex++;
                }
            }
            // Together with the row loop above, this clears a cross through the start. The
            // crossing cell is already empty here, so it is counted once.
            for (int i = 0; i < rowCount() + extraRows; i++) {
                final int cell = col + i * 8;
                if (scratchBoard[cell] > -1) {
                    scratchBoard[cell] = -1;
                    removed++;
                    boardBuffer[listIndex] = start;
                    listIndex++;
                }
            }
        } else if (piece == 8) {
            final int row = start / 8;
            for (int i = 0; i < 8; i++) {
                final int cell = (row << 3) + i;
                if (scratchBoard[cell] > -1) {
                    scratchBoard[cell] = -1;
                    removed++;
                    boardBuffer[listIndex] = start;
                    listIndex++;
                }
            }
        }
        return removed;
    }

    /**
     * Recursive orthogonal flood fill. It empties every visited cell, so each cell is counted at
     * most once, and the recursion depth can reach the number of matching cells.
     */
    private static int fillRegion(final int[] cards, final int cell, final int color, final int[] cellList,
                                  final int listIndex, final boolean includeQueuedRow) {
        final int extraRows = includeQueuedRow ? 1 : 0;
        final int column = cell % 8;
        final int row = cell / 8;
        int count = 0;
        // The row limit grows by one when includeQueuedRow is set, which lets the fill reach the appended
        // cells.
        if (column >= 0 && column < 8 && row >= 0 && row < rowCount() + extraRows)
            if (cards[cell] == color) {
                cards[cell] = -1;
                ++count;
                cellList[listIndex] = cell;
                int nextIndex = listIndex + 1;
                if (column - 1 >= 0)
                    count += fillRegion(cards, cell - 1, color, cellList, nextIndex, includeQueuedRow);
                if (column + 1 < 8)
                    count += fillRegion(cards, cell + 1, color, cellList, nextIndex, includeQueuedRow);
                if (row - 1 >= 0)
                    count += fillRegion(cards, cell - 8, color, cellList, nextIndex, includeQueuedRow);
                if (row + 1 < rowCount() + extraRows)
                    count += fillRegion(cards, cell + 8, color, cellList, nextIndex, includeQueuedRow);
            }
        return count;
    }

    // flags 0-29 live in achievementsLow, the rest in achievementsHigh
    private static boolean isBitClear(int flag) {
        if (flag < 30) {
            final int mask = 1 << flag;
            // True when the bit is not set.
            return (mask & achievementsLow) != mask;
        }
        flag -= 30;
        final int mask = 1 << flag;
        return (mask & achievementsHigh) != mask;
    }

    private static void setBit(int flag) {
        if (flag < 30) {
            achievementsLow |= 1 << flag;
            return;
        }
        flag -= 30;
        achievementsHigh |= 1 << flag;
    }

    /**
     * Only flags 0-30 can be unlocked, and only while screen 2080 is not already showing. A second
     * unlock in the same moment is refused and its flag stays clear, so it can succeed later.
     */
    private static boolean tryUnlock(final int flag) {
        if (isBitClear(flag) && peekScreen() != 2080 && flag > -1 && flag < 31) {
            shownAchievement = flag;
            pushScreen(2080);
            setBit(flag);
            return true;
        }
        return false;
    }

    /**
     * Returns true while the flag is still clear. For flags 29 and 30 the flag is set later by
     * flushPendingBits; for other flags it is not set.
     */
    private static boolean checkPendingBit(final int flag) {
        if (!isBitClear(flag)) return false;
        if (flag == 30)
            pendingAchievement30 = true;
        if (flag == 29)
            pendingAchievement29 = true;
        return true;
    }

    private static void flushPendingBits() {
        if (pendingAchievement30) {
            setBit(30);
            pendingAchievement30 = false;
        }
        if (pendingAchievement29) {
            setBit(29);
            pendingAchievement29 = false;
        }
    }

    /**
     * extraCardWidth ends up as the widest of the eight icon labels plus 18, and never less than 192.
     */
    private static void initCodeScreen() {
        extraCardWidth = -1;

        for (int i = 0; i < 4; i++) {
            int width;
            width = measureText(1024, labels[getIconIndex(i, false)]) + 18;
            if (width > extraCardWidth) extraCardWidth = width;
            width = measureText(1024, labels[getIconIndex(i, true)]) + 18;
            if (width > extraCardWidth) extraCardWidth = width;
        }
        extraCardWidth = max(192, extraCardWidth);

        extraSettled = false;
        extraScrollOffset = 0;
        selectedExtra = 0;
        describedExtra = -1;
        codeSlot = -1;
        codeAccepted = false;
        codePromptOpen = false;
        finalRank = -1;
        extraPressX = extraPressY = 0;

        // For example, with a font size of 20: 320 - 36 = 284, capped at 240.
        extraCardHeight = min(240, SCREEN_HEIGHT - max(getFontHeight(1024), 36));
        reset();
        addList(0, 4, true, false, 5, 20, 0, 0, SCREEN_WIDTH, extraCardHeight);
        // Subtraction binds tighter than >>, so this is half of 320 - max(font height, 36): 284 >> 1
        // = 142.
        int sideAreaY = SCREEN_HEIGHT - max(getFontHeight(1024), 36) >> 1;
        addTouchArea(1, null, 5, 6, 0, sideAreaY, 37, 42);
        addTouchArea(2, null, 5, 10, SCREEN_WIDTH, sideAreaY, 37, 42);
        addTouchArea(3, null, 5, 3, 0, 0, 1, 1);
        setTopPriority(1);
        setTopPriority(2);
        setTopPriority(3);
    }

    /**
     * Pieces 0-3 map to save bytes 8, 9, 6 and 7. Any other id reads as not set.
     */
    private static boolean isPieceFlagSet(final int pieceId) {
        switch (pieceId) {
            case 0:
                return optionValues[8] == 1;
            case 1:
                return optionValues[9] == 1;
            case 2:
                return optionValues[6] == 1;
            case 3:
                return optionValues[7] == 1;
            default:
                return false;
        }
    }

    private static void updateCodeScreen() {
        if (codeSlot > -1) {
            // The popup tells the result of the typed code: a matching code unlocks the piece
            // (option byte 8 or 9, as isPieceFlagSet reads it), any other is refused.
            if (codeAccepted) {
                optionValues[8 + codeSlot] = 1;
                saveOptions();
            }
            showPagedMessage(0, codeAccepted ? labels[78 + codeSlot] : labels[71], 30, 110, 180, 100, 9, 9, 0, true);
            pushScreen(2161);
            return;
        }
        final int slideOffset = extraScrollOffset;
        selectedExtra = getSelectedIndex(0);
        // The box is rebuilt only when focus changes. initCodeScreen sets describedExtra to -1 so the first call
        // always builds it.
        if (describedExtra != selectedExtra) {
            final boolean pieceFlagSet = isPieceFlagSet(selectedExtra);

            // For extraCardHeight 240 and a font height of 20: (80 >> 2) + 20 + 18 = 58.
            int boxY = (SCREEN_HEIGHT - extraCardHeight >> 1 >> 1) + getFontHeight(1024) + 18;
            int boxHeight = extraCardHeight - getFontHeight(1024) - 36 - 18;
            final int boxWidth = extraCardWidth - 18;
            final int boxX = 120 - (extraCardWidth >> 1) + slideOffset;

            if (selectedExtra < 2 && !pieceFlagSet) {
                boxHeight -= getFramedRowHeight();
            }

            // Labels 74+ are shown while the piece flag is clear, and 78+ once it is set.
            showPagedMessage(0, !pieceFlagSet ? labels[74 + selectedExtra] : labels[78 + selectedExtra], boxX + 9, boxY, boxWidth, boxHeight, 9, 0, 0, true);

            describedExtra = selectedExtra;
            extraSettled = false;
        } else if (slideOffset == 0) {
            setSelectedRow(-1, true);
            extraSettled = true;
        }
    }

    /**
     * Returns -1 for indices outside 0-3, which must not be used to index labels.
     */
    private static int getIconIndex(final int index, final boolean alternate) {
        switch (index) {
            case 0:
                return !alternate ? 82 : 72;
            case 1:
                return !alternate ? 83 : 72;
            case 2:
                return !alternate ? 73 : 85;
            case 3:
                return !alternate ? 73 : 86;
            default:
                return -1;
        }
    }

    private static void promptPassword(final int slot) {
        // The prompt waits for its OK on the thread that asks, so the game thread asks, on its
        // next frame: menu screens run their update in paint, on the event thread, which has to
        // stay free to show the prompt.
        if (Thread.currentThread() != gameThread) {
            pendingPrompt = slot;
            return;
        }
        codePromptOpen = true;
        final String input = promptText(labels[70], "", 22, 12);
        codePromptOpen = false;
        final String upper = input.toUpperCase();
        // The comparison ignores case because the input is upper-cased. Only slots 0 and 1 can
        // enable menu mode, but codeSlot is set either way.
        codeAccepted = slot == 0 && upper.equals(labels[87]) || slot == 1 && upper.equals(labels[88]);
        codeSlot = slot;
    }

    private static void drawLoadingBar() {
        // Maps progress within each block of 1000 onto a 0-119 pixel bar. For example, 2500 gives
        // 500 * 120 / 1000 = 60. Multiplying first keeps precision, and the largest product, 999 *
        // 120, fits easily.
        final int barWidth = gameTime % 1000 * 120 / 1000;
        if (gameDataLoaded) {
            drawScene(-1);
            drawSprite(45, 60, 145, 20, 0);
            setClip(82, 145, 76, 30);
            for (int i = 82; i <= 158; i += 22)
                drawSprite(46, i, 145, 20, 0);
            setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            drawSprite(47, 180, 145, 24, 0);
            setClip(60, 145, min(barWidth, 98), 30);
            for (int j = 82; j <= 158; j += 22)
                drawSprite(49, j, 145, 20, 0);
            setClip(60, 145, barWidth, 30);
            drawSprite(48, 60, 145, 20, 0);
            drawSprite(50, 180, 145, 24, 0);
            setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            bufferGraphics.setColor(16761650);
            drawText(0, labels[18], 120, 145, 33);
            return;
        }
        if (gameDataLoaded) {
            drawBackdrop(-1);
            drawTitleBar();
        } else {
            drawBackdrop(-1);
        }
        bufferGraphics.setColor(16711680);
        bufferGraphics.fillRect(60, 145, 120, 30);
        bufferGraphics.setColor(16777215);
        bufferGraphics.fillRect(60, 145, barWidth, 30);
        bufferGraphics.setColor(16777215);
        bufferGraphics.drawRect(60, 145, 120, 30);
    }

    /*
     * All game state lives in static fields, so every instance shares one board. Cells are indexed
     * row*8+col (row<<3|col) on an 8-column grid.
     */

   /**
    * Applies one settling step after a move. Matched cells are emptied, the two card groups are
    * moved one step toward their edges and toward the middle columns, and the score is banked. If
    * nothing can move any more, the end-of-turn rules run.
    */
   private static void settleBlocks() {
      // Face-up cells are the ones marked by the last match. Emptying them to -1 first gives the
      // moves below gaps to fill.
      for(int cell = cellCount() - 1; cell >= 0; --cell) {
         if(isMarked(cell)) {
            boardCards[cell] = -1;
         }
      }

      int index;
      // Walking upward, an empty cell pulls down the non-selected card above it, so a gap climbs
      // the column. The walk stops at 8 because row 0 has nothing above it.
      for(index = cellCount() - 1; index >= 8; --index) {
         if(getCard(index) == -1 && isNotSelected(index - 8)) {
            boardCards[index] = boardCards[index - 8];
            boardCards[index - 8] = -1;
         }
      }

      // This mirrors the pass above. Selected cards rise into empty cells, so non-selected cards
      // settle at the bottom row and selected cards settle at row 0.
      for(index = 0; index < cellCount() - 8; ++index) {
         if(getCard(index) == -1 && isSelected(index + 8)) {
            boardCards[index] = boardCards[index + 8];
            boardCards[index + 8] = -1;
         }
      }

      int bottomCell;
      boolean noUnselected;
      boolean noSelected;
      int rowOrCell;
      int cellRowOrColumn;
      int rowOrStageClass;
      // Columns 3 to 1 pull from their left neighbour and columns 4 to 6 pull from their right, so
      // content closes toward the middle. Columns 0 and 7 only give. Each card moves at most one
      // column per call.
      for(index = 3; index > 0; --index) {
         bottomCell = cellCount() - 8 + index;
         noUnselected = true;

         // The loop stops at the first cell that fails the test, leaving noUnselected false. So noUnselected stays
         // true only when the column holds no non-selected card.
         for(rowOrCell = 0; rowOrCell < rowCount() && (noUnselected = getCard(rowOrCell << 3 | index) == -1 || isSelected(rowOrCell << 3 | index)); ++rowOrCell) {
            ;
         }

         if(noUnselected) {
            for(rowOrCell = 0; rowOrCell < rowCount(); ++rowOrCell) {
               cellRowOrColumn = bottomCell - (rowOrCell << 3);
               if(!isSelected(cellRowOrColumn - 1) && getCard(cellRowOrColumn) == -1) {
                  boardCards[cellRowOrColumn] = boardCards[cellRowOrColumn - 1];
                  boardCards[cellRowOrColumn - 1] = -1;
               }
            }
         }

         noSelected = true;

         // The same emptiness test, this time for the selected group.
         for(cellRowOrColumn = 0; cellRowOrColumn < rowCount() && (noSelected = getCard(cellRowOrColumn << 3 | index) == -1 || isNotSelected(cellRowOrColumn << 3 | index)); ++cellRowOrColumn) {
            ;
         }

         if(noSelected) {
            cellRowOrColumn = index;

            for(rowOrStageClass = 0; rowOrStageClass < rowCount(); ++rowOrStageClass) {
               rowOrCell = cellRowOrColumn + (rowOrStageClass << 3);
               if(isSelected(rowOrCell - 1) && getCard(rowOrCell) == -1) {
                  boardCards[rowOrCell] = boardCards[rowOrCell - 1];
                  boardCards[rowOrCell - 1] = -1;
               }
            }
         }
      }

      for(index = 4; index < 7; ++index) {
         bottomCell = cellCount() - 8 + index;
         noUnselected = true;

         for(rowOrCell = 0; rowOrCell < rowCount() && (noUnselected = getCard(rowOrCell << 3 | index) == -1 || isSelected(rowOrCell << 3 | index)); ++rowOrCell) {
            ;
         }

         if(noUnselected) {
            for(rowOrCell = 0; rowOrCell < rowCount(); ++rowOrCell) {
               cellRowOrColumn = bottomCell - (rowOrCell << 3);
               if(!isSelected(cellRowOrColumn + 1) && getCard(cellRowOrColumn) == -1) {
                  boardCards[cellRowOrColumn] = boardCards[cellRowOrColumn + 1];
                  boardCards[cellRowOrColumn + 1] = -1;
               }
            }
         }

         noSelected = true;

         for(cellRowOrColumn = 0; cellRowOrColumn < rowCount() && (noSelected = getCard(cellRowOrColumn << 3 | index) == -1 || isNotSelected(cellRowOrColumn << 3 | index)); ++cellRowOrColumn) {
            ;
         }

         if(noSelected) {
            cellRowOrColumn = index;

            for(rowOrStageClass = 0; rowOrStageClass < rowCount(); ++rowOrStageClass) {
               rowOrCell = cellRowOrColumn + (rowOrStageClass << 3);
               if(isSelected(rowOrCell + 1) && getCard(rowOrCell) == -1) {
                  boardCards[rowOrCell] = boardCards[rowOrCell + 1];
                  boardCards[rowOrCell + 1] = -1;
               }
            }
         }
      }

      updateColumnMask();

      for(index = 0; index < cellCount(); ++index) {
         unmark(index);
         unmarkPreview(index);
      }

      // Points gathered by accumulateScore during the move are added once here. movePoints is
      // then zeroed so the next call cannot count them again.
      roundScore += movePoints;
      counterScore += movePoints;
      rowOrStageClass = bossStageKind;
      // In mode 2 with class 5, banked points move duelBalance down while recording and up
      // otherwise.
      if(playType == 2 && rowOrStageClass == 5 && movePoints > 0) {
         if(previousOpponentTurn) {
            duelBalance -= movePoints;
         } else {
            duelBalance += movePoints;
         }

         if(playType == 2 && rowOrStageClass == 5) {
            logoTimer = 0;
         }
      }

      if(movePoints > 0) {
         lastMovePoints = movePoints;
      }

      movePoints = 0;
      scoreCountTime = 0;
      index = 0;
      boolean canStep = false;

      // canStep becomes true if any card can still take one vertical step. The second scan is skipped
      // once the first scan finds one.
      findStep: {
         while(index < cellCount() - 8) {
            if(getCard(index) != -1 && !isSelected(index) && getCard(index + 8) == -1) {
               canStep = true;
               break findStep;
            }

            ++index;
         }

         for(index = cellCount() - 1; index >= 8; --index) {
            if(getCard(index) != -1 && isSelected(index) && getCard(index - 8) == -1) {
               canStep = true;
               break;
            }
         }
      }

      // While anything can still settle, moveAnimTime 75 meets the ">= 75" input threshold and the
      // selection preview is refreshed.
      if(canStep || canCompactFurther()) {
         moveAnimTime = 75;
         refreshCursorSelection();
      } else {
         blastInProgress = false;
         itemCardInMove = false;
         raceFinished = false;
         moveInProgress = false;
         moveAnimTime = 0;
         refreshCursorSelection();
         if(gameMode == 1 && shopConfirm) {
            shopConfirm = false;
            boolean notFinished = true;
            if(movesLeft > 1) {
               if(rewardAmount != 2 && (playType != 2 || bossStageKind != 5)) {
                  // While no playable cell exists and chain rows remain, a full row of 8 is dealt.
                  // A failed cascade ends the round as lost, which sets cutscene and stops the
                  // loop.
                  while(!hasPlayableCell() && !roundOver && movesLeft > 1) {
                     for(index = 0; index < 8; ++index) {
                        generateRowCell(index, true, false);
                     }

                     if(!pushRow(true)) {
                        notFinished = false;
                        endRound(false);
                     }
                  }
               } else if(!pushRow(true)) {
                  notFinished = false;
                  endRound(false);
               } else {
                  for(index = 0; index < 8; ++index) {
                     generateRowCell(index, true, false);
                  }

                  if(movesLeft == 1) {
                     bottomRowDealt = 0;
                  }

                  while(!hasPlayableCell() && !roundOver) {
                     if(!pushRow(true)) {
                        notFinished = false;
                        endRound(false);
                     } else if(movesLeft > 1) {
                        for(index = 0; index < 8; ++index) {
                           generateRowCell(index, true, false);
                        }
                     } else {
                        notFinished = false;
                        endRound(true);
                     }
                  }
               }
            } else {
               notFinished = false;
               endRound(true);
            }

            // notFinished stays true only if no finish was triggered.
            if(notFinished) {
               refreshCursorSelection();
            }
         } else if(gameMode == 2) {
            // On panel 2, exactly zero remaining filledCellCount wins. Otherwise the round ends lost
            // once no playable cell is left.
            if(filledCellCount == 0) {
               endRound(true);
            } else if(!hasPlayableCell()) {
               endRound(false);
            } else {
               refreshCursorSelection();
            }
         }
      }

   }

   /**
    * Input is accepted only in the bonus phase, outside a cutscene, unlocked, and with no landing
    * pending or moveAnimTime at 75 or more. dropCursorBlock and resetAt use the same guard.
    */
   private static void stepCursor(int dx, int dy) {
      if(boardInPlay && !roundOver && (!moveInProgress || moveAnimTime >= 75) && !shuffling) {
         if(boardCursorRow + dy >= 0 && boardCursorRow + dy < rowCount()) {
            moveCursor(dx, dy, keyRepeating, true);
            return;
         }

         // Stepping past the bottom row pulls in new rows, unless the move is locked or the game
         // is in mode 2 with class 5. When optionValues[5] is 1, moveCursor gets the step instead.
         if(boardCursorRow + dy >= rowCount() && !keyRepeating && (playType != 2 || bossStageKind != 5)) {
            if(optionValues[5] != 1) {
               fillRowsUp();
            } else {
               moveCursor(dx, dy, keyRepeating, true);
            }
         } else {
            refill: {
               // Stepping above row 0 refills only on panel 3.
               if(gameMode == 3) {
                  if(boardCursorRow + dy < 0 && !keyRepeating) {
                     if(optionValues[5] != 1) {
                        fillRowsDown();
                     } else {
                        moveCursor(dx, dy, keyRepeating, true);
                     }
                     break refill;
                  }
               }

               if(optionValues[5] == 1 && boardCursorRow + dy < 0 && !keyRepeating && gameMode != 3) {
                  moveCursor(dx, dy, keyRepeating, true);
               }
            }
         }

      }
   }

   private static void dropCursorBlock() {
      if(boardInPlay && !roundOver && (!moveInProgress || moveAnimTime >= 75) && !shuffling && shiftingColumn == -1) {
         // For example, row 2, column 5 gives index 21.
         placeBlock((boardCursorRow << 3) + boardCursorColumn, false);
      }
   }

   private static void placeBlock(int cell, boolean skipSettle) {
      // Empty cells are ignored. On panel 2 no placement is taken while a landing is pending.
      if((gameMode != 2 || !moveInProgress) && cell < cellCount() && getCard(cell) != -1) {
         itemSelected = false;
         // Unless skipSettle is set, the previous move is settled first, so the new group is measured on
         // the current board.
         if(!skipSettle) {
            settleBlocks();
         }

         // placementCount counts every placement on a card, while attempts counts only successful
         // ones. getScorePercent compares the two.
         ++placementCount;

         int index;
         for(index = 0; index < cellCount(); ++index) {
            unmark(index);
         }

         markedCellCount = 0;
         // This copy is taken before any marking and goes to scratchBoard only on success.
         if(gameMode == 2) {
            System.arraycopy(boardCards, 0, boardBuffer, 0, cellCount());
         }

         boolean swept = false;
         boolean itemUsed = false;
         int card;
         // Codes below 16 are colours and are flood-filled. Codes 16–25 and 27 sweep kind code-16,
         // and codes 22–24 and 27 set the flag passed to showComboFeedback. Code 26 only records
         // shuffleCell.
         if((card = getCard(cell)) < 16) {
            floodMark(cell, getCard(cell), true);
         } else if(card < 25) {
            itemUsed = card >= 22;
            applyItem(cell, card - 16, true);
            swept = true;
            popupVisible = false;
         } else if(card < 26) {
            applyItem(cell, card - 16, true);
            swept = true;
            popupVisible = false;
         } else if(card == 26) {
            shuffleCell = cell;
            shuffleTime = 0;
            popupVisible = false;
         } else if(card == 27) {
            applyItem(cell, card - 16, true);
            swept = true;
            popupVisible = false;
            itemSelected = true;
            itemUsed = true;
         }

         // A move succeeds with 3 or more linked cells or any sweep. A failed move clears the
         // marks, sets moveAnimTime to 150 and draws shield from nextRandom() % 4.
         if(!(moveInProgress = markedCellCount >= 3 || swept)) {
            for(index = 0; index < cellCount(); ++index) {
               unmark(index);
            }

            markedCellCount = 0;
            moveInProgress = true;
            moveAnimTime = 150;
            missShaking = true;
            liftTarget = 0;
            liftSpeed = nextRandom() % 4;
         } else {
            shopIndex = markedCellCount;
            applyCellEffect(cell);
            // This is a ring of the last five times: recentMoveCount keeps growing and the slot is
            // taken modulo 5.
            recentMoveTimes[recentMoveCount % 5] = gameTime;
            ++recentMoveCount;
            int color;
            if((color = getCard(cell)) < 6) {
               // A colour counts toward coloursUsed the first time it is used. Later uses only
               // refresh its timestamp.
               if(colourUseTimes[color] == 0) {
                  ++coloursUsed;
               }

               colourUseTimes[color] = gameTime;
            }

            ++successfulMoves;
            ++rewardAmount;
            tutorialShown = false;
            if(swept) {
               achievements[card - 16] = false;
               boardShaking = true;
               boardShakeTime = 0;
               boardShakeDirection = nextRandom() % 4;
            }

            if(gameMode == 2) {
               System.arraycopy(boardBuffer, 0, scratchBoard, 0, cellCount());
               itemCode = roundScore;
               itemTimer = markedCellCount;
               boardClearAwarded = true;
            }

            accumulateScore(markedCellCount);
            filledCellCount -= markedCellCount;
            resetTimerIfIdle();
            // On panel 4, 7 or more cells start bonus mode with a 1000 delay, and 5 or 6 cells set
            // a 3000 delay.
            if(gameMode == 4) {
               if(markedCellCount >= 7) {
                  startBonusMode();
               } else if(markedCellCount >= 5) {
                  setDropDelay(true);
               }
            } else if(gameMode == 1) {
               shopConfirm = true;
            }
         }

         showComboFeedback(markedCellCount, itemUsed, card);
      }

   }

   /**
    * Spawns sprites, sounds and a moving node for a resolved move. A cell of -1 skips the per-cell
    * effects but still resets the flags.
    */
   private static void applyCellEffect(int cell) {
      moveAnimTime = 0;
      statsVisible = true;
      blastOriginCell = -1;
      if(cell > -1) {
         int typeOrCell;
         if((typeOrCell = getCard(cell) - 16) >= 0) {
            if(typeOrCell == 8) {
               itemCardInMove = true;
               blastInProgress = true;
               blastOriginCell = cell;
               addRingSprites(cell);
               // A negative moveAnimTime keeps the ">= 0" test below false, so no unit sprites spawn
               // during a blast. It also stays under the input threshold of 75.
               moveAnimTime = -225;

               for(typeOrCell = 0; typeOrCell < cellCount(); ++typeOrCell) {
                  unmarkPreview(typeOrCell);
               }

               playSoundEffect(39, 1, 1);
            } else if(typeOrCell == 7) {
               itemCardInMove = true;
               blastInProgress = true;
               blastOriginCell = cell;
               addDoubleRingSprites(cell);
               moveAnimTime = -225;

               for(typeOrCell = 0; typeOrCell < cellCount(); ++typeOrCell) {
                  unmarkPreview(typeOrCell);
               }

               playSoundEffect(40, 1, 1);
            } else if(typeOrCell == 11) {
               itemCardInMove = true;
               blastInProgress = true;
               blastOriginCell = cell;
               addDoubleRingSprites(cell);
               addIconSprite(cell);
               moveAnimTime = -225;

               for(typeOrCell = 0; typeOrCell < cellCount(); ++typeOrCell) {
                  unmarkPreview(typeOrCell);
               }

               playSoundEffect(40, 1, 1);
            } else if(typeOrCell != 9 && typeOrCell != 10) {
               addIconSprite(cell);
               if(typeOrCell < 6) {
                  playSoundEffect(42, 1, 1);
               }

               playSoundEffect(41, 1, 1);
            } else {
               addRouteMarker(cell, blastOriginCell);
               if(typeOrCell == 9) {
                  playSoundEffect(43, 1, 1);
               } else if(typeOrCell == 10) {
                  playSoundEffect(44, 1, 1);
               }
            }
         }

         // Positions are fixed point with 12 fractional bits. Since + binds tighter than <<, the
         // whole pixel sum is shifted. For example, column 2 gives 8+56+14=78, the centre of a
         // 28-pixel cell, stored as 78<<12.
         int startX = 8 + cell % 8 * 28 + 14 << 12;
         int startY = boardTopY + cell / 8 * 27 << 12;
         // The vertical speed points toward line boardTopY+getFontHeight(7). Its sign is kept and its
         // size is capped at 327680.
         int deltaY = (boardTopY + getFontHeight(7) << 12) - startY;
         addTimedNode(14, 1000, startX, startY, 0, 491520 - startX, sign(deltaY) * min(abs(deltaY), 327680));
      }

      for(int groupCell = 0; groupCell < cellCount(); ++groupCell) {
         // The special cell that fired is skipped. Colour cells in the group get effects.
         if((groupCell != cell || getCard(cell) < 16) && isMarked(groupCell)) {
            // Groups of 4–5 get 2 sprites at speed 4, groups of 6–7 get 3 at speed 5, and groups
            // of 8 or more get 4 at speed 6.
            if(markedCellCount >= 4 && getCard(groupCell) < 6 && moveAnimTime >= 0) {
               int unitCount = 2;
               int speedOrBeam = 4;
               if(markedCellCount >= 6) {
                  speedOrBeam = 5;
                  unitCount = 3;
               }

               if(markedCellCount >= 8) {
                  speedOrBeam = 6;
                  unitCount = 4;
               }

               for(int unit = 0; unit < unitCount; ++unit) {
                  addUnitSprite(groupCell, getCard(groupCell), speedOrBeam, blastOriginCell);
               }

               for(speedOrBeam = 0; speedOrBeam < 2; ++speedOrBeam) {
                  addBeamSprite(groupCell, 500, blastOriginCell);
                  addFlashSprite(groupCell, nextRandom() % 3, 3000);
               }
            } else {
               addRouteMarker(groupCell, blastOriginCell);
               if(itemSelected) {
                  for(int beam = 0; beam < 2; ++beam) {
                     addBeamSprite(groupCell, 500, blastOriginCell);
                     addFlashSprite(groupCell, nextRandom() % 3, 3000);
                  }
               }
            }
         }
      }

   }

   private static void startBonusMode() {
      topRowRiseTimer = 0;
      topRowDealt = 0;
      setDropDelay(false);
   }

   private static void setDropDelay(boolean longDelay) {
      dropDelay = longDelay?3000:1000;
   }

   private static void markPendingRefresh() {
      purchaseDone = true;
      statDeaths = 0;
   }

   private static int getScorePercent() {
      // For example, 3 successes in 4 attempts gives 75. The result is 0 before any attempt.
      return placementCount > 0?100 * successfulMoves / placementCount:0;
   }

   /**
    * Adds the table score for a group to movePoints. A count of 0 adds nothing. A count of 55
    * gives index 54, which adds groupScoreTable[49] + 4 * 1000.
    */
   private static void accumulateScore(int count) {
      scoreCountTime = 0;
      if(--count >= 0) {
         if(count < 50) {
            movePoints += groupScoreTable[count];
         } else {
            movePoints += groupScoreTable[49] + (count - 50) * 1000;
         }

      }
   }

   private static void resetAt(int x, int y) {
      if(boardInPlay && !roundOver && (!moveInProgress || moveAnimTime >= 75) && !shuffling && !isPreviewNear(x, y)) {
         markedCellCount = 0;

         for(int cell = 0; cell < cellCount(); ++cell) {
            unmark(cell);
            unmarkPreview(cell);
         }

         dragCell = -1;
      }
   }

   /**
    * Maps pixels to a cell. For example, x=100, y=boardTopY+60 gives column 92/28=3 and row 60/27=2.
    */
   private static boolean isPreviewNear(int x, int y) {
      x -= 8;
      y -= boardTopY;
      int column = x / 28;
      int row = y / 27;
      // Returns true when the cell or one of its four direct neighbours is locked. The edge checks
      // stop a neighbour from wrapping into the next row.
      if(column >= 0 && column < 8 && row >= 0 && row < rowCount()) {
         int cell;
         if(isPreviewed(cell = (row << 3) + column)) {
            return true;
         } else if(column - 1 >= 0 && isPreviewed(cell - 1)) {
            return true;
         } else if(column + 1 < 8 && isPreviewed(cell + 1)) {
            return true;
         } else if(row - 1 >= 0 && isPreviewed(cell - 8)) {
            return true;
         } else if(row + 1 < rowCount() && isPreviewed(cell + 8)) {
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Outside panel 1, this deals cards for the rest of the row from bottomRowDealt. On panel 1 it
    * cascades instead, and a movesLeft of 0 wins.
    */
   private static void fillRowsUp() {
      if(boardInPlay) {
         if(gameMode != 1) {
            while(bottomRowDealt < 8) {
               if(movesLeft > 1) {
                  generateRowCell(bottomRowDealt, true, false);
                  ++bottomRowDealt;
               } else {
                  generateRowCell(bottomRowDealt, true, true);
                  ++bottomRowDealt;
               }
            }

            rowRiseTimer = rowRiseInterval;
         } else if(movesLeft > 0) {
            if(!pushRow(true)) {
               endRound(false);
            } else {
               for(int column = 0; column < 8; ++column) {
                  generateRowCell(column, true, false);
               }
            }
         } else {
            endRound(true);
         }
      }

   }

   /**
    * This is the panel-3 counterpart that deals from topRowDealt, passing false where fillRowsUp
    * passes true.
    */
   private static void fillRowsDown() {
      if(gameMode == 3) {
         while(topRowDealt < 8) {
            if(movesLeft > 1) {
               generateRowCell(topRowDealt, false, false);
               ++topRowDealt;
            } else {
               generateRowCell(topRowDealt, false, true);
               ++topRowDealt;
            }
         }

         topRowRiseTimer = rowRiseInterval;
      }

   }

   /**
    * Returns true as soon as any playable cell exists: a special code (6 or more, except 32) or a
    * group of 3 or more. It returns false when no play is left.
    */
   private static boolean hasPlayableCell() {
      markedCellCount = 0;

      int cell;
      for(cell = 0; cell < cellCount(); ++cell) {
         unmark(cell);
         unmarkPreview(cell);
      }

      for(cell = 0; cell < cellCount(); ++cell) {
         if(getCard(cell) >= 6 && getCard(cell) != 32) {
            return true;
         }

         if(getCard(cell) != -1 && getCard(cell) != 32) {
            markedCellCount = 0;
            floodMark(cell, getCard(cell), false);
            if(markedCellCount >= 3) {
               markedCellCount = 0;

               for(int index = 0; index < cellCount(); ++index) {
                  unmark(cell);
                  unmarkPreview(cell);
               }

               return true;
            }
         }
      }

      // floodMark leaves marks, so they are cleared before returning.
      markedCellCount = 0;

      for(cell = 0; cell < cellCount(); ++cell) {
         unmark(cell);
         unmarkPreview(cell);
      }

      return false;
   }

   /**
    * Rebuilds the highlight for the cell under the cursor without changing the board.
    */
   private static void refreshCursorSelection() {
      int cell = (boardCursorRow << 3) + boardCursorColumn;
      if(cell != -1 && cell < cellCount()) {
         if(cell < cellCount() && getCard(cell) != -1) {
            for(int index = 0; index < cellCount(); ++index) {
               unmarkPreview(index);
            }

            markedCellCount = 0;
            if(getCard(cell) < 16) {
               floodMark(cell, getCard(cell), false);
               itemCardInMove = false;
            } else {
               applyItem(cell, getCard(cell) - 16, false);
            }
         } else if(cell < cellCount() && getCard(cell) == -1) {
            for(int index = 0; index < cellCount(); ++index) {
               unmarkPreview(index);
            }
         }

      } else {
         for(int index = 0; index < cellCount(); ++index) {
            unmarkPreview(index);
         }

      }
   }

   /**
    * Uses the same column tests as the compaction in settleBlocks. It returns true if a further
    * call would still slide a bottom-row or top-row card toward the middle.
    */
   private static boolean canCompactFurther() {
      int bottomRowStart = cellCount() - 8;

      int column;
      int rowOrColumn;
      for(column = 3; column > 0; --column) {
         boolean columnClear = true;

         for(rowOrColumn = 0; rowOrColumn < rowCount() && (columnClear = getCard(rowOrColumn << 3 | column) == -1 || isSelected(rowOrColumn << 3 | column)); ++rowOrColumn) {
            ;
         }

         if(columnClear) {
            for(rowOrColumn = column - 1; rowOrColumn >= 0; --rowOrColumn) {
               if(getCard(bottomRowStart + rowOrColumn) != -1 && isNotSelected(bottomRowStart + rowOrColumn)) {
                  return true;
               }
            }
         }

         for(rowOrColumn = 0; rowOrColumn < rowCount() && (columnClear = getCard(rowOrColumn << 3 | column) == -1 || isNotSelected(rowOrColumn << 3 | column)); ++rowOrColumn) {
            ;
         }

         if(columnClear) {
            for(rowOrColumn = column - 1; rowOrColumn >= 0; --rowOrColumn) {
               if(getCard(rowOrColumn) != -1 && isSelected(rowOrColumn)) {
                  return true;
               }
            }
         }
      }

      for(column = 4; column < 7; ++column) {
         boolean columnClear = true;

         for(rowOrColumn = 0; rowOrColumn < rowCount() && (columnClear = getCard(rowOrColumn << 3 | column) == -1 || isSelected(rowOrColumn << 3 | column)); ++rowOrColumn) {
            ;
         }

         if(columnClear) {
            for(rowOrColumn = column + 1; rowOrColumn < 8; ++rowOrColumn) {
               if(getCard(bottomRowStart + rowOrColumn) != -1 && isNotSelected(bottomRowStart + rowOrColumn)) {
                  return true;
               }
            }
         }

         for(rowOrColumn = 0; rowOrColumn < rowCount() && (columnClear = getCard(rowOrColumn << 3 | column) == -1 || isNotSelected(rowOrColumn << 3 | column)); ++rowOrColumn) {
            ;
         }

         if(columnClear) {
            for(rowOrColumn = column + 1; rowOrColumn < 8; ++rowOrColumn) {
               if(getCard(rowOrColumn) != -1 && isSelected(rowOrColumn)) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   private static void endRound(boolean won) {
      touchScreenId = -1;
      if(gameMode == 2) {
         roundOver = true;
         finishRound(won);
         if(playType == 1 && levelsCleared[gameMode] <= roundLevel) {
            levelsCleared[gameMode] = roundLevel + 1;
         }
      } else if(moveInProgress || bottomPushAnimating || gameMode == 3 && topPushAnimating) {
         if(won) {
            pendingWin = true;
         } else {
            roundOver = true;
            pickHighlightCell();
         }
      } else {
         roundOver = true;
         if(won) {
            if(gameMode != 5) {
               movesLeft = 0;
            }

            // In mode 1, a win unlocks the next level, except on panels 5 and 6.
            if(playType == 1 && gameMode != 5 && gameMode != 6 && levelsCleared[gameMode] <= roundLevel) {
               levelsCleared[gameMode] = roundLevel + 1;
            }

            if(!pickHintCell()) {
               finishRound(won);
            }
         } else {
            pickHighlightCell();
         }
      }

      // Every finished round issues command 24 on a win or 23 on a loss.
      if(roundOver) {
         if(won) {
            stopPlayer();
            playMusic(24, 1);
         } else {
            stopPlayer();
            playMusic(23, 1);
         }
      }

   }

    // Shifts the whole board by one row and inserts the queued row; returns false when a blocking cell stops it.
    private static boolean pushRow(boolean fromBottom) {
        if (!roundOver) {
            boolean breakerFired = false;
            if (fromBottom) {
                // Walks top to bottom so each cell reads the cell below before that cell is
                // overwritten. Only cells with a card beneath them change.
                for (int cell = 0; cell < cellCount() - 8; cell++) {
                    if (getCard(cell + 8) != -1) {
                        // An occupied unselected cell in the top row would be pushed off the
                        // board, so it blocks the push. Character 2 at skill level 5 is the
                        // exception: the breaker destroys that card instead.
                        if (cell < 8 && !isSelected(cell) && getCard(cell) != -1) {
                            if (playType != 2 || bossStageKind != 5) {
                                pushBlockedCell = cell;
                                return false;
                            }
                            introTimer = pathFound ? 2 : 1;
                            breakerFired = true;
                            for (int unit = 0; unit < 25; unit++) {
                                addUnitSprite(cell, getCard(cell), 3, -1);
                            }
                            for (int beam = 0; beam < 2; beam++) {
                                addBeamSprite(cell, 500, -1);
                                addFlashSprite(cell, nextRandom() % 3, 3000);
                            }
                            boardCards[cell] = -1;
                        } else {
                            // An occupied selected cell blocks the push unless the cell below is
                            // also selected, in which case it is left in place.
                            if (getCard(cell) != -1 && isSelected(cell) && !isSelected(cell + 8)) {
                                pushBlockedCell = cell;
                                return false;
                            }
                            if (!isSelected(cell) || getCard(cell) == -1) {
                                boardCards[cell] = boardCards[cell + 8];
                                if (isSelected(cell + 8)) {
                                    selectCell(cell);
                                } else {
                                    deselectCell(cell);
                                }
                            }
                        }
                    }
                }
                buttonHeight = 0;
            } else if (gameMode == 4) {
                // In mode 4 the rows are not shifted down. The new top row is only written when
                // row 0 is completely empty.
                for (int cell = 0; cell < 8; cell++) {
                    if (getCard(cell) != -1) {
                        return false;
                    }
                }
            } else {
                // Walks bottom to top so each cell reads the cell above before it is overwritten.
                // A selected card in the bottom row cannot be pushed out.
                for (int cell = cellCount() - 1; cell >= 8; cell--) {
                    if (getCard(cell - 8) != -1) {
                        if (cell >= cellCount() - 8 && isSelected(cell) && getCard(cell) != -1) {
                            pushBlockedCell = cell;
                            return false;
                        }
                        if (getCard(cell) != -1 && !isSelected(cell) && isSelected(cell - 8)) {
                            pushBlockedCell = cell;
                            return false;
                        }
                        if (isSelected(cell) || getCard(cell) == -1) {
                            boardCards[cell] = boardCards[cell - 8];
                            if (isSelected(cell - 8)) {
                                selectCell(cell);
                            } else {
                                deselectCell(cell);
                            }
                        }
                    }
                }
            }
            if (fromBottom) {
                for (int column = 0; column < 8; column++) {
                    boardCards[column + cellCount() - 8] = bottomRowQueue[column];
                    deselectCell(column + cellCount() - 8);
                }
                shiftCursorRow(fromBottom);
            } else {
                for (int column = 0; column < 8; column++) {
                    boardCards[column] = topRowQueue[column];
                    // Mode 4 writes the new top row without marking it.
                    if (gameMode != 4) {
                        selectCell(column);
                    }
                }
                shiftCursorRow(fromBottom);
            }
            filledCellCount += 8;
            // A top push in mode 4 costs no move.
            if (doorLocked && (fromBottom || gameMode != 4)) {
                movesLeft--;
                // Every levelParam(9) moves used, one more color enters play, up to levelParam(4).
                // With levelParam(12) at 30 and levelParam(9) at 5, that happens when 25, 20,
                // 15... moves are left. The item index equal to the new color is released first.
                if ((levelParam(12) - movesLeft) % levelParam(9) == 0 && levelParam(4) > colorsInPlay) {
                    achievements[colorsInPlay] = false;
                    colorsInPlay++;
                }
                if (movesLeft == 5) {
                    addFloatingText(244, 160, -1);
                }
            }
            if (fromBottom) {
                if (breakerFired) {
                    int stage = introTimer;
                    int startX = 48;
                    if (stage == 2) {
                        startX += 144;
                    }
                    // Coordinates are shifted left 12 bits into fixed point, and 327680 is 80 <<
                    // 12. With doorX 320 the effect starts at x 48 (192 at stage 2) and y
                    // 160. The velocity takes the sign of -effectY, so it is negative.
                    int halfHeight = doorX >> 1;
                    int effectX = startX << 12;
                    int effectY = halfHeight << 12;
                    int offset = -effectY;
                    int velocity = sign(offset) * fixedMul(abs(offset), 327680);
                    addTimedNode(29, 1000, effectX, effectY, 65535, 0, velocity);
                    doorY = 600;
                }
                bottomPushAnimating = true;
                bottomPushTime = 0;
                refreshCursorSelection();
            } else {
                topPushAnimating = true;
                topPushTime = 0;
                refreshCursorSelection();
            }
            if (doorLocked) {
                playSoundEffect(38, 1, 1);
            }
            // Lets mode 1 queue the next row again.
            rowQueueFull = false;
        }
        return true;
    }

    /**
     * Picks a card for one column of a queued row, normally uniform over colorsInPlay colors. A roll
     * below repeat copies the color queued to its left in bottomRowQueue. A roll in [repeat, 2 *
     * repeat) reuses the card already in that column of the bottom row, or of the top row when
     * bottom is false. With repeat 20, each rule gets 20% of rolls. When a rule's card is not a
     * plain color, the roll falls through to the uniform pick.
     */
    private static int pickRowColor(int column, boolean bottom) {
        int bottomCard = getCard(cellCount() - 8 + column);
        int topCard = getCard(column);
        int roll = nextRandom() % 100;
        int repeat = 20;
        // With option 4 set, modes 5 and 6 halve the repeat chance and mode 1 uses roundLevel.
        if (optionValues[4] == 1) {
            if (gameMode != 5 && gameMode != 6) {
                if (gameMode == 1) {
                    repeat = roundLevel;
                }
            } else {
                repeat = 10;
            }
        }
        if (column > 0 && roll < repeat && bottomRowQueue[column - 1] < colorsInPlay && bottomRowQueue[column - 1] >= 0) {
            return bottomRowQueue[column - 1];
        }
        if (bottom && bottomCard > -1 && bottomCard < colorsInPlay && roll >= repeat && roll < repeat << 1) {
            return bottomCard;
        }
        if (!bottom && topCard > -1 && topCard < colorsInPlay && roll >= repeat && roll < repeat << 1) {
            return topCard;
        }
        return nextRandom() % colorsInPlay;
    }

    /**
     * Queues one card for a column of the next bottom or top row. A forced cell gets card 48 and
     * skips the bonus and item rolls.
     */
    private static void generateRowCell(int column, boolean bottom, boolean forced) {
        // In mode 1 only one row is queued until pushRow clears rowQueueFull. Filling column 7
        // closes it.
        if (gameMode != 1 || !rowQueueFull) {
            if (gameMode == 1 && column == 7) {
                rowQueueFull = true;
            }
            int value;
            if (!forced) {
                value = pickRowColor(column, bottom);
            } else {
                value = 48;
            }
            if (bottom) {
                bottomRowQueue[column] = value;
            } else {
                topRowQueue[column] = value;
            }
            int bonus = max(eventState, panelListPositions[0] + panelListPositions[3] + panelListPositions[1] + panelListPositions[4]);
            int roll = -1;
            // With a stat bonus of at least 4, about one bottom cell in 200 becomes bonus card 32,
            // except for character 2 at skill level 5.
            if (bonus >= 4 && (playType != 2 || bossStageKind != 5)) {
                roll = nextRandom() % 200;
            }
            if (bottom && roll == 0 && !forced) {
                bottomRowQueue[column] = 32;
            }
            if (doorLocked && rewardTimer > 0 && !forced) {
                // Modes 5 and 6 count moves from Integer.MAX_VALUE instead of from levelParam(12).
                int movesUsed = gameMode != 5 && gameMode != 6 ? levelParam(12) - movesLeft : Integer.MAX_VALUE - movesLeft;
                int stage = movesUsed / levelParam(5);
                int window = levelParam(6) - levelParam(5);
                int step = movesUsed % levelParam(5);
                // Moves used are split into stages of levelParam(5), and stage must be at least
                // levelParam(11) - rewardTimer + 1. Only steps 0..window of a stage can place
                // an item. The chance is about 1 in 8 - column + 8 * (window - step), so it grows
                // across the row and toward the end of the window. Window 2, step 0, column 0
                // gives 1 in 24, and column 7 at step == window always places one.
                if (stage >= levelParam(11) - rewardTimer + 1 && step <= window
                        && nextRandom() % (8 - column + (window - step << 3)) == 0) {
                    // at least two items must still be free
                    boolean hasFreeItems = false;
                    int needed = 2;
                    for (int index = 0; index < 12; index++) {
                        if (!achievements[index]) {
                            needed--;
                        }
                        if (needed == 0) {
                            hasFreeItems = true;
                            break;
                        }
                    }
                    if (hasFreeItems) {
                        int item;
                        // This loop ends only once it draws a free index, which the check above
                        // guarantees exists.
                        do {
                            // Upgraded character 2 draws half the time from 0..6 and half from
                            // 6..11, so index 6 comes up about twice as often as the others.
                            if (playType == 2 && upgradesOwned[1] == 1) {
                                if (nextRandom() % 4 < 2) {
                                    item = nextRandom() % 7;
                                } else {
                                    item = 6 + nextRandom() % 6;
                                }
                            } else {
                                item = nextRandom() % 12;
                            }
                        } while (achievements[item]);
                        achievements[item] = true;
                        // In mode 1, index 9 is recorded active but card 26 (item 10) is placed.
                        if (gameMode == 1 && item == 9) {
                            item++;
                        }
                        if (bottom) {
                            bottomRowQueue[column] = item + 16;
                        } else {
                            topRowQueue[column] = item + 16;
                        }
                        rewardTimer--;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Marks every plain card of the color and the item card of the same index (color + 16).
     * markedCellCount counts every marked cell seen in the pass, including cells marked before the
     * call. Any marked cell that is not the plain color sets itemCardInMove.
     */
    private static void markColorForClear(int color) {
        if (color < 6) {
            for (int cell = 0; cell < cellCount(); cell++) {
                if (getCard(cell) == color || getCard(cell) - 16 == color) {
                    mark(cell);
                }
                if (isMarked(cell)) {
                    if (getCard(cell) == color) {
                        markedCellCount++;
                    } else {
                        itemCardInMove = true;
                        markedCellCount++;
                    }
                }
            }
            return;
        }
        // Color 9 marks nothing and only triggers the bonus effect.
        if (color == 9) {
            markPendingRefresh();
        }
    }

    // Marks the cells an item clears; commit marks them for clearing, otherwise only for preview.
    private static void applyItem(int cell, int type, boolean commit) {
        // Same rule as markColorForClear, but previewed cells are counted too.
        if (type < 6) {
            for (int target = 0; target < cellCount(); target++) {
                int card;
                if ((card = getCard(target)) == type || card - 16 == type) {
                    if (commit) {
                        mark(target);
                    } else {
                        markPreview(target);
                    }
                }
                if (isMarked(target) || isPreviewed(target)) {
                    if (card != type) {
                        itemCardInMove = true;
                    }
                    markedCellCount++;
                }
            }
            return;
        }
        // Type 6 hits a 5x5 square around the cell without its four corners (21 cells), or the
        // full square for character 2 with upgrade 4. Plain colors count in both preview and
        // commit. Other cards count only on commit, which also releases their item index. Card 32
        // is collected by character 2 and is otherwise worth 1000 movePoints.
        if (type == 6) {
            int column = cell % 8;
            int row = cell / 8;
            for (int target = 0; target < cellCount(); target++) {
                int card = getCard(target);
                int targetColumn = target % 8;
                int targetRow = target / 8;
                if ((playType == 2 && upgradesOwned[4] == 1 ? abs(column - targetColumn) <= 2 && abs(row - targetRow) <= 2
                        : abs(column - targetColumn) <= 1 && abs(row - targetRow) <= 2 || abs(column - targetColumn) <= 2 && abs(row - targetRow) <= 1) && card > -1) {
                    if (card >= 6) {
                        if (commit) {
                            if (card < 32) {
                                achievements[card - 16] = false;
                            } else if (card == 32) {
                                if (playType == 2) {
                                    addCursorSprite(target);
                                } else {
                                    movePoints += 1000;
                                }
                            }
                            markedCellCount++;
                        }
                    } else {
                        markedCellCount++;
                    }
                    if (commit) {
                        mark(target);
                    } else {
                        markPreview(target);
                    }
                }
            }
            itemCardInMove = true;
            return;
        }
        // Type 11 is the type 6 area plus the whole row and column. Cells in both are counted
        // again, while marking a cell twice has no further effect.
        if (type == 11) {
            int column = cell % 8;
            int row = cell / 8;
            for (int target = 0; target < cellCount(); target++) {
                int card = getCard(target);
                int targetColumn = target % 8;
                int targetRow = target / 8;
                if ((playType == 2 && upgradesOwned[4] == 1 ? abs(column - targetColumn) <= 2 && abs(row - targetRow) <= 2
                        : abs(column - targetColumn) <= 1 && abs(row - targetRow) <= 2 || abs(column - targetColumn) <= 2 && abs(row - targetRow) <= 1) && card > -1) {
                    if (card >= 6) {
                        if (commit) {
                            if (card < 32) {
                                achievements[card - 16] = false;
                            } else if (card == 32) {
                                if (playType == 2) {
                                    addCursorSprite(target);
                                } else {
                                    movePoints += 1000;
                                }
                            }
                            markedCellCount++;
                        }
                    } else {
                        markedCellCount++;
                    }
                    if (commit) {
                        mark(target);
                    } else {
                        markPreview(target);
                    }
                }
            }
            itemCardInMove = true;
            for (int offset = 0; offset < 8; offset++) {
                int target;
                int card;
                if ((card = getCard(target = (row << 3) + offset)) > -1) {
                    if (card >= 6) {
                        if (commit) {
                            if (card < 32) {
                                achievements[card - 16] = false;
                            } else if (card == 32) {
                                if (playType == 2) {
                                    addCursorSprite(target);
                                } else {
                                    movePoints += 1000;
                                }
                            }
                            markedCellCount++;
                        }
                    } else {
                        markedCellCount++;
                    }
                    if (commit) {
                        mark(target);
                    } else {
                        markPreview(target);
                    }
                }
            }
            // The column pass skips the item's own cell, which the row pass already covered.
            for (int offset = 0; offset < rowCount(); offset++) {
                int target;
                int card = getCard(target = column + offset * 8);
                if (target != cell && card > -1) {
                    if (card >= 6) {
                        if (commit) {
                            if (card < 32) {
                                achievements[card - 16] = false;
                            } else if (card == 32) {
                                if (playType == 2) {
                                    addCursorSprite(target);
                                } else {
                                    movePoints += 1000;
                                }
                            }
                            markedCellCount++;
                        }
                    } else {
                        markedCellCount++;
                    }
                    if (commit) {
                        mark(target);
                    } else {
                        markPreview(target);
                    }
                }
            }
            return;
        }
        // Type 7 hits the whole row and column of the cell.
        if (type == 7) {
            int column = cell % 8;
            int row = cell / 8;
            for (int offset = 0; offset < 8; offset++) {
                int target;
                int card;
                if ((card = getCard(target = (row << 3) + offset)) > -1) {
                    if (card >= 6) {
                        if (commit) {
                            if (card < 32) {
                                achievements[card - 16] = false;
                            } else if (card == 32) {
                                if (playType == 2) {
                                    addCursorSprite(target);
                                } else {
                                    movePoints += 1000;
                                }
                            }
                            markedCellCount++;
                        }
                    } else {
                        markedCellCount++;
                    }
                    if (commit) {
                        mark(target);
                    } else {
                        markPreview(target);
                    }
                }
            }
            for (int offset = 0; offset < rowCount(); offset++) {
                int target;
                int card = getCard(target = column + offset * 8);
                if (target != cell && card > -1) {
                    if (card >= 6) {
                        if (commit) {
                            if (card < 32) {
                                achievements[card - 16] = false;
                            } else if (card == 32) {
                                if (playType == 2) {
                                    addCursorSprite(target);
                                } else {
                                    movePoints += 1000;
                                }
                            }
                            markedCellCount++;
                        }
                    } else {
                        markedCellCount++;
                    }
                    if (commit) {
                        mark(target);
                    } else {
                        markPreview(target);
                    }
                }
            }
            return;
        }
        // Type 8 hits the row only.
        if (type == 8) {
            int row = cell / 8;
            for (int offset = 0; offset < 8; offset++) {
                int target;
                int card;
                if ((card = getCard(target = (row << 3) + offset)) > -1) {
                    if (card >= 6) {
                        if (commit) {
                            if (card < 32) {
                                achievements[card - 16] = false;
                            } else if (card == 32) {
                                if (playType == 2) {
                                    addCursorSprite(target);
                                } else {
                                    movePoints += 1000;
                                }
                            }
                            markedCellCount++;
                        }
                    } else {
                        markedCellCount++;
                    }
                    if (commit) {
                        mark(target);
                    } else {
                        markPreview(target);
                    }
                }
            }
            return;
        }
        // Type 9 clears only its own cell. On commit, getCard(cell) must be an item card so the
        // index falls in 0..11.
        if (type == 9) {
            markedCellCount++;
            if (commit) {
                markPendingRefresh();
                achievements[getCard(cell) - 16] = false;
                mark(cell);
                return;
            }
            markPreview(cell);
        }
    }

    // Shuffles all cards on the board and animates each card moving to its new cell.
    private static void shuffleBoard(int removedCell) {
        // Emptying removedCell first keeps its card out of the shuffle.
        if (removedCell > -1) {
            boardCards[removedCell] = -1;
        }
        int nextSource = 0;
        System.arraycopy(boardCards, 0, scratchBoard, 0, cellCount());
        System.arraycopy(boardCards, 0, boardBuffer, 0, cellCount());
        int[] shuffled = scratchBoard;
        int count = cellCount();
        // Fisher–Yates shuffle over all cells, empty ones included.
        for (int i = 0; i < count - 1; i++) {
            int swap = i + nextRandom() % (count - i);
            int tmp = shuffled[i];
            shuffled[i] = shuffled[swap];
            shuffled[swap] = tmp;
        }
        // Occupied cells take the shuffled non-empty cards in order and empty cells stay empty.
        // Both counts match, so the layout of holes is kept.
        for (int cell = 0; cell < cellCount(); cell++) {
            if (getCard(cell) > -1) {
                for (int index = nextSource; index < cellCount(); index++) {
                    if (scratchBoard[index] > -1) {
                        nextSource = index + 1;
                        int fromCell = 0;
                        // The source is the first unused cell holding an equal value. Clearing it
                        // to -1 stops two cards from animating out of one cell. fromCell stays 0
                        // if nothing matches.
                        for (int source = 0; source < cellCount(); source++) {
                            if (scratchBoard[index] == boardBuffer[source]) {
                                fromCell = source;
                                boardBuffer[source] = -1;
                                break;
                            }
                        }
                        if (isSelected(cell)) {
                            boardCards[cell] = scratchBoard[index];
                            selectCell(cell);
                        } else {
                            boardCards[cell] = scratchBoard[index];
                            deselectCell(cell);
                        }
                        int effect = addTimedNode(19, 350, fromCell, cell, getCard(cell), 0, 0);
                        // An effect with a nonzero priority slot is already linked, so it is
                        // removed before reinsertion.
                        if (nodePool[effect + 1] != 0) {
                            unlinkNode(effect);
                        }
                        // insert the effect into the list ordered by priority
                        int priority = 1;
                        int previous = 0;
                        int next;
                        // nodePool is a singly linked list: entry + 1 holds the priority, entry
                        // + 2 the next entry, and index 0 is the head. The walk passes every entry
                        // with priority up to 1, so the new effect goes after others of equal
                        // priority.
                        for (next = nodePool[2]; next > 0 && priority >= nodePool[next + 1]; next = nodePool[previous + 2]) {
                            previous = next;
                        }
                        nodePool[effect + 2] = next;
                        nodePool[previous + 2] = effect;
                        nodePool[effect + 1] = priority;
                        break;
                    }
                }
            }
        }
        // Shuffling releases item index 10.
        achievements[10] = false;
        playSoundEffect(44, 1, 1);
    }

    // Marks the connected group of cells of one color starting at the given cell.
    private static void floodMark(int cell, int color, boolean commit) {
        // Left, right and upward neighbours are visited by recursion, while the downward one
        // continues this loop. The walk stops at empty cells, at other cards (item cards never
        // equal a plain color) and at cells already handled. A preview pass also stops at
        // committed marks. markedCellCount grows once per newly marked cell.
        while (true) {
            if (getCard(cell) == -1) {
                return;
            }
            int column = cell % 8;
            int row = cell / 8;
            if (column < 0 || column >= 8 || row < 0 || row >= rowCount()) {
                return;
            }
            if (getCard(cell) != color) {
                return;
            }
            if (commit) {
                if (isMarked(cell)) {
                    return;
                }
                mark(cell);
            } else {
                if (isPreviewed(cell) || isMarked(cell)) {
                    return;
                }
                markPreview(cell);
            }
            markedCellCount++;
            // Columns are checked before stepping sideways, so a step never wraps into the next
            // row.
            if (column - 1 >= 0) {
                floodMark(cell - 1, color, commit);
            }
            if (column + 1 < 8) {
                floodMark(cell + 1, color, commit);
            }
            if (row - 1 >= 0) {
                floodMark(cell - 8, color, commit);
            }
            if (row + 1 >= rowCount()) {
                break;
            }
            cell += 8;
        }
    }

    private static void showComboFeedback(int chainSize, boolean itemUsed, int cardType) {
        // Sound tiers by chain size are 1–2, 3–4, 5–7, 8–14 and 15 or more, played only while
        // pulseRadius is negative.
        if (pulseRadius < 0) {
            if (chainSize <= 2) {
                playSoundEffect(6, 1, 1);
            } else if (chainSize > 2 && chainSize <= 4) {
                playSoundEffect(26, 1, 1);
            } else if (chainSize > 4 && chainSize <= 7) {
                playSoundEffect(27, 1, 1);
            } else if (chainSize > 7 && chainSize <= 14) {
                playSoundEffect(28, 1, 1);
            } else if (chainSize > 14) {
                playSoundEffect(29, 1, 1);
            }
        }
        if (cardType > -1 && !isInputLocked()) {
            // A plain-color chain of at least 20 sets combo kind 1. An item card below 22 sets
            // kind 2 and always starts the animation. The 40 and 30 branches behave like the 20
            // branch.
            if (!itemUsed && cardType < 22) {
                if (cardType < 6 && chainSize >= 20) {
                    comboKind = 1;
                    comboColor = cardType;
                } else if (cardType >= 16) {
                    comboKind = 2;
                    comboColor = cardType - 16;
                    comboFlashTime = 0;
                }
                if (chainSize >= 40) {
                    comboPulseShift = 1;
                    comboFlashTime = 0;
                    return;
                }
                if (chainSize >= 30) {
                    comboPulseShift = 1;
                    comboFlashTime = 0;
                    return;
                }
                if (chainSize >= 20 || cardType >= 16) {
                    comboPulseShift = 1;
                    comboFlashTime = 0;
                    return;
                }
            } else {
                if (itemUsed) {
                    comboColor = 6;
                    comboKind = 0;
                    comboFlashTime = 0;
                    return;
                }
                // Item cards 23..27 map to items 7..11. Items 7 and 8 give kind 3, 9 gives kind 4,
                // 10 gives kind 5 and 11 gives kind 0.
                if (!itemUsed && cardType >= 23 && cardType < 28) {
                    int item;
                    comboColor = item = cardType - 16;
                    if (item == 7 || item == 8) {
                        comboKind = 3;
                        return;
                    }
                    if (item == 9) {
                        comboKind = 4;
                        return;
                    }
                    if (item == 10) {
                        comboKind = 5;
                        return;
                    }
                    if (item == 11) {
                        comboKind = 0;
                    }
                }
            }
        }
    }

    private static int countEmptyInColumn(int column) {
        int empty = 0;
        for (int row = 0; row < rowCount(); row++) {
            if (getCard((row << 3) + column) == -1) {
                empty++;
            }
        }
        return empty;
    }

    private static int firstFilledRow(int column) {
        for (int row = 0; row < rowCount(); row++) {
            if (getCard((row << 3) + column) != -1) {
                return row;
            }
        }
        // Returns rowCount() when the column is empty.
        return rowCount();
    }

    // Bit 0x10000000 of a cell: marked for clearing.
    private static boolean isMarked(int cell) {
        // Negative means empty. Checking this first keeps -1, whose bits are all set, from reading
        // as flagged.
        if (boardCards[cell] < 0) {
            return false;
        }
        if ((boardCards[cell] & 0x10000000) == 268435456) {
            return true;
        }
        return false;
    }

    private static void mark(int cell) {
        // Empty cells never receive flags.
        if (boardCards[cell] > -1) {
            boardCards[cell] |= 0x10000000;
        }
    }

    private static void unmark(int cell) {
        if (isMarked(cell)) {
            // The bit is subtracted only when it is set, so the card bits below it stay untouched.
            boardCards[cell] -= 268435456;
        }
    }

    // Card value of a cell with all flag bits stripped.
    private static int getCard(int cell) {
        // Empty cells carry no flags, so they come back as -1.
        int card = boardCards[cell];
        if (isMarked(cell)) {
            card -= 268435456;
        }
        if (isPreviewed(cell)) {
            card -= 1073741824;
        }
        if (isSelected(cell)) {
            card -= 536870912;
        }
        return card;
    }

    // Bit 0x40000000 of a cell: marked for preview.
    private static boolean isPreviewed(int cell) {
        if (boardCards[cell] < 0) {
            return false;
        }
        if ((boardCards[cell] & 0x40000000) == 1073741824) {
            return true;
        }
        return false;
    }

    private static void markPreview(int cell) {
        if (boardCards[cell] > -1) {
            boardCards[cell] |= 0x40000000;
        }
    }

    private static void unmarkPreview(int cell) {
        if (isPreviewed(cell)) {
            boardCards[cell] -= 1073741824;
        }
    }

    // Bit 0x20000000 of a cell.
    private static boolean isSelected(int cell) {
        if (boardCards[cell] < 0) {
            return false;
        }
        if ((boardCards[cell] & 0x20000000) == 536870912) {
            return true;
        }
        return false;
    }

    /**
     * Unlike !isSelected, this also reports false for an empty cell.
     */
    private static boolean isNotSelected(int cell) {
        if (boardCards[cell] < 0) {
            return false;
        }
        if ((boardCards[cell] & 0x20000000) != 536870912) {
            return true;
        }
        return false;
    }

    // Level parameter n of the current stage. The 1600-byte table at levelParams holds 16 parameters
    // for each of 100 stages, parameter by parameter, so parameter n of stage s is at n * 100 + s.
    // Parameter 12 is the move count, 9 the moves per new colour, 4 the most colours, and 5, 6
    // and 11 set the item window.
    private static int levelParam(int n) {
        return levelParams[n * 100 + roundLevel];
    }

    // True while a combo animation plays: it has a kind and its timer has not reached the idle
    // value 512.
    private static boolean isInputLocked() {
        return comboKind > -1 && comboFlashTime < 512;
    }

    /*
     * Board cells are stored row by row, 8 columns wide, so a cell index is row * 8 + column. Cells
     * draw 28 px wide and 27 px high on a 240 by 320 screen, and timings are in milliseconds.
     */

    // Bit 29 of a board cell marks it.
    private static void selectCell(int cell) {
        // Only non-negative cells get the bit; -1 and other negative values stay unchanged.
        if (boardCards[cell] > -1) {
            boardCards[cell] |= 0x20000000;
        }
    }

    private static void deselectCell(int cell) {
        if (isSelected(cell)) {
            // Subtracting the bit clears it only because the test above proves it is set.
            boardCards[cell] -= 536870912;
        }
    }

    private static boolean isColumnOccupied(int cell) {
        // The board is 8 columns wide and stored row by row, so cell % 8 is the column.
        int column = cell % 8;
        if ((columnMask & 1 << column) == 1 << column) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds one bit per column, set when the row 0 cell of that column is non-negative. In
     * gameMode 2 the previous mask is kept as it is.
     */
    private static void updateColumnMask() {
        if (gameMode != 2) {
            columnMask = 0;
            for (int column = 0; column < 8; column++) {
                if (getCard(column) > -1) {
                    columnMask |= 1 << column;
                }
            }
        }
    }

    private static void shiftCursorRow(boolean up) {
        // Only when optionValues[3] is 1. Steps the cursor up off a raised cell, or down off a marked
        // one, without leaving the board.
        if (boardInPlay && optionValues[3] == 1) {
            int cell = (boardCursorRow << 3) + boardCursorColumn;
            if (up && boardCursorRow > 0 && isNotSelected(cell)) {
                moveCursor(0, -1, false, true);
                return;
            }
            if (!up && boardCursorRow < rowCount() - 1 && isSelected(cell)) {
                moveCursor(0, 1, false, true);
            }
        }
    }

    /**
     * Play mode 2 with stage type 5 uses 8 rows; every other case uses 10. cellCount must stay
     * rowCount() * 8.
     */
    private static int rowCount() {
        if (playType == 2 && bossStageKind == 5) {
            return 8;
        }
        return 10;
    }

    private static int cellCount() {
        if (playType == 2 && bossStageKind == 5) {
            return 64;
        }
        return 80;
    }

    // Eases the cursor's pixel offset back to zero in fixed 15 ms steps.
    private static void updateCursor(int elapsed) {
        cursorStepTime += elapsed;
        while (cursorStepTime >= 15) {
            int step = 15;
            if (cursorSliding) {
                cursorSlideTime += 15;
                // 877/4096 is about 0.21, so each 15 ms step removes about a fifth of the offset.
                // An offset of 28 gives a step of 5 and leaves 23. The shift floors, so a negative
                // offset steps a little harder: -28 gives -6.
                int stepX = 877 * cursorSlideX >> 12;
                int stepY = 877 * cursorSlideY >> 12;
                // Once the proportional step rounds to zero, move by one pixel so the offset still
                // reaches zero instead of stalling.
                if (abs(cursorSlideX) > 0 && stepX == 0) {
                    stepX = cursorSlideX < 0 ? -1 : 1;
                }
                if (abs(cursorSlideY) > 0 && stepY == 0) {
                    stepY = cursorSlideY < 0 ? -1 : 1;
                }
                // Never step past zero, so the slide ends exactly on the cell.
                if (abs(stepX) > abs(cursorSlideX)) {
                    stepX = cursorSlideX;
                }
                if (abs(stepY) > abs(cursorSlideY)) {
                    stepY = cursorSlideY;
                }
                cursorSlideX -= stepX;
                cursorSlideY -= stepY;
                if (cursorSlideX == 0 && cursorSlideY == 0) {
                    cursorSliding = false;
                }
                // During a wrap the drawn column starts just off the edge, at -1 or 8. Once the
                // drawn position leaves the 0..196 px span of the 8 columns, it jumps to the
                // opposite edge and keeps sliding in from there.
                if (levelIntro && drawnCursorColumn * 28 + cursorSlideX < 0) {
                    levelIntro = false;
                    drawnCursorColumn = 7;
                }
                if (levelPreview && drawnCursorColumn * 28 + cursorSlideX > 196) {
                    levelPreview = false;
                    drawnCursorColumn = 0;
                }
                // The same applies to rows, where the last row sits at (rowCount() - 1) * 27 px.
                if (levelIntro && drawnCursorRow * 27 + cursorSlideY < 0) {
                    levelIntro = false;
                    drawnCursorRow = rowCount() - 1;
                }
                if (levelPreview && drawnCursorRow * 27 + cursorSlideY > (rowCount() - 1) * 27) {
                    levelPreview = false;
                    drawnCursorRow = 0;
                }
            }
            // Time left under 15 ms carries into the next call, so the slide speed does not depend
            // on frame rate.
            cursorStepTime -= 15;
        }
        // While a wrap is pending, the drawn column keeps the off-edge value set by moveCursor.
        if (!levelIntro && !levelPreview) {
            drawnCursorColumn = boardCursorColumn;
        }
        drawnCursorRow = boardCursorRow;
    }

    // Moves the cursor; without clamping it wraps around the board edges.
    private static void moveCursor(int dx, int dy, boolean clamp, boolean notify) {
        // A clamp on either axis sets blocked, which cancels both the slide and the refreshCursorSelection
        // call for the whole move.
        int blocked = 0;
        // The position is updated inside the test. On a wrap the unwrapped value is kept in
        // drawnCursorColumn so the cursor can be drawn leaving the board.
        if ((boardCursorColumn += dx) < 0 && !clamp) {
            drawnCursorColumn = boardCursorColumn;
            boardCursorColumn = 7;
            levelIntro = true;
        } else if (boardCursorColumn < 0) {
            boardCursorColumn = 0;
            blocked = 1;
        }
        if (boardCursorColumn >= 8 && !clamp) {
            drawnCursorColumn = boardCursorColumn;
            boardCursorColumn = 0;
            levelPreview = true;
        } else if (boardCursorColumn >= 8) {
            boardCursorColumn = 7;
            blocked = 1;
        }
        if ((boardCursorRow += dy) < 0 && !clamp) {
            drawnCursorRow = boardCursorRow;
            boardCursorRow = rowCount() - 1;
            levelIntro = true;
        } else if (boardCursorRow < 0) {
            boardCursorRow = 0;
            blocked = 1;
        }
        if (boardCursorRow >= rowCount() && !clamp) {
            drawnCursorRow = boardCursorRow;
            boardCursorRow = 0;
            levelPreview = true;
        } else if (boardCursorRow >= rowCount()) {
            boardCursorRow = rowCount() - 1;
            blocked = 1;
        }
        if (blocked == 0) {
            cursorSliding = true;
            cursorSlideTime = 0;
            // The offset starts one cell back and updateCursor eases it to zero, so the cursor
            // visibly slides out of the old cell.
            cursorSlideX += -dx * 28;
            cursorSlideY += -dy * 27;
            if (notify && boardCursorColumn >= 0 && boardCursorColumn < 8) {
                refreshCursorSelection();
            }
        }
    }

    private static void addFloatingText(int textId, int y, int flags) {
        // The queue holds at most 8 texts; further requests are dropped.
        if (floatingTextCount < 8) {
            Actor text = floatingTexts[floatingTextCount];
            int imageId = -1;
            int textIndex = textId;
            Actor target = text;
            text.time = 0;
            target.y = y;
            target.started = false;
            target.textId = textIndex;
            // A negative id gives durations of -1, so the entry is inactive from time 0 and its
            // text is never looked up.
            if (textIndex < 0) {
                target.length = 0;
                target.typeDuration = -1;
                target.holdDuration = -1;
                target.fadeDuration = -1;
                target.totalDuration = -1;
            } else {
                target.length = labels[textIndex].length();
                // Each letter adds 50 ms after a 200 ms lead. A 5-letter text types in 400 ms and
                // lasts 1400 ms with hold and fade.
                target.typeDuration = 200 + (target.length - 1) * 50;
                target.holdDuration = 500;
                target.fadeDuration = 500;
                target.totalDuration = target.typeDuration + target.holdDuration + target.fadeDuration;
            }
            target.imageId = imageId;
            // Only the head of the queue is started here. Later entries stay unstarted.
            if (floatingTextCount == 0) {
                startFirstFloatingText();
            }
            floatingTextCount++;
        }
    }

    private static void startFirstFloatingText() {
        if (!floatingTexts[0].started) {
            startFloatingText(floatingTexts[0]);
        }
    }

    // Draws each active text: letters drop in one by one, then the line rises and spreads apart.
    private static void drawFloatingTexts() {
        for (int index = 0; index < floatingTextCount; index++) {
            Actor text;
            if (isFloatingTextActive(text = floatingTexts[index])) {
                String line = labels[text.textId];
                int lineWidth = measureText(1024, line);
                int lineHeight = getFontHeight(1024);
                int startX = 120 - (lineWidth >> 1);
                if (text.imageId > -1) {
                    drawSprite(text.imageId, 120, 160, 3, 0);
                }
                bufferGraphics.setColor(16777215);
                if (text.time < text.typeDuration) {
                    int settled = 0;
                    int settledWidth = 0;
                    int count = text.length;
                    // The settled prefix is the longest run of letters whose drop has ended.
                    // Letter count - 1 finishes at 200 + count * 50 ms.
                    while (count > 0) {
                        if (text.time < 200 + count * 50) {
                            count--;
                            continue;
                        }
                        String prefix = line.substring(0, count);
                        settledWidth = measureText(1024, prefix);
                        drawText(1024, prefix, startX, text.y, 36);
                        settled = count;
                        break;
                    }
                    // Clip to the top half while letters drop. The full 240 by 320 clip is
                    // restored before the next text.
                    setClip(0, 0, SCREEN_WIDTH, 160);
                    // Letter i animates from i * 50 to 200 + (i + 1) * 50 ms. In the first half it
                    // moves from one line below the baseline to one line above it, and in the
                    // second half back down to the baseline. Letter 0 runs from 0 to 250 ms with
                    // its peak at 125.
                    for (int letter = settled; letter < text.length; letter++) {
                        int letterStart = letter * 50;
                        int letterEnd = 200 + (letter + 1) * 50;
                        if (text.time >= letterStart && text.time <= letterEnd) {
                            String glyph = line.substring(letter, letter + 1);
                            if (text.time <= (letterEnd + letterStart) / 2) {
                                int halfSpan = (letterEnd + letterStart) / 2 - letterStart;
                                int remaining = (letterEnd + letterStart) / 2 - text.time;
                                drawText(1024, glyph, startX + settledWidth, text.y - lineHeight + lineHeight * 2 * remaining / halfSpan, 36);
                            } else {
                                int halfSpan = (letterEnd + letterStart) / 2 - letterStart;
                                int remaining = letterEnd - text.time;
                                drawText(1024, glyph, startX + settledWidth, text.y - lineHeight * remaining / halfSpan, 36);
                            }
                            settledWidth += measureText(1024, glyph);
                        }
                    }
                    setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    continue;
                }
                if (text.time < text.typeDuration + text.holdDuration) {
                    // The divisor is type plus hold time, so by the end of the hold the line has
                    // risen only hold / (type + hold) of four line heights.
                    drawText(1024, line, startX, text.y - 4 * getFontHeight(1024) * (text.time - text.typeDuration) / (text.typeDuration + text.holdDuration), 36);
                } else {
                    int fadeDuration = text.fadeDuration;
                    // spread grows from 0 to 120 px over the fade. Letters move apart by it and up
                    // by twice it, and letters farther from x 120 rise less.
                    int spread = (text.time - (text.totalDuration - text.fadeDuration)) * 120 / fadeDuration;
                    int letterX = startX - (text.length - 1) * spread / 2;
                    for (int letter = 0; letter < text.length; letter++) {
                        String glyph = line.substring(letter, letter + 1);
                        int glyphWidth = measureText(1024, glyph);
                        drawText(1024, glyph, letterX, text.y - 4 * getFontHeight(1024) - spread * 2 + abs(120 - letterX) / 4, 36);
                        letterX += spread + glyphWidth;
                    }
                }
            }
        }
    }

    private static void startFloatingText(Actor text) {
        text.time = 0;
        text.started = true;
    }

    private static boolean isFloatingTextActive(Actor text) {
        if (text.time <= text.totalDuration) {
            return true;
        }
        return false;
    }

    private static boolean isFloatingTextStarted(Actor text) {
        return text.started;
    }

    private static boolean isFloatingTextTyped(Actor text) {
        if (text.time >= text.typeDuration) {
            return true;
        }
        return false;
    }

    private static boolean advanceFloatingText(Actor text, int elapsed) {
        text.time += elapsed;
        if (text.time > text.totalDuration) {
            return false;
        }
        return true;
    }

    private static void computeLayout() {
        bossDefeated = true;
        compactHeader = false;
        compactFooter = false;
        int boardPixelHeight = 27 * rowCount();
        if (gameMode != 3 && gameMode != 4) {
            // Shift binds looser than minus. With 10 rows, (320 - 270) >> 1 puts the board at y
            // 25. With 8 rows it would be 52, which is then raised to 70.
            boardTopY = SCREEN_HEIGHT - rowCount() * 27 >> 1;
            if (playType == 2 && bossStageKind == 5) {
                boardTopY = max(boardTopY, 70);
            }
            footerOffset = 18;
        } else {
            // In modes 3 and 4, a 10-row board (270 px) gets the compact raised header with
            // boardTopY 37. An 8-row board (216 px) is centered in 347 px at 65.
            if (boardPixelHeight > 253) {
                compactFooter = true;
                compactHeader = true;
                boardTopY = SCREEN_HEIGHT - (rowCount() * 27 + 13);
            } else if (boardPixelHeight > 239) {
                compactHeader = true;
                boardTopY = SCREEN_HEIGHT - (rowCount() + 1) * 27;
            } else {
                boardTopY = 347 - rowCount() * 27 >> 1;
            }
            if (compactFooter) {
                footerOffset = 10;
            } else {
                footerOffset = 18;
            }
        }
        // bossDefeated clears only when more than 22 px remain below one extra row under the board.
        if (SCREEN_HEIGHT - (boardTopY + (rowCount() + 1) * 27) > 22) {
            bossDefeated = false;
        }
        refreshTouchAreas();
    }

    private static void updateEffects(int elapsed) {
        updateWave(elapsed);
        if (boardShaking) {
            if ((boardShakeTime += elapsed) >= 300) {
                boardShaking = false;
                boardShakeX = 0;
                boardShakeY = 0;
            } else {
                boardShakeStepTime += elapsed;
                while (boardShakeStepTime >= 15) {
                    // Each shake lasts 300 ms in 15 ms steps: toward +3 px until 75 ms, toward -3
                    // px until 225 ms, then toward 0. The amount is passed to approach as 20.12
                    // fixed point, where 12288 is 3 << 12, and shifted back to whole pixels.
                    if (boardShakeTime <= 75) {
                        boardShakeAmount = approach(boardShakeAmount << 12, 12288, 1024, 3072) >> 12;
                    } else if (boardShakeTime <= 225) {
                        boardShakeAmount = approach(boardShakeAmount << 12, -12288, 256, 1536) >> 12;
                    } else {
                        boardShakeAmount = approach(boardShakeAmount << 12, 0, 1024, 3072) >> 12;
                    }
                    // boardShakeDirection picks one of four diagonals; any other value leaves the offsets
                    // unchanged.
                    switch (boardShakeDirection) {
                        case 0:
                            boardShakeX = boardShakeAmount;
                            boardShakeY = -boardShakeAmount;
                            break;
                        case 1:
                            boardShakeX = boardShakeAmount;
                            boardShakeY = boardShakeAmount;
                            break;
                        case 2:
                            boardShakeX = -boardShakeAmount;
                            boardShakeY = boardShakeAmount;
                            break;
                        case 3:
                            boardShakeX = -boardShakeAmount;
                            boardShakeY = -boardShakeAmount;
                            break;
                        default:
                            break;
                    }
                    boardShakeStepTime -= 15;
                }
            }
        }
        // A second, independent shake with the same timing.
        if (missShaking) {
            if ((liftTarget += elapsed) >= 300) {
                missShaking = false;
                missShakeX = 0;
                missShakeY = 0;
            } else {
                waterLevel += elapsed;
                while (waterLevel >= 15) {
                    if (liftTarget <= 75) {
                        missShakeAmount = approach(missShakeAmount << 12, 12288, 1024, 3072) >> 12;
                    } else if (liftTarget <= 225) {
                        missShakeAmount = approach(missShakeAmount << 12, -12288, 256, 1536) >> 12;
                    } else {
                        missShakeAmount = approach(missShakeAmount << 12, 0, 1024, 3072) >> 12;
                    }
                    switch (liftSpeed) {
                        case 0:
                            missShakeX = missShakeAmount;
                            missShakeY = -missShakeAmount;
                            break;
                        case 1:
                            missShakeX = missShakeAmount;
                            missShakeY = missShakeAmount;
                            break;
                        case 2:
                            missShakeX = -missShakeAmount;
                            missShakeY = missShakeAmount;
                            break;
                        case 3:
                            missShakeX = -missShakeAmount;
                            missShakeY = -missShakeAmount;
                            break;
                        default:
                            break;
                    }
                    waterLevel -= 15;
                }
            }
        }
        if ((spawnX += elapsed) >= 300) {
            spawnX = 0;
        }
        if ((iconFrameTime += elapsed) >= 400) {
            iconFrameTime = 0;
        }
        // Every 250 ms pick a random filled cell to hint at.
        if (winFillActive && (hintPickTimer += elapsed) >= 250) {
            hintPickTimer = 0;
            // target counts filled cells only. If no cell is filled, seen never reaches target and
            // hintCell keeps its old value.
            int target = 0;
            int filled;
            if ((filled = cellCount() - popupTimer) > 0) {
                target = nextRandom() % filled;
            }
            int seen = -1;
            for (int cell = 0; cell < cellCount(); cell++) {
                if (getCard(cell) != -1) {
                    seen++;
                }
                if (seen == target) {
                    hintCell = cell;
                    break;
                }
            }
        }
        goalBannerTime += elapsed;
        if (playType == 2 && bossStageKind == 5) {
            meterAnimTime += elapsed;
            if (duelEndFlash > 0) {
                duelEndFlash -= elapsed;
            }
        }
    }

    private static void updateWave(int elapsed) {
        switchState += elapsed;
        platformX += elapsed;
        while (platformX >= 15) {
            // keyY swings between plus and minus 4 in 20.12 fixed point, reversing direction
            // when it reaches its target.
            if ((keyY = approach(keyY, switchCount << 2 << 12, 256, 128)) == switchCount << 2 << 12) {
                switchCount = -switchCount;
            }
            platformX -= 15;
        }
        // platformY advances 4 units per ms while moving, 1 when idle and 0 when paused.
        int unitsPerMs = 4;
        if (lossEndingActive) {
            unitsPerMs = 0;
        } else if (scrollOffsetX == 0 && scrollOffsetY == 0) {
            unitsPerMs = 1;
        }
        platformY += unitsPerMs * elapsed;
    }

    private static void drawScore() {
        // Counts from position up to position + movePoints as scoreCountTime runs from 0 to 150.
        String scoreText = formatLevelText(roundScore + movePoints * scoreCountTime / 150);
        measureText(5, scoreText);
        int x = 232 + boardShakeX;
        int lineHeight = getFontHeight(5);
        // The second term is (boardTopY - lineHeight) >> 1. max keeps the lower of the two
        // positions. With boardTopY 25 and lineHeight 16 this gives max(1, 4) = 4.
        int y = max(boardTopY - lineHeight * 3 / 2, boardTopY - lineHeight >> 1);
        if (gameMode != 3 && gameMode != 4) {
            y -= 2;
        } else if (compactHeader) {
            int top;
            // Raised headers measure from 13 px above the board, others from one full row (27 px)
            // above it.
            y = max((top = boardTopY - 13) - lineHeight * 3 / 2, top - lineHeight >> 1);
        } else {
            int top;
            y = max((top = boardTopY - 27) - lineHeight * 3 / 2, top - lineHeight >> 1);
        }
        bufferGraphics.setColor(14191616);
        drawText(5, scoreText, x, y, 24);
    }

    private static void drawCounter() {
        int lineHeight = getFontHeight(5);
        int y = max(boardTopY - lineHeight * 3 / 2, boardTopY - lineHeight >> 1);
        if (gameMode != 3 && gameMode != 4) {
            y -= 2;
        } else if (compactHeader) {
            int top;
            y = max((top = boardTopY - 13) - lineHeight * 3 / 2, top - lineHeight >> 1);
        } else {
            int top;
            y = max((top = boardTopY - 27) - lineHeight * 3 / 2, top - lineHeight >> 1);
        }
        drawSprite(697, 8 + boardShakeX, y + boardShakeY + (lineHeight >> 1), 6, 0);
        int iconWidth = getSpriteWidth(697);
        drawSprite(698, 8 + boardShakeX + iconWidth, y + boardShakeY + (lineHeight >> 1), 6, 0);
        bufferGraphics.setColor(14191616);
        drawText(5, replaceParam(labels[201], formatNumber(counterScore, labels[199]), 1), iconWidth + 8 + 9 + boardShakeX, y + boardShakeY, 20);
    }

    private static void drawRemainingCounter() {
        int lineHeight = getFontHeight(5);
        int y = max(boardTopY - lineHeight * 3 / 2, boardTopY - lineHeight >> 1);
        y -= 2;
        drawSprite(697, 8 + boardShakeX, y + boardShakeY + (lineHeight >> 1), 6, 0);
        int iconWidth = getSpriteWidth(697);
        drawSprite(698, 8 + boardShakeX + iconWidth, y + boardShakeY + (lineHeight >> 1), 6, 0);
        bufferGraphics.setColor(14191616);
        drawText(5, replaceParam(labels[201], formatNumber(Integer.MAX_VALUE - counterScore, labels[199]), 1), iconWidth + 8 + 9 + boardShakeX, y + boardShakeY, 20);
    }

    private static void drawMeter(int screenId) {
        int centerY = boardTopY >> 1;
        int left;
        drawMarker((left = max(0, -9)) - 10, centerY, 6, false);
        // left is always 0, so the bar runs from x 40 over 160 px. A meter value of 2500 puts the
        // marker at 40 + 80 + 40 = 160.
        int right = SCREEN_WIDTH - left;
        drawCharacter(100, right + 10, centerY, screenId, previousOpponentTurn);
        int barStart = left + 40;
        int barLength = right - 40 - barStart;
        fillTiles(937, barStart, centerY - 2, barLength, 5);
        int activeEnd = previousOpponentTurn ? barStart + barLength : barStart;
        int otherEnd = previousOpponentTurn ? barStart : barStart + barLength;
        drawSprite(939, activeEnd, centerY, 3, 0);
        drawSprite(938, otherEnd, centerY, 3, 0);
        bufferGraphics.setColor(14191616);
        // Evaluates to 3 - boardStepTime % 3, counting 3, 2, 1 across each group of three turns.
        drawText(5, new StringBuffer().append("").append(3 - (boardStepTime % 3 + 1) + 1).toString(), activeEnd, centerY - (getFontHeight(5) >> 1), 17);
        // shownBalance is 20.12 fixed point in the range -5000..5000.
        int markerX = barStart + (barLength >> 1) + (shownBalance >> 12) * (barLength >> 1) / 5000;
        if (duelEndFlash > 0) {
            // The flash steps from frame 948 onward, one frame per 50 ms, as duelEndFlash counts
            // down from 450.
            drawAligned(948 + (450 - duelEndFlash) / 50, markerX, centerY, 3, 0);
            return;
        }
        if (!roundTimerOn) {
            drawAligned(940, markerX, centerY - 3, 3, 0);
            // The idle marker loops through 7 frames at 50 ms each.
            drawAligned(941 + meterAnimTime / 50 % 7, markerX, centerY - 3, 3, 0);
        }
    }

    private static void drawTime() {
        int lineHeight = getFontHeight(5);
        int y = max(boardTopY - lineHeight * 3 / 2, boardTopY - lineHeight >> 1);
        if (gameMode != 3 && gameMode != 4) {
            y -= 2;
        } else if (compactHeader) {
            int top;
            y = max((top = boardTopY - 13) - lineHeight * 3 / 2, top - lineHeight >> 1);
        } else {
            int top;
            y = max((top = boardTopY - 27) - lineHeight * 3 / 2, top - lineHeight >> 1);
        }
        drawSprite(699, 8 + boardShakeX, y + boardShakeY + (lineHeight >> 1), 6, 0);
        bufferGraphics.setColor(14191616);
        drawText(5, formatTime(pulseColor), 27 + boardShakeX + 9, y + boardShakeY, 20);
    }

    private static void drawCenteredTimer() {
        int lineHeight = getFontHeight(5);
        int y = max(boardTopY - lineHeight * 3 / 2, boardTopY - lineHeight >> 1);
        if (gameMode != 3 && gameMode != 4) {
            y -= 2;
        } else if (compactHeader) {
            int top;
            y = max((top = boardTopY - 13) - lineHeight * 3 / 2, top - lineHeight >> 1);
        } else {
            int top;
            y = max((top = boardTopY - 27) - lineHeight * 3 / 2, top - lineHeight >> 1);
        }
        getSpriteWidth(699);
        int x = 120 - (measureText(5, formatTime(goalTimeLimit - goalElapsed)) >> 1) + boardShakeX;
        drawSprite(699, x, y + boardShakeY + (lineHeight >> 1), 10, 0);
        bufferGraphics.setColor(14191616);
        drawText(5, formatTime(goalTimeLimit - goalElapsed), x, y + boardShakeY, 20);
    }

    private static void drawGoal(int screenId) {
        // Shown for the first 1500 ms of goalBannerTime. It flashes between 600 and 800 ms through
        // four 50 ms frames.
        if (goalBannerTime < 1500) {
            // Screen 2101 shows trapCount at a fixed y of 80. Any other type shows rewardStep
            // three rows (81 px) below boardTopY.
            int y = screenId == 2101 ? 80 : boardTopY + 81;
            int goal = screenId == 2101 ? trapCount : rewardStep;
            int lineHeight = getFontHeight(5);
            drawSprite(490, 90, y - (lineHeight >> 1), 3, 0);
            bufferGraphics.setColor(14191616);
            drawText(5, replaceParam(labels[196], formatNumber(goal, labels[199]), 1), 129, y - lineHeight, 20);
            int goalWidth = measureText(5, replaceParam(labels[196], formatNumber(goal, labels[199]), 1));
            if (goalBannerTime >= 600 && goalBannerTime < 800) {
                int flashTime = goalBannerTime - 600;
                drawAligned(491 + flashTime / 50, 90, y - (lineHeight >> 1), 3, 0);
                drawSprite(495 + flashTime / 50, 129 + (goalWidth >> 1), y - (lineHeight >> 1), 3, 0);
            }
        }
    }

    private static void drawGoalFlash() {
        if (goalBannerTime >= 600 && goalBannerTime < 800) {
            int flashTime = goalBannerTime - 600;
            int x = 48;
            // Player side 2 draws the flash at x 192 instead of 48.
            if (moveSignalSide == 2) {
                x += 144;
            }
            int y = boardTopY >> 1;
            drawSprite(495 + flashTime / 50, x, y, 3, 0);
        }
    }

    private static void drawBarFrame() {
        int row = goalRow + 1;
        int y = boardTopY + row * 27;
        fillTiles(893, 8, y - 2, 224, 4);
        drawSprite(894, 8, y, 6, 0);
        drawSprite(894, 232, y, 10, 4);
    }

    private static void drawBarProgress() {
        int row = goalRow + 1;
        int y = boardTopY + row * 27;
        // A fill of 150 covers one cell width (28 px), so 75 gives 14 px. The right bar grows
        // leftward from x 232.
        fillTiles(893, 8, y - 2, 28 * sweepLeft / 150, 4);
        int rightStart = 224 - 28 * sweepRight / 150;
        fillTiles(893, rightStart + 8, y - 2, 224 - rightStart, 4);
        drawSprite(894, 8, y, 6, 0);
        drawSprite(894, 232, y, 10, 4);
    }

    private static void drawFooterDivider(int phase) {
        drawSprite(835, 120, boardTopY + rowCount() * 27 + footerOffset + 1, 3, 0);
        if (gameMode == 3 || gameMode == 4) {
            int gap = compactHeader ? 11 : 18;
            drawSprite(835, 120, boardTopY - gap, 3, 0);
        }
    }

    private static void drawBoardBottom() {
        drawSprite(919, 120, boardTopY + rowCount() * 27, 33, 1);
    }

    private static void drawSoftKeys(boolean highlighted) {
        int y = boardTopY + rowCount() * 27 + footerOffset;
        int leftImage = gameMode == 2 ? 841 : 839;
        if (leftSoftLabel != -1) {
            drawSprite(leftImage, 36, y, 3, 0);
        }
        drawSprite(837, 204, y, 3, 0);
    }

    private static void fillBackground() {
        fillTiles(20, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    // Writes value in decimal with separator between groups of three digits, so 1234567 with ","
    // gives "1,234,567". A minus sign stays in front of the first group.
    private static String formatNumber(int value, String separator) {
        String digits = String.valueOf(value);
        int start = value < 0 ? 1 : 0;
        StringBuffer result = new StringBuffer().append(digits.substring(0, start));
        for (int index = start; index < digits.length(); index++) {
            if (index > start && (digits.length() - index) % 3 == 0) {
                result.append(separator);
            }
            result.append(digits.charAt(index));
        }
        return result.toString();
    }
}
