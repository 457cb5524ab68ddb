/*
 * Shows a swipeable gallery of photos bundled as assets, whose file names, titles and captions
 * come from three string-array resources indexed by the same position, with one
 * PhotoViewerFragment per page. The activity keeps one shared caption flag, pushes it to pages as
 * they are scrolled, selected or toggled from the menu, and saves it across recreation. Sharing
 * builds a content URI for the current asset. Setting a wallpaper either streams the asset into
 * WallpaperManager or exports it to the public Pictures folder, finds or adds it in the MediaStore
 * and offers a "set as" chooser. A receiver registered in onCreate and removed in onDestroy
 * confirms wallpaper changes that this activity started.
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
import android.content.res.AssetManager;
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
import android.util.DisplayMetrics;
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

/**
 * Hosts the photo pager and is its page-change listener, so scrolling and selection both drive
 * caption state and the share intent.
 */
public class Gallery71868 extends SherlockFragmentActivity implements ViewPager.OnPageChangeListener {
    /** Configuration flags */
	private boolean useIntentIndex = false;
	/**
	 * Computed once when the activity is built. When false, the wallpaper menu item and context
	 * entry are left out and setAsWallpaper does nothing.
	 */
	private boolean canSetWallpaper = !WallpaperSupport.isUnsupported();
	/**
	 * When false, createShareIntent returns null, the share menu item is removed and the context
	 * menu gets no share entry.
	 */
	private boolean canShare = true;
	/**
	 * Gates the captions menu item and gives the caption state on a fresh start.
	 */
	private boolean captionsEnabled = true;

	/** Support objects */
    private static ActionBarHelper actionBarHelper = new ActionBarHelper();
    /**
     * Final so the same receiver object registered in onCreate is the one unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
	/**
	 * Assigned in onCreateOptionsMenu and null before that, which is why onPageSelected checks it.
	 */
	private ShareActionProvider shareActionProvider = null;

	/** Wallpaper support */
	private ShareHelper shareHelper = null;
   	/**
   	 * Set just before a WallpaperManager write and cleared on IOException or by the receiver, so
   	 * the success toast appears only for changes this activity requested.
   	 */
   	private boolean wallpaperPending = false;

   	PhotoViewPager photoPager;
   	int currentIndex = -1;
   	/**
   	 * Copies captionsEnabled at construction; onCreate overwrites it from the saved bundle or the
   	 * flag.
   	 */
   	private boolean captionVisible = captionsEnabled;
   	/**
   	 * Fetched in onCreate and handed to every fragment the adapter creates in getItem.
   	 */
   	private CaptionLoader captionLoader = null;
   	
