/*
 * Parcelable base reporting no special contents; writeToParcel ignores flags and delegates to the
 * subclass's writeFields.
 */
package sollerix.lib.utils;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class ParcelableUtil implements Parcelable {
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		writeFields(dest);
	}

	public abstract void writeFields(Parcel dest);
}
