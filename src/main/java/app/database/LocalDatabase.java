/*
 * Wraps one writable SQLite handle from ErpDatabaseHelper and provides the app's local-table
 * operations. These are generic inserts, deletes and selects built from caller-supplied table
 * names and clauses, plus fixed statements for messages, message-control rows, recent receivers,
 * beacon events, program jumps and per-employee query times. Each getInstance call creates a new
 * wrapper and raises a static counter, and each close lowers it; the helper is closed only when
 * the count returns to zero, so every getInstance needs exactly one matching close. Several
 * statements key their rows on static session fields in UserValues, so those must be set first.
 * Methods returning a Cursor hand ownership to the caller, who must close it.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.session.UserValues;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Database 작업을 위한 모델클래스
 */

public class LocalDatabase
{
    /**
     * Counts wrappers handed out by getInstance and not yet closed; it is shared by all instances,
     * and close uses it to decide when the helper can be released.
     */
    public static int openCount = 0;
    
    private ErpDatabaseHelper dbHelper;
    private SQLiteDatabase db;

    private LocalDatabase(Context context)
    {
        // The helper is opened for writing at construction, so every method below works on an
        // already open handle.
        dbHelper = ErpDatabaseHelper.getInstance(context);
        db = dbHelper.getWritableDatabase();
    }

    public static LocalDatabase getInstance(Context context)
    {
        // Nothing is cached: each call builds a fresh wrapper, yet the counter rises, so every
        // returned instance must later be closed once.
        openCount++;
        return new LocalDatabase(context);
    }


    // Row 등록
    public void insertRow(String objectName, String[] gridColumnName, String[] values, String gridShow, String subKey)
    {
        // Builds INSERT INTO objectName (gridShow followed by the joined column names) VALUES
        // (subKey followed by one placeholder per value). gridShow and subKey are pasted in
        // unchanged, so each must be empty or already end with a separator. The placeholder count
        // follows values.length, not gridColumnName.length, so the two arrays must match in
        // length. Example: columns {A, B} and two values give "A, B" and "?, ?".
        String tempStr = "";

        for (int i = 0; i < gridColumnName.length; i++)
        {
            if ((gridColumnName.length - 1) != i)
                tempStr += gridColumnName[i] + ", ";
            else
                tempStr += gridColumnName[i];
        }

        // Strips the type word so a definition list such as "X VARCHAR, " becomes the plain column
        // list "X, ".
        gridShow = gridShow.replace(" VARCHAR", "");

        String tempStr2 = "";

        for (int i = 0; i < values.length; i++)
        {
            // Nulls are replaced inside the caller's own array, so after the call it holds empty
            // strings where the nulls were.
            if (values[i] == null)
            {
                values[i] = "";
            }

            // values are bound as arguments
            if ((values.length - 1) != i)
                tempStr2 += "?, ";
            else
                tempStr2 += "?";
        }

        StringBuilder localSQL = new StringBuilder();
        localSQL.append("INSERT INTO ").append(objectName)
                .append(" (").append(gridShow).append(tempStr).append(")  VALUES (").append(subKey).append(tempStr2).append(")");
        db.execSQL(localSQL.toString(), values);
    }
    
    public void replaceRecentReceivers(String dsn, int companySeq, int userSeq, String empSeqstr, long time)
    {
        // companySeq and userSeq go into the SQL text as integer literals, while dsn, the receiver
        // list and the time are bound as strings; INSERT OR REPLACE makes SQLite drop any row that
        // clashes on a unique key of the table before inserting.
        StringBuilder sql = new StringBuilder();
        
        sql.append("insert or replace into CMPTYRecentReceivers (Dsn, CompanySeq, UserSeq, EmpSeqs, UsedTime) values\n")
        .append("( ?,"
                + " " + companySeq + ","
                + " " + userSeq + ","
                + " ?,"
                + " ?);");
        db.execSQL(sql.toString(), new Object[] { String.valueOf(dsn), String.valueOf(empSeqstr), String.valueOf(time) });
    }
    
    public void deleteRecentReceiver(String empSeqs)
    {
        // Matches the receiver-list text exactly, across every Dsn, company and user.
        StringBuilder sql = new StringBuilder();
        
        sql.append("DELETE FROM CMPTYRecentReceivers WHERE EmpSeqs = ?");
        
        db.execSQL(sql.toString(), new Object[] { String.valueOf(empSeqs) });
    }
    
