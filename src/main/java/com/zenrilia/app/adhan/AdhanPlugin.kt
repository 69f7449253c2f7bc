package com.zenrilia.app.adhan

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONArray
import org.json.JSONObject

/** The web app's way into the adhan: the plan of alarms, its settings and the adhan now playing. */
@CapacitorPlugin(name = "Adhan")
class AdhanPlugin : Plugin() {

    private val listener: (AdhanService.Now?) -> Unit = { notifyListeners("adhan", state(it)) }

    override fun load() { AdhanService.listeners.add(listener) }

    override fun handleOnDestroy() { AdhanService.listeners.remove(listener) }

    @PluginMethod
    fun setPlan(call: PluginCall) {
        val alarms = call.getArray("alarms") ?: return call.reject("alarms missing")
        val store = AlarmStore(context)
        store.setPlan(JSONArray(alarms.toString()))
        call.getInt("horizonDays")?.let { store.setHorizonDays(it) }
        call.resolve(JSObject()
            .put("scheduled", AlarmScheduler.reschedule(context))
            .put("exact", AlarmScheduler.canExact(context)))
    }

    @PluginMethod
    fun addOneShot(call: PluginCall) {
        val o = call.getObject("alarm") ?: return call.reject("alarm missing")
        AlarmStore(context).addOneShot(Alarm.from(o))
        call.resolve(JSObject().put("scheduled", AlarmScheduler.reschedule(context)))
    }

    @PluginMethod
    fun cancelAll(call: PluginCall) {
        AlarmScheduler.cancelAll(context)
        call.resolve()
    }

    @PluginMethod
    fun setSettings(call: PluginCall) {
        val store = AlarmStore(context)
        call.getInt("volume")?.let { v ->
            store.setVolume(v)
            if (AdhanService.current != null) context.startService(AdhanService.volumeIntent(context, v))
        }
        call.getBoolean("playInSilent")?.let { store.setPlayInSilent(it) }
        call.getObject("strings")?.let { store.setStrings(JSONObject(it.toString())) }
        call.resolve()
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        context.startService(AdhanService.stopIntent(context))
        call.resolve()
    }

    @PluginMethod
    fun getState(call: PluginCall) { call.resolve(state(AdhanService.current)) }

    private fun state(n: AdhanService.Now?): JSObject {
        if (n == null) return JSObject().put("playing", false)
        return JSObject()
            .put("playing", true)
            .put("id", n.alarm.id)
            .put("prayer", n.alarm.prayer)
            .put("title", n.alarm.title)
            .put("startedAt", n.startedAt)
            .put("durationMs", n.durationMs)
            .put("positionMs", AdhanService.positionMs())
            .put("volume", n.volume)
    }
}
