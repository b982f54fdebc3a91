/*
 * Holds a GPS track as a Vector of point objects whose class is fixed by two flags, elevation and
 * time, and converts it to and from a compact byte form, CSV, KML and GPX. Points arrive live
 * through addPoint or from the static parsers through appendPoint, and both add the segment length
 * to the running distance. Timed points keep an int offset from startTime (milliseconds in
 * addPoint), so startTime must be set before the first timed point, and every exporter adds it
 * back. The byte constructor reads several older layouts but leaves version at 5, which toBytes
 * writes. The exporters write the first and last points as named waypoints, and the parsers read
 * files laid out the same way.
 */
package gpsj.dane;

import gpsj.btgps.GpsData;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/** **********************************************************************************************
 * Track
 *
 * A list of points, with optional elevation and time, that can be serialised to bytes
 * and exported to or parsed from CSV, KML and GPX.
 *
 * Point types:
 * no elevation, no time : GeoPoint2D
 * elevation, no time    : Point3D
 * no elevation, time    : IndexedGeoPoint
 * elevation and time    : GeoPoint
 * ********************************************************************************************* */
public final class Track extends Vector
{
    // attributes
    //===========
    public String name="";
    /**
     * Running sum of GeoMath.distance over consecutive points. addPoint and appendPoint add to it,
     * and it is read back from bytes; it is never recomputed from the stored points.
     */
    private float distance=0;
    //
    private int version=0;
    //-------------------
    private long startTime=0L;
    /**
     * Absolute end time. The parsers set it to startTime plus the last point's offset; live
     * recording leaves it to setEndTime, because addPoint never touches it.
     */
    private long endTime=0L;
    /**
     * Written to the byte form as a two-byte length plus UTF-8 bytes, and placed on the first CSV
     * row and in the KML and GPX headers.
     */
    public String description="";
    /**
     * Together with hasTime this selects the point class from the table above, and every cast in
     * the class assumes that all stored points match it. Changing either flag after points exist
     * would make toBytes, copy and the exporters throw ClassCastException.
     */
    private boolean hasElevation=false; // true: Point3D
    /**
     * Written as the second property byte. Byte layouts older than version 5 have no time flag, so
     * they always load as untimed.
     */
    private boolean hasTime=false; // true: timed points
    /**
     * Stored, copied and written as the single last byte of the byte form; nothing else in this
     * class uses it.
     */
    private int interval=0;
    //
    // constructors
    //=============
    public Track(boolean hasElevation,boolean hasTime,int interval)
    {
        // inits
        version=5;
        // A fresh track starts empty with zero distance and times. The flags fixed here decide
        // which point class addPoint creates for the whole life of the track.
        this.hasElevation=hasElevation;
        this.hasTime=hasTime;
        this.interval=interval;
    }

