package com.brameto.athena.athena.utilities;

import com.amazonaws.services.athena.model.Datum;
import com.amazonaws.services.athena.model.Row;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AJUtilities
{
    private static final ObjectMapper s_mapper = new ObjectMapper();

    /**
     * Reads a row line of the stream, {"Data":[{"VarCharValue":"1"},{}]}, where an empty datum is
     * SQL NULL. Throws for any other line, such as a next token or the metadata line.
     */
    public static Row deserializeRow(String line) throws IOException
    {
        JsonNode data = s_mapper.readTree(line).get("Data");
        if (null == data || !data.isArray())
        {
            throw new IOException("Not a row: " + line);
        }
        List<Datum> datums = new ArrayList<Datum>();
        for (JsonNode datum : data)
        {
            datums.add(new Datum().withVarCharValue(datum.path("VarCharValue").asText(null)));
        }
        return new Row().withData(datums);
    }
}
