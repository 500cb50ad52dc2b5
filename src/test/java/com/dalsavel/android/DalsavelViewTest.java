/*
 * Drives DalsavelView by calling its renderer directly and dispatching touches, so no GL thread is
 * needed. An activity subclass records each engine call as a string, and a GL proxy logs GL method
 * names into the same list, so each test asserts one ordered trace. The proxy also fills
 * glReadPixels buffers so screenshots can be checked for size and orientation.
 */
package com.dalsavel.android;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class DalsavelViewTest {

    /** Records what reaches the engine. */
    public static class EngineActivity extends DalsavelActivity {
        final List<String> calls = new ArrayList<>();

        @Override
        public void native_gl_resize(int w, int h) {
            calls.add("resize " + w + " " + h);
        }

        @Override
        public void native_gl_render() {
            calls.add("render");
        }

        @Override
        public void native_update_touch(int id, int action, int x, int y) {
            calls.add("touch " + id + " " + action + " " + x + " " + y);
        }
    }

    private EngineActivity activity;
    private DalsavelView view;
    private GLSurfaceView.Renderer renderer;
    private GL10 gl;

    @Before
    public void setUp() throws Exception {
        // setup() runs the lifecycle through resume, so onCreate has already joined the view to
        // the activity.
        activity = Robolectric.buildActivity(EngineActivity.class).setup().get();
        view = (DalsavelView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The renderer field is read by reflection so tests can run frames on the test thread.
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        renderer = (GLSurfaceView.Renderer) field.get(view);
        // GL's bottom row reads red, every other row blue, as RGBA bytes.
        gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("glReadPixels")) {
                        // args[6] is the pixel buffer of glReadPixels(x, y, width, height, format,
                        // type, pixels); writing through a duplicate leaves the caller's buffer
                        // position at zero.
                        ByteBuffer pixels = ((ByteBuffer) args[6]).duplicate();
                        int w = (Integer) args[2];
                        for (int i = 0; i < w * (Integer) args[3]; i++) {
                            // The first w pixels of the buffer are GL's bottom row, so they are
                            // red; 4 bytes are written per pixel.
                            pixels.put(i < w ? new byte[] {-1, 0, 0, -1} : new byte[] {0, 0, -1, -1});
                        }
                    } else {
                        // Every GL call except glReadPixels is logged, which is why glLoadIdentity
                        // appears in each frame's trace.
                        activity.calls.add(method.getName());
                    }
                    return null;
                });
    }

    @Test
    public void launchedActivityHoldsItsJoinedView() {
        renderer.onDrawFrame(gl);
        // A frame with nothing queued yields just glLoadIdentity followed by the engine render.
        assertEquals(Arrays.asList("glLoadIdentity", "render"), activity.calls);
    }

    @Test
    public void framesResizeThenRunQueuedWorkBeforeRendering() {
        renderer.onSurfaceChanged(gl, 30, 20);
        view.addTodo(() -> {
            activity.calls.add("todo");
            view.addTodo(() -> activity.calls.add("queued by todo"));
        });
        renderer.onDrawFrame(gl);
        renderer.onDrawFrame(gl);
        // The resize is sent at once from onSurfaceChanged, and queued work runs before the frame
        // draws. Work queued by a running task waits for the next frame.
        assertEquals(Arrays.asList("resize 30 20", "todo", "glLoadIdentity", "render",
                "queued by todo", "glLoadIdentity", "render"), activity.calls);
    }

    @Test
    public void touchesAreScaledTruncatedAndOnePressPerFrame() {
        // With scale 0.5, the point 101.4,41 becomes 50.7,20.5, which truncates to 50,20. Likewise
        // 102,43 gives 51,21 and 104,45 gives 52,22.
        activity.touchScale = 0.5f;
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 101.4f, 41f));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 102f, 43f));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 104f, 45f));
        // The first frame sends only the down (action 0); the move (2) and up (1) are both
        // delivered on the second frame.
        renderer.onDrawFrame(gl);
        renderer.onDrawFrame(gl);
        assertEquals(Arrays.asList("touch 0 0 50 20", "glLoadIdentity", "render",
                "touch 0 2 51 21", "touch 0 1 52 22", "glLoadIdentity", "render"), activity.calls);
    }

    @Test
    public void secondPointerArrivesAsDownAndUpAndMoveCarriesEveryPointer() {
        // Pointer index 1 (id 7) goes down, so only id 7 is reported, as a down at 30,40. The move
        // then reports both pointers, and the pointer-up reports only id 7, as an up.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 20, 30, 40));
        renderer.onDrawFrame(gl);
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 11, 21, 32, 42));
        renderer.onDrawFrame(gl);
        assertEquals(Arrays.asList("touch 7 0 30 40", "glLoadIdentity", "render",
                "touch 0 2 11 21", "touch 7 2 31 41", "touch 7 1 32 42", "glLoadIdentity", "render"), activity.calls);
    }

    @Test
    public void screenshotIsTakenOnceUprightWithRedAndBlueRight() {
        List<Bitmap> shots = new ArrayList<>();
        view.programScreenshot(shots::add);
        renderer.onDrawFrame(gl);
        renderer.onDrawFrame(gl);
        // After setFixedSize, the surface frame that the screenshot reads is 4 by 3 rather than
        // the view's size.
        view.setFixedSize(4, 3);
        view.programScreenshot(shots::add);
        renderer.onDrawFrame(gl);

        // Two frames after one request still give one shot, so a request is consumed by the first
        // frame after it.
        assertEquals(2, shots.size());
        Bitmap surface = shots.get(0);
        assertEquals(view.getWidth(), surface.getWidth());
        assertEquals(view.getHeight(), surface.getHeight());
        Bitmap fixed = shots.get(1);
        assertEquals(4, fixed.getWidth());
        assertEquals(3, fixed.getHeight());
        // Column 3 of row 0 is blue and row 2 is red, so GL's bottom-up rows were flipped: the red
        // bottom row lands at the bitmap's last row.
        assertEquals(Color.BLUE, fixed.getPixel(3, 0));
        assertEquals(Color.RED, fixed.getPixel(3, 2));
    }

    @Test
    public void screenshotAskedForWhileTheCallbackRunsIsKept() {
        List<Bitmap> shots = new ArrayList<>();
        view.programScreenshot(bmp -> {
            shots.add(bmp);
            // This request is made while the first callback runs, and clearing the first request
            // must not drop it; the second frame delivers it.
            view.programScreenshot(shots::add);
        });
        renderer.onDrawFrame(gl);
        renderer.onDrawFrame(gl);
        assertEquals(2, shots.size());
    }

    /** A touch of one pointer (id 0) or two (ids 0 and 7) at the given coordinates. */
    private static MotionEvent touch(int action, float... xy) {
        // xy holds x,y pairs, one pair per pointer.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids 0 and 7 differ from the indices 0 and 1, so the tests can tell pointer ids from
            // pointer indices.
            properties[i].id = i * 7;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The arguments after the coordinates are meta state, button state, x and y precision,
        // device id, edge flags, source and flags.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
