/*
 * Holds a list of Waypoint objects and converts it to and from a byte layout, and to CSV, KML and
 * GPX text. The byte constructor accepts two layouts. An older one is recognised by a non-zero
 * first byte; the other is the one toBytes writes, whose first byte is zero. Both constructors end
 * with version 1. Each export writes UTF-8 text from GpsFileUtils.encodeUtf8 to the given stream,
 * point by point in list order.
 */
package gpsj.dane;

import java.io.OutputStream;
import java.util.Vector;

public final class PointList extends Vector
{
    /**
     * Format version written as byte 1 by toBytes. Both constructors end by setting it to 1, so a
     * list read from older data is saved in the current layout.
     */
    private int version=0;

    // konstruktor tworzący nowy plik
    public PointList()
    {
        // wersja formatu
        version=1;
    }

    // konstruktor korzystający z wcześniejszego pliku
    public PointList(byte[] dane)
    {
        boolean koniec=false;
        byte[] buf=null;
        int idx=0,i=0,j,k;

        if (dane.length>0)
        {
            // Any exception from short or malformed data ends parsing silently, and the points
            // added before it stay in the list.
            try
            {
                // A non-zero first byte selects the older layout: repeated records of a one-byte
                // length followed by that many Waypoint bytes. They are read until idx lands
                // exactly on the end of the data.
                if (dane[0]!=0)
                {
                    // zgodność wstecz
                    while (!koniec)
                    {
                        buf=new byte[dane[idx]];
                        System.arraycopy(dane,idx+1,buf,0,buf.length);
                        addElement(new Waypoint(buf,true));

                        idx+=(buf.length+1);

                        if (idx==dane.length) koniec=true;
                    }
                }
                else
                {
                    // Current layout: byte 1 is the version, bytes 2 to 5 the point count, then
                    // each point has a two-byte length and its Waypoint bytes. The version read
                    // here is replaced by 1 after parsing.
                    version=dane[1];
                    buf=new byte[4];
                    j=2;

                    // ilość punktów
                    System.arraycopy(dane,j,buf,0,4);
                    i=GpsFileUtils.bytesToIntLE(buf);
                    j+=4;

                    // Example: count 2 with lengths 10 and 12 reads bytes 8 to 17, then 20 to 31,
                    // since j advances by length plus 2 each time.
                    for (k=0;k<i;k++)
                    {
                        // wielkość następnego obszaru
                        buf=new byte[2];
                        System.arraycopy(dane,j,buf,0,2);
                        buf=new byte[GpsFileUtils.bytesToShortLE(buf)];
                        System.arraycopy(dane,j+2,buf,0,buf.length);
                        addElement(new Waypoint(buf,false));

                        j+=(buf.length+2);
                    }
                }
            }
            catch (Exception e)
            {
            }
        }

        // wersja formatu
        version=1;
    }

    // zamiana na bajty do zapisu
    public final byte[] toBytes()
    {
        // zmienna robocza
        byte[] b1=null,b2=null,b3=null;
        int i=0;

        // definicja przechowywanego obszaru
        b1=new byte[1+1+4];
        // Zero in byte 0 makes the byte constructor take its current-layout branch.
        b1[0]=0;
        b1[1]=(byte)version;

        // znaczniki
        b2=GpsFileUtils.intToBytes(size());
        // The count fills bytes 2 to 5, behind the zero marker and the version.
        System.arraycopy(b2,0,b1,1+1,4);

        // Each point grows the buffer by copying it into a new array with room for a two-byte
        // length and the point's bytes. With points of 10 and 12 bytes the result has 6+12+14 = 32
        // bytes, matching what the constructor reads.
        for (i=0;i<size();i++)
        {
            b2=b1;
            b3=((Waypoint)elementAt(i)).toBytes();
            b1=new byte[b2.length+b3.length+2];
            System.arraycopy(b2,0,b1,0,b2.length);
            System.arraycopy(GpsFileUtils.shortToBytes((short)b3.length),0,b1,b2.length,2);
            System.arraycopy(b3,0,b1,b2.length+2,b3.length);
        }

        return b1;
    }

