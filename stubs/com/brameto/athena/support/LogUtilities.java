// Stand-in for the host JDBC SDK (not the real one): only the members this project calls.
package com.brameto.athena.support;

import java.util.Arrays;

/**
 * Writes to the host's logger; nothing is written when the logger is null.
 */
public class LogUtilities
{
    public static void logFunctionEntrance(ILogger logger, Object... args)
    {
        if (null != logger)
        {
            StackTraceElement caller = new Throwable().getStackTrace()[1];
            logger.logTrace(caller.getClassName() + "." + caller.getMethodName() + Arrays.toString(args));
        }
    }

    public static void logDebug(String message, ILogger logger)
    {
        if (null != logger)
        {
            logger.logDebug(message);
        }
    }
}
