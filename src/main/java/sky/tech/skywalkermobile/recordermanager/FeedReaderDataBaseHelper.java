/*
 * Defines the SQLite schema for recorded rides and their position samples, and manages the
 * database file through SQLiteOpenHelper. The framework calls onCreate when the file does not
 * exist yet, and onUpgrade or onDowngrade when the stored version differs from DATABASE_VERSION.
 * Both of those paths drop the two tables and rebuild them, so all recorded data is lost on any
 * version change.
 */
package sky.tech.skywalkermobile.recordermanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FeedReaderDataBaseHelper  extends SQLiteOpenHelper
{
    private static final String TEXT_TYPE = " TEXT";
    private static final String NUMERIC_TYPE = " NUMERIC";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String REAL_TYPE = " REAL";
    private static final String COMMA_SEP = ",";
    /**
     * Column names come from FeedReaderRide.FeedEntry. INTEGER PRIMARY KEY makes _id an alias of
     * the rowid, so SQLite assigns it on insert. isrunning has NUMERIC affinity, so booleans from
     * ContentValues land as 1 or 0, and starttime holds formatted text.
     */
    private static final String SQL_CREATE_RIDE_ENTRIES =
            "CREATE TABLE " + FeedReaderRide.FeedEntry.TABLE_NAME + " (" +
                    FeedReaderRide.FeedEntry._ID + " INTEGER PRIMARY KEY," +
                    FeedReaderRide.FeedEntry.COLUMN_NAME_ISRUNNING + NUMERIC_TYPE + COMMA_SEP +
                    FeedReaderRide.FeedEntry.COLUMN_NAME_USERNAME + TEXT_TYPE + COMMA_SEP +
                    FeedReaderRide.FeedEntry.COLUMN_NAME_TOKEN + TEXT_TYPE + COMMA_SEP +
                    FeedReaderRide.FeedEntry.COLUMN_NAME_STARTTIME + TEXT_TYPE + COMMA_SEP +
                    FeedReaderRide.FeedEntry.COLUMN_NAME_DURATION + INTEGER_TYPE + COMMA_SEP +
                    FeedReaderRide.FeedEntry.COLUMN_NAME_DISTANCE + REAL_TYPE + COMMA_SEP +
                    FeedReaderRide.FeedEntry.COLUMN_NAME_MAXIMUM_SPEED + REAL_TYPE + COMMA_SEP +
                    FeedReaderRide.FeedEntry.COLUMN_NAME_MAXIMUM_ALTITUDE + REAL_TYPE + COMMA_SEP +
                    FeedReaderRide.FeedEntry.COLUMN_NAME_ASCENDING_ELEVATION + REAL_TYPE + COMMA_SEP +
                    FeedReaderRide.FeedEntry.COLUMN_NAME_DESCENDING_ELEVATION + REAL_TYPE + COMMA_SEP +
                    FeedReaderRide.FeedEntry.COLUMN_NAME_CALORIES_BURNED + REAL_TYPE + COMMA_SEP +
                    FeedReaderRide.FeedEntry.COLUMN_NAME_TRANSPORTTYPE_ID + INTEGER_TYPE +
                    " )";
    private static final String SQL_DELETE_RIDE_ENTRIES =
            "DROP TABLE IF EXISTS " + FeedReaderRide.FeedEntry.TABLE_NAME;

    /**
     * Each spot points to its ride only through the plain ride_id integer; no foreign key is
     * declared, so deleting a ride does not remove its spots by itself.
     */
    private static final String SQL_CREATE_SPOT_ENTRIES =
            "CREATE TABLE " + FeedReaderSpot.FeedEntry.TABLE_NAME + " (" +
                    FeedReaderSpot.FeedEntry._ID + " INTEGER PRIMARY KEY," +
                    FeedReaderSpot.FeedEntry.COLUMN_NAME_RIDE_ID + INTEGER_TYPE + COMMA_SEP +
                    FeedReaderSpot.FeedEntry.COLUMN_NAME_LATITUDE + REAL_TYPE + COMMA_SEP +
                    FeedReaderSpot.FeedEntry.COLUMN_NAME_LONGITUDE + REAL_TYPE + COMMA_SEP +
                    FeedReaderSpot.FeedEntry.COLUMN_NAME_ALTITUDE + REAL_TYPE + COMMA_SEP +
                    FeedReaderSpot.FeedEntry.COLUMN_NAME_BEARING + REAL_TYPE+ COMMA_SEP +
                    FeedReaderSpot.FeedEntry.COLUMN_NAME_SPEED + REAL_TYPE + COMMA_SEP +
                    FeedReaderSpot.FeedEntry.COLUMN_NAME_DATETIME + TEXT_TYPE +
                    " )";

    private static final String SQL_DELETE_SPOT_ENTRIES =
            "DROP TABLE IF EXISTS " + FeedReaderSpot.FeedEntry.TABLE_NAME;

    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "SkyWalkerMobile.db";

    public FeedReaderDataBaseHelper(Context context)
    {
        // A null CursorFactory selects the default cursor. Nothing is opened here; the file is
        // created or upgraded on the first getReadableDatabase or getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Runs once, when the database file is first created; both tables start empty.
        db.execSQL(SQL_CREATE_RIDE_ENTRIES);
        db.execSQL(SQL_CREATE_SPOT_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Discard the data and start over
        db.execSQL(SQL_DELETE_SPOT_ENTRIES);
        // Ride is dropped after spot, the reverse of creation order, and onCreate then recreates
        // both tables at the new version.
        db.execSQL(SQL_DELETE_RIDE_ENTRIES);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // A downgrade is handled like an upgrade, with both tables dropped and recreated, instead
        // of the framework's default, which throws on a lower version.
        onUpgrade(db, oldVersion, newVersion);
    }
}
