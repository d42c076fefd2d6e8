/*
 * Plays the default alarm sound on a loop at full alarm-stream volume with a repeating vibration,
 * then stops both and restores the earlier volume. suena and calla share the player and the saved
 * volume in this singleton. suena does nothing while a player exists, and calla undoes everything
 * and resets the saved volume.
 */
package com.elbelix.apppatron

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

object Sirena {
    private var mp: MediaPlayer? = null
    /**
     * -1 means no volume is saved, so calla restores only values of 0 or more.
     */
    private var volumenAntes = -1

    fun suena(ctx: Context) {
        if (mp != null) return
        try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            volumenAntes = am.getStreamVolume(AudioManager.STREAM_ALARM)
            am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)
            // Falls back to the ringtone URI when no default alarm is set.
            val alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            // mp is assigned before setup so the catch can release a player that failed to prepare
            // or start.
            MediaPlayer().also { mp = it }.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                setDataSource(ctx, alarm)
                isLooping = true
                prepare()
                start()
            }
        } catch (e: Exception) { mp?.release(); mp = null; Log.e("AppPatron", "sirena", e) }
        try {
            val vib = ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // Waits 0 ms, vibrates 800 ms and pauses 400 ms; repeat index 0 loops from the start
            // until cancel.
            val pat = longArrayOf(0, 800, 400)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vib.vibrate(VibrationEffect.createWaveform(pat, 0))
            else @Suppress("DEPRECATION") vib.vibrate(pat, 0)
        } catch (e: Exception) { }
    }

    fun calla(ctx: Context) {
        try { mp?.stop(); mp?.release() } catch (e: Exception) { }
        // Clearing mp even when stop or release threw lets a later suena play again.
        mp = null
        try { (ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).cancel() } catch (e: Exception) { }
        if (volumenAntes >= 0) {
            try {
                val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                am.setStreamVolume(AudioManager.STREAM_ALARM, volumenAntes, 0)
            } catch (e: Exception) { }
        }
        volumenAntes = -1
    }
}
