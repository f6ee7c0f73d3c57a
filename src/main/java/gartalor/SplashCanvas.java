/*
 * Shows a centred logo on a white screen for about a second, then passes control to the MIDlet's
 * showCurrentScreen. The constructor loads the image and starts a thread; run waits, hides the
 * logo, repaints and calls finishSplash on that same thread.
 */
package gartalor;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas implements Runnable
 {  
        private RallyballMIDlet midlet;
        private Image logo;
        private boolean showLogo;
       
        public SplashCanvas(RallyballMIDlet midlet)
        {    
            this.midlet=midlet;  
               
            try
            {   
                 this.logo = Image.createImage("/logo.png");        
        
            }
            catch (Exception e)
            {
              // If the logo cannot be loaded, the splash still runs and paint draws only the white
              // background.
              System.out.println("SplashImage File not Find");
            }         
           
            showLogo=true;
              
            new Thread(this).start();         
        }
        
        public void run() // show the Splash screen for 1000 millisecond  
        {
             synchronized(this)
             {
                 try
                 {
                   // wait serves as a timed pause here and requires the monitor to be held, hence
                   // the synchronized block.
                   this.wait(1000); // wait for 1 second
                 }
                 catch (InterruptedException ex)
                 {}
              }
              // With the logo hidden, any later repaint of this canvas shows only white.
              showLogo=false;
              this.repaint();
                           
              finishSplash(); // call finishSplash()
         }
        
        protected void paint(Graphics g)
        {               
	        g.setColor(255,255,255); 
	        g.fillRect(0, 0, this.getWidth(), this.getHeight());
	        if(showLogo && logo != null)
	        	g.drawImage(logo,this.getWidth()/2,this.getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);	       
        	
        }
        // The finishSplash() method will set the splash to null.
        // Then it shows the midlet's current screen. finishSplash() is synchronized.
        private synchronized void finishSplash()
        {
           // Drops the image reference so it can be collected once the next screen is shown.
           logo = null;
           
           try 
           {
               Thread.currentThread().yield();
           }
           catch (Exception ex) {}
          
           midlet.showCurrentScreen();
       }
     

 }
