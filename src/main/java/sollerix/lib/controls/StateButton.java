/*
 * An image button that shows checked and disabled looks through custom drawable states. setChecked
 * and setEnabled store flags and call refreshDrawableState, which makes the platform call
 * onCreateDrawableState; that merges the matching custom state into the state array the background
 * drawable reads.
 */
package sollerix.lib.controls;

import sollerix.lib.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class StateButton extends ImageView {
    private static final int[] disabledState = { R.attr.state_button_disabled };
    private static final int[] checkedState = { R.attr.state_button_checked };

    private boolean checked = false;
    private boolean enabled = true;

    public StateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBackground();
    }

    public StateButton(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        applyBackground();
    }

    private void applyBackground() {
        // The layout editor gets a plain translucent colour instead of the state drawable
        // resource.
        if (super.isInEditMode()) {
            super.setBackgroundColor(0x55000000);
        } else {
            super.setBackgroundResource(R.drawable.state_button_background);
        }
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved because at most one custom state is merged; disabled takes
        // precedence over checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (enabled) {
            if (checked) {
                mergeDrawableStates(drawableState, checkedState);
            }
        } else {
            mergeDrawableStates(drawableState, disabledState);
        }

        return drawableState;
    }

    public void setChecked(boolean checked) {
        // A disabled button can never be checked.
        this.checked = enabled == false ? false : checked;
        refreshDrawableState();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.enabled = enabled;
        // Disabling also clears the checked flag, so re-enabling shows the button unchecked.
        checked = enabled == false ? false : checked;

        refreshDrawableState();
    }
}
