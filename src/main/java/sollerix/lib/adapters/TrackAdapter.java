/*
 * Presents tracks grouped by project in an expandable list, keeping only those projects from the
 * given list that hold at least one track. Child rows show an adventure icon, name, distance,
 * duration, colour and check, visibility and favorite controls; check, visibility and locate taps
 * are passed to a TrackAdapter2.TrackActionListener and ignored without one. Favorites are flipped
 * and written to the tracks table on each tap and then reported to the listener. The filterBy
 * methods set every track's checked flag from one property and save each flag over a single
 * writable connection. Rows with a menu button hand off to TrackMenuListener, which calls back
 * into toggleFavorite and centerOnTrack.
 */
package sollerix.lib.adapters;

import sollerix.lib.DebugFlags;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.signs.Project;
import sollerix.lib.signs.ProjectList;
import sollerix.lib.tracking.Track;
import sollerix.lib.utils.LocaleSupport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;

public class TrackAdapter extends BaseExpandableListAdapter {
	/**
	 * Package-private, as are the three labels below, so TrackMenuListener can build its popup.
	 */
	Context context;
	private ProjectList groups;
	private LayoutInflater inflater;
	/**
	 * Formats whole numbers only in the locale from LocaleSupport; used for the distance text and
	 * the debug id.
	 */
	private NumberFormat formatter;
	private String lengthLabel;
	private String durationLabel;
	String addFavoriteLabel;
	String removeFavoriteLabel;
	String gotoLabel;
	/**
	 * trackId records the track the row was built for, so getChildView can refuse a recycled row
	 * meant for another track.
	 */
	private class TrackHolder {
		public long trackId;
		public TextView nameText;
		public ImageView typeImage;
		public TextView lengthText;
		public ImageView timeIcon;
		public TextView ascentText;
		public ImageView menuIcon;
		public ImageView infoIcon;
		public ImageView checkedIcon;
		public ImageView viewIcon;
		public ImageView colorIcon;
		public ImageView favoriteIcon;
		public TextView idText;
	}

