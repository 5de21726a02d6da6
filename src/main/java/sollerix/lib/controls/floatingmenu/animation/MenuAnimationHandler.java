package sollerix.lib.controls.floatingmenu.animation;

import sollerix.lib.controls.floatingmenu.FloatingMenuLayout;

import android.animation.Animator;
import android.graphics.Point;
import android.view.View;

/**
 * Base of the animations that move the items of a FloatingMenuLayout out of its action button
 * (open) and back into it (close). A subclass animates each item from where open/close leave it
 * and reports the end of each item's motion to onItemAnimationFinished.
 */
public abstract class MenuAnimationHandler
{
    protected enum ActionType { OPENING, CLOSING }

    protected FloatingMenuLayout menu;

    public void setMenu(FloatingMenuLayout menu)
    {
        this.menu = menu;
    }

    /**
     * Puts every item on the menu, centred on the origin, so the animation can move it out to its
     * own place.
     */
    public void open(Point originPoint)
    {
        for (FloatingMenuLayout.ItemBounds item : menu.getItems())
            menu.placeItem(item, originPoint.x - item.width / 2, originPoint.y - item.height / 2);
    }

    /**
     * Items close from the place they stand at.
     */
    public void close(Point originPoint)
    {
    }

    /**
     * Clears the animation's transforms; an opened item then stands at its place, a closed one
     * leaves the menu.
     */
    protected void onItemAnimationFinished(FloatingMenuLayout.ItemBounds item, ActionType action)
    {
        View view = item.view;
        view.setTranslationX(0f);
        view.setTranslationY(0f);
        view.setRotation(0f);
        view.setScaleX(1f);
        view.setScaleY(1f);
        view.setAlpha(1f);

        if (action == ActionType.OPENING)
            menu.placeItem(item, item.x, item.y);
        else
            menu.removeView(view);
    }

    public abstract boolean isAnimating();

    protected abstract void setAnimating(boolean animating);

    /**
     * Listens to the item that ends last and clears the animating flag.
     */
    protected class AnimationFinishListener implements Animator.AnimatorListener
    {
        public void onAnimationStart(Animator animation)
        {
        }

        public void onAnimationEnd(Animator animation)
        {
            setAnimating(false);
        }

        public void onAnimationCancel(Animator animation)
        {
            setAnimating(false);
        }

        public void onAnimationRepeat(Animator animation)
        {
        }
    }
}
