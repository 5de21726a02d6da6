/*
 * Lists the files of one import type found in two places: the type's folder under the maps root
 * and the downloads directory, each searched recursively. load rebuilds the list and a log of
 * every directory visited, then refreshes any bound list view. An empty result becomes a single
 * null entry that the row view shows as a "no files" text.
 */
package sollerix.lib.exchange;

import sollerix.lib.R;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.utils.FileUtils;
import sollerix.lib.utils.LocaleSupport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class ImportFileAdapter extends BaseAdapter {
	
	//  enums -------------------------------------------------------------------------
	
	public enum ImportType {
		
		/**
		 * DBK and DBX share the same import folder and differ only in extension.
		 */
		KML(0, R.string.label_import_file_type_kml, ".kml", "KML"), 
		GPX(1, R.string.label_import_file_type_gpx, ".gpx", "GPX"), 
		DBK(2, R.string.label_import_file_type_dbk, ".dbk", "TML"), 
		DBX(3, R.string.label_import_file_type_dbx, ".dbx", "TML");
		
		private int code;
		private int labelRes;
		private String folderName;
		private String extension;
		
		ImportType(int code, int labelRes, String extension, String folderName) {
			this.code = code;
			this.labelRes = labelRes;
			this.extension = extension;
			this.folderName = folderName;
		}
		
		public String getExtension() {
			return extension;
		}
		
		/** returns the name of the import folder */
		public String getFolderName() {
			return folderName;
		}
		
		public int getLabelRes() {
			return labelRes;
		}
		
	}
	
	
	//  fields & constructors ---------------------------------------------------------
	
	/** log of all scanned directories */
	private String header = "";
	
	/** all matching files found in the scanned directories */
	private ArrayList<File> files;
	
	private String emptyText;
	private String dirsLabel;
	
	private LayoutInflater inflater;
	private Context context;
	
	
	public ImportFileAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		dirsLabel = context.getString(R.string.action_import_inform_dirs);
		emptyText = context.getString(R.string.action_import_no_files);
		files = new ArrayList<File>();
	}
	
	
	//  private helpers ---------------------------------------------------------------
	
	private void collectFiles(File bookDir, String extension, boolean filter) {
		// The path is logged before the existence check, so missing directories still appear in
		// the log.
		header += "\n" + bookDir.getAbsolutePath();		
		if (!bookDir.exists() || !bookDir.isDirectory()) return;
		Locale defLocale = LocaleSupport.getDefaultLocale();
		
		File[] entries = bookDir.listFiles();
		if (entries == null) return;
		
		// look for matching files in the folder and its subfolders
		for (File exhibit : entries) {
			if (exhibit.isDirectory()) {
				// Subfolders are scanned with the same extension.
				collectFiles(exhibit, extension, false);
				continue;
			}
			
			// check whether file is readable
			if (!exhibit.canRead()) continue;
			// Files for which no URI can be produced are left out.
			if (FileUtils.getFileUri(context, exhibit) == null) continue;
			
			String name = exhibit.getName();
			int extensionSeparator = name.lastIndexOf(".");
			if (extensionSeparator < 0) continue;
			// The suffix always begins with the dot and is lower-cased. For example, "Route.GPX"
			// gives ".gpx", which matches GPX, while names without a dot are skipped.
			if (extension.endsWith(name.substring(extensionSeparator).toLowerCase(defLocale))) {
				files.add(exhibit);
			}
		}
	}
	
	
	//  public methods ----------------------------------------------------------------
	
	public String getLog() {
		return header;
	}
	
	public void load(ImportType type) {
		// Clearing first keeps repeated loads from piling up files and log lines.
		header = "";
		files.clear();
		
		// import dir
		String extension = type.getExtension();
		String imgDirName = StoragePaths.getMapsRootDir() + File.separator + type.getFolderName();
		collectFiles(new File(imgDirName), extension, true);
		
		// download dir
		imgDirName = StoragePaths.getDownloadsDir();
		collectFiles(new File(imgDirName), extension, true);
		
		// description
		if (header.length() > 0) {
			// Both scans add lines, so the label is always put in front of the log.
			header = dirsLabel + header;
		}
		
		if (files.size() == 0) {
			// The null placeholder makes getCount return 1, and getView shows emptyText for it;
			// getItem can therefore return null.
			files.add(null);
		} else {
			FileUtils.sortFiles(files, false);
		}
		
		// notify visual components
		super.notifyDataSetChanged();
	}
	

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		File file = files.get(position);
		ViewHolder holder = null;
		
		if (view != null) {
			holder = (ViewHolder) view.getTag();
			// A recycled row is reused only for the same position; otherwise a new row is
			// inflated.
			if (holder.position != position) view = null;
		}
		
		if (view == null) {
			view = inflater.inflate(R.layout.list_item_simple, null);
			holder = new ViewHolder();
			holder.position = position;
			holder.text = (TextView) view.findViewById(R.id.txtValue);
			view.setTag(holder);
		}
		
		holder.text.setText((file == null) ? emptyText : file.getName());
		
		return view;
	}
	
	private class ViewHolder {
		long position;
		TextView text;
	}
	
}
