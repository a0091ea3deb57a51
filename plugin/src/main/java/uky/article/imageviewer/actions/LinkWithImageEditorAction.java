/*
 * Check-box action that mirrors the preview's linked state: it takes its first check mark from the
 * view and hands each later check state back to the view.
 */
package uky.article.imageviewer.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

import uky.article.imageviewer.ImageViewerPlugin;

import com.privavik.eclipse.web.imagepreviewer.ImagePreview;

/**
 * Toolbar toggle for whether the preview is linked with the image editor.
 */
public class LinkWithImageEditorAction extends Action {

    private final ImagePreview view;

    public LinkWithImageEditorAction(ImagePreview view) {
        super("Link with Image Editor", IAction.AS_CHECK_BOX); //$NON-NLS-1$
        this.view = view;
        setImageDescriptor(ImageViewerPlugin.getDefault().getImageDescriptor(ImageViewerPlugin.SYNCED_IMAGE_FILE));
        setChecked(view.isLinked());
    }

    public void run() {
        // By the time run is called the check box has already flipped, so isChecked gives the new
        // state.
        view.setLinked(isChecked());
    }
}
