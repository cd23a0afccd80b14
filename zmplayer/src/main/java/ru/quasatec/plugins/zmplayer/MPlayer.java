/*
 * Runs an external mplayer process in slave mode inside an SWT composite and turns its text output
 * into player events. play() builds the command line, starts the process and three threads.
 * Commands from sendCommand() go into a shared queue, and a writer thread sends them to mplayer's
 * input, one semaphore permit per command. Output lines go into the `output` list, which the
 * parser thread started by the constructor hands to parseOutput(). That method updates position,
 * duration, resolution and the audio and subtitle track lists, and reports each change to the
 * single registered listener of each kind. initialize() must set the binary before play(), and
 * stop() ends the process and the writer.
 */
package ru.quasatec.plugins.zmplayer;

import com.aelitis.azureus.core.AzureusCoreFactory;
import com.aelitis.azureus.core.messenger.browser.BrowserMessage;
import com.aelitis.azureus.ui.html.zona.ZonaBrowser;
import com.aelitis.azureus.ui.swt.shells.main.MainWindow;
import com.aelitis.azureus.util.PlayUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.gudy.azureus2.core3.config.COConfigurationManager;
import org.gudy.azureus2.core3.util.AESemaphore;
import org.gudy.azureus2.core3.util.Debug;
import org.gudy.azureus2.core3.util.ShellUtilityFinder;
import org.gudy.azureus2.core3.util.SimpleTimer;
import org.gudy.azureus2.core3.util.SystemTime;
import org.gudy.azureus2.core3.util.TimerEvent;
import org.gudy.azureus2.core3.util.TimerEventPerformer;
import org.gudy.azureus2.plugins.PluginInterface;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.megamakc.bencoder.ByteFormatter;
import ru.megamakc.core.utils.ExceptionHelper;
import ru.megamakc.core.utils.StringHelper;
import ru.quasatec.i18n.MessageText;
import ru.quasatec.platform.PlatformManager;
import ru.quasatec.platform.PlatformManagerCapabilities;
import ru.quasatec.platform.PlatformManagerFactory;
import ru.quasatec.player.ActivityListener;
import ru.quasatec.player.IBufferingListener;
import ru.quasatec.player.IMediaPlayer;
import ru.quasatec.player.Language;
import ru.quasatec.player.LanguageSource;
import ru.quasatec.player.MediaPlaybackState;
import ru.quasatec.player.MetaDataListener;
import ru.quasatec.player.PlayerOptions;
import ru.quasatec.player.PositionListener;
import ru.quasatec.player.StartOnlineListener;
import ru.quasatec.player.StateListener;
import ru.quasatec.player.VolumeListener;
import ru.quasatec.player.swt.Utils;
import ru.quasatec.utils.ExternalResourceManager;
import ru.quasatec.utils.PlayerUtil;
import ru.quasatec.utils.ProcessUtil;

public class MPlayer implements IMediaPlayer {
  /**
   * LOG_WRITE records every command written to the process. LOG_READ records output lines, except
   * the frequent "A:" status lines. LOG_ERR records lines read from the error stream.
   */
  private static final Logger LOG = LoggerFactory.getLogger(MPlayer.class);
  private static final Logger LOG_WRITE = LoggerFactory.getLogger("WRITE_MPLAYER");
  private static final Logger LOG_READ = LoggerFactory.getLogger("READ_MPLAYER");
  private static final Logger LOG_ERR = LoggerFactory.getLogger("ERR_MPLAYER");

  /**
   * Set by initialize(); play() and getFont() dereference it, so initialize must run before the
   * first play.
   */
  private static File BINARY_PATH;
  /**
   * Extra gain in dB at full volume: setVolume(100) adds a filter of (10 / 50) * 50 = 10 dB.
   */
  private static double VOLUME_BOOST_DB = 10;

  /**
   * Milliseconds of "sleep" queued when unmuting while paused; the writer thread waits this long
   * before writing that command.
   */
  private final static int MUTE_SLEEP = 300;
  /**
   * Passed as -cache-min and used as the divisor for "Cache fill" percentages, so a fill of 10.00%
   * is reported as 50.
   */
  private final static int CACHE_MIN = 20;

  /**
   * Prefixes of replies to get_property and get_* commands; the ID_ prefixes below are lines
   * printed by -identify.
   */
  private final static String ANS_LENGTH = "ANS_LENGTH=";
  private final static String ANS_POSITION = "ANS_TIME_POSITION=";
  private final static String ANS_PERCENT = "ANS_PERCENT_POSITION=";
  private final static String ANS_VOLUME = "ANS_VOLUME=";
  private final static String ANS_SUB = "ANS_SUB=";
  private final static String ANS_SWITCH_AUDIO = "ANS_SWITCH_AUDIO=";
  private final static String ANS_WIDTH = "ANS_WIDTH=";
  private final static String ANS_HEIGHT = "ANS_HEIGHT=";
  private final static String ANS_ASPECT = "ANS_ASPECT=";
  private final static String ID_VIDEO_WIDTH = "ID_VIDEO_WIDTH=";
  private final static String ID_VIDEO_HEIGHT = "ID_VIDEO_HEIGHT=";
  private final static String ID_VIDEO_ASPECT = "ID_VIDEO_ASPECT=";
  private final static String ID_AUDIO_ID = "ID_AUDIO_ID=";
  private final static String ID_SUBTITLE_ID = "ID_SUBTITLE_ID=";
  private final static String ID_AUDIO_TRACK = "ID_AUDIO_TRACK=";
  private final static String ID_SUBTITLE_TRACK = "ID_SUBTITLE_TRACK=";
  private final static String ID_FILE_SUB_ID = "ID_FILE_SUB_ID=";
  private final static String ID_FILE_SUB_FILENAME = "ID_FILE_SUB_FILENAME=";
  private final static String ID_EXIT = "ID_EXIT=";
  private final static String ID_SIGNAL = "ID_SIGNAL=";
  private final static String CACHE_FILL = "Cache fill:";

  /**
   * Status-line patterns. The video form captures the V: time and must be tried first, because the
   * audio form also matches lines that carry a V: part.
   */
  private final static Pattern v_timeInfo = Pattern.compile("A:\\s*[0-9\\.]+ V:\\s*([0-9\\.]*) .*");
  private final static Pattern a_timeInfo = Pattern.compile("A:\\s*([0-9\\.]+) .*");

  /**
   * Case-insensitive, whole-name match for a ".sub" (vobsub) file name, used with String.matches.
   */
  private final static String SUBTITLE_EXT_SUB = "(?i).*\\.sub$";
  /**
   * A file name containing this pattern marks the playback as an advert, and handleEndError() then
   * does not restart it.
   */
  private final static Pattern ADVERT = Pattern.compile("admulti\\.com");

  /**
   * Seconds added to the position saved on an early end: a stop at 300 s is saved as 325.
   */
  private static final double OFFSET_POSITION_TIME = 25.;
  private boolean advert;

  /**
   * Volatile because play() assigns it while stop() and killProcesses() may read it from other
   * threads.
   */
  private volatile Process mPlayerProcess;

  private MetaDataListener metaDataListener;
  private StateListener stateListener;
  private VolumeListener volumeListener;
  private PositionListener positionListener;
  private ActivityListener activityListener;
  private IBufferingListener bufferingListener;
  private StartOnlineListener startOnlineListener;

  /**
   * Set once the video resolution has been reported for the current play; parseResolution()
   * reports at most once per play.
   */
  private boolean resolutionReported = false;
  /**
   * Video width from ANS_WIDTH, or from ID_VIDEO_WIDTH while still 0; it is paired with the next
   * height line.
   */
  private int width = 0;
  /**
   * Aspect from ANS_ASPECT; 0 until reported, and parseResolution() waits for it before using
   * ID_VIDEO_HEIGHT.
   */
  private float aspect;


  private MediaPlaybackState currentState;

  /**
   * Lines waiting for the parser. The reader threads add to it, and the parser thread takes from
   * it. Both sides synchronize on the list itself, and adding calls notifyAll.
   */
  private List<String> output = new LinkedList<String>();
  /**
   * Takes one line under the list's lock and parses it after releasing the lock, so readers are
   * never blocked while a line is parsed. A failure on one line is logged and the loop goes on
   * with the next.
   */
  private Thread outputParser = new Thread("MPlayer output parser") {
    @Override
    public void run() {
      try {
        while (!disposed) {
          String output_s = null;
          synchronized (output) {
            if (!output.isEmpty()) {
              output_s = output.remove(0);
            } else {
              // wait() releases the lock until consume() adds a line and calls notifyAll; the loop
              // then checks the list again.
              output.wait();
            }
          }

          if (output_s != null) {
            try {
              parseOutput(output_s);
              // With the DontParsePlayerOutput system property set, the thread ends after the
              // first length reply and later output is no longer parsed.
              if (DontParsePlayerOutput && output_s.startsWith(ANS_LENGTH)) {
                break;
              }
            } catch (Throwable e) {
              System.err.println("ERROR: " + output_s);
              ExceptionHelper.handleThrowable(e);
            }
          }
        }
      } catch (Throwable e) {
        Debug.out(e);
      }
    }
  };

