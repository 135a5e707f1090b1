import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
        extends GameCanvas
        implements Runnable, CommandListener {
    private static void handleShopKey(int key) {
        // On page 2, once confirmed, any key commits both selections and nothing else is handled.
        if (ladderCount == 2 && cameraLocked) {
            confirmSelection();
            return;
        }
        if (ladderCount == 1) {
            if (key == 3) {
                int unit = getTargetIndex(3);
                // The unit cap is 8 only when upgrade 0 is owned and either mode 2 or screen 2064
                // applies; otherwise it is 4.
                if (gemCount < (bossPhase != 2 && peekScreen() != 2064 || eventTimes[0] != 1 ? 4 : 8) && animationFrame >= ladderPositions[unit]) {
                    registerHit(unit);
                    playSoundEffect(14, 1, 1);
                    animationFrame -= ladderPositions[unit];
                }
            } else if (key == 10) {
                scrollPrevious(3);
            } else if (key == 11) {
                scrollNext(3);
            }
        } else if (ladderCount == 3) {
            if (key == 9) {
                int upgrade = getTargetIndex(9);
                // Each upgrade costs 200 and can be bought only once.
                if (eventTimes[upgrade] == 0 && animationFrame >= 200) {
                    eventTimes[upgrade] = 1;
                    playSoundEffect(14, 1, 1);
                    animationFrame -= 200;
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
        eventCount = getTargetIndex(5);
        onWall = true;
    }

    private static void checkEvents() {
        // Event 17 runs once, after the opening event has been flagged, and only while no drag is
        // in progress.
        if (!attacking && (anchorY & 1 << 17) == 0 && (anchorY & 1) != 0 && (clockTimer == 0 && clockSpeed == 0)) {
            anchorY |= 1 << 17;
            startEvent(17);
        }
        // A world event that starts ends this check for the frame.
        if (!markerVisible && startWorldEvent(collectedGems)) {
            return;
        }
        if (peekScreen() == 2101) {
            // 0x80 and 0x400 are the flags of world events 7 and 10. Each message is shown once
            // and saved at once.
            if ((anchorY & 0x80) != 0 && levelData[6] != 1) {
                dirX = 0;
                levelData[6] = 1;
                pushScreen(2162);
                saveOptions();
            } else if ((anchorY & 0x400) != 0 && levelData[7] != 1) {
                dirX = 1;
                levelData[7] = 1;
                pushScreen(2162);
                saveOptions();
            }
        }
        if (isWorldCompleted(6)) {
            startStoryEvent(false);
        }
    }

    private static void enterNode() {
        int node = getFirstNode(collectedGems) + totalCoins;
        int type = questTargets[node * 11 + 2];
        distance = 0;
        // Types below 7 are normal stages and 15 to 19 boss stages with minimapX 1 to 5. Type 7
        // opens screen 2064, and types 10 and 11 jump to the node stored at slot 10 or 8.
        if (type < 7) {
            bossY = type;
            bossHealth = questTargets[node * 11 + 3];
            bossPhase = 2;
            minimapX = -1;
            advanceScreen();
        } else if (type > 14 && type < 21) {
            if (type == 15 || type == 16 || type == 17 || type == 18 || type == 19) {
                bossY = questTargets[node * 11 + 3];
                minimapX = type - 14;
                resetState3();
                bossPhase = 2;
                advanceScreen();
            }
        } else if (type == 7) {
            pushScreen(2064);
        } else if (type == 10) {
            totalCoins = questTargets[node * 11 + 10];
            dialogOpen = true;
            thirstLevel = 1;
        } else if (type == 11) {
            totalCoins = questTargets[node * 11 + 8];
            dialogOpen = true;
            thirstLevel = 1;
        }
        // Any pending reveal is dropped, whichever type was entered.
        jumpHeight = -1;
    }

    private static void clearNode(boolean skipped, boolean hard) {
        int node = getFirstNode(collectedGems) + totalCoins;
        int x = questTargets[node * 11];
        int y = questTargets[node * 11 + 1];
        drawWidth = x;
        drawHeight = y;
        jumpHeight = -1;
        doubleJump = hard;
        // Adds 5 more gold in mode 2 when upgrade 2 is owned.
        animationFrame += fuel + (bossPhase == 2 && eventTimes[2] == 1 ? 5 : 0);
        dashTimer = node;
        int world = getWorld(node);
        int next = questTargets[node * 11 + 6];
        int left = questTargets[node * 11 + 4];
        int right = questTargets[node * 11 + 5];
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
                int tileWorld = minimapColors[tile] >> 8 & 0xff;
                int tileNode = minimapColors[tile] >> 16 & 0xff;
                if (world == tileWorld && next == tileNode) {
                    mapTiles[tile] = 0;
                } else {
                    mapTiles[tile] = -1;
                }
            }
            // Locked neighbours were set to -1 above and no tile node is -1, so only unlocked left
            // or right neighbours get state 64.
            for (int tile = 0; tile < 2891; tile++) {
                int tileWorld = minimapColors[tile] >> 8 & 0xff;
                int tileNode = minimapColors[tile] >> 16 & 0xff;
                if (world == tileWorld && (left == tileNode && isNodeUnlocked(tileWorld, tileNode) || right == tileNode && isNodeUnlocked(tileWorld, tileNode))) {
                    mapTiles[tile] = 64;
                    markGridNeighbours(tile);
                }
            }
            mapWidth = 0;
            mapHeight = world;
            mapVisible = true;
            mapScrollX = 0;
            mapScrollY = 500;
            dialogChoice = true;
            // Opening a path from a stage of type 2 does not count toward anchorX.
            if (bossY != 2) {
                anchorX++;
            }
        }
        int cleared = dashTimer;
        int clearedWorld = getWorld(cleared);
        int index = getNodeInWorld(cleared);
        int target = questTargets[cleared * 11 + 6];
        if (!isNodeUnlocked(clearedWorld, target)) {
            int first = getFirstNode(clearedWorld);
            // World 6 has no successor, so 89, the end of the node table, bounds the search.
            int last = clearedWorld >= 6 ? 89 : getFirstNode(clearedWorld + 1);
            for (int candidate = first; candidate < last; candidate++) {
                // Records the type 8 node whose left or right link is the newly opened target;
                // finishReveal hands it on to groundY.
                if ((questTargets[candidate * 11 + 4] == target || questTargets[candidate * 11 + 5] == target) && questTargets[candidate * 11 + 2] == 8) {
                    dashSpeed = candidate;
                    break;
                }
            }
        }
        // The target is marked unlocked only after the gate search above, which runs only while
        // the target is still locked.
        coinY[clearedWorld] |= 1 << target;
        int bit = 1 << index;
        coinX[clearedWorld << 1] |= bit;
        if (doubleJump) {
            coinX[(clearedWorld << 1) + 1] |= bit;
        }
        int type = questTargets[cleared * 11 + 2];
        // Nodes 27 and 53 are the last nodes of worlds 2 and 4, so clearing them finishes the
        // world just as a boss does.
        if (type > 14 && type <= 19 || cleared == 27 || cleared == 53) {
            style |= 1 << collectedGems;
            if (type > 14 && type <= 19) {
                minimapY = type - 14;
            }
            // Sets bits 0 to 30, unlocking every node index of the world.
            coinY[collectedGems] = Integer.MAX_VALUE;
            // Opens node 0 of the next world only if none of its nodes are unlocked yet, so
            // progress already made there is kept.
            if (collectedGems < 6 && coinY[collectedGems + 1] < 1) {
                coinY[collectedGems + 1] = 1;
            }
        }
        thirstLevel = 1;
    }

    /**
     * A cleared stage starts the path reveal from dashTimer, which clearNode set. A lost one
     * only moves the marker back, and only for boss nodes.
     */
    private static void onStageEnd(boolean cleared) {
        if (cleared) {
            int node = dashTimer;
            int world = getWorld(node);
            int target = questTargets[node * 11 + 6];
            int type = questTargets[node * 11 + 2];
            if (type > 14 && type <= 19 || node == 27 || node == 53) {
                int x = questTargets[node * 11];
                int y = questTargets[node * 11 + 1];
                if (type > 14 && type <= 19) {
                    if (type - 14 == 1) {
                        for (int particle = 0; particle < 40; particle++) {
                            int particleX = (staminaTimer >> 12) + x;
                            int particleY = (hungerLevel >> 12) + y;
                            // Positions are 12-bit fixed point. 25 << 12 moves the spread 25
                            // pixels left of the node, and each nextRandom() % 50 adds a
                            // whole-pixel offset.
                            addTimedNode(30, 300, (particleX << 12) - (25 << 12) + (nextRandom() % 50 << 12),
                                    (particleY << 12) - (nextRandom() % 50 << 12), -2048 * 50 - 2048 * (nextRandom() % 50), 0, 0);
                        }
                    }
                    markerVisible = true;
                    playSoundEffect(15, 1, 1);
                    compassAngle = 0;
                }
            }
            // & binds before |, so this packs world and target; world 2, target 5 gives 0x20005.
            jumpHeight = world << 16 & ~0xffff | target & 0xffff;
            int segments = 0;
            // 372 covers 186 pairs of questProgress, the same walk countPaths makes with an explicit
            // length.
            for (int k = 0; k < 372; k += 2) {
                int segment = questProgress[k + 1];
                if (world == segment >> 24 && target == segment << 8 >> 24) {
                    segments++;
                }
            }
            // Each matching path segment adds 200 to a base of 200, so 3 segments give 800.
            messageX = segments * 200 + 200;
            // With no tile reveal running, the reveal finishes at once.
            if (!mapVisible) {
                finishReveal();
            }
            return;
        }
        int node = getFirstNode(collectedGems) + totalCoins;
        int type = questTargets[node * 11 + 2];
        if ((type == 15 || type == 16 || type == 17 || type == 18 || type == 19) && !isNodeCleared(node, 1)) {
            // After a loss at an uncleared boss node, the player is put back one node, or two for
            // type 16, and the marker follows.
            node--;
            if (type == 16) {
                node--;
            }
            dashTimer = node;
            int x = questTargets[node * 11];
            int y = questTargets[node * 11 + 1];
            drawWidth = x;
            drawHeight = y;
            totalCoins = getNodeInWorld(node);
        }
    }

    private static void finishReveal() {
        int node = dashTimer;
        int world = getWorld(node);
        int type = questTargets[node * 11 + 2];
        if (type > 14 && type <= 19 || node == 27 || node == 53) {
            startWorldEvent(world);
        }
        // The gate found by clearNode is handed on here and reset for the next stage.
        groundY = dashSpeed;
        dashSpeed = -1;
        clipY = 2000;
        int current = getFirstNode(collectedGems) + totalCoins;
        int next = questTargets[current * 11 + 6];
        // Hints depend on the type of any node whose left or right link is the next node. Hint 26
        // shows only while enemyX[9] is -1 or less.
        if (isNodeUnlocked(collectedGems, next)) {
            int hintWorld = collectedGems;
            int first = getFirstNode(hintWorld);
            int last = hintWorld >= 6 ? 89 : getFirstNode(hintWorld + 1);
            for (int candidate = first; candidate < last; candidate++) {
                if (questTargets[candidate * 11 + 4] == next || questTargets[candidate * 11 + 5] == next) {
                    int candidateType = questTargets[candidate * 11 + 2];
                    if (candidateType == 7) {
                        tryUnlock(27);
                    } else if (candidateType == 8) {
                        if (enemyX[9] <= -1) {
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
            int x = questTargets[node * 11] << 12;
            int y = questTargets[node * 11 + 1] << 12;
            // 81920 is 20 << 12, 40960 is 10 << 12 and 245760 is 60 << 12. Particles therefore
            // start 20 pixels left of and 10 pixels below the node before the random offsets.
            addTimedNode(20, 1200, x - 81920 + (nextRandom() % 40 << 12), y + 40960 - (nextRandom() % 20 << 12),
                    -245760 - (3 * (nextRandom() % 20) << 12), 200, 0);
        }
    }

    private static int countPaths(int world, int node, int length) {
        int count = 0;
        for (int k = 0; k < length; k += 2) {
            int segment = questProgress[k + 1];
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
        if (!isNodeUnlocked(world, questTargets[node * 11 + 4]) && !isNodeUnlocked(world, questTargets[node * 11 + 5])) {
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
            if ((coinX[world << 1] & 1 << index) != 0) {
                return true;
            }
            return false;
        }
        if ((coinX[world << 1] & 1 << index) != 0 && (coinX[(world << 1) + 1] & 1 << index) != 0) {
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
        if ((bit & coinY[world]) == bit) {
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
            if (collectedGems == world) {
                return true;
            }
            return false;
        }
        if (!isWorldCompleted(world - 1) && collectedGems != world) {
            return false;
        }
        return true;
    }

    private static boolean isWorldCompleted(int world) {
        int bit = 1 << world;
        if ((bit & style) == bit) {
            return true;
        }
        return false;
    }

    /**
     * Scroll fields are left as they are.
     */
    private static void resetEvent() {
        dashCooldown = 0;
        slideTimer = 0;
        crouchTimer = 0;
        attackTimer = 0;
        attackFrame = 0;
        attackRange = 0;
        attackPower = 0;
        attacking = false;
        lowHealth = false;
        healing = false;
        healAmount = 0;
    }

    private static void finishEvent() {
        crouchTimer = groupOf(attackTimer);
        // Events 0 and 1 and camera events are not completed here. captureCounter counts only events
        // whose duration is above 1.
        if (attackTimer != 0 && attackTimer != 1 && !isSpecialKind(attackTimer)) {
            drawStepText(attackTimer);
            if (groupOf(attackTimer) > 1) {
                captureCounter++;
            }
        }
        attackPower = bulletSpeed;
        attackRange = 0;
        attackFrame = 0;
        healAmount = 0;
    }

    private static void startEvent(int id) {
        attackTimer = id;
        slideTimer = 0;
        if (id == 1) {
            dashCooldown = 1;
        } else {
            isSpecialKind(id);
            dashCooldown = 2;
        }
        attackPower = bulletSpeed;
        crouchTimer = groupOf(id);
        attacking = true;
        pushScreen(2149);
    }

    private static boolean startStoryEvent(boolean opening) {
        if (attacking) {
            return false;
        }
        int bitIndex = opening ? 0 : 1;
        // The closing event also needs bit 16, the flag of world event 16. Each story event starts
        // only once.
        if (!opening && (anchorY & 0x10000) == 0) {
            return false;
        }
        if ((anchorY & 1 << bitIndex) == 0) {
            anchorY |= 1 << bitIndex;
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
        if (attacking) {
            return false;
        }
        for (int step = 0; step < 3; step++) {
            // Only steps 0 and 2 run. Step 0 needs node 0 with no drag in progress and never fires
            // in worlds 3 or 5; step 2 needs the world completed.
            if (step == 0 && collectedGems < 110 || step == 2) {
                if (step == 0) {
                    if (totalCoins != 0 || clockTimer != 0 || clockSpeed != 0) {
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
                int id = 2 + menuActionFor(world) * 3 + step;
                if ((anchorY & 1 << id) == 0 && id >= 2 && id <= 16) {
                    anchorY |= 1 << id;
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
        startEvent(attackTimer = (group - 1) * 3 + 3);
        damageTaken = staminaTimer;
        damageTimer = hungerLevel;
        if (attackTimer != 15) {
            // Converts to 12-bit fixed point the scroll that puts the focus point at pixel (205,
            // 192).
            maxHealth = (205 - recoveryTimer) << 12;
            healthBarWidth = (192 - health) << 12;
            int deltaX = staminaTimer - maxHealth;
            int deltaY = hungerLevel - healthBarWidth;
            knockbackX = attackTimer == 3 ? maxHealth : staminaTimer;
            knockbackY = healthBarWidth;
            staminaTimer = attackTimer == 3 ? maxHealth : staminaTimer;
            hungerLevel = healthBarWidth;
            // Scroll starts at the target while the velocity holds the old offset, so the first
            // update shows the old position. Only event 3 keeps the horizontal offset.
            thirstLevel = attackTimer == 3 ? deltaX : 0;
            temperature = deltaY;
        } else {
            knockbackX = staminaTimer;
            knockbackY = hungerLevel;
        }
        healing = true;
        return true;
    }

    private static void updateEvent(int elapsed) {
        int time = bulletSpeed - attackPower;
        if (attackTimer == 0) {
            int nextState = -1;
            if (dashCooldown == 2) {
                if (enemyX[9] <= -1) {
                    drawStepText(attackTimer);
                }
            } else if (dashCooldown == 1) {
                attackRange = 4096;
                if (time >= 3100) {
                    nextState = 4;
                } else {
                    // 28 frames are shown, one per 100, and the last is held until 3100.
                    attackFrame = min(time / 100, 27);
                }
            } else if (dashCooldown == 3) {
                // State 3 raises progress from 0 to 4096 over 3000 before the frame animation of
                // state 1.
                if ((attackRange = lerp(0, 4096, time, 3000)) == 4096) {
                    nextState = 1;
                }
            } else if (dashCooldown == 4) {
                attackRange = 4096;
                if (time > 1500) {
                    beginStep();
                }
            }
            if (nextState != -1) {
                dashCooldown = nextState;
                attackPower = bulletSpeed;
            }
            return;
        }
        if (attackTimer == 1) {
            int nextState = -1;
            if (dashCooldown == 1) {
                if (time >= 15000) {
                    nextState = 2;
                }
            } else if (dashCooldown == 2) {
                if (enemyX[9] <= -1) {
                    drawStepText(attackTimer);
                }
            } else if (dashCooldown == 4 && time > 3600000) {
                beginStep();
            }
            if (nextState != -1) {
                dashCooldown = 2;
                attackPower = bulletSpeed;
            }
            return;
        }
        if (isSpecialKind(attackTimer)) {
            if (dashCooldown == 2) {
                if (enemyX[9] <= -1) {
                    drawStepText(attackTimer);
                }
                updateEntities(elapsed);
                // Scroll is reset to the event position each frame and the decaying offset is
                // added on top, so the camera glides into place.
                staminaTimer = knockbackX;
                hungerLevel = knockbackY;
                staminaTimer += thirstLevel;
                hungerLevel += temperature;
                clampCamera();
                healAmount += elapsed;
                // the camera offset decays in steps of 15 ms
                while (healAmount >= 15) {
                    thirstLevel = approach(thirstLevel, 0, 32, 4096);
                    temperature = approach(temperature, 0, 32, 4096);
                    healAmount -= 15;
                }
            } else if (dashCooldown == 4) {
                beginStep();
                return;
            }
        } else if (dashCooldown == 4) {
            beginStep();
        }
    }

    private static void paintEvent() {
        if (attackTimer == 0) {
            // width in the low 16 bits, height in the high 16 bits
            int size = packedSize(1171);
            // The width is read as a signed short and the image centred on a 320-wide screen;
            // width 200 gives left 60 and right 160.
            int left = (320 - (short) size) >> 1;
            int right = left + (short) size - 100;
            // Progress 0 pushes the picture right by at least 160, and progress 4096 leaves it in
            // place; with right 160 the offset starts at 160.
            int offset = (4096 - attackRange) * max(160, 320 - right) >> 12;
            int imageX = left + offset;
            int edgeX = right + offset;
            if (edgeX < 320) {
                drawSprite(1200, 120, edgeX, 17, 0);
            }
            int stripX;
            // Steps back by 90 until at or left of 0, so the strip lines up with edgeX; edgeX 200
            // gives -70.
            for (stripX = edgeX; stripX > 0; stripX -= 90) {}
            fillTiles(1201, 0, stripX, 240, min(320, edgeX) - stripX);
            if (dashCooldown == 1) {
                // Places the image three quarters of the way down the free height.
                int imageY = (240 - (size >> 16)) * 3 / 4;
                drawAligned(1171 + attackFrame, imageY, imageX, 20, 0);
            }
            return;
        }
        if (attackTimer == 1) {
            drawSprite(1202, 120, 160, 3, 0);
            if (dashCooldown == 1) {
                bufferGraphics.setColor(16777215);
                drawText(1024, labels[165], 120, 160 - getFontHeight(1024), 17);
            }
        }
    }
}
