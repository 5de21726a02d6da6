/*
 * Builds and sends a "share my location" message for one track point. shareLocation formats the
 * coordinates as text, then offers SMS or a share chooser (SMS only when a SIM serial is
 * readable). The share path asks through ShareOptionsDialog whether to add a map screenshot and a
 * picture, keeping the answers in a ShareState that lives from share() until sendShare(). For
 * pictures it relies on the host activity passing its results for request codes 3001 and 3002 to
 * onPhotoCaptured and onPictureSelected. Every path that attaches anything ends in
 * captureMapThenShare and sendShare, which write a KML, a PNG and any picture and launch one send
 * intent.
 */
package sollerix.lib.exchange.share;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.DialogSendTo;
import sollerix.lib.controls.contextmenu.ContextMenu;
import sollerix.lib.exchange.Exporter;
import sollerix.lib.gps.CoordinateConverter;
import sollerix.lib.gps.CoordinateFormatter;
import sollerix.lib.gps.UtmFormatter;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.tracking.WaypointList;
import sollerix.lib.utils.FileUtils;
import sollerix.lib.utils.GlScreenshot;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.oscim.android.MapView;
import org.oscim.core.MapPosition;
import org.oscim.map.Map;

public class LocationShareHelper {

    private Map map;
    private FragmentActivity activity;
    private ShareHost host;
    /**
     * True only when the constructor got a host whose activity and map are both non-null;
     * shareLocation returns at once otherwise.
     */
    private boolean ready;
    /**
     * Read once in the constructor, so a recording started or stopped later does not change
     * whether the last track is exported or the track checkbox shown.
     */
    private boolean canTrack;
    /**
     * Created by captureMapThenShare only when a map is wanted and dismissed in sendShare just
     * before the chooser opens.
     */
    private AlertDialog progressDialog;

    /**
     * Null until share() runs; onPictureSelected, onPhotoCaptured and captureMapThenShare all read
     * it, so they are only valid after a share has started.
     */
    private ShareState shareState;

    /**
     * getMapView is used in the constructor and for the screenshot, getTracker in the constructor
     * and sendShare, and onShareFinished right after the chooser is launched.
     */
    public interface ShareHost {
        FragmentActivity getActivity();
        MapView getMapView();
        Tracker getTracker();
        void onShareFinished();
    }

    /**
     * Carries the point and text plus the dialog choices; image is the picture file, set either by
     * takePicture or by onPictureSelected.
     */
    private class ShareState {
        TrackPoint point;
        String text;
        File image;
        boolean withMap;
        boolean pickPhoto;
    }

    //----------------------------------------------------

    public LocationShareHelper(final ShareHost host) {
        // A null host leaves ready false, so every later shareLocation call does nothing.
        if (host == null) {
            return;
        }

        this.host = host;
        this.activity = host.getActivity();
        map = host.getMapView().map();

        Tracker tracker = host.getTracker();
        canTrack = tracker != null && tracker.isRecording();

        // check/delete old position file
        File file = positionFile();
        // saveBitmap writes every screenshot to this same fixed path, so an old file here would
        // otherwise linger until the next map capture.
        if (file.exists()) {
            file.delete();
        }

        ready = (activity != null && map != null);
    }

    //----------------------------------------------------

    @SuppressLint("SimpleDateFormat")
    private File createImageFile() {
        // Names are unique only per second; two calls in the same second give the same name, and
        // prepareFile then deletes the earlier file.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = timeStamp + ".jpg";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = new File(storageDir, imageFileName);
        // The empty file is created up front so the camera app has a target to write into.
        prepareFile(image);
        return image;
    }

    //----------------------------------------------------

    private void takePicture() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // When no app can handle the camera intent the method returns silently and no share
            // follows.
            if (intent.resolveActivity(activity.getPackageManager()) == null) {
                return;
            }

            File photoFile = null;
            try {
                photoFile = createImageFile();
            }
            catch (Exception e) {
                AppBase.getInstance().getLogger().logExceptionFor(e, this.getClass());
            }

