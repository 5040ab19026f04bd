/*
 * Keeps per-app OAuth state in a local SQLite database with three tables keyed by account name,
 * uid and scope. grants records that an app was allowed a scope, auth_tokens holds the current
 * access token with its creation time and lifetime, and extras holds the refresh token with the
 * scope as its key. One shared instance is used, and each query method runs under the static
 * sLock, with multi-table writes wrapped in a transaction so the tables change together.
 * pushOAuthTokens fills all three tables, getAuthTokens and getRefreshToken read them back, and
 * revokeAppPermission removes them.
 */
package cn.d.oauth.picker.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

public class AuthSQLiteOpenHelper extends SQLiteOpenHelper {

    private static final String TAG = AuthSQLiteOpenHelper.class.getSimpleName();

    private static final String DB_NAME = ".auth.bin";

    private static final int DB_VER = 1;

    private static final Object sLock = new Object();

    public static final String TAB_GRANTS = "grants";
    public static final String TAB_AUTHTOKENS = "auth_tokens";
    public static final String TAB_EXTRAS = "extras";
    public static AuthSQLiteOpenHelper sInstance;

    /**
     * Lazily creates the one helper; the Context from the first call is kept and later ones are
     * ignored.
     */
    public synchronized static AuthSQLiteOpenHelper getInstance(Context context) {
        if(sInstance == null) {
            sInstance = new AuthSQLiteOpenHelper(context);
        }
        return sInstance;
    }

