class BattleBoard {
    Sprite cursor;

    final static byte[] labelWidths = { 56, 70, 42 };
    final static String[] actionNames = { "建造", "修理", "武装", "销毁" };
    final static short[] costLevels = { 50, 100, 150, 220, 350, 450, 600, 750, 999 };

    Fleet[] fleets = new Fleet[21];

    int cursorX; // view scroll offset
    /**
     * Vertical counterpart of cursorX, kept within 0..640 - viewHeight.
     */
    int cursorY2;
    int lastX;
    int lastY;
    int prevPopupX;
    int prevPopupY;
    String[] menuItems2;
    byte menuIndex;
    byte phase = -1; // <- game "phase", used to direct program flow
    byte keyHeld = -1;
    byte moveTicks = -1;
    int viewWidth;
    int viewHeight;
    byte animTick;

    byte cursorMode = 0;

    String[][] tableRows;
    boolean[] rowChecked;
    String[] detailLabels;
    String goldText;
    int hoverSlot = -1;
    byte actionKind = -1;
    byte[] equipIndex;
    byte listColumn;
    byte selectedIndex;
    byte focusColumn;

    boolean animating = false;
    byte enemySide;
    String message = "";
    int[] lastClickPos = new int[2];
    int[] moveCursor = new int[2];

    int[] armor = new int[2];
    int[] targetPos = new int[2];
    /**
     * Holds at most 20 path steps. findPath rewrites it in grid cells, and callers then scale it
     * to pixels.
     */
    int[][] movePath = new int[20][2];
    int pathLength = 0;
    int destProvince;
    int destCode;
    int pathStep = -1;
    byte attackerSlot = 0;
    byte anchorSlot = 0;
    byte attackUnit = 0;
    byte activeUnit = 0;
    byte activeFleet = -1;
    int[][] hitMap = new int[8][8];
    byte[][] ownerGrid = new byte[8][8];    // team of the unit on each tile, -1 when empty

    boolean attacking = false;
    byte attackState = 0;
    int counter = 0;
    byte listSubState;
    short bonusAmount = 0;
    byte destNull = 0;
    short destTry = 0;
    short destB = 0;

    /**
     * 1 marks a move destination (planMove). 2 marks a strike target (planAttack).
     */
    int[][] matrix = new int[8][8]; // marks tiles a unit may move to or strike

    Unit activeUnit2;
    int batchSize = 0;

