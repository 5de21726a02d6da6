/*
 * Loads a test adventure file into a fresh database and checks AdventureList and
 * AdventureGroupList. The checks cover grouping by difficulty, length class and region, the
 * activity-type filter, length totals, group visibility and the done filter. Each AdventureList
 * built here reads the database again, so changes one list saves show up in the next.
 * loadAdventures is public so that other screens' tests can start from the same data.
 */
package sollerix.lib.maps.data.adventures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import sollerix.lib.download.AdventureFileParser;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.tracking.AppStart;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The adventure list screen's data: groups, type filter and totals of adventures parsed from a file. */
@RunWith(RobolectricTestRunner.class)
public class AdventureListTest {

    /** Starts the app on fresh databases (AppStart.run); other screens' tests use it too. */
    public static void init() {
        // AppStart.run may throw a checked exception. Wrapping it lets init be called without a
        // throws clause.
        try {
            AppStart.run();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Parses the test adventure file (three adventures, two activity types) into the database. */
    public static void loadAdventures() throws Exception {
        init();
        // Copies the classpath resource into the storage folder and parses it from there.
        // REPLACE_EXISTING lets repeated calls in one run overwrite the earlier copy.
        File file = new File(StoragePaths.getStoragePath(), "adventures.json");
        file.getParentFile().mkdirs();
        try (InputStream in = AdventureListTest.class.getResourceAsStream("/server/adventures/lycabettus.json")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        AdventureFileParser.parseFile(file);
    }

    /**
     * Each test starts from freshly loaded data, so visibility or done flags saved in one test do
     * not carry over.
     */
    @Before
    public void setUp() throws Exception {
        loadAdventures();
    }

    @Test
    public void groupsByDifficultyFiltersByTypeAndSumsLengths() {
        AdventureList list = new AdventureList();
        assertEquals(3, list.size());

        AdventureGroupList groups = new AdventureGroupList(list, Adventure.SortType.Difficulty);
        assertEquals(2, groups.size());
        assertEquals(3, groups.getTotal());
        // The single Easy adventure is the 3.2 km one; the other two share the second group.
        assertTrue(groups.get(0).getTitle().startsWith("Easy (1 adventure, 3.2"));
        assertEquals(2, groups.get(1).getAdventures().size());
        assertTrue(groups.hasChildrenAdventure());
        assertTrue(groups.hasSwimAdventure());
        assertFalse(groups.hasDoneAdventure());

        AdventureList hiking = list.filterByType(new Adventure.ActivityType[] { Adventure.ActivityType.Hiking });
        assertEquals(2, hiking.size());
        assertEquals(2, list.countOfType(Adventure.ActivityType.Hiking));
        // The hiking total is 3.2 km + 14.5 km = 17 700 m; the mountain-bike adventure alone is 42
        // 000 m.
        assertEquals(17700, list.lengthOfType(Adventure.ActivityType.Hiking), 0.1);
        assertEquals(42000, list.lengthOfType(Adventure.ActivityType.MountainBike), 0.1);
        assertEquals(1, list.filter(true, false).size());
    }

    @Test
    public void groupsByLengthClass() {
        AdventureGroupList groups = new AdventureGroupList(new AdventureList(), Adventure.SortType.Distance);
        // 3.2 km, 14.5 km and 42 km fall into three different length classes.
        assertEquals(3, groups.size());
        // Group 0 is the smallest length class, holding the 3.2 km adventure.
        assertTrue(groups.get(0).getTitle().startsWith("Up to 5 km"));
        // Group 2 holds the 42 km adventure.
        assertTrue(groups.get(2).getTitle().startsWith("25 to 50 km"));
    }

    @Test
    public void showingOneGroupHidesTheOthersUntilShownAgain() {
        AdventureGroupList groups = new AdventureGroupList(new AdventureList(), Adventure.SortType.Difficulty);
        // Selecting group 1 returns true and saves its visibility. A list read back from the
        // database shows 101, the Easy adventure, hidden and the other two still visible.
        assertTrue(groups.applyGroupVisibility(groups.get(1)));
        AdventureList stored = new AdventureList();
        assertFalse(stored.findById(101).isVisible());
        assertTrue(stored.findById(102).isVisible() && stored.findById(103).isVisible());

        // Applying the same group again returns false and makes every adventure visible once more.
        assertFalse(groups.applyGroupVisibility(groups.get(1)));
        assertTrue(new AdventureList().findById(101).isVisible());
    }

    @Test
    public void completedFilterShowsTheDoneAdventuresAndSwitchesOffWithoutThem() {
        // With no adventure marked done, building the groups switches the done filter preference
        // back off.
        Preferences.getInstance().setFilterDone(true);
        new AdventureGroupList(new AdventureList(), Adventure.SortType.Region);
        assertFalse(Preferences.getInstance().isFilterDone());

        Adventure hymettus = new AdventureList().findById(102);
        // Saving the done flag persists it, so the lists built below read it from the database.
        hymettus.setDone(true);
        hymettus.save();
        Preferences.getInstance().setFilterDone(true);
        AdventureGroupList groups = new AdventureGroupList(new AdventureList(), Adventure.SortType.Region);
        assertEquals(1, groups.size());
        assertEquals(1, groups.get(0).getAdventures().size());
        assertEquals(102, groups.get(0).getAdventures().get(0).getId());
    }

    /**
     * The expected numbers differ in their last digit, so a swapped latitude and longitude would
     * fail.
     */
    @Test
    public void boundingBoxFromTheFileKeepsLatitudeAndLongitudeApart() {
        Adventure adventure = new AdventureList().findById(101);
        assertEquals(37.979, adventure.getBoundary().getMinLatitude(), 1e-6);
        assertEquals(23.746, adventure.getBoundary().getMaxLongitude(), 1e-6);
        // The stored adventure boundary preference must contain the centre of this adventure's
        // box.
        assertTrue(Preferences.getInstance().getAdventureBoundary().contains(adventure.getBoundary().getCenterPoint()));
    }
}
