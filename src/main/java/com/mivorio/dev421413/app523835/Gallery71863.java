/*
 * Shows a swipeable gallery of bundled asset images, one pager page per entry in three parallel
 * string arrays of file names, titles and captions. onCreate wires the pager, its adapter and this
 * activity as page listener. One captionVisible flag is pushed into every live page fragment and
 * saved across recreation. Share intents point a content URI at the current page's asset. Setting
 * a wallpaper either streams the asset into WallpaperManager or exports it to public pictures
 * storage and offers an attach-data chooser, while a registered wallpaper-changed receiver reports
 * success. Ad hooks are forwarded from each lifecycle callback.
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

public class Gallery71863 extends SherlockFragmentActivity implements ViewPager.OnPageChangeListener {
   
   PhotoViewPager pager;
   PhotoPagerAdapter pagerAdapter;
   int currentPosition = -1;

   private boolean restoreFromIntent = false;
   /**
    * Fixed when the activity is constructed; it gates the wallpaper options menu item, the
    * wallpaper context item and setAsWallpaper itself.
    */
   private boolean wallpaperSupported = !WallpaperSupport.isUnsupported();
   private boolean shareEnabled = true;
   private boolean captionsEnabled = true;
   private final static String CAPTION_STATE = "CaptionState";

   private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
   private ShareActionProvider shareProvider = null;
   
   private ShareHelper shareHelper = null;
   
   /**
    * Set to true only just before a direct WallpaperManager.setStream call, and cleared on
    * IOException or once the receiver has shown its success toast. A wallpaper change made
    * elsewhere while this is false therefore shows no toast.
    */
   private boolean wallpaperPending = false;
   
   /**
    * Field initializers run in declaration order, so captionsEnabled already holds true here;
    * onCreate overwrites this value in either case.
    */
   private boolean captionVisible = captionsEnabled;
   private CaptionLoader captionLoader = null;
   
   /**
    * Static, so one helper is shared by every instance of the activity; here it only supplies the
    * home button icon.
    */
   private static ActionBarHelper actionBarHelper = new ActionBarHelper(); 

   @SuppressWarnings("deprecation")
   @Override
   protected void onCreate(Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);
     
     setContentView(R.layout.photo_viewer);
     ActionBar supportActionBar = getSupportActionBar();
     if (supportActionBar != null) {
        MenuHelper.setupActionBar(supportActionBar, true, actionBarHelper.getIcon(this, "list"));
        MenuHelper.setTitle(supportActionBar, "Spider");
     }
     
     if (savedInstanceState != null) {
        // A bundle saved without the key yields true, so captions start visible by default.
        captionVisible = savedInstanceState.getBoolean(CAPTION_STATE, true);
     }
     else {
        captionVisible = captionsEnabled;
     }
     

     // The same loader instance is handed to every page fragment created in getItem.
     captionLoader = CaptionLoader.getInstance(this);
     
     IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
     // Registered here and unregistered in onDestroy; the two calls must stay paired, because
     // unregistering a receiver that was never registered throws IllegalArgumentException.
     this.registerReceiver(wallpaperReceiver, filter);

     pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
     
     pager = (PhotoViewPager)findViewById(R.id.pager);
     
     // Converts 20dp to whole pixels for the gap between pages; at density 2.0 this gives 40, and
     // at 1.5 it gives 30. The cast truncates any fraction.
     int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.getResources().getDisplayMetrics());
     pager.setPageMargin(pageMargin);
     pager.setAdapter(pagerAdapter);
     pager.setOnPageChangeListener(this);
     
     // When enabled, the pager jumps to the "index_position" extra; an absent extra or -1 leaves
     // it on its first page.
     if (restoreFromIntent) {
        final Bundle extras = getIntent().getExtras();
        int idx = -1;
        if (extras != null) {
           idx = extras.getInt("index_position", -1);
        }
        
        if (idx != -1) {
           pager.setCurrentItem(idx);
        }
     }
     
     AdManager.setupAds(this, (LinearLayout)this.findViewById(R.id.photoAdHolder), AdLayout.AdPosition.UP);
     AdInitializer.initialize(this);
   }
   
   @Override
   public void onDestroy() {
      // Ad teardown runs before super.onDestroy, while the activity is still fully alive.
      AdManager.onDestroy(this);
      super.onDestroy();
      
      unregisterReceiver(wallpaperReceiver);
   }
   
   /**
    * Returns null when sharing is off or the position has no image, so callers must accept null.
    * Otherwise the stream extra is the provider authority followed by the asset path from
    * getImagePath; for example, entry "c.jpg" yields
    * ".../Gallery71863/gallery_523835_421413_71863/c.jpg".
    */
   private Intent createShareIntent(int position) {
      if (!shareEnabled) {
         return null;
      }

      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("image/jpeg");
      String imagePath = getImagePath(position);

      if (imagePath != "") {
         Uri uri = Uri.parse("content://com.mivorio.dev421413.app523835.provider.FileAssetProvider/" + imagePath);
         shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
         return shareIntent;
      }
      
      return null;
   }
   
   /**
    * Wraps createShareIntent in a system chooser titled from R.string.share_using, and passes null
    * straight through.
    */
   private Intent createShareChooser(int position) {
      Intent chooser = null;
      
      if (!shareEnabled) {
         return chooser;
      }
      
      Intent shareIntent = createShareIntent(position);
      if (shareIntent != null) {
         chooser = Intent.createChooser(shareIntent, getString(R.string.share_using));
      }
      
      return chooser;
   }
   
   /**
    * Maps a pager position to an asset path inside the gallery folder. Positions outside the
    * photo_files array give the empty string, which every caller treats as "no image".
    */
   private String getImagePath(int position) {
      Resources r = getResources();
      String imagePath = "";
      String[] photoFiles = r.getStringArray(R.array.Gallery71863_photo_files);
      if (position >= 0 && position < photoFiles.length && !"".equals(photoFiles[position])) {
         imagePath = "Gallery71863/gallery_523835_421413_71863/" + photoFiles[position];
      }
      return imagePath;
   }
   
   private void updateFragmentCaption(int position, boolean isVisible, boolean animate) {
      if (position >= 0 && position < pagerAdapter.getCount()) {
         // Through FragmentStatePagerAdapter, instantiateItem returns the existing fragment for
         // the position or creates one via getItem. The override below also refreshes the weak
         // reference map, so the page always gets the current flag.
         PhotoViewerFragment photoFrag = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, position);
         if (photoFrag != null) {
            photoFrag.setCaptionVisible(isVisible, animate);
         }
      }
   }

   /**
    * Called with a position and an offset. It syncs the caption state, without animation, on that
    * page and the next one, since both can be on screen at once. On the last of 5 pages, position
    * 4 makes the call for 5, which the range check in updateFragmentCaption ignores.
    */
   @Override
   public final void onPageScrolled(int position, float offset, int positionOffsetPixels) {
      updateFragmentCaption(position, captionVisible, false);   
      updateFragmentCaption(position + 1, captionVisible, false);   
   }

   @Override
   public final void onPageScrollStateChanged(int position) {
   }

   /**
    * Called with a position. It syncs that page's caption, then hands the provider a fresh share
    * intent for the pager's current item, so sharing follows the visible photo.
    */
   @Override
   public final void onPageSelected(int position) {
      pager.resetPageStates();
      updateFragmentCaption(position, captionVisible, false);
      
      if (shareProvider != null) {
         Intent shareIntent = createShareIntent(pager.getCurrentItem());
         shareProvider.setShareIntent(shareIntent);         
      }
   }
   
   @Override
   protected Dialog onCreateDialog(int id) {
     Dialog dialog;
     switch(id) {
     // Id 0 is the one showDialog uses for the About menu item.
     case 0:
        dialog = AboutDialog.create(this);
      break;
     default:
        dialog = super.onCreateDialog(id);
        break;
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
        // Disabled features are removed before the common menu items are inflated, so only this
        // viewer's own items are affected.
        if (!captionsEnabled) {
           menu.removeItem(R.id.captions);
        }
        
        if (!shareEnabled) {
           menu.removeItem(R.id.share);
        }

        if (!wallpaperSupported) {
           menu.removeItem(R.id.set_as_wallpaper);
        }

        MenuHelper.addCommonItems(inflater, menu);
     }
     
     MenuItem shareMenuItem = menu.findItem(R.id.share);
     if (shareMenuItem != null) {
        // The provider is kept so that page changes can refresh its intent; it starts with the
        // intent for the page already showing.
        shareProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
        if (shareProvider != null) {
           shareProvider.setShareHistoryFileName("share_history.xml");

           Intent shareIntent = createShareIntent(pager.getCurrentItem());
           shareProvider.setShareIntent(shareIntent);
        }
     }

     return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Known ids count as handled. Other ids go first to MenuHelper and only then to super.
      boolean handled = true;

     switch (item.getItemId()) 
     {
     case R.id.about:
        showDialog(0);
        break;
     case R.id.share:
        Intent chooser = createShareChooser(pager.getCurrentItem());
        startActivity(chooser);
        break;
     case R.id.set_as_wallpaper:
        setAsWallpaper(pager.getCurrentItem());
        break;
     case R.id.captions:
     {
        // Only the current page animates its change; every other tracked fragment switches
        // silently. Entries whose weak reference was cleared or collected return null and are
        // skipped, and pages created later read captionVisible in getItem.
        captionVisible = !captionVisible;
        int currentItem = pager.getCurrentItem();
        updateFragmentCaption(currentItem, captionVisible, true);

        for (int i = 0; i < pagerAdapter.getCount(); ++i) {
           PhotoViewerFragment photoFrag = (PhotoViewerFragment)pagerAdapter.getFragment(i);
           if (i != currentItem && photoFrag != null) {
              photoFrag.setCaptionVisible(captionVisible, false);
           }
        }
     }
     break;
     default:
        if (!MenuHelper.handleItemSelected(this, item)) {
            handled = super.onOptionsItemSelected(item);
        }
        break;
     }
     
     return handled;
   }
   
   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      
      menu.setHeaderTitle(R.string.photo_context_menu_title);
      
      if (wallpaperSupported) {
         // The group id identifies the action, not the item id: group 1 means wallpaper and group
         // 3 means share. onContextItemSelected switches on these same numbers.
         menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
      }

      if (shareEnabled) {
         menu.add(3, 0, 0, R.string.photo_context_menu_share);
      }
   }
   
   @Override
   public boolean onContextItemSelected(android.view.MenuItem item) {
      boolean handled = false;
      // The action applies to the pager's current page rather than to the view that was
      // long-pressed.
      int item_position = pager.getCurrentItem();


      if (item_position != -1) {
         switch(item.getGroupId()) {
            case 1:
               if (wallpaperSupported) {
                  setAsWallpaper(item_position);
               }
               handled = true;
               break;
            // Group 2 is consumed without any action; no item in that group is added here.
            case 2:
               handled = true;
               break;
            case 3:
               if (shareEnabled) {
                  Intent chooser = createShareChooser(item_position);
                  if (chooser != null) {
                     startActivity(chooser);
                  }
               }
               handled = true;
               break;
            default:
               handled = super.onContextItemSelected(item);
               break;
         }
      }
      else {
         handled = super.onContextItemSelected(item);
      }
      return handled;
   }
   
   /**
    * The first branch sets the wallpaper synchronously from the asset stream. The second exports
    * the image, obtains a MediaStore URI for it and lets the user pick a handler. That branch
    * falls back to WallpaperFallback or a direct setStream when no activity accepts the chooser.
    */
   private void setAsWallpaper(int position) 
   {
      if (!wallpaperSupported) {
         return;
      }
      // Old platforms set the wallpaper straight from the asset; newer ones go through a chooser
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperFallback.prefersChooser()) {
         String imagePath = getImagePath(position);
         if (imagePath != "") {
            try {
               wallpaperPending = true;
               InputStream imageStream = getResources().getAssets().open(imagePath);
               try {
                  WallpaperManager.getInstance(this).setStream(imageStream);
               } finally {
                  imageStream.close();
               }
            } catch (IOException ex) {
               wallpaperPending = false;
               Toast.makeText(Gallery71863.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
         }
      }
      else if(wallpaperSupported) {
         String imagePath = getImagePath(position);
         if (imagePath != "") {
            // createFilename is true, so the copy is named "wallpaper" plus the source extension,
            // numbered if taken: wallpaper.jpg, then wallpaper1.jpg, and so on.
            Uri wallpaperExportUri = exportImage(position, wallpaperSupported);
            File wallpaperFile = new File(wallpaperExportUri.getPath());
            final String filePath = wallpaperFile.getAbsolutePath();
            
            // Looks for an existing MediaStore row whose DATA column equals the exported file's
            // absolute path, so repeated exports of the same path reuse one row.
            Cursor c = getContentResolver().query(
                  MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                  new String[] { MediaStore.Images.Media._ID },
                  MediaStore.Images.Media.DATA + "=? ",
                  new String[] { filePath }, null);
            Uri contentURI = null;
            if (c != null && c.moveToFirst()) {
              int id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
              contentURI = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
           } else if (wallpaperFile.exists()) {
              ContentValues values = new ContentValues();
              values.put(MediaStore.Images.Media.DATA, filePath);
              contentURI = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
           }
            if (c != null) {
               c.close();
            }

           if (contentURI != null) {
              // ACTION_ATTACH_DATA with an image MIME type asks the chosen app to use the image,
              // typically as a wallpaper. The "mimeType" extra repeats the type for handlers that
              // read it from extras.
              Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
              wallpaperIntent.setDataAndType(contentURI, "image/*");
              wallpaperIntent.putExtra("mimeType", "image/*");
              Intent chooserIntent = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
              // NEW_TASK lets the chosen handler start in its own task rather than on top of this
              // gallery.
              chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              try {
                 startActivity(chooserIntent);
              }
              catch (ActivityNotFoundException ex) {
                 if (WallpaperFallback.isAvailable()) {
                    WallpaperFallback.start(this);
                 }
                 else {
                    try {
                       if (imagePath != "") {
                          try {
                             wallpaperPending = true;
                             InputStream imageStream = getResources().getAssets().open(imagePath);
                             try {
                                WallpaperManager.getInstance(this).setStream(imageStream);
                             } finally {
                                imageStream.close();
                             }
                          } catch (IOException ex2) {
                             wallpaperPending = false;
                             Toast.makeText(Gallery71863.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                          }
                       }
                    } catch (NullPointerException ex3) {
                    }            
                 }
              }
            } 
         }
      }
   }
   
   @SuppressWarnings("deprecation")
   private Uri exportImage(int photoIndex, boolean createFilename) {
      File outputFile = null;
      String path = getImagePath(photoIndex);
      if (path != "") {
         Uri srcUri = Uri.parse(path);
         if (srcUri != null) {
            String filename = srcUri.getLastPathSegment();
            // Taken from the last dot and including it, so "cat.png" gives ".png".
            String extension = filename.substring(filename.lastIndexOf("."));
   
            if (createFilename) {
               if (filename == null || "".equals(filename)) {
                  filename = "wallpaper";
                  extension = ".jpg";
               }
               else {
                  extension = filename.substring(filename.lastIndexOf("."));
                  filename = "wallpaper";
               }
            }
            else if (filename == null || "".equals(filename)) {
               filename = "image";
               extension = ".jpg";
            }
   
            File photoDir = null;
            // Newer platforms ask Environment for the public pictures directory; older ones build
            // the same Pictures path under external storage by hand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
               photoDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "How to Draw Minecraft");
            }
            else {
               photoDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "How to Draw Minecraft");
            }
   
            if (!photoDir.exists()) {
               photoDir.mkdirs();
            }
            
            // uniqueFilePath probes the disk so that an earlier export is never overwritten.
            String uniquePath = photoDir.getAbsolutePath();
            if (uniquePath != null) {
               uniquePath = uniqueFilePath(uniquePath, filename, extension);
            }
   
            Uri destUri = null;
            if (uniquePath != null) {
               destUri = Uri.parse(uniquePath);
               if (destUri != null) {
                  outputFile = new File(destUri.getPath());
               }
            }
            
            if (outputFile != null) {
               AssetFileDescriptor aFD;
               try {
                  // openFd needs an asset stored uncompressed; otherwise it throws, and the catch
                  // below takes the same path as a failed copy.
                  aFD = getResources().getAssets().openFd(path);
                  copyStream(aFD, outputFile);
                  sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri));
               } catch (IOException e) {
                  e.printStackTrace();
                  outputFile.delete();
                  Toast.makeText(Gallery71863.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
               }
               
            }
            
            return destUri;
         }
      }
      
      return null;
   }

   private static String uniqueFilePath(String d, String f, String e) {
      String filename = f + e;
      File F = new File(d, filename);
      int i = 0;

      while (F.exists()) {
         i++;
         filename = f + i + e;
         F = new File(d, filename);
      }

      return "file://" + d + File.separator + filename;
   }
   
   /**
    * Streams the asset through an 8 KB buffer into the destination file, overwriting it. Errors
    * are logged and rethrown, and the finally block closes whichever streams were opened.
    */
   private static void copyStream(AssetFileDescriptor aFD, File destination) throws IOException {
      InputStream in = null;
      OutputStream out = null;
      try {
         byte[] buffer = new byte[8192];
         in = new BufferedInputStream(aFD.createInputStream());
         out = new BufferedOutputStream(new FileOutputStream(destination));

         int read;
         while ((read = in.read(buffer)) != -1) {
           out.write(buffer, 0, read);
         }
      } catch (IOException e) {
         e.printStackTrace();
        throw e;
      } finally {
        try {
           if (in != null) {
              in.close();
           }

           if (out != null) {
              out.close();
           }
        } catch (IOException e) {
           e.printStackTrace();
           throw e;
        }
      }
   }

   /**
    * Inner class, so it reads and clears the activity's wallpaperPending flag. Registered without
    * a handler, it runs on the main thread, which makes showing a Toast here valid.
    */
   private final class WallpaperChangeReceiver extends BroadcastReceiver {
      @Override
      public final void onReceive(Context context, Intent intent) {
         if (wallpaperPending) {
            Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
            wallpaperPending = false;
         }
      }
   }
   
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (outState != null) {
         // Saved under the same key that onCreate and onRestoreInstanceState read back.
         outState.putBoolean(CAPTION_STATE, captionVisible);
      }
   }
   
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      if (savedInstanceState != null) {
         // Runs after onStart and reads the same bundle as onCreate, so the flag ends with the
         // value onCreate already set.
         captionVisible = savedInstanceState.getBoolean(CAPTION_STATE, true);
      }
      super.onRestoreInstanceState(savedInstanceState);
   }
   
   @Override
   protected void onStart() {
      super.onStart();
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
    * Tracks live page fragments by position through weak references, which lets the caption toggle
    * reach pages the pager still holds without keeping destroyed ones alive.
    */
   public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
      private Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

      public PhotoPagerAdapter(FragmentManager fm) {
         super(fm);
      }
      
      @Override
      public final int getCount() {
        // Re-reads the resource array on every call. The titles and captions arrays must be at
        // least this long, because getItem indexes all three arrays with the same position.
        return Gallery71863.this.getResources().getStringArray(R.array.Gallery71863_photo_files).length;
      }
      
      public final Fragment getFragment(int position) {
         WeakReference<Fragment> f = fragments.get(Integer.valueOf(position));
         return f != null ? f.get() : null;
      }
      
      /**
       * Builds a new page from the three arrays, using the asset folder prefix that getImagePath
       * also uses. The current captionVisible is passed in, so a page created after a toggle
       * starts in the right state.
       */
      @Override
      public final Fragment getItem(int position) {
         PhotoViewerFragment photoFrag = null;
         Resources r = Gallery71863.this.getResources();

         if (r != null) {
            String[] photoFiles = r.getStringArray(R.array.Gallery71863_photo_files);
            String[] photoTitles = r.getStringArray(R.array.Gallery71863_photo_titles);
            String[] photoCaptions = r.getStringArray(R.array.Gallery71863_photo_captions);

            if (photoFiles != null && photoTitles != null && photoCaptions != null) {
               photoFrag = PhotoViewerFragment.newInstance("Gallery71863/gallery_523835_421413_71863/" + photoFiles[position], 
                     photoTitles[position], photoCaptions[position], captionVisible, captionLoader);
            }
         }
         return photoFrag;
      }
      
      @Override
      public final void destroyItem(ViewGroup container, int position, Object object) {
         super.destroyItem(container, position, object);

         WeakReference<Fragment> f = fragments.get(Integer.valueOf(position));
         
         if (f != null) {
            // Clears the reference but keeps the map entry, so getFragment returns null for this
            // position until instantiateItem records it again.
            f.clear();
         }
      }
      
      @Override
      public final Object instantiateItem(ViewGroup container, int position) {
         // May return a fragment the manager restored rather than one from getItem. Recording it
         // here, instead of in getItem, keeps the map right after recreation.
         Object object = super.instantiateItem(container, position);

         if (object != null) {
            PhotoViewerFragment photoFrag = (PhotoViewerFragment)object;
            WeakReference<Fragment> f = fragments.get(Integer.valueOf(position));
            if (f != null) {
               f.clear();
            }
            
            fragments.put(Integer.valueOf(position), new WeakReference<Fragment>(photoFrag));
         }
         
         return object;
      }
   }
}
