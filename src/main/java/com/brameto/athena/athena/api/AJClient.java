/*
 * Wraps the AWS SDK Athena client with the driver's settings. It lists catalogs, databases, tables
 * and columns for the metadata sources, starts a query and polls until it finishes, and fetches
 * result pages through a hand-signed HTTP stream request. Every SDK call goes through call, which
 * turns an AmazonClientException into an ErrorException, and each listing follows next tokens
 * until the service returns none. A query's state lives in an AJExecutionContext: startQuery sets
 * the id that waitForQuery, fetchStreamResults and the cancel check read later, so startQuery must
 * run first.
 */
package com.brameto.athena.athena.api;

import com.amazonaws.AmazonClientException;
import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.services.athena.AmazonAthena;
import com.amazonaws.services.athena.AmazonAthenaClientBuilder;
import com.amazonaws.services.athena.model.Column;
import com.amazonaws.services.athena.model.DataCatalogSummary;
import com.amazonaws.services.athena.model.Database;
import com.amazonaws.services.athena.model.GetQueryExecutionRequest;
import com.amazonaws.services.athena.model.GetTableMetadataRequest;
import com.amazonaws.services.athena.model.ListDataCatalogsRequest;
import com.amazonaws.services.athena.model.ListDataCatalogsResult;
import com.amazonaws.services.athena.model.ListDatabasesRequest;
import com.amazonaws.services.athena.model.ListDatabasesResult;
import com.amazonaws.services.athena.model.ListTableMetadataRequest;
import com.amazonaws.services.athena.model.ListTableMetadataResult;
import com.amazonaws.services.athena.model.MetadataException;
import com.amazonaws.services.athena.model.QueryExecutionContext;
import com.amazonaws.services.athena.model.QueryExecutionStatus;
import com.amazonaws.services.athena.model.ResultConfiguration;
import com.amazonaws.services.athena.model.StartQueryExecutionRequest;
import com.amazonaws.services.athena.model.TableMetadata;
import com.brameto.athena.athena.AJMetadataRetrievalMethod;
import com.brameto.athena.athena.core.AJDriver;
import com.brameto.athena.athena.core.AJSettings;
import com.brameto.athena.athena.dataengine.metadata.AJColumnMetadata;
import com.brameto.athena.athena.dataengine.metadata.AJSchemaMetadata;
import com.brameto.athena.athena.dataengine.metadata.AJTableMetadata;
import com.brameto.athena.athena.exceptions.AJMessageKey;
import com.brameto.athena.dsi.exceptions.OperationCanceledException;
import com.brameto.athena.jdbc.utils.StringWrapperFilter;
import com.brameto.athena.support.ILogger;
import com.brameto.athena.support.LogUtilities;
import com.brameto.athena.support.exceptions.ErrorException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Client of the query service, built from the connection settings.
 */
public class AJClient
{
    /**
     * One mapper is shared by all clients and is used only to build the JSON body of the stream
     * request.
     */
    private static final ObjectMapper s_mapper = new ObjectMapper();

    private final ILogger m_logger;
    private final AJSettings m_settings;
    /**
     * The credentials are kept apart from the SDK client because fetchStreamResults signs its own
     * request with them.
     */
    private final AWSCredentialsProvider m_credentials;
    private final AmazonAthena m_athena;

    /**
     * Where the stream of results is asked for.
     */
    private final String m_endpoint;

    /**
     * The results of one stream call.
     */
    public static class AJStreamResult
    {
        private final InputStream m_results;

        public AJStreamResult(InputStream results)
        {
            m_results = results;
        }

        public InputStream getResults()
        {
            return m_results;
        }
    }

    public AJClient(ILogger logger, AJSettings settings)
    {
        LogUtilities.logFunctionEntrance(logger, settings.m_endpoint, settings.m_region);
        m_logger = logger;
        m_settings = settings;
        // A User setting selects static access-key credentials; without it, the SDK's default
        // provider chain supplies them.
        m_credentials = (null != settings.m_user)
            ? new AWSStaticCredentialsProvider(new BasicAWSCredentials(settings.m_user, settings.m_password))
            : DefaultAWSCredentialsProviderChain.getInstance();
        AmazonAthenaClientBuilder builder = AmazonAthenaClientBuilder.standard().withCredentials(m_credentials);
        // An explicit Endpoint is used for the SDK calls and the stream request alike, signed for
        // the configured region. Otherwise the SDK resolves the region itself, and the stream
        // address is built from the region name.
        if (null != settings.m_endpoint)
        {
            builder.withEndpointConfiguration(new EndpointConfiguration(settings.m_endpoint, settings.m_region));
            m_endpoint = settings.m_endpoint;
        }
        else
        {
            builder.withRegion(settings.m_region);
            m_endpoint = "https://athena." + settings.m_region + ".amazonaws.com";
        }
        m_athena = builder.build();
    }

