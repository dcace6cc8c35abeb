/*
 * Loads a makeup-looks database made of three JSON files (looks, hairstyles, products), checks a
 * server for newer data, and downloads it into numbered folders under external storage. A load
 * thread reads the files from the current numbered folder, or from the bundled asset if any file
 * is missing or empty. It parses them into the shared lists, cross-checks looks against hairstyles
 * and products, then asks the delegate to proceed and starts an update check. The check thread and
 * the update thread use the highest lastModified values seen during parsing. An update copies the
 * current data into folder index+1, downloads into it, and on success records that folder as
 * current in SharedPreferences. All delegate callbacks are posted to the main thread.
 */
package com.selverel.instantlooks.base.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.selverel.libs.signal.SignalManager;
import com.selverel.libs.utils.AssertUtils;
import com.selverel.libs.utils.DigestUtils;
import com.selverel.libs.utils.ThreadUtils;
import com.selverel.math.NumberUtils;
import com.selverel.math.Vector2D;
import com.selverel.utils.AppKeys;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.FilePaths;
import com.selverel.utils.Timer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also listens for app signals so that an "onDestroy" signal can interrupt its worker threads.
 */
public class DatabaseManager implements SignalManager.SignalListener
{
	static final String TAG = DatabaseManager.class.getSimpleName();
	
	/**
	 * Callbacks for the host; every one is posted through ThreadUtils.getMainHandler(), so
	 * implementations run on the main thread, never on the worker threads.
	 */
	public static interface Delegate
	{
		public void onLoadFinished( DatabaseManager databaseManager, final String hairstylesDir );		
		/**
		 * Called only when the check thread counted at least MINIMUM_NUM_CHANGES changed looks and
		 * found enough free storage; the host answers with updateData() or postponeUpdate().
		 */
		public void onAskUserForUpdate( DatabaseManager databaseManager, final int numChanges );
		/**
		 * success is false when copying, a JSON save or a download fails, or when no folder could
		 * be prepared; the previous folder then stays current.
		 */
		public void onUpdateFinished( DatabaseManager databaseManager, final boolean success );
		/**
		 * progress runs 0..PROGRESS_MAX: the copy phase fills 0..PROGRESS_OFFSET and the download
		 * phase fills the rest.
		 */
		public void onUpdateProgressChanged( DatabaseManager databaseManager, final int progress );
	}
	/**
	 * Used unchecked in the load, ask-for-update and update-finished callbacks, so setDelegate
	 * must run before loadData or updateData.
	 */
	Delegate delegate;
	
	public void setDelegate( Delegate del )
	{
		delegate = del;
	}
	
	// Preference Keys
	protected static final String PREFS_NAME_DATABASE = "database";
	/**
	 * Index of the numbered folder holding the data in use; -1, the default, means no downloaded
	 * folder has been made current yet.
	 */
	protected static final String PREFS_CURRENT_DIR   = "current_dir";
	/**
	 * Time in milliseconds of the last successful update, or of a postponement; checkForUpdates
	 * compares it with the current time.
	 */
	protected static final String PREFS_LAST_UPDATE   = "last_update";
	
	/**
	 * Converted to 1 * 24*60*60*1000 = 86,400,000 ms in checkForUpdates; the product stays within
	 * int range.
	 */
	protected static final int DAYS_UNTIL_UPDATE = 1;
	
	// No update if there is too few changes
	protected static final int MINIMUM_NUM_CHANGES = 10;
	
	
	// Free storage needed before an update is considered
	protected static final long MEM_REQUIRED_PER_LOOK = 512 * 1000;	// 500 KB
	/**
	 * 200 * 1024 * 1024 = 209,715,200 bytes; below this, checkForUpdates gives up before
	 * contacting the server.
	 */
	protected static final long MINIMUM_MEM_REQUIRED = 200 * 1024 * 1024; // 200 MB
	
	String mAssetMainDir = "libs/Database";							// Bundled asset directory, copied to the /res directory when updating
	String mResMainDir = "res";										// Main storage (on Android External Storage) for databases and assets
	String mHairstylesDir = "hairstyles";							// Hairstyle images subfolder of a resource directory
	String mLooksFilename = "looks.json";							// Looks file in a resource directory
	String mHairstylesFilename = "hairstyles.json";					// Hairstyles file in a resource directory
	String mProductsFilename = "products.json";						// Products file in a resource directory
	
	/**
	 * Stays null until the first load finishes; getCurrentHairstylesDir returns it as it stands.
	 */
	String mCurrentHairstylesDir = null;
	
	protected static final int PROGRESS_OFFSET = 50;		// Progress reached once copying is done; downloading covers the rest
	protected static final int PROGRESS_MAX = 100;
	
	
	/**
	 * At most one instance of each thread is tracked; starting a new one interrupts the old one,
	 * and only loadData also waits for it to end.
	 */
	LoadThread mLoadThread;
	CheckForUpdateThread mCheckThread;
	UpdateThread mUpdateThread;

	// Store data - unfiltered
	ArrayList<LooksData> mLooksData = new ArrayList<LooksData>();
	/**
	 * Only hairstyles visible on mobile; after processLooksData, only those used by at least one
	 * surviving look.
	 */
	ArrayList<HairstylesData> mHairstylesData = new ArrayList<HairstylesData>();
	ArrayList<ProductsData> mProductsData = new ArrayList<ProductsData>();
	
	// Store data - filtered
	private String[] mCelebNames = null;
	/**
	 * One list per product category, indexed by the MakeupData.Category value; each holds brand
	 * names in the spelling first seen, with no case-insensitive duplicates.
	 */
	private ArrayList< ArrayList<String> > mBrandNames = new ArrayList< ArrayList<String> >( MakeupData.Category.LAST ); 
	/**
	 * Also indexed by category; holds the same ProductsData objects as mProductsData, grouped so
	 * the category filters avoid scanning every product.
	 */
	private ArrayList< ArrayList<ProductsData> > mProductDataByCategory;
	
	// Resource id
	int mResCurrentDirIndex;
	
	// For update check
	int mLooksToken;
	/**
	 * Each token is the running maximum of lastModified over the parsed items. The load methods
	 * clear their lists but not these fields, so a token only grows across reloads; it is sent to
	 * the server to ask for changes.
	 */
	int mHairstylesToken;
	int mProductsToken;
	
	/**
	 * Reads the preferences through AppKeys.getContext(), so that context must already be set when
	 * the manager is built.
	 */
	public DatabaseManager()
	{
		// Initialize mBrandNames arrays, one per product category
		for ( int i = 0; i < MakeupData.Category.LAST; i++ )
			mBrandNames.add( new ArrayList<String>() );
		
		// Initialize mProductDataByCategory arrays
		mProductDataByCategory = new ArrayList< ArrayList<ProductsData> >( MakeupData.Category.LAST );
		for ( int i = 0; i < MakeupData.Category.LAST; i++ )
			mProductDataByCategory.add( new ArrayList<ProductsData>() );
		
		// Last directory we changed
		mResCurrentDirIndex = getPreference().getInt( PREFS_CURRENT_DIR, -1 );
		Log.d( TAG, "Res Id " + mResCurrentDirIndex );
	}
	

	
	/**
	 * Returns HSV saturation, chroma divided by the largest channel; alpha is masked away.
	 * Example: 0xff804020 gives r=128, g=64, b=32, chroma 128-32=96, result 96/128=0.75.
	 */
	public static double getSaturation( int c )
	{		
		int r, g, b;
		r = (c >> 16) & 0xff;
		g = (c >>  8) & 0xff;
		b = (c >>  0) & 0xff;
		
		double maxRGB = Math.max( Math.max( r, g ), b );
		double minRGB = Math.min( Math.min( r, g ), b );
		double chroma = maxRGB - minRGB;
		double value = maxRGB;
		
		// A chroma of 0 covers black, where the value is also 0, so the division by zero is
		// avoided; grays also give 0.
		return chroma == 0 ? 0 : chroma / value;
	}
	
	/**
	 * Performs size() swaps, each between two random indices. An empty list gives N=-1 and the
	 * loop never runs; a one-element list only ever draws index 0.
	 */
	public static<T> void randomize( ArrayList<T> array )
	{
		int i;
		int first, second;		// Random index
		T temp;
		int N = array.size() - 1;
		
		for ( i = 0; i < array.size(); i++ )
		{			
			// Math.random() is in [0,1), so rounding random*N gives an index from 0 to N
			// inclusive, which is always a valid position.
			first = (int)Math.round( Math.random() * N );
			second = (int)Math.round( Math.random() * N );
			if ( first != second )
			{
				temp = array.get( first );
				array.set( first, array.get( second ) );
				array.set( second, temp );				
			}			
		}
	}
	
	/** Sort the products data from the most saturated to most mute.*/
	public static void sortProductsDataBySaturation( ArrayList<ProductsData> dataArray )
	{
		// Places higher saturation first; equal values compare as 0, and the sort is stable, so
		// such products keep their input order.
		Comparator<ProductsData> comparator = new Comparator<ProductsData>()
		{
			@Override
			public int compare( ProductsData lhs, ProductsData rhs )
			{				
				double leftS, rightS;
				
				// Compare S of HSV
				leftS = getSaturation( lhs.color );
				rightS = getSaturation( rhs.color );				
				
				// A NaN or infinite saturation would break the comparator's ordering rules, hence
				// the asserts before comparing.
				AssertUtils.assertOn( NumberUtils.isFinite( leftS ), "leftS is " + leftS );
				AssertUtils.assertOn( NumberUtils.isFinite( rightS ), "rightS is " + rightS );
				return leftS == rightS ? 0 : ( leftS > rightS ? -1 : +1 );				
			}
		};

		Collections.sort( dataArray, comparator );
	}
	
