// Stand-in for the cloud SQL query service (not the real one): an HTTP server on 127.0.0.1 that speaks
// the SDK client's JSON protocol and answers from H2 databases in memory, one per catalog.
package com.brameto.athena.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Operations: ListDataCatalogs, ListDatabases, ListTableMetadata, GetTableMetadata,
 * StartQueryExecution, GetQueryExecution and GetQueryResultsStream. A catalog's database is made when
 * a query first names the catalog; its schemas are the catalog's databases. Names are in lower case.
 */
public class QueryServiceStandIn
{
    private static final ObjectMapper s_mapper = new ObjectMapper();
    private static final int s_pageSize = 50;

    private final HttpServer m_server;
    private final String m_urlPrefix = "jdbc:h2:mem:qs" + UUID.randomUUID() + "_";

    /**
     * Catalog names as first given, by their lower case.
     */
    private final Map<String, String> m_catalogs = new ConcurrentHashMap<String, String>();
    private final Map<String, Query> m_queries = new ConcurrentHashMap<String, Query>();

    /**
     * A query that ran, with its result as text.
     */
    private static class Query
    {
        String m_state = "SUCCEEDED";
        String m_reason;
        boolean m_hasHeaderRow;
        ArrayNode m_columns = s_mapper.createArrayNode();
        List<String> m_labels = new ArrayList<String>();
        List<List<String>> m_rows = new ArrayList<List<String>>();
    }

    public QueryServiceStandIn(int port) throws IOException
    {
        m_catalogs.put("awsdatacatalog", "AwsDataCatalog");
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_server.createContext("/", this::handle);
        m_server.setExecutor(Executors.newCachedThreadPool());
        m_server.start();
    }

    public static void main(String[] args) throws IOException
    {
        QueryServiceStandIn service = new QueryServiceStandIn(Integer.parseInt(args[0]));
        System.out.println("Query service stand-in on http://127.0.0.1:" + service.getPort());
    }

    public int getPort()
    {
        return m_server.getAddress().getPort();
    }

