/*
 * Shows the saved tracks as a single, shared selectable list and handles every command from it and
 * from the dialogs it opens. A track can be previewed, shown on the map, renamed, deleted,
 * imported or exported. init must set the static Display before getInstance can build the one
 * instance. The constructor registers the list for place events and loads all tracks, and the rows
 * are kept in the same order as LocationInfo.all. commandAction first checks which screen sent the
 * command, then which command it was, and passes the chosen source and format through fields into
 * export, file-system import, URL loading with optional auto refresh, or a chunked HTTP upload on
 * a background thread.
 */
package net.fenvatro.map.tools;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import net.fenvatro.MapMain;
import net.fenvatro.map.LocationInfo;
import net.fenvatro.map.Marker;
import net.fenvatro.map.MapCanvas;
import net.fenvatro.map.PlaceListener;
import net.fenvatro.map.TileImage;
import net.fenvatro.util.ImageUtils;
import net.fenvatro.util.Settings;

/**
 * Lists the known tracks and lets the user show, rename, delete,
 * import and export them.
 */

public final class TrackManager extends List implements CommandListener, PlaceListener {

    /**
     * Every command here has type ITEM, and okCommand confirms only loadForm and paramsForm. The
     * rename box and the delete alert get their own fresh Command.OK instead, which reaches the
     * getCommandType() branch of commandAction.
     */
    public Command
        showTrackCommand = new Command("Show track",Command.ITEM,1),
        // used to debug load local tracks
        debugLoadCommand = new Command("Debug Load KML...", Command.ITEM, 1),
        deleteCommand = new Command("Delete...",Command.ITEM,1),
        renameCommand = new Command("Rename...",Command.ITEM,1),
        importCommand = new Command("Import...",Command.ITEM,1),
        exportCommand = new Command("Export...",Command.ITEM,1),
        paramsCommand = new Command("Params...",Command.ITEM,1),
        okCommand = new Command("OK", Command.ITEM, 1),
        closeCommand = new Command("Close", Command.ITEM, 1);

    /**
     * The track that show, rename, delete and export act on. It is reloaded from LocationInfo.all
     * at selectedIndex whenever a command reaches the last branch of commandAction.
     */
    public LocationInfo selectedTrack =null;
    /**
     * The screen that Close on the main list returns to. The constructor sets it to whatever
     * screen is current, and show() resets it to the map.
     */
    public Displayable previousScreen;
    /**
     * Set by init and by the constructor, and used by every screen change. getInstance cannot
     * build the list while it is null.
     */
    public static Display display= null;
    public MapCanvas mapCanvas;
    /**
     * Created in init and used for the Bluetooth choice in both import and export.
     */
    public static ObexPushForm obexForm;

    /**
     * The row chosen in the main list, or -1 when none is chosen. Export, delete and show do
     * nothing while it is -1.
     */
    public int selectedIndex = -1;


    /**
     * The progress alert whose text uploadTrack rewrites. It has to be assigned before the upload
     * thread starts.
     */
    public Alert alert;

    /**
     * Goes into the upload URL. showTransferChoice refreshes it from the map's user id each time
     * the dialog opens.
     */
    public int
        uploadId=-1;


    /**
     * Both lists are built on first use and then reused, so the options in sendList stay as they
     * were when it was first built.
     */
    public List sendList=null, exportList=null;
    /**
     * The transfer source or target after the remap in commandAction: 0 is Bluetooth, 1 is the
     * file system, 2 is the Internet.
     */
    public int sendChoice;

    /**
     * An indefinite gauge used as the busy indicator on the Internet-export alert.
     */
    public Gauge progressGauge = new Gauge(null,false, Gauge.INDEFINITE,Gauge.INCREMENTAL_IDLE);

    public String rootDir = null;

    public Form paramsForm=null;
    public Form loadForm;
    public List importList;
    /**
     * Set by showTransferChoice. It decides whether a choice in sendList starts an import (true)
     * or an export (false).
     */
    public boolean
        importMode = false;
    public Settings
        settings;
    /**
     * True while the transfer or load dialog is open. onPlacesLoaded then switches back to this
     * list, and Close on the main list clears it.
     */
    public boolean
        inDialog=false;
    /**
     * Sampling intervals in seconds, matching the labels of the params form one to one. They must
     * stay in ascending order for the lookup that preselects the current value.
     */
    public static final int
        samplingIntervals[]={1,5,10,30,60,300,1800};

