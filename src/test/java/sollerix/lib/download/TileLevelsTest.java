package sollerix.lib.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import sollerix.lib.AppBase;
import sollerix.lib.settings.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tiles of an adventure's boundary, level by level, and the resume after a stop. */
@RunWith(RobolectricTestRunner.class)
public class TileLevelsTest {

    // The Lycabettus hill: one tile at zoom 14, two at 15, four at 16.
    private final GeoBounds boundary = new GeoBounds(37.979, 23.740, 37.985, 23.746);

    @Before
    public void startApp() {
        AppBase.getInstance().initializeApp();
    }

    private static String text(TileId tile) {
        return tile == null ? null : tile.getZoom() + "/" + tile.getX() + "/" + tile.getY();
    }

    @Test
    public void handsOutEveryTileOfTheBoundaryZoomByZoom() {
        Preferences.getInstance().setLastDownload("");
        DownloadQuota.load();

        TileLevels levels = new TileLevels(boundary, 14, 16, TileLevels.StartCommand.Default);

        assertEquals(7, levels.getTotalSize());
        assertEquals("14/9272/6320", text(levels.nextTile()));
        assertEquals("15/18544/12641", text(levels.nextTile()));
        assertEquals("15/18545/12641", text(levels.nextTile()));
        assertEquals("16/37089/25282", text(levels.nextTile()));
        levels.nextTile();
        levels.nextTile();
        assertEquals("16/37090/25283", text(levels.nextTile()));
        assertNull(levels.nextTile());
        assertEquals(100, levels.getPercent());
    }

    @Test
    public void resumesAfterTheLastSavedTile() {
        // A stopped download left its last tile in the preferences; a new start reads it back.
        Preferences.getInstance().setLastDownload("15,18544,12641,0,31");
        DownloadQuota.load();

        TileLevels levels = new TileLevels(boundary, 14, 16, TileLevels.StartCommand.Default);

        assertEquals("15/18545/12641", text(levels.nextTile()));
    }
}
