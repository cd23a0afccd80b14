/*
 * Sets up an HTML user interface. On start it waits for the browser component. It then either
 * serves the bundled pages through a local web server, or copies them into a local html folder and
 * points the browser at the copied index.html. Copying goes through getZonaUrl, which holds a lock
 * on BUFFERS while it runs copyHtml for index.html and notification.html and then copies shared
 * images, the skin and the provider's resources. copyHtml reads each page in the charset found by
 * parseEncoding, copies the files that its lines reference through ZonaBrowser.PATTERNS, and
 * writes a one-line copy of the page. The other public methods give the pages their messages,
 * languages and URLs.
 */
package ru.quasatec.plugins.zhtml;

import com.aelitis.azureus.core.AzureusCore;
import com.aelitis.azureus.core.AzureusCoreLifecycleAdapter;
import com.aelitis.azureus.core.IProviderPlugin;
import com.aelitis.azureus.core.impl.AzureusCoreImpl;
import com.aelitis.azureus.ui.html.zona.ZonaBrowser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gudy.azureus2.core3.util.FileUtil;
import org.gudy.azureus2.plugins.Plugin;
import org.gudy.azureus2.plugins.PluginException;
import org.gudy.azureus2.plugins.PluginInterface;

import ru.megamakc.core.tools.FileHelper;
import ru.megamakc.core.utils.ExceptionHelper;
import ru.megamakc.core.utils.StringHelper;
import ru.megamakc.search.image.AsynchCachedImageFactory;
import ru.quasatec.i18n.MessageText;

/**
 * Плагин для поддержки UI через html.
 */
public class HtmlUIPlugin implements Plugin {

    /**
     * The bundle name is passed as both arguments to integratePluginMessages in initialize and is
     * loaded with this plugin's class loader.
     */
    private static final String BASE_NAME = "ru.quasatec.internat.HtmlBundle";
    /**
     * True only when the system property startWebServer is set to "true" in any letter case; it is
     * read once when the class loads, so it stays fixed for the running process.
     */
    private static final boolean START_WEB_SERVER = Boolean.getBoolean("startWebServer");

    private static final String JS_EMULATOR_JS = "js/emulator.js";
    private static final String RU_ZONA_HTML = "/ru/quasatec/html/";
    /**
     * Holds the text of index.html after the first successful getZonaUrl copy; while it has
     * content, getZonaUrl skips all copying.
     */
    private static final List<String> BUFFERS = Collections.synchronizedList(new ArrayList<String>(1));
    /**
     * Matches only a whole self-closing meta tag on one trimmed line, with exactly this attribute
     * order and spacing; group 1 is the charset name.
     */
    private static final Pattern CONTENT_TYPE_PATTERN = Pattern.compile(
            "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=(.*?)\"\\s*/>");

    private String webServerHost = "";
    private int webServerPort = 0;

