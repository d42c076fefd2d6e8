package com.elbelix.apppatron

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

// Identidad del patrón y contacto con el servidor del aviso en la nube.
// La primera vez que se usa, genera un código propio (referencia en el enlace y el QR)
// y una clave (prueba de titularidad). No se envía nada al servidor hasta el alta.
object AvisoRemoto {

    // La propiedad apppatron.api apunta el aviso a otro servidor (el sustituto de stubs/).
    private val API get() = System.getProperty("apppatron.api") ?: "https://patron-app.example/api/fondeo-aviso/"
    private const val LETRAS = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"   // sin 0/O ni 1/I, para dictarlo sin error
    private const val ALFANUM = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("fondeo_aviso", Context.MODE_PRIVATE)
    fun codigo(ctx: Context) = prefs(ctx).getString("codigo", "").orEmpty()
    private fun clave(ctx: Context) = prefs(ctx).getString("clave", "").orEmpty()
    fun email(ctx: Context) = prefs(ctx).getString("email", "").orEmpty()
    fun nombre(ctx: Context) = prefs(ctx).getString("nombre", "").orEmpty()
    fun activo(ctx: Context) = prefs(ctx).getBoolean("alta", false)

    fun idioma(): String = when (Locale.getDefault().language) {
        "es" -> "es"; "ca" -> "ca"; "de" -> "de"; "fr" -> "fr"; "it" -> "it"; else -> "en"
    }

    // Genera código+clave en el primer uso. Devuelve el código.
    fun asegura(ctx: Context): String {
        // The code and key are written together and only when the code is empty, so links and QRs
        // already shared stay valid.
        if (codigo(ctx).isEmpty()) {
            val rnd = SecureRandom()
            // Ten symbols from 31 give 31^10 ≈ 8.2·10^14 codes (about 49.5 bits).
            val c = (1..10).map { LETRAS[rnd.nextInt(LETRAS.length)] }.joinToString("")
            // Thirty-two symbols from 62 give about 190 bits.
            val k = (1..32).map { ALFANUM[rnd.nextInt(ALFANUM.length)] }.joinToString("")
            prefs(ctx).edit().putString("codigo", c).putString("clave", k).apply()
        }
        // apply() writes to disk asynchronously, but the in-memory value is already updated, so
        // this read returns the new code.
        return codigo(ctx)
    }

    // URL del aviso en el idioma del teléfono, con el código del patrón.
    fun enlace(ctx: Context): String {
        val ruta = when (idioma()) {
            "es" -> "/app/aviso/"
            "ca" -> "/app/ca/avis/"
            "de" -> "/app/en/alert/"
            "fr" -> "/app/en/alert/"
            "it" -> "/app/en/alert/"
            else -> "/app/en/alert/"
        }
        return "https://patron-app.example" + ruta + "?c=" + asegura(ctx)
    }

    // Bitmap del QR para compartir (ZXing).
    fun qr(texto: String, lado: Int): Bitmap {
        // A one-module margin keeps the quiet zone small but readable.
        val m = QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, lado, lado,
            mapOf(EncodeHintType.MARGIN to 1))
        // RGB_565 has no alpha and uses half the memory of ARGB_8888, which is enough for black
        // and white.
        val b = Bitmap.createBitmap(lado, lado, Bitmap.Config.RGB_565)
        for (x in 0 until lado) for (y in 0 until lado)
            b.setPixel(x, y, if (m.get(x, y)) Color.BLACK else Color.WHITE)
        return b
    }

    private val main = Handler(Looper.getMainLooper())

    // Alta del receptor en el servidor. Callback: número de receptores si quedó activo,
    // -2 correo rechazado, -1 cualquier otro error.
    fun alta(ctx: Context, email: String, nombre: String, alListo: (Int) -> Unit) {
        // The code and key must exist before they go into the body.
        asegura(ctx)
        val p = prefs(ctx)
        // Email and name are saved before the request, even if the registration fails.
        p.edit().putString("email", email.trim()).putString("nombre", nombre.trim()).apply()
        val cuerpo = JSONObject().put("accion", "alta").put("codigo", codigo(ctx))
            .put("clave", clave(ctx)).put("email", email.trim())
            .put("nombre", nombre.trim()).put("lang", idioma())
        // Network calls cannot run on the main thread.
        thread {
            val r = post(cuerpo)
            val n = when {
                r != null && r.optBoolean("ok") -> {
                    // Only a reply with ok sets alta, and alarma checks that flag before it sends
                    // anything.
                    p.edit().putBoolean("alta", true).apply(); r.optInt("receptores", 0)
                }
                // With no reply, the safe call yields null and the result is -1.
                r?.optString("error") == "email" -> -2
                else -> -1
            }
            main.post { alListo(n) }
        }
    }

    // Dispara la alarma en la nube. Hilo propio, con reintentos si no hay cobertura:
    // varios intentos con pausa. Callback (main): la respuesta del servidor, o null si
    // se agotaron los intentos sin conseguirlo.
    fun alarma(ctx: Context, texto: String, lat: Double?, lon: Double?, prueba: Boolean = false,
               alListo: ((JSONObject?) -> Unit)? = null) {
        // Without alta, the callback gets null on the main thread and no request is made.
        if (!activo(ctx)) { alListo?.let { main.post { it(null) } }; return }
        val cuerpo = JSONObject().put("accion", "alarma").put("codigo", codigo(ctx))
            .put("clave", clave(ctx)).put("texto", texto).put("prueba", prueba)
        if (lat != null && lon != null) cuerpo.put("lat", lat).put("lon", lon)
        thread {
            var r: JSONObject? = null
            // Four attempts with 5 s, 20 s and 60 s pauses between them: 85 s of waiting, plus up
            // to 30 s of timeouts per attempt.
            for (pausa in longArrayOf(5000, 20000, 60000, 0)) {
                r = post(cuerpo)
                if (r != null) break
                Thread.sleep(pausa)
            }
            alListo?.let { cb -> main.post { cb(r) } }
        }
    }

    // POST JSON al endpoint. Devuelve el JSON de respuesta, o null si falla la conexión
    // o el servidor responde con 5xx, para que quien llama decida reintentar.
    private fun post(cuerpo: JSONObject): JSONObject? {
        var c: HttpURLConnection? = null
        return try {
            c = URL(API).openConnection() as HttpURLConnection
            c.requestMethod = "POST"; c.doOutput = true
            c.connectTimeout = 10_000; c.readTimeout = 20_000
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(cuerpo.toString().toByteArray()) }
            // errorStream may be null; "{}" then gives an empty reply.
            val texto = (if (c.responseCode in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: "{}"
            c.disconnect()
            if (c.responseCode >= 500) null else JSONObject(texto)   // 4xx = el servidor respondió, no reintentar
        } catch (e: Exception) {
            // Unparseable JSON also ends up here and counts as a failure, so it is retried.
            c?.disconnect(); Log.w("AppPatron", "aviso remoto", e); null
        }
    }
}
