/*
 * Turns image files dropped into the Px editor into sized label widgets, and rewrites image ords
 * so the station can use them. make sends each file's ord through convertImageOrd before building
 * its BImage. When an image sits in a module, convertImageOrd may copy it into the station's ^px
 * folder and return an ord to the copy. convertImages walks a component's properties recursively
 * and hands direct images and images held in numeric or enum maps to convertImage. convertImage
 * maps every ord in an image's list through convertImageOrd.
 */
package javax.baja.px.editor.factory;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.file.BFoxFileSpace;
import com.tridium.fox.sys.file.BFoxFileStore;
import com.tridium.workbench.fieldeditors.BOrdFE;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.converters.BEnumToSimpleMap;
import javax.baja.converters.BNumericToSimpleMap;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.BajaFileUtil;
import javax.baja.file.FilePath;
import javax.baja.file.types.image.BIImageFile;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.px.editor.BPxEditor;
import javax.baja.spy.BSpy;
import javax.baja.sys.BComplex;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BLayout;
import javax.baja.ui.BProgressDialog;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;

/**
 * ImageFileFactory creates a BLabel showing an image file.
 *
 *
 */
public class ImageFileFactory
  extends WidgetFactory
{
/////////////////////////////////////////////////////////////////
// Overrides
/////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public ImageFileFactory(BPxEditor pxEditor)
  {
    super(pxEditor, BIImageFile.TYPE);
  }

  /**
   * Make the widget to represent the new image file.
   */
  public WidgetInserter make(BObject[] array)
  {
    // Precondition: every element must be accepted by canConvert, because the loop casts each one
    // to BIImageFile.
    if (!canConvert(array)) throw new IllegalStateException();

    BWidget[] widgets = new BWidget[array.length];
    for(int i=0; i<array.length; ++i)
    {
      BIImageFile file = (BIImageFile)array[i];
      
      BOrd ord = file.getAbsoluteOrd();
      // The ord is made session-relative only when the ord field editor says relativizing applies
      // in this shell.
      if (BOrdFE.isRelativize(ord, null, getPxEditor().getWbShell()))
        ord = ord.relativizeToSession();

      ord = convertImageOrd(ord);
      
      BImage img = BImage.make(ord);
      // Relative ords resolve against the shell's active ord, and sync loads the image so that
      // getWidth and getHeight are valid for the layout.
      img.setBaseOrd(getPxEditor().getWbShell().getActiveOrd());
      img.sync();
      widgets[i] = new BLabel(img);
      // Places the label at the origin with the image's own width and height.
      widgets[i].setLayout(BLayout.make(0.0,0,0.0,0,img.getWidth(),0,img.getHeight(),0));
    }
    return new WidgetInserter(widgets);
  }
    
/////////////////////////////////////////////////////////////////
// Implementation
/////////////////////////////////////////////////////////////////

  public BOrd convertImageOrd(BOrd ord)
  {
    BPxEditor pxEditor = getPxEditor();
    BIFile currentPxViewFile = pxEditor.getPxFile();
    BFileSpace fb = currentPxViewFile.getFileSpace();
    // The image ord resolves against the file space of the Px file being edited, not the image's
    // own space.
    BIFile imgFile = (BIFile)ord.get(fb);
    boolean imgStationLocal = false;
    // Any file space other than a Fox file space is treated as offline, which later selects how
    // the file is written.
    boolean isOfflineSession = !(fb instanceof BFoxFileSpace); 
    
    BOrd rootOrd = getPxEditor().getWbShell().getActiveOrd();
    OrdTarget rootTarget = rootOrd.resolve();
    OrdQuery[] rootQueries= rootTarget.getOrdQueries();
    // The flag is set if any query in the active ord uses the "local" scheme.
    for(OrdQuery oq : rootQueries)
    {
      String scheme = oq.getScheme();
      if (scheme.equals("local"))
      {
        imgStationLocal = true;
      }
    }
    
    // Images from a module may need to be copied into the station's px folder
    if (BModule.isModuleFileSpace(imgFile.getFileSpace())) 
    {
      BModule mod = (BModule)BModule.getModule(imgFile.getFileSpace()).get();
      String moduleName = mod.getModuleName();
      
      // Starting one above the limit means that if the size lookup below fails, the image counts
      // as too large.
      long sizeInKb = MAX_IMAGE_FILE_SIZE + 1;
      
      try
      {
        // Add 3 because the module file path starts with two leading forward slashes (//)
        String filename = imgFile.getFilePath().getBody().substring(moduleName.length() + 3);
        String fn = mod.getResource(filename).toString();
        // Keeps the text between the first four characters and the '!' of the jar resource URL,
        // which is the URL of the jar file itself.
        fn = fn.substring(4, fn.indexOf('!'));
        
        File imgfile = new File(new URL(fn).toURI());
        // Integer division rounds down, so 3000 bytes gives 2 KB.
        sizeInKb = imgfile.length() / 1024;
      }
      catch(Exception e){}
      
      // Copying is considered only for oversized module images or when the active ord is not
      // station-local.
      if( (sizeInKb > MAX_IMAGE_FILE_SIZE) || !imgStationLocal)
      {
        boolean remoteModuleExists = false;
  
        Version mv = null;
        
        if (!isOfflineSession)
        {
          BFoxSession s = (BFoxSession)fb.getSession();
          // The reply is cast to Version; a null reply falls back to the spy lookup below.
          mv = (Version)s.fw(404, moduleName, null, null, null);
        }
  
        if (mv == null)
        {
          if (remoteModuleExists(moduleName, fb))
            remoteModuleExists = true;
        }
        else if (!mv.isNull())
        {
          remoteModuleExists = true;
        }
  
        // The image is copied when the module is missing remotely, or when the active ord is
        // station-local and the session is online.
        if (!remoteModuleExists || (imgStationLocal && !isOfflineSession))
        {
          // copy image to local station file system
          FilePath fp = new FilePath("^px/" + imgFile.getFilePath().getBody().substring(2));
  
          try
          {
            // first try to resolve a non destructive ORD
            ord = BOrd.make(fp);
            // If the copy already exists, resolving succeeds and nothing is written; only
            // UnresolvedException triggers the copy.
            ord.resolve(fb).get();
          }
          catch (UnresolvedException ue)
          {
            try
            {	// otherwise try to create an output stream and copy the file
              OutputStream os = null;
              BIFile aBIFile = null;
              // Offline sessions write through the file's own stream, and online sessions write
              // through the Fox channel for the file's store.
              if (isOfflineSession)
              {
                aBIFile = fb.makeFile(fp, null);
                os = aBIFile.getOutputStream();
              }
              else
              {
                aBIFile = fb.makeFile(fp, null);
                os = ((BFoxFileSpace)fb).channel().write((BFoxFileStore)aBIFile.getStore());
              }
              if (os == null)
              {
                throw new Exception("Cannot open output stream to: " + new FilePath("^px/" + moduleName + imgFile.getFilePath().getBody()));
              }
              try
              {
                // The progress dialog runs the worker, which pipes the module file into the new
                // file.
                BProgressDialog.open(pxEditor, LEX.getText("ImageFileFactory.trasferingImageFile"),
                    new ImageTransferWorker(imgFile.getFileName() + " (" + imgFile.getSize()/1024 + "kB)", imgFile.getInputStream(), os),
                    BImage.make(LEX.getText("ImageFileFactory.trasferingImageFile.icon")));
  
                os.flush();
              }
              finally
              {
                // The stream is closed even if the transfer or flush throws.
                os.close();
              }
              BImage.make(aBIFile.getAbsoluteOrd()).sync();
            }
            catch (Exception ioe)
            {
              // Failures are reported in an error dialog and are not rethrown.
              BDialog.error(pxEditor, "Error", ioe.getMessage(), ioe);
            } 
          }
        }
      }
    }
    return ord;
  }

  public void convertImages(BComplex c)
  {
    // Properties are visited in array order, and an image-typed property is checked before the map
    // and complex branches.
    Property[] p = c.getPropertiesArray();

    for (int ix = 0; ix < p.length; ++ix)
    {
      Property property = p[ix];

      // If this property is a BImageProperty or its data is a BImage
      if (property.getType().is(BImage.TYPE) || c.get(property) instanceof BImage)
      {
        BImage img = (BImage)c.get(property);

        // Null images are left unchanged.
        if (!img.isNull())
        {
          img = convertImage(img);
          c.set(property, img);
        }
      }
      else if (property.getType().is(BNumericToSimpleMap.TYPE))
      {
        BNumericToSimpleMap map = (BNumericToSimpleMap)c.get(property);
        // Entries are replaced in the array taken from the map, and a new map is then built from
        // that array and set on the property.
        BSimple[] values = map.getValues();
        
        for (int ixValues = 0; ixValues < values.length; ++ixValues)
        {
          if (values[ixValues] instanceof BImage)
            values[ixValues] = convertImage((BImage)values[ixValues]);
        }
        
        BValue value = map.getDefault();
        
        if (value instanceof BImage)
          value = convertImage((BImage)map.getDefault());
        
        c.set(property, BNumericToSimpleMap.make(map.getMinimums(), map.getMaximums(), values, (BSimple)value));
      }
      else if (property.getType().is(BEnumToSimpleMap.TYPE))
      {
        BEnumToSimpleMap map = (BEnumToSimpleMap)c.get(property);
        BSimple[] values = map.getValues();
        
        for (int ixValues = 0; ixValues < values.length; ++ixValues)
        {
          if (values[ixValues] instanceof BImage)
            values[ixValues] = convertImage((BImage)values[ixValues]);
        }
        
        BValue value = map.getDefault();
        
        if (value instanceof BImage)
          value = convertImage((BImage)map.getDefault());
        
        c.set(property, BEnumToSimpleMap.make(map.getOrdinals(), values, (BSimple)value));
      }
      else if (property.getType().is(BComplex.TYPE))
      {
        // Nested complexes are converted recursively.
        convertImages(c.get(property).asComplex());
      }
    }
  }

  public BImage convertImage(BImage currentImg)
  {
    BOrdList ordlist = currentImg.getOrdList();
    // The new ord list keeps the same order and length as the current one.
    BOrd[] newOrds = new BOrd[ordlist.size()];
    for (int ixOrd = 0; ixOrd <  ordlist.size(); ++ixOrd)
    {
      newOrds[ixOrd] = convertImageOrd(ordlist.get(ixOrd));
    }
    
    BImage newImg = BImage.make(BOrdList.make(newOrds));
    // As in make, the base ord and sync let the rebuilt image resolve and load.
    newImg.setBaseOrd(getPxEditor().getWbShell().getActiveOrd());
    newImg.sync();
    
    return newImg;
  }
  
  Lexicon LEX = Lexicon.make("pxEditor");

  /**
   * Copy file progress worker.
   */
  class ImageTransferWorker extends BProgressDialog.Worker
  {
    ImageTransferWorker(String fileName, InputStream is, OutputStream os)
    {
      this.is = is;
      this.os = os;
      this.fileName = fileName;
    }
    
    public void doRun() throws Exception
    {
      // The total size is not reported, so the bar runs without a known length.
      getDialog().getProgressBar().setIndeterminate(true);
      updateProgress(fileName);
      // Copies the whole input stream into the output stream in one call.
      BajaFileUtil.pipe(is, os);
    }
    
    public void doCancel() throws Exception 
    { 
      // Cancelling is refused by throwing.
      throw new Exception("Cannot Cancel");
    }

    String fileName;
    InputStream is;
    OutputStream os;
  }
  
  /**
   * Return true if module is in station.
   */
  private boolean remoteModuleExists(String moduleName, BFileSpace base)
  {
    try
    {
       // Looks up the module's spy page through the given file space.
       BSpy spy = (BSpy)BOrd.make("spy:/nav/localhost/modules/" + moduleName).resolve(base).get();

       // A page title equal to NOT_FOUND means the module is absent.
       return !NOT_FOUND.equals(spy.get().getTitle());
    }
    catch(Exception e)
    {
      e.printStackTrace();
      // Any lookup failure counts as the module being absent.
      return false;
    }
  }
  
  private static final String NOT_FOUND = "Spy Not Found";
  
  /**
   * Read once in a privileged block from a system property, in KB, with a default of 2048, and
   * compared against sizeInKb.
   */
  private static final long MAX_IMAGE_FILE_SIZE =
    AccessController.doPrivileged(new PrivilegedAction<Long>()
      {
        public Long run()
        {
          return Long.getLong("niagara.ui.px.maxImageModuleFileSize", 2048);
        }
      }
    ).longValue();
}
