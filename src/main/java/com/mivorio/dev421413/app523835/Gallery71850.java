/*
 * A swipeable full-screen photo viewer whose pages are PhotoViewerFragments, one for each entry in
 * a bundled string array of asset file names. The inner pager adapter builds those fragments and
 * keeps weak references to live ones, so the activity can push its single shared captionVisible
 * flag to them; that flag is saved in instance state under "CaptionState". Sharing points at a
 * content URI built from the asset path. Setting a wallpaper either streams the asset straight to
 * WallpaperManager or copies it to external pictures storage, finds or inserts a MediaStore row
 * and opens an ACTION_ATTACH_DATA chooser. wallpaperPending is set before a direct write and is
 * cleared by the registered receiver, which then shows a success toast.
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
import android.provider.MediaStore.Images;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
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

public class Gallery71850 extends SherlockFragmentActivity implements ViewPager.OnPageChangeListener {
	
	int lastPosition = -1;
	
	/**
	 * When true, onCreate opens the pager at the "index_position" intent extra; -1 or a missing
	 * extra leaves the first page.
	 */
	private boolean useIntentIndex = false;
	/**
	 * Fixed once at construction; it gates the wallpaper menu item, the context menu entry and
	 * every path in setAsWallpaper.
	 */
	private boolean canSetWallpaper = !WallpaperSupport.isUnsupported();
	private boolean canShare = true;
	private boolean captionsEnabled =true;
	
	/**
	 * One instance is kept so the same object can be unregistered in onDestroy.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	
	/**
	 * Stays null until onCreateOptionsMenu finds the share item, so onPageSelected checks it
	 * before retargeting the intent.
	 */
	private ShareActionProvider shareActionProvider = null;
	private ShareHelper shareHelper = null;
	
	private static ActionBarHelper actionBarHelper = new ActionBarHelper();
	
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;
	
	/**
	 * True only between a direct WallpaperManager write and the next wallpaper-changed broadcast
	 * or write failure.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Field initializers run in declaration order, so captionsEnabled is already set when this
	 * copies it.
	 */
	private boolean captionVisible = captionsEnabled;
	
	private CaptionLoader captionLoader = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_viewer);
        
        // Set up ActionBar
      	final ActionBar actionBar = getSupportActionBar();
      	if (actionBar != null) {
      		  		
      		MenuHelper.setupActionBar(actionBar, true, actionBarHelper.getIcon(this, "list"));
      		MenuHelper.setTitle(actionBar, "Creeper");
      		
      	}
		
		if (savedInstanceState != null) {
			// A bundle without the key defaults to showing captions.
			captionVisible = savedInstanceState.getBoolean("CaptionState", true);
		} else {
			captionVisible = captionsEnabled;
		}
	    		
		captionLoader = CaptionLoader.getInstance(this);
		
		// Register receiver for changes to the wallpaper
		final IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Paired with unregisterReceiver in onDestroy; both must stay balanced or the second call
		// throws.
		registerReceiver(wallpaperReceiver, wallpaperFilter);
        
				
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		pager = (PhotoViewPager)findViewById(R.id.pager);
		// Converts 20 dip to pixels for the gap between pages, e.g. 40 px on a display with
		// density 2.0.
		pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		
		if (useIntentIndex) {
			final Bundle extras = getIntent().getExtras();
			int position = -1;
			if (extras != null) {
				position = extras.getInt("index_position", -1);
			}
			if (position != -1)
					pager.setCurrentItem(position);
		}
		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.photoAdHolder);
       
        // Ads
    	AdManager.setupAds(this, adLayout, AdLayout.AdPosition.UP);
     		
		AdInitializer.initialize(this);
		
	}	
	
	@Override
	public void onDestroy () {
		AdManager.onDestroy(this);
		super.onDestroy();
		unregisterReceiver(wallpaperReceiver);
	}
	
	private Intent createShareIntent (final int position) {
		
		if (!canShare)
			return null;
		
		final Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/jpeg");
		
		final String filename = getPhotoPath(position);
		if (filename != "") {
			final Uri uri = Uri.parse("content://com.mivorio.dev421413.app523835.provider.FileAssetProvider"
									+ "/" + filename);

			share.putExtra(Intent.EXTRA_STREAM, uri);

	        return share;
		}
		
		return null;
	}
	
	private Intent createChooser (final int position) {
		
		if (!canShare)
			return null;
		
		final Intent share = createShareIntent(position);
		if (share != null) {
			return Intent.createChooser(share, getString(R.string.share_using));
		} else {
			return null;
		}
		
	}
	
	/**
	 * Re-reads the resource array on every call; a negative or out-of-range position, or an empty
	 * array entry, yields "", which all callers treat as "no photo here".
	 */
	private String getPhotoPath (final int position) {
		final String [] filenames = getResources().getStringArray(R.array.Gallery71850_photo_files);
		if (position >= 0 && position < filenames.length && !"".equals(filenames[position])) {
			return "Gallery71850/gallery_523835_421413_71850/" + filenames[position];
		} else {
			return "";
		}
	}	
	
	/**
	 * instantiateItem returns the existing fragment for a page or creates one, so this also works
	 * for pages not yet shown; the bounds check makes position + 1 on the last page a no-op.
	 */
	private void setCaptionVisible (final int position, final boolean visible, final boolean animate) {
		if (position < 0 || position >= pagerAdapter.getCount())
			return;
		
		final PhotoViewerFragment photoFrag = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, position);
		if (photoFrag != null)
			photoFrag.setCaptionVisible(visible, animate);
	}
	
	// Page scrolled
	@Override
	public final void onPageScrolled (int position, float positionOffset, int positionOffsetPixels) {
		// While dragging, the current page and the one sliding in both get the current caption
		// state without animation, so the revealed page already matches.
		setCaptionVisible(position, captionVisible, false);
		setCaptionVisible(position + 1, captionVisible, false);
	}

	// Page scroll state changed
	@Override
	public final void onPageScrollStateChanged (int state) {
	}

	// Page selected
	@Override
	public final void onPageSelected (int position) {
		pager.resetPageStates();
		// After a page change, the caption state is reapplied and the share provider is pointed at
		// the newly selected photo.
		setCaptionVisible(position, captionVisible, false);
		if (shareActionProvider != null)
			shareActionProvider.setShareIntent(createShareIntent(pager.getCurrentItem()));		
	}		
	
	@Override
	protected Dialog onCreateDialog (final int id) {
		Dialog dialog;
				
		switch (id) {
		// Id 0 is the about dialog requested by showDialog(0) in onOptionsItemSelected.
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
	protected void onPrepareDialog (final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        
        if (menu != null) {
        	
        	// Remove menu options that aren't appropriate
						
        	if (!captionsEnabled)
        		menu.removeItem(R.id.captions);
			
			if (!canShare)
				menu.removeItem(R.id.share);
			
			if (!canSetWallpaper)
        		menu.removeItem(R.id.set_as_wallpaper);
        	
        	// Add additional menu options
        	MenuHelper.addCommonItems(inflater, menu);
        }
        
        // Set up the share intent
        final MenuItem shareMenuItem = menu.findItem(R.id.share);
        if (shareMenuItem != null) {
			shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
	        if (shareActionProvider != null) {
	    		// The initial intent targets the page showing when the menu is built;
	    		// onPageSelected keeps it current afterwards.
	    		shareActionProvider.setShareHistoryFileName("share_history.xml");
	    		shareActionProvider.setShareIntent(createShareIntent(pager.getCurrentItem()));
	        }
        }
        
        return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem menuItem) {
		boolean result = true;

		switch (menuItem.getItemId()) {
		case R.id.share: startActivity(createChooser(pager.getCurrentItem())); break;
		case R.id.about: showDialog(0); break;
		case R.id.captions:
			// The current page animates its caption; other cached fragments switch instantly, and
			// pages created later pick the flag up in getItem.
			captionVisible = !captionVisible;
			int pos = pager.getCurrentItem();
			setCaptionVisible(pos, captionVisible, true);
			PhotoViewerFragment photoFrag;
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				photoFrag = (PhotoViewerFragment)pagerAdapter.getCachedFragment(i);
				if (i != pos) {
					if (photoFrag != null) {
						photoFrag.setCaptionVisible(captionVisible, false);
					}
				}
			}
			break;
		case R.id.set_as_wallpaper: setAsWallpaper(pager.getCurrentItem()); break;
		default:
			// Unknown items go to MenuHelper first, then to the superclass; false is returned only
			// if neither handles the item.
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
	public void onCreateContextMenu(android.view.ContextMenu menu, View v,android.view.ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Add menu items
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		// Group ids 1 (wallpaper) and 3 (share) are what onContextItemSelected switches on; every
		// item uses id 0.
		if (canSetWallpaper)
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		if (canShare)
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
	}
	
	@Override
	public boolean onContextItemSelected (android.view.MenuItem item) {
		boolean result;
		
		final int position = pager.getCurrentItem();
		if (position != -1) {
			result = true;
			// Dispatch is by group id, not item id, because all added items share id 0; group 2 is
			// consumed without action.
			switch (item.getGroupId()) {
				case 1: if (canSetWallpaper) setAsWallpaper(position); break;
				case 2: break;
				case 3: if (canShare) {
					final Intent intent = createChooser(position);
					if (intent != null) {
						startActivity(intent);				
					}
				} break;
				default:
					result = super.onContextItemSelected(item);					
					break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}
	
	private void setAsWallpaper (int position) {
		if (canSetWallpaper) {
			final int API_LEVEL = android.os.Build.VERSION.SDK_INT;
			// Below API 9, unless the fallback prefers the chooser, the asset is written straight to
			// WallpaperManager. Newer devices go through an ACTION_ATTACH_DATA chooser instead.
			if (API_LEVEL < android.os.Build.VERSION_CODES.GINGERBREAD  && !WallpaperFallback.prefersChooser()) {
				// Old API - use WallpaperManager to set wallpaper
				final String path = getPhotoPath(position);
				if (path != "") {
					try {
						// Set before the write because the change broadcast can arrive during
						// setStream; on IOException it is reset so a later unrelated change shows
						// no success toast.
						wallpaperPending = true;
						final InputStream iStream = getResources().getAssets().open(path);
						try {
							WallpaperManager.getInstance(Gallery71850.this).setStream(iStream);
						} finally {
							// Closed in finally so the asset stream is released whether setStream
							// succeeds or throws.
							iStream.close();
						}
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(Gallery71850.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}

			} else {
				if (canSetWallpaper) {
					final String path = getPhotoPath(position);
					if (path != "") {
						Uri imageFileUri = getShareUri(position, canSetWallpaper);
						File imageFile = new File(imageFileUri.getPath());
						String imageFilePath = imageFile.getAbsolutePath();
						ContentResolver cr = getContentResolver();
						// Looks for an existing MediaStore row whose DATA column equals the copied
						// file path, so repeated requests reuse its id instead of adding another
						// row.
						Cursor cursor = cr.query(Images.Media.EXTERNAL_CONTENT_URI, new String[] {Images.Media._ID}, Images.Media.DATA+"=? ", new String[] { imageFilePath }, null);
						Uri uri = null;
						if (cursor != null && cursor.moveToFirst()){
							int id = cursor.getInt(cursor.getColumnIndex(Images.Media._ID));
							uri = Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, ""+id);
						} else if (imageFile.exists()) {        
							ContentValues values=new ContentValues();
							values.put(Images.Media.DATA, imageFilePath);
							uri = cr.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						// Closed after both branches, since the cursor is only read inside the
						// first one.
						if (cursor != null) {
							cursor.close();
						}
						
						if (uri != null) {
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(uri, "image/*");
							intent.putExtra("mimeType", "image/*");   
							
							Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
							chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try {
								startActivity(chooserIntent);
							} catch (ActivityNotFoundException e) {
								// When no activity can take the chooser, the fallback is tried
								// first, then a direct WallpaperManager write like the old-API
								// path.
								if (WallpaperFallback.isAvailable()) {
									WallpaperFallback.start(Gallery71850.this);
								} else {
									try {
										if (path != "") {
											try {
												wallpaperPending = true;
												final InputStream iStream = getResources().getAssets().open(path);
												try {
													WallpaperManager.getInstance(Gallery71850.this).setStream(iStream);
												} finally {
													iStream.close();
												}
											} catch (IOException ie) {
												wallpaperPending = false;
												Toast.makeText(Gallery71850.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									} catch (NullPointerException ne) {
									}
								}
							}
						}

					}
				}
					
			}
		}
	}
	
	private Uri getShareUri (int position, final boolean setAsWallpaper) {
		
		final String path = getPhotoPath(position);
		if (path != "") {
			final Uri uri = Uri.parse(path);
			if (uri != null) {
				
				String imageName = uri.getLastPathSegment();
				String ext = imageName.substring(imageName.lastIndexOf("."));
				
				String filename;
				if (setAsWallpaper) {
					if (imageName == null || "".equals(imageName)) {
						filename = "wallpaper";
						ext = ".jpg";
					} else {
						ext = imageName.substring(imageName.lastIndexOf("."));
						filename = "wallpaper";
					}
				} else {
					if (imageName == null || "".equals(imageName)) {
						filename = "image";
						ext = ".jpg";
					} else {
						filename = imageName;
					}
				}
				
				File dir = null;
				final int API_LEVEL = android.os.Build.VERSION.SDK_INT;
				// From API 8 the public Pictures directory is available; older builds assemble the
				// same kind of path from the external storage root.
				if (API_LEVEL >= android.os.Build.VERSION_CODES.FROYO) {
					dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "How to Draw Minecraft");	
				} else {
					dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "How to Draw Minecraft");
				}
				
				if(!dir.exists())
					dir.mkdirs();
				
				String filePath = dir.getAbsolutePath();
				if (filePath != null)
					filePath = uniquePath(filePath, filename, ext);
				
				Uri fileUri = null;
				if (filePath != null)
					fileUri = Uri.parse(filePath);
				
				File file = null;
				if (fileUri != null) {
					file = new File(fileUri.getPath());
				}
				
				
				if (file == null)
					return fileUri;
				
				// copy the image to the filesystem
				try {
					AssetFileDescriptor afd = getResources().getAssets().openFd(path); 
					copyAsset(afd, file);
					
					// Asks the media scanner to index the new file so gallery apps and MediaStore
					// queries can see it.
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
					sendBroadcast(intent);
					
					return fileUri;

				} catch (IOException e) {
					e.printStackTrace();
					// The partial copy is deleted but fileUri is still returned; the caller's
					// imageFile.exists() check then sees no file and inserts no MediaStore row.
					file.delete();
					Toast.makeText(Gallery71850.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
					
				return fileUri;
				
			}
		}
		
		return null;
	}
	
	private static String uniquePath (String parent, String child, String ext) {
		String name = child;
		int i = 0;
		File file = new File(parent, name + ext);
		while (file.exists()) {
			i++;
			name = child + i;
			file = new File(parent, name + ext);
		}
		
		return "file://" + parent + File.separator + name + ext;
	}
	
	/**
	 * Streams the asset into targetLocation in 8 KiB chunks; the output file is created or
	 * overwritten, and IO errors are logged and rethrown to the caller.
	 */
	private static void copyAsset(AssetFileDescriptor input, File targetLocation) throws IOException {

	    BufferedInputStream inputBuffer = null;
	    BufferedOutputStream outputBuffer = null;

	    try {
	        int size = 1024 * 8;
	        byte[] buffer = new byte[size];
	        
	        inputBuffer = new BufferedInputStream(input.createInputStream());
	        outputBuffer = new BufferedOutputStream(new FileOutputStream(targetLocation));

	        int bytesRead = 0;
	        while ((bytesRead = inputBuffer.read(buffer)) != -1) {
	            outputBuffer.write(buffer, 0, bytesRead);
	        }
	    } catch (final IOException e) {
	        e.printStackTrace();
	        throw e;
	    } finally {
	        // Both streams are closed here whether or not the copy failed; a close failure is
	        // rethrown as well.
	        try {
	            if (inputBuffer != null) {
	                inputBuffer.close();
	            }
	            if (outputBuffer != null) {
	                outputBuffer.close();
	            }
	        } catch (final IOException e) {
	            e.printStackTrace();
	            throw e;
	        }
	    }

	}
			
	@Override
	public void onSaveInstanceState (final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null)
			outState.putBoolean("CaptionState", captionVisible);
	}
    
    @Override
	protected void onRestoreInstanceState (final Bundle savedInstanceState) {
    	if (savedInstanceState != null) {
    		// Restored before super so fragments the superclass restores already see the right
    		// flag when the adapter builds pages.
    		captionVisible = savedInstanceState.getBoolean("CaptionState", true);
    	}
		super.onRestoreInstanceState(savedInstanceState);		
	}
		
	@Override
	protected void onStart() {
		super.onStart();
		// Ad lifecycle hooks run after super on start and resume, and before super on pause,
		// stop-free back and destroy paths.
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
	 * Page count is the length of the photo file array; titles and captions are read at the same
	 * index, so the three arrays are expected to line up in length.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		
		/**
		 * Weak references let the adapter find live fragments without keeping alive fragments that
		 * FragmentStatePagerAdapter has released.
		 */
		private Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
	
		public PhotoPagerAdapter (final FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public final int getCount () {
			
			return Gallery71850.this.getResources().getStringArray(R.array.Gallery71850_photo_files).length;
		}
		
		/**
		 * Returns null for a page never instantiated, one already destroyed or one
		 * garbage-collected.
		 */
		public final Fragment getCachedFragment (int position) {

	        final WeakReference<Fragment> fragRef = fragmentRefs.get(position);
	        if (fragRef != null) {
	            return fragRef.get();
	        } else {
	        	return null;
	        }
		}
		
		@Override
		public final Fragment getItem (int position) {
			Fragment frag = null;
			final Resources res = Gallery71850.this.getResources();
			if (res != null) {
				final String [] filenames = res.getStringArray(R.array.Gallery71850_photo_files);
				final String [] titles = res.getStringArray(R.array.Gallery71850_photo_titles);
				final String [] captions = res.getStringArray(R.array.Gallery71850_photo_captions);
				
				if (filenames != null && titles != null && captions != null) {

					// Uses the same asset prefix as getPhotoPath, and passes the current caption
					// flag so a newly created page matches the others.
					frag = PhotoViewerFragment.newInstance("Gallery71850/gallery_523835_421413_71850/" + filenames[position], titles[position], captions[position], captionVisible, Gallery71850.this.captionLoader);						
				}
			}
			
			return (frag);
		}
		
		@Override
	    public final void destroyItem (ViewGroup container, int position, Object object) {
	        super.destroyItem(container, position, object);
	        // Clears the reference but leaves the map entry, so getCachedFragment returns null for
	        // this position afterwards.
	        final WeakReference<Fragment> fragRef = fragmentRefs.get(position);
	        if (fragRef != null) {
	            fragRef.clear();
	        }
	    }

	    @Override
	    public final Object instantiateItem (ViewGroup container, int position) {
	        // The superclass either returns the fragment it already holds or creates one through
	        // getItem; the previous reference is cleared and replaced in both cases.
	        Object object = super.instantiateItem(container, position);
	        if (object != null) {
	            PhotoViewerFragment fragment = (PhotoViewerFragment) object;
	            WeakReference<Fragment> fragRef = fragmentRefs.get(position);
	            if (fragRef != null) {
	                fragRef.clear();
	            }
	            fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
	        }
	        return object;
	    }

	}
	
	/**
	 * Inner, non-static class so it can read and clear the activity's wallpaperPending flag; only
	 * the direct WallpaperManager paths set that flag, so chooser-based changes produce no toast
	 * here.
	 */
	private final class WallpaperReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive (final Context context, final Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
			
		}
		
	}

}
