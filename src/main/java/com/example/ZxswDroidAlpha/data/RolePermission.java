package com.example.ZxswDroidAlpha.data;

import com.google.gson.JsonObject;

/**
 * 角色权限
 */
public class RolePermission {
    // 角色名称
    public String roleTypeName;
    // 可读
    public boolean canRead;
    // 可写
    public boolean canEdit;
    // 可提交
    public boolean canSubmit;

    /**
     * Returns null, never a partly filled object, when json is null or json.isJsonNull() is true. Otherwise
     * all four fields are set.
     */
    public static RolePermission parse(JsonObject json) {
        if (json == null || json.isJsonNull()) return null;

        RolePermission roleInfo = new RolePermission();

        roleInfo.roleTypeName = json.get("roleTypeName")
                .getAsString();// 角色名称

        roleInfo.canRead = json.get("canRead")
                .getAsBoolean();// 可读

        roleInfo.canEdit = json.get("canEdit")
                .getAsBoolean();// 可写

        roleInfo.canSubmit = json.get("canSubmit")
                .getAsBoolean();// 可提交
        return roleInfo;
    }
}
