// Stand-in for the host JDBC SDK (not the real one): only the members this project calls.
package com.brameto.athena.jdbc.jdbc42;

import com.brameto.athena.dsi.core.interfaces.IStatement;
import com.brameto.athena.jdbc.common.SConnection;

/**
 * The host's JDBC statement over a data engine statement.
 */
public class S42Statement
{
    private final IStatement m_statement;

    public S42Statement(IStatement statement, SConnection connection, int maxCharLength)
    {
        m_statement = statement;
    }

    public void close()
    {
        m_statement.close();
    }
}
