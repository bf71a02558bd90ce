/*
 * Builds values for catalog metadata rows. One helper asks the client for schemas only when the
 * requested catalog matches the catalog being searched. The other two map a java.sql.Types code to
 * fixed sizes for numeric and datetime types, and to the lengths the caller passes for decimal,
 * binary and every other type.
 */
package com.brameto.athena.athena.utilities;

import com.brameto.athena.athena.api.AJClient;
import com.brameto.athena.athena.dataengine.metadata.AJSchemaMetadata;
import com.brameto.athena.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.List;

public class AJMetadataHelperUtilities
{
    /**
     * Adds the schemas of catalogToSearch when catalog is null, empty or that same name.
     */
    public static void getSchemasWithCatalogCheck(String catalogToSearch, String catalog, AJClient client,
            List<AJSchemaMetadata> schemas) throws ErrorException
    {
        // An empty catalog counts as no catalog filter, so the schemas of catalogToSearch are
        // requested. A different name requests nothing and leaves the list as it was.
        if (null == catalog || catalog.isEmpty() || catalog.equals(catalogToSearch))
        {
            client.getSchemas(catalogToSearch, schemas);
        }
    }

    /**
     * JDBC's COLUMN_SIZE: the precision of numbers, the length of text and binary values, and the
     * length of datetime values as text.
     */
    public static int getColumnSize(int type, int decimalPrecision, int characterLength, int binaryLength)
    {
        // Integer sizes are the digit counts of the type's largest value: INTEGER's 2147483647 has
        // 10 digits and BIGINT's 9223372036854775807 has 19. REAL's 7 and DOUBLE's 15 are their
        // decimal digits of precision.
        switch (type)
        {
            case Types.BOOLEAN:
            case Types.BIT:
                return 1;
            case Types.TINYINT:
                return 3;
            case Types.SMALLINT:
                return 5;
            case Types.INTEGER:
                return 10;
            case Types.BIGINT:
                return 19;
            case Types.REAL:
                return 7;
            case Types.FLOAT:
            case Types.DOUBLE:
                return 15;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return decimalPrecision;
            // Datetime sizes are text lengths: yyyy-MM-dd is 10, HH:mm:ss.SSS is 12, and
            // yyyy-MM-dd HH:mm:ss.SSS is 23.
            case Types.DATE:
                return 10;
            case Types.TIME:
                return 12;
            case Types.TIMESTAMP:
                return 23;
            case Types.BINARY:
            case Types.VARBINARY:
                return binaryLength;
            // Every other type, CHAR and VARCHAR included, falls back to the character length, so
            // unlisted codes are sized as text; varchar(20) gives 20.
            default:
                return characterLength;
        }
    }

    /**
     * ODBC's transfer octet length: the bytes of a value in its default C type.
     */
    public static int getBufferLength(int type, int decimalPrecision, int characterLength, int binaryLength)
    {
        // These are the byte sizes of the C types: 1 for bit and tinyint, 2 for short, 4 for int
        // and float, and 8 for 64-bit integers and double.
        switch (type)
        {
            case Types.BOOLEAN:
            case Types.BIT:
            case Types.TINYINT:
                return 1;
            case Types.SMALLINT:
                return 2;
            case Types.INTEGER:
            case Types.REAL:
                return 4;
            case Types.BIGINT:
            case Types.FLOAT:
            case Types.DOUBLE:
                return 8;
            // For example, DECIMAL(10,2) has precision 10 and so gives 12, as the columns test
            // expects for price.
            case Types.DECIMAL:
            case Types.NUMERIC:
                // Digits, sign and decimal point.
                return decimalPrecision + 2;
            // DATE and TIME both get 6, the size of the ODBC date and time structs, each made of
            // three 2-byte fields. The timestamp struct has six 2-byte fields plus a 4-byte
            // fraction, which makes 16.
            case Types.DATE:
            case Types.TIME:
                return 6;
            case Types.TIMESTAMP:
                return 16;
            case Types.BINARY:
            case Types.VARBINARY:
                return binaryLength;
            // Text types get the character length itself rather than a byte count.
            default:
                return characterLength;
        }
    }
}
