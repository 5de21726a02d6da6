/*
 * Reads and writes text files, and downloads photos, in a cached-file format that starts with
 * CachedFile.HEADER. writeText stores UTF-8 text after the header, a flag byte and three key
 * bytes, with each text byte XORed by two of those keys. readText reverses this when the header is
 * present and otherwise decodes the raw bytes. downloadPhoto writes the header followed by the
 * unchanged response body.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.cache.CachedFile;
import sollerix.lib.net.DataServer;
import sollerix.lib.net.WebClient;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class PhotoFileCodec {

    /**
     * Returns a value from 25 to 224; only its low byte is written to the file.
     */
    private static int randomKey() {
        return new Random().nextInt(200) + 25;
    }

    public static String readText(final File file) {
        if (!file.exists()) {
            return "";
        }

        int fileSize = (int) file.length();
        byte[] bytes = new byte[fileSize];
        BufferedInputStream stream = null;
        FileInputStream fin = null;

        try {
            fin = new FileInputStream(file);
            stream = new BufferedInputStream(fin);
            stream.read(bytes, 0, bytes.length);
        } catch (Exception ex) {
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ignored) {
            }

            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (IOException ignored) {
            }
        }

        // An empty file decodes to the empty string.
        if (fileSize == 0) {
            return "";
        }

        boolean hasHeader = true;

        // Compares the first bytes with CachedFile.HEADER; on a mismatch the bytes are decoded as
        // they are.
        for (int i = 0; i < CachedFile.HEADER.length; i++) {
            if (bytes[i] != CachedFile.HEADER[i]) {
                hasHeader = false;
                break;
            }
        }

        if (hasHeader) {
            // After the header come a flag byte, the first key, a spare key, the second key and
            // then the data, so the data starts four bytes past the header.
            byte key1 = bytes[CachedFile.HEADER.length + 1];
            byte key2 = bytes[CachedFile.HEADER.length + 3];
            int skip = CachedFile.HEADER.length + 4;

            byte[] buffer = new byte[fileSize - skip];

            for (int i = 0; i < buffer.length; i++) {
                // For example, keys 30 and 100 combine to 122, and a stored 59 becomes 59 ^ 122 =
                // 65, the letter A.
                buffer[i] = (byte) (bytes[i + skip] ^ key1 ^ key2);
            }

            bytes = buffer;
        }

        String result = "";

        try {
            result = new String(bytes, "UTF-8");
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Returns false for null or blank text, when an existing file cannot be deleted, or on a write
     * error; the text is trimmed before it is encoded.
     */
    public static boolean writeText(final File file, String text) {
        if (text == null) {
            return false;
        }

        text = text.trim();

        if (text.length() == 0) {
            return false;
        }

        if (file.exists() && !file.delete()) {
            return false;
        }

        BufferedOutputStream stream = null;
        FileOutputStream fout = null;
        byte[] bytes = null;

        try {
            bytes = text.getBytes("UTF-8");
        } catch (Exception ignored) {
        }

        int randomKey1 = randomKey();
        int randomKey2 = randomKey();
        int randomKey3 = randomKey();

        // Only the first and second keys mask the data; the third key is written between them but
        // not applied.
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            bytes[i] = (byte) (b ^ randomKey1 ^ randomKey2);
        }

        try {
            fout = new FileOutputStream(file);
            stream = new BufferedOutputStream(fout);

            stream.write(CachedFile.HEADER);
            stream.write(1);
            stream.write(randomKey1);
            stream.write(randomKey3);
            stream.write(randomKey2);
            stream.write(bytes);

            FileUtils.scanMediaFile(file);
        } catch (Exception ex) {
            return false;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ignored) {
            }

            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (IOException ignored) {
            }
        }

        return true;
    }

    /**
     * Returns false without using the network when preferences forbid it, and true at once when
     * the file already exists. Spaces in the photo address become %20 before the server resolves
     * it.
     */
    public static boolean downloadPhoto(final AdventurePhoto photo, final File file, int connectTimeout, int readTimeout) {
        if (!Preferences.getInstance().canUseNetwork()) {
            return false;
        }

        if (file.exists()) {
            return true;
        }

        String address = DataServer.resolve(photo.getAddress().replace(" ", "%20"));
        InputStream is = null;
        OutputStream os = null;
        HttpURLConnection conn = null;

        try {
            conn = WebClient.openConnection(new URL(address), connectTimeout, readTimeout, WebClient.ActionType.None);
            conn.connect();

            // A non-200 response returns before any file is created.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }

            is = conn.getInputStream();
            os = new FileOutputStream(file);

            os.write(CachedFile.HEADER, 0, CachedFile.HEADER.length);

            byte[] buffer = new byte[2048];
            int count;

            while ((count = is.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }

            FileUtils.scanMediaFile(file);

            return true;
        } catch (Exception ex) {
        } finally {
            try {
                if (os != null) {
                    os.close();
                }

                if (is != null) {
                    is.close();
                }
            } catch (IOException ignored) {
            }

            if (conn != null) {
                conn.disconnect();
            }
        }

        // Reached only after an exception; if the output file had been opened, the partial file is
        // removed.
        if (os != null) {
            file.delete();
        }

        return false;
    }
}
