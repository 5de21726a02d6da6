/*
 * Edits one route: its name, line width and color can be changed, and the dialog also shows
 * distance, altitude and duration figures. setRoute must be called before the dialog is built,
 * because it loads the points and computes altitude range, ascent, descent and 3D distance into
 * fields that onCreateDialog then formats. Save, cancel, delete and select each report to the
 * RouteListener, which comes from the host activity on attach when it implements the interface, or
 * is set directly. Width and color are written into the route as the user changes them; the name
 * is written only on save.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.text.NumberFormat;

public class RouteEditDialogFragment extends DialogFragment
	implements ColorPickerDialog.ColorPickerListener {

	public static interface RouteListener{
		public void onRouteDeleted(Route track);
		public void onRouteSelected(Route track);
		public void onRouteSaved(Route track, boolean changed);
		public void onRouteCancelled(Route track);
	}
	
	private Activity activity;
	private TextView nameView;
	private TextView sizeView;
	private Route route;
	private ImageView colorView;
	private RouteListener listener;
	/**
	 * Filled by computeTrackStats from setRoute; a missing or empty point list leaves them as they
	 * were, which is zero for a new instance.
	 */
	private double minAltitude;
	private double maxAltitude;
	private double ascent;
	private double descent;
	private double distance3d;
	private boolean nameValid = true;
	
	// altitude range, ascent/descent and the distance including height differences
	private void computeTrackStats(TrackPointList points){
		TrackPoint p, p2;
		double a1, a2;
		float d;
		if(points == null || points.size() == 0) return;
		double delta;
		p = points.get(0);
		// Min and max both start at the first point's altitude, so a single point gives equal
		// values and no ascent or descent.
		minAltitude = maxAltitude = p.getAltitude();
		for(int i = 1, n = points.size(); i < n; i++){
			p2 = points.get(i);
			a1 = p.getAltitude();
			a2 = p2.getAltitude();
			if(a2 > maxAltitude) maxAltitude = a2;
			else if(a2 < minAltitude) minAltitude = a2;
			// Each step compares two consecutive points: a rise adds to ascent and a drop adds its
			// size to descent. For altitudes 100, 130, 110, ascent is 30 and descent is 20.
			delta = a2 - a1;
			if(delta > 0) ascent += delta;
			else if(delta < 0) descent-= delta;
			// The segment joins the horizontal distance d and the height change by Pythagoras.
			// With d = 40 and a rise of 30 the step adds 50, and a flat step adds d unchanged.
			d = p.distanceTo(p2);
			if(delta == 0){
				distance3d += d;
			} else {
				distance3d += (float)Math.sqrt(Math.pow(d, 2) + Math.pow(Math.abs(delta), 2));
			}
			p = p2;
		}
	}
	
	private void onCancelClicked(){
		if(listener!=null) listener.onRouteCancelled(route);
		super.dismiss();
	}
	
	/**
	 * Only opens the confirmation and returns false at once; the delete and the dismiss happen in
	 * onDeleteConfirmed when the user answers yes.
	 */
	private boolean confirmDelete(){
		View titleView = DialogTitles.createTitleView(activity.getLayoutInflater(), R.drawable.ic_launcher, activity.getString(R.string.app_name));
		new AlertDialog.Builder(activity).setCustomTitle(titleView)
		.setMessage(activity.getString(R.string.msg_delete_track, route.getName()))
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				onDeleteConfirmed();
			}
		})
		.setNegativeButton(android.R.string.no, null)
		.show();
		return false;
	}
	
	private void onDeleteConfirmed(){
		if(listener == null) return;
		listener.onRouteDeleted(route);
		super.dismiss();
	}
	
	/**
	 * Splits dur into minutes and remaining seconds for a format with two integer slots. For
	 * example, 125 gives 2 and 5; minutes are not folded into hours, so 3725 gives 62 and 5.
	 */
	private String formatDuration(long dur, String format){
		int sec = (int)(dur % 60);
		int min = (int)(dur / 60);
		return String.format(format, min, sec);
	}
	
	private void onSaveClicked(){
		String name = nameView.getText().toString();
		if(name.length() == 0){
			View titleView = DialogTitles.createTitleView(activity.getLayoutInflater(), R.drawable.ic_launcher, activity.getString(R.string.app_name));
			new AlertDialog.Builder(activity).setCustomTitle(titleView)
				.setMessage(R.string.alert_name)
				.setPositiveButton(android.R.string.ok, null)
				.show();
			// nameValid records whether the last save attempt had a name; onDismiss resets it to
			// true.
			nameValid = false; 
			return;
		}
		nameValid = true;
		route.setName(name);
		if(listener == null) return;
		// The dialog is dismissed before the listener runs, and the route by then carries the new
		// name, width and color.
		super.dismiss();
		listener.onRouteSaved(route, false);
	}
	
	private void showColorPicker(){
		ColorPickerDialog dialog = new ColorPickerDialog();
		dialog.setListener(this);
		dialog.presentColor(activity, route.getColor());
		dialog.show(activity.getFragmentManager(), "ColorChange");
	}
	
	private void setColor(int color){
		route.setColor(color);
		colorView.setImageDrawable(new ColorDrawable(color));
		colorView.invalidate();
	}
	
	private void onSelectTrackClicked(){
		if(!route.isVisible()) route.toggleVisible();
		if(listener != null) listener.onRouteSelected(route);
		super.dismiss();
	}
	
	private void setWidth(int size){
		route.setWidth(size);
		sizeView.setText(String.format(activity.getString(R.string.label_width), route.getWidth()));
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = super.getActivity();
		Shared.lockOrientation(activity);
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(0);
		nf.setMaximumFractionDigits(0);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View contentView = inflater.inflate(R.layout.dialog_route, null);
		nameView = (TextView)contentView.findViewById(R.id.txtName);
		nameView.setText(route.getName());
		SeekBar sizeBar = (SeekBar)contentView.findViewById(R.id.progSize);
		// The seek bar's zero stands for width 5, so a route of width 12 shows progress 7, and
		// dragging to 7 sets width 12.
		sizeBar.setProgress(route.getWidth()-5);
		sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
				if(user){
					setWidth(progress + 5);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
		});
		sizeView = (TextView)contentView.findViewById(R.id.txtSize);
		setWidth(route.getWidth());
		colorView = (ImageView)contentView.findViewById(R.id.imgColor);
		setColor(route.getColor());
		FrameLayout colorFrame = (FrameLayout)contentView.findViewById(R.id.rangeColors);
		colorFrame.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				showColorPicker();
			}
		});
		// All distance and altitude rows share one label format and are rounded to whole numbers
		// by nf; the difference row shows ascent plus descent, the total height climbed and lost.
		String msg = activity.getString(R.string.label_distance);
		((TextView)contentView.findViewById(R.id.txtDist2d)).setText(String.format(msg, nf.format(route.getLength())));
		((TextView)contentView.findViewById(R.id.txtDist3d)).setText(String.format(msg, nf.format(distance3d)));
		((TextView)contentView.findViewById(R.id.txtAltMax)).setText(String.format(msg, nf.format(maxAltitude)));
		((TextView)contentView.findViewById(R.id.txtAltMin)).setText(String.format(msg, nf.format(minAltitude)));
		((TextView)contentView.findViewById(R.id.txtAltAsc)).setText(String.format(msg, nf.format(ascent)));
		((TextView)contentView.findViewById(R.id.txtAltDiff)).setText(String.format(msg, nf.format(ascent + descent)));
		((TextView)contentView.findViewById(R.id.txtAltDesc)).setText(String.format(msg, nf.format(descent)));
		msg = activity.getString(R.string.label_ascent_time);
		((TextView)contentView.findViewById(R.id.txtTimeDur)).setText(formatDuration(route.getDuration(), msg));
		((ImageView)contentView.findViewById(R.id.imgSelectTrack)).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				onSelectTrackClicked();
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(contentView);
		builder.setPositiveButton(R.string.label_ok, null);
		builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onCancelClicked();
			}
		});
		builder.setNeutralButton(R.string.label_delete, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				 confirmDelete();
			}
			
		});
		
		View titleView = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, route.getName());
		builder.setCustomTitle(titleView);
		final AlertDialog dialog = builder.create();
		// Keeps the keyboard hidden when the dialog opens, even though the name field is editable.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		dialog.setOnShowListener(new DialogInterface.OnShowListener(){

			@Override
			public void onShow(final DialogInterface dialogInterface) {
				final AlertDialog dialog = (AlertDialog)dialogInterface;
				// Replacing the button listeners after show stops AlertDialog from closing on its
				// own, so an empty name can keep the dialog open for correction.
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						onSaveClicked();
					}
					
				});
				dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// confirmDelete always returns false, so this handler never dismisses; the
						// dialog stays up behind the confirmation.
						if(confirmDelete()){
							dialogInterface.dismiss();
						}
					}
					
				});
			}
			
		});
		return dialog;
	}
	
	public void setListener(RouteListener listener){
		this.listener = listener;
	}
	
	public void setRoute(Route route){
		this.route = route;
		if(route == null) return;
		route.loadPoints();
		computeTrackStats(route.getPoints());
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		try{
			// A host activity that does not implement RouteListener leaves the field unchanged, so
			// a listener given through setListener is kept.
			this.listener = (RouteListener)activity;
		} catch (ClassCastException e){
		}
	}

	@Override
	public void onColorConfirmed(int color) {
		setColor(color);
	}

	@Override
	public void onColorReset() {
	}
	
	@Override
	public void onDismiss(DialogInterface dialog){
		nameValid = true;
		Shared.applyAutoOrientation(activity);
		super.onDismiss(dialog);
	}
}
