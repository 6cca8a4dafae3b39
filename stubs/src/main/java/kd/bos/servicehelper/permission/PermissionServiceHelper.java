// Stand-in for the platform's permission service: a user's permission items are perm_userfunc records
// (user, app, entity, permitem).
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    public static boolean checkPermission(Long userId, String appId, String entity, String permItem) {
        return QueryServiceHelper.exists("perm_userfunc", new QFilter[] {new QFilter("user", "=", userId),
            new QFilter("app", "=", appId), new QFilter("entity", "=", entity), new QFilter("permitem", "=", permItem)});
    }
}
