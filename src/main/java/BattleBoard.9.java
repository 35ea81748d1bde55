import java.util.Random;

class BattleBoard {

    Sprite cursor;
    Unit activeUnit2;
    /**
     * Five lanes of up to 8 units each; lane i moves together with enemyPath[i], enemyPos[i] and
     * attackRange[i].
     */
    Unit[][] enemies = new Unit[5][8];
    Random random = new Random();
    /**
     * placeUnits reads this table as coordinate pairs, with the odd index as x and the even index
     * as y.
     */
    byte[] buildCosts = {3, 4, 4, 4, 2, 4, 4, 3, 3, 3, 4, 5, 3, 5, 2, 3, 2, 5};
    boolean animating = false;
    int cursorX;
    int cursorY;
    int cursorY2;
    int scrollX;
    int scrollY;
    int cursorX2;
    byte phase = -1;
    byte moveTicks = -1;
    int counter2 = 0;
    byte cursorMode2 = 0;
    byte currentPlayer;
    byte fuel;
    byte enemySide;
    byte allySide;
    int[][] costs;
    boolean flagBj = false;
    static int credits = 0;
    Unit[][] groups;
    byte[] groupDone;
    static int roundPhase;
    static int lastRoundPhase;
    int lastBonus = 0;
    int phaseTicks = 0;
    int[] currentPos = new int[2];
    int[] bonuses = new int[2];
    static final byte maxFleets = 21;
    /**
     * The loops over fleets.length dereference every entry, so all maxFleets slots must hold a
     * Fleet.
     */
    Fleet[] fleets = new Fleet[maxFleets];
    Unit[] buildings = new Unit[8];
    /**
     * enemyPath[i] is the lane's current point and enemyPos[i] its target; attackRange[i] == 1
     * marks the lane as moving.
     */
    int[][] enemyPos = new int[5][2], enemyPath = new int[5][2];
    byte[] attackRange = new byte[5];
    byte bonusLevel = 0, activeFleet = -1, activeFleetNext = -1;
    byte caseType;
    /**
     * 0 means an empty tile, so unit ids written here must be positive.
     */
    int[][] hitMap = new int[8][8];
    /**
     * Only meaningful where hitMap is above 0; getTileTeam reports -1 elsewhere.
     */
    byte[][] ownerGrid = new byte[8][8];
    boolean canBuild = true, firstRun = true;
    int counter;
    byte mapType;
    boolean confirmed = false;
    static final String[] actionNames = {"建造", "修理", "武装", "销毁"};

