/*
 * Shows a blank canvas while a background thread runs once. The thread requests garbage collection
 * and sleeps 33 ms, then creates and starts either a GameCanvas or a MenuCanvas, depending on
 * whether startGame or startMenu set startsGame, and finally drops its thread reference.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class SplashCanvas extends Canvas implements Runnable {
 boolean startsGame;
 Thread worker;
 
 public SplashCanvas() {
  this.worker = new Thread(this);
  this.startsGame = false;
 }

 final void startGame() {
  this.startsGame = true;
  Display.getDisplay(AppMidlet.instance).setCurrent(this);
  this.worker.start();
 }

 final void startMenu() {
  this.startsGame = false;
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
  if (this.startsGame) {
   new GameCanvas().startGame();
  }
  else {
   new MenuCanvas().start();
  }
  this.worker = null;
 }
}
