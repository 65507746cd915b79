/*
 * The app's coarse phase: the splash while the start-up work runs, then the screens chosen by the
 * account state.
 */
package ru.dratalia.vpn.core.model

enum class AppPhase { SPLASH, READY }
