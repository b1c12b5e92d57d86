/*
 * Starts the game only once: the first startApp records this MIDlet in the static instance, shows
 * a new GameScreen and runs it on its own thread, and quit drops the screen before signalling
 * destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DMC2DMIDlet extends MIDlet {

	private GameScreen canvas;
	boolean started;
	static DMC2DMIDlet instance;
	
	protected void destroyApp(boolean unconditional) {
	}

	protected void pauseApp() {

	}

	protected void startApp() {
		if(!this.started)
		{
			instance = this;
			started = true;
			canvas = new GameScreen();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}
	
   public void quit() {
      
      try { 
         destroyApp(false); 
         canvas=null; 
         System.gc(); 
         Thread.sleep(10); 
         notifyDestroyed(); 
      } 
      catch (Exception e) { 
      } 
   }
}
