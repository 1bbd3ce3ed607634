package com.ibm.bds.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The settings keep passwords encoded (Base64); decode gives them back. */
public class Passwd
{
    public static String decode(String encoded)
    {
        return encoded == null ? null
            : new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
    }
}
