/*
 * Stand-in for the monitoring platform's string helpers: only the MD5 digest that the probe
 * uses for authentication, handed on to commons-codec.
 */
package com.linkage.toptea.util;

import org.apache.commons.codec.digest.DigestUtils;

public class StringUtil
{

    /**
     * The 32-character lower-case hex MD5 of the text's UTF-8 bytes.
     */
    public static String MD5Encode(String text)
    {
        return DigestUtils.md5Hex(text);
    }
}
