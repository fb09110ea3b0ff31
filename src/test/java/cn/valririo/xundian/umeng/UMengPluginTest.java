/*
 * Checks the umeng channel against PushAgent: the registration result held until Dart's init and
 * sent just once, failure without network, the device id, and how notifications, custom messages
 * and taps reach Dart. Each test launches the app afresh, so the singletons and the queue start
 * empty.
 */
package cn.valririo.xundian.umeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.net.ConnectivityManager;

import cn.valririo.xundian.DartSide;
import cn.valririo.xundian.MainActivity;

import com.umeng.message.PushAgent;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class UMengPluginTest {

    /**
     * With after_open go_app, PushAgent.click routes the tap to launchApp, not openActivity.
     */
    private static final String NOTIFICATION =
            "{\"display_type\":\"notification\",\"body\":{\"title\":\"Door\",\"text\":\"Someone is there\",\"after_open\":\"go_app\"}}";

    @Test
    public void registrationWaitsForInitAndIsSentOnce() throws Exception {
        DartSide dart = DartSide.launch();
        dart.call("umeng", "init", null);
        dart.call("umeng", "init", null);
        // Expected order: the first init reply, then the queued onRegisterSuccess, then the second
        // init reply with no repeat of the registration.
        assertEquals(3, dart.events.size());
        assertEquals("umeng init -> 1", dart.events.get(0));
        // The token is a UUID with its dashes removed, so it is 32 hex digits.
        assertTrue(dart.events.get(1), dart.events.get(1).matches("umeng <- onRegisterSuccess [0-9a-f]{32}"));
        assertEquals("umeng init -> 1", dart.events.get(2));
        // Two inits still log each vendor registration once.
        assertEquals(1, ShadowLog.getLogsForTag("MiPushRegistar").size());
        assertEquals(1, ShadowLog.getLogsForTag("HuaWeiRegister").size());
    }

    @Test
    public void registrationFailsWithoutNetwork() throws Exception {
        DartSide dart = DartSide.launch();
        Application app = RuntimeEnvironment.getApplication();
        // The network is removed only after launch, so this failure comes from the init called
        // directly below.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        UMengPlugin.getInstance().init();
        // register reports on its own thread, so this waits up to 10 s for the first event.
        DartSide.run(10000, () -> !dart.events.isEmpty());
        assertEquals(List.of("umeng <- onRegisterFail {code=-11, message=no network}"), dart.events);
    }

    @Test
    public void afterInitDeviceIdAndOtherMethods() throws Exception {
        DartSide dart = DartSide.launch();
        assertEquals(0, dart.call("umeng", "afterInit", null));
        String id = (String) dart.call("umeng", "getDeviceId", null);
        // The id must round-trip through UUID.fromString unchanged, that is, be a UUID in
        // canonical form, and the second call must return the same id.
        assertEquals(id, UUID.fromString(id).toString());
        assertEquals(id, dart.call("umeng", "getDeviceId", null));
        dart.call("umeng", "subscribe", null);
        // Events 0 to 2 are the replies to afterInit and the two getDeviceId calls.
        assertEquals("umeng subscribe -> notImplemented", dart.events.get(3));
    }

    @Test
    public void notificationIsShownAndSentToDartButCustomMessageIsNot() throws Exception {
        DartSide dart = DartSide.launch();
        PushAgent push = PushAgent.getInstance(dart.activity);
        push.receive(NOTIFICATION);
        // A custom message goes to dealWithCustomMessage, and the expected events below show it
        // sends nothing to Dart.
        push.receive("{\"display_type\":\"custom\",\"body\":{\"custom\":\"reload\"}}");
        DartSide.run(200, () -> false);
        assertEquals(List.of("umeng <- onReceiveNotification {android=true, content=" + NOTIFICATION + "}"), dart.events);
        NotificationManager manager = dart.activity.getSystemService(NotificationManager.class);
        // The title comes from the message body, and Android keeps it under the extra
        // android.title.
        assertEquals("Door", shadowOf(manager).getAllNotifications().get(0).extras.getString("android.title"));
    }

    @Test
    public void tapLaunchesTheAppAndTellsDart() throws Exception {
        DartSide dart = DartSide.launch();
        PushAgent.getInstance(dart.activity).click(NOTIFICATION);
        DartSide.run(200, () -> false);
        assertEquals(List.of("umeng <- openApp {openApp=true, android=true, content=" + NOTIFICATION + "}"), dart.events);
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
