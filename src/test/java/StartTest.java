import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashTitleAndMenu() {
        GameCanvas c = Host.toMenu();
        assertEquals(0, c.menuIndex);
    }
}
