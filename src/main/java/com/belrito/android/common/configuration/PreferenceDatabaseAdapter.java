/*
 * Stores string key/value pairs in one table of a SQLCipher database protected by a generated
 * password. open must run before any read or write, since mDb stays null until then. It reuses the
 * password held in memory, or decrypts the one saved in default SharedPreferences, or else deletes
 * any existing database file and generates a new password. If opening with the password fails, the
 * file is deleted and recreated with a fresh password, losing stored rows. storePreference upserts
 * by key, getPreference returns the first matching value or the caller's default, and close leaves
 * the connection open.
 */
package com.belrito.android.common.configuration;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.util.CryptoUtils;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class PreferenceDatabaseAdapter
{

    public static final String KEY_ROWID = "_id";
    public static final String KEY_KEY = "key";
    public static final String KEY_VALUE = "value";

    private static final String TAG = Log.getTagClient(PreferenceDatabaseAdapter.class);

    /**
     * Passed to the helper and to getDatabasePath, so the file deleted on password failure is the
     * same one the helper opens.
     */
    private static String DATABASE_NAME = "preference_database";

    private static final String DATABASE_TABLE_PREFERENCES = "preferences";

    private static  int DATABASE_VERSION = 1;

    private static final String PREFERENCE_DATABASE_CREATE =
            "create table preferences (_id integer primary key autoincrement, "
                    + "key text not null, value text not null);";

    private static final String SHARED_PREF_ENCRYPTED_PASS = "shared_pref_encrypted_preference_pass";
    private String packageName;

    private Context mCtx;

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private String password;

    /**
     * onCreate creates the preferences table the first time the encrypted file is opened with a
     * password.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL(PREFERENCE_DATABASE_CREATE);
        }

        /**
         * Only logs the version change; no statement runs against db here.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.d(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
        }
    }


    public PreferenceDatabaseAdapter(Context ctx)
    {
        this.mCtx = ctx;
        packageName = ctx.getApplicationContext().getPackageName();
    }


    public PreferenceDatabaseAdapter open() throws SQLException
    {
        // Fast path for a repeat open: reuse the existing helper and password. Any failure falls
        // through to build a new helper and resolve the password again.
        if (mDbHelper != null)
        {
            try
            {
                mDb = mDbHelper.getWritableDatabase(password);
                return this;
            }
            catch(Exception e)
            {
                // fall through and recreate the helper
            }
        }
        mDbHelper = new DatabaseHelper(mCtx);
        // The in-memory password is empty on the first open in this adapter; the saved one is
        // decrypted with the package name.
        if (TextUtils.isEmpty(password))
        {
            String encryptedPassword = PreferenceManager.getDefaultSharedPreferences(mCtx)
                    .getString(SHARED_PREF_ENCRYPTED_PASS, null);

            if (!TextUtils.isEmpty(encryptedPassword))
            {
                password = CryptoUtils.decrypt(packageName, encryptedPassword);
            }


        }


        // Still empty means nothing usable was saved. Any old file is removed first so the newly
        // generated password opens a fresh database.
        if (TextUtils.isEmpty(password))
        {
            File originalFile = mCtx.getDatabasePath(DATABASE_NAME);
            if (originalFile.exists()) {
                originalFile.delete();
            }
            password = createAndSavePassword();
        }

        try
        {
            mDb = mDbHelper.getWritableDatabase(password);
        }
        catch(Exception e)
        {
            // Opening with the resolved password failed, so the file is wiped and one retry is
            // made with a new password; an exception from the retry reaches the caller.
            File originalFile = mCtx.getDatabasePath(DATABASE_NAME);
            if (originalFile.exists()) {
                originalFile.delete();
            }
            password = createAndSavePassword();
            mDb = mDbHelper.getWritableDatabase(password);
        }

        return this;
    }

    public void close()
    {
        // the database is kept open
    }


    public void storePreference(String key, String value)
    {
        ContentValues updateValues = new ContentValues();
        updateValues.put(KEY_VALUE, value);
        // Update first and insert only when no row matched. The key column is added just for the
        // insert, and every row with that key is updated if several exist.
        int updatedRows = mDb.update(DATABASE_TABLE_PREFERENCES, updateValues, KEY_KEY + "=?", new String[]{key});
        if (updatedRows <= 0)
        {
            updateValues.put(KEY_KEY, key);
            mDb.insert(DATABASE_TABLE_PREFERENCES, null, updateValues);
        }
    }


    public String getPreference(String key, String defaultValue)
    {
        String result = defaultValue;
        // Only the first matching row is read; the cursor is closed before returning, and the
        // default comes back when no row exists.
        Cursor c = mDb.query(DATABASE_TABLE_PREFERENCES, new String[]{KEY_VALUE}, KEY_KEY + "=?", new String[]{key}, null, null, null);
        if (c.moveToFirst())
        {
            int columnIndex = c.getColumnIndex(KEY_VALUE);
            result = c.getString(columnIndex);
        }
        c.close();
        return result;
    }


    public void deletePreference(String key)
    {
        mDb.delete(DATABASE_TABLE_PREFERENCES, KEY_KEY + "=?", new String[]{key});
    }

    private String createAndSavePassword()
    {
        SecureRandom random = new SecureRandom();
        // 130 random bits written in base 32 give at most 26 characters, since 130 / 5 = 26;
        // leading zero digits make it shorter.
        String password = new BigInteger(130, random).toString(32);
        String encryptedPassword = CryptoUtils.encrypt(mCtx, packageName, password);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SHARED_PREF_ENCRYPTED_PASS, encryptedPassword);
        // commit writes synchronously, so the encrypted password is saved before open uses the new
        // password to create the database.
        editor.commit();
        return password;
    }
}
