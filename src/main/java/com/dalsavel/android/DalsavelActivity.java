/*
 * Hosts the GL view inflated from the dalsavel layout, hands it a reference back to this activity
 * and forwards pause and resume to it. The native library, loaded once per class, supplies the
 * resize, render and touch entry points that the view's renderer calls.
 */
package com.dalsavel.android;

import android.app.Activity;
import android.os.Bundle;

import com.fortafygames.colorswitch.R;

public class DalsavelActivity extends Activity {

    static {
        // Loading in a static initializer binds the native methods before any instance can call
        // them; if the library is missing, class initialization fails.
        System.loadLibrary("dalsavel");
    }

    // Whoever fixes the surface size sets the factor that maps touches onto it.
    public float touchScale = 1;
    private DalsavelView dalsavelView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dalsavel);
        dalsavelView = findViewById(R.id.dalsavel_view);
        // The view needs this link to reach the native methods and to read touchScale for each
        // touch.
        dalsavelView.setDalsavelActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        dalsavelView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        dalsavelView.onResume();
    }

    public native void native_gl_resize(int w, int h);

    public native void native_gl_render();

    public native void native_update_touch(int id, int action, int x, int y);
}
