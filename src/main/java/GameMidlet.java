import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

  MenuCanvas menuScreen;
  BattleCanvas gameScreen;
  BattleCanvas2 battleScreen;
  TroopPlacementCanvas formationScreen;
  EndingCanvas endingScreen;

  public GameMidlet() {
    menuScreen = new MenuCanvas(this, true, true);
  }

  public void startApp() {
    Display.getDisplay(this).setCurrent(menuScreen);
  }

  void returnToMenu() {
    gameScreen = null;
    // Requires an open battle screen; its running flag is cleared before dispose, so its loop ends
    // before the screen is dropped.
    battleScreen.running = false;
    battleScreen.dispose();
    battleScreen = null;
    System.gc();
    menuScreen = new MenuCanvas(this, false, true);
    Display.getDisplay(this).setCurrent(menuScreen);
  }

  void startGame() {
    menuScreen = null;
    // Dropping the menu and collecting first lets its memory go before the battle canvas is
    // allocated.
    System.gc();
    gameScreen = new BattleCanvas(this);
    gameScreen.resetMoveState();
    Display.getDisplay(this).setCurrent(gameScreen);
    // Start the game thread once the screen is displayed
    gameScreen.startGameThread();
  }

  void startBattle() {
    gameScreen.stopGameThread();
    // Stopped before the back buffer is released; endBattle redraws the buffer before this screen
    // is shown again.
    gameScreen.releaseBackBuffer();
    battleScreen = new BattleCanvas2(this, gameScreen);
    Display.getDisplay(this).setCurrent(battleScreen);
    battleScreen.startThread();
  }

  void endBattle() {
    battleScreen.running = false;
    battleScreen.dispose();
    battleScreen = null;
    System.gc();
    gameScreen.selMoveTimed = false;
    gameScreen.detailSprite = null;
    // A won game is not saved on resume.
    if (!gameScreen.gameWon) {
      gameScreen.saveToRecord();
    }
    gameScreen.partialRepaint = false;
    // Redraw the back buffer before showing the game screen again
    gameScreen.renderBackBuffer();
    Display.getDisplay(this).setCurrent(gameScreen);
    gameScreen.startGameThread();
  }

  void loadSavedGame() {
    menuScreen.releaseImages();
    menuScreen = null;
    gameScreen = new BattleCanvas(this);
    gameScreen.resetMoveState();
    // Force restore of saved record
    gameScreen.resumeFromSave = true;
    Display.getDisplay(this).setCurrent(gameScreen);
    // Start the game thread once the screen is displayed
    gameScreen.startGameThread();
  }

  void showFormation() {
    // closeFormation restarts the thread stopped here.
    gameScreen.stopGameThread();
    formationScreen = new TroopPlacementCanvas(this, gameScreen);
    Display.getDisplay(this).setCurrent(formationScreen);
  }

  void showMenu() {
    gameScreen.stopGameThread();
    menuScreen = new MenuCanvas(this, false, false);
    Display.getDisplay(this).setCurrent(menuScreen);
  }

  void resumeFromMenu() {
    // Releases the menu built by showMenu, which had stopped the thread.
    menuScreen.releaseImages();
    menuScreen = null;
    Display.getDisplay(this).setCurrent(gameScreen);
    // Start the game thread once the screen is displayed
    gameScreen.startGameThread();
  }

  void closeFormation() {
    formationScreen = null;
    Display.getDisplay(this).setCurrent(gameScreen);
    // Start the game thread once the screen is displayed
    gameScreen.startGameThread();
  }

  // Separate screen for the ending scene
  void showEnding() {
    gameScreen.stopGameThread();
    // The battle screen's buffer is released before its reference is dropped.
    gameScreen.releaseBackBuffer();
    gameScreen = null;
    endingScreen = new EndingCanvas(this);
    Display.getDisplay(this).setCurrent(endingScreen);
  }

  void returnFromEnding() {
    endingScreen = null;
    menuScreen = new MenuCanvas(this, false, true);
    Display.getDisplay(this).setCurrent(menuScreen);
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    // Save the game state on exit unless no game is running or every skip condition holds
    if (gameScreen != null && ((!gameScreen.loading)||(!gameScreen.gameWon)||(!gameScreen.showIntro)||(menuScreen != null))) {
      gameScreen.saveToRecord();
    }
  }

  void restartLevel() {
    menuScreen.releaseImages();
    menuScreen = null;
    // Ask for a restart of the thread instead of doing it right away
    gameScreen.requestRestart();
    gameScreen.resetMoveState();
    Display.getDisplay(this).setCurrent(gameScreen);
    // Start the game thread once the screen is displayed
    gameScreen.startGameThread();
  }
}