   	PhotoPagerAdapter pagerAdapter;
   	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_viewer);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
			MenuHelper.setupActionBar(supportActionBar, true, actionBarHelper.getIcon(this, "list"));
        	MenuHelper.setTitle(supportActionBar, "Steve");
        }

        // A bundle without the "CaptionState" key falls back to visible captions.
        if (savedInstanceState != null) {
	        captionVisible = savedInstanceState.getBoolean("CaptionState", true);
	    } else {
	        captionVisible = captionsEnabled;
	    }
        
        captionLoader = CaptionLoader.getInstance(this);
        
    	IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    	// Listens for ACTION_WALLPAPER_CHANGED; must stay paired with unregisterReceiver in
    	// onDestroy.
    	registerReceiver(wallpaperReceiver, wallpaperFilter);
    	
        // setup gallery
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        photoPager = (PhotoViewPager) findViewById(R.id.pager);
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts 20 dp to pixels for the current density, e.g. density 2.0 gives 40 px; the cast
        // truncates any fraction.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        photoPager.setPageMargin(pageMargin);
        photoPager.setAdapter(pagerAdapter);
        photoPager.setOnPageChangeListener(this);
        
    	int index_position = -1;
    	// With useIntentIndex false this block is skipped and the pager opens at page 0; when
    	// enabled, a missing "index_position" extra reads as -1 and leaves the start page alone.
    	if (useIntentIndex) {
	    	Bundle extras = this.getIntent().getExtras();
	    	if (extras != null) {
	    		index_position = extras.getInt("index_position", -1);
	    	}
	    	if (index_position != -1) {
	    		photoPager.setCurrentItem(index_position);
	    	}
    	}
    	
        // Places the ad view at the top inside the photoAdHolder layout.
        AdManager.setupAds(this,(LinearLayout)findViewById(R.id.photoAdHolder),AdLayout.AdPosition.UP);
        AdInitializer.initialize(this);

	}
	
	@Override
	public void onDestroy() {
        AdManager.onDestroy(this);
		super.onDestroy();
		// Unregistered after super.onDestroy; registration in onCreate guarantees the receiver is
		// known here.
		unregisterReceiver(wallpaperReceiver);
	}
	
	/**
	 * Returns an ACTION_SEND intent typed image/jpeg whose stream is the asset path under the
	 * FileAssetProvider authority. For a file entry "a.jpg" the URI ends
	 * ".../FileAssetProvider/Gallery71868/gallery_523835_421413_71868/a.jpg". Returns null when
	 * sharing is off or getPhotoPath gives its empty result.
	 */
	private Intent createShareIntent(int position) {
		Intent result = null;
		if (canShare) {
			result = new Intent(Intent.ACTION_SEND);
			result.setType("image/jpeg");		
			String photo_path = getPhotoPath(position);
			if (photo_path != "") {
				String photo_uri = "content://com.mivorio.dev421413.app523835.provider.FileAssetProvider/" + photo_path;
				Uri     uri = Uri.parse(photo_uri);
				result.putExtra(Intent.EXTRA_STREAM, uri);
			} else {
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * Wraps the share intent in a chooser titled by share_using; a null share intent passes
	 * through as null.
	 */
	private Intent createShareChooser(int position) {
		Intent result = null;
		if (canShare) {
			result = createShareIntent(position);
			if (result != null) {
				result = Intent.createChooser(result, getString(R.string.share_using));
			}
		}
		return result;
	}

	/**
	 * 
	 * @param position
	 * @return String path to photo
	 */
	private String getPhotoPath(int position) {
		// Empty result means "no photo": position out of range or a blank entry in the file array.
		// Position 2 with entry "c.jpg" yields "Gallery71868/gallery_523835_421413_71868/c.jpg".
		String result = "";
        String[] photo_files = getResources().getStringArray(R.array.Gallery71868_photo_files);
		if ((position >= 0) && (position < photo_files.length) && (!"".equals(photo_files[position]))) {
        	result = "Gallery71868/gallery_523835_421413_71868" + "/" + photo_files[position];
		}
		return result;
	}
	
    /**
     * Out-of-range indexes are ignored. instantiateItem hands back the fragment the adapter
     * already holds for the index, or creates one, and records it in the weak-reference map.
     */
    private void setFragmentCaption(int index, boolean visible, boolean immediate) {
        if ((index >= 0) && (index < pagerAdapter.getCount())) {
            PhotoViewerFragment photoFrag = (PhotoViewerFragment)pagerAdapter.instantiateItem(photoPager, index); 
            if (photoFrag != null) {
                photoFrag.setCaptionVisible(visible, immediate);
            }
        }		
    }
    
    @Override
    public final void onPageScrolled(int position, float offset, int positionOffsetPixels) {
        // During a drag the visible pages are position and position + 1; for the last page the
        // second call falls outside getCount and does nothing.
        setFragmentCaption(position, captionVisible, false);
        setFragmentCaption(position + 1, captionVisible, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageSelected(int position) {
	    photoPager.resetPageStates();

	    /** Update the caption state */
        setFragmentCaption(position, captionVisible, false);
        
    	// Keeps the action-bar share target on the photo now shown; skipped until the options menu
    	// has created the provider.
    	if (shareActionProvider != null) {
			shareActionProvider.setShareIntent(createShareIntent(photoPager.getCurrentItem()));
    	}
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        
        // Id 0 is the about dialog, requested by showDialog(0) from the about menu item; other ids
        // go to the base class.
        switch (id) {
           case 0:
              result = AboutDialog.create(this);
              break;
           default:
              result = super.onCreateDialog(id);
        }

        return result;
    }
     
    @Override
    protected void onPrepareDialog(final int id, final Dialog d) {
       super.onPrepareDialog(id, d);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        // Items are removed by flag before the common items are added, so disabled features never
        // appear.
        if (menu != null) {
	        // remove captions menu item if captions are disabled
	        if(!captionsEnabled) {
	            menu.removeItem(R.id.captions);
	        }
	        
	        // remove share menu item if share is disabled
	        if (!canShare) {
	        	menu.removeItem(R.id.share);
	        }
	        
	        // remove the wallpaper item if setting the wallpaper is disabled
	        if (!canSetWallpaper) {
	            menu.removeItem(R.id.set_as_wallpaper);
	        }
	        
	        MenuHelper.addCommonItems(inflater, menu);
        }
        
        MenuItem shareMenuItem = menu.findItem(R.id.share);
        
    	if (shareMenuItem != null) {
            // Captured so onPageSelected can later swap the intent; the history file name keeps
            // this provider's ranking in its own file.
            shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
            if (shareActionProvider != null) {
                shareActionProvider.setShareHistoryFileName(
                	"share_history.xml");
                // Seeds the provider with the current page's intent; null is passed when no share
                // intent can be built.
                shareActionProvider.setShareIntent(createShareIntent(photoPager.getCurrentItem()));
            }
    	}
        
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
		// Each case here reports true; the default case reports whatever MenuHelper or the base
		// class returns.
		boolean result = true;

		switch (mi.getItemId()) {
		  case R.id.share:
	      	  startActivity(createShareChooser(photoPager.getCurrentItem()));
		      break;
		  case R.id.about:
		      showDialog(0);
		      break;
		  // Flips the shared flag, applies it immediately to the visible page, then
		  // non-immediately to other live pages.
		  case R.id.captions:
				// Toggle the value
				captionVisible = !captionVisible;
				
				// Get index of current photo
				int index = photoPager.getCurrentItem();
	            // Toggle captions for current
	            setFragmentCaption(index, captionVisible, true);
				
	            // Toggle captions for the other existing fragments
	            for(int i = 0; i < pagerAdapter.getCount(); i++) {
	                // getExistingFragment only reads the weak-reference map, so pages that were
	                // never created or were destroyed are skipped instead of being created.
	                PhotoViewerFragment photoFrag = (PhotoViewerFragment)pagerAdapter.getExistingFragment(i);
	            	if ((i != index) && (photoFrag != null)) {	            		
	            		photoFrag.setCaptionVisible(captionVisible, false);
	            	}
	            }
				break;
		  case R.id.set_as_wallpaper:
			  setAsWallpaper(photoPager.getCurrentItem());
			  break;
		  default:
        	// MenuHelper gets first chance at the common items; only items it rejects reach the
        	// base class.
        	if (!MenuHelper.handleItemSelected(this, mi)) {
        		result = super.onOptionsItemSelected(mi);
        	}
        	break;
		 }

		return result;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);

		// group 1: set as wallpaper
		if (canSetWallpaper) {
			// Items are added with Menu.NONE ids, so the group id (1 wallpaper, 3 share) is what
			// onContextItemSelected switches on.
			menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
		}
		// group 3: share
		if (canShare) {
			menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The current pager page is the target whatever view opened the menu. Group 2 is consumed
		// with no action; any other group falls through to the base class.
		boolean handled = false;

	    // use the pager's current photo as the selected one
		int item_position = photoPager.getCurrentItem();

		// A -1 position skips every action and leaves the item to the base class.
		if (item_position != -1) {
			switch (item.getGroupId()) {
			case 1:
                if (canSetWallpaper) {
			        setAsWallpaper(item_position);
                }
                handled = true;
		    	break;
			case 2:
				handled = true;
				break;
			case 3:
                if (canShare) {
                   	// The chooser is started only when a share intent exists for the position.
                   	Intent intent = createShareChooser(item_position);
                   	if (intent != null) {
                		startActivity(intent);
                	}
                }
                handled = true;
				break;
			default:
			}
		}

	    if (!handled) {
	        handled = super.onContextItemSelected(item);
	    }

		return handled;
	}
	
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent i) {
            // Any wallpaper change broadcast while a request is pending counts as success; the
            // flag is cleared so later changes stay silent.
            if (wallpaperPending) {
                Toast toast = Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG);
                toast.show();
                wallpaperPending = false;
            }
        }
    }
	
	/**
	 * Below API 9, unless WallpaperFallback.prefersChooser() is true, the asset is streamed straight
	 * into WallpaperManager. Otherwise the photo is exported to Pictures, found in or added to the
	 * MediaStore, and handed to a "set as" chooser.
	 */
	private void setAsWallpaper(int item_position) {
		if (canSetWallpaper) { // check that wallpaper is supported & enabled
			// GINGERBREAD is API 9; below it the asset is streamed directly unless the fallback
			// prefers the chooser.
			if ((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) && !WallpaperFallback.prefersChooser()) {
				// Older OS version (pre-Gingerbread)
				String photo_path = getPhotoPath(item_position);
				if (photo_path != "") {
					try {
						// Set before setStream so the broadcast that follows the change finds the
						// request pending.
						wallpaperPending = true;
						InputStream photoRaw = getResources().getAssets().open(photo_path);
						WallpaperManager manager = WallpaperManager.getInstance(this);
						try {
							manager.setStream(photoRaw);
						} finally {
							// Closed in finally so the asset stream is released whether or not
							// setStream throws.
							photoRaw.close();
						}
					} catch(IOException e) {
						wallpaperPending = false;
						Toast toast = Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
						toast.show();
					}
				}
		    } else {
		    	if (canSetWallpaper) {
					String photo_path = getPhotoPath(item_position);
					if (photo_path != "") {
				    	Uri temp_photo = exportPhotoToPictures(item_position, canSetWallpaper);
						File photo = new File(temp_photo.getPath());
						String image_path = photo.getAbsolutePath();
						
						/** This returns the first row in the Media Store that
						*   matches the path of the image we are opening
						*/
						Cursor cursor = getContentResolver().query(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new String[] {MediaStore.Images.Media._ID},
								MediaStore.Images.Media.DATA + "=? ",
								new String[] {image_path},
								null);
						
						Uri uri = null;
						// Matches the MediaStore DATA column against the exported file's absolute
						// path and takes the id of the first row.
						if (cursor != null && cursor.moveToFirst()) {
							int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
							// this is the image in the media store:
							uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
						} else if (photo.exists()) {
							// we have the image file, but not in the media store yet--add it
							ContentValues values = new ContentValues();
							values.put(MediaStore.MediaColumns.DATA, image_path);
							// Inserts a row holding only the path when the file exists but has no
							// MediaStore row yet, because the scan started by the export runs
							// separately and may not have indexed it.
							uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						// Closed on both branches, once its row, if any, has been read.
						if (cursor != null) {
							cursor.close();
						}
						
						if (uri != null) {
					        Intent chooserIntent = new Intent(Intent.ACTION_ATTACH_DATA);
					        chooserIntent.setDataAndType(uri, "image/*");
						   	chooserIntent.putExtra("mimeType", "image/*");
					        Intent picker = Intent.createChooser(chooserIntent, getString(R.string.set_as_chooser_title));
					        // Adds FLAG_ACTIVITY_NEW_TASK to the chooser before it is started.
					        picker.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
   	
					        try {
					        	startActivity(picker);
					        } catch (ActivityNotFoundException e) {
					        	// With no activity for the chooser, a dedicated fallback runs if
					        	// available; otherwise the asset is streamed into WallpaperManager
					        	// as on older systems.
					        	if (WallpaperFallback.isAvailable()) {
					        		WallpaperFallback.start(this);
					        	} else {
					        		try {
										if (photo_path != "") {
											try {
												wallpaperPending = true;
												InputStream photoRaw = getResources().getAssets().open(photo_path);
												WallpaperManager manager = WallpaperManager.getInstance(this);
												try {
													manager.setStream(photoRaw);
												} finally {
													photoRaw.close();
												}
											} catch(IOException ex) {
												wallpaperPending = false;
												Toast toast = Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
												toast.show();
											}
										}
					        		} catch (NullPointerException ex) {
					        			// ignored
					        		}
					        	}
					        }
						}
					}
				}
			}
		}
	}

	/**
	 * Resolves the position to an asset path and returns null when there is no photo there.
	 */
	private Uri exportPhotoToPictures(int item_position, boolean for_wallpaper) {
		String photo_path = getPhotoPath(item_position);
		if (photo_path != "") {
			return exportPhotoToPictures(photo_path, for_wallpaper);
		}
		return null;
	}

	/**
	 * Derives the target name from the asset's last path segment. For wallpaper the base becomes
	 * "wallpaper" with the asset's extension, so "a.png" yields "wallpaper.png"; otherwise the
	 * original name is kept.
	 */
	private Uri exportPhotoToPictures(String photo_path, boolean for_wallpaper) {
		File dest_file = null;

		Uri photo_uri = Uri.parse(photo_path);
		if (photo_uri == null) {
			return null;
		}

		String filename = photo_uri.getLastPathSegment();
		// lastIndexOf keeps the dot, so "a.jpg" gives ".jpg".
		String extension = filename.substring(filename.lastIndexOf("."));

		if (for_wallpaper) {
			if ((filename != null) && (! "".equals(filename))) {
				String basename = "wallpaper";
				extension = filename.substring(filename.lastIndexOf("."));
				filename = basename;
			} else {
				filename = "wallpaper";
				extension = ".jpg";
			}
		} else {
			if ((filename == null) || ("".equals(filename))) {
				filename = "image";
				extension = ".jpg";
			}
		}
		
		File base_path = null;
        // FROYO is API 8; from it the platform's public Pictures folder is used, and earlier
        // builds assemble the same layout under the external storage root.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
        	base_path = new File(Environment.getExternalStoragePublicDirectory(
        			Environment.DIRECTORY_PICTURES), File.separator + "How to Draw Minecraft");
        } else {
        	base_path = new File(Environment.getExternalStorageDirectory() + File.separator 
        			+ "Pictures" + File.separator + "How to Draw Minecraft");
        }
		
		// Creates the folder when it is missing; the outcome is kept in exists.
		boolean exists = (base_path.exists() || base_path.mkdirs()); 
		String target_path = base_path.getAbsolutePath();
		String unique_path = null;
		if (target_path != null) {
			unique_path = uniqueFilePath(target_path, filename, extension);
		}
		if (unique_path != null) {
			photo_uri = Uri.parse(unique_path);
			if (photo_uri != null) {
				dest_file = new File(photo_uri.getPath());
			}
		} else {
			photo_uri = null;
		}
		
		if (dest_file != null) {
			AssetManager assetManager = getResources().getAssets();
            try {
				// openFd throws IOException for an asset stored compressed, which leads to the
				// delete-and-toast branch below.
				AssetFileDescriptor descriptor = assetManager.openFd(photo_path);
        		copyAssetToFile(descriptor, dest_file);
        		// Asks the media scanner to index the new file so gallery apps and the MediaStore
        		// can see it.
        		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photo_uri);
        		sendBroadcast(intent);
        	} catch (IOException e) {
				e.printStackTrace();
				// Removes a partly written copy when reading or writing fails.
				dest_file.delete();
				Toast toast = Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
				toast.show();
			}
		}

		return photo_uri;
	}

	private static String uniqueFilePath(String path, String filename, String extension) {
		String fullPathString = null;
		String current_file = filename + extension;
		File fullPath = new File(path, current_file);
		int count = 0;
		// need to make sure we are making a unique file
		while (fullPath.exists()) {
			count++;
			current_file = filename + count + extension;
			fullPath = new File(path, current_file);
		}
		fullPathString = "file://" + path + File.separator + current_file;
		return fullPathString;
	}

	/**
	 * Streams the descriptor's bytes into the file through 8 KiB buffered reads until read returns
	 * -1; errors are logged and rethrown so the caller can clean up.
	 */
	private static void copyAssetToFile(AssetFileDescriptor from, File to) throws IOException {
	    InputStream in = null;
	    OutputStream out = null;
	    try {
	      in = new BufferedInputStream(from.createInputStream());
	      out = new BufferedOutputStream(new FileOutputStream(to));
	      
		  byte[] buf = new byte[8192];
		  int len;
		  while ((len = in.read(buf)) != -1) {
		      out.write(buf, 0, len);
		  }
	    } catch (IOException e) {
	      e.printStackTrace();
	      throw e;
	    } finally {
	      // Both streams are closed here on success and failure; a close error is logged and
	      // rethrown too.
	      try {
		      if (in != null) in.close();
		      if (out != null) out.close();
	      } catch (IOException e) {
	    	e.printStackTrace();
		    throw e;
		  }
	    }
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(outState != null) {
            // Same key that onCreate and onRestoreInstanceState read.
            outState.putBoolean("CaptionState", captionVisible);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        if(savedInstanceState != null) {
            // Set before the super call, with visible captions as the default when the key is
            // absent.
            captionVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }
	
    /*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockFragmentActivity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Ads are started and resumed after the base class, and paused and told of back presses
        // before it.
        AdManager.onStart(this);
    }

    /*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockFragmentActivity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
        AdManager.onStop(this);
    }

    /*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockFragmentActivity#onPause()
     */
    @Override
    protected void onPause() {
        AdManager.onPause(this);
        super.onPause();
    }

    /*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockFragmentActivity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        AdManager.onResume(this);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        AdManager.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Pages come from FragmentStatePagerAdapter. Weak references by position let the activity
     * reach live fragments without keeping destroyed pages in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        private Map<Integer, WeakReference<Fragment>> fragmentRefs;

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
        }

		@Override
		public final int getCount() {
	    	// The file array sets the page count, so the title and caption arrays must hold at
	    	// least as many entries for getItem to index them.
	    	final int result = getResources().getStringArray(R.array.Gallery71868_photo_files).length;
			return result;
		}

        // Returns the fragment for the position (if instantiated)
        public final Fragment getExistingFragment(int position) {
        	// Null when the position was never instantiated, was cleared by destroyItem, or its
        	// fragment was collected.
        	Fragment result = null;
	        WeakReference<Fragment> ref = fragmentRefs.get(position);
	        if (ref != null) {
	           result = ref.get();
	        }
	        return result;
	    }
		
		@Override
		public final Fragment getItem(int position) {
			// Called by the base adapter only when it has no fragment for the position. It builds
			// the same asset path as getPhotoPath and passes the current caption flag and shared
			// loader.
			Fragment result = null;
			final Resources res = getResources();
			if (res != null) {
				final String [] photo_files = res.getStringArray(R.array.Gallery71868_photo_files);
				final String [] photo_titles = res.getStringArray(R.array.Gallery71868_photo_titles);
				final String [] photo_captions = res.getStringArray(R.array.Gallery71868_photo_captions);
				if ((photo_files != null) && (photo_titles != null) && (photo_captions != null)) {
					String photo_path = "Gallery71868/gallery_523835_421413_71868" + "/" + photo_files[position];
					result = PhotoViewerFragment.newInstance(photo_path, 
							photo_titles[position], photo_captions[position], 
							captionVisible, captionLoader);
				}
			}
			return result;
		}

		/**
         * Remove a reference to the fragment on destroy
         */
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clears the reference but leaves the map entry, so getExistingFragment returns null
            // for this position afterwards.
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        /**
         * Create and maintain a reference to the fragment
         */
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The base class returns the fragment it already holds or a new one from getItem. The
            // old reference is cleared and replaced so the map tracks the live instance
            // setFragmentCaption and the caption toggle act on.
            Object result = super.instantiateItem(container, position);
            if (result != null) {
                Fragment gf = (PhotoViewerFragment)result;
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null){
                    ref.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(gf));

            }
            return result;
        }
    }

}
