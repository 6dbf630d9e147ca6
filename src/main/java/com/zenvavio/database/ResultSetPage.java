/*
 * Copies rows from a JDBC ResultSet into an in-memory list of Object arrays, one array per row.
 * Copying stops after a row limit, which is 10 by default and unlimited when zero or less, and the
 * page records whether more rows exist. more continues reading the same ResultSet where the last
 * read stopped, and add merges in another page's rows. Both are synchronized on the page, as are
 * the readers for counts, single cells and a pipe-delimited text dump.
 */
package com.zenvavio.database;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 *  Holds a "page" of a ResultSet.  Currently only holds a set number of rows at a time.
 *
 */
public class ResultSetPage implements Serializable
{
    private static final int MAX_ROWS = 10;

    private int _maxRows;
    private List<Object> _rows = new ArrayList<Object>();
    private int _rowCount;
    private int _colCount = -1;
    private boolean _moreRows;

    public ResultSetPage(ResultSet rs) throws SQLException
    {
        this(rs, MAX_ROWS);
    }

    public ResultSetPage(ResultSet rs, int maxRows) throws SQLException
    {
        _maxRows = maxRows;

        _rowCount = 0;
        _moreRows = false;

        ResultSetMetaData md = rs.getMetaData();
        _colCount = md.getColumnCount();

        // The limit is checked after rs.next has already advanced, which leaves the cursor on an
        // unread row. With a limit of 10 and 15 rows, 10 are copied, the 11th is left pending and
        // _moreRows is true.
        while (rs.next())
        {
            if (_maxRows > 0 && _rowCount >= _maxRows)
            {
                _moreRows = true;
                break;
            }

            _rowCount++;

            Object[] columns = new Object[_colCount];
            for (int i = 0; i < _colCount; i++)
            {
                // TIMESTAMP columns are read with getTimestamp and all other columns with
                // getObject, using JDBC's 1-based column indexes.
                if (md.getColumnType(i + 1) == java.sql.Types.TIMESTAMP)
                {
                    columns[i] = rs.getTimestamp(i + 1);
                }
                else
                {
                    columns[i] = rs.getObject(i + 1);
                }
            }
            _rows.add(columns);
        }
    }

    public synchronized void more(ResultSet rs) throws SQLException
    {
        // If the previous page stopped at the limit, the cursor is already on an unread row.
        boolean pending = _moreRows;
        _moreRows = false;
        int moreRowsCount = 0;

        // While a row is pending, short-circuiting skips rs.next. In the example above, row 11 is
        // copied first and rows 12 to 15 follow, leaving _moreRows false. Each call adds at most
        // the limit of new rows, reading every column with getObject.
        while (pending || rs.next())
        {
            pending = false;
            if (_maxRows > 0 && moreRowsCount >= _maxRows)
            {
                _moreRows = true;
                break;
            }

            _rowCount++;
            moreRowsCount++;

            Object[] columns = new Object[_colCount];
            for (int i = 0; i < _colCount; i++)
            {
                columns[i] = rs.getObject(i + 1);
            }
            _rows.add(columns);
        }
    }

    /**
     * The column count is neither compared nor changed, and the added page's more-rows flag
     * replaces this page's flag.
     */
    public synchronized void add(ResultSetPage addition)
    {
        _rows.addAll(addition._rows);
        _rowCount += addition._rowCount;
        _moreRows = addition._moreRows;
    }

    public synchronized int getRowCount()
    {
        return _rowCount;
    }

    public synchronized int getColumnCount()
    {
        return _colCount;
    }

    /**
     * When more rows are pending, the count is only a lower bound, e.g. "More than 10 rows
     * returned".
     */
    public synchronized String getRowCountString()
    {
        if (_moreRows)
            return "More than " + _rowCount + " rows returned";

        else if (_rowCount == 1)
            return "1 row returned";

        else
            return _rowCount + " rows returned";
    }

    public synchronized Object getValueAt(int row, int col)
    {
        // A column past the count gives null, while a row outside the copied rows fails in
        // List.get.
        if (col >= _colCount)
        {
            return null;
        }
        Object[] column = (Object[]) _rows.get(row);
        return column[col];
    }

    public synchronized boolean hasMoreRows()
    {
        return _moreRows;
    }

    @Override
    public synchronized String toString()
    {
        StringBuilder sb = new StringBuilder();

        // Each row prints as its cells framed by pipes, e.g. "|1|abc|", with null cells shown as
        // "null" through String.valueOf.
        for (int i = 0; i < _rowCount; i++)
        {
            for (int j = 0; j < _colCount; j++)
                sb.append('|').append(String.valueOf(getValueAt(i, j)));
            sb.append('|').append('\n');
        }

        if (_rowCount == 0)
            sb.append("No rows");
        else if (_moreRows)
            sb.append(" ... more rows ...");

        return sb.toString();
    }
}
