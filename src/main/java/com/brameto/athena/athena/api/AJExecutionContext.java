package com.brameto.athena.athena.api;

/**
 * State of one query: its id, and where the stream of its results stands.
 */
public class AJExecutionContext
{
    public String m_queryExecId;

    /**
     * Token of the next page to fetch; null for the first page.
     */
    public String m_nextToken;

    /**
     * Token of the page being read, fetched again when its stream breaks.
     */
    public String m_retryNextToken;

    /**
     * Starts true, so a first page that breaks is fetched again.
     */
    public boolean m_hasMoreRows = true;
    public boolean m_hasResultSetMetadata;
    public int m_numRowsProcessedFromRetryBlock;
    public int m_numStreamRetries;

    /**
     * Set by cancel on the statement's thread, read by the reader and the producer.
     */
    public volatile boolean m_isCanceled;
}
