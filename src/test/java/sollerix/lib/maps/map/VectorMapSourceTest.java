/*
 * Checks how VectorMapSource.initialize() registers mapsforge files found in the current map
 * folder, using a minimal map file built by writeMapFile, which the downloader test also uses. One
 * test finds a file by its name in MapSourceRegistry. The other saves a tile source name with no
 * file behind it and expects the registry to answer with the app's vector map. Preferences and the
 * config are initialized before the map path is set, and tearDown resets the statics the tests
 * change.
 */
package sollerix.lib.maps.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sollerix.lib.tracking.AppStart;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.base.MapInfo;
import sollerix.lib.settings.Preferences;

/** Offline vector maps are the .map files in the app's map folder. */
@RunWith(RobolectricTestRunner.class)
public class VectorMapSourceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// The smallest mapsforge map file (version 3) that opens: a header with one zoom interval.
	static void writeMapFile(File file) throws IOException {
		// The fixed creation date is earlier than the one the downloader test gives its served
		// copy.
		writeMapFile(file, 1500000000000L);
	}

	static void writeMapFile(File file, long date) throws IOException {
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		// The header body starts with the file version, a file-size placeholder of 0 patched
		// below, the creation date and four bounding-box ints.
		h.writeInt(3);
		h.writeLong(0);
		h.writeLong(date);
		h.writeInt(37900000); h.writeInt(23600000); h.writeInt(38100000); h.writeInt(23900000);
		h.writeShort(256);
		// The projection name is written with a one-byte length, 8 for Mercator.
		h.writeByte(8); h.writeBytes("Mercator");
		h.writeByte(0);
		// Flags of 0 mean no optional header fields follow; the two shorts are empty tag counts.
		h.writeShort(0); h.writeShort(0);
		// One zoom interval follows: base zoom 14 covering zooms 12 to 16, then its sub-file start
		// and size.
		h.writeByte(1);
		h.writeByte(14); h.writeByte(12); h.writeByte(16);
		// The 24 bytes are the 20-byte magic text plus the 4-byte header length. header.size() is
		// 56 at this point, and the 16 covers the two longs not yet written. So the sub-file
		// starts at byte 96, and with size 336 the file is 432 bytes.
		long start = 24 + header.size() + 16;
		long size = 64 * 5 + 16;
		h.writeLong(start); h.writeLong(size);
		// The array starts zero-filled, so every byte after the header, the whole sub-file, stays
		// zero.
		byte[] bytes = new byte[(int) (start + size)];
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(head);
		d.writeBytes("mapsforge binary OSM");
		d.writeInt(header.size());
		d.write(header.toByteArray());
		System.arraycopy(head.toByteArray(), 0, bytes, 0, head.size());
		// The file-size long sits at offset 28 (magic 20, length 4, version 4); this writes
		// bytes.length there big-endian over the 0 placeholder.
		for (int i = 0; i < 8; i++) bytes[28 + i] = (byte) ((long) bytes.length >>> (56 - 8 * i));
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
	}

	@After
	public void tearDown() throws Exception {
		AppStart.setStatic(Shared.AppConfig.class, "mapFilter", new String[0]);
		AppStart.setStatic(VectorMapSource.class, "mapName", null);
		AppStart.setStatic(VectorMapSource.class, "enabled", false);
	}

	@Test
	public void mapFileInTheMapFolderIsListed() throws Exception {
		writeMapFile(new File(folder.getRoot(), "attica.map"));
		Preferences.init(RuntimeEnvironment.getApplication());
		Shared.loadConfig();
		Preferences.setCurrentMapPath(folder.getRoot().getAbsolutePath() + "/");

		VectorMapSource.initialize();
		// Sources are keyed by file name, so the lookup uses the name without a path.
		MapInfo map = MapSourceRegistry.getInstance().getSource("attica.map");

		assertNotNull(map);
		assertEquals(new File(folder.getRoot(), "attica.map").getAbsolutePath(), map.getPath());
		assertEquals(Shared.MapType.MapsForge, map.getMapType());
	}

	@Test
	public void theAppsVectorMapIsChosenWhenTheSavedMapIsGone() throws Exception {
		writeMapFile(new File(folder.getRoot(), "mapsforge-attica.map"));
		Preferences.init(RuntimeEnvironment.getApplication());
		Shared.loadConfig();
		Preferences.setCurrentMapPath(folder.getRoot().getAbsolutePath() + "/");
		// The saved tile source names a map that has no file in the folder.
		Preferences.setCurrentTileSource("removed.map");
		// the app allows the SolleRix maps (Greek terrain) and its own vector map
		AppStart.setStatic(Shared.AppConfig.class, "mapFilter", new String[] { "sollerix", "vector:mapsforge-attica" });

		VectorMapSource.initialize();

		// Looking up the missing name gives the vector map named after the vector: prefix in the
		// filter, not null.
		assertEquals("mapsforge-attica.map", MapSourceRegistry.getInstance().getSource("removed.map").getId());
	}
}
