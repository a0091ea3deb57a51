/*
 * Stand-in for the image editor of the maker's image editor plug-in, which can't be had here. It
 * opens an IPathEditorInput, reads the image file with ImageIO and offers the BufferedImage as its
 * site's selection, which the linked Image Preview shows; its control shows the file's name.
 */
package com.privavik.eclipse.imageeditor.editor;

import java.io.IOException;

import javax.imageio.ImageIO;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

public class ImageEditor extends EditorPart {

    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        setSite(site);
        setInput(input);
        final ISelection image;
        try {
            image = new StructuredSelection(ImageIO.read(((IPathEditorInput) input).getPath().toFile()));
        } catch (IOException e) {
            throw new PartInitException(e.getMessage());
        }
        site.setSelectionProvider(new ISelectionProvider() {
            public ISelection getSelection() {
                return image;
            }
            public void setSelection(ISelection selection) {
            }
            public void addSelectionChangedListener(ISelectionChangedListener listener) {
            }
            public void removeSelectionChangedListener(ISelectionChangedListener listener) {
            }
        });
    }

    public void createPartControl(Composite parent) {
        new Label(parent, SWT.NONE).setText(getEditorInput().getName());
    }

    public void setFocus() {
    }

    public void doSave(IProgressMonitor monitor) {
    }

    public void doSaveAs() {
    }

    public boolean isDirty() {
        return false;
    }

    public boolean isSaveAsAllowed() {
        return false;
    }
}
