/*
 * Shows a dialog listing app variants, grouped under headers, and turns taps into open, buy or
 * details callbacks on a listener given to configure, which must run before the dialog is created.
 * onCreateDialog builds RegionAdapter over RowList, a flat list of header and variant Row objects.
 * In full mode the adapter starts AppDataSync and stores each row's download status as results
 * arrive. A static field tracks the shown instance, so opening a new dialog dismisses the old one.
 * In startup mode the dialog also shows a message and a checkbox that affects a preference on
 * dismissal.
 */
package sollerix.lib.appvariant;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.download.AppDataSync;
import sollerix.lib.download.DataVersionChecker;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.DialogTitles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class RegionPickerDialog
		extends DialogFragment {

	/**
	 * Set at the end of onCreateDialog and cleared in onDismiss; a newly created dialog dismisses
	 * whatever instance is still recorded here.
	 */
	@SuppressLint("StaticFieldLeak")
	private static RegionPickerDialog current;

	public interface RegionListener {
		void onOpen(AppListing variant);
		void onDetails(AppListing variant);
		void onBuy(AppListing variant);
	}
	//-----------------------------------------

	private CheckBox showAgainCheck;

	/**
	 * Groups, listener and header flag are set only through configure, and onCreateDialog reads
	 * them, so configure has to be called first.
	 */
	private AppListingGroup[]groups;
	private RegionListener listener;
	/**
	 * Also selects the compact adapter layout, so the startup dialog never loads download status.
	 */
	private boolean showHeader;

	//-----------------------------------------

	private void dispatchBuy(AppListing variant) {
		// Each dispatch method calls the listener when there is one and always dismisses
		// afterwards.
		if (this.listener!= null) {
			this.listener.onBuy(variant);
		}
		super.dismiss();
	}

	//-------------------------
	private void dispatchOpen(AppListing variant) {
		if (this.listener!= null) {
			this.listener.onOpen(variant);
		}
		super.dismiss();
	}

	//---------------------------
	private void dispatchDetails(AppListing variant) {
		if (this.listener!= null) this.listener.onDetails(variant);
		super.dismiss();
	}

	//-------------------------

	public void configure(AppListingGroup[]groups, RegionListener listener, boolean startup) {
		this.groups= groups;
		this.listener=listener;
		this.showHeader=startup;
	}

	//------------------------------

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		//---------------------------
		if (current!=null) {
			// An earlier instance may already be detached; any exception from dismissing it is
			// swallowed so the new dialog still opens.
			try {
				current.dismiss();
			}
			catch (Exception f) {
			}
		}
		//-------------------------------------
		final Activity activity= super.getActivity();
		//-------------------------------------
		final LayoutInflater inflater= LayoutInflater.from(activity);

		final View v= inflater.inflate(R.layout.dialog_startup_regions, null);
		if (this.showHeader) {
			// The header text comes from the app variant's startup key and is shown, parsed as
			// HTML, only when it is non-empty.
			final String statement = AppBase.getInstance().getAppVariant().getStartupKey(activity);
			if (statement != null && statement.length() > 0) {
				final TextView t = (TextView) v.findViewById(R.id.txt);
				// From API level N the fromHtml overload that takes flags is used; older levels
				// use the single-argument form.
				t.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(statement, Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(statement));
				t.setVisibility(View.VISIBLE);
			}

			// The checkbox is looked up and shown only in startup mode. Otherwise the field stays
			// null, which onDismiss checks.
			this.showAgainCheck= (CheckBox) v.findViewById(R.id.chk);
			this.showAgainCheck.setVisibility(View.VISIBLE);
		}
		//---------------------------
		final RegionAdapter adapter= new RegionAdapter(activity, this.groups, new RegionListener() {
			@Override
			public void onOpen(AppListing variant) {
				dispatchOpen(variant);
			}

			@Override
			public void onDetails(AppListing v) {

			}

			@Override
			public void onBuy(AppListing variant) {
				dispatchBuy(variant);
			}
		}, this.showHeader);
		//----------------------------

		final ListView list = (ListView) v.findViewById(R.id.list);
		list.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int n, long id) {
						// Header rows have no variant, so a click on one passes null to
						// dispatchDetails.
						dispatchDetails((AppListing) adapter.getItem(n));
					}
				}
		);
		list.setAdapter(adapter);
		//----------------

		final AlertDialog.Builder b=new AlertDialog.Builder(activity);

		b.setView(v);
		b.setNegativeButton(R.string.label_close,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dismiss();
						}
					}
		);
		b.setCancelable(true);

		final View title= DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, activity.getString(R.string.app_name));
		b.setCustomTitle(title);
		//----------------

		final AlertDialog dlg=b.create();
		dlg.setCancelable(true);
		dlg.setCanceledOnTouchOutside(true);

		current=this;

		return dlg;
	}

	//-------------------------------------------

	@Override
	public void onDismiss(DialogInterface dialog) {
		current =null;
		//-------------------
		if (this.showHeader && this.showAgainCheck!=null) {
			// If the box is left unchecked at dismissal, show_startup_message is stored as true; a
			// checked box writes nothing.
			if (!this.showAgainCheck.isChecked()) {
				Preferences.getInstance().putBoolean("show_startup_message", true);
			}
		}
		//---------------------

		super.onDismiss(dialog);
	}

	//---------------------------------------------

	private class RegionAdapter
			extends BaseAdapter {

		private LayoutInflater inflater;

		private boolean compact;
		private RegionListener listener;
		private RowList rows;
		private int itemLayout;
		private int selectedLayout;

		//----------------------------------------------

		RegionAdapter(Context context, AppListingGroup[]groups, RegionListener listener, boolean compact) {
			//-----------------------------------------------------
			this.inflater = LayoutInflater.from(context);
			// Rows are built once from the groups, so later changes to those groups do not appear
			// in the list.
			this.rows=buildRows(groups);
			this.listener=listener;
			//-----------------------------------------------------
			this.compact=compact;

			// Compact mode uses the short row layouts and skips download status; full mode uses
			// the full layouts and starts loading status right away.
			if (compact) {
				this.itemLayout=R.layout.list_item_application_tag;
				this.selectedLayout=R.layout.list_item_application_tag_selected;
			}
			else {
				this.itemLayout=R.layout.list_item_application_tag_full;
				this.selectedLayout=R.layout.list_item_application_tag_full_selected;
				//--------------------
				loadDownloadStatus();
			}
		}

		//-----------------------------------

		private RowList buildRows(AppListingGroup[]groups) {
			final RowList rows=new RowList();
			//--------------
			// a header row per group when there are several groups,
			// followed by the group's items
			//------------------
			final int groupCount=groups.length;

			// Example: two groups with three and one entries give six rows (header, three items,
			// header, one item); a single group of three gives three rows with no header.
			for(AppListingGroup list : groups) {
				//-------------------------------

				if (groupCount>1) rows.add(new Row(list.getTitle()));

				for(AppListing p : list) {
					//----------------------------------
					rows.add(new Row(p));
				}
			}
			//-------------------
			return rows;
		}

		//-------------------------------------


		private void onDownloadUpdate(final DataVersionChecker download) {
			//---------------------------------------------------
			final Row row=rows.findRowByKey(download.getTag());
			// Tags that match no row are ignored. Otherwise the status is stored on the row and
			// the list is redrawn, so getView shows the icons.
			if (row==null) return;
			//-------------------------
			row.download=download;
			super.notifyDataSetChanged();
		}

		//---------------------------------------------------

		private void fireBuy(final AppListing v) {
			if (this.listener==null) return;
			this.listener.onBuy(v);
		}

		//------------------------------

		private void fireOpen(final AppListing v) {
			if (this.listener==null) return;
			this.listener.onOpen(v);
		}


		//------------------------------------------


		private void loadDownloadStatus() {
			//------------------------------
			new AppDataSync(rows.keys(), new AppDataSync.DataVersionCallback() {
				// One AppDataSync covers every variant key in row order and reports each result
				// through onVersionReady; startDelayed begins the work.
				@Override
				public void onVersionReady(DataVersionChecker data) {
					onDownloadUpdate(data);
				}
			}).startDelayed();
		}

		//--------------------------------------

		@Override
		public int getCount() {
			return rows.size();
		}

		//---------------------------------------

		@Override
		public Object getItem(int i) {
			// Header rows return null here because their variant is null.
			return rows.get(i).variant;
		}

		//--------------------------------------

		@Override
		public long getItemId(int i) {
			return i;
		}

		//----------------------------------------

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			//-----------------------------
			final Row row = this.rows.get(position);
			ViewHolder h=null;
			//--------------
			if (v!=null) {
				h=(ViewHolder) v.getTag();
				// A recycled view is reused only for the same position, because header, selected
				// and ordinary rows use different layouts and holder fields; any other position
				// inflates a fresh view.
				if (h.position!=position) v=null;
			}
			//-------------------------


			if (v==null) {
				//---------------------------------------------

				final int viewType= row.variant==null? R.layout.list_item_header:(row.variant.getKey().endsWith(AppBase.getInstance().getVariantName()) ? this.selectedLayout : this.itemLayout);
				// The layout was chosen just above: the header layout for header rows, the
				// selected layout when the row key ends with AppBase's variant name, and the
				// ordinary one otherwise.
				v = this.inflater.inflate(viewType, null);
				//------------------------------

				h = new ViewHolder();

				h.position=position;
				if (row.variant==null) {
					h.title = (TextView) v.findViewById(R.id.txtName);
				}
				else {
					h.icon = (ImageView) v.findViewById(R.id.img);
					h.title = (TextView) v.findViewById(R.id.txt);
					h.buyButton = (ImageView) v.findViewById(R.id.imgBuy);
					h.googleButton = (ImageView) v.findViewById(R.id.imgGoogle);
				}
				// The status views exist only in the full layouts, so in compact mode they stay
				// null.
				if (!this.compact) {
					//-------------------------------------
					h.progress = (ProgressBar) v.findViewById(R.id.progress);
					h.bookIcon = (ImageView) v.findViewById(R.id.imgBook);
					h.dataIcon = (ImageView) v.findViewById(R.id.imgData);
					h.mapIcon = (ImageView) v.findViewById(R.id.imgMap);
				}

				v.setTag(h);
			}
			//----------------------------------


			if (row.variant==null) {
				h.title.setText(row.header);
			}
			else {
				h.icon.setImageDrawable(row.variant.getIcon());
				h.title.setText(row.variant.getName());
				//----------------------
				int state = row.variant.getState();

				// Both buttons stay hidden in compact mode and for states 0 and 3. State 1 shows
				// buyButton with a buy listener. Any other state hides both buttons and sets an
				// open listener on googleButton.
				if (this.compact || state==0||state==3) {
					h.buyButton.setVisibility(View.GONE);
					h.googleButton.setVisibility(View.GONE);
				}
				else {
					if (state == 1) {
						h.buyButton.setVisibility(View.VISIBLE);
						h.buyButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								fireBuy(row.variant);
							}
						});
						h.googleButton.setVisibility(View.GONE);
					}
					else {
						h.buyButton.setVisibility(View.GONE);
						h.googleButton.setVisibility(View.GONE);
						h.googleButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								fireOpen(row.variant);
							}
						});
					}
				}
				//--------------------
				if (row.download!=null) {
					// row.download is set only in full mode, where the status views were looked
					// up, so they are present here. Each icon shows off or on by its outdated
					// flag, and the progress bar is hidden once status has arrived.
					h.bookIcon.setImageResource(row.download.isBookOutdated() ? R.drawable.ic_downloaded_book_off : R.drawable.ic_downloaded_book_on);
					h.dataIcon.setImageResource(row.download.isDataOutdated() ? R.drawable.ic_downloaded_data_off : R.drawable.ic_downloaded_data_on);
					h.mapIcon.setImageResource(row.download.isMapOutdated() ? R.drawable.ic_downloaded_map_off : R.drawable.ic_downloaded_map_on);
					h.progress.setVisibility(View.GONE);
				}
			}
			//---------------------------------
			return v;
		}

		//-------------------------------------

		private class ViewHolder {
			//---------------------------
			ImageView icon;
			TextView title;
			ImageView dataIcon;
			ImageView mapIcon;
			ImageView bookIcon;
			private ImageView buyButton;
			private ImageView googleButton;

			ProgressBar progress;

			/**
			 * The position the view was built for, checked by getView before reuse.
			 */
			int position;
		}

	}
	//-----------------------------

	private class RowList
			extends ArrayList<Row> {

		/**
		 * Exact, case-sensitive key match on variant rows; the first match wins, and null is
		 * returned when there is none.
		 */
		Row findRowByKey(String tag) {
			for(Row v : this) {
				if (v.variant!=null && v.variant.getKey().equals(tag)) return v;
			}
			return null;
		}

		//----------------------------

		String[]keys() {
			// One key per region row (header rows have none), in row order, handed to AppDataSync.
			final ArrayList<String> a=new ArrayList<>();

			for(Row v : this) {
				if (v.variant!=null) a.add(v.variant.getKey());
			}

			return a.toArray(new String[0]);
		}

		//---------------------------------


	}
	//----------------------------------------

	private class Row {

		/**
		 * A Row is a header when variant is null and a variant row otherwise; download stays null
		 * until status arrives.
		 */
		String header;
		AppListing variant;
		DataVersionChecker download;

		//---------------------------

		Row(String heading) {
			this.header=heading;
		}

		//------------------------

		Row(AppListing v) {
			this.variant=v;
		}

		//-----------------------

	}

}
