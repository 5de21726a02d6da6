/*
 * Stores and reads tile bytes on disk in two layouts. Packed blocks group 16 by 16 tiles into a
 * data file plus a 256-entry index file. Loose files hold one tile after a header the length of
 * magic. Reads try the packed block first and fall back to the loose file, while writes always go
 * to packed blocks. Every path is built from the current map path, the tile source and hexPart()
 * names.
 */
package sollerix.lib.maps.providers;

import sollerix.lib.maps.map.base.MapInfo;
import sollerix.lib.settings.Preferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.oscim.core.Tile;

public class TileDiskCache {
	private final byte[] magic = { (byte) 0xef, (byte) 0x3e, (byte) 0xe3, (byte) 0xfe };

	/**
	 * Writes the low four bytes of value, lowest byte first, as two hex digits each after XOR with
	 * a mask cycling 0xaa, 0xbb, 0xcc. For example, 16 gives BA, BB, CC and AA, which is
	 * "BABBCCAA".
	 */
	private static String hexPart(int value, int byteCount) {
		int invertValue = value;
		int mask = 0xaa;
		String result = "";
		// always encodes all four bytes
		for (int b = 0; b < 4; b++) {
			result += String.format("%02X", (((invertValue >> (b * 8)) & 0xff) ^ mask));
			if (mask == 0xaa) {
				mask = 0xbb;
			} else if (mask == 0xbb) {
				mask = 0xcc;
			} else if (mask == 0xcc) {
				mask = 0xaa;
			}
		}
		return result;
	}

	/**
	 * Rounds y down to a multiple of 16, so y=37 and y=32 share one block file.
	 */
	private static String blockFileName(int map, int y) {
		int mapCoord = y - y % 16;
		String mapPart = hexPart(map, 4);
		return mapPart + hexPart(mapCoord, 4) + ".ctb";
	}

	/**
	 * Rounds x down to a multiple of 16 in the same way, so a block covers 16 columns and 16 rows
	 * of one zoom level.
	 */
	private static String blockDirectory(int zoom, int x) {
		int mapCoord = x - x % 16;
		return Preferences.getCurrentMapPath() + Preferences.getCurrentTileSource() + "/" + hexPart(zoom, 2) + "/" + hexPart(mapCoord, 3);
	}

	private static String tileDirectory(int zoom, int x) {
		return Preferences.getCurrentMapPath() + Preferences.getCurrentTileSource() + "/" + hexPart(zoom, 2) + "/" + hexPart(x, 3);
	}

	/**
	 * Static and synchronized, so directory checks and creation are serialized across all
	 * instances.
	 */
	private static synchronized boolean ensureDirectory(String directory, boolean create) {
		File dir = new File(directory);
		if (!dir.isDirectory()) {
			if (!create) {
				return false;
			}
			return dir.mkdirs();
		}

		return true;
	}

	private File openFile(String directory, String fileName, boolean create) {
		if (!ensureDirectory(directory + "/", create)) {
			return null;
		}

		return new File(directory, fileName);
	}
	
	private static String tileFileName(int map, int y) {
		String mapPart = hexPart(map, 4);
		return mapPart + hexPart(y, 4) + ".cti";
	}
	
