/*
 * Builds, from a sign name and an asset file name, a placeholder made of the name in braces and an
 * inline img tag whose src is that file in the app's trailsigns asset folder. For example, the
 * name arrow gives {arrow}.
 */
package sollerix.lib.tracking;

public class TrailSign {
    private String placeholder;
    private String imgTag;
    private String assetUrl;
    private String signName;
    private String fileName;

    public TrailSign(String name, String fileName) {
        signName = name;
        this.fileName = fileName;
        placeholder = "{" + signName + "}";
        assetUrl = "file:///android_asset/trailsigns/" + this.fileName;
        imgTag = "<img class=\"inlineImg\" src=\"" + assetUrl + "\"/>";
    }

    public String getImgTag() {
        return imgTag;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public String getSignName() {
        return signName;
    }
}
