package feedback;

import android.view.animation.Animation;

/**
 * An abstract adapter class for Animation.AnimationListener.
 * This class provides a default implementation of the AnimationListener methods,
 * allowing subclasses to override only the methods they are interested in.
 */
public abstract class AnimationListenerAdapter implements Animation.AnimationListener {
    /**
     * Only onAnimationStart is abstract, so every subclass must implement it. Repeat and end do
     * nothing unless overridden.
     */
    public abstract void onAnimationStart(Animation animation);
    public void onAnimationRepeat(Animation animation) { }
    public void onAnimationEnd(Animation animation) { }
}
