// Stands in for Capacitor's PluginCall: a call from the web layer, answered by resolve.
package com.getcapacitor;

/**
 * An interface here; Capacitor's PluginCall is a class.
 */
public interface PluginCall {
    void resolve(JSObject data);
}
