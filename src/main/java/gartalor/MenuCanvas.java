/*
 * Runs the menu side of the game on a full-screen canvas: drawScreen paints a title screen, the
 * main list, options, record, help or credits view into an offscreen image, and paint copies that
 * image to the display. keyPressed is the only place the view flags and selectedItem change, and
 * each branch sets the flags it needs and then calls drawScreen again. The record view reads the
 * figures ScoreStore leaves in its static fields after midlet.loadScores, while the options keys
 * change settings held on the midlet. Choosing the first row of the main list sets gameStarted,
 * which makes every later key press return at once, and hands control back to the midlet.
 */
package gartalor;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas
  extends FullCanvas
{
  private RallyballMIDlet midlet;
  /**
   * Full-screen offscreen image; all drawing goes through bufferGraphics and reaches the screen
   * only when paint copies it.
   */
  private Image bufferImage;
  private Graphics bufferGraphics;
  /**
   * Where the buffer is placed on screen; both offsets stay 0 on every path, so the buffer sits at
   * the top left corner.
   */
  private int offsetY;
  private int offsetX;
  public Image backgroundImage = null;
  public Image listImage = null;
  public Image okImage = null;
  public Image quitImage = null;
  public Image backImage = null;
  public Image cursorImage = null;
  public Image optionsCursorImage = null;
  public Image optionsImage = null;
  public Image recordImage = null;  
  private short scoreMinutes; 
  private short scoreSeconds; 
  private short scoreTenths; 
  
  private boolean showCredits = false;
  private boolean showHelp = false;
  private boolean pending = false;
  public boolean showScores = false;   
  public boolean paused = false;
  public boolean showOptions = false;
  
  /**
   * Highlighted row: 0 to 4 in the main list, 2 to 4 in options so that the options cursor formula
   * lands on the three setting rows, and pinned to 2 while the record is shown.
   */
  private short selectedItem = 0;
  /**
   * Index into the three pages of helpText, kept within 0 to 2 by the arrow keys.
   */
  private byte helpPage = 0;
  private byte level;  
  private byte creditsPage = 0;
  /**
   * False for the title screen and for every sub-view; true only while the five-row list is shown.
   */
  private boolean inMainMenu = false;
  /**
   * Once set, keyPressed ignores every key, so the menu no longer reacts after handing over to the
   * game.
   */
  private boolean gameStarted = false;
  
  /**
   * Three pages of exactly eight lines each; drawScreen prints all eight rows of the current page,
   * so short pages are padded with empty strings.
   */
  private String[][] helpText = 
  {
   {"移动控制键","操作，按下*","加速。需要躲","避红色的星星","。捡起木板上","你要找的物品","。用*和3移","动防护板，可"},
   {"以吃金币获得","额外的生命和","时间奖励。以","最快速度移动","到终点，左上","角显示你当前","穿的衣服。可","以捡起的东西："},
   {"有方向盘，防","护板，和金币。","更多玩法等您","发现","","","",""}
  }; 
  
  private String[][] creditsText = 
  {
  {"ExampleSoft出品","示例发行公司代理",
  "wap.publisher.example",
  "support@publisher.example"}
  };
  
  
  /**
   * The buffer is created before anything else because drawScreen at the end needs bufferGraphics.
   * If any image load throws, the MIDlet asks to be destroyed.
   */
  public MenuCanvas(RallyballMIDlet midlet)
  {
    System.gc();
    this.midlet = midlet;
    createBuffer();
    try
    {                   
          this.backgroundImage = Image.createImage("/rally_alku.png");
          this.listImage = Image.createImage("/LISTA1.png");
          this.okImage = Image.createImage("/ok.png");
          this.backImage = Image.createImage("/back.png");
          this.optionsImage = Image.createImage("/options1.png");
          this.quitImage = Image.createImage("/quit.png");
          this.recordImage = Image.createImage("/record.png");
          this.cursorImage = Image.createImage("/lapinak.png");
          this.optionsCursorImage = Image.createImage("/lapinak2.png");
    }
    catch (Exception e)
    {
    	this.midlet.notifyDestroyed();
    }
     System.gc();
    
    this.drawScreen();
  }

  public void paint(Graphics g)
  {
    drawBuffer(g);
  }

  /**
   * Nothing is drawn until the buffer exists.
   */
  private void drawBuffer(Graphics g)
  {
    if (this.bufferImage != null)
    {
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());
      // The screen is cleared to black first so any area outside the buffer is blank.
      g.drawImage(this.bufferImage, this.offsetX, this.offsetY, Graphics.TOP | Graphics.LEFT);
    }
  }
  

  /**
   * Rebuilds the whole buffer on each call: background first, then the overlay for each view flag
   * in a fixed order, so later layers such as help and credits cover earlier ones. It ends with
   * repaint, so callers never repaint themselves.
   */
  public void drawScreen()
  {
    // Out-of-range selections, such as 5 after stepping down while help is open, fall back to 0.
    if ((this.selectedItem < 0) || (this.selectedItem > 4)) 
      this.selectedItem = 0;
    this.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    this.bufferGraphics.setColor(0);

    // A fresh record set by the midlet forces the record view on the first draw after a game; the
    // flag is cleared further down once the record has been drawn.
    if (this.midlet.newRecord) {
      this.showScores = true;
    }
    this.bufferGraphics.drawImage(this.backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    
    // With the list hidden, the credit line is drawn in white. The colour stays white for the help
    // and credits boxes below, since those views only show while inMainMenu is false.
    if (this.inMainMenu == false)
    {
      this.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      this.bufferGraphics.setColor(255, 255, 255);
      this.bufferGraphics.drawString("ExampleSoft 出品", getWidth() / 2, getHeight() / 2 + 10, Graphics.BASELINE | Graphics.HCENTER);
    }
    this.bufferGraphics.drawImage(this.okImage, 2, getHeight() - 14, Graphics.LEFT | Graphics.TOP);
    
    System.gc();
    
    if (this.inMainMenu)
    {
      // Cursor y is half the height plus 19 per row minus 37; on a 208-pixel-high screen row 0
      // sits at 67 and row 4 at 143.
      this.bufferGraphics.drawImage(this.listImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
      this.bufferGraphics.drawImage(this.cursorImage, getWidth() / 2 + 14, 
        getHeight() / 2 + this.selectedItem * 19 - 37, Graphics.VCENTER | Graphics.HCENTER);
      if ((!this.showHelp) || (!this.showCredits)) {
        this.bufferGraphics.drawImage(this.quitImage, getWidth() - 17, getHeight() - 14, Graphics.LEFT | Graphics.TOP);
      }
      System.gc();
    }
    
    if (this.showOptions)
    {
      this.bufferGraphics.drawImage(this.optionsImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
      this.bufferGraphics.drawImage(this.backImage, getWidth() - 20, getHeight() - 14, Graphics.LEFT | Graphics.TOP);
      
      // Speed level 1 shows one label and any other level shows the other; these y positions are
      // fixed pixels, not relative to the screen height.
      if (this.midlet.speedLevel == 1)
        this.bufferGraphics.drawString("慢", getWidth() / 2 - 10, 89, 0);
      else {
        this.bufferGraphics.drawString("快", getWidth() / 2 - 9, 89, 0);
      }
      if (this.midlet.soundEnabled)
        this.bufferGraphics.drawString("开", getWidth() / 2 + 3, 111, 0);
      else {
        this.bufferGraphics.drawString("关", getWidth() / 2 + 3, 111, 0);
      }
      if (this.midlet.effectsEnabled)
        this.bufferGraphics.drawString("开", getWidth() / 2 + 3, 135, 0);
      else {
        this.bufferGraphics.drawString("关", getWidth() / 2 + 3, 135, 0);
      }
      // Options rows are 2 to 4, so the cursor lands at half height minus 8, plus 13 and plus 34
      // for speed, sound and effects.
      this.bufferGraphics.drawImage(this.optionsCursorImage, getWidth() / 2 + 19, 
      getHeight() / 2 - 50 + this.selectedItem * 21, Graphics.VCENTER | Graphics.HCENTER);
      System.gc();
    }
    
    if (this.showScores)
    { 
      // The store is read again on every draw of this view, so the figures match what was last
      // saved.
      this.midlet.loadScores();
      this.level = ScoreStore.level;      
  
      this.scoreMinutes = ScoreStore.scoreMinutes;
      this.scoreSeconds = ScoreStore.scoreSeconds;
      this.scoreTenths = ScoreStore.scoreTenths;
          
     
      
      this.bufferGraphics.drawImage(this.recordImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
      this.bufferGraphics.drawString(""+this.level+"", getWidth() / 2 + 20, 80, 0);
      // Seconds below 10 get a leading zero: 5 minutes, 7 seconds and 3 tenths print as 5.07,3.
      if(this.scoreSeconds<10)
          this.bufferGraphics.drawString(this.scoreMinutes+".0"+this.scoreSeconds+","+this.scoreTenths, getWidth() / 2 - 15, 135, 0);
      else
          this.bufferGraphics.drawString(this.scoreMinutes+"."+this.scoreSeconds+","+this.scoreTenths, getWidth() / 2 - 15, 135, 0);
     
      // Cleared here so that leaving the record view is not undone by the next drawScreen forcing
      // it back on.
      this.midlet.newRecord = false;
      System.gc();
    }
    
    if (this.showHelp)
    {            
      // The box takes the colour left by the title-screen branch; the eight lines are then drawn
      // on it in another colour, 21 pixels apart from y 34.
      this.bufferGraphics.fillRect(12, 12, 152, 178);
      this.bufferGraphics.setColor(1794301);
      for (byte i = 0; i < 8; i++) {
        this.bufferGraphics.drawString(this.helpText[this.helpPage][i], getWidth() / 2, 34 + i * 21, Graphics.BASELINE | Graphics.HCENTER);
      }
      System.gc();
    }
    
    if (this.showCredits)
    {
      // Same box as help; the four creditsText lines and two further lines are drawn 25 pixels
      // apart from y 42.
      this.bufferGraphics.fillRect(12, 12, 152, 178);
      this.bufferGraphics.setColor(1794301);
      this.bufferGraphics.drawString(this.creditsText[0][0], getWidth() / 2, 42, Graphics.BASELINE | Graphics.HCENTER);
      this.bufferGraphics.drawString(this.creditsText[0][1], getWidth() / 2, 67, Graphics.BASELINE | Graphics.HCENTER);
      this.bufferGraphics.drawString(this.creditsText[0][2], getWidth() / 2, 92, Graphics.BASELINE | Graphics.HCENTER);
      this.bufferGraphics.drawString(this.creditsText[0][3], getWidth() / 2, 117, Graphics.BASELINE | Graphics.HCENTER);
      this.bufferGraphics.drawString("000-00000000", getWidth() / 2, 142, Graphics.BASELINE | Graphics.HCENTER);
      this.bufferGraphics.drawString("00000000000", getWidth() / 2, 167, Graphics.BASELINE | Graphics.HCENTER);
      System.gc();
    }
    
    repaint();
  }
  
  /**
   * createBuffer runs only from the constructor, so the buffer keeps the canvas size of that
   * moment.
   */
  private void createBuffer()
  {
    if (getWidth() > getHeight())
    {
      this.offsetX = 0;
      this.offsetY = 0;
    }
    this.bufferImage = Image.createImage(getWidth(), getHeight());
    this.bufferGraphics = this.bufferImage.getGraphics();
  }
  
  /**
   * Dispatches on raw key codes: the select codes act on the current view, the back codes leave
   * options or quit from the list, and the two arrow codes move the selection or the help page.
   */
  protected void keyPressed(int keyCode)
  {
    if (this.gameStarted) {
      return;
    }
    switch (keyCode)
    {
    // From the title screen, or when closing a record, help or credits view, control drops to the
    // bottom of this case, which turns on the main list; so the first select press after start
    // opens the menu.
    case -5: 
    case -6: 
      if (this.inMainMenu)
      {
        if (this.selectedItem == 0)
        {
          // Images that only the menu needs are dropped before starting. startApp then builds the
          // game screen, because showMenu is now false and showSplash was cleared when this menu
          // was first shown.
          this.gameStarted = true;
          midlet.showMenu = false;
          this.recordImage = null;
          this.optionsImage = null;          
          this.listImage = null; 
          this.backgroundImage = null;        
          this.midlet.startApp();
        }
        else if (this.selectedItem == 1)
        {
          this.inMainMenu = false;
          this.showOptions = true;
          // Options open on their first setting row, 2.
          this.selectedItem = 2;
          drawScreen();
        }
        else if ((this.selectedItem == 2) && (!this.showScores))
        {
          this.inMainMenu = false;
          this.showOptions = false;
          this.showScores = true;
          drawScreen();
        }
        else if (this.selectedItem == 3)
        {
          this.inMainMenu = false;
          this.showOptions = false;
          this.showScores = false;
          this.showHelp = true;
          drawScreen();
        }
        else if (this.selectedItem == 4)
        {
          this.inMainMenu = false;
          this.showOptions = false;
          this.showScores = false;
          this.showHelp = false;
          this.showCredits = true;
          drawScreen();
        }
        break;
      }
      else if (this.showOptions)
      {
        // Each setting changes only midlet state; it is written to the options store when the
        // player quits from the main list.
        if (this.selectedItem == 2)
        {
          this.midlet.cycleSpeed();
          drawScreen();
        }
        else if (this.selectedItem == 3)
        {
          this.midlet.toggleSound();
          drawScreen();
        }
        else if (this.selectedItem == 4)
        {
          this.midlet.toggleEffects();
          drawScreen();
        }
        break;
      }
      else if (this.showScores)
      {
        // Each of these closes its view and resets the selection, plus the page for help and
        // credits, then falls through to show the main list.
        this.showScores = false;
        this.selectedItem = 0;
      }
      else if (this.showHelp)
      {
        this.showHelp = false;
        this.selectedItem = 0;
        this.helpPage = 0;
      }
      else if (this.showCredits)
      {
        this.showCredits = false;
        this.selectedItem = 0;
        this.creditsPage = 0;
      }
      this.inMainMenu = true;
      
      drawScreen();
      
      break;
    case -8: 
    case -7: 
    case -11: 
      // Saves the options and then ends the MIDlet. From options the same keys return to the list
      // without saving, and the other views ignore them.
      if (this.inMainMenu)
      {
        this.midlet.saveOptions();
        this.midlet.quit();
      }
      else if (this.showOptions)
      {
        this.showOptions = false;
        this.inMainMenu = true;
        this.selectedItem = 0;
        drawScreen();
      }
      break;
      
    case -2: 
      // Moves the selection one row down the screen, wrapping from 4 to 0 in the list and from
      // past 4 back to 2 in options.
      this.selectedItem++;
      if (this.inMainMenu && this.selectedItem >= 5)
        this.selectedItem = 0;
      else if (this.showOptions && this.selectedItem >= 5)
        this.selectedItem = 2;
      else if (this.showScores) {
        this.selectedItem = 2;
      }
      drawScreen();
      // In help the same key also turns the page, capped at the last of three; the selection
      // counter still moves, but drawScreen's range check resets it.
      if (this.showHelp)
      {
        this.helpPage++;
        if (this.helpPage > 2)
          this.helpPage = 2;
        drawScreen();
      }
      else if (this.showCredits)
      {
        drawScreen();
      }
      break;
    case -1: 
      // Moves one row up: below 0 wraps to 4 in the list, and below 2 wraps to 4 in options, so
      // rows 0 and 1 are never selected there.
      this.selectedItem--;
      if (this.inMainMenu && this.selectedItem <= -1)
        this.selectedItem = 4;
      else if (this.showOptions && this.selectedItem <= 1)
        this.selectedItem = 4;
      else if (this.showScores) {
        this.selectedItem = 2;
      }
      else if (this.showHelp)
      {
        // Help goes back one page, never below the first; this branch and the credits branch break
        // after their own redraw.
        this.helpPage--;
        if (this.helpPage < 0)
          this.helpPage = 0;
        drawScreen();
        break;
      }
      else if (this.showCredits)
      {
        // Credits have a single page, so the counter is held at 0.
        this.creditsPage--;
        if (this.creditsPage < 0)
          this.creditsPage = 0;
        drawScreen();
        break;
      }
      drawScreen();
      break;
    default:
      break;
    }
  }
}
