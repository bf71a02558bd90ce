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
import com.brameto.athena.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.athena.jdbc.utils.StringWrapperFilter;
import com.brameto.athena.support.ILogger;
import com.brameto.athena.support.LogUtilities;
import com.brameto.athena.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Implementation of an IMetadataSource for Table Columns metadata queries.
 *
 * This class's database access related methods are fetching the metadata structs from the Athena Client.
 * The getMetadata implementation provides output mapped to the column tags requested.
 */
public class AJColumnsMetadataSource implements IMetadataSource {

    /**
     * The current logger to use.
     */
    private ILogger m_logger;

    /**
     * Client object responsible for communication with the driver.
     */
    private AJClient m_client;

    /**
     * Filled once by initMetadata during construction and only iterated after that.
     */
    private List<AJColumnMetadata> m_columnMetadataList = new ArrayList<AJColumnMetadata>();
    private ListIterator<AJColumnMetadata> m_columnMetadataIterator;
    /**
     * Null until the first successful moveToNextRow. getMetadata dereferences it for every tag
     * that reads column data.
     */
    private AJColumnMetadata m_currentColumnMetadata;

    public AJColumnsMetadataSource(final ILogger logger,
                                   final AJClient client,
                                   final ArrayList<IFilter> filterTags,
                                   final String catalog,
                                   final String schema,
                                   final String table) throws ErrorException {
        LogUtilities.logFunctionEntrance(logger, client, filterTags);

        m_logger = logger;
        m_client = client;

        // Filtered metadata
        StringWrapperFilter schemaNameFilter = null, tableNameFilter = null, columnNameFilter = null;
        // Filters whose tag is not schema, table or column are ignored. If two filters share a
        // tag, the later one wins, and an absent tag leaves its filter null.
        for (IFilter filter : filterTags) {
            switch (filter.getColumnTag()) {
                case SCHEMA_NAME:
                    schemaNameFilter = new StringWrapperFilter(filter);
                    break;
                case TABLE_NAME:
                    tableNameFilter = new StringWrapperFilter(filter);
                    break;
                case COLUMN_NAME:
                    columnNameFilter = new StringWrapperFilter(filter);
                    break;
                default:
                    break;
            }
        }

        // Both the plain names and the wrapper filters are passed, because initMetadata uses the
        // names to choose a lookup path and the wrappers to match results.
        initMetadata(catalog, schema, table, schemaNameFilter, tableNameFilter, columnNameFilter);
    }

    @Override
    public void close() {
        LogUtilities.logFunctionEntrance(m_logger);
        try {
            closeCursor();
        } catch (ErrorException e) {
            // no clean up is required.
        }
    }

