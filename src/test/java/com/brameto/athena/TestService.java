/*
 * Test helpers that point connection properties at a QueryServiceStandIn on the loopback address,
 * open connections, run setup statements, and flatten result sets into strings. properties feeds
 * connect, and connect feeds run. read drains whatever rows remain in a result set.
 */
package com.brameto.athena;

import com.brameto.athena.athena.core.AJConnection;
import com.brameto.athena.athena.core.AJStatement;
import com.brameto.athena.athena.dataengine.AJStreamResultSet;
import com.brameto.athena.dsi.dataengine.utilities.DataWrapper;
import com.brameto.athena.service.QueryServiceStandIn;
import com.brameto.athena.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;

/**
 * Connections to a query service stand-in, and the rows of results as text.
 */
public class TestService
{
    public static Properties properties(QueryServiceStandIn service, String... settings)
    {
        Properties properties = new Properties();
        // The settings are applied after these defaults, so a setting named Endpoint overrides
        // this one; the unreachable-endpoint test relies on that.
        properties.setProperty("Endpoint", "http://127.0.0.1:" + service.getPort());
        properties.setProperty("User", "test");
        properties.setProperty("Password", "test");
        // settings is read as name, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException when it reaches the last name.
        for (int i = 0; i < settings.length; i += 2)
        {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        return properties;
    }

    public static AJConnection connect(QueryServiceStandIn service, String... settings) throws ErrorException
    {
        return new AJConnection(null, properties(service, settings));
    }

    public static void run(AJConnection connection, String... statements) throws ErrorException
    {
        for (String sql : statements)
        {
            // Each result set is closed at once, so only side effects such as created tables or
            // inserted rows remain.
            new AJStatement(connection, null, null).execute(sql).close();
        }
    }

    /**
     * The rows left in the result set, each as its values joined by |.
     */
    public static List<String> read(AJStreamResultSet resultSet) throws ErrorException
    {
        List<String> rows = new ArrayList<String>();
        DataWrapper value = new DataWrapper();
        // Reading starts from the current position, so rows already consumed are not included.
        while (resultSet.moveToNextRow())
        {
            StringJoiner row = new StringJoiner("|");
            for (int column = 0; column < resultSet.getColumns().size(); column++)
            {
                resultSet.getData(column, value);
                // String.valueOf turns a SQL NULL into the text null, so the second row of the
                // items table reads 2|null.
                row.add(String.valueOf(value.getObject()));
            }
            rows.add(row.toString());
        }
        return rows;
    }
}
