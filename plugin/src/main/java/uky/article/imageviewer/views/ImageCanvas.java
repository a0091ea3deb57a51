/*
 * Holds one SWT image and paints it unscaled at the origin. Loading, setting and clearing all go
 * through setSourceImage, which disposes the previous image and asks for a repaint. Disposing the
 * canvas clears it, so the last image is released too.
 */
package uky.article.imageviewer.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Canvas that paints one source image at its top left corner and disposes the image it replaces.
 */
public class ImageCanvas extends Canvas {

    private Image sourceImage;

    public ImageCanvas(Composite parent) {
        super(parent, SWT.NONE);
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                if (sourceImage != null) {
                    e.gc.drawImage(sourceImage, 0, 0);
                }
            }
        });
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                clearImage();
            }
        });
    }

    /**
     * @throws org.eclipse.swt.SWTException if the file can't be read or is no image
     */
    public void loadImage(String path) {
        // A read failure throws before setSourceImage is reached, so the image shown until then
        // stays.
        setImageData(new ImageData(path));
    }

    public void setImageData(ImageData data) {
        setSourceImage(new Image(getDisplay(), data));
    }

    public void clearImage() {
        setSourceImage(null);
    }

    /**
     * The canvas owns the returned image; callers must not dispose it, since the next replacement
     * or the canvas's disposal does.
     */
    public Image getSourceImage() {
        return sourceImage;
    }

    private void setSourceImage(Image image) {
        if (sourceImage != null) {
            sourceImage.dispose();
        }
        // Assigned only after the dispose, so once this returns the field never points at a
        // disposed image.
        sourceImage = image;
        redraw();
    }
}