    public static TrackManager
        instance=null;

    /**
     * Seconds between automatic reloads of refreshTrack, or 0 for none. The refresh thread keeps
     * looping while this is nonzero.
     */
    public int refreshSeconds=0;
    /**
     * Null when no refresh loop is running. The loop sets it back to null when it ends, so a later
     * OK can start a new one.
     */
    public Thread refreshThread=null;
    public String loadUrl;
    public LocationInfo refreshTrack =null;
    /**
     * Builds a row label such as "Walk  (120 3 <date>)", with the point count and then the
     * waypoint count. The date is left out when recordedTime is 0.
     */
    private static String describeTrack(LocationInfo t) {
        String dateDesc="";
        if (t.recordedTime != 0) {
            dateDesc = " " + new Date(t.recordedTime).toString();
        }
        return t.name + "  (" + t.pointCount+" " + t.waypointCount + dateDesc + ")";
    }

    /**
     * Must run before the first getInstance. It also creates the OBEX push form that the Bluetooth
     * transfers share.
     */
    public static void init(Display d) {
         display = d;
         obexForm = ObexPushForm.create(d);
    }
    /**
     * Builds the instance lazily, on the first call after init, using the canvas passed then.
     * Before init it prints a warning and returns null.
     */
    public static TrackManager getInstance(MapCanvas c) {
          if (instance == null) {
              if (display == null) {
                  System.out.println("You need to cal TrackManager.init() at least once");
              } else {
                  instance = new TrackManager(display,c);
              }
          }
          return instance;
    }


    /**
     * Settings are opened before rootDir and the sampling interval are read from them. If no value
     * is stored, the interval keeps its current value.
     */
    private TrackManager(Display display,MapCanvas c) {
        super("Tracks....",List.IMPLICIT);
        TrackManager.display = display;
        previousScreen = display.getCurrent();
        this.mapCanvas = c;
        try {
            settings = Settings.open(null, null);
        } catch(Exception e) {
            e.printStackTrace();
        }
        rootDir = settings.getString("rootDir","");
        LocationInfo.samplingInterval = settings.getInt("samplingInterval",LocationInfo.samplingInterval);
        
        addCommand(showTrackCommand);
        addCommand(importCommand);
        addCommand(exportCommand);
        addCommand(deleteCommand);
        addCommand(renameCommand);
        addCommand(paramsCommand);
        addCommand(closeCommand);
        setCommandListener(this);
        // The list registers as a listener before loadAll, so any load or create events that
        // loadAll sends reach this list and add or update its rows.
        LocationInfo.addListener(this);
        LocationInfo.loadAll();
    }

    public final void show() {
        // Tracks opens from the map; the current screen may still be the phone's command menu.
        previousScreen = mapCanvas;
        display.setCurrent(this);
    }

    /**
     * Opens a 64-character text box filled with the current name. Its OK has type OK, so
     * commandAction renames because the sender is a TextBox.
     */
    private void showRenameForm() {
        Form x=new Form("Enter a name");
        TextBox t=new TextBox("Enter a name...","Name:",64,TextField.ANY);
        t.setString(selectedTrack.name);
        t.addCommand(new Command("OK",Command.OK,1));
        t.addCommand(closeCommand);
        t.setCommandListener(this);
        display.setCurrent(t);
    }

