/*
 * Renames a work item's photo file to a name built from the project name, a running photo number,
 * the item's type code and its coordinates. Subclasses supply the type code through getTypeCode.
 */
package sollerix.lib.signs.work;

import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.Project;
import sollerix.lib.utils.FileUtils;

import java.io.File;

public abstract class WorkPhotoBase {

	protected boolean allowsRename() {
		return true;
	}

	/**
	 * Returns the new absolute path on success. The old path comes back unchanged when the file
	 * has no extension, the project is missing or unnamed, a clashing file cannot be deleted, or
	 * the rename fails. A null path or a missing file gives "". For example, project "Ridge",
	 * number 7, type 4, lng 2.5 and lat 41.25 give "Ridge_7_type4_2_5_41_25.jpg".
	 */
	protected String renamePhoto(long project_id, String source_path, double lat, double lng) {
		if (source_path == null) {
			return "";
		}
		if (source_path.length() == 0) {
			return source_path;
		}
		File source = new File(source_path);
		if (!source.exists()) {
			return "";
		}
		String filename = source.getName();
		int dot_pos = filename.lastIndexOf(".");
		if (dot_pos < 0) {
			return source_path;
		}
		String extension = filename.substring(dot_pos);
		Project project;
		if (project_id == 0) {
			project = Project.getCurrent();
		} else {
			project = new Project(project_id);
		}
		if (project == null) {
			return source_path;
		}
		String name = project.getName();
		if (name == null || name.length() == 0) {
			return source_path;
		}
		// The photo counter advances before the rename, even when the rename then fails.
		name += "_" + Preferences.getInstance().incrementPhotoNumber();
		name += "_type" + getTypeCode();
		name += "_" + Double.toString(lng).replace(".", "_");
		name += "_" + Double.toString(lat).replace(".", "_");
		File target = new File(source.getParent() + "/" + name + extension);
		if (target.exists()) {
			if (!target.delete()) {
				return source_path;
			}
		}
		if (source.renameTo(target)) {
			source_path = target.getAbsolutePath();
		}
		// Both the old and the new path are passed to the media scan, whether or not the rename
		// succeeded.
		FileUtils.scanMediaFile(source);
		FileUtils.scanMediaFile(target);
		return source_path;
	}

	public abstract int getTypeCode();
}
