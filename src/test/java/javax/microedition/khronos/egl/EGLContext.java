/*
 * Stand-in for the device's EGL driver, which the host (Robolectric) lacks. Robolectric loads javax
 * classes from the test class path, where this takes the place of the platform's EGLContext: its
 * EGL has one display with no configs.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {

    /**
     * A dynamic proxy answers every EGL10 call without a real driver.
     */
    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
            new Class<?>[] {EGL10.class}, (proxy, method, args) -> {
                // The fourth argument of eglGetConfigs receives the config count; writing 0
                // reports that no configs exist.
                if (method.getName().equals("eglGetConfigs")) {
                    ((int[]) args[3])[0] = 0;
                }
                // Calls returning boolean report success, and every other call gives null.
                return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
            });

    /**
     * Every caller gets the same proxy instance.
     */
    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
