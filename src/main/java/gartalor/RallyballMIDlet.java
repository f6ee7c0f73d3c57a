/*
 * Runs the game as a MIDlet: the constructor loads three settings from the "options" record store,
 * startApp shows a splash once, and showCurrentScreen then builds either the menu or the game
 * screen depending on showMenu. The menu calls back here to change and save settings, start play
 * or quit. submitScore records a finished run in ScoreStore and sets newRecord, so the next menu
 * opens on the record view.
 */
package gartalor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class RallyballMIDlet
extends MIDlet
{ 
    public GameScreen gameScreen;
    public MenuCanvas menuScreen;
    private ScoreStore scoreStore;
    private Display display;
   
    /**
     * Opened and closed within each method that uses it, not kept open between calls.
     */
    private RecordStore optionsStore = null;
    public boolean soundEnabled;
    public boolean showMenu=false;
    public boolean effectsEnabled;
    public boolean newRecord = false;
    /**
     * Starts as the stored value; cycleSpeed alternates it between 1 and 2.
     */
    public byte speedLevel;
    public boolean started = true;
    
    private int lastScore = 0;
    private int spareValue = 0;
    public RallyballMIDlet() 
    {   
        this.display = Display.getDisplay(this);
        showMenu=true;
      
    	try
    	{
        this.optionsStore = RecordStore.openRecordStore("options", true);
        String recordSpeedLevel = null;
        String recordSoundEnabled = null;
        String recordEffectsEnabled = null; 
        // Any count other than three appends defaults: speed "1", then "false" twice for sound and
        // effects. On a new store these get IDs 1 to 3, which the reads below rely on.
        if (optionsStore.getNumRecords() != 3)
        {
            String s = "1"; 
            byte[] number = s.getBytes();
            optionsStore.addRecord(number, 0, s.length());
        
            s = "false";
            number = s.getBytes();
            optionsStore.addRecord(number, 0, s.length());
        
            optionsStore.addRecord(number, 0, s.length());
        }
        byte[] buffer = null;
        buffer = optionsStore.getRecord(1);
        recordSpeedLevel = new String(buffer);
        // Record 1 is parsed as a decimal number, so "1" gives speed 1.
        speedLevel = Integer.valueOf( recordSpeedLevel ).byteValue();
     
        buffer = optionsStore.getRecord(2);
        recordSoundEnabled = new String(buffer);  
        // Any text other than exactly "false" counts as enabled, here and for effects.
        if(recordSoundEnabled.equals("false"))
            soundEnabled = false;
        else
            soundEnabled= true;
        
        buffer = optionsStore.getRecord(3);
        recordEffectsEnabled = new String(buffer);   
        if(recordEffectsEnabled.equals("false"))
            effectsEnabled = false;
        else
            effectsEnabled = true;
      
        this.optionsStore.closeRecordStore();
        }
        catch (Exception e)
        {
         	this.notifyDestroyed();
        }
    }
    /**
     * Drops both screen references before building the new screen, so only one of them is
     * referenced at a time and the old one can be collected.
     */
    public void showCurrentScreen()
    {
        this.showSplash = false; // always false after starting this method      
        System.gc();     
        
         if(menuScreen != null) menuScreen = null;
         if(gameScreen != null) gameScreen = null;         
         
         if (this.showMenu)
         {
             this.menuScreen = new MenuCanvas(this);    
             Display.getDisplay(this).setCurrent(this.menuScreen);
         }
         else
         { 
             this.gameScreen = new GameScreen(this, this.speedLevel, this.soundEnabled, this.effectsEnabled);
             Display.getDisplay(this).setCurrent(this.gameScreen);  
         }
    }

    // Shows the splash screen on the first start, otherwise the current screen.
    public void startApp() {
      // On later calls, including the one MenuCanvas makes to start play, showSplash is already
      // false and the current screen is built directly.
      if(this.showSplash)
      {
    	    Display.getDisplay(this).setCurrent(new SplashCanvas(this));
    	        	       
      }
      else
      {
               this.showCurrentScreen();
      }
    }
    
    public void pauseApp() {
    }
    
    public void destroyApp(boolean unconditional) {
    }
    
    /**
     * Cleared by showCurrentScreen, which the splash calls when it finishes.
     */
    boolean showSplash = true;

    public void quit()
    {
      this.destroyApp(false);
      this.notifyDestroyed();
    }
    
    public void cycleSpeed()
    {
      // Any value other than 2 is raised by one: 1 becomes 2, and 2 goes back to 1.
      if (this.speedLevel == 2)
        this.speedLevel = 1;
      else
        this.speedLevel += 1;
    }
    
    public void toggleSound()
    {
      this.soundEnabled = (!this.soundEnabled);
    }
    
    public void toggleEffects()
    {
      this.effectsEnabled = (!this.effectsEnabled);
    }
    public void loadScores()
    {
     
      // The ScoreStore is created on first use and then reused; loading fills its static fields,
      // which MenuCanvas reads.
      if (this.scoreStore == null)
        this.scoreStore = new ScoreStore(this,2);
      this.scoreStore.loadScores();
      
      System.gc();
    }
    
    /**
     * Takes the finished time and level. The level is lowered by one before comparing and saving,
     * so level 3 is stored as 2.
     */
    public void submitScore(short score, byte levelID)
    {
      if (this.gameScreen != null)
      {
        // The game screen's image is released first to free memory for the store work.
        this.gameScreen.offscreenImage = null;
        this.gameScreen = null;
      }
      
      levelID = (byte)(levelID - 1);
      
      if (this.scoreStore == null)
        this.scoreStore = new ScoreStore(this,2);
      
      this.menuScreen = null;
      // Only a better result is written; newRecord then makes the next menu show it, and
      // loadScores refreshes the statics from the records just saved.
      if (this.scoreStore.isNewHighScore(levelID, score))
      {
        this.lastScore = score;
        this.scoreStore.saveScore(this.lastScore, levelID);
        this.scoreStore.loaded = false;
        this.newRecord = true;
        this.loadScores();
      }
      
      // The next call to showCurrentScreen builds the menu.
      this.showMenu = true;
    }
    
  
    
    /**
     * Writes the three settings back to records 1 to 3 in the same text form the constructor
     * parses.
     */
    public void saveOptions()
    {
    	try 
    	{
    	  this.optionsStore = RecordStore.openRecordStore("options", true);
      
    	    String s = String.valueOf(speedLevel); 
            
            byte[] number = s.getBytes();
            optionsStore.setRecord(1, number, 0, s.length());
        
            s = soundEnabled?"true":"false";
            number = s.getBytes();
            optionsStore.setRecord(2, number, 0, s.length());
        
            s = effectsEnabled?"true":"false";
            number = s.getBytes();
            optionsStore.setRecord(3, number, 0, s.length());
             
      
            this.optionsStore.closeRecordStore();
    	}
    	catch (Exception e)
    	{
         	this.notifyDestroyed();
    	}
    	System.gc();
    }
}
