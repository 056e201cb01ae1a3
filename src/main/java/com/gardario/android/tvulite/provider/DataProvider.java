/*
 * Exposes a local SQLite database of channels, groups, group memberships, channel status rows and
 * favorites to other components through content URIs. A static UriMatcher turns each path under
 * the authority into an integer code. The methods query, insert, bulkInsert, update, delete and
 * getType switch on that code to pick a table or view. Every operation uses the single database
 * handle opened in onCreate, so the provider must be created before any call. The nested helper
 * builds five tables and two joined views on first open, and drops and rebuilds them all when the
 * version changes.
 */
package com.gardario.android.tvulite.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.gardario.android.tvulite.utility.Log;

public class DataProvider extends ContentProvider {

    private static final String TAG = DataProvider.class.getSimpleName();

    //Channel - Insert, Update, Delete, One, All
    private static final int CHANNEL_INSERT 	= 0;
    /**
     * Each match code pairs a tens digit for the entity with a units digit for the operation: 0
     * insert, 1 single row, 2 all rows, 3 delete, 4 update. For example, GROUP_DELETE is 13 and
     * FAVORITE_SINGLEROW is 61. Channels have the only update code.
     */
    private static final int CHANNEL_UPDATE 	= 4;
    private static final int CHANNEL_DELETE 	= 3;
    private static final int CHANNEL_SINGLEROW 	= 1;
    private static final int CHANNEL_ALLROWS 	= 2;

    //Group - Insert, Delete, One, All
    private static final int GROUP_INSERT 		= 10;
    private static final int GROUP_DELETE		= 13;
    private static final int GROUP_SINGLEROW	= 11;
    private static final int GROUP_ALLROWS 		= 12;

    //Group Channel - Insert, Delete
    private static final int GROUPCHANNEL_INSERT = 20;
    private static final int GROUPCHANNEL_DELETE = 23;

    //DChannel - Insert, Delete, One, All
    private static final int DCHANNEL_INSERT 	= 30;
    private static final int DCHANNEL_DELETE 	= 33;
    private static final int DCHANNEL_SINGLEROW = 31;
    private static final int DCHANNEL_ALLROWS 	= 32;

    //v_Channel - One, All
    private static final int VCHANNEL_SINGLEROW = 41;
    private static final int VCHANNEL_ALLROWS 	= 42;

    //v_Group Channel - One, All
    private static final int VGROUPCHANNEL_SINGLEROW = 51;
    private static final int VGROUPCHANNEL_ALLROWS	 = 52;

    //Favorite - Insert, Delete, One, All
    private static final int FAVORITE_INSERT 	= 60;
    private static final int FAVORITE_DELETE 	= 63;
    private static final int FAVORITE_SINGLEROW = 61;
    private static final int FAVORITE_ALLROWS 	= 62;

    /**
     * Every URI pattern is registered under this authority, and CONTENT_URI is built from it.
     * Clients append a path such as tvudb/q/channels to it.
     */
    private static final String URI_MATCHER_AUTH
            = "com.gardario.android.tvulite.provider.dataprovider";

    private static final String strUriContent = "content://" + URI_MATCHER_AUTH;

    /**
     * The name and column index of each column in the provider's tables and views.
     */
    public static class ChannelColumns implements BaseColumns{
        /**
         * The inherited _id is the channel row key. The view joins match t_dchannel._id,
         * t_favorite._id and t_groupchannel.gc against this same value.
         */
        public static final String COL_AF = "af";
        public static final String COL_FCHID = "fchid";
        public static final String COL_N_L = "n_l";
        public static final String COL_N = "n";
        public static final String COL_D_L = "d_l";
        public static final String COL_D = "d";
        public static final String COL_NUM = "num";
        public static final String COL_T = "t";
        public static final String COL_B = "b";
        public static final String COL_C = "c";
        public static final String COL_PL = "pl";
        public static final String COL_BP = "bp";
        public static final String COL_OAP = "oap";
        public static final String COL_VP = "vp";
        public static final String COL_VT = "vt";
    }

