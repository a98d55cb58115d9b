package net.fenvatro.map;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import net.fenvatro.util.ImageUtils;

/**
 * A cached map tile image. Instances are kept in a singly
 * linked list. We manage here the RMS storage and downloading
 * if necessary.
 */
public final class TileImage {
  public String  status = null;
  // name of the tile
  private int    m_x;
  private int    m_y;
  private int    m_tileSize;
  private int    m_zoom;
  
  // stored bytes to be able to save on the RMS
  private byte[] m_buffer = null;
  
  // status of the image 0 not yet created,
  // 1 pending 2=downloading 3 ok 4=invalid 5=saved in RMS 6=to be deleted
  public  Image  m_ima;
  private String m_urlString = null;  
  public  int    m_state = 0;
  public  int    m_recordId = -1;
  
  // specific status
  public static Image m_emptyImage = Image.createImage(1,1);
  public static int   m_nbIma = 0;
  public static int   m_nbMaxIma = 20;
  public static int   m_nbImaVis = 16;
  // the basic tile size is 256 for google... but others may have other size
  public static int   m_basicTileSize = 256;
  
  // head of the list
  public static   TileImage m_head = null;  
  private         TileImage m_next = null;  // next item of the list
  private static  RecordStore m_rms = null; // RMS used to save the data
  private static  MapCanvas m_listener = null;
  public  static  Vector m_rList = new Vector();
  public  static  boolean m_proxy = false;
  public  static  boolean m_rmsEnabled = false;
  public  static  boolean securityError = false;
  public  static  boolean m_fileSystem = false;
  public  static  boolean loaderRunning = false;
  private static  int     loaderGeneration = 0;
  
  /**
   * Starts one background thread that first indexes the record store when RMS is enabled, then
   * polls the queue until stopLoader clears the flag. It waits 100 ms after a call that started a
   * load and 500 ms after an idle pass. An exception only skips to the next pass. A loader that
   * a later start replaces ends too, so that two loaders never share the list.
   */
  public static void startLoader()
  {
    final int generation = ++loaderGeneration;
    loaderRunning = true;
    new Thread(new Runnable()
    {
      public void run()
      {
        if (m_rmsEnabled) loadRecordIndex();
        while (loaderRunning && generation == loaderGeneration)
        {
          try
          {
            if (!TileImage.processQueue()) Thread.sleep(500);
            else Thread.sleep(100);
          }
          catch (Exception e) { e.printStackTrace(); }
        }
      }
    }).start();
  }
  /**
   * Creates, closes and deletes a throwaway record store. Every failure is ignored.
   */
  private static void probeRecordStore()
  {
    try
    {
      RecordStore r =RecordStore.openRecordStore("t-temp", true);
      r.closeRecordStore();
      RecordStore.deleteRecordStore("t-temp");
    }
    catch (Exception e) { }    
  }
  public static void stopLoader()
  {
    loaderRunning = false;
  }
  
  /**
   * New entries go to the head. Together with the move-to-front in findTile, this keeps the list
   * in recency order, so the tail is the least recently used tile.
   */
  private static void insert(TileImage n)
  {
    n.m_next = m_head;
    m_head = n;
    m_nbIma++;
  }

  /**
   * Unlinks the tail and releases it. Its record is kept and queued for reuse. Returns false only
   * when the list is empty.
   */
  private static boolean deleteLast()
  {
    if (ImageUtils.debug) System.out.println("delete last");
    TileImage b;
    boolean r = false;
    if ((b = remove()) != null)
    {
      b.delete();
      r = true;
    }
    return r;
  }

  /**
   * Walks to the tail and unlinks it, clearing m_head when the list had a single entry. Returns
   * null on an empty list and leaves the count unchanged.
   */
  private static TileImage remove()
  {
    if (ImageUtils.debug) System.out.println("remove last");
    synchronized (m_lock) {
    TileImage n = m_head;
    TileImage pp = null;
    if (n != null)
    {
      while (n.m_next != null)
      {
        pp = n;
        n = n.m_next;
      }
      if (pp != null) pp.m_next = null;
      else m_head = null;
      m_nbIma--;
    }
    return n;
    }
  }

  /**
   * Does nothing when the entry is not in the list. The count drops only when a link was actually
   * cut.
   */
  private static void remove(TileImage i)
  {
    if (ImageUtils.debug) System.out.println("remove " + i);
    TileImage n = m_head;
    if (m_head == i)
    {
      m_head = i.m_next;
      i.m_next = null;
      m_nbIma--;
      return;
    }
    if (m_head != null)
    {
      while (n.m_next != null)
      {
        if (n.m_next == i)
        {
          n.m_next = i.m_next;
          i.m_next = null;
          m_nbIma--;
          return;
        }
        n = n.m_next;
      }
    }
  }

