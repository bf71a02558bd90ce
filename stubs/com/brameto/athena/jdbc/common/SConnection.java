// Stand-in for the host JDBC SDK (not the real one): only the members this project calls.
package com.brameto.athena.jdbc.common;

/**
 * The host's JDBC connection; this project only hands it on to the statement.
 */
public class SConnection
{
}
