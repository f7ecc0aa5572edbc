package com.example.ZxswDroidAlpha.data;

import com.a.a.l;
import com.a.a.o;

/**
 * Json服务反馈
 */
public class Response {
    public int code;
    public String message;
    public Grid dt;

    /**
     * Returns null on a null or k() input. code is always set, while message and dt may stay null.
     * The table is read from the dtV2 key.
     */
    public static Response parse(o json) {
        if (json == null || json.k())
            return null;

        Response response = new Response();

        response.code = json.b("code")
                .f(); // 服务器响应
        l msgJson = json.b("msg");
        if (msgJson != null)
            response.message = msgJson.k() ? null : msgJson
                    .c();
        l dtJson = json.b("dtV2"); // 服务器返回的数据表
        if (dtJson != null && !dtJson.k())
            response.dt = Grid.parseFromJson(dtJson.l());
        return response;
    }
}
