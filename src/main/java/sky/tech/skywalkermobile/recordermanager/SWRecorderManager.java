/*
 * Records rides and their position samples in the SQLite database from FeedReaderDataBaseHelper
 * and reads them back as Flight objects. A ride is open while its isrunning flag is 1: addSpot
 * appends each sample to the newest open ride, creating one when none is open, and overwrites that
 * ride's token and computed statistics. closeRide clears the flag, so the next sample starts a new
 * ride. readRides rebuilds every ride with its spots in insertion order, and the remove methods
 * delete rows from both tables. Dates are stored as text in the pattern yyyy-MM-dd HH:mm:ss, which
 * createRide, addSpot and readRides must share.
 */
package sky.tech.skywalkermobile.recordermanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import sky.tech.skywalkermobile.model.Flight;
import sky.tech.skywalkermobile.model.Spot;

public class SWRecorderManager
{
  /**
   * Shared by every method; SQLiteOpenHelper caches the opened database, so repeated
   * getReadableDatabase and getWritableDatabase calls reuse one connection.
   */
  FeedReaderDataBaseHelper dataBaseHelper = null;

  public SWRecorderManager(Context context)
  {
    // Only builds the helper; the database file is opened or created on the first query.
    dataBaseHelper = new FeedReaderDataBaseHelper(context);
  }

