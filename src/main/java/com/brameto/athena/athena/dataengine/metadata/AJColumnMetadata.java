/*
 * Builds one column row for the metadata sources from an SDK Column. Names and comment are copied,
 * and the lower-cased type name is parsed into a base name with up to two numeric parameters. The
 * base name selects a java.sql.Types code. Only decimal, char, varbinary and the varchar-like
 * types set precision, scale or length; those fields otherwise stay 0.
 */
package com.brameto.athena.athena.dataengine.metadata;

import com.amazonaws.services.athena.model.Column;

import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A table column, with its service type name mapped to a java.sql.Types code and its lengths.
 */
public class AJColumnMetadata
{
    /**
     * Length of a varchar, string or varbinary column whose type gives none.
     */
    private static final int s_defaultColumnLength = 255;

    /**
     * A type name with its optional parameters, as decimal(10,2), varchar(20) or array<int>.
     */
    private static final Pattern s_typePattern = Pattern.compile("\\s*(\\w+)\\s*(?:\\(\\s*(\\d+)\\s*(?:,\\s*(\\d+)\\s*)?\\))?.*",
        Pattern.DOTALL);

    public final String m_catalogName;
    public final String m_schemaName;
    public final String m_tableName;
    public final String m_columnName;
    public final String m_typeName;
    public final String m_remarks;
    public final int m_ordinalPosition;
    /**
     * The constructor sets this from the type name.
     */
    public int m_sqlDataType;
    public int m_decimalPrecision;
    public int m_decimalScale;
    public int m_characterColumnLength;
    public int m_binaryColumnLength;

    public AJColumnMetadata(String catalogName, String schemaName, String tableName, Column column, int ordinalPosition)
    {
        m_catalogName = catalogName;
        m_schemaName = schemaName;
        m_tableName = tableName;
        m_columnName = column.getName();
        m_typeName = column.getType();
        m_remarks = column.getComment();
        m_ordinalPosition = ordinalPosition;

        // Lower-casing makes DECIMAL(10,2) and decimal(10,2) map alike; a type that does not start
        // with a word character fails to match and is treated as VARCHAR.
        Matcher type = s_typePattern.matcher(m_typeName.toLowerCase());
        String baseType = type.matches() ? type.group(1) : "";
        // A missing first parameter becomes -1, so each branch can pick its own default; a missing
        // second one becomes 0. decimal(10,2) gives 10 and 2, while array<int> gives neither,
        // because the pattern stops after the word. A parameter beyond int range makes parseInt
        // throw.
        int firstParam = (type.matches() && null != type.group(2)) ? Integer.parseInt(type.group(2)) : -1;
        int secondParam = (type.matches() && null != type.group(3)) ? Integer.parseInt(type.group(3)) : 0;
        switch (baseType)
        {
            case "boolean":
                m_sqlDataType = Types.BOOLEAN;
                break;
            case "tinyint":
                m_sqlDataType = Types.TINYINT;
                break;
            case "smallint":
                m_sqlDataType = Types.SMALLINT;
                break;
            case "int":
            case "integer":
                m_sqlDataType = Types.INTEGER;
                break;
            case "bigint":
                m_sqlDataType = Types.BIGINT;
                break;
            // Both float and real map to REAL.
            case "float":
            case "real":
                m_sqlDataType = Types.REAL;
                break;
            case "double":
                m_sqlDataType = Types.DOUBLE;
                break;
            case "decimal":
                m_sqlDataType = Types.DECIMAL;
                // A bare decimal gets precision 38 and scale 0, and decimal(10) gets precision 10
                // and scale 0.
                m_decimalPrecision = (firstParam < 0) ? 38 : firstParam;
                m_decimalScale = secondParam;
                break;
            case "char":
                m_sqlDataType = Types.CHAR;
                // A char with no length counts as length 1.
                m_characterColumnLength = (firstParam < 0) ? 1 : firstParam;
                break;
            case "varbinary":
                m_sqlDataType = Types.VARBINARY;
                // A varbinary with no length gets 255, while varbinary(16) gives 16.
                m_binaryColumnLength = (firstParam < 0) ? s_defaultColumnLength : firstParam;
                break;
            case "date":
                m_sqlDataType = Types.DATE;
                break;
            case "timestamp":
                m_sqlDataType = Types.TIMESTAMP;
                break;
            case "array":
                m_sqlDataType = Types.ARRAY;
                break;
            // A string type has no parameter and gets length 255, while varchar(20) gets 20;
            // map<string,int> and struct types also land here with length 255.
            default:
                // varchar, string, and the types without a JDBC counterpart (map, struct) read as text.
                m_sqlDataType = Types.VARCHAR;
                m_characterColumnLength = (firstParam < 0) ? s_defaultColumnLength : firstParam;
                break;
        }
    }
}
