/*
 * Wraps a byte array as a value with content equality, copying it on the way in and on the way out
 * so no caller holds the stored array. nextNonce fills 16 bytes from one shared SecureRandom.
 */
package com.galrirex.ibigdan.util;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

public class Nonce {

	private static final Random RND = new SecureRandom();

	private byte[] nonce;

	public Nonce(final byte[] nonce) {
		// copy dereferences its argument, so a null array throws here and the field is never null.
		this.nonce = copy(nonce);
	}

	public byte[] getBytes() {
		return copy(this.nonce);
	}

	@Override
	public String toString() {
		// For a nonce from nextNonce, gives 32 lowercase hex characters.
		return HexUtil.toHexString(this.nonce);
	}

	public static Nonce nextNonce() {
		// 16 bytes give 128 random bits.
		final byte[] nextBytes = new byte[16];
		RND.nextBytes(nextBytes);
		return new Nonce(nextBytes);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		final Nonce nonce1 = (Nonce) o;

		if (!Arrays.equals(nonce, nonce1.nonce))
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return nonce != null ? Arrays.hashCode(nonce) : 0;
	}

	private static byte[] copy(final byte[] bytes) {
		byte[] copy = new byte[bytes.length];
		System.arraycopy(bytes, 0, copy, 0, bytes.length);
		return copy;
	}
}
