/*
 * Offers the three route types Fastest, Shortest and Hiking, in that order, as rows showing each
 * type's icon and label in its color. It uses the same row reuse as the route list: a recycled
 * view is kept only if its holder was built for the same position, otherwise a fresh row is
 * inflated and its views are cached in a new holder.
 */
package sollerix.lib.routing;

import sollerix.lib.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class RouteTypeAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private Route.RouteType types[];
	
	@SuppressLint("InflateParams")
	public RouteTypeAdapter(Context context)
	{
		inflater = LayoutInflater.from(context);
		// The array order fixes each type's position, which getItem indexes and getItemId returns
		// as the id.
		types = new Route.RouteType[3];
		types[0] = Route.RouteType.Fastest;		
		types[1] = Route.RouteType.Shortest;
		types[2] = Route.RouteType.Hiking;
	}
	
	@Override
	public int getCount()
	{
		return types.length;
	}

	@Override
	public Object getItem(int position)
	{
		return types[position];	
	}

	@Override
	public long getItemId(int position)
	{		
		return position;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		RouteTypeViewHolder holder;
		Route.RouteType type = types[position];			
		
		if (convertView != null)
		{
			holder = (RouteTypeViewHolder)convertView.getTag();
			// Reuse happens only at the same position; any other view is discarded and inflated
			// anew below.
			if (holder == null || holder.position != position)
				convertView = null; 
		}
		else
			holder = null;		

		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.list_item_route_simple, null);
			holder = new RouteTypeViewHolder();
			holder.position = position;
			holder.typeIcon = (ImageView)convertView.findViewById(R.id.imgType);
			holder.nameView = (TextView)convertView.findViewById(R.id.txtName);
			convertView.setTag(holder);
		}

		// Icon, label and color are set on every call, for new and reused rows.
		holder.typeIcon.setBackgroundResource(type.getIconRes());
		holder.nameView.setText(type.getLabelRes());
		holder.nameView.setTextColor(type.getColor());		
		return convertView;
	}
	
	private class RouteTypeViewHolder 
	{
		int position;
		TextView nameView;
		ImageView typeIcon;
	}
}
