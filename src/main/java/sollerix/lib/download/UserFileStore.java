/*
 * Keeps the user's info text and a list of downloadable user files as small files in the info
 * directory, and downloads each listed file there. saveUserFiles and loadUserFiles round-trip a
 * JSON object whose entries each hold a "name" and a "file" URL, parsed into UserFileList.
 * saveUser and loadUser keep a raw string. Writes go to a ".tmp" file that is then renamed over
 * the target. UserFile.download runs on the caller's thread and ends with exactly one completion
 * call.
 */
package sollerix.lib.download;

import sollerix.lib.Shared;
import sollerix.lib.db.lib.JsonKeys;
import sollerix.lib.net.DataServer;
import sollerix.lib.net.WebClient;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class UserFileStore {

    public static class UserFile {
        private String name;
        private String url;
        private File file;

        UserFile(String name, String url) {
            this.name = name;
            this.url = url;
            // The local name is prefixed with the application tag id. For example, tag 3 and
            // "guide.pdf" give "3_guide.pdf" in the info directory.
            file = new File(StoragePaths.getInfoDir() + File.separator + Shared.AppConfig.getApplicationTagId() + "_" + name);
        }

        public void download(UserFileCompletion completion) {
            // Without network access the completion fires without any attempt to download.
            if (Preferences.getInstance().canUseNetwork() == false) {
                notifyDone(completion);
                return;
            }

            Preferences pref = Preferences.getInstance();

            InputStream input = null;
            OutputStream output = null;
            java.net.HttpURLConnection connection = null;
            try {
                // The name comes from the stored JSON and could contain ".." or separators. The
                // canonical-path check refuses any target that resolves outside the info
                // directory.
                if (!isInsideInfoDir(file)) {
                    notifyDone(completion);
                    return;
                }

                URL url = new URL(DataServer.resolve(this.url));
                connection = WebClient.openConnection(url, pref.getConnectionTimeOut(), pref.getScriptTimeOut(), WebClient.ActionType.None);
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Returning inside try still runs the finally block but skips the final
                    // notifyDone, so the completion fires only once.
                    notifyDone(completion);
                    return;
                }

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(file);

                byte[] data = new byte[2048];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                FileUtils.scanMediaFile(file);
            } catch (Exception e) {
                // A partly written file is removed only if the output was opened. Failures before
                // that leave any earlier copy untouched.
                if (output != null)
                    file.delete();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            notifyDone(completion);
        }

        private void notifyDone(UserFileCompletion completion) {
            if (completion == null) return;
            completion.onComplete();
        }

        private static boolean isInsideInfoDir(File f) throws IOException {
            String basePath = new File(StoragePaths.getInfoDir() + File.separator).getCanonicalPath();
            // The trailing separator stops a sibling directory such as "info2" from passing a
            // prefix test for "info".
            if (!basePath.endsWith(File.separator))
                basePath += File.separator;
            return f.getCanonicalPath().startsWith(basePath);
        }

        public File getFile() {
            return file;
        }

        public String getName() {
            return name;
        }
    }

    public static class UserFileList extends ArrayList<UserFile> {

        /**
         * Keys are read in whatever order the JSONObject returns them. A malformed entry stops
         * parsing but keeps the entries added so far.
         */
        UserFileList(String strJson) {
            if (strJson == null || strJson.length() == 0) return;
            try {
                JSONObject obj = new JSONObject(strJson);
                JsonKeys keys = new JsonKeys(obj.keys());
                for (String key : keys) {
                    JSONObject item = obj.getJSONObject(key);
                    UserFile uf = new UserFile(item.getString("name"), item.getString("file"));
                    super.add(uf);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public boolean hasExistingFile() {
            for (UserFile userFile: this) {
                if (userFile.file.exists()) return  true;
            }
            return false;
        }
    }

    public interface UserFileCompletion {
        void onComplete();
    }

    private static File fileFor(String name) {
        File f = new File(StoragePaths.getInfoDir());
        // For example, "user" with tag id 3 gives "user_3.dat" in the info directory.
        f = new File(f, name + "_" + Shared.AppConfig.getApplicationTagId() + ".dat");
        return f;
    }

    private static File userFilesFile() {
        return fileFor("user_files");
    }

    private static File userFile() {
        return fileFor("user");
    }

    private static String readFile(File file, boolean replaceBreaks) {
        String s = null;
        if (file.exists() == false)
            return null;
        try {
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            // on a read error, the last line read is returned
            while ((s = bufferedReader.readLine()) != null) {
                sb.append(s);
                // When replaceBreaks is set, the marker follows every line including the last, so
                // "a" and "b" give "a</br>b</br>". A missing file returns null.
                if (replaceBreaks) sb.append("</br>");
            }
            fis.close();
            bufferedReader.close();
            s = sb.toString();
        } catch (Exception e) {
        }
        return s;
    }

    public static UserFileList loadUserFiles() {
        String str = readFile(userFilesFile(), false);
        // An empty file yields null rather than an empty list.
        if (str == null || str.length() == 0)
            return null;
        return new UserFileList(str);
    }

    public static String loadUser() {
        return readFile(userFile(), true);
    }

    private static void writeFile(File file, String content) {
        // Null or empty content writes nothing and leaves any existing file in place.
        if (content == null || content.length() == 0)
            return;

        if (file.exists() == false) {
            file.getParentFile().mkdirs();
        }
        File tmp = new File(file.getPath() + ".tmp");
        try {
            FileOutputStream fos = new FileOutputStream(tmp);
            try {
                fos.write(content.getBytes());
            } finally {
                fos.close();
            }
            // If renaming over the existing file fails, the old file is deleted and the rename
            // retried. If that also fails, the content survives only in the ".tmp" file.
            if (!tmp.renameTo(file)) {
                file.delete();
                tmp.renameTo(file);
            }
        } catch (Exception e) {
            tmp.delete();
        }
    }

    public static void saveUserFiles(JSONObject strJson) {
        File f = userFilesFile();
        // A null object deletes the stored list and writes nothing.
        if (f.exists() && strJson == null) f.delete();
        if (strJson == null)
            return;
        writeFile(f, strJson.toString());
    }

    public static void saveUser(String json) {
        File f = userFile();
        if (f.exists()) {
            // Null or empty text deletes the stored user, and writeFile then skips the write, so
            // no file remains.
            if (json == null || json.length() == 0) f.delete();
        } else
            f.getParentFile().mkdirs();
        writeFile(f, json);
    }
}
