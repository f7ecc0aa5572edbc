/*
 * Builds an AccountSheet from a Gson JSON object. The shared response header (dt, code, message)
 * comes from Response.parse. Each entry of the "roles" array then becomes a RolePermission, and
 * the "beforeAccPrint" flag is read last. AppState.applySession later copies the roles and the
 * flag into the running session.
 */
package com.example.ZxswDroidAlpha.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class AccountSheet extends Response {

        public ArrayList<RolePermission> roles;
        public boolean beforeAccPrint;

        public AccountSheet() {
                // The list is created here, so a parsed sheet with a zero-length "roles" array
                // ends up with an empty list rather than null.
                roles = new ArrayList<RolePermission>();
        }

        /**
         * Returns null for null input or when jObj.isJsonNull() is true.
         */
        public static AccountSheet fromJson(JsonObject jObj) {
                if (jObj == null || jObj.isJsonNull())
                        return null;

                AccountSheet sheet = new AccountSheet();
                Response response = Response.parse(jObj);

                sheet.dt = response.dt;
                sheet.code = response.code;
                sheet.message = response.message;

                // Expects "roles" to be an array of objects. Roles are appended in array order.
                JsonArray jRoles = jObj.getAsJsonArray("roles");
                for (int i = 0; i < jRoles.size(); i += 1) {
                        JsonObject jRole = jRoles.get(i).getAsJsonObject();
                        RolePermission permissions = RolePermission
                                        .parse(jRole);
                        sheet.roles.add(permissions);
                }

                sheet.beforeAccPrint = jObj.get("beforeAccPrint").getAsBoolean();

                return sheet;
        }
}