	/**
	 * groupId plays the same role for group header rows in getGroupView.
	 */
	private class GroupHolder {
		public long groupId;
		public ImageView expandIcon;
		public TextView nameText;
	}
	/**
	 * While null, visibility, check and locate taps do nothing; toggleFavorite still works without
	 * it.
	 */
	private TrackAdapter2.TrackActionListener trackListener;
	public TrackAdapter(Context context, ProjectList groups){
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.lengthLabel = context.getString(R.string.label_length);
		this.durationLabel = context.getString(R.string.label_duration_time);
		this.formatter = NumberFormat.getInstance(LocaleSupport.getDefaultLocale());
		this.formatter.setMinimumFractionDigits(0);
		this.formatter.setMaximumFractionDigits(0);
		this.addFavoriteLabel = context.getString(R.string.action_favorites_add);
		this.removeFavoriteLabel = context.getString(R.string.action_favorites_remove);
		this.gotoLabel = context.getString(R.string.menu_goto_adventure);
		// Builds its own list rather than keeping the caller's, so the filter below decides which
		// groups appear.
		this.groups = ProjectList.create();
		// Only groups that contain tracks are shown
		for (Project group:groups){
			if (group.getTracks().size() > 0)
				this.groups.add(group);
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getTracks().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getTracks().get(childPosition).getTrackId();
	}
	
	/**
	 * Writes the track's current in-memory flag over the caller's connection; the caller opens and
	 * closes it.
	 */
	private void saveChecked(DatabaseWrapper dbMain,Track track){
		dbMain.execSql("update tracks set checked = " + (track.isChecked() ? "1" : "0") +
				" where " + "_id" + " = " + track.getTrackId());		
	}
	
	/**
	 * Changes no track state itself; the listener handles the change and the adapter only redraws
	 * afterwards.
	 */
	private void dispatchChecked(Track track){
		if (trackListener == null)
			return;
		trackListener.onCheckedChanged(track);
		super.notifyDataSetChanged();
	}
	
	/**
	 * Splits seconds into hours, minutes and seconds for a three-integer label; e.g. 3725 gives 1,
	 * 2 and 5, and minutes and seconds wrap at 60 while hours do not.
	 */
	private String formatDuration(long duration){
		int seconds = (int)(duration % 60);
		int minutes = (int) ((duration/60) % 60);
		int hours = (int)(duration/3600);
		return String.format(durationLabel, hours,minutes,seconds);
	}
		
	/**
	 * Flips the flag before writing, so the SQL stores the new value, using its own short-lived
	 * writable connection; the listener is told only after the database write.
	 */
	final void toggleFavorite(Track track){
		track.setFavorite(!track.isFavorite());
		DatabaseWrapper dbMain = Databases.getMainWritable();
		dbMain.execSql("update tracks set favorite = " + (track.isFavorite() ? "1" : "0") +
			" where " + "_id" + " = " + track.getTrackId());		
		dbMain.close();
		if (trackListener != null)
			trackListener.onFavoriteChanged(track);
		super.notifyDataSetChanged();
	}
	
	final void centerOnTrack(Track track, int position){
		if (trackListener == null)
			return;
		trackListener.onLocate(track, position);
	}
	
	private void dispatchVisibility(Track track){
		if (trackListener == null)
			return;
		trackListener.onVisibilityChanged(track);
		super.notifyDataSetChanged();
	}


	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// childPosition is final so the click listeners below can capture it.
		final Track track = groups.get(groupPosition).getTracks().get(childPosition);
		TrackHolder holder = null;
		if (convertView != null){
			holder = (TrackHolder)convertView.getTag();
			// A recycled row built for another track id is discarded along with its holder, so a
			// fresh row is inflated below.
			if (holder.trackId != track.getTrackId()){
				convertView = null;
				holder = null;
			}
		}
		if (convertView == null){
			convertView = inflater.inflate(R.layout.list_item_track, null);
			holder = new TrackHolder();
			holder.typeImage = (ImageView) convertView.findViewById(R.id.imgType);
			holder.nameText = (TextView) convertView.findViewById(R.id.txtName);
			holder.lengthText = (TextView) convertView.findViewById(R.id.txtLength);
			holder.timeIcon = (ImageView) convertView.findViewById(R.id.imgTime);
			holder.ascentText = (TextView) convertView.findViewById(R.id.txtAscent);
			holder.infoIcon = (ImageView) convertView.findViewById(R.id.imgInfo);
			holder.checkedIcon = (ImageView) convertView.findViewById(R.id.imgChecked);
			holder.colorIcon = (ImageView) convertView.findViewById(R.id.imgColor);
			holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.imgFavorite);
			holder.menuIcon = (ImageView)convertView.findViewById(R.id.imgMenu);
			holder.viewIcon = (ImageView)convertView.findViewById(R.id.imgView);
			// idText stays null unless debug ids are enabled; the binding further down checks the
			// same flag before using it.
			if (DebugFlags.isIds()){
				holder.idText = (TextView) convertView.findViewById(R.id.txtId);
			}
			holder.trackId = track.getTrackId(); 
			convertView.setTag(holder);
		}
		// Fall back to the activity type when no adventure type is set
		int adventure = track.getAdventureType();
		// Zero is treated as no adventure type set.
		if (adventure == 0){
			adventure = track.getActivityType();
		}
		// A zero value is replaced by 1 before drawing, so the icon always gets a nonzero
		// background argument.
		int background = track.getTrackTypeDif();
		if (background == 0)
			background = 1;
		holder.typeImage.setImageBitmap(SvgBitmap.adventureIcon(adventure,background));
		holder.nameText.setText(track.getName());
		// The distance is rounded to a whole number by the formatter, e.g. 1234.6 becomes 1,235 in
		// an English locale.
		holder.lengthText.setText(String.format(lengthLabel, formatter.format(track.getDistance())));
		long duration = track.getDuration();
		// A zero duration hides both the time icon and its text instead of showing a zero time.
		if (duration == 0){
			holder.timeIcon.setVisibility(View.GONE);
			holder.ascentText.setVisibility(View.GONE);
		}
		else{
			holder.ascentText.setText(formatDuration(duration));
		}
		holder.viewIcon.setImageResource(track.isVisible()?R.drawable.ic_btn_show:R.drawable.ic_btn_hide);
		holder.viewIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dispatchVisibility(track);
			}
		});
		holder.checkedIcon.setImageResource(track.isChecked() ? R.drawable.ic_btn_check_on : R.drawable.ic_btn_check_off);
		holder.checkedIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dispatchChecked(track);
			}
		});
		holder.favoriteIcon.setImageResource(track.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);
		// Only the Solid style shows the track's own colour; every other style shows the colour
		// ramp drawable.
		if (track.getColorStyle() == Shared.TrackColor.Solid){
			holder.colorIcon.setBackgroundColor(track.getColor());
		}
		else {
			holder.colorIcon.setBackgroundResource(R.drawable.color_ramp);
		}
		// Layouts without a menu button use separate info and favorite buttons
		if (holder.menuIcon == null){
			holder.infoIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					centerOnTrack(track, childPosition);
				}
			});
			holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleFavorite(track);
				}
			});
		}
		else {
			// TrackMenuListener keeps this adapter, the track and its position within the group
			// for the popup's items.
			holder.menuIcon.setOnClickListener(new TrackMenuListener(this,track, childPosition));
		}
		if (DebugFlags.isIds()){
			holder.idText.setText(formatter.format(track.getTrackId()));
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).getTracks().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids come from the project, not from the position in the list.
		return groups.get(groupPosition).getId();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		Project group = groups.get(groupPosition);
		GroupHolder holder = null;
		if (convertView != null){
			holder = (GroupHolder) convertView.getTag();
			// Same reuse rule as child rows: a header built for another project is discarded and
			// inflated again.
			if (holder.groupId != group.getId()){
				convertView = null;
				holder = null;
			}
		}
		if (convertView == null){
			convertView = inflater.inflate(R.layout.list_item_header_track, null);
			holder = new GroupHolder();
			holder.groupId = group.getId();
			holder.nameText = (TextView) convertView.findViewById(R.id.txtName);
			holder.expandIcon = (ImageView) convertView.findViewById(R.id.imgExpand);
			convertView.setTag(holder);
		}
		holder.nameText.setText(group.getName());
		holder.expandIcon.setImageResource(isExpanded ? R.drawable.ic_list_expand_on : R.drawable.ic_list_expand_off);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are not promised to stay tied to the same item across data changes.
		return false;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}

	public ProjectList getGroups() {
		return groups;
	}

	/**
	 * Searches every group for the id, remembering the group and index of the match; an unknown id
	 * is a no-op, and a group emptied by the removal stays in the list.
	 */
	public void removeTrack(long trackId){
		Project group = null;
		int index = -1;
		for (Project item:groups){
			ArrayList<Track> tracks = item.getTracks();
			for (int i = 0; i < tracks.size(); i++){
				Track t = tracks.get(i);
				if (t.getTrackId() == trackId){
					group = item;
					index =i;
					break;
				}
			}
		}
		if (index < 0)
			return;
		group.getTracks().remove(index);
		super.notifyDataSetChanged();		
	}
	
	/**
	 * Checks exactly the tracks whose activity type equals the argument and unchecks the rest;
	 * every track is written, changed or not, over one connection that is closed at the end.
	 */
	public void filterByType(int filterType){
		DatabaseWrapper dbMain = Databases.getMainWritable();
		for (Project group:groups){
			ArrayList<Track> tracks = group.getTracks();
			for (Track track:tracks){
				track.setChecked(track.getActivityType() == filterType);
				saveChecked(dbMain, track);
			}
		}
		dbMain.close();
		super.notifyDataSetChanged();
	}

	/**
	 * Same as filterByType but matches on getTrackType.
	 */
	public void filterByMode(int filterType){
		DatabaseWrapper dbMain = Databases.getMainWritable();
		for (Project group:groups){
			ArrayList<Track> tracks = group.getTracks();
			for (Track track:tracks){
				track.setChecked(track.getTrackType() == filterType);
				saveChecked(dbMain, track);
			}
		}
		dbMain.close();
		super.notifyDataSetChanged();
	}

	/**
	 * Same pattern, checking tracks whose getColor value equals the argument.
	 */
	public void filterByLevel(int filterLevel){
		DatabaseWrapper dbMain = Databases.getMainWritable();
		for (Project group:groups){
			ArrayList<Track> tracks = group.getTracks();
			for (Track track:tracks){
				track.setChecked(track.getColor() == filterLevel);
				saveChecked(dbMain, track);
			}
		}
		dbMain.close();
		super.notifyDataSetChanged();
	}

	
	/**
	 * Supplies the listener that receives check, visibility, locate and favorite events; may be
	 * set after rows are already shown.
	 */
	public void setTrackListener(TrackAdapter2.TrackActionListener listener){
		this.trackListener = listener;
	}
}
