// Stand-in for the platform's save service helper.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class SaveServiceHelper {

    public static void save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            Store.save(record);
        }
    }
}