    // Movement
    private void updateMoves() {
        // Position
        if (cursorMode2 == 1) {
            // Scroll
            if (currentPos[0] > bonuses[0]) {
                // Steps 3 units per call and clamps so it never overshoots: from 10 toward 5 it
                // goes 7, then 4, clamped to 5.
                currentPos[0] -= 3;
                if (currentPos[0] < bonuses[0]) {
                    currentPos[0] = bonuses[0];
                }
            } else if (currentPos[0] < bonuses[0]) {
                currentPos[0] += 3;
                if (currentPos[0] > bonuses[0]) {
                    currentPos[0] = bonuses[0];
                }
            }
            if (currentPos[1] > bonuses[1]) {
                currentPos[1] -= 3;
                if (currentPos[1] < bonuses[1]) {
                    currentPos[1] = bonuses[1];
                }
            } else if (currentPos[1] < bonuses[1]) {
                currentPos[1] += 3;
                if (currentPos[1] > bonuses[1]) {
                    currentPos[1] = bonuses[1];
                }
            }
            // Arrived
            if (currentPos[0] == bonuses[0] && currentPos[1] == bonuses[1]) {
                int fCD = 0, tmpID = 0, tmpSlot = 0, fightFleet = 0;
                boolean hitFleet = false;
                // buildings[0] must be non-null here; its owner decides whether a hit is a merge
                // or an attack.
                tmpID = buildings[0].fleetId;
                // Search hit unit
                for (int i = 0; i < fleets.length; i++) {
                    // The hit window runs from col*32-10 to (col+1)*32, both exclusive; for col 2
                    // that is 55..95. There is no break, so the last matching fleet wins.
                    if (currentPos[0] > (fleets[i].col * 32) - 10 && currentPos[0] < (fleets[i].col + 1) * 32 && currentPos[1] > (fleets[i].row * 32) - 10 && currentPos[1] < (fleets[i].row + 1) * 32) {
                        tmpID = fleets[i].id;
                        hitFleet = true;
                        tmpSlot = i;
                    }
                }
                // Fleet selected
                if ( hitFleet && fleets[tmpSlot].owner == buildings[0].owner ) {
                    // Place unit into a fleet
                    // Reset stuff
                    fCD = 0;
                    cursorMode2 = 3;
                    fleets[tmpSlot].clear();
                    // Place units
                    if ( countSlots() + fleets[tmpSlot].unitCount() < 27 ) {
                        for ( int i = 0; i < buildings.length; i++ ) {
                            if ( buildings[i] != null ) {
                                buildings[i].fleetId = fleets[tmpSlot].id;
                                buildings[i].owner = fleets[tmpSlot].owner;
                                fleets[tmpSlot].addUnit( buildings[i] );
                            }
                        }
                        clearSlots();
                        // Fresh arrays put both points back at (0,0).
                        currentPos = new int[2];
                        bonuses = new int[2];
                    } else {
                        cursorMode2 = 2;
                    }
                } else if ( hitFleet && fleets[tmpSlot].owner != buildings[0].owner ) {
                    // Attack enemy fleet
                    // Reset stuff
                    fCD = 0; fightFleet = tmpSlot;
                    firstRun = false;
                    phase = 8;
                    moveTicks = 31;
                    cursorMode2 = 3;
                    // Starting fleet
                    activeFleet = (byte) fightFleet;
                    activeFleetNext = activeFleet;
                    animating = true;
                    // Set cursor BG
                    cursorX = (fleets[activeFleetNext].col * 32) - 88;
                    cursorY2 = (fleets[activeFleetNext].row * 32) - 104;
                    cursor.x = (fleets[activeFleetNext].col * 32) + 12;
                    cursor.y = (fleets[activeFleetNext].row * 32) + 12;
                    // Scroll pos
                    scrollX = cursorX;
                    scrollY = cursorY2;
                    cursorX2 = cursor.x;
                    cursorY = cursor.y;
                    cursor.active = -1;
                    enemySide = fleets[activeFleet].owner;
                    // Who's who
                    currentPlayer = caseType;
                    allySide = enemySide;
                    fuel = currentPlayer;
                    bonusLevel = 1;
                    // Set slots
                    for ( int u = 0; u < buildings.length; u++ ) {
                        if ( buildings[u] != null ) {
                            fleets[activeFleet].addUnit( buildings[u] );
                        }
                    }
                    // Ids must be positive because hitMap treats 0 as empty: slot 0 gets id 1.
                    // Units of type above 19 get 100+slot, which keeps them apart from the low
                    // ids.
                    for (int u = 0; u < fleets[activeFleet].units.length; u++) {
                        if (fleets[activeFleet].units[u] != null) {
                            if (fleets[activeFleet].units[u].type > 19) {
                                // The byte cast keeps 100+u positive only up to u = 27.
                                fleets[activeFleet].units[u].id = (byte)(100 + u);
                                if(fleets[activeFleet].units[u].owner == caseType){
                                    fleets[activeFleet].units[u].stance = 1;
                                } else {
                                    fleets[activeFleet].units[u].stance = 3;
                                }
                            } else {
                                fleets[activeFleet].units[u].id = (byte)(u + 1);
                                fleets[activeFleet].units[u].stance = 0;
                            }
                            fleets[activeFleet].units[u].acted = false;
                        }
                    }
                    clearSlots();
                    currentPos = new int[2];
                    bonuses = new int[2];
                } else {
                    cursorMode2 = 2;
                }
            }
        }
        // Each moving lane steps one unit per axis per call toward its target.
        for (int i = 0; i < 5; i++) {
            // Movement
            if (attackRange[i] == 1) {
                if (enemyPath[i][0] > enemyPos[i][0]) {
                    enemyPath[i][0]--;
                } else if (enemyPath[i][0] < enemyPos[i][0]) {
                    enemyPath[i][0]++;
                }
                if (enemyPath[i][1] > enemyPos[i][1]) {
                    enemyPath[i][1]--;
                } else if (enemyPath[i][1] < enemyPos[i][1]) {
                    enemyPath[i][1]++;
                }
                // Arrived
                if (enemyPath[i][0] == enemyPos[i][0] && enemyPath[i][1] == enemyPos[i][1]) {
                    // If no fleet id matches, moveTo stays 0. enemies[i][0] must be non-null.
                    int moveTo = 0;
                    // Find fleet
                    for (int s = 0; s < fleets.length; s++) {
                        if (fleets[s].id == enemies[i][0].fleetId) {
                            moveTo = s;
                        }
                    }
                    // Clear unit slot
                    for (int s = 0; s < enemies[i].length; s++) {
                        // Place units into the fleet
                        if (enemies[i][s] != null) {
                            fleets[moveTo].addUnit(enemies[i][s]);
                        }
                        // Clear enemy
                        enemies[i][s] = null;
                    }
                    // Attack if not owned
                    if (fleets[moveTo].owner != caseType) {
                        // A battle starts only when the lane lands on a fleet not owned by
                        // caseType.
                        prepareUnitMove(moveTo);
                    }
                    enemyPath[i] = new int[2];
                    enemyPos[i] = new int[2];
                    attackRange[i] = 0;
                }
            }
        }
    }

