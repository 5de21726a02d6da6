/*
 * A status panel that inflates its own layout, pins it to the vertical centre and end edge of the
 * parent, and shows a speed value passed in by its caller. updateSpeed converts the value through
 * TrackingData, formats it with one decimal place in the default locale and appends the unit text.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.NumberFormat;

/**
 * Shows the current speed status.
 */
public class StatusStatistics extends RelativeLayout {
    private TextView speedText;

    /**
     * Created once in initViews; its fraction digits are set again on every update by
     * setNumberFormating.
     */
    private NumberFormat numberFormat;

    /**
     * Constructor
     *
     * @param context
     * @param attrs
     */
    public StatusStatistics(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context, attrs);
    }

    /**
     * Constructor
     *
     * @param context
     * @param attrs
     * @param defaultStyle
     */
    public StatusStatistics(Context context, AttributeSet attrs,
                            int defaultStyle) {
        super(context, attrs, defaultStyle);

        initViews(context, attrs);
    }

    /**
     * initViews inflates the layout and sets up the speed control.
     *
     * @param context
     */
    @SuppressLint("InlinedApi")
    private void initViews(Context context, AttributeSet attrs) {
        LayoutInflater layoutInflater;
        RelativeLayout.LayoutParams layoutParams;
        View relativeLayoutView;

        numberFormat = NumberFormat.getInstance();

        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        relativeLayoutView = layoutInflater.inflate(R.layout.controls_statistics, this,
                true);

        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        // ALIGN_PARENT_END is used only above JELLY_BEAN; older levels fall back to
        // ALIGN_PARENT_RIGHT.
        layoutParams.addRule(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN ?
                RelativeLayout.ALIGN_PARENT_END : RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        relativeLayoutView.setLayoutParams(layoutParams);

        speedText = (TextView) relativeLayoutView
                .findViewById(R.id.txtStatusSpeed);

    }

    private void setNumberFormating(int decimals) {
        // Setting both minimum and maximum fixes the digit count, so with one decimal 3 pads to
        // 3.0 and 12.34 rounds to 12.3 where the locale uses a point.
        numberFormat.setMinimumFractionDigits(decimals);
        numberFormat.setMaximumFractionDigits(decimals);
    }

    /**
     * Sets stats for speedText.
     *
     * @param trackPoint Recent new FIX
     * @param speedAverage Speed to display
     */
    public void updateSpeed(TrackPoint trackPoint, float speedAverage) {
        // The fix itself is not read; a null fix only stops the update, and speedAverage is the
        // value shown.
        if (trackPoint == null) {
            return;
        }

        setNumberFormating(1);
        speedText.setText(numberFormat.format(TrackingData
                .convertSpeed(speedAverage)) + TrackingData.getSpeedUnit());
    }
}
