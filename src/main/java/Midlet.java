/*
 * Builds the game canvas once in the constructor, loads its images, and makes it current each time
 * the platform calls startApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet
{
	private static GameCanvas game; 
	
	public Midlet()
	{
		game = new GameCanvas(this);
		
	     GameCanvas.loadImages();
	}
	protected void destroyApp(boolean arg0) {
			
	}

	protected void pauseApp() {
			
	}

	protected void startApp() {
		Display.getDisplay(this).setCurrent(game);	
			
	}

}