    @Override
    public void initialize(PluginInterface pi) throws PluginException {
        MessageText.integratePluginMessages(BASE_NAME, BASE_NAME, getClass().getClassLoader());
        ZonaBrowser browser = null;
        // Retries getInstance every 50 ms with no limit and prints an error on each failure, so
        // initialize returns only once a browser instance exists; ThreadDeath is rethrown, and an
        // interrupt only cuts the current sleep short.
        while (true) {
            try {
                browser = ZonaBrowser.getInstance();
                break;
            } catch (Throwable e) {
                if (e instanceof ThreadDeath) {
                    throw (ThreadDeath) e;
                }
                try {
                    System.err.println("HtmlUIPlugin ERROR: ZonaBrowser wasn't registered");
                    Thread.sleep(50);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
        try {
            if (START_WEB_SERVER) {
                webServerHost = InetAddress.getLocalHost().getHostAddress();
                // Port 0 lets the system choose a free port; the socket is closed right after its
                // number is read so that URLWebServer can bind to that number.
                ServerSocket socket = new ServerSocket(0);
                webServerPort = socket.getLocalPort();
                socket.close();
                final URLWebServer server = new URLWebServer(webServerHost, webServerPort,
                        Arrays.asList(HtmlUIPlugin.class.getResource(RU_ZONA_HTML + "index.html"),
                                AsynchCachedImageFactory.getImageFolder().toURI().toURL()),
                        false);
                server.start();
                // Polls once a second until server.isAlive() is true, so the browser is given the
                // server URL only after the server runs.
                while (!server.isAlive()) {
                    try {
                        System.err.println("Waiting for Zona Web Server...");
                        //noinspection BusyWait
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Stops the web server when the core is shutting down.
                AzureusCoreImpl.getSingleton().addLifecycleListener(new AzureusCoreLifecycleAdapter() {
                    @Override
                    public void stopping(AzureusCore core) {
                        server.stop();
                    }
                });
                browser.setURL(getWebServerIndexUrl());
            } else {
                // Without the web server the pages are copied to disk, and the browser opens the
                // copied index.html through a file URL; emulation is off and no resource cache is
                // passed.
                browser.setURL(getZonaUrl(false, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getWebServerUrl() {
        // Returns null when the web server is off.
        return START_WEB_SERVER ? String.format("http://%s:%d", webServerHost, webServerPort) : null;
    }

    public String getWebServerIndexUrl() {
        return getWebServerUrl() + "/index.html";
    }

    /** Получить сообщения. */
    public Map<String, String> getMessages() {
        // Provider messages are added after the base ones, so a key present in both takes the
        // provider's text; a failure while asking the provider goes to ExceptionHelper, and the
        // base messages are still returned.
        Map<String, String> messages = MessageText.getMessages();
        try {
            IProviderPlugin providerPlugin = AzureusCoreImpl.getSingleton().getProviderPlugin();
            if (providerPlugin != null) {
                messages.putAll(providerPlugin.getMessages());
            }
        } catch (Throwable e) {
            ExceptionHelper.handleThrowable(e);
        }
        return messages;
    }

    /** Получить список кодов языков. */
    public String getLanguages() {
        return MessageText.getLanguages();
    }

    /** Поменять язык. */
    public void changeLocale(String languageCode) {
        MessageText.changeLocale(languageCode, false);
    }

    /**
     * Returns a one-element list with the page text as written, or an empty list when an
     * IOException occurs before the text is complete; getZonaUrl adds this list to BUFFERS, so an
     * empty result leaves copying to be tried again.
     */
    private static List<String> copyHtml(boolean isEmulator, String pageName,
            Set<File> copiedFiles, Map<String, String> resourceCache) {
        List<String> result = new ArrayList<String>(1);
        File htmlDir;
        // If getHtmlDir throws anything but ThreadDeath, the "html" folder from
        // FileUtil.getUserFile is used instead; ThreadDeath is rethrown so a stopped thread still
        // ends.
        try {
            htmlDir = ZonaBrowser.getHtmlDir();
        } catch (Throwable e) {
            if (e instanceof ThreadDeath) {
                throw (ThreadDeath) e;
            }
            htmlDir = FileUtil.getUserFile("html");
        }
        BufferedReader reader = null;
        try {
            StringBuffer sb = new StringBuffer();
            FileUtil.mkdirs(htmlDir);
            URL page = HtmlUIPlugin.class.getResource(RU_ZONA_HTML + pageName);
            // The page is read twice: once by parseEncoding to find its charset, then here in that
            // charset, which is also used to write the copy.
            String encoding = parseEncoding(page);
            reader = ZonaBrowser.getReader(page, encoding);
            String s;
            boolean emulatorPending = isEmulator;
            while ((s = reader.readLine()) != null) {
                // Lines are trimmed and appended with no separator, so the written page is a
                // single line.
                String line = s.trim();
                // result stays empty until the loop ends, so every line is tested; the patterns
                // are tried in array order, the first match wins, and its group 1 is the
                // referenced path.
                if (result.size() == 0) for (int i = 0; i < ZonaBrowser.PATTERNS.length; i ++) {
                    Pattern pattern = ZonaBrowser.PATTERNS[i];
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        String match = matcher.group(1);
                        // For the pattern at index 1, emulator.js references are dropped unless
                        // emulator mode still has the script pending. emulatorPending goes false
                        // after the first insertion, so any later emulator.js line is dropped too.
                        if (i == 1) {
                            if (!emulatorPending && match.equals(JS_EMULATOR_JS)) {
                                line = null;
                            }
                            // emulator script is inserted before the first non-jquery script
                            if (emulatorPending && !match.contains("jquery")) {
                                sb.append(line.replace(match, JS_EMULATOR_JS));
                                ZonaBrowser.copyResource(JS_EMULATOR_JS, page, htmlDir, copiedFiles, "UTF8",
                                        resourceCache);
                                emulatorPending = false;
                            }
                        }
                        if (line != null) {
                            // Copies the referenced file using the copiedFiles set and
                            // resourceCache passed in, which are shared with the other copies made
                            // in the same getZonaUrl run.
                            ZonaBrowser.copyResource(match, page, htmlDir, copiedFiles, "UTF8",
                                    resourceCache);
                        }
                        break;
                    }
                }
                if (line != null) {
                    sb.append(line);
                }
            }
            result.add(sb.toString());
            // The copy keeps the page's own file name, for example index.html, directly inside
            // htmlDir.
            File outFile = new File(htmlDir, new File(page.getFile()).getName());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile), encoding));
            try {
                writer.write(sb.toString());
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The page is closed also when reading it or copying a resource fails.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Получить УРЛ index.html для первой загрузки.
     * Копирует ресурсы (html, css, js ...).
     * @return УРЛ index.html.
     * @throws java.net.MalformedURLException может выброситься.
     */
    public static String getZonaUrl(boolean isEmulator, Map<String, String> resourceCache)
        throws MalformedURLException {
        // htmlDir is resolved on every call because the returned URL is built from it, even when
        // copying is skipped.
        File htmlDir;
        try {
            htmlDir = ZonaBrowser.getHtmlDir();
        } catch (Throwable e) {
            if (e instanceof ThreadDeath) {
                throw (ThreadDeath) e;
            }
            htmlDir = FileUtil.getUserFile("html");
        }
        try {
            // Double-checked lock: the copying runs only until BUFFERS gets filled. isEmulator and
            // resourceCache matter only for the call that fills it. BUFFERS is a synchronized list,
            // so the first check waits while another call holds it to copy.
            if (BUFFERS.isEmpty()) {
                synchronized (BUFFERS) {
                    if (BUFFERS.isEmpty()) {
                        Set<File> copiedFiles = new HashSet<File>();
                        //множество уже скопированных файлов

                        BUFFERS.addAll(copyHtml(isEmulator, "index.html", copiedFiles, resourceCache));
                        copyHtml(isEmulator, "notification.html", copiedFiles, resourceCache);
                        
                        URL indexHtml = HtmlUIPlugin.class.getResource(RU_ZONA_HTML + "index.html");
                        // Provider resources are copied after both pages; a provider failure is
                        // reported but does not stop the copies that follow.
                        IProviderPlugin providerPlugin = AzureusCoreImpl.getSingleton().getProviderPlugin();
                        if (providerPlugin != null) try {
                            providerPlugin.copyResources();
                        } catch (Throwable e) {
                            ExceptionHelper.handleThrowable(e);
                        }
                        
                        // Each cover placeholder stores whatever copyResource returns for its
                        // image.
                        ZonaBrowser.NO_COVER.setValue(ZonaBrowser.copyResource("images/top-page/nocover.jpg", indexHtml,
                                htmlDir, copiedFiles, "UTF8", resourceCache));
                        ZonaBrowser.NO_COVER_MUSIC.setValue(ZonaBrowser.copyResource("images/player/music-no-cover.png",
                                indexHtml, htmlDir, copiedFiles, "UTF8", resourceCache));
                        ZonaBrowser.copyResource("skins/standard/skin.css", indexHtml, htmlDir, copiedFiles, "UTF8",
                                resourceCache);
                        ZonaBrowser.copyResource("vk.html", indexHtml, htmlDir, copiedFiles, "UTF8", resourceCache);
                        System.err.println("IMAGES_COUNT=" + ZonaBrowser.IMAGES_COUNT);
                        URL firebugLicense = HtmlUIPlugin.class
                                .getResource(RU_ZONA_HTML + "js/firebug-lite/license.txt");
                        // The firebug-lite folder is copied whole only when it is loaded through a
                        // file URL from a plain directory that exists.
                        if (firebugLicense != null && firebugLicense.getProtocol().equals("file")) {
                            File firebugDir = new File(firebugLicense.getFile()).getParentFile();
                            if (firebugDir.exists()) {
                                FileHelper.copyDirectory(firebugDir,
                                        new File(htmlDir, "js/firebug-lite"));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The result always points at index.html in htmlDir, whether or not it was copied during
        // this call.
        return ZonaBrowser.toString((new File(htmlDir, "index.html")).toURI().toURL());
    }

    /**
     * Получить УРЛ для нотификаций.
     *
     * @return УРЛ для нотификаций.
     * @throws java.net.MalformedURLException может выброситься.
     */
    public static String getNotificationsUrl() throws MalformedURLException {
        // No copying happens here; notification.html is in htmlDir only after getZonaUrl has run
        // copyHtml for it.
        File htmlDir;
        try {
            htmlDir = ZonaBrowser.getHtmlDir();
        } catch (Throwable e) {
            if (e instanceof ThreadDeath) {
                throw (ThreadDeath) e;
            }
            htmlDir = FileUtil.getUserFile("html");
        }
        return ZonaBrowser.toString((new File(htmlDir, "notification.html")).toURI().toURL());
    }

    /**
     * Выяснить кодировку зоновских файлов.
     *
     * @return кодировку зоновских файлов.
     * @throws IOException может выброситься.
     */
    public static String parseEncoding(URL resource) throws IOException {
        // The file is first read in the platform default charset, which is only used to find the
        // meta tag.
        BufferedReader reader = ZonaBrowser.getReader(resource, Charset.defaultCharset().name());
        String zonaEncoding = null;
        String currentLine;
        while ((currentLine = reader.readLine()) != null) {
            String s = currentLine.trim();
            Matcher matcher = CONTENT_TYPE_PATTERN.matcher(s);
            // Only the first matching tag counts; for example, a tag with charset=windows-1251
            // gives windows-1251.
            if (matcher.find()) {
                zonaEncoding = matcher.group(1);
                break;
            }
        }
        reader.close();
        // When no tag matches or the captured charset is empty, "UTF8" is returned.
        return !StringHelper.isEmpty(zonaEncoding) ? zonaEncoding : "UTF8";
    }
}
