/*
 * Converts server payloads into the DataSet, DataTable and DataRow model, and converts that model
 * back to XML or to a logged text grid. The payloads are XSD-schema Documents, XML node lists,
 * JSON text and prefixed Base64-GZIP strings. For XML, fillSchemaFromNodes first builds the tables
 * and columns from the schema, and parseXmlWithJson or parseXmlToDataSet then add rows by name.
 * parseNodeListToDataSet and convertJsonToDataSet instead grow columns as new field names appear.
 * Failures can come back as the "ErrorMessage" table made by errorDataSet, which isSuccessDataSet
 * and getErrorMessage recognise. The remaining static helpers cover contacts, accounts, files on
 * external storage, yyyyMMdd date arithmetic, local-database lookups and parsing with defaults.
 */
package app.dataset2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.apache.wink.json4j.OrderedJSONObject;
import org.kobjects.base64.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.dataset.DataSetContainer;
import app.dataset.DataSetContainer.Column;
import app.dataset.DataSetContainer.DataRow;
import app.dataset.DataSetContainer.DataSet;
import app.dataset.DataSetContainer.DataTable;
import app.database.LocalDatabase;
import app.session.UserValues;

public class DataSetHelper {

	/*
	 * XML 스키마로 테이블/컬럼 구조를 만들고 JSON 데이터로 row 를 채운다.
	 * */
	public static DataSet parseXmlWithJson(Document doc, String json) {
		// DataTable, DataRow and Column are inner classes, so each one is created through this
		// single container instance c.
		DataSetContainer c = new DataSetContainer();
		DataSet dataSet = c.new DataSet();

		NodeList nodeList = doc.getChildNodes();
		
		// A Document with no children yields an unnamed DataSet that has no tables and no rows.
		if (nodeList == null || nodeList.getLength() <= 0) {
			return dataSet;
		}
		
		// The schema has to be applied before the rows, because getTableByName below only finds
		// tables that the schema has declared.
		dataSet = fillSchemaFromNodes(c, dataSet, nodeList, 0, "");
		
		try{
			// Wrapping the object text in brackets lets it be parsed as a one-element array, so
			// {"T":[{"A":"1"}]} becomes [{"T":[{"A":"1"}]}] and element 0 holds the tables keyed
			// by name.
			json = "[" + json + "]";

			JSONArray ja = new JSONArray(json);

			dataSet.dataSetName = "NewDataSet";

			JSONObject jo = ja.getJSONObject(0);

			Iterator itr = jo.keys();
			while (itr.hasNext()) {
				String tableName = (String) itr.next();
				DataTable dataTable = dataSet.tables.getTableByName(tableName);

				JSONArray jaTemp = jo.getJSONArray(tableName);

				for (int i = 0; i < jaTemp.length(); i++) {
					JSONObject joint = jaTemp.getJSONObject(i);

					DataRow dataRow = c.new DataRow();
					dataRow.table = dataTable;
					// The values array is sized by this row's own key count rather than by the
					// schema's column count, and setValueByName then places each value by column
					// name.
					dataRow.values = new String[joint.length()];

					// 키 이름으로 컬럼을 찾아 값을 넣는다.
					Iterator itrJoint = joint.keys();
					while (itrJoint.hasNext()) {
						String keyName = itrJoint.next() + "";
						// Concatenating with "" turns a JSON null into the text "null", so the
						// check below maps both a JSON null and a literal "null" string to a Java
						// null.
						String objValue = joint.get(keyName) + "";
						
						// "null" 문자 체크 하기 
						if (objValue == null || (objValue != null && objValue.equals("null"))) {
							objValue = null;
						}
						
						dataRow.setValueByName(keyName, objValue);
					}					

					dataTable.rows.addRow(dataRow);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Any failure while parsing or filling discards the partly filled result and returns
			// the single-row error DataSet holding the exception text.
			return errorDataSet(String.valueOf(e));
		}
		
		return dataSet;	
	}	
	
	/**
	 * Document의 스키마로 테이블 구조를 만든 후 families 의 Table Tag를 DataRow로 변경
	 * 
	 * @param doc
	 *            변환할 Document
	 * @return app.dataset.DataSetContainer.DataSet
	 */
	public static DataSet parseXmlToDataSet(Document doc, NodeList families) {
		DataSetContainer c = new DataSetContainer();
		DataSet dataSet = c.new DataSet();
		NodeList nodeList = doc.getChildNodes();
		if (nodeList == null || nodeList.getLength() <= 0)
			return parseNodeListToDataSet(families);

		dataSet = fillSchemaFromNodes(c, dataSet, nodeList, 0, "");

		if (families != null) {
			// Only nodes with a null node value are treated as tags, which skips text nodes such
			// as the whitespace between elements.
			for (int i = 0; i < families.getLength(); i++) { // DataSet TagName get
				Node node = families.item(i);
				if (node.getNodeValue() == null) {
					// When families holds several element nodes, the name of the last one becomes
					// the DataSet name.
					dataSet.dataSetName = node.getNodeName();
					NodeList familityChildNodes = node.getChildNodes();

					for (int f = 0; f < familityChildNodes.getLength(); f++) { // Table TagName get
						Node familyNode = familityChildNodes.item(f);
						if (familyNode.getNodeValue() == null) {
							DataTable dataTable = dataSet.tables.getTableByName(familyNode.getNodeName());
							NodeList fieldNodes = familyNode.getChildNodes();

							DataRow dataRow = c.new DataRow();
							dataRow.table = dataTable;
							// Rows are sized to the schema's column count, so fields that the
							// schema does not declare have no slot to go into.
							dataRow.values = new String[dataTable.columns.size()];

							for (int w = 0; w < fieldNodes.getLength(); w++) { // Column TagName get
								Node fieldNode = fieldNodes.item(w);

								if (fieldNode.getNodeValue() == null) {

									// getTextContent returns the element's combined text, so an
									// empty tag stores "" and not null.
									dataRow.setValueByName(fieldNode.getNodeName(), fieldNode.getTextContent());
								}
							}
							dataTable.rows.addRow(dataRow);
						}
					}
				}
			}
		}
		return dataSet;
	}

	/**
	 * Nodelist를 DataTable 구조에 맞게 Parsing
	 */
	public static DataSet parseNodeListToDataSet(NodeList nodeList) {
		DataSetContainer c = new DataSetContainer();
		DataSet dataSet = c.new DataSet();
		DataTable dataTable = null;

		for (int i = 0; i < nodeList.getLength(); i++) { // DataSet TagName get
			Node node = nodeList.item(i);
			if (node.getNodeValue() == null) {
				dataSet.dataSetName = node.getNodeName();
				NodeList childNodeList = node.getChildNodes();

				for (int s = 0; s < childNodeList.getLength(); s++) { // Table TagName get
					Node tableNames = childNodeList.item(s);
					if (tableNames.getNodeValue() == null) {
						NodeList fieldNodes = tableNames.getChildNodes();
						// A table is created the first time its tag appears, and later rows with
						// the same tag are added to that table.
						if (!dataSet.tables.hasTable(tableNames.getNodeName())) {
							dataTable = c.new DataTable(tableNames.getNodeName());
							dataSet.tables.addTable(dataTable);
						} else {
							dataTable = dataSet.tables.getTableByName(tableNames.getNodeName());
						}

						DataRow dataRow = c.new DataRow();
						dataRow.table = dataTable;
						// 내려온 컬럼 수가 테이블의 컬럼 수보다 큰 경우 기존 row 들의 크기를 늘린다.

						int tableColumnSize = dataTable.columns.size();
						// The field count is estimated as half the child nodes, assuming text
						// nodes between the tags; for example, text, A, text, B, text is 5 nodes,
						// and 5 / 2 = 2 fields.
						int currentRowSize =  (fieldNodes.getLength() / 2);
						if(currentRowSize > tableColumnSize) {
							for(int row = 0; row < dataTable.rows.size(); row++) {
								DataRow tRow = dataTable.rows.get(row);
								List<String> temp = new ArrayList<String>();
								if(tRow.values != null ) {
									temp.addAll(Arrays.asList(tRow.values));
									// When toArray is given a longer array it pads the old values
									// with nulls, so a two-value row widened to three becomes [v1,
									// v2, null].
									tRow.values = temp.toArray(new String[currentRowSize]);
								}
							}
						}
												
						dataRow.values = new String[Math.max(fieldNodes.getLength() / 2, dataTable.columns.size())];
						// The row is added before it is filled, so the widening loop below also
						// replaces this row's values when a new column appears part-way through
						// it.
						dataTable.rows.addRow(dataRow);
						
						for (int w = 0; w < fieldNodes.getLength(); w++) { // Column TagName get
							Node fieldNode = fieldNodes.item(w);
							if (fieldNode.getNodeValue() == null) {
								if (!dataTable.columns.hasColumn(fieldNode.getNodeName())) { // 새 컬럼이 생겼을때 처리
									Column column = c.new Column(fieldNode.getNodeName());
									dataTable.columns.addColumn(column);
									// Each column not seen before is appended, and all existing
									// rows are then widened to the new column count so that value
									// index k keeps matching column k.
									if(dataTable.columns.size() > dataRow.values.length) {
										for(int row = 0; row < dataTable.rows.size(); row++) {
											DataRow tRow = dataTable.rows.get(row);
											List<String> temp = new ArrayList<String>();
											if(tRow.values != null ) {
												temp.addAll(Arrays.asList(tRow.values));
												tRow.values = temp.toArray(new String[dataTable.columns.size()]);
											}
										}
									}
								} 

								dataRow.setValueByName(fieldNode.getNodeName(), fieldNode.getTextContent());
							}
						}
					}
				}
				if (dataTable != null && !dataSet.tables.hasTable(dataTable.name)) {
					dataSet.tables.addTable(dataTable);
				}
			}
		}
		
		return dataSet;
	}

	public static void deleteSdCardFile(String dir, String filename) {
		
		// The file path is the external storage root, then dir, then filename; if the file does
		// not exist, nothing happens.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		String dbpath = path + File.separator + dir + File.separator + filename;
		File filePath = new File(dbpath);
		
		if (filePath.exists()) {
			filePath.delete();
		}
		
	}
	
	public static void insertContact(Context ctx, String[] account, String contactName, String[] phoneNumbers, String email) {
		// account must be a [type, name] pair, in the same order that getAccountPairs produces.
		String accountType = account[0];
		String accountName = account[1];
		
		final ArrayList<ContentProviderOperation> op_list = new ArrayList<ContentProviderOperation>();
		
		ContentProviderOperation cpOperation = null;
		// The value is 0, the batch index of the raw-contact insert; each back reference resolves
		// RAW_CONTACT_ID to the id that insert generates.
		int rawContactId = op_list.size();
		
		cpOperation = (ContentProviderOperation.newInsert(
		RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, accountType).withValue(
		RawContacts.ACCOUNT_NAME, accountName)).build();
		op_list.add(cpOperation);
		
		cpOperation = (ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Data.RAW_CONTACT_ID, rawContactId)
						.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
						.withValue(StructuredName.GIVEN_NAME,	contactName))
		.build();
		op_list.add(cpOperation);
		
		for(int i = 0, len = phoneNumbers.length; i < len; i++)
		{
			Integer type = null;
			
			// In ContactsContract's Phone constants, 2 is TYPE_MOBILE and 3 is TYPE_WORK, so the
			// second number is stored as work and every other number as mobile.
			switch(i)
			{
				case 1:
					type = Integer.valueOf(3);
					break;
				default:
					type = Integer.valueOf(2);
			}
			
			// A null entry is skipped, but it still uses up its index, so the phone types stay
			// tied to array position.
			if(phoneNumbers[i] != null)
			{
				cpOperation = (ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Data.RAW_CONTACT_ID, rawContactId)
						.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
						.withValue(Phone.NUMBER, phoneNumbers[i])
						.withValue(Phone.TYPE, type))
				.build();
				op_list.add(cpOperation);
			}
		}
		
		if(email != null)
		{
			cpOperation = (ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, rawContactId)
					.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
					.withValue(Email.DATA, email)
					.withValue(Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK))
		.build();
		op_list.add(cpOperation);
		}
		
