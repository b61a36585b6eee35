// Stand-in for the host platform: hands out the permission module's services by name.
package kd.bos.permission.factory;

import java.util.Map;
import java.util.function.Supplier;

import kd.bos.permission.service.UserDirectPermService;

public class PermServiceFactory {

    private static final Map<String, Supplier<Object>> SERVICES = Map.of("UserDirectPermService", UserDirectPermService::new);

    public static Object getService(String name) {
        Supplier<Object> service = SERVICES.get(name);
        if (null == service) {
            throw new IllegalArgumentException("No permission service " + name);
        }
        return service.get();
    }
}
