/*
 * Downloads a single map image for a GPS position and lets the user pan, zoom and recentre it. The
 * instance moves between three states: 0 idle, 1 loading, 2 error. startLoading moves to 1 and
 * starts a thread whose run fetches a web page, pulls the image address out of it and decodes the
 * image. finishLoading then closes the streams and returns 1 to 0, while an error leaves 2 with
 * its text for paint. setPosition has to be called before startLoading, because the load uses the
 * stored position.
 */
package gps.display;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import gpsj.btgps.GpsData;
import gpsj.dane.GpsFileUtils;
import gpsj.gui.MainScreen;

public final class MapCanvas2 extends Canvas implements Runnable
{
  private GpsData position=new GpsData();
  private MainScreen controller;
  private int state=0;
  private Thread loader;
  private int panStep=25;
  private int offsetX=0,offsetY=0;
  private Image mapImage=null;
  private int zoom=8;
  private StreamConnection connection=null;
  private InputStream inputStream=null;
  private MapCanvas mapCanvas=null;
  private boolean downloadOnEnter=true,positionFromGps=true;

  //variables or references that handle the display of the status information when there is an error
  private String errorText=null;
  private Exception errorException=null;

  //it has a reference to the MapCanvas class
  public MapCanvas2(MainScreen controller,MapCanvas mapCanvas,byte[] bytes)
  {
    //instantiate variables and call methods
    this.controller=controller;
    this.mapCanvas=mapCanvas;
    updatePanStep();
        
    // Reads the two-byte record written by saveOptions, with 1 meaning on and 0 meaning off. A
    // null record, a record of any other length, or other byte values keep both defaults true.
    if(bytes!=null&&bytes.length==2)
    {
      if(bytes[0]==1)
        downloadOnEnter=true;
      else if(bytes[0]==0)
        downloadOnEnter=false;
      if(bytes[1]==1)
        positionFromGps=true;
      else if(bytes[1]==0)
        positionFromGps=false;
    }
  }

  public final synchronized void setFullScreen(boolean fullScreen)
  {
    // The canvas size changes with full screen mode, so panStep has to be recomputed from the new
    // width and height.
    setFullScreenMode(fullScreen);
    updatePanStep();
  }

  private void changeZoom(boolean zoomIn)
  {
    // Zoom only changes while idle, so a running or failed load is never overlapped. The range is
    // 2 to 9: starting from 8, KEY_NUM1 gives 7 and reloads, and at 2 the key does nothing.
    if(state==0)
    {
      if(zoomIn&&zoom>2)
      {
        zoom--;
        startLoading();
      }
      else if((!zoomIn)&&zoom<9)
      {
        zoom++;
        startLoading();
      }
    }
  }

  private synchronized void updatePanStep()
  {
    // panStep is a quarter of the shorter side, for example 44 pixels on a 176x208 screen.
    if(getWidth()<getHeight())
      panStep=getWidth()/4;
    else
      panStep = getHeight()/4;
  }

  private synchronized void panHorizontal(int direction)
  {
    if(mapImage!=null)
    {
      // offsetX is clamped to the range from getWidth()-imageWidth to 0. With a 176-pixel screen
      // and a 300-pixel image, that range is -124..0. If the image is narrower than the screen,
      // the lower bound is positive and is applied last, so the image sits at the right edge.
      offsetX+=direction;
      if(offsetX>0)
        offsetX=0;
      if(offsetX<getWidth()-mapImage.getWidth())
      {
        offsetX=getWidth()-mapImage.getWidth();
      }
      if(isShown())
        repaint();
    }
  }

  private synchronized void panVertical(int direction)
  {
    if(mapImage!=null)
    {
      offsetY+=direction;
      if(offsetY>0)
        offsetY=0;
      if(offsetY<getHeight()-mapImage.getHeight())
      {
        offsetY=getHeight()-mapImage.getHeight();
      }
      if(isShown())
        repaint();
    }
  }

  private synchronized void centerMap()
  {
    if(mapImage!=null)
    {
      // A 300-pixel image on a 176-pixel screen gives offsetX = 88-150 = -62. Nothing is repainted
      // here, so callers must repaint themselves.
      offsetX=getWidth()/2-mapImage.getWidth()/2;
      offsetY=getHeight()/2-mapImage.getHeight()/2;
    }
  }

