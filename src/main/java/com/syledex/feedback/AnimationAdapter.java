/*
 * Animation listener base that requires only a start handler; end and repeat events are ignored
 * unless a subclass overrides them.
 */
package com.syledex.feedback;

import android.view.animation.Animation;

abstract public class AnimationAdapter implements Animation.AnimationListener {

    @Override
    public abstract void onAnimationStart(Animation animation);

	@Override
	public void onAnimationEnd(Animation animation) {
    }

	@Override
	public void onAnimationRepeat(Animation animation) {
    }

}