  /**
   * Prints every ride row and then every spot row to standard output as space-separated columns
   * under a header and an underline row. It prints NO RIDE or NO SPOT when a table is empty.
   */
  private void showDataBase()
  {
    SQLiteDatabase db = dataBaseHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery("SELECT * FROM ride", null);
    System.out.println("DATABASE");
    System.out.println("id" +
            "   " + FeedReaderRide.FeedEntry.COLUMN_NAME_ISRUNNING +
            "   " + FeedReaderRide.FeedEntry.COLUMN_NAME_USERNAME +
            "   " + FeedReaderRide.FeedEntry.COLUMN_NAME_TOKEN +
            "   " + FeedReaderRide.FeedEntry.COLUMN_NAME_STARTTIME +
            "   " + FeedReaderRide.FeedEntry.COLUMN_NAME_DURATION +
            "   " + FeedReaderRide.FeedEntry.COLUMN_NAME_DISTANCE +
            "   " + FeedReaderRide.FeedEntry.COLUMN_NAME_MAXIMUM_SPEED +
            "   " + FeedReaderRide.FeedEntry.COLUMN_NAME_MAXIMUM_ALTITUDE +
            "   " + FeedReaderRide.FeedEntry.COLUMN_NAME_ASCENDING_ELEVATION +
            "   " + "descending elevation" +
            "   " + FeedReaderRide.FeedEntry.COLUMN_NAME_CALORIES_BURNED +
            "   " + FeedReaderRide.FeedEntry.COLUMN_NAME_TRANSPORTTYPE_ID);
    System.out.println("__" +
            "   " + "_________" +
            "   " + "________" +
            "   " + "_____" +
            "   " + "_________" +
            "   " + "________" +
            "   " + "________" +
            "   " + "_____________" +
            "   " + "________________" +
            "   " + "___________________" +
            "   " + "____________________" +
            "   " + "_______________" +
            "   " + "________________");
    // moveToFirst is false on an empty result, so the do-while body never runs without a first
    // row.
    if (cursor.moveToFirst())
    {
      do
      {

        // Columns are looked up by name for each row, so the output does not depend on the column
        // order of SELECT *.
        long id = cursor.getLong(cursor.getColumnIndex(FeedReaderRide.FeedEntry._ID));
        int isrunning = cursor.getInt(cursor.getColumnIndex(FeedReaderRide.FeedEntry.COLUMN_NAME_ISRUNNING));
        String username = cursor.getString(cursor.getColumnIndex(FeedReaderRide.FeedEntry.COLUMN_NAME_USERNAME));
        String token = cursor.getString(cursor.getColumnIndex(FeedReaderRide.FeedEntry.COLUMN_NAME_TOKEN));
        String starttime = cursor.getString(cursor.getColumnIndex(FeedReaderRide.FeedEntry.COLUMN_NAME_STARTTIME));
        long duration = cursor.getLong(cursor.getColumnIndex(FeedReaderRide.FeedEntry.COLUMN_NAME_DURATION));
        float distance = cursor.getFloat(cursor.getColumnIndex(FeedReaderRide.FeedEntry.COLUMN_NAME_DISTANCE));
        float maximumSpeed = cursor.getFloat(cursor.getColumnIndex(FeedReaderRide.FeedEntry.COLUMN_NAME_MAXIMUM_SPEED));
        double maximumAltitude = cursor.getDouble(cursor.getColumnIndex(FeedReaderRide.FeedEntry.COLUMN_NAME_MAXIMUM_ALTITUDE));
        double ascendingElevation = cursor.getDouble(cursor.getColumnIndex(FeedReaderRide.FeedEntry.COLUMN_NAME_ASCENDING_ELEVATION));
        double descendingElevation = cursor.getDouble(cursor.getColumnIndex(FeedReaderRide.FeedEntry.COLUMN_NAME_DESCENDING_ELEVATION));
        double caloriesBurned = cursor.getDouble(cursor.getColumnIndex(FeedReaderRide.FeedEntry.COLUMN_NAME_CALORIES_BURNED));
        int transporttypeId = cursor.getInt(cursor.getColumnIndex(FeedReaderRide.FeedEntry.COLUMN_NAME_TRANSPORTTYPE_ID));

        System.out.println(id +
                "   " + isrunning +
                "   " + username +
                "   " + token +
                "   " + starttime +
                "   " + duration +
                "   " + distance +
                "   " + maximumSpeed +
                "   " + maximumAltitude +
                "   " + ascendingElevation +
                "   " + descendingElevation +
                "   " + caloriesBurned +
                "   " + transporttypeId);
      } while (cursor.moveToNext());
    }
    else
    {
      System.out.println("NO RIDE");

    }

    cursor.close();

    Cursor cursor2 = db.rawQuery("SELECT * FROM spot", null);
    System.out.println("id" +
            "   " + FeedReaderSpot.FeedEntry.COLUMN_NAME_RIDE_ID +
            "   " + FeedReaderSpot.FeedEntry.COLUMN_NAME_LATITUDE +
            "   " + FeedReaderSpot.FeedEntry.COLUMN_NAME_LONGITUDE +
            "   " + FeedReaderSpot.FeedEntry.COLUMN_NAME_ALTITUDE +
            "   " + FeedReaderSpot.FeedEntry.COLUMN_NAME_BEARING +
            "   " + FeedReaderSpot.FeedEntry.COLUMN_NAME_SPEED +
            "   " + FeedReaderSpot.FeedEntry.COLUMN_NAME_DATETIME);
    System.out.println("__" +
            "   " + "_______" +
            "   " + "________" +
            "   " + "_________" +
            "   " + "________" +
            "   " + "_______" +
            "   " + "_____" +
            "   " + "________");
    if (cursor2.moveToFirst())
    {
      do
      {

        long id = cursor2.getLong(cursor2.getColumnIndex(FeedReaderSpot.FeedEntry._ID));
        long rideId = cursor2.getLong(cursor2.getColumnIndex(FeedReaderSpot.FeedEntry.COLUMN_NAME_RIDE_ID));
        double latitude = cursor2.getDouble(cursor2.getColumnIndex(FeedReaderSpot.FeedEntry.COLUMN_NAME_LATITUDE));
        double longitude = cursor2.getDouble(cursor2.getColumnIndex(FeedReaderSpot.FeedEntry.COLUMN_NAME_LONGITUDE));
        double altitude = cursor2.getDouble(cursor2.getColumnIndex(FeedReaderSpot.FeedEntry.COLUMN_NAME_ALTITUDE));
        float bearing = cursor2.getFloat(cursor2.getColumnIndex(FeedReaderSpot.FeedEntry.COLUMN_NAME_BEARING));
        float speed = cursor2.getFloat(cursor2.getColumnIndex(FeedReaderSpot.FeedEntry.COLUMN_NAME_SPEED));
        String datetime = cursor2.getString(cursor2.getColumnIndex(FeedReaderSpot.FeedEntry.COLUMN_NAME_DATETIME));

        System.out.println(id +
                "   " + rideId +
                "   " + latitude +
                "   " + longitude +
                "   " + altitude +
                "   " + bearing +
                "   " + speed +
                "   " + datetime);

      }
      while (cursor2.moveToNext());
    }
    else
      System.out.println("NO SPOT");

    cursor2.close();
  }

