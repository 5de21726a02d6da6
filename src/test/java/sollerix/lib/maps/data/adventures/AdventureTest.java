/*
 * Loads the adventures and the full details of adventure 101, then checks Adventure.isNear against
 * points on and off its track. It also checks that NearbyAdventures orders the adventures by
 * distance from Lycabettus. The details file must be in place before loadInfo, because isNear
 * measures against the loaded track.
 */
package sollerix.lib.maps.data.adventures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import sollerix.lib.maps.layers.NearbyAdventures;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Adventures near a position inside the stored adventure boundary, as the map offers them. */
@RunWith(RobolectricTestRunner.class)
public class AdventureTest {

    @Test
    public void findsTheAdventuresNearAPositionWithinTheBoundary() throws Exception {
        AdventureListTest.loadAdventures();
        // Places the details file where getAdventureFile(101) expects it, so loadInfo reads it.
        File details = Adventure.getAdventureFile(101);
        details.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/server/adventure/lycabettus")) {
            Files.copy(in, details.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        AdventureList list = new AdventureList(false);
        Adventure lycabettus = list.findById(101);
        Adventure hymettus = list.findById(102);
        // On the second leg of Lycabettus, inside the boundary the adventure file gave.
        TrackPoint here = new TrackPoint(37.9821, 23.7431);
        assertTrue(Preferences.getInstance().getAdventureBoundary().contains(here.toGeoPoint()));

        lycabettus.loadInfo(false);
        // The Search form returns an int: 1 here, for a point within 100 m of the track.
        assertEquals(1, lycabettus.isNear(here, 100.0, Adventure.NearType.Search));
        // The boolean form is true for this point near the track's start.
        assertTrue(lycabettus.isNear(new TrackPoint(37.9795, 23.7402), 100.0));
        assertFalse(hymettus.isNear(here, 250.0));
        // It returns -1 for a point far from the track, even with a 250 m radius.
        assertEquals(-1, lycabettus.isNear(new TrackPoint(38.0, 23.8), 250.0, Adventure.NearType.Search));

        // The other adventures by distance from Lycabettus: Hymettus is nearer than Parnitha.
        NearbyAdventures nearby = new NearbyAdventures(lycabettus, list, 3, true);
        assertEquals(3, nearby.size());
        assertEquals(101, nearby.get(0).getAdventure().getId());
        assertEquals(102, nearby.get(1).getAdventure().getId());
        assertEquals(103, nearby.get(2).getAdventure().getId());
    }
}
