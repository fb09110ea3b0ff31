/*
 * Bridges a Flutter method channel to a native camera SDK for one device at a time. Dart calls set
 * credentials, connect, start live or playback streams, drive pan-tilt moves and presets, list
 * SD-card recordings and take screenshots. A single shared instance registers itself as the native
 * callback target, so connection status, video frames and record-search results arrive through the
 * overridden callbacks and are filtered by the stored did. Frames go to a frame pool that feeds
 * the GL renderer of the view built by createView, and replies and events go back to Dart through
 * posts to the main thread. setParams must come before start, and createView before playback or
 * screenshots, because those use the view's context.
 */
package cn.valririo.xundian.vstarcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vstc2.nativecaller.NativeCaller;

public class IPCameraController extends NativeCallbackAdapter {

    /**
     * Direction codes accepted from Dart by move and startMove; getMoveCommand maps them to native
     * control values, and any other value is dropped.
     */
    public static final int DIRECTION_UP = 0;
    public static final int DIRECTION_DOWN = 1;
    public static final int DIRECTION_LEFT = 2;
    public static final int DIRECTION_RIGHT = 3;

    private final String TAG = IPCameraController.class.getSimpleName();
    private static IPCameraController instance = null;
    private MethodChannel methodChannel;
    /**
     * Static flag so the native init and callback registration run once per process.
     */
    private static boolean initialized = false;

    /**
     * Pending replies for calls answered later from native callbacks; each is set back to null
     * once answered, and a new call of the same kind overwrites the stored Result.
     */
    private MethodChannel.Result connectResult;
    private MethodChannel.Result recordResult;
    private MethodChannel.Result screenshotResult;

    /**
     * Gathers record-search results across callbacks; it is replaced by a fresh array when a
     * search starts or the full list is requested again.
     */
    JSONArray records;

    private GLSurfaceView playSurface;
    private MyRenderer myRenderer;
    private VideoFramePool framePool;

    private String did;
    private String user;
    private String pass;

    /**
     * The playing flags tell stopPlay which native streams to stop, and the Received flags make
     * each first-frame event fire once per stream.
     */
    private boolean isStarted = false;
    private boolean isLiveStreamPlaying = false;
    private boolean isPlayBackPlaying = false;
    private boolean isTakingScreenshot = false;
    /**
     * Time in millis of the last playback-progress event, used to throttle them to at most one per
     * 200 ms.
     */
    private long lastNotifyTime;
    private boolean isLiveReceived = false;
    private boolean isPlaybackReceived = false;

