package ru.quasatec.player.swt;

import org.eclipse.swt.widgets.Composite;

import ru.quasatec.player.PlayerOptions;

/**
 * Stand-in for the host's player API: builds player views.
 */
public interface IPlayerCreator {

    IPlayer createPlayer(Composite parent, PlayerOptions options);
}
