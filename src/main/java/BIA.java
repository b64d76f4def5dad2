import com.brabetix.billing.midp.TrialOnLaunches;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BIA extends MIDlet {
    
    private static boolean isMasTrialStarted = false;
    static GameView listener;
    
    // Incremented once per constructed instance
    public static long instanceCount = 2306987691549659413L;
    
    protected void startApp() throws MIDletStateChangeException {
        // The flag is static, so the trial is checked only on the first startApp; calls after
        // pauseApp go straight to mas_startApp.
        if(!isMasTrialStarted){
              boolean isTrialExpired=com.brabetix.billing.midp.TrialOnLaunches.expirationOnLaunches(this);
              if(isTrialExpired){
                 // On expiry the expiry form is shown; mas_startApp is skipped and no GameView is created.
                 TrialOnLaunches.displayExpiredMessage();
                 return;
              }else{
                  isMasTrialStarted = true;
                  TrialOnLaunches.setIsCheckedExpiration();
              }
        }
        mas_startApp();
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public final void mas_startApp() {
        // The static listener keeps one GameView across repeated startApp calls.
        if (listener == null) {
            listener = new GameView(this);
        }
    }

    public final void pauseApp() {
        notifyPaused();
    }
    
    public BIA() {
        instanceCount+=1;
    }
    
}
