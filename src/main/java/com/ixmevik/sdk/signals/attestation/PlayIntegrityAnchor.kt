/*
 * Requests a Play Integrity token bound to the caller's nonce and reports the result as an
 * AnchorOutcome, never throwing to the caller. The Task-based requestIntegrityToken callback is
 * bridged into a suspending call through suspendCancellableCoroutine, so obtain returns only after
 * the success or failure listener fires. Every failure maps to a reason string. Listener errors
 * and thrown exceptions go through classifyPlayIntegrityError, and a missing library class maps to
 * "no_play_services". Error messages are cut to 200 characters.
 */
package com.ixmevik.sdk.signals.attestation

import android.content.Context
import com.ixmevik.sdk.core.AnchorOutcome
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Play Integrity anchor.
 *
 * On Android devices with Google Play Services: attempts to request a Play
 * Integrity token bound to [nonce].
 *
 * When the Play Integrity client class is missing or fails, we degrade
 * gracefully: return `available=false` with status "no_play_services" (or
 * "error") without ever raising.
 */
object PlayIntegrityAnchor {

    const val NAME = "play_integrity"

    /**
     * @param cloudProjectNumber Google Cloud project number that owns the
     *   Play Integrity API. If null, the request is dispatched without a
     *   `cloudProjectNumber`.
     */
    suspend fun obtain(
        context: Context,
        nonce: String,
        cloudProjectNumber: Long? = null,
    ): AnchorOutcome {
        // The try covers manager creation, request building and the suspension, so anything thrown
        // synchronously before a listener is attached still ends in a catch block below.
        return try {
            val manager = IntegrityManagerFactory.create(context)
            val request = IntegrityTokenRequest.builder()
                .setNonce(nonce)
                .apply {
                    // apply keeps the builder chain intact, and the project number is set only
                    // when one was given.
                    if (cloudProjectNumber != null) setCloudProjectNumber(cloudProjectNumber)
                }
                .build()

            // Exactly one of the two listeners resumes cont. On success, the token becomes the
            // payload with reason "ok".
            suspendCancellableCoroutine { cont ->
                manager.requestIntegrityToken(request)
                    .addOnSuccessListener { response ->
                        cont.resume(
                            AnchorOutcome(
                                available = true,
                                payload = response.token(),
                                status = "ok",
                            )
                        )
                    }
                    .addOnFailureListener { e ->
                        cont.resume(
                            AnchorOutcome(
                                available = false,
                                status = classifyPlayIntegrityError(e),
                                error = e.message?.take(200),
                            )
                        )
                    }
            }
        } catch (e: NoClassDefFoundError) {
            // GMS / Play Integrity library is absent at runtime. Do not raise;
            // return a clean failure instead.
            AnchorOutcome(
                available = false,
                status = "no_play_services",
                error = e.message?.take(200),
            )
        } catch (e: Exception) {
            // Thrown exceptions use the same classifier as listener failures. For example, a
            // message containing "API_NOT_AVAILABLE" still yields "no_play_services".
            AnchorOutcome(
                available = false,
                status = classifyPlayIntegrityError(e),
                error = e.message?.take(200),
            )
        }
    }

    internal fun classifyPlayIntegrityError(error: Throwable): String {
        // Lowercasing makes the substring tests case-insensitive. A null message becomes empty, so
        // only the class-name test can then mark the API unavailable. For example, an
        // IllegalStateException with no message gives "error", while any class whose simple name
        // contains "ApiException" gives "no_play_services".
        val msg = error.message?.lowercase() ?: ""
        val isApiUnavailable =
            "play services" in msg ||
                "api_not_available" in msg ||
                "app_not_installed" in msg ||
                error.javaClass.simpleName.contains("ApiException")
        return if (isApiUnavailable) "no_play_services" else "error"
    }
}
