/*
 * Decrypts AES/CBC data under a zero IV and checks an embedded truncated HMAC-MD5 before returning
 * the payload. Mac and Cipher instances are kept per thread in ThreadLocals, so threads never
 * share them. After a failure, the failing thread's instance is replaced with a fresh one from the
 * provider recorded at construction. Padding or HMAC mismatches give null, while cipher or MAC
 * errors are rethrown.
 */
package com.pelvitec.asimov.update.downloader;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts AES/CBC data and verifies its embedded truncated HMAC-MD5.
 */
class CipherHelper {
	private ThreadLocal macHolder = new ThreadLocal() {
		@Override
		public Object initialValue() {
			Mac me = null;
			try {
				me = Mac.getInstance("HmacMD5");
			} catch (Exception e) {}
			return me;
		}
	};
	private ThreadLocal cipherHolder = new ThreadLocal() {
		@Override
		public Object initialValue() {
				Cipher ce = null;
				try {
					ce = Cipher.getInstance("AES/CBC/NoPadding");
				} catch (Exception e) {}
				return ce;
			}
		};
		private KeyGenerator keyGenerator;
		private Provider cipherProvider;
		private Provider macProvider;

		/**
		 * The constructor throws if the algorithms are unavailable, fills the holders for the
		 * constructing thread, and records the providers that resetMac and resetCipher reuse.
		 */
		CipherHelper() throws Exception {
			keyGenerator = KeyGenerator.getInstance("AES");
			keyGenerator.init(SecureRandom.getInstance("SHA1PRNG"));
			
			macHolder.set(Mac.getInstance("HmacMD5"));
			macProvider = ((Mac) macHolder.get()).getProvider();
			
			cipherHolder.set(Cipher.getInstance("AES/CBC/NoPadding"));
			cipherProvider = ((Cipher) cipherHolder.get()).getProvider();
		}

		/**
		 * Keeps only the first 16 bytes of longer input; null or input of 16 bytes or fewer is
		 * returned unchanged, so a 16-byte MD5 MAC passes through as is.
		 */
		public static byte[] truncateToBlock(byte[] data) {
			if (data != null && data.length > 16) {
				byte[] truncated = new byte[16];
				System.arraycopy(data, 0, truncated, 0, 16);
				return truncated;
			} else
				return data;
		}

		/**
		 * The same key bytes serve as both the AES key and the HMAC key.
		 */
		private byte[] computeHmac(byte[] key, byte[] data) throws Exception {
			SecretKeySpec sks = new SecretKeySpec(key, "MD5");
			try {
				((Mac) macHolder.get()).init(sks);
				return ((Mac) macHolder.get()).doFinal(data);
			} catch (Exception e) {
				// Resetting replaces this thread's Mac, so it is not reused in whatever state the
				// failed call left it.
				resetMac();
				throw e;
			}
		}

		private byte[] computeTruncatedHmac(byte[] key, byte[] data) throws Exception {
			return truncateToBlock(computeHmac(key, data));
		}

		public static byte[] zeroIv = new byte[16];
		static {
			for (int i = 0; i < 16; i++)  {
				zeroIv[i] = 0;
			}
		}

		/*
		 * Decrypted layout: 16 bytes prefix, 16 bytes truncated HMAC, payload,
		 * then padding whose length is stored in the last byte.
		 */
		byte[] decryptAndVerify(byte[] key, byte[] data) throws Exception {
			byte[] plain;
			int padLen;
			SecretKeySpec sks = new SecretKeySpec(key, "AES");
			IvParameterSpec ivps = new IvParameterSpec(zeroIv);
			try {
				((Cipher) cipherHolder.get()).init(Cipher.DECRYPT_MODE, sks, ivps);
				plain = ((Cipher) cipherHolder.get()).doFinal(data, 0, data.length);
				padLen = plain.length;
			} catch (Exception e) {
				resetCipher();
				throw e;
			}
			
			// The cast keeps the byte's sign, so final bytes of 0x80 and above become negative and
			// are rejected along with values above 16.
			padLen = (int)plain[plain.length - 1];
			if(padLen < 0 || padLen > 16) {
				return null;
			}

			// For a 64-byte plaintext ending in 4, the payload is 64 - 16 - 16 - 4 = 28 bytes,
			// copied from offset 32.
			byte[] hmacRef = new byte[plain.length - 16 - 16 - padLen];
			System.arraycopy(plain, 32, hmacRef, 0, hmacRef.length);
			
			byte[] hmac = computeTruncatedHmac(key, hmacRef);
			
			// Plaintext bytes 16 to 31 must match the truncated HMAC of the payload; the first
			// mismatch gives null.
			for(int i = 0, j = 16; i < hmac.length; i++, j++) {
				if(hmac[i] != plain[j]) {
					return null;
				}
			}
		    return hmacRef;	
		}

		private static byte[] randomKey = new byte[16];
		static {
			try {
				SecureRandom sr = SecureRandom.getInstance("SHA1PRNG"); 
				sr.nextBytes(randomKey);			
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
	
		void resetMac() {
			try {
				macHolder.set(Mac.getInstance("HmacMD5", macProvider));
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Uses the provider recorded at construction, so the replacement matches the original
		 * instance.
		 */
		void resetCipher() {
			try {
				cipherHolder.set(Cipher.getInstance("AES/CBC/NoPadding", cipherProvider));
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
