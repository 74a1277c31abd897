/*
 * Receives an animation's end; CircleViews.stopLoop passes null as the animator.
 */
package com.garsatix.snore.insomnia.breath.view;

import android.animation.Animator;

public interface AnimationEndListener {

    void onAnimationEnd(Animator animation);
}
