package sollerix.lib.db.lib;

import java.util.ArrayList;

/**
 * An ordered list of TableSchema entries defining all database tables
 * and their migration steps.
 */
public class TableList extends ArrayList<TableSchema> {

}