    public AJMetadataRetrievalMethod getMetadataRetrievalMethod()
    {
        return m_settings.m_metadataRetrievalMethod;
    }

    /**
     * The first request carries a null token, each later request sends the token from the previous
     * page, and the loop stops when a page returns none; all pages are gathered into one list.
     */
    public List<DataCatalogSummary> getCatalogsWtihProxyApi() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        List<DataCatalogSummary> catalogs = new ArrayList<DataCatalogSummary>();
        String nextToken = null;
        do
        {
            ListDataCatalogsRequest request = new ListDataCatalogsRequest().withNextToken(nextToken);
            // The request is built inside the loop because the lambda captures it and so needs an
            // effectively final variable.
            ListDataCatalogsResult result = call(() -> m_athena.listDataCatalogs(request));
            catalogs.addAll(result.getDataCatalogsSummary());
            nextToken = result.getNextToken();
        } while (null != nextToken);
        return catalogs;
    }

    /**
     * Adds one AJSchemaMetadata per database in the catalog to the caller's list, paging as the
     * catalog listing does; the list is appended to, never cleared.
     */
    public void getSchemas(String catalog, List<AJSchemaMetadata> schemas) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog);
        String nextToken = null;
        do
        {
            ListDatabasesRequest request = new ListDatabasesRequest().withCatalogName(catalog).withNextToken(nextToken);
            ListDatabasesResult result = call(() -> m_athena.listDatabases(request));
            for (Database database : result.getDatabaseList())
            {
                schemas.add(new AJSchemaMetadata(catalog, database.getName()));
            }
            nextToken = result.getNextToken();
        } while (null != nextToken);
    }

    /**
     * Adds one row per table in the schema. The service type VIRTUAL_VIEW is reported as VIEW, and
     * any other type, including null, as TABLE. Remarks come from the comment parameter, or are
     * null when the table has no parameters.
     */
    public void getTablesMetadata(String catalog, String schema, List<AJTableMetadata> tables) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schema);
        for (TableMetadata table : listTableMetadata(catalog, schema))
        {
            tables.add(new AJTableMetadata(catalog, schema, table.getName(),
                "VIRTUAL_VIEW".equals(table.getTableType()) ? "VIEW" : "TABLE",
                (null == table.getParameters()) ? null : table.getParameters().get("comment")));
        }
    }

    /**
     * Every table in the schema is fetched; the filters do not narrow the service call, and
     * addColumns drops the tables and columns they reject.
     */
    public void getColumnsMetadata(String catalog, String schema, StringWrapperFilter tableFilter,
            StringWrapperFilter columnFilter, List<AJColumnMetadata> columns) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schema);
        for (TableMetadata table : listTableMetadata(catalog, schema))
        {
            addColumns(catalog, schema, table, tableFilter, columnFilter, columns);
        }
    }

    /**
     * Reads one table's columns; a table that does not exist gives no rows.
     */
    public void getColumnsMetadataForSpecificTable(String catalog, String schema, String table,
            StringWrapperFilter tableFilter, StringWrapperFilter columnFilter, List<AJColumnMetadata> columns)
            throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schema, table);
        GetTableMetadataRequest request = new GetTableMetadataRequest()
            .withCatalogName(catalog).withDatabaseName(schema).withTableName(table);
        // The lambda catches MetadataException before call can convert it, so a missing table
        // yields null instead of an error; any other client failure still becomes an
        // ErrorException.
        TableMetadata tableMetadata = call(() -> {
            try
            {
                return m_athena.getTableMetadata(request).getTableMetadata();
            }
            catch (MetadataException e)
            {
                // The table does not exist.
                return null;
            }
        });
        if (null == tableMetadata)
        {
            return;
        }
        // The table filter still applies here, so a table whose name it rejects gives no rows even
        // though it exists.
        addColumns(catalog, schema, tableMetadata, tableFilter, columnFilter, columns);
    }

    /**
     * Starts the query in the settings' catalog and database and keeps its id in the context.
     */
    public void startQuery(String sql, AJExecutionContext ctx) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, sql);
        // Every query runs in the Catalog and Schema settings; a null Schema leaves the database
        // unset in the request.
        StartQueryExecutionRequest request = new StartQueryExecutionRequest().withQueryString(sql)
            .withQueryExecutionContext(new QueryExecutionContext()
                .withCatalog(m_settings.m_catalog).withDatabase(m_settings.m_schema));
        // With no S3OutputLocation, the request carries no result configuration, and the service
        // decides where results go.
        if (null != m_settings.m_s3OutputLocation)
        {
            request.setResultConfiguration(new ResultConfiguration().withOutputLocation(m_settings.m_s3OutputLocation));
        }
        // The id is stored before any waiting so that later steps and the cancel message can name
        // the query.
        ctx.m_queryExecId = call(() -> m_athena.startQueryExecution(request)).getQueryExecutionId();
    }

    /**
     * Waits until the query has succeeded; a failed or canceled query gives an ErrorException with the
     * service's reason.
     */
    public void waitForQuery(AJExecutionContext ctx) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, ctx.m_queryExecId);
        GetQueryExecutionRequest request = new GetQueryExecutionRequest().withQueryExecutionId(ctx.m_queryExecId);
        // The loop polls every 100 ms and checks the cancel flag before each poll, so a cancel
        // takes effect within one sleep plus one service call.
        while (true)
        {
            checkCancelFlag(ctx);
            QueryExecutionStatus status = call(() -> m_athena.getQueryExecution(request)).getQueryExecution().getStatus();
            // Any other state, such as QUEUED or RUNNING, falls through to the sleep and polls
            // again.
            if ("SUCCEEDED".equals(status.getState()))
            {
                return;
            }
            if ("FAILED".equals(status.getState()) || "CANCELLED".equals(status.getState()))
            {
                // String.valueOf turns a missing reason into the text null instead of failing.
                throw AJDriver.s_AJMessages.createGeneralException(AJMessageKey.ATHENA_CLIENT_ERROR.name(),
                    String.valueOf(status.getStateChangeReason()));
            }
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                // An interrupt during the sleep ends the wait with an error naming the query id.
                throw AJDriver.s_AJMessages.createGeneralException(AJMessageKey.THREAD_INTERRUPTED_ERR.name(), ctx.m_queryExecId);
            }
        }
    }

    /**
     * Asks for one page of the query's results as a stream of lines: the page of m_nextToken, else
     * the page of m_retryNextToken, else the first.
     */
    public AJStreamResult fetchStreamResults(AJExecutionContext ctx) throws IOException
    {
        LogUtilities.logFunctionEntrance(m_logger, ctx.m_queryExecId, ctx.m_nextToken, ctx.m_retryNextToken);
        // The JSON body holds the query id, the resume token and RowsToFetchPerBlock as
        // MaxResults. For the first page both tokens are null, so NextToken is written as JSON
        // null.
        byte[] body = s_mapper.writeValueAsBytes(s_mapper.createObjectNode()
            .put("QueryExecutionId", ctx.m_queryExecId)
            .put("NextToken", (null != ctx.m_nextToken) ? ctx.m_nextToken : ctx.m_retryNextToken)
            .put("MaxResults", m_settings.m_rowsToFetchPerBlock));
        // The operation is sent as a raw AWS JSON 1.1 request: the X-Amz-Target header names it
        // and the body carries its parameters.
        DefaultRequest<Void> request = new DefaultRequest<Void>("athena");
        request.setHttpMethod(HttpMethodName.POST);
        request.setEndpoint(URI.create(m_endpoint));
        request.addHeader("X-Amz-Target", "AmazonAthena.GetQueryResultsStream");
        request.addHeader("Content-Type", "application/x-amz-json-1.1");
        request.setContent(new ByteArrayInputStream(body));
        // Signature Version 4 adds the date and Authorization headers to the request's header map,
        // computed over these exact body bytes; any later change to the body or headers would
        // invalidate the signature.
        AWS4Signer signer = new AWS4Signer();
        signer.setServiceName("athena");
        signer.setRegionName(m_settings.m_region);
        signer.sign(request, m_credentials.getCredentials());

        // The SDK does not execute the signed request; its headers are copied onto a plain
        // HttpURLConnection to the same endpoint, and the same body bytes are written so they
        // match the signature.
        HttpURLConnection connection = (HttpURLConnection) URI.create(m_endpoint).toURL().openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        request.getHeaders().forEach(connection::setRequestProperty);
        connection.getOutputStream().write(body);
        // The response body is handed over unread; for an error status, getInputStream throws an
        // IOException instead.
        return new AJStreamResult(connection.getInputStream());
    }

    /**
     * Throws once m_isCanceled is set; if the context has no id yet, the message shows the text
     * null.
     */
    public void checkCancelFlag(AJExecutionContext ctx) throws OperationCanceledException
    {
        if (ctx.m_isCanceled)
        {
            String queryId = String.valueOf(ctx.m_queryExecId);
            throw new OperationCanceledException(
                AJDriver.s_AJMessages.getMessage(AJMessageKey.QUERY_CANCELED_ERR.name(), queryId),
                AJMessageKey.QUERY_CANCELED_ERR.name(), queryId);
        }
    }

    /**
     * Throws the exception as an ErrorException whose first message parameter carries its message.
     */
    public void checkAndThrowException(Exception e, AJExecutionContext ctx) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, e, ctx.m_queryExecId);
        // An ErrorException passes through unchanged. Any other exception is wrapped with its
        // toString and the execution id, so an IOException becomes a detail such as
        // java.io.IOException: reason [Execution ID: id].
        if (e instanceof ErrorException)
        {
            throw (ErrorException) e;
        }
        throw AJDriver.s_AJMessages.createGeneralException(AJMessageKey.GENERAL_ERROR_WITH_DETAIL.name(),
            e + " [Execution ID: " + ctx.m_queryExecId + "]");
    }

    public void close()
    {
        // Shuts down the SDK client; no call may follow.
        m_athena.shutdown();
    }

    /**
     * Collects every page of the schema's tables before returning, so both table listing and
     * column listing see the whole schema.
     */
    private List<TableMetadata> listTableMetadata(String catalog, String schema) throws ErrorException
    {
        List<TableMetadata> tables = new ArrayList<TableMetadata>();
        String nextToken = null;
        do
        {
            ListTableMetadataRequest request = new ListTableMetadataRequest()
                .withCatalogName(catalog).withDatabaseName(schema).withNextToken(nextToken);
            ListTableMetadataResult result = call(() -> m_athena.listTableMetadata(request));
            tables.addAll(result.getTableMetadataList());
            nextToken = result.getNextToken();
        } while (null != nextToken);
        return tables;
    }

    private static void addColumns(String catalog, String schema, TableMetadata table, StringWrapperFilter tableFilter,
            StringWrapperFilter columnFilter, List<AJColumnMetadata> columns)
    {
        // A table the filter rejects adds no columns.
        if (!tableFilter.filter(table.getName()))
        {
            return;
        }
        // Partition keys follow the other columns.
        List<Column> tableColumns = new ArrayList<Column>(table.getColumns());
        // Partition keys are appended only when the service returned a list of them.
        if (null != table.getPartitionKeys())
        {
            tableColumns.addAll(table.getPartitionKeys());
        }
        // Ordinal positions count from 1 across all columns before filtering, so they stay fixed.
        // For example, with columns a and b and partition key p, a filter matching only p gives p
        // position 3.
        for (int i = 0; i < tableColumns.size(); i++)
        {
            if (columnFilter.filter(tableColumns.get(i).getName()))
            {
                columns.add(new AJColumnMetadata(catalog, schema, table.getName(), tableColumns.get(i), i + 1));
            }
        }
    }

    /**
     * Makes a service call; a failure becomes an ErrorException with the service's message.
     */
    private <T> T call(Supplier<T> serviceCall) throws ErrorException
    {
        // Only AmazonClientException and its subclasses, which include the service's own errors,
        // are converted; other runtime exceptions pass through.
        try
        {
            return serviceCall.get();
        }
        catch (AmazonClientException e)
        {
            throw AJDriver.s_AJMessages.createGeneralException(AJMessageKey.ATHENA_CLIENT_ERROR.name(), e.getMessage());
        }
    }
}
