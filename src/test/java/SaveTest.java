/*
 * Checks saving and loading, both directly on GameState objects and through the in-game system
 * menu. A summary renders a state's date, planets, ships and weapons, the group on the way and the
 * five lanes as text, so two states compare as strings. The rules test runs first by name on a
 * MIDlet at the menu and clears RLS and ROLE0–ROLE2 beforehand. The second test plays a real game:
 * it saves, changes the state, loads it back, and then continues it from the main menu.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** JOBS.md 13: save, load and continue (the rules first, on a MIDlet at the menu where no game clock runs). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    static byte[] record(String store) throws Exception {
        // Opened with create set to true, so a missing store is created and an empty one yields
        // null.
        RecordStore rs = RecordStore.openRecordStore(store, true);
        byte[] b = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        rs.closeRecordStore();
        return b;
    }

    /**
     * The date, side, era, every planet with its owner, funds, forces, ships and weapons, and the groups
     * on the way; {@code whole} false leaves out what the round every game plays when it starts changes
     * (funds, growth, and the computer sides' purchases).
     */
    static String summary(GameState g, boolean whole) {
        // Each line is built from fields only, so equal strings mean equal saved content for
        // everything listed here.
        StringBuilder s = new StringBuilder(g.formatElapsed() + " side " + g.playerSide + " era " + g.difficulty);
        for (Army a : g.fleets) {
            s.append('\n').append(a.planetName).append(" team ").append(a.team);
            if (whole) {
                s.append(" $").append(a.funds).append(' ').append(a.strength).append('/').append(a.defense).append('/').append(a.mobility);
            }
            if (whole || a.team == g.playerSide) {
                units(s, a.units);
            }
        }
        s.append("\ngroup ").append(g.sortieState).append(' ').append(g.currentPos[0]).append(',').append(g.currentPos[1])
                .append(" to ").append(g.bonuses[0]).append(',').append(g.bonuses[1]);
        units(s, g.buildings);
        // Five lanes, indexed 0..4, each with its range, path and position heads and its ships.
        for (int i = 0; i < 5; i++) {
            s.append("\nlane ").append(g.attackRange[i]).append(' ').append(g.enemyPath[i][0]).append(',').append(g.enemyPos[i][0]);
            units(s, g.enemies[i]);
        }
        return s.toString();
    }

    static void units(StringBuilder s, Unit[] units) {
        // Empty ship slots are skipped and empty weapon slots print as "-", so a ship's slot
        // layout is part of the text.
        for (Unit u : units) {
            if (u != null) {
                s.append(" ship ").append(u.kind).append(" hp ").append(u.maxHp).append(" xp ").append(u.xp).append(" parts");
                for (UnitPart p : u.slots) {
                    s.append(' ').append(p == null ? "-" : p.partType + ":" + p.weight);
                }
            }
        }
    }

    static GameState newGame(GameCanvas c, int era, int side) {
        // Built on the given canvas but not shown by it; the era and side are set before the two
        // resets run.
        GameState g = new GameState(c, 176, 208);
        g.difficulty = (byte) era;
        g.playerSide = (byte) side;
        g.resetLevel();
        g.resetGame();
        return g;
    }

    /** On the star map: the cursor off the planets, then the system menu's item. */
    static void systemMenu(GameState g, int item) {
        // Holding RIGHT until x passes 200 puts the cursor off every planet, so SELECT opens the
        // system menu and not a planet panel.
        Host.hold(Host.RIGHT, () -> g.cursor.x > 200);
        Host.systemMenu(g, item);
    }

    @Test
    public void job13RulesThreeSavesRotateAndReadBackAsWritten() throws Exception {
        GameCanvas c = Host.canvas() != null ? Host.canvas() : Host.toMenu();
        for (String s : new String[] {"RLS", "ROLE0", "ROLE1", "ROLE2"}) {
            // A store that does not exist is fine: the test must also run on a fresh record
            // system.
            try {
                RecordStore.deleteRecordStore(s);
            } catch (RecordStoreNotFoundException e) {
            }
        }
        GameState g = newGame(c, 2, 3);
        String fresh = summary(g, true);
        g.loadRole(0);
        assertEquals("an empty slot loads nothing", fresh, summary(g, true));

        // a group on the way to planet 5 and a lane of ships going home, as the game sets them
        for (int i = 0; i < 2; i++) {
            g.buildings[i] = g.fleets[0].units[i];
            g.fleets[0].units[i] = null;
        }
        g.sortieState = 1;
        g.currentPos = new int[] {60, 70};
        g.bonuses = new int[] {g.fleets[5].cellX * 32 + 10, g.fleets[5].cellY * 32 + 12};
        g.enemies[2][0] = g.fleets[1].units[0];
        g.fleets[1].units[0] = null;
        g.enemyPath[2] = new int[] {100, 110};
        g.enemyPos[2] = new int[] {g.fleets[1].cellX * 32 + 12, g.fleets[1].cellY * 32 + 12};
        g.attackRange[2] = 1;
        g.fleets[3].funds = 1234;

        byte[][] written = new byte[4][];
        // Each save gets a different gold, so the records differ and the rotation can be traced:
        // after saves 0 to 3, ROLE0 holds the fourth, ROLE1 the third, ROLE2 the second, and the
        // first is gone.
        for (int i = 0; i < 4; i++) {
            GameState.gold = 100 + i;
            g.save();
            written[i] = record("ROLE0");
        }
        assertArrayEquals("ROLE0 the newest", written[3], record("ROLE0"));
        assertArrayEquals("then ROLE1", written[2], record("ROLE1"));
        assertArrayEquals("then ROLE2; the oldest is gone", written[1], record("ROLE2"));
        GameState other = newGame(c, 1, 1);
        other.loadScores();
        assertArrayEquals("the dates in RLS, newest first", new String[] {"103.04", "102.04", "101.04"}, other.savedScores);

        other.loadRole(2);
        assertEquals("ROLE2 is the third date", 101, GameState.gold);
        other.loadRole(0);
        assertEquals("read back as written", summary(g, true), summary(other, true));
        // Saving the loaded state must give the same bytes as the newest record: the round trip
        // loses nothing.
        other.save();
        assertArrayEquals("and written again to the same bytes", written[3], record("ROLE0"));
    }

    @Test
    public void job13SaveThenLoadInGameAndContinue() throws Exception {
        GameCanvas c = Host.toGame(1, 1);
        GameState a = c.game;
        // the next date step (15 s, when the computer sides play a round) must come after the load
        Host.waitFor("the start of a date step", () -> GameState.tickCount < 4);
        byte[] before = record("ROLE0");
        systemMenu(a, 1);
        Host.waitFor("the save", () -> a.phase == 0 && !a.confirmed);
        String saved = summary(a, true);
        String savedPart = summary(a, false);
        assertTrue(saved, saved.startsWith("092.04 side 3 era 2"));
        assertArrayEquals("the older save moved to ROLE1", before, record("ROLE1"));

        // Changed after the save, so a matching summary later proves the load replaced the state.
        a.fleets[0].units[0] = null;
        a.fleets[0].funds = 0;
        systemMenu(a, 2);
        Host.waitFor("读取游戏", () -> c.state == 20);
        assertEquals("the list shows the save's date first", "092.04", a.savedScores[0]);
        // BACK from the load list goes back to the system menu, and the changed funds stay as they
        // were.
        Host.press(Host.BACK);
        assertEquals("back returns to the game", 3, c.state);
        assertEquals("in its system menu", 3, a.phase);
        assertEquals("as it was", 0, a.fleets[0].funds);
        Host.press(Host.SELECT);
        Host.waitFor("读取游戏", () -> c.state == 20);
        Host.press(Host.SELECT);
        Host.waitFor("the loaded game", () -> c.state == 3 && a.phase == 0 && !a.confirmed);
        assertEquals("读取游戏 loads what was saved", saved, summary(a, true));

        systemMenu(a, 4);
        Host.waitFor("the title", () -> c.state == 1 && c.stateTimer > 30);
        Host.press(Host.SELECT);
        Host.waitFor("the menu to take keys", () -> c.state == 9 && c.stateTimer > 12);
        Host.press(Host.DOWN);
        Host.press(Host.SELECT);
        Host.waitFor("继续游戏", () -> c.state == 12);
        // c.game is read again once 继续游戏 opens, and the checks that follow use it.
        GameState b = c.game;
        assertEquals("092.04", b.savedScores[0]);
        Host.press(Host.SELECT);
        Host.waitFor("the loaded game", () -> c.state == 3 && b.phase == 0 && !b.confirmed);
        // Compared without funds, forces or computer ships, because the round played at game start
        // changes them.
        assertEquals("继续游戏 loads what was saved", savedPart, summary(b, false));
        int x = b.cursor.x;
        // The cursor moving left shows that the continued game takes keys.
        Host.hold(Host.LEFT, () -> b.cursor.x < x);
    }
}
