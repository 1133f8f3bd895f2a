// Stand-in for the platform's payment servers: the shop catalogue, consumes (coin purchases),
// pending store orders and the deposit pages. Its billing answers unpaid: it never reports a
// consume paid; only a test may put a consume into another state through State.
package standin;

import fi.iki.elonen.NanoHTTPD.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PaymentRoutes {

    /** Payment state of one server; tests may change it. */
    public static class State {
        public final List<JSONObject> shopItems = Collections.synchronizedList(new ArrayList<JSONObject>());
        /** consume id → {consume_id, user_id, status, payment_items, total_price}. */
        public final Map<String, JSONObject> consumes = Collections.synchronizedMap(new HashMap<String, JSONObject>());
        /** Unfinished store orders {order_id, amount}. */
        public final List<JSONObject> pendingOrders = Collections.synchronizedList(new ArrayList<JSONObject>());

        State() {
            try {
                for (int i = 1; i <= 3; i++) {
                    shopItems.add(new JSONObject().put("shop_item_id", "s" + i).put("item_id", "i" + i)
                            .put("item_name", "Item " + i).put("description", "Shop item " + i)
                            .put("unit_price", 100 * i).put("quantity", 1)
                            .put("start_time", "2026-01-01 00:00:00"));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        JSONObject item(String shopItemId) {
            synchronized (shopItems) {
                for (JSONObject item : shopItems) {
                    if (shopItemId.equals(item.optString("shop_item_id"))) {
                        return item;
                    }
                }
            }
            return null;
        }
    }

    private PaymentRoutes() {
    }

    public static void register(StandInServer server) {
        final State state = server.store().payment;

        server.route("GET", "/apinet/v1.0/payment/app/shop", new Route() {
            public Response handle(Call call) throws Exception {
                int offset = Integer.parseInt(call.query("offset"));
                int limit = Integer.parseInt(call.query("limit"));
                JSONArray page = new JSONArray();
                int size;
                synchronized (state.shopItems) {
                    size = state.shopItems.size();
                    for (int i = offset; i < Math.min(size, offset + limit); i++) {
                        page.put(state.shopItems.get(i));
                    }
                }
                return ok(new JSONObject().put("shop_items", page), new JSONObject()
                        .put("has_more", offset + limit < size).put("limit", limit).put("offset", offset));
            }
        });

        server.route("GET", "/apinet/v1.0/payment/app/shop/item/{id}", new Route() {
            public Response handle(Call call) throws Exception {
                JSONObject item = state.item(call.pathVar("id"));
                if (item == null) {
                    return StandInServer.error(404, 10404, "item not found");
                }
                return ok(new JSONObject().put("shop_items", new JSONArray().put(item)), new JSONObject());
            }
        });

        server.route("POST", "/apinet/v1.0/payment/user/me/app/consume/:create", new Route() {
            public Response handle(Call call) throws Exception {
                if (call.userId == null) {
                    return StandInServer.error(401, 401, "token required");
                }
                JSONObject body = new JSONObject(call.body);
                JSONArray shopItems = body.optJSONArray("shop_items");
                JSONArray paymentItems = body.optJSONArray("payment_items");
                JSONArray items = new JSONArray();
                int total = 0;
                int n = shopItems != null ? shopItems.length() : paymentItems != null ? paymentItems.length() : 0;
                for (int i = 0; i < n; i++) {
                    String id = shopItems != null ? shopItems.optString(i)
                            : paymentItems.getJSONObject(i).optString("shop_item_id");
                    JSONObject item = state.item(id);
                    if (item == null) {
                        return StandInServer.error(400, 10400, "unknown shop item " + id);
                    }
                    item = new JSONObject(item.toString());
                    if (paymentItems != null) {
                        item.put("quantity", paymentItems.getJSONObject(i).optInt("quantity", 1));
                    }
                    total += item.getInt("unit_price") * item.getInt("quantity");
                    items.put(item);
                }
                if (n == 0) {
                    return StandInServer.error(400, 10400, "no items");
                }
                String id = Store.random();
                JSONObject consume = new JSONObject().put("consume_id", id).put("user_id", call.userId)
                        .put("status", "created").put("payment_items", items).put("total_price", total);
                state.consumes.put(id, consume);
                return ok(entry(consume).put("total_price", total), new JSONObject());
            }
        });

        server.route("GET", "/apinet/v1.0/payment/user/{uid}/app/consume/{cid}", new Route() {
            public Response handle(Call call) throws Exception {
                JSONObject consume = state.consumes.get(call.pathVar("cid"));
                if (consume == null || !consume.getString("user_id").equals(call.pathVar("uid"))) {
                    return StandInServer.error(404, 10404, "consume not found");
                }
                return ok(entry(consume), new JSONObject());
            }
        });

        server.route("POST", "/apinet/v1.0/payment/user/me/app/consume/{cid}/:commit", new Route() {
            public Response handle(Call call) throws Exception {
                JSONObject consume = state.consumes.get(call.pathVar("cid"));
                if (consume == null || !consume.getString("user_id").equals(call.userId)) {
                    return StandInServer.error(404, 10404, "consume not found");
                }
                if (!new JSONObject(call.body).has("callback_url")) {
                    return StandInServer.error(400, 10400, "callback_url required");
                }
                if ("created".equals(consume.getString("status"))) {
                    // Billing answers unpaid: the consume stays created.
                    return StandInServer.error(402, 20402, "unpaid");
                }
                return ok(entry(consume), new JSONObject());
            }
        });

        server.route("GET", "/osapi/deposit/@me/@pending", new Route() {
            public Response handle(Call call) throws Exception {
                JSONArray orders;
                synchronized (state.pendingOrders) {
                    orders = new JSONArray(state.pendingOrders);
                }
                return StandInServer.json(200, new JSONObject().put("entry", orders).toString());
            }
        });

        server.route("POST", "/osapi/deposit/@me/@pending", new Route() {
            public Response handle(Call call) throws Exception {
                String orderId = new JSONObject(call.body).getString("order_id");
                // Billing answers unpaid: the order stays pending.
                JSONObject entry = new JSONObject().put("order_id", orderId).put("status", "unpaid");
                return StandInServer.json(200, new JSONObject().put("entry", entry).toString());
            }
        });

        server.route("GET", "/apps/deposit", new Route() {
            public Response handle(Call call) {
                String amount = call.query("amount");
                return AuthRoutes.page("Buy coins", (amount == null ? "" : "<p>" + amount + " coins</p>")
                        + "<a href=\"/apps/deposit/buy" + (amount == null ? "" : "?amount=" + amount)
                        + "\">Buy</a>");
            }
        });
        server.route("GET", "/apps/deposit/buy", new Route() {
            public Response handle(Call call) {
                return AuthRoutes.page("Payment failed", "<p>The payment did not go through.</p>"
                        + "<a href=\"tvapp" + StandInServer.APP_ID + "://close\">Close</a>");
            }
        });
        server.route("GET", "/apps/deposit/history", new Route() {
            public Response handle(Call call) {
                return AuthRoutes.page("Coin history", "<ul><li>No coin purchases</li></ul>");
            }
        });
        server.route("GET", "/apps/legal/commercial_transaction", new Route() {
            public Response handle(Call call) {
                return AuthRoutes.page("Seller information", "<p>Seller: stand-in platform, 127.0.0.1</p>");
            }
        });
        server.route("GET", "/apps/payment/complete", new Route() {
            public Response handle(Call call) {
                return AuthRoutes.page("Payment complete", "");
            }
        });
    }

    private static JSONObject entry(JSONObject consume) throws Exception {
        return new JSONObject().put("consume_id", consume.get("consume_id")).put("status", consume.get("status"))
                .put("payment_items", consume.get("payment_items"));
    }

    /** {"result":"OK","entry":entry} plus the top-level keys of extra. */
    private static Response ok(JSONObject entry, JSONObject extra) throws Exception {
        JSONObject reply = new JSONObject(extra.toString()).put("result", "OK").put("entry", entry);
        return StandInServer.json(200, reply.toString());
    }
}
