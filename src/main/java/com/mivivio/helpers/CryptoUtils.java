package com.mivivio.helpers;

import android.content.Context;
import android.util.Base64;

import com.mivivio.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption for the ticket barcode and the stored security tokens.
 * <p>
 * The barcode record is encrypted with the 2048-bit RSA public key in res/raw/barcode_public_key
 * (DER, X.509 SubjectPublicKeyInfo) using OAEP with SHA-1 and MGF1-SHA-1, and written as Base64
 * without line breaks: 344 characters, which fit one PDF417 symbol. Only the ticket checker holds
 * the private key.
 * <p>
 * Tokens are encrypted with AES-256 in GCM mode. The key is the SHA-256 digest of the key
 * material, and the Base64 text holds the 12-byte random IV followed by the ciphertext and its
 * 16-byte tag.
 */
public final class CryptoUtils {
	private static final String TAG = CryptoUtils.class.getSimpleName();

	private static final String RSA_TRANSFORMATION = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
	private static final String AES_TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_LENGTH_BITS = 128;

	private CryptoUtils() {
	}

	/**
	 * Encrypts the barcode record with the app's public key. A failure means the shipped key is
	 * unusable, so it is thrown rather than handed on to the barcode encoder.
	 */
	public static String encryptRsa(Context context, String plain) {
		try {
			Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, readPublicKey(context));
			byte[] encrypted = cipher.doFinal(plain.getBytes(Utilities.ENCODE_CHARSET));
			return Base64.encodeToString(encrypted, Base64.NO_WRAP);
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalStateException("barcode encryption failed", e);
		}
	}

	/**
	 * Returns the Base64 text of the encrypted data, or null on failure.
	 */
	public static String encryptBytesToBase64(Context context, byte[] keyMaterial, byte[] data) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, deriveKey(keyMaterial), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
			byte[] encrypted = cipher.doFinal(data);
			byte[] out = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			MyLog.e(TAG, "encryptBytesToBase64: " + e);
			return null;
		}
	}

	/**
	 * Reverses encryptBytesToBase64. Returns null when the text is not valid Base64, is too short,
	 * or was encrypted with other key material.
	 */
	public static byte[] decryptBase64ToBytes(byte[] keyMaterial, String encryptedBase64) {
		try {
			byte[] in = Base64.decode(encryptedBase64, Base64.NO_WRAP);
			if (in.length <= IV_LENGTH) {
				return null;
			}
			Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, deriveKey(keyMaterial), new GCMParameterSpec(TAG_LENGTH_BITS, in, 0, IV_LENGTH));
			return cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			MyLog.e(TAG, "decryptBase64ToBytes: " + e);
			return null;
		}
	}

	private static SecretKeySpec deriveKey(byte[] keyMaterial) throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyMaterial);
		return new SecretKeySpec(digest, "AES");
	}

	private static PublicKey readPublicKey(Context context) throws IOException, GeneralSecurityException {
		InputStream in = context.getResources().openRawResource(R.raw.barcode_public_key);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(bytes.toByteArray()));
		} finally {
			in.close();
		}
	}
}
