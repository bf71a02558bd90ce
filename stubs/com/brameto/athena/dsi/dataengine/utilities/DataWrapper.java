// Stand-in for the host JDBC SDK (not the real one): only the members this project calls.
package com.brameto.athena.dsi.dataengine.utilities;

/**
 * One value handed from the project to the host, with its java.sql.Types code.
 */
public class DataWrapper
{
    private Object m_value;
    private int m_type;

    public void setInteger(int value)
    {
        m_value = value;
        m_type = java.sql.Types.INTEGER;
    }

    public void setVarChar(String value)
    {
        m_value = value;
        m_type = java.sql.Types.VARCHAR;
    }

    public void setNull(int sqlType)
    {
        m_value = null;
        m_type = sqlType;
    }

    public Object getObject()
    {
        return m_value;
    }
}
