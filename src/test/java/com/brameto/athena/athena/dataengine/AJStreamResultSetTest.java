/*
 * Tests the streaming result set against a QueryServiceStandIn holding a five-row table: paging,
 * statement kinds, retries of broken pages, cancel, service errors, and stopping the producer on
 * close. The retry tests inject CuttingClient through an anonymous AJConnection. That client can
 * truncate each fetched page that carries a token at a chosen text, and a read past the kept bytes
 * then fails. connectCutting overwrites the static s_client on every call, so each fetch count
 * belongs to the connection the same test built last.
 */
package com.brameto.athena.athena.dataengine;

import com.brameto.athena.TestService;
import com.brameto.athena.athena.api.AJClient;
import com.brameto.athena.athena.api.AJExecutionContext;
import com.brameto.athena.athena.core.AJConnection;
import com.brameto.athena.athena.core.AJStatement;
import com.brameto.athena.dsi.exceptions.OperationCanceledException;
import com.brameto.athena.service.QueryServiceStandIn;
import com.brameto.athena.support.exceptions.ErrorException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.jupiter.api.Assertions.*;

class AJStreamResultSetTest
{
    /**
     * Ordering by id fixes the row order, which ROWS and the page boundaries depend on.
     */
    private static final String SELECT = "SELECT id, name FROM s.items ORDER BY id";
    /**
     * Row 2's name is NULL, so it reads as null.
     */
    private static final List<String> ROWS = List.of("1|a", "2|null", "3|c", "4|d", "5|e");

    private static QueryServiceStandIn s_service;

    /**
     * Counts the pages fetched, and cuts the stream of the next pages, one cut each, right after
     * the first place where the page has the cut's text.
     */
    private static class CuttingClient extends AJClient
    {
        /**
         * Counts every call, including the first page and every retry, not only the pages that get
         * cut.
         */
        int m_fetches;
        /**
         * One cut is used per cut page; once the cuts run out, pages pass through unchanged.
         */
        final Iterator<String> m_cuts;

        CuttingClient(AJConnection connection, List<String> cuts)
        {
            super(null, connection.getSettings());
            m_cuts = cuts.iterator();
        }

        @Override
        public AJStreamResult fetchStreamResults(AJExecutionContext ctx) throws IOException
        {
            ++m_fetches;
            AJStreamResult result = super.fetchStreamResults(ctx);
            // The first page is requested with neither token, so it is never cut; later pages and
            // their retries carry one of the two tokens.
            if ((null == ctx.m_nextToken && null == ctx.m_retryNextToken) || !m_cuts.hasNext())
            {
                return result;
            }
            // The whole page is read into memory so that it can be truncated.
            String page = new String(result.getResults().readAllBytes(), StandardCharsets.UTF_8);
            String cut = m_cuts.next();
            // Keeps the text up to and including the first occurrence of the cut; for example, the
            // cut "3" with its quotes ends the page just after the id of row 3.
            byte[] kept = page.substring(0, page.indexOf(cut) + cut.length()).getBytes(StandardCharsets.UTF_8);
            return new AJStreamResult(new FilterInputStream(new ByteArrayInputStream(kept))
            {
                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException
                {
                    // The end of the kept bytes becomes an IOException, so the reader sees a
                    // failed stream rather than a clean end of page.
                    int read = super.read(buffer, offset, length);
                    if (read < 0)
                    {
                        throw new IOException("Stream cut");
                    }
                    return read;
                }
            });
        }
    }

    @BeforeAll
    static void start() throws Exception
    {
        // The schema, the table and its five rows, one with a NULL name, are created once and
        // shared by every test.
        s_service = new QueryServiceStandIn(0);
        TestService.run(TestService.connect(s_service), "CREATE SCHEMA s", "CREATE TABLE s.items (id INT, name VARCHAR(10))",
            "INSERT INTO s.items VALUES (1, 'a'), (2, NULL), (3, 'c'), (4, 'd'), (5, 'e')");
    }

    @AfterAll
    static void stop()
    {
        s_service.stop();
    }

    /**
     * Set by connectCutting so that a test can check the fetch count of the client behind the
     * connection it has just made.
     */
    private static CuttingClient s_client;

    /**
     * A connection whose statements and result sets use a CuttingClient.
     */
    private static AJConnection connectCutting(List<String> cuts, String... settings) throws ErrorException
    {
        return new AJConnection(null, TestService.properties(s_service, settings))
        {
            // The client is also stored in s_client for the test's assertions; this is the
            // connection being built, whose settings the client is built from.
            final CuttingClient m_client = s_client = new CuttingClient(this, cuts);

            @Override
            public AJClient getClient()
            {
                return m_client;
            }
        };
    }

    @Test
    void selectStreamsEveryRowOnceOverPages() throws Exception
    {
        // With two rows per block, the five rows come in pages of 2, 2 and 1, hence three fetches.
        AJConnection connection = connectCutting(List.of(), "RowsToFetchPerBlock", "2");
        AJStreamResultSet resultSet = new AJStatement(connection, null, null).execute(SELECT);
        assertEquals("id", resultSet.getColumns().get(0).getLabel());
        assertEquals(ROWS, TestService.read(resultSet));
        assertEquals(3, s_client.m_fetches);
        // Once past the last row, the set stays exhausted rather than restarting or throwing.
        assertFalse(resultSet.moveToNextRow());
    }

