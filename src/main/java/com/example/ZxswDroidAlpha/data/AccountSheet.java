package com.example.ZxswDroidAlpha.data;

import java.util.ArrayList;

/**
 * A Response that also carries role permissions and the beforeAccPrint flag, read from the same
 * object.
 */
public class AccountSheet extends Response {

        public ArrayList<RolePermission> roles;
        public boolean beforeAccPrint;

        public AccountSheet() {
                roles = new ArrayList<RolePermission>();
        }

        /**
         * Returns null for null input or when jObj.k() is true.
         */
        public static AccountSheet fromJson(com.a.a.o jObj) {
                if (jObj == null || jObj.k())
                        return null;

                AccountSheet sheet = new AccountSheet();
                // Base fields are copied from Response.parse, then "roles" and "beforeAccPrint"
                // are read on top of them.
                Response response = Response.parse(jObj);

                sheet.dt = response.dt;
                sheet.code = response.code;
                sheet.message = response.message;

                com.a.a.i jRoles = jObj.c("roles");
                for (int i = 0; i < jRoles.a(); i += 1) {
                        com.a.a.o jRole = jRoles.a(i).l();
                        RolePermission permissions = RolePermission
                                        .parse(jRole);
                        sheet.roles.add(permissions);
                }

                sheet.beforeAccPrint = jObj.b("beforeAccPrint").g();

                return sheet;
        }
}
