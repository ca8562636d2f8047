/*
 * Shows live video from a Wi-Fi camera in either a four-view grid or one enlarged view, and sends
 * the camera settings, snapshot requests and Wi-Fi credentials through native methods from the
 * goswifitool library. On creation it may turn on a hotspot and starts the OVBroadcast service,
 * whose device broadcasts fill an eight-slot device table. It also starts a one-second timer whose
 * UI-thread handler expires devices, detects lost links, starts decoding for device 0 and enables
 * the controls once a frame has arrived. Decoded frames arrive through GL10displayCallback and are
 * stored in one Vout renderer per GLSurfaceView, with view 4 mirroring the selected view in single
 * layout. After onCreate, only startDecoding and endDecoding change the per-view native_working
 * flags that nearly every handler checks first.
 */
package zaldefen.wifitool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import gbk.cam.wifi.R;

import zaldefen.wifitool.ui.MainFragmentActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.opengles.GL10;

/**
 * Implements OnTouchListener itself so one onTouch serves all five video surfaces, which it tells
 * apart by comparing the touched view with mGLView.
 */
public class PlayerActivity extends Activity implements OnTouchListener {
    /**
     * Broadcast action used by scanDirAsync to ask the media scanner to index a whole directory.
     */
    public static final String ACTION_MEDIA_SCANNER_SCAN_DIR = "android.intent.action.MEDIA_SCANNER_SCAN_DIR";
    private static final String TAG = "steve====>";
	/**
	 * Per-view decoding state, indexed 0 to 3 for the grid views; curIdx is the view that the
	 * buttons, settings and sendUDC act on.
	 */
	class RenderManager {
		int curIdx = 0;
		int LayoutMode = 0;  // 0: four-view layout, 1: single-view layout.
		/**
		 * native_working[i] is true between startDecoding and endDecoding for view i; most
		 * handlers return early when it is false for the view they would touch.
		 */
		boolean[] native_working = new boolean[4];
		/**
		 * IsRecording[i] is true while a local MP4 save runs for view i; recording, endDecoding
		 * and doSwitch stop the save and clear it.
		 */
		boolean[] IsRecording = new boolean[4];

		/**
		 * The only view whose audio playAudio passes on, or -1 when no view is working.
		 */
		public int audioIdx = -1;
		/**
		 * Count of views started and not yet ended; closeAout releases audio output only when it
		 * is 1.
		 */
		public int totalRenderNum = 0;
		/**
		 * Set by the first initAout so later calls do not reinitialize the shared Aout; closeAout
		 * clears it.
		 */
		public boolean audioInited = false;
	}

	public RenderManager mRenderManager;
    
	private final boolean LOCALSAVE_EN = false;
	/**
	 * Set in onCreate and returned by getActivityContext; nothing clears it after onDestroy.
	 */
	private static PlayerActivity sInstance;

	private infoReceiver receiver;
	private IntentFilter filter;
	//配置WIFI----
	public static class WifiApManager { 
		public static final int WIFI_AP_STATE_FAILED = 4;  
		private final WifiManager mWifiManager;
		public WifiApManager(Context context) {
			mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		}

