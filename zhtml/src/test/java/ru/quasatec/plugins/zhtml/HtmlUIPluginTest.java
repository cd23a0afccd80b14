/*
 * Starts the host once through HostFixture and checks what the plugin leaves in the user folder.
 * That covers the single-line index.html without the emulator, the copied pages, scripts and
 * images, and the browser's cover and notification URLs pointing into that copy. It also checks
 * that message lookups follow changeLocale, and that parseEncoding reads the charset from a page
 * or a script.
 */
package ru.quasatec.plugins.zhtml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.aelitis.azureus.ui.html.zona.ZonaBrowser;

public class HtmlUIPluginTest {

    private static String url;

    @BeforeClass
    public static void startHost() throws Exception {
        // Runs once for the class, so every test reads the URL and the folder that this single
        // start produced.
        url = HostFixture.start();
    }

    @Test
    public void copiesThePagesAndPointsTheBrowserAtThem() throws Exception {
        File html = new File(HostFixture.userDir, "html");
        assertEquals(new File(html, "index.html").toURI().toURL().toExternalForm(), url);
        String page = HostFixture.read(new File(html, "index.html"));
        // The copy holds no newline, so the stylesheet link runs straight into the next script
        // tag, as the following assertion expects.
        assertFalse(page.contains("\n"));
        assertTrue(page, page.contains("<link rel=\"stylesheet\" type=\"text/css\" href=\"skins/standard/skin.css\" /><script"));
        assertTrue(page.contains("Добро пожаловать"));
        assertFalse(page.contains("emulator.js"));
        for (String copy : new String[]{"notification.html", "skins/standard/skin.css", "js/main.js", "vk.html",
                "images/top-page/nocover.jpg", "images/player/music-no-cover.png"}) {
            assertTrue(copy, new File(html, copy).isFile());
        }
        assertFalse(new File(html, "js/emulator.js").exists());
        assertEquals(2, ZonaBrowser.IMAGES_COUNT);
        assertEquals(new File(html, "images/top-page/nocover.jpg").toURI().toURL().toExternalForm(),
                ZonaBrowser.NO_COVER.toString());
        assertEquals(new File(html, "notification.html").toURI().toURL().toExternalForm(),
                HtmlUIPlugin.getNotificationsUrl());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void messagesFollowTheLocale() throws Exception {
        assertEquals("en,ru", HostFixture.call("getLanguages"));
        assertEquals("Player", ((Map<String, String>) HostFixture.call("getMessages")).get("html.title"));
        // The locale is switched back in finally because all tests share the one started host, and
        // the other tests expect the English messages.
        HostFixture.call("changeLocale", "ru");
        try {
            Map<String, String> messages = (Map<String, String>) HostFixture.call("getMessages");
            assertEquals("Плеер", messages.get("html.title"));
            assertEquals("Скрыть субтитры", messages.get("zplayer.menu.subtitles.hide"));
        } finally {
            HostFixture.call("changeLocale", "en");
        }
    }

    @Test
    public void encodingComesFromTheMetaTag() throws Exception {
        assertEquals("UTF-8", HtmlUIPlugin.parseEncoding(getClass().getResource("/ru/quasatec/html/index.html")));
        // main.js yields "UTF8" without a hyphen, so the name is returned as written in the file
        // and is not normalised.
        assertEquals("UTF8", HtmlUIPlugin.parseEncoding(getClass().getResource("/ru/quasatec/html/js/main.js")));
    }
}
