// Stand-in for the host platform (kd.bos): calls a method by name through reflection (dispatched services, the start's "call").
package kd.bos.host;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.function.BiFunction;

public class Invoke {
    /**
     * Calls the public method of that name and argument count (a static one directly, an instance one on
     * a new instance); convert turns each argument into the parameter's type (null: args are passed as they are).
     */
    public static Object call(String className, String methodName, Object[] args, BiFunction<Object, Type, Object> convert) {
        try {
            Class<?> type = Class.forName(className);
            for (Method m : type.getMethods()) {
                if (!m.getName().equals(methodName) || m.getParameterCount() != args.length) {
                    continue;
                }
                Object[] values = java.util.Arrays.copyOf(args, args.length, Object[].class);
                if (convert != null) {
                    for (int i = 0; i < values.length; i++) {
                        values[i] = convert.apply(values[i], m.getGenericParameterTypes()[i]);
                    }
                } else if (!fits(m.getParameterTypes(), values)) {
                    continue;
                }
                Object target = null;
                if (!Modifier.isStatic(m.getModifiers())) {
                    Constructor<?> c = type.getDeclaredConstructor();
                    c.setAccessible(true);
                    target = c.newInstance();
                }
                return m.invoke(target, values);
            }
            throw new IllegalArgumentException("no method " + className + "." + methodName + " taking " + args.length + " arguments");
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean fits(Class<?>[] params, Object[] args) {
        for (int i = 0; i < params.length; i++) {
            if (args[i] != null && !box(params[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == boolean.class) return Boolean.class;
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == double.class) return Double.class;
        return Object.class;
    }
}
