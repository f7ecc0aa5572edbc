/*
 * Sets up process-wide services as the application starts. It keeps itself in a static field for
 * global access, initialises AppState and HttpHelper, registers ACRA crash reporting against the
 * server's error-report endpoint, and configures the image loader. attachBaseContext runs before
 * onCreate, so AppState and HttpHelper are ready before ACRA reads HttpHelper's base URL. The
 * image downloader later reads cookies from that same HttpHelper instance.
 */
package com.example.ZxswDroidAlpha;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.example.ZxswDroidAlpha.session.AppState;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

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
		// The instance is stored in the constructor, so getInstance returns null until the
		// framework has constructed the application object.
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
		// Order matters here: AppState.init and HttpHelper.init must run before initAcra, because
		// initAcra reads HttpHelper.getInstance().baseUrl.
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
	
	/**
	 * Public because SplashActivity calls it again after re-initialising HttpHelper. Any exception
	 * is printed and swallowed, so a failure leaves the app running without crash reporting.
	 */
	public void initAcra() {
		try {
			HttpHelper httpHelper = HttpHelper.getInstance();
			String url = httpHelper.baseUrl + "ErrorReport.ashx";
	        // In SILENT mode reports are sent without asking the user, by POST to baseUrl followed
	        // by "ErrorReport.ashx".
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
		File cacheDir = StorageUtils.getCacheDirectory(this);
		Log.d(TAG, "UIL-CACHE: " + cacheDir.toString());
		// 图片加载器配置：内存缓存、磁盘缓存，连接经由HttpHelper处理
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
	        .memoryCache(new LruMemoryCache(10 * 1024 * 1024))
	        .memoryCacheSize(10 * 1024 * 1024)
	        .diskCache(new UnlimitedDiskCache(cacheDir))
	        .diskCacheSize(50 * 1024 * 1024)
	        .diskCacheFileCount(100)
	        .diskCacheExtraOptions(2048, 2048, null)
	        .diskCacheFileNameGenerator(new Md5FileNameGenerator())
	        .denyCacheImageMultipleSizesInMemory()
	        .imageDownloader(new BaseImageDownloader(this) {
	        	@Override
	        	protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
	                // Every image connection is passed through HttpHelper.applyCookies before the
	                // download uses it.
	                HttpURLConnection conn = super.createConnection(url, extra);
	                HttpHelper.getInstance().applyCookies(conn);
	                return conn;
	            }
	            
	        })
	        .writeDebugLogs()
	        .build();
		
		ImageLoader.getInstance().init(config);
	}
}
