/*
 * List preference for the vector map theme. init takes the Themes that fit whether the current
 * tile source is a vector map, and stores each theme's name and display name. The dialog lists the
 * display names and checks the radio of the saved theme. A tap records the index and closes as
 * positive, and onDialogClosed saves the name at that index and updates the preference value.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.maps.map.MapSourceRegistry;
import sollerix.lib.theme.Themes;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

public class MapThemeSelector extends ListPreference {

    private String currentTheme;
    private String[] themeNames, themeValues;
    private int selectedIndex;
    private Context context;

    public MapThemeSelector(Context context) {
        super(context);
        init(context);
    }

    public MapThemeSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressLint("NewApi")
    public MapThemeSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @SuppressLint("NewApi")
    public MapThemeSelector(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        this.context = context;

        this.currentTheme = Preferences.getInstance().getVectorMapTheme().getThemeName();
        // The current tile source's vector-map flag decides which themes are offered; the list is
        // built once per preference.
        Themes[] availableThemes = Themes.valuesFiltered(MapSourceRegistry.getInstance().getSource(Preferences.getCurrentTileSource()).isVectorMap());
        this.themeNames = new String[availableThemes.length];
        this.themeValues = new String[availableThemes.length];
        for (int i = 0; i < availableThemes.length; i++) {
            // themeNames[i] and themeValues[i] describe the same theme: the name is what gets
            // stored, and the display name is what is shown.
            this.themeNames[i] = availableThemes[i].getThemeName();
            this.themeValues[i] = availableThemes[i].getDisplayName();
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // Set by the row click listener before the positive close.
            int index = this.selectedIndex;
            if (index >= 0) {
                String[] names = this.themeNames;
                if (names != null) {
                    // The theme name is stored, not the display name; tapping the second row saves
                    // themeNames[1].
                    String newTheme = names[index].toString();
                    Preferences.getInstance().setVectorMapTheme(newTheme);
                    super.callChangeListener(newTheme);
                    super.setValue(newTheme);
                    this.currentTheme = newTheme;
                }
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        // The visible entries are the display names held in themeValues, and the stored values are
        // themeNames.
        super.setEntries(this.themeValues);
        super.setEntryValues(this.themeNames);
        // getView takes its labels from themeValues, so this array only supplies the row count and
        // positions.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.context, R.layout.list_item_sdcard, this.themeNames) {

            class ViewHolder {

                TextView label;
                RadioButton radio;
            }
            ViewHolder holder;

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Recycled rows are reused for any position, since the label and radio are both
                // reset on every call.
                if (convertView == null) {

                    convertView = inflater.inflate(R.layout.list_item_theme, null);
                    this.holder = new ViewHolder();
                    this.holder.label = (TextView) convertView.findViewById(R.id.txtMapTheme);
                    this.holder.radio = (RadioButton) convertView.findViewById(R.id.chkMapTheme);
                    convertView.setTag(this.holder);
                } else {
                    this.holder = (ViewHolder) convertView.getTag();
                }

                this.holder.label.setText(MapThemeSelector.this.themeValues[position]);

                // Checked when the saved theme equals this row's name, ignoring case.
                this.holder.radio.setChecked(MapThemeSelector.this.currentTheme.equalsIgnoreCase(MapThemeSelector.this.themeNames[position]));

                return convertView;
            }
        };

        builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Records the index, then clicks as positive, so the dismissal leads
                // onDialogClosed to save this row.
                MapThemeSelector.this.selectedIndex = which;
                MapThemeSelector.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });
        // With no positive button, a row tap both selects and confirms.
        builder.setPositiveButton(null, null);
    }
}
