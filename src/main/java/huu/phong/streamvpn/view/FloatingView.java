/*
 * Shows a circular button in its own system overlay window that the user can drag around the
 * screen. On release it either bounces back to the nearer side edge, or, if dropped on a close
 * target, removes both windows and notifies the listener. init reads the screen size, adds the
 * hidden close target as a second overlay window and makes the view its own touch listener. A drag
 * goes DOWN (records the finger and window position), MOVE (moves the window, shows the close
 * target and tests for a snap), then UP (acts on the snap flag). The view must already be added
 * through WindowManager, because getLayoutParams is cast to WindowManager.LayoutParams.
 */
package huu.phong.streamvpn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import huu.phong.streamvpn.R;
import huu.phong.streamvpn.tools.StreamVPNUtils;

public class FloatingView extends LinearLayout implements View.OnTouchListener {

    /**
     * Circle clip path for onDraw, rebuilt in onSizeChanged.
     */
    public Path mPath;
    /**
     * timeStart, firstX/firstY and viewX/viewY are recorded on ACTION_DOWN and read on MOVE and UP
     * to turn finger travel into a window offset.
     */
    public long timeStart = 0;
    public float firstX;
    public float firstY;
    public int viewX;
    public int viewY;
    public WindowManager windowManager;
    public int screenWidth;
    public int screenHeight;
    public View closeView;
    /**
     * True while the last MOVE left the finger over the close target; the next UP then removes
     * both windows instead of snapping to an edge.
     */
    public boolean bounded = false;

    public interface OnCloseListener {
        void onClosed();
    }

    public OnCloseListener mListener;

    public FloatingView(Context context) {
        super(context);
        init();
    }

    public FloatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FloatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Before API 18, hardware-accelerated canvases do not support clipPath, so drawing falls
        // back to a software layer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        mPath = new Path();

