// Stands in for Capacitor's @PermissionCallback.
package com.getcapacitor.annotation;

public @interface PermissionCallback {
}
