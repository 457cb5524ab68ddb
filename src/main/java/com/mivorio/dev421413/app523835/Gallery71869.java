/*
 * Shows a swipeable pager of photos stored as bundled assets, with per-page titles and captions,
 * and offers sharing and setting the current photo as wallpaper. The inner pager adapter builds a
 * viewer fragment for each position from three parallel string arrays. It keeps weak references to
 * live fragments so that caption visibility can be pushed to them. A single activity-wide caption
 * flag is saved across recreation and applied as pages scroll, are selected or are built. Sharing
 * hands out a content URI under a provider authority, and setting wallpaper either streams the
 * asset directly or copies it to public storage and opens a chooser.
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

public class Gallery71869 extends SherlockFragmentActivity
  implements ViewPager.OnPageChangeListener
{
  PhotoPagerAdapter pagerAdapter;
  PhotoViewPager pager;
  int pendingIndex = -1;
  /**
   * When true, onCreate reads index_position from the launching intent's extras and opens that
   * page; missing extras or -1 leave the pager on its default page.
   */
  private boolean useIntentIndex = false;
  private boolean canSetWallpaper;
  private boolean canShare;
  private boolean canShowCaptions;
  /**
   * Created with the activity so that the same instance is registered in onCreate and unregistered
   * in onDestroy.
   */
  private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
  /**
   * Stays null until onCreateOptionsMenu finds the share item's provider, so onPageSelected skips
   * the share update before the menu exists.
   */
  private ShareActionProvider shareProvider = null;
  private ShareHelper shareHelper = null;
  /**
   * Raised just before WallpaperManager.setStream and cleared either by the receiver when the
   * change broadcast arrives or by the IOException handler.
   */
  private boolean wallpaperInProgress = false;
  private static final int ABOUT_DIALOG_ID = 0;
  /**
   * Field initializers run before the constructor body, while canShowCaptions still holds its
   * default false, so this yields false; the constructor then reassigns it from the true value.
   */
  private boolean captionsVisible = canShowCaptions;
  private CaptionLoader captionLoader = null;

  public Gallery71869() {
    this.canSetWallpaper = (!WallpaperSupport.isUnsupported());
    this.canShare = true;
    this.canShowCaptions = true;
    this.captionsVisible = this.canShowCaptions;
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.photo_viewer);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      MenuHelper.setupActionBar(actionBar, true, actionBarHelper.getIcon(this, "list"));
      MenuHelper.setTitle(actionBar, "Chibi Steve");
    }

    // A saved CaptionState overrides the default; if the bundle lacks the key, getBoolean falls
    // back to true.
    if (savedInstanceState != null)
      this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
    else
      this.captionsVisible = this.canShowCaptions;

    // The one loader obtained here is handed to every fragment that getItem builds.
    this.captionLoader = CaptionLoader.getInstance(this);

    IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    // Registration here is matched by unregisterReceiver in onDestroy; without that pairing the
    // activity's receiver would stay registered after the activity is destroyed.
    registerReceiver(this.wallpaperReceiver, wallpaperFilter);

    this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

    this.pager = ((PhotoViewPager)findViewById(R.id.pager));
    // This is a 20 dp margin, for example 40 px at density 2.0; the cast drops any fraction.
    this.pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0F, getResources().getDisplayMetrics()));
    this.pager.setAdapter(this.pagerAdapter);
    this.pager.setOnPageChangeListener(this);
    int photoIndex;
    if (this.useIntentIndex)
    {
      Intent intent = getIntent();
      Bundle extras = intent.getExtras();
      if (extras != null)
        photoIndex = extras.getInt("index_position", -1);
      else
        photoIndex = -1;
      if (photoIndex != -1) {
        this.pager.setCurrentItem(photoIndex);
      }
    }

    // Ad setup here is matched by AdManager calls forwarded from each later lifecycle callback:
    // start, stop, pause, resume, back and destroy.
    AdManager.setupAds(this,(LinearLayout)findViewById(R.id.photoAdHolder),AdLayout.AdPosition.UP);
	AdInitializer.initialize(this);
  }

  public void onDestroy() {
	AdManager.onDestroy(this);
    super.onDestroy();
    unregisterReceiver(this.wallpaperReceiver);
  }

  private Intent createShareIntent(int position) {
    Intent intent = null;
    if (this.canShare) {
      intent = new Intent(Intent.ACTION_SEND);
      intent.setType("image/jpeg");

      String imagePath = getPhotoAssetPath(position);
      if (imagePath != "")
      {
        Uri photoUri = Uri.parse("content://com.mivorio.dev421413.app523835.provider.FileAssetProvider/" + imagePath);

        intent.putExtra(Intent.EXTRA_STREAM, photoUri);
      }
      else {
        intent = null;
      }
    }
    return intent;
  }

  /**
   * Wraps the share intent in a system chooser titled with share_using; a null share intent yields
   * a null chooser.
   */
  private Intent createShareChooser(int position) {
    Intent chooser = null;
    if (this.canShare)
    {
      Intent intent = createShareIntent(position);
      if (intent != null)
      {
        CharSequence dialogTitle = getString(R.string.share_using);
        chooser = Intent.createChooser(intent, dialogTitle);
      }
    }
    return chooser;
  }

  /**
   * Maps a pager position to an asset path through the photo_files array. With five entries,
   * positions -1 and 5 both give "", as does a blank entry.
   */
  private String getPhotoAssetPath(int position)
  {
    String result = "";
    Resources res = getResources();
    String[] photoFiles = res.getStringArray(R.array.Gallery71869_photo_files);
    if ((position >= 0) && (position < photoFiles.length)) {
      String fileName = photoFiles[position];
      if (!"".equals(fileName))
        result = "Gallery71869/gallery_523835_421413_71869/" + fileName;
    }
    return result;
  }

  /**
   * instantiateItem returns the fragment already attached for the position or builds one through
   * getItem, and the adapter override records it in fragmentRefs. Positions outside the count are
   * ignored, which covers position + 1 on the last page.
   */
  private void applyCaptionState(int position, boolean vis, boolean animate)
  {
    if ((position >= 0) && (position < this.pagerAdapter.getCount())) {
      PhotoViewerFragment photoFrag = (PhotoViewerFragment)this.pagerAdapter.instantiateItem(this.pager, position);
      if (photoFrag != null)
        photoFrag.setCaptionVisible(vis, animate);
    }
  }

  /**
   * During a drag the page at position and the one entering from its right can both be on screen,
   * so both get the current flag without animation.
   */
  public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    applyCaptionState(position, this.captionsVisible, false);
    applyCaptionState(position + 1, this.captionsVisible, false);
  }

  public final void onPageScrollStateChanged(int state) {
  }

  /**
   * Refreshes the share provider's intent so that the action bar share button targets the newly
   * selected photo.
   */
  public final void onPageSelected(int position) {
    this.pager.resetPageStates();
    applyCaptionState(position, this.captionsVisible, false);
    if (this.shareProvider != null) {
      Intent intent = createShareIntent(this.pager.getCurrentItem());
      this.shareProvider.setShareIntent(intent);
    }
  }

  /**
   * Only ABOUT_DIALOG_ID (0) is built here, via AboutDialog; other ids go to the superclass.
   */
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case ABOUT_DIALOG_ID:
      dialog = AboutDialog.create(this);
      break;
    default:
      dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
  }

  /**
   * Items are removed according to the capability flags before the common items are added. The
   * share item's provider then gets a history file and an intent for the page showing when the
   * menu is built.
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getSupportMenuInflater();
    menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);
    if (menu != null) {
      if (!this.canShowCaptions) {
        menu.removeItem(R.id.captions);
      }
      if (!this.canShare) {
        menu.removeItem(R.id.share);
      }
      if (!this.canSetWallpaper) {
        menu.removeItem(R.id.set_as_wallpaper);
      }
      MenuHelper.addCommonItems(menuInflater, menu);
    }
    MenuItem item = menu.findItem(R.id.share);
    if (item != null) {
      ShareActionProvider itemProvider = (ShareActionProvider)item.getActionProvider();
      this.shareProvider = itemProvider;
      if (itemProvider != null) {
        this.shareProvider.setShareHistoryFileName("share_history.xml");

        Intent intent = createShareIntent(this.pager.getCurrentItem());

        itemProvider.setShareIntent(intent);
      }
    }
    return super.onCreateOptionsMenu(menu);
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    int position;
    // Every branch except the default consumes the item and keeps true.
    boolean b = true;

    switch (item.getItemId()) {
    case R.id.share:
      Intent shareChooser = createShareChooser(this.pager.getCurrentItem());
      startActivity(shareChooser);
      break;
    case R.id.about:
      showDialog(ABOUT_DIALOG_ID);
      break;
    case R.id.captions:
      // The activity-wide flag is flipped first, so pages built later by getItem also use the new
      // value.
      this.captionsVisible = (!this.captionsVisible);
      position = this.pager.getCurrentItem();
      applyCaptionState(position, this.captionsVisible, true);
      // Only pages still held in fragmentRefs are updated here; pages created later take
      // captionsVisible from getItem. The current page is skipped because it already got
      // animate true above.
      for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
        PhotoViewerFragment photoFrag = (PhotoViewerFragment)this.pagerAdapter.getFragment(i);
        if ((i != position) && (photoFrag != null)) {
          photoFrag.setCaptionVisible(this.captionsVisible, false);
        }
      }
      break;
    case R.id.set_as_wallpaper:
      setAsWallpaper(this.pager.getCurrentItem());
      break;
    default:b = MenuHelper.handleItemSelected(this, item) || super.onOptionsItemSelected(item);
    }
    return b;
  }

  /**
   * The group id, not the item id, identifies the action: group 1 is wallpaper and group 3 is
   * share, both with item id 0, as onContextItemSelected expects.
   */
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);
    menu.setHeaderTitle(R.string.photo_context_menu_title);
    if (this.canSetWallpaper)
      menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
    if (this.canShare)
      menu.add(3, 0, 0, R.string.photo_context_menu_share);
  }

  public boolean onContextItemSelected(android.view.MenuItem item)
  {
    boolean result = true;
    // A position of -1 sends every item to the superclass.
    int position = this.pager.getCurrentItem();
    if (position != -1) {
      switch (item.getGroupId()) {
      case 1:
        if (this.canSetWallpaper)
          setAsWallpaper(position);
        break;
      // Group 2 is consumed with no action.
      case 2:
        break;
      case 3:
        if (this.canShare) {
          Intent intent = createShareChooser(position);
          if (intent != null)
          {
            startActivity(intent);
          }
        }
        break;
      default:
        result = super.onContextItemSelected(item);
      }
    }
    else result = super.onContextItemSelected(item);
    return result;
  }

  /**
   * Takes one of two paths. Below Gingerbread, unless WallpaperFallback prefers the chooser, the
   * asset is streamed straight into WallpaperManager. Otherwise the asset is copied to public
   * storage, matched to or added as a media store row, and offered to an ACTION_ATTACH_DATA
   * chooser.
   */
  private void setAsWallpaper(int position) {
      if (this.canSetWallpaper) {
          InputStream stream = null;

          // On old versions of Android the wallpaper is set directly from the asset
          if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !WallpaperFallback.prefersChooser()) {
              if (this.canSetWallpaper) {
                  String assetPath = getPhotoAssetPath(position);
                  if (assetPath != "") {
                      try {
                          // The flag goes up before setStream so the receiver shows the success
                          // toast for this change; the inner finally closes the asset stream even
                          // when setStream throws.
                          this.wallpaperInProgress = true;
                          stream = getResources().getAssets().open(assetPath);
                          try {
                              WallpaperManager.getInstance(this).setStream(stream);
                          } finally {
                              stream.close();
                          }
                      } catch (IOException e) {
                          this.wallpaperInProgress = false;
                          Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                      }
                  }
              }
          } else {

          File myFile = null;
          Uri wallpaperUri = null;
          if (this.canSetWallpaper) {
              String assetPath = getPhotoAssetPath(position);
              if (assetPath != "") {
                  wallpaperUri = exportPhotoUri(position, this.canSetWallpaper);
                  myFile = new File(wallpaperUri.getPath());

                  String path = myFile.getAbsolutePath();
                  Uri uri = null;
                  ContentResolver cr = getContentResolver();

                  // Looks for an existing media store row whose DATA column equals the copied
                  // file's path. A match such as _ID 42 becomes a content URI ending in /42; with
                  // no match, a new row is inserted for the file, provided it exists.
                  Cursor cursor = cr.query(
                          MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                          new String[]{MediaStore.Images.Media._ID},
                          MediaStore.Images.Media.DATA + "=? ",
                          new String[]{path}, null);

                  if ((cursor != null) && (cursor.moveToFirst())) {
                      int i = cursor.getInt(cursor
                              .getColumnIndex(MediaStore.MediaColumns._ID));
                      uri = Uri.withAppendedPath(
                              MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ""
                                      + i);
                  } else {
                      if (myFile.exists()) {
                          ContentValues values = new ContentValues();
                          values.put(MediaStore.MediaColumns.DATA, path);
                          uri = cr
                                  .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                          values);
                      }
                  }
                  // The cursor is closed whether or not a row was found.
                  if (cursor != null) {
                      cursor.close();
                  }

                  if (uri != null) {

                      //try to use Application/Image Chooser to set wallpaper
                      Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                      intent.setDataAndType(uri, "image/*");
                      intent.putExtra("mimeType", "image/*");
                      Intent chooser = Intent.createChooser(intent,
                              getString(R.string.set_as_chooser_title));
                      chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                      try {
                          startActivity(chooser);
                      } catch (ActivityNotFoundException e) {
                          if (WallpaperFallback.isAvailable()) {
                              WallpaperFallback.start(this);
                          } else {
                              //Use Android default method to set wallpaper
                              try {
                                  if (assetPath != "") {
                                      try {
                                          this.wallpaperInProgress = true;
                                          stream = getResources().getAssets().open(assetPath);
                                          try {
                                              WallpaperManager.getInstance(this).setStream(stream);
                                          } finally {
                                              stream.close();
                                          }
                                      } catch (IOException e1) {
                                          this.wallpaperInProgress = false;
                                          Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                      }
                                  }
                              } catch (NullPointerException npe) {
                              }
                          }
                      }
                  }
              }
          }
    }
}
  }

  private Uri exportPhotoUri(int position, boolean forWallpaper) {
    String assetPath = getPhotoAssetPath(position);

    Uri photoUri = null;
    File myFile = null;
    if (assetPath != "") {
      Uri src = Uri.parse(assetPath);
      if (src != null) {
        String fileName = src.getLastPathSegment();

        String fileBase = fileName;
        String fileType = fileName.substring(fileName.lastIndexOf("."));

        if (forWallpaper) {
          if ((fileName == null) || ("".equals(fileName))) {
            fileType = ".jpg";
            fileBase = "wallpaper";
          } else {
            fileType = fileName.substring(fileName.lastIndexOf("."));
            fileBase = "wallpaper";
          }
        } else if ((fileName == null) || ("".equals(fileName))) {
          fileType = ".jpg";
          fileBase = "image";
        }

        File mediaDirectory = null;

        // From Froyo on, the public Pictures directory comes from the platform API; earlier
        // versions build the same Pictures subfolder under the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
          mediaDirectory = new File(
                  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                          + File.separator
                          + "How to Draw Minecraft");

        } else {
          mediaDirectory = new File(
                  Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "How to Draw Minecraft");
        }

        if (!mediaDirectory.exists()) {
          mediaDirectory.mkdirs();
        }
        String storagePath = mediaDirectory.getAbsolutePath();
        if (storagePath != null) {
          storagePath = uniqueFilePath(storagePath, fileBase, fileType);
        }
        if (storagePath != null) {
          photoUri = Uri.parse(storagePath);
          if (photoUri != null) {
            myFile = new File(photoUri.getPath());
          }
        }

        if (myFile != null) {
          try {
            AssetFileDescriptor reader = getResources().getAssets().openFd(assetPath);
            copyAssetToFile(reader, myFile);
            // The media scanner broadcast asks the system to index the new file so gallery apps
            // can list it.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri));
          } catch (IOException e) {
            e.printStackTrace();
            // A failed copy removes the partly written file before the toast is shown.
            myFile.delete();
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
    return photoUri;
  }

  private static String uniqueFilePath(String dir, String baseName, String extension)
  {
    String fileName = baseName + extension;
    File dstFile = new File(dir, fileName);
    int i = 0;
    while (dstFile.exists()) {
      i++;
      fileName = baseName + i + extension;
      dstFile = new File(dir, fileName);
    }
    return "file://" + dir + File.separator + fileName;
  }

  /**
   * Streams the asset through an 8 KB buffer until read returns -1, closing both streams in
   * finally; any IOException is printed and rethrown to the caller.
   */
  private static void copyAssetToFile(AssetFileDescriptor afd, File destFile)
    throws IOException
  {
    InputStream in = null;
    OutputStream out = null;
    try {
      byte[] buffer = new byte[8192];
      in = new BufferedInputStream(afd.createInputStream());
      out = new BufferedOutputStream(new FileOutputStream(destFile));
      for (int n = 0; (n = in.read(buffer)) != -1; )
        out.write(buffer, 0, n);
    }
    catch (IOException e) {
      e.printStackTrace();
      throw e;
    } finally {
      try {
        if (in != null) {
          in.close();
        }
        if (out != null)
          out.close();
      } catch (IOException e) {
        e.printStackTrace();
        throw e;
      }
    }
  }

  /**
   * Stores the caption flag under CaptionState, the key that onCreate and onRestoreInstanceState
   * read back.
   */
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (outState != null)
      outState.putBoolean("CaptionState", this.captionsVisible);
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    // The flag is set before calling the superclass, so it is already in place while the
    // superclass restore runs.
    if (savedInstanceState != null)
      this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);

    super.onRestoreInstanceState(savedInstanceState);
  }

  protected void onStart()
  {
	super.onStart();
	AdManager.onStart(this);
  }

  protected void onStop() {
	  super.onStop();
	  AdManager.onStop(this);
	}
  
  @Override
  protected void onPause() {
	  // The ad manager is paused before the superclass pause, and in onResume it resumes after the
	  // superclass.
	  AdManager.onPause(this);
    super.onPause();  
  }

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
   * One helper shared by all instances, used only for the action bar icon in onCreate.
   */
  private static ActionBarHelper actionBarHelper = new ActionBarHelper();

  /**
   * An inner, non-static class, so it can read and clear the enclosing activity's
   * wallpaperInProgress flag.
   */
  private final class WallpaperReceiver extends BroadcastReceiver
  {
    private WallpaperReceiver()
    {
    }

    public final void onReceive(Context context, Intent intent)
    {
      // Only a change started through WallpaperManager in this activity raises the flag, so other
      // wallpaper changes are ignored. Clearing it gives one toast per set.
      if (Gallery71869.this.wallpaperInProgress) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        Gallery71869.this.wallpaperInProgress = false;
      }
    }
  }

  /**
   * The state pager adapter destroys fragments for pages far from the current one and saves their
   * state. This subclass also keeps a map from position to the live fragment, which the caption
   * toggle and applyCaptionState rely on.
   */
  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
  {
    /**
     * Weak references keep this map from holding destroyed fragments alive; entries are cleared
     * but never removed.
     */
    private Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap();

    public PhotoPagerAdapter(FragmentManager fm)
    {
      super(fm);
    }

    /**
     * The count is re-read from the photo_files array on each call, so it always matches the array
     * that getItem indexes.
     */
    public final int getCount() {
      return Gallery71869.this.getResources().getStringArray(R.array.Gallery71869_photo_files).length;
    }

    /**
     * Returns null when no fragment was ever recorded for the position, or when its reference was
     * cleared or collected.
     */
    public final Fragment getFragment(int position) {
      WeakReference ref = (WeakReference)this.fragmentRefs.get(Integer.valueOf(position));
      return ref != null ? (Fragment)ref.get() : null;
    }

    /**
     * Builds the page from the three arrays at the same index, so the titles and captions arrays
     * must be at least as long as the files array. The caption flag and loader are read at build
     * time.
     */
    public final Fragment getItem(int position) {
      Fragment fragment = null;
      Resources res = Gallery71869.this.getResources();
      if (res != null) {
        String[] photoFiles = res.getStringArray(R.array.Gallery71869_photo_files);
        String[] photoTitles = res.getStringArray(R.array.Gallery71869_photo_titles);
        String[] photoCaptions = res.getStringArray(R.array.Gallery71869_photo_captions);
        if ((photoFiles != null) && (photoTitles != null) && (photoCaptions != null))
        {
          fragment = PhotoViewerFragment.newInstance("Gallery71869/gallery_523835_421413_71869/" + photoFiles[position], photoTitles[position], photoCaptions[position], Gallery71869.this.captionsVisible, Gallery71869.this.captionLoader);
        }
      }

      return fragment;
    }

    public final void destroyItem(ViewGroup container, int position, Object object)
    {
      super.destroyItem(container, position, object);
      // Clearing the reference makes getFragment return null for a destroyed page, so the caption
      // toggle skips it.
      WeakReference ref = (WeakReference)this.fragmentRefs.get(Integer.valueOf(position));
      if (ref != null)
        ref.clear();
    }

    /**
     * The base class returns either the fragment it already holds for the position or a new one
     * from getItem. Any older reference is cleared before the current fragment is recorded.
     */
    public final Object instantiateItem(ViewGroup container, int position)
    {
      Object item = super.instantiateItem(container, position);
      if (item != null) {
        PhotoViewerFragment fragment = (PhotoViewerFragment)item;
        WeakReference ref = (WeakReference)this.fragmentRefs.get(Integer.valueOf(position));
        if (ref != null) {
          ref.clear();
        }

        this.fragmentRefs.put(Integer.valueOf(position), new WeakReference(fragment));
      }

      return item;
    }
  }
}
