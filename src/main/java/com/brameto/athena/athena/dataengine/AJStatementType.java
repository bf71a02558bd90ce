package com.brameto.athena.athena.dataengine;

public enum AJStatementType
{
    /**
     * SQL whose first word is SELECT, VALUES or WITH; its stream repeats a header row on every page.
     */
    SELECT_OR_VALUES_STATEMENT,

    /**
     * Every other statement.
     */
    OTHER_STATEMENT;

    public static AJStatementType getStatementType(String sql)
    {
        return sql.trim().matches("(?is)(SELECT|VALUES|WITH)\\b.*") ? SELECT_OR_VALUES_STATEMENT : OTHER_STATEMENT;
    }
}
