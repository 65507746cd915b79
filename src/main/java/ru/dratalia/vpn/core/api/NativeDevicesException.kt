/*
 * The typed failures of device management; NativeDevicesPolicy maps every status and body to one.
 */
package ru.dratalia.vpn.core.api

sealed class NativeDevicesException : Exception() {
    /** The feed is not a token feed, or the feed host does not know it (404). */
    class NotOffered : NativeDevicesException()
    /** Transport failure, a bad argument or an unreadable answer. */
    class Unavailable : NativeDevicesException()
    /** The device to unbind is already gone (409). */
    class DeviceGone : NativeDevicesException()
    /** Too many requests (429); wait [NativeDevicesPolicy.RATE_LIMIT_PAUSE_MS]. */
    class RateLimited : NativeDevicesException()
    /** Unbinding is turned off for this feed (403). */
    class UnbindDisabled : NativeDevicesException()
}
