/*
 * Loads trail sign images from the app's "trailsigns" asset folder. loadSigns must run first: it
 * lists every asset named with the "simansi_" prefix, keeps the code that follows the prefix,
 * stores the "no_mark" image as the fallback, and sorts the list with the longest codes first.
 * getSign then opens the PNG for a code and returns that fallback when the code is empty or no
 * image can be read. getSigns returns null until loadSigns has run.
 */
package sollerix.lib.tracking;

import sollerix.lib.AppBase;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class TrailSignLoader {

	private static ArrayList<TrailSign> signs;
	private static Drawable defaultSign;
	
	public static Drawable getSign(String code){
		return loadSign(code, true);
	}

	
	/**
	 * With createIfNull false, a failed load returns null instead of the fallback. A null or empty
	 * code returns defaultSign directly, which is itself null before loadSigns.
	 */
	private static Drawable loadSign(String code, boolean createIfNull){
		Drawable result = null;
		if(code == null || code.length() == 0){
			return defaultSign;
		}
		// dotted signs are stored under the "_simadia" name
		code = code.trim().toLowerCase(Locale.ENGLISH).replace("_dots", "_simadia");
		Resources res = AppBase.getContext().getResources();
		AssetManager assetManager = res.getAssets();
		InputStream in = null;
		try {
			// For example, " Red_Dots" becomes "red_simadia" and opens
			// "trailsigns/simansi_red_simadia.png".
			String signFile = "trailsigns/simansi_" + code + ".png";
			in = assetManager.open(signFile);
			result = Drawable.createFromStream(in, null);
		} catch (Exception e) {
			result = null;
		} finally {
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {}
			}
		}
		if(result == null && createIfNull){
			result = defaultSign;
		}
		return result;
	}

	public static ArrayList<TrailSign> getSigns(){
		return signs;
	}
	
	public static void loadSigns(Context context){
		signs = new ArrayList<TrailSign>();
		Resources res = context.getResources();
		AssetManager assetManager = res.getAssets();
		String[] files = null;
		try {
			files = assetManager.list("trailsigns");
			for(String signFile : files){
				if(signFile.startsWith("simansi_")){
					int i = signFile.lastIndexOf(".");
					String code = signFile;
					if(i > 0){
						code = signFile.substring(0, i);
					}
					// Drops the 8-character "simansi_" prefix, so "simansi_red.png" gives the code
					// "red".
					code = code.substring(8);
					signs.add(new TrailSign(code, signFile));
				}
			}
		} catch (IOException e) {}
		
		// createIfNull is false so that a missing "no_mark" image leaves defaultSign null.
		defaultSign = loadSign("no_mark", false);
		Collections.sort(signs, new SignSizeComparator());
	}
	
	// Longest names first, then alphabetical.
	private static class SignSizeComparator implements Comparator<TrailSign> {
		
		public int compare(TrailSign n1, TrailSign n2) {
			String s1 = n1.getSignName();
			String s2 = n2.getSignName();
			if(s1.length() > s2.length()){
				return -1;
			}
			
			if(s1.length() < s2.length()){
				return 1;
			}
			
			return s1.compareTo(s2);
		}
		
	}
}