  /**
   * Returns the _id of the open ride, or -1 when no row has isrunning equal to 1.
   */
  private long getRunningRideId()
  {
    SQLiteDatabase db = dataBaseHelper.getReadableDatabase();
    String[] projection =
    {
      FeedReaderRide.FeedEntry._ID
    };

    // How you want the results sorted in the resulting Cursor
    String sortOrder = FeedReaderRide.FeedEntry._ID + " DESC";
    // The bound argument is text, but the NUMERIC affinity of isrunning makes SQLite convert '1'
    // to the number 1 before comparing, so rows written with true match.
    String selection = FeedReaderRide.FeedEntry.COLUMN_NAME_ISRUNNING + " = ?";
    String[] selectionArgs =
    {"1"};
    Cursor cursor = db.query(
            FeedReaderRide.FeedEntry.TABLE_NAME,      // The table to query
            projection,                               // The columns to return
            selection,                                // The columns for the WHERE clause
            selectionArgs,                            // The values for the WHERE clause
            null,                                     // don't group the rows
            null,                                     // don't filter by row groups
            sortOrder                                 // The sort order
    );

    // -1 is the no-ride marker that addSpot tests for; rowids that SQLite assigns automatically
    // are positive, so it cannot clash with a real ride.
    long rideId = -1;
    // Sorting by _ID descending makes the first row the most recently inserted open ride, which is
    // the one returned if several rows are still flagged as running.
    if (cursor.moveToFirst())
    {
      rideId = cursor.getLong(cursor.getColumnIndex(FeedReaderRide.FeedEntry._ID));
    }
    cursor.close();
    return rideId;
  }

  /**
   * Inserts a ride row marked as running, filled from the flight's user name, start time, computed
   * statistics and transport type. It returns the new _id, or -1 if the insert fails. Other open
   * rides are not closed here; getRunningRideId then picks this ride because it has the highest
   * id.
   */
  public long createRide(Flight flight)
  {
    SQLiteDatabase dataBase = dataBaseHelper.getWritableDatabase();
    // Locale.US keeps the digits and separators fixed; readRides parses starttime with the same
    // pattern, so the two must change together.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    ContentValues values = new ContentValues();
    // ContentValues stores the boolean true as 1, the value that getRunningRideId and closeRide
    // select on.
    values.put(FeedReaderRide.FeedEntry.COLUMN_NAME_ISRUNNING, true);
    values.put(FeedReaderRide.FeedEntry.COLUMN_NAME_USERNAME, flight.getUserName());
    // With no start time the column stays NULL, and readRides then leaves the flight's start time
    // unset.
    if(flight.getStartTime() != null)
      values.put(FeedReaderRide.FeedEntry.COLUMN_NAME_STARTTIME, formatter.format(flight.getStartTime()));
    values.put(FeedReaderRide.FeedEntry.COLUMN_NAME_DURATION, flight.getComputedData().getDuration());
    values.put(FeedReaderRide.FeedEntry.COLUMN_NAME_DISTANCE, flight.getComputedData().getDistance());
    values.put(FeedReaderRide.FeedEntry.COLUMN_NAME_MAXIMUM_SPEED, flight.getComputedData().getMaximumSpeed());
    values.put(FeedReaderRide.FeedEntry.COLUMN_NAME_MAXIMUM_ALTITUDE, flight.getComputedData().getMaximumAltitude());
    values.put(FeedReaderRide.FeedEntry.COLUMN_NAME_ASCENDING_ELEVATION, flight.getComputedData().getAscendingElevation());
    values.put(FeedReaderRide.FeedEntry.COLUMN_NAME_DESCENDING_ELEVATION, flight.getComputedData().getDescendingElevation());
    values.put(FeedReaderRide.FeedEntry.COLUMN_NAME_CALORIES_BURNED, flight.getComputedData().getCaloriesBurned());
    // The token column is not set here; it stays NULL until addSpot writes one.
    values.put(FeedReaderRide.FeedEntry.COLUMN_NAME_TRANSPORTTYPE_ID, flight.getTransportTypeId());
    long rideId = dataBase.insert(FeedReaderRide.FeedEntry.TABLE_NAME, null, values);
    return rideId;
  }

