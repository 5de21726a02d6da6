/*
 * Fetches a packed map file for one map over HTTP into the current map directory, then unpacks its
 * tiles into the tile disk cache. Each of these runs on its own background thread. download() only
 * stores the file; load() reads it, writes every tile and then deletes the file. Both report to
 * one listener with start, byte progress and finish events, and onFinished carries the max zoom
 * read from the file header. Listener calls other than the first happen on the worker thread. One
 * static volatile flag lets cancel() stop whichever thread is running.
 */
package sollerix.lib.download;

import sollerix.lib.Shared;
import sollerix.lib.maps.map.base.MapInfo;
import sollerix.lib.maps.providers.TileDiskCache;
import sollerix.lib.settings.Preferences;
import sollerix.lib.net.DataServer;

import android.os.Process;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

public class MapDownloader {
    public interface MapDownloadListener {
        void onStart();
        void onProgress(long max, long value);
        void onFinished(boolean ok, int maxZoom);
    }

    private MapInfo map;
    private String fileName;
    private int maxZoom;
    private int minZoom;
    private int version;
    private String mapName;
    /**
     * This flag is static, so it is shared by all instances. download and load both clear it,
     * which drops any cancel made before the new job starts.
     */
    private static volatile boolean cancelled;
    private MapDownloadListener listener;

    /**
     * The standard eight-byte PNG signature, which load writes over the start of each stored tile.
     */
    private static final byte[] PNG_HEADER = new byte[]{
            (byte) 0x89, 'P', 'N', 'G', (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A
    };

    MapDownloader(MapInfo map) {
        this.map = map;
        // For example, active tag "abc" and map id 7 give "abc_7.map". The same name is used for
        // the server URL and for the local file.
        fileName = Shared.AppConfig.getActiveTag() + "_" + this.map.getId() + ".map";
    }

    private File getMapFile() {
        return new File(Preferences.getCurrentMapPath() + File.separator + fileName);
    }

    private void notifyProgress(long total, long completed) {
        if (listener == null) return;
        listener.onProgress(total, completed);
    }

    private void notifyStart() {
        if (listener == null) return;
        listener.onStart();
    }

    private void notifyFinished(boolean ok) {
        if (listener == null) return;
        listener.onFinished(ok, maxZoom);
    }

    public static void cancel() {
        cancelled = true;
    }

    public void download(MapDownloadListener listener) {
        cancelled = false;
        this.listener = listener;
        notifyStart();

        File dst = getMapFile();
        if (dst.exists() == false) dst.delete();
        new MapFileDownloadThread(this, dst).start();
    }

    public void load(MapDownloadListener listener) {
        cancelled = false;
        this.listener = listener;
        notifyStart();

        File src = getMapFile();
        // A missing file reports failure at once, on the caller's thread, right after onStart.
        if (src.exists() == false) {
            notifyFinished(false);
            return;
        }
        new MapFileReaderThread(this, src).start();
    }

    private class MapFileDownloadThread extends Thread {
        private MapDownloader owner;
        private File file;
        private long totalLength;

        MapFileDownloadThread(MapDownloader owner, File file) {
            this.owner = owner;
            this.file = file;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            boolean ok = false;
            java.io.InputStream in = null;
            FileOutputStream fos = null;
            HttpURLConnection conn = null;

            try {
                java.net.URL url = new java.net.URL(DataServer.resolve("http://www.mapzip.example/map_zip/" + owner.fileName));
                conn = (HttpURLConnection) url.openConnection();

                HttpURLConnection.setFollowRedirects(false);
                conn.setUseCaches(false);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                // This is -1 when the length is unknown, and it is passed to the listener as the
                // max unchanged.
                totalLength = conn.getContentLength();

                // get the input stream
                in = conn.getInputStream();

                // open the output file
                fos = new FileOutputStream(file);

                // create a buffer...
                byte[] buffer = new byte[1024];
                int count;
                long actualLength = 0;

                while ((count = in.read(buffer)) != -1) {
                    // Cancel is checked after each read, so the chunk just read is dropped. The
                    // partial file is then deleted below.
                    if (cancelled) break;
                    actualLength += count;
                    fos.write(buffer, 0, count);
                    owner.notifyProgress(totalLength, actualLength);
                }

                in.close();
                fos.close();
                // Only a run that is neither cancelled nor interrupted by an exception sets ok. An
                // exception leaves ok false and the file as it was.
                if (cancelled)
                    file.delete();
                else
                    ok = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (conn != null) conn.disconnect();
            }
            // Runs after cleanup, so the listener hears exactly one finish per download, whatever
            // the outcome.
            owner.notifyFinished(ok);
        }
    }

    private class MapFileReaderThread extends Thread {
        private MapDownloader owner;
        private File file;
        private long fileLength;

        MapFileReaderThread(MapDownloader owner, File file) {
            this.owner = owner;
            this.file = file;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            int mapId = owner.map.getMapId();
            fileLength = file.length();

            TileDiskCache tileCache = new TileDiskCache();
            boolean ok = false;
            FileInputStream stream = null;
            DataInputStream reader = null;
            try {
                stream = new FileInputStream(file);
                reader = new DataInputStream(stream);
                // Header layout: int version, int name length, that many UTF-8 name bytes, then
                // signed bytes for min and max zoom.
                owner.version = reader.readInt();
                int len = reader.readInt();
                byte[] stringBuffer = new byte[len];
                reader.readFully(stringBuffer, 0, len);
                owner.mapName = new String(stringBuffer, "UTF-8");
                owner.minZoom = reader.readByte();
                owner.maxZoom = reader.readByte();

                int zoom;
                // Each record is an int zoom, int x, int y, int length, then the tile bytes. A
                // zoom of 0 ends the list early. DataInputStream reads straight from the
                // FileInputStream, so available() reflects the bytes left.
                while (stream.available() > 0) {
                    zoom = reader.readInt();
                    if (zoom == 0) break;
                    int x = reader.readInt();
                    int y = reader.readInt();
                    len = reader.readInt();
                    byte[] data = new byte[len];
                    reader.readFully(data, 0, len);
                    // This needs every tile to be at least 8 bytes long. A shorter one throws,
                    // which is caught and leaves ok false.
                    for (int i = 0; i < PNG_HEADER.length; i++)
                        data[i] = PNG_HEADER[i];
                    tileCache.writeTile(data, mapId, zoom, x, y);
                    // For example, a 1000-byte file with 600 bytes left reports 400 of 1000.
                    owner.notifyProgress(fileLength, fileLength - stream.available());
                    if (cancelled) break;
                }
                ok = !cancelled;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The file is deleted whatever the outcome, so a failed or cancelled load needs a
            // fresh download.
            file.delete();

            owner.notifyFinished(ok);
        }
    }
}
