/*
 * Lists the kinds of path work, each with a numeric code, a title string and an icon. None has
 * code 0 and no icon and is left out of both the visible list and the visibility check.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.settings.Preferences;

import java.util.ArrayList;

public enum TrackWorkType {

	None(0, R.string.label_null, 0),
	Bush(1, R.string.track_work_bush, R.drawable.ic_path_work_1),
	Prunning(2, R.string.track_work_pruning, R.drawable.ic_path_work_2),
	Broaching(3, R.string.track_work_broaching, R.drawable.ic_path_work_3),
	Widening(4, R.string.track_work_widening, R.drawable.ic_path_work_4),
	Leveling(5, R.string.track_work_leveling, R.drawable.ic_path_work_5),
	Formation(6, R.string.track_work_formation, R.drawable.ic_path_work_6),
	Cobble(7, R.string.track_work_cobble, R.drawable.ic_path_work_7);

	/**
	 * Returns every type except None, in declaration order. Unlike isVisible, it ignores the
	 * preferences.
	 */
	public static TrackWorkType[] getVisibleTypes() {
		ArrayList<TrackWorkType> visibles = new ArrayList<>();
		TrackWorkType[] types = TrackWorkType.values();
		for (TrackWorkType type : types) {
			if (type.code != 0) {
				visibles.add(type);
			}
		}
		TrackWorkType[] ret = new TrackWorkType[visibles.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = visibles.get(i);
		}
		return ret;
	}

	private int code, icon_res, title_res;

	TrackWorkType(int code, int title_res, int icon_res) {
		this.code = code;
		this.title_res = title_res;
		this.icon_res = icon_res;
	}

	public int getCode() {
		return code;
	}

	public int getIconRes() {
		return icon_res;
	}

	/**
	 * The preference key is the prefix plus the code; for example, Leveling reads
	 * "track_work_type_visibility_5". A type is shown when the key is unset.
	 */
	public boolean isVisible() {
		if (code == 0) {
			return false;
		}
		return Preferences.getInstance().getBoolean("track_work_type_visibility_" + code, true);
	}

	public int getTitleRes() {
		return title_res;
	}
}
