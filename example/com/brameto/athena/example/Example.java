// Example that does the host's part: connects, runs SQL through the project's statement, and reads the
// schema, table and column rows of each catalog through the metadata sources.
package com.brameto.athena.example;

import com.amazonaws.services.athena.model.ColumnInfo;
import com.amazonaws.services.athena.model.DataCatalogSummary;
import com.brameto.athena.athena.api.AJClient;
import com.brameto.athena.athena.core.AJConnection;
import com.brameto.athena.athena.core.AJStatement;
import com.brameto.athena.athena.dataengine.AJStreamResultSet;
import com.brameto.athena.athena.dataengine.metadata.AJCatalogSchemaOnlyMetadataSource;
import com.brameto.athena.athena.dataengine.metadata.AJColumnsMetadataSource;
import com.brameto.athena.athena.dataengine.metadata.AJTablesMetadataSource;
import com.brameto.athena.athena.jdbc42.AJ42Statement;
import com.brameto.athena.dsi.dataengine.filters.IFilter;
import com.brameto.athena.dsi.dataengine.filters.SearchPatternFilter;
import com.brameto.athena.dsi.dataengine.interfaces.IMetadataSource;
import com.brameto.athena.dsi.dataengine.utilities.DataWrapper;
import com.brameto.athena.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.athena.jdbc.common.SConnection;

import java.util.ArrayList;
import java.util.Properties;

import static com.brameto.athena.dsi.dataengine.utilities.MetadataSourceColumnTag.*;

public class Example
{
    /**
     * Arguments: the service endpoint, then SQL statements.
     */
    public static void main(String[] args) throws Exception
    {
        // AJSettings reads these properties; any setting not given here, such as AwsRegion,
        // Catalog or RowsToFetchPerBlock, takes its default of us-east-1, AwsDataCatalog or 10000.
        Properties properties = new Properties();
        // args[0] becomes the Endpoint setting, so AJClient sends both its SDK calls and its
        // hand-signed stream requests to that address instead of building one from the region.
        properties.setProperty("Endpoint", args[0]);
        // Because User is set, AJClient uses these static credentials instead of the SDK's default
        // credential chain.
        properties.setProperty("User", "example");
        properties.setProperty("Password", "example");
        // The connection builds the settings and one client; every statement and metadata source
        // below shares that client.
        AJConnection connection = new AJConnection(null, properties);
        // Each argument after the endpoint runs as its own query, in order.
        for (int i = 1; i < args.length; i++)
        {
            // Each query gets a new statement; execute returns only after the service reports
            // success, so the result set can be read at once.
            AJStatement statement = new AJStatement(connection, null, null);
            // Here the JDBC-level wrapper is used only to print the query id and to be closed.
            AJ42Statement jdbcStatement = new AJ42Statement(statement, new SConnection(), 0);
            System.out.println("> " + args[i]);
            // A failed or canceled query throws here, and since main catches nothing the exception
            // ends the program.
            AJStreamResultSet resultSet = statement.execute(args[i]);
            StringBuilder line = new StringBuilder();
            // The header lists column labels in the same order that getData counts columns,
            // starting from 0.
            for (ColumnInfo column : resultSet.getColumns())
            {
                line.append(column.getLabel()).append(" | ");
            }
            System.out.println(line);
            // One buffer is reused for every value, and getData fills it in turn.
            DataWrapper value = new DataWrapper();
            // Each pass prints one row; the loop ends when moveToNextRow returns false.
            while (resultSet.moveToNextRow())
            {
                line.setLength(0);
                // Indexes run from 0 to one less than the number of ColumnInfo entries, which
                // matches the index that getData expects.
                for (int column = 0; column < resultSet.getColumns().size(); column++)
                {
                    resultSet.getData(column, value);
                    line.append(value.getObject()).append(" | ");
                }
                System.out.println(line);
            }
            System.out.println("query id: " + jdbcStatement.getQueryId());
            jdbcStatement.close();
        }

        // The metadata part reuses the connection's client, so the connection must still be open
        // here.
        AJClient client = connection.getClient();
        // The catalog list follows the service's paging tokens until none remain, and then each
        // catalog's schemas, tables and columns are printed in turn.
        for (DataCatalogSummary catalog : client.getCatalogsWtihProxyApi())
        {
            String name = catalog.getCatalogName();
            System.out.println("Schemas of " + name);
            // print reads each source row by row and then closes it; the tags passed choose which
            // fields appear on each line.
            print(new AJCatalogSchemaOnlyMetadataSource(null, client, name, null), CATALOG_NAME, SCHEMA_NAME);
            System.out.println("Tables of " + name);
            // With match-all filters on schema and table, the source lists every table in the
            // catalog.
            print(new AJTablesMetadataSource(null, client, filters(SCHEMA_NAME, TABLE_NAME), name, null),
                SCHEMA_NAME, TABLE_NAME, TABLE_TYPE, REMARKS);
            System.out.println("Columns of " + name);
            // A column-name filter is added to the schema and table ones, so every column of every
            // table is printed.
            print(new AJColumnsMetadataSource(null, client, filters(SCHEMA_NAME, TABLE_NAME, COLUMN_NAME), name, null, null),
                SCHEMA_NAME, TABLE_NAME, COLUMN_NAME, ORDINAL_POSITION, DATA_TYPE, DATA_TYPE_NAME, COLUMN_SIZE,
                DECIMAL_DIGITS, REMARKS);
        }
        // This shuts down the producer thread pool and the SDK client; the client must not be used
        // afterwards.
        connection.close();
    }

    /**
     * Filters that match all, as the host makes them from null search patterns.
     */
    private static ArrayList<IFilter> filters(MetadataSourceColumnTag... tags)
    {
        ArrayList<IFilter> filters = new ArrayList<IFilter>();
        for (MetadataSourceColumnTag tag : tags)
        {
            filters.add(new SearchPatternFilter(tag, null));
        }
        return filters;
    }

    /**
     * Prints each row as tag=value pairs in the order the tags are given, then closes the source;
     * a source with no rows prints nothing.
     */
    private static void print(IMetadataSource source, MetadataSourceColumnTag... tags) throws Exception
    {
        DataWrapper value = new DataWrapper();
        while (source.moveToNextRow())
        {
            StringBuilder line = new StringBuilder("  ");
            for (MetadataSourceColumnTag tag : tags)
            {
                // Offset 0 with length Long.MAX_VALUE asks for the value from its start with no
                // limit on its length.
                source.getMetadata(tag, 0, Long.MAX_VALUE, value);
                line.append(tag).append('=').append(value.getObject()).append(' ');
            }
            System.out.println(line);
        }
        // The source is closed only after its last row has been read.
        source.close();
    }
}