            // Continue only if the image object was created successfully
            if (photoFile != null) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getFileUri(activity, photoFile));
                }
                else {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getFileUri(activity, photoFile));
                }

                // Request code 3001 marks the camera result; the host is then expected to call
                // onPhotoCaptured.
                activity.startActivityForResult(intent, 3001);
                // Set after the launch; onPhotoCaptured deletes this file when no photo was taken,
                // and sendShare attaches it only if it still exists.
                shareState.image = photoFile;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            AppBase.getInstance().getLogger().logExceptionFor(e, LocationShareHelper.class);
        }
    }

    //----------------------------------------------------

    private File positionFile() {
        // The root dir string is joined directly to the file name, so it must already end with a
        // separator for the file to land inside it.
        return new File(StoragePaths.getMapsRootDir() + "my_position.png");
    }

    //----------------------------------------------------

    private boolean hasSimCard() {
        try {
            TelephonyManager telMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (telMgr == null) {
                return false;
            }

            // A null or empty serial counts as no SIM; any exception, such as a missing
            // phone-state permission, also returns false, which skips the SMS choice.
            String simNumber = telMgr.getSimSerialNumber();
            return simNumber != null && simNumber.length() != 0;
        }
        catch (Exception ex) { }

        return false;
    }

    //----------------------------------------------------

    private void showPictureMenu() {
        ContextMenu contextMenu = new ContextMenu();
        contextMenu.init(activity);
        contextMenu.addItem(R.id.action_select_picture, R.drawable.ic_menu_photo_black, R.string.label_select_picture);
        contextMenu.addItem(R.id.action_take_picture, R.drawable.ic_menu_camera_black, R.string.label_take_picture);

        contextMenu.setOnItemClickListener(new ContextMenu.OnItemClickListener() {

            @Override
            public void onItemClick(int menuId, ContextMenu.CheckState buttonState) {
                // Selecting leads to request 3002 and onPictureSelected, taking a photo to request
                // 3001 and onPhotoCaptured.
                if (menuId == R.id.action_select_picture) {
                    pickPicture();
                }
                else if (menuId == R.id.action_take_picture) {
                    takePicture();
                }
            }

        });

        contextMenu.show(activity.getFragmentManager(), "CompasContextMenu");
    }

    //----------------------------------------------------

    private File saveBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        File image = positionFile();
        if (image.exists()) {
            image.delete();
        }

        try {
            FileOutputStream out = new FileOutputStream(image.getAbsolutePath());
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return image;
        }
        catch (IOException e) {
            // On a write error null is returned and sendShare simply sends without a screenshot.
            e.printStackTrace();
        }

        return null;
    }

    //----------------------------------------------------

    private void pickPicture() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 3002 identifies the gallery result that the host passes to
        // onPictureSelected.
        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.label_select_picture)),
                3002);

        // now wait for 'onActivityResult' call
    }

    //----------------------------------------------------

    private void sendSms(String text) {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        // An "sms:" Uri with no number opens the messaging app with the body filled in and the
        // recipient left for the user.
        sendIntent.setData(Uri.parse("sms:"));
        sendIntent.putExtra("sms_body", text);
        activity.startActivity(sendIntent);
    }

    //----------------------------------------------------

    @SuppressLint("SetWorldWritable")
    private void prepareFile(File file) {
        try {
            if (file.exists()) {
                file.delete();
            }

            file.createNewFile();
            // Writable by all (second argument false), so the external camera app can write the
            // photo; any failure is swallowed and the file may not exist afterwards.
            file.setWritable(true, false);
        }
        catch (Exception ex) { }
    }

    //----------------------------------------------------

    private void share(final TrackPoint point, final String text) {
        // A fresh state per share drops any picture left from an earlier share.
        shareState = new ShareState();
        shareState.point = point;
        shareState.text = text;

        // canTrack only controls whether the track checkbox is shown; the dialog reports map and
        // photo choices alone.
        ShareOptionsDialog dlg = new ShareOptionsDialog();
        dlg.setCallback(new ShareOptionsDialog.OptionsListener() {

            @Override
            public void onOptionsChosen(boolean withMap, boolean pickPicture) {
                onShareOptions(withMap, pickPicture);
            }

        }, canTrack);

        dlg.show(activity.getSupportFragmentManager(), "ShareOptions");
    }

    //----------------------------------------------------

    private void onShareOptions(boolean withMap, boolean pickPicture) {
        shareState.withMap = withMap;
        shareState.pickPhoto = pickPicture;

        if (pickPicture) {
            // open picture; on result call 'onPictureSelected' or 'onPhotoCaptured'
            openPictureMenu();
        }
        else if (withMap) {
            // open map, capture and share
            captureMapThenShare();
        }
        else {
            // no map or picture, share text and KML only
            sendShare(null);
        }
    }

    //----------------------------------------------------

    @SuppressLint("DefaultLocale")
    private void sendShare(Bitmap bitmap) {
        // The shared point becomes the single waypoint of the KML.
        WaypointList waypoints = WaypointList.empty();
        waypoints.add(new Waypoint(shareState.point));

        TrackList tracks = null;
        // Whether the last track is exported depends only on canTrack from construction time.
        if (canTrack) {
            // The tracker is flushed before Track.loadLast reads the last track from storage.
            host.getTracker().flushService();
            Track lastTrack = Track.loadLast();
            // A track with zero or one point is left out and tracks stays null, so the KML holds
            // only the waypoint.
            if (lastTrack.getPoints().size() > 1) {
                tracks = TrackList.emptyList();
                tracks.add(lastTrack);
            }
        }

        File file;
        ArrayList<Uri> uriList = new ArrayList<>();

        String destination = StoragePaths.getMapsRootDir();

        // create KML
        String fn = Exporter.exportFile(Shared.ExchangeFile.KML, new File(destination), tracks, waypoints, "my_position");
        if (fn != null) {
            file = new File(fn);
            if (file.exists()) {
                uriList.add(FileUtils.getFileUri(activity, file));
            }
        }

        // save screenshot
        if (bitmap != null) {
            file = saveBitmap(bitmap);
            if (file != null && file.exists()) {
                uriList.add(FileUtils.getFileUri(activity, file));
            }
        }

        // and picture
        if (shareState.image != null && shareState.image.exists()) {
            uriList.add(FileUtils.getFileUri(activity, shareState.image));
        }

        // create & launch an intent to share file
        Intent sendIntent = new Intent(uriList.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.label_share_subject));
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareState.text);

        // html text with link
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // Text "A\nB" becomes "A<br/>B", then a geo link; Locale.US keeps a dot as the decimal
            // mark, and an accuracy of 12.7 becomes u=12 through the int cast.
            Spanned html = Html.fromHtml("<html><body><p>" + shareState.text.replace("\n", "<br/>") +
                    String.format(Locale.US, "<br/><br/><a href=\"geo:%.6f,%.6f;u=%s\">%s</a></p>" + "</body></html>",
                    shareState.point.getLatitude(),
                    shareState.point.getLongitude(),
                    (int) (shareState.point.getAccuracy()),
                    activity.getString(R.string.label_share_body_link)));

            sendIntent.putExtra(Intent.EXTRA_HTML_TEXT, html);
        }

        sendIntent.setType("text/html");

        // With no Uri at all the intent carries only subject and text.
        if (uriList.size() == 1) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, uriList.get(0));
        }
        else if (uriList.size() > 1) {
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.label_share_choose)));

        // Called as soon as the chooser is launched, not when the user has finished sending.
        if (host != null) {
            host.onShareFinished();
        }
    }

    //----------------------------------------------------

    private void captureMapThenShare() {
        // When no map is wanted the share goes out at once without a screenshot; the picture paths
        // also end here, so they still follow the withMap choice.
        if (shareState.withMap) {
            progressDialog = new AlertDialog.Builder(activity)
                    .setMessage("\n" + activity.getString(R.string.msg_wait) + "\n")
                    .setCustomTitle(null)
                    .show();

            // first animate map to the location
            MapPosition p = map.getMapPosition();
            p.setPosition(shareState.point.toGeoPoint());
            // The animation takes 1000 ms and the capture below waits 2000 ms, leaving time for
            // the map to settle at the point.
            map.animator().animateTo(1000, p);
        }
        else {
            sendShare(null);
            return;
        }

        // wait for map animation finished
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                shareAfterMapCapture();
            }
        }, 2000);
    }

    //----------------------------------------------------

    private void shareAfterMapCapture() {
        // A null bitmap from the callback makes saveBitmap return null, so the share goes out
        // without a screenshot.
        GlScreenshot.captureScreenshot(activity, host.getMapView(), new GlScreenshot.ScreenshotCallback() {

            @Override
            public void onCaptured(Bitmap bitmap) {
                sendShare(bitmap);
            }

        });
    }

    //----------------------------------------------------

    private void openPictureMenu() {
        showPictureMenu();
        // now wait for 'onPictureSelected' or 'onPhotoCaptured' call
    }

    //----------------------------------------------------
    //
    //  share with photo(as an attachment)
    //       1. open picture by any application; return Uri of `picture file
    //       2. capture and save --> screenshot file
    //       3. create and save -->  kml file from current location
    //		 4. share all of this
    //
    //----------------------------------------------------

    public void onPictureSelected(Uri data) {
        // A null result ends the flow here: no share is sent and shareState keeps its earlier
        // values.
        if (data == null) {
            return;
        }

        Cursor cursor = null;
        String[] projection = { MediaStore.Images.Media.DATA };

        // From API 19 the Uri is a document Uri. For a media id like "image:42", the part after
        // ':' ("42") is looked up as a MediaStore _ID; other ids are queried through the Uri itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String docId = null;
            try {
                // getDocumentId throws for a Uri that is not a document Uri; the method then
                // returns and no share is sent.
                docId = DocumentsContract.getDocumentId(data);
            }
            catch (Exception e) {
                e.printStackTrace();
                return;
            }

            if (docId != null && docId.startsWith("image:")) {
                String id = docId.substring("image:".length());

                String selection = MediaStore.Images.Media._ID + "=?";
                cursor = activity.getContentResolver()
                        .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, new String[]{id}, null);
            }
            else {
                try {
                    cursor = activity.getContentResolver().query(data, projection, null, null, null);
                }
                catch (Exception e) {
                    cursor = null;
                }
            }
        }
        else {
            cursor = activity.getContentResolver().query(data, projection, null, null, null);
        }

        if (cursor != null) {
            String filePath = null;
            try {
                // An empty cursor leaves filePath null, so the share continues without a picture.
                if(cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    filePath = cursor.getString(column_index);
                }
                cursor.close();
            }
            catch (NullPointerException e) { }

            // Only a path found in the DATA column is used; otherwise image keeps its previous
            // value.
            if (filePath != null) {
                shareState.image = new File(filePath);
            }
        }

        // now share the result
        captureMapThenShare();
    }


    //----------------------------------------------------

    public void onPhotoCaptured(boolean photoTaken) {
        // drop the prepared image file when no photo was taken
        if (!photoTaken && shareState.image != null && shareState.image.exists()) {
            // Removes the empty file prepared by createImageFile so it is neither attached nor
            // left in Pictures.
            shareState.image.delete();
        }

        captureMapThenShare();
    }

    //----------------------------------------------------

    public void shareLocation(final TrackPoint point,  Shared.CoordinatesType coordsType) {
        if (!ready) {
            return;
        }

        if (point == null) {
            return;
        }

        // X starts as latitude and Y as longitude; the EGSA branch may replace both.
        double X = point.getLatitude();
        double Y = point.getLongitude();
        final String text;

        // UTM text is built straight from latitude and longitude, with no string resource around
        // it.
        if (coordsType == Shared.CoordinatesType.UTM) {
            text = UtmFormatter.formatUtm(X, Y);
        }
        else {
            int resourceId = R.string.label_share_body;

            if (coordsType == Shared.CoordinatesType.EGSA) {
                resourceId = R.string.label_share_body_egsa;
                CoordinateConverter converter = new CoordinateConverter();
                // The converter's y goes into X and its x into Y; when transform returns null the
                // raw latitude and longitude are formatted with the EGSA type.
                CoordinateConverter.Cartesian cartesian = converter.transform(X, Y);
                if (cartesian != null) {
                    X = cartesian.y;
                    Y = cartesian.x;
                }
            }

            text = activity.getString(resourceId,
                        CoordinateFormatter.format(coordsType, X, true),
                        CoordinateFormatter.format(coordsType, Y, false));
        }

        // Without a SIM the options dialog opens directly; with one the user picks Share or SMS,
        // and every non-Share choice sends the text by SMS, skipping all attachments.
        if (!hasSimCard()) {
            share(point, text);
        }
        else {
            DialogSendTo dlg = new DialogSendTo();
            dlg.setSendToListener(new DialogSendTo.SendToInterface() {

                @Override
                public void onSendTypeChosen(DialogSendTo.SendToInterface.SendToType sendType) {
                    if (sendType == DialogSendTo.SendToInterface.SendToType.Share) {
                        share(point, text);
                    }
                    else {
                        sendSms(text);
                    }
                }

            });

            dlg.show(activity.getSupportFragmentManager(), "SendTo");
        }
    }

    //----------------------------------------------------
}
