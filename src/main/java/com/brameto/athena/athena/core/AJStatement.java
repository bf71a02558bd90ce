/*
 * Runs one query at a time per statement. execute closes the previous result set, starts the query
 * through the connection's client, records its id, waits for it to finish, and only then builds
 * the streaming result set. Each execute gets a new AJExecutionContext that the client and the
 * result set share, and cancel works by setting that context's flag. The query info handler lasts
 * for the statement's whole life and holds the id of the most recently started query.
 */
package com.brameto.athena.athena.core;

import com.brameto.athena.athena.api.AJClient;
import com.brameto.athena.athena.api.AJExecutionContext;
import com.brameto.athena.athena.dataengine.AJStatementQueryInfoHandler;
import com.brameto.athena.athena.dataengine.AJStatementType;
import com.brameto.athena.athena.dataengine.AJStreamResultSet;
import com.brameto.athena.dsi.core.interfaces.IStatement;
import com.brameto.athena.support.ILogger;
import com.brameto.athena.support.IWarningListener;
import com.brameto.athena.support.LogUtilities;
import com.brameto.athena.support.exceptions.ErrorException;

/**
 * Runs SQL on the query service and streams back its results.
 */
public class AJStatement implements IStatement
{
    private final ILogger m_logger;
    private final IWarningListener m_warningListener;
    private final AJConnection m_connection;

    /**
     * One handler for the statement's whole life.
     */
    private final AJStatementQueryInfoHandler m_queryInfoHandler = new AJStatementQueryInfoHandler();

    /**
     * This is replaced on each execute, so cancel marks only the current query.
     */
    private AJExecutionContext m_execContext;
    private AJStreamResultSet m_resultSet;

    public AJStatement(AJConnection connection, ILogger logger, IWarningListener warningListener)
    {
        LogUtilities.logFunctionEntrance(logger, connection);
        m_connection = connection;
        m_logger = logger;
        m_warningListener = warningListener;
    }

    /**
     * Runs the SQL and returns its results; the results of the statement's previous query are closed.
     */
    public AJStreamResultSet execute(String sql) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, sql);
        // Closing first means a statement never holds two open result sets.
        close();
        AJClient client = m_connection.getClient();
        // A new context resets the paging tokens, retry counters and cancel flag, so canceling an
        // earlier query does not affect this one.
        m_execContext = new AJExecutionContext();
        client.startQuery(sql, m_execContext);
        // The id is recorded before the wait, so it can be read while the query runs and after it
        // fails.
        m_queryInfoHandler.setQueryId(m_execContext.m_queryExecId);
        client.waitForQuery(m_execContext);
        // The statement type is chosen from the first word of the SQL text.
        m_resultSet = new AJStreamResultSet(m_logger, m_warningListener, m_connection,
                m_connection.getSettings(), m_execContext, AJStatementType.getStatementType(sql));
        return m_resultSet;
    }

    /**
     * Marks the running query as canceled; its next wait or read throws OperationCanceledException.
     */
    public void cancel()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Before the first execute there is no context, and cancel does nothing.
        if (null != m_execContext)
        {
            m_execContext.m_isCanceled = true;
        }
    }

    public AJStatementQueryInfoHandler getQueryInfoHandler()
    {
        return m_queryInfoHandler;
    }

    @Override
    public void close()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Does nothing when no result set is open, so a second close is harmless.
        if (null != m_resultSet)
        {
            m_resultSet.close();
            m_resultSet = null;
        }
    }
}
