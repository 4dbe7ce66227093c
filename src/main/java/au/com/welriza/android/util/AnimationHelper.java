/*
 * Shows and hides a view with a vertical slide by animating its layout height in a custom
 * Animation whose applyTransformation runs on every frame. Expanding measures the view's natural
 * height against the parent's width and grows it from almost nothing; collapsing shrinks it from
 * its current measured height and finally sets it to GONE. Without an explicit positive duration,
 * the duration is derived from the height at roughly one density-independent pixel per
 * millisecond.
 */
package au.com.welriza.android.util;

import android.view.View;
import android.view.ViewGroup;

public class AnimationHelper {

    /**
     * Toggle the showing of a view using a 'slide up-down' animation effect. Assumes the default duration of the
     * animation.
     * @param target The View to apply the animation to.
     */
    public static void toggleSlideUpDown(View target) {
        toggleSlideUpDown(target, -1);
    }

    /**
     * Toggle the showing of a view using a 'slide up-down' animation effect.
     * @param target The View to apply the animation to.
     * @param duration The duration for the animation. If unspecified or equal to or less than zero, use the default
     *              calculated duration.
     */
    public static void toggleSlideUpDown(View target, int duration) {
        // A visible view collapses; a view that is INVISIBLE or GONE expands.
        if (target.getVisibility() == View.VISIBLE) {
            collapse(target, duration);
        } else {
            expand(target, duration);
        }
    }

    /**
     * Expand the target view vertically. Default duration will be used.
     * @param target The View to apply the animation to.
     */
    public static void expand(View target) {
        expand(target, -1);
    }

    /**
     * Expand the target view vertically.
     * @param target The View to apply the animation to.
     * @param duration The duration for the animation. If unspecified or equal to or less than zero, use the default
     *              calculated duration.
     */
    public static void expand(final View target, int duration) {
        // Measuring with the parent's exact width and an unspecified height gives the height the
        // content wants once wrapped; the parent must already be laid out, because a zero parent
        // width measures against zero width.
        target.measure(View.MeasureSpec.makeMeasureSpec(((View) target.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = target.getMeasuredHeight();

        // The view is made visible at a one-pixel height so it does not flash at full size before
        // the first animation frame.
        target.getLayoutParams().height = 1;
        target.setVisibility(View.VISIBLE);
        final android.view.animation.Animation a = new android.view.animation.Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, android.view.animation.Transformation t) {
                // On the last frame the height goes back to WRAP_CONTENT, so the view can still
                // resize later when its content changes.
                target.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                target.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        if (duration <= 0) {
            // Pixels divided by density gives dp, one millisecond each: a 300 px view at density
            // 2.0 animates for 150 ms.
            a.setDuration((int) (targetHeight / target.getContext().getResources().getDisplayMetrics().density));
        } else {
            a.setDuration(duration);
        }
        target.startAnimation(a);
    }

    /**
     * Collapse the target view vertically. Default duration will be used.
     * @param target The View to apply the animation to.
     */
    public static void collapse(View target) {
        collapse(target, -1);
    }

    /**
     * Collapse the target view vertically.
     * @param target The View to apply the animation to.
     * @param duration The duration for the animation. If unspecified or equal to or less than zero, use the default
     *              calculated duration.
     */
    public static void collapse(final View target, int duration) {
        // The starting height is the last measured height, so the view must have been laid out; an
        // unmeasured view starts at 0 and gets a zero default duration.
        final int initialHeight = target.getMeasuredHeight();

        final android.view.animation.Animation a = new android.view.animation.Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, android.view.animation.Transformation t) {
                if(interpolatedTime == 1){
                    // On the final frame the view is set GONE instead of shrunk to zero height,
                    // and its height parameter keeps its last shrunken value until expand resets
                    // it.
                    target.setVisibility(View.GONE);
                }else{
                    target.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    target.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        if (duration <= 0) {
            a.setDuration((int)(initialHeight / target.getContext().getResources().getDisplayMetrics().density));
        } else {
            a.setDuration(duration);
        }
        target.startAnimation(a);
    }
}
