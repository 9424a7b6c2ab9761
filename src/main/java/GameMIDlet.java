/*
 * Entry point of the MIDlet. The constructor creates the canvas and starts a thread that repaints
 * it every frameDelay milliseconds. The other methods build platform requests from the "Term"
 * application property to open web pages.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
  static GameMIDlet instance;

  private GameCanvas canvas;
  /**
   * Milliseconds slept between repaint requests.
   */
  static short frameDelay = 30;
  private static String[] info = new String[5];
  private char termCode;
  Thread thread;

  public GameMIDlet() {
    termCode = 0;
    instance = this;
    canvas = new GameCanvas();
    thread = new Thread(this);
    thread.start();
  }

  public final void openAdPage() {
    try {
      detectBrand();
      platformRequest(
        "http://g.3g.qq.com/g/s?aid=g_cp_adver&brand=" + info[1] +
        "&series=" + info[0]);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void detectBrand() {
    info[0] = getAppProperty("Term");
    info[2] = "RESOURCE_ID_1";
    info[3] = "RESOURCE_ID_2";
    info[4] = "RESOURCE_ID_3";
    termCode = info[0].charAt(0);
    // The brand in info[1] is chosen from the first character of the terminal code, or from a code
    // ending in "K1"; other codes leave info[1] as it was, which is null on the first call.
    if (termCode == 'N') {
      info[1] = "Nokia";
    }
    else if (termCode == 'E' || termCode == 'C' || termCode == 'L' || 
        termCode == 'V') {
      info[1] = "Moto";
    }
    else if (info[0].endsWith("K1")) {
      info[1] = "Moto";
    }
    else if (termCode == 'K' || termCode == 'S') {
      info[1] = "Sonyericsson";
    }
  }

  /**
   * index selects one of the three resource ids in info[2..4], so it must be 0 to 2.
   */
  public final void openDownloadPage(int index) {
    detectBrand();
    try {
      platformRequest(
       "http://csg13.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&" +
       "resId=" + info[index + 2] + "&chargeMethod=S&feeType=F&brand=" + info[1] +
       "&series=" + info[0]);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void startApp() {
    Display.getDisplay(this).setCurrent(canvas);
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
  }

  /**
   * Requires the constructor to have set instance; afterwards instance is null.
   */
  public static void quit() {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }

  /**
   * The loop never exits; exceptions from sleep or repaint are swallowed so repainting continues.
   */
  public void run() {
    while (true) {
      try {
        Thread.sleep(frameDelay);
        canvas.repaint();
      }
      catch (Exception exception) {
      }
    }
  }
}
