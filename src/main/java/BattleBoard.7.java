class BattleBoard
{
    Board board;
    Cursor battleCursor;
    byte[] flags = new byte[4];
    byte difficulty;
    byte caseType;
    static final String[] SHIP_ACTIONS = {"\u5efa\u9020", "\u4fee\u7406", "\u6b66\u88c5", "\u9500\u6bc1"};
    static final short[] SCORE_LEVELS = {50, 100, 150, 220, 350, 450, 600, 750, 999};
    Fleet[] fleets = new Fleet[21];
    boolean busy = false;
    byte phase = -1;
    byte subPhase = -1;
    boolean cancelling = false;
    String[][] tableRows;
    boolean[] rowChecked;
    String[] detailLabels;
    String goldText;
    byte[] buffer;
    int tileDirty = -1;
    byte[] listIndices;
    byte[] equipIndex;
    byte listColumn;
    byte selectedIndex;
    byte menuMode;
    byte[] rowFlags;
    Unit[] unitSlots = new Unit[8];
    byte stepIndex;
    byte currentPlayer;
    String messageText = "";
    byte[] iconBytes;
    int[] gridPos = new int[2];
    byte anchorSlot = 0;
    byte activeUnit = 0;
    byte attackPhase2 = 0;
    byte activeFleet = -1;
    String[] detailLines;
    String extraText = "";
    String[] detailValues = new String[6];
    byte detailCount;
    byte detailType;
    int attackSub = 0;
    byte attackState = 0;
    int tick = 0;
    byte selectedOption = 0;
    Unit currentUnit;
    int itemindex = -1;
    int aiUnitCount = 0;
    int[] extraIndex;

    public void finishStep()
    {
        if (phase == 40 && flags[0] == 1) {
            board.setMode(2);
        }
        // attackPhase2 0 finishes the player's activeUnit. attackPhase2 2 finishes the AI unit at
        // anchorSlot and clears attackState.
        if (attackPhase2 == 0) {
            if (fleets[activeFleet].units[activeUnit] != null) {
                fleets[activeFleet].units[activeUnit].state = 2;
                fleets[activeFleet].units[activeUnit].ready = false;
            }
        } else if (attackPhase2 == 2) {
            if (fleets[activeFleet].units[anchorSlot] != null) {
                fleets[activeFleet].units[anchorSlot].state = 2;
                fleets[activeFleet].units[anchorSlot].ready = false;
            }
            attackState = 0;
        }
        // Grid cell to pixels with 22-pixel tiles, e.g. cell (3, 5) gives (66, 110).
        battleCursor.x = gridPos[0] * 22;
        battleCursor.y = gridPos[1] * 22;
        battleCursor.active = 11;
        // Phase 35 is the state processNextMove waits for before handling the next AI unit.
        phase = 35;
        tileDirty = -1;
        board.firstFrame = 0;
    }

    private void setUnitStates(int mode)
    {
        int i;
        // Mode 1 activates the current player's units of kind below 20. Mode 2 finishes them and
        // hands the turn to the other side's units.
        if (mode == 1) {
            for (i = 0; i < fleets[activeFleet].units.length; i++) {
                if (fleets[activeFleet].units[i] != null && fleets[activeFleet].units[i].side == currentPlayer && fleets[activeFleet].units[i].kind < 20) {
                    fleets[activeFleet].units[i].state = 1;
                }
            }
        } else if (mode == 2) {
            for (i = 0; i < fleets[activeFleet].units.length; i++) {
                if (fleets[activeFleet].units[i] != null && fleets[activeFleet].units[i].side == currentPlayer && fleets[activeFleet].units[i].kind < 20) {
                    fleets[activeFleet].units[i].state = 2;
                    fleets[activeFleet].units[i].ready = false;
                }
            }
            collectAiUnits();
        }
        else if (mode == 0) {
            // Mode 0 sets every kind below 20 to state 0. Kinds 20 and up become state 1 for the
            // current player and state 3 otherwise.
            for (i = 0; i < fleets[activeFleet].units.length; i++) {
                if (fleets[activeFleet].units[i] != null) {
                    if (fleets[activeFleet].units[i].kind > 19) {
                        if (fleets[activeFleet].units[i].side == currentPlayer) {
                            fleets[activeFleet].units[i].state = 1;
                        }
                        else {
                            fleets[activeFleet].units[i].state = 3;
                        }
                    }
                    else {
                        fleets[activeFleet].units[i].state = 0;
                    }
                }
            }
        }
    }

    // Converts a pixel position into a cell of the 8x8 grid of 22-pixel tiles.
    private void toGridCell(int px, int py, int[] cell)
    {
        int x = px;
        int y = py;
        // A coordinate outside 0 to 175 matches no tile and leaves the cell's previous value,
        // which is then clamped to 0 to 7.
        for (int k = 0; k < 8; k++) {
            if ((x >= k * 22) && (x < (k + 1) * 22)) {
                cell[0] = k;
            }
            if ((y >= k * 22) && (y < (k + 1) * 22)) {
                cell[1] = k;
            }
        }
        if (cell[0] < 0) {
            cell[0] = 0;
        }
        if (cell[0] > 7) {
            cell[0] = 7;
        }
        if (cell[1] < 0) {
            cell[1] = 0;
        }
        if (cell[1] > 7) cell[1] = 7;
    }

    private void loadDetails(int mode)
    {
        switch (mode)
        {
        case 0:
            break;
        case 1:
            // Unlike case 100, this case needs activeFleet to be set already. typeIndex is 1-based
            // into labelList.
            detailCount = fleets[activeFleet].size;
            detailType = fleets[activeFleet].type;
            extraText = labelList[(fleets[activeFleet].typeIndex - 1)];
            detailValues[0] = String.valueOf(fleets[activeFleet].strength);
            detailValues[1] = String.valueOf(fleets[activeFleet].morale);
            detailValues[2] = String.valueOf(fleets[activeFleet].supply);
            detailValues[3] = String.valueOf(fleets[activeFleet].countReady());
            detailValues[4] = String.valueOf(fleets[activeFleet].countAlive());
            detailValues[5] = String.valueOf(fleets[activeFleet].gold);
            break;
        case 100:
            if (activeFleet > -1) {
                detailCount = fleets[activeFleet].size;
                detailType = fleets[activeFleet].type;
                extraText = labelList[(fleets[activeFleet].typeIndex - 1)];
                detailValues[0] = String.valueOf(fleets[activeFleet].strength);
                detailValues[1] = String.valueOf(fleets[activeFleet].morale);
                detailValues[2] = String.valueOf(fleets[activeFleet].supply);
                detailValues[3] = String.valueOf(fleets[activeFleet].countReady());
                detailValues[4] = String.valueOf(fleets[activeFleet].countAlive());
                detailValues[5] = String.valueOf(fleets[activeFleet].gold);
            }
            break;
        }
    }

    // Collects enemy fleets within the difficulty's range and sorts them by squared distance.
    private void collectNearby(int fleetIndex, int[][] nearby, int extra)
    {
        int i = 0;
        int j = 0;
        int k = 0;

        for (int m = 0; m < fleets.length; m++) {
            // Skips the fleet itself, fleets of the same type, and fleets with typeIndex 21 or
            // more.
            if ((fleetIndex == m) || (fleets[fleetIndex].type == fleets[m].type) || (fleets[m].typeIndex >= 21)) continue;
            // Squared distance, e.g. dx 3 and dy 4 give 25, which is within the difficulty 1 limit
            // of 150.
            k = (abs(fleets[fleetIndex].x - fleets[m].x) * abs(fleets[fleetIndex].x - fleets[m].x) + abs(fleets[fleetIndex].y - fleets[m].y) * abs(fleets[fleetIndex].y - fleets[m].y));
            if ((difficulty == 1) && (k < 150)) {
                nearby[m][0] = m;
                nearby[m][1] = k;
            }
            else if ((difficulty == 2) && (k < 200)) {
                nearby[m][0] = m;
                nearby[m][1] = k;
            }
            else if ((difficulty == 3) && (k < 250)) {
                nearby[m][0] = m;
                nearby[m][1] = k;
            }
            else {
                // Limits are 150, 200, 250 and 350 for difficulty 1 to 4. Any other difficulty
                // collects nothing.
                if ((difficulty != 4) || (k >= 350)) continue;
                nearby[m][0] = m;
                nearby[m][1] = k;
            }
        }

        // Sorts by distance in ascending order. Unfilled slots keep distance 0 and end up in
        // front.
        for (int m = 0; m < fleets.length; m++) {
            for (int n = m + 1; n < fleets.length; n++)
                if (nearby[m][1] > nearby[n][1]) {
                    j = nearby[m][0];
                    i = nearby[m][1];
                    nearby[m][0] = nearby[n][0];
                    nearby[m][1] = nearby[n][1];
                    nearby[n][0] = j;
                    nearby[n][1] = i;
                }
        }
    }

    // Picks an action for the fleet: action[0] is the kind, action[1] its strength, action[2] the target fleet.
    private boolean chooseAction(int fleetIndex, int[] action, int extra)
    {
        try
        {
            int[][] nearby = new int[21][2];
            int i = 0;
            int j = 0;
            int k = 0;
            int l = 0;
            int i1 = 0;
            int i2 = 0;

            collectNearby(fleetIndex, nearby, extra);

            // Difficulty 1 to 4 selects HOSTILE_HIT row 0 to 3. Any exception, including a
            // difficulty outside those rows, makes the method return false.
            i2 = difficulty - 1;

            int m = countOccupied(fleetIndex);
            for (int n = 0; n < nearby.length; n++) {
                // Zero marks a slot collectNearby left unfilled. After sorting, these come first,
                // so the first non-zero entry is the nearest target.
                if (nearby[n][1] == 0) continue;
                int i3 = countOccupied(nearby[n][0]);
                action[1] = 0;
                // A target holding 2 or fewer units is always tried first. The roll is matched
                // against increasing thresholds, and a roll above the last one gives strength 0
                // and no action.
                if (i3 <= 2) {
                    action[0] = 6;
                    k = unitRoll(0, 120);
                    if (k <= HOSTILE_HIT[i2][0]) {
                        action[1] = 1;
                    }
                    else if (k <= HOSTILE_HIT[i2][1]) {
                        action[1] = 2;
                    }
                    else if (k <= HOSTILE_HIT[i2][2]) {
                        action[1] = 3;
                    }
                    else if (k <= HOSTILE_HIT[i2][3]) {
                        action[1] = 4;
                    }
                    // Only the nearest qualifying target is ever used, because each branch returns
                    // whether or not the roll succeeds.
                    if (action[1] < 1) return false;
                    action[2] = nearby[n][0];
                    return true;
                }
                if (m >= 8) {
                    action[0] = 5;
                    i = unitRoll(0, 150);
                    if (i <= HOSTILE_HIT[i2][4]) {
                        action[1] = 1;
                    }
                    else if (i <= HOSTILE_HIT[i2][5]) {
                        action[1] = 2;
                    }
                    else if (i <= HOSTILE_HIT[i2][6]) {
                        action[1] = 3;
                    }
                    else if (i < HOSTILE_HIT[i2][7]) {
                        action[1] = 4;
                    }
                    if (action[1] < 1) return false;
                    action[2] = nearby[n][0];
                    return true;
                }
                if (i3 <= 8) {
                    action[0] = 4;
                    j = unitRoll(0, 60);
                    if (j <= HOSTILE_HIT[i2][8]) {
                        action[1] = 3;
                    }
                    else if (j <= HOSTILE_HIT[i2][9]) {
                        action[1] = 4;
                    }
                    if (action[1] < 1) return false;
                    action[2] = nearby[n][0];
                    return true;
                }
                if ((m >= 11) && (m < 14)) {
                    action[0] = 3;

                    l = unitRoll(0, 100);
                    if (l <= HOSTILE_HIT[i2][10]) {
                        action[1] = 3;
                    }
                    else if (l <= HOSTILE_HIT[i2][11]) {
                        action[1] = 4;
                    }
                    if (action[1] < 1) return false;
                    action[2] = nearby[n][0];
                    return true;
                }
                if (m >= 14) {
                    action[0] = 2;
                    i1 = unitRoll(0, 160);
                    if (i1 <= HOSTILE_HIT[i2][12]) {
                        action[1] = 3;
                    }
                    else if (i1 <= HOSTILE_HIT[i2][13]) {
                        action[1] = 4;
                    }
                    if (action[1] < 1) return false;
                    action[2] = nearby[n][0];
                    return true;
                }
            }
        }
        catch (Exception ex)
        {
            return false;
        }
        return false;
    }

    private void collectAiUnits()
    {
        // Two passes: the first counts non-caseType units to size extraIndex, and the second fills
        // it and clears each unit's state and ready flag.
        for (int j = 0; j < fleets[activeFleet].units.length; j++) {
            if ((fleets[activeFleet].units[j] == null) || (fleets[activeFleet].units[j].side == caseType)) continue;
            aiUnitCount++;
        }

        extraIndex = new int[aiUnitCount];

        aiUnitCount = 0;
        for (int j = 0; j < fleets[activeFleet].units.length; j++) {
            if ((fleets[activeFleet].units[j] == null) || (fleets[activeFleet].units[j].side == caseType)) continue;
            extraIndex[aiUnitCount] = j;
            aiUnitCount++;

            fleets[activeFleet].units[j].state = 0;

            fleets[activeFleet].units[j].ready = false;
        }

        // Restarts processNextMove at the first collected unit.
        itemindex = 0;
    }

    private void markHumanUnits()
    {
        for (int i = 0; i < fleets[activeFleet].units.length; i++)
            if ((fleets[activeFleet].units[i] != null) && (fleets[activeFleet].units[i].side == caseType)) {
                if (fleets[activeFleet].units[i].kind > 19)
                    fleets[activeFleet].units[i].state = 1;
                else {
                    fleets[activeFleet].units[i].state = 0;
                }
                fleets[activeFleet].units[i].ready = false;
            }
    }

    private void processNextMove()
    {
        // Handles at most one AI unit per call, and only during phase 35 of the AI turn with no
        // confirmation or attack sub-step pending. A unit that is already ready is not advanced
        // past here.
        if ((attackPhase2 != 2) || (phase != 35) || (board.confirmed != -1) || (attackSub != 0) || (itemindex >= aiUnitCount) || (fleets[activeFleet].units[extraIndex[itemindex]].ready)) {
            return;
        }
        Unit unit = fleets[activeFleet].units[extraIndex[itemindex]];
        int[] tile = new int[2];
        locateTile(unit.cell, tile);

        // A unit whose cell maps to no tile is skipped without changing its state.
        if ((tile[1] < 0) || (tile[0] < 0)) {
            itemindex += 1;
            return;
        }
        if (planAttack(unit, tile[1], tile[0])) {
            itemindex += 1;
            return;
        }
        // A successful move keeps itemindex on the same unit, so it is offered planAttack and
        // planMove again on a later call until it stops moving.
        if (planMove(unit, tile[1], tile[0])) {
            return;
        }
        // No attack or move was possible, so the unit is marked finished and the turn passes to
        // the next unit.
        fleets[activeFleet].units[extraIndex[itemindex]].state = 2;
        fleets[activeFleet].units[extraIndex[itemindex]].ready = false;
        itemindex += 1;
    }

    private void buildActionMenu()
    {
        battleCursor.active = 6;
        board.resetScroll();
        battleCursor.x = 0;
        battleCursor.y = 25;
        int i = 0;
        int j = 0;
        int k = 0;
        int[] options = new int[30];

        int m = 0;
        fleets[activeFleet].resetMoves();

        // Fleet types other than 0, 1 and 3 get no unit rows here.
        if (fleets[activeFleet].type == 0)
            k = countOccupied2(0, fleets[activeFleet].options, options);
        else if (fleets[activeFleet].type == 1)
            k = countOccupied2(1, fleets[activeFleet].options, options);
        else if (fleets[activeFleet].type == 3) {
            k = countOccupied2(3, fleets[activeFleet].options, options);
        }

        // A damaged fleet gets one extra row for its repair unit.
        if (fleets[activeFleet].countAlive() < fleets[activeFleet].size) {
            k++;
            m = 1;
        }

        tableRows = new String[k][3];
        iconBytes = new byte[k];
        rowChecked = new boolean[tableRows.length];
        listIndices = new byte[tableRows.length];
        detailLabels = new String[3];
        selectedIndex = 0;
        for (int n = 0; n < tableRows.length; n++) {
            if (m != 0)
            {
                if (n < tableRows.length - 1)
                {
                    tableRows[n][0] = unitNames[options[n]];
                    // Columns are name, cost (stat 5) and stat 4. iconBytes and listIndices run
                    // parallel to the rows.
                    tableRows[n][1] = String.valueOf(unitStats[options[n]][5]);
                    tableRows[n][2] = String.valueOf(unitStats[options[n]][4]);
                    iconBytes[n] = (byte)unitStats[options[n]][6];
                    rowChecked[n] = false;
                    listIndices[n] = (byte)options[n];
                } else if (n == tableRows.length - 1)
                {
                    if (fleets[activeFleet].type == 0) {
                        tableRows[n][0] = unitNames[21];
                        tableRows[n][1] = String.valueOf(unitStats[21][5]);
                        tableRows[n][2] = String.valueOf(unitStats[21][4]);
                        iconBytes[n] = (byte)unitStats[21][6];
                        rowChecked[n] = false;
                        listIndices[n] = 21;
                    }
                    else {
                        tableRows[n][0] = unitNames[20];
                        tableRows[n][1] = String.valueOf(unitStats[20][5]);
                        tableRows[n][2] = String.valueOf(unitStats[20][4]);
                        iconBytes[n] = (byte)unitStats[20][6];
                        rowChecked[n] = false;
                        listIndices[n] = 20;
                    }
                }
            }
            else {
                tableRows[n][0] = unitNames[options[n]];
                tableRows[n][1] = String.valueOf(unitStats[options[n]][5]);
                tableRows[n][2] = String.valueOf(unitStats[options[n]][4]);
                iconBytes[n] = (byte)unitStats[options[n]][6];
                rowChecked[n] = false;
                listIndices[n] = (byte)options[n];
            }
        }
        for (int n = 0; n < 3; n++) {
            detailLabels[n] = optionTable[0][n];
        }
        goldText = String.valueOf(fleets[activeFleet].gold);
    }

    private void openUpgradeMenu()
    {
        listColumn = 1;
        byte b = iconBytes[selectedIndex];
        fleets[activeFleet].selectedUnit = listIndices[selectedIndex];

        goldText = String.valueOf(fleets[activeFleet].gold);
        // Not enough gold for the chosen unit.
        if (unitStats[listIndices[selectedIndex]][5] > fleets[activeFleet].gold) {
            cancelling = true;
            phase = 15;
            battleCursor.active = -1;
            return;
        }

        fleets[activeFleet].resetMoves();

        int[] candidates = new int[27];
        markCandidates(b, fleets[activeFleet].level, candidates);

        detailLines = new String[6];
        detailLines[0] = tableRows[selectedIndex][0];
        detailLines[1] = String.valueOf(tableRows[selectedIndex][2]);
        detailLines[2] = String.valueOf(tableRows[selectedIndex][1]);

        // tableRows is replaced here, so the three detailLines above must be copied from the old
        // unit row first. Moving them below this line would read the new, empty table.
        tableRows = new String[candidates.length][5];

        detailLabels = new String[5];
        equipIndex = new byte[tableRows.length];
        rowChecked = new boolean[tableRows.length];
        rowFlags = new byte[tableRows.length];
        selectedIndex = 0;
        // One row is built per shipStats2 entry, but tableRows has candidates.length (27) rows, so
        // shipStats2 must not be longer than 27.
        for (int i = 0; i < shipStats2.length; i++) {
            // A row is available only when candidates[i] equals its own index. Entries
            // markCandidates leaves untouched stay 0, so row 0 counts as available unless another
            // value is written there.
            if (i == candidates[i]) {
                tableRows[i][0] = weaponNames[i];
                tableRows[i][1] = String.valueOf(shipStats2[i][0]);
                tableRows[i][2] = String.valueOf(shipStats2[i][2]);
                tableRows[i][3] = String.valueOf(shipStats2[i][3]);
                tableRows[i][4] = String.valueOf(shipStats2[i][4]);
                equipIndex[i] = (byte)candidates[i];
                // Unavailable weapons still get a row with their name, "--" stats and equipIndex
                // -1, so row positions always match weapon indices.
                rowFlags[i] = -1; } else {
                tableRows[i][0] = weaponNames[i];
                tableRows[i][1] = "  --";
                tableRows[i][2] = "  --";
                tableRows[i][3] = "  --";
                tableRows[i][4] = "  --";
                equipIndex[i] = -1;
                rowFlags[i] = -1;
            }
            rowChecked[i] = false;
        }
        for (int i = 0; i < detailLabels.length; i++)
            detailLabels[i] = optionTable[11][i];
    }

    private void buildSquadList()
    {
        // Units are read from slot 0 upward, one per counted unit, so the occupied slots must be
        // the leading ones.
        tableRows = new String[countOccupied(activeFleet)][4];
        rowChecked = new boolean[tableRows.length];
        detailLabels = new String[4];
        goldText = String.valueOf(fleets[activeFleet].gold);
        buffer = new byte[tableRows.length];
        battleCursor.active = 6;
        selectedIndex = 0;
        listColumn = 1;
        for (int i = 0; i < tableRows.length; i++) {
            Unit unit = fleets[activeFleet].units[i];
            tableRows[i][0] = unitNames[unit.kind];
            tableRows[i][1] = String.valueOf(unit.attack);
            tableRows[i][2] = String.valueOf(unit.defense);
            tableRows[i][3] = String.valueOf(unit.range);
            rowChecked[i] = false;
            buffer[i] = unit.stance;
        }
        for (int i = 0; i < detailLabels.length; i++)
            detailLabels[i] = optionTable[6][i];
    }
}
