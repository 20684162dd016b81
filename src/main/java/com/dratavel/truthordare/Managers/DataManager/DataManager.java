/*
 * Loads and keeps the game's data: task categories, bottle types and surface types come from one
 * XML plist in the app-private "Documents" folder, seeded from a bundled asset, and store settings
 * come from a second plist. Categories must be parsed first, because that step sets the shared
 * plistData field that the bottle and surface parsers read. Server refreshes go through
 * DownloadTask, which calls back into onTaskCompleted with a reason string; that string picks the
 * next step, such as comparing versions, saving the file and reloading the online category or the
 * store settings. Small SharedPreferences helpers and filters over products and rewards complete
 * the shared state used by the rest of the app.
 */
package com.dratavel.truthordare.Managers.DataManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dratavel.truthordare.MainActivity.MainActivity;
import com.dratavel.truthordare.Managers.UserDataManager.UserDataManager;
import com.dratavel.truthordare.Objects.BottleObject;
import com.dratavel.truthordare.Objects.CategoryObject;
import com.dratavel.truthordare.Objects.ProductObject;
import com.dratavel.truthordare.Objects.RewardObject;
import com.dratavel.truthordare.Objects.StoreSettingsObject;
import com.dratavel.truthordare.Objects.SurfaceObject;
import com.dratavel.truthordare.Objects.TaskObject;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;
import com.dd.plist.XMLPropertyListParser;
import com.dratavel.truthordare.Utils.DownloadTask;
import com.dratavel.truthordare.Utils.TODUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Single shared instance; also acts as the completion listener for every DownloadTask it starts,
 * so all downloads come back through onTaskCompleted.
 */
public class DataManager implements OnTaskCompleted{

	/**
	 * Lazily created by getInstance; selectedCategoryObject and onTaskCompleted reach the instance
	 * through this field.
	 */
	private static DataManager dataManager = null;

	//plist data structures
    public File documentsDir;
    /**
     * Root dictionary of the tasks plist from the last successful category load; the bottle and
     * surface parsers read it, so they depend on that load having run.
     */
    NSDictionary plistData;
    /**
     * Category order follows the plist; loadOnlineCategory relies on the online category, when
     * present, sitting at index CategoryIdOnline.intValue (4) as the fifth entry.
     */
    public ArrayList<CategoryObject> taskCategoriesArray = new ArrayList<CategoryObject>();
    public ArrayList<BottleObject> bottleTypesArray = new ArrayList<BottleObject>();
    public ArrayList<SurfaceObject> surfaceTypesArray = new ArrayList<SurfaceObject>();
    public StoreSettingsObject storeSettingsObject = new StoreSettingsObject();
    /**
     * Set once loadOnlineCategory has run; resetTasksToDefault checks it to decide whether to add
     * the online category back.
     */
    public boolean isOnlineCategoryReady = false;

	// enums
	public enum CategoryId {
		/**
		 * intValue matches the integer CategoryID stored in the plist, so lookups compare category
		 * objects against these numbers.
		 */
		CategoryIdNormal ("CategoryIdNormal",0),
		CategoryIdMature ("CategoryIdMature",1),
		CategoryIdAdult ("CategoryIdAdult",2),
		CategoryIdFreaky ("CategoryIdFreaky",3),
		CategoryIdOnline ("CategoryIdOnline",4);

		/**
		 * Used by toString, so printing a constant gives its own name.
		 */
		public String stringValue;
		public int intValue;
		/**
		 * The constructor stores the name and the number used in plist and preference comparisons.
		 */
		CategoryId(String toString, int value)
		{
			stringValue = toString;
			intValue = value;
		}
		/**
		 * Returns the stored name rather than relying on the default enum name.
		 */
		public String toString(){
			return stringValue;
		}
	}

	/**
	 * intValue is compared with the ProductType integer read from the store settings plist in
	 * productObjectWithType.
	 */
	public enum ProductType {
		ProductTypeMatureTasks("ProductTypeMatureTasks", 0),
		ProductTypeAdultTasks("ProductTypeAdultTasks", 1),
		ProductTypeFreakyTasks("ProductTypeFreakyTasks", 2),
		ProductTypeOnlineTasks("ProductTypeOnlineTasks",3),
		ProductTypeMirrorSurface("ProductTypeMirrorSurface",4),
		ProductTypeRemoveAds("ProductTypeRemoveAds",5),
		ProductTypeNone("ProductTypeNone",6),
		ProductTypeUnlockEverything("ProductTypeUnlockEverything",7),
		ProductTypeUnlimitedTasks("ProductTypeUnlimitedTasks",8);

		public String stringValue;
		public int intValue;
		ProductType(String toString, int value)
		{
			stringValue = toString;
			intValue = value;
		}
		public String toString(){
			return stringValue;
		}
	}

	/**
	 * intValue is compared with the RewardType integer read from the store plist, both when hiding
	 * rewards during parsing and in the reward lookups.
	 */
	public enum RewardType {
		RewardTypeTimeBonus("RewardTypeTimeBonus", 0),
		RewardTypeRateOnAppStore("RewardTypeRateOnAppStore", 1),
		RewardTypeLike("RewardTypeLike", 2),
		RewardTypeShareOnFacebook("RewardTypeShareOnFacebook", 3),
		RewardTypeWatchAd("RewardTypeWatchAd", 4),
		RewardTypeTreasureChest("RewardTypeTreasureChest", 5),
		RewardTypePlayTask("RewardTypePlayTask", 6),
		RewardTypeOfferWall("RewardTypeOfferWall", 7),
		RewardTypePostToInstagram("RewardTypePostToInstagram", 8),
		RewardTypeShareToGallery("RewardTypeShareToGallery", 9),
		RewardTypeDownloadFreeGame("RewardTypeDownloadFreeGame", 10),
		RewardTypeNone("RewardTypeNone",11);

		public String stringValue;
		public int intValue;
		RewardType(String toString, int value)
		{
			stringValue = toString;
			intValue = value;
		}
		public String toString(){
			return stringValue;
		}
	}

	/**
	 * The context argument is not kept; every method that needs one takes its own.
	 */
	private DataManager(Context context){};

	/**
	 * Synchronized, so concurrent first calls create only one instance; the application context is
	 * passed so that no activity is tied to creation.
	 */
	public static synchronized DataManager getInstance(Context context){
		if(dataManager == null){
			dataManager = new DataManager(context.getApplicationContext());
		}
		return dataManager;
	}

