/*
 * Stand-in for the TV device's runtime: Robolectric's runner, except that the VPN core bridge is
 * loaded uninstrumented, so its System.loadLibrary really loads the VPN core (Robolectric makes that
 * call a no-op in the classes it instruments).
 */
package ru.dratalia.vpn.stubs

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

class TvHostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotInstrumentClass("ru.dratalia.vpn.core.tunnel.VpnCoreBridge")
            .build()
}
