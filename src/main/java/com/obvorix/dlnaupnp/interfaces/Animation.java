package com.obvorix.dlnaupnp.interfaces;

import com.obvorix.dlnaupnp.ui.view.GestureImageView;

/**
 * One step-by-step animation run by {@link com.obvorix.dlnaupnp.utilities.Animator} on its own
 * thread.
 */
public interface Animation {

    /**
     * Advances the animation.
     *
     * @param view The animated view.
     * @param deltaTime Milliseconds since the previous update.
     * @return true while the animation should go on.
     */
    boolean update(GestureImageView view, long deltaTime);
}