  /**
   * Sets the buffer size to a given number of images.
   * @param nb the new number of images in buffer.
   */
  public static void setBufferSize(int nb)
  {
    // Evicts from the tail until at most nb entries remain, then stores the new limit.
    System.out.println("Set buffer size:"+nb+" current:"+m_nbMaxIma);
    while(m_nbIma > nb) deleteLast();
    m_nbMaxIma = nb;
  }
  /**
   * Without RMS an evicted image cannot be reloaded, so the visible limit is tied to the total
   * capacity.
   */
  public static void setVisibleCount(int nb)
  {
    if (m_rmsEnabled) m_nbImaVis = nb;
    else m_nbImaVis = m_nbMaxIma;
  }

  public static void setListener(MapCanvas mc)
  {
    m_listener = mc;
  }

  /**
   * Counts only pending entries (state 1).
   */
  public static int countLoaded()
  {
    int nb = 0;
    TileImage n = m_head;
    while(n != null)
    {
      if (n.m_state == 1) nb++;
      n = n.m_next;
    }
    return nb;
  }

  /**
   * Constructor for an image given its properties.
   * @param x x position of the tile
   * @param y y position of the tile
   * @param zoom zoom level
   * @param sat map type
   * @param size tile size
   */
  private TileImage(int x, int y, int zoom, int sat, int size)
  {
    // The constructor leaves the entry pending (state 1). If a bundled resource exists, m_ima is
    // set at once and no URL is built.
    m_x = x; m_y = y; m_zoom = zoom;
    m_ima = null;
    m_urlString = null;
    // m_sat must be set before buildUrl, because buildUrl switches on the field, not on its sat
    // argument.
    m_sat = sat;
    m_tileSize = size;
    m_state = 1;
    
    // check whether the tile is bundled as a resource
    try
    {
      // The resource name is built from cacheFileName, e.g. x=512, y=256, zoom 15, sat 1, size 256
      // gives "/cache/2-1-15-1-256".
      String st = "/cache/" + cacheFileName();
      System.out.println("checking:"+st);
      Image img;
      img = Image.createImage(st);
      System.out.println("OK----------");
      m_urlString = st;
      m_ima = img;
      img = null;
      return;
    }
    catch (Exception e) { status = "not in file, id:"+m_recordId; }
    if (m_ima != null) return;

    // cut the image if required
    if (m_basicTileSize == size)
    {
      m_urlString = buildUrl(x / m_basicTileSize, y / m_basicTileSize, zoom, sat);
      if (m_proxy)
      { m_urlString = "http://tileconvert.example/convert.php?in=jpg&out=png&url=" + escapeUrl(m_urlString); }
    }
    else
    {
      // cut the image
      int offx = 0, offy=0;
      // Each offset is either 0 or size. With size 128, x=384 gives 384%256=128, so offx=128.
      if (x % m_basicTileSize >= size) offx = size;
      if (y % m_basicTileSize >= size) offy = size;
      
      String  nstr = buildUrl(x / m_basicTileSize, y / m_basicTileSize, zoom, sat);
      String  type = "png";
      // Odd map types are fetched as jpg and converted to png.
      if (sat%2 == 1) type = "jpg";
      m_urlString = "http://tileconvert.example/convert.php?in="+type+"&out=png&offx="+offx+"&offy="+offy+"&sizex="+size+"&sizey="+size+"&url=" + escapeUrl(nstr);
      if (ImageUtils.debug) System.out.println("URL:" + m_urlString);
    }
  }  

  /**
   * Generates the name of a cache file.
   * @return the generated name of the file in the cache.
   */
  private String cacheFileName()
  {
    String nstr = m_x / m_tileSize +
                  "-" + (m_y / m_tileSize)
                  + "-" + m_zoom + "-" + m_sat + "-" + m_tileSize;
    return nstr;
  }