    /**
     * Channel replies and events are posted through this handler onto the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private IPCameraController() {
        // Runs the native init sequence, then registers this object as the callback context so
        // onMessage, VideoData and the other overrides receive events.
        if (!initialized) {
            NativeCaller.PPPPInitialOther("ADCBBFAOPPJAHGJGBBGLFLAGDBJJHNJGGMBFBKHIBBNKOKLDHOBHCBOEHOKJJJKJBPMFLGCPPJMJAPDOIPNL");
            NativeCaller.Init();
            NativeCaller.PPPPSetCallbackContext2(this, -1);
            initialized = true;
        }
    }

    public static IPCameraController getInstance() {
        // Locking on the class makes the null check and creation atomic, so concurrent callers
        // share one instance and the native init runs once.
        synchronized (IPCameraController.class) {
            if (instance == null) {
                instance = new IPCameraController();
            }
            return instance;
        }
    }

    public void setup(MethodChannel methodChannel) {
        this.methodChannel = methodChannel;
        // Each case casts call.arguments to the type its handler expects, so a different type from
        // Dart throws ClassCastException. Calls finished at once reply 0 here, while start,
        // getRecords and takeScreenshot keep the Result and reply later from callbacks.
        this.methodChannel.setMethodCallHandler((call, result) -> {
            Log.d(TAG, "call " + call.method);
            switch (call.method) {
                case "setParams":
                    setParams((Map<String, String>) call.arguments);
                    result.success(0);
                    break;
                case "start":
                    start(result);
                    break;
                case "stop":
                    stop();
                    result.success(0);
                    break;
                case "startLive":
                    startLive();
                    result.success(0);
                    break;
                case "startPlayback":
                    startPlayback((Map<String, Object>) call.arguments);
                    result.success(0);
                    break;
                case "pausePlayback":
                    pausePlayback((Map<String, Object>) call.arguments);
                    result.success(0);
                    break;
                case "stopPlay":
                    stopPlay();
                    result.success(0);
                    break;
                case "startMove":
                    startMove((Integer) call.arguments);
                    result.success(0);
                    break;
                case "stopMove":
                    stopMove((Integer) call.arguments);
                    result.success(0);
                    break;
                case "move":
                    move((Integer) call.arguments);
                    result.success(0);
                    break;
                case "setPrefab":
                    setPrefab((Integer) call.arguments);
                    result.success(0);
                    break;
                case "runPrefab":
                    runPrefab((Integer) call.arguments);
                    result.success(0);
                    break;
                case "getRecords":
                    getRecords(result);
                    break;
                case "takeScreenshot":
                    takeScreenshot(result);
                    break;
                default:
                    result.notImplemented();
            }
        });
    }

    private void pausePlayback(Map<String, Object> arguments) {
        // Unboxing throws if the pause entry is missing. The native call runs only while a
        // playback is active, with pause sent as 1 and resume as 0.
        boolean pause = (Boolean) arguments.get("pause");
        if (isPlayBackPlaying) {
            NativeCaller.PausePlayBack(did, pause ? 1 : 0);
        }
    }

    public void createView(Context context, int id) {
        Log.d(TAG, "createView");
        // Drops any earlier surface and renderer and calls exit on the old frame pool before
        // building new ones, since the controller keeps only one view.
        if (playSurface != null) {
            playSurface = null;
        }
        if (myRenderer != null) {
            myRenderer = null;
        }
        if (framePool != null) {
            framePool.exit();
            framePool = null;
        }
        playSurface = new GLSurfaceView(context);
        playSurface.setId(id);

        // The surface fills the platform view.
        ViewGroup.LayoutParams layoutParams =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        playSurface.setLayoutParams(layoutParams);
        myRenderer = new MyRenderer(playSurface);
        // The pool takes frames pushed by the video callbacks and hands them to this renderer; its
        // rate is set before start.
        framePool = new VideoFramePool(myRenderer);
        framePool.setFrameRate(15);
        framePool.start();
        playSurface.setRenderer(myRenderer);
    }

    public View getView() {
        Log.d(TAG, "getView");
        return playSurface;
    }

    public void dispose() {
        if (framePool != null) {
            framePool.exit();
            framePool = null;
        }
    }

    public void setParams(Map<String, String> params) {
        // Stops the current stream and session first, while did still names the old device, since
        // stop and stopPlay address the device by did; all flags are then reset for the new
        // device.
        stop();
        did = params.get("did");
        user = params.get("user");
        pass = params.get("pass");

        isStarted = false;
        isLiveStreamPlaying = false;
        isPlayBackPlaying = false;
        isTakingScreenshot = false;
        isLiveReceived = false;
        isPlaybackReceived = false;
        lastNotifyTime = 0;
    }

    // PTZ preset commands: set preset n = 30 + 2n, recall preset n = 31 + 2n
    public void setPrefab(int index) {
        // Example: index 2 sends 34 to set that preset, and runPrefab(2) sends 35 to recall it.
        NativeCaller.PPPPPTZControl(did, index * 2 + 30);
    }

    public void runPrefab(int index) {
        NativeCaller.PPPPPTZControl(did, index * 2 + 31);
    }

    public void move(int direction) {
        // Unknown direction values give -1 and return without calling the native side.
        int arg = getMoveCommand(direction);
        if (arg < 0) return;
        NativeCaller.PPPPPTZControl(did, arg);
    }

    public void startMove(int direction) {
        // Sends the same single command as move.
        int arg = getMoveCommand(direction);
        if (arg < 0) return;
        NativeCaller.PPPPPTZControl(did, arg);
    }

    public void stopMove(int direction) {

    }

    public void start(MethodChannel.Result result) {
        // The Result is kept so onMessage can complete it on status 2 or a failure code. isStarted
        // is set at once, before the link is confirmed, so stop will call StopPPPP even for a
        // pending attempt.
        connectResult = result;
        NativeCaller.StartPPPPExt(did, user, pass, 1, "", Utils.getPPPPString(did), 0);
        isStarted = true;
    }

    public void stop() {
        // Streams are stopped before the session itself.
        stopPlay();
        if (isStarted) {
            NativeCaller.StopPPPP(did);
            isStarted = false;
        }
    }

    public void startLive() {
        // Stops any live or playback stream first, so only one stream feeds the frame pool at a
        // time.
        stopPlay();
        NativeCaller.StartPPPPLivestream(did, 0xa, 1);
        isLiveStreamPlaying = true;
    }

    public void startPlayback(Map<String, Object> arguments) {
        String filename = (String) arguments.get("filename");
        // The casts unbox Integer values and throw if offset or size is missing or of another
        // type.
        int offset = (int) arguments.get("offset");
        int size = (int) arguments.get("size");

        // Resetting lastNotifyTime lets the first progress event of the new playback go out at
        // once.
        lastNotifyTime = 0;
        // getView must already return a surface from createView, because its context supplies the
        // cache directory passed to the native call.
        NativeCaller.StartPlayBack(did, filename, offset, size, getView().getContext().getCacheDir().getPath(), Build.VERSION.SDK_INT, 1);
        isPlayBackPlaying = true;
    }

    public void stopPlay() {
        Log.d(TAG, "stopPlay");
        // Each branch runs only for an active stream and clears its Received flag, so the next
        // stream of that kind fires its first-frame event again.
        if (isLiveStreamPlaying) {
            NativeCaller.StopPPPPLivestream(did);
            isLiveStreamPlaying = false;
            isLiveReceived = false;
        }
        if (isPlayBackPlaying) {
            NativeCaller.StopPlayBack(did);
            isPlayBackPlaying = false;
            isPlaybackReceived = false;
        }
    }

    public void takeScreenshot(MethodChannel.Result result) {
        // Only arms a flag; the image comes from the next frame delivered by VideoData or
        // onPlaybackData, so no reply is sent until a frame arrives.
        screenshotResult = result;
        isTakingScreenshot = true;
    }

    // Converts the next incoming frame to a JPEG in the cache dir and returns its path
    private void takeScreenshotIfNeeded(byte[] YUVData, int width, int height) {
        // Clearing the flag first makes one request consume exactly one frame.
        if (isTakingScreenshot) {
            isTakingScreenshot = false;
            // RGB565 takes two bytes per pixel, so a 640x480 frame needs 614400 bytes.
            byte[] rgbBuf = new byte[width * height * 2];
            NativeCaller.YUV4202RGB565(YUVData, rgbBuf, width, height);
            ByteBuffer bytebuf = ByteBuffer.wrap(rgbBuf);
            final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            bitmap.copyPixelsFromBuffer(bytebuf);
            if (screenshotResult != null) {
                // Writing the file and replying happen on the main thread; the file is named by
                // the current millis with a .jpg suffix and written at JPEG quality 80.
                mainHandler.post(() -> {
                    File file = new File(getView().getContext().getCacheDir(), System.currentTimeMillis() + ".jpg");
                    try {
                        FileOutputStream fos = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                        fos.flush();
                        fos.close();
                        screenshotResult.success(file.getAbsolutePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                        screenshotResult.error("1", "保存失败", null);
                    }
                    screenshotResult = null;
                });
            }
        }
    }

    private void getRecords(MethodChannel.Result result) {
        recordResult = result;
        records = new JSONArray();
        NativeCaller.PPPPGetSDCardRecordFileList(did, 0, 1);
    }

    private void notifyPlaybackProgressIfNeeded(float progress, int timeStamp) {
        long t = System.currentTimeMillis();
        // Example: events at 1000 and 1150 ms send only the first; one at 1201 is sent and becomes
        // the new baseline, which is stored at once rather than when the post runs.
        if (t - lastNotifyTime > 200) {
            mainHandler.post(() -> {
                Map<String, Object> args = new HashMap<>();
                args.put("position", (double) progress);
                args.put("timestamp", timeStamp);
                methodChannel.invokeMethod("onPlaybackProgress", args);
            });
            lastNotifyTime = t;
        }
    }

    @Override
    public void onMessage(String deviceId, int msgType, int msgParam) {
        // Callbacks for any other device are ignored, so only the current did changes state.
        if (!deviceId.equals(did)) {
            return;
        }
        // Type 0 carries connection status: the listed codes stop the session and fail the pending
        // connect on the main thread, 2 completes it with 0, and any other code leaves it pending.
        if (msgType == 0) {
            switch (msgParam) {
                case -1:
                case 3:
                case 4:
                case 5:
                case 6:
                case 8:
                case 7:
                    if (connectResult != null) {
                        mainHandler.post(() -> {
                            stop();
                            connectResult.error("" + msgParam, "连接失败", null);
                            connectResult = null;
                        });
                    }
                    break;
                case 2:
                    if (connectResult != null) {
                        mainHandler.post(() -> {
                            connectResult.success(0);
                            connectResult = null;
                        });
                    }
                    break;
            }
        }
    }

    @Override
    public void VideoData(String deviceId, byte[] bytes, int frameType, int size, int width, int height, int timeStamp, short extra1, int extra2, int extra3, int extra4) {
        // Each live frame goes to the screenshot check before the pool; the pool is read into a
        // local so the null check and pushBytes use the same reference even if createView replaces
        // framePool meanwhile.
        if (deviceId.equals(did)) {
            takeScreenshotIfNeeded(bytes, width, height);
            VideoFramePool pool = framePool;
            if (pool != null) {
                pool.pushBytes(bytes, size, width, height);
            }
            // onLiveReceived reaches Dart once per live stream, until stopPlay resets the flag.
            if (!isLiveReceived) {
                mainHandler.post(() -> methodChannel.invokeMethod("onLiveReceived", null));
                isLiveReceived = true;
            }
        }
    }

    @Override
    public void onPlaybackData(String deviceId, byte[] bytes, int streamType, int size, int width, int height, int timeStamp, int frameType, int playWndIndex, float progress, float length) {
        // Only packets with stream type 1 and a frame type other than 6 are handled; the rest are
        // dropped.
        if (deviceId.equals(did) && (streamType == 0x01) && frameType != 0x06) {
            notifyPlaybackProgressIfNeeded(progress, timeStamp);
            takeScreenshotIfNeeded(bytes, width, height);
            VideoFramePool pool = framePool;
            if (pool != null) {
                pool.pushBytes(bytes, size, width, height);
            }
            if (!isPlaybackReceived) {
                mainHandler.post(() -> methodChannel.invokeMethod("onPlaybackReceived", null));
                isPlaybackReceived = true;
            }
        }
    }

    @Override
    public void CallBackTransferMessage(String deviceId, String message, int cmd, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7) {
        Log.d(TAG, "CallBackTransferMessage cmd:" + cmd);
    }

    // The first query asks for one record to learn the total count, then all records are requested
    @Override
    public void CallBack_RecordFileSearchResult(String deviceId, String fileName, int fileSize, int recordCount, int arg1, int arg2, int arg3, int isEnd) {
        // Each callback adds one file and isEnd 1 marks the end of a batch. Example: the first
        // query returns 1 entry with recordCount 12, so 1 < 12 resets the list and asks for 12;
        // when that batch ends with 12 entries the list is sent.
        if (deviceId.equals(did)) {
            JSONObject object = new JSONObject();
            try {
                object.put("name", fileName);
                object.put("size", fileSize);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            records.put(object);
            if (isEnd == 1) {
                if (records.length() < recordCount) {
                    records = new JSONArray();
                    NativeCaller.PPPPGetSDCardRecordFileList(deviceId, 0, recordCount);
                } else {
                    if (recordResult != null) {
                        // The list goes to Dart as a JSON string of name and size objects, and
                        // both fields are cleared on the main thread after the reply.
                        mainHandler.post(() -> {
                            recordResult.success(records.toString());
                            recordResult = null;
                            records = null;
                        });
                    }
                }
            }
        }
    }

    /**
     * Maps up, down, left and right to 0, 2, 4 and 6; any other input stays -1, which callers
     * treat as a no-op.
     */
    private int getMoveCommand(int direction) {
        int arg = -1;
        switch (direction) {
            case DIRECTION_UP:
                arg = 0;
                break;
            case DIRECTION_DOWN:
                arg = 2;
                break;
            case DIRECTION_LEFT:
                arg = 4;
                break;
            case DIRECTION_RIGHT:
                arg = 6;
                break;
        }
        return arg;
    }
}
