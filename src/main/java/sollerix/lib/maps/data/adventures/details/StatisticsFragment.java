/*
 * Fills the statistics tab for an adventure: difficulty, loop type, ascent and descent times, flat
 * and slope-adjusted length, elevation figures, an elevation graph and, depending on the provider,
 * two collapsible legends. onCreateView finds the views, wires the legend toggles and then replays
 * setAdventure, which reads every figure from the Adventure on each call. The legends open and
 * close with height animations whose duration in milliseconds equals the height in dp. The
 * corineAvailable flag is set at each view creation and guards both the legend views and their
 * filling.
 */
package sollerix.lib.maps.data.adventures.details;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.LegentControl;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.tracking.TrackingData;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;

public class StatisticsFragment extends BaseAdventureFragment {

	private Adventure adventure;
	private View rootView;
	private View corineSwitch;
	private LegentControl corineLegend;
	private ImageView corineArrow;
	/**
	 * False when the configured provider is the one type excluded in onCreateView; the legend
	 * fields then stay null.
	 */
	private boolean corineAvailable;
	private View surfaceSwitch;
	private LegentControl surfaceLegend;
	private ImageView surfaceArrow;
	private AdventureGraph graph;
	
	/**
	 * Sums, over consecutive points, the hypotenuse of the horizontal step and the elevation
	 * change, e.g. a step of 30 with an elevation change of 40 adds 50. Each counted point also
	 * gets its horizontal step stored through setDistance, so this call changes the points.
	 */
	private double computeLength3d() {
		double length = 0;
		
		// Read only after the first point has set it, so the starting 0 never enters the sum.
		double lastZ = 0;		
		Point lastPoint = null;
		for (Point point : adventure.getPoints()) {
			if (lastPoint != null) {
				double dx = point.distanceTo(lastPoint);
				if (Double.isNaN(dx)) dx = 0;
				// A NaN or zero step is skipped without moving lastPoint or lastZ, so the next dz
				// is measured from the earlier point.
				if (dx == 0) continue; 
				
				point.setDistance(dx);
	
				double dz = point.getZ() - lastZ;
				
				//hypotenusa
				double a = Math.sqrt(Math.pow(dx, 2) + Math.pow(Math.abs(dz), 2));
				// Each step is rounded to float precision before it is added to the double total.
				length += (float)a;
			}
			lastPoint = point;
			lastZ = point.getZ();
		}
		
		return length;
	}
	
	/**
	 * Splits the minutes into hours and zero-padded minutes, e.g. 125 gives h = 2 and m = "05", so
	 * the result is "2h 05'"; 0 gives an empty string.
	 */
	private String formatDuration(long minutes) {
		if (minutes == 0) return "";
		
		long h = (minutes - (minutes % 60)) / 60;
		String m = Long.toString(minutes - h * 60);
		if (m.length() < 2) m = "0" + m;
		return h +"h " +m +"'";
	}

	private void toggleCorineLegend() {
		// When the flag is false the legend views were never looked up, so the toggle must stop
		// here.
		if (!corineAvailable) return;
		
		if (corineLegend.getVisibility() == View.VISIBLE) {
			corineLegend.setVisibility(View.GONE);
			corineArrow.setImageResource(sollerix.lib.R.drawable.ic_list_expand_off);
			collapseView(corineLegend);
		}
		else {
			expandView(corineLegend);
			corineLegend.setVisibility(View.VISIBLE);
			corineArrow.setImageResource(sollerix.lib.R.drawable.ic_list_expand_on);
		}
	}

	private void toggleSurfaceLegend() {
		// Reached only through the surface switch, which gets a listener only when corineAvailable
		// is true, so these views are set.
		if (surfaceLegend.getVisibility() == View.VISIBLE) {
			surfaceLegend.setVisibility(View.GONE);
			surfaceArrow.setImageResource(sollerix.lib.R.drawable.ic_list_expand_off);
			collapseView(surfaceLegend);
		}
		else {
			expandView(surfaceLegend);
			surfaceLegend.setVisibility(View.VISIBLE);
			surfaceArrow.setImageResource(sollerix.lib.R.drawable.ic_list_expand_on);
		}
	}

