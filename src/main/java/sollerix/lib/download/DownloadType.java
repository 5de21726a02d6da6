/*
 * Builds the request URL for downloading an adventure list, a single adventure or a photo. The
 * constructor and setFilter both rebuild the URL, so setting a filter after construction replaces
 * the tag-query URL chosen when no filter was present.
 */
package sollerix.lib.download;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.maps.data.adventures.Adventure;

import android.annotation.SuppressLint;

import java.net.URLEncoder;

public class DownloadType {
    private org.oscim.core.BoundingBox bbox;
    private Adventure adventure;
    private String url;
    public Type type;
    public long id;
    public String title;
    public String description;
    public String name;
    public boolean showProgress;
    public boolean forceRefresh;

    public enum Type {
        Adventures,
        Adventure,
        Photo
    }

    public DownloadType(Type type, String title, String description, long id, String name) {
        this.type = type;
        this.id = id;
        this.name = name;
        this.title = title;
        this.description = description;
        this.buildUrl();
    }

    /**
     * The tag is the app's variant name.
     */
    private String buildTagUrl() {
        AppBase app = AppBase.getInstance();
        return String.format("http://adventures.example/guide/php/get_adventures_by_tag_android.php?tag=%s", app.getVariantName());
    }
    @SuppressLint("DefaultLocale")
    private String formatCoordinate(double value) {
        String text = String.format("%.05f", value);
        text = text.replace(',', '.');
        return text + "000001";
    }

    private void buildUrl() {
        // An app that is ready, or of the TopoNavigator type, always uses the tag query; otherwise
        // the bbox query is used only when a bbox is set, in the order min lon, min lat, max lon,
        // max lat.
        if (this.type == Type.Adventures) {
            AppBase app = AppBase.getInstance();
            if (app.isReady() || Shared.AppConfig.getAppType() == Shared.AppType.TopoNavigator) {
                this.url = buildTagUrl();
            } else if (this.bbox != null) {
                String bboxString = String.format("%s,%s,%s,%s",
                        this.formatCoordinate(this.bbox.getMinLongitude()),
                        this.formatCoordinate(this.bbox.getMinLatitude()),
                        this.formatCoordinate(this.bbox.getMaxLongitude()),
                        this.formatCoordinate(this.bbox.getMaxLatitude())
                );
                this.url = String.format("http://adventures.example/guide/php/get_adventures_in_bbox.php?bbox=%s", bboxString);
            } else {
                this.url = buildTagUrl();
            }
        } else {
            // Both Adventure and Photo types read one adventure by its URL-encoded web path. If
            // encoding throws, the raw path is used.
            if (this.adventure != null) {
                String encodedPath = this.adventure.getWebPath();
                try { encodedPath = URLEncoder.encode(encodedPath, "utf-8"); }
                catch (Exception ex) { }
                this.url = String.format("http://adventures.example/guide/php/read_adventure.php?name=%s", encodedPath);
            } else {
                this.url = buildTagUrl();
            }
        }
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * Either argument may be null; the URL is rebuilt straight away from whatever is set.
     */
    public void setFilter(org.oscim.core.BoundingBox bbox, Adventure adventure) {
        this.bbox = bbox;
        this.adventure = adventure;
        this.buildUrl();
    }
}
