/*
 * Creates and opens the app's SQLite database file through SQLiteOpenHelper; on the first open at
 * version 1, onCreate builds the MEMBER table with an autoincrementing _id key and three text
 * columns.
 */
package tw.calsabex.www.home01;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLData extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "home01.db";
    private static final int DATABASE_VERSION = 1;

    public SQLData(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {  //建立會員資料表
        db.execSQL("CREATE TABLE MEMBER (_id INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT, MOBILE TEXT, URL TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
