import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All fields are static, so every GameScreen instance shares one set of game state.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] workInts;
    private static int workCount;
    private static int workIndex;
    private static boolean workDone;
    private static byte[] chunkTrns = "tRNS".getBytes();
    private static byte[] chunkIdat = "IDAT".getBytes();
    private static byte[] ioBuffer = new byte[4096];
    private static byte[] imageData = new byte[122211];
    private static byte[] imageScratch = new byte[122211];
    private static int imageLength;
    private static int pendingImage = -1;
    private static int currentImage = -1;
    private static int imageCount;
    private static boolean imagesReady;
    private static int frameCounter;
    private static short[] textOffsets;
    private static int[] config;
    private static boolean configLoaded;
    private static int gameState;
    private static int nextGameState;
    private static int stateTimer;
    private static int menuIndex;
    private static int menuCount;
    private static int menuScroll = 0;
    private static boolean inputLocked;
    private static boolean lockOverride;
    private static boolean soundOn = false;
    private static int keyState;
    private static boolean keyPressed;
    private static boolean keyReleased;
    private static boolean keyRepeated;
    private static int lastKey;
    private static int keyHoldTime;
    private static int scrollPos;
    private static String statusText;
    private static short[] textBuffer = new short[300];
    private static String titleText;
    private static int[] menuItems;
    private static int[] focusState;
    private static boolean focusEnabled;
    private static short[] messageIds;
    private static int selectionIndex;
    private static int selectionX;
    private static int selectionY;
    private static int selectionTimer;
    private static int leftOption;
    private static int rightOption;
    private static int loadedModules;
    private static boolean selectionLocked;
    private static boolean actionQueued;
    private static short[] dialogText;
    private static int[] nodes;
    private static int[] layerScroll;
    private static int[] levelTable;
    private static int[] viewState;
    private static int[] mapData;
    private static byte[] tileFlags;
    private static int[] spawnTable;
    private static int[] waveTable;
    private static int[] bonusTable;
    private static int[] unitState;
    private static int[] effectData;
    private static int[] slotIds;
    private static int[] slotTimers;
    private static int activeSlot;
    private static boolean[] slotFlags;
    private static int[] pathData;
    private static byte[] pathFlags;
    private static int[] unitX;
    private static int[] unitY;
    private static Entity[] entities;
    private static int[] spriteX;
    private static int[] spriteY;
    private static int[] spriteFrames;
    private static int[] layerX;
    private static int[] layerY;
    private static int[] layerWidths;
    private static int[] layerHeights;
    private static int[] tileX;
    private static int[] tileY;
    private static int[] tileWidths;
    private static int[] tileHeights;
    private static int score;
    private static boolean levelComplete;
    private static boolean levelFailed;
    private static boolean levelPaused;
    private static int bossIndex;
    private static int comboCount;
    private static int comboTimer;
    private static int hitCount;
    private static boolean bonusActive;
    private static int bonusTimer;
    private static int bonusScore;
    private static int[] scoreTable;
    private static int[] slotScores;
    private static int roundScore;
    private static int roundTime;
    private static int roundKills;
    private static boolean roundOver;
    private static int targetX;
    private static int targetY;
    private static int targetTimer;
    private static int targetIndex;
    private static int targetType;
    private static int[] hudValues;
    private static int[] hudTimers;
    private static int[] cellX;
    private static int[] cellY;
    private static int[] cellTypes;
    private static int[] cellStates;
    private static int[] cellTimers;
    private static int[] pathCosts;
    private static int[] mapCells;
    private static int[] pathNodes;
    private static int[] pathParents;
    private static int[] pathOpen;
    private static int[] pathResult;

    private static void handleAction(int action) {
        // With focus active the else branch never runs. An action that is not consumed and is not
        // 1, an allowed 3 or an allowed 4 is dropped.
        if (focusState[9] > -1 && focusEnabled) {
            // && binds tighter than ||, so actions 3 and 4 only count when leftOption or
            // rightOption is not -1.
            if (!consumeAction(action) && (action == 1 || action == 3 && leftOption != -1 || action == 4 && rightOption != -1)) {
                activateFocused();
                return;
            }
        } else if ((focusState[9] != 1 || (short) focusState[10] == 0) && (focusState[9] != 0 || focusState[10] >> 16 == 0)) {
            sendAction(focusedTarget(), action);
        }
    }

    private static void clearOptions() {
        // -1 marks a side with no option, and handleAction ignores actions 3 and 4 while their
        // side is -1.
        leftOption = -1;
        rightOption = -1;
    }

    private static void resetSelection() {
        selectionIndex = -1;
        selectionX = 0;
        selectionY = 0;
        selectionTimer = 0;
        selectionLocked = false;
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
                            // levelTable is zeroed before it is handed to readInts. nodes and
                            // layerScroll must exist before resetNodes, which fills both, and
                            // mapCells must exist before prepareMap.
                            viewState = new int[4];
                            levelTable = new int[3480];
                            fill(levelTable, 0);
                            readInts(config[148], config[149], config[150], levelTable);
                            nodes = new int[6144];
                            layerScroll = new int[30];
                            resetNodes();
                            mapCells = new int[2891];
                            prepareMap();
                            break;
                        }
                    case 2:
                        loadAsset(2);
                        acquireBank(3);
                        unitX = new int[80];
                        unitY = new int[80];
                        unitState = new int[80];
                        effectData = new int[64];
                        slotFlags = new boolean[12];
                        slotIds = new int[8];
                        activeSlot = -1;
                        slotTimers = new int[8];
                        hudValues = new int[5];
                        hudTimers = new int[6];
                        // entities must already hold at least 8 non-null elements here. Unloading
                        // module 0 sets entities to null, so it has to be rebuilt before module 2
                        // loads again.
                        for (int i = 0; i < 8; i++) {
                            entities[i].active = false;
                            entities[i].state = 0;
                            entities[i].target = -1;
                        }
                        slotScores = new int[8];
                        roundScore = 0;
                        roundTime = 0;
                        roundKills = 0;
                        targetX = 0;
                        targetY = 0;
                        targetTimer = 0;
                        targetIndex = -1;
                        targetType = -1;
                        roundOver = false;
                        score = 0;
                        levelComplete = false;
                        levelFailed = false;
                        levelPaused = false;
                        bossIndex = -1;
                        comboCount = 0;
                        comboTimer = 0;
                        hitCount = 0;
                        bonusActive = false;
                        bonusTimer = 0;
                        bonusScore = 0;
                        mapData = readInts(0, 5232, 5340, (int[]) null);
                        pathData = readInts(0, 10572, 200, (int[]) null);
                        pathFlags = readBytes(0, 10772, 20, (byte[]) null);
                        tileFlags = readBytes(0, 3632, 1600, (byte[]) null);
                        spawnTable = readInts(0, 29800, 160, (int[]) null);
                        waveTable = readInts(0, 29960, 40, (int[]) null);
                        bonusTable = readInts(0, 30000, 48, (int[]) null);
                        break;
                    case 3:
                        loadAsset(17);
                        acquireSheet(2);
                        break;
                    case 4:
                        loadAsset(23);
                        break;
                    case 5:
                        loadAsset(28);
                        break;
                    case 6:
                        acquireSheet(1);
                        break;
                    case 7:
                        loadAsset(5);
                        break;
                    case 8:
                        loadAsset(24);
                        break;
                    case 9:
                        loadAsset(3);
                        break;
                    case 10:
                        loadAsset(25);
                        break;
                    case 11:
                        loadAsset(7);
                        break;
                    case 12:
                        loadAsset(12);
                        break;
                    case 13:
                        loadAsset(8);
                        break;
                    case 14:
                        loadAsset(15);
                        break;
                    case 15:
                        loadAsset(16);
                        break;
                    case 16:
                        loadAsset(4);
                        break;
                    case 17:
                        loadAsset(6);
                        break;
                    case 18:
                        loadAsset(11);
                        break;
                    case 19:
                        loadAsset(9);
                        break;
                    case 20:
                        loadAsset(14);
                        break;
                    case 21:
                        loadAsset(10);
                        break;
                    case 22:
                        loadAsset(13);
                        break;
                    case 23:
                        loadAsset(18);
                        break;
                    case 24:
                        loadAsset(19);
                        break;
                    case 25:
                        loadAsset(20);
                        break;
                    case 26:
                        loadAsset(21);
                        break;
                    case 27:
                        loadAsset(22);
                        break;
                    case 28:
                        loadAsset(26);
                        break;
                    case 29:
                        loadAsset(27);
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
                        viewState = null;
                        levelTable = null;
                        levelTable = null;
                        nodes = null;
                        nodes = null;
                        layerScroll = null;
                        layerScroll = null;
                        layerX = null;
                        layerY = null;
                        layerWidths = null;
                        layerHeights = null;
                        tileHeights = null;
                        tileWidths = null;
                        tileX = null;
                        tileY = null;
                        for (int i = 0; i < 8; i++) {
                            entities[i] = null;
                        }
                        entities = null;
                        pathOpen = null;
                        pathOpen = null;
                        mapCells = null;
                        mapCells = null;
                        pathNodes = null;
                        pathNodes = null;
                        pathParents = null;
                        pathParents = null;
                        pathCosts = null;
                        pathCosts = null;
                        cellX = null;
                        cellX = null;
                        cellY = null;
                        cellY = null;
                        cellTypes = null;
                        cellTypes = null;
                        cellStates = null;
                        cellStates = null;
                        cellTimers = null;
                        cellTimers = null;
                        scoreTable = null;
                        scoreTable = null;
                        pathResult = null;
                        spriteFrames = null;
                        spriteX = null;
                        spriteY = null;
                        break;
                    case 2:
                        unloadAsset(2);
                        releaseBank(3);
                        unitState = null;
                        unitState = null;
                        effectData = null;
                        effectData = null;
                        slotFlags = null;
                        slotFlags = null;
                        slotIds = null;
                        slotIds = null;
                        slotTimers = null;
                        slotTimers = null;
                        unitX = null;
                        unitX = null;
                        unitY = null;
                        unitY = null;
                        pathData = null;
                        pathData = null;
                        pathFlags = null;
                        pathFlags = null;
                        hudValues = null;
                        hudValues = null;
                        hudTimers = null;
                        hudTimers = null;
                        mapData = null;
                        mapData = null;
                        tileFlags = null;
                        tileFlags = null;
                        spawnTable = null;
                        spawnTable = null;
                        waveTable = null;
                        waveTable = null;
                        bonusTable = null;
                        bonusTable = null;
                        slotScores = null;
                        slotScores = null;
                        break;
                    case 3:
                        unloadAsset(17);
                        releaseSheet(2);
                        break;
                    case 4:
                        unloadAsset(23);
                        break;
                    case 5:
                        unloadAsset(28);
                        break;
                    case 6:
                        releaseSheet(1);
                        break;
                    case 7:
                        unloadAsset(5);
                        break;
                    case 8:
                        unloadAsset(24);
                        break;
                    case 9:
                        unloadAsset(3);
                        break;
                    case 10:
                        unloadAsset(25);
                        break;
                    case 11:
                        unloadAsset(7);
                        break;
                    case 12:
                        unloadAsset(12);
                        break;
                    case 13:
                        unloadAsset(8);
                        break;
                    case 14:
                        unloadAsset(15);
                        break;
                    case 15:
                        unloadAsset(16);
                        break;
                    case 16:
                        unloadAsset(4);
                        break;
                    case 17:
                        unloadAsset(6);
                        break;
                    case 18:
                        unloadAsset(11);
                        break;
                    case 19:
                        unloadAsset(9);
                        break;
                    case 20:
                        unloadAsset(14);
                        break;
                    case 21:
                        unloadAsset(10);
                        break;
                    case 22:
                        unloadAsset(13);
                        break;
                    case 23:
                        unloadAsset(18);
                        break;
                    case 24:
                        unloadAsset(19);
                        break;
                    case 25:
                        unloadAsset(20);
                        break;
                    case 26:
                        unloadAsset(21);
                        break;
                    case 27:
                        unloadAsset(22);
                        break;
                    case 28:
                        unloadAsset(26);
                        break;
                    case 29:
                        unloadAsset(27);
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
        // kept for the next call instead of being erased. lockOverride lets the queued action run
        // while input is locked.
        if (actionQueued && (lockOverride || !inputLocked)) {
            actionQueued = false;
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

    private static int abs(int value) {
        if (value < 0) {
            // Integer.MIN_VALUE has no positive counterpart, so it comes back unchanged and still
            // negative.
            return -value;
        }
        return value;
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
        fill(layerScroll, 0);
        fill(nodes, 0);
        // The head block at index 0 gets a nonzero header so allocNode, which only hands out
        // blocks with a zero header, never returns it. Slot 2 of the head stays 0, so the list
        // starts empty.
        nodes[0] = -559087361;
    }

    // Nodes are blocks of 12 ints; a zero header marks a free block. The pool doubles when full.
    private static int allocNode(int header) {
        // The header passed in must be nonzero, or the block still reads as free and a later call
        // can hand it out again. Returned indexes are always multiples of 12.
        while (true) {
            int length = nodes.length;
            for (int i = 0; i < length; i += 12) {
                if (nodes[i] == 0) {
                    nodes[i] = header;
                    return i;
                }
            }
            // Growth copies every block to the same index, so indexes held by callers stay valid.
            // 6144 ints (512 blocks) become 12288 (1024 blocks), and the next scan finds the first
            // new block at the old length.
            int[] grown = new int[length << 1];
            fill(grown, 0);
            System.arraycopy(nodes, 0, grown, 0, length);
            nodes = null;
            nodes = grown;
        }
    }

    // Removes a node from the list linked through slot 2, starting at the head node 0.
    private static void unlinkNode(int node) {
        // Slot 2 of each block holds the index of the next block, and 0 ends the list. A node that
        // is not in the list leaves it unchanged. Unlinking does not clear the header, so the
        // block stays allocated.
        int previous = 0;
        for (int current = nodes[2]; current > 0; current = nodes[current + 2]) {
            if (current == node) {
                nodes[previous + 2] = nodes[current + 2];
                return;
            }
            previous = current;
        }
    }

    private static int addTimedNode(int id, int duration, int x, int y, int width, int height, int extra) {
        // The low byte of the header is 3 and the id sits from bit 8 up, so id 5 gives 3 | 1280 =
        // 1283. The node is not linked into the list here.
        int node = allocNode(3 | id << 8);
        nodes[node + 3] = 0;
        // Durations below 1 are clamped to 1.
        nodes[node + 4] = max(1, duration);
        nodes[node + 7] = x;
        nodes[node + 8] = y;
        nodes[node + 9] = width;
        nodes[node + 10] = height;
        nodes[node + 11] = extra;
        return node;
    }

    // Walks the linked nodes in order; layerScroll holds (threshold, dx, dy) triples that switch the offset by depth.
    private static void renderLinkedNodes(int originX, int originY) {
        // The list must be in ascending depth order, because the threshold only moves forward.
        // Each switch replaces the offset with the triple's values instead of adding to them. The
        // triples must end with a zero threshold inside layerScroll's 30 ints, or the index runs
        // past the array.
        int offsetX = 0;
        int offsetY = 0;
        int layer = 0;
        int threshold = layerScroll[0];
        for (int node = nodes[2]; node != 0; node = nodes[node + 2]) {
            int depth = nodes[node + 1];
            for (; threshold > 0 && depth >= threshold; threshold = layerScroll[layer]) {
                offsetX = 0 + layerScroll[layer + 1];
                offsetY = 0 + layerScroll[layer + 2];
                layer += 3;
            }
            renderNode(node, offsetX, offsetY);
        }
    }

    private static void renderUnlinkedNodes(int originX, int originY) {
        // Every allocated block whose depth slot is 0 is drawn at zero offset, whether or not it
        // is in the linked list.
        int length = nodes.length;
        for (int node = 0; node < length; node += 12) {
            if (nodes[node] != 0 && nodes[node + 1] == 0) {
                renderNode(node, 0, 0);
            }
        }
    }

    private static void renderAllNodes(int originX, int originY) {
        int offsetX = 0;
        int offsetY = 0;
        int layer = 0;
        int threshold = layerScroll[0];
        for (int node = nodes[2]; node != 0; node = nodes[node + 2]) {
            int depth = nodes[node + 1];
            for (; threshold > 0 && depth >= threshold; threshold = layerScroll[layer]) {
                offsetX = 0 + layerScroll[layer + 1];
                offsetY = 0 + layerScroll[layer + 2];
                layer += 3;
            }
            renderNode(node, offsetX, offsetY);
        }
        // This pass runs after the linked pass, so depth-0 blocks are drawn after every linked
        // node. A linked block with depth 0 is drawn in both passes.
        int length = nodes.length;
        for (int node = 0; node < length; node += 12) {
            if (nodes[node] != 0 && nodes[node + 1] == 0) {
                renderNode(node, 0, 0);
            }
        }
    }
}
