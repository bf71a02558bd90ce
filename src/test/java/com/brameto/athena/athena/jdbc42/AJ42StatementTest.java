/*
 * Checks that AJ42Statement, wrapping an AJStatement, reports as IStatementQueryInfoProvider the
 * id of the most recent query. The id is null before any execute and new after each one, and the
 * service knows each id. The prepared query id stays null.
 */
package com.brameto.athena.athena.jdbc42;

import com.brameto.athena.TestService;
import com.brameto.athena.athena.api.AJExecutionContext;
import com.brameto.athena.athena.core.AJConnection;
import com.brameto.athena.athena.core.AJStatement;
import com.brameto.athena.jdbc.common.SConnection;
import com.brameto.athena.service.QueryServiceStandIn;
import com.interfaces.core.IStatementQueryInfoProvider;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AJ42StatementTest
{
    @Test
    void givesTheIdOfEachQuery() throws Exception
    {
        QueryServiceStandIn service = new QueryServiceStandIn(0);
        AJConnection connection = TestService.connect(service);
        AJStatement statement = new AJStatement(connection, null, null);
        IStatementQueryInfoProvider provider = new AJ42Statement(statement, new SConnection(), 0);
        // No query has run yet, so there is no id.
        assertNull(provider.getQueryId());

        statement.execute("SELECT 1").close();
        String firstId = provider.getQueryId();
        statement.execute("SELECT 2").close();
        String secondId = provider.getQueryId();
        // Each execute starts a new query on the service, so the two ids differ.
        assertNotEquals(firstId, secondId);
        // Both ids are checked, so the earlier one is still valid after the later query ran.
        for (String id : new String[] {firstId, secondId})
        {
            // The service knows the id: waiting on it asks GetQueryExecution.
            AJExecutionContext ctx = new AJExecutionContext();
            ctx.m_queryExecId = id;
            connection.getClient().waitForQuery(ctx);
        }
        // Nothing was prepared, so the prepared query id is still null.
        assertNull(provider.getPreparedQueryId());
        service.stop();
    }
}