    @Test
    void statementKindsGiveTheirRows() throws Exception
    {
        // One row per block makes the two-row VALUES result span two pages.
        AJStatement statement = new AJStatement(TestService.connect(s_service, "RowsToFetchPerBlock", "1"), null, null);
        assertEquals(List.of("1|x", "2|y"), TestService.read(statement.execute("VALUES (1, 'x'), (2, 'y')")));
        assertEquals(List.of("7"), TestService.read(statement.execute("WITH q AS (SELECT 7 AS n) SELECT n FROM q")));
        // A DDL statement yields one row holding 0, and the INSERT below yields one row holding
        // its count of inserted rows, 2.
        assertEquals(List.of("0"), TestService.read(statement.execute("CREATE TABLE s.other (id INT)")));
        assertEquals(List.of("2"), TestService.read(statement.execute("INSERT INTO s.other VALUES (1), (2)")));
        // The listing includes s.other, created just above, alongside items; each row gives the
        // table name, then the schema.
        assertEquals(List.of("items|s", "other|s"), TestService.read(statement.execute("SHOW TABLES FROM s")));
    }

    @Test
    void brokenPageIsFetchedAgainFromItsToken() throws Exception
    {
        // The first try of the second page breaks right after the row 4|d ends, its retry inside the
        // row 3|c before it.
        AJConnection connection = connectCutting(List.of("\"d\"}]}\n", "\"3\""),
            "RowsToFetchPerBlock", "2", "MaxStreamErrorRetry", "2");
        // Matching ROWS exactly shows that no row of the broken page is lost or delivered twice,
        // even though rows 3 and 4 were read whole before the first break.
        assertEquals(ROWS, TestService.read(new AJStatement(connection, null, null).execute(SELECT)));
        // Page 1, the broken first try of page 2, its broken first retry, its whole second retry,
        // then page 3: five fetches.
        assertEquals(5, s_client.m_fetches);
    }

    @Test
    void pageBrokenMoreThanMaxStreamErrorRetryTimesFails() throws Exception
    {
        // Every cut page breaks inside row 3, so page 2 never completes.
        AJConnection connection = connectCutting(Collections.nCopies(100, "\"3\""),
            "RowsToFetchPerBlock", "2", "MaxStreamErrorRetry", "1");
        AJStreamResultSet resultSet = new AJStatement(connection, null, null).execute(SELECT);
        assertThrows(ErrorException.class, () -> TestService.read(resultSet));
        // Page 1, the first try of page 2 and its one allowed retry make three fetches; nothing
        // more is fetched once the limit is reached.
        assertEquals(3, s_client.m_fetches);
    }

    @Test
    void cancelStopsTheNextRead() throws Exception
    {
        AJStatement statement = new AJStatement(TestService.connect(s_service), null, null);
        AJStreamResultSet resultSet = statement.execute(SELECT);
        assertTrue(resultSet.moveToNextRow());
        // Cancel comes after one row was read, so the failure has to come from the next read, not
        // from execute.
        statement.cancel();
        assertThrows(OperationCanceledException.class, resultSet::moveToNextRow);
    }

    @Test
    void serviceErrorsGiveErrorException() throws Exception
    {
        AJStatement statement = new AJStatement(TestService.connect(s_service), null, null);
        // A query on a missing table fails at execute, and the service's message names the table.
        ErrorException rejected = assertThrows(ErrorException.class, () -> statement.execute("SELECT * FROM s.missing"));
        assertTrue(rejected.getMessage().contains("missing"), rejected.getMessage());

        int port;
        // Binding port 0 takes a free port from the OS; closing the socket leaves that port with
        // no listener.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        AJConnection nowhere = TestService.connect(s_service, "Endpoint", "http://127.0.0.1:" + port);
        // The preemptive timeout fails the test instead of hanging it, so any retries against the
        // dead endpoint must give up within 60 seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(60),
            () -> assertThrows(ErrorException.class, () -> new AJStatement(nowhere, null, null).execute(SELECT)));
    }

    @Test
    void closeBeforeTheLastRowStopsTheProducer() throws Exception
    {
        // One row per block leaves pages still to fetch when the set is closed after its first
        // row.
        AJConnection connection = TestService.connect(s_service, "RowsToFetchPerBlock", "1");
        AJStreamResultSet resultSet = new AJStatement(connection, null, null).execute(SELECT);
        assertTrue(resultSet.moveToNextRow());
        resultSet.close();
        // The cast needs the connection's pool to be a ThreadPoolExecutor, whose active count
        // shows producers still running.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) connection.getThreadPool();
        // Polls up to 100 times at 50 ms, about five seconds in all, because the producer stops
        // asynchronously after close.
        for (int i = 0; i < 100 && 0 != pool.getActiveCount(); i++)
        {
            Thread.sleep(50);
        }
        assertEquals(0, pool.getActiveCount());
    }
}
