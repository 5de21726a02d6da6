/*
 * Preference dialog for choosing the routing provider. init collects every RouteSource whose
 * region is global or among the app's map regions into parallel arrays of codes and labels. The
 * dialog lists them with a radio button on the stored source. Tapping a row records its index and
 * closes the dialog as if confirmed, after which onDialogClosed maps the code back to a
 * RouteSource, stores it in Preferences and notifies the change listener.
 */
package sollerix.lib.routing;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.settings.Preferences;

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

import java.util.ArrayList;
import java.util.List;

public class RouteSelector extends ListPreference {

    private String values[];
    private String labels[];
    private Context context;

    private Route.RouteSource source;

    public RouteSelector(Context context) {
        super(context);
        init(context);
    }

    public RouteSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressLint("NewApi")
    public RouteSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @SuppressLint("NewApi")
    public RouteSelector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * With the sources shown, Yours and Open Route Service are always offered, while TopoNavigator
     * appears only when Greece is among the app's map regions.
     */
    private void init(Context context) {
        this.context = context;
        this.source = Preferences.getInstance().getRouteSource();

        List<Route.RouteSource> sources = new ArrayList<Route.RouteSource>();
        for(Route.RouteSource s : Route.RouteSource.values()) {
            if (s.getRegion() == MapRegion.Global) {
                sources.add(s);
                continue;
            }

            for(MapRegion r : AppBase.getInstance().getMapRegions()) {
                if (s.getRegion() == r)
                    sources.add(s);
            }
        }

        this.values = new String[sources.size()];
        this.labels = new String[sources.size()];
        for(int i = 0; i < sources.size(); i++) {
            final Route.RouteSource s = sources.get(i);
            this.values[i] = Integer.toString(s.getCode());
            this.labels[i] = s.getLabel();
        }
    }

    /**
     * Index of the tapped row, written by the item click listener before the dialog closes.
     */
    private int selectedIndex;

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            if (selectedIndex < 0 || values == null) {
                return;
            }

            // The stored string is the code, so "3" parses to 3 and fromCode gives Yours; an
            // unparseable value becomes 0 and falls back to the default source.
            String value = values[selectedIndex].toString();

            int icode = 0;
            try {
                icode = Integer.parseInt(value);
            } catch (Exception ex) {
                icode = 0;
            }

            source = Route.RouteSource.fromCode(icode);

            Preferences prefs = Preferences.getInstance();
            prefs.setRouteSource(source);

            super.callChangeListener(value);
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        // Entries are set from the arrays built in init each time the dialog opens.
        super.setEntries(labels);
        super.setEntryValues(values);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.context, R.layout.list_item_prefs_route_source, values) {

            class ViewHolder {
                TextView title;
                RadioButton radio;
            }

            ViewHolder holder;

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.list_item_prefs_route_source, null);
                    holder = new ViewHolder();

                    holder.title = (TextView) convertView.findViewById(R.id.txtTitle);
                    holder.radio = (RadioButton) convertView.findViewById(R.id.chkMapFolder);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.title.setText(labels[position]);
                // The radio is checked only on the row whose code string equals the currently
                // stored source's code.
                holder.radio.setChecked(Integer.toString(source.getCode()).equalsIgnoreCase(values[position]));

                return convertView;
            }
        };

        builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedIndex = which;
                // Passing BUTTON_POSITIVE makes the dismissal count as confirmed, so
                // onDialogClosed(true) applies the tapped choice.
                RouteSelector.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });

        // Removing the OK button makes a tap on a row the only way to confirm.
        builder.setPositiveButton(null, null);
    }
}
