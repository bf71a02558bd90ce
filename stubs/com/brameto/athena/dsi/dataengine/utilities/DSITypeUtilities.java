// Stand-in for the host JDBC SDK (not the real one): only the members this project calls.
package com.brameto.athena.dsi.dataengine.utilities;

public class DSITypeUtilities
{
    /**
     * Puts at most length characters of value, from offset on, into buffer; a null value sets SQL
     * NULL. Returns true while text is left past what was put.
     */
    public static boolean outputVarCharStringData(String value, DataWrapper buffer, long offset, long length)
    {
        if (null == value)
        {
            buffer.setNull(java.sql.Types.VARCHAR);
            return false;
        }
        int start = (int) Math.min(offset, value.length());
        int end = (int) Math.min(value.length(), start + Math.min(length, Integer.MAX_VALUE));
        buffer.setVarChar(value.substring(start, end));
        return end < value.length();
    }
}
