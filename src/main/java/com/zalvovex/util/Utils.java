/*
 * Static helpers for a font-switching app: config values stored in private preferences, storage
 * and network checks, MD5 checks of downloaded fonts, and shell commands that point the default
 * and default-fallback font links at a chosen file. alterSystemFont makes those links,
 * getCurrentUsingFont reads the name back through one of them, and resetSystemFont points them
 * back at system fonts. compareMD5 checks a font file against the hash carried in its own name.
 * The kill methods restart home apps and other installed packages. All preference methods share
 * one private file named config, so a value written by one overload is read back by the matching
 * getter.
 */
package com.zalvovex.util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;

import com.zalvovex.DownloadActivity;
import com.zalvovex.R;
import com.zalvovex.application.FontsApplication;
import com.zalvovex.bean.FontInfo;
import com.zalvovex.config.FontConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Locale codes in language, language_COUNTRY or language_COUNTRY_VARIANT form.
     */
    public static final String[] LOCALE = new String[] {
            "en", "en_US", "ca", "ca_ES", "ca_ES_EURO", "cs", "cs_CZ", "da", "da_DK",
		"de", "de_AT", "de_AT_EURO", "de_CH", "de_DE", "de_DE_EURO", "de_LU", "de_LU_EURO",
		"el", "el_GR", "en_AU", "en_CA", "en_GB", "en_IE", "en_IE_EURO", "en_NZ",
		"en_ZA", "es", "es_BO", "es_AR", "es_CL", "es_CO", "es_CR", "es_DO", "es_EC",
		"es_ES", "es_ES_EURO", "es_GT", "es_HN", "es_MX", "es_NI", "et", "es_PA", "es_PE",
		"es_PR", "es_PY", "es_SV", "es_UY", "es_VE", "et_EE", "fi", "fi_FI", "fi_FI_EURO",
		"fr", "fr_BE", "fr_BE_EURO", "fr_CA", "fr_CH", "fr_FR", "fr_FR_EURO", "fr_LU",
		"fr_LU_EURO", "hr", "hr_HR", "hu", "hu_HU", "is", "is_IS", "it", "it_CH", "it_IT",
		"it_IT_EURO", "lv", "lv_LV", "nl", "nl_BE", "nl_BE_EURO", "nl_NL", "nl_NL_EURO",
		"no", "no_NO", "no_NO_NY", "pl", "pl_PL", "pt", "pt_BR", "pt_PT", "pt_PT_EURO",
		"sk", "sk_SK", "sl", "sl_SI", "sq", "sq_AL", "sv", "sv_SE", "tr", "tr_TR", "in",
		"in_ID", "ms", "ms_MY", "tl", "tl_PH", "be", "be_BY", "bg", "bg_BG", "mk", "mk_MK",
		"ro", "ro_RO", "ru", "ru_RU", "sh", "sh_YU", "sr", "sr_YU", "uk", "uk_UA", "iw", "iw_IL",
		"my_MM", "km_KH", "ar", "ar_AE", "ar_BH", "ar_DZ", "ar_EG",
		"ar_IQ", "ar_JO", "ar_KW", "ar_LB", "ar_LY", "ar_MA", "ar_OM", "ar_QA",
		"ar_SA", "ar_SD", "ar_SY", "ar_TN", "ar_YE", "zh_CN", "zh_TW", "zh_HK",
		"th", "th_TH", "ko", "ko_KR", "ja", "ja_JP" };

    /**
     * 解析fonts.conf配置文件内容，提取等号后的配置值
     * 
     * @return 返回提取的配置值
     */
    public static String getStyle() {
        // Starts empty so a missing or unreadable file makes the method return an empty string.
        String style = "";
        try {
            FileInputStream input = new FileInputStream("system/etc/fonts.conf");
            // The whole file is read in one call into a buffer sized from available(). Only the
            // text between the first and second '=' is kept, so "style=abc\n" gives "abc" after
            // trim. Text with no '=' is returned whole, trimmed.
            int length = input.available();
            byte[] buffer = new byte[length];
            input.read(buffer);
            style = EncodingUtils.getString(buffer, "UTF-8");
            String[] strs = style.split("=");
            if (strs != null && strs.length >= 2) {
                style = strs[1];
            }
            input.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return style.trim();
    }

    public static void setSharedPreferences(Context context, String key, int versionCode) {
        SharedPreferences config = context.getSharedPreferences("config",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = config.edit();
        editor.putInt(key, versionCode);
        editor.commit();

    }

    /**
     * Saves the long under key, and on every call also saves the current FontsApplication locale
     * under "locale". That locale is written again by the String overload after this commit.
     */
    public static void setSharedPreferences(Context context, String key, long value) {
        SharedPreferences config = context.getSharedPreferences("config",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = config.edit();
        editor.putLong(key, value);
        editor.putString("locale", FontsApplication.getLocale());
        editor.commit();
        setSharedPreferences(context, "locale", FontsApplication.getLocale());
    }

    public static void setSharedPreferences(Context context, String key, String value) {
        SharedPreferences config = context.getSharedPreferences("config",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = config.edit();
        editor.putString(key, value);
        editor.commit();

    }

    /**
     * Keys that are missing read as 0 here, and in the long getter, and as "" in the String
     * getter. A caller cannot tell a stored zero from an unset key.
     */
    public static int getSharedPreferencesValue(Context context, String key) {
        SharedPreferences config = context.getSharedPreferences("config",
                Context.MODE_PRIVATE);
        return config.getInt(key, 0);
    }

    public static long getSharedPreferencesLongValue(Context context, String key) {
        SharedPreferences config = context.getSharedPreferences("config",
                Context.MODE_PRIVATE);
        return config.getLong(key, 0);
    }

    public static String getSharedPreferencesStringValue(Context context, String key) {
        SharedPreferences config = context.getSharedPreferences("config",
                Context.MODE_PRIVATE);
        return config.getString(key, "");
    }

    /**
     * 检测SD卡状态是否挂载
     * 
     * @return 返回布尔值true SD卡存在 false sd卡不存在
     */
    public static boolean checkExternalStorageState() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 判断文件夹是否存在
     * 
     * @param path 文件夹绝对路径
     * @return 存在返回该文件夹 不存在返回null
     */
    public static File checkDir(String path) {
        File dir = new File(path);
        // Returns the File only when the path exists and is not a regular file, so a file at that
        // path also gives null.
        if (dir.exists() && !dir.isFile()) {
            return dir;
        } else {
            return null;
        }
    }

    /**
     * 检测私有目录的可用存储空间
     * 
     * @return 返回可用空间大小 单位M
     */
    public static int checkDataStorage() {
        File file = Environment.getDataDirectory();
        StatFs sf = new StatFs(file.getPath());
        long blockSize = sf.getBlockSize();
        long availCount = sf.getAvailableBlocks();
        // The product is taken in long before the cast to int, so it cannot overflow. For example,
        // 4096-byte blocks times 262144 free blocks is 1 GiB, which comes out as 1024 MB; the
        // divisions round down.
        return (int) (blockSize * availCount / 1024 / 1024);
    }

    /**
     * 判断文件是否存在
     * 
     * @param filepath 文件绝对路径
     * @return true 存在 false 不存在
     */
    public static boolean isFileExist(String filepath) {
        File file = new File(filepath);
        return file.exists();
    }

    /**
     * 将字符串包在单引号中，用于shell命令参数
     */
    private static String shellQuote(String value) {
        // Wraps the value in single quotes and turns each inner quote into '\'', so a'b becomes
        // 'a'\''b'. The shell then reads the path as one word.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * 更换字体
     * 
     * @param newfile 新字体文件路径 包括文件名
     */
    public static boolean alterSystemFont(String newfile, String filename) {
        boolean re = true;
        // Returns false at once for a null or missing source file, and no shell command runs.
        if (newfile != null && isFileExist(newfile)) {

            // A font on external storage is first copied into LOCAL_DATA_FONTS with cat and chmod
            // 644, so that every app can read it and none can replace it. Both links then point at
            // that copy, not at the external file. The leading rm of every .ttf there also deletes
            // the old default.ttf and default-fallback.ttf links; ln -s would fail if those names
            // still existed.
            if (newfile != null && newfile.contains(FontConfig.SDCARD_PATH)) {
                ShellUtils.sendAndWait("rm " + FontConfig.LOCAL_DATA_FONTS + File.separator + "*.ttf"+";cat "
                        + shellQuote(newfile) + " > " + FontConfig.LOCAL_DATA_FONTS
                        + File.separator + shellQuote(filename) + ";chmod 644 " + FontConfig.LOCAL_DATA_FONTS
                        + File.separator + shellQuote(filename) + ";ln -s " + FontConfig.LOCAL_DATA_FONTS
                        + File.separator + shellQuote(filename) + " " + FontConfig.LOCAL_DATA_FONTS
                        + File.separator + "default-fallback.ttf" + ";ln -s "
                        + FontConfig.LOCAL_DATA_FONTS + File.separator + shellQuote(filename)
                        + " " + FontConfig.LOCAL_DATA_FONTS
                        + File.separator + "default.ttf");
                // The copy is checked by comparing its MD5 with the source's. A different hash
                // makes the method return false, though the links have already been made.
                String localMD5 = MD5Utils.md5sum(newfile);
                String dataMD5 = MD5Utils.md5sum(FontConfig.LOCAL_DATA_FONTS
                        + File.separator + filename);
                if (!localMD5.equals(dataMD5)) {
                    re = false;
                }
            } else {
                // Any other source is linked in place without copying, and the result is always
                // true. The method does not check that the links were made.
                ShellUtils.sendAndWait("rm " + FontConfig.LOCAL_DATA_FONTS + File.separator + "*.ttf"+";ln -s "
                        + shellQuote(newfile) + " " + FontConfig.LOCAL_DATA_FONTS
                        + File.separator + "default-fallback.ttf" + ";ln -s "
                        + shellQuote(newfile) + " " + FontConfig.LOCAL_DATA_FONTS
                        + File.separator + "default.ttf");
            }
        } else {

            re = false;
        }
        return re;
    }

    public static boolean resetSystemFont() {
        boolean hasRegular = false;
        File file = new File("/system/fonts/Roboto-Regular.ttf");

        // Roboto-Regular.ttf, if it exists, becomes the default font; otherwise DroidSans.ttf is
        // used. DroidSansFallback.ttf is the fallback in both cases.
        if (file.exists()) {

            hasRegular = true;
        }
        String shellStr;

        if (hasRegular) {

            shellStr = "rm /data/fonts/*.ttf;ln -s /system/fonts/DroidSansFallback.ttf "
                    + FontConfig.LOCAL_DATA_FONTS + File.separator + "default-fallback.ttf"
                    + ";ln -s /system/fonts/Roboto-Regular.ttf "
                    + FontConfig.LOCAL_DATA_FONTS + File.separator + "default.ttf";
        } else {

            shellStr = "rm /data/fonts/*.ttf;ln -s /system/fonts/DroidSansFallback.ttf "
                    + FontConfig.LOCAL_DATA_FONTS + File.separator + "default-fallback.ttf"
                    + ";ln -s /system/fonts/DroidSans.ttf "
                    + FontConfig.LOCAL_DATA_FONTS + File.separator + "default.ttf";
        }

        // Uses send rather than sendAndWait, as alterSystemFont does. The method returns true
        // whatever the shell outcome.
        ShellUtils.send(shellStr);
        return true;
    }

    /**
     * 判断网络是否可用
     * 
     * @param context
     * @return true 可用 false 不可用
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // Returns true as soon as any network reports CONNECTED, whatever its type.
        NetworkInfo[] info = cm.getAllNetworkInfo();
        if (info != null) {
            for (int i = 0; i < info.length; i++) {
                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获得字体效果图的绝对路径
     * 
     * @param path 效果图存放目录
     * @param font_name 字体名称
     * @return 效果图的绝对路径
     */
    public static String getFontSamplePath(String path, String font_name) {
        return path + "/" + font_name;
    }

    /**
     * 效验MD5码是否一致
     * 
     * @param info 字体对象
     * @return true 一致 false 不一致
     */
    public static boolean compareMD5(FontInfo info) {
        boolean result = false;
        // A null MD5, for instance from an unreadable file, leaves the result false.
        String md5 = MD5Utils.md5sum(info.fontPath);
        if (md5 != null) {
            File file = new File(info.fontPath);
            String name = file.getName();
            // 文件名过短时不含MD5，直接视为一致
            if (name.length() < 36) {
                result = true;
            } else {
                String ttf = name.split("\\-")[2];
                String res_md5 = ttf.substring(0, ttf.lastIndexOf("."));
                if (md5.equals(res_md5)) {
                    result = true;
                }
            }

        }
        return result;
    }

    /**
     * 获取版本号
     * 
     * @param context
     * @return 返回版本号
     */
    public static int getVersionCode(Context context) {
        // Stays 0 if the package manager cannot find this app's own package.
        int versionCode = 0;
        try {
            versionCode = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 
     * 获取当前使用字体名字
     * 
     * @return 当前使用字体名字
     */
    public static String getCurrentUsingFont() {
        // This is the fallback link that alterSystemFont and resetSystemFont create. Its target's
        // file name is returned, such as the copied font's name, and an empty string is returned
        // when it is not a link.
        File file = new File("/data/fonts/default-fallback.ttf");
        String fontName = "";
        if (isLink(file)) {
            try {
                File src = new File(file.getCanonicalPath());
                fontName = src.getName();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return fontName;
    }

    /**
     * 判断文件是不是 symbolic link
     * 
     * @param file
     * @return 是返回true 否则返回false
     */
    public static boolean isLink(File file) {
        String cPath = "";
        try {
            // If the canonical path cannot be found, cPath stays empty, which never equals an
            // absolute path, so the method returns true. A file reached through a linked parent
            // directory also counts as a link.
            cPath = file.getCanonicalPath();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return !cPath.equals(file.getAbsolutePath());
    }

    /**
     * 判断是不是json格式数据
     * 
     * @param value
     * @return 成立返回true 否则返回false
     */
    public static boolean isJson(String value) {
        // Only a JSON object counts; a JSON array or a bare value fails to parse here and gives
        // false.
        try {
            new JSONObject(value);
        } catch (JSONException e) {
            return false;
        }

        return true;
    }

    /**
     * 显示通知
     * 
     * @param context 上下文
     * @param apkName 文件名
     * @param apkUri apk的下载地址
     */
    @SuppressWarnings("deprecation")
    public static void showNotification(Context context, String apkName, String apkUri){
        NotificationManager manager;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, DownloadActivity.class);
        Bundle extras = new Bundle();
        // DownloadActivity receives the download address and file name through these two extras.
        extras.putString("zalvovex_push_app_uri", apkUri);
        extras.putString("zalvovex_push_app_name", apkName);
        notificationIntent.putExtras(extras);
        // A time-based request code gives each call its own PendingIntent. FLAG_UPDATE_CURRENT
        // makes the intent carry the latest extras.
        PendingIntent pendingIntent =  PendingIntent.getActivity(context, 
                (int) System.currentTimeMillis(), notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentIntent(pendingIntent);
        builder.setContentTitle(apkName);
        builder.setContentText(apkName);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        // getNotification is the builder call used here, hence the deprecation suppression. The
        // defaults add only sound, and the notification is removed when tapped.
        Notification notification = builder.getNotification();
        notification.defaults = Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The fixed id 0 makes each new notification replace the one shown before.
        manager.notify(0, notification);
   }

    /**
     * generate a File with give name
     * 
     * @param filePath
     * @return generated file
     * @throws Exception
     */
    public static File createFile(String filePath) throws Exception {
        File file = new File(filePath);

        // If the file already exists it is kept as is; writeFromInput then truncates it when it
        // opens the output stream.
        file.createNewFile();

        return file;
    }

    /**
     * 根据文件路径删除文件
     * @param filePath
     */
    public static void deleteFile(String filePath) {
        try {
            File file = new File(filePath);
            // Failure to delete is ignored, and the caller gets no result.
            file.delete();
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * write inputstream to file
     * 
     * @param filePath
     * @param input
     * @return
     */
    public static File writeFromInput(String filePath, InputStream input) {
        File file = null;
        OutputStream output = null;
        try {
            // The file is returned only when the whole stream was copied; a failed create or copy
            // gives null. The input stream is never closed here; closing it is the caller's job.
            file = createFile(filePath);
            output = new FileOutputStream(file);

            // Copies in 4 KB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[1024 * 4];
            int temp;
            while ((temp = input.read(buffer)) != -1) {
                output.write(buffer, 0, temp);
            }
            output.flush();
            return file;
        } catch (Exception e) {
            file = null;
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (Exception e) {
                // do nothing
            }
        }
        return file;
    }
    /**
     * 读取 AndroidMainfest 标签中 name的内容  API_KEY
     *
     * @param context
     * @return
     */
     public static String getMetaValue(Context context, String metaKey) {
        Bundle metaData = null;
        String apiKey = null;
        // Returns null for a null context or key, a missing meta-data block, a missing key or an
        // unknown package.
        if (context == null || metaKey == null) {
            return null;
        }
        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            if (null != ai) {
                metaData = ai.metaData;
            }
            if (null != metaData) {
                apiKey = metaData.getString(metaKey);
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return apiKey;
    }

    public static boolean hasBind(Context context){
        // Reads the default preferences file, not the config file used above. Only the value "ok",
        // in any case, counts as bound.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String flag = sp.getString("bind_flag", "");
        if(flag != null && "ok".equalsIgnoreCase(flag)){
            return true;
        }else{
            return false;
        }
    }

    /**
     * 关闭桌面
     */
    public static void killLauncher(Context context){
        List<String> launcherList = getLauncherPackageName(context);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if(launcherList != null && launcherList.size() > 0){
            for (String launcherName : launcherList){
                // Calls restartPackage for each package that handles the home intent.
                am.restartPackage(launcherName);
            }
        }
    }
    /**
     * 获取当前设备的桌面包名的List
     *
     * @param context
     * @return  当前设备的桌面包名的List
     */
    public static List<String> getLauncherPackageName(Context context) {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // 获取可以处理这个intent的Activity列表
        List<ResolveInfo> resolveInfoList = context.getPackageManager()
                .queryIntentActivities(intent, 0);
        List<String> launcherNameList = new ArrayList<String>();
        if (resolveInfoList != null) {
            // Each activity that matches adds its package, so a package with several home
            // activities appears more than once; the list is empty when none match.
            for (int i = 0, size = resolveInfoList.size(); i < size; i++) {
                final ResolveInfo r = resolveInfoList.get(i);
                launcherNameList.add(r.activityInfo.packageName);
            }
        }
        return launcherNameList;
    }

    /**
     * 结束其它程序
     */
    public static void killThirdApp(Context context){
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Three fixed packages are restarted first, whether or not they appear in the installed
        // list below.
        am.restartPackage("com.eg.android.AlipayGphone");
        am.restartPackage("com.taobao.taobao");
        am.restartPackage("com.kanbox.filemanager");
        List<ApplicationInfo> appList = context.getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES|PackageManager.GET_DISABLED_COMPONENTS);
        for(ApplicationInfo app : appList){
            // Skips system apps that were preinstalled and never updated. Updated system apps and
            // all other apps are restarted, including this app's own package unless it is a system
            // app.
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) > 0 && (app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
                continue;
            }
            am.restartPackage(app.packageName);
        }
    }
}
