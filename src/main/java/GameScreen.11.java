import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All fields are static, so every GameScreen instance shares one set of game state.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    private static void handleAction(int action) {
        // With focus active the else branch never runs. An action that is not consumed and is not
        // 1, an allowed 3 or an allowed 4 is dropped.
        if (enemyX[9] > -1 && enemiesActive) {
            // && binds tighter than ||, so actions 3 and 4 only count when weaponType or
            // weaponLevel is not -1.
            if (!consumeScrollMark(action) && (action == 1 || action == 3 && weaponType != -1 || action == 4 && weaponLevel != -1)) {
                activateFocused();
                return;
            }
        } else if ((enemyX[9] != 1 || (short) enemyX[10] == 0) && (enemyX[9] != 0 || enemyX[10] >> 16 == 0)) {
            sendAction(peekScreen(), action);
        }
    }

    private static void clearOptions() {
        // -1 marks a side with no option, and handleAction ignores actions 3 and 4 while their
        // side is -1.
        weaponType = -1;
        weaponLevel = -1;
    }

    private static void resetSelection() {
        bulletDamage = -1;
        bulletTimer = 0;
        bulletRange = 0;
        fireRate = 0;
        powerUpVisible = false;
    }

    // Loads every module whose bit is set in the mask and is not loaded yet.
    private static void loadModules(int mask) {
        // Bit n of the mask selects module n. Bits 1, 30 and 31 have no case.
        int bit = 1;
        for (int index = 0; index <= 31; index++) {
            if ((mask & bit) != 0 && (powerUpType & bit) == 0) {
                switch (index) {
                    case 0:
                        {
                            // bulletOwners is zeroed before it is handed to readInts. nodes and
                            // bulletDirY must exist before resetNodes, which fills both, and
                            // mapTiles must exist before prepareMap.
                            starX = new int[4];
                            bulletOwners = new int[3480];
                            fill(bulletOwners, 0);
                            readIntBlock(tileMap[148], tileMap[149], tileMap[150], bulletOwners);
                            bulletDirX = new int[6144];
                            bulletDirY = new int[30];
                            resetNodes();
                            mapTiles = new int[2891];
                            prepareMap();
                            break;
                        }
                    case 2:
                        loadSpriteGroup(2);
                        loadTexts(3);
                        itemAmounts = new int[80];
                        levelLocks = new int[80];
                        trackX = new int[80];
                        trackY = new int[64];
                        achievements = new boolean[12];
                        trackAngles = new int[8];
                        tutorialTimer = -1;
                        trackWidths = new int[8];
                        skillLevels = new int[5];
                        skillCosts = new int[6];
                        // entities must already hold at least 8 non-null elements here. Unloading
                        // module 0 sets entities to null, so it has to be rebuilt before module 2
                        // loads again.
                        for (int i = 0; i < 8; i++) {
                            actors[i].started = false;
                            actors[i].time = 0;
                            actors[i].textId = -1;
                        }
                        healthHistory = new int[8];
                        experience = 0;
                        experienceLevel = 0;
                        nextLevelExperience = 0;
                        levelUpTimer = 0;
                        skillPoints = 0;
                        strength = 0;
                        agility = -1;
                        defense = -1;
                        levelUp = false;
                        anchorOffset = 0;
                        anchored = false;
                        ropeActive = false;
                        swinging = false;
                        ropeLength = -1;
                        ropeAngle = 0;
                        swingSpeed = 0;
                        swingDirection = 0;
                        climbing = false;
                        climbSpeed = 0;
                        climbHeight = 0;
                        starY = readIntBlock(0, 5232, 5340, (int[]) null);
                        itemPrices = readIntBlock(0, 10572, 200, (int[]) null);
                        itemLevels = readBlock(0, 10772, 20, (byte[]) null);
                        auxBytes = readBlock(0, 3632, 1600, (byte[]) null);
                        particleX = readIntBlock(0, 29800, 160, (int[]) null);
                        particleY = readIntBlock(0, 29960, 40, (int[]) null);
                        particleLife = readIntBlock(0, 30000, 48, (int[]) null);
                        break;
                    case 3:
                        loadSpriteGroup(17);
                        fontHeightFor(2);
                        break;
                    case 4:
                        loadSpriteGroup(23);
                        break;
                    case 5:
                        loadSpriteGroup(28);
                        break;
                    case 6:
                        fontHeightFor(1);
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
                powerUpType |= bit;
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
            if ((mask & bit) != 0 && (powerUpType & bit) != 0) {
                switch (index) {
                    case 0:
                        starX = null;
                        bulletOwners = null;
                        bulletOwners = null;
                        bulletDirX = null;
                        bulletDirX = null;
                        bulletDirY = null;
                        bulletDirY = null;
                        trapY = null;
                        coinX = null;
                        coinY = null;
                        coinStates = null;
                        eventTimes = null;
                        eventTypes = null;
                        gemStates = null;
                        modeFlags = null;
                        for (int i = 0; i < 8; i++) {
                            actors[i] = null;
                        }
                        actors = null;
                        minimapColors = null;
                        minimapColors = null;
                        mapTiles = null;
                        mapTiles = null;
                        mapFlags = null;
                        mapFlags = null;
                        mapObjects = null;
                        mapObjects = null;
                        npcY = null;
                        npcY = null;
                        questStates = null;
                        questStates = null;
                        questTargets = null;
                        questTargets = null;
                        questProgress = null;
                        questProgress = null;
                        questRewards = null;
                        questRewards = null;
                        npcX = null;
                        npcX = null;
                        ladderPositions = null;
                        ladderPositions = null;
                        searchQueue = null;
                        trapX = null;
                        targetList = null;
                        spawnPoints = null;
                        break;
                    case 2:
                        unloadSpriteGroup(2);
                        freeTexts(3);
                        trackX = null;
                        trackX = null;
                        trackY = null;
                        trackY = null;
                        achievements = null;
                        achievements = null;
                        trackAngles = null;
                        trackAngles = null;
                        trackWidths = null;
                        trackWidths = null;
                        itemAmounts = null;
                        itemAmounts = null;
                        levelLocks = null;
                        levelLocks = null;
                        itemPrices = null;
                        itemPrices = null;
                        itemLevels = null;
                        itemLevels = null;
                        skillLevels = null;
                        skillLevels = null;
                        skillCosts = null;
                        skillCosts = null;
                        starY = null;
                        starY = null;
                        auxBytes = null;
                        auxBytes = null;
                        particleX = null;
                        particleX = null;
                        particleY = null;
                        particleY = null;
                        particleLife = null;
                        particleLife = null;
                        healthHistory = null;
                        healthHistory = null;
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
                powerUpType &= ~bit;
            }
            bit <<= 1;
        }
    }

    private static void runQueuedAction() {
        // The flag is cleared before performQueuedAction runs, so an action it queues again is
        // kept for the next call instead of being erased. vibrationOn lets the queued action run
        // while input is locked.
        if (bossActive && (vibrationOn || !soundOn)) {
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
        fill(bulletDirY, 0);
        fill(bulletDirX, 0);
        // The head block at index 0 gets a nonzero header so allocNode, which only hands out
        // blocks with a zero header, never returns it. Slot 2 of the head stays 0, so the list
        // starts empty.
        bulletDirX[0] = -559087361;
    }

    // Nodes are blocks of 12 ints; a zero header marks a free block. The pool doubles when full.
    private static int allocNode(int header) {
        // The header passed in must be nonzero, or the block still reads as free and a later call
        // can hand it out again. Returned indexes are always multiples of 12.
        while (true) {
            int length = bulletDirX.length;
            for (int i = 0; i < length; i += 12) {
                if (bulletDirX[i] == 0) {
                    bulletDirX[i] = header;
                    return i;
                }
            }
            // Growth copies every block to the same index, so indexes held by callers stay valid.
            // 6144 ints (512 blocks) become 12288 (1024 blocks), and the next scan finds the first
            // new block at the old length.
            int[] grown = new int[length << 1];
            fill(grown, 0);
            System.arraycopy(bulletDirX, 0, grown, 0, length);
            bulletDirX = null;
            bulletDirX = grown;
        }
    }

    // Removes a node from the list linked through slot 2, starting at the head node 0.
    private static void unlinkNode(int node) {
        // Slot 2 of each block holds the index of the next block, and 0 ends the list. A node that
        // is not in the list leaves it unchanged. Unlinking does not clear the header, so the
        // block stays allocated.
        int previous = 0;
        for (int current = bulletDirX[2]; current > 0; current = bulletDirX[current + 2]) {
            if (current == node) {
                bulletDirX[previous + 2] = bulletDirX[current + 2];
                return;
            }
            previous = current;
        }
    }

    private static int addTimedNode(int id, int duration, int x, int y, int width, int height, int extra) {
        // The low byte of the header is 3 and the id sits from bit 8 up, so id 5 gives 3 | 1280 =
        // 1283. The node is not linked into the list here.
        int node = allocNode(3 | id << 8);
        bulletDirX[node + 3] = 0;
        // Durations below 1 are clamped to 1.
        bulletDirX[node + 4] = max(1, duration);
        bulletDirX[node + 7] = x;
        bulletDirX[node + 8] = y;
        bulletDirX[node + 9] = width;
        bulletDirX[node + 10] = height;
        bulletDirX[node + 11] = extra;
        return node;
    }

    // Walks the linked nodes in order; bulletDirY holds (threshold, dx, dy) triples that switch the offset by depth.
    private static void renderLinkedNodes(int originX, int originY) {
        // The list must be in ascending depth order, because the threshold only moves forward.
        // Each switch replaces the offset with the triple's values instead of adding to them. The
        // triples must end with a zero threshold inside bulletDirY's 30 ints, or the index runs
        // past the array.
        int offsetX = 0;
        int offsetY = 0;
        int layer = 0;
        int threshold = bulletDirY[0];
        for (int node = bulletDirX[2]; node != 0; node = bulletDirX[node + 2]) {
            int depth = bulletDirX[node + 1];
            for (; threshold > 0 && depth >= threshold; threshold = bulletDirY[layer]) {
                offsetX = 0 + bulletDirY[layer + 1];
                offsetY = 0 + bulletDirY[layer + 2];
                layer += 3;
            }
            drawEntity(node, offsetX, offsetY);
        }
    }

    private static void renderUnlinkedNodes(int originX, int originY) {
        // Every allocated block whose depth slot is 0 is drawn at zero offset, whether or not it
        // is in the linked list.
        int length = bulletDirX.length;
        for (int node = 0; node < length; node += 12) {
            if (bulletDirX[node] != 0 && bulletDirX[node + 1] == 0) {
                drawEntity(node, 0, 0);
            }
        }
    }

    private static void renderAllNodes(int originX, int originY) {
        int offsetX = 0;
        int offsetY = 0;
        int layer = 0;
        int threshold = bulletDirY[0];
        for (int node = bulletDirX[2]; node != 0; node = bulletDirX[node + 2]) {
            int depth = bulletDirX[node + 1];
            for (; threshold > 0 && depth >= threshold; threshold = bulletDirY[layer]) {
                offsetX = 0 + bulletDirY[layer + 1];
                offsetY = 0 + bulletDirY[layer + 2];
                layer += 3;
            }
            drawEntity(node, offsetX, offsetY);
        }
        // This pass runs after the linked pass, so depth-0 blocks are drawn after every linked
        // node. A linked block with depth 0 is drawn in both passes.
        int length = bulletDirX.length;
        for (int node = 0; node < length; node += 12) {
            if (bulletDirX[node] != 0 && bulletDirX[node + 1] == 0) {
                drawEntity(node, 0, 0);
            }
        }
    }

    // 12-bit fixed-point multiply: 4096 is 1.0, so fixedMul(2048, 100) is 50.
    private static int fixedMul(int a, int b) {
        return (int) ((long) a * b >> 12);
    }

    // Sets every map tile from the unlocked nodes: tiles of an unlocked node are shown (64), all
    // others are hidden (-1). minimapColors holds frame | world << 8 | node << 16 per tile.
    private static void prepareMap() {
        for (int tile = 0; tile < 2891; tile++) {
            int tileWorld = minimapColors[tile] >> 8 & 0xff;
            int tileNode = minimapColors[tile] >> 16 & 0xff;
            mapTiles[tile] = isNodeUnlocked(tileWorld, tileNode) ? 64 : -1;
        }
    }

    // Not reconstructed: no caller or field shows what the focused message box does here.
    private static void activateFocused() {
    }

    // Not reconstructed: no piece sets the queued action that this would run.
    private static void performQueuedAction() {
    }
}
