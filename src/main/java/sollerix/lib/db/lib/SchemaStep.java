package sollerix.lib.db.lib;

/**
 * A single SQL migration step containing an SQL string and the
 * version it upgrades to.
 */
public class SchemaStep {

    private String sql;
    private int version;

    /**
     * @param version the schema version after this step runs
     * @param sql the SQL statement(s) to execute
     */
    public SchemaStep(final int version, final String sql) {
        super();
        this.version = 0;
        this.sql = "";
        this.version = version;
        this.sql = sql;
    }

    /**
     * Returns the SQL to execute.
     */
    public String getSql() {
        return sql;
    }

    /**
     * Returns the schema version this step upgrades to.
     */
    public int getVersion() {
        return version;
    }
}
