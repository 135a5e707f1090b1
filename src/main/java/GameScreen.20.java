import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
        extends GameCanvas
        implements Runnable, CommandListener {
    private static int[] crcTable;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static int bufferLength;
    private static int bufferPosition;
    private static int frameIndex = 0;
    private static int frameStep = 1;
    private static int frameCount;
    private static boolean running;
    private static int keyState;
    private static int keyPressed;
    private static byte[] seenMessages;
    private static short[] textOffsets;
    private static boolean soundEnabled;
    private static String[] labels = new String[266];
    private static Graphics graphics2;
    private static boolean paused;
    private static int screenState;
    private static boolean vibrationEnabled;
    private static int soundVolume;
    private static boolean loaded;
    private static boolean resourcesReady;
    private static boolean needsRepaint;
    private static boolean shopConfirmed;
    private static boolean menuVisible;
    private static int menuIndex;
    private static int menuTop;
    private static int menuCount;
    private static int menuScroll;
    private static int popupState;
    private static int popupTimer;
    private static int textScroll;
    private static int textLine;
    private static int textLength;
    private static int dialogIndex;
    private static int dialogState;
    private static int dialogTimer;
    private static int cursorX;
    private static int cursorY;
    private static int tickCount;
    private static String statusText;
    private static int[] scoreTable;
    private static String titleText;
    private static int[] stateTimers;
    private static int currentTime;
    private static int[] unitStats;
    private static int[] unitLevels;
    private static int stageType;
    private static int stageParam;
    private static int playMode;
    private static byte[] saveData;
    private static int[] enemyStats;
    private static int stageTimer;
    private static int stageReward;
    private static boolean[] itemOwned;
    /**
     * Two ints per world, one bit per node index: world*2 holds normal clears and world*2+1 hard
     * clears.
     */
    private static int[] clearedFlags;
    /**
     * One bit per node index for each world; index -1 stands for no node and never counts as
     * unlocked.
     */
    private static int[] unlockedNodes;
    private static int unitCount;
    private static int currentWorld;
    private static int currentNode;
    private static int gold;
    private static int completedWorlds;
    private static int firstChoice;
    private static int secondChoice;
    private static int[] upgrades;
    private static int eventCount;
    private static int newAreaCount;
    /**
     * Bits 0 and 1 mark the two story events, bits 2 to 16 the world events by id, and bit 17
     * marks event 17.
     */
    private static int eventFlags;
    private static int[] unitPrices;
    private static int shopPage;
    private static boolean choiceMade;
    private static byte difficulty;
    private static int lastGateNode;
    /**
     * -1 when nothing is pending; otherwise the world sits in the high 16 bits and the node index
     * in the low 16.
     */
    private static int revealedNode;
    private static boolean hardMode;
    private static int clearedNode;
    private static int gateNode;
    private static int eventState;
    private static int eventStep;
    private static int eventDuration;
    private static int eventId;
    private static int eventFrame;
    private static int eventProgress;
    private static int eventStartTime;
    private static boolean eventActive;
    private static int savedScrollX;
    private static int savedScrollY;
    private static int eventScrollX;
    private static int eventScrollY;
    private static int focusX;
    private static int focusY;
    private static int targetScrollX;
    private static int targetScrollY;
    private static boolean openingEvent;
    private static boolean cameraEvent;
    private static int eventTimeAccumulator;
    private static int scrollX;
    private static int scrollY;
    private static int scrollVelocityX;
    private static int scrollVelocityY;
    private static int dragX;
    private static int dragY;
    private static int revealTimer;
    private static int nodeX;
    private static int nodeY;
    private static boolean unlockingNode;
    private static int pathDuration;
    private static boolean nodeJumped;
    private static boolean pathAnimating;
    // 11 ints per node: x, y, type, param, left, right, next, ..., jump targets at 8 and 10
    private static int[] nodeData;
    /**
     * Read in pairs, and only the second int of each pair is used here. It holds the world in its
     * top byte and the node in bits 16-23, both read with a signed shift, so 0x0305xxxx gives
     * world 3, node 5.
     */
    private static int[] pathData;
    private static int[] tileStates;
    private static int revealStep;
    private static boolean revealing;
    private static int revealWorld;
    private static int revealTime;
    private static int revealInterval;
    /**
     * Each entry carries its world in bits 8-15 and its node in bits 16-23.
     */
    private static int[] tileData;
    private static int bossType;
    private static int defeatedBoss;
    private static boolean celebrating;
    private static int celebrationTime;
    private static int unlockMessage;

    private static void handleShopKey(int key) {
        // On page 2, once confirmed, any key commits both selections and nothing else is handled.
        if (shopPage == 2 && shopConfirmed) {
            confirmSelection();
            return;
        }
        if (shopPage == 1) {
            if (key == 3) {
                int unit = getSelection(3);
                // The unit cap is 8 only when upgrade 0 is owned and either mode 2 or screen 2064
                // applies; otherwise it is 4.
                if (unitCount < (playMode != 2 && getScreen() != 2064 || upgrades[0] != 1 ? 4 : 8) && gold >= unitPrices[unit]) {
                    buyUnit(unit);
                    playSound(14, 1, 1);
                    gold -= unitPrices[unit];
                }
            } else if (key == 10) {
                selectPrevious(3);
            } else if (key == 11) {
                selectNext(3);
            }
        } else if (shopPage == 3) {
            if (key == 9) {
                int upgrade = getSelection(9);
                // Each upgrade costs 200 and can be bought only once.
                if (upgrades[upgrade] == 0 && gold >= 200) {
                    upgrades[upgrade] = 1;
                    playSound(14, 1, 1);
                    gold -= 200;
                }
            } else if (key == 10) {
                selectPrevious(9);
            } else if (key == 11) {
                selectNext(9);
            }
        }
        // Keys 10 and 11 also reach here after moving the page 1 or page 3 list, so list 4 moves
        // with them.
        if (key == 10) {
            selectPrevious(4);
            return;
        }
        if (key == 11) {
            selectNext(4);
            return;
        }
        if (key == 12) {
            selectPrevious(5);
            return;
        }
        if (key == 13) {
            selectNext(5);
        }
    }

    private static void confirmSelection() {
        firstChoice = getSelection(4);
        secondChoice = getSelection(5);
        choiceMade = true;
    }

    private static void checkEvents() {
        // Event 17 runs once, after the opening event has been flagged, and only while no drag is
        // in progress.
        if (!eventActive && (eventFlags & 1 << 17) == 0 && (eventFlags & 1) != 0 && (dragX == 0 && dragY == 0)) {
            eventFlags |= 1 << 17;
            startEvent(17);
        }
        // A world event that starts ends this check for the frame.
        if (!celebrating && startWorldEvent(currentWorld)) {
            return;
        }
        if (getScreen() == 2101) {
            // 0x80 and 0x400 are the flags of world events 7 and 10. Each message is shown once
            // and saved at once.
            if ((eventFlags & 0x80) != 0 && seenMessages[6] != 1) {
                unlockMessage = 0;
                seenMessages[6] = 1;
                setScreen(2162);
                saveProgress();
            } else if ((eventFlags & 0x400) != 0 && seenMessages[7] != 1) {
                unlockMessage = 1;
                seenMessages[7] = 1;
                setScreen(2162);
                saveProgress();
            }
        }
        if (isWorldCompleted(6)) {
            startStoryEvent(false);
        }
    }

    private static void enterNode() {
        int node = getFirstNode(currentWorld) + currentNode;
        int type = nodeData[node * 11 + 2];
        stageTimer = 0;
        // Types below 7 are normal stages and 15 to 19 boss stages with bossType 1 to 5. Type 7
        // opens screen 2064, and types 10 and 11 jump to the node stored at slot 10 or 8.
        if (type < 7) {
            stageType = type;
            stageParam = nodeData[node * 11 + 3];
            playMode = 2;
            bossType = -1;
            startStage();
        } else if (type > 14 && type < 21) {
            if (type == 15 || type == 16 || type == 17 || type == 18 || type == 19) {
                stageType = nodeData[node * 11 + 3];
                bossType = type - 14;
                prepareBossStage();
                playMode = 2;
                startStage();
            }
        } else if (type == 7) {
            setScreen(2064);
        } else if (type == 10) {
            currentNode = nodeData[node * 11 + 10];
            nodeJumped = true;
            scrollVelocityX = 1;
        } else if (type == 11) {
            currentNode = nodeData[node * 11 + 8];
            nodeJumped = true;
            scrollVelocityX = 1;
        }
        // Any pending reveal is dropped, whichever type was entered.
        revealedNode = -1;
    }

    private static void clearNode(boolean skipped, boolean hard) {
        int node = getFirstNode(currentWorld) + currentNode;
        int x = nodeData[node * 11];
        int y = nodeData[node * 11 + 1];
        nodeX = x;
        nodeY = y;
        revealedNode = -1;
        hardMode = hard;
        // Adds 5 more gold in mode 2 when upgrade 2 is owned.
        gold += stageReward + (playMode == 2 && upgrades[2] == 1 ? 5 : 0);
        clearedNode = node;
        int world = getWorld(node);
        int next = nodeData[node * 11 + 6];
        int left = nodeData[node * 11 + 4];
        int right = nodeData[node * 11 + 5];
        if (!isNodeUnlocked(world, left)) {
            left = -1;
        }
        if (!isNodeUnlocked(world, right)) {
            right = -1;
        }
        unlockingNode = false;
        if (!isNodeUnlocked(world, next)) {
            unlockingNode = true;
            // The first pass marks only the tiles of the node being opened with 0 and hides every
            // other tile with -1. It must run before the second pass, which overwrites the
            // neighbour tiles.
            for (int tile = 0; tile < 2891; tile++) {
                int tileWorld = tileData[tile] >> 8 & 0xff;
                int tileNode = tileData[tile] >> 16 & 0xff;
                if (world == tileWorld && next == tileNode) {
                    tileStates[tile] = 0;
                } else {
                    tileStates[tile] = -1;
                }
            }
            // Locked neighbours were set to -1 above and no tile node is -1, so only unlocked left
            // or right neighbours get state 64.
            for (int tile = 0; tile < 2891; tile++) {
                int tileWorld = tileData[tile] >> 8 & 0xff;
                int tileNode = tileData[tile] >> 16 & 0xff;
                if (world == tileWorld && (left == tileNode && isNodeUnlocked(tileWorld, tileNode) || right == tileNode && isNodeUnlocked(tileWorld, tileNode))) {
                    tileStates[tile] = 64;
                    revealTile(tile);
                }
            }
            revealStep = 0;
            revealWorld = world;
            revealing = true;
            revealTime = 0;
            revealInterval = 500;
            pathAnimating = true;
            // Opening a path from a stage of type 2 does not count toward newAreaCount.
            if (stageType != 2) {
                newAreaCount++;
            }
        }
        int cleared = clearedNode;
        int clearedWorld = getWorld(cleared);
        int index = getNodeInWorld(cleared);
        int target = nodeData[cleared * 11 + 6];
        if (!isNodeUnlocked(clearedWorld, target)) {
            int first = getFirstNode(clearedWorld);
            // World 6 has no successor, so 89, the end of the node table, bounds the search.
            int last = clearedWorld >= 6 ? 89 : getFirstNode(clearedWorld + 1);
            for (int candidate = first; candidate < last; candidate++) {
                // Records the type 8 node whose left or right link is the newly opened target;
                // finishReveal hands it on to lastGateNode.
                if ((nodeData[candidate * 11 + 4] == target || nodeData[candidate * 11 + 5] == target) && nodeData[candidate * 11 + 2] == 8) {
                    gateNode = candidate;
                    break;
                }
            }
        }
        // The target is marked unlocked only after the gate search above, which runs only while
        // the target is still locked.
        unlockedNodes[clearedWorld] |= 1 << target;
        int bit = 1 << index;
        clearedFlags[clearedWorld << 1] |= bit;
        if (hardMode) {
            clearedFlags[(clearedWorld << 1) + 1] |= bit;
        }
        int type = nodeData[cleared * 11 + 2];
        // Nodes 27 and 53 are the last nodes of worlds 2 and 4, so clearing them finishes the
        // world just as a boss does.
        if (type > 14 && type <= 19 || cleared == 27 || cleared == 53) {
            completedWorlds |= 1 << currentWorld;
            if (type > 14 && type <= 19) {
                defeatedBoss = type - 14;
            }
            // Sets bits 0 to 30, unlocking every node index of the world.
            unlockedNodes[currentWorld] = Integer.MAX_VALUE;
            // Opens node 0 of the next world only if none of its nodes are unlocked yet, so
            // progress already made there is kept.
            if (currentWorld < 6 && unlockedNodes[currentWorld + 1] < 1) {
                unlockedNodes[currentWorld + 1] = 1;
            }
        }
        scrollVelocityX = 1;
    }

    /**
     * A cleared stage starts the path reveal from clearedNode, which clearNode set. A lost one
     * only moves the marker back, and only for boss nodes.
     */
    private static void onStageEnd(boolean cleared) {
        if (cleared) {
            int node = clearedNode;
            int world = getWorld(node);
            int target = nodeData[node * 11 + 6];
            int type = nodeData[node * 11 + 2];
            if (type > 14 && type <= 19 || node == 27 || node == 53) {
                int x = nodeData[node * 11];
                int y = nodeData[node * 11 + 1];
                if (type > 14 && type <= 19) {
                    if (type - 14 == 1) {
                        for (int particle = 0; particle < 40; particle++) {
                            int particleX = (scrollX >> 12) + x;
                            int particleY = (scrollY >> 12) + y;
                            // Positions are 12-bit fixed point. 25 << 12 moves the spread 25
                            // pixels left of the node, and each nextRandom() % 50 adds a
                            // whole-pixel offset.
                            spawnParticles(30, 300, (particleX << 12) - (25 << 12) + (nextRandom() % 50 << 12),
                                    (particleY << 12) - (nextRandom() % 50 << 12), -2048 * 50 - 2048 * (nextRandom() % 50), 0, 0);
                        }
                    }
                    celebrating = true;
                    playSound(15, 1, 1);
                    celebrationTime = 0;
                }
            }
            // & binds before |, so this packs world and target; world 2, target 5 gives 0x20005.
            revealedNode = world << 16 & ~0xffff | target & 0xffff;
            int segments = 0;
            // 372 covers 186 pairs of pathData, the same walk countPaths makes with an explicit
            // length.
            for (int k = 0; k < 372; k += 2) {
                int segment = pathData[k + 1];
                if (world == segment >> 24 && target == segment << 8 >> 24) {
                    segments++;
                }
            }
            // Each matching path segment adds 200 to a base of 200, so 3 segments give 800.
            pathDuration = segments * 200 + 200;
            // With no tile reveal running, the reveal finishes at once.
            if (!revealing) {
                finishReveal();
            }
            return;
        }
        int node = getFirstNode(currentWorld) + currentNode;
        int type = nodeData[node * 11 + 2];
        if ((type == 15 || type == 16 || type == 17 || type == 18 || type == 19) && !isNodeCleared(node, 1)) {
            // After a loss at an uncleared boss node, the player is put back one node, or two for
            // type 16, and the marker follows.
            node--;
            if (type == 16) {
                node--;
            }
            clearedNode = node;
            int x = nodeData[node * 11];
            int y = nodeData[node * 11 + 1];
            nodeX = x;
            nodeY = y;
            currentNode = getNodeInWorld(node);
        }
    }

    private static void finishReveal() {
        int node = clearedNode;
        int world = getWorld(node);
        int type = nodeData[node * 11 + 2];
        if (type > 14 && type <= 19 || node == 27 || node == 53) {
            startWorldEvent(world);
        }
        // The gate found by clearNode is handed on here and reset for the next stage.
        lastGateNode = gateNode;
        gateNode = -1;
        revealTimer = 2000;
        int current = getFirstNode(currentWorld) + currentNode;
        int next = nodeData[current * 11 + 6];
        // Hints depend on the type of any node whose left or right link is the next node. Hint 26
        // shows only while stateTimers[9] is -1 or less.
        if (isNodeUnlocked(currentWorld, next)) {
            int hintWorld = currentWorld;
            int first = getFirstNode(hintWorld);
            int last = hintWorld >= 6 ? 89 : getFirstNode(hintWorld + 1);
            for (int candidate = first; candidate < last; candidate++) {
                if (nodeData[candidate * 11 + 4] == next || nodeData[candidate * 11 + 5] == next) {
                    int candidateType = nodeData[candidate * 11 + 2];
                    if (candidateType == 7) {
                        showHint(27);
                    } else if (candidateType == 8) {
                        if (stateTimers[9] <= -1) {
                            showHint(26);
                        }
                    } else if (candidateType == 15) {
                        showHint(8);
                    }
                }
            }
        }
    }

    private static void spawnNodeParticles(int node) {
        if (node > -1) {
            int x = nodeData[node * 11] << 12;
            int y = nodeData[node * 11 + 1] << 12;
            // 81920 is 20 << 12, 40960 is 10 << 12 and 245760 is 60 << 12. Particles therefore
            // start 20 pixels left of and 10 pixels below the node before the random offsets.
            spawnParticles(20, 1200, x - 81920 + (nextRandom() % 40 << 12), y + 40960 - (nextRandom() % 20 << 12),
                    -245760 - (3 * (nextRandom() % 20) << 12), 200, 0);
        }
    }

    private static int countPaths(int world, int node, int length) {
        int count = 0;
        for (int k = 0; k < length; k += 2) {
            int segment = pathData[k + 1];
            if (world == segment >> 24 && node == segment << 8 >> 24) {
                count++;
            }
        }
        return count;
    }

    private static int getImageArea(int id) {
        return getImageWidth(id) * getImageHeight(id);
    }

    /**
     * Example: world 2 gives offset + 579, world 3 gives offset + 560.
     */
    private static int getWorldLabel(int world, int offset) {
        if (world == 0) {
            return offset + 525;
        }
        if (world == 1) {
            return offset + 1077 - 22;
        }
        if (world <= 3) {
            int label = offset + 601 - 41;
            if (world == 2) {
                label += 19;
            }
            return label;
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
        if (!isNodeUnlocked(world, nodeData[node * 11 + 4]) && !isNodeUnlocked(world, nodeData[node * 11 + 5])) {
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

    // mode 1 checks the normal clear only, any other mode needs both clears
    private static boolean isNodeCleared(int node, int mode) {
        int world = getWorld(node);
        int index = getNodeInWorld(node);
        if (mode == 1) {
            if ((clearedFlags[world << 1] & 1 << index) != 0) {
                return true;
            }
            return false;
        }
        if ((clearedFlags[world << 1] & 1 << index) != 0 && (clearedFlags[(world << 1) + 1] & 1 << index) != 0) {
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
        if ((bit & unlockedNodes[world]) == bit) {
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
        eventState = 0;
        eventStep = 0;
        eventDuration = 0;
        eventId = 0;
        eventFrame = 0;
        eventProgress = 0;
        eventStartTime = 0;
        eventActive = false;
        openingEvent = false;
        cameraEvent = false;
        eventTimeAccumulator = 0;
    }

    private static void finishEvent() {
        eventDuration = getEventDuration(eventId);
        // Events 0 and 1 and camera events are not completed here. eventCount counts only events
        // whose duration is above 1.
        if (eventId != 0 && eventId != 1 && !isCameraEvent(eventId)) {
            completeEvent(eventId);
            if (getEventDuration(eventId) > 1) {
                eventCount++;
            }
        }
        eventStartTime = currentTime;
        eventProgress = 0;
        eventFrame = 0;
        eventTimeAccumulator = 0;
    }

    private static void startEvent(int id) {
        eventId = id;
        eventStep = 0;
        if (id == 1) {
            eventState = 1;
        } else {
            isCameraEvent(id);
            eventState = 2;
        }
        eventStartTime = currentTime;
        eventDuration = getEventDuration(id);
        eventActive = true;
        setScreen(2149);
    }

    private static boolean startStoryEvent(boolean opening) {
        if (eventActive) {
            return false;
        }
        int bitIndex = opening ? 0 : 1;
        // The closing event also needs bit 16, the flag of world event 16. Each story event starts
        // only once.
        if (!opening && (eventFlags & 0x10000) == 0) {
            return false;
        }
        if ((eventFlags & 1 << bitIndex) == 0) {
            eventFlags |= 1 << bitIndex;
            if (opening) {
                startEvent(0);
                openingEvent = true;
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
        if (eventActive) {
            return false;
        }
        for (int step = 0; step < 3; step++) {
            // Only steps 0 and 2 run. Step 0 needs node 0 with no drag in progress and never fires
            // in worlds 3 or 5; step 2 needs the world completed.
            if (step == 0 && currentWorld < 110 || step == 2) {
                if (step == 0) {
                    if (currentNode != 0 || dragX != 0 || dragY != 0) {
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
                int id = 2 + getWorldGroup(world) * 3 + step;
                if ((eventFlags & 1 << id) == 0 && id >= 2 && id <= 16) {
                    eventFlags |= 1 << id;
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
        savedScrollX = scrollX;
        savedScrollY = scrollY;
        if (eventId != 15) {
            // Converts to 12-bit fixed point the scroll that puts the focus point at pixel (205,
            // 192).
            targetScrollX = (205 - focusX) << 12;
            targetScrollY = (192 - focusY) << 12;
            int deltaX = scrollX - targetScrollX;
            int deltaY = scrollY - targetScrollY;
            eventScrollX = eventId == 3 ? targetScrollX : scrollX;
            eventScrollY = targetScrollY;
            scrollX = eventId == 3 ? targetScrollX : scrollX;
            scrollY = targetScrollY;
            // Scroll starts at the target while the velocity holds the old offset, so the first
            // update shows the old position. Only event 3 keeps the horizontal offset.
            scrollVelocityX = eventId == 3 ? deltaX : 0;
            scrollVelocityY = deltaY;
        } else {
            eventScrollX = scrollX;
            eventScrollY = scrollY;
        }
        cameraEvent = true;
        return true;
    }

    private static void updateEvent(int elapsed) {
        int time = currentTime - eventStartTime;
        if (eventId == 0) {
            int nextState = -1;
            if (eventState == 2) {
                if (stateTimers[9] <= -1) {
                    completeEvent(eventId);
                }
            } else if (eventState == 1) {
                eventProgress = 4096;
                if (time >= 3100) {
                    nextState = 4;
                } else {
                    // 28 frames are shown, one per 100, and the last is held until 3100.
                    eventFrame = minimum(time / 100, 27);
                }
            } else if (eventState == 3) {
                // State 3 raises progress from 0 to 4096 over 3000 before the frame animation of
                // state 1.
                if ((eventProgress = interpolate(0, 4096, time, 3000)) == 4096) {
                    nextState = 1;
                }
            } else if (eventState == 4) {
                eventProgress = 4096;
                if (time > 1500) {
                    endEvent();
                }
            }
            if (nextState != -1) {
                eventState = nextState;
                eventStartTime = currentTime;
            }
            return;
        }
        if (eventId == 1) {
            int nextState = -1;
            if (eventState == 1) {
                if (time >= 15000) {
                    nextState = 2;
                }
            } else if (eventState == 2) {
                if (stateTimers[9] <= -1) {
                    completeEvent(eventId);
                }
            } else if (eventState == 4 && time > 3600000) {
                endEvent();
            }
            if (nextState != -1) {
                eventState = 2;
                eventStartTime = currentTime;
            }
            return;
        }
        if (isCameraEvent(eventId)) {
            if (eventState == 2) {
                if (stateTimers[9] <= -1) {
                    completeEvent(eventId);
                }
                updateScroll(elapsed);
                // Scroll is reset to the event position each frame and the decaying offset is
                // added on top, so the camera glides into place.
                scrollX = eventScrollX;
                scrollY = eventScrollY;
                scrollX += scrollVelocityX;
                scrollY += scrollVelocityY;
                clampScroll();
                eventTimeAccumulator += elapsed;
                // the camera offset decays in steps of 15 ms
                while (eventTimeAccumulator >= 15) {
                    scrollVelocityX = approach(scrollVelocityX, 0, 32, 4096);
                    scrollVelocityY = approach(scrollVelocityY, 0, 32, 4096);
                    eventTimeAccumulator -= 15;
                }
            } else if (eventState == 4) {
                endEvent();
                return;
            }
        } else if (eventState == 4) {
            endEvent();
        }
    }

    private static void paintEvent() {
        if (eventId == 0) {
            // width in the low 16 bits, height in the high 16 bits
            int size = getImageSize(1171);
            // The width is read as a signed short and the image centred on a 320-wide screen;
            // width 200 gives left 60 and right 160.
            int left = (320 - (short) size) >> 1;
            int right = left + (short) size - 100;
            // Progress 0 pushes the picture right by at least 160, and progress 4096 leaves it in
            // place; with right 160 the offset starts at 160.
            int offset = (4096 - eventProgress) * maximum(160, 320 - right) >> 12;
            int imageX = left + offset;
            int edgeX = right + offset;
            if (edgeX < 320) {
                drawImage(1200, 120, edgeX, 17, 0);
            }
            int stripX;
            // Steps back by 90 until at or left of 0, so the strip lines up with edgeX; edgeX 200
            // gives -70.
            for (stripX = edgeX; stripX > 0; stripX -= 90) {}
            drawImageStrip(1201, 0, stripX, 240, minimum(320, edgeX) - stripX);
            if (eventState == 1) {
                // Places the image three quarters of the way down the free height.
                int imageY = (240 - (size >> 16)) * 3 / 4;
                drawFrame(1171 + eventFrame, imageY, imageX, 20, 0);
            }
            return;
        }
        if (eventId == 1) {
            drawImage(1202, 120, 160, 3, 0);
            if (eventState == 1) {
                graphics2.setColor(16777215);
                drawString(1024, labels[165], 120, 160 - getFontHeight(1024), 17);
            }
        }
    }
}
