package app.dranera.android

import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The codes' rules: what the scanned text must hold before anything is saved. */
class PairingTest {
    private fun refused(code: String): String? = assertThrows(IllegalArgumentException::class.java) { PhonePairing.parse(code) }.message

    @Test
    fun aFilesCodeGivesTheOriginAndToken() {
        val live = "dranera://10.0.0.5:7001?token=b2"
        assertEquals(
            PhonePairing(Pairing("http://10.0.0.5:7000", "a1"), LivePairing("10.0.0.5", 7001, "b2")),
            PhonePairing.parse(" http://10.0.0.5:7000/pair?token=a1#live=" + URLEncoder.encode(live, "UTF-8")),
        )
    }

    @Test
    fun otherCodesAreRefusedWithAMessage() {
        assertEquals("Scan the QR code in the Mac's Phone tab.", refused("https://10.0.0.5:7000/pair?token=a1"))
        assertEquals("Scan the QR code in the Mac's Phone tab.", refused("http://10.0.0.5:7000/pair"))
        assertEquals("Invalid Mac pairing code.", refused("http://10.0.0.5:7000/pair?token=a1#calls"))
        assertEquals("The pairing addresses must refer to the same Mac.", refused("http://10.0.0.5:7000/pair?token=a1#live=dranera%3A%2F%2F10.0.0.6%3A7001%3Ftoken%3Db2"))
        assertEquals("Invalid live pairing code.", assertThrows(IllegalArgumentException::class.java) { LivePairing.parse("dranera://10.0.0.5?token=b2") }.message)
    }
}
