package gps.display;

import gpsj.btgps.GpsConnection;
import gpsj.btgps.GpsData;
import gpsj.dane.GeoMath;
import gpsj.dane.PointList;
import gpsj.dane.Waypoint;
import gpsj.gui.MainScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Compass dial redrawn by its own thread about every 100 ms. GPS data is read only on every tenth
 * pass, and the dial is interpolated toward the new heading in between.
 */
public final class CompassCanvas extends Canvas implements Runnable
{
  //used to determine the center of the circle
  private int centerX=0,centerY=0;

  //circle radius
  private int radius=50;

  //true if there is a fix
  private boolean hasFix=false;
  
  //reference that keeps the data of the waypoints lon,lat & their labels
  private PointList pointList;
  
  //the distance to the given waypoint
  private float distanceToWaypoint=0.0f;
  
  //reference to the GpsConnection, which has methods that bring the GPS data like lon,lat & so on
  private GpsConnection connection;
  
  //the update thread and its stop flag
  private Thread thread;
  private boolean stopped=false;

  //reference to the MainScreen
  private MainScreen mainScreen;
  
  private int count = 0;

  private float lat=0.0f,lon=0.0f;
  
  //the speed
  private float speed=0.0f;
  
  //used to keep the data about the number of the satellites
  private int sats=0;
  
  //the dial rotation, interpolated between fixes
  private int dialRotation=0;
  
  //the current heading between 0 and 360 degree
  private int head=0;
  
  //the bearing to the given waypoint
  private int bearing=0;
  
  //used to keep the data of the heading delta between last two headings
  private int headingDelta=0;


