/*
 * Checks the activity's Sunmi device checks against Build fields and the installed service
 * package. It also checks the local IPv4 choice against the host's real interfaces and the printer
 * status codes that have a message.
 */
package com.quasario.restaurants

import android.content.pm.PackageInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

@RunWith(RobolectricTestRunner::class)
class DeviceAndStatusTest {
    /**
     * Only create() runs, since these checks need no resumed activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()

    /**
     * Gives (isSunmiDevice, isSunmiLike) after the Build fields are set through the Robolectric
     * shadow.
     */
    private fun device(manufacturer: String, brand: String, model: String): Pair<Boolean, Boolean> {
        ShadowBuild.setManufacturer(manufacturer)
        ShadowBuild.setBrand(brand)
        ShadowBuild.setModel(model)
        return activity.isSunmiDevice() to activity.isSunmiLike()
    }

    @Test
    fun sunmiChecksReadBuildFieldsAndTheInstalledService() {
        assertEquals(false to false, device("Google", "google", "Pixel 7"))
        // A "sunmi" manufacturer counts, and so do the model names "v2s plus" and "T2 mini" under
        // another maker.
        assertEquals(true to true, device("sunmi", "x", "y"))
        assertEquals(true to true, device("Acme", "acme", "v2s plus"))
        assertEquals(true to true, device("Acme", "acme", "T2 mini"))
        assertFalse(activity.isSunmiInstalled())

        // Installing the service package makes isSunmiInstalled true, and from then on even a
        // Pixel passes both checks.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "woyou.aidlservice.jiuiv5" })
        assertTrue(activity.isSunmiInstalled())
        assertEquals(true to true, device("Google", "google", "Pixel 7"))
    }

    @Test
    fun localAddressIsAnUsableIpv4OfAnInterfaceThatIsUp() {
        // Read from the real host, so what this test can check depends on the machine it runs on.
        val interfaces = NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
        fun ownerOf(address: String) = interfaces.single { intf -> intf.inetAddresses.toList().contains(InetAddress.getByName(address)) }

        // With false any interface may serve, but the address must be IPv4, not loopback, not
        // link-local 169.254.x and not on a tun interface.
        val any = MainActivity.localIpv4Address(false)
        if (any != null) {
            val address = InetAddress.getByName(any)
            assertTrue(address is Inet4Address && !address.isLoopbackAddress && !any.startsWith("169.254."))
            assertFalse(ownerOf(any).name.startsWith("tun"))
        }
        val wifi = MainActivity.localIpv4Address(true)
        // With true only interfaces named wlan or wifi count, and none present means null.
        if (interfaces.none { it.name.lowercase().let { n -> n.startsWith("wlan") || n.startsWith("wifi") } }) {
            assertNull(wifi)
        } else if (wifi != null) {
            assertTrue(ownerOf(wifi).name.lowercase().let { it.startsWith("wlan") || it.startsWith("wifi") })
        }
    }

    @Test
    fun statusMessagesNameEachKnownPrinterFault() {
        // Codes 4, 6 and 505 name a fault; 0 and null give no message.
        assertEquals("L'imprimante integree n'a plus de papier.", MainActivity.embeddedPrinterErrorMessage(4))
        assertEquals("Le capot de l'imprimante integree est ouvert.", MainActivity.embeddedPrinterErrorMessage(6))
        assertEquals("Imprimante integree non detectee par le service Sunmi.", MainActivity.embeddedPrinterErrorMessage(505))
        assertNull(MainActivity.embeddedPrinterErrorMessage(0))
        assertNull(MainActivity.embeddedPrinterErrorMessage(null))
    }
}
