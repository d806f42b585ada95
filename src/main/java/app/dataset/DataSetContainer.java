/*
 * Defines an in-memory data-set model: a DataSet holds a TableList of DataTables, and each
 * DataTable holds a ColumnList and a RowList that point back to it. The column and table lists
 * keep a name-to-position map beside their elements. Column lookups fall back to a
 * case-insensitive search when the exact name is missing. Rows store values by position, aligned
 * with column positions, and carry a state: "" when unchanged, "A" once added through
 * RowList.addRow, and "U" after a first change through setValueByName. All types are inner
 * classes, so each instance needs an enclosing DataSetContainer.
 */
package app.dataset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.dataset2.DataSetHelper;

public class DataSetContainer
{
    /**
     * table must be set before an unnamed column is added, because the generated name reads
     * table.columns; DataTable.init sets it.
     */
    public class ColumnList extends ArrayList<Column>
    {
        public DataTable table = null;
        public HashMap<String, Integer> nameIndex = null;

        public ColumnList()
        {
            nameIndex = new HashMap<String, Integer>();
        }

        public void addColumn(Column column)
        {
            // Exact-name duplicates are dropped silently, while names that differ only in case are
            // accepted as separate columns.
            if (nameIndex.containsKey(column.name) == true)
                return;

            super.add(column);
            // The name is generated after the append, when size already counts this column, so an
            // unnamed column placed third becomes Column3.
            if (column.name.equals("") == true)
                column.name = "Column" + table.columns.size();
            nameIndex.put(column.name, size() - 1);
        }

        @Override
        public boolean add(Column object)
        {
            // Routes ArrayList.add through addColumn so every column is indexed; it returns true
            // even when a duplicate was skipped.
            addColumn(object);
            return true;
        }

        public boolean hasColumn(String columnName)
        {
            // Tries an exact hit first, then a case-insensitive scan over the indexed names.
            if (nameIndex.containsKey(columnName) == false)
            {
                Iterator<String> it = nameIndex.keySet().iterator();
                while (it.hasNext())
                {
                    String name = it.next();
                    if (columnName.equalsIgnoreCase(name))
                        return true;
                }
                return false;
            }
            return true;
        }

        public Column getColumnByName(String name)
        {
            // Yields null when indexOf finds no match.
            int columnIndex = indexOf(name);
            Column column = getColumnAt(columnIndex);
            return column;
        }

        public Column getColumnAt(int index)
        {
            if (index == -1)
                return null;
            return super.get(index);
        }

        public int indexOf(String name)
        {
            // For String arguments this overload is chosen over ArrayList.indexOf(Object). The
            // fallback scans a HashMap, so when two names differ only in case, the match is
            // whichever the map yields first; -1 means no match.
            int index = -1;
            if (nameIndex.containsKey(name) == false)
            {
                Iterator<String> it = nameIndex.keySet().iterator();
                while (it.hasNext())
                {
                    String currName = it.next();
                    if (name.equalsIgnoreCase(currName))
                    {
                        index = nameIndex.get(currName);
                        break;
                    }
                }
            }
            else
                index = nameIndex.get(name).intValue();
            return index;
        }
    }

    public class Column
    {
        public String name = null;

        public Column(String name)
        {
            this.name = name;
        }
    }

    public class DataRow
    {
        public String[] values = null;
        public DataTable table;
        /**
         * Field initialisers run in order, so state starts as this empty string.
         */
        public String initialState = "";
        private String state = initialState; // "" initially, A(Add), U(Update)
        private int position = -1;

        public String getValueAt(int index)
        {
            // Indexes past the end of values give "" instead of throwing; a negative index still
            // throws.
            if (index >= values.length)
                return "";
            return values[index];
        }

        public String getValueByName(String columnName)
        {
            // Needs table, which RowList.insertRow sets; a missing column and a values array
            // shorter than the column list both give "".
            int index = table.columns.indexOf(columnName);
            if (index < 0)
                return "";

            if (index >= values.length)
                return "";

            return values[index];
        }

        public void setValueByName(String columnName, String value)
        {
            int index = table.columns.indexOf(columnName);
            if (index < 0)
                return;

            if (index >= values.length)
                return;

            // Only an unchanged row becomes "U"; a row already marked "A" keeps "A". Unknown names
            // and short arrays return earlier and leave the state untouched.
            if (state.equals(""))
                state = "U";

            values[index] = value;
        }
    }

    public class RowList extends ArrayList<DataRow>
    {
        public DataTable table = null;

        public void addRow(DataRow row)
        {
            insertRow(row, true);
        }

        public void insertRow(DataRow row, boolean add)
        {
            // With add set to false the row is appended unmarked and keeps whatever state it had.
            if (add == true && row.state == "")
                row.state = "A";
            // Attaching the table is what lets getValueByName and setValueByName resolve column
            // names.
            row.table = table;
            super.add(row);
        }

        public DataRow getRow(int index)
        {
            return get(index);
        }
    }

    public class DataTable implements Cloneable
    {
        private DataSet dataSet;
        public String name;
        public HashMap<String, List<DataRow>> parentMasterRows = new HashMap<String, List<DataRow>>();
        public ColumnList columns = null;
        public RowList rows = null;

        public DataTable(String name)
        {
            init(name);
        }

        private void init(String name)
        {
            columns = new ColumnList();
            rows = new RowList();
            columns.table = this;
            rows.table = this;
            this.name = name;
        }

        public int indexOfColumn(String columnName)
        {
            // Gives -1 when there is no column list or no such name.
            if (columns == null)
                return -1;
            return columns.indexOf(columnName);
        }
    }
    
    public class TableList extends ArrayList<DataTable>
    {
        public DataSet dataSet = null;
        public HashMap<String, Integer> nameIndex = null;
        

        public TableList()
        {
            nameIndex = new HashMap<String, Integer>();
        }

        public void addTable(DataTable table)
        {
            // Requires dataSet, which the DataSet constructor sets. An unnamed table is named
            // after the append, so the first one becomes DataBlock1. A repeated name points the
            // index at the newest table, while the older one stays in the list.
            super.add(table);
            table.dataSet = dataSet;

            if (table.name.equals("") == true)
                table.name = "DataBlock" + dataSet.tables.size();

            nameIndex.put(table.name, size() - 1);
        }

        public boolean hasTable(String tableName)
        {
            // Case-sensitive exact match only, unlike column lookups.
            return nameIndex.containsKey(tableName);
        }
        
        public DataTable getTableByName(String tableName)
        {
            int index = 0;
            if (nameIndex.containsKey(tableName) == false)
            {
                try {
                    throw new Exception(DataSetHelper.nonEmptyOrMarked("D_10142", "해당 테이블은 존재하지 않는 테이블입니다.\n") +
                            "(TableName=" + tableName + ")");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
                index = nameIndex.get(tableName).intValue(); 
            
            return super.get(index);
        }
        
        public DataTable getTableAt(int index)
        {
            return super.get(index);
        }

    }

    public class DataSet
    {
        public String dataSetName = null;
        public TableList tables = null; // DataTable

        public DataSet()
        {
            tables = new TableList();
            tables.dataSet = this;
        }
    }
}
