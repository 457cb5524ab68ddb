/*
 * Shows a fixed set of bundled image assets in a swipeable pager, with one fragment per entry of
 * the photo file array and the title and caption arrays read at the same index. Caption visibility
 * is one activity-wide flag. It survives recreation through the saved-instance bundle and is
 * pushed into live fragments when pages scroll or are selected, or when the captions menu item
 * toggles it. Sharing builds an ACTION_SEND intent that points at a content URI for the current
 * asset. Setting a wallpaper either streams the asset into WallpaperManager, or copies it to
 * public storage, registers it with the media store and offers it through an ACTION_ATTACH_DATA
 * chooser. A receiver registered in onCreate and removed in onDestroy confirms only wallpaper
 * changes this activity started.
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
import android.widget.AdapterView;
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

public class Gallery71862 extends SherlockFragmentActivity implements ViewPager.OnPageChangeListener {
	int selectedIndex = -1;
	PhotoViewPager pager;
	PhotoPagerAdapter pagerAdapter;
	/**
	 * Gates reading a starting page from the launching intent's "index_position" extra in
	 * onCreate.
	 */
	private boolean restoreFromIntent = false;
	/**
	 * Fixed when the activity is constructed; when false the wallpaper menu item is removed and
	 * both wallpaper paths in setAsWallpaper are skipped.
	 */
	private boolean canSetWallpaper = !WallpaperSupport.isUnsupported();
	private boolean canShare = true;
	private boolean captionsAllowed = true;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    private ShareActionProvider shareProvider = null;
	private ShareHelper shareHelper = null;
	/**
	 * Set true just before a setStream call and cleared either on IOException or once the receiver
	 * has shown its toast, so other apps' wallpaper changes produce no message.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Field initializers run in declaration order, so captionsAllowed is already set here;
	 * onCreate then overwrites this from the saved state when there is one.
	 */
	private boolean captionsVisible = captionsAllowed;
	/**
	 * Static, so one helper instance is shared by every instance of this activity.
	 */
	private static ActionBarHelper actionBarHelper = new ActionBarHelper();
	
	private final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// ACTION_WALLPAPER_CHANGED is broadcast for any wallpaper change, so the pending flag
			// limits the success toast to changes requested here.
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
	
	private CaptionLoader captionLoader = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_viewer);

        final ActionBar bar = getSupportActionBar();
        if (bar != null) {
            MenuHelper.setupActionBar(bar, true, actionBarHelper.getIcon(this, "list"));
            MenuHelper.setTitle(bar, "Ghast");
        }

        if (savedInstanceState != null) {
        	// Defaults to showing captions when the bundle lacks the key.
        	captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
        	captionsVisible = captionsAllowed;
        }

       	// The same loader is handed to every fragment that getItem creates.
       	captionLoader = CaptionLoader.getInstance(this);

    	// Register the wallpaper intent receiver
    	IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    	// Paired with unregisterReceiver in onDestroy; the receiver stays registered for the whole
    	// activity lifetime.
    	registerReceiver(wallpaperReceiver, wallpaperFilter);
        
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager)findViewById(R.id.pager);
        // Converts 20 dp to pixels for the gap between pages, e.g. 40 px on a display with density
        // 2.0.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
    	pager.setPageMargin(pageMargin);
    	pager.setAdapter(pagerAdapter);
    	pager.setOnPageChangeListener(this);
        if (restoreFromIntent) {
        	int itemPosition =  -1;
        	Bundle extras = getIntent().getExtras();
            if (extras != null) {
                itemPosition = extras.getInt("index_position", -1);
            }
            // -1 means the extra was absent, so the pager stays on its default first page.
            if (itemPosition != -1) {
            	pager.setCurrentItem(itemPosition);
            }
        }
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.photoAdHolder);
        AdManager.setupAds(this, adLayout, AdLayout.AdPosition.UP);
        AdInitializer.initialize(this);
    }

    @Override
    public void onDestroy() {
    	AdManager.onDestroy(this);
        super.onDestroy();
    	unregisterReceiver(wallpaperReceiver);
    }
    
    /**
     * Returns null when sharing is disabled or the index has no asset path; otherwise a JPEG send
     * intent whose stream is the provider authority followed by the relative asset path.
     */
    private Intent createShareIntent(int item_position) {
    	Intent shareIntent = null;
    	if (canShare) {
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");
			String file = getPhotoFilePath(item_position);
			if (file != "") {
				Uri uri = Uri.parse("content://com.mivorio.dev421413.app523835.provider.FileAssetProvider/" + file);
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			} else {
				shareIntent = null;
			}
    	}
		return shareIntent;
    }

    /**
     * Wraps the share intent in a system chooser titled from resources; returns null whenever
     * createShareIntent does.
     */
    private Intent createShareChooser(int item_position) {
    	Intent chooser = null;
    	if (canShare) {
			Intent shareIntent = createShareIntent(item_position);
	    	if (shareIntent != null) {
	    		chooser = Intent.createChooser(shareIntent, getString(R.string.share_using));
	    	}
    	}
    	return chooser;
    }
    
    /**
     * Maps a page index to its asset path, or "" when the index is outside the file array or the
     * entry is empty. For example, entry "c.jpg" at index 2 gives
     * "Gallery71862/gallery_523835_421413_71862/c.jpg".
     */
    private String getPhotoFilePath(int item) {
    	String result = "";
        String[] photo_files  = getResources().getStringArray(R.array.Gallery71862_photo_files);
    	if (item >= 0 && item < photo_files.length) {
    		String photo_file = photo_files[item];
    		if (!"".equals(photo_file)) {
    			result = "Gallery71862" + "/" + "gallery_523835_421413_71862" + "/" + photo_file;
    		}
    	}
    	return result;
    }
    
    /**
     * The state adapter saves and drops fragments for pages far from the current one.
     * fragmentCache lets the activity reach the fragments still alive by position without keeping
     * them alive itself.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        private Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();
    	
    	public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int index) {
        	PhotoViewerFragment fragment = null;
        	Resources resources = getResources(); 
        	if (resources != null) {
	            String[] photo_files  = resources.getStringArray(R.array.Gallery71862_photo_files);
	            String[] photo_descs = resources.getStringArray(R.array.Gallery71862_photo_titles);
	        	String[] photo_captions = resources.getStringArray(R.array.Gallery71862_photo_captions);
	        	if (photo_files != null && photo_descs != null && photo_captions != null) {
	        		fragment = PhotoViewerFragment.newInstance("Gallery71862" + "/" + "gallery_523835_421413_71862" + "/" + photo_files[index], photo_descs[index], photo_captions[index], captionsVisible, captionLoader);
	        	}
        	}
            return fragment;
        }

        @Override
        public final int getCount() {
        	// The page count is the length of the file array, re-read from resources on each call.
        	String[] photo_files  = getResources().getStringArray(R.array.Gallery71862_photo_files);
            return photo_files.length;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
        	super.destroyItem(container, position, object);
        	// Clearing the reference makes getFragment return null for a destroyed page; the map
        	// entry itself stays.
        	final WeakReference<Fragment> existingFragRef = fragmentCache.get(Integer.valueOf(position));
			if (existingFragRef != null) {
				existingFragRef.clear();
			}
        }
        
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
        	// The superclass returns the fragment already added for this position, or builds one
        	// through getItem. The cast below assumes every page is a PhotoViewerFragment.
        	Object newObj = super.instantiateItem(container, position);
        	if (newObj != null) {
	        	PhotoViewerFragment newFragment = (PhotoViewerFragment) newObj;
				// Any older reference for this position is cleared before the new fragment
				// replaces it in the map.
				final WeakReference<Fragment> existingFragRef = fragmentCache.get(Integer.valueOf(position));
				if (existingFragRef != null) {
					existingFragRef.clear();
				}
				fragmentCache.put(Integer.valueOf(position), new WeakReference<Fragment>(newFragment));
        	}
           return newObj;
        }

        /**
         * Returns null for a position that was never instantiated, has been destroyed, or whose
         * fragment was garbage-collected; it never creates a page.
         */
        public Fragment getFragment(int position) {
        	WeakReference<Fragment> existingFragRef = fragmentCache.get(Integer.valueOf(position));
			return existingFragRef != null ? existingFragRef.get() : null;
        }
	}
    
    /**
     * Skips out-of-range positions. instantiateItem is used as a lookup: it returns the existing
     * fragment for a live page and creates one only when none exists. forceState is passed
     * straight to the fragment.
     */
    private void updateFragment(int position, boolean captionState, boolean forceState) {
    	if (position >= 0 && position < pagerAdapter.getCount()) {
	    	PhotoViewerFragment photoFrag = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, position);
	    	if (photoFrag != null) {
				photoFrag.setCaptionVisible(captionState, forceState);
	    	}
    	}
    }
    
    @Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// While dragging, the page at position and the one after it are both on screen, so both
		// get the current flag; past the last page the bounds check drops the second call, e.g.
		// position 4 of 5 pages.
		updateFragment(position, captionsVisible, false);
		updateFragment(position + 1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(int position) {
    	pager.resetPageStates();
    	updateFragment(position, captionsVisible, false);
    	// update share provider intent
    	if (shareProvider != null) {
    		// Re-points the share action at the newly selected photo; the intent is null when that
    		// index has no asset path.
    		shareProvider.setShareIntent(createShareIntent(pager.getCurrentItem()));
    	}
	}
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
	    // Dialog id 0 is the one the about menu item requests through showDialog(0).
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
    		if (!captionsAllowed) {
    			menu.removeItem(R.id.captions);
    		}
    		if (!canShare) {
    			menu.removeItem(R.id.share);
    		}
    		if (!canSetWallpaper) {
    			menu.removeItem(R.id.set_as_wallpaper);
    		}
    		// Shared items are added after the disabled items have been removed, so the removals
    		// never touch them.
    		MenuHelper.addCommonItems(inflater, menu);
    	} 
		MenuItem shareItem = menu.findItem(R.id.share);
		if (shareItem != null) {
			// The provider exists only when the share item survived the removals above; the
			// history file is named before the first intent is set.
			shareProvider = (ShareActionProvider)shareItem.getActionProvider();
			if (shareProvider != null) {
				shareProvider.setShareHistoryFileName("share_history.xml");
				shareProvider.setShareIntent(createShareIntent(pager.getCurrentItem()));
			}
		}
    	return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean doSuperHandle = false;
    	switch (item.getItemId()) {
            case R.id.captions:
            	// Flips the flag, forces the visible page to apply it, and updates the other live
            	// fragments without forcing. Pages created later pick up the new flag in getItem.
            	captionsVisible = !captionsVisible; 
            	int currentPos = pager.getCurrentItem();
            	updateFragment(currentPos, captionsVisible, true);
            	// Uses getFragment rather than instantiateItem so the loop reaches only fragments
            	// that already exist and creates none.
            	for (int i=0; i < pagerAdapter.getCount(); i++) {
            		PhotoViewerFragment photoFrag = (PhotoViewerFragment)pagerAdapter.getFragment(i);
	            	if (currentPos != i && photoFrag != null) {
		    			photoFrag.setCaptionVisible(captionsVisible, false);
	            	}
            	}
                break;
            case R.id.set_as_wallpaper:
            	setAsWallpaper(pager.getCurrentItem());
                break;
            case R.id.share:
            	startActivity(createShareChooser(pager.getCurrentItem()));
                break;
            case R.id.about:
            	showDialog(0);
            	break;
            default:
            	if (!MenuHelper.handleItemSelected(this, item)) {
            		doSuperHandle = true;
            	}
            	break;
        }
    	// Items handled here return true; only items MenuHelper also declines reach the
    	// superclass.
    	return doSuperHandle ? super.onOptionsItemSelected(item) : true;
    }

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (canSetWallpaper) {
			// All context items share item id 0, so the group ids 1 (wallpaper) and 3 (share) are
			// what onContextItemSelected dispatches on.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (canShare) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}
    
    @Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
    	final int item_position = pager.getCurrentItem();
		boolean result = true;
    	if (item_position != AdapterView.INVALID_POSITION) {
			// Dispatches on group id; group 2 is consumed without action, and unknown groups go to
			// the superclass.
			switch (item.getGroupId()) {
                case 1: // Set as wallpaper
                	if (canSetWallpaper) {
                		setAsWallpaper(item_position);
                	}
                	break;
                case 2:
                	// no action
                	break;
                case 3: // share
        			if (canShare) {
        				Intent chooser = createShareChooser(item_position);
        				if (chooser != null) {
        					startActivity(chooser);
        				}
        			}
        			break;
                default:
        			result = super.onContextItemSelected(item);
			}
		} else {
    		result = super.onContextItemSelected(item);
    	}
		
		return result;
	}
    
    /**
     * Takes one of two paths. Below API 9, unless WallpaperFallback prefers the chooser, the asset
     * is streamed into WallpaperManager. Otherwise the asset is copied out and offered through an
     * ACTION_ATTACH_DATA chooser, and the direct stream is used only when no activity can take the
     * chooser and no fallback exists.
     */
    private void setAsWallpaper(int item_position) {
		if (canSetWallpaper) {
	        // Below API 9, unless WallpaperFallback prefers the chooser, the asset is
	        // streamed straight into WallpaperManager. Otherwise the image is copied out and
	        // offered to other apps through ACTION_ATTACH_DATA.
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperFallback.prefersChooser()) {
	            String file = getPhotoFilePath(item_position);
	    		if (file != "") {
					try {
						// The flag must be set before setStream, because the change broadcast it
						// triggers is what shows the success toast.
						wallpaperPending = true;
						InputStream in = getResources().getAssets().open(file);
						WallpaperManager wallpaperManager = WallpaperManager.getInstance(Gallery71862.this);
						try {
							wallpaperManager.setStream(in);
						} finally {
							// The asset stream is closed whether setStream succeeds or throws; an
							// IOException from either clears the pending flag and shows the
							// failure toast.
							in.close();
						}
					} catch (IOException ex) {
						wallpaperPending = false;
						Toast.makeText(Gallery71862.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
	        } else if (canSetWallpaper) {
        		String fileAsset = getPhotoFilePath(item_position);
	    		if (fileAsset != "") {
	    			Uri uri = null;
	                Uri imageUri = createPictureUri(item_position, canSetWallpaper);
	                File newFile = new File(imageUri.getPath());
	                String filePath = newFile.getAbsolutePath(); 
	                // Looks the copied file up in the media store by its path, so an
	                // already-registered image reuses its row id.
	                Cursor cursor = Gallery71862.this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	                        new String[] { MediaStore.Images.Media._ID },  MediaStore.Images.Media.DATA + "=? ", new String[] { filePath }, null);
	                if (cursor != null && cursor.moveToFirst()) {
	                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
	                    // Builds the content URI from the row id, e.g. id 57 gives the external
	                    // images URI ending in /57.
	                    uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);    
	                } else if (newFile.exists()) {
	                	// Register the image with the media store
	                	ContentValues values = new ContentValues();
	                    values.put(MediaStore.Images.Media.DATA, filePath);
	                    // Registers the file with the media store when no row exists yet but the
	                    // copy is on disk; if neither holds, uri stays null and nothing is
	                    // started.
	                    uri = Gallery71862.this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	                }
	                if (cursor != null) {
	                    cursor.close();
	                }
		    		if (uri != null) {
		    			Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
		                attachIntent.setDataAndType(uri, "image/*");
		                attachIntent.putExtra("mimeType", "image/*");
		                Intent chooserIntent = Intent.createChooser(attachIntent, Gallery71862.this.getString(R.string.set_as_chooser_title));
		                // NEW_TASK lets the chosen wallpaper or crop activity run in its own task.
		                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                try {
		                	startActivity(chooserIntent);
		                } catch (ActivityNotFoundException anf) {
		                	// Reached when no activity can handle the attach intent;
		                	// WallpaperFallback is tried first, then the same direct stream as the
		                	// older-API path.
		                	if (WallpaperFallback.isAvailable()) {
		                		WallpaperFallback.start(Gallery71862.this);
		                	} else {
			            		try {
			            			String file = getPhotoFilePath(item_position);
			            			if (file != "") {
			    						try {
			    							wallpaperPending = true;
			    							InputStream in = getResources().getAssets().open(file);
			    							WallpaperManager wallpaperManager = WallpaperManager.getInstance(Gallery71862.this);
			    							try {
			    								wallpaperManager.setStream(in);
			    							} finally {
			    								in.close();
			    							}
			    						} catch (IOException ex) {
			    							wallpaperPending = false;
			    							Toast.makeText(Gallery71862.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
			    						}
			    					}
			            		} catch (NullPointerException ex)  {
			            		}
		                	}
		                }
		    		}
	    		}
	        }
		}
	}
    
    /**
     * Derives the copy's name from the asset's last path segment, then copies the asset there and
     * asks the media scanner to index it. For a wallpaper the title is "wallpaper" and the
     * extension comes from the asset, so "x/y/cat.png" becomes wallpaper.png, or wallpaper1.png if
     * that exists.
     */
    private Uri createPictureUri(int item_position, boolean isWallpaper) {
    	Uri result = null;
    	File fileTo = null;
    	String fileAsset = getPhotoFilePath(item_position);
		if (fileAsset != "") { 
    		Uri srcUri = Uri.parse(fileAsset);
    		if (srcUri != null) {
    			String fileName = srcUri.getLastPathSegment();
    			// The extension keeps its leading dot, e.g. ".png".
    			String ext = fileName.substring(fileName.lastIndexOf("."));
    			String title = "";
    			if (isWallpaper) {
    				title = "wallpaper";
    				if (fileName != null && !"".equals(fileName)) {
    					ext = fileName.substring(fileName.lastIndexOf("."));
    				} else {
    					ext = ".jpg";
    				}
    			} else {
    				title = "image";
    				if (fileName != null && !"".equals(fileName)) {
    					title = fileName;
    				} else {
    					ext = ".jpg";
    				}
    			}
    			final int currentapiVersion = Build.VERSION.SDK_INT;
    			File parentDir;
    			// API 8 and later use the platform's public pictures directory; older builds build
    			// the same Pictures path under the external storage root by hand.
    			if (currentapiVersion >= Build.VERSION_CODES.FROYO) {
    				parentDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "How to Draw Minecraft");
    			} else {
    				parentDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"+ File.separator + "How to Draw Minecraft");
    			}
    			if (!parentDir.exists()) {
    				// Creates any missing parent folders before a free name is searched for.
    				parentDir.mkdirs();
    			}
    			String folder = parentDir.getAbsolutePath();
    			String newFileName = null;
    			if (folder != null) { 
    				newFileName = uniqueFileUri(folder, title, ext);
    			}
    			if (newFileName != null) {
    				result = Uri.parse(newFileName);
    				if (result != null) {
    					fileTo = new File(result.getPath());
    				}
    			}
    			if (fileTo != null) {
    	    	    try {
					    // openFd works only on assets stored uncompressed in the package; for a
					    // compressed asset it throws an IOException, which lands in the catch
					    // below.
					    AssetFileDescriptor fileAssetDescriptor = getResources().getAssets().openFd(fileAsset);
	    	    		copyAsset(fileAssetDescriptor, fileTo);
	    	    		// Tell the media scanner about the new file so that it is immediately available to the user.
	    	    		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
    	    	    } catch (IOException ex) {
    	    	    	ex.printStackTrace();
    	    	    	// Deletes the partly written copy so a truncated image is not left in the
    	    	    	// pictures folder.
    	    	    	fileTo.delete();
    	    	    	Toast.makeText(Gallery71862.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
    	    	    }
    			}
    		}
		}
    	return result;
    }

	private static String uniqueFileUri(String folder, String title, String ext) {
		String fileName = title + ext;
		File f = new File(folder, fileName);
		int i = 0;
		while (f.exists()) {
			i++;
			fileName = title + i + ext;
			f = new File(folder, fileName);
		}
		return "file://" + folder + File.separator + fileName;
	}
    
    /**
     * Copies the asset into dst in 8 KB chunks until read returns -1, closes both streams in
     * finally, and rethrows any IOException to the caller after printing it.
     */
    private static void copyAsset(AssetFileDescriptor src, File dst) throws IOException {
    	InputStream in = null;
    	OutputStream out = null;
    	try {
    	    byte[] buf = new byte[8192];
    	    in = new BufferedInputStream(src.createInputStream());
    	    out = new BufferedOutputStream(new FileOutputStream(dst));
    	    
    	    int len;
    	    while ((len = in.read(buf)) != -1) {
    	        out.write(buf, 0, len);
    	    }
    	} catch (IOException ex) {
    		ex.printStackTrace();
    		throw ex;
    	} finally {
    	    try {
				if (in != null) {in.close();}
	    	    if (out != null) {out.close();}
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
	    	// Stored under the same key that onCreate and onRestoreInstanceState read back.
	    	outState.putBoolean("CaptionState", captionsVisible);
    	}
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
	if (state != null) {
		// Runs after onStart with the same bundle onCreate saw, so the flag is re-read with the
		// same true default.
		captionsVisible = state.getBoolean("CaptionState", true);
	}
	super.onRestoreInstanceState(state);
    }
    
    /**
     * AdManager is notified after super in onStart and onResume, and before super in onPause, so
     * it sees the activity fully started and not yet paused.
     */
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
}