		/**
		 * Start AccessPoint mode with the specified configuration. If the radio
		 * is already running in AP mode, update the new configuration Note that
		 * starting in access point mode disables station mode operation
		 * @param config SSID, security and channel details as part of WifiConfiguration
		 * @return {@code true} if the operation succeeds, {@code false} otherwise
		 */
		public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
			Method method;
			boolean stateChange = false;
			try 
			{
				// Station Wi-Fi is switched off before enabling the hotspot because the radio runs
				// one of the two modes at a time; disabling the hotspot leaves station mode as it
				// is.
				if (enabled == true) { 
					mWifiManager.setWifiEnabled(false);
				}
				// Where the hidden method is absent, getMethod throws and the catch turns that
				// into a false result.
				method = mWifiManager.getClass().getMethod("setWifiApEnabled",WifiConfiguration.class, boolean.class);
				stateChange = (Boolean) method.invoke(mWifiManager, config, enabled);
			} catch (Exception e) {

			}
			return stateChange;
		}    
		public int getWifiApState() {
			Method method;
			// Starts at WIFI_AP_STATE_FAILED so a missing method or failed invoke reports failure;
			// a raw value of 13, for example, becomes 3, the activity's WIFI_AP_STATE_ENABLED.
			int apStatus = WIFI_AP_STATE_FAILED;
			try 
			{
				method = mWifiManager.getClass().getMethod("getWifiApState");  
				// Android 4.0 and later count these states from 10 (disabled is 11); % 10 gives 0-4
				apStatus = (Integer) method.invoke(mWifiManager) % 10;
			} 
			catch (Exception e) {

			}
			return apStatus;
		}
		public void SetWifiEnabled(boolean state) {
			mWifiManager.setWifiEnabled(state);
		}
	}

	/**
	 * Handles device announcements on the registered action: a known address only has its online
	 * countdown refreshed to 10, while a new address takes the first free slot of the eight-entry
	 * devinfo table.
	 */
	private class infoReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			int j;
			String str_ip = bundle.getString("ipaddr");
			String str_name = bundle.getString("name");
			int avol = bundle.getInt("avol");
			Log.d("ov780wifi", "receiver recv new bd  ipaddr:" + str_ip + "  name:" + str_name + "  avol:" + avol);
			// Matching by address first means a repeated announcement never creates a second entry
			// for the same device.
			for (j = 0; j < 8; ++ j) {
				if (devinfo[j].ipaddr != null && devinfo[j].ipaddr.equals(str_ip)) {
					devinfo[j].online = 10;
					return;
				}
			}
			
			// A slot is free when its ipaddr is null, so entries cleared by CheckLinkLost or
			// devBeginDecoding become reusable.
			for (j = 0; j < 8; ++ j)
				if (devinfo[j].ipaddr == null)
					break;
			// With all eight slots taken the announcement is dropped and nothing changes.
			if (j >= 8) {
				Log.d("ov780wifi", "devinfo list full");
				return;
			}
			devinfo[j].ipaddr = str_ip;
			devinfo[j].name = str_name;
			devinfo[j].avol = avol;
			devinfo[j].online = 10;
			// checkonline resets presentTotalCameraNum to 1 on every tick, so this increment lasts
			// only until the next tick.
			++ presentTotalCameraNum;
			devinfo[j].button.setBackgroundResource(R.drawable.button_webcam_connect);
		}
	}
	
	/**
	 * One row of the device table: online is a countdown in timer ticks, and IsOnRender with
	 * RenderIdx ties the device to the view decoding its stream, RenderIdx -1 meaning none.
	 */
	class DevInfo {
		int avol;
		String ipaddr;
		String name;
		Button button;
		TextView textview;
		boolean IsOnRender = false;
		int RenderIdx = -1;
		int online;
	}
	
	private int music_fw;
	private int soundCamShot;
	private Intent serviceIntent;
	/**
	 * Eight entries created in onCreate, each with its row button; every loop over the table
	 * assumes exactly eight.
	 */
	private DevInfo devinfo[];
	private ScrollView m_Scroll;
	/**
	 * Scroll offset of the device list captured at each press on it.
	 */
	public int Scroll_start_position;
	private int Scroll_position;
    /**
     * Set when devBeginDecoding starts a stream and cleared when checkonline drops a device; while
     * false, each timer tick retries decoding for an online device 0.
     */
    public boolean working = false;
	/**
	 * Created on the main thread, so the timer threads only post messages to it and all UI and
	 * state changes from the ticks run on the UI thread.
	 */
	private Handler upstatus_handler;
	private Timer upstatus_timer;
	private TimerTask upstatus_timertask;
   
	/**
	 * Second timer posting message 0 every second to request a camera snapshot; it is rebuilt
	 * after each stop because a cancelled Timer cannot be reused.
	 */
	private Timer hardSnap_timer;
	private TimerTask hardSnap_timertask;
    
    private Context context;
    private UiHandler mUiHandler;
    private View control;
    /**
     * Per-view recording badge and elapsed-time label; in single layout only slot 0 is used.
     */
    private Button[] reclogoButton = new Button[4];
    private TextView[] rectime = new TextView[4];
    /**
     * Elapsed recording time per view, advanced one second per tick by updateRectime.
     */
    private int mRecHour[] = new int[4];
    private int mRecMinute[] = new int[4];
    private int mRecSecond[] = new int[4];
    private Button buttonPlayBack;    
    private Button buttonOption;    
    private View mVideoB;
    private View mCaptureB;
    private View mFilesB;
    private View mOptionB;
    private Button ssButton;
    private Button recButton;
    private AudioManager mAudioManager;  
    
    /**
     * Count of devices treated as online; -1 until the first tick, after which checkonline sets it
     * to 1 and lowers it to 0 when it drops device 0.
     */
    public int presentTotalCameraNum = -1;
	/**
	 * currentVolume is the media volume at touch-down, tempVolume the last value set, and
	 * maxVolume the stream maximum read on each volume drag.
	 */
	public int currentVolume;
	public int startVolume;
	public int maxVolume;
	public int tempVolume;
	
	// backlight control
    public Boolean startAutoBright;
    /**
     * startBrightness is the system brightness scaled to the window range 0 to 1;
     * currentBrightness is the base of a drag and tempBrightness the level last applied.
     */
    public float startBrightness;
	public float currentBrightness;
	public float tempBrightness;

    
    protected GL10 gl;

    /**
     * Codes for UiHandler.send_PLAYER_BACKGROUND; each HIDE code is its SHOW code plus one, which
     * the handler relies on to restore a highlighted button.
     */
    public final int VIDEO_SHOW = 1;
    public final int VIDEO_HIDE = 2;
    public final int CUP_SHOW = 3;
    public final int CUP_HIDE = 4;
    public final int FILE_SHOW = 5;
    public final int FILE_HIDE = 6;
    public final int OPTION_SHOW = 7;
    public final int OPTION_HIDE = 8;
    
    static final int DRAG = 1; 
    static final int ZOOM = 2; 
    static final int NONE = 0; 

    
    /**
     * Views 0 to 3 form the grid and view 4 is the single enlarged view; each surface draws with
     * the Vout at the same index.
     */
    public GLSurfaceView mGLView[] = new GLSurfaceView[5];
    private Vout mVout[] = new Vout[5];
    /**
     * Selected by res_index: index 0 gives 320x240, used in the grid, and index 1 gives 640x240,
     * used in single layout by devBeginDecoding and doSwitch.
     */
    public int res_array[][] = {{320, 240}, {640, 240}, {1280, 720}, {1280, 480}};
    public int res_index;
    /**
     * frmrate_index 2 is 10 fps and 4 is 20 fps; bitrate_index 2 is 512 and 6 is 2048: the grid
     * and single layout presets.
     */
    public int frmrate_array[] = {3, 5, 10, 15, 20, 25, 30};
    public int frmrate_index;
    public int bitrate_array[] = {128, 256, 512, 768, 1024, 1536, 2048, 2560, 3072};
    public int bitrate_index;
    /**
     * These indexes are sent as raw levels; their Inc methods cap zoom and flip-mirror at 3,
     * infrared at 2, and brightness, contrast and saturation at 7.
     */
    public int zoom_index;
    public int Infrared_index;
    public int brightness_index;
    public int contrast_index;
    public int saturation_index;
    public int flipmirror_index;
    
    private SoundPool sp;
   
    private Aout mAout;

    // Touch gesture state: current mode, start point, pinch mid point and distances
    int mode = NONE;
    /**
     * Where the current finger went down; used for the drag distance and for choosing the edge
     * region in IsInRect.
     */
    PointF start = new PointF();
    PointF mid = new PointF(); 
    /**
     * oldDist is the finger spacing when the second finger landed; scale is the current spacing
     * divided by it.
     */
    float oldDist = 1f; 
    float scale = 1;
    float lastscale = 1;

    // Indicate that a finger starts moving or zoom
    private boolean IsDraged = false;
    private boolean IsZoomed = false;

    /**
     * Records the context of the latest inflated view in the context field, then lets normal
     * inflation continue.
     */
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
    	this.context = context;
    	return super.onCreateView(name, context, attrs);
    }
    
    /**
     * Wires the playback, option, snapshot, record and display-mode buttons and the five surfaces;
     * it must run after onCreate has found every view and created surfLis, dispmodeLis and
     * recordLis, or null listeners would be installed.
     */
    private void main_button_set() {
    		
		buttonPlayBack.setOnClickListener(new OnClickListener() {
   			@Override
   			public void onClick(View arg0) {
   				mUiHandler.send_PLAYER_BACKGROUND(FILE_SHOW);
   				Intent intent = new Intent();
                intent.setClass(PlayerActivity.this, MainFragmentActivity.class);
                startActivity(intent);
            }
   		});
    		
		buttonOption.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The highlight flashes even when no dialog follows because the current view is
				// not decoding.
				mUiHandler.send_PLAYER_BACKGROUND(OPTION_SHOW);
				int idx = mRenderManager.curIdx;

				if (mRenderManager.native_working[idx] == false) {
					return;
				}
				// A new dialog is built on each press, and its fields are kept in activity fields
				// so the save handler can read them.
				AlertDialog dlg = new AlertDialog.Builder(PlayerActivity.this).create();
				dlg.setTitle("WIFI");
				LayoutInflater layoutinflater = LayoutInflater.from(PlayerActivity.this);
				View dialogView = layoutinflater.inflate(R.layout.setwifi, null);				
				dlg.setView(dialogView);
				newSSIDText = (EditText)dialogView.findViewById(R.id.SSIDName);
				newPasswordText = (EditText)dialogView.findViewById(R.id.passwordText);
				buttonsave = (Button) dialogView.findViewById(R.id.button1);
				buttoncancel = (Button) dialogView.findViewById(R.id.button2);
				buttonsave.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The snapshot poll is paused while the command is built and sent, and
						// every exit path, validation failures included, restarts it; stop and
						// start must stay paired because a TimerTask can be scheduled only once.
						stopHardSnapCheckTimer();
						currentSSID = newSSIDText.getText().toString().trim();
						currentPassword = newPasswordText.getText().toString().trim();
						int SSIDlength = currentSSID.length();
						int passwordLength = currentPassword.length();
						// The SSID must be 1 to 16 characters after trimming and the password 8 to
						// 16; on failure focus moves to the bad field and the dialog stays open.
						if(newSSIDText.getText().toString().trim().equals("") || SSIDlength > 16) {
							newSSIDText.requestFocus();
							startHardSnapCheckTimer();
							return;
						}
						if(passwordLength < 8 || passwordLength > 16) {
							newPasswordText.requestFocus();
							startHardSnapCheckTimer();
							return;
						}
						// Lengths are at most 16, so each hex string is one digit, 1 to f, or 10
						// for 16.
						String SSIDlengthHex = Integer.toHexString(SSIDlength);
						String passwordLengthHex = Integer.toHexString(passwordLength);
						String strcmd = "";
						
						// Each branch keeps every length field 8 characters long: 04 or 08, the
						// length of the tag SSID or PASSWORD, then the value length padded to six
						// hex digits. SSID Cam1 with password abcdefgh gives
						// 04000004SSIDCam10800008PASSWORDabcdefgh.
						if(SSIDlength < 16 && passwordLength < 16) {
							strcmd = "0400000"+SSIDlengthHex+"SSID"+currentSSID+"0800000"+passwordLengthHex+"PASSWORD"+currentPassword;
						}
						else if(SSIDlength == 16 && passwordLength < 16) {
							strcmd = "040000"+SSIDlengthHex+"SSID"+currentSSID+"0800000"+passwordLengthHex+"PASSWORD"+currentPassword;
						}
						else if(SSIDlength < 16 && passwordLength == 16) {
							strcmd = "0400000"+SSIDlengthHex+"SSID"+currentSSID+"080000"+passwordLengthHex+"PASSWORD"+currentPassword;
						}
						else if(SSIDlength == 16 && passwordLength == 16) {
							strcmd = "040000"+SSIDlengthHex+"SSID"+currentSSID+"080000"+passwordLengthHex+"PASSWORD"+currentPassword;
						}
						byte bytecmd[] = strcmd.getBytes(); 
						// sendUDC drops the command if the current view stopped decoding while the
						// dialog was open.
						sendUDC(bytecmd, bytecmd.length);
						startHardSnapCheckTimer();
						// The dialog closes only after a valid command was passed to sendUDC.
						dlg.dismiss();
					}});
				buttoncancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.cancel();
					}
				});
				dlg.show();
			}
		});
    		
		// All five surfaces share surfLis, so clicks on the grid and on the single view reach the
		// same listener.
		for (int i = 0; i < 5; i++) {
           mGLView[i].setOnClickListener(surfLis);
		}
		// Button 0 of the device list cycles the display mode of the current view.
		devinfo[0].button.setOnClickListener(dispmodeLis);
		
    		ssButton.setOnClickListener(new OnClickListener() {
            @Override
           	public void onClick(View v) {
           		mUiHandler.send_PLAYER_BACKGROUND(CUP_SHOW);
           		int idx = mRenderManager.curIdx;
           		if (mRenderManager.native_working[idx] == false)
           			return;
           		
           		// The flag is consumed by the next GL10displayCallback, which writes the last
           		// frame of view 0 to a PNG.
           		mVout[0].hasSnapshot = true;

           		// The PNG encoding and file write run on a new thread; the blank buffer with index
           		// 4 only triggers the callback, while the saved picture comes from mVout[0].image.
           		Thread t = new Thread() {
               		@Override
				public void run() {
               			byte[] barr = new byte[640 * 240];
               			GL10displayCallback(barr, 4);
               		}
               	};
               	t.start();
            }
        });

		recButton.setOnClickListener(recordLis);
	}
    
    /**
     * Runs a command and returns its combined output as text, read in 1024-byte chunks until end
     * of stream; on any exception the trace is printed and the text read so far, possibly empty,
     * is returned, never null. The exit code is not awaited.
     */
    public String cmdExecute(String[] cmd, String workdirectory) {
		String result = "";
		try {
			ProcessBuilder builder = new ProcessBuilder(cmd);

			if (workdirectory != null)
				builder.directory(new File(workdirectory));
			
			// With stderr merged into stdout there is a single stream to drain, so the child
			// cannot stall on an unread error pipe.
			builder.redirectErrorStream(true);
			Process process = builder.start();
			InputStream in = process.getInputStream();
			byte re[] = new byte[1024];
			int len;
			while((len = in.read(re)) != -1) {
				result = result + new String(re, 0, len);
			}
			in.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return result;
    }
    
    /**
     * Reads /proc/cpuinfo through cat; because cmdExecute catches its own errors, the result is at
     * worst an empty string.
     */
    String getCPUInfo() {
    		String cpuInfo = null;
    		try {
			cpuInfo = cmdExecute(new String[] { "/system/bin/cat", "/proc/cpuinfo" }, "/system/bin/");
		} catch (Exception e) {
		}
    		return cpuInfo;
    }
    
	/**
	 * Parses the legacy string form of the API level; a non-numeric value yields 0, which onCreate
	 * treats as an old platform.
	 */
	public static int getSDKVersionNumber() {
		int sdkVersion;
		try {
			sdkVersion = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			sdkVersion = 0;
		}
		return sdkVersion;
	}

    /**
     * IsWifiEnabled records whether station Wi-Fi was on at start; IsWifiApEnabled is false only
     * when onCreate itself turned the hotspot on, the one case in which WifiRestore turns it off
     * again.
     */
    private boolean IsWifiEnabled;
    private boolean IsWifiApEnabled;

    /**
     * Hotspot states after the modulo in WifiApManager.getWifiApState; onCreate compares only with
     * WIFI_AP_STATE_DISABLED.
     */
    private final int WIFI_AP_STATE_UNKNOWN = -1;
    private final int WIFI_AP_STATE_DISABLING = 0;
    private final int WIFI_AP_STATE_DISABLED = 1;
    private final int WIFI_AP_STATE_ENABLING = 2;
    private final int WIFI_AP_STATE_ENABLED = 3;
    private final int WIFI_AP_STATE_FAILED = 4;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ov780wifi", "Decoder onCreate");
        super.onCreate(savedInstanceState);
        // Published first so getActivityContext can return this instance to anything the rest of
        // onCreate starts.
        sInstance = this;
        
   		// The CPU checks only print their result; the leading space in " neon" matches it as a
   		// separate word in the feature list.
   		String cpuInfo = getCPUInfo();
		System.out.println("cpuInfo is" + "\n" + cpuInfo);
		if (cpuInfo.toLowerCase().indexOf(" neon") != -1) {
			System.out.println("CPU is neon");
		} else {
			System.out.println("cpu is noneon");
		}
		if (cpuInfo.toLowerCase().indexOf("armv6") != -1) {
			System.out.println("CPU is ARMv6");
		} else {
			System.out.println("cpu is ARMv7");
		}
        
		// UiHandler is bound to the main looper, so button highlights requested from any thread
		// are applied on the UI thread.
		if (mUiHandler == null) {
			mUiHandler = new UiHandler(this);
		}
        
        // Below API level 9 only fixed landscape exists; later levels let the sensor pick either
        // landscape direction.
        if(getSDKVersionNumber() < 9)
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.main);
        
		// With station Wi-Fi off, the phone becomes an open hotspot; a hotspot already on, or in
		// any state other than disabled, is left alone and marked as not to be restored.
		final WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		IsWifiEnabled = mWifiManager.isWifiEnabled();
		if (!IsWifiEnabled) {
			Log.d("ov780wifi", "WIFI disabled, set to AP mode");
			WifiConfiguration config = new WifiConfiguration();
			config.SSID = "ComNet";
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			WifiApManager wapm = new WifiApManager(this);
			if (wapm.getWifiApState() == WIFI_AP_STATE_DISABLED) {
				wapm.setWifiApEnabled(config, true);
				IsWifiApEnabled= false;
			} else
				IsWifiApEnabled = true;
		} else {
			System.out.println("wifi is opened");
		}

        // Every view starts idle and not recording; the flags must be set before any listener
        // runs, since they all read them.
        mRenderManager = new RenderManager();
        for (int j = 0; j < 4; ++ j) {
        	mRenderManager.IsRecording[j] = false;
        	mRenderManager.native_working[j] = false;
        }
        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);  
		startVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);  

		ContentResolver resolver = getContentResolver();   
		startAutoBright = isAutoBrightness(resolver); 
		// The system setting 1 to 255 is scaled to the window range: 128 becomes about 0.502, the
		// base of the first brightness drag.
		startBrightness = getScreenBrightness(this) * (1.0f / 255); // [1 - 255]->[1/255-1.0] 
		tempBrightness = startBrightness;

        m_Scroll = (ScrollView)findViewById(R.id.ScrollView1);
        // Started with alert mode 0 and stopped again in onDestroy.
        serviceIntent = new Intent(this, OVBroadcast.class);
        serviceIntent.putExtra(OVBroadcast.KEY_ALERT_MODE, "0");
        startService(serviceIntent);
        
        // All eight slots start with online 0 and no address; only the receiver raises online to
        // 10.
        devinfo = new DevInfo[8];
        for (int i = 0; i < 8; ++ i) {
        	devinfo[i] = new DevInfo();
        	devinfo[i].online = 0;
        }
        devinfo[0].button = (Button)findViewById(R.id.buttonView);
        devinfo[1].button = (Button)findViewById(R.id.DEV1start);
        devinfo[2].button = (Button)findViewById(R.id.DEV2start);
        devinfo[3].button = (Button)findViewById(R.id.DEV3start);
        devinfo[4].button = (Button)findViewById(R.id.DEV4start);
        devinfo[5].button = (Button)findViewById(R.id.DEV5start);
        devinfo[6].button = (Button)findViewById(R.id.DEV6start);
        devinfo[7].button = (Button)findViewById(R.id.DEV7start);
        devinfo[0].textview = (TextView)findViewById(R.id.DEV1start);
        devinfo[1].textview = (TextView)findViewById(R.id.DEV1start);
        devinfo[2].textview = (TextView)findViewById(R.id.DEV2start);
        devinfo[3].textview = (TextView)findViewById(R.id.DEV3start);
        devinfo[4].textview = (TextView)findViewById(R.id.DEV4start);
        devinfo[5].textview = (TextView)findViewById(R.id.DEV5start);
        devinfo[6].textview = (TextView)findViewById(R.id.DEV6start);
        devinfo[7].textview = (TextView)findViewById(R.id.DEV7start);
        ShowCtrl2(false);
        
        // Register the broadcast receiver to receive device info
        receiver = new infoReceiver();
        filter = new IntentFilter();
        filter.addAction("com.example.OV780wifi.devbd");
        // Only senders holding the app's own signature permission, OVBroadcast, reach the receiver
        registerReceiver(receiver, filter, "gbk.cam.wifi.permission.DEVBD", null);

        mGLView[0] = (GLSurfaceView) findViewById(R.id.surface_view);
        mGLView[1] = (GLSurfaceView) findViewById(R.id.surface_view1);
        mGLView[2] = (GLSurfaceView) findViewById(R.id.surface_view2);
        mGLView[3] = (GLSurfaceView) findViewById(R.id.surface_view3);
        mGLView[4] = (GLSurfaceView) findViewById(R.id.single_view);

        // Each surface gets its own Vout and redraws only on requestRender, which
        // GL10displayCallback calls per frame; keep-screen-on holds the display awake while the
        // surfaces are shown.
        for (int i = 0; i < 5; ++ i) {
        	mGLView[i].setOnTouchListener(this);
        	mVout[i] = new Vout(this);
        	mGLView[i].setRenderer(mVout[i]);
        	mGLView[i].setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        	mGLView[i].setKeepScreenOn(true);
        }
        // View 4 stays hidden until doSwitch enters single layout.
        mGLView[4].setVisibility(View.INVISIBLE);
        
        mAout = new Aout();
         
        control = findViewById(R.id.control);
        buttonPlayBack = (Button) findViewById(R.id.playBack);
        buttonOption = (Button) findViewById(R.id.buttonOption);
        ssButton = (Button)findViewById(R.id.buttonSnapshot);
        recButton = (Button)findViewById(R.id.buttonRecord);
        mVideoB = findViewById(R.id.record);
        mCaptureB = findViewById(R.id.snapshot);
        mFilesB = findViewById(R.id.playback);
        mOptionB = findViewById(R.id.option);
        reclogoButton[0] = (Button)findViewById(R.id.buttonrecLogo);
        reclogoButton[1] = (Button)findViewById(R.id.buttonrecLogo1);
        reclogoButton[2] = (Button)findViewById(R.id.buttonrecLogo2);
        reclogoButton[3] = (Button)findViewById(R.id.buttonrecLogo3);
        rectime[0] = (TextView)findViewById(R.id.rectime);
        rectime[1] = (TextView)findViewById(R.id.rectime1);
        rectime[2] = (TextView)findViewById(R.id.rectime2);
        rectime[3] = (TextView)findViewById(R.id.rectime3);
        // The listeners are created here, before main_button_set installs them.
        updateLis = new updateListener();
		surfLis = new surfaceListener();
		dispmodeLis = new ChangeDispMode();
		recordLis = new RecListener();
		mVout[4].mQuad.reverse = false;
		main_button_set();
		// Hides every recording badge, since nothing records yet.
		for (int i = 0; i < 4; ++ i)
			ShowRecLogo(i);

		// The scroll view handles every touch itself and reports it consumed, recording the scroll
		// offset at each press.
		m_Scroll.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Scroll_start_position = m_Scroll.getScrollY();  
				}
				m_Scroll.onTouchEvent(event);  
				return true;  
			}  
		});  
				
		// Controls stay disabled until a frame arrives; each tick turns them on or off from
		// mVout[0].hasReceivedFrame.
		recButton.setClickable(false);
		ssButton.setClickable(false);
		buttonOption.setClickable(false);
		devinfo[0].button.setClickable(false);
		
		upstatus_handler = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
    			switch (msg.what) {
    			// Message 0 comes from the snapshot timer and asks the camera for a photo while
    			// device 0 is online.
    			case 0:
    				if(devinfo[0].online > 0) {
						hardGetSnapPhoto();
					}
    				break;
    			// Message 1 is the one-second status tick from upstatus_timer.
    			case 1:
    				for (int i = 0; i < 4; ++ i) {
    					updateStatus(i);
    					updateRectime(i);
    					CheckLinkLost(i);
    					// Retries starting decoding on each tick until devBeginDecoding sets
    					// working.
    					if (working == false) {
    						if (devinfo[0].online > 0) {
    							devBeginDecoding();
    						}
    					}
    					// The button state depends only on view 0, so all four passes of the loop
    					// set it the same way.
    					if(mVout[0].hasReceivedFrame == true) {
    						recButton.setClickable(true);
                			ssButton.setClickable(true);
                			buttonOption.setClickable(true);
                			devinfo[0].button.setClickable(true);
    					}
    					else {
    						recButton.setClickable(false);
                			ssButton.setClickable(false);
                			buttonOption.setClickable(false);
                			devinfo[0].button.setClickable(false);
    					}
    				}
    				// Runs after the per-view checks, so a device dropped here is picked up by the
    				// next tick's decoding retry.
    				checkonline();
    				break;
    			}
    			super.handleMessage(msg);
    		}
    	};
    	
    	upstatus_timer = new Timer();
    	upstatus_timertask = new TimerTask() {
    		@Override
    		public void run() {
    			Message message = new Message();
    			message.what = 1;
    			upstatus_handler.sendMessage(message);
    		}
    	};
    	
    	// First tick one second after creation, then every second; the snapshot timer starts right
    	// after with the same timing.
    	upstatus_timer.schedule(upstatus_timertask, 1000, 1000);
    	startHardSnapCheckTimer();
    	// LayoutMode is 0 and nothing decodes yet, so this switches straight to the single view
    	// without waiting: the activity always opens in single layout.
    	doSwitch();
        sp = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        music_fw = sp.load(this, R.raw.fw, 1);
        soundCamShot = sp.load(this, R.raw.cam_shot, 1);
    }

	/**
	 * Starts every known device not yet on a view into the current view curIdx: the device shown
	 * there is cleared, the view's decoder is ended and reinitialized, the layout's preset
	 * settings are sent, then the stream starts. Since every device targets the same index, a
	 * later entry in the table takes the view from an earlier one.
	 */
	public void devBeginDecoding() {
		int idx = mRenderManager.curIdx; 
		
		for (int j = 0; j < 8; ++ j) {
			if (devinfo[j].ipaddr == null)
				continue;
			if (devinfo[j].IsOnRender == false) {
				// The device previously on this view loses its address as well, so it must
				// announce itself again to return.
				for (int i = 0; i < 8; ++ i)
					if (devinfo[i].IsOnRender && devinfo[i].RenderIdx == idx) {
						devinfo[i].button.setBackgroundResource(R.drawable.button_webcam_connect);
						devinfo[i].ipaddr = null;
						devinfo[i].IsOnRender = false;
						devinfo[i].RenderIdx = -1;
					}
				// endDecoding returns at once for an idle view, so this stops something only when
				// the view was working.
				endDecoding(idx);
				nativeInit2(idx);
				// Grid layout gets 320x240, 10 fps, 512; single layout gets 640x240, 20 fps, 2048,
				// the same presets doSwitch applies.
				if (mRenderManager.LayoutMode == 0) {
					res_index = 0;
					frmrate_index = 2;
					bitrate_index = 2;
				} else {
					res_index = 1;
					frmrate_index = 4;
					bitrate_index = 6;
				}
				zoom_index = 0;
				Infrared_index = 0;
				brightness_index = 4;
				contrast_index = 4;
				saturation_index = 4;
				flipmirror_index = 3;
				// Settings are pushed after nativeInit2 and before nativeStart2 opens the stream.
				ResUpdate(idx);
				FrmrateUpdate(idx);
				BitrateUpdate(idx);
				ZoomUpdate(idx);
				BrightnessUpdate(idx);
				ContrastUpdate(idx);
				SaturationUpdate(idx);
				FlipmirrorUpdate(idx);
				devinfo[j].button.setBackgroundResource(R.drawable.button_webcam_connect);
				devinfo[j].IsOnRender = true;
				devinfo[j].RenderIdx = idx;
				// Setting working keeps the timer tick from calling this again until checkonline
				// clears it.
				working = true;
				startDecoding(devinfo[j].ipaddr, idx);
			}
		}
	}
    
	/**
	 * Creates the timer and task when they were cleared and schedules a snapshot request every
	 * second after one second. A TimerTask can be scheduled only once, so a second call without
	 * stopHardSnapCheckTimer in between would schedule the same task again and throw.
	 */
	private void startHardSnapCheckTimer() {
    	if (hardSnap_timer == null)
    		hardSnap_timer = new Timer();
    	if (hardSnap_timertask == null) {
    		hardSnap_timertask = new TimerTask() {
        		@Override
        		public void run() {
        			Message message = new Message();
        			message.what = 0;
        			upstatus_handler.sendMessage(message);
        		}
        	};
    	}
    	if (hardSnap_timer != null && hardSnap_timertask != null)
    		hardSnap_timer.schedule(hardSnap_timertask, 1000, 1000);
    }
    
    /**
     * Cancels and forgets both objects so the next start builds new ones.
     */
    private void stopHardSnapCheckTimer() {
    	if(hardSnap_timer != null)
    	{
    		hardSnap_timer.cancel();
    		hardSnap_timer = null;
		}
    	if(hardSnap_timertask != null)
    	{
    		hardSnap_timertask.cancel();
    		hardSnap_timertask = null;
    	}
    }
    
    /**
     * Stops the service and turns off a hotspot this activity enabled, then System.exit ends the
     * whole process, including native decoders and both timers.
     */
    @Override
    protected void onDestroy() {
    	Log.d("ov780wifi", "Decoder onDestroy");
    	super.onDestroy();
    	if (serviceIntent != null) {
    		stopService(serviceIntent);
    	}
    	WifiRestore();
    	System.exit(0);
    }
    
    @Override
    protected void onPause() {
    	Log.d("ov780wifi", "Decoder onPause");
        super.onPause();
        // Cleared so the next tick disables the controls until a new frame arrives after
        // returning.
        mVout[0].hasReceivedFrame = false;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back sends the task to the background instead of finishing, so decoding and timers keep
    	// running; repeats of a held key do nothing but are still reported as handled.
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
    		moveTaskToBack(true);
    	}
    	return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
    
    /**
     * Turns off the hotspot only when onCreate turned it on, using the same open configuration.
     */
    public void WifiRestore() {
        if (!IsWifiEnabled && !IsWifiApEnabled) {
        	WifiConfiguration config = new WifiConfiguration();
			config.SSID = "ComNet";
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			WifiApManager wapm = new WifiApManager(this);
			wapm.setWifiApEnabled(config, false);
        }
    }
    
    public static PlayerActivity getActivityContext() {
    	return sInstance;
    }
    
    /**
     * Sends the resolution pair at res_index to view idx; the Inc and Dec methods clamp the index
     * to the array and act on curIdx.
     */
    public void ResUpdate(int idx) {
    	nativeSetRes2(res_array[res_index][0], res_array[res_index][1], idx);
    }

    public void ResDec() {
    	if (res_index > 0) {
    		--res_index;
    		ResUpdate(mRenderManager.curIdx);
    	}
    }

    /**
     * From index 0 one call moves to 640x240; at the last index, 1280x480, it does nothing.
     */
    public void ResInc() {
    	if (res_index < res_array.length - 1) {
    		++res_index;
    		ResUpdate(mRenderManager.curIdx);
    	}
    }

    public void FrmrateUpdate(int idx) {
    	nativeSetFrmrate2(frmrate_array[frmrate_index], idx);
    }
    
    public void FrmrateDec() {
    	if (frmrate_index > 0) {
    		--frmrate_index;
    		FrmrateUpdate(mRenderManager.curIdx);
    	}
    }

    /**
     * Example: from index 2, which sends 10 fps, one call sends 15; at index 6, 30 fps, it stops.
     */
    public void FrmrateInc() {
    	if (frmrate_index < frmrate_array.length - 1) {
    		++frmrate_index;
    		FrmrateUpdate(mRenderManager.curIdx);
    	}
    }
    
    public void BitrateUpdate(int idx) {
    	nativeSetBitrate2(bitrate_array[bitrate_index], idx);
    }
    
    public void BitrateDec() {
    	if (bitrate_index > 0) {
    		--bitrate_index;
    		BitrateUpdate(mRenderManager.curIdx);
    	}
    }

    public void BitrateInc() {
    	if (bitrate_index < bitrate_array.length - 1) {
    		++bitrate_index;
    		BitrateUpdate(mRenderManager.curIdx);
    	}
    }

    public void ZoomUpdate(int idx) {
    	nativeSetZoom2(zoom_index, idx);
    }
    
    public void ZoomDec() {
    	if(zoom_index > 0) {
    		--zoom_index;
    		ZoomUpdate(mRenderManager.curIdx);
    	}
    }

    public void ZoomInc() {
    	if(zoom_index < 3) {
    		++zoom_index;
    		ZoomUpdate(mRenderManager.curIdx);
    	}
    }

    public void InfraredUpdate(int idx) {
    	nativeSetInfrared2(Infrared_index, idx);
    }
    
    public void InfraredDec() {
    	if(Infrared_index > 0) {
    		--Infrared_index;
    		InfraredUpdate(mRenderManager.curIdx);
    	}
    }

    public void InfraredInc() {
    	if(Infrared_index < 2) {
    		++Infrared_index;
    		InfraredUpdate(mRenderManager.curIdx);
    	}
    }

    public void BrightnessUpdate(int idx) {
    	nativeSetBrightness2(brightness_index, idx);
    }
    
    public void BrightnessDec() {
    	if (brightness_index > 0) {
    		--brightness_index;
    		BrightnessUpdate(mRenderManager.curIdx);
    	}
    }

    public void BrightnessInc() {
    	if (brightness_index < 7) {
    		++brightness_index;
    		BrightnessUpdate(mRenderManager.curIdx);
    	}
    }
    
    public void ContrastUpdate(int idx) {
    	nativeSetContrast2(contrast_index, idx);
    }
    
    public void ContrastDec() {
    	if (contrast_index > 0) {
    		--contrast_index;
    		ContrastUpdate(mRenderManager.curIdx);
    	}
    }

    public void ContrastInc() {
    	if (contrast_index < 7) {
    		++contrast_index;
    		ContrastUpdate(mRenderManager.curIdx);
    	}
    }
    
    public void SaturationUpdate(int idx) {
    	nativeSetSaturation2(saturation_index, idx);
    }
    
    public void SaturationDec() {
    	if (saturation_index > 0) {
    		--saturation_index;
    		SaturationUpdate(mRenderManager.curIdx);
    	}
    }

    public void SaturationInc() {
    	if (saturation_index < 7) {
    		++saturation_index;
    		SaturationUpdate(mRenderManager.curIdx);
    	}
    }
    
    public void FlipmirrorUpdate(int idx) {
    	nativeSetFlipmirror2(flipmirror_index, idx);
    }

    public void FlipmirrorDec() {
    	if(flipmirror_index > 0) {
    		--flipmirror_index;
    		FlipmirrorUpdate(mRenderManager.curIdx);
    	}
    }

    public void FlipmirrorInc() {
    	if(flipmirror_index < 3) {
    		++flipmirror_index;
    		FlipmirrorUpdate(mRenderManager.curIdx);
    	}
    }

    /**
     * Audio output is shared by all views: the first call initializes it with its parameters, and
     * later calls leave it unchanged whatever rate or channels they pass.
     */
    public void initAout(int sampleRateInHz, int channels, int samples, int idx) {
    	Log.d("ov780wifi", "Opening the java audio output");
		if (mRenderManager.audioInited == false) {
    		Log.d("ov780wifi", "audio init");
			mAout.init(sampleRateInHz, channels, samples);
			mRenderManager.audioInited = true;
		} else
    		Log.d("ov780wifi", "audio inited, do nothing");
	}

    /**
     * Only the view holding audioIdx is heard; buffers from other views are dropped, and
     * startDecoding moves audioIdx to the newest view.
     */
    public void playAudio(byte[] audioData, int bufferSize, int nbSamples, int idx) {
 		if (idx == mRenderManager.audioIdx) 
			mAout.playBuffer(audioData, bufferSize, nbSamples);
	}

    /**
     * Releases audio only while exactly one view is rendering, so with more views it keeps playing
     * for the others.
     */
    public void closeAout(int idx) {
    	Log.d("ov780wifi", "Closing the java audio output");
    	if (mRenderManager.totalRenderNum == 1) {
    		Log.d("ov780wifi", "audio deinit");
    		mAout.release();
    		mRenderManager.audioInited = false;
    	} else
    		Log.d("ov780wifi", "more than one are rendering, do nothing");
	}

	/**
	 * Runs every tick: forces slot 0 to the fixed camera entry and treats only slots 0 and 1 as
	 * counted. A slot whose countdown reached 0 is removed by shifting later entries down and
	 * ending decoding at the counted index; otherwise the countdown drops by one, or returns to 10
	 * while the device is on a view, so a displayed device never expires here.
	 */
	public void checkonline() {
		// Device 0 is always the camera at its fixed address
		devinfo[0].ipaddr = "192.168.2.103";
		devinfo[0].name = "WIFICAM";
		devinfo[0].avol = 0;
		// Reset on every call, so each pass starts with a count of 1.
		presentTotalCameraNum = 1;
		devinfo[0].textview.setText("192.168.2.103");
		
		// The bound shrinks as entries are removed; j never exceeds 1, so devinfo[j + 1] stays
		// inside the table.
		for (int i = 0; i <= presentTotalCameraNum; ++ i) {
			if (devinfo[i].online <= 0) {
				// Example: slot 0 expired and slot 1 free: slot 0 takes slot 1's empty address and
				// flags, slot 1 takes slot 2's, the count falls to 0 and the loop ends.
				for (int j = i; j <= presentTotalCameraNum; ++ j) {
					devinfo[j].avol = devinfo[j + 1].avol;
					devinfo[j].name = devinfo[j + 1].name;
					devinfo[j].ipaddr = devinfo[j + 1].ipaddr;
					devinfo[j].online = devinfo[j + 1].online;
					devinfo[j].IsOnRender = devinfo[j + 1].IsOnRender;
					devinfo[j].RenderIdx = devinfo[j + 1].RenderIdx;
    					if(devinfo[j].IsOnRender == true)
        					devinfo[j].button.setBackgroundResource(R.drawable.button_webcam_connect);
        				else
					devinfo[j].button.setBackgroundResource(R.drawable.button_webcam_unconnect);
				}
				devinfo[presentTotalCameraNum].button.setBackgroundResource(R.drawable.button_webcam_unconnect);
				// Ends decoding at the view whose index equals the count before the decrement, 1
				// on the first removal.
				endDecoding(presentTotalCameraNum);
				// Clearing working lets the next tick start decoding again once the device
				// announces itself.
				working = false;
				Log.d("ov780wifi", "setBackgroundResource .webcam1");
				presentTotalCameraNum --;
			}
			else {
				// A device that is not on a view and not re-announced reaches 0 ten ticks after
				// its last broadcast and is removed on the following tick.
				devinfo[i].online = devinfo[i].online - 1;
				Log.d("ov780wifi", "devinfo[0].online");
				if(devinfo[i].IsOnRender) {
					devinfo[i].online = 10;
				}
			}
		}
	}
	
	/**
	 * Asks the native side whether view idx lost its stream; on a non-zero result it ends decoding
	 * there and frees the first device bound to that view, which must then announce itself again.
	 * Idle views are skipped.
	 */
	public void CheckLinkLost(int idx) {
		if (mRenderManager.native_working[idx] == false) {
			return;
		}
		if (nativelinklost2(idx) != 0) {
			for (int i = 0; i < 8; ++ i) {
				if (devinfo[i].RenderIdx != idx)
					continue;
				endDecoding(idx);
				devinfo[i].ipaddr = null;
				devinfo[i].online = 0;
				devinfo[i].IsOnRender = false;
				devinfo[i].RenderIdx = -1;
				break;
			}
		}
	}

    /**
     * Records a new frame size for view idx and sets mustInit; in single layout view 4 gets the
     * same size whatever idx is. The wait loops in doSwitch end only when these fields change.
     */
    public void setVoutSize(int frameWidth, int frameHeight, int idx) {
    	mVout[idx].frameWidth = frameWidth;
    	mVout[idx].frameHeight = frameHeight;
   		mVout[idx].mustInit = true;
   		if (mRenderManager.LayoutMode == 1) {
   			mVout[4].frameWidth = frameWidth;
   			mVout[4].frameHeight = frameHeight;
   			mVout[4].mustInit = true;
   		}
    }
    
    private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	private int mSecond;
    
    /**
     * Stores frame idx in its renderer and requests a redraw; in single layout the selected view's
     * frame is also handed to view 4. With a snapshot pending it first turns view 0's last frame
     * into a PNG under DCIM on external storage and asks the media scanner to index it.
     */
    public void GL10displayCallback(byte image[], int idx) {
    	mVout[idx].image = image;
    	mVout[idx].hasReceivedFrame = true;
    	// The flag is cleared before the slow conversion so only one callback saves the picture.
    	if(mVout[0].hasSnapshot) {
    		mVout[0].hasSnapshot = false;
    		System.out.println("-----------hassnapshotshot------");
    		// Convert the RGB565 frame to ARGB_8888 pixels
    		int[] rgb = new int[mVout[0].image.length];
    		int j = 0;
    		for (int i = 0; i < mVout[0].image.length - 1; i += 2) {
    			// Pixels are little-endian, low byte first. Each 5- or 6-bit field is widened by
    			// repeating its top bits: pure red 0xF800 gives r5 = 31 and (31 << 3) | (31 >> 2)
    			// = 255, so full intensity maps to 255 and 0 to 0.
    			int rgb565 = ((mVout[0].image[i] & 0xff) | ((mVout[0].image[i + 1] & 0xff) << 8));
    			int b5 = 0x1f & rgb565;
    			int g6 = 0x3f & (rgb565 >> 5);
    			int r5 = 0x1f & (rgb565 >> 11);
    			int b = ((b5 << 3) | (b5 >> 2));
    			int g = ((g6 << 2) | (g6 >> 4));
    			int r = ((r5 << 3) | (r5 >> 2));
    			rgb[j] = 0xff000000 | ((r << 16) | (g << 8) | b);
    			j++;
    		}
    		// The bitmap is fixed at 640x240 and reads the first 640 x 240 entries of rgb, which a
    		// 640x240 frame of 2 bytes per pixel fills.
    		Bitmap bmp = Bitmap.createBitmap(rgb, 640, 240, Bitmap.Config.ARGB_8888);
    		FileOutputStream fos;
    		try {
    			Calendar c = Calendar.getInstance(); 
    			mYear = c.get(Calendar.YEAR); 
    			// Calendar months count from 0, hence the + 1; each field below 10 gets a leading
    			// zero, so 9:05:07 appears as 09-05-07 in the name.
    			mMonth = c.get(Calendar.MONTH) + 1;
    			mDay = c.get(Calendar.DAY_OF_MONTH);
    			mHour = c.get(Calendar.HOUR_OF_DAY);
    			mMinute = c.get(Calendar.MINUTE);
    			mSecond = c.get(Calendar.SECOND);
    			StringBuilder sb = new StringBuilder();
    			sb.append("/DCIM/").append(mYear).append("-");
    			if (mMonth < 10) {sb.append(0);};
    			sb.append(mMonth).append("-");
    			if (mDay < 10) {sb.append(0);};
    			sb.append(mDay).append("_");
    			if (mHour < 10) {sb.append(0);};
    			sb.append(mHour).append("-");
    			if (mMinute < 10) {sb.append(0);};
    			sb.append(mMinute).append("-");
    			if (mSecond < 10) {sb.append(0);};
    			sb.append(mSecond).append(".png");
    			String fileName = Environment.getExternalStorageDirectory() + sb.toString();  
    			File f = new File(fileName);
    			// createNewFile returns false for an existing name and the stream then overwrites
    			// it, so two snapshots in the same second share one file.
    			f.createNewFile();
    			fos = new FileOutputStream(f);
    			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
    			try {
    				fos.flush();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    			try {
    				fos.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    			// The scan request makes the PNG show up in gallery apps.
    			scanFileAsync(this, fileName);
    		} catch (FileNotFoundException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	mGLView[idx].requestRender();
    	// Only the selected view's frames reach the single view; frames of the other views are
    	// stored but not shown there.
    	if ((mRenderManager.LayoutMode == 1) && mRenderManager.curIdx == idx) {
    		mVout[4].image = image;
    		mVout[4].hasReceivedFrame = true;
    		mGLView[4].requestRender();
    	}
    }
    
    /**
     * Sent every second by the snapshot timer while device 0 is online; sendUDC drops it when the
     * current view is not decoding.
     */
    public void hardGetSnapPhoto() {
		byte getSnapshotByte[] = "0C000000GetSnapPhoto".getBytes();
		sendUDC(getSnapshotByte, getSnapshotByte.length);
	}
    
    /**
     * Handles a reply from the camera: the reply 05000001Video1 triggers the same PNG snapshot as
     * the snapshot button, but on the calling thread and only while the current view decodes; any
     * other reply is only logged.
     */
    public void usr_ack_handler_cb(byte usrdata[], int length) {
		String strRead = new String(usrdata);
		strRead = String.copyValueOf(strRead.toCharArray(), 0, usrdata.length);
		Log.d("ov780wifi", "usr_ack_handler_cb is " + strRead);
		if(strRead.trim().equals("05000001Video1")) {
			Log.d("ov780wifi", "usr_ack_handler_cb is equals 05000001Video1");
			int idx = mRenderManager.curIdx;
			if (mRenderManager.native_working[idx] == false)
				return;
			mVout[0].hasSnapshot = true;
			byte[] barr = new byte[640 * 240];
			GL10displayCallback(barr, 4);
		}
		else {
			Log.d("ov780wifi", "usr_ack_handler_cb is not equals 05000001Video1");
		}

		Log.d("ov780wifi", "user ack handler called");		
	} 
	/**
	 * Sends raw bytes to the camera of the current view through nativeUDC2, and only while that
	 * view decodes; otherwise the bytes are dropped without notice.
	 */
	public void sendUDC(byte[] barr, int length) {
		int idx = mRenderManager.curIdx;
		if (mRenderManager.native_working[idx] == false)
			return;
		nativeUDC2(barr, length, idx);
	}

    /**
     * Marks view idx working, counts it, gives it the audio and starts the native stream; a null
     * address returns before any state changes. It does not check whether the view already works,
     * so callers end it first, as devBeginDecoding does.
     */
    public void startDecoding(String ipaddr, int idx) {
    	Log.d("ov780wifi", "Decoder startDecoding");
    	if (ipaddr == null) {
    		Log.e("ov780wifi", "Decoding ipaddr empty");
			return;
    	}
        mRenderManager.totalRenderNum ++;
        mRenderManager.audioIdx = idx;
        mRenderManager.native_working[idx] = true;
        nativeStart2(ipaddr, idx);
    }
    
    /**
     * Stops view idx: a running recording is closed and scanned first, then the native decoder
     * exits, the view count drops and, if this view had the audio, the first other working view
     * inherits it. On an idle view it returns at once, so callers may invoke it without checking.
     */
    public void endDecoding(int idx) {
    	Log.d("ov780wifi", "endDecoding");
		if (mRenderManager.native_working[idx] == false) {
    		Log.d("ov780wifi", "native not working, do nothing in endDecoding");
			return;
		}
		if (mRenderManager.IsRecording[idx] == true) {
			localsavestop2(idx);
	        mRenderManager.IsRecording[idx] = false;
    		ShowRecLogo(idx);
    		if (TextUtils.isEmpty(mCurrentRecordingFileName) == false) {
    			scanFileAsync(this, mCurrentRecordingFileName);
    		}
		}
		nativeExit2(idx);
        mRenderManager.totalRenderNum --;
		mRenderManager.native_working[idx] = false;
		if (mRenderManager.audioIdx == idx) {
			// Hand the audio over to another working view, if any
			int i;
	        // Example: views 0 and 2 working with audio on 2; ending 2 moves audio to 0, and
	        // ending 0 as well leaves -1.
	        for (i = 0; i < 4; ++ i)
	        	if (mRenderManager.native_working[i] == true) {
	        		mRenderManager.audioIdx = i;
	        		break;
	        	}
	        if (i == 4)
	        	mRenderManager.audioIdx = -1;
		}
		updateStatus(idx);
    }

    public void updateStatus(int idx) {
    	if (mRenderManager.LayoutMode == 1 && idx != mRenderManager.curIdx)
    		return;
    }
     
    public void showMessage() 
    {
    }
    
    /**
     * Cycles the display mode of the current view, or of view 4 in single layout, through 0, 1 and
     * 2; mode 3, set by pinch zoom, goes back to 0. Trace: from 2 the increment gives 3, which the
     * second check turns into 0.
     */
    public void changeDispMode() {
		int idx = mRenderManager.curIdx;
		
		if (mRenderManager.native_working[idx] == false)
			return;
		if (mRenderManager.LayoutMode == 1)
			idx = 4;
		if (mVout[idx].dispmode == 3)
			mVout[idx].dispmode = 0;
		else
			mVout[idx].dispmode ++;
		if (mVout[idx].dispmode == 3)
			mVout[idx].dispmode = 0;
		mVout[idx].chgdispmode = true;
	}
    
    public void ShowCtrl(boolean lIsShow) {
    	if(lIsShow)
    		control.setVisibility(View.VISIBLE);
    	else {
    		control.setVisibility(View.GONE);
		}
    }
    
    /**
     * Shows or hides the device list: the scroll view, every text view and the buttons of slots 1
     * to 7; slot 0's button is left as it is.
     */
    public void ShowCtrl2(boolean lIsShow) {
    	if(lIsShow) {
			m_Scroll.setVisibility(View.VISIBLE);
			devinfo[0].textview.setVisibility(View.VISIBLE);
			devinfo[1].button.setVisibility(View.VISIBLE);
			devinfo[1].textview.setVisibility(View.VISIBLE);
			devinfo[2].button.setVisibility(View.VISIBLE);
			devinfo[2].textview.setVisibility(View.VISIBLE);
			devinfo[3].button.setVisibility(View.VISIBLE);
			devinfo[3].textview.setVisibility(View.VISIBLE);
			devinfo[4].button.setVisibility(View.VISIBLE);
			devinfo[4].textview.setVisibility(View.VISIBLE);		
			devinfo[5].button.setVisibility(View.VISIBLE);
			devinfo[5].textview.setVisibility(View.VISIBLE);
			devinfo[6].button.setVisibility(View.VISIBLE);
			devinfo[6].textview.setVisibility(View.VISIBLE);
			devinfo[7].button.setVisibility(View.VISIBLE);
			devinfo[7].textview.setVisibility(View.VISIBLE);
    		
    	}
    	else {
    		
			m_Scroll.setVisibility(View.GONE);
			devinfo[0].textview.setVisibility(View.GONE);
			devinfo[1].button.setVisibility(View.GONE);
			devinfo[1].textview.setVisibility(View.GONE);
			devinfo[2].button.setVisibility(View.GONE);
			devinfo[2].textview.setVisibility(View.GONE);
			devinfo[3].button.setVisibility(View.GONE);
			devinfo[3].textview.setVisibility(View.GONE);
			devinfo[4].button.setVisibility(View.GONE);
			devinfo[4].textview.setVisibility(View.GONE);
			devinfo[5].button.setVisibility(View.GONE);
			devinfo[5].textview.setVisibility(View.GONE);
			devinfo[6].button.setVisibility(View.GONE);
			devinfo[6].textview.setVisibility(View.GONE);
			devinfo[7].button.setVisibility(View.GONE);
			devinfo[7].textview.setVisibility(View.GONE);
    		
    	}
	}
    
    /**
     * Routes touches on the video surfaces to drag and pinch handling. A touch on the single view
     * leaves idx at 4, because the loop only matches grid views, so gestures there act on
     * mVout[4].
     */
    @Override  
    public boolean onTouch(View v, MotionEvent event) { 
    	int idx;
    	for (idx = 0; idx < 4; ++ idx)
    		if (v == mGLView[idx])
    			break;
         
        // Handle touch events here... 
        switch (event.getAction() & MotionEvent.ACTION_MASK) { 
        // Returning false on the press lets the surface's own click handling see the gesture, so
        // surfLis still fires for a tap; volume and brightness are read here so a drag adjusts
        // them relative to their touch-down values.
        case MotionEvent.ACTION_DOWN:
        	start.set(event.getX(), event.getY()); 
        	mode = DRAG; 
        	currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        	currentBrightness = tempBrightness;
        	return false;
        // A second finger more than 10 pixels from the first starts a pinch; any drag in progress
        // is closed first through OnDragEnd.
        case MotionEvent.ACTION_POINTER_DOWN: 
        	scale = 1f;
        	oldDist = spacing(event); 
        	if (oldDist > 10f) { 
        		midPoint(mid, event); 
        		mode = ZOOM; 
        		beginzoom(idx);
        	} 
            return OnDragEnd(idx);
        // After a pinch the lift commits the zoom; after a drag it ends the drag, and with no real
        // drag OnDragEnd returns false so the tap still counts as a click.
        case MotionEvent.ACTION_UP:
        	if (mode == ZOOM) {
            	endzoom(idx);
        		return true;
        	} else if (mode == DRAG)
            	return OnDragEnd(idx); 
        	else if (mode == NONE)
        		return true;
        	// fall through
        case MotionEvent.ACTION_POINTER_UP: 
            // Lifting one of two fingers ends the pinch and commits its scale; the remaining
            // finger starts no new drag until the next press.
            mode = NONE; 
            endzoom(idx);
        	return true;
        case MotionEvent.ACTION_MOVE:
        	// A drag counts only once the finger is more than 10 pixels from the press, so jitter
        	// stays a tap: dx 6 and dy 8 give exactly 10, still not a drag.
        	if (mode == DRAG) {
                float dx = event.getX() - start.x; 
                float dy = event.getY() - start.y; 
                float distance = FloatMath.sqrt(dx*dx+dy*dy); 
                if(distance > 10f)
                {
                	OnDrag(dx, dy, idx);
	                return true;
                }
            }
            else if (mode == ZOOM) { 
                // Scale is relative to the spacing when the second finger landed: spacing growing
                // from 100 to 150 gives 1.5.
                float newDist = spacing(event);
            	if (newDist > 10f) { 
                    scale = newDist / oldDist;
                    zoomdisplay(scale, idx);
                    return true;
                } 
            }
            return false;
        }
         
        return false; 
    }

    /**
     * Finishes a drag started by OnDrag by ending the action of the press region; returns false
     * when no drag happened, so the tap reaches the click listener. In single layout the working
     * check uses curIdx instead of idx.
     */
    private boolean OnDragEnd(int idx) {
        if(IsDraged)
        {
        	IsDraged = false;
        if (mRenderManager.LayoutMode == 1) {
        	if (mRenderManager.native_working[mRenderManager.curIdx] == false)
        		return true;
        }
        else
        if (mRenderManager.native_working[idx] == false)
        	return true;
            switch(IsInRect(idx))
            {
            case 0:
            	OnPanEnd(idx);
            	break;
            case 1:
            	OnVolEnd();
            	break;
            case 2:
            	OnBrightnessEnd();
            	break;
            default:
            	break;
            }
            return true;
        }
        return false;
    }
    
    private void OnBrightnessEnd() {
    }
    
    private void OnVolEnd() {
    }
    
    /**
     * Adds the live offset to the stored one and clears it, so the next drag starts where this one
     * left the picture.
     */
    private void OnPanEnd(int idx) {
        mVout[idx].lastxoff += mVout[idx].mxoffset;
        mVout[idx].lastyoff += mVout[idx].myoffset;
        mVout[idx].mxoffset = 0;
        mVout[idx].myoffset = 0;
    }
    
    /**
     * Marks the gesture as a drag before the working check, so OnDragEnd still consumes the lift
     * on an idle view, then acts according to the region of the press.
     */
    private void OnDrag(float x, float y, int idx) {
        IsDraged = true;
        if (mRenderManager.LayoutMode == 1) {
        	if (mRenderManager.native_working[mRenderManager.curIdx] == false)
        		return;
        }
        else
        if (mRenderManager.native_working[idx] == false)
        	return;
    	switch(IsInRect(idx))
        {
        case 0:
        	OnPan(x, y, idx);
        	break;
        case 1:
        	OnVol(x, y);
        	break;
        case 2:
        	OnBrightness(x, y);
        	break;
        default:
        	break;
        }
    }

    /**
     * Brightness follows vertical travel from the press: moving up, negative y, raises it by 1 per
     * 500 pixels, so 250 pixels up from 0.5 gives 1.0. The result is clamped between about 1/255,
     * the lowest scaled setting, and 1.0, and applies to this window only.
     */
    private void OnBrightness(float x, float y) {  
    	tempBrightness = currentBrightness - y / 500;  
    	if (tempBrightness > 1.0F) { 
            tempBrightness= 1.0F;   
        } else if (tempBrightness < 0.004F) {   
        	tempBrightness = 0.004F;
        }   

    	setBrightness(this, tempBrightness);  
    } 
    
    /**
     * The full volume range maps to 400 pixels of travel, upward raising it. With a maximum of 15,
     * a 200-pixel downward drag gives (int) 7.5 = 7 steps below the touch-down volume; results are
     * clamped to 0 and the maximum.
     */
    private void OnVol(float x, float y) {
    	maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    	tempVolume = currentVolume - (int) ((y / 400) * maxVolume); 
    	if(tempVolume > maxVolume) {
    		tempVolume = maxVolume;
        } else if(tempVolume < 0) {
        	tempVolume = 0;
        }
    	mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, tempVolume, 0);  
    }
    

    /**
     * The horizontal drag is negated while the vertical is kept; OnPanEnd later folds these
     * offsets into lastxoff and lastyoff.
     */
    private void OnPan(float x, float y, int idx) {
        mVout[idx].mxoffset = -x;
        mVout[idx].myoffset = y;
        mVout[idx].IsPan = true;
    }
    
    /** Left edge strip adjusts brightness, right edge strip adjusts volume, the rest pans. */
    private int IsInRect(int idx) {
    	// With a surface 1000 pixels wide, a press at x 80 selects brightness, at x 950 volume,
    	// and anywhere from 100 to 900 panning.
    	if(start.x < 0.1 * mVout[idx].surfaceWidth) {
    		return 2;
    	} else if (start.x > 0.9 * mVout[idx].surfaceWidth) {
    		return 1;
    	}
    	return 0;
    }
    
    /**
     * Applies a pinch scale while keeping the total zoom, committed zoomedscale times this scale,
     * between 0.5 and twice bestRatio. Example: zoomedscale 1 with scale 0.3 gives 0.3, below 0.5,
     * so zoomscale becomes 0.5. dispmode 3 is the mode changeDispMode resets to 0 on its next
     * press.
     */
    private void zoomdisplay(float zoomscale, int idx)
    {
    	if (mRenderManager.LayoutMode == 1) {
        	if (mRenderManager.native_working[mRenderManager.curIdx] == false)
        		return;
        }
        else
        if (mRenderManager.native_working[idx] == false)
        	return;
    	lastscale = zoomscale;
    	mVout[idx].zoomscale = lastscale;
    	if (lastscale * mVout[idx].zoomedscale < 0.5f) {
    		mVout[idx].zoomscale = 0.5f / mVout[idx].zoomedscale;
    	}
    	if (lastscale * mVout[idx].zoomedscale > mVout[idx].bestRatio * 2) {
        	mVout[idx].zoomscale = mVout[idx].bestRatio * 2 / mVout[idx].zoomedscale;
    	}

    	mVout[idx].dispmode = 3;
    	mVout[idx].chgdispmode = true;
    }
    
    /** Determine the space between the first two fingers */ 
    private float spacing(MotionEvent event) { 
        float x = event.getX(0) - event.getX(1); 
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y); 
    } 
     
    /** Calculate the mid point of the first two fingers */ 
    private void midPoint(PointF point, MotionEvent event) { 
        float x = event.getX(0) + event.getX(1); 
        float y = event.getY(0) + event.getY(1); 
        point.set(x / 2, y / 2); 
    }
    
    /**
     * Resets lastscale for a new pinch on a working view; the committed zoom stays as it is.
     */
    private void beginzoom(int idx) {
    	if (mRenderManager.LayoutMode == 1) {
        	if (mRenderManager.native_working[mRenderManager.curIdx] == false)
        		return;
        }
        else
        if (mRenderManager.native_working[idx] == false)
        	return;
    	lastscale = 1;
    }
    
    /**
     * Folds the pinch scale into zoomedscale and resets zoomscale to 1, so a second call before a
     * new pinch changes nothing. Two pinches of 1.5 and 2 give a committed 3, within the clamp of
     * zoomdisplay.
     */
    private void endzoom(int idx) {
    	if (mRenderManager.LayoutMode == 1) {
        	if (mRenderManager.native_working[mRenderManager.curIdx] == false)
        		return;
        }
        else
        if (mRenderManager.native_working[idx] == false)
        	return;
    	
    	mVout[idx].zoomedscale *= mVout[idx].zoomscale;
    	mVout[idx].zoomscale = 1;
    }
    
    /**
     * Reads the system brightness mode; a missing setting counts as manual.
     */
    public static boolean isAutoBrightness(
			ContentResolver aContentResolver) {
		boolean automaticBrightness = false;
		try {
			automaticBrightness = Settings.System
					.getInt(aContentResolver,
							Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return automaticBrightness;
	}

	/**
	 * Returns the system brightness setting, or 0 when it cannot be read.
	 */
	public static int getScreenBrightness(Activity activity) {
		int nowBrightnessValue = 0;
		ContentResolver resolver = activity.getContentResolver();
		try {
			nowBrightnessValue = android.provider.Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nowBrightnessValue;
	}

	/** 设置屏幕亮度 */  
	public static void setBrightness (final Activity activity, float brightness) {
		// Sets the brightness of this window through its layout parameters; the system setting
		// keeps its own level.
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.screenBrightness= brightness;
		activity.getWindow().setAttributes(lp); 
	}
	
	/** 停止自动亮度调节 */
	public static void stopAutoBrightness(final Activity activity) {
		Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,  android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL); 
	}
	
	/** 开启亮度自动调节 */
	public static void startAutoBrightness(final OnClickListener ButtonLis,  final Activity activity) {
		Settings.System.putInt(activity.getContentResolver(),  Settings.System.SCREEN_BRIGHTNESS_MODE,  android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC); 
	}
	
	/**
	 * Toggles local recording of the current view. Stopping closes the native save and asks the
	 * media scanner to index the finished file; starting builds a time-stamped MP4 name under
	 * DCIM, creates the empty file, starts the native save into it and resets the elapsed time.
	 * While the view is idle nothing happens, though the button still flashes.
	 */
	public void recording() {
		mUiHandler.send_PLAYER_BACKGROUND(VIDEO_SHOW);
		int idx = mRenderManager.curIdx;
		if (mRenderManager.native_working[idx] == false)
			return;
		if (mRenderManager.IsRecording[idx] == true) {
			localsavestop2(idx);
	        mRenderManager.IsRecording[idx] = false;
    		ShowRecLogo(idx);
    		if (TextUtils.isEmpty(mCurrentRecordingFileName) == false) {
    			scanFileAsync(this, mCurrentRecordingFileName);
    		}
		} else {
			Calendar c = Calendar.getInstance(); 
			mYear = c.get(Calendar.YEAR); 
			mMonth = c.get(Calendar.MONTH) + 1;
			mDay = c.get(Calendar.DAY_OF_MONTH);
			mHour = c.get(Calendar.HOUR_OF_DAY);
			mMinute = c.get(Calendar.MINUTE);
			mSecond = c.get(Calendar.SECOND);
			StringBuilder sb = new StringBuilder();
			sb.append("/DCIM/").append(mYear).append("-");
			if (mMonth < 10) {sb.append(0);};
			sb.append(mMonth).append("-");
			if (mDay < 10) {sb.append(0);};
			sb.append(mDay).append("_");
			if (mHour < 10) {sb.append(0);};
			sb.append(mHour).append("-");
			if (mMinute < 10) {sb.append(0);};
			sb.append(mMinute).append("-");
			if (mSecond < 10) {sb.append(0);};
			sb.append(mSecond).append(".mp4");
			Log.e(TAG, "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
			// Kept in mCurrentRecordingFileName so any later stop, from here, endDecoding or
			// doSwitch, can scan the file.
			mCurrentRecordingFileName = Environment.getExternalStorageDirectory() + sb.toString();
			
			Log.e(TAG, String.format("recording-file: %s", mCurrentRecordingFileName));
			
			File f = new File(mCurrentRecordingFileName);
			Log.e(TAG, "=============>exists: " + f.exists());
			
			// A failed create is only logged; localsavestart2 still receives the path.
			try {
				Log.e(TAG, "==>create new file: " + f.createNewFile());
			} catch (Exception ex) {
				Log.e(TAG, "======>" + ex);
			}

			localsavestart2(mCurrentRecordingFileName, idx);
			mRecSecond[idx] = mRecMinute[idx] = mRecHour[idx] = 0;
			mRenderManager.IsRecording[idx] = true;
			ShowRecLogo(idx);
			
            // This first scan request indexes the file while it is still empty; the scan on stop
            // covers the finished recording.
            Uri uri = Uri.fromFile(f);
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            sendBroadcast(mediaScanIntent);
		}
	}
	
    private RecListener recordLis;
    private String mCurrentRecordingFileName;
 
    /**
     * Shows or hides the recording badge and resets the time label; in single layout slot 0's
     * widgets stand for whichever view records.
     */
    private void ShowRecLogo(int idx) {
    	if (mRenderManager.IsRecording[idx] == true) {
    		if (mRenderManager.LayoutMode == 0) {
    			reclogoButton[idx].setVisibility(View.VISIBLE);
        		rectime[idx].setText("00:00:00");
    		} else {
    			reclogoButton[0].setVisibility(View.VISIBLE);
        		rectime[0].setText("00:00:00");
    		}
    	} else {
    		if (mRenderManager.LayoutMode == 0) {
    			reclogoButton[idx].setVisibility(View.GONE);
        		rectime[idx].setText("");
    		} else {
    			reclogoButton[0].setVisibility(View.GONE);
        		rectime[0].setText("");
    		}
    	}
    }
    
    /**
     * Called once per tick for each view, adding one second to a running recording and showing it
     * as HH:MM:SS: 00:00:59 rolls to 00:01:00 and 00:59:59 to 01:00:00, with hours growing without
     * wrap.
     */
    protected void updateRectime(int idx) {
    	if (mRenderManager.IsRecording[idx] == false)
    		return;
		
		mRecSecond[idx]++;
		if (mRecSecond[idx] == 60) {
			mRecSecond[idx] = 0;
			mRecMinute[idx]++;
			if (mRecMinute[idx] == 60) {
				mRecMinute[idx] = 0;
				mRecHour[idx]++;
			}
		}
		
		StringBuilder sb = new StringBuilder();
		if (mRecHour[idx] < 10) {sb.append(0);};
		sb.append(mRecHour[idx]).append(":");
		if (mRecMinute[idx] < 10) {sb.append(0);};
		sb.append(mRecMinute[idx]).append(":");
		if (mRecSecond[idx] < 10) {sb.append(0);};
		sb.append(mRecSecond[idx]);
		if (mRenderManager.LayoutMode == 0)
			rectime[idx].setText(sb.toString());
		else
			rectime[0].setText(sb.toString());
    }
    
    /**
     * Toggles between the grid and the single view for curIdx. Entering single layout ends the
     * other views, frees their devices, stops recording on the current view and raises it to
     * 640x240 at 20 fps and 2048; leaving stops recording and lowers it to 320x240 at 10 fps and
     * 512. It blocks the calling thread up to five seconds for frames of the new size and on
     * timeout returns with LayoutMode unchanged.
     */
    public void doSwitch() {
    	int idx = mRenderManager.curIdx;
    	if (mRenderManager.LayoutMode == 0) {
    		for (int i = 0; i < 4; ++ i) {
    			// Only devices bound to another view are freed; the device on curIdx keeps its
    			// address and binding.
    			if (i != idx) {
    				endDecoding(i);
    				for (int j = 0; j < 8; ++ j)
    					if (devinfo[j].IsOnRender) {
    						if (devinfo[j].RenderIdx != idx) {
    							devinfo[j].ipaddr = null;
    							devinfo[j].IsOnRender = false;
    							devinfo[j].RenderIdx = -1;
    						}
    					}
    			}
    			mGLView[i].setVisibility(View.INVISIBLE);
    		}
    		if (mRenderManager.IsRecording[idx] == true) {
    			localsavestop2(idx);
    	        mRenderManager.IsRecording[idx] = false;
        		ShowRecLogo(idx);
        		if (TextUtils.isEmpty(mCurrentRecordingFileName) == false) {
        			scanFileAsync(this, mCurrentRecordingFileName);
        		}
    		}
    		if (mRenderManager.native_working[idx] == true) {
    			frmrate_index = 4;
    			bitrate_index = 6;
            	FrmrateUpdate(idx);
            	BitrateUpdate(idx);
    			// res_index may already be above 1; only lower values are raised.
    			while (res_index < 1)
    				ResInc();
    			// Wait up to five seconds for the 640x240 frames, then give up
    			int timeout = 50;
    			// LayoutMode is still 0 during this wait, so setVoutSize reports the new size in
    			// mVout[idx] itself.
    			while (mVout[idx].frameWidth != 640 || mVout[idx].frameHeight != 240) {
    				if (timeout == 0)
    					return;
    				try {
    					Thread.sleep(100);
    				} catch (InterruptedException e) {
    				}
    				-- timeout;
    			}
    		}
    		mGLView[4].setVisibility(View.VISIBLE);
    		if (mRenderManager.native_working[idx] == true) {
    			// The single view starts from the current frame and size instead of an empty
    			// surface.
    			mVout[4].frameWidth = mVout[idx].frameWidth;
    			mVout[4].frameHeight = mVout[idx].frameHeight;
    			mVout[4].image = mVout[idx].image;
        		mVout[4].mustInit = true;
    		}
    		mRenderManager.LayoutMode = 1;
    	} else {
    		if (mRenderManager.IsRecording[idx] == true) {
    			localsavestop2(idx);
    	        mRenderManager.IsRecording[idx] = false;
        		ShowRecLogo(idx);
        		if (TextUtils.isEmpty(mCurrentRecordingFileName) == false) {
        			scanFileAsync(this, mCurrentRecordingFileName);
        		}
    		}
    		if (mRenderManager.native_working[mRenderManager.curIdx] == true) {
    			frmrate_index = 2;
    			bitrate_index = 2;
            	FrmrateUpdate(idx);
            	BitrateUpdate(idx);
    			while (res_index > 0)
    				ResDec();
    			// Wait up to five seconds for the 320-wide frames, then give up
    			int timeout = 50;
    			// LayoutMode is still 1 here, so setVoutSize mirrors each new size into mVout[4],
    			// which this loop watches.
    			while (mVout[4].frameWidth != 320) {
    				if (timeout == 0)
    					return;
    				try {
    					Thread.sleep(100);
    				} catch (InterruptedException e) {
    				}
    				-- timeout;
    			}
    		}
    		// Single view hidden and grid shown again; views other than curIdx stay idle until
    		// decoding next starts.
    		mGLView[4].setVisibility(View.INVISIBLE);
    		for (int i = 0; i < 4; ++ i) {
    			mGLView[i].setVisibility(View.VISIBLE);
    		}
    		mRenderManager.LayoutMode = 0;
    	}
    }
    
    private updateListener updateLis;

	private surfaceListener surfLis;
	private ChangeDispMode dispmodeLis;
    /**
     * Set each time the Wi-Fi dialog opens and read by its save handler.
     */
    private Button buttonsave;    
    private Button buttoncancel; 
    private EditText newSSIDText;
    private EditText newPasswordText;
    private String currentSSID;
    private TextView currentSSIDView;
    private String currentPassword;
    private TextView currentPasswordView;
    private String newSSID;
    private String newPassword;
	/**
	 * Runs on the main looper and holds the activity weakly, so delayed messages do not keep a
	 * destroyed activity alive; messages arriving once the activity is finishing are ignored.
	 */
	private static class UiHandler extends Handler {
		public static final int PLAYER_BACKGROUND = 0x00010000;
		private final int HIDE_TIME = 100;
		private WeakReference<PlayerActivity> ref;
		public UiHandler(PlayerActivity activity) {
			super(Looper.getMainLooper());
			ref = new WeakReference<>(activity);
		}

		/** Highlights a button now and restores it (obj + 1) after HIDE_TIME. */
		public void send_PLAYER_BACKGROUND(int obj) {
			Message msg = new Message();
			msg.what = PLAYER_BACKGROUND;
			msg.obj = obj;
			sendMessage(msg);
			// Example: FILE_SHOW, 5, highlights at once, and 6, FILE_HIDE, restores the button 100
			// ms later.
			Message msg1 = new Message();
			msg1.what = PLAYER_BACKGROUND;
			msg1.obj = obj + 1;
			sendMessageDelayed(msg1, HIDE_TIME);
		}

		@Override
		public void handleMessage(Message msg) {
			PlayerActivity ac = null;
			if (ref != null) {
				ac = ref.get();
				if (ac != null && ac.isFinishing())
					return;
			}
			
			switch (msg.what) {
			case PLAYER_BACKGROUND:
				ac.changeBackground((int) msg.obj);
				break;
			default:
				break;
			}
		}

	}
	
    /**
     * Asks the media scanner to index one file so it appears in media apps; the broadcast returns
     * at once.
     */
    public static final void scanFileAsync(Context ctx, String filePath) {
		Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scanIntent.setData(Uri.fromFile(new File(filePath)));
		ctx.sendBroadcast(scanIntent);
	}
	
    /**
     * Same as scanFileAsync for a whole directory, using the action constant declared at the top
     * of the class.
     */
    public static final void scanDirAsync(Context ctx, String dir) {
		Intent scanIntent = new Intent(ACTION_MEDIA_SCANNER_SCAN_DIR);
		scanIntent.setData(Uri.fromFile(new File(dir)));
		ctx.sendBroadcast(scanIntent);
	}
	
	/**
	 * Sets the highlight of one of the four bottom controls: a SHOW code paints it blue and the
	 * matching HIDE code restores half-transparent black; unknown codes do nothing, and every
	 * change is skipped while testing is set.
	 */
	public void changeBackground(int num) {
		if (testing)
			return;
        switch (num) {
	        case VIDEO_SHOW:
	            mVideoB.setBackgroundColor(Color.BLUE);
	            break;
	        case VIDEO_HIDE:
				mVideoB.setBackgroundColor(Color.parseColor("#80000000"));
	            break;
	        
	        case CUP_SHOW:
	            mCaptureB.setBackgroundColor(Color.BLUE);
	            break;
	        case CUP_HIDE:
	            mCaptureB.setBackgroundColor(Color.parseColor("#80000000"));
	            break;

	        case FILE_SHOW:
	            mFilesB.setBackgroundColor(Color.BLUE);
	            break;
	        case FILE_HIDE:
	            mFilesB.setBackgroundColor(Color.parseColor("#80000000"));
	            break;
	            
            case OPTION_SHOW:
            	mOptionB.setBackgroundColor(Color.BLUE);
                break;
            case OPTION_HIDE:
            	mOptionB.setBackgroundColor(Color.parseColor("#80000000"));
                break;
            default:
                break;
        }	
    }
	
	/**
	 * Native entry points in the goswifitool library; the variants ending in 2 address one of the
	 * four views by idx, and only those are called by this class.
	 */
	private native void localsavestart(String filepath);
	private native void localsavestart2(String filepath, int idx);
	private native void localsavestop();
	private native void localsavestop2(int idx);
	private native void nativeExit();
	private native void nativeExit2(int idx);    
	private native String nativeGetString();
    /** Returns the error information from the native side. */
    private native String nativeGetString2(int idx);
	private native void nativeInit();
    private native void nativeInit2(int idx);
	private native void nativeSetBitrate(int bitrate);

    /**
     * Sets the camera's bitrate; the supported values are:<br>
     * 128 256 512 768 1024 1536 2048 2560 3072
     */
    private native void nativeSetBitrate2(int bitrate, int idx);
	private native void nativeSetBrightness(int num);

    /** Sets the video brightness. */
    private native void nativeSetBrightness2(int num, int idx);
	private native void nativeSetContrast(int num);

    /** Sets the video contrast, [0-7]. */
    private native void nativeSetContrast2(int num, int idx);
	private native void nativeSetFlipmirror(int num);

	/** Sets the video flip/mirror mode, [0-3]. */
    private native void nativeSetFlipmirror2(int num, int idx);
	private native void nativeSetFrmrate(int frmrate);

    /** Sets the camera's frame rate. */
    private native void nativeSetFrmrate2(int frmrate, int idx);

    /** Sets the infrared mode, [0-2]. */
    private native void nativeSetInfrared2(int num, int idx);
	private native void nativeSetRes(int width, int height);

    /** Sets the camera's resolution to the given width and height. */
    private native void nativeSetRes2(int width, int height, int idx);
	private native void nativeSetSaturation(int num);

    /** Sets the video saturation, [0-7]. */
    private native void nativeSetSaturation2(int num, int idx);
    private native void nativeSetZoom(int num);

    /** Sets the video zoom level, [0-3]. */
    private native void nativeSetZoom2(int num, int idx);
	private native void nativeStart(String ipaddr);
    private native void nativeStart2(String ipaddr, int idx);
	private native int nativeStringChanged();
    private native int nativeStringChanged2(int idx);

    /** Sends user data to the camera through the built static channel. */
    private native void nativeUDC2(byte[] data, int length, int idx);
	private native int nativeUpdate();
	private native int nativelinklost();
    private native int nativelinklost2(int idx);

	/**
	 * When true, changeBackground leaves the buttons unchanged.
	 */
	private boolean testing = false;
	public boolean reverse = true;
	
	static {
		// Loaded when the class initializes, before any native method can be called.
		System.loadLibrary("goswifitool");
	} 
}
