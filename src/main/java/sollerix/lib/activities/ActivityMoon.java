/*
 * Shows moon phase pages one month at a time in a ViewPager, for the hemisphere passed in the
 * request_moon_hemispere extra. The code defaults to 0 when the key is absent, and the hemisphere
 * stays Northern when there are no extras at all. The pager opens at page 121, and the now action
 * in the menu jumps back to that same page. Home closes the screen through closeActivity.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.utils.astro.Moon;
import sollerix.lib.utils.astro.MoonMonthPagerAdapter;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.viewpager.widget.ViewPager;

public class ActivityMoon extends BaseActivity {

    private MoonMonthPagerAdapter pagerAdapter;
    /**
     * Stays Northern unless onCreate finds extras.
     */
    private Moon.HemispereType hemisphere = Moon.HemispereType.Northern;
    private ViewPager pager;

    @Override
    protected boolean handleBackPress() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.activity_moon);

        Intent intent = super.getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null)
            hemisphere = Moon.HemispereType.fromCode(extras.getInt("request_moon_hemispere", 0));

        ActionBar actionBar = super.getActionBar();
        actionBar.setTitle(R.string.app_name);
        actionBar.setSubtitle(R.string.menu_moon_phases);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The adapter gets the hemisphere chosen above, so extras must be read before this line.
        pagerAdapter = new MoonMonthPagerAdapter(getSupportFragmentManager(), ActivityMoon.this, hemisphere);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // Page 121 is the opening page, and the action_now item returns to it.
        pager.setCurrentItem(121);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.moon, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        // The home or up button closes the activity through closeActivity.
        if (id == android.R.id.home)
            return closeActivity();

        if (id == R.id.action_now) {
            pager.setCurrentItem(121);
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }
}
