package com.obvorix.dlnaupnp.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ImageView;

import com.obvorix.dlnaupnp.interfaces.FlingAnimationListener;
import com.obvorix.dlnaupnp.utilities.Animator;
import com.obvorix.dlnaupnp.utilities.FlingAnimation;
import com.obvorix.dlnaupnp.utilities.MathUtils;

/**
 * An ImageView that fits its picture in the centre and lets the user pinch-zoom it, drag it while
 * zoomed and fling it; flings run on the view's own {@link Animator} thread.
 *
 * At scale 1 one-finger drags are left to the parent, so a ViewPager still turns pages.
 */
public class GestureImageView extends ImageView {
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 5f;

    // scale and translation (x, y: offset of the picture's centre from the view's centre) are
    // written by the UI thread and by the animator thread, always under this view's lock.
    private float scale = 1f;
    private float x;
    private float y;
    private final Matrix matrix = new Matrix();

    private final Object drawLock = new Object();
    private boolean drawn;

    private Animator animator;
    private final GestureDetector gestureDetector;

    private boolean pinching;
    private float startDistance;
    private float startScale;
    private final PointF midpoint = new PointF();
    private float lastX;
    private float lastY;

    private final FlingAnimationListener flingListener = new FlingAnimationListener() {
        @Override
        public void onMove(float dx, float dy) {
            move(dx, dy);
        }

        @Override
        public void onComplete() {
        }
    };

    public GestureImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (pinching || getScale() <= MIN_SCALE || animator == null)
                    return false;
                FlingAnimation fling = new FlingAnimation();
                fling.setVelocityX(velocityX);
                fling.setVelocityY(velocityY);
                fling.setListener(flingListener);
                animator.play(fling);
                return true;
            }
        });
        gestureDetector.setIsLongpressEnabled(false);
    }

    public synchronized float getScale() {
        return scale;
    }

    /** Current horizontal translation of the picture from its fitted place, in pixels. */
    public synchronized float getImageX() {
        return x;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        animator = new Animator(this, "GestureImageViewAnimator");
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.finish();
        animator = null;
        super.onDetachedFromWindow();
    }

    /**
     * Asks for a redraw; may be called from any thread.
     */
    public void redraw() {
        synchronized (drawLock) {
            drawn = false;
        }
        postInvalidate();
    }

    /**
     * Waits up to timeout ms for the onDraw that follows the last {@link #redraw()}.
     *
     * @return whether it came.
     */
    public boolean waitForDraw(long timeout) throws InterruptedException {
        synchronized (drawLock) {
            if (!drawn)
                drawLock.wait(timeout);
            return drawn;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Moves made on the animator thread reach the image matrix here, on the UI thread.
        applyMatrix();
        super.onDraw(canvas);
        synchronized (drawLock) {
            drawn = true;
            drawLock.notifyAll();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (animator != null)
                    animator.cancel();
                lastX = event.getX();
                lastY = event.getY();
                if (getScale() > MIN_SCALE)
                    disallowParentIntercept(true);
                // Taken so that a second finger and the drag reach this view.
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    pinching = true;
                    startDistance = MathUtils.distance(event);
                    startScale = getScale();
                    MathUtils.midpoint(event, midpoint);
                    disallowParentIntercept(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pinching && event.getPointerCount() >= 2) {
                    float lastMidX = midpoint.x, lastMidY = midpoint.y;
                    MathUtils.midpoint(event, midpoint);
                    if (startDistance > 0)
                        zoom(startScale * MathUtils.distance(event) / startDistance, midpoint.x, midpoint.y);
                    move(midpoint.x - lastMidX, midpoint.y - lastMidY);
                    return true;
                }
                if (pinching || getScale() <= MIN_SCALE)
                    return false;
                move(event.getX() - lastX, event.getY() - lastY);
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() == 2) {
                    pinching = false;
                    // The drag goes on from the finger left down.
                    int left = event.getActionIndex() == 0 ? 1 : 0;
                    lastX = event.getX(left);
                    lastY = event.getY(left);
                    if (getScale() <= MIN_SCALE)
                        disallowParentIntercept(false);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pinching = false;
                disallowParentIntercept(false);
                return true;
            default:
                return false;
        }
    }

    private void disallowParentIntercept(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null)
            parent.requestDisallowInterceptTouchEvent(disallow);
    }

    /**
     * Sets the scale (clamped to 1..5), keeping the picture's point under (focusX, focusY) there.
     */
    private void zoom(float newScale, float focusX, float focusY) {
        synchronized (this) {
            newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, newScale));
            float k = newScale / scale;
            float cx = focusX - getWidth() / 2f, cy = focusY - getHeight() / 2f;
            x = cx - k * (cx - x);
            y = cy - k * (cy - y);
            scale = newScale;
            clamp();
        }
        applyMatrix();
    }

    /**
     * Moves the picture by (dx, dy); called on the UI thread for drags and on the animator thread
     * for flings, whose redraw() then brings the move to the screen.
     */
    private void move(float dx, float dy) {
        synchronized (this) {
            x += dx;
            y += dy;
            clamp();
        }
    }

    /** Keeps the zoomed picture covering the view where it is larger than the view. */
    private void clamp() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || getHeight() == 0)
            return;
        float size = fitScale(d) * scale;
        float maxX = Math.max(0, (d.getIntrinsicWidth() * size - getWidth()) / 2);
        float maxY = Math.max(0, (d.getIntrinsicHeight() * size - getHeight()) / 2);
        x = Math.max(-maxX, Math.min(maxX, x));
        y = Math.max(-maxY, Math.min(maxY, y));
    }

    private float fitScale(Drawable d) {
        return Math.min(getWidth() / (float) d.getIntrinsicWidth(), getHeight() / (float) d.getIntrinsicHeight());
    }

    /** Fits the picture in the centre, then applies scale and translation; UI thread only. */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
            return;
        synchronized (this) {
            float size = fitScale(d) * scale;
            matrix.reset();
            matrix.postTranslate(-d.getIntrinsicWidth() / 2f, -d.getIntrinsicHeight() / 2f);
            matrix.postScale(size, size);
            matrix.postTranslate(getWidth() / 2f + x, getHeight() / 2f + y);
        }
        setImageMatrix(matrix);
    }
}
