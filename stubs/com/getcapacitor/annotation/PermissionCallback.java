// Stand-in for Capacitor's PermissionCallback.
package com.getcapacitor.annotation;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface PermissionCallback {}