  /**
   * Clears the running flag on every open ride at once, so the next addSpot call finds none and
   * starts a new ride.
   */
  public void closeRide()
  {
    SQLiteDatabase dataBase = dataBaseHelper.getReadableDatabase();
    ContentValues values = new ContentValues();
    // false is stored as 0, which no longer matches the isrunning = 1 filter.
    values.put(FeedReaderRide.FeedEntry.COLUMN_NAME_ISRUNNING, false);
    String selection = FeedReaderRide.FeedEntry.COLUMN_NAME_ISRUNNING + " = ?";
    String[] selectionArgs =
    {"1"};
    dataBase.update(FeedReaderRide.FeedEntry.TABLE_NAME, values, selection, selectionArgs);
  }

  /**
   * Appends one sample to the open ride and refreshes that ride's summary. The ride is found
   * before the spot is inserted so the spot can carry its ride_id. For example, with no open ride,
   * createRide returns a new id such as 5, the spot is stored with ride_id 5, and ride 5 then gets
   * the token and statistics passed in.
   */
  public void addSpot(String token, Spot spot, Flight.ComputedData computedData)
  {
    long rideId = getRunningRideId();

    if (-1 == rideId)
    {
      // A ride created here takes its fields from a freshly constructed Flight, so it holds
      // whatever that default flight carries rather than data from this sample.
      rideId = createRide(new Flight());
    }

    SQLiteDatabase dataBase = dataBaseHelper.getWritableDatabase();
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    ContentValues values = new ContentValues();
    values.put(FeedReaderSpot.FeedEntry.COLUMN_NAME_RIDE_ID, rideId);
    values.put(FeedReaderSpot.FeedEntry.COLUMN_NAME_LATITUDE, spot.getLatitude());
    values.put(FeedReaderSpot.FeedEntry.COLUMN_NAME_LONGITUDE, spot.getLongitude());
    values.put(FeedReaderSpot.FeedEntry.COLUMN_NAME_ALTITUDE, spot.getAltitude());
    values.put(FeedReaderSpot.FeedEntry.COLUMN_NAME_BEARING, spot.getBearing());
    values.put(FeedReaderSpot.FeedEntry.COLUMN_NAME_SPEED, spot.getSpeed());
    // Uses the same text pattern as starttime, so readRides can parse both with one formatter.
    values.put(FeedReaderSpot.FeedEntry.COLUMN_NAME_DATETIME, formatter.format(spot.getDate()));
    dataBase.insert(FeedReaderSpot.FeedEntry.TABLE_NAME, null, values);

    // Only the token and the statistics are replaced; user name, start time, transport type and
    // the running flag keep the values from createRide. Each call overwrites the previous values,
    // so the ride always holds the figures passed with its latest spot.
    ContentValues valuesReplace = new ContentValues();
    valuesReplace.put(FeedReaderRide.FeedEntry.COLUMN_NAME_TOKEN, token);
    valuesReplace.put(FeedReaderRide.FeedEntry.COLUMN_NAME_DURATION, computedData.getDuration());
    valuesReplace.put(FeedReaderRide.FeedEntry.COLUMN_NAME_DISTANCE, computedData.getDistance());
    valuesReplace.put(FeedReaderRide.FeedEntry.COLUMN_NAME_MAXIMUM_SPEED, computedData.getMaximumSpeed());
    valuesReplace.put(FeedReaderRide.FeedEntry.COLUMN_NAME_MAXIMUM_ALTITUDE, computedData.getMaximumAltitude());
    valuesReplace.put(FeedReaderRide.FeedEntry.COLUMN_NAME_ASCENDING_ELEVATION, computedData.getAscendingElevation());
    valuesReplace.put(FeedReaderRide.FeedEntry.COLUMN_NAME_DESCENDING_ELEVATION, computedData.getDescendingElevation());
    valuesReplace.put(FeedReaderRide.FeedEntry.COLUMN_NAME_CALORIES_BURNED, computedData.getCaloriesBurned());

    // Targets the single ride row whose _id is rideId, including one just created above.
    String selection = FeedReaderRide.FeedEntry._ID + " = ?";
    String[] selectionArgs =
    {String.valueOf(rideId)};

    dataBase.update(FeedReaderRide.FeedEntry.TABLE_NAME, valuesReplace, selection, selectionArgs);
  }

