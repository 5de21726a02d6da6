package sollerix.lib.controls.floatingmenu;

import sollerix.lib.controls.floatingmenu.animation.MenuAnimationHandler;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Floating action menu: an action button at the top right that opens a column of item views
 * below it and closes it again. The layout covers its parent but takes no touches itself, so
 * what lies below it stays usable. Items are views of a fixed size; an animation handler, if
 * set, moves them out of the button and back.
 */
public class FloatingMenuLayout extends FrameLayout
{
    public static class ItemBounds
    {
        public View view;
        public int x;
        public int y;
        public int width;
        public int height;

        public ItemBounds(View view, int width, int height)
        {
            this.view = view;
            this.width = width;
            this.height = height;
        }
    }

    private View actionView;
    private final ArrayList<ItemBounds> items = new ArrayList<ItemBounds>();
    private MenuAnimationHandler animationHandler;
    private boolean open;
    private final int spacing;

    public FloatingMenuLayout(Context context)
    {
        super(context);
        spacing = (int) (8 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Sets the button that opens and closes the menu.
     */
    public void setActionView(View view, int size)
    {
        actionView = view;
        LayoutParams params = new LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT);
        params.topMargin = spacing;
        params.rightMargin = spacing;
        addView(view, params);
        view.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggle();
            }
        });
    }

    public void setAnimationHandler(MenuAnimationHandler handler)
    {
        animationHandler = handler;
        handler.setMenu(this);
    }

    public void addItem(View view, int width, int height)
    {
        items.add(new ItemBounds(view, width, height));
    }

    /**
     * Takes every item off the menu; call while it is closed.
     */
    public void removeAllItems()
    {
        for (ItemBounds item : items)
            removeView(item.view);
        items.clear();
    }

    public List<ItemBounds> getItems()
    {
        return items;
    }

    public boolean isOpen()
    {
        return open;
    }

    /**
     * Puts the item's view on the menu with its top left corner at (left, top).
     */
    public void placeItem(ItemBounds item, int left, int top)
    {
        LayoutParams params = new LayoutParams(item.width, item.height, Gravity.TOP | Gravity.LEFT);
        params.leftMargin = left;
        params.topMargin = top;
        if (item.view.getParent() == null)
            addView(item.view, params);
        else
            item.view.setLayoutParams(params);
    }

    private Point getActionViewCenter()
    {
        return new Point(actionView.getLeft() + actionView.getWidth() / 2, actionView.getTop() + actionView.getHeight() / 2);
    }

    /**
     * Opens or closes the menu with animation; ignored while an animation runs.
     */
    public void toggle()
    {
        if (animationHandler != null && animationHandler.isAnimating())
            return;
        if (open)
            close(true);
        else
            open(true);
    }

    /**
     * Lays the items out in a column centred under the action button and shows them.
     */
    public void open(boolean animated)
    {
        if (open)
            return;
        open = true;

        Point center = getActionViewCenter();
        int top = actionView.getBottom() + spacing;
        for (ItemBounds item : items)
        {
            item.x = center.x - item.width / 2;
            item.y = top;
            top += item.height + spacing;
        }

        if (animated && animationHandler != null)
            animationHandler.open(center);
        else
            for (ItemBounds item : items)
                placeItem(item, item.x, item.y);
    }

    public void close(boolean animated)
    {
        if (!open)
            return;
        open = false;

        if (animated && animationHandler != null)
            animationHandler.close(getActionViewCenter());
        else
            for (ItemBounds item : items)
                removeView(item.view);
    }
}
