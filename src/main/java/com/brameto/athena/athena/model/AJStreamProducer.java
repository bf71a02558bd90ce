package com.brameto.athena.athena.model;

import com.brameto.athena.athena.api.AJClient;
import com.brameto.athena.athena.api.AJExecutionContext;
import com.brameto.athena.athena.dataengine.AJStatementType;
import com.brameto.athena.athena.utilities.AJUtilities;
import com.brameto.athena.support.ILogger;
import com.brameto.athena.support.LogUtilities;
import com.brameto.athena.support.exceptions.ErrorException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Background reader that turns a streamed result into AJStreamRowBuffer messages on a bounded
 * queue. An empty buffer marks end of data or an error, and the consumer calls checkException to
 * tell which.
 */
public class AJStreamProducer implements Runnable
{
    private final static int END_OF_STREAM = -1;
    private final static char END_OF_ROW = '\n';
    /**
     * Bytes are decoded as UTF-8 whatever the platform default is.
     */
    private final static Charset UTF8_CHARSET = Charset.forName("UTF-8");

    private final ArrayBlockingQueue<AJStreamRowBuffer> m_queue;

    private final AJClient m_client;
    private ILogger m_logger;
    private final AJExecutionContext m_ctx;

    /**
     * Volatile because shutdown runs on another thread while the read loops poll this flag.
     */
    private volatile boolean m_isRunning;
    private boolean m_isFirstRun;
    /**
     * Guarded by this object's monitor: written by run, read by checkException.
     */
    private ErrorException m_exception = null;
    private final StringBuilder m_sb;
    private final boolean m_isSelectOrValueStatment;
    private int m_maxSreamRetries;

    public AJStreamProducer(ILogger logger, AJClient client, ArrayBlockingQueue<AJStreamRowBuffer> queue, AJExecutionContext ctx, AJStatementType statementType, int sreamRetries)
    {
        m_isFirstRun = true;

        LogUtilities.logFunctionEntrance(logger);

        m_logger = logger;
        m_queue = queue;

        m_client = client;
        m_ctx = ctx;

        m_isRunning = true;

        m_isSelectOrValueStatment = AJStatementType.SELECT_OR_VALUES_STATEMENT == statementType;

        m_sb = new StringBuilder();

        m_maxSreamRetries = sreamRetries;
    }

