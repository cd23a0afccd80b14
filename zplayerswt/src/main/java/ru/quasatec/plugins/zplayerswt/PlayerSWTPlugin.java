/*
 * Plugs an SWT player into the host application. When the plugin is initialized, it registers
 * itself with the ZonaBrowser singleton as a player creator. From then on, each createPlayer call
 * builds a new Player inside the given Composite with the supplied options.
 */
package ru.quasatec.plugins.zplayerswt;

import com.aelitis.azureus.ui.html.zona.ZonaBrowser;

import org.eclipse.swt.widgets.Composite;
import org.gudy.azureus2.plugins.Plugin;
import org.gudy.azureus2.plugins.PluginException;
import org.gudy.azureus2.plugins.PluginInterface;

import ru.quasatec.player.PlayerOptions;
import ru.quasatec.player.swt.IPlayer;
import ru.quasatec.player.swt.IPlayerCreator;
import ru.quasatec.plugins.zplayerswt.swt.Player;

public class PlayerSWTPlugin implements Plugin, IPlayerCreator {

    public void initialize(PluginInterface pluginInterface) throws PluginException {
        ZonaBrowser.getInstance().registerPlayerCreator(this);
    }

    /**
     * A new Player is built on every call, so callers own each instance they receive.
     */
    public IPlayer createPlayer(Composite parent, PlayerOptions opts) {
        return new Player(parent, opts);
    }

}
