package com.elbelix.apppatron

import android.Manifest
import android.app.NotificationManager
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.os.Looper
import android.os.Vibrator
import android.widget.*
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.net.ServerSocket
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppPatronTest {
    companion object {
        // El sustituto del servidor de stubs/; lo que imprime va a la cola.
        lateinit var servidor: Process
        val salida = LinkedBlockingQueue<String>()

        @BeforeClass @JvmStatic fun arrancaServidor() {
            val puerto = ServerSocket(0).use { it.localPort }
            servidor = ProcessBuilder("python3", "stubs/servidor_aviso.py", "$puerto").start()
            Thread { servidor.inputStream.bufferedReader().forEachLine { salida.add(it) } }.start()
            assertEquals("escuchando", salida.poll(10, SECONDS))
            System.setProperty("apppatron.api", "http://127.0.0.1:$puerto/")
        }

        @AfterClass @JvmStatic fun paraServidor() { servidor.destroy() }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)
    private val am = app.getSystemService(AudioManager::class.java)
    private val vib = shadowOf(app.getSystemService(Vibrator::class.java))
    private lateinit var a: Principal
    private var reloj = 0L

    // Abre la pantalla de inicio y crea el servicio que ella arranca.
    private fun arranca() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        a = Robolectric.buildActivity(Principal::class.java).setup().get()
        Robolectric.buildService(ServicioFondeo::class.java, shadowOf(app).nextStartedService).create()
    }

    private fun fix(lat: Double, lon: Double) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; accuracy = 4f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = ++reloj * 2_000_000_000 })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun pulsa(id: Int) = a.findViewById<Button>(id).performClick()
    private fun activa(si: Boolean) { a.findViewById<Switch>(R.id.activa).isChecked = si }
    private fun texto(id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun espera(hecho: () -> Boolean) {
        val fin = System.currentTimeMillis() + 10_000
        while (!hecho()) {
            assertTrue(System.currentTimeMillis() < fin)
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
    }

    // Ancla en 41.0, 2.0 con el switch activo; luego un fix a 111 m.
    private fun garrea() { fix(41.0, 2.0); pulsa(R.id.tomaAncla); activa(true); fix(41.001, 2.0) }

    @Test fun canalesYNotificacionDelServicio() {
        arranca()
        val al = nm.getNotificationChannel(Canales.ALARMA)
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel(Canales.SERVICIO).importance)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, al.importance)
        assertTrue(al.shouldVibrate()); assertNull(al.sound)
        assertEquals(Canales.SERVICIO, shadowOf(nm).allNotifications.single().channelId)
    }

    @Test fun anclaYRadioDesdeLaPantalla() {
        arranca()
        fix(41.5, 2.25); pulsa(R.id.tomaAncla)
        a.findViewById<SeekBar>(R.id.radio).progress = 1000
        val aj = AjustesFondeo(app)
        assertEquals(41.5, aj.anclaLat, 0.0); assertEquals(2.25, aj.anclaLon, 0.0)
        assertEquals(AjustesFondeo.RADIO_MAX, aj.radio)
        a.findViewById<SeekBar>(R.id.radio).progress = -5
        assertEquals(AjustesFondeo.RADIO_MIN, aj.radio)
        pulsa(R.id.quitaAncla)
        assertFalse(aj.hayAncla)
    }

    @Test fun elFixLlegaALaPantalla() {
        arranca()
        fix(39.5, 2.6)
        assertTrue(texto(R.id.estado).matches(Regex("(?s)Posición: 39.500000, 2.600000 .*Vigilando: no")))
        assertEquals(39.5, a.findViewById<VistaFondeo>(R.id.vista).e.rastro.last()[0], 0.0)
    }

    @Test fun garreoHaceSonarLaAlarma() {
        arranca()
        fix(41.0, 2.0); pulsa(R.id.tomaAncla)
        fix(41.001, 2.0)   // switch apagado
        activa(true)
        fix(41.0001, 2.0)  // dentro del radio
        assertEquals(1, shadowOf(nm).allNotifications.size); assertFalse(vib.isVibrating)
        fix(41.001, 2.0)
        assertTrue(vib.isVibrating)
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_ALARM), am.getStreamVolume(AudioManager.STREAM_ALARM))
        val n = shadowOf(nm).allNotifications.single { it.channelId == Canales.ALARMA }
        assertEquals("A 111 m del ancla (radio 40 m)", shadowOf(n).contentText)
        assertTrue(texto(R.id.estado).endsWith("¡Garreo! A 111 m del ancla (radio 40 m)"))
    }

    @Test fun apagarElSwitchCallaLaSirena() {
        arranca()
        am.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0)
        garrea()
        activa(false)
        assertFalse(vib.isVibrating)
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_ALARM))
        fix(41.002, 2.0)
        assertFalse(Bus.estado.sonando)
    }

    @Test fun enlaceSegunIdiomaYQr() {
        val antes = Locale.getDefault()
        for ((idioma, ruta) in listOf("es" to "/app/aviso/", "ca" to "/app/ca/avis/", "de" to "/app/en/alert/")) {
            Locale.setDefault(Locale(idioma))
            assertTrue(AvisoRemoto.enlace(app).endsWith(ruta + "?c=" + AvisoRemoto.codigo(app)))
        }
        Locale.setDefault(antes)
        arranca()
        assertEquals(AvisoRemoto.enlace(app), texto(R.id.enlace))
        val b = (a.findViewById<ImageView>(R.id.qr).drawable as BitmapDrawable).bitmap
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        val leido = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, px))))
        assertEquals(texto(R.id.enlace), leido.text)
    }

    private fun alta(email: String) {
        a.findViewById<EditText>(R.id.email).setText(email)
        a.findViewById<EditText>(R.id.nombre).setText("Marta")
        pide(R.id.alta)
    }

    private fun pide(boton: Int) {
        a.findViewById<TextView>(R.id.resultado).text = ""
        pulsa(boton)
        espera { texto(R.id.resultado).isNotEmpty() }
    }

    @Test fun altaDesdeLaPantalla() {
        arranca()
        alta("no-es-correo")
        assertEquals("Correo rechazado", texto(R.id.resultado))
        alta("marta@example.com")
        assertEquals("Alta hecha: 1 receptores", texto(R.id.resultado))
    }

    @Test fun alarmaDePrueba() {
        arranca()
        fix(41.5, 2.25)
        pide(R.id.prueba)
        assertEquals(app.getString(R.string.sinRespuesta), texto(R.id.resultado))
        alta("marta@example.com")
        pide(R.id.prueba)
        assertEquals("{\"ok\":true,\"receptores\":1}", texto(R.id.resultado))
        assertEquals("alarma ${AvisoRemoto.codigo(app)} 'Prueba del aviso de fondeo' 41.5 2.25 prueba", salida.poll(5, SECONDS))
    }

    @Test fun elGarreoLlegaAlServidor() {
        arranca()
        alta("marta@example.com")
        garrea()
        assertEquals("alarma ${AvisoRemoto.codigo(app)} 'A 111 m del ancla (radio 40 m)' 41.001 2 real", salida.poll(10, SECONDS))
    }
}
