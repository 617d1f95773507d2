package app.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtils {

    /**
     * Invokes a declared method, even a non-public one.
     *
     * @param method     name of the method
     * @param target     instance, Class object or class name
     * @param params     arguments of the call
     * @param paramTypes parameter types of the method
     * @return the result of the call, or null on failure
     */

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object invokeMethod(String method, Object target, Object[] params, Class<?>... paramTypes) {
        // A null or empty name returns null, but a null method name throws.
        if (null == target || method.equals("")) {
            return null;
        }
        Class   clazz = null;
        Object instance = null;
        try {
            // For a Class or a class name, the receiver is the Class object, so only static
            // methods can be invoked. Instance methods fail with IllegalArgumentException.
            if (target instanceof Class) {
                clazz = (Class) target;
                instance = target;
            } else if (target instanceof String) {
                clazz = Class.forName((String) target);
                instance = clazz;
            } else {
                clazz = target.getClass();
                instance = target;
            }

            if (clazz == null) {
                return null;
            }

            // Only methods declared on this exact class are found, not inherited ones. A miss
            // throws instead of returning null.
            Method m = clazz.getDeclaredMethod(method, paramTypes);
            if (m != null) {
                // Allows private and protected methods.
                m.setAccessible(true);
                return m.invoke(instance, params);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e2) {
            e2.printStackTrace();
        } catch (IllegalArgumentException e3) {
            e3.printStackTrace();
        } catch (InvocationTargetException e4) {
            e4.printStackTrace();
        }
        return null;
    }
}
