/*
 * Shows a swipeable gallery in which each page is a PhotoViewerFragment built from three parallel
 * string arrays: asset file names, titles and captions. onCreate builds the pager and its adapter.
 * The adapter keeps weak references to the fragments it hands out, so the caption toggle and the
 * page callbacks can push the shared captionVisible flag into live pages. The current photo can be
 * shared through a content URI or set as wallpaper. Wallpaper is set either by copying the asset
 * to a public file and offering a MediaStore URI in a chooser, or by streaming the asset straight
 * into WallpaperManager. wallpaperPending links that direct route to the receiver that confirms
 * success, and captionVisible survives recreation under the "CaptionState" bundle key.
 */
package com.mivorio.dev421413.app523835;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers itself as the pager's page-change listener, so page moves can refresh captions and the
 * share provider's intent.
 */
public class Gallery71865 extends SherlockFragmentActivity implements ViewPager.OnPageChangeListener {
    /**
     * Id passed to showDialog from the about menu item and matched in onCreateDialog.
     */
    private static final int DIALOG_ABOUT = 0;
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager photoPager;
    int pendingPosition = -1;
    /**
     * Computed once when the activity is constructed. It gates the wallpaper menu item, the
     * context-menu entry and every path in setAsWallpaper.
     */
    private boolean wallpaperSupported = !WallpaperSupport.isUnsupported();
    /**
     * One final instance, so the receiver registered in onCreate is the same object unregistered
     * in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    private ShareHelper shareHelper = null;
    /**
     * Set true just before a direct WallpaperManager.setStream call. The receiver clears it after
     * its toast, and an IOException clears it at once.
     */
    private boolean wallpaperPending = false;
    private boolean _captionsEnabled = true;
    /**
     * Starts as _captionsEnabled. onCreate then replaces it with the saved value when a bundle
     * exists.
     */
    private boolean captionVisible = _captionsEnabled;
    /**
     * Obtained in onCreate and passed to every fragment that getItem creates.
     */
    private CaptionLoader captionLoader = null;
    private static ActionBarHelper actionBarHelper = new ActionBarHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_viewer);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            MenuHelper.setupActionBar(actionBar, true, actionBarHelper.getIcon(this, "list"));
            MenuHelper.setTitle(actionBar, "Cow");
        }

        // On recreation the saved caption state wins, defaulting to shown when the key is missing.
        // A fresh launch uses _captionsEnabled.
        if (savedInstanceState != null) {
            captionVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionVisible = _captionsEnabled;
        }
        captionLoader = CaptionLoader.getInstance(this);
        // Listens for wallpaper-changed broadcasts so the direct wallpaper route can report
        // success. It is paired with unregisterReceiver in onDestroy.
        registerReceiver(wallpaperReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        photoPager = (PhotoViewPager) findViewById(R.id.pager);
        // This converts 20 dp to pixels. For example, at density 2.0 it gives 40 px, and the int
        // cast drops any fraction.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, this.getResources().getDisplayMetrics());
        photoPager.setPageMargin(pageMargin);
        // The adapter is set before the listener, and both before any setCurrentItem below, so a
        // jump to a saved index has pages to show.
        photoPager.setAdapter(pagerAdapter);
        photoPager.setOnPageChangeListener(this);

        // Only when hasIndexExtra is true does the pager read the index_position extra. Both a
        // missing bundle and a missing key give -1, which leaves the pager on page 0.
        if (hasIndexExtra) {
            Bundle extras = getIntent().getExtras();
            int indexPosition;
            if (extras != null) {
                indexPosition = extras.getInt("index_position", -1);
            } else {
                indexPosition = -1;
            }
            if (indexPosition != -1) {
                photoPager.setCurrentItem(indexPosition);
            }
        }

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.photoAdHolder);
        // Places the ad banner into the photoAdHolder layout at the UP position.
        AdManager.setupAds(this, adContainer, AdLayout.AdPosition.UP);

        AdInitializer.initialize(this);
    }

    @Override
    public void onDestroy() {
        AdManager.onDestroy(this);
        super.onDestroy();
        // Unregistering after super.onDestroy keeps the receiver live until the activity is fully
        // torn down. It must match the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    private boolean shareSupported = true;
    private ShareActionProvider shareProvider = null;

    /**
     * Builds an ACTION_SEND intent whose EXTRA_STREAM is a content URI made of the
     * FileAssetProvider authority plus the asset path. It returns null when sharing is off or when
     * getPhotoAssetPath gives its "" result, so callers must handle null.
     */
    private Intent createShareIntent(int position) {
        Intent intent = null;
        if (shareSupported) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            String photoAssetPath = getPhotoAssetPath(position);
            if (photoAssetPath != "") {
                Uri uri = Uri.parse("content://com.mivorio.dev421413.app523835.provider.FileAssetProvider/" + photoAssetPath);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            } else {
                intent = null;
            }
        }
        return intent;
    }

    /**
     * Wraps the share intent in a chooser titled share_using. A null intent passes through
     * unchanged.
     */
    private Intent createShareChooser(int i) {
        Intent intent = null;
        if (shareSupported) {
            intent = createShareIntent(i);
            if (intent != null) {
                intent = Intent.createChooser(intent, getString(R.string.share_using));
            }
        }
        return intent;
    }

    /**
     * Maps a pager position to an asset path by prefixing the gallery folder to the name from
     * photo_files. A negative or too-large position returns "". For example, position 5 in a
     * five-entry array gives "".
     */
    private String getPhotoAssetPath(int position) {
        String[] photoFileNames = getResources().getStringArray(R.array.Gallery71865_photo_files);
        return position >= 0 && position < photoFileNames.length && !"".equals(photoFileNames[position]) ? "Gallery71865/gallery_523835_421413_71865/"+photoFileNames[position] : "";
    }

    /**
     * Calls instantiateItem rather than getExistingFragment so the adapter hands back the fragment
     * for that page, creating it if needed and recording its weak reference. Indexes outside 0 to
     * getCount()-1 are ignored, such as index+1 on the last page.
     */
    private void updateFragmentCaption(int index, boolean isVisible, boolean isAnimated) {
        if (index >= 0 && index < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(photoPager, index);
            if (fragment != null) {
                fragment.setCaptionVisible(isVisible, isAnimated);
            }
        }
    }

    //	OnPageChangeListener
    @Override
    public final void onPageScrolled(int index, float f, int positionOffsetPixels) {
        // Refreshes the page at index and the one after it without animation, so the neighbour
        // shows the same caption state. On the last page the second call falls out of range and
        // does nothing.
        updateFragmentCaption(index, captionVisible, false);
        updateFragmentCaption(index + 1, captionVisible, false);
    }

    @Override
    public final void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public final void onPageSelected(int position) {
        photoPager.resetPageStates();
        // Applies the caption state to the selected page. Once onCreateOptionsMenu has set up the
        // share provider, it also hands the provider an intent for the current item, so sharing
        // always targets the visible photo.
        updateFragmentCaption(position, captionVisible, false);
        if (shareProvider != null) {
            shareProvider.setShareIntent(createShareIntent(photoPager.getCurrentItem()));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // The about id builds AboutDialog. Any other id goes to the default handling.
        switch (id) {
            case DIALOG_ABOUT:
                dialog = AboutDialog.create(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        // Menu items for features that are off are removed before the common items are appended,
        // so hidden features never show a menu entry.
        if (menu != null) {
            if (!_captionsEnabled) {
                menu.removeItem(R.id.captions);
            }

            if (!shareSupported) {
                menu.removeItem(R.id.share);
            }

            if (!wallpaperSupported) {
                menu.removeItem(R.id.set_as_wallpaper);
            }

            MenuHelper.addCommonItems(inflater, menu);
        }

        // Set up the share action provider
        MenuItem item = menu.findItem(R.id.share);
        // If the share item was removed above, findItem returns null and shareProvider stays null.
        // Page changes then skip updating it.
        if (item != null) {
            shareProvider = (ShareActionProvider) item.getActionProvider();
            if (shareProvider != null) {
                // Gives the provider a history file name first, then an intent for the page
                // showing when the menu is built.
                shareProvider.setShareHistoryFileName("share_history.xml");
                shareProvider.setShareIntent(createShareIntent(photoPager.getCurrentItem()));
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean retstatus = true;
        switch (item.getItemId()) {
            case R.id.share:
                // Opens the chooser for the photo currently shown in the pager.
                startActivity(createShareChooser(photoPager.getCurrentItem()));
                break;
            case R.id.about:
                showDialog(DIALOG_ABOUT);
                break;
            case R.id.captions:
                {
                    // Flips the shared flag and animates only the visible page. It then applies
                    // the new state without animation to every other fragment still alive in the
                    // adapter's weak-reference map. Pages created later read captionVisible in
                    // getItem.
                    captionVisible = !captionVisible;
                    int pagerPosition = photoPager.getCurrentItem();
                    updateFragmentCaption(pagerPosition, captionVisible, true);
                    for (int i = 0; i < pagerAdapter.getCount(); i++) {
                        PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.getExistingFragment(i);
                        if (i != pagerPosition && fragment != null) {
                            fragment.setCaptionVisible(captionVisible, false);
                        }
                    }
                }
                break;
            case R.id.set_as_wallpaper:
                int position = photoPager.getCurrentItem();
                setAsWallpaper(position);
                break;
            default:
                // Ids not handled here go first to MenuHelper, and only if it declines do they
                // reach the default handler.
                if (!MenuHelper.handleItemSelected(this, item)) {
                    retstatus = super.onOptionsItemSelected(item);
                }
                break;
        }
        return retstatus;
    }

    /**
     * Both constants are 0, so context entries are told apart by group id: onContextItemSelected
     * adds 1 for wallpaper and 3 for share, matching the groups added in onCreateContextMenu.
     */
    static final int MENU_SET_WALLPAPER = 0;
    static final int MENU_SHARE_PHOTO = 0;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperSupported) {
            // Every entry has item id 0, and only the group id (1 wallpaper, 3 share) identifies
            // the action.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareSupported) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Acts on the pager's current page rather than on the view that opened the menu.
        int position = photoPager.getCurrentItem();
        boolean retstatus = true;
        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_SET_WALLPAPER + 1:
                    if (wallpaperSupported) {
                        setAsWallpaper(position);
                    }
                    break;

                // Group 2 is matched but triggers nothing.
                case MENU_SET_WALLPAPER + 2:
                    break;
                case MENU_SHARE_PHOTO + 3:
                    if (shareSupported) {
                        // The chooser is null-checked here because createShareIntent gives null
                        // when the position has no asset path.
                        Intent intent = createShareChooser(position);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    retstatus = super.onContextItemSelected(item);
                    break;
            }
        } else {
            retstatus = super.onContextItemSelected(item);
        }
        return retstatus;
    }

    /**
     * Takes one of two routes. On Gingerbread or later, or when WallpaperFallback.prefersChooser()
     * is true, the asset is copied to a public file, found or inserted in MediaStore, and offered
     * through an ACTION_ATTACH_DATA chooser. Otherwise it streams the asset straight into
     * WallpaperManager.
     */
    private void setAsWallpaper(int position) {
        if (wallpaperSupported) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD ||
                WallpaperFallback.prefersChooser())
            {
                if (wallpaperSupported) {
                    String photoAssetPath = getPhotoAssetPath(position);
                    if (photoAssetPath != "") {
                        // Get a URI for the photo and try to set as wallpaper
                        Uri uri = createImageUri(position, wallpaperSupported);
                        File imageFile = new File(uri.getPath());
                        Uri photoURI = null;
                        String path = imageFile.getAbsolutePath();
                        ContentResolver cr = getContentResolver();
                        // Looks for a MediaStore image row whose DATA equals this path, so a file
                        // already indexed is reused by its _ID instead of being inserted again.
                        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[] { MediaStore.Images.ImageColumns._ID }, MediaStore.Images.ImageColumns.DATA + "=? ",
                                new String[] { path }, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            photoURI = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" +id);
				        } else if (imageFile.exists()){
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, path);
                            photoURI = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (photoURI != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(photoURI, "image/*");
                            intent.putExtra("mimeType", "image/*");

                            Intent wallpaperIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            // Lets the chooser start its target in a new task.
                            wallpaperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            boolean activityNotFound = false;
                            try {
                                startActivity(wallpaperIntent);
                            } catch (ActivityNotFoundException e) {
                                activityNotFound = true;
                            }
                            // If no activity handled the chooser, WallpaperFallback gets the first
                            // chance when it is available. Otherwise the asset is set directly
                            // below.
                            if (activityNotFound) {
                                // No activity can take the image, so fall back
                                if (WallpaperFallback.isAvailable()) {
                                    WallpaperFallback.start(this);
                                    return;
                                }
                                try {
                                    // Try to set as wallpaper
                                    if (photoAssetPath != "") {
                                        try {
                                            // The flag is raised before setStream so the
                                            // wallpaper-changed broadcast that follows shows the
                                            // success toast. An IOException lowers it and shows
                                            // the failure toast instead.
                                            wallpaperPending = true;
                                            InputStream inputStream = getResources().getAssets().open(photoAssetPath);
                                            WallpaperManager wm = WallpaperManager.getInstance(this);
                                            try {
                                                wm.setStream(inputStream);
                                            } finally {
                                                inputStream.close();
                                            }
                                        }
                                        catch(IOException e) {
                                            wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                catch (NullPointerException e) {
                                }
                            }
                        }
                    }
                }
            } else {
                // Try to set as wallpaper
                String photoAssetPath = getPhotoAssetPath(position);
                if (photoAssetPath != "") {
                    try {
                        wallpaperPending = true;
                        InputStream inputStream = getResources().getAssets().open(photoAssetPath);
                        WallpaperManager wm = WallpaperManager.getInstance(this);
                        try {
                            wm.setStream(inputStream);
                        } finally {
                            inputStream.close();
                        }
                    }
                    catch(IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private Uri createImageUri(int position, boolean forWallpaper) {
        Uri outputUri = null;
        String photoAssetPath = getPhotoAssetPath(position);
        if (photoAssetPath != "") {
            Uri imageUri = Uri.parse(photoAssetPath);
            if (imageUri != null) {
                String fileName = imageUri.getLastPathSegment();
                // The extension keeps its dot, so "a.jpg" gives ".jpg".
                String ext = fileName.substring(fileName.lastIndexOf("."));

                String saveDir = "";
                if (forWallpaper) {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "wallpaper";
                        ext = ".jpg";
                    } else {
                        ext = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        ext = ".jpg";
                    }
                }

                File saveDirFile;
                // Froyo and later use the system Pictures directory. Older versions build the same
                // Pictures path by hand under the external storage root, and both add the same app
                // folder.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    saveDirFile = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + "How to Draw Minecraft");
                } else {
                    saveDirFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "How to Draw Minecraft");
                }

                // Creates the folder and any missing parents the first time a copy is made.
                if (!saveDirFile.exists()) {
                    saveDirFile.mkdirs();
                }
                saveDir = saveDirFile.getAbsolutePath();

                // Get a unique file path for the image
                if (saveDir != null) {
                    saveDir = uniqueFilePath(saveDir, fileName, ext);
                }

                File imageFile = null;
                if (saveDir != null) {
                    outputUri = Uri.parse(saveDir);
                    if (outputUri != null) {
                        imageFile = new File(outputUri.getPath());
                    }
                }

                if (imageFile != null) {
                    try {
                        AssetFileDescriptor fd = getResources().getAssets().openFd(photoAssetPath);
                        copyAssetToFile(fd, imageFile);
                        // After the copy, asks the media scanner to index the file so other apps
                        // can see it. An IOException deletes the partial copy and shows the failure
                        // toast, and the URI is still returned.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        imageFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        return outputUri;
    }

    // Returns a file:// path in the folder whose name does not clash with an existing file,
    // numbering the name from 1 upwards if needed
    private static String uniqueFilePath(String dirName, String fileName, String fileExt) {
        String fsfileName = fileName+fileExt;
        File file = new File(dirName, fsfileName);
        // For example, if wallpaper.jpg and wallpaper1.jpg both exist, the loop tries
        // wallpaper1.jpg and then wallpaper2.jpg, and returns the latter.
        for (int i = 1; file.exists(); i++) {
            fsfileName = fileName + i + fileExt;
            file = new File(dirName, fsfileName);
        }
        return "file://" + dirName + File.separator + fsfileName;
    }


    /**
     * Streams the asset into outputFile and overwrites any earlier content. A read or write error
     * is logged and rethrown to the caller. The finally block closes input before output, and
     * closing output flushes its buffered tail; an error while closing is also rethrown.
     */
    private static void copyAssetToFile(AssetFileDescriptor fd, File outputFile) throws IOException {
        BufferedInputStream input = null;
        BufferedOutputStream output = null;

        try {
            int bytesRead = 0;
            // Copies in 8 KB chunks. The last read may be shorter, so write uses bytesRead rather
            // than the buffer length.
            byte[] buffer = new byte[8 * 1024];
            input = new BufferedInputStream(fd.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(outputFile));
            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Shows the success toast only for wallpaper changes this activity started by the direct
     * route, as wallpaperPending signals. It then clears the flag so later changes made elsewhere
     * stay silent.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Serves one fragment per photo through FragmentStatePagerAdapter. It also keeps a
     * position-to-weak-reference map of the fragments it hands out, so the activity can reach live
     * pages without holding them once the fragment manager lets them go.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        private Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            // The count comes from photo_files. getItem indexes the titles and captions arrays by
            // the same position, so both must have at least this many entries.
            String[] photoFileNames = getResources().getStringArray(R.array.Gallery71865_photo_files);
            return photoFileNames.length;
        }

        /**
         * Returns null when the position was never instantiated, when destroyItem cleared its
         * reference, or when the fragment has been garbage collected.
         */
        public final Fragment getExistingFragment(int index) {
            Fragment fragment = null;
            WeakReference<Fragment> weakReference = fragmentRefs.get(index);
            if (weakReference != null) {
                fragment = weakReference.get();
            }
            return fragment;
        }

        @Override
        public final Fragment getItem(int position) {
            Fragment item = null;
            Resources resources = getResources();
            if (resources != null) {
                String[] photoFileNames = resources.getStringArray(R.array.Gallery71865_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery71865_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery71865_photo_captions);
                if (photoFileNames != null && photoTitles != null && photoCaptions!= null) {
                    // Each new fragment gets the current captionVisible value, so pages created
                    // after a toggle match it.
                    item = PhotoViewerFragment.newInstance("Gallery71865/gallery_523835_421413_71865/" + photoFileNames[position], photoTitles[position], photoCaptions[position], captionVisible, captionLoader);
                }
            }

            return item;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // Clears the weak reference after super has removed the fragment, so
            // getExistingFragment returns null for that page. The map entry itself stays.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> weakReference = fragmentRefs.get(position);
            if (weakReference != null) {
                weakReference.clear();
            }
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // super returns either the existing fragment for the position or a new one from
            // getItem. Any older reference is cleared and replaced, so the map always points at
            // the latest fragment per position.
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)item;
                WeakReference<Fragment> weakReference = fragmentRefs.get(position);
                if (weakReference != null) {
                    weakReference.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return item;
        }
    }

    /**
     * Read in onCreate to decide whether the index_position extra is honoured.
     */
    private boolean hasIndexExtra = false;

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (bundle != null) {
            // Saved under "CaptionState", which both onCreate and onRestoreInstanceState read
            // back.
            bundle.putBoolean("CaptionState", captionVisible);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
       if (savedInstanceState != null) {
            // Reads the same key, defaulting to true, before super restores the rest of the saved
            // state.
            captionVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Ad lifecycle calls follow the activity: start and resume run after super, while pause
        // and destroy run before it.
        AdManager.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.onStop(this);
    }

    @Override
    protected void onPause() {
        AdManager.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdManager.onResume(this);
    }

    @Override
    public void onBackPressed() {
        // AdManager sees the back press before the default handling finishes the activity.
        AdManager.onBackPressed(this);
        super.onBackPressed();
    }
}
