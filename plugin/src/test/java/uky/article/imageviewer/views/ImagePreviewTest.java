/*
 * Exercises the image preview view inside the running workbench. Each test starts with all editors
 * closed, the view shown, and an images project holding two readable 3 x 2 PNG files and one file
 * that isn't an image. Most tests feed selections straight to the view's selectionChanged. They
 * then check the canvas's source image, the content description, the open action and the link
 * toggle, for unlinked previews of workspace and local files and for linked previews of the image
 * editor's image.
 */
package uky.article.imageviewer.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aptana.ide.core.ui.io.file.LocalFile;
import com.privavik.eclipse.web.imagepreviewer.ImagePreview;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.editors.text.JavaFileEditorInput;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.views.navigator.ResourceNavigator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import uky.article.imageviewer.EclipseRunner;
import uky.article.imageviewer.ImageViewerPlugin;
import uky.article.imageviewer.Messages;

@RunWith(EclipseRunner.class)
public class ImagePreviewTest {

    private static final String EDITOR_ID = "com.privavik.eclipse.imageeditor.editor.ImageEditor";

    private IWorkbenchPage page;
    private ImagePreview view;
    private IProject project;

    @Before
    public void openViewOnImagesProject() throws Exception {
        page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        // Closing editors first stops an editor left by an earlier test from feeding the linked
        // preview or being taken as the active editor.
        page.closeAllEditors(false);
        view = (ImagePreview) page.showView(ImagePreview.ID);
        project = ResourcesPlugin.getWorkspace().getRoot().getProject("images");
        // The project persists in the workspace between tests, so its files are created only the
        // first time.
        if (!project.exists()) {
            project.create(null);
            project.open(null);
            ImageLoader loader = new ImageLoader();
            // A 3 x 2 direct-colour image with 8-bit red, green and blue masks; its pixels are all
            // zero, and only its size matters to the assertions.
            loader.data = new ImageData[] { new ImageData(3, 2, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF)) };
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            loader.save(png, SWT.IMAGE_PNG);
            project.getFile("a.png").create(new ByteArrayInputStream(png.toByteArray()), true, null);
            project.getFile("Photo.PNG").create(new ByteArrayInputStream(png.toByteArray()), true, null);
            // Has an image extension but unreadable content, to check that a failed load leaves
            // the preview empty.
            project.getFile("bad.png").create(new ByteArrayInputStream("no image".getBytes()), true, null);
        }
    }

    private Image select(Object element) {
        view.selectionChanged(null, new StructuredSelection(element));
        return view.imageCanvas.getSourceImage();
    }

    /**
     * Finds the open action by its id in the view's menu; if the id is missing, the cast gives
     * null and getAction throws.
     */
    private IAction openAction() {
        return ((ActionContributionItem) view.getViewSite().getActionBars().getMenuManager()
                .find("com.privavik.imageeditor.openaction")).getAction();
    }

    /**
     * Hiding and re-showing creates a new view, so its toggle shows the state as read back at
     * creation, not the old view's field.
     */
    private ToolItem reopenedViewsLinkToggle() throws Exception {
        page.hideView(view);
        view = (ImagePreview) page.showView(ImagePreview.ID);
        return ((ToolBarManager) view.getViewSite().getActionBars().getToolBarManager()).getControl().getItem(0);
    }

    @Test
    public void pluginIsCreatedWithTheSyncedIcon() {
        assertNotNull(ImageViewerPlugin.getDefault().getImageRegistry().get(ImageViewerPlugin.SYNCED_IMAGE_FILE));
    }

    @Test
    public void navigatorSelectionOfAnImageShowsIt() throws Exception {
        ResourceNavigator navigator = (ResourceNavigator) page.showView(IPageLayout.ID_RES_NAV);
        // Goes through the navigator instead of select, so the view must react to workbench
        // selections; the upper-case extension checks that matching ignores case.
        navigator.selectReveal(new StructuredSelection(project.getFile("Photo.PNG")));
        assertEquals(new Rectangle(0, 0, 3, 2), view.imageCanvas.getSourceImage().getBounds());
        assertEquals("Image size: 3 x 2", view.getContentDescription());
        assertTrue(openAction().isEnabled());
    }

    @Test
    public void noImageOrOtherSelectionClearsThePreview() {
        // Each case loads a.png first, so a null result proves the preview was cleared rather than
        // never set.
        Object[] others = { project.getFile("bad.png"), project.getFile("notes.txt"), project.getFile("a.jpeg"), project.getFolder("dir"), project };
        for (int i = 0; i < others.length; i++) {
            assertNotNull(select(project.getFile("a.png")));
            assertNull(others[i].toString(), select(others[i]));
        }
    }

    @Test
    public void onlyFiveExtensionsInAnyCaseAreImages() {
        String[] images = { "a.gif", "a.JPG", "a.Png", "a.ico", "a.bmp" };
        for (int i = 0; i < images.length; i++) {
            assertTrue(images[i], view.isSupportedImageFile(project.getFile(images[i])));
        }
        // jpeg, tif, a missing extension and a bare trailing dot are all rejected.
        String[] others = { "a.jpeg", "a.tif", "a", "a." };
        for (int i = 0; i < others.length; i++) {
            assertFalse(others[i], view.isSupportedImageFile(project.getFile(others[i])));
        }
    }

    @Test
    public void localFileIsPreviewedUnlessItIsNoFile() {
        File file = project.getFile("a.png").getLocation().toFile();
        assertEquals(new Rectangle(0, 0, 3, 2), select(new LocalFile(file)).getBounds());
        assertEquals("Image size: 3 x 2", view.getContentDescription());
        // A directory gives no image; a.png is shown again before the missing file so that its
        // null result is again a clearing.
        assertNull(select(new LocalFile(file.getParentFile())));
        select(new LocalFile(file));
        assertNull(select(new LocalFile(new File(file.getParentFile(), "missing.png"))));
    }

    @Test
    public void bufferedImageIsShownOnlyWhileLinked() {
        // 4 x 5 differs from the 3 x 2 files, so the bounds show that the buffered image, not
        // a.png, is displayed.
        BufferedImage image = new BufferedImage(4, 5, BufferedImage.TYPE_INT_ARGB);
        view.setLinked(true);
        select(project.getFile("a.png"));
        assertEquals(new Rectangle(0, 0, 4, 5), select(image).getBounds());
        assertFalse(openAction().isEnabled());
        view.setLinked(false);
        assertNull(select(image));
    }

    @Test
    public void convertKeepsColourAndAlpha() {
        BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
        // ARGB 0x40102030 is alpha 0x40 with colour 0x10, 0x20, 0x30; untouched pixel (0,0) stays
        // at alpha 0, and a TYPE_INT_RGB image converts to alpha 255.
        image.setRGB(1, 1, 0x40102030);
        ImageData data = ImagePreview.convert(image);
        assertEquals(new RGB(0x10, 0x20, 0x30), data.palette.getRGB(data.getPixel(1, 1)));
        assertEquals(0x40, data.getAlpha(1, 1));
        assertEquals(0, data.getAlpha(0, 0));
        assertEquals(255, ImagePreview.convert(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB)).getAlpha(0, 0));
    }

    @Test
    public void missingMessageKeyShowsAsKey() {
        assertEquals("Open with Image Editor", Messages.getString("ImagePreview_Open_with_Image_Editor"));
        // A missing key comes back wrapped in exclamation marks rather than as an exception.
        assertEquals("!missing!", Messages.getString("missing"));
    }

    @Test
    public void linkToggleSetsAndStoresTheLinkedState() throws Exception {
        view.setLinked(false);
        ToolItem toggle = reopenedViewsLinkToggle();
        assertFalse(toggle.getSelection());
        // Setting the selection alone doesn't run the action; the Selection event is what makes
        // the contribution item run it.
        toggle.setSelection(true);
        toggle.notifyListeners(SWT.Selection, new Event());
        assertTrue(view.isLinked());
        File prefs = ResourcesPlugin.getWorkspace().getRoot().getLocation()
                .append(".metadata/.plugins/org.eclipse.core.runtime/.settings/uky.article.imageviewer.prefs").toFile();
        assertTrue(new String(Files.readAllBytes(prefs.toPath())).contains("view.link=true"));
        // A second reopen shows that the stored state is read into the new view and its toggle.
        assertTrue(reopenedViewsLinkToggle().getSelection());
        assertTrue(view.isLinked());
    }

    @Test
    public void openActionOpensThePreviewedFileInTheImageEditor() {
        // missing.png has an image extension but no file, so nothing is previewed and the action
        // is disabled; running it anyway opens no editor.
        select(project.getFile("missing.png"));
        assertFalse(openAction().isEnabled());
        openAction().run();
        assertNull(page.getActiveEditor());
        select(project.getFile("a.png"));
        openAction().run();
        assertEquals(EDITOR_ID, page.getActiveEditor().getSite().getId());
        // Workspace files open through a FileEditorInput, local files through a
        // JavaFileEditorInput on their path.
        assertEquals(project.getFile("a.png"), ((FileEditorInput) page.getActiveEditor().getEditorInput()).getFile());
        File file = project.getFile("a.png").getLocation().toFile();
        select(new LocalFile(file));
        openAction().run();
        assertEquals(EDITOR_ID, page.getActiveEditor().getSite().getId());
        assertEquals(file, ((JavaFileEditorInput) page.getActiveEditor().getEditorInput()).getPath().toFile());
    }

    @Test
    public void linkedPreviewShowsTheImageEditorsImage() throws Exception {
        view.setLinked(true);
        // Selecting the project first clears the preview, so the bounds after opening the editor
        // come from the editor's selection.
        select(project);
        IEditorPart editor = page.openEditor(new FileEditorInput(project.getFile("a.png")), EDITOR_ID);
        assertEquals(new Rectangle(0, 0, 3, 2), view.imageCanvas.getSourceImage().getBounds());
        page.showView(IPageLayout.ID_RES_NAV);
        select(project.getFile("a.png"));
        view.setLinked(false);
        page.activate(editor);
        // Unlinked, the editor's BufferedImage selection clears the preview and replaces the a.png
        // selected before.
        assertNull(view.imageCanvas.getSourceImage());
    }
}
