/*
 * Derives a hash from the GPU's vendor and renderer strings. collect opens an offscreen EGL14
 * pbuffer context, makes it current, reads GL_VENDOR and GL_RENDERER through GLES20.glGetString
 * and hashes "vendor|renderer". The context, surface and display are always released afterwards.
 * A missing display, context or string gives ABSENT with UNSUPPORTED; a throw gives ABSENT with
 * THREW.
 */
package com.ixmevik.sdk.signals.hardware

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES20
import com.ixmevik.sdk.core.Constants
import com.ixmevik.sdk.core.Hash
import com.ixmevik.sdk.core.SignalBinding
import com.ixmevik.sdk.core.SignalConfidence
import com.ixmevik.sdk.core.SignalResult
import com.ixmevik.sdk.core.SignalSentinel

/**
 * GPU identity signal — Android, reported as `webgl_gpu_identity`.
 *
 * Reads the GPU identity as plain Kotlin can without native code: an offscreen 1x1 EGL14 pbuffer
 * surface with an OpenGL ES 2 context, then [GLES20.glGetString] for GL_VENDOR and GL_RENDERER,
 * joined as `"<vendor>|<renderer>"` and hashed with [Hash.hash64].
 */
object VulkanGpuIdentitySignal {
    const val NAME = "webgl_gpu_identity"
    val BINDING: SignalBinding = SignalBinding.HARDWARE
    const val TIER = 1

    suspend fun collect(): SignalResult {
        val t0 = System.nanoTime()
        // Null until created; release frees only what is set and not the EGL "no object" value.
        var display: EGLDisplay? = null
        var context: EGLContext? = null
        var surface: EGLSurface? = null
        return try {
            val candidate = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            val version = IntArray(2)
            if (candidate == null || candidate == EGL14.EGL_NO_DISPLAY ||
                !EGL14.eglInitialize(candidate, version, 0, version, 1)
            ) {
                return absent(SignalSentinel.UNSUPPORTED, null)
            }
            display = candidate
            val configAttribs = intArrayOf(
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE,
            )
            val configs = arrayOfNulls<EGLConfig>(1)
            val configCount = IntArray(1)
            EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, configCount, 0)
            val config = configs[0] ?: return absent(SignalSentinel.UNSUPPORTED, null)

            context = EGL14.eglCreateContext(
                display, config, EGL14.EGL_NO_CONTEXT,
                intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0,
            )
            surface = EGL14.eglCreatePbufferSurface(
                display, config, intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0,
            )
            if (context == null || context == EGL14.EGL_NO_CONTEXT ||
                surface == null || surface == EGL14.EGL_NO_SURFACE ||
                !EGL14.eglMakeCurrent(display, surface, surface, context)
            ) {
                return absent(SignalSentinel.UNSUPPORTED, null)
            }

            val vendor = GLES20.glGetString(GLES20.GL_VENDOR)
            val renderer = GLES20.glGetString(GLES20.GL_RENDERER)
            if (vendor == null || renderer == null) {
                return absent(SignalSentinel.UNSUPPORTED, null)
            }
            SignalResult(
                value = null,
                hash = Hash.hash64("$vendor|$renderer"),
                confidence = SignalConfidence.NORMAL,
                binding = BINDING,
                timeMs = (System.nanoTime() - t0) / 1_000_000.0,
                errorMessage = null,
                sentinel = null,
            )
        } catch (exception: Throwable) {
            absent(SignalSentinel.THREW, exception.message?.take(200))
        } finally {
            release(display, context, surface)
        }
    }

    /** Unbinds and frees whatever was created; a failure while releasing is ignored. */
    private fun release(display: EGLDisplay?, context: EGLContext?, surface: EGLSurface?) {
        if (display == null) return
        try {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            if (surface != null && surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface)
            if (context != null && context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context)
            EGL14.eglTerminate(display)
        } catch (_: Throwable) {
            // ignore
        }
    }

    private fun absent(sentinel: SignalSentinel, message: String?): SignalResult =
        SignalResult(
            value = null,
            hash = Constants.ABSENT_HASH,
            confidence = SignalConfidence.ABSENT,
            binding = BINDING,
            timeMs = 0.0,
            errorMessage = message,
            sentinel = sentinel,
        )
}
