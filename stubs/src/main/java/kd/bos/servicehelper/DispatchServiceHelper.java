// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

/** Calls the service class registered in services.properties under "cloud.app.service". */
public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Properties services = new Properties();
        try (InputStream in = DispatchServiceHelper.class.getResourceAsStream("/services.properties")) {
            services.load(in);
            Class<?> type = Class.forName(services.getProperty(cloudId + "." + appId + "." + serviceName));
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(type.getDeclaredConstructor().newInstance(), params);
                }
            }
            throw new IllegalArgumentException("no method " + methodName + " in " + serviceName);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("no service " + serviceName, e);
        }
    }
}
