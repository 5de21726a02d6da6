/*
 * Lets the user pick a color by hue, saturation and brightness and reports the choice to a
 * ColorPickerListener. A caller sets the starting color through presentColor or
 * presentColorOptions before the dialog is built. onCreateDialog inflates the layout, wires the
 * hue picker and two seek bars, and loads the color with setColor. All three controls write into
 * the shared hsv array, which feeds the preview swatch, the confirmed color and the saved state.
 * OK reports the color, Cancel closes without a callback, and Reset appears only when the dialog
 * was made resettable.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.controls.ColorPicker;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

public class ColorPickerDialog extends DialogFragment {

	public interface ColorPickerListener {
		public void onColorConfirmed(int color);
		public void onColorReset();
	}
	
    private ColorPicker colorPicker;
    private ImageView oldColorView;
    private ImageView currentColorView;
    private SeekBar saturationBar;
    private SeekBar brightnessBar;
    /**
     * Current color as hue (0 to 360), saturation and value (both 0 to 1); each control overwrites
     * only its own slot.
     */
    private float[] hsv;
    /**
     * Integer.MAX_VALUE marks that presentColorOptions has not run, which onCreateDialog takes as
     * the sign to read its values back from the saved bundle.
     */
    private int originalColor = Integer.MAX_VALUE;
    private int currentColor;
    private boolean resettable;
    
    private ColorPickerListener listener;
    
	private void updateBrightness(int progress) {
		// Progress is divided by 100, so progress 75 gives a value of 0.75.
		hsv[2] = (float) progress / 100;
		currentColorView.setBackgroundColor(Color.HSVToColor(hsv));
	}

	private void updateHue(int color) {
	    // Only the hue of the picker's color is taken; saturation and brightness keep what the
	    // seek bars set. For example, a picked pure green contributes hue 120 while hsv keeps its
	    // own slots 1 and 2.
	    float[] selectedHSV = new float[3];
	    Color.colorToHSV(color, selectedHSV);
	    hsv[0] = selectedHSV[0];
		currentColorView.setBackgroundColor(Color.HSVToColor(hsv));
	}

	private void updateSaturation(int progress) {
		hsv[1] = (float) progress / 100;
		currentColorView.setBackgroundColor(Color.HSVToColor(hsv));
	}	
	
	/**
	 * The listener decides what a reset means; the dialog only reports it and closes.
	 */
	private void resetColor() {
		if (listener != null) listener.onColorReset();
		getDialog().dismiss();
	}
	
	private void confirmColor() {
		// The reported color is rebuilt from hsv, so it reflects all three controls rather than
		// only the last picked hue.
		if (listener != null) listener.onColorConfirmed(Color.HSVToColor(hsv));
		getDialog().dismiss();
	}
	
	private void setColor(int color) {
		float[] hsvOriginal = new float[3];
		Color.colorToHSV(color, hsvOriginal);
		// The field now holds the full color, while the local array below shadows it with the same
		// hue at full saturation and brightness, which is what the hue picker is given.
		hsv = hsvOriginal;
		float[] hsv = new float[3];
		hsv[0] = hsvOriginal[0];
		hsv[1] = 1f;
		hsv[2] = 1f;
		colorPicker.setColor(Color.HSVToColor(hsv));
		// setProgress can fire the seek bar listeners, which write the truncated value back into
		// hsv; a saturation of 0.567 becomes progress 56 and then 0.56.
		saturationBar.setProgress((int) (hsvOriginal[1] * 100));
		brightnessBar.setProgress((int) (hsvOriginal[2] * 100));
		currentColorView.setBackgroundColor(color);
	}
	
    // Saved instance state keys
    private final String colorNameKey = "colorName";
    private final String currentColorKey = "currentColor";
    private final String originalColorKey = "originalColor";
    private final String resettableKey = "resettable";
    private String colorName;
    
    public void setListener(ColorPickerListener aListener) {
    	listener = aListener;
    }
    
	public void presentColor(Context context, int color) {
		presentColorOptions(context, color, false);
	}
	
	/**
	 * Must run before the dialog is created, because onCreateDialog reads these fields; setting
	 * originalColor also clears the sentinel so the bundle is not consulted.
	 */
	public void presentColorOptions(Context context, int color, boolean aResettable) {
		originalColor = color;
		currentColor = color;
		resettable = aResettable;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
	        // A host activity that implements the listener replaces one given earlier through
	        // setListener.
	        if (activity instanceof ColorPickerListener) {
	        	listener = (ColorPickerListener) activity;
	        }
		} catch (ClassCastException e) {
		}
	}

	@Override 
	public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder;
        View view;
        View titleView;
		
        // Restore state
        Activity activity = super.getActivity();
        // A sentinel that is still set means the fragment was recreated rather than configured, so
        // the values come from the bundle written by onSaveInstanceState; a missing original color
        // falls back to the current one.
        if (originalColor == Integer.MAX_VALUE) {
	        colorName = savedInstanceState.getString(colorNameKey);
	        currentColor = savedInstanceState.getInt(currentColorKey, 0);
	        originalColor = savedInstanceState.getInt(originalColorKey, currentColor);
	        resettable = savedInstanceState.getBoolean(resettableKey, false);
        }
        
        // Create view
        LayoutInflater inflater = LayoutInflater.from(activity);
    	view = inflater.inflate(R.layout.dialog_color, null);
        
    	// Get controls
    	colorPicker = (ColorPicker) view.findViewById(R.id.colorPicker);
    	colorPicker.setOnColorChange(new ColorPicker.OnColorChangeListener() {
			@Override
			public void onColorChanged(int pColor) {
				updateHue(pColor);
			}
    	});
    	saturationBar = (SeekBar) view.findViewById(R.id.seekBarSaturation);
        saturationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateSaturation(progress);
			}
        });
        brightnessBar = (SeekBar) view.findViewById(R.id.seekBarBrightness);
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateBrightness(progress);						
			}
        });
        oldColorView = (ImageView) view.findViewById(R.id.imgColorOld);
        // The old swatch keeps showing the starting color, and tapping it loads that color back
        // into all controls.
        oldColorView.setBackgroundColor(originalColor);
        oldColorView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setColor(originalColor);
			}
        });
        
        currentColorView = (ImageView) view.findViewById(R.id.imgColorCurrent);
        
        currentColorView.setBackgroundColor(currentColor);
        // The color is loaded last, so every control and listener exists before setProgress can
        // trigger updates.
        setColor(currentColor);
    	
    	// Create dialog
        builder = new AlertDialog.Builder(activity);
		builder.setView(view)
    	       .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
    	           @Override
				public void onClick(DialogInterface dialog, int id) {
    	        	   confirmColor();
    	           }
    	       }).setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
    	           @Override
				public void onClick(DialogInterface dialog, int id) {
    	        	   // Cancel closes without calling the listener, so the caller keeps its
    	        	   // previous color.
    	        	   ColorPickerDialog.this.getDialog().cancel();
    	           }
    	       });
		if (resettable) {
			builder.setNeutralButton(R.string.btn_reset, new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	        	   resetColor();
	    	           }
	    	       });
		}
        
        // Title
		titleView = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, activity.getString(R.string.label_color_picker));
    	builder.setCustomTitle(titleView);
		
		return builder.create();
	}
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	savedInstanceState.putString(colorNameKey, colorName);
    	// The color is saved from hsv rather than currentColor, so adjustments made in the dialog
    	// survive recreation.
    	savedInstanceState.putInt(currentColorKey, Color.HSVToColor(hsv));
    	savedInstanceState.putInt(originalColorKey, originalColor);
    	savedInstanceState.putBoolean(resettableKey, resettable);
        super.onSaveInstanceState(savedInstanceState);
    }
	
}
