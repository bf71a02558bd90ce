package com.brameto.athena.athena.dataengine.metadata;

import com.amazonaws.services.athena.model.DataCatalogSummary;
import com.brameto.athena.athena.AJMetadataRetrievalMethod;
import com.brameto.athena.athena.api.AJClient;
import com.brameto.athena.athena.core.AJDriver;
import com.brameto.athena.athena.exceptions.AJMessageKey;
import com.brameto.athena.athena.utilities.AJMetadataHelperUtilities;
import com.brameto.athena.dsi.dataengine.interfaces.IMetadataSource;
import com.brameto.athena.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.athena.dsi.dataengine.utilities.DataWrapper;
import com.brameto.athena.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.athena.support.ILogger;
import com.brameto.athena.support.LogUtilities;
import com.brameto.athena.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Implementation of IMetadataSource for catalog and schema metadata queries with table/column filter criteria is
 * null or empty. This class's getMetadata implementation only supports TABLE_CAT and TABLE_SCHEM columns since these
 * are the only columns presented in the specification.
 */
public class AJCatalogSchemaOnlyMetadataSource implements IMetadataSource
{

    /**
     * Client object responsible for communication with the driver.
     */
    private AJClient m_client;

    /**
     * The current logger to use.
     */
    private ILogger m_logger;

    /**
     * Container of <code>schemaMetadata</code> returned during a call for schema metadata.
     */
    private List<AJSchemaMetadata> m_schemaList = new ArrayList<AJSchemaMetadata>();

    /**
     * Iterator over m_schemaList.
     */
    private ListIterator<AJSchemaMetadata> m_schemaIterator;

    /**
     * Current object being iterated upon by the m_schemaIterator ListIterator
     */
    private AJSchemaMetadata m_currentSchema;

    /**
     * Constructor for AJCatalogSchemaOnlyMetadataSource that collects CATALOG name and SCHEMA name pairs.
     *
     * @param logger current logger to use.
     * @param client current AJClient object used by the connection
     * @param catalog the catalog name, used together with a given schema name or as the catalog check when
     *                searching catalogs.
     * @param schema the name of the desired schema to fetch.
     * @throws ErrorException if the schemas cannot be retrieved.
     */
    public AJCatalogSchemaOnlyMetadataSource (final ILogger logger,
                                              final AJClient client,
                                              final String catalog,
                                              final String schema) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(logger, client);

        m_logger = logger;
        m_client = client;

        // If a schema name is given, use it directly together with the given catalog.
        if(null != schema && !schema.isEmpty())
        {
            // A given schema is used as is, without a lookup. The catalog is passed through
            // unchanged, even when null.
            AJSchemaMetadata schemaMetadata = new AJSchemaMetadata(catalog, schema);
            m_schemaList.add(schemaMetadata);
        }
        else
        {
            // With no schema given, schemas come either from every catalog the proxy API lists or
            // from the default catalog.
            if (AJMetadataRetrievalMethod.GET_METADATA_FROM_PROXY_API == m_client.getMetadataRetrievalMethod())
            {
                List<AJSchemaMetadata> allSchemas = new ArrayList<AJSchemaMetadata>();
                // search every catalog returned by the proxy API
                for(DataCatalogSummary catalogToSearch : m_client.getCatalogsWtihProxyApi())
                {
                    // The requested catalog goes to the helper next to each searched catalog.
                    // Matches accumulate in allSchemas across all catalogs.
                    AJMetadataHelperUtilities.getSchemasWithCatalogCheck(catalogToSearch.getCatalogName(), catalog, m_client, allSchemas);
                }
                m_schemaList.addAll(allSchemas);
            } else {
                // athena sdk
                m_client.getSchemas("AwsDataCatalog", m_schemaList);
            }
        }
        // The iterator is created only after the list is complete. Changing m_schemaList
        // afterwards would make the iterator throw ConcurrentModificationException.
        m_schemaIterator = m_schemaList.listIterator(0);
    }

    @Override
    public void close()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        try
        {
            closeCursor();
        }
        catch (ErrorException e)
        {
            // Not significant in this case, since no resources that needs to be cleared.
        }
    }

    @Override
    public void closeCursor() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        //No Operation
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag tag, long outputBufferOffsetPosition, long outputBufferOffset, DataWrapper outputBuffer) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, tag, outputBufferOffsetPosition, outputBufferOffset);
        // Reads m_currentSchema, which stays null until moveToNextRow has returned true once.
        switch(tag)
        {
            case CATALOG_NAME:
                return DSITypeUtilities.outputVarCharStringData(m_currentSchema.m_catalogName, outputBuffer,
                        outputBufferOffsetPosition, outputBufferOffset);
            case SCHEMA_NAME:
                return DSITypeUtilities.outputVarCharStringData(m_currentSchema.m_schemaName, outputBuffer,
                        outputBufferOffsetPosition, outputBufferOffset);
            // Only the catalog and schema columns are served; any other tag is an error.
            default:
                throw AJDriver.s_AJMessages.createGeneralException(AJMessageKey.METADATA_COLUMN_NOT_FOUND.name(),
                        new String[]{ tag.toString()});
        }
    }

    /**
     *
     * @return true if there are more schema.
     */
    @Override
    public boolean hasMoreRows()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        return m_schemaIterator.hasNext();
    }

    /**
     * Effectively increments list iterator one more location.
     * @return true if iterator successfully increments one more slot, else false.
     */
    @Override
    public boolean moveToNextRow()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        if(hasMoreRows())
        {
            // The current row advances only while the iterator has more entries, so a row past the
            // end is never set.
            m_currentSchema = m_schemaIterator.next();
            return true;
        }
        else
        {
            return false;
        }
    }
}
