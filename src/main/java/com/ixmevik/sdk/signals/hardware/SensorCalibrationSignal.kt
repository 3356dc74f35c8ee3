/*
 * Derives a hardware fingerprint from the resting readings of the accelerometer, gyroscope and
 * magnetometer. `collect` first checks that all three sensors exist, then registers one shared
 * listener that appends each event's X/Y/Z to a per-sensor list. It suspends for the sample window
 * and always unregisters before `summarise` reduces each list to rounded means and a worst-case
 * standard deviation. `formatHashInput` joins the nine means in a fixed order, and that string
 * goes to `Hash.hash64`. The sample lists belong to a single call and are filled only between
 * registration and unregistration, so summarising must come after the delay.
 */
package com.ixmevik.sdk.signals.hardware

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import com.ixmevik.sdk.core.Constants
import com.ixmevik.sdk.core.Hash
import com.ixmevik.sdk.core.SignalBinding
import com.ixmevik.sdk.core.SignalConfidence
import com.ixmevik.sdk.core.SignalResult
import com.ixmevik.sdk.core.SignalSentinel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlin.math.roundToLong

/**
 * Sensor calibration fingerprint.
 *
 * Registers one temporary listener on the accelerometer, gyroscope and
 * magnetometer, samples for [SAMPLE_WINDOW_MS], and averages X/Y/Z per
 * sensor at 3dp precision. Hashes the per-axis means.
 *
 * If any axis's standard deviation over the window exceeds
 * [MAX_STABLE_STDDEV], confidence flips to `DEGRADED` with the
 * `RANDOMIZED` sentinel.
 *
 * When any of the three sensors is missing the signal emits
 * `ABSENT` + UNSUPPORTED.
 */
internal object SensorCalibrationSignal {
    const val NAME = "sensor_calibration"
    const val TIER = 2
    val BINDING: SignalBinding = SignalBinding.HARDWARE

    /** How long the sensors are sampled, in milliseconds. */
    const val SAMPLE_WINDOW_MS: Long = 300L

    /** Decimal places kept in the per-axis means. */
    const val ROUND_DECIMALS = 3

    /** If any axis's standard deviation over the window exceeds this, confidence=DEGRADED. */
    const val MAX_STABLE_STDDEV = 0.1

    /**
     * Rounds half up at the third decimal on a Double scale; for example, 9.80665f scales to about
     * 9806.65, rounds to 9807 and returns 9.807.
     */
    internal fun roundTo3(value: Float): Double {
        val scale = 1000.0
        val rounded = (value * scale).roundToLong() / scale
        // Normalise -0.0 to 0.0 so the hash input is stable
        return if (rounded == 0.0) 0.0 else rounded
    }

    /** Per-axis means of a sensor's samples and the largest per-axis standard deviation. */
    data class AxisStats(
        val mean: Triple<Double, Double, Double>,
        val maxStddev: Double
    )

    /**
     * Key order is fixed as accelerometer, gyroscope, magnetometer, each X then Y then Z, so
     * reordering the appends changes every hash; values use Kotlin's Double text form, e.g.
     * "ax:9.807|ay:0.0|...|mz:-42.5".
     */
    internal fun formatHashInput(
        accelMean: Triple<Double, Double, Double>,
        gyroMean: Triple<Double, Double, Double>,
        magMean: Triple<Double, Double, Double>
    ): String {
        val sb = StringBuilder()
        sb.append("ax:").append(accelMean.first).append('|')
            .append("ay:").append(accelMean.second).append('|')
            .append("az:").append(accelMean.third).append('|')
            .append("gx:").append(gyroMean.first).append('|')
            .append("gy:").append(gyroMean.second).append('|')
            .append("gz:").append(gyroMean.third).append('|')
            .append("mx:").append(magMean.first).append('|')
            .append("my:").append(magMean.second).append('|')
            .append("mz:").append(magMean.third)
        return sb.toString()
    }

    /**
     * An empty list yields zero means and zero spread, so a sensor that delivered no events puts
     * 0.0 into all three of its hash fields without lowering confidence.
     */
    internal fun summarise(samples: List<FloatArray>): AxisStats {
        if (samples.isEmpty()) return AxisStats(Triple(0.0, 0.0, 0.0), 0.0)
        var sumX = 0.0
        var sumY = 0.0
        var sumZ = 0.0
        for (s in samples) {
            sumX += s[0].toDouble()
            sumY += s[1].toDouble()
            sumZ += s[2].toDouble()
        }
        val n = samples.size.toDouble()
        val meanX = sumX / n
        val meanY = sumY / n
        val meanZ = sumZ / n
        // Per-axis stddev for stability check
        var varX = 0.0
        var varY = 0.0
        var varZ = 0.0
        // The second pass accumulates squared deviations from the unrounded means, and dividing by
        // n gives the population standard deviation; for example, X readings 0.0 and 0.4 have mean
        // 0.2, variance 0.04 and stddev 0.2.
        for (s in samples) {
            val dx = s[0] - meanX
            val dy = s[1] - meanY
            val dz = s[2] - meanZ
            varX += dx * dx
            varY += dy * dy
            varZ += dz * dz
        }
        val stddevX = Math.sqrt(varX / n)
        val stddevY = Math.sqrt(varY / n)
        val stddevZ = Math.sqrt(varZ / n)
        // Means are narrowed to Float before rounding, while `maxStddev` stays unrounded and keeps
        // the largest of the three axes.
        return AxisStats(
            mean = Triple(roundTo3(meanX.toFloat()), roundTo3(meanY.toFloat()), roundTo3(meanZ.toFloat())),
            maxStddev = maxOf(stddevX, stddevY, stddevZ)
        )
    }

