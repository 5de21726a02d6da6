/*
 * Backs a list view of adventures from a SortedAdventureList whose items may be headers that carry
 * no adventure. getView binds each adventure row and wires its favorite icon and its popup menu.
 * Those handlers flip the done or favorite flag on the shared Adventure object, write the new flag
 * to the adventures table by database id, refresh the list and push both flags to the map layer.
 * The Lengthy totals and getAdventureIds walk the same list and skip headers. Downloads chosen
 * from the menu go to an optional DownloadListener.
 */
package sollerix.lib.adventures.list;

import sollerix.lib.DebugFlags;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureListItem;
import sollerix.lib.maps.data.adventures.SortedAdventureList;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrailSignLoader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.NumberFormat;

public class AdventureListAdapter extends BaseAdapter implements Lengthy
{
    static private class AdventureViewHolder
    {
        /**
         * Database id of the adventure last bound into this holder's view; getView reuses a
         * recycled view only when it matches the adventure at the requested position.
         */
        long dbId;

        ImageView moreButton;
        ImageView typeIcon;
        ImageView signIcon;
        ImageView directionIcon;
        TextView nameText;
        TextView lengthText;
        TextView timeText;
        TextView ascentText;
        TextView descentText;
        ImageView favoriteIcon;
        TextView idText;
    }

    private LayoutInflater inflater;
    private String ascentLabel;
    private NumberFormat numberFormat;

    private SortedAdventureList adventures;

    /**
     * Left package-private so MoreButtonClickListener can build its popup from this context and
     * the three labels below.
     */
    Context context;
    String doneAddLabel;
    String doneRemoveLabel;
    String downloadLabel;

    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  private
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    private String formatAscentTime(long time)
    {
        // Zero is shown as a dash instead of a formatted time.
        if (time == 0)
            return "-";

        // Splits time into whole sixties and a remainder, which go into the ascent_time label as
        // two numbers: 135 gives 2 and 15. Subtracting the remainder first makes the division
        // exact, so -135 gives -2 and -15.
        long minutes = (time - time % 60) / 60;

        return String.format(ascentLabel, minutes, time - minutes * 60);
    }

    /**
     * Flips the flag in memory first, so the update statement writes the new value for this
     * adventure's database id. It then redraws the list and sends both flags to the map layer
     * under the adventure's id.
     */
    final void toggleDone(Adventure adventure)
    {
        adventure.setDone(!adventure.isDone());

        DatabaseWrapper db = Databases.getMainWritable();
        db.execSql("update adventures" +
                " set is_done = " + (adventure.isDone() ? "1" : "0") +
                " where _id = " + adventure.getDbId()
        );
        db.close();

        super.notifyDataSetChanged();
        ActivityMap.updateAdventureLayer(adventure.getId(), adventure.isFavorite(), adventure.isDone());
    }

    /**
     * Same sequence as toggleDone, for the favorite flag; it is reached from the favorite icon in
     * each row.
     */
    private void toggleFavorite(Adventure adventure)
    {
        adventure.setFavorite(!adventure.isFavorite());

        DatabaseWrapper db = Databases.getMainWritable();
        db.execSql("update adventures" +
                " set favorite = " + (adventure.isFavorite() ? "1" : "0") +
                " where _id = " + adventure.getDbId()
        );
        db.close();

        super.notifyDataSetChanged();
        ActivityMap.updateAdventureLayer(adventure.getId(), adventure.isFavorite(), adventure.isDone());
    }

