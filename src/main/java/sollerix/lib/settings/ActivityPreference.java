/*
 * Settings screen built from preference headers. onBuildHeaders loads the header resource, removes
 * the account or app header depending on brand and sign support, then lets the app variant adjust
 * the list. isValidFragment limits which fragments the headers may open. The screen opens and
 * closes with custom slide transitions, and going back re-reads the tracking settings.
 */
package sollerix.lib.settings;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.utils.LocaleSupport;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import java.util.List;

public class ActivityPreference extends PreferenceActivity {

    public ActivityPreference() {
        // Runs at construction, before onCreate or onBuildHeaders.
        LocaleSupport.applyLocale(this);
    }

    private boolean finishWithTransition() {
        finish();
        // Called right after finish so the back animations replace the default exit transition.
        overridePendingTransition(R.anim.back_left, R.anim.back_right);
        return true;
    }

    private void removeHeader(List<Header> target, Class<?> entry) {
        int index = -1, count;
        String s = entry.getName();
        // Only the first header whose fragment name equals the class name is removed; if none
        // matches, the list is unchanged.
        for (count = 0; count < target.size(); count++) {
            if (target.get(count).fragment.equals(s)) {
                index = count;
                break;
            }
        }
        if (index < 0) {
            return;
        }

        target.remove(index);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Fragments whose names start with the application id, or that AppBase.isLibraryClass
        // accepts, may be shown; any other name is refused.
        if (fragmentName.startsWith(Shared.AppConfig.getApplicationId())) {
            return true;
        }
        return AppBase.isLibraryClass(fragmentName);
    }

    @Override
    public void onBackPressed() {
        // Leaving by the home button goes through finishWithTransition instead and does not call
        // this refresh.
        TrackingData.refreshSettings();
        super.onBackPressed();
        overridePendingTransition(R.anim.back_left, R.anim.back_right);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.preferences_headers, target);
        // The main brand keeps the app header and drops the account header when signs are
        // unsupported; any other brand drops the app header.
        if (AppBase.isMainBrand()) {
            if (!Shared.AppConfig.isSupportsSigns()) {
                removeHeader(target, PreferenceAccount.class);
            }
        } else {
            removeHeader(target, PreferenceApp.class);
        }
        // The variant runs last, so it sees the already filtered list.
        AppBase.getInstance().getAppVariant().onBuildPreferenceHeaders(this, target);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.fore_right, R.anim.fore_left);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.app_name);
            actionBar.setSubtitle(R.string.menu_settings);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The home or up arrow closes the screen with the back transition.
        if (item.getItemId() == android.R.id.home) {
            return finishWithTransition();
        }
        return super.onMenuItemSelected(featureId, item);
    }

}