  public final synchronized void keyPressed(int keyCode)
  {
    switch(getGameAction(keyCode))
    {
      case Canvas.UP:
      {
        // A positive step moves the image down, which shows more of its top.
        panVertical(panStep);
        return;
      }
      case Canvas.DOWN:
      {
        panVertical(-panStep);
        return;
      }
      case Canvas.LEFT:
      {
        panHorizontal(panStep);
        return;
      }
      case Canvas.RIGHT:
      {
        panHorizontal(-panStep);
        return;
      }
    }
    // The number keys are checked only when the key did not map to an arrow game action.
    switch(keyCode)
    {
      case Canvas.KEY_NUM8:
      {
        panVertical(-panStep);
        return;
      }
      case Canvas.KEY_NUM2:
      {
        panVertical(panStep);
        return;
      }
      case Canvas.KEY_NUM4:
      {
        panHorizontal(panStep);
        return;
      }
      case Canvas.KEY_NUM6:
      {
        panHorizontal(-panStep);
        return;
      }
      case Canvas.KEY_NUM1:
      {
        changeZoom(true);
        return;
      }
      case Canvas.KEY_NUM3:
      {
        changeZoom(false);
        return;
      }
      case Canvas.KEY_NUM7:
      {
        centerMap();
        if(isShown())
          repaint();
        return;
      }
      case Canvas.KEY_NUM9:
      {
        controller.toggleNightMode();
        if(isShown())
          repaint();
        return;
      }
    }
  }

  private synchronized void setImage(Image mapImage)
  {
    this.mapImage=mapImage;
    // Each new image starts centred. setImage(null) drops the reference, and centerMap skips the
    // null case.
    centerMap();
  }

  public final void run()
  {
    // Only the thread started by startLoading does any work, and then only while the state is 1.
    if(state==1)
    {
      if(controller.midlet.getLicenseType()!=12)
      {
         HttpConnection connection=null;
         try
         {
              // Opens a connection built from buildRequestParams and reads only its response code.
              // Any failure is ignored, so this step never blocks the map download.
              connection=(HttpConnection)Connector.open("http://updates.example/app/versn.jsp?"+controller.midlet.buildRequestParams());
              connection.getResponseCode();
          }
          catch(Exception exception)
          {
          }

          try
          {
            if(connection != null)
            {
              connection.close();
            }
          }
          catch(Exception exception)
          {
          }
      }
      try
      {
        connection=(StreamConnection)Connector.open("http://www.mapquest.com/maps/map.adp?searchtype=address&formtype=address&latlongtype=decimal&latitude="+position.latitude+"&longitude="+position.longitude+"&zoom="+zoom);
        inputStream=connection.openInputStream();
        String address="map.web.mapquest.com",path="";
        int found=0,ch=0;

        //find the map image host in the page and read the rest of the image address up to the closing quote
        while((ch=inputStream.read())!=-1)
        {
          // Each character is compared against the host name in order. On a mismatch the inner
          // loop stops and scanning resumes with the next character read. After a full match,
          // every character up to the double quote is added to path.
          if(found==0)
          {
            for(int k=0;k<address.length();k++)
            {
              if(k==address.length()-1 && ch==address.charAt(k))
              {
                found=1;
                break;
              }
              else if(ch!=address.charAt(k))
                break;
              ch=inputStream.read();
            }
          }
          else
          {
            if(ch==34)
              break;
            path+=(char)ch;
          }
        }
        // The page stream is closed before the image stream is opened. That lets inputStream be
        // reused for the image, and closeConnections also closes it on exit.
        closeConnections();
        address=address+path;
        Image image=null;

        try
        {
          inputStream=Connector.openInputStream("http://"+address);
          image=Image.createImage(inputStream);
        }
        catch(OutOfMemoryError e1)
        {
          // With no earlier map there is nothing to release, so the load goes straight to the
          // error state.
          if(mapImage==null)
          {
              errorText=controller.midlet.lang.notEnoughMemoryMessage;
              errorException=null;
              state=2;
          }
          else
          {
              //drop the old map and try once more
              try
              {
                image=null;
                // Dropping the old map, and then the failed stream, frees memory before a single
                // retry. A second OutOfMemoryError ends in the error state.
                setImage(null);
                try
                {
                  inputStream.close();
                  inputStream=null;
                }
                catch(Exception exception){}
                inputStream=Connector.openDataInputStream("http://"+address);
                image=Image.createImage(inputStream);
              }
              catch(OutOfMemoryError e2)
              {
                errorText=controller.midlet.lang.notEnoughMemoryMessage;
                errorException=null;
                state=2;
              }
          }
        }
        if(image!=null)
          setImage(image);
      }
      catch(Exception exception)
      {
        // The generic error is recorded only while the state is still 1, so a memory error set
        // above is not overwritten.
        if(state==1)
        {
          errorText=controller.midlet.lang.downloadingErrorTitle;
          errorException=exception;
          state=2;
        }
      }
      // finishLoading runs on success and failure alike. It returns state 1 to 0 and closes the
      // streams in either case.
      finishLoading();
      repaint();
    }
  }

