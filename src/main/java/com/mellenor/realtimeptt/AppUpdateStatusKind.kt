/*
 * Names the update states, from checking and downloading through install permission and installer
 * outcomes to error.
 */
package com.mellenor.realtimeptt

enum class AppUpdateStatusKind {
    IDLE,
    CHECKING,
    NO_FEED,
    UP_TO_DATE,
    UPDATE_AVAILABLE,
    UPDATE_REQUIRED,
    DOWNLOADING,
    INSTALL_PERMISSION_REQUIRED,
    INSTALL_PERMISSION_UNAVAILABLE,
    INSTALLER_UNAVAILABLE,
    INSTALLER_OPENED,
    ERROR,
}
