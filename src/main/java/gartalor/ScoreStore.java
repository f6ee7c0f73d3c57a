package gartalor;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Store "Enkat" keeps the best score in record 1 and its level in record 2, both as decimal text.
 * The static fields hold the last loaded values for MenuCanvas.
 */
public class ScoreStore
{
  private RallyballMIDlet midlet;
  public RecordStore recordStore = null;
  public String storeName = new String("Enkat");
  public boolean loaded = false;
  private int mode;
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
  
  public void saveScore(int score, int levelID)
  {
    byte[] buffer1 = null;
    byte[] buffer2 = null;    
    Object recordScoreHundreds = null;
    Object recordScoreTens = null;
    int currentScoreHundreds = 0;
    int currentScoreTens = 0;
    int currentScoreUnits = 0;
    String newScoreHundreds = "";
    String newScoreTens = "";
    String newScoreUnits = "";
    String newSLevel = "";
    Object bufferHundreds = null;
    Object bufferTens = null;
    Object bufferUnits = null;
    int newScore = 0;
    try
    {
      /*
       * currentLevel
       */
    
        this.recordStore = RecordStore.openRecordStore(this.storeName, true);

        // Reads the current level before replacing it with levelID as text.
        buffer1 = this.recordStore.getRecord(2);
        recordScoreHundreds = new String(buffer1);
        currentScoreHundreds = Integer.valueOf( (String)recordScoreHundreds ).intValue();        
        this.loaded = true;
        
        buffer1 = this.recordStore.getRecord(2);
        bufferHundreds = new String(buffer1);
        newScore = Integer.valueOf( (String)bufferHundreds ).intValue();
        newSLevel = String.valueOf(levelID);  
        
        byte[] number = newSLevel.getBytes();
        this.recordStore.setRecord(2, number, 0, newSLevel.length());
        this.recordStore.closeRecordStore();
      
      /*
       * currentScore
       */
        this.recordStore = RecordStore.openRecordStore(this.storeName, true);
        buffer2 = this.recordStore.getRecord(1);
        recordScoreTens = new String(buffer2);
        currentScoreTens = Integer.valueOf( (String)recordScoreTens ).intValue();        
        this.loaded = true;
        
        buffer2 = this.recordStore.getRecord(1);
        bufferTens = new String(buffer2);
        newScore = Integer.valueOf( (String)bufferTens ).intValue();
        // Record 1 receives the score as text.
        newSLevel = String.valueOf(score);  
        byte[] scoreval = newSLevel.getBytes();
        this.recordStore.setRecord(1, scoreval, 0, newSLevel.length());
                     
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
     
      Object buffer = null;
      buffer = this.recordStore.getRecord(1);
      this.scoreRecord = this.recordStore.getRecord(1);
      buffer = new String(scoreRecord);
      this.scores[1] = Integer.valueOf( (String)buffer ).shortValue();
      
      // Splits the score by 600 and then by 10. For example, 1234 gives 2, then 34 / 10 = 3, then
      // 4.
      scoreMinutes = (short)(this.scores[1] / 600);
      scoreSeconds = (short)(this.scores[1] % 600 / 10);
      scoreTenths = (short)(this.scores[1] % 600 % 10);
      
      
      buffer = this.recordStore.getRecord(2);
      this.levelRecord = this.recordStore.getRecord(2);
      buffer = new String(levelRecord);
      this.levels[1] = Integer.valueOf( (String)buffer ).byteValue();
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
   * A higher stored level always wins. At the same level a lower score wins. An equal score or a
   * lower level does not count.
   */
  public boolean isNewHighScore(byte levelID, int score)
  {
    
    byte[] buffer=null;
    int highScoreval = 0;
    String sval="";
    Object buffer2=null;
    try
    {
      this.recordStore = RecordStore.openRecordStore(this.storeName, true);
        buffer = this.recordStore.getRecord(2);
        sval = new String(buffer);
        highScoreval = Integer.valueOf( sval );  
        this.recordStore.closeRecordStore();
    }
    catch (RecordStoreException e)
    {
    	this.midlet.notifyDestroyed();
    }
    
    // The comparison uses the stored level. A failed read leaves it at 0.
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
      buffer2=null;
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
