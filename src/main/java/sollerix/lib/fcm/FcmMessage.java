/*
 * Holds one push message and moves it between three forms: the raw payload map, a row of the
 * app_messages table, and a Parcel passed in Intents. The payload constructor parses and
 * normalises fields, the id constructor loads a stored row, and save inserts or updates that row
 * depending on rowId. writeToParcel and readFromParcel must keep the same field order, because the
 * Parcel carries no field names. Type codes pass through the two enums, whose fromValue methods
 * fall back to a default for unknown codes.
 */
package sollerix.lib.fcm;

import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.net.WebClient;
import sollerix.lib.tracking.TrackPoint;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class FcmMessage implements Parcelable {

    /**
     * Integer codes are shared by payloads, the m_type column and Parcels, so changing a value
     * changes how stored rows are read back.
     */
    public enum MessageTypeEnum {
        None(0), Message(1), Link(2), Validation(3), Location(4),
        UserMessage(5);

        private int value;

        MessageTypeEnum(int val) {
            value = val;
        }

        /**
         * Unknown codes map to Message, not None, so a code such as 9 is treated as an ordinary
         * message. A missing code reads as 0 and becomes None.
         */
        public static MessageTypeEnum fromValue(int val) {
            for (MessageTypeEnum type : values()) {
                if (type.value == val) {
                    return type;
                }
            }

            return Message;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ValidationTypeEnum {
        None(0), Account(1), Location(2);

        private int value;

        ValidationTypeEnum(int val) {
            value = val;
        }

        /**
         * Unknown codes fall back to None; for example, 7 gives None.
         */
        public static ValidationTypeEnum fromValue(int val) {
            for (ValidationTypeEnum type : values()) {
                if (type.value == val) {
                    return type;
                }
            }

            return None;
        }

        public int getValue() {
            return value;
        }
    }

    public static final Parcelable.Creator<FcmMessage> CREATOR = new Parcelable.Creator<FcmMessage>() {
        @Override
        public FcmMessage createFromParcel(Parcel in) {
            return new FcmMessage(in);
        }

        @Override
        public FcmMessage[] newArray(int size) {
            return new FcmMessage[size];
        }
    };

    private MessageTypeEnum type;
    /**
     * Starts as None and is never read by loadFromCursor, so messages loaded by row id always
     * report None.
     */
    private ValidationTypeEnum validationType = ValidationTypeEnum.None;
    private String fromUser = "", toUser = "", title = "";
    private String message = "";
    private TrackPoint location;
    /**
     * rowId stays 0 until save inserts the row, and save uses 0 to choose insert over update.
     */
    private long rowId, time;
    private boolean read;

    /**
     * Reads the first row returned for the id, then closes the cursor and the database before
     * returning.
     */
    public FcmMessage(long messageId) {
        DatabaseWrapper database = Databases.getMainWritable();
        Cursor cursor = database.query("select * from app_messages where _id = " + messageId, null);
        loadFromCursor(cursor);
        cursor.close();
        database.close();
    }

    /**
     * Missing or unparsable numeric fields read as 0 through MessagePayload, so a payload with no
     * type becomes None. Line breaks in the decoded text are turned into <br/> tags.
     */
    public FcmMessage(MessagePayload payload) {
        type = MessageTypeEnum.fromValue(payload.getInt("type"));
        validationType = ValidationTypeEnum.fromValue(payload.getInt("validation"));
        time = payload.getLong("time");
        fromUser = payload.getString("fromUser");
        toUser = payload.getString("toUser");
        title = payload.getString("title");

        message = WebClient.decode(payload.getString("message")).replace("\n", "<br/>");
        location = new TrackPoint(payload.getDouble("latitude"),
                payload.getDouble("longitude"),
                payload.getInt("altitude"));

        // A Location message with invalid coordinates is downgraded to None and loses its
        // location, so handlers that skip None never see it.
        if (type == MessageTypeEnum.Location) {
            if (!location.hasValidCoordinates()) {
                location = null;
                type = MessageTypeEnum.None;
            }
        }
    }

    private FcmMessage(Parcel in) {
        readFromParcel(in);
    }

    private void loadFromCursor(Cursor cursor) {
        cursor.moveToFirst();
        rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        type = MessageTypeEnum.fromValue(cursor.getInt(cursor.getColumnIndex("m_type")));
        time = cursor.getLong(cursor.getColumnIndex("date"));
        fromUser = cursor.getString(cursor.getColumnIndex("m_from"));
        toUser = cursor.getString(cursor.getColumnIndex("m_to"));
        title = cursor.getString(cursor.getColumnIndex("title"));
        message = cursor.getString(cursor.getColumnIndex("message"));
        read = cursor.getInt(cursor.getColumnIndex("read")) == 1;

        // The location columns are always read, so a message saved without a location comes back
        // as a point at 0, 0, 0 rather than null.
        location = new TrackPoint(cursor.getDouble(cursor.getColumnIndex("lat")),
                cursor.getDouble(cursor.getColumnIndex("lng")),
                cursor.getDouble(cursor.getColumnIndex("alt")));
    }

    /**
     * Reads in exactly the order writeToParcel writes: row id, time, type, validation type, four
     * strings, then three doubles.
     */
    private void readFromParcel(Parcel in) {
        rowId = in.readLong();
        time = in.readLong();
        type = MessageTypeEnum.fromValue(in.readInt());
        validationType = ValidationTypeEnum.fromValue(in.readInt());
        fromUser = in.readString();
        toUser = in.readString();
        title = in.readString();
        message = in.readString();
        location = new TrackPoint(in.readDouble(), in.readDouble(), in.readDouble());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getTime() {
        return time;
    }

    public String getFromUser() {
        return fromUser;
    }

    public String getMessage() {
        return message;
    }

    public TrackPoint getLocation() {
        return location;
    }

    public String getTitle() {
        return title;
    }

    public MessageTypeEnum getType() {
        return type;
    }

    public ValidationTypeEnum getValidationType() { return validationType; }

    /**
     * The read flag and the location are stored, but validationType is not, and a null location is
     * saved as zeros. The first call inserts the row and keeps the new id, so later calls update
     * that same row.
     */
    public long save() {
        DatabaseWrapper database = Databases.getMainReadable();
        ContentValues values = new ContentValues();
        values.put("m_type", type.getValue());
        values.put("date", time);
        values.put("m_from", fromUser);
        values.put("m_to", toUser);
        values.put("title", title);
        values.put("message", message);
        values.put("read", read ? 1 : 0);

        values.put("lat", location == null ? 0 : location.getLatitude());
        values.put("lng", location == null ? 0 : location.getLongitude());
        values.put("alt", location == null ? 0 : location.getAltitude());

        if (rowId == 0) {
            rowId = database.insert("app_messages", null, values);
        } else {
            database.update("app_messages", values, "_id=" + rowId, null);
        }

        database.close();
        return rowId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rowId);
        dest.writeLong(time);
        dest.writeInt(type.getValue());
        dest.writeInt(validationType.getValue());
        dest.writeString(fromUser);
        dest.writeString(toUser);
        dest.writeString(title);
        dest.writeString(message);

        // Writing three zeros keeps the Parcel layout fixed, so readFromParcel always reads three
        // doubles and rebuilds a non-null point.
        if (location == null) {
            dest.writeDouble(0);
            dest.writeDouble(0);
            dest.writeDouble(0);
        } else {
            dest.writeDouble(location.getLatitude());
            dest.writeDouble(location.getLongitude());
            dest.writeDouble(location.getAltitude());
        }
    }
}
