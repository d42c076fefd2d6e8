package com.elbelix.apppatron

import android.content.Context
import android.content.SharedPreferences

// Ajustes guardados solo en este dispositivo: el ancla tomada, el radio y si la alarma está activa.
class AjustesFondeo(ctx: Context) {

    /**
     * SharedPreferences has no Double type, so coordinates are stored as strings; "NaN" parses
     * back to Double.NaN, which marks "no anchor".
     */
    private val p = ctx.getSharedPreferences("fondeo", Context.MODE_PRIVATE)

    // Latitud del ancla en grados decimales, o NaN si todavía no se ha tomado.
    var anclaLat: Double
        get() = p.getString("lat", "NaN")!!.toDouble()
        set(v) = p.edit().putString("lat", v.toString()).apply()

    var anclaLon: Double
        get() = p.getString("lon", "NaN")!!.toDouble()
        set(v) = p.edit().putString("lon", v.toString()).apply()

    var radio: Int
        get() = p.getInt("radio", 40)
        set(v) = p.edit().putInt("radio", v).apply()

    // Switch maestro: el ancla puede estar tomada sin que la alarma esté activa.
    var activa: Boolean
        get() = p.getBoolean("activa", false)
        set(v) = p.edit().putBoolean("activa", v).apply()

    /**
     * Both coordinates must be set; a single NaN means there is no anchor.
     */
    val hayAncla: Boolean get() = !anclaLat.isNaN() && !anclaLon.isNaN()

    // Borra el ancla dejándola en NaN, no la pone a cero.
    fun quitaAncla() = p.edit().putString("lat", "NaN").putString("lon", "NaN").apply()

    companion object {
        // The radio setter does not check these bounds; callers keep the value between 15 and 200.
        const val RADIO_MIN = 15
        const val RADIO_MAX = 200
    }
}
