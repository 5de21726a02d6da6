package sollerix.adventures.lycabettus;

import sollerix.lib.AppBase;
import sollerix.lib.maps.map.MapRegion;

/**
 * Έμμεσα κληρονομεί από την android.app.Application έτσι ώστε να έχει άμεσα πρόσβαση
 * στο Context για οποιαδήποτε κλάση, στατικό πεδίο ή μέθοδο την χρειαστεί.
 */
public class App extends AppBase {
//#################################################################################################

    @Override
    public Class<?> getAdventureServiceClass() {
        return AdventureServiceLycabettus.class;
    }

    @Override
    public Class<?> getTileDownloadServiceClass() {
        return TileDownloadServiceLycabettus.class;
    }

    @Override
    public Class<?> getBuildConfigClass() {
        // Lets library code reach this app's build constants rather than the library's own
        // BuildConfig.
        return BuildConfig.class;
    }

    @Override
    public MapRegion[] getMapRegions() {
        // Greece is the only region, so AppBase.getTileSetName can switch to the Greek tile set
        // and never sees France.
        return new MapRegion[] { MapRegion.Greece };
    }
}
