/*
 * Lists one row per activity profile, loaded through ProfileList when the adapter is built,
 * showing the type icon, title and line color. A recycled view is reused only when its holder
 * belongs to the same profile id; otherwise a fresh row is inflated. Item ids are profile ids
 * rather than positions.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ProfileAdapter extends BaseAdapter {

    private ProfileList profiles;
    private LayoutInflater inflater;
    private String automaticLabel;
    private String metersLabel;
    private String secondsLabel;
    private String detailsLabel;

    private class ProfileViewHolder {
        private int profileId;
        private ImageView typeIcon;
        private TextView nameView;
        private ImageView colorView;
    }


    public ProfileAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        detailsLabel = context.getString(R.string.label_profiles_details);
        automaticLabel = context.getString(R.string.label_profiles_automatic);
        metersLabel = context.getString(R.string.label_profiles_meters);;
        secondsLabel = context.getString(R.string.label_profiles_seconds);;
        profiles = new ProfileList();
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    @Override
    public Object getItem(int i) {
        return profiles.get(i);
    }

    @Override
    public long getItemId(int i) {
        ActivityProfile ap = profiles.get(i);
        // Returns the profile id, so ids stay tied to activity types and not to list positions.
        return ap.getProfileId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ActivityProfile profile = profiles.get(i);

        ProfileViewHolder holder = null;
        View v = view;
        if (v != null) {
            holder = (ProfileViewHolder) v.getTag();
            // A row built for another profile is discarded. Example: a view tagged for profile 2
            // that is offered at a position holding profile 5 is inflated again. This relies on
            // every recycled view carrying a ProfileViewHolder tag.
            if (holder.profileId != profile.getProfileId()) {
                v = null; holder = null;
            }
        }

        if (v == null) {
            v = inflater.inflate(R.layout.list_item_profile_small, null);
            holder = new ProfileViewHolder();
            holder.typeIcon = (ImageView) v.findViewById(R.id.imgType);
            holder.nameView = (TextView) v.findViewById(R.id.txtName);
            holder.colorView = (ImageView) v.findViewById(R.id.imgColor);
            holder.profileId = profile.getProfileId();
            v.setTag(holder);
        }
        // Icon, title and color are set on every call, including for reused rows.
        holder.typeIcon.setImageResource(profile.getIconRes());
        // profile 255 gets a colored icon background
        if (profile.getProfileId() == 255) holder.typeIcon.setBackgroundColor(0xffa4b897);
        holder.nameView.setText(profile.getTitleRes());
        holder.colorView.setBackgroundColor(profile.getColor());
        return v;
    }
}
