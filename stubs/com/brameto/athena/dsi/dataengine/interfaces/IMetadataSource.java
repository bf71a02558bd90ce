// Stand-in for the host JDBC SDK (not the real one): only the members this project calls.
package com.brameto.athena.dsi.dataengine.interfaces;

import com.brameto.athena.dsi.dataengine.utilities.DataWrapper;
import com.brameto.athena.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.athena.support.exceptions.ErrorException;

/**
 * Rows of a metadata result that the host reads column by column.
 */
public interface IMetadataSource
{
    void close();

    void closeCursor() throws ErrorException;

    /**
     * Puts the current row's value for the tag into the buffer, starting at offset and at most
     * length characters; returns true while more of the value is left.
     */
    boolean getMetadata(MetadataSourceColumnTag tag, long offset, long length, DataWrapper buffer) throws ErrorException;

    boolean hasMoreRows() throws ErrorException;

    boolean moveToNextRow() throws ErrorException;
}
