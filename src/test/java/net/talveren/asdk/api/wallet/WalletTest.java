/*
 * Runs the wallet layer against a test server: shop item pages and single items, consume create,
 * get and commit, purchase status, balance, and the deposit screens. setUp registers a task
 * listener before the platform starts, so the wallet-module start event lands in taskEvents, then
 * waits for initialization and signs user 1 in. Callbacks append strings to events and payloads to
 * results, and each test waits on the size of events. Because only some callbacks add to results,
 * a results index counts those calls alone.
 */
package net.talveren.asdk.api.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.talveren.android.app.ConcreteActivity;
import net.talveren.asdk.api.GreePlatformListener;
import net.talveren.asdk.api.request.ApiPostData;
import net.talveren.asdk.api.request.ApiRequest;
import net.talveren.asdk.api.request.ApiResponse;
import net.talveren.asdk.api.request.OnApiResponseCallback;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.TaskEventListener;
import net.talveren.asdk.core.ui.WebViewPopupDialog;
import net.talveren.asdk.core.wallet.BalanceInternalImpl;
import net.talveren.asdk.core.wallet.DepositInternalImpl;
import net.talveren.asdk.core.wallet.IBalanceInternal;
import net.talveren.asdk.core.wallet.IDepositInternal;
import net.talveren.asdk.core.wallet.IPurchaseInternal;
import net.talveren.asdk.core.wallet.IShopInternal;
import net.talveren.asdk.core.wallet.PurchaseInternalImpl;
import net.talveren.asdk.core.wallet.ShopInternalImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;
import standin.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    private StandInServer server;
    private Application app;
    private final List<String> events = new ArrayList<String>();
    private final List<Object> results = new ArrayList<Object>();
    private final List<String> taskEvents = new java.util.Vector<String>();
    /**
     * Each entry has the form "classType:eventType", which is the form the first test looks for
     * with "0:" and the wallet-initialized event type.
     */
    private final TaskEventListener taskListener = e -> taskEvents.add(TaskEventDispatcher.getClassType(e)
            + ":" + TaskEventDispatcher.getEventType(e));

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer();
        // The listener must be registered before initPlatform, or the events fired during start-up
        // would be missed.
        Injector.getInstance(TaskEventDispatcher.class).registerTaskEventListener(taskListener, false);
        assertTrue(TestSupport.initPlatform(app, server).awaitInitialized(5, TimeUnit.SECONDS));
        TestSupport.signIn(server.store().issueAccessToken("1"));
    }

    @After
    public void tearDown() {
        TestSupport.shutdown();
    }

    /**
     * Waits up to 10000 ms until events has at least count entries. The count is a running total
     * within a test.
     */
    private void await(int count) {
        TestSupport.await(() -> events.size() >= count, 10000);
    }

    /**
     * A success stores its entry in results and records the result code, and a failure records
     * errorType and the HTTP status. The three permission callbacks do nothing.
     */
    private OnApiResponseCallback apiCallback() {
        return new OnApiResponseCallback() {
            public void onSuccess(int result, JSONObject entry, ApiResponse.Paging paging, String rawBody) {
                results.add(entry);
                events.add("success " + result);
            }

            public void onFailure(int errorType, int httpStatus, Map<String, String> headers, String body) {
                events.add("failure " + errorType + " " + httpStatus);
            }

            public void onPermissionScopedOut(String resolveUrl) {
            }

            public void onUpdatedPermission() {
            }

            public void onCanceledUpdatePermission() {
            }
        };
    }

    /**
     * A success records offset, limit and has-more. A failure records the code, the headers and
     * whether the raw body starts with the has_more field, which is how the unparsable-page case
     * is recognized.
     */
    private Shop.ShopItemsListener itemsListener() {
        return new Shop.ShopItemsListener() {
            public void onSuccess(ApiResponse.Paging paging, List<PaymentItem> items) {
                results.add(items);
                events.add("items " + paging.getOffset() + " " + paging.getLimit() + " " + paging.getHasMore());
            }

            public void onFailure(int code, Map<String, String> headers, String response) {
                events.add("failure " + code + " " + headers + " " + response.startsWith("{\"has_more\""));
            }
        };
    }

    @Test
    public void walletModuleStartsWithThePlatform() throws Exception {
        assertTrue(taskEvents.contains("0:" + GreePlatformListener.EVENT_WALLET_MODULE_INITIALIZED));
        assertTrue(Injector.getInstance(IShopInternal.class) instanceof ShopInternalImpl);
        assertTrue(Injector.getInstance(IPurchaseInternal.class) instanceof PurchaseInternalImpl);
        assertTrue(Injector.getInstance(IBalanceInternal.class) instanceof BalanceInternalImpl);
        assertTrue(Injector.getInstance(IDepositInternal.class) instanceof DepositInternalImpl);
    }

    @Test
    public void shopPageReachesAdapterWithItsPaging() throws Exception {
        // The internal listener receives the raw JSONArray with offset, limit, has-more and a
        // legal-page URL. Offset 1 and limit 2 are expected to return s2 and then s3, with
        // has_more false.
        Injector.getInstance(IShopInternal.class).loadItems(app, 1, 2, new IShopInternal.ShopItemsListener() {
            public void onSuccess(JSONArray items, int offset, int limit, boolean hasMore, String url) {
                results.add(items);
                events.add(offset + " " + limit + " " + hasMore + " " + url);
            }

            public void onFailure(int code, Map<String, String> headers, String data) {
                events.add("failure " + code);
            }
        });
        await(1);
        assertEquals("1 2 false " + server.baseUrl() + "/apps/legal/commercial_transaction", events.get(0));
        JSONArray items = (JSONArray) results.get(0);
        assertEquals("s3", items.getJSONObject(1).getString("shop_item_id"));
        // Item fields come through as the server stores them: unit_price 200, start_time as
        // formatted text, and a missing end time as JSON null.
        JSONObject item = items.getJSONObject(0);
        assertEquals("s2", item.getString("shop_item_id"));
        assertEquals(200, item.getInt("unit_price"));
        assertEquals("2026-01-01 00:00:00", item.getString("start_time"));
        assertTrue(item.isNull("end_time"));
    }

    @Test
    public void emptyPageAndUnparsableItemGoToTheirCallbacks() throws Exception {
        // Offset 3 lies past the stored items, so the page is empty and the requested offset 3 and
        // limit 10 come back unchanged.
        new Shop().loadItems(app, 3, 10, itemsListener());
        await(1);
        assertEquals("items 3 10 false", events.get(0));
        assertEquals(0, ((List<?>) results.get(0)).size());

        // An item with no shop_item_id makes Shop report failure with code 200, null headers and
        // the raw body, instead of a list of items.
        server.store().payment.shopItems.add(new JSONObject().put("item_name", "no id"));
        new Shop().loadItems(app, 0, 10, itemsListener());
        await(2);
        assertEquals("failure 200 null true", events.get(1));
    }

    @Test
    public void shopItemIsLoadedByIdAndUnknownIdFails() throws Exception {
        Shop.ShopItemListener l = new Shop.ShopItemListener() {
            public void onSuccess(PaymentItem item) {
                events.add(item.getShopItemId() + " " + item.getItemName() + " " + item.getUnitPrice() + " "
                        + item.getQuantity() + " " + item.getEndTime());
            }

            public void onFailure(int code, Map<String, String> headers, String response) {
                events.add("failure " + code);
            }
        };
        new Shop().loadItem(app, "s3", l);
        await(1);
        new Shop().loadItem(app, "nope", l);
        await(2);
        // s3 loads with name "Item 3", price 300, quantity 1 and a null end time, and the unknown
        // id fails with 404.
        assertEquals("[s3 Item 3 300 1 null, failure 404]", events.toString());
    }

    @Test
    public void consumeIsCreatedReadAndCommittedOnlyWhenPaid() throws Exception {
        // Two units of s1 give total_price 200, so one unit of s1 costs 100.
        JSONArray items = new JSONArray().put(new JSONObject().put("shop_item_id", "s1").put("quantity", 2));
        ApiRequest.newConsumeCreate(app, ApiPostData.newConsumeCreatePostData(items), apiCallback()).execute();
        await(1);
        JSONObject created = (JSONObject) results.get(0);
        String id = created.getString("consume_id");
        assertEquals(200, created.getInt("total_price"));

        ApiRequest.newConsumeGet(app, id, apiCallback()).execute();
        await(2);
        assertEquals("created", ((JSONObject) results.get(1)).getString("status"));

        // The first commit fails with errorType 3 and HTTP 402 while the consume is still in the
        // "created" status.
        ApiPostData commit = ApiPostData.newConsumeCommitPostData(server.baseUrl() + "/apps/payment/complete");
        ApiRequest.newConsumeCommit(app, id, commit, apiCallback()).execute();
        await(3);
        // Set paid by the test alone: the stand-in's billing never pays.
        server.store().payment.consumes.get(id).put("status", "committed");
        // Sent again after the status change, the same commit succeeds. It is the third success,
        // so its entry sits at results index 2 and shows "committed".
        ApiRequest.newConsumeCommit(app, id, commit, apiCallback()).execute();
        await(4);
        assertEquals("[success 0, success 0, failure 3 402, success 0]", events.toString());
        assertEquals("committed", ((JSONObject) results.get(2)).getString("status"));
    }

    @Test
    public void unpaidPurchaseFailsAndItsStatusStaysCreated() throws Exception {
        IPurchaseInternal purchase = Injector.getInstance(IPurchaseInternal.class);
        // Two item ids go in. The expected failure reports both items and error code 3, and the id
        // it passes is kept in results for the status lookup.
        purchase.requestWithoutConfirmation(app, new String[] {"s1", "s2"}, "coins", new IPurchaseInternal.RequestListener() {
            public void onSuccess(String id, JSONArray items) {
                events.add("success");
            }

            public void onFailure(String id, JSONArray items, int errorCode) {
                results.add(id);
                events.add("failure " + items.length() + " " + errorCode);
            }

            public void onCancel(String id, JSONArray items) {
                events.add("cancel");
            }
        });
        await(1);
        String id = (String) results.get(0);
        // The status URL ends in the transaction id from the failure. The expected call reports
        // the same id, both items and STATUS_CREATED.
        purchase.getStatus(app, "http://host/consume/" + id, new IPurchaseInternal.StatusListener() {
            public void onSuccess(String transactionId, JSONArray items, int status) {
                events.add(transactionId.equals(id) + " " + items.length() + " " + status);
            }

            public void onFailure(String transactionId, JSONArray items, int errorCode) {
                events.add("failure " + errorCode);
            }
        });
        await(2);
        assertEquals("[failure 2 3, true 2 " + Purchase.STATUS_CREATED + "]", events.toString());
    }

    @Test
    public void balanceIsLoaded() {
        // The balance is stored under user 1 because the signed-in token was issued for user 1.
        server.store().balances.put("1", 1500L);
        Injector.getInstance(IBalanceInternal.class).load(new IBalanceInternal.BalanceListener() {
            public void onSuccess(long balance) {
                events.add("balance " + balance);
            }

            public void onFailure(int code, Map<String, List<String>> headers, String data) {
                events.add("failure " + code);
            }
        });
        await(1);
        assertEquals("[balance 1500]", events.toString());
    }

    @Test
    public void depositScreensOpenAndResentOrderStaysUnpaid() throws Exception {
        ConcreteActivity activity = Robolectric.buildActivity(ConcreteActivity.class).setup().get();
        IDepositInternal deposit = Injector.getInstance(IDepositInternal.class);
        // The amount 500 becomes the amount query parameter of the deposit page that the popup's
        // WebView loads.
        deposit.launchDepositPopup(activity, null, 500);
        WebViewPopupDialog popup = (WebViewPopupDialog) ShadowDialog.getLatestDialog();
        assertEquals(server.baseUrl() + "/apps/deposit?amount=500", shadowOf(popup.getWebView()).getLastLoadedUrl());
        // Handing the close URL to the WebView client makes the popup dismiss itself once the main
        // looper runs.
        shadowOf(popup.getWebView()).getWebViewClient().shouldOverrideUrlLoading(popup.getWebView(), "tvapp1001://close");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!popup.isShowing());

        IDepositInternal.ResendingOrderListener l = new IDepositInternal.ResendingOrderListener() {
            public void onNotFound() {
                events.add("not found");
            }

            public void onFailed() {
                events.add("failed");
            }

            public void onCompleted() {
                events.add("completed");
            }

            public void onCancelled() {
                events.add("cancelled");
            }
        };
        // With no pending orders, this first call reports "not found" without showing a dialog.
        deposit.showResendingOrderDialog(activity, null, l);
        await(1);
        // After a pending order is added, the second call shows an AlertDialog. Confirming it
        // resends the order, and the expected result is onFailed.
        server.store().payment.pendingOrders.add(new JSONObject().put("order_id", "o1").put("amount", 500));
        deposit.showResendingOrderDialog(activity, null, l);
        TestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(2);
        assertEquals("[not found, failed]", events.toString());

        // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK because
        // there is no activity task to join, and the Intent must be an ACTION_VIEW.
        deposit.startBillingActivity(app, server.baseUrl() + "/apps/deposit");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
