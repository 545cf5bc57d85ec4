/*
 * Creates and versions the SQLite file that holds geofence regions: onCreate builds the Region
 * table from DATABASE_CREATE, and an upgrade discards that table with all its rows before
 * rebuilding it.
 */
package com.melrerel.geo.persistance;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GeofencingSQLiteOpenHelper extends SQLiteOpenHelper {

  public static final String TAG = GeofencingSQLiteOpenHelper.class.getSimpleName();
  public static final String DATABASE_NAME = "melrerel_locations.db";
  /**
   * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which deletes
   * every stored region.
   */
  public static final int DATABASE_VERSION = 1;
 
  /**
   * insertRegionData also runs this to recreate the table after dropping it, so these column names
   * must stay in step with the MelrerelGeofencingDB constants.
   */
  public static final String DATABASE_CREATE = "create table "
	      + MelrerelGeofencingDB.REGION_TABLE + "( "+ MelrerelGeofencingDB.ID_COLUMN+" bigint primary key,"
	      + MelrerelGeofencingDB.LAT_COLUMN+" double precision,"+ MelrerelGeofencingDB.LON_COLUMN+" double precision,"
	      + MelrerelGeofencingDB.RADIUS_COLUMN+" bigint,"+ MelrerelGeofencingDB.NAME_COLUMN+" text);";


  public GeofencingSQLiteOpenHelper(Context context) {
    // A null factory means the default cursor factory; the file is only opened on the first
    // getWritableDatabase call.
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    database.execSQL(DATABASE_CREATE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL("DROP TABLE IF EXISTS "+ MelrerelGeofencingDB.REGION_TABLE);
    onCreate(db);
  }
}