	/** Sort the products data from the closest color to the farthest. */
	public static void sortProductsDataByColor( ArrayList<ProductsData> dataArray, final int refColor )
	{
		// Ranks products by squared RGB distance to refColor, nearest first; alpha is ignored and
		// the square root is skipped because it does not change the order.
		Comparator<ProductsData> comparator = new Comparator<ProductsData>()
		{
			@Override
			public int compare( ProductsData lhs, ProductsData rhs )
			{				
				int refR, refG, refB;
				int leftR, leftG, leftB;
				int leftDiff;
				int rightR, rightG, rightB;
				int rightDiff;
				
				// Get RGB from reference color
				refR = ( refColor >> 16 ) & 0xff;
				refG = ( refColor >> 8 ) & 0xff;
				refB = ( refColor >> 0 ) & 0xff;
				
				// Get RGB from left color
				leftR = ( lhs.color >> 16 ) & 0xff;
				leftG = ( lhs.color >> 8 ) & 0xff;
				leftB = ( lhs.color >> 0 ) & 0xff;
				
				// Get RGB from right color
				rightR = ( rhs.color >> 16 ) & 0xff;
				rightG = ( rhs.color >> 8 ) & 0xff;
				rightB = ( rhs.color >> 0 ) & 0xff;		
				
				// Calculate RGB diff in distance
				leftDiff = ( leftR - refR ) * ( leftR - refR ) + ( leftG - refG ) * ( leftG - refG ) + ( leftB - refB ) * ( leftB - refB );
				rightDiff = ( rightR - refR ) * ( rightR - refR ) + ( rightG - refG ) * ( rightG - refG ) + ( rightB - refB ) * ( rightB - refB );
				
				// Order them
				return leftDiff == rightDiff ? 0 : ( leftDiff < rightDiff ? -1 : +1 );				
			}
		};

		Collections.sort( dataArray, comparator );
	}

	
	/** Load looks, hairstyles and products data */
	public void loadData()
	{
		// Stop previous load; it fills the same lists, so it ends before the next one starts
		if ( mLoadThread != null )
		{
			// The old thread fills the same lists with no locking, so it must end before the new
			// one clears them.
			mLoadThread.interrupt();
			try
			{
				// join() blocks the caller until the old load ends; load threads never poll the
				// interrupt flag, so this waits for the whole load.
				mLoadThread.join();
			}
			catch ( InterruptedException e )
			{
				// Restores the caller's interrupt flag; the new load still starts.
				Thread.currentThread().interrupt();
			}
		}
		
		// Reads the folder, parses, filters, then reports through onLoadFinished, which also
		// triggers checkForUpdates.
		mLoadThread = new LoadThread();
		mLoadThread.start();
	}
	
	/** Update data from the server */
	public void updateData()
	{
		// Stop previous download		
		if ( mUpdateThread != null )
			mUpdateThread.interrupt();
		
		// The new data goes into folder mResCurrentDirIndex + 1 (0 when nothing is current, since
		// the index is -1). The tokens are captured now, so a later reload does not change this
		// run.
		mUpdateThread = new UpdateThread( mResCurrentDirIndex, mLooksToken, mHairstylesToken );
		mUpdateThread.start();
		
		// Initial download status
		onUpdateProgressChanged( 0, false );
	}
	

	
	/**
	 * Writes the current time as the last update, so the next check waits another full
	 * DAYS_UNTIL_UPDATE; the current folder index is written back unchanged.
	 */
	public void postponeUpdate()
	{
		// Store the current time, to make it appear as we just updated.
		long curTime = System.currentTimeMillis();		
		recordUpdate( mResCurrentDirIndex, curTime );
	}
	
	/**
	 * Runs on the load thread from onLoadFinished. It gives up quietly unless storage holds at
	 * least MINIMUM_MEM_REQUIRED, the device is online, and a day has passed since the last
	 * recorded update; only then does it start the check thread.
	 */
	protected void checkForUpdates()
	{
		// Peek at the storage size
		if ( DeviceInfo.getAvailableExternalMemorySize() < MINIMUM_MEM_REQUIRED )
		{
			return;
		}

		// Check if online
		if ( !DeviceInfo.isInternetConnected() )
		{
			return;
		}
		
		// See when was our last successful check
		SharedPreferences prefs = getPreference();
		long curTime = System.currentTimeMillis();		
		// Using curTime as the default makes "no record yet" equal to "checked just now".
		long lastUpdate = prefs.getLong( PREFS_LAST_UPDATE, curTime );
		
		// If we never updated before, store the current time to make it appear as we just updated.
		if ( curTime == lastUpdate )
			recordUpdate( mResCurrentDirIndex, curTime );

		// Check if the time elapsed is more than DAYS_UNTIL_UPDATE
		long timePassed = curTime - lastUpdate;
		// 1 * 24*60*60*1000 = 86,400,000 ms. Example: with the last update 90,000,000 ms ago, the
		// check proceeds.
		long minWait = DAYS_UNTIL_UPDATE * 24*60*60*1000;
		if ( timePassed < minWait )
		{
			return;
		}
		
		// Check for update, but using tokens
		if ( mCheckThread != null )
			mCheckThread.interrupt();
		
		// The tokens give the highest lastModified seen, so the server is asked only for changes
		// past them.
		mCheckThread = new CheckForUpdateThread( mLooksToken, mHairstylesToken, mProductsToken );
		mCheckThread.start();			
	}
	
	/**
	 * Returns true only when the current numbered folder holds all three JSON files, the looks
	 * JSON reads and parses, and the hairstyles folder holds exactly three images per distinct
	 * hairstyle id named by the looks. No current folder, or an empty one, gives false.
	 */
	protected boolean checkResourcesReady()
	{
		File curDir = getCurrentResDir();
		
		// No resources
		if ( curDir == null )
		{
			return false;
		}
		
		// No content
		String[] contents = curDir.list();
		// list() returns null when the path is not a readable directory; that counts the same as
		// empty.
		if ( contents == null || contents.length == 0 )
		{
			return false;
		}		
		
		boolean success = true;
		
		// Check for looks file
		File jsonFile = new File( curDir, mLooksFilename );
		// The three file checks only clear the flag, so all of them run, but any one missing makes
		// the result false.
		if ( !jsonFile.isFile() )
		{
			success = false;
		}				
				
		// Check for hairstyles file
		jsonFile = new File( curDir, mHairstylesFilename );
		if ( !jsonFile.isFile() )
		{
			success = false;
		}
		
		// Check for products file
		jsonFile = new File( curDir, mProductsFilename );
		if ( !jsonFile.isFile() )
		{
			success = false;
		}
		
		// Check if main content exists
		if ( success )
		{
			// Check if json content is valid
			String jsonStr = DatabaseHelper.getJsonStringFromFile( new File( curDir, mLooksFilename ) );
			// Only the looks file is read and parsed here; the hairstyles and products files are
			// only checked to exist.
			if ( jsonStr == null )
				success = false;
			
			// Check if hairstyles dir exists
			File hairstylesDir = new File( curDir, mHairstylesDir );
			if ( !hairstylesDir.isDirectory() )
				success = false;
			
			// Checking if hairstyle dirs contains all necessary files
			if ( success )
			{
				try 
				{
					// Looking for how many files are there
					int numLooks;
					JSONArray array;
					ArrayList<Integer> hairIds = new ArrayList<Integer>();
					array = new JSONArray( jsonStr );
					numLooks = array.length();
					for ( int i = 0; i < numLooks; i++ )
					{
						JSONObject obj = array.getJSONObject( i );
						int hairId;

						// Get unique hairstyle id
						hairId = obj.getInt( "HairStyleId" );	
						
						if ( !hairIds.contains( hairId ) )
							hairIds.add( hairId );
					}	// for all data
					
					// 3 files: thumb, front and alpha
					int expectedFileCount = hairIds.size() * 3;
					
					// Count number of files
					File[] files = hairstylesDir.listFiles();
					// The count is exact, so extra files count as a failure just like missing
					// ones. Example: looks using hairstyle ids 7, 7, 9 and 12 have 3 distinct ids,
					// so exactly 9 entries are expected.
					if( files == null || files.length != expectedFileCount )
						success = false;
				} 
				catch ( JSONException e ) 
				{
					e.printStackTrace();
					success = false;
				}
			}	// if check for directory and json content success			
		}
		
		return success;
	}
	
	/** Load json data obtained from data resources. Can throw RuntimeException if the string is null. */
	protected void loadLooksJsonStr( String jsonStr )
	{
		// Replaces mLooksData with the parsed looks. Any missing key or wrong type raises
		// JSONException, which becomes a RuntimeException, so one bad item fails the whole file.
		// On a failure the list keeps only the looks parsed before it.
		if ( jsonStr == null || jsonStr.length() == 0 )
			throw new RuntimeException( "JSON string must not be null or empty." );
		
		int i, j;
		JSONArray looksArray, productsUsedArray;
		int numLooks, numProductsUsed;
		// Cleared first, so the call replaces the list rather than appending to it; the lists are
		// not guarded, which is why loadData joins any earlier load first.
		mLooksData.clear();

		JSONObject looksItem, productUsedItem;
		LooksData looksData;
		ProductUsageData productUsedData;
		
		Timer t = new Timer();
		try
		{
			looksArray = new JSONArray( jsonStr );
			
			numLooks = looksArray.length();
			for ( i = 0; i < numLooks; i++ )
			{
				looksItem = looksArray.getJSONObject( i );
				looksData = new LooksData();
				looksData.LookId = looksItem.getInt( "LookId" );
				looksData.HairStyleId = looksItem.getInt( "HairStyleId" );					
				
				// Product usages are kept in file order. Their ProductId links to real products
				// only in processLooksData, which needs the products loaded first.
				looksData.products.clear();
				productsUsedArray = looksItem.getJSONArray( "products" );
				numProductsUsed = productsUsedArray.length();
				for ( j = 0; j < numProductsUsed; j++ )
				{
					productUsedItem = productsUsedArray.getJSONObject( j );
					productUsedData = new ProductUsageData();
					productUsedData.ProductId = productUsedItem.getInt( "ProductId" );
					productUsedData.style = productUsedItem.getInt( "style" );
					productUsedData.location = productUsedItem.getInt( "location" );
					productUsedData.amount = productUsedItem.getInt( "amount" );
					
					// Add to array
					looksData.products.add( productUsedData );
				}
				
				looksData.lastModified = looksItem.getInt( "lastModified" );
				// Keeps the largest lastModified seen; this becomes the looks token for
				// checkForUpdates.
				mLooksToken = mLooksToken < looksData.lastModified ? 
							  looksData.lastModified : mLooksToken;

				mLooksData.add( looksData );					
			}	
			
			Log.d( TAG, "Successfully decoded " + numLooks + " looks.  It took " + t.seconds() + " seconds." );			
		}
		catch ( JSONException e )
		{
			e.printStackTrace();
			throw new RuntimeException( "Failed to load looks list." );
		}			
	}
	