	@Override
	public int getTitleRes() {
		return R.string.label_fragment_statistics;
	}

	@Override
	public void setAdventure(Adventure adventure) {
		this.adventure = adventure;
		if (adventure == null) return;

		NumberFormat df = NumberFormat.getInstance();
		df.setMinimumFractionDigits(0);
		df.setMaximumFractionDigits(0);

		TextView txtDifficulty = (TextView)rootView.findViewById(R.id.txtDifficulty);
		// Difficulty is shown out of five, e.g. 3 becomes "3/5".
		txtDifficulty.setText(this.adventure.getDifficulty() +"/5");

		ImageView imgLoop = (ImageView)rootView.findViewById(R.id.imgLoop);
		imgLoop.setImageResource(this.adventure.getLoop() == Adventure.LoopType.Loop ? R.drawable.ic_path_return_loop_dark : R.drawable.ic_path_return_oneway_dark);

		ImageView imgTime = (ImageView)rootView.findViewById(R.id.imgTime);
		TextView txtAscentTime = (TextView)rootView.findViewById(R.id.txtAscentTime);
		// A zero ascent time hides both the icon and the text, so no empty duration is shown.
		if (this.adventure.getAscentTime() == 0) {
			imgTime.setVisibility(View.GONE);
			txtAscentTime.setVisibility(View.GONE);
		}
		else {
			imgTime.setVisibility(View.VISIBLE);
			txtAscentTime.setVisibility(View.VISIBLE);
			txtAscentTime.setText(formatDuration(this.adventure.getAscentTime()));
		}

		ImageView imgTimeBack = (ImageView)rootView.findViewById(R.id.imgTimeBack);
		TextView txtDescentTime = (TextView)rootView.findViewById(R.id.txtDescentTime);
		// The return time is shown only when it is non-zero and differs from the ascent time: 90
		// and 90 show one figure, while 90 and 60 show both.
		if (this.adventure.getAscentTime() == this.adventure.getDescentTime() || this.adventure.getDescentTime() == 0) {
			imgTimeBack.setVisibility(View.GONE);
			txtDescentTime.setVisibility(View.GONE);
		}
		else {
			imgTimeBack.setVisibility(View.VISIBLE);
			txtDescentTime.setVisibility(View.VISIBLE);
			txtDescentTime.setText(formatDuration(this.adventure.getDescentTime()));
		}

		TextView txtDist2d = (TextView)rootView.findViewById(R.id.txtDist2d);
		txtDist2d.setText(TrackingData.formatWholeDistance(this.adventure.getLength()));
		
		TextView txtDist3d = (TextView)rootView.findViewById(R.id.txtDist3d);
		// Computed here from the points, unlike the 2D figure, which is read from the adventure.
		double length3d = computeLength3d();
		txtDist3d.setText(TrackingData.formatWholeDistance(length3d));

		TextView txtEleMax = (TextView)rootView.findViewById(R.id.txtEleMax);
		txtEleMax.setText(TrackingData.formatAltitude(this.adventure.getMaxElevation()));
		
		TextView txtEleMin = (TextView)rootView.findViewById(R.id.txtEleMin);
		txtEleMin.setText(TrackingData.formatAltitude(adventure.getMinElevation()));

		TextView txtEleAsc = (TextView)rootView.findViewById(R.id.txtEleAsc);
		txtEleAsc.setText(TrackingData.formatAltitude(adventure.getAscent()));

		TextView txtEleDesc = (TextView)rootView.findViewById(R.id.txtEleDesc);
		// Descent is shown as a magnitude, and the total adds that magnitude to the ascent, e.g.
		// an ascent of 420 and a descent of -380 give 800.
		txtEleDesc.setText(TrackingData.formatAltitude(Math.abs(adventure.getDescent())));

		TextView txtEleDiff = (TextView)rootView.findViewById(R.id.txtEleDiff);
		txtEleDiff.setText(TrackingData.formatAltitude(this.adventure.getAscent() + Math.abs(this.adventure.getDescent())));
		
		graph.setDrawAll(true);
		graph.applyAdventure(this.adventure, true);

		// The legends are filled only when onCreateView found them.
		if (corineAvailable) {
			corineLegend.setCorine(adventure);
			surfaceLegend.setSurface(adventure);
		}
	}
	
