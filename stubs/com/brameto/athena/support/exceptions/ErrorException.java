// Stand-in for the host JDBC SDK (not the real one): only the members this project calls.
package com.brameto.athena.support.exceptions;

public class ErrorException extends Exception
{
    private final String m_key;
    private final String[] m_params;

    public ErrorException(String message, String key, String... params)
    {
        super(message);
        m_key = key;
        m_params = params;
    }

    public String getKey()
    {
        return m_key;
    }

    public String[] getMessageParams()
    {
        return m_params;
    }
}
