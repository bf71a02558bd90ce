/*
 * Holds what every result set shares: the column list, the current SDK Row, and that row's values
 * as strings. Subclasses supply paging, cancel and closing, and must call parseCurrentRow after
 * replacing m_currentRow, or getData keeps returning the previous row's values. moveToNextRow and
 * getData are the public entry points.
 */
package com.brameto.athena.athena.dataengine;

import com.amazonaws.services.athena.model.ColumnInfo;
import com.amazonaws.services.athena.model.Datum;
import com.amazonaws.services.athena.model.Row;
import com.brameto.athena.athena.api.AJClient;
import com.brameto.athena.athena.api.AJExecutionContext;
import com.brameto.athena.athena.core.AJConnection;
import com.brameto.athena.athena.core.AJSettings;
import com.brameto.athena.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.athena.dsi.dataengine.utilities.DataWrapper;
import com.brameto.athena.support.ILogger;
import com.brameto.athena.support.IWarningListener;
import com.brameto.athena.support.LogUtilities;
import com.brameto.athena.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

/**
 * Result set of a query: its columns, and the values of the current row as text.
 */
public abstract class AJBaseResultSet
{
    protected ILogger m_logger;
    protected IWarningListener m_warningListener;
    protected AJConnection m_connection;
    protected AJClient m_client;
    protected AJSettings m_settings;
    protected AJExecutionContext m_execContext;
    /**
     * Subclasses set this field; parseCurrentRow reads its data.
     */
    protected Row m_currentRow;

    /**
     * This stays null until a subclass calls initializeColumns.
     */
    private List<ColumnInfo> m_columns;

    /**
     * The current row's values; null for SQL NULL.
     */
    private final List<String> m_currentValues = new ArrayList<String>();

    public List<ColumnInfo> getColumns()
    {
        return m_columns;
    }

    public boolean moveToNextRow() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        return doMoveToNextRow();
    }

    /**
     * Puts the current row's value of the column, counted from 0, into the buffer.
     */
    public void getData(int column, DataWrapper buffer)
    {
        // Every value is returned as varchar text, whatever the column's type; an index outside
        // the current row throws IndexOutOfBoundsException.
        DSITypeUtilities.outputVarCharStringData(m_currentValues.get(column), buffer, 0, Long.MAX_VALUE);
    }

    public abstract void close();

    public abstract boolean hasMoreRows() throws ErrorException;

    protected abstract void checkCancelFlag() throws ErrorException;

    protected abstract void doCloseCursor() throws ErrorException;

    protected abstract boolean doMoveToNextRow() throws ErrorException;

    protected void initializeColumns(List<ColumnInfo> columns)
    {
        m_columns = columns;
    }

    protected void parseCurrentRow()
    {
        // Clearing first means a shorter row leaves no values from the previous one.
        m_currentValues.clear();
        for (Datum datum : m_currentRow.getData())
        {
            // Values keep the row's datum order, so index i holds column i.
            m_currentValues.add(datum.getVarCharValue());
        }
    }
}