        // Cached screen size; it is read again on every ACTION_DOWN, so a rotation between drags
        // is picked up.
        screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;

        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        addCloseView();
        setOnTouchListener(this);
    }

    /**
     * Damped cosine, equal to distance at step 0 and fading toward zero: at step 10 it is
     * cos(0.8)·e^-0.55 ≈ 0.697·0.577 ≈ 0.40 of distance. At step 100 it is under 0.01 of distance.
     */
    private double bounceValue(long step, float distance) {
        double damping = 0.055;
        double frequency = 0.08;
        return Math.cos(step * frequency) * (Math.exp(-damping * step) * distance);
    }

    /**
     * Swings params.x around 0 with a starting amplitude of screenWidth - currentX. For example,
     * 1080 px wide with the finger at 300 gives an amplitude of 780.
     */
    private void moveToLeft(final float currentX) {
        final float finalX = screenWidth - currentX;
        // 500 ms at 5 ms per tick, so step = elapsed / 5 runs from about 0 to 100.
        new CountDownTimer(500, 5) {
            // The view's own layout params object is changed in place on every tick.
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();

            public void onTick(long t) {
                long step = (500 - t) / 5;
                params.x = 0 - (int) bounceValue(step, finalX);
                // Skips the update once the view has left the window (for example after closing),
                // because updateViewLayout throws for a view the WindowManager no longer holds.
                if (getParent() != null)
                    windowManager.updateViewLayout(FloatingView.this, params);
            }

            // Pins the final position exactly, because the last tick can stop slightly off zero.
            public void onFinish() {
                params.x = 0;
                if (getParent() != null)
                    windowManager.updateViewLayout(FloatingView.this, params);
            }
        }.start();
    }

    private void moveToRight(final float currentX) {
        new CountDownTimer(500, 5) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();

            public void onTick(long t) {
                long step = (500 - t) / 5;
                // Swings around screenWidth - getWidth(), the position where the view's right side
                // meets the screen edge, with the finger's X as the starting amplitude.
                params.x = screenWidth + (int) (bounceValue(step, currentX)) - getWidth();
                if (getParent() != null)
                    windowManager.updateViewLayout(FloatingView.this, params);
            }

            public void onFinish() {
                params.x = screenWidth - getWidth();
                if (getParent() != null)
                    windowManager.updateViewLayout(FloatingView.this, params);
            }
        }.start();
    }

    /**
     * Picks the side from the finger's raw X. On a 1080 px screen, a release at 540 goes left and
     * one at 541 goes right.
     */
    private void resetPosition(float currentX) {
        if (currentX <= screenWidth / 2) {
            moveToLeft(currentX);
        } else {
            moveToRight(currentX);
        }
    }

    /**
     * Returns early if the close view is already attached, and inflates it only once, so repeated
     * calls add at most one window. It is added hidden; showRemove reveals it.
     */
    public void addCloseView() {
        if (closeView != null && closeView.getParent() != null) return;
        if (closeView == null) {
            closeView = LayoutInflater.from(getContext()).inflate(R.layout.floating_remove_layout, null);
        }
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // From API 26, overlays must use TYPE_APPLICATION_OVERLAY; older releases use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // Not focusable, so key input stays with whatever is behind. No-limits lets the target sit
        // flush with the bottom edge.
        params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.TRANSLUCENT;
        // Top-start gravity makes params.x/y plain offsets from the top-left corner, which
        // showRemove's centering math relies on.
        params.gravity = Gravity.TOP | Gravity.START;
        StreamVPNUtils.show(closeView, false);
        windowManager.addView(closeView, params);
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.clipPath(mPath);
        super.onDraw(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mPath.reset();
        // The radius is half the width, so the clip is a circle whose diameter equals the view's
        // width.
        mPath.addCircle(w / 2.0f, h / 2.0f, w / 2.0f, Path.Direction.CW);
    }

    private void showRemove() {
        StreamVPNUtils.show(closeView, true);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) closeView.getLayoutParams();
        // Centers the target horizontally at the bottom: on 1080×1920 with a 200×200 target, x =
        // 440 and y = 1720.
        params.x = (screenWidth - closeView.getWidth()) / 2;
        params.y = screenHeight - closeView.getHeight();
        windowManager.updateViewLayout(closeView, params);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();

        // Raw screen coordinates are used because the view itself moves; view-local coordinates
        // would shift under the finger.
        float x = event.getRawX();
        float y = event.getRawY();

        float dx;
        float dy;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                timeStart = System.currentTimeMillis();
                firstX = x;
                firstY = y;
                viewX = params.x;
                viewY = params.y;

                screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
                screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
                break;
            case MotionEvent.ACTION_UP:
                // Dropped on the target: both windows are removed before the listener runs.
                if (bounded) {
                    bounded = false;
                    windowManager.removeView(this);
                    windowManager.removeView(closeView);
                    if (mListener != null) mListener.onClosed();
                } else {
                    dx = x - firstX;
                    dy = y - firstY;

                    // A tap counts as under 5 px of travel on each axis and under 300 ms; after
                    // performClick the view still snaps to an edge.
                    if (Math.abs(dx) < 5 && Math.abs(dy) < 5) {
                        if ((System.currentTimeMillis() - timeStart) < 300) {
                            performClick();
                        }
                    }

                    // Clamps the vertical position to the screen. With viewY 1800, dy 100, height
                    // 150 and screenHeight 1920, 2050 > 1920, so y becomes 1770.
                    y = viewY + dy;
                    if (y < 0) {
                        y = 0;
                    } else if (y + getHeight() > screenHeight) {
                        y = screenHeight - getHeight();
                    }

                    params.y = (int) y;
                    bounded = false;
                    // Passes the finger's X, not the window's X, to choose the side.
                    resetPosition(x);
                    StreamVPNUtils.show(closeView, false);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                dx = x - firstX;
                dy = y - firstY;

                // The window follows the finger by its travel since DOWN, added to the window
                // position saved then.
                params.x = (int) (viewX + dx);
                params.y = (int) (viewY + dy);

                windowManager.updateViewLayout(this, params);
                showRemove();

                int width = closeView.getWidth();
                int height = closeView.getHeight();
                // snap onto the close view when the finger is near it
                int rangeX = (int) (width * 1.5);
                // Hit zone is the screen center ±1.5 target widths, in the bottom 1.5 target
                // heights. With a 200×200 target on 1080×1920, that is x 240–840 and y ≥ 1620.
                if (x >= (screenWidth / 2) - rangeX && x <= (screenWidth / 2) + rangeX
                        && y >= screenHeight - (int) (height * 1.5)) {
                    bounded = true;
                    WindowManager.LayoutParams closeParams = (WindowManager.LayoutParams) closeView.getLayoutParams();
                    // Offsets by half the size difference so that, when the target is larger, the
                    // button sits centered over it.
                    params.x = closeParams.x + Math.abs((closeView.getWidth() - getWidth())) / 2;
                    params.y = closeParams.y + Math.abs((closeView.getHeight() - getHeight())) / 2;
                    windowManager.updateViewLayout(this, params);
                } else {
                    bounded = false;
                }
                break;
        }

        // Consuming every event keeps MOVE and UP coming to this listener after DOWN.
        return true;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mListener = listener;
    }

    /**
     * Removes both windows without calling the close listener.
     */
    public void removeAll() {
        windowManager.removeView(closeView);
        windowManager.removeView(this);
    }
}
