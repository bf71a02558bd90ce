/*
 * Tests the three metadata sources against a QueryServiceStandIn with two catalogs. AwsDataCatalog
 * holds schema s1 with two tables and a view, and sales holds east.orders. The two shared clients
 * differ only in MetadataRetrievalMethod: the default one lists every catalog, while
 * DefaultCatalog confines listings to AwsDataCatalog. Patterns go in as SearchPatternFilter lists,
 * and each source is drained row by row into pipe-joined strings of the requested tags.
 */
package com.brameto.athena.athena.dataengine.metadata;

import com.brameto.athena.TestService;
import com.brameto.athena.athena.api.AJClient;
import com.brameto.athena.athena.exceptions.AJMessageKey;
import com.brameto.athena.dsi.dataengine.filters.IFilter;
import com.brameto.athena.dsi.dataengine.filters.SearchPatternFilter;
import com.brameto.athena.dsi.dataengine.interfaces.IMetadataSource;
import com.brameto.athena.dsi.dataengine.utilities.DataWrapper;
import com.brameto.athena.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.athena.service.QueryServiceStandIn;
import com.brameto.athena.support.exceptions.ErrorException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import static com.brameto.athena.dsi.dataengine.utilities.MetadataSourceColumnTag.*;
import static org.junit.jupiter.api.Assertions.*;

class AJMetadataSourcesTest
{
    private static QueryServiceStandIn s_service;
    private static AJClient s_proxyClient;
    private static AJClient s_defaultCatalogClient;

    @BeforeAll
    static void start() throws Exception
    {
        s_service = new QueryServiceStandIn(0);
        // This connection sets no catalog, so these objects land in AwsDataCatalog, as the
        // expected rows show. The comment on items later appears as REMARKS.
        TestService.run(TestService.connect(s_service), "CREATE SCHEMA s1",
            "CREATE TABLE s1.items (id INTEGER COMMENT 'item id', total BIGINT, ratio DOUBLE, price DECIMAL(10,2),"
                + " name VARCHAR(20), born DATE, seen TIMESTAMP)",
            "COMMENT ON TABLE s1.items IS 'all items'", "CREATE TABLE s1.item_2 (id INT)",
            "CREATE VIEW s1.cheap AS SELECT id FROM s1.items");
        // The Catalog setting sends these statements to the sales catalog, so east.orders exists
        // only there.
        TestService.run(TestService.connect(s_service, "Catalog", "sales"), "CREATE SCHEMA east",
            "CREATE TABLE east.orders (id INT)");
        s_proxyClient = TestService.connect(s_service).getClient();
        // DefaultCatalog confines listings to AwsDataCatalog, as the expected rows below show.
        s_defaultCatalogClient = TestService.connect(s_service, "MetadataRetrievalMethod", "DefaultCatalog").getClient();
    }

    @AfterAll
    static void stop()
    {
        s_service.stop();
    }

    private static ArrayList<IFilter> filters(String schemaPattern, String tablePattern, String columnPattern)
    {
        // A null pattern makes its filter match every value, so a null argument leaves that column
        // unfiltered.
        return new ArrayList<IFilter>(List.of(new SearchPatternFilter(SCHEMA_NAME, schemaPattern),
            new SearchPatternFilter(TABLE_NAME, tablePattern), new SearchPatternFilter(COLUMN_NAME, columnPattern)));
    }

    /**
     * The source's rows, each as the values of the tags joined by |.
     */
    private static List<String> rows(IMetadataSource source, MetadataSourceColumnTag... tags) throws ErrorException
    {
        List<String> rows = new ArrayList<String>();
        DataWrapper value = new DataWrapper();
        while (source.moveToNextRow())
        {
            StringJoiner row = new StringJoiner("|");
            for (MetadataSourceColumnTag tag : tags)
            {
                source.getMetadata(tag, 0, Long.MAX_VALUE, value);
                // A missing value shows as null, as in the REMARKS of a table with no comment.
                row.add(String.valueOf(value.getObject()));
            }
            rows.add(row.toString());
        }
        return rows;
    }

    @Test
    void schemasByRetrievalMethod() throws Exception
    {
        // The default client lists every catalog, and each catalog has a public schema besides the
        // ones created above.
        assertEquals(List.of("AwsDataCatalog|public", "AwsDataCatalog|s1", "sales|east", "sales|public"),
            rows(new AJCatalogSchemaOnlyMetadataSource(null, s_proxyClient, null, null), CATALOG_NAME, SCHEMA_NAME));
        assertEquals(List.of("AwsDataCatalog|public", "AwsDataCatalog|s1"),
            rows(new AJCatalogSchemaOnlyMetadataSource(null, s_defaultCatalogClient, null, null), CATALOG_NAME, SCHEMA_NAME));
        // Passing both a catalog and a schema narrows the listing to exactly sales.east.
        assertEquals(List.of("sales|east"),
            rows(new AJCatalogSchemaOnlyMetadataSource(null, s_proxyClient, "sales", "east"), CATALOG_NAME, SCHEMA_NAME));
    }

