/*
 * Runs the title menu as a Scene: init builds the entry list and its icons, update reads keys each
 * tick and changes numbered states, and draw paints the current state. State 0 is the icon list,
 * and choosing an entry makes that entry's id the new state, so ids and state numbers share one
 * range. Pages 2 to 6 return to state 0 on their back key. State 1 starts a game, 2 can load a
 * save, 6 can quit, and 7, 8, 9 and 12 open a link. MenuScreen.listIndex serves as the cursor or
 * scroll offset of whichever page is open.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu
  implements Scene
{
  /**
   * 0 is the list; any other value is an entry id copied from entryIds.
   */
  private byte state;
  private byte selectedIndex;
  private Image[] menuImages;
  private int tickCounter;
  /**
   * Static and built only on the first init, so later changes to the SmsShop strings leave the
   * list as it is.
   */
  private static byte[] entryIds;
  private static MainMenu instance;
  // 关于页面显示的文字
  public static String[] creditsLines = { "<游戏名称>", "新蜀山剑侠",
      "版本：1.00", "", "<客服电话>", "010-5550", "0000-000",
      "<客服邮箱>", "cs@mail", ".example", "", "<监制>", "张三", "",
      "<策划>", "李四", "王五", "", "<程序>", "赵六", "",
      "<美术>", "孙七", "周八", "", "<音乐>", "吴九", "", "<测试>",
      "郑十", "钱二", "冯一", "qa_user" };

  private MainMenu()
  {
  }

  public static MainMenu getInstance()
  {
    if (instance == null) {
      instance = new MainMenu();
    }
    return instance;
  }

  /**
   * Drops the icons and the shared banner; init has to run again before draw, which indexes
   * menuImages.
   */
  public final void release()
  {
    for (byte b = 0; b < this.menuImages.length; b = (byte)(b + 1))
      this.menuImages[b] = null;
    this.menuImages = null;
    
    Preferences.imageBanner = null;
  }

  public final void init()
  {
	  if (entryIds == null)
    {
      // Entry 7 goes in after entry 2 when SmsShop.appVersion is non-empty, and entry 8 when
      // SmsShop.appName is non-empty; e.g. only appName set gives {1, 2, 8, 3, 4, 5, 6}.
      if (SmsShop.appVersion.equals(""))
        if (SmsShop.appName.equals("")) {
          entryIds = new byte[] { 1, 2, 3, 4, 5, 6 };
        }
        else
          entryIds = new byte[] { 1, 2, 8, 3, 4, 5, 6 };
      else if (SmsShop.appName.equals(""))
        entryIds = new byte[] { 1, 2, 7, 3, 4, 5, 6 };
      else {
        entryIds = new byte[] { 1, 2, 7, 8, 3, 4, 5, 6 };
      }
    }
    MenuScreen.getInstance().needRedraw = true;
    GameData.getInstance().loadData("xss_llv");
    // With both slots empty the cursor starts at index 0; otherwise it starts at index 1, which
    // holds id 2, the save-slot page, in every list built above.
    if ((GameData.saveSlots[0][0] == 0) && (GameData.saveSlots[1][0] == 0)) {
      this.selectedIndex = 0;
    }
    else {
      this.selectedIndex = 1;
      MenuScreen.listIndex = GameData.lastSlot;
    }
    this.menuImages = new Image[entryIds.length];
    for (int i = 0; i < entryIds.length; i++) {
      // Paths join "/u/m" with the id, so id 7 loads "/u/m7".
      this.menuImages[i] = ImageLoader.loadImage("/u/m" + entryIds[i]);
    }

    setState(0);
  }

  public final void draw(Graphics g)
  {
    switch (this.state) {
    case 0:
      Painter.fillRect(g, 0, 0, 0, 240, 320);
      if (Preferences.imageBanner != null) {
        Painter.drawImage(g, Preferences.imageBanner, 0, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
      }

      MenuScreen.getInstance().drawRows(g, entryIds.length, this.selectedIndex);

      // Icons are spread down the screen with integer math on b * 195 / length; with 6 entries
      // they sit at y 71, 103, 136, 168, 201 and 233.
      for (byte b = 0; b < entryIds.length; b = (byte)(b + 1)) {
        Painter.drawImage(g, this.menuImages[b], 0, 120, 
        	71 + b * 195 / entryIds.length, 
        	Graphics.HCENTER | Graphics.VCENTER);
      }
      break;
    case 2:
      MenuScreen.getInstance().drawUiBox(g, 24, 33, 58, 174, 204);

      Painter.drawImage(g, this.menuImages[this.selectedIndex], 0, 120, 75, Graphics.HCENTER | Graphics.VCENTER);

      MenuScreen.getInstance().drawSaveSlots(g);
      MenuScreen.getInstance().drawFooter(g);
      break;
    case 3:
      MenuScreen.getInstance().drawVolumePage(g);
      break;
    case 4:
      MenuScreen.getInstance().hideFooterOnce();
      MenuScreen.getInstance().drawHelpPage(g);
      Painter.drawImage(g, this.menuImages[this.selectedIndex], 0, 120, 75, Graphics.HCENTER | Graphics.VCENTER);
      break;
    case 5:
      MenuScreen.getInstance().hideFooterOnce();
      MenuScreen.getInstance().drawListPage(g);
      Painter.drawImage(g, this.menuImages[this.selectedIndex], 0, 120, 75, Graphics.HCENTER | Graphics.VCENTER);
      break;
    case 6:
      MenuScreen.getInstance().drawFooterPage(g);
      Painter.drawImage(g, this.menuImages[this.selectedIndex], 0, 120, 75, Graphics.HCENTER | Graphics.VCENTER);
      g.setColor(0);
      g.drawString("是否退出游戏？", 120, 160, Graphics.HCENTER | Graphics.BASELINE);
      break;
    }
  }

  public final void update()
  {
    if (GameCanvas.pressedKeys != 0) {
      MenuScreen.getInstance().needRedraw = true;
    }
    this.tickCounter = (++this.tickCounter > 31 ? 0 : this.tickCounter);

    switch (this.state) {
    case 0:
      // Only the first matching key in this chain acts per tick; 8 steps back and 4 forward, both
      // wrapping, e.g. back from index 0 goes to length - 1.
      if (GameCanvas.consumeKey(8)) {
        this.selectedIndex = (--this.selectedIndex < 0 ? (byte)(entryIds.length - 1) : this.selectedIndex);
      }
      else if (GameCanvas.consumeKey(4)) {
        this.selectedIndex = (++this.selectedIndex >= entryIds.length ? 0 : this.selectedIndex);
      }
      else if ((GameCanvas.consumeKey(16)) || (GameCanvas.consumeKey(128)))
      {
        // The entry id becomes the state, e.g. index 2 in {1, 2, 7, ...} enters state 7.
        setState(entryIds[this.selectedIndex]);
      }
      break;
    case 1:
      GameData.getInstance().newGame();
      GameState.createNew();
      GameCanvas.getInstance().setScene(GameScreen.getInstance());
      GameScreen.getInstance().setMode(0);
      break;
    case 2:
      // Keys 2 and 1 swap between slot 0 and slot 1 via 1 - listIndex. Confirm loads "xss_l1" or
      // "xss_l2" only when that slot's first value is non-zero, and 256 goes back.
      if ((!GameCanvas.consumeKey(2)) && (!GameCanvas.consumeKey(1)))
      {
        if ((!GameCanvas.consumeKey(128)) && (!GameCanvas.consumeKey(16))) {
          if (GameCanvas.consumeKey(256))
            setState(0);
        }
        else if (GameData.saveSlots[MenuScreen.listIndex][0] != 0) {
          switch (MenuScreen.listIndex) {
          case 0:
            GameData.getInstance().loadData("xss_l1");
            break;
          case 1:
            GameData.getInstance().loadData("xss_l2");
          }
          GameCanvas.getInstance().setScene(GameScreen.getInstance());
        }
      }
      else {
        MenuScreen.listIndex = ((short)(1 - MenuScreen.listIndex)); }
      break;
    case 3:
      if (GameCanvas.consumeKey(400)) {
        setState(0);
      }
      MenuScreen.getInstance();
      MenuScreen.adjustSlider();
      break;
    case 4:
      if (GameCanvas.consumeKey(4)) {
        // The offset is clamped to 0..helpLines.length - 8, or held at 0 with 8 lines or fewer;
        // e.g. 20 lines allow offsets up to 12.
        MenuScreen.listIndex = ((short)(++MenuScreen.listIndex > MenuScreen.helpLines.length - 8 ? (MenuScreen.helpLines.length - 8 > 0 ? (byte)(MenuScreen.helpLines.length - 8) : 0) : MenuScreen.listIndex));
      }
      else if (GameCanvas.consumeKey(8)) {
        MenuScreen.listIndex = ((short)(--MenuScreen.listIndex < 0 ? 0 : MenuScreen.listIndex));
      }
      else if (GameCanvas.consumeKey(256)) {
        setState(0);
      }
      break;
    case 5:
      if (GameCanvas.consumeKey(4)) {
        // The top offset is creditsLines.length - 5, so with the 33 lines above it stops at 28.
        MenuScreen.listIndex = ((short)(++MenuScreen.listIndex > creditsLines.length - 5 ? (byte)(creditsLines.length - 5) : MenuScreen.listIndex));
      }
      else if (GameCanvas.consumeKey(8)) {
        MenuScreen.listIndex = ((short)(--MenuScreen.listIndex < 0 ? 0 : MenuScreen.listIndex));
      }
      else if (GameCanvas.consumeKey(256)) {
        setState(0);
      }
      break;
    case 6:
      if ((GameCanvas.consumeKey(128)) || (GameCanvas.consumeKey(16)))
        GameCanvas.getInstance().quit();
      else if (GameCanvas.consumeKey(256))
        setState(0);
      break;
    case 7:
      // The menu goes back to the list before the link opens, so each visit opens it at most once.
      setState(0);
      if ((SmsShop.appVersion == null) || (SmsShop.appVersion.equals(""))) break;
      GameCanvas.getInstance().openUrl(SmsShop.appVersion);
      break;
    case 8:
    case 9:
    case 12:
      setState(0);

      if ((SmsShop.appName == null) || (SmsShop.appName.equals(""))) break;
      GameCanvas.getInstance().openUrl(SmsShop.appName); 
     }
  }

  /**
   * Every state change zeroes MenuScreen.listIndex and requests a redraw, so each page opens at
   * its first row or slot.
   */
  private void setState(int newState)
  {
    MenuScreen.listIndex = 0;
    MenuScreen.getInstance().needRedraw = true;
    this.state = ((byte)newState);
  }

}