  /**
   * generates the url to access the tiles.
   * @param x tile column
   * @param y tile row
   * @param zoom zoom level
   * @param sat map type
   * @return the url in accessing the WMS
   */
  private String buildUrl(int x, int y, int zoom, int sat)
  {
    String s = null;
    StringBuffer sb;
    int satr;
    satr = 0;
    if (sat%2 == 1) satr = 1;
    String type;
    switch(m_sat)
    {
      case 0:
        sb = new StringBuffer("http://mt.google.com/mt?v=");
        sb.append(m_googleVersion);
        sb.append("&x=");sb.append(x);
        sb.append("&y=");sb.append(y);
        sb.append("&zoom=");sb.append(zoom);
        s = sb.toString();
        break;
      case 1:
      case 2: // satelite
      case 3: // satelite
           // The grid has 2^(17-zoom) tiles per side, e.g. 4 at zoom 15. Rows outside the grid get
           // a transparent placeholder, while columns wrap around.
           int tileWidth = (1 << (17 - zoom));
           if (y < 0 || y >= tileWidth)
             return "http://www.google.com/mapfiles/transparent.gif";
          else if ((x < 0 || x >= tileWidth))
              x = x % tileWidth;
          // The Java remainder keeps the sign, so x=-1 with width 4 gives -1, corrected here to 3.
          if (x < 0) x += tileWidth;
      
        char[] comps;
        sb = new StringBuffer();
        if (sat == 1)
        {
          comps = m_khChars;
          sb.append("http://kh.google.com/kh?v="); sb.append(m_khVersion);
          sb.append("&t=t");
        }
        else
        {
          comps = m_orthoChars;
          sb.append("http://");
          if (sat == 3) sb.append("h0");
          else          sb.append("r0");
          sb.append(".ortho.tiles.virtualearth.net/tiles/");
          if (sat == 3) sb.append('h');
          else          sb.append('r');
        }
        // Emits one quadrant digit per level, 17-zoom digits in all. Index 0 is top-left, 1
        // top-right, 2 bottom-left, 3 bottom-right. With zoom 15, x=3, y=1 the digits are comps[1]
        // then comps[3].
        for (int i = 16; i >= zoom; i--)
        {
          tileWidth = tileWidth / 2;
          if (y < tileWidth)
          {
            if (x < tileWidth) sb.append(comps[0]);
            else
            {
              sb.append(comps[1]);
              x -= tileWidth;
            }
          }
          else
          {
            if (x < tileWidth) sb.append(comps[2]);
            else
            {
              sb.append(comps[3]);
              x -= tileWidth;
            }
            y -= tileWidth;
          }
        }
        char c = sb.charAt(sb.length()-1);
        if (sat == 3)
        {
          sb.append(".jpg?g=1");
          // Index 8 is the digit right after the host letter in "h0"/"r0". The host number
          // therefore becomes the last quadrant digit.
          sb.setCharAt(8, c);
        }
        else if (sat == 2)
        {
          sb.append(".png?g=1");
          sb.setCharAt(8, c);
        }
        s = sb.toString();
        break;
      case 4:
      case 5:
        tileWidth = (1 << (17 - zoom));
        // This scheme counts tiles from the grid centre, e.g. at zoom 15 the column 3 becomes 1.
        // Its zoom is offset by 2.
        x = x - tileWidth / 2;
        y = y - tileWidth / 2;
        type = "map/";
        if (satr != 0)
          type = "sat/";
        sb = new StringBuffer("http://tiles.ask.com/"+type);
        sb.append((zoom+2));sb.append("/");sb.append(x);sb.append("/");sb.append(y);
        s = sb.toString();
        break;
      case 6:
      case 7:
        String base = "http://aerial.maps.yimg.com/tile?v=1.4&t=a";
        if (m_sat == 6) base = "http://png.maps.yimg.com/png?v=3.1.0";
        // Half the grid width, with rows counted from the bottom. At zoom 15 the width is 2, so
        // y=0 becomes 1.
        tileWidth = (1 << (17 - zoom)) >> 1;
        sb = new StringBuffer(base);
        sb.append("&x=");sb.append(x);sb.append("&y=");sb.append(tileWidth-1-y);
        sb.append("&z=");sb.append(zoom+1);
        s = sb.toString();
      break;
    }
    return s;
  }

  /**
   * Escape an url string.
   * @param s the url to escape
   * @return the escaped url
   */
  private static String escapeUrl(String s)
  {
    // Only '&' is escaped, so the nested tile URL stays a single url= parameter: "a&b" becomes
    // "a%26b".
    StringBuffer sb = new StringBuffer();
    char c;
    for (int i = 0; i < s.length(); i++)
    {
      if ((c = s.charAt(i)) == '&') sb.append("%26");
      else sb.append(c);
    }
    return sb.toString();
  }

  /**
   * Marks all pending entries of the cache either as saved in
   * the RMS or as to be deleted.
   */
  public static void invalidateAll()
  {
    if (ImageUtils.debug) System.out.println("SYNCHRO: clean buffer");
    TileImage n = m_head;
    while(n != null)
    {
      // Pending entries that have a record become state 5. The others become state 6, which
      // processQueue unlinks and releases.
      if (n.m_state == 1)
      {
        if      (n.m_state == 2) {/* do nothing as will be refreshed*/}
        else if (n.m_recordId != -1) n.m_state = 5;
        else n.m_state = 6;
      }
      n = n.m_next;
    }
    if (ImageUtils.debug) System.out.println("SYNCHRO: clean buffer done");
  }

