/*
 * Shows a compass: the sensor callback keeps the latest accelerometer and magnetometer readings
 * and, after each new magnetic reading, turns them into a heading in degrees from 0 up to 360,
 * corrected for display rotation. A timer started in onResume posts setOrientation every 80 ms,
 * which smooths the heading, shows the compass point and whole degrees, and rotates the needle
 * image about its centre. The design is read from default shared preferences under "list_compass"
 * at creation and again whenever the settings screen returns. The fields orientDegree, before_data
 * and matrix carry state between these steps.
 */
package jp.gr.java_conf.flt.fltCompass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class FltCompassActivity extends Activity implements SensorEventListener {

	LinearLayout BackLayout;
	TextView textView9;
	TextView textView10;
	ImageView Image1;
	ImageView Image2;
	SensorManager sensorManager ;
	Bitmap bitmapOrg;
	Bitmap resizedBitmap;
	Matrix matrix;
	int windowWidth;
	int windowHeight;

	/**
	 * Latest raw heading in degrees, written by onSensorChanged in the range [0, 360) and read on
	 * each timer tick.
	 */
	float orientDegree = 0;

	/**
	 * Stays null until the first onResume calls setTimer.
	 */
	Timer timer = null;
	float[] acc_value = new float[3];
	float[] mag_value = new float[3];
	/**
	 * Set by each magnetic reading and cleared once a heading is computed, so accelerometer-only
	 * events never trigger a recalculation.
	 */
	boolean sensorReady;
	/**
	 * Previous smoothed heading kept by move_average; it starts at 0, so the first ticks ease in
	 * from north.
	 */
	float before_data = 0;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		BackLayout = findViewById(R.id.linearLayoutBack);
		textView9 = findViewById(R.id.textView9);
		textView10 = findViewById(R.id.textView10);
		Image1 = findViewById(R.id.imageView1);
		Image2 = findViewById(R.id.imageView2);

		//センサーマネージャの取得
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		//画像の表示スタイルをセット
		Image1.setScaleType(ImageView.ScaleType.MATRIX);

		//マトリクスの確保
		matrix = new Matrix();

		//画面サイズの取得
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    	// Read once here, before getPreference, because changeFig sizes the needle from these
    	// pixel dimensions.
    	windowHeight = display.getHeight();
    	windowWidth = display.getWidth();

		//設定の読み込み
		getPreference();
		Image1.invalidate();
	}



	@Override
	protected void onResume() {
		super.onResume();

		// Both sensors are registered on every resume and removed only in onStop.
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);

		// Each resume creates a new Timer, because the previous one was cancelled in onPause.
		setTimer();

	}



	@Override
	protected void onPause() {
		super.onPause();

		// onResume starts a new timer, so the running one stops here.
		timer.cancel();
	}



	@Override
	protected void onStop() {
		super.onStop();

		// The timer is already cancelled in onPause; cancelling again has no effect, and purge
		// drops cancelled tasks from its queue.
		sensorManager.unregisterListener(this) ;
		timer.cancel();
		timer.purge();

	}



	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}



	@Override
	public void onSensorChanged(SensorEvent event) {

		// Values are cloned because the framework may reuse the event's array for later events.
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			acc_value = event.values.clone();
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			mag_value = event.values.clone();
			sensorReady = true;
			break;
		}

		// These are 4x4 matrices, which getRotationMatrix, remapCoordinateSystem and
		// getOrientation all accept.
		float[] R = new float[16];
		float[] I = new float[16];
		float[] actual_orientation = new float[3];

		// Both arrays start as zero-filled fields, so the heading depends on sensorReady.
		if((acc_value != null) && (mag_value != null)){
			if(sensorReady){
				sensorReady = false;

				SensorManager.getRotationMatrix(R, I, acc_value, mag_value);
				calcActualOrientation(R,actual_orientation);


				// Azimuth comes back in radians from -π to π; for example, -90° is shifted to 270°
				// so the heading stays in [0, 360).
				orientDegree = (float)Math.toDegrees(actual_orientation[0]);
				if (orientDegree < 0) {
					orientDegree += 360;
				}

			}
		}

	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		//XMLリソースを読み込み
		MenuInflater inflateTest = getMenuInflater();
		inflateTest.inflate(R.menu.menu, menu);

		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		boolean result  = true;

		switch(item.getItemId()){
			case R.id.item1:
				//デザイン選択
				Intent intentSetting = new Intent(this, SelectCompass.class);  // SelectCompass.classを指定する
				// Request code 0; onActivityResult reloads the preference whatever the request or
				// result code.
				startActivityForResult(intentSetting, 0);
				break;
			case R.id.item2:
				//ヘルプ
				Intent intentHelp = new Intent(this, HelpActivity.class);  // HelpActivity.classを指定する
				startActivity(intentHelp);
				break;
			case R.id.item3:
				//バージョン情報
				ShowVersionDlg();
				break;
			default:
				result = false;
		}

		return result;
	}


	//** バージョン情報を表示 ***
	public void ShowVersionDlg(){

		PackageManager packageManager = getPackageManager();
		String versionName = "";

		try {
			// If the lookup throws, the title is the app name followed by a bare space.
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		new AlertDialog.Builder(this)
			.setTitle(getString(R.string.app_name)+" "+versionName)
			.setPositiveButton("Close", new DialogInterface.OnClickListener(){
					// The button needs no action; the dialog closes on its own.
					public void onClick(DialogInterface dialog, int which){
					}
				})
			.show();
	}


	public void changeFig(String strFig){

		int hariID ;
		int backID ;

		// The first three entry values select the classic, simple and modern designs; any other
		// string, including an unknown stored value, falls through to the android design.
		String[] strFigName = getResources().getStringArray(R.array.list_entryvalues);

		if (strFig.equals( strFigName[0] )) {
			hariID = R.drawable.classic_hari;
			backID = R.drawable.classic_back;
			BackLayout.setBackgroundColor( Color.rgb(20, 40, 60) );
		}
		else if (strFig.equals( strFigName[1] )) {
			hariID = R.drawable.simple_hari;
			backID = R.drawable.simple_back ;
			BackLayout.setBackgroundColor( Color.rgb(250, 235, 220) );
		}
		else if (strFig.equals( strFigName[2] )) {
			hariID = R.drawable.modern_hari;
			backID = R.drawable.modern_back ;
			BackLayout.setBackgroundColor( Color.rgb(100, 100, 40) );
		}
		else {
			hariID = R.drawable.android_hari;
			backID = R.drawable.android_back ;
			BackLayout.setBackgroundColor( Color.rgb(20, 40, 60) );
		}

		//*** 画像のDrawableID & サイズを確保　***

		//Drawableの取得
		Image2.setImageResource(backID);

		//ビットマップの確保
		bitmapOrg =BitmapFactory.decodeResource(getResources(), hariID);

		//ビットマップの幅・高さの取得
		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();

		//画面サイズに合わせて拡大・縮少率を算定
		int newSize ;
		int newWidth ;
		int newHeight ;

		// The needle is made square at two-thirds of the shorter screen side; for a 720x1280
		// display, 720*2/3 = 480 px.
		if (windowWidth<windowHeight) {
			newSize = windowWidth*2/3;
			newWidth = newSize ;
			newHeight = newSize ;
		}
		else {
			newSize = windowHeight*2/3;
			newWidth = newSize ;
			newHeight = newSize ;
		}


		// For a 300x300 source bitmap and newSize 480, both scale factors are 1.6.
		float scaleWidth = ((float)newWidth) / width;
		float scaleHeight = ((float)newHeight) / height;

		//指定した画像をリサイズ
		Matrix matrix2 = new Matrix();
		matrix2.postScale(scaleWidth, scaleHeight);
		matrix2.postRotate(0);
		// Filtering is on (true) so the scaled needle is smoothed.
		resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,
				width, height, matrix2, true);


		//リサイズした画像をセット
		Image1.setImageBitmap(resizedBitmap);
		// Resets the rotation to 0 about the new bitmap's centre, so the needle points up until
		// the next timer tick.
		matrix.setRotate(0, newWidth/2 , newHeight/2 );
		Image1.setImageMatrix(matrix);

	}



	public void getPreference() {

		SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(this);
		// "unknown" is the sentinel for a missing value; it is replaced by the first entry value
		// and stored with a synchronous commit.
		String strSelFigName = data.getString("list_compass", "unknown");
		String[] strFigName = getResources().getStringArray(R.array.list_entryvalues);

		//データが無い場合は、デフォルトを設定＆保存
		if (strSelFigName.equals( "unknown" )) {
			SharedPreferences.Editor e = data.edit();
			e.putString("list_compass", strFigName[0] );
			strSelFigName = strFigName[0];
			e.commit();
		}

		//コンパスの変更
		changeFig (strSelFigName);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    //設定の読み込み
	    getPreference();
	}


	//** ディスプレイ方向を考慮した角度算出 **

	public void calcActualOrientation(float[] R, float[] out) {

	    // The remapping below makes the azimuth relative to the top of the screen as currently
	    // displayed.
	    int dr = getDispRotation(this);

	    // In portrait the device axes already match the screen, so R is used as is.
	    if (dr == Surface.ROTATION_0) {
	        SensorManager.getOrientation(R, out);
	    } else {

	        float[] outR = new float[16];

	        if (dr == Surface.ROTATION_90) {
	            // 横向き(左が上)の場合

				SensorManager.remapCoordinateSystem(R,
				        SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, outR);

	        } else if (dr == Surface.ROTATION_180) {
	            // 逆さまの場合

				float[] outR2 = new float[16];

				// Upside down is handled by applying the same 90° remapping twice.
				SensorManager.remapCoordinateSystem(R,
				        SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, outR2);

				SensorManager.remapCoordinateSystem(outR2,
				        SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, outR);

			} else if (dr == Surface.ROTATION_270) {
	            //横向き(右が上)の場合

				SensorManager.remapCoordinateSystem(R,
				        SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, outR);
	        }

			// Every non-zero rotation reaches here with outR filled by one of the branches above.
			SensorManager.getOrientation(outR, out);
	    }
	}

	private static class DispRotateGetterV1 implements IDispRotateGetter {

	    @Override
	    public int getRotate(final Display d) {
	        // The older call only tells portrait from not-portrait, so every non-zero value is
	        // reported as ROTATION_90.
	        int r = d.getOrientation();

	        if (r == Surface.ROTATION_0) {
	            r = Surface.ROTATION_0;
	        } else {
	            r = Surface.ROTATION_90;
	        }

	        return r;
	    }
	}

	private static class DispRotateGetterV8 implements IDispRotateGetter {
	    @Override
	    public int getRotate(final Display d) {
	        // APIレベル8 Display#getRotation:
	        // 0は、縦向き。(Display#ROTATION_0 = 0 )
	        // 1は、横向き。(Display#ROTATION_90 = 1 )
	        // 2は、逆さま。(Display#ROTATION_180 = 2 )
	        // 3は、横向き逆転。(Display#ROTATION_270 = 3 )
	        return d.getRotation();
	    }
	}

	private interface IDispRotateGetter {
	    public int getRotate(final Display d);
	}

	private static class DispRotateGetter {
	    private static IDispRotateGetter getInstance() {
	        final IDispRotateGetter obj;

	        // Build.VERSION.SDK is a string, so it is parsed before being compared with API level
	        // 8 (FROYO).
	        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
	            obj = new DispRotateGetterV8();
	        } else {
	            obj = new DispRotateGetterV1();
	        }

	        return obj;
	    }
	}

	private static int getDispRotation(final Activity act) {
	    final Display d = act.getWindowManager().getDefaultDisplay();

	    // A new getter is created on every call, which happens once per computed heading.
	    return DispRotateGetter.getInstance().getRotate(d);
	}


	//** センサの値の移動平均 **
	public float move_average(float now_data){
		float ave_data  ;

		// Exponential average weighting the old value 0.9 and the new 0.1, with wrap-around at
		// 360; when the gap is within 180° it is averaged directly, for example 100 and 110 give
		// 101.
		if (( before_data - now_data <= 180) && (before_data - now_data >=-180)){
			ave_data = (before_data * 9 + now_data)/10;
			before_data = ave_data ;
		}
		else if ((before_data >180) && (now_data < 180)){
			// Crossing north upward: before 350 and now 10 gives (3150+370)/10 = 352.
			ave_data = (before_data*9 + (now_data+360))/10 ;
			if ( ave_data >=360){
				ave_data =  ave_data - 360 ;
			}
			before_data = ave_data ;
		}
		else if ((now_data >180) && (before_data < 180)){
			// Crossing north the other way: before 10 becomes 370, and with now 350 this gives
			// (3330+350)/10 = 368, which wraps to 8.
			before_data = before_data + 360 ;
			ave_data = (before_data*9 + now_data)/10 ;
			if ( ave_data >=360){
				ave_data =  ave_data - 360 ;
			}
			before_data = ave_data ;
		}
		else {
			//例外処理。どこにも該当しない場合は、平均値未計算とする。
			ave_data = now_data ;
			before_data = now_data ;
		}

		return ave_data ;
	}



	//** 画像の回転表示の設定 **
	public void setOrientation() {

		//移動平均
		float orientDegree_ave ;
		orientDegree_ave = move_average(orientDegree);

		//NSEWの表示
		if ((orientDegree_ave < 22.5) || (orientDegree_ave >= 337.5)) {
			textView9.setText("  N");
		}
		else if ((orientDegree_ave < 67.5) && (orientDegree_ave >= 22.5)) {
			textView9.setText("NE");
		}
		else if ((orientDegree_ave < 112.5) && (orientDegree_ave >= 67.5)) {
			textView9.setText("  E");
		}
		else if ((orientDegree_ave < 157.5) && (orientDegree_ave >= 112.5)) {
			textView9.setText("SE");
		}
		else if ((orientDegree_ave < 202.5) && (orientDegree_ave >= 157.5)) {
			textView9.setText("  S");
		}
		else if ((orientDegree_ave < 247.5) && (orientDegree_ave >= 202.5)) {
			textView9.setText("SW");
		}
		else if ((orientDegree_ave < 292.5) && (orientDegree_ave >= 247.5)) {
			textView9.setText("  W");
		}
		else {
			textView9.setText("NW");
		}

		// The cast truncates, so 359.7° shows as 359°.
		textView10.setText( Integer.toString((int) orientDegree_ave ) + "°") ;

		// The image is rotated by the negative heading about the view's centre, so it turns
		// opposite to the device to keep pointing north.
		matrix.setRotate(0-orientDegree_ave, Image1.getWidth()/2, Image1.getHeight()/2);
		Image1.setImageMatrix(matrix);
		Image1.invalidate();
	}


	public void setTimer(){
		// A daemon Timer does not keep the process alive, and the Handler binds to the calling
		// thread's looper, which is the UI thread when called from onResume, so setOrientation can
		// touch views.
		timer = new Timer(true);
		Handler handler = new Handler();

        // No initial delay, then one tick every 80 ms, about 12.5 updates per second.
        timer.schedule(new TimerTask() {
	        @Override
	        public void run() {
	            handler.post( new Runnable() {
	                public void run() {
	                    	setOrientation();
	                    }
					});
				}
	        }, 0, 80);
		}


}