	/** Load json data obtained from data resources. Can throw RuntimeException if the string is null. */
	protected void loadHairstylesJsonStr( String jsonStr )
	{
		// Same contract as the looks loader. Hidden hairstyles are skipped, and each kept one is
		// filled from its fields, with image file names built from its id.
		if ( jsonStr == null || jsonStr.length() == 0 )
			throw new RuntimeException( "JSON string must not be null or empty." );
		
		int i, j;
		JSONArray hairArray;
		int numHairStyles;
		mHairstylesData.clear();

		JSONObject hairItem;
		HairstylesData hairData;

		Timer t = new Timer();
		try
		{
			hairArray = new JSONArray( jsonStr );
			
			numHairStyles = hairArray.length();
			for ( i = 0; i < numHairStyles; i++ )
			{
				hairItem = hairArray.getJSONObject( i );
				
				// Items not flagged 1 are dropped, so the looks that use them are later removed by
				// processLooksData.
				if ( hairItem.getInt( "isVisibleOnMobile" ) != 1 )
				{
					Log.d( TAG, "Hairstyle " + hairItem.getInt( "HairStyleId" ) + " is not available on mobile." );
					continue;
				}
				
				hairData = new HairstylesData();
				hairData.HairStyleId = hairItem.getInt( "HairStyleId" );
				hairData.name = hairItem.getString( "name" );
				hairData.owner = hairItem.getString( "owner" ).trim();
				hairData.lastModified = hairItem.getInt( "lastModified" );
				// Premium is set from the id alone: ids 3, 6, 9 and so on are premium.
				hairData.isPremium = hairData.HairStyleId % 3 == 0;
				mHairstylesToken = mHairstylesToken < hairData.lastModified ?
								   hairData.lastModified : mHairstylesToken;
				// Unknown category or color strings fall back to NOHAIR and NOCOLOR instead of
				// failing.
				hairData.category = getHairCategoryInt( hairItem.getString( "category" ) );
				hairData.color = getHairColorInt( hairItem.getString( "color" ) );
				
				// Histogram in the JSON file is stored in space-delimited string
				String histogramStr = hairItem.getString( "histogram" );
				histogramStr = histogramStr.trim();
				
				// Values must be separated by exactly one space. An empty token from a double
				// space makes Integer.parseInt throw NumberFormatException, which the
				// JSONException handler below does not catch.
				String[] histogramArray = histogramStr.split( " " );
				int histogramSize = histogramArray.length;
				int[] histogramInt = new int[histogramSize];
				
				for ( j = 0; j < histogramSize; j++ )
					histogramInt[j] = Integer.parseInt( histogramArray[j] );
				hairData.histogram = histogramInt;
				
				// File names
				hairData.thumbnail = "thumb_" + hairData.HairStyleId + ".jpg";
				hairData.front = "front_" + hairData.HairStyleId + ".jpg";
				hairData.alpha = "alpha_" + hairData.HairStyleId + ".jpg";
				
				JSONArray pointsArray;
				JSONObject pointItem;
				pointsArray = hairItem.getJSONArray( "points" );
				int numPoints = pointsArray.length();
				String pointName;
				int pointId;
				hairData.points = new Vector2D[numPoints];
				for ( j = 0; j < numPoints; j++ )
				{					
					pointItem = pointsArray.getJSONObject( j );
					
					// Version is stored with the first point
					if ( j == 0 )
						hairData.version = pointItem.getString( "version" );
					
					// The point's slot is taken from its name, not its array position: the text
					// from index 2 on is read as a 1-based number, so a name ending in "3" fills
					// index 2. A number outside 1..numPoints throws, and a number never given
					// leaves a null slot.
					pointName = pointItem.getString( "name" );
					
					// Convert name to index
					pointId = Integer.parseInt( pointName.substring( 2 ) ) - 1;	

					Vector2D p;
					p = new Vector2D();
					p.x = (float)pointItem.getDouble( "x" );
					p.y = (float)pointItem.getDouble( "y" );
					
					hairData.points[pointId] = p;
				}
				
				// Add to array
				mHairstylesData.add( hairData ); 					
			}	
			
			Log.d( TAG, "Successfully decoded " + numHairStyles + " new hairstyles.  It took " + t.seconds() + " seconds." );			
		}
		catch ( JSONException e )
		{
			e.printStackTrace();
			throw new RuntimeException( "Failed to load hairstyles list." );
		}			
	}
	
	/** Load json data obtained from data resources. Can throw RuntimeException if the string is null. */
	protected void loadProductsJsonStr( String jsonStr )
	{
		// Same contract as the other loaders. It also rebuilds the per-category brand and product
		// lists, since they are derived from the same items.
		if ( jsonStr == null || jsonStr.length() == 0 )
			throw new RuntimeException( "JSON string must not be null or empty." );

		// All three product stores are cleared together so they stay consistent with each other.
		mProductsData.clear();		
		// Clear all brand names
		for (ArrayList<String> x : mBrandNames)
			x.clear();
		for (ArrayList<ProductsData> x : mProductDataByCategory)
			x.clear();

		JSONObject productItem;
		ProductsData productData;		
		
		Timer t = new Timer();
		try
		{
			JSONArray productArray = new JSONArray( jsonStr );
			
			int numProducts = productArray.length();
			
			for ( int i = 0; i < numProducts; i++ )
			{
				productItem = productArray.getJSONObject( i );
				
				// Ignore hidden prod
				if ( productItem.getInt( "shadehide" ) != 0 )
					continue;
				
				// Ignore products not visible on mobile
				if ( productItem.getInt( "isVisibleOnMobile" ) != 1 )
					continue;
				
				productData = new ProductsData();
				productData.ProductId = productItem.getInt( "ProductId" );
				productData.brand = productItem.getString( "brand" ).trim();				
				productData.name = productItem.getString( "name" );
				productData.shade = productItem.getString( "shade" );
				int r = productItem.getInt( "r" );
				int g = productItem.getInt( "g" );
				int b = productItem.getInt( "b" );
				// Each channel is clamped to 0..255 so it cannot spill into a neighbouring byte of
				// the packed color.
				r = validateColor( r );
				g = validateColor( g );
				b = validateColor( b );				
				// Packs an opaque ARGB int. Example: r=210, g=160, b=80 gives 0xffd2a050.
				productData.color = 0xff000000 | ( r << 16 ) | ( g << 8 ) | b;			
				productData.gloss = productItem.getInt( "gloss" );
				productData.glitter = productItem.getInt( "glitter" );
				productData.amount = productItem.getInt( "amount" );				
				productData.price = productItem.getString( "price" );				
				productData.imageUrl = productItem.getString( "imageUrl" );				
				productData.vendorUrl = productItem.getString( "vendorUrl" );				
				productData.lastModified = productItem.getInt( "lastModified" );
				// The token is updated before the category check, so unsupported products still
				// raise it even though they are dropped.
				mProductsToken = mProductsToken < productData.lastModified ? 
						         productData.lastModified : mProductsToken;

				// Parse the category (to filter the data by category)
				int category = getProductCategoryInt( productItem.getString( "category" ) );				
				// Products with an unknown category are dropped, which also keeps the index into
				// the per-category lists valid.
				if ( category == MakeupData.Category.NOT_SUPPORTED )
					continue;
				
				productData.category = category;
				
				// Add this product to our products database
				mProductsData.add( productData );
				
				// Add this brand to our brand database
				addBrand( category, productData.brand );
				
				// Add this product to products database based on its category
				mProductDataByCategory.get( category ).add( productData );
			}	
			
			Log.d( TAG, "Successfully decoded " + mProductsData.size() + " out of " + numProducts + " new products.  It took " + t.seconds() + " seconds." );
		}
		catch ( JSONException e )
		{
			e.printStackTrace();
			throw new RuntimeException( "Failed to load products list." );
		}			
	}
	
	/**
	 * Adds the brand to the category's list unless a case-insensitive match is already there. It
	 * returns whether the brand was new, and the first spelling seen is the one kept.
	 */
	private boolean addBrand( int category, String brand )
	{
		ArrayList<String> array = mBrandNames.get( category );
		
		// If we already have this brand name
		for ( String s : array )
		{
			if ( s.equalsIgnoreCase( brand ) )
				return false;
		}
		
		// We dont have this brand name yet, add it
		array.add( brand );
		return true;
	}
	
