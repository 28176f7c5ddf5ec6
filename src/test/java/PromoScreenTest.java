import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class PromoScreenTest {
    @Test
    public void setupBuildsOnePagePerLink() {
        Emu.start();
        int[] ids = {200, 201, 202};
        PromoScreen.setup(ids, ids, ids, new int[3], new String[]{"http://localhost/a", "nolink", null}, 34, 5);
        assertEquals(2, PromoScreen.pageCount);
        assertEquals(2, PromoScreen.pages.length);
        assertEquals("nolink", PromoScreen.links[1]);
        assertEquals(34, PromoScreen.pages[0].commands[0]);
        assertNotNull(PromoScreen.leftArrow);
        assertNotNull(PromoScreen.rightArrow);
    }
}