  /**
   * Returns every ride as a Flight mapped to its stored token, which is null if no spot was ever
   * added. Each ride row triggers a second query for its spots, so the work grows with the number
   * of rides. HashMap does not keep insertion order, so callers cannot rely on the iteration order
   * of rides.
   */
  public Map<Flight, String> readRides()
  {
    Map<Flight, String> rides = new HashMap<Flight, String>();

    SQLiteDatabase db = dataBaseHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery("SELECT * FROM ride", null);

    if (cursor.moveToFirst())
    {
      do
      {

        long id = cursor.getLong(cursor.getColumnIndex(FeedReaderRide.FeedEntry._ID));
        String username = cursor.getString(cursor.getColumnIndex(FeedReaderRide.FeedEntry.COLUMN_NAME_USERNAME));
        String token = cursor.getString(cursor.getColumnIndex(FeedReaderRide.FeedEntry.COLUMN_NAME_TOKEN));
        String starttime = cursor.getString(cursor.getColumnIndex(FeedReaderRide.FeedEntry.COLUMN_NAME_STARTTIME));
        long duration = cursor.getLong(cursor.getColumnIndex(FeedReaderRide.FeedEntry.COLUMN_NAME_DURATION));
        float distance = cursor.getFloat(cursor.getColumnIndex(FeedReaderRide.FeedEntry.COLUMN_NAME_DISTANCE));
        float maximumSpeed = cursor.getFloat(cursor.getColumnIndex(FeedReaderRide.FeedEntry.COLUMN_NAME_MAXIMUM_SPEED));
        double maximumAltitude = cursor.getDouble(cursor.getColumnIndex(FeedReaderRide.FeedEntry.COLUMN_NAME_MAXIMUM_ALTITUDE));
        double ascendingElevation = cursor.getDouble(cursor.getColumnIndex(FeedReaderRide.FeedEntry.COLUMN_NAME_ASCENDING_ELEVATION));
        double descendingElevation = cursor.getDouble(cursor.getColumnIndex(FeedReaderRide.FeedEntry.COLUMN_NAME_DESCENDING_ELEVATION));
        double caloriesBurned = cursor.getDouble(cursor.getColumnIndex(FeedReaderRide.FeedEntry.COLUMN_NAME_CALORIES_BURNED));
        int transporttypeId = cursor.getInt(cursor.getColumnIndex(FeedReaderRide.FeedEntry.COLUMN_NAME_TRANSPORTTYPE_ID));

        Flight flight = new Flight();
        // The long rowid is narrowed to int, so ids above Integer.MAX_VALUE would not survive the
        // cast.
        flight.setId((int)id);
        flight.setUserName(username);
        // One formatter per ride row serves both the start time and all of that ride's spot times.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        if(starttime != null)
        {
          try
          {
            Date date = formatter.parse(starttime);
            flight.setStartTime(date);
          }
          catch (ParseException e)
          {
            // A malformed start time is only logged; setStartTime is skipped and the ride is still
            // returned.
            e.printStackTrace();
          }
        }

        Flight.ComputedData computedData = flight.getComputedData();
        computedData.setDuration(duration);
        computedData.setDistance(distance);
        computedData.setMaximumSpeed(maximumSpeed);
        computedData.setMaximumAltitude(maximumAltitude);
        computedData.setAscendingElevation(ascendingElevation);
        computedData.setDescendingElevation(descendingElevation);
        computedData.setCaloriesBurned(caloriesBurned);
        flight.setTransportTypeId(transporttypeId);

        //Spot

        String[] projection =
        {
          FeedReaderSpot.FeedEntry.COLUMN_NAME_LATITUDE,
          FeedReaderSpot.FeedEntry.COLUMN_NAME_LONGITUDE,
          FeedReaderSpot.FeedEntry.COLUMN_NAME_ALTITUDE,
          FeedReaderSpot.FeedEntry.COLUMN_NAME_BEARING,
          FeedReaderSpot.FeedEntry.COLUMN_NAME_SPEED,
          FeedReaderSpot.FeedEntry.COLUMN_NAME_DATETIME
        };

        // How you want the results sorted in the resulting Cursor
        String sortOrder = FeedReaderSpot.FeedEntry._ID + " ASC";
        // Selects only this ride's spots, in ascending _ID order, which is the order in which
        // addSpot inserted them.
        String selection = FeedReaderSpot.FeedEntry.COLUMN_NAME_RIDE_ID + " = ?";
        String[] selectionArgs = {String.valueOf(id)};
        Cursor spotCursor = db.query(
                FeedReaderSpot.FeedEntry.TABLE_NAME,      // The table to query
                projection,                               // The columns to return
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                sortOrder                                 // The sort order
        );

        if (spotCursor.moveToFirst())
        {
          do
          {
            double latitude = spotCursor.getDouble(spotCursor.getColumnIndex(FeedReaderSpot.FeedEntry.COLUMN_NAME_LATITUDE));
            double longitude = spotCursor.getDouble(spotCursor.getColumnIndex(FeedReaderSpot.FeedEntry.COLUMN_NAME_LONGITUDE));
            double altitude = spotCursor.getDouble(spotCursor.getColumnIndex(FeedReaderSpot.FeedEntry.COLUMN_NAME_ALTITUDE));
            float bearing = spotCursor.getFloat(spotCursor.getColumnIndex(FeedReaderSpot.FeedEntry.COLUMN_NAME_BEARING));
            float speed = spotCursor.getFloat(spotCursor.getColumnIndex(FeedReaderSpot.FeedEntry.COLUMN_NAME_SPEED));
            String datetime = spotCursor.getString(spotCursor.getColumnIndex(FeedReaderSpot.FeedEntry.COLUMN_NAME_DATETIME));

            Spot spot = new Spot();
            spot.setLatitude(latitude);
            spot.setLongitude(longitude);
            spot.setAltitude(altitude);
            spot.setBearing(bearing);
            spot.setSpeed(speed);
            try
            {
              spot.setDate(formatter.parse(datetime));
            }
            catch (ParseException e)
            {
              // A spot whose time fails to parse is still added, only without a date.
              e.printStackTrace();
            }

            flight.addSpot(spot, false);

          } while (spotCursor.moveToNext());
        }
        // Closed inside the loop, so each ride's spot cursor is released before the next ride is
        // read.
        spotCursor.close();

        rides.put(flight, token);
      } while (cursor.moveToNext());
    }
    cursor.close();

    return rides;
  }

