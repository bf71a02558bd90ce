// Stand-in for the host JDBC SDK (not the real one): only the members this project calls.
package com.brameto.athena.support;

/**
 * Warning listener handed in by the host; this project only keeps it.
 */
public interface IWarningListener
{
}
