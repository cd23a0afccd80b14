package ru.quasatec.plugins.zmplayer;

import java.io.File;

import org.gudy.azureus2.plugins.Plugin;
import org.gudy.azureus2.plugins.PluginException;
import org.gudy.azureus2.plugins.PluginInterface;

import ru.quasatec.player.swt.Utils;

/**
 * Starts the player: its mplayer binary lies in the plugin's folder.
 */
public class MPlayerPlugin implements Plugin {

    public void initialize(PluginInterface pluginInterface) throws PluginException {
        MPlayer.initialize(new File(pluginInterface.getPluginDirectoryName(), Utils.isWindows() ? "mplayer.exe" : "mplayer"));
    }
}
