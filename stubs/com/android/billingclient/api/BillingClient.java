// Stand-in for Play Billing's BillingClient (the Play Store's billing service is not on these
// machines). The connection succeeds; a product query answers with the products asked for; the
// owned-purchases query answers with what was bought through it (kept in the app's preferences
// file "billing_standin"). Every billing flow answers unpaid, USER_CANCELED and no purchase, unless
// a test's own call to payNextFlow() has made the next one paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static boolean nextFlowPaid;

    /** For tests only: the next billing flow ends paid. */
    public static synchronized void payNextFlow() {
        nextFlowPaid = true;
    }

    private static synchronized boolean takeNextFlowPaid() {
        boolean paid = nextFlowPaid;
        nextFlowPaid = false;
        return paid;
    }

    private final SharedPreferences purchases;
    private final PurchasesUpdatedListener listener;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.purchases = context.getSharedPreferences("billing_standin", Context.MODE_PRIVATE);
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            details.add(new ProductDetails(product.productId, product.productType));
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
    }

    /** Each stored purchase: key token, value "type;product;orderId;time;acknowledged". */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> owned = new ArrayList<>();
        for (Map.Entry<String, ?> entry : purchases.getAll().entrySet()) {
            String[] f = entry.getValue().toString().split(";");
            if (f[0].equals(params.productType)) {
                owned.add(new Purchase(f[2], Long.parseLong(f[3]), entry.getKey(), Boolean.parseBoolean(f[4])));
            }
        }
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), owned);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
        if (!takeNextFlowPaid()) {
            BillingResult canceled = new BillingResult(BillingResponseCode.USER_CANCELED);
            listener.onPurchasesUpdated(canceled, null);
            return canceled;
        }
        Purchase purchase = new Purchase("GPA." + UUID.randomUUID(), System.currentTimeMillis(), UUID.randomUUID().toString(), false);
        store(purchase, product.getProductType() + ";" + product.getProductId());
        BillingResult ok = new BillingResult(BillingResponseCode.OK);
        listener.onPurchasesUpdated(ok, Collections.singletonList(purchase));
        return ok;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        String stored = purchases.getString(params.purchaseToken, null);
        if (stored == null) {
            responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED));
            return;
        }
        purchases.edit().putString(params.purchaseToken, stored.substring(0, stored.lastIndexOf(';')) + ";true").commit();
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
    }

    private void store(Purchase purchase, String typeAndProduct) {
        purchases.edit().putString(purchase.getPurchaseToken(), typeAndProduct + ";" + purchase.getOrderId()
                + ";" + purchase.getPurchaseTime() + ";" + purchase.isAcknowledged()).commit();
    }
}
