package gps.display;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Klasa służy do odczytywania, zapisywania i przeglądania danych mapy
 * 1. najpierw należy wywołać metodę "allocate"
 * 2. jeśli chce się załadować nową mapę - metoda loadMap2
 * 3. do pobierania danych z zapisanej mapy - metoda activate
 */
public final class MapStore {
    //MAIN
    private double CELL_SIZE=256;
    private String formatVersion="1.0";	// wersja formatu danych obsługiwana przez klasę
           
    private byte[] gridSizes;		    // liczba buforowanych komórek dla poziomów 0 i 1 (9 i 4)
    private byte[][][] cellCoords;      // współrzędne buforowanych komórek, [level][pos]
    										// [][][0] x
 											// [][][1] y
    private byte[][][] cellData;		// dane buforowanych komórek dla poziomów 0 i 1
    private int activeStore=-2;			// numer aktualnie otwartego zestawu map (-2 gdy żaden nie jest otwarty)
    private RecordStore dataStore=null;	// aktualnie otwarty zestaw danych mapy
    private RecordStore descStore=null;	// zestaw z opisami map
    								    // rekord 1: numer rekordu domyślnie aktywowanej mapy
    									// od rekordu 2: opisy map (klucz, wersja, parametry, numery zestawów i rekordów komórek)
    private byte[][][] cellStore;	    // [level][x][y] numer zestawu map z danymi komórki
	    								// Wartość=-2 oznacza, że komórka nie została wczytana, -1 że nie ma danych
    private byte[][][] cellRecord;		// [level][x][y] numer rekordu komórki w zestawie zawierającym dane mapy
    									// Wartość=-2 oznacza, że komórka nie została wczytana, 
    									// -1 że nie ma danych
    private byte[] buffer;				// bufor danych dzielony między wszystkie metody (m.in. przechowywanie pobieranych danych z sieci)
 
    //MAP HEADER
    private byte[][] levelSizes;	    // [][0] - liczba kafli mapy na osi x, [][1] - liczba kafli mapy na osi y
    private byte layerCount;			// liczba warstw na mapie
    private float[] originX;			// początek siatki komórek poziomu na osi x
    private float[] originY;			// początek siatki komórek poziomu na osi y
    private float[] cellHeight;			// wysokość komórki poziomu
    private float[] cellWidth;			// szerokość komórki poziomu
    private byte levelCount=0;		    // liczba poziomów szczegółowości danych mapy (1-2)
    private float extentY;			    // rozmiar mapy na osi y
    private float extentX;			    // rozmiar mapy na osi x
      
    private String versionCode=null;	// numer wersji aktualnej mapy
    private String mapKey=null;			// klucz mapy (nazwa)
    private float mapSize;				// wielkość mapy (z opisu mapy)
    private String serialNumber;
    private String suiteName;
    private String platform;
    private String locale;
    
    
    // REGION QUERY
    private float lastX;				// parametry ostatniego zapytania queryRegion
    private float lastY;
 	private float lastWidth;
	private float lastHeight;

    //diagnostyka błędów
 	private String spaceError="Not enough space for the map (ERR";
 	private String activationError="Map activation failed (ERR";
 	private String defaultError="There is no default map (ERR";
 	private String readError="Reading map data failed (ERR";
 	 	
    //WYSZUKIWANIE PO NAZWIE    
    private boolean aborted;			// informuje metodę, że użytkownik anulował poszukiwanie
    private boolean stopRequested;
    private boolean loaded;
    private int sizeLimit;
    
    public int maxResults=300;				// żądane maksimum wyników wyszukiwania
   
    private int resultCount;
    // wyniki metod queryRegion i searchByName
    public String[] names;
    public float[] xs;
    public float[] ys;
    public byte[] types;
  
    public byte progress;	
    
    MapStore(String suiteName, String serialNumber, String platform, String locale){    
    	this.serialNumber=serialNumber;
    	this.suiteName=suiteName;
    	this.platform=platform;
    	this.locale=locale;
    }
    
    /**
     * Metoda przydziela przestrzeń dla zmiennych określających postać kratownicy mapy i przestrzeń dla danych, które przekazywane są
     * głównej klasie aplikacji i w tym celu umieszczane są w tablicach klasy
     * @param iMapSize maksymalny łączny rozmiar map
     * @throws java.lang.Exception
     */
   public final void allocate(int iMapSize) throws Exception {
    	sizeLimit=iMapSize;
    
    	// wstępna przestrzeń dla bufora (później zwiększana przy pobieraniu danych)
    	buffer=new byte[200];
    	    
    	cellStore=new byte[2][][];
        cellRecord=new byte[2][][];
        
        // przestrzeń dla przechowywania współrzędnych komórek mapy - poziomy szczegółowości
    	gridSizes=new byte[2];
    	gridSizes[0]=9;  // liczba buforowanych komórek dla poziomu 0
    	gridSizes[1]=4;	// liczba buforowanych komórek dla poziomu 1
    	cellCoords=new byte[2][gridSizes[0]][2];
    	cellData=new byte[2][gridSizes[0]][];
    	
    	reset();
    	
        // przestrzeń dla parametrów kafli mapy
        levelSizes=new byte[2][2];
        levelSizes[0][0]=0;
    	levelSizes[0][1]=0;
        levelSizes[1][0]=0;
    	levelSizes[1][1]=0;
        
    	originX=new float[2];
		originX[0]=0;
		originX[1]=0;
		
    	originY=new float[2];
		originY[0]=0;
		originY[1]=0;
	
		cellHeight=new float[2];
		cellHeight[0]=0;
		cellHeight[1]=0;
		
		cellWidth=new float[2];
		cellWidth[0]=0;
		cellWidth[1]=0;
		
    	// wstępna przestrzeń dla wyszukiwanych nazw
		resultCount=0;
    	names=new String[maxResults];
    	xs=new float[maxResults];
    	ys=new float[maxResults];
    	types=new byte[maxResults];
    	
    	activeStore=-1;
        
        // otwarcie zestawu przechowującego opisy zgromadzonych map
        try{
        	descStore=RecordStore.openRecordStore("mapdesc",true);
        }
        catch(RecordStoreException e){
        	throw new Exception("Error allocating space for map (ERR-02)");
        }     
    }
        
    /**
     * Metoda 
     * - reformatuje tablicę cellCoords do "-1" i zwalnia dane buforowanych komórek
     * - zeruje parametry ostatniego zapytania
     * - zamyka zestaw dataStore
     */
	private void reset() throws Exception{        	
    	for(int level=0; level<2;level++){
			for(int i=0;i<gridSizes[level];i++){
        		cellCoords[level][i][0]=-1; // reformatuje tablicę
        		cellData[level][i]=null;
        	}
    	}
		resultCount=0;
		
		lastX=0;
    	lastY=0;
 		lastWidth=0;
 	    lastHeight=0;
 	    
		if( activeStore!=-2){
		 	try{
		 		if(dataStore!=null){
		 			dataStore.closeRecordStore();// zamyka zestaw dataStore
		 		}
			    dataStore=null;
		    }
		 	catch(RecordStoreNotOpenException e){
		 	}
		 	catch(RecordStoreException e){
		 	}
		 	activeStore=-2;
		}		
	}
	
