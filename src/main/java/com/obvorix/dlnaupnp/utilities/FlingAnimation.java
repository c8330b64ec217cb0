package com.obvorix.dlnaupnp.utilities;

import com.obvorix.dlnaupnp.interfaces.Animation;
import com.obvorix.dlnaupnp.interfaces.FlingAnimationListener;
import com.obvorix.dlnaupnp.ui.view.GestureImageView;

/**
 * An {@link Animation} for handling fling gestures in {@link GestureImageView}.
 */
public class FlingAnimation implements Animation {
	private float factor = 0.95f; // Reduction of movement per update
	private float threshold = 10.0f; // The end-point threshold of movement (where we stop)
	private float velocityX;
	private float velocityY;
	private FlingAnimationListener listener;

	@Override
	public boolean update(GestureImageView view, long deltaTime) {
		// deltaTime is in milliseconds, so velocities are per second: 1000 at a 16 ms frame moves
		// 16.
		float dt = deltaTime/1000.0f;
		float dx = velocityX * dt;
		float dy = velocityY * dt;
		
		// Decay is per update, not per second: at 0.95 the velocity drops to about a tenth after
		// 45 updates, whatever the frame rate.
		velocityX *= factor;
		velocityY *= factor;
		
		// Goes on while either axis is above the threshold.
		boolean active = Math.abs(velocityX) > threshold
				|| Math.abs(velocityY) > threshold;
		
		if (listener != null) {
			// onMove is still sent on the final update, before onComplete.
			listener.onMove(dx, dy);
			if (!active)
				listener.onComplete();
		}

		return active;
	}

	/**
	 * Set the velocity of movement in the horizontal direction.
	 * @param velocityX
	 */
	public void setVelocityX(float velocityX) {
		this.velocityX = velocityX;
	}

	/**
	 * Set the velocity of movement in the vertical direction.
	 * @param velocityY
	 */
	public void setVelocityY(float velocityY) {
		this.velocityY = velocityY;
	}

	/**
	 * Set the deceleration factor, rate at which the velocity of movement decreases per update.
	 *
	 * A value closer to 1 will decelerate very slowly, whereas
	 * a smaller value will make the movement end very fast.
	 *
	 * @param factor
	 */
	public void setFactor(float factor) {
		this.factor = factor;
	}

	/**
	 * Set a {@link FlingAnimationListener} to react to events of this {@link FlingAnimation}.
	 */
	public void setListener(FlingAnimationListener listener) {
		this.listener = listener;
	}

}
