/*
 * generateNonce records each nonce in a shared set. verifyPurchase accepts signed data only when
 * its SHA1withRSA signature checks against the configured key and its nonce is in that set, and it
 * removes the nonce so the same data cannot pass twice. The accepted JSON orders become
 * VerifiedPurchase objects for BillingService.
 */
package uk.co.obvetia.ravlib.platform.inapp;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.obvetia.product.RuntimeConfiguration;

/**
 * Checks the store's signed purchase data against the public key of the in-app configuration.
 * Without a configuration there is no key, and nothing passes.
 */
public class Security {

    /**
     * Stored in the purchase database by ordinal.
     */
    public enum PurchaseState {
        /**
         * valueOf maps the store's purchaseState number by position, so for example 2 gives
         * REFUNDED.
         */
        PURCHASED,
        CANCELED,
        REFUNDED,
        SUBSCRIPTION_EXPIRED;

        /**
         * Any number outside 0 to 3, such as -1 or 4, becomes CANCELED.
         */
        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = PurchaseState.values();
            if (index < 0 || index >= values.length) {
                return CANCELED;
            }
            return values[index];
        }
    }

    /**
     * One order of the verified data.
     */
    public static class VerifiedPurchase {
        public PurchaseState purchaseState;
        public String notificationId;
        public String productId;
        public String orderId;
        public long purchaseTime;
        public String developerPayload;
        public String purchaseToken;
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Nonces issued but not yet seen in verified data; access is guarded by synchronizing on the
     * set itself.
     */
    private static final HashSet<Long> sKnownNonces = new HashSet<Long>();

    public static long generateNonce() {
        long nonce = RANDOM.nextLong();
        // The nonce is recorded before it is returned, so it is already known when a signed reply
        // is checked.
        synchronized (sKnownNonces) {
            sKnownNonces.add(nonce);
        }
        return nonce;
    }

    /**
     * True when there is a key to check purchases with.
     */
    public static boolean hasKey() {
        InAppPurchaseConfiguration config = RuntimeConfiguration.getInAppPurchaseConfig();
        // A configuration with a null or empty encoded key counts as having no key.
        return config != null && config.getEncodedPublicKey() != null && config.getEncodedPublicKey().length() > 0;
    }

    /**
     * The orders of signed data whose signature the key verifies and whose nonce this process
     * made; null when anything fails.
     */
    public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
        if (signedData == null || signature == null || !hasKey()) {
            return null;
        }
        try {
            // The key is Base64 text of an X.509 public key, decoded again on each call.
            byte[] key = Base64.decode(RuntimeConfiguration.getInAppPurchaseConfig().getEncodedPublicKey(), Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(publicKey);
            // The signature covers the UTF-8 bytes of the data string exactly as it was received.
            check.update(signedData.getBytes("UTF-8"));
            if (!check.verify(Base64.decode(signature, Base64.DEFAULT))) {
                LicenseManager.logW("Security", "signature does not match data");
                return null;
            }

            JSONObject json = new JSONObject(signedData);
            long nonce = json.optLong("nonce");
            // Removing the nonce means the same signed data is accepted at most once; a second
            // copy is rejected.
            synchronized (sKnownNonces) {
                if (!sKnownNonces.remove(nonce)) {
                    LicenseManager.logW("Security", "nonce not found: " + nonce);
                    return null;
                }
            }

            ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
            JSONArray orders = json.optJSONArray("orders");
            // A missing orders array gives an empty list, not null.
            for (int i = 0; orders != null && i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                VerifiedPurchase purchase = new VerifiedPurchase();
                // Required fields use the get methods, so a missing purchaseState, productId or
                // purchaseTime throws and the whole batch returns null; the optional fields fall
                // back to "" or null.
                purchase.purchaseState = PurchaseState.valueOf(order.getInt("purchaseState"));
                purchase.notificationId = order.has("notificationId") ? order.getString("notificationId") : null;
                purchase.productId = order.getString("productId");
                purchase.orderId = order.optString("orderId", "");
                purchase.purchaseTime = order.getLong("purchaseTime");
                purchase.developerPayload = order.optString("developerPayload", null);
                purchase.purchaseToken = order.optString("purchaseToken", null);
                purchases.add(purchase);
            }
            return purchases;
        } catch (Exception e) {
            LicenseManager.logE("Security", "purchase data could not be verified", e);
            return null;
        }
    }
}
