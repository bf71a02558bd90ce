package com.interfaces.core;

/**
 * Tells the ids of the queries that a statement ran.
 */
public interface IStatementQueryInfoProvider
{
    String getQueryId();

    String getPreparedQueryId();
}
