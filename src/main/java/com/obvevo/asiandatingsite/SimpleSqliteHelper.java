/*
 * Defines the local SQLite schema for chat messages, conversations and name/value config entries,
 * and creates or resets it through SQLiteOpenHelper. The column-name constants are public so other
 * code can build queries against the same names. onCreate runs only when the database file does
 * not exist yet; onUpgrade runs when an existing file carries an older version number and rebuilds
 * everything from scratch.
 */
package com.obvevo.asiandatingsite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SimpleSqliteHelper extends SQLiteOpenHelper {

    public static final String TABLE_MESSAGES = "messages";
    /**
     * Primary keys are named _id because Android's cursor adapters require a column with that
     * name.
     */
    public static final String MESSAGE_ID = "_id";
    public static final String MESSAGE_FROM_USER = "from_user";
    public static final String MESSAGE_TEXT = "text";
    public static final String MESSAGE_CONVERSATION_WITH = "conversation_with";
    public static final String MESSAGE_CONVERSATION_ID = "conversation_id";
    /**
     * Filled by the column default with the insert time in whole seconds since the epoch when an
     * insert leaves it out.
     */
    public static final String MESSAGE_UNIX_TIME = "unix_time";
    public static final String MESSAGE_UUID = "uuid";
    public static final String MESSAGE_IS_SEEN_BY_SERVER = "is_seen_by_server";
    public static final String MESSAGE_IS_SEEN_BY_PERSON = "is_seen_by_person";

    public static final String TABLE_CONVERSATIONS = "conversations";
    public static final String CONVERSATION_ID = "_id";
    public static final String CONVERSATION_WITH_USER = "with_user";
    public static final String CONVERSATION_UPDATED_AT = "updated_at";
    public static final String CONVERSATION_IS_SEEN = "is_seen";

    public static final String TABLE_CONFIGS = "configs";
    public static final String CONFIG_ID = "_id";
    public static final String CONFIG_NAME = "name";
    public static final String CONFIG_VALUE = "value";

    private static final String DATABASE_NAME = "database.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which deletes all stored
     * messages, conversations and configs.
     */
    private static final int DATABASE_VERSION = 2;

    // Database creation sql statement
    private static final String TABLE_CREATE_MESSAGES = "create table "
            + TABLE_MESSAGES + "("
            + MESSAGE_ID + " integer primary key autoincrement, "
            + MESSAGE_FROM_USER + " text,"
            + MESSAGE_TEXT + " text not null,"
            + MESSAGE_CONVERSATION_WITH + " text,"
            + MESSAGE_UNIX_TIME + " timestamp default (strftime('%s', 'now')),"
            + MESSAGE_CONVERSATION_ID + " integer,"
            + MESSAGE_UUID + " text,"
            + MESSAGE_IS_SEEN_BY_SERVER + " text,"
            + MESSAGE_IS_SEEN_BY_PERSON + " text "
            + ");";

    /**
     * with_user is nullable and not unique, so several rows may exist for the same partner;
     * is_seen starts at 0 when not supplied.
     */
    private static final String TABLE_CREATE_CONVERSATIONS = "create table "
            + TABLE_CONVERSATIONS + "("
            + CONVERSATION_ID + " integer primary key autoincrement, "
            + CONVERSATION_WITH_USER + " text,"
            + CONVERSATION_UPDATED_AT + " integer, "
            + CONVERSATION_IS_SEEN + " integer default 0  "
            + ");";

    /**
     * Config names must be present; their uniqueness comes from the index created in onCreate, not
     * from this statement.
     */
    private static final String TABLE_CREATE_CONFIGS = "create table "
            + TABLE_CONFIGS + "("
            + CONFIG_ID + " integer primary key autoincrement, "
            + CONFIG_NAME + " text not null,"
            + CONFIG_VALUE + " text  "
            + ");";

    public SimpleSqliteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE_MESSAGES);
        database.execSQL(TABLE_CREATE_CONVERSATIONS);
        database.execSQL(TABLE_CREATE_CONFIGS);
        // Unique index on name: a second insert with an existing name fails unless the caller uses
        // a replace or ignore conflict policy.
        database.execSQL("CREATE UNIQUE INDEX index_config  on configs (name);");

        // Composite index so lookups by partner, filtered or ordered by unix_time, can be answered
        // from the index.
        database.execSQL("CREATE INDEX common_index_on_messages  on messages (conversation_with,unix_time);");
        database.execSQL("CREATE INDEX uuid_index_on_messages  on messages (uuid);");
        database.execSQL("CREATE INDEX common_index_on_conversations  on conversations (with_user,updated_at);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(SimpleSqliteHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // DROP IF EXISTS keeps the reset from failing on a database missing one of the tables; the
        // indexes go with their tables, and onCreate then rebuilds both.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONVERSATIONS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONFIGS);
        onCreate(db);
    }

}
