import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** JOBS.md 9–11 (dock, development, sortie) and their rules, played on the home planet of 地球联盟 in 起航. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FleetTest {

    static GameState g;
    static Army home;

    /** The running game on the star map (a new one on the first call), the map idle. */
    static void onMap() {
        if (g == null) {
            g = Host.toGame(0, 0).game;
            home = g.fleets[0];
            assertEquals("地球联盟's home planet", 2, home.rank);
        }
        backToMap(); // where an earlier test stopped short
        Host.waitFor("the star map", () -> (g.phase == 0 || g.phase == 1) && !g.confirmed);
    }

    /** Moves the map cursor (7 px a frame) into the planet's 32 px cell. */
    static void aim(Army a) {
        int x = a.cellX * 32 + 8, y = a.cellY * 32 + 8;
        Host.hold(g.cursor.x < x ? Host.RIGHT : Host.LEFT, () -> g.cursor.x >= x && g.cursor.x <= x + 16);
        Host.hold(g.cursor.shadowY < y ? Host.DOWN : Host.UP, () -> g.cursor.shadowY >= y && g.cursor.shadowY <= y + 16);
    }

    /** From the map: the planet's panel, then its fleet menu (出击 舰队 开发 返回), and the entry {@code item} chosen. */
    static void fleetMenu(Army a, int item) {
        onMap();
        aim(a);
        while (g.phase != 2) {
            Host.waitFor("the map to take keys", () -> !g.confirmed);
            if (g.phase != 2) {
                Host.press(Host.SELECT);
            }
            Host.waitFor("the panel or the menu", () -> !g.confirmed && (g.phase == 1 || g.phase == 2));
        }
        menu(item);
        Host.press(Host.SELECT);
    }

    /**
     * The dock menu (舰队: 建造 修理 武装 销毁) from the map or the fleet menu. Away from the map the funds
     * stay as they are (income comes on the map's clock).
     */
    static void toDock() {
        if (g.phase == 2) {
            menu(1);
            Host.press(Host.SELECT);
        } else if (g.phase != 14) {
            fleetMenu(home, 1);
        }
        Host.waitFor("the dock menu", () -> g.phase == 14);
    }

    /** Dock entry {@code item}: 0 建造, 1 修理, 2 武装, 3 销毁. */
    static void dock(int item) {
        toDock();
        menu(item);
        Host.press(Host.SELECT);
    }

    /** Left/right through a menu, one step a press. */
    static void menu(int k) {
        while (g.menuIndex != k) {
            int m = g.menuIndex;
            Host.hold(k > m ? Host.RIGHT : Host.LEFT, () -> g.menuIndex != m);
        }
    }

    /** Up/down through a list, one row a press. */
    static void row(int k) {
        while (g.selectedIndex != k) {
            int m = g.selectedIndex;
            Host.hold(k > m ? Host.DOWN : Host.UP, () -> g.selectedIndex != m);
        }
    }

    static void backToMap() {
        while (g.phase != 0 && g.phase != 1) {
            int p = g.phase;
            Host.press(Host.BACK);
            Host.waitFor("back from phase " + p, () -> g.phase != p && !g.confirmed);
        }
    }

    /** 建造 of the first ship type with weapon {@code weapon}, up to the summary (phase 18). */
    static void order(int weapon) {
        dock(0);
        Host.waitFor("the ship types", () -> g.phase == 15);
        Host.press(Host.SELECT);
        Host.waitFor("the weapons", () -> g.phase == 16);
        row(weapon);
        Host.press(Host.SELECT);
        assertTrue(g.rowChecked[weapon]);
        Host.press(Host.CONFIRM);
        Host.waitFor("the build summary", () -> g.phase == 18);
    }

    /** 武装 of ship {@code ship}: its panel (phase 22) with 交易/销毁/返回 or 新武/交易/返回. */
    static Unit arm(int ship) {
        dock(2);
        Host.waitFor("the ship list", () -> g.phase == 21);
        row(ship);
        Host.press(Host.SELECT);
        Host.waitFor("the ship's panel", () -> g.phase == 22);
        return home.units[ship];
    }

    static int price(int weapon) {
        return GameState.weaponStats[weapon][4];
    }

    @Test
    public void job09DockBuildRepairArmScrap() {
        onMap();
        // 建造: 驱逐舰 (type 0) with a 机关枪 (weapon 14), charged at once, built on the game clock
        toDock();
        int funds = home.funds, built0 = home.totalCount();
        order(14);
        Host.press(Host.SELECT);
        Host.waitFor("the fleet menu", () -> g.phase == 2);
        assertEquals("ship and weapon charged", funds - GameState.unitStats[0][5] - price(14), home.funds);
        assertTrue(home.slotUsed[0]);
        assertEquals("build time", GameState.unitStats[0][4] * 10, home.slotDelay[0]);
        assertEquals("not there yet", built0, home.totalCount());
        backToMap();
        Host.waitFor("the build to count down", () -> home.slotDelay[0] < GameState.unitStats[0][4] * 10);
        home.slotDelay[0] = 1; // the rest of the 30 s build time
        Host.waitFor("the new ship", () -> home.totalCount() == built0 + 1);
        Unit built = home.units[built0];
        assertEquals(0, built.kind);
        assertEquals(14, built.slots[0].partType);
        assertNull(built.slots[1]);

        // 修理: a damaged ship gets its durability back for the missing share of its price
        Unit hurt = home.units[0];
        hurt.hp -= 1500; // stands in for battle damage
        toDock();
        funds = home.funds;
        dock(1);
        Host.waitFor("the repair list", () -> g.phase == 19);
        assertEquals("marked damaged", 1, g.repairLevels[0]);
        Host.press(Host.SELECT);
        Host.press(Host.CONFIRM);
        Host.waitFor("the fleet menu", () -> g.phase == 2);
        assertEquals(hurt.maxHp, hurt.hp);
        assertEquals(funds - 1500 * hurt.price / GameState.unitStats[hurt.kind][1], home.funds);

        // 武装: swap the first weapon for a 轻舰炮改 (1), the old one sold back for half
        Unit ship = arm(0);
        int old = ship.slots[0].partType;
        funds = home.funds;
        menu(0); // 交易
        Host.press(Host.SELECT);
        Host.waitFor("the weapon list", () -> g.phase == 23);
        row(1);
        Host.press(Host.SELECT);
        Host.waitFor("the dock menu", () -> g.phase == 14);
        assertEquals(1, ship.slots[0].partType);
        assertEquals(funds + price(old) / 2 - price(1), home.funds);

        // 销毁: the checked ship leaves the fleet and its price comes back
        funds = home.funds;
        int ships = home.totalCount();
        Unit scrapped = home.units[0];
        menu(3);
        Host.press(Host.SELECT);
        Host.waitFor("the scrap list", () -> g.phase == 24);
        Host.press(Host.SELECT);
        Host.press(Host.CONFIRM);
        Host.waitFor("the fleet menu", () -> g.phase == 2);
        assertEquals(ships - 1, home.totalCount());
        assertFalse(java.util.Arrays.asList(home.units).contains(scrapped));
        assertEquals(funds + scrapped.price, home.funds);
        backToMap();
    }

    @Test
    public void job09RuleBuildCostAgainstFunds() {
        onMap();
        int free = 0;
        while (home.slotUsed[free]) {
            free++;
        }
        // 驱逐舰 100 + 轻型舰炮 40 = 140: one short is refused at the summary, the exact sum is built
        toDock();
        home.funds = 139;
        order(0);
        assertEquals("140", g.infoTexts[2]);
        assertTrue("refused", g.cancelling);
        Host.press(Host.SELECT);
        Host.waitFor("the fleet menu", () -> g.phase == 2);
        assertFalse(home.slotUsed[free]);
        assertEquals(139, home.funds);
        toDock();
        home.funds = 140;
        order(0);
        assertFalse(g.cancelling);
        Host.press(Host.SELECT);
        Host.waitFor("the fleet menu", () -> g.phase == 2);
        assertTrue(home.slotUsed[free]);
        assertEquals(0, home.funds);
        backToMap();
    }

    @Test
    public void job09RuleFundsShortMessage() {
        onMap();
        toDock();
        home.funds = 99;
        dock(0);
        Host.waitFor("the message", () -> g.phase == 78);
        assertEquals("不足资财", g.message);
        assertTrue(Host.drawnTexts(Host.canvas()).contains("不足资财"));
        Host.press(Host.SELECT);
        Host.waitFor("the dock menu", () -> g.phase == 14 && g.menuIndex == 0);
        // a weapon dearer than the funds and the old one's half price
        Unit ship = arm(0);
        home.funds = 0;
        int before = ship.slots[0].partType;
        menu(0);
        Host.press(Host.SELECT);
        Host.waitFor("the weapon list", () -> g.phase == 23);
        row(1);
        Host.press(Host.SELECT);
        Host.waitFor("the message", () -> g.phase == 78);
        assertEquals("不足资财", g.message);
        assertEquals(before, ship.slots[0].partType);
        assertEquals(0, home.funds);
        Host.press(Host.SELECT);
        Host.waitFor("the dock menu", () -> g.phase == 14 && g.menuIndex == 2);
        home.funds = 255;
        backToMap();
    }

    @Test
    public void job09RuleHalfPriceSaleAndNewWeapon() {
        onMap();
        Unit ship = arm(3);
        assertEquals(0, ship.kind);
        assertEquals("two weapons: 交易 销毁 返回", 3, g.listSubState);
        int sold = ship.slots[0].partType, kept = ship.slots[1].partType, funds = home.funds;
        menu(1); // 销毁 the selected (first) weapon
        Host.press(Host.SELECT);
        Host.waitFor("the panel with one weapon", () -> g.listSubState == 4);
        assertEquals(funds + price(sold) / 2, home.funds);
        assertEquals(kept, ship.slots[0].partType);
        assertNull(ship.slots[1]);
        // 新武: a 驱逐舰 is offered no carrier weapon (22..26) even at the top range level
        int mobility = home.mobility;
        home.mobility = 999;
        funds = home.funds;
        menu(0);
        Host.press(Host.SELECT);
        Host.waitFor("the weapon list", () -> g.phase == 23);
        assertEquals(-1, g.equipIndex[22]);
        assertEquals(2, g.equipIndex[2]);
        row(2);
        Host.press(Host.SELECT);
        Host.waitFor("the dock menu", () -> g.phase == 14);
        assertEquals(2, ship.slots[1].partType);
        assertEquals(funds - price(2), home.funds);
        home.mobility = mobility;
        backToMap();
    }

    @Test
    public void job10Development() {
        fleetMenu(home, 2);
        Host.waitFor("the development panel", () -> g.phase == 26);
        int[] p = g.equipChoice;
        assertArrayEquals(new int[] {home.strengthGain, home.defenseGain, home.mobilityGain, home.waitTime},
                new int[] {p[0], p[1], p[2], p[3]});
        int attack = p[0], defence = p[1];
        int frame = GameState.frameCount;
        Host.hold(Host.LEFT, () -> GameState.frameCount > frame + 5); // attack gives points to the pool
        int moved = attack - p[0];
        assertEquals("one press held over several frames moves one step of 5", 5, moved);
        assertEquals(moved, p[3]);
        row(1);
        Host.hold(Host.RIGHT, () -> p[3] == 0); // the pool goes to defence
        Host.press(Host.CONFIRM);
        onMap();
        assertEquals(attack - moved, home.strengthGain);
        assertEquals(defence + moved, home.defenseGain);
        assertEquals(0, home.waitTime);
    }

    /** Left/right on the development panel, one step a press, until {@code done}. */
    static void steps(int key, java.util.function.BooleanSupplier done) {
        while (!done.getAsBoolean()) {
            int[] before = g.equipChoice.clone();
            Host.hold(key, () -> !java.util.Arrays.equals(before, g.equipChoice));
        }
    }

    @Test
    public void job10RulePointsCap() {
        fleetMenu(home, 2);
        Host.waitFor("the development panel", () -> g.phase == 26);
        int[] p = g.equipChoice;
        row(1);
        steps(Host.LEFT, () -> p[1] == 0);
        row(2);
        steps(Host.LEFT, () -> p[2] == 0);
        row(0);
        steps(Host.RIGHT, () -> p[3] == 0);
        assertEquals(100, p[0]);
        int frame = GameState.frameCount;
        Host.hold(Host.RIGHT, () -> GameState.frameCount > frame + 5);
        assertEquals(100, p[0]);
        assertEquals(0, p[3]);
        Host.press(Host.CONFIRM);
        onMap();
        assertEquals(100, home.strengthGain);
        assertEquals(0, home.defenseGain + home.mobilityGain + home.waitTime);
    }

    /** 出击 of the first two listed ships from home to the planet {@code to}. */
    static Unit[] sortie(Army to) {
        fleetMenu(home, 0);
        Host.waitFor("the sortie list", () -> g.phase == 10 && !g.confirmed);
        Host.press(Host.SELECT);
        row(1);
        Host.press(Host.SELECT);
        Host.press(Host.CONFIRM);
        Host.waitFor("the target choice", () -> g.phase == 13);
        Unit[] group = {g.buildings[0], g.buildings[1]};
        assertNotNull(group[1]);
        assertNull(g.buildings[2]);
        assertFalse(java.util.Arrays.asList(home.units).contains(group[0]));
        aim(to);
        Host.press(Host.SELECT);
        return group;
    }

    @Test
    public void job11Sortie() {
        onMap();
        // to an own planet: the group travels there and joins it
        Army own = g.fleets[1];
        int ships = own.totalCount();
        Unit[] group = sortie(own);
        Host.waitFor("the group to set off", () -> g.sortieState == 1);
        Host.waitFor("the group on the way", () -> g.currentPos[0] > home.cellX * 32 + 12);
        Host.waitFor("the group to arrive", () -> own.totalCount() == ships + 2);
        assertTrue(java.util.Arrays.asList(own.units).contains(group[1]));
        // to an enemy planet: the battle starts there
        Army enemy = g.fleets[9];
        assertNotEquals(g.playerSide, enemy.team);
        group = sortie(enemy);
        Host.waitFor("the battle", () -> g.inBattle);
        assertSame(enemy, g.fleets[g.activeFleet]);
        assertEquals(enemy.team, g.enemySide);
        assertTrue(java.util.Arrays.asList(enemy.units).contains(group[0]));
    }
}