    /**
     * Must run the category load first because it sets plistData; if that load returns null,
     * plistData may still be unset or stale for the two calls that follow.
     */
    public void loadPlistData(Context context)  {
		taskCategoriesArray =  getTaskCategoriesDataFromDataSourceShouldOverwrite(false, context);
        bottleTypesArray = getBottleTypesFromDataSource();
        surfaceTypesArray = getSurfaceTypesFromDataSource();
    }

	/**
	 * Makes sure a working copy of the tasks plist exists (or replaces it when shouldOverwrite is
	 * true), then parses it; it returns null when copying or parsing fails.
	 */
	private ArrayList<CategoryObject> getTaskCategoriesDataFromDataSourceShouldOverwrite(boolean shouldOverwrite, Context context){
		// Also refreshes the shared documentsDir field, which onlineTasksDictionary later uses to
		// find the online tasks file.
		documentsDir = context.getDir("Documents", Context.MODE_PRIVATE);

		if(!documentsDir.exists()){
			if(documentsDir.mkdirs()){
				Log.i("", "documents folder created");
			}
		}

		// This is the editable copy; the bundled asset is copied only when the file is missing or
		// a reset is requested.
		File tasksDataSourcePlist = new File(documentsDir, "TasksDataSource.plist");
		if(!tasksDataSourcePlist.exists()){
			try {
				// The asset is first written to the cache folder and then copied into Documents,
				// using the two copy helpers below.
				File plistToCopy = new File(context.getCacheDir(), "TasksDataSource.plist");
				InputStream is = context.getAssets().open("TasksDataSource.plist"); // get input stream
				copyInputStreamToFile(is, plistToCopy);

				copyFile(plistToCopy, tasksDataSourcePlist);
				Log.i("","plist was copied to documents folder");
			} catch (IOException e) {
				e.printStackTrace();
				Log.i("","error copying plist");
				return null;
			}

		}
		else if(shouldOverwrite){
			// The old copy is deleted before the asset is written again, which drops user-made
			// tasks saved in it.
			if(tasksDataSourcePlist.delete()){
				Log.i("","tasksDataSourcePlist deleted");
			}
			// Same two-step copy as the first-run branch above; on an IOException the method
			// returns null before any parsing.
			try {
				File plistToCopy = new File(context.getCacheDir(), "TasksDataSource.plist");
				InputStream is = context.getAssets().open("TasksDataSource.plist"); // get input stream
				copyInputStreamToFile(is, plistToCopy);

				copyFile(plistToCopy, tasksDataSourcePlist);
				Log.i("","plist was overwrited");
			} catch (IOException e) {
				e.printStackTrace();
				Log.i("","error overwriting plist");
				return null;
			}

		}
		//read plist
		try (FileInputStream fileInputStream = new FileInputStream(tasksDataSourcePlist)) {
			// Keeps the parsed root in plistData so that bottle and surface types can be read from
			// the same document afterwards.
			plistData = (NSDictionary) XMLPropertyListParser.parse(fileInputStream);
			// On success the list is stored in the field and returned; every failure falls through
			// to the log line and returns null.
			if (plistData!=null)
			{
				taskCategoriesArray = parseCategoriesArrayFromDict(plistData);
				return taskCategoriesArray;
			}
		} catch (ParserConfigurationException | ParseException | PropertyListFormatException | SAXException | IOException e) {
			e.printStackTrace();
		}
		Log.i("", "Error getTasksCategoriesFromDataSource");
		return null;
	}

    /**
     * Turns the "TasksCategories" array into CategoryObjects, each holding its tasks in plist
     * order; it returns null when that key is absent, and the online tasks file is parsed the same
     * way.
     */
    private ArrayList<CategoryObject> parseCategoriesArrayFromDict(NSDictionary plistDict){
        ArrayList<CategoryObject> categoriesArray = null;

        // The cast assumes the value under this key is an array.
        NSArray plistContentArray = (NSArray) plistDict.objectForKey("TasksCategories");
        if (plistContentArray!=null) {
            categoriesArray = new ArrayList<CategoryObject>();
            // CategoryID, CategoryName and CategoryDisplayName are read without a presence check,
            // so each category entry is expected to have them; LocalKey and
            // CategoryShortDisplayName are optional.
            for (int i = 0; i < plistContentArray.count(); i++) {
                NSDictionary categoryDic = (NSDictionary)plistContentArray.objectAtIndex(i);
                CategoryObject currentCategory = new CategoryObject();

                //read category data
                currentCategory.setCategoryId(Integer.parseInt(categoryDic.objectForKey("CategoryID").toString()));
                currentCategory.setCategoryName(categoryDic.objectForKey("CategoryName").toString());
                currentCategory.setCategoryDisplayName(categoryDic.objectForKey("CategoryDisplayName").toString());
                // Absent optional keys leave the CategoryObject's own default values in place.
                if(categoryDic.objectForKey("LocalKey") != null){
                    currentCategory.setLocalKey(categoryDic.objectForKey("LocalKey").toString());
                }
				if(categoryDic.objectForKey("CategoryShortDisplayName")!=null){
					currentCategory.setCategoryShortDisplayName(categoryDic.objectForKey("CategoryShortDisplayName").toString());
				}
                //loop category tasks
                NSArray plistCategoryTasksArray = (NSArray)categoryDic.objectForKey("Tasks");
                // Each category must have a "Tasks" array; its entries become TaskObjects with a
                // description, a sound file name and the IsUserMade flag parsed from the value's
                // text.
                for (int j = 0; j < plistCategoryTasksArray.count(); j++) {
                    NSDictionary taskDic = (NSDictionary) plistCategoryTasksArray.objectAtIndex(j);
                    TaskObject currentTask = new TaskObject();

                    //read task data
                    currentTask.setTaskDescription(taskDic.objectForKey("TaskDescription").toString());
                    currentTask.setSoundFileName(taskDic.objectForKey("SoundFileName").toString());
                    currentTask.setIsUserMade(Boolean.parseBoolean(taskDic.objectForKey("IsUserMade").toString()));
                    // LocalKey is optional for tasks; only a present key goes on to the further
                    // check before it is set.
                    if(taskDic.objectForKey("LocalKey") != null) {
						if (!taskDic.objectForKey("LocalKey").equals("")) {
							currentTask.setLocalKey(taskDic.objectForKey("LocalKey").toString());
						}
					}
                    //add task to category
                    currentCategory.tasksArray.add(currentTask);
                }
                // Categories are appended in plist order, which is the order lookups by index rely
                // on.
                categoriesArray.add(currentCategory);
            }
        }
        else{
            Log.i("","something went wrong during categories parsing!");
            return null;
        }

        return categoriesArray;
    }