  /**
   * Reads len bytes as an unsigned big-endian number, e.g. {0x01, 0xFF} gives 1*256+255 = 511.
   */
  private static final int convertFromBigEndian(byte c[], int offs, int len)
    {
      int res = 0;
      while (len-- > 0)
      {
        int b = c[offs++];
        // Java bytes are signed, so without this 0xFF would count as -1.
        if (b < 0) b = b + 256;
        res = (res<<8) + b;
      }
      return res;
    }

  public static void loadRecordIndex()
  {
    synchronized (m_lock) {
      int r;
      TileImage temp;

      byte[] b;
      try
      {
        // Automatically create the record store
        m_rms = RecordStore.openRecordStore("CacheRMS", true);
        if (ImageUtils.debug) System.out.println("RMS: There are: " +
          m_rms.getNumRecords()+"records... Size:"+m_rms.getSize() + " Avail:"+m_rms.getSizeAvailable());

        RecordEnumeration enu = m_rms.enumerateRecords(null, null, true);
        while (enu.hasNextElement())
        {
          r = enu.nextRecordId();
          if (ImageUtils.debug) System.out.println("Trying to read:" + r + " size:" + m_rms.getRecordSize(r));
          b = m_rms.getRecord(r);
          try
          {
            // Record layout: x(4), y(4), zoom(4), map type(1), tile size(2), then the encoded
            // image from byte 15. This must match imageLoaded.
            int sx = convertFromBigEndian(b, 0, 4);
            int sy = convertFromBigEndian(b, 4, 4);
            int sz = convertFromBigEndian(b, 8, 4);
            byte sa = b[12];
            int st = convertFromBigEndian(b, 13, 2);
            if (ImageUtils.debug) System.out.println("RSM, reading" + sx + " " + sy + " " + sz + " numsat:" + sa + " size:" + st);
            temp = new TileImage(sx, sy, sz, sa, st);
            temp.m_recordId = r;
            temp.m_state = 5; // record saved, waiting to be loaded
            // Records beyond the buffer capacity are not listed. Their ids go to m_rList for
            // reuse.
            if (m_nbIma >= m_nbMaxIma)
            {
              System.out.println("delete, count:" + m_nbIma + " nbima:" + m_nbMaxIma);
              temp.delete();
            }
            else insert(temp);
          }
          catch (Exception e)
          {
            // A record too short to parse is dropped and indexing goes on with the next one.
            System.out.println("ERROR: RMS initialisation, (removing it) cache:" + r);
            m_rms.deleteRecord(r);
          }
        }

        m_rms.closeRecordStore();
        m_rms = null;
      }
      catch (Exception e)
      {
        try
        {
          if (m_rms != null) { System.out.println("I am closing it...");
                               m_rms.closeRecordStore(); System.out.println("Close ok..."); }
        }
        catch (Exception e2) { e.printStackTrace(); }
        m_rms = null;
        System.out.println("initRMS: Exception during RMS initialisation...I am removing the RMS \n" + e);
        // Any failure outside a single record discards the whole store.
        clearRecordStore();
      }
    }
  }
  public static void clearRecordStore()
  {
    if (m_rmsEnabled) try
    {
      if (ImageUtils.debug) System.out.println("removing all RMS " + m_rms);
      if (m_rms != null) m_rms.closeRecordStore();
      if (ImageUtils.debug) System.out.println("removing all RMS 1");
      RecordStore.deleteRecordStore("CacheRMS");
      System.out.println("remving all RMS OK");
      
    }
    catch (Exception e) { e.printStackTrace(); }
    // The reuse list only names records of the store, so it is emptied together with it.
    m_rList.setSize(0);
  }

  private boolean loadFromRecordStore()
  {
    boolean s = false;
    byte[] b;
    if (m_recordId != -1 && m_ima == null)
    {
      try
      {
        if (m_rms == null) m_rms = RecordStore.openRecordStore("CacheRMS", true);
        if (ImageUtils.debug) System.out.println("Trying to read:" + m_recordId + " size:" + m_rms.getRecordSize(m_recordId));
        b = m_rms.getRecord(m_recordId);
        try
        {
          m_x = convertFromBigEndian(b, 0,  4);
          m_y = convertFromBigEndian(b, 4,  4);          
          m_zoom = convertFromBigEndian(b, 8,  4);
          m_sat  = b[12];
          m_tileSize  = convertFromBigEndian(b, 13,  2);
          // The image bytes start after the 15-byte header.
          m_ima = Image.createImage(b, 15, b.length-15);
          m_state = 3;
          if (ImageUtils.debug) System.out.println("getFrom RMS: Create image:" + m_ima + " at pos:" + m_recordId);
          s = true;
        }
        catch (Exception e)
        {
          // A record that fails to decode is deleted and the entry returns to pending, so it is
          // downloaded again.
          m_rms.deleteRecord(m_recordId);
          m_state = 1;
          m_recordId = -1;
          System.out.println("ERROR: getFromRMS: RMS initialisation, (removing it) cache:" + m_recordId +" exception:"+e);
        }
      }
      catch (InvalidRecordIDException e) { System.out.println("getFromRMS: Exception during RMS invalid recordid: \n" + m_recordId); m_recordId = -1; }
      catch (Exception e)
      {
        System.out.println("getFromRMS: Exception during RMS reading...I \n" + e);
      }
    }
    return s;
  }
  private void loadFromFile()
  {
    String st = m_cacheUrlPrefix + cacheFileName();
    if (ImageUtils.debug) System.out.println("Trying to open:"+st);
    Image img;
    try
    {      
      InputStream is = null;
      if ((is = Connector.openInputStream(st)) != null)
      {
        img = Image.createImage(is);
        m_ima = img;
        m_state = 3;
        status = "Create from File";
        img = null;
        if (m_listener != null) m_listener.refresh();
        st = null;
      }
    }
    catch (Exception e)
    {
      status = e.toString();
      System.out.println("ERROR: Read file does not exists..."+e);
    }
  }

