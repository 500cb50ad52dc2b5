/*
 * Stand-in for Android's launcher, GL thread and touch screen, run by the README's start command:
 * it launches DalsavelActivity, gives its renderer the surface and a frame, dispatches each line of
 * the file named by -Dtouches ("down X Y", "move X Y", "up X Y") to the view with a frame after it,
 * then pauses and finishes the activity.
 */
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.dalsavel.android.DalsavelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        ActivityController<DalsavelActivity> controller = Robolectric.buildActivity(DalsavelActivity.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        GLSurfaceView view = (GLSurfaceView) content.getChildAt(0);
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(view);
        // There is no EGL here: the GL calls that the view makes do nothing.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> null);

        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, view.getWidth(), view.getHeight());
        renderer.onDrawFrame(gl);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("touches")))) {
            String[] words = line.trim().split("\\s+");
            int action = words[0].equals("down") ? MotionEvent.ACTION_DOWN
                    : words[0].equals("up") ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                    Float.parseFloat(words[1]), Float.parseFloat(words[2]), 0));
            renderer.onDrawFrame(gl);
        }
        controller.pause().stop().destroy();
    }
}
