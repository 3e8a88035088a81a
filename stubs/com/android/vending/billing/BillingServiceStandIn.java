// Stand-in for the store app's in-app billing service, which is not here. It answers unpaid:
// it sells what its catalogue holds, takes no payment, and owns nothing until a test's own
// call to addPurchase gives it a purchase.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
	private final Context context;
	private final Map<String, String> catalogue = new LinkedHashMap<>();
	/** purchase token -> { productId, purchase data, signature } */
	private final Map<String, String[]> owned = new LinkedHashMap<>();
	private KeyPair keys;

	public BillingServiceStandIn(Context context) {
		this.context = context;
	}

	public void addProduct(String productId, String price) {
		catalogue.put(productId, price);
	}

	/** Gives the service a purchase of the product, as if it had been paid; returns its data. */
	public String addPurchase(String productId) throws GeneralSecurityException {
		String token = UUID.randomUUID().toString();
		String data = new JSONObject(Map.of("productId", productId, "purchaseToken", token,
				"packageName", context.getPackageName(), "purchaseTime", System.currentTimeMillis(),
				"purchaseState", 0)).toString();
		if (keys == null) {
			keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		}
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(data.getBytes());
		owned.put(token, new String[] { productId, data, Base64.getEncoder().encodeToString(signer.sign()) });
		return data;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (catalogue.containsKey(sku)) {
				details.add(new JSONObject(Map.of("productId", sku, "type", type, "price", catalogue.get(sku))).toString());
			}
		}
		Bundle answer = answer(0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Ignores its arguments and never pages, unlike the Play Store, which sets
		// INAPP_CONTINUATION_TOKEN for long lists.
		ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
		for (String[] purchase : owned.values()) {
			skus.add(purchase[0]);
			data.add(purchase[1]);
			signatures.add(purchase[2]);
		}
		Bundle answer = answer(0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	/** The store's purchase screen for the product; nothing is paid here. */
	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		// Always answers 0 with a screen, even for an owned product, unlike the Play Store, which
		// answers 7 (item already owned).
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("sku", sku);
		Bundle answer = answer(0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	/** Drops the owned purchase of that token: 0, or 8 (item not owned) for a token it does not own. */
	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}

	private static Bundle answer(int responseCode) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", responseCode);
		return answer;
	}
}
