package com.obvorix.dlnaupnp.interfaces;

/**
 * Receives the steps of a {@link com.obvorix.dlnaupnp.utilities.FlingAnimation}; called on the
 * animator thread.
 */
public interface FlingAnimationListener {

    /**
     * @param x Horizontal movement of this step, in pixels.
     * @param y Vertical movement of this step, in pixels.
     */
    void onMove(float x, float y);

    void onComplete();
}
