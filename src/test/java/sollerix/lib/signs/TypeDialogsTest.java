package sollerix.lib.signs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.R;

/** The map's pick lists for a track type and a mark's place: each row shows its own entry. */
@RunWith(RobolectricTestRunner.class)
public class TypeDialogsTest {

	@Test
	public void aRowViewReusedForAnotherRowShowsThatRowsText() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		for (DialogFragment dialog : new DialogFragment[] { new PathTypeDialog(), new MarkLocationDialog() }) {
			dialog.show(host.getSupportFragmentManager(), "pick");
			shadowOf(Looper.getMainLooper()).idle();
			ListView list = dialog.getDialog().findViewById(R.id.list);
			ListAdapter adapter = list.getAdapter();
			// the list hands the first row's view back for the second row, as it does when scrolling
			View row = adapter.getView(1, adapter.getView(0, null, list), list);
			assertEquals(adapter.getItem(1), ((TextView) row.findViewById(R.id.txtValue)).getText().toString());
			dialog.dismiss();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
