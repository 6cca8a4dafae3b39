// Stand-in for the platform's service dispatch: calls the stand-in service class
// kd.bos.standin.service.<cloud>.<app>.<service> by method name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        try {
            // The service is a local class found by reflection and created anew for each call,
            // unlike the platform, which dispatches the call to the registered service.
            Class<?> type = Class.forName("kd.bos.standin.service." + cloud + "." + app + "." + service);
            for (Method m : type.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(type.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new IllegalArgumentException("no service method " + service + "." + method);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no service " + cloud + "/" + app + "/" + service, e);
        }
    }
}