    /**
     * Starts a battle on fleet newFleet with the same camera and role setup as a direct attack.
     * Here every unit of type above 19 gets stance 3, whatever its owner.
     */
    private void prepareUnitMove(int newFleet) {
        // Reset stuff
        firstRun = false;
        phase = 8;
        moveTicks = 31;
        // Starting fleet
        activeFleet = (byte)newFleet;
        activeFleetNext = activeFleet;
        animating = true;
        // Set cursor BG
        cursorX = (fleets[activeFleetNext].col * 32) - 88;
        cursorY2 = (fleets[activeFleetNext].row * 32) - 104;
        cursor.x = (fleets[activeFleetNext].col * 32) + 12;
        cursor.y = (fleets[activeFleetNext].row * 32) + 12;
        // Scroll pos
        scrollX = cursorX;
        scrollY = cursorY2;
        cursorX2 = cursor.x;
        cursorY = cursor.y;
        cursor.active = -1;
        enemySide = fleets[activeFleet].owner;
        // Who's who
        currentPlayer = caseType;
        allySide = enemySide;
        fuel = currentPlayer;
        bonusLevel = 1;
        // Set slots
        for (int u = 0; u < fleets[activeFleet].units.length; u++) {
            if (fleets[activeFleet].units[u] != null) {
                if (fleets[activeFleet].units[u].type > 19) {
                    fleets[activeFleet].units[u].id = (byte)(100 + u);
                    fleets[activeFleet].units[u].stance = 3;
                } else {
                    fleets[activeFleet].units[u].id = (byte)(u + 1);
                    fleets[activeFleet].units[u].stance = 0;
                }
                fleets[activeFleet].units[u].acted = false;
            }
        }
    }

