/*
 * Builds the list of waypoint icons from four resource arrays that run in parallel: ids,
 * drawables, names and hotspot codes, where the same index describes the same symbol. When
 * includeDefault is false, the first entry of each array is dropped before the icons are created.
 * The lookups by id clamp an id below 1, or above the last id in the array, to 1 and then scan the
 * ids. The constructor also builds a default marker from the first remaining drawable, anchored at
 * the bottom center.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import java.util.ArrayList;

import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.marker.MarkerSymbol.HotspotPlace;

public class WaypointSymbols extends ArrayList<WaypointIcon> {

	private Resources resources;
	
    /**
     * The arrays are indexed in step with each other and with the list's elements.
     */
    private int[] ids;
    private int[] drawables;
    private String[] strings;
    private int[] hotspots;

    private MarkerSymbol defaultSymbol;
    
    public WaypointSymbols(Context context, boolean includeDefault) {
    	
		resources = context.getResources();
		
    	ids = resources.getIntArray(R.array.way_point_ids);
    	// Read through a TypedArray so each entry gives a drawable resource id.
    	drawables = loadDrawableIds(R.array.way_point_drawables);
    	strings = resources.getStringArray(R.array.way_point_strings);
    	hotspots = resources.getIntArray(R.array.way_point_hotspots);
    	
    	if(!includeDefault){
        	ids = skipFirstInts(ids);
        	drawables = skipFirstInts(drawables);
        	strings = skipFirstStrings(strings);
        	hotspots = skipFirstInts(hotspots);
    	}

    	for(int i = 0; i < ids.length; i++){
    		
    		super.add(new WaypointIcon(ids[i], drawables[i], strings[i]));
    	}

    	// When includeDefault is false, drawables[0] is the first entry left after the skip.
    	defaultSymbol = createSymbol(drawables[0], HotspotPlace.BOTTOM_CENTER);
    }

    private MarkerSymbol createSymbol(int resId, HotspotPlace hp){
    	
    	// If the drawable cannot be converted, the result is null, so getDefaultSymbol may return
    	// null.
    	try{
    		Bitmap bitmap = AndroidGraphics.drawableToBitmap(resources, resId);
    		return new MarkerSymbol(bitmap, hp, true);
    	} catch(Exception ex){
    		return null;
    	}
    }
    
    /**
     * Needs at least one element and returns a copy of the rest, one element shorter.
     */
    private int[] skipFirstInts(int[] in){
    	
    	int[] arr = new int[in.length - 1];
    	for(int i = 0; i < arr.length; i++){
    		arr[i] = in[i + 1];
    	}
    	
    	return arr;
    }
    
    private String[] skipFirstStrings(String[] in){
    	
    	String[] arr = new String[in.length - 1];
    	for(int i = 0; i < arr.length; i++){
    		arr[i] = in[i + 1];
    	}
    	
    	return arr;
    }
    
    private int[] loadDrawableIds(int resourceId){
    	
    	TypedArray a = resources.obtainTypedArray(resourceId);
    	int[] arr = new int[a.length()];
    	for(int i = 0; i < arr.length; i++){
    		
    		// An entry that is not a resource gives 0.
    		arr[i] = a.getResourceId(i, 0);
    	}
    	// A TypedArray has to be recycled once it has been read.
    	a.recycle();
    		
    	return arr;
    }
 
    public int indexOfId(int id){
    	
    	if(id < 1){
    		id = 1;
    	}
    	// The upper clamp compares with the last id, so ids above it, such as 12 when the last id
    	// is 10, are looked up as 1.
    	id = (id > ids[ids.length-1]) ? 1 : id;
    	
    	for(int i = 0; i < ids.length; i++){
    		if(ids[i] == id){
    			return i;
    		}
    	}
    	
    	// An id that no entry has gives index 0.
    	return 0;
    }
    
    public MarkerSymbol getDefaultSymbol(){
    	
    	return defaultSymbol;
    }
    
    // Maps a hotspot code from the resources to a marker hotspot.
    public HotspotPlace hotspotPlaceFor(int spot){
    	
    	// Codes without a case, such as 6 or any unknown value, keep BOTTOM_CENTER.
    	HotspotPlace hp = HotspotPlace.BOTTOM_CENTER;
    	switch(spot){
    	case 0:
    		hp = HotspotPlace.CENTER;
    		break;
    	case 1:
    		hp = HotspotPlace.UPPER_LEFT_CORNER;
    		break;
    	case 2:
    		hp = HotspotPlace.TOP_CENTER;
    		break;
    	case 3:
    		hp = HotspotPlace.UPPER_RIGHT_CORNER;
    		break;
    	case 4:
    		hp = HotspotPlace.RIGHT_CENTER;
    		break;
    	case 5:
    		hp = HotspotPlace.LOWER_RIGHT_CORNER;
    		break;
    	case 7:
    		hp = HotspotPlace.LOWER_LEFT_CORNER;
    		break;
    	case 8:
    		hp = HotspotPlace.LEFT_CENTER;
    		break;
    	}
    	
    	return hp;
    }
    
    public HotspotPlace getHotspotPlace(int id){
    	
    	if(id < 1){
    		id = 1;
    	}
    	id = (id > ids[ids.length-1]) ? 1 : id;
    	
    	for(int i = 0; i < ids.length; i++){
    		if(id == ids[i]){
    			int spot = hotspots[i];
    			return hotspotPlaceFor(spot);
    		}
    	}
    	
    	// An id that no entry has gives CENTER, whereas a known id with an unmapped code gives
    	// BOTTOM_CENTER.
    	return HotspotPlace.CENTER;
    }    

    public int getDrawable(int id){
    	
    	if(id < 1){
    		id = 1;
    	}
    	id = (id > ids[ids.length-1]) ? 1 : id;
    	
    	for(int i = 0; i < ids.length; i++){
    		if(ids[i] == id){
    			return drawables[i];
    		}
    	}
    	
    	// An id that no entry has gives 0, meaning no drawable.
    	return 0;
    }    
}