    private void buildUnitTable() {
        cursor.x = 0;
        cursor.y = 25;
        actionKind = -1;
        // Maps menu state to an action. Sub-state 3 shifts the index by one. Sub-state 4 uses it
        // directly but sends index 2 to action 3, the squad list. Any other sub-state builds the
        // six-column table.
        if (listSubState == 3) {
            actionKind = (byte) (menuIndex + 1);
        } else {
            if (listSubState == 4) {
                actionKind = (byte) menuIndex;
                if (actionKind == 2) {
                    actionKind = 3;
                }
            } else {
                actionKind = 0;
            }
        }
        if (actionKind == 1) {
            phase = 23;
            focusColumn = selectedIndex;
            fleets[activeFleet].rank = focusColumn;
            selectedIndex = 0;
            listColumn = 1;
            int[] matches = new int[27];
            fleets[activeFleet].refresh();
            markCandidates(unitStats[fleets[activeFleet].selectedUnit][6], fleets[activeFleet].moveRange, matches);
            tableRows = new String[matches.length][5];
            equipIndex = new byte[tableRows.length];
            rowChecked = new boolean[tableRows.length];
            detailLabels = new String[5];
            cursor.active = 6;
            for (int i = 0, rcnt = 0; i < shipStats2.length; i++) {
                // A weapon gets a stats row only when markCandidates stored its own index at that
                // position. Otherwise the row shows dashes and equipIndex holds -1, so a row maps
                // back to a weapon index or -1.
                if (i == matches[i]) {
                    // This view omits column 1 of shipStats2, showing columns 0, 2, 3 and 4.
                    tableRows[rcnt][0] = weaponNames[i];
                    tableRows[rcnt][1] = String.valueOf(shipStats2[i][0]);
                    tableRows[rcnt][2] = String.valueOf(shipStats2[i][2]);
                    tableRows[rcnt][3] = String.valueOf(shipStats2[i][3]);
                    tableRows[rcnt][4] = String.valueOf(shipStats2[i][4]);
                    equipIndex[rcnt++] = (byte) i;
                } else {
                    tableRows[rcnt][0] = weaponNames[i];
                    tableRows[rcnt][1] = String.valueOf("  --");
                    tableRows[rcnt][2] = String.valueOf("  --");
                    tableRows[rcnt][3] = String.valueOf("  --");
                    tableRows[rcnt][4] = String.valueOf("  --");
                    equipIndex[rcnt++] = -1;
                }
                rowChecked[i] = false;
            }
            for (int k = 0; k < detailLabels.length; k++) {
                detailLabels[k] = optionTable[11][k];
            }
        } else if (actionKind == 0) {
            phase = 23;
            selectedIndex = 0;
            listColumn = 1;
            cursor.active = 6;
            int[] matches = new int[27];
            fleets[activeFleet].refresh();
            markCandidates(unitStats[fleets[activeFleet].selectedUnit][6], fleets[activeFleet].moveRange, matches);
            tableRows = new String[matches.length][6];
            equipIndex = new byte[tableRows.length];
            rowChecked = new boolean[tableRows.length];
            detailLabels = new String[6];
            goldText = String.valueOf(fleets[activeFleet].gold);
            Unit unit = fleets[activeFleet].units[fleets[activeFleet].selectedUnit];
            int used = 0;
            for (int k2 = 0; k2 < unit.slots.length; k2++) {
                if (unit.slots[k2] != null) {
                    used += unit.slots[k2].tick;
                }
            }
            int left = unit.capacity - used;
            for (int i = 0, rcnt = 0; i < shipStats2.length; i++) {
                boolean himself = i == matches[i];
                if (himself) {
                    tableRows[rcnt][0] = weaponNames[i];
                    tableRows[rcnt][1] = String.valueOf(shipStats2[i][0]);
                    tableRows[rcnt][2] = String.valueOf(shipStats2[i][1]);
                    tableRows[rcnt][3] = String.valueOf(shipStats2[i][2]);
                    tableRows[rcnt][4] = String.valueOf(shipStats2[i][3]);
                    tableRows[rcnt][5] = String.valueOf(shipStats2[i][4]);
                    equipIndex[rcnt++] = (byte) i;
                } else {
                    tableRows[rcnt][0] = weaponNames[i];
                    tableRows[rcnt][1] = String.valueOf("  --");
                    tableRows[rcnt][2] = String.valueOf("  --");
                    tableRows[rcnt][3] = String.valueOf("  --");
                    tableRows[rcnt][4] = String.valueOf("  --");
                    tableRows[rcnt][5] = String.valueOf("  --");
                    equipIndex[rcnt++] = -1;
                }
                rowChecked[i] = false;
            }
            for (int k = 0; k < detailLabels.length; k++) {
                detailLabels[k] = optionTable[11][k];
            }
        } else if (actionKind == 2) {
            int used = 0;
            Unit unit = fleets[activeFleet].units[fleets[activeFleet].selectedUnit];
            for (int k = 0; k < unit.slots.length; k++) {
                if (unit.slots[k] != null) {
                    used++;
                }
            }
            // A unit with fewer than two filled slots can only be stripped when the fleet has at
            // least 10 gold. Otherwise the message is shown and actionKind becomes -1, which skips
            // the sale below.
            if ((used < 2 && fleets[activeFleet].gold < 10)) {
                phase = 78;
                keyHeld = 22;
                message = "不足资财";
                cursor.active = -1;
                actionKind = -1;
            }
            int orientation = 0;
            if (actionKind == 2) {
                // sell the selected slot back for half its cost
                for (int k = 0; k < unit.slots.length; k++) {
                    if (unit.slots[k] != null) {
                        // selectedIndex counts filled slots only, so index 1 means the second
                        // non-null slot, wherever it sits.
                        if (orientation == selectedIndex) {
                            // Integer halving, so a cost of 75 refunds 37.
                            fleets[activeFleet].gold += shipStats2[unit.slots[k].frame][4] / 2;
                            unit.slots[k] = null;
                        }
                        orientation++;
                    }
                }
                // Moves an item from slot 1 into an empty slot 0, so a remaining item always sits
                // first.
                for (int k = 0; k < unit.slots.length; k++) {
                    if (unit.slots[0] == null) {
                        unit.slots[0] = unit.slots[1];
                        unit.slots[1] = null;
                    }
                }
                loadUnitDetails(unit);
            }
        } else if (actionKind == 3) {
            phase = 21;
            buildSquadList();
        }
        // Refreshed after every action, since selling changes gold.
        goldText = String.valueOf(fleets[activeFleet].gold);
    }

