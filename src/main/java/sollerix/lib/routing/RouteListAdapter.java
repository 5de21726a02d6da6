/*
 * Backs a list view with the routes held by a RouteLoader, one row per route showing the route
 * type's icon, label and color, its formatted length and its duration. Rows are built in getView,
 * which reuses a recycled view only when its holder was made for the same position, so child views
 * are looked up once per row and then only refilled.
 */
package sollerix.lib.routing;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackingData;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class RouteListAdapter extends BaseAdapter
{
	private RouteLoader routes;
	private LayoutInflater inflater;
	private String timeFormat;
	
	@SuppressLint("InflateParams")
	public RouteListAdapter(Context context, RouteLoader routeList)
	{
		inflater = LayoutInflater.from(context);
		routes = routeList;
		// Format string that formatTime fills with minutes first, then seconds.
		timeFormat = context.getString(R.string.label_ascent_time);	
	}
	
	private String formatTime(long seconds)
	{
		// Splits a duration in seconds into whole minutes and leftover seconds; minutes are not
		// wrapped at an hour, so 3725 gives 62 and 5.
		int second = (int)(seconds%60);
		int minute = (int)(seconds/60);
		return String.format(timeFormat, minute, second);		
	}
	
	@Override
	public int getCount()
	{
		return routes.size();
	}

	@Override
	public Object getItem(int position)
	{
		return routes.get(position);	
	}

	@Override
	public long getItemId(int position)
	{		
		// The position doubles as the id, so a route's id shifts if the list content changes.
		return position;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		RouteViewHolder holder;
		Route route = routes.get(position);
		
		if (convertView != null)
		{
			holder = (RouteViewHolder)convertView.getTag();
			// A recycled view is dropped, and a new one inflated below, when its tag holds no
			// holder or a holder from another position.
			if (holder == null || holder.position != position)
				convertView = null; 
		}
		else
			holder = null;

		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.list_item_route, null);
			holder = new RouteViewHolder();
			holder.position = position;
			holder.typeIcon =(ImageView)convertView.findViewById(R.id.imgType);
			holder.nameView = (TextView)convertView.findViewById(R.id.txtName);
			holder.lengthView = (TextView)convertView.findViewById(R.id.txtLength);
			holder.timeView = (TextView)convertView.findViewById(R.id.txtTime);	
			convertView.setTag(holder);
		}		

		// Fields are refilled on every call, for new and reused rows alike.
		holder.typeIcon.setBackgroundResource(route.getType().getIconRes());		
		holder.nameView.setText(route.getType().getLabelRes());
		holder.nameView.setTextColor(route.getType().getColor());
		holder.lengthView.setText(TrackingData.formatLongDistance(route.getLength()));
		holder.timeView.setText(formatTime(route.getDuration()));
		return convertView;
	}
	
	private class RouteViewHolder 
	{
		int position;
		TextView nameView;
		TextView lengthView;
		TextView timeView;
		ImageView typeIcon;
	}
}
