/*
 * Encrypts and decrypts files in a small container format: a four-byte magic, a version byte, a
 * length-prefixed random IV, a gzip flag, then AES/CBC ciphertext. Encryption writes the header
 * through a DataOutputStream and then streams the body through a CipherOutputStream, which can be
 * wrapped in gzip so data is compressed before it is encrypted. Decryption reads the header back
 * in the same order, rebuilds the cipher from the stored IV and a hex key, and unwraps the streams
 * in reverse. The File overloads only open and close streams around the stream overloads, and main
 * decodes one file named on the command line.
 */
package com.pelvitec.adclear.easylist;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

public class EasylistCodec {

	private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
	
	/**
	 * Written after the magic; decryption reads the gzip flag only when the version is 1 or more,
	 * so a version-0 header carries no flag.
	 */
	private static final byte VERSION = 0x01;
	
	private static final byte[] MAGIC_CODE = new byte[] { 'L','C','D','A' };

	/**
	 * Shared by all calls; supplies a fresh IV for each encryption.
	 */
	private static SecureRandom random = new SecureRandom();
	
	/**
	 * Streams are closed inside the try on success so close errors propagate; the finally only
	 * closes what is still open after a failure and ignores errors there.
	 */
	public static void encryptFile(File srcFile, File destFile, String key, boolean withGZip) throws Exception {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(srcFile);
			out = new FileOutputStream(destFile);
			encryptFile(in, out, key, withGZip);
			out.close();
			out = null;
			in.close();
			in = null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * With AES the block size is 16, so the header is 4 + 1 + 1 + 16 + 1 = 23 bytes before the
	 * ciphertext. The key must parse to 16, 24 or 32 bytes, or cipher.init throws.
	 */
	public static void encryptFile(InputStream srcStream, OutputStream destStream, String key, boolean withGZip) throws Exception {
		SecretKey secKey = keyFromHex(key);
		
		DataOutputStream dataOut = null;
		try {
			dataOut = new DataOutputStream(destStream);
			
			dataOut.write(MAGIC_CODE);
			dataOut.writeByte(VERSION);
			
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			byte[] iv = generateIv(cipher.getBlockSize());
			System.out.println("iv:" + toHex(iv));
			
			if (iv != null && iv.length > 0) {
				dataOut.writeByte(iv.length);
				dataOut.write(iv);
			} else {
				dataOut.writeByte(0);
			}
			dataOut.writeBoolean(withGZip);
			
			cipher.init(Cipher.ENCRYPT_MODE, secKey, new IvParameterSpec(iv));
			
			// The header above stays unencrypted; only bytes written from here on pass through the
			// cipher, and with gzip they are compressed first, then encrypted.
			destStream = new CipherOutputStream(destStream, cipher);
			if (withGZip) {
				destStream = new GZIPOutputStream(destStream);
			}
			
			byte[] buffer = new byte[1024];
			int readLen = -1;
			while((readLen = srcStream.read(buffer)) != -1) {
				destStream.write(buffer, 0, readLen);
			}
			// Closing the outermost stream writes the gzip trailer and the cipher's final padded
			// block; without it the output is cut short and will not decrypt.
			destStream.close();
			destStream = null;
			dataOut.close();
			dataOut = null;
		} finally {
			if (dataOut != null) {
				try {
					dataOut.close();
				} catch (IOException e) {}
			}
			if (destStream != null) {
				try {
					destStream.close();
				} catch (IOException e) {}
			}
		}
	}
	
	public static void decryptFile(File srcFile, File destFile, String key) throws Exception {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(srcFile);
			out = new FileOutputStream(destFile);
			decryptFile(in, out, key);
			out.close();
			out = null;
			in.close();
			in = null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Decrypts the whole file into memory and returns the bytes; the IV used is the one stored in
	 * the file's header.
	 */
	public static byte[] decryptFile(File srcFile, String key, byte[] iv) throws Exception {
		byte[] result = null;
		InputStream in = null;
		ByteArrayOutputStream out = null;
		try {
			in = new FileInputStream(srcFile);
			out = new ByteArrayOutputStream();
			decryptFile(in, out, key);
			result = out.toByteArray();
			out.close();
			out = null;
			in.close();
			in = null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Null streams make this a no-op. The header must be read in the order encryptFile wrote it:
	 * magic, version, IV length, IV, then the gzip flag.
	 */
	public static void decryptFile(InputStream encryptStream, OutputStream decryptStream, String key) throws Exception {
		if (encryptStream == null || decryptStream == null) {
			return;
		}
		
		DataInputStream dataIn = null;
		try {
			dataIn = new DataInputStream(encryptStream);
			
			byte[] head = new byte[MAGIC_CODE.length];
			int headLen = dataIn.read(head);
			// Input without the magic is not decrypted. The bytes already read (none at the end of
			// the input) are written back, and the loop below copies the rest unchanged.
			if (!compareByteArray(head, MAGIC_CODE)) {
				// invalid format file: copied through unchanged
				decryptStream.write(head, 0, Math.max(headLen, 0));
			} else {
				byte version = dataIn.readByte();
				
				byte ivLength = dataIn.readByte();
				byte[] iv = null;
				if (ivLength > 0) {
					iv = new byte[ivLength];
					dataIn.read(iv);
				}
				
				boolean withGZip = false;
				if (version >= 1) {
					withGZip = dataIn.readBoolean();
				}
				
				SecretKey secKey = keyFromHex(key);
				IvParameterSpec spec = new IvParameterSpec(iv);
				
				Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
				cipher.init(Cipher.DECRYPT_MODE, secKey, spec);
				
				// dataIn and the CipherInputStream read the same underlying stream, so decryption
				// starts right after the header bytes consumed above. Gzip wraps the cipher here,
				// the reverse of the encrypting side.
				encryptStream = new CipherInputStream(encryptStream, cipher);
				if (withGZip) {
					encryptStream = new GZIPInputStream(encryptStream);
				}
			}
			
			int readLen = -1;
			byte[] buffer = new byte[1024];
			// Copies either the decrypting stream or the raw input, depending on the branch above,
			// until read returns -1.
			while((readLen = encryptStream.read(buffer)) >= 0) {
				decryptStream.write(buffer, 0, readLen);
			}
			encryptStream.close();
			encryptStream = null;
			dataIn.close();
			dataIn = null;
		} finally {
			if (encryptStream != null) {
				try {
					encryptStream.close();
				} catch (IOException e) {}
			}
			if (dataIn != null) {
				try {
					dataIn.close();
				} catch (IOException e) {}
			}
		}
	}
	
	/**
	 * Each byte becomes two uppercase hex digits, e.g. bytes {0x0A, -1} give "0AFF".
	 */
	public static String toHex(byte[] bytes) {
		StringBuffer buffer = new StringBuffer();
		for(byte b : bytes) {
			buffer.append(String.format("%02X", b));
		}
		return buffer.toString();
	}
	
	// the key is given as a hex string
	public static SecretKey keyFromHex(String key) {
		// A 32-character hex string gives a 16-byte AES-128 key; the key length is first checked
		// when a cipher is initialised with it.
		byte[] keyBytes = DatatypeConverter.parseHexBinary(key);
		return new SecretKeySpec(keyBytes, "AES");
	}
	
	private static byte[] generateIv(int length) {
		byte[] iv = new byte[length];
		random.nextBytes(iv);
		
		return iv;
	}

	/**
	 * Two nulls count as equal; one null or differing lengths count as unequal; otherwise bytes
	 * are compared in order until the first difference.
	 */
	private static boolean compareByteArray(byte[] b1, byte[] b2) {
		boolean result = false;
		if (null == b1 && null == b2) {
			result = true;
		} else if (b1 != null && b2 != null && b1.length == b2.length) {
			result = true;
			for(int i = 0; i < b1.length; i++) {
				if (b1[i] != b2[i]) {
					result = false;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Decrypts the file named by the first argument to the same path with ".txt" appended, e.g.
	 * list.dat becomes list.dat.txt; input without the magic is copied unchanged.
	 */
	public static void main(String[] args) {
		if (args.length < 1) {
			System.out.println("Usage: java -jar easylist.jar easylist file");
			System.exit(0);
		}
		
		String srcFilePath = args[0];
		System.out.println("Start to decode easylist file:" + srcFilePath);
		String destFilePath = srcFilePath + ".txt";
		File srcFile = new File(srcFilePath);
		File destFile = new File(destFilePath);
		
		try {
			decryptFile(srcFile, destFile, "EASYLIST_KEY_HEX_PLACEHOLDER");
			System.out.println("Decoded easylist saved to:" + destFilePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
