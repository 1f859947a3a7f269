/*
 * Loads signature settings once from the signature.json asset into a cached Signatures object,
 * then returns a magic string for each SignatureType: the shared signatureMagic when it is set,
 * otherwise that type's own field. getSignature joins player id, timestamp and that magic into one
 * string. Each load first checks that either the shared value or all five per-type values are
 * non-empty, so the per-type lookup can rely on them.
 */
package com.ixtenix.funnetworks.signature;

import android.content.Context;
import android.text.TextUtils;

import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.ObjectMapper;

public class Signature {

	private static final String CONFIG_FILE_NAME = "signature.json";
	private static volatile Signatures signatures;
	private static final Object writeLock = new Object();

	private static synchronized Signatures getSignatures(Context context) {
		if (signatures != null) {
			return signatures;
		}

		synchronized (writeLock) {
			if (signatures != null) {
				return signatures;
			}

			Signatures loadedSignatures;
			try {
				// Field visibility ANY lets Jackson fill the fields of Signatures directly,
				// whether or not they have setters. A missing or unreadable asset becomes an
				// IllegalStateException.
				loadedSignatures = new ObjectMapper().setVisibility(
						JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY).readValue(
						context.getAssets().open(CONFIG_FILE_NAME),
						Signatures.class);
			} catch (IOException e) {
				throw new IllegalStateException(String.format(
						"Failed reading signature file: '%s'", CONFIG_FILE_NAME),
						e);
			}

			// The check passes if the shared magic is non-empty. Otherwise all five per-type
			// values must be non-empty, and a single empty one fails the load.
			boolean individualSignaturesDefined = !(TextUtils
					.isEmpty(loadedSignatures.getSignatureMagic()));

			if (!individualSignaturesDefined) {
				boolean nonWhiteSpaceTest = TextUtils.isEmpty(loadedSignatures
						.getExceptionSignatureMagic())
						|| TextUtils.isEmpty(loadedSignatures.getIapSignatureMagic())
						|| TextUtils.isEmpty(loadedSignatures
								.getPlayerIdSignatureMagic())
						|| TextUtils.isEmpty(loadedSignatures
								.getPushSignatureMagic())
						|| TextUtils.isEmpty(loadedSignatures.getEventSignatureMagic());

				individualSignaturesDefined = !nonWhiteSpaceTest;
			}

			if (!individualSignaturesDefined) {
				throw new IllegalArgumentException(
						"Ether 'signatureMagic' or all the ['eventSignatureMagic', "
								+ "'exceptionSignatureMagic', 'iapSignatureMagic', "
								+ "'playerIdSignatureMagic', 'pushSignatureMagic'] should be "
								+ "defined in 'assets/signatures.json'");
			}

			// The cache is assigned only after the check passes, so a failed load leaves it null
			// and the next call reads the asset again.
			signatures = loadedSignatures;
		}

		return signatures;
	}

	public static String getSignatureMagic(SignatureType type, Context context) {
		Signatures signatures = getSignatures(context);

		// Check if general signature magic is defined
		String signatureMagic = signatures.getSignatureMagic();

		// If not, get the individually defined signatures
		if (TextUtils.isEmpty(signatureMagic)) {
			switch (type) {
			case IAP:
				signatureMagic = signatures.getIapSignatureMagic();
				break;
			case EVENT:
				signatureMagic = signatures.getEventSignatureMagic();
				break;
			case EXCEPTION:
				signatureMagic = signatures.getExceptionSignatureMagic();
				break;
			case PLAYER_ID:
				signatureMagic = signatures.getPlayerIdSignatureMagic();
				break;
			case PUSH_NOTIFICATION:
				signatureMagic = signatures.getPushSignatureMagic();
				break;
			default:
				signatureMagic = null;
				break;
			}
		}

		return signatureMagic;
	}

	public static String getSignature(SignatureType type, long timestamp,
			Context context) {
		return getSignature(type, Util.getUDID(context, true), timestamp,
				context);
	}

	public static String getSignature(SignatureType type, String playerId,
			long timestamp, Context context) {
		// This is plain concatenation with no separator: player id "abc", timestamp 1700 and magic
		// "m" give "abc1700m".
		return playerId + timestamp + getSignatureMagic(type, context);
	}

}
