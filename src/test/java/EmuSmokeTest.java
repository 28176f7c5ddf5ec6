import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class EmuSmokeTest {
    @Test
    public void starts() {
        Emu.start();
        assertNotNull(Platform.canvas);
    }
}
