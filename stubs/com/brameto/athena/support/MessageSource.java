// Stand-in for the host JDBC SDK (not the real one): only the members this project calls.
package com.brameto.athena.support;

import com.brameto.athena.support.exceptions.ErrorException;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Reads the texts of message keys from a resource bundle of the project.
 */
public class MessageSource
{
    private final ResourceBundle m_bundle;

    public MessageSource(String bundleName)
    {
        m_bundle = ResourceBundle.getBundle(bundleName);
    }

    public String getMessage(String key, String... params)
    {
        return MessageFormat.format(m_bundle.getString(key), (Object[]) params);
    }

    public ErrorException createGeneralException(String key, String... params)
    {
        return new ErrorException(getMessage(key, params), key, params);
    }
}