    @Override
    public void run()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        try
        {
            // m_isFirstRun forces at least one fetch even when m_hasMoreRows starts false.
            while (m_ctx.m_hasMoreRows || m_isFirstRun)
            {
                // first run may not have next token
                m_isFirstRun = false;

                if (!m_isRunning)
                {
                    LogUtilities.logDebug("Shutting down stream publisher.", m_logger);

                    // Publish the end-of-data buffer without blocking on a full queue.
                    m_queue.offer(new AJStreamRowBuffer());
                    break;
                }

                try
                {
                    processNextStream();
                }
                catch (Exception e)
                {
                    // If checkAndThrowException returns normally, the loop goes on to the next
                    // fetch.
                    m_client.checkAndThrowException(e, m_ctx);
                }
            }
        }
        // Relay the exception to the reader. Without this catch the exception would be lost here and result in the reader blocked.
        catch (ErrorException e)
        {
            logWithExecutionId(null, e);
            // Send special MsgBuffer to notify the reader that we have an exception
            // Set the exception right before putting
            synchronized (this)
            {
                // Stored before the empty buffer is offered, so a consumer woken by that buffer
                // finds the exception.
                m_exception = e;
            }

            m_queue.offer(new AJStreamRowBuffer());
        }
    }

    public synchronized void checkException() throws ErrorException
    {
        // Rethrows on every call. The extra empty buffer lets another waiting consumer wake too;
        // offer drops it if the queue is full.
        if (null != m_exception)
        {
            // Before we throw out the exception, then notify any other that might be waiting for us
            m_queue.offer(new AJStreamRowBuffer());
            throw m_exception;
        }
    }

    private void logWithExecutionId(String message, Exception e)
    {
        // A null message or exception is printed as the text null by string concatenation.
        LogUtilities.logDebug(message + e +
                (
                    (null != m_ctx && null != m_ctx.m_queryExecId && !m_ctx.m_queryExecId.isEmpty())
                        ? " [Execution ID: " + m_ctx.m_queryExecId + "]"
                        : " [Execution ID not available]"
                ),
                m_logger);
    }

    private void processNextStream() throws Exception
    {
        LogUtilities.logFunctionEntrance(m_logger);

        InputStream input = m_client.fetchStreamResults(m_ctx).getResults();
        InputStreamReader reader = new InputStreamReader(input, UTF8_CHARSET);
        int numRowsProcessed = 0;

        // Save token to be used for retrying this stream. A retry has no next token and keeps the
        // saved one, so every retry fetches the same page.
        if (null != m_ctx.m_nextToken)
        {
            m_ctx.m_retryNextToken = m_ctx.m_nextToken;
        }
        // The token stays null unless the last line of this stream turns out to be a next-page
        // token.
        m_ctx.m_nextToken = null;

        // Reset m_ctx.m_numRowsProcessedFromRetryBlock to zero in execution context block if we switch to next token
        // (later name) else we want to skip those many rows from start since those have been already read and stored.

        boolean isSelectOrValueStatment = m_isSelectOrValueStatment;
        // For SELECT/VALUES the first complete line of each stream is not published as a row. On
        // the stream that still carries metadata, that line is the metadata itself.
        m_sb.setLength(0);

        try
        {
            while (true)
            {
                if (!m_isRunning)
                {
                    logWithExecutionId("Shutting down stream read.", null);

                    // Publish the end-of-data buffer without blocking on a full queue.
                    m_queue.offer(new AJStreamRowBuffer());
                    break;
                }

                int curr = reader.read();

                // Unexpected end of stream(i.e. -1) reached before the last chunk was successfully parsed.
                // This unexpected EOF will be treated as exception and will be retried.
                if (END_OF_STREAM == curr)
                {
                    throw new Exception("Unexpected stream termination.");
                }
                else if (END_OF_ROW == curr)
                {
                    // There might be more data to read. Let's be a bit aggressive on reading and determine whether this is a valid row.
                    int next = reader.read();
                    // Counts every line, including metadata and skipped lines, so the count
                    // matches positions in the stream. If a failure comes after 5 lines, the retry
                    // skips lines 1 to 5 and publishes from line 6. A line is counted only once the
                    // look-ahead read is done, so a failure in that read leaves it to the retry.
                    ++numRowsProcessed;

                    // A look-ahead of -1 right after a newline means the line just ended is the
                    // stream's last.
                    AJStreamRowBuffer msgBuffer = new AJStreamRowBuffer();
                    // next == -1 give us an indication that there's no more data to read, if there's still data we could process the row here
                    if (next != END_OF_STREAM)
                    {
                        if (!m_ctx.m_hasResultSetMetadata)
                        {
                            msgBuffer.setResultSetMetadata(m_sb.toString());

                            // Publish result set metadata before first row if block being processed for first time.
                            if (numRowsProcessed > m_ctx.m_numRowsProcessedFromRetryBlock)
                            {
                                m_queue.put(msgBuffer);
                            }
                            m_ctx.m_hasResultSetMetadata = true;
                        }
                        // Skip the first row for SELECT/VALUES statements, and rows already published before a retry
                        else if (!isSelectOrValueStatment)
                        {
                            msgBuffer.setResultRow(m_sb.toString());

                            if (numRowsProcessed > m_ctx.m_numRowsProcessedFromRetryBlock)
                            {
                                m_queue.put(msgBuffer);
                            }
                        }
                        // Reset the flag so we will publish subsequent rows
                        isSelectOrValueStatment = false;

                        m_sb.setLength(0);
                        // The look-ahead character has already been read, so it starts the next
                        // line.
                        m_sb.append((char) next);
                        continue;
                    }

                    // The last line may be the next page token rather than a row, so validate it before publishing.
                    // We are guaranteed this is the last bit for current token so we don't need to reset current
                    // position number of rows per token when current stream is read successfully.
                    try
                    {
                        if (!isSelectOrValueStatment)
                        {
                            String lastLine = m_sb.toString();
                            // Throws if the last line is not a valid row.
                            AJUtilities.deserializeRow(lastLine);
                            msgBuffer.setResultRow(lastLine);

                            // Publish msgBuffer.
                            m_queue.put(msgBuffer);
                        }
                    }
                    catch (Exception ex)
                    {
                        // Retry state is reset only on this path, when the stream ends with a
                        // next-page token.
                        logWithExecutionId("Failed to deserialize last Row, treat it as next page token. Details: ", ex);
                        // As explained above, we end up here as the Row generated from previous parse is not a valid row, we expect it to be a next page token.

                        // Save the last token as the next token from where it got stuck.
                        // On retry for the last token we will start processing from the first row
                        m_ctx.m_nextToken = m_sb.toString();

                        // Reset number of rows processed for last token successfully read so it will be processed from first row on retry.
                        m_ctx.m_numRowsProcessedFromRetryBlock = 0;
                        // Reset token that was saved in beginning of processing next stream since we are going to process next stream and save this token
                        m_ctx.m_retryNextToken = null;
                        // Reset the retry count upon successfully processing last token.
                        m_ctx.m_numStreamRetries = 0;
                    }

                    // This token can be empty for next page token, we need a way to communicate with main thread about it -
                    // so that we know the underlying thread has finished fetching.
                    if (null != m_ctx.m_nextToken)
                    {
                        m_ctx.m_hasMoreRows = true;
                    }
                    else
                    {
                        // The end-of-data buffer must be sent even if the queue is full.
                        m_ctx.m_hasMoreRows = false;
                        // Uses put, which blocks, so the end-of-data marker is never dropped.
                        m_queue.put(new AJStreamRowBuffer());
                    }

                    break;
                }
                else
                {
                    m_sb.append((char) curr);
                }
            }

        }
        catch (Exception ex)
        {
            // Retry current token.
            // numRowsProcessed has the number of rows processed while current token was being processed - here we are interested in only rows processed for latest token.

            // Check if we've already retried enough
            ++m_ctx.m_numStreamRetries;
            // The count runs from the last reset. With m_maxSreamRetries at 2, the third failure
            // in a row is rethrown to run.
            if (m_ctx.m_numStreamRetries > m_maxSreamRetries)
            {
                throw ex;
            }

            logWithExecutionId("Exception during stream fetch. Retrying this chunk. Details: ", ex);

            // Save number of rows processed for this token so they are skipped on retry. An attempt
            // that broke earlier than the one before it keeps the larger count.
            m_ctx.m_numRowsProcessedFromRetryBlock = Math.max(m_ctx.m_numRowsProcessedFromRetryBlock, numRowsProcessed);
        }
        finally
        {
            // Close errors are only logged, so they never replace the outcome of the read.
            try
            {
                reader.close();
                input.close();
            }
            catch (Exception ex)
            {
                logWithExecutionId("Exception at stream close. Details: ", ex);
            }
        }

    }

    public void shutdown()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        // Only sets the flag. It is noticed at the next loop check, so a blocking read or a put on
        // a full queue is not interrupted.
        m_isRunning = false;
    }
}