	/**
	 * Shrinks the view linearly from its measured height to zero and sets it GONE on the last
	 * frame; willChangeBounds tells the animation that the layout changes on each frame.
	 */
	public void collapseView(final View v) {
		final int initialHeight = v.getMeasuredHeight();

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
				}
				else {
					ViewGroup.LayoutParams params = v.getLayoutParams();
					params.height = initialHeight - (int)(initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// The duration in ms equals the height in dp, e.g. 300 px at density 2 gives 150 ms; a
		// zero height gives a zero duration.
		int duration = (int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density);
		a.setDuration(duration);
		v.startAnimation(a);
	}

	public void expandView(final View view) {
	    view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    final int targetHeight = view.getMeasuredHeight();

	    // Starting at 1 px rather than 0 keeps the view laid out while it grows; the last frame
	    // restores WRAP_CONTENT so the view can resize to later content.
	    view.getLayoutParams().height = 1;
	    view.setVisibility(View.VISIBLE);
	    Animation a = new Animation()
	    {
	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {
	            view.getLayoutParams().height = interpolatedTime == 1
	                    ? ViewGroup.LayoutParams.WRAP_CONTENT
	                    : (int)(targetHeight * interpolatedTime);
	                view.requestLayout();
	        }

	        @Override
	        public boolean willChangeBounds() {
	            return true;
	        }
	    };

	    // Expansion speed of 1dp/ms
	    a.setDuration((int)(targetHeight / view.getContext().getResources().getDisplayMetrics().density));
	    view.startAnimation(a);
}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_adventure_statistics, container, false);

		// Read at each view creation; this branch decides whether the legend fields are ever
		// assigned.
		corineAvailable = Shared.AppConfig.getProvider() != Shared.ProviderType.Ubicarta;
		if (corineAvailable) {
			corineLegend = (LegentControl)rootView.findViewById(R.id.legendCorine);
			// Each legend starts collapsed with the closed arrow, matching the visibility state
			// that the toggles check.
			corineLegend.setVisibility(View.GONE);
			corineArrow = (ImageView)rootView.findViewById(R.id.imgSwitchCorine);
			corineArrow.setImageResource(sollerix.lib.R.drawable.ic_list_expand_off);
			
			corineSwitch = rootView.findViewById(R.id.switchCorine);
			corineSwitch.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					toggleCorineLegend();
				}
			});
			surfaceLegend = (LegentControl)rootView.findViewById(R.id.legendSurface);
			surfaceLegend.setVisibility(View.GONE);
			surfaceArrow = (ImageView)rootView.findViewById(R.id.imgSwitchSurface);
			surfaceArrow.setImageResource(sollerix.lib.R.drawable.ic_list_expand_off);

			surfaceSwitch = rootView.findViewById(R.id.switchSurface);
			surfaceSwitch.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					toggleSurfaceLegend();
				}
			});
		}
		else {
			rootView.findViewById(R.id.frameCorine).setVisibility(View.GONE);
			rootView.findViewById(R.id.frameSurface).setVisibility(View.GONE);
		}
		
		graph = (AdventureGraph)rootView.findViewById(R.id.adventureGraphBig);

		// Replays the stored adventure now that rootView and graph exist; setAdventure looks up
		// every view through rootView.
		setAdventure(adventure);
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Retained so that the adventure survives configuration changes and is drawn again into
	    // the new views.
	    super.setRetainInstance(true); 
	}
}
