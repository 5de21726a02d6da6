/*
 * List preference for the vector map font scale. It offers five labelled sizes mapped to the
 * factors 0.8 to 1.2. init loads the labels, the values and the currently stored text. The dialog
 * checks the row whose value equals currentValue; a tap sets currentValue and closes as positive,
 * and onDialogClosed then writes it to Preferences.
 */
package sollerix.lib.settings;

import sollerix.lib.R;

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

public class MapFontSelector extends ListPreference {

    /**
     * currentValue starts as the stored font size text and is overwritten by a tap before
     * onDialogClosed saves it.
     */
    private String currentValue, pendingValue = "";
    private String[] labels, values;
    private Context context;

    public MapFontSelector(Context context) {
        super(context);
        init(context);
    }

    public MapFontSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressLint("NewApi")
    public MapFontSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @SuppressLint("NewApi")
    public MapFontSelector(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        this.context = context;

        this.labels = new String[5];
        this.labels[0] = context.getString(R.string.label_font_smallest);
        this.labels[1] = context.getString(R.string.label_font_small);
        this.labels[2] = context.getString(R.string.label_font_normal);
        this.labels[3] = context.getString(R.string.label_font_big);
        this.labels[4] = context.getString(R.string.label_font_biggest);
        // values[i] pairs with labels[i]: smallest maps to 0.8, normal to 1.0 and biggest to 1.2,
        // in steps of 0.1.
        this.values = new String[this.labels.length];
        this.values[0] = "0.8";
        this.values[1] = "0.9";
        this.values[2] = "1.0";
        this.values[3] = "1.1";
        this.values[4] = "1.2";

        // Matched as text against values in getView, so a row is checked only on an exact string
        // match such as 1.0.
        this.currentValue = Preferences.getInstance().getVectorMapFontSizeText();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // Saves the value set by the row click just before; a negative close writes nothing.
            Preferences.getInstance().setVectorMapFontSize(currentValue);
        }
    }

    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        // Labels are shown and the matching values are stored, index by index.
        super.setEntries(this.labels);
        super.setEntryValues(this.values);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.context, R.layout.list_item_mark,
                labels) {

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
                    convertView = inflater.inflate(R.layout.list_item_mark, null);
                    this.holder = new ViewHolder();
                    this.holder.label = (TextView) convertView.findViewById(R.id.txtType);
                    this.holder.radio = (RadioButton) convertView.findViewById(R.id.chkType);
                    convertView.setTag(this.holder);
                } else {
                    this.holder = (ViewHolder) convertView.getTag();
                }
                this.holder.label.setText(MapFontSelector.this.labels[position]);
                // Exact, case-sensitive comparison of the value text.
                this.holder.radio.setChecked(MapFontSelector.this.values[position].equals(MapFontSelector.this.currentValue));
                return convertView;
            }
        };

        builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Setting currentValue before the positive click makes onDialogClosed save the
                // tapped value; for example, tapping the fourth row saves 1.1.
                currentValue = values[which];
                MapFontSelector.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });
        // With no positive button, a row tap both selects and confirms.
        builder.setPositiveButton(null, null);
    }
}
