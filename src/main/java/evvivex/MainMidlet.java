package evvivex;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AppCore;

// Entry point MIDlet: delegates to AppCore and keeps a paused flag so a resume reuses it.
public class MainMidlet extends MIDlet {
/**
 * Created in startApp on the first start only; a resume after pauseApp reuses this instance.
 */
private AppCore core;
/**
 * Set by pauseApp and cleared once startApp has run, so startApp can tell a resume from a first
 * start.
 */
public boolean paused = false;
	
	public void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		this.core.shutdown();
	}

	public void pauseApp() {
		this.paused = true;
		this.core.pause();
	}

	public void startApp() throws MIDletStateChangeException {
		// An AppCore is built only on a fresh start; on resume the existing core keeps its
		// state and is just restarted.
		if( !this.paused  ){
			this.core = new AppCore(this);
		}
		
		this.core.start();
		this.paused = false;
	}
	public final void showMainScreen(){
		this.core.display.setCurrent(this.core.mainScreen);
		this.core.mainScreenVisible = true;
		this.core.screens.invalidate();
        // A pending message is shown only after the main screen is current, so the dialog appears
        // over it.
        if(!this.core.pendingMessage.equals("")) {
            this.core.messageBox.show(1, 0, this.core.pendingMessage, true);
            this.core.pendingMessage = "";
        }
	}
}
