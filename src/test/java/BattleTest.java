/*
 * Plays the running game through Host key presses and waits on GameState fields: a conquest battle
 * and a defence battle end to end, then the win and loss screens. The later rule tests build a
 * separate GameState with board() and put() and call battle methods directly, the private ones by
 * reflection through call(). The helpers build on each other: at and cursorTo locate cells (22
 * pixels per cell, column first), choose and openMenu drive menus, and move, attack and endTurn
 * play one action each. Tests run in name order, so job12 runs before job14, and job14 reuses the
 * canvas when it is still in state 3.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** JOBS.md 12 (battle) and 14 (end of game), then the battle rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    /**
     * Shared by every helper; each job test assigns both before it calls a helper.
     */
    static GameCanvas c;
    static GameState g;

    /** Column and row of a unit on the battle grid (-1, -1 once it is off the grid). */
    static int[] at(Unit u) {
        int[] t = new int[2];
        // locateTile fills row then column, so the pair is swapped to return column first.
        g.locateTile(u.gridId, t);
        return new int[] {t[1], t[0]};
    }

    /**
     * Manhattan distance in cells, e.g. (0,0) to (3,2) is 5; it is compared with a weapon's range
     * and used to pick the nearest cell or foe.
     */
    static int dist(int[] a, int[] b) {
        return Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]);
    }

    static void cursorTo(int[] cell) {
        // Each hold lasts only until the pixel position changes, so the loop repeats until the
        // cell column matches; x is copied per pass because the lambda needs an effectively final
        // value. Columns are settled before rows.
        while (g.cursor.x / 22 != cell[0]) {
            int x = g.cursor.x;
            Host.hold(cell[0] * 22 > x ? Host.RIGHT : Host.LEFT, () -> g.cursor.x != x);
        }
        while (g.cursor.y / 22 != cell[1]) {
            int y = g.cursor.y;
            Host.hold(cell[1] * 22 > y ? Host.DOWN : Host.UP, () -> g.cursor.y != y);
        }
    }

    /** Picks an entry of the popup menu now shown. */
    static void choose(String item) {
        // indexOf gives -1 for a missing entry; the assertion stops the test there instead of
        // stepping the menu forever.
        int i = Arrays.asList(g.popupItems).indexOf(item);
        assertTrue(item + " offered", i >= 0);
        while (g.menuIndex != i) {
            int m = g.menuIndex;
            Host.hold(i > m ? Host.RIGHT : Host.LEFT, () -> g.menuIndex != m);
        }
        Host.press(Host.SELECT);
    }

    /** Waits for the player's turn (true) or the end of the battle (false). */
    static boolean playerTurn() {
        while (true) {
            // Ends on a result (phase 110 or 115) or on a player's turn: grid phase 35, cursor
            // mode 11, side 0 to move, nothing confirmed and no animation (animMode -1).
            Host.waitFor("the player's turn or the result", () -> g.phase == 110 || g.phase == 115
                    || g.phase == 35 && g.cursor.mode == 11 && g.battleTurn == 0 && !g.confirmed && c.animMode == -1);
            if (g.phase != 35) {
                return false;
            }
            // Waits at least two frames and checks again, because the result check may still move
            // the phase on; if it does, the loop waits once more.
            int f = GameState.frameCount;
            Host.waitFor("the result check", () -> GameState.frameCount > f + 1);
            if (g.phase == 35 && g.cursor.mode == 11 && g.battleTurn == 0 && !g.confirmed) {
                return true;
            }
        }
    }

    static void openMenu(Unit u) {
        cursorTo(at(u));
        Host.press(Host.SELECT);
        Host.waitFor("the unit menu", () -> g.phase == 61 && !g.confirmed);
    }

    /** Ends the player's turn (终了) and waits for the computer's turn to finish. */
    static void endTurn() {
        // Kept so the wait at the end can see that the computer's turn has been counted.
        int t = g.completedTurns;
        if (g.battleTurn == 0) {
            // Walks along row 0 to the first cell with no unit (hitMap 0): selecting an empty cell
            // opens the battle menu (phase 51) instead of a unit menu.
            int[] free = {0, 0};
            while (g.hitMap[free[1]][free[0]] > 0) {
                free[0]++;
            }
            cursorTo(free);
            Host.press(Host.SELECT);
            Host.waitFor("the battle menu", () -> g.phase == 51 && !g.confirmed);
            choose("终了");
        }
        // Also stops when the battle ends during the computer's turn.
        Host.waitFor("the computer's turn", () -> g.completedTurns > t || g.phase == 110 || g.phase == 115);
    }

    /** Moves the ship (移动) to the reachable cell nearest the foe, along the path found; 确定 keeps it there. */
    static void move(Unit ship, Unit foe) {
        int[] from = at(ship);
        openMenu(ship);
        choose("移动");
        Host.waitFor("the cells in reach", () -> g.phase == 62);
        int[] to = null;
        // Cells marked 1 in rangeGrid are reachable; the nearest to the foe wins, and on a tie the
        // strict < keeps the first found in row order.
        for (int r = 0; r < 8; r++) {
            for (int col = 0; col < 8; col++) {
                if (g.rangeGrid[r][col] == 1 && (to == null || dist(new int[] {col, r}, at(foe)) < dist(to, at(foe)))) {
                    to = new int[] {col, r};
                }
            }
        }
        cursorTo(to);
        Host.press(Host.SELECT);
        Host.waitFor("the walk", () -> g.phase == 63);
        // movePath holds pixel positions; dividing by 22 gives cells, and each must lie within one
        // column and one row of the one before, starting from the ship's own cell.
        int[] step = from;
        for (int i = 0; i < g.pathLength; i++) {
            int[] next = {g.movePath[i][0] / 22, g.movePath[i][1] / 22};
            assertTrue("each step goes to a neighbouring cell", Math.abs(next[0] - step[0]) <= 1 && Math.abs(next[1] - step[1]) <= 1);
            step = next;
        }
        assertArrayEquals("the path ends at the chosen cell", to, step);
        // Phase 124 is the 确定/取消 prompt shown after the walk.
        Host.waitFor("确定/取消", () -> g.phase == 124 && !g.confirmed);
        choose("确定");
        Host.waitFor("the grid", () -> g.phase == 35);
        assertArrayEquals(to, at(ship));
    }

    /** Attacks (攻击) the foe with the strongest weapon that reaches it; false when none does. */
    static boolean attack(Unit ship, Unit foe) {
        // Picks the slot with the highest attack among weapons whose range covers the distance; a
        // tie keeps the lower slot, and w stays -1 when nothing reaches.
        int w = -1;
        for (int i = 0; i < ship.slots.length; i++) {
            if (ship.slots[i] != null && ship.slots[i].range >= dist(at(ship), at(foe)) && (w < 0 || ship.slots[i].attack > ship.slots[w].attack)) {
                w = i;
            }
        }
        if (w < 0) {
            return false;
        }
        openMenu(ship);
        choose("攻击");
        Host.waitFor("the weapons", () -> g.phase == 64);
        while (g.selectedIndex != w) {
            Host.hold(Host.DOWN, () -> g.selectedIndex != 0);
        }
        Host.press(Host.SELECT);
        Host.waitFor("the targets in range", () -> g.phase == 65);
        // In phase 65 a foe that can be hit is marked 2 in rangeGrid, as the rule tests below also
        // check.
        assertFalse("a target in range", g.moveFailed);
        assertEquals(2, g.rangeGrid[at(foe)[1]][at(foe)[0]]);
        cursorTo(at(foe));
        int hp = foe.hp;
        int[] from = at(ship);
        Host.press(Host.SELECT);
        Host.waitFor("the arrow", () -> g.phase == 91);
        // The arrow starts on the attacker's cell in pixels; seeing it leave proves the shot is
        // animated before the hit is awaited.
        Host.waitFor("the arrow to fly", () -> g.arrowPos[0] != from[0] * 22 || g.arrowPos[1] != from[1] * 22);
        Host.waitFor("the hit", () -> foe.hp < hp);
        // A killing hit may take less than the full attack, so hp at or below 0 also passes.
        assertTrue("the weapon's attack is the damage", foe.hp == hp - ship.slots[w].attack || foe.hp <= 0);
        return true;
    }

    /**
     * Only units not on the player's side count; null when none is on the planet.
     */
    static Unit nearestFoe(Army planet, Unit ship) {
        Unit foe = null;
        for (Unit u : planet.units) {
            if (u != null && u.team != g.playerSide && (foe == null || dist(at(u), at(ship)) < dist(at(foe), at(ship)))) {
                foe = u;
            }
        }
        return foe;
    }

    @Test
    public void job12BattleWonThenDefenceLost() {
        c = Host.toGame(0, 0);
        g = c.game;
        Army planet = g.fleets[9];
        // 出击 from 地球 (fleet 0) with one ship against 亚瑞斯 (fleet 9, team 2)
        Host.hold(Host.UP, () -> g.activeFleet == 0);
        Host.waitFor("the planet panel", () -> g.phase == 1 && !g.confirmed);
        Host.press(Host.SELECT);
        Host.waitFor("the fleet menu", () -> g.phase == 2 && !g.confirmed);
        Host.press(Host.SELECT);
        Host.waitFor("the ship list", () -> g.phase == 10 && g.cursor.mode == 6);
        // SELECT marks the first ship in the list and CONFIRM sends it out; the test then treats
        // buildings[0] as that ship.
        Host.press(Host.SELECT);
        Host.press(Host.CONFIRM);
        Host.waitFor("the target choice", () -> g.phase == 13);
        Unit ship = g.buildings[0];
        // Star map cells are 32 pixels; the cursor is pushed just past the target cell's corner
        // plus 8 on each axis.
        Host.hold(Host.RIGHT, () -> g.cursor.x > planet.cellX * 32 + 8);
        Host.hold(Host.DOWN, () -> g.cursor.shadowY > planet.cellY * 32 + 8);
        Host.press(Host.SELECT);

        Host.waitFor("the battle intro", () -> g.phase == 31);
        assertSame(planet, g.fleets[g.activeFleet]);
        // Planet ids are counted from 1, so the label index is planetId - 1.
        assertEquals(GameState.labelList[planet.planetId - 1], g.infoTexts[1]);
        assertEquals("攻略作战开始", g.infoTexts[2]);
        assertFalse(g.defenseBattle);
        byte enemy = planet.team;
        // The running state is changed only while holding g's monitor, as every direct edit in
        // this class does.
        synchronized (g) {
            // the defenders are worn down (300 hp), so that the fight ends in a few turns
            for (Unit u : planet.units) {
                if (u != null && u.team == enemy) {
                    u.hp = 300;
                }
            }
        }
        assertTrue(playerTurn());
        for (Unit u : planet.units) {
            if (u != null) {
                assertTrue("both sides placed on the 8x8 grid", at(u)[0] >= 0);
            }
        }
        openMenu(ship);
        // The unit menu offers exactly these four entries in this order; the retreat test relies
        // on 撤退 being index 3.
        assertEquals(Arrays.asList("移动", "攻击", "状态", "撤退"), Arrays.asList(g.popupItems));
        choose("状态");
        Host.waitFor("the ship's status", () -> g.phase == 68);
        assertEquals(GameState.shipNames[ship.kind], g.message);
        Host.press(Host.SELECT);
        int xp = ship.xp;
        // The cap of 12 completed turns ends the loop if the battle drags on; each pass moves when
        // the ship's phase is 0 and the foe is more than 3 cells away, then attacks or, when no
        // weapon reaches, ends the turn.
        while (playerTurn() && g.completedTurns < 12) {
            Unit foe = nearestFoe(planet, ship);
            if (ship.phase == 0 && dist(at(ship), at(foe)) > 3) {
                move(ship, foe);
            }
            int t = g.completedTurns;
            if (attack(ship, foe)) {
                // the ship has acted: the computer's turn follows by itself
                Host.waitFor("the computer's turn", () -> g.completedTurns > t || g.phase == 110 || g.phase == 115);
            } else {
                endTurn();
            }
        }
        assertEquals("成功", g.message);
        assertTrue("experience from the kills", ship.xp > xp);
        Host.waitFor("the star map", () -> g.phase == 0 && !g.inBattle && !g.confirmed);
        // Winning hands the planet to the player's side.
        assertEquals("the planet changes hands", g.playerSide, planet.team);

        // A computer group of one ship sets out against one of the player's planets, as launchAiGroups sends one.
        Army home = null;
        Army from = null;
        Unit raider = null;
        synchronized (g) {
            // Chooses the player's planet among fleets 1 to 19, other than the one just won, with
            // the fewest units.
            for (int i = 1; i < 20; i++) {
                if (g.fleets[i].team == g.playerSide && g.fleets[i] != planet && (home == null || g.fleets[i].totalCount() < home.totalCount())) {
                    home = g.fleets[i];
                }
            }
            for (Army a : g.fleets) {
                // The loop condition skips whole fleets that are the player's or have planetId 21
                // or more; among the rest the planet nearest home in cell distance that holds a
                // ship of its own team with kind below 20 is chosen.
                for (int i = 0; i < a.units.length && a.team != g.playerSide && a.planetId < 21; i++) {
                    Unit u = a.units[i];
                    if (u != null && u.kind < 20 && u.team == a.team
                            && (from == null || Math.abs(a.cellX - home.cellX) + Math.abs(a.cellY - home.cellY)
                            < Math.abs(from.cellX - home.cellX) + Math.abs(from.cellY - home.cellY))) {
                        from = a;
                    }
                }
            }
            // Takes that planet's first such ship and removes it from its slot, so the ship
            // belongs only to the new group.
            for (int i = 0; raider == null; i++) {
                if (from.units[i] != null && from.units[i].kind < 20 && from.units[i].team == from.team) {
                    raider = from.units[i];
                    from.units[i] = null;
                }
            }
            // The first index with groupDone 0 is free; groupDone[k] = 1 then marks it as used.
            int k = 0;
            while (g.groupDone[k] > 0) {
                k++;
            }
            g.groups[k] = new Unit[] {raider};
            // Start and target in pixels: the source planet's cell corner and the home planet's
            // corner plus 10.
            g.costs[k] = new int[] {from.cellX * 32, from.cellY * 32, home.cellX * 32 + 10, home.cellY * 32 + 10};
            g.groupDone[k] = 1;
            // the planet's defenders are worn down to 1 hp: each hit takes one
            for (Unit u : home.units) {
                if (u != null) {
                    u.hp = 1;
                }
            }
        }
        // The group's arrival at home opens a battle with defenseBattle set.
        Host.waitFor("the defence intro", () -> g.phase == 31);
        assertTrue("防御作战开始", g.defenseBattle);
        assertSame(home, g.fleets[g.activeFleet]);
        // the player only ends turns: the computer's ship comes on and attacks
        assertTrue(playerTurn());
        // After one ended turn the raider must stand on another cell.
        int[] start = at(raider);
        endTurn();
        assertFalse("the computer's ship moved", Arrays.equals(start, at(raider)));
        while (playerTurn()) {
            endTurn();
        }
        assertEquals("失败", g.message);
        Host.waitFor("the star map", () -> g.phase == 0 && !g.inBattle && !g.confirmed);
        assertEquals("the planet falls to the raider's side", raider.team, home.team);
    }

    @Test
    public void job14AllPlanetsWinNoneLose() {
        // Reuses the canvas when it is in state 3, else starts a new game, so the test also runs
        // alone.
        c = Host.canvas() != null && Host.canvas().state == 3 ? Host.canvas() : Host.toGame(0, 0);
        g = c.game;
        synchronized (g) {
            // as if the player had taken every planet
            for (Army a : g.fleets) {
                a.team = g.playerSide;
            }
        }
        // Taking every planet leads to STATE_VICTORY with track 5; state 1 is the title.
        Host.waitFor("作战成功 with the win music (jg_win)", () -> c.state == GameCanvas.STATE_VICTORY && GameCanvas.currentTrack == 5);
        Host.press(Host.SELECT);
        Host.waitFor("the title", () -> c.state == 1);

        c = Host.toGame(0, 0);
        g = c.game;
        synchronized (g) {
            // as if the player had lost every planet
            for (Army a : g.fleets) {
                // playerSide + 1 is another side, so no planet is left to the player.
                a.team = (byte) (g.playerSide + 1);
            }
        }
        Host.waitFor("作战失败 with its music (jg_over)", () -> c.state == GameCanvas.STATE_DEFEAT && GameCanvas.currentTrack == 4);
        // Key '1' leaves the defeat screen.
        Host.press('1');
        Host.waitFor("the title", () -> c.state == 1);
    }

    /** A GameState of its own (not the running one) with empty planets; fleets[0] hosts the battle. */
    static GameState board() {
        GameState s = new GameState(Host.canvas() != null ? Host.canvas() : Host.start(), 176, 208);
        // Every fleet is replaced by an empty Army so each test decides which units exist;
        // activeFleet 0 makes fleets[0] the battle's planet.
        for (int i = 0; i < s.fleets.length; i++) {
            s.fleets[i] = new Army();
        }
        s.activeFleet = 0;
        return s;
    }

    /** A new ship of the team on the grid cell, placed as placeUnits places one. */
    static Unit put(GameState s, int team, int kind, int col, int row) {
        // gridId is the slot plus 1, so 0 in hitMap means an empty cell; both grids are indexed
        // [row][col].
        int slot = s.fleets[0].placeUnit(s, team, kind, 0);
        Unit u = s.fleets[0].units[slot];
        u.gridId = (byte) (slot + 1);
        s.hitMap[row][col] = u.gridId;
        s.ownerGrid[row][col] = (byte) team;
        return u;
    }

    static Object call(GameState s, String method, Object... args) throws Exception {
        // Takes the first declared method with that name whatever its parameters; setAccessible
        // allows private ones, and boxed int arguments are unboxed by invoke.
        for (Method m : GameState.class.getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(s, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    @Test
    public void rulePathOnTheGrid() {
        GameState s = board();
        // rangeGrid 1 marks a free cell.
        for (int[] row : s.rangeGrid) {
            Arrays.fill(row, 1);
        }
        for (int y = 0; y < 7; y++) {
            s.rangeGrid[y][3] = 0;    // a wall in column 3, open only in the last row
        }
        int[][] path = new int[20][2];
        // Path entries are column, row; the result is the number of entries, or -1 when no route
        // exists. With diagonal steps, (0,0) to the gap at (3,7) takes 7 moves and on to (6,0) 7
        // more.
        int n = s.findPath(path, 0, 0, 6, 0, true);
        assertTrue(n >= 13);
        int[] at = {0, 0};
        for (int i = 0; i < n; i++) {
            assertTrue("a step to a neighbouring cell", Math.abs(path[i][0] - at[0]) <= 1 && Math.abs(path[i][1] - at[1]) <= 1);
            assertEquals("only free cells", 1, s.rangeGrid[path[i][1]][path[i][0]]);
            at = path[i];
        }
        assertArrayEquals(new int[] {6, 0}, at);
        // Closing the gap blocks column 3 in every row.
        s.rangeGrid[7][3] = 0;
        assertEquals("walled off", -1, s.findPath(path, 0, 0, 6, 0, true));
    }

    @Test
    public void ruleAttackRange() throws Exception {
        GameState s = board();
        // The foe stands exactly the weapon's range away in row 0 and an own ship sits just below.
        Unit ship = put(s, s.playerSide, 0, 0, 0);
        int range = ship.slots[0].range;
        Unit foe = put(s, 2, 16, range, 0);
        put(s, s.playerSide, 0, 0, 1);
        assertEquals(true, call(s, "canAttackFrom", 0, 0, 0));
        assertEquals("the foe is in range", 2, s.rangeGrid[0][range]);
        assertEquals("an own ship is no target", 0, s.rangeGrid[1][0]);
        assertEquals("beyond the range", 0, s.rangeGrid[0][range + 1]);
        // Moving the foe one cell further out (ownerGrid -1 for the emptied cell) leaves no
        // target.
        s.hitMap[0][range] = 0;
        s.ownerGrid[0][range] = -1;
        s.hitMap[0][range + 1] = foe.gridId;
        s.ownerGrid[0][range + 1] = 2;
        assertEquals("no foe in range", false, call(s, "canAttackFrom", 0, 0, 0));

        // the ship attacks a fort 3 cells away: the fort's strongest gun (range 1, slot 1) can't answer, its other one (range 3) does
        s = board();
        put(s, s.playerSide, 0, 0, 0);
        Unit fort = put(s, 2, 16, 3, 0);
        fort.rankIndex = 5;
        fort.slots = new UnitPart[2];
        s.fleets[0].equipUnit(fort.gridId - 1, 13, 0, true);
        s.fleets[0].equipUnit(fort.gridId - 1, 16, 0, true);
        // Puts the state where the player picks a target: phase 65, cursor on the fort's cell,
        // that cell marked 2 and a click pending; processInput then starts the attack.
        s.cursor = new Sprite(s, 3 * 22, 0);
        s.rangeGrid[0][3] = 2;
        s.moveCursor = new int[] {0, 0};
        s.phase = 65;
        s.clickPending = true;
        s.processInput();
        assertEquals("the attack goes on", 91, s.phase);
        assertEquals("the fort answers with the gun that reaches", 0, s.attackerSlot);

        // a computer ship attacks a veteran next to it: it answers with its strongest gun, in slot 1
        s = board();
        s.cursor = new Sprite(s, 0, 0);
        Unit raider = put(s, 2, 0, 0, 0);
        Unit veteran = put(s, s.playerSide, 0, 1, 0);
        veteran.rankIndex = 5;
        veteran.slots = new UnitPart[2];
        s.fleets[0].equipUnit(veteran.gridId - 1, 13, 0, true);
        s.fleets[0].equipUnit(veteran.gridId - 1, 16, 0, true);
        assertEquals(true, call(s, "planAttack", raider, 0, 0));
        assertEquals(1, s.attackUnit);

        // the arrow to a cell 7 across and 1 down arrives
        s = board();
        // attackSub turns 1 when the arrow reaches pixel (154, 22); the count of 100 ends the loop
        // if it never does.
        int n = 0;
        while (s.attackSub == 0 && n++ < 100) {
            s.moveProjectile(new int[] {0, 0}, new int[] {7 * 22, 22});
        }
        assertEquals("arrived", 1, s.attackSub);
    }

    @Test
    public void ruleDamageKillExperience() {
        GameState s = board();
        Unit ship = put(s, s.playerSide, 0, 0, 0);
        Unit foe = put(s, 2, 16, 2, 0);
        s.activeUnit = 0;       // ship's slot: it strikes with weapon attackUnit
        s.attackUnit = 0;
        s.anchorSlot = 1;       // foe's slot: it answers with weapon attackerSlot
        s.attackerSlot = 0;
        s.targetPos = new int[] {2 * 22, 0};
        s.moveCursor = new int[] {0, 0};
        int hp = foe.hp;
        // Side 0 strikes: the foe loses the ship's attack once, e.g. 100 hp and attack 10 leave
        // 90.
        s.applyDamage(0);
        assertEquals("the first strike", hp - ship.slots[0].attack, foe.hp);
        ship.slots[0].splash = true;
        foe.stun = 1;
        // With splash on a stunned foe the second strike takes twice the attack, so the example
        // goes from 90 to 70, three attacks below the start.
        s.applyDamage(0);
        assertEquals("a splash weapon hits a stunned ship twice as hard", hp - 3 * ship.slots[0].attack, foe.hp);
        int shipHp = ship.hp;
        s.applyDamage(1);
        assertEquals("the counter", shipHp - foe.slots[0].attack, ship.hp);

        // 90 experience plus the kill's reward passes 100 and raises the rank; the gain is the
        // foe's xp, its bonusXp and upgradeCosts[1][4].
        ship.xp = 90;
        foe.hp = 1;
        s.applyDamage(0);
        assertNull("the foe is destroyed", s.fleets[0].units[1]);
        assertEquals("its cell is cleared", 0, s.hitMap[0][2]);
        assertEquals("rank 士官 past 100 experience", 1, ship.rankIndex);
        assertEquals(90 + foe.xp + foe.bonusXp + GameState.upgradeCosts[1][4], ship.xp);

        // side 1's strikes on an entry already gone leave it alone
        s.fleets[0].units[0] = null;
        // No assertion follows: these calls need only return without an exception.
        s.applyDamage(1);
        s.battleTurn = 2;
        s.applyDamage(1);
    }

    @Test
    public void ruleSetupWeaponListAndRetreat() throws Exception {
        // a third side's ship at the planet stays off the grid
        GameState s = board();
        Unit[] ships = new Unit[3];
        // Three ships, one of each team from 1 to 3, share the planet.
        for (int team = 1; team <= 3; team++) {
            int slot = s.fleets[0].placeUnit(s, team, 0, 0);
            ships[team - 1] = s.fleets[0].units[slot];
            ships[team - 1].gridId = (byte) (slot + 1);
        }
        call(s, "placeUnits", s.fleets[0].units, 3, 1, 2);
        // The ship of team 2 lands on the cell stored in corners[6] as column, row.
        assertEquals(ships[1].gridId, s.hitMap[s.corners[6][1]][s.corners[6][0]]);
        int[] third = new int[2];
        s.locateTile(ships[2].gridId, third);
        assertEquals(-1, third[0]);

        // 攻击 with an unarmed ship lists one blank row under the weapon headers
        s = board();
        s.cursor = new Sprite(s, 0, 0);
        // Both slots are empty, so the table holds only one row.
        ships[0].slots = new UnitPart[2];
        call(s, "fillUnitTable", ships[0]);
        assertEquals(1, s.tableRows.length);
        assertEquals(GameState.optionTable[14][3], s.detailLabels[3]);

        // 撤退 when the player holds no planet: the ships head for home
        Unit ship = put(s, s.playerSide, 0, 0, 0);
        // The battle planet belongs to team 2, so retreat looks for home planet 4 in fleets[3] at
        // cell (5,6).
        s.fleets[0].team = 2;
        s.fleets[3].planetId = 4;
        s.fleets[3].cellX = 5;
        s.fleets[3].cellY = 6;
        ship.homePlanetId = 4;
        // Phase 61 with menuIndex 3 selects 撤退 in the unit menu, and the pending click makes
        // processInput run it.
        s.phase = 61;
        s.cursor.mode = 2;
        s.menuVariant = 1;
        s.menuIndex = 3;
        s.clickPending = true;
        s.processInput();
        // The new group takes the last index; its position is the home cell plus 12 pixels: 5 * 32
        // + 12 = 172 and 6 * 32 + 12 = 204.
        int group = s.enemyPath.length - 1;
        assertSame(ship, s.enemies[group][0]);
        assertArrayEquals(new int[] {5 * 32 + 12, 6 * 32 + 12}, s.enemyPos[group]);
    }

    @Test
    public void ruleWinAndLossChecks() throws Exception {
        GameState s = board();
        s.phase = 35;
        put(s, s.playerSide, 0, 0, 0);
        s.enemySide = 2;
        // The check reads the grid: clearing a ship's cell in hitMap counts as losing it even
        // though the ship stays in fleets[0].
        call(s, "resolveAttack");
        assertEquals("no foe left: won", 110, s.phase);
        s.phase = 35;
        put(s, 2, 16, 1, 1);
        s.hitMap[0][0] = 0;
        call(s, "resolveAttack");
        assertEquals("no own ship left: lost", 115, s.phase);
        s.phase = 35;
        s.hitMap[1][1] = 0;
        call(s, "resolveAttack");
        assertEquals("nobody left counts as lost", 115, s.phase);

        // holding all but one planet brings the last one's reinforcements (17 ships of team 2)
        for (int i = 0; i < 20; i++) {
            s.fleets[i].team = s.playerSide;
        }
        call(s, "checkDefeat");
        call(s, "spawnUnits");
        assertEquals("the game goes on", 0, s.resultCode);
        assertEquals(2, s.fleets[20].team);
        assertEquals(17, s.fleets[20].totalCount());
    }
}
