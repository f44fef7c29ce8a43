package com.pelvitec.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	private static final Logger logger = Logger.getLogger(MD5.class);
	
    /**
     * Returns a new instance on every call. MessageDigest holds state and is not thread-safe, so
     * instances must not be shared. A missing algorithm surfaces as an unchecked exception.
     */
    public static MessageDigest getMessageDigestInstance() {
        MessageDigest toReturn = null;
        try {
            toReturn = MessageDigest.getInstance("MD5");            
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        return toReturn;
    }

    /**
     * Expects 0..15: 0..9 map to '0'..'9', and 10..15 map to 'a'..'f'.
     */
    private static char hexDigit(int x) {
        return (char) (x > 9 ? x - 10 + 'a' : x + '0');
    }

    /**
     * Returns MD5 representation of input
     * 
     * @param in
     * @return 32 character hex representation of MD5
     */
    public static String stringDigest(byte[] in) {
        byte[] digest = digest(in);
        char out[] = new char[32];
        for (int i = 0, j = 0; i < digest.length; i++) {
            int d = digest[i];
            // Bytes are signed, so 0xAB arrives as -85. Masking gives 171, whose nibbles 10 and 11
            // print as "ab". Without the mask the shift would yield a negative digit.
            d &= 0xff;
            out[j++] = hexDigit(d >> 4);
            out[j++] = hexDigit(d & 0xf);
        }
        return new String(out);
    }
    
    public static String toHex(byte arr[]) {
    	StringBuilder md5s = new StringBuilder();
    	// Adding 0x100 forces three hex digits, so dropping the first keeps a leading zero: 0x0f
    	// becomes "10f", then "0f".
    	for (int i = 0; i < arr.length; ++i)
    		md5s.append(Integer.toString((arr[i] & 0xff) + 0x100, 16).substring(1));
    	
    	return md5s.toString();
    }

    /**
     * Returns MD5 representation of input
     * 
     * @param in
     * @return 32 character hex representation of MD5
     */
    public static String stringDigest(String in) {
    	String toReturn = null;
    	
    	try {
    		// UTF-8 makes the digest independent of the platform's default charset. Returns null
    		// if encoding fails.
    		toReturn = stringDigest(in.getBytes("UTF-8"));
    	}
    	catch (UnsupportedEncodingException e) {
    		if (Logger.isWarn()) logger.warn("Failed to generate digest", e); 
    	}
    	
        return toReturn;
    }

    /**
     * Returns MD5 representation of input, in decimal form
     * 
     * @param in
     * @return decimal representation of MD5
     */
    public static String stringDecimalDigest(String in) {
        String md5 = stringDigest(in);
        // Parsed as a positive number, so leading zeros drop out; hex "ff" would print as "255".
        BigInteger bigInt = new BigInteger(md5, 16);
        return bigInt.toString();
    }

    public static byte[] digest(byte[] in) {
        return getMessageDigestInstance().digest(in);
    }   
    
    /**
     * Performs an MD5 computation on the given String
     * @param str
     * 			String on which the MD5 computation is performed
     * @return
     * 			MD5 in a byte[] format
     */
    public static byte[] digest(String str) {
    	byte[] digest = null;
    	
    	try {
    		digest = digest(str.getBytes("UTF-8"));
    	}
    	catch (UnsupportedEncodingException e) {
    		if (Logger.isWarn()) logger.warn("Failed to generate digest", e);
    	}
    	
    	return digest;
    }
    
    /*
     * Calculate the MD5 for a stream or file
     * @param Object 
     * 			InputStream or String (file path) 
     * @return
     * 			MD5 in a byte[] format
     */
    public static byte[] calculateMD5(Object object) {
    	byte[] MD5 = null;
    	// Accepts an InputStream or a file path. Any other type, a null argument, or a path that
    	// cannot be opened returns null.
    	InputStream in = object instanceof InputStream ? (InputStream)object : null;
    	
    	if (object instanceof String) {
    		try {in = new FileInputStream((String)object);}
    		catch (FileNotFoundException e1) {}
    	}
    		
    	if (in != null) {
    		try {
    			MessageDigest complete = MessageDigest.getInstance("MD5");
    			byte[] buffer = new byte[8192];
    			int numRead;
    			// Reads in 8 KB chunks until the end of the stream, so large files are never held
    			// whole in memory.
    			do {
    				numRead = in.read(buffer);
    				if (numRead > 0) complete.update(buffer, 0, numRead);
    			} while (numRead > 0);

    			// Read or digest errors are logged and give null. The stream is closed afterwards,
    			// including one supplied by the caller.
    			MD5 = complete.digest();
    		}
    		catch (Exception exception) {
    			if (Logger.isError()) logger.error("Failed to calculate MD5, " + exception.getMessage());
    		}
    		finally { IOUtils.safeClose(in); }	
    	}
    		
    	return MD5;
    }
}
