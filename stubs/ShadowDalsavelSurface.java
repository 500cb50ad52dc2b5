/*
 * Stand-in for the surface that Android gives a GLSurfaceView: Robolectric's holder has no surface
 * frame and ignores setFixedSize. This one reports the view's size, or the size given to setFixedSize.
 */
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowDalsavelSurface extends ShadowGLSurfaceView {

    @RealObject
    private GLSurfaceView view;
    private final Holder holder = new Holder();

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    private class Holder extends FakeSurfaceHolder {
        private int fixedWidth;
        private int fixedHeight;

        @Override
        public void setFixedSize(int width, int height) {
            fixedWidth = width;
            fixedHeight = height;
        }

        @Override
        public Rect getSurfaceFrame() {
            if (fixedWidth != 0 && fixedHeight != 0) {
                return new Rect(0, 0, fixedWidth, fixedHeight);
            }
            return new Rect(0, 0, view.getWidth(), view.getHeight());
        }
    }
}