    /**
     * Splits fl by owner and writes unit ids into hitMap from fixed coordinate tables. Friendly
     * units use buildCosts or pairs, depending on type; enemy units use corners[6].
     */
    private void placeUnits(Unit[] fl, int features1, int features2, int features3) {
        int[] counters = new int[2];
        // Count units
        for (int u = 0; u < fl.length; u++) {
            if (fl[u] != null) {
                if (fl[u].owner == features2) {
                    counters[0]++;
                } else {
                    counters[1]++;
                }
            }
        }
        // counters[1] counts every owner other than features2, but only features3 units are copied
        // in. Any other owner leaves null entries at the end of enemyUnits.
        Unit[] friendlyUnits = new Unit[counters[0]];
        Unit[] enemyUnits = new Unit[counters[1]];
        int[] friendlyCountes = new int[2];
        // Split by owner
        for (int u = 0; u < fl.length; u++) {
            if (fl[u] != null) {
                if (fl[u].owner == features2) {
                    friendlyUnits[friendlyCountes[0]] = fl[u];
                    friendlyCountes[0]++;
                }
                if (fl[u].owner == features3) {
                    enemyUnits[friendlyCountes[1]] = fl[u];
                    friendlyCountes[1]++;
                }
            }
        }
        int fleetID = 0;
        int[][] homeTile = new int[2][3];
        // Enemies
        for (int u = 0; u < friendlyCountes[1]; u++) {
            // Tier buckets are below 4, 4 to 6, and 7 and up.
            if (enemyUnits[u].tier < 4) {
                homeTile[0][0]++;
            } else if (enemyUnits[u].tier < 7) {
                homeTile[0][1]++;
            } else {
                homeTile[0][2]++;
            }
        }
        // Friendly units
        for (int u = 0; u < friendlyUnits.length; u++) {
            if (friendlyUnits[u].tier < 4) {
                homeTile[1][0]++;
            } else if (friendlyUnits[u].tier < 7) {
                homeTile[1][1]++;
            } else {
                homeTile[1][2]++;
            }
        }
        // 1 when enemies outnumber friendlies in the top tier and match or exceed them in the
        // middle tier; 3 in the mirrored case; 2 otherwise.
        if ((homeTile[0][2] > homeTile[1][2]) && (homeTile[0][1] >= homeTile[1][1])) {
            fleetID = 1;
        } else if ((homeTile[0][2] < homeTile[1][2]) && (homeTile[0][1] <= homeTile[1][1])) {
            fleetID = 3;
        } else {
            fleetID = 2;
        }
        // Set units
        int mapPos = 0, placed = 0, u = 0, cur = 0, index = 0, offset = 0;
        // Place friendly units
        for (int i = 0; i < friendlyUnits.length; i++) {
            if (friendlyUnits[i].type > 19) {
                // The table index advances only when a tile was actually written.
                if (!isTileOccupied(buildCosts[mapPos + 1], buildCosts[mapPos])) {
                    setTile(buildCosts[mapPos + 1], buildCosts[mapPos], friendlyUnits[i].owner, friendlyUnits[i].id);
                    mapPos += 2;
                }
            } else {
                if (!isTileOccupied(pairs[placed + 1], pairs[placed])) {
                    setTile(pairs[placed + 1], pairs[placed], friendlyUnits[i].owner, friendlyUnits[i].id);
                    placed += 2;
                }
            }
        }
        // Place enemy units
        for (int i = 0; i < enemyUnits.length; i++) {
            if (!isTileOccupied(corners[6][index + 1], corners[6][index])) {
                setTile(corners[6][index + 1], corners[6][index], enemyUnits[i].owner, enemyUnits[i].id);
            }
            // Unlike the friendly loop, the index advances even when the tile was taken.
            index += 2;
        }
    }

