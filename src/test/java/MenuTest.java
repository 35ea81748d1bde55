/*
 * Drives the main menu and its screens through the headless host, one MIDlet shared by every test
 * in name order: job1 starts it with Host.start, job5 destroys it, and the menu helper starts a
 * new one through Host.toMenu whenever no canvas is current. The helpers reach the menu with the
 * cursor on an item, fire soft-key commands by their label, and read the first RMS record of a
 * store. The paid job6 test deletes SMS5 when it ends, so the unpaid one that follows by name
 * finds no purchase record.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** JOBS.md 1–6: start, settings, help, about, exit, purchase gate (job 1 runs first, on a fresh MIDlet). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /** The main menu of the running MIDlet (a new one if none runs), with the cursor on item {@code index}. */
    static GameCanvas menu(int index) {
        // Host.canvas() is read twice, so a MIDlet that already runs is reused and never started
        // again.
        GameCanvas c = Host.canvas() != null ? Host.canvas() : Host.toMenu();
        Host.waitFor("the menu to take keys", () -> c.state == 9 && c.stateTimer > 12);
        // Only DOWN is pressed; this reaches any index because the cursor wraps, as job1 checks (5
        // down to 0).
        while (c.menuIndex != index) {
            Host.press(Host.DOWN);
        }
        return c;
    }

    /** Chooses the current Displayable's command labelled {@code label}, as the host does for a soft key. */
    static void command(String label) throws Exception {
        Displayable d = Host.display().getCurrent();
        // Commands are found by reflection through getCommands and matched by label; the first
        // match is fired as the host fires a soft key, and no match fails the test.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object o : (Vector<?>) m.invoke(d)) {
            if (((Command) o).getLabel().equals(label)) {
                Host.display().commandAction((Command) o, d);
                return;
            }
        }
        fail("no command " + label);
    }

    static String formText(GameCanvas c) {
        // The form's first item must be a StringItem, or the cast throws.
        return ((StringItem) c.optionsForm.get(0)).getText();
    }

    static byte[] record(String store) throws Exception {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            byte[] b = rs.getRecord(1);
            rs.closeRecordStore();
            return b;
        } catch (RecordStoreNotFoundException e) {
            return new byte[1];
        }
    }

    static void waitDestroyed(MIDlet game) {
        // Compared by identity: done once the bridge no longer reports this MIDlet as current.
        Host.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != game);
    }

    @Test
    public void job1StartTitleMusicAndMenu() {
        GameCanvas c = Host.start();
        Host.press(Host.DOWN);
        // Keys sent during the splash must leave the state at 0.
        Host.press(Host.CONFIRM);
        assertEquals("keys during the splash", 0, c.state);
        Host.waitFor("the title with its music", () -> c.state == 1 && GameCanvas.currentTrack == 0);
        Host.waitFor("the title to take keys", () -> c.stateTimer > 30);
        Host.press(Host.SELECT);
        menu(0);
        // The key is held rather than pressed so the label's slide can be seen while it is still
        // under way.
        Host.display().keyPressed(Host.DOWN);
        Host.waitFor("down to move the cursor", () -> c.menuIndex == 1);
        assertTrue("the label starts below", c.menuLabelSlide > 0);
        Host.display().keyReleased(Host.DOWN);
        Host.waitFor("the label to slide in", () -> c.menuLabelSlide == 0);
        // From item 1, two UPs wrap: 1 to 0, then 0 to 5.
        Host.press(Host.UP);
        Host.press(Host.UP);
        assertEquals("up wraps to 结束游戏", 5, c.menuIndex);
        Host.press(Host.DOWN);
        assertEquals("down wraps to 争霸银河", 0, c.menuIndex);
    }

    @Test
    public void job2SettingsApplyOnConfirmOnly() throws Exception {
        GameCanvas c = menu(2);
        Host.press(Host.SELECT);
        assertEquals(13, c.state);
        // SELECT turns music off only inside the settings screen; BACK must leave ST at 1 and the
        // track playing.
        Host.press(Host.SELECT);
        assertFalse(c.game.musicOn);
        Host.press(Host.BACK);
        assertEquals(9, c.state);
        assertEquals("back leaves it unapplied", 1, record("ST")[0]);
        assertEquals(0, GameCanvas.currentTrack);

        Host.waitFor("the menu", () -> c.stateTimer > 12);
        Host.press(Host.SELECT);
        assertTrue("settings reopen with the applied value", c.game.musicOn);
        // RIGHT then CONFIRM applies the setting: settings[0] and the ST record become 0 and the
        // music stops.
        Host.press(Host.RIGHT);
        Host.press(Host.CONFIRM);
        assertEquals(9, c.state);
        assertEquals(0, c.game.settings[0]);
        assertEquals("kept in RMS ST", 0, record("ST")[0]);
        assertEquals("music stops", -1, GameCanvas.currentTrack);
        GameState next = new GameState(c, 176, 208);
        next.loadSettings();
        assertFalse("the next start reads it", next.musicOn);

        Host.waitFor("the menu", () -> c.stateTimer > 12);
        Host.press(Host.SELECT);
        // Turned back on so later tests start with music playing; job5 expects track 0.
        Host.press(Host.LEFT);
        Host.press(Host.CONFIRM);
        Host.waitFor("the settings to be applied", () -> c.state == 9);
        assertEquals(1, record("ST")[0]);
        assertEquals("music follows", 0, GameCanvas.currentTrack);
    }

    @Test
    public void job3HelpScrollsWithinItsText() {
        GameCanvas c = menu(3);
        Host.press(Host.SELECT);
        assertEquals(14, c.state);
        Host.press(Host.UP);
        assertEquals(0, c.scrollOffset);
        // 26 presses go past the end: the offset stops at 24, which is 30 lines minus the 6 shown.
        for (int i = 0; i < 26; i++) {
            Host.press(Host.DOWN);
        }
        assertEquals("30 lines, 6 shown", 24, c.scrollOffset);
        Host.press(Host.CONFIRM);
        assertEquals(9, c.state);
    }

    @Test
    public void job4AboutScrollsWithinItsText() {
        GameCanvas c = menu(4);
        Host.press(Host.SELECT);
        assertEquals(15, c.state);
        // Ten presses stop at 8, which is 14 lines minus 6; one UP then gives 7.
        for (int i = 0; i < 10; i++) {
            Host.press(Host.DOWN);
        }
        assertEquals("14 lines, 6 shown", 8, c.scrollOffset);
        Host.press(Host.UP);
        assertEquals(7, c.scrollOffset);
        Host.press(Host.BACK);
        assertEquals(9, c.state);
    }

    @Test
    public void job5ExitStopsMusicAndDestroys() {
        menu(5);
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        assertEquals(0, GameCanvas.currentTrack);
        Host.press(Host.SELECT);
        waitDestroyed(game);
        assertEquals("music stops", -1, GameCanvas.currentTrack);
        assertNull(Host.canvas());
    }

    @Test
    public void job6PurchaseGateStaysUnpaid() throws Exception {
        GameCanvas c = menu(0);
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        // With no paid record, 争霸银河 opens the SMS form instead of the era screen.
        Host.press(Host.SELECT);
        assertTrue("the SMS form", Host.display().getCurrent() instanceof Form);
        command("发送");
        // In the headless host the send fails and the same form returns; SMS5 must not hold the
        // paid byte that markPaid writes.
        assertSame("the send failed back to the form", c.optionsForm, Host.display().getCurrent());
        assertTrue(formText(c).startsWith("率领无敌的舰队"));
        assertNotEquals("unpaid", 8, record("SMS5")[0]);
        command("返回");
        assertEquals("确定退出游戏吗？", formText(c));
        command("否");
        assertTrue(formText(c).startsWith("率领无敌的舰队"));
        // 返回 and then 是 confirm the quit and destroy the MIDlet.
        command("返回");
        command("是");
        waitDestroyed(game);
    }

    @Test
    public void job6PaidGoesStraightOn() throws Exception {
        GameCanvas c = menu(0);
        Host.markPaid();
        try {
            Host.press(Host.SELECT);
            Host.waitFor("the era screen", () -> c.state == 11);
            Host.press(Host.BACK);
            menu(1);
            Host.press(Host.SELECT);
            Host.waitFor("the save list", () -> c.state == 12);
            Host.press(Host.BACK);
            assertEquals(9, c.state);
        } finally {
            // Deleted even on failure, so the unpaid test that runs next finds no SMS5.
            RecordStore.deleteRecordStore("SMS5");
        }
    }
}
