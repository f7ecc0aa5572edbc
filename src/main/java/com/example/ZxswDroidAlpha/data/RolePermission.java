package com.example.ZxswDroidAlpha.data;

import com.a.a.o;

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
     * Returns null, never a partly filled object, when json is null or json.k() is true. Otherwise
     * all four fields are set.
     */
    public static RolePermission parse(o json) {
        if (json == null || json.k()) return null;

        RolePermission roleInfo = new RolePermission();

        roleInfo.roleTypeName = json.b("roleTypeName")
                .c();// 角色名称

        roleInfo.canRead = json.b("canRead")
                .g();// 可读

        roleInfo.canEdit = json.b("canEdit")
                .g();// 可写

        roleInfo.canSubmit = json.b("canSubmit")
                .g();// 可提交
        return roleInfo;
    }
}
