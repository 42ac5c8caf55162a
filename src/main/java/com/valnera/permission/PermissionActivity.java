/*
 * Runs a permission screen that gathers runtime permissions plus up to three special settings
 * (GPS, all-files access, overlay window), chosen by intent extras, and finishes with RESULT_OK
 * once none are left. A settings launcher is registered in onCreate for each setting only when
 * that setting is requested. The apply button walks the flags in a fixed order (GPS, then file
 * access, then overlay) and reaches the runtime list only when all three are cleared. Each result
 * handler rechecks the real state, broadcasts it to this app's package with the PermissionCallback
 * keys, clears its flag or list entry, and calls checkFinish.
 */
package com.valnera.permission;

import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.hjq.toast.ToastUtils;
import com.valnera.app.lampcontrol.R;
import com.valnera.crash.CrashBaseActivity;
import com.valnera.update.AskUpdateActivity;

import java.util.Iterator;
import java.util.Map;

public class PermissionActivity extends CrashBaseActivity {
	/**
	 * Intent extra keys read in onCreate: a String[] of runtime permissions and three booleans
	 * that select the special settings; a missing boolean counts as false.
	 */
	public  static final  String PERMISSION_ARRAY = "PERMISSION_ARRAY";
	public  static final  String NEED_GPS = "NEED_GPS";
	public  static final  String NEED_ALL_FILE_ACCESS = "NEED_ALL_FILE_ACCESS";
	public  static final  String NEED_SYSTEM_ALERT_WINDOW = "NEED_SYSTEM_ALERT_WINDOW";

	private LinearLayout ll_header;
	private TextView tv_title;

	private ListView lv_permission;
	/**
	 * Holds the runtime permissions not yet granted; its count is part of the checkFinish
	 * condition, so removing entries is what lets the screen close.
	 */
	PermissionAdapter mPermissionAdapter;