    /**
     * Reads plistData left by the category load and stores the result in the field as well as
     * returning it.
     */
    private  ArrayList<BottleObject> getBottleTypesFromDataSource(){
        bottleTypesArray = parseBottleTypesArrayFromDict(plistData);
        return bottleTypesArray;
    }

    /**
     * Builds one BottleObject per "BottleTypes" entry; all four keys are read unconditionally, and
     * the method returns null when the array is absent.
     */
    private ArrayList<BottleObject> parseBottleTypesArrayFromDict(NSDictionary plistDict){
        ArrayList<BottleObject> bottleTypesArray = null;
        NSArray plistContentArray = (NSArray) plistDict.objectForKey("BottleTypes");
        if (plistContentArray!=null) {
            bottleTypesArray = new ArrayList<BottleObject>();
            for (int i = 0; i < plistContentArray.count(); i++) {
                NSDictionary bottleDic = (NSDictionary)plistContentArray.objectAtIndex(i);
                BottleObject currentBottle = new BottleObject();

                //read bottle data
                currentBottle.setBottleId(Integer.parseInt(bottleDic.objectForKey("BottleID").toString()));
                currentBottle.setBottleDisplayName(bottleDic.objectForKey("BottleDisplayName").toString());
                currentBottle.setBottleImageName(bottleDic.objectForKey("BottleImageName").toString());
                currentBottle.setLocalKey(bottleDic.objectForKey("LocalKey").toString());

                //add bottle to list
                bottleTypesArray.add(currentBottle);
            }
        }
        else{
            Log.i("","something went wrong during bottles parsing!");
            return null;
        }
        return bottleTypesArray;
    }

    /**
     * Like the bottle loader, this reads the plistData kept from the last category parse instead
     * of reading the file again.
     */
    public ArrayList<SurfaceObject> getSurfaceTypesFromDataSource(){
        surfaceTypesArray = parseSurfaceTypesArrayFromDict(plistData);
        return surfaceTypesArray;
    }

    /**
     * Builds one SurfaceObject per "SurfaceTypes" entry; UserMade is taken from the value's text
     * through Boolean.valueOf, and the method returns null when the array is absent.
     */
    private ArrayList<SurfaceObject> parseSurfaceTypesArrayFromDict(NSDictionary plistDict){
        ArrayList<SurfaceObject> surfaceTypesArray = null;
        NSArray plistContentArray = (NSArray) plistDict.objectForKey("SurfaceTypes");
        if (plistContentArray!=null) {
            surfaceTypesArray = new ArrayList<SurfaceObject>();

            for (int i = 0; i < plistContentArray.count(); i++) {
                NSDictionary surfaceDic = (NSDictionary)plistContentArray.objectAtIndex(i);
                SurfaceObject currentSurface = new SurfaceObject();

                //read surface data
                currentSurface.setSurfaceID(Integer.parseInt(surfaceDic.objectForKey("SurfaceID").toString()));
                currentSurface.setSurfaceDisplayName(surfaceDic.objectForKey("SurfaceDisplayName").toString());
                currentSurface.setSurfaceImageName(surfaceDic.objectForKey("SurfaceImageName").toString());
                currentSurface.setSurfaceType(surfaceDic.objectForKey("SurfaceType").toString());
                currentSurface.setUserMade(Boolean.valueOf(surfaceDic.objectForKey("UserMade").toString()));
                currentSurface.setLocalKey(surfaceDic.objectForKey("LocalKey").toString());

                //add surface to list
                surfaceTypesArray.add(currentSurface);
            }
        }
        else{
            Log.i("","something went wrong during surface parsing!");
            return null;
        }
        return surfaceTypesArray;
    }

	/**
	 * Puts the downloaded online category into the list: when there are already five entries, the
	 * last one (index 4) is treated as the old online category and replaced; otherwise it is
	 * appended only if the online file can be parsed. For example, with four default categories
	 * and a readable file, the list grows to five.
	 */
	private void loadOnlineCategory(Context context){
		// CategoryIdOnline.intValue + 1 is 5, the size the list has when the online category is
		// already loaded.
		if(taskCategoriesArray.size() == (CategoryId.CategoryIdOnline.intValue+1)){
			taskCategoriesArray.remove(CategoryId.CategoryIdOnline.intValue);
			taskCategoriesArray.add(parseOnlineCategoryObjectWithDict(onlineTasksDictionary(context)));
		}
		else if(onlineTasksDictionary(context) != null){
			taskCategoriesArray.add(parseOnlineCategoryObjectWithDict(onlineTasksDictionary(context)));
		}
		// Set and broadcast in every case, even when nothing was added, so listeners for
		// "onlineCategoryStatus" always hear that the attempt has finished.
		isOnlineCategoryReady = true;
        // Sent through LocalBroadcastManager, so only receivers inside this app get the
        // "onlineCategoryStatus" intent.
        Intent intent = new Intent("onlineCategoryStatus");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}


	/**
	 * Builds a per-language file name; for a language value of en this gives OnlineTasks-en.plist.
	 */
	private String kOnlineTasksPlistFileName(Context context){
		return String.format("OnlineTasks-%s.plist", TODUtils.getCurrentLanguage(context));
	}

	/**
	 * Parses the saved online tasks file from documentsDir, so that field must already be set by
	 * an earlier load; it returns null when the file is missing or cannot be parsed.
	 */
	private NSDictionary onlineTasksDictionary(Context context){
		File savedPlistPath = new File(documentsDir,kOnlineTasksPlistFileName(context));
		if(savedPlistPath.exists())
		{
			try {
				return (NSDictionary) XMLPropertyListParser.parse(savedPlistPath);
			} catch (ParserConfigurationException | IOException | PropertyListFormatException | SAXException | ParseException e) {
				e.printStackTrace();
			}
		}
		Log.i("","no onlineTasksDictionary found");
		return null;
	}

	/**
	 * Online files use the same layout as the tasks plist, and only their first category is used.
	 */
	private CategoryObject parseOnlineCategoryObjectWithDict(NSDictionary onlineDict){
		return parseCategoriesArrayFromDict(onlineDict).get(0);
	}

