/*
 * Defines the sites table of the sites database. getCreateSql lists the full current columns, and
 * the constructor registers the columns added at versions 2 and 3; no step creates the table
 * itself. Each addition is an alter followed by an update with no where clause. That update
 * overwrites every row, which only fills NULLs because the column was just added.
 */
package sollerix.lib.database;

import sollerix.lib.db.lib.TableSchema;

public class SitesTable extends TableSchema {

    public SitesTable() {
        super("sites");
        // Version 2 adds seven text columns: poi_type plus Greek and English town, telephone and
        // address columns.
        super.addStep(2, "alter table sites add column poi_type TEXT");
        // Each update must stay after its alter, since it names the column the alter adds; every
        // existing row gets an empty string.
        super.addStep(2, "update sites set poi_type = ''");
        super.addStep(2, "alter table sites add column town_gr TEXT");
        super.addStep(2, "update sites set town_gr = ''");
        super.addStep(2, "alter table sites add column town_en TEXT");
        super.addStep(2, "update sites set town_en = ''");
        super.addStep(2, "alter table sites add column tel_gr TEXT");
        super.addStep(2, "update sites set tel_gr = ''");
        super.addStep(2, "alter table sites add column tel_en TEXT");
        super.addStep(2, "update sites set tel_en = ''");
        super.addStep(2, "alter table sites add column address_gr TEXT");
        super.addStep(2, "update sites set address_gr = ''");
        super.addStep(2, "alter table sites add column address_en TEXT");
        super.addStep(2, "update sites set address_en = ''");
        // Version 3 adds seven more: firm plus Greek and English terrain, info and access columns.
        // The highest step here is 3, while SitesDatabase opens at version 4.
        super.addStep(3, "alter table sites add column firm TEXT");
        super.addStep(3, "update sites set firm = ''");
        super.addStep(3, "alter table sites add column terrain_gr TEXT");
        super.addStep(3, "update sites set terrain_gr = ''");
        super.addStep(3, "alter table sites add column terrain_en TEXT");
        super.addStep(3, "update sites set terrain_en = ''");
        super.addStep(3, "alter table sites add column info_gr TEXT");
        super.addStep(3, "update sites set info_gr = ''");
        super.addStep(3, "alter table sites add column info_en TEXT");
        super.addStep(3, "update sites set info_en = ''");
        super.addStep(3, "alter table sites add column access_gr TEXT");
        super.addStep(3, "update sites set access_gr = ''");
        super.addStep(3, "alter table sites add column access_en TEXT");
        super.addStep(3, "update sites set access_en = ''");
    }

    @Override
    public String getCreateSql() {
        return super.getBaseCreateSql() +
                "dbid NUMBER, region_id NUMBER, " +
                "sub_type TEXT, " +
                "poi_type TEXT, " +
                "name_gr TEXT, name_en TEXT, " +
                "region_gr TEXT, region_en TEXT, " +
                "lat NUMBER, lng NUMBER, " +
                "html_gr TEXT, html_en TEXT, " +
                "elevation NUMBER, " +
                "title_gr TEXT, title_en TEXT, " +
                "desc_gr TEXT, desc_en TEXT, " +
                "level NUMBER, " +
                "page_gr TEXT, page_en TEXT, " +
                "photos TEXT, " +
                "url_gr TEXT, url_en TEXT, " +
                "favorite NUMBER, " +
                "town_gr TEXT, town_en TEXT, " +
                "tel_gr TEXT, tel_en TEXT, " +
                "address_gr TEXT, address_en TEXT, " +
                "firm TEXT, " +
                "terrain_gr TEXT, terrain_en TEXT, " +
                "info_gr TEXT, info_en TEXT, " +
                "access_gr TEXT, access_en TEXT);";
    }
}
