/*
 * Lists activity profiles and, when a row is tapped, opens ColorPickerDialog2 for that profile.
 * When the dialog reports a save, the list redraws through notifyDataSetChanged; a cancel leaves
 * it unchanged. The home button closes the screen through closeActivity.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.tracking.ActivityProfile;
import sollerix.lib.tracking.ProfileAdapter;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class ActivityProfiles extends BaseActivity implements ColorPickerDialog2.ProfileListener {

    private ProfileAdapter profileAdapter;

    @Override
    protected boolean handleBackPress() {

        return false;
    }

    /**
     * The clicked position indexes the adapter directly, and the dialog reports back through
     * onProfileSaved or onProfileCancelled on this activity.
     */
    private void openProfileEditor(int position) {

        ActivityProfile data = (ActivityProfile)profileAdapter.getItem(position);
        ColorPickerDialog2 dialog = new ColorPickerDialog2();
        dialog.setProfile(data);
        dialog.show(getFragmentManager(), "EditProfile");
    }

    /*
    Implement ColorPickerDialog2.ProfileListener
     */
    @Override
    public void onProfileSaved(ActivityProfile profile) {

        // Redraws the rows so the edited profile shows its new values.
        profileAdapter.notifyDataSetChanged();
    }

    @Override
    public void onProfileCancelled(ActivityProfile profile) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.activity_profiles);
        super.setTitle(R.string.app_name);
        super.setSubtitleFromResource(R.string.label_profiles);
        super.setHomeButtonVisible(true);

        profileAdapter = new ProfileAdapter(this);

        ListView listView = (ListView)super.findViewById(R.id.list);
        listView.setAdapter(profileAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                openProfileEditor(i);
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {

            return super.closeActivity();
        }
        return super.onOptionsItemSelected(item);
    }
}
