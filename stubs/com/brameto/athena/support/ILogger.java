// Stand-in for the host JDBC SDK (not the real one): only the members this project calls.
package com.brameto.athena.support;

/**
 * Logger handed in by the host.
 */
public interface ILogger
{
    void logTrace(String message);

    void logDebug(String message);
}
