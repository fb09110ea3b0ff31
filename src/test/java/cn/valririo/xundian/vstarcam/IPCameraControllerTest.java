/*
 * Drives the ip_camera channel and view through DartSide: connecting with a wrong password, an
 * unknown DID and the right credentials, live frames and a screenshot, listing and playing a
 * record with pause and stop, and the PTZ and preset calls, checked through the commands
 * NativeCaller logs.
 */
package cn.valririo.xundian.vstarcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.view.View;

import cn.valririo.xundian.DartSide;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class IPCameraControllerTest {

    // The simulated camera of stubs/camera.properties.
    private static final String DID = "VSTC000001ABCDE";
    /**
     * The second of the three records that getRecords lists, 1048576 bytes long.
     */
    private static final String RECORD = "20261201090000_010.h264";

    private static Map<String, String> params(String did, String pass) {
        return Map.of("did", did, "user", "admin", "pass", pass);
    }

    /**
     * The view for DID is created before setParams and start, start must reply 0, and the events
     * are then cleared, so each test counts events from a live connection.
     */
    private static DartSide connected() throws Exception {
        DartSide dart = DartSide.launch();
        dart.views().createView("ip_camera_view", 7, Map.of("did", DID));
        dart.call("ip_camera", "setParams", params(DID, "888888"));
        assertEquals(0, dart.call("ip_camera", "start", null));
        dart.events.clear();
        return dart;
    }

    private static long count(DartSide dart, String prefix) {
        return dart.events.stream().filter(e -> e.startsWith(prefix)).count();
    }

    @Test
    public void viewAndConnection() throws Exception {
        DartSide dart = DartSide.launch();
        View view = dart.views().createView("ip_camera_view", 7, Map.of("did", DID)).getView();
        assertTrue(view instanceof GLSurfaceView);
        // The view takes the id given to createView, and a parent shows it was added to the
        // activity.
        assertEquals(7, view.getId());
        assertNotNull(view.getParent());
        dart.call("ip_camera", "setParams", params(DID, "123456"));
        dart.call("ip_camera", "start", null);
        dart.call("ip_camera", "setParams", params("VSTC999999ZZZZZ", "888888"));
        dart.call("ip_camera", "start", null);
        dart.call("ip_camera", "setParams", params(DID, "888888"));
        dart.call("ip_camera", "start", null);
        dart.call("ip_camera", "stop", null);
        // The wrong password gives error 8, the unknown DID error 5, and the right pair 0; the
        // filter keeps only start and stop replies.
        assertEquals(List.of("ip_camera start -> error 8 连接失败", "ip_camera start -> error 5 连接失败",
                "ip_camera start -> 0", "ip_camera stop -> 0"),
                dart.events.stream().filter(e -> e.contains("start") || e.contains("stop")).collect(Collectors.toList()));
    }

    @Test
    public void liveFramesOtherDidAndScreenshot() throws Exception {
        DartSide dart = connected();
        // A 320 x 240 I420 frame is 320 * 240 * 3 / 2 = 115200 bytes; coming from a DID other than
        // the one connected, it must produce no event.
        IPCameraController.getInstance().VideoData("VSTC999999ZZZZZ", new byte[320 * 240 * 3 / 2], 0, 320 * 240 * 3 / 2, 320, 240, 0, (short) 0, 0, 0, 0);
        DartSide.run(100, () -> false);
        assertEquals(List.of(), dart.events);
        dart.call("ip_camera", "startLive", null);
        // The path is returned before the file is written, so the checks on it wait 500 ms.
        String path = (String) dart.call("ip_camera", "takeScreenshot", null);
        DartSide.run(500, () -> false);
        assertEquals(1, count(dart, "ip_camera <- onLiveReceived"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        BitmapFactory.decodeFile(path, options);
        assertEquals("image/jpeg", options.outMimeType);
        // The JPEG has the size of the frames the camera sends, 320 x 240.
        assertEquals(320, options.outWidth);
        assertEquals(240, options.outHeight);
    }

    @Test
    public void recordsAndPlayback() throws Exception {
        DartSide dart = connected();
        JSONArray records = new JSONArray((String) dart.call("ip_camera", "getRecords", null));
        assertEquals(3, records.length());
        assertEquals(RECORD, records.getJSONObject(1).getString("name"));
        assertEquals(1048576, records.getJSONObject(1).getInt("size"));

        assertEquals(0, dart.call("ip_camera", "startPlayback", Map.of("filename", RECORD, "offset", 0, "size", 1048576)));
        DartSide.run(500, () -> false);
        assertEquals(1, count(dart, "ip_camera <- onPlaybackReceived"));
        // The first progress report comes at position 0.0 and timestamp 0.
        assertEquals("ip_camera <- onPlaybackProgress {position=0.0, timestamp=0}", dart.events.get(2));
        assertTrue(count(dart, "ip_camera <- onPlaybackProgress") > 1);

        dart.call("ip_camera", "pausePlayback", Map.of("pause", true));
        // The 100 ms lets events already under way arrive before the count is taken.
        DartSide.run(100, () -> false);
        int paused = dart.events.size();
        DartSide.run(500, () -> false);
        assertEquals(paused, dart.events.size());
        dart.call("ip_camera", "pausePlayback", Map.of("pause", false));
        DartSide.run(500, () -> false);
        // The resume reply is one event, so more than paused + 1 means playback events came again.
        assertTrue(dart.events.size() > paused + 1);

        dart.call("ip_camera", "stopPlay", null);
        int stopped = dart.events.size();
        DartSide.run(500, () -> false);
        // After stopPlay no event arrives, not even a late progress report.
        assertEquals(stopped, dart.events.size());
    }

    @Test
    public void movesPresetsAndOtherMethods() throws Exception {
        DartSide dart = connected();
        for (int direction = 0; direction <= 4; direction++) {
            dart.call("ip_camera", "move", direction);
        }
        dart.call("ip_camera", "startMove", 3);
        dart.call("ip_camera", "stopMove", 3);
        dart.call("ip_camera", "setPrefab", 2);
        dart.call("ip_camera", "runPrefab", 2);
        dart.call("ip_camera", "zoom", 1);
        // zoom is not a method of the channel, so it gets notImplemented.
        assertEquals("ip_camera zoom -> notImplemented", dart.events.get(dart.events.size() - 1));
        assertEquals(List.of(0, 2, 4, 6, 6, 34, 35).stream().map(c -> "PTZ " + DID + " command " + c).collect(Collectors.toList()),
                ShadowLog.getLogsForTag("NativeCaller").stream().map(log -> log.msg).collect(Collectors.toList()));
    }
}