  private void saveToFile()
  {
    String st = m_cacheUrlPrefix+cacheFileName();
    System.out.println("Trying to save:" + st);
    try
    {
      OutputStream os;
      if ((os = ImageUtils.openFileOutput(st)) != null)
      {
        os.write(m_buffer, 15, m_buffer.length - 15);
        status = "saved:"+st;
      }
    }
    catch (Exception e) { System.out.println("Error in saveoneFile..."); e.printStackTrace(); }
  }

  // a released RMS record that can be reused
  private static final class PendingRecord
  {
    public int size;
    public int recordId;
  }

  /**
   * Picks the smallest free record strictly larger than size and below 1 MB, e.g. free sizes 5000,
   * 3000, 2000 and size 2500 give 3000. An exact size match is not chosen.
   */
  private static PendingRecord findPendingFit(int size)
  {
    PendingRecord ih = null, ib = null;
    System.out.println("trying to find space for my :" + size);
    int min = (1 << 20);
    Enumeration enu = m_rList.elements();
    while (enu.hasMoreElements())
    {
      if ((ih = (PendingRecord) enu.nextElement()).size > size && ih.size < min)
      {
        min = ih.size;
        ib = ih;
      }
    }
    if (ib != null) System.out.println("Found cur:"+ib.recordId+" Size:"+ib.size);
    else System.out.println("Not found...");
    return ib;
  }