    /**
     * Rebuilds a track from the compact exchange form when compressed is true, otherwise from the
     * toBytes layout or an older one. A truncated array ends in an IndexOutOfBoundsException from
     * System.arraycopy. Whatever layout is read, version finishes at 5, so a later toBytes call
     * rewrites the track in the current layout.
     */
    public Track(byte[] source,boolean compressed) throws Exception
    {
        // The compact form holds a name-length byte, the UTF-8 name, a 4-byte distance read with
        // readFloat, then 8-byte compressed GeoPoint2D records up to the array end. It has no
        // version, flags, times or description, so the track loads as untimed and without
        // elevation.
        if (compressed)
        {
            // loads
            byte[] b4=new byte[source[0]];
            // The first byte is both the name length and the base for every later offset. With a
            // 2-byte name, the name fills bytes 1 to 2 and the distance bytes 3 to 6.
            System.arraycopy(source,1,b4,0,source[0]);
            this.name=GpsFileUtils.decodeUtf8(b4);
            //
            b4=new byte[4];
            System.arraycopy(source,1+source[0],b4,0,4);
            this.distance=GpsFileUtils.readFloat(b4);
            //
            b4=new byte[8];
            // Points begin after the length byte, the name and the 4 distance bytes, so a 2-byte
            // name puts the first record at byte 7.
            int pos=1+source[0]+4; // position where points start
            boolean finished=false;
            while (!finished)
            {
                System.arraycopy(source,pos,b4,0,8);
                addElement(new GeoPoint2D(b4,true)); // compressed
                //
                pos+=8;
                // The loop stops only when pos lands exactly on the array end, so the point area
                // must be a whole number of 8-byte records.
                if (pos==source.length)
                {
                    finished=true;
                }
            }
        }
        else
        {
	        // loads
	        this.version=source[0];
	        // The name length is an unsigned byte, so names up to 255 UTF-8 bytes can be read back.
	        int nameLength=source[1]&0xFF;
	        // Uncompressed header: version, name length and name, then a 4-byte little-endian
	        // distance, an 8-byte end time and a 4-byte point count, at offsets counted from the
	        // name's end. With a 3-byte name, the count fills bytes 17 to 20 and the properties or
	        // points begin at 21.
	        byte[] b4=new byte[nameLength];
	        System.arraycopy(source,2,b4,0,b4.length);
	        this.name=GpsFileUtils.decodeUtf8(b4);
	        b4=new byte[4];
	        System.arraycopy(source,nameLength+2,b4,0,4);
	        this.distance=GpsFileUtils.bytesToFloatLE(b4);
	        //
	        byte[] b8=new byte[8];
	        System.arraycopy(source,nameLength+6,b8,0,8); // endTime
	        this.endTime=GpsFileUtils.bytesToLongLE(b8);
	        //
	        b4=new byte[4];
	        System.arraycopy(source,nameLength+14,b4,0,4);
	        // This count bounds the point loops below, whereas the compressed form reads until the
	        // array ends.
	        int length=GpsFileUtils.bytesToIntLE(b4);
	        //
	        byte[] b2=new byte[2];
	        int pos=nameLength+18;
	        // Every branch below allocates this buffer with at least 8 bytes, and the start-time
	        // read after the points relies on that.
	        byte[] pointBytes; // point buffer, also reused to read the start time
	        // Versions up to 2 have no property block and store only 8-byte GeoPoint2D records.
	        if (version<=2)
	        {
	            pointBytes=new byte[8];
	            for (int i=0;i<length;i++)
	            {
	                System.arraycopy(source,pos,pointBytes,0,8);
	                addElement(new GeoPoint2D(pointBytes,false)); // non compressed
	                //
	                pos+=8;
	            }
	        }
	        else
	        {
	            // decode properties bloc
	            if (source[pos]==0)
	            {
	            	// no elevation
	            	hasElevation=false;
	            }
	            else if (source[pos]==1)
	            {
	            	// with elevation
	            	hasElevation=true;
	            }
	            // A flag byte other than 0 or 1 leaves hasElevation at its false default. In
	            // either case the reader then moves on to the time-flag byte.
	            pos++;
	            // Only version 5 and later carry a time flag. For versions 3 and 4 hasTime stays
	            // false even when that byte is set.
	            if (version>=5)
	            {
		            if (source[pos]==0)
		            {
		                // no times
		                hasTime=false;
		            }
		            else if (source[pos]==1)
		            {
		            	// with times
		            	hasTime=true;
		            }
	            }    
	            // The property block is four bytes in all: the elevation byte consumed above, then
	            // three more, the first being the time flag and the other two unread.
	            pos+=3;
	            //
	            if (version<5)
	            {
		            // read points
		            if (hasElevation)
		            {
		                // points have elevation
		                pointBytes=new byte[12];
		                // Versions 3 and 4 store 12-byte Point3D records when the elevation flag
		                // is set, and 8-byte GeoPoint2D records otherwise.
		                for (int i=0;i<length;i++)
		                {
		                    System.arraycopy(source,pos,pointBytes,0,12);
		                    addElement(new Point3D(pointBytes));
		                    //
		                    pos+=12;
		                }
		            }
		            else
		            {
		                // points have no elevation
		                pointBytes=new byte[8];
		                for (int i=0;i<length;i++)
		                {
		                    System.arraycopy(source,pos,pointBytes,0,8);
		                    addElement(new GeoPoint2D(pointBytes,false));
		                    //
		                    pos+=8;
		                }
		            }
	            }
	            else
	            {
		            // Record sizes per class are 16, 12, 12 and 8 bytes. toBytes and
		            // serializedSize make the same four-way choice, so all three must stay in
		            // step.
		            int bpp=0; // bytes per point
		            if (this.hasElevation==true && this.hasTime==true)
		            {
		            	bpp=16;
		            }
		            else if (this.hasElevation==true && this.hasTime==false)
		            {
		            	bpp=12;
		            }
		            else if (this.hasElevation==false && this.hasTime==true)
		            {
		            	bpp=12;
		            }
		            else if (this.hasElevation==false && this.hasTime==false)
		            {
		            	bpp=8;
		            }
		            // One buffer is reused for every record. This works only if each point
		            // constructor takes its values out of the array instead of keeping a reference
		            // to it.
		            pointBytes=new byte[bpp];
		            for (int i=0;i<length;i++)
		            {
		                System.arraycopy(source,pos,pointBytes,0,bpp);
		                if (this.hasElevation==true && this.hasTime==true)
		                {
		                	// Each record is decoded by the class that the flags select, the same
		                	// mapping used by toBytes, copy and addPoint.
		                	this.addElement(new GeoPoint(pointBytes));
		                }
		                else if (this.hasElevation==true && this.hasTime==false)
		                {
		                	this.addElement(new Point3D(pointBytes));
		                }
		                else if (this.hasElevation==false && this.hasTime==true)
		                {
		                	this.addElement(new IndexedGeoPoint(pointBytes));
		                }
		                else if (this.hasElevation==false && this.hasTime==false)
		                {
		                	this.addElement(new GeoPoint2D(pointBytes,false));
		                }
		                pos+=bpp;
		            }
	            }
	        }
	        //
	        if (version>=2)
	        {
	            // start time
	            System.arraycopy(source,pos,pointBytes,0,8);
	            // From version 2 on, the points are followed by an 8-byte start time, a 2-byte
	            // description length and the UTF-8 description. Below version 2, startTime stays 0
	            // and the description stays as initialised.
	            this.startTime=GpsFileUtils.bytesToLongLE(pointBytes);
	            pos+=8;
	            // description
	            System.arraycopy(source,pos,b2,0,2);
	            pos+=2;
	            short description_length=GpsFileUtils.bytesToShortLE(b2);
	            // 
	            byte[] description=new byte[description_length];
	            System.arraycopy(source,pos,description,0,description_length);
	            this.description=GpsFileUtils.decodeUtf8(description);
	            // actualise pos
	            pos+=description_length;
	        }
	        // Only version 4 and later end with the interval byte, which is read as a signed value
	        // into the int field.
	        if (version>=4)
	        {
	            // interval
	            this.interval=source[pos];
	        }
        }
    	// set version
    	version=5;
    }

