package cld.navi.sign;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of the certificate the app is signed with.
 */
public class SignatureInfo {
	/** @return the upper-case hex MD5 of the first signing certificate, or null when there is none */
	@SuppressWarnings("deprecation")
	public static String getCertificateMD5(Context context) {
		try {
			Signature[] signatures = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if (signatures == null || signatures.length == 0)
				return null;
			byte[] md = MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray());
			StringBuilder hex = new StringBuilder();
			for (byte b : md)
				hex.append(String.format("%02X", b));
			return hex.toString();
		} catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}
}