  /**
   * Empties both tables but keeps their structure; with _id as a plain INTEGER PRIMARY KEY and the
   * tables empty, SQLite numbers the next inserted rows from 1 again.
   */
  public void removeRides()
  {
    SQLiteDatabase dataBase = dataBaseHelper.getWritableDatabase();
    dataBase.delete(FeedReaderSpot.FeedEntry.TABLE_NAME, null, null);
    dataBase.delete(FeedReaderRide.FeedEntry.TABLE_NAME, null, null);
  }

  /**
   * Deletes the ride row and then its spots by ride_id. Because no foreign key links the tables,
   * only the second delete removes the spots. An unknown id deletes nothing.
   */
  public void removeRide(long rideId)
  {
    SQLiteDatabase dataBase = dataBaseHelper.getWritableDatabase();
    String whereClause = FeedReaderRide.FeedEntry._ID + "=?";
    dataBase.delete(FeedReaderRide.FeedEntry.TABLE_NAME, whereClause, new String[] {Long.toString(rideId)});
    whereClause = FeedReaderSpot.FeedEntry.COLUMN_NAME_RIDE_ID + "=?";
    dataBase.delete(FeedReaderSpot.FeedEntry.TABLE_NAME, whereClause, new String[] {Long.toString(rideId)});
  }

  /**
   * Counts all ride rows, open or closed, with a COUNT query through
   * DatabaseUtils.queryNumEntries.
   */
  public long ridesCount()
  {
    return DatabaseUtils.queryNumEntries(dataBaseHelper.getReadableDatabase(), FeedReaderRide.FeedEntry.TABLE_NAME);
  }
}