    /**
     * Opens the shared source/target list. Only the title and importMode change from call to call,
     * and inDialog is set so a finished load can return to the track list.
     */
    private void showTransferChoice(boolean importing) {
        // The upload id is the map's user id when the dialog opens, not a row of this list.
        uploadId = mapCanvas.userId;

        if (sendList==null) {
            sendList=new List("Send to?",List.IMPLICIT);
            // The options are listed in the order Bluetooth, File System, Internet, and any option
            // that is not available is left out. The index shift in the sendList branch of
            // commandAction depends on this order.
            if(MapMain.instance.bluetoothEnabled) {
                sendList.append("Bluetooth",null); 
            }
            if(TileImage.m_fileSystem) {
                sendList.append("File System",null); 
            }
            sendList.append("Internet",null); 
            sendList.addCommand(closeCommand);
            sendList.setCommandListener(this);
        }
        if (importing) {
            sendList.setTitle("Import from?");
        } else {
            sendList.setTitle("Export to?");
        }
        importMode = importing;
        display.setCurrent(sendList);
        inDialog = true;
    }



    /** Lists the files of the export directory; picking one imports it. */
    private void showImportList() throws java.io.IOException {
        if (rootDir.length()<1) {
            ImageUtils.showAlert("Warning","Please, configure output directory first", AlertType.ERROR,Alert.FOREVER);
            return;
        }
        // The slash is added to the field itself, so later file URLs, including the import
        // thread's, join the directory and the file name correctly.
        if (!rootDir.endsWith("/")) rootDir=rootDir+'/';
        importList=new List("Import file",List.IMPLICIT);
        // Opens the directory as a JSR-75 FileConnection and adds one row per entry name that
        // list() returns.
        javax.microedition.io.file.FileConnection dir=(javax.microedition.io.file.FileConnection) Connector.open("file:///"+rootDir);
        for (java.util.Enumeration e=dir.list();e.hasMoreElements();) {
            importList.append((String) e.nextElement(),null);
        }
        dir.close();
        importList.addCommand(closeCommand);
        importList.setCommandListener(this);
        display.setCurrent(importList);
    }

