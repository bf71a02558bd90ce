package com.brameto.athena.athena.core;

import com.brameto.athena.athena.api.AJClient;
import com.brameto.athena.support.ILogger;
import com.brameto.athena.support.LogUtilities;
import com.brameto.athena.support.exceptions.ErrorException;

import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A connection to the query service, made from the connection properties.
 */
public class AJConnection
{
    private final ILogger m_logger;
    private final AJSettings m_settings;
    private final AJClient m_client;

    /**
     * One pool for the producers of all the connection's result sets. Its threads are daemons, so
     * a producer left waiting never keeps the program alive.
     */
    private final ExecutorService m_threadPool;

    public AJConnection(ILogger logger, Properties properties) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(logger);
        m_logger = logger;
        m_settings = new AJSettings(properties);
        m_client = new AJClient(logger, m_settings);
        m_threadPool = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });
    }

    public AJClient getClient()
    {
        return m_client;
    }

    public ExecutorService getThreadPool()
    {
        return m_threadPool;
    }

    public AJSettings getSettings()
    {
        return m_settings;
    }

    public void close()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        m_threadPool.shutdownNow();
        m_client.close();
    }
}
