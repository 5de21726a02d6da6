package sollerix.lib.database;

import sollerix.lib.db.lib.TableSchema;

public class AppMessagesTable extends TableSchema {

    public AppMessagesTable() {
        super("app_messages");
        // The table first appears at version 26 as the full create statement; m_type (read and
        // written by FcmMessage) is added at version 35.
        super.addStep(26, getCreateSql());
        super.addStep(35, "alter table app_messages add column m_type NUMBER");
    }

    @Override
    public String getCreateSql() {
        return super.getBaseCreateSql() +
                "date NUMBER, " +
                "read NUMBER, " +
                "m_from TEXT, " +
                "m_to TEXT, " +
                "title TEXT, " +
                "message TEXT, " +
                "lat NUMBER, " +
                "lng NUMBER, " +
                "alt NUMBER, " +
                "m_type NUMBER" +
                " );";
    }
}
