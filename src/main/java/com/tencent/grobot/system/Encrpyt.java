/*
 * Computes MD5 digests as lowercase hex strings, either of a string's UTF-8 bytes or of everything
 * left in an input stream.
 */
package com.tencent.grobot.system;

import android.os.Build;

import com.tencent.up.nb.core.utils.MD5Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Encrpyt {

	private Encrpyt() {
	}
	
	public static String md5(final String text) {
		byte[] digest = null;
		try {
			// Both branches hash the same UTF-8 bytes; StandardCharsets is only used from API 19
			// up.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			}
			else {
				digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			}
		}
		catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			// If MD5 is unavailable, the input text itself is returned unhashed.
			return text;
		}
		final StringBuilder text_buffer = new StringBuilder(digest.length * 2);
		for (final byte value : digest) {
			// Masking maps the signed byte to 0–255, so byte -1 becomes 255 and prints "ff".
			// Values below 16 get a leading zero, so 10 prints "0a", and every byte yields two
			// characters, 32 in total.
			final int unsignedByte = 0xFF & value;
			if (unsignedByte < 0x10) {
				text_buffer.append("0");
			}
			text_buffer.append(Integer.toHexString(unsignedByte));
		}
		return text_buffer.toString();
	}

	public static String md5(final InputStream is) throws IOException {
		DigestInputStream dis = null;
		try {
			final MessageDigest md = MessageDigest.getInstance("MD5");
			dis = new DigestInputStream(is, md);
			final byte[] buf = new byte[256 * 1024];
			// Reads in 256 KB chunks only to push the bytes through the digest; the loop ends when
			// read returns -1 at end of stream.
			while (dis.read(buf) > 0) {
				/* Do nothing. */
			}
			return MD5Util.bytesToHexString(dis.getMessageDigest().digest());
		}
		catch (final NoSuchAlgorithmException e) {
			// Callers get null, not an exception, when MD5 is unavailable.
			return null;
		} finally {
			if (dis != null) {
				// Closing the DigestInputStream also closes the caller's stream, and does so on
				// both the normal and the exception path.
				dis.close();
			}
		}
	}
}
