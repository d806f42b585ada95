/*
 * Loads a logged-in user's profile from a login data set made of tables looked up by name
 * (_SCAGetLogin, _SCAGetLogin1, _SCAGetLogin3, _SCOMGetLogin, _SCOMGetLogin1). loadLogin walks
 * these tables in that order and reads row 0 of most of them. It branches on the UserType value of
 * the _SCAGetLogin row to decide what it reads from _SCOMGetLogin. The user name, company name and
 * department name it finds are kept in public fields, which the getters return.
 */
package app.session;

import app.dataset.DataSetContainer;
import app.dataset2.DataSetHelper;

import java.io.Serializable;

/**
 * Only userName, companyName and deptName are instance state, so these three strings are what Java
 * serialization carries for a session.
 */
public class LoginSession implements Serializable{
	/**
	 * Null until loadLogin or a setter assigns it; loadLogin takes it from the UserName column of
	 * the _SCAGetLogin row.
	 */
	public String userName;
	public String companyName;
	/**
	 * Assigned by loadLogin only when UserType is "1001", so for other user types it keeps
	 * whatever value it held before.
	 */
	public String deptName;

	public String getCompanyName(){
		return companyName;
	}
	public void setCustSeq(int custSeq){
	}
	public String getDeptName(){
		return deptName;
	}
	public void setCompanyName(String text){
		companyName = text;
	}
	public String getUserName() { return userName; }
	public void setDeptName(String text){
		deptName = text;
	}
	public void setCustName(String text){

	}
	public void setLoginType(String text){}
	public void setAuthMode(String authMode){
	}

