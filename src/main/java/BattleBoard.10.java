import java.util.Random;

/**
 * BattleBoard —— 战棋核心逻辑
 *
 * <p>本部分负责：每帧推进、过场切换、占领/失守结算、计时，以及援军的生成。</p>
 */
class BattleBoard {

    GameView board;
    MapCursor cursor;
    /* 设置项，flags[0] == 1 表示音效开启 */
    byte[] flags = new byte[4];
    byte resultCode;
    /* 玩家阵营 */
    byte playerSide;
    int stepValue;
    boolean pauseFlag;
    boolean clearPending = false;
    boolean menuFlag;
    boolean running;
    static final String[] shipTypeNames = {"\u6218\u8230", "\u6bcd\u8230", "\u6218+\u6bcd"};
    static final String[] dockActionNames = {"\u5efa\u9020", "\u4fee\u7406", "\u6b66\u88c5", "\u9500\u6bc1"};
    /**
     * Matches the length of fleets; index 20 is the slot that spawnPreset fills.
     */
    static final byte maxUnits = 21;
    Fleet[] fleets = new Fleet[21];
    int cursorX;
    int cursorY2;
    /* 过场动画帧（0..3） */
    byte dayPhase;
    boolean confirmed = false;
    /* 滚动 X */
    int scrollX;
    /* 滚动 Y */
    int scrollY;
    int cursorX2;
    int cursorY;
    boolean busy = false;
    byte menuIndex;
    /* 当前阶段 */
    byte phase = -1;
    /* 过场结束后要切换到的阶段（-1=无） */
    byte moveTicks = -1;
    boolean cancelPending = false;
    boolean soundOn = false;
    boolean firstFrame = true;
    int showScroll = 0;
    Random random = new Random();
    /* 地图遮罩逻辑宽 */
    int viewWidth;
    /* 地图遮罩逻辑高 */
    int viewHeight;
    /* 过场动画节拍计数 */
    byte animTick;
    int hoverSlot = -1;
    byte focusColumn;
    byte pendingTarget;
    byte attackMode;
    Unit[] guardingUnits = new Unit[8];
    byte guardIndex = 0;
    int[] bonuses = new int[2];
    int[] routeOrigin = new int[2];
    byte cursorMode2 = 0;
    boolean animating = false;
    /* 出击编组 */
    Unit[][] groupsByUnit;
    /* 各编组是否已出击 */
    byte[] groupDone;
    /* 各编组的路线：{起X, 起Y, 终X, 终Y} */
    int[][] costs;
    byte enemySide;
    byte allySide;
    byte fuel;
    boolean fleetFull = false;
    int[] savedCursor = new int[2];
    String statusMessage = "";
    boolean flagB8 = false;
    boolean isWaiting = false;
    boolean isReady = false;
    int[] dragOrigin = new int[2];
    /* 离开阶段 70 时光标恢复到的位置 */
    int[] returnCursor = new int[2];
    int[] moveCursor = new int[2];
    int[] armor = new int[2];
    int[] targetPos = new int[2];
    int pathLength = 0;
    byte cmdHint = 0;
    int[] damage = new int[2];
    byte attackerSlot = 0;
    byte anchorSlot = 0;
    byte attackUnit = 0;
    byte activeUnit = 0;
    byte attackPhase2 = 0;
    byte bonusIndex = 0;
    byte completedTurns = 0;
    /* 交战中的舰队编号 */
    byte activeFleet = -1;
    /* 下一个交战舰队编号 */
    byte activeFleetNext = -1;
    String[] detailLines;
    String extraText = "";
    byte detailCount;
    byte detailType;
    static byte lives;
    static byte musicLevel;
    /**
     * These three 8x8 grids are indexed [row][col], with the row taken from the cell's y.
     * resetTurnState puts ownerGrid back to -1 and the other two back to 0.
     */
    int[][] hitMap = new int[8][8];
    byte[][] ownerGrid = new byte[8][8];
    /* 累计暂停时间 */
    long elapsedMs = 0L;
    /* 上次记录时间戳 */
    long lastTime = 0L;
    static boolean autoMode;
    static int enemyColor;
    boolean attackReady = false;
    byte attackState = 0;
    boolean firstRun = true;
    boolean clickPending = false;
    int counter = 0;
    byte attackTimer = 0;
    int[][] matrix = new int[8][8];
    Unit activeUnit2;
    int[] movableSlots;