    /**
     * These positions hold only when a query's projection is null, because they follow the column
     * order of the CREATE TABLE and CREATE VIEW statements in the helper rather than the field
     * order of the column classes.
     */
    public static final int IDX_CHANNEL_CHID = 0;
    public static final int IDX_CHANNEL_AF = 1;
    public static final int IDX_CHANNEL_FCHID = 2;
    public static final int IDX_CHANNEL_N_L = 3;
    public static final int IDX_CHANNEL_N = 4;
    public static final int IDX_CHANNEL_D_L = 5;
    public static final int IDX_CHANNEL_D = 6;
    public static final int IDX_CHANNEL_NUM = 7;
    public static final int IDX_CHANNEL_T = 8;
    public static final int IDX_CHANNEL_B = 9;
    public static final int IDX_CHANNEL_C = 10;
    public static final int IDX_CHANNEL_PL = 11;
    public static final int IDX_CHANNEL_BP = 12;
    public static final int IDX_CHANNEL_OAP = 13;
    public static final int IDX_CHANNEL_VP = 14;
    public static final int IDX_CHANNEL_VT = 15;

    /**
     * Group queries default to ordering by g_s.
     */
    public static class GroupColumns implements BaseColumns{
        public static final String COL_G_N = "g_n";
        public static final String COL_G_S = "g_s";
    }

    public static final int IDX_GROUP_G_ID = 0;
    public static final int IDX_GROUP_G_N = 1;
    public static final int IDX_GROUP_G_S = 2;

    /**
     * In v_groupchannel, gc is matched against the channel _id, and g_id is carried into that view
     * as its extra column. This table's own _id is autoincremented and unrelated to either.
     */
    public static class GroupChannelColumns implements BaseColumns {
        public static final String COL_G_ID = "g_id";
        public static final String COL_GC = "gc";
    };

    public static final int IDX_GROUPCHANNEL_ID = 0;
    public static final int IDX_GROUPCHANNEL_G_ID = 1;
    public static final int IDX_GROUPCHANNEL_GC = 2;

    /**
     * Each status row shares its _id with a t_channel row. Only rows whose status is 1 make their
     * channel appear in v_channel, which also takes vt and qc from this table rather than from
     * t_channel.
     */
    public static class DChannelColumns implements BaseColumns {
        public static final String COL_FCHID = "fchid";
        public static final String COL_STATUS = "status";
        public static final String COL_QC = "qc";
        public static final String COL_VT = "vt";
    }

    /**
     * The order follows the CREATE TABLE for t_dchannel, where vt comes before fchid, not the
     * field order of DChannelColumns.
     */
    public static final int IDX_DCHANNEL_CHID = 0;
    public static final int IDX_DCHANNEL_VT = 1;
    public static final int IDX_DCHANNEL_FCHID = 2;
    public static final int IDX_DCHANNEL_QC = 3;
    public static final int IDX_DCHANNEL_STATUS = 4;

    /**
     * These are the columns of v_channel: the channel's own columns with vt taken from the status
     * row, plus qc, status and fav. Because of the left join, fav is null when the channel has no
     * favorite row.
     */
    public static class VChannelColumns implements BaseColumns{
        public static final String COL_AF = "af";
        public static final String COL_FCHID = "fchid";
        public static final String COL_N_L = "n_l";
        public static final String COL_N = "n";
        public static final String COL_D_L = "d_l";
        public static final String COL_D = "d";
        public static final String COL_NUM = "num";
        public static final String COL_T = "t";
        public static final String COL_B = "b";
        public static final String COL_C = "c";
        public static final String COL_PL = "pl";
        public static final String COL_BP = "bp";
        public static final String COL_OAP = "oap";
        public static final String COL_VP = "vp";
        public static final String COL_VT = "vt";
        public static final String COL_QC = "qc";
        public static final String COL_STATUS = "status";
        public static final String COL_FAV = "fav";
    }

    public static final int IDX_VCHANNEL_CHID = 0;
    public static final int IDX_VCHANNEL_AF = 1;
    public static final int IDX_VCHANNEL_FCHID = 2;
    public static final int IDX_VCHANNEL_N_L = 3;
    public static final int IDX_VCHANNEL_N = 4;
    public static final int IDX_VCHANNEL_D_L = 5;
    public static final int IDX_VCHANNEL_D = 6;
    public static final int IDX_VCHANNEL_NUM = 7;
    public static final int IDX_VCHANNEL_T = 8;
    public static final int IDX_VCHANNEL_B = 9;
    public static final int IDX_VCHANNEL_C = 10;
    public static final int IDX_VCHANNEL_PL = 11;
    public static final int IDX_VCHANNEL_BP = 12;
    public static final int IDX_VCHANNEL_OAP = 13;
    public static final int IDX_VCHANNEL_VP = 14;
    public static final int IDX_VCHANNEL_VT = 15;
    public static final int IDX_VCHANNEL_QC = 16;
    public static final int IDX_VCHANNEL_STATUS = 17;
    public static final int IDX_VCHANNEL_FAV = 18;

