/*
 * Binds the routes held by a RouteLoader to a list, one row per route with type icon, name,
 * colour, length, ascent time and check, visibility and favorite controls. getView reuses a
 * recycled row only when its RouteHolder tag was built for the same route id, and otherwise
 * inflates a new one. Taps on the row icons go to dispatchChecked, dispatchVisibility,
 * toggleFavorite or dispatchLocation; only favorites are written to the main database, while check
 * and visibility change just the in-memory Route. Rows with a menu button hand the route and
 * position to RouteMenuListener, which calls back into the package-private methods here. Each
 * state change ends with notifyDataSetChanged so the rows redraw.
 */
package sollerix.lib.adapters;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RouteLoader;
import sollerix.lib.tracking.TrackingData;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class RouteAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Package-private so RouteMenuListener can build its popup from this context.
	 */
	Context context;
	private RouteLoader routes;
	private RouteActionListener routeListener;
	private String ascentLabel;
	/**
	 * The favorite and info labels are package-private and read by RouteMenuListener for its popup
	 * items; all labels are loaded once in the constructor.
	 */
	String addFavoriteLabel;
	String removeFavoriteLabel;
	String infoLabel;
	/**
	 * Caches the row's view lookups together with the id of the route the row was built for, which
	 * getView compares before reusing the row.
	 */
	private class RouteHolder{
		long routeId;
		ImageView typeImage;
		TextView lengthText;
		TextView timeText;
		TextView nameText;
		ImageView viewIcon;
		ImageView colorIcon;
		ImageView infoIcon;
		ImageView menuIcon;
		ImageView checkedIcon;
		ImageView favoriteIcon;
	}

	public RouteAdapter(Context context, RouteLoader routes){
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.routes = routes;
		this.ascentLabel = context.getString(R.string.label_ascent_time);
		this.addFavoriteLabel = context.getString(R.string.action_favorites_add);
		this.removeFavoriteLabel = context.getString(R.string.action_favorites_remove);
		this.infoLabel = context.getString(R.string.action_info);
	}
	
	/**
	 * Splits a value in seconds into minutes and seconds for the ascent label, which must take two
	 * integers in that order; e.g. 125 gives 2 and 5, and minutes are not wrapped, so 3700 gives
	 * 61 and 40.
	 */
	private String formatAscent(long ascent){
		int seconds = (int)(ascent % 60);
		int minutes = (int) (ascent/60);
		return String.format(ascentLabel, minutes,seconds);
	}

	/**
	 * Flips the in-memory flag first, so the SQL below writes the new value; opens and closes its
	 * own writable connection on every call.
	 */
	final void toggleFavorite(Route route){
		route.setFavorite(!route.isFavorite());
		DatabaseWrapper dbMain = Databases.getMainWritable();
		dbMain.execSql("update routes set favorite = " + 
			(route.isFavorite() ? "1" : "0") +
			" where " + "_id" + " = " + route.getId());		
		dbMain.close();
		super.notifyDataSetChanged();
	}

	/**
	 * Does nothing until setRouteListener has supplied a listener.
	 */
	final void dispatchLocation(Route route, int position){
		if (routeListener == null)
			return;
		routeListener.onLocationCenter(route, position);		
	}
	
	/**
	 * Changes only the in-memory checked flag; nothing is saved to the database.
	 */
	private void dispatchChecked(int position){
		Route route = routes.get(position);
		route.toggleChecked();
		super.notifyDataSetChanged();		
	}

	// Showing a hidden route hides all other routes first
	private void dispatchVisibility(int position){
		Route route = routes.get(position);
		// When the tapped route is hidden, every route is hidden first, so after the toggle only
		// that route is visible; e.g. with A shown and B hidden, tapping B hides A and shows B,
		// while tapping a shown route just hides it.
		if (!route.isVisible()){
			for(Route r:routes){
				r.setVisible(false);
			}
		}
		route.toggleVisible();
		super.notifyDataSetChanged();		
	}
	
	@Override
	public int getCount() {
		return routes.size();
	}

	@Override
	public Object getItem(int position) {
		return routes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the route's own id rather than the list position.
		return routes.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Route route = routes.get(position);
		RouteHolder holder = null;
		// A recycled row built for a different route is dropped, so each row view keeps belonging
		// to one route id.
		if (convertView != null){
			holder = (RouteHolder)convertView.getTag();
			if (holder != null && holder.routeId != route.getId()){
				convertView = null;
			}
		}
		// Also inflates when the recycled row carries no holder tag at all.
		if (convertView == null || convertView.getTag() == null){
			convertView = inflater.inflate(R.layout.list_item_route_full, null);
			holder = new RouteHolder();
			holder.routeId = route.getId();
			holder.typeImage = (ImageView) convertView.findViewById(R.id.imgType);
			holder.nameText = (TextView) convertView.findViewById(R.id.txtName);
			holder.lengthText = (TextView) convertView.findViewById(R.id.txtLength);
			holder.timeText = (TextView) convertView.findViewById(R.id.txtTime);
			holder.checkedIcon = (ImageView) convertView.findViewById(R.id.imgChecked);
			holder.viewIcon = (ImageView) convertView.findViewById(R.id.imgView);
			holder.colorIcon = (ImageView) convertView.findViewById(R.id.imgColor);
			holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.imgFavorite);
			holder.menuIcon = (ImageView)convertView.findViewById(R.id.imgMenu);
			holder.infoIcon = (ImageView) convertView.findViewById(R.id.imgInfo);
			convertView.setTag(holder);
		}
		holder.typeImage.setBackgroundResource(route.getType().getIconRes());
		holder.nameText.setText(route.getName());
		holder.colorIcon.setBackgroundColor(route.getColor());
		holder.lengthText.setText(TrackingData.formatLongDistance(route.getLength()));
		holder.timeText.setText(formatAscent(route.getDuration()));
		holder.checkedIcon.setImageResource(route.isChecked() ? R.drawable.ic_btn_check_on : R.drawable.ic_btn_check_off);
		// Listeners are set again on every bind so they capture this call's position and route
		// rather than those of an earlier use of the row.
		holder.checkedIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dispatchChecked(position);
			}
		});
		holder.viewIcon.setImageResource(route.isVisible() ? R.drawable.ic_btn_show : R.drawable.ic_btn_hide);
		holder.viewIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dispatchVisibility(position);
			}
		});
		holder.favoriteIcon.setImageResource(route.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);
		// Layouts without a menu button use separate info and favorite buttons
		if (holder.menuIcon == null){
			holder.infoIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dispatchLocation(route, position);
				}
			});
			holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleFavorite(route);
				}
			});
		}
		else {
			// RouteMenuListener keeps the adapter, route and position so its menu items can call
			// toggleFavorite and dispatchLocation later.
			holder.menuIcon.setOnClickListener(new RouteMenuListener(this,route, position));
		}
		return convertView;
	}

	public RouteLoader getRoutes() {
		return routes;
	}

	/**
	 * Holds the lock on the route list during both the search and the removal; only the first
	 * matching route is removed, and an unknown id leaves the list and views untouched.
	 */
	public void removeRoute(long routeId) {
		synchronized(routes){
			int index = -1;
			for (int i = 0; i < routes.size(); i++){
				if (routes.get(i).getId() == routeId){
					index = i;
					break;
				}
			}
			if (index < 0)
				return;
			routes.remove(index);
			super.notifyDataSetChanged();
		}
	}

	public void setRouteListener(RouteActionListener listener){
		this.routeListener = listener;
	}
	
	/**
	 * Receives the route and its list position when the info button or the popup's center item is
	 * chosen.
	 */
	public interface RouteActionListener {
		void onLocationCenter(Route route, int position);
	}
}
