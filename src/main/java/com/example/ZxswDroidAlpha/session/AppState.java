/*
 * Keeps the process-wide session state: login identity, roles, printers and templates, device
 * identifiers, app version and a stored face id. init must run before getInstance returns anything
 * but null. It fills the device ids from TelephonyManager (with a fallback id), the version from
 * PackageManager, the face id from the "sn" preferences, and the SDK level. applySession and
 * clearSession then set or reset the login part during use.
 */
package com.example.ZxswDroidAlpha.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.example.ZxswDroidAlpha.data.AccountSheet;
import com.example.ZxswDroidAlpha.data.RolePermission;
import com.example.ZxswDroidAlpha.util.DeviceUtils;
import com.example.ZxswDroidAlpha.util.FormatUtil;

import java.util.ArrayList;

public class AppState {

        /**
         * Stays null until init is called the first time.
         */
        private static AppState instance;

        public String account;
        public String accountName;
        public String operatorName;
        public String permissionString;
        public String salesman;
        public String ownerName;
        public String roleCode;

        public ArrayList<RolePermission> roles;
        public boolean beforeAccPrint;

        public boolean useTablet;
        public TemplateInfo receiptTemplate;
        public TemplateInfo detailTemplate;
        public ArrayList<PrinterInfo> printers;

        // 登录设备信息
        private String deviceId;
        private String phoneNumber;
        private String simSerial;
        private String subscriberId;
        private String faceId;
        
        private String versionName;
        private int versionCode;
        private int sdkVersion;
        
        public static AppState getInstance() {
                return instance;
        }
        
        /**
         * Creates the instance only once, but every call reloads the device ids, version, face id
         * and SDK level.
         */
        public static void init(Context context) {
                if (instance == null) {
                        instance = new AppState();
                }

                instance.loadDeviceIds(context);
                instance.loadVersion(context);
                instance.loadFaceId(context);
                instance.sdkVersion = Build.VERSION.SDK_INT;
        }

        private AppState() {
                roles = new ArrayList<RolePermission>();
                printers = new ArrayList<PrinterInfo>();
        }

        /**
         * Any exception from TelephonyManager is ignored. Values not yet read stay null, so the
         * fallback below still runs for the device id.
         */
        private void loadDeviceIds(Context context) {
                try{
                        TelephonyManager tm = (TelephonyManager) context
                                        .getSystemService(Context.TELEPHONY_SERVICE);
                        deviceId = tm.getDeviceId();
                        phoneNumber = tm.getLine1Number();
                        simSerial = tm.getSimSerialNumber();
                        subscriberId = tm.getSubscriberId();
                }catch(Exception e){
                        
                }
                // An empty or "unknown" device id is replaced with DeviceUtils.getFallbackId.
                if (TextUtils.isEmpty(deviceId) || "unknown".equals(deviceId)) {
                        deviceId = DeviceUtils.getFallbackId(context);
                }
        }

        /**
         * If the package lookup fails, versionName stays null and versionCode stays 0.
         */
        private void loadVersion(Context context) {
                PackageInfo pinfo;
                try {
                        pinfo = context.getPackageManager().getPackageInfo(
                                        context.getPackageName(), 0);
                        versionName = pinfo.versionName;
                        versionCode = pinfo.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                }

        }

        /**
         * Reads "faceID" from the private "sn" file, defaulting to an empty string. saveFaceId
         * writes to the same file and key.
         */
        private void loadFaceId(Context context) {
                SharedPreferences prefs = context.getSharedPreferences("sn",
                                Context.MODE_PRIVATE);
                faceId = prefs.getString("faceID", "");
        }

        /**
         * The identifier getters return their values passed through FormatUtil.format. getFaceId,
         * getVersionCode and getSdkVersion return raw values.
         */
        public String getDeviceId() {
                return FormatUtil.format(deviceId);
        }

        public String getRoleCode() {
                return FormatUtil.format(roleCode);
        }

        public String getPhoneNumber() {
                return FormatUtil.format(phoneNumber);
        }

        public String getSimSerial() {
                return FormatUtil.format(simSerial);
        }

        public String getSubscriberId() {
                return FormatUtil.format(subscriberId);
        }

        public String getVersionName() {
                return FormatUtil.format(versionName);
        }
        
        public int getVersionCode() {
                return versionCode;
        }
        
        public int getSdkVersion() {
                return sdkVersion;
        }

        public String getFaceId() {
                return faceId;
        }

        /**
         * Updates the in-memory value first, then writes it with commit, which blocks until the
         * value is on disk.
         */
        public void saveFaceId(Context context, String faceId) {
                this.faceId = faceId;
                SharedPreferences prefs = context.getSharedPreferences("sn",
                                Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("faceID", faceId);
                editor.commit();
        }

        /**
         * Resets only the login identity and roles. beforeAccPrint, roleCode, printers and
         * templates are kept.
         */
        public void clearSession(){
                this.ownerName = null;
                this.account = null;
                this.accountName = null;
                this.operatorName = null;
                this.permissionString = null;
                this.salesman = null;
                this.roles.clear();
        }

        /**
         * Replaces the current roles with the sheet's roles in order and takes its beforeAccPrint
         * flag. The sheet must be non-null.
         */
        public void applySession(AccountSheet s){
                this.roles.clear();
                this.roles.addAll(s.roles);
                this.beforeAccPrint = s.beforeAccPrint;
        }
}
