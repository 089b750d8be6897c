/*
 * Wraps AES in CBC mode with PKCS5 padding. The raw encrypt and decrypt methods take an IV string
 * and a key string. A string pair converts to and from URL-safe, unpadded Base64 and uses one
 * constant as both key and IV. A hex decoder uses a separate key and IV pair. The string helpers
 * catch every exception and print it rather than throwing, so callers get null, or the original
 * text when encrypting, instead of an error.
 */
package org.velreren.video.crypto;

import android.text.TextUtils;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加解密实现
 */
public class AesCodec {
	// Base64 加解密所用的密钥，同时用作偏移量
	private static final String key = "YOUR_AES_KEY_16B";

	/**
	 * @param content 待加密的数据
	 * @return 加密后的数据
	 */
	public static byte[] encrypt(String ivs, String keys, byte[] content) throws Exception {
		// The key bytes come from the string in the platform default charset, and AES accepts only
		// 16, 24 or 32 byte keys; any other length makes init throw.
		SecretKeySpec skeySpec = new SecretKeySpec(keys.getBytes(), "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		IvParameterSpec iv = new IvParameterSpec(ivs.getBytes());
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
		return cipher.doFinal(content);
	}

	/**
	 * @param content 待解密的数据
	 * @return 解密后的数据
	 */
	public static byte[] decrypt(String ivs, String keys, byte[] content)
			throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(keys.getBytes(), "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// CBC needs a 16-byte IV, or init throws.
		IvParameterSpec iv = new IvParameterSpec(ivs.getBytes());
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
		return cipher.doFinal(content);
	}

	/**
	 * AES加密为base 64 code，加密模式为 CBC + PKCS5Padding
	 *
	 * @param content 待加密的内容
	 * @return 加密之后的数据
	 */
	public static String encryptBase64(String content) {
		try {
			// Null or empty input returns null without encrypting.
			if (TextUtils.isEmpty(content)) {
				return null;
			}
			byte[] encryptBytes = encrypt(key, key, content.getBytes());
			// These flags must match the ones in decryptBase64 for a round trip: URL_SAFE writes -
			// and _ for + and /, and NO_PADDING drops the trailing '='.
			byte[] encodeBytes = Base64.encode(encryptBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
			return new String(encodeBytes);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the unencrypted input is returned as is.
			return content;
		}

	}

	/**
	 * AES解密为base 64 code，加密模式为 CBC + PKCS5Padding
	 *
	 * @param encrypt 加密的base 64 code
	 * @return 解密后的数据
	 */
	public static String decryptBase64(String encrypt) {
		try {
			if (TextUtils.isEmpty(encrypt)) {
				return null;
			}
			byte[] base64Bytes = Base64.decode(encrypt, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
			byte[] contentBytes = decrypt(key, key, base64Bytes);
			return new String(contentBytes);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached only when decoding or decryption throws.
		return null;
	}

	/**
	 * 解密Hex编码的AES密文。
	 */
	private static final String iv_dragon = "YOUR_AES_IV_16B_";
	private static final String key_dragon = "YOUR_HEX_KEY_16B";
	public static String decryptHex(String encrypt) {
		try {
			// For empty input hexToBytes returns null, which makes decryption fail into the catch
			// and give null.
			byte[] contentBytes = decrypt(iv_dragon, key_dragon, hexToBytes(encrypt));
			return new String(contentBytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private static byte[] hexToBytes(String hex) {
		if(hex == null || hex.equals("")) return null;
		hex = hex.toUpperCase();
		// Two hex characters make one byte, so for an odd length the last character is ignored.
		int len = hex.length() / 2;
		char[] cs = hex.toCharArray();
		byte[] b = new byte[len];
		for(int i=0; i<len; ++i) {
			// The input was upper-cased first so lowercase digits match the lookup. For example,
			// "1F" gives 1 << 4 = 0x10, OR'd with 0xF, which is 0x1F.
			b[i] = (byte) (hexCharToNibble(cs[2*i+1]) & 0xff | hexCharToNibble(cs[2*i]) << 4);
		}
		return b;
	}
	private static byte hexCharToNibble(char ch) {
		// The character's position in the digit string is its nibble value, so 'C' gives 12.
		return (byte) "0123456789ABCDEF".indexOf(ch);
	}
}