		try
		{
			// All inserts are applied as one batch on the contacts authority; an exception is only
			// printed, so the caller cannot tell whether the contact was written.
			ctx.getContentResolver().applyBatch("com.android.contacts", op_list);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/* 오늘 날짜가 dateFrom 에 oneAfterDays 를 더한 날짜와 같거나 이후인지 yyyyMMdd 정수로 비교 */
	public static boolean isDateOnOrAfter(String dateFrom, int oneAfterDays) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String systemDate = sdf.format(cal.getTime());
		// Comparing yyyyMMdd strings as integers keeps date order, because year, month and day run
		// from most to least significant digit; an unparsable dateFrom makes targetDate null, and
		// parseInt then throws.
		String targetDate = addDaysToDate(dateFrom, oneAfterDays);
		
		int sysDate = Integer.parseInt(systemDate);
		int tarDate = Integer.parseInt(targetDate);
		
		return (sysDate >= tarDate);
	}
	
	public static String addDaysToDate(String date, int days) {
		String res = null;
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

		try {
			// Calendar.add carries over month and year ends, and a negative days value moves
			// backwards; a string that fails to parse leaves res null.
			cal.setTime(sdf.parse(date));
			cal.add(Calendar.DATE, days);

			res = sdf.format(cal.getTime());
			Log.i("skTest", "datetime"+cal.getTime());
		} catch (ParseException e) {

		}
		return res;
	}
	