	private void closeDescStore(){
		try{
			descStore.closeRecordStore();
			descStore=null;
		}
	 	catch(RecordStoreNotOpenException e){
	 	}
	 	catch(RecordStoreException e){
	 	}
	}
	/**
	 * Metoda zwraca kolejny wolny indeks zestawu map
	 * @return 
	 * @throws java.lang.Exception
	 */
	private static byte findFreeStoreIndex() throws Exception{
		boolean found=false;
		byte index=0;
		 String[] stores;
		 if( (stores=RecordStore.listRecordStores())!=null){
			 while(index<127){
				 found=false;
				 for(int i=0;i<stores.length;i++){
				  	 if(stores[i].equals("map"+index)){
				  		 found=true;
				  		 break;
				  	 }
				 }
				 if(!found){
					 return index;
				 }
				 index++;
			 }
			 throw new Exception("Too many maps installed (ERR-03)");
		 }
		 else{
			 return 0;
		 }	
	}
	/**
	 * Metoda pobiera mapę (z serwera lub z zasobów aplikacji) i zapisuje jej komórki w zestawach map "map0", "map1" itd.
	 * @param key 
	 * @throws java.lang.Exception
	 */
	public final void loadMap2(String key) throws Exception{
		java.io.DataInputStream inputStream=null;	// strumień z danymi komórek
		int r=0;									// indeks komórki na osi x
		int g=0; 									// indeks komórki na osi y
		int i=0;	// numer pliku z danymi poziomu
		int cellsLoaded=0;	// liczba komórek wczytanych w bieżącym poziomie
		int totalLoaded=0;	// liczba komórek wczytanych we wszystkich poziomach
		int electable=0;
		int totalCells=0;
		int cell=0;
		progress=0;
		stopRequested=false;
		loaded=false;
		boolean created=false;	// true once this download has its own cell tables and stores
		
		try{
			
			if(findRecordByKey(key.trim())>1){
				throw new Exception("Map already installed (ERR-04)");
			}
			
			buffer=new byte[10000];				// zwiększony bufor dla danych komórek
			readHeader(key.trim());				// pobranie nagłówka mapy
			   
			// liczba wszystkich komórek mapy
			totalCells=levelSizes[0][0]*levelSizes[0][1]+levelSizes[1][0]*levelSizes[1][1];  
			
			// zestaw danych dataStore na komórki mapy
			activeStore=findFreeStoreIndex();
			
			dataStore=RecordStore.openRecordStore("map"+activeStore,true);	// utworzenie nowego zestawu 
			created=true;
			for(int level=0;level<levelCount && !stopRequested;level++){
				
				cellsLoaded=0;
				i=1;
				
				cellStore[level]=new byte[levelSizes[level][0]][levelSizes[level][1]];
		        cellRecord[level]=new byte[levelSizes[level][0]][levelSizes[level][1]];
		        
				// oznacza wszystkie komórki poziomu jako niewczytane
				for(r=0;r<levelSizes[level][0];r++){
					for(g=0;g<levelSizes[level][1];g++){
						cellStore[level][r][g]=-2;
						cellRecord[level][r][g]=-2;
					}
				}
				r=0;
				g=0;
				while(true){
					if(key!=null && key.length()>=1){				
						inputStream=Connector.openDataInputStream(new StringBuffer().append("http://mapserver.example/app/map.jsp").append("?").append("key=").append(key.trim()).append("&").append("lev=").append(level).append("&filenum="+(i)).toString());// obsluga pliku z serwera
					}
					else{
						inputStream=new java.io.DataInputStream(this.getClass().getResourceAsStream("/map/d"+level+"_"+i));     	
					}
					readFully(inputStream,4);
					electable=Integer.parseInt(readTextAt(0,4));		// liczba komórek w bieżącym pliku
					i++;
					while(r<levelSizes[level][0] && !stopRequested){
						while(g<levelSizes[level][1] && electable>0 && !stopRequested){
							readFully(inputStream,4);							
							if( (cell=Integer.parseInt(readTextAt(0,4)))>0){
								readFully(inputStream,cell);
								storeCell(level,r,g,cell);						// zapisuje komórkę o długości cell w zestawie map
							}
							else{
								cellStore[level][r][g]=-1;
								cellRecord[level][r][g]=-1;
							}
							cellsLoaded++;
							electable--;
							g++;
							totalLoaded++;
							progress=(byte)(100.0*totalLoaded/totalCells);
				    	}
				    	if(electable<=0){
				    		break;							    		
				    	}
						g=0;
						r++;
					}
					if(inputStream!=null){
				    	inputStream.close();							    	
					}
					if( r>=levelSizes[level][0] || (cellsLoaded>=(levelSizes[level][0]*levelSizes[level][1])) || stopRequested){
			    		break;
			    	}
		    	}
		    }
		    buffer=null;
		    if(stopRequested){
		    	mapKey=null;
		    	deleteCellStores();
		    	try{  	
		    		activateDefault();
		    	} catch(Exception e){}	
		    	loaded=true;
	    	}
	    	else{
		    	saveMap(); // zapis mapy
	    	}
		    reset();
		}
		catch(java.io.IOException e){
			mapKey=null;
			if(created) deleteCellStores();
	    	try{  	
	    		activateDefault();
	    	} catch(Exception f){}	
			throw new Exception("loadMap-IOE (ERR-05): "+e.getMessage());
		}
		catch(RecordStoreNotOpenException e){
			mapKey=null;
			if(created) deleteCellStores();
	    	try{  	
	    		activateDefault();
	    	} catch(Exception f){}	
			throw new Exception("loadMap-RSNOE (ERR-06):"+e.getMessage());
		}
		catch(RecordStoreException e){
			mapKey=null;
			try{
				if(created) deleteCellStores();
			}
			catch(Exception f){
				throw new Exception("loadMap-RSE (ERR-07):"+e.getMessage()+"; "+f.getMessage());				
			}
			try{  	
	    		activateDefault();
	    	} catch(Exception f){
	    		throw new Exception("loadMap-RSE (ERR-07a):"+e.getMessage()+";"+f.getMessage());
	    	}	
	    	throw new Exception("loadMap-RSE (ERR-07b):"+e.getMessage());    					
	  	}
		catch(Exception e){
			mapKey=null;
			if(e.getMessage()!=null && 
					(e.getMessage().startsWith("Invalid activation key") || e.getMessage().startsWith("Not enough space") ))	{		    
				if(created) deleteCellStores();
				try{  	
		    		activateDefault();
		    	} catch(Exception f){}	
				throw new Exception(e.getMessage());
			}
			try{
				if(created) deleteCellStores();
			}
			catch(Exception f){
			}
			try{  	
	    		activateDefault();
	    	} catch(Exception f){
	    		throw new Exception("loadMap(ERR-08a):"+e.getMessage()+";"+f.getMessage());
	    	}	
	    	throw new Exception("loadMap(ERR-08):"+e.getMessage());    					
		}
		finally{
			if(inputStream!=null){
				try{
					inputStream.close();
				}
				catch(IOException e){}
			}
		}
	}				
	/**
	 * Metoda wczytuje do bufora z DataInputStream blok danych o długości d
	 * @param d 
	 */
	private void readFully(DataInputStream is,int d)throws IOException{
		int left=d;
		int readed=0;
		do{
	    	readed=is.read(this.buffer,d-left,left);
	    	if(readed==-1){
	    		throw new IOException("Unexpected end of data");
	    	}
		}
		while((left-=readed)>0);
	}
	/**
	 * Metoda zwraca wybrany fragment bufora jako string (do pierwszej spacji)
	 * @param d 
	 * @return 
	 */
	private String readTextAt(int offset,int d){
		String toReturn="";
		int i=offset;
		while(i<offset+d && i< buffer.length && buffer[i]!=' '){
			toReturn+=(char)buffer[i];
			i++;
		}
		return toReturn;
	}
	private static String decodeText(byte[] data,int offset,int d){
		String toReturn="";
		int i=offset;
		if(data==null){
			return null;
		}
		while(i<offset+d && i<data.length && data[i]!=' '){
			toReturn+=(char)data[i];
			i++;
		}
		return toReturn;
	}
	/**
	 * Metoda pobiera nagłówek mapy (klucz, wersję, wymiary i parametry poziomów)
	 * @param key 
	 * @throws java.io.IOException
	 * @throws java.lang.Exception
	 */
	private void readHeader(String key) throws IOException,Exception{
		 DataInputStream is=null;
		 if(key!=null && key.length()>=1){
			 is=Connector.openDataInputStream(new StringBuffer().append("http://mapserver.example/app/map.jsp").append("?").append("key=").append(key).append("&").append("jsn=").append(suiteName).append("&").append("sn=").append(serialNumber).append("&").append("platform=").append(platform).append("&").append("locale=").append(locale).toString());
	     }
		else{
			is=new java.io.DataInputStream(this.getClass().getResourceAsStream("/map/md"));     	
		}
		if(is==null){
			throw new Exception("Error opening connection (ERR-09)");
		}
		try{
		readFully(is,16);
		mapKey=new String(readTextAt(0,16));
		if(buffer[0]==0x0D || mapKey==null || mapKey.length()==0 ){				 				
			throw new Exception("Error opening connection  (ERR-01)");
		}
		else if(mapKey.startsWith(" ") || mapKey.startsWith("<")){
			throw new Exception("Invalid activation key (ERR-42)");
		}
		else if(mapKey.startsWith("ERR:")){
			throw new Exception(mapKey);
		}
		readFully(is,3);	
		versionCode=new String(readTextAt(0,3));
		// info o wymiarach mapy
	    readFully(is,1);
		levelCount=buffer[0];			// liczba poziomów szczegółowości
	    if(levelCount<1 || levelCount>2){
	    	throw new Exception("Malformed map description (ERR-09B)");
	    }
		readFully(is,1);
	    layerCount=buffer[0];			// liczba warstw
		if(layerCount<1 || layerCount>2){
	    	throw new Exception("Malformed map description (ERR-09C)");
	    }
		 
		readFully(is,4);	
	  	extentX=bytesToFloat(buffer);
	  	readFully(is,4);
	   	extentY=bytesToFloat(buffer);
	   	readFully(is,4);                                       
	   	mapSize=bytesToFloat(buffer);	// rozmiar mapy
	   	if(totalStoredSize()+(int)(mapSize)>sizeLimit){
		   	throw new Exception("Not enough space for the map (ERR-67)");		   	
	   	}
		for(int i=0; i<levelCount;i++){
	    	readFully(is,1);
	    	levelSizes[i][0]=buffer[0];
	      	readFully(is,1);
	    	levelSizes[i][1]=buffer[0];
	     	 
	    	readFully(is,4);	
	      	originX[i]=bytesToFloat(buffer);
	     	readFully(is,4);
	      	originY[i]=bytesToFloat(buffer); 
	    	readFully(is,4);	
	      	cellWidth[i]=bytesToFloat(buffer);
	     	readFully(is,4);
	      	cellHeight[i]=bytesToFloat(buffer);
     	}
		}
		finally{
	    	is.close();
		}
	}    			 
	
