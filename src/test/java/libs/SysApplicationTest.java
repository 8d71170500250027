/*
 * Checks SysApplication's activity stack. Screens added in order are closed by their 1-based
 * position, and later screens move up one place after a close. exit finishes every screen still
 * listed and leaves the stack empty.
 */
package libs;

import android.app.Activity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import static libs.TestState.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SysApplicationTest {
    @Before
    public void setUp() throws Exception {
        reset();
    }

    // stacked screens close by 1-based id, the rest on exit
    @Test
    public void stackClosesByIdAndAllOnExit() {
        SysApplication app = SysApplication.getInstance();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Activity b = Robolectric.buildActivity(Activity.class).setup().get();
        Activity c = Robolectric.buildActivity(Activity.class).setup().get();
        app.addActivity(a, "a");
        app.addActivity(b, "b");
        app.addActivity(c, "c");

        // Position 2 is b, the second screen added. Once b is closed, c moves to position 2, as
        // the check below confirms.
        assertTrue(app.closeActivity(2));
        assertTrue(b.isFinishing());
        assertFalse(a.isFinishing() || c.isFinishing());
        assertSame(c, app.getActivity(2));

        app.exit();
        assertTrue(a.isFinishing() && c.isFinishing());
        // After exit the stack reports a size of 0.
        assertEquals(0, app.getActivitySize(a));
    }
}
