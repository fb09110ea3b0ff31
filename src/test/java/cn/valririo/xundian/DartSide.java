/*
 * The start: plays the Flutter app's Dart side against this Android side under Robolectric.
 * `mvn -q test -Dtest=DartSide -Dcalls=FILE` starts the app (MainApplication, then MainActivity)
 * and plays FILE, one step a line:
 *   CHANNEL METHOD [JSON]  calls cn.valririo.xundian/CHANNEL and waits for the reply
 *   view TYPE ID [JSON]    creates a platform view, shown in the activity
 *   wait MS                lets the main looper and the app's own threads run
 *   push JSON              the push service sends that message
 *   click JSON, swipe JSON the user taps or swipes away that message's notification
 * It prints each reply and each call that Java makes to Dart, in the order they happen. The tests
 * play the Dart side through the same methods.
 */
package cn.valririo.xundian;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.valririo.xundian.umeng.UMengPlugin;
import cn.valririo.xundian.vstarcam.IPCameraController;

import com.umeng.message.PushAgent;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewsController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DartSide {

    private static final String PREFIX = "cn.valririo.xundian/";

    /**
     * The replies and the calls from Java, in order, as printed.
     */
    public final List<String> events = new ArrayList<>();
    public MainActivity activity;

    /**
     * Starts the app's process afresh: the app's singletons are cleared, as in a new process, and
     * MainApplication is created. A test class that calls it runs with @LazyApplication(ON).
     */
    public static void startApp() throws ReflectiveOperationException {
        for (Class<?> type : new Class<?>[] {UMengPlugin.class, IPCameraController.class, PushAgent.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? false : null);
                }
            }
        }
        RuntimeEnvironment.getApplication();
    }

    /**
     * Opens MainActivity, whose Flutter engine this Dart side then plays.
     */
    public static DartSide open() {
        DartSide dart = new DartSide();
        BinaryMessenger.dart = (channel, call) -> dart.event(channel.substring(PREFIX.length()) + " <- " + call.method + " " + call.arguments);
        dart.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return dart;
    }

    /**
     * Starts the app, and opens MainActivity once the push registration has reported (10 s at the
     * most), so that its result waits in UMengPlugin's queue for Dart's init.
     */
    public static DartSide launch() throws Exception {
        startApp();
        run(10000, () -> ShadowLog.getLogsForTag(UMengPlugin.class.getName()).stream().anyMatch(log -> log.msg.startsWith("注册")));
        return open();
    }

    /**
     * Runs the main looper and lets the other threads run until done or for millis at the most.
     */
    public static void run(long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Calls the method on cn.valririo.xundian/CHANNEL and waits 10 s at the most for its reply,
     * which it gives back.
     */
    public Object call(String channel, String method, Object arguments) throws InterruptedException {
        Object[] reply = new Object[1];
        boolean[] replied = new boolean[1];
        Consumer<String> answer = text -> {
            replied[0] = true;
            event(channel + " " + method + " -> " + text);
        };
        messenger().send(PREFIX + channel, new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
                answer.accept(String.valueOf(result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer.accept("error " + errorCode + " " + errorMessage);
            }

            @Override
            public void notImplemented() {
                answer.accept("notImplemented");
            }
        });
        run(10000, () -> replied[0]);
        if (!replied[0]) {
            event(channel + " " + method + " -> no reply");
        }
        return reply[0];
    }

    public PlatformViewsController views() {
        return activity.getFlutterEngine().getPlatformViewsController();
    }

    private BinaryMessenger messenger() {
        return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    private void event(String line) {
        events.add(line);
        System.out.println(line);
    }

    @Test
    public void play() throws Exception {
        DartSide dart = launch();
        PushAgent push = PushAgent.getInstance(dart.activity);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] step = line.split(" ", 4);
            String rest = line.substring(step[0].length()).trim();
            switch (step[0]) {
                case "wait":
                    run(Long.parseLong(rest), () -> false);
                    break;
                case "view":
                    dart.views().createView(step[1], Integer.parseInt(step[2]), step.length > 3 ? json(step[3]) : null);
                    break;
                case "push":
                    push.receive(rest);
                    break;
                case "click":
                    push.click(rest);
                    break;
                case "swipe":
                    push.swipe(rest);
                    break;
                default:
                    String[] call = line.split(" ", 3);
                    dart.call(call[0], call[1], call.length > 2 ? json(call[2]) : null);
            }
            run(0, () -> true);
        }
    }

    /**
     * JSON as the codec's types: object as Map, integer as Integer, other number as Double,
     * string, boolean, null.
     */
    public static Object json(String text) throws Exception {
        return value(new JSONTokener(text).nextValue());
    }

    private static Object value(Object json) throws Exception {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, value(object.get(key)));
            }
            return map;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