    /**
     * Does nothing until setDownloadListener has supplied a listener.
     */
    final void notifyDownload(long id)
    {
        if (downloadListener == null)
            return;

        downloadListener.onDownload(id);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Lengthy implementation
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public int getTotalDescent()
    {
        int descent = 0;

        for (AdventureListItem item : adventures)
        {
            Adventure adventure = item.getAdventure();
            // Header items return a null adventure and are skipped. Descents are added as stored,
            // without the absolute value that getView uses for display.
            if (adventure != null)
                descent += adventure.getDescent();
        }

        return descent;
    }

    @Override
    public int getTotalAscent()
    {
        int ascent = 0;

        for (AdventureListItem item : adventures)
        {
            Adventure adventure = item.getAdventure();
            if (adventure != null)
                ascent += adventure.getAscent();
        }

        return ascent;
    }

    @Override
    public long getLength()
    {
        // Sums into a long over the same non-header items as the ascent and descent totals.
        long length = 0;

        for (AdventureListItem item : adventures)
        {
            Adventure adventure = item.getAdventure();
            if (adventure != null)
                length += adventure.getLength();
        }

        return length;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  item click handler
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    class MoreButtonClickListener implements View.OnClickListener
    {
        /**
         * Each row's button gets its own listener holding the adventure bound at that time, so the
         * menu acts on that row's adventure.
         */
        final AdventureListAdapter adapter;
        final Adventure adventure;

        MoreButtonClickListener(AdventureListAdapter adapter, Adventure adventure)
        {
            this.adapter = adapter;
            this.adventure = adventure;
        }

        @Override
        public void onClick(View v)
        {
            PopupMenu menu = new PopupMenu(adapter.context, v);

            // Only one done entry is offered: remove when the adventure is already done, add
            // otherwise. Both ids lead to toggleDone.
            if (adventure.isDone())
                menu.getMenu().add(Menu.NONE, R.id.action_favorites_remove, Menu.NONE, adapter.doneRemoveLabel);
            else
                menu.getMenu().add(Menu.NONE, R.id.action_favorites_add, Menu.NONE, adapter.doneAddLabel);

            menu.getMenu().add(Menu.NONE, R.id.action_map_download, Menu.NONE, adapter.downloadLabel);

            menu.show();
            menu.setOnMenuItemClickListener(new MenuItemClickListener(this));
        }

        class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener
        {
            final MoreButtonClickListener parent;

            MenuItemClickListener(MoreButtonClickListener parent)
            {
                this.parent = parent;
            }

            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                int menuId = item.getItemId();

                // Either done id simply flips the flag, so the menu entry only decides the
                // wording, not the direction of the change.
                if ((menuId == R.id.action_favorites_add) || (menuId == R.id.action_favorites_remove))
                {
                    parent.adapter.toggleDone(parent.adventure);
                }
                else if (menuId == R.id.action_map_download)
                {
                    parent.adapter.notifyDownload(parent.adventure.getId());
                }

                // Returns true for any item, including ids not handled here.
                return true;
            }
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  public
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    public AdventureListAdapter(Context context, SortedAdventureList adventures)
    {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        // The list is stored by reference, so changes made to it show up after
        // notifyDataSetChanged.
        this.adventures = adventures;

        // This string is a format pattern that takes the two numbers produced by formatAscentTime.
        this.ascentLabel = context.getString(R.string.label_ascent_time);

        this.numberFormat = NumberFormat.getInstance();
        this.numberFormat.setMinimumFractionDigits(0);
        this.numberFormat.setMaximumFractionDigits(0);

        // The menu labels are read once here, not each time a popup opens.
        doneAddLabel = context.getString(R.string.action_done_add);
        doneRemoveLabel = context.getString(R.string.action_done_remove);

        downloadLabel = context.getString(R.string.action_map_download);
    }

    @Override
    public int getCount()
    {
        return adventures.size();
    }

    @Override
    public Object getItem(int position)
    {
        return adventures.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        AdventureListItem item = adventures.get(position);

        // headers have no adventure, they get negative ids
        if (item.getHeader())
            return -position;

        // Adventure rows use their database id, the same value kept in the view holder.
        return item.getAdventure().getDbId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        AdventureListItem item = adventures.get(position);
        Adventure adventure = item.getAdventure();
        // Header items have no adventure, and only an empty view is built for them here.
        if (adventure == null) return new View(context);
        long dbId = adventure.getDbId();

        AdventureViewHolder holder = null;

        // a recycled view is only reused for the same adventure
        if (convertView != null)
        {
            // The tag may be null or may belong to another adventure. Either way the view is
            // dropped and a fresh one is inflated below, so holder is set once that block has run.
            holder = (AdventureViewHolder) convertView.getTag();

            if (holder == null || holder.dbId != dbId)
            {
                holder = null;
                convertView = null;
            }
        }

        if (convertView == null)
        {
            holder = new AdventureViewHolder();

            // Inflated with no parent. The id text view is looked up only when DebugFlags.isIds()
            // is on; otherwise idText stays null.
            convertView = inflater.inflate(R.layout.list_item_adventure_short, null);
            holder.moreButton = (ImageView) convertView.findViewById(R.id.imgMore);
            holder.typeIcon = (ImageView) convertView.findViewById(R.id.imgType);
            holder.signIcon = (ImageView) convertView.findViewById(R.id.imgSign);
            holder.directionIcon = (ImageView) convertView.findViewById(R.id.imgAdventureDirectionBig);
            holder.nameText = (TextView) convertView.findViewById(R.id.txtName);
            holder.lengthText = (TextView) convertView.findViewById(R.id.txtLength);
            holder.timeText = (TextView) convertView.findViewById(R.id.txtTime);
            holder.ascentText = (TextView) convertView.findViewById(R.id.txtAscent);
            holder.descentText = (TextView) convertView.findViewById(R.id.txtDescent);
            holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.imgFavorite);
            if (DebugFlags.isIds())
                holder.idText = (TextView) convertView.findViewById(R.id.txtId);
        }

        // Everything below runs on every call, for reused and new views alike, so a row always
        // shows the adventure's current name, flags and icons.
        holder.nameText.setText(adventure.getName());
        holder.lengthText.setText(TrackingData.formatAltitude(adventure.getLength()));
        holder.timeText.setText(formatAscentTime(adventure.getAscentTime()));
        holder.typeIcon.setImageBitmap(SvgBitmap.markerBitmap(adventure, SvgBitmap.ViewType.Big));
        holder.signIcon.setImageDrawable(TrailSignLoader.getSign(adventure.getMarker()));
        holder.directionIcon.setImageResource(adventure.getLoop().getIcon());
        // Ascent and descent views are null-checked because findViewById returns null when the
        // layout lacks them. Descent is passed as its absolute value, so -250 is formatted as 250.
        if (holder.ascentText != null) holder.ascentText.setText(TrackingData.formatWholeDistance(adventure.getAscent()));
        if (holder.descentText != null) holder.descentText.setText(TrackingData.formatWholeDistance(Math.abs(adventure.getDescent())));
        holder.favoriteIcon.setImageResource(adventure.getFavoriteIcon());
        // A new listener is attached on each bind and captures this row's adventure for
        // toggleFavorite.
        holder.favoriteIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleFavorite(adventure);
            }
        });
        holder.moreButton.setOnClickListener(new MoreButtonClickListener(this, adventure));