  public final void setPosition(GpsData gpsdata)
  {
    // A null argument takes the position from mapCanvas: the current fix when positionFromGps is set,
    // otherwise the map centre.
    if(gpsdata==null)
    {
      if(positionFromGps)
        position=mapCanvas.getCurrentFix();
      else 
        position=mapCanvas.getCenterFix();
    }
    else
    {
      position=gpsdata;
    }
  }

  public final void startLoading()
  {
    // A load starts only from the idle or error state. It also needs a position with non-zero
    // latitude and longitude and at least 3 satellites. Each accepted call starts a new thread,
    // and the repaint shows the downloading text.
    if((state==0||state==2)&&position.latitude!=0.0f&&position.longitude!=0.0f&&position.satellites>=3)
    {
      state=1;
      loader=new Thread(this);
      loader.start();
      repaint();
    }
  }

  private void closeConnections()
  {
    try
    {
      if(inputStream!=null)
        inputStream.close();
    }
    catch(Exception exception){}
    try
    {
      if(connection!=null)
        connection.close();
    }
    catch(Exception exception){}
    // The fields are cleared even when close fails, so a later call never reuses a stale stream.
    inputStream=null;
    connection=null;
  }

  public final boolean getDownloadOnEnter()
  {
    return downloadOnEnter;
  }

  public final boolean getPositionFromGps()
  {
    return positionFromGps;
  }

  public final String saveOptions(boolean download, boolean fromGps)
  {
    downloadOnEnter=download;
    positionFromGps=fromGps;
    byte record[]=new byte[2];
    
    if(downloadOnEnter)
      record[0]=1;
    else
      record[0]=0;

    if(positionFromGps)
      record[1]=1;
    else
      record[1]=0;

    // The options take effect in memory at once, and the method returns whatever saveWebMapOptions
    // reports for storing them.
    return controller.midlet.saveWebMapOptions(record);
  }

  public final void paint(Graphics graphics)
  {
    // The image is read into a local variable once, so a setImage from the loader thread cannot
    // swap it partway through a paint.
    Image image = mapImage;
    boolean valid = false;
    if(position.satellites>=3)
      valid = true;

    // Without a fix, no-signal background 1 paints the frame colour and a 2-pixel border over the
    // map. Values other than 0 and 1 clear nothing.
    if(valid||controller.midlet.getNoSignalBackground()==0)
    {
      graphics.setColor(controller.midlet.theme.background);
      graphics.fillRect(0, 0, getWidth(), getHeight());
    }
    else
    {
        if(controller.midlet.getNoSignalBackground()==1)
        {
            graphics.setColor(controller.midlet.theme.alert);
            graphics.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    if(image!=null)
    {
      graphics.drawImage(image,offsetX,offsetY,Graphics.TOP|Graphics.LEFT);
      if(!valid&&controller.midlet.getNoSignalBackground()==1)
      {
          graphics.setColor(controller.midlet.theme.alert);
          graphics.fillRect(0,0,getWidth(),2);
          graphics.fillRect(0,0,2,getHeight());
          graphics.fillRect(0,getHeight()-2,getWidth(),2);
          graphics.fillRect(getWidth()-2,0,2,getHeight());
      }
    }

    graphics.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_SMALL));
    graphics.setColor(controller.midlet.theme.text);

    // The waiting text appears only with no map and no load running. The no-fix line also needs
    // positionFromGps and zero satellites.
    if (image == null&&(state == 0 || state == 2))
    {
      if(positionFromGps&&(position.satellites==0))
        graphics.drawString(controller.midlet.lang.noPositionFixMessage, getWidth()/2, getHeight()/2-5, Graphics.BOTTOM|Graphics.HCENTER);
      graphics.drawString(controller.midlet.lang.downloadCanceledMessage, getWidth()/2, getHeight()/2+5, Graphics.TOP|Graphics.HCENTER);
    }
    if(state == 1)
      graphics.drawString(controller.midlet.lang.downloadingTitle+"...", 2, 2, Graphics.TOP|Graphics.LEFT);
    else if(state == 2)
    {
      graphics.drawString(errorText, 2, 2, Graphics.TOP|Graphics.LEFT);
      if(errorException!=null)
        graphics.drawString(controller.midlet.lang.errorTitle+": "+GpsFileUtils.exceptionSummary(errorException), 2, 4+graphics.getFont().getHeight(), Graphics.TOP|Graphics.LEFT);
    }
  }

  public final void finishLoading()
  {
    // From state 2 the error text stays on screen and only the streams are closed.
    if(state==1)
    {
      state=0;
      closeConnections();
    }
    else if(state==2)
      closeConnections();
  }
}
