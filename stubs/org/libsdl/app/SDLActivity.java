package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

/*
 * Stand-in for SDL's Java activity, written from this app's calls only. The real one loads the
 * native engine (getLibraries) and runs its entry point (getMainFunction) on a thread of its own;
 * this one loads no native library and runs nothing. It only sets up what the app uses: a
 * RelativeLayout content view that holds the surface view mSurface.
 */
public class SDLActivity extends Activity {
    protected static SurfaceView mSurface;
    protected static RelativeLayout mLayout;

    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    protected String getMainFunction() {
        return "SDL_main";
    }

    public static View getContentView() {
        return mLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SDL's onCreate makes mSurface an SDLSurface subclass wired to input and surface
        // callbacks; here it is a bare SurfaceView.
        mSurface = new SurfaceView(this);
        mSurface.setFocusable(true);
        mSurface.setFocusableInTouchMode(true);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
    }
}