        // Storing the id lets the next getView decide whether this recycled view still shows the
        // same adventure.
        holder.dbId = dbId;
        convertView.setTag(holder);

        return convertView;
    }

    public String getAdventureIds()
    {
        // Builds a comma-separated list of getId values, not database ids, for non-header items,
        // e.g. "12,40,7". An empty list, or one holding only headers, gives an empty string.
        String result = "";

        for (AdventureListItem item : adventures)
        {
            if (item.getHeader())
                continue;

            if (result.length() > 0)
                result += ",";

            result += Long.toString(item.getAdventure().getId());
        }

        return result;
    }

    public void updateAdventure(Adventure adventure)
    {
        for (AdventureListItem item : adventures)
        {
            if (item.getHeader()) continue;

            Adventure currentAdventure = item.getAdventure();
            // Matches by getId and copies only the done and favorite flags into the list's own
            // Adventure. It redraws once and stops at the first match; with no match the list is
            // left unchanged.
            if (currentAdventure.getId() == adventure.getId())
            {
                currentAdventure.setDone(adventure.isDone());
                currentAdventure.setFavorite(adventure.isFavorite());
                super.notifyDataSetChanged();
                break;
            }
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  data controller
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    public interface DownloadListener
    {
        void onDownload(long id);
    }

    /**
     * Null until setDownloadListener is called; notifyDownload checks for that.
     */
    private DownloadListener downloadListener;

    public void setDownloadListener(DownloadListener listener)
    {
        downloadListener = listener;
    }
}
