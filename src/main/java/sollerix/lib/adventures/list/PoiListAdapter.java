/*
 * Feeds an expandable list in which each group is a POI section and each child a POI, with
 * distance, bearing arrow and favourite controls. Taps on rows, popup menus and the section
 * visibility icon either change POI or section state here or are forwarded to a PoiActionListener;
 * without a listener, the forwarded actions do nothing. The device bearing and current track point
 * are set from outside, and each setter, like every state change, calls notifyDataSetChanged so
 * rows re-bind with the new values. A null track point hides distance and bearing on every row.
 */
package sollerix.lib.adventures.list;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiSection;
import sollerix.lib.maps.data.adventures.PoiSectionList;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

public class PoiListAdapter extends BaseExpandableListAdapter {

	private class GroupViewHolder {
		public int groupId;
		public TextView nameView;
		public ImageView expandIcon;
		public ImageView colorIcon;
		public ImageView visibilityIcon;
	}
	private class PoiViewHolder {
		public long id;
		public TextView nameView;
		public ImageView typeIcon;
		public ImageView bearingIcon;
		public ImageView menuButton;
		public ImageView favoriteButton;
		public ImageView infoButton;
		public TextView distanceView;
	}

	public static interface PoiActionListener {
		public void onFavoriteAdded(long poiId);
		public void onFavoriteRemoved(long poiId);
		public void onCenter(Poi poi);
		public void onNavigate(Poi poi);
		public void onMessage(String msg);
	}
	private PoiSectionList groups;
	Context context;
	private LayoutInflater inflater;
	private PoiActionListener listener;
	private float bearing;
	String removeFavoriteLabel;
	String addFavoriteLabel;
	String showOnMapLabel;
	String gotoPointLabel;
	private TrackPoint trackPoint;
	public PoiListAdapter(Context context, PoiSectionList groups) {
		this.groups = groups;
		this.context = context;
		inflater = LayoutInflater.from(context);
		addFavoriteLabel = context.getString(R.string.action_favorites_add);
		removeFavoriteLabel = context.getString(R.string.action_favorites_remove);
		showOnMapLabel = context.getString(R.string.action_show_to_map);
		gotoPointLabel = context.getString(R.string.action_goto_point);
	}

	/**
	 * The listener is told first, then the favourite flag is flipped; with no listener the flag
	 * stays unchanged.
	 */
	final void addFavorite(Poi poi) {
		if (listener==null) {
			return;
		}
		listener.onFavoriteAdded(poi.getId());
		poi.setFavorite(!poi.isFavorite());
		super.notifyDataSetChanged();
	}

	private void showMessage(String message) {
		if (listener==null) {
			return;
		}
		listener.onMessage(message);
	}

	final void centerOnPoi(Poi poi) {
		if (listener==null) {
			return;
		}
		listener.onCenter(poi);
	}

	final void navigateToPoi(Poi poi) {
		if (listener==null) {
			return;
		}
		listener.onNavigate(poi);
	}

	final void removeFavorite(Poi poi) {
		if (listener==null) {
			return;
		}		
		listener.onFavoriteRemoved(poi.getId());
		poi.setFavorite(!poi.isFavorite());
		super.notifyDataSetChanged();
	}

	/**
	 * The section list does the toggle and returns bounds; when the section ends up selected,
	 * those bounds (or an empty string if null) go to the listener as a message.
	 */
	private void toggleGroup(PoiSection poiGroup) {
		GeoBounds bounds = groups.toggleSection(poiGroup);
		super.notifyDataSetChanged();
		if (poiGroup.isSelected()) {
			showMessage(bounds == null ? "" : bounds.toString());
		}
		// Any exception from refreshing the map activity is ignored, so the toggle still
		// completes.
		try{
			ActivityMap.refreshActivity();
		}catch (Exception e) {
		}

	}

