/*
 * Shows the gallery's photos one per page in a swipeable pager and lets the user share a photo,
 * set it as wallpaper or toggle captions from the options and context menus. Photo file names,
 * titles and captions come from parallel string arrays in resources. The inner adapter builds a
 * viewer fragment per page from those arrays and keeps weak references to the fragments, so
 * caption changes can reach pages that already exist. Caption visibility is held in
 * captionsVisible, survives recreation through the saved-state bundle, and is pushed into
 * fragments on scroll, on page selection and on menu toggles. Setting a wallpaper either streams
 * the asset straight to WallpaperManager or copies it to external picture storage, registers it
 * with MediaStore and offers a chooser; a receiver registered in onCreate confirms success with a
 * toast.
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
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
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

public class Gallery71866 extends SherlockFragmentActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Bundle key shared by onSaveInstanceState, onRestoreInstanceState and onCreate, so all three
	 * read and write the same caption flag.
	 */
	private static final String CAPTION_STATE_KEY = "CaptionState";

	PhotoViewPager pager;
	PhotoPagerAdapter pagerAdapter;
	int currentPosition = -1;
	
	/** If set, the start position is taken from the index_position Intent extra. */
	private boolean hasIndexExtra = false;
	/**
	 * Fixed when the activity is constructed; it gates the wallpaper options item, the wallpaper
	 * context item and every branch of setAsWallpaper.
	 */
	private boolean canSetWallpaper = !WallpaperSupport.isUnsupported();
	private boolean shareEnabled = true;
	private boolean captionsEnabled = true;
	/**
	 * One instance is registered in onCreate and unregistered in onDestroy; unregistering needs
	 * this same object, which is why it is final.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
	private ShareActionProvider shareProvider = null;
	private ShareHelper shareHelper = null;
	/** Set to true while a wallpaper set requested through WallpaperManager is pending. */
	private boolean wallpaperSetPending = false;
	/**
	 * Overwritten in onCreate from saved state or captionsEnabled; getItem reads it so newly built
	 * pages match the current toggle.
	 */
	private boolean captionsVisible = captionsEnabled;
	private CaptionLoader captionLoader = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    // Tell the system to use the layout defined in our XML file
	    setContentView(R.layout.photo_viewer);
	    
	    final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            MenuHelper.setupActionBar(actionBar, true, actionBarHelper.getIcon(this, "list"));
            MenuHelper.setTitle(actionBar, "Chicken");
        }
	    
	    // Restored before the adapter is created, so the first fragments built by getItem already
	    // use the saved caption state; a missing key defaults to visible.
	    if (savedInstanceState != null) {
			captionsVisible = savedInstanceState.getBoolean(CAPTION_STATE_KEY, true);
		} else {
			captionsVisible = captionsEnabled;
		}
		
		captionLoader = CaptionLoader.getInstance(this);

        // Listen for wallpaper change events
        final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);
	    
	    // Instantiate an adapter to supply pager views
	    pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
	    pager = (PhotoViewPager)findViewById(R.id.pager);
	    // Converts a 20 dip page gap to pixels for the current screen density, e.g. density 2.0
	    // gives 40 px; the cast truncates any fraction.
	    int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
	    pager.setPageMargin(px);
	    pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);
	    
	    // The extra defaults to -1 when absent, and -1 leaves the pager on its first page.
	    if (hasIndexExtra) {
	       	Bundle extras = getIntent().getExtras();
        	int currentItem = -1;
	        
	        if (extras != null) {
	       		currentItem = extras.getInt("index_position", -1);
	        }
	        
	        if (currentItem != -1) {
	        	pager.setCurrentItem(currentItem);
	        }
    	}

        LinearLayout layout = (LinearLayout) findViewById(R.id.photoAdHolder);
        AdManager.setupAds(this, layout, AdLayout.AdPosition.UP);
        AdInitializer.initialize(this);
	}

	@Override
	public void onDestroy() {
		AdManager.onDestroy(this);
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
	}

	/** Returns an intent for sharing or null if a photo cannot be found for the given position. */
	private Intent createShareIntent(int position) {
		// The intent carries a content URI made from the app's FileAssetProvider authority
		// followed by the asset path from getPhotoAssetPath, so the photo is served from assets
		// without being copied out first.
		if (shareEnabled) {
		    Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");
			
			String assetPath = getPhotoAssetPath(position);
			if (assetPath != "") {
				Uri uriToImage = Uri.parse("content://com.mivorio.dev421413.app523835.provider.FileAssetProvider" + "/" + assetPath);
			    
			    shareIntent.putExtra(Intent.EXTRA_STREAM, uriToImage);
			    
			    return shareIntent;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Returns a activity chooser share intent for sharing apps in the photo viewer activity.
	 * Use this when the user taps the share menu item.
	 * This displays a list of possible share targets.
	 */
	private Intent createShareChooser(int position) {
		if (shareEnabled) {
			Intent shareIntent = createShareIntent(position);
			Intent shareChooser = null;
			if (shareIntent != null) {
			    shareChooser = Intent.createChooser(shareIntent, getString(R.string.share_using));
				return shareChooser;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/** Returns a relative asset path for the photo at the given position or the empty string if no photo was found. */
	private String getPhotoAssetPath(int position) {
		// The bounds test makes negative or too-large positions yield the empty string instead of
		// throwing; for example, with three files, position 3 returns "".
		String photoFiles[] = this.getResources().getStringArray(R.array.Gallery71866_photo_files);
		
		if ((position >= 0) && (position < photoFiles.length) && (!"".equals(photoFiles[position]))) {
			return "Gallery71866/gallery_523835_421413_71866" + "/" + photoFiles[position];
		} else {
			return "";
		}
	}

	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps page position to a weak reference. instantiateItem fills it and destroyItem clears
         * it, and getFragmentAt reads it, so the caption toggle can reach live fragments without
         * keeping destroyed ones from being collected.
         */
        private Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
		public PhotoPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		/**
		 * The page count is the length of the photo file array, re-read from resources on each
		 * call.
		 */
		@Override
		public final int getCount() {
			String photo_files[] = getResources().getStringArray(R.array.Gallery71866_photo_files);
			return photo_files.length;
		}

        /* Return the fragment at position if it has been created; otherwise returns null. */
        public final Fragment getFragmentAt(int position) {
            WeakReference<Fragment> fragmentRef = this.fragmentRefs.get(position);
            return fragmentRef != null ? fragmentRef.get() : null;
        }
        
		/**
		 * Indexes the titles and captions arrays with the same position as the files array, so
		 * both must be at least as long as the files array. Returns null if resources are
		 * unavailable.
		 */
		@Override
		public final Fragment getItem(int position) {
			Resources resources = getResources();
			PhotoViewerFragment fragment = null;
			
			if (resources != null) {
				String[] photo_files = resources.getStringArray(R.array.Gallery71866_photo_files);
				String[] photo_titles = resources.getStringArray(R.array.Gallery71866_photo_titles);
				String[] photo_captions = resources.getStringArray(R.array.Gallery71866_photo_captions);
				
				if ((photo_files != null) && (photo_titles != null) && (photo_captions != null)) {
					String assetPath = "Gallery71866/gallery_523835_421413_71866" + "/" + photo_files[position];
					fragment = PhotoViewerFragment.newInstance(assetPath, photo_titles[position], photo_captions[position], captionsVisible, captionLoader); 
				}
			}
			return fragment;
		}

        /**
         * Clears the weak reference but keeps the map entry, so getFragmentAt returns null for
         * this position until instantiateItem stores a new reference.
         */
        @Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
		}
        
		/**
		 * The fragment returned by the superclass is recorded for its position; any older
		 * reference for that position is cleared and replaced first.
		 */
		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			Object object = super.instantiateItem(container, position);
			if (object != null) {
                final PhotoViewerFragment fragment = (PhotoViewerFragment) object;
                WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
                if (fragmentRef != null) {
                    fragmentRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            };
			return object;
		}
	}

	// Page scrolled: keep the captions of the visible pages in sync
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// While a swipe is in progress, the page at position and the page to its right can both be
		// on screen, so both get the current state. position + 1 past the last page is dropped by
		// the bounds check in updateFragmentCaption.
		updateFragmentCaption(position, captionsVisible, false);
		updateFragmentCaption(position + 1, captionsVisible, false);
	}

	// Scroll state changed
	@Override
	public final void onPageScrollStateChanged(int scrollState) {
		// Do nothing
	}

	// Page selected
	@Override
	public final void onPageSelected(int position) {
    	pager.resetPageStates();
		updateFragmentCaption(position, captionsVisible, false);      
		
		// The provider exists only after onCreateOptionsMenu has run. From then on, every
		// selection hands it the share intent for the newly current page.
		if (shareProvider != null) {
			shareProvider.setShareIntent(createShareIntent(pager.getCurrentItem()));
		}
	}

	/**
	 * Ignores positions outside 0 to count-1. instantiateItem hands back the fragment the adapter
	 * already holds for that position, or builds one through getItem, and that fragment then gets
	 * the requested visibility.
	 */
	private void updateFragmentCaption(int position, boolean visible, boolean animate) {
		if ((position >= 0) && (position < pagerAdapter.getCount())) {
			final PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
	        if (fragment != null) {
	        	fragment.setCaptionVisible(visible, animate);
	        }
		}
	}

	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
          // Dialog id 0 is the about dialog, matching the showDialog(0) call in
          // onOptionsItemSelected.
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
	
    /**
     * Static, so it is initialised when the class loads and is ready for the lookup in onCreate;
     * all instances of the activity share it.
     */
    private static ActionBarHelper actionBarHelper = new ActionBarHelper();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);
        // Items for disabled features are removed before the share item is looked up. When sharing
        // is off, findItem returns null and no provider is set up.
        if (menu != null) {
			if (!captionsEnabled) {
				menu.removeItem(R.id.captions);					
			}
			
			if (!shareEnabled) {
				menu.removeItem(R.id.share);
			}
			if (!canSetWallpaper) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
            MenuHelper.addCommonItems(menuInflater, menu);
        }

        // Get the share item in the menu
        final MenuItem shareMenuItem = menu.findItem(R.id.share);
        if (shareMenuItem != null) {
            shareProvider = (ShareActionProvider) shareMenuItem.getActionProvider();    
      	    if (shareProvider != null) {
      	    	// The provider is given the string "share_history.xml" and then the share intent
      	    	// for the page currently shown.
      	    	shareProvider.setShareHistoryFileName("share_history.xml");
      	    	shareProvider.setShareIntent(createShareIntent(pager.getCurrentItem()));
      	    }
        }
      	return super.onCreateOptionsMenu(menu);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

		switch (item.getItemId()) {
		case R.id.share:
			startActivity(createShareChooser(pager.getCurrentItem()));
			break;
		case R.id.about:
			showDialog(0);
			break;
		case R.id.set_as_wallpaper:
			setAsWallpaper(pager.getCurrentItem());
			break;
		case R.id.captions:
			// The current page is updated with animation. Every other page whose fragment is still
			// referenced in the adapter is updated without animation in the loop below. Pages
			// created later read captionsVisible in getItem.
			captionsVisible = !captionsVisible;
			int currentPosition = pager.getCurrentItem(); 
			updateFragmentCaption(currentPosition, captionsVisible, true);
			
			for (int fPos = 0; fPos < pagerAdapter.getCount(); fPos++) {
				final PhotoViewerFragment photoFrag = (PhotoViewerFragment) pagerAdapter.getFragmentAt(fPos);
				if ((fPos != currentPosition) && (photoFrag != null)) {
					photoFrag.setCaptionVisible(captionsVisible, false); 
				}
			}
			break;
        default:
            // An unmatched item goes first to MenuHelper and then to the superclass; it is
            // reported as not consumed only when both decline.
            if (!MenuHelper.handleItemSelected(this, item) && !super.onOptionsItemSelected(item)) {
                consumed = false;
            }
        }
		return consumed;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		
		// Items are told apart by group id, since both use item id 0; onContextItemSelected
		// switches on the same groups.
		if (canSetWallpaper) {
			menu.add(Menu.FIRST, 0, Menu.NONE, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(Menu.FIRST + 2, 0, Menu.NONE, R.string.photo_context_menu_share);
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int position = pager.getCurrentItem();
		boolean handled = false;
		
		// Only groups FIRST, FIRST + 1 and FIRST + 2 are handled here; FIRST + 1 is consumed with
		// no action, and any other group falls through to the superclass below.
		if (position != -1) {
			switch (item.getGroupId()) {
				case Menu.FIRST:
					if (canSetWallpaper) {
						setAsWallpaper(position);
					}
					handled = true;
					break;
				case Menu.FIRST + 1:
					handled = true;
					break;
				case Menu.FIRST + 2:
					if (shareEnabled) {
						Intent shareChooser = createShareChooser(position);
						if (shareChooser != null) {
							startActivity(shareChooser);
						}
					}
					handled = true;
					break;
			}
		}
		
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
    
	private void setAsWallpaper(int position) {
		// On API levels below 9, unless WallpaperFallback.prefersChooser(), the asset is streamed
		// straight into WallpaperManager. Otherwise the photo is copied out and offered to other
		// apps through a chooser.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperFallback.prefersChooser()) {
			/* API level below 9: set the wallpaper directly */
		    if (canSetWallpaper) {
		        final String imageFile = getPhotoAssetPath(position);
		        if (imageFile != "") {
		            try {	            
                        // The flag is set before setStream so that the wallpaper-changed broadcast
                        // triggers the success toast in WallpaperSetReceiver. It is cleared on
                        // failure so a later, unrelated wallpaper change shows no toast.
                        wallpaperSetPending = true;
                        final InputStream is = getResources().getAssets().open(imageFile);
                        try {
                            WallpaperManager.getInstance(this).setStream(is);
                        } finally {
                            is.close();
                        }
		            } catch (IOException e) {
		                wallpaperSetPending = false;
		                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
		            }
		        }
		    }
		} else {
			/* Otherwise let the user pick an app through a chooser */
		    if (canSetWallpaper) {
		        final String imageFile = getPhotoAssetPath(position);
		        if (imageFile != "") {
		            /* Copy wallpaper image to SD card */
		            Uri outputUri = saveImageForWallpaper(position, canSetWallpaper);
		            
		        	// The copy's absolute path is used to find or create its MediaStore row, so
		        	// the ACTION_ATTACH_DATA intent can carry a media content URI.
		        	File imgFile = new  File(outputUri.getPath());
		        	String filePath = imgFile.getAbsolutePath();
		        	ContentResolver cr = getContentResolver();
		        	Uri imgUri = null;
		        	
		        	// Looks up the row whose _data column equals the file path; if one is found,
		        	// its _ID is appended to EXTERNAL_CONTENT_URI, e.g. id 42 gives ".../42". If
		        	// no row exists but the file does, a new row is inserted. If neither holds,
		        	// imgUri stays null and nothing is launched.
		        	Cursor cursor = cr.query(Media.EXTERNAL_CONTENT_URI, new String[] {Media._ID}, Media.DATA + "=? ", new String[] {filePath}, null);
		        	if (cursor != null && cursor.moveToFirst()) {
		        		int imgID = cursor.getInt(cursor.getColumnIndex(Media._ID));
		        		imgUri = Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, "" + imgID);
		        	} else if (imgFile.exists()) {
		            	ContentValues values = new ContentValues();
		            	
		            	values.put(Media.DATA, filePath);
		            	imgUri = cr.insert(Media.EXTERNAL_CONTENT_URI, values);
		        	}
		        	if (cursor != null) {
		        		cursor.close();
		        	}
		        	
			        if (imgUri != null) {
				    	Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
				    	intent.setDataAndType(imgUri, "image/*");
				    	intent.putExtra("mimeType", "image/*");
				    	Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
				    	chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    	try {
				    		startActivity(chooser);
				    	} catch (ActivityNotFoundException e1) {
				    		/* User doesn't have an app that can set the wallpaper using the wallpaper cropper or chooser */
				    		/* Proceed to default set as wallpaper code */

				    		if (WallpaperFallback.isAvailable()) {
				                // This path runs when no activity can handle the chooser. It uses
				                // WallpaperFallback if that is available; otherwise it falls back
				                // to the same direct stream set as the older-API branch, with the
				                // same pending-flag handling.
				                WallpaperFallback.start(this);
				    		} else {
							
								try {
							        if (imageFile != "") {
							            try {	            
							                wallpaperSetPending = true;
							                final InputStream is = getResources().getAssets().open(imageFile);
							                try {
							                    WallpaperManager.getInstance(this).setStream(is);
							                } finally {
							                    is.close();
							                }
							            } catch (IOException e) {
							                wallpaperSetPending = false;
							                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
							            }
							        }
								} catch (NullPointerException e) {
								}
				    		}
				    	}
				    }
				}
			}
		}
	}

	/* Create a complete file URI for the image photo at position.
	 *  
	 * Copies the image at position from the APK asset directory to the "How to Draw Minecraft"
	 * folder in the pictures directory on the SD card. Returns null if no photo was found.
	 */
    private Uri saveImageForWallpaper(int position, boolean createGlobalWallpaperLabel) {
        /* Retrieve the wallpaper asset path */
        final String imageFile = getPhotoAssetPath(position);
        // Turns the position into an asset path and delegates; positions with no photo produce
        // null.
        if (imageFile != "") {
            return saveImageForWallpaper(imageFile, createGlobalWallpaperLabel);
        } 
        return null;    	
    }
    
    /* Create a complete file URI for the given image file path (relative to the assets directory).
     * 
     * Copies the image from the APK asset directory to the "How to Draw Minecraft" folder
     * in the pictures directory on the SD card. If createGlobalWallpaperLabel is set, the copy is named
     * "wallpaper" plus the original extension. If a file with the same name already exists in the directory,
     * a postfix number is appended starting with 1 (e.g.: wallpaper.jpg, wallpaper1.jpg...).
     * The URI is returned even if copying fails; null is returned if the path cannot be parsed.
     */
    private Uri saveImageForWallpaper(final String imageFile, boolean createGlobalWallpaperLabel) {
        // The file name comes from the asset path's last segment, and the extension is everything
        // from its last dot onward. For example, with the global label, "sunset.png" becomes
        // "wallpaper" plus ".png".
        Uri uri = Uri.parse(imageFile);
        
        Uri newUri = null;
        File newImageFile = null;
        
        final String MEDIA_DIR_NAME = "How to Draw Minecraft";
        final String GLOBAL_WALLPAPER_LABEL = "wallpaper";
        final String DEFAULT_IMAGE_LABEL = "image";
        final String DEFAULT_FILE_EXTENSION = ".jpg";
        
        // Find the last ’/’ in the image URI 
        // and take everything after it as the filename of the image
        if (uri != null) {
            // Get filename without its path
            final String baseFileName = uri.getLastPathSegment();
            
            // The file name defaults to the whole last path segment
            String fileName = baseFileName;
            // Get file extension
            String fileExtension = baseFileName.substring(baseFileName.lastIndexOf("."));
            
            /* Validate fileName and fileExtension values */
            if (createGlobalWallpaperLabel) {
                // With the label requested, the name is always "wallpaper". The ".jpg" default
                // applies only when the last segment is empty.
                if ((baseFileName == null) || "".equals(baseFileName)) {
                    fileName = GLOBAL_WALLPAPER_LABEL;
                    fileExtension = DEFAULT_FILE_EXTENSION;
                } else {
                    fileName = GLOBAL_WALLPAPER_LABEL;
                    fileExtension = baseFileName.substring(baseFileName.lastIndexOf("."));
                }
            } else {
                if ((baseFileName == null) || "".equals(baseFileName) ) {
                    fileName = DEFAULT_IMAGE_LABEL;
                    fileExtension = DEFAULT_FILE_EXTENSION;
                }
            }
            
            /* 
             * Build a unique file name for the image file.
             * 
             * (Make the media file directory if needed.) 
             */
            
            File imageDir;
            
            // API 8 and above use the public pictures directory. Older levels build the path by
            // hand from the external storage root and the DIRECTORY_PICTURES name. Both end in the
            // same media folder name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {  //Android 2.2 (API level 8) and higher
                // Make sure that the save directory exists
                // Android 2.2+ has a separate folder for Pictures: Environment.DIRECTORY_PICTURES;            
                
                imageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + MEDIA_DIR_NAME);
            } else {
                /* Android 2.1 or earlier
                 * 
                 * This is what the "pictures" directory looks like under Android 1.6 
                 * (the root of the external data storage device is /sdcard)
                 * 
                 * /sdcard
                 * /sdcard/Pictures/How to Draw Minecraft
                 */
                
                imageDir = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + MEDIA_DIR_NAME);
            }
            
            // Creates the folder and any missing parent folders on first use.
            if (!imageDir.exists()) {
                imageDir.mkdirs();
            }
            
            String newUnparsedImageUri;
            String imagePath = imageDir.getAbsolutePath();  // e.g.: /sdcard/Pictures/How to Draw Minecraft
            if (imagePath != null) {
                newUnparsedImageUri = buildUniqueFilePath(imagePath, fileName, fileExtension);
            } else {
                newUnparsedImageUri = null;
            }
            
            if (newUnparsedImageUri != null) { 
                newUri = Uri.parse(newUnparsedImageUri);
                if (newUri != null) {
                    newImageFile = new File(newUri.getPath());
                };
            };
            
            /* 
             * Copy the file from the asset directory to the new location
             */
            
            /* Copy image file from the APK asset directory to SD card */
            if (newImageFile != null) {
                try {
                    final AssetManager assets = getResources().getAssets();
                    // openFd throws for assets stored compressed in the package; that exception is
                    // an IOException and lands in the catch below.
                    AssetFileDescriptor assFile = assets.openFd(imageFile);
                    
                    // The media scanner broadcast is sent only after a successful copy, so a
                    // failed copy is never announced.
                    copyAssetToFile(assFile, newImageFile);
                    
                    /* Notify the media scanner that we modified the SD card */
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri));
                } catch (IOException e) {
                    e.printStackTrace();
                    newImageFile.delete();
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    
                    // The URI is returned even when copying fails. The partial copy is deleted above,
                    // so setAsWallpaper's exists() check finds no file and offers no chooser.
                    return newUri;
                }
            } 
        }
        return newUri;
    }

    private static String buildUniqueFilePath(String directory, String fileName, String fileExtension) {
        final String FILE_URI_PREFIX = "file://";
        String newFilename = fileName + fileExtension;
        File file = new File(directory, newFilename);

        int incrementNumber = 0;
        while (file.exists()) {
            incrementNumber += 1;
            newFilename = fileName + incrementNumber + fileExtension;

            file = new File(directory, newFilename);
        }

        return FILE_URI_PREFIX + directory + File.separator + newFilename;
    }

    /**
     * Copies through an 8 KB buffer until read returns -1. It writes only the numRead bytes of
     * each chunk, so a final partial buffer is never padded.
     */
    private static void copyAssetToFile(AssetFileDescriptor assFile, File newImageFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8192];

            in = new BufferedInputStream(assFile.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(newImageFile));

            int numRead;
            while ((numRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, numRead);
            }

            return;
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Both streams are closed here whether the copy succeeds or fails; closing the
            // buffered output also flushes its last buffered bytes to the file.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

	/**
	 * The flag is written after super, under the same key that onCreate and onRestoreInstanceState
	 * read.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save the current caption state before the activity goes into the background
		super.onSaveInstanceState(outState);
		if (outState != null) {
			outState.putBoolean(CAPTION_STATE_KEY, captionsVisible);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restore current caption state
		if (savedInstanceState != null) {
			// A missing key keeps the default of visible, matching onCreate.
			captionsVisible = savedInstanceState.getBoolean(CAPTION_STATE_KEY, true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	} 
	
    @Override
    protected void onStart() {
        super.onStart();
        // Each lifecycle step is forwarded to AdManager. onPause and onBackPressed forward before
        // calling super, while onStart, onStop and onResume forward after it.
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
     * Shows the success toast only while a direct wallpaper set is pending, then clears the flag,
     * so each request produces at most one toast.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            /* If we are waiting to finish the wallpaper set process 
               then display a toast */
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }
}
