package com.aelitis.azureus.ui.swt.shells.main;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.gudy.azureus2.core3.util.FileUtil;
import org.gudy.azureus2.plugins.Plugin;
import org.gudy.azureus2.plugins.PluginInterface;

import com.aelitis.azureus.core.impl.AzureusCoreImpl;
import com.aelitis.azureus.ui.html.zona.ZonaBrowser;

/**
 * Stand-in for the host program's window, and its start: opens the window, creates the browser,
 * loads the plugins named by the plugin.properties resources on the class path, and on close stops
 * the core.
 */
public class MainWindow {

    public static void main(String[] args) throws Exception {
        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setText("Plugin host");
        shell.setLayout(new FillLayout());
        shell.setSize(960, 600);
        shell.open();
        ZonaBrowser.create(shell);
        loadPlugins();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        AzureusCoreImpl.getSingleton().stop();
        display.dispose();
    }

    /** Each plugin's folder is plugins/<id> in the host's user folder. */
    public static void loadPlugins() throws Exception {
        Enumeration<URL> resources = MainWindow.class.getClassLoader().getResources("plugin.properties");
        while (resources.hasMoreElements()) {
            Properties properties = new Properties();
            InputStream in = resources.nextElement().openStream();
            try {
                properties.load(in);
            } finally {
                in.close();
            }
            String id = properties.getProperty("plugin.id");
            if (id == null) {
                // another library's plugin.properties (the SWT jar has one)
                continue;
            }
            Plugin plugin = (Plugin) Class.forName(properties.getProperty("plugin.class")).getDeclaredConstructor().newInstance();
            PluginInterface pluginInterface = new PluginInterface(FileUtil.getUserFile("plugins/" + id), plugin);
            AzureusCoreImpl.getSingleton().getPluginManager().register(id, pluginInterface);
            plugin.initialize(pluginInterface);
        }
    }
}
