/*
 * Declares the schema of the "works.db" SQLite database at version 1. getMigrations builds the
 * list of seven tables on its first call and returns that same list afterwards. Each Table turns
 * its name and column text into a CREATE statement by appending the columns and a closing
 * parenthesis to the output of buildCreateStatement.
 */
package sollerix.lib.signs;

import sollerix.lib.db.lib.TableList;
import sollerix.lib.db.lib.TableSchema;
import sollerix.lib.db.lib.VersionedDatabase;

/**
 * The "poi" data store of the trail-work projects (AppVariant.getDataStore): projects (works),
 * sign poles and their items and paths, work items, LQT points and the autocomplete names.
 */
public class WorksDatabase extends VersionedDatabase {

    /**
     * Built lazily and cached for the object's lifetime.
     */
    private TableList tables;

    /**
     * Private so instances come only from create.
     */
    private WorksDatabase() {
        super("works.db", 1);
    }

    public static WorksDatabase create() {
        return new WorksDatabase();
    }

    @Override
    protected TableList getMigrations() {
        // Only the first call builds the list; later calls get the same object, not a second copy.
        if (tables == null) {
            tables = new TableList();
            // Each column string is a comma-separated list of name and type pairs with no leading
            // comma and no closing parenthesis.
            tables.add(new Table("works", "name TEXT, comments TEXT, created NUMBER, closed NUMBER, selected NUMBER, visible NUMBER, read_only NUMBER"));
            tables.add(new Table("signs", "created NUMBER, track_id NUMBER, adv_id NUMBER, lat NUMBER, lng NUMBER, type NUMBER, parent NUMBER, direction NUMBER, name_nat TEXT, name_en TEXT, comment TEXT, icon NUMBER, photo TEXT, visible NUMBER, selected NUMBER, projected NUMBER, height NUMBER, project_id NUMBER, where_to NUMBER"));
            tables.add(new Table("sign_items", "sign_id NUMBER, direction NUMBER, name_nat TEXT, name_en TEXT, comment TEXT, icon NUMBER, paths TEXT, sort_pos NUMBER"));
            tables.add(new Table("sign_paths", "path_number NUMBER, path_sub TEXT"));
            tables.add(new Table("workitems", "parent_id NUMBER, parent_size NUMBER, name TEXT, item_type NUMBER, lat NUMBER, lon NUMBER, alt NUMBER, length NUMBER, width NUMBER, height NUMBER, depth NUMBER, slope NUMBER, size NUMBER, rail NUMBER, sub_type NUMBER, third_type NUMBER, visible NUMBER, comments TEXT, project_id NUMBER, photo TEXT, progress TEXT, priority NUMBER, add_data TEXT"));
            tables.add(new Table("lqt_points", "name TEXT, project_id NUMBER, created NUMBER, item_type NUMBER, visible NUMBER, photo TEXT, lat NUMBER, lon NUMBER, alt NUMBER"));
            tables.add(new Table("autocomplete", "nat_normal TEXT, nat_upper TEXT, en_normal TEXT, en_upper TEXT"));
        }
        return tables;
    }

    /**
     * One table of version 1: the _id key plus the given columns.
     */
    private static class Table extends TableSchema {

        private final String name;
        private final String columns;

        Table(String name, String columns) {
            super(name);
            this.name = name;
            this.columns = columns;
        }

        @Override
        public String getCreateSql() {
            // For "sign_paths" this gives buildCreateStatement("sign_paths") followed by
            // "path_number NUMBER, path_sub TEXT" and ")", so the column text must carry no
            // parenthesis of its own.
            return buildCreateStatement(name) + columns + ")";
        }
    }
}
