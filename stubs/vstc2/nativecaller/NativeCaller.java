/*
 * Stand-in for the camera SDK's native library and for the camera behind it, neither of which can
 * be had here: a simulated camera whose DID, user, password, picture size and SD-card recordings
 * come from stubs/camera.properties. Like the library, it calls the callbacks by method name on the
 * object given to PPPPSetCallbackContext2, from threads of its own. Calls for a DID that is not
 * online do nothing.
 */
package vstc2.nativecaller;

import android.util.Log;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Properties;
import java.util.function.IntPredicate;

public class NativeCaller {

    private static final int FRAME_RATE = 15;
    /**
     * Connection statuses sent through onMessage(did, 0, status).
     */
    private static final int STATUS_ONLINE = 2;
    private static final int STATUS_INVALID_ID = 5;
    private static final int STATUS_WRONG_USER_PASS = 8;

    private static final Properties camera = new Properties();
    private static final int width;
    private static final int height;
    private static final String[][] records;

    private static String initString;
    private static Object callbackContext;
    private static volatile String online;
    private static Thread liveStream;
    private static Thread playback;
    private static volatile boolean paused;

    static {
        try (Reader in = new FileReader("stubs/camera.properties")) {
            camera.load(in);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        width = Integer.parseInt(camera.getProperty("width"));
        height = Integer.parseInt(camera.getProperty("height"));
        records = Arrays.stream(camera.getProperty("records").split(",")).map(r -> r.split(":")).toArray(String[][]::new);
    }

    public static void PPPPInitialOther(String svr) {
        initString = svr;
    }

    /**
     * Starts the library afresh: a session left from before ends.
     */
    public static void Init() {
        StopPPPP(online);
    }

    public static void PPPPSetCallbackContext2(Object context, int index) {
        callbackContext = context;
    }

    public static void StartPPPPExt(String did, String user, String pwd, int bEnableLanSearch, String accountName, String svr, int index) {
        int status = !did.equals(camera.getProperty("did")) ? STATUS_INVALID_ID
                : user.equals(camera.getProperty("user")) && pwd.equals(camera.getProperty("pass")) ? STATUS_ONLINE
                : STATUS_WRONG_USER_PASS;
        new Thread(() -> {
            if (status == STATUS_ONLINE) {
                online = did;
            }
            callback("onMessage", did, 0, status);
        }).start();
    }

    public static void StopPPPP(String did) {
        if (isOnline(did)) {
            StopPPPPLivestream(did);
            StopPlayBack(did);
            online = null;
        }
    }

    public static void StartPPPPLivestream(String did, int streamId, int subStreamId) {
        if (isOnline(did) && liveStream == null) {
            liveStream = frames(n -> {
                callback("VideoData", did, picture(n), 0, width * height * 3 / 2, width, height, n * 1000 / FRAME_RATE, (short) 0, 0, 0, 0);
                return true;
            });
        }
    }

    public static void StopPPPPLivestream(String did) {
        if (isOnline(did)) {
            liveStream = stop(liveStream);
        }
    }

    public static void PPPPGetSDCardRecordFileList(String did, int page, int count) {
        if (isOnline(did)) {
            new Thread(() -> {
                int batch = Math.min(count, records.length);
                for (int i = 0; i < batch; i++) {
                    callback("CallBack_RecordFileSearchResult", did, records[i][0], Integer.parseInt(records[i][1]),
                            records.length, 0, 0, 0, i == batch - 1 ? 1 : 0);
                }
            }).start();
        }
    }

    /**
     * Plays a recording on the card, its progress going from 0 to 1 over its length; an unknown
     * file plays nothing.
     */
    public static void StartPlayBack(String did, String filename, int offset, int size, String cachePath, int sdkVersion, int index) {
        String[] record = Arrays.stream(records).filter(r -> r[0].equals(filename)).findFirst().orElse(null);
        if (!isOnline(did) || record == null) {
            return;
        }
        StopPlayBack(did);
        float length = Float.parseFloat(record[2]);
        int last = (int) (length * FRAME_RATE);
        int[] shown = {0};
        playback = frames(n -> {
            if (paused) {
                return true;
            }
            int frame = shown[0]++;
            callback("onPlaybackData", did, picture(frame), 1, width * height * 3 / 2, width, height,
                    frame * 1000 / FRAME_RATE, 0, 0, (float) frame / last, length);
            return frame < last;
        });
    }

    public static void PausePlayBack(String did, int pause) {
        if (isOnline(did)) {
            paused = pause == 1;
        }
    }

    public static void StopPlayBack(String did) {
        if (isOnline(did)) {
            playback = stop(playback);
            paused = false;
        }
    }

    public static void PPPPPTZControl(String did, int command) {
        if (isOnline(did)) {
            Log.i("NativeCaller", "PTZ " + did + " command " + command);
        }
    }

    /**
     * I420 to RGB 565, two bytes a pixel, low byte first, as Bitmap.copyPixelsFromBuffer reads it.
     */
    public static void YUV4202RGB565(byte[] yuv, byte[] rgb, int width, int height) {
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int chroma = (y / 2) * (width / 2) + x / 2;
                int luma = yuv[y * width + x] & 0xff;
                int u = (yuv[frameSize + chroma] & 0xff) - 128;
                int v = (yuv[frameSize + frameSize / 4 + chroma] & 0xff) - 128;
                int r = clamp(luma + 1.402 * v);
                int g = clamp(luma - 0.344 * u - 0.714 * v);
                int b = clamp(luma + 1.772 * u);
                int pixel = (r >> 3) << 11 | (g >> 2) << 5 | b >> 3;
                rgb[2 * (y * width + x)] = (byte) pixel;
                rgb[2 * (y * width + x) + 1] = (byte) (pixel >> 8);
            }
        }
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }

    private static boolean isOnline(String did) {
        return did != null && did.equals(online);
    }

    /**
     * A grey picture whose stripes move from frame to frame.
     */
    private static byte[] picture(int n) {
        byte[] yuv = new byte[width * height * 3 / 2];
        for (int i = 0; i < width * height; i++) {
            yuv[i] = (byte) (i % width + n * 4);
        }
        Arrays.fill(yuv, width * height, yuv.length, (byte) 128);
        return yuv;
    }

    /**
     * A thread that sends frame 0, 1, 2 ... at the frame rate while frame says to go on.
     */
    private static Thread frames(IntPredicate frame) {
        Thread thread = new Thread(() -> {
            try {
                for (int n = 0; frame.test(n); n++) {
                    Thread.sleep(1000 / FRAME_RATE);
                }
            } catch (InterruptedException e) {
                // stopped
            }
        });
        thread.start();
        return thread;
    }

    /**
     * Ends the stream's thread, waiting until its last frame is out.
     */
    private static Thread stop(Thread stream) {
        if (stream != null) {
            stream.interrupt();
            try {
                stream.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return null;
    }

    private static void callback(String name, Object... args) {
        for (Method method : callbackContext.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                try {
                    method.invoke(callbackContext, args);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
                return;
            }
        }
    }
}
