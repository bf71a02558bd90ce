/*
 * Builds a flat list of table rows once, at construction, and then serves that list row by row.
 * The constructor picks out the schema-name and table-name filters. initMetadata then decides
 * which catalog and schema pairs to query, asks the client for each pair's tables, and keeps the
 * tables that pass the table filter. Callers step through rows with moveToNextRow and read the
 * current row's columns with getMetadata. Closing only logs, because every row is already held in
 * memory.
 */
package com.brameto.athena.athena.dataengine.metadata;

import com.amazonaws.services.athena.model.DataCatalogSummary;
import com.brameto.athena.athena.AJMetadataRetrievalMethod;
import com.brameto.athena.athena.api.AJClient;
import com.brameto.athena.athena.core.AJDriver;
import com.brameto.athena.athena.exceptions.AJMessageKey;
import com.brameto.athena.athena.utilities.AJMetadataHelperUtilities;
import com.brameto.athena.dsi.dataengine.filters.IFilter;
import com.brameto.athena.dsi.dataengine.interfaces.IMetadataSource;
import com.brameto.athena.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.athena.dsi.dataengine.utilities.DataWrapper;
import com.brameto.athena.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.athena.jdbc.utils.StringWrapperFilter;
import com.brameto.athena.support.ILogger;
import com.brameto.athena.support.LogUtilities;
import com.brameto.athena.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class AJTablesMetadataSource implements IMetadataSource
{
    private ILogger m_logger;
    private AJClient m_client;
    /**
     * Filled only inside initMetadata, in the order the schemas are visited, and before the
     * iterator over it is created.
     */
    private List<AJTableMetadata> m_tableMetadataList;
    /**
     * Created after the list is complete, because adding to the list afterwards would make next
     * throw ConcurrentModificationException.
     */
    private ListIterator<AJTableMetadata> m_tableMetadataIterator;
    /**
     * Null until the first moveToNextRow that returns true, and getMetadata reads its fields.
     */
    private AJTableMetadata m_currentTableMetadata;

    /**
     * All remote lookups run here, so any exception from the client's calls propagates out of the
     * constructor and no object is built.
     */
    public AJTablesMetadataSource(ILogger logger, AJClient client, ArrayList<IFilter> filters, String catalogNameParam, String schemaNameParam) throws ErrorException
    {
        this.m_tableMetadataList = new ArrayList<>();

        // Function entrance log.
        LogUtilities.logFunctionEntrance(logger, client);

        this.m_client = client;
        this.m_logger = logger;

        // Each stays null when no filter with that tag is passed.
        StringWrapperFilter schemaFilter = null;
        StringWrapperFilter tableFilter = null;

        // Apply any metadata filter provided.
        for (IFilter filter : filters)
        {
            // If several filters share a tag, the last one wins because each match replaces the
            // earlier wrapper, and filters on any other column are ignored.
            switch (filter.getColumnTag())
            {
                case SCHEMA_NAME:
                    schemaFilter = new StringWrapperFilter(filter);
                    break;
                case TABLE_NAME:
                    tableFilter = new StringWrapperFilter(filter);
                    break;
                default:
                    break;
            }
        }

        /*
        Catalogs refers to accounts here. AwsDataCatalog by default otherwises the one user specified.
        Schemas refer to database names.
        */

        initMetadata(catalogNameParam, schemaFilter, tableFilter, schemaNameParam);
    }

    @Override
    public void close()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Close any open cursors.
        try
        {
            closeCursor();
        }
        catch (ErrorException errorException)
        {
            /*
            * errorException caught without logging because closeCursor will not
            * do anything in the case of tables metadata for AJ because no
            * buffer is maintained.
            */
        }
    }

    @Override
    public void closeCursor() throws ErrorException
    {
        // There is no cursor or buffer to release, because the rows live in m_tableMetadataList
        // for the life of this object.
        LogUtilities.logFunctionEntrance(m_logger);
    }

    @Override
    public boolean getMetadata(
        final MetadataSourceColumnTag a_tag,
        final long a_outputBufferOffsetPosition,
        final long a_outputLengthLong,
        final DataWrapper a_buffer)
        throws ErrorException
    {
        // Function entrance log.
        LogUtilities.logFunctionEntrance(
            m_logger,
            a_tag,
            a_outputBufferOffsetPosition,
            a_outputLengthLong);

        // Reads from m_currentTableMetadata, so moveToNextRow must have returned true first; any
        // tag other than the five handled columns is rejected with METADATA_COLUMN_NOT_FOUND.
        switch(a_tag)
        {
            case SCHEMA_NAME:
                // Each case copies one string field of the current row into a_buffer at the given
                // offset and length, and returns the helper's result.
                return DSITypeUtilities.outputVarCharStringData(
                    m_currentTableMetadata.m_schemaName,
                    a_buffer,
                    a_outputBufferOffsetPosition,
                    a_outputLengthLong);
            case TABLE_NAME:
                return DSITypeUtilities.outputVarCharStringData(
                    m_currentTableMetadata.m_tableName,
                    a_buffer,
                    a_outputBufferOffsetPosition,
                    a_outputLengthLong);
            case CATALOG_NAME:
                return DSITypeUtilities.outputVarCharStringData(
                        m_currentTableMetadata.m_catalogName,
                        a_buffer,
                        a_outputBufferOffsetPosition,
                        a_outputLengthLong);
            case TABLE_TYPE:
                return DSITypeUtilities.outputVarCharStringData(
                        m_currentTableMetadata.m_tableType,
                        a_buffer,
                        a_outputBufferOffsetPosition,
                        a_outputLengthLong);
            case REMARKS:
                return DSITypeUtilities.outputVarCharStringData(
                        m_currentTableMetadata.m_remarks,
                        a_buffer,
                        a_outputBufferOffsetPosition,
                        a_outputLengthLong);
             default:
                throw AJDriver.s_AJMessages.createGeneralException(
                    AJMessageKey.METADATA_COLUMN_NOT_FOUND.name(),
                    new String[] {a_tag.toString()});
        }
    }

    @Override
    public boolean hasMoreRows()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Relies on the iterator built at the end of initMetadata, which the constructor always
        // runs.
        return m_tableMetadataIterator.hasNext();
    }

    @Override
    public boolean moveToNextRow()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        // Once the rows are used up, the current row stays as the last one returned.
        if (hasMoreRows())
        {
            // Update the current row.
            m_currentTableMetadata = m_tableMetadataIterator.next();
            return true;
        }

        return false;
    }

    /*
       Schemas refer to database names.
    */
    private void initMetadata(String catalogNameParam, StringWrapperFilter schemaFilter, StringWrapperFilter tableFilter, String schemaNameParam) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalogNameParam, schemaFilter, tableFilter);

        // Holds the catalog and schema pairs whose tables will be fetched, and may end up empty,
        // which gives no rows.
        List<AJSchemaMetadata> schemaMetadataList = new ArrayList<>();

        // Setup our schema for metadata filtering
        if (null != schemaNameParam && !schemaNameParam.isEmpty())
        {
            // With both names given, that single pair is used as is, with no catalog lookup and no
            // schema filter; for example, catalog "c1" and schema "s1" fetch only the tables of
            // c1.s1.
            if (null != catalogNameParam && !catalogNameParam.isEmpty())
            {
                schemaMetadataList.add(new AJSchemaMetadata(catalogNameParam, schemaNameParam));
            }
            else if (AJMetadataRetrievalMethod.GET_METADATA_FROM_PROXY_API == m_client.getMetadataRetrievalMethod()) {
                List<AJSchemaMetadata> fullSchemaMetadataList = new ArrayList<>();

                // Every catalog the proxy returns is visited, and its schemas are gathered through
                // getSchemasWithCatalogCheck, which also receives catalogNameParam.
                List<DataCatalogSummary> dataCatalogSummaries = m_client.getCatalogsWtihProxyApi();
                for (DataCatalogSummary dataCatalogSummary : dataCatalogSummaries) {
                    AJMetadataHelperUtilities.getSchemasWithCatalogCheck(dataCatalogSummary.getCatalogName(), catalogNameParam, m_client, fullSchemaMetadataList);
                }

                for (AJSchemaMetadata schemaMetadata : fullSchemaMetadataList)
                {
                    // In this branch the schema name parameter only selects the path taken, and
                    // schemaFilter decides which schemas are kept.
                    if(schemaFilter.filter(schemaMetadata.m_schemaName))
                    {
                        schemaMetadataList.add(schemaMetadata);
                    }
                }
            }
            // The catalog name (i.e account) is optional.
            else
            {
                // Use the default catalog name AwsDataCatalog
                schemaMetadataList.add(new AJSchemaMetadata("AwsDataCatalog", schemaNameParam));
            }
        }
        else
        {
            // Get the full schema list.
            List<AJSchemaMetadata> fullSchemaMetadataList = new ArrayList<>();
            // When catalog is pre-specified (through string option), then request for it as well.
            // Otherwise we are only interested in default catalog name.

            if (AJMetadataRetrievalMethod.GET_METADATA_FROM_PROXY_API == m_client.getMetadataRetrievalMethod()) {
                // Without a schema name, schemas come from all proxy catalogs, or otherwise from
                // AwsDataCatalog alone, and are then narrowed by schemaFilter.
                List<DataCatalogSummary> dataCatalogSummaries = m_client.getCatalogsWtihProxyApi();
                for (DataCatalogSummary dataCatalogSummary : dataCatalogSummaries) {
                    AJMetadataHelperUtilities.getSchemasWithCatalogCheck(dataCatalogSummary.getCatalogName(), catalogNameParam, m_client, fullSchemaMetadataList);
                }
            } else {
                AJMetadataHelperUtilities.getSchemasWithCatalogCheck("AwsDataCatalog", catalogNameParam, m_client, fullSchemaMetadataList);
            }

            // Now apply any filters to the schema.
            for (AJSchemaMetadata schemaMetadata : fullSchemaMetadataList)
            {
                if(schemaFilter.filter(schemaMetadata.m_schemaName))
                {
                    schemaMetadataList.add(schemaMetadata);
                }
            }
        }

        // Loop through all the distinct schema metadata and get table metadata for the specified catalogs & schema.
        for (AJSchemaMetadata schemaMetadata : schemaMetadataList)
        {
            // A fresh list for each schema lets the table filter see only this schema's tables
            // before the ones that pass are appended to the shared result.
            List<AJTableMetadata> fullTableMetadataList = new ArrayList<>();

            // The client fills the list passed in rather than returning one.
            m_client.getTablesMetadata(schemaMetadata.m_catalogName, schemaMetadata.m_schemaName, fullTableMetadataList);

            // Now apply any filters to the table.
            for (AJTableMetadata tableMetadata : fullTableMetadataList)
            {
                if(tableFilter.filter(tableMetadata.m_tableName))
                {
                    // Rows keep schema order first and then the order in which the client returned
                    // the tables.
                    m_tableMetadataList.add(tableMetadata);
                }
            }

        }

        // Iterator for above List.
        m_tableMetadataIterator = m_tableMetadataList.listIterator(0);
    }

}