    /**
     *  Prepare for closing the cursor.
     */
    @Override
    public void closeCursor() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);

        // No Operation
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag tag,
                               long outputBufferOffsetPosition,
                               long outputBufferOffset,
                               DataWrapper outputBuffer) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, tag, outputBufferOffsetPosition, outputBufferOffset);

        switch (tag) {
            case SCHEMA_NAME:
                return DSITypeUtilities.outputVarCharStringData(m_currentColumnMetadata.m_schemaName, outputBuffer,
                        outputBufferOffsetPosition, outputBufferOffset);
            case TABLE_NAME:
                return DSITypeUtilities.outputVarCharStringData(m_currentColumnMetadata.m_tableName, outputBuffer,
                        outputBufferOffsetPosition, outputBufferOffset);
            case COLUMN_NAME:
                return DSITypeUtilities.outputVarCharStringData(m_currentColumnMetadata.m_columnName, outputBuffer,
                        outputBufferOffsetPosition, outputBufferOffset);
            case CATALOG_NAME:
                return DSITypeUtilities.outputVarCharStringData(m_currentColumnMetadata.m_catalogName, outputBuffer,
                        outputBufferOffsetPosition, outputBufferOffset);

            case DATA_TYPE:
                outputBuffer.setInteger(m_currentColumnMetadata.m_sqlDataType); // Concise Type ID
                return false;

            case DATA_TYPE_NAME:
                return DSITypeUtilities.outputVarCharStringData(m_currentColumnMetadata.m_typeName, outputBuffer,
                        outputBufferOffsetPosition, outputBufferOffset);

            case COLUMN_SIZE:
                outputBuffer.setInteger(AJMetadataHelperUtilities.getColumnSize(m_currentColumnMetadata.m_sqlDataType, m_currentColumnMetadata.m_decimalPrecision,
                        m_currentColumnMetadata.m_characterColumnLength, m_currentColumnMetadata.m_binaryColumnLength));
                return false;

            case BUFFER_LENGTH:
                outputBuffer.setInteger(AJMetadataHelperUtilities.getBufferLength(m_currentColumnMetadata.m_sqlDataType, m_currentColumnMetadata.m_decimalPrecision,
                        m_currentColumnMetadata.m_characterColumnLength, m_currentColumnMetadata.m_binaryColumnLength));

                return false;

            case DECIMAL_DIGITS:
                // Scale is only used for real numbers
                if (TypeUtilities.isExactNumericType(m_currentColumnMetadata.m_sqlDataType)) {
                    // Exact numeric types report their scale. Time types report 3 fractional
                    // digits of seconds, i.e. milliseconds.
                    outputBuffer.setInteger(m_currentColumnMetadata.m_decimalScale);
                } else  if (TypeUtilities.isTimeType(m_currentColumnMetadata.m_sqlDataType)) {
                    // For time types the decimal digits represents the number of digits to the right of the decimal point for seconds in the time or timestamp data type.
                    outputBuffer.setInteger(3);
                } else {
                    // All other types have no decimal digits and report NULL.
                    outputBuffer.setNull(java.sql.Types.INTEGER);
                }
                return false;
            case NUM_PREC_RADIX: // NULL when the type has no radix
                // The concise type is narrowed to short because the helper takes a short. A radix
                // of 0 means the type has none.
                int numPrecRadix = TypeUtilities.getNumPrecRadix((short)m_currentColumnMetadata.m_sqlDataType);
                if (0 == numPrecRadix) {
                    outputBuffer.setNull(java.sql.Types.INTEGER);
                } else {
                    outputBuffer.setInteger(numPrecRadix);
                }

                return false;
            case NULLABLE: // All columns are reported as nullable
                outputBuffer.setInteger(java.sql.DatabaseMetaData.columnNullable);
                return false;
            case REMARKS:
                return DSITypeUtilities.outputVarCharStringData(m_currentColumnMetadata.m_remarks, outputBuffer,
                        outputBufferOffsetPosition, outputBufferOffset);
            case COLUMN_DEF:
                // Column default value is always NULL.
                outputBuffer.setNull(java.sql.Types.VARCHAR);
                return false;
            case SQL_DATA_TYPE: // Verbose type derived from the concise type
                outputBuffer.setInteger(TypeUtilities.getVerboseTypeFromConciseType(m_currentColumnMetadata.m_sqlDataType));
                return false;

            case SQL_DATETIME_SUB:
                // An interval code of 0 means the type has no datetime or interval subcode, so
                // NULL is reported.
                short intervalCode = TypeUtilities.getIntervalCodeFromConciseType(m_currentColumnMetadata.m_sqlDataType);
                if (0 == intervalCode) {
                    outputBuffer.setNull(java.sql.Types.INTEGER);
                } else {
                    outputBuffer.setInteger(intervalCode);
                }
                return false;

            case CHAR_OCTET_LENGTH:
                // Maximum number of bytes in a column. The maximum octet length has been adjusted in some drivers to
                // accommodate variable-byte character encodings such as UTF-8. Applicable only to character data types.
                // Max column octet length for a UTF-8 encoded string is 4 times the length of the column.
                if (TypeUtilities.isCharacterType(m_currentColumnMetadata.m_sqlDataType)) {
                    // For example, a character column of length 255 reports 1020 bytes.
                    outputBuffer.setInteger(m_currentColumnMetadata.m_characterColumnLength * 4);
                } else {
                    outputBuffer.setNull(java.sql.Types.INTEGER);
                }
                return false;

            case ORDINAL_POSITION:
                // An integer returned from client describing column order.
                outputBuffer.setInteger(m_currentColumnMetadata.m_ordinalPosition);
                return false;
            case IS_NULLABLE:
                // Athena metadata does not include nullable type of column, but we know all columns are nullable.
                return DSITypeUtilities.outputVarCharStringData("YES", outputBuffer, outputBufferOffsetPosition, outputBufferOffset);
            // Always NULL.
            case USER_DATA_TYPE:
                outputBuffer.setNull(java.sql.Types.SMALLINT);
                return false;
            // Indicates whether this column is auto incrementing.
            case IS_AUTOINCREMENT:
                // Athena metadata does not include auto increasing value of column, so we use "" as return value.
                outputBuffer.setVarChar("");
                return false;
            // As with IS_AUTOINCREMENT, an empty string means JDBC getColumns reports the property
            // as unknown.
            case IS_GENERATEDCOLUMN:
                // Athena metadata does not include generated column information.
                outputBuffer.setVarChar("");
                return false;
            default:
                // Any tag not handled above is reported as an unknown metadata column.
                throw AJDriver.s_AJMessages.createGeneralException(AJMessageKey.METADATA_COLUMN_NOT_FOUND.name(),
                        new String[]{ tag.toString() });
        }
    }

    /**
     * Checks if there are more rows to be returned.
     * @return True if there are more rows to be returned.
     */
    @Override
    public boolean hasMoreRows() {
        LogUtilities.logFunctionEntrance(m_logger);
        return m_columnMetadataIterator.hasNext();
    }

    /**
     * Moves to the next row in the result set.
     * @return True if the cursor moved to another row.
     */
    @Override
    public boolean moveToNextRow() {
        LogUtilities.logFunctionEntrance(m_logger);
        if (hasMoreRows()) {
            // getMetadata reads this entry until the next successful move.
            m_currentColumnMetadata = m_columnMetadataIterator.next();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Set up: Metadata Iterators and get first set of metadata
     */
    private void initMetadata(String catalogNameFilter, String schemaNameFilter, String tableNameFilter,
                              StringWrapperFilter schemaNameStringWrapperFilter,
                              StringWrapperFilter tableNameStringWrapperFilter,
                              StringWrapperFilter columnNameStringWrapperFilter) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, catalogNameFilter, schemaNameStringWrapperFilter, tableNameStringWrapperFilter, columnNameStringWrapperFilter);

        // Collects catalog and schema pairs whose columns are fetched below.
        List<AJSchemaMetadata> schemaList = new ArrayList<>();

        // schema information is not provided
        if (null == schemaNameFilter || schemaNameFilter.isEmpty()) {

            List<AJSchemaMetadata> temp = new ArrayList<>();

            if(AJMetadataRetrievalMethod.GET_METADATA_FROM_PROXY_API == m_client.getMetadataRetrievalMethod()) {
                // search every catalog returned by the proxy API
                for(DataCatalogSummary catalogToSearch : m_client.getCatalogsWtihProxyApi()) {
                    // The catalog name filter may be null or empty here. It is passed to the
                    // helper next to each searched catalog.
                    AJMetadataHelperUtilities.getSchemasWithCatalogCheck(catalogToSearch.getCatalogName(), catalogNameFilter, m_client, temp);
                }
            }
            else {
                // Without the proxy API, only the default catalog is searched.
                AJMetadataHelperUtilities.getSchemasWithCatalogCheck("AwsDataCatalog", catalogNameFilter, m_client, temp);
            }

            //Filter based on schema
            for (AJSchemaMetadata schemaMetadata : temp){
                // Without an exact schema name, the wrapper filter decides which schemas are kept.
                if (schemaNameStringWrapperFilter.filter(schemaMetadata.m_schemaName)){
                    schemaList.add(schemaMetadata);
                }
            }
        } else {
            //if catalog is not provided, schemaNameFilter has a value thus it is a direct identifier
            if(null == catalogNameFilter || catalogNameFilter.isEmpty()){

                // With no catalog given, the proxy API path searches all catalogs and keeps
                // schemas matched by the wrapper filter. The other path assumes the default
                // catalog and takes the schema name literally.
                if(AJMetadataRetrievalMethod.GET_METADATA_FROM_PROXY_API == m_client.getMetadataRetrievalMethod()){

                    List<AJSchemaMetadata> temp = new ArrayList<AJSchemaMetadata>();

                    // search every catalog returned by the proxy API
                    for(DataCatalogSummary catalogToSearch : m_client.getCatalogsWtihProxyApi()){
                        AJMetadataHelperUtilities.getSchemasWithCatalogCheck(catalogToSearch.getCatalogName(), catalogNameFilter, m_client, temp);
                    }

                    //Filter based on schema
                    for (AJSchemaMetadata schemaMetadata : temp){
                        if (schemaNameStringWrapperFilter.filter(schemaMetadata.m_schemaName)){
                            schemaList.add(schemaMetadata);
                        }
                    }

                } else {
                    // Athena SDK, catalog provided is default
                    schemaList.add(new AJSchemaMetadata("AwsDataCatalog", schemaNameFilter));
                }
            }else{
                // User provide both catalog and schema information
                schemaList.add(new AJSchemaMetadata(catalogNameFilter, schemaNameFilter));
            }
        }

        // With no table name, columns are fetched per schema using the table wrapper filter. An
        // empty schema list makes no calls and leaves the result empty.
        if (null == tableNameFilter || tableNameFilter.isEmpty() || schemaList.isEmpty()){
            for (AJSchemaMetadata schemaMetadata : schemaList){
                    m_client.getColumnsMetadata(schemaMetadata.m_catalogName, schemaMetadata.m_schemaName,
                                  tableNameStringWrapperFilter, columnNameStringWrapperFilter,m_columnMetadataList);
            }
        }else{
            // A table name is given and schemaList is not empty: the table is looked up in each schema.
            for (AJSchemaMetadata schemaMetadata : schemaList){
                m_client.getColumnsMetadataForSpecificTable(schemaMetadata.m_catalogName, schemaMetadata.m_schemaName, tableNameFilter, tableNameStringWrapperFilter, columnNameStringWrapperFilter, m_columnMetadataList);
            }
        }
        // Created after all fetches finish, so the list is not modified while it is iterated.
        m_columnMetadataIterator = m_columnMetadataList.listIterator(0);
    }
}
