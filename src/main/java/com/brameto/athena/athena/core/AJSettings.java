/*
 * Reads the connection properties once into public fields that the client, the connection and the
 * result sets read directly. Absent integer settings get defaults, and present ones are parsed
 * after trimming. A malformed integer or an unknown MetadataRetrievalMethod throws an
 * ErrorException naming the setting and its value. String settings are copied as given, with
 * defaults only for AwsRegion and Catalog.
 */
package com.brameto.athena.athena.core;

import com.brameto.athena.athena.AJMetadataRetrievalMethod;
import com.brameto.athena.athena.exceptions.AJMessageKey;
import com.brameto.athena.support.exceptions.ErrorException;

import java.util.Properties;

/**
 * Connection settings, read from the connection properties.
 */
public class AJSettings
{
    /**
     * Sent as MaxResults with each stream request; the default is 10000.
     */
    public int m_rowsToFetchPerBlock;
    /**
     * Parsed the same way as RowsToFetchPerBlock, with a default of 5.
     */
    public int m_maxStreamErrorRetry;
    public AJMetadataRetrievalMethod m_metadataRetrievalMethod;

    /**
     * The service endpoint; null for the region's own.
     */
    public String m_endpoint;
    public String m_region;

    /**
     * Access key and secret; with no User the SDK's default credentials are used.
     */
    public String m_user;
    public String m_password;

    public String m_catalog;

    /**
     * The database queries run in; null for the service's default.
     */
    public String m_schema;
    public String m_s3OutputLocation;

    public AJSettings(Properties properties) throws ErrorException
    {
        m_rowsToFetchPerBlock = getIntSetting(properties, "RowsToFetchPerBlock", 10000);
        m_maxStreamErrorRetry = getIntSetting(properties, "MaxStreamErrorRetry", 5);
        // Matching ignores case, so proxyapi or DEFAULTCATALOG is accepted; any other value,
        // including an empty one, throws.
        String method = properties.getProperty("MetadataRetrievalMethod", "ProxyAPI");
        if ("ProxyAPI".equalsIgnoreCase(method))
        {
            m_metadataRetrievalMethod = AJMetadataRetrievalMethod.GET_METADATA_FROM_PROXY_API;
        }
        else if ("DefaultCatalog".equalsIgnoreCase(method))
        {
            m_metadataRetrievalMethod = AJMetadataRetrievalMethod.GET_METADATA_FROM_DEFAULT_CATALOG;
        }
        else
        {
            throw AJDriver.s_AJMessages.createGeneralException(AJMessageKey.CONN_PROP_ERR.name(), "MetadataRetrievalMethod", method);
        }
        m_endpoint = properties.getProperty("Endpoint");
        // Without AwsRegion, us-east-1 is used both for the SDK client and for signing stream
        // requests.
        m_region = properties.getProperty("AwsRegion", "us-east-1");
        m_user = properties.getProperty("User");
        m_password = properties.getProperty("Password");
        // Every query's execution context uses this catalog.
        m_catalog = properties.getProperty("Catalog", "AwsDataCatalog");
        m_schema = properties.getProperty("Schema");
        m_s3OutputLocation = properties.getProperty("S3OutputLocation");
    }

    private static int getIntSetting(Properties properties, String name, int defaultValue) throws ErrorException
    {
        String value = properties.getProperty(name);
        try
        {
            // Whitespace is trimmed first, so " 500 " gives 500. An empty, non-numeric or
            // out-of-range value throws instead of falling back to the default.
            return (null == value) ? defaultValue : Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            throw AJDriver.s_AJMessages.createGeneralException(AJMessageKey.CONN_PROP_ERR.name(), name, value);
        }
    }
}
