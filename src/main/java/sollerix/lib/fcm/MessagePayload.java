/*
 * Reads typed values from a push message's string map without throwing. Missing keys give an empty
 * string or 0, and values are trimmed before parsing.
 */
package sollerix.lib.fcm;

import java.util.Map;

public class MessagePayload {
    private Map<String, String> data;

    public MessagePayload(Map<String, String> data) {
        this.data = data;
    }

    public double getDouble(String key) {
        String value = getString(key);

        if (value.length() == 0) {
            return 0;
        }

        try {
            return Double.parseDouble(value);
        } catch (Exception error) {
            return 0;
        }
    }

    public int getInt(String key) {
        String value = getString(key);

        if (value.length() == 0) {
            return 0;
        }

        try {
            return Integer.parseInt(value);
        } catch (Exception error) {
            return 0;
        }
    }

    public long getLong(String key) {
        String value = getString(key);

        if (value.length() == 0) {
            return 0;
        }

        try {
            return Long.parseLong(value);
        } catch (Exception error) {
            return 0;
        }
    }

    /**
     * A null map and a missing key both end as an empty string. A value such as ' 12 ' comes back
     * as '12', which getInt turns into 12, while 'abc' gives 0.
     */
    public String getString(String key) {
        String value = null;

        try {
            value = data.get(key);
        } catch (Exception error) {
            // no op
        }

        if (value == null) {
            return "";
        }

        return value.trim();
    }
}
