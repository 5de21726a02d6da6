/*
 * Loads works rows into a list, with one Project per row, through a single query helper. Each
 * Project gets only its scalar columns, not its children.
 */
package sollerix.lib.signs;

import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;

import android.database.Cursor;

import java.util.ArrayList;

public class ProjectList extends ArrayList<Project> {

	public static String QUERY_ALL = "select * from works";

    private ProjectList() {
    }

    public static ProjectList create() {
        return new ProjectList();
    }

    /**
     * Opens and closes its own connection; a query that matches no rows returns an empty list.
     */
    private static ProjectList queryProjects(String query) {

        ProjectList projects = new ProjectList();

        DatabaseWrapper db = Databases.getPoiWritable();
        Cursor cursor = db.query(query, null);
        while (cursor.moveToNext())
            projects.add(new Project(cursor));
        cursor.close();
        db.close();

        return projects;
    }

	/**
	 * Прочитать все данные из БД
	 */
	public static ProjectList getAll() {
		return queryProjects(QUERY_ALL);
	}

    /**
     * Возвращает список выбранных "работ"
     */
    public static ProjectList getSelected() {
        return queryProjects(QUERY_ALL + " where selected = 1");
    }
}
