/*
 * Shows a dialog for naming an export file, picking its format from a spinner and choosing whether
 * to share it, then hands those choices to an ExportListener. onCreateDialog builds the view and a
 * timestamp-based default name used as the name field's hint, and onStart replaces the OK handler
 * so that saveFile can keep the dialog open. saveFile resolves the name, asks before overwriting
 * an existing file in the format's export directory, and then calls the listener. Screen
 * orientation is locked while the dialog is up and restored by dismissDialog.
 */
package sollerix.lib.exchange;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ExportDialog extends DialogFragment
{
	private Activity activity;

	private String fileNamePrefix;
	private EditText nameField;
	private CheckBox shareBox;
	private Shared.ExchangeFile selectedType;
	private Spinner typeSpinner;

	private ExportListener listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		activity = super.getActivity();
		// Default until selectType(0) below maps spinner position 0 to a format.
		selectedType = Shared.ExchangeFile.KML;

		// Stays locked until dismissDialog restores automatic orientation, so both Cancel and OK
		// close through that method.
		Shared.lockOrientation(activity);

		LayoutInflater inflater = LayoutInflater.from(activity);
		
		View view = inflater.inflate(R.layout.dialog_export_name, null);

		nameField = (EditText)view.findViewById(R.id.txtName);
		shareBox = (CheckBox)view.findViewById(R.id.chkShare);

		typeSpinner = (Spinner)view.findViewById(R.id.cboType);
		typeSpinner.setAdapter(new ExportTypeAdapter(activity));
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				selectType(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
		
		DateTime now = new DateTime();
		// Minute-resolution stamp formatted in the English locale; selectType appends the format's
		// extension to it to build the hint that is used when the name field is left empty.
		fileNamePrefix = new SimpleDateFormat("yyyy_MM_dd_HH_mm",
			Locale.ENGLISH).format(now.getMillis());

		// Sets the hint before the dialog shows; the spinner listener repeats this on later
		// selections.
		selectType(0);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view);
		builder.setCustomTitle(DialogTitles.createTitleView(inflater, R.drawable.ic_launcher,
				super.getString(R.string.action_data_exporting)));
		// No listener here: onStart installs one on the button, so a failed or pending save does
		// not dismiss the dialog automatically.
		builder.setPositiveButton(R.string.label_ok, null);
		builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dismissDialog();
			}
		});

		AlertDialog dialog = builder.create();
		// Cancelable is turned off on both the fragment and the dialog, so it closes only through
		// Cancel or a finished save, each of which restores orientation.
		super.setCancelable(false);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		return dialog;
	}

	@Override
	public void onStart()
	{
		// super.onStart shows the dialog, and its buttons exist only after that, so getButton must
		// follow this call.
		super.onStart();

		final AlertDialog dialog = (AlertDialog)super.getDialog();
		if (dialog == null)
			return;

		// make so dialog won't be dismissed on validation fail
		Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		positiveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveFile(false);
			}
		});
	}

	private void dismissDialog()
	{
		Shared.applyAutoOrientation(activity);
		super.dismiss();
	}

	/**
	 * force skips the overwrite check and is true only after the user confirmed overwriting. An
	 * empty trimmed name falls back to the hint; if the hint is empty too, the method returns and
	 * the dialog stays open.
	 */
	private void saveFile(boolean force)
	{
		if (listener != null)
		{
			String fileName = nameField.getText().toString().trim();
			if (fileName.length() == 0)
				fileName = nameField.getHint().toString();
			if (fileName.length() == 0)
				return;
			
			fileName = selectedType.toSafeFileName(fileName);

			if (force == false)
			{
				// getExportDir also creates the per-format directory under the maps root if it is
				// missing.
				File exportDir = Exporter.getExportDir(selectedType);
				if (new File(exportDir, fileName).exists())
				{
					View view = DialogTitles.createTitleView(activity.getLayoutInflater(), R.drawable.ic_launcher,
							super.getString(R.string.app_name));

					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage("\n" + super.getString(R.string.msg_file_exists, fileName) + "\n")
						.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Re-enters with force so the existence check is skipped; answering No
							// leaves the export dialog open for another name.
							saveFile(true);
						}
					}).setNegativeButton(R.string.label_no, null).setCustomTitle(view).show();
					return;
				}
			}

			listener.onExport(selectedType, fileName, shareBox.isChecked());
		}
		// With no listener set, OK just closes the dialog.
		dismissDialog();
	}

	private void selectType(int index)
	{
		// Format codes start at 1, so spinner position 0 maps to code 1; the adapter fills its
		// array the same way, which keeps the two in step.
		selectedType = Shared.ExchangeFile.fromCode(index + 1);
		nameField.setHint(fileNamePrefix + selectedType.getExtension());
	}

	public void setListener(ExportListener listener)
	{
		this.listener = listener;
	}

	public interface ExportListener
	{
		void onExport(Shared.ExchangeFile type, String fileName, boolean share);
	}
	
	private class ExportTypeAdapter extends BaseAdapter implements SpinnerAdapter
	{
		private Context context;
		private LayoutInflater inflater;
		private Shared.ExchangeFile[] types;

		private ExportTypeAdapter(Context context)
		{
			super();
			this.context = context;
			inflater = LayoutInflater.from(context);

			// The array from getExportFormats sets the length; each slot is then overwritten with
			// the format of code i + 1, matching selectType.
			types = Shared.ExchangeFile.getExportFormats();
			for (int i = 0; i < types.length; i++)
				types[i] = Shared.ExchangeFile.fromCode(i + 1);
		}

		@Override
		public int getCount()
		{
			return types.length;
		}

		@Override
		public Object getItem(int position)
		{
			return types[position];
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			ViewHolder holder;
			Shared.ExchangeFile fmt = types[position];
			
			if (view != null)
			{
				holder = (ViewHolder)view.getTag();
				// A recycled view is reused only if its holder was built for this same position;
				// otherwise a fresh row is inflated.
				if (holder == null || holder.position != position)
					view = null;
			} else
				holder = null;
			
			if (view == null)
			{
				view = inflater.inflate(R.layout.list_item_export, null);
				holder = new ViewHolder();
				holder.position = position;
				holder.nameView = (TextView)view.findViewById(R.id.txtName);
				holder.descriptionView = (TextView)view.findViewById(R.id.txtDescription);
				view.setTag(holder);
			}

			holder.nameView.setText(context.getString(fmt.getNameResId()));
			holder.descriptionView.setText(context.getString(fmt.getDescriptionId()));
			
			return view;
		}

		private class ViewHolder
		{
			int position;
			TextView nameView, descriptionView;
		}
	}
}
