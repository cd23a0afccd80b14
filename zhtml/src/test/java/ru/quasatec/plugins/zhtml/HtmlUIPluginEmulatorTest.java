/*
 * Checks that getZonaUrl(true, cache) writes index.html under the folder named by host.user.dir,
 * with an emulator.js script tag placed directly before the main.js tag. It also checks that
 * emulator.js is copied beside the page and that its file URL is stored in the given cache under
 * the relative path "js/emulator.js".
 */
package ru.quasatec.plugins.zhtml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class HtmlUIPluginEmulatorTest {

    @Test
    public void emulatorScriptGoesBeforeTheFirstOtherScript() throws Exception {
        File userDir = Files.createTempDirectory("host").toFile();
        // The pages go under this property's folder, so a fresh temporary folder keeps each run
        // apart from the others.
        System.setProperty("host.user.dir", userDir.getPath());
        Map<String, String> cache = new HashMap<String, String>();
        File index = new File(userDir, "html/index.html");
        assertEquals(index.toURI().toURL().toExternalForm(), HtmlUIPlugin.getZonaUrl(true, cache));
        assertTrue(HostFixture.read(index).contains("<script type=\"text/javascript\" src=\"js/emulator.js\"></script>"
                + "<script type=\"text/javascript\" src=\"js/main.js\"></script>"));
        File emulator = new File(userDir, "html/js/emulator.js");
        assertTrue(emulator.isFile());
        assertEquals(emulator.toURI().toURL().toExternalForm(), cache.get("js/emulator.js"));
    }
}
