// Stand-in for the host JDBC SDK (not the real one): only the members this project calls.
package com.brameto.athena.dsi.exceptions;

import com.brameto.athena.support.exceptions.ErrorException;

public class OperationCanceledException extends ErrorException
{
    public OperationCanceledException(String message, String key, String... params)
    {
        super(message, key, params);
    }
}
