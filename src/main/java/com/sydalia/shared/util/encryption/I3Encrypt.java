package com.sydalia.shared.util.encryption;

import com.sydalia.shared.exception.PssInternalException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The reversible cipher of the passwords kept in the registry: AES with a key built into the product,
 * the result written as Base64 text. The same clear text always gives the same stored text.
 */
public class I3Encrypt
{
	private static final String ALGORITHM = "AES/ECB/PKCS5Padding";
	private static final SecretKeySpec KEY = new SecretKeySpec(
			"PW-i3-registry-k".getBytes(StandardCharsets.US_ASCII), "AES");

	public String encrypt(String clearText) throws PssInternalException
	{
		try
		{
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, KEY);
			return Base64.getEncoder().encodeToString(cipher.doFinal(clearText.getBytes(StandardCharsets.UTF_8)));
		}
		catch (Exception e)
		{
			throw new PssInternalException("Unable to encrypt the text", e);
		}
	}

	/**
	 * @throws PssInternalException when the text is not something that encrypt() wrote
	 */
	public String decrypt(String encryptedText) throws PssInternalException
	{
		try
		{
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, KEY);
			return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedText)), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			throw new PssInternalException("Unable to decrypt the text", e);
		}
	}
}
