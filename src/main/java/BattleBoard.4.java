import java.io.DataInputStream;
import java.io.InputStream;

class BattleBoard {

    Sprite cursor;
    byte difficulty;                        // 关卡
    byte caseType;                          // 当前阵营
    int amount;
    byte[] BUILD_COSTS = { 3, 4, 4, 4, 2, 4, 4, 3, 3, 3,
                           4, 5, 3, 5, 2, 3, 2, 5 };
    final static String[] typeNames = { "战舰", "母舰", "战+母" };
    final static String[] actionNames = { "建造", "修理", "武装", "销毁" };
    final static byte[][] linkTable = { { 0, 5, 10 }, { -1, -1, 11 }, { 1, 6, -1 }, { -1, -1, 12 }, { 2, 7, -1 },
            { -1, -1, 13 }, { 3, 8, -1 }, { -1, -1, 14 }, { 4, 9, 15 } };
    final static byte[][] gridLinks = { { 0, 1, 14, -1 }, { 2, 6, 12, 15 }, { -1, 3, -1, -1 }, { 13, 7, -1, -1 },
            { 22, 4, 17, -1 }, { 23, 8, 20, -1 }, { 24, 9, 19, 5 }, { 25, 10, 18, -1 }, { 26, 11, 16, 21 } };
    Tile[][] gridCells = new Tile[20][18];
    Fleet[] fleets = new Fleet[21];
    int cursorX;
    int cursorY2;
    byte dayPhase;
    String[] menuItems;
    boolean canBuild = true;
    boolean allowAutoTurn = true;
    byte moveTicks = -1;
    boolean modalShown = false;
    byte fleetIndex = 0;
    byte releaseTimer = 0;
    boolean cancelling = false;
    boolean gameOver = false;
    boolean soundOn = false;
    boolean firstFrame = true;
    int counter2 = 0;
    int viewWidth;                          // 窗口宽度
    int viewHeight;                         // 窗口高度
    byte drawOffset = 0;
    Unit[][] fleetSlots;
    byte[] slotCounts;
    int[][] remainingHP;
    byte focusRow = -1;
    byte focusCol;
    byte enemySide;
    byte currentPlayer;
    Unit[][] enemies = new Unit[5][8];
    int[][] enemyPos = new int[5][2];
    int[][] enemyPath = new int[5][2];
    boolean[] flags2 = new boolean[3];
    int[] moveCursor = new int[2];
    int[] armor = new int[2];
    int[] targetPos = new int[2];             // 被攻击目标的位置
    byte attackerSlot = 0;
    byte attackUnit = 0;
    byte activeUnit = 0;
    byte activeFleet = -1;                  // 选择了的舰队
    static byte lives;
    static byte musicLevel;
    static int gold = 0;
    static int credits = 0;
    static boolean autoMode;
    static int enemyColor;
    int slope = 0;
    int direction = -1;
    int attackPhase = 0;
    boolean attacking = false;
    int attackSub = 0;
    int alertLevel = 0;
    int counter = 0;
    byte attackTimer = 0;
    int[][] matrix = new int[8][8];         // 移动空间
    Unit activeUnit2;

    void resetLevel() {
        amount = 0;
        cursorX = 0;
        cursorY2 = 0;

        switch (difficulty) {
            case 1:
                gold = 1;
                credits = 1;
                break;
            case 2:
                gold = 92;
                credits = 4;
                break;
            case 3:
                gold = 175;
                credits = 10;
                break;
            case 4:
                gold = 305;
                credits = 1;
                break;
            default:
                break;
        }
        // Reset runs after gold and credits are set and leaves them alone. Difficulties other than
        // 1 to 4 keep the previous values.
        resetState();

        System.gc();
        dayPhase = 0;
    }

    public void initCursor() {
        switch (caseType) {
            case 0:
                cursorX = 0;
                // This puts the view at the bottom of a 640-pixel-tall area. Side 3 uses the right
                // edge of a 576-pixel-wide area.
                cursorY2 = 64 * 10 - viewHeight;
                break;
            case 1:
                cursorX = 0;
                cursorY2 = 0;
                break;
            case 2:
                cursorX = 288;
                cursorY2 = 320;
                break;
            case 3:
                cursorX = 64 * 9 - viewWidth;
                cursorY2 = 0;
                break;
            // For other sides the view keeps the current cursorX and cursorY2.
            default:
                break;
        }
        // 光标放在视窗中央
        cursor = new Sprite(this, cursorX + viewWidth / 2, cursorY2 + viewHeight / 2);
        cursor.active = 0;
    }

