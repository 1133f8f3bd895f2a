package net.talveren.asdk.api.request;

import android.content.Context;
import android.text.TextUtils;

import net.talveren.asdk.core.apinet.InternalRequestMessage;
import net.talveren.asdk.core.apinet.RequestExecuter;
import net.talveren.asdk.core.apinet.payment.ConsumeCommitMessage;
import net.talveren.asdk.core.apinet.payment.ConsumeCreateMessage;
import net.talveren.asdk.core.apinet.payment.ConsumeGetMessage;
import net.talveren.asdk.core.apinet.payment.ShopItemMessage;
import net.talveren.asdk.core.apinet.payment.ShopMessage;
import net.talveren.asdk.core.apinet.user.RequestServiceMessage;

/**
 * APIコールを行うためのクラス。
 *
 * 本クラスに付与されたAPIコールに必要な属性をもとに API execute処理を行う。
 * @see ApiPostData
 */
public class ApiRequest {

    /**
     * Set once by a constructor; execute and finish both assume it is non-null.
     */
    private InternalRequestMessage mRequestMessage;

    /**
     * Public entry point for caller-defined messages. The factories below use the private
     * constructor with internal message types.
     */
    public ApiRequest(RequestMessage requestMessage) {
        mRequestMessage = requestMessage;
    }

    private ApiRequest(InternalRequestMessage requestMessage) {
        mRequestMessage = requestMessage;
    }

    /**
     * APIコールの実行
     */
    public void execute() throws IllegalStateException {
        // Action, method and version are checked in this order before anything is sent. The first
        // one that is null or "" stops the call with IllegalStateException.
        if (TextUtils.isEmpty(mRequestMessage.getAction())) {
            throw new IllegalStateException("api action is not set");
        }

        if (TextUtils.isEmpty(mRequestMessage.getMethod())) {
            throw new IllegalStateException("api method is not set");
        }

        if (TextUtils.isEmpty(mRequestMessage.getVersion())) {
            throw new IllegalStateException("api version is not set");
        }

        RequestExecuter.execute(mRequestMessage);
    }

    /**
     * リクエストメッセージの終了処理を行う。
     */
    public void finish() {
        // Delegates to the message; this class keeps no state of its own to release.
        mRequestMessage.finish();
    }

    /**
     * 新しい ApiRequestを作成する。 (Entry related API)
     *
     * @param context    呼び出し元のContext
     * @param postData   API のパラメータとして与えられる post_data (ApiPostDataクラスによって構築されたもの)
     * @param callback   API callback
     *
     * @return ApiRequestオブジェクト
     */
    public static ApiRequest newRequest(Context context, ApiPostData postData, OnApiResponseCallback callback) {
        RequestServiceMessage message = new RequestServiceMessage(context, callback);
        // postData must not be null. The ApiPostData factories return null on a JSON error, and
        // that would throw NullPointerException here.
        message.setPostDataInternal(postData.getPostData());
        return new ApiRequest(message);
    }

    /**
     * 新しい ApiRequestを作成する。 (Find shop related API)
     *
     * @param context    呼び出し元のContext
     * @param offset     オフセット値（表示開始インデックス）
     * @param limit      リミット値（表示個数）
     * @param callback   API callback
     *
     * @return ApiRequestオブジェクト
     */
    public static ApiRequest newShop(Context context, int offset, int limit, OnApiResponseCallback callback) {
        // offset and limit are passed on without range checks.
        ShopMessage message = new ShopMessage(context, offset, limit, callback);
        return new ApiRequest(message);
    }

    /**
     * 新しい ApiRequestを作成する。 (Find shop item related API)
     *
     * @param context    呼び出し元のContext
     * @param itemID     取得対象のshop_item識別ID
     * @param callback   API callback
     *
     * @return ApiRequestオブジェクト
     */
    public static ApiRequest newShopItem(Context context, String itemID, OnApiResponseCallback callback) {
        ShopItemMessage message = new ShopItemMessage(context, itemID, callback);
        return new ApiRequest(message);
    }

    /**
     * 新しい ApiRequestを作成する。 (Create consume related API)
     *
     * @param context     呼び出し元のContext
     * @param postData    API のパラメータとして与えられる post_data (ApiPostDataクラスによって構築されたもの)
     * @param callback    API callback
     *
     * @return ApiRequestオブジェクト
     */
    public static ApiRequest newConsumeCreate(Context context, ApiPostData postData, OnApiResponseCallback callback) {
        ConsumeCreateMessage message = new ConsumeCreateMessage(context, callback);
        // Same precondition as newRequest: postData must be non-null.
        message.setPostDataInternal(postData.getPostData());
        return new ApiRequest(message);
    }

    /**
     * 新しい ApiRequestを作成する。 (Get consume related API)
     *
     * @param context     呼び出し元のContext
     * @param consumeId   取得対象のconsume識別ID
     * @param callback    API callback
     *
     * @return ApiRequestオブジェクト
     */
    public static ApiRequest newConsumeGet(Context context, String consumeId, OnApiResponseCallback callback) {
        ConsumeGetMessage message = new ConsumeGetMessage(context, consumeId, callback);
        return new ApiRequest(message);
    }

    /**
     * 新しい ApiRequestを作成する。 (Commit consume related API)
     *
     * @param context    呼び出し元のContext
     * @param consumeId  対象のconsume識別ID
     * @param postData  API のパラメータとして与えられる post_data (ApiPostDataクラスによって構築されたもの)
     * @param callback   API callback
     *
     * @return ApiRequestオブジェクト
     */
    public static ApiRequest newConsumeCommit(Context context, String consumeId, ApiPostData postData, OnApiResponseCallback callback) {
        ConsumeCommitMessage message = new ConsumeCommitMessage(context, consumeId, callback);
        // consumeId goes to the message constructor and postData becomes its body; postData must
        // be non-null.
        message.setPostDataInternal(postData.getPostData());
        return new ApiRequest(message);
    }
}
