package com.alrodor.identity.base.api;

/**
 * Finds the optional service modules by class name.
 */
public class IdentityServiceManager {

    /**
     * Returns a new instance of the named class when it is present and of the given type, else null.
     */
    public static <T> T getIdentityService(String className, Class<T> type) {
        try {
            // Needs an accessible no-argument constructor; without one the call throws and the
            // module counts as absent.
            Object service = Class.forName(className).getDeclaredConstructor().newInstance();
            return type.isInstance(service) ? type.cast(service) : null;
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }
}
