/*
 * With startWebServer set, the host serves the page over HTTP at the local host address on some
 * port instead of a file URL. The test fetches the page, a file dropped into the image cache
 * folder, and the stylesheet with its text/css type. It expects 404 for a missing file, a
 * parent-directory path, an absolute file URI and a name with a colon. Once the core stops,
 * nothing is served.
 */
package ru.quasatec.plugins.zhtml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

import com.aelitis.azureus.core.impl.AzureusCoreImpl;

import ru.megamakc.search.image.AsynchCachedImageFactory;

public class HtmlUIPluginWebServerTest {

    /**
     * The body is decoded as UTF-8 so the Cyrillic greeting compares, and the stream is closed
     * even when reading fails.
     */
    private static String get(String url) throws IOException {
        InputStream in = new URL(url).openStream();
        try {
            return new String(in.readAllBytes(), "UTF-8");
        } finally {
            in.close();
        }
    }

    @Test
    public void servesThePageAndTheImageCacheUntilTheHostStops() throws Exception {
        System.setProperty("startWebServer", "true");
        String url = HostFixture.start();
        String host = InetAddress.getLocalHost().getHostAddress();
        assertTrue(url, url.matches("http://" + host.replace(".", "\\.") + ":\\d+/index\\.html"));
        // The test requires the host address in the URL to be a loopback address.
        assertTrue(InetAddress.getByName(host).isLoopbackAddress());
        String base = url.substring(0, url.length() - "index.html".length());

        assertTrue(get(url).contains("Добро пожаловать"));
        Files.write(new File(AsynchCachedImageFactory.getImageFolder(), "poster.txt").toPath(), "poster".getBytes());
        assertEquals("poster", get(base + "poster.txt"));
        HttpURLConnection skin = (HttpURLConnection) new URL(base + "skins/standard/skin.css").openConnection();
        assertEquals("text/css", skin.getContentType());
        File outside = new File(HostFixture.userDir, "outside.txt");
        Files.write(outside.toPath(), "outside".getBytes());
        // Each of these paths must miss, including outside.txt, which exists but lies one level
        // above the served folder.
        for (String path : new String[] {"missing.png", "../outside.txt", outside.toURI().toString(), "foo:bar"}) {
            HttpURLConnection missing = (HttpURLConnection) new URL(base + path).openConnection();
            assertEquals(path, 404, missing.getResponseCode());
        }

        // Stopping the core must also stop the server, so the fetch that follows has to end in an
        // IOException.
        AzureusCoreImpl.getSingleton().stop();
        try {
            get(url);
            fail("still served after the host stopped");
        } catch (IOException expected) {
        }
    }
}