    /**
     * The block x 2..4, y 3..5 is always enterable; outside it, only occupied tiles are.
     */
    private boolean canEnter(int x, int y) {
        if (x > 1 && x < 5 && y > 2 && y < 6) {
            return true;
        } else if (hitMap[x][y] > 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isTileOccupied(int x, int y) {
        if (hitMap[x][y] > 0) {
            return true;
        } else {
            return false;
        }
    }

    private void setTile(int x, int y, int player, int tileID) {
        hitMap[x][y] = tileID;
        ownerGrid[x][y] = (byte)player;
    }

    public int getTileId(int x, int y) {
        return hitMap[x][y];
    }

    /**
     * Returns the stored owner for an occupied tile, otherwise -1.
     */
    public int getTileTeam(int x, int y) {
        byte playerID = 0;
        if (hitMap[x][y] > 0) {
            playerID = ownerGrid[x][y];
        } else {
            playerID = -1;
        }
        return playerID;
    }

    /**
     * Returns the first slot of the active fleet whose id matches the tile, or -1. activeFleet
     * must be a valid index.
     */
    public int findSlotOf(int x, int y) {
        int slotID = -1;
        for (int i = 0; i < fleets[activeFleet].units.length; i++) {
            if (fleets[activeFleet].units[i] != null) {
                if (hitMap[x][y] == fleets[activeFleet].units[i].id) {
                    slotID = i;
                    break;
                }
            }
        }
        return slotID;
    }

    /**
     * Leaves (-1,-1) in cursorMod when no tile holds unitID.
     */
    public void locateTile(int unitID, int cursorMod[]) {
        cursorMod[0] = -1;
        cursorMod[1] = -1;
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                if (hitMap[x][y] == unitID) {
                    cursorMod[0] = x;
                    cursorMod[1] = y;
                    break;
                }
            }
        }
    }

    /**
     * The unsigned shift makes the value non-negative, so the result lies in [min, max). max must
     * exceed min, or the modulo divides by zero.
     */
    public int randomRange(int min, int max) {
        int genNumber;
        genNumber = (random.nextInt() >>> 1) % (max - min) + min;
        return genNumber;
    }

    private void updateRound() {
        // Runs once per change of credits, because lastBonus is updated first.
        if(roundPhase == 0 && !canBuild){
            if(credits != lastBonus){
                lastBonus = credits;
                // Groups are only formed past 12 on counter2 and on even credit values.
                if ( counter2 > 12 && credits % 2 == 0 ) {
                    formGroups();
                }
                for (int i = 0; i < fleets.length; i++) {
                    fleets[i].reset();
                }
            }
        }
        // roundPhase and lastRoundPhase are static, so this notification is shared by all boards.
        if(roundPhase != lastRoundPhase){
            lastRoundPhase = roundPhase;
            for (int i = 0; i < fleets.length; i++) {
                fleets[i].onPhaseChange();
            }
        }
    }

