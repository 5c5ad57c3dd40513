import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class SplashCanvas extends Canvas implements Runnable {
 boolean resumeGame;
 Thread worker;
 
 public SplashCanvas() {
  this.worker = new Thread(this);
  this.resumeGame = false;
 }

 final void startGame() {
  this.resumeGame = true;
  Display.getDisplay(AppMidlet.instance).setCurrent(this);
  this.worker.start();
 }

 final void startMenu() {
  this.resumeGame = false;
  Display.getDisplay(AppMidlet.instance).setCurrent(this);
  this.worker.start();
 }

 public final void paint(final Graphics graphics) {
 }

 public final void run() {
  System.gc();
  try {
   Thread.sleep(33L);
  } catch (Exception ex) { }
  if (this.resumeGame) {
   new GameCanvas().startGame();
  }
  else {
   new MenuCanvas().start();
  }
  this.worker = null;
 }
}
