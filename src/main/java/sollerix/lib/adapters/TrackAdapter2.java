/*
 * Binds a TrackList to list rows and turns row taps into database updates or TrackActionListener
 * callbacks. getView inflates one of two layouts, chosen in the constructor by the simple flag,
 * caches the child views in a TrackViewHolder tagged on the row, and reuses a row only for the
 * same track id. Row buttons go through locateTrack, toggleFavorite, notifyCheckedChanged and
 * notifyVisibilityChanged, while the checkBy methods write each track's checked flag to the tracks
 * table. Each change made here ends in notifyDataSetChanged so the list redraws from the shared
 * TrackList; locate, check and visibility taps are ignored until setListener has been called.
 */
package sollerix.lib.adapters;

import sollerix.lib.DebugFlags;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.utils.LocaleSupport;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;

public class TrackAdapter2 extends BaseAdapter {

    Context context;

    /**
     * Held by reference, not copied: removeTrack removes from the caller's list in place and
     * getTracks hands back this same instance.
     */
    private TrackList tracks;

    /**
     * Fixed at construction; it picks the layout and decides whether getView looks up and binds
     * the check, colour, favourite, menu and visibility views.
     */
    private boolean simple;

    private LayoutInflater inflater;

    private int layoutId;

    private Resources resources;

    private String packageName;

    String addFavoriteLabel;

    String removeFavoriteLabel;

    String gotoAdventureLabel;

    private String lengthLabel;

    private String durationLabel;

    /**
     * Formats the length and the debug id in the default locale with no fraction digits, so a
     * distance of 1234.6 is shown as 1235, with any locale grouping separator.
     */
    private NumberFormat numberFormat;

    private TrackActionListener listener;

    /**
     * The adapter calls notifyDataSetChanged after onCheckedChanged, onVisibilityChanged and
     * onFavoriteChanged so the row redraws, but not after onLocate.
     */
    public interface TrackActionListener {

        void onLocate(Track track, int position);
        void onFavoriteChanged(Track track);
        void onCheckedChanged(Track track);
        void onVisibilityChanged(Track track);
    }

    @Override
    public int getCount() {
        return tracks.size();
    }

    @Override
    public Object getItem(int position) {
        return tracks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Using the track id gives each row an id that stays with its track when the list is
        // reordered or shortened.
        return tracks.get(position).getTrackId();
    }

