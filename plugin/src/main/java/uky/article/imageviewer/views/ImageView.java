package uky.article.imageviewer.views;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * View holding an image canvas; subclasses decide which image it shows.
 */
public abstract class ImageView extends ViewPart {

    /**
     * Null until createPartControl runs, so setFocus and subclasses must not use it before then.
     */
    protected ImageCanvas imageCanvas;

    public void createPartControl(Composite parent) {
        imageCanvas = new ImageCanvas(parent);
    }

    public void setFocus() {
        imageCanvas.setFocus();
    }
}
