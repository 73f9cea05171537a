/*
 * Hosts a SettingFragment in R.id.settingContent under a toolbar used as the action bar, raised on
 * Lollipop and later, with up navigation acting as back. As an OnScrolledListener it moves the
 * toolbar's top margin by each scroll delta passed to onScrolled, hiding it when content scrolls
 * down and showing it when content scrolls up.
 */
package huu.phong.streamvpn.activities;

import android.os.Build;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.FragmentTransaction;

import huu.phong.streamvpn.R;
import huu.phong.streamvpn.fragments.SettingFragment;
import huu.phong.streamvpn.listener.OnScrolledListener;

public class SettingActivity extends BaseActivity implements OnScrolledListener {
    public Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(getResources().getDimensionPixelSize(R.dimen.item_elevation));
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.settingContent, new SettingFragment());
        transaction.commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    // Slides the toolbar out while scrolling down and back in while scrolling up.
    @Override
    public void onScrolled(int dx, int dy) {
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                toolbar.getLayoutParams();
        int height = getResources().getDimensionPixelSize(
                R.dimen.appBarSize);
        int margin = params.topMargin;
        // Example taking appBarSize as 56 px and topMargin 0: dy 20 gives -20, a further dy 50
        // gives -70, clamped to -56 so the bar is fully hidden; at -56 more downward scrolling
        // changes nothing.
        if (dy > 0) {
            if (params.topMargin > -height) {
                params.topMargin -= dy;
            }
            if (params.topMargin < -height) {
                params.topMargin = -height;
            }
        } else if (dy < 0) {
            int appBarMarginTop = getResources().getDimensionPixelSize(R.dimen.appBarMarginTop);
            if (params.topMargin < appBarMarginTop) {
                params.topMargin -= dy;
            }
            if (params.topMargin > appBarMarginTop) {
                params.topMargin = appBarMarginTop;
            }
        }
        // Layout params are reapplied only when the margin moved, so scrolling while fully hidden
        // or fully shown triggers no relayout.
        if (margin != params.topMargin) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toolbar.setLayoutParams(params);
                }
            });
        }
    }
}