  private static void trimRecordStore()
  {
    PendingRecord ih = null;
    try // Automatically create the record store
    {
      if (m_rms == null) m_rms = RecordStore.openRecordStore("CacheRMS", true);
      System.out.println("Checkd used RMS, size:"+m_rms.getSize());
      int s;
      // The first test adds a 32768-byte margin to the 512 KB limit, and later tests use the
      // measured size. Free records are deleted first, and only then are cached tiles evicted from
      // the tail.
      for (int i = m_rms.getSize()+32768; i > 512*1024; i = s)
      {
        System.out.println("Checkd used RMS, size:"+m_rms.getSize());
        if (m_rList.size() > 0)
        {
          ih = (PendingRecord) m_rList.firstElement();
          System.out.println("Deleting element:"+ih.recordId+" size:"+ih.size);
          m_rms.deleteRecord(ih.recordId);
          m_rList.removeElement(ih);
        }
        else deleteLast();
        s = m_rms.getSize();
        // When a pass leaves the size equal to the previous value, this gives up instead of
        // looping.
        if(i == s) { System.out.println("Size did not changed...might be an error!"); return; }
      }
      probeRecordStore();
    }
    catch (Exception e) { }
  }
  private void saveToRecordStore()
  {
    PendingRecord ih;
    try // Automatically create the record store
    {
      if (m_rms == null) m_rms = RecordStore.openRecordStore("CacheRMS", true);

      // A free record is overwritten first. A new record is added only with at least 10000 bytes
      // to spare; otherwise the cache shrinks by one entry.
      if ((ih = findPendingFit(m_buffer.length)) != null)
      {
        m_rms.setRecord(ih.recordId, m_buffer, 0, m_buffer.length);
        m_recordId = ih.recordId;
        m_rList.removeElement(ih);
      }
      else if (m_rms.getSizeAvailable() > m_buffer.length+10000)
      {
        m_recordId = m_rms.addRecord(m_buffer, 0, m_buffer.length);
        if (ImageUtils.debug) System.out.println("RMS: Save one RMS:" + m_recordId);
        if (ImageUtils.debug) System.out.println("--------------------------\nsaveOneRMS:!\nCurrent size:"+m_rms.getSize()+"\nsize avail:"+m_rms.getSizeAvailable()+"\n");
        {
          m_rms.closeRecordStore();
          m_rms = null;
        }
      }
      else
      {
        System.out.println("saveOneRMS: not enoug space in RMS (remaining:"+m_rms.getSizeAvailable());
        setBufferSize(m_nbMaxIma-1);
      }
      trimRecordStore();
    }
    catch (RecordStoreFullException e)
    {
      try { System.out.println("saveOneRMS: record store full!\nCurrent size:"+m_rms.getSize()+"\nsize avail:"+m_rms.getSizeAvailable()+"\n"+e);
          }
      catch (Exception e2) { }
      // A full store also shrinks the in-memory capacity by one.
      setBufferSize(m_nbMaxIma-1);
    }
    catch (Exception e)
    {
      try { if (m_rms != null) m_rms.closeRecordStore(); }
      catch (Exception e2) { System.out.println("Error while closing record store..."); }
      m_rms = null;
      e.printStackTrace();
    }
  }
  /**
   * Writes the value in big endian order.
   * @param c stream to write the result to
   * @param value value to write
   * @param length number of bytes to write
   */
  private static void writeBigEndian(ByteArrayOutputStream c, int value, int length)
  {
   while(length-- > 0) c.write((value>>(length * 8))&0xFF);
  }
  private void imageLoaded(InputStream is)
  {
    m_buffer = null;
    ByteArrayOutputStream os;
    os = new ByteArrayOutputStream();
    // Builds the same 15-byte header that loadFromRecordStore parses. Only the low byte of the map
    // type and the low 2 bytes of the tile size are kept.
    writeBigEndian(os, m_x, 4);
    writeBigEndian(os, m_y, 4);
    writeBigEndian(os, m_zoom, 4);
    os.write(m_sat);
    writeBigEndian(os, m_tileSize, 2);
    int i;
    try // now load the image!
    {
      if (ImageUtils.debug) System.out.println("Start loading...");
      while( (i = is.read()) != -1) { loadedByte++; os.write(i); }

      m_buffer = os.toByteArray();
      os = null;
      // The image is decoded from a copy without the header, while m_buffer keeps the header for
      // saving.
      byte[] b = new byte[m_buffer.length - 15];
      System.arraycopy(m_buffer, 15, b, 0, b.length);
      m_ima = Image.createImage(b, 0, b.length);
      b = null;
      if (ImageUtils.debug) System.out.println("loading ok3...");
      if (ImageUtils.fileApiAvailable)
      {
        if (m_fileSystem) saveToFile();
      }
      if (m_rmsEnabled == false)
      {
        if (ImageUtils.debug) System.out.println("Je met buff a null");
        m_buffer = null;
        return;
      }
      else if (ImageUtils.debug) System.out.println("Image loading ok....");
      saveToRecordStore();
      m_buffer = null;
      return;
    }
    catch (IOException e2)
    {
      // A read failure switches proxy mode on for URLs built afterwards. This entry gets no image.
      System.out.println("Switching to proxy download....");
      m_proxy = true;
      return;
    }
    catch (Exception e)
    {
      System.out.println("EXCEPTION in CreateImage...");
      e.printStackTrace();
      System.out.println("CA MERDE... length:" + m_buffer.length);
      m_buffer = null;
    }
    return;
  }
  /**
   * Starts at most one load per call and returns true when it did. It also unlinks entries in
   * state 6 and evicts one loaded image once more than m_nbImaVis have images.
   */
  public static boolean processQueue()
  {
    TileImage n = m_head, pp = null;
    int i = 0;
    int nbVisible = 0;
    boolean s = false;
    while(n != null)
    {
      // Only pending entries with no image are candidates. Invalid tiles hold a placeholder image
      // and are never retried.
      if (n.m_ima == null && n.m_state == 1 && s == false)
      {
        try
        {
          if (ImageUtils.fileApiAvailable && m_fileSystem)
          {
            // first load from file system,if it fails, try to download it!
            n.loadFromFile();
          }
          // Downloads only if the file step did not already load the tile.
          if (n.m_state == 1) n.downloadTile();
          s = true;
        }
        catch (OutOfMemoryError e)
        {
          Alert alert = new Alert("ERROR","You are running out of memory. Reduce the cache size...", null, AlertType.ERROR);
          alert = null;
          System.gc();
        }
        catch (Exception e)
        {
          Alert alert = new Alert("ERROR","Critic error. Please report it to support@tileconvert.example. \n\nError:"+e, null, AlertType.ERROR);
          alert.setTimeout(Alert.FOREVER);
          e.printStackTrace();
          alert = null;
        }
      }
      else if (n.m_state == 6)
      {
        // lock will avoid going into "bad" state.
        // It is unlinked by a search under the lock: findTile may have moved it to the front
        // since this walk passed pp, and unlinking it from pp would then close the list in a ring.
        synchronized (m_lock) {
          remove(n);
          // Stepping back to pp makes the shared advance below continue from pp.m_next, or from
          // the new head when pp is null.
          n.delete();n = pp;}
      }
      else if (n.m_ima != null) nbVisible++;
      synchronized (m_lock) {
        pp = n;
        // after removing the head, go on from the new head
        n = (n != null) ? n.m_next : m_head;
      }
      // Prints a diagnostic after 100 steps; the walk itself goes on.
      if (++i > 100) { System.out.println("Error in get Image"); printStatus(); }
    }
    // download finished now delete oldest
    if (nbVisible > m_nbImaVis)
    {
      n = m_head; pp = null;
      // lock avoids marking two images for deletion at once
      synchronized (m_lock) {
        while(n != null)
        {
          // Keeps the last loaded entry, i.e. the least recently used one.
          if (n.m_state == 3) pp = n;
          n = n.m_next;
        }
        if (pp != null)
        {
          // With a record only the image is dropped: the entry stays listed, to be read back from
          // its record. Without one, it is unlinked and its storage released.
          if (pp.m_recordId != -1) { pp.m_ima = null; pp.m_state = 5; }
          else { remove(pp); pp.delete(); }
        }
      }
    }
    return s;
  }

