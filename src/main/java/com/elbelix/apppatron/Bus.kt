package com.elbelix.apppatron

import android.os.Handler
import android.os.Looper

// Puente entre el servicio (que produce las lecturas del GPS) y la actividad (que las dibuja):
// el servicio publica el estado y la pantalla lo recoge, sin acoplarlos entre sí.
object Bus {

    data class Estado(
        val lat: Double = Double.NaN,
        val lon: Double = Double.NaN,
        val precision: Float = 0f,          // metros
        val sonando: Boolean = false,
        val motivo: String = "",            // qué parte del patrón se rompió
        val rastro: List<DoubleArray> = emptyList(),   // puntos recientes [lat, lon]
        val ultimoFix: Long = 0,
        val vigilando: Boolean = false,
    )

    /**
     * Volatile because the service may publish from a thread other than the one that reads.
     */
    @Volatile var estado: Estado = Estado()
        private set

    private val oyentes = mutableListOf<(Estado) -> Unit>()
    private val h = Handler(Looper.getMainLooper())

    // Engancha un oyente y le entrega enseguida el estado actual.
    fun escucha(f: (Estado) -> Unit) {
        oyentes.add(f)
        // This first delivery runs on the caller's thread, not through the main Handler.
        f(estado)
    }

    fun deja(f: (Estado) -> Unit) { oyentes.remove(f) }

    fun publica(e: Estado) {
        // The state is stored before posting, so a listener added in between gets the latest
        // value.
        estado = e
        // Iterating over a copy lets a listener call deja during the callback.
        h.post { oyentes.toList().forEach { it(e) } }
    }
}