    @Test
    void tablesByPatternAndCatalog() throws Exception
    {
        MetadataSourceColumnTag[] tags = {CATALOG_NAME, SCHEMA_NAME, TABLE_NAME, TABLE_TYPE, REMARKS};
        // The pattern s_ matches only s1. The expected order lists the tables item_2 and items
        // before the view cheap.
        assertEquals(List.of("AwsDataCatalog|s1|item_2|TABLE|null", "AwsDataCatalog|s1|items|TABLE|all items",
                "AwsDataCatalog|s1|cheap|VIEW|null"),
            rows(new AJTablesMetadataSource(null, s_proxyClient, filters("s_", "%", null), null, null), tags));
        // The pattern item_ needs exactly one more character, so the five-letter items matches and
        // the six-letter item_2 does not.
        assertEquals(List.of("AwsDataCatalog|s1|items|TABLE|all items"),
            rows(new AJTablesMetadataSource(null, s_defaultCatalogClient, filters(null, "item_", null), null, null), tags));
        // Naming the sales catalog with % patterns yields only that catalog's table.
        assertEquals(List.of("sales|east|orders|TABLE|null"),
            rows(new AJTablesMetadataSource(null, s_proxyClient, filters("%", "%", null), "sales", null), tags));
    }

    @Test
    void columnsWithTheirTypes() throws Exception
    {
        MetadataSourceColumnTag[] tags = {COLUMN_NAME, DATA_TYPE, DATA_TYPE_NAME, COLUMN_SIZE, BUFFER_LENGTH,
            DECIMAL_DIGITS, NUM_PREC_RADIX, CHAR_OCTET_LENGTH, ORDINAL_POSITION, REMARKS};
        // Sizes follow getColumnSize and getBufferLength: decimal(10,2) gives 10 and 12, and
        // timestamp gives 23 and 16. The radix is 10 for exact numbers and 2 for double, and
        // varchar(20) has 80 octets, four per character.
        List<String> items = List.of(
            "id|4|integer|10|4|0|10|null|1|item id",
            "total|-5|bigint|19|8|0|10|null|2|null",
            "ratio|8|double|15|8|null|2|null|3|null",
            "price|3|decimal(10,2)|10|12|2|10|null|4|null",
            "name|12|varchar(20)|20|20|null|null|80|5|null",
            "born|91|date|10|6|null|null|null|6|null",
            "seen|93|timestamp|23|16|3|null|null|7|null");
        assertEquals(items,
            rows(new AJColumnsMetadataSource(null, s_proxyClient, filters("s1", "items", null), null, "s1", "items"), tags));
        // The column pattern i_ matches only id, and the table pattern item% matches both s1
        // tables; the DefaultCatalog client never reaches sales.
        assertEquals(List.of("id|item_2", "id|items"),
            rows(new AJColumnsMetadataSource(null, s_defaultCatalogClient, filters(null, "item%", "i_"), null, null, null),
                COLUMN_NAME, TABLE_NAME));
        // A table that does not exist yields no rows rather than an error.
        assertEquals(List.of(),
            rows(new AJColumnsMetadataSource(null, s_proxyClient, filters(null, null, null), "AwsDataCatalog", "s1", "nothing")));
        // With no catalog or schema given, the table name alone finds orders in sales.east.
        assertEquals(List.of("sales|east|id"), rows(new AJColumnsMetadataSource(null, s_proxyClient,
            filters(null, "orders", null), null, null, "orders"), CATALOG_NAME, SCHEMA_NAME, COLUMN_NAME));
    }

    @Test
    void unservedTagIsAnError() throws Exception
    {
        // Each source is paired by index with a tag it does not serve.
        IMetadataSource[] sources = {
            new AJCatalogSchemaOnlyMetadataSource(null, s_proxyClient, null, null),
            new AJTablesMetadataSource(null, s_proxyClient, filters(null, null, null), null, null),
            new AJColumnsMetadataSource(null, s_proxyClient, filters("s1", "items", null), null, "s1", "items")};
        MetadataSourceColumnTag[] unserved = {TABLE_NAME, COLUMN_NAME, TABLE_TYPE};
        for (int i = 0; i < sources.length; i++)
        {
            // Advancing first shows that each source has a row, so the failure below comes from
            // the tag.
            assertTrue(sources[i].moveToNextRow());
            MetadataSourceColumnTag tag = unserved[i];
            IMetadataSource source = sources[i];
            ErrorException e = assertThrows(ErrorException.class,
                () -> source.getMetadata(tag, 0, Long.MAX_VALUE, new DataWrapper()));
            // The failure must carry METADATA_COLUMN_NOT_FOUND with the tag's name as its first
            // parameter, not just any ErrorException.
            assertEquals(AJMessageKey.METADATA_COLUMN_NOT_FOUND.name(), e.getKey());
            assertEquals(tag.name(), e.getMessageParams()[0]);
        }
    }
}
