package sollerix.lib.db.lib;

import java.util.ArrayList;

/**
 * An ordered list of SchemaStep entries for a database version migration.
 */
public class StepList extends ArrayList<SchemaStep> {

}