	/**
	 * Makes up to three attempts, sleeping 10 ms after each failure, and returns null if all fail.
	 * A null file also fails every attempt.
	 */
	private RandomAccessFile openRandomAccess(File file, String mode) {
		for(int i=0; i<3; i++) {
			try {
				return new RandomAccessFile(file, mode);
			} catch (Exception e) {
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		
		return null;
	}
	
	private static void closeQuietly(RandomAccessFile raf) {
		if (raf != null) {
			try {
				raf.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Negative coordinates return null before any file is touched, so the rounding and modulo
	 * below only see non-negative values.
	 */
	private ByteArrayInputStream readPacked(int map, int zoom, int x, int y) {
		ByteArrayInputStream result = null;
		if (x < 0 || y < 0) {
			return result;
		}
		RandomAccessFile af = null;
		RandomAccessFile df = null;
		boolean reachable = false;
		try {
			File indexFile = openFile(blockDirectory(zoom, x), blockFileName(map, y) + ".idx", false);
			File dataFile =	openFile(blockDirectory(zoom, x), blockFileName(map, y), false);
			if (indexFile != null && dataFile != null) {
				af = openRandomAccess(indexFile, "r");
				df = openRandomAccess(dataFile, "r");
			}
		} catch (Exception e) {

		}

		if (af != null && df != null) {
			reachable = true;
		}

		if (reachable) {
			try {
				long fileLength = df.length();
				if (af.length() < 256 * 8) {
					System.out.print("invalid Index size");
				} else {
					// Each index slot is 8 bytes: the data offset and then the length, as ints.
					// For example, x=35 and y=37 give slot 3*16+5=53, which is at byte 424.
					af.seek(((x % 16) * 16 + y % 16) * 8);
					int pos = af.readInt();
					int len = af.readInt();
					// Rejects empty entries (length 0) and ranges that run past the data file, so
					// an unwritten slot or an index entry without data reads as missing.
					if (pos < 0 || len <= 0 || (pos + len) > fileLength) {
						System.out.print("invalid position");
					} else {
						df.seek(pos);
						byte[] crypted = new byte[len];
						df.read(crypted);
						result = new ByteArrayInputStream(crypted);
					}
				}
			} catch (IOException e) {
			}
		}

		try {
			if (df != null) {
				df.close();
			}
			if (af != null) af.close();
		} catch (IOException e) {
		}

		return result;

	}
	
	private ByteArrayInputStream readLoose(int mapnumber, int zoom, int x, int y) {
		File file = new File(tileDirectory(zoom, x), tileFileName(mapnumber, y));

		InputStream in = null;
		ByteArrayInputStream result = null;
		try {
			if (!file.exists()) {
				return null;
			}
			in = new FileInputStream(file);
			// Skips a header the length of magic and returns the rest of the file. Any read error
			// is printed and yields null.
			in.skip(magic.length);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] ba = new byte[16 * 1024];
			for (int b; (b = in.read(ba, 0, ba.length)) != -1;) {
				baos.write(ba, 0, b);
			}
			baos.flush();
			in.close();
			result = new ByteArrayInputStream(baos.toByteArray());
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		return result;
	}
	
	private ByteArrayInputStream readTile(int map, int zoom, int x, int y) {
		ByteArrayInputStream tile = readPacked(map, zoom, x, y);
		if (tile != null) {
			return tile;
		}
		return readLoose(map, zoom, x, y);
	}

	public ByteArrayInputStream getTile(MapInfo mapInfo, Tile tileDef){
		return readTile(mapInfo.getMapId(), tileDef.zoomLevel, tileDef.tileX, tileDef.tileY);
	}

	public boolean putTile(MapInfo mapInfo, Tile tileDef, ByteArrayOutputStream outStream){
		return writeTile(outStream.toByteArray(), mapInfo.getMapId(), tileDef.zoomLevel, tileDef.tileX, tileDef.tileY);
	}

	/**
	 * Locks this instance so two writes cannot both append at the same data file length. Null or
	 * empty data is refused.
	 */
	public boolean writeTile(byte[] data, int map, int zoom, int x, int y) {
		synchronized(this){

			if (data == null || data.length == 0)
				return false;

			RandomAccessFile af = null;
			RandomAccessFile df = null;

			af = openRandomAccess(openFile(blockDirectory(zoom, x), blockFileName(map, y) + ".idx", true), "rw");
			df = openRandomAccess(openFile(blockDirectory(zoom, x), blockFileName(map, y), true), "rw");

			if (af == null || df == null) {
				closeQuietly(af);
				closeQuietly(df);
				return false;
			}

			try {
				int dfSize = (int) df.length();
				int afSize = (int) af.length();


				// The same slot formula as readPacked(), so a tile written here is found there.
				int mod = x % 16 * 16 + y % 16;
				int afp = mod * 8;
				int len = data.length;

				// A new or short index is written as 256 entries. Only this tile's slot points at
				// the data, which is appended at the end of the data file.
				if (afSize < 256 * 8) {

					for (int i = 0; i < 256; i++) {
						if (i == mod) {
							af.writeInt(dfSize);
							af.writeInt(len);

						} else {
							af.writeInt(0);
							af.writeInt(0);

						}
					}

				} else {
					af.seek(afp);
					af.seek(afp);
					af.writeInt(dfSize);
					af.writeInt(len);
				}

				// The index is synced before the data is appended. Until the data is written, the
				// new entry runs past the data file's end, and readPacked() rejects it.
				af.getFD().sync();
				af.close();
				df.seek(dfSize);
				df.write(data, 0, len);
				df.getFD().sync();
				df.close();

				return true;
			} catch (IOException e) {
				closeQuietly(af);
				closeQuietly(df);
			}

			return false;
		}

	}

	
}
