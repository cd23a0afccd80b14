package org.gudy.azureus2.plugins.ipc;

import java.lang.reflect.Method;

/**
 * Stand-in for the host's plugin API: calls a public method of a plugin by name.
 */
public class IPCInterface {

    private final Object plugin;

    public IPCInterface(Object plugin) {
        this.plugin = plugin;
    }

    public Object invoke(String methodName, Object[] args) throws Exception {
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                return method.invoke(plugin, args);
            }
        }
        throw new NoSuchMethodException(plugin.getClass().getName() + "." + methodName);
    }
}
