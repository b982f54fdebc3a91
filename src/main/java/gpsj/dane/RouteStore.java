/*
 * Keeps recorded tracks in the RMS record store named drogi, with an index in record 1. That index
 * holds the format version, logging interval, two flags and one Waypoint2 entry per track. Each
 * Waypoint2 in routes pairs a record id, its value, with a track name, and the track bytes live in
 * records from 2 up. Public operations open the store into the shared store field, work on it and
 * close it again. Every change to routes or the settings is followed by writeRecords so record 1
 * matches memory.
 */
package gpsj.dane;

import gps.display.GPSMIDlet;

import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Record 1 holds version in byte 0, interval in byte 1, saveAltitude in byte 2 and saveTimestamp
 * in byte 3. Interval is cast to a byte there, so only values that fit a signed byte read back
 * unchanged.
 */
public final class RouteStore
{
    // znacznik wersji formatu
    private int version=0;
    // drogi
    public Vector routes=new Vector();
    // pamięć stała
    private RecordStore store=null;
    // interwał rejestracji drogi
    private int interval=10;
    // właczone automatyczne dodawanie drogi
    private boolean saveAltitude=false;
    // rejestracja trwa
    private boolean saveTimestamp=false;

    // konstruktor tworzący nowy plik
    public RouteStore()
    {
        // wersja formatu
        version=3;
        // otwórz lub utwórz plik drogi
        try
        {
            // Opening with create set to true makes the store if needed. A fresh store gets a
            // one-byte placeholder as record 1, so track records start at id 2.
            store=RecordStore.openRecordStore("drogi",true);
            if (store.getNumRecords()==0)
            {
                store.addRecord("e".getBytes(),0,"e".getBytes().length);
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            // With store null, writeRecords later does nothing.
            store=null;
        }
    }
    // konstruktor czytający plik
    public RouteStore(byte[] keepdata,GPSMIDlet midlet) throws Exception
    {
        int i=0,j=0,k=0,l;
        byte[] buf,juz,ile=null;
        Track track;

        // Progress text for the loading display is written into midlet.lang before each step.
        midlet.lang.readingDataMessage="ZbDr: start";
        try
        {
            // Opening without create throws RecordStoreNotFoundException on first run. That case
            // is handled below by building the store from keepdata.
            store=RecordStore.openRecordStore("drogi",false);
            midlet.lang.readingDataMessage="ZbDr: RMS";
            midlet.lang.readingDataMessage=
                "ZbDr:RMS-ilR:"+
                store.getNumRecords()+
                ",wi:"+
                store.getSize();
            try
            {
                buf=store.getRecord(1);
                midlet.lang.readingDataMessage="ZbDrInf: "+buf.length;

                // A one-byte record 1 is the placeholder: routes stays empty and interval, saveAltitude
                // and saveTimestamp keep their defaults.
                if (buf.length>1)
                {
                    // Byte 0 of the index chooses the layout. Version 1 or less is a bare list of
                    // entries from byte 1; later versions have the 11-byte header that
                    // writeRecords writes.
                    version=buf[0];

                    midlet.lang.readingDataMessage="ZbDrInfWiel: "+buf.length;

                    ile=new byte[4];
                    j=0;

                    if (version<=1)
                    {
                        // Legacy entries are a four-byte length and the Waypoint2 bytes, read
                        // until j reaches the exact end of the record.
                        j=1; // numer bajtu w rekordzie
                        k=0; // znacznik końca danych

                        // dane drog
                        while (k==0)
                        {
                            midlet.lang.readingDataMessage=
                                "ZbDr W:"+
                                version+
                                ",D:"+
                                routes.size();
                            // rozmiar następnego wpisu drogi
                            System.arraycopy(buf,j,ile,0,4);
                            i=GpsFileUtils.bytesToIntLE(ile);
                            // następny wpis drogi
                            juz=new byte[i];
                            System.arraycopy(buf,j+4,juz,0,i);
                            routes.addElement(new Waypoint2(juz));
                            j+=i+4;
                            if (j==buf.length) k=1;
                        }
                    }
                    else
                    {
                        // interwał logowania
                        j=1;
                        // A flag byte other than 0 or 1 leaves that flag at its default.
                        interval=buf[j];
                        // dodawanie automatyczne
                        j=2;
                        if (buf[j]==0) saveAltitude=false;
                        else if (buf[j]==1) saveAltitude=true;
                        // rejestracja rozpoczęta
                        j=3;
                        if (buf[j]==0) saveTimestamp=false;
                        else if (buf[j]==1) saveTimestamp=true;
                        // ilość dróg
                        j=7;
                        // Bytes 4 to 6 are skipped. The track count sits at bytes 7 to 10, and the
                        // entries follow from byte 11.
                        ile=new byte[4];
                        System.arraycopy(buf,j,ile,0,4);
                        i=GpsFileUtils.bytesToIntLE(ile);

                        midlet.lang.readingDataMessage=
                            "ZbDr W:"+
                            version+
                            ",il D:"+
                            i;

                        // gdzie kolejna droga
                        j+=4;
                        // dane dróg
                        for (k=0;k<i;k++)
                        {
                            midlet.lang.readingDataMessage=
                                "ZbDr W:"+
                                version+
                                ",D:"+
                                routes.size();
                            // rozmiar następnego wpisu drogi
                            System.arraycopy(buf,j,ile,0,4);
                            l=GpsFileUtils.bytesToIntLE(ile);
                            // następny wpis drogi
                            juz=new byte[l];
                            System.arraycopy(buf,j+4,juz,0,l);
                            routes.addElement(new Waypoint2(juz));
                            // Example: entries of 8 and 9 bytes start at 11 and 23, and j ends at
                            // 36.
                            j+=l+4;
                        }
                    }
                }
                else
                {
                    midlet.lang.readingDataMessage="ZbDrInf p";
                }
                // The store is closed here on success, or in the catch on failure. The catch then
                // rethrows, so the constructor fails.
                store.closeRecordStore();
            }
            catch (Exception f)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception g)
                {}
                throw f;
            }
        }
        catch (RecordStoreNotFoundException e)
        {
            // utwórz nowy plik
            midlet.lang.readingDataMessage="ZbDr: new RMS";
            // First run: create the store and its placeholder record 1, then copy each track from
            // keepdata into records from 2 up.
            store=RecordStore.openRecordStore("drogi",true);
            store.addRecord("e".getBytes(),0,"e".getBytes().length);
            // pobierz definicję dróg
            j=0;
            ile=new byte[2];
            midlet.lang.readingDataMessage="ZbDr: "+midlet.lang.langCode;
            // keepdata is a run of entries, each a two-byte length and the bytes of one Track. The
            // loop relies on i still being 0 on entry and stops when j lands exactly on the end.
            while (i==0)
            {
                System.arraycopy(keepdata,j,ile,0,2);
                k=GpsFileUtils.bytesToShortLE(ile);
                juz=new byte[k];
                System.arraycopy(keepdata,j+2,juz,0,k);
                // A track that fails to parse or serialise is skipped without stopping the loop,
                // as is one whose toBytes returns null.
                try
                {
                    // odczytaj drogę
                    track=new Track(juz,true);
                    buf=track.toBytes();
                    // On a newly made store, record ids follow creation order from 1. So the
                    // record count after addRecord is the new record's id, which is kept in the
                    // Waypoint2.
                    if (buf!=null)
                    {
                        // zapis w pliku
                        store.addRecord(buf,0,buf.length);
                        // dodaj do listy dróg
                        routes.addElement(new Waypoint2(store.getNumRecords(),track.name));
                    }
                }
                catch (Exception g)
                {}
                // następny wpis z pobranych danych
                j=j+k+2;
                if (j==keepdata.length)
                    i=1;
            }
            // zapisz informacje o drogach w pamięci RMS, w układzie wersji 3
            version=3;
            // The index is written in the version 3 layout. version is set to 3 again at the end
            // in every branch, so later saves use that layout too.
            writeRecords();
            store.closeRecordStore();
        }