	/**
	 * Chooses add or remove from the current flag, so repeated taps alternate between the two.
	 */
	private void toggleFavorite(Poi poi) {
		if (poi.isFavorite()) {
			removeFavorite(poi);
		} else {
			addFavorite(poi);
		}

	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getPois().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getPois().get(childPosition).getId();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
	                         boolean isLastChild, View convertView, ViewGroup parent) {
		final Poi poi = groups.get(groupPosition).getPois().get(childPosition);
		PoiViewHolder holder = null;
		if (convertView != null) {
			holder = (PoiViewHolder)convertView.getTag();
			// A recycled row is kept only when its holder was built for the same POI id; otherwise
			// a new row is inflated.
			if (holder == null || holder.id != poi.getId()) {
				convertView = null;
			}
		}
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_poi, null);
			holder = new PoiViewHolder();
			holder.id = poi.getId();
			holder.typeIcon = (ImageView)convertView.findViewById(R.id.imgType);
			holder.nameView = (TextView)convertView.findViewById(R.id.txtName);
			holder.bearingIcon = (ImageView)convertView.findViewById(R.id.imgBearing);
			holder.distanceView = (TextView)convertView.findViewById(R.id.txtDistance);
			holder.menuButton = (ImageView)convertView.findViewById(R.id.imgMenu);
			holder.favoriteButton = (ImageView)convertView.findViewById(R.id.imgFavorite);
			holder.infoButton = (ImageView)convertView.findViewById(R.id.imgInfo);
			// The row layout has either a menu button or separate favourite and info buttons; the
			// menu button's presence decides which kind is used here and below.
			if (holder.menuButton!=null) {
				holder.menuButton.setBackgroundResource(R.drawable.button_background_transparent);
			} else {
				holder.favoriteButton.setBackgroundResource(R.drawable.button_background_transparent);
				holder.infoButton.setBackgroundResource(R.drawable.button_background_transparent);
			}
			convertView.setTag(holder);
		}
		holder.typeIcon.setImageResource(poi.getImage());
		holder.nameView.setText(poi.getName());
		if(trackPoint==null){
			// no position available
			holder.bearingIcon.setVisibility(View.INVISIBLE);
			holder.distanceView.setVisibility(View.INVISIBLE);
		}else{
			float distance = poi.getDistance();
			// Arrow colour by distance: over 100000 plain, over 50000 green, over 1000 blue,
			// otherwise red. E.g. 750 gives a red arrow.
			if(distance> 100000){
				holder.bearingIcon.setImageResource(R.drawable.ic_bearing_arrow);
			}else if(distance>50000){
				holder.bearingIcon.setImageResource(R.drawable.ic_bearing_arrow_green);
			}else if(distance>1000){
				holder.bearingIcon.setImageResource(R.drawable.ic_bearing_arrow_blue);
			}else{
				holder.bearingIcon.setImageResource(R.drawable.ic_bearing_arrow_red);
			}
			// Under 500 the distance is formatted with formatAltitude, otherwise with
			// formatLongDistance; e.g. 750 uses the long format.
			if(distance< 500){
				holder.distanceView.setText(TrackingData.formatAltitude(distance));
			}else{
				holder.distanceView.setText(TrackingData.formatLongDistance(distance));
			}
			holder.distanceView.setVisibility(View.VISIBLE);
			float bearingToPoi = poi.getBearing();
			// The arrow points relative to the device heading: a POI at bearing 90 with a heading
			// of 30 rotates it by 60 degrees.
			holder.bearingIcon.setRotation(bearingToPoi-bearing);
			holder.bearingIcon.setVisibility(View.VISIBLE);
		}
		if(holder.menuButton!=null){
			holder.favoriteButton.setImageResource(poi.isFavorite() ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
			holder.menuButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PopupMenu popup = new PopupMenu(context, v);
					// A POI with info gets "show on map", one without gets "go to point"; the
					// favourite entry matches the current flag.
					if(poi.hasInfo()){
						popup.getMenu().add(Menu.NONE, R.id.action_location_center, Menu.NONE, showOnMapLabel);
					}else{
						popup.getMenu().add(Menu.NONE, R.id.actions_poi_navigate, Menu.NONE, gotoPointLabel);
					}
					if (poi.isFavorite()) {
						popup.getMenu().add(Menu.NONE, R.id.action_favorites_remove, Menu.NONE, removeFavoriteLabel);
					} else {
						popup.getMenu().add(Menu.NONE, R.id.action_favorites_add, Menu.NONE, addFavoriteLabel);
					}
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							int itemId = item.getItemId();
							if (itemId == R.id.action_favorites_add) {
								addFavorite(poi);
							} else if (itemId == R.id.action_favorites_remove) {
								removeFavorite(poi);
							} else if (itemId == R.id.action_location_center) {
								centerOnPoi(poi);
							} else if (itemId == R.id.actions_poi_navigate) {
								navigateToPoi(poi);
							}
							// Every menu click is reported as handled, including ids not matched
							// above.
							return true;
						}
					});

					popup.show();
				}
			});
		}else{
			holder.favoriteButton.setImageResource(poi.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);
			holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toggleFavorite(poi);
				}
			});			
		
			final View.OnClickListener infoListener = new View.OnClickListener() {
				public void onClick(View v) {
					centerOnPoi(poi);
				}
			};
			
			holder.infoButton.setOnClickListener(infoListener);
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).getPois().size();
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
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
	                         View convertView, ViewGroup parent) {
		final PoiSection poiGroup = groups.get(groupPosition);
		GroupViewHolder holder = null;
		if (convertView != null) {
			holder = (GroupViewHolder)convertView.getTag();
			// A recycled header is kept only if it was built for a section with the same index.
			if (holder == null || holder.groupId != poiGroup.getIndex()) {
				convertView = null;
			}
		}
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_header_poi, null);
			holder = new GroupViewHolder();
			holder.groupId = poiGroup.getIndex();
			holder.expandIcon = (ImageView)convertView.findViewById(R.id.imgExpand);
			holder.colorIcon = (ImageView)convertView.findViewById(R.id.imgColor);
			holder.visibilityIcon = (ImageView)convertView.findViewById(R.id.imgView);
			holder.nameView = (TextView)convertView.findViewById(R.id.txtName);
			convertView.setTag(holder);
			// The click listener is attached only when the row is inflated, so it keeps the
			// section from that call; recycling is limited to views with a matching section index.
			holder.visibilityIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					toggleGroup(poiGroup);
				}
			});
		}
		holder.nameView.setText(poiGroup.getDisplayTitle(context));
		holder.expandIcon.setImageResource(isExpanded ? R.drawable.ic_list_expand_on : R.drawable.ic_list_expand_off);
		holder.visibilityIcon.setImageResource(poiGroup.isSelected() ? R.drawable.ic_btn_show_white : R.drawable.ic_btn_hide_white);
		if (poiGroup.isCategory()) {
			// A category section carries its category's label; the background is that category's colour.
			int color = 0;
			// The colour comes from the first category whose name resource equals the section's
			// label resource; with no match it stays 0, which is fully transparent.
			for (Poi.PoiCategory category : Poi.PoiCategory.values()) {
				if (category.getNameRes() == poiGroup.getLabelRes()) {
					color = category.getColor();
					break;
				}
			}
			holder.colorIcon.setBackgroundColor(color);
		} else {
			// A zero icon id leaves the icon view's image unchanged.
			int icon = poiGroup.getIconResId(context);
			if (icon!=0) {
				holder.colorIcon.setImageResource(icon);
			}
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * The boxed id is unboxed for the comparison, and the search stops at the first POI with that
	 * id; if none matches, nothing is refreshed.
	 */
	public void setFavorite(Long poiId, boolean isFavorite) {
		for (PoiSection group : groups) {
			for (Poi poi : group.getPois()) {
				if (poi.getId() == poiId) {
					poi.setFavorite(isFavorite);
					super.notifyDataSetChanged();
					return;
				}
			}
		}
	}
	public void setListener(PoiActionListener listener) {
		this.listener = listener;
	}
	public void setBearing(float newBearing) {
		bearing = newBearing;
		super.notifyDataSetChanged();
	}

	/**
	 * Bearings in all sections are recomputed for the new point before the rows re-bind.
	 */
	public void setTrackPoint(TrackPoint p) {
		this.trackPoint = p;
		groups.updateBearings(p);
		super.notifyDataSetChanged();
	}

	public void sortGroups(Pois.SortOrder sortBy) {
		groups.sortSections(sortBy);
		super.notifyDataSetChanged();
	}
}
