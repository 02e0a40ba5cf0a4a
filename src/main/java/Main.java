/*
 * Serves as the MIDlet entry point. It publishes itself as the static instance, loads a localized
 * string table from a resource and creates the game canvas. The lifecycle callbacks only set flags
 * on that canvas. getString fills %U placeholders in a stored string with the caller's values.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
  
  // <editor-fold defaultstate="collapsed" desc="Fields">
  public static Main instance;
  
  private GameCanvas2 game;
  public static String[] strings;
  // </editor-fold>
  
  public Main(){
    super();
    // This must come before loadStrings and GameCanvas2, which obtain resources through
    // Main.instance.
    instance=this;
    loadStrings("/lang.dat");

    game=new GameCanvas2(this);
  }

  protected void startApp(){}
  protected void pauseApp(){
    if(game!=null)
      game.pauseRequested=true;
  }
  protected void destroyApp(boolean b){
    game.running=false;
  }

  
  //<editor-fold defaultstate="collapsed" desc="loadStrings()">
  private static void loadStrings(String filename) {
    try {
      DataInputStream dis=null;
      InputStream is=null;
      is=Main.instance.getClass().getResourceAsStream(filename);
      dis=new DataInputStream(is);
      // The resource holds an int count followed by that many UTF strings. A read failure is
      // swallowed and can leave strings null or partly filled.
      strings=new String[dis.readInt()];
      for(int i=0; i<strings.length; i++)
        strings[i]=dis.readUTF();
      dis.close();
    } catch(Exception err) {
    }
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="getString()">
  public static String getString(int num, String[] param) {
    // param must be non-null. Each call to replaceArgument fills the first remaining %U, so the
    // values go in order. For example, "%U of %U" with {"3","5"} becomes "3 of 5".
    String s=new String(strings[num]);
    if(param.length==1) {
      s=replaceArgument(s, "%U", param[0]);
    } else
      for(int i=0; i<param.length; i++) {
        s=replaceArgument(s, "%U", param[i]);
      }
    return s;
  }
  //</editor-fold>

  private static String replaceArgument(String target, String pattern, String repl) {
    String res=null;
    // Only the first occurrence is replaced. Without a match, the target is returned unchanged.
    int index=target.indexOf(pattern);
    if(index!=-1) {
      res=target.substring(0, index)+repl+target.substring(index+pattern.length());
    } else {
      res=target;
    }
    return res;
  }
}
