package dk.dorvevel.simpleeconomy.platform;

import dk.dorvevel.simpleeconomy.platform.services.IPermissionHelper;

import java.util.ServiceLoader;

/**
 * Platform services, each loaded once from the implementation that the loader's jar registers under
 * META-INF/services.
 */
public class Services {
    public static final IPermissionHelper PERMISSION = load(IPermissionHelper.class);

    /**
     * Fails fast when no implementation is registered, as nothing works without one.
     */
    public static <T> T load(Class<T> clazz) {
        return ServiceLoader.load(clazz, Services.class.getClassLoader()).findFirst()
                .orElseThrow(() -> new IllegalStateException("No implementation registered for " + clazz.getName()));
    }
}
