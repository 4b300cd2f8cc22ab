/*
 * Runs SkyMaskInferenceServerTask against LocalServer. A JPEG goes up, the task polls for the mask
 * and downloads it, and a photo with no sky ends in an inference error. The server's request log
 * gives the exact call sequence, and the mask's pixels are read back with ImageIO.
 */
package yo.lib.mp.model.server.ml

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import platform.AppContext
import server.LocalServer
import server.await

@RunWith(RobolectricTestRunner::class)
class SkyMaskInferenceServerTaskTest {
    private lateinit var server: LocalServer

    @Before
    fun startServer() {
        server = LocalServer.start()
        AppContext.setDomain(server.domain)
    }

    @After
    fun stopServer() = server.stop()

    /** A photo whose top half is sky and bottom half grass. */
    private fun photo(sky: Boolean): ByteArray {
        val image = BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB)
        // With sky, rows 0 to 15 are blue and rows 16 to 31 green; without sky, every row is
        // green.
        for (y in 0 until 32) for (x in 0 until 32) image.setRGB(x, y, if (sky && y < 16) 0x4080e0 else 0x307020)
        // JPEG is lossy, so the server gets colours only close to these values.
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    @Test
    fun uploadsPollsAndDownloadsTheMask() {
        val task = SkyMaskInferenceServerTask(photo(sky = true))
        task.start()
        await { task.isFinished }
        assertTrue(task.isSuccess)
        val mask = ImageIO.read(task.maskByteArray!!.inputStream())
        // The mask must be white at (4, 4), inside the sky rows, and black at (4, 28), in the
        // grass rows. The alpha byte is masked off before comparing.
        assertEquals(0xffffff, mask.getRGB(4, 4) and 0xffffff)
        assertEquals(0, mask.getRGB(4, 28) and 0xffffff)
        // The test waits until four requests are logged rather than comparing as soon as the task
        // finishes.
        await { server.requests.size == 4 }
        assertEquals(
            listOf("POST ml /q_sky_mask", "GET ml /q_sky_mask/1/f1", "GET ml /q_sky_mask/1/f1", "POST ml /q_sky_mask/1/f1/done"),
            server.requests,
        )
    }

    @Test
    fun aPhotoWithoutSkyFails() {
        val task = SkyMaskInferenceServerTask(photo(sky = false))
        task.start()
        await { task.isFinished }
        assertEquals(SkyMaskInferenceServerTask.ID_INFERENCE_ERROR, task.error?.id)
        assertEquals(SkyMaskInferenceTaskStatus.ERROR_SKY_NOT_FOUND, task.error?.message)
    }
}
