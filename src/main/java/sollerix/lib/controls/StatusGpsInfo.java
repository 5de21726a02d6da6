/*
 * A status panel that inflates its own layout and then takes three kinds of update from its
 * callers. setStatus turns a fix's bearing into a compass label and rotates the direction control.
 * setStatusNmea picks a signal icon from the PDOP value, and setStatusSatellites shows used versus
 * visible satellites. Each setter writes only to child views found once in initViews, which both
 * constructors call, so the views exist before any update.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.gps.GpsTracker;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.tracking.TrackPoint;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Displays GPS status controls: the number of GPS satellites used in the
 * current fix, the position dilution of precision (PDOP) and a compass
 * direction.
 */
public class StatusGpsInfo extends RelativeLayout {
    private TextView satellitesText;
    private ImageView satellitesIcon;

    private DirectionControl directionControl;
    private TextView directionText;

    private TextView pdopText;
    private ImageView pdopIcon;

    /**
     * Kept so setStatusNmea can resolve drawables by name at run time.
     */
    private String packageName;
    /**
     * Holds the last bearing received; it stays zero until a fix with a bearing arrives.
     */
    private float bearing = 0f;

    public StatusGpsInfo(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context, attrs);
    }

    public StatusGpsInfo(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);

        initViews(context, attrs);
    }

    /**
     * Initializes the controls shown on the view.
     *
     * @param context
     *            Application Context
     * @param atters
     *            Initial attribute set
     */
    @SuppressLint("InlinedApi")
    private void initViews(Context context, AttributeSet atters) {
        LayoutInflater layoutInflater;
        RelativeLayout.LayoutParams layoutParams;
        View relativeLayoutView;

        packageName = context.getPackageName();
        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the layout becomes children of this panel and the call returns
        // this panel, so the lookups and layout params below apply to it.
        relativeLayoutView = layoutInflater.inflate(R.layout.controls_gps_info, this,
                true);

        layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // The panel is centred vertically and pinned to the parent's end edge.
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        // ALIGN_PARENT_END exists only from API 17, which is the first level above JELLY_BEAN; older
        // devices use ALIGN_PARENT_RIGHT.
        layoutParams.addRule(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN ?
                RelativeLayout.ALIGN_PARENT_END : RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        relativeLayoutView.setLayoutParams(layoutParams);

        // Number of GPS satellites used in the current fix
        satellitesIcon = ((ImageView) relativeLayoutView
                .findViewById(R.id.imgSatellites));
        satellitesText = ((TextView) relativeLayoutView
                .findViewById(R.id.txtStatusSatellites));

        // Position dilution of precision
        pdopIcon = ((ImageView) relativeLayoutView.findViewById(R.id.imgPdop));
        pdopText = ((TextView) relativeLayoutView
                .findViewById(R.id.txtStatusPdop));

        // Compass
        directionControl = ((DirectionControl) relativeLayoutView
                .findViewById(R.id.imgStatusDirections));
        directionText = (TextView) relativeLayoutView
                .findViewById(R.id.txtStatusDirections);
    }

    /**
     * Sets the direction control.
     *
     * @param trackPoint
     *            The most recent GPS FIX
     */
    public void setStatus(TrackPoint trackPoint) {
        // A null fix leaves every control unchanged.
        if (trackPoint == null) {
            return;
        }

        if (trackPoint.hasBearing()) {
            int directionId;
            float bearing, divider = 22.5f;

            bearing = trackPoint.getBearing();
            // Sets StatusGpsInfo.bearing
            this.bearing = bearing;

            // Sixteen compass sectors of 22.5 degrees, centred on each direction
            if (bearing < divider / 2) {
                // Worked example: bearing 30 is not below 11.25 but is below 33.75, so it gets
                // label 2.
                directionId = R.string.label_direction_1;
            } else if (bearing < (divider * 3) / 2) {
                directionId = R.string.label_direction_2;
            } else if (bearing < (divider * 5) / 2) {
                directionId = R.string.label_direction_3;
            } else if (bearing < (divider * 7) / 2) {
                directionId = R.string.label_direction_4;
            } else if (bearing < (divider * 9) / 2) {
                directionId = R.string.label_direction_5;
            } else if (bearing < (divider * 11) / 2) {
                directionId = R.string.label_direction_6;
            } else if (bearing < (divider * 13) / 2) {
                directionId = R.string.label_direction_7;
            } else if (bearing < (divider * 15) / 2) {
                directionId = R.string.label_direction_8;
            } else if (bearing < (divider * 17) / 2) {
                directionId = R.string.label_direction_9;
            } else if (bearing < (divider * 19) / 2) {
                directionId = R.string.label_direction_10;
            } else if (bearing < (divider * 21) / 2) {
                directionId = R.string.label_direction_11;
            } else if (bearing < (divider * 23) / 2) {
                directionId = R.string.label_direction_12;
            } else if (bearing < (divider * 25) / 2) {
                directionId = R.string.label_direction_13;
            } else if (bearing < (divider * 27) / 2) {
                directionId = R.string.label_direction_14;
            } else if (bearing < (divider * 29) / 2) {
                directionId = R.string.label_direction_15;
            } else if (bearing < (divider * 31) / 2) {
                directionId = R.string.label_direction_16;
            } else {
                // Bearings from 348.75 upward wrap round to the first label, the same as those
                // below 11.25.
                directionId = R.string.label_direction_1;
            }

            directionControl.setOrientation(bearing);
            directionText.setText(directionId);
        } else {
            // Without a bearing only the label is cleared; the direction control keeps its last
            // orientation.
            directionText.setText("");
        }
    }

    /**
     * Sets the position dilution of precision.
     *
     * @param gpsFix
     *            The most recent GPS FIX
     */
    public void setStatusNmea(GpsTracker.GpsFix gpsFix) {
        double pdop = gpsFix.getPdop();
        // The text always shows the raw PDOP value; hasPdop only affects which icon is chosen.
        String pdopIconName, pdopTextResult = Double.toString(pdop);

        // Lower PDOP means better satellite geometry, so icons step up from 1 to 5 as PDOP falls.
        // For example, 3.2 is above 2 but not above 5 and picks icon 4, and a missing PDOP gets
        // icon 1 like a value above 25.
        if (gpsFix.hasPdop() == false || pdop > 25) {
            pdopIconName = "ic_satellite_" + 1;
        } else if (pdop > 15) {
            pdopIconName = "ic_satellite_" + 2;
        } else if (pdop > 5) {
            pdopIconName = "ic_satellite_" + 3;
        } else if (pdop > 2) {
            pdopIconName = "ic_satellite_" + 4;
        } else {
            pdopIconName = "ic_satellite_" + 5;
        }

        // The drawable id is looked up by name in this app's package, so the five ic_satellite_
        // names must exist as drawable resources.
        pdopIcon.setImageResource(getResources().getIdentifier(pdopIconName, "drawable", packageName));
        pdopText.setText(pdopTextResult);
    }

    /**
     * Sets the GPS satellite status when receiving a new fix to the device.
     *
     * @param satellites
     *            The satelliteList
     */
    public void setStatusSatellites(SatelliteList satellites) {
        // A used count of zero switches to a separate icon; the text reads used over total, for
        // example 7/12.
        satellitesIcon.setImageResource(satellites.getUsedCount() == 0 ? R.drawable.ic_satellite_0
                : R.drawable.ic_satellite_nums);
        satellitesText.setText(satellites.getUsedCount() + "/"
                + satellites.size());
    }
}
