package com.elbelix.apppatron

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos

// Dibujo del fondeo: el ancla en el centro, el círculo del radio y el rastro reciente.
class VistaFondeo(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {
    lateinit var aj: AjustesFondeo
    var e = Bus.Estado()
    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 4f }

    override fun onDraw(c: Canvas) {
        // Sin ancla, la vista se centra en la última posición.
        val lat0 = if (aj.hayAncla) aj.anclaLat else e.lat
        val lon0 = if (aj.hayAncla) aj.anclaLon else e.lon
        if (lat0.isNaN()) return
        val cx = width / 2f; val cy = height / 2f
        val esc = minOf(cx, cy) / (aj.radio * 1.5f)   // píxeles por metro
        fun x(lon: Double) = cx + ((lon - lon0) * 111320 * cos(Math.toRadians(lat0)) * esc).toFloat()
        fun y(lat: Double) = cy - ((lat - lat0) * 111320 * esc).toFloat()
        p.style = Paint.Style.STROKE
        if (aj.hayAncla) { p.color = Color.BLUE; c.drawCircle(cx, cy, aj.radio * esc, p) }
        p.color = Color.GRAY
        c.drawPath(Path().apply {
            e.rastro.forEachIndexed { i, q -> if (i == 0) moveTo(x(q[1]), y(q[0])) else lineTo(x(q[1]), y(q[0])) }
        }, p)
        p.style = Paint.Style.FILL
        if (aj.hayAncla) { p.color = Color.BLUE; c.drawCircle(cx, cy, 8f, p) }
        if (!e.lat.isNaN()) { p.color = if (e.sonando) Color.RED else Color.rgb(0, 160, 0); c.drawCircle(x(e.lon), y(e.lat), 10f, p) }
    }
}
