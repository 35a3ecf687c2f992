/*
 * Shows a fixed end-of-game text screen until any key is pressed, then returns control to the
 * midlet. paint draws white text on black; keyPressed hands off to the midlet.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Separate canvas for the end of game scene
class EndingCanvas extends FullCanvas {

  GameMidlet game;

  EndingCanvas(GameMidlet g) {
    game = g;
  }

  public void paint(Graphics g) {
    // Clip and fill assume a 128 by 128 screen.
    g.setClip(0, 0, 128, 128);
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, 128, 128);
    Font normalFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    g.setFont(normalFont);
    g.setColor(255, 255, 255);
    g.drawString("曹操最终统一了中国！", 8, 30, Graphics.TOP | Graphics.LEFT);
    g.drawString("恭喜你完成了游戏！！", 11, 50, Graphics.TOP | Graphics.LEFT);
    g.drawString("示例游戏工作室", 22, 80, Graphics.TOP | Graphics.LEFT);
  }

  public void keyPressed(int code) {
    // Any key code leaves; the midlet drops this canvas and shows a new menu.
    game.returnFromEnding();
  }
}
