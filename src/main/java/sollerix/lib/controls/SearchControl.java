/*
 * Inflates control_search, which has a message label set through setText and a stop button. A
 * click on the button calls the registered StopListener after a 250 ms delay; with no listener the
 * click has no effect.
 */
package sollerix.lib.controls;

import sollerix.lib.R;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SearchControl extends FrameLayout {
    private StopListener stopListener;
    private TextView messageView;

    public interface StopListener {
        void onStop();
    }

    public SearchControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public SearchControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.control_search, this);

        messageView = (TextView)view.findViewById(R.id.lblMessage);

        View v = view.findViewById(R.id.btnStopSearch);
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyStop();
            }
        });
    }

    /**
     * Schedules onStop on a Handler bound to the calling thread's looper, which for a click is the
     * UI thread, with a 250 ms delay.
     */
    private void notifyStop() {
        if (stopListener == null) {
            return;
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopListener.onStop();
            }
        }, 250);
    }

    /**
     * Replaces any previous listener; passing null turns the stop callback off.
     */
    public void setOnStopListener(StopListener stopListener) {
        this.stopListener = stopListener;
    }

    public void setText(String text) {
        this.messageView.setText(text);
    }
}
