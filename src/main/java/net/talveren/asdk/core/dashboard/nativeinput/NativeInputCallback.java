package net.talveren.asdk.core.dashboard.nativeinput;

import android.os.Bundle;

/**
 * 入力結果のやりとりに使うコールバック.
 */
public interface NativeInputCallback {
	/**
	 * 投稿が実行された時に呼ばれる.
     *
	 * @param data 入力結果
	 */
	public void onPost(Bundle data);

	/**
	 * 投稿がキャンセルされた時に呼ばれる.
     *
	 * @param data 入力結果
	 */
	public void onCancel(Bundle data);
}