    /**
     * v_groupchannel appends g_id after the 19 v_channel columns, so with a null projection it
     * sits at cursor index 19.
     */
    public static class VGroupChannelColumns extends VChannelColumns {
        public static final String COL_G_ID = "g_id";
    }


    /**
     * Holds one row per favorite channel, keyed by the channel _id. v_channel picks up fav by
     * joining on that key.
     */
    public static class FavoriteColumns implements BaseColumns {
        public static final String COL_FAV = "fav";
    }

    public static final int IDX_FAVORITE_CHID = 0;
    public static final int IDX_FAVORITE_FAV = 1;


    /**
     * Built once in the static block and shared by all instances. A URI that matches no pattern
     * yields UriMatcher.NO_MATCH, which the switches below send to their default branch or to no
     * branch at all.
     */
    private static final UriMatcher uriMatcher;

    // q = query, i = insert, d = delete, u = update
    static {
        // The second path segment selects the operation and the third the entity. The # wildcard
        // matches one numeric segment, so tvudb/q/channels/7 gives CHANNEL_SINGLEROW while
        // tvudb/q/channels/abc matches nothing. Insert, delete and update paths take no id.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(URI_MATCHER_AUTH, "tvudb/q/channels", CHANNEL_ALLROWS);
        uriMatcher.addURI(URI_MATCHER_AUTH, "tvudb/q/channels/#", CHANNEL_SINGLEROW);
        uriMatcher.addURI(URI_MATCHER_AUTH, "tvudb/q/groups", GROUP_ALLROWS);
        uriMatcher.addURI(URI_MATCHER_AUTH, "tvudb/q/groups/#", GROUP_SINGLEROW);
        uriMatcher.addURI(URI_MATCHER_AUTH, "tvudb/q/dchannels", DCHANNEL_ALLROWS);
        uriMatcher.addURI(URI_MATCHER_AUTH, "tvudb/q/dchannels/#", DCHANNEL_SINGLEROW);
        uriMatcher.addURI(URI_MATCHER_AUTH, "tvudb/q/vchannels", VCHANNEL_ALLROWS);
        uriMatcher.addURI(URI_MATCHER_AUTH, "tvudb/q/vchannels/#", VCHANNEL_SINGLEROW);
        uriMatcher.addURI(URI_MATCHER_AUTH, "tvudb/q/vgroupchannels", VGROUPCHANNEL_ALLROWS);
        uriMatcher.addURI(URI_MATCHER_AUTH, "tvudb/q/vgroupchannels/#", VGROUPCHANNEL_SINGLEROW);
        uriMatcher.addURI(URI_MATCHER_AUTH, "tvudb/q/favorites", FAVORITE_ALLROWS);
        uriMatcher.addURI(URI_MATCHER_AUTH, "tvudb/q/favorites/#", FAVORITE_SINGLEROW);
        uriMatcher.addURI(URI_MATCHER_AUTH, "tvudb/i/channels", CHANNEL_INSERT);
        uriMatcher.addURI(URI_MATCHER_AUTH, "tvudb/i/groups", GROUP_INSERT);
        uriMatcher.addURI(URI_MATCHER_AUTH, "tvudb/i/groupchannels", GROUPCHANNEL_INSERT);
        uriMatcher.addURI(URI_MATCHER_AUTH, "tvudb/i/dchannels", DCHANNEL_INSERT);
        uriMatcher.addURI(URI_MATCHER_AUTH, "tvudb/i/favorites", FAVORITE_INSERT);
        uriMatcher.addURI(URI_MATCHER_AUTH, "tvudb/d/channels", CHANNEL_DELETE);
        uriMatcher.addURI(URI_MATCHER_AUTH, "tvudb/d/groups", GROUP_DELETE);
        uriMatcher.addURI(URI_MATCHER_AUTH, "tvudb/d/groupchannels", GROUPCHANNEL_DELETE);
        uriMatcher.addURI(URI_MATCHER_AUTH, "tvudb/d/dchannels", DCHANNEL_DELETE);
        uriMatcher.addURI(URI_MATCHER_AUTH, "tvudb/d/favorites", FAVORITE_DELETE);
        uriMatcher.addURI(URI_MATCHER_AUTH, "tvudb/u/channels", CHANNEL_UPDATE);
    }

