/*
 * Lists installed applications and lets the user open an app's system details screen or copy its
 * APK to external storage. Each onResume starts an AppLoadThread, which calls refreshApps off the
 * main thread to rebuild the shared apps list and then sends message 1 to the handler.
 * AppManagerHandler runs on the main thread, calls updateList to rebind the list view and closes
 * the progress dialog that onCreate opened with showDialog(1). Row positions in the list equal
 * indices in apps, and onItemClick, onContextItemSelected and AppListAdapter's icon lookup all
 * rely on that.
 */
package net.galletor.rmp.apps;

import packageguard.PackageGuard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.galletor.config.ErrorLog;
import net.galletor.rmcommon.PrefModel;
import net.galletor.rmcommon.Preferences;
import net.galletor.rmp.R;

import org.apache.commons.io.FileUtils;

public class AppManager extends Activity implements 
	View.OnCreateContextMenuListener, AdapterView.OnItemClickListener{
	
    /**
     * Written by the loader thread through refreshApps and read on the main thread by updateList
     * and the click handlers; it stays null until the first load finishes.
     */
    ArrayList apps;
    private ListView listView;
    /**
     * First visible row, saved before the adapter is replaced and restored afterwards so a reload
     * does not jump back to the top.
     */
    private int scrollPosition = 0;
    
    /**
     * Created during field initialisation on the thread that constructs the activity, so its
     * messages are handled on the main thread's looper, where views may be changed.
     */
    Handler handler = new AppManagerHandler(this);
    
    
    /**
     * load applications info from packageManager
     * @param loadAll true to include the filtered system packages too
     */
    private ArrayList loadApps(boolean loadAll){
    	// Walks every installed application. Unless loadAll is true, names matched by
    	// isProtectedPackage are skipped, and a package whose PackageInfo lookup throws
    	// NameNotFoundException is dropped instead of failing the whole load.
    	PackageManager packageManager = this.getPackageManager();
    	
        ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
        List<ApplicationInfo> packs = packageManager.getInstalledApplications(0);
        
        for(int i=0; i<packs.size(); i++) {
        	ApplicationInfo appInfo = packs.get(i);
        	
        	if(!loadAll && this.isProtectedPackage(appInfo.packageName)){
        		Log.v("ap", "Filter apps: " + appInfo.packageName);
        		continue;
        	}
        	PackageInfo p = null;
			try {
				p = PackageGuard.getPackageInfo(packageManager, appInfo.packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				continue;
			}
            AppInfo newInfo = new AppInfo();
            newInfo.packageName = p.packageName;
            newInfo.label = appInfo.loadLabel(packageManager).toString();
            // A null version name becomes "" so the adapter always gets a string. Names longer
            // than 15 characters keep only their first 15, e.g. "1.0.0-beta-build-42" (19
            // characters) becomes "1.0.0-beta-buil".
            newInfo.versionName = p.versionName == null ? "" : p.versionName;
            if(newInfo.versionName != null 
            		&& newInfo.versionName.length() > 15){
            	newInfo.versionName = newInfo.versionName.substring(0, 
            			15);
            }
            newInfo.icon = packageManager.getApplicationIcon(appInfo);
            // Every entry gets priority 200, and installDate records the time of this load rather
            // than the package's install time.
            newInfo.priority = 200;
            newInfo.installDate = new java.util.Date();
            apps.add(newInfo);
        }
        // Sorts through AppInfo.compareTo, which compares upper-cased labels, so "camera" comes
        // before "Clock". This order fixes the row positions used by the click handlers and the
        // icon lookup.
        Collections.sort(apps);
        
        Log.v("ap", "app numbers: " + apps.size());
        return apps;
    }
    
    /**
     * Turns each AppInfo into a SimpleAdapter row map keyed "icon", "name" and "version", keeping
     * the order of appList.
     */
    private List toAdapterData(ArrayList appList){
    	@SuppressWarnings("rawtypes")
		List data = new ArrayList();
    	for (Iterator iter = appList.iterator(); iter.hasNext();) {
			AppInfo element = (AppInfo) iter.next();

			Map m = new HashMap();
	        // the icon column holds the row index, resolved by AppListAdapter
	        m.put("icon", Integer.toString(data.size()));
	        m.put("name", element.label);
	        m.put("version", element.versionName);

			// The add comes after the puts, so data.size() still equals this element's index: the
			// first row's icon value is "0", the second "1".
			data.add(m);
		}
    	
    	return data;
    }
    
    private void showLimitNotice(){
    }
    
    /**
     * Checks membership by substring search for the name followed by a comma.
     * "com.android.bluetooth" matches through "com.android.bluetooth,". "com.android.providers"
     * does not match, because in the list it is always followed by "." and never by ",".
     */
    private boolean isProtectedPackage(String packageName){
    	String wildcards = "com.svox.pico, com.google.android.location, com.android.defcontainer, com.android.providers.contacts, com.google.android.marvin.soundback, com.google.android.maps.mytracks, com.android.htmlviewer, com.android.providers.calendar, com.android.bluetooth, com.android.launcher2, com.android.email.policy, com.htc.copyright, com.htc.copyright, com.android.providers.media, com.google.android.marvin.talkback, com.android.certinstaller, com.google.android.marvin.kickback, com.android.providers.drm, com.android.providers.subscribedfeeds, com.google.android.latinimetutorial, com.android.magicsmoke, com.android.providers.settings, com.android.providers.downloads, com.android.server.vpn, com.android.vending.updater, com.google.android.onetimeinitializer, com.google.android.partnersetup, com.google.android.feedback, com.android.providers.userdictionary, com.android.setupwizard, android.tts, com.android.htcsettings, com.google.android.syncadapters.calendar, android, com.android.providers.contacts, com.android.protips, com.google.android.apps.uploader, com.android.providers.applications, com.android.deskclock, com.google.android.gsf, com.google.android.syncadapters.contacts, com.google.android.backup, ";
    	if(wildcards.indexOf(packageName + ",") >= 0){
			return true;
		} else {
			return false;
		}
    }
    
    /**
     * By the copy protection, some of applications will not be copy success
     * @param label label of application item
     * @return true: success
     * @throws PackageManager.NameNotFoundException 
     * @throws IOException 
     */
    private boolean copyApkToSdCard(String label, String packageName) throws PackageManager.NameNotFoundException, IOException{
    	// Finds the installed APK through ApplicationInfo.sourceDir. A package that is not
    	// installed throws NameNotFoundException to the caller.
    	PackageManager packageManager = this.getPackageManager();
    	ApplicationInfo appinfo = packageManager.getApplicationInfo(packageName,
					PackageManager.GET_META_DATA);
    	String sourcePath = appinfo.sourceDir;
    	
    	File apk = new File(sourcePath);
    	// Only a readable source file is copied. Otherwise an IOException carries the message that
    	// onContextItemSelected shows in a toast.
    	if(apk.exists() && apk.canRead()){
	    	File sdCardLocation = Environment.getExternalStorageDirectory();
			
	    	// Backups go to AndroidDesktop/AppManage under external storage, and the folder is
	    	// created with its parents on first use. The file is named after the label, so two
	    	// apps with the same label write the same file, and copyFile overwrites an existing
	    	// one.
	    	File backupDir = new File(sdCardLocation.getAbsolutePath() + "/AndroidDesktop/AppManage/");
	    	if(!backupDir.exists()) FileUtils.forceMkdir(backupDir);
			
			File destFile = new File(backupDir.getAbsolutePath() + "/" + label + ".apk");
			FileUtils.copyFile(apk, destFile);
			return true;

    	} else {
    		throw new IOException("Failed: It's copy protected application!");
    	}
    }

    /**
     * Called by AppLoadThread on its worker thread; it replaces apps with a fresh list that leaves
     * out the protected packages.
     */
    final void refreshApps(){
    	apps = loadApps(false);
    }
    
    /**
     * Must run on the main thread because it replaces the list view's adapter; AppManagerHandler
     * calls it there. The adapter is also handed apps, so its setViewImage can turn each row's
     * index string back into that app's icon.
     */
    final void updateList(){
    	scrollPosition = listView.getFirstVisiblePosition();
    	AppListAdapter listAdapter = new AppListAdapter(AppManager.this,
    			this.toAdapterData(apps),
    			R.layout.app_list_item,
    			new String[] {"icon", "name", "version", "lock"},
    			new int[] {R.id.icon, R.id.name, R.id.version, R.id.lock});
    	listAdapter.setAppInfos(apps);
    	
    	listView.setAdapter(listAdapter);
    	
		if(scrollPosition >= listView.getBottom()){
			scrollPosition = listView.getBottom();
		}
		listView.setSelection(scrollPosition);
    	
    }
    
    /**
     * show help dialog when click help menu
     */
    private void showHelpDialog(){
		new AlertDialog.Builder(AppManager.this)
	    .setIcon(R.drawable.logo)
	    .setTitle(Html.fromHtml(" <b>"+ this.getText(R.string.app_manage_help) +"</b> "))
	    .setMessage(HelpLoader.loadHelpText(this))
	    .show();
    }
    
    @Override
	public boolean onContextItemSelected(MenuItem item) {
    	AdapterView.AdapterContextMenuInfo info;
        try {
            // Menus from views that are not adapter-backed carry no AdapterContextMenuInfo; the
            // failed cast returns false so the selection is not consumed.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            return false;
        }
        switch (item.getItemId()) {
        // Item 3 is the copy entry added in onCreateContextMenu, and info.position indexes apps in
        // the displayed order. Any failure, including a missing package or an unreadable APK,
        // becomes a toast, and the item still counts as handled.
        case 3:
        	try {
        		AppInfo appInfo = (AppInfo)apps.get(info.position);
				this.copyApkToSdCard(appInfo.label, appInfo.packageName);
				Toast.makeText(this, R.string.app_to_sd_successfully, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Toast.makeText(this, ErrorLog.getErrorMessage(e), Toast.LENGTH_LONG).show();
			}
			return true;
     
        default:
            return super.onContextItemSelected(item);
        }
	}

	/** Called when the activity is first created. */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.app_manage);
        
        // Opens progress dialog 1 through onCreateDialog. It stays up until AppManagerHandler
        // dismisses it after the load started in onResume.
        this.showDialog(1);
        
        listView = (ListView)this.findViewById(R.id.list);
        listView.setFocusable(true);
        listView.setOnCreateContextMenuListener(this);
        listView.setOnItemClickListener(this);
        
        PrefModel sets = Preferences.getPref(this);
        if(!sets.donated){
        	this.showLimitNotice();
        }
        
    }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v,
		ContextMenu.ContextMenuInfo menuInfo) {
	   super.onCreateContextMenu(menu, v, menuInfo);
	   menu.setHeaderTitle(R.string.manage);
	   // Item id 3 must match case 3 in onContextItemSelected.
	   menu.add(0, 3, 2, R.string.app_to_sd);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
   	ProgressDialog dialog;
   	switch(id) {
  	    // AppManagerHandler's dismissDialog(1) relies on this id.
  	    case 1:
  	    	dialog = new ProgressDialog(this);
  	    	dialog.setMessage("Please wait while loading...");
  	    	dialog.setIndeterminate(true);
  	    	// Cancelable, so back closes the dialog while the load continues.
  	    	dialog.setCancelable(true);
  	    	return dialog;
  	    default:
  	        return null;
   	}	    
   }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// Item id 0 must match case 0 in onOptionsItemSelected.
    	menu.add(0, 0, 2, R.string.menu_app_manage_help).setIcon(android.R.drawable.ic_menu_help);
    	return true;
    }

    @Override
  	protected void onDestroy() {
  		super.onDestroy();
  	}
    
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		AppInfo appInfo = (AppInfo)apps.get(position);
		// Build.VERSION.SDK is the API level as a string, so it is parsed first. Above FROYO (8),
		// the public application-details settings action opens with a URI such as
		// "package:com.example.app". Older releases start the settings app's InstalledAppDetails
		// activity explicitly and pass the package name under both extra keys.
		if(Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.FROYO){
			startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.parse("package:" + appInfo.packageName)));
		} else {
			Intent appDetail = new Intent(Intent.ACTION_VIEW);
			appDetail.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			appDetail.putExtra("com.android.settings.ApplicationPkgName", appInfo.packageName);
			appDetail.putExtra("pkg", appInfo.packageName);
			startActivity(appDetail);
		}
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = false;
		switch(item.getItemId()){
			case 0:
				this.showHelpDialog();
				result = true;
				break;
		}
		return result;
    }
    
    @Override
  	protected void onPause() {
  		super.onPause();
  	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new loader thread starts on every resume, so returning to this screen always reloads
		// the list.
		Thread load = new AppLoadThread(this);
		load.start();
	}
    
}
