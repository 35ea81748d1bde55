class BattleBoard {

    GameCanvas board;
    Sprite cursor;
    /* ---- fields ---- */
    byte caseType;
    static final String typeNames[] = new String[]{"\u6218\u8230", "\u6bcd\u8230", "\u6218+\u6bcd"};
    static final String actionNames[] = new String[]{"\u5efa\u9020", "\u4fee\u7406", "\u6b66\u88c5", "\u9500\u6bc1"};
    boolean endTurnPending;
    Fleet fleets[] = new Fleet[21];
    int cursorX;
    int cursorY2;
    String menuItems2[];
    byte menuIndex;
    byte phase = -1;
    byte moveTicks = -1;
    boolean cancelling = false;
    int counter2 = 0;
    String tableRows[][];
    boolean rowChecked[];
    String detailLabels[];
    byte listColumn;
    byte selectedIndex;
    byte rowFlags[];
    Unit buildings[] = new Unit[8];
    int currentPos[] = new int[2];
    byte cursorMode2 = 0;
    byte groupLevel = 0;
    byte groupTeam = 0;
    byte enemySide;
    int savedCursor[] = new int[2];
    String message = "";
    int dragOrigin[] = new int[2];
    /* --cursor */
    int cursorCell[] = new int[2];
    int moveCursor[] = new int[2];
    int targetPos[] = new int[2];
    int movePath[][] = new int[20][2];
    int destProvince;
    int destCode;
    byte attackerSlot = 0;
    byte anchorSlot = 0;
    byte attackUnit = 0;
    byte activeUnit = 0;   // currently active unit
    byte attackPhase2 = 0;
    byte bonusIndex = 0;
    byte completedTurns = 0;
    byte activeFleet = -1;
    String detailLines[];
    String detailRows[][];
    int hitMap[][] = new int[8][8];
    byte ownerGrid[][] = new byte[8][8];
    static int enemyColor;

    int attackSub = 0;
    int alertLevel = 0;
    byte attackState = 0;
    int counter = 0;
    short unitStats2[] = new short[13];
    short healthBars[][] = new short[2][8];
    byte listSubState;
    byte attackTimer = 0;
    /* ---- */
    int matrix[][] = new int[8][8];
    Unit activeUnit2;
    int busyTicks = 0;
    int equipChoice[] = new int[4];
    int moveIndex = -1;
    int commitCount = 0;
    int movableSlots[];
    int batchSize = 0;

    /* --------------- */
    private void fillUnitTable(Unit unit) {
        cursor.x = 0;
        cursor.y = 25;
        cursor.active = 6;
        board.resetScroll();
        int nj = 0;
        for (int ny = 0; ny < unit.slots.length; ny++) {
            if (unit.slots[ny] != null) {
                nj++;
            }
        }

        listColumn = 1;
        selectedIndex = 0;
        if (nj > 0) {
            tableRows = new String[nj][4];
            rowChecked = new boolean[tableRows.length];
            detailLabels = new String[4];
            for (int i = 0; i < nj; i++) {
                // Reads slots 0 to nj-1 directly, so occupied slots must sit at the front of
                // unit.slots; a gap would reach a null slot here.
                tableRows[i][0] = weaponNames[unit.slots[i].frame];
                tableRows[i][1] = String.valueOf(unit.slots[i].y);
                tableRows[i][2] = String.valueOf(unit.slots[i].type);
                tableRows[i][3] = String.valueOf(unit.slots[i].active);
                rowChecked[i] = false;
            }
        } else {
            // With no occupied slots a single blank row is still built, so the list always has one
            // row to draw and select.
            tableRows = new String[1][5];
            rowChecked = new boolean[tableRows.length];
            tableRows[0][0] = "";
            tableRows[0][1] = "";
            tableRows[0][2] = "";
            tableRows[0][3] = "";
            rowChecked[0] = false;
        }
        for (int i = 0; i < detailLabels.length; i++) {
            detailLabels[i] = optionTable[14][i];
        }

    }

    private void applyAttackOrder(int type) {
        if (type == 1) {
            fleets[activeFleet].units[destProvince].slot = 1;
            fleets[activeFleet].units[destProvince].moved = false;
            // setTile takes the second element of the pair first. Type 1 places the unit at
            // targetPos with slot 1; type 2 returns it to dragOrigin with slot 0. Both clear moved
            // and go back to phase 35. Any other type changes nothing.
            setTile(targetPos[1], targetPos[0], destCode, fleets[activeFleet].units[destProvince].cellCode);
            phase = 35;
            cursor.active = 11;
            attackState = 0;
        } else if (type == 2) {
            fleets[activeFleet].units[destProvince].slot = 0;
            fleets[activeFleet].units[destProvince].moved = false;
            setTile(dragOrigin[1], dragOrigin[0], destCode, fleets[activeFleet].units[destProvince].cellCode);
            phase = 35;
            cursor.active = 11;
            attackState = 0;
        }
    }

    private void loadUnitDetails(Unit unit) {
        listColumn = unit.team;
        message = unitTypeNames[unit.type];

        selectedIndex = 0;
        int nj = 0;
        for (int i = 0; i < unit.slots.length; i++) {
            if (unit.slots[i] != null) {
                nj++;
            }
        }
        if (nj > 0) {
            detailRows = new String[nj][5];
            rowChecked = new boolean[detailRows.length];
            int j = 0;
            for (int i = 0; i < unit.slots.length; i++) {
                if (unit.slots[i] != null) {
                    detailRows[j][0] = weaponNames[unit.slots[i].frame];
                    detailRows[j][1] = String.valueOf(unit.slots[i].y);
                    detailRows[j][2] = String.valueOf(unit.slots[i].type);
                    detailRows[j][3] = String.valueOf(unit.slots[i].active);
                    detailRows[j][4] = String.valueOf(unit.slots[i].x);
                    j++;
                }

            }
        } else {
            detailRows = new String[1][5];
            rowChecked = new boolean[detailRows.length];
            for (int i = 0; i < detailRows.length; i++) {
                detailRows[i][0] = "";
                detailRows[i][1] = "";
                detailRows[i][2] = "";
                detailRows[i][3] = "";
                detailRows[i][4] = "";
            }
            // The cursor is hidden when there are no occupied slots to select.
            cursor.active = -1;
        }

        // Zero occupied slots gives list state 2 with the single option optionTable[15][3]. One
        // slot gives state 4, with table 17 replacing table 15. Two or more give state 3.
        int it = countUnits(unit);
        if (it < 1) {
            listSubState = 2;
        } else if (it < 2) {
            listSubState = 4;
        } else {
            listSubState = 3;
        }
        if (listSubState > 2) {
            menuItems2 = new String[3];
            for (int i = 0; i < menuItems2.length; i++) {
                menuItems2[i] = optionTable[15][i];
            }
            if (listSubState > 3) {
                for (int i = 0; i < menuItems2.length; i++) {
                    menuItems2[i] = optionTable[17][i];
                }
            }

        } else {
            menuItems2 = new String[1];
            menuItems2[0] = optionTable[15][3];
        }
        menuIndex = 0;
        unitStats2[0] = unit.type;
        unitStats2[1] = unit.xp;
        // Entries 1 and 2 both hold xp.
        unitStats2[2] = unit.xp;
        unitStats2[3] = unit.armor;
        unitStats2[4] = unit.hp;
        unitStats2[5] = unitStats[unit.type][0];
        unitStats2[6] = unit.speed;
        unitStats2[7] = unitStats[unit.type][2];
        unitStats2[8] = unit.range;
        unitStats2[9] = unitStats[unit.type][3];
        unitStats2[10] = (short) unit.moves;
        unitStats2[11] = (short) unit.level;
        unitStats2[12] = unit.team;


    }

    private int countUnits(Unit unit) {
        int j;
        j = 0;
        for (int i = 0; i < unit.slots.length; i++) {
            if (unit.slots[i] != null) {
                j++;
            }
        }
        return j;
    }

    private void pickBestTarget(Unit fleet) {
        int j;
        j = 0;
        short groupStrength;
        groupStrength = 0;
        int bestIndex;
        bestIndex = 0;
        for (int i = 0; i < fleet.slots.length; i++) {
            if (fleet.slots[i] != null) {
                j++;
            }
        }
        // With two or more slots, a level above 4 picks the slot with the highest type; ties keep
        // the earlier slot. Otherwise the choice is random. With one slot or none the result is 0.
        if (j > 1) {
            if (fleet.level > 4) {
                for (int i = 0; i < fleet.slots.length; i++) {
                    if (fleet.slots[i] != null) {
                        if (groupStrength == 0) {
                            groupStrength = fleet.slots[i].type;
                            bestIndex = 0;

                        } else {
                            if (groupStrength < fleet.slots[i].type) {
                                groupStrength = fleet.slots[i].type;
                                bestIndex = i;

                            }

                        }
                    }
                }
                batchSize = bestIndex;
            } else {
                batchSize = randomRange(0, j);

            }

        } else {
            batchSize = 0;
        }
    }

    private void prepareDeploy() {
        int bt = 0;
        busyTicks = 0;
        // Starts from the number in detailLines[2]. parseInt throws NumberFormatException if that
        // text is not numeric.
        busyTicks = Integer.parseInt(detailLines[2]);
        fleets[activeFleet].unitSlots = new byte[2];
        for (int i = 0; i < 2; i++) {
            fleets[activeFleet].unitSlots[i] = -1;
        }
        int j = 0;
        // At most the first two rows with a flag above -1 are taken, in index order. Each adds
        // column 4 of its shipStats2 row, and unused entries stay -1.
        for (int i = 0; i < rowFlags.length; i++) {
            if (rowFlags[i] > -1) {
                if (j < 2) {
                    fleets[activeFleet].unitSlots[j] = (byte) i;
                    busyTicks += shipStats2[i][4];
                    j++;
                }
            }

        }


        fleets[activeFleet].points = 0;
        // The total is written back, so calling this again adds the flagged costs a second time.
        // Example: "10" with costs 4 and 6 gives "20".
        detailLines[2] = String.valueOf(busyTicks);
        // A total equal to the budget is still allowed; only a larger one sets cancelling.
        if (busyTicks > fleets[activeFleet].budget) {
            cancelling = true;
        } else {
            cancelling = false;
        }
        phase = 18;
    }

    private void transferPoints(int ci, int ir) {
        int th = 0;

        // equipChoice[3] is a shared pool. ci 1 moves points from entry ir into the pool; ci 2
        // moves points back from the pool. The step is 5 for ir 0 to 2 and 0 for any other ir.
        if (ci == 1) {
            switch (ir) {
                case 0:
                    th = 5;
                    break;
                case 1:
                    th = 5;
                    break;
                case 2:
                    th = 5;
                    break;
            }
            if (equipChoice[ir] > th) {
                equipChoice[ir] -= th;
                equipChoice[3] += th;
            } else {
                equipChoice[3] += equipChoice[ir];
                equipChoice[ir] = 0;
            }
        }

        if (ci == 2) {
            switch (ir) {
                case 0:
                    th = 5;
                    break;
                case 1:
                    th = 5;
                    break;
                case 2:
                    th = 5;
                    break;
            }
            if (equipChoice[3] > th) {
                // When the pool holds more than 5, entry ir stops at 100: a pool of 12 with ir at
                // 98 leaves ir at 100 and the pool at 10.
                if (equipChoice[ir] + th > 100) {
                    equipChoice[3] -= (100 - equipChoice[ir]);
                    equipChoice[ir] = 100;
                } else {
                    equipChoice[3] -= th;
                    equipChoice[ir] += th;
                }
            } else {
                equipChoice[ir] += equipChoice[3];
                equipChoice[3] = 0;
            }
        }

    }

    private boolean canAttackFrom(int i, int j, int weapn) {
        int side = getTileTeam(i, j);
        // The unit on (i, j) must be found; a result of -1 would index units[-1] and throw
        // ArrayIndexOutOfBoundsException.
        int sloti = findSlotOf(i, j);
        boolean foe = false;
        Unit unit = fleets[activeFleet].units[sloti];
        if (unit.slots[weapn] == null) {
            return false;

        }
        // Weapon range is column 3 of shipStats2 for the slot's frame. Cells within that Manhattan
        // distance and owned by another side start as candidates (2).
        short rantemp = shipStats2[unit.slots[weapn].frame][3];
        for (int k = 0; k < 8; k++) {
            for (int m = 0; m < 8; m++) {
                matrix[k][m] = 0;
                // Grids are indexed [y][x], so i is the row and j the column here. The distance
                // takes x before y, hence (j, i, m, k).
                if (manhattanDistance(j, i, m, k) <= rantemp) {
                    if (side != ownerGrid[k][m]) {
                        matrix[k][m] = 2;
                    }
                }
            }
        }
        // matrix and movePath are shared fields and are rebuilt on every call, so a later check
        // overwrites what an earlier one left.
        movePath = new int[20][2];

        /* drop cells that cannot be reached */
        int direction = 0;
        for (int k = 0; k < 8; k++) {
            for (int m = 0; m < 8; m++) {
                if (matrix[k][m] == 2) {
                    direction = findPath(movePath, j, i, m, k, true);
                    if (direction == -1) {
                        matrix[k][m] = 0;
                    }
                }
            }
        }

        // True only if a reachable cell in range has hitMap above 0, holds a unit, and is not
        // owned by caseType. The side test above uses the tile's team instead.
        for (int k = 0; k < 8; k++) {
            for (int m = 0; m < 8; m++) {
                if (matrix[k][m] == 2) {
                    if (hitMap[k][m] > 0) {
                        int i211 = findSlotOf(k, m);
                        if (i211 > -1) {
                            if (ownerGrid[k][m] != caseType) {
                                foe = true;
                            }

                        }
                    }
                }
            }
        }

        return foe;
    }

    /**
     * Same three passes as canAttackFrom, but the origin is given as x, y and the team comes from
     * the unit itself.
     */
    private boolean canAttackTarget(Unit unit, int weapn, int targetx, int targety) {
        Unit un = unit;
        byte team = un.team;
        boolean hostile = false;
        if (unit.slots[weapn] == null) {
            return false;
        }
        short rantemp = shipStats2[unit.slots[weapn].frame][3];
        for (int k = 0; k < 8; k++) {
            for (int m = 0; m < 8; m++) {
                matrix[k][m] = 0;
                if (manhattanDistance(targetx, targety, m, k) <= rantemp) {
                    if (team != ownerGrid[k][m]) {
                        matrix[k][m] = 2;
                    }
                }
            }
        }
        movePath = new int[20][2];

        /* drop cells that cannot be reached */
        int direction = 0;
        for (int k = 0; k < 8; k++) {
            for (int m = 0; m < 8; m++) {
                if (matrix[k][m] == 2) {
                    direction = findPath(movePath, targetx, targety, m, k, true);
                    if (direction == -1) {
                        matrix[k][m] = 0;
                    }
                }
            }
        }

        for (int k = 0; k < 8; k++) {
            for (int m = 0; m < 8; m++) {
                if (matrix[k][m] == 2) {

                    if (hitMap[k][m] > 0) {
                        int i211 = findSlotOf(k, m);

                        if (i211 > -1) {
                            if (ownerGrid[k][m] != caseType) {
                                hostile = true;
                            }
                        }
                    }
                }
            }
        }

        return hostile;
    }

    private void groupUnits() {
        /* we have to regroup units selected in slots */
        /* reference them as units, replacing with NULL, then move them
         * in the new reference*/
        int j = 0, n = 0;
        byte maxTypeA = 0;
        if (tableRows != null) {
            for (int i = 0; i < tableRows.length; i++) {
                // rowChecked must be at least as long as tableRows, because it is indexed with the
                // same i.
                if (rowChecked[i]) {
                    j++;
                }
            }
        }
        if (j > 0) {
            int ns = countOccupied(activeFleet);
            boolean newTable[] = new boolean[ns];
            int lastIndex = ns;
            // clean slots
            clearSlots();
            n = 0;
            for (int i = 0; i < rowChecked.length; i++) {
                if (rowChecked[i]) {
                    for (int k = 0; k < fleets[activeFleet].units.length; k++) {
                        if (fleets[activeFleet].units[k] != null) {
                            // Units whose slot equals a checked row index are copied into
                            // buildings and tagged with slot 100. The sweep below reads that tag,
                            // so this pass must finish first. buildings holds 8 entries, which
                            // limits how many units can be picked.
                            if (fleets[activeFleet].units[k].slot == i) {
                                buildings[n] = fleets[activeFleet].units[k];
                                fleets[activeFleet].units[k].slot = 100;
                                if (n == 0) {
                                    maxTypeA = buildings[n].type;
                                } else {
                                    if (maxTypeA < buildings[n].type) {
                                        maxTypeA = buildings[n].type;
                                    }
                                }
                                n++;
                            }
                        }
                    }
                }
            }
            /* transfer slots and clean */
            for (int h = 0; h < lastIndex; h++) {
                if (fleets[activeFleet].units[h] != null) {
                    if (fleets[activeFleet].units[h].slot == 100) {
                        fleets[activeFleet].units[h] = null;
                    } else {
                        fleets[activeFleet].units[h].slot = -1;
                    }
                }
            }

            fleets[activeFleet].refresh();
            // Cell to pixel, 32 per cell: col 2, row 1 gives (76, 42).
            currentPos[0] = (fleets[activeFleet].col * 32) + 12;
            currentPos[1] = 10 + (fleets[activeFleet].row * 32);
            moveTicks = 13;
            phase = 8;
            // The new group takes the highest type among the picked units.
            groupLevel = maxTypeA;
            groupTeam = caseType;
            cursorMode2 = 0;

        } else {
            // If no row is checked, a menu opens instead of forming a group. syncCursor(0) runs in
            // both cases.
            openMenu(1, 1);

        }
        syncCursor(0);
    }

    /* ---------- */
    private void updateTurnState() {
        int others;
        if (phase == 35) {
            if (board.charMode == -1) {
                if (attackSub == 0) {

                    if (attackPhase2 == 0) {
                        /* 1 while every own unit found is still waiting to move, 0 as soon as one is not */
                        others = -1;
                        int ck84 = -1;
                        for (int k = 0; k < 8; k++) {
                            for (int l = 0; l < 8; l++) {
                                ck84 = findSlotOf(k, l);
                                if (ck84 > -1) {
                                    if (fleets[activeFleet].units[ck84] != null) {
                                        if (fleets[activeFleet].units[ck84].team == caseType) {
                                            if (fleets[activeFleet].units[ck84].slot == 2
                                                    && !fleets[activeFleet].units[ck84].moved) {
                                                others = 1;
                                            } else {
                                                others = 0;
                                                // This only leaves the inner loop; the check after
                                                // it leaves the outer one.
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            if (others == 0) {
                                break;
                            }
                        }
                        if (others == 1) {
                            /* some units to play */
                            attackPhase2 = 2;
                            collectAiUnits();
                        } else {
                            attackPhase2 = 0;

                        }
                    } else if (attackPhase2 == 2) {
                        // The turn ends only once every committed unit has been handed out. It
                        // also needs the last one to be gone, or still present with moved false; a
                        // last unit that has moved keeps the state waiting.
                        if (moveIndex >= commitCount) {
                            if (commitCount > 0) {
                                if (fleets[activeFleet].units[movableSlots[moveIndex - 1]] != null) {
                                    if (!fleets[activeFleet].units[movableSlots[moveIndex - 1]].moved) {
                                        attackPhase2 = 0;
                                        markHumanUnits();
                                        completedTurns++;
                                    }
                                } else {
                                    if (fleets[activeFleet].units[movableSlots[moveIndex - 1]] == null) {
                                        attackPhase2 = 0;
                                        markHumanUnits();
                                        completedTurns++;
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }

        // Every finished turn switches to phase 122 for a pause. counter is not advanced here, and
        // phase 35 returns once it passes 20.
        if (bonusIndex != completedTurns) {
            bonusIndex = completedTurns;
            phase = 122;
            counter = 0;
            attackState = 0;
            cursor.active = -1;
        }

        if (counter > 20) {
            if (phase == 122) {
                phase = 35;
                cursor.active = 11;

            }

        }

    }

    private void syncCursor(int mode) {
        switch (mode) {
            case 0:

                cursor.x = cursorCell[0];
                cursor.y = cursorCell[1];
                // Screen offset from the cell: cursor (120, 150) gives (32, 46). Modes other than
                // 0 and 1 change nothing.
                cursorX = cursorCell[0] - 88;
                cursorY2 = cursorCell[1] - 104;
                break;
            case 1:

                cursor.x = savedCursor[0];
                cursor.y = savedCursor[1];
                cursorX = savedCursor[0] - 88;
                cursorY2 = savedCursor[1] - 104;
                break;
        }
    }

    /**
     * side picks the health bar row (0 uses row 1, 1 uses row 0). attackPhase2 picks who strikes:
     * phase 0 with side 0, and phase 2 with side 1, have activeUnit hit anchorSlot with weapon
     * attackUnit. The other two cases reverse this and use weapon attackerSlot.
     */
    public void applyDamage(int side) {
        if (side == 0) {
            int d;
            if (attackPhase2 == 0) {
                // Damage is the weapon's type, doubled when the weapon has splash and the target's
                // stun is above 0: type 7 becomes 14.
                if (fleets[activeFleet].units[activeUnit].slots[attackUnit].splash) {
                    if (fleets[activeFleet].units[anchorSlot].stun > 0) {
                        d = fleets[activeFleet].units[activeUnit].slots[attackUnit].type * 2;
                    } else {
                        d = fleets[activeFleet].units[activeUnit].slots[attackUnit].type;
                    }
                } else {
                    d = fleets[activeFleet].units[activeUnit].slots[attackUnit].type;
                }
                fleets[activeFleet].units[anchorSlot].hp -= d;

                healthBars[1][2] = fleets[activeFleet].units[anchorSlot].hp;
                // Only the displayed bar is clamped at 0; the unit's hp itself may go negative.
                if (healthBars[1][2] <= 0) {
                    healthBars[1][2] = 0;
                }

                // The victim's xp is read before its entry is set to null. The winner gains that
                // xp plus bonusXp, then gainXp(2) runs.
                if (fleets[activeFleet].units[anchorSlot].hp <= 0) {
                    int location[] = new int[2];
                    toGridCell(targetPos[0], targetPos[1], location);
                    setTile(location[1], location[0], -1, 0);

                    fleets[activeFleet].units[activeUnit].xp +=
                            fleets[activeFleet].units[anchorSlot].xp + fleets[activeFleet].units[anchorSlot].bonusXp;
                    fleets[activeFleet].units[activeUnit].gainXp(2);
                    fleets[activeFleet].units[anchorSlot] = null;
                    alertLevel = 1;
                }
            } else if (attackPhase2 == 2) {



                if (fleets[activeFleet].units[anchorSlot].slots[attackerSlot].splash) {
                    if (fleets[activeFleet].units[activeUnit].stun > 0) {
                        d = fleets[activeFleet].units[anchorSlot].slots[attackerSlot].type * 2;
                    } else {
                        d = fleets[activeFleet].units[anchorSlot].slots[attackerSlot].type;
                    }
                } else {
                    d = fleets[activeFleet].units[anchorSlot].slots[attackerSlot].type;
                }
                fleets[activeFleet].units[activeUnit].hp -= d;



                healthBars[1][2] = fleets[activeFleet].units[activeUnit].hp;

                if (healthBars[1][2] <= 0) {
                    healthBars[1][2] = 0;
                }
                /* check unit death */

                if (fleets[activeFleet].units[activeUnit].hp <= 0) {
                    int location[] = new int[2];
                    toGridCell(targetPos[0], targetPos[1], location);
                    setTile(location[1], location[0], -1, 0);

                    fleets[activeFleet].units[anchorSlot].xp +=
                            fleets[activeFleet].units[activeUnit].xp + fleets[activeFleet].units[activeUnit].bonusXp;
                    fleets[activeFleet].units[anchorSlot].gainXp(2);
                    fleets[activeFleet].units[activeUnit] = null;
                    alertLevel = 1;
                }
            }
        } else if (side == 1) {
            int d2;
            if (attackPhase2 == 0) {
                /* side is 1 */
                if (fleets[activeFleet].units[activeUnit] != null) {
                    if (fleets[activeFleet].units[anchorSlot].slots[attackerSlot].splash) {
                        if (fleets[activeFleet].units[activeUnit].stun > 0) {
                            d2 = fleets[activeFleet].units[anchorSlot].slots[attackerSlot].type * 2;
                        } else {
                            d2 = fleets[activeFleet].units[anchorSlot].slots[attackerSlot].type;
                        }
                    } else {
                        d2 = fleets[activeFleet].units[anchorSlot].slots[attackerSlot].type;
                    }
                    fleets[activeFleet].units[activeUnit].hp -= d2;



                    healthBars[0][2] = fleets[activeFleet].units[activeUnit].hp;

                    if (healthBars[0][2] <= 0) {
                        healthBars[0][2] = 0;
                    }

                }


                // For side 1 the killed unit's cell is taken from moveCursor, not targetPos.
                if (fleets[activeFleet].units[activeUnit].hp <= 0) {
                    int location[] = new int[2];
                    toGridCell(moveCursor[0], moveCursor[1], location);
                    setTile(location[1], location[0], -1, 0);

                    fleets[activeFleet].units[anchorSlot].xp +=
                            fleets[activeFleet].units[activeUnit].xp + fleets[activeFleet].units[activeUnit].bonusXp;
                    fleets[activeFleet].units[anchorSlot].gainXp(2);
                    fleets[activeFleet].units[activeUnit] = null;
                    alertLevel = 1;
                }
            } else if (attackPhase2 == 2) {
                if (fleets[activeFleet].units[anchorSlot] != null) {
                    if (fleets[activeFleet].units[activeUnit].slots[attackUnit].splash) {
                        if (fleets[activeFleet].units[anchorSlot].stun > 0) {
                            d2 = fleets[activeFleet].units[activeUnit].slots[attackUnit].type * 2;
                        } else {
                            d2 = fleets[activeFleet].units[activeUnit].slots[attackUnit].type;
                        }
                    } else {
                        d2 = fleets[activeFleet].units[activeUnit].slots[attackUnit].type;
                    }
                    fleets[activeFleet].units[anchorSlot].hp -= d2;

                    healthBars[0][2] = fleets[activeFleet].units[anchorSlot].hp;





                    if (healthBars[0][2] <= 0) {
                        healthBars[0][2] = 0;
                    }

                }
                /* check unit death */

                if (fleets[activeFleet].units[anchorSlot].hp <= 0) {
                    int location[] = new int[2];
                    toGridCell(moveCursor[0], moveCursor[1], location);
                    setTile(location[1], location[0], -1, 0);

                    fleets[activeFleet].units[activeUnit].xp +=
                            fleets[activeFleet].units[anchorSlot].xp + fleets[activeFleet].units[anchorSlot].bonusXp;
                    fleets[activeFleet].units[activeUnit].gainXp(2);
                    fleets[activeFleet].units[anchorSlot] = null;
                    alertLevel = 1;
                }
            }
        }



    }
}
