/*
 * Holds the table and column names of the ride table, shared by the schema in
 * FeedReaderDataBaseHelper and the queries in SWRecorderManager.
 */
package sky.tech.skywalkermobile.recordermanager;

import android.provider.BaseColumns;

public class FeedReaderRide
{
  /**
   * Private so the class serves only as a holder of constants.
   */
  private FeedReaderRide()
  {
  }

  /* Inner class that defines the table contents */
  public static class FeedEntry implements BaseColumns
  {
    /**
     * _ID comes from BaseColumns. Each name here must match a column in SQL_CREATE_RIDE_ENTRIES,
     * because existing databases keep their old columns until DATABASE_VERSION changes and the
     * tables are rebuilt.
     */
    public static final String TABLE_NAME = "ride";
    public static final String COLUMN_NAME_TOKEN = "token";
    public static final String COLUMN_NAME_USERNAME = "username";
    public static final String COLUMN_NAME_STARTTIME = "starttime";
    public static final String COLUMN_NAME_DURATION = "duration";
    public static final String COLUMN_NAME_DISTANCE = "distance";
    public static final String COLUMN_NAME_MAXIMUM_SPEED = "maximum_speed";
    public static final String COLUMN_NAME_MAXIMUM_ALTITUDE = "maximum_altitude";
    public static final String COLUMN_NAME_DESCENDING_ELEVATION = "descending_elevation";
    public static final String COLUMN_NAME_ASCENDING_ELEVATION = "ascending_elevation";
    public static final String COLUMN_NAME_CALORIES_BURNED = "calories_burned";
    public static final String COLUMN_NAME_TRANSPORTTYPE_ID = "transporttype_id";
    public static final String COLUMN_NAME_ISRUNNING = "isrunning";
  }
}
