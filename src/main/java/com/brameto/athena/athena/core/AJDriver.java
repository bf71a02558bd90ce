package com.brameto.athena.athena.core;

import com.brameto.athena.support.MessageSource;

public class AJDriver
{
    /**
     * The texts of the AJMessageKey names, from AJMessages.properties.
     */
    public static final MessageSource s_AJMessages = new MessageSource("com.brameto.athena.athena.core.AJMessages");
}