	public static boolean saveBitmapToSdCard(String dir, String file, Bitmap bitmap) {
        
		File dirPath = new File(Environment.getExternalStorageDirectory().toString(), dir);
		// The target file sits inside dir, which is created with any missing parents when it does
		// not yet exist.
		File filePath = new File(Environment.getExternalStorageDirectory().toString(), dir + File.separator + file);

		if (!dirPath.exists()) {

			dirPath.mkdirs();
		}

		try {
			filePath.createNewFile();

			OutputStream fout = null;
			// FileOutputStream truncates any existing file, and the bitmap is always written as
			// JPEG at quality 100, whatever extension file has.
			fout = new FileOutputStream(filePath);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
				fout.flush();
			} finally {
				fout.close();
			}

			// true is returned only once the stream has been flushed and closed; any IOException
			// on the way gives false.
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;

	}
	
	public static DataSet errorDataSet(String errorMessage) {
		DataSetContainer c = new DataSetContainer();
		DataSet dataSet = c.new DataSet();
		// isSuccessDataSet and getErrorMessage recognise failures by the table name "ErrorMessage"
		// and the column "Result", so these names must stay in step with them.
		dataSet.dataSetName = "ErrorDataSet";
		DataTable dataTable = c.new DataTable("ErrorMessage");
		Column column = c.new Column("Result");
		dataTable.columns.addColumn(column);
		DataRow dataRow = c.new DataRow();
		dataRow.values = new String[] { errorMessage };
		dataTable.rows.addRow(dataRow);

		dataSet.tables.addTable(dataTable);
		return dataSet;
	}
	
