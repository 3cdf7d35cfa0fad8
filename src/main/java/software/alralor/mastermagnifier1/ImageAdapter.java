/*
 * Shows the .jpg and .png files of the PhysicsSoftware/Magnifier folder on external storage as
 * square thumbnails in an adapter-backed view. The constructor creates the folder, sizes each cell
 * from the screen width and registers an observer, so every notifyDataSetChanged rescans and
 * re-sorts the names. getView reuses a PictureView when its tag already names the file; otherwise
 * fixView shows a cached bitmap or starts a BitmapWorker, which decodes off the UI thread, fills
 * the shared LruCache and sets the image. A view's tag holds either the shown file name or the
 * worker still loading it.
 */
package software.alralor.mastermagnifier1;

import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ImageAdapter extends BaseAdapter {
    String pathToDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() +
            File.separator +
            "PhysicsSoftware" +
            File.separator +
            "Magnifier";
    File dir = new File(pathToDirectory);
    String[] fileNames;
    Filter filter = new Filter();
    long[] id;
    long id0 = 0;
    int numberOfFiles = 0;
    /**
     * Cache budget in kilobytes, one eighth of the maximum heap: with a 256 MB heap, 262144 KB / 8
     * = 32768 KB of thumbnails.
     */
    int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
    LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // The cache size will be measured in kilobytes rather than number of items.
            return bitmap.getByteCount() / 1024;
        }
    };
    int imageWidth;
    ViewGroup.LayoutParams params;
    public ImageAdapter() {
        super();
        dir.mkdirs();
        // Each cell is a third of 0.9777778 of the screen width; a 1080 px screen gives round(1080
        // * 0.9777778 / 3) = 352 px square cells.
        imageWidth = Math.round(Utils.main.metrics.widthPixels*0.9777778f/3);
        params = new ViewGroup.LayoutParams(imageWidth,imageWidth);
        registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                initFiles();
            }
        });
        initFiles();
    }
    // implement FilenameFilter class in Filter class
    private class Filter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            // These are substring tests, so a name is kept if ".jpg" or ".png" appears anywhere in
            // it, and dropped if it contains either of the two excluded markers.
            return !name.contains("last_shared_image") && !name.contains("last_freezed_image") && (name.contains(".jpg")||name.contains(".png"));
        }
    }
    public void initFiles(){
        // File.list returns null when the folder cannot be listed; sortFileNames and the count
        // below both treat null as zero files.
        fileNames = dir.list(filter);
        sortFileNames();
        numberOfFiles = fileNames != null ? fileNames.length : 0;
        id = new long[numberOfFiles];
        for (int n=0; n<numberOfFiles; n++){
            File file = new File(fileNames[n]);
            // The id is the hash of a File built from the bare name, so the same name gets the
            // same id on every rescan, which is what hasStableIds reports.
            id[n] = file.hashCode();
        }
    }
    public int getCount() {

        return numberOfFiles;
    }

    public Object getItem(int pos) {

        return fileNames[pos];
    }

    public long getItemId(int position) {
        // An empty folder yields id 0 here instead of indexing the empty id array.
        return numberOfFiles < 1 ? 0 :  id[position];
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        final String fn = fileNames[pos];
        PictureView iv;
        if (view != null) {
            iv =(PictureView) view;
            // A String tag equal to this position's name means the view already shows that bitmap,
            // so only its number changes; any other tag means it must be rebound.
            if (fn.equals(iv.getTag())) iv.setNumber(pos);
            else fixView(iv, fn, pos);
            iv.clearAnimation();
        } else {
            iv = new PictureView(Utils.main);
            iv.setLayoutParams(params);
            fixView(iv, fn, pos);
        }
        return iv;
    }
    public void fixView(PictureView iv, String fn, int pos){
            iv.setNumber(pos);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setAdjustViewBounds(false);
            final Bitmap bitmap = bitmapCache.get(fn);
            // A tag that is not a String is a worker still decoding some other file; cancelling it
            // keeps its onPostExecute from running and painting the wrong image onto this reused
            // view.
            if (iv.getTag() != null && iv.getTag().getClass() != String.class) ((BitmapWorker) iv.getTag()).cancel(true);
            if (bitmap==null) {
                BitmapWorker worker = new BitmapWorker(iv);
                // The old image is cleared so the recycled cell stays blank until the worker
                // delivers.
                iv.setImageBitmap(null);
                iv.setTag(worker);
                worker.execute(fn);
            } else {
                iv.setImageBitmap(bitmap);
                iv.setTag(fn);
            }

    }
    public void delete(PictureView iv){
        // Expects the view's tag to be the file name, which is only the case once its bitmap has
        // been shown.
        String fn = iv.getTag().toString();
        String pathTofile = pathToDirectory + File.separator + fn;
        File file = new File(pathTofile);
        file.delete();
        iv.setImageBitmap(null);
        iv.setTag(null);
        iv.clearAnimation();
        // Fires the observer registered in the constructor, which re-lists the folder so the
        // deleted file drops out of the count.
        notifyDataSetChanged();
    }
    public Bitmap getBitmap(int position){
        return getBitmap(fileNames[position]);
    }
    public Bitmap getBitmap(String fn){
        String pathTofile = pathToDirectory + File.separator + fn;
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first pass reads only the image size into options without allocating pixels.
        BitmapFactory.decodeFile(pathTofile, options);
        // Sample size keeps the decode small relative to the cell: a 3000 px tall image in a 352
        // px cell gives 3000 * 4 / 352 = 34, which the decoder treats as a power of two, 32.
        options.inSampleSize = Math.max(1, options.outHeight * 4 / imageWidth);
        options.inJustDecodeBounds = false;
        try {
            bitmap = BitmapFactory.decodeFile(pathTofile, options);
        } catch (OutOfMemoryError e) {
            bitmap = null;
        }
        return bitmap;
    }
    public Bitmap getFullBitmap(int position){
        return getFullBitmap(fileNames[position]);
    }
    public Bitmap getFullBitmap(String fn){
        String pathTofile = pathToDirectory + File.separator + fn;
        Bitmap bitmap;
        try {
            // Decodes at full resolution, then returns a copy rotated 90 degrees with filtering.
            bitmap = BitmapFactory.decodeFile(pathTofile);
            if (bitmap == null) return null;
            Matrix matrix = new Matrix();
                matrix.setRotate(90);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            bitmap = null;
        }
        return bitmap;
    }
    public void sortFileNames(){
        ArrayList<String> fns = new ArrayList<String>();
        // Copies the names into a list, sorts them in reverse case-insensitive order and writes
        // them back in place; "b.jpg", "A.png", "c.png" become "c.png", "b.jpg", "A.png".
        int N = fileNames != null ? fileNames.length:0;
        for (int n=0; n<N; n++) fns.add(fileNames[n]);
        Collections.sort(fns, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o2.compareToIgnoreCase(o1);
            }
        });
        for (int n=0; n<N; n++) fileNames[n] = fns.get(n);
    }
    /*
        AsyncTask Bitmap decoder for proper scaling of image (specifically takes a
        fixed width and does what's needed to scale the image height before storing it in
        memory.  Once the image is decoded asynchronously, it's stored in the bitmap cache.
     */
    class BitmapWorker extends AsyncTask<String, Void, NameBitmap> {

        private final WeakReference<PictureView> imageViewReference;

        public BitmapWorker(PictureView iv) {
            // keep a weak reference to avoid creating a hard link
            // to the ImageView which could stop it from being GC'd
            // (for example, if a user navigates away from the page)
            imageViewReference = new WeakReference<PictureView>(iv);
        }
        protected NameBitmap doInBackground(String... fns) {
            Bitmap bitmap = ImageAdapter.this.getBitmap(fns[0]);
            if (bitmap==null) return null;
            else {
                // Only stored when absent, so a second worker for the same name does not replace
                // the entry already cached.
                if (ImageAdapter.this.bitmapCache.get(fns[0])==null) ImageAdapter.this.bitmapCache.put(fns[0], bitmap);
                return new NameBitmap(fns[0],bitmap);
            }
        }

        protected void onPostExecute(NameBitmap namedBitmap) {
            // A null result means the decode failed; the view then keeps its blank image and its
            // worker tag.
            if (imageViewReference!=null&&namedBitmap!=null) {
                // The view may have been collected since the task started, in which case nothing
                // is set.
                PictureView  iv = imageViewReference.get();
                if (iv != null) {
                    iv.setImageBitmap(namedBitmap.bitmap);
                    // Replacing the worker tag with the name marks the view as loaded for
                    // getView's equality check and for delete.
                    iv.setTag(namedBitmap.name);
                }
            }
        }
    }
    /**
     * Pairs a decoded bitmap with its file name so onPostExecute can tag the view with the name it
     * shows.
     */
    private class NameBitmap{

        String name;
        Bitmap bitmap;

        public NameBitmap(String name, Bitmap bitmap) {
            super();
            this.name = name;
            this.bitmap = bitmap;
        }
    }
}
