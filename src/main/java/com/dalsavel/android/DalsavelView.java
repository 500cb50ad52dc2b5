/*
 * Runs a GLSurfaceView whose renderer applies touch input and screenshot requests on the GL
 * thread, then calls the activity's native renderer once per frame. Touch events from the UI
 * thread become Runnables in a lock-guarded queue, and each frame drains that queue before
 * rendering. A down or up sets lockTouch, so any later event in the same drain re-queues itself
 * for the next frame, and at most one down or up reaches native code per frame.
 * setDalsavelActivity must be called before the first frame or touch, because the renderer and the
 * touch Runnables both use that activity.
 */
package com.dalsavel.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DalsavelView extends GLSurfaceView {

    /**
     * Supplies touchScale and the native entry points; null until setDalsavelActivity is called.
     */
    private DalsavelActivity dalsavelActivity;
    private String TAG = "DalsavelView";
    /**
     * Guarded by its own monitor, because the UI thread adds to it while the GL thread drains it.
     */
    private Queue<Runnable> todos;
    /**
     * Guarded by the view's monitor, both in programScreenshot and in the renderer.
     */
    private OnScreenshotCallback onScreenshotCallback;

    private int frame;
    /**
     * Read and written only inside queued Runnables and onDrawFrame, so only the GL thread touches
     * it.
     */
    private boolean lockTouch;



    public DalsavelView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setRenderer(new DalsavelRenderer());
        requestFocus();
        setFocusableInTouchMode(true);

        // setPreserveEGLContextOnPause exists only from API 11, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setPreserveEGLContextOnPause(true);
        }

        todos = new LinkedList<Runnable>();
        onScreenshotCallback = null;

        frame = 0;
        lockTouch = false;
    }

    /**
     * Both stay zero until setFixedSize is called; when set, they replace the surface frame size
     * in takeScreenshot.
     */
    private int innerWidth;
    private int innerHeight;
    public void setFixedSize(int width, int height)
    {
        getHolder().setFixedSize(width, height);
        innerWidth = width;
        innerHeight = height;
    }

    public void setDalsavelActivity(DalsavelActivity a) {
        dalsavelActivity = a;
    }

    public void addTodo(Runnable r) {
        synchronized (todos) {
            todos.add(r);
        }
    }

    /**
     * Moves all queued Runnables out under the lock and returns them, so callers run them without
     * holding it. Anything posted meanwhile, including by those Runnables, waits for the next
     * call; an empty queue returns the shared empty list with no allocation.
     */
    public List<Runnable> flushTodos() {
        synchronized (todos) {
            List<Runnable> t;
            if (todos.isEmpty()) {
                t = Collections.emptyList();
            } else {
                t = new ArrayList<Runnable>();
                while (!todos.isEmpty()) {
                    t.add(todos.poll());
                }
            }
            return t;
        }
    }

    public interface OnScreenshotCallback {
        public void onScreenshot(Bitmap bmp);
    }

    /**
     * Only the last callback set before the next frame is served.
     */
    public synchronized void programScreenshot(OnScreenshotCallback cb) {
        onScreenshotCallback = cb;
    }


    /*
     * called from UI thread
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The masked action drops the pointer-index bits, and the action index tells which pointer
        // a down or up refers to.
        int action = event.getActionMasked();
        int pointer = event.getActionIndex();
        int pId = event.getPointerId(pointer);


        int count;

        switch (action) {
            // A move event carries positions for every pointer, so each pointer is reported with
            // its own id.
            case MotionEvent.ACTION_MOVE:
                // multi
                count = event.getPointerCount();
                for (int i = 0; i < count; ++i) {
                    pId = event.getPointerId(i);
                    updateTouch(pId, action, event.getX(i), event.getY(i));
                }
                break;
            default:
                // Secondary down and up are mapped to plain down and up, so native code sees one
                // pair of codes for every pointer; other actions pass through unchanged.
                if (action == MotionEvent.ACTION_POINTER_DOWN)
                    action = MotionEvent.ACTION_DOWN;
                else if (action == MotionEvent.ACTION_POINTER_UP)
                    action = MotionEvent.ACTION_UP;
                updateTouch(pId, action, event.getX(pointer), event.getY(pointer));
        }
        // Always consumes the event.
        return true;
    }

    static private class TouchEvent {
        public int id;
        public  int action;
        public float x;
        public float y;
        public int minFrame;

        TouchEvent(int _id, int _action, float _x, float _y, int _minFrame) {
            id = _id;
            action = _action;
            x = _x;
            y = _y;
            minFrame = _minFrame;
        }
    }

    /**
     * This function queue up a touch event
     * @param id pointer id
     * @param action  MotionEvent.ACTION_MOVE, MotionEvent.ACTION_DOWN, etc...
     * @param x
     * @param y
     */
    private void updateTouch(final int id, final int action, final float x, final float y) {

        addTodo( new Runnable() {
            @Override
            public void run() {
                // While locked, the event is posted again behind the earlier down or up, so it
                // runs in the next frame's drain and keeps its order.
                if (lockTouch) {
                    updateTouch(id, action, x, y);
                    return;
                }
                // Coordinates are scaled and truncated: x = 100.7 with scale 0.5 gives 50.
                float scale = dalsavelActivity.touchScale;

                dalsavelActivity.native_update_touch(id, action, (int) (x * scale), (int) (y * scale));
                if ((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_UP)) {
                    lockTouch = true;
                }

            }
        });
    }



    private class DalsavelRenderer implements GLSurfaceView.Renderer {

        public long time = 0;
        public long prevTime = 0;
        public short framerate = 0;
        public long fpsTime = 0;
        public long frameTime = 0;
        public float avgFPS = 0;
        public void onSurfaceCreated(GL10 gl, EGLConfig c) {
        }

        public void onSurfaceChanged(GL10 gl, int w, int h) {
            // Passes each new surface size to native code.
            dalsavelActivity.native_gl_resize(w, h);
        }

        public void onDrawFrame(GL10 gl) {
		time = SystemClock.uptimeMillis();
		if (time - prevTime>40) {
		}
		prevTime = time;
		// Once per second the frame count is added to avgFPS and restarted.
		if (time>=frameTime+1000) {
			frameTime = time;
			avgFPS = avgFPS + framerate;
			framerate = 0;
		}
		if (time>=fpsTime+3000) {
			fpsTime = time;
			avgFPS = avgFPS / 3;
			avgFPS = 0;
		}
		framerate++;

            // release lock touch
            lockTouch = false;

            // Touch work runs before rendering, so native code sees this frame's input; the lock
            // was cleared just above, so the first down or up in each frame always passes.
            for (Runnable r : flushTodos()) {
                r.run();
            }


            // The callback is taken and cleared under the lock, then runs once on the GL thread, so
            // a request made meanwhile is kept for the next frame.
            OnScreenshotCallback callback;
            synchronized (DalsavelView.this) {
                callback = onScreenshotCallback;
                onScreenshotCallback = null;
            }
            if (callback != null) {
                Bitmap screenshot = takeScreenshot(gl);
                callback.onScreenshot(screenshot);
            }


            // be sure to reset matrix
            // The matrix is reset so native rendering starts from identity every frame.
            gl.glLoadIdentity();
            dalsavelActivity.native_gl_render();
            frame++;
        }

        private Bitmap takeScreenshot(GL10 gl) {

            // Uses the surface frame size unless setFixedSize recorded a nonzero size.
            Rect rect = getHolder().getSurfaceFrame();
            int screenshotSize = rect.width() * rect.height();
            int w = rect.width();
            int h = rect.height();

            if (innerWidth != 0
                    && innerHeight != 0) {
                screenshotSize = innerWidth * innerHeight;
                w = innerWidth;
                h = innerHeight;
            }


            // Four bytes per RGBA pixel: a fixed 320x480 size gives 153600 pixels and 614400
            // bytes.
            ByteBuffer bb = ByteBuffer.allocateDirect(screenshotSize * 4);
            bb.order(ByteOrder.nativeOrder());
            gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);
            int pixelsBuffer[] = new int[screenshotSize];
            // Each int packs one pixel's four bytes in native byte order.
            bb.asIntBuffer().get(pixelsBuffer);
            bb = null;
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            // An offset of screenshotSize - w with stride -w starts at the last row and walks
            // upward, flipping GL's bottom-up rows into top-down bitmap rows. For w=3 and h=2,
            // bitmap row 0 comes from ints 3 to 5, and row 1 from ints 0 to 2.
            bitmap.setPixels(pixelsBuffer, screenshotSize - w, -w, 0, 0, w, h);
            pixelsBuffer = null;

            short sBuffer[] = new short[screenshotSize];
            ShortBuffer sb = ShortBuffer.wrap(sBuffer);
            bitmap.copyPixelsToBuffer(sb);

            //Making created bitmap (from OpenGL points) compatible with Android bitmap
            for (int i = 0; i < screenshotSize; ++i) {
                short v = sBuffer[i];
                // Exchanges the 5-bit fields at bits 0–4 and 11–15 and keeps the 6-bit middle
                // field, which swaps red and blue in RGB_565; 0x001F becomes 0xF800.
                sBuffer[i] = (short) (((v & 0x1f) << 11) | (v & 0x7e0) | ((v & 0xf800) >> 11));
            }
            // copyPixelsToBuffer advanced the buffer's position, so it is rewound before
            // copyPixelsFromBuffer reads the edited array.
            sb.rewind();
            bitmap.copyPixelsFromBuffer(sb);
            return bitmap;
        }
    }


}
