package com.example.ZxswDroidAlpha.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Json服务反馈
 */
public class Response {
    public int code;
    public String message;
    public Grid dt;

    /**
     * Returns null on a null or JSON null input. code is always set, while message and dt may stay null.
     * The table is read from the dtV2 key.
     */
    public static Response parse(JsonObject json) {
        if (json == null || json.isJsonNull())
            return null;

        Response response = new Response();

        response.code = json.get("code")
                .getAsInt(); // 服务器响应
        JsonElement msgJson = json.get("msg");
        if (msgJson != null)
            response.message = msgJson.isJsonNull() ? null : msgJson
                    .getAsString();
        JsonElement dtJson = json.get("dtV2"); // 服务器返回的数据表
        if (dtJson != null && !dtJson.isJsonNull())
            response.dt = Grid.parseFromJson(dtJson.getAsJsonObject());
        return response;
    }
}