    /**
     * A null context, a missing `SensorManager` or any missing sensor returns `ABSENT` with
     * `UNSUPPORTED` before any listener is registered; any exception but cancellation, which is
     * rethrown, becomes `ABSENT` with `THREW` and its message cut to 200 characters.
     */
    suspend fun collect(context: Context? = null): SignalResult {
        if (context == null) {
            return absent(SignalSentinel.UNSUPPORTED)
        }
        return try {
            // Milliseconds as a Double, taken before the sensors are looked up, so the reported
            // duration includes the whole sampling window.
            val start = System.nanoTime() / 1_000_000.0
            val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
                ?: return absent(SignalSentinel.UNSUPPORTED)
            val accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            val gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
            val magSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
            if (accelSensor == null || gyroSensor == null || magSensor == null) {
                return absent(SignalSentinel.UNSUPPORTED)
            }

            val accelSamples = mutableListOf<FloatArray>()
            val gyroSamples = mutableListOf<FloatArray>()
            val magSamples = mutableListOf<FloatArray>()

            // One listener serves all three sensors, routes each event by `event.sensor.type` and
            // copies the first three values into a new array for every sample.
            val listener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) {
                    when (event.sensor.type) {
                        Sensor.TYPE_ACCELEROMETER -> accelSamples.add(floatArrayOf(event.values[0], event.values[1], event.values[2]))
                        Sensor.TYPE_GYROSCOPE -> gyroSamples.add(floatArrayOf(event.values[0], event.values[1], event.values[2]))
                        Sensor.TYPE_MAGNETIC_FIELD -> magSamples.add(floatArrayOf(event.values[0], event.values[1], event.values[2]))
                    }
                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
            }

            val rate = preferredSamplingDelay()
            sensorManager.registerListener(listener, accelSensor, rate)
            sensorManager.registerListener(listener, gyroSensor, rate)
            sensorManager.registerListener(listener, magSensor, rate)

            try {
                // The finally block unregisters the listener even if the delay is cancelled or
                // throws, and any failure while unregistering is swallowed so it cannot replace
                // the outcome already under way.
                delay(SAMPLE_WINDOW_MS)
            } finally {
                try {
                    sensorManager.unregisterListener(listener)
                } catch (_: Throwable) {
                    // ignore
                }
            }

            // The signal is reported absent only when all three lists are empty; if at least one
            // sensor delivered events, the others are summarised as zeros.
            if (accelSamples.isEmpty() && gyroSamples.isEmpty() && magSamples.isEmpty()) {
                return absent(SignalSentinel.UNSUPPORTED)
            }

            val accelStats = summarise(accelSamples)
            val gyroStats = summarise(gyroSamples)
            val magStats = summarise(magSamples)

            // Confidence depends on the single noisiest of the nine axes; for example, a gyroscope
            // Y stddev of 0.15 alone exceeds 0.1 and marks the result `DEGRADED` with
            // `RANDOMIZED`, although the hash is still computed from the means.
            val maxActivity = maxOf(accelStats.maxStddev, gyroStats.maxStddev, magStats.maxStddev)
            val hashInput = formatHashInput(accelStats.mean, gyroStats.mean, magStats.mean)
            val elapsed = (System.nanoTime() / 1_000_000.0) - start

            val confidence = if (maxActivity > MAX_STABLE_STDDEV) {
                SignalConfidence.DEGRADED
            } else {
                SignalConfidence.NORMAL
            }
            val sentinel = if (confidence == SignalConfidence.DEGRADED) SignalSentinel.RANDOMIZED else null
            SignalResult(
                value = null,
                hash = Hash.hash64(hashInput),
                confidence = confidence,
                binding = BINDING,
                timeMs = elapsed,
                errorMessage = null,
                sentinel = sentinel
            )
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SignalResult(
                value = null,
                hash = Constants.ABSENT_HASH,
                confidence = SignalConfidence.ABSENT,
                binding = BINDING,
                timeMs = 0.0,
                errorMessage = t.message?.take(200),
                sentinel = SignalSentinel.THREW
            )
        }
    }

    /**
     * Picks the one rate passed to all three `registerListener` calls, based only on the running
     * API level; `VERSION_CODES.S` is API 31.
     */
    private fun preferredSamplingDelay(): Int {
        // `SENSOR_DELAY_NORMAL` on API 31+, `SENSOR_DELAY_FASTEST` below.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SensorManager.SENSOR_DELAY_NORMAL
        } else {
            SensorManager.SENSOR_DELAY_FASTEST
        }
    }

    /**
     * Shared result for every unsupported path: the fixed "__absent__" hash, zero duration and no
     * error text.
     */
    private fun absent(sentinel: SignalSentinel): SignalResult {
        return SignalResult(
            value = null,
            hash = Constants.ABSENT_HASH,
            confidence = SignalConfidence.ABSENT,
            binding = BINDING,
            timeMs = 0.0,
            errorMessage = null,
            sentinel = sentinel
        )
    }
}