    public void deleteUsers(String dsn, int comSeq, int userSeq, int lanSeq, ArrayList<String> empSeqs)
    {
        // Emits one placeholder per employee and binds dsn first, then the employees in list
        // order. For three employees the clause ends with EmpSeq in (?, ?, ?) and args holds four
        // values. The company, user and language numbers are inlined as literals.
        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM CMPTYUsers where Dsn= ? and CompanySeq =")
        .append(comSeq + " and UserSeq=" + userSeq + " and LanSeq =" + lanSeq)
        .append(" and EmpSeq in (" + TextUtils.join(", ", Collections.nCopies(empSeqs.size(), "?")) + ")");
        
        Object[] args = new Object[empSeqs.size() + 1];
        args[0] = String.valueOf(dsn);
        for (int i = 0; i < empSeqs.size(); i++)
        {
            args[i + 1] = empSeqs.get(i);
        }
        
        db.execSQL(sql.toString(), args);
    }
    
    public void insertMessage(String[] columns, String[] args, int seq)
    {
        // columns and args are parallel arrays, and args must be at least as long as columns; seq
        // is put after the loop, so it overrides any seq entry in columns.
        ContentValues values = new ContentValues();

        for (int i = 0; i < columns.length; i++)
        {
            values.put(columns[i], args[i]);
        }
        
        values.put("seq", seq);
        
        db.insert("Message", null, values);
    }
    