	private void saveMap() throws Exception{  
	 int size=0;
		int i=0;
		int r=0;
		int g=0;
		int indexStoreMap=0;
		int recordInDesc=0;
		int sizeAvailable=0;
		// header of 45 bytes, 36 per level, then two bytes per cell
		buffer=new byte[45+36*levelCount+2*(levelSizes[0][0]*levelSizes[0][1]+levelSizes[1][0]*levelSizes[1][1])];
		size=writePaddedText(0,mapKey, 16);						// kopiujemy nazwę mapy
		size=writePaddedText(size,versionCode, 3);				// kopiujemy wersję mapy	
		size=writePaddedText(size,""+levelCount, 1);	// kopiujemy liczbę poziomów danych
		size=writePaddedText(size,""+layerCount, 1);	// liczba warstw
		size=writePaddedText(size,""+extentX, 8);
		size=writePaddedText(size,""+extentY, 8);
		size=writePaddedText(size,""+mapSize, 8);
		i=0;
		r=0;
		g=0;	
		for(;i<levelCount;i++){
			size=writePaddedText(size,""+levelSizes[i][0], 2);	// liczba komórek poziomu na osi x
			size=writePaddedText(size,""+ levelSizes[i][1], 2);
		
			size=writePaddedText(size,""+originX[i], 8);
			size=writePaddedText(size,""+originY[i], 8);
	      
	      	size=writePaddedText(size,""+cellWidth[i], 8);	// szerokość komórki poziomu
	      	size=writePaddedText(size,""+cellHeight[i], 8);
		}
		for(i=0;i<levelCount;i++){
			for(r=0;r<levelSizes[i][0];r++){
				for(g=0;g<levelSizes[i][1];g++){
					buffer[size++]=cellStore[i][r][g];
				}
			}
		}
		for(i=0; i<levelCount;i++){
			for(r=0;r<levelSizes[i][0];r++){
				for(g=0;g<levelSizes[i][1];g++){
					buffer[size++]=cellRecord[i][r][g];
				}
			}
		}
		
		// zapisuje w zestawie mapdesc informacje o wczytanej mapie
		byte[] ba=new byte[1];
    	try{
    		if(descStore.getNextRecordID()<2){
    			// jeżeli mapdesc jest pusty, to
    			// 1: tworzymy rekord 1 z numerem domyślnej mapy
    			ba[0]=0;
    			if(descStore.getSizeAvailable()<1){
    			 	throw new Exception(spaceError+"-47)");
    			}
    			if( (indexStoreMap=descStore.addRecord(ba,0,1))!=1){
    				throw new Exception(spaceError+"55)");	    			
    			}
    		}
    	}
    	catch(RecordStoreFullException e){
    		throw new Exception(spaceError+"-48)");
    	}
    	catch(RecordStoreNotOpenException e){
    		throw new Exception(spaceError+"-49)");
    	}
        catch(RecordStoreException e){
        	throw new Exception(spaceError+"-50)");
    	}
		
		try{
			sizeAvailable=descStore.getSizeAvailable();
		}
		catch(RecordStoreNotOpenException e){
			throw new Exception(spaceError+"-59)");
		}
		catch(RecordStoreException e){
			throw new Exception(spaceError+"-60):"+e.getMessage());
		}
		if(sizeAvailable<size+10){
			throw new Exception(spaceError+"-54), size needed="+size);
		}
		try{
    		recordInDesc=descStore.addRecord(buffer,0,size);  
    	}
    	catch(RecordStoreFullException e){
    		throw new Exception(spaceError+"-51)");
    	}
    	catch(RecordStoreNotOpenException e){
    		throw new Exception(spaceError+"-52)");
    	}
        catch(RecordStoreException e){
    		throw new Exception(spaceError+"-53):"+e.getMessage());
    	}        
        
        try{  
      	buffer=null;
      	// 2: zapamiętanie nowej mapy jako domyślnej
      		ba[0]=(byte)recordInDesc;
      			descStore.setRecord(1,ba,0,1); 
        }
    	catch(RecordStoreFullException e){
    		throw new Exception(spaceError+"-56)");
    	}
    	catch(RecordStoreNotOpenException e){
    		throw new Exception(spaceError+"-57)");
    	}
        catch(RecordStoreException e){
    		throw new Exception(spaceError+"-58)");
    	}
	}
  	/**
  	 * Metoda aktywuje mapę o podanym kluczu
  	 * @param key 
  	 * @param keep 
  	 * @throws java.lang.Exception
  	 */
	  public final void activate(String key, boolean keep) throws Exception{
	    activateRecord(findRecordByKey(key),keep);
	}
	/**
	 * Metoda odczytuje opis mapy z rekordu index i aktualizuje tablice,
	 * @param index 
	 * @param keep 
	 * @throws java.lang.Exception
	 */
	private void activateRecord(int index, boolean keep) throws Exception{ 
	 	int size=0;
	 	int i=0;
	 	int r=0;
	 	int g=0;   
	 	
	 	byte[] ba=null;
	 	
	 	reset();
    	if(index<2){
    		throw new Exception("Invalid key (ERR-43)");
    	}  
	 	    try{   // odczyt opisu mapy
	 	    	buffer=descStore.getRecord(index);
	 	    	if(buffer==null){
	 	    		throw new Exception("No map associated with the key (ERR-10)");
	 	    	}
		 	    mapKey=readTextAt(0,16); // odczytanie nazwy mapy
		 	    versionCode=readTextAt(16,3);
		 	    if(!versionCode.equals(formatVersion)){
		 	    	mapKey=null;
		 	    	throw new Exception("Map version is invalid (ERR-41)");		 	    	
		 	    }
		 	    size=19;
		 	    levelCount=(byte)Integer.parseInt(readTextAt(19,1));
		 	    layerCount=(byte)Integer.parseInt(readTextAt(20,1));
		 	    
		 	    extentX=Float.parseFloat(readTextAt(21,8));
		 	    extentY=Float.parseFloat(readTextAt(29,8));
		 	    mapSize=Float.parseFloat(readTextAt(37,8));
	 	     
		 	    size+=26;
		 		for(i=0;i<levelCount;i++){
		 			levelSizes[i][0]=(byte)Integer.parseInt(readTextAt(size,2));
		 			levelSizes[i][1]=(byte)Integer.parseInt(readTextAt(size+2,2));
		 			originX[i]=Float.parseFloat(readTextAt(size+4,8));
		 			originY[i]=Float.parseFloat(readTextAt(size+12,8));
		 			cellWidth[i]=Float.parseFloat(readTextAt(size+20,8));
		 			cellHeight[i]=Float.parseFloat(readTextAt(size+28,8));
		    		size+=8+8+8+8+2+2;
		 		}	 	   
		 		for(i=0;i<levelCount;i++){
		 			cellStore[i]=new byte[levelSizes[i][0]][levelSizes[i][1]];
			        cellRecord[i]=new byte[levelSizes[i][0]][levelSizes[i][1]];
		 		}
		 		for(i=0;i<levelCount;i++){
					for(r=0;r<levelSizes[i][0];r++){
						for(g=0;g<levelSizes[i][1];g++){
		 		 			cellStore[i][r][g]=buffer[size++];
			 		 	}
			 		 }
		 		}
		 		for(i=0;i<levelCount;i++){
					for(r=0;r<levelSizes[i][0];r++){
						for(g=0;g<levelSizes[i][1];g++){
		 		 			cellRecord[i][r][g]=buffer[size++];
			 		 	}
			 		 }
		 		}	        
		 	
			 	// ustawia mapę o kluczu key jako domyślną
		 	    if(keep){
		 			ba=new byte[1];
		    		ba[0]=(byte)index;
		 	   		descStore.setRecord(1,ba,0,1);
	        	} 	    
	 	    }
	 	    catch(RecordStoreNotOpenException e){
	 	    	throw new Exception(activationError+"-11)");
	 	    }
	 	    catch(RecordStoreException e){
	 	    	throw new Exception(activationError+"-12)");
	 	    }
		}
		
	
	/**
	 *  Metoda aktywuje domyślną mapę
	 * @throws java.lang.Exception
	 */
	public final void activateDefault() throws Exception{
	    reset();
	    byte[] toReturn=null;
	    int recordInDesc=0;
	    
	    try{
        	if(descStore.getNextRecordID()==1){
        		throw new Exception(defaultError+"-13)");
        	}
   		}
   		catch(RecordStoreNotOpenException e){
   			throw new Exception(activationError+"-16)");
   		}
    	catch(RecordStoreException e){
    		throw new Exception(activationError+"-17)");
		}
	  	try{
	  		toReturn=descStore.getRecord(1);
   		}
	   	catch(RecordStoreNotOpenException e){
	   		throw new Exception(activationError+"-44)");
	   	}
	   	catch(InvalidRecordIDException e){
	   		throw new Exception("Map activation failed-invalid record ID exception (ERR-46):"+e.getMessage());
	   	}
	   	catch(RecordStoreException e){
	   		throw new Exception(activationError+"-45):"+e.getMessage());
	    }
	    if(toReturn==null || toReturn.length!=1){
	    	throw new Exception(defaultError+"-14)");
	    }
	    else if(toReturn[0]<2){
	    	throw new Exception(defaultError+"-15)");
	    }
	    else{
	    	recordInDesc=toReturn[0];
	    	activateRecord(recordInDesc,false);
	    }
	}
	/**
	 * Metoda zwraca mapKey
	 */
	public final String getKey(){
		return mapKey;
	}
	
