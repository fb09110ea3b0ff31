/*
 * Launches the app with MainActivity and checks the wiring: the activity runs in MainApplication,
 * the umeng, ip_camera and logcat channels answer, and an ip_camera_view is a GLSurfaceView.
 */
package cn.valririo.xundian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MainActivityTest {

    @Test
    public void appAndActivityComeUpWithTheChannelsAndTheView() throws Exception {
        DartSide dart = DartSide.launch();
        assertSame(MainApplication.getApplication(), dart.activity.getApplication());
        // Both methods reply 0 with no setup beforehand: no init, no params and no camera started.
        assertEquals(0, dart.call("umeng", "afterInit", null));
        assertEquals(0, dart.call("ip_camera", "stopPlay", null));
        assertTrue(dart.call("logcat", "execLogcat", null) instanceof String);
        assertTrue(dart.views().createView("ip_camera_view", 1, null).getView() instanceof GLSurfaceView);
    }
}
