package com.obvorix.dlnaupnp.utilities;

import com.obvorix.dlnaupnp.interfaces.Animation;
import com.obvorix.dlnaupnp.ui.view.GestureImageView;

/**
 * Animation thread for {@link GestureImageView}.
 */
public class Animator extends Thread {
	private GestureImageView view;
	private Animation animation;
	private boolean running = false;
	private boolean active = false;
	private long lastTime = -1;
	
	/**
	 * Initialise the animator.
	 * 
	 * @param view The {@link GestureImageView} to be animated.
	 * @param name The name of the thread, useful for debugging purposes.
	 */
	public Animator(GestureImageView view, String name) {
		super(name);
		this.view = view;
	}
	
	/**
	 * Will be started automatically once the Thread.start() method is called.
	 */
	public void run() {
		running = true;
		while (running) {
			while (active && animation != null) {
				// Get the (approximate) elapsed time since last processing
				long nowTime = System.currentTimeMillis();
				// On the first frame dt is measured from activate(), which sets lastTime before
				// active becomes true, so the initial -1 never reaches an update.
				long dt = nowTime - lastTime;
				
				// Calculate new position and set view to redraw
				active = animation.update(view, dt);
				view.redraw();
				
				// Sleep until the next redraw
				lastTime = nowTime;
				// Waits in 32 ms slices until the frame just requested has been drawn; an
				// interrupt ends the animation instead of retrying.
				while (active) {
					try {
						// Make sure the most recent redraw is complete
						if (view.waitForDraw(32))
							break;
					} catch (InterruptedException e) {
						active = false;
					}
				}
			}
			
			// Sleep while animator not running
			synchronized (this) {
				// running and active are checked under the lock finish() and activate() take, so a
				// finish() or play() that already ran is not missed by waiting.
				if (running && !active) {
					try {
						// Woken by notifyAll() in activate() or finish().
						this.wait();
					} catch (InterruptedException e) {
						// Do nothing
					}
				}
			}
		}
	}
	
	/**
	 * Stop the animation.
	 */
	public synchronized void finish() {
		running = false;
		active = false;
		this.notifyAll();
	}

	/**
	 * Set the given Animation to the current Animator.
	 *
	 * @param animation The Animation to be run
	 */
	public void play(Animation animation) {
		if (active)
			cancel();
		this.animation = animation;
		activate();
	}
	
	/**
	 * Activates the thread after being idle, starting a new animation. 
	 */
	public synchronized void activate() {
		// Resetting lastTime here keeps the first update's dt from including the idle time since
		// the previous animation.
		this.lastTime = System.currentTimeMillis();
		this.active = true;
		this.notifyAll();
	}
	
	/**
	 * Cancel the current animation.
	 */
	public void cancel() {
		active = false;
	}
}