	/**
	 * Same case-insensitive de-duplication as addBrand, but for a list the caller owns.
	 */
	private boolean addCelebName( ArrayList<String> array, String name )
	{
		for ( String s : array )
		{
			if ( s.equalsIgnoreCase( name ) )
				return false;
		}
		
		array.add( name );
		return true;
	}
	
	/** Look for any error in the looks data.  Remove invalid products, and remove the entire look if nothing valid is left. */
	protected void processLooksData()
	{
		// Information check
		int numNames, i, j;
		Timer t = new Timer();
		ArrayList<String> uniqueOwnerNames = new ArrayList<String>();
		LooksData looksData;
		// Must run after all three loaders, because it resolves looks against mHairstylesData and
		// mProductsData. It then rebuilds mCelebNames, reverses the look order and drops
		// hairstyles that no look uses.
		int origNumLooks = mLooksData.size();
		
		for ( i = 0; i < mLooksData.size(); i++ )
		{
			looksData = mLooksData.get( i );
			boolean removeLooks = false;
			
			// Verify hair id
			HairstylesData hairData = getHairstylesData( looksData.HairStyleId );
			
			// Hairstyle not found
			if ( hairData == null )
			{
				// A look whose hairstyle was skipped or never existed is dropped.
				removeLooks = true;
			}
			else // Hairstyle found
			{
				// Link the look to its hairstyle
				looksData.hairData = hairData;
				
				// Verify premium look
				looksData.isPremium = looksData.LookId % 2 == 0;
			}
			
			// Without a hairstyle the look is removed and its products need no check
			if ( removeLooks )
			{
				// The index is stepped back after each removal so the element that moved into slot
				// i is examined next.
				mLooksData.remove( i );
				i--;
				continue;
			}
			
			// Verify product id
			for ( j = 0; j < looksData.products.size(); j++ )
			{
				ProductUsageData looksProduct;
				looksProduct = looksData.products.get( j );
				
				// Stores the resolved product object on the usage; a missing id leaves it null and
				// marks the usage for removal.
				looksProduct.product = getProductsDataById( looksProduct.ProductId );
				boolean removeProduct = false;
				
				// Product not found
				if ( looksProduct.product == null )
				{
					removeProduct = true;
				}
				else // Product Found
				{
					int looksStyle = looksProduct.style;
					int looksLocation = looksProduct.location;

					// Keeps each usage only if its style and location suit the product's category;
					// any other combination is removed.
					switch ( looksProduct.product.category )
					{
						case MakeupData.Category.NOT_SUPPORTED:
							removeProduct = true;
							break;
							
						case MakeupData.Category.EYE_SHADOWS:
							
							// Eye shadow allows styles 1 to 4, with location at most 1, 2, 3 and 2
							// respectively. Example: style 3 with location 3 is kept, and style 4
							// with location 3 is removed. Location is only bounded from above.
							if ( looksStyle == 1 )
							{
								// No more than 1 location
								if ( looksLocation > 1 )
								{
									removeProduct = true;
								}
							}
							else if ( looksStyle == 2 )
							{
								// No more than 2 locations
								if ( looksLocation > 2 )
								{
									removeProduct = true;
								}
							}
							else if ( looksStyle == 3 )
							{
								// No more than 3 locations
								if ( looksLocation > 3 )
								{
									removeProduct = true;
								}
							}
							else if ( looksStyle == 4 )
							{
								// No more than 2 locations
								if ( looksLocation > 2 )
								{
									removeProduct = true;
								}
							}
							else
							{
								// No other looks style allowed
								removeProduct = true;
							}
							break;
							
						case MakeupData.Category.EYE_LINERS:
						case MakeupData.Category.EYE_MASCARA:
						case MakeupData.Category.FACE_BLUSH:
							
							// For these three categories, any style from 1 to 4 is valid with
							// location at most 1.
							if ( looksStyle < 1 )
							{
								removeProduct = true;								
							}
							else if ( looksStyle <= 4 )
							{
								// Styles 1 to 4 can only come with 1 location
								if ( looksLocation > 1 )
								{
									removeProduct = true;
								}
							}
							else
							{
								// No other looks style allowed
								removeProduct = true;
							}						
							break;
							
						// Every other supported category allows only style 1 with location at most
						// 1.
						default:
							
							// Only style 1 is allowed, with 1 location
							if ( looksStyle == 1 )
							{
								if ( looksLocation > 1 )
								{
									removeProduct = true;									
								}
							}
							else
							{	
								// No other looks style allowed
								removeProduct = true;
							}							
							break;
					}									
				}	// Product found
				
				// Remove product, either because it does not exist or it is not valid
				if ( removeProduct )
				{
					// Same index step-back as for looks, so no usage is skipped after a removal.
					looksData.products.remove( j );
					j--;
				}
			}	// For all products in this look

			// A look left with no valid products is dropped as well.
			if ( looksData.products.size() == 0 )
				removeLooks = true;
			
			// Remove look
			if ( removeLooks )
			{
				mLooksData.remove( i );
				i--;
				continue;
			}
			
			// Celeb names
			addCelebName( uniqueOwnerNames, looksData.hairData.owner );
		}
		
		// Put all names in an array
		numNames = uniqueOwnerNames.size();
		// Index 0 is reserved for "ALL" and the sorted names follow. Example: owners "b" and "A"
		// give ["ALL", "A", "b"] under the default String ordering, which puts uppercase before
		// lowercase.
		mCelebNames = new String[numNames + 1];
		mCelebNames[0] = "ALL";
		Collections.sort( uniqueOwnerNames );			
		for ( i = 0; i < numNames; i++ )
			mCelebNames[i + 1] = uniqueOwnerNames.get( i );
		
		// Reverse the order of the looks
		Collections.reverse( mLooksData );
		
		HairstylesData hairData;
		Log.d( TAG, "Number of hairstyle data before: " + mHairstylesData.size() );
		// Linear scan per hairstyle over all looks, roughly hairstyles times looks comparisons.
		for ( i = 0; i < mHairstylesData.size(); i++ )
		{
			hairData = mHairstylesData.get( i );
			int hairId = hairData.HairStyleId;
			boolean needToRemove = true;
			for ( LooksData looks : mLooksData )
			{
				if ( looks.HairStyleId == hairId )
				{
					needToRemove = false;
					break;
				}
			}
			
			// Remove hairstyles not used by any look
			if ( needToRemove )
			{
				// Index stepped back after removal, as in the look loop.
				mHairstylesData.remove( i );
				i--;
				continue;
			}
		}
		Log.d( TAG, "Number of hairstyle data after: " + mHairstylesData.size() );
		
		
		Log.d( TAG, "Verified looks data. " + mLooksData.size() + " out of " + origNumLooks + " left. " +
				"It took " + t.seconds() + " seconds." );
	}
	
	/** Get current resources dir */
	public File getCurrentResDir()
	{	
		// Can't get directory
		if ( mResCurrentDirIndex < 0 )
			return null;
		
		// Goes through getResDir, which also creates the numbered folder if it is missing.
		return getResDir( mResCurrentDirIndex );
	}
	
	/**
	 * Returns <main res dir>/<index>, creating it if needed. It returns null when external storage
	 * is unavailable or the path exists but is not a directory. A negative index is not rejected
	 * here.
	 */
	public File getResDir( int index )
	{
		File mainDir = getMainResDir();
		if ( mainDir == null )
			return null;
		else
		{
			// Get the numbered resource directory
			File resDir;
			resDir = new File( mainDir, Integer.toString( index ) ); 
			
			// Create if inexistence
			if ( !resDir.exists() )
				resDir.mkdir();
			
			// mkdir's result is ignored; this check catches both a failed creation and a plain
			// file in the way.
			if ( !resDir.isDirectory() )
			{
				Log.e( TAG, "Not a directory: " + resDir.getPath() );
				resDir = null;
			}
			return resDir;
		}
	}
	
	/**
	 * Resolves <external files dir>/res, creating it if needed. It returns null when the app's
	 * external files directory is unavailable or when res is a plain file.
	 */
	public File getMainResDir()
	{
		// Get <external files dir>/res directory
		File externalDir = AppKeys.getContext().getExternalFilesDir( null );
		File mainDir;
		if ( externalDir == null )
		{
			// Fail to mount external device
			Log.e( TAG, "External storage unavailable." );
			mainDir = null;
		}
		else
		{
			// External device available
			mainDir = new File( externalDir, mResMainDir );
			
			// Create if inexistence
			if ( !mainDir.exists() )
				mainDir.mkdir();
			
			if ( !mainDir.isDirectory() )
			{
				Log.e( TAG, "Not a directory: " + mainDir.getPath() );
				mainDir = null;
			}			
		}
		return mainDir;
	}	
	
	public String getCurrentHairstylesDir()
	{
		return mCurrentHairstylesDir;
	}

	/**
	 * Every call opens the same private "database" preferences, so the constructor,
	 * checkForUpdates and recordUpdate share one store.
	 */
	protected SharedPreferences getPreference()
	{
		return AppKeys.getContext().getSharedPreferences( PREFS_NAME_DATABASE, Context.MODE_PRIVATE );		
	}
	
	/** Get celeb names */
	public String[] getCelebNames()
	{
		// Null until processLooksData has run; afterwards entry 0 is always "ALL".
		return mCelebNames;
	}
	
	/** Get looks data by looks id */
	protected LooksData getLooksData( int looksId )
	{
		// Linear search; returns null if the id is absent, including ids removed by
		// processLooksData.
		for ( LooksData data : mLooksData )
		{
			if ( data.LookId == looksId )
				return data;
		}

		return null;
	}
	
	/** Get looks data */
	public ArrayList<LooksData> getLooksData()
	{
		// Returns the live list, not a copy, so a later load clears and refills this same object.
		return mLooksData;
	}
	
