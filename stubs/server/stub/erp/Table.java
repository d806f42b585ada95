package stub.erp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** One result table of a query: a name, its columns and rows of values (null or "" = empty). */
public class Table {
    public final String name;
    public final List<String> columns;
    public final List<String[]> rows = new ArrayList<>();

    public Table(String name, String... columns) {
        this.name = name;
        this.columns = new ArrayList<>(Arrays.asList(columns));
    }

    /** Adds a row whose values are taken from the map by column name. */
    public Table add(Map<String, String> values) {
        String[] row = new String[columns.size()];
        for (int i = 0; i < row.length; i++)
            row[i] = values.get(columns.get(i));
        rows.add(row);
        return this;
    }

    public Table addValues(String... values) {
        rows.add(values);
        return this;
    }

    /** The answer the app reads as a failure: a table ErrorMessage with the message under ErrorMessage and Result. */
    public static Table error(String message) {
        return new Table("ErrorMessage", "ErrorMessage", "Result").addValues(message, message);
    }

    /** Schema XML, "<!--SPLIT--!>", data XML: the form MobileQuery, ParseTask and DataSetHelper parse. */
    public static String toResponse(List<Table> tables) {
        StringBuilder schema = new StringBuilder();
        schema.append("<xs:schema id=\"NewDataSet\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">")
                .append("<xs:element name=\"NewDataSet\"><xs:complexType><xs:choice minOccurs=\"0\" maxOccurs=\"unbounded\">");
        StringBuilder data = new StringBuilder("<NewDataSet>");
        for (Table t : tables) {
            schema.append("<xs:element name=\"").append(t.name).append("\"><xs:complexType><xs:sequence>");
            for (String c : t.columns)
                schema.append("<xs:element name=\"").append(c).append("\" type=\"xs:string\" minOccurs=\"0\"/>");
            schema.append("</xs:sequence></xs:complexType></xs:element>");
            for (String[] row : t.rows) {
                data.append('<').append(t.name).append('>');
                for (int i = 0; i < t.columns.size(); i++) {
                    String v = i < row.length ? row[i] : null;
                    if (v != null)
                        data.append('<').append(t.columns.get(i)).append('>').append(escape(v)).append("</").append(t.columns.get(i)).append('>');
                }
                data.append("</").append(t.name).append('>');
            }
        }
        schema.append("</xs:choice></xs:complexType></xs:element></xs:schema>");
        data.append("</NewDataSet>");
        return schema + "<!--SPLIT--!>" + data;
    }

    static String escape(String v) {
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
