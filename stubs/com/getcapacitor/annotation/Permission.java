// Stand-in for Capacitor's Permission.
package com.getcapacitor.annotation;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface Permission {
  /**
   * Both are required here, whereas Capacitor gives alias and strings empty defaults.
   */
  String alias();

  String[] strings();
}
