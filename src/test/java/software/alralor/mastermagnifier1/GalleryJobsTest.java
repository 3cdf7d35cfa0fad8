package software.alralor.mastermagnifier1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The gallery and picture jobs, J14-J17, on picture files written into the app's folder. */
public class GalleryJobsTest extends AppTest {

    private static final String[] NEWEST_FIRST = {"c.jpg", "B.png", "a.jpg"};

    private void write(String... names) throws IOException {
        dir().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        for (String name : names)
            try (FileOutputStream out = new FileOutputStream(new File(dir(), name))) {
                bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            }
    }

    /** Starts with the three pictures and the two files of the app's own, and opens the gallery. */
    private void openGallery() throws Exception {
        write("a.jpg", "B.png", "c.jpg", "last_shared_image.jpg", "last_freezed_image.jpg");
        start();
        surface();
        click(R.id.show_controls);
        click(R.id.to_grid);
        waitForThumbnails();
    }

    private void waitForThumbnails() throws InterruptedException {
        for (int n = 0; n < 250 && !tilesNamed(); n++) {
            Thread.sleep(20);
            idle(10);
        }
        assertTrue(tilesNamed());
    }

    private boolean tilesNamed() {
        for (int n = 0; n < main.gridView.getChildCount(); n++)
            if (!(main.gridView.getChildAt(n).getTag() instanceof String)) return false;
        return main.gridView.getChildCount() == main.imageAdapter.getCount();
    }

    private String[] tiles() {
        String[] names = new String[main.gridView.getChildCount()];
        for (int n = 0; n < names.length; n++) names[n] = (String) main.gridView.getChildAt(n).getTag();
        return names;
    }

    private void tap(int position) {
        main.gridView.performItemClick(main.gridView.getChildAt(position), position, main.imageAdapter.getItemId(position));
        idle(300);
    }

    private String filename() {
        return ((TextView) main.findViewById(R.id.filename)).getText().toString();
    }

    @Test
    public void j14_galleryListsThePicturesNewestNameFirst() throws Exception {
        openGallery();
        assertTrue(shown(R.id.gallery));
        assertFalse(shadowOf(main.camera).isPreviewing());
        assertArrayEquals(NEWEST_FIRST, tiles());
        click(R.id.to_camera_from_grid);
        assertFalse(shown(R.id.gallery));
        assertTrue(shadowOf(main.camera).isPreviewing());
        click(R.id.to_grid);
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(shown(R.id.gallery));
        assertTrue(shadowOf(main.camera).isPreviewing());
    }

    @Test
    public void j15_trashMarksThenDeletesATile() throws Exception {
        openGallery();
        click(R.id.trash);
        tap(0);
        assertEquals("c.jpg", main.previousName);
        tap(1);
        assertEquals("B.png", main.previousName);
        tap(1);
        waitForThumbnails();
        assertFalse(new File(dir(), "B.png").exists());
        assertArrayEquals(new String[] {"c.jpg", "a.jpg"}, tiles());
        assertNull(main.previousName);
        tap(0);
        click(R.id.trash);
        assertNull(main.previousName);
        assertTrue(new File(dir(), "c.jpg").exists());
    }

    @Test
    public void j16_aTappedPictureFillsTheSceneAndSlidesToItsNeighbours() throws Exception {
        openGallery();
        tap(0);
        flushGl();
        assertFalse(shown(R.id.gallery));
        assertEquals("c.jpg", filename());
        assertEquals(0, main.scene.renderer.isCamera);
        assertTrue(main.findViewById(R.id.forward).isEnabled());
        assertFalse(main.findViewById(R.id.backward).isEnabled());
        for (String name : new String[] {"B.png", "a.jpg"}) {
            click(R.id.forward);
            idle(300);
            flushGl();
            assertEquals(name, filename());
        }
        assertFalse(main.findViewById(R.id.forward).isEnabled());
        click(R.id.backward);
        idle(300);
        assertEquals("B.png", filename());
        assertTrue(main.findViewById(R.id.forward).isEnabled() && main.findViewById(R.id.backward).isEnabled());
        press(KeyEvent.KEYCODE_BACK);
        flushGl();
        assertFalse(main.picture);
        assertEquals(1, main.scene.renderer.isCamera);
        assertFalse(main.isFinishing());
    }

    @Test
    public void j17_deletingTheShownPictureShowsItsNeighbour() throws Exception {
        openGallery();
        tap(1);
        flushGl();
        click(R.id.trash_can);
        assertTrue(shown(R.id.delete));
        touchScene(MotionEvent.ACTION_UP, 10, 10);
        assertFalse(main.trash_can);
        idle(300);
        assertFalse(shown(R.id.delete));

        String[] left = {"a.jpg", "c.jpg"};
        for (String next : left) {
            click(R.id.trash_can);
            click(R.id.delete);
            idle(300);
            flushGl();
            idle(300);
            assertEquals(next, filename());
        }
        assertFalse(new File(dir(), "B.png").exists() || new File(dir(), "a.jpg").exists());
        assertFalse(main.findViewById(R.id.forward).isEnabled() || main.findViewById(R.id.backward).isEnabled());
        click(R.id.trash_can);
        click(R.id.delete);
        idle(300);
        assertFalse(main.picture);
        assertTrue(shown(R.id.freeze));
        assertTrue(shadowOf(main.camera).isPreviewing());
        assertEquals(0, main.imageAdapter.getCount());
    }

    // The rules the gallery rests on.

    @Test
    public void aReusedTileKeepsItsCachedPictureWhenAnEarlierDecodeEnds() throws Exception {
        write("a.jpg", "b.jpg");
        start();
        main.imageAdapter.bitmapCache.evictAll();
        PictureView tile = (PictureView) main.imageAdapter.getView(0, null, main.gridView);
        AsyncTask<?, ?, ?> decode = (AsyncTask<?, ?, ?>) tile.getTag();
        main.imageAdapter.bitmapCache.put("a.jpg", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        main.imageAdapter.getView(1, tile, main.gridView);
        for (int n = 0; n < 250 && decode.getStatus() != AsyncTask.Status.FINISHED; n++) {
            Thread.sleep(20);
            idle(10);
        }
        assertEquals(AsyncTask.Status.FINISHED, decode.getStatus());
        assertEquals("a.jpg", tile.getTag());
    }

    @Test
    public void adapterTakesPicturesByNameAndLeavesTheAppsOwnFilesOut() throws Exception {
        write("x.JPG", "y.jpg.old", "z.png", "notes.txt", "last_shared_image.png", "old last_freezed_image.jpg");
        start();
        assertArrayEquals(new String[] {"z.png", "y.jpg.old"}, main.imageAdapter.fileNames);
    }

    @Test
    public void adapterSortsIgnoringCaseAndKeepsIdsAcrossARescan() throws Exception {
        write("b.jpg", "A.jpg", "C.jpg");
        start();
        assertArrayEquals(new String[] {"C.jpg", "b.jpg", "A.jpg"}, main.imageAdapter.fileNames);
        long id = main.imageAdapter.getItemId(2);
        new File(dir(), "b.jpg").delete();
        main.update();
        assertEquals("A.jpg", main.imageAdapter.getItem(1));
        assertEquals(id, main.imageAdapter.getItemId(1));
        new File(dir(), "A.jpg").delete();
        new File(dir(), "C.jpg").delete();
        main.update();
        assertEquals(0, main.imageAdapter.getItemId(0));
    }
}
