package de.belmeza.lib.common.virtual;

import androidx.annotation.NonNull;

import java.lang.reflect.InvocationTargetException;

/**
 * An auxiliary class for virtual instance initialization.
 */
public class CoreUtils {
    /**
     * Tries to create a new instance from the class of type <b>T</b> declared in {@code superClass}.
     * @param superClass Class instance that implements the desired class
     * @param desired Desired type specification for the resulting instance
     * @param <T> Desired return type
     * @return A constructed instance of {@code superClass}
     * @throws NoSuchMethodException Failed to find a constructor without arguments
     * @throws InvocationTargetException Constructor called failed unexpectedly
     * @throws IllegalAccessException Instance constructing failed due security issues
     * @throws InstantiationException Instance constructing failed due another reasons
     * @throws ClassCastException The constructed instance is not follow the required type
     */
    public static <T> T constructSuperInstance(@NonNull Class<?> superClass, @NonNull Class<T> desired) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException, ClassCastException {
        // The instance is built before the type checks, so constructor side effects happen even
        // when ClassCastException follows. A declared no-argument constructor is required.
        Object instance = superClass.getDeclaredConstructor().newInstance();
        // Both the declared class and the built object must match desired.
        if (!desired.isAssignableFrom(superClass) || !desired.isInstance(instance))
            throw new ClassCastException("No instance for " + desired.getName());

        return desired.cast(instance);
    }
}
