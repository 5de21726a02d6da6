/*
 * Lets the user pick a file to import. An optional spinner chooses among import types, a
 * background task builds a file-list adapter for the chosen type, and tapping a row hands the
 * file's URI to an ImportListener. setImportListener has to be called before the dialog is
 * created, since onCreateDialog reads importTypes; if it is left unset, every ImportType is
 * offered. Orientation is locked on creation and restored in onDismiss, which covers both Cancel
 * and a file pick.
 */
package sollerix.lib.exchange;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.FileUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImportDialog extends DialogFragment
{
	private Activity activity;

	private TextView dirsText;
	private ListView fileList;

	private ImportListener listener;
	private ImportFileAdapter.ImportType[] importTypes;
	private ImportFileAdapter fileAdapter;

	/**
	 * Builds and loads the adapter off the UI thread, then passes it to showFiles on the UI
	 * thread; when the type changes quickly, whichever load finishes last fills the list.
	 */
	private class FileListLoader extends AsyncTask<ImportFileAdapter.ImportType, Void, ImportFileAdapter>
	{
		private ImportDialog owner;
		
		FileListLoader(ImportDialog owner)
		{
			this.owner = owner;
		}

		@Override
		protected ImportFileAdapter doInBackground(ImportFileAdapter.ImportType... params)
		{
			if (params == null || params.length == 0)
				return null;
			
			ImportFileAdapter adapter = new ImportFileAdapter(owner.activity);
			adapter.load(params[0]);
			return adapter;
		}

		@Override
		protected void onPostExecute(ImportFileAdapter result)
		{
			owner.showFiles(result);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		activity = super.getActivity();

		Shared.lockOrientation(activity);

		LayoutInflater inflater = LayoutInflater.from(activity);
		
		View view = inflater.inflate(R.layout.dialog_import_data, null);

		if (importTypes == null)
			importTypes = ImportFileAdapter.ImportType.values();
		// With a single type, the selector row is hidden and that type loads at once.
		if (importTypes.length < 2)
		{
			view.findViewById(R.id.frameTop).setVisibility(View.GONE);
			loadFiles(importTypes[0]);
		} else
		{
			List<String> options = new ArrayList<>();
			for (ImportFileAdapter.ImportType t : importTypes)
				options.add(activity.getString(t.getLabelRes()));
				
			ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, options);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			Spinner spin = (Spinner)view.findViewById(R.id.spinImportType);
			// Each selection, including the spinner's initial one, starts a new background load
			// for that type.
			spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					loadFiles(importTypes[position]);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) { }
			});
			spin.setAdapter(adapter);
		}

		fileList = (ListView)view.findViewById(R.id.list);
		fileList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				onFileClicked(position);
			}
		});

		dirsText = (TextView)view.findViewById(R.id.txtInformDirs);
		dirsText.setText("");

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Cancel has no handler; its default dismissal still reaches onDismiss, which restores
		// orientation.
		builder.setNegativeButton(R.string.label_cancel, null);
		builder.setView(view);
		builder.setCustomTitle(DialogTitles.createTitleView(inflater, R.drawable.ic_launcher,
			super.getString(R.string.action_import_data)));
		return builder.create();
	}

	private void loadFiles(ImportFileAdapter.ImportType importType)
	{
		new FileListLoader(this).execute(importType);
	}

	public void showFiles(ImportFileAdapter adapter)
	{
		// The adapter's log replaces the empty text set in onCreateDialog.
		dirsText.setText(adapter.getLog());
		fileAdapter = adapter;
		fileList.setAdapter(fileAdapter);
	}

	private void onFileClicked(int position)
	{
		if (fileAdapter != null && listener != null)
		{
			File file = (File)fileAdapter.getItem(position);
			// A null item returns without dismissing, which leaves the dialog open.
			if (file == null)
				return;
			// The file is passed on as a URI built by FileUtils.getFileUri rather than as a path.
			listener.onFileChosen(FileUtils.getFileUri(activity, file));
		}
		super.dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		Shared.applyAutoOrientation(activity);
		super.onDismiss(dialog);
	}

	public void setImportListener(ImportListener listener, ImportFileAdapter.ImportType[] importTypes)
	{
		this.importTypes = importTypes;
		this.listener = listener;
	}

	public interface ImportListener
	{
		void onFileChosen(Uri uri);
	}
}
