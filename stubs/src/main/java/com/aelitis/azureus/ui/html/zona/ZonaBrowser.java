package com.aelitis.azureus.ui.html.zona;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.gudy.azureus2.core3.util.FileUtil;

import com.aelitis.azureus.core.messenger.browser.BrowserMessage;
import com.aelitis.azureus.core.messenger.browser.BrowserMessageListener;
import com.aelitis.azureus.ui.swt.shells.main.MainWindow;

import ru.quasatec.player.swt.IPlayer;
import ru.quasatec.player.swt.IPlayerCreator;

/**
 * Stand-in for the host's browser: it has no page view, so it prints the URL it is given; it copies
 * the pages' resources into the host's html folder, and knows the host's player.
 */
public class ZonaBrowser {

    /** Tried in order on a page line; group 1 is the resource: stylesheet, script, image. */
    public static final Pattern[] PATTERNS = {
        Pattern.compile("<link[^>]*\\shref=\"([^\"]+)\""),
        Pattern.compile("<script[^>]*\\ssrc=\"([^\"]+)\""),
        Pattern.compile("<img[^>]*\\ssrc=\"([^\"]+)\"")
    };
    public static final Value NO_COVER = new Value();
    public static final Value NO_COVER_MUSIC = new Value();
    public static int IMAGES_COUNT;

    private static ZonaBrowser instance;

    private volatile IPlayerCreator playerCreator;
    private volatile IPlayer videoPlayer;

    /** The host creates its browser once its window is open. */
    public static synchronized ZonaBrowser create() {
        instance = new ZonaBrowser();
        return instance;
    }

    public static synchronized ZonaBrowser getInstance() {
        if (instance == null) {
            throw new IllegalStateException("the browser is not created yet");
        }
        return instance;
    }

    public void setURL(String url) {
        System.out.println("Browser URL: " + url);
    }

    public void registerPlayerCreator(IPlayerCreator creator) {
        playerCreator = creator;
    }

    public IPlayerCreator getPlayerCreator() {
        return playerCreator;
    }

    public IPlayer getVideoPlayer() {
        return videoPlayer;
    }

    public void setVideoPlayer(IPlayer player) {
        videoPlayer = player;
    }

    /** The host's handler of the player's messages. */
    public BrowserMessageListener getPlayListener() {
        return new BrowserMessageListener() {
            public void handleMessage(BrowserMessage message) {
                MainWindow.handlePlayMessage(message.getOperationId());
            }
        };
    }

    public static File getHtmlDir() {
        return FileUtil.getUserFile("html");
    }

    public static BufferedReader getReader(URL url, String encoding) throws IOException {
        return new BufferedReader(new InputStreamReader(url.openStream(), encoding));
    }

    /**
     * Copies the resource at path, relative to base, to the same path in htmlDir once, and returns
     * the copy's URL.
     */
    public static String copyResource(String path, URL base, File htmlDir, Set<File> copied, String encoding,
            Map<String, String> cache) throws IOException {
        File target = new File(htmlDir, path);
        String url = toString(target.toURI().toURL());
        if (copied.add(target)) {
            target.getParentFile().mkdirs();
            InputStream in = new URL(base, path).openStream();
            try {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                in.close();
            }
            if (path.matches("(?i).*\\.(png|jpe?g|gif)")) {
                IMAGES_COUNT++;
            }
            if (cache != null) {
                cache.put(path, url);
            }
        }
        return url;
    }

    public static String toString(URL url) {
        return url.toExternalForm();
    }

    /** A text the host's pages read. */
    public static class Value {

        private volatile String value;

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