    /**
     * The item order is fixed: 0 is the note, 1 is the URL field, 2 is the refresh choice.
     * commandAction reads the form back by position using get(1) and get(2).
     */
    private void showLoadForm() {
        loadForm=new Form("Load your data");
        loadForm.append("Note: look at documentation to use this function");
        TextField
            t=new TextField("URL",settings.getString("lastURLData","http://maps.example/testData.xml"),200, TextField.URL);
        loadForm.append(t);

        final String choices[]={"no","3 min","10 min"};

        ChoiceGroup autoRefresh=new ChoiceGroup("Auto Refresh:",ChoiceGroup.EXCLUSIVE,choices,null);

        // Preselects the refresh option saved last time, with 0 ("no") as the default.
        autoRefresh.setSelectedIndex(settings.getInt("autoRefresh",0),true);
        loadForm.append(autoRefresh);
        loadForm.addCommand(closeCommand);
        loadForm.addCommand(okCommand);

        loadForm.setCommandListener(this);
        display.setCurrent(loadForm);
        inDialog = true;
    }
    /**
     * Dispatch looks at the sender first (loadForm, exportList, importList, sendList). Everything
     * else, meaning the main list and the forms, boxes and alerts built here, goes to the last
     * branch. Any exception is reported and not passed on.
     */
    public final void commandAction(Command c, Displayable d) {
        try {
         // Handle the URL connection
         if (d == loadForm) {
             if (c == okCommand) {
                 loadUrl = ((TextField)loadForm.get(1)).getString();

                 // Maps the choice to seconds: 0 gives 0, 1 gives 180, 2 gives 600. Any other
                 // index falls to default and gives 0.
                 int refreshChoice = ((ChoiceGroup) ((Form)d).get(2)).getSelectedIndex();
                 switch(refreshChoice) {
                 case 0:
                 default:this.refreshSeconds=0;break;
                 case 1:this.refreshSeconds=3*60;break;
                 case 2:this.refreshSeconds=10*60;break;
                 }
                 settings.putInt("autoRefresh",refreshChoice);
                 settings.putString("lastURLData",loadUrl);
                 settings.save(false);
                 if (this.refreshSeconds ==0){
                     // A one-off load through the display with a progress title. onPlacesLoaded
                     // later handles the result.
                     LocationInfo.openUrl(display,loadUrl,"Request URL "+loadUrl,mapCanvas);
                 } else {
                     // setup a track to load
                     refreshTrack = LocationInfo.openUrl(null,loadUrl,null,mapCanvas);
                     refreshTrack.fromUrl=true;

                     // Only one loop runs at a time. A running loop reads refreshSeconds and
                     // refreshTrack afresh on each pass, so a new OK only changes its target and
                     // its next wait.
                     if (refreshThread==null) {
                         refreshThread = new Thread(new Runnable() {

                             public void run() {
                                 try {
                                    // Choosing "no" later sets refreshSeconds to 0, and the loop
                                    // then stops after its current countdown and reload.
                                    while (refreshSeconds !=0) {
                                        int i = refreshSeconds;

                                        // wait per 10 sec
                                        do {
                                            Thread.sleep(10*1000);
                                            mapCanvas.showMessage("Refresh in..."+i+" sec..");
                                            mapCanvas.repaint();
                                            i-= 10;
                                        } while (i >0);
                                        refreshTrack.reload(mapCanvas);
                                    }
                                 } catch(Exception e) {
                                    e.printStackTrace();
                                 }
                                 refreshThread=null;
                             }
                         });
                         refreshThread.start();
                         // Switches to the map only when a new loop was just started.
                         display.setCurrent(mapCanvas);
                     }
                 }
                 return;
             }
             // Any command other than OK, such as Close, returns to the track list.
             display.setCurrent(this);

         // Select export format
         } else if (d ==exportList) {
            if (c == List.SELECT_COMMAND) {
                int selected = exportList.getSelectedIndex();
                // 0 = KML, 1 = GPX
                int format = 0;

                if (selected==1) format=1;

                 System.out.println("selection:"+selected);

                 // Uses the target chosen earlier in sendList, already remapped to 0, 1 or 2.
                 switch (this.sendChoice) {
                 case 0:

                     display.setCurrent(this);
                     // Renders the track into memory, prints it when debugging, and opens the OBEX
                     // push form.
                     selectedTrack = (LocationInfo) LocationInfo.all.elementAt(selectedIndex);
                     java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                     selectedTrack.export(bos,format);
                     if (ImageUtils.debug)
                        System.out.println(new String(bos.toByteArray()));
                     obexForm.show();
                     break;
                 case 1:

                        String extension=".kml";
                        if (format ==1) extension=".gpx";
                        if (rootDir.length()<1) {
                            ImageUtils.showAlert("Warning","Please, configure output directory first", AlertType.ERROR,Alert.FOREVER);
                            return;
                        }
                        if (rootDir.charAt(rootDir.length()-1)!='/') {
                            rootDir= rootDir+'/';
                        }
                        String n="file:///"+rootDir+selectedTrack.name+extension;
                        OutputStream s = ImageUtils.openFileOutput(n);
                        selectedTrack.export(s,format);
                        Alert a=new Alert("Export ok","Exporting ok, file:"+rootDir+selectedTrack.name+extension,null,AlertType.INFO);
                        // The confirmation alert goes back to this list when dismissed.
                        display.setCurrent(a,this);
                        s.close();
                     break;
                 // The busy alert is stored in the alert field before the thread starts, because
                 // uploadTrack writes its text there. The upload runs off the event thread.
                 case 2:
                     alert=new Alert("Sending...","Please wait...",null,AlertType.INFO);
                     alert.setTimeout(Alert.FOREVER);
                     alert.setIndicator(progressGauge);
                     display.setCurrent(alert,this);
                     new Thread(new java.lang.Runnable() {
                         public final void run() {
                             uploadTrack(selectedTrack);
                         }
                     }).start();
                 }
                 return;
             }
             display.setCurrent(this);
        } else if (d == importList ) {
            if (c == closeCommand) {
                display.setCurrent(this);
            } else {
                // Opens and parses the file on a background thread. The path assumes rootDir
                // already ends with the slash that showImportList added.
                new Thread() {
                    public final void run() {
                        try {
                            String n=importList.getString(importList.getSelectedIndex());
                            System.out.println("opening:file:///"+rootDir+n);
                            String fileName = "file:///"+rootDir+n;
                            InputStream is= Connector.openInputStream(fileName);
                            System.out.println("ok "+is);
                            LocationInfo.openStream(display,is,"Reading track");
                        } catch(Exception e) {
                            ImageUtils.reportError(e);
                        }
                    }
                }.start();
            }
        } else if (d ==sendList) {
            // Selection menu to select waypoint to export to.
             if (c == List.SELECT_COMMAND) {
                 sendChoice=sendList.getSelectedIndex();
                 if(ImageUtils.debug)
                     System.out.println("selection send list:"+sendChoice);
                 // Undoes the shift caused by missing options. With Bluetooth off and the file
                 // system on, the list is File System, Internet, so Internet at index 1 becomes 2.
                 // With both off, index 0 becomes 1 and then 2.
                 if (!MapMain.instance.bluetoothEnabled) sendChoice +=1;
                 if (!TileImage.m_fileSystem && sendChoice >= 1) sendChoice +=1;

                 // For export, Bluetooth and the file system both ask for a format first. The
                 // Internet choice uploads at once without one.
                 if (!importMode) {
                     switch(sendChoice) {
                     case 0:
                     default:
                         if (exportList ==null) {
                            exportList=new List("Export as:",List.IMPLICIT);
                            exportList.append("KML (GoogleEarth)",null);
                            exportList.append("GPX",null);
                            exportList.addCommand(closeCommand);
                            exportList.setCommandListener(this);
                         }
                         display.setCurrent(exportList);
                         break;
                    case 2:
                        Alert a;
                        a=new Alert("Sending...","Please wait, sending track....",null,AlertType.INFO);
                        a.setTimeout(Alert.FOREVER);
                        display.setCurrent(a,this);
                        // The alert shows the expanded upload URL, which carries uploadId and the
                        // recorded time in seconds.
                        a.setString(selectedTrack.expandUrl("http://maps.example/uploadRecords.php?id="+uploadId+"&time="+(selectedTrack.recordedTime/1000)));
                        alert=a;
                        new Thread() { public final void run() { uploadTrack(selectedTrack); } }.start();
                    }
                 } else {
                     // For import, Bluetooth opens the OBEX form, the file system lists the
                     // directory, and the Internet opens the URL form.
                     switch(sendChoice) {
                     case 0: display.setCurrent(this);obexForm.showForm();break;
                     case 1: showImportList(); break;
                     case 2: showLoadForm(); break;

                     }
                 }
                 return;
             }
             display.setCurrent(this);
          } else { 
             // Always reads the main list's selection, even when the command comes from a detail
             // form, box or alert. That way those screens act on the same row.
             selectedIndex = getSelectedIndex();
             if (selectedIndex != -1)
                selectedTrack = (LocationInfo) LocationInfo.all.elementAt(selectedIndex);
             // Close on the main list clears inDialog and leaves to previousScreen. On any
             // sub-screen it comes back to the list.
             if (c == closeCommand) {
                 if (d == this) {
                     inDialog = false;
                     display.setCurrent(previousScreen);
                 } else { 
                     display.setCurrent(this);

                 }
             } else if (c == okCommand) {
                 // paramsForm item 0 is the sampling-rate choice, item 1 the export directory.
                 LocationInfo.samplingInterval = samplingIntervals[((ChoiceGroup)paramsForm.get(0)).getSelectedIndex()];
                 // The directory and the interval are stored through putString and putInt. The
                 // import list is dropped and rebuilt the next time it is shown.
                 if (TileImage.m_fileSystem) rootDir = ((TextField)paramsForm.get(1)).getString();
                 settings.putString("rootDir",rootDir);
                 settings.putInt("samplingInterval",LocationInfo.samplingInterval);
                 importList=null;
                 display.setCurrent(this);

             } else if (c == List.SELECT_COMMAND) {

                 // Builds a detail form: the date if present, the point and waypoint counts, and a
                 // 120x120 preview with a 50-pixel altitude strip below it when altitudes exist.
                 Form form = new Form(selectedTrack.name);

                 if (selectedTrack.recordedTime != 0) {
                     StringItem stringItem =
                         new StringItem("Recorded:",""+new Date(selectedTrack.recordedTime).toString()+'\n');
                     form.append(stringItem);
                 }
                 StringItem stringItem= new StringItem("TrackSize:",""+selectedTrack.pointCount+" entries\n");
                 form.append(stringItem);

                 stringItem= new StringItem("Waypoint:",""+selectedTrack.waypointCount+" entries\n");
                 form.append(stringItem);

                 int width=120;
                 int height=120;

                 int altitudeHeight=((selectedTrack.altitudes==null)?0:50);

                 Image image=Image.createImage(width,height+altitudeHeight);
                 Graphics g=image.getGraphics();
                 // The path comes as pairs: index j holds the y value and j+1 the x value, which
                 // is why x bounds read j+1.
                 int []coordinates= selectedTrack.getPathPoints();
                 // The start values are plus and minus 33554432, so the first point or marker read
                 // replaces them.
                 int maxx=-131072*256, maxy=-131072*256,minx=131072*256,miny=131072*256;
                 if (coordinates != null)
                    for (int j=0;j<coordinates.length;j+=2) {
                       if (coordinates[j+1] > maxx) { maxx= coordinates[j+1];}
                       if (coordinates[j+1] < minx) { minx= coordinates[j+1];}

                       if (coordinates[j] > maxy) { maxy= coordinates[j];}
                       if (coordinates[j] < miny) { miny= coordinates[j];}
                 }
                 // take care of the points.
                 java.util.Vector vect = selectedTrack.getMarkers();
                 Marker pt = null;
                 for (java.util.Enumeration e=vect.elements();e.hasMoreElements(); ) {
                     pt = (Marker)e.nextElement();
                     if (pt.mapX > maxx) maxx= pt.mapX;
                     if (pt.mapY > maxy) maxy= pt.mapY;
                     if (pt.mapX < minx) minx= pt.mapX;
                     if (pt.mapY < miny) miny= pt.mapY;
                 }

                 // A span of zero, such as a single point, is widened by 256 on each side so the
                 // scale below is never zero.
                 if (maxx==minx) {
                     maxx+=256;
                     minx-=256;
                 }
                 if (maxy==miny) {
                     maxy+=256;
                     miny-=256;
                 }

                 // normalize by using same scale
                 int rangex= maxx-minx;
                 int rangey= maxy-miny;
                 // Both axes share the larger span so the shape is not stretched. Each value maps
                 // to 10 + (v-min)*100/scale, in 10..110 px. For example, minx 1000 and maxx 3000
                 // give scale 2000, and x=2000 lands at 60.
                 int scale=(rangex>rangey)?rangex:rangey;
                 g.setColor(0);
                 // Draws pointCount-1 segments between neighbouring pairs, so coordinates must
                 // hold at least pointCount pairs.
                 for (int j=0;j<selectedTrack.pointCount-1;j++) {
                     System.out.println(""+(((coordinates[2*(j+1)+1]-minx)*100)/scale)+" "
                         +((coordinates[2*(j+1)]-miny)*100)/scale+" "
                         +((coordinates[2*j+1]-minx)*100)/scale+" "
                         +((coordinates[2*j]-miny)*100)/scale);

                     g.drawLine(10+((coordinates[2*(j+1)+1]-minx)*100)/scale,
                             10+((coordinates[2*(j+1)]-miny)*100)/scale,
                             10+((coordinates[2*j+1]-minx)*100)/scale,
                               10+((coordinates[2*j]-miny)*100)/scale);
                 }

                 g.setColor(0xff0000);
                 // Each waypoint is drawn as a 9-pixel red disc centred on its scaled position,
                 // hence the offset of -4.
                 for (int j=0;j<selectedTrack.waypointCount;j++) {
                     pt= (Marker)selectedTrack.markers.elementAt(j);

                     g.fillArc(10+((pt.mapX-minx)*100)/scale-4,
                               10+((pt.mapY-miny)*100)/scale-4,
                               9,9,
                               0,360);
                 }
                 System.out.println("CurTrack:"+selectedTrack.altitudes);
                 if (selectedTrack.altitudes !=null) {
                    // Finds the altitude range, then draws one vertical bar per sample.
                    int altitudeMax=selectedTrack.altitudes.length;
                    float max=-100,min=10000;

                    for (int j=0;j<altitudeMax;j++) {
                        if (selectedTrack.altitudes[j]>max) max=selectedTrack.altitudes[j];
                        if (selectedTrack.altitudes[j]<min) min=selectedTrack.altitudes[j];
                    }
                    System.out.println("Min:"+min+" Max:"+max);

                    for (int j=0;j<altitudeMax;j++) {
                        float h =selectedTrack.altitudes[j];
                        // With up to 100 samples the bars end at x=119, one pixel apart. With
                        // more, they spread over 20..119; for example, 200 samples put j=100 at
                        // x=70.
                        int x=120-altitudeMax+j;
                        if ( altitudeMax > 100) {
                            x = 20+(j*100)/altitudeMax;
                        }
                        g.setColor(0);
                        // The bars stand on y=160. The lowest altitude reaches up to y=150 and the
                        // highest up to y=100.
                        g.drawLine(  x,
                                     100+altitudeHeight+10 - (int)((h-min)*altitudeHeight/(max-min))-10,
                                     x,
                                     100+altitudeHeight+10);
                    }
                    g.setColor(0xff0000);
                    g.drawString("Altitude..."+java.lang.Float.toString(min),0,100+altitudeHeight+20,Graphics.LEFT|Graphics.BOTTOM);
                    g.drawString(java.lang.Float.toString(max),0,height,Graphics.LEFT|Graphics.BOTTOM);
                }


                 ImageItem imgItem=new ImageItem(null,image,Item.LAYOUT_CENTER,null);

                 form.append(imgItem);

                 // These commands come back to the last branch and act on the list row chosen
                 // there.
                 form.addCommand(showTrackCommand);
                 form.addCommand(exportCommand);

                 form.addCommand(closeCommand);
                 form.setCommandListener(this);

                 display.setCurrent(form);

             } else if (c==paramsCommand) {
                 if (paramsForm == null) {
                     paramsForm = new Form("Params Track record");

                     final String choices[]={"1 sec","5 sec",
                                            "10 sec","30 sec",
                                            "60 sec","5 min","30 min"};


                     ChoiceGroup samplingRate=new ChoiceGroup("Sampling rate:",ChoiceGroup.POPUP,choices,null);

                     int i;
                     // Finds the first interval not below the current one. For example, 10 selects
                     // "10 sec" and 20 rounds up to "30 sec".
                     for (i=0;samplingIntervals[i]<LocationInfo.samplingInterval;i++);
                     samplingRate.setSelectedIndex(i,true);
                     paramsForm.append(samplingRate);
                     paramsForm.append(new TextField("Export directory:",rootDir,100,TextField.ANY));

                     paramsForm.addCommand(closeCommand);
                     paramsForm.addCommand(okCommand);

                     paramsForm.setCommandListener(this);
                 }
                 display.setCurrent(paramsForm);
             } else if(c.getCommandType()==Command.OK) {
                 if (d instanceof TextBox) {
                     TextBox box = (TextBox)d;
                     selectedTrack.rename(box.getString());
                     set(selectedIndex,describeTrack(selectedTrack),null);
                 } else {
                     LocationInfo.delete(selectedTrack);
                     // Removes the same row from this list so its indices keep matching
                     // LocationInfo.all.
                     this.delete(selectedIndex);
                     selectedTrack=null;
                 }
                 display.setCurrent(this);
             } else if (c==renameCommand) {
                showRenameForm();
            } else if(c== debugLoadCommand) {
              LocationInfo.openUrl(display, "res:/t.kml","Reading waypoint",null);
            } else if(c== exportCommand) {
                if (this.selectedIndex != -1) {
                    showTransferChoice(false);
                }
            } else if(c== deleteCommand) {
                if (selectedIndex != -1){
                    // Asks for confirmation first. The OK added here has type OK and leads to the
                    // delete in the branch above.
                    Alert a=new Alert("Warning","Do you want to delete this track:"+selectedTrack.name,null, AlertType.CONFIRMATION);
                    a.addCommand(closeCommand);
                    a.addCommand(new Command("OK",Command.OK,1));
                    a.setCommandListener(this);
                    display.setCurrent(a);
                }
            } else if(c== importCommand) {
                showTransferChoice(true);
            } else if (c==showTrackCommand && this.selectedIndex!=-1) {
                mapCanvas.setRoute(selectedTrack,true);
                display.setCurrent(mapCanvas);
            }
         }
       } catch(Exception e) {
             ImageUtils.reportError(e);
       }
    }
    /**
     * Called when a track finishes loading. It relabels the track's row as "name points markers
     * pt".
     */
    public final void onPlacesLoaded(LocationInfo p) {
		System.out.println("Track loaded..."+p.name);
        // The row whose index matches the track is updated in place. Layers and tracks not in
        // LocationInfo.all leave the list unchanged and do not bring it back.
        int i = LocationInfo.all.indexOf(p);
        if (i != -1)
            this.set(i,p.name+" "+p.pointCount+" "+p.markers.size()+" pt",null);
        // auto display waypoint to the map.
        if (p.fromUrl) {
                mapCanvas.setRoute(p,false);
                mapCanvas.showMessage("Track received...");
        } else if (inDialog && i != -1) display.setCurrent(this);
    }
    /**
     * Called when a new track is created. It appends one row at the end, in step with the new
     * track's place in LocationInfo.all.
     */
    public final void onPlacesUpdated(LocationInfo p) {
		System.out.println("Track created..");
        this.append(describeTrack(p),null);
    }

