/*
 * Shows a preview of the image currently selected in the workbench and offers a menu action to
 * open that image in an image editor. Selection events arrive through selectionChanged, which
 * accepts three kinds of element: a workspace IFile with a known image extension, a LocalFile on
 * disk, or a BufferedImage when the view is linked. Files go to updatePreviewImage and images go
 * to convert. updatePreviewImage loads the file into the inherited canvas, records it for
 * getImgFile and the open action, and puts the image size in the content description. The linked
 * flag is kept in the plugin preference store: it is read in the constructor and written back on
 * every change.
 */
package com.privavik.eclipse.web.imagepreviewer;

import com.aptana.ide.core.ui.io.file.LocalFile;
import com.privavik.eclipse.core.util.Util;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.text.MessageFormat;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

import uky.article.imageviewer.ImageViewerPlugin;
import uky.article.imageviewer.Messages;
import uky.article.imageviewer.actions.LinkWithImageEditorAction;
import uky.article.imageviewer.views.ImageView;

public class ImagePreview extends ImageView implements ISelectionListener {

    /**
     * Holds an OpenImageEditorAction created in createActions; both updatePreviewImage overloads
     * cast it back to that type, so it must exist before any selection is processed.
     */
    private IAction openAction;

    public static final String ID = "uky.article.imageviewer.views.ImageView";
    /**
     * Last file passed to updatePreviewImage, either an IFile or a java.io.File; stays null until
     * one arrives.
     */
    private Object imgFile = null;
    
    /**
     * Menu action whose enabled state follows the file given to setFile: enabled only when
     * ImageViewerPlugin.fileExists reports it exists, so a null or deleted file disables it.
     */
    public class OpenImageEditorAction extends Action {
        private Object file = null;
        public void setFile(Object file) {
            this.file = file;
            if (ImageViewerPlugin.fileExists(file)) {
                setEnabled(true);
            }
            else {
                setEnabled(false);
            }
        }
        public void run() {
            ImageViewerPlugin.openFileInImageEditor( file );
        }
        /**
         * The event is ignored, so invoking the action from a menu or toolbar behaves exactly like
         * run.
         */
        public void runWithEvent(Event event) {
            run();
        }
    }

    public ImagePreview() {
        // The linked field's initializer has already set it to false when this runs, so the stored
        // preference wins; setLinked also writes the same value back and saves the preferences.
        setLinked( ImageViewerPlugin.getDefault().getPreferenceStore().getBoolean(VIEW_LINK) );
    }

    public void createPartControl(Composite parent) {
        super.createPartControl(parent);
        // Actions are created before the listener is registered because registering pushes the
        // current selection at once, and that path uses openAction.
        createActions();
        registerSelectionService();
    }
    
    public void createActions() {
        openAction = new OpenImageEditorAction();
        IMenuManager menuManager = getViewSite().getActionBars().getMenuManager();
        // Starts disabled until a selection supplies an existing file.
        openAction.setEnabled(false);
        openAction.setId( "com.privavik.imageeditor.openaction");
        openAction.setText(Messages.getString("ImagePreview_Open_with_Image_Editor")); //$NON-NLS-1$
        if (menuManager != null) {
            menuManager.add( openAction );
        }
        
        // The link toggle is only offered when the image editor bundle is installed; the toolbar
        // is then updated so the new item appears.
        if ( Platform.getBundle( "com.privavik.eclipse.imageeditor" ) != null ) { //$NON-NLS-1$
            IToolBarManager toolMan = getViewSite().getActionBars().getToolBarManager(); 
            toolMan.add( new LinkWithImageEditorAction( this ) ); 
            toolMan.update( false );
        }
    }

    public void dispose() {
        super.dispose();
        unregisterSelectionService();
    }

    protected void registerSelectionService() {
        // Feeds the window's current selection through selectionChanged first, so the preview
        // shows something before the first change event.
        selectionChanged(Util.getWorkbench().getActiveWorkbenchWindow().getSelectionService().getSelection());
        getSite().getPage().addSelectionListener(this);
    }

