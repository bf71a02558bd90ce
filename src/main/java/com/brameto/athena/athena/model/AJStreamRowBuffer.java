/*
 * Carries one message from the result producer as raw JSON text and parses it only when asked.
 * Each getter reads just its own text and returns null when that text was never set. The metadata
 * getter builds ResultSetMetadata from the ColumnInfo array with Jackson. The row getter hands its
 * text to AJUtilities.deserializeRow. Both turn any parse or shape failure into the driver's
 * general ErrorException, with the failure's message as detail.
 */
package com.brameto.athena.athena.model;

import com.amazonaws.services.athena.model.ColumnInfo;
import com.amazonaws.services.athena.model.ResultSetMetadata;
import com.amazonaws.services.athena.model.Row;
import com.brameto.athena.athena.core.AJDriver;
import com.brameto.athena.athena.exceptions.AJMessageKey;
import com.brameto.athena.athena.utilities.AJUtilities;
import com.brameto.athena.support.exceptions.ErrorException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One message from the producer: the result set metadata line, a row line, or neither (end of data).
 */
public class AJStreamRowBuffer
{
    /**
     * Shared by every buffer; Jackson's ObjectMapper is thread-safe for reads once configured, and
     * this one is never reconfigured.
     */
    private static final ObjectMapper s_mapper = new ObjectMapper();

    /**
     * Null means the buffer carries no such part, which the getters report as null rather than as
     * an error.
     */
    private String m_resultSetMetadata;
    private String m_resultRow;

    public void setResultSetMetadata(String resultSetMetadata)
    {
        m_resultSetMetadata = resultSetMetadata;
    }

    public void setResultRow(String resultRow)
    {
        m_resultRow = resultRow;
    }

    /**
     * Reads {"ColumnInfo":[{"Name":..,"Label":..,"Type":..,"Precision":..,"Scale":..}]}; null when
     * the buffer holds no metadata.
     */
    public ResultSetMetadata getResultSetMetadata() throws ErrorException
    {
        if (null == m_resultSetMetadata)
        {
            return null;
        }
        try
        {
            // A missing key and a non-array value both fail here, so a row line such as
            // {"Data":[...]} is rejected instead of giving empty metadata.
            JsonNode columns = s_mapper.readTree(m_resultSetMetadata).get("ColumnInfo");
            if (null == columns || !columns.isArray())
            {
                throw new IOException("Not result set metadata: " + m_resultSetMetadata);
            }
            List<ColumnInfo> columnInfos = new ArrayList<ColumnInfo>();
            for (JsonNode column : columns)
            {
                // path() gives a missing node for absent keys, so an absent Name, Label or Type
                // becomes null and an absent Precision or Scale becomes 0 instead of throwing.
                columnInfos.add(new ColumnInfo().withName(column.path("Name").asText(null))
                    .withLabel(column.path("Label").asText(null)).withType(column.path("Type").asText(null))
                    .withPrecision(column.path("Precision").asInt()).withScale(column.path("Scale").asInt()));
            }
            return new ResultSetMetadata().withColumnInfo(columnInfos);
        }
        catch (IOException e)
        {
            // The IOException covers both malformed JSON and the shape check above; its message
            // becomes the detail of the general error.
            throw AJDriver.s_AJMessages.createGeneralException(AJMessageKey.GENERAL_ERROR_WITH_DETAIL.name(), e.getMessage());
        }
    }

    /**
     * The row; null when the buffer holds none.
     */
    public Row getResultRow() throws ErrorException
    {
        if (null == m_resultRow)
        {
            return null;
        }
        try
        {
            // Any line that is not a row, such as the metadata line, makes deserializeRow throw,
            // and that is reported the same way as a metadata failure.
            return AJUtilities.deserializeRow(m_resultRow);
        }
        catch (IOException e)
        {
            throw AJDriver.s_AJMessages.createGeneralException(AJMessageKey.GENERAL_ERROR_WITH_DETAIL.name(), e.getMessage());
        }
    }
}
