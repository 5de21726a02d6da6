/*
 * Binds a SignsData list to list rows and chooses one of two row layouts per item. Work-type signs
 * get an SVG icon and a title chosen from their order; other signs get a fixed icon with title and
 * description. Each row view carries a SignViewHolder tag and is reused only for the position it
 * was built for. Row taps go through fireClick to the optional SignClickListener as the row
 * position.
 */
package sollerix.lib.signs.data;

import sollerix.lib.R;
import sollerix.lib.maps.layers.SvgBitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SignsAdapter extends BaseAdapter {
	
	//region Interfaces
	
	public interface SignClickListener {
		void onSignClick(int position);
	}
	
	//endregion

	//region Private members
	
	private Context context;
	private LayoutInflater inflater;
	private SignsData signs;
	private SignClickListener listener;
	
	//endregion
	
	//region Constructor

	public SignsAdapter(Context context, SignsData signs) {
		
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.signs = signs;
	}
	
	//endregion
	
	//region Private methods
	
	private void fireClick(int position) {
		
		// Taps before setListener is called, or after it is set to null, are dropped.
		if(listener == null) return;
		listener.onSignClick(position);
	}
	
	//endregion
	
	//region Public methods
	
	public void setListener(SignClickListener listener) {
		
		this.listener = listener;
	}
	
	//endregion
	
	//region Overriden methods
	
	@Override
	public int getCount() {
		
		return signs.size();
	}

	@Override
	public Object getItem(int position) {

		return signs.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		// Ids are plain positions, so an item's id shifts when items before it are inserted or
		// removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		SignsData.Item item = signs.get(position);
		
		SignViewHolder data = null;
		
		// A recycled view is kept only when its holder was built for this same position. Any other
		// view is discarded and inflated anew, so work and non-work layouts are never mixed.
		if (convertView != null) {
			
			data = (SignViewHolder) convertView.getTag();
			
			if (data.position != position)
				convertView = null;
		}
			
		if (convertView == null){
			
			convertView = inflater.inflate(item.getType() == SignsData.SignType.Work ? R.layout.list_item_workitem_simple : R.layout.list_item_sign_simple, null);
			
			data = new SignViewHolder();
			data.position  = position;
			data.image     = (ImageView) convertView.findViewById(R.id.img);
			data.title     = (TextView)  convertView.findViewById(R.id.txt);
			data.subtitle  = (TextView)  convertView.findViewById(R.id.name);
			
			convertView.setTag(data);
		}
		
		if (item.getType() == SignsData.SignType.Work) {
			
			// For work signs the subtitle is used as the asset path of the SVG icon, drawn at
			// medium size.
			Bitmap bmp = SvgBitmap.bitmapFromAsset(item.getSubtitle(), SvgBitmap.ViewType.Medium);
			data.image.setImageBitmap(bmp);
			int titleResId;
			
			// Orders 1 to 4 pick specific labels, and any other order falls back to the network
			// label. For example, order 7 or 0 shows label_sign_network.
			switch(item.getOrder()) {
					
				case 1:  titleResId = R.string.label_sign_areal;     break;
				case 2:  titleResId = R.string.label_sign_route;     break;
				case 3:  titleResId = R.string.label_sign_labeling;  break;
				case 4:  titleResId = R.string.label_sign_nature;    break;					
				default: titleResId = R.string.label_sign_network;
			}
			
			data.title.setText(titleResId);
			data.subtitle.setText(item.getTitle());
		} 
		else {
			
			data.image.setImageResource(R.drawable.ic_sign);
			data.title.setText(item.getTitle());
			data.subtitle.setText(item.getDescription());
		}
		
		// A new listener is set on every bind so the tap reports the position this view now shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				fireClick(position);
			}
		});

		return convertView;
	}
	
	//endregion

	//region Private classes
	
	private class SignViewHolder {
		
		public int position;
		public ImageView image;
		public TextView title;
		public TextView subtitle;
	}
	
	//endregion
}
