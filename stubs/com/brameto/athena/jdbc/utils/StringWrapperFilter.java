// Stand-in for the host JDBC SDK (not the real one): only the members this project calls.
package com.brameto.athena.jdbc.utils;

import com.brameto.athena.dsi.dataengine.filters.IFilter;

/**
 * Applies a metadata filter to plain strings.
 */
public class StringWrapperFilter
{
    private final IFilter m_filter;

    public StringWrapperFilter(IFilter filter)
    {
        m_filter = filter;
    }

    public boolean filter(String value)
    {
        return m_filter.matches(value);
    }
}
