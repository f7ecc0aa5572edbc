package com.example.ZxswDroidAlpha;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.b.a.a.a.a.b;
import com.b.a.a.a.b.c;
import com.b.a.b.e_2;
import com.example.ZxswDroidAlpha.session.AppState;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.config.ConfigurationBuilder;
import org.acra.sender.HttpSender;

public class MainApplication extends Application {

	private static final String TAG = MainApplication.class.getName();
	private static MainApplication instance;
	
	public MainApplication() {
		super();
		// Set in the constructor so getInstance() is non-null before attachBaseContext and
		// onCreate run.
		instance = this;
		Log.d(TAG, "ctor");
	}
	
	public static MainApplication getInstance() {
		return instance;
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		Log.d(TAG, "attachBaseContext");
		super.attachBaseContext(base);
		// Order matters: initAcra reads HttpHelper's base URL, so HttpHelper.init must run before
		// it.
		AppState.init(this);
		HttpHelper.init(true);
		initAcra();
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		super.onCreate();
		initImageLoader();
	}
	
	public void initAcra() {
		// Failures while setting up crash reporting are only printed, so startup continues without
		// it. Reports are sent silently by POST.
		try {
			HttpHelper httpHelper = HttpHelper.getInstance();
			String url = httpHelper.baseUrl + "ErrorReport.ashx";
	        ACRA.init(this, new ConfigurationBuilder(this).setFormUri(url)
	        				.setReportingInteractionMode(ReportingInteractionMode.SILENT)
	        				.setHttpMethod(HttpSender.Method.POST)
	        				.build());
			Log.d(TAG, "ACRA url: " + url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void initImageLoader() {
		File cacheDir = com.b.a.c.e.a(this);
		Log.d(TAG, "UIL-CACHE: " + cacheDir.toString());
		// 图片加载器配置：内存缓存、磁盘缓存，连接经由HttpHelper处理
		e_2 config = new e_2.a(this)
	        .a(new com.b.a.a.b.a.b(10 * 1024 * 1024))
	        .a(10 * 1024 * 1024)
	        .a(new b(cacheDir))
	        .b(50 * 1024 * 1024)
	        .c(100)
	        .a(2048, 2048, null)
	        .a(new c())
	        .a()
	        .a(new com.b.a.b.d.a(this) {
	        	@Override
	        	protected HttpURLConnection a(String url, Object o) throws IOException {
	                HttpURLConnection conn = super.a(url, o);
	                // Applies HttpHelper's cookies to every connection the image loader opens.
	                HttpHelper.getInstance().applyCookies(conn);
	                return conn;
	            }
	            
	        })
	        .b()
	        .c();
		
		com.b.a.b.d_2.a().a(config);
	}
}
