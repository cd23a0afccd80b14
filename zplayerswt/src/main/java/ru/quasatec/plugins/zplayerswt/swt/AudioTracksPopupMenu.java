/*
 * Builds a pop-up SWT menu for a shell that lists a media player's audio tracks and subtitles as
 * radio items and opens it at given coordinates. showMenu clears the menu and rebuilds it from the
 * IMediaPlayer on every call. It uses PlayerUtil.switchLanguage to decide which item starts
 * checked and attaches listeners that send the chosen track back to the player. addRadioItem
 * builds each label from a MessageText key, and getVisibleId renumbers zero-based ids. After
 * dispose the menu reference is null and isDisposed reports true.
 */
package ru.quasatec.plugins.zplayerswt.swt;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.quasatec.i18n.MessageText;
import ru.quasatec.player.IMediaPlayer;
import ru.quasatec.player.Language;
import ru.quasatec.player.LanguageSource;
import ru.quasatec.utils.PlayerUtil;

/**
 * Класс, создающий и управляющий всплывающим меню
 * для выбора аудио дорожек и субтитров.
 *
 */
public class AudioTracksPopupMenu {

    private static final Logger LOG = LoggerFactory.getLogger(AudioTracksPopupMenu.class);

    /**
     * Message keys resolved through MessageText; track items pass three variables (visible id,
     * title, bracketed language), while the subtitles-off item passes none.
     */
    private static final String SUBTITLES_NAME = "zplayer.menu.subtitles.name";
    private static final String SUBTITLES_OFF = "zplayer.menu.subtitles.hide";
    private static final String AUDIO_TRACK = "zplayer.menu.audioTrackNo";

    private Menu menu;
    private String activeId;
    private String activeSubtitleId;
    private Shell shell;
    private Listener rightClickListener;

    /**
     * Assigning the menu through setMenu also makes SWT open it on a right-click in the shell,
     * independently of showMenu.
     */
    public AudioTracksPopupMenu(Shell parent) {
        shell = parent;
        activeId = "0";
        menu = new Menu(shell, SWT.POP_UP);
        shell.setMenu(menu);
    }

