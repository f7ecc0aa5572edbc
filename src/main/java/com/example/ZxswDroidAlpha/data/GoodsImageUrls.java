/*
 * Builds the goods image address from the shared base URL and account, passing the goods ID and,
 * when given, a color as encoded query parameters.
 */
package com.example.ZxswDroidAlpha.data;

import java.util.HashMap;
import java.util.Map;

import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.session.AppState;

public class GoodsImageUrls {
    public static String buildImageUrl(String goodsId) {
        return buildImageUrl(goodsId, null);
    }

    public static String buildImageUrl(String goodsId, String color) {
        Map<String, String> params = new HashMap<>();
        params.put("goodsID", goodsId);
        // A null color leaves the parameter out, which the one-argument form relies on.
        if (color != null) {
            params.put("color", color);
        }
        params.put("db", AppState.getInstance().account);
        String baseUrl = HttpHelper.getInstance().baseUrl;
        return baseUrl + "find/GoodsImage/Get?" + HttpHelper.encodeParams(params);
    }
}