  //reference to the fonts
  private Font smallFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
  private Font unitsFont=Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_SMALL);
  private Font plainFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
  private Font boldFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
  private Font headingFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE);
  
  public CompassCanvas(MainScreen mainScreen,GpsConnection gpsConnection,PointList pointList)
  {
    //instantiate some variables and call some methods
    this.mainScreen = mainScreen;
    connection = gpsConnection;
    this.pointList = pointList;
    thread=new Thread(this);
    thread.start();
  }

  //computes the dial center and radius from the canvas size
  private void updateGeometry()
  {
    // Portrait sizes the dial from the width; otherwise from the height, leaving a text line
    // above. 240x320 with a 20-pixel font gives radius 118 and centre 160; 320x240 gives radius
    // 108 and centre 128.
    if(getWidth()<getHeight()-plainFont.getHeight())
    {
      radius=getWidth()/2-2;
      centerY=getHeight()/2;
    }
    else
    {
      radius=getHeight()/2-plainFont.getHeight()/2-2;
      centerY=radius+plainFont.getHeight();
    }
    centerX=getWidth()/2;
  }

  //switches full screen mode and wakes the update thread
  public final synchronized void setFullScreen(boolean en)
  {
    setFullScreenMode(en);
    // Wakes the thread so the new size is laid out without waiting out the 100 ms.
    notify();
  }

  // the thread method is executed when the execution of this thread is started i,e: when the thread.start method is called.
  public final void run()
  {
    //the current thread is suspended for 100ms or the thread is notifyed
    synchronized(this)
    {
      try
      {
        wait(100L);
      }
      catch(InterruptedException e) { }
    }

    //this thread repeats the same operations until it is stopped
    while(!stopped)
    {
      updateFromGps();
      
      //if the canvas is visible then update and repaint
      if(isShown())
      {
        updateGeometry();
        repaint();
      }
      
      //increment the count by one until 9 is reached
      if(count==9)
        count=0;
      else
        count++;

      //the current thread is suspended for 100ms or the thread is notifyed
      synchronized(this)
      {
        try
        {
          wait(100L);
        }
        catch(InterruptedException e) { }
      }
    }
  }

  //it is used to update the heading
  private void updateFromGps()
  {
    // gpsdata is non-null only when count is 0. hasFix then carries over to the nine passes that
    // follow.
    GpsData gpsdata=null;
    
    //if count==0
    if(count==0)
    {
      //gpsdata is returned by the getData method of the connection reference
      gpsdata=connection.getData();
      
      //if the connection state is 2 and gpsdata is not null and the number of the satellites is greater or equal to 3
      if(connection.getState()==2&&gpsdata!=null&&gpsdata.satellites>=3)
      {
          hasFix=true;
      }
      else
      {
          hasFix=false;
      }
    }
    
    //if there is a fix
    if(hasFix)
    {
      //if count==0
      if(count==0)
      {
          //assign the fields to the gpsdata fields
          lat=gpsdata.latitude;
          lon=gpsdata.longitude;
          speed=gpsdata.speedKmh;
          sats=gpsdata.satellites;

          //calculate the difference between the current course and the previous course
          headingDelta=(int)gpsdata.course-head;
          //wrap the delta into -180..180
          if(headingDelta>180)
              headingDelta-=360;
          else if(headingDelta<-180)
              headingDelta+=360;
          head=(int)gpsdata.course;
          
          //if there is a waypoint
          if(mainScreen.midlet.getPendingAction()>=0&&mainScreen.midlet.getPendingAction()<pointList.size())
          {
              //obtain the waypoint
              Waypoint waypoint1=(Waypoint)pointList.elementAt(mainScreen.midlet.getPendingAction());
              //calculate the bearing
              bearing=GeoMath.bearing(lat,lon,waypoint1.latitude,waypoint1.longitude);
              //calculate the distance to the given waypoint
              distanceToWaypoint=GeoMath.distance(lat,lon,waypoint1.latitude,waypoint1.longitude);
          }
      }
      //interpolate the heading between the last two fixes
      dialRotation=(int)(head-((9-count)/9f)*headingDelta);
      
      dialRotation=(360-dialRotation);
      
    }
  }

  //it is invoked when a key is pressed
  public final synchronized void keyPressed(int keyCode)
  {
    //if the keyCode==KEY_NUM9
    switch(keyCode)
    {
      case Canvas.KEY_NUM9:
        mainScreen.toggleNightMode();
    }
  }
  
  
  public final void paint(Graphics g)
  {
    if(hasFix||mainScreen.midlet.getNoSignalBackground()==0)
    {
      g.setColor(mainScreen.midlet.theme.background);
      g.fillRect(0,0,getWidth(),getHeight());
    }
    else if(mainScreen.midlet.getNoSignalBackground()==1)
    {
      g.setColor(mainScreen.midlet.theme.alert);
      g.fillRect(0,0,getWidth(),getHeight());
    }
    g.setColor(mainScreen.midlet.theme.text);
    if(hasFix)
    {
      g.setFont(headingFont);
      g.drawString(""+sats,getWidth()-4,getHeight()-1,Graphics.BOTTOM|Graphics.RIGHT);
      String speedText = "";
      String speedUnits = "";
      // Interval 0 is metric and 1 is miles, at 1.609344 km per mile. Other values leave the text
      // empty.
      if(mainScreen.midlet.getLengthUnit()==0)
      {
        speedText=Float.toString(speed);
        speedUnits="km/h";
      }
      else if(mainScreen.midlet.getLengthUnit()==1)
      {
        speedText=Float.toString(GeoMath.roundTo(speed/1.609344f,1));
        speedUnits="mi/h";
      }
      drawReadout(g,speedText,speedUnits,true);
    }
    if(mainScreen.midlet.getPendingAction() >= 0 && mainScreen.midlet.getPendingAction() < pointList.size())
    {
      String distanceText="";
      String distanceUnits="";
      if(mainScreen.midlet.getLengthUnit()==0)
      {
        float rounded;
        // Distances under 1 km are shown as whole metres, so 0.457 km becomes 457 m.
        if((rounded=GeoMath.roundTo(distanceToWaypoint,3))<1.0F)
        {
          distanceText=Integer.toString((int)(rounded*1000F));
          distanceUnits="m";
        }
        else
        {
          distanceText=Float.toString(rounded);
          distanceUnits="km";
        }
      }
      else if(mainScreen.midlet.getLengthUnit()==1)
      {
        distanceText=Float.toString(GeoMath.roundTo(distanceToWaypoint/1.609344f,3));
        distanceUnits="mi";
      }
      drawReadout(g,distanceText,distanceUnits,false);
      g.setFont(plainFont);
      Waypoint waypoint = (Waypoint)pointList.elementAt(mainScreen.midlet.getPendingAction());
      
      // Too wide a name for half the screen falls back to the small font, then to its first five
      // characters plus "...".
      if(g.getFont().stringWidth(waypoint.name)>getWidth()/2-10)
      {
        g.setFont(smallFont);
        if(g.getFont().stringWidth(waypoint.name)>getWidth()/2-10)
          g.drawString(waypoint.name.substring(0,5)+"...",2,1,Graphics.TOP|Graphics.LEFT);
        else
          g.drawString(waypoint.name,2,1,Graphics.TOP|Graphics.LEFT);
      }
      else
      {
        g.drawString(waypoint.name,2,1,Graphics.TOP|Graphics.LEFT);
      }
    }
    g.setColor(mainScreen.midlet.theme.fieldBackground);
    g.fillArc(centerX-radius,centerY-radius,2*radius,2*radius,0,360);
    g.setColor(mainScreen.midlet.theme.text);
    g.drawArc(centerX-radius,centerY-radius,2*radius,2*radius,0,360);
    int spareX=0;
    
    int spareY=0;
    
    int spareAngle=0;
    
    Object spareLabel=null;
    
    g.setFont(smallFont);
    
    int northX=0;
    int northY=0;
    int southX=0;
    int southY=0;
    // paint the letters, numbers and ticks around the dial
    for(int angle=0;angle<360;angle+=30)
    {
     
    // dy is the y component in cartesian coordinates
      int dy=(int)(radius*Math.cos(Math.toRadians(dialRotation+angle)));
    // dx is the x component in cartesian coordinates
      int dx=(int)(radius*Math.sin(Math.toRadians(dialRotation+angle)));
      int letter=32;
      String label = angle+"";
      if(angle==0)
      {
      // at angle 0 it paints north and saves its vector to draw the small north-south line inside the compass
        letter=78;
        northX=dx;
        northY=dy;
      }
      
      //N, E, S and W; 32 means no letter
      else if(angle==90)
        letter=69;
      else if(angle==180)
      {
        letter=83;
        southX=dx;
        southY=dy;
      }
      else if(angle==270)
        letter=87;
      
      if(letter!=32)
      {
       //if letter is not N then use plain font else use bold font
        if(letter==78)
          g.setFont(boldFont);
        else
          g.setFont(plainFont);
        g.drawString(""+(char)letter,(int)(dx/1.35D+centerX),(int)(-(dy/1.35D)+centerY+g.getFont().getHeight()/2),Graphics.BOTTOM|Graphics.HCENTER);
        g.drawLine(dx+centerX,-dy+centerY,(int)(dx/1.12D+centerX),(int)(-(dy/1.12D)+centerY));
        g.setFont(smallFont);
      }
      else
      {
        g.drawString(label.substring(0,label.length()-1),(int)(dx/1.35D+centerX),(int)(-(dy/1.35D)+centerY+g.getFont().getHeight()/2),Graphics.BOTTOM|Graphics.HCENTER);
        g.drawLine(dx+centerX,-dy+centerY,(int)(dx/1.08D+centerX),(int)(-(dy/1.08D)+centerY));
      }
    }
    g.setColor(mainScreen.midlet.theme.border);
    //draw the small north-south line inside the compass
    g.drawLine((int)(northX/1.6D+centerX),(int)(-(northY/1.6D)+centerY),(int)(southX/1.6D+centerX),(int)(-(southY/1.6D)+centerY));
    
    //if there is a waypoint 
    if(mainScreen.midlet.getPendingAction()>=0&&mainScreen.midlet.getPendingAction()<pointList.size())
    {
      //set the color
      g.setColor(mainScreen.midlet.theme.highlight);

      int relativeBearing;
      //bearing relative to the current heading
      if((relativeBearing=bearing-head)<0)
        relativeBearing=360+relativeBearing;
        
      //draw the needle
      int needleLength=(int)((radius*1.5D-plainFont.getHeight())*0.7D);
      int headSize=needleLength/4;
      int tipY=(int)(needleLength*Math.cos(Math.toRadians(relativeBearing)));
      int tipX=(int)(needleLength*Math.sin(Math.toRadians(relativeBearing)));
      int leftY=(int)(headSize*Math.cos(Math.toRadians(relativeBearing-60)));
      int leftX=(int)(headSize*Math.sin(Math.toRadians(relativeBearing-60)));
      int rightY=(int)(headSize*Math.cos(Math.toRadians(relativeBearing+60)));
      int rightX=(int)(headSize*Math.sin(Math.toRadians(relativeBearing+60)));
      g.drawLine(centerX-tipX/2,centerY+tipY/2,centerX+tipX/2,centerY-tipY/2);
      g.fillTriangle(centerX-leftX/2,centerY+leftY/2,centerX-rightX/2,centerY+rightY/2,centerX+tipX/2,centerY-tipY/2);
    }
    g.setColor(mainScreen.midlet.theme.alert);
    
    //paint the small heading marker above the compass
    g.fillTriangle(centerX,centerY-radius-2,centerX-5,centerY-radius-10,centerX+5,centerY-radius-10);
    //if the connection state is 5, show the no signal banner
    if(connection.getState()==5)
    {
        //set the font as small 
      g.setFont(smallFont);
      //set the color black
      g.setColor(0);
      //fill a rectangle
      g.fillRect(0,0,getWidth(),smallFont.getHeight()+4);
      //set the color white
      g.setColor(16777215);
      g.drawString(mainScreen.midlet.lang.licenseExpiredMessage,getWidth()/2,2,Graphics.TOP|Graphics.HCENTER);
    }
  }
  //drawReadout draws the GPS data on the screen (like the numbers)
  private void drawReadout(Graphics g, String value, String units, boolean atBottom)
  {
    // Fonts are tried from large to bold. If both are too wide, value and units go together in the
    // small font.
    int valueWidth=headingFont.stringWidth(value);
    int unitsWidth=unitsFont.stringWidth(units);
    
    int margin=10;
    // The bottom readout gets margin -width/4 when the gap above the dial fits the heading font,
    // so 240 wide allows 180 pixels. Otherwise the limit is 100; the top readout gets 110.
    if(atBottom)
    {
      if(centerY-radius>headingFont.getHeight())
        margin=-getWidth()/4;
      else {
            margin=20;
      }
    }
    Font font;
    
    if(valueWidth+unitsWidth>getWidth()/2-margin)
    {
      if((valueWidth=boldFont.stringWidth(value))+unitsWidth>getWidth()/2-margin)
      {
        g.setFont(smallFont);
        if(atBottom) {
            g.drawString(value+units,2,getHeight()-1,Graphics.BOTTOM|Graphics.LEFT);
        }
        else
            g.drawString(value+units,getWidth()-2,1,Graphics.TOP|Graphics.RIGHT);
        return;
      }
      font=boldFont;
    }
    else
    {
      font=headingFont;
    }
    int textX;
    int textY;
    int unitsY;
    if(atBottom)
    {
      textX=2;
      textY=getHeight()-1;
      unitsY=textY-2;
    }
    else
    {
      // valueWidth holds the width in whichever font was chosen, so right alignment matches what
      // is drawn.
      textX=getWidth()-2-valueWidth-unitsWidth;
      textY=1;
      unitsY=textY+(font.getHeight()-unitsFont.getHeight())-2;
    }
    g.setFont(font);
    g.drawString(value,textX,textY, (atBottom? Graphics.BOTTOM|Graphics.LEFT : Graphics.TOP|Graphics.LEFT));
    g.setFont(unitsFont);
    g.drawString(units,textX+valueWidth,unitsY, (atBottom? Graphics.BOTTOM|Graphics.LEFT : Graphics.TOP|Graphics.LEFT));
  }
  public final synchronized void stop()
  {
    // The loop ends only after its current wait, up to about 100 ms later.
    stopped = true;
  }
}
