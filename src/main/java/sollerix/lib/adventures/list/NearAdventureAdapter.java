/*
 * Backs a plain list of adventures from an AdventureList, with no header items and no click
 * handling. getView inflates the near-adventure row layout and reuses a recycled row only when it
 * last showed the same database id. It binds the name, length, time, icons, ascent and descent on
 * every call. Done adventures get their own background drawable, so the done state shows on the
 * row itself.
 */
package sollerix.lib.adventures.list;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrailSignLoader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;

public class NearAdventureAdapter extends BaseAdapter
{
    static private class NearViewHolder
    {
        /**
         * Database id last bound into this holder; it is compared with the current adventure to
         * decide whether the view can be reused.
         */
        long dbId;

        ImageView typeIcon;
        ImageView signIcon;
        ImageView directionIcon;
        TextView nameText;
        TextView lengthText;
        TextView timeText;
        TextView ascentText;
        TextView descentText;
        ImageView favoriteIcon;
    }

    private LayoutInflater inflater;
    private String ascentLabel;
    private NumberFormat numberFormat;

    private AdventureList adventures;

    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  private
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    private String formatAscentTime(long time)
    {
        // Same split as in AdventureListAdapter but without the zero check, so 0 is formatted as 0
        // and 0 instead of a dash. For example, 135 gives 2 and 15.
        long minutes = (time - time % 60) / 60;

        return String.format(ascentLabel, minutes, time - minutes * 60);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  public
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    public NearAdventureAdapter(Context context, AdventureList adventures)
    {
        this.inflater = LayoutInflater.from(context);

        this.ascentLabel = context.getString(R.string.label_ascent_time);

        this.numberFormat = NumberFormat.getInstance();
        this.numberFormat.setMinimumFractionDigits(0);
        this.numberFormat.setMaximumFractionDigits(0);

        // Held by reference; getCount, getItem and getView all read from it.
        this.adventures = adventures;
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
        // Every position holds an adventure, so its database id is used directly.
        return adventures.get(position).getDbId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Adventure adventure = adventures.get(position);
        long dbId = adventure.getDbId();

        NearViewHolder holder = null;

        // a recycled view is only reused for the same adventure
        if (convertView != null)
        {
            // A holder for a different id makes the view be discarded, and a fresh row is inflated
            // below.
            holder = (NearViewHolder) convertView.getTag();

            if (holder.dbId != dbId)
            {
                holder = null;
                convertView = null;
            }
        }

        if (convertView == null)
        {
            holder = new NearViewHolder();

            // Inflated without a parent; every holder field is filled here, before any of the
            // setters below run.
            convertView = inflater.inflate(R.layout.list_item_adventure_short_near, null);
            holder.typeIcon = (ImageView) convertView.findViewById(R.id.imgType);
            holder.signIcon = (ImageView) convertView.findViewById(R.id.imgSign);
            holder.directionIcon = (ImageView) convertView.findViewById(R.id.imgAdventureDirectionBig);
            holder.nameText = (TextView) convertView.findViewById(R.id.txtName);
            holder.lengthText = (TextView) convertView.findViewById(R.id.txtLength);
            holder.timeText = (TextView) convertView.findViewById(R.id.txtTime);
            holder.ascentText = (TextView) convertView.findViewById(R.id.txtAscent);
            holder.descentText = (TextView) convertView.findViewById(R.id.txtDescent);
            holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.imgFavorite);
        }


        // Runs for reused and new views alike, so a recycled row always reflects the current
        // adventure.
        holder.nameText.setText(adventure.getName());
        holder.lengthText.setText(TrackingData.formatAltitude(adventure.getLength()));
        holder.timeText.setText(formatAscentTime(adventure.getAscentTime()));
        holder.typeIcon.setImageBitmap(SvgBitmap.markerBitmap(adventure, SvgBitmap.ViewType.Big));
        holder.signIcon.setImageDrawable(TrailSignLoader.getSign(adventure.getMarker()));
        holder.directionIcon.setImageResource(adventure.getLoop().getIcon());
        // Ascent and descent views may be absent from the layout, hence the null checks. Descent
        // is shown as its absolute value.
        if (holder.ascentText != null) holder.ascentText.setText(TrackingData.formatWholeDistance(adventure.getAscent()));
        if (holder.descentText != null) holder.descentText.setText(TrackingData.formatWholeDistance(Math.abs(adventure.getDescent())));

        holder.favoriteIcon.setImageResource(adventure.getFavoriteIcon());

        // Set on every bind so that a reused row is repainted when its adventure's done flag has
        // changed.
        convertView.setBackgroundResource(adventure.isDone() ? R.drawable.button_background_done : R.drawable.button_background_transparent);
        holder.dbId = dbId;
        convertView.setTag(holder);

        return convertView;
    }
}
