/*
 * Connects a billing client to native code: requests go out through the public methods, and each
 * result comes back to one of the overridden callbacks, which converts it into PurchaseBuy or
 * PurchaseSkuDetails objects and hands them to a JniLib native finish method. Several pieces of
 * state are shared between calls. The connected flag is set by the setup callback and cleared by
 * the disconnect callback. skuDetailsById is filled by the item query and read by
 * launchBillingFlow. purchasesByToken is filled on a successful buy and looked up by consume and
 * acknowledge. The expected order is: construct, initialize, wait for isReady, then
 * querySkuDetails before buying any sku.
 */
package com.meldavex.mix;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.b;
import com.android.billingclient.api.c;
import com.android.billingclient.api.e;
import com.android.billingclient.api.f;
import com.android.billingclient.api.g;
import com.android.billingclient.api.h;
import com.android.billingclient.api.i;
import com.android.billingclient.api.j;
import com.android.billingclient.api.k;
import com.android.billingclient.api.l;
import com.android.billingclient.api.m;
import com.android.billingclient.api.n;
import com.android.billingclient.api.o;
import com.android.billingclient.api.p;
import com.meldavex.jet.LogWrap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BillingManager implements b, e, i, l, m, p {

    // purchase states handed to the native side
    private final int purchaseResultSuccess = 1;
    private final int purchaseResultCanceled = 2;
    private final int purchaseResultOwned = 3;
    /**
     * Error is used both for a returned purchase whose state is not 1 and for any result code the
     * switch does not match.
     */
    private final int purchaseResultError = 4;

    /**
     * Assigned in the constructor; isReady and the query methods dereference it without a null
     * check.
     */
    private c billingClient = null;
    /**
     * Becomes true only when the setup callback sees code 0, and false again on the disconnect
     * callback.
     */
    private boolean connected = false;
    /**
     * Cleared and refilled on each item query that returns code 0, so launchBillingFlow finds only
     * skus from the latest successful query; a failed query keeps the previous entries.
     */
    private Map<String, n> skuDetailsById = new HashMap<>();
    /**
     * Entries are added on successful buys and never removed in this class.
     */
    private Map<String, j> purchasesByToken = new HashMap<>();

    /**
     * Weak so the manager does not keep the Activity alive; launchBillingFlow gives up once it has
     * been collected.
     */
    private final WeakReference<Activity> activityRef;

    public BillingManager(Activity activity, Context context){
        activityRef = new WeakReference(activity);
        // The client is only built here; connecting happens later in initialize().
        billingClient = c.a(context).a(this).a().b();
    }

    /**
     * Used only for a purchase whose state is 1; it copies that purchase's id, token, data and
     * signature.
     */
    private PurchaseBuy createPurchaseBuy(j purchase, int state) {
        LogWrap.debug("MIX", "[CreatePurchaseBuy] token: " + purchase.b());
        LogWrap.debug("MIX", "[CreatePurchaseBuy] signature: " + purchase.f());
        PurchaseBuy invoice = new PurchaseBuy();
        invoice.setProductId(purchase.a());
        invoice.setPurchaseToken(purchase.b());
        invoice.setPurchaseData(purchase.e());
        invoice.setSignatureData(purchase.f());
        invoice.setState(state);
        return invoice;
    }

    /**
     * Example: hint "getPurchasesList" with code 0 and message "ok" logs "[getPurchasesList]
     * result [0] message = ok"; Locale.US keeps the %d digits in ASCII.
     */
    private void logResult(String hint, g billingResult) {
        LogWrap.debug("MIX", String.format(
            Locale.US,
            "[%s] result [%d] message = %s",
            hint,
            billingResult.a(),
            billingResult.b() ) );
    }

    @Override
    public void a() {
        LogWrap.debug("MIX", "[onBillingServiceDisconnected]");
        connected = false;
    }

    @Override
    public void b(g billingResult) {
        logResult("onBillingSetupFinished", billingResult);
        // A failed setup leaves connected unchanged instead of forcing it false.
        if (billingResult.a() == 0) {
            connected = true;
        }
    }

    @Override
    public void a(g billingResult, String outToken) {
        // The null branch calls native outside the try block, while the normal path below catches
        // exceptions from the native call.
        if( billingResult == null ){
            LogWrap.warn("MIX", "[onConsumeResponse] empty BillingResult");
            JniLib.nativeFinishPurchaseConsume( false );
            return;
        }
        logResult("onConsumeResponse", billingResult);
        // Native learns only success or failure, not which token was consumed.
        boolean result = (billingResult.a() == 0);
        try{
            JniLib.nativeFinishPurchaseConsume( result );
        } catch( Exception e ) {
            LogWrap.debug("MIX", e.getMessage());
        }
    }

    @Override
    public void a(g billingResult) {
        if( billingResult == null ){
            LogWrap.warn("MIX", "[onAcknowledgePurchaseResponse] empty BillingResult");
            JniLib.nativeFinishPurchaseAcknowledge( false );
            return;
        }
        logResult("onAcknowledgePurchaseResponse", billingResult);
        // As with consume, only a success flag reaches native.
        boolean result = (billingResult.a() == 0);
        try{
            JniLib.nativeFinishPurchaseAcknowledge( result );
        } catch( Exception e ) {
            LogWrap.debug("MIX", e.getMessage());
        }
    }

    @Override
    public void c(g billingResult, List<n> list) {
        // Stays null unless the code is 0 and the list is non-null, so native receives null for a
        // failed or empty reply.
        List<PurchaseSkuDetails> outList = null;

        if( billingResult == null ){
            LogWrap.warn("MIX", "[onSkuDetailsResponse] empty BillingResult");
            JniLib.nativeFinishPurchaseItemQuery( null );
            return;
        }

        logResult("onSkuDetailsResponse", billingResult);
        LogWrap.debug("MIX", "[onSkuDetailsResponse] skuDetailsList " + list);

        if (billingResult.a() == 0) {
            // Clearing happens before the null check, so a code-0 reply with a null list empties
            // the cache.
            skuDetailsById.clear();
            if( list == null ){
                LogWrap.warn("MIX", "[onSkuDetailsResponse] empty SkuDetails list");
            }else {
                outList = new ArrayList<>();
                for (n item : list) {
                    // Keyed by the same value given to setProductID, so the sku later passed to
                    // launchBillingFlow must match that product id.
                    skuDetailsById.put(item.b(), item);
                    PurchaseSkuDetails skuDetails = new PurchaseSkuDetails();
                    skuDetails.setProductID(item.b());
                    skuDetails.setTitle(item.g());
                    skuDetails.setCurrency(item.f());
                    skuDetails.setPriceMicros(item.e());
                    skuDetails.setPrice(item.d());
                    outList.add(skuDetails);
                }
                LogWrap.info("MIX", "[onSkuDetailsResponse] SkuDetails list count = " + skuDetailsById.size());
            }
        }
        try{
            JniLib.nativeFinishPurchaseItemQuery( outList );
        } catch( Exception e ) {
            LogWrap.debug("MIX", e.getMessage());
        }
    }

    @Override
    public void b(g billingResult, List<j> purchases) {
        // Remains null when the code is 0 but the list is null or empty, and native then receives
        // null.
        PurchaseBuy invoice = null;
        if( billingResult == null ){
            LogWrap.warn("MIX", "[onPurchasesUpdated] empty BillingResult");
            JniLib.nativeFinishPurchaseBuy( null );
            return;
        }
        logResult("onPurchasesUpdated", billingResult);
        LogWrap.debug("MIX", "[onPurchasesUpdated] purchases " + purchases);

        switch (billingResult.a()) {
            case 0: {
                LogWrap.debug("MIX", "[onPurchasesUpdated] buy success");
                if( purchases == null || purchases.size() == 0 ){
                    LogWrap.debug("MIX", "[onPurchasesUpdated] empty purchase list");
                }else{
                    // Only the first purchase is reported; any further entries in the list are
                    // ignored.
                    j purchase = purchases.get(0);
                    // 1: purchased
                    if( purchase.c() == 1 ){
                        // Kept so queryConsume and queryAcknowledge can find the purchase by its
                        // token.
                        purchasesByToken.put(purchase.b(), purchase);
                        invoice = createPurchaseBuy(purchase, purchaseResultSuccess);
                    }else{
                        // An error invoice carries only a state, with no product id or token.
                        invoice = new PurchaseBuy();
                        invoice.setState(purchaseResultError);
                    }
                }
                break;
            }
            case 1:
                LogWrap.debug("MIX", "[onPurchasesUpdated] user canceled");
                invoice = new PurchaseBuy();
                invoice.setState(purchaseResultCanceled);
                break;
            case 7:
                LogWrap.debug("MIX", "[onPurchasesUpdated] item already owned");
                invoice = new PurchaseBuy();
                invoice.setState(purchaseResultOwned);
                break;
            default:
                LogWrap.debug("MIX", "[onPurchasesUpdated] error");
                invoice = new PurchaseBuy();
                invoice.setState(purchaseResultError);
                break;
        }
        try{
            JniLib.nativeFinishPurchaseBuy( invoice );
        } catch( Exception e ) {
            LogWrap.debug("MIX", e.getMessage());
        }
    }

    @Override
    public void a(g billingResult, List<k> purchaseHistoryRecordList) {
        logResult("onPurchaseHistoryResponse", billingResult);
        LogWrap.debug("MIX", "[onPurchaseHistoryResponse] purchases " + purchaseHistoryRecordList);
        if (billingResult.a() == 0 && purchaseHistoryRecordList != null) {

            List<PurchaseBuy> outList = new ArrayList<>();
            // Tracks product ids already emitted, so local purchases are not duplicated; history
            // entries themselves are not deduplicated.
            List<String> productIdList = new ArrayList<>();

            for (k purchase : purchaseHistoryRecordList) {
                String productId = purchase.a();
                productIdList.add(productId);

                PurchaseBuy invoice = new PurchaseBuy();
                invoice.setProductId(productId);
                invoice.setPurchaseToken(purchase.b());
                outList.add(invoice);
            }

            // This is a synchronous fetch made inside the callback. Example: history [A], local
            // purchases A (state 1), B (state 1), C (state 2) gives output A, B; C is skipped for
            // its state and the local A is skipped as a duplicate.
            List<j> purchases = getPurchasesList();
            if( purchases != null ) {
                for (j purchase : purchases) {
                    if( purchase.c() != 1 ){
                        continue;
                    }

                    String productId = purchase.a();
                    if (productIdList.contains(productId)) {
                        continue;
                    }

                    productIdList.add(productId);
                    // Merged entries, like history entries, carry only product id and token, with
                    // no state set.
                    PurchaseBuy invoice = new PurchaseBuy();
                    invoice.setProductId(purchase.a());
                    invoice.setPurchaseToken(purchase.b());
                    outList.add(invoice);
                }
            }

            try{
                JniLib.nativeFinishPurchaseGetHistory(outList);
            } catch( Exception e ) {
                LogWrap.debug("MIX", e.getMessage());
            }
        }
    }

    public void initialize() {
        LogWrap.verbose("BillingManager", "initialize");
        if( billingClient != null ) {
            // Passes this manager as the listener; connected becomes true later, in the setup
            // callback.
            billingClient.a(this);
        }
    }

    public void onDestroy() {
        LogWrap.verbose("BillingManager", "onDestroy");
        if( billingClient != null ) {
            billingClient.b();
        }
    }

    public boolean isReady() {
        // Both the local flag and the client's own check must hold.
        return (connected && billingClient.a());
    }

    public void querySkuDetails(List<String> items) {
        LogWrap.debug("MIX", "[querySkuDetails]");
        o.a_2 queryBuilder
            = o.c();
        queryBuilder
            .a(items)
            .a("inapp");
        // The reply arrives asynchronously in the callback logged as onSkuDetailsResponse.
        billingClient.a(queryBuilder.a(), this);
    }

    public void queryPurchasesList() {
        LogWrap.debug("MIX", "[queryPurchasesList]");
        billingClient.a("inapp", this);
    }

    public List<j> getPurchasesList() {
        LogWrap.debug("MIX", "[getPurchasesList]");
        // Unlike the other queries, this one returns its answer directly.
        j.a_2 purchaseResult =
            billingClient.a("inapp");
        g result = purchaseResult.a();
        logResult("getPurchasesList", result);
        // Any non-zero code yields null, so callers must check for it, as the history callback
        // does.
        if( result.a() != 0 ) {
            return null;
        }
        return purchaseResult.b();
    }

    public void queryConsume(String token) {
        LogWrap.debug("MIX", "[queryConsume] token: " + token);
        j purchase = purchasesByToken.get(token);
        // An unknown token is only logged; the consume request is still sent with it.
        if( purchase == null ) {
            LogWrap.warn("MIX", "[queryConsume] unknown token");
        }
        h consumeParams
                = h.b().a(token).a();
        // The outcome reaches native through nativeFinishPurchaseConsume in the callback logged as
        // onConsumeResponse.
        billingClient.a(consumeParams, this);
    }

    public void queryAcknowledge(String token) {
        LogWrap.debug("MIX", "[queryAcknowledge] token: " + token);
        j purchase = purchasesByToken.get(token);
        if( purchase == null ) {
            LogWrap.warn("MIX", "[queryAcknowledge] unknown token");
        }
        com.android.billingclient.api.a_2 acknowledgeParams
                = com.android.billingclient.api.a_2.b().a(token).a();
        // The outcome reaches native through nativeFinishPurchaseAcknowledge.
        billingClient.a(acknowledgeParams, this);
    }

    public void launchBillingFlow(String sku) {
        LogWrap.debug("MIX", "[launchBillingFlow] sku: " + sku);

        Activity context = activityRef.get();
        // This returns without notifying native, unlike the unknown-sku case below, which reports
        // null.
        if( context == null ){
            LogWrap.warn("MIX", "[launchBillingFlow] disabled activity");
            return;
        }

        // This needs a prior successful querySkuDetails that included this sku.
        n item = skuDetailsById.get( sku );
        if( item == null ){
            LogWrap.warn("MIX", "[launchBillingFlow] unknown sku");
            JniLib.nativeFinishPurchaseBuy(null);
            return;
        }

        f buyParams
            = f.e()
                .a(item)
                .a();
        g result
            = billingClient.a(context, buyParams);
        // The returned result is only logged; native hears about the purchase through
        // nativeFinishPurchaseBuy in the callback logged as onPurchasesUpdated.
        logResult("launchBillingFlow", result);
    }
}
