/*
 * Lists the signs of one container (an adventure, a track, or standalone signs) and lets the user
 * open a sign or delete it after a confirmation dialog. onCreate reads the container type and id
 * from the intent extras, then loadSigns shows the wait frame while SignsLoadTask builds a
 * SignListAdapter off the main thread, and showSigns swaps it into the list. A deletion, or a
 * RESULT_OK coming back from ActivitySign, triggers a fresh load. The deleted flag makes back and
 * home finish with RESULT_OK, so the caller can tell that signs were removed.
 */
package sollerix.lib.signs;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.signs.SignContainer.ContainerType;
import sollerix.lib.tracking.Track;
import sollerix.lib.utils.DialogTitles;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

public class ActivitySignsList extends BaseActivity {

	private ListView listView;
	/**
	 * Used when the activity is started without an intent; onCreate otherwise replaces it from the
	 * "args_type" extra.
	 */
	private SignContainer.ContainerType containerType = SignContainer.ContainerType.Alone;
	private long containerId;
	/**
	 * Marks ActivitySign launches, so onActivityResult can tell them from other results.
	 */
	private final int requestCode = 1001;
	/**
	 * -1 means no sign has been opened yet; openSign stores the tapped row so the reloaded list
	 * scrolls back to it.
	 */
	private int selectedPosition = -1;
	private SignListAdapter adapter;
	/**
	 * Set by every delete and never cleared, so once anything is deleted, leaving always reports
	 * RESULT_OK.
	 */
	private boolean deleted;
	
	private FrameLayout waitFrame;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// The action bar home button takes the same exit path as the back key.
			return handleBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}	
	
	@Override
	protected boolean handleBackPress() {
		return handleBackPressed();
	}

	/**
	 * Always returns true, so the back or home event counts as handled whichever way the activity
	 * closes.
	 */
	private boolean handleBackPressed(){
		if (deleted) {
			super.finishWithResult(RESULT_OK);
		} else {
			super.closeActivity();
		}
		return true;
	}

	private void showDeleteDialog(final long signId) {
		View titleView = DialogTitles.createTitleView(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
				.setMessage("\n" + super.getString(R.string.msg_delete_sign_post) + "\n")
				.setPositiveButton(R.string.label_yes,  new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface d, int which) {
						// signId is final so this anonymous listener can capture it; the "No"
						// button has no listener and only dismisses the dialog.
						deleteSign(signId);
					}

				})
				.setNegativeButton(R.string.label_no,  null)
				.setCustomTitle(titleView);
		dialog.show();
	}

	private void deleteSign(long signId) {
		DatabaseWrapper database = Databases.getPoiReadable();
		// Matching on parent as well removes the sign's child signs along with the sign itself;
		// the sign's item rows are deleted next.
		database.execSql("delete from signs where _id = " + signId + " or parent = " + signId);
		database.execSql("delete from sign_items where sign_id = " + signId);
		database.close();
		deleted = true;
		loadSigns();
	}

	private void loadSigns() {
		waitFrame.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		// containerId reaches the task as its single varargs argument, params[0].
		new SignsLoadTask(this, containerType).execute(containerId);
	}

	private class SignsLoadTask extends AsyncTask<Long, Void, SignListAdapter> {

		private ActivitySignsList owner;
		private ContainerType containerType;

		public SignsLoadTask(ActivitySignsList owner, ContainerType containerType) {
			this.owner = owner;
			this.containerType = containerType;
		}
		
		@Override
		protected SignListAdapter doInBackground(Long... params) {
			// Runs on a background thread, so building the list and adapter does not block the UI;
			// onPostExecute then hands the adapter back on the main thread.
			SignList signs = SignList.loadByContainer(containerType, params[0]);
			return new SignListAdapter(owner, signs);
		}

		@Override
		protected void onPostExecute(SignListAdapter signs) {
			owner.showSigns(signs);
		}
		
	}

	
	private void loadTitle() {
		// Standalone signs, or a container id of 0, keep the "signs" subtitle set in onCreate.
		if (containerType == ContainerType.Alone || containerId == 0) return;
		String name;
		if (containerType == ContainerType.Adventure) {
			Adventure adv = new Adventure(containerId); 
			name = adv.getName(true);
		} else {
			Track track = new Track();
			track.loadById(containerId); 
			name = track.getName();
		}
		name = name.trim();
		// A blank name also keeps the default subtitle rather than showing an empty one.
		if (name.length() == 0) return;
		super.setSubtitleText(name);
	}
	
	private void showSigns(SignListAdapter signs) {
		adapter = signs;
		// Each load creates a new adapter, so the delete listener has to be attached again every
		// time.
		signs.setListener(new SignListAdapter.SignDeleteListener() {

			@Override
			public void onDelete(long signId) {
				showDeleteDialog(signId);
			}
			
		});
		listView.setAdapter(signs);
		if (selectedPosition >= 0) listView.setSelection(selectedPosition);
		waitFrame.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}

	private void openSign(int position) {
		selectedPosition = position;
		// Rows are only clickable after showSigns has set the adapter, so adapter is never null
		// here.
		Sign sign = (Sign) adapter.getItem(position);
		final Intent intent = new Intent(this, ActivitySign.class);
		intent.putExtra("args_sign_id", sign.getSignId());
		super.startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK from ActivitySign reloads the list; a cancelled return leaves it as it
		// is.
		if (requestCode == this.requestCode && resultCode == RESULT_OK) {
			loadSigns();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_data);
		super.setTitle(R.string.app_name);
		super.setSubtitleFromResource(R.string.action_signs);
		super.setHomeButtonVisible(true);
		listView = (ListView) super.findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				openSign(position);
			}
		});
		waitFrame = (FrameLayout)super.findViewById(R.id.frameWait);
		final Intent intent = super.getIntent();
		if (intent != null) {
			containerType = SignContainer.ContainerType.fromId(intent.getLongExtra("args_type", 0));
			containerId = intent.getLongExtra("args_id", 0);
		}
		// loadSigns finishes asynchronously, while loadTitle runs right away on the main thread.
		loadSigns();
		loadTitle();
	}

}
