/*
 * A vertical list of MenuItemView rows that acts as a popup, shown and hidden by an attached
 * StateButton. init reads IconAlign from XML, sets the background and orientation, and hides the
 * view except in edit mode. setButtonMenu must be called before expand or collapse can run, since
 * both swap the button's icon. Rows added with a listener route their clicks through
 * dispatchItemSelected, which collapses the menu and then forwards the id to this menu's listener.
 * The expanded flag is shared by toggle, expand and collapse.
 */
package sollerix.lib.controls.popupmenu;

import sollerix.lib.R;
import sollerix.lib.controls.StateButton;
import sollerix.lib.utils.ColorUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class PopupMenu extends LinearLayout
{
    private boolean expanded;
    private Context context;
    /**
     * The alignment is read only when a row is built, so changing it affects rows added
     * afterwards, not existing ones.
     */
    private IconAlign iconAlign = IconAlign.Left;
    private StateButton button;
    private MenuListener listener;

    public enum IconAlign
    {
        Left(0),
        Right(1);

        private int value;

        private IconAlign(int value)
        {
            this.value = value;
        }

        /**
         * Unknown values fall back to Left; for example, 5 yields Left.
         */
        public static IconAlign fromValue(int value)
        {
            for (IconAlign align : IconAlign.values())
                if (align.value == value) return align;
            return IconAlign.Left;
        }
    }

    public PopupMenu(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public PopupMenu(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        this.context = context;

        if (attrs != null)
        {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PopupMenu);
            // Iterating by index count visits only the attributes the layout actually set.
            for (int i = 0; i < a.getIndexCount(); i++)
            {
                int attr = a.getIndex(i);
                if (attr == R.styleable.PopupMenu_IconAlign)
                {
                    iconAlign = IconAlign.fromValue(a.getInt(attr, 0));
                }
            }
            a.recycle();
        }

        int color = ColorUtils.getColor(context, R.color.nav_background);
        Drawable bg = new ColorDrawable(color);
        super.setBackgroundDrawable(bg);

        super.setOrientation(LinearLayout.VERTICAL);

        // In the layout editor the menu stays visible so it can be previewed.
        if (super.isInEditMode())
            return;

        super.setVisibility(GONE);
    }

    private void notifyOpened()
    {
        if (listener == null) return;

        listener.onOpened();
    }

    /**
     * Collapsing comes first, so the menu closes even when no listener is set.
     */
    private void dispatchItemSelected(int id)
    {
        collapse();

        if (listener == null) return;
        listener.onItemSelected(id);
    }

    public View addItem(int id, int imageSrc, int textSrc)
    {
        return addItemView(id, imageSrc, textSrc, false);
    }

    public View addItemView(int id, int iconId, int textId, boolean withoutListener)
    {
        // build a MenuItemView
        MenuItemView view = new MenuItemView(context, id, iconAlign, iconId, textId);
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The boxed id serves as the tag that setItemVisible finds with findViewWithTag. If two
        // rows share an id, the first one found wins.
        view.setTag(id);

        // add cell view
        super.addView(view);

        // With withoutListener true, clicking the row neither collapses the menu nor reports a
        // selection.
        if (!withoutListener)
            view.setOnClickListener(new MenuListener()
            {
                @Override
                public void onOpened()
                {

                }

                @Override
                public void onItemSelected(int id)
                {
                    dispatchItemSelected(id);
                }
            });

        return view;
    }

    public boolean collapse()
    {
        // Returns false when there was nothing to close, so callers can tell whether the menu
        // changed.
        if (!expanded) return false;

        super.setVisibility(GONE);
        button.setImageResource(R.drawable.ic_popup_btn_up);

        expanded = false;

        return true;
    }

    public void expand()
    {
        // No expanded check is made here, so each call fires onOpened again.
        super.setVisibility(VISIBLE);
        button.setImageResource(R.drawable.ic_popup_btn_down);

        expanded = true;

        notifyOpened();
    }

    public void setButtonMenu(StateButton button)
    {
        this.button = button;

        // This replaces any click handler the button already had, so the button only toggles the
        // menu.
        button.setOnClickListener(new OnClickListener()
        {
            public void onClick(View view)
            {
                PopupMenu.this.toggle();
            }
        });
    }

    public void setOnClickListener(MenuListener listener)
    {
        this.listener = listener;
    }

    public void setItemVisible(int id, boolean visible)
    {
        // A missing id is ignored. GONE also removes the row's space from the vertical layout.
        View view = findViewWithTag(id);
        if (view == null) return;

        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public IconAlign getIconAlign()
    {
        return iconAlign;
    }

    public void setIconAlign(IconAlign iconAlign)
    {
        this.iconAlign = iconAlign;
    }

    private void toggle()
    {
        if (expanded)
            collapse();
        else
            expand();
    }

    public interface MenuListener
    {
        void onOpened();

        void onItemSelected(int id);
    }
}
