package sollerix.lib.db.lib;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.Iterator;
import java.util.Locale;

/**
 * Defines the schema for a single database table, including its
 * name, creation SQL, and a list of version-gated migration steps.
 */
public abstract class TableSchema implements BaseColumns {

    private String name;
    private StepList steps;

    /**
     * @param name the table name
     */
    protected TableSchema(final String name) {
        super();
        steps = new StepList();
        // Locale.ENGLISH keeps lowercasing independent of the device locale. For example, "I"
        // becomes "i" even under a Turkish locale.
        this.name = name == null ? "" : name.trim().toLowerCase(Locale.ENGLISH);
    }

    /**
     * Registers a migration step that is applied when the version stored
     * in the database is lower than the step's version.
     *
     * @param version the schema version this step upgrades to
     * @param step the SQL statement(s) to execute
     */
    protected void addStep(final int version, final String step) {
        steps.add(new SchemaStep(version, step));
    }

    /**
     * Called after the table is created. Override to seed default data
     * or perform additional setup.
     */
    public void onCreate(final SQLiteDatabase db) {

    }

    /**
     * Returns the SQL statement to create this table.
     */
    public abstract String getCreateSql();

    /**
     * Returns a partial CREATE TABLE statement suitable for column appending.
     * Includes the table name and the mandatory _id primary key column.
     */
    protected String getBaseCreateSql() {
        return buildCreateStatement(name);
    }

    /**
     * The statement ends with a trailing comma. Callers must append at least one column and the
     * closing parenthesis.
     */
    protected String buildCreateStatement(final String name) {
        return "CREATE TABLE " + name + " (_id INTEGER PRIMARY KEY AUTOINCREMENT ,";
    }

    /**
     * Returns only the steps that should be applied for a given |oldVersion|
     * (i.e., steps whose version is greater than oldVersion).
     */
    public StepList getStepsAfter(final int oldVersion) {
        StepList newList = new StepList();
        Iterator<SchemaStep> it = steps.iterator();
        while (it.hasNext()) {
            SchemaStep step = it.next();
            if (step.getVersion() > oldVersion) {
                newList.add(step);
            }
        }
        return newList;
    }
}
