package uky.article.imageviewer;

import com.privavik.eclipse.core.util.EditorUtil;

import java.io.File;
import java.net.URL;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.editors.text.JavaFileEditorInput;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Plugin class; also offers static helpers to check for and open IFile or File objects.
 */
public class ImageViewerPlugin extends AbstractUIPlugin {

    /**
     * Identifier for linked image synced icon
     */
    public static final String SYNCED_IMAGE_FILE = "synced_image_file"; //$NON-NLS-1$

    private static ImageViewerPlugin plugin;

    /**
     * Constructor.
     * @param descriptor The plugin descriptor.
     */
    public ImageViewerPlugin(IPluginDescriptor descriptor) {
        super(descriptor);
        // getDefault returns null until this constructor has run.
        plugin = this;
    }
    
    public static ImageViewerPlugin getDefault() {
        return plugin;
    }

    public void log(int severity, String message, Exception e) {
        getLog().log(new Status(severity, getDefault().getBundle().getSymbolicName(), 0, message, e));
    }

    public ImageDescriptor getImageDescriptor(String key) {
        return getImageRegistry().getDescriptor(key);
    }

    @Override
    protected void initializeImageRegistry(ImageRegistry registry) {

        // If the icon URL cannot be built, the key stays unregistered and getImageDescriptor
        // returns null for it.
        try {
            URL baseURL = getDefault().getBundle().getEntry("/"); //$NON-NLS-1$
            registry.put(SYNCED_IMAGE_FILE, ImageDescriptor.createFromURL(new URL(baseURL, "icons/etools16/synced.gif")));  //$NON-NLS-1$
        } catch (Exception e) {
            // do nothing
        }
    }
    
  /** 
   * Open an editor input in the given editor on the active workbench page.
   * @param editorInput
   * @param editorId
   * @throws PartInitException if there is no active page or the editor cannot be opened
   */
  private static void openEditor(IEditorInput editorInput, String editorId)
      throws PartInitException {
    IWorkbenchPage activePage = getActivePage();
    // Thrown so that callers such as openFileInImageEditor fall back to a system editor.
    if (activePage == null) {
      throw new PartInitException("Unable to open editor");
    }
    activePage.openEditor(editorInput, editorId);
  }


  private static IWorkbenchPage getActivePage() {
    IWorkbenchPage activePage = null;
    IWorkbenchWindow win = PlatformUI.getWorkbench()
        .getActiveWorkbenchWindow();
    if (win != null) {
      activePage = win.getActivePage();
    }
    return activePage;
  }

  /**
   * Create an IEditorInput for a file to be passed to openEditor.
   * @param fileObj an IFile or a File
   * @return the editor input, or null for any other object
   */
  private static IEditorInput getEditorInput(Object fileObj) {
    if (fileObj instanceof IFile) {
      IFile file = (IFile)fileObj;
      return new FileEditorInput(file);      
    }
    else if (fileObj instanceof File) {
      File file = (File)fileObj;
      IFileStore fileStore = EFS.getLocalFileSystem().getStore(file.toURI());
      return new JavaFileEditorInput(fileStore);      
    }
    // Null for anything that is not an IFile or File.
    return null;
  }



  /**
   * Open an existing file in the image editor. If that fails, fall back to
   * the system in-place or external editor.
   * 
   * @param fileObj an IFile or a File
   */
  public static void openFileInImageEditor(Object fileObj) {
      try {
          // Nothing is opened for null or missing files.
          if ( fileExists( fileObj ) ) {
              openEditor(getEditorInput(fileObj), "com.privavik.eclipse.imageeditor.editor.ImageEditor");
          }
      }
      catch ( Exception ex ) {
          String fileName = getName( fileObj );
          IEditorDescriptor desc = null;
          IEditorRegistry eReg = PlatformUI.getWorkbench().getEditorRegistry();
          if (eReg.isSystemInPlaceEditorAvailable(fileName)) {
            desc = eReg.findEditor(IEditorRegistry.SYSTEM_INPLACE_EDITOR_ID);
          }
          if (desc == null && eReg.isSystemExternalEditorAvailable(fileName)) {
            desc = eReg.findEditor(IEditorRegistry.SYSTEM_EXTERNAL_EDITOR_ID);
          }          
          if (desc != null) {
              EditorUtil.openEditor( getEditorInput( fileObj ), desc.getId() );
          }
      }
  }
  
  /**
   * Workspace path for an IFile, absolute path for a File; null when the file does not exist or is
   * of another type.
   */
  private static String getName( Object fileObj ) {
      if (fileExists(fileObj)) {
          if (fileObj instanceof IFile) {
              IFile file = (IFile)fileObj;
              return file.getFullPath().toOSString();
          }
          else if (fileObj instanceof File) {
              File file = (File)fileObj;
              return file.getAbsolutePath();
          }
      }
      return null;
  }

    /**
     * False for null and for objects that are neither IFile nor File.
     */
    public static boolean fileExists(Object fileObj) {
        boolean fileExists = false;
        if (fileObj != null) {
            if (fileObj instanceof IFile) {
                IFile file = (IFile)fileObj;
                fileExists = file.exists();
            }
            if (fileObj instanceof File) {
                File file = (File)fileObj;
                fileExists = file.exists();
            }
        }
        return fileExists; 
    }
  
}
