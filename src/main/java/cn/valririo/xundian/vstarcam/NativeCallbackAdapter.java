/*
 * The camera SDK's native callbacks, doing nothing, so that a subclass overrides what it needs. The
 * native library calls them by name on the object given to NativeCaller.PPPPSetCallbackContext2.
 */
package cn.valririo.xundian.vstarcam;

public class NativeCallbackAdapter {

    public void onMessage(String deviceId, int msgType, int msgParam) {
    }

    public void VideoData(String deviceId, byte[] bytes, int frameType, int size, int width, int height, int timeStamp, short extra1, int extra2, int extra3, int extra4) {
    }

    public void onPlaybackData(String deviceId, byte[] bytes, int streamType, int size, int width, int height, int timeStamp, int frameType, int playWndIndex, float progress, float length) {
    }

    public void CallBackTransferMessage(String deviceId, String message, int cmd, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7) {
    }

    public void CallBack_RecordFileSearchResult(String deviceId, String fileName, int fileSize, int recordCount, int arg1, int arg2, int arg3, int isEnd) {
    }
}