    public void insertOrReplace(String tableName, ContentValues values)
    {
        // CONFLICT_REPLACE makes SQLite remove rows that clash on a unique constraint, then insert
        // values; the returned row id is discarded.
        db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void insertBeaconEvent(int BeaconSeq, int BeaconValueSeq, String BeaconId, int BeaconType, int EventSeq, String TypeSeq, int PgmSeq, String ExecuteMethod, String NotiMessage, int UsingYn, int NotiYn, String EventValidityTime)
    {
        
        // Each parameter goes to the column of the same name; no existing row is checked, so a
        // second call for the same beacon adds another row unless the table's own constraints
        // reject it.
        ContentValues values = new ContentValues();

        values.put("BeaconSeq", BeaconSeq);
        values.put("BeaconValueSeq", BeaconValueSeq);
        values.put("BeaconId", BeaconId);
        values.put("BeaconType", BeaconType);
        values.put("EventSeq", EventSeq);
        values.put("TypeSeq", TypeSeq);
        values.put("PgmSeq", PgmSeq);
        values.put("ExecuteMethod", ExecuteMethod);
        values.put("NotiMessage", NotiMessage);
        values.put("UsingYn", UsingYn);
        values.put("NotiYn", NotiYn);
        values.put("EventValidityTime", EventValidityTime);
        
        db.insert("BeaconEventManagement", null, values);
    }

    public void insertMessageControl(int isMainMessage, String lastDateTime)
    {
        ContentValues values = new ContentValues();

        // The three key columns come from UserValues; getMessageControlSeq, hasMessageControl and
        // updateMessageControlTime filter on the same three values, so rows stored under other
        // session values are invisible to them.
        values.put("serverIP", UserValues.appKey);
        values.put("dsn", UserValues.dsnOper);
        values.put("languageSeq", UserValues.siteSeq);
        values.put("isMainMessage", isMainMessage);
        values.put("lastDateTime", lastDateTime);

        db.insert("MessageControl", null, values);
    }

    public void insertPgmJump(String pgmSeq, String pgmJumpFlowPara, String createdTime, String pgmJumpPara)
    {
        ContentValues values = new ContentValues();

        values.put("key_ServerIP", UserValues.appKey);
        // Unlike MessageControl, PgmJump rows are keyed on dsnBis rather than dsnOper.
        values.put("key_DSN", UserValues.dsnBis);
        values.put("key_LanguageSeq", UserValues.siteSeq);
        values.put("key_pgmSeq", pgmSeq);
        values.put("jumpSeq", pgmJumpFlowPara);
        values.put("LastDateTime", createdTime);
        values.put("xml", pgmJumpPara);

        db.insert("PgmJump", null, values);
    }
    
    public void deletePgmJump(String whereClause)
    {
        StringBuilder localSQL = new StringBuilder();
        // whereClause is appended as raw SQL after the table name; an empty string deletes every
        // row.
        localSQL.append("DELETE FROM PgmJump ").append(whereClause);
        db.execSQL(localSQL.toString());
    }


    /**
     * Deletes rows from a table.
     *
     * @param tableName table name
     * @param subKey clause appended after the table name
     */
    public void deleteFromTable(String tableName, String subKey)
    {
        StringBuilder localSQL = new StringBuilder();
        // subKey is appended with no separator, so it must be empty or start with a space, as in "
        // WHERE id = 1"; an empty subKey deletes every row of the table.
        localSQL.append("DELETE FROM ").append(tableName)
                .append(subKey);
        db.execSQL(localSQL.toString());
    }

    public void deleteConnectionInfo(String bis)
    {
        StringBuilder localSQL = new StringBuilder();

        localSQL.append("DELETE FROM ")
                .append("ConnectionInfoTable")
                .append(" WHERE ")
                .append("bis")
                .append(" = ?");

        db.execSQL(localSQL.toString(), new Object[] { String.valueOf(bis) });

    }

    public Cursor selectAll(String tableName, String whereClause)
    {
       	// whereClause follows the same raw-append rule. The cursor is moved to its first row only
       	// when it has rows, and the caller must close it.
       	Cursor cursor = db.rawQuery("Select * FROM " + tableName + whereClause, null);
        if (cursor != null && cursor.getCount() != 0)
        	cursor.moveToFirst();
        return cursor;
    }

    public String getStringColumn(String tableName, String columnName, String subClause)
    {
        String column = "";
        // Walks every result row and keeps the first column of the last one, so a multi-row result
        // yields the final row's value and an empty result yields "".
        Cursor cursor = db.rawQuery("SELECT " + columnName + " FROM " + tableName + subClause, null);

        if (cursor != null && cursor.getCount() != 0)
        {
            cursor.moveToFirst();
            do
            {
                column = cursor.getString(0);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        return column;
    }
    
    public Cursor getMessage(int seq, String messageSeq)
    {
        // Both keys are bound as strings; the returned cursor sits on the first match if there is
        // one and must be closed by the caller.
        Cursor cursor = db.rawQuery("SELECT message, messageSite, messageDefault FROM Message WHERE seq = ? AND messageSeq = ?",
                new String[] { String.valueOf(seq), String.valueOf(messageSeq) });
        
        if (cursor != null && cursor.getCount() != 0)
        	cursor.moveToFirst();

        return cursor;
    }
    
    public int getMessageControlSeq(int isMainMessage)
    {
        // Stays 0 when no row matches; with several matches, the seq of the last row read wins.
        int seq = 0;

        Cursor cursor = db.rawQuery("SELECT seq FROM MessageControl " +  
                                    "WHERE serverIP = ?" +
                                    " AND dsn = ?" +
                                    " AND languageSeq = ?" +
                                    " AND isMainMessage = ?",
                                    new String[] { String.valueOf(UserValues.appKey), String.valueOf(UserValues.dsnOper),
                                            String.valueOf(UserValues.siteSeq), String.valueOf(isMainMessage) });

        if (cursor != null && cursor.getCount() != 0)
        {
            cursor.moveToFirst();
            do
            {
                seq = cursor.getInt(0);
            }
            while (cursor.moveToNext());
        }
        cursor.close();

        return seq;
    }

    public boolean hasMessageControl()
    {
        boolean success = false;

        // Unlike getMessageControlSeq, this ignores isMainMessage, so a row of either kind makes
        // it return true.
        Cursor cursor = db.rawQuery("SELECT * FROM MessageControl " +
                                    "WHERE serverIP = ?" +
                                    " AND dsn = ?" +
                                    " AND languageSeq = ?",
                                    new String[] { String.valueOf(UserValues.appKey), String.valueOf(UserValues.dsnOper),
                                            String.valueOf(UserValues.siteSeq) });

        if (cursor != null && cursor.getCount() != 0)
            success = true;

        cursor.close();

        return success;
    }

    public void updateMessageControlTime(String lastDateTime)
    {
        ContentValues values = new ContentValues();

        values.put("lastDateTime", lastDateTime);

        // Updates every row for the current session keys, main and non-main alike, and changes
        // nothing when none exist.
        db.update("MessageControl",
                  values,
                  "serverIP = ?" +
                          " AND dsn = ?" +
                          " AND languageSeq = ?",
                  new String[] { String.valueOf(UserValues.appKey), String.valueOf(UserValues.dsnOper),
                          String.valueOf(UserValues.siteSeq) });
    }
    
    public Cursor getBeaconEventBySeq(String beaconSeq)
    {
        Cursor cursor = db.rawQuery("Select * FROM BeaconEventManagement WHERE BeaconSeq = ?", new String[] { String.valueOf(beaconSeq) });
        if (cursor != null && cursor.getCount() != 0)
            cursor.moveToFirst();
        return cursor;
    }

    public Cursor getBeaconEvents()
    {
        // Returns every row unfiltered; the caller closes the cursor.
        Cursor cursor = db.rawQuery("Select * from BeaconEventManagement", null);
        if (cursor != null && cursor.getCount() != 0)
            cursor.moveToFirst();
        return cursor;
    }
    
    public void clearBeaconEvents()
    {
        db.execSQL("DELETE FROM BeaconEventManagement");
    }
    
    public Cursor getRecentReceivers(String dsn, int companySeq, int userSeq)
    {
        // Orders newest first by UsedTime and caps the result at ten rows; dsn is bound, while the
        // company and user numbers are inlined.
        String sql = "Select EmpSeqs from CMPTYRecentReceivers where Dsn = ? AND CompanySeq = " + companySeq
                + " AND UserSeq = " + userSeq +" ORDER BY UsedTime desc LIMIT 10";
        Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(dsn) });
        
        if(cursor != null && cursor.getCount() != 0)
            cursor.moveToFirst();
        return cursor;
    }

    // caution!! -- not closing cursor.
    private Cursor queryLastQueriedTime(String empSeq, String dsn, String bisServerIP, int languageSeq, boolean isBgTime)
    {
        // isBgTime selects which of the two time columns is read, aliased to QueriedTime so
        // getLastQueriedTime can fetch it by one name. The languageSeq argument is bound to the
        // companySeq column, and saveLastQueriedTime writes it the same way, so the two must
        // change together.
        StringBuilder sql = new StringBuilder();
        sql.append("select ");
        sql.append(isBgTime ? "lastBgQueriedTime" : "lastQueriedTime").append(" as QueriedTime").append(" from ").append("OrgEmployeeDPInfo")
                .append(" where key_ServerIP = ?").append(" AND ")
                .append(" key_DSN = ?").append(" AND")
                .append(" companySeq = ?").append(" AND")
                .append(" empSeq = ?");

        return db.rawQuery(sql.toString(), new String[] { String.valueOf(bisServerIP), String.valueOf(dsn),
                String.valueOf(languageSeq), String.valueOf(empSeq) });
    }

    public String getLastQueriedTime(String empSeq, String dsn, String bisServerIP, int languageSeq, boolean isBgTime)
    {
        Cursor cursor = queryLastQueriedTime(empSeq, dsn, bisServerIP, languageSeq, isBgTime);
        // Returns the first row's time, or null when no row matches; a matching row whose time is
        // NULL also yields null.
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            String queriedTime = cursor.getString(cursor.getColumnIndex("QueriedTime"));
            cursor.close();
            return queriedTime;
        }
        cursor.close();
        return null;
    }