    public void stop()
    {
        m_server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
        String operation = target.substring(target.indexOf('.') + 1);
        int status = 200;
        byte[] answer;
        try
        {
            JsonNode request = s_mapper.readTree(exchange.getRequestBody());
            answer = "GetQueryResultsStream".equals(operation)
                ? stream(request).getBytes(StandardCharsets.UTF_8)
                : s_mapper.writeValueAsBytes(answer(operation, request));
        }
        catch (Exception e)
        {
            status = 400;
            answer = s_mapper.writeValueAsBytes(s_mapper.createObjectNode()
                .put("__type", (e instanceof NoSuchElementException) ? "MetadataException" : "InvalidRequestException")
                .put("Message", String.valueOf(e.getMessage())));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private ObjectNode answer(String operation, JsonNode request) throws SQLException
    {
        String catalog = request.path("CatalogName").asText(null);
        String database = request.path("DatabaseName").asText(null);
        switch (operation)
        {
            case "ListDataCatalogs":
            {
                ArrayNode catalogs = s_mapper.createArrayNode();
                m_catalogs.values().stream().sorted().forEach(name ->
                    catalogs.addObject().put("CatalogName", name).put("Type", "GLUE"));
                return page("DataCatalogsSummary", catalogs, request);
            }
            case "ListDatabases":
            {
                ArrayNode databases = s_mapper.createArrayNode();
                try (Connection connection = connect(catalog, false);
                     ResultSet schemas = connection.getMetaData().getSchemas())
                {
                    while (schemas.next())
                    {
                        if (!"information_schema".equals(schemas.getString("TABLE_SCHEM")))
                        {
                            databases.addObject().put("Name", schemas.getString("TABLE_SCHEM"));
                        }
                    }
                }
                return page("DatabaseList", databases, request);
            }
            case "ListTableMetadata":
                return page("TableMetadataList", tables(catalog, database, null), request);
            case "GetTableMetadata":
            {
                String table = request.path("TableName").asText();
                ArrayNode tables = tables(catalog, database, table);
                if (tables.isEmpty())
                {
                    throw new NoSuchElementException("Table not found: " + database + "." + table);
                }
                ObjectNode result = s_mapper.createObjectNode();
                result.set("TableMetadata", tables.get(0));
                return result;
            }
            case "StartQueryExecution":
            {
                String id = UUID.randomUUID().toString();
                // The query runs to its end inside StartQueryExecution, so a stored query is only
                // ever SUCCEEDED or FAILED. The real service returns at once and reports QUEUED
                // and RUNNING until the query finishes.
                m_queries.put(id, run(request));
                return s_mapper.createObjectNode().put("QueryExecutionId", id);
            }
            case "GetQueryExecution":
            {
                String id = request.path("QueryExecutionId").asText();
                Query query = getQuery(id);
                ObjectNode result = s_mapper.createObjectNode();
                ObjectNode execution = result.putObject("QueryExecution").put("QueryExecutionId", id);
                execution.putObject("Status").put("State", query.m_state).put("StateChangeReason", query.m_reason);
                return result;
            }
            default:
                throw new IllegalArgumentException("Unknown operation " + operation);
        }
    }

    /**
     * Opens the catalog's H2 database; only a query makes a catalog that is not there yet.
     */
    private Connection connect(String catalog, boolean create) throws SQLException
    {
        String name = (null == catalog) ? "AwsDataCatalog" : catalog;
        String key = name.toLowerCase();
        if (create)
        {
            // A query that names an unknown catalog makes that catalog here and gets an empty
            // database. The real service fails such a query. The list and metadata operations
            // still reject an unknown catalog, because they connect without create.
            m_catalogs.putIfAbsent(key, name);
        }
        else if (!m_catalogs.containsKey(key))
        {
            throw new IllegalArgumentException("Catalog not found: " + name);
        }
        return DriverManager.getConnection(m_urlPrefix + key + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE");
    }

    private Query run(JsonNode request)
    {
        Query query = new Query();
        String sql = request.path("QueryString").asText();
        query.m_hasHeaderRow = sql.trim().matches("(?is)(SELECT|VALUES|WITH)\\b.*");
        JsonNode context = request.path("QueryExecutionContext");
        try (Connection connection = connect(context.path("Catalog").asText(null), true);
             Statement statement = connection.createStatement())
        {
            if (context.hasNonNull("Database"))
            {
                connection.setSchema(context.get("Database").asText());
            }
            if (statement.execute(sql))
            {
                ResultSet resultSet = statement.getResultSet();
                ResultSetMetaData metadata = resultSet.getMetaData();
                for (int i = 1; i <= metadata.getColumnCount(); i++)
                {
                    query.m_labels.add(metadata.getColumnLabel(i));
                    query.m_columns.addObject().put("Name", metadata.getColumnName(i)).put("Label", metadata.getColumnLabel(i))
                        .put("Type", typeName(metadata.getColumnType(i), metadata.getPrecision(i), metadata.getScale(i)))
                        .put("Precision", metadata.getPrecision(i)).put("Scale", metadata.getScale(i));
                }
                while (resultSet.next())
                {
                    List<String> row = new ArrayList<String>();
                    for (int i = 1; i <= metadata.getColumnCount(); i++)
                    {
                        row.add(resultSet.getString(i));
                    }
                    query.m_rows.add(row);
                }
            }
            else
            {
                // A statement without a result set answers its update count.
                query.m_labels.add("rows");
                query.m_columns.addObject().put("Name", "rows").put("Label", "rows").put("Type", "bigint")
                    .put("Precision", 19).put("Scale", 0);
                query.m_rows.add(List.of(String.valueOf(statement.getUpdateCount())));
            }
        }
        catch (SQLException e)
        {
            query.m_state = "FAILED";
            query.m_reason = e.getMessage();
        }
        return query;
    }

    /**
     * One page of a query's result as lines: the metadata on the first page only, the header row on
     * every page of a SELECT, VALUES or WITH query, the rows, and the next page's token when rows are left.
     */
    private String stream(JsonNode request)
    {
        Query query = getQuery(request.path("QueryExecutionId").asText());
        if (!"SUCCEEDED".equals(query.m_state))
        {
            throw new IllegalArgumentException("Query has no results: " + query.m_reason);
        }
        int offset = offset(request);
        int end = Math.min(query.m_rows.size(), offset + request.path("MaxResults").asInt(1000));
        StringBuilder lines = new StringBuilder();
        if (0 == offset)
        {
            ObjectNode metadata = s_mapper.createObjectNode();
            metadata.set("ColumnInfo", query.m_columns);
            lines.append(metadata).append('\n');
        }
        if (query.m_hasHeaderRow)
        {
            lines.append(row(query.m_labels)).append('\n');
        }
        for (List<String> values : query.m_rows.subList(offset, end))
        {
            lines.append(row(values)).append('\n');
        }
        if (end < query.m_rows.size())
        {
            lines.append("page-").append(end).append('\n');
        }
        return lines.toString();
    }

    private Query getQuery(String id)
    {
        Query query = m_queries.get(id);
        if (null == query)
        {
            throw new IllegalArgumentException("Query not found: " + id);
        }
        return query;
    }

    private static ObjectNode row(List<String> values)
    {
        ObjectNode row = s_mapper.createObjectNode();
        ArrayNode data = row.putArray("Data");
        for (String value : values)
        {
            // SQL NULL is an empty datum.
            ObjectNode datum = data.addObject();
            if (null != value)
            {
                datum.put("VarCharValue", value);
            }
        }
        return row;
    }

    /**
     * The tables of a database, with their columns, the name given or all.
     */
    private ArrayNode tables(String catalog, String database, String tableName) throws SQLException
    {
        ArrayNode tables = s_mapper.createArrayNode();
        try (Connection connection = connect(catalog, false))
        {
            DatabaseMetaData metadata = connection.getMetaData();
            try (ResultSet tableRows = metadata.getTables(null, database, null, null))
            {
                while (tableRows.next())
                {
                    String name = tableRows.getString("TABLE_NAME");
                    if (null != tableName && !tableName.equals(name))
                    {
                        continue;
                    }
                    ObjectNode table = tables.addObject().put("Name", name)
                        .put("TableType", "VIEW".equals(tableRows.getString("TABLE_TYPE")) ? "VIRTUAL_VIEW" : "EXTERNAL_TABLE");
                    table.putObject("Parameters").put("comment", tableRows.getString("REMARKS"));
                    ArrayNode columns = table.putArray("Columns");
                    try (ResultSet columnRows = metadata.getColumns(null, database, name, null))
                    {
                        while (columnRows.next())
                        {
                            columns.addObject().put("Name", columnRows.getString("COLUMN_NAME"))
                                .put("Type", typeName(columnRows.getInt("DATA_TYPE"), columnRows.getInt("COLUMN_SIZE"),
                                    columnRows.getInt("DECIMAL_DIGITS")))
                                .put("Comment", columnRows.getString("REMARKS"));
                        }
                    }
                }
            }
        }
        return tables;
    }

    /**
     * The service's name of a JDBC type.
     */
    private static String typeName(int type, int precision, int scale)
    {
        switch (type)
        {
            case Types.BOOLEAN:
            case Types.BIT:
                return "boolean";
            case Types.TINYINT:
                return "tinyint";
            case Types.SMALLINT:
                return "smallint";
            case Types.INTEGER:
                return "integer";
            case Types.BIGINT:
                return "bigint";
            case Types.REAL:
                return "float";
            case Types.FLOAT:
            case Types.DOUBLE:
                return "double";
            case Types.DECIMAL:
            case Types.NUMERIC:
                return "decimal(" + precision + "," + scale + ")";
            case Types.CHAR:
                return "char(" + precision + ")";
            case Types.VARCHAR:
                // H2's longest VARCHAR is its VARCHAR without a length.
                return (precision < 1000000000) ? "varchar(" + precision + ")" : "varchar";
            case Types.BINARY:
            case Types.VARBINARY:
                return "varbinary";
            case Types.DATE:
                return "date";
            case Types.TIMESTAMP:
                return "timestamp";
            case Types.ARRAY:
                return "array<varchar>";
            default:
                return "varchar";
        }
    }

    /**
     * A list operation's page, from the request's NextToken on, MaxResults long.
     */
    private static ObjectNode page(String field, ArrayNode items, JsonNode request)
    {
        int offset = offset(request);
        int end = Math.min(items.size(), offset + request.path("MaxResults").asInt(s_pageSize));
        ObjectNode result = s_mapper.createObjectNode();
        ArrayNode page = result.putArray(field);
        for (int i = offset; i < end; i++)
        {
            page.add(items.get(i));
        }
        if (end < items.size())
        {
            // The token is the readable "page-N", the index of the next item, which offset parses
            // back. The real service's tokens are opaque strings.
            result.put("NextToken", "page-" + end);
        }
        return result;
    }

    /**
     * The row a NextToken "page-N" starts at; 0 without a token.
     */
    private static int offset(JsonNode request)
    {
        String token = request.path("NextToken").asText("");
        return token.isEmpty() ? 0 : Integer.parseInt(token.substring("page-".length()));
    }
}
