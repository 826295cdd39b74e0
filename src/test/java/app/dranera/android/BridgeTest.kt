/*
 * Tests the file bridge end to end under Robolectric. Each test starts a MacStandIn named Studio
 * that offers one 18-byte file and saves to an inbox folder, pairs PhoneViewModel from its code,
 * then drives sends, downloads, refreshes and resets. Host runs the main looper until the model's
 * busy flag clears. File requests are answered by giving MacStandIn an allow or deny command once
 * its printed log shows the request.
 */
package app.dranera.android

import app.dranera.mac.MacStandIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.PrintStream
import java.io.ByteArrayOutputStream

/** The file bridge through PhoneViewModel and BridgeClient, against the Mac stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * Holds the offers and inbox folders and is deleted after each test.
     */
    @get:Rule val folder = TemporaryFolder()
    private lateinit var host: Host
    private lateinit var mac: MacStandIn
    private lateinit var model: PhoneViewModel
    /**
     * Collects MacStandIn's printed output, which awaitRequest polls.
     */
    private val macLog = ByteArrayOutputStream()

    @Before
    fun setUp() {
        host = Host()
        // "hello from the mac" is 18 characters, the size expected in the Offer below.
        val offers = folder.newFolder("offers").also { File(it, "notes.txt").writeText("hello from the mac") }
        mac = MacStandIn("Studio", offers.toPath(), folder.root.toPath().resolve("inbox"), 0, 0, PrintStream(macLog, true))
        model = PhoneViewModel(host.app)
    }

    @After
    fun tearDown() {
        // stopAll destroys any service the model started, so none carries into the next test.
        host.stopAll()
        mac.close()
    }

    private fun settled(): PhoneState {
        // Fails if the model is still busy after waitUntil's default 90 seconds.
        assertTrue(host.waitUntil { !model.state.value.busy })
        return model.state.value
    }

    /** The Mac's user sees the request before answering it. */
    private fun awaitRequest() = assertTrue(host.waitUntil { "Request " in macLog.toString() })

    private fun paired(): PhoneState {
        model.scanned(mac.pairingCode())
        return settled()
    }

    @Test
    fun pairsFromTheCodeAndShowsTheOffers() {
        val state = paired()
        assertEquals("Connected to Studio", state.message)
        assertEquals("Studio", state.macName)
        assertEquals(listOf(Offer("notes.txt", "notes.txt", 18)), state.offers)
        // Pairing from the files code also stores the live pairing, so LiveStore reads back what
        // liveCode parses to.
        assertEquals(LivePairing.parse(mac.liveCode()), LiveStore(host.app).load())
    }

    @Test
    fun aBadCodeShowsWhyAndKeepsTheOldPairing() {
        paired()
        val kept = PairingStore(host.app).load()
        // The path is not /pair, so Pairing.parse rejects the code before any request is made.
        model.scanned("http://127.0.0.1:1/elsewhere")
        assertEquals("Scan the QR code in the Mac's Phone tab.", settled().message)
        // The failed scan leaves the stored pairing untouched.
        assertEquals(kept, PairingStore(host.app).load())
    }

    @Test
    fun refreshShowsNewOffers() {
        paired()
        // A 5-byte file added after pairing shows up only once refresh is called.
        File(folder.root, "offers/song.mp3").writeBytes(ByteArray(5))
        model.refresh()
        assertEquals(listOf("notes.txt", "song.mp3"), settled().offers.map { it.name })
    }

    @Test
    fun sendsAnAllowedFile() {
        paired()
        // 200,000 bytes whose values repeat every 256, so a truncated or reordered transfer fails
        // the byte comparison below.
        val photo = folder.newFile("photo.jpg").apply { writeBytes(ByteArray(200_000) { it.toByte() }) }
        model.send(host.uri(photo))
        // The send stays pending until the Mac answers, so the test waits for the request line
        // before allowing.
        awaitRequest()
        mac.command("allow")
        assertEquals("Sent photo.jpg to your Mac", settled().message)
        assertArrayEquals(photo.readBytes(), File(folder.root, "inbox/photo.jpg").readBytes())
    }

    @Test
    fun aDeniedFileIsNotSent() {
        paired()
        // An empty file is enough, because the denial comes before any content matters.
        model.send(host.uri(folder.newFile("secret.txt")))
        awaitRequest()
        mac.command("deny")
        assertEquals("Your Mac declined the file.", settled().message)
        assertFalse(File(folder.root, "inbox/secret.txt").exists())
    }

    @Test
    fun sendsASharedFileOnConfirm() {
        paired()
        val shared = host.uri(folder.newFile("shared.txt").apply { writeText("shared") })
        model.receiveShare(shared)
        // The share only waits as sharedFile; nothing is sent until send is called.
        assertEquals(shared, model.state.value.sharedFile)
        model.send(shared)
        awaitRequest()
        mac.command("allow")
        assertEquals("Sent shared.txt to your Mac", settled().message)
        // A successful send clears the waiting share.
        assertNull(model.state.value.sharedFile)
        assertEquals("shared", File(folder.root, "inbox/shared.txt").readText())
    }

    @Test
    fun forgetClearsBothPairingsButKeepsASharedFile() {
        paired()
        val shared = host.uri(folder.newFile("shared.txt"))
        model.receiveShare(shared)
        model.forget()
        // Equal to a default PhoneState except for sharedFile, so forget resets the message,
        // offers and paired flag.
        assertEquals(PhoneState(sharedFile = shared), model.state.value)
        assertNull(PairingStore(host.app).load())
        assertNull(LiveStore(host.app).load())
    }

    @Test
    fun downloadsAnOffer() {
        val offer = paired().offers.single()
        val target = File(folder.root, "saved.txt")
        model.download(offer, host.uri(target))
        assertEquals("Saved notes.txt", settled().message)
        assertEquals("hello from the mac", target.readText())
    }

    @Test
    fun anOfferOfAnotherSizeIsRefused() {
        paired()
        File(folder.root, "offers/notes.txt").writeText("changed since the offer")
        // The offer still claims 18 bytes, but "changed since the offer" is 23, and that mismatch
        // is refused.
        model.download(Offer("notes.txt", "notes.txt", 18), host.uri(File(folder.root, "saved.txt")))
        assertEquals("The file changed on your Mac. Refresh and try again.", settled().message)
    }

    @Test
    fun aPairingResetOnTheMacUnpairs() {
        paired()
        mac.command("reset")
        model.refresh()
        val state = settled()
        // The message starts with PairingExpired's text, followed by the hint to scan again.
        assertEquals("Pairing was reset on your Mac. Scan its QR code again.", state.message)
        assertFalse(state.paired)
        assertNull(PairingStore(host.app).load())
    }
}