    /**
     * The content:// style URL for this provider
     */
    public static final Uri CONTENT_URI = // content://com.gardario.android.tvulite.provider.dataprovider
            Uri.parse(strUriContent);

    /**
     * Raising this number makes the helper call onUpgrade on the next open, which deletes all
     * stored data.
     */
    public static final String DATABASE_NAME = "tvu.db";
    public static final int DATABASE_VERSION = 2;

    public static final String TABLE_CHANNEL = "t_channel";
    public static final String TABLE_GROUP = "t_group";
    public static final String TABLE_GROUPCHANNEL = "t_groupchannel";
    public static final String TABLE_DCHANNEL = "t_dchannel";
    public static final String TABLE_FAVORITE = "t_favorite";
    public static final String VIEW_CHANNEL = "v_channel";
    public static final String VIEW_GROUPCHANNEL = "v_groupchannel";




    /**
     * The SQLiteOpenHelper and the database it opens.
     */
    private SQLiteDatabase tvudb;

    // Use an SQLite Helper object here to open the database
    private DatabaseOpenHelper mOpenHelper = null;

    /**
     * The framework calls these callbacks from getWritableDatabase in the provider's onCreate,
     * depending on whether the file exists and which version it records.
     */
    private static final class DatabaseOpenHelper extends SQLiteOpenHelper {

