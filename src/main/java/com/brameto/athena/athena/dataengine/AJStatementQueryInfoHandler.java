package com.brameto.athena.athena.dataengine;

/**
 * The ids of the queries a statement ran.
 */
public class AJStatementQueryInfoHandler
{
    private volatile String m_queryId;

    public String getQueryId()
    {
        return m_queryId;
    }

    /**
     * Set when the statement starts a query.
     */
    public void setQueryId(String queryId)
    {
        m_queryId = queryId;
    }

    public String getPreparedQueryId()
    {
        // Nothing in this driver prepares a statement.
        return null;
    }
}
