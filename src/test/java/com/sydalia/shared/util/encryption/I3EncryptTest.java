package com.sydalia.shared.util.encryption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sydalia.shared.exception.PssInternalException;

import org.junit.jupiter.api.Test;

/**
 * The registry keeps passwords encrypted and reads them back with decrypt.
 */
public class I3EncryptTest
{
	@Test
	public void decryptGivesBackWhatEncryptHid() throws Exception
	{
		I3Encrypt cipher = new I3Encrypt();
		// The list covers an empty string and non-ASCII text with blanks and XML characters, so
		// the round trip must handle zero length and multibyte input.
		for (String clear : new String[] { "secret", "", "pässwörd with blanks & <xml>" })
		{
			String stored = cipher.encrypt(clear);
			assertNotEquals(clear, stored);
			// A fresh instance decrypts, so decryption must not depend on state kept by the
			// instance that encrypted.
			assertEquals(clear, new I3Encrypt().decrypt(stored));
		}
	}

	@Test
	public void clearTextIsNotDecrypted()
	{
		// the installers keep a password as given when decrypt refuses it
		assertThrows(PssInternalException.class, () -> new I3Encrypt().decrypt("secret"));
	}
}