    // eksportuje różne formaty danych
    // WYPISZ DO CSV
    public final void writeCsv(OutputStream out) throws Exception
    {
        Waypoint way;
        String txt;

        // An empty list writes nothing and throws instead.
        if (size()>0)
        {
            txt=new String();

            // nagłówek
            txt=
                txt+
                "name;longitude;latitude;altitude;timestamp;description\r\n";
            out.write(GpsFileUtils.encodeUtf8(txt));

            // dane w kolejnych rekordach
            for (int i=0;i<size();i++)
            {
                way=(Waypoint)elementAt(i);
                // Fields are joined with semicolons in header order. Name and description go in as
                // they are, and the timestamp is formatted with FORMAT_PLAIN.
                txt=
                    way.name+";"+way.longitude+";"+
                    way.latitude+";"+way.altitude+";"+
                    // czas
                    GpsFileUtils.formatTimestamp(way.getTimestamp(),0,GpsFileUtils.FORMAT_PLAIN)+";"+
                    // opis
                    way.description+
                    // znacznik końca wiersza
                    "\r\n";
    
                out.write(GpsFileUtils.encodeUtf8(txt));
            }
        }
        else throw new Exception("ZbP = 0");
    }

    // WYPISZ DO KML
    public final void writeKml(String title,OutputStream out) throws Exception
    {
        Waypoint way;
        String template;

        if (size()>0)
        {
            // nagłówek pliku
            template=
                GpsFileUtils.kmlHeader()+
                "<Folder>\r\n"+
                "  <name>"+GpsFileUtils.escapeXml(title)+"</name>\r\n";
    
            // Opens the document and one Folder named by the escaped title. Each point then
            // becomes a Placemark inside that Folder.
            out.write(GpsFileUtils.encodeUtf8(template));
    
            for (int i=0;i<size();i++)
            {
                // Text fields are XML-escaped. Coordinates go in longitude, latitude, altitude
                // order as KML expects, and every placemark uses the same icon style.
                way=(Waypoint)elementAt(i);
    
                // znacznik początku punktu
                template=
                    "  <Placemark>\r\n"+
                    // nazwa
                    "    <name>"+GpsFileUtils.escapeXml(way.name)+"</name>\r\n"+
                    // opis
                    "    <description>"+GpsFileUtils.escapeXml(way.description)+"</description>\r\n"+
                    // styl
                    "    <Style>\r\n"+
                    "      <IconStyle>\r\n"+
                    "        <Icon>\r\n"+
                    "          <href>root://icons/palette-5.png</href>\r\n"+
                    "          <x>192</x>\r\n"+
                    "          <y>192</y>\r\n"+
                    "          <w>32</w>\r\n"+
                    "          <h>32</h>\r\n"+
                    "        </Icon>\r\n"+
                    "      </IconStyle>\r\n"+
                    "    </Style>\r\n"+
                    // punkt
                    "    <Point>\r\n"+
                    "      <coordinates>"+way.longitude+","+way.latitude+","+way.altitude+"</coordinates>\r\n"+
                    "    </Point>\r\n"+
                    // zakończ punkt
                    "  </Placemark>\r\n";
    
                out.write(GpsFileUtils.encodeUtf8(template));
            }
    
            // zakończenie pliku kml
            template=
                "</Folder>\r\n"+
                // znacznik konca kml
                "</kml>\r\n";
    
            // Closes the Folder and the kml element opened by the header.
            out.write(GpsFileUtils.encodeUtf8(template));
        }
        else throw new Exception("ZbP = 0");
    }

    // WYPISZ DO GPX
    public final void writeGpx(String creator,OutputStream out) throws Exception
    {
        Waypoint way;

        if (size()>0)
        {
            // nagłówek pliku
            out.write(GpsFileUtils.encodeUtf8(GpsFileUtils.gpxHeader(creator)));
    
            // Each point becomes a wpt element with latitude and longitude as attributes, followed
            // by elevation, optional time, name and description.
            for (int i=0;i<size();i++)
            {
                way=(Waypoint)elementAt(i);
    
                // gps xml
                String txt=
                    "<wpt lat=\""+way.latitude+"\" lon=\""+way.longitude+"\">\r\n"+
                    " <ele>"+way.altitude+"</ele>\r\n";
                // A timestamp of zero or less is left out; any other value is written in the
                // FORMAT_ISO form.
                if (way.getTimestamp()>0)
                {
                    txt=
                        txt+
                        " <time>"+
                        // czas
                        GpsFileUtils.formatTimestamp(way.getTimestamp(),0,GpsFileUtils.FORMAT_ISO)+
                        "</time>\r\n";
                }
                // nazwa
                txt=
                    txt+
                    " <name>"+GpsFileUtils.escapeXml(way.name)+"</name>\r\n";
                // opis
                txt=
                    txt+
                    " <desc>"+GpsFileUtils.escapeXml(way.description)+"</desc>\r\n";
    
                txt=
                    txt+
                    "</wpt>\r\n";
    
                out.write(GpsFileUtils.encodeUtf8(txt));
            }
    
            // zakończenie pliku gpx
            out.write(GpsFileUtils.encodeUtf8("</gpx>\r\n"));
        }
        else throw new Exception("ZbP = 0");
    }
}
