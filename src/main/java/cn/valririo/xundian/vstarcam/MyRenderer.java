/*
 * Draws the newest I420 video frame on the GL surface it is given (OpenGL ES 2). The Y, U and V
 * planes are three luminance textures, turned to RGB in the fragment shader, on a quad that fills
 * the view. update takes a frame from the VideoFramePool and asks the surface to render.
 */
package cn.valririo.xundian.vstarcam;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Both synchronized methods lock this renderer, so a frame copied in by update on the pool's
 * thread is never read half-written by onDrawFrame on the GL thread.
 */
public class MyRenderer implements GLSurfaceView.Renderer {

    private static final String VERTEX_SHADER =
            "attribute vec4 position;\n"
                    + "attribute vec2 texCoord;\n"
                    + "varying vec2 tex;\n"
                    + "void main() {\n"
                    + "  gl_Position = position;\n"
                    + "  tex = texCoord;\n"
                    + "}\n";
    /**
     * U and V are shifted by 0.5 so that neutral chroma is zero, then the full-range BT.601
     * formulas give RGB; for example, texels Y 0.5 and U = V = 0.5 give u = v = 0 and the gray
     * (0.5, 0.5, 0.5).
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "varying vec2 tex;\n"
                    + "uniform sampler2D planeY;\n"
                    + "uniform sampler2D planeU;\n"
                    + "uniform sampler2D planeV;\n"
                    + "void main() {\n"
                    + "  float y = texture2D(planeY, tex).r;\n"
                    + "  float u = texture2D(planeU, tex).r - 0.5;\n"
                    + "  float v = texture2D(planeV, tex).r - 0.5;\n"
                    + "  gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n"
                    + "}\n";
    /**
     * The sampler at index i is bound to texture unit i and to textures[i] in onSurfaceCreated.
     */
    private static final String[] PLANES = {"planeY", "planeU", "planeV"};
    /**
     * A triangle strip over the whole view, x, y, then s, t, with the frame's first row at the top.
     */
    private static final float[] QUAD = {-1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0};

    private final GLSurfaceView surface;
    /**
     * GL reads vertex data from memory outside the Java heap, so the buffer is direct and in
     * native byte order, 16 floats of 4 bytes each.
     */
    private final FloatBuffer quad =
            ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private final int[] textures = new int[3];
    private int program;
    /**
     * This stays null until the first update, and onDrawFrame only clears the screen until then;
     * width and height are those of the Y plane of the frame held.
     */
    private ByteBuffer[] planes;
    private int width;
    private int height;

    public MyRenderer(GLSurfaceView surface) {
        this.surface = surface;
        // GLSurfaceView accepts this only before setRenderer, so the renderer is built before it
        // is set on the surface.
        surface.setEGLContextClientVersion(2);
        quad.put(QUAD);
    }

    /**
     * Copies the Y, U and V planes of the frame, then asks the surface for a frame.
     */
    public synchronized void update(byte[] yuv, int width, int height) {
        // Buffers are allocated on the first frame and again only when the size changes; otherwise
        // they are reused.
        if (planes == null || width != this.width || height != this.height) {
            // For 320 x 240 the planes take 76800, 19200 and 19200 bytes, 115200 in all, so yuv
            // must hold Y, U and V back to back in at least 1.5 x width x height bytes, or put
            // throws IndexOutOfBoundsException.
            int size = width * height;
            planes = new ByteBuffer[] {
                    ByteBuffer.allocateDirect(size), ByteBuffer.allocateDirect(size / 4), ByteBuffer.allocateDirect(size / 4)};
            this.width = width;
            this.height = height;
        }
        int offset = 0;
        for (ByteBuffer plane : planes) {
            plane.clear();
            plane.put(yuv, offset, plane.capacity());
            // flip puts the position back at 0, so glTexImage2D reads each plane from its start.
            plane.flip();
            offset += plane.capacity();
        }
        // With RENDERMODE_WHEN_DIRTY, a draw happens only when one is requested here.
        surface.requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        surface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        // The program stays current for every later draw, and glUniform1i below needs it current.
        GLES20.glUseProgram(program);
        GLES20.glGenTextures(3, textures, 0);
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // GLES 2 samples a texture whose sides are not powers of two only with CLAMP_TO_EDGE
            // and a filter without mipmaps, and video sizes often are not powers of two.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, PLANES[i]), i);
        }
        // Offsets are counted in floats: position is the first pair of each vertex and texCoord
        // the second.
        attribute("position", 0);
        attribute("texCoord", 2);
        // Each plane row is exactly width bytes, and that need not be a multiple of 4; a width of
        // 318 gives U and V rows of 159 bytes.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (planes == null) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            // The U and V planes are half the width and half the height of the Y plane.
            int scale = i == 0 ? 1 : 2;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            // Each frame is uploaded in full with glTexImage2D; at 320 x 240 the chroma textures
            // are 160 x 120.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width / scale, height / scale, 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, planes[i]);
        }
        // Four vertices in a strip make the two triangles that cover the view.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * The client-side buffer is read from its current position, so setting it to offset picks the
     * pair, and the 16-byte stride steps one vertex of four floats.
     */
    private void attribute(String name, int offset) {
        int location = GLES20.glGetAttribLocation(program, name);
        quad.position(offset);
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(location);
    }
}