    private AuthSQLiteOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VER);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(TAB_GRANTS).append(" (");
        sb.append("accounts_name").append(" TEXT NOT NULL, ");
        sb.append("auth_scope").append(" TEXT NOT NULL,");
        sb.append("uid").append(" INTEGER NOT NULL, ");
        // The UNIQUE triple allows at most one grant per account, scope and uid.
        sb.append("UNIQUE (").append("accounts_name").append(",").append("auth_scope").append(",").append("uid").append(")) ");
        db.execSQL(sb.toString());
        sb.delete(0, sb.length() - 1);
        sb.append("CREATE TABLE ").append(TAB_AUTHTOKENS).append(" (").append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("accounts_name").append(" TEXT NOT NULL, ");
        sb.append("auth_scope").append(" TEXT NOT NULL,");
        sb.append("uid").append(" INTEGER NOT NULL, ");
        sb.append("token").append(" TEXT NOT NULL, ");
        sb.append("created_ts").append(" LONG NOT NULL, ");
        sb.append("expires_in").append(" LONG NOT NULL,");
        // This constraint is what lets CONFLICT_REPLACE in pushOAuthTokens replace the old token
        // row for the same account, scope and uid instead of adding another.
        sb.append("UNIQUE (").append("accounts_name").append(",").append("auth_scope").append(",").append("uid").append(")) ");
        db.execSQL(sb.toString());
        sb.delete(0, sb.length() - 1);
        sb.append("CREATE TABLE ").append(TAB_EXTRAS).append(" (").append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("accounts_name").append(" TEXT NOT NULL, ");
        sb.append("uid").append(" INTEGER NOT NULL, ");
        sb.append("key").append(" TEXT NOT NULL,");
        sb.append("value").append(" TEXT ,");
        // In extras the scope is stored in the key column, so this constraint keeps one refresh
        // token per account, scope and uid.
        sb.append("UNIQUE (").append("accounts_name").append(",").append("key").append(",").append("uid").append(")) ");
        db.execSQL(sb.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores a newly issued token set for one app. It records the grant if absent, replaces the
     * access token row, and replaces or deletes the refresh token, all in one transaction.
     * created_ts comes from the clock in milliseconds, while expiresIn is stored as given and read
     * back by getAuthTokens as seconds.
     */
    public void pushOAuthTokens(String accountsName, String authType, int uid, long expiresIn, String accessToken, String refreshToken) {
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("accounts_name", accountsName);
        values.put("auth_scope", authType);
        values.put("uid", uid);
        values.put("token", accessToken);
        values.put("created_ts", now);
        values.put("expires_in", expiresIn);

        ContentValues extraValues = new ContentValues();
        extraValues.put("accounts_name", accountsName);
        extraValues.put("uid", uid);
        extraValues.put("key", authType);
        extraValues.put("value", refreshToken);
        // The order account, uid, scope must match the placeholder order of each where clause that
        // uses args.
        String[] args = { accountsName, String.valueOf(uid), authType };
        synchronized(sLock) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                long count = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " + TAB_GRANTS + " where " +
                        "accounts_name=? and uid=? and auth_scope=? ", args);
                // The grant row is inserted only when it is missing, so repeated pushes never hit
                // its UNIQUE constraint.
                if(count == 0) {
                    ContentValues insertGrant = new ContentValues();
                    insertGrant.put("accounts_name", accountsName);
                    insertGrant.put("auth_scope", authType);
                    insertGrant.put("uid", uid);
                    db.insert(TAB_GRANTS, null, insertGrant);
                }
                db.insertWithOnConflict(TAB_AUTHTOKENS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                // A null refresh token removes any older one instead of leaving a stale value for
                // getRefreshToken.
                if(refreshToken != null) {
                    db.insertWithOnConflict(TAB_EXTRAS, null, extraValues, SQLiteDatabase.CONFLICT_REPLACE);
                } else {
                    db.delete(TAB_EXTRAS, "accounts_name = ? and uid = ? and key=?", args);
                }
                // Without this call endTransaction rolls back, so an exception in any step above
                // leaves all three tables unchanged.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Reads the refresh token saved by pushOAuthTokens; stringForQuery runs a simple query, which
     * throws when no row matches, so callers must handle that case.
     */
    public String getRefreshToken(String accountsName, String authTokenType, int uid) {
        String[] args = { accountsName, String.valueOf(uid), authTokenType };
        String token;
        synchronized(sLock) {
            SQLiteDatabase db = getReadableDatabase();
            token = DatabaseUtils.stringForQuery(db, "select value from " + TAB_EXTRAS + " where " +
                    "accounts_name = ? and uid = ? and key=?", args);
        }
        return token;
    }

    /**
     * Deletes the grant, the access token and the refresh token for one account, uid and scope in
     * one transaction; rows that do not exist are skipped.
     */
    public void revokeAppPermission(String accountsName, String authTokenType, int uid) {
        String[] args = { accountsName, String.valueOf(uid), authTokenType };
        synchronized(sLock) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                db.delete(TAB_GRANTS, "accounts_name=? and uid=? and auth_scope=? ", args);
                db.delete(TAB_AUTHTOKENS, "accounts_name=? and uid=? and auth_scope=? ", args);
                db.delete(TAB_EXTRAS, "accounts_name = ? and uid = ? and key=?", args);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * True when a grants row exists for the triple; pushOAuthTokens adds it and
     * revokeAppPermission removes it.
     */
    public boolean hasExplicitlyGrantedPermission(String accountsName, String authTokenType, int uid) {
        String[] args = { accountsName, String.valueOf(uid), authTokenType };
        synchronized(sLock) {
            SQLiteDatabase db = getReadableDatabase();
            long nums = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " + TAB_GRANTS + " where " +
                    "accounts_name=? and uid=? and auth_scope=? ", args);
            return nums != 0;
        }
    }

    /**
     * Returns null when no token row exists. Otherwise it returns the account name, the access
     * token, the stored created_ts and expires_in, and auth_expires_in as the seconds still left.
     */
    public Bundle getAuthTokens(String accountsName, String authTokenType, int uid) {
        String selection = "accounts_name=? and uid=? and auth_scope=? ";
        String[] args = { accountsName, String.valueOf(uid), authTokenType };
        Cursor cursor = null;
        Bundle bundle = null;
        synchronized(sLock) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                cursor = db.query(TAB_AUTHTOKENS, new String[] { "accounts_name", "token", "created_ts",
                        "expires_in" }, selection, args, null, null, null);
                if(cursor.getCount() > 0) {
                    bundle = new Bundle();
                    // A new cursor sits before the first row, so it must be moved before any
                    // column is read.
                    if(!cursor.isFirst()) {
                        cursor.moveToFirst();
                    }
                    bundle.putString("authAccount", cursor.getString(0));
                    bundle.putString("auth_access_token", cursor.getString(1));
                    long ct = cursor.getLong(2);
                    long exp = cursor.getLong(3);
                    // Seconds left of the token's lifetime
                    long ei = exp - (System.currentTimeMillis() - ct) / 1000;
                    bundle.putLong("created_ts", ct);
                    bundle.putLong("expires_in", exp);
                    bundle.putLong("auth_expires_in", ei);
                }
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        }
        return bundle;
    }

}
