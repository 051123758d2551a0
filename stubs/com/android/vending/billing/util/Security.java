// Stand-in for the in-app billing sample helper's Security (com.android.vending.billing.util): the
// documented purchase-signature check (Base64 X.509 RSA key, SHA1withRSA). Any empty input fails.
package com.android.vending.billing.util;

import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class Security {
	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(decodedKey));
			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}

	/** True when the signature is missing or is not Base64, as an emulated licence service gives. */
	public static boolean isLVLEmulationDetected(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(signature)) {
			return true;
		}
		try {
			return Base64.decode(signature, Base64.DEFAULT).length == 0;
		} catch (IllegalArgumentException e) {
			return true;
		}
	}
}
