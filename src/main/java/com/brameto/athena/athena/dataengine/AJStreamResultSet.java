package com.brameto.athena.athena.dataengine;

import com.amazonaws.services.athena.model.ResultSetMetadata;
import com.amazonaws.services.athena.model.Row;
import com.brameto.athena.athena.api.AJExecutionContext;
import com.brameto.athena.athena.core.AJConnection;
import com.brameto.athena.athena.core.AJDriver;
import com.brameto.athena.athena.core.AJSettings;
import com.brameto.athena.athena.exceptions.AJMessageKey;
import com.brameto.athena.athena.model.AJStreamProducer;
import com.brameto.athena.athena.model.AJStreamRowBuffer;
import com.brameto.athena.dsi.exceptions.OperationCanceledException;
import com.brameto.athena.support.ILogger;
import com.brameto.athena.support.IWarningListener;
import com.brameto.athena.support.LogUtilities;
import com.brameto.athena.support.exceptions.ErrorException;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;

/**
 * Result set whose rows are streamed by a producer task into a bounded queue.
 * The first buffer taken from the queue carries the result set metadata.
 * Only forward movement of the cursor is supported.
 */
public class AJStreamResultSet extends AJBaseResultSet {

    // Queue to hold the row buffers
    private final ArrayBlockingQueue<AJStreamRowBuffer> m_queue;

    /**
     * The connection's shared pool. This class only submits the producer to it; shutdownServices
     * stops the producer, never the pool.
     */
    private final ExecutorService m_executor;

    // Producer thread to perform the stream operation
    private final AJStreamProducer m_producer;

    /**
     * Set once a buffer arrives with no row. After that, doMoveToNextRow returns false without
     * taking from the queue again.
     */
    private boolean m_isAllResultSetRowsConsumed;

    public AJStreamResultSet(final ILogger logger,
                             final IWarningListener warningListener,
                             final AJConnection ajConnection,
                             final AJSettings settings,
                             final AJExecutionContext execContext,
                             final AJStatementType statementType) throws ErrorException {
        // The queue holds two blocks' worth of buffers, e.g. 1000 rows per block gives a capacity
        // of 2000.
        int queueSize = settings.m_rowsToFetchPerBlock*2;
        if (queueSize > Integer.MAX_VALUE) {
           queueSize = Integer.MAX_VALUE;
           LogUtilities.logDebug("RowsToFetchPerBlock*2 Exceeds queue size limit, capping to max integer value.", logger);
        }
        LogUtilities.logFunctionEntrance(logger, queueSize);

        m_logger = logger;
        m_warningListener = warningListener;
        m_connection = ajConnection;
        m_client = m_connection.getClient();
        m_settings = settings;

        m_isAllResultSetRowsConsumed = false;

        m_execContext = execContext;
        m_executor = m_connection.getThreadPool();
        // ArrayBlockingQueue rejects a capacity below 1 with IllegalArgumentException, so
        // RowsToFetchPerBlock must be at least 1.
        m_queue = new ArrayBlockingQueue<AJStreamRowBuffer>(queueSize);

        m_producer = new AJStreamProducer(m_logger, m_client, m_queue, m_execContext, statementType, m_settings.m_maxStreamErrorRetry);
        // The producer must be running before the first dequeue, because take() blocks until a
        // buffer is queued.
        m_executor.submit(m_producer);

        AJStreamRowBuffer rowBuffer = null;
        ResultSetMetadata metadata = null;
        try {
            // The first buffer carries the result set metadata, and columns must be set up before
            // any row is parsed.
            rowBuffer = dequeue();
            metadata = rowBuffer.getResultSetMetadata();
        } catch (Exception e) {
            // The producer is stopped and the queue emptied before the error is rethrown.
            shutdownServices();
            //We support both stream or non-stream so provide context as to the issue.
            if(((ErrorException) e).getMessageParams()[0].contains("Permission denied: connect")) {
                throw AJDriver.s_AJMessages.createGeneralException(AJMessageKey.NETWORK_CONNECTION_ERROR.name(), ((ErrorException) e).getMessageParams());
            }
            throw AJDriver.s_AJMessages.createGeneralException(AJMessageKey.GENERAL_ERROR_WITH_STREAM_DETAIL.name(), ((ErrorException) e).getMessageParams());
        }

        // set columns based on result set metadata
        if (null == metadata) {
            shutdownServices();
            throw AJDriver.s_AJMessages.createGeneralException(AJMessageKey.GENERAL_ERROR_WITH_STREAM_DETAIL.name(),
                    "No result set metadata available");
        } else {
            initializeColumns(metadata.getColumnInfo());
        }

        //advance the iterator
        if (AJStatementType.SELECT_OR_VALUES_STATEMENT == statementType) {
            // For SELECT or VALUES statements, one more buffer is taken and dropped here, so the
            // first row read comes from the buffer after it. Other statement types skip nothing.
            dequeue();
        }

    }

