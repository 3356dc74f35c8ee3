/*
 * Stand-in for the device's GPU, not a GPU driver: a Robolectric shadow of GLES20 whose
 * glGetString answers GL_VENDOR and GL_RENDERER with the values a test or the example sets, and
 * null when none is set. Robolectric's ShadowEGL14 already answers the EGL calls. Enable it with
 * @Config(shadows = [ShadowGLES20::class]).
 */
package com.ixmevik.sdk.stubs

import android.opengl.GLES20
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GLES20::class)
class ShadowGLES20 {
    companion object {
        /** What GL_VENDOR answers; null is a device whose driver gives no string. */
        @Volatile
        var vendor: String? = null

        /** What GL_RENDERER answers. */
        @Volatile
        var renderer: String? = null

        @JvmStatic
        @Implementation
        fun glGetString(name: Int): String? = when (name) {
            GLES20.GL_VENDOR -> vendor
            GLES20.GL_RENDERER -> renderer
            else -> null
        }
    }
}
