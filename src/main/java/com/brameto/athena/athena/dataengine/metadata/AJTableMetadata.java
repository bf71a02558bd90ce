package com.brameto.athena.athena.dataengine.metadata;

public class AJTableMetadata
{
    public final String m_catalogName;
    public final String m_schemaName;
    public final String m_tableName;

    /**
     * JDBC's name of the table type: TABLE or VIEW.
     */
    public final String m_tableType;

    /**
     * The service's comment on the table.
     */
    public final String m_remarks;

    public AJTableMetadata(String catalogName, String schemaName, String tableName, String tableType, String remarks)
    {
        m_catalogName = catalogName;
        m_schemaName = schemaName;
        m_tableName = tableName;
        m_tableType = tableType;
        m_remarks = remarks;
    }
}