  private volatile boolean disposed = false;
  /**
   * Read once from the JVM system property of the same name, for example
   * -DDontParsePlayerOutput=true.
   */
  private static final boolean DontParsePlayerOutput = Boolean.getBoolean("DontParsePlayerOutput");

  /**
   * True while a seek is in flight; further setPosition() calls are parked in nextSeek until it
   * ends.
   */
  private boolean isSeeking;
  /**
   * Absolute target of the seek in flight, compared with the times reported by the player.
   */
  private double seekingTo;
  /**
   * Monotonic time at which the writer wrote the last seek, and -1 until then or after the seek
   * ends. positioned() ignores status lines while it is -1.
   */
  private volatile long seekingSendTime; // monotonous
  /**
   * Latest position asked for during a seek, or -1 for none; positionedImpl() replays it when the
   * current seek ends.
   */
  private double nextSeek = -1.0;

  /**
   * True while a track block from -identify is open. `language` holds the track being built, and
   * isAudioTrack decides whether it goes to audioTracks or subtitles.
   */
  private boolean parsingLanguage;
  private boolean isAudioTrack;

  private Language language;
  private List<Language> audioTracks;
  List<Language> subtitles;

  private String activeAudioTrackId = "0";
  private LanguageSource activeSubtitleSource = null;
  private String activeSubtitleId = null;
  Language selectedSubtitle = null;
  private Language selectedAudioTrack;
  private boolean isAudioFile = false;

  /**
   * When set, the next track block that closes is selected at once through setSubtitles(), and the
   * flag is cleared.
   */
  private volatile boolean activateNextSubtitleLoaded = false;

  /**
   * Lifecycle flags, guarded by this object's monitor. starting covers process launch in play().
   * stop_pending records a stop() that arrives during launch. stopped makes sendCommand() drop
   * commands.
   */
  private boolean starting;
  private boolean started;
  private boolean stop_pending;
  private boolean stopped;
  private boolean paused;
  private boolean closed;
  private int restartTries = 0;
  /**
   * One entry per sendCommand() call, matched by one permit on command_sem. play() replaces both,
   * so commands from an earlier process are not sent to a new one.
   */
  private List<String> commands = new LinkedList<String>();
  private AESemaphore command_sem = new AESemaphore("PLAYER:C");
  private Composite playerContainer;
  private Composite outerPlayerFrame;
  private MPlayerRendererCanvas rendererFrame;

  AspectRatioData aspectRatioData;

  PlayerOptions options;

  private boolean firstLengthReceived = false;

  /**
   * Redraw window used by doRedraw(): redrawing is true while its timer runs, and the other two
   * are monotonic times.
   */
  private boolean redrawing;
  private long redraw_completion;
  private long redraw_last_frame;

  /**
   * Pause verification. Each pause or resume takes a new change id, so older timers stop.
   * pause_reported and its time come from the ID_PAUSED lines seen in the output.
   */
  private int pause_change_id_next;
  private boolean pause_reported;
  private long pause_reported_time = -1;

  /**
   * Milliseconds of sleep commands still queued; the writer subtracts each sleep once it has
   * waited, and pause checks are delayed by this amount.
   */
  private int pending_sleeps;

  /**
   * Nesting count of mute requests; the player stays muted while it is above 0.
   */
  private int mute_count;

  /**
   * Last value from an ANS_VOLUME reply, on the player's own scale.
   */
  private int currentVolume;
  private double currentPosition;
  private double duration;
  private String mrl;
  private boolean online;
  /**
   * Vobsub base path to pass as -vobsub on the next play(). loadedSubtitleSubPath is the one the
   * running process was started with.
   */
  private String activeSubtitleSubPath;
  private String loadedSubtitleSubPath;
  /**
   * Set by handleEndError() when it restarts playback, so the end-of-file line does not report
   * Closed.
   */
  private boolean restart;
  /**
   * Monitor on which the thread started by restartPlay() waits; playback start, Closed and Failed
   * notify it.
   */
  private Object lockOpenPlayerRestart = new Object();


  public static void initialize(File file) {
    BINARY_PATH = file;
  }

  /**
   * The parser thread starts with the object and runs as a daemon, so it does not keep the JVM
   * alive.
   */
  public MPlayer() {
    outputParser.setDaemon(true);
    outputParser.start();
  }