    /**
     * Sends the prepared raw record bytes in chunks of up to 1024 bytes, one POST per chunk. For
     * example, 3000 bytes go as 1024, 1024 and 952. The first chunk starts with a count of
     * content.length/28 (107 for 3000). Errors show an alert, and the list is shown again at the
     * end.
     */
    public final void uploadTrack(LocationInfo place) {
        // create an http connection for sending something.
        try {
            int sent=0;
            place.prepare();
            progressGauge.setValue(3);
            byte[]content=place.rawData;
            alert.setString("Saving record ");

            long time=0;

            // Reads bytes 20..27 of rawData as an unsigned big-endian 64-bit time, which goes into
            // the URL in seconds.
            for (int i=0;i<8;i++) {
                int elem=place.rawData[20+i];
                // Java bytes are signed, so for example -1 becomes 255 before it is shifted in.
                if (elem<0) elem+=256;

                time = (time<<8) + elem;
                System.out.println("time:"+time+" elem:"+elem);
            }
            int segment=1024;
            for (int i=0;i<content.length;) {
                // Shrinks the last chunk to the bytes that are left.
                if (i+segment>content.length) segment=content.length-i;

                System.out.println("Segment:"+i+" length:"+segment);
                String url="http://maps.example/uploadRecords.php?id="+uploadId+"&time="+(time/1000);
                System.out.println("the url:"+url+" The sel to send:"+selectedIndex);

                HttpConnection httpConnection= (HttpConnection) Connector.open(url);

                httpConnection.setRequestMethod(HttpConnection.POST);

                DataOutputStream ds = httpConnection.openDataOutputStream();

                System.out.println("open input stream...");
                if (i==0) ds.writeInt(content.length/28);
                System.out.println("writing ");
                ds.write(content,i,segment);
                i+=segment;
                System.out.println("flush");
                ds.flush();

                // Reading the response code completes the request. A code other than OK is only
                // logged, and the next chunk is still sent.
                int code=httpConnection.getResponseCode();
                if (code==HttpConnection.HTTP_OK) {
                    InputStream in = httpConnection.openInputStream();
                    System.out.println("Loaded..");
                    in.close();
                } else {
                    System.out.println("error.."+code);
                }
                ds.close();
                httpConnection.close();
           }
           System.out.println("writing record: of size:"+content.length);
        } catch(Exception e) {
            ImageUtils.showAlert("sending","error while sending"+e.toString(),AlertType.ERROR,Alert.FOREVER);
        }
        display.setCurrent(this);
    }
}
