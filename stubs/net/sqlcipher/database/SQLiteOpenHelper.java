/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper, which cannot be had here. A
 * platform android.database.sqlite.SQLiteOpenHelper keeps the database file under the same name,
 * at Context.getDatabasePath(name), and passes creation and upgrades on to the subclass.
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper helper;

    /**
     * @param factory not used
     */
    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * @param password not used: the platform database is not encrypted
     */
    public SQLiteDatabase getWritableDatabase(String password) {
        // Any password opens the file here, while SQLCipher throws on a wrong key for an existing
        // encrypted database.
        return new SQLiteDatabase(helper.getWritableDatabase());
    }
}
