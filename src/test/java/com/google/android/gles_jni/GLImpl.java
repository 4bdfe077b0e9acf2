/*
 * Stand-in for the device's GL binding, which the host (Robolectric) lacks: EGL10's constants build
 * contexts that hold one. See javax.microedition.khronos.egl.EGLContext beside the tests.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

/**
 * An empty class is enough because GL declares no methods of its own.
 */
public class GLImpl implements GL {
}