	/*
	 * Metoda zapisuje tekst do bufora od pozycji offset, dopełniając spacjami do szerokości width
	 */
	private int writePaddedText(int offset,String text, int width){
		byte[] strBuffer=text.getBytes();
		int i=0;
		while(i<strBuffer.length && i<width){
			buffer[offset]=strBuffer[i];
			i++;
			offset++;
		}
		while(i<width){
			buffer[offset]=32;
			i++;
			offset++;
		}
		return offset;
	}
	
    /**
     * Metoda zapisuje komórkę w zestawie map
     * jeśli w zestawie brakuje miejsca, tworzy nowy zestaw (indeks z findFreeStoreIndex)
     * @param level 
     * @param r 
     * @param g 
     * @param needed 
     * @throws java.lang.Exception
     */
    private void storeCell(int level, int r, int g,int needed) throws Exception {
    	boolean needSave=false;	// w ramach zestawu dataStore
    	int freeSpace=0; 
    	try{
    		if(dataStore.getSizeAvailable()<needed || dataStore.getNextRecordID()>=127){
    			needSave=true;
    		}
			else{
		        freeSpace=dataStore.addRecord(buffer,0,needed);
			}
		}
	    catch(RecordStoreFullException e){
    		needSave=true;
    	}
       	catch(RecordStoreNotOpenException e){
    		throw new Exception(spaceError+"-21)");
    	}
        catch(RecordStoreException e){
        	throw new Exception(spaceError+"-22)");
    	}
    	if(needSave){
    		// zamknięcie zestawu, otworzenie nowego i wpisanie tam danych,
    		try{
    			dataStore.closeRecordStore();
    			activeStore=findFreeStoreIndex();
    			dataStore=RecordStore.openRecordStore("map"+activeStore,true);
    			if(dataStore.getSizeAvailable()<needed || dataStore.getNextRecordID()>127){
    				throw new Exception(spaceError+"-23)");
    			}
    		}
        	catch(RecordStoreNotOpenException e){
        		throw new Exception(spaceError+"-24)");
        	}
            catch(RecordStoreException e){
            	throw new Exception(spaceError+"-25)");
            }
	        try{
	        	freeSpace=dataStore.addRecord(buffer,0,needed);
	    	}
	    	catch(RecordStoreNotOpenException e){
	    		throw new Exception(spaceError+"-26)");
	    	}
	    	catch(RecordStoreFullException e){
	    		throw new Exception(spaceError+"-27)");
	    	}
	        catch(RecordStoreException e){
	        	throw new Exception(spaceError+"-28)");
	    	}
    	}
    	if(freeSpace==-1){
    		throw new Exception(spaceError+"-29)");
    	}
    	else if(freeSpace<0){
    		throw new Exception(spaceError+"-30)");
    	}  		
    	cellRecord[level][r][g]=(byte)freeSpace;
    	cellStore[level][r][g]=(byte)activeStore;
    }  	
    	
