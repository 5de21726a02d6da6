/*
 * A single popup menu row. It inflates a left- or right-icon layout into itself, fills the icon
 * and text from resource ids, and turns clicks into onItemSelected calls that carry its id to the
 * one MenuListener given through setOnClickListener.
 */
package sollerix.lib.controls.popupmenu;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class MenuItemView extends FrameLayout
{
    private int id;
    private PopupMenu.MenuListener listener;

    public MenuItemView(Context context, int id, PopupMenu.IconAlign iconAlign, int iconId, int textId)
    {
        super(context);

        this.id = id;

        initView(context, iconAlign, iconId, textId);
    }

    private void notifyClick()
    {
        // Clicks that happen before a listener is set are dropped.
        if (listener == null) return;
        listener.onItemSelected(id);
    }

    private void initView(Context context, PopupMenu.IconAlign iconAlign, int iconId, int textId)
    {
        String service = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(service);

        // Only IconAlign.Left picks the left-icon layout; every other value gets the right one.
        int layout = iconAlign == PopupMenu.IconAlign.Left ? R.layout.popup_menu_left : R.layout.popup_menu_right;
        // With attachToRoot set to true, inflate returns this MenuItemView itself. The layout
        // params, view lookups and click handler that follow therefore apply to the whole row.
        View view = inflater.inflate(layout, this, true);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        ImageView imgPopupMenu = (ImageView) view.findViewById(R.id.imgPopupMenu);
        imgPopupMenu.setImageResource(iconId);

        TextView txtPopupMenu = (TextView) view.findViewById(R.id.txtPopupMenu);
        txtPopupMenu.setText(textId);

        view.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MenuItemView.this.notifyClick();
            }
        });
    }

    /**
     * This overload takes a MenuListener rather than a View.OnClickListener, and each call
     * replaces the previous listener.
     */
    public void setOnClickListener(PopupMenu.MenuListener listener)
    {
        this.listener = listener;
    }
}