	/**
	 * Expects row 0 to exist in _SCAGetLogin, _SCAGetLogin1 and _SCAGetLogin3, and also in
	 * _SCOMGetLogin when UserType is "1001". It expects _SCOMGetLogin1 to be present, but that
	 * table may have zero rows, in which case the loop below does nothing.
	 */
	public void loadLogin(DataSetContainer.DataSet dataSet) {
		setLoginType(("PHONE"));

		//_SCAGetLogin
		DataSetContainer.DataTable dataTable = dataSet.tables.getTableByName("_SCAGetLogin");
		String userId = dataTable.rows.getRow(0).getValueByName("UserId");
		userName = dataTable.rows.getRow(0).getValueByName("UserName");
		String userSeqStr = dataTable.rows.getRow(0).getValueByName("UserSeq");
		// Numeric columns go through parseIntOrDefault, with 0 given as the default for most of
		// them.
		int userSeq = DataSetHelper.parseIntOrDefault(userSeqStr, 0);
		String password = dataTable.rows.getRow(0).getValueByName("Password");
		String email = dataTable.rows.getRow(0).getValueByName("Email");
		String tempStr = dataTable.rows.getRow(0).getValueByName("JpName");
		String empSeqStr = dataTable.rows.getRow(0).getValueByName("EmpSeq");
		int empSeq = DataSetHelper.parseIntOrDefault(empSeqStr, 0);
		String empId = dataTable.rows.getRow(0).getValueByName("EmpId");
		String loginDateTime = dataTable.rows.getRow(0).getValueByName("LoginDateTime");
		String solar = dataTable.rows.getRow(0).getValueByName("Solar");
		String empName = dataTable.rows.getRow(0).getValueByName("EmpName");
		String accUnit = dataTable.rows.getRow(0).getValueByName("AccUnit");
		String accUnitName = dataTable.rows.getRow(0).getValueByName("AccUnitName");
		String slipUnit = dataTable.rows.getRow(0).getValueByName("SlipUnit");
		String slipUnitName = dataTable.rows.getRow(0).getValueByName("SlipUnitName");
		String companySeq2 = dataTable.rows.getRow(0).getValueByName("CompanySeq");
		// CompanySeq is the one column here given 1 as its default rather than 0.
		int companySeq1 = DataSetHelper.parseIntOrDefault(companySeq2, 1);

		companyName = dataTable.rows.getRow(0).getValueByName("CompanyName");
		String devCustSeq = dataTable.rows.getRow(0).getValueByName("DevCustSeq");
		int iDevCustSeq = DataSetHelper.parseIntOrDefault(devCustSeq, 0);
		String languageSeq = dataTable.rows.getRow(0).getValueByName("LanguageSeq");
		int iLanguageSeq = DataSetHelper.parseIntOrDefault(languageSeq, 0);
		String siteInit = dataTable.rows.getRow(0).getValueByName("SiteInit");
		String dsn = dataTable.rows.getRow(0).getValueByName("Dsn");
		String smUserType = dataTable.rows.getRow(0).getValueByName("SMUserType");
		int iSMUserType = DataSetHelper.parseIntOrDefault(smUserType, 0);
		String sDay = dataTable.rows.getRow(0).getValueByName("SDay");
		int iSDay = DataSetHelper.parseIntOrDefault(sDay, 0);
		String sMonth = dataTable.rows.getRow(0).getValueByName("SMONth");
		int iSMonth = DataSetHelper.parseIntOrDefault(sMonth, 0);
		String sYear = dataTable.rows.getRow(0).getValueByName("SYear");
		int iSYear = DataSetHelper.parseIntOrDefault(sYear, 0);
		String bgtUnit = dataTable.rows.getRow(0).getValueByName("BgtUnit");
		String productType = dataTable.rows.getRow(0).getValueByName("ProductType");

		// the user type is read from this table further below
		DataSetContainer.DataTable loginTable = dataTable;

		//_SCAGetLogin1
		dataTable = dataSet.tables.getTableByName("_SCAGetLogin1");
		// loginSeq stays "" unless the data set holds more than one table and _SCAGetLogin1 has a
		// LoginSeq column. The table itself is looked up before this check runs.
		String loginSeq = "";
		if (dataSet.tables.size() > 1 && dataTable.columns.hasColumn("LoginSeq"))
			loginSeq = dataTable.rows.getRow(0).getValueByName("LoginSeq");
		// Unlike LoginSeq, LoginID is read without any guard, so _SCAGetLogin1 must have a row 0.
		String loginId = dataTable.rows.getRow(0).getValueByName("LoginID");

		//_SCAGetLogin3
		dataTable = dataSet.tables.getTableByName("_SCAGetLogin3");
		// For DBType 158001 through 158004, dsn is replaced by the DSN column of _SCAGetLogin3.
		// For example, a DBType of "158003" swaps it, while "0", or any value not listed, leaves
		// the Dsn taken from _SCAGetLogin.
		int dbType = DataSetHelper.parseIntOrDefault(dataTable.rows.getRow(0).getValueByName("DBType"), 0);
		switch (dbType) {
			case 158001:
				dsn = dataTable.rows.getRow(0).getValueByName("DSN");
				break;

			case 158002:
				dsn = dataTable.rows.getRow(0).getValueByName("DSN");
				break;
			case 158003:
			case 158004:
				dsn = dataTable.rows.getRow(0).getValueByName("DSN");
				break;
		}

		//_SCOMGetLogin
		dataTable = dataSet.tables.getTableByName("_SCOMGetLogin");

		// Starts as "" and changes only for user types "1001" and "1002". Any other type leaves it
		// empty.
		String custName = "";


		// The check reads loginTable, which is still _SCAGetLogin, because dataTable now points at
		// _SCOMGetLogin. In the "1001" branch, accUnit and slipUnit and their names replace the
		// values read from _SCAGetLogin.
		if (loginTable.rows.getRow(0).getValueByName("UserType").equals("1001")) {
			accUnit = dataTable.rows.getRow(0).getValueByName("AccUnit");
			accUnitName = dataTable.rows.getRow(0).getValueByName("AccUnitName");
			String bizUnit = dataTable.rows.getRow(0).getValueByName("BizUnit");
			String bizUnitName = dataTable.rows.getRow(0).getValueByName("BizUnitName");
			slipUnit = dataTable.rows.getRow(0).getValueByName("SlipUnit");
			slipUnitName = dataTable.rows.getRow(0).getValueByName("SlipUnitName");
			String factUnit = dataTable.rows.getRow(0).getValueByName("FactUnit");
			String factUnitName = dataTable.rows.getRow(0).getValueByName("FactUnitName");
			String umCostType = dataTable.rows.getRow(0).getValueByName("UMCostType");
			String umCostTypeName = dataTable.rows.getRow(0).getValueByName("UMCostTypeName");
			String deptSeq = dataTable.rows.getRow(0).getValueByName("DeptSeq");
			deptName = dataTable.rows.getRow(0).getValueByName("DeptName");
			String wkDeptSeq = dataTable.rows.getRow(0).getValueByName("WkDeptSeq");
			String wkDeptName = dataTable.rows.getRow(0).getValueByName("WkDeptName");
			int puSeq = DataSetHelper.parseIntOrDefault(dataTable.rows.getRow(0).getValueByName("PuSeq"), 0);
			String puName = dataTable.rows.getRow(0).getValueByName("PuName");
			int posSeq = DataSetHelper.parseIntOrDefault(dataTable.rows.getRow(0).getValueByName("PosSeq"), 0);
			String posName = dataTable.rows.getRow(0).getValueByName("PosName");
			custName = dataTable.rows.getRow(0).getValueByName("CustName");
			int custSeq = DataSetHelper.parseIntOrDefault(dataTable.rows.getRow(0).getValueByName("CustSeq"), 0);
			String taxUnit = dataTable.rows.getRow(0).getValueByName("TaxUnit");
			String taxName = dataTable.rows.getRow(0).getValueByName("TaxName");
			String hpNo = dataTable.rows.getRow(0).getValueByName("HPNo");
			String bgtUnitName = dataTable.rows.getRow(0).getValueByName("BgtUnitName");

		} else if (loginTable.rows.getRow(0).getValueByName("UserType").equals("1002")) {
			// Only the "1002" branch checks the row count first. With zero rows, custName stays
			// "".
			if (dataTable.rows.size() > 0) {
				int custSeq = DataSetHelper.parseIntOrDefault(dataTable.rows.getRow(0).getValueByName("CustSeq"), 0);
				setCustSeq(custSeq);
				custName = dataTable.rows.getRow(0).getValueByName("CustName");
				setCustName(custName);
			}
		}
		//_SCOMGetLogin1
		dataTable = dataSet.tables.getTableByName("_SCOMGetLogin1");
		// Declared outside the loop, so after the loop i equals the row count of _SCOMGetLogin1.
		int i;
		int envSeq;
		// Each row of _SCOMGetLogin1 is one setting: EnvSeq selects the case and EnvValue holds
		// the value.
		for (i = 0; i < dataTable.rows.size(); i++) {
			envSeq = DataSetHelper.parseIntOrDefault(dataTable.rows.getRow(i).getValueByName("EnvSeq"), 0);
			String envValue = dataTable.rows.getRow(i).getValueByName("EnvValue");
			// An EnvSeq that parses to the default 0 matches no outer case. It falls into default,
			// matches nothing in the inner switch, and the row is passed over.
			switch (envSeq) {
				case 1 :
				case 2 :
					// Prefixing "" + envValue turns a null value into the text "null" instead of
					// failing.
					String envText = "" + envValue;
					break;
				case 3 :
					double initFxRate = DataSetHelper.parseDoubleOrDefault("" + envValue, 0D);
					break;

				case 4 :
					int tempValue = DataSetHelper.parseIntOrDefault(envValue + "", 0);
					break;

				case 5:
					int androidInfo = DataSetHelper.parseIntOrDefault(envValue + "", 0);
					break;

				case 6 :
					int parmUseYn = DataSetHelper.parseIntOrDefault(envValue + "", 0);
					break;

				case 7 :
					int setReportCnn = DataSetHelper.parseIntOrDefault(envValue + "", 0);
					break;

				case 8 :
					int companyCode = DataSetHelper.parseIntOrDefault(envValue + "", 0);
					break;

				case 9 :
					int movePlace = DataSetHelper.parseIntOrDefault(envValue + "", 0);
					break;

				case 10 :
					int enableDevCodeTypeList = DataSetHelper.parseIntOrDefault(envValue + "", 0);
					break;

				case 11 :
					int isUseCompanySeparate = DataSetHelper.parseIntOrDefault(envValue + "", 0);

					break;

				case 12 :
					int isDemo = DataSetHelper.parseIntOrDefault(envValue + "", 0);
					dataTable.rows.getRow(i).getValueByName("CurrName");
					break;

				case 13 :
					int isTHREADChkYN = DataSetHelper.parseIntOrDefault(envValue + "", 0);
					dataTable.rows.getRow(i).getValueByName("CurrName");
					break;

				case 14 :
					int isCheckUUID = DataSetHelper.parseIntOrDefault(envValue + "", 0);

					break;

				case 15 :
					int isCheckVpnYN = DataSetHelper.parseIntOrDefault(envValue + "", 0);

					break;

				case 5526 :
				case 7002 :
					int envNumber = DataSetHelper.parseIntOrDefault(envValue + "", 0);
					break;

				// EnvSeq values that have no case of their own are sorted again here. Only 9001,
				// 9013, 9014, 9015 and 9017 through 9020 are handled.
				default:
					String majorValue;
					switch (envSeq) {

						case 9001:
						case 9013:
							majorValue = "" + envValue;
							// Inside a switch nested in a for loop, continue moves straight to the
							// next row. Nothing follows the switch in the loop body, so it ends
							// this row just as break would.
							continue;

						case 9014:
						case 9015:
							// An empty EnvValue for 9014 or 9015 moves on to the next row before
							// toString is reached.
							if (envValue.equals("")) continue;
							majorValue = envValue.toString();
							continue;

						case 9017:
							dataTable.rows.getRow(i).getValueByName("MinorValue");
							continue;

						case 9018:
							String minorValue = dataTable.rows.getRow(i).getValueByName("MinorValue");
							// A null or empty MinorValue for 9018 skips the second read of that
							// column.
							if (minorValue == null || minorValue.equals("")) continue;
							dataTable.rows.getRow(i).getValueByName("MinorValue");
							continue;

						case 9019:
						case 9020:
							majorValue = envValue.toString();
							continue;
					}
			}

		}
	}
}
