/*
 * Copies the screen's DisplayMetrics from the context's resources once, at construction, and
 * serves the copied values through getters. The matching density enum and the longer and shorter
 * sides are derived at the same time.
 */
package sollerix.lib.controls;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class DisplayInfo {

	public enum DensityTypeEnum {
		
		Normal		(DisplayMetrics.DENSITY_DEFAULT),
		Low			(DisplayMetrics.DENSITY_LOW),
		Medium		(DisplayMetrics.DENSITY_MEDIUM),
		High		(DisplayMetrics.DENSITY_HIGH),
		XHigh		(DisplayMetrics.DENSITY_XHIGH);
		
		private int dpi;
		
		DensityTypeEnum(int dpi) {
			this.dpi = dpi;
		}
		
		/**
		 * Exact match on densityDpi in declaration order, falling back to Normal. DENSITY_DEFAULT
		 * and DENSITY_MEDIUM are both 160, so 160 dpi yields Normal, which is declared first.
		 */
		public static DensityTypeEnum fromDpi(int dpi) {
			for (DensityTypeEnum type:DensityTypeEnum.values()) if (type.getDpi()==dpi) return type;
			return Normal;
		}
		
		public int getDpi() {
			return dpi;
		}
	}
	
	private int screenWidth;
	private int screenHeight;
	private int longerSide;
	private int shorterSide;
	
	private float density;
	private float densityDpi;
	private float scaledDensity;
	private float xdpi;
	private float ydpi;
	
	private DensityTypeEnum densityType = DensityTypeEnum.Normal;
	
	public DisplayInfo(Context context) {
		
		Resources res = context.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		this.densityType = DensityTypeEnum.fromDpi(dm.densityDpi);

		this.screenWidth = dm.widthPixels;
		this.screenHeight = dm.heightPixels;
		this.density = dm.density;
		this.densityDpi = dm.densityDpi;
		this.scaledDensity = dm.scaledDensity;
		this.xdpi = dm.xdpi;
		this.ydpi = dm.ydpi;
		
		// Orders the sides regardless of orientation; a square screen puts the height in
		// longerSide.
		if (screenWidth>screenHeight) {
			this.longerSide = screenWidth;
			this.shorterSide = screenHeight;
		} else {
			this.longerSide = screenHeight;
			this.shorterSide = screenWidth;
		}
		
	}

	public float getDensity() {
		return density;
	}

	public float getDensityDpi() {
		return densityDpi;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public float getScaledDensity() {
		return scaledDensity;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public float getXdpi() {
		return xdpi;
	}

	public float getYdpi() {
		return ydpi;
	}
	
	
	
	
	
}