    // methods
    //========
    public final byte[] toBytes()
    {
        // Writes the version 5 layout that the byte constructor reads: header, four property
        // bytes, fixed-size point records, start time, length-prefixed description and the
        // interval byte. An OutOfMemoryError yields null instead of an exception, so callers must
        // check the result.
        try
        {
            // temp
            byte[] temp, // multiple operations
                   temp2;// multiple operations
            // The name's UTF-8 byte length, not its character count, sets every later offset; "é"
            // counts as two bytes.
            byte[] utf8name=GpsFileUtils.encodeUtf8(name);
            //
            int bpp; // bytes per point
            if (this.hasElevation==true && this.hasTime==true)
            {
            	bpp=16;
            }
            else if (this.hasElevation==true && this.hasTime==false)
            {
            	bpp=12;
            }
            else if (this.hasElevation==false && this.hasTime==true)
            {
            	bpp=12;
            }
            else
            {
            	bpp=8;
            }
            // The array is sized exactly by serializedSize, so the interval write at the end lands
            // on the last index. Any change to the layout here must be matched there.
            byte[] datas=new byte[serializedSize()];
            // Both constructors set version to 5, so the layout written here is always the one
            // read by the version 5 branch.
            datas[0]=(byte)version;
            // The length is stored in one byte, read back unsigned, so names may have up to 255
            // UTF-8 bytes.
            datas[1]=(byte)utf8name.length;
            System.arraycopy(utf8name,0,datas,2,utf8name.length);
            // distance
            temp=GpsFileUtils.floatToBytes(distance);
            // Fields go to the offsets the constructor reads: distance at the name length plus 2,
            // end time plus 6 and point count plus 14.
            System.arraycopy(temp,0,datas,utf8name.length+2,4);
            // endTime
            temp=GpsFileUtils.longToBytes(this.endTime);
            System.arraycopy(temp,0,datas,utf8name.length+6,8);
            //
            temp=GpsFileUtils.intToBytes(size());
            // The count written here is what the reader uses to bound its point loop.
            System.arraycopy(temp,0,datas,utf8name.length+14,4);
            int pos=utf8name.length+18;
            // encode properties
            // elevation flag
            if (this.hasElevation)
            {
	            datas[pos]=1;
            }
            else
            {
            	datas[pos]=0;
            }
            pos++;
            // time flag
            if (this.hasTime)
            {
	            datas[pos]=1;
            }
            else
            {
            	datas[pos]=0;
            }
            // Skips the time flag and two padding bytes, which stay zero from array allocation;
            // this matches the reader's pos+=3.
            pos+=3;
            // encode points
            for (int i=0;i<size();i++)
            {
            	// Each point is cast to the class the flags select. A point of another class
            	// throws ClassCastException, which the OutOfMemoryError handler does not catch.
            	if (this.hasElevation==true && this.hasTime==true)
            	{
            		temp=((GeoPoint)elementAt(i)).toBytes();
            	}
            	else if (this.hasElevation==true && this.hasTime==false)
            	{
            		temp=((Point3D)elementAt(i)).toBytes();
            	}
            	else if (this.hasElevation==false && this.hasTime==true)
            	{
            		temp=((IndexedGeoPoint)elementAt(i)).toBytes();
            	}
            	else if (this.hasElevation==false && this.hasTime==false)
            	{
            		temp=((GeoPoint2D)elementAt(i)).toBytes();
            	}
	            //
	            System.arraycopy(temp,0,datas,pos,bpp);
	            //
	            pos+=bpp;
            }
            // start time
            temp=GpsFileUtils.longToBytes(this.startTime);
            // Start time, description and interval come after the points, in the order the version
            // 5 reader expects.
            System.arraycopy(temp,0,datas,pos,8);
            pos+=8;
            // description
            temp=GpsFileUtils.shortToBytes((short)(temp2=GpsFileUtils.encodeUtf8(description)).length);
            System.arraycopy(temp,0,datas,pos,2);
            pos+=2;
            System.arraycopy(temp2,0,datas,pos,temp2.length);
            pos+=temp2.length;
            // interval
            datas[pos]=(byte)interval;
            // return
            return(datas);
        }
        catch(OutOfMemoryError oom)
        {
            return(null);
        }
    }
    /**
     * Counts the bytes toBytes writes: 22 fixed header and property bytes, the UTF-8 name, the
     * point records, 8 for the start time, 2 plus the UTF-8 description, and 1 for the interval.
     * Example: name "A", two untimed points without elevation and description "ab" give 22+1=23,
     * then +16 for points, +8, +2+2 and +1, a total of 52.
     */
    public final int serializedSize()
    {
        int result=1  // version
                  +1  // utf8.length
                  +GpsFileUtils.encodeUtf8(name).length
                  +4  // distance
                  +8  // end time
                  +4  // number of elements
                  +4; // properties
        //
        int bpp; // bytes per point
        // These are the same record sizes the reader and toBytes use; change all three together.
        if (this.hasElevation==true && this.hasTime==true)
        {
        	bpp=16;
        }
        else if (this.hasElevation==true && this.hasTime==false)
        {
        	bpp=12;
        }
        else if (this.hasElevation==false && this.hasTime==true)
        {
        	bpp=12;
        }
        else
        {
        	bpp=8;
        }
        //
        result+=size()*bpp; // bpp per element
        result+=8; // start time
        // utf8+description
        result+=2+GpsFileUtils.encodeUtf8(description).length; // 02 utf8 length then description
        // interval
        result+=1; // interval
        //
        return(result);
    }
    /**
     * Copies the header fields and passes each point to its class's copy constructor, so the copy
     * holds new point objects instead of sharing references. Returns null on OutOfMemoryError.
     */
    public final Track copy()
    {
        try
        {
            // The constructor sets the flags and version 5, so the copy accepts the same point
            // classes and writes the same layout.
            Track result=new Track(this.hasElevation,this.hasTime,interval);
            result.name=new String(name);
            result.distance=distance;
            result.endTime=this.endTime;
            result.startTime=startTime;
            result.description=new String(description);
            //
            for (int i=0;i<size();i++)
            {
            	if (this.hasElevation==true && this.hasTime==true)
            	{
            		result.addElement(new GeoPoint((GeoPoint)elementAt(i)));
            	}
            	else if (this.hasElevation==true && this.hasTime==false)
            	{
            		result.addElement(new Point3D((Point3D)elementAt(i)));
            	}
            	else if (this.hasElevation==false && this.hasTime==true)
            	{
            		result.addElement(new IndexedGeoPoint((IndexedGeoPoint)elementAt(i)));
            	}
            	else if (this.hasElevation==false && this.hasTime==false)
            	{
            		result.addElement(new GeoPoint2D((GeoPoint2D)elementAt(i)));
            	}
            }
            //
            return(result);
        }
        catch(OutOfMemoryError oom)
        {
            return(null);
        }
    }
    public final float getDistance()
    {
        return(distance);
    }
    /**
     * Sets endTime for live recording, since addPoint never sets it. It is synchronized on the
     * track, as addPoint is.
     */
    public final synchronized void setEndTime(long endTime)
    {
        this.endTime=endTime;
    }
    public final long getEndTime()
    {
        return(endTime);
    }
    public final long getStartTime()
    {
        return(startTime);
    }
    public final boolean hasElevation()
    {
    	return(hasElevation);
    }
    public final boolean hasTime()
    {
    	return(hasTime);
    }
    public final int getInterval()
    {
        return(interval);
    }
    /**
     * appends a live GPS fix; the first one sets the start time
     *
     * @param point the GPS fix
     */
    public final synchronized void addPoint(GpsData point)
    {
        // The first fix stamps startTime with the wall clock and adds no distance. Each later fix
        // adds its distance from the last stored point.
        if (size()==0)
        {
            startTime=System.currentTimeMillis();
        }
        else
        {
            // lastElement is cast to GeoPoint2D whatever the flags are, so every point class must
            // be usable as one.
            GeoPoint2D last=(GeoPoint2D)lastElement();
            //
            float east_west=last.latitude;
            float north_south=last.longitude;
            //
            float segment_distance=GeoMath.distance(east_west,north_south,point.latitude,point.longitude);
            distance+=segment_distance;
        }
        //
        if (this.hasElevation==true && this.hasTime==true)
        {
        	// The offset is milliseconds since startTime, held in an int. For the first fix it is
        	// just the few milliseconds between the two clock reads.
        	addElement(new GeoPoint(point.latitude,point.longitude,point.altitude,(int)(System.currentTimeMillis()-startTime)));
        }
        else if (this.hasElevation==true && this.hasTime==false)
        {
        	addElement(new Point3D(point.latitude,point.longitude,point.altitude));
        }
        else if (this.hasElevation==false && this.hasTime==true)
        {
        	addElement(new IndexedGeoPoint(point.latitude,point.longitude,(int)(System.currentTimeMillis()-startTime)));
        }
        else if (this.hasElevation==false && this.hasTime==false)
        {
        	addElement(new GeoPoint2D(point.latitude,point.longitude));
        }
    }
    /**
     * appends a parsed point, updating the distance
     *
     * @param point the point to append
     */
    private synchronized void appendPoint(GeoPoint2D point)
    {
        // Keeps the same distance bookkeeping as addPoint but leaves startTime alone, because the
        // parsers set it themselves and pass points that already carry their offsets.
        if (size()>0)
        {
            GeoPoint2D last=(GeoPoint2D)lastElement();
            //
            float east_west=last.latitude;
            float north_south=last.longitude;
            //
            float segment_distance=GeoMath.distance(east_west,north_south,point.latitude,point.longitude);
            distance+=segment_distance;
        }
        //
        addElement(point);
    }
    /**
     * Writes a complete CSV file: the header, then this track's rows. An empty track throws with
     * the name followed by " = 0", while writeCsvRows returns silently, so further tracks can be
     * appended under the same header with writeCsvRows.
     */
    public final void writeCsv(OutputStream os) throws Exception
    {
        if (size()==0)
        {
            throw new Exception(name+" = 0");
        }
        //
        String pt=new String();
        // write header
        os.write(GpsFileUtils.encodeUtf8("name;longitude;latitude;altitude;timestamp;description\r\n"));
        // write points
        writeCsvRows(os);
    }
    /**
     * Only the first row carries the track name and description; later rows start with an empty
     * name. parseCsv relies on this and starts a new track at any row whose name column is filled.
     * Columns follow the header order, with empty fields where the point class lacks altitude or
     * time.
     */
    public final void writeCsvRows(OutputStream os) throws Exception
    {
        if (size()==0)
        {
            return;
        }
        //
        String text=new String();
        GeoPoint ptemp=null;
        Point3D ptemp3d=null;
        IndexedGeoPoint pti=null;
        GeoPoint2D ptemp2d=null;
        // begin the first row
        String pt=name+";";
        // Timestamps are rebuilt from startTime plus each point's stored offset and formatted as
        // plain text, the form parseCsv reads back with parseTimestamp.
        if (this.hasElevation==true && this.hasTime==true)
        {
	        // see first point
	        ptemp=(GeoPoint)elementAt(0);
	        // complete first row
	        pt+=ptemp.longitude+";"+
	            ptemp.latitude+";"+
	            ptemp.altitude+";"+
	            GpsFileUtils.formatTimestamp(this.startTime,ptemp.timestamp,GpsFileUtils.FORMAT_PLAIN)+";";
	        //
	        pt+=description+"\r\n";
	        os.write(GpsFileUtils.encodeUtf8(pt));
	        // rows
	        for (int i=1;i<size();i++)
	        {
	            // get GeoPoint
	            ptemp=(GeoPoint)elementAt(i);
	            // rows
	            pt=";"+ptemp.longitude+";"+
	                ptemp.latitude+";"+
	                ptemp.altitude+";"+
	                GpsFileUtils.formatTimestamp(this.startTime,ptemp.timestamp,GpsFileUtils.FORMAT_PLAIN)+";";
	            //
	            pt+="\r\n";
	            //
	            os.write(GpsFileUtils.encodeUtf8(pt));
	        }
        }
        else if (this.hasElevation==true && this.hasTime==false)
        {
	        // first point
	        ptemp3d=(Point3D)elementAt(0);
	        // complete first row
	        pt+=ptemp3d.longitude+";"+
	            ptemp3d.latitude+";"+
	            ptemp3d.altitude+";;";
	        //
	        pt+=description+"\r\n";
	        //
	        os.write(GpsFileUtils.encodeUtf8(pt));
	        // rows
	        for (int i=1;i<size();i++)
	        {
	            // get Point3D
	            ptemp3d=(Point3D)elementAt(i);
	            // rows
	            pt=";"+ptemp3d.longitude+";"+
	                ptemp3d.latitude+";"+
	                ptemp3d.altitude+";;";
	            //
	            pt+="\r\n";
	            //
	            os.write(GpsFileUtils.encodeUtf8(pt));
	        }
        }
        else if (this.hasElevation==false && this.hasTime==true)
        {
	        // first point
	        pti=(IndexedGeoPoint)elementAt(0);
	        // complete first row
	        pt+=pti.longitude+";"+
	            pti.latitude+";;"+
	            GpsFileUtils.formatTimestamp(this.startTime,pti.index,GpsFileUtils.FORMAT_PLAIN)+";";
	        //
	        pt+=description+"\r\n";
	        //
	        os.write(GpsFileUtils.encodeUtf8(pt));
	        // rows
	        for (int i=1;i<size();i++)
	        {
	            // get IndexedGeoPoint
	            pti=(IndexedGeoPoint)elementAt(i);
	            // rows
	            pt=";"+pti.longitude+";"+
	                pti.latitude+";;"+
	                GpsFileUtils.formatTimestamp(this.startTime,pti.index,GpsFileUtils.FORMAT_PLAIN)+";";
	            //
	            pt+="\r\n";
	            //
	            os.write(GpsFileUtils.encodeUtf8(pt));
	        }
        }
        else if (this.hasElevation==false && this.hasTime==false)
        {
	        // first point
	        ptemp2d=(GeoPoint2D)elementAt(0);
	        // complete first row
	        pt+=ptemp2d.longitude+";"+
	            ptemp2d.latitude+";;;";
	        //
	        pt+=description+"\r\n";
	        //
	        os.write(GpsFileUtils.encodeUtf8(pt));
	        // rows
	        for (int i=1;i<size();i++)
	        {
	            // get GeoPoint2D
	            ptemp2d=(GeoPoint2D)elementAt(i);
	            // rows
	            pt=";"+ptemp2d.longitude+";"+
	                ptemp2d.latitude+";;;";
	            //
	            pt+="\r\n";
	            //
	            os.write(GpsFileUtils.encodeUtf8(pt));
	        }
        }
    }
    /**
     * Wraps writeKmlBody in the KML header and the closing kml tag. Like writeCsv, it throws on an
     * empty track, while the body method returns silently.
     */
    public final void writeKml(String trackLabel,String startLabel,String endLabel,OutputStream os) throws Exception
    {
        if (size()==0)
        {
            throw new Exception(name+" = 0");
        }
        //
        os.write(GpsFileUtils.encodeUtf8(GpsFileUtils.kmlHeader()));
        // write body
        writeKmlBody(trackLabel,startLabel,endLabel,os);
        // close tag
        os.write(GpsFileUtils.encodeUtf8("</kml>\r\n"));
    }
    /**
     * Writes one Document per track: two styles, a start placemark, the track as a LineString and
     * an end placemark. Coordinates are written as longitude, latitude, altitude, with altitude 0
     * when the track has no elevation. Times are never written, so readKml brings every track back
     * as timeless Point3D data.
     */
    public final void writeKmlBody(String trackLabel,String startLabel,String endLabel,OutputStream os) throws Exception
    {
        if (size()==0)
        {
            return;
        }
        //
        String pt=new String();
        Point3D p3d=null;
        GeoPoint2D p2d=null;
        // styles
        pt+="<Document>\r\n";
        pt+="  <name>"+GpsFileUtils.escapeXml(name)+"</name>\r\n";
        pt+="  <description>"+GpsFileUtils.escapeXml(description)+"</description>\r\n";
        pt+="  <Style id=\"waypoint\">\r\n";
        pt+="    <IconStyle>\r\n";
        pt+="      <Icon>\r\n";
        pt+="        <href>root://icons/palette-5.png</href>\r\n";
        pt+="        <x>160</x>\r\n";
        pt+="        <y>192</y>\r\n";
        pt+="        <w>32</w>\r\n";
        pt+="        <h>32</h>\r\n";
        pt+="      </Icon>\r\n";
        pt+="    </IconStyle>\r\n";
        pt+="  </Style>\r\n";
        pt+="  <Style id=\"track\">\r\n";
        pt+="    <LineStyle>\r\n";
        pt+="      <color>fffcba04</color>\r\n";
        pt+="      <width>5</width>\r\n";
        pt+="    </LineStyle>\r\n";
        pt+="  </Style>\r\n";
        // start point
        pt+="  <Placemark>\r\n";
        pt+="    <name>"+startLabel+"</name>\r\n";
        pt+="    <styleUrl>#waypoint</styleUrl>\r\n";
        pt+="    <Point>\r\n";
        // With elevation, the first point is cast to Point3D, which must also succeed for a
        // GeoPoint in timed tracks.
        if (hasElevation)
        {
	        p3d=(Point3D)elementAt(0);
	        pt+="      <coordinates>"+p3d.longitude+","+p3d.latitude+","+p3d.altitude+"</coordinates>\r\n";
        }
        else
        {
        	p2d=(GeoPoint2D)elementAt(0);
        	pt+="      <coordinates>"+p2d.longitude+","+p2d.latitude+",0</coordinates>\r\n";
        }
        pt+="    </Point>\r\n";
        pt+="  </Placemark>\r\n";
        // track
        pt+="  <Placemark>\r\n";
        pt+="    <name>"+trackLabel+"</name>\r\n";
        pt+="    <styleUrl>#track</styleUrl>\r\n";
        pt+="    <LineString>\r\n";
        // The opening text is written here and each coordinate line separately, so the track is
        // never built as one large string. readKml expects exactly this: one triple per line until
        // the closing coordinates tag.
        os.write(GpsFileUtils.encodeUtf8(pt+="      <coordinates>\r\n"));
        //
        for (int i=0;i<size();i++)
        {
        	pt=new String();
        	if (hasElevation)
        	{
        		p3d=(Point3D)elementAt(i);
        		pt+=p3d.longitude+","+p3d.latitude+","+p3d.altitude+"\r\n";
        	}
        	else
        	{
        		p2d=(GeoPoint2D)elementAt(i);
        		pt+=p2d.longitude+","+p2d.latitude+",0"+"\r\n";
        	}
            os.write(GpsFileUtils.encodeUtf8(pt));
        }
        pt=new String();
        pt+="      </coordinates>\r\n";
        pt+="    </LineString>\r\n";
        pt+="  </Placemark>\r\n";
        // end point
        pt+="  <Placemark>\r\n";
        pt+="    <name>"+endLabel+"</name>\r\n";
        pt+="    <styleUrl>#waypoint</styleUrl>\r\n";
        pt+="    <Point>\r\n";
        if (hasElevation)
        {
	        // The end placemark uses the last point, so a one-point track gets identical start and
	        // end placemarks.
	        p3d=(Point3D)lastElement();
	        pt+="      <coordinates>"+p3d.longitude+","+p3d.latitude+","+p3d.altitude+"</coordinates>\r\n";
        }
        else
        {
        	p2d=(GeoPoint2D)lastElement();
        	pt+="      <coordinates>"+p2d.longitude+","+p2d.latitude+",0"+"</coordinates>\r\n";
        }
        pt+="    </Point>\r\n";
        pt+="  </Placemark>\r\n";
        // close tag
        os.write(GpsFileUtils.encodeUtf8(pt+="</Document>\r\n"));
    }
    /**
     * Wraps writeGpxBody in the GPX header for creator and the closing gpx tag, and throws on an
     * empty track.
     */
    public final void writeGpx(String creator,String startLabel,String endLabel,OutputStream os) throws Exception
    {
        if (size()==0)
        {
            throw new Exception(name+" = 0");
        }
        //
        os.write(GpsFileUtils.encodeUtf8(GpsFileUtils.gpxHeader(creator)));
        // write body
        writeGpxBody(startLabel,endLabel,os);
        // close tag
        os.write(GpsFileUtils.encodeUtf8("</gpx>\r\n"));
    }
    /**
     * This writes a start waypoint named startLabel, one trk with a single trkseg, and an end
     * waypoint named endLabel.
     */
    public final void writeGpxBody(String startLabel,String endLabel,OutputStream os) throws Exception
    {
        if (size()==0)
        {
            return;
        }
        //
        String pt=new String();
        GeoPoint ptemp=null;
        Point3D p3d=null;
        IndexedGeoPoint pti=null;
        GeoPoint2D p2d=null;
        // start point
        //---------------
        // see first point
        p2d=(GeoPoint2D)elementAt(0);
        // Position is read through a GeoPoint2D cast for every class. Elevation and time come from
        // casting the same point to Point3D, GeoPoint or IndexedGeoPoint as the flags require.
        pt="<wpt lat=\""+p2d.latitude+"\" lon=\""+p2d.longitude+"\">\r\n";
        if (hasElevation)
        {
        	p3d=(Point3D)elementAt(0);
        	pt+=" <ele>"+p3d.altitude+"</ele>\r\n";
        }
        // Timed points with elevation keep their offset in timestamp, and those without elevation
        // keep it in index. Both are added to startTime and written in ISO form.
        if (this.hasTime && this.hasElevation==true)
        {
        	ptemp=(GeoPoint)elementAt(0);
	        pt+=" <time>"+GpsFileUtils.formatTimestamp(startTime,ptemp.timestamp,GpsFileUtils.FORMAT_ISO)+"</time>\r\n";
        }
        else if (this.hasTime && this.hasElevation==false)
        {
        	pti=(IndexedGeoPoint)elementAt(0);
	        pt+=" <time>"+GpsFileUtils.formatTimestamp(startTime,pti.index,GpsFileUtils.FORMAT_ISO)+"</time>\r\n";
        }
        pt+=" <name>"+startLabel+"</name>\r\n";
        pt+="</wpt>\r\n";
        // -----------
        // track
        // -----------
        pt+="<trk>\r\n";
        pt+=" <name>"+GpsFileUtils.escapeXml(name)+"</name>\r\n";
        pt+=" <desc>"+GpsFileUtils.escapeXml(description)+"</desc>\r\n";
        pt+=" <trkseg>\r\n";
        // Everything up to the opening trkseg is written in one piece, then one trkpt per point.
        os.write(GpsFileUtils.encodeUtf8(pt));
        //
        for (int i=0;i<size();i++)
        {
        	p2d=(GeoPoint2D)elementAt(i);
            pt="  <trkpt lat=\""+p2d.latitude+"\" lon=\""+p2d.longitude+"\">\r\n";
	        if (hasElevation)
	        {
	        	p3d=(Point3D)elementAt(i);
	        	pt+="   <ele>"+p3d.altitude+"</ele>\r\n";
	        }
	        if (this.hasTime && this.hasElevation)
	        {
	        	ptemp=(GeoPoint)elementAt(i);
		        pt+="   <time>"+GpsFileUtils.formatTimestamp(startTime,ptemp.timestamp,GpsFileUtils.FORMAT_ISO)+"</time>\r\n";
	        }
	        else if (this.hasTime && !this.hasElevation)
	        {
	        	pti=(IndexedGeoPoint)elementAt(i);
		        pt+="   <time>"+GpsFileUtils.formatTimestamp(startTime,pti.index,GpsFileUtils.FORMAT_ISO)+"</time>\r\n";
	        }
            pt+="  </trkpt>\r\n";
            //
            os.write(GpsFileUtils.encodeUtf8(pt));
        }
        // pt is restarted here instead of appended to, because the text before it has already been
        // written.
        pt=" </trkseg>\r\n";
        pt+="</trk>\r\n";
        // last point
        //------------
        // see last point
        p2d=(GeoPoint2D)lastElement();
        // The end waypoint repeats the last point's position, elevation and time under endLabel.
        pt+="<wpt lat=\""+p2d.latitude+"\" lon=\""+p2d.longitude+"\">\r\n";
        if (hasElevation)
        {
        	p3d=(Point3D)lastElement();
        	pt+=" <ele>"+p3d.altitude+"</ele>\r\n";
        }
        if (this.hasTime && this.hasElevation==true)
        {
        	ptemp=(GeoPoint)lastElement();
	        pt+=" <time>"+GpsFileUtils.formatTimestamp(startTime,ptemp.timestamp,GpsFileUtils.FORMAT_ISO)+"</time>\r\n";
        }
        else if (this.hasTime && this.hasElevation==false)
        {
        	pti=(IndexedGeoPoint)lastElement();
	        pt+=" <time>"+GpsFileUtils.formatTimestamp(startTime,pti.index,GpsFileUtils.FORMAT_ISO)+"</time>\r\n";
        }
        pt+=" <name>"+endLabel+"</name>\r\n";
        // close tag
        os.write(GpsFileUtils.encodeUtf8(pt+="</wpt>\r\n"));
    }
    //======================
    // static parse methods
    //======================
    public static Vector parseCsv(String name,InputStream is) throws Exception
    {
        // returned paths
        Vector tracks=new Vector();
        // fields
        String[] fields;
        // path
        Track track;
        // tracks.size
        int number=1;
        // strings
        String line;
        //
        int row=0;
        //
        try
        {
            // 1) read header and discover format and separator
            //--------------------------------------------------
            line=GpsFileUtils.readLine(is);
            row++; // 01
            // header indices
            int sep=GpsFileUtils.detectSeparator(line);
            // The header fixes the separator, the column count and each known column's index, with
            // -1 for an absent one. As used below, entries 0 to 5 are name, longitude, latitude,
            // altitude, description and timestamp.
            int nbCols=GpsFileUtils.countFields(line,sep);
            int[] indices=GpsFileUtils.mapHeadingColumns(line,sep,nbCols);
            //
            // read first line
            line=GpsFileUtils.readLine(is);
            row++; // 02
            // Reading stops at an empty line or when splitFields returns null. Each pass of this
            // loop starts one track at the current row, which the inner loop may have left behind
            // on a named row.
            while ((line.length()!=0)&&((fields=GpsFileUtils.splitFields(line,sep,nbCols))!=null))
            {
                // elevation?
                boolean with_elevation=false;
                // Elevation and time are decided from this first row only. Later rows of the track
                // use the same point class, so an empty altitude there makes Float.parseFloat
                // throw.
                if (indices[3]!=-1)
                {
                    if (fields[indices[3]].length()>0)
                    {
                        with_elevation=true;
                    }
                }
                // timestamp?
                boolean with_timestamp=false;
                if (indices[5]!=-1)
                {
                    if (fields[indices[5]].length()>0)
                    {
                        with_timestamp=true;
                    }
                }
                //
                track=new Track(with_elevation,with_timestamp,0);
                // set name
                if (indices[0]==-1)
                {
                    // An unnamed track takes the file name minus its last four characters plus a
                    // counter, so "walk.csv" yields "walk_1", then "walk_2".
                    track.name=name.substring(0,name.length()-4)+"_"+number;
                    number++;
                }
                else if (fields[indices[0]].length()==0)
                {
                    track.name=name.substring(0,name.length()-4)+"_"+number;
                    number++;
                }
                else
                {
                    track.name=fields[indices[0]];
                }
                // set description
                if (indices[4]!=-1)
                {
                    track.description=fields[indices[4]];
                }
                // set startTime
                if (track.hasTime)
                {
                	// startTime is the first row's timestamp, so the first point gets offset 0 and
                	// later points their difference from it, narrowed to int.
                	track.startTime=GpsFileUtils.parseTimestamp(fields[indices[5]]);
                }
                // first point
                if (track.hasElevation && track.hasTime)
                {
                	// Point constructors take latitude first, so the latitude column (index 2) is
                	// passed before the longitude column (index 1).
                	track.appendPoint(new GeoPoint(Float.parseFloat(fields[indices[2]]),
					                               Float.parseFloat(fields[indices[1]]),
		                                           Float.parseFloat(fields[indices[3]]),0));
                }
                else if (track.hasElevation && !track.hasTime)
                {
                	track.appendPoint(new Point3D(Float.parseFloat(fields[indices[2]]),
                                                  Float.parseFloat(fields[indices[1]]),
                                                  Float.parseFloat(fields[indices[3]])));
                }
                else if (!track.hasElevation && track.hasTime)
                {
                	track.appendPoint(new IndexedGeoPoint(Float.parseFloat(fields[indices[2]]),
                                                          Float.parseFloat(fields[indices[1]]),0));
                }
                else if (!track.hasElevation && !track.hasTime)
                {
                	track.appendPoint(new GeoPoint2D(Float.parseFloat(fields[indices[2]]),
                                                     Float.parseFloat(fields[indices[1]])));
                }
                // read next lines for first track
                line=GpsFileUtils.readLine(is);
                row++; // 03
                while ((line.length()!=0)&&((fields=GpsFileUtils.splitFields(line,sep,nbCols))!=null))
                {
                    // Rows with no name column or an empty name extend the current track. Without
                    // a name column, the whole file becomes one track. A named row breaks out with
                    // line still holding it, ready for the outer loop.
                    if ((indices[0]==-1)||(fields[indices[0]].length()==0))
                    {
                        // add point
                        if (track.hasElevation && track.hasTime)
                        {
                        	track.appendPoint(new GeoPoint(Float.parseFloat(fields[indices[2]]),
                                                           Float.parseFloat(fields[indices[1]]),
                                                           Float.parseFloat(fields[indices[3]]),
                                                           (int)(GpsFileUtils.parseTimestamp(fields[indices[5]])-track.startTime)));
                        }
                        else if (track.hasElevation && !track.hasTime)
                        {
                        	track.appendPoint(new Point3D(Float.parseFloat(fields[indices[2]]),
		                                                  Float.parseFloat(fields[indices[1]]),
		                                                  Float.parseFloat(fields[indices[3]])));
                        }
                        else if (!track.hasElevation && track.hasTime)
                        {
                        	track.appendPoint(new IndexedGeoPoint(Float.parseFloat(fields[indices[2]]),
                                                                  Float.parseFloat(fields[indices[1]]),
                                                                  (int)(GpsFileUtils.parseTimestamp(fields[indices[5]])-track.startTime)));
                        }
                        else if (!track.hasElevation && !track.hasTime)
                        {
                        	track.appendPoint(new GeoPoint2D(Float.parseFloat(fields[indices[2]]),
			                                                 Float.parseFloat(fields[indices[1]])));
                        }
                    }
                    else
                    {
                        // next track
                        break; // exit loop
                    }
                    //
                    line=GpsFileUtils.readLine(is);
                    row++; // 04
                } // end of read csv lines
                //
                if (track.hasTime)
                {
                	// set endTime
                	int relTime;
                	// endTime is startTime plus the last point's offset; a start of 1000 and a
                	// last offset of 60000 give 61000.
                	if (track.hasElevation)
                	{
                		relTime=((GeoPoint)(track.lastElement())).timestamp;
                	}
                	else
                	{
                    	relTime=((IndexedGeoPoint)(track.lastElement())).index;
                	}
                	track.endTime=track.startTime+relTime;
                }
                tracks.addElement(track);
                //
            } // end of read csv points
        }
        catch(Exception e)
        {
            // Any failure, a NumberFormatException included, is rethrown as a plain Exception
            // carrying the row count and the original message.
            throw new Exception("line "+row+": "+e.getMessage());
        }
        return(tracks);
    }
    /**
     * Reads each trk element into a Track until no further trk is found. Name and desc come from
     * the lines before the segment, and the elevation and time flags from the segment's first
     * trkpt. Points are read up to the first closing trkseg, and a trk without a segment ends the
     * parse. An empty result throws an Exception with a null message; other failures are rethrown
     * prefixed with the line being parsed.
     */
    public static Vector readGpxTracks(String name,InputStream is) throws Exception
    {
        Vector result=new Vector();
        // strings
        String line="";
        String value,desc;
        Track p;
        // number
        int number=1;
        //
        try
        {
	        line="";
	        desc=null;
	        //
	        while (GpsFileUtils.containsTag(is,"trk",true))
	        {
	            // following line
	            line=GpsFileUtils.readTagContent(is,"name",null,true);
	            // try to extract name
	            if ((value=GpsFileUtils.getTagValue("name",line,false))==null)
	            {
	                // try to extract description
	                line=GpsFileUtils.readTagContent(is,"desc",line,true);
	            }
	            else
	            {
	                // following line
	                line=GpsFileUtils.readTagContent(is,"desc",null,true);
	            }
	            // try to extract description
	            desc=GpsFileUtils.getTagValue("desc",line,false);
	            // a track without segment ends the parsing
	            if ((line.indexOf("<trkseg>")==-1)&&(!GpsFileUtils.containsTag(is,"trkseg",true)))
	            {
	                // A trk without a segment ends the whole parse, so no trk after it in the
	                // stream is read.
	                break;
	            }
	            // following line
	            line=GpsFileUtils.readTagContent(is,"trkpt",null,true);
	            // elevation & timestamp
	            boolean with_elevation=false;
	            boolean with_timestamp=false;
	            //
	            String ele=GpsFileUtils.getTagValue("ele",line,false);
	            String time=GpsFileUtils.getTagValue("time",line,false);
	            // Only the first trkpt decides elevation and time. Later points are parsed with
	            // the same point class, so they must carry the same tags.
	            if (ele!=null)
	            {
	                with_elevation=true;
	            }
	            if (time!=null)
	            {
	                with_timestamp=true;
	            }
	            //
	            p=new Track(with_elevation,with_timestamp,0);
	            if (value==null)
	            {
	                // Same fallback naming as parseCsv: the file name minus four characters plus a
	                // counter that advances only for unnamed tracks.
	                p.name=name.substring(0,name.length()-4)+"_"+number;
	                number++;
	            }
	            else if (value.length()==0)
	            {
	                p.name=name.substring(0,name.length()-4)+"_"+number;
	                number++;
	            }
	            else
	            {
	                p.name=value;
	            }
	            // description
	            if (desc!=null)
	            {
	                p.description=desc;
	            }
	            // parse startTime
	            if (p.hasTime)
	            {
	            	// startTime is the first trkpt's time, so that point's offset is 0.
	            	p.startTime=GpsFileUtils.parseTimestamp(time);
	            }
	            // first point
	            if (with_elevation && with_timestamp)
	            {
	            	p.appendPoint(new GeoPoint(Float.parseFloat(GpsFileUtils.getTagValue("lat",line,true)),
				                               Float.parseFloat(GpsFileUtils.getTagValue("lon",line,true)),
				                               Float.parseFloat(ele),(int)(GpsFileUtils.parseTimestamp(time)-p.startTime)));
	            }
	            else if (with_elevation && !with_timestamp)
	            {
	            	p.appendPoint(new Point3D(Float.parseFloat(GpsFileUtils.getTagValue("lat",line,true)),
				                              Float.parseFloat(GpsFileUtils.getTagValue("lon",line,true)),
				                              Float.parseFloat(ele)));
	            }
	            else if (!with_elevation && with_timestamp)
	            {
	            	p.appendPoint(new IndexedGeoPoint(Float.parseFloat(GpsFileUtils.getTagValue("lat",line,true)),
				                                      Float.parseFloat(GpsFileUtils.getTagValue("lon",line,true)),
				                                      (int)(GpsFileUtils.parseTimestamp(time)-p.startTime)));
	            }
	            else if (!with_elevation && !with_timestamp)
	            {
	            	p.appendPoint(new GeoPoint2D(Float.parseFloat(GpsFileUtils.getTagValue("lat",line,true)),
				                                 Float.parseFloat(GpsFileUtils.getTagValue("lon",line,true))));
	            }
	            // read points for first trkseg
	            while ((line=GpsFileUtils.readTagContent(is,"trkpt",null,true)).indexOf("</trkseg>")==-1)
	            {
	                //
	                if (with_elevation && with_timestamp)
	                {
	                	// Each further trkpt is added until a line holds the closing trkseg tag;
	                	// that line itself is not parsed as a point.
	                	p.appendPoint(new GeoPoint(Float.parseFloat(GpsFileUtils.getTagValue("lat",line,true)),
                                                   Float.parseFloat(GpsFileUtils.getTagValue("lon",line,true)),
                                                   Float.parseFloat(GpsFileUtils.getTagValue("ele",line,false)),
		                                           (int)(GpsFileUtils.parseTimestamp(GpsFileUtils.getTagValue("time",line,false))-p.startTime)));
	                }
	                else if (with_elevation && !with_timestamp)
	                {
	                	p.appendPoint(new Point3D(Float.parseFloat(GpsFileUtils.getTagValue("lat",line,true)),
                                                  Float.parseFloat(GpsFileUtils.getTagValue("lon",line,true)),
	                                              Float.parseFloat(GpsFileUtils.getTagValue("ele",line,false))));
	                }
	                else if (!with_elevation && with_timestamp)
	                {
	                	p.appendPoint(new IndexedGeoPoint(Float.parseFloat(GpsFileUtils.getTagValue("lat",line,true)),
                                                          Float.parseFloat(GpsFileUtils.getTagValue("lon",line,true)),
		                                                  (int)(GpsFileUtils.parseTimestamp(GpsFileUtils.getTagValue("time",line,false))-p.startTime)));
	                }
	                else if (!with_elevation && !with_timestamp)
	                {
	                	p.appendPoint(new GeoPoint2D(Float.parseFloat(GpsFileUtils.getTagValue("lat",line,true)),
                                                     Float.parseFloat(GpsFileUtils.getTagValue("lon",line,true))));
	                }
	                // next
	            }
	            if (p.hasTime)
	            {
	                // set endTime
	            	int relTime;
	            	if (p.hasElevation)
	            	{
	            		relTime=((GeoPoint)(p.lastElement())).timestamp;
	            	}
	            	else
	            	{
	                	relTime=((IndexedGeoPoint)(p.lastElement())).index;
	            	}
	                // endTime comes from the last point's offset, as in parseCsv.
	                p.endTime=p.startTime+relTime;
	            }
	            //
	            result.addElement(p);
	        }
        }
        catch(Exception e)
        {
        	// The message starts with the line being parsed when the failure happened.
        	throw new Exception(line+": "+e.getMessage());
        }
        if (result.size()==0)
        {
        	// A stream with no usable trk ends in an Exception whose message is null.
        	throw new Exception();
        }
        return(result);
    }
    /**
     * Reads each Document as one track with elevation and no time, taking name and description the
     * same way readGpxTracks does. Points come from the next LineString coordinates block, one
     * "longitude,latitude,altitude" triple per line, as writeKmlBody writes them. A Document
     * without LineString and coordinates ends the parse, and an empty result throws an Exception
     * with a null message.
     */
    public static Vector readKml(String name,InputStream is) throws Exception
    {
        Vector result=new Vector();
        // fields
        String[] fields;
        // path
        Track p;
        // number
        int number=1;
        // strings
        String line="";
        String value,desc;
        //
        value=null;
        desc=null;
        //
        try
        {
	        //
	        while (GpsFileUtils.containsTag(is,"Document",true))
	       	{
	            // create path
	            p=new Track(true,false,0); // with elevation
	            // following line
	            line=GpsFileUtils.readTagContent(is,"name",null,true);
	            // try to extract name
	            if ((value=GpsFileUtils.getTagValue("name",line,false))==null)
	            {
	                // try to extract description
	                line=GpsFileUtils.readTagContent(is,"description",line,true);
	            }
	            else
	            {
	                // following line
	                line=GpsFileUtils.readTagContent(is,"description",null,true);
	            }
	            // try to extract description
	            desc=GpsFileUtils.getTagValue("description",line,false);
	            // name
	            if ((value!=null)&&(value.length()!=0))
	            {
	                p.name=value;
	            }
	            else
	            {
	                // A missing or empty name gets the counted fallback, as in the other parsers.
	                p.name=name.substring(0,name.length()-4)+"_"+number;
	                number++;
	            }
	            // description
	            if (desc!=null)
	            {
	                p.description=desc;
	            }
	            // 3) find LineString/coordinates, else stop parsing
	            if ((!GpsFileUtils.containsTag(is,"LineString",true))||(!GpsFileUtils.containsTag(is,"coordinates",true)))
	            {
	                // Searching for LineString before coordinates skips the start placemark's
	                // Point coordinates, which come first in writeKmlBody output.
	                break;
	            }
	            // read points
	            while ((line=GpsFileUtils.readLine(is)).indexOf("</coordinates>")==-1)
	            {
	                // splitTriple yields longitude, latitude and altitude in that order, so
	                // fields[1] is passed first as the latitude. The line "2.35,48.85,35" gives
	                // latitude 48.85, longitude 2.35 and altitude 35.
	                fields=GpsFileUtils.splitTriple(line);
	                // add p
	                p.appendPoint(new Point3D(Float.parseFloat(fields[1]),Float.parseFloat(fields[0]),Float.parseFloat(fields[2])));
	            }
	            // KML tracks get no times here, so startTime and endTime stay 0.
	            result.addElement(p);
	       	}
        }
        catch(Exception e)
        {
            // The message starts with the last line read before the failure.
            throw new Exception(line+": "+e.getMessage());
        }
        if (result.size()==0)
        {
        	throw new Exception();
        }
        return(result);
    }
}
