/*
 * Shows bundled HTML help from the app's assets in a WebView, choosing the Japanese page only when
 * the default locale equals Locale.JAPAN. The Back key first steps back through the WebView's page
 * history and only leaves the screen when there is none.
 */
package jp.gr.java_conf.flt.fltCompass;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.util.Locale;

public class HelpActivity extends Activity {

	WebView webView1 ;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		webView1   =findViewById(R.id.webView1);

		//表示ファイルの選択
		String strFileName ;

		// Locale.JAPAN is exactly ja_JP, so a Japanese locale with another or no country gets the
		// English page.
		if (Locale.JAPAN.equals( Locale.getDefault() )) {
			strFileName = "index_ja.html"  ;
		}
		else {
			strFileName = "index.html"  ;
		}
		webView1.loadUrl("file:///android_asset/help/"+strFileName);

	}


    //戻るキーでWebViewの前のページに戻る

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean retval= false;

		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView1.canGoBack())  {
			webView1.goBack() ;
			retval = true;
		}
       	else {
			retval = super.onKeyDown(keyCode, event);
		}

		return retval;

	}


}
