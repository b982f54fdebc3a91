package gps.display;

import com.nokia.mid.ui.DeviceControl;

import gpsj.gui.GpsMenuScreen;

import javax.microedition.lcdui.Display;

/**
 * The mode comes from getBacklightMode(). In mode 1 a 1000 ms flash is repeated every 99 ms, keeping the
 * backlight lit. In mode 2 the lights go off after 30 s and again every 60 s. Any other value
 * makes the thread end at once.
 */
public final class BacklightTimer implements Runnable
{
  private int state=0;
  private Thread timerThread=null;
  private GpsMenuScreen parent=null;

  public BacklightTimer(GpsMenuScreen displayScreen)
  {
    parent=displayScreen;
    state=parent.midlet.getBacklightMode();
    timerThread=new Thread(this);
    timerThread.start();
  }

  /**
   * notify wakes the thread from its wait so it sees state 0 and exits without sitting out a 60 s
   * wait.
   */
  public final synchronized void stopTimer()
  {
    if(state==1||state==2)
    {
      if(state==2)
        Display.getDisplay(parent.midlet).flashBacklight(1);
      state=0;
      try
      {
        notify();
      }
      catch(Exception e){}
      timerThread = null;
    }
  }
  public final void run()
  {
    boolean longWait=true;
    while(state==1||state==2)
    {
      if(state==1)
      {
        Display.getDisplay(parent.midlet).flashBacklight(1000);
      }
      else if(state==2)
      {
        if(longWait)
        {
          synchronized(this)
          {
             try
             {
               wait(30000);
             }
             catch(Exception e){}
          }
          longWait=false;
          // stopTimer may have cut the 30 s wait short, so the state is checked again before the
          // lights are touched.
          if(state!=2)
            return;
          Display.getDisplay(parent.midlet).flashBacklight(1);
          Display.getDisplay(parent.midlet).flashBacklight(0);
          DeviceControl.setLights(0,0);
        }
        else
        {
          Display.getDisplay(parent.midlet).flashBacklight(1);
          Display.getDisplay(parent.midlet).flashBacklight(0);
          DeviceControl.setLights(0,0);
        }
      }
      synchronized(this)
      {
        try
        {
          // The thread returns once the state is no longer 1 or 2.
          if(state==1)
            wait(99);
          else if(state==2)
            wait(60000);
          else
            return;
        }
        catch(Exception e){}
      }
    }
  }
}