	/** Search for looks data by celeb name */
	public ArrayList<LooksData> getLooksData( String celebName )
	{
		ArrayList<LooksData> array = new ArrayList<LooksData>();
		
		for ( LooksData data : mLooksData )
		{
			// Relies on hairData, which processLooksData sets on every look that survives. The
			// name "ALL" gets no special handling here.
			if ( data.hairData.owner.equalsIgnoreCase( celebName ) )
				array.add( data );
		}
		
		return array;	
	}

	/** Search for the specific hairstyles data */
	protected HairstylesData getHairstylesData( int hairId )
	{
		// Linear search over the mobile-visible hairstyles; null when absent.
		for ( HairstylesData hairData : mHairstylesData )
		{
			if ( hairData.HairStyleId == hairId )
				return hairData;
		}
		return null;
	}

	/** Get brand by category */
	public String[] getProductsBrandsByCategory( int category )
	{
		// Convert to array of string and return as all uppercase letters
		ArrayList<String> brandList;		
		// category must be within 0..LAST-1, otherwise get() throws IndexOutOfBoundsException.
		brandList = mBrandNames.get( category );
		int size = brandList.size();
		
		String[] brandArray = new String[size];
		for ( int i = 0; i < size; i++ )
		{
			// Locale.US keeps the upper-casing the same whatever the device language is.
			brandArray[i] = brandList.get( i ).toUpperCase( Locale.US );
		}
		
		return brandArray;
	}
	/** Color filters for products */
	public static enum EColor
	{
		/**
		 * Each constant pairs a display name with an opaque RGB value. LIGHT shares its value with
		 * WHITE, and DARK shares its value with BLACK.
		 */
		LIGHT( "Light", Color.rgb( 0xff, 0xff, 0xff ) ),
		MEDIUM( "Medium", Color.rgb( 0xd2, 0xa0, 0x50 ) ),
		DARK( "Dark", Color.rgb( 0x00, 0x00, 0x00 ) ),
		
		WHITE( "White", Color.rgb( 0xff, 0xff, 0xff ) ),
		BLACK( "Black", Color.rgb( 0x00, 0x00, 0x00 ) ),
		PINK( "Pink", Color.rgb( 0xff, 0x00, 0x96 ) ),
		RED( "Red", Color.rgb( 0xff, 0x00, 0x00 ) ),
		ORANGE( "Orange", Color.rgb( 0xff, 0x96, 0x00 ) ),										
		YELLOW( "Yellow", Color.rgb( 0xff, 0xff, 0x00 ) ),					
		PURPLE( "Purple", Color.rgb( 0x80, 0x00, 0xff ) ),
		BLUE( "Blue", Color.rgb( 0x00, 0x00, 0xff ) ),
		GREEN( "Green", Color.rgb( 0x00, 0xff, 0x00 ) ),
		CYAN( "Cyan", Color.rgb( 0x00, 0xff, 0xff ) ),							
		BROWN( "Brown", Color.rgb( 0x78, 0x78, 0x00 ) ),								
		GRAY( "Grey", Color.rgb( 0x64, 0x64, 0x64 ) );

		
		/**
		 * Enum constructors are implicitly private; the name and color are fixed when each
		 * constant is built.
		 */
		private EColor( String name_, int color_ )
		{
			name = name_;
			color = color_;
		}
		
		public int getColor()
		{
			return color;
		}
		
		public String getName()
		{
			return name;
		}
		
		private String name;
		private int color;
	}
	
	/** Get color by category */
	public ArrayList<EColor> getProductsColorByCategory( int category )
	{
		// Returns a fresh list of filter colors chosen by category; unlisted categories get the
		// twelve-color default.
		ArrayList<EColor> array = new ArrayList<EColor>();

		// Add values by different mobile product category
		switch ( category )
		{		
			// Foundation and concealer get the skin-tone set plus pink.
			case MakeupData.Category.FACE_FOUNDATION:
			case MakeupData.Category.FACE_CONCEALER:
				
				array.add( EColor.LIGHT );
				array.add( EColor.MEDIUM );
				array.add( EColor.DARK );
				array.add( EColor.PINK );
				break;
				
			case MakeupData.Category.LIP_LIPGLOSS:
			case MakeupData.Category.LIP_LIPSTICKS:
			case MakeupData.Category.LIP_LIPLINER:
			// Blush is grouped with the lip categories here, so it gets the same seven filters.
			case MakeupData.Category.FACE_BLUSH:
				
				array.add( EColor.LIGHT );
				array.add( EColor.DARK );
				array.add( EColor.PINK );
				array.add( EColor.RED );
				array.add( EColor.ORANGE );
				array.add( EColor.YELLOW );
				array.add( EColor.PURPLE );
				break;				
			
			// The default set uses WHITE and BLACK rather than LIGHT and DARK, and adds the full
			// hue range.
			default:
				
				array.add( EColor.WHITE );
				array.add( EColor.BLACK );
				array.add( EColor.GRAY );
				array.add( EColor.PINK );
				array.add( EColor.RED );
				array.add( EColor.ORANGE );
				array.add( EColor.YELLOW );
				array.add( EColor.PURPLE );
				array.add( EColor.BLUE );
				array.add( EColor.GREEN );
				array.add( EColor.CYAN );
				array.add( EColor.BROWN );				
		}
		
		return array;
	}

	/** Get product data by category */
	public ArrayList<ProductsData> getProductsDataByCategory( int category )
	{
		// Copy the category list and sort it by saturation
		ArrayList<ProductsData> ret = new ArrayList<ProductsData>( mProductDataByCategory.get( category ) );
		// Sorts a copy, so the shared per-category list keeps its file order for the other
		// filters.
		sortProductsDataBySaturation( ret );		
		
		return ret;		
	}
	
	/** Get product data by category and brand */
	public ArrayList<ProductsData> getProductsDataByBrand( int category, String brand )
	{			
		ArrayList<ProductsData> filteredProductArray = new ArrayList<ProductsData>();
		// Case-insensitive match on brand, so a brand from getProductsBrandsByCategory, which is
		// upper-cased, still matches.
		for ( ProductsData productData : mProductDataByCategory.get( category ) )
		{
			if ( productData.brand.equalsIgnoreCase( brand ) )
			{						
				filteredProductArray.add( productData );
			}
		}
		
		sortProductsDataBySaturation( filteredProductArray );
		return filteredProductArray;		
	}	
	
	/** Get product data by category and color */
	public ArrayList<ProductsData> getProductsDataByColor( int category, int color )
	{			
		// Sorts a copy by squared RGB distance to color, nearest first; nothing is filtered out.
		ArrayList<ProductsData> ret = new ArrayList<ProductsData>( mProductDataByCategory.get( category ) );
		sortProductsDataByColor( ret, color );
		
		return ret;
	}

	protected ProductsData getProductsDataById( int productId )
	{
		// Searches only products that passed the filters in loadProductsJsonStr, so hidden or
		// unsupported ids return null.
		for ( ProductsData data : mProductsData )
		{
			if ( data.ProductId == productId )
				return data;
		}
		
		return null;
	}
	
	/** Get product data by category and text query */
	public ArrayList<ProductsData> getProductsDataByKeyword( int category, String keyword )
	{
		// When no query, just return all
		if ( keyword == null || keyword.length() == 0 )
		{
			// An empty keyword gives the whole category, already sorted by saturation.
			return getProductsDataByCategory( category );
		}
		
		// Try to find the keyword
		String keywordLower = keyword.trim();
		// The keyword is trimmed after the empty check. A keyword of only spaces therefore becomes
		// "", which every string contains, so it matches all products.
		keywordLower = keywordLower.toLowerCase( Locale.US );
		ArrayList<ProductsData> ret = new ArrayList<ProductsData>();
		ArrayList<ProductsData> list = mProductDataByCategory.get( category );
		for ( ProductsData data : list )
		{
			// to lower case
			String brand = data.brand.toLowerCase( Locale.US );
			String name = data.name.toLowerCase( Locale.US );
			String shade = data.shade.toLowerCase( Locale.US );
			
			// Case-insensitive substring match on brand, name or shade; a match in any one of them
			// is enough.
			if ( brand.contains( keywordLower ) || 
				 name.contains( keywordLower ) ||
				 shade.contains( keywordLower ) )
			{
				ret.add( data );
			}
		}			
		sortProductsDataBySaturation( ret );
		
		return ret;
	}

	protected int getHairCategoryInt( String str )
	{		
		// Case-insensitive; anything other than Short, Medium or Long maps to NOHAIR.
		int ret = HairstylesData.HairLength.NOHAIR;
		
		if ( str.equalsIgnoreCase( "Short" ) )
			ret = HairstylesData.HairLength.SHORT;
		else if ( str.equalsIgnoreCase( "Medium" ) )
			ret = HairstylesData.HairLength.MEDIUM;
		else if ( str.equalsIgnoreCase( "Long" ) )
			ret = HairstylesData.HairLength.LONG;
		
		return ret;
	}
	
	
	protected int getHairColorInt( String str )
	{		
		// Case-insensitive; anything other than Blonde, Red or Brown maps to NOCOLOR.
		int ret = HairstylesData.HairColor.NOCOLOR;
		
		if ( str.equalsIgnoreCase( "Blonde" ) )
			ret = HairstylesData.HairColor.BLONDE;
		else if ( str.equalsIgnoreCase( "Red" ) )
			ret = HairstylesData.HairColor.RED;
		else if ( str.equalsIgnoreCase( "Brown" ) )
			ret = HairstylesData.HairColor.BROWN;
		
		return ret;
	}	
	
