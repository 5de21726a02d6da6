/*
 * Shows every available map group as a header row followed by its maps, each with zoom range,
 * cache size and buttons for details and cache deletion. The list is a MapItemList built once in
 * the constructor, which also starts a CacheSizeUpdater. That updater walks the same list on a
 * worker thread and calls updateCacheSize on each map. After each map it posts a message to a
 * static Handler, which calls refresh on the adapter so sizes show up as they are measured. The
 * row of the map whose id matches the current tile source preference gets the selected colour.
 */
package sollerix.lib.adventures.list;

import sollerix.lib.R;
import sollerix.lib.activities.ActivitySelectMap;
import sollerix.lib.activities.DeleteMapDialog;
import sollerix.lib.maps.map.base.MapInfo;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.ColorUtils;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.LocaleSupport;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MapCacheAdapter extends BaseAdapter {
	// Computes the cache size of every map in the background and refreshes the list after each one
	private static class CacheSizeUpdater implements Runnable {
		private static Handler handler = new UpdateHandler();
		private static MapCacheAdapter adapter;
		private MapItemList items;
		private ExecutorService executor;

		CacheSizeUpdater(MapCacheAdapter adapter, MapItemList items) {
			CacheSizeUpdater.adapter = adapter;
			this.items = items;
		}

		/**
		 * A one-thread pool runs this single task, and shutdown right after execute lets the task
		 * finish and the pool's thread end.
		 */
		private void start() {
			executor = Executors.newFixedThreadPool(1);
			executor.execute(this);
			executor.shutdown();
		}

		@Override
		public void run() {
			// Header entries and entries without a MapInfo are skipped, so only real maps cost a
			// size computation and a refresh message.
			for (ListEntry itemEntry : items) {
				if (itemEntry.isHeader()) {
					continue;
				}
				MapInfo point = itemEntry.getMap();
				if (point == null) {
					continue;
				}
				point.updateCacheSize();
				// One message per map, so the list re-binds after each size is known rather than
				// once at the end.
				Message message = handler.obtainMessage(-1, null);
				handler.sendMessage(message);
			}
		}
		private static class UpdateHandler extends Handler {
			@Override
			public void handleMessage(Message msg) {
				adapter.refresh();
			}
		}
	}

	private class MapViewHolder {
		public String mapName;
		public TextView nameView;
		public TextView sizeView;
		public TextView zoomsView;
		public ImageView aboutButton;
		public ImageView deleteButton;
		public LinearLayout sizeFrame;
	}
	private LayoutInflater inflater;
	private MapItemList items;
	private int selectedColor;
	private NumberFormat numberFormat;
	private String zoomsFormat;
	private String deleteLabel;
	
	ActivitySelectMap activity;
	public MapCacheAdapter(ActivitySelectMap activity) {
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
		numberFormat = NumberFormat.getInstance(LocaleSupport.getDefaultLocale());
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setMinimumFractionDigits(2);
		selectedColor = ColorUtils.getColor(activity, R.color.list_item_selected);
		items = new MapItemList();
		zoomsFormat = this.activity.getString(R.string.label_zooms_values);
		deleteLabel = activity.getString(R.string.map_delete_cache);
		new CacheSizeUpdater(this, items).start();
	}

	private void showDeleteDialog(MapInfo point) {
		DeleteMapDialog confirm = new DeleteMapDialog();
		confirm.configure(point, new DeleteMapDialog.DeleteListener() {
			@Override
			public void onDeleted() {
				notifyDataSetChanged();
			}
		});
		confirm.show(activity.getSupportFragmentManager(), "DeleteMap");
	}

	/**
	 * size / 1024 is integer division before the float conversion, so 5242880 bytes gives 5120 KB,
	 * then 5120 / 1024 = 5.0, printed as "5.00 MB". Any size under 1024 bytes gives 0 and prints
	 * "0 KB".
	 */
	private String formatSize(long size) {
		float fSize = size / 1024;
		String unit = "KB";
		if (fSize >= 1024) {
			fSize = fSize / 1024;
			unit = "MB";
		}
		if (fSize >= 1024) {
			fSize = fSize / 1024;
			unit = "GB";
		}
		return (fSize == 0 ? "0" : numberFormat.format(fSize)) + " " + unit;
	}

	private void showInfoDialog(MapInfo point) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		View titleView = DialogTitles.createDefaultTitleView(inflater, point.getName());
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage("\n" + point.getAbout() + "\n");
		builder
		.setPositiveButton(R.string.label_ok, null);
		// Create the AlertDialog
		final AlertDialog dialog = builder.create();
		dialog.setCustomTitle(titleView);
		dialog.show();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Called from the updater's handler after each map's cache size is computed.
	 */
	public void refresh() {
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		ListEntry entry = items.get(arg0);
		MapViewHolder holder = null;
		// A recycled view is kept only if its holder was built for an entry with the same label;
		// otherwise a fresh row is inflated.
		if (arg1 != null) {
			holder = (MapViewHolder)arg1.getTag();
			if (!entry.getLabel().equals(holder.mapName)) {
				arg1 = null;
			}
		}
		if (entry.isHeader()) {
			// Header rows are expected to have a LinearLayout root and map rows a RelativeLayout
			// root, so a recycled view of the other kind is replaced.
			if (arg1 == null || arg1.getClass() != LinearLayout.class) {
				arg1 = inflater.inflate(R.layout.list_item_header, null);
				holder = new MapViewHolder();
				holder.mapName = entry.getLabel();
				holder.nameView = (TextView)arg1.findViewById(R.id.txtName);
				arg1.setTag(holder);
			}
		} else {
			if (arg1 == null || arg1.getClass() != RelativeLayout.class) {
				arg1 = inflater.inflate(R.layout.list_item_map, null);
				holder = new MapViewHolder();
				holder.mapName = entry.getLabel();
				holder.nameView = (TextView)arg1.findViewById(R.id.txtName);
				holder.sizeView = (TextView)arg1.findViewById(R.id.txtSize);
				holder.zoomsView = (TextView)arg1.findViewById(R.id.txtZooms);
				holder.aboutButton = (ImageView)arg1.findViewById(R.id.imgAbout);
				holder.deleteButton = (ImageView)arg1.findViewById(R.id.imgDelete);
				holder.sizeFrame = (LinearLayout)arg1.findViewById(R.id.frameSize);
				arg1.setTag(holder);
			}
		}
		holder.nameView.setText(entry.getLabel());
		if (!entry.isHeader()) {
			MapInfo point = entry.getMap();
			if (point != null) {
				holder.zoomsView.setText(String.format(zoomsFormat, point.getMinZoom(), point.getMaxZoom()));
				long size = point.getCacheSize();
				// A negative size leaves the size text as it was; only zero and above are
				// formatted.
				if (size >= 0) {
					holder.sizeView.setText(formatSize(size));
				}
				// The delete button appears only for a positive cache size on a map that allows
				// deleting its cache, e.g. size 0 hides it.
				holder.deleteButton.setVisibility(size <= 0 || !point.isCacheDeletable() ? View.GONE : View.VISIBLE);
			}
			// Listeners are set again on every bind, so a reused row always acts on the entry it
			// currently shows.
			holder.aboutButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showInfoDialog(entry.getMap());
				}
			});
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showDeleteDialog(entry.getMap());
				}
			});
			if (entry.getMap().getId().equals(Preferences.getCurrentTileSource())) {
				arg1.setBackgroundColor(selectedColor);
			} else {
				arg1.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		return arg1;
	}
}
