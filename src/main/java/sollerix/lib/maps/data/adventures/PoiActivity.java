/*
 * Holds one activity's icon, name and tooltip together with a single merged list of pois gathered
 * from per-language JSON sections. The JSON constructor first fills the annotated fields through
 * the base class's load, then builds an empty Pois and merges the "GR", "EN", "FR" and "DE"
 * sub-objects into it in that order. Each merge matches pois by key and writes that language's
 * name onto the matching entry.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonProperty;

import org.json.JSONObject;

public class PoiActivity extends JsonDataObject {
    @JsonProperty(Name = "icon")
    private String icon;
    @JsonProperty(Name = "name")
    private String name;
    @JsonProperty(Name = "tooltip")
    private String tooltip;
    /**
     * Built in both constructors, so it is not null after construction; pois are added to it only
     * by the JSON constructor.
     */
    private Pois pois;

    public PoiActivity(String icon, String name) {
        this.icon = icon;
        this.name = name;
        this.pois = new Pois();
    }

    public PoiActivity(JSONObject json) {
        load(json);
        this.pois = new Pois();
        // Order matters: the first section that contains a key supplies the Poi object kept in the
        // list, and later sections only set names on it. A null sub-object gives an empty Pois, so
        // that language adds nothing.
        addGreekPois(getObject(json, "GR"));
        addEnglishPois(getObject(json, "EN"));
        addFrenchPois(getObject(json, "FR"));
        addGermanPois(getObject(json, "DE"));
    }

    @Override
    public void initedComplete() {
    }

    private void addGermanPois(JSONObject jsonObject) {
        Pois newPois = new Pois(jsonObject);

        pois.mergeLocalized(newPois, "de");
    }

    private void addEnglishPois(JSONObject jsonObject) {
        Pois newPois = new Pois(jsonObject);

        pois.mergeLocalized(newPois, "en");
    }

    private void addFrenchPois(JSONObject jsonObject) {
        Pois newPois = new Pois(jsonObject);

        pois.mergeLocalized(newPois, "fr");
    }

    private void addGreekPois(JSONObject jsonObject) {
        Pois newPois = new Pois(jsonObject);

        pois.mergeLocalized(newPois, "gr");
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public Pois getPois() {
        return pois;
    }

    public String getTooltip() {
        return tooltip;
    }

}
