// Stand-in for the host JDBC SDK (not the real one): only the members this project calls.
package com.brameto.athena.dsi.dataengine.utilities;

import java.sql.Types;

/**
 * Type rules of JDBC and ODBC on java.sql.Types codes (the datetime codes are ODBC's too).
 */
public class TypeUtilities
{
    public static boolean isExactNumericType(int type)
    {
        return Types.DECIMAL == type || Types.NUMERIC == type || Types.TINYINT == type
            || Types.SMALLINT == type || Types.INTEGER == type || Types.BIGINT == type;
    }

    private static boolean isApproximateNumericType(int type)
    {
        return Types.REAL == type || Types.FLOAT == type || Types.DOUBLE == type;
    }

    public static boolean isTimeType(int type)
    {
        return Types.TIME == type || Types.TIMESTAMP == type
            || Types.TIME_WITH_TIMEZONE == type || Types.TIMESTAMP_WITH_TIMEZONE == type;
    }

    public static boolean isCharacterType(int type)
    {
        return Types.CHAR == type || Types.VARCHAR == type || Types.LONGVARCHAR == type
            || Types.NCHAR == type || Types.NVARCHAR == type || Types.LONGNVARCHAR == type;
    }

    /**
     * 10 for exact numeric types, 2 for approximate ones, 0 for types without a radix.
     */
    public static int getNumPrecRadix(short type)
    {
        return isExactNumericType(type) ? 10 : (isApproximateNumericType(type) ? 2 : 0);
    }

    /**
     * The datetime types share the verbose type SQL_DATETIME (9); every other type is its own.
     */
    public static int getVerboseTypeFromConciseType(int type)
    {
        return (Types.DATE == type || Types.TIME == type || Types.TIMESTAMP == type) ? 9 : type;
    }

    /**
     * The datetime subcode: 1 for DATE, 2 for TIME, 3 for TIMESTAMP, 0 for other types.
     */
    public static short getIntervalCodeFromConciseType(int type)
    {
        switch (type)
        {
            case Types.DATE:
                return 1;
            case Types.TIME:
                return 2;
            case Types.TIMESTAMP:
                return 3;
            default:
                return 0;
        }
    }
}
