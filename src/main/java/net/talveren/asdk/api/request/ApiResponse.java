/*
 * Defines the JSON keys, result codes and error-type codes used to read API responses, plus a
 * Paging holder for pagination values. Paging is an inner, non-static class, so an instance can
 * only be created through an ApiResponse, which is what getPagingInstance does.
 */
package net.talveren.asdk.api.request;

/**
 * APIレスポンスに関する情報を保持するクラス。
 */
public class ApiResponse {

    public static final String KEY_RESULT = "result";
    public static final String KEY_ENTRY = "entry";
    public static final String KEY_HAS_MORE = "has_more";
    public static final String KEY_OFFSET = "offset";
    public static final String KEY_LIMIT = "limit";
    public static final String KEY_RESOLVE_URL = "resolve_url";

    /**
     * API成功
     */
    public static final int RESULT_OK = 0;
    /**
     * API失敗
     */
    public static final int RESULT_NG = 1;


    /**
     * エラータイプ: 署名検証のエラー
     */
    public static final int ERROR_SIGNATURE_NOT_MATCH = 0;
    /**
     * エラータイプB: DB例外などのプリミティブなエラー
     */
    public static final int ERROR_PRIMITIVE = 1;
    /**
     * エラータイプC: 他のAPIも含めた全般的なエラー
     */
    public static final int ERROR_GENERAL = 2;
    /**
     * エラータイプD: APIの詳細な仕様エラー(SPEC)
     */
    public static final int ERROR_API_SPEC = 3;
    /**
     * エラータイプ: その他
     */
    public static final int ERROR_OTHER = 4;

    /**
     * ページネーション情報。
     * 各APIが提供するPagination情報を任意の形で含むことができるようにクラスの中に限定クラスとして定義している。
     */
    public class Paging {
        /**
         * Fields are public and start at false and 0, so a Paging that was never filled reports no
         * more data, offset 0 and limit 0.
         */
        public boolean has_more;
        public int offset;
        public int limit;

        /**
         * 取得できるデータがまだあるかを示す。
         *
         * @return true: まだデータがある、false: データがこれ以上ない。
         */
        public boolean getHasMore() {
            return has_more;
        }

        /**
         * 開始時のindexを取得する。
         *
         * @return 開始時のindex
         */
        public int getOffset() {
            return offset;
        }

        /**
         * データの数の上限を取得する。
         *
         * @return データの数の上限
         */
        public int getLimit() {
            return limit;
        }

        @Override
        public String toString() {
            // Produces text such as has_more : true, offset : 20, limit : 10.
            return new StringBuffer().append("has_more : ").append(has_more)
                    .append(", offset : ").append(offset).append(", limit : ")
                    .append(limit).toString();
        }
    }

    /**
     * 各APIに依存するPagination情報を取得する。
     *
     * @return Pagination情報を保持するPagingオブジェクト
     * @see ApiResponse.Paging
     */
    public Paging getPagingInstance() {
        // Returns a new Paging with default values on each call; nothing is read from a response
        // here.
        return new Paging();
    }
}
