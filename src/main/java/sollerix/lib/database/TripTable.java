/*
 * Describes the trips table: the constructor names it and registers its create statement under
 * step 30 with the base schema, and getCreateSql appends the per-trip columns (start and stop
 * times, two end points, speed, altitude, distance, and run and still times) to the base
 * statement.
 */
package sollerix.lib.database;

import sollerix.lib.db.lib.TableSchema;

public class TripTable extends TableSchema {
	TripTable() {
		super("trips");

		addStep(30, getCreateSql());
	}

	@Override
	public String getCreateSql() {

		return super.getBaseCreateSql()
				+ "name TEXT,"
				+ " time_start NUMBER,"
				+ " time_stop NUMBER,"
				+ " point_a_lat NUMBER,"
				+ " point_a_lng NUMBER,"
				+ " point_a_alt NUMBER,"
				+ " point_b_lat NUMBER,"
				+ " point_b_lng NUMBER,"
				+ " point_b_alt NUMBER,"
				+ " speed_max NUMBER,"
				+ " speed_min NUMBER,"
				+ " speed_avg TEXT,"
				+ " alt_max TEXT,"
				+ " alt_min NUMBER,"
				+ " alt_asc NUMBER,"
				+ " alt_desc NUMBER,"
				+ " dist_2d NUMBER,"
				+ " dist_3d NUMBER,"
				+ " time_run NUMBER,"
				+ " time_still NUMBER"
				+ " );";
	}

}
