/*
 * Stand-in for SQLCipher's net.sqlcipher.SQLException, which cannot be had here: the platform's
 * SQL error under SQLCipher's name.
 */
package net.sqlcipher;

public class SQLException extends android.database.SQLException {

    public SQLException() {
        super();
    }

    public SQLException(String error) {
        super(error);
    }
}
