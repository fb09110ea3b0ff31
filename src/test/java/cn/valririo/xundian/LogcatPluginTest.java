/*
 * Checks that execLogcat on the logcat channel returns what the app logged, MainActivity's INTENT
 * line among it, and that clear gets notImplemented.
 */
package cn.valririo.xundian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class LogcatPluginTest {

    @Test
    public void execLogcatDumpsWhatTheAppLogged() throws Exception {
        DartSide dart = DartSide.launch();
        String log = (String) dart.call("logcat", "execLogcat", null);
        assertTrue(log, log.contains("I/cn.valririo.xundian.MainActivity: INTENT null\n"));
        dart.call("logcat", "clear", null);
        // Event 0 is the execLogcat reply, and launch itself adds no event.
        assertEquals("logcat clear -> notImplemented", dart.events.get(1));
    }
}
