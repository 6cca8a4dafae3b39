// Stand-in for the platform's user service: users are bos_user records, their main org in "mainorg".
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The id of the user's main org, 0 when the user or the org is unknown. */
    public static long getUserMainOrgId(long userId) {
        DynamicObject user = Store.find("bos_user", userId);
        return user == null ? 0L : user.getLong("mainorg");
    }
}
