/*
 * Builds and migrates the app's local SQLite schema at version 19, and shares one helper object
 * through getInstance. A fresh install runs onCreate, which writes most tables inline and then
 * calls the same helper methods the upgrade path uses, in upgrade order. An existing database runs
 * onUpgrade: two version checks and then a fall-through switch that starts at the stored version
 * and runs every later step. Because both paths share the helpers, editing one changes new
 * installs and upgraded installs alike.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ErpDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Created on the first getInstance call and then returned to every later caller for the rest
     * of the process.
     */
    private static ErpDatabaseHelper instance;

    /**
     * The version passed here is compared with the one stored in the database file; a lower stored
     * version triggers onUpgrade, and a new file triggers onCreate.
     */
    public ErpDatabaseHelper(Context context) {
        super(context, "YLW_MobileErp.db", null, 19);
    }

    /**
     * Only the first call's context is used, and it is reduced to the application context so the
     * static field does not hold an Activity; later calls ignore their argument.
     */
    public static ErpDatabaseHelper getInstance(Context context) {
        if(instance == null) {
            instance = new ErpDatabaseHelper(context.getApplicationContext());
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE ServiceInfo (serviceName VARCHAR, tableName VARCHAR, lastUpdateTime VARCHAR)");

        db.execSQL("CREATE TABLE FormManagement(serverIP VARCHAR, dsn VARCHAR, languageSeq VARCHAR, pgmSeq VARCHAR, pgmFavName VARCHAR" +
                ", userSeq VARCHAR, isFavorite VARCHAR, lastOpenedDate DATETIME, priority INTEGER, isOpen INTEGER)");

        db.execSQL("CREATE TABLE ControlCodeHelpItemTable(key_serverIP VARCHAR, key_dsn VARCHAR, key_pgmSeq VARCHAR, key_languageSeq VARCHAR" +
                ", ControlName VARCHAR, code VARCHAR, text VARCHAR, IsUse VARCHAR)");

        // seq is AUTOINCREMENT, so on a new file the seed row inserted below gets seq 1.
        db.execSQL("CREATE TABLE FormTableList(seq INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, name VARCHAR)");

        db.execSQL("INSERT INTO FormTableList (name) VALUES ('ControlCodeHelpItemTable')");

        // Creates the mode table directly instead of calling addRecentlyUsedCodehelpColumns. The
        // table below already declares pgmSeq, isFavourite and favOrder, and SQLite rejects an ADD
        // COLUMN for a name that already exists.
        createRecentlyUsedCodehelpModeTable(db);

        // The last three columns are the ones that upgrade step 8 adds to older files, so both
        // paths end with the same column set.
        db.execSQL("CREATE TABLE RecentlyUsedCodehelp (serverIP VARCHAR, dsn VARCHAR, userSeq VARCHAR, languageSeq VARCHAR" +
                ", CompanySeq INTEGER, CodeHelpSeq INTEGER, CodeHelpName VARCHAR, CodeHelpCode INTEGER, LastDateTime VARCHAR" +
                ", Pronunciation VARCHAR, rowInfo VARCHAR, pgmSeq VARCHAR, isFavourite INTEGER, favOrder INTEGER)");

        db.execSQL("CREATE TABLE CodeHelpQueryTitle (serverIP VARCHAR, dsn VARCHAR, userSeq VARCHAR, languageSeq VARCHAR" +
                ", CompanySeq VARCHAR, CodeHelpSeq INTEGER, lastReceivedDate VARCHAR, xml VARCHAR)");
        db.execSQL("CREATE TABLE MessageControl (seq INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, serverIP VARCHAR, dsn VARCHAR, languageSeq VARCHAR" +
                ", isMainMessage VARCHAR, lastDatetime VARCHAR)");
        db.execSQL("CREATE TABLE Message (seq INTEGER, languageSeq VARCHAR, messageSeq VARCHAR, message VARCHAR" +
                ", messageSite VARCHAR, messageDefault VARCHAR, messageType VARCHAR)");

        db.execSQL("CREATE TABLE ColumnSetTable (SetSeq INTEGER PRIMARY KEY AUTOINCREMENT, key_ServerIP VARCHAR" +
                ", key_DSN VARCHAR, key_UserSeq VARCHAR, key_PgmSeq VARCHAR, key_LanguageSeq VARCHAR, ControlSeq VARCHAR, ColumnSetType INTEGER)");

                db.execSQL("CREATE TABLE ColumnSetItemTable (SetSeq VARCHAR, ColSeq VARCHAR" +
                        ", Value VARCHAR, columnWidth VARCHAR)");
        db.execSQL("CREATE TABLE DataCaptureInfo (DataSeq INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, DataTitle VARCHAR, FormSeq VARCHAR, LastDate VARCHAR)");
        db.execSQL("CREATE TABLE FormUpdate (key_ServerIP VARCHAR, key_DSN VARCHAR" +
                ", key_LanguageSeq VARCHAR, key_PgmSeq VARCHAR, LastDateTime INTEGER, comboSource VARCHAR)");
        db.execSQL("CREATE TABLE FormFavorite (key_ServerIP VARCHAR, key_DSN VARCHAR, key_LanguageSeq VARCHAR" +
                ", key_PgmSeq VARCHAR, pgmName VARCHAR, priority INTEGER)");
        db.execSQL("CREATE TABLE PgmJump(key_ServerIP VARCHAR, key_DSN VARCHAR, key_LanguageSeq VARCHAR" +
                ", key_pgmSeq VARCHAR, jumpSeq VARCHAR, LastDateTime VARCHAR, xml VARCHAR)");
        // UserSetHidden has no declared type, which SQLite accepts; the column gets no type
        // affinity and keeps each value exactly as bound.
        db.execSQL("CREATE TABLE UserSetControlTable (key_ServerIP VARCHAR, key_DSN VARCHAR, key_UserSeq VARCHAR" +
                ", key_PgmSeq VARCHAR, key_LanguageSeq VARCHAR, ControlSeq VARCHAR, UserSetHidden" +
                ", UserSetValue VARCHAR, UserSetValueCd VARCHAR)");
        db.execSQL("CREATE TABLE BarSelectionTable (SetSeq INTEGER, GroupingControlSeq VARCHAR" +
                ", QuantityControlSeq VARCHAR, GroupingValues VARCHAR)");
        db.execSQL("CREATE TABLE LineSelectionTable (SetSeq INTEGER, GroupingControlSeq VARCHAR" +
                ", GroupingDateSeq VARCHAR, QuantityControlSeq VARCHAR, GroupingValues VARCHAR)");
        db.execSQL("CREATE TABLE DataCaptureItem(DataSeq VARCHAR, Title VARCHAR, Value VARCHAR)");

        db.execSQL( "CREATE TABLE DataCapture (DataSeq INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, key_ServerIP VARCHAR, "+
                "key_DSN VARCHAR, key_UserSeq VARCHAR, key_PgmSeq VARCHAR, key_LanguageSeq VARCHAR, LastDate VARCHAR)");
        db.execSQL("CREATE TABLE _SCAGetPage2 (key_ServerIP VARCHAR, key_DSN VARCHAR, key_PgmSeq VARCHAR, key_LanguageSeq VARCHAR, PgmID VARCHAR, PgmName VARCHAR, PgmSeq VARCHAR, DlgType VARCHAR, LoginPgmSeq VARCHAR)");
        db.execSQL("CREATE TABLE CollapsedHeaderTable (key_ServerIP VARCHAR, key_DSN VARCHAR, key_UserSeq VARCHAR" +
                ", key_PgmSeq VARCHAR, key_LanguageSeq VARCHAR, ControlSeq VARCHAR, IsCollapsed VARCHAR)");
        db.execSQL("CREATE TABLE PieSelectionTable (SetSeq INTEGER, GroupingControlSeq VARCHAR, " +
                "QuantityControlSeq VARCHAR, GroupingValues VARCHAR)");
        // From here on, the calls mirror upgrade steps 2 and 4 to 18 in the same order. Steps 8
        // and 10 are left out because their columns are already inline. Later helpers depend on
        // earlier ones: for example, addLastBgQueriedTimeColumn needs OrgEmployeeDPInfo to exist,
        // and addCmptyUsersColumns needs both CMPTYUsers and CMPTYUserSyncTable.
        createBubbleSelectionTable(db);
        createConnectionInfoTable(db);

        createEmployeeThumbnailTable(db);

        createDemoRatingTable(db);

        addFormInfoDataToFormManagement(db);

        addFormInfoDataToFormUpdate(db);

        createBeaconEventTable(db);

        createOrgEmployeeDPInfoTable(db);

        // Runs against the just-created, empty message tables, so no rows are removed on a fresh
        // file.
        clearMessageTables(db);

        addLastBgQueriedTimeColumn(db);

        createCodehelpPercentTable(db);

        createCmptyUsersTables(db);

        createCmptyUserSyncTable(db);

        addCmptyUsersColumns(db);

        createServerSettingTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Guarded by range instead of by switch case, so any file older than version 2 gets the
        // bubble table before the switch runs.
        if(oldVersion < 2) {
            createBubbleSelectionTable(db);
        }

        // For example, oldVersion 1 runs both guarded blocks and then enters the switch at case 1,
        // while oldVersion 3 skips both blocks and enters at case 3.
        if(oldVersion < 3) {
            // 접힘상태 설정 테이블에 컬럼 추가
            db.execSQL("ALTER TABLE CollapsedHeaderTable ADD COLUMN IsCollapsed VARCHAR");

            // 기존에 있던 것들은 접힌 상태로 세팅
            db.execSQL("UPDATE CollapsedHeaderTable SET IsCollapsed='1'");
        }

        // Cases fall through so every migration step after the old version runs in order
        switch(oldVersion) {
            // Versions 0 through 3 share one entry point. Example: oldVersion 12 runs
            // clearMessageTables and then steps 13 to 18, six helper calls in total, ending with
            // createServerSettingTables.
            case 0:
            case 1:
            case 2:
            case 3:
                createConnectionInfoTable(db);
            case 4:
                createEmployeeThumbnailTable(db);
            case 5:
                createDemoRatingTable(db);
            case 6:
                addFormInfoDataToFormManagement(db);
            case 7:
                addFormInfoDataToFormUpdate(db);
            case 8:
                // Besides the three new columns, this step also creates RecentlyUsedCodehelpMode,
                // which onCreate creates on its own.
                addRecentlyUsedCodehelpColumns(db);
            case 9:
                createBeaconEventTable(db);
            case 10:
                addFormFavNameColumn(db);
            case 11:
                createOrgEmployeeDPInfoTable(db);
            case 12:
                clearMessageTables(db);
            case 13:
                addLastBgQueriedTimeColumn(db);
            case 14:
                createCodehelpPercentTable(db);
            case 15:
                createCmptyUsersTables(db);
            case 16:
                createCmptyUserSyncTable(db);
            case 17:
                addCmptyUsersColumns(db);
            case 18:
                // There is no default case, so an oldVersion of 19 or higher runs nothing. A new
                // step would go after this as case 19, together with a raised version number and a
                // matching call in onCreate, so that new and upgraded files stay identical.
                createServerSettingTables(db);
        }
    }

    /**
     * CREATE TABLE without IF NOT EXISTS throws if the table is already there. That is why this
     * runs only once on each path.
     */
    private void createBubbleSelectionTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE BubbleSelectionTable (SetSeq INTEGER, GroupingControlSeq VARCHAR, " +
                "QuantityX VARCHAR, QuantityY VARCHAR, QuantityZ VARCHAR, GroupingValues VARCHAR)");
    }

    /**
     * Holds the same three columns, bis, oper and conn, that ServerSettingTable later uses; there
     * they sit beside an autoincrement id.
     */
    private void createConnectionInfoTable(SQLiteDatabase db) {
        db.execSQL(new StringBuilder()
                .append("CREATE TABLE ConnectionInfoTable (")
                    .append("bis VARCHAR")
                    .append(", oper VARCHAR")
                    .append(", conn VARCHAR")
                .append(")")
            .toString());
    }

    /**
     * Keyed in practice by server, DSN, company and employee, though no primary key is declared,
     * so duplicate rows are not rejected.
     */
    private void createEmployeeThumbnailTable(SQLiteDatabase db) {
        db.execSQL(new StringBuilder()
                .append("CREATE TABLE EmployeeThumbnailInfo (")
                .append("key_ServerIP VARCHAR")
                .append(", key_DSN VARCHAR")
                .append(", companySeq INTEGER")
                .append(", empSeq INTEGER")
                .append(", lastQueriedTime VARCHAR")
                .append(")")
                .toString());
    }

    private void createDemoRatingTable(SQLiteDatabase db) {
        db.execSQL(new StringBuilder()
                .append("CREATE TABLE DemoRatingInfo (")
                .append("demoSeq VARCHAR")
                .append(", uniqueSeq VARCHAR")
                .append(", rating INTEGER ")
                .append(", isModule INTEGER")
                .append(")")
                .toString());
    }

    /**
     * Runs on both paths, because the FormManagement CREATE in onCreate does not include
     * formInfoData.
     */
    private void addFormInfoDataToFormManagement(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE FormManagement ADD COLUMN formInfoData VARCHAR");
    }

    private void addFormInfoDataToFormUpdate(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE FormUpdate ADD COLUMN formInfoData VARCHAR");
    }

    /**
     * All three ALTERs must hit a table that lacks these columns; in the upgrade path they do,
     * because step 8 runs only when oldVersion is 8 or lower.
     */
    private void addRecentlyUsedCodehelpColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE RecentlyUsedCodehelp ADD COLUMN pgmSeq VARCHAR");
        db.execSQL("ALTER TABLE RecentlyUsedCodehelp ADD COLUMN isFavourite INTEGER");
        db.execSQL("ALTER TABLE RecentlyUsedCodehelp ADD COLUMN favOrder INTEGER");

        createRecentlyUsedCodehelpModeTable(db);
    }

    /**
     * Used only by upgrades, since onCreate declares pgmFavName inline in FormManagement.
     */
    private void addFormFavNameColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE FormManagement ADD COLUMN pgmFavName VARCHAR");
    }

    public void createRecentlyUsedCodehelpModeTable(SQLiteDatabase db)
    {
        db.execSQL(new StringBuilder()
                .append("CREATE TABLE RecentlyUsedCodehelpMode (")
                .append("serverIP VARCHAR")
                .append(", dsn VARCHAR")
                .append(", userSeq VARCHAR")
                .append(", languageSeq VARCHAR")
                .append(", CompanySeq INTEGER")
                .append(", CodeHelpSeq INTEGER")
                .append(", ControlSeq INTEGER")
                .append(", pgmSeq VARCHAR")
                .append(")")
                .toString());
    }

    /**
     * Mode is the only column outside the seven-column key, so each key combination holds one
     * mode. Inserting the same key again conflicts. SQLite still allows NULL in these non-integer
     * key columns.
     */
    public void createCodehelpPercentTable(SQLiteDatabase db)
    {
        db.execSQL(new StringBuilder()
                .append("CREATE TABLE CodehelpPercentMode (")
                .append("ServerIP VARCHAR")
                .append(", Dsn VARCHAR")
                .append(", UserSeq VARCHAR")
                .append(", CompanySeq INTEGER")
                .append(", CodeHelpSeq INTEGER")
                .append(", ControlSeq INTEGER")
                .append(", PgmSeq VARCHAR")
                .append(", Mode VARCHAR")
                .append(", PRIMARY KEY(")
                .append("ServerIP, Dsn, UserSeq, CompanySeq, CodeHelpSeq, ControlSeq, PgmSeq")
                .append(")")
                .append(")")
                .toString());
    }

    private void createBeaconEventTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE BeaconEventManagement (BeaconSeq INTEGER, BeaconValueSeq INTEGER, "
            + "BeaconId VARCHAR, BeaconType INTEGER, EventSeq INTEGER, TypeSeq VARCHAR, "
            + "PgmSeq INTEGER, ExecuteMethod VARCHAR, NotiMessage VARCHAR, UsingYn INTEGER, "
            + "NotiYn INTEGER, EventValidityTime VARCHAR)");
    }

    /**
     * Same columns as EmployeeThumbnailInfo but with a composite primary key, so each server, DSN,
     * company and employee appears at most once; step 13 adds lastBgQueriedTime afterwards.
     */
    private void createOrgEmployeeDPInfoTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE OrgEmployeeDPInfo (key_ServerIP VARCHAR"
            + ", key_DSN VARCHAR"
            + ", companySeq INTEGER"
            + ", empSeq INTEGER"
            + ", lastQueriedTime VARCHAR"
            + ", PRIMARY KEY"
                + "("
                    + "key_ServerIP"
                    + ",key_DSN"
                    + ",companySeq"
                    + ",empSeq"
                + ")"
        + ")");
    }

    /**
     * Removes every row but keeps both tables. Because MessageControl uses AUTOINCREMENT, SQLite
     * keeps its counter, so new seq values continue past the highest one deleted.
     */
    private void clearMessageTables(SQLiteDatabase db) {
        db.execSQL("DELETE FROM MessageControl");

        db.execSQL("DELETE FROM Message");
    }

    private void addLastBgQueriedTimeColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE OrgEmployeeDPInfo ADD COLUMN lastBgQueriedTime VARCHAR");
    }

    /**
     * EmpSeqs is one VARCHAR inside the CMPTYRecentReceivers key, so two receiver rows differ
     * whenever their stored text differs.
     */
    public void createCmptyUsersTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE CMPTYUsers (Dsn VARCHAR"
                + ", CompanySeq INTEGER"
                + ", UserSeq INTEGER"
                + ", LanSeq INTEGER"
                + ", EmpSeq INTEGER"
                + ", Name VARCHAR"
                + ", PRIMARY KEY"
                + "("
                    + "Dsn"
                    + ", LanSeq"
                    + ", CompanySeq"
                    + ", UserSeq"
                    + ", EmpSeq"
                + ")"
                + ")");

        db.execSQL("CREATE TABLE CMPTYRecentReceivers (Dsn VARCHAR"
                + ", CompanySeq INTEGER"
                + ", UserSeq INTEGER"
                + ", EmpSeqs VARCHAR"
                + ", UsedTime VARCHAR"
                + ", PRIMARY KEY"
                + "("
                + "Dsn"
                + ", CompanySeq"
                + ", UserSeq"
                + ", EmpSeqs"
                + ")"
                + ")");
    }

    /**
     * One sync date per DSN, language, company and user, enforced by the composite key.
     */
    public void createCmptyUserSyncTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE CMPTYUserSyncTable "
                + "(Dsn VARCHAR"
                + ", CompanySeq INTEGER"
                + ", UserSeq INTEGER"
                + ", LanSeq INTEGER"
                + ", SyncDate VARCHAR"
                + ", PRIMARY KEY"
                + "("
                    + "Dsn"
                    + ", LanSeq"
                    + ", CompanySeq"
                    + ", UserSeq"
                + ")"
                + ")");
    }

    /**
     * Existing CMPTYUsers rows get NULL in all five new columns. SQLite stores NVARCHAR(n) with
     * text affinity and does not enforce the length limit. This step needs CMPTYUserSyncTable to
     * exist already, which steps 15 and 16 guarantee on both paths.
     */
    public void addCmptyUsersColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE CMPTYUsers ADD COLUMN DeptSeq INTEGER");

        db.execSQL("ALTER TABLE CMPTYUsers ADD COLUMN DeptName NVARCHAR(20)");

        db.execSQL("ALTER TABLE CMPTYUsers ADD COLUMN UserNameInitialSound NVARCHAR(20)");

        db.execSQL("ALTER TABLE CMPTYUsers ADD COLUMN DeptNameInitialSound NVARCHAR(50)");

        db.execSQL("ALTER TABLE CMPTYUsers ADD COLUMN IsOn VARCHAR");

        // 마이그레이션 된 후에는 동기화 테이블을 비워준다.
        db.execSQL("DELETE FROM CMPTYUserSyncTable");
    }

    public void createServerSettingTables(SQLiteDatabase db) {

        String sql1 = "CREATE TABLE ServerSettingTable "
                + "(ServerSettingId INTEGER "
                + " PRIMARY KEY "
                + " AUTOINCREMENT NOT NULL UNIQUE, bis VARCHAR"
                + ", oper VARCHAR"
                + ", conn VARCHAR"
                + ")";

        String sql2 = "CREATE TABLE CompanyInfoTable "
                + "(CompanyInfoID INTEGER "
                + "PRIMARY KEY "
                + " AUTOINCREMENT NOT NULL UNIQUE, "
                + "CompanySeq INTEGER, "
                + "CompanyName VARCHAR,"
                + "ServerSettingId INTEGER, "
                + " FOREIGN KEY(ServerSettingId) "
                + "REFERENCES ServerSettingTable(ServerSettingId)"
                + ")";

        // The key is (UserSeq, CompanyInfoID), so one user under two companies is stored as two
        // rows.
        String sql3 = "CREATE TABLE UserInfoTable "
                + "(CompanyInfoID INTEGER, "
                + "UserSeq INTEGER , "
                + "UserName VARCHAR, "
                + "PRIMARY KEY(UserSeq, CompanyInfoID), "
                + "FOREIGN KEY(CompanyInfoID) "
                + "REFERENCES CompanyInfoTable(CompanyInfoID)"
                + ")";

        // These run one after another with no IF NOT EXISTS. If one throws, SQLiteOpenHelper rolls
        // back the surrounding create or upgrade transaction, and the stored version stays
        // unchanged.
        db.execSQL(sql1);
        db.execSQL(sql2);
        db.execSQL(sql3);
    }
}
