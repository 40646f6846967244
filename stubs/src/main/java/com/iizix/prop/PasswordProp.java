package com.iizix.prop;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the password property of the iizix platform, which can't be had:
 * a password stored as a reversible encoding (its bytes masked with the atom's
 * name, in Base64), never in clear text
 */
public class PasswordProp {
	private final byte[] mask;

	public PasswordProp(final Atom atom) {
		mask = atom.name.getBytes(StandardCharsets.UTF_8);
	}

	private byte[] masked(final byte[] data) {
		for(int i = 0; i < data.length; ++i)
			data[i] ^= mask[i % mask.length];
		return data;
	}

	/**
	 * The stored form of the password
	 */
	public String toElementString(final String password) {
		return Base64.getEncoder().encodeToString(masked(password.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * The password of a stored form
	 *
	 * @throws PropException
	 *             when the stored form can't be read
	 */
	public Object fromElementString(final String stored) throws PropException {
		try {
			return new String(masked(Base64.getDecoder().decode(stored)), StandardCharsets.UTF_8);
		}
		catch(IllegalArgumentException e) {
			throw new PropException("Not an encoded password: " + stored, e);
		}
	}
}
