/*
 * Animates floating menu items outward from an origin point and back, giving each item its own
 * ObjectAnimator that tweens translation, rotation, scale and alpha together. open and close each
 * call the superclass first, set the animating flag, then start one staggered animator per item.
 * Each animator reports its end or cancel for its item through ItemAnimationListener. Only the
 * first item's animator also gets an AnimationFinishListener. The animating flag is the state that
 * isAnimating exposes to callers.
 */
package sollerix.lib.controls.floatingmenu.animation;

import sollerix.lib.controls.floatingmenu.FloatingMenuLayout;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Point;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

public class SpreadAnimationHandler extends MenuAnimationHandler
{
    private boolean animating;

    public SpreadAnimationHandler()
    {
        setAnimating(false);
    }

    @Override
    public boolean isAnimating()
    {
        return animating;
    }

    @Override
    protected void setAnimating(boolean animating)
    {
        this.animating = animating;
    }

    @Override
    public void open(final Point originPoint)
    {
        super.open(originPoint);
        setAnimating(true);

        Animator listenedAnimation = null;
        for (int i = 0; i < menu.getItems().size(); i++)
        {
            // Each item starts invisible and at zero size, so the scale and alpha tweens below
            // grow and fade it in.
            menu.getItems().get(i).view.setScaleX(0f);
            menu.getItems().get(i).view.setScaleY(0f);
            menu.getItems().get(i).view.setAlpha(0f);

            // The target offset is the item's position relative to the origin, shifted by half its
            // size: an item at x=200 and width 40 with origin x=100 moves to 200-100+20=120.
            PropertyValuesHolder transX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, menu.getItems().get(i).x - originPoint.x + menu.getItems().get(i).width / 2);
            PropertyValuesHolder transY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, menu.getItems().get(i).y - originPoint.y + menu.getItems().get(i).height / 2);
            // 720 degrees is two full turns during the spread.
            PropertyValuesHolder rotation = PropertyValuesHolder.ofFloat(View.ROTATION, 720f);
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f);
            PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1f);

            final ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(menu.getItems().get(i).view, transX, transY, rotation, scaleX, scaleY, alpha);
            animator.setDuration(500);
            // An overshoot tension of 0.9 carries each item slightly past its target before it
            // settles.
            animator.setInterpolator(new OvershootInterpolator(0.9f));
            animator.addListener(new ItemAnimationListener(menu.getItems().get(i), ActionType.OPENING));

            // Delays shrink as the index grows, so item 0 starts last and, with equal durations,
            // ends last. Its animator is therefore the one that signals the whole spread is done.
            if (i == 0) listenedAnimation = animator;

            // With 4 items the delays are 120, 90, 60 and 30 ms, so item 0 finishes at 120+500=620
            // ms.
            animator.setStartDelay((menu.getItems().size() - i) * 30);
            animator.start();
        }

        // With no items no animator exists, so no finish listener is attached.
        if (listenedAnimation != null)
            listenedAnimation.addListener(new AnimationFinishListener());
    }

    @Override
    public void close(final Point originPoint)
    {
        super.close(originPoint);
        setAnimating(true);

        Animator listenedAnimation = null;
        for (int i = 0; i < menu.getItems().size(); i++)
        {
            // These are the negated open offsets. The rotation runs two turns the other way, and
            // scale and alpha shrink back to zero.
            PropertyValuesHolder transX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, -(menu.getItems().get(i).x - originPoint.x + menu.getItems().get(i).width / 2));
            PropertyValuesHolder transY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -(menu.getItems().get(i).y - originPoint.y + menu.getItems().get(i).height / 2));
            PropertyValuesHolder rotation = PropertyValuesHolder.ofFloat(View.ROTATION, -720f);
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0f);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f);
            PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0f);

            final ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(menu.getItems().get(i).view, transX, transY, rotation, scaleX, scaleY, alpha);
            animator.setDuration(250);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addListener(new ItemAnimationListener(menu.getItems().get(i), ActionType.CLOSING));

            if (i == 0) listenedAnimation = animator;

            // The same stagger applies, so item 0 again finishes last, here at size*30+250 ms.
            animator.setStartDelay((menu.getItems().size() - i) * 30);
            animator.start();
        }

        if (listenedAnimation != null)
            listenedAnimation.addListener(new AnimationFinishListener());
    }

    /**
     * Both end and cancel lead to onItemAnimationFinished, so a cancelled item counts as finished
     * for its action.
     */
    protected class ItemAnimationListener implements Animator.AnimatorListener
    {
        private ActionType action;
        private FloatingMenuLayout.ItemBounds item;

        public ItemAnimationListener(FloatingMenuLayout.ItemBounds item, ActionType action)
        {
            this.item = item;
            this.action = action;
        }

        public void onAnimationRepeat(Animator animation)
        {
        }

        public void onAnimationStart(Animator animation)
        {
        }

        public void onAnimationEnd(Animator animation)
        {
            onItemAnimationFinished(item, action);
        }

        public void onAnimationCancel(Animator animation)
        {
            onItemAnimationFinished(item, action);
        }
    }
}
