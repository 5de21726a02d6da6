package sollerix.lib.utils.astro;

import sollerix.lib.utils.Drawing;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Class used for loading bitmaps representing moon phases at different latitudes
 *
 */
public class MoonBitmaps {

  private static Moon.HemispereType defaultHemisphere = Moon.HemispereType.Northern;

  /**
   * Load a bitmap of the moon
   * @param resources Application resources object
   * @param resourcePackage Package where resource bitmaps should be found
   * @param phase Phase of the moon expressed as part of its synodic cycle 
   * @param latitude latitude used to decide on hemisphere
   */
  public static Bitmap loadMoonBitmap(Resources resources, String resourcePackage, double phase, double latitude) {
    Moon.HemispereType hemisphere = Moon.HemispereType.fromLatitude(latitude);
    return loadPhaseBitmap(resources, resourcePackage, phase, hemisphere);
  }
  
  /**
   * Load a bitmap of the moon from a range of variants stored as resources
   * @param resources Application resources object
   * @param resourcePackage Package where resource bitmaps should be found
   * @param phase Phase of the moon expressed as part of its synodic cycle 
   * @param hemisphere Hemisphere from which moon should be viewed ({@link Moon.HemispereType})
   */
  public static Bitmap loadPhaseBitmap(Resources resources, String resourcePackage, double phase, Moon.HemispereType hemisphere ) {
    // Maps phase 0 to 1 and phase 1 to 56; any phase above 0 up to 1/55 gives 2. For example,
    // phase 0.5 gives ceil(27.5) + 1 = 29, i.e. ic_moon_s_29.
    String bitmapNumber = Integer.toString(1 + (int)Math.ceil(55.0 * phase));
    // Pads 1 to 9 with a leading zero so every name has two digits.
    if (bitmapNumber.length() < 2)
      bitmapNumber = "0" + bitmapNumber;
    String bitmapName = "ic_moon_s_" + bitmapNumber;
    Bitmap bitmap = BitmapFactory.decodeResource(resources, resources.getIdentifier(bitmapName, "drawable", resourcePackage));
    // Stored bitmaps are used unchanged for the northern hemisphere; only southern views are
    // flipped.
    if (hemisphere == Moon.HemispereType.Southern)
      bitmap = Drawing.flip(bitmap, Drawing.FlipType.Both);
    return bitmap;
  }

}
