/*
 * Presents a list preference whose dialog shows five fixed mark types as radio-button rows, and
 * stores the choice as an index through Preferences' default mark type. initialize builds the
 * labels and the values "0" to "4", then loads the stored index into selectedIndex.
 * onPrepareDialogBuilder installs an adapter that checks the row whose position equals
 * selectedIndex. Tapping a row records its position, reports a positive click and dismisses the
 * dialog. The base DialogPreference then calls onDialogClosed(true), where the index is saved.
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

public class MarkItemSelector extends ListPreference {

	private Context context;
	private String[] entries;
	private String[] entryValues;
	private String defaultValue = "";
	/**
	 * Position of the checked row: read from Preferences at construction, changed by row taps, and
	 * written back when the dialog closes positively.
	 */
	private int selectedIndex;

	public MarkItemSelector(Context context) {
		super(context);
		initialize(context);
	}

	public MarkItemSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	@SuppressLint("NewApi")
	public MarkItemSelector(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize(context);
	}

	@SuppressLint("NewApi")
	public MarkItemSelector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize(context);
	}

	private void initialize(Context context) {
		this.context = context;
		entries = new String[5];
		entries[0] = context.getString(R.string.label_question);
		entries[1] = context.getString(R.string.label_mark_on_tree);
		entries[2] = context.getString(R.string.label_mark_on_pole);
		entries[3] = context.getString(R.string.label_mark_on_pole_power);
		entries[4] = context.getString(R.string.label_mark_on_rock);
		entryValues = new String[5];
		entryValues[0] = "0";
		entryValues[1] = "1";
		entryValues[2] = "2";
		entryValues[3] = "3";
		entryValues[4] = "4";
		// The stored index is used directly as a row position, so it is expected to lie in 0 to 4.
		selectedIndex = Preferences.getInstance().getDefaultMarkType();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// A cancelled dialog or a negative index leaves the stored mark type untouched.
		if (positiveResult && selectedIndex >= 0 && entries != null) {
			String value = entries[selectedIndex];
			Preferences.getInstance().setDefaultMarkType(selectedIndex);
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// The same five entries and values are also handed to ListPreference.
		super.setEntries(entries);
		super.setEntryValues(entryValues);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.context, R.layout.list_item_mark, this.entries) {
			ViewHolder holder;

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Rows are reused: a fresh row is inflated and its views cached in its tag, while
				// a recycled row gives back its cached holder.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.list_item_mark, null);
					holder = new ViewHolder();
					holder.label = (TextView)convertView.findViewById(R.id.txtType);
					holder.checkBox = (RadioButton)convertView.findViewById(R.id.chkType);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder)convertView.getTag();
				}
				holder.label.setText(entries[position]);
				// Only the row at selectedIndex is checked, so the dialog opens showing the stored
				// choice.
				holder.checkBox.setChecked(position == selectedIndex);
				return convertView;
			}

			class ViewHolder {
				TextView label;
				RadioButton checkBox;
			}
		};

		builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// selectedIndex must be set before the simulated positive click, since
				// onDialogClosed saves whatever it holds when the dismiss follows.
				selectedIndex = which;
				MarkItemSelector.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				dialog.dismiss();
			}
		});
		// No OK button is shown; a row tap both selects and confirms.
		builder.setPositiveButton(null, null);
	}
}