    /** 敌方舰队向目标派出编组 */
    private void launchAiGroups() {
        int orderCount = 0;
        // Only orders[0] is ever filled, because the orderCount < 1 check caps each call at one
        // order.
        int[][] orders = new int[4][3];
        // Any exception silently ends the whole pass. Units already moved into a group stay
        // removed from their fleet.
        try {
            for (int fleetIdx = 0; fleetIdx < fleets.length; fleetIdx++) {
                if (fleets[fleetIdx].side != playerSide && orderCount < 1 && fleets[fleetIdx].fleetType < 21
                        && findAttackTarget(fleetIdx, orders[orderCount], playerSide)) {
                    /* 按等级换算出击数量 */
                    if (orders[orderCount][1] == 1) {
                        orders[orderCount][1] = randomBetween(3, 5);
                    } else if (orders[orderCount][1] == 2) {
                        orders[orderCount][1] = randomBetween(4, 7);
                    } else if (orders[orderCount][1] == 3) {
                        orders[orderCount][1] = randomBetween(6, 8);
                    } else if (orders[orderCount][1] == 4) {
                        orders[orderCount][1] = 8;
                    }
                    // Fleets of rank 0 or 1 may send the full order. Higher ranks must keep at
                    // least two units after it.
                    if (fleets[fleetIdx].rank <= 1 || fleets[fleetIdx].totalCount() - orders[orderCount][1] >= 2) {
                        int launched = 0;
                        int spare = 0;
                        for (int groupIdx = 0; groupIdx < groupsByUnit.length; groupIdx++) {
                            // The launched flag limits this to the first free group slot, so one
                            // order fills at most one group.
                            if (groupDone[groupIdx] < 1 && orders[orderCount][1] > 0 && launched == 0) {
                                launched = 1;
                                fleets[fleetIdx].compact();
                                int available = 0;
                                // Counts units of kind below 20 after compact, whatever their
                                // owner.
                                for (int unitIdx = 0; unitIdx < fleets[fleetIdx].units.length; unitIdx++) {
                                    if (fleets[fleetIdx].units[unitIdx] != null && fleets[fleetIdx].units[unitIdx].kind < 20) {
                                        available++;
                                    }
                                }
                                if (available > 1) {
                                    // Never empties the fleet: with 4 available units and 5
                                    // ordered, 3 are sent.
                                    if (available <= orders[orderCount][1]) {
                                        orders[orderCount][1] = available - 1;
                                    }
                                    // An order below two units launches nothing. The slot is still
                                    // passed over for this call, and orderCount still advances.
                                    if (orders[orderCount][1] >= 2) {
                                        // Sized to the order. If fewer units pass the owner check,
                                        // the entries from taken onward stay null.
                                        groupsByUnit[groupIdx] = new Unit[orders[orderCount][1]];
                                        int taken = 0;
                                        for (int unitIdx = 0; unitIdx < fleets[fleetIdx].units.length; unitIdx++) {
                                            if (fleets[fleetIdx].units[unitIdx] != null && fleets[fleetIdx].units[unitIdx].kind < 20
                                                    && fleets[fleetIdx].units[unitIdx].owner == fleets[fleetIdx].side
                                                    && taken < orders[orderCount][1]) {
                                                groupsByUnit[groupIdx][taken] = fleets[fleetIdx].units[unitIdx];
                                                taken++;
                                                fleets[fleetIdx].units[unitIdx] = null;
                                            }
                                        }
                                        // Route ends are in pixels at 32 per grid cell, and the
                                        // target point sits 10 pixels into its cell. For example,
                                        // gridX 3 starts at 96 and a target at gridX 5 ends at
                                        // 170.
                                        costs[groupIdx][0] = fleets[fleetIdx].gridX * 32;
                                        costs[groupIdx][1] = fleets[fleetIdx].gridY * 32;
                                        for (int targetIdx = 0; targetIdx < fleets.length; targetIdx++) {
                                            if (orders[orderCount][2] == targetIdx) {
                                                costs[groupIdx][2] = fleets[targetIdx].gridX * 32 + 10;
                                                costs[groupIdx][3] = fleets[targetIdx].gridY * 32 + 10;
                                            }
                                        }
                                        groupDone[groupIdx] = 1;
                                    }
                                }
                            }
                        }
                        // Counted as soon as the rank check passes, even when no group was formed.
                        orderCount++;
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * 游戏主循环单步，返回结果码。
     *
     * <p>synchronized 保证绘制线程不会读到半更新的状态。</p>
     */
    public synchronized byte tick() {
        running = true;
        processInput();
        // Fleet, group and round updates run only outside combat, in phases 0 and 1, and not once
        // startTimer has set autoMode.
        if (!busy && (phase == 0 || phase == 1) && !autoMode) {
            updateMoves();
            updateGroups();
            updateRound();
        }
        beginTurn();
        runPhase();
        cursor.update();
        if (!busy) {
            scrollToCursor();
        }
        // Transition: dayPhase climbs from 0 to 3, then falls from 3 back to 0 once moveTicks
        // names the next phase. It steps only on even animTick values, so once every other frame.
        if (confirmed && !animating) {
            // animTick wraps to 0 after passing 100, which keeps it within byte range.
            if (animTick++ > 100) {
                animTick = 0;
            }
            if (animTick % 2 == 0) {
                /* 切过场动画 */
                if (dayPhase == 3 && moveTicks > -1) {
                    isReady = true;
                    isWaiting = false;
                } else if (dayPhase == 0 && moveTicks < 0) {
                    isWaiting = true;
                    isReady = false;
                }

                if (isWaiting) {
                    dayPhase++;
                } else {
                    dayPhase--;
                }
                // Climbing past 3 ends the transition and restores the cursor's active mode from
                // its type.
                if (isWaiting && dayPhase > 3) {
                    dayPhase = 3;
                    confirmed = false;
                    isWaiting = false;
                    isReady = false;
                    cursor.active = cursor.type;
                }
                // Falling below 0 applies the pending phase and resets moveTicks to -1.
                if (isReady && dayPhase < 0) {
                    dayPhase = 0;
                    // This check comes before phase is overwritten, so it still sees the phase
                    // being left.
                    if (phase == 70) {
                        cursor.x = returnCursor[0];
                        cursor.y = returnCursor[1];
                    }
                    phase = moveTicks;
                    moveTicks = -1;
                    // Entering phase 0 stores the player's fleet count and total unit count in the
                    // static lives and musicLevel, and shows both in detailLines.
                    if (phase == 0) {
                        int count = 0;
                        int total = 0;
                        for (int fi = 0; fi < maxUnits; fi++) {
                            if (fleets[fi].side == playerSide) {
                                count++;
                                total += fleets[fi].totalCount();
                            }
                        }
                        lives = (byte) count;
                        musicLevel = (byte) total;
                        detailLines = new String[2];
                        detailLines[0] = String.valueOf(lives);
                        detailLines[1] = String.valueOf(musicLevel);
                    } else if (phase == 1) {
                        // Fleet indices 20 and above get pendingTarget 0.
                        if (activeFleet < 20) {
                            pendingTarget = detailCount;
                        } else {
                            pendingTarget = 0;
                        }
                        attackMode = detailType;
                        enterMode(1);
                    }
                }
            }
        }
        advanceAction();
        spawnUnits();
        // Runs after spawnUnits, so the reinforcement flag it raises is acted on in the next tick.
        checkDefeat();
        removeForeign();
        running = false;
        return resultCode;
    }

    /** 统计驻守部队数 */
    private int countGuardingUnits() {
        int count = 0;
        for (int idx = 0; idx < guardingUnits.length; idx++) {
            if (guardingUnits[idx] != null) {
                count++;
            }
        }
        return count;
    }

    /** 清空驻守部队 */
    private void clearSlots() {
        for (int idx = 0; idx < guardingUnits.length; idx++) {
            guardingUnits[idx] = null;
        }
    }

    public void beginTurn() {
        if (!busy) {
            enterMode(100);
        }
    }

    /** 推进进入交战（120）、胜利（115）与失守（110）的过场 */
    private void advanceAction() {
        /* 进入交战 */
        if (phase == 120 && animating) {
            // counter counts frames. After 18 frames of phase 120, combat phase 35 starts in the
            // same frame.
            counter++;
            if (counter >= 18) {
                counter = 0;
                moveTicks = 35;
            }
            if (moveTicks == 35) {
                phase = 35;
                busy = true;
                firstRun = true;

                animating = false;
                // savedCursor keeps the map position while the cursor switches to combat mode at
                // 66,66.
                savedCursor[0] = cursor.x;
                savedCursor[1] = cursor.y;
                cursor.type = 11;
                cursor.active = 11;
                cursor.x = 66;
                cursor.y = 66;
                cursorX = 0;
                cursorY2 = 0;
                activeFleet = activeFleetNext;

                int fuelUnits = 0;
                int allyUnits = 0;
                for (int unitIdx = 0; unitIdx < fleets[activeFleet].units.length; unitIdx++) {
                    if (fleets[activeFleet].units[unitIdx] != null) {
                        // Units owned by fuel or allySide are reset: kind above 19 gets status 1,
                        // others get 0, and all are deselected. Units of other owners are left as
                        // they are.
                        if (fleets[activeFleet].units[unitIdx].owner == fuel) {
                            if (fleets[activeFleet].units[unitIdx].kind > 19) {
                                fleets[activeFleet].units[unitIdx].status = 1;
                            } else {
                                fleets[activeFleet].units[unitIdx].status = 0;
                            }
                            fleets[activeFleet].units[unitIdx].selected = false;
                            fuelUnits = fuelUnits + 1;
                        } else if (fleets[activeFleet].units[unitIdx].owner == allySide) {
                            if (fleets[activeFleet].units[unitIdx].kind > 19) {
                                fleets[activeFleet].units[unitIdx].status = 1;
                            } else {
                                fleets[activeFleet].units[unitIdx].status = 0;
                            }
                            fleets[activeFleet].units[unitIdx].selected = false;
                            allyUnits = allyUnits + 1;
                        }
                    }
                }

                attackPhase2 = 0;
                attackState = 0;
                int occupied = countOccupied(activeFleet);

                placeUnits(fleets[activeFleet].units, occupied, allySide, fuel);

                if (flags[0] == 1) {
                    board.playMusic(2);
                }
            }
        }

        /* 玩家方全灭：舰队归敌方 */
        if (phase == 115 && moveTicks != 0) {
            statusMessage = optionTable[9][2];
            counter++;
            if (counter >= 18) {
                counter = 0;
                int survivors;

                survivors = 0;
                // Clamps the view to the 576x640 map. With viewWidth 240 and scrollX 400, scrollX
                // becomes 336.
                if (scrollX < 0) {
                    scrollX = 0;
                }
                if (scrollX + viewWidth > 576) {
                    scrollX = 576 - viewWidth;
                }
                if (scrollY < 0) {
                    scrollY = 0;
                }
                if (scrollY + viewHeight > 640) {
                    scrollY = 640 - viewHeight;
                }
                cursorX = scrollX;
                cursorY2 = scrollY;
                cursor.x = cursorX2;
                cursor.y = cursorY;

                moveTicks = 0;
                confirmed = true;
                animTick = 0;
                // isReady with moveTicks 0 makes tick count dayPhase down and then switch to phase
                // 0.
                isReady = true;
                placePopup(0, 0, 0);

                if (fleets[activeFleet].side == playerSide) {
                    fleets[activeFleet].side = enemySide;
                }
                for (int unitIdx = 0; unitIdx < fleets[activeFleet].units.length; unitIdx++) {
                    if (fleets[activeFleet].units[unitIdx] != null) {
                        fleets[activeFleet].units[unitIdx].owner = enemySide;
                        fleets[activeFleet].units[unitIdx].state =
                                fleets[activeFleet].fleetType;

                        // Only units of kind above 19 count as survivors. With none, the fleet
                        // gets status 2.
                        if (fleets[activeFleet].units[unitIdx].kind > 19) {
                            survivors++;
                        }
                    }
                }

                fleets[activeFleet].compact();
                if (survivors < 1) {
                    fleets[activeFleet].setStatus(2);
                }
                resetTurnState();
                busy = false;

                decayStats(activeFleet);
                if (flags[0] == 1) {
                    board.playMusic(1);
                }
            }
        }

        /* 敌方全灭：舰队归玩家 */
        if (phase == 110 && moveTicks != 0) {
            statusMessage = optionTable[9][3];
            counter++;
            if (counter >= 18) {
                counter = 0;
                int survivors;

                survivors = 0;
                int ownCount = 0;
                // Counted before this fleet changes side, so the fleet just taken is excluded. The
                // return transition starts only if the player already held another fleet.
                for (int idx = 0; idx < fleets.length; idx++) {
                    if (fleets[idx].side == playerSide) {
                        ownCount += 1;
                    }
                }
                if (ownCount > 0) {
                    if (scrollX < 0) {
                        scrollX = 0;
                    }
                    if (scrollX + viewWidth > 576) {
                        scrollX = 576 - viewWidth;
                    }
                    if (scrollY < 0) {
                        scrollY = 0;
                    }
                    if (scrollY + viewHeight > 640) {
                        scrollY = 640 - viewHeight;
                    }
                    cursorX = scrollX;
                    cursorY2 = scrollY;
                    cursor.x = cursorX2;
                    cursor.y = cursorY;

                    moveTicks = 0;
                    confirmed = true;
                    animTick = 0;
                    isReady = true;
                    placePopup(0, 0, 0);
                }

                fleets[activeFleet].side = playerSide;
                for (int idx = 0; idx < fleets[activeFleet].units.length; idx++) {
                    if (fleets[activeFleet].units[idx] != null) {
                        fleets[activeFleet].units[idx].owner = playerSide;
                        fleets[activeFleet].units[idx].state = fleets[activeFleet].fleetType;

                        if (fleets[activeFleet].units[idx].kind > 19) {
                            survivors += 1;
                        }
                    }
                }

                fleets[activeFleet].compact();

                if (survivors < 1) {
                    fleets[activeFleet].setStatus(2);
                }

                resetTurnState();
                busy = false;

                decayStats(activeFleet);
                if (flags[0] == 1) {
                    board.playMusic(1);
                }
            }
        }
    }

    /** 交战后各项数值衰减一成 */
    private void decayStats(int fleetIdx) {
        // Integer division removes a tenth, rounded toward zero: 57 becomes 52, and values 0 to 9
        // stay unchanged. A negative value moves toward zero (-15 becomes -14) and is then clamped
        // to 0.
        fleets[fleetIdx].supply -= fleets[fleetIdx].supply / 10;
        fleets[fleetIdx].morale -= fleets[fleetIdx].morale / 10;
        fleets[fleetIdx].ammo -= fleets[fleetIdx].ammo / 10;
        fleets[fleetIdx].power -= fleets[fleetIdx].power / 10;
        if (fleets[fleetIdx].supply < 0) {
            fleets[fleetIdx].supply = 0;
        }
        if (fleets[fleetIdx].morale < 0) {
            fleets[fleetIdx].morale = 0;
        }
        if (fleets[fleetIdx].ammo < 0) {
            fleets[fleetIdx].ammo = 0;
        }
        if (fleets[fleetIdx].power < 0) {
            fleets[fleetIdx].power = 0;
        }
    }

    /** 移除不属于玩家阵营的部队 */
    private void removeForeign() {
        // One-shot: the sweep happens only in combat phase 35, and clearPending is cleared
        // afterwards.
        if (clearPending && phase == 35) {
            for (int idx = 0; idx < fleets[activeFleet].units.length; idx++) {
                if (fleets[activeFleet].units[idx] != null &&
                        fleets[activeFleet].units[idx].owner != playerSide) {
                    fleets[activeFleet].units[idx] = null;
                }
            }
            clearPending = false;
        }
    }

    private void runPhase() {
        if (busy) {
            resolveAttack();
            processNextMove();
            updateTurnState();
        }
    }

    /** 交战中检查双方剩余部队，决定胜负 */
    private void resolveAttack() {
        // Runs only while the board reports both charMode and charIndex as -1.
        if (phase == 35 && phase != 115
                && phase != 110
                && board.charMode == -1 && board.charIndex == -1) {
            int ownCount = 0;
            int enemyCount = 0;
            int spare = 0;

            // Only cells with a positive hitMap value are counted, and only for the owners
            // playerSide and enemySide.
            for (int row = 0; row < hitMap.length; row++) {
                for (int col = 0; col < hitMap[row].length; col++) {
                    if (hitMap[row][col] > 0) {
                        int slot = findSlotOf(row, col);
                        if (slot > -1 && fleets[activeFleet].units[slot] != null) {
                            if (fleets[activeFleet].units[slot].owner == playerSide) {
                                ownCount += 1;
                            } else if (fleets[activeFleet].units[slot].owner == enemySide) {
                                enemyCount += 1;
                            }
                        }
                    }
                }
            }

            // Checked first, so when both sides are empty the result is the loss phase 115.
            if (ownCount < 1) {
                attackState = 0;
                phase = 115;
                // Setting moveTicks to -1 lets the != 0 guard in advanceAction pass.
                moveTicks = -1;
                busy = true;
                counter = 0;

                if (enemyCount > 0) {
                    for (int idx = 0; idx < fleets[activeFleet].units.length; idx++) {
                        if (fleets[activeFleet].units[idx] != null) {
                            fleets[activeFleet].units[idx].selected = false;
                            fleets[activeFleet].units[idx].status = 2;
                        }
                    }
                }
            } else if (enemyCount < 1) {
                attackState = 0;
                phase = 110;
                busy = true;
                moveTicks = -1;
                counter = 0;

                if (ownCount > 0) {
                    for (int idx = 0; idx < fleets[activeFleet].units.length; idx++) {
                        if (fleets[activeFleet].units[idx] != null) {
                            fleets[activeFleet].units[idx].selected = false;
                            fleets[activeFleet].units[idx].status = 2;
                        }
                    }
                }
            }
        }
    }

    /** 重置交战状态 */
    private void resetTurnState() {
        // -1 marks that no slot, unit or side is selected.
        attackPhase2 = 0;
        attackerSlot = -1;
        attackUnit = -1;
        allySide = -1;
        fuel = -1;
        clickPending = false;
        flagB8 = false;

        attackReady = false;
        targetPos = new int[2];
        moveCursor = new int[2];

        movableSlots = null;
        anchorSlot = -1;
        activeUnit = -1;

        hoverSlot = -1;
        armor = new int[2];
        cmdHint = 0;
        fleetFull = false;
        attackState = 0;
        bonusIndex = 0;
        completedTurns = 0;

        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                matrix[row][col] = 0;
                hitMap[row][col] = 0;
                ownerGrid[row][col] = -1;
            }
        }

        System.gc();
    }

    /**
     * 取光标下敌方部队的最大耐久与按 18 格换算的当前耐久。
     */
    public boolean findTarget(int[] target) {
        int[] cell = new int[2];
        int spare = 0;

        toGridCell(cursor.x, cursor.y, cell);

        if (hitMap[cell[1]][cell[0]] > 0 && ownerGrid[cell[1]][cell[0]] != playerSide) {
            // Only cells whose matrix value is 2 report a target.
            if (matrix[cell[1]][cell[0]] == 2) {
                int slot = findSlotOf(cell[1], cell[0]);
                target[0] = unitStats[fleets[activeFleet].units[slot].kind][1];
                target[1] = fleets[activeFleet].units[slot].health;
                // Scales current health to an 18-step bar using integer division: 50 out of a
                // maximum of 200 gives 4.
                target[1] = target[1] * 18 / target[0];
                return true;
            }
        }
        return false;
    }

    /** 按玩家舰队数判定失败（5）或胜利（2） */
    private void checkDefeat() {
        // The outcome depends on how many of the 21 fleets the player holds. None gives 5, exactly
        // 20 raises the reinforcement flag, and all 21 gives 2. Both end states call startTimer,
        // which sets autoMode and so halts the update step in tick.
        int ownCount = 0;
        for (int idx = 0; idx < fleets.length; idx++) {
            if (fleets[idx].side == playerSide) {
                ownCount += 1;
            }
        }
        if (ownCount < 1) {
            resultCode = 5;
            cursor.active = -1;
            clearSlots();
            guardIndex = -1;
            bonuses = new int[2];
            routeOrigin = new int[2];
            cursorMode2 = 0;

            startTimer();
        }

        if (ownCount == 20) {
            /* 只剩最后一支敌舰队时触发援军 */
            soundOn = true;
        } else if (ownCount > 20) {
            resultCode = 2;
            cursor.active = -1;
            clearSlots();
            guardIndex = -1;
            bonuses = new int[2];
            routeOrigin = new int[2];
            cursorMode2 = 0;

            startTimer();
        }
    }

    /** 暂停并记录时间戳 */
    public void startTimer() {
        // autoMode is static, so the pause is shared by every board.
        autoMode = true;
        lastTime = System.currentTimeMillis();
    }

    /** 恢复并累计暂停时长 */
    public void stopTimer() {
        autoMode = false;
        // Meant to follow startTimer. Each call adds the time since lastTime to elapsedMs.
        elapsedMs += System.currentTimeMillis() - lastTime;
    }

    /** 为 20 号舰队生成一次援军 */
    private void spawnUnits() {
        // Fires at most once, because firstFrame and attackTimer are both changed here. fleets[20]
        // is switched to side 2 before its units are added.
        if (soundOn && firstFrame && attackTimer == 0) {
            fleets[20].side = 2;
            spawnPreset();
            soundOn = false;
            firstFrame = false;
            attackTimer = 1;
        }
    }

    /** 援军的预置编成 */
    private void spawnPreset() {
        // Adds 17 units in total to fleets[20].
        for (int spawn = 0; spawn < 9; spawn++) {
            fleets[20].addUnit(this, 2, 21, 0);
        }

        fleets[20].addUnit(this, 2, 15, 0);
        fleets[20].addUnit(this, 2, 14, 0);
        fleets[20].addUnit(this, 2, 14, 0);
        fleets[20].addUnit(this, 2, 4, 0);
        fleets[20].addUnit(this, 2, 4, 0);
        fleets[20].addUnit(this, 2, 9, 0);
        fleets[20].addUnit(this, 2, 9, 0);
        fleets[20].addUnit(this, 2, 19, 0);
    }

    private void cleanup() {}
}
