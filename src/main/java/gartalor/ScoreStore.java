/*
 * Keeps one best result in the "Enkat" record store as decimal text: record 1 holds a time counted
 * in tenths of a second and record 2 a level ID. Each method opens the store, does its reads or
 * writes and closes it again. loadScores parses both records and splits the time into the static
 * minute, second and tenth fields that MenuCanvas reads; isNewHighScore compares a candidate with
 * the stored pair, and saveScore overwrites both records.
 */
package gartalor;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ScoreStore
{
  private RallyballMIDlet midlet;
  public RecordStore recordStore = null;
  public String storeName = "Enkat";
  public boolean loaded = false;
  private int mode;
  /**
   * Static, so the last loaded result is visible to other classes without holding this instance.
   */
  public static short scoreMinutes = 0;
  public static short scoreSeconds = 0;
  public static short scoreTenths =0;
  public static byte level = 0;
  public short[] scores = new short[2];
  public byte[] levels = new byte[2];
  byte[] scoreRecord = null;
  byte[] levelRecord = null;
  
  public ScoreStore(RallyballMIDlet midlet, int mode)
  {
    this.midlet = midlet;
    this.mode = mode;
    System.gc();
    try
    {
      this.recordStore = RecordStore.openRecordStore(this.storeName, true);
     
            // An empty store gets two "0" records. Reads and writes only use IDs 1 and 2.
            String number = "0"; 
            byte[] buffer = number.getBytes();
            if (recordStore.getNumRecords() == 0)
            {
              recordStore.addRecord(buffer, 0, number.length());
              recordStore.addRecord(buffer, 0, number.length());
            }
        
      this.recordStore.closeRecordStore();
    }
    catch (RecordStoreException e)
    {
      midlet.notifyDestroyed();
    }
  }
  
  /**
   * Writes the level to record 2 and the time to record 1, reopening the store between the two
   * writes. Any store error ends the MIDlet.
   */
  public void saveScore(int score, int levelID)
  {
    String recordText = "";
    try
    {
      /*
       * currentLevel
       */
    
        this.recordStore = RecordStore.openRecordStore(this.storeName, true);

        // Replaces the current level with levelID as text.
        this.loaded = true;
        
        recordText = String.valueOf(levelID);  
        
        byte[] number = recordText.getBytes();
        this.recordStore.setRecord(2, number, 0, recordText.length());
        this.recordStore.closeRecordStore();
      
      /*
       * currentScore
       */
        this.recordStore = RecordStore.openRecordStore(this.storeName, true);
        this.loaded = true;
        
        // The time is stored as its decimal text, so 1234 becomes "1234".
        recordText = String.valueOf(score);  
        byte[] scoreval = recordText.getBytes();
        this.recordStore.setRecord(1, scoreval, 0, recordText.length());
                     
      this.recordStore.closeRecordStore();
    }
    catch (RecordStoreException e)
    {
    	this.midlet.notifyDestroyed();
    }
  }

  public String loadScores()
  {
    String result = "";
    try
    {
     
      this.recordStore = RecordStore.openRecordStore(this.storeName, true);     
     
      String buffer = null;
      this.scoreRecord = this.recordStore.getRecord(1);
      buffer = new String(scoreRecord);
      this.scores[1] = Integer.valueOf(buffer).shortValue();
      
      // A value of 1234 tenths gives 2 minutes, 3 seconds and 4 tenths: 1234/600 is 2, 1234%600 is
      // 34, 34/10 is 3 and 34%10 is 4.
      scoreMinutes = (short)(this.scores[1] / 600);
      scoreSeconds = (short)(this.scores[1] % 600 / 10);
      scoreTenths = (short)(this.scores[1] % 600 % 10);
      
      
      this.levelRecord = this.recordStore.getRecord(2);
      buffer = new String(levelRecord);
      this.levels[1] = Integer.valueOf(buffer).byteValue();
      level = this.levels[1];
      

      this.recordStore.closeRecordStore();
    }
    catch (RecordStoreException e)
    {
    	this.midlet.notifyDestroyed();
    }
    System.gc();
    
    return result;
  }
  
  /**
   * A higher level beats the stored one and a lower level loses. On the same level only a strictly
   * smaller time counts: with level 2 and 900 stored, level 2 with 850 returns true and level 2
   * with 900 returns false.
   */
  public boolean isNewHighScore(byte levelID, int score)
  {
    
    byte[] buffer=null;
    int highScoreval = 0;
    String sval="";
    try
    {
      this.recordStore = RecordStore.openRecordStore(this.storeName, true);
        // Record 2 holds the stored level, so highScoreval first holds a level and is then reused
        // for the stored time.
        buffer = this.recordStore.getRecord(2);
        sval = new String(buffer);
        highScoreval = Integer.valueOf( sval );  
        this.recordStore.closeRecordStore();
    }
    catch (RecordStoreException e)
    {
    	this.midlet.notifyDestroyed();
    }
    
    if (levelID < highScoreval) {
      return false;
    }
    if (levelID > highScoreval) {
      return true;
    }
    if (levelID == highScoreval)
    {
      highScoreval = 0;
      sval="";
      try
      {
        this.recordStore = RecordStore.openRecordStore(this.storeName, true);
        buffer = this.recordStore.getRecord(1);
        sval = new String(buffer);
        highScoreval = Integer.valueOf( sval );  
        this.recordStore.closeRecordStore();
      }
      catch (RecordStoreException e)
      {
      	this.midlet.notifyDestroyed();
      }
      if (score < highScoreval) {
        return true;
      }
    }
    return false;
  }
}