	protected int getProductCategoryInt( String productCategory )
	{		
		// Unknown strings map to NOT_SUPPORTED, which loadProductsJsonStr uses to drop the
		// product.
		int ret = MakeupData.Category.NOT_SUPPORTED;
		
		if ( productCategory.equalsIgnoreCase( "eyeshadow" ) )
			ret = MakeupData.Category.EYE_SHADOWS;
		else if ( productCategory.equalsIgnoreCase( "eyeliner" ) )
			ret = MakeupData.Category.EYE_LINERS;
		else if ( productCategory.equalsIgnoreCase( "mascara" ) )
			ret = MakeupData.Category.EYE_MASCARA;
		else if ( productCategory.equalsIgnoreCase( "eyebrows" ) )
			ret = MakeupData.Category.EYE_BROWS;
		else if ( productCategory.equalsIgnoreCase( "lipcolor" ) )
			ret = MakeupData.Category.LIP_LIPSTICKS;
		else if ( productCategory.equalsIgnoreCase( "lipgloss" ) )
			ret = MakeupData.Category.LIP_LIPGLOSS;
		else if ( productCategory.equalsIgnoreCase( "lipliner" ) )
			ret = MakeupData.Category.LIP_LIPLINER;			
		else if ( productCategory.equalsIgnoreCase( "foundation" ) )
			ret = MakeupData.Category.FACE_FOUNDATION;		
		else if ( productCategory.equalsIgnoreCase( "concealer" ) )
			ret = MakeupData.Category.FACE_CONCEALER;	
		else if ( productCategory.equalsIgnoreCase( "blush" ) )
			ret = MakeupData.Category.FACE_BLUSH;
		
		return ret;
	}	
	
	/**
	 * Clamps to 0..255. Example: 300 becomes 255 and -4 becomes 0.
	 */
	protected int validateColor( int c )
	{
		if ( c > 255 )
			c = 255;
		
		if ( c < 0 )
			c = 0;
		
		return c;
	}
	
	/**
	 * commit() writes synchronously and both keys are saved in one edit, so the folder index and
	 * the timestamp change together.
	 */
	protected void recordUpdate( int newResDirIndex, long lastUpdate )
	{
		SharedPreferences prefs = getPreference();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt( PREFS_CURRENT_DIR, newResDirIndex );
		editor.putLong( PREFS_LAST_UPDATE, lastUpdate );
		editor.commit();		
		// The field changes only after the preferences are written, so later calls to
		// getCurrentResDir use the new folder.
		mResCurrentDirIndex = newResDirIndex;
	}
	
	
	/** Called from the load thread when loading is completed; the delegate is notified on the main thread */
	public void onLoadFinished( boolean resReady, File curResDir, final boolean interrupted )
	{
		// An interrupted load reports nothing and starts no update check.
		if ( interrupted )
			return;
		
		// Hairstyle images come from the resource directory if it is ready, otherwise from the asset
		if ( resReady )
			mCurrentHairstylesDir = curResDir.getAbsolutePath() + "/" + mHairstylesDir;
		else
			mCurrentHairstylesDir = "asset://" + mAssetMainDir + "/" + mHairstylesDir;
		
		// Posted because this method runs on the load thread. The Runnable reads
		// mCurrentHairstylesDir when it runs, not when it is posted.
		ThreadUtils.getMainHandler().post( new Runnable()
		{
			@Override
			public void run()
			{
				delegate.onLoadFinished( DatabaseManager.this, mCurrentHairstylesDir );
			}
		});
		
		// Check if need to update
		checkForUpdates();
	}
	
	/**
	 * Runs on the check thread; the question is posted to the main thread only when an update is
	 * needed.
	 */
	public void onCheckForUpdateFinished( boolean needUpdate, final int numChanges, final boolean interrupted )
	{
		if ( interrupted )
			return;
		
		if ( needUpdate )
		{
			ThreadUtils.getMainHandler().post( new Runnable()
			{
				@Override
				public void run()
				{
					delegate.onAskUserForUpdate( DatabaseManager.this, numChanges );
				}
			});
		}
	}
	
