/*
 * Holds one schema's catalog name and schema name in final public fields set by the constructor.
 */
package com.brameto.athena.athena.dataengine.metadata;

public class AJSchemaMetadata
{
    public final String m_catalogName;
    public final String m_schemaName;

    public AJSchemaMetadata(String catalogName, String schemaName)
    {
        m_catalogName = catalogName;
        m_schemaName = schemaName;
    }
}
