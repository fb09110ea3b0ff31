/*
 * Answers the Flutter method call execLogcat by dumping the device log once and returning it as
 * one string; any other method name gets notImplemented.
 */
package cn.valririo.xundian;

import android.util.Log;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogcatPlugin {

    private static final String TAG = LogcatPlugin.class.getSimpleName();

    public static void setup(MethodChannel channel) {
        channel.setMethodCallHandler(
                (MethodCall call, MethodChannel.Result result) -> {
                    Log.d(TAG, "call " + call.method);
                    switch (call.method) {
                        case "execLogcat":
                            result.success(getLogs());
                            break;
                        default:
                            result.notImplemented();
                    }
                });
    }

    /**
     * Runs logcat with -d, which prints the buffered log and exits, so the read loop ends at end
     * of stream; each line gets a newline appended.
     */
    static String getLogs() {
        try {
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder log = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line).append("\n");
            }
            bufferedReader.close();
            process.destroy();
            return log.toString();
        } catch (IOException e) {
            // A failure to start the process or read its output comes back as a success string
            // starting with EXCEPTION, not as a channel error.
            return "EXCEPTION" + e;
        }
    }
}