	private byte[] loadCell(int level, int xCoord, int yCoord) throws Exception{
		/*
		 * Metoda zwraca dane komórki; otwarty zestaw map jest zmieniany
		 * tylko wtedy, gdy komórka leży w innym zestawie
		 */
		byte[] toReturn=null;
		
		if(cellStore[level][xCoord][yCoord]<=-1){
			return null;
		}
		else{
			try{
				if(activeStore==-2){
					dataStore=RecordStore.openRecordStore("map"+cellStore[level][xCoord][yCoord],false);
					activeStore=cellStore[level][xCoord][yCoord];
				}
				else if(activeStore!=cellStore[level][xCoord][yCoord]){
		        	dataStore.closeRecordStore();
		        	dataStore=RecordStore.openRecordStore("map"+ cellStore[level][xCoord][yCoord],false);
		        	activeStore=cellStore[level][xCoord][yCoord];	
		        }
				if(cellRecord[level][xCoord][yCoord]<=-1){
					return null;
				}
				else{
					toReturn=dataStore.getRecord(cellRecord[level][xCoord][yCoord]);		
				}
			}
			catch(RecordStoreNotOpenException e){ 
				throw new Exception(this.readError+"-31)");
			}
			catch(RecordStoreException e){
				throw new Exception(this.readError+"-32)");
			}
		}
		return toReturn;
	}
	/**
	 * Metoda wyznacza komórki poziomu pokrywające zadany prostokąt
	 * i wczytuje do bufora te, których jeszcze w nim nie ma
	 *
	 * @param level 
	 * @param x 
	 * @param y 
	 * @param width
	 * @param height 
	 * @return 0, lub -1 gdy prostokąt obejmuje zbyt wiele komórek
	 * @throws java.lang.Exception
	 */
	private int assignCells(int level, float x, float y, float width, float height) throws Exception{
		byte[][] newCells=new byte[gridSizes[level]][2];  
		boolean[] existing=new boolean[gridSizes[level]];
		int newCellsCount=0;
		// współrzędne komórek obejmujących prostokąt
		byte startX=(byte)((x-originX[level])/cellWidth[level]);  
		byte startY=(byte)((y-originY[level])/cellHeight[level]);  
		byte endX=(byte)((x+width-originX[level])/cellWidth[level]);
		byte endY=(byte)((y+height-originY[level])/cellHeight[level]);
		if(startX<0){
			startX=0;
		}
		if(startY<0){
			startY=0;
		}
		int maxForRefresh=0;
		int maxForDim=0;
		
		if(gridSizes[level]==4 || gridSizes[level]!=9){
			maxForRefresh=1;
			maxForDim=3;
		}
		else{
			maxForRefresh=4;
			maxForDim=4;
		}
		
		if( (endX-startX)*(endY-startY)>maxForRefresh || (endX-startX)>maxForDim || (endY-startY)>maxForDim
				|| (endX-startX+1)*(endY-startY+1)>gridSizes[level]){
			for(byte i=0;i<gridSizes[level];i++){
				cellCoords[level][i][0]=-1;				
			}
			return -1;
		}
		else{				
			for(byte i=0;i<gridSizes[level];i++){
				existing[i]=false;				
			}
					
			for( byte xc=startX; xc<=endX && xc<levelSizes[level][0];xc++){
				for( byte yc=startY; yc<=endY && yc<levelSizes[level][1];yc++){					
					boolean found=false;
					for( byte pos=0;pos<gridSizes[level];pos++){
						if(cellCoords[level][pos][0]==xc && cellCoords[level][pos][1]==yc && cellData[level][pos]!=null){
							existing[pos]=true;
							found=true;
							break;
						}
					}
					if(!found){
						newCells[newCellsCount][0]=xc;
						newCells[newCellsCount][1]=yc;
						newCellsCount++;
					}
				}
			}		
			for(byte i=0;i<gridSizes[level];i++){
				if(existing[i]==false){
					if(cellCoords[level][i][0]!=-1){
						cellCoords[level][i][0]=-1;	
						cellData[level][i]=null;
					}
				}
			}
		
			for(byte i=0;i<newCellsCount;i++){
		
				for(byte pos=i;pos<gridSizes[level];pos++){
					if(existing[pos]==false){
						cellCoords[level][pos][0]=newCells[i][0];
						cellCoords[level][pos][1]=newCells[i][1];
						cellData[level][pos]=loadCell(level,cellCoords[level][pos][0],cellCoords[level][pos][1]);
						existing[pos]=true;
						break;
					}
				}
			}
			return 0;		
		}
	}
 	/**
 	 * Metoda zbiera obiekty poziomu leżące w zadanym prostokącie do tablic wyników
 	 * @param level 
 	 * @param x 
 	 * @param y 
 	 * @param w 
 	 * @param h 
 	 * @throws java.lang.Exception
 	 */
 	private void collectItems(int level, float x, float y, float w, float h) throws Exception{ 		
		int j=0;
		int k=0;
		int l=0;
		if(level==0 || h<=0.15){
			int result=assignCells( level, x,  y,  w,  h);
			if(result==-1){
					return;
			}
			for(int i=0;i<gridSizes[level];i++) {
				if(cellCoords[level][i][0]==-1){
					continue;
				}
	
				if (cellData[level][i]!=null && cellData[level][i].length>0) {					
					float cellStartX=originX[level]+cellWidth[level]*cellCoords[level][i][0];
					float cellStartY=originY[level]+cellHeight[level]*cellCoords[level][i][1];
					int subMinX=(int)(CELL_SIZE*(x-cellStartX)/cellWidth[level]);
					int subMinY=(int)(CELL_SIZE*(y-cellStartY)/cellHeight[level]);
					int subMaxX=(int)(CELL_SIZE*(x+w-cellStartX)/cellWidth[level]);
					int subMaxY=(int)(CELL_SIZE*(y+h-cellStartY)/cellHeight[level]);
					for(j = 0; j < cellData[level][i].length; ++j){
						if ((k = cellData[level][i][j++])<0) {
							k+=CELL_SIZE;
						}
						if ((l = cellData[level][i][j++])<0) {
							l+=CELL_SIZE;
						}
						if(k>=subMinX && k<=subMaxX && l>=subMinY && l<=subMaxY){
							if (level==0) {
								types[resultCount]=cellData[level][i][j++];							
							} 
					   		else{
						   			types[resultCount]=0;							   	
				   		   	}
							xs[resultCount]=(float)(cellStartX+k*cellWidth[level]/CELL_SIZE);
							ys[resultCount]=(float)(cellStartY+l*cellHeight[level]/CELL_SIZE);
							k=0;
							while((j+k)<cellData[level][i].length && cellData[level][i][j+k]!=0){
								k++;
							}
							if(k>0){
								try{
									names[resultCount]=new String(cellData[level][i],j,k,"UTF-8");
								}
								catch(java.io.UnsupportedEncodingException e){
									names[resultCount]=new String(cellData[level][i],j,k);
								}
								catch(Exception e){
									names[resultCount]=new String(cellData[level][i],j,k);
								}
						 	}
							j+=k;
						 	resultCount++;	 	
						 	if(resultCount==maxResults){		 				
						 		return;
						 	}
				   	 	} 
				   		else{
				   			if( level==0){
				   				j++;
				   			}
				   			while(cellData[level][i][j]!=0 && j<cellData[level][i].length){
				   				j++;
				   			}
				   		}
					}
				}
			}				
		}
	}
	/**
	 *  Metoda wyszukuje obiekty mapy leżące w zadanym prostokącie; zwraca liczbę wyników
	 * @param rectX 
	 * @param rectY 
	 * @param rectWidth 
	 * @param rectHeight 
	 * @throws java.lang.Exception
	 */	              
	public final int queryRegion(float rectX, float rectY, float rectWidth, float rectHeight)throws Exception{
		/*
		 * gdy prostokąt różni się od poprzedniego o mniej niż 0.0005,
		 * zwracana jest liczba wyników poprzedniego zapytania
		 */
	
		if (Math.abs(rectX-lastX)<0.0005 && Math.abs(rectY-lastY)<0.0005 && Math.abs(rectWidth-lastWidth)<0.0005 && Math.abs(rectHeight-lastHeight)<0.0005){
			return resultCount;
		}
		lastX=rectX;
		lastY=rectY;
		lastWidth=rectWidth;
		lastHeight=rectHeight;
		if(levelCount==0 || mapKey==null || mapKey.length()<1){
			throw new Exception("Map not activated (ERR-33)");
		}  
		resultCount=0;
		collectItems(0,rectX,rectY,rectWidth,rectHeight);
		if( resultCount!=maxResults && levelCount>1){
				int nrk=resultCount;
				collectItems(1,rectX,rectY,rectWidth,rectHeight);
				if (resultCount>=maxResults){
					resultCount=nrk;
				}
		}
		return resultCount; 
	}
	/**
	 * Metoda zwraca klucze zainstalowanych map
	 * @return
	 * @throws java.lang.Exception
	 */
	public final String[] listMaps() throws Exception{
		String[] toReturn;
		int nrec=0;
		     
		byte[] bytes;
   		try{
    		int records=descStore.getNextRecordID();
    		toReturn=new String[records];
    		closeDescStore();
    		descStore=RecordStore.openRecordStore("mapdesc",false);
    		for(int i=2;i<descStore.getNextRecordID();i++){
  	 				  	
       			try{
    				bytes=descStore.getRecord(i);
    			}
    			catch(InvalidRecordIDException e){
      				continue;
    			}
    			catch(RecordStoreNotOpenException e){
    				throw new Exception(this.readError+"-62)");
    			}
    			catch(RecordStoreException e){
    				throw new Exception(this.readError+"-61)");
    			}
    			if(bytes!=null){
    				toReturn[nrec]=decodeText(bytes,0,16).trim();
    				if(toReturn[nrec].length()>0){
    					nrec++;
    				}
    			}
  	 		}
    	}
    	catch(RecordStoreNotOpenException e){
    		throw new Exception(this.readError+"-34)");
    	}
    	catch(RecordStoreException e){
     		throw new Exception(this.readError+"-35)");
    	}
    	
    	String[] names=new String[nrec];
    	           
    	for(int i=0;i<nrec;i++){
    		names[i]=toReturn[i];
   		}
    	return names;
		
	}
	/**
	 * Metoda zwraca łączny rozmiar zainstalowanych map
	 * @return
	 * @throws java.lang.Exception
	 */
	private int totalStoredSize() throws Exception{
		int totalSize=0;
		byte[] bytes;
		String size="";		// rozmiar jednej mapy
		
    	try{
    		closeDescStore();
    		descStore=RecordStore.openRecordStore("mapdesc",false);
    		    		
    		for(int i=2;i<descStore.getNextRecordID();i++){
    			try{
    				  bytes=descStore.getRecord(i);				
    			}
    			catch(InvalidRecordIDException e){
      		  		continue;
    			}
    			catch(RecordStoreNotOpenException e){
    				throw new Exception(this.readError+"-63)");
    			}
    			catch(RecordStoreException e){
    				throw new Exception(this.readError+"-64)");
    			}
    			if(bytes!=null && bytes.length>50){
    				size="";
    				for(int j=37;j<45 && j<bytes.length && bytes[j]!=' ';j++){
    					size+=(char)bytes[j];	    			 
    				}
    				if(size.length()==0){
    					throw new Exception("Uknown size of map (ERR-68)");
    				}
    	    		totalSize+=(int)(Float.parseFloat(size));
    			}
    		}
    	}
    	catch(RecordStoreNotOpenException e){
    		throw new Exception(this.readError+"-65)");
    	}
    	catch(RecordStoreException e){
    		throw new Exception(this.readError+"-66)");
    	}
    	
    	return totalSize;
	}
	/**
	 * Metoda zwraca indeks mapy z wybranym kluczem
	 * @return
	 * @throws java.lang.Exception
	 */
	private int findRecordByKey(String key) throws Exception{
		byte[] bytes;
		try{    		
		 	for(int i=2;i<descStore.getNextRecordID();i++){
       			try{
    				  bytes=descStore.getRecord(i);					
    			}
    			catch(RecordStoreException e){
      		  		continue;
    			}
    			if(bytes!=null){
    				String iterated=decodeText(bytes,0,16);
    	    		if(iterated.trim().equals(key.trim())){
    	    			return  i;
    	    		}
    			}
    		}
    		return -1;
		} 
		catch(RecordStoreNotOpenException e){
    		throw new Exception(this.readError+"-36)");
    	}
    	catch(RecordStoreException e){
    		return -1;
    	}
	}
	/**
	 * Metoda kasuje zestawy map zawierające komórki bieżącej mapy
	 */
	private void deleteCellStores(){
		boolean standby=false;
		byte lastToDelete=-2;
		try{
			reset();
		}
		catch(Exception e){}
		for(int level=0;level<levelCount && !standby;level++){
			for(int x=0;x<levelSizes[level][0] && !standby;x++){
				for(int y=0;y<levelSizes[level][1] && !standby;y++){
					if(cellStore[level][x][y]==-2 || cellRecord[level][x][y]==-2){
						standby=true;
						break;
					}
					if(cellStore[level][x][y]==-1 || cellRecord[level][x][y]==-1 || lastToDelete==cellStore[level][x][y]){
						continue;
					}
					
					try{
						RecordStore.deleteRecordStore("map"+cellStore[level][x][y]);
					}
					catch(RecordStoreException e){    							
					}
					lastToDelete=cellStore[level][x][y];
				}
			}
		}
		for(int level=0;level<levelCount;level++){    						
			for(int x=0;x<levelSizes[level][0];x++){
				for(int y=0;y<levelSizes[level][1];y++){
					cellStore[level][x][y]=-1;
					cellRecord[level][x][y]=-1;
				}
			}
		}
	}	
	/**
	 * Metoda usuwa mapę o podanym kluczu
	 * @param key 
	 * @throws java.lang.Exception
	 */
	public final void deleteMap(String key) throws Exception{
	    		
		try{
    		int recordToDelete=0;
	   		int currentMap=0;		
			if((recordToDelete=findRecordByKey(key))<2){
				return;	// brak mapy o podanym kluczu
	 	    } 
			activateRecord(recordToDelete,false);
	 	    descStore.deleteRecord(recordToDelete);    
	   		deleteCellStores();  
	   		byte[] bytes=null;    	     	    		   		
	   		if( (bytes=descStore.getRecord(1))!=null){
	   			currentMap=bytes[0];
	   		}
	   		if(currentMap==recordToDelete){
	   			currentMap=0;
	   			
	   			for(int i=2;i<descStore.getNextRecordID();i++){
	   				  	 				  	
		    			try{
		    				bytes=descStore.getRecord(i);
		    			}
		    			catch(RecordStoreException e){
		      		  		continue;
		    			}
		    			if(bytes!=null){
		    				currentMap=i;
		    				break;
		    			}
		    		}
	   			byte[] ba=new byte[1];
			    ba[0]=(byte)currentMap;  // nowa domyślna mapa
			    descStore.setRecord(1,ba,0,1);
			}
			if(currentMap>1){
				activateRecord(currentMap,false);
			}
			else{
				mapKey=null;
				reset();
			}
		}
		catch(RecordStoreNotOpenException e){
    		throw new Exception(this.readError+"-37)");
    	}
    	catch(RecordStoreException e){
     		throw new Exception(this.readError+"-38)");
    	}
	}
	/**
	 * Metoda usuwa wszystkie mapy
	 * @throws java.lang.Exception
	 */
	public final void clearAll() throws Exception{
		String[] stores=null;    			
		int i=0;
		
		try{
			reset();
		}
		catch(Exception e){
		}
	    try{
	    	if(dataStore!=null){
	    	   	dataStore.closeRecordStore();   
	    	   	dataStore=null;
	    	}
	    }
	    catch(RecordStoreException e){
	    }
	   	catch(Exception e){    							
		}	
	   	try{
	   		if(descStore!=null){
	   			descStore.closeRecordStore();
	   		}	   			   		
	   	}
	    catch(RecordStoreException e){
	    }
	   	catch(Exception e){    							
		}
	   	try{
	   		RecordStore.deleteRecordStore("mapdesc");
	   	}
	   	catch(RecordStoreException e){
	   	}
	   	catch(Exception e){    							
		}
	   	mapKey=null;
    	if( (stores=RecordStore.listRecordStores())!=null){
    		for(i=0;i<stores.length;i++){
    			if(stores[i].startsWith("mapdesc")){
    				continue;
    			}
    			if(stores[i].startsWith("map")){
    				try{
    				  	 RecordStore.deleteRecordStore(stores[i]);
    				}
    		    	catch(RecordStoreException e){
    		    		try{
    			    		RecordStore recordStore=RecordStore.openRecordStore(stores[i],false);
    			    		try{
    			    			while(true){	// zamykaj, dopóki zestaw jest otwarty
				                    recordStore.closeRecordStore();
    			    			} 
    			    		}							    				
    			    		catch(Exception f){
    			    			RecordStore.deleteRecordStore(stores[i]); // po zamknięciu skasuj
    			    		}
     		    		}
    			    	catch(Exception g){
    			    	}
    		    	}
    				catch(Exception h){
    				}
    			}
    		}
    	}					    	
		try{
			// tworzy nowy, pusty zestaw opisów map
			descStore=RecordStore.openRecordStore("mapdesc",true);	   		
		}
		catch(RecordStoreException f){
			throw new Exception("Creating map description failed (ERR-40)");		
		}
	}		
	/**
	 * Metoda wyszukuje obiekty mapy po nazwie; zwraca liczbę wyników
	 * @param searched 
	 * @return
	 * @throws java.lang.Exception
	 */
	public final int searchByName(byte[] searched) throws Exception {
    	byte[] name=new byte[30];
    	byte[] searchResult=new byte[10000];
    	byte[] cellBytes=null;
        int level=0;
    	int r=0;
    	int g=0;			
		int i=0;
		int h=0;
		int k=0;
		int nameLen=0;
		int pos=0;
		boolean matched=false;
		
		int find_count=0;
		int cellsLoaded=0;
		int totalCells=0;
		int lenOfName=0;						// długość wyszukiwanej nazwy
		
		String searchedName="";							// wyszukiwana nazwa
		String foundName="";							// nazwa znaleziona na mapie	
		String str="";
		float cellStartX=0;							// początek komórki na osi x
		float cellStartY=0;							// początek komórki na osi y
		
		aborted=false;
		try{
	    		searchedName=new String(searched,0,searched.length,"UTF-8");
		}
		catch(UnsupportedEncodingException e){
			searchedName=new String(searched,0,searched.length);
		}
    	catch(Exception e){
    		searchedName=new String(searched,0,searched.length);
    	}
		searchedName=searchedName.toLowerCase();	
		lenOfName=searchedName.length();
	
		reset();
		progress=0;
        totalCells=levelSizes[0][0]*levelSizes[0][1]+levelSizes[1][0]*levelSizes[1][1];  
		for(level=0;level<levelCount && !aborted;level++){
			for(r=0;r<levelSizes[level][0] && !aborted;r++){
				for(g=0;g<levelSizes[level][1] && !aborted;g++){
					progress=(byte)(100.0*cellsLoaded/totalCells);
					cellsLoaded++;
					 cellBytes=loadCell(level,r,g);	// pobranie danych dla komórki
					 if(cellBytes==null || cellBytes.length<1){
						continue;
					 }				
					 // łączy wszystkie nazwy komórki w jeden tekst
					 h=0;
					 for(i=0;i<cellBytes.length-3;i++){
						if(level==0){
							i+=3;
						}
						else{
							i+=2;
						}
						while(cellBytes[i]!=0 && i<cellBytes.length){
							searchResult[h]=cellBytes[i];
							i++;
							h++;
						}
					 }
						 
					 try{
						 str=new String(searchResult,0,h,"UTF-8");
					 }
				 	catch(UnsupportedEncodingException e){
				 		str=new String(searchResult,0,h);
					}
					catch(Exception e){
							str=new String(searchResult,0,h);
					}
				str=str.toLowerCase();			
				if( str.indexOf(searchedName)!=-1){
					for(i=0;i<cellBytes.length-3-searched.length && !aborted;i+=2+nameLen+1){ 
						matched=false;
						if(level==0){
							pos=i+3;
						}
						else{
							pos=i+2;
						}
						for(nameLen=0;cellBytes[pos]!=0 && pos<cellBytes.length && nameLen<30;nameLen++,pos++){
							name[nameLen]=cellBytes[pos];
						}
						try{
							foundName=new String(name,0,nameLen,"UTF-8");
						}
						catch(UnsupportedEncodingException e){
							foundName=new String(name,0,nameLen);
						}
						catch(Exception e){
							foundName=new String(name,0,nameLen);
						}
						str=foundName.toLowerCase();
						
						if(str.length()>lenOfName){
							if(str.startsWith(searchedName)){
								matched=true;
							}
						}
						else{
							if(searchedName.startsWith(str)){
								matched=true;
							}
						}
						if(matched){
							h=cellBytes[i];
						    k=cellBytes[i+1];
					 		if(h<0){
								h+=256;
							}
							if(k<0){
								k+=256;
							}
							
							cellStartX=originX[level]+cellWidth[level]*r;
							cellStartY=originY[level]+cellHeight[level]*g;
		
							xs[find_count]=(float)(cellStartX+h*cellWidth[level]/ CELL_SIZE);
							ys[find_count]=(float)(cellStartY+k*cellHeight[level]/ CELL_SIZE);
							if (level==0){
								types[find_count]=cellBytes[i+2];
							}
							else{
								types[find_count]=0;
							}
							names[find_count]=foundName;
							find_count++;	 
							if(find_count==maxResults){
								return find_count;
							}
						}
						if(nameLen==30){
							break;
						}
						if(level==0){
							i+=1;
						}
					}
				}
				}
			}
		}				
		if(aborted){
			return 0;	
		}
		return find_count; 
	}
	/**
	 * Metoda zmienia zmienną aborted tak, by przerwać wyszukiwanie
	 */
	public final void cancel(){
		aborted=true;
	}
	public final void stopLoading(){
		loaded=false;
		stopRequested=true;
	}
	public final boolean isLoaded(){
		return loaded;
	}
	/**
	 * Metoda zwraca extentX
	 */
	public final float getExtentX(){
		return extentX;
	}
	/**
	 * Metoda zwraca extentY
	 */
	public final float getExtentY(){
		return extentY;
	}
	/**
	 * Metoda zwraca float uzyskany z 4-bajtowej reprezentacji
	 * @param bytes 
	 */
	private static float bytesToFloat(byte[] bytes){
    	return Float.intBitsToFloat(bytesToInt(bytes));
	}
    /**
     * Metoda zwraca int uzyskany z 4-bajtowej reprezentacji (bajty przesunięte o 128)
     * @param bytes 
     */
	private static int bytesToInt(byte[] bytes){
    	long l = ((bytes[0]+128)*256L*256L*256L+(bytes[1]+128)*256L*256L+(bytes[2]+128)*256L+(bytes[3]+128))-2147483647L-1L;
    	return (int)l;
	}
};