	public static Bitmap decodeBitmap(String strImage){
		// BitmapFactory.decodeByteArray returns null when the decoded bytes are not an image
		// format it supports.
		Bitmap bitmap = BitmapFactory.decodeByteArray(ImageAssets.decode(strImage), 0, ImageAssets.decode(strImage).length);

		return bitmap;
	}
	
	/**
	 * XSD 스키마의 xs:element 노드를 따라가며 DataSet 에 테이블과 컬럼 구조를 채운다.
	 */
	public static DataSet fillSchemaFromNodes(DataSetContainer sa, DataSet dataSet, NodeList nodeList, int depth, String tableName)
	{
		// Depth 0 is the outermost xs:element (the DataSet), depth 1 marks tables and depth 2
		// marks columns; wrapper nodes such as xs:complexType and xs:sequence are walked through
		// without changing depth.
		for(int i = 0; i < nodeList.getLength(); i++)
		{
			Node node = nodeList.item(i);
			
			if(node.getNodeValue() != null) continue;
			
			String nodeName = node.getNodeName();
			NodeList childNodes = node.getChildNodes();
			
			if(!nodeName.equals("xs:element"))
			{
				dataSet = fillSchemaFromNodes(sa, dataSet, childNodes, depth, tableName);
			}
			else
			{
				NamedNodeMap atts = node.getAttributes();
				Node att = atts.getNamedItem("name");
				// Every xs:element on the path must carry a name attribute, or getNodeValue is
				// called on null.
				String attVal = att.getNodeValue();
				
				if(depth == 0) // NewDataSet Node
				{
					dataSet = fillSchemaFromNodes(sa, dataSet, childNodes, depth + 1, tableName);
				}
				else if(depth == 1) // Family Node
				{
					// When a table of the same name already exists, the new instance is dropped
					// and the recursion adds the later element's columns to the existing table.
					DataTable dataTable = sa.new DataTable(attVal);
					if(!dataSet.tables.hasTable(attVal))
						dataSet.tables.addTable(dataTable);
					dataSet = fillSchemaFromNodes(sa, dataSet, childNodes, depth + 1, attVal);
					tableName = attVal;
				}
				else if(depth == 2) // Column Node
				{
					Column column = sa.new Column(attVal);
					// Columns are appended in schema order, and that order fixes each value's
					// index in every row; xs:element nodes deeper than depth 2 are ignored.
					dataSet.tables.getTableByName(tableName).columns.addColumn(column);
				}
			}
		}
		
		return dataSet;
	}
	
	/**
	 * Table 정보를 문자열로 변환 하는 메소드
	 */
	public static String tableToText(DataTable dataTable)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("\n");
		
		buffer.append("DataTable Name: ");
		buffer.append(dataTable.name);
		buffer.append("\n");
		
