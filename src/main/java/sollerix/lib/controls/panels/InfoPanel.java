/*
 * Keeps its own list of entries apart from the items FloatingMenuLayout lays out, and each entry
 * owns its StateButton. refresh copies the buttons of visible entries into the layout as square
 * items, in the order the entries were added, and reopens the menu without animation if it was
 * open. The constructor attaches the panel to the activity's content view, so creating one is
 * enough to show the action button. Listener calls come from the open override and from each
 * button's click.
 */
package sollerix.lib.controls.panels;

import sollerix.lib.R;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.floatingmenu.FloatingMenuLayout;
import sollerix.lib.controls.floatingmenu.animation.SpreadAnimationHandler;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * The map's floating action menu, built in code on top of the activity's content. Items are
 * state buttons with an id and an icon; setItemVisible and the icon/check setters take effect at
 * once for the button, item visibility with refresh(). Choosing an item closes the menu and
 * reports its id.
 */
public class InfoPanel extends FloatingMenuLayout
{
    public interface Listener
    {
        void onOpen();

        void onItemSelected(int itemId);
    }

    /**
     * The visible flag only says what the next refresh should show; the layout's items do not
     * change until then.
     */
    private static class Entry
    {
        int id;
        boolean visible;
        StateButton button;
    }

    /**
     * Entries are added in order, and refresh passes them on in that order, so it becomes the
     * column order from top to bottom when the menu opens.
     */
    private final ArrayList<Entry> entries = new ArrayList<Entry>();
    private final int itemSize;
    private Listener listener;

    public InfoPanel(Activity activity)
    {
        super(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        // Items are 48 dp square and the action button is 56 dp; at density 2 that gives 96 and
        // 112 pixels.
        itemSize = (int) (48 * density);

        ImageView actionButton = new ImageView(activity);
        actionButton.setImageResource(R.drawable.ic_float_menu_main);
        actionButton.setContentDescription(activity.getString(R.string.label_float_menu));
        setActionView(actionButton, (int) (56 * density));
        setAnimationHandler(new SpreadAnimationHandler());

        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void addItem(int id, int drawableRes)
    {
        addItem(id, drawableRes, true);
    }

    /**
     * A new entry does not appear on the menu until refresh is called.
     */
    public void addItem(int id, int drawableRes, boolean visible)
    {
        final Entry entry = new Entry();
        entry.id = id;
        entry.visible = visible;
        entry.button = new StateButton(getContext(), null);
        entry.button.setImageResource(drawableRes);
        entry.button.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The menu is closed before the listener runs, so the listener sees a closed menu.
                close(true);
                if (listener != null)
                    listener.onItemSelected(entry.id);
            }
        });
        entries.add(entry);
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    /**
     * Linear search; if two entries share an id, the first one added wins and the later one cannot
     * be reached.
     */
    private Entry find(int id)
    {
        for (Entry entry : entries)
        {
            if (entry.id == id)
                return entry;
        }
        return null;
    }

    /**
     * Rebuilds the menu from the visible items; an open menu shows the new set at once.
     */
    public void refresh()
    {
        boolean wasOpen = isOpen();
        // removeAllItems expects a closed menu, so the menu is closed at once, without animation,
        // first.
        close(false);
        removeAllItems();
        for (Entry entry : entries)
        {
            if (entry.visible)
                addItem(entry.button, itemSize, itemSize);
        }
        // super.open is called instead of this.open, so reopening after a rebuild does not fire
        // onOpen again.
        if (wasOpen)
            super.open(false);
    }

    @Override
    public void open(boolean animated)
    {
        // onOpen fires only when the menu goes from closed to open, because super.open returns
        // early on an open menu.
        boolean wasOpen = isOpen();
        super.open(animated);
        if (!wasOpen && listener != null)
            listener.onOpen();
    }

    public void show()
    {
        open(true);
    }

    /**
     * Closes the menu; returns false when it was not open.
     */
    public boolean hide()
    {
        if (!isOpen())
            return false;
        close(true);
        return true;
    }

    public void setMenuItem(int id, int drawableRes)
    {
        Entry entry = find(id);
        if (entry != null)
            entry.button.setImageResource(drawableRes);
    }

    public void setItemVisible(int id, boolean visible)
    {
        Entry entry = find(id);
        // The change reaches the menu only on the next refresh.
        if (entry != null)
            entry.visible = visible;
    }

    public void setChecked(int id, boolean checked)
    {
        Entry entry = find(id);
        if (entry != null)
            entry.button.setChecked(checked);
    }

    public boolean isChecked(int id)
    {
        Entry entry = find(id);
        // An unknown id reads as unchecked.
        return entry != null && entry.button.isChecked();
    }
}