        midlet.lang.readingDataMessage="ZbDr end";
        // wersja formatu
        version=3;
    }

    // dodaj drogę do pliku
    public final String addRoute(Track track)
    {
        // Stores a track and adds its index entry, returning null on success or an error text.
        byte[] dane;
        boolean[] sprawdz;
        int i=0,j;
        String ret=null;

        try
        {
            // Opened without create, so a missing store ends up as error text from the outer
            // catch.
            store=RecordStore.openRecordStore("drogi",false);
            try
            {
                dane=track.toBytes();
                // A null from toBytes is reported as lack of memory. A track larger than the free
                // space is refused before anything is written.
                if (dane==null) ret="ZbDrDo: OutOfMemory";
                else if (store.getSizeAvailable()<dane.length)
                {
                    // za mało miejsca
                    ret="ZbDrDo: No space";
                }
                else
                {
                    // When there is one record per listed route plus record 1, the track is
                    // appended and its id is taken as the record count.
                    if (routes.size()==store.getNumRecords()-1)
                    {
                        // wpisz rekord
                        store.addRecord(dane,0,dane.length);
                        // dodaj do listy dróg
                        routes.addElement(new Waypoint2(store.getNumRecords(),track.name));
                        // aktualizuj plik
                        writeRecords();
                    }
                    else if (routes.size()<store.getNumRecords()-1)
                    {
                        // powtórz anulowane drogi
                        sprawdz=new boolean[store.getNumRecords()-1];
                        // More records than routes means removeRoute left unused records behind,
                        // and the lowest record id from 2 up that no route points to is
                        // overwritten. Example: records 2 to 4 with routes at 2 and 4 mark slots 0
                        // and 2, so free slot 1 gives id 3.
                        for (i=0;i<sprawdz.length;i++)
                            sprawdz[i]=false;
                        for (i=0;i<routes.size();i++)
                            sprawdz[((Waypoint2)routes.elementAt(i)).value-2]=true;
                        i=0;
                        for (j=0;j<sprawdz.length;j++)
                        {
                            if (sprawdz[j]==false)
                            {
                                i=j+2;
                                break;
                            }
                        }
                        // i stays 0 when every record is in use, giving error 02. More routes than
                        // records gives error 01.
                        if (i>0)
                        {
                            // wpisz rekord w puste miejsce
                            store.setRecord(i,dane,0,dane.length);
                            // dodaj do listy dróg
                            routes.addElement(new Waypoint2(i,track.name));
                            // aktualizuj plik
                            writeRecords();
                        }
                        else ret="ZbDrDo: 02";
                    }
                    else ret="ZbDrDo: 01";
                }
            }
            catch (Exception ex)
            {
                // Errors inside are turned into the return text, and the store is still closed
                // below.
                ret=
                    GpsFileUtils.exceptionSummary(ex);
            }
            store.closeRecordStore();
        }
        catch (Exception ex)
        {
            // An error opening or closing the store is put in front of any text already set.
            if (ret!=null) ret=GpsFileUtils.exceptionSummary(ex)+"-> "+ret;
            else ret=GpsFileUtils.exceptionSummary(ex);
        }

        // zwróć błędy
        return ret;
    }

    // kasuj drogę z pliku
    public final String removeRoute(int index)
    {
        // Drops only the index entry and rewrites record 1. The track record stays in the store
        // and is reused by the next addRoute; a bad index comes back as error text.
        String ret=null;

        try
        {
            store=RecordStore.openRecordStore("drogi",false);
            try
            {
                // usuń z listy dróg
                routes.removeElementAt(index);
                // uaktualnij plik
                writeRecords();
            }
            catch (Exception ex)
            {
                ret=
                    GpsFileUtils.exceptionSummary(ex);
            }

            store.closeRecordStore();
        }

        catch (Exception ex)
        {
            if (ret!=null) ret=GpsFileUtils.exceptionSummary(ex)+"-> "+ret;
            else ret=GpsFileUtils.exceptionSummary(ex);
        }

        // zwróć błędy
        return ret;
    }

    // modyfikuj drogę
    public final String replaceRoute(int index,Track track)
    {
        // Overwrites the route's own record in place and renames its entry, so its record id and
        // position in routes stay the same.
        String ret=null;

        byte[] dane;

        try
        {
            store=RecordStore.openRecordStore("drogi",false);

            try
            {
                dane=track.toBytes();
                if (dane==null) ret="ZbDrMod: OutOfMemory";
                else
                {
                    // wpisz rekord
                    store.setRecord(((Waypoint2)routes.elementAt(index)).value,dane,0,dane.length);
                    // zmień na liście dróg
                    ((Waypoint2)routes.elementAt(index)).text=track.name;
                    // aktualizuj plik
                    writeRecords();
                }
            }
            catch (Exception ex)
            {
                ret=
                    GpsFileUtils.exceptionSummary(ex);
            }

            store.closeRecordStore();
        }
        catch (Exception ex)
        {
            if (ret!=null) ret=GpsFileUtils.exceptionSummary(ex)+"-> "+ret;
            else ret=GpsFileUtils.exceptionSummary(ex);
        }

        // zwróć błędy
        return ret;
    }

    // odczytaj drogę
    public final Track getRoute(int index) throws Exception
    {
        // A negative index gives null without opening the store. Running out of memory while
        // reading the track also gives null, after the store is closed; other exceptions pass to
        // the caller.
        Track ret=null;
        try
        {
            if (index>=0)
            {
                store=RecordStore.openRecordStore("drogi",false);
                ret=new Track(store.getRecord(((Waypoint2)routes.elementAt(index)).value),false);
                store.closeRecordStore();
            }
        }
        catch (OutOfMemoryError ex)
        {
            try
            {
                store.closeRecordStore();
            }
            catch (Exception g)
            {}
            ret=null;
        }

        return ret;
    }

    // zapisz dane o drogach w pamięci RMS
    private void writeRecords() throws Exception
    {
        // Rebuilds record 1 from the fields and routes in the layout the reading constructor
        // expects: 11 header bytes, then per route a four-byte length and its Waypoint2 bytes. The
        // caller must have the store open; with store null nothing is written.
        byte[] b1,b2,b3;
        int i=0;

        if (store!=null)
        {
            try
            {
                // definicja przechowywanego obszaru:
                // wersja, interwał, dwa znaczniki, 3 bajty wolne, ilość dróg
                b1=new byte[11];
                b1[0]=(byte)version;
                b1[1]=(byte)interval;
                if (saveAltitude)
                    b1[2]=1;
                else
                    b1[2]=0;
                if (saveTimestamp)
                    b1[3]=1;
                else
                    b1[3]=0;

                // przygotuj rozmiar drog
                b2=GpsFileUtils.intToBytes(routes.size());
                System.arraycopy(b2,0,b1,7,4);

                // dodaj drogi
                for (i=0;i<routes.size();i++)
                {
                    // The buffer grows by copying into a new array for each route. Two entries of
                    // 8 and 9 bytes give 11+12+13 = 36 bytes.
                    b2=b1;
                    b3=((Waypoint2)routes.elementAt(i)).toBytes();
                    b1=new byte[b2.length+b3.length+4];
                    System.arraycopy(b2,0,b1,0,b2.length);
                    System.arraycopy(GpsFileUtils.intToBytes(b3.length),0,b1,b2.length,4);
                    System.arraycopy(b3,0,b1,b2.length+4,b3.length);
                }

                // zapis danych do rekordu
                store.setRecord(1,b1,0,b1.length);
            }
            catch (Exception e)
            {
                // Any failure is rethrown as an Exception whose text starts with ZbDrZaDrI and
                // carries the original summary.
                throw new Exception("ZbDrZaDrI: "+GpsFileUtils.exceptionSummary(e));
            }
        }
    }

    // whether new tracks keep altitude
    public final synchronized boolean getSaveAltitude()
    {
        // Read under the object's lock, the same one setSettings holds while changing the values.
        return saveAltitude;
    }

    // whether new tracks keep timestamps
    public final synchronized boolean getSaveTimestamp()
    {
        return saveTimestamp;
    }

    // interwał rejestracji
    public final synchronized int getInterval()
    {
        return interval;
    }

    // ustawienia rejestracji
    public final synchronized String setSettings(int interval,boolean saveAltitude,boolean saveTimestamp)
    {
        // The old values are kept so that a failed save puts them back, leaving memory and record
        // 1 in agreement.
        int oldInterval=this.interval;
        boolean oldSaveAltitude=this.saveAltitude;
        boolean oldSaveTimestamp=this.saveTimestamp;
        String ret=null;

        try
        {
            // Fields are set before the store is opened because writeRecords reads them.
            this.interval=interval;
            this.saveAltitude=saveAltitude;
            this.saveTimestamp=saveTimestamp;

            store=RecordStore.openRecordStore("drogi",false);

            try
            {
                writeRecords();
            }
            catch (Exception ex)
            {
                // przywróć poprzednie ustawienia
                this.interval=oldInterval;
                this.saveAltitude=oldSaveAltitude;
                this.saveTimestamp=oldSaveTimestamp;
                ret=
                    GpsFileUtils.exceptionSummary(ex);
            }

            store.closeRecordStore();
        }
        catch (Exception ex)
        {
            // przywróć poprzednie ustawienia
            this.interval=oldInterval;
            this.saveAltitude=oldSaveAltitude;
            this.saveTimestamp=oldSaveTimestamp;
            if (ret!=null) ret=GpsFileUtils.exceptionSummary(ex)+"-> "+ret;
            else ret=GpsFileUtils.exceptionSummary(ex);
        }

        return ret;
    }

    // sprawdź, ile miejsca zostało w pliku dróg
    public final int getFreeSpace()
    {
        // Returns 0 when the store cannot be opened or read.
        int ret=0;

        try
        {
            store=RecordStore.openRecordStore("drogi",false);
            ret=store.getSizeAvailable();
            store.closeRecordStore();
        }
        catch (Exception ex)
        {
        }

        return ret;
    }

    // eksportuje plik do CSV
    public final void exportCsv(OutputStream out) throws Exception
    {
        Track track;

        // An empty route list throws before the store is opened. Otherwise finally closes the
        // store even if writing fails.
        if (routes.size()>0)
        {
            store=RecordStore.openRecordStore("drogi",false);
            try
            {

            String txt=new String();

            // nagłówek
            txt=
                txt+
                "name;longitude;latitude;altitude;timestamp;description\r\n";
            // One header line is written, then each track is loaded from its record id and adds
            // its own rows through writeCsvRows.
            out.write(GpsFileUtils.encodeUtf8(txt));

            // dane w kolejnych rekordach
            for (int i=0;i<routes.size();i++)
            {
                track=
                    new Track(store.getRecord(((Waypoint2)routes.elementAt(i)).value),false);
                track.writeCsvRows(out);
            }

            }
            finally
            {
                store.closeRecordStore();
            }
        }
        else throw new Exception("ZbDr = 0");
    }

    // eksportuje plik do KML
    public final void exportKml(String title,String trackLabel,String startLabel,String endLabel,OutputStream out) throws Exception
    {
        Track track;

        if (routes.size()>0)
        {
            store=RecordStore.openRecordStore("drogi",false);
            try
            {

            // pobrane dane o drodze
            track=null;
            // znacznik otwarcia grupy drog
            String txt=
                GpsFileUtils.kmlHeader()+
                "<Folder>\r\n";
            // nazwa grupy drog
            txt=
                txt+
                "  <name>"+GpsFileUtils.escapeXml(title)+"</name>\r\n";
            // zapisz w utf8
            out.write(GpsFileUtils.encodeUtf8(txt));
            // Each route is read from its record and written by writeKmlBody inside the one
            // Folder, with the labels passed through unchanged.
            for (int i=0;i<routes.size();i++)
            {
                track=new Track(store.getRecord(((Waypoint2)routes.elementAt(i)).value),false);
                track.writeKmlBody(trackLabel,startLabel,endLabel,out);
            }
            txt=
                // znacznik zamknięcia grupy drog
                "</Folder>\r\n"+
                // kml
                "</kml>\r\n";
            out.write(GpsFileUtils.encodeUtf8(txt));
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        else throw new Exception("ZbDr = 0");
    }

    // eksportuje pliki do GPX
    public final void exportGpx(String creator,String startLabel,String endLabel,OutputStream out) throws Exception
    {
        Track track;

        if (routes.size()>0)
        {
            store=RecordStore.openRecordStore("drogi",false);
            try
            {

            // pobrane dane o drodze
            track=null;
            // nagłówek
            out.write(GpsFileUtils.encodeUtf8(GpsFileUtils.gpxHeader(creator)));

            // Tracks are written one after another between the header and the closing gpx tag,
            // each by writeGpxBody with the start and end labels.
            for (int i=0;i<routes.size();i++)
            {
                track=new Track(store.getRecord(((Waypoint2)routes.elementAt(i)).value),false);
                track.writeGpxBody(startLabel,endLabel,out);
            }

            // zakończenie pliku gpx
            out.write(GpsFileUtils.encodeUtf8("</gpx>\r\n"));

            }
            finally
            {
                store.closeRecordStore();
            }
        }
        else throw new Exception("ZbDr == 0");
    }
}
