/*
 * A single location fix that extends Android's Location with a database row id, a PDOP-carrying
 * GpsFix, seven ints paramA to paramG, three lqt ints, a heading and a selection flag. Points come
 * from four sources: bare coordinates (provider "fake", with altitude, accuracy, bearing and speed
 * removed), a database cursor (provider "sollerix"), another Location, or a Parcel. saveToDatabase
 * and the cursor constructor work as a pair: when AppConfig supports signs, the seven params are
 * written through encodeParam and read back through decodeParam, both keyed by the track id, so
 * both sides must get the same trackId. writeToParcel and readFromParcel must likewise write and
 * read fields in the same order.
 */
package sollerix.lib.tracking;

import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.gps.GpsTracker;
import sollerix.lib.gps.GpsTracker.GpsFix;
import sollerix.lib.maps.data.adventures.Point;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import org.oscim.core.GeoPoint;

@SuppressWarnings("unused")
public class TrackPoint extends Location implements Parcelable{

    /**
     * A nonzero value replaces getPdop() as the "pdop" column in saveToDatabase; zero means the
     * fix's own PDOP is stored.
     */
    private double pdopOverride = 0;
    /**
     * Extra satellite data; it may be null for coordinate-only points, and getPdop, isAccurate and
     * isSatelliteFix treat null as having no fix.
     */
    private GpsFix gpsExtras;
    /**
     * Row id taken from the "_id" column or from the last saveToDatabase insert.
     */
    private long rowId;
    private int lqt1, lqt2, lqt3;
    /**
     * Held in decoded form in memory; only the database columns hold the encoded values.
     */
    private int paramA, paramB, paramC, paramD, paramE, paramF, paramG;
    /**
     * Kept apart from Location's bearing and written to neither the database nor a parcel.
     */
    private float heading;
    /**
     * Carried through parcels but not saved to the database.
     */
    private boolean selected = false;

    public void setParamC(int paramC) {
        this.paramC = paramC;
    }

    public void setParamA(int paramA) {
        this.paramA = paramA;
    }

    public void setParamG(int paramG) {
        this.paramG = paramG;
    }

