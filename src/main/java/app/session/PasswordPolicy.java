package app.session;

import app.dataset.DataSetContainer;

/**
 * The constructor writes static fields, so the most recently built instance sets the policy for
 * every reader.
 */
public class PasswordPolicy {
    // 비밀번호 규칙
    public static int pwdMixed; 		// 비밀번호 영/숫자 혼합
    public static int pwdMinLength; 	// 비밀번호 최소 길이
    public static int maxLoginFailCount; // 비밀번호 오류 회수
    public static int maxLoginFailMinutes; //  오류 회수 제한 시간(분단위)
    public static int pwdHistoryCount; // 비밀번호 이력 개수
    public static int sendPwd;		// 자동 발송 비밀번호
    public static String adminMailAddr = ""; // 시스템 관리자 이메일

    public PasswordPolicy(DataSetContainer.DataSet ds) {
        DataSetContainer.DataRow row = ds.tables.getTableAt(0).rows.getRow(0);
        // Reads only the first row of the first table. Integer.parseInt throws
        // NumberFormatException on a null or non-numeric value and stops the constructor partway
        // through.
        pwdMixed = Integer.parseInt(row.getValueByName("PwdMixed"));
        pwdMinLength = Integer.parseInt(row.getValueByName("PwdMinLen"));
        maxLoginFailCount = Integer.parseInt(row.getValueByName("MaxLoginFailCnt"));
        maxLoginFailMinutes = Integer.parseInt(row.getValueByName("MaxLoginFailToMin"));
        pwdHistoryCount = Integer.parseInt(row.getValueByName("PwdHistoryCnt"));
        sendPwd = Integer.parseInt(row.getValueByName("SendPwd"));
        adminMailAddr = row.getValueByName("AdminMailAddr");
    }
}