  /**
   * Runs on the parser thread for every line. The first chain handles times, state and properties.
   * The second, independent chain handles track blocks and must run for every line, because its
   * last check closes an open block when a line does not belong to it.
   */
  private void parseOutput(String str) {
    boolean inTrackBlock = false;
    Matcher v_info = v_timeInfo.matcher(str);
    Matcher a_info = a_timeInfo.matcher(str);
    if (v_info.matches()) {
      // Parsed as float and widened, so a time such as 12.3 arrives as about 12.300000190734863.
      double time = Float.parseFloat(v_info.group(1));
      positioned(time);
      reportPosition(time);
    } else if (a_info.matches()) {
      double time = Float.parseFloat(a_info.group(1));
      positioned(time);
      reportPosition(time);
    } else if (str.startsWith("VIDEO:")) {
      // Takes the first WIDTHxHEIGHT in the line: "VIDEO: ... 1280x720 ..." gives 1280 / 720 ≈
      // 1.78 as the layout aspect.
      Matcher matcher = Pattern.compile(".*?([0-9]+)x([0-9]+).*?").matcher(str);
      if (matcher.matches()) {
        setAspectRatio(Integer.parseInt(matcher.group(1)) / (float) Integer.parseInt(matcher.group(2)));
      }
    } else if (str.startsWith("Starting playback...")) {
      // subtitles is created by play(), so this line is only handled after play() has run.
      if (!subtitles.isEmpty() && metaDataListener != null) {
        metaDataListener.foundSubtitle(subtitles.get(0));
      }
      stateListener.stateChanged(MediaPlaybackState.Playing);

      // Wakes the thread in restartPlay() that waits to reopen the player view.
      synchronized (lockOpenPlayerRestart) {
        lockOpenPlayerRestart.notifyAll();
      }

      // The process starts with -volume 0, so the requested volume and the saved mute setting are
      // applied only once playback has begun.
      if (options != null)
        this.setVolume(options.getVolume());

      try {
        if (COConfigurationManager.getBooleanParameter("Player mute setting"))
          this.mute(true);
      } catch (Throwable e) {
        ExceptionHelper.handleThrowable(e);
      }
      // Queues the property queries whose ANS_ replies are handled further down, including the
      // length reply that triggers the start seek.
      initialized();
      reportBuffering(100);
      reportNewState(MediaPlaybackState.Playing);
      if (online && startOnlineListener != null) {
        try {
          startOnlineListener.startSuccess(mrl);
        } catch (Throwable e) {
          ExceptionHelper.handleThrowable(e);
        }
      }

    } else if (str.startsWith("Exiting... (End of file)")) {
      // handleEndError() may start a restart and set `restart`, in which case Closed is not
      // reported for this end.
      handleEndError(advert);
      if (!restart)
        reportNewState(MediaPlaybackState.Closed);
      if (online && startOnlineListener != null) {
        try {
          startOnlineListener.startFail(mrl);
        } catch (Throwable e) {
          ExceptionHelper.handleThrowable(e);
        }
      }
    } else if (str.startsWith(ANS_POSITION)) {
      try {
        double time = Double.parseDouble(str.substring(ANS_POSITION.length()));
        // A position reply ends any seek in flight straight away, unlike status lines, which go
        // through the tolerance checks in positioned().
        positionedImpl(time);
        reportPosition(time);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (str.startsWith(ANS_PERCENT)) {
      //do nothing;
    } else if (str.startsWith(ANS_LENGTH)) {

      try {
        double time = Double.parseDouble(str.substring(ANS_LENGTH.length()));
        // The start position is applied only for the first length reply of a play. It must be
        // positive, below 99% of the length and more than 20 s before the end: for a length of
        // 3600, a start at 1200 seeks, while a start at 3590 does not.
        if (!firstLengthReceived) {
          firstLengthReceived = true;
          if (options != null) {
            double seekTo = options.getStartPosition();
            if (seekTo > 0 && seekTo < 0.99 * time && seekTo < time - 20)
              setPosition(seekTo);
          }
        }
        reportDuration(time);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (str.startsWith(ANS_VOLUME)) {
      try {
        // Truncated to an int, so a reply of 54.7 is stored as 54.
        int vol = (int) Float.parseFloat(str.substring(ANS_VOLUME.length()));

        reportVolume(vol);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (str.startsWith(ID_VIDEO_ASPECT)) {
      try {
        float aspectRatio = Float.parseFloat(str.substring(ID_VIDEO_ASPECT.length()));
        // Zero or negative aspects are ignored, so a stream without aspect information keeps the
        // layout's current ratio.
        if (aspectRatio > 0)
          setAspectRatio(aspectRatio);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (str.startsWith(ANS_WIDTH)) {
      try {
        // The width from a property reply overwrites the value; ID_VIDEO_WIDTH is used only while
        // the width is still 0.
        width = Integer.parseInt(str.substring(ANS_WIDTH.length()));
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (str.startsWith(ANS_HEIGHT)) {

      try {
        // A height reply reports at once; the ID_VIDEO_HEIGHT form below waits until an aspect is
        // known (actual = true).
        parseResolution(str, false);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (str.startsWith(ID_VIDEO_WIDTH)) {
      try {
        if (width == 0)
          width = Integer.parseInt(str.substring(ID_VIDEO_WIDTH.length()));
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (str.startsWith(ID_VIDEO_HEIGHT)) {
      try {
        parseResolution(str, true);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // This second chain runs for every line regardless of the first; it parses track blocks, and
    // inTrackBlock marks lines that belong to the block being parsed.
    if (str.startsWith(ANS_ASPECT)) {
      try {
        aspect = Float.parseFloat(str.substring(ANS_ASPECT.length()));
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (str.startsWith(ID_AUDIO_ID)) {
      // A new track header first closes any open block, so back-to-back headers each produce one
      // track.
      reportParsingDone();
      try {
        String currentId = str.substring(ID_AUDIO_ID.length());
        language = new Language(LanguageSource.STREAM, currentId);
        parsingLanguage = true;
        isAudioTrack = true;
        inTrackBlock = true;
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (str.startsWith(ID_SUBTITLE_ID)) {
      reportParsingDone();
      try {
        String id = str.substring(ID_SUBTITLE_ID.length());
        language = new Language(LanguageSource.STREAM, id);
        parsingLanguage = true;
        isAudioTrack = false;
        inTrackBlock = true;
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (str.startsWith(ID_FILE_SUB_ID)) {
      reportParsingDone();
      try {
        String rawFileId = str.substring(ID_FILE_SUB_ID.length());
        language = new Language(LanguageSource.FILE, rawFileId);
        parsingLanguage = true;
        isAudioTrack = false;
        inTrackBlock = true;
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (parsingLanguage && str.startsWith(ID_FILE_SUB_FILENAME)) {
      try {
        String name = str.substring(ID_FILE_SUB_FILENAME.length());
        try {
          File file = new File(name);
          language.setSourceInfo(file.getAbsolutePath());
          name = file.getName();
        } catch (Exception e) {
          e.printStackTrace();
        }
        language.setName(name);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (parsingLanguage && (str.startsWith("ID_AID_" + language.getId() + "_NAME=") || str.startsWith("ID_SID_" + language.getId() + "_NAME="))) {
      // "ID_AID_" and "ID_SID_" have the same length, so one substring serves both audio and
      // subtitle name lines.
      String name = str.substring(("ID_AID_" + language.getId() + "_NAME=").length());
      language.setName(name);

      inTrackBlock = true;
    } else if (parsingLanguage && (str.startsWith("ID_AID_" + language.getId() + "_LANG=") || str.startsWith("ID_SID_" + language.getId() + "_LANG="))) {
      String lang = str.substring(("ID_AID_" + language.getId() + "_LANG=").length());
      language.setLanguage(lang);

      inTrackBlock = true;
    } else if (parsingLanguage && (str.startsWith("ID_AID_" + language.getId()) || str.startsWith("ID_SID_" + language.getId()))) {
      inTrackBlock = true;
    } else if (str.startsWith(ID_AUDIO_TRACK)) {
      try {
        String currentId = str.substring(ID_AUDIO_TRACK.length());
        reportAudioTrackChanged(currentId);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (str.startsWith(ID_SUBTITLE_TRACK)) {
      try {
        String currentId = str.substring(ID_SUBTITLE_TRACK.length());
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (str.startsWith(ANS_SUB)) {
      try {
        String newSubId = str.substring(ANS_SUB.length());
        // If the player reports a subtitle id other than the one selected, the selection is sent
        // again after a short pause on the parser thread.
        if (selectedSubtitle != null && !selectedSubtitle.getId().equals(newSubId)) {
          Thread.sleep(50);
          setSubtitles(selectedSubtitle, true);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (str.startsWith(ANS_SWITCH_AUDIO)) {
      try {
        String newAudioId = str.substring(ANS_SWITCH_AUDIO.length());

        reportAudioTrackChanged(newAudioId);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (str.startsWith(CACHE_FILL)) {
      // Needs one or two digits, a point and two decimals before "%": "Cache fill:  5.00% (...)"
      // gives 5.00 / 20 * 100 = 25. A fill above 20% is reported as more than 100.
      Pattern pat = Pattern.compile(".*?(\\d{1,2}\\.\\d{2})%.*");
      Matcher matcher = pat.matcher(str);
      if (matcher.matches()) {
        double b = Double.parseDouble(matcher.group(1));
        reportBuffering(b / CACHE_MIN * 100);
      }
    } else if (str.startsWith("Video: no video") && !isAudioFile) {
      // "no video" for a file not treated as audio is a failure: the process is killed without
      // waiting, and Failed is reported with a codec message.
      MediaPlaybackState.Failed.setDetails(MessageText.getString("zplayer.failed.nocodec"));
      killProcesses(false);
      reportNewState(MediaPlaybackState.Failed);
    } else if (str.startsWith("<vo_direct3d>Reading display capabilities failed")) {
      MediaPlaybackState.Failed.setDetails(MessageText.getString("zplayer.failed.d3dbad"));
      reportNewState(MediaPlaybackState.Failed);
    } else if (str.startsWith(ID_EXIT)) {
      // reportNewState() drops a second Closed, so an exit line after the end-of-file line does
      // not notify twice.
      reportNewState(MediaPlaybackState.Closed);
    } else if (str.startsWith(ID_SIGNAL)) {
      System.err.println("restartOnSignal " + restartTries);
      // Up to three restarts per file resume playback 5 s before the last position: at 62 s,
      // playback restarts at 57, and at 3 s it restarts at 0. The frame's parent is read on the UI
      // thread, and stop and play then run on a new thread so the parser keeps reading. The
      // restartOnSignal option stops play() from resetting the counter.
      if (restartTries < 3) {
        outerPlayerFrame.getDisplay().asyncExec(new Runnable() {
          @Override
          public void run() {
            final Composite playerContainer = outerPlayerFrame.getParent();
            new Thread(new Runnable() {
              @Override
              public void run() {
                if (currentPosition > 0)
                  options.setStartPosition(currentPosition - 5 > 0 ? currentPosition - 5 : 0);
                stop();
                options.setOption("restartOnSignal", true);
                play(mrl, playerContainer, options);
              }
            }, "PlayerThreadRestart-" + mrl).start();

          }
        });
        restartTries++;
      } else {
        MediaPlaybackState.Failed.setDetails(MessageText.getString("zplayer.failed"));
        reportNewState(MediaPlaybackState.Failed);
      }
    }

    // A line that did not mark itself as part of the open block closes it. If a subtitle was
    // awaited, the closed track is selected.
    if (parsingLanguage && !inTrackBlock) {
      Language closedTrack = language;
      reportParsingDone();
      if (activateNextSubtitleLoaded) {
        activateNextSubtitleLoaded = false;
        setSubtitles(closedTrack, true);
      }
    }
  }

  /**
   * Returns a copy as an array; audioTracks is created by play().
   */
  public Language[] getAudioTracks() {
    return audioTracks.toArray(new Language[audioTracks.size()]);
  }

  /**
   * Joins name, id, language and source with ";" through StringHelper.concat; returns null while
   * no track is selected.
   */
  public synchronized String getActiveAudioTrackId() {
    if (selectedAudioTrack == null) return null;
    return StringHelper.concat(Arrays.asList(
      selectedAudioTrack.getName(), selectedAudioTrack.getId(),
      selectedAudioTrack.getLanguage(), selectedAudioTrack.getSource()), ";");
  }

  /**
   * With no track asked for and none selected, audio stream 0 is chosen. Otherwise the first
   * listed track is the default, and PlayerUtil.switchLanguage picks the match. If that throws,
   * the first track stays, and if no tracks are listed the earlier selection is sent again.
   */
  public void setAudioTrack(Language track) {
    synchronized (this) {
      if ((track == null) && (selectedAudioTrack == null)) {
        sendCommand("switch_audio 0");
        LOG.debug("command: switch_audio 0");
        return;
      } else {
        LOG.debug("AUDIO PLAYER IN: " + track);
        if (getAudioTracks().length > 0) {
          selectedAudioTrack = getAudioTracks()[0];
          try {
            selectedAudioTrack = PlayerUtil.switchLanguage(track, getAudioTracks(), PlayerUtil.LanguageType.AUDIO);
          } catch (Throwable e) {
            ExceptionHelper.handleThrowable(e);
          }
          LOG.debug("audios: " + Arrays.toString(getAudioTracks()));
          LOG.debug("AUDIO PLAYER SET: " + selectedAudioTrack);
        }

        if (selectedAudioTrack != null) {
          sendCommand("switch_audio " + selectedAudioTrack.getId());
          LOG.debug("command: switch_audio " + selectedAudioTrack.getId());
        }
      }
    }
  }

  public Language[] getSubtitles() {
    LOG.debug("subtitles: " + subtitles);
    return subtitles.toArray(new Language[subtitles.size()]);
  }

  public synchronized String getActiveSubtitleId() {
    if (selectedSubtitle == null) return null;
    return StringHelper.concat(Arrays.asList(
      selectedSubtitle.getName(), selectedSubtitle.getId(),
      selectedSubtitle.getLanguage(), selectedSubtitle.getSource()), ";");
  }

  /**
   * Does nothing without a platform manager that has the ProcidDllMerged capability. A .sub file
   * is not loaded into the running player: its companion .idx (same short path, extension
   * replaced) is read only to list its streams, since a vobsub is passed at start. Other files are
   * loaded with sub_load and listed.
   */
  public void addExternalSubtitle(String path) {
    if (path == null) return;

    PlatformManager platformManager = getPlatformManager();
    if (platformManager == null) return;

    String shortPath = platformManager.getShortPathName(path);
    if (shortPath.matches(SUBTITLE_EXT_SUB)) {
      String subPath = Pattern.compile("(?i)\\.sub$").matcher(shortPath).replaceFirst(".idx");
      BufferedReader reader = null;
      StringBuffer contents = new StringBuffer();
      try {
        reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(subPath))));
        String text = null;
        while ((text = reader.readLine()) != null) {
          contents.append(text + "\n");
        }
        // The two extra newlines end the last "id:" block, which createLanguageExtSub() matches
        // only up to a blank line. After a read failure the text holds no block, and nothing is
        // listed.
        contents.append("\n\n");
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        try {
          if (reader != null) {
            reader.close();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      createLanguageExtSub(contents.toString(), path);
    } else {
      sendCommand("sub_load " + StringHelper.quote(shortPath));
      createLanguageExt(path);
    }
  }

  /**
   * Finds subtitle files for the media path, lists each one, and returns the vobsub base path for
   * -vobsub, or null. A path containing "/Content/" is first mapped to a save path: the text
   * between "Content/" and "-<1 or 2 digits>." is decoded as a hash and passed to the zupnpms
   * plugin. If that call throws, the original path is kept.
   */
  private String defineSubtitleSub(String path, String selected) {
    if (path.contains("/Content/")) {
      String hashText = "";
      Matcher pathMatcher = Pattern.compile("Content/(.*)-\\d{1,2}\\.").matcher(path);
      if (pathMatcher.find()) {
        hashText = pathMatcher.group(1);
      }
      if (StringHelper.isEmpty(hashText)) return null;
      byte[] hash = ByteFormatter.decodeString(hashText);
      try {
        PluginInterface plugin = AzureusCoreFactory.getSingleton().getPluginManager().getPluginInterfaceByID("zupnpms", false);
        if (plugin == null) return null;

        path = (String) plugin.getIPC().invoke("getSavePathByHash", new Object[]{hash});
      } catch (Throwable e) {
        ExceptionHelper.handleThrowable(e);
      }
    }
    File savePath = null;
    if (options != null) {
      savePath = (File) options.getOption("rootDir");
    }
    List<File> subtitles = ExternalResourceManager.getInstance().detectSubtitles(new File(path), savePath, false);

    File selectedSub = null;
    // A .sub whose name equals `selected` is kept once found. Otherwise each later .sub replaces
    // the previous one, so without a match the last one listed wins.
    for (File file : subtitles) {
      if (file.getName().matches(SUBTITLE_EXT_SUB)) {
        if (file.getName().equals(selected)) {
          selectedSub = file;
        } else if (selectedSub == null || !selectedSub.getName().equals(selected)) {
          selectedSub = file;
        }
      }
      addExternalSubtitle(file.getPath());
    }
    try {
      PlatformManager platformManager = getPlatformManager();
      if (platformManager == null || selectedSub == null) return null;
      String subPath = platformManager.getShortPathName(selectedSub.getAbsolutePath());
      // Drops the 4-character ".sub" extension, leaving the base path -vobsub expects.
      return subPath.substring(0, subPath.length() - 4);
    } catch (Throwable e) {
      ExceptionHelper.handleThrowable(e);
      return null;
    }
  }

  /**
   * Adds an external subtitle under id "0", named after the last element of its long path. A name
   * already listed is not added twice, and a failing long-path lookup adds nothing.
   */
  private void createLanguageExt(String path) {
    try {
      PlatformManager platformManager = getPlatformManager();
      if (platformManager != null)
        path = platformManager.getLongPathName(path);
    } catch (Throwable e) {
      ExceptionHelper.handleThrowable(e);
      return;
    }

    if (path == null) return;
    int n = path.lastIndexOf(File.separator);
    String name = path.substring(n + 1, path.length());
    if (name == null) return;

    for (Language lang : subtitles)
      if (name.equals(lang.getName())) {
        return;
      }
    Language subFile = new Language(LanguageSource.FILE, "0");
    subFile.setName(name);
    subFile.setSourceInfo(path);
    LOG.debug("createLanguageExt: subtitles.add(" + subFile + ")");
    subtitles.add(subFile);
  }

  /**
   * Reads the .idx text block by block. Only blocks with a "timestamp" line are used. The id comes
   * from "index:" and the language from the text before the first comma: " en, index: 0\n..."
   * gives language "en" and id "0". Finding a name and language already listed stops the whole
   * scan.
   */
  private void createLanguageExtSub(String data, String path) {
    Pattern pattern = Pattern.compile("id:(.*?)\n\n", Pattern.DOTALL);
    Matcher matcher = pattern.matcher(data);
    while (matcher.find()) {
      String part = matcher.group(1);
      if (part.contains("timestamp")) {
        String id = null;
        String language = null;
        Pattern idPattern = Pattern.compile("index:(.*\\d{1})\n");
        Matcher idMatcher = idPattern.matcher(part);
        if (idMatcher.find()) {
          id = idMatcher.group(1);
        }
        Pattern languagePattern = Pattern.compile("^(.*\\w{2}),");
        Matcher languageMatcher = languagePattern.matcher(part);
        if (languageMatcher.find()) {
          language = languageMatcher.group(1).trim();
        }
        if (id != null) {
          // The name is the text after the last separator, or the whole path when there is none.
          int n = path.lastIndexOf(File.separator);
          String name = path.substring(n + 1, path.length());
          if (name == null) return;

          for (Language lang : subtitles)
            if (name.equals(lang.getName()) && language.equals(lang.getLanguage().toString())) {
              return;
            }

          Language subFile = new Language(LanguageSource.FILE, id.trim());
          subFile.setName(name);
          subFile.setSourceInfo(path);
          if (language != null) subFile.setLanguage(new Locale(language));
          subtitles.add(subFile);
          LOG.debug("createLanguageExtSub: subtitles.add(" + subFile + ")");
        }
      }
    }
  }

  /**
   * A null subtitle or id "-1" hides subtitles. Otherwise the match is chosen among the listed
   * ones, and the `report` flag is only logged. A vobsub file other than the loaded one needs a
   * restart through restartPlay(). A matching vobsub file uses sub_vob, another file uses sub_file
   * and a stream uses sub_demux, with the other kind switched off first.
   */
  public void setSubtitles(Language subtitle, boolean report) {
    LOG.debug("----MPlayer.setSubtitles-----");
    LOG.debug("subtitle: " + subtitle);
    LOG.debug("report: " + report);
    LOG.debug("selectedSubtitle: " + selectedSubtitle);
    LOG.debug("loadedSubtitleSubPath: " + loadedSubtitleSubPath);
    LOG.debug("--------------------------------");

    String subCommand = null;
    String subFileCommand = null;
    synchronized (this) {
      LOG.debug("SUB PLAYER param: " + subtitle);

      if (subtitle == null || subtitle.getId().equals("-1")) {
        hideSubtitles();
        reportSubtitleChanged(null);
        LOG.debug("reportSubtitleChanged(null)");
        selectedSubtitle = null;
        return;
      }

      if (subtitle != null) {
        LOG.debug("SUB PLAYER IN: " + subtitle);
        if (getSubtitles().length > 0) {
          try {
            selectedSubtitle = PlayerUtil.switchLanguage(subtitle, getSubtitles(), PlayerUtil.LanguageType.SUBTITLE);
          } catch (Throwable e) {
            ExceptionHelper.handleThrowable(e);
          }
        }

        LOG.debug("subs: " + Arrays.toString(getSubtitles()));
        LOG.debug("SUB PLAYER SET: " + selectedSubtitle);
      }

      if (selectedSubtitle == null) {
        hideSubtitles();
        reportSubtitleChanged(null);
        LOG.debug("reportSubtitleChanged(null)");
      } else {
        String id = selectedSubtitle.getId();
        subCommand = "sub_demux ";
        subFileCommand = "sub_vob ";
        reportSubtitleChanged(selectedSubtitle);
        LOG.debug("reportSubtitleChanged(" + selectedSubtitle.getId() + ", " + selectedSubtitle.getName() + ", " + selectedSubtitle.getLanguage() + ")");
        sendCommand("set_property sub_visibility 1");
        LOG.debug("command: set_property sub_visibility 1");

        if (selectedSubtitle.getSource() == LanguageSource.FILE) {
          if (selectedSubtitle.getName().matches(SUBTITLE_EXT_SUB)) {
            activeSubtitleSubPath = selectedSubtitle.getSourceInfo();
            try {
              PlatformManager platformManager = getPlatformManager();
              if (platformManager != null) {
                // The stored path is the short form without ".sub", the same form
                // defineSubtitleSub() returns, so it can be compared with loadedSubtitleSubPath.
                activeSubtitleSubPath = platformManager.getShortPathName(activeSubtitleSubPath);
                activeSubtitleSubPath = activeSubtitleSubPath.substring(0, activeSubtitleSubPath.length() - 4);
              }
            } catch (Throwable e) {
              e.printStackTrace();
            }

            // a different vobsub file can only be loaded at player start
            if (loadedSubtitleSubPath == null || !loadedSubtitleSubPath.equals(activeSubtitleSubPath)) {
              // activeSubtitleSubPath is left set, so the next play() passes it as -vobsub instead
              // of searching again.
              restartPlay();
              return;
            } else {
              activeSubtitleSubPath = null;
              sendCommand(subFileCommand + id);
              LOG.debug("command: " + subFileCommand + id);
            }
          } else {
            sendCommand(subFileCommand + "-1");
            sendCommand("sub_file " + id);
            LOG.debug("command: " + subFileCommand + "-1");
            LOG.debug("command: sub_file " + id);
          }
        } else {
          sendCommand(subFileCommand + "-1");
          sendCommand(subCommand + id);
          LOG.debug("command: " + subFileCommand + "-1");
          LOG.debug("command: " + subCommand + id);
        }
      }
    }
  }

  /**
   * Turns off visibility and both the demuxed and the vobsub streams. play() also queues this
   * right after the process starts.
   */
  private void hideSubtitles() {
    sendCommand("set_property sub_visibility 0");
    sendCommand("sub_demux -1");
    sendCommand("sub_vob -1");
    LOG.debug("command: set_property sub_visibility 0");
    LOG.debug("command: sub_demux -1");
    LOG.debug("command: sub_vob -1");
  }

  /**
   * Closes the player and plays the current video again; the player view is reopened once playback has started, ended or failed.
   */
  protected void restartPlay() {
    // The waiting thread is started before playback is requested, and opens the player view when
    // it is notified.
    ZonaBrowser.getInstance().getVideoPlayer().closePlayer(true);

    new Thread() {
      @Override
      public void run() {
        synchronized (lockOpenPlayerRestart) {
          try {
            lockOpenPlayerRestart.wait();
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        ZonaBrowser.getInstance().getPlayListener().handleMessage(new BrowserMessage("player", "openPlayer", Collections.EMPTY_MAP));
      }
    }.start();
    MainWindow.playVideo(mrl, (String) options.getOption("torrentId"), null, true, false);
    LOG.debug("RESTART player");
  }

  /**
   * Each add* method keeps a single listener, and a later call replaces the earlier one.
   */
  public void addVolumeListener(VolumeListener listener) {
    this.volumeListener = listener;
  }

  public void addPositionListener(PositionListener listener) {
    this.positionListener = listener;
  }

  public void addBufferingListener(IBufferingListener listener) {
    this.bufferingListener = listener;
  }

  public void addMetaDataListener(MetaDataListener listener) {
    this.metaDataListener = listener;
  }

  public void addStateListener(StateListener listener) {
    this.stateListener = listener;
  }

  public void addActivityListener(ActivityListener listener) {
    this.activityListener = listener;
  }

  public void addStartOnlineListener(StartOnlineListener listener) {
    this.startOnlineListener = listener;
  }

  public void setVolume(int volume) {

    // Volume runs from 0 to 100. Up to 50 it maps to an absolute player volume of twice the value
    // (30 becomes "volume 60 1"). Above 50 the player volume stays at 100 and a gain filter is
    // added: 75 gives (10 / 50) * 25 = 5.0 dB. The filter is removed first so gains do not stack.
    if (volume <= 50) {
      sendCommand("af_del volume");
      sendCommand("volume " + volume * 2 + " 1");
    } else {
      sendCommand("volume 100 1");
      sendCommand("af_del volume");
      sendCommand("af_add volume=" + (VOLUME_BOOST_DB / 50) * (volume - 50) + ":0");
    }
  }

  /**
   * Returns the last volume the player reported, not the value passed to setVolume().
   */
  public int getVolume() {
    return this.currentVolume;
  }

  /**
   * Counted. Only the first mute sends "mute 1", and only the unmute that brings the count back to
   * 0 sends "mute 0". Unmuting while paused first drops any parked seek and queues a sleep that
   * delays the commands after it; the volume is then queried again.
   */
  public void mute(boolean mute) {
    synchronized (this) {
      if (mute) {
        mute_count++;

        if (mute_count == 1) {
          sendCommand("mute 1");
        }
      } else {
        mute_count--;

        if (mute_count == 0) {
          if (paused) {
            nextSeek = -1;

            pending_sleeps += MUTE_SLEEP;

            sendCommand("sleep " + MUTE_SLEEP);
          }

          sendCommand("mute 0");
          sendCommand("get_property VOLUME");
        }
      }
    }
  }

  public boolean isMute() {
    return mute_count > 0;
  }

  /**
   * A request made during a seek replaces any parked one, so only the latest is replayed.
   * seekingSendTime is reset so status lines are ignored until the writer has sent this seek.
   */
  public void setPosition(double position) {
    synchronized (this) {
      if (isSeeking) {
        nextSeek = position;
      } else {
        isSeeking = true;
        nextSeek = -1;
        // The seek is relative ("seek <delta> 0"): at 100 s, setPosition(160) sends "seek 60.0 0";
        // seekingTo keeps the target, 160, which the progress times are compared with.
        seekingTo = position;
        seekingSendTime = -1;
        // The offset uses the last reported position, so a stale currentPosition gives a wrong
        // target offset.
        sendCommand("seek " + (position - getPosition()) + " 0");

        if (paused) {
          // Sent without the pausing prefix so that, while paused, one frame advances and the new
          // position becomes visible.
          sendCommand("frame_step", false);
        }

        sendCommand("get_time_pos");
        sendCommand("get_percent_pos");
      }
    }
  }

  public double getPosition() {
    return currentPosition;
  }

  public void screenshot() {
    sendCommand("screenshot 0");
  }

  /**
   * Null for a manager without the ProcidDllMerged capability.
   */
  private static final PlatformManager getPlatformManager() {
    PlatformManager platformManager = PlatformManagerFactory.getPlatformManager();
    if (platformManager.hasCapability(PlatformManagerCapabilities.ProcidDllMerged))
      return platformManager;
    else
      return null;
  }

  /**
   * Resets the state for a new file, stops any running process, creates the view on the UI thread
   * and starts mplayer with the queue threads. It throws if a launch is already in progress or
   * running. The finally block marks it started unless the process failed to start.
   */
  public void play(String fileName, final Composite playerContainer, PlayerOptions options) {
    LOG.debug("_____________________________________________________________________________________\n");
    selectedSubtitle = null;
    selectedAudioTrack = null;
    advert = false;
    restart = false;
    synchronized (ADVERT) {
      if (ADVERT.matcher(fileName).find()) {
        advert = true;
      }
    }
    // Only the restart after a signal passes restartOnSignal; any other play resets the restart
    // count.
    Boolean restartOnSignal = (Boolean) options.getOption("restartOnSignal");
    if (restartOnSignal == null || !restartOnSignal) restartTries = 0;
    firstLengthReceived = false;
    resolutionReported = false;
    audioTracks = new ArrayList<Language>();
    subtitles = new ArrayList<Language>();
    currentPosition = 0;
    this.mrl = fileName;
    this.options = options;
    // Start success and failure are reported to startOnlineListener only in the "onlineTV" mode.
    this.online = "onlineTV".equals(options.getOption("mode"));
    LOG.debug("play " + fileName + " (MPlayer) online=" + online);

    synchronized (this) {
      if (mPlayerProcess != null) {
        stop();
      }

      commands = new LinkedList<String>();
      command_sem = new AESemaphore("PLAYER:C");
    }

    closed = false;
    starting = false;
    started = false;
    stop_pending = false;
    stopped = false;
    paused = false;
    isSeeking = false;
    seekingTo = 0.0;

    pause_change_id_next = 0;
    pause_reported = false;
    pause_reported_time = -1;

    pending_sleeps = 0;

    mute_count = 0;

    width = 0;

    reportNewState(MediaPlaybackState.Opening);

    boolean isAudio = PlayUtils.isAudioFile(fileName);
    try {
      if (options.isAudio()) {
        isAudio = true;
      }
    } catch (Throwable e) {
      ExceptionHelper.handleThrowable(e);
    }
    this.isAudioFile = isAudio;

    this.playerContainer = playerContainer;
    final Display display = playerContainer.getDisplay();
    // syncExec creates the widgets on the UI thread and waits, so rendererFrame exists before its
    // extra options are read below.
    display.syncExec(new Runnable() {
      public void run() {
        outerPlayerFrame = new Composite(playerContainer, SWT.NONE);
        outerPlayerFrame.setBackground(display.getSystemColor(SWT.COLOR_BLACK));

        final AspectRatioLayout layout = new AspectRatioLayout();
        outerPlayerFrame.setLayout(layout);

        rendererFrame = new MPlayerRendererCanvas(outerPlayerFrame, SWT.NONE);
        rendererFrame.setBackground(display.getSystemColor(SWT.COLOR_BLACK));

        aspectRatioData = new AspectRatioData();
        rendererFrame.setLayoutData(aspectRatioData);

        registerActivityListener(outerPlayerFrame, display);
        registerActivityListener(rendererFrame, display);

        playerContainer.layout();

        // Disposing the frame, for example from stop(), clears the starting and started flags and
        // drops the frame references.
        outerPlayerFrame.addDisposeListener(new DisposeListener() {
          public void widgetDisposed(DisposeEvent e) {
            starting = false;
            started = false;

            dispose();
          }
        });


        if (Utils.isWindows()) {
          outerPlayerFrame.addListener(SWT.Resize, new Listener() {
            // Resizing while paused can leave the frame undrawn, so doRedraw() steps frames to
            // paint it again.
            public void handleEvent(Event e) {
              if (getCurrentState() == MediaPlaybackState.Paused) {
                doRedraw();
              }
            }
          });
        }
      }
    });

    String[] extraOptions = rendererFrame.getExtraMplayerOptions();

    OutputConsumer consumer = new OutputConsumer() {
      @Override
      public void consume(String output_str) {
        synchronized (MPlayer.this.output) {
          MPlayer.this.output.add(output_str);
          MPlayer.this.output.notifyAll();
        }
      }
    };

    synchronized (this) {
      if (starting || started) {
        throw new RuntimeException("no can do");
      }
      starting = true;
    }

    // Records each change between ID_PAUSED lines and other lines, with its time, for the pause
    // checks in pausedStateChanging(), then passes the line to the parser queue.
    final OutputConsumer output_consumer = new OutputConsumer() {
      boolean latest = false;

      @Override
      public void consume(String output) {
        boolean paused = output.startsWith("ID_PAUSED");

        if (paused != latest) {
          updateObservedPaused(paused);
          latest = paused;
        }

        consumer.consume(output);
      }
    };

    boolean failed = false;
    try {
      List<String> command = new ArrayList<String>();
      command.add(BINARY_PATH.getAbsolutePath());
      command.add("-slave");
      command.add("-identify");
      command.add("-prefer-ipv4");
      command.add("-osdlevel");
      command.add("0");
      command.add("-msgcharset");
      command.add("UTF-8");
      command.add("-utf8");
      Map extraArgs = null;

      final boolean streaming = options.isStreaming();
      if (streaming || options.getAutosync()) {
        command.add("-autosync");
        command.add("30");
        command.add("-mc");
        command.add("2");
      }

      // Streams get a cache of 8192 or 400 kilobytes and start once it is 20% full. Local files
      // skip the cache, drop late frames and build an index.
      if (streaming) {
        extraArgs = options.getExtraArgs();
        command.add("-cache");
        command.add(options.isBroadcast() ? "8192" : "400");
        command.add("-cache-min");
        command.add(String.valueOf(CACHE_MIN));
      } else {
        command.add("-nocache");
        command.add("-framedrop");
        command.add("-idx");
      }

      command.add("-noautosub");

      if (Utils.isWindows()) {
        command.add("-priority");
        command.add("high");
      } else {
        // Outside Windows the command becomes "<nice> -n 0 <binary> ...", with the three prefix
        // items placed before the binary.
        command.add(0, ShellUtilityFinder.getNice());
        command.add(1, "-n");
        command.add(2, "0");
      }

      command.add("-vf");
      command.add("screenshot");

      if (Utils.isWindows()) {
        command.add("-ass");
        command.add("-ass-color");
        command.add("FFFFFF00");
        command.add("-ass-border-color");
        command.add("00000040");
      }

      command.add("-nofontconfig");
      command.add("-font");
      command.add(getFont("segoeuib.ttf"));
      command.add("-subfont-text-scale");
      command.add(Utils.isWindows() ? "4" : "2.5");
      command.add("-subfont-blur");
      command.add("4");
      command.add("-subfont-outline");
      command.add("2");

      for (String str : extraOptions) {
        command.add(str);
      }

      // "remove" drops the first equal argument for each entry, and only among the arguments added
      // so far. The volume, audio output, vobsub and file arguments are added afterwards and
      // cannot be removed. "add" entries are appended as strings.
      if (extraArgs != null) {
        Object[] removeArr = (Object[]) extraArgs.get("remove");
        if (removeArr != null) {
          for (Object arg : removeArr) {
            command.remove(arg);
          }
        }
        Object[] addArr = (Object[]) extraArgs.get("add");
        if (addArr != null) {
          for (Object arg : addArr) {
            command.add((String) arg);
          }
        }
      }


      // The process starts silent; the wanted volume is applied on the "Starting playback..."
      // line.
      command.add("-volume");
      command.add("0");

      if (Utils.isWindows()) {
        command.add("-ao");
        command.add("win32");
      }

      // A vobsub chosen by setSubtitles() before a restart takes priority over searching. It is
      // then recorded as loaded and cleared.
      if (activeSubtitleSubPath == null) {
        activeSubtitleSubPath = defineSubtitleSub(fileName, options.getInitialSubtitlesName());
      }

      if (activeSubtitleSubPath != null) {
        command.add("-vobsub");
        command.add(activeSubtitleSubPath);
        loadedSubtitleSubPath = activeSubtitleSubPath;
        activeSubtitleSubPath = null;
      }

      command.add(fileName);

      String[] cmd_array = command.toArray(new String[command.size()]);

      // Prints the command line with quotes around arguments that contain spaces, so it can be run
      // by hand.
      for (int i = 0; i < cmd_array.length; i++) {
        boolean contains = cmd_array[i].contains(" ");
        if (contains) System.out.print("\"");
        System.out.print(cmd_array[i]);
        if (contains) System.out.print("\"");
        System.out.print(" ");
      }
      System.out.println("\n");

      try {
        synchronized (output) {
          // Lines left from a previous process are dropped before the new process writes any.
          output.clear();
        }
        // mplayer's error lines are joined to its output, so the parser gets them in the order they
        // were written and none lands inside a track block.
        mPlayerProcess = new ProcessBuilder(cmd_array).redirectErrorStream(true).start();
        LOG.debug(Arrays.toString(cmd_array));
        hideSubtitles();
        final InputStream stdOut = mPlayerProcess.getInputStream();
        final InputStream stdErr = mPlayerProcess.getErrorStream();
        final OutputStream stdIn = mPlayerProcess.getOutputStream();
        final BufferedReader brStdOut = new BufferedReader(new InputStreamReader(stdOut, "UTF-8"));
        final BufferedReader brStdErr = new BufferedReader(new InputStreamReader(stdErr, "UTF-8"));
        final PrintWriter pwStdIn = new PrintWriter(new OutputStreamWriter(stdIn));
        // Two threads pass mplayer's output and error lines to the parser, a third writes queued commands to its input
        Thread outReader = new Thread("Player Console Out Reader") {
          public void run() {
            try {
              String line = "";
              while ((line = brStdOut.readLine()) != null) {
                if (!line.startsWith("A:")) LOG_READ.debug(line);
                output_consumer.consume(line);
              }
            } catch (Exception e) {
            }
          }
        };

        outReader.setDaemon(true);
        outReader.start();
        Thread errReader = new Thread("Player Console Err Reader") {
          public void run() {
            try {
              String line = "";
              while ((line = brStdErr.readLine()) != null) {
                LOG_ERR.debug(line);
                output_consumer.consume(line);
              }
            } catch (Exception e) {
            }
          }
        };

        errReader.setDaemon(true);
        errReader.start();
        Thread writer = new Thread("Player Console In Writer") {
          public void run() {

            // Takes one permit per command. An empty queue after a permit ends the thread, which
            // is how the extra permit released by stop() stops it.
            while (true) {
              try {
                command_sem.reserve();
                String command;

                synchronized (MPlayer.this) {
                  if (commands.isEmpty()) {

                    break;
                  }

                  command = commands.remove(0);
                }

                if (command.startsWith("sleep ") || command.startsWith("pausing_keep_force sleep ")) {
                  // The number starts after "sleep " (6 characters) or after "pausing_keep_force
                  // sleep " (19 + 6 = 25 characters). The thread waits that long, then still
                  // writes the command.
                  int sleep = Integer.parseInt(command.substring(command.startsWith("p") ? 25 : 6));

                  try {
                    Thread.sleep(sleep);
                  } catch (Throwable e) {
                  }

                  synchronized (MPlayer.this) {
                    pending_sleeps -= sleep;
                  }
                } else if (command.startsWith("seek") || command.startsWith("pausing_keep_force seek")) {
                  // Stamped just before the seek is written; positioned() measures its 1 s
                  // tolerance from this time.
                  seekingSendTime = SystemTime.getMonotonousTime();
                }
                // Each backslash is doubled before writing, so C:\a.srt is sent as C:\\a.srt.
                final String escapedCommand = command.replaceAll("\\\\", "\\\\\\\\");
                LOG_WRITE.debug(escapedCommand);
                pwStdIn.write(escapedCommand + "\n");
                pwStdIn.flush();
              } catch (Throwable th) {
                th.printStackTrace();
              }
            }
          }
        };

        writer.setDaemon(true);
        writer.start();

      } catch (Throwable th) {
        th.printStackTrace();
        // Any launch failure reports Failed with a generic message, and the finally block then
        // leaves started false.
        failed = true;
        MediaPlaybackState.Failed.setDetails(MessageText.getString("zplayer.failed"));
        reportNewState(MediaPlaybackState.Failed);
      }
    } finally {
      // started becomes true unless the process failed to start, so a failed play can be followed
      // by another; a stop requested during startup runs now.
      synchronized (this) {
        starting = false;
        started = !failed;
        if (stop_pending) {
          stop();
        }
      }
    }
  }

  public void restart() {
    // Plays the same file again from the beginning with the same options.
    options.setStartPosition(0);
    play(mrl, playerContainer, options);
  }

  private void handleEndError(boolean advert) {
    // With no duration or position there is nothing to judge. An end before 99% that is not an
    // advert is treated as a premature stop: at 600 of 3600 s the percentage is 16, and the
    // position 625 is reported before the player restarts.
    if (duration == 0 || currentPosition == 0) return;
    int percent = (int) (currentPosition * 100 / duration);
    LOG.debug("END for: " + mrl);
    LOG.debug("percent: " + percent);
    if (advert) return;

    if (percent < 99) {
      double seekTo = currentPosition;
      if (seekTo <= 0 && options != null) {
        seekTo = options.getStartPosition();
      }


      double savedPosition = seekTo + OFFSET_POSITION_TIME;
      if (positionListener != null) {
        positionListener.positionChanged(savedPosition);
      }
      LOG.debug("start position=" + options.getStartPosition());
      LOG.debug("seekTo=" + seekTo);
      LOG.debug("currentPosition=" + currentPosition);
      LOG.debug("save position  " + savedPosition);
      restart = true;
      restartPlay();
    }
  }


  /**
   * Forwards mouse activity to the activity listener. The listener is read when each event fires,
   * so one registered later still receives events.
   */
  private void registerActivityListener(Composite comp, Display display) {
    comp.addMouseMoveListener(new MouseMoveListener() {
      public void mouseMove(MouseEvent e) {
        if (activityListener != null) {
          activityListener.mouseMoved(e.x, e.y);
        }
      }
    });
    comp.addMouseListener(new MouseAdapter() {
      public void mouseDoubleClick(MouseEvent e) {
        if (activityListener != null) {
          activityListener.mouseDoubleClick(e.x, e.y);
        }
      }

      public void mouseUp(MouseEvent e) {
        if (activityListener != null) {
          activityListener.mouseClick(e.button, e.x, e.y);
        }
      }
    });

    comp.addMouseTrackListener(new MouseTrackAdapter() {
      public void mouseExit(MouseEvent e) {
        if (activityListener != null) {
          activityListener.mouseExited();
        }
      }
    });

    comp.addMouseWheelListener(new MouseWheelListener() {
      public void mouseScrolled(MouseEvent e) {
        int count = e.count;
        if (activityListener != null) {
          activityListener.mouseScrolled(count);
          System.err.println("MOUSE WHEEL: " + count);
        }
      }
    });
  }

  public void stop() {
    final Composite frame;
    synchronized (this) {
      frame = outerPlayerFrame;
      outerPlayerFrame = null;
    }
    // The frame is disposed on the UI thread without the player's lock, which that thread may be
    // waiting for.
    if (frame != null) {
      Display display = frame.getDisplay();
      display.syncExec(new Runnable() {
        public void run() {
          frame.dispose();
        }
      });
    }
    // A stop during launch is only recorded, and play() repeats it when launch ends; a second stop
    // does nothing. The quit commands are queued before stopped is set, since sendCommand() drops
    // commands afterwards. The process is then killed after a 250 ms wait.
    synchronized (this) {
      if (starting) {
        stop_pending = true;
        return;
      } else if (stopped) {
        return;
      }

      sendCommand("mute 1");
      sendCommand("stop");
      sendCommand("quit 0");

      starting = false;
      started = false;
      paused = false;
      stopped = true;
    }

    command_sem.release();

    killProcesses(true);
  }

  public void pause() {
    synchronized (this) {
      if (paused) {
        return;
      }
      // Audio is muted and given a moment before the pause. The plain "pause" toggles, and
      // pausedStateChanging() checks that it took effect.
      mute(true);
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      paused = true;

      pausedStateChanging();
      sendCommand("pause", false);
      reportNewState(MediaPlaybackState.Paused);
    }
  }

  public void resume() {
    synchronized (this) {
      if (!paused) {
        return;
      }

      // The reverse order of pause(): unpause first, wait, then unmute.
      paused = false;

      pausedStateChanging();

      sendCommand("pause", false);
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      mute(false);
      reportNewState(MediaPlaybackState.Playing);
    }
  }

  public double getDuration() {
    return duration;
  }

  public MediaPlaybackState getCurrentState() {
    return this.currentState;
  }

  private void reportNewState(MediaPlaybackState newState) {
    // A second Closed in a row is dropped, and any other state clears the closed flag.
    if (closed && newState == MediaPlaybackState.Closed) {
      return;
    }

    closed = (newState == MediaPlaybackState.Closed);
    this.currentState = newState;

    if (this.stateListener != null) {
      stateListener.stateChanged(newState);
    }
    // A playback that ends or fails wakes the thread in restartPlay() as well, so the player view
    // is reopened and the thread ends.
    if (newState == MediaPlaybackState.Closed || newState == MediaPlaybackState.Failed) {
      synchronized (lockOpenPlayerRestart) {
        lockOpenPlayerRestart.notifyAll();
      }
    }
  }


  private void reportPosition(double position) {
    this.currentPosition = position;

    if (positionListener != null) {
      positionListener.positionChanged(position);
    }
  }

  private void reportBuffering(double position) {

    if (bufferingListener != null) {
      bufferingListener.buffering(position);
    }
  }

  private void reportDuration(double duration) {
    this.duration = duration;

    if (metaDataListener != null) {
      metaDataListener.receivedDuration(duration);
    }
  }


  private void reportVolume(int volume) {
    this.currentVolume = volume;

    if (volumeListener != null) {
      volumeListener.volumeChanged(volume);
    }
  }

  private void reportSubtitleChanged(String subtitleId, LanguageSource source) {
    activeSubtitleId = subtitleId;
    activeSubtitleSource = source;
    if (this.metaDataListener != null) {
      metaDataListener.activeSubtitleChanged(subtitleId, source);
    }
  }

  protected void reportSubtitleChanged(Language sub) {
    // A null subtitle leaves the stored active id unchanged, but the listener still gets null with
    // the ids of all listed subtitles.
    if (sub != null) {
      activeSubtitleId = sub.getId();
      activeSubtitleSource = sub.getSource();
    }
    if (this.metaDataListener != null) {
      try {
        List<String> ids = new ArrayList<String>();
        for (Language sub_ : subtitles) {
          ids.add(sub_.getId());
        }
        metaDataListener.activeSubtitleChanged(sub, ids);
      } catch (Throwable e) {
        ExceptionHelper.handleThrowable(e);
      }
    }
  }

  /**
   * Stores the id and passes it to the listener with the ids of all listed audio tracks.
   */
  private void reportAudioTrackChanged(String audioTrackId) {
    activeAudioTrackId = audioTrackId;

    if (this.metaDataListener != null) {
      try {
        List<String> ids = new ArrayList<String>();
        for (Language track : audioTracks) {
          ids.add(track.getId());
        }
        metaDataListener.activeAudioTrackChanged(audioTrackId, ids);
      } catch (Throwable e) {
        ExceptionHelper.handleThrowable(e);
      }
    }
  }

  /**
   * A status-line time ends the seek only when it has reached the target and is either within 2 s
   * of it or arrives more than 1 s after the seek was written. With a target of 160, a time of
   * 161.5 ends it at once, while 170 ends it only after the 1 s.
   */
  private void positioned(double new_position) {
    long now = SystemTime.getMonotonousTime();

    synchronized (this) {
      if (seekingSendTime == -1) {
        return;
      }

      if (isSeeking && new_position >= seekingTo) {
        if (now - seekingSendTime > 1000 || new_position - seekingTo <= 2) {
          positionedImpl(new_position);
        }
      }
    }
  }

  /**
   * Ends the seek and replays any parked request, reentering this monitor through setPosition().
   */
  private void positionedImpl(double new_position) {
    synchronized (this) {
      if (isSeeking) {
        isSeeking = false;
        seekingSendTime = -1;

        if (nextSeek != -1) {
          setPosition(nextSeek);
        }
      }
    }
  }

  /**
   * Dropped after stop(). While paused, a command marked as forced gets the "pausing_keep_force "
   * prefix so the player stays paused, and each queued command adds one writer permit.
   */
  protected void sendCommand(String command, boolean force_if_paused) {
    synchronized (this) {
      if (stopped) {
        return;
      }

      commands.add(((force_if_paused && paused) ? "pausing_keep_force " : "") + command);

      command_sem.release();
    }
  }

  protected void sendCommand(String command) {
    sendCommand(command, true);
  }

  /**
   * The layout data changes at once, and the relayout runs later on the UI thread through
   * asyncExec, so these methods can be called from the parser thread.
   */
  public void setAspectRatio(float aspectRatio) {
    if (aspectRatioData != null) aspectRatioData.aspectRatio = aspectRatio;
    updateLayout();
  }

  public void zoomIn() {
    if (aspectRatioData != null) aspectRatioData.increaseScaleFactor();
    updateLayout();
  }

  public void zoomOut() {
    if (aspectRatioData != null) aspectRatioData.decreaseScaleFactor();
    updateLayout();
  }

  public void zoomReset() {
    if (aspectRatioData != null) aspectRatioData.resetScaleFactor();
    updateLayout();
  }

  private void updateLayout() {
    if (outerPlayerFrame != null && !outerPlayerFrame.isDisposed()) {
      outerPlayerFrame.getDisplay().asyncExec(new Runnable() {
        public void run() {
          if (outerPlayerFrame != null && !outerPlayerFrame.isDisposed()) {
            outerPlayerFrame.layout(true);
          }
        }
      });
    }
  }


  /**
   * Reports video and display resolution once per play. When the reported aspect differs from the
   * pixel ratio by more than 0.1, the display width follows the aspect: 720x576 with an aspect of
   * 1.78 (pixel ratio 1.25) gives a display size of 1024x576.
   */
  private void parseResolution(String s, boolean actual) {
    String dimension;
    if (s.startsWith(ID_VIDEO_HEIGHT)) {
      dimension = ID_VIDEO_HEIGHT;
    } else if (s.startsWith(ANS_HEIGHT)) {
      dimension = ANS_HEIGHT;
    } else {
      return;
    }

    if (!resolutionReported && (!actual || aspect > 0)) {
      int videoWidth = width;
      int videoHeight = Integer.parseInt(s.substring(dimension.length()));

      int displayWidth = videoWidth;
      int displayHeight = videoHeight;
      if (aspect > 0 && abs(aspect - ((float) videoWidth / videoHeight)) > 0.1) {
        // the reported aspect differs from the pixel ratio: widen to the reported aspect
        displayWidth = (int) (videoHeight * aspect);
      }

      if (metaDataListener != null) {
        metaDataListener.receivedVideoResolution(videoWidth, videoHeight);
        metaDataListener.receivedDisplayResolution(displayWidth, displayHeight);
      }

      resolutionReported = true;
    }

  }

  private double abs(float v) {
    return v > 0 ? v : -v;
  }

  /**
   * Closes the open track block. An audio track is appended. A subtitle file is renamed after its
   * long path when that file exists, and any file entry with the same name is replaced, so an
   * entry listed under id "0" gives way to the player's id. The listener is told about new files,
   * and the block state is cleared.
   */
  private void reportParsingDone() {
    if (parsingLanguage) {
      if (isAudioTrack) {
        audioTracks.add(language);
        LOG.debug("reportParsingDone: audio.add(" + language + ")");
      } else {

        String name = language.getName();
        if (language.getSource() == LanguageSource.FILE) {
          try {
            String longPathName = PlatformManagerFactory.getPlatformManager().getLongPathName(language.getSourceInfo());
            if (longPathName != null) {
              File tempFile = new File(longPathName);
              if (tempFile.exists())
                name = tempFile.getName();
            }
          } catch (Throwable e) {
            ExceptionHelper.handleThrowable(e);
          }
          language.setName(name);
        }

        synchronized (this) {
          for (Iterator<Language> i = subtitles.iterator(); i.hasNext(); ) {
            Language lang = i.next();
            if (language.getSource() == LanguageSource.FILE &&
              (language.getSource() == lang.getSource()) &&
              (name != null && name.equals(lang.getName()))) {
              LOG.debug("reportParsingDone: subtitles.remove(" + lang + ")");
              i.remove();
            }
          }
        }
        LOG.debug("reportParsingDone: subtitles.add(" + language + ")");
        subtitles.add(language);

        if (metaDataListener != null && language.getSource() == LanguageSource.FILE) {
          metaDataListener.foundSubtitle(language);
        }
      }
      language = null;
      parsingLanguage = false;
      isAudioTrack = false;
    }
  }

  /**
   * Kills the process forcibly, optionally waits 250 ms, then calls ProcessUtil.tskill. The flags
   * are cleared without taking the monitor.
   */
  private void killProcesses(boolean blocking) {

    if (mPlayerProcess != null) {
      starting = false;
      started = false;
      mPlayerProcess.destroyForcibly();
    }
    if (blocking) {
      try {
        Thread.sleep(250);
      } catch (Throwable e) {
      }
    }

    if (mPlayerProcess != null) {
      ProcessUtil.tskill(mPlayerProcess);
    }
  }

  private void dispose() {
    if (outerPlayerFrame != null) {
      outerPlayerFrame.dispose();
    }
    outerPlayerFrame = null;
    rendererFrame = null;
  }

  /**
   * na windowsach podczas pause jest mryganie czarne eranw wiec rsozwiazaniem jest odpowiednio czesty frame_step poniewaz pause to kind of freeze
   */

  protected void doRedraw() {
    // Each call extends the window to 250 ms from now. The first call mutes, steps one frame and
    // starts a timer, and later calls step at most once per 250 ms. The timer reschedules itself
    // until the window has passed or lies within 25 ms, then unmutes: calls at 0 and 200 ms end
    // the window at 450.
    synchronized (this) {
      long now = SystemTime.getMonotonousTime();

      redraw_completion = now + 250;

      if (redrawing) {
        if (now - redraw_last_frame > 250) {
          redraw_last_frame = now;

          sendCommand("frame_step", false);
        }
      } else {
        mute(true);

        redraw_last_frame = now;

        sendCommand("frame_step", false);

        redrawing = true;

        SimpleTimer.addEvent("MP:RD", SystemTime.getOffsetTime(250), new TimerEventPerformer() {
          public void perform(TimerEvent event) {
            synchronized (MPlayer.this) {
              long now = SystemTime.getMonotonousTime();

              long delta = redraw_completion - now;

              if (delta < 0 || Math.abs(delta) <= 25) {
                redrawing = false;

                mute(false);
              } else {
                SimpleTimer.addEvent("MP:RD", SystemTime.getOffsetTime(delta), this);
              }
            }
          }
        });
      }
    }
  }

  /**
   * Called from the output reader whenever the paused state seen in the output changes.
   */
  private void updateObservedPaused(boolean paused) {
    synchronized (this) {
      pause_reported = paused;
      pause_reported_time = SystemTime.getMonotonousTime();
    }
  }

  private String getFont(String name) {
    // The font is looked up in a "fonts" folder next to the binary.
    return BINARY_PATH.getParentFile().getAbsolutePath() + File.separator + "fonts" + File.separator + name;
  }

  /**
   * Verifies a pause or resume after 333 ms plus any queued sleep: with 300 ms of sleeps queued,
   * the first check runs at 633 ms. If the output has not shown the wanted state since the change,
   * "pause" is toggled again, for at most 20 checks. A newer change or a stop cancels the timer.
   */
  private void pausedStateChanging() {
    pause_reported_time = -1;
    final int pause_change_id = ++pause_change_id_next;
    SimpleTimer.addEvent("MP:PO", SystemTime.getOffsetTime((100 * 3) + 33 + pending_sleeps),
      new TimerEventPerformer() {
        int level = 0;

        public void perform(TimerEvent event) {
          synchronized (MPlayer.this) {
            if (stopped || pause_change_id != pause_change_id_next || (level >= 20)) {
              return;
            }

            level++;
            if (pause_reported_time >= 0 && (pause_reported == paused)) {
              return;
            }

            sendCommand("pause", false);
            SimpleTimer.addEvent("MP:PO2", SystemTime.getOffsetTime((100 * 3) + 33 + pending_sleeps), this);
          }
        }
      }
    );
  }


  private void initialized() {
    // Each query is answered by an ANS_ line handled in parseOutput(), which sets length,
    // subtitles, aspect, resolution, volume and audio track.
    synchronized (this) {
      sendCommand("get_property LENGTH");
      sendCommand("get_property SUB");
      sendCommand("get_property ASPECT");
      sendCommand("get_property WIDTH");
      sendCommand("get_property HEIGHT");
      sendCommand("get_property VOLUME");
      sendCommand("get_property SWITCH_AUDIO");
    }
  }

  /**
   * Receives one output line at a time; play() chains a pause observer in front of the queueing
   * consumer.
   */
  private interface OutputConsumer {
    public void consume(String str);
  }

}
