/*
 * Base for the app's activities: it takes the shared Options and Setting instances and keeps the
 * window's system UI hidden in every orientation except portrait, where it is shown. setFullscreen
 * reads mOrientation and mView, so onCreate sets both before its first call. The orientation is
 * refreshed on each configuration change, and the flags are reapplied there, on resume and
 * whenever the system UI visibility changes.
 */
package huu.phong.streamvpn.activities;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import huu.phong.streamvpn.R;
import huu.phong.streamvpn.setting.Options;
import huu.phong.streamvpn.setting.Setting;

// ------------------------------
//  class: BaseActivity
// ------------------------------

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Last known orientation; setFullscreen and the visibility listener both decide from it.
     */
    public int mOrientation;
    public View mView;
    public Options mOption;
    public Setting setting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mOption = Options.instance;
        setting = Setting.getInstance();
        mOrientation = getResources().getConfiguration().orientation;
        mView = getWindow().getDecorView();
        mView.setBackgroundResource(R.color.white);
        // Any change is pushed back to the state the orientation calls for: a nonzero visibility
        // in portrait is cleared again, and bars that reappear in landscape are hidden again.
        mView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Detect when the fullscreen is cancelled (the visibility equals 0)
                if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                    // In portrait return to non full screen, in landscape always full screen
                    if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        setFullscreen();
                    }
                } else {
                    setFullscreen();
                }
            }
        });
        // Flags are applied before super.onCreate, once the decor view has been fetched.
        setFullscreen();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stored before setFullscreen so that the new orientation decides the flags.
        mOrientation = newConfig.orientation;
        setFullscreen();
    }

    @Override
    public void onResume() {
        super.onResume();
        setFullscreen();
    }

    private void setFullscreen() {
        int flags;
        // Portrait clears all flags and returns. Every other orientation gets the fullscreen
        // flags.
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            mView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            return;
        }
        // From API 19 the immersive sticky flag is added
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags = 5894;
        } else {
            flags = 1798;
        }
        mView.setSystemUiVisibility(flags);
    }

}
