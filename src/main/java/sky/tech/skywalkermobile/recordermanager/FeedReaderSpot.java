/*
 * Holds the table and column names of the spot table, where each row is one recorded position
 * sample.
 */
package sky.tech.skywalkermobile.recordermanager;

import android.provider.BaseColumns;

public class FeedReaderSpot
{
  private FeedReaderSpot()
  {
  }

  /* Inner class that defines the table contents */
  public static class FeedEntry implements BaseColumns
  {
    public static final String TABLE_NAME = "spot";
    /**
     * Holds the _ID of the owning ride row; readRides and removeRide filter spots by it.
     */
    public static final String COLUMN_NAME_RIDE_ID = "ride_id";
    public static final String COLUMN_NAME_LATITUDE = "latitude";
    public static final String COLUMN_NAME_LONGITUDE = "longitude";
    public static final String COLUMN_NAME_ALTITUDE = "altitude";
    public static final String COLUMN_NAME_BEARING = "bearing";
    public static final String COLUMN_NAME_SPEED = "speed";
    public static final String COLUMN_NAME_DATETIME = "datetime";
  }
}
