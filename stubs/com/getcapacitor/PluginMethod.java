// Stand-in for Capacitor's PluginMethod.
package com.getcapacitor;

/**
 * Has no returnType element, unlike Capacitor's.
 */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface PluginMethod {}
