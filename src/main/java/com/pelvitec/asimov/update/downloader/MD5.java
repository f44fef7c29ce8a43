/*
 * Computes MD5 digests of byte arrays or UTF-8 strings, returning raw bytes, lowercase hex or
 * decimal text. Each digest call gets a new MessageDigest, so no digest state is shared between
 * calls or threads. The String overloads log a warning and return null if UTF-8 encoding is
 * unsupported.
 */
package com.pelvitec.asimov.update.downloader;

import com.pelvitec.asimov.update.logging.Logger;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    private static final Logger logger = Logger.getLogger(MD5.class);

    /**
     * A missing MD5 algorithm is rethrown unchecked, so callers need no checked-exception
     * handling.
     */
    public static MessageDigest getMessageDigestInstance() {
        MessageDigest messageDigest;

        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        return messageDigest;
    }

    /**
     * Maps 0 to 15 onto '0' to '9' and 'a' to 'f'; for example 11 gives 'b'.
     */
    private static char toHexChar(int i) {
        if (i < 10) {
            return (char)('0' + i);
        } else {
            return (char)('a' + (i - 10));
        }
    }
    
    /**
     * Each of the 16 digest bytes becomes two hex characters, high nibble first, filling exactly
     * 32 chars; masking with 0xff stops sign extension, so byte 0xA3 gives "a3" rather than a
     * negative nibble.
     */
    public static String stringDigest(byte [] buffer) {           
       byte [] digest = digest(buffer);
       char[] str = new char[32];
       int k = 0;
       
       for (int i = 0; i < digest.length; i++) {
           int byte0 = digest[i] & 0xff;
           str[k++] = toHexChar(byte0 >> 4);
           str[k++] = toHexChar(byte0 & 0xf);
       }
       
       String strDigest = new String(str);
       return strDigest;

    }
    
    public static String stringDigest(String buffer) {           
       String strDigest = null;
      
       try {
          strDigest = stringDigest(buffer.getBytes("UTF-8"));          
       } catch (UnsupportedEncodingException e) {
          if (Logger.isWarn())
               logger.warn("Failed to generate digest", e);
       }
       return strDigest;
      
    }           

    /**
     * The hex digest is parsed as a positive base-16 number, so leading zeros vanish; for example
     * hex "0a" gives "10".
     */
    public static String stringDecimalDigest(String buffer) {           
       String strDigest = stringDigest(buffer);
       return new BigInteger(strDigest, 16).toString();
    } 
    

    public static byte [] digest(byte [] buffer) {         
       MessageDigest md5Digest = getMessageDigestInstance();
       return md5Digest.digest(buffer);
    }

    public static byte [] digest(String buffer) {         
       byte [] digest = null;       
       try {
          digest = digest(buffer.getBytes("UTF-8"));
       } catch (UnsupportedEncodingException e) {
          if (Logger.isWarn()) logger.warn("Failed to generate digest", e);
       }
       return digest;
    }        
}