  private void delete()
  {
    System.out.println("ima.delete, id:"+m_recordId);
    releaseStorage(false);
  }

  /**
   * With remove=false the record is kept and queued with its size for reuse by saveToRecordStore.
   * In both cases the id, image and buffer are cleared.
   */
  private void releaseStorage(boolean remove)
  {
    try
    {
      if (m_recordId != -1)
      {
        if (m_rms == null) m_rms = RecordStore.openRecordStore("CacheRMS", true);
        if (remove)
        {
          if (ImageUtils.debug) System.out.println("Deleting record:" + m_recordId);
          m_rms.deleteRecord(m_recordId);
        }
        else
        {
          PendingRecord ih = new PendingRecord();
          ih.recordId = m_recordId;
          ih.size = m_rms.getRecordSize(m_recordId);
          m_rList.addElement(ih);
          System.out.println("Adding element:"+ih.recordId+" size:"+ih.size);
        }
        m_recordId = -1;
      }
      m_ima = null;
      m_buffer = null;
    }
    catch (Exception e) { System.out.println("ERROR in bufferImage.delete()"); e.printStackTrace(); }
  }
  public static Object m_lock = new Object();
  public static String m_khVersion = "11";
  public static String m_googleVersion = "w2.25";
  public static int loadedByte = 0;

  public static String m_cacheUrlPrefix = "file:////cache/";

  /**
   * The record store is tried first. After a SecurityException no further network request is made.
   */
  private void downloadTile() throws IOException
  {
    InputStream is = null;
    HttpConnection conn = null;

    try
    {
      if (loadFromRecordStore() == true)
      {
        if (m_listener != null) m_listener.refresh();
        return;
      }
      if (securityError == true) return;

      if (ImageUtils.debug) System.out.println("Try to load:"+m_urlString);
      if (m_urlString == null)
      {
        // No URL exists for this entry, so it is dropped.
        m_state = 6; // marked to be deleted
        return;
      }

      conn = (HttpConnection) Connector.open( m_urlString );
      // A Referer header is sent with every tile request.
      conn.setRequestProperty("Referer","http://tiles.ask.com");
      int resp = conn.getResponseCode();

      if (resp == HttpConnection.HTTP_OK)
      {
        m_state = 2; // loading....
        if (m_listener != null) m_listener.refresh();
        is = conn.openInputStream();
        String type = conn.getType();
        if (ImageUtils.debug) System.out.println("Type:"+type);
        imageLoaded(is);
        // After a load, the list is trimmed from the tail back to the capacity. A tile whose bytes
        // could not be read or decoded is dropped, and fetched again when the map asks for it.
        m_state = (m_ima != null) ? 3 : 6; // now loaded
        while (m_nbIma > m_nbMaxIma) deleteLast();
        if (m_listener != null) m_listener.refresh();
        m_urlString = null;
      }      
      else
      {
        if (ImageUtils.debug) System.out.println("Response code:" + resp);
          m_state = 4; // invalid
          // The shared 1x1 image keeps the tile out of further download attempts.
          m_ima = m_emptyImage;//1x1 png tr
          if (m_listener != null) m_listener.refresh();
      }
    }
    catch (IllegalArgumentException iae)
    {
      System.out.println("Illegal argument exception: url:" + m_urlString);
      iae.printStackTrace();
    }
    catch (ConnectionNotFoundException cnfe) { System.out.println("ERROR while fetching image:"+cnfe); m_state = 6; }
    catch (SecurityException e)
    {
      securityError = true;
    }
    catch (ClassCastException cce)
    {
      // handle invalid url - not HTTP
      System.out.println("URL was:"+m_urlString);
      // Connector returned a connection that is not HTTP.
      throw new IllegalArgumentException( "Not an HTTP URL" );
    }
    finally
    {
      // free the connection and input stream
      if (is != null) is.close();
      if (conn != null) conn.close();
    }
  }