    protected void unregisterSelectionService() {
        getSite().getWorkbenchWindow().getSelectionService();
        getSite().getPage().removeSelectionListener(this);
    }

    public void selectionChanged(ISelection selection) {
        // Delegates with a null part; the two-argument form never reads the part.
        selectionChanged(null, selection);
    }
    
    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
        IFile file = null;
        // Selections that are not structured leave the preview unchanged, and only the first
        // element of a structured one is considered.
        if (selection instanceof IStructuredSelection) {
            IStructuredSelection ss = (IStructuredSelection)selection;
            Object element = ss.getFirstElement();
            // Filter unsupported image file types
            if (element instanceof IFile && isSupportedImageFile((IFile)element)) {
                file = (IFile)element;
            }
            // If no supported file type and src is not an image file, 
            // check if it is supported BufferedImage object (e.g. coming from ImageEditor)
            if (file == null) {
                // A BufferedImage is only shown while linked; it has no file behind it, so the
                // open action is disabled while imgFile keeps its previous value.
                if (element instanceof BufferedImage && this.isLinked() ) {
                    BufferedImage unscaledImage = (BufferedImage)element;

                    ImageData finalImg = convert( unscaledImage );
                    
                    imageCanvas.setImageData(finalImg);
                    openAction.setEnabled(false);
                }
                else if ( element instanceof LocalFile ) {
                    LocalFile lf = (LocalFile) element;
                    File f = lf.getFile();
                    if ( f.isFile() ) {
                        updatePreviewImage(f);
                    }
                    else
                        imageCanvas.clearImage();
                }
                else {
                    imageCanvas.clearImage();
                }
            } else {
                updatePreviewImage(file);
            }
        }
    }
    
    /**
     * The extension check is case-insensitive, so "PNG" matches but "jpeg" or "tiff" do not; a
     * file with no extension returns false.
     */
    public boolean isSupportedImageFile(IFile file) {
        String ext = file.getFileExtension();
        if (ext == null || ext.length() == 0)
            return false;
        ext = ext.toLowerCase();
        if ("gif".equals(ext)       //$NON-NLS-1$
                || "jpg".equals(ext)    //$NON-NLS-1$
                || "png".equals(ext)    //$NON-NLS-1$
                || "ico".equals(ext)    //$NON-NLS-1$
                || "bmp".equals(ext)) { //$NON-NLS-1$
            return true;
        }
        return false;
    }   
    
    public void updatePreviewImage( IFile imgFile ) {
        if (imgFile == null)
            return;
        try {
            // The file is recorded and handed to the action before loading, so even if loading
            // throws, getImgFile and the menu action still refer to the selected file.
            this.imgFile = imgFile;
            ((OpenImageEditorAction)openAction).setFile(imgFile);
            
            
            imageCanvas.loadImage(imgFile.getLocation().toOSString());
            Image image = imageCanvas.getSourceImage();
            // With a source image, the size message gets the width as argument 0 and the height as
            // argument 1, for example 640 and 480.
            if (image == null) {
                setContentDescription(null);
            } else {
                Rectangle rc = image.getBounds();
                setContentDescription(MessageFormat.format(Messages.getString("ImagePreview_message_image_size"), new Integer(rc.width), new Integer(rc.height))); //$NON-NLS-1$
            }
        }
        catch ( SWTException ex ) {
            // An SWT load failure blanks the canvas and empties the description instead of
            // propagating the exception.
            imageCanvas.clearImage();
            setContentDescription("");
            ((OpenImageEditorAction)openAction).setFile(imgFile);
        }
        
    }
    
    /**
     * Same steps as the IFile overload, but loads from the absolute path of a file that may lie
     * outside the workspace.
     */
    public void updatePreviewImage( File imgFile ) {
        if (imgFile == null)
            return;
        try {
            this.imgFile = imgFile;
            ((OpenImageEditorAction)openAction).setFile(imgFile);
            
            
            imageCanvas.loadImage(imgFile.getAbsolutePath());
            Image image = imageCanvas.getSourceImage();
            if (image == null) {
                setContentDescription(null);
            } else {
                Rectangle rc = image.getBounds();
                setContentDescription(MessageFormat.format(Messages.getString("ImagePreview_message_image_size"), new Integer(rc.width), new Integer(rc.height))); //$NON-NLS-1$
            }
        }
        catch ( SWTException ex ) {
            imageCanvas.clearImage();
            setContentDescription("");
            ((OpenImageEditorAction)openAction).setFile(imgFile);
        }
    }
    
    /**
     * Returns an IFile or a java.io.File depending on which overload ran last, so callers must
     * test the type.
     */
    public Object getImgFile() {
        return this.imgFile;
    }
    
    /**
     * Direct palette with red in bits 16-23, green in 8-15 and blue in 0-7, matching the ARGB ints
     * from BufferedImage.getRGB, whose top alpha byte these masks ignore.
     */
    private static final PaletteData PALETTE_DATA = 
    	new PaletteData(0xFF0000, 0xFF00, 0xFF);

    /**
     * Copies an AWT image into 24-bit SWT ImageData one row at a time: getRGB returns default ARGB
     * ints for the row, and setPixels stores them. When the image has an alpha raster, its
     * single-band samples go into the SWT alpha channel. For example, pixels 0x80FF0000 and
     * 0xFF00FF00 become red and green with alphas 128 and 255.
     */
    public static ImageData convert(java.awt.image.BufferedImage bufferedImage) {
    	ImageData imageData = new ImageData(
    		bufferedImage.getWidth(), bufferedImage.getHeight(), 24,
    		PALETTE_DATA);
    	// Each getRGB call reads a single row, so this stride only spaces rows inside the result
    	// array and does not affect the one row read.
    	int scanlineStride = (((bufferedImage.getWidth() * 3) + 3) * 4) / 4; 
        WritableRaster alphaRaster = bufferedImage.getAlphaRaster();
        // Reused for every row; it holds one byte per column, and the cast keeps the low 8 bits of
        // each sample, which covers 0-255 for 8-bit alpha.
        byte[] alphaData = new byte[bufferedImage.getWidth()];
        for (int y = 0, height = bufferedImage.getHeight(); y < height; y++) {
        	int[] rgb = bufferedImage.getRGB(0, y, 
        		bufferedImage.getWidth(), 1, null, 0, scanlineStride);                   
            imageData.setPixels(0, y, bufferedImage.getWidth(), rgb, 0);
            if (alphaRaster != null) {
                int[] alpha = alphaRaster.getPixels(0, y, bufferedImage.getWidth(), 1, (int[])null);
                for (int i = 0; i < bufferedImage.getWidth(); i++) {
                    alphaData[i] = (byte)alpha[i];
                }
                imageData.setAlphas(0, y, bufferedImage.getWidth(), alphaData, 0);
            }
        }
        return imageData;
    }    
    
    
    /**
     * Constant for the linked option
     */
    private static final String VIEW_LINK = "view.link"; //$NON-NLS-1$

    /**
     * the linked state
     */
    private boolean linked = false;
    
    /**
     * Indicate whether the image preview is linked with the image editor.
     * @return boolean
     */
    public boolean isLinked() {
        return linked;
    }
    /**
     * Specify whether the image preview is linked or not and store the
     * state in the plugin preferences. If linked, images selected in the
     * image editor are shown in the preview.
     * 
     * @param _linked A boolean value indicating the linked state.
     */
    public void setLinked(boolean _linked) {
        // The preference is saved immediately, so the state persists and is read back by the
        // constructor of the next view instance.
        linked = _linked;
        ImageViewerPlugin.getDefault().getPreferenceStore().setValue( VIEW_LINK, _linked );
        ImageViewerPlugin.getDefault().savePluginPreferences();
    }    
    
}