    /**
     * Group states: 1 waits one call and becomes 2; 2 and 5 travel; on arrival 2 becomes 3 and 5
     * becomes 6. 3 resolves at the target, 6 rejoins the home fleet, and -1 is free. costs[i]
     * holds current x, current y, target x, target y.
     */
    private void updateGroups() {
        for (int i = 0; i < groupDone.length; i++) {
            if (groups[i][0] != null) {
                if (groupDone[i] == 1) {
                    groupDone[i] = 2;
                } else if (groupDone[i] != 2 && groupDone[i] != 5) {
                    // Arrived at target
                    if (groupDone[i] == 3) {
                        byte groupPlayer = groups[i][0].owner;
                        int fleetID = -1;
                        // Find target fleet
                        for (int s = 0; s < fleets.length; s++) {
                            // Strictly inside the fleet's 32-unit cell; the last match wins.
                            if (costs[i][0] > fleets[s].col * 32 && costs[i][0] < (fleets[s].col + 1) * 32 && costs[i][1] > fleets[s].row * 32 && costs[i][1] < (fleets[s].row + 1) * 32) {
                                if (fleets[s].owner == caseType) {
                                    // Any target fleet owned by caseType turns the arrival into a
                                    // battle.
                                    flagBj = true;
                                }
                                fleetID = s;
                            }
                        }
                        // Attack fleet
                        if (flagBj) {
                            // Reset stuff
                            phase = 8;
                            moveTicks = 31;
                            // Starting fleet
                            activeFleet = (byte) fleetID;
                            activeFleetNext = (byte) fleetID;
                            // Set cursor BG
                            cursorX = (fleets[activeFleetNext].col * 32) - 88;
                            cursorY2 = (fleets[activeFleetNext].row * 32) - 104;
                            cursor.x = (fleets[activeFleetNext].col * 32) + 12;
                            cursor.y = (fleets[activeFleetNext].row * 32) + 12;
                            // Scroll pos
                            scrollX = cursorX;
                            scrollY = cursorY2;
                            cursorX2 = cursor.x;
                            cursorY = cursor.y;
                            enemySide = groups[i][0].owner;
                            // Who's who
                            currentPlayer = caseType;
                            // Roles are the reverse of the other battle entries: caseType is the
                            // ally, the group's owner goes into fuel, and bonusLevel is 2.
                            allySide = currentPlayer;
                            fuel = enemySide;
                            bonusLevel = 2;
                            // Set slots
                            animating = true;
                            cursor.active = -1;
                            // Empty fleet
                            fleets[fleetID].clear();
                            for (int a = 0; a < groups[i].length; a++) {
                                fleets[activeFleet].addUnit(groups[i][a]);
                            }
                            for (int a = 0; a < fleets[activeFleet].units.length; a++) {
                                if (fleets[activeFleet].units[a] != null) {
                                    if (fleets[activeFleet].units[a].type > 19) {
                                        fleets[activeFleet].units[a].id = (byte) (100 + a);
                                        if(fleets[activeFleet].units[a].owner == caseType){
                                            fleets[activeFleet].units[a].stance = 1;
                                        }
                                    } else {
                                        fleets[activeFleet].units[a].id = (byte) (a + 1);
                                        fleets[activeFleet].units[a].stance = 0;
                                    }
                                }
                            }
                            // Reset position
                            resetGroup(i);
                        } else if (groupPlayer == fleets[fleetID].owner) {
                            // Place units in fleet
                            fleets[fleetID].clear();
                            for (int a = 0; a < groups[i].length; a++) {
                                if (groups[i][a] != null) {
                                    fleets[fleetID].addUnit(groups[i][a]);
                                }
                            }
                            resetGroup(i);
                        } else {
                            int gPower = 0;
                            int fPower = 0;
                            int fleetID2 = 0;
                            // Calc group power
                            for (int a = 0; a < groups[i].length; a++) {
                                if (groups[i][a] != null) {
                                    gPower = gPower + groups[i][a].power;
                                }
                            }
                            // Calc fleet power
                            for (int a = 0; a < fleets.length; a++) {
                                if (costs[i][0] > fleets[a].col * 32 && costs[i][0] < (fleets[a].col * 32) + 32 && costs[i][1] > fleets[a].row * 32 && costs[i][1] < (fleets[a].row * 32) + 32) {
                                    int maxUnits = countOccupied(a);
                                    for (int u = 0; u < maxUnits; u++) {
                                        if (fleets[a].units[u] != null) {
                                            fPower = fPower + fleets[a].units[u].power;
                                        }
                                    }
                                    fleetID2 = a;
                                }
                            }
                            // Attack fleet
                            if (gPower + 2500 > fPower) {
                                int freeGroup = -1;
                                // Send units to other friendly fleets
                                for (int j = 0; j < groupDone.length; j++) {
                                    // Takes the first group with state below 1.
                                    if (groupDone[j] < 1 && freeGroup < 0) {
                                        freeGroup = j;
                                    }
                                }
                                if (freeGroup > -1) {
                                    groups[freeGroup] = new Unit[8];
                                    for(int f = 0; f < fleets.length; f++){
                                        // The escape target is the last other fleet with the
                                        // defender's owner.
                                        if(fleets[f].owner == fleets[fleetID2].owner && fleetID2 != f){
                                            costs[freeGroup][0] = costs[i][2];
                                            costs[freeGroup][1] = costs[i][3];
                                            costs[freeGroup][2] = (fleets[f].col * 32) + 10;
                                            costs[freeGroup][3] = (fleets[f].row * 32) + 10;
                                            groupDone[freeGroup] = 1;
                                        }
                                    }
                                    if (groupDone[freeGroup] == 1 && fPower > 0) {
                                        int ships = 0;
                                        for (int s = 0; s < fleets[fleetID2].units.length; s++) {
                                            // At most 8 defenders leave, and only units of type
                                            // below 20.
                                            if (ships < groups[freeGroup].length) {
                                                if (fleets[fleetID2].units[s] != null && fleets[fleetID2].units[s].type < 20) {
                                                    groups[freeGroup][ships] = fleets[fleetID2].units[s];
                                                    ships++;
                                                }
                                            }
                                        }
                                        // With no unit to carry, the reserved group is freed at
                                        // once.
                                        if(ships < 1){
                                            resetGroup(freeGroup);
                                        }
                                    }
                                }
                                // The defenders' slots are emptied before the attackers move in.
                                for (int u = 0; u < fleets[fleetID2].units.length; u++) {
                                    fleets[fleetID2].units[u] = null;
                                }
                                for (int u = 0; u < groups[i].length; u++) {
                                    fleets[fleetID2].addUnit(groups[i][u]);
                                }
                                // The fleet changes hands to the attacking owner.
                                fleets[fleetID2].owner = groups[i][0].owner;
                                fleets[fleetID2].clear();
                                fleets[fleetID2].setStatus( 2);
                                decayStats(fleetID2);
                                resetGroup(i);
                            } else {
                                if(groups[i][0] != null){
                                    // Failed groups of owner 2 disband; all others head home.
                                    if(groups[i][0].owner == 2){
                                        resetGroup(i);
                                    } else {
                                        sendGroupBack(i);
                                    }
                                }
                            }
                        }
                    } else if (groupDone[i] == 6) {
                        // Merges the group into the fleet whose id matches its first unit's
                        // fleetId.
                        for (int s = 0; s < fleets.length; s++) {
                            if (fleets[s].id == groups[i][0].fleetId) {
                                for (int a = 0; a < groups[i].length; a++) {
                                    fleets[s].addUnit(groups[i][a]);
                                }
                            }
                        }
                        resetGroup(i);
                    }
                } else {
                    // Update position
                    if (costs[i][0] > costs[i][2]) {
                        costs[i][0]--;
                    } else if (costs[i][0] < costs[i][2]) {
                        costs[i][0]++;
                    }
                    if (costs[i][1] > costs[i][3]) {
                        costs[i][1]--;
                    } else if (costs[i][1] < costs[i][3]) {
                        costs[i][1]++;
                    }
                    // Arrival
                    if (costs[i][0] == costs[i][2] && costs[i][1] == costs[i][3]) {
                        // A returning group (5) ends in 6 to rejoin home; any other arrival ends
                        // in 3.
                        if (groupDone[i] == 5) {
                            groupDone[i] = 6;
                        } else {
                            groupDone[i] = 3;
                        }
                    }
                }
            }
        }
    }

    /**
     * Frees a slot: an empty 8-unit group, state -1, zeroed coordinates.
     */
    private void resetGroup(int groupID) {
        groups[groupID] = new Unit[8];
        groupDone[groupID] = -1;
        costs[groupID] = new int[4];
    }

    /**
     * Sends the group from its last target to its home fleet, for example (138, 42) for col 4, row
     * 1. It only does so when that fleet still has the group's owner; otherwise the group is
     * freed.
     */
    private void sendGroupBack(int groupID) {
        boolean ret = false;
        for ( int f = 0; f < fleets.length; f++ ) {
            if (groups[groupID][0] != null && fleets[f].id == groups[groupID][0].fleetId && fleets[f].owner == groups[groupID][0].owner) {
                costs[groupID][0] = costs[groupID][2];
                costs[groupID][1] = costs[groupID][3];
                costs[groupID][2] = (fleets[f].col * 32) + 10;
                costs[groupID][3] = (fleets[f].row * 32) + 10;
                groupDone[groupID] = 5;
                ret = true;
            }
        }
        if ( !ret ) {
            resetGroup( groupID );
        }
    }
}
