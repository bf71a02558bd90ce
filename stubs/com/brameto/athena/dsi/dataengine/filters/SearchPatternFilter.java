// Stand-in for the host JDBC SDK (not the real one): only the members this project calls.
package com.brameto.athena.dsi.dataengine.filters;

import com.brameto.athena.dsi.dataengine.utilities.MetadataSourceColumnTag;

import java.util.regex.Pattern;

/**
 * Filter the host makes from a JDBC search pattern: % matches any run of characters, _ one
 * character; a null pattern matches every value.
 */
public class SearchPatternFilter implements IFilter
{
    private final MetadataSourceColumnTag m_tag;
    private final Pattern m_pattern;

    public SearchPatternFilter(MetadataSourceColumnTag tag, String searchPattern)
    {
        m_tag = tag;
        m_pattern = (null == searchPattern) ? null : Pattern.compile(
            ("\\Q" + searchPattern + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"), Pattern.DOTALL);
    }

    @Override
    public MetadataSourceColumnTag getColumnTag()
    {
        return m_tag;
    }

    @Override
    public boolean matches(String value)
    {
        return null == m_pattern || (null != value && m_pattern.matcher(value).matches());
    }
}
