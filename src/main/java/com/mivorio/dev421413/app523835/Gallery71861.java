/*
 * An activity that pages through a fixed set of photos bundled as assets, one fragment per page,
 * with a caption toggle, sharing, and a set-as-wallpaper action. The photo list is a string array
 * resource. A page index is the array index, and the asset path is that entry with a fixed gallery
 * folder in front. The captionVisible flag is shared state: new pages read it when they are built,
 * and live pages get it pushed on scroll, on selection and on the menu toggle. It is also saved
 * and restored when the activity is recreated. Sharing points other apps at a content URI on a
 * file asset provider. Setting a wallpaper either streams the asset into WallpaperManager or
 * copies it to public Pictures storage and offers it through an attach-data chooser.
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery71861 extends SherlockFragmentActivity implements ViewPager.OnPageChangeListener {
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager viewPager;
	int pendingPosition = -1; 
	/**
	 * When true, onCreate opens the pager at the page given by the index_position intent extra;
	 * while false, the extra is never read.
	 */
	private boolean useIntentIndex = false;
    /**
     * Worked out once, when the activity object is built; it gates the menu item, the context item
     * and setAsWallpaper.
     */
    private boolean wallpaperSupported = !WallpaperSupport.isUnsupported();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so the same instance must be used for
	 * both calls.
	 */
	private final BroadcastReceiver wallpaperReceiver =
            new WallpaperChangeReceiver();
	private ShareActionProvider shareProvider = null;
	/**
	 * Set to true just before a direct setStream call, so that the next wallpaper-changed
	 * broadcast shows the success toast; it is cleared again when that toast shows or when the
	 * stream fails.
	 */
	private boolean wallpaperChanging = false;
	private boolean captionVisible = captionsEnabled;
	
	/**
	 * Static, so every instance of this activity shares one helper.
	 */
	private static ActionBarHelper actionBarHelper = new ActionBarHelper();	
    private CaptionLoader captionLoader = null;
	
	/**
	 * Receives every wallpaper-changed broadcast, including changes made by other apps, but toasts
	 * only while wallpaperChanging is set, and then only once per change.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (wallpaperChanging) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperChanging = false;
			}
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_viewer);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
        	MenuHelper.setupActionBar(bar, true, actionBarHelper.getIcon(this, "list"));
        	MenuHelper.setTitle(bar, "Enderman");
        }
        
        // A saved caption state wins over the default; a missing key reads as true.
        if (savedInstanceState != null) {
        	captionVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        else {
        	captionVisible = captionsEnabled;
        }
        
        
    	// Fetched before the adapter is built, because getItem passes it to every new page
    	// fragment.
    	captionLoader = CaptionLoader.getInstance(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);
        
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager)findViewById(R.id.pager);
        // 20 dp of margin between pages, converted to pixels with the screen density; at density
        // 2.0 that is 40 px.
        viewPager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, getResources().getDisplayMetrics()));
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        
        if (useIntentIndex) {
	        Bundle extras = getIntent().getExtras(); 
	        int position = -1;
	        if (extras != null) {
	        	position = extras.getInt("index_position", -1);
	        }        
	
	        // -1 means the extra was missing, and the pager then stays on page 0.
	        if (position != -1)
	        	viewPager.setCurrentItem(position);
        }
        
        LinearLayout adHost = (LinearLayout)findViewById(R.id.photoAdHolder);
        AdManager.setupAds(this, adHost, AdLayout.AdPosition.UP);
        
        AdInitializer.initialize(this);
    }
	
    /** Called when the activity is about to be destroyed. */
	@Override
    public void onDestroy()
    {
		AdManager.onDestroy(this);
    	
        super.onDestroy();
        
        // Matches the registerReceiver call in onCreate; leaving it out would leak the receiver
        // once the activity is gone.
        unregisterReceiver(wallpaperReceiver);
    }
	
    /**
     * Returns null when sharing is off. Otherwise it returns a JPEG send intent whose stream is
     * the provider's content URI followed by the page's relative asset path, so the image is
     * served straight from the assets.
     */
    private final Intent createShareIntent(int position)
    {
    	if (shareEnabled) {
        	final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        	shareIntent.setType("image/jpeg");
		
        	String photo_path = getPhotoAssetPath(position);
        	if (photo_path != "") {
        		Uri mUri = Uri.parse("content://com.mivorio.dev421413.app523835.provider.FileAssetProvider/" + photo_path);
        		shareIntent.putExtra(Intent.EXTRA_STREAM, mUri);

        		return shareIntent;
        	}    		    		
    	}
        	
    	return null;
    }

    /**
     * Adds the share_using chooser title; any null from createShareIntent comes back unchanged.
     */
    private final Intent createShareChooser(int position)
    {
    	if (shareEnabled) {
	    	final Intent shareIntent = createShareIntent(position);
	
	    	if (shareIntent != null) {
	    		return Intent.createChooser(shareIntent, getString(R.string.share_using));
	    	}
    	}
    	
    	return null;
    }
   
    /**
     * Maps a page index to its asset path. An index outside the array, or a blank array entry,
     * gives "". For example, index 5 with a three-entry array returns "".
     */
    private String getPhotoAssetPath(int position) {
    	String fileName = "";
    	String assetPath = "";
    	
    	String[] photos = getResources().getStringArray(R.array.Gallery71861_photo_files);    	
    	if (position >= 0 && position < photos.length) {
    		fileName = photos[position];
    		if (!"".equals(fileName)) {
    			assetPath = "Gallery71861/gallery_523835_421413_71861/" + fileName;
    		}    		
    	}
    	
    	return assetPath;
    }
   
    /**
     * Uses instantiateItem rather than getFragmentAt, so the fragment for the index is fetched or
     * created. The range check drops position+1 when the drag is on the last page.
     */
    private void applyCaptionState(int photoIndex, boolean visible, boolean animate) {
    	if (photoIndex >= 0 && photoIndex < pagerAdapter.getCount()) {
	    	PhotoViewerFragment photoFrag = (PhotoViewerFragment)pagerAdapter.instantiateItem(viewPager,photoIndex);
	    	if (photoFrag != null) {
	    		photoFrag.setCaptionVisible(visible, animate);
	    	}
    	}
    }
    
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// During a drag both the page at position and the one to its right can be on screen, so
		// both get the current caption state without animation.
		applyCaptionState(position, captionVisible, false);
		applyCaptionState(position+1, captionVisible, false);
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public final void onPageSelected(int position) {
		viewPager.resetPageStates();

		applyCaptionState(position, captionVisible, false);
		
		// shareProvider exists only after onCreateOptionsMenu has run; until then there is nothing
		// to update.
		if (shareProvider != null) {
			shareProvider.setShareIntent(createShareIntent(viewPager.getCurrentItem()));
		}
	}	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		// Id 0 is the about dialog that the about menu item opens with showDialog(0).
		switch (id) {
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
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {
	        // Items for disabled features are removed before MenuHelper appends its common items.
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
    	
    	MenuItem shareItem = menu.findItem(R.id.share);
    	if (shareItem != null) {
    		// The provider keeps its share history in the named file. It starts with the current
    		// page's intent and is kept in step by onPageSelected.
    		shareProvider = (ShareActionProvider)shareItem.getActionProvider();
    		if (shareProvider != null) {
            	shareProvider.setShareHistoryFileName("share_history.xml");

    			shareProvider.setShareIntent(createShareIntent(viewPager.getCurrentItem()));
    		}
    	}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
			case R.id.share:
						startActivity(createShareChooser(viewPager.getCurrentItem()));
				break;
				
			case R.id.about:
				showDialog(0);			
				break;
				
			case R.id.captions:				
				// Toggles the shared flag. The visible page animates, while other live pages
				// switch at once through their weak references. Pages not yet created pick up the
				// flag later in getItem.
				captionVisible = !captionVisible;

				int curItem = viewPager.getCurrentItem();				
				applyCaptionState(curItem, captionVisible, true);

				for (int i = 0; i < pagerAdapter.getCount(); i++) {
			    	PhotoViewerFragment photoFrag = (PhotoViewerFragment)pagerAdapter.getFragmentAt(i);
		        	if (i != curItem && photoFrag != null) {
		        		photoFrag.setCaptionVisible(captionVisible, false);
		        	}
				}
		        	    	
				break;
				
			case R.id.set_as_wallpaper:
				setAsWallpaper(viewPager.getCurrentItem());
				break;
							
			default:
				// Items not handled here go first to MenuHelper's common handling, then to the
				// superclass.
				handled = MenuHelper.handleItemSelected(this, item);
				if (!handled) {
					handled = super.onOptionsItemSelected(item);
				}
			break;
		}
		
		return (handled);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	                                ContextMenu.ContextMenuInfo menuInfo) {
	  super.onCreateContextMenu(menu, v, menuInfo);
	  menu.setHeaderTitle(R.string.photo_context_menu_title);
	  if (wallpaperSupported) {
		  // The group id tells onContextItemSelected which action was picked: 1 is wallpaper and 3
		  // is share.
		  menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
	  }

	  if (shareEnabled) {
	  	menu.add(3, 0, 0, R.string.photo_context_menu_share);
	  }
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int item_position = viewPager.getCurrentItem();
	
	    
		boolean handled = true;
		
		// Group 2 is accepted as handled but does nothing; the flags are checked again because the
		// menu may have been built before they changed.
		if (item_position != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (wallpaperSupported) {
						setAsWallpaper(item_position);
					}
					break;
					
				case 2:
					break;
										
				case 3:
					if (shareEnabled) {
						Intent shareIntent = createShareChooser(item_position);						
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
			handled =  super.onContextItemSelected(item);
		}

		return handled;
	}	
	
    /**
     * Two routes. Below API 9, unless WallpaperFallback.prefersChooser(), the asset is streamed
     * straight into WallpaperManager. Otherwise the photo is copied to Pictures, given a
     * MediaStore row, and offered to other apps through an ACTION_ATTACH_DATA chooser.
     */
    private void setAsWallpaper(int position) {
		Uri wallpaperUri = null;

    	if (wallpaperSupported) {
    		// Direct route: the asset stream goes straight into WallpaperManager, and success is
    		// reported later by the wallpaper-changed broadcast.
    		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperFallback.prefersChooser()) {
		    	String photo_path = getPhotoAssetPath(position);
		    	if (photo_path != "") {
					try {
						// At this point we need an input stream for the image.
						wallpaperChanging= true;
	
						// The stream is closed in finally, even when setStream throws.
						InputStream in = this.getResources().getAssets().open(photo_path);
						
						try {
							WallpaperManager.getInstance(this).setStream(in);
						} finally {
							in.close();
						}
					} catch (IOException e) {
						// Clearing the flag here stops a later, unrelated wallpaper change from
						// showing the success toast.
						wallpaperChanging = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					} 
				}
    		} else if (wallpaperSupported) {
		    	String photo_path = getPhotoAssetPath(position);
		    	if (photo_path != "") {
					// Copies the photo to public storage and returns its file URI; MediaStore
					// needs a real file path to match or insert a row.
					Uri imageUri = saveToPictures(position, wallpaperSupported);
					File file = new File(imageUri.getPath());
					String absPath = file.getAbsolutePath();
				    // Looks for an existing MediaStore row whose DATA column is this exact path.
				    // If one exists, its id is reused, so a row with id 42 gives
				    // EXTERNAL_CONTENT_URI/42.
				    Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				            new String[] {MediaStore.Images.Media._ID},
				            MediaStore.Images.Media.DATA+"=? ",
				            new String[] {absPath}, null);
				    if (c != null && c.moveToFirst()) {
				        int id = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
				        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		
				        wallpaperUri = Uri.withAppendedPath(baseUri, ""+id);
				    } else if (file.exists()) {
				        // A new row is inserted only when the copied file is actually on disk.
				        ContentValues values = new ContentValues();
				        values.put(MediaStore.Images.Media.DATA, absPath);
		
				        wallpaperUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				    }
				    // The cursor is closed whether or not a row matched.
				    if (c != null) {
				        c.close();
				    }
				    
					if (wallpaperUri != null) {			
				        Intent mIntent = new Intent(Intent.ACTION_ATTACH_DATA);
				        mIntent.setDataAndType(wallpaperUri, "image/*");
				        mIntent.putExtra("mimeType", "image/*");
				        Intent chooser = Intent.createChooser(mIntent, getString(R.string.set_as_chooser_title));
						// Starts the chooser as a new task.
						chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        try {
				        	startActivity(chooser);
				        }
				        catch (ActivityNotFoundException ex) {
				        	// When no app takes the attach-data intent, WallpaperFallback is tried
				        	// first and ends the method; otherwise the asset is streamed in
				        	// directly.
				        	if (WallpaperFallback.isAvailable()) {
				        		WallpaperFallback.start(this);
				        		return;
				        	}
				        	
				        	// No chooser target: set the wallpaper directly from the asset
				        	try {
						    	if (photo_path != "") {
									try {
										// Same direct stream as the route below API 9, with the
										// same use of the success flag and the same failure toast.
										wallpaperChanging = true;

										InputStream in = this.getResources().getAssets().open(photo_path);
									
										try {
											WallpaperManager.getInstance(this).setStream(in);
										} finally {
											in.close();
										}
						    		} catch (IOException e) {
										wallpaperChanging = false;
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
    
    @SuppressWarnings("deprecation")
	private Uri saveToPictures(int position, boolean wallpaper) {
    	Uri saveUri = null;
    	File saveFile = null;
    	
    	String assetPath = getPhotoAssetPath(position);
    	if (assetPath != "") {
	    	Uri sourceUri = Uri.parse(assetPath);
	    	if (sourceUri != null) {
	        	String tempFileName = sourceUri.getLastPathSegment();
	    		
	    		// The extension keeps its dot, so "sky.png" gives ".png".
	    		int extPos = tempFileName.lastIndexOf(".");
	        	String fileExt = tempFileName.substring(extPos);
	        	       	
	        	String fileName = null;
	        	if (wallpaper) {
	        		if (tempFileName == null || "".equals(tempFileName)) {
	        			fileName = "wallpaper";
	        			fileExt = ".jpg";
	        		}
	        		else {
			        	extPos = tempFileName.lastIndexOf(".");
			        	fileExt = tempFileName.substring(extPos);
			        	fileName = "wallpaper";
	        		}
	        	}
	        	else {
	            	fileName = tempFileName;
	            	if (fileName == null || "".equals(fileName)) {
	            		fileName = "image";
	            		fileExt = ".jpg";
	            	}
	        	}	        	

	            File albumDir = null;
	            // From FROYO on, the public Pictures directory API is used. Older builds put
	            // together the same Pictures location by hand from the external storage root.
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
	            	albumDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), 
	    				File.separator + "How to Draw Minecraft");
	            }
	            else {
	            	albumDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "How to Draw Minecraft");
	            }
	            
	            if (!albumDir.exists()) {
	                albumDir.mkdirs();
	            }
	            
	            String albumUriPath = albumDir.getAbsolutePath();
	            if (albumUriPath != null) {
	            	albumUriPath = buildUniqueFileUri(albumUriPath, fileName, fileExt);
	            }
	            
	            if (albumUriPath != null) {
	            	saveUri = Uri.parse(albumUriPath);
	            	if (saveUri != null) {
	            		saveFile = new File(saveUri.getPath());
	            	}
	            }

	            if (saveFile != null) {
	            	try {
						// If the copy fails, the partial file is deleted and the failure toast is
						// shown. saveUri is still returned, so the caller checks whether the file
						// exists.
						AssetFileDescriptor afd = this.getResources().getAssets().openFd(assetPath);
						copyAssetToFile(afd, saveFile);
						
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, saveUri));
					} catch (IOException e) {
						e.printStackTrace();
						saveFile.delete();
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
	            }
	    	}
    	}
    	
    	return saveUri;
    }
    
    private static String buildUniqueFileUri(String folder, String name, String extension) {
        String fileName = name + extension;
        File file = new File(folder, fileName);
        int count = 0;
        while (file.exists()) {
            count++;
            fileName = name + count + extension;
            file = new File(folder, fileName);
        }
        return "file://" + folder + File.separator + fileName;
    }
    
    /**
     * Copies in 8 KB chunks. Both streams are closed in finally, and errors from reading, writing
     * or closing are logged and rethrown to the caller.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File outFile) 
    		throws IOException
    {
    	BufferedInputStream is = null;
    	BufferedOutputStream os = null;

    	try {
    		byte[] buffer = new byte[8192];
    		int length;

    		is = new BufferedInputStream(afd.createInputStream());
    		os = new BufferedOutputStream(new FileOutputStream(outFile));
    		while ((length = is.read(buffer)) != -1) {
    			os.write(buffer, 0, length);
    		}
    	} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
    	} finally {
    		try {
        		if (is != null)
        			is.close();
        		if (os != null)
        			os.close();
    		} catch (IOException ex) {
				ex.printStackTrace();
				throw ex;
    		}
    	}
    }
    
    @Override
	public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	if (outState != null) {
    		// Same key that onCreate and onRestoreInstanceState read back.
    		outState.putBoolean("CaptionState", captionVisible);
    	}
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	if (savedInstanceState != null) {
    		// Restores the flag before calling super, with true as the default when the key is
    		// absent.
    		captionVisible = savedInstanceState.getBoolean("CaptionState", true);
    	}

    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Page count is the length of the photo file array, read again on each call, so it always
     * matches the list that getPhotoAssetPath indexes.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    	/**
    	 * Weak references by position, so the adapter can reach live fragments without keeping
    	 * alive those that FragmentStatePagerAdapter has released.
    	 */
    	private Map<Integer, WeakReference<Fragment>> fragmentRefs;
    	
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
        }

        @Override
        public final int getCount() {
            return getResources().getStringArray(R.array.Gallery71861_photo_files).length;
        }
        
        /**
         * Returns null for a position never instantiated, one that has been destroyed, or one
         * whose fragment has been garbage collected.
         */
        public final Fragment getFragmentAt(int position)
     	{
            WeakReference<Fragment> fragRef = fragmentRefs.get(position);
     	    if (fragRef != null) {
     	    	return fragRef.get();
     	    } else {
     	        return null;
     	    }
     	}

        @Override
        public final Fragment getItem(int position) {
        	Resources res = getResources();
        	PhotoViewerFragment photoViewFragment = null;
        	if (res != null) {
        		String[] photoFiles = res.getStringArray(R.array.Gallery71861_photo_files);
        		String[] photoTitles = res.getStringArray(R.array.Gallery71861_photo_titles);
        		String[] photoCaptions = res.getStringArray(R.array.Gallery71861_photo_captions);
        		
        		if (photoFiles != null && photoTitles != null && photoCaptions != null) {
	            	photoViewFragment = PhotoViewerFragment.newInstance("Gallery71861/gallery_523835_421413_71861/" + photoFiles[position], 
	            			photoTitles[position], photoCaptions[position],
	            			captionVisible, captionLoader);
        		}
        	}
            return (photoViewFragment);
        }
        
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object)
        {
        	super.destroyItem(container, position, object);
        	
            // The map entry stays, but its reference is cleared, so getFragmentAt returns null for
            // this position from now on.
            WeakReference<Fragment> fragRef = fragmentRefs.get(position);
        	if (fragRef != null) {
        		fragRef.clear();
        	}
        }
        
        @Override
        public final Object instantiateItem(ViewGroup container, int position)
        {

        	// super returns either the fragment the manager already holds or a new one from
        	// getItem. The cast holds because getItem only builds PhotoViewerFragment, and the old
        	// reference is replaced each time.
        	Object ret = super.instantiateItem(container, position);
    	    if (ret != null) {
    	    	PhotoViewerFragment fragment = (PhotoViewerFragment)ret;
                WeakReference<Fragment> fragRef = fragmentRefs.get(position);
    	        if (fragRef != null) {
    	            fragRef.clear();
    	        }
    	        
    	        fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
    	    }

    	    return ret;
        }
    }
    
    @Override
	protected void onStart() {
		super.onStart();
				
		// Lifecycle events are passed on to AdManager: after super in onStart, onStop and
		// onResume, and before super in onPause and onBackPressed.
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
	protected void onResume()
	{
		super.onResume();
		
		AdManager.onResume(this);
	}

    @Override
	public void onBackPressed() {
    	AdManager.onBackPressed(this);
    	
		super.onBackPressed();
    }
}
