package com.brameto.athena.athena;

/**
 * Where the metadata sources look for schemas, chosen by the MetadataRetrievalMethod setting.
 */
public enum AJMetadataRetrievalMethod
{
    /**
     * Every catalog that the service lists (setting value ProxyAPI).
     */
    GET_METADATA_FROM_PROXY_API,

    /**
     * Only the default catalog AwsDataCatalog (setting value DefaultCatalog).
     */
    GET_METADATA_FROM_DEFAULT_CATALOG
}