    private int countOccupied(int fl) {
        int count = 0;
        for (int i = 0; i < fleets[fl].units.length; i++) {
            if (fleets[fl].units[i] != null) {
                count++;
            }
        }
        // An empty fleet reports -1 rather than 0.
        if (count < 1) {
            return -1;
        }
        return count;
    }

    private boolean planMove(Unit u, int clickX, int clickY) {
        // Busy units and types above 19 never move.
        if (u.busy > 0) {
            return false;
        }

        if (u.typeId > 19) {
            return false;
        }
        int[] best = new int[3];
        // 100 acts as a "no tile yet" sentinel. Because the comparison is strict, ties keep the
        // first tile in row-major order.
        best[0] = 100;
        int limit = 6;
        int step = 2;
        int sumRow = 0;
        int sumCol = 0;
        int count = 0;
        moveCursor[0] = clickX;
        moveCursor[1] = clickY;
        // mark free tiles within reach of the unit
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                matrix[i][j] = 0;
                // With dx = j - clickX and dy = i - clickY, the sum is |dx| + |dy| + |dy - dx|. So
                // (1,1) scores 2 and (2,0) scores 4, both reachable. (1,-1) scores 4 and is
                // reachable, but (2,-2) scores 8 and is not. Reach runs farther along the diagonal
                // where dx and dy share a sign.
                if (abs(j - clickX) + abs(i - clickY) + abs(clickX - j + i - clickY) <= 4 && hitMap[i][j] < 1) {
                    matrix[i][j] = 1;
                }
            }
        }
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                if (ownerGrid[i][j] != u.team && ownerGrid[i][j] > -1) {
                    sumRow += i;
                    sumCol += j;
                    count++;
                }
            }
        }
        // No enemy on the board means no average to head for. This also avoids dividing by zero.
        if (count == 0) {
            return false;
        }
        // Integer division truncates, so enemies at columns 3 and 4 average to 3.
        int avgX = sumCol / count;
        int avgY = sumRow / count;
        int prevY = clickY;
        int prevX = clickX;
        // head for the reachable tile nearest the enemies' average position
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                if (matrix[i][j] == 1 && best[0] > diagonalDistance(j, i, avgX, avgY)) {
                    best[0] = diagonalDistance(j, i, avgX, avgY);
                    best[1] = j;
                    best[2] = i;
                }
            }
        }
        targetPos[0] = best[1];
        targetPos[1] = best[2];
        pathLength = 0;
        movePath = new int[20][2];
        pathLength = findPath(movePath, moveCursor[0], moveCursor[1], targetPos[0], targetPos[1], true);
        if (pathLength < (0)) {
            return false;
        }
        for (int i = 0; i < pathLength; i++) {
            // Converts grid cells to the pixel centre of a 22-pixel tile, so column 3 becomes
            // 3*22+11 = 77. findPath works in grid cells, so this must follow it.
            movePath[i][0] = (movePath[i][0] * 22) + 11;
            movePath[i][1] = (movePath[i][1] * 22) + 11;
        }
        // The slot and team must be read before setTile clears the start tile to -1. After the
        // clear, findSlotOf and getTileTeam no longer see the moving unit.
        destProvince = findSlotOf(clickY, clickX);
        destCode = getTileTeam(clickY, clickX);
        setTile(clickY, clickX, -1, 0);
        moveCursor[0] = (moveCursor[0] * 22) + 11;
        moveCursor[1] = (moveCursor[1] * 22) + 11;
        pathStep = 0;
        hoverSlot = destProvince;
        bonusAmount = (short) fleets[activeFleet].units[destProvince].typeId;
        destNull = fleets[activeFleet].units[destProvince].defense;
        destTry = fleets[activeFleet].units[destProvince].power;
        destB = fleets[activeFleet].units[destProvince].speed;
        // State 1 means a move. planAttack sets 2 for an attack.
        attackState = 1;
        phase = 63;
        return true;

    }

    private boolean planAttack(Unit u, int clickX, int clickY) {
        short bestType = 0;
        int bestIndex = 0;
        moveCursor[0] = clickX;
        moveCursor[1] = clickY;
        int[] pos = new int[2];
        locateTile(u.position, pos);
        int slotCount = 0;
        for (int i = 0; i < u.slots.length; i++) {
            if (u.slots[i] != null) {
                slotCount++;
            }
        }
        // pick the weapon: the strongest for high-level units, a random one otherwise
        if (slotCount > 1) {
            if (u.level > 4) {
                for (int i = 0; i < u.slots.length; i++) {
                    if (u.slots[i] != null) {
                        if (bestType == 0) {
                            bestType = u.slots[i].type;
                            bestIndex = 0;
                        }
                        if (bestType < u.slots[i].type) {
                            bestType = u.slots[i].type;
                            bestIndex = i;
                        }
                    }
                }
                batchSize = bestIndex;
            } else {
                batchSize = randomRange(0, slotCount);
            }
        } else {
            batchSize = 0;
        }
        // Also rejects a unit whose slot 0 is empty.
        if (u.slots[batchSize] == null) {
            return false;
        }
        byte range = u.slots[batchSize].y;
        byte ownTeam = u.team;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                matrix[i][j] = 0;
                // Empty tiles pass too, since -1 never equals a team. Only tiles where findSlotOf
                // finds a unit become targets below.
                if (manhattanDistance(pos[1], pos[0], j, i) <= range && ownTeam != ownerGrid[i][j]) {
                    matrix[i][j] = 2;
                }
            }
        }
        int targetCol = -1;
        int targetRow = -1;
        int pick = 0;
        short minTry = 0;
        int spare1 = -1;
        int spare2 = -1;
        int spare3 = -1;

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                if (matrix[i][j] == 2) {
                    int slot = findSlotOf(i, j);
                    if (slot > (-1) && fleets[activeFleet].units[slot] != null) {
                        if (fleets[activeFleet].units[slot].power <= 1500) {
                            spare1 = j;
                            spare2 = i;
                            spare3 = 1;
                        } else if (fleets[activeFleet].units[slot].unitClass == 1) {
                            spare1 = j;
                            spare2 = i;
                            spare3 = 2;
                        } else if (minTry == 0) {
                            minTry = fleets[activeFleet].units[slot].power;
                            if ((minTry > 0)) {
                                spare1 = j;
                                spare2 = i;
                                spare3 = 3;
                            }
                        }
                        // Both branches set the target to this tile, so the last candidate in
                        // row-major order is the one attacked. pick only records which branch ran
                        // last.
                        if (fleets[activeFleet].units[slot].power < minTry && fleets[activeFleet].units[slot].power > 0) {
                            minTry = fleets[activeFleet].units[slot].power;

                            targetCol = j;
                            targetRow = i;
                            pick = 4;
                        } else {
                            targetCol = j;
                            targetRow = i;
                            pick = 5;
                        }
                    }
                }
            }
        }
        if (pick > 0) {
            targetPos[0] = targetCol;
            targetPos[1] = targetRow;
            if (findSlotOf(targetRow, targetCol) < 0) {
                return false;
            }
            pathLength = 0;
            movePath = new int[20][2];
            pathLength = findPath(movePath, moveCursor[0], moveCursor[1], targetPos[0], targetPos[1], true);
            if (pathLength < (0)) {
                return false;
            }
            for (int i = 0; i < pathLength; i++) {
                // Unlike planMove, attack paths use the tile corner (cell*22) without the +11
                // offset. recomputePath later maps these pixels back with toGridCell.
                movePath[i][0] = (movePath[i][0] * 22);
                movePath[i][1] = (movePath[i][1] * 22);
            }
            destProvince = findSlotOf(clickY, clickX);
            destCode = getTileTeam(clickY, clickX);
            activeUnit = (byte) findSlotOf(targetPos[1], targetPos[0]);
            this.attackUnit = 0;
            short bestPower = 0;
            int bestSlot = 0;
            // The defender answers with its highest-type weapon only above level 4. Otherwise
            // bestSlot stays 0.
            if (fleets[activeFleet].units[activeUnit].level > 4) {
                for (int i = 0; i < fleets[activeFleet].units[activeUnit].slots.length; i++) {
                    if (fleets[activeFleet].units[activeUnit].slots[i] != null) {
                        if (bestSlot == 0) {
                            bestPower = fleets[activeFleet].units[activeUnit].slots[i].type;
                        }
                        if (bestPower < fleets[activeFleet].units[activeUnit].slots[i].type) {
                            bestSlot = i;
                            bestPower = fleets[activeFleet].units[activeUnit].slots[i].type;
                        }
                    }
                }
            }
            this.attackUnit = (byte) bestSlot;
            if (!isInRange(activeUnit, this.attackUnit)) {
                int k = 0;
                // If the chosen counter-weapon is out of range, this switches to another filled
                // slot. After the loop, attackUnit holds the last filled slot that differs from
                // the previous choice.
                for (int i = 0; i < fleets[activeFleet].units[activeUnit].slots.length; i++) {
                    if (fleets[activeFleet].units[activeUnit].slots[i] != null && this.attackUnit != i) {
                        this.attackUnit = (byte) i;
                    }
                }
            }
            attackerSlot = (byte) batchSize;
            anchorSlot = (byte) destProvince;
            // Scaled to pixels only after findPath, which needs grid cells.
            moveCursor[0] *= 22;
            moveCursor[1] *= 22;
            targetPos[0] *= 22;
            targetPos[1] *= 22;
            fleets[activeFleet].units[findSlotOf(clickY, clickX)].selected = true;
            phase = 91;
            attacking = true;
            // Holds the attacker's starting pixel position for the attack animation.
            armor[0] = moveCursor[0];
            armor[1] = moveCursor[1];
            animTick = 0;
            hoverSlot = destProvince;
            bonusAmount = (short) fleets[activeFleet].units[destProvince].typeId;
            destNull = fleets[activeFleet].units[destProvince].defense;
            destTry = fleets[activeFleet].units[destProvince].power;
            destB = fleets[activeFleet].units[destProvince].speed;
            attackState = 2;

            cursor.active = -1;
            return true;
        }
        return false;
    }

    private void recomputePath() {
        pathStep = 0;
        animTick = 0;
        cursorMode = 0;
        int[] from = new int[2];
        int[] to = new int[2];
        toGridCell(moveCursor[0], moveCursor[1], from);
        toGridCell(targetPos[0], targetPos[1], to);
        pathLength = 0;
        movePath = new int[20][2];
        pathLength = findPath(movePath, from[0], from[1], to[0], to[1], false);
        for (int i = 0; i < pathLength; i++) {
            movePath[i][0] *= 22;
            movePath[i][1] *= 22;
        }
    }

    private int getProgress(int fl) {
        // Any fl outside 0..20 falls through to -1.
        for (int i = 0; i < fleets.length; i++) {
            if (i == fl) {
                return fleets[i].progress;
            }
        }
        return -1;
    }

    private void openMenu(int x, int y) {
        // Only the (1,1) position opens this menu. Other positions leave all state untouched.
        if (x == 1 && y == 1) {
            phase = 2;
            menuIndex = 1;
            cursor.active = 2;
            cursor.x = lastClickPos[0];
            cursor.y = lastClickPos[1];
            menuItems2 = new String[4];
            for (int i = 0; i < menuItems2.length; i++) {
                menuItems2[i] = menuItems[1][i];
            }
        }
    }

    private void placePopup(int i, int x, int y) {
        // The previous position is kept before overwriting, so it stays available after clamping.
        prevPopupX = lastX;
        prevPopupY = lastY;
        lastX = x;
        lastY = y;
        // keep the popup inside the visible area
        switch (moveTicks) {
            case 2:
                if (lastX - cursorX < 0) {
                    lastX = cursorX;
                }
                if (lastY - cursorY2 < 0) {
                    lastY = cursorY2;
                }
                // labelWidths[0] is 56. With viewWidth 240 and cursorX 0, the right limit gives
                // lastX = 240 - 18 - 56 + 0 + 10 = 176.
                if (lastX - cursorX + labelWidths[0] > viewWidth - 18) {
                    lastX = viewWidth - 18 - labelWidths[0] + cursorX + 10;
                }
                if (lastY - cursorY2 + 14 > viewHeight - 18) {
                    lastY = viewHeight - 18 - 14 + cursorY2;
                }
                break;
            case 3:
                lastX -= 35;
                lastY -= 7;
                break;
            case 51:
            case 61:
            case 124:
                if (lastX < 10) {
                    lastX = 10;
                }
                if (lastY < 28) {
                    lastY = 28;
                }
                if (menuItems2 != null) {
                    // Menu width is taken as 14 pixels per item after the first. With four items
                    // that is 42.
                    if (lastX + (menuItems2.length - 1) * 14 > viewWidth - 18) {
                        lastX = viewWidth - 18 - (menuItems2.length - 1) * 14;
                    }
                } else {
                    if (lastX + labelWidths[0] > viewWidth - 18) {
                        lastX = viewWidth - 18 - labelWidths[0];
                    }

                }
                if (lastY + 14 > viewHeight - 18) {
                    lastY = viewHeight - 18 - 14;
                }
                break;
            case 81:
                lastX = x;
                lastY = y;
                if ((lastX - cursorX) < 6) {
                    lastX = cursorX + 6;
                }
                // Keeps the popup 6 pixels below a 20-pixel top band.
                if ((lastY - cursorY2) < 6 + 20) {
                    lastY = cursorY2 + 6 + 20;
                }
                if (lastX - cursorX + labelWidths[0] > viewWidth - 18) {
                    lastX = viewWidth - 18 - labelWidths[0] + cursorX + 10;
                }
                if (lastY - cursorY2 + 14 > viewHeight - 18) {
                    lastY = viewHeight - 18 - 14 + cursorY2;
                }
                break;
        }
        cursor.configure(i, lastX, lastY);
    }

    public void scrollToCursor() {
        final int deadZone = 6;
        int dx = 0;
        int dy = 0;
        // The left and top edges scroll inside a 6-pixel margin. The right edge triggers at
        // viewWidth - 18 with no margin.
        if (cursor.x < (cursorX + deadZone)) {
            dx = -1;
        }
        if (cursor.x > (cursorX + viewWidth - 18)) {
            dx = 1;
        }
        // Vertical scrolling is suspended while animating. Phase 70 stops all scrolling, but the
        // clamps below still apply.
        if (phase != 70 && !animating) {
            if (cursor.y < (cursorY2 + deadZone + 18)) {
                dy = -1;
            }
            if (cursor.y > (cursorY2 + viewHeight - 18 - deadZone)) {
                dy = 1;
            }
        }
        if (phase != 70) {
            switch (dx) {
                case -1:
                    // Each call scrolls 7 pixels, so reaching a far cursor takes repeated calls.
                    cursorX -= 7;
                    break;
                case 1:
                    cursorX += 7;
                    break;
            }
            switch (dy) {
                case -1:
                    cursorY2 -= 7;
                    break;
                case 1:
                    cursorY2 += 7;
                    break;
            }
        }
        if (cursorX < 0) {
            cursorX = 0;
        }
        if (cursorY2 < 0) {
            cursorY2 = 0;
        }
        // The map is 576 by 640 pixels. With viewWidth 240, cursorX tops out at 336.
        if (cursorX > 576 - viewWidth) {
            cursorX = 576 - viewWidth;
        }
        if (cursorY2 > 640 - viewHeight) {
            cursorY2 = 640 - viewHeight;
        }
    }

}
