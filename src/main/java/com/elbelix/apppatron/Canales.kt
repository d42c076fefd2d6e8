package com.elbelix.apppatron

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

object Canales {
    const val SERVICIO = "fondeo_servicio"   // discreto: rastreo en segundo plano
    const val ALARMA = "fondeo_alarma"       // a toda potencia: se ha roto el fondeo

    fun crea(ctx: Context) {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // If a channel with this id already exists, only its name is updated; its importance stays
        // fixed after creation.
        nm.createNotificationChannel(
            NotificationChannel(SERVICIO, ctx.getString(R.string.canalServicio),
                NotificationManager.IMPORTANCE_LOW)
        )
        // Importancia alta para la alarma.
        nm.createNotificationChannel(
            NotificationChannel(ALARMA, ctx.getString(R.string.canalAlarma),
                NotificationManager.IMPORTANCE_HIGH).apply {
                enableVibration(true)
                setBypassDnd(true)   // ¡que se oiga aunque el móvil esté en "no molestar"!
                // The alarm channel vibrates but plays no sound of its own.
                setSound(null, null) // sin sonido propio del canal
            }
        )
    }
}
