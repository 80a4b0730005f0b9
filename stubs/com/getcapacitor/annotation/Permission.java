// Stands in for Capacitor's @Permission.
package com.getcapacitor.annotation;

public @interface Permission {
    String alias();

    String[] strings();
}
