/*
 * Copies the body of a GET request for fileURL into outputFile through a 1 KB buffer. Failures are
 * only printed, so the caller gets no signal, and because the output stream is opened first, the
 * file is created or emptied even when the connection fails.
 */
package tw.calsabex.www.home01;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTPDownload {

    public static void DownloadFile(String fileURL, File outputFile) {
        try {
            FileOutputStream f = new FileOutputStream(outputFile);
            URL u = new URL(fileURL);
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("GET");
            c.connect();

            InputStream in = c.getInputStream();

            byte[] buffer = new byte[1024];
            int len1 = 0;
            while ((len1 = in.read(buffer)) > 0) {
                f.write(buffer, 0, len1);
            }
            in.close();
            f.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