    public TrackAdapter2(Context context, TrackList tracks, boolean simple) {
        this.context = context;
        resources = context.getResources();
        packageName = context.getPackageName();
        inflater = LayoutInflater.from(context);
        lengthLabel = context.getString(R.string.label_length);
        durationLabel = context.getString(R.string.label_duration_time);
        numberFormat = NumberFormat.getInstance(LocaleSupport.getDefaultLocale());
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(0);
        addFavoriteLabel = context.getString(R.string.action_favorites_add);
        removeFavoriteLabel = context.getString(R.string.action_favorites_remove);
        gotoAdventureLabel = context.getString(R.string.menu_goto_adventure);
        this.tracks = tracks;
        this.simple = simple;
        // Both layouts share the name, type, length, time and info views; only the full layout is
        // searched for the extra controls below.
        layoutId = simple ? R.layout.list_item_track_simple : R.layout.list_item_track;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Track track = tracks.get(position);
        TrackViewHolder holder = null;
        // A recycled row is only reused when it still shows the same track
        if (convertView != null) {
            holder = (TrackViewHolder) convertView.getTag();
            // A row built for another track is dropped and rebuilt, because the time views hidden
            // below are never made visible again and would otherwise carry over to a track that
            // has a duration.
            if (holder.trackId != track.getTrackId()) {
                convertView = null;
                holder = null;
            }
        }

        if (convertView == null) {
            // Inflated without a parent, so the row is not attached here; the list attaches the
            // returned view itself.
            convertView = inflater.inflate(layoutId, null);
            holder = new TrackViewHolder();
            holder.typeImage = (ImageView) convertView.findViewById(R.id.imgType);
            holder.nameText = (TextView) convertView.findViewById(R.id.txtName);
            holder.lengthText = (TextView) convertView.findViewById(R.id.txtLength);
            holder.timeImage = (ImageView) convertView.findViewById(R.id.imgTime);
            holder.timeText = (TextView) convertView.findViewById(R.id.txtAscent);
            holder.infoImage = (ImageView) convertView.findViewById(R.id.imgInfo);
            // These views are only looked up for the full layout and stay null in simple mode,
            // which is why all binding of them below sits in the non-simple branch.
            if (!simple) {
                holder.checkedImage = (ImageView) convertView.findViewById(R.id.imgChecked);
                holder.colorImage = (ImageView) convertView.findViewById(R.id.imgColor);
                holder.favoriteImage = (ImageView) convertView.findViewById(R.id.imgFavorite);
                holder.menuImage = (ImageView) convertView.findViewById(R.id.imgMenu);
                holder.visibilityImage = (ImageView) convertView.findViewById(R.id.imgView);
                // The id text is only looked up under the debug flag, and it is only written under
                // the same flag further down.
                if (DebugFlags.isIds()) {
                    holder.idText = (TextView) convertView.findViewById(R.id.txtId);
                }
            }
            holder.trackId =  track.getTrackId();
            convertView.setTag(holder);
        }

        int adventureType = track.getAdventureType();
        // An adventure type of 0 falls back to the activity type for the icon.
        if (adventureType == 0) {
            adventureType = track.getActivityType();
        }
        int typeDif = track.getTrackTypeDif();
        // A value of 0 is replaced by 1 before the icon is built.
        if (typeDif == 0) {
            typeDif = 1;
        }
        holder.typeImage.setImageBitmap(SvgBitmap.adventureIcon(adventureType, typeDif));
        holder.nameText.setText(track.getName());
        // The label is a format string that receives the whole-number distance, for example the
        // text 1235 for a distance of 1234.6.
        holder.lengthText.setText(String.format(lengthLabel, numberFormat.format(track.getDistance())));

        long duration = track.getDuration();
        // A zero duration hides both the clock icon and the text rather than showing a zero time.
        if (duration != 0) {
            holder.timeText.setText(formatDuration(duration));
        } else {
            holder.timeImage.setVisibility(View.GONE);
            holder.timeText.setVisibility(View.GONE);
        }

        if (simple) {
            // A new listener is attached on each bind so the click always refers to the track and
            // position of this bind, not of an earlier use of the row.
            holder.infoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    locateTrack(track, position);
                }
            });
        } else {
            holder.visibilityImage.setImageResource(track.isVisible() ? R.drawable.ic_btn_show : R.drawable.ic_btn_hide);
            holder.visibilityImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyVisibilityChanged(track);
                }
            });
            holder.checkedImage.setImageResource(track.isChecked() ? R.drawable.ic_btn_check_on : R.drawable.ic_btn_check_off);
            holder.checkedImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyCheckedChanged(track);
                }
            });
            holder.favoriteImage.setImageResource(track.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);
            // Solid tracks show their own colour; any other style shows the shared colour ramp
            // drawable.
            if (track.getColorStyle() == Shared.TrackColor.Solid) {
                holder.colorImage.setBackgroundColor(track.getColor());
            } else {
                holder.colorImage.setBackgroundResource(R.drawable.color_ramp);
            }
            ImageView imgMenu = holder.menuImage;
            // If the layout has no menu icon, info and favourite taps are wired directly;
            // otherwise the menu icon gets a TrackMenuListener for this track and position.
            if (imgMenu == null) {
                holder.infoImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        locateTrack(track, position);
                    }
                });
                holder.favoriteImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleFavorite(track);
                    }
                });
            } else {
                imgMenu.setOnClickListener(new TrackMenuListener(this, track, position));
            }
            if (DebugFlags.isIds()) {
                holder.idText.setText(numberFormat.format(track.getTrackId()));
            }
        }
        return convertView;
    }

    public TrackList getTracks() {
        return tracks;
    }

    /**
     * Linear search by track id; an id that is not in the list leaves the list unchanged and skips
     * the refresh.
     */
    public void removeTrack(long trackId) {
        int position = -1;
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).getTrackId() == trackId) {
                position = i;
                break;
            }
        }
        if (position < 0) {
            return;
        }

        tracks.remove(position);
        super.notifyDataSetChanged();
    }

    /**
     * Writes the track's current checked flag as 1 or 0 to its row in the tracks table, on the
     * connection the caller opened and will close.
     */
    private void saveChecked(DatabaseWrapper dw, Track track) {
        StringBuilder sb = new StringBuilder("update tracks set checked = ");
        sb.append(track.isChecked() ? "1" : "0");
        sb.append(" where _id = ").append(track.getTrackId());
        dw.execSql(sb.toString());
    }

    /**
     * Checks exactly the tracks whose activity type equals typeId and unchecks all others, saving
     * each one, then closes the connection once and refreshes.
     */
    public void checkByTypeId(int typeId) {
        DatabaseWrapper dw = Databases.getMainReadable();
        for (Track track : tracks) {
            track.setChecked(track.getActivityType() == typeId);
            saveChecked(dw, track);
        }
        dw.close();
        super.notifyDataSetChanged();
    }

    /**
     * Same pattern as checkByTypeId, but a track is checked when its track type equals categoryId.
     */
    public void checkByCategoryId(int categoryId) {
        DatabaseWrapper dw = Databases.getMainReadable();
        for (Track track : tracks) {
            track.setChecked(track.getTrackType() == categoryId);
            saveChecked(dw, track);
        }
        dw.close();
        super.notifyDataSetChanged();
    }

    /**
     * Same pattern again, with a track checked when its getColor value equals levelId.
     */
    public void checkByLevelId(int levelId) {
        DatabaseWrapper dw = Databases.getMainReadable();
        for (Track track : tracks) {
            track.setChecked(track.getColor() == levelId);
            saveChecked(dw, track);
        }
        dw.close();
        super.notifyDataSetChanged();
    }

    /**
     * Splits a count of seconds into hours, minutes and seconds for the duration label; for
     * example 3725 gives 5 seconds, 62 total minutes, then 2 minutes and 1 hour.
     */
    private String formatDuration(long duration) {
        int second = (int) (duration % 60L);
        long minute = (duration / 60L);
        int min = (int) (minute % 60L);
        int hours = (int) (minute / 60L);
        return String.format(durationLabel, hours, min, second);
    }

    /**
     * The adapter does not change the track's checked state itself; it leaves that to the listener
     * and only redraws afterwards.
     */
    private void notifyCheckedChanged(Track track) {
        if (listener == null) {
            return;
        }
        listener.onCheckedChanged(track);
        super.notifyDataSetChanged();
    }

    private void notifyVisibilityChanged(Track track) {
        if (listener == null) {
            return;
        }
        listener.onVisibilityChanged(track);
        super.notifyDataSetChanged();
    }

    /**
     * Unlike check and visibility, the favourite flag is flipped and stored in the tracks table
     * here, before the listener is told and the list redraws.
     */
    final void toggleFavorite(Track track) {
        track.setFavorite(!track.isFavorite());
        DatabaseWrapper dw = Databases.getMainReadable();
        StringBuilder sb = new StringBuilder("update tracks set favorite = ");
        sb.append(track.isFavorite() ? "1" : "0");
        sb.append(" where _id = ").append(track.getTrackId());
        dw.execSql(sb.toString());
        dw.close();
        listener.onFavoriteChanged(track);
        super.notifyDataSetChanged();
    }

    /**
     * Only forwards to the listener; the list is not redrawn because nothing shown here changes.
     */
    final void locateTrack(Track track, int position) {
        if (listener == null) {
            return;
        }
        listener.onLocate(track, position);
    }

    public void setListener(TrackActionListener listener) {
        this.listener = listener;
    }

    /**
     * Caches the looked-up child views and the id of the track the row was built for, which
     * getView compares to decide on reuse.
     */
    private class TrackViewHolder {
        public long trackId;
        public ImageView typeImage;
        public TextView nameText;
        public TextView lengthText;
        public ImageView timeImage;
        public TextView timeText;
        public ImageView checkedImage;
        public ImageView visibilityImage;
        public ImageView colorImage;
        public ImageView favoriteImage;
        public TextView idText;
        public ImageView menuImage;
        public ImageView infoImage;
    }
}