    synchronized void resetState() {
        // These statics are shared by every board and are cleared on each reset.
        lives = 0;
        musicLevel = 0;
        enemyColor = 0;
        canBuild = true;
        allowAutoTurn = true;
        moveTicks = -1;
        modalShown = false;
        fleetIndex = 0;
        releaseTimer = 0;
        cancelling = false;
        gameOver = false;
        soundOn = false;
        firstFrame = true;
        counter2 = 0;
        attackTimer = 0;
        autoMode = false;
        fleetSlots = new Unit[5][8];
        for (int i0 = 0; i0 < fleetSlots.length; i0++)
            fleetSlots[i0] = new Unit[8];
        slotCounts = new byte[5];
        remainingHP = new int[5][4];
        for (int i0 = 0; i0 < remainingHP.length; i0++)
            remainingHP[i0] = new int[4];
        focusRow = -1;
        focusCol = -1;
        for (int i0 = 0; i0 < enemies.length; i0++)
            enemies[i0] = new Unit[8];
        for (int i0 = 0; i0 < enemyPos.length; i0++)
            enemyPos[i0] = new int[2];
        for (int i0 = 0; i0 < enemyPath.length; i0++)
            enemyPath[i0] = new int[2];
        for (int i0 = 0; i0 < flags2.length; i0++)
            flags2[i0] = false;
        for (int i0 = 0; i0 < 20; i0++) {
            for (int i1 = 0; i1 < 18; i1++)
                gridCells[i0][i1] = new Tile();
        }
        for (int i0 = 0; i0 < fleets.length; i0++)
            fleets[i0] = new Fleet();
        // Tiles and fleets are recreated just above, so the loaders must run after that. Otherwise
        // data from the previous level would remain.
        loadBackData("/data/back.dat", gridCells, 0);
        loadLevelData("/data/level" + String.valueOf(difficulty) + ".dat", fleets, 1);
    }

    void loadBackData(String path, Tile[][] tiles, int caseType) {
        int count = 0;
        byte[] header = new byte[2];
        byte[] record = new byte[6];
        InputStream is = null;
        DataInputStream dis = null;

        try {
            is = (getClass()).getResourceAsStream(path);
            dis = new DataInputStream(is);
            header[0] = dis.readByte();
            header[1] = dis.readByte();
            count = makeWord(header[0], header[1]);
            for (int n = 0; n < count; n++) {
                for (int i = 0; i < 6; i++)
                    record[i] = dis.readByte();
                // The second byte selects the row (below 20) and the first byte selects the column
                // (below 18).
                tiles[record[1]][record[0]].terrain = record[2];
                tiles[record[1]][record[0]].layer = record[3];
                // This parameter shadows the field. Variant and passable are read only when 1 is
                // passed, and back.dat is loaded with 0.
                if (caseType == 1) {
                    tiles[record[1]][record[0]].variant = record[4];
                    tiles[record[1]][record[0]].passable = record[5];
                }
            }
        } catch (Exception e) {
            // On a read error the rest of the records are dropped. Tiles already filled keep their
            // values.
            System.out.print("readBackData error: " + e.toString());
        }
    }

    private void loadLevelData(String path, Fleet[] fleets, int caseType) {
        int count = 0;
        byte[] header = new byte[2];
        byte[] record = new byte[6];
        InputStream is = null;
        DataInputStream dis = null;

        try {
            is = (getClass()).getResourceAsStream(path);
            dis = new DataInputStream(is);
            header[0] = dis.readByte();
            header[1] = dis.readByte();
            count = makeWord(header[0], header[1]);
            for (int n = 0; n < count; n++) {
                for (int i = 0; i < 6; i++)
                    record[i] = dis.readByte();
                // Records fill fleets in file order, so the count must not exceed the 21 fleets.
                fleets[n].setup(this, record[0], record[1], record[2], record[3], record[4], record[5]);
            }
        } catch (Exception e) {}
    }

    // 高字节有符号，低字节按无符号处理
    int makeWord(byte high, byte low) {
        // The low byte is read as signed, so 256 is added back when it is negative. For example,
        // high 1 and low -56 give 256 - 56 + 256 = 456, the same as 1 * 256 + 200.
        int value = 0;
        if (low < 0)
            value = high * 256 + low + 256;
        else
            value = high * 256 + low;
        return value;
    }

