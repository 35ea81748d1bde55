/*
 * Drives the game in the emulator through the Host helper, which presses keys and waits on
 * conditions. Each test checks game fields, on-screen text and the music track, and goes back to
 * the title at the end. The game loop runs on its own, so tests wait on conditions rather than
 * sleeping. Tests run in name order, and all of them share the static GameState.frameCount,
 * GameState.credits and GameCanvas.currentTrack.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** JOBS.md 7, 8 and 15: new game, the star map, the clock, pause and music. Each test ends on the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StarMapTest {

    /** Lets the clock jump a month (15 s) at once: the date steps on the next frame it runs. */
    static void skipMonth(GameState g) {
        g.elapsedMs -= 15000;
    }

    /**
     * The target is fixed before the wait, so frames drawn during the wait still count. For
     * example, frameCount 100 and n 10 wait until frameCount is at least 110.
     */
    static void frames(int n) {
        int end = GameState.frameCount + n;
        Host.waitFor(n + " frames", () -> GameState.frameCount >= end);
    }

    /** From the map (cursor on empty space): system menu → 结束游戏 → title. */
    static void endGame(GameCanvas c) {
        // Index 4 is the fifth system-menu item, which job08 asserts is 结束游戏.
        Host.systemMenu(c.game, 4);
        Host.waitFor("the title", () -> c.state == 1);
    }

    /** From the map (cursor on empty space): system menu → 设置 → toggle music → confirm → map. */
    static void toggleMusic(GameCanvas c) {
        GameState g = c.game;
        // Index 3 is 设置 in the same system-menu list.
        Host.systemMenu(g, 3);
        Host.waitFor("the settings", () -> g.phase == 97);
        // SELECT flips the highlighted setting, which job15 reads as settings[0], and CONFIRM
        // saves it; the wait on !confirmed makes sure the map takes keys again.
        Host.press(Host.SELECT);
        Host.press(Host.CONFIRM);
        Host.waitFor("the map", () -> g.phase == 0 && !g.confirmed);
    }

    @Test
    public void job07_newGameLoadsEraAndSide() throws Exception {
        GameCanvas c = Host.toMenu();
        Host.markPaid();
        // Waiting on stateTimer stops the SELECT press from being lost before the menu accepts
        // keys.
        Host.waitFor("the menu to take keys", () -> c.stateTimer > 12);
        Host.press(Host.SELECT);
        Host.waitFor("the era screen", () -> c.state == 11);
        assertTrue(Host.drawnTexts(c).containsAll(java.util.Arrays.asList("起航", "001.01", "接触", "092.04", "强敌", "175.10", "反击", "305.01")));
        // Two DOWN presses from the first era pick the third one, 175.10, which the test later
        // asserts as difficulty 3.
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.SELECT);
        Host.waitFor("the side screen", () -> c.state == 16);
        assertTrue(Host.drawnTexts(c).contains("地球联盟"));
        // RIGHT moves the choice from 地球联盟 to 月之星, and the test asserts that side as playerSide 3.
        Host.press(Host.RIGHT);
        assertTrue(Host.drawnTexts(c).contains("月之星"));
        Host.press(Host.SELECT);
        GameState g = c.game;
        Host.waitFor("the star map", () -> c.state == 3 && g.phase == 0 && !g.confirmed);

        assertEquals(3, g.difficulty);
        assertEquals(3, g.playerSide);
        assertTrue(Host.drawnTexts(c).containsAll(java.util.Arrays.asList("175.10", "月之星")));
        // The level file holds a short count of 21, then one 6-byte record per fleet in g.fleets
        // order. Bytes 0, 1, 3 and 4 must match cellX, cellY, team and planetId.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/data/level3.dat"));
        assertEquals(21, in.readShort());
        for (Army a : g.fleets) {
            byte[] r = new byte[6];
            in.readFully(r);
            assertEquals(r[0], a.cellX);
            assertEquals(r[1], a.cellY);
            assertEquals(r[3], a.team);
            assertEquals(r[4], a.planetId);
            // Every fleet except the one on planet 21 must start with ships.
            assertTrue("first ships placed", a.planetId == 21 || a.totalCount() > 0);
            if (a.team == g.playerSide && a.rank == 2) {
                // The home planet's 32-pixel cell must lie wholly inside the 176×208 view. For
                // example, cellX 5 covers pixels 160–192, so viewX must be at most 160 and at
                // least 16.
                assertTrue("home planet in view", a.cellX * 32 >= g.viewX && a.cellX * 32 + 32 <= g.viewX + 176
                        && a.cellY * 32 >= g.viewY && a.cellY * 32 + 32 <= g.viewY + 208);
            }
        }
        endGame(c);
    }

    @Test
    public void job08_starMapPanelsMenusOverviewAndEnd() {
        GameCanvas c = Host.toGame(0, 0);
        GameState g = c.game;
        // Holding UP moves the cursor until it rests on fleet 0's planet.
        Host.hold(Host.UP, () -> g.activeFleet == 0);
        Host.waitFor("the planet panel", () -> g.phase == 1 && !g.confirmed);
        assertTrue(Host.drawnTexts(c).contains(g.fleets[0].planetName));

        Host.press(Host.SELECT);
        Host.waitFor("the fleet menu", () -> g.phase == 2 && !g.confirmed);
        assertArrayEquals(new String[] {"出击", "舰队", "开发", "返回"}, g.popupItems);
        // Holding RIGHT stops on menuIndex 1, the second item, 舰队.
        Host.hold(Host.RIGHT, () -> g.menuIndex == 1);
        assertTrue(Host.drawnTexts(c).contains("舰队"));
        Host.press(Host.BACK);
        Host.waitFor("the map", () -> g.phase == 0 && !g.confirmed);

        // Past x 200 the cursor is on empty space, so SELECT opens the system menu instead of a
        // planet panel.
        Host.hold(Host.RIGHT, () -> g.cursor.x > 200);
        Host.press(Host.SELECT);
        Host.waitFor("the system menu", () -> g.phase == 3 && !g.confirmed);
        assertArrayEquals(new String[] {"全体图", "存储游戏", "读取游戏", "设置", "结束游戏"}, g.popupItems);
        Host.press(Host.SELECT);
        Host.waitFor("the overview", () -> g.phase == 70);
        Host.press(Host.SELECT);
        Host.waitFor("the map", () -> g.phase == 0 && !g.confirmed);

        endGame(c);
        Host.waitFor("the title music", () -> GameCanvas.currentTrack == 0);
    }

    @Test
    public void job15_clockPauseHideAndMusic() throws Exception {
        GameCanvas c = Host.toGame(0, 0);
        GameState g = c.game;
        // Track 1 plays on the map; track 0 plays on the title.
        assertEquals(1, GameCanvas.currentTrack);
        skipMonth(g);
        Host.waitFor("the date to advance", () -> Host.drawnTexts(c).contains("001.02"));

        // BACK pauses the game. The month skipped during the pause must not show over 10 frames,
        // and it lands only after the second BACK, giving 001.03.
        Host.press(Host.BACK);
        Host.waitFor("时间停止", () -> Host.drawnTexts(c).containsAll(java.util.Arrays.asList("时间停止", "001.02")));
        skipMonth(g);
        frames(10);
        assertTrue(Host.drawnTexts(c).contains("001.02"));
        Host.press(Host.BACK);
        Host.waitFor("the date to run on", () -> Host.drawnTexts(c).contains("001.03"));

        // Showing another screen hides the canvas, which must stop the music (track -1) and freeze
        // the date. Putting the canvas back must restart both.
        Display d = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        d.setCurrent(new Form("call"));
        Host.waitFor("the music to stop", () -> GameCanvas.currentTrack == -1);
        skipMonth(g);
        frames(10);
        assertTrue(Host.drawnTexts(c).contains("001.03"));
        d.setCurrent(c);
        Host.waitFor("the date to run on", () -> Host.drawnTexts(c).contains("001.04"));
        assertEquals(1, GameCanvas.currentTrack);

        // The player field is private, so reflection reads it. The test stops the player and then
        // fakes END_OF_MEDIA, and the listener must start it again.
        Field f = GameCanvas.class.getDeclaredField("player");
        f.setAccessible(true);
        Player p = (Player) f.get(c);
        p.stop();
        c.playerUpdate(p, PlayerListener.END_OF_MEDIA, null);
        assertEquals("the track loops", Player.STARTED, p.getState());

        // Moving the cursor below y 150 leaves it on empty space, which toggleMusic needs.
        Host.hold(Host.DOWN, () -> g.cursor.y > 150);
        toggleMusic(c);
        Host.waitFor("the music to stop", () -> GameCanvas.currentTrack == -1 && g.settings[0] == 0);
        toggleMusic(c);
        Host.waitFor("the music to start", () -> GameCanvas.currentTrack == 1 && g.settings[0] == 1);
        endGame(c);
    }

    @Test
    public void rule_cursorClampsAtMapEdges() {
        GameCanvas c = Host.toGame(0, 1);
        GameState g = c.game;
        // The cursor stops at x 558 and y 26. Five more frames of RIGHT must not move it, and the
        // view stops at 576 − 176 = 400.
        Host.hold(Host.RIGHT, () -> g.cursor.x == 558);
        Host.hold(Host.UP, () -> g.cursor.y == 26);
        Host.display().keyPressed(Host.RIGHT);
        frames(5);
        Host.display().keyReleased(Host.RIGHT);
        assertEquals(558, g.cursor.x);
        assertEquals(26, g.cursor.y);
        assertEquals("the view stops at the map's right edge", 576 - 176, g.viewX);
        assertEquals(0, g.viewY);
        endGame(c);
    }

    @Test
    public void rule_computerSidesGrowBuyRepairAndSendGroups() {
        GameCanvas c = Host.toGame(0, 0);
        GameState g = c.game;
        Army own = g.fleets[0], ai = g.fleets[5], small = g.fleets[9];
        int strength = ai.strength, funds = own.funds;
        // Both planets lose 100 hp. After one month the computer's planet is back to maxHp, but
        // the player's planet keeps its loss.
        ai.units[0].hp -= 100;
        int ownHp = own.units[0].hp -= 100;
        // The test uses credits as the month marker: a change in credits means the month stepped.
        int month = GameState.credits;
        skipMonth(g);
        Host.waitFor("the next month", () -> GameState.credits != month);
        frames(2);
        assertEquals("growth", strength + 3, ai.strength);
        assertEquals("income", funds + 5, own.funds);
        assertEquals("a computer side repairs", ai.units[0].maxHp, ai.units[0].hp);
        assertEquals("the player's planet waits for orders", ownHp, own.units[0].hp);
        // Buying is tried on the months that fall on every 12th frame (17th for side 2).
        int ships = small.totalCount(), gold = small.funds;
        // Locking g keeps the game loop from running while frameCount is set by hand. 12 × 17 =
        // 204 is divisible by both 12 and 17, so buying is tried whichever side small belongs to.
        synchronized (g) {
            GameState.frameCount = 12 * 17;
            small.tick();
        }
        assertEquals("a computer side buys a ship", ships + 1, small.totalCount());
        assertTrue(small.funds < gold);
        // re-arming waits for funds above the new weapon's price (70 for part 3 on ship type 0)
        Army rearm = new Army();
        int slot = rearm.placeUnit(g, 2, 0, 0);
        rearm.units[slot].slots = new UnitPart[2];
        rearm.equipUnit(slot, 0, 0, true);
        rearm.funds = 41;
        try {
            java.lang.reflect.Method upgrade = Army.class.getDeclaredMethod("tryUpgrade", int.class);
            upgrade.setAccessible(true);
            assertEquals(false, upgrade.invoke(rearm, slot));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        assertEquals(41, rearm.funds);

        // The clock advances one month at a time, for at most 40 months, until some group has
        // groupDone 2.
        for (int n = 0; n < 40 && groupOnTheWay(g) < 0; n++) {
            int m = GameState.credits;
            skipMonth(g);
            Host.waitFor("the next month", () -> GameState.credits != m);
        }
        int i = groupOnTheWay(g);
        assertTrue("a computer group sets out", i >= 0);
        assertNotEquals(g.playerSide, g.groups[i][0].team);
        // The distance is the Manhattan distance from costs[i][0..1] to costs[i][2..3]. For
        // example, (3,4) to (7,1) gives 4 + 3 = 7, and after five frames it must be smaller.
        int distance = Math.abs(g.costs[i][2] - g.costs[i][0]) + Math.abs(g.costs[i][3] - g.costs[i][1]);
        frames(5);
        assertTrue("the group travels to its target",
                Math.abs(g.costs[i][2] - g.costs[i][0]) + Math.abs(g.costs[i][3] - g.costs[i][1]) < distance);
        endGame(c);
    }

    static int groupOnTheWay(GameState g) {
        // Returns the first group index whose groupDone is 2, or -1 when there is none.
        for (int i = 0; i < g.groupDone.length; i++) {
            if (g.groupDone[i] == 2) {
                return i;
            }
        }
        return -1;
    }
}
