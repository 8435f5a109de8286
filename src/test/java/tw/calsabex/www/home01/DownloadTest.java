/*
 * Tests the two download helpers against a LoopbackServer, under Robolectric so that Environment
 * gives an external storage directory. DownLoadThread.downFile returns 0 when the file is saved,
 * even over an existing file, and -1 when the server answers 404 or breaks its body off;
 * HTTPDownload.DownloadFile writes the body into a given File. The server is stopped after each
 * test.
 */
package tw.calsabex.www.home01;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final LoopbackServer server = new LoopbackServer();

    /**
     * The constructor declares IOException only because creating the LoopbackServer field can
     * throw it.
     */
    public DownloadTest() throws IOException {
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void downFileSavesUnderExternalStorageReplacingTheOldFile() throws IOException {
        File saved = new File(Environment.getExternalStorageDirectory(), "home01/report.txt");
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        server.answer(200, "新的內容");

        // The arguments are the URL, a folder under external storage and a file name, which are
        // joined into home01/report.txt, the same file written with old content above.
        assertEquals(0, new DownLoadThread().downFile(server.url("/report.txt"), "home01/", "report.txt"));
        assertEquals("新的內容", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void downFileOfAnUnreadableUrlReturnsMinusOne() {
        server.answer(404, "");

        assertEquals(-1, new DownLoadThread().downFile(server.url("/missing.txt"), "home01/", "missing.txt"));
    }

    @Test
    public void downFileOfAnAnswerBrokenOffMidwayReturnsMinusOne() {
        server.answer(200, "the first half");
        server.breakOffAnswers();

        assertEquals(-1, new DownLoadThread().downFile(server.url("/report.txt"), "home01/", "report.txt"));
    }

    @Test
    public void httpDownloadSavesIntoTheFile() throws IOException {
        File file = File.createTempFile("home01", ".txt");
        server.answer(200, "downloaded");

        HTTPDownload.DownloadFile(server.url("/file.txt"), file);

        assertEquals("downloaded", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
