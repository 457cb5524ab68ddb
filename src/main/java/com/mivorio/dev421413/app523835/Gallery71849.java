/*
 * Shows a swipeable gallery of bundled asset photos with optional captions, and lets the user
 * share a photo or set it as wallpaper. The photo list comes from a string array resource, and
 * getPhotoPath turns an index into an asset path that the pager adapter, the share intents and the
 * wallpaper code all use. One captionVisible flag is shared by the activity, pushed to page
 * fragments on scroll, selection and menu toggles, and kept across recreation in the saved state
 * bundle. Setting the wallpaper either streams the asset into WallpaperManager or copies it to
 * public storage and hands a MediaStore URI to a chooser, while wallpaperPending links that
 * request to the receiver that reports success.
 */
package com.mivorio.dev421413.app523835;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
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
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery71849 extends SherlockFragmentActivity implements ViewPager.OnPageChangeListener {

    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;
    int selectedPosition = -1;

    private boolean restorePosition = false;
    /**
     * Evaluated once, when the activity is constructed; it gates the menu item, the context menu
     * entry and setAsWallpaper.
     */
    private boolean wallpaperAllowed = !WallpaperSupport.isUnsupported();
    private boolean shareAllowed = true;
    private boolean captionsAllowed = true;
    /**
     * Registered in onCreate for ACTION_WALLPAPER_CHANGED and unregistered in onDestroy, so it
     * lives as long as the activity.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Stays null until onCreateOptionsMenu runs, which is why onPageSelected checks it before
     * updating the share target.
     */
    private ShareActionProvider shareProvider = null;
    private ShareHelper shareHelper = null;
    /**
     * Set just before a direct WallpaperManager write and cleared by the receiver or on failure,
     * so only wallpaper changes this screen started produce the success toast.
     */
    private boolean wallpaperPending = false;
    private static ActionBarHelper actionBarHelper = new ActionBarHelper();
    /**
     * Only a starting value; onCreate always overwrites it from the saved bundle or from
     * captionsAllowed.
     */
    private boolean captionVisible = captionsAllowed;
    private CaptionLoader captionLoader = null;

    /**
     * Bundle key shared by onSaveInstanceState, onRestoreInstanceState and onCreate.
     */
    private static final String CAPTION_STATE = "CaptionState";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_viewer);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            MenuHelper.setupActionBar(actionBar, true, actionBarHelper.getIcon(this, "list"));
            MenuHelper.setTitle(actionBar, "Zombie");
        }

        if (savedInstanceState != null) {
            // A bundle without the key restores captions as visible.
            captionVisible = savedInstanceState.getBoolean(CAPTION_STATE, true);
        } else {
            captionVisible = captionsAllowed;
        }

        captionLoader = CaptionLoader.getInstance(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        PhotoViewPager pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 20 dp to pixels for the current screen, so at density 1.5 the gap between pages
        // is 30 px.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        pager.setPageMargin(margin);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        // The field is assigned only after the pager has its adapter and listener, and later
        // methods use it through pager.getCurrentItem.
        this.pager = pager;

        // jump to the position passed in the launching intent
        if (restorePosition) {
            Bundle b = getIntent().getExtras();
            int pos = -1;
            if (b != null) {
                pos = b.getInt("index_position", -1);
            }
            if (pos != -1) {
                pager.setCurrentItem(pos);
            }
        }
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.photoAdHolder), AdLayout.AdPosition.UP);
        AdInitializer.initialize(this);
    }

    @Override
    public void onDestroy() {
        AdManager.onDestroy(this);

        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    /**
     * Builds an ACTION_SEND intent for the photo at position, or returns null when sharing is
     * turned off or the index has no file; the ShareActionProvider and createShareChooser both
     * rely on that null.
     */
    private Intent createShareIntent(int position) {
        if (shareAllowed) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            String uriText = getPhotoPath(position);
            // getPhotoPath returns the same empty literal for a missing entry, so this identity
            // check catches exactly that case.
            if (uriText != "") {
                Uri uri = Uri.parse("content://com.mivorio.dev421413.app523835.provider.FileAssetProvider/" + uriText);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                return shareIntent;
            }
        }
        return null;
    }

    /**
     * Wraps the share intent in a system chooser; a null intent from createShareIntent passes
     * through as null.
     */
    private Intent createShareChooser(int position) {
        if (shareAllowed) {
            Intent shareIntent = createShareIntent(position);
            if (shareIntent != null)
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
        }
        return null;
    }

    /**
     * Maps a pager index to an asset path, e.g. entry "a.jpg" gives
     * "Gallery71849/gallery_523835_421413_71849/a.jpg"; out-of-range indexes and blank entries
     * give "".
     */
    private String getPhotoPath(int pos) {
        Resources r = getResources();

        String[] files = r.getStringArray(R.array.Gallery71849_photo_files);
        String photoPath = "";
        if (pos >= 0 && pos < files.length && !"".equals(files[pos])) {
            photoPath = "Gallery71849/" + "gallery_523835_421413_71849" + "/" + files[pos];
        }

        return photoPath;
    }

    /**
     * Pushes a caption state to the page at position through the adapter's instantiateItem, which
     * also refreshes that position's weak cache entry; positions outside the adapter's count are
     * ignored.
     */
    private void updateFragment(int position, boolean state, boolean anim) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment photoFrag = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (photoFrag != null) {
                photoFrag.setCaptionVisible(state, anim);
            }
        }
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While dragging, both the page on the left and the one entering from the right take the
        // current caption state, so the incoming page never shows a stale caption.
        updateFragment(position, captionVisible, false);
        updateFragment(position + 1, captionVisible, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        // no action needed
    }

    @Override
    public final void onPageSelected(int position) {
        pager.resetPageStates();
        updateFragment(position, captionVisible, false);

        if (shareProvider != null) {
            // Points the action bar share button at the newly selected photo.
            shareProvider.setShareIntent(createShareIntent(pager.getCurrentItem()));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Id 0 is the about dialog, opened by showDialog(0) from the about menu item.
            case 0:
                dialog = AboutDialog.create(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // Disabled features are removed before the shared items are appended, so only the
            // photo viewer's own entries are affected.
            if (!captionsAllowed) {
                menu.removeItem(R.id.captions);
            }
            if (!shareAllowed) {
                menu.removeItem(R.id.share);
            }
            if (!wallpaperAllowed) {
                menu.removeItem(R.id.set_as_wallpaper);
            }

            MenuHelper.addCommonItems(inflater, menu);
        }

        MenuItem item = menu.findItem(R.id.share);
        if (item != null) {
            shareProvider = (ShareActionProvider) item.getActionProvider();
            if (shareProvider != null) {
                // Share history for this provider is kept in its own file, apart from the default
                // history file.
                shareProvider.setShareHistoryFileName("share_history.xml");
                // Gives the share button an intent for whichever page is showing when the menu is
                // built; onPageSelected keeps it current afterwards.
                shareProvider.setShareIntent(createShareIntent(pager.getCurrentItem()));
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;
        switch (menuItem.getItemId()) {
            case R.id.share:
                startActivity(createShareChooser(pager.getCurrentItem()));
                break;
            case R.id.about:
                showDialog(0);
                break;
            case R.id.captions:
                // The current page animates its caption change, while every other fragment still
                // reachable through the weak cache is switched without animation; pages created
                // later read captionVisible in getItem.
                captionVisible = !captionVisible;
                int currentItem = pager.getCurrentItem();
                updateFragment(currentItem, captionVisible, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    PhotoViewerFragment frag = (PhotoViewerFragment) pagerAdapter.getCachedFragment(i);
                    if (i != currentItem && frag != null) {
                        frag.setCaptionVisible(captionVisible, false);
                    }
                }
                break;
            case R.id.set_as_wallpaper:
                setAsWallpaper(pager.getCurrentItem());
                break;
            default:
                // The result is false only when both the shared menu helper and the superclass
                // decline the item.
                if (!MenuHelper.handleItemSelected(this, menuItem)) {
                    if (!super.onOptionsItemSelected(menuItem)) {
                        result = false;
                    }
                }
                break;
        }
        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperAllowed) {
            // Every entry has item id 0, so onContextItemSelected tells them apart by group: 1
            // sets the wallpaper and 3 shares.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareAllowed) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int pos = pager.getCurrentItem();
        boolean handled = true;
        // The action always applies to the page currently shown, not to the view the menu was
        // opened on.
        if (pos != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperAllowed) {
                        setAsWallpaper(pos);
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (shareAllowed) {
                        Intent shareIntent = createShareChooser(pos);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Takes one of two routes. Below API 9, unless the fallback prefers the chooser, the asset is streamed
     * straight into WallpaperManager. Otherwise the photo is copied to the gallery, a MediaStore
     * row is found or created for it, and an ACTION_ATTACH_DATA chooser is offered.
     */
    private void setAsWallpaper(int position) {
        if (wallpaperAllowed) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperFallback.prefersChooser()) {
                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    try {
                        // Set before streaming so the ACTION_WALLPAPER_CHANGED broadcast that
                        // follows shows the success toast in WallpaperReceiver.
                        wallpaperPending = true;
                        InputStream is = getResources().getAssets().open(photoPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(is);
                        } finally {
                            is.close();
                        }
                    } catch (IOException e) {
                        // Cleared so that a later wallpaper change made elsewhere does not report
                        // success for this failed attempt.
                        wallpaperPending = false;
                        Toast error = Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
                        error.show();
                    }
                }
            } else if (wallpaperAllowed) {
                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    // Copies the asset into public storage, because an ACTION_ATTACH_DATA receiver
                    // needs a MediaStore row for a real file.
                    Uri wallpaperUri = copyPhotoToGallery(position, wallpaperAllowed);
                    File f = new File(wallpaperUri.getPath());
                    String absPath = f.getAbsolutePath();
                    // Looks up an existing MediaStore row by the file's absolute path so repeated
                    // requests reuse it instead of adding a duplicate.
                    Cursor c = getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Images.Media._ID},
                            MediaStore.Images.Media.DATA + "=? ",
                            new String[]{absPath}, null
                    );
                    Uri contentUri = null;
                    if (c != null && c.moveToFirst()) {
                        int id = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
                        contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
                    } else if (f.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, absPath);
                        contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    if (c != null) {
                        c.close();
                    }
                    if (contentUri != null) {
                        Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                        wallpaperIntent.setDataAndType(contentUri, "image/*");
                        wallpaperIntent.putExtra("mimeType", "image/*");
                        Intent chooser = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
                        // The chooser is started in a new task, outside this activity's back
                        // stack.
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(chooser);
                        } catch (ActivityNotFoundException ex) {
                            // With no activity able to handle the chooser, the helper's own
                            // wallpaper screen is tried first, then a direct stream into
                            // WallpaperManager as on older platforms.
                            if (WallpaperFallback.isAvailable()) {
                                WallpaperFallback.start(this);
                            } else {
                                try {
                                    String assetPath = getPhotoPath(position);
                                    if (assetPath != "") {
                                        try {
                                            wallpaperPending = true;
                                            InputStream is = getResources().getAssets().open(assetPath);
                                            try {
                                                WallpaperManager.getInstance(this).setStream(is);
                                            } finally {
                                                is.close();
                                            }
                                        } catch (IOException e) {
                                            wallpaperPending = false;
                                            Toast error = Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
                                            error.show();
                                        }
                                    }
                                } catch (NullPointerException e2) {
                                    // ignored
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private Uri copyPhotoToGallery(int position, boolean wallpaper) {
        String photoPath = getPhotoPath(position);
        if (photoPath != "") {
            Uri photo = Uri.parse(photoPath);
            if (photo != null) {
                String fileName = photo.getLastPathSegment();

                String suffix = photo.getLastPathSegment();
                // Keeps everything from the last dot on, so "a.jpg" gives ".jpg".
                suffix = suffix.substring(suffix.lastIndexOf("."));

                if (wallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        suffix = fileName.substring(fileName.lastIndexOf("."));
                        // Wallpaper copies keep the source extension but are named "wallpaper",
                        // e.g. "a.jpg" becomes "wallpaper.jpg", "wallpaper1.jpg" and so on.
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        suffix = ".jpg";
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        suffix = ".jpg";
                    }
                }
                File path;
                // API 8 and later use the platform's public Pictures directory; older versions
                // build the same kind of path under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "How to Draw Minecraft");
                } else {
                    path = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "How to Draw Minecraft");
                }
                if (!path.exists()) {
                       path.mkdirs();
                }
                String destUrl = path.getAbsolutePath();
                if (destUrl != null) {
                    // Numbering starts after the bare name, so the first copy is never
                    // overwritten.
                    destUrl = uniqueFileUrl(destUrl, fileName, suffix);
                }
                Uri result = null;
                File dest = null;
                if (destUrl != null) {
                    result = Uri.parse(destUrl);
                    if (result != null) {
                        dest = new File(result.getPath());
                    }
                }
                if (dest != null) {
                    try {
                        AssetFileDescriptor descr = getResources().getAssets().openFd(photoPath);
                        copyAsset(descr, dest);
                        // The scan broadcast makes the new file visible to gallery apps and to the
                        // MediaStore lookup in setAsWallpaper.
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result);
                        sendBroadcast(scanIntent);
                        return result;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A partial file is removed, but the computed URI is still returned below,
                        // so callers must check that the file exists, as setAsWallpaper does.
                        dest.delete();
                        Toast error = Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
                        error.show();
                    }
                }
                return result;
            }
        }
        return null;
    }

    private static String uniqueFileUrl(String path, String baseName, String ext) {
        String fileUrl = baseName + ext;
        File file = new File(path, fileUrl);
        for (int i = 1; file.exists(); i++) {
            fileUrl = baseName + i + ext;
            file = new File(path, fileUrl);
        }
        return "file://" + path + File.separator + fileUrl;
    }

    /**
     * Streams the asset into the target file in 8192-byte chunks, closing both streams in the
     * finally block and rethrowing any IOException so the caller can delete the partial file.
     */
    private static void copyAsset(AssetFileDescriptor from, File to) throws IOException {
        byte[] buffer = new byte[8192];
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(from.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(to));

            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Reacts to every wallpaper change broadcast but shows the success toast only while this
     * activity has a direct write pending.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast checkResult = Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG);
                checkResult.show();
                wallpaperPending = false;
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Stores the caption toggle so recreation, e.g. after rotation, keeps the user's
            // choice.
            outState.putBoolean(CAPTION_STATE, captionVisible);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restored before super so that fragments rebuilt during the superclass restore see
            // the saved caption state.
            captionVisible = savedInstanceState.getBoolean(CAPTION_STATE, true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Ad callbacks run after the framework step on start, stop and resume, and before it on
        // pause, destroy and back press.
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
        AdManager.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Supplies one PhotoViewerFragment per entry in the photo array and keeps weak references to
     * live fragments by position, so the activity can update captions on pages it does not hold
     * directly.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Weak references let fragments the pager destroys be collected; a key may stay mapped to
         * a cleared reference.
         */
        private Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            // The count is read from the resource array on every call, so it always matches the
            // list getPhotoPath indexes.
            return getResources().getStringArray(R.array.Gallery71849_photo_files).length;
        }

        /**
         * Returns null both for positions never instantiated and for fragments that were destroyed
         * or collected.
         */
        public final Fragment getCachedFragment(int position) {
            WeakReference<Fragment> ref = fragmentCache.get(position);
            if (ref != null) {
                return ref.get();
            }
            return null;
        }

        @Override
        public final Fragment getItem(int position) {
            Fragment frag = null;
            Resources r = getResources();
            if (r != null) {
                String[] files = r.getStringArray(R.array.Gallery71849_photo_files);
                String[] titles = r.getStringArray(R.array.Gallery71849_photo_titles);
                String[] captions = r.getStringArray(R.array.Gallery71849_photo_captions);
                if (files != null && titles != null && captions != null) {
                    // Builds the same asset path as getPhotoPath, but without its bounds and
                    // blank-entry checks.
                    String photoPath = "Gallery71849/" + "gallery_523835_421413_71849" + "/" + files[position];
                    // The fragment starts with the caption state current at creation time; later
                    // toggles reach it through updateFragment or the cache.
                    frag = PhotoViewerFragment.newInstance(photoPath, titles[position], captions[position], captionVisible, captionLoader);
                }
            }
            return frag;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Only the reference is cleared; the key remains until instantiateItem replaces it.
            WeakReference<Fragment> ref = fragmentCache.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;
                WeakReference<Fragment> ref = fragmentCache.get(position);
                // Any older reference for this position is cleared before the fresh fragment is
                // recorded, so the cache holds at most one fragment per position.
                if (ref != null) {
                    ref.clear();
                }
                fragmentCache.put(position, new WeakReference<Fragment>(fragment));
            }
            return object;
        }

    }

}
