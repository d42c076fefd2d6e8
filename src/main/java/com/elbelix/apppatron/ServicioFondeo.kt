package com.elbelix.apppatron

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import kotlin.math.roundToInt

// Servicio en primer plano que lee el GPS, vigila el radio y publica el estado en el Bus.
class ServicioFondeo : Service(), LocationListener {
    private lateinit var aj: AjustesFondeo
    private lateinit var lm: LocationManager
    private val rastro = ArrayDeque<DoubleArray>()
    private var sonando = false
    private var motivo = ""

    override fun onBind(i: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        aj = AjustesFondeo(this)
        Canales.crea(this)
        startForeground(1, aviso(Canales.SERVICIO, getString(R.string.vigilandoFondeo)))
        lm = getSystemService(LOCATION_SERVICE) as LocationManager
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this)
    }

    override fun onLocationChanged(l: Location) {
        rastro.addLast(doubleArrayOf(l.latitude, l.longitude))
        if (rastro.size > 300) rastro.removeFirst()
        val vigilando = aj.activa && aj.hayAncla
        if (!vigilando) sonando = false
        else if (!sonando) {
            val d = FloatArray(1)
            Location.distanceBetween(aj.anclaLat, aj.anclaLon, l.latitude, l.longitude, d)
            if (d[0] > aj.radio) {
                // Una sola vez por garreo: sigue sonando hasta que se apague el switch.
                sonando = true
                motivo = getString(R.string.motivo, d[0].roundToInt(), aj.radio)
                Sirena.suena(this)
                getSystemService(NotificationManager::class.java).notify(2, aviso(Canales.ALARMA, motivo))
                AvisoRemoto.alarma(this, motivo, l.latitude, l.longitude)
            }
        }
        Bus.publica(Bus.Estado(l.latitude, l.longitude, l.accuracy, sonando, if (sonando) motivo else "",
            rastro.toList(), l.time, vigilando))
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(p: String?, s: Int, b: Bundle?) {}

    override fun onDestroy() {
        lm.removeUpdates(this)
        Sirena.calla(this)
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    private fun aviso(canal: String, texto: String): Notification =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, canal) else Notification.Builder(this))
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(getString(if (canal == Canales.ALARMA) R.string.garreo else R.string.app_name))
            .setContentText(texto).setOngoing(true).build()
}
