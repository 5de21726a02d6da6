/*
 * Holds the work parameters recorded with a track point: seven numbered values and three flag
 * slots, which applyTo copies onto a TrackPoint. Flag codes share slots: 1–4 and 6 share slot 0,
 * 51 and 52 share slot 1, and 7 uses slot 2, so enabling one code in a slot replaces the others.
 * PathType maps the stored "worksTrackType" preference to a tracking mode.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;

public class PathWorks {

	public enum PathType {

		Normal(0, R.string.prefs_works_tracking_type_normal),
		Lqt(1, R.string.prefs_works_tracking_type_lqt),
		Both(2, R.string.prefs_works_tracking_type_both),
		Ask(3, R.string.prefs_works_tracking_type_ask);

		private int code;
		private int labelRes;

		PathType(int code, int labelRes) {
			this.code = code;
			this.labelRes = labelRes;
		}

		/**
		 * Unknown codes fall back to Normal; for example, fromCode(9) returns Normal.
		 */
		public static PathType fromCode(int code) {
			for (PathType type : PathType.values()) {
				if (type.code == code) return type;
			}
			return Normal;
		}

		public int getLabelRes() {
			return labelRes;
		}

		/**
		 * Returns the modes offered for selection, which leaves out Ask.
		 */
		public static PathType[] selectableTypes() {
			PathType[] result = new PathType[3];
			result[0] = Normal;
			result[1] = Lqt;
			result[2] = Both;
			return result;
		}
		
	}

	private int[] values;
	private int[] flags;
	
	public PathWorks() {
		allocate();
	}
	
	public void allocate() {
		// Value positions 1–7 map to indexes 0–6.
		values = new int[7];
		flags = new int[3];
	}
	
	/**
	 * Positions are 1-based; a position outside 1–7 is ignored here, and getValue returns 0 for
	 * it.
	 */
	public void setValue(int pos, int value) {
		try {
			values[pos - 1] = value;
		} catch (Exception exc) {}
	}
	
	public int getValue(int pos) {
		try {
			return values[pos - 1];
		} catch (Exception exc) {
			return 0;
		}
	}
	
	public int getTypeValue(int pathType) {
		switch (pathType) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 6:
			return flags[0];
		case 7:
			return flags[2];
		case 51:
		case 52:
			return flags[1];
		default:
			return 0;
		}
	}
	
	/**
	 * After setFlag(3, true), slot 0 holds 3, so isActive(3) is true and isActive(2) is false; in
	 * slot 1, 51 is stored as 1 and 52 as 2.
	 */
	public boolean isActive(int pathType) {
		int flagValue = getTypeValue(pathType);
		if (flagValue == 0) return false;
		
		switch (pathType) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 6:
			return flagValue == pathType;
		case 7:
			return flagValue == 1;
		case 51:
			return flagValue == 1;
		case 52:
			return flagValue == 2;
		default:
			return false;
		}
	}
	
	public void setFlag(int pathType, boolean enabled) {
		switch (pathType) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 6:
			// Disabling any code in this group clears the slot, even if it held a different code;
			// for example, setFlag(2, false) clears a stored 3.
			flags[0] = enabled ? pathType : 0;
			// Codes 1–3 also clear slot 1 (51/52), while 4 and 6 leave it unchanged.
			if (pathType < 4) flags[1] = 0;
			break;
		case 7:
			flags[2] = enabled ? 1 : 0;
			break;
		case 51:
		case 52:
			flags[1] = !enabled ? 0 : pathType == 51 ? 1 : 2;
		}
	}
	
	/**
	 * Value positions 1–7 go to params A–G, and flag slots 0–2 go to Lqt1–Lqt3.
	 */
	public void applyTo(TrackPoint trackPoint) {
		trackPoint.setParamA(getValue(1));
		trackPoint.setParamB(getValue(2));
		trackPoint.setParamC(getValue(3));
		trackPoint.setParamD(getValue(4));
		trackPoint.setParamE(getValue(5));
		trackPoint.setParamF(getValue(6));
		trackPoint.setParamG(getValue(7));
		
		trackPoint.setLqt1(flags[0]);
		trackPoint.setLqt2(flags[1]);
		trackPoint.setLqt3(flags[2]);
	}
	
	public static PathType loadTrackType() {
		int type = 0;
		try {
			// The preference is stored as a string; a non-numeric value leaves code 0, which is
			// Normal.
			type = Integer.parseInt(Preferences.getInstance().getString("worksTrackType", "0"));
		} catch (Exception exc) {}
		return PathType.fromCode(type);
	}

}
