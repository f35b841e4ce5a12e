/*
 * Runs the MIDlet lifecycle. The first start shows a SplashCanvas. Pausing stops Assets.sound's
 * player when sound is enabled. Destroying or exiting closes that player and requests garbage
 * collection, and exit then also runs destroyApp and notifyDestroyed.
 */
package evsaria;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Assets;
import unnamed.SplashCanvas;

public class Evsaria extends MIDlet {

    @Override
    public final void startApp() {
        // A screen is already set when the MIDlet resumes after a pause, so resuming keeps the
        // current screen instead of showing the splash again.
        if (Display.getDisplay(this).getCurrent() == null) {
            SplashCanvas splashCanvas = new SplashCanvas(this);
            Display.getDisplay(this).setCurrent(splashCanvas);
        }
    }

    
    @Override
    public final void pauseApp() {
        try {
            if(Assets.sound.enabled) {
                Assets.sound.player.stop();
            }
        } catch (Exception e) {
        }
    } 

    @Override
    public final void destroyApp(
         boolean unconditional) {
        if(Assets.sound.enabled) {
            Assets.sound.player.close();
        }
        System.gc();
    }

    public final void exit() {
        if(Assets.sound.enabled) {
            Assets.sound.player.close();  
        }
        System.gc();
        
        destroyApp(false);
        notifyDestroyed();  
     }
}