        DatabaseOpenHelper(Context context) {
            // Passing a null cursor factory gives the default cursors.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs when tvu.db does not exist yet, and again from onUpgrade. Tables are created before
         * the views because the views select from them, and v_channel comes before v_groupchannel
         * because the second reads the first. Any SQL error is caught and its message passed to
         * Log.d, so the statements after the first failure are skipped.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            Log.d(TAG, "onCreate");

            try {
                // _id is an integer primary key, so it aliases SQLite's rowid and callers may
                // supply their own channel ids. fchid must be present.
                String sTable = "CREATE TABLE " + TABLE_CHANNEL + " ("
                        + ChannelColumns._ID + " integer primary key, "
                        + ChannelColumns.COL_AF + " integer, "
                        + ChannelColumns.COL_FCHID + " integer not null, "
                        + ChannelColumns.COL_N_L + " text, "
                        + ChannelColumns.COL_N + " text, "
                        + ChannelColumns.COL_D_L + " text, "
                        + ChannelColumns.COL_D + " text, "
                        + ChannelColumns.COL_NUM + " text, "
                        + ChannelColumns.COL_T + " text, "
                        + ChannelColumns.COL_B+ " integer, "
                        + ChannelColumns.COL_C + " text, "
                        + ChannelColumns.COL_PL + " text, "
                        + ChannelColumns.COL_BP + " integer, "
                        + ChannelColumns.COL_OAP + " integer, "
                        + ChannelColumns.COL_VP + " integer, "
                        + ChannelColumns.COL_VT + " integer"
                        + ");";
                db.execSQL(sTable);

                sTable = "CREATE TABLE " + TABLE_GROUP + " ("
                        + GroupColumns._ID + " integer primary key, "
                        + GroupColumns.COL_G_N + " text, "
                        + GroupColumns.COL_G_S + " integer"
                        + ");";
                db.execSQL(sTable);

                // Only this table uses autoincrement, so link rows get fresh ids that are never
                // reused. No unique constraint exists, so the same group and channel pair can be
                // stored more than once.
                sTable = "CREATE TABLE " + TABLE_GROUPCHANNEL + " ("
                        + GroupChannelColumns._ID + " integer primary key autoincrement, "
                        + GroupChannelColumns.COL_G_ID + " integer not null, "
                        + GroupChannelColumns.COL_GC + " integer not null"
                        + ");";
                db.execSQL(sTable);

                // Every column besides _id is not null, so a row missing any of vt, fchid, qc or
                // status is rejected, and replace then returns -1.
                sTable = "CREATE TABLE " + TABLE_DCHANNEL + " ("
                        + DChannelColumns._ID + " integer primary key, "
                        + DChannelColumns.COL_VT + " integer not null, "
                        + DChannelColumns.COL_FCHID + " integer not null, "
                        + DChannelColumns.COL_QC + " integer not null, "
                        + DChannelColumns.COL_STATUS + " integer not null"
                        + ");";
                db.execSQL(sTable);

                // fav carries no constraint; the presence of a row for a channel _id is what the
                // view's left join picks up.
                sTable = "CREATE TABLE " + TABLE_FAVORITE + " ("
                        + FavoriteColumns._ID + " integer primary key, "
                        + FavoriteColumns.COL_FAV + " integer"
                        + ");";
                db.execSQL(sTable);

                //create views: active channels with favorite flag, and channels per group
                sTable = "create view if not exists " +
                        " " + VIEW_CHANNEL + " as select " +
                        TABLE_CHANNEL + "." + ChannelColumns._ID + " " + ChannelColumns._ID + "," +
                        TABLE_CHANNEL + "." + ChannelColumns.COL_AF + " " + ChannelColumns.COL_AF + ", " +
                        TABLE_CHANNEL + "." + ChannelColumns.COL_FCHID + " " + ChannelColumns.COL_FCHID + ", " +
                        TABLE_CHANNEL + "." + ChannelColumns.COL_N_L + " " + ChannelColumns.COL_N_L + ", " +
                        TABLE_CHANNEL + "." + ChannelColumns.COL_N + " " + ChannelColumns.COL_N + ", " +
                        TABLE_CHANNEL + "." + ChannelColumns.COL_D_L + " " + ChannelColumns.COL_D_L  + ", " +
                        TABLE_CHANNEL + "." + ChannelColumns.COL_D + " " + ChannelColumns.COL_D + ", " +
                        TABLE_CHANNEL + "." + ChannelColumns.COL_NUM + " " + ChannelColumns.COL_NUM + ", " +
                        TABLE_CHANNEL + "." + ChannelColumns.COL_T + " " + ChannelColumns.COL_T + ", " +
                        TABLE_CHANNEL + "." + ChannelColumns.COL_B + " " + ChannelColumns.COL_B + ", " +
                        TABLE_CHANNEL + "." + ChannelColumns.COL_C + " " + ChannelColumns.COL_C + ", " +
                        TABLE_CHANNEL + "." + ChannelColumns.COL_PL + " " + ChannelColumns.COL_PL + ", " +
                        TABLE_CHANNEL + "." + ChannelColumns.COL_BP + " " + ChannelColumns.COL_BP + ", " +
                        TABLE_CHANNEL + " ." + ChannelColumns.COL_OAP + " " + ChannelColumns.COL_OAP + ", " +
                        TABLE_CHANNEL + "." + ChannelColumns.COL_VP + " " + ChannelColumns.COL_VP + ", " +
                        TABLE_DCHANNEL + "." + DChannelColumns.COL_VT + " " + DChannelColumns.COL_VT + ", " +
                        TABLE_DCHANNEL + "." + DChannelColumns.COL_QC + " " + DChannelColumns.COL_QC + ", " +
                        TABLE_DCHANNEL + "." + DChannelColumns.COL_STATUS + " " + DChannelColumns.COL_STATUS + ", " +
                        TABLE_FAVORITE + "." + FavoriteColumns.COL_FAV + " " + FavoriteColumns.COL_FAV +
                        " from " + TABLE_DCHANNEL +
                        " join " + TABLE_CHANNEL +
                        " on " + TABLE_DCHANNEL + "." + DChannelColumns._ID + " = " + TABLE_CHANNEL + "." + ChannelColumns._ID +
                        " and " + TABLE_DCHANNEL + "." + DChannelColumns.COL_STATUS + " = 1 " +
                        "left join " + TABLE_FAVORITE +
                        " on " + TABLE_DCHANNEL + "." + DChannelColumns._ID + " = " + TABLE_FAVORITE + "." + FavoriteColumns._ID;
                // For example, a channel with _id 5 and a t_dchannel row with _id 5 and status 1
                // appears once. With status 0, or with no t_dchannel row, it is absent. Its fav is
                // null unless t_favorite holds _id 5.
                db.execSQL(sTable);

                sTable = "create view if not exists " +
                        " " + VIEW_GROUPCHANNEL + " as select " +
                        VIEW_CHANNEL + ".*, " +
                        TABLE_GROUPCHANNEL + "." + GroupChannelColumns.COL_G_ID + " " + GroupChannelColumns.COL_G_ID +
                        " from " + VIEW_CHANNEL +
                        " join " + TABLE_GROUPCHANNEL +
                        " on " + VIEW_CHANNEL + "." + ChannelColumns._ID + " = " + TABLE_GROUPCHANNEL + "." + GroupChannelColumns.COL_GC;
                // A channel listed in two groups yields two rows here with the same _id and
                // different g_id. A channel in no group yields none.
                db.execSQL(sTable);
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every version change drops all tables and views and recreates them, without
            // migrating any data.
            Log.w(TAG, "Upgrading database from version " + oldVersion
                    + " to " + newVersion + ", which will destroy all old data");
            try {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHANNEL);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPCHANNEL);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_DCHANNEL);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITE);
                db.execSQL("DROP VIEW IF EXISTS " + VIEW_CHANNEL);
                db.execSQL("DROP VIEW IF EXISTS " + VIEW_GROUPCHANNEL);
                // onCreate runs only after the drops, since its CREATE TABLE statements lack IF
                // NOT EXISTS and would fail on existing tables.
                onCreate(db);

            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

        }
    }

    /**
     * Maps query URIs to MIME types: a dir type for all-rows paths and an item type for single-row
     * paths. Favorite, insert, update and delete paths, and unknown URIs, get null.
     */
    @Override
    public String getType(Uri uri) {

        switch (uriMatcher.match(uri)) {

            case CHANNEL_ALLROWS:
                return "vnd.gardario.cursor.dir/allchannel";

            case CHANNEL_SINGLEROW:
                return "vnd.gardario.cursor.item/channel";

            case GROUP_ALLROWS:
                return "vnd.gardario.cursor.dir/allcategory";

            case GROUP_SINGLEROW:
                return "vnd.gardario.cursor.item/category";

            case DCHANNEL_ALLROWS:
                return "vnd.gardario.cursor.dir/alldchannel";

            case DCHANNEL_SINGLEROW:
                return "vnd.gardario.cursor.item/dchannel";

            case VCHANNEL_ALLROWS:
                return "vnd.gardario.cursor.dir/allvchannel";

            case VCHANNEL_SINGLEROW:
                return "vnd.gardario.cursor.item/vchannel";

            case VGROUPCHANNEL_ALLROWS:
                return "vnd.gardario.cursor.dir/allvgroupchannel";

            case VGROUPCHANNEL_SINGLEROW:
                return "vnd.gardario.cursor.item/vgroupchannel";
        }
        return null;
    }

    /**
     * Opens or creates tvu.db on this call, which runs the helper's onCreate or onUpgrade when
     * needed. The handle is kept in tvudb for every later operation, and true is returned when a
     * handle was obtained.
     */
    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseOpenHelper(getContext());
        tvudb = mOpenHelper.getWritableDatabase();
        return tvudb != null;
    }

    /**
     * Picks the table or view from the match code and supplies a default order when the caller
     * gives none. For single-row paths it adds an _id filter, then runs the query with no grouping
     * or having clause. Unmatched URIs, including insert and delete paths, throw
     * IllegalArgumentException.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {

        SQLiteQueryBuilder sqB = new SQLiteQueryBuilder();

        switch(uriMatcher.match(uri)){
            case CHANNEL_SINGLEROW:
                Log.d(TAG, "query CHANNEL_SINGLEROW");
                sqB.setTables(TABLE_CHANNEL);
                // If no sort order is specified use the default
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = ChannelColumns._ID;
                }
                break;

            case CHANNEL_ALLROWS:
                Log.d(TAG, "query CHANNEL_ALLROWS");
                sqB.setTables(TABLE_CHANNEL);
                // If no sort order is specified use the default
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = ChannelColumns._ID;
                }
                break;

            // Group queries order by g_s rather than _id unless the caller asks otherwise.
            case GROUP_SINGLEROW:
                Log.d(TAG, "query CATEGORY_SINGLEROW");
                sqB.setTables(TABLE_GROUP);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = GroupColumns.COL_G_S;
                }
                break;

            case GROUP_ALLROWS:
                Log.d(TAG, "query CATEGORY_ALLROWS");
                sqB.setTables(TABLE_GROUP);
                // If no sort order is specified use the default
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = GroupColumns.COL_G_S;
                }
                break;

            case DCHANNEL_SINGLEROW:
                Log.d(TAG, "query DCHANNEL_SINGLEROW");
                sqB.setTables(TABLE_DCHANNEL);
                // If no sort order is specified use the default
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = DChannelColumns._ID;
                }
                break;

            case DCHANNEL_ALLROWS:
                Log.d(TAG, "query DCHANNEL_ALLROWS");
                sqB.setTables(TABLE_DCHANNEL);
                // If no sort order is specified use the default
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = DChannelColumns._ID;
                }
                break;

            case VCHANNEL_SINGLEROW:
                Log.d(TAG, "query VCHANNEL_SINGLEROW");
                sqB.setTables(VIEW_CHANNEL);
                // If no sort order is specified use the default
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = VChannelColumns._ID;
                }
                break;

            case VCHANNEL_ALLROWS:
                Log.d(TAG, "query VCHANNEL_ALLROWS");
                sqB.setTables(VIEW_CHANNEL);
                // If no sort order is specified use the default
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = VChannelColumns._ID;
                }
                break;

            case VGROUPCHANNEL_SINGLEROW:
                Log.d(TAG, "query VGROUPCHANNEL_SINGLEROW");
                sqB.setTables(VIEW_GROUPCHANNEL);
                // If no sort order is specified use the default
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = VGroupChannelColumns._ID;
                }
                break;

            case VGROUPCHANNEL_ALLROWS:
                Log.d(TAG, "query VGROUPCHANNEL_ALLROWS");
                sqB.setTables(VIEW_GROUPCHANNEL);
                // If no sort order is specified use the default
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = VGroupChannelColumns._ID;
                }
                break;

            // Both favorite codes share this branch; the path-length check below still applies the
            // id for the single-row form.
            case FAVORITE_SINGLEROW:
            case FAVORITE_ALLROWS:
                Log.d(TAG, "query FAVORITE");
                sqB.setTables(TABLE_FAVORITE);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = FavoriteColumns._ID;
                }
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // A single-row path ends in the row's _id, which narrows the caller's selection.
        if (uri.getPathSegments().size() == 4) {
            // For example, tvudb/q/groups/3 has the segments tvudb, q, groups and 3. A selection
            // "g_s > ?" with args {"1"} becomes "(g_s > ?) AND (_id = ?)" with args {"1", "3"},
            // and an empty selection becomes just "_id = ?". The id is bound as an argument rather
            // than spliced into the SQL.
            selection = DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + " = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[] { uri.getLastPathSegment() });
        }

        // A null projection returns every column in table or view order, which is what the IDX
        // constants assume. The returned cursor stays open until the caller closes it.
        return sqB.query(tvudb,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder);
    }

    /**
     * Builds the returned URI by appending the new id to the request URI, so tvudb/i/channels with
     * id 42 becomes tvudb/i/channels/42. Any URI outside the four handled cases leaves id at 0 and
     * ends in SQLException.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Return the row's URI, or throw an SQLException if the
        // insertion failed.

        long id = 0;

        switch(uriMatcher.match(uri)) {
            case CHANNEL_INSERT:
                // replace performs INSERT OR REPLACE, so a row whose _id already exists is
                // overwritten. It returns -1 on an error such as a missing fchid, and a plain
                // insert is then tried once with the same values.
                id = tvudb.replace(TABLE_CHANNEL, "channel", values); //id or -1
                if(id == -1 ) {
                    id = tvudb.insert(TABLE_CHANNEL, "channel", values);
                }
                break;

            case GROUP_INSERT:
                id = tvudb.replace(TABLE_GROUP, "group", values);
                break;

            case GROUPCHANNEL_INSERT:
                // Each call is a plain insert that adds a new link row with an autoincremented
                // _id.
                id = tvudb.insert(TABLE_GROUPCHANNEL, "groupchannel", values);
                break;

            case DCHANNEL_INSERT:
                // This case overwrites by _id the same way channels do. A row lacking any required
                // column gets -1 from both calls and so ends in the exception below.
                id = tvudb.replace(TABLE_DCHANNEL, "dchannel", values);
                if(id == -1 ) {
                    id = tvudb.insert(TABLE_DCHANNEL, "dchannel", values);
                }
                break;
        }

        // If the insert succeeded, the row ID exists.
        if (id > 0) {
            // Creating a URI to return
            return ContentUris.withAppendedId(uri, id);
        }

        // If the insert didn't succeed, then the rowID is <= 0. Throw an
        // exception.
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Accepts only the channel update path. The selection and its args go straight to SQLite, so a
     * null selection updates every channel row. Returns the number of rows changed.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        switch (uriMatcher.match(uri)) {

            case CHANNEL_UPDATE:
                return tvudb.update(TABLE_CHANNEL, values, selection, selectionArgs);

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * Writes the whole array inside one transaction, so a thrown exception rolls back the entire
     * batch. Every entity, group-channel links included, is written with replace here. Rows that
     * replace rejects with -1 are only counted for the log, and the batch still commits and
     * returns values.length. A null array throws at the count log before the transaction starts.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        Log.d(TAG, "bulkInsert start! | " + uri);
        Log.d(TAG, "bulkInsert count | " + values.length);
        long result = -1;
        long error = 0;
        int i;
        try {
            tvudb.beginTransaction();
            // The URI is matched once, since every element of the batch goes to the same table.
            int type = uriMatcher.match(uri);
            for(i=0; i < values.length; i++) {
                switch(type) {
                    case CHANNEL_INSERT:
                        result = tvudb.replace(TABLE_CHANNEL, "channel", values[i]);
                        break;

                    case GROUP_INSERT:
                        result = tvudb.replace(TABLE_GROUP, "group", values[i]);
                        break;

                    case GROUPCHANNEL_INSERT:
                        result = tvudb.replace(TABLE_GROUPCHANNEL, "groupchannel", values[i]);
                        break;

                    case DCHANNEL_INSERT:
                        result = tvudb.replace(TABLE_DCHANNEL, "dchannel", values[i]);
                        break;

                    case FAVORITE_INSERT:
                        result = tvudb.replace(TABLE_FAVORITE, "favorite", values[i]);
                        break;
                }
                if(result == -1) {
                    error++;
                }
            }
            // Marking success is what makes endTransaction commit; without it the batch would be
            // rolled back.
            tvudb.setTransactionSuccessful();
            tvudb.endTransaction();
            Log.d(TAG, "bulkInsert errors | " + error);
            Log.d(TAG, "bulkInsert completed! | " + uri);
            return values.length;
        }
        catch(Exception e) {
            // When the loop throws, success was never marked, so ending the transaction here rolls
            // back every row written so far, and -1 reports the failure.
            tvudb.endTransaction();
            Log.d(TAG, "bulkInsert failed! | " + uri);
            return -1;
        }
    }

    /**
     * Deletes from the table named by the delete path using the caller's selection; a null
     * selection removes every row of that table. Returns the number of rows removed.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = 0;
        switch(uriMatcher.match(uri))
        {
            case CHANNEL_DELETE:
                Log.d(TAG, "delete CHANNEL_DELETE");
                rows = tvudb.delete(TABLE_CHANNEL, selection, selectionArgs);
                break;

            case GROUP_DELETE:
                Log.d(TAG, "delete GROUP_DELETE");
                rows = tvudb.delete(TABLE_GROUP, selection, selectionArgs);
                break;

            case GROUPCHANNEL_DELETE:
                Log.d(TAG, "delete GROUPCHANNEL_DELETE");
                rows = tvudb.delete(TABLE_GROUPCHANNEL, selection, selectionArgs);
                break;

            case DCHANNEL_DELETE:
                Log.d(TAG, "delete DCHANNEL_DELETE");
                rows = tvudb.delete(TABLE_DCHANNEL, selection, selectionArgs);
                break;

            case FAVORITE_DELETE:
                Log.d(TAG, "delete FAVORITE_DELETE");
                rows = tvudb.delete(TABLE_FAVORITE, selection, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // Notify observers that this Uri has changed.
        Log.d(TAG, rows + " deleted");
        // Observers registered on the delete URI are notified even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }
}