  /**
   * Checks if the current instance correspond to the given location.
   *
   * @param x x position of the tile
   * @param y y position of the tile
   * @param zoom zoom level
   * @param sat map type
   * @param size tile size
   * @return true if it is the case, else returns false
   *
   */
  private boolean matchesKey(int x, int y, int zoom, int sat, int size)
  {
    if (m_x == x
        && m_y == y
        && m_zoom == zoom
        && m_sat == sat
        && m_tileSize == size
       ) return true;
    return false;
  }

  /**
   * Print details on the current status of the TileImage.
   */
  public static void printStatus()
  {
    System.out.println("----------------------------------------------");
    System.out.println(describeCache());
    System.out.println("----------------------------------------------");
  }

  /**
   * Generates a string containing the current status of the cache.
   * @return the current status of the cache.
   */
  public static String describeCache()
  {
    StringBuffer sb = new StringBuffer();
    TileImage n = m_head;
    int count = 1;
    sb.append("Total: " + m_nbIma + " m_nbIma:" + m_nbMaxIma + " m_nbImaVis:" + m_nbImaVis + "\n");
    try
    {
      if (m_rms == null) m_rms = RecordStore.openRecordStore("CacheRMS", true);
      sb.append("RecordStore, size:" + m_rms.getSize() + " avail:" + m_rms.getSizeAvailable() + " Number:" + m_rms.getNumRecords() + "\n");
      sb.append("*********************\n");
    }
    catch (Exception e) { }
    Enumeration enu = m_rList.elements();
    while (enu.hasMoreElements())
    {
      PendingRecord ih = (PendingRecord) enu.nextElement();
      sb.append("elemRms:" + ih.recordId + " size:" + ih.size + "\n");
    }

    while (n != null)
    {
      sb.append("Slot["+(count++)+"]:");
      sb.append(" rmsID:"+n.m_recordId+" state:"+n.m_state+" ima:"+(n.m_ima == null?"null":"ok")+
                " c:"+m_nbIma+" x:"+n.m_x+" y:"+n.m_y+" "+n.m_zoom+" sat:"+n.m_sat +"\n");
      n = n.m_next;
    }
    return sb.toString();
  }
  
  /**
   * Returns a image based on it characteristics. Download the
   * image if necessary.
   * @param x x position of the tile
   * @param y y position of the tile
   * @param zoom zoom level
   * @param sat map type
   * @param size tile size
   * @return the cached or newly created TileImage, or null on error.
   */
  public static TileImage getTile(int x, int y, int zoom, int sat, int size)
  {
    return findTile(x,y,zoom,sat,size, true);
  }
  /**
   * With alloc false this is a pure lookup that returns null on a miss.
   */
  public static TileImage findTile(int x, int y, int zoom, int sat, int size, boolean alloc)
  {
    TileImage n, pp = null;
    int i = 0;

    synchronized (m_lock)
    {
      // The walk starts from the head as it is under the lock. A head read before could have
      // another thread's new tile in front of it, and moving it to the front would close a ring.
      n = m_head;
      try
      {
        while (n != null)
        {
          // A hit moves to the front, so eviction from the tail drops least recently used tiles.
          if (n.matchesKey(x,y,zoom,sat,size))
          {
            // put me in front
            synchronized (m_lock) { if (n != m_head) {
                                     if (pp != null) pp.m_next = n.m_next;
                                     n.m_next = m_head;
                                     m_head = n; } }
            // saved in the RMS: mark it as pending again
            if (n.m_state == 5) n.m_state = 1;
            return n;
          }
          pp = n;
          n = n.m_next;
          if (++i > 100)
          {
            System.out.println("Error in get Image");
            printStatus();
          }
        }
        // A miss creates a pending entry at the head. The loader thread fetches it later.
        if (alloc == true)
        {
          if (ImageUtils.debug) System.out.println(" Image not in cache, loading....at pos:" + 0);
          n = new TileImage(x, y, zoom, sat, size);
          insert(n);
          return n;
        }
      }
      catch (Exception e) { e.printStackTrace(); }
      return null;
    }
  }

  public String toString()
  {
    return "bufferImage, x:" + m_x + " y:" + m_y + " zoom:" + m_zoom + " size:" + m_tileSize + " sat:" + m_sat;
  }

  private char[] m_khChars = new char[]{'q','r','t','s'};
  private char[] m_orthoChars = new char[]{'0','1','2','3'};
  
  private int     m_sat = 0;
}