    public void saveLastQueriedTime(String empSeq, String queriedTime, String dsn, String bisServerIP, int languageSeq, boolean isBgTime)
    {
        StringBuilder sql = new StringBuilder();
        Object[] args;
        
        // Checks for the row with the same select used for reading, then updates or inserts. The
        // check and the write are separate statements, so they run atomically only inside a
        // beginTransaction and endTransaction pair.
        Cursor countCursor = queryLastQueriedTime(empSeq, dsn, bisServerIP, languageSeq, isBgTime);
        int itemCount = countCursor.getCount();
        countCursor.close();

        if (itemCount > 0)
        {
            sql.append("update ").append("OrgEmployeeDPInfo")
                    .append(" set ").append(isBgTime ? "lastBgQueriedTime" : "lastQueriedTime").append(" = ?")
                    .append(" where key_ServerIP = ?").append(" AND ")
                    .append(" key_DSN = ?").append(" AND")
                    .append(" companySeq = ?").append(" AND")
                    .append(" empSeq = ?");
            // Binding follows the SQL text: the new time comes first in the update but last in the
            // insert.
            args = new Object[] { String.valueOf(queriedTime), String.valueOf(bisServerIP), String.valueOf(dsn),
                    String.valueOf(languageSeq), String.valueOf(empSeq) };
        }
        else
        {
            // A new row sets only the key columns and the chosen time column; the other time
            // column is left to its table default.
            sql.append("insert into ").append("OrgEmployeeDPInfo")
                    .append(" (key_ServerIP, key_DSN, companySeq, empSeq, " )
                    .append(isBgTime ? "lastBgQueriedTime" : "lastQueriedTime")
                    .append(") values\n")
                    .append("( ?,"
                            + " ?,"
                            + " ?,"
                            + " ?,"
                            + " ?);");
            args = new Object[] { String.valueOf(bisServerIP), String.valueOf(dsn), String.valueOf(languageSeq),
                    String.valueOf(empSeq), String.valueOf(queriedTime) };
        }
        db.execSQL(sql.toString(), args);
    }

    public void beginTransaction()
    {
        db.beginTransaction();
    }

    public void endTransaction()
    {
        // The transaction is always marked successful before ending, so everything done since
        // beginTransaction is committed.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void close()
    {
        // The shared counter drops here, and the helper is closed only when the last outstanding
        // wrapper is closed.
        openCount--;
        if(openCount == 0)
        {
            dbHelper.close();
        }
    }
}