    int markCandidates(int type, int arrLength, int[] slots) {
        int count = 0;

        for (int i0 = 0; i0 < slots.length; i0++)
            slots[i0] = -1;
        for (int i0 = 0; i0 < shipStats2.length; i0++) {
            for (int i1 = 0; i1 < arrLength; i1++) {
                if (type == 0) {
                    for (int i = 0; i < gridLinks[i1].length; i++) {
                        // Type 0 takes ship classes whose column 5 is 0 or 2. Type 1 takes those
                        // whose column 5 is 100 or 2. Type 2 takes every class.
                        if (shipStats2[i0][5] == 0 || shipStats2[i0][5] == 2) {
                            if (gridLinks[i1][i] == i0) {
                                // A class is marked once in slots but counted once per matching
                                // link, so the count can exceed the number of marked slots.
                                // Unmarked slots stay -1.
                                slots[i0] = i0;
                                count++;
                            }
                        }
                    }
                } else if (type == 1) {
                    for (int i = 0; i < gridLinks[i1].length; i++) {
                        if (shipStats2[i0][5] == 100 || shipStats2[i0][5] == 2) {
                            if (gridLinks[i1][i] == i0) {
                                slots[i0] = i0;
                                count++;
                            }
                        }
                    }
                } else if (type == 2) {
                    for (int i = 0; i < gridLinks[i1].length; i++) {
                        if (gridLinks[i1][i] == i0) {
                            slots[i0] = i0;
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    public int collectLinks(int type, int gridCount, int[] slots) {
        int i0 = 0;
        int count = 0;

        // Type 0 reads column 2, type 1 reads column 0 and type 3 reads column 1. Any other type
        // yields 0. Results are packed from index 0 and -1 entries are skipped. For example, type
        // 0 with gridCount 3 gives 10 and 11 and returns 2.
        for (i0 = 0; i0 < gridCount; i0++) {
            for (int i1 = 0; i1 < linkTable[i0].length; i1++) {
                boolean linked = linkTable[i0][i1] > -1;
                if (linked) {
                    if (type == 0) {
                        if (i1 == 2) {
                            slots[count] = linkTable[i0][2];
                            count++;
                        }
                    } else if (type == 1) {
                        if (i1 == 0) {
                            slots[count] = linkTable[i0][0];
                            count++;
                        }
                    } else if (type == 3) {
                        if (i1 == 1) {
                            slots[count] = linkTable[i0][1];
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    int abs(int number) {
        if (number >= 0)
            return number;
        else
            return -number;
    }

    int appendEntry(int[][] list, int size, int x, int y, int cost, int parentX, int parentY) {
        list[size][0] = x;
        list[size][1] = y;
        list[size][2] = cost;
        list[size][3] = parentX;
        list[size][4] = parentY;
        size++;
        return size;
    }

    int removeEntry(int[][] list, int size, int x, int y) {
        int index = -1;
        index = indexOfEntry(list, size, x, y);
        if (index != -1) {
            // Later rows shift up by one, so the list keeps its insertion order. If the cell is
            // absent, the size is returned unchanged.
            for (int i = index; i < size - 1; i++) {
                for (int j = 0; j < 5; j++) {
                    list[i][j] = list[i + 1][j];
                }
            }
            size--;
        }
        return size;
    }

    int indexOfEntry(int[][] list, int size, int x, int y) {
        int index = -1;
        for (int i = 0; i < size; i++) {
            if (list[i][0] == x && list[i][1] == y) {
                index = i;
                break;
            }
        }
        return index;
    }

    int minCostIndex(int[][] list, int size) {
        int best = 0;
        // The caller must pass a size of at least 1, because list[0] is read unconditionally.
        int bestCost = list[0][2];
        for (int i = 0; i < size; i++) {
            if (list[i][2] < bestCost) {
                bestCost = list[i][2];
                best = i;
            }
        }
        return best;
    }

    // 允许斜走时的步数，即两轴差值中的较大者
    int diagonalDistance(int x1, int y1, int x2, int y2) {
        int deltaY = y2 - y1;
        int deltaX = x2 - x1;
        int absY = deltaY > 0 ? deltaY : -deltaY;
        int absX = deltaX > 0 ? deltaX : -deltaX;
        int diff = absX - absY;
        // This subtracts the smaller axis difference from the sum, which leaves the larger one.
        // For example, dx 3 and dy 1 give diff 2 and 3 + 1 - (3 - 2) = 3.
        return absX + absY - (diff > 0 ? absX - diff : absY + diff);
    }

    int manhattanDistance(int x1, int y1, int x2, int y2) {
        int deltaY = y2 - y1;
        int deltaX = x2 - x1;
        deltaX = deltaX > 0 ? deltaX : -deltaX;
        deltaY = deltaY > 0 ? deltaY : -deltaY;
        return deltaX + deltaY;
    }

    // 在 8x8 格子上寻路，找到时返回路径长度，否则返回 -1
    int findPath(int[][] path, int startX, int startY, int targetX, int targetY, boolean checkMatrix) {
        int open_size = 0;
        // Rows hold x, y, cost, parentX and parentY. A cell that has entered the closed list is
        // never added to the open list again, so 64 rows cover all cells of the 8x8 grid.
        int[][] openList = new int[64][5];
        int closed_size = 0;
        int[][] closedList = new int[64][5];
        int current = -1;
        // These are the eight neighbours, diagonals first. On equal cost the earlier-added entry
        // wins, so diagonal steps are preferred.
        int[][] neighbors = { { -1, -1 }, { 1, -1 }, { -1, 1 }, { 1, 1 }, { 0, -1 }, { -1, 0 }, { 1, 0 }, { 0, 1 } };
        open_size = appendEntry(openList, open_size, startX, startY, 0, startX, startY);
        while (true) {
            if (open_size == 0) {
                current = -1;
                break;
            }

            int bestIndex = minCostIndex(openList, open_size);
            int curX = openList[bestIndex][0];
            int curY = openList[bestIndex][1];
            // The target is accepted only after at least one cell has been closed.
            if (curX == targetX && curY == targetY && closed_size > 0) {
                closed_size = appendEntry(closedList, closed_size, curX, curY,
                        closedList[closed_size - 1][2] + 1, closedList[closed_size - 1][0],
                        closedList[closed_size - 1][1]);
                current = buildPath(closedList, closed_size, startX, startY, targetX, targetY, path);
                break;
            }
            int openIndex = indexOfEntry(openList, open_size, curX, curY);
            closed_size = appendEntry(closedList, closed_size, curX, curY, openList[openIndex][2],
                    openList[openIndex][3], openList[openIndex][4]);
            open_size = removeEntry(openList, open_size, curX, curY);

            int n = 0;
            while (n < 8) {
                int nextX = curX + neighbors[n][0];
                int nextY = curY + neighbors[n][1];
                if (!isOutOfBounds(nextX, nextY, 8, 8)) {
                    // When checkMatrix is set, a cell whose matrix[y][x] is 0 is blocked. The
                    // matrix is indexed by row first.
                    if (checkMatrix) {
                        if ((indexOfEntry(openList, open_size, nextX, nextY) == -1)
                                && (indexOfEntry(closedList, closed_size, nextX, nextY) == -1)
                                && (matrix[nextY][nextX] != 0)) {
                            // The cost is the distance to the start plus the distance to the
                            // target, both counted in diagonal steps. It is not the length of the
                            // walked path.
                            open_size = appendEntry(openList, open_size, nextX, nextY,
                                    (diagonalDistance(nextX, nextY, startX, startY) +
                                     diagonalDistance(nextX, nextY, targetX, targetY)), curX, curY);
                        }
                    } else if ((indexOfEntry(openList, open_size, nextX, nextY) == -1)
                            && (indexOfEntry(closedList, closed_size, nextX, nextY) == -1)) {
                        open_size = appendEntry(openList, open_size, nextX, nextY,
                                (diagonalDistance(nextX, nextY, startX, startY) +
                                 diagonalDistance(nextX, nextY, targetX, targetY)), curX, curY);
                    }
                }
                n++;
            }
        }
        return current;
    }

    boolean isOutOfBounds(int x, int y, int mapWidth, int mapHeight) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            return false;
        }
        return true;
    }

    // 从终点沿父节点回溯到起点，再把路径倒序写入 path
    int buildPath(int[][] closedList, int closed_size, int startX, int startY, int targetX, int targetY, int[][] path) {
        int length = 0;
        int index = indexOfEntry(closedList, closed_size, targetX, targetY);
        while (true) {
            path[length][0] = closedList[index][0];
            path[length][1] = closedList[index][1];
            length++;
            // The walk stops when the parent is the start, so the start itself is never written.
            // The path holds the steps after the start, ending at the target.
            if ((closedList[index][3] == startX) && (closedList[index][4] == startY))
                break;
            index = indexOfEntry(closedList, closed_size, closedList[index][3], closedList[index][4]);
        }
        // The path is reversed through a copy so that it reads from the first step to the target.
        // The caller's path array needs room for every step.
        int[][] ints = new int[length][2];
        int back = length - 1;
        int front = 0;
        while (back >= 0) {
            ints[back][0] = path[front][0];
            ints[back][1] = path[front][1];
            back--;
            front++;
        }
        for (int i = 0; i < length; i++) {
            path[i][0] = ints[i][0];
            path[i][1] = ints[i][1];
        }
        return length;
    }

    // 目标在射程内时 alertLevel 为 0，否则为 2
    void checkAttackRange() {
        int[] target = new int[2];
        int[] from = new int[2];
        int[] to = new int[2];
        toGridPos(moveCursor[0], moveCursor[1], from);
        toGridPos(targetPos[0], targetPos[1], to);
        int distance = manhattanDistance(from[0], from[1], to[0], to[1]);
        toGridPos(targetPos[0], targetPos[1], target);
        int unitIndex = unitIndexAt(target[1], target[0]);
        Unit unit = fleets[activeFleet].units[unitIndex];
        byte slot;
        // For a unit on the current side, attackUnit picks the slot. Otherwise attackerSlot picks
        // it.
        if (unit.caseType == caseType) {
            slot = this.attackUnit;
        } else {
            slot = attackerSlot;
        }
        // Only slots 0 and 1 hold ships. Any other slot, or an empty slot, counts as out of range.
        if (slot >= 0 && slot <= 1) {
            if (unit.ships[slot] == null) {
                alertLevel = 2;
                return;
            }
            // Column 3 of the ship's stats is compared with the Manhattan distance in grid cells.
            if (shipStats2[unit.ships[slot].shipClass][3] < distance) {
                alertLevel = 2;
            } else {
                alertLevel = 0;
            }
            return;
        }
        alertLevel = 2;
    }

    private boolean isInRange(int unitIndex, int slot) {
        int[] from = new int[2];
        int[] to = new int[2];
        toGridPos(moveCursor[0], moveCursor[1], from);
        toGridPos(targetPos[0], targetPos[1], to);
        int distance = manhattanDistance(from[0], from[1], to[0], to[1]);
        Unit unit = fleets[activeFleet].units[unitIndex];
        // The slot must be 0 or 1 and hold a ship, because that ship's class is read without a
        // null check.
        if (slot > 1) {
            return false;
        }
        if (shipStats2[unit.ships[slot].shipClass][3] < distance) {
            return false;
        }
        return true;
    }

    // 每次调用把 armor 向目标移动一步，到达后进入攻击计时
    void moveProjectile(int[] from, int[] to) {
        if (attacking) {
            attacking = false;
        }
        if (attackSub == 0) {
            if (to[0] == from[0]) {
                slope = -1;
            } else {
                // The step is 6 pixels on x, and y moves proportionally using integer division.
                // For example, dy 20 and dx 30 give 120 / 30 = 4, so each call moves 6 on x and 4
                // on y. When from and to share an x, the slope is -1 and the move is 6 pixels on y
                // only.
                slope = abs((to[1] - from[1]) * 6 / (to[0] - from[0]));
            }
            // Directions: 0 is +x +y, 1 is +x -y, 2 is -x +y, 3 is -x -y. A zero difference on y
            // counts as the minus side.
            if (to[0] > from[0]) {
                if (to[1] > from[1]) {
                    direction = 0;
                } else {
                    direction = 1;
                }
            } else if (to[1] > from[1]) {
                direction = 2;
            } else {
                direction = 3;
            }
            if (slope == -1) {
                if (direction != 0 && direction != 2) {
                    armor[1] -= 6;
                } else {
                    armor[1] += 6;
                }
            } else {
                if (direction < 2) {
                    armor[0] += 6;
                } else {
                    armor[0] -= 6;
                }
                if (direction != 0 && direction != 2) {
                    armor[1] -= slope;
                } else {
                    armor[1] += slope;
                }
            }
            // Arrival means being within 6 pixels of the target on both axes, on the side the
            // projectile travels toward.
            switch (direction) {
                case 0:
                    if (armor[0] >= to[0] - 6 && armor[1] >= to[1] - 6) {
                        attackSub = 1;
                    }
                    break;
                case 1:
                    if (armor[0] >= to[0] - 6 && armor[1] <= to[1] + 6) {
                        attackSub = 1;
                    }
                    break;
                case 2:
                    if (armor[0] <= to[0] + 6 && armor[1] >= to[1] - 6) {
                        attackSub = 1;
                    }
                    break;
                case 3:
                    if (armor[0] <= to[0] + 6 && armor[1] <= to[1] + 6) {
                        attackSub = 1;
                    }
                    break;
                default:
                    break;
            }
        } else {
            // On the first tick after arrival, the range is checked and the attack plays. The
            // phase then advances after 6 more ticks, or after 13 when alertLevel is 1.
            if (attackSub == 1) {
                checkAttackRange();
                playAttack(attackPhase);
            }
            attackSub++;
            if (alertLevel == 1) {
                if (attackSub > 13) {
                    attackPhase++;
                    attackSub = 0;
                }
            } else if (attackSub > 6) {
                attackPhase++;
                attackSub = 0;
            }
        }
    }
}
