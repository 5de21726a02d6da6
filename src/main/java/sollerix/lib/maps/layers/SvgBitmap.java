/*
 * Loads SVG assets as Android bitmaps and marker symbols for adventures. Asset paths are
 * "adventures/", a "view_" or "map_" prefix, a type code, "_" and a count, with ".svg" appended,
 * and the view type sets the size. markerBitmap picks the type and count from the adventure and
 * falls back to type 0 when no bitmap results; markerSymbol wraps that bitmap with a hotspot.
 * Decoding returns null for a missing stream or a failed decode.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.Adventure;

import android.graphics.Bitmap;

import java.io.InputStream;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.android.canvas.AndroidSvgBitmap;
import org.oscim.layers.marker.MarkerSymbol;

public class SvgBitmap {


    public static Bitmap adventureIcon(int id, int c_counts){
        // Uses the view_ prefix with the Small size: id 5, count 2 reads adventures/view_5_2.svg
        // at size 25.
        return bitmapFromAsset("adventures/" + pathPrefix(ViewType.Big) + id + "_" + c_counts, SvgBitmap.ViewType.Small);
    }


    public enum ViewType{
        Big,
        Medium,
        Small,
        Map,
        RoundMap,
        Emulation,
        App,
        SiteButton,
    }

    public enum PoiType{
        Sollerix,
        Osm,
    }

    private static PoiType defaultPoiType = PoiType.Osm;




    public static Bitmap adventureBitmap(int type, int c_counts, ViewType viewType){
        return bitmapFromAsset("adventures/" + pathPrefix(viewType) + type + "_" + c_counts, viewType);
    }

    public static Bitmap markerBitmap(Adventure adventure, ViewType viewType){
        int type;
        // The default count is 0 for Emulation and 1 for every other view type.
        int c_counts = viewType == ViewType.Emulation ? 0 : 1;
        if (adventure != null){
            // An adventure for which getChildren is true always uses type 999 with count 1.
            if (adventure.getChildren()){
                type = 999;
                c_counts = 1;
            }
            else{
                type = adventure.getType().getCode();

                // Difficulty is the count, except for Emulation, which keeps 0: type code 3 with
                // difficulty 2 in Map view reads adventures/map_3_2.svg at size 30.
                c_counts = viewType != ViewType.Emulation ? adventure.getDifficulty() : c_counts;
            }
        }
        else{
            // A null adventure uses type 11 with the default count.
            type = 11;


        }
        Bitmap bitmap = adventureBitmap(type, c_counts, viewType );
        if (bitmap == null){
            // Falls back to type 0 with the same count and view type, so type 3, difficulty 2, Map
            // view retries adventures/map_0_2.svg.
            bitmap = adventureBitmap(0, c_counts, viewType);
        }
        return bitmap;
    }
    public static Bitmap smallBitmapFromAsset(String path){
        return bitmapFromAsset(path, ViewType.Small);
    }

    public static Bitmap svgBitmapFromAsset(String path, float size){
        return svgBitmapFromStream(org.oscim.backend.AssetAdapter.readFileAsStream(path + ".svg"), size);
    }

    public static Bitmap bitmapFromAsset(String path, ViewType type){
        return svgBitmapFromAsset(path, sizeFor(type));
    }


    public static MarkerSymbol markerSymbol(Adventure adventure, ViewType viewType){
        Bitmap bitmap = markerBitmap(adventure, viewType);
        if (bitmap == null){
            return null;
        }
        // Emulation markers anchor at the bottom centre of the bitmap; all other types anchor at
        // its centre.
        MarkerSymbol.HotspotPlace hotspotPlace = viewType == ViewType.Emulation ? MarkerSymbol.HotspotPlace.BOTTOM_CENTER : MarkerSymbol.HotspotPlace.CENTER;
        AndroidBitmap drawable = new AndroidBitmap(bitmap);
        return new MarkerSymbol(drawable, hotspotPlace);
    }

    private static String pathPrefix(ViewType viewType) {
        // Only Big uses view_; every other view type reads map_ assets.
        return viewType == SvgBitmap.ViewType.Big ? "view_" : "map_";
    }

    /**
     * Map and Medium share 30; every enum value is listed, so only null reaches the final 20.
     */
    public static float sizeFor(ViewType type) {
        if (type == ViewType.Small){
            return 25;
        }
        else if(type == ViewType.Emulation){
            return 40;
        }
        else if(type == ViewType.Map){
            return 30;
        }
        else if(type == ViewType.RoundMap){
            return 35;
        }
        else if(type == ViewType.Big){

            return 60;
        }
        else if(type == ViewType.App){

            return 144;
        }
        else if(type == ViewType.Medium){

            return 30;
        }
        else if(type == ViewType.SiteButton){

            return 350;
        }
        else{
            return 20;
        }
    }


    public static Bitmap svgBitmapFromStream(InputStream stream, float size) {
        Bitmap result = null;
        if (stream == null) {
            return null;
        }

        try {
            // The scale is screen dpi over the 160 dpi baseline, and the size is passed squared:
            // Map's 30 becomes 900.
            result = AndroidSvgBitmap.getResourceBitmap(stream, org.oscim.backend.CanvasAdapter.dpi / 160.0F, size * size, 0, 0, 100);

        } catch (Exception exception) {
            // A failed decode is printed and leaves result null.
            exception.printStackTrace();

        }
        try {
            // The stream is closed whether or not decoding succeeded; errors on close are ignored.
            stream.close();
        } catch (Exception exception) {
        }
        return result;
    }

    public static Bitmap bitmapFromStream(InputStream stream, ViewType viewType) {
        return svgBitmapFromStream(stream, sizeFor(viewType));
    }

    public static AndroidBitmap tileBitmapFromAsset(String path, float size){
        Bitmap bitmap;
        bitmap = svgBitmapFromAsset(path, size);
        if (bitmap == null){
            return null;
        }
        return new AndroidBitmap(bitmap);
    }

    public static AndroidBitmap tileBitmapForType(String path, ViewType viewType){
        Bitmap bitmap;
        bitmap = bitmapFromAsset(path, viewType);
        if (bitmap == null){
            return null;
        }
        return new AndroidBitmap(bitmap);
    }
}