		for (int colIndex = 0; colIndex < dataTable.columns.size(); colIndex++)
		{
			String columnName = dataTable.columns.get(colIndex).name;
			// Header padding depends on name length: under 3 characters gets three spaces on each
			// side, 3 to 4 gets two, and 5 or more gets one.
			String adjustSpace = "   ";

            if (columnName != null	&& columnName.length() >= 3)
                adjustSpace = "  ";

			if (columnName != null && columnName.length() >= 5)
				adjustSpace = " ";

			buffer.append("|");
			buffer.append(adjustSpace);
			buffer.append(columnName);
			buffer.append(adjustSpace);
		}
		buffer.append("|");
		buffer.append("\n");

		// The separator is always 50 underscores, whatever the real width of the table.
		for (int i = 0; i < 50; i++)
			buffer.append("_");
		buffer.append("\n");

		for (int rowIndex = 0; rowIndex < dataTable.rows.size(); rowIndex++)
		{
			for (int columnIndex = 0; columnIndex < dataTable.columns.size(); columnIndex++)
		{
				String columnName = dataTable.columns.get(columnIndex).name;
				
				String value = dataTable.rows.get(rowIndex).getValueAt(columnIndex);
			if (value == null)
				value = "";

			int columnLength = columnName.length();

				// The cell width is the name length plus 6, 4 or 2, matching the header padding,
				// so "ID" gives a width of 8, just like "|   ID   ".
				if (columnName != null && columnName.length() >= 3) {
					if (columnName.length() < 5)
						columnLength += 4;
					else
						columnLength += 2;
				} else
				columnLength += 6;

			// Values longer than the cell are cut off at the cell width.
			if (value.length() > columnLength)
				value = value.substring(0, columnLength);

			// Leftover space is split evenly on both sides, so an odd leftover loses one space;
			// "abc" in a width of 8 leaves 5 and gets 2 spaces on each side.
			int leftoverSpace = columnLength - value.length();

			buffer.append("|");
				
				for (int x = 0; x < (leftoverSpace / 2); x++)
				buffer.append(" ");
				
				buffer.append(value);
				
				for (int x = 0; x < (leftoverSpace / 2); x++)
					buffer.append(" ");
		}
		buffer.append("|");
		buffer.append("\n");
	}
		return buffer.toString();
	}
	
	/**
	 * 로그를 위한 테이블 전체 로그 출력
	 */
	public static void logTable(DataTable dataTable)
	{
		String tableText = tableToText(dataTable);
		// The whole grid goes out as one debug log entry, so long tables may be cut off by the
		// log's entry size limit.
		Log.d("testLog3", tableText);
	}
	
	/**
	 * 데이터셋을 텍스트로 변환하는 메소드
	 */
	public static String dataSetToText(DataSet dataSet)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("\n");

		buffer.append("DataSet Name: ");
		buffer.append(dataSet.dataSetName);
		buffer.append("\n");

		for(int i = 0; i < dataSet.tables.size(); i++)
		{
			// Each table's grid is added in table order beneath the DataSet name line.
			buffer.append(tableToText(dataSet.tables.get(i)));
		}

		return buffer.toString();
	}
	
	/*DataSet을 Xml로 변환하는 메소드*/
	public static String dataSetToXml(DataSet dataSet) {
		StringBuilder strBuffer = new StringBuilder();
		try {

			if (dataSet != null) {
				strBuffer.append("<" + dataSet.dataSetName + ">\n");

				for (int tNum = 0; tNum < dataSet.tables.size(); tNum++) {
					DataTable dataTable = dataSet.tables.get(tNum);

					ArrayList<Column> columns = dataTable.columns;
					ArrayList<DataRow> rows = dataTable.rows;
					Log.i("testLog1", "150413 Getxml columnSize : " + dataTable.columns.size());
					for (int row = 0; row < rows.size(); row++) {
						// row 마다 table 태그 생성
						strBuffer.append("\t<" + dataTable.name + ">\n");
						for (int k = 0; k < columns.size(); k++) {
							String rowCValue = dataTable.rows.get(row).getValueAt(k);
							// Null values are left out completely, while "", " " and "\t" become
							// self-closing tags, so a row with A="x<y", B=null and C="" writes
							// <A>x&lt;y</A> and <C />.
							if (rowCValue != null) {
								// "&" is replaced first so that the entities added by the next two
								// replacements are not escaped a second time.
								rowCValue = rowCValue.replace("&", "&amp;");
								rowCValue = rowCValue.replace("<", "&lt;");
								rowCValue = rowCValue.replace(">", "&gt;");

								if(rowCValue.equals("") || rowCValue.equals(" ") || rowCValue.equals("\t")) {
									strBuffer.append("\t\t<" + columns.get(k).name + " />\n");
								} else {
									strBuffer.append("\t\t<" + columns.get(k).name + ">" + rowCValue + "</"
										+ columns.get(k).name + ">\n");
								}
							}
						}									

						strBuffer.append("\t</" + dataTable.name + ">\n");
					}
				}

				strBuffer.append("</" + dataSet.dataSetName + ">");
				return strBuffer.toString(); 

			} else {
				// A null DataSet gives "<Root/>", while an exception during building logs the
				// partial text and returns null.
				return "<Root/>";// null 일경우 Root로 셋팅
			}
		} catch (Exception e) {
			Log.e("testLog1", "Error : " + strBuffer.toString());
		}

		return null;
	}
	
	public static int daysSince(String date) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date systemDate = cal.getTime();
		java.util.Date targetDate = null;
		
		try {
			targetDate = sdf.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
			targetDate = null;
		}
		
		long diff = systemDate.getTime() - targetDate.getTime();
		
		// The parsed date is local midnight, and integer division keeps whole 24-hour spans, so
		// today gives 0 and yesterday gives 1 at any time of day.
		return (int) (diff / (24 * 60 * 60 * 1000));
	}
	
	/**
	 * 순서가 보존되는 JSON 문자열을 DataSet 으로 변환
	 */
	public static DataSet convertJsonToDataSet(String json) {
		DataSetContainer c = new DataSetContainer();
		DataSet dataSet = c.new DataSet();
		try {
			dataSet.dataSetName = "NewDataSet";
			// OrderedJSONObject keeps key order, so the order of tables and columns follows the
			// order of keys in the JSON text.
			OrderedJSONObject jo = new OrderedJSONObject(json);
			Iterator itr = jo.getOrder();
			DataTable dataTable = null;
			while (itr.hasNext()) {
				String tableName = (String) itr.next();
				if (!dataSet.tables.hasTable(tableName)) {
					dataTable = c.new DataTable(tableName);
					dataSet.tables.addTable(dataTable);
				} else {
					dataTable = dataSet.tables.getTableByName(tableName);
				}

				JSONArray jaTemp = jo.getJSONArray(tableName);

				for (int i = 0; i < jaTemp.length(); i++) {
					OrderedJSONObject joint = (OrderedJSONObject) jaTemp.getJSONObject(i);

					DataRow dataRow = c.new DataRow();
					dataRow.table = dataTable;
					// The row array has this row's key count, while the column list is shared
					// across the table and grows whenever a row brings a key not seen before.
					dataRow.values = new String[joint.length()];

					Iterator itrJoint = joint.getOrder();
					while (itrJoint.hasNext()) {
						String keyName = itrJoint.next() + "";
						String objValue = joint.get(keyName) + "";

						// "null" 문자 체크 하기 
						if (objValue == null || (objValue != null && objValue.equals("null"))) {
							objValue = null;
						}

						// 새 컬럼이 생겼을때 처리
						if (!dataTable.columns.hasColumn(keyName)) {
							Column column = c.new Column(keyName);
							dataTable.columns.addColumn(column);
						}

						dataRow.setValueByName(keyName, objValue);
					}

					dataTable.rows.addRow(dataRow);
				}
			}
			if (dataTable != null && !dataSet.tables.hasTable(dataTable.name)) {
				dataSet.tables.addTable(dataTable);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("testLog1", "convertJsonToDataSet END");
		return dataSet;
	}
	
	public static void logDataSet(DataSet dataSet)
	{
		String tableText = dataSetToText(dataSet);
		Log.d("testLog3", tableText);
	}
	
	public static void logServiceCall(Context ctx, String content, String serviceName)
	{
		PrefStore pref = new PrefStore(ctx);
		// Service content is written to a file only when the stored preference is exactly "true";
		// a missing preference defaults to "false".
		String serviceLog = pref.getString("save_service_log", "false");
		if(!serviceLog.equals("true"))
			return;
					
		writeDebugFile(content, serviceName);
	}
	
	/**
	 * 파라미터와 cursorName, cursorColumn 을 받고 pgmSeq 에 대해 where 절을 하여 cursorName에서 cursorColumn 값들을 가져오는 메소드
	 */
	public static String[] getDatabaseCursorValue(Context context, String pgmSeq, String cursorName, String[] cursorColumn) {
		ArrayList<String[]> keyArray = new ArrayList<String[]>();
		// Four fixed filters are built from the session values in UserValues plus the given
		// pgmSeq, and buildWhereClause joins them with AND.
		keyArray.add(new String[] { "key_ServerIP", UserValues.appKey });
		keyArray.add(new String[] { "key_DSN", UserValues.dsnBis });
		keyArray.add(new String[] { "key_PgmSeq", pgmSeq });
		keyArray.add(new String[] { "key_LanguageSeq", String.valueOf(UserValues.siteSeq) });

		String conditionQueryClause = DataSetHelper.buildWhereClause(keyArray);

		Cursor cursor = null;

		LocalDatabase ldb = LocalDatabase.getInstance(context);
		cursor = ldb.selectAll(cursorName, conditionQueryClause);
		ldb.close();

		String[] columnValues = new String[cursorColumn.length];
		if (cursor.moveToFirst()) {
			do {
				// Each matching row overwrites the previous one, so the last row's values win;
				// with no matches, every slot stays null.
				for (int i = 0, size = cursorColumn.length; i < size; i++)
					columnValues[i] = cursor.getString(cursor.getColumnIndex(cursorColumn[i]));
			} while (cursor.moveToNext());
		}

		cursor.close();

		return columnValues;
	}
	
	/**
	 * 환경 세팅 - 계정 관리 - 동기화 설정 - account 값을 가져오는 메소드
	 */
	public static String[][] getAccountPairs(Activity act) {
		AccountManager accountManager = (AccountManager)act.getSystemService(Context.ACCOUNT_SERVICE);
		Account[] accounts = accountManager.getAccounts();
		String[][] accountValues = new String[accounts.length][2];
		for (int i = 0; i < accounts.length; i++) {
			Account a = accounts[i];

			// Each pair is stored as [type, name], the layout that insertContact expects for its
			// account parameter.
			accountValues[i][0] = a.type;
			accountValues[i][1] = a.name;
		}

		return accountValues;
	}
	
	/**
	 * List 형태로 되어있는 key value pair를 받고 쿼리문 where 절을 만들어 리턴하는 메소드
	 */
	public static String buildWhereClause(ArrayList<String[]> valueList) {
		String query = "";

		int valueSize = valueList.size();
		if (valueList != null) {
			for (int i = 0; i < valueSize; i++) {
				String[] valList = valueList.get(i);
				// 값 안의 ' 는 '' 로 이스케이프
				String value = String.valueOf(valList[1]).replace("'", "''");
				if (i == 0) {
					query = " WHERE " + valList[0] + " = '" + value + "'";
				} else {
					query = query + " AND " + valList[0] + " = '" + value + "'";
				}
			}
		}
		return query;
	}
	
	/**
	 * 값이 비어 있으면 defaultValue 앞에 * 를 붙여 리턴
	 */
	public static String nonEmptyOrMarked(String value, String defaultValue) {
		try {
			// For example, ("", "Name") returns "*Name", so a missing value can be told apart from
			// one that was actually supplied.
			if (value == null || value.equals("")) {
				return "*" + defaultValue;
			} else {
				return value;
			}
		} catch (Exception e) {
			return "*" + defaultValue;
		}
	}
	
	/**
	 * 문자열을 정수형으로 변경하여 리턴
	 * 에러 발생시 프로그램 종료 하지 않고 로그 출력 후 defaultValue 리턴
	 * 
	 * @param value
	 *            String 변수, 체크할 변수
	 * @param defaultValue
	 *            int 에러처리시 들어갈 값
	 */
	public static int parseIntOrDefault(String value, int defaultValue) {
		try {
			// Integer.parseInt rejects surrounding spaces, decimals and null, so " 7", "1.5" and
			// null all log an error and return defaultValue.
			return Integer.parseInt(value);
		} catch (Exception e) {
			Log.e("testLog1", "Caution !! ParseInt ERROR val : " + value);
			return defaultValue;
		}
	}
	
	/**
	 * 문자열을 실수형으로 변경하여 리턴
	 * 에러 발생시 프로그램 종료 하지 않고 로그 출력후 defaultValue 리턴
	 * 
	 * @param value
	 *            String 변수, 체크할 변수
	 * @param defaultValue
	 *            double 에러처리시 들어갈 값
	 */
	public static Double parseDoubleOrDefault(String value, double defaultValue) {
		try {
			// Double.valueOf trims surrounding whitespace and accepts forms such as "1e3", so "
			// 2.5 " parses here even though parseIntOrDefault would reject " 7".
			return Double.valueOf(value);
		} catch (Exception e) {
			Log.e("testLog1", "Caution !! ParseDouble ERROR val : " + value);
			return defaultValue;
		}
	}

	/**
	 * 서비스 호출 로그 만들기
	 */
	public static void writeDebugFile(String text, String fileName) {
		try {
			// The file name joins a fixed prefix, fileName, ":::::" and the current milliseconds,
			// so repeated calls with the same fileName create separate files.
			File debugFile = new File("/sdcard/Pictures/Screenshots/ERP_XML" + fileName + ":::::"
					+ System.currentTimeMillis() + ".txt");
			debugFile.createNewFile();
			FileOutputStream stream = new FileOutputStream(debugFile);
			// The writer uses the platform default charset, and failures are only printed.
			OutputStreamWriter writer = new OutputStreamWriter(stream);
			try {
				writer.append(text);
			} finally {
				writer.close();
				stream.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 첫 테이블이 ErrorMessage 가 아니면 성공으로 본다
	 */
	public static boolean isSuccessDataSet(DataSet dataSet) {
		// A null DataSet or one with no tables counts as a failure; otherwise only the first
		// table's name is checked.
		if (dataSet == null || dataSet.tables.size() == 0) {
			return false;
		}
		return !dataSet.tables.get(0).name.equals("ErrorMessage");
	}
	
	/**
	 * 에러 DataSet 의 Result 값을 리턴
	 */
	public static String getErrorMessage(DataSet dataSet) {
		if (dataSet == null) {
			return "Connection failure";
		}
		if (dataSet.tables.size() > 0 && dataSet.tables.get(0).name.equals("ErrorMessage")) {
			// The message is read from the "Result" column of row 0, which is the layout
			// errorDataSet builds.
			return dataSet.tables.get(0).rows.get(0).getValueByName("Result");
		}
		return "Error Message";
	}
	
	/**
	 * xml string으로 되어있는 상태를 Document 타입으로 변경시켜줌
	 */
	public static Document stringToDocument(String xmlString)
	{
		Log.i("testLog1", "convertStringToDocument start ");
		Document document = null;
		DocumentBuilderFactory factory;

		factory = DocumentBuilderFactory.newInstance();

		DocumentBuilder builder;

		try {
			factory.setValidating(false);
			builder = factory.newDocumentBuilder();
			// Java's "utf-16" encoding writes a byte-order mark, which lets the parser detect the
			// encoding of the bytes; any parse or configuration failure returns null.
			document = builder.parse(new ByteArrayInputStream(xmlString.getBytes("utf-16")));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			document = null;
		} catch (SAXException e) {
			e.printStackTrace();
			document = null;
		} catch (IOException e) {
			e.printStackTrace();
			document = null;
		}

		Log.i("testLog1", "convertStringToDocument end");
		return document;
	}
	
	public static String decryptByConfig(String text) {
		// UserValues.passwordType chooses the Crypto routine; for two of the codes, a failed first
		// attempt falls back to a second routine, and unknown codes return text unchanged.
		switch (UserValues.passwordType) {
			case "219002":
				try {
					return Crypto.decrypt(text);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return Crypto.decryptLegacy(text);
			case "219003":
				return Crypto.decryptLegacy(text);
			case "219004":
				return Crypto.decryptWithCharset(text, "");
			case "219005":
				try {
					return Crypto.decryptWithKey(text, "YOUR_DECRYPTION_KEY");
				} catch (Exception e) {
					e.printStackTrace();
				}
				return Crypto.decryptWithCharset(text, "UTF-8");
			case "219006":
				return Crypto.decryptWithCharset(text, "UTF-8");
			default:
				return text;
		}
	}
	/**
	 * 접두 문자열을 제거하고 Base64 Decoding 후 앞 4바이트를 건너뛰어 GZIP Decompress */
	public static String decompressBase64(String str) throws IOException
	{
		String result = "";
		if (str != null)
		{
			// replace removes every occurrence of the prefix, not only a leading one.
			str = str.replace("CAM+T/w4u+rB9ic3A2Ae", "");
			byte[] data = Base64.decode(str);
			// Decoded data of 4 bytes or fewer returns "", and so does a null input.
			if (data.length > 4)
			{
				// The first 4 decoded bytes are skipped, and the rest is read as a GZIP stream one
				// byte at a time until read returns -1.
				GZIPInputStream gZIPInputStream = new GZIPInputStream(new ByteArrayInputStream(data, 4, data.length - 4));
				ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();

				int nValue = 0;
				while (nValue != -1)
				{
					nValue = gZIPInputStream.read();
					if (nValue != -1)
					{
						byteOutputStream.write(nValue);
					}
				}
				gZIPInputStream.close();
				byteOutputStream.close();
				// The decompressed bytes are always decoded as UTF-8.
				result = new String(byteOutputStream.toByteArray(), "UTF-8");
			}
		}
		return result;
	}
}
