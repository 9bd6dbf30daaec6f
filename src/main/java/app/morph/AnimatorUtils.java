/*
 * Plays animators together in one AnimatorSet, padded by an empty animator that lasts until the
 * latest one ends.
 */
package app.morph;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;

import java.util.ArrayList;

public abstract class AnimatorUtils {
    public static void playTogetherWithPadding(AnimatorSet set, ArrayList items) {
        int count = items.size();
        long maxDuration = 0;
        for (int i = 0; i < count; i++) {
            Animator item = (Animator) items.get(i);
            long delay = item.getStartDelay();
            long duration = item.getDuration();
            if (delay + duration > maxDuration) {
                maxDuration = delay + duration;
            }
        }
        // The padding's length is the largest delay plus duration, e.g. 100+300 and 0+450 ms give
        // 450; it is inserted into the caller's list itself.
        Animator delayAnimator = ValueAnimator.ofInt(0, 0);
        delayAnimator.setDuration(maxDuration);
        items.add(0, delayAnimator);
        set.playTogether(items);
    }
}