    public void setHeading(float heading) {
        this.heading = heading;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setParamF(int paramF) {
        this.paramF = paramF;
    }

    public void setParamE(int paramE) {
        this.paramE = paramE;
    }

    public void setLqt2(int lqt2) {
        this.lqt2 = lqt2;
    }

    public void setLqt3(int lqt3) {
        this.lqt3 = lqt3;
    }

    public void setLqt1(int lqt1) {
        this.lqt1 = lqt1;
    }

    public void setParamB(int paramB) {
        this.paramB = paramB;
    }

    public void setParamD(int paramD) {
        this.paramD = paramD;
    }

    /**
     * TrackPoint represents tracking point, both sources of location fix with additional metadata
     * @param fakeLatitude fake location latitude
     * @param fakeLongitude fake location longitude
     */
    public TrackPoint(double fakeLatitude, double fakeLongitude){
        super("fake");
        super.setLatitude(fakeLatitude);
        super.setLongitude(fakeLongitude);
        // Clearing these flags makes hasAltitude, hasAccuracy, hasBearing and hasSpeed report
        // false, so only the coordinates count as known; gpsExtras stays null.
        super.removeAltitude();
        super.removeAccuracy();
        super.removeBearing();
        super.removeSpeed();
    }
    public TrackPoint(double fakeLatitude, double fakeLongitude, double fakeAltitude){
        this(fakeLatitude, fakeLongitude);
        // Altitude is set after the delegated constructor removed it, so hasAltitude becomes true
        // again.
        setAltitude(fakeAltitude);
    }
    public TrackPoint(Point fakeAdventuresPoint){
        // The Point's Y is taken as latitude and its X as longitude.
        this(fakeAdventuresPoint.getY(), fakeAdventuresPoint.getX());
        super.setAltitude(fakeAdventuresPoint.getZ());
    }
    /**
     * Same setup as the coordinate constructor, with the coordinates read from a GeoPoint.
     */
    public TrackPoint(GeoPoint fakeLocation){
        super("fake");
        super.setLatitude(fakeLocation.getLatitude());
        super.setLongitude(fakeLocation.getLongitude());
        super.removeAltitude();
        super.removeAccuracy();
        super.removeBearing();
        super.removeSpeed();
    }
    /**
     * Reads one row of the columns written by saveToDatabase, and each named column must be
     * present in the cursor. trackId must be the value used when the row was saved, or the params
     * decode to different numbers.
     */
    public TrackPoint(Cursor cursor, long trackId){
        super("sollerix");
        int column;
        column = cursor.getColumnIndex("_id");
        rowId = cursor.getLong(column);
        column = cursor.getColumnIndex("lat");
        super.setLatitude(cursor.getDouble(column));
        column = cursor.getColumnIndex("lon");
        super.setLongitude(cursor.getDouble(column));
        column = cursor.getColumnIndex("alt");
        super.setAltitude(cursor.getDouble(column));
        column = cursor.getColumnIndex("speed");
        super.setSpeed(cursor.getFloat(column));
        column = cursor.getColumnIndex("bearing");
        super.setBearing(cursor.getFloat(column));
        column = cursor.getColumnIndex("accuracy");
        super.setAccuracy(cursor.getFloat(column));
        column = cursor.getColumnIndex("time");
        super.setTime(cursor.getLong(column));
        // A new fix comes from GpsTracker.createFix, so only its PDOP is filled from the row.
        gpsExtras = GpsTracker.createFix();
        column = cursor.getColumnIndex("pdop");
        gpsExtras.setPdop(cursor.getDouble(column));

        // When signs are unsupported, the params and lqt fields stay at 0, matching the zeros
        // saveToDatabase writes in that case.
        if(Shared.AppConfig.isSupportsSigns()){
            // The cast keeps only the low 32 bits of the track id; a seed of 0 turns decoding off.
            int param_global_seed = (int) trackId;
            column = cursor.getColumnIndex("p_a");
            // Each column has its own offset (510, 520 up to 570), which must match the offset
            // saveToDatabase uses for the same field.
            paramA = decodeParam(cursor.getInt(column), 510, param_global_seed);
            column = cursor.getColumnIndex("p_b");
            paramB = decodeParam(cursor.getInt(column), 520, param_global_seed);
            column = cursor.getColumnIndex("p_c");
            paramC = decodeParam(cursor.getInt(column), 530, param_global_seed);
            column = cursor.getColumnIndex("p_d");
            paramD = decodeParam(cursor.getInt(column), 540, param_global_seed);
            column = cursor.getColumnIndex("p_e");
            paramE = decodeParam(cursor.getInt(column), 550, param_global_seed);
            column = cursor.getColumnIndex("p_f");
            paramF = decodeParam(cursor.getInt(column), 560, param_global_seed);
            column = cursor.getColumnIndex("p_g");
            paramG = decodeParam(cursor.getInt(column), 570, param_global_seed);
            // lqt values are stored and read as-is, without encoding.
            column = cursor.getColumnIndex("lqt_1");
            lqt1 = cursor.getInt(column);
            column = cursor.getColumnIndex("lqt_2");
            lqt2 = cursor.getInt(column);
            column = cursor.getColumnIndex("lqt_3");
            lqt3 = cursor.getInt(column);
        }
    }

    public TrackPoint(Location location){
        this(location, null);
    }
    /**
     * A null fix falls back to GpsTracker.currentFix(), so points made from a plain Location still
     * carry satellite extras.
     */
    public TrackPoint(Location location, GpsFix fix){
        super(location);
        if(fix==null){
            fix = GpsTracker.currentFix();
        }
        gpsExtras = fix;
    }
    /**
     * Undoes encodeParam when given the same add and seed: subtract add, XOR with add, then
     * subtract seed+2002. Round trip with seed 5, add 510 and param 3: encode gives
     * ((3+2007)^510)+510 = 1572+510 = 2082, and decode gives ((2082-510)^510)-2007 = 2010-2007 =
     * 3.
     */
    private int decodeParam(int param, int add, int param_global_seed){
        if (param_global_seed==0)return param;
        return ((param-add) ^ add) - (param_global_seed + 2002);
    }

    /**
     * Adds seed+2002, XORs the sum with addition, then adds addition; a seed of 0 stores the value
     * unchanged.
     */
    private int encodeParam(int param, int addition, int param_global_seed){
        if (param_global_seed==0)return param;
        return ((param + (param_global_seed + 2002)) ^ addition) + addition;
    }


    /**
     * Calculates distance (in meters) to
     * @param point geographic point
     * @return distance to point in meters
     */
    public float distanceToPoint(GeoPoint point){
        // Wraps the GeoPoint in a coordinate-only TrackPoint so that Location.distanceTo can
        // measure it; the result is in meters.
        return super.distanceTo(new TrackPoint(point.getLatitude(), point.getLongitude()));
    }
    /**
     * Equal timestamps count as the same fix even if the coordinates differ; otherwise latitude
     * and longitude must both match exactly.
     */
    public boolean isSameFix(TrackPoint point){
        if(getTime() == point.getTime()) return true;
        if(getLatitude() != point.getLatitude()) return false;
        return getLongitude() == point.getLongitude();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Unlike isSameFix, latitude, longitude and time must all be exactly equal.
     */
    public boolean matchesLocation(Location location) {
        double lat = getLatitude();
        if(lat != location.getLatitude()) return false;
        double lon = getLongitude();
        if(lon != location.getLongitude()) return false;
        long time = getTime();
        return time == location.getTime();
    }

    /**
     * Compares only the seven params and the three lqt values; location and time are ignored.
     */
    public boolean hasSameParams(TrackPoint point){
        if (point.paramA != paramA
                || point.paramB != paramB
                || point.paramC != paramC
                || point.paramD != paramD
                || point.paramE != paramE
                || point.paramF != paramF
                || point.paramG != paramG
                || point.lqt1 != lqt1
                || point.lqt2 != lqt2
                || point.lqt3 != lqt3
                ) return false;
        return true;
    }

    public int getParamC() {
        return paramC;
    }

    public int getParamA() {
        return paramA;
    }

    public int getParamG() {
        return paramG;
    }

    public float getHeading() {
        return heading;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getParamF() {
        return paramF;
    }

    public GeoPoint toGeoPoint(){
        return new GeoPoint(getLatitude(), getLongitude());
    }

    public int getParamE() {
        return paramE;
    }

    public int getLqt2() {
        return lqt2;
    }

    public int getLqt3() {
        return lqt3;
    }

    public int getLqt1() {
        return lqt1;
    }

    public double getPdop() {
        // A point without extras reads as PDOP 0.
        if (gpsExtras==null)return 0;
        return gpsExtras.getPdop();
    }

    public int getParamB() {
        return paramB;
    }

    public int getParamD() {
        return paramD;
    }
    /**
     * A valid fix is judged by a PDOP below 30; otherwise a Location accuracy below 100 meters
     * decides. A coordinate-only point has no accuracy, which Location reports as 0, so such a
     * point counts as accurate.
     */
    public boolean isAccurate(){
        if(gpsExtras!=null&&gpsExtras.isValid()){
            return gpsExtras.getPdop()<30.0;
        }
        return getAccuracy()<100.0;
    }
    public boolean hasValidCoordinates(){
        // Either coordinate being exactly 0.0 rejects the point, and this includes real positions
        // on the equator or the prime meridian.
        if(getLatitude()==0.0)return false;
        if(getLongitude()==0.0)return false;
        return true;
    }
    public boolean isSatelliteFix(){
        // True only when extras exist and report a PDOP.
        if(gpsExtras==null) return false;
        return gpsExtras.hasPdop();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(super.getProvider());
        dest.writeLong(super.getTime());
        dest.writeDouble(super.getLatitude());
        dest.writeDouble(super.getLongitude());
        dest.writeDouble(super.getAltitude());
        dest.writeFloat(super.getSpeed());
        dest.writeFloat(super.getBearing());
        float accuracy = super.getAccuracy();
        dest.writeFloat(accuracy);
        dest.writeInt(selected?1:0);
        if(gpsExtras==null)gpsExtras = GpsTracker.currentFix();
        dest.writeLong(gpsExtras.getTime());
        dest.writeDouble(gpsExtras.getPdop());
        dest.writeDouble(gpsExtras.getVdop());
        dest.writeDouble(gpsExtras.getHdop());
        dest.writeDouble(gpsExtras.getSpeed());
        dest.writeDouble(gpsExtras.getAltitude());
    }

    /**
     * Numbers 1 to 7 select paramA to paramG; any other number returns false.
     */
    public boolean hasPositiveParam(int param) {

        switch (param){
            case 1:
                return getParamA()>0;
            case 2:
                return getParamB()>0;
            case 3:
                return getParamC()>0;
            case 4:
                return getParamD()>0;
            case 5:
                return getParamE()>0;
            case 6:
                return getParamF()>0;
            case 7:
                return getParamG()>0;
        }
        return false;
    }

    /**
     * Android uses this creator to rebuild points from a Parcel through the private Parcel
     * constructor.
     */
    public static final Creator<TrackPoint> CREATOR
            = new Creator<TrackPoint>() {
        @Override
        public TrackPoint createFromParcel(Parcel in) {
            return new TrackPoint(in);
        }

        @Override
        public TrackPoint[] newArray(int size) {
            return new TrackPoint[size];
        }
    };

    private TrackPoint(Parcel source){
        // readFromParcel replaces the "service" provider with the provider stored in the parcel.
        super("service");
        readFromParcel(source);
    }

    /**
     * Must read in exactly the order writeToParcel writes. gpsExtras is taken from
     * GpsTracker.currentFix(), and its fields are then overwritten with the parcelled values.
     */
    public void readFromParcel(Parcel source) {
        super.setProvider(source.readString());
        super.setTime(source.readLong());
        super.setLatitude(source.readDouble());
        super.setLongitude(source.readDouble());
        super.setAltitude(source.readDouble());
        super.setSpeed(source.readFloat());
        super.setBearing(source.readFloat());
        super.setAccuracy(source.readFloat());
        selected = source.readInt()==1;
        gpsExtras = GpsTracker.currentFix();
        gpsExtras.setTime(source.readLong());
        gpsExtras.setPdop(source.readDouble());
        gpsExtras.setVdop(source.readDouble());
        gpsExtras.setHdop(source.readDouble());
        gpsExtras.setSpeed(source.readDouble());
        gpsExtras.setAltitude(source.readDouble());
    }

    /**
     * Inserts one "trackpoints" row, stores the returned id in rowId and also returns it.
     * Altitude, speed, bearing and accuracy are written whether or not Location reports them as
     * set.
     */
    public long saveToDatabase(DatabaseWrapper database, long trackId) {
        ContentValues values = new ContentValues();
        values.put("track_id", trackId);
        values.put("lat", getLatitude());
        values.put("lon", getLongitude());
        values.put("alt", getAltitude());
        values.put("speed", getSpeed());
        values.put("bearing", getBearing());
        values.put("accuracy", getAccuracy());
        values.put("time", getTime());
        values.put("pdop",pdopOverride!=0?pdopOverride:getPdop());
        // The seed comes from the track id, as in the cursor constructor, and each column's offset
        // must stay in step with the decodeParam call for that column there.
        if (Shared.AppConfig.isSupportsSigns()==true){
            int param_global_seed = (int) trackId;
            values.put("p_a", encodeParam(paramA, 510,param_global_seed));
            values.put("p_b", encodeParam(paramB, 520,param_global_seed));
            values.put("p_c", encodeParam(paramC, 530,param_global_seed));
            values.put("p_d", encodeParam(paramD, 540,param_global_seed));
            values.put("p_e", encodeParam(paramE, 550,param_global_seed));
            values.put("p_f", encodeParam(paramF, 560,param_global_seed));
            values.put("p_g", encodeParam(paramG, 570,param_global_seed));
            values.put("lqt_1", lqt1);
            values.put("lqt_2", lqt2);
            values.put("lqt_3", lqt3);
        }else {
            values.put("p_a", 0);
            values.put("p_b", 0);
            values.put("p_c", 0);
            values.put("p_d", 0);
            values.put("p_e", 0);
            values.put("p_f", 0);
            values.put("p_g", 0);
            values.put("lqt_1", 0);
            values.put("lqt_2", 0);
            values.put("lqt_3", 0);
        }
        rowId = database.insert("trackpoints", null, values);
        return rowId;
    }
}
