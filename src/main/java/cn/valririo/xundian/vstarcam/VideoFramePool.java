/*
 * Carries video frames from the SDK's callback threads to the renderer. pushBytes copies each frame
 * into a reused buffer; a thread of its own, started by start and ended by exit, hands them to the
 * renderer at the set frame rate, and the oldest waiting frame is dropped when the renderer falls
 * behind.
 */
package cn.valririo.xundian.vstarcam;

import java.util.ArrayDeque;

public class VideoFramePool {

    private static final int MAX_WAITING = 3;

    private final MyRenderer renderer;
    private final ArrayDeque<Frame> waiting = new ArrayDeque<>();
    private final ArrayDeque<Frame> free = new ArrayDeque<>();
    private long frameInterval;
    private Thread thread;

    private static class Frame {
        byte[] data = new byte[0];
        int width;
        int height;
    }

    public VideoFramePool(MyRenderer renderer) {
        this.renderer = renderer;
    }

    public void setFrameRate(int frameRate) {
        frameInterval = 1000 / frameRate;
    }

    public void pushBytes(byte[] data, int size, int width, int height) {
        synchronized (waiting) {
            Frame frame = waiting.size() == MAX_WAITING ? waiting.poll() : free.poll();
            if (frame == null) {
                frame = new Frame();
            }
            if (frame.data.length < size) {
                frame.data = new byte[size];
            }
            System.arraycopy(data, 0, frame.data, 0, size);
            frame.width = width;
            frame.height = height;
            waiting.add(frame);
            waiting.notify();
        }
    }

    public void start() {
        thread = new Thread(() -> {
            try {
                while (true) {
                    Frame frame;
                    synchronized (waiting) {
                        while (waiting.isEmpty()) {
                            waiting.wait();
                        }
                        frame = waiting.poll();
                    }
                    // The renderer copies the frame, so its buffer is free again afterwards.
                    renderer.update(frame.data, frame.width, frame.height);
                    synchronized (waiting) {
                        free.add(frame);
                    }
                    Thread.sleep(frameInterval);
                }
            } catch (InterruptedException e) {
                // exit
            }
        }, "VideoFramePool");
        thread.start();
    }

    public void exit() {
        thread.interrupt();
    }
}