    /**
     * x and y go to Menu.setLocation, which SWT treats as display coordinates; the menu opens only
     * if there are at least two audio tracks or at least one subtitle.
     */
    public void showMenu(IMediaPlayer mediaPlayer, int x, int y) {
        //Удаляю все пункты меню
        // Items are rebuilt on every call, so the menu always matches the player's current tracks.
        for (MenuItem menuItem : menu.getItems()) {
            menuItem.dispose();
        }
        //audio
        Language[] audios = mediaPlayer.getAudioTracks();
        boolean hasAudios = false;
        // A single audio track gets no entries because there is nothing to switch to.
        if (audios.length > 1) {
            activeId = mediaPlayer.getActiveAudioTrackId();
            LOG.debug("AUDIO MENU IN: "+activeId);
            // If switchLanguage throws, including a linkage error, the failure is only logged and
            // the first track stays checked.
            Language selected = audios[0];
            try {
                selected = PlayerUtil.switchLanguage(activeId, audios, PlayerUtil.LanguageType.AUDIO);
            } catch (NoSuchMethodError nse) {
                LOG.error("not found method addMusicContent()", nse);
            } catch (Throwable th) {
                th.printStackTrace();
            }
            LOG.debug("audios: "+Arrays.toString(audios));
            LOG.debug("AUDIO MENU SET: "+selected);

            hasAudios = true;
            // A one-element array lets getVisibleId carry the shift from item to item; a fresh
            // array per list keeps audio and subtitle numbering independent.
            int[] idShift = new int[]{0};
            for (final Language audio : audios) {
                addRadioItem(menu, AUDIO_TRACK, idShift, audio, selected.equals(audio), new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        MenuItem mi = (MenuItem) e.widget;
                        // SWT fires selection events on the radio item being unchecked as well as
                        // the one being checked, so only the newly checked item acts.
                        if(mi.getSelection()) {
                            activeId = (String)mi.getData("id");
                            mediaPlayer.setAudioTrack(audio);
                        }
                    }
                });
            }
        }
        //subtitles
        Language[] subs = mediaPlayer.getSubtitles();
        boolean hasSubs = subs.length > 0;
        if (hasSubs) {
            // The separator is added only when audio items come before the subtitles.
            if (hasAudios) {
                new MenuItem(menu, SWT.SEPARATOR);
            }
            activeSubtitleId = mediaPlayer.getActiveSubtitleId();
            LOG.debug("SUB MENU IN (active): "+activeSubtitleId);
            Language selected = null;
            try {
                // A null active id skips the lookup, so the off item ends up checked.
                selected = activeSubtitleId == null ? null : PlayerUtil.switchLanguage(activeSubtitleId, subs, PlayerUtil.LanguageType.SUBTITLE);
            } catch (NoSuchMethodError nse) {
                LOG.error("not found method addMusicContent()", nse);
            } catch (Throwable th) {
                th.printStackTrace();
            }
            LOG.debug("subs: "+Arrays.toString(subs));
            LOG.debug("SUB MENU SET: "+selected);

            int[] idShift = new int[]{0};
            for (final Language subtitle : subs) {
                addRadioItem(menu, SUBTITLES_NAME, idShift, subtitle, activeSubtitleId != null 
                                            && selected != null && selected.equals(subtitle), new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        MenuItem mi = (MenuItem) e.getSource();
                        if(mi.getSelection()) {
                            mediaPlayer.setSubtitles(subtitle, true);
                        }
                    }
                });
            }
            // The off item passes no idShift and no track, so its label is the bare SUBTITLES_OFF
            // text and it carries no "id" data.
            addRadioItem(menu, SUBTITLES_OFF, null, null, activeSubtitleId == null || selected == null, new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    MenuItem mi = (MenuItem) e.getSource();
                    if(mi.getSelection()) {
                        // Hiding subtitles is requested with a new stream-sourced Language whose
                        // id is "-1", not with one of the listed tracks.
                        mediaPlayer.setSubtitles(new Language(LanguageSource.STREAM, "-1"), true);
                    }
                }
            });
        }

        if (hasAudios || hasSubs) {
            menu.setLocation(x, y);
            menu.setVisible(true);
        }
    }

    public boolean isVisible() {
        return menu.isVisible();
    }

    /**
     * Builds labels such as title "Track" with locale display language "German", giving the
     * variables {visibleId, "Track", "(German)"}. If the title equals the language ignoring case,
     * the language part is emptied, so "English"/"English" shows only the title. The raw id is
     * stored as "id" data.
     */
    private static MenuItem addRadioItem(Menu menu, String nameKey, int[] idShift, Language track, boolean select, SelectionListener listener) {
        MenuItem mi = new MenuItem(menu, SWT.RADIO);
        mi.setSelection(select);
        mi.addSelectionListener(listener);
        String[] variables = null;
        if (track != null) {
            String language = track.getLanguage() == null ? "" : track.getLanguage().getDisplayLanguage(MessageText.getCurrentLocale());
            String title = track.getName() == null ? "" : track.getName().trim();
            if (title.equalsIgnoreCase(language)) {
                language = "";
            }
            if (language.length() > 0) {
                language = "(" + language + ")";
            }
            String id = track.getId();
            variables = new String[]{getVisibleId(id, idShift), title, language};
            mi.setData("id", id);
        }
        mi.setText(MessageText.getString(nameKey, variables));
        return mi;
    }

    // Once a zero-based id is seen, shifts this and all following ids by one
    private static String getVisibleId(String id, int[] idShift) {
        try {
            int value = Integer.parseInt(id);
            if (value == 0) {
                idShift[0] = 1;
            }
            if (idShift[0] != 0) {
                id = Integer.toString(value + idShift[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Items are disposed before the menu, and the menu is nulled so that isDisposed returns true.
     * A second call skips the menu part.
     */
    public void dispose() {
        if (menu != null) {
            MenuItem[] subItems = menu.getItems();
            for (int i = 0; i < subItems.length; i++) {
                subItems[i].dispose();
            }
            menu.dispose();
            menu = null;
        }
        activeId = null;
        shell = null;
    }

    /**
     * Also true when SWT has disposed the menu on its own, for example together with its shell.
     */
    public boolean isDisposed() {
        return menu == null || menu.isDisposed();
    }
}
