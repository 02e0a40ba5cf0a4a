/*
 * Maps device key codes to game-key bit flags, provides shared font metrics and wraps MIDI music
 * playback behind static methods. All music calls share the static player, currentTrack,
 * pendingTrack and looping fields. probeTracks must run before playTrack, because trackAvailable
 * starts all false and playTrack only plays tracks marked available. Resources are loaded through
 * Main.instance, so Main must be constructed first. pauseTrack records the playing track, and
 * resumeTrack starts it again with the last loop setting.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

//<editor-fold defaultstate="collapsed" desc="public class GameCanvas extends Canvas ...">
/**
 * Base canvas: key mapping, fonts and music playback
 */
public class GameCanvas extends Canvas {
  // <editor-fold defaultstate="collapsed" desc="Fields: constants">
  
  /**
   * Small API font
   */
  public final static Font smallFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,  Font.SIZE_SMALL);
  private static Font     largeFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,  Font.SIZE_LARGE);

  //<editor-fold defaultstate="collapsed" desc="font baseline init">
  /**
   * Shared font baseline positions, initialized at start-up
   */
  public final static int smallFontBaseline=smallFont.getBaselinePosition()+2;

  /**
   * Line height
   */
  public final static int lineSpacing=smallFontBaseline+3;
  
  static {
    largeFont.getBaselinePosition();
  }
  //</editor-fold>
  // </editor-fold>

  //<editor-fold defaultstate="collapsed" desc="public GameCanvas()">
  public GameCanvas() {
    // Full-screen mode lets the canvas draw over the whole display.
    setFullScreenMode(true);
  }
  //</editor-fold>
  
  /**
   * Maps a key code to a game key bit flag
   */
  public final int toGameKey(int code) {
    // Explicit digit, star and pound codes are checked before getGameAction, so those keys always
    // get their fixed flag. Only other codes, such as device arrow keys, fall through to the
    // game-action mapping. Each flag is a distinct power of two, so callers can OR several into
    // one mask. An unmapped key returns 0.
    if(code==KEY_NUM5) {
      return 64;
    }
    if(code==KEY_NUM0) {
      return 8192;
    }
    if(code==-6) {
      return 128;
    }
    if(code==-7) {
      return 256;
    }
    if(code==KEY_NUM2) {
      return 2;
    } else if(code==KEY_NUM8) {
      return 4;
    } else if(code==KEY_NUM4) {
      return 8;
    } else if(code==KEY_NUM6) {
      return 16;
    }
    if(code==KEY_NUM1) {
      return 512;
    } else if(code==KEY_NUM3) {
      return 1024;
    } else if(code==KEY_NUM7) {
      return 2048;
    } else if(code==KEY_NUM9) {
      return 4096;
    }
    if(code==KEY_STAR) {
        return 16384;
    }
    if(code==KEY_POUND) {
        return 32768;
    }
    // Game actions map onto the same flags as their digit keys, so FIRE and key 5 are
    // indistinguishable to callers.
    int action=getGameAction(code);    
    switch(action) {
      case FIRE: return 64;  // key5
      case UP: return 2;   // key2
      case DOWN: return 4;   //key8
      case LEFT: return 8;   //key4
      case RIGHT: return 16;  //key6
      case 42: return 16384;
    }    
    return 0;
  }
  
  public void paint(Graphics g) {}
  
  /**
   * These are static, so the settings are shared by every canvas and by the static music methods.
   */
  protected static boolean musicEnabled=true;
  protected static boolean sfxEnabled=true;
  
  public static final int[] buttonCodes=null;

  /**
   * Set mute option
   * @param option 0: music 1: sfx
   * @param enabled new value
   */
  public static void setOption(int option,boolean enabled) {
    // Option values other than 0 and 1 are ignored.
    switch(option) {
      case 0: //music
        musicEnabled=enabled;
        break;
      case 1:
        sfxEnabled=enabled;
        break;
    }
  }
  
  private static String[] trackNames=new String[] {
    "theme0.mid",
    "shop.mid",
    "bgw1.mid",
    "bgw2.mid",
    "bgw3.mid",
    "baron.mid",
    "shoot.mid",
    "special_weapon.mid",    
    "player_die.mid",    
    "level_complete.mid",    
    "node_activated.mid",
  };
  
  /**
   * Parallel to trackNames and indexed by the same track number.
   */
  private static boolean[] trackAvailable=new boolean[trackNames.length];
  
  public static void probeTracks() {
    InputStream is;
    for(int i=0;i<trackNames.length;i++) {
      try {
        trackAvailable[i]=false;
        // A resource that opens is marked available. The stream is closed straight away, and any
        // exception leaves the entry false.
        is=Main.instance.getClass().getResourceAsStream("/"+trackNames[i]);
        if(is!=null) {
          trackAvailable[i]=true;
          is.close();
        }
      } catch(Exception err) {}
    }
  }
  
  private static Player player;
  
  /**
   * -1 means no track is playing.
   */
  private static int currentTrack=-1;
  private static boolean looping=false;
  /**
   * Track saved by pauseTrack for resumeTrack, or -1 when none is pending.
   */
  private static int pendingTrack=-1;

  public static void playTrack(int num,boolean loop) {
    try {
      // The track number is recorded before the mute check, so it is set even when music is
      // disabled and nothing starts.
      currentTrack=num;
      
      if(!musicEnabled) {
        return;
      }  
      
      // The previous player is stopped and released before a new one is created, so at most one
      // player exists at a time.
      if(player!=null) {
        player.stop();
        player.deallocate();
        player.close();
        player=null;
      }
      // An out-of-range num throws inside the try and is silently ignored.
      if(trackAvailable[num]) {
        InputStream is=Main.instance.getClass().getResourceAsStream("/"+trackNames[num]);
        player=Manager.createPlayer(is, "audio/midi");

        if(loop) {
          // A loop count of -1 repeats the track indefinitely.
          player.setLoopCount(-1); //infinite
        }
        looping=loop;
        
        player.start();
      }
    } catch (Exception e) {}
  }

  public static void stopTrack() {
    try {
      if(player!=null) {
          
          player.stop();
          player.deallocate();
          player.close();
          player=null;
          currentTrack=-1;
      }
    } catch (Exception e) {}
  }
  
  //Stops a playing track and remembers it for resumeTrack()
  public static void pauseTrack() {
    // A track is recorded for resuming only if it is actually playing; otherwise pendingTrack
    // keeps its earlier value.
    if(player!=null && player.getState()==Player.STARTED) {
      pendingTrack=currentTrack;
      try {
        if(player!=null) {
            player.stop();
            player.deallocate();
            player.close();
            player=null;
            currentTrack=-1;
        }
      } catch (Exception e) {}
    }
  }
  
  //Restarts the track stopped by pauseTrack()
  public static boolean resumeTrack() {
    // True means there is nothing left to resume.
    if(pendingTrack==-1) {
      return true;
    }
    playTrack(pendingTrack,looping);
    // If playback did not start, for example because music is muted or the resource is missing,
    // pendingTrack is kept and false is returned so the caller can retry.
    if(player!=null && 
       player.getState()==Player.STARTED) {
      pendingTrack=-1;
      return true;
    }
    return false;
  }
  
  /**
   * This reports only that a player exists, not whether it is in the STARTED state.
   */
  public static boolean isPlaying() {
    if(player!=null) {
      return true;
    } else {
      return false;
    }
  }
  
  public static void vibrate(int milliseconds) {
    Display disp;
    try {
      // Any failure to get the display or to vibrate is ignored.
      disp=Display.getDisplay(Main.instance);
      disp.vibrate(milliseconds);
    } catch (Exception e) {
    }
  }
  
  //<editor-fold defaultstate="collapsed" desc="setGraphicsColor()">
  public static void setGraphicsColor(Graphics g,int color) {
    g.setColor(color);
  }
  //</editor-fold>

}

//</editor-fold>
