package com.privavik.eclipse.core.util;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PartInitException;

import uky.article.imageviewer.ImageViewerPlugin;

public class EditorUtil {

    /**
     * Opens the input in the given editor on the active page; a failure is logged, not thrown.
     */
    public static void openEditor(IEditorInput input, String editorId) {
        try {
            // Needs an active workbench window and page; nothing here checks for them.
            Util.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(input, editorId);
        } catch (PartInitException e) {
            ImageViewerPlugin.getDefault().log(IStatus.ERROR, e.getMessage(), e);
        }
    }
}
