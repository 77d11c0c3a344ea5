package com.obvino.mobile.surfaces;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The web client's side of the app lock and of replies held while it is on.
 */
@CapacitorPlugin(name = "NativeSurfaces")
public class NativeSurfacesPlugin extends Plugin {

    /** The live instance, set by load(), so pokeHeldReply can reach the web client. */
    private static volatile NativeSurfacesPlugin live;

    @Override
    public void load() {
        live = this;
    }

    /** Tells the web client a held reply is waiting; retained until a listener takes it. */
    public static void pokeHeldReply() {
        NativeSurfacesPlugin plugin = live;
        if (plugin != null) plugin.notifyListeners("heldReply", new JSObject(), true);
    }

    /** Turns the app lock on or off; a missing "enabled" counts as false. */
    @PluginMethod
    public void setAppLock(PluginCall call) {
        SurfacesStore.setAppLock(getContext(), Boolean.TRUE.equals(call.getBoolean("enabled", false)));
        call.resolve();
    }

    /**
     * The oldest claimed held reply, once, one per call: conversationId, linkCode, text and
     * heldAt; or expired true when one ran out first; empty when there is none.
     */
    @PluginMethod
    public void takeHeldReply(PluginCall call) {
        SurfacesStore.Held held = SurfacesStore.takeClaimed();
        JSObject ret = new JSObject();
        if (held != null) {
            ret.put("conversationId", held.conversationId);
            ret.put("linkCode", held.linkCode);
            ret.put("text", held.text);
            ret.put("heldAt", held.heldAt);
        } else if (SurfacesStore.takeExpired()) {
            ret.put("expired", true);
        }
        call.resolve(ret);
    }
}
