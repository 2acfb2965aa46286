import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

  protected void startApp() {
    // The phone calls startApp again after a pause; the canvas is made only once.
    if (CrossPixCanvas.instance == null) new CrossPixCanvas(this);
  }

  protected void pauseApp() {
    // Only raises the flag for CrossPixCanvas to act on.
    CrossPixCanvas.pauseRequested = true;
  }

  public void destroyApp(boolean unconditional) {
    // Every way out passes here, so the launch count and the Vibration setting are saved here.
    CrossPixCanvas.saveData(0);
    CrossPixCanvas.running = false;
    // Stops the music so no player keeps sounding after exit.
    BaseCanvas.control(1);
  }
}
