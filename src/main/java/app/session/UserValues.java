/*
 * Copies login results from a data set into process-wide static fields, so every part of the app
 * reads the same user, company, department and server values. The constructor reads user and
 * company numbers from _SCAGetLogin and login identifiers from _SCAGetLogin1. For user type "1001"
 * it also reads department and unit fields from _SCOMGetLogin. Finally it collects the connection
 * names for two DBType codes from _SCAGetLogin3. Each construction overwrites the statics, so the
 * most recent data set wins.
 */
package app.session;

import android.util.Log;

import app.dataset.DataSetContainer;
import app.dataset2.DataSetHelper;

public class UserValues {
    /**
     * The initial values below stand until a UserValues is constructed. Any field a later
     * construction does not reach keeps its previous value.
     */
    public static int userSeq = 0;
    public static String loginSeq = "0";
    public static String loginId = "";
    public static String passwordType = "";

    public static int companySeq = 1;
    public static int empSeq = 0;
    public static String slipUnit = "";
    public static String accUnit = "";
    public static String deptSeq = "";
    /**
     * Starts at 1, but the "1001" path sets it to 0 when PosSeq cannot be parsed.
     */
    public static int posSeq = 1;
    public static String wkDeptSeq = "";
    public static String factUnit = "";
    public static String bizUnit = "";

    // 회원수용 및 서버
    public static String dsnBis = "";
    public static String dsnOper = "";
    public static String fileServerDir = "";

    // 접속 app 정보
    public static String appKey = "";
    public static String platformName = "android_default";
    public static String appVersion ="";
    public static String versionCode = "1";
    public static String buildCode = "1";
    /**
     * The app information fields are not touched by the constructor, so they keep these initial
     * values unless other code sets them.
     */
    public static String schemaCode ="1";

    public static int siteSeq;

    /**
     * Needs row 0 in _SCAGetLogin and _SCAGetLogin1, and also in _SCOMGetLogin for user type
     * "1001". It reads every row of _SCOMGetLogin1 and _SCAGetLogin3.
     */
    public UserValues(DataSetContainer.DataSet dataSet) {
        String dsn = "";
        String connInfoWell = "";

        // tag <_SCAGetLogin>
        DataSetContainer.DataTable dataTable = dataSet.tables.getTableByName("_SCAGetLogin");
        String userSeq1 = dataTable.rows.getRow(0).getValueByName("UserSeq");
        userSeq = DataSetHelper.parseIntOrDefault(userSeq1, 0);
        String password = dataTable.rows.getRow(0).getValueByName("Password");

        Log.i("testLog1","BaseUserValue CompanySeq : "+dataTable.rows.getRow(0).getValueByName("CompanySeq"));

        String companySeq1 = dataTable.rows.getRow(0).getValueByName("CompanySeq");
        // The default is 1, matching the initial value of companySeq.
        companySeq = DataSetHelper.parseIntOrDefault(companySeq1, 1);

        String empSeq1 = dataTable.rows.getRow(0).getValueByName("EmpSeq");
        empSeq = DataSetHelper.parseIntOrDefault(empSeq1, 0);

        dsn = dataTable.rows.getRow(0).getValueByName("Dsn");

        fileServerDir = dataTable.rows.getRow(0).getValueByName("FileServerDir");

        connInfoWell = dataTable.rows.getRow(0).getValueByName("ConnInfoWell");

        // the user type is read from this table further below
        DataSetContainer.DataTable loginTable = dataTable;


        //tag <_SCAGetLogin1>
        dataTable = dataSet.tables.getTableByName("_SCAGetLogin1");
        Log.i("testLog1","size : "+dataSet.tables.size()+ "bool : "+dataTable.columns.hasColumn("LoginSeq"));
        // When the data set has only one table, or the column is missing, loginSeq keeps its prior
        // value, which is "0" on the first run.
        if (dataSet.tables.size() > 1 && dataTable.columns.hasColumn("LoginSeq"))
            loginSeq = dataTable.rows.getRow(0).getValueByName("LoginSeq");

        loginId = dataTable.rows.getRow(0).getValueByName("LoginID");

        passwordType  = dataTable.rows.getRow(0).getValueByName("PasswordType");


        // <_SCOMGetLogin>
        if (loginTable.rows.getRow(0).getValueByName("UserType").equals("1001")) {
            dataTable = dataSet.tables.getTableByName("_SCOMGetLogin");
            slipUnit = dataTable.rows.getRow(0).getValueByName("SlipUnit");
            accUnit = dataTable.rows.getRow(0).getValueByName("AccUnit");
            deptSeq = dataTable.rows.getRow(0).getValueByName("DeptSeq");
            wkDeptSeq = dataTable.rows.getRow(0).getValueByName("WkDeptSeq");
            factUnit = dataTable.rows.getRow(0).getValueByName("FactUnit");
            bizUnit = dataTable.rows.getRow(0).getValueByName("BizUnit");
            String posSeq1 = dataTable.rows.getRow(0).getValueByName("PosSeq");
            posSeq = DataSetHelper.parseIntOrDefault(posSeq1, 0);
        }


        // <_SCOMGetLogin1>
        dataTable = dataSet.tables.getTableByName("_SCOMGetLogin1");
        // Every row is scanned, but only EnvSeq 9001 is acted on.
        for (int i = 0; i < dataTable.rows.size(); i++) {
            String envSeq = dataTable.rows.getRow(i).getValueByName("EnvSeq");
            int envSeq1 = DataSetHelper.parseIntOrDefault(envSeq, 0);
            String envValue = dataTable.rows.getRow(i).getValueByName("EnvValue");
            if (envSeq1 == 9001) {
                String useOverrideSql = "" + envValue;
            }
        }

        // <_SCAGetLogin3>
        dataTable = dataSet.tables.getTableByName("_SCAGetLogin3");
        DataSetHelper.logTable(dataTable);
        // Every row is checked, so when two rows carry the same DBType, the later row's Dsn
        // replaces the earlier one.
        for (int i = 0; i < dataTable.rows.size(); i++) {
            String dbType = dataTable.rows.getRow(i).getValueByName("DBType");
            int dbType1 = DataSetHelper.parseIntOrDefault(dbType, 0);

            switch (dbType1) {
                case 158001: // Oper
                    Log.i("testLog1","BaseUserValue 158001");
                    // The A log shows the value held before the assignment and the B log the value
                    // after, so the two lines show whether this row changed it.
                    Log.i("testLog1","BaseUserValue sett DsnOper A : "+dsnOper);

                    dsnOper = dataTable.rows.getRow(i).getValueByName("Dsn");

                    Log.i("testLog1","BaseUserValue sett DsnOper B : "+dsnOper);
                    break;

                case 158002: // Bis
                    Log.i("testLog1","BaseUserValue 158002");
                    Log.i("testLog1","BaseUserValue sett DsnBis A : "+dsnBis);


                    dsnBis = dataTable.rows.getRow(i).getValueByName("Dsn");
                    Log.i("testLog1","BaseUserValue sett DsnBis B : "+dsnBis);
                    break;

                case 158003:
                case 158004:
                    // These two codes only update the local dsn, so no static field changes for
                    // them.
                    dsn = dataTable.rows.getRow(i).getValueByName("Dsn");
                    break;
            }
        }
    }
}
