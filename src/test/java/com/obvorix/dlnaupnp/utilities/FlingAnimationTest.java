/*
 * Checks FlingAnimation's decay with one axis flung at a time. One update moves by velocity times
 * elapsed time, and update keeps returning true until both velocities have decayed. Completion is
 * reported exactly once.
 */
package com.obvorix.dlnaupnp.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvorix.dlnaupnp.interfaces.FlingAnimationListener;

import org.junit.Test;

public class FlingAnimationTest {

    /** A one-axis fling goes on until both velocities fall below the threshold. */
    @Test
    public void oneAxisFlingRunsUntilBothVelocitiesDecay() {
        for (final boolean horizontal : new boolean[]{true, false}) {
            final float[] moved = new float[2];
            final int[] completed = new int[1];
            FlingAnimation fling = new FlingAnimation();
            fling.setVelocityX(horizontal ? 1000 : 0);
            fling.setVelocityY(horizontal ? 0 : 1000);
            fling.setListener(new FlingAnimationListener() {
                @Override
                public void onMove(float x, float y) {
                    moved[0] = x;
                    moved[1] = y;
                }

                @Override
                public void onComplete() {
                    completed[0]++;
                }
            });
            // Each update is passed null as its first argument. 1000 × 16 / 1000 gives a move of
            // 16 on the flung axis and 0 on the other.
            assertTrue(fling.update(null, 16));
            assertEquals(horizontal ? 16 : 0, moved[0], 0.001f);
            assertEquals(horizontal ? 0 : 16, moved[1], 0.001f);
            // Counts the update above, so the loop's true returns are added to it.
            int updates = 1;
            while (fling.update(null, 16)) {
                updates++;
            }
            // 1000 * 0.95^n first falls to 10 or below at n = 90
            assertEquals(89, updates);
            // The many updates must still produce a single completion callback.
            assertEquals(1, completed[0]);
        }
    }
}
