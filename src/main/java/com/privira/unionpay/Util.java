package com.privira.unionpay;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;

/**
 * 
 * Helpers shared by the services: dates, padding, and the signature of the 5.0.0 protocol
 *
 */
public class Util {

	/**
	 * Pad a text with spaces on the right to the given width
	 *
	 * @param text
	 * @param width
	 * @return String
	 */
	public static String padRight(String text, int width) {
		// Longer text is returned whole, not cut. A width below 1 leaves the format without a
		// width and throws.
		return String.format("%-" + width + "s", text);
	}

	/**
	 * Get the current date and time as the txnTime of a request
	 *
	 * @return String yyyyMMddHHmmss
	 */
	public static String getCurrentDateTime() {
		// Each call makes its own SimpleDateFormat, since one shared between threads is not safe.
		// The time is in the JVM's default time zone.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/**
	 * Sign the request data with the merchant's private key and put the result into it as "signature"
	 *
	 * @param data
	 */
	public static void sign(HashMap<String, Object> data) {
		try {
			Signature signer = UPOP.getConfig().getSignature();
			signer.update(_signText(data));
			data.put("signature", Base64.getEncoder().encodeToString(signer.sign()));
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Verify the signature of UnionPay's response with the certificate of the environment
	 *
	 * @param data
	 * @return boolean
	 */
	public static boolean verify(HashMap<String, Object> data) throws GeneralSecurityException {
		Object signature = data.get("signature");
		// An answer without a signature gives false rather than an exception.
		if (signature == null) {
			return false;
		}
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(UPOP.getConfig().getAPIResource().getCertificate());
		verifier.update(_signText(data));
		// A signature that is not valid Base64 throws IllegalArgumentException instead of
		// returning false.
		return verifier.verify(Base64.getDecoder().decode(signature.toString()));
	}

	/**
	 * Split UnionPay's response body, key=value pairs joined by &amp; whose values are not URL-encoded
	 *
	 * @param query
	 * @return HashMap<String, Object>
	 */
	public static HashMap<String, Object> splitQuery(String query) {
		HashMap<String, Object> pairs = new HashMap<String, Object>();
		// Only the first '=' splits, so values may hold '=' but not '&'. A repeated key keeps its
		// last value, and an empty body gives one pair with an empty key.
		for (String pair : query.split("&")) {
			String[] keyValue = pair.split("=", 2);
			pairs.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
		}
		return pairs;
	}

	// The UTF-8 bytes of the lowercase hex SHA-1 of the sorted key=value pairs, signature left out
	private static byte[] _signText(HashMap<String, Object> data) throws GeneralSecurityException {
		StringBuilder text = new StringBuilder();
		// The TreeMap sorts the keys, so the order of the caller's map never changes the
		// signature.
		for (Map.Entry<String, Object> pair : new TreeMap<String, Object>(data).entrySet()) {
			if (!"signature".equals(pair.getKey())) {
				text.append(text.length() > 0 ? "&" : "").append(pair.getKey()).append("=").append(pair.getValue());
			}
		}
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.toString().getBytes(StandardCharsets.UTF_8));
		// The hex text is what gets signed, so SHA1withRSA hashes it once more. The gateway must
		// build the same bytes.
		return HexFormat.of().formatHex(digest).getBytes(StandardCharsets.UTF_8);
	}

}
