/*
 * A stateless helper for keyed digests. Each call creates its own Mac instance, so concurrent
 * calls share no state. Any failure in lookup, key setup or encoding is logged and returned as
 * null rather than thrown.
 */
package com.pelvitec.security;

import android.util.Base64;

import com.pelvitec.util.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtil {
	private static final Logger logger = Logger.getLogger(SecurityUtil.class);

	/**
	 * HMAC-SHA1 of the UTF-8 bytes of data under key, as padded Base64 on one line (28
	 * characters). Gives null if the digest cannot be computed.
	 */
	public static String hmacSha1Base64(String data, byte[] key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			return Base64.encodeToString(mac.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
		}
		catch (Exception e) {
			if (Logger.isError()) logger.error("HMAC-SHA1 failed", e);
			return null;
		}
	}
}
