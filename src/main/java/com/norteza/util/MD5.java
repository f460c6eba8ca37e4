package com.norteza.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest in Update/Final steps, over the platform's MessageDigest.
 */
public class MD5 {

	private final MessageDigest md;

	public MD5() {
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Adds the first length bytes of data. */
	public void Update(byte[] data, int length) {
		md.update(data, 0, length);
	}

	/** The 16-byte digest of all bytes added; the digest starts over afterwards. */
	public byte[] Final() {
		return md.digest();
	}
}