	private TextView tv_all_file_access;
	private TextView tv_gps;
	TextView tv_system_alert_window;
	private TextView bt_cancel;
	private TextView bt_apply;
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.bt_cancel: {
					// With the overlay flag set, cancel ends the whole app and sets no result;
					// otherwise the caller gets RESULT_CANCELED with no data.
					if (mNeedSystemAlertWindow) {
						//取消权限申请则退出程序
						mCrashApplication.clearAllActivity();
						//使用kill方式退出app有可能无法保存崩溃信息
						android.os.Process.killProcess(android.os.Process.myPid());
					}else {
						setResult(RESULT_CANCELED, null);
						finish();
					}
					break;
				}
				case R.id.bt_apply: {
					// Only the first pending special setting is handled per tap; its result
					// handler clears the flag, so the next tap moves on to the next setting.
					if (mNeedGPS) {
						Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						// This launcher is non-null here because onCreate registers it whenever
						// this flag starts out true.
						mGpsEnableLauncher.launch(intent);
					}else if(mNeedAllFileAccess){
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
						intent.setData(Uri.parse("package:" + getPackageName()));
						mStorageEnableLauncher.launch(intent);
					}else if(mNeedSystemAlertWindow){
						// The lowercased manufacturer string picks the settings page; for the
						// first value, two editor component names are tried in turn, and the
						// standard app details screen is the last fallback if launching throws.
						String manufacturer = Build.MANUFACTURER.toLowerCase();
						if (manufacturer.equals("xiaomi")) {
							try{
								Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
								localIntent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity"));
								localIntent.putExtra("extra_pkgname", getPackageName());
								mSystemAlertWindowEnableLauncher.launch(localIntent);
							} catch (Exception e) {
								try {
									Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
									localIntent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity"));
									localIntent.putExtra("extra_pkgname", getPackageName());
									mSystemAlertWindowEnableLauncher.launch(localIntent);
								} catch (Exception e1) {// 否则跳转到应用详情
									Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
									localIntent.setData(Uri.fromParts("package", getPackageName(), null));
									mSystemAlertWindowEnableLauncher.launch(localIntent);
								}
							}
						} else if (manufacturer.equals("vivo") || manufacturer.equals("oppo")) {// 跳转到应用详情
							Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
							localIntent.setData(Uri.fromParts("package", getPackageName(), null));
							mSystemAlertWindowEnableLauncher.launch(localIntent);
						} else {
							// All other devices open the standard overlay settings page scoped to
							// this package by the package URI.
							Intent localIntent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
							localIntent.setData(Uri.parse("package:" + getPackageName()));
							mSystemAlertWindowEnableLauncher.launch(localIntent);
						}
						// The toast is shown after launching in every overlay branch, including
						// the fallbacks.
						ToastUtils.show(R.string.allow_permissions);
					} else {
						// Runtime permissions are requested all at once; with an empty list the
						// tap does nothing.
						if (mPermissionAdapter.getCount()>0){
							String[] permissions = mPermissionAdapter.getPermissions();
							mPermissionAskLauncher.launch(permissions);
						}
					}
					
					break;
				}
			}
		}
	};

	private ActivityResultLauncher<Intent> mGpsEnableLauncher;
	/**
	 * Each pending flag is cleared only by its own result handler, after the real state is
	 * confirmed, and checkFinish needs all three false.
	 */
	private boolean mNeedGPS  = false;
	private ActivityResultLauncher<Intent> mStorageEnableLauncher;
	private boolean mNeedAllFileAccess  = false;
	boolean mNeedSystemAlertWindow  = false;
	/**
	 * Created only in overlay mode, where the overlay result handler uses it to post its delayed
	 * recheck.
	 */
	private Handler mHandler;
	private ActivityResultLauncher<Intent> mSystemAlertWindowEnableLauncher;
	
	/**
	 * The refuse launcher opens a settings page after a denial; the ask launcher runs the system
	 * multi-permission dialog.
	 */
	private ActivityResultLauncher<Intent> mPermissionRefuseLauncher;
	private ActivityResultLauncher<String[]> mPermissionAskLauncher;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.permission_dialog);

		tv_title = (TextView) findViewById(R.id.tv_title);
		ll_header = (LinearLayout) findViewById(R.id.ll_header);

		lv_permission = (ListView) findViewById(R.id.lv_permission);
		mPermissionAdapter = new PermissionAdapter();
		lv_permission.setAdapter(mPermissionAdapter);

		tv_all_file_access = (TextView) findViewById(R.id.tv_all_file_access);
		
		tv_gps = (TextView) findViewById(R.id.tv_gps);
		tv_system_alert_window = (TextView) findViewById(R.id.tv_system_alert_window);
		bt_cancel = (TextView) findViewById(R.id.bt_cancel);
		bt_cancel.setOnClickListener(mOnClickListener);
		bt_apply = (TextView) findViewById(R.id.bt_apply);
		bt_apply.setOnClickListener(mOnClickListener);

		// Without an intent no flags are set and the list stays empty, but the two
		// runtime-permission launchers below are still registered.
		Intent intent = getIntent();
		if (intent != null) {
			mNeedGPS = intent.getBooleanExtra(NEED_GPS, false);
			if (mNeedGPS) {
				tv_gps.setVisibility(View.VISIBLE);
				// Registration must happen in onCreate, before the activity starts, as the
				// Activity Result API requires; on return, the GPS provider state is read again
				// and the result code is ignored.
				mGpsEnableLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
					Intent resultIntent = new Intent(PermissionCallback.ACTION_GPS_OPEN);
					resultIntent.setPackage(getPackageName());
					LocationManager locMag = (LocationManager) getSystemService(LOCATION_SERVICE);
					// Both outcomes broadcast the state, but only an enabled provider clears the
					// flag and lets the screen finish.
					if(locMag.isProviderEnabled(LocationManager.GPS_PROVIDER)){
						tv_gps.setVisibility(View.GONE);
						mNeedGPS = false;
						resultIntent.putExtra(PermissionCallback.EXTRA_GPS_STATE,true);
						sendBroadcast(resultIntent);
						checkFinish();
					}else {
						resultIntent.putExtra(PermissionCallback.EXTRA_GPS_STATE,false);
						sendBroadcast(resultIntent);
					}
				});
			} else {
				tv_gps.setVisibility(View.GONE);
			}

			mNeedAllFileAccess = intent.getBooleanExtra(NEED_ALL_FILE_ACCESS, false);
			if (mNeedAllFileAccess) {
				tv_all_file_access.setVisibility(View.VISIBLE);
				mStorageEnableLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
					// Below Android R this callback does nothing, so no broadcast is sent and the
					// flag stays set.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						Intent resultIntent = new Intent(PermissionCallback.ACTION_ALL_FILE_ACCESS_OPEN);
						resultIntent.setPackage(getPackageName());
						if (Environment.isExternalStorageManager()) {
							tv_all_file_access.setVisibility(View.GONE);
							mNeedAllFileAccess = false;
							resultIntent.putExtra(PermissionCallback.EXTRA_ALL_FILE_ACCESS_STATE,true);
							sendBroadcast(resultIntent);
							checkFinish();
						}else {
							resultIntent.putExtra(PermissionCallback.EXTRA_ALL_FILE_ACCESS_STATE,false);
							sendBroadcast(resultIntent);
						}
					}
				});
			}  else {
				tv_all_file_access.setVisibility(View.GONE);
			}
			
			mNeedSystemAlertWindow = intent.getBooleanExtra(NEED_SYSTEM_ALERT_WINDOW, false);
			if (mNeedSystemAlertWindow) {
				mHandler = new Handler(Looper.getMainLooper());
				tv_system_alert_window.setVisibility(View.VISIBLE);
				mSystemAlertWindowEnableLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
					//延迟检查悬浮窗权限是否开启
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent resultIntent = new Intent(PermissionCallback.ACTION_SYSTEM_ALERT_WINDOW_OPEN);
							resultIntent.setPackage(getPackageName());
							if (PermissionHelper.checkDisplayPopUpWindow(PermissionActivity.this)) {
								tv_system_alert_window.setVisibility(View.GONE);
								mNeedSystemAlertWindow = false;
								resultIntent.putExtra(PermissionCallback.EXTRA_SYSTEM_ALERT_WINDOW_STATE,true);
								sendBroadcast(resultIntent);
								checkFinish();
							}else {
								resultIntent.putExtra(PermissionCallback.EXTRA_SYSTEM_ALERT_WINDOW_STATE,false);
								sendBroadcast(resultIntent);
							}
						}
					}, 500);
				});
			} else {
				tv_system_alert_window.setVisibility(View.GONE);
			}
			
			// A null or empty array adds nothing, and repeated names are dropped by the adapter.
			String[] permissions = intent.getStringArrayExtra(PermissionActivity.PERMISSION_ARRAY);
			mPermissionAdapter.addPermissions(permissions);
			
			// With no runtime permissions, the whole list section is hidden, leaving only the
			// special-setting rows.
			if ((mPermissionAdapter.getCount() == 0)) {
				tv_title.setVisibility(View.GONE);
				ll_header.setVisibility(View.GONE);
				lv_permission.setVisibility(View.GONE);
			}
		}
		
		// Runs after the user returns from a settings page opened on a denial; each listed
		// permission is rechecked, and each granted one is broadcast and removed through the
		// iterator, so the list can change while it is being walked.
		mPermissionRefuseLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
			//删除被同意的权限
			Iterator<PermissionItem> iterator = mPermissionAdapter.getList().iterator();
			while(iterator.hasNext()){
				PermissionItem item = iterator.next();
				if (PermissionHelper.checkPermission(this, item.getValue())){
					//权限申请结果回调
					Intent resultIntent = new Intent(PermissionCallback.ACTION_PERMISSION_OPEN);
					resultIntent.putExtra(PermissionCallback.EXTRA_PERMISSION, item.getValue());
					resultIntent.setPackage(getPackageName());
					sendBroadcast(resultIntent);
					iterator.remove();
				}
			}

			if (mPermissionAdapter.getCount() == 0) {
				tv_title.setVisibility(View.GONE);
				ll_header.setVisibility(View.GONE);
				lv_permission.setVisibility(View.GONE);
			}
			
			checkFinish();
		});
		
		// The result maps each permission to granted or not. Granted entries are broadcast and
		// removed on the UI thread. The first denied entry opens a settings page and the break
		// ends the loop. For example, with A denied first, B and C are neither broadcast nor
		// removed in this pass.
		mPermissionAskLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
			//权限结果回调
			for (Map.Entry<String, Boolean> entry : result.entrySet()) {
				if (entry.getValue()){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Intent resultIntent = new Intent(PermissionCallback.ACTION_PERMISSION_OPEN);
							resultIntent.putExtra(PermissionCallback.EXTRA_PERMISSION, entry.getKey());
							resultIntent.setPackage(getPackageName());
							sendBroadcast(resultIntent);
							// Removing the entry here, before checkFinish, is what can bring the
							// adapter count to zero.
							mPermissionAdapter.removePermission(entry.getKey());
							if (mPermissionAdapter.getCount() == 0) {
								tv_title.setVisibility(View.GONE);
								ll_header.setVisibility(View.GONE);
								lv_permission.setVisibility(View.GONE);
							}
							checkFinish();
						}
					});
				}else {
						//尝试打开系统权限设置页面进行授权
						if (Build.MANUFACTURER.toLowerCase().equals("xiaomi")) {
							try{
								Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
								localIntent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity"));
								localIntent.putExtra("extra_pkgname", getPackageName());
								mPermissionRefuseLauncher.launch(localIntent);
							} catch (Exception e) {
								try {
									Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
									localIntent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity"));
									localIntent.putExtra("extra_pkgname", getPackageName());
									mPermissionRefuseLauncher.launch(localIntent);
								} catch (Exception e1) {// 否则跳转到应用详情
									Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
									localIntent.setData(Uri.fromParts("package", getPackageName(), null));
									mPermissionRefuseLauncher.launch(localIntent);
								}
							}
						} else {// 否则跳转到应用详情
							Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
							localIntent.setData(Uri.fromParts("package", getPackageName(), null));
							mPermissionRefuseLauncher.launch(localIntent);
						}
						ToastUtils.show(R.string.allow_permissions);
						
						break;
				}
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Each time this screen starts, an existing AskUpdateActivity is started again.
		if(mCrashApplication.isExist(AskUpdateActivity.class)){
			startActivity(new Intent(this, AskUpdateActivity.class));
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Only the permission array of the new intent is merged in; its boolean extras are
		// ignored, and entries already listed stay because addItem skips duplicates.
		String[] permissions = intent.getStringArrayExtra(PermissionActivity.PERMISSION_ARRAY);
		mPermissionAdapter.addPermissions(permissions);

		if ((mPermissionAdapter.getCount() == 0)) {
			tv_title.setVisibility(View.GONE);
			ll_header.setVisibility(View.GONE);
			lv_permission.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Finishes only when all three flags are false and the adapter is empty; for example, with GPS
	 * cleared but one permission still listed, the screen stays open.
	 */
	final void checkFinish(){
		if (!(mNeedGPS || mNeedAllFileAccess || mNeedSystemAlertWindow || mPermissionAdapter.getCount() != 0)) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//屏蔽返回键
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return true;
		}
		return false;
	}

	//屏蔽back按钮
	@Override
	public void onBackPressed() {

	}

	@Override
	public void finish() {
		super.finish();
		// The fade transition applies to every finish path, including checkFinish and the
		// non-overlay cancel.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	
}