    @Override
    public void close() {
        LogUtilities.logFunctionEntrance(m_logger);
        shutdownServices();
    }

    @Override
    protected void checkCancelFlag() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        try {
            m_client.checkCancelFlag(m_execContext);
        } catch (OperationCanceledException e) {
            // On cancellation the stream is ended before the exception reaches the caller.
            shutdownServices();
            throw e;
        }
    }

    @Override
    protected void doCloseCursor() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        shutdownServices();
    }

    @Override
    protected boolean doMoveToNextRow() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);

        AJStreamRowBuffer rowBuffer;
        Row resultRow;

        if (m_isAllResultSetRowsConsumed) {
            return false;
        } else {
            rowBuffer = dequeue();
            try {
                resultRow = rowBuffer.getResultRow();

            } catch (Exception e) {
                shutdownServices();
                throw AJDriver.s_AJMessages.createGeneralException(
                        AJMessageKey.GENERAL_ERROR_WITH_DETAIL.name(), new String[] {"Exception during fetch: " + Arrays.toString(((ErrorException) e).getMessageParams())});
            }
            if (null == rowBuffer || null == resultRow) {
                // A buffer without a row marks the end of the stream.
                m_isAllResultSetRowsConsumed = true;
                return false;
            } else {
                m_currentRow = resultRow;
                parseCurrentRow();
                return true;
            }
        }
    }

    @Override
    public boolean hasMoreRows() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // Always true. The end of data is signalled only by doMoveToNextRow returning false.
        return true;
    }


    /****
     * Retrieve the current RowBuffer from the result queue
     *
     * @throws ErrorException thrown when interrupted before we can get a response.
     */
    private AJStreamRowBuffer dequeue() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        try {
            // Cancellation and producer errors are checked before take(), so a canceled or failed
            // stream is reported without waiting on the queue.
            checkCancelFlag();
            // If the Producer thread has an exception, it will terminate the polling of blocking queue via exception
            m_producer.checkException();
            AJStreamRowBuffer result = m_queue.take();
            // Checked again after take(), since the producer may fail or the query be canceled
            // while this thread waits.
            m_producer.checkException();
            checkCancelFlag();
            return result;
        } catch (InterruptedException e) {
            shutdownServices();
            throwExceptionWithExecutionId(AJMessageKey.GENERAL_ERROR.name());
            return null; // unreachable
        }
    }

    /**
     * Drain the queue
     */
    private void performDrain() {
        LogUtilities.logFunctionEntrance(m_logger);
        // Discards buffers not yet read. The cursor is forward only, so they are never needed
        // again.
        m_queue.clear();
    }

    /**
     * It will shutdown the producer service and perform drain
     */
    private void shutdownServices() {
        LogUtilities.logFunctionEntrance(m_logger);
        // The producer is stopped before the queue is cleared, so a running producer does not
        // refill the cleared queue.
        m_producer.shutdown();
        performDrain();
    }

    /**
     * Constructs ErrorException with the given message key, appending
     * the Athena query execution id, if possible.
     *
     * @param messageKey The key for the ErrorException message.
     * @throws ErrorException Always throws the given ErrorException;
     *                        caller should declare ErrorException as a thrown type.
     */
    private void throwExceptionWithExecutionId(
            final String messageKey) throws ErrorException {

        // A null context, or a null or empty execution id, yields placeholder text instead of the
        // id.
        throw AJDriver.s_AJMessages.createGeneralException(
                messageKey,
                (((null == m_execContext)
                        || (null == m_execContext.m_queryExecId)
                        || m_execContext.m_queryExecId.isEmpty())
                        ? " [Execution ID not available]"
                        : " [Execution ID: " + m_execContext.m_queryExecId + "]"));
    }
}
