/*
 * Shows a splash image, an optional logo and one status line while the midlet loads its data.
 * startSplash starts a thread that redoes the layout and repaints every 100 ms. The thread stops
 * once finish has set finished. paint picks the status text from mapStore progress and the midlet
 * state. paint calls finish once progress is 100 and the state is above 0, and run does the same
 * when the canvas is hidden and the state is above 0.
 */
package gps.display;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable
{
  //used for the image screen display
  private Image splashImage=null;
  private int imageX=0,imageY=0;
  
  
  private Image logoImage=null;
  private int logoX=0,logoY=0;
  
  private int textY=0;
  
  private Thread thread;
  
  public GPSMIDlet midlet;
  
  //used for certain fonts
  private Font smallPlainFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
  
  private boolean finished=false;
  
  public SplashCanvas(GPSMIDlet midlet, Image logoImage)
  {
    this.midlet=midlet;
    this.logoImage=logoImage;
  }
  
  
  /**
   * The return value is 25000 when the width exceeds 128, and otherwise width times height, for
   * example 20480 on a 128x160 screen.
   */
  public final int startSplash(Image image)
  {
    splashImage=image;
    setFullScreenMode(true);
    thread=new Thread(this);
    thread.start();
    if(getWidth()>128)
      return 25000;
    else
      return getWidth()*getHeight();
  }

  
  private void layoutSplash()
  {
    // The image is centred. The logo is placed at a fixed offset from the image corner. The text
    // sits 10 pixels above the image bottom but is raised so a line of the small font stays on
    // screen.
    imageX=getWidth()/2-splashImage.getWidth()/2;
    imageY=getHeight()/2-splashImage.getHeight()/2;
    if(logoImage!=null)
    {
      logoX=imageX+66;
      logoY=imageY+107;
    }
    textY=imageY+splashImage.getHeight()-10;
    if(textY+smallPlainFont.getHeight()>getHeight())
      textY=getHeight()-smallPlainFont.getHeight();
  }

  
  public final void run()
  {
    do
    {
      // Checking finished before the layout matters, because finish sets splashImage to null and
      // layoutSplash reads its size.
      if(finished)
        break;
      if(isShown())
      {
        layoutSplash();
        repaint();
      }
      else  if(midlet.getState()>0)
        finish();
      synchronized(this)
      {
        try
        {
          wait(100L);
        }
        catch(InterruptedException e) { }
      }
    }
    while(true);
  }

  public final void paint(Graphics g)
  {
    try
    {
      g.setColor(16580348);
      g.fillRect(0,0,getWidth(),getHeight());
      g.drawImage(splashImage,imageX,imageY,Graphics.TOP|Graphics.LEFT);
      if(logoImage!=null)
        g.drawImage(logoImage,logoX,logoY,Graphics.TOP|Graphics.LEFT);
      g.setColor(2821647);
      g.setFont(smallPlainFont);
      if(midlet.mapStore==null)
      {
        g.drawString(midlet.lang.readingDataMessage,getWidth()/2,textY,Graphics.TOP|Graphics.HCENTER);
        return;
      }
      // The progress message is shown until progress reaches 100, for example "…45%".
      if(midlet.mapStore!=null&&midlet.mapStore.progress<100)
      {
        g.drawString(midlet.lang.settingUpMapMessage+midlet.mapStore.progress+"%",getWidth()/2,textY,Graphics.TOP|Graphics.HCENTER);
        return;
      }
      if(midlet.mapStore==null||midlet.mapStore.progress!=100)
        return;
      if(midlet.getState()==0)
      {
        g.drawString(midlet.lang.creatingGuiMessage,getWidth()/2,textY,Graphics.TOP|Graphics.HCENTER);
        return;
      }
      finish();
    }
    catch(Exception e) { }
  }

  /**
   * Dropping the image after it is no longer needed lets its memory be reclaimed.
   */
  private synchronized void finish()
  {
    finished=true;
    splashImage=null;
  }
}
