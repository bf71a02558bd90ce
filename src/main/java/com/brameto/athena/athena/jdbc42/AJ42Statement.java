/*
 * Wraps the JDBC 4.2 statement and exposes the query ids held by the driver's own statement, so
 * callers can read them through IStatementQueryInfoProvider.
 */
package com.brameto.athena.athena.jdbc42;

import com.interfaces.core.IStatementQueryInfoProvider;
import com.brameto.athena.athena.core.AJStatement;
import com.brameto.athena.athena.dataengine.AJStatementQueryInfoHandler;
import com.brameto.athena.dsi.core.interfaces.IStatement;
import com.brameto.athena.jdbc.common.SConnection;
import com.brameto.athena.jdbc.jdbc42.S42Statement;

public class AJ42Statement extends S42Statement implements IStatementQueryInfoProvider
{
    AJStatementQueryInfoHandler m_queryInfo;

    public AJ42Statement(IStatement statement,
            SConnection connection,
            int maxCharLength)
    {
        super(statement, connection, maxCharLength);
        // The cast requires the wrapped statement to be an AJStatement, and the handler is fetched
        // once here, with both getters delegating to it.
        m_queryInfo = ((AJStatement)statement).getQueryInfoHandler();
    }

    public String getPreparedQueryId()
    {
        return m_queryInfo.getPreparedQueryId();
    }

    public String getQueryId()
    {
        return m_queryInfo.getQueryId();
    }
}
