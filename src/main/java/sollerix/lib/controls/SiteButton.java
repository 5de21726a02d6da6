/*
 * A compound button inflated from a layout, holding an icon, a name and a visibility toggle.
 * setValue fills the icon and name from a region or a site entry. The toggle reports the requested
 * visibility to a listener without changing anything itself.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.sites.Region2;
import sollerix.lib.sites.SiteEntry;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class SiteButton extends FrameLayout {

	/**
	 * @return false by default, true once a value was set with setValue(Region2).
	 */
	public boolean hasValue(){
		return this.hasValueFlag;
	}

	/**
	 * Set only by the Region2 overload of setValue; the SiteEntry overload leaves it as it was.
	 */
	private boolean hasValueFlag;

	/**
	 * Id of the shown value.
	 */
	private long localId;

	/**
	 * Returns 0 until setValue is called. After the SiteEntry overload it holds the entry's
	 * subtype, not an id.
	 */
	public long getLocalId(){
		return this.localId;
	}

	/**
	 * The client sets the image and text of the button in this property.
	 * @param r The value to show.
	 */
	public void setValue(Region2 r){
		long id = r.getId();
		this.localId = id;
		this.hasValueFlag = true;
		// The views are null-checked because findViewById returns null when the layout lacks that
		// id.
		if (this.nameView != null){
			this.nameView.setText(r.getName());
	    }

		if (this.siteIcon != null) {
			this.siteIcon.setImageDrawable(r.getDrawable());
	    }
	}

	public void setValue(SiteEntry e) {
		long id = e.getSubType();
		this.localId = id;
		if (this.nameView != null){
			this.nameView.setText(e.getName());
	    }
		if (this.siteIcon != null) {
			this.siteIcon.setImageDrawable(e.getIcon());
	    }
	}

	private TextView nameView;

	private ImageView siteIcon;

	private ImageView toggleIcon;

	private SiteButtonEventListener eventListener;

	public void setSiteButtonEventListener(SiteButtonEventListener eventListener) {
		this.eventListener = eventListener;
	}

	/**
	 * Last value passed to setVisible; false until then.
	 */
	private boolean visible;

	public SiteButton(Context context) {
		super(context);
		initViews(context);
	}

	public SiteButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public SiteButton(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		initViews(context);
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		// toggleIcon is set by initViews, which every constructor runs.
		this.toggleIcon.setImageResource(visible ? R.drawable.ic_btn_show : R.drawable.ic_btn_hide);
	}

	private void initViews(Context context){
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the layout's views as children of this
		// FrameLayout.
		View view = inflater.inflate(R.layout.control_site_button, this);

		this.siteIcon = (ImageView)view.findViewById(R.id.imgSite);
		ImageView toggleIcon = (ImageView)view.findViewById(R.id.imgView);
		this.toggleIcon = toggleIcon;

		toggleIcon.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				onToggleClicked(); 
			} 
		});

		this.nameView = (TextView)view.findViewById(R.id.txtName);
	}

	private void onToggleClicked() {
		if (this.eventListener == null){
			return;
		}

		// Reports the opposite of the current state. The flag and the icon change only if
		// setVisible is then called.
		this.eventListener.onVisibilityChanged(this, !this.visible);
	}

	/**
	 * Notified when the visibility toggle of a button is clicked.
	 */
	public interface SiteButtonEventListener {
		void onVisibilityChanged(SiteButton b, boolean visible);
	}
}
