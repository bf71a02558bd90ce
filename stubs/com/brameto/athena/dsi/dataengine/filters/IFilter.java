// Stand-in for the host JDBC SDK (not the real one): only the members this project calls.
package com.brameto.athena.dsi.dataengine.filters;

import com.brameto.athena.dsi.dataengine.utilities.MetadataSourceColumnTag;

/**
 * A filter on one metadata column.
 */
public interface IFilter
{
    MetadataSourceColumnTag getColumnTag();

    boolean matches(String value);
}
