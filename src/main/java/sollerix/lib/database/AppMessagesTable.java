package sollerix.lib.database;

import sollerix.lib.db.lib.TableSchema;

public class AppMessagesTable extends TableSchema {

    public AppMessagesTable() {
        super("app_messages");
        // The table first appears at version 26, so the full create statement is that version's
        // only step.
        super.addStep(26, getCreateSql());
    }

    @Override
    public String getCreateSql() {
        final String sql = super.getBaseCreateSql() +
                "date NUMBER, " +
                "read NUMBER, " +
                "m_from TEXT, " +
                "m_to TEXT, " +
                "title TEXT, " +
                "message TEXT, " +
                "lat NUMBER, " +
                "lng NUMBER, " +
                "alt NUMBER" +
                " );";
        return sql;
    }
}
