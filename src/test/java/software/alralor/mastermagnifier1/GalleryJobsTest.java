/*
 * Writes small bitmaps into the picture folder before start, so the adapter finds them when the
 * activity scans, and then drives the gallery grid and the full-scene picture view. Tiles decode
 * in the background, so waitForThumbnails polls, sleeping and idling the main looper, until the
 * tiles on the grid carry their file names as tags. tap() clicks a tile by its adapter position
 * and idles for what the tap starts. The last tests check the adapter itself: its decode cache,
 * which files it takes, its order and its ids.
 */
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
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The gallery and picture jobs, on picture files written into the app's folder. */
public class GalleryJobsTest extends AppTest {

    /**
     * Adapter order for a, B and c: names sorted descending with case ignored, so c.jpg comes
     * before B.png.
     */
    private static final String[] NEWEST_FIRST = {"c.jpg", "B.png", "a.jpg"};

    private void write(String... names) throws IOException {
        // A blank bitmap 8 wide and 6 high; only its size and format matter to these tests.
        write(Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888), names);
    }

    private void write(Bitmap bitmap, String... names) throws IOException {
        // The folder may not exist yet, and the output streams below need it.
        dir().mkdirs();
        for (String name : names)
            try (FileOutputStream out = new FileOutputStream(new File(dir(), name))) {
                // The suffix picks the encoding: PNG for .png, and JPEG at quality 90 for every
                // other name, including names the adapter should skip.
                bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            }
    }

    /** Starts with the three pictures and the two files of the app's own, and opens the gallery. */
    private void openGallery() throws Exception {
        // The last two are the app's own files and must not show as tiles, which leaves the three
        // of NEWEST_FIRST.
        write("a.jpg", "B.png", "c.jpg", "last_shared_image.jpg", "last_freezed_image.jpg");
        openGallery(true);
    }

    private void openGallery(boolean all) throws Exception {
        start();
        surface();
        click(R.id.show_controls);
        click(R.id.to_grid);
        waitForThumbnails(all);
    }

    /** Thirty pictures, more than the grid shows at once, named p10.jpg to p39.jpg. */
    private String[] many() throws IOException {
        String[] names = new String[30];
        // Index n holds p(39-n), so the array is already in the adapter's descending order and
        // names[n] is the tile at position n: names[0] is p39.jpg and names[29] is p10.jpg.
        for (int n = 0; n < names.length; n++) names[n] = "p" + (39 - n) + ".jpg";
        write(names);
        return names;
    }

    private void waitForThumbnails() throws InterruptedException {
        waitForThumbnails(true);
    }

    /** Waits until the tiles shown carry their names, and with all, until each file has a tile. */
    private void waitForThumbnails(boolean all) throws InterruptedException {
        // Up to 250 rounds of a 20 ms sleep plus a 10 ms looper idle, about 7.5 s, so the
        // background decodes have time to post back.
        for (int n = 0; n < 250 && !tilesNamed(all); n++) {
            Thread.sleep(20);
            idle(10);
        }
        assertTrue(tilesNamed(all));
    }

    private boolean tilesNamed(boolean all) {
        for (int n = 0; n < main.gridView.getChildCount(); n++)
            if (!(main.gridView.getChildAt(n).getTag() instanceof String)) return false;
        // Without all, one named tile is enough, for a grid that shows only part of a long list.
        return main.gridView.getChildCount() == main.imageAdapter.getCount() || !all && main.gridView.getChildCount() > 0;
    }

    private String[] tiles() {
        String[] names = new String[main.gridView.getChildCount()];
        for (int n = 0; n < names.length; n++) names[n] = (String) main.gridView.getChildAt(n).getTag();
        return names;
    }

    private void tap(int position) {
        // The grid holds views only for the visible tiles, so the child index is the position
        // minus the first visible position.
        View tile = main.gridView.getChildAt(position - main.gridView.getFirstVisiblePosition());
        main.gridView.performItemClick(tile, position, main.imageAdapter.getItemId(position));
        // Idles 300 ms so that what the tap starts can finish.
        idle(300);
    }

    private String filename() {
        return ((TextView) main.findViewById(R.id.filename)).getText().toString();
    }

    @Test
    public void galleryListsThePicturesNewestNameFirst() throws Exception {
        openGallery();
        assertTrue(shown(R.id.gallery));
        assertFalse(shadowOf(main.camera).isPreviewing());
        // Opening the gallery stops the preview; both its camera button and back leave it and
        // restart the preview.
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
    public void trashMarksThenDeletesATile() throws Exception {
        openGallery();
        // In trash mode a tap marks a tile, a tap on another tile moves the mark, and a second tap
        // on the marked tile deletes its file.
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
        // Leaving trash mode with a tile marked clears the mark and deletes nothing.
        tap(0);
        click(R.id.trash);
        assertNull(main.previousName);
        assertTrue(new File(dir(), "c.jpg").exists());
    }

    @Test
    public void aMarkTakenOffTheGridByScrollingMovesToTheNextTappedTile() throws Exception {
        String[] names = many();
        openGallery(false);
        click(R.id.trash);
        tap(0);
        // Scrolling to the end takes tile 0, which holds the mark, off the grid; the next tap
        // still moves the mark, and leaving trash mode keeps all 30 files.
        main.gridView.setSelection(29);
        idle(10);
        waitForThumbnails(false);
        assertTrue(main.gridView.getFirstVisiblePosition() > 0);
        tap(29);
        assertEquals(names[29], main.previousName);
        click(R.id.trash);
        assertNull(main.previousName);
        assertEquals(30, dir().list().length);
    }

    @Test
    public void aTappedPictureFillsTheSceneAndSlidesToItsNeighbours() throws Exception {
        openGallery();
        // The first tile, c.jpg, fills the scene in place of the camera, with isCamera 0; at the
        // first picture only forward is enabled.
        tap(0);
        flushGl();
        assertFalse(shown(R.id.gallery));
        assertEquals("c.jpg", filename());
        assertEquals(0, main.scene.renderer.isCamera);
        assertTrue(main.findViewById(R.id.forward).isEnabled());
        assertFalse(main.findViewById(R.id.backward).isEnabled());
        // Forward steps down the adapter's order to B.png and then a.jpg, after which forward is
        // disabled; backward returns to B.png with both arrows enabled.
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
        // Back from a picture returns to the camera view without ending the activity.
        press(KeyEvent.KEYCODE_BACK);
        flushGl();
        assertFalse(main.picture);
        assertEquals(1, main.scene.renderer.isCamera);
        assertFalse(main.isFinishing());
    }

    @Test
    public void aSlideToAPictureOfAnotherSizeFitsTheNewPicture() throws Exception {
        write("a.jpg");
        // b.jpg sorts first; it is 4 by 10, and shown turned a quarter its height in the renderer
        // is 4, its width.
        write(Bitmap.createBitmap(4, 10, Bitmap.Config.ARGB_8888), "b.jpg");
        openGallery(true);
        tap(0);
        flushGl();
        assertEquals(4, main.scene.renderer.sourceHeight);
        // The slide to a.jpg must refit the source size rather than keep b.jpg's.
        click(R.id.forward);
        idle(300);
        flushGl();
        assertEquals("a.jpg", filename());
        // Shown turned a quarter, the 8x6 picture is 6 wide and 8 high.
        assertEquals(6, main.scene.renderer.sourceWidth);
        assertEquals(8, main.scene.renderer.sourceHeight);
    }

    @Test
    public void deletingTheShownPictureShowsItsNeighbour() throws Exception {
        openGallery();
        // Position 1 is B.png; the trash can shows the delete button, and a touch on the scene
        // cancels it, after which the button is gone within 300 ms.
        tap(1);
        flushGl();
        click(R.id.trash_can);
        assertTrue(shown(R.id.delete));
        touchScene(MotionEvent.ACTION_UP, 10, 10);
        assertFalse(main.trash_can);
        idle(300);
        assertFalse(shown(R.id.delete));

        String[] left = {"a.jpg", "c.jpg"};
        // Deleting B.png shows its next neighbour, a.jpg; deleting a.jpg, now the last, shows
        // c.jpg before it, which leaves one picture with both arrows disabled.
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
        // Deleting the only picture returns to the live camera with an empty adapter.
        click(R.id.trash_can);
        click(R.id.delete);
        idle(300);
        assertFalse(main.picture);
        assertTrue(shown(R.id.freeze));
        assertTrue(shadowOf(main.camera).isPreviewing());
        assertEquals(0, main.imageAdapter.getCount());
    }

    @Test
    public void aPictureWhoseTileIsOffTheGridIsDeleted() throws Exception {
        String[] names = many();
        openGallery(false);
        tap(0);
        flushGl();
        // Steps forward until the shown picture's tile lies past the grid's last visible one.
        while (main.lastPosition <= main.gridView.getLastVisiblePosition()) {
            click(R.id.forward);
            idle(300);
            flushGl();
        }
        int shown = main.lastPosition;
        assertEquals(names[shown], filename());
        click(R.id.trash_can);
        click(R.id.delete);
        idle(300);
        flushGl();
        idle(300);
        assertFalse(new File(dir(), names[shown]).exists());
        // The count falls to 29, the position stays, and the file that moved into it, names[shown
        // + 1], is shown.
        assertEquals(29, main.imageAdapter.getCount());
        assertEquals(shown, main.lastPosition);
        assertEquals(names[shown + 1], filename());
    }

    // The rules the gallery rests on.

    @Test
    public void aReusedTileKeepsItsCachedPictureWhenAnEarlierDecodeEnds() throws Exception {
        write("a.jpg", "b.jpg");
        start();
        // The cache is emptied, so getView for position 0 starts a background decode, which it
        // holds as the tile's tag.
        main.imageAdapter.bitmapCache.evictAll();
        PictureView tile = (PictureView) main.imageAdapter.getView(0, null, main.gridView);
        AsyncTask<?, ?, ?> decode = (AsyncTask<?, ?, ?>) tile.getTag();
        // Position 1, a.jpg, is then cached, so reusing the tile for it tags it with the name at
        // once; the earlier decode, for b.jpg, must not overwrite that tag when it ends.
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
        // Expected: x.JPG is out with its upper-case suffix, y.jpg.old and z.png are in, notes.txt
        // is out, and the names holding the app's own file names are out even with other text or
        // suffixes.
        write("x.JPG", "y.jpg.old", "z.png", "notes.txt", "last_shared_image.png", "old last_freezed_image.jpg");
        start();
        assertArrayEquals(new String[] {"z.png", "y.jpg.old"}, main.imageAdapter.fileNames);
    }

    @Test
    public void adapterSortsIgnoringCaseAndKeepsIdsAcrossARescan() throws Exception {
        // Sorted descending with case ignored, C, b, A; A.jpg keeps its id when a rescan after
        // b.jpg's deletion moves it from 2 to 1, and an emptied adapter gives id 0 for position 0.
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