	/**
	 * Runs on the update thread. On success, newResDirIndex becomes current, so the next load
	 * reads the new folder and deletes the other numbered folders.
	 */
	public void onUpdateFinished( final boolean success, int newResDirIndex, final boolean interrupted )
	{
		if ( interrupted )
			return;
		
		// On failure nothing is recorded, so the last update time stays put and the next load
		// checks again.
		if ( success )
		{
			// Store directory and the time this update was successful
			long lastUpdate = System.currentTimeMillis();
			recordUpdate( newResDirIndex, lastUpdate );
		}
		
		// Progress 100% = done
		onUpdateProgressChanged( PROGRESS_MAX, false );

		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				delegate.onUpdateFinished( DatabaseManager.this, success );
			}
		};
		// Make UI update in the main thread.
		ThreadUtils.getMainHandler().post( runnable );
	}
	
	/**
	 * Synchronized because both the ticker thread and the update thread call it. The lock covers
	 * only the posting; the delegate itself runs later on the main thread.
	 */
	protected synchronized void onUpdateProgressChanged( final int progress, final boolean interrupted )
	{
		if ( interrupted )
			return;
		
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				// This is the only callback that checks the delegate for null.
				if ( delegate != null )
					delegate.onUpdateProgressChanged( DatabaseManager.this, progress );
			}
		};
		// Make UI update in the main thread.
		ThreadUtils.getMainHandler().post( runnable );
	}
	
	/**
	 * Deletes everything inside dir but keeps dir itself, stopping at the first failure. It
	 * returns false for null or a non-directory, and true for an empty directory.
	 */
	protected boolean deleteDirContents( File dir )
	{
		// Only an existing directory can be emptied
		if ( dir == null || !dir.isDirectory() )
			return false;

		boolean success = true;
		String[] existingFiles;
		existingFiles = dir.list();
		int N = existingFiles.length;
		// The loop stops once success turns false; the `&` evaluates both sides, but both are
		// plain booleans, so the result is the same as with `&&`.
		for ( int i = 0; i < N & success; i++ )
		{
			File f = new File( dir, existingFiles[i] );
			
			// Delete
			if ( f.isDirectory() )
				success = FilePaths.deleteDir( f );
			else
				success = f.delete();
		}	
		return success;
	}
	
	/**
	 * Interrupts all three threads but does not wait for them. The load thread never checks the
	 * flag, so it runs to the end and then skips its callbacks.
	 */
	@Override
	public void onSignal( Object signaler, Comparable<?> signalName, Object[] params )
	{		
		// Application is destroyed
		if ( signalName.equals( "onDestroy" ) )
		{
			// Stop loading
			if ( mLoadThread != null )
				mLoadThread.interrupt();
			
			if ( mCheckThread != null )
				mCheckThread.interrupt();
			
			if ( mUpdateThread != null )
				mUpdateThread.interrupt();
			
			Log.d( TAG, "Stopped all threads upon destroy" );
		}
	}


	/**
	 * Runs one full load on a background thread; the steps must keep the order read, parse,
	 * validate, delete old folders, report.
	 */
	private class LoadThread extends Thread
	{

		@Override
		public void run()
		{
			// Check whether the current resource directory is complete
			boolean resReady = checkResourcesReady();
			
			// A folder that exists but is incomplete counts as not ready, so its data is not used.
			Log.d( TAG, "Load data, resources ready? " + resReady );
			
			// Load json string from resource if it is ready
			String looksJsonStr = null;
			String hairstylesJsonStr = null;
			String productsJsonStr = null;

			// Kept even when resources are not ready, so the folder-cleanup pass below skips this
			// folder.
			File curResDir = getCurrentResDir();			
			if ( resReady && curResDir != null )
			{
				// Load json content
				File jsonFile = new File( curResDir, mLooksFilename );
				looksJsonStr = DatabaseHelper.getJsonStringFromFile( jsonFile );
				
				// Load json content
				jsonFile = new File( curResDir, mHairstylesFilename );
				hairstylesJsonStr = DatabaseHelper.getJsonStringFromFile( jsonFile );		
				
				jsonFile = new File( curResDir, mProductsFilename );
				productsJsonStr = DatabaseHelper.getJsonStringFromFile( jsonFile );
			}
			
			// Something is not right, check asset.
			// Any of the json files may be missing. Just try asset.
			if ( looksJsonStr == null || looksJsonStr.length() == 0 || hairstylesJsonStr == null || hairstylesJsonStr.length() == 0 || productsJsonStr == null || productsJsonStr.length() == 0 )
			{
				// Load from asset
				resReady = false;
				// Falls back for all three files at once, never mixing folder and asset data;
				// resReady is set false so the hairstyles path points into the asset.
				looksJsonStr = DatabaseHelper.getJsonStringFromAsset( mAssetMainDir + "/" + mLooksFilename );
				hairstylesJsonStr = DatabaseHelper.getJsonStringFromAsset( mAssetMainDir + "/" + mHairstylesFilename );				
				productsJsonStr = DatabaseHelper.getJsonStringFromAsset( mAssetMainDir + "/" + mProductsFilename );
			}
			
			// Error
			if ( looksJsonStr == null || looksJsonStr.length() == 0 )
				throw new RuntimeException( "MDFC - Failed to load JSON string for looks. resReady = " + resReady );		
			// If the asset also fails, the RuntimeException ends this thread without calling any
			// callback.
			if ( hairstylesJsonStr == null || hairstylesJsonStr.length() == 0 ) 
				throw new RuntimeException( "MDFC - Failed to load JSON string for hairstyles. resReady = " + resReady );
			if ( productsJsonStr == null || productsJsonStr.length() == 0 ) 
				throw new RuntimeException( "MDFC - Failed to load JSON string for products. resReady = " + resReady );
			
			// Process json file
			loadLooksJsonStr( looksJsonStr );
			// Order matters: looks first, then hairstyles and products, because processLooksData
			// resolves looks against the other two.
			loadHairstylesJsonStr( hairstylesJsonStr );
			loadProductsJsonStr( productsJsonStr );
			
			// Info check
			processLooksData();	
			
			// Delete other dir
			File mainDir = getMainResDir();
			// Deletes every integer-named subfolder except the current index, including a leftover
			// index+1 from an unfinished update. Other entries are left alone.
			if ( mainDir != null )
			{
			    File[] contents = mainDir.listFiles();
			    if ( contents != null && contents.length > 0 )
			    {
			    		for ( File f : contents )
						{
			    			// Skip currently used directory
							if ( curResDir != null && curResDir.equals( f ) )
								continue;
							
							if ( f.isDirectory() )
							{
								String name = f.getName();
								if ( NumberUtils.isInteger( name ) )
								{
									String path = f.getPath();
									FilePaths.deleteDir( f );
									Log.d( TAG, "Deleted: " + path );
								}
							}
						}
			    }
			}
			
			// Receive signal
			onLoadFinished( resReady, curResDir, isInterrupted() );
		}
		
	}	// Load thread
	
	
	/**
	 * Asks the server how many looks changed since the token; it reports a needed update only when
	 * enough changed and storage can hold the full set.
	 */
	private class CheckForUpdateThread extends Thread
	{
		int looksToken;
		int hairstylesToken;
		int productsToken;
		
		/**
		 * Tokens are copied at construction, so later parsing cannot change what this thread asks
		 * for.
		 */
		public CheckForUpdateThread( int looksToken_, int hairstylesToken_, int productsToken_ )
		{
			looksToken = looksToken_;
			hairstylesToken = hairstylesToken_;
			productsToken = productsToken_;
		}

		@Override
		public void run()
		{
			// The looks token selects changes since the newest lastModified seen; the hairstyles
			// and products tokens are stored but not used here.
			String looksJsonStr = DatabaseHelper.getJSONStringFor( DatabaseHelper.SyncItem.LOOKS, looksToken );
			int numChanges = DatabaseHelper.getNumberOfJsonObjects( looksJsonStr );
			
			boolean needUpdate = false;
			
			// Threshold to update
			if ( numChanges >= MINIMUM_NUM_CHANGES )
			{				
				// Calculate numbers
				int numLooks = DatabaseHelper.getNumberOfJsonObjects( DatabaseHelper.getJSONStringFor( DatabaseHelper.SyncItem.LOOKS, 0 ) );
				// Token 0 fetches the full looks set. A count of 0 here is treated as a failed
				// fetch, and no update is offered.
				if ( numLooks == 0 )
				{
					Log.e( TAG, "Potentially encountered out of memory." );					
				}
				else
				{
					// Formatted for user info
					long mem = MEM_REQUIRED_PER_LOOK * numLooks;
					// Example: 400 looks need 400 * 512,000 = 204,800,000 bytes, and free storage
					// must be strictly greater than that.
					Log.d( TAG, "Update requires " + DeviceInfo.formatSize( mem ) );
					
					// See if there is enough memory
					if ( DeviceInfo.getAvailableExternalMemorySize() > mem )
					{
						needUpdate = true;
					}
					else
					{
						Log.e( TAG, "This device does not have enough memory to update" );					
					}
				}
			}
			
			// Report back
			onCheckForUpdateFinished( needUpdate, numChanges, isInterrupted() );
		}
		
	}	// CheckForUpdate thread	
	
	
	/** Copy the current resources (or the bundled asset) to the next resource directory and update it from the server. */
	private class UpdateThread extends Thread
	{
		/**
		 * Index of the folder in use when the thread was made; the copy and the download target
		 * curResDirIndex + 1.
		 */
		int curResDirIndex;
		int curLooksToken;
		int curHairToken;
		
		/**
		 * The tokens are kept but unused: updateFromServer always fetches full sets with token 0.
		 */
		public UpdateThread( int curResDirIndex_, int curLooksToken_, int curHairToken_ )
		{
			curResDirIndex = curResDirIndex_;
			curLooksToken = curLooksToken_;
			curHairToken = curHairToken_;
		}
		
		@Override
		public void run()		
		{								
			// The two phases are a copy into the next folder, then a download into it. Progress
			// covers 0..PROGRESS_OFFSET for the copy and the rest for the download, and
			// onUpdateFinished always runs at the end.
			Timer t = new Timer();					
			boolean success = false;
			
			Log.d( TAG, "Update started" );
			
			// Ticker advancing the progress while files are copied
			Thread tickThread = new Thread( new Runnable()
			{
				// Adds a random step in [0,1) every 2 seconds until about PROGRESS_OFFSET - 1. The
				// average step is 0.5, so reaching 49 takes about 98 ticks, roughly 196 seconds,
				// unless it is interrupted first.
				public void run()
				{
					double progress = 0.0;
					double end = PROGRESS_OFFSET - 1;
					boolean isDead = Thread.currentThread().isInterrupted();
					while ( !isDead && progress < end )
					{						
						progress += Math.random();
						onUpdateProgressChanged( (int)progress, false );
						
						// Wait for 2 sec
						try
						{
							// An interrupt during sleep clears the flag and throws; the catch sets
							// the flag again so the check below ends the loop.
							Thread.sleep( 2000 );
						}
						catch ( InterruptedException e )
						{
							// Stop tick if interrupted
							Thread.currentThread().interrupt();
						}
						
						isDead = Thread.currentThread().isInterrupted();
					}
				}
			}, "UpdateTicker" );				
			tickThread.start();
			
			/*
			 * Phase 0 - Copy files
			 */
			File nextResDir = null;
			
			// Copies from the current folder when it is complete, otherwise from the bundled
			// asset, so the download starts from a full base.
			boolean resReady = checkResourcesReady();
			
			// We have current resources
			if ( resReady )
				nextResDir = copyCurrentResourcesToNextResources();
			else
				nextResDir = copyAssetsToResources();

			// Stop ticker
			tickThread.interrupt();
			
			// Go ending offset
			onUpdateProgressChanged( PROGRESS_OFFSET, isInterrupted() );
			
			/*
			 * PHASE 1: DOWNLOAD				
			 */
			if ( nextResDir != null && nextResDir.isDirectory() && !isInterrupted() )			
			{
				// Runs only on a valid folder and when not interrupted; otherwise success stays
				// false.
				success = updateFromServer( nextResDir );
			}
				
			if ( isInterrupted() )
				Log.d( TAG, "Update interupted. Success? " + success + " It took: " +  t.seconds() + " seconds." );	
			else
				Log.d( TAG, "Update finished. Success? " + success + " It took: " +  t.seconds() + " seconds." );	
			
			// The new folder index is passed even on failure, but onUpdateFinished records it only
			// when success is true.
			onUpdateFinished( success, curResDirIndex + 1, isInterrupted() );
		}
		
		/**
		 * Copy the bundled asset to the next resource directory
		 * @return the next resource directory, or null on failure
		 */
		private File copyAssetsToResources()
		{
			// Empties folder curResDirIndex + 1 and copies the asset directory into it; returns
			// that folder, or null if any step fails.
			Timer t = new Timer();
			boolean success = true;			

			// Copy asset to external storage and place it into (current index + 1).
			File nextResDir = getResDir( curResDirIndex + 1 );
			
			// If we cannot access /resource
			if ( nextResDir == null )
			{
				success = false;
			}

			// Delete old contents
			if ( success )
				success = deleteDirContents( nextResDir );
			
			// Copy files
			if ( success )
				success = FilePaths.copyAssetDirToDir( mAssetMainDir, nextResDir );
			
			// Did not successfully copy, set tmp dir to null for next step
			if ( !success )
			{
				nextResDir = null;
			}
			
			// Profile
			Log.d( TAG, "Finished copying asset to resources. Success? " + success + " It took " +  t.seconds() + " seconds." );
			
			return nextResDir;
		}
		
		/**
		 * Copy the current resources to the next resource directory
		 * @return the next resource directory, or null on failure
		 */
		private File copyCurrentResourcesToNextResources()
		{
			// Both folders are resolved through getResDir, which creates them if needed; either
			// one being null ends the copy.
			File curResDir = getCurrentResDir();
			File nextResDir = getResDir( curResDirIndex + 1 );
			
			if ( curResDir == null || nextResDir == null )
				return null;
			
			// Profile
			Timer t = new Timer();			
			boolean success = true;
			
			// Delete old contents
			if ( success )
			{
				// Emptied first so files from an older copy cannot remain beside the new ones and
				// break the exact file count in checkResourcesReady.
				success = deleteDirContents( nextResDir );
			}
			
			// Then copy files
			if ( success )
			{
				success = FilePaths.copyDirToDir( curResDir, nextResDir );		
			}
			
			// Did not successfully copy, set tmp dir to null for next step
			if ( !success )
			{
				nextResDir = null;
			}
			
			// Profile
			Log.d( TAG, "Finished copying resources to resources. Success? " + success + " It took " +  t.seconds() + " seconds." );
			
			return nextResDir;
		}
		
		/** Return true if able to download successfully.  If fail, the file will be deleted and false is returned. */
		private boolean downloadFileFromServer( String path, File destFile )
		{
			// The MD5 sum is the last segment of the path
			int start = path.lastIndexOf( "/" ) + 1;
			// Takes the last path segment as the expected MD5, which must be 32 characters. It
			// keeps an existing file when its digest already matches, otherwise downloads and
			// checks the digest.
			if ( start >= 0 )
			{
				// Make sure that we got the sum
				boolean success = false;
				String md5sum = path.substring( start );
				// 32 characters is the length of an MD5 digest in hex; any other length is
				// rejected before anything is fetched.
				if ( md5sum.length() != 32 )
				{
					Log.d( TAG, "Invalide sum: " + md5sum );
				}
				else
				{				
					// Check to skip
					if ( destFile.isFile() )
					{
						// Skip if we are already using the same file
						String currMD5sum = DigestUtils.digestMD5( destFile );
						// A match means the file copied from the previous folder is reused, which
						// is how unchanged images avoid a download.
						if ( currMD5sum != null && currMD5sum.equalsIgnoreCase( md5sum ) )
						{
							success = true;
							Log.d( TAG, "Same file, skipping: " + destFile.getName() );
							return success;
						}
					}
					
					// Download
					Log.d( TAG, "Downloading " + path );
					success = false;
					
					// Copy from URL
					if ( path.startsWith( "http://" ) )
					{
						InputStream in = null;
						OutputStream out = null;
						// 90,000 ms, applied to both connecting and each read, so a stalled
						// transfer fails instead of hanging the update thread.
						int timeout = 90 * 1000;     //90 sec
						try
						{
							URLConnection conn = new URL( path ).openConnection();
							conn.setConnectTimeout( timeout );
							conn.setReadTimeout( timeout );
							in = conn.getInputStream();
							out = new FileOutputStream( destFile );
							// Copies the whole response into the file; a partial write is caught
							// by the digest check below.
							IOUtils.copy( in, out );
						}
						catch ( SocketTimeoutException e )
						{
							e.printStackTrace();
						}
						catch ( IOException e )
						{
							e.printStackTrace();
						}
						finally
						{
							IOUtils.closeQuietly( in );
							IOUtils.closeQuietly( out );
						}
						
						// Double check by md5
						String digest = DigestUtils.digestMD5( destFile );
						// A download that failed, was cut short or changed in transit gives a
						// different digest, and the file is then deleted.
						if ( digest != null && md5sum.equals( digest ) )
							success = true;
					}
					
					Log.d( TAG, "Downloaded: " + destFile.getName() + ", success? " + success );
					
					// Dispose
					if ( !success )
						destFile.delete();
					
				}	// MD5 check		
				return success;
			}
			
			Log.d( TAG, "Failed to obtain MD5 sum." );
			return false;
		}
		
		/**
		 * Fills destDir with fresh products, looks and hairstyles JSON, then downloads images for
		 * hairstyles that the new looks use. Any failure or interrupt deletes the whole destDir,
		 * so a half-updated folder never becomes current.
		 */
		private boolean updateFromServer( File destDir )
		{
			boolean success = false;
			if ( destDir == null || !destDir.isDirectory() )
				return false;
			
			Timer t = new Timer();
			success = true;
				
			// Verify main hairstyles directory
			File destHairstylesDir = new File( destDir, mHairstylesDir );
			// The hairstyles folder comes from the copy phase; if it is missing or empty, nothing
			// is fetched.
			if ( !destHairstylesDir.isDirectory() )
			{
				success = false;
			}			
			// The directory must not be empty
			String[] contents = destHairstylesDir.list();
			if ( contents == null || contents.length == 0 )
			{
				success = false;
			}

			// Save products data
			if ( success )
			{
				String str = null;
				File dest = null;				
				// Token 0 fetches the complete products set, not just the changes.
				str = DatabaseHelper.getJSONStringFor( DatabaseHelper.SyncItem.PRODUCTS, 0 );
				dest = new File( destDir, mProductsFilename ); 
				success = DatabaseHelper.saveJsonStrToFile( str, dest );
				
				// Interrupted check
				if ( Thread.currentThread().isInterrupted() )
				{
					success = false;
				}
			}
			
			// Save looks data
			JSONArray looksArray;
			JSONObject looksObject;
			ArrayList<Integer> hairIdList = new ArrayList<Integer>();
			if ( success )
			{
				String str = null;
				File dest = null;				
				// The looks set is parsed before it is saved, so a malformed set is never written.
				str = DatabaseHelper.getJSONStringFor( DatabaseHelper.SyncItem.LOOKS, 0 );
				
				if ( TextUtils.isEmpty( str ) )
				{
					success = false;
				}
				
				if ( success )
				{
					// Get all hair id and loop over them only
					try
					{
						looksArray = new JSONArray( str );
						
						// Add all id that are required including those that have been added
						int N = looksArray.length();
						
						// How come no looks data recorded?
						if ( N == 0 )
							success = false;
						
						int hairId;
						for ( int i = 0; i < N; i++ )
						{
							// Get looks object			
							looksObject = looksArray.getJSONObject( i );
							
							hairId = looksObject.getInt( "HairStyleId" );
							// Duplicate ids may be added; the list is only used for contains()
							// checks.
							hairIdList.add( hairId );
						}
					}
					catch ( JSONException e )
					{
						e.printStackTrace();
						success = false;
					}
					
					// Interrupted check
					if ( Thread.currentThread().isInterrupted() )
					{
						success = false;
					}
				}
				
				if ( success )
				{
					dest = new File( destDir, mLooksFilename ); 
					success = DatabaseHelper.saveJsonStrToFile( str, dest );
					
					// Interrupted check
					if ( Thread.currentThread().isInterrupted() )
					{
						success = false;
					}
				}
			}
			
			// Save hairstyles data
			JSONArray hairstylesArray;
			JSONObject hairstylesObject;
			if ( success )
			{
				String str = null;
				File dest = null;				
				// Saved before the images are downloaded; if a download then fails, the whole
				// folder is deleted anyway.
				str = DatabaseHelper.getJSONStringFor( DatabaseHelper.SyncItem.HAIRSTYLES, 0 );

				if ( TextUtils.isEmpty( str ) )
				{
					success = false;
				}

				if ( success )
				{
					dest = new File( destDir, mHairstylesFilename ); 
					success = DatabaseHelper.saveJsonStrToFile( str, dest );
					
					// Interrupted check
					if ( Thread.currentThread().isInterrupted() )
					{
						success = false;
					}
				}
								
				// Download hairstyles
				if ( success )
				{
					// Read data
					try
					{
						// The string is parsed again here to walk each hairstyle's images list.
						hairstylesArray = new JSONArray( str );
						
						int N = hairstylesArray.length();
						
						// How come no hairstyles data recorded?
						if ( N == 0 )
							success = false;
						
						int hairstyleId;
						JSONArray imagesArray;
						JSONObject imagesObject;
						
						// On each hairstyles data
						for ( int i = 0; i < N && success; i++ )
						{
							// Load json
							hairstylesObject = hairstylesArray.getJSONObject( i );
							
							// Id
							hairstyleId = hairstylesObject.getInt( "HairStyleId" );							
							
							// Check if hairstyle id is required by the current looks data
							boolean foundId = hairIdList.contains( hairstyleId );

							// Download those data required by the Looks
							if ( foundId )
							{
								// Files
								imagesArray = hairstylesObject.getJSONArray( "images" );
								// Each image entry gives a name, which selects the local file, and
								// a location, whose last segment is its MD5.
								int M = imagesArray.length();
								
								// On file data
								String path;
								String filename;
								File destFile;
								for ( int j = 0; j < M && success; j++ )
								{
									imagesObject = imagesArray.getJSONObject( j );
									
									// Image name
									filename = imagesObject.getString( "name" );
									
									// Path
									path = imagesObject.getString( "location" );
									
									// Download file. Retry if failed
									int trial = 3;
									// Up to three tries per image. An image name other than the
									// three known ones leaves success true, which skips it.
									while ( trial > 0 )
									{
										// Thumbnail
										if ( filename.equalsIgnoreCase( "thumbnail" ) )
										{
											// Local names must match the thumb_/front_/alpha_
											// names in loadHairstylesJsonStr and the
											// three-files-per-hairstyle count.
											destFile = new File( destHairstylesDir, "thumb_" + hairstyleId + ".jpg" );
											success = downloadFileFromServer( path, destFile );
										}
										// Front layer
										else if ( filename.equalsIgnoreCase( "jpegmaskfront" ) )
										{
											destFile = new File( destHairstylesDir, "front_" + hairstyleId + ".jpg" );
											success = downloadFileFromServer( path, destFile );
										}
										// Alpha layer
										else if ( filename.equalsIgnoreCase( "jpegalpha" ) )
										{
											destFile = new File( destHairstylesDir, "alpha_" + hairstyleId + ".jpg" );
											success = downloadFileFromServer( path, destFile );
										}
										
										// Done, no need to retry
										if ( success )
										{
											trial = 0;
										}
										else // Failed, deduce number of retry and retry
										{
											// After the third failure, success stays false and the
											// outer loops end.
											trial--;
										}
									} // loop to ensure this image is downloaded
									
									// Interrupted check for every file
									if ( Thread.currentThread().isInterrupted() )
									{
										success = false;
									}									
								}	// On file data										
							}	// check if we should download
							
							// Set progress
							int progress = (int)( ( (double)i / N ) * ( PROGRESS_MAX - PROGRESS_OFFSET ) ) + PROGRESS_OFFSET;
							// Maps hairstyle i onto 50..100. Example: with N=20, i=10 gives
							// (10/20)*50 + 50 = 75. The last hairstyle posts under 100, and
							// onUpdateFinished posts the final 100.
							onUpdateProgressChanged( progress, Thread.currentThread().isInterrupted() );							
						}						
					}
					catch ( JSONException e )
					{
						e.printStackTrace();
						success = false;
					}
				}	// Download hairstyles
			}
			
			// Clean up
			if ( !success )
			{ 
				// Delete incompleted dir
				FilePaths.deleteDir( destDir );
			}

			// After any failure destDir no longer exists, so the next load's cleanup and the next
			// update both start fresh.
			Log.d( TAG, "Finished updating from server. Success? " + success + " It took " +  t.seconds() + " seconds." );
			return success;
		}
		
	}	// Update thread

}
