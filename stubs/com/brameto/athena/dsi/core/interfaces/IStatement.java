// Stand-in for the host JDBC SDK (not the real one): only the members this project calls.
package com.brameto.athena.dsi.core.interfaces;

/**
 * A statement of the data engine, which the host wraps in its JDBC statement.
 */
public interface IStatement
{
    void close();
}