	/**
	 * Copies a whole file through NIO channels; opening the output stream creates or truncates dst
	 * before the copy.
	 */
	private static void copyFile(File src, File dst) throws IOException{
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = new FileOutputStream(dst).getChannel();
		try
		{
			// Transfers from position 0 for the full source size in a single call.
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}
		finally
		{
			if (inChannel != null){
				inChannel.close();
			}
			outChannel.close();
		}
	}

	/**
	 * Copies the stream into the file and closes both on success; exceptions are printed and not
	 * rethrown, so callers cannot tell a failed write from a good one.
	 */
	private void copyInputStreamToFile(InputStream in, File file) {
		try {
			OutputStream out = new FileOutputStream(file);

			// Copy the bits from instream to outstream
			byte[] buf = new byte[1024];
			// Number of bytes from the latest read; the loop ends when read returns 0 or -1.
			int len;
			// Uses a 1024-byte buffer; for a 2500-byte asset that means writes of 1024, 1024 and
			// 452 bytes.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.close();
			in.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every preference helper uses the private "MyPreferences" file; commit writes synchronously
	 * before returning.
	 */
	public void setStringForKey(String value, String key, Context context){
 			SharedPreferences preferenceSettings = context.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
			SharedPreferences.Editor preferenceEditor = preferenceSettings.edit();
			preferenceEditor.putString(key, value);
			preferenceEditor.commit();
    }

	/**
	 * Returns an empty string when the key has never been set.
	 */
	public String stringForKey(String key, Context context)	{
		SharedPreferences preferenceSettings = context.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
		// The empty-string default means an unset key and a stored empty value look the same to
		// callers.
		return preferenceSettings.getString(key,"");
	}

	/**
	 * Stores an int; the Integer argument is unboxed when passed to putInt.
	 */
	public void setIntegerForKey(Integer value, String key, Context context){
		SharedPreferences preferenceSettings = context.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
		SharedPreferences.Editor preferenceEditor = preferenceSettings.edit();
		preferenceEditor.putInt(key, value);
		preferenceEditor.commit();
	}

	/**
	 * Returns 0 when the key is unset, which selectedCategoryObject maps to CategoryIdNormal.
	 */
	public Integer integerForKey(String key, Context context){
		SharedPreferences preferenceSettings = context.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
		return preferenceSettings.getInt(key, 0);
	}

	/**
	 * Finds the category by its numeric id and resolves its localKey as a string resource name in
	 * the app package; it returns null when no category matches.
	 */
	public String getCategoryDisplayNameForCategoryId(int categoryId, Context context){
		for(CategoryObject categoryObject : taskCategoriesArray){
			if(categoryObject.categoryId == categoryId){
				// getIdentifier looks the resource up by name at runtime, so localKey must match
				// an existing string resource name.
				return context.getResources().getString(context.getResources().getIdentifier(categoryObject.localKey, "string", "com.dratavel.truthordare"));
			}
		}
		Log.i("",String.format("cant find category DisplayName with Id: %d", categoryId));
		return null;
	}

	/**
	 * Collects user-made tasks from every loaded category, including the online one if it has been
	 * added.
	 */
	public ArrayList<TaskObject> getUserMadeTasks(){
		ArrayList<TaskObject> userMadeTasks = new ArrayList<TaskObject>();
		for(CategoryObject categoryObject : taskCategoriesArray){
			for(TaskObject task : categoryObject.tasksArray){
				if (task.isUserMade)
				{
					userMadeTasks.add(task);
				}
			}
		}
		return userMadeTasks;
	}

	/**
	 * Maps the stored "kSelectedCategoryId" preference to a CategoryId and looks up the matching
	 * loaded category.
	 */
	public CategoryObject selectedCategoryObject(Context context){
		// Goes through the static singleton field rather than this, which assumes getInstance has
		// already run.
		int selectedSegmentIndex = dataManager.integerForKey("kSelectedCategoryId", context);
		CategoryId catId = getCategoryIdForInt(selectedSegmentIndex);
		return getCategoryObjectWithId(catId, context);
	}

	/**
	 * Converts a stored number into a CategoryId; numbers outside 0 to 4 give null.
	 */
	public CategoryId getCategoryIdForInt(int categoryInt){
		CategoryId categoryId = null;
		switch (categoryInt) {
			case 0:
				categoryId = CategoryId.CategoryIdNormal;
				break;

			case 1:
				categoryId = CategoryId.CategoryIdMature;
				break;

			case 2:
				categoryId = CategoryId.CategoryIdAdult;
				break;

			case 3:
				categoryId = CategoryId.CategoryIdFreaky;
				break;

			case 4:
				categoryId = CategoryId.CategoryIdOnline;
				break;

			// Any other value leaves categoryId null.
			default:
				break;
		}
		return categoryId;
	}

	/**
	 * Looks for the loaded category whose numeric id matches; if the online category is requested
	 * but not loaded yet, it falls back to the first category in the list.
	 */
	public CategoryObject getCategoryObjectWithId(CategoryId categoryId, Context context){
		for(CategoryObject categoryObject : taskCategoriesArray){
			if(categoryObject.categoryId == categoryId.intValue){
				return categoryObject;
			}
		}
		// This point is reached only when no loaded category has the requested id.
		Log.i("",String.format("cant find category with Id: %d", categoryId.intValue));
		// Only the online category has a fallback; any other missing id returns null.
		if(categoryId == CategoryId.CategoryIdOnline){
			if(TODUtils.isReachable(context)){
				boolean didLoadOnlineCat = false;
				for(CategoryObject categoryObject : taskCategoriesArray){
					if(categoryObject.categoryId == categoryId.intValue){
						return categoryObject;
					}
				}
				if(!didLoadOnlineCat){
					// When the network is reachable, the scan above still finds nothing, so the
					// first category is returned.
					return taskCategoriesArray.get(0);
				}
			}
			else {
				// When offline, the first category is returned as well; for example, asking for
				// CategoryIdOnline before it loads yields taskCategoriesArray.get(0).
				return taskCategoriesArray.get(0);
			}
			return null;
		}
		return null;
	}

	/**
	 * Builds the plist form of one task with the same keys the category parser reads, so saved
	 * files can be parsed back.
	 */
	private NSDictionary dictionaryForTaskObject(TaskObject taskObject){
		NSDictionary taskDictionary = new NSDictionary();
		//add task fileds to dic
		taskDictionary.put("LocalKey", taskObject.localKey);
		taskDictionary.put("TaskDescription", taskObject.taskDescription);
		// A null or empty sound file name is written as an empty string, so SoundFileName is
		// always present when the file is read again.
		taskDictionary.put("SoundFileName", ((taskObject.soundFileName != null && !taskObject.soundFileName.equals("")) ? taskObject.soundFileName : ""));
		taskDictionary.put("IsUserMade", taskObject.isUserMade);
		// LocalKey is written again here only when it is non-empty; this put replaces the one made
		// at the top of the method.
		if(taskObject.localKey != null && !taskObject.localKey.equals("")){
			taskDictionary.put("LocalKey", taskObject.localKey);
		}
		return taskDictionary;
	}

	/**
	 * Inverse of the category parsing: writes the id, names, optional LocalKey and a "Tasks" array
	 * built task by task.
	 */
	private NSDictionary dictionaryForCategoryObject(CategoryObject categoryObject){
		NSDictionary categoryDictionary = new NSDictionary();

		//add category fields to dic
		categoryDictionary.put("CategoryID", categoryObject.categoryId);
		categoryDictionary.put("CategoryName", categoryObject.categoryName);
		categoryDictionary.put("CategoryDisplayName", categoryObject.categoryDisplayName);
		categoryDictionary.put("CategoryShortDisplayName", categoryObject.categoryShortDisplayName);
		if(categoryObject.localKey != null && !categoryObject.localKey.equals("")){
			categoryDictionary.put("LocalKey", categoryObject.localKey);
		}
		// Tasks keep their list order, so reading the file back gives the same order.
		ArrayList<NSDictionary> categoryTasksArray = new ArrayList<NSDictionary>();
		for(int i=0; i<categoryObject.tasksArray.size(); i++){
			TaskObject currentTask = categoryObject.tasksArray.get(i);
			categoryTasksArray.add(dictionaryForTaskObject(currentTask));
		}
		//add tasks array to dic
		categoryDictionary.put("Tasks", categoryTasksArray);

		return categoryDictionary;
	}

	/**
	 * This overwrites the documents copy with the bundled asset and parses it again, so user-made
	 * tasks are dropped; a loaded online category is added back. On failure taskCategoriesArray
	 * becomes null.
	 */
	public void resetTasksToDefault(Context context){
		taskCategoriesArray = getTaskCategoriesDataFromDataSourceShouldOverwrite(true, context);
		if (isOnlineCategoryReady) loadOnlineCategory(context);
	}

	/**
	 * Writes the current in-memory categories back into the Documents copy; the file is parsed
	 * first so that other top-level entries such as BottleTypes and SurfaceTypes stay as they are.
	 */
	public void saveTaskCategoriesDataToDataSource(Context context){
		documentsDir = context.getDir("Documents", Context.MODE_PRIVATE);
		File copiedPlist = new File(documentsDir, "TasksDataSource.plist");
		try {
			//read source plist
			NSDictionary plistDic = (NSDictionary) XMLPropertyListParser.parse(copiedPlist);

			// Every entry of taskCategoriesArray is written, so an online category that has been
			// added is saved into this file too.
			ArrayList<NSDictionary> plistTasksCategoriesArray = new ArrayList<NSDictionary>();
			for(CategoryObject category : taskCategoriesArray){
				plistTasksCategoriesArray.add(dictionaryForCategoryObject(category));
			}
			// Replaces only the "TasksCategories" entry of the parsed root before the whole
			// dictionary is saved back as XML.
			plistDic.put("TasksCategories", plistTasksCategoriesArray);

			//write to plist
			PropertyListParser.saveAsXML(plistDic, new File(documentsDir, "TasksDataSource.plist"));
		} catch (ParserConfigurationException | IOException | PropertyListFormatException | SAXException | ParseException e) {
			e.printStackTrace();
		}
	}

	public SurfaceObject getSurfaceObjectWithId(int surfaceId){
		for(SurfaceObject surface : surfaceTypesArray){
			if(surface.surfaceID == surfaceId){
				return surface;
			}
		}
		return null;
	}

	/**
	 * Does nothing without a network; otherwise it starts the version check, whose result arrives
	 * in onTaskCompleted.
	 */
	public void refreshOnlineTasks(Context context){
		if(TODUtils.isReachable(context)){
			checkIfNeedsUpdateFromServerWithCompletionBlock(context);
		}
	}
	/*------------------------------update online tasks and store settings from server ------------------------------*/

	private void checkIfNeedsUpdateFromServerWithCompletionBlock(Context context){
		// The reason "checkIfNeedsOnlineTasksUpdate" sends the result to the version comparison
		// branch of onTaskCompleted.
		DownloadTask onlineTasksUpdate = new DownloadTask(context,this,"checkIfNeedsOnlineTasksUpdate");
		onlineTasksUpdate.execute(TODUtils.getOnlineSettingsPlistUrl(context));
	}

	/**
	 * Downloads the full online tasks plist; onTaskCompleted saves it under the "loadOnlineTasks"
	 * reason and then reloads the category.
	 */
	private void loadOnlineTasks(Context context){
		DownloadTask onlineTasksUpdate = new DownloadTask(context,this, "loadOnlineTasks");
		onlineTasksUpdate.execute(TODUtils.getOnlineTasksPlistUrl(context));
	}

	/**
	 * Seeds the store settings file in Documents from the asset with the same name, only if it is
	 * missing, so loadStoreSettings has a file to read before any download.
	 */
	public void copyStoreSettingsDefaultPlistIfNeeded(Context context){
		documentsDir = context.getDir("Documents", Context.MODE_PRIVATE);

		if(!documentsDir.exists()){
			if(documentsDir.mkdirs()){
				Log.i("","documents folder created");
			}
		}

		// The file name comes from TODUtils and is looked up again for the cache copy and the
		// asset, so all three use the same name.
		File storeSettingsPlist = new File(documentsDir, TODUtils.getStoreSettingsPlistFileName(context));
		// An existing file, such as one saved after a download, is never overwritten here.
		if(!storeSettingsPlist.exists()){
			try {
				File plistToCopy = new File(context.getCacheDir(), TODUtils.getStoreSettingsPlistFileName(context));
				InputStream is = context.getAssets().open(TODUtils.getStoreSettingsPlistFileName(context)); // get input stream
				copyInputStreamToFile(is, plistToCopy);

				copyFile(plistToCopy, storeSettingsPlist);
				Log.i("","store settings plist was copied to documents folder");
			} catch (IOException e) {
				e.printStackTrace();
				Log.i("","error copying store settings plist");
			}
		}
	}

	/**
	 * Parses the saved store settings file; it returns null when the file is missing or cannot be
	 * parsed.
	 */
	public NSDictionary storeSettingsDictionary(Context context)	{
		documentsDir = context.getDir("Documents", Context.MODE_PRIVATE);

		if(!documentsDir.exists()){
			if(documentsDir.mkdirs()){
				Log.i("","documents folder created");
			}
		}

		File savedPlistPath = new File(documentsDir, TODUtils.getStoreSettingsPlistFileName(context));
		if(savedPlistPath.exists())	{
			try {
				return (NSDictionary) XMLPropertyListParser.parse(savedPlistPath);
			} catch (ParserConfigurationException | IOException | PropertyListFormatException | SAXException | ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Replaces storeSettingsObject with a fresh parse; it expects the settings file to exist,
	 * which copyStoreSettingsDefaultPlistIfNeeded ensures.
	 */
	public void loadStoreSettings(Context context)	{
		storeSettingsObject = parseStoreSettingsObjectWithDict(storeSettingsDictionary(context), context);
	}

	/**
	 * Builds a StoreSettingsObject from fixed keys, then its products and rewards; some rewards
	 * are forced hidden depending on the device and on settings read earlier in the same method.
	 */
	private StoreSettingsObject parseStoreSettingsObjectWithDict(NSDictionary storeDict, Context context){
		StoreSettingsObject storeObject = new StoreSettingsObject();

		// read initial values
		storeObject.setStoreVersion(storeDict.objectForKey("StoreVersion").toString());
		storeObject.setInitialCreditsFree(Integer.parseInt(storeDict.objectForKey("InitialCreditsFree").toString()));
		storeObject.setInitialCreditsPro(Integer.parseInt(storeDict.objectForKey("InitialCreditsPaid").toString()));
		storeObject.setTimeBonusCycleInSeconds(Integer.parseInt(storeDict.objectForKey("TimeBonusCycleInSeconds").toString()));
		storeObject.setPrimaryShopAdNetworkType(Integer.parseInt(storeDict.objectForKey("PrimaryShopAdNetworkType").toString()));
		storeObject.setPrimaryInterstitialAdNetworkType(Integer.parseInt(storeDict.objectForKey("PrimaryInterstitialAdNetworkType").toString()));
		storeObject.setDailyBonusFirstDayAmmount(Integer.parseInt(storeDict.objectForKey("DailyBonusFirstDayAmmount").toString()));
		storeObject.setDailyBonusFriendInviteAmmount(Integer.parseInt(storeDict.objectForKey("DailyBonusFriendInviteAmmount").toString()));
		storeObject.setShouldShowNoReviewMessage(Boolean.parseBoolean(storeDict.objectForKey("ShouldShowNoReviewMessage").toString()));
		storeObject.setShouldShowMoreAppsButton(Boolean.parseBoolean(storeDict.objectForKey("ShouldShowMoreAppsButton").toString()));
		storeObject.setShouldPostMediaToUserWall(Boolean.parseBoolean(storeDict.objectForKey("ShouldPostMediaToUserWall").toString()));
		storeObject.setShouldShowDailyBonus(Boolean.parseBoolean(storeDict.objectForKey("ShouldShowDailyBonus").toString()));
		storeObject.setFacebookShareText(storeDict.objectForKey("FacebookShareText").toString());
		storeObject.setBuyUpgradeDescriptionText(storeDict.objectForKey("BuyUpgradeDescriptionText").toString());
		storeObject.setBuyUpgradeButtonText(storeDict.objectForKey("BuyUpgradeButtonText").toString());
		storeObject.setShouldShowGallery(Boolean.parseBoolean(storeDict.objectForKey("ShouldShowGallery").toString()));
		storeObject.setNumberOfTasksPerAd(Integer.parseInt(storeDict.objectForKey("NumberOfTasksPerAd").toString()));
		storeObject.setNumberOfTasksAllowedToCreate(Integer.parseInt(storeDict.objectForKey("NumberOfTasksAllowedToCreate").toString()));
		storeObject.setMaxNumberOfFreeGames(Integer.parseInt(storeDict.objectForKey("MaxNumberOfFreeGames").toString()));
		storeObject.setFreeGameWaitTime(Integer.parseInt(storeDict.objectForKey("FreeGameWaitTime").toString()));

		//read products
		NSArray productsArray = (NSArray) storeDict.objectForKey("Products");
		// Products keep plist order; each numeric field is parsed from the value's text, and
		// IsPaidVersionProduct sets the paid-version feature flag.
		for(int i=0; i<productsArray.count(); i++){
			NSDictionary productDict = (NSDictionary)productsArray.objectAtIndex(i);
			ProductObject newProduct = new ProductObject();
			newProduct.setProductId(Integer.parseInt(productDict.objectForKey("ProductId").toString()));
			newProduct.setProductType(Integer.parseInt(productDict.objectForKey("ProductType").toString()));
			newProduct.setProductName(productDict.objectForKey("ProductName").toString());
			newProduct.setProductPrice(Integer.parseInt(productDict.objectForKey("ProductPrice").toString()));
			newProduct.setIsPaidVersionFeature(Boolean.parseBoolean(productDict.objectForKey("IsPaidVersionProduct").toString()));
			newProduct.setIsInAppUnlockable(Boolean.parseBoolean(productDict.objectForKey("IsInAppUnlockable").toString()));
			newProduct.setIsActive(Boolean.parseBoolean(productDict.objectForKey("IsActive").toString()));
			newProduct.setIsHidden(Boolean.parseBoolean(productDict.objectForKey("IsHidden").toString()));

			storeObject.getProductsArray().add(newProduct);
		}

		//read rewards
		NSArray rewardsArray = (NSArray) storeDict.objectForKey("Rewards");
		for(int i=0; i<rewardsArray.count(); i++){
			NSDictionary rewardDict = (NSDictionary)rewardsArray.objectAtIndex(i);
			RewardObject newReward = new RewardObject();
			newReward.setRewardId(Integer.parseInt(rewardDict.objectForKey("RewardId").toString()));
			newReward.setActionName(rewardDict.objectForKey("ActionName").toString());
			newReward.setRewardType(Integer.parseInt(rewardDict.objectForKey("RewardType").toString()));
			newReward.setReward(Integer.parseInt(rewardDict.objectForKey("Reward").toString()));
			newReward.setIsInApp(Boolean.parseBoolean(rewardDict.objectForKey("IsInApp").toString()));
			newReward.setIsConsumable(Boolean.parseBoolean(rewardDict.objectForKey("IsConsumable").toString()));
			newReward.setIsActive(Boolean.parseBoolean(rewardDict.objectForKey("IsActive").toString()));
			newReward.setIsHidden(Boolean.parseBoolean(rewardDict.objectForKey("IsHidden").toString()));

			// The post-to-photo-app reward is hidden when the package named in the check is not
			// installed; getApplicationInfo throws NameNotFoundException in that case.
			if(newReward.getRewardType() == RewardType.RewardTypePostToInstagram.intValue)
			{
				boolean instagramInstalled;
				try
				{
					context.getPackageManager().getApplicationInfo("com.instagram.android", 0 );
					instagramInstalled = true;
				}
				catch( PackageManager.NameNotFoundException e )
				{
					instagramInstalled = false;
				}
				if(!instagramInstalled)
				{
					newReward.setIsHidden(true);
				}
			}

			// Depends on ShouldShowGallery having been read above, before this loop; when it is
			// false the share-to-gallery reward is hidden.
			if(newReward.getRewardType() == RewardType.RewardTypeShareToGallery.intValue){
				if(!storeObject.shouldShowGallery)
				{
					newReward.setIsHidden(true);
				}
			}

			//rate on app is hidden
			if(newReward.getRewardType() == RewardType.RewardTypeRateOnAppStore.intValue)
			{
				// The rate reward is always hidden, whatever IsHidden says in the plist.
				newReward.setIsHidden(true);
			}
			storeObject.getRewardsArray().add(newReward);
		}
		return storeObject;
	}

	/**
	 * Does nothing offline; otherwise it downloads the store settings and lets onTaskCompleted
	 * decide whether to replace the saved copy.
	 */
	public void refreshStoreSettingsWithCompletionBlock(Context context){
		if(TODUtils.isReachable(context)){
			checkIfNeedsStoreSettingsUpdateFromServerWithCompletionBlock(context);
		}
	}

	/**
	 * Tags the download with "checkIfNeedsStoreUpdate" so the result goes to the store branch of
	 * onTaskCompleted.
	 */
	private void checkIfNeedsStoreSettingsUpdateFromServerWithCompletionBlock(Context context){
		DownloadTask storeUpdate = new DownloadTask(context,this,"checkIfNeedsStoreUpdate");
		storeUpdate.execute(TODUtils.getStoreSettingsPlistUrl(context));
	}

	/**
	 * Dispatches on the reason given to DownloadTask; an unknown reason or a missing file does
	 * nothing, and parse errors are only printed.
	 */
	@Override
	public void onTaskCompleted(String reason, File file, Context context) {
		// Store branch: the download replaces the saved settings when none are saved or when the
		// saved StoreVersion is less than or equal to the downloaded one. Initial credits are then
		// granted once.
		if(reason.equals("checkIfNeedsStoreUpdate")){
			if(file.exists()){
				try {
					NSDictionary downloadedStorePlist = (NSDictionary) XMLPropertyListParser.parse(file);
					if(downloadedStorePlist	!= null)
					{
						// StoreVersion is compared as a float below, so for example saved 1.5 and
						// downloaded 1.5 still replace the file, while saved 2.0 against 1.5 keeps
						// it.
						String storeVersion = downloadedStorePlist.objectForKey("StoreVersion").toString();
						Log.i("", String.format("Store Settings Version = %s",storeVersion));

						documentsDir = context.getDir("Documents", Context.MODE_PRIVATE);

						if(!documentsDir.exists()){
							documentsDir.mkdirs();
						}

						File storeSettingsPlist = new File(documentsDir, TODUtils.getStoreSettingsPlistFileName(context));
						// With no saved copy, the download becomes the settings file straight
						// away.
						if(!storeSettingsPlist.exists()){
							loadStoreSettingsFromServer(file, context);
						}
						else{
							String savedPlistVersion = ((NSDictionary)XMLPropertyListParser.parse(storeSettingsPlist)).objectForKey("StoreVersion").toString();
							Log.i("", String.format("saved Store Settings plist version = %s", savedPlistVersion));
							// Because the comparison uses less-than-or-equal, a download with the
							// same version also replaces and reloads the settings.
							if(Float.valueOf(savedPlistVersion) <= Float.valueOf(storeVersion)) {
								//local version is smaller or equal than online version
								loadStoreSettingsFromServer(file, context);
							}
						}

						//load initial credits!
						if(UserDataManager.getInstance(context).userDataDictionary.get("UserDidRecieveInitialCredits") == null){
							// Uses whichever storeSettingsObject is current at this point, so if
							// the file was not replaced the credits come from the settings loaded
							// before.
							int initialCredits = TODUtils.isPaidVersion() ? dataManager.storeSettingsObject.initialCreditsPro : dataManager.storeSettingsObject.initialCreditsFree;
							UserDataManager.getInstance(context).addUserCredits(initialCredits, context);
							UserDataManager.getInstance(context).setUserDidRecieveInitialCredits(context);
						}
					}
				} catch (ParserConfigurationException | IOException | PropertyListFormatException | SAXException | ParseException e) {
					e.printStackTrace();
				}
			}
		}

		else if(reason.equals("checkIfNeedsOnlineTasksUpdate"))	{
			if(file.exists()){
				try {
					// Stays "0" if the downloaded dictionary is null.
					String onlinePlistVersion = "0";
					NSDictionary requestDic = (NSDictionary) XMLPropertyListParser.parse(file);
					if(requestDic !=null){
						onlinePlistVersion = requestDic.objectForKey("Version").toString();
						Log.i("", String.format("online tasks plist version = %s", onlinePlistVersion));
					}
					documentsDir = context.getDir("Documents", Context.MODE_PRIVATE);

					if(!documentsDir.exists()){
						documentsDir.mkdirs();
					}

					File onlineTasksPlist = new File(documentsDir, TODUtils.getOnlineTasksPlistFileName(context));
					// With no saved online file, the full tasks download is started.
					if(!onlineTasksPlist.exists()){
						loadOnlineTasks(context);
					}
					else{
						String savedPlistVersion = ((NSDictionary)XMLPropertyListParser.parse(onlineTasksPlist)).objectForKey("Version").toString();
						Log.i("", String.format("saved online tasks plist version = %s", savedPlistVersion));
						// Downloads only when the saved version is strictly lower; for example,
						// saved 3 and online 4 download again, while 4 against 4 reuses the saved
						// file.
						if(Float.valueOf(savedPlistVersion) < Float.valueOf(onlinePlistVersion)) {
							loadOnlineTasks(context);
						}
						else {
							// An up-to-date saved file is loaded straight into the category list
							// without another download.
							loadOnlineCategory(context);
						}
					}
				} catch (ParserConfigurationException | IOException | PropertyListFormatException | SAXException | ParseException e) {
					e.printStackTrace();
				}
			}
		}
		else if (reason.equals("loadOnlineTasks")){
			// Save branch: the downloaded file replaces the saved online tasks file, and the
			// category is reloaded only after the rename succeeds.
			if(file.exists()){
				try {
					NSDictionary requestDic = (NSDictionary) XMLPropertyListParser.parse(file);
					if(requestDic != null){

						documentsDir = context.getDir("Documents", Context.MODE_PRIVATE);

						if(!documentsDir.exists()){
							documentsDir.mkdirs();
						}


						File copiedPlist = new File(documentsDir, TODUtils.getOnlineTasksPlistFileName(context));
						// A download (asked for only when the saved version is older, or none is
						// saved) replaces the saved file and the category is reloaded from it.
						if (!copiedPlist.exists() || copiedPlist.delete()) {
							// Moves the downloaded file instead of copying it, so the temporary
							// file no longer exists afterwards.
							boolean isRenamed = file.renameTo(copiedPlist);
							if(isRenamed){
								Log.i("", "success writing online tasks to plist");
								loadOnlineCategory(context);
							}
							else{
								Log.i("", "error writing online tasks to plist");
							}
						}
					}
				} catch (ParserConfigurationException | IOException | SAXException | ParseException | PropertyListFormatException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Moves the downloaded settings into Documents and reloads them; if the rename fails,
	 * storeSettingsObject keeps its earlier values.
	 */
	private void loadStoreSettingsFromServer(File file, Context context){
		documentsDir = context.getDir("Documents", Context.MODE_PRIVATE);
		File storeSettingsPlist = new File(documentsDir, TODUtils.getStoreSettingsPlistFileName(context));
		// The downloaded file is moved, not copied, so on success it is gone from its first
		// location.
		boolean isRenamed = file.renameTo(storeSettingsPlist);
		if(isRenamed){
			Log.i("", "OK - file was renamed");
			loadStoreSettings(context);
		}
		else{
			Log.i("", "Error - file was NOT renamed");
		}
	}

	//utils
	public ArrayList<RewardObject> activeRewardsArray(){
		// Keeps rewards whose isActive flag is set, in store order; rewardObjectWithType searches
		// only this list.
		ArrayList<RewardObject> activeArray = new ArrayList<RewardObject>();
		for(int i=0;i<storeSettingsObject.getRewardsArray().size();i++)	{
			RewardObject currentReward = storeSettingsObject.getRewardsArray().get(i);
			if(currentReward.isActive){
				activeArray.add(currentReward);
			}
		}
		return activeArray;
	}

	/**
	 * Keeps rewards that are not hidden; the download-free-game reward also needs the context to
	 * be a MainActivity whose hasNativeAd flag is true, because of the cast.
	 */
	public ArrayList<RewardObject> visibleRewardsArray(Context context){
		ArrayList<RewardObject> activeArray = new ArrayList<RewardObject>();
		for(int i=0;i<storeSettingsObject.getRewardsArray().size();i++)	{
			RewardObject currentReward = storeSettingsObject.getRewardsArray().get(i);
			if(!currentReward.isHidden){
				// Only this reward type depends on hasNativeAd; every other reward that is not
				// hidden is kept.
				if(currentReward.getRewardType() == RewardType.RewardTypeDownloadFreeGame.intValue){
					// The cast is reached only for this reward type, so other callers can pass any
					// context as long as that reward is hidden.
					if(((MainActivity)context).hasNativeAd){
						activeArray.add(currentReward);
					}
				}
				else{
					activeArray.add(currentReward);
				}
			}
		}
		return activeArray;
	}

	/**
	 * Keeps products whose isHidden flag is false, in store order.
	 */
	public ArrayList<ProductObject> visibleProductsArray(){
		ArrayList<ProductObject> activeArray = new ArrayList<ProductObject>();
		for (int i=0;i<storeSettingsObject.getProductsArray().size();i++)
		{
			ProductObject currentProduct = storeSettingsObject.getProductsArray().get(i);
			if(!currentProduct.isHidden){
				activeArray.add(currentProduct);
			}
		}
		return activeArray;
	}

	/**
	 * Keeps active products; in the paid version, products marked as paid-version features are
	 * left out as well.
	 */
	public ArrayList<ProductObject> activeProductsArray(){
		ArrayList<ProductObject> activeArray = new ArrayList<ProductObject>();
		for (int i=0;i<storeSettingsObject.getProductsArray().size();i++){
			ProductObject currentProduct = storeSettingsObject.getProductsArray().get(i);
			if(currentProduct.isActive) {
				// For example, a paid build leaves out an active product whose
				// IsPaidVersionProduct was true, while a free build keeps it.
				if(!TODUtils.isPaidVersion()){
					activeArray.add(currentProduct);
				}
				else{
					if(!currentProduct.isPaidVersionFeature){
						activeArray.add(currentProduct);
					}
				}
			}
		}
		return activeArray;
	}

	/**
	 * Returns the first active reward whose type matches, even if it is hidden, or null if there
	 * is none.
	 */
	public RewardObject rewardObjectWithType(RewardType type){
		for(RewardObject reward : activeRewardsArray())	{
			if(reward.getRewardType() == type.intValue) {
				return reward;
			}
		}
		return null;
	}

	/**
	 * Returns the first product from activeProductsArray whose type matches, so paid-version
	 * filtering applies; it returns null if none matches.
	 */
	public ProductObject productObjectWithType(ProductType type){
		for(ProductObject product : activeProductsArray()){
			if(product.getProductType() == type.intValue){
				return product;
			}
		}
		return null;
	}
}
